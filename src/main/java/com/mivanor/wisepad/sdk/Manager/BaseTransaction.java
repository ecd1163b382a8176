package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

// A request to the gateway: sent through MSWebSocketsClient, its answer handed to handleResponse.
public class BaseTransaction {

	private Handler socketHandler = null;

	public BaseTransaction(Context context) {
		socketHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				handleResponse(data.getString("responsedata", ""), data.getString("httperror", ""));
			}
		};
	}

	public void sendRequest(String request) {
		connection().writeToSocket(request);
	}

	public void sendRequest(byte[] request) {
		connection().writeToSocket(request);
	}

	private MSWebSocketsClient connection() {
		MSWebSocketsClient client = MSWebSocketsClient.getSharedInstance();
		client.setHandler(socketHandler);
		return client;
	}

	// The gateway's answer text, with the transport's error text ("" on success).
	public void handleResponse(String response, String error) {
	}
}
