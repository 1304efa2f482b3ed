/*
 * Bridges a web page's JavaScript to native HTTP and FTP transfers. Each @JavascriptInterface
 * method parses a JSON string of options, hands the job to a transfer manager along with a
 * callback object, and returns a JSON status string at once. Results arrive later through that
 * callback, which builds a "javascript:" URL naming the page's finish or progress function and
 * loads it in the WebView on the UI thread. HTTP downloads share a static manager reference, which
 * the cancel method uses, and an instance-level progress dialog that the download path shows and
 * clears. A call must supply every key it reads with getString, or it returns a FAIL status and
 * starts nothing.
 */
package m.client.library.addon.netext;

import android.app.ProgressDialog;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.managers.HttpBinaryTransManager;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the core interface base class; the callerObject activity and webView used by every
 * method below come from it through the super constructor.
 */
public class WNInterfaceNetExt extends AbstractInterface {
	/**
	 * Static, so the banner is logged once per process rather than once for each instance created.
	 */
	private static boolean isPrintLog = false;
	/**
	 * Static and replaced by each HTTP download call, so cancel reaches only the manager of the
	 * most recent download, whichever instance started it.
	 */
	private static HttpDownloadManager mDownloadManager;
	
	/**
	 * Banner lines that the constructor writes to the log the first time any instance is built.
	 */
	String version = "version  \t\t[ 2.1.4.16 ]";
	String date =    "release_date \t[ 2018.05.16 ]";
	String name =    "name\t\t\t[ addon NetExt ]";

	public WNInterfaceNetExt(AbstractActivity callerObject, WebView webView) {
		super(callerObject, webView);
		if( isPrintLog == false ){
			Logger.w( version );
			Logger.w( date );
			Logger.w( name );
			isPrintLog = true;
		}
	}
	
