/*
 * Writes info-level logcat lines under a fixed tag or a class's simple name.
 */
package com.bmob.utils;

import android.util.Log;

public class BmobLog {
	public static void i(String msg) {
		Log.i("BmobPro", msg);
	}

	public static void i(Class<?> c, String msg) {
		Log.i(c.getSimpleName(), msg);
	}
}
