/*
 * Requests one day's card totals from a SOAP gateway and reports them to the caller's Handler as a
 * ResultElement XML string. requestDaySummary puts the date into the inner query, builds the
 * envelope and starts the inherited task. onResponse uses parseResult to pass the wm36Result text
 * through Codec.process, then parseSummaryFields to copy named fields from its de element into
 * parsedValues. The success reply is built from those map entries, so both parse steps must finish
 * first. A failure at any stage becomes a status False reply sent the same way.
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

public final class DaySummaryManager extends AsyncSoapTask {

	
	/**
	 * Holds TxMessage after parseResult, then, after a clear, de, ErrMsg and t1 to t5 from
	 * parseSummaryFields; the reply reads t2 to t5.
	 */
	private HashMap<String, String> parsedValues = 
			new HashMap<String, String>();
	
	private Context context = null;
	private Handler handler = null;

	/**
	 * Constructor method.
	 * @param context context.
	 * @param handler handler.  
	 * */
	public DaySummaryManager(final Context context, final Handler handler) {
		
		super(context);
		this.context = context;
		this.handler = handler;

	

	}

	/**
	 * The summary arrives later through onResponse. sessionToken replaces the static
	 * GatewayConfig.merchantId before t3 reads it.
	 */
	public final void requestDaySummary(final String referenceId, 
		  final String sessionToken, final String date) throws Exception {
		
		GatewayConfig.merchantId = sessionToken;
		
		this.requestStarted = true;
		
		// The date string goes into t2 exactly as passed, and the mt3 block is then passed through
		// Codec.process with arguments 2, 1.
		String sTag1 = "<mt3><t1>" + GatewayConfig.customerId + "</t1>";
	
		sTag1 += "<t2>" + date + "</t2>";
	
		sTag1 += "</mt3>";
		
		// build the http post
		StringBuffer sbPost = new StringBuffer();
	
		sbPost.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sbPost.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
		sbPost.append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ");
		sbPost.append("xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		sbPost.append("<soap12:Body>");
		sbPost.append("<wm36 xmlns=\"MSWIPEGATEWAY\"><p1>");

		// Entity-escaped so the de document is sent as text inside p1.
		sbPost.append("&lt;de&gt;");
		sbPost.append(  "&lt;mt1&gt;"   );
		
		sbPost.append(  "&lt;t1&gt;" + 
				Codec.process(referenceId, 1, 1) + "&lt;/t1&gt;" );
		sbPost.append(  "&lt;t2&gt;" +
				Codec.process("VER3.0.0", 1, 1) + "&lt;/t2&gt;"   );
		sbPost.append(  "&lt;t3&gt;" +
				Codec.process(GatewayConfig.merchantId, 1, 1) + "&lt;/t3&gt;"    );  
		sbPost.append(  "&lt;/mt1&gt;"   );
		
		sbPost.append("&lt;mt2&gt;&lt;t1&gt;" + Codec.process(
				sTag1, 2, 1) + "&lt;/t1&gt;&lt;/mt2&gt;");
		sbPost.append ("&lt;/de&gt;"); 
		
		sbPost.append("</p1></wm36></soap12:Body></soap12:Envelope>");
		
		this.hasRequestBody = true;
		this.requestBody = sbPost.toString();
		
		this.start();

	}

	@Override
	protected final void onResponse(final String soapVal, String error) {

		Message msg = new Message();
		Bundle bundle = new Bundle();

		// Parsing happens only when the transport error is empty; otherwise that error becomes the
		// reply.
		if (error.length() == 0) {

			try {  // take action on the response. 

				parsedValues.clear();
				
				error = parseResult(soapVal);  // parse soap value. 

				if (error.length() == 0) {  // valid response. 

					// parseResult returns early with an error when the text is flagged false, so a
					// missing TxMessage here means no wm36Result element was found.
					String encodedMessage = parsedValues.get("TxMessage");

					if (encodedMessage == null) {
						// error.. 
						error = "Invalid response from the Kestrel server, please try  " +
								"again.";
					} else {
						
						// Cleared so TxMessage does not sit among the summary fields.
						parsedValues.clear();
						
						error = parseSummaryFields(encodedMessage);

						if (error.length() == 0) {
							
							// de is set only when the decoded payload had a de element.
							String data = parsedValues.get("de");

							if (data == null) {
								error = "Invalid response from the Kestrel server, please " +
										"try  again.";
							} else {
								String errMsg = "";

								errMsg = parsedValues.get("ErrMsg");
								
				                // A server ErrMsg makes the reply an error. Empty text becomes the
				                // generic message, "no data found" in any letter case becomes the
				                // no-summary message, and other text passes through. No record
				                // count is checked, so a de with no fields still succeeds with
				                // empty totals.
				                if (errMsg != null) {

				                    if (errMsg.length() == 0) {
				                    	
				                        errMsg = "Invalid response from the Kestrel server, " +
				                        		"please try  a" +
				                        		"gain.";
				                    } else if (errMsg.equalsIgnoreCase("no data found")) {
				                        errMsg = "No card summary found on the Kestrel server, " +
				                        		"please check the date and try again.";
				                    }
				                    
				                    error = errMsg;
				                } else {
				                	
				                	error = "";
				                }

							}

						}

					}
				} 

			} catch (Exception ex) {
				// Any exception from either parser collapses into this message.
				error = "Error in processing day summary, please try again later.";
				ex.printStackTrace();
			}
		}

		String response = "";

		if (error.length() > 0) {
			response = "<" + "ResultElement" + ">";
			response += "<status>False</status>";

			// Error text is HTML-encoded before it goes into the XML.
			response += "<ErrMsg>" + TextUtils.htmlEncode(error) + "</ErrMsg> ";
			response += "</" + "ResultElement" + ">";
		} else {  // no errors.
			
            // Mapping: t2 is TotalAmt, t4 is VoidAmt, t3 is NoofSwipes and t5 is NoofVoids. A
            // missing key gives an empty element, t1 is not used, and values are copied as the
            // parser stored them.
            response = "<" + "ResultElement" + ">";
            response += "<status>True</status>";
            response += "<TotalAmt>" + (parsedValues.get("t2") == null
            		? "" : parsedValues.get("t2")) + "</TotalAmt>";
            response += "<VoidAmt>" + (parsedValues.get("t4") == null
            		? "" : parsedValues.get("t4")) + "</VoidAmt>";
            response += "<NoofSwipes>" + (parsedValues.get("t3") == null
            		? "" : parsedValues.get("t3")) + "</NoofSwipes>";
            response += "<NoofVoids>" + (parsedValues.get("t5") == null 
            		? "" : parsedValues.get("t5")) + "</NoofVoids>";
            response += "</" + "ResultElement" + ">";
		}

		// what 0 and the "response" bundle key are what the Handler receives.
		msg.what = 0;
		bundle.putString("response", response);
		msg.setData(bundle);

		this.handler.sendMessage(msg);

	}
	
	/**
	* Parse the soap response.  This is a common method that parses the initial 
	* response from the server.   
	* @param soapVal The soap response from the server. 
	* @return an empty string if no errors else the error details. 
	* @throws Exception if parsing fails. 
	*/ 
    private String parseResult(final String soapVal) throws Exception {

        String sStatus = "";
        XmlPullParser xpp = Xml.newPullParser();
        
        try {
        	
            xpp.setInput(new StringReader(soapVal));

            int eventType = xpp.getEventType();

            boolean done = false;

            while (done == false) {

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Same scan as for wm34Result: the first match only, with the name matched
                        // in any letter case. If the first five characters are "false" in any
                        // case, six characters are dropped and the rest is returned as the error.
                        // Any other text goes through Codec.process with 2, 0 and is stored as
                        // TxMessage.
                        if ("wm36Result".equalsIgnoreCase(xpp.getName().trim())) {
                            eventType = xpp.next();
                            if (eventType == XmlPullParser.TEXT) {
                                sStatus = xpp.getText();
                            }
                            
                            StringBuffer statusIndicator = new StringBuffer();
                            // Text under five characters gives an empty flag and is treated as
                            // payload.
                            for (int i = 0; i < 5; i++) {
                                if (sStatus.length() < 5) {
                                    break;
                                } else {
                                    statusIndicator.append(sStatus.charAt(i));
                                }
                            }
                            
                            if (statusIndicator.toString().equalsIgnoreCase("false")) {
                                sStatus = sStatus.substring(6);
                            } else {

                            	try {  // decode response.                             
                                    String decrypt = Codec.process(sStatus, 2, 0);
                                    parsedValues.put("TxMessage", 
                                    		(decrypt == null ? "" : decrypt));
                                    sStatus = "";
                                } catch (Exception ex) {
                                    // Decoding failures come back as error text, not as
                                    // exceptions.
                                    sStatus = "Data decryption error.";
                                }
                              
                            }
                          
                            done = true;
                        }
                        break;
                    default:
                        break;
                      
                }

                if (eventType != XmlPullParser.END_DOCUMENT) {
                    eventType = xpp.next();
                } else {
                    break;
                }

            }

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }

        return sStatus;    
    }
	
	/**
     * Parse the day summary values into the parsed values map. 
     * @param soapVal Soap response. 
     * @return an empty string.
     * @throws Exception if parsing fails. 
     * */
    private String parseSummaryFields(final String soapVal) throws Exception {

        XmlPullParser xpp = Xml.newPullParser();
        StringBuffer lastTagName = new StringBuffer();
        lastTagName.append("");
        String status = "";
        String sTag = "";
        // This starting value only lets the loop begin; next supplies the first real event.
        int eventType = XmlPullParser.START_TAG;
        boolean inDeValue = false;
        final int NO_OF_TAGS = 6;
        final String[] sTags = new String[] { "ErrMsg", "t1", "t2", "t3",
        		"t4", "t5" };

        try {
            xpp.setInput(new StringReader(soapVal));

            while (eventType != XmlPullParser.END_DOCUMENT) {

                eventType = xpp.next();

                switch (eventType) {

                case XmlPullParser.START_DOCUMENT: {
                    break;
                }

                case XmlPullParser.START_TAG: {
                    // Fields are read only after a de start tag; its de key tells onResponse that
                    // the root was present.
                    if ("de".equalsIgnoreCase(xpp.getName().trim())) {

                        parsedValues.put("de", "");
                        inDeValue = true;
                    } else if (inDeValue == true) {
              
                        // The document is flattened. Any start tag inside de whose name exactly
                        // matches ErrMsg or t1 to t5 is stored by name wherever it is nested, and
                        // a later tag with the same name overwrites the earlier value.
                        lastTagName.delete(0, lastTagName.length());
                        sTag = xpp.getName();
                        
                        for (int iIndex = 0; iIndex < NO_OF_TAGS; iIndex++) {
                            if (sTags[iIndex].equals(sTag)) {
                            	lastTagName.insert(0, sTag);
                                eventType = xpp.next();
                                // Text right after the tag is stored, and an empty element stores
                                // "". If other markup comes first, no entry is made.
                                if (eventType == XmlPullParser.TEXT) {
                                    String val = xpp.getText();
                                    if (val == null) {
                                        val = "";
                                    }
                                   
                                    parsedValues.put(sTag, val);
                                    break;
                                } else if (eventType == XmlPullParser.END_TAG) {
                                    parsedValues.put(
                                    		lastTagName.toString(), "");
                                }
                               
                                break;
                            }
                        }
                    }
                    
                    break;
                }
               
                } // switch

            } // while

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
       
        // status is never assigned, so this returns "" and onResponse's check after it always
        // passes; parse failures surface as exceptions.
        return status;
    }


}
