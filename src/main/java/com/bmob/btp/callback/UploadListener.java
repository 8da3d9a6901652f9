/*
 * Listener receiving upload percentages, then the stored filename, url and BmobFile.
 */
package com.bmob.btp.callback;

import cn.bmob.v3.datatype.BmobFile;

public interface UploadListener extends BaseListener {
	void onSuccess(String filename, String url, BmobFile file);

	void onProgress(int progress);
}
