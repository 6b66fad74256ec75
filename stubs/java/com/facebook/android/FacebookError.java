// Stand-in for the legacy Facebook SDK (com.facebook.android): an error answered by the service.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
