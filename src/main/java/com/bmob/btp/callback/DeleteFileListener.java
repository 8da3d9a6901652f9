/*
 * Listener told without arguments that a delete request succeeded.
 */
package com.bmob.btp.callback;

public interface DeleteFileListener extends BaseListener {
	void onSuccess();
}
