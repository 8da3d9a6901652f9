package o;

import android.content.Context;

import com.bmob.btp.callback.*;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The live requests, by id; a request leaves when it ends. */
public class This {
	private static This instance;
	private static int ids;
	public final Map<Integer, this_> requests = new ConcurrentHashMap<Integer, this_>();

	/**
	 * The context is ignored; there is one instance per process.
	 */
	public static synchronized This p(Context context) {
		if (instance == null) {
			instance = new This();
		}
		return instance;
	}

	public this_ I(String path, long size) {
		return find("upload", path, size);
	}

	public this_ Q(String filename) {
		return find("download", filename, 0);
	}

	/**
	 * Linear scan that returns the first match. The size must also match, so an upload of a file
	 * whose length has changed is not found. Downloads are always registered with size 0.
	 */
	private this_ find(String type, String name, long size) {
		for (this_ request : requests.values()) {
			if (request.type.equals(type) && request.name.equals(name) && request.size == size) {
				return request;
			}
		}
		return null;
	}

	public this_ Code(String path, UploadListener listener) {
		// The size is the file's length at this moment, and 0 if the file does not exist.
		return add("upload", path, new File(path).length(), 0, listener);
	}

	public this_ Code(String filename, DownloadListener listener) {
		return add("download", filename, 0, 0, listener);
	}

	public this_ Code(String filename, int modelId, ThumbnailListener listener) {
		return add("thumbnail", filename, 0, modelId, listener);
	}

	public this_ Code(String filename, GetAccessUrlListener listener) {
		return add("url", filename, 0, 0, listener);
	}

	public this_ Code(String filename, DeleteFileListener listener) {
		return add("delete", filename, 0, 0, listener);
	}

	/**
	 * Synchronized so that ++ids never gives two requests the same id. Ids start at 1 and are
	 * shared by all request types.
	 */
	private synchronized this_ add(String type, String name, long size, int model, BaseListener listener) {
		this_ request = new this_(++ids, type, name, size, model, listener);
		requests.put(request.id, request);
		return request;
	}
}
