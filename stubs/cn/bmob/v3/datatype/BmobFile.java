package cn.bmob.v3.datatype;

/** Stand-in for the data type of another library: a stored file's name, group and url. */
public class BmobFile {
	private final String filename, group, url;

	public BmobFile(String filename, String group, String url) {
		this.filename = filename;
		this.group = group;
		this.url = url;
	}

	public String getFilename() {
		return filename;
	}

	public String getGroup() {
		return group;
	}

	public String getUrl() {
		return url;
	}
}
