/*
 * One request: its id, type, name (a local path for uploads, a server filename otherwise), size,
 * scale model and listener. All of these are fixed at creation. bo() turns the request into a wire
 * frame whose header carries the type and id, so the server's answer can be routed back through
 * the registry.
 */
package o;

import com.bmob.btp.callback.BaseListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

import org.json.JSONObject;

import s.Connection;

/** One request to the file server, with the listener its answer goes to. */
public class this_ {
	public final int id, model;
	public final String type, name;
	public final long size;
	public final BaseListener listener;
	/**
	 * Stays 0 until e() sets it.
	 */
	private int state;

	this_(int id, String type, String name, long size, int model, BaseListener listener) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.size = size;
		this.model = model;
		this.listener = listener;
	}

	public void e(int state) {
		this.state = state;
	}

	public int br() {
		return state;
	}

	/** The request's frame; an upload carries the file's bytes. */
	public ByteBuffer bo() {
		try {
			// Non-upload requests send the name unchanged; uploads replace it below with the
			// file's base name.
			JSONObject header = new JSONObject().put("type", type).put("id", id).put("filename", name);
			byte[] body = new byte[0];
			if (type.equals("upload")) {
				File file = new File(name);
				// The whole file is read into memory. The header's size is the byte count actually
				// read, which tells the receiver how many raw bytes follow the header.
				body = new byte[(int) file.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				in.readFully(body);
				in.close();
				header.put("filename", file.getName()).put("size", body.length);
			} else if (type.equals("thumbnail")) {
				header.put("model", model);
			}
			return Connection.frame(header, body);
		} catch (Exception e) {
			// A missing file and JSON failures are both rethrown unchecked to the caller.
			throw new IllegalStateException(e);
		}
	}
}
