/*
 * Error callback shared by every listener interface in this package.
 */
package com.bmob.btp.callback;

public interface BaseListener {
	void onError(int statuscode, String errormsg);
}
