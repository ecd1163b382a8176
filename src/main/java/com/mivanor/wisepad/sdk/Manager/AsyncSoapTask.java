package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;

// A SOAP request to the gateway, sent from its own thread once started; its answer goes to onResponse.
public abstract class AsyncSoapTask extends Thread {

	protected boolean requestStarted = false;
	protected boolean hasRequestBody = false;
	protected String requestBody = "";

	private BaseTransaction transaction = null;

	public AsyncSoapTask(Context context) {
		transaction = new BaseTransaction(context) {
			@Override
			public void handleResponse(String response, String error) {
				requestStarted = false;
				onResponse(response, error);
			}
		};
	}

	@Override
	public void run() {
		execute();
	}

	protected void execute() {
		if (hasRequestBody) {
			hasRequestBody = false;
			transaction.sendRequest(requestBody);
		}
	}

	// The gateway's answer text, with the transport's error text ("" on success).
	protected void onResponse(String response, String error) {
	}
}
