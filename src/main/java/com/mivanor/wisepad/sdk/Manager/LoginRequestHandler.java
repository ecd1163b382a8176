/*
 * Sends a login request and turns the server reply into a result XML string posted to a Handler.
 * requestLogin stores the password in GatewayConfig.merchantId, runs the user id, a version string
 * and an inner payload through Codec.process, and passes the request to sendRequest.
 * handleResponse decodes the reply with decryptResponse and parses the decoded XML with
 * parseResponseXml. It then posts a ResultElement holding a status and either an error message or
 * selected fields. Both helpers and the final XML share the responseFields map, so the clear calls
 * between stages must stay.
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

public final class LoginRequestHandler extends 
		BaseTransaction {
	private Context context = null;
	private Handler handler = null;

	/**
	 * Holds TxMessage after decryptResponse, then is cleared and refilled with single-letter tags
	 * by parseResponseXml; the success XML is read from it.
	 */
	private HashMap<String, String> responseFields = new HashMap<String, String>();

	public LoginRequestHandler(Context context,
			Handler handler) {
		super(context);
		this.context = context;
		this.handler = handler;
	}

	public void requestLogin(String userId, String password) throws Exception {
		
		GatewayConfig.merchantId = password;
		// The password is HTML-escaped before it goes into the inner payload; the customer id is
		// inserted as it is.
		String payload = new StringBuilder("<zz><a>").append(TextUtils.htmlEncode(password)).append("</a><b>").append(GatewayConfig.customerId).append("</b></zz>").toString();
		
		StringBuffer requestXml = new StringBuffer();
		requestXml.append("<d act=\"wm24\"><a>");
		requestXml.append(("<b>" + Codec.process(userId,1,1) + "</b>"));
		requestXml.append(("<c>" + Codec.process("VER3.0.0",1,1) + "</c>"));
		requestXml.append("</a>");
		requestXml.append(("<b><c>" + Codec.process(payload,2,1) + "</c></b>"));
		requestXml.append("</d>");

		sendRequest(requestXml.toString());
		
	}

	@Override
	public void handleResponse(String response, String error) {
		super.handleResponse(response, error);
		String xml = "<ResultElement>";
		String errmsg = error;
		Message m = new Message();
		Bundle b = new Bundle();
		
		if(errmsg.length() == 0) {
			
			try {
				responseFields.clear();
				errmsg = decryptResponse(response);
				
				if (errmsg.length() == 0) {
					//success response
					String txMessage = responseFields.get("TxMessage");
					if (txMessage == null) {
						errmsg = "Invalid response from the MSwipe server, please try  again.";
					}
					else {
						responseFields.clear();
						errmsg = parseResponseXml(txMessage);
						if (errmsg.length() == 0) {
							txMessage = responseFields.get("zz");
							// The parse must have seen a zz element plus at least one other tag,
							// since zz itself is stored as a key.
							if ((txMessage == null) || responseFields.size() <= 1) {
								errmsg = "Invalid response from the MSwipe server, please try  again.";
							}
							else {
								txMessage = responseFields.get("a");
								if ((txMessage == null) || txMessage.length() <= 0) {
									errmsg = "Invalid response from the MSwipe server, please try  again.";
								}
								else if (txMessage.equalsIgnoreCase("false")) {
									txMessage = responseFields.get("j");
									if ((txMessage == null) || txMessage.length() <= 0)
										errmsg = "Invalid response from the MSwipe server, please try  again.";
									else
										errmsg = txMessage;
								}
								else {
									if (responseFields.get("b") != null) {
										txMessage = responseFields.get("b");
									}
									// Any other value of a counts as success.
									errmsg = "";

								}
							}
						}
					}
				}
			}
			catch (Exception e) {
				// Any decoding or parsing exception is replaced by a generic login message.
				errmsg = "Unable to login, please try again.";
			}
		}

		if (errmsg.length() > 0) {
			xml = xml + "<status>False</status>";
			xml = xml + "<ErrMsg>" + TextUtils.htmlEncode(errmsg) + "</ErrMsg> ";
		}
		else {
			xml = xml + "<status>True</status>";
			// Success fields come from inner tags b, c, e, j and i; a missing tag gives an empty
			// element.
			xml = xml + "<IS_Password_Changed>" + ((responseFields.get("b") == null) ? "" : responseFields.get("b")) + "</IS_Password_Changed>";
			xml = xml + "<First_Name>" + ((responseFields.get("c") == null) ? "" : responseFields.get("c")) + "</First_Name>";
			xml = xml + "<Reference_Id>" + ((responseFields.get("e") == null) ? "" : responseFields.get("e")) + "</Reference_Id>";
			xml = xml + "<Session_Tokeniser>" + ((responseFields.get("j") == null) ? "" : responseFields.get("j")) + "</Session_Tokeniser>";
			xml = xml + "<Currency_Code>" + ((responseFields.get("i") == null) ? "" : responseFields.get("i")) + "</Currency_Code>";
		}
		
			xml = xml + "</ResultElement>";
			
			b.putString("response", xml);
			m.setData(b);
			m.what = 0;
			// Success and failure both use what 0; the receiver tells them apart by the status
			// element.
			handler.sendMessage(m);
			
	}
	
	/**
	 * A reply whose first five characters read false in any case is an error, and its text from
	 * index 6 is the message: "false|Bad user" gives "Bad user". Any other reply, including one
	 * shorter than five characters, is decoded and stored under TxMessage. A decoding failure
	 * comes back as a message, not an exception.
	 */
	private String decryptResponse(String xmlData) throws Exception {
		
		String errMsg = "";

		try {
			String encryptedData = xmlData;
			StringBuffer prefix = new StringBuffer();
			int xmlCheckLen = 5;
			
			for (int i = 0; i < xmlCheckLen; i++) {
				if (encryptedData.length() < xmlCheckLen) break;
				prefix.append(encryptedData.charAt(i));
			}
			
			if (prefix.toString().equalsIgnoreCase("false")) {
				errMsg = encryptedData.substring(6);
			}
			else {
				try {
					String txMessage = Codec.process(encryptedData,2,0);
					responseFields.put("TxMessage", (txMessage == null) ? "" : txMessage);
				}
				catch (Exception de) {
					errMsg = "Data decryption error.";
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();

			throw e;
		}

		return errMsg;
	}
	
	/**
	 * Stores tags only after a zz start tag; of those, only single letters a to m are kept, each
	 * with the text right after its start tag, or empty if it closes at once. Always returns an
	 * empty string; problems surface as rethrown exceptions.
	 */
	private String parseResponseXml(String xmlRespData) throws Exception {

		XmlPullParser parser = Xml.newPullParser();
		String errMsg = "";
		boolean zzTag = false;
		String[] tagList = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m"};

		try {
			parser.setInput(new StringReader(xmlRespData));

			// This starting value only lets the loop run; the first next() call reads the real
			// first event.
			int eventType = XmlPullParser.START_TAG;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				
				switch (eventType = parser.next()) {
				
				case XmlPullParser.START_TAG:
					if ("zz".equalsIgnoreCase(parser.getName().trim())) {
						zzTag = true;
						responseFields.put("zz", "");
						continue;
					}
					
					if (!zzTag) continue;

					String tagdata = parser.getName();

					for (int i = 0; i < tagList.length; i++) {
						if (!tagList[i].equals(tagdata)) continue;
						
						// This next() consumes an event, so the outer switch continues from the
						// event after the tag's content.
						eventType = parser.next();


						if (eventType == XmlPullParser.TEXT) {
							String value = parser.getText();
							responseFields.put(tagdata, (value == null) ? "" : value);
							break;
						}
						
						if (eventType == XmlPullParser.END_TAG) responseFields.put(tagdata, "");
						
						break;
					}
				}
				
			}
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return errMsg;
	}
	
}
