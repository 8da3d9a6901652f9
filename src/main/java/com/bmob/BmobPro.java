/*
 * Resolves files in the app's private files directory under a BmobPro folder, split into thumbnail
 * and download subfolders, and creates the subfolder on every lookup. Instances keep only that
 * root, so each getInstance call builds a new one.
 */
package com.bmob;

import android.content.Context;

import java.io.File;

/** The library's folders in the app's own storage: thumbnails and downloads. */
public class BmobPro {
	private final File root;

	private BmobPro(Context context) {
		root = new File(context.getFilesDir(), "BmobPro");
	}

	public static BmobPro getInstance(Context context) {
		return new BmobPro(context);
	}

	public File getThumbnail(String name) {
		return file("thumbnail", name);
	}

	public File getDownload(String name) {
		return file("download", name);
	}

	private File file(String folder, String name) {
		File dir = new File(root, folder);
		// The result of mkdirs is not checked, because it is false both when creation fails and
		// when the folder already exists.
		dir.mkdirs();
		return new File(dir, name);
	}
}
