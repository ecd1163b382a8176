/*
 * Requests the list of pre-authorised sales for a card and amount, then turns the server reply
 * into PreAuthData objects for a Handler. sendPreAuth stores the reference ID and session token in
 * the static GatewayConfig fields, wraps an encoded inner XML payload in an escaped SOAP 1.2
 * envelope, and starts the async task. onResponse runs two parsing passes that share the values
 * map: extractResult finds the wm56Result text and decodes it, then parseSales walks the decoded
 * XML and adds one record per mt1 element. The result is posted as a Bundle holding a status flag
 * and either the list or an error message.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.mivanor.wisepad.sdk.Manager.codec.Codec;
import com.mivanor.wisepad.sdk.Data.PreAuthData;
import com.mivanor.wisepad.sdk.Data.GatewayConfig;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public final class PreAuthSaleFetcher extends AsyncSoapTask {
	/**
	 * Scratch map shared by both parsing passes; onResponse clears it before each pass so keys
	 * from one stage are not read as results of the next.
	 */
	private HashMap<String, String> values = new HashMap<String, String>();
	/**
	 * Filled by parseSales and sent whole as the Serializable "data" entry on success.
	 */
	private ArrayList<PreAuthData> preAuthList = new ArrayList<PreAuthData>();
	/**
	 * Number of mt1 records completed; a reply with no ErrMsg and a count of zero is reported as
	 * "no data found".
	 */
	private int count = 0;
	private Context context = null;
	private Handler handler = null;
	
	public PreAuthSaleFetcher(Context context, Handler eventHandler) {
		super(context);
		this.context = context;
		this.handler = eventHandler; 
	}

	/**
	 * The GatewayConfig writes are static state, and merchantId must be set before the envelope is
	 * built because the t3 header field reads it back.
	 */
	public final void sendPreAuth(String sessionToken, String last4Digits, String totalAmount, String selectedDate, String referenceId) throws Exception {
		this.requestStarted = true;
		GatewayConfig.deviceSerial = referenceId;		//Device ID 
		GatewayConfig.merchantId = sessionToken;
		
		/* Creating the Transaction Request */ 
		String trx = "<mt3>" + "<t1>" + GatewayConfig.customerId + "</t1>" + "<t2>" + last4Digits + "</t2>";
		
		trx += "<t3>" + totalAmount + "</t3>" + "<t4>" + selectedDate + "</t4>";
		
		trx += "</mt3>"; 
        
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		sb.append("<soap12:Body>");
		// The inner de document is entity-escaped, so it travels as the text of p1 rather than as
		// child elements of the SOAP body.
		sb.append("<wm56 xmlns=\"MSWIPEGATEWAY\"><p1>&lt;de&gt;");
		sb.append("&lt;mt1&gt;");
		// Each header field is encoded on its own, while the whole trx payload is encoded as one
		// string below with different Codec arguments.
		sb.append("&lt;t1&gt;" + Codec.process(referenceId, 1, 1) + "&lt;/t1&gt;");		//Encoded string goes here 
		sb.append("&lt;t2&gt;" + Codec.process("VER3.0.0", 1, 1) + "&lt;/t2&gt;");
		sb.append("&lt;t3&gt;" + Codec.process(GatewayConfig.merchantId, 1, 1) + "&lt;/t3&gt;");
		sb.append("&lt;/mt1&gt;");
		
		//Below is the encoded data 
		sb.append("&lt;mt2&gt;");
		sb.append("&lt;t1&gt;" + Codec.process(trx, 2, 1) + "&lt;/t1&gt;");
		sb.append("&lt;/mt2&gt;");
		
		sb.append("&lt;/de&gt;</p1></wm56>");
		
		sb.append("</soap12:Body>");
		sb.append("</soap12:Envelope>");
		
		// The body and its flag are set before start() so that the request it launches carries
		// this envelope.
		this.hasRequestBody = true;
		this.requestBody = sb.toString();
		start(); 
	}
	
	@Override
	protected final void onResponse(String response, String result) {		
		super.onResponse(response, result);
		// An empty result means the transport succeeded; any non-empty transport error skips
		// parsing and is posted as errMsg unchanged.
		if(result.length() == 0) { //Success 
			try {
				values.clear();
				// extractResult returns text only when the server reply begins with "false" or
				// decoding fails; otherwise it leaves the decoded payload under TxMessage.
				result = extractResult(response);
				if(result.length() == 0) {
					//Start processing the response
					String info = values.get("TxMessage");
					// A missing TxMessage means no wm56Result element was found in the reply.
					if(info == null) {
						result = "Invalid response from the MSwipe server, please try  again.";
					}else {
						values.clear();
						result = parseSales(info);
						
						if(result.length() == 0) {
							String val = values.get("de");
							// parseSales puts "de" into the map only when it sees the inner root
							// element, so its absence marks a corrupt payload.
							if(val == null) {
								//Invalid/Corrupt response
								result = "Invalid response from the MSwipe server, please try  again.";									
							}else {
								//Valid response - Let us get the fields 
								val = values.get("ErrMsg");
								if(val == null) {
									//No error from the server - an empty list means nothing was found
									if(count == 0) result = "No PreAuth sale data found on the MSwipe server.";
								}else {
									// An empty ErrMsg counts as invalid, "record not found" in any
									// case becomes the no-data message, and any other text is
									// passed on as the error.
									if(val.length() == 0) result = "Invalid response from the MSwipe server, please try  again.";
									else {
										if(val.equalsIgnoreCase("record not found") == true) {
											result = "No PreAuth sale data found on the MSwipe server.";
										}else {
											result = val; 
										}
									}
								}
							}  
						}
					}
				}
				
			}catch(Exception ex) {
				// Any parser or decoding exception is replaced by one generic message.
				result = "Error in processing the PreAuth sale request.";
			}
		}
		
		Message message = new Message();
		Bundle bundle = new Bundle();
		// A null or whitespace-only result counts as success; for example, a result of "" posts
		// status true with the collected list.
		if(result != null && result.trim().length() > 0) {
			//There is a prob 
			bundle.putBoolean("status", false);
			bundle.putString("errMsg", result);
		}else { 
			bundle.putBoolean("status", true);
			bundle.putSerializable("data", preAuthList);
		}
		message.setData(bundle);
		handler.sendMessage(message);
	}
	
	//Finds the SOAP result element and stores the decoded transaction message
	private String extractResult(String request) throws Exception {
		String result = "";
		XmlPullParser parser = Xml.newPullParser();
		int eventType = XmlPullParser.START_DOCUMENT;
		boolean abort = false;
		
		try {
			parser.setInput(new StringReader(request));
			do {
				eventType = parser.getEventType();
				switch(eventType) {
					case XmlPullParser.START_TAG:
						// The name match ignores case, and abort stops the loop after this
						// element, so only the first wm56Result is handled.
						if("wm56Result".equalsIgnoreCase(parser.getName().trim()) == true) {
							eventType = parser.next();
							String temp = "";
							// If the element has no text, temp stays empty and goes to the decoder
							// as an empty string.
							if(eventType == XmlPullParser.TEXT) {
								temp = parser.getText();
							}
							
							StringBuffer buffer = new StringBuffer();
							String str = temp;
							// Copies the first five characters only when the text has at least
							// five; for "False:xyz" the prefix matches and substring(6) yields
							// "xyz", skipping the separator at index 5.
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
									// Any other text is decoded, and a null decode is stored as an
									// empty TxMessage.
									str = Codec.process(temp, 2, 0);
									if(str == null) str = "";
									
									values.put("TxMessage", str);
								}catch(Exception ex) {
									result = "Data decryption error.";
								}
							}
							
							abort = true;
						}
						break;
				}
				// Advances only when not already at the end, so the loop condition sees
				// END_DOCUMENT rather than next() being called past it.
				if(eventType != XmlPullParser.END_DOCUMENT) eventType = parser.next();
			}while(eventType != XmlPullParser.END_DOCUMENT && abort == false);
			
			return result;
		}catch(IOException ex) {
			ex.printStackTrace();
			throw ex;
		}catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/**
	 * Walks the decoded payload and adds a PreAuthData to preAuthList for each mt1 element found
	 * inside de, unless an ErrMsg element comes first. It also records "de" and ErrMsg in values
	 * for onResponse to check.
	 */
	private String parseSales(String request) throws Exception {
		String result = "";
		String currentElement = "";
		String[] fields = { "t1", "t2", "t3", "t4",
							"t5", "t6", "t7", "t8",
							"t9", "t10"
		}; 
		PreAuthData preAuth = null;
		XmlPullParser parser = Xml.newPullParser();
		int eventType = XmlPullParser.START_TAG;
		boolean deleteCapture = false;
		boolean preAuthNode = false;
		boolean err = false;
		
		try { 
			//Setting the input xml to the string request
			parser.setInput(new StringReader(request));
			do {
				// Reads the current event first because setInput leaves the parser at
				// START_DOCUMENT, which would otherwise be skipped.
				eventType = parser.getEventType();
				
				switch(eventType) {
					case XmlPullParser.START_TAG:
						currentElement = parser.getName(); 
						
						// Seeing the inner root enables field capture and leaves the marker that
						// onResponse checks.
						if("de".equalsIgnoreCase(parser.getName().trim()) == true) {
							values.put("de", ""); 
							deleteCapture = true;
							break;
						}
						
						// Once ErrMsg is seen, err blocks all later field capture and list
						// additions; its text, or "" for an empty element, is stored for
						// onResponse.
						if("ErrMsg".equalsIgnoreCase(parser.getName().trim()) == true) {
							err = true;
							eventType = parser.next();
							if(eventType == XmlPullParser.TEXT) {
								String temp = parser.getText();
								if(temp == null) temp = "";
								values.put(currentElement, temp);
							}else if(eventType == XmlPullParser.END_TAG) {
								values.put(currentElement, "");
							}
							break;
						}
						
						// Each mt1 starts a new record, which is added to the list only at its
						// matching end tag.
						if("mt1".equalsIgnoreCase(parser.getName().trim()) == true) {
							preAuthNode = true;
							preAuth = new PreAuthData();
							break;
						}
						
						
						// Fields are filled only inside both de and an mt1 with no error; t1 to
						// t10 map to fixed PreAuthData fields, and other names are ignored.
						if(deleteCapture == true
								&& preAuthNode == true && err == false) {
							currentElement = parser.getName();
							if(currentElement.equalsIgnoreCase("t1") == true) {
								// nextText() consumes through the field's end tag, so that END_TAG
								// never reaches the switch.
								preAuth.trxDate = parser.nextText();
							}else if(currentElement.equalsIgnoreCase("t2") == true) {
								preAuth.cardLastFourDigits = parser.nextText(); 
							}else if(currentElement.equalsIgnoreCase("t3") == true) {
								preAuth.trxAmount = parser.nextText();
							}else if(currentElement.equalsIgnoreCase("t4") == true) {
								preAuth.trxNotes = parser.nextText(); 
							}else if(currentElement.equalsIgnoreCase("t5") == true) {
								preAuth.merchantInvoce = parser.nextText(); 
							}else if(currentElement.equalsIgnoreCase("t6") == true) {
								preAuth.stanSale = parser.nextText();
							}else if(currentElement.equalsIgnoreCase("t7") == true) {
								preAuth.voucherSale = parser.nextText(); 
							}else if(currentElement.equalsIgnoreCase("t8") == true) {
								preAuth.authNo = parser.nextText(); 
							}else if(currentElement.equalsIgnoreCase("t9") == true) {
								preAuth.rrNo = parser.nextText(); 
							}else if(currentElement.equalsIgnoreCase("t10") == true) {
								preAuth.prismInvoiceNo = parser.nextText(); 
							}
						}

						
						break;
					case XmlPullParser.END_TAG:
						if(err == false
								 && preAuthNode == true) {
							// Closing an mt1 adds the record and increments count, which
							// onResponse uses to tell an empty result from a filled one.
							if("mt1".equalsIgnoreCase(parser.getName().trim()) == true) {
								preAuthNode = false;
								count = count + 1;
								preAuthList.add(preAuth);
							}
						}
						break;
				}
				eventType = parser.next();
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
