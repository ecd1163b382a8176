/*
 * Sends one request at a time over a single shared WebSocket and reports either the reply or a
 * failure to an Android Handler. All state is static: the socket, the queued payload, and flags
 * for connecting, queued send and awaited reply. writeToSocket resets the flags and calls
 * openWriteSocketConnecton. That method opens the socket through SocketConnector.openSocket and
 * either sends at once or queues the payload for SocketListener.onOpen to send. Replies, closes
 * and errors reach the handler through handleMessage as a Bundle under "httperror" and
 * "responsedata". The handler is then cleared, so setHandler must be called before each request
 * that needs a result.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.websocket.client.WebSocketClient;
import com.mivanor.wisepad.sdk.Data.GatewayConfig;
import com.mivanor.wisepad.sdk.MswipeWisepadController;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class MSWebSocketsClient {
    /**
     * Gets at most one message per registration, because it is set to null after each delivery.
     */
    private static Handler handler = null;
    /**
     * Set to null after a close, an error or a failed open, so the next openSocket builds a new
     * client.
     */
    private static WebSocketClient socket = null;
    /**
     * A non-empty value at the end of openWriteSocketConnecton means the attempt failed and is
     * reported.
     */
    private static String errorMessage = "";
    /**
     * Sent under the "errorcode" key, but only by the failure report in openWriteSocketConnecton.
     */
    private static String errorCode = "";
    private static MSWebSocketsClient instance = null;
    /**
     * The string payload waits here until onOpen, which sends it ahead of pendingBytes when it is
     * not blank.
     */
    private static String pendingData = "";
    private static byte[] pendingBytes=null;
    public static String mResponseData = "";
    /**
     * True from a send until its reply, close or error; onMessage forwards a reply only while this
     * is true.
     */
    private static boolean responsePending = true;

    /**
     * Counts SocketExceptions in one write: the first causes a single close-and-retry, and the
     * second gives up.
     */
    private static int reconnectCount = 0;

    // 1 while a connection attempt is in progress
    private static int connectingState = 0;

    // 1 while data waits to be sent once the connection opens
    private static int sendState = 0;

    // the first message after the connection opens is skipped
    private static boolean ignoreNextEvent = false;

    private static boolean socketOpen = false;


    /**
     * Tracks a request in flight rather than the link itself: writeToSocket sets it, and a
     * delivered result or failure clears it.
     */
    public boolean getSocketStatus() {
        return socketOpen;
    }


    public void setHandler(Handler socketHandler) {
        handler = socketHandler;
    }

    /**
     * Every field is static, so any instance acts on the same socket and handler.
     */
    public static MSWebSocketsClient getSharedInstance() {
        if (instance == null) {
            instance = new MSWebSocketsClient();
        }
        return instance;
    }


    /**
     * Opens the connection ahead of a request without queuing data; exceptions are only printed
     * and never reach the handler.
     */
    public static void connect() {

        try {
            reconnectCount = 0;
            connectingState = 0;
            errorMessage = "";

            responsePending = false;
            SocketConnector.openSocket();

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }


    /**
     * Resets the retry count, error and flags so a new request does not inherit the previous
     * request's state.
     */
    public void writeToSocket(String stPostData) {

        socketOpen = true;
        reconnectCount = 0;
        errorMessage = "";
        responsePending = false;

        connectingState = 0;

        sendState = 0;
        openWriteSocketConnecton(stPostData, null);

    }

    /**
     * Byte-payload form of the call above; the string argument passes as null, so only the bytes
     * are sent.
     */
    public void writeToSocket(byte[] stPostData) {

        socketOpen = true;
        reconnectCount = 0;
        errorMessage = "";
        responsePending = false;

        connectingState = 0;

        sendState = 0;
        openWriteSocketConnecton(null, stPostData);

    }


    /**
     * Sends the payload now if the socket is already connected and idle, otherwise queues it for
     * onOpen; failures are reported through the handler.
     */
    public static void openWriteSocketConnecton(String stPostData, byte[] stByteData) {

        try {


            errorMessage = "";

            // May start an asynchronous connect, which sets connectingState to 1 until onOpen,
            // onClose or onError resets it.
            SocketConnector.openSocket();
            // Example: on a first call the socket is null, so openSocket creates it and starts
            // connecting. connectingState becomes 1, the payload is queued and sendState becomes
            // 1.
            if (socket == null || !socket.isConnected() || connectingState != 0) {
                pendingData = stPostData;
                pendingBytes = stByteData;

                sendState = 1;
            } else {
                connectingState = 0;

                sendState = 0;
                // Marks the reply as awaited before sending, so onMessage accepts the response.
                responsePending = true;
                mResponseData = "";
                // The string wins when it is non-null; bytes are sent only when the string is
                // null.
                if (stPostData != null) socket.send(stPostData);
                else socket.send(stByteData);
            }
        } catch (SocketException ex) {
            reconnectCount += 1;
            ex.printStackTrace();

            sendState = 0;

            // Only the first failure retries: the recursive call either succeeds, or raises the
            // count to 2 and records the error.
            if (reconnectCount == 1) {
                close();
                openWriteSocketConnecton(stPostData, stByteData);
            } else
                errorMessage = "Error connecting to Paynode reconnect attemp failed " + ex.getMessage();
        } catch (SocketTimeoutException ex) {
            errorMessage = "Error connecting to Paynode " + ex.getMessage();
            ex.printStackTrace();
        } catch (Exception ex) {
            errorMessage = "Error connecting to Paynode " + ex.getMessage();
            ex.printStackTrace();
        }

        // Covers errors recorded here and errors set by openSocket's own catch, which rethrows
        // into the catches above.
        if (errorMessage.length() != 0) {
            socketOpen = false;
            if (handler != null) {
                Message msg = new Message();
                Bundle bun = new Bundle();
                bun.putString("httperror", errorMessage);
                bun.putString("errorcode", errorCode);
                bun.putString("responsedata", "");
                msg.setData(bun);
                handler.sendMessage(msg);
                handler = null;
            }

         }


    }

    /**
     * Clears socketOpen and nulls the handler after posting, so later events for the same request
     * are dropped.
     */
    public static void handleMessage(String error, String response) {
        socketOpen = false;
        if (handler != null) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("httperror", error);
            bundle.putString("responsedata", response);
            message.setData(bundle);
            handler.sendMessage(message);
            handler = null;
        }
    }

    public static void close() {
        responsePending = false;
        try {
            if (socket != null) {
                socket.close();
            }
            socket = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Clearing the socket in finally makes the next openSocket build a new client even
            // when close throws.
            socket = null;
        }
    }

    /**
     * Runnable wrapper so openSocket can run on another thread; its exceptions are only printed.
     */
    static final class SocketConnector
            implements Runnable {
        @Override
        public final void run() {
            try {
                openSocket();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Picks the address for the environment, with a non-empty GatewayConfig.gatewayUrl
         * overriding it. It reuses an existing client and connects only when not connected. Any
         * exception clears the socket, records its message and is rethrown.
         */
        public static WebSocketClient openSocket()
                throws Exception {
            try {
                String myUrl = "";
                MSWebSocketsClient.responsePending = false;
                if (GatewayConfig.gatewayEnv == MswipeWisepadController.GATEWAYENV.LABS) {
                    myUrl = "wss://labs.paynode.example/labstest/TxHandler.ashx";
                } else {
                    myUrl = "wss://live.paynode.example/pad/TxHandler.ashx";
                }
                if (GatewayConfig.gatewayUrl.length() != 0) {
                    myUrl = GatewayConfig.gatewayUrl;
                }


                if (MSWebSocketsClient.socket == null) {
                    // A fixed Cookie header sent with the opening handshake.
                    List<BasicNameValuePair> extraHeaders = Arrays.asList(
                            new BasicNameValuePair("Cookie", "session=abcd")
                    );
                    MSWebSocketsClient.socket = new WebSocketClient(new URI(myUrl), new MSWebSocketsClient.SocketListener(), extraHeaders);
                }

                if (!MSWebSocketsClient.socket.isConnected()) {

                    MSWebSocketsClient.connectingState = 1;
                    MSWebSocketsClient.socket.connect();
                }

            } catch (URISyntaxException ex) {
                ex.printStackTrace();
                MSWebSocketsClient.socket = null;
                MSWebSocketsClient.errorMessage = ex.getMessage();
                throw ex;
            } catch (Exception ex) {
                ex.printStackTrace();
                MSWebSocketsClient.socket = null;
                MSWebSocketsClient.errorMessage = ex.getMessage();
                throw ex;
            }

            return MSWebSocketsClient.socket;
        }
    }


    static final class SocketListener
            implements WebSocketClient.Listener {

        @Override
        public final void onOpen() {

            // A fresh connection has no reply outstanding until the queued payload, if any, is
            // sent below.
            MSWebSocketsClient.responsePending = false;
            MSWebSocketsClient.connectingState = 0;
            // The first message after each open is discarded by onMessage.
            ignoreNextEvent = true;
            // send the data queued while the connection was opening
            if (sendState == 1) {
                MSWebSocketsClient.responsePending = true;
                MSWebSocketsClient.mResponseData = "";
                // A blank string counts as absent, so a queued byte payload is sent instead.
                if (pendingData != null && pendingData.trim().length() != 0) {
                    socket.send(pendingData);
                    pendingData = "";

                } else if (pendingBytes != null) {
                    socket.send(pendingBytes);
                    pendingBytes = null;

                }


            }
            sendState = 0;
        }

        @Override
        public final void onClose(String reason) {

            // The closed client is dropped so the next request reconnects.
            MSWebSocketsClient.socket = null;
            MSWebSocketsClient.connectingState = 0;

            sendState = 0;
            // The close reason is reported as the error text and as the response data, but only if
            // a handler is still registered.
            if ((MSWebSocketsClient.responsePending) || (sendState == 1)) {
                MSWebSocketsClient.errorMessage = ("Error conencting to Paynode, " + reason);
                MSWebSocketsClient.responsePending = false;
                if (MSWebSocketsClient.handler != null){
                    MSWebSocketsClient.handleMessage(MSWebSocketsClient.errorMessage, reason);
                }
            } else {
                MSWebSocketsClient.errorMessage = ("Error conencting to Paynode, " + reason);
                if (MSWebSocketsClient.handler != null){
                    MSWebSocketsClient.handleMessage(MSWebSocketsClient.errorMessage, reason);
                }
            }
            MSWebSocketsClient.responsePending = false;
        }

        @Override
        public final void onError(Exception error) {
            // Drops the failed client and reports the exception's localized message through
            // handleMessage in the same way as onClose.
            MSWebSocketsClient.socket = null;
            MSWebSocketsClient.connectingState = 0;
            sendState = 0;


            if ((MSWebSocketsClient.responsePending) || (sendState == 1)) {
                MSWebSocketsClient.errorMessage = ("Error conencting to Paynode, " + error.getLocalizedMessage());
                MSWebSocketsClient.responsePending = false;
                if (MSWebSocketsClient.handler != null){
                    MSWebSocketsClient.handleMessage(MSWebSocketsClient.errorMessage, error.getLocalizedMessage());
                }
            } else {
                MSWebSocketsClient.errorMessage = ("Error conencting to Paynode, " + error.getLocalizedMessage());
                if (MSWebSocketsClient.handler != null){
                    MSWebSocketsClient.handleMessage(MSWebSocketsClient.errorMessage, error.getLocalizedMessage());
                }
            }
            MSWebSocketsClient.responsePending = false;
        }

        @Override
        public final void onMessage(String message) {
            // Drops the first message after an open; later messages go through the reply check
            // below.
            if (ignoreNextEvent) {
                ignoreNextEvent = false;
                return;
            }

            MSWebSocketsClient.connectingState = 0;
            sendState = 0;

            // A message with no send awaiting it is discarded.
            if (MSWebSocketsClient.responsePending) {
                MSWebSocketsClient.errorMessage = "";

                MSWebSocketsClient.responsePending = false;
                MSWebSocketsClient.handleMessage("", message);
            }
            MSWebSocketsClient.responsePending = false;
        }

        @Override
        public final void onMessage(byte[] data) {
            if (ignoreNextEvent) {
                ignoreNextEvent = false;
                return;
            }

            MSWebSocketsClient.connectingState = 0;
            sendState = 0;

            if (MSWebSocketsClient.responsePending) {
                MSWebSocketsClient.errorMessage = "";

                MSWebSocketsClient.responsePending = false;
            // The bytes are decoded with the platform default charset before delivery.
            MSWebSocketsClient.handleMessage("", new String(data));
            }
            MSWebSocketsClient.responsePending = false;
        }

    }

}
