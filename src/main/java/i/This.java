/*
 * Runs on the connection's reader thread, once for each answer frame. It finds the request by the
 * answer's id in the process-wide registry. Progress answers leave the request registered. Any
 * other answer removes it, then posts an error or a success to the main thread according to the
 * request type. A download's raw body follows its header on the same stream, so download() must
 * consume exactly that many bytes before the reader thread reads the next frame.
 */
package i;

import android.content.Context;

import cn.bmob.v3.datatype.BmobFile;

import com.bmob.BmobPro;
import com.bmob.btp.callback.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import o.this_;

import org.json.JSONObject;

import s.Connection;

/** Hands the server's answers on one connection to their requests' listeners. */
public class This {
	private final Context context;
	private final Connection connection;

	public This(Context context, Connection connection) {
		this.context = context;
		this.connection = connection;
	}

	public void handle(JSONObject answer) throws IOException {
		this_ request = o.This.p(context).requests.get(answer.optInt("id"));
		// Progress is always delivered as upload progress, and the method returns early so the
		// final answer can still find this request.
		if (answer.has("progress")) {
			int progress = answer.optInt("progress");
			s.This.post(() -> ((UploadListener) request.listener).onProgress(progress));
			return;
		}
		// The request is removed before its callback is posted, so an id never finds a request
		// that has already finished.
		o.This.p(context).requests.remove(request.id);
		if (answer.has("error")) {
			s.This.postError(request.listener, answer.optInt("error"), answer.optString("message"));
			return;
		}
		String filename = answer.optString("filename"), url = answer.optString("url");
		BmobFile file = new BmobFile(filename, answer.optString("group"), url);
		switch (request.type) {
		case "upload":
			// Stores the server's answer under the local path together with the size sent, so a
			// later upload of the same path and size can be recognised.
			t.This.r(context).saveUpload(request.name, request.size, answer);
			s.This.postUploadSuccess((UploadListener) request.listener, filename, url, file);
			break;
		case "download":
			download(request, answer.optLong("size"));
			break;
		case "thumbnail":
			s.This.post(() -> ((ThumbnailListener) request.listener).onSuccess(filename, url));
			break;
		case "url":
			s.This.post(() -> ((GetAccessUrlListener) request.listener).onSuccess(file));
			break;
		// Covers "delete" and any type not matched above.
		default:
			s.This.post(() -> ((DeleteFileListener) request.listener).onSuccess());
		}
	}

	/**
	 * Streams the body into the download folder under the server filename, reading at most 8192
	 * bytes at a time. Progress is posted only when the integer percent changes. For example, a
	 * size of 20000 is read as 8192, 8192 and 3616 bytes, posting 40, 81 and 100. A size of 0
	 * writes an empty file and posts only success.
	 */
	private void download(this_ request, long size) throws IOException {
		DownloadListener listener = (DownloadListener) request.listener;
		File file = BmobPro.getInstance(context).getDownload(request.name);
		OutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[8192];
		int last = -1;
		for (long done = 0; done < size;) {
			// Capping at the bytes still due stops the read from running into the next frame.
			int n = (int) Math.min(buffer.length, size - done);
			connection.in.readFully(buffer, 0, n);
			out.write(buffer, 0, n);
			done += n;
			int progress = (int) (done * 100 / size);
			if (progress != last) {
				s.This.post(() -> listener.onProgress(progress));
				last = progress;
			}
		}
		out.close();
		// The record is written only after the file is closed, so a stored record means a complete
		// file.
		t.This.r(context).saveDownload(request.name, file.getAbsolutePath());
		s.This.postDownloadSuccess(listener, file.getAbsolutePath());
	}
}
