/*
 * Stand-in for the host app's library (m.client.android.library.core), which no registry serves:
 * only the members that the NetExt add-on calls.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/** The host keeps a page's files under the app's files folder. */
public class IOUtils {
	private static String filesDir = null;

	/** Resolves a relative path under the files folder; an absolute one stays as it is. */
	public static String getRealPath(Context context, String path) {
		filesDir = context.getFilesDir().getAbsolutePath();
		if (path.startsWith(File.separator)) {
			return path;
		}
		return new File(filesDir, path).getPath();
	}

	/** The path below the files folder, or the full path where it lies elsewhere. */
	public static String getRelativePathFromFullpath(String fullPath) {
		if (filesDir != null && fullPath.startsWith(filesDir + File.separator)) {
			return fullPath.substring(filesDir.length() + 1);
		}
		return fullPath;
	}

	public static String getSchemeFromFullpath(String fullPath) {
		return Uri.fromFile(new File(fullPath)).toString();
	}
}
