package s;

import com.bmob.utils.BmobLog;
import com.bmob.utils.thing;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One connection to the file server. A frame is a 4-byte length, a JSON header of that length,
 * then the header's "size" raw bytes when it has one.
 */
public class Connection {
	private final Socket socket;
	public final DataInputStream in;

	Connection() throws IOException {
		socket = new Socket(System.getProperty("btp.host", "localhost"), Integer.getInteger("btp.port", 8866));
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
	}

	public static ByteBuffer frame(JSONObject header, byte[] body) throws IOException {
		byte[] head = header.toString().getBytes(thing.lb);
		return ByteBuffer.allocate(4 + head.length + body.length).putInt(head.length).put(head).put(body).flip();
	}

	public JSONObject read() throws IOException, JSONException {
		byte[] head = new byte[in.readInt()];
		in.readFully(head);
		return new JSONObject(new String(head, thing.lb));
	}

	public void write(ByteBuffer buffer) {
		try {
			socket.getOutputStream().write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
		} catch (IOException e) {
			BmobLog.i(Connection.class, "发送失败：" + e);
		}
	}

	/** Hands each answer to the handler on a thread of its own, until the server closes. */
	public void Code(i.This handler) {
		new Thread(() -> {
			try (Socket s = socket) {
				while (true) {
					handler.handle(read());
				}
			} catch (EOFException e) {
			} catch (Exception e) {
				BmobLog.i(Connection.class, "读取失败：" + e);
			}
		}).start();
	}
}
