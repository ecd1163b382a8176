/*
 * Adapter, not part of the SDK: the WebSocket client that the SDK imports as com.websocket.client.WebSocketClient,
 * handing on to Java-WebSocket. Only the members that MSWebSocketsClient calls.
 */
package com.websocket.client;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketClient {

	public interface Listener {
		void onOpen();

		void onMessage(String message);

		void onMessage(byte[] data);

		void onClose(String reason);

		void onError(Exception error);
	}

	private final org.java_websocket.client.WebSocketClient client;

	public WebSocketClient(URI uri, final Listener listener, List<BasicNameValuePair> extraHeaders) {
		Map<String, String> headers = new HashMap<String, String>();
		for (BasicNameValuePair header : extraHeaders) {
			headers.put(header.getName(), header.getValue());
		}
		client = new org.java_websocket.client.WebSocketClient(uri, headers) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				listener.onOpen();
			}

			@Override
			public void onMessage(String message) {
				listener.onMessage(message);
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				listener.onMessage(data);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				listener.onClose(reason);
			}

			@Override
			public void onError(Exception error) {
				listener.onError(error);
			}
		};
	}

	public void connect() {
		client.connect();
	}

	public boolean isConnected() {
		return client.isOpen();
	}

	public void send(String text) {
		client.send(text);
	}

	public void send(byte[] data) {
		client.send(data);
	}

	public void close() {
		client.close();
	}
}
