/*
 * Sends a sale-related request to the gateway through BaseTransaction and reports the outcome to a
 * Handler as a small ResultElement XML string. The request's act is wm51 when neither flag is set,
 * wm57 for a pre-auth completion and wm60 for a refund. handleResponse decodes the reply and reads
 * fields under zz. If the reply carries a transaction id in d, it sends a wm48 follow-up via
 * sendUpdate, and the final message then comes from responseHandler. status, errorMessage,
 * transactionId and responseFields carry state from handleResponse into that handler.
 * GatewayConfig values written by submitSale are read back in sendUpdate, so submitSale has to run
 * first.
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

/**
 * Submits void, refund and pre-auth completion requests and reports the result to a handler.
 */
public final class TransactionManager2  extends BaseTransaction {
	
	/**
	 * status ("True"/"False") and errorMessage are set in handleResponse and read again by
	 * responseHandler when the follow-up reply arrives.
	 */
	private String errorMessage = "";
	private String status = "";
	
	private String transactionId = "";
	
	public HashMap<String, String> responseFields = new HashMap<String, String>();
	
	private boolean busy = false;
	/**
	 * handleResponse reads this field, not the submitSale parameter of the same name, so the
	 * caller sets it separately to get the refund wording in error messages.
	 */
	public boolean isRefund = false;
	
	
	private Context context = null;
	Handler handler = null;
	
	public TransactionManager2(Context p_context, Handler p_handler) {
		
		super(p_context);
		
		context = p_context;
		handler = p_handler;
	}
	
	public void submitSale(boolean isPreauthCompletion, boolean isRefund, final String p_referenceId, final String p_sessionToken, final String p_trxDate, final String p_trxAmount, final String p_last4Digits, final String p_stanId, final String p_voucherNo, final String p_transactionId) throws Exception {
		
		// Both static GatewayConfig values written here are reused by sendUpdate to build the
		// follow-up header.
		GatewayConfig.merchantId = p_sessionToken;
		GatewayConfig.deviceSerial = p_referenceId;
		
		
		String transId = "";
		
		String t1 = "";
		String t2 = "";
		String t3 = "";
		String t4 = "";
		String t5 = "";
		String t6 = "";	
		// A fixed value is always sent in element i.
		String t7 = "1234567";	
		
		t1 = GatewayConfig.customerId;
		t2 = escapeXml(p_trxDate);
		t3 = escapeXml(p_trxAmount);
		t4 = escapeXml(p_last4Digits);
		t5 = escapeXml(p_stanId);
		t6 = escapeXml(p_voucherNo);
		
		String zz = "<zz><a>";
		zz = zz + t1 +"</a><b>";
		zz = zz + t2 +"</b>";
		zz = zz + "<c>" + t3 +"</c><d>";
		zz = zz + t4 +"</d>";
		zz = zz + "<e>" + t5 + "</e><f>";
		zz = zz + t6 + "</f>";		
		// Elements g and h are always sent with the literal text "none".
		zz = zz + "<g>none</g><h>none</h>";		
		zz = zz + "<i>" + t7 + "</i>";
		
		// Element j, holding the escaped transaction id, is sent only for a completion or a
		// refund; a plain request omits it.
		if(isPreauthCompletion==true || isRefund==true)
		{
			transId = escapeXml(p_transactionId);		// Transaction id
			zz = zz + "<j>" + transId + "</j>";
		}
		
		zz = zz + "</zz>";
		
		/** Creation of first XML that is encrypted***/
		String sd = "";
		
		t1 = p_referenceId;
		t2 = "VER3.0.0";			// Version	
		t3 = p_sessionToken;
		
		StringBuffer xmlBuffer = new StringBuffer();
		// The branches are checked in order, so if both flags are true the pre-auth completion
		// wins (wm57) and refund is not used.
		if(isPreauthCompletion==false && isRefund==false){
			sd ="wm51";
			xmlBuffer.append("<d act=\""+sd+"\"><a>"); 
		}
		else if(isPreauthCompletion==true){
			sd="wm57";
			xmlBuffer.append("<d act=\""+sd+"\"><a>");
		}
		else if(isRefund==true){
			sd="wm60";
			xmlBuffer.append("<d act=\""+sd+"\"><a>");
		}
		xmlBuffer.append("<b>" + Codec.process(t1, 1, 1) + "</b>");
		xmlBuffer.append("<c>" + Codec.process(t2, 1, 1) + "</c>");
		// GatewayConfig.merchantId was set to p_sessionToken above, so this encodes the same value
		// held in t3.
		xmlBuffer.append("<d>" + Codec.process(GatewayConfig.merchantId, 1, 1) + "</d>");
		xmlBuffer.append("</a>");		
		xmlBuffer.append("<b><c>" + Codec.process(zz, 2, 1) + "</c></b>");
		xmlBuffer.append("</d>");	
		
		sendRequest(xmlBuffer.toString());	

	}

