/*
 * Requests a merchant's card sale history from a SOAP gateway and turns the reply into an XML
 * string for the caller's Handler. requestCardSaleHistory builds the envelope, stores it in the
 * inherited request fields and starts the task. onResponse then runs parseResult to pass the
 * wm34Result text through Codec.process, and parseSaleRecords to turn each mt1 block of that text
 * into a data element. parsedValues and records are cleared for each response, while recordCount
 * only grows. Every outcome, success or failure, ends as one Message with what 0 whose bundle key
 * "response" holds a ResultElement document.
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

public final class CardSaleHistoryManager3 extends AsyncSoapTask {
	
	/**
	 * Scratch map: parseResult fills it with TxMessage, then, after a clear, parseSaleRecords
	 * fills it with de and ErrMsg; onResponse reads it between and after those steps.
	 */
	private HashMap<String, String> parsedValues = 
			new HashMap<String, String>();
	
	/**
	 * Incremented once for each closed mt1 in parseSaleRecords and never reset in this class;
	 * onResponse treats zero as an empty history.
	 */
	private int recordCount = 0;
	/**
	 * Concatenated data elements for the current response; onResponse wraps them in a de root only
	 * on success.
	 */
	private String records = "";
	private Context context = null;
	private Handler handler = null;
	
	/**
	 * Constructor method.
	 * @param context context. 
	 * */
	public CardSaleHistoryManager3(final Context context, final Handler handler) {
		
		super(context);
		this.context = context;
		this.handler = handler;
		
	}
	

	/**
	 * The history arrives later through onResponse, not as a return value. sessionToken overwrites
	 * the static GatewayConfig.merchantId, so any other reader of that field sees this token
	 * afterward.
	 */
	public final void requestCardSaleHistory(final String referenceId,
			 final String sessionToken) throws Exception {

		// This must run before the mt1 block is built, because t3 reads merchantId back from
		// GatewayConfig.
		GatewayConfig.merchantId = sessionToken;
			
		this.requestStarted = true;
		
		// Inner query: t1 takes GatewayConfig.customerId unescaped, t2 and t3 stay empty and t4 is
		// fixed to Cash. The whole block goes through Codec.process with arguments 2, 1 below.
		String sTag1 = "<mt3><t1>" + GatewayConfig.customerId + "</t1>";
		sTag1 += "<t2></t2>";
		sTag1 += "<t3></t3>";
		sTag1 += "<t4>Cash</t4>";
		sTag1 += "</mt3>";
		
		String deviceSerialID = referenceId;
		String softwareVersion = "VER3.0.0";
		
		StringBuffer sbPost = new StringBuffer();
	
		sbPost.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sbPost.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
		sbPost.append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ");
		sbPost.append("xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		sbPost.append("<soap12:Body>");
		sbPost.append("<wm34 xmlns=\"MSWIPEGATEWAY\"><p1>");

		// The inner de document is written with &lt; and &gt; entities so it travels as character
		// data inside p1, not as child elements of the SOAP body.
		sbPost.append("&lt;de&gt;");
		sbPost.append(  "&lt;mt1&gt;"   );
		
		// Each mt1 field goes through Codec.process separately with arguments 1, 1, unlike the mt2
		// block, which is processed as one string.
		sbPost.append(  "&lt;t1&gt;" + Codec.process(
				deviceSerialID, 1, 1) + "&lt;/t1&gt;" );
		sbPost.append(  "&lt;t2&gt;" + Codec.process
				(softwareVersion, 1, 1) + "&lt;/t2&gt;"   );
		sbPost.append(  "&lt;t3&gt;" +
				Codec.process(GatewayConfig.merchantId, 1, 1) + "&lt;/t3&gt;"    );  
		sbPost.append(  "&lt;/mt1&gt;"   );
		
		sbPost.append("&lt;mt2&gt;&lt;t1&gt;" + Codec.process(
				sTag1, 2, 1) + "&lt;/t1&gt;&lt;/mt2&gt;");
		sbPost.append ("&lt;/de&gt;"); 
		
		sbPost.append("</p1></wm34></soap12:Body></soap12:Envelope>");
		
		this.hasRequestBody = true;
		this.requestBody = sbPost.toString();
		
		this.start();

	}
	
	@Override
	protected final void onResponse(final String soapVal, String error) {

		// An empty error means the raw SOAP text is parsed; a non-empty one skips parsing and is
		// reported as the error. Both paths meet at the response builder below.
		Message msg = new Message();
		Bundle bundle = new Bundle();

		if (error.length() == 0) {

			try {
				
				String errMsg = "";
				// Clears leftovers from an earlier response before parseResult adds TxMessage.
				parsedValues.clear();
				
				error = parseResult(soapVal);  // parse the soap value. 

				if (error.length() == 0) {  // valid response. 

					// parseResult stores TxMessage only when it found a wm34Result element whose
					// text was not flagged false, so a missing key means the envelope lacked that
					// element.
					String encodedMessage = parsedValues.get("TxMessage");

					if (encodedMessage == null) {
						// error.. 
						error = "Invalid response from the Kestrel server, please try  " +
								"again.";
						
					} else {
						
						// Cleared again so TxMessage does not mix with the de and ErrMsg keys from
						// parseSaleRecords.
						parsedValues.clear();
						
						error = parseSaleRecords(encodedMessage);

						if (error.length() == 0) {
							
							// The de key exists only if the decoded payload had a de element, so
							// its absence marks a malformed reply.
							String data = parsedValues.get("de");

							if (data == null) {
								error = "Invalid response from the Kestrel server, please try  " +
										"again.";
							} else {

								errMsg = parsedValues.get("ErrMsg");
								
				                // A server ErrMsg wins over any parsed records. Empty text becomes
				                // the generic invalid message, "record not found" in any letter
				                // case becomes the no-history message, and other text is passed
				                // through.
				                if (errMsg != null) {

				                    if (errMsg.length() == 0) {
				                        errMsg = "Invalid response from the Kestrel server, please try  again.";
				                    } else if (errMsg.equalsIgnoreCase("record not found")) {
				                        errMsg = "No card sale history found on the Kestrel server.";
				                    }
				                    
				                    error = errMsg;
				                } else if (this.recordCount == 0) {
				                    errMsg = "No card sale history found on the Kestrel server.";
				                    error = errMsg;
				                } else {

				                	error = "";
				                    // records holds only sibling data elements, so it gets one de
				                    // root here; two sales give
				                    // <de><data>…</data><data>…</data></de>.
				                    this.records = "<de>" + this.records + "</de>";

				                }
				                
							}

						}

					}					
				} 

			} catch (Exception ex) {
				// Any exception from either parser ends up as this one message; the stack trace
				// goes to standard error.
				error = "Error in processing card sale history, please try again.";
				ex.printStackTrace();
			}
		}
		
		String response = "";
		
		if (error.length() > 0) {
			
            // Error reply: status False plus the message, HTML-encoded so characters such as < or
            // & in server text cannot break the XML.
            response = "<" + "ResultElement" + ">";
            response += "<status>False</status>";
            response += "<ErrMsg>" + TextUtils.htmlEncode(error) + "</ErrMsg> ";
            response += "</" + "ResultElement" + ">";
            
        } else {
            // The success reply has no status element, only the de block of records.
            response = "<" + "ResultElement" + ">";
            response += records;
            response += "</" + "ResultElement" + ">";
        }

		// sendMessage queues the message on the Handler's Looper; the receiver reads the
		// "response" key from its data bundle.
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
                        // Only the first wm34Result element is used, with its name matched in any
                        // letter case. If none appears, the loop runs to END_DOCUMENT and returns
                        // an empty string without storing TxMessage.
                        if ("wm34Result".equalsIgnoreCase(xpp.getName().trim())) {
                            eventType = xpp.next();
                            if (eventType == XmlPullParser.TEXT) {
                                sStatus = xpp.getText();
                            }
                            
                            // The first five characters form a status flag. Text shorter than five
                            // characters leaves the flag empty, so it falls through to the
                            // decoding branch.
                            StringBuffer statusIndicator = new StringBuffer();
                            for (int i = 0; i < 5; i++) {
                                if (sStatus.length() < 5) {
                                    break;
                                } else {
                                    statusIndicator.append(sStatus.charAt(i));
                                }
                            }
                            
                            // A flagged reply drops the five-letter flag and the one character
                            // after it, and the rest is returned as the error text.
                            if (statusIndicator.toString().equalsIgnoreCase("false")) {
                                sStatus = sStatus.substring(6);
                            } else {

                            	try {  // decode response.                             
                                    // Any other text is treated as the payload and passed through
                                    // Codec.process with arguments 2, 0; a null result is stored
                                    // as an empty string.
                                    String decrypt = Codec.process(sStatus, 2, 0);
                                    parsedValues.put("TxMessage", (decrypt == null ? "" : decrypt));
                                    sStatus = "";
                                } catch (Exception ex) {
                                    // A decoding failure is returned as error text instead of
                                    // thrown, so onResponse reports it without reaching its catch
                                    // block.
                                    sStatus = "Data decryption error.";
                                }
                              
                            }
                          
                            done = true;
                        }
                        break;
                    default:
                        break;
                      
                }

                // The parser advances at the bottom of every pass, even after done is set;
                // reaching END_DOCUMENT also ends the loop.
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
     * Parse the sale history values into the record list. 
     * @param soapVal Soap response. 
     * @return an empty string.
     * @throws Exception if parsing fails. 
     * */
    private String parseSaleRecords(final String soapVal) throws Exception {

    	this.records = "";
        XmlPullParser xpp = Xml.newPullParser();
        StringBuffer lastTagName = new StringBuffer();
        lastTagName.append("");
        
        String status = "";
        String sTag = "";
        // START_TAG here only lets the while condition pass on the first pass; the first real
        // event comes from next.
        int eventType = XmlPullParser.START_TAG;
        boolean inDeValue = false;
        boolean inMt1 = false;
        // Once an ErrMsg element is seen, this stays true for the rest of the document, so later
        // fields and mt1 closings are ignored and no further records are added.
        boolean isErrTag = false;
        this.records = "";
        
        int currentField = 0;

        final int NO_OF_TAGS = 7;
        final String[] sTags = new String[] { "t1", "t2", "t3", 
        		"t4", "t5", "t6", "t7" };
        StringBuffer sbRecord = new StringBuffer();
        
        try {
            xpp.setInput(new StringReader(soapVal));

            while (eventType != XmlPullParser.END_DOCUMENT) {

                eventType = xpp.next();

                switch (eventType) {

                case XmlPullParser.START_DOCUMENT: {
                    break;
                }

                case XmlPullParser.START_TAG: {

                    // Fields are collected only after this root is found; the de key tells
                    // onResponse that the payload had it.
                    if ("de".equalsIgnoreCase(xpp.getName().trim())) {

                        parsedValues.put("de", "");
                        inDeValue = true;
                    } else if ("ErrMsg".equalsIgnoreCase(xpp.getName().trim())) { // error
                       
                        // ErrMsg text is stored under its own tag name, and an empty element
                        // stores "".
                        lastTagName.delete(0, lastTagName.length());
                        sTag = xpp.getName();
                       
                        lastTagName.insert(0, sTag);
                        eventType = xpp.next();
                        isErrTag = true;
                        
                        if (eventType == XmlPullParser.TEXT) {
                            String val = xpp.getText();
                            if (val == null) {
                                val = "";
                            }
                           
                            parsedValues.put(lastTagName.toString(), val);
                        } else if (eventType == XmlPullParser.END_TAG) {
                            parsedValues.put(lastTagName.toString(), "");
                        }

                    } else if ("mt1".equalsIgnoreCase(xpp.getName().trim())) {
                        // Each mt1 starts a fresh record buffer; currentField is reset at the
                        // closing mt1, not here.
                        inMt1 = true;
                        sbRecord = new StringBuffer();
                        sbRecord.append("");
                        
                    } else if (inDeValue == true && inMt1 == true && isErrTag == false) {
                       
                        lastTagName.delete(0, lastTagName.length());
                        sTag = xpp.getName();
                        
                        // Fields must come in order t1 to t7 with exact, case-sensitive names. A
                        // tag that is not the next expected one is skipped and does not advance
                        // currentField.
                        if (currentField < NO_OF_TAGS && sTags[currentField].equals(sTag)) {
                           
                            eventType = xpp.next();
                            String val = "";
                            if (eventType == XmlPullParser.TEXT) {
                                // Values are HTML-encoded because they go straight into the XML
                                // reply; an empty element leaves val as "".
                                val = TextUtils.htmlEncode(xpp.getText());
                            }
                           
                            // Only t1 to t5 are mapped, and t6 and t7 advance currentField without
                            // adding output. For example, <mt1><t1>X</t1><t2>10</t2></mt1> yields
                            // <data><TrxDate>X</TrxDate><TrxAmount>10</TrxAmount></data>.
                            if (currentField == 0) { 
                                sbRecord.append("<TrxDate>" + val + "</TrxDate>");
                            } else if (currentField == 1) { 
                                sbRecord.append("<TrxAmount>" + val + "</TrxAmount>");
                            } else if (currentField == 2) {
                                sbRecord.append("<TrxType>" + val + "</TrxType>");
                            } else if (currentField == 3) { 
                                sbRecord.append("<MerchantInvoice>" + val + "</MerchantInvoice>");
                            } else if (currentField == 4) {
                                sbRecord.append("<VoucherNo>" + val + "</VoucherNo>");
                            }
                           
                            ++currentField;
                        } 

                    }
                    
                    break;
                }  
                case XmlPullParser.END_TAG: {
                    
                    // A closing mt1 completes one record: it is appended as a data element and
                    // counted, and the field position returns to t1.
                    if (isErrTag == false && inMt1 == true && "mt1".equalsIgnoreCase(xpp.getName().trim())) {
                        inMt1 = false;
                       
                        ++this.recordCount;
                        
                        this.records += "<data>" + sbRecord.toString() + "</data>";
                        currentField = 0;
                       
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
       
        // status is never assigned, so this returns an empty string; failures show up only as
        // exceptions.
        return status;
    }


}
