package m;

import org.json.JSONObject;

/** One scale model: a thumbnail box of width x height. */
public class t_2 {
	private final int id, width, height;

	public t_2(JSONObject json) {
		id = json.optInt("id");
		width = json.optInt("width");
		height = json.optInt("height");
	}

	public int getId() {
		return id;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
