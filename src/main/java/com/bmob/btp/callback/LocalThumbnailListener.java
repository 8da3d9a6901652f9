/*
 * Listener receiving the absolute path of a JPEG thumbnail written locally.
 */
package com.bmob.btp.callback;

public interface LocalThumbnailListener extends BaseListener {
	void onSuccess(String thumbnailPath);
}
