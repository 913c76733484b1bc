package com.valmetor.ting.api;

/**
 * A failed web-service request; HttpHelper sets its message from the network error.
 */
public class WSError extends Exception {
	private static final long serialVersionUID = 1L;

	private String mMessage;

	public void setMessage(String message) {
		mMessage = message;
	}

	@Override
	public String getMessage() {
		// Null until setMessage is called.
		return mMessage;
	}
}
