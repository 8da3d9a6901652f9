/*
 * Example app flow run under Robolectric. It starts a file server on a free port and points the
 * library at it through the btp.port property. It writes two temp files and uploads them in one
 * batch. Then it pumps the main looper until the final success or an error sets the finished flag.
 */
import android.os.Looper;

import btp.FileServer;

import cn.bmob.v3.datatype.BmobFile;

import com.bmob.BmobProFile;
import com.bmob.btp.callback.UploadBatchListener;

import java.nio.file.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** What an app writes: upload two files in one batch, here against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class Example {
	boolean finished;

	@Test
	public void uploadTwoFiles() throws Exception {
		FileServer server = new FileServer(0);
		// Connection reads btp.port when it connects, so the property must be set before the
		// upload starts.
		System.setProperty("btp.port", String.valueOf(server.getPort()));
		final String[] paths = { Files.createTempFile("hello", ".txt").toString(), Files.createTempFile("world", ".txt").toString() };
		for (String path : paths) {
			Files.write(Paths.get(path), path.getBytes());
		}
		BmobProFile.getInstance(RuntimeEnvironment.getApplication()).uploadBatch(paths, new UploadBatchListener() {
			@Override
			public void onSuccess(boolean isFinish, String[] filenames, String[] urls, BmobFile[] files) {
				// Success arrives once per file; the loop prints only when isFinish marks the last
				// call.
				for (int i = 0; isFinish && i < filenames.length; i++) {
					System.out.println(paths[i] + " -> " + filenames[i] + " " + urls[i]);
				}
				finished = isFinish;
			}

			@Override
			public void onProgress(int curIndex, int curPercent, int total, int totalPercent) {
			}

			@Override
			public void onError(int statuscode, String errormsg) {
				System.out.println(errormsg);
				finished = true;
			}
		});
		// Callbacks are posted to the main looper, which Robolectric runs only when idled. The
		// sleep gives the worker and reader threads time to progress.
		while (!finished) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		server.close();
	}
}
