/*
 * Downloads one URL to a file on a background thread and reports the outcome through a callback
 * interface. The constructor stores the settings and starts a worker thread. The worker builds an
 * Apache HttpClient, sends a GET or POST with caller-supplied JSON headers and body plus stored
 * cookies, and streams a 200 response into a file named from Content-Disposition or the URL path.
 * A volatile stop flag and lock-guarded request objects let stopDownload cancel the worker from
 * another thread, and the client's cookies are copied into the WebView store before onSuccess.
 */
package m.client.library.addon.netext;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.networks.http.RequestParams;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDownloadManager {
	/**
	 * Read by getCookie to look up the stored session flag.
	 */
	private Context context;
	
	/**
	 * Set once; stopDownload acts only when its argument equals this URL.
	 */
	private String mUrl = null;
	/**
	 * Written by the caller's thread in stopDownload and polled by the worker between steps, so
	 * volatile keeps the change visible. It is never reset, so an instance handles a single
	 * download.
	 */
	protected volatile boolean mStopped = false;
	
	/**
	 * Guards mGetMethod and mPostMethod so stopDownload never aborts a request while the worker is
	 * publishing or clearing it.
	 */
	private Object lock = new Object();

	private final int MAX_BUFFER_SIZE = 4096;
	
	/**
	 * All callbacks run on the worker thread, not the caller's. This class always passes -1 to
	 * onFail.
	 */
	public interface HttpDownloadInterface {
		public void onSuccess(int statusCode, JSONObject requestHeader, JSONObject resultObject);
		public void onFail(int errorCode, JSONObject requestHeader);
		public void onProgress(long totalBytes, long readBytes);
	}
	private HttpDownloadInterface mHttpDownloadInterface;
	private HttpGet mGetMethod = null;
	private HttpPost mPostMethod = null;
	/**
	 * True only when the overwrite argument is exactly "Y", case-sensitive.
	 */
	private boolean mIsOverwrite = false;
	
	/**
	 * Milliseconds, replaced by the constructor and used alike for the connection-pool wait, the
	 * connect and the socket read.
	 */
	private int networkTimeout = 5000;
	
	/**
	 * timeout must be a decimal integer and overwrite non-null, or the constructor throws before
	 * any thread starts. It returns as soon as the worker is started.
	 */
	public HttpDownloadManager(Context context, final HttpDownloadInterface httpDownloadinterface,
			final String url, final String directory, final String method,
			final String header, final String body, final String encoding,
			final String timeout, final String overwrite) {
		
		this.context = context;
		mHttpDownloadInterface = httpDownloadinterface;
		mIsOverwrite = overwrite.equals("Y");
		
		networkTimeout = Integer.parseInt(timeout);
		mUrl = url;
		
		Thread job =
				new Thread() {
					
					
					@Override
					public void run() {
						// basePath keeps the resolved download root, while path may grow by a
						// subfolder taken from the server's file name; the root later bounds where
						// writing is allowed.
						String path = IOUtils.getRealPath(context, directory);
						final String basePath = path;
						URI uri = null;
						// A malformed URL ends the job with onFail(-1), passing back the caller's
						// header JSON when it parses.
						try {
							uri = new URI(url);
						} catch (URISyntaxException ex) {
							ex.printStackTrace();
							JSONObject httpHeader = null;
							if (header != null && header.length() > 0) {
								try {
									httpHeader = new JSONObject(header);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							mHttpDownloadInterface.onFail(-1, httpHeader);
							return;
						}
						
						if (mStopped) {
							interrupt();
							return;
						}
						
						// A URL without a scheme is treated as plain http. Only https gets a
						// registry with the library's socket factory on port 443 and a
						// single-connection manager.
						String scheme = uri.getScheme() == null ? "http" : uri.getScheme();
					    boolean ssl = "https".equalsIgnoreCase(scheme);
					    SchemeRegistry schemeRegistry = new SchemeRegistry();
					    if (ssl)
					        schemeRegistry.register(new Scheme("https", CommonLibUtil.getSocketFactory(scheme, true), 443));
					    
					    BasicHttpParams httpParams = new BasicHttpParams();
					    ConnManagerParams.setTimeout(httpParams, networkTimeout);
						HttpConnectionParams.setConnectionTimeout(httpParams, networkTimeout);
						HttpConnectionParams.setSoTimeout(httpParams, networkTimeout);
					    HttpConnectionParams.setTcpNoDelay(httpParams, true);
					    HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
					    HttpProtocolParams.setUseExpectContinue(httpParams, false);
					    HttpProtocolParams.setContentCharset(httpParams, encoding);
					    
					    HttpClient client = null;
					    if (ssl){
					        SingleClientConnManager mgr = new SingleClientConnManager(httpParams,schemeRegistry);
					        client = new DefaultHttpClient(mgr, httpParams);
					    } else {
					    	client = new DefaultHttpClient(httpParams);
					    }

						BufferedInputStream bis = null;
						BufferedOutputStream bos = null;
					    try{
					    	RequestParams httpHeadParams = new RequestParams(encoding);
					        JSONObject httpHeader = null;
					        boolean isJsonHeader = false;
					        // Each header pair is copied into RequestParams. A Content-type key,
					        // matched without case, whose value contains application/json switches
					        // the POST body to raw JSON. An unparseable header string is only
					        // logged, and the request then carries no custom headers.
					        if(header != null && header.length() > 0){
					        	try {
									httpHeader = new JSONObject(header);
									Iterator<String> httpheadKeys = httpHeader.keys();
									while(httpheadKeys.hasNext()) {
										String key = httpheadKeys.next();
										httpHeadParams.put(key, httpHeader.getString(key));
										
										if(key.equalsIgnoreCase("Content-type")){
											if (httpHeader.getString(key).toLowerCase().contains("application/json")){
												isJsonHeader = true;
											}
										}
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
					        }
							
							if (mStopped) {
								interrupt();
								return;
							}
							
					        HttpResponse response = null;
					        if(method.equalsIgnoreCase("POST")){
					        	
					        	HttpPost post = new HttpPost(url);
					        	
					        	synchronized (lock) {
					        		mPostMethod = post;
					        	}
				        		for(Enumeration<String> erHttpheadKeys  = httpHeadParams.getKeys(); erHttpheadKeys.hasMoreElements();){
			            			String key = erHttpheadKeys.nextElement();
			            			post.addHeader(key, (String) httpHeadParams.get(key));
			            		}
					        	if(body!=null && body.length() > 0){
									try {
										// Here the body must be a flat JSON object whose entries
										// become URL-encoded form fields, e.g. {"a":"1","b":"x y"}
										// is sent as a=1&b=x+y. Any parse or encoding failure is
										// rethrown as IOException and ends in onFail(-1).
										if (!isJsonHeader){
											List<NameValuePair> params = new ArrayList<NameValuePair>();
						
											JSONObject httpBody = new JSONObject(body);
											Iterator<String> httpBodyKeys = httpBody.keys();
											while (httpBodyKeys.hasNext()) {
												String key = httpBodyKeys.next();
												String value = httpBody.getString(key);
												params.add(new BasicNameValuePair(key, value));
											}
											
											UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, encoding);
											post.setEntity(entity);
										} else {
											// The body is re-serialized and sent as is; setHeader
											// replaces the Content-type added from the header map,
											// keeping the caller's value or defaulting to
											// application/json with the given charset.
											JSONObject bodyObj = new JSONObject(body); 
											Log.d("StringEntity:: ", "StringEntity:: " + bodyObj.toString());
											StringEntity entity = new StringEntity(bodyObj.toString(),encoding);
											post.setEntity(entity);
											post.setHeader("Accept", "application/json");
											post.setHeader("Content-type", httpHeader.optString("Content-type", "application/json; charset="+encoding));
										}
									} catch (Exception ex){
										ex.printStackTrace();
										throw new IOException(ex);
									}
								}
				
					        	// Runs after the caller's headers, so WebView cookies for the
					        	// host, when present, replace any caller-supplied Cookie header.
					        	getCookie(uri, post);
					        	
					        	for (Header h : post.getAllHeaders()) {
					        		// session cookies are not written to the log
					        		Logger.e(h.getName()+":"+("Cookie".equalsIgnoreCase(h.getName()) ? "***" : h.getValue()));
					        	}
					        	
					            response = client.execute(post);
					        }
					        else
					        {
					        	HttpGet get = new HttpGet(url);
					        	
					        	synchronized (lock) {
					        		mGetMethod = get;
					        	}
						
				        		for(Enumeration<String> erHttpheadKeys  = httpHeadParams.getKeys(); erHttpheadKeys.hasMoreElements();){
			            			String key = erHttpheadKeys.nextElement();
			            			get.addHeader(key, (String) httpHeadParams.get(key));
			            		}
	
					            getCookie(uri, get);
					            response = client.execute(get);
				            }
					       
					        int result = response.getStatusLine().getStatusCode();
					        JSONObject resultObject = new JSONObject();
							// A stop that came after the response arrived still returns here
							// without any callback.
							if (mStopped) {
								interrupt();
								return;
							}
					        // Only status 200 writes a file; any other status still reaches
					        // onSuccess with that code and an empty result object.
					        if(result == 200){
					        	String fileName = null;
					
						        Header header = response.getFirstHeader("Content-Disposition");
						        if(header != null){
						        	String depo = header.getValue();
						
						        	// Example: attachment; filename="docs/a%20b.pdf" loses its
						        	// quotes and decodes to docs/a b.pdf. The slash split then
						        	// moves docs onto path and leaves a b.pdf as the name.
						        	String[] depoSplit = depo.split("filename=");
						        	if(depoSplit.length > 1){
							        	fileName = depoSplit[1].replace("filename=","").replace("\"","").trim();
							        	
							        	
							        	//인코딩 오류수정
							        	fileName = replacer(fileName,encoding);
							        	
							        	fileName = fileName.replace(";", "");
							        	
							        	String[] fileNameSplit = fileName.split("/");
							        	if(fileNameSplit != null && fileNameSplit.length > 1){
									        	
									        	// Removing the separator plus last segment leaves
									        	// the leading folders, e.g. x/y/z.txt appends x/y to
									        	// path.
									        	String addPath = fileName.replace(File.separator+fileNameSplit[fileNameSplit.length-1], "");
									        	path +=File.separator+addPath;
									        	fileName = fileNameSplit[fileNameSplit.length-1];
								        	
							        	
							        	}
						        	}
						        }
						
						        // Without a name from Content-Disposition, the last segment of the
						        // URL path is used, e.g. /files/report%201.pdf gives report 1.pdf
						        // after decoding.
						        if(fileName == null){
						        	URL requestUrl = new URL(url);
						        	
						        	
						        	String filePath =requestUrl.getPath();
						        	
						        	String[] filePathArray = filePath.split(File.separator);
						        	if(filePathArray == null){
						        		fileName = filePath;
						        	}else{
						        		fileName = filePathArray[ filePathArray.length -1];
						        	}
						        	
						        	//인코딩 오류수정
						        	fileName = replacer(fileName,encoding);
						        }
						
						      	HttpEntity entity = response.getEntity();
											
								bis = new BufferedInputStream(entity.getContent());
								
								File d = new File(path);
								File f = new File(path + File.separator + fileName);
								File baseDir = new File(basePath);
								// After canonicalization, both folder and file must lie inside the
								// requested directory. A name with ../ segments fails here with an
								// IOException, and onFail(-1) follows before anything is created.
								if (!isWithinDirectory(baseDir, d) || !isWithinDirectory(baseDir, f)) {
									throw new IOException("Invalid file name: " + fileName);
								}
								if( !d.exists() ){
									d.mkdirs();
								}
								// With overwrite, an existing file is reused and FileOutputStream
								// truncates it. Otherwise FileRenamePolicy picks the target, and
								// fileName is updated so the reported paths match the file
								// written.
								if (mIsOverwrite) {
     	 							if (!f.exists() ) {
     	 								f.createNewFile();
     	 							}
 								} else {
 									FileRenamePolicy renamePolicy = new FileRenamePolicy();
 									f = renamePolicy.rename(f);
 									fileName = f.getName();
 								}
								bos = new BufferedOutputStream(new FileOutputStream(f));
								
								// Content length is -1 when the server omits it; progress then
								// reports -1 as the total and the loop runs until the stream ends.
								long totalBytes = entity.getContentLength();
								long readBytes = 0;
								
								byte buf[] = new byte[MAX_BUFFER_SIZE];
								int size = bis.read(buf);
								
								while (size>0) {
									if (mStopped) {
										interrupt();
										return;
									}
									
									readBytes += size;
									mHttpDownloadInterface.onProgress(totalBytes, readBytes);
									bos.write(buf, 0, size);
									// With a known length, reading stops once that many bytes
									// arrived. For example, a 10000-byte body ends after chunks of
									// 4096, 4096 and 1808, without waiting for the stream to
									// close.
									if(totalBytes <= readBytes && totalBytes > 0) {
										break;
									}
									size = bis.read(buf);
								}
								bos.flush();
								try {
									String source = path + File.separator + fileName;
									resultObject.put("source", source);
									resultObject.put("path", IOUtils.getRelativePathFromFullpath(source));
									resultObject.put("alias", IOUtils.getSchemeFromFullpath(source));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
					        }
					
					        if (mStopped) {
								interrupt();
								return;
							}
					        
					        // Runs for every completed response, non-200 included, before
					        // onSuccess.
					        setCookies((DefaultHttpClient) client);
					
						
							mHttpDownloadInterface.onSuccess(result, httpHeader, resultObject);

					    } catch(IOException e) {
					    	// An abort by stopDownload ends here too; a stop calls neither callback.
					    	if (mStopped) {
					    		interrupt();
					    		return;
					    	}
					    	JSONObject httpHeader = null;
					    	
							if (header != null
									&& header.length() > 0) {
								try {
									httpHeader = new JSONObject(header);
								} catch (JSONException je) {
									Log.d("HttpDownloadManager", "HttpDownloadManager: " + je.getLocalizedMessage());
								}
							}
					    	e.printStackTrace();
							mHttpDownloadInterface.onFail(-1, httpHeader);
							return;
					    } finally{
					    	try {
					    		if (bos != null)
					    			bos.close();
								if (bis != null)
									bis.close();
							} catch (IOException ie) {
								Log.d("HttpDownloadManager", "HttpDownloadManager: " + ie.getLocalizedMessage());
							}
							
							// Cleared in every outcome, including the early returns on stop, so a
							// later stopDownload finds nothing to abort.
							synchronized (lock) {
				        		mPostMethod = null;
				        		mGetMethod = null;
				        	}
							
					    	// Each download builds its own client, so its connections are released
					    	// here.
					    	client.getConnectionManager().shutdown();
					    }
					}
				};
		
		job.start();
	}
	
	/**
	 * Ignored unless the URL matches the constructor's and no stop happened yet. The flag is set
	 * before aborting so the worker recognises the IOException the abort raises as a stop.
	 */
	public void stopDownload(String url) {
		if (mStopped == false && mUrl.equals(url)) {
			mStopped = true;
			synchronized (lock) {
				if (mGetMethod != null)
					mGetMethod.abort();
				if (mPostMethod != null)
					mPostMethod.abort();
			}
		}
	}
	
	/**
	 * Does nothing unless the library-wide cookie flag is on. Each cookie in the client store is
	 * written to the WebView CookieManager for its domain and synced at once; exceptions are only
	 * logged.
	 */
	private void setCookies(DefaultHttpClient httpClient) {
		try{
			if(httpClient != null && CommonLibHandler.getInstance().g_bUsingHttpCookie) {
				List<Cookie> cookies = httpClient.getCookieStore().getCookies(); 
				if (cookies!=null && !cookies.isEmpty()){ 
					CookieManager cookieManager = CookieManager.getInstance();
					
					Cookie sessionInfo = null;
					for(int i=0; i<cookies.size(); i++) { 
						sessionInfo = cookies.get(i);
												
						// Example: cookie SID=abc with path / and domain example.com becomes
						// "SID=abc; path=/ ; domain=example.com".
						String cookieString = sessionInfo.getName() + "=" + sessionInfo.getValue() +   
								"; path=" + sessionInfo.getPath() + " ; domain=" + sessionInfo.getDomain(); 
						
						cookieManager.setCookie(sessionInfo.getDomain(), cookieString);
						CookieSyncManager.getInstance().sync();
						
						// Overwritten on each pass, so with several cookies the variable keeps the
						// last one's string.
						CommonLibUtil.setVariable("JSESSIONID", cookieString, true);
					} 
				} 
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * When the stored flag is empty or "false", the WebView cookies for the URL host become the
	 * Cookie header and the stored JSESSIONID string is added as a second Cookie header. Otherwise
	 * only the JSESSIONID header is added. An empty value skips its header.
	 */
	public void getCookie(URI uri, HttpRequest request) {
		
		String multi_session = 
				CommonLibUtil.getVariableFromStorage("HYUNDAI_YHR_DOWNLOAD_SESSION_EXCEPTION", context);
		
		if(TextUtils.isEmpty(multi_session) || multi_session.equalsIgnoreCase("false")){
			String strCookie = CookieManager.getInstance().getCookie(uri.getHost());
			if (!TextUtils.isEmpty(strCookie)) {
				request.setHeader("Cookie", strCookie);
			}
			
			String JSESSIONID = CommonLibUtil.getVariable("JSESSIONID", true);
			if (!TextUtils.isEmpty(JSESSIONID)){
				request.addHeader("Cookie",JSESSIONID);
			}
		} else {
			String JSESSIONID = CommonLibUtil.getVariable("JSESSIONID", true);
			if (!TextUtils.isEmpty(JSESSIONID)){
				request.addHeader("Cookie",JSESSIONID);
			}
		}
	}
	
	/**
	 * Canonical paths resolve .. and symbolic links before comparing. The separator-terminated
	 * prefix keeps siblings out: with base /data/dl, /data/dl/x passes but /data/dl2/x and
	 * /data/dl/../x fail. Throws IOException when a path cannot be canonicalized.
	 */
	private static boolean isWithinDirectory(File base, File target) throws IOException {
		String baseCanonical = base.getCanonicalPath();
		String targetCanonical = target.getCanonicalPath();
		String prefix = baseCanonical.endsWith(File.separator) ? baseCanonical : baseCanonical + File.separator;
		return targetCanonical.equals(baseCanonical) || targetCanonical.startsWith(prefix);
	}
	
	/**
	 * A percent sign not followed by two hex digits becomes %25 and a plus becomes %2B, so
	 * URLDecoder keeps them literally instead of failing or turning + into a space; decoding is
	 * UTF-8. Example: a+b%zz%41 becomes a%2Bb%25zz%41 and decodes to a+b%zzA. If decoding throws,
	 * the escaped form is returned.
	 */
	public static String replacer(String name, String encoding){
		  String decodingFileName = name;
		  try{
		   decodingFileName = decodingFileName.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
		   decodingFileName = decodingFileName.replaceAll("\\+", "%2B");
		   decodingFileName =  URLDecoder.decode(decodingFileName, "utf-8");
		  }catch(Exception e){
		   e.printStackTrace();
		  }

		  return decodingFileName;
		 }
}
