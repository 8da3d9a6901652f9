/*
 * Robolectric tests of BmobProFile against a FileServer started on a free port for each test.
 * fresh() returns one proxy listener that records success and progress arguments and the last
 * error code. await() pumps the main looper until enough successes or any error arrives, failing
 * after ten seconds. The tests check the status codes returned synchronously, the callback
 * arguments, progress sequences and files on both sides.
 */
package com.bmob;

import static org.junit.Assert.*;
import static q.darkness.*;

import android.graphics.BitmapFactory;
import android.os.Looper;

import btp.FileServer;

import cn.bmob.v3.datatype.BmobFile;

import com.bmob.btp.callback.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.util.*;

import javax.imageio.ImageIO;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

import q.darkness;

/**
 * NATIVE graphics mode makes BitmapFactory actually decode and scale images, which the thumbnail
 * size checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BmobProFileTest {
	FileServer server;
	BmobProFile pro;
	File dir;
	/** Since fresh(): each success's and progress's arguments, the last error code. */
	List<Object[]> successes, progress;
	/**
	 * 0 means no error yet, which assumes no real error code is 0.
	 */
	int error;

	/** A new listener of every kind, the one the call asks for. */
	@SuppressWarnings("unchecked")
	<T> T fresh() {
		// Reset for every call, so await counts only this call's callbacks.
		successes = new ArrayList<Object[]>();
		progress = new ArrayList<Object[]>();
		error = 0;
		// A single proxy implementing all seven listener interfaces lets the generic return fit
		// any listener parameter. onError stores the code, onSuccess appends to successes, and any
		// other method appends to progress. A no-argument onSuccess is stored as an empty array.
		return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { UploadListener.class, UploadBatchListener.class,
				DownloadListener.class, ThumbnailListener.class, LocalThumbnailListener.class, GetAccessUrlListener.class,
				DeleteFileListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("onError")) {
						error = (Integer) args[0];
					} else {
						(method.getName().equals("onSuccess") ? successes : progress).add(args == null ? new Object[0] : args);
					}
					// Every listener method returns void.
					return null;
				});
	}

	Object[] await(int count) throws InterruptedException {
		// Stops at the first error or at count successes. The looper is pumped every 5 ms because
		// callbacks are posted to it. After ten seconds the test fails with "no callback".
		for (long end = System.currentTimeMillis() + 10000; error == 0 && successes.size() < count;) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
			assertTrue("no callback", System.currentTimeMillis() < end);
		}
		// Returns the arguments of the last success, or null when only an error arrived.
		return successes.isEmpty() ? null : successes.get(successes.size() - 1);
	}

	int error() throws InterruptedException {
		// With an unreachable count, only an error ends the wait; a call that succeeds instead
		// fails with "no callback".
		await(Integer.MAX_VALUE);
		return error;
	}

	@Before
	public void start() throws Exception {
		// Port 0 lets the server pick a free port, which is then published for Connection to read.
		server = new FileServer(0);
		System.setProperty("btp.port", String.valueOf(server.getPort()));
		// The instance keeps the first test's context; each test gets a new application.
		(pro = BmobProFile.getInstance(RuntimeEnvironment.getApplication())).start(RuntimeEnvironment.getApplication());
		dir = Files.createTempDirectory("local").toFile();
	}

	@After
	public void stop() throws Exception {
		server.close();
	}

	String write(String name, String text) throws Exception {
		return Files.write(new File(dir, name).toPath(), text.getBytes()).toString();
	}

	String image(String name) throws Exception {
		// A 300x150 PNG; every thumbnail size expected below is derived from it.
		ImageIO.write(new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
		return dir + "/" + name;
	}

	Object[] upload(String path) throws Exception {
		pro.upload(path, fresh());
		return await(1);
	}

	static void assertJpeg(Object path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// decodeFile fills the options' out fields with the written file's dimensions and MIME
		// type.
		BitmapFactory.decodeFile((String) path, options);
		assertEquals(Arrays.asList(width, height, "image/jpeg"), Arrays.asList(options.outWidth, options.outHeight, options.outMimeType));
	}

	@Test
	public void setUpKeepsOneInstance() {
		assertSame(pro, BmobProFile.getInstance(RuntimeEnvironment.getApplication()));
		assertNotNull(pro.fileManager);
	}

	@Test
	public void upload() throws Exception {
		String path = write("a.txt", "hello");
		Object[] success = upload(path);
		BmobFile file = (BmobFile) success[2];
		// The final progress step is 100.
		assertArrayEquals(new Object[] { 100 }, progress.get(progress.size() - 1));
		// The BmobFile repeats the success's filename and url, with the group "group1" that the
		// test server reports.
		assertEquals(Arrays.asList(success[0], "group1", success[1]), Arrays.asList(file.getFilename(), file.getGroup(), file.getUrl()));

		// Re-uploading the same path at the same size returns 1003 at once, yet still posts a
		// success carrying the stored url.
		assertEquals(SDK_ERROR_FILE_UPLOADED.getValue(), pro.upload(path, fresh()).getStatusCode());
		assertEquals(file.getUrl(), ((BmobFile) await(1)[2]).getUrl());
		// The server holds one file, so the repeat sent nothing.
		assertEquals(1, server.folder.list().length);

		// A missing path ends in 1001, a 5-byte file over the server's 4-byte limit in 1002, and a
		// closed server in 1000.
		pro.upload(dir + "/missing", fresh());
		assertEquals(SDK_ERROR_FILE_NOT_EXIST.getValue(), error());
		server.fileLimit = 4;
		pro.upload(write("b.txt", "hello"), fresh());
		assertEquals(SDK_ERROR_FILE_SIZE_LIMIT.getValue(), error());
		server.close();
		pro.upload(write("c.txt", "x"), fresh());
		assertEquals(SDK_ERROR_NETWORK.getValue(), error());
	}

	@Test
	public void uploadBatch() throws Exception {
		pro.uploadBatch(new String[] { write("1", "1"), write("2", "2"), write("3", "3") }, fresh());
		await(3);
		for (int i = 0; i < 3; i++) {
			Object[] success = successes.get(i);
			String[] names = (String[]) success[1];
			// Success is called once per file with 3-slot arrays filled so far. For calls 0 and 1
			// the next name is still null, and isFinish is true only on the third.
			assertEquals(Arrays.asList(i == 2, 3, null), Arrays.asList(success[0], names.length, i < 2 ? names[i + 1] : null));
			assertEquals("" + (i + 1), new String(Files.readAllBytes(new File(server.folder, names[i]).toPath())));
		}
		// Each entry is curIndex, curPercent, total and totalPercent; the last is curIndex * 100 /
		// 3, which gives 33, 66 and 100.
		assertEquals("[[1, 100, 3, 33], [2, 100, 3, 66], [3, 100, 3, 100]]", Arrays.deepToString(progress.toArray()));

		pro.uploadBatch(new String[0], fresh());
		// Read without pumping the looper, so this error must be delivered during the call itself.
		assertEquals(SDK_ERROR_FILE_NOT_EXIST.getValue(), error);
	}

	@Test
	public void download() throws Exception {
		// 20000 bytes spans three reads of at most 8192 bytes each.
		String text = new String(new char[20000]).replace('\0', 'd');
		Object name = upload(write("d.txt", text))[0];
		pro.download((String) name, fresh());
		String path = (String) await(1)[0];
		assertEquals(text, new String(Files.readAllBytes(new File(path).toPath())));
		assertArrayEquals(new Object[] { 100 }, progress.get(progress.size() - 1));

		// A repeat download returns 1004 at once and posts the same path, with no progress.
		assertEquals(SDK_ERROR_FILE_DOWNLOADED.getValue(), pro.download((String) name, fresh()).getStatusCode());
		assertEquals(path, await(1)[0]);
		assertTrue(progress.isEmpty());

		// Once the local copy is deleted, the record no longer counts: status 0 and a fresh
		// download to the same path.
		new File(path).delete();
		assertEquals(0, pro.download((String) name, fresh()).getStatusCode());
		assertEquals(path, await(1)[0]);
		assertTrue(new File(path).exists());

		pro.download("unknown.txt", fresh());
		// The server's 404 reaches the listener unchanged.
		assertEquals(404, error());
	}

	@Test
	public void submitThumnailTask() throws Exception {
		String name = (String) upload(image("e.png"))[0];
		pro.submitThumnailTask(name, 1, fresh());
		Object[] success = await(1);
		BufferedImage thumbnail = ImageIO.read(new File(server.folder, (String) success[0]));
		// Server model 1 turns the 300x150 image into a 120x60 one.
		assertEquals(Arrays.asList(120, 60), Arrays.asList(thumbnail.getWidth(), thumbnail.getHeight()));

		String[] names = { (String) upload(write("f.txt", "text"))[0], name, name, name, "" };
		// In order: a text file gets the server's 415; models 0 and 7 get 1006; model 5 gets 1008;
		// an empty name gets 1005.
		int[] models = { 1, 0, 7, 5, 1 };
		int id0 = SDK_ERROR_THUMBNAIL_MODEL_ID_0.getValue();
		int[] errors = { 415, id0, id0, SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST.getValue(), SDK_ERROR_THUMBNAIL_FILE_NAME_NULL.getValue() };
		for (int i = 0; i < names.length; i++) {
			pro.submitThumnailTask(names[i], models[i], fresh());
			assertEquals(errors[i], error());
		}
	}

	@Test
	public void getLocalThumbnailByModel() throws Exception {
		String png = image("g.png");
		pro.getLocalThumbnail(png, 1, fresh());
		File file = new File((String) await(1)[0]);
		assertJpeg(file.getPath(), 120, 60);
		// The old timestamp shows whether the second call rewrites the file. It must not, and it
		// must return the same path.
		file.setLastModified(5000);
		pro.getLocalThumbnail(png, 1, fresh());
		assertEquals(file.getPath(), await(1)[0]);
		assertEquals(5000, file.lastModified());

		String[] paths = { write("h.txt", "text"), dir + "/missing.png", png };
		// A text file gives 1009, a missing .png gives 1001, and model 5 on a real image gives
		// 1008.
		darkness[] errors = { SDK_ERROR_THUMBNAIL_SUFFIX_NOT_CONRRECT, SDK_ERROR_FILE_NOT_EXIST, SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST };
		for (int i = 0; i < paths.length; i++) {
			pro.getLocalThumbnail(paths[i], i < 2 ? 1 : 5, fresh());
			assertEquals(errors[i].getValue(), error());
		}
	}

	@Test
	public void getLocalThumbnailBySize() throws Exception {
		pro.getLocalThumbnail(image("i.png"), 1, 50, 40, fresh());
		// The by-size call yields exactly 50x40, not a ratio-kept 50x25.
		assertJpeg(await(1)[0], 50, 40);

		// A .png suffix does not help bytes that fail to decode; the result is still 1009.
		pro.getLocalThumbnail(write("j.png", "not an image"), 1, 50, 40, fresh());
		assertEquals(SDK_ERROR_THUMBNAIL_SUFFIX_NOT_CONRRECT.getValue(), error());
	}

	@Test
	public void signURL() throws Exception {
		// With an empty secret the URL gains no expiry and no token.
		assertEquals("http://h/e?t=2&a=ak", pro.signURL("e", "http://h/e", "ak", 3600, ""));
		// The expiry becomes local seconds minus the stored offset plus 3600. The token is the
		// Base64 digest with "/" and "+" replaced by "_" and "-".
		pro.spUtil.setValue("server_interval", 12345L);
		// HMAC-SHA1("/e", "secret") in Base64 is pUY5xIgJKrQs/0ocfC+RiQE0RtA=
		assertEquals("http://h/e?t=2&a=ak&e=" + (System.currentTimeMillis() / 1000 - 12345 + 3600) + "&token=pUY5xIgJKrQs_0ocfC-RiQE0RtA=",
				pro.signURL("e", "http://h/e", "ak", 3600, "secret"));

		// Any request opens a new connection whose init overwrites the offset set above.
		pro.getAccessURL("unknown", fresh());
		error();
		assertEquals(0, pro.spUtil.Code("server_interval", 12345L)); // stored by init against the stand-in
	}

	@Test
	public void getAccessURL() throws Exception {
		Object[] uploaded = upload(write("k.txt", "k"));
		pro.getAccessURL((String) uploaded[0], fresh());
		BmobFile file = (BmobFile) await(1)[0];
		// The access result repeats the upload's filename and url, with group "group1".
		assertEquals(Arrays.asList(uploaded[0], "group1", uploaded[1]), Arrays.asList(file.getFilename(), file.getGroup(), file.getUrl()));

		// An empty name gets 1005; an unknown one gets the server's 404.
		pro.getAccessURL("", fresh());
		assertEquals(SDK_ERROR_THUMBNAIL_FILE_NAME_NULL.getValue(), error());
		pro.getAccessURL("unknown", fresh());
		assertEquals(404, error());
	}

	@Test
	public void deleteFile() throws Exception {
		String name = (String) upload(write("l.txt", "l"))[0];
		pro.deleteFile(name, fresh());
		// The no-argument success was recorded as an empty array.
		assertEquals(0, await(1).length);
		assertFalse(new File(server.folder, name).exists());
		// After deletion, both an access url request and a download get 404.
		pro.getAccessURL(name, fresh());
		assertEquals(404, error());
		pro.download(name, fresh());
		assertEquals(404, error());

		// An empty name is refused with 1005, as for access urls.
		pro.deleteFile("", fresh());
		assertEquals(SDK_ERROR_THUMBNAIL_FILE_NAME_NULL.getValue(), error());
	}
}
