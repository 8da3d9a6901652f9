package m;

import org.json.JSONObject;

/** A stored file's meta: the server's answer to its upload. */
public class is {
	private final JSONObject json;

	public is(JSONObject json) {
		this.json = json;
	}

	public String getFilename() {
		return json.optString("filename");
	}

	public String getGroup() {
		return json.optString("group");
	}

	public String aY() {
		return json.optString("url");
	}
}