	// Escapes XML markup characters in values placed inside the request XML
	private static String escapeXml(String value) {
		
		if (value == null) {
			
			return null;
		}
		
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public void handleResponse(final String p_response, String p_error) {
		
		Message msg = new Message();			
		Bundle b = new Bundle();
		
		String result = "";
		transactionId = "";
		
		if (p_error.length() > 0) {
			
			result = p_error;
			
		} else {
		
			try {
				
				responseFields.clear();
				
				// The raw reply is checked directly, with no SOAP parsing. An empty result means
				// the decoded payload is in TxMessage.
				result = decryptResponse(p_response);
				if(result.length() == 0)
				{
					result = responseFields.get("TxMessage");
					
					if (result == null) {
						
						result = "Invalid response from the Northpay server, please try  again.";
						
					} else {
						
						responseFields.clear();
						
						result = parseSaleFields(result);
						
						if (result.length() == 0) {
							
							// A non-empty d in the decoded reply is what triggers the wm48
							// follow-up below.
							if(responseFields.get("d") != null)
							{
								transactionId = responseFields.get("d");
							}
							else
							{	
								transactionId = "";
							}
							
							// The zz key only proves that the zz element was present; its value is
							// always "".
							result = responseFields.get("zz");
							
							if (result == null) {
								
								result = "Invalid response from the Northpay server, please try  again.";
							} 
							else {
							
								// When ErrMsg is absent, a decides the outcome. If a equals
								// "false" (any case), c holds the error text, or a generic message
								// is used when c is empty. Any other value of a is success. If
								// ErrMsg is present, empty text is treated as invalid and
								// non-empty text becomes the error.
								result = responseFields.get("ErrMsg");
								
								if (result == null) {
																		
									result = responseFields.get("a");
									
									if (result == null || result.length() == 0) {
										
										result = "Invalid response from the Northpay server, please try  again.";
									}
									else {									
										
										String error = responseFields.get("c");
										
										//Check for the status
										if(result.equalsIgnoreCase("false")){
											
												
											if (error == null || error.length() == 0) {
												
												result = "Invalid response from the Northpay server, please try  again.";
											}
											else
											{
												result = error;
											}
										}
										else
										{	
											result = "";
										}		
										
								
									}
									
								} else if (result.length() == 0) {
									
									result = "Invalid response from the Northpay server, please try  again.";
								}
							}
							
						}
					}
					
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Only the field isRefund picks the wording, so a failed pre-auth completion is
				// reported as a void.
				if(isRefund==false){
					
					result = "Error in processing the void sale request.";
				}
				else if(isRefund==true)
				{
					result = "Error in processing the refund sale request.";
				}
			}
		}
		
		// An empty result means approval, recorded as status "True" with errorMessage "Approved".
		if (result.length() > 0) {
			
			status = "False";
			errorMessage = result;
			
		} else {
			
			status = "True";
			errorMessage = "Approved";		
		}
		
		// A returned transaction id is confirmed with a follow-up request, whose handler then replies
		
		if (transactionId.length() > 0) {
			
			// An empty return means the follow-up was handed to HttpErrorHandler. In that case
			// this method sends nothing, and responseHandler produces the only message to the
			// caller.
			String errorMsg = sendUpdate();

			if (errorMsg.length() == 0) {
				return;
			}else
			{
				// A follow-up that could not be sent turns an approval into a failure carrying
				// that error; an existing failure keeps its own message.
				if (status.equals("True")) {
					status = "False";
					errorMessage = errorMsg;
				}
				String xmlResult = "";
				xmlResult = "<ResultElement>";
				xmlResult += "<status>" + status + "</status>";  
				
				xmlResult += "<TrxDate>"; 
				// The g field of the decoded reply is reported as TrxDate, or left empty when
				// absent.
				xmlResult += responseFields.get("g") != null ? responseFields.get("g") :"" ;
				xmlResult += "</TrxDate> ";
				
				xmlResult += "<ErrMsg>";
				xmlResult += errorMessage;
				xmlResult += "</ErrMsg> ";
				
				xmlResult += "</ResultElement>";
				
				msg.what = 0;
				b.putString("response", xmlResult);
				msg.setData(b);
				handler.sendMessage(msg);
			}
		}
		else //Send the original response
		{
			String xmlResult = "";
			xmlResult = "<ResultElement>";
			xmlResult += "<status>" + status + "</status>";  
			
			xmlResult += "<TrxDate>"; 
			xmlResult += responseFields.get("g") != null ? responseFields.get("g") :"" ;
			xmlResult += "</TrxDate> ";
			
			xmlResult += "<ErrMsg>";
			xmlResult += errorMessage;
			xmlResult += "</ErrMsg> ";
			
			xmlResult += "</ResultElement>";
			
			msg.what = 0;
			b.putString("response", xmlResult);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}
	/**
	 * Returns the text after the first six characters when the reply starts with "false" in any
	 * case; for example, "false:Timeout" gives "Timeout". Otherwise it decodes the whole reply
	 * with Codec.process(result, 2, 0), stores it as TxMessage and returns "". It returns "Data
	 * decryption error." only when decoding throws.
	 */
	private String decryptResponse(final String p_response) throws Exception {
    	String t = "";
		try {
        	
		//Check whether it is a normal processing or Errorwhile decryption
    		String result = p_response;
    		StringBuffer errorchk = new StringBuffer("");
    		
    		int k = 0;
    		
    		for(int j = 0; j < 5; j++) {
				
				if (result.length() < 5) {
				 
				} else {
				 
					errorchk.append(result.charAt(k));
					k++;
				}
			}
    		if(errorchk.toString().equalsIgnoreCase("false"))
    		{
    			t=result.substring(6);
    			
    		}
    		else
    		{	// Decryption
        		result = p_response;

				try {
					
					result = Codec.process(result, 2, 0);
					
        			responseFields.put("TxMessage",result != null ? result : "");
        			
				} catch (Exception e) {
					
					t = "Data decryption error.";
				}
    		}
    		
        } catch (Exception e) {
			 
			e.printStackTrace();
			throw e;
			
		} 
		
		return t;
	}
	
	/**
	 * Works like a field scan keyed on zz. Once a zz start tag has been seen, the text of the
	 * ErrMsg, a, b, c, d and g elements is stored under their exact names, with "" for empty
	 * elements. It returns "" unless parsing throws.
	 */
	private String parseSaleFields(final String p_response) throws Exception {
		
		XmlPullParser parser = Xml.newPullParser();
		int event_type;
		String xmlNode = "";
		String t = "";
		boolean finished = false;
		String[] fields = new String[] { "ErrMsg", "a", "b", "c", "d", "g"}; 
		boolean foundZZ = false;
		
		try {

			parser.setInput(new StringReader(p_response));
			
			event_type = XmlPullParser.START_TAG;

			do {		

				event_type = parser.next();
				
				switch (event_type) {
				
					case XmlPullParser.END_DOCUMENT:
						finished = true;
						break;

					case XmlPullParser.START_TAG:
						
						xmlNode = parser.getName().trim();
						
						if (xmlNode.equalsIgnoreCase("zz")) {

							responseFields.put("zz", "");
							
							foundZZ = true;
							
						} else {
							
							if (foundZZ) {
							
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
		
		
	/**
	 * Builds a wm48 request whose zz payload carries the customer id, the transaction id in d and
	 * "True" in f. The header reuses the serial and merchant id stored by submitSale. The request
	 * is sent through an HttpErrorHandler that is given responseHandler. Any exception while
	 * building or sending the request is returned as an error text, and an empty return means the
	 * request was handed off.
	 */
	private String sendUpdate() {
		
		
		try {

			HttpErrorHandler errorHandler = new HttpErrorHandler(context, responseHandler);
			
			/***Transaction with 'd' tag******/
			String zz = "<zz><a>";
			String t1,t2,t3,t4,t6,sd=null;
			
			t1 = GatewayConfig.customerId;
			t2 = "";
			t3 = "";
			t4 = transactionId;
			t6 = "True";
			
				
			zz = zz + t1 +"</a><b>";
			zz = zz + t2 +"</b>";
			zz = zz + "<c>" + t3 +"</c><d>";
			zz = zz + t4 +"</d>";
			zz = zz + "<e>" + "</e><f>";
			zz = zz + t6 + "</f>";
			zz = zz + "<g>" + "</g><h>";
			zz = zz + "</h>";		
			zz = zz + "</zz>";
			
			/** Creation of first XML that is encrypted ***/
			
			t1 = GatewayConfig.deviceSerial;		// Serial No
			t2 = "VER3.0.0";
			t3 = GatewayConfig.merchantId;
			
			
			sd="wm48";
			
			StringBuffer xmlBuffer = new StringBuffer();
			xmlBuffer.append("<d act=\""+sd+"\"><a>");
			xmlBuffer.append("<b>" + Codec.process(t1, 1, 1) + "</b>");
			xmlBuffer.append("<c>" + Codec.process(t2, 1, 1) + "</c>");
			xmlBuffer.append("<d>" + Codec.process(t3, 1, 1) + "</d>");
			xmlBuffer.append("</a>");
			xmlBuffer.append("<b><c>" + Codec.process(zz, 2, 1) + "</c></b>");

			xmlBuffer.append("</d>");
			
			errorHandler.sendRequest(xmlBuffer.toString());
		
		
		} catch (Exception e) {
			return "Error in processing Card Sale.";	
		}
		return "";
		
	}
	
/**
 * Created with each instance, on the thread that constructs it, as Android's no-argument Handler
 * constructor binds to that thread's looper. A non-empty httperror string in the incoming message
 * turns an approval into a failure. It then reports the same ResultElement as handleResponse, but
 * with ErrMsg placed before TrxDate.
 */
private Handler responseHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			
			Message resultMsg = new Message();			
			Bundle b = new Bundle();
			
			resultMsg.what = 0;
			
			// the confirmation could not reach the gateway
			String confirmError = msg.getData().getString("httperror", "");
			if (confirmError.length() > 0 && status.equals("True")) {
				status = "False";
				errorMessage = confirmError;
			}
			
			String xmlResult = "";
			xmlResult = "<ResultElement>";
			xmlResult += "<status>" + status + "</status>";  
			
			xmlResult += "<ErrMsg>";
			xmlResult += errorMessage;
			xmlResult += "</ErrMsg> ";
			
			xmlResult += "<TrxDate>"; 
			xmlResult += responseFields.get("g") != null ? responseFields.get("g") :"" ;
			xmlResult += "</TrxDate> ";
			
			xmlResult += "</ResultElement>";
			
			b.putString("response", xmlResult);
			resultMsg.setData(b);					
			handler.sendMessage(resultMsg);	
			
		}
	};
}
