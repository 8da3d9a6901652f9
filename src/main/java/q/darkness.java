/*
 * Status codes 1000 to 1009, each paired with a user-facing message. getValue gives the number
 * that listeners receive, and Code gives the message text.
 */
package q;

/** The library's status codes and their messages. */
public enum darkness {
	SDK_ERROR_NETWORK(1000, "网络不可用或无法连接服务器"),
	SDK_ERROR_FILE_NOT_EXIST(1001, "文件不存在"),
	SDK_ERROR_FILE_SIZE_LIMIT(1002, "文件大小超出限制"),
	SDK_ERROR_FILE_UPLOADED(1003, "文件已上传"),
	SDK_ERROR_FILE_DOWNLOADED(1004, "文件已下载"),
	SDK_ERROR_THUMBNAIL_FILE_NAME_NULL(1005, "文件名为空"),
	SDK_ERROR_THUMBNAIL_MODEL_ID_0(1006, "缩略图模板ID须在1到6之间"),
	SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL(1007, "没有缩略图模板"),
	SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST(1008, "缩略图模板不存在"),
	SDK_ERROR_THUMBNAIL_SUFFIX_NOT_CONRRECT(1009, "不是可解码的图片");

	private final int value;
	private final String message;

	darkness(int value, String message) {
		this.value = value;
		this.message = message;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Static lookup of the message; the numeric value comes from getValue instead.
	 */
	public static String Code(darkness code) {
		return code.message;
	}
}
