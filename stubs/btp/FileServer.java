/*
 * Runs a daemon TCP server thread that gives each accepted connection a thread of its own, reads
 * length-prefixed UTF-8 JSON headers, answers any number of leading "init" requests with the file
 * limit, scale models and time, then answers one upload, download, delete or thumbnail request and
 * closes. Files live in a temporary folder; uploads get random names and progress frames,
 * thumbnails are PNGs scaled to fit a scale model, and failures return error codes.
 */
package btp;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the file server: speaks the library's protocol over TCP and keeps the files in a
 * folder of its own. Run alone with "FileServer port", or in-process with new FileServer(0).
 */
public class FileServer extends Thread {
	public long fileLimit = 1 << 20;
	public String group = "group1";
	public String scaleModels = "[{\"id\":1,\"width\":120,\"height\":120},{\"id\":2,\"width\":320,\"height\":240}]";
	public final File folder = Files.createTempDirectory("btp").toFile();
	private final ServerSocket server;

	public FileServer(int port) throws IOException {
		server = new ServerSocket(port);
		setDaemon(true);
		start();
	}

	public static void main(String[] args) throws Exception {
		new FileServer(Integer.parseInt(args[0])).join();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		try {
			while (true) {
				final Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		} catch (IOException closed) {
		}
	}

	/** Answers init as often as it comes, then one request, then closes. */
	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			JSONObject request;
			while ((request = read(in)).getString("type").equals("init")) {
				send(out, new JSONObject().put("userFileLimit", "" + fileLimit).put("userScaleModels", scaleModels)
						.put("time", System.currentTimeMillis() / 1000));
			}
			send(out, answer(request, in, out));
		} catch (EOFException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private JSONObject answer(JSONObject request, DataInputStream in, DataOutputStream out) throws Exception {
		int id = request.getInt("id");
		String type = request.getString("type"), name = new File(request.getString("filename")).getName();
		File file = new File(folder, name);
		JSONObject answer = new JSONObject().put("id", id);
		if (type.equals("upload")) {
			long size = request.getLong("size");
			if (size > fileLimit) {
				return answer.put("error", 413).put("message", "file over the limit of " + fileLimit + " bytes");
			}
			name = UUID.randomUUID() + name.substring(Math.max(0, name.lastIndexOf('.')));
			try (OutputStream stored = new FileOutputStream(new File(folder, name))) {
				byte[] buffer = new byte[8192];
				for (long done = 0, last = -1; done < size;) {
					int n = (int) Math.min(buffer.length, size - done);
					in.readFully(buffer, 0, n);
					stored.write(buffer, 0, n);
					done += n;
					if (done * 100 / size != last) {
						send(out, new JSONObject().put("id", id).put("progress", last = done * 100 / size));
					}
				}
			}
		} else if (!file.isFile()) {
			return answer.put("error", 404).put("message", "no such file: " + name);
		} else if (type.equals("download")) {
			send(out, answer.put("size", file.length()));
			Files.copy(file.toPath(), out);
			return null;
		} else if (type.equals("delete")) {
			Files.delete(file.toPath());
			return answer;
		} else if (type.equals("thumbnail")) {
			BufferedImage image = ImageIO.read(file);
			JSONArray models = new JSONArray(scaleModels);
			JSONObject model = null;
			for (int i = 0; i < models.length(); i++) {
				if (models.getJSONObject(i).getInt("id") == request.getInt("model")) {
					model = models.getJSONObject(i);
				}
			}
			if (image == null || model == null) {
				return answer.put("error", image == null ? 415 : 400).put("message", image == null ? "not an image: " + name : "no such scale model");
			}
			double scale = Math.min(model.getDouble("width") / image.getWidth(), model.getDouble("height") / image.getHeight());
			int width = (int) Math.max(1, Math.round(image.getWidth() * scale)), height = (int) Math.max(1, Math.round(image.getHeight() * scale));
			BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			thumbnail.createGraphics().drawImage(image, 0, 0, width, height, null);
			name = name.replaceFirst("\\.[^.]*$", "") + "_" + model.getInt("id") + ".png";
			ImageIO.write(thumbnail, "png", new File(folder, name));
		}
		return answer.put("filename", name).put("group", group).put("url", "http://localhost:" + getPort() + "/" + group + "/" + name);
	}

	private static JSONObject read(DataInputStream in) throws Exception {
		byte[] header = new byte[in.readInt()];
		in.readFully(header);
		return new JSONObject(new String(header, "UTF-8"));
	}

	private static void send(DataOutputStream out, JSONObject header) throws IOException {
		if (header != null) {
			byte[] bytes = header.toString().getBytes("UTF-8");
			out.writeInt(bytes.length);
			out.write(bytes);
		}
		out.flush();
	}
}
