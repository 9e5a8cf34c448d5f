package com.facebook;

/** Stand-in for the Facebook SDK's session states. */
public enum SessionState {
	/**
	 * Fewer states than the SDK's, which also has CREATED_TOKEN_LOADED, OPENING and
	 * OPENED_TOKEN_UPDATED.
	 */
	CREATED, OPENED, CLOSED, CLOSED_LOGIN_FAILED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
