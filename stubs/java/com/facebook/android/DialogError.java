// Stand-in for the legacy Facebook SDK (com.facebook.android): the error a Facebook dialog reports.
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
