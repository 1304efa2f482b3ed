/*
 * Stand-in for the host app's library (m.client.android.library.core), which no registry serves:
 * only the members that the NetExt add-on calls.
 */
package m.client.android.library.core.managers;

import android.app.ProgressDialog;
import android.text.TextUtils;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;

import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.view.AbstractActivity;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/** The host's uploader: a multipart/form-data POST on its own thread. */
public class HttpBinaryTransManager {
	public interface HttpBinaryTransCallBack {
		public void onSuccess(String header, String body);
		public void onProgress(int totalSize, int readSize, int remainingSize, int percentage);
		public void onFail(String errType);
	}

	private ProgressDialog progressDialog = null;

	public HttpBinaryTransManager(final String url, final String headers, final String parameters, final String files,
			final boolean bWillResult, final boolean bWillUseWebProgress, final HttpBinaryTransCallBack callBack,
			final AbstractActivity activity, final String encoding, final String timeout) {
		if (bWillUseWebProgress) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog = ProgressDialog.show(activity, null, "Uploading...", true, false);
				}
			});
		}
		new Thread() {
			@Override
			public void run() {
				DefaultHttpClient client = null;
				try {
					Charset charset = Charset.forName(encoding);
					BasicHttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, Integer.parseInt(timeout));
					HttpConnectionParams.setSoTimeout(httpParams, Integer.parseInt(timeout));
					client = new DefaultHttpClient(httpParams);

					HttpPost post = new HttpPost(url);
					JSONObject headerObject = json(headers);
					for (Iterator<String> keys = headerObject.keys(); keys.hasNext();) {
						String key = keys.next();
						post.addHeader(key, headerObject.getString(key));
					}

					MultipartEntityBuilder builder = MultipartEntityBuilder.create()
							.setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(charset);
					ContentType textType = ContentType.create("text/plain", charset);
					JSONObject parameterObject = json(parameters);
					for (Iterator<String> keys = parameterObject.keys(); keys.hasNext();) {
						String key = keys.next();
						builder.addTextBody(key, parameterObject.getString(key), textType);
					}
					JSONObject fileObject = json(files);
					for (Iterator<String> keys = fileObject.keys(); keys.hasNext();) {
						String key = keys.next();
						builder.addBinaryBody(key, new File(IOUtils.getRealPath(activity, fileObject.getString(key))));
					}
					post.setEntity(new ProgressEntity(builder.build(), callBack));

					HttpResponse response = client.execute(post);
					int status = response.getStatusLine().getStatusCode();
					String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), charset);
					if (status == 200) {
						JSONObject replyHeaders = new JSONObject();
						for (Header header : response.getAllHeaders()) {
							replyHeaders.put(header.getName(), header.getValue());
						}
						if (bWillResult) {
							callBack.onSuccess(replyHeaders.toString(), body);
						}
					} else if (bWillResult) {
						callBack.onFail(String.valueOf(status));
					}
				} catch (Exception e) {
					if (bWillResult) {
						callBack.onFail(e.getMessage());
					}
				} finally {
					if (client != null) {
						client.getConnectionManager().shutdown();
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						}
					});
				}
			}
		}.start();
	}

	private static JSONObject json(String text) throws Exception {
		return TextUtils.isEmpty(text) ? new JSONObject() : new JSONObject(text);
	}

	/** Reports onProgress as the multipart body goes out. */
	private static class ProgressEntity extends HttpEntityWrapper {
		private final HttpBinaryTransCallBack callBack;

		ProgressEntity(HttpEntity entity, HttpBinaryTransCallBack callBack) {
			super(entity);
			this.callBack = callBack;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			final long total = getContentLength();
			super.writeTo(new FilterOutputStream(out) {
				long sent = 0;

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					sent += len;
					int percentage = total > 0 ? (int) (sent * 100 / total) : 0;
					callBack.onProgress((int) total, (int) sent, (int) (total - sent), percentage);
				}
			});
		}
	}
}
