/*
 * Builds a SOAP 1.2 request asking the gateway to resend a receipt, sends it through
 * AsyncSoapTask, and turns the reply into a status Message for the caller's Handler. sendReceipt
 * places the customer id, amount, last digits and stand id in an inner mt3 element encoded with
 * Codec.process(…, 2, 1). It sets three header values encoded with Codec.process(…, 1, 1) beside
 * it. onResponse receives the reply or an error text, and calls extractWm39Result and then
 * parseErrorFields. Those two methods pass what they find back through the shared responseFields
 * map.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.mivanor.wisepad.sdk.Manager.codec.Codec;
import com.mivanor.wisepad.sdk.Data.GatewayConfig;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public final class ReceiptSender extends AsyncSoapTask {
	
	private Context context = null;

	private Handler handler = null;
	
	/**
	 * Filled by extractWm39Result (TxMessage) and parseErrorFields (de, ErrMsg, t1), then read by
	 * onResponse, which clears it before each parse so keys from an earlier reply cannot leak in.
	 */
	private HashMap<String, String> responseFields = new HashMap<String, String>();
	
	public ReceiptSender(Context p_context, Handler p_handler) {
		
		super(p_context);
			
		context = p_context;
		handler = p_handler;
		
	}
	
	@Override
	public void run() {
		
		execute();
		
	}
	
	public void sendReceipt(final String p_referenceId, final String p_sessionToken, final String p_amount, final String p_last4Digits, final String p_standId) throws Exception {
		
		// Writes the static GatewayConfig.merchantId, global state that other classes such as
		// TransactionManager2 also read and overwrite.
		GatewayConfig.merchantId = p_sessionToken;
		
		requestStarted = true;
		
		String t1 = "";
		String t2 = "";
		String t3 = "";
		String t4 = "";
		
		// The customer id comes from GatewayConfig as is and, unlike the three caller values below
		// it, is not passed through escapeXml.
		t1 = GatewayConfig.customerId;
		t2 = escapeXml(p_amount);
		t3 = escapeXml(p_last4Digits);
		t4 = escapeXml(p_standId);
		
		// mt3 is built as plain XML and then encoded as one string at the mt2 step, so its tags
		// never appear in the envelope itself.
		String mt3 = "<mt3><t1>";
		mt3 = mt3 + t1 + "</t1>";
		mt3 = mt3 + "<t2>" + t2 + "</t2>";
		mt3 = mt3 + "<t3>" + t3 + "</t3>";
		mt3 = mt3 + "<t4>" + t4 + "</t4>";
		mt3 = mt3 + "</mt3>";
		
		
		t1 = "";
		t2 = "";
		t3 = "";
		
		t1 = p_referenceId;
		t2 = "VER3.0.0";			// Version	
		t3 = p_sessionToken;
		
		StringBuffer xmlBuffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>"); 
		xmlBuffer.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		xmlBuffer.append("<soap12:Body>"); 
		// The de document is written with &lt; and &gt; entities, so it travels as the text
		// content of p1 rather than as child elements of the SOAP body.
		xmlBuffer.append("<wm39 xmlns=\"MSWIPEGATEWAY\"><p1>&lt;de&gt;"); 
		xmlBuffer.append("&lt;mt1&gt;");
		xmlBuffer.append("&lt;t1&gt;" + Codec.process(t1, 1, 1) + "&lt;/t1&gt;");
		xmlBuffer.append("&lt;t2&gt;" + Codec.process(t2, 1, 1) + "&lt;/t2&gt;");
		xmlBuffer.append("&lt;t3&gt;" + Codec.process(t3, 1, 1) + "&lt;/t3&gt;");
		xmlBuffer.append("&lt;/mt1&gt;");
		xmlBuffer.append("&lt;mt2&gt;&lt;t1&gt;" + Codec.process(mt3, 2, 1) + "&lt;/t1&gt;&lt;/mt2&gt;");
		xmlBuffer.append("&lt;/de&gt;</p1></wm39></soap12:Body></soap12:Envelope>"); 
		
		// Both fields must be set before start() so the base class has a body to send.
		hasRequestBody = true;
		
		this.requestBody = xmlBuffer.toString();
		
		start();
	}

	// Escapes XML markup characters in values placed inside the request XML
	private static String escapeXml(String value) {
		
		// A null value is passed through unchanged, and string concatenation then writes it as the
		// text "null". The ampersand is replaced first so the entities made by the later replaces
		// are not escaped again; for example "A&B<1>" becomes "A&amp;B&lt;1&gt;".
		if (value == null) {
			
			return null;
		}
		
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	protected void onResponse(final String p_response, String p_error) {
		
		Message msg = new Message();			
		Bundle b = new Bundle();
		
		String result = "";
		
		// A non-empty p_error means the request itself failed, and that text becomes errmsg
		// without any parsing.
		if (p_error.length() > 0) {
			
			result = p_error;
			
		} else {
		
			try {
				
				responseFields.clear();
				
				// A non-empty result here is a gateway-reported failure message or a decoding
				// error; an empty one means the decoded payload is waiting in TxMessage.
				result = extractWm39Result(p_response);
				
				if (result.length() == 0) {
					
					result = responseFields.get("TxMessage");
					
					if (result == null) {
						
						result = "Invalid response from the Northpay server, please try  again.";
						
					} else {
						
						responseFields.clear();
						
						// When parseErrorFields does not throw it returns an empty string, so its
						// findings arrive only through responseFields.
						result = parseErrorFields(result);
						
						if (result.length() == 0) {
							
							result = responseFields.get("de");
							
							if (result == null) {
								
								result = "Invalid response from the Northpay server, please try  again.";
								
							} else {
							
								// If ErrMsg is absent the outcome is success (empty result), if it
								// is present but empty the reply is treated as invalid, and
								// otherwise its text is reported as the error.
								result = responseFields.get("ErrMsg");
								
								if (result == null) {
									
									result = "";
									
								} else if (result.length() == 0) {
									
									result = "Invalid response from the Northpay server, please try  again.";
								}
							}
						}
					}
				}
				
			} catch (Exception e) {
				// Any parse or decode exception, including malformed XML, is reported to the
				// handler with this fixed text.
				result = "Error in re-sending the receipt.";
			}
		}
		
		// Only an empty result counts as success; the handler then gets status true and no errmsg
		// key.
		if (result.length() > 0) {
			
			b.putBoolean("status", false);
			b.putString("errmsg", result);
			
		} else {
			
			b.putBoolean("status", true);
			
		}
		
		msg.setData(b);
		handler.sendMessage(msg);
	}
	
	/**
	 * Walks the SOAP reply until it reaches the first wm39Result element or the document end, and
	 * returns an empty string if that element is never found. If the element's text starts with
	 * "false" (any case), the text after the first six characters is returned; for example,
	 * "FALSE|Declined" gives "Declined". Otherwise the text is decoded with Codec.process(t, 2, 0)
	 * and stored as TxMessage. If decoding fails, "Data decryption error." is returned.
	 */
	private String extractWm39Result(final String p_response) throws Exception {
		
		XmlPullParser parser = Xml.newPullParser();
		int event_type;
		String xml_node = "";
		boolean finished = false;
		String t = "";
		String result = "";
		
		try {
			
			parser.setInput(new StringReader(p_response));
			
		    event_type = parser.getEventType();

			do {
				
		        switch (event_type) {	        
			        case XmlPullParser.START_DOCUMENT:
			            
			        	break;
			        	
			        case XmlPullParser.END_DOCUMENT:
			        	finished = true;
			            break;
			        	
			        case XmlPullParser.START_TAG:
			        	
			            xml_node = parser.getName().trim();
			            
			            if (xml_node.equalsIgnoreCase("wm39Result")) {
			            	
							event_type = parser.next();

							t = "";
							
							if (event_type == XmlPullParser.TEXT) {
							
								t = parser.getText();									
							}
							
							StringBuffer errorchk = new StringBuffer("");
							
							int k = 0;
							
							// errorchk only fills when the text has at least five characters;
							// shorter text leaves it empty, so it can never equal "false".
							for(int j = 0; j < 5; j++) {
								
								if (t.length() < 5) {
								 
								} else {
								 
									errorchk.append(t.charAt(k));
									k++;
								}
								
							}
							if(errorchk.toString().equalsIgnoreCase("false"))
				    		{
				            	t = t.substring(6);
				            	
				            	return t;
				    		}
				    		else
				    		{
								try {
									
			            			t = Codec.process(t, 2, 0);
									
			            			responseFields.put("TxMessage",t != null ? t : "");
			            			
								} catch (Exception e) {
									
									result = "Data decryption error.";
								}
				    		}
							// Parsing stops after the first wm39Result; later elements of the
							// reply are ignored.
							finished = true;	            
			            } 
			            break;
					        	
					case XmlPullParser.TEXT:								
						break;
	        	}

		        // Avoids calling next() once END_DOCUMENT has been reached.
		        if (event_type != XmlPullParser.END_DOCUMENT) {
		        	
		        	event_type = parser.next();
		        }
		        
			} while (!finished);
			
			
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
	 * Scans the decoded payload and, once a de start tag has been seen (matched in any case),
	 * stores the text of each later ErrMsg or t1 element under its exact name. Empty elements are
	 * stored as "". The de key itself is stored as "" to mark that the element exists. Malformed
	 * XML surfaces as a thrown exception.
	 */
	private String parseErrorFields(final String p_response) throws Exception {
		
		XmlPullParser parser = Xml.newPullParser();
		int event_type;
		String xmlNode = "";
		String t = "";
		boolean finished = false;
		String[] fields = new String[] { "ErrMsg", "t1" }; 
		boolean foundDe = false;
		
		try {

			parser.setInput(new StringReader(p_response));
			
			// This value is overwritten before use, because the loop calls next() first; that
			// first call also skips the START_DOCUMENT event.
			event_type = XmlPullParser.START_TAG;

			do {		

				event_type = parser.next();
				
				switch (event_type) {
				
					case XmlPullParser.END_DOCUMENT:
						finished = true;
						break;

					case XmlPullParser.START_TAG:
						
						xmlNode = parser.getName().trim();
						
						if (xmlNode.equalsIgnoreCase("de")) {

							responseFields.put("de", "");
							
							foundDe = true;
							
						} else {
							
							if (foundDe) {
							
								xmlNode = parser.getName();
		
								for (int j=0; j < fields.length; j++) {
		
									if (fields[j].equals(xmlNode)) {
		
										event_type = parser.next();
		
										if (event_type == XmlPullParser.TEXT) {
		
											t = parser.getText();
											
											responseFields.put(xmlNode, t != null ? t : "");
		
										} else if (event_type == XmlPullParser.END_TAG) {
		
											responseFields.put(xmlNode, "");											
										}
		
										break;
									}
								}
							}
						}
		
						break;
					}

			} while (!finished);

		} catch (IOException e) {
			
			e.printStackTrace();
			throw e;
			
		} catch (Exception e) {
			
			e.printStackTrace();
			throw e;
			
		}

		return "";
	}	
}
