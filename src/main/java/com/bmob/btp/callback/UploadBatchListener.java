/*
 * Listener for multi-file uploads: per-file success arrays, plus the current file's and overall
 * percentages.
 */
package com.bmob.btp.callback;

import cn.bmob.v3.datatype.BmobFile;

public interface UploadBatchListener extends BaseListener {
	void onSuccess(boolean isFinish, String[] filenames, String[] urls, BmobFile[] files);

	void onProgress(int curIndex, int curPercent, int total, int totalPercent);
}
