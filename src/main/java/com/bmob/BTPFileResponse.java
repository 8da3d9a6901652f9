package com.bmob;

/** What the public file methods return: whether the local file is there, and a status code. */
public class BTPFileResponse {
	private boolean exists;
	private int statusCode;

	public boolean isExists() {
		return exists;
	}

	public void setExists(boolean exists) {
		this.exists = exists;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
