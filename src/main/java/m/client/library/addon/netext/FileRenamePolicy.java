package m.client.library.addon.netext;

import java.io.File;

/**
 * Picks a free name for a download that must not overwrite: a.txt, then a(1).txt, a(2).txt.
 */
public class FileRenamePolicy {
	public File rename(File f) {
		if (!f.exists()) {
			return f;
		}
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		// A dot at index 0 is not an extension: ".profile" becomes ".profile(1)", and "a.tar.gz"
		// becomes "a.tar(1).gz".
		String body = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		File renamed = f;
		for (int count = 1; renamed.exists(); count++) {
			renamed = new File(f.getParentFile(), body + "(" + count + ")" + ext);
		}
		return renamed;
	}
}
