/*
 * Listener receiving a BmobFile built from the server's filename, group and url.
 */
package com.bmob.btp.callback;

import cn.bmob.v3.datatype.BmobFile;

public interface GetAccessUrlListener extends BaseListener {
	void onSuccess(BmobFile file);
}
