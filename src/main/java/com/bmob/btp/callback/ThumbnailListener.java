/*
 * Listener receiving a server-made thumbnail's filename and url on success.
 */
package com.bmob.btp.callback;

public interface ThumbnailListener extends BaseListener {
	void onSuccess(String thumbnailName, String thumbnailUrl);
}
