/*
 * Runs an FTP upload, download or folder download with Apache Commons Net on a thread that the
 * constructor starts, and reports to a callback on the activity's UI thread. The thread connects,
 * logs in and sets binary passive mode, then calls upload or download for each file; both stream
 * through copy, which posts onProgress after each buffer. If all files move, success posts a JSON
 * array of the remote paths uploaded or the local paths written. Otherwise fail posts instead, and
 * the connection is closed in both cases.
 */
package m.client.library.addon.netext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONArray;
import org.json.JSONObject;

public class FtpTransManager {
	public static final int TYPE_UPLOAD = 0;
	public static final int TYPE_DOWNLOAD = 1;
	public static final int TYPE_LIST_DOWNLOAD = 2;

	/**
	 * Bytes moved per read, with one onProgress post per read, so a 10,000-byte file posts at
	 * 4096, 8192 and 10000.
	 */
	private final int MAX_BUFFER_SIZE = 4096;

	public static abstract class FtpTransCallBack {
		public abstract void onSuccess(String resultString);
		public abstract void onFail(String errType);
		public void onProgress(int totalSize, int readSize, int remainingSize, int percentage) {
		}
	}

	private final AbstractActivity activity;
	private final FtpTransCallBack callBack;
	/**
	 * When false, neither onSuccess nor onFail is posted, though onProgress still is.
	 */
	private final boolean bWillResult;

	/**
	 * Starts the transfer on its own thread. files is a JSON array of {"local", "remote"} objects;
	 * for TYPE_LIST_DOWNLOAD it is one such object naming two folders.
	 */
	public FtpTransManager(final String connectionInfo, final String files, boolean bWillResult,
			FtpTransCallBack callBack, AbstractActivity activity, final int type) {
		this.activity = activity;
		this.callBack = callBack;
		this.bWillResult = bWillResult;

		new Thread() {
			@Override
			public void run() {
				FTPClient ftp = new FTPClient();
				try {
					JSONObject info = new JSONObject(connectionInfo);
					ftp.connect(info.getString("host"), info.optInt("port", FTP.DEFAULT_PORT));
					// The reply to connect is checked before login, so a refused connection and
					// rejected credentials both end in this IOException and then in fail.
					if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())
							|| !ftp.login(info.optString("user"), info.optString("password"))) {
						throw new IOException("FTP login failed: " + ftp.getReplyString());
					}
					// Binary type keeps bytes unchanged, and passive mode has the client open each
					// data connection to the server.
					ftp.setFileType(FTP.BINARY_FILE_TYPE);
					ftp.enterLocalPassiveMode();

					JSONArray written = new JSONArray();
					if (type == TYPE_LIST_DOWNLOAD) {
						JSONObject path = new JSONObject(files);
						String remoteDir = path.getString("remote");
						String localDir = path.getString("local");
						FTPFile[] list = ftp.listFiles(remoteDir);
						// The reply code is checked as well as null, so a failed listing ends in
						// fail rather than in an empty result.
						if (list == null || !FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
							throw new IOException("FTP list failed: " + ftp.getReplyString());
						}
						for (FTPFile file : list) {
							// Only regular files are fetched; subfolders are skipped, not walked,
							// and each file keeps its remote name under the local folder.
							if (file.isFile()) {
								written.put(download(ftp, remoteDir + "/" + file.getName(), localDir + "/" + file.getName(), file.getSize()));
							}
						}
					} else {
						JSONArray list = new JSONArray(files);
						for (int i = 0; i < list.length(); i++) {
							JSONObject file = list.getJSONObject(i);
							String local = file.getString("local");
							String remote = file.getString("remote");
							if (type == TYPE_UPLOAD) {
								upload(ftp, local, remote);
								written.put(remote);
							} else {
								FTPFile[] remoteFile = ftp.listFiles(remote);
								// Listing a single file's path gives one entry with its size; any
								// other result gives -1, which copy reports as 0 percent.
								long size = remoteFile != null && remoteFile.length == 1 ? remoteFile[0].getSize() : -1;
								written.put(download(ftp, remote, local, size));
							}
						}
					}
					// Reached only when every file has moved; a failure partway leaves earlier
					// files in place but sends no list of them.
					success(written.toString());
				} catch (Exception e) {
					PLog.printTrace(e);
					// Every kind of failure reaches the callback as the same errType, "FAIL".
					fail("FAIL");
				} finally {
					// Logout and disconnect each have their own try, so a failing logout still
					// lets disconnect run.
					try {
						if (ftp.isConnected()) {
							ftp.logout();
						}
					} catch (IOException e) {
						PLog.printTrace(e);
					}
					try {
						ftp.disconnect();
					} catch (IOException e) {
						PLog.printTrace(e);
					}
				}
			}
		}.start();
	}

	private void upload(FTPClient ftp, String local, String remote) throws IOException {
		File file = new File(IOUtils.getRealPath(activity, local));
		InputStream in = new FileInputStream(file);
		try {
			OutputStream out = ftp.storeFileStream(remote);
			if (out == null) {
				throw new IOException("FTP store failed: " + ftp.getReplyString());
			}
			try {
				copy(in, out, file.length());
			} finally {
				out.close();
			}
			// The data stream is closed first, and only then does completePendingCommand read the
			// server's final reply to the store.
			if (!ftp.completePendingCommand()) {
				throw new IOException("FTP store failed: " + ftp.getReplyString());
			}
		} finally {
			in.close();
		}
	}

	/** Writes the remote file to the local path, making its folders; returns that path. */
	private String download(FTPClient ftp, String remote, String local, long size) throws IOException {
		File file = new File(IOUtils.getRealPath(activity, local));
		// The retrieve starts before any local folder is made, so a remote file that cannot be
		// retrieved leaves no folder or file behind.
		InputStream in = ftp.retrieveFileStream(remote);
		if (in == null) {
			throw new IOException("FTP retrieve failed: " + ftp.getReplyString());
		}
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				copy(in, out, size);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		// Both streams are closed before the closing reply is read, so a transfer that the server
		// reports as failed still leaves the written local file.
		if (!ftp.completePendingCommand()) {
			throw new IOException("FTP retrieve failed: " + ftp.getReplyString());
		}
		return file.getPath();
	}

	private void copy(InputStream in, OutputStream out, final long size) throws IOException {
		byte buf[] = new byte[MAX_BUFFER_SIZE];
		long done = 0;
		int read;
		while ((read = in.read(buf)) > 0) {
			out.write(buf, 0, read);
			done += read;
			final int readSize = (int) done;
			// With a size of 17 and 17 bytes done, this gives 100 percent and 0 remaining; a size
			// of -1 or 0 gives 0 percent.
			final int percentage = size > 0 ? (int) (done * 100 / size) : 0;
			// Each chunk posts its own Runnable holding copies of the counts, so the UI thread
			// gets every step in order, even if it runs them late.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callBack.onProgress((int) size, readSize, (int) size - readSize, percentage);
				}
			});
		}
	}

	private void success(final String result) {
		if (bWillResult) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callBack.onSuccess(result);
				}
			});
		}
	}

	private void fail(final String errType) {
		if (bWillResult) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callBack.onFail(errType);
				}
			});
		}
	}
}