	/**
	 * Starts an HTTP file upload and returns {"status":"PROCESSING"} at once. It returns
	 * {"status":"FAIL",...} instead if the JSON is malformed or any of its ten keys is missing.
	 * The outcome reaches the page later through the finish function, and progress arrives through
	 * the progress function.
	 */
	@JavascriptInterface
	public String wn2NetHttpFileUpload(String jsonString) {
		// 입력변수
		String url = null;
		String headers = null;
		String parameters = null;
		String files = null;
		String timeout = null;
		String encoding = null;
		String progress = null;
		String finish = null;
		String isAsync = null;
		String useIndicator = null;
		
		// 반환 변수
		JSONObject returnValue = new JSONObject();
		
		try{
			JSONObject dataObject = new JSONObject(jsonString);	
			// 각 파라미터를 담을 변수
			url = dataObject.getString("url");
			headers = dataObject.getString("headers");
			parameters = dataObject.getString("parameters");
			files = dataObject.getString("files");
			timeout = dataObject.getString("timeout");
			encoding = dataObject.getString("encoding");
			progress = dataObject.getString("progress");
			finish = dataObject.getString("finish");
			isAsync = dataObject.getString("isAsync");
			useIndicator = dataObject.getString("useIndicator");
			
			//반환 변수
			returnValue.put("status", "PROCESSING");
		}catch(JSONException e){
			try {
				returnValue.put("status", "FAIL");
				returnValue.put("error", "Upload is failed.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return returnValue.toString();
		}
		
		// Copied into final locals so the anonymous callback can capture them; the callback may
		// run long after this method has returned.
		final String finishCallback = finish;
		final String progressCallback = progress;
		
		//콜백 만들기
		HttpBinaryTransManager.HttpBinaryTransCallBack  callBack = new HttpBinaryTransManager.HttpBinaryTransCallBack() {
			
			@Override
			public void onSuccess(String headerString, String resultString) {
				//successValue json을 만들고 callerObject runOnUiThread사용하여 webView실행	
				JSONObject successValue = new JSONObject();
				
				try{
					successValue.put("status", "SUCCESS");
					// The statusCode sent to the page is the fixed string "200", not a value taken
					// from the response.
					successValue.put("statusCode", "200");
					successValue.put("header", headerString);
					successValue.put("body", resultString);
					
					final String value = successValue.toString();
					
					Log.d("NAVITE_INTERFACE", "onSuccess:: "+value);
					
					// WebView.loadUrl must run on the UI thread, so the call is posted through the
					// activity whatever thread delivers the result.
					callerObject.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// successCallback 함수 실행
							webView.loadUrl("javascript:"+finishCallback+"("+value+");");
						}
					});
				}catch(Exception e){
					PLog.printTrace(e);
				}
			}
			
			@Override
			public void onProgress(int totalSize, int readSize, int remainingSize, int percentage) {
				// With progress "onProg" and values 1000, 250, 750, 25, the URL becomes
				// javascript:onProg(1000, 250, 750, 25); the four numbers keep the order of the
				// parameters.
				final StringBuffer sbuff = new StringBuffer();
				sbuff.append("javascript:");
				sbuff.append(progressCallback);
				sbuff.append("(");
				sbuff.append(totalSize);
				sbuff.append(", ");
				sbuff.append(readSize);
				sbuff.append(", ");
				sbuff.append(remainingSize);
				sbuff.append(", ");
				sbuff.append(percentage);
				sbuff.append(");");
				
				Log.d("NAVITE_INTERFACE", "onProgress:: "+sbuff.toString());
				//각각의 파라미터를 받고 callerObjctr rumOnUiThread  사용하여 webView실행
				callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl(sbuff.toString());
					}
				});
			}
			
			@Override
			public void onFail(String errType) {
				//errcallback json을 만들고 callerObject runOnUiThread사용하여 webView실행
				JSONObject failValue = new JSONObject();
				
				try{
					// Status is always "FAIL" here and the error type goes into the error text,
					// unlike the FTP callbacks, which put the error type into status.
					failValue.put("status", "FAIL");
					failValue.put("error", "Error Type: "+errType);
					
					final StringBuffer sbuff = new StringBuffer();
					sbuff.append("javascript:");
					sbuff.append(finishCallback);
					sbuff.append("(");
					sbuff.append(failValue.toString());
					sbuff.append(");");
					
					Log.d("NAVITE_INTERFACE", "onFail:: "+sbuff.toString());
					callerObject.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// fail실행
							webView.loadUrl(sbuff.toString());
						}
					});
					
					
				}catch(JSONException e){
					e.printStackTrace();
				}
				
				
			} 

		};
		
		//HttpfileUpload manager 사용하여 호출
		boolean bWillResult = isAsync.equals("Y");
		boolean bWillUseWebProgress = useIndicator.equals("Y");
				
		// Constructing the manager is the only step that hands the upload off; nothing else is
		// called on the reference, and the cancel method below does not reach it.
		@SuppressWarnings("unused")
		HttpBinaryTransManager clsManager = new HttpBinaryTransManager(url, headers, parameters, files, bWillResult, bWillUseWebProgress, callBack, callerObject, encoding, timeout);

		//최초 반환 변수 반환
		return returnValue.toString();
	}
	
	
	/**
	 * Starts an FTP upload described by connectionInfo and files and returns PROCESSING at once,
	 * or FAIL when the JSON is malformed or any of its five keys is missing.
	 */
	@JavascriptInterface
	public String wn2NetFtpFileUpload(String jsonString) {
		// 입력변수
		String connectionInfo = null;
		String files = null;
		String progress = null;
		String finish = null;
		String willWaitResult = null;
		
		// 반환 변수
		JSONObject returnValue = new JSONObject();
		
		try{
			JSONObject dataObject = new JSONObject(jsonString);	
			// 각 파라미터를 담을 변수
			connectionInfo = dataObject.getString("connectionInfo");
			files = dataObject.getString("files");
			progress = dataObject.getString("progress");
			finish = dataObject.getString("finish");
			willWaitResult = dataObject.getString("willWaitResult");
			
			//반환 변수
			returnValue.put("status", "PROCESSING");
		}catch(JSONException e){
			try {
				returnValue.put("status", "FAIL");
				returnValue.put("error", "Upload is failed.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return returnValue.toString();
		}
		
		final String finishCallback = finish;
		final String progressCallback = progress;
		
		//콜백 만들기
		FtpTransManager.FtpTransCallBack  callBack = new FtpTransManager.FtpTransCallBack() {
			
			@Override
			public void onSuccess(String resultString) {
				PLog.i("Net", "ftp binary trans success!! resultString["+resultString+"]");
				//successValue json을 만들고 callerObject runOnUiThread사용하여 webView실행	
				JSONObject successValue = new JSONObject();
				
				try{
					// Only the status goes to the page; resultString appears in the log but is not
					// forwarded.
					successValue.put("status", "SUCCESS");
					final String value = successValue.toString();
					
					callerObject.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// successCallback 함수 실행
							webView.loadUrl("javascript:"+finishCallback+"("+value+");");
						}
					});
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFail(String errType) {
				//errcallback json을 만들고 callerObject runOnUiThread사용하여 webView실행
				PLog.i("Net", "ftp binary trans fail!!!!!!!!!");
				JSONObject failValue = new JSONObject();
				
				try{
					// The page sees the manager's error type in status rather than a fixed "FAIL";
					// the error text stays fixed.
					failValue.put("status", errType);
					failValue.put("error", "Upload is failed.");
					
					final StringBuffer sbuff = new StringBuffer();
					sbuff.append("javascript:");
					sbuff.append(finishCallback);
					sbuff.append("(");
					sbuff.append(failValue.toString());
					sbuff.append(");");
					
					callerObject.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// fail실행
							webView.loadUrl(sbuff.toString());
						}
					});
					
					
				}catch(JSONException e){
					e.printStackTrace();
				}
				
				
			} 
		};
		
					
		// The wait flag is set only by the exact string "TRUE"; "true" or "Y" gives false.
		boolean bWillResult = willWaitResult.equals("TRUE");
		
		// TYPE_UPLOAD picks the transfer direction; the three FTP methods differ mainly in this
		// constant and the callback they pass.
		@SuppressWarnings("unused")
		FtpTransManager ftpTrans = new FtpTransManager(connectionInfo, files, bWillResult, callBack, callerObject , FtpTransManager.TYPE_UPLOAD); 
		return returnValue.toString();
	}
	
	/**
	 * Same flow as the FTP upload but with TYPE_DOWNLOAD, and this callback also forwards progress
	 * to the page's progress function.
	 */
	@JavascriptInterface
	public String wn2NetFtpFileDownload(String jsonString) {
		// 입력변수
		String connectionInfo = null;
		String files = null;
		String progress = null;
		String finish = null;
		String willWaitResult = null;
		
		// 반환 변수
		JSONObject returnValue = new JSONObject();
		
		try{
			JSONObject dataObject = new JSONObject(jsonString);	
			// 각 파라미터를 담을 변수
			connectionInfo = dataObject.getString("connectionInfo");
			files = dataObject.getString("files");
			progress = dataObject.getString("progress");
			finish = dataObject.getString("finish");
			willWaitResult = dataObject.getString("willWaitResult");
			
			//반환 변수
			returnValue.put("status", "PROCESSING");
		}catch(JSONException e){
			try {
				returnValue.put("status", "FAIL");
				returnValue.put("error", "Download is failed.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return returnValue.toString();
		}
		
		final String finishCallback = finish;
		final String progressCallback = progress;
		
		//콜백 만들기
		FtpTransManager.FtpTransCallBack  callBack = new FtpTransManager.FtpTransCallBack() {
			
			
			@Override
			public void onSuccess(String resultString) {
				PLog.i("Net", "ftp binary download success!! resultString["+resultString+"]");
				//successValue json을 만들고 callerObject runOnUiThread사용하여 webView실행	
				JSONObject successValue = new JSONObject();
				
				try{
					successValue.put("status", "SUCCESS");
					final String value = successValue.toString();
					
					callerObject.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// successCallback 함수 실행
							webView.loadUrl("javascript:"+finishCallback+"("+value+");");
						}
					});
					
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
			
			@Override
			public void onProgress(int totalSize, int readSize, int remainingSize, int percentage) {
				final StringBuffer sbuff = new StringBuffer();
				sbuff.append("javascript:");
				sbuff.append(progressCallback);
				sbuff.append("(");
				sbuff.append(totalSize);
				sbuff.append(", ");
				sbuff.append(readSize);
				sbuff.append(", ");
				sbuff.append(remainingSize);
				sbuff.append(", ");
				sbuff.append(percentage);
				sbuff.append(");");
				
				callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl(sbuff.toString());
					}
				});
			}
			
			@Override
			public void onFail(String errType) {
				//errcallback json을 만들고 callerObject runOnUiThread사용하여 webView실행
				PLog.i("Net", "ftp binary download fail!!!!!!!!!");
				
				JSONObject failValue = new JSONObject();
				
				try{
					// As with the upload, the error type becomes the status, and the error text is
					// fixed to the download message.
					failValue.put("status", errType);
					failValue.put("error", "Download is failed.");
					
					final StringBuffer sbuff = new StringBuffer();
					sbuff.append("javascript:");
					sbuff.append(finishCallback);
					sbuff.append("(");
					sbuff.append(failValue.toString());
					sbuff.append(");");
					
					callerObject.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// fail실행
							webView.loadUrl(sbuff.toString());
						}
					});
					
					
				}catch(Exception e){
					e.printStackTrace();
				}
				
				
			} 
		};
		
					
		boolean bWillResult = willWaitResult.equals("TRUE");
		
		@SuppressWarnings("unused")
		FtpTransManager ftpTrans = new FtpTransManager(connectionInfo, files, bWillResult, callBack, callerObject , FtpTransManager.TYPE_DOWNLOAD); 
		return returnValue.toString();
	}
	
	/**
	 * Requests an FTP listing for path. The JSON handling, the PROCESSING or FAIL return and the
	 * finish callback match the FTP download.
	 */
	@JavascriptInterface
	public String wn2NetFtpListDownload(String jsonString) {
		// 입력변수
		String connectionInfo = null;
		String path = null;
		String progress = null;
		String finish = null;
		String willWaitResult = null;
		
		// 반환 변수
		JSONObject returnValue = new JSONObject();
		
		try{
			JSONObject dataObject = new JSONObject(jsonString);	
			// 각 파라미터를 담을 변수
			connectionInfo = dataObject.getString("connectionInfo");
			path = dataObject.getString("path");
			progress = dataObject.getString("progress");
			finish = dataObject.getString("finish");
			willWaitResult = dataObject.getString("willWaitResult");
			
			//반환 변수
			returnValue.put("status", "PROCESSING");
		}catch(JSONException e){
			try {
				returnValue.put("status", "FAIL");
				returnValue.put("error", "Download is failed.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return returnValue.toString();
		}
		
		final String finishCallback = finish;
		final String progressCallback = progress;
		
		
		FtpTransManager.FtpTransCallBack  callBack = new FtpTransManager.FtpTransCallBack() {
			
			@Override
			public void onSuccess(String resultString) {
				// The listing text in resultString is only logged; the page receives just
				// {"status":"SUCCESS"}.
				PLog.i("Net", "ftp download list trans success!! resultString["+resultString+"]");
				//successValue json을 만들고 callerObject runOnUiThread사용하여 webView실행	
				JSONObject successValue = new JSONObject();
				
				try{
					successValue.put("status", "SUCCESS");
					final String value = successValue.toString();
					
					callerObject.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// successCallback 함수 실행
							webView.loadUrl("javascript:"+finishCallback+"("+value+");");
						}
					});
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFail(String errType) {
				//errcallback json을 만들고 callerObject runOnUiThread사용하여 webView실행
				PLog.i("Net", "ftp download list trans fail!!!!!!!!!");
				
				JSONObject failValue = new JSONObject();
				
				try{
					failValue.put("status", errType);
					failValue.put("error", "Download is failed.");
					
					final StringBuffer sbuff = new StringBuffer();
					sbuff.append("javascript:");
					sbuff.append(finishCallback);
					sbuff.append("(");
					sbuff.append(failValue.toString());
					sbuff.append(");");
					
					callerObject.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// fail실행
							webView.loadUrl(sbuff.toString());
						}
					});
					
					
				}catch(JSONException e){
					e.printStackTrace();
				}
				
				
			} 
		};
		
					
		boolean bWillResult = willWaitResult.equals("TRUE");
		
		// path goes into the argument slot that the other FTP calls fill with files, and
		// TYPE_LIST_DOWNLOAD selects the listing mode.
		@SuppressWarnings("unused")
		FtpTransManager ftpTrans = new FtpTransManager(connectionInfo, path, bWillResult, callBack, callerObject , FtpTransManager.TYPE_LIST_DOWNLOAD); 
		return returnValue.toString();
	}

	/**
	 * Starts an HTTP download into directory. url, directory, method, headers, parameters,
	 * timeout, isOverwrite, finish, progress and useIndicator are required, and encoding is
	 * optional. The headers key becomes header and parameters becomes body for the manager.
	 */
	@JavascriptInterface
	public String wn2NetHttpFileDownload(String jsonString) {
		Log.e("NAVITE_INTERFACE", jsonString);
		String finish = null;
		String progress = null;
		
		// 반환 변수
		JSONObject returnValue = new JSONObject();
		
		String url = null;
		String directory = null;
		String method = null;
		String header = null;
		String body = null;
		String encoding = "UTF-8";
		String timeout = null;
		String overwrite = "N";
		String useIndicator = "Y";
		
		
		try{
			JSONObject dataObject = new JSONObject(jsonString);	
			// 각 파라미터를 담을 변수
			url = dataObject.getString("url");
			directory = dataObject.getString("directory");
			method = dataObject.getString("method");
			header = dataObject.getString("headers");
			body = dataObject.getString("parameters");
			timeout = dataObject.getString("timeout");
			// The has check makes encoding the only optional key; when it is absent the download
			// uses "UTF-8".
			if( dataObject.has("encoding") ){
				encoding = dataObject.getString("encoding");
			}
			overwrite = dataObject.getString("isOverwrite");
			finish = dataObject.getString("finish");
			progress = dataObject.getString("progress");
			useIndicator = dataObject.getString("useIndicator");
			returnValue.put("status", "PROCESSING");
			
			//여기서 다운로드 창 띄워주기 
			if( useIndicator.equals("Y") ){
				this.showDownloadProgressDialog(null, "Downloding...", true, false);
			}
		}catch(JSONException e){
			// 다운로드 창 닫기 
			this.downloadProgressClear();
			try {
				returnValue.put("status", "FAIL");
				returnValue.put("error", "Download is failed." );
			} catch (JSONException e1) {
				e1.printStackTrace();
			}			
			return returnValue.toString();
		}
		
		final String finishCallback = finish;
		final String progressCallback = progress;
		
		//콜백 만들기
		HttpDownloadManager.HttpDownloadInterface callback = new HttpDownloadManager.HttpDownloadInterface() {
			
			@Override
			public void onSuccess(int code, JSONObject header, JSONObject fileInfo) {
				//여기서 다운로드 창 닫기 
				downloadProgressClear();
				// callerObject runOnUiThread사용하여 webView실행	
				JSONObject successValue = new JSONObject();
				
				try{
					successValue.put("status", "SUCCESS");
					successValue.put("statusCode", code);
					// The header goes out as JSON text while fileInfo stays a nested object, so
					// the page must parse header itself; a null header becomes "".
					successValue.put("header", header == null ? "" : header.toString());
					successValue.put("fileInfo", fileInfo);
					
					Log.e("NAVITE_INTERFACE", "onSuccess:: "+fileInfo.toString());
					final StringBuffer sbuff = new StringBuffer();
					sbuff.append("javascript:");
					sbuff.append(finishCallback);
					sbuff.append("(");
					sbuff.append(successValue.toString());
					sbuff.append(");");
					callerObject.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// successCallback 함수 실행
							webView.loadUrl(sbuff.toString());
						}
					});
				}catch(JSONException e){
					e.printStackTrace();
				} 
				
			}
			
			@Override
			public void onProgress(long totalSize, long currentSize) {
				// progerss callback 호출 
				final StringBuffer sbuff = new StringBuffer();
				sbuff.append("javascript:");
				sbuff.append(progressCallback);
				sbuff.append("(");
				sbuff.append(totalSize);
				sbuff.append(", ");
				sbuff.append(currentSize);
				sbuff.append(");");
				
				//각각의 파라미터를 받고 callerObjctr rumOnUiThread  사용하여 webView실행
				callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl(sbuff.toString());
					}
				});
			}
			
			@Override
			public void onFail(int code, JSONObject header) {	
				//여기서 다운로드 창 닫기 
				downloadProgressClear();
				
				//	callerObject runOnUiThread사용하여 webView실행
				JSONObject failValue = new JSONObject();
				
				try{
					failValue.put("status", "FAIL");
					// Unlike the upload callback, the numeric code from the manager is passed
					// through as statusCode.
					failValue.put("statusCode", code);
					failValue.put("error", "Download is fail."  );
					failValue.put("header", header == null ? "" : header.toString());
					
					final StringBuffer sbuff = new StringBuffer();
					sbuff.append("javascript:");
					sbuff.append(finishCallback);
					sbuff.append("(");
					sbuff.append(failValue.toString());
					sbuff.append(");");
					
					callerObject.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// htmlfail callback
							webView.loadUrl(sbuff.toString());
						}
					});
					
				}catch(JSONException e){
					e.printStackTrace();
				}
			}	
		};
		
		//HttpDownload manager 사용하여 호출

		mDownloadManager = new HttpDownloadManager(callerObject, callback, url, directory, method, header, body, encoding, timeout, overwrite);

		//최초 반환 변수 반환
		return returnValue.toString();
	}
	
	/**
	 * Reads url, asks the static manager to stop that download and clears the dialog. Any
	 * exception yields FAIL, including a NullPointerException when no HTTP download has been
	 * started in this process, because mDownloadManager is then still null.
	 */
	@JavascriptInterface
	public String wn2NetHttpFileTransCancel(String jsonString) {
		JSONObject returnValue = new JSONObject();
		try{
			JSONObject dataObject = new JSONObject(jsonString);	
			// 각 파라미터를 담을 변수
			String url = dataObject.getString("url");
			mDownloadManager.stopDownload(url);
			downloadProgressClear();

			returnValue.put("status", "SUCCESS");
			PLog.d("NAVITE_INTERFACE", "wn2NetHttpFileTransCancel:: "+returnValue.toString());
		}catch(Exception e){
			try {
				returnValue.put("status", "FAIL");
				returnValue.put("error", "Cancel action failed." );
			} catch (JSONException e1) {
				e1.printStackTrace();
			}			
		}
				
		//최초 반환 변수 반환
		return returnValue.toString();
	}	
	
	/**
	 * Instance-level and read or written only inside runnables posted to the UI thread, so show
	 * and clear act on it in the order they were posted.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * Dismisses any dialog this instance already tracks before showing a new one, so at most one
	 * dialog is referenced at a time.
	 */
	public void showDownloadProgressDialog(final String title, final String msg, final boolean indeterminate, final boolean cancelable) {
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = ProgressDialog.show(callerObject, title, msg, indeterminate, cancelable);
			}
		});
	}
	
	/**
	 * Safe to call repeatedly: once the dialog is dismissed the field is null and later calls do
	 * nothing.
	 */
	private void downloadProgressClear() {
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					try {
						progressDialog.dismiss();
						// Nulled only after a successful dismiss; if dismiss throws, the trace is
						// logged and the reference remains for the next clear or show.
						progressDialog = null;
					} catch (Exception e) {
						PLog.printTrace(e);
					}
				}
			}
		});
	}	
	
}
