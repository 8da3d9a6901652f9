/*
 * Charset name used when signing data and when framing and decoding headers.
 */
package com.bmob.utils;

public class thing {
	public static final String lb = "UTF-8";
}
