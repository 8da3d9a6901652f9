/*
 * Opens connections to the file server on one shared background thread, so checks run in
 * submission order. When asked, it first performs the init exchange, storing the user's file
 * limit, scale models and clock offset in preferences. The static post helpers deliver listener
 * callbacks through the main looper. checkConnection's own listener is called on the worker
 * thread, not on the main thread.
 */
package s;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import cn.bmob.v3.datatype.BmobFile;

import com.bmob.btp.callback.*;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import q.darkness;

/** The connection to the file server, and the callbacks on the main thread. */
public class This {
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Replaced by every check that gets past the network test.
	 */
	protected Connection mSocket;

	/** On the worker: a new connection into mSocket, init first when asked, then the listener. */
	public void checkConnection(Context context, boolean init, CommonListener listener) {
		worker.execute(() -> {
			// getActiveNetworkInfo returns null when no network is active.
			NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			try {
				if (info == null || !info.isConnected()) {
					throw new IllegalStateException("no active network");
				}
				mSocket = new Connection();
				if (init) {
					mSocket.write(Connection.frame(new JSONObject().put("type", "init"), new byte[0]));
					// The answer is read directly here, so it must be the first frame the server
					// sends on the new connection.
					JSONObject answer = mSocket.read();
					e.this_ sp = new e.this_(context);
					sp.setValue("userFileLimit", answer.getString("userFileLimit"));
					sp.setValue("userScaleModels", answer.getString("userScaleModels"));
					// Local seconds minus server seconds; subtracting it from local time gives
					// server time. For example, local 1000 and server 990 store 10.
					sp.setValue("server_interval", System.currentTimeMillis() / 1000 - answer.getLong("time"));
				}
			} catch (Exception e) {
				// Any failure, whether network, I/O or JSON, is reported as code 1000 with the
				// exception appended.
				listener.onError(darkness.SDK_ERROR_NETWORK.getValue(), darkness.Code(darkness.SDK_ERROR_NETWORK) + "：" + e);
				return;
			}
			listener.onSuccess();
		});
	}

	public static void post(Runnable callback) {
		// Posting to a Handler on the main looper runs the callback later on the main thread,
		// never inside this call.
		new Handler(Looper.getMainLooper()).post(callback);
	}

	public static void postError(BaseListener listener, int code, String message) {
		post(() -> listener.onError(code, message));
	}

	public static void postUploadSuccess(UploadListener listener, String filename, String url, BmobFile file) {
		post(() -> listener.onSuccess(filename, url, file));
	}

	public static void postDownloadSuccess(DownloadListener listener, String path) {
		post(() -> listener.onSuccess(path));
	}

	public static void postThumbnailSuccess(LocalThumbnailListener listener, String path) {
		post(() -> listener.onSuccess(path));
	}
}
