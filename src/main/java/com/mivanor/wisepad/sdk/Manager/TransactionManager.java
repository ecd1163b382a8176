/*
 * Asks the gateway for the status of the last transaction over SOAP 1.2 and reports the result to
 * a Handler as ResultElement XML. sendTransaction builds the envelope, places it in the inherited
 * requestBody fields and calls start, while run delegates to execute; the reply comes back through
 * onResponse. onResponse first takes the wm32Result text with extractTxMessage, then reads the
 * ErrMsg and t1–t15 fields inside its de element with parseResultFields. Both stages share the
 * parsedFields map. Any error message yields a status False element instead of the fields.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;

import com.mivanor.wisepad.sdk.Manager.codec.Codec;
import com.mivanor.wisepad.sdk.Data.GatewayConfig;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public final class TransactionManager extends AsyncSoapTask {

	private Context context = null;
	private Handler handler = null;
	/**
	 * Both parse stages use this map and clear it first, so the success fields come only from the
	 * inner payload of the latest reply.
	 */
	private HashMap<String, String> parsedFields = new HashMap<String, String>();

	public TransactionManager(Context ctx, Handler requestHandler) {
		super(ctx);
		this.context = ctx;
		this.handler = requestHandler;
	}

	/**
	 * Delegates to the inherited execute method.
	 */
	@Override
	public final void run() {
		execute();
	}

	/**
	 * Asks the gateway for the status of the last transaction.
	 * 
	 * @param referenceId
	 * @param sessionToken
	 * @throws Exception
	 */
	public final void sendTransaction(String referenceId,String sessionToken) throws Exception {

		// Stored in shared static state and read back below for the header; the requestStarted
		// flag is raised before the body is built.
		GatewayConfig.merchantId = sessionToken;
		requestStarted = true;

		// The inner payload carries only the customer id and passes through Codec.process with
		// arguments 2,1 below.
		String reqdata = "<mt3><t1>" + GatewayConfig.customerId + "</t1>";
		reqdata += "</mt3>";

		StringBuffer buffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

		buffer.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		buffer.append("<soap12:Body>");
		// The de document is written entity-escaped (&lt; instead of <), so it travels as the text
		// content of p1 rather than as child elements.
		buffer.append("<wm32 xmlns=\"MSWIPEGATEWAY\"><p1>&lt;de&gt;");

		buffer.append("&lt;mt1&gt;");
		// Each header value passes through Codec.process with arguments 1,1.
		buffer.append("&lt;t1&gt;" + Codec.process(referenceId, 1, 1) + "&lt;/t1&gt;");
		buffer.append("&lt;t2&gt;" + Codec.process("VER3.0.0", 1, 1) + "&lt;/t2&gt;");
		buffer.append("&lt;t3&gt;" + Codec.process(GatewayConfig.merchantId, 1, 1) + "&lt;/t3&gt;");
		buffer.append("&lt;/mt1&gt;");

		buffer.append("&lt;mt2&gt;&lt;t1&gt;" + Codec.process(reqdata, 2, 1) + "&lt;/t1&gt;&lt;/mt2&gt;");

		buffer.append("&lt;/de&gt;</p1></wm32></soap12:Body></soap12:Envelope>");

		// Fills the inherited request state; start then begins the request, and onResponse
		// receives the reply.
		hasRequestBody = true;
		requestBody = buffer.toString();
		start();
	}

	@Override
	protected final void onResponse(String response, String error) {
		// An empty error string means the call succeeded, and error must not be null because its
		// length is read. Every path ends in one Message to the handler.
		String result = error;
		Message msg = new Message();
		Bundle bundle = new Bundle();

		if (result.length() == 0) {
			try {
				parsedFields.clear();
				// A non-empty result here is an error text. Otherwise the payload is stored under
				// TxMessage, or is absent if no wm32Result element was found.
				result = extractTxMessage(response);

				if (result.length() == 0) {
					if ((result = parsedFields.get("TxMessage")) == null) {
						result = "Invalid response from the PayRelay server, please try  again.";
					} else {
						// Cleared so that TxMessage is not mixed into the result fields.
						parsedFields.clear();
						result = parseResultFields(result);

						if (result.length() == 0) {
							// de is present only when the payload has that element. A present
							// ErrMsg is the gateway's error, with an empty one replaced by the
							// generic text; no ErrMsg means success.
							if ((result = parsedFields.get("de")) == null) {
								result = "Invalid response from the PayRelay server, please try  again.";
							}
							else if ((result = parsedFields.get("ErrMsg")) != null) {
								if (result.length() == 0) {
									result = "Invalid response from the PayRelay server, please try  again.";
								}
							} else {
								result = "";
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception from either parse stage, such as malformed XML, gives this fixed
				// message.
				result = "Unable to login, please try again.";
			}
		}

		String xmlResponse = new String();

		if (result.length() > 0) {
			xmlResponse = "<ResultElement><status>False</status>";
			xmlResponse += "<ErrMsg>" + result + "</ErrMsg> ";
			xmlResponse += "</ResultElement>";
		} else {
			// Tags t1 to t15 map in order to the named elements below. Their values were already
			// entity-encoded by parseResultFields, and absent tags give empty elements.
			xmlResponse = "<ResultElement><status>True</status>";
			xmlResponse += "<TrxDate>" + (parsedFields.get("t1") == null ? "" : parsedFields.get("t1")) + "</TrxDate>";
			xmlResponse += "<CardHolderName>" + (parsedFields.get("t2") == null ? "" : parsedFields.get("t2")) + "</CardHolderName>";
			xmlResponse += "<CardLastFourDigits>" + (parsedFields.get("t3") == null ? "" : parsedFields.get("t3")) + "</CardLastFourDigits>";
			xmlResponse += "<TrxAmount>" + (parsedFields.get("t4") == null ? "" : parsedFields.get("t4")) + "</TrxAmount>";
			xmlResponse += "<TrxType>" + (parsedFields.get("t5") == null ? "" : parsedFields.get("t5")) + "</TrxType>";
			xmlResponse += "<TrxNotes>" + (parsedFields.get("t6") == null ? "" : parsedFields.get("t6")) + "</TrxNotes>";
			xmlResponse += "<VoucherNo>" + (parsedFields.get("t7") == null ? "" : parsedFields.get("t7")) + "</VoucherNo>";
			xmlResponse += "<AuthNo>" + (parsedFields.get("t8") == null ? "" : parsedFields.get("t8")) + "</AuthNo>";
			xmlResponse += "<RRNo>" + (parsedFields.get("t9") == null ? "" : parsedFields.get("t9")) + "</RRNo>";
			xmlResponse += "<StanNo>" + (parsedFields.get("t10") == null ? "" : parsedFields.get("t10")) + "</StanNo>";
			xmlResponse += "<TrxStatus>" + (parsedFields.get("t11") == null ? "" : parsedFields.get("t11")) + "</TrxStatus>";
			xmlResponse += "<TerminalMessage>" + (parsedFields.get("t12") == null ? "" : parsedFields.get("t12")) + "</TerminalMessage>";
			xmlResponse += "<MID>" + (parsedFields.get("t13") == null ? "" : parsedFields.get("t13")) + "</MID>";
			xmlResponse += "<TID>" + (parsedFields.get("t14") == null ? "" : parsedFields.get("t14")) + "</TID>";
			xmlResponse += "<BatchNo>" + (parsedFields.get("t15") == null ? "" : parsedFields.get("t15")) + "</BatchNo>";
			xmlResponse += "</ResultElement>";
		}

		msg.what = 0;
		bundle.putString("response", xmlResponse);
		msg.setData(bundle);
		this.handler.sendMessage(msg);
	}

	/**
	 * Scans the SOAP reply for the first wm32Result element and stops there or at the end of the
	 * document. If its text starts with "false" in any case, the text after the separator is
	 * returned entity-encoded, so "False:No record" gives "No record". Any other text goes through
	 * Codec.process with arguments 2,0 and is stored under TxMessage, and the method returns an
	 * empty string. A Codec failure returns a fixed message instead. Without a wm32Result element
	 * it returns an empty string and stores nothing.
	 */
	private String extractTxMessage(String responseContent) throws Exception {

		XmlPullParser parser = Xml.newPullParser();
		String result = "";

		try {
			parser.setInput(new StringReader(responseContent));

			String tagName;

			// Stops after the document ends or the first wm32Result element was handled
			boolean done = false;
			int event = parser.getEventType();

			while (!done) {
				switch (event) {

				case XmlPullParser.END_DOCUMENT:
					done = true;
					break;

				case XmlPullParser.START_TAG:
					tagName = parser.getName().trim();

					if ("wm32Result".equalsIgnoreCase(tagName)) {
						event = parser.next();
						String txnMessage = "";
						// An element with no text leaves the message empty, which fails the prefix
						// check and sends it to Codec.process.
						if (event == XmlPullParser.TEXT)
							txnMessage = parser.getText();
						StringBuffer buffer = new StringBuffer();
						for (int i = 0; i < 5 && txnMessage.length() >= 5; i++) {
							buffer.append(txnMessage.charAt(i));
						}

						if (buffer.toString().equalsIgnoreCase("false")) {
							result = TextUtils.htmlEncode(txnMessage.substring(6));
						} else {
							try {
								txnMessage = Codec.process(txnMessage, 2, 0);
								parsedFields.put("TxMessage",txnMessage == null ? "" : txnMessage);
							} catch (Exception e) {
								result = "Data decryption error.";
							}
						}
						done = true;
					}
					break;
				}

				// Advances after each event except the last, so the loop does not read past the
				// end of the document.
				if (event != XmlPullParser.END_DOCUMENT) {
					event = parser.next();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return result;
	}

	/**
	 * Fills parsedFields and returns an empty string, or throws. Start tags count only after the
	 * de start tag, which matches in any case, while ErrMsg and t1–t15 must match exactly. A
	 * repeated tag overwrites the earlier value.
	 */
	private String parseResultFields(String responseContent) throws Exception {

		XmlPullParser parser = Xml.newPullParser();
		String response = "";

		String[] fieldNames = { "ErrMsg","t1", "t2", "t3", "t4", "t5", "t6", "t7", "t8", "t9", "t10", "t11", "t12", "t13", "t14", "t15" };

		try {
			parser.setInput(new StringReader(responseContent));

			String tagName;

			boolean responseReceived = false;

			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
				switch (event) {

				case XmlPullParser.START_TAG:

					tagName = parser.getName().trim();

					if ("de".equalsIgnoreCase(tagName)) {
						parsedFields.put("de", "");
						responseReceived = true;
					} else if (responseReceived) {
						
						tagName = parser.getName();
						for (int i = 0; i < fieldNames.length; i++) {
							if (fieldNames[i].equals(tagName)) {
								// The event after the start tag decides the value: text is stored
								// encoded, an immediate end tag stores an empty value, and a child
								// element stores nothing. The for header then advances past this
								// consumed event.
								event = parser.next();
								if (event == XmlPullParser.TEXT) {
									String value = parser.getText();

									parsedFields.put(tagName,value == null ? "" : TextUtils.htmlEncode(value));
								} else if (event == XmlPullParser.END_TAG) {
									parsedFields.put(tagName, "");
								}
								break;
							}
						}
					}

					break;
				}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return response;
	}
}
