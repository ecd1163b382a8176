/*
 * Uploads a receipt with its signature image. sendReceipt builds an XML request whose header
 * fields and transaction block are encoded with Codec, frames it as action code, four-digit length
 * and request bytes, appends the raw signature bytes, and sends the packet. handleResponse decodes
 * the reply with extractMessage, reads the inner zz fields with parseFields into the shared values
 * map, and posts a ResultElement XML string with a True or False status to the Handler.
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

public final class ReceiptUploader extends BaseTransaction {
	/**
	 * Holds TxMessage from extractMessage, then, after a clear, the zz marker and the a to e
	 * fields from parseFields.
	 */
	private HashMap<String, String> values = new HashMap<String, String>();
	private Context context = null;
	private Handler handler = null;
	
	public ReceiptUploader(Context context, Handler evtHandler) {
		super(context);
		
		this.context = context;
		this.handler = evtHandler;
	}

	public final void sendReceipt(String referenceId, String sessionToken, String last4Digits, String amount, String standId,
								 byte[] signature, String tvr, String tsi) throws Exception { 
		//Store all necessary package information 
		GatewayConfig.merchantId = sessionToken;
		GatewayConfig.deviceSerial = referenceId;
		
		// The action code is four bytes and opens the packet, ahead of the length field.
		byte[] actionBytes = "wm48".getBytes(); 
		//action code that prefixes the packet 
		
		/* Creating the Transaction Request */ 
		String trx = "<zz>" + "<a>" + GatewayConfig.customerId + "</a>" + "<b>" + last4Digits + "</b>";
		
		trx += "<c>" + amount + "</c>" + "<d>" + standId + "</d>";
		
		// Element e is always sent empty and f always True.
		trx += "<e></e>" + "<f>True</f>";

		trx += "<g>" + tvr + "</g>" + "<h>" + tsi + "</h>";
		
		trx += "<j>true</j>";
		
		trx += "</zz>"; 
		
		StringBuilder request = new StringBuilder();
		request.append("<d act=\"wm48\">"); 
		request.append("<a>"); 
		request.append("<b>" + Codec.process(GatewayConfig.deviceSerial, 1, 1) + "</b>"); 
		request.append("<c>" + Codec.process("VER3.0.0", 1, 1) + "</c>"); 
		request.append("<d>" + Codec.process(GatewayConfig.merchantId, 1, 1) + "</d>");
		request.append("<e>" + "base64IMG" + "</e>"); 
		request.append("</a>"); 
		request.append("<b>" + "<c>" + Codec.process(trx, 2, 1) + "</c>" + "</b>");
		request.append("</d>"); 
		
		byte[] requestBytes = request.toString().getBytes(); 
		// The length counts only the request bytes, zero-padded to four digits; 812 bytes gives
		// "0812", while a request of 10000 bytes or more would give five digits.
		String msg_len = String.format("%04d", requestBytes.length); 
		byte[] msg_len_byte = msg_len.getBytes(); 
		byte[] packet = null; 
		
		// Layout: action at 0, length at 4, request at 8, signature after it; with an 812-byte
		// request the signature starts at offset 820.
		packet = new byte[actionBytes.length + msg_len_byte.length + requestBytes.length + signature.length];
		System.arraycopy(actionBytes, 0, packet, 0, actionBytes.length); 
		System.arraycopy(msg_len_byte, 0, packet, actionBytes.length, msg_len_byte.length); 
		System.arraycopy(requestBytes, 0, packet, actionBytes.length + msg_len_byte.length, requestBytes.length); 
		System.arraycopy(signature, 0, packet, actionBytes.length + msg_len_byte.length + requestBytes.length,	signature.length);

		sendRequest(packet);
	}
	
	@Override
	public final void handleResponse(String responseText, String error) {
		super.handleResponse(responseText, error);
		String msg = error;
		Message message = new Message();
		Bundle bundle = new Bundle();
		
		// An empty error means the transport succeeded; otherwise the error text becomes the
		// ErrMsg unchanged.
		if(msg.length() == 0) { //Success
			try { 
				msg = extractMessage(responseText);
				if(msg.length() == 0) {
					String info = values.get("TxMessage");
					if(info == null) {
						msg = "Invalid response from the MSwipe server, please try  again.";
					}else {
						values.clear(); 
						msg = parseFields(info);
						if(msg.length() == 0) {
							// parseFields stores "zz" only when it sees the inner root, so its
							// absence marks a corrupt payload.
							String val = values.get("zz");
							if(val == null) {
								//Invalid/Corrupt response
								msg = "Invalid response from the MSwipe server, please try  again.";								
							}else {
								//Valid response - Let us get the fields 
								String b = values.get("e");								
								if(b == null) b = "";
								
								val = values.get("b");
								// With no status flag, the server's message is used if there is
								// one, otherwise the generic invalid-response text.
								if(val == null) {
									//Invalid/Corrupt response
									if(b.length() > 0) { 
										msg = b;
									}else { 
										msg = "Invalid response from the MSwipe server, please try  again.";	
									}
								}else {
									val = val.trim(); 
									// A trimmed status of "n" in any case means failure; every
									// other value of b is treated as success.
									if(val.equalsIgnoreCase("n") == true) {
										if(b.length() == 0) {
											msg = "Unable to  uploading the signature..";
										}else {
											msg = b;
										}
									}else {
										//Valid response 
										msg = "";
									}
								}
							}  
						}
					}
				}
			}catch(Exception ex) { 
				ex.printStackTrace();
				msg = "Error in uploading the receipt to MSwipe server.";
			}
		}
		
		String response;
		if(msg.length() > 0) {
			response = "<ResultElement><status>False</status>";
			// htmlEncode escapes the message so its characters cannot break the ResultElement
			// markup.
			response += "<ErrMsg>" + TextUtils.htmlEncode(msg) + "</ErrMsg>" + " ";
			response = response + "</ResultElement>";
		}else {
			response = "<ResultElement><status>True</status>";
			response = response + "</ResultElement>";
		}
		message.what = 0;
		bundle.putString("response", response);
		message.setData(bundle);
		handler.sendMessage(message);
    }
    
	//Checks the server reply and stores the decoded transaction message
	private String extractMessage(String response) throws Exception {
		String result = "";
		String str = "";
		StringBuffer buffer = null;
		
		try {
			str = response;
			buffer = new StringBuffer();
			// The same five-character "false" check runs on the whole response here, since this
			// reply has no SOAP wrapper to unwrap.
			for(int xx = 0; xx < 5; xx++) { 
				if(str.length() < 5) break;
				buffer.append(str.charAt(xx));
			}
			
			if(buffer.toString().equalsIgnoreCase("false") == true) {
				result = str.substring(6);
			}else {
				//Valid data from the server
				//Let us extract the transaction message from the data
				try {
					// Anything not starting with "false" is decoded, and a null decode is stored
					// as an empty TxMessage.
					str = Codec.process(str, 2, 0);
					if(str == null) str = "";
					
					values.put("TxMessage", str);
				}catch(Exception ex) {
					result = "Data decryption error.";
				}
			}
			return result;
		}catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/**
	 * Parses the decoded reply: the zz element sets a marker, and after it any a to e element has
	 * its text, or "" when empty, put into values.
	 */
	private String parseFields(String request) throws Exception {
		String result = "";
		String currentElement = "";
		boolean root = false;
		String[] fields = { "a", 
							"b", 
							"c",
							"d",
							"e"
		};
		
		XmlPullParser parser = Xml.newPullParser();
		int eventType = XmlPullParser.START_TAG;
		try { 
			//Setting the input xml to the string request 
			parser.setInput(new StringReader(request));
			do {
				// Calling next() before reading skips the START_DOCUMENT event, which carries no
				// data here.
				eventType = parser.next();
				
				switch(eventType) {
					case XmlPullParser.START_TAG:
						currentElement = parser.getName().trim();
						if("zz".equalsIgnoreCase(currentElement) == true) {
							values.put("zz", "");
							root = true;
							break;
						}
						
						if(root == true) {
							currentElement = parser.getName(); 
							for(int xx = 0; xx < fields.length; xx++) {
								// This match is case-sensitive, unlike the zz check above.
								if(fields[xx].equals(currentElement) == true) {
									eventType = parser.next();
									if(eventType == XmlPullParser.TEXT) {
										String temp = parser.getText();
										if(temp == null) temp = "";
										values.put(currentElement, temp);
									}else if(eventType == XmlPullParser.END_TAG) {
										values.put(currentElement, "");
									}
									// Leaves only the field loop; the outer loop then moves on to
									// the next event.
									break;
								} 
							} 
						} 
						break;
				}
			}while(eventType != XmlPullParser.END_DOCUMENT);
			
			return result;
		}catch(IOException ex) { 
			ex.printStackTrace();
			throw ex;
		}catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}
	
}
