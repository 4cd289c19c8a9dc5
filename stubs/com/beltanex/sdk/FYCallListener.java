package com.beltanex.sdk;

/**
 * Stands for the web-call SDK's call listener: the progress of a call made with FYCall.
 */
public interface FYCallListener {
	void onOutgoingCall(String callId);

	void onCallAlerting(String callId);

	void onCallRunning(String callId);

	void onCallEnd();

	void onCallFailed(FYError error);

	void onIncomingCall(String callId);

	void onCallbackSuccessful();

	void onCallbackFailed(FYError error);
}
