// Stand-in for the in-app billing helper's IabResult: the outcome of a billing call.
package com.quarirex.photaf.billing.util;

public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() { return "IabResult: " + mMessage + " (response: " + mResponse + ")"; }
}
