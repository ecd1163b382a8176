/*
 * Sends a card sale, or a refund when isRefund is set, to the gateway and turns the reply into a
 * ResultElement XML string posted to the caller's Handler. sendSale stores the session token and
 * reference id in the static GatewayConfig fields, builds a nested XML request and passes it to
 * the inherited sendRequest. The reply arrives later in handleResponse. There, decryptResponse
 * stores the decoded payload under TxMessage, and then parseResultXml reads the fields inside its
 * zz element; both stages share the parsedFields map. Any error text, whether from transport, the
 * gateway or parsing, produces a status False element instead of the field values.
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

public final class CardSaleFetcher extends BaseTransaction {

	private boolean enabled = false;
	/**
	 * Chooses the act attribute of the next request: false gives one value and true the other. It
	 * is read on every send, so callers set it before calling sendSale.
	 */
	public boolean isRefund = false;
	/**
	 * Holds the tag values of a reply. Both parse stages clear and refill it, so after
	 * handleResponse it keeps only the inner fields of the latest reply.
	 */
	private HashMap<String, String> parsedFields = new HashMap<String, String>();
	private Context context = null;
	/**
	 * Receives one Message per reply, with what 0 and the result XML under the "response" key.
	 */
	Handler handler = null;

    public CardSaleFetcher(Context context, Handler handler) {
        super(context);
        this.context = context;
        this.handler = handler;
	}

    public final void sendSale(String referenceId, String sessionToken, String trxDate, String amount, String last4Digits) throws Exception {
       
        // Written to shared static state before the request is built, because merchantId is read
        // back below for the header; any other code reading GatewayConfig sees these new values.
        GatewayConfig.merchantId = sessionToken;
        GatewayConfig.deviceSerial = referenceId;
        
        // Caller values in the inner payload are entity-encoded, so an amount such as "5<6" is
        // sent as "5&lt;6". A null value stays null and is concatenated as the text "null".
        String reqdata = "<zz><a>" + GatewayConfig.customerId + "</a><b>" + xmlText(last4Digits) + "</b>";
        reqdata += "<c>" + xmlText(amount) + "</c><d>" + xmlText(trxDate) + "</d>";
        reqdata += "</zz>";
        
        StringBuffer buffer = new StringBuffer();
        
        if (!isRefund) {
            buffer.append("<d act=\"wm17\"><a>");
        }
        
        else if (isRefund) {
            buffer.append("<d act=\"wm59\"><a>");
        }

        // The three header values pass through Codec.process with arguments 1,1, and the whole
        // inner payload below uses 2,1.
        buffer.append("<b>" + Codec.process(referenceId, 1, 1) + "</b>");
        buffer.append("<c>" + Codec.process("VER3.0.0", 1, 1) + "</c>");
        buffer.append("<d>" + Codec.process(GatewayConfig.merchantId, 1, 1) + "</d>");
        buffer.append("</a>");
        buffer.append("<b><c>" + Codec.process(reqdata, 2, 1) + "</c></b>");
        buffer.append("</d>");

        // The reply to this request is delivered later through handleResponse.
        sendRequest(buffer.toString());
	}

	/**
	 * Entity-encodes text for embedding in XML and passes null through unchanged.
	 */
	private static String xmlText(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	@Override
	public final void handleResponse(String result, String error){
	    // The base class sees the reply first. An empty error string means the transport
	    // succeeded, and error must not be null because its length is read.
	    super.handleResponse(result,error);
		String response = error;
	    Message msg = new Message();
        Bundle bundle = new Bundle();

        if (error.length() == 0) {
            try {
                parsedFields.clear();
                
                // In stage one, a non-empty return is an error message; otherwise the decoded
                // payload is stored under TxMessage.
                if ((response = decryptResponse(result)).length() == 0) {
                    if ((response = parsedFields.get("TxMessage")) == null) {
                        response = "Invalid response from the PayRelay server, please try  again.";
                    } 
                    
                    else {
                        // Cleared so that TxMessage does not remain among the field values read
                        // below.
                        parsedFields.clear();
                        
                        if ((response = parseResultXml(response)).length() == 0) {
                            // The zz marker is present only when the payload has that element. A
                            // present ErrMsg is the gateway's error, and an empty one becomes the
                            // generic message; with no ErrMsg the empty response marks success.
                            if ((response = parsedFields.get("zz")) == null) {
                                response = "Invalid response from the PayRelay server, please try  again.";
                            } 
                            
                            else if ((response = parsedFields.get("ErrMsg")) != null) {
                                if (response.length() == 0) {
                                    response = "Invalid response from the PayRelay server, please try  again.";
                                }
                            } 
                            
                            else {
                                response = "";
                            }
                        }
                    }
                }
            } 
            
            catch (Exception e) {
                e.printStackTrace();
                // Any exception in either stage, including XML parse errors or a bad "false"
                // prefix, replaces the message with a fixed card-sale error.
                response = "Error in processing Card Sale.";
            }
        }

        String xmlResponse = new String();
        
        // A non-empty response means failure; where the text came from the reply it was already
        // entity-encoded.
        if (response.length() > 0) {
            xmlResponse = "<ResultElement><status>False</status>";
            xmlResponse += "<ErrMsg>" + response + "</ErrMsg> ";
            xmlResponse += "</ResultElement>";
        } 
        
        else {
        	// Values were entity-encoded by parseResultXml, so they are embedded as they are, and
        	// missing tags become empty elements.
        	String trxDate = parsedFields.get("a") == null ? "" : parsedFields.get("a");
        	String standId = parsedFields.get("f") == null ? "" : parsedFields.get("f");
        	String vocherNo = parsedFields.get("g") == null ? "" : parsedFields.get("g");
        	String cardDetails = parsedFields.get("b") == null ? "" : parsedFields.get("b");
        	String amount = parsedFields.get("c") == null ? "" : parsedFields.get("c");
        	String authorCode = parsedFields.get("h") == null ? "" : parsedFields.get("h");
        	String refNo = parsedFields.get("i") == null ? "" : parsedFields.get("i");
        	xmlResponse = "<ResultElement><status>True</status>";
            xmlResponse += "<TrxDate>" + trxDate + "</TrxDate>";
            xmlResponse += "<StandId>" + standId + "</StandId>";
            xmlResponse += "<Voucherno>" + vocherNo + "</Voucherno>";
            xmlResponse += "<CardLast4Digits>" + cardDetails + "</CardLast4Digits>";
            xmlResponse += "<TrxAmt>" + amount + "</TrxAmt>";
            xmlResponse += "<AuthNo>" + authorCode + "</AuthNo>";
            xmlResponse += "<RRNO>" + refNo + "</RRNO>";
            xmlResponse += "</ResultElement>";
        }
        msg.what = 0;
        bundle.putString("response", xmlResponse);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

	/**
	 * Returns an error string, or an empty string after storing the decoded reply under TxMessage.
	 * If the first five characters match "false" in any case, the reply is a refusal, and the text
	 * after the five letters and one separator is returned, so "false:Card declined" yields "Card
	 * declined". Replies shorter than five characters leave the prefix empty and go to
	 * Codec.process. A bare "false" makes substring(6) throw, which reaches the caller's catch.
	 */
	private String decryptResponse(String in) throws Exception {

		String response = "";

		try {
			String decResponse = in;
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < 5 && decResponse.length() >= 5; i++) {
				buffer.append(decResponse.charAt(i));
			}

			if (buffer.toString().equalsIgnoreCase("false")) {
				response = xmlText(decResponse.substring(6));
			} else {
				try {
					// A failure in Codec.process here is reported as a message rather than thrown.
					decResponse = Codec.process(in, 2, 0);

					parsedFields.put("TxMessage", decResponse == null ? "" : decResponse);
				} catch (Exception e) {
					response = "Data decryption error.";
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return response;
	}

	/**
	 * Fills parsedFields from the payload and returns an empty string, or throws on error. Only
	 * start tags after the zz start tag count. zz matches in any case, but field names must match
	 * exactly, and a later tag with the same name overwrites an earlier one.
	 */
	private String parseResultXml(String responseContent) throws Exception {

		XmlPullParser parser = Xml.newPullParser();
		String response = "";

		String[] fieldNames = { "ErrMsg", "a", "b", "c", "d", "e", "f", "g", "h", "i","j"};

		try {
			parser.setInput(new StringReader(responseContent));

			String tagName;

			boolean responseReceived = false;

			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
				switch (event) {

				case XmlPullParser.START_TAG:

					tagName = parser.getName().trim();

					if ("zz".equalsIgnoreCase(tagName)) {
						parsedFields.put("zz", "");
						responseReceived = true;
					}

					else if (responseReceived) {
						tagName = parser.getName();
						for (int i = 0; i < fieldNames.length; i++) {
							if (fieldNames[i].equals(tagName)) {
								// The event after the start tag decides the value: text is stored
								// encoded, an immediate end tag stores an empty value, and a child
								// element stores nothing. The loop header then advances past this
								// consumed event.
								event = parser.next();
								if (event == XmlPullParser.TEXT) {
									String value = parser.getText();

									parsedFields.put(tagName,value == null ? "" : xmlText(value));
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
