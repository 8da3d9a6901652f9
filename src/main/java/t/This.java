/*
 * Keeps transfer records in preferences. "upload:" plus a local path holds the server's JSON
 * answer to that upload, and "upload_size:" plus the path holds the size sent. "download:" plus a
 * server filename holds the local path of the finished download. W and X read the filename and url
 * back out of the stored upload answer.
 */
package t;

import android.content.Context;

import e.this_;

import m.is;

import org.json.JSONObject;

/** Upload records by local path and download records by server filename, kept across runs. */
public class This {
	private final this_ sp;

	private This(Context context) {
		sp = new this_(context);
	}

	public static This r(Context context) {
		return new This(context);
	}

	public boolean U(String path) {
		return Y(path) != null;
	}

	public long aa(String path) {
		// 0 when there is no record.
		return sp.Code("upload_size:" + path, 0L);
	}

	public String W(String path) {
		return new is(meta(path)).getFilename();
	}

	public String X(String path) {
		return new is(meta(path)).aY();
	}

	public String Y(String path) {
		return sp.getValue("upload:" + path, null);
	}

	/**
	 * A missing or malformed record becomes an empty object, so W and X then return "".
	 */
	private JSONObject meta(String path) {
		try {
			return new JSONObject(Y(path));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/**
	 * Size and meta are two separate writes, each applied on its own.
	 */
	public void saveUpload(String path, long size, JSONObject meta) {
		sp.setValue("upload_size:" + path, size);
		sp.setValue("upload:" + path, meta.toString());
	}

	public boolean ac(String filename) {
		return af(filename) != null;
	}

	/** 1 when the download is done: a record is only saved then. */
	public int ad(String filename) {
		return ac(filename) ? 1 : 0;
	}

	public String af(String filename) {
		return sp.getValue("download:" + filename, null);
	}

	public void saveDownload(String filename, String path) {
		sp.setValue("download:" + filename, path);
	}
}
