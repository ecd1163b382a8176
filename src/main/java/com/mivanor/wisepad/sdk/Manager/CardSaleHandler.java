/*
 * Builds cash and cheque sale requests, sends them through the inherited sendRequest, and turns
 * the server's reply into a small ResultElement XML string for the caller. Each send method
 * assembles a zz payload, stores the session token in the static GatewayConfig.merchantId, and
 * wraps a Codec-encoded header and payload in a d envelope. The reply comes back through
 * handleResponse, which calls decryptResponse and then parseResponse. Those three methods share
 * the responseValues map. Results reach the caller only as a Message posted to the Handler given
 * to the constructor.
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

public final class CardSaleHandler extends BaseTransaction
{
	private Context context = null;
	/**
	 * Receives exactly one Message per handleResponse call, with what set to 0 and the result XML
	 * stored under the "response" key.
	 */
	private Handler handler = null;
	/**
	 * Success fields come from tags a to e of a successful reply and are echoed in the True
	 * ResultElement; a later failed reply does not reset them.
	 */
	private String invoiceNo = "";
	private String merchantId = ""; 	
	private String terminalId = "";
	private String voucherNo = "";
	private String transactionDate = "";
	/**
	 * Scratch map shared by the response methods: it first holds the decoded body under
	 * "TxMessage", then is cleared and refilled with the tags parseResponse reads.
	 */
	private HashMap<String,String> responseValues = new HashMap<String,String>();
	
	public CardSaleHandler(Context context,Handler handler)
	{
		super(context);
		
		this.context = context;
		this.handler = handler;
	}

	/**
	 * Fire-and-forget: nothing is returned here, and the outcome arrives later through
	 * handleResponse.
	 */
	public void sendCashSale(final String referenceId,final String sessionToken,final String receipt,final String phoneNo, final String email,
			final String amount,final String notes) throws Exception
	{
		String transactionText = "";
		String xmlTransactionText = "";
		
		// This must run before the header is built, because the header reads the token back from
		// the static config, so it also affects any other request that reads that config.
		GatewayConfig.merchantId = sessionToken;
		
		// User-supplied values are XML-escaped before insertion, while config values are inserted
		// as they are; a cash sale leaves h, i and j empty.
		xmlTransactionText +=  "<zz>";
		xmlTransactionText +=  "<a>" + GatewayConfig.customerId + "</a>";
		xmlTransactionText +=  "<b>" + CardSaleProcessor.escapeXml(receipt) + "</b>"; 
		// The dial code is prefixed with no separator, so dialCode "44" and phoneNo "7000" give
		// "447000".
		xmlTransactionText +=  "<c>" + GatewayConfig.dialCode + CardSaleProcessor.escapeXml(phoneNo) + "</c>";
		xmlTransactionText +=  "<d>" + CardSaleProcessor.escapeXml(email) + "</d>"; 
		xmlTransactionText +=  "<e>" + CardSaleProcessor.escapeXml(amount) + "</e>";
		xmlTransactionText +=  "<f>" + CardSaleProcessor.escapeXml(notes) + "</f>";
		xmlTransactionText +=  "<g>Cash</g>";
		xmlTransactionText +=  "<h></h>"; //empty
		xmlTransactionText +=  "<i></i>"; //empty
		xmlTransactionText +=  "<j></j>"; //empty
		xmlTransactionText +=  "</zz>";
		
		// header fields are encoded with mode 1, the payload with mode 2
		transactionText += "<d act=\"wm4\">";
		transactionText += "<a>";
		transactionText += "<b>" + Codec.process(referenceId, 1, 1) + "</b>";
		transactionText += "<c>" + Codec.process("VER3.0.0", 1, 1) + "</c>";
		transactionText += "<d>" + Codec.process(GatewayConfig.merchantId, 1, 1) + "</d>";
		transactionText += "</a>";
		// The whole zz payload is encoded only after it is complete. Request encoding passes 1 as
		// the third Codec argument, while reply decoding passes 0.
		transactionText += "<b><c>" + Codec.process(xmlTransactionText, 2, 1) + "</c></b>";
		transactionText += "</d>";
		
		sendRequest(transactionText);
	}
	
	/**
	 * Same envelope and payload shape as sendCashSale, except that g is "Cheque" and the cheque
	 * date and number fill h and i.
	 */
	public void sendChequeSale(final String referenceId,final String sessionToken,final String receipt,final String phoneNo, final String email,
			final String amount,final String notes,final String chequeDate,final String chequeNo) throws Exception
	{
		String transactionText = "";
		String xmlTransactionText = "";
		
		GatewayConfig.merchantId = sessionToken;
		
		xmlTransactionText +=  "<zz>";
		xmlTransactionText +=  "<a>" + GatewayConfig.customerId + "</a>";
		xmlTransactionText +=  "<b>" + CardSaleProcessor.escapeXml(receipt) + "</b>"; 
		xmlTransactionText +=  "<c>" + GatewayConfig.dialCode + CardSaleProcessor.escapeXml(phoneNo) + "</c>";
		xmlTransactionText +=  "<d>" + CardSaleProcessor.escapeXml(email) + "</d>"; 
		xmlTransactionText +=  "<e>" + CardSaleProcessor.escapeXml(amount) + "</e>";
		xmlTransactionText +=  "<f>" + CardSaleProcessor.escapeXml(notes) + "</f>";
		xmlTransactionText +=  "<g>Cheque</g>";
		xmlTransactionText +=  "<h>" + CardSaleProcessor.escapeXml(chequeDate) + "</h>";
		xmlTransactionText +=  "<i>" + CardSaleProcessor.escapeXml(chequeNo) + "</i>";
		xmlTransactionText +=  "<j></j>"; //empty
		xmlTransactionText +=  "</zz>";
		
		// header fields are encoded with mode 1, the payload with mode 2
		transactionText += "<d act=\"wm4\">";
		transactionText += "<a>";
		transactionText += "<b>" + Codec.process(referenceId, 1, 1) + "</b>";
		transactionText += "<c>" + Codec.process("VER3.0.0", 1, 1) + "</c>";
		transactionText += "<d>" + Codec.process(GatewayConfig.merchantId, 1, 1) + "</d>";
		transactionText += "</a>";
		transactionText += "<b><c>" + Codec.process(xmlTransactionText, 2, 1) + "</c></b>";
		transactionText += "</d>";
		
		sendRequest(transactionText);
	}
	
	@Override
	public void handleResponse(final String responseXmlText, String errorCode)
	{
		super.handleResponse(responseXmlText, errorCode);
		
		Message messageObj = new Message();
		Bundle bundle = new Bundle();
		String errorMessage = errorCode; //Update with incoming error code
		String responseMessage = "";
		
		// A non-empty errorCode from the transport skips all decoding and goes straight to the
		// False result.
		if(errorMessage.length() == 0)
		{
			try 
    		{    			
				// Clearing first stops a TxMessage left from an earlier reply from being taken for
				// this one.
				responseValues.clear();
				errorMessage = decryptResponse(responseXmlText);
				
				if(errorMessage.length() == 0)
				{
					String transactionText = responseValues.get("TxMessage");
    				
					// Null here means decryptResponse took the "false" branch with nothing after
					// the prefix: for example, "false:" yields an empty error text and stores no
					// TxMessage.
					if(transactionText ==  null)
					{
						errorMessage = "Invalid response from the MSwipe server, please try  again.";
					}
					else
					{
						// Cleared again so that only the tags parsed from this body remain.
						responseValues.clear();
						errorMessage = parseResponse(transactionText);
					
    					if(errorMessage.length() == 0)
    					{
    						String tempData = null;
    						
    						// The "zz" key exists only if the decoded body contained a zz element.
    						tempData = responseValues.get("zz");
    						
    						if(tempData ==  null)
    						{
    							errorMessage = "Invalid response from the MSwipe server, please try  again.";
    						}
    						else
    						{
    							// An ErrMsg tag takes priority over any data tags. An empty ErrMsg
    							// is replaced by the generic text so that the result still reports
    							// failure.
    							tempData = responseValues.get("ErrMsg");
    							
    							if(tempData !=  null)
    							{
    								errorMessage = (tempData.length() == 0 ? "Invalid response from the MSwipe server, please try  again." : tempData);	
    							}
    							else
    							{
    								//Success
    								invoiceNo = (responseValues.get("a") == null ? "" : responseValues.get("a"));
    								// Any of tags a to e that is missing becomes an empty string
    								// rather than null.
    								merchantId = (responseValues.get("b") == null ? "" : responseValues.get("b"));
    								terminalId = (responseValues.get("c") == null ? "" : responseValues.get("c"));
    								voucherNo =  (responseValues.get("d") == null ? "" : responseValues.get("d"));
    								transactionDate =  (responseValues.get("e") == null ? "" : responseValues.get("e"));
    							}
    						}
    					}
					}
				}
			}
			catch (Exception exception) 
			{
				// Any exception from decoding or parsing, including the one rethrown by
				// decryptResponse, ends up as this fixed message, and its details are dropped.
				errorMessage = "Error in processing Card Sale.";
			}
		}
		
		if(errorMessage.length() > 0)
		{
			responseMessage += "<ResultElement><status>False</status>";
			// Only the error text is HTML-encoded; the success values below are inserted as they
			// are.
			responseMessage += "<ErrMsg>" + TextUtils.htmlEncode(errorMessage) + "</ErrMsg> ";
			responseMessage += "</ResultElement>";
		}
		else
		{
			responseMessage += "<ResultElement><status>True</status>";
			responseMessage += "<InvoiceNo>" + invoiceNo + "</InvoiceNo>";
			responseMessage += "<MID>" + merchantId + "</MID>";
			responseMessage += "<TID>" + terminalId + "</TID>";
			responseMessage += "<VoucherNo>" + voucherNo + "</VoucherNo>";
			responseMessage += "<Date>" + transactionDate + "</Date>";
			responseMessage += "</ResultElement>";
		}
		
		// Both outcomes use what 0, so the receiver must read the status element to tell success
		// from failure.
		messageObj.what = 0;
		bundle.putString("response", responseMessage);
		messageObj.setData(bundle);
		handler.sendMessage(messageObj);
	}

	/**
	 * Returns an error string; an empty string means the decoded body was stored under
	 * "TxMessage".
	 */
	private String decryptResponse(String responseText) throws Exception 
	{
		String errorMessage = "";
		
		try 
		{
			String incomingText = responseText;
			StringBuffer stringBuffer = new StringBuffer();
			String decyptedText = null;
			// The first five characters are copied only when the text has at least five. Otherwise
			// the buffer stays empty and the text goes to the decoder. "false|Bad token" yields
			// "Bad token" after skipping six characters. Exactly "false" makes substring(6) throw,
			// and handleResponse reports that as a processing error.
			for(int characterIndex=0;characterIndex<5;characterIndex++)
			{
				if(incomingText.length() >= 5)
					stringBuffer.append(incomingText.charAt(characterIndex));
				else
					break;
			}
			
			// a response starting with "false" carries the error text after the prefix
			if(stringBuffer.toString().equalsIgnoreCase("false"))
				errorMessage = incomingText.substring(6); 
			else
			{
				try
				{
					// A decode failure becomes "Data decryption error." instead of propagating. A
					// null result is stored as "", so TxMessage is still present.
					decyptedText = Codec.process(incomingText, 2, 0);
					responseValues.put("TxMessage", (decyptedText == null ? "" : decyptedText));
				}
				catch (Exception exception) 
				{
					errorMessage = "Data decryption error.";
				}
			}
		}
		catch (Exception exception) 
		{
			// Exceptions are rethrown after logging, so handleResponse's catch decides the
			// message.
			exception.printStackTrace();
			throw exception;
		}
		
		return errorMessage;
	}

	/**
	 * Copies the text of selected tags into responseValues. Tags are read only from the first zz
	 * start tag onward. For "<zz><a>12</a><d/></zz>", this gives zz="", a="12" and d="".
	 */
	private String parseResponse(final String decryptedText) throws Exception
	{
		XmlPullParser xmlPullParser = Xml.newPullParser();
		String errorText = "";
		int eventType = XmlPullParser.START_DOCUMENT;
		boolean readTag = false;
		String tagName = null;
		int tagCount = 0;
		String tagValue = "";
		// The names here are matched case-sensitively, while zz is matched ignoring case.
		String [] allTags = {"ErrMsg", "a","b","c","d","e"};
		
		try 
		{
			xmlPullParser.setInput(new StringReader(decryptedText));
			
			while(eventType!=XmlPullParser.END_DOCUMENT)
 			{
				switch(eventType)
				{
				case XmlPullParser.START_TAG:
					
					tagName = xmlPullParser.getName().trim();
					
					// Once set, readTag stays true for the rest of the document, so matching tags
					// after the closing zz are also captured.
					if("zz".equalsIgnoreCase(tagName))
					{
						readTag = true;
						responseValues.put("zz", "");
					}
					
					tagName = xmlPullParser.getName();
					
					if(readTag)
					{
						for(tagCount=0;tagCount<allTags.length;tagCount++)
						{
							if(allTags[tagCount].equals(tagName))
							{
								// Steps onto the tag's content: text is stored, an immediate end
								// tag stores "", and anything else stores nothing.
								eventType = xmlPullParser.next();
								
								if(eventType == XmlPullParser.TEXT)
								{
									tagValue = xmlPullParser.getText();
									responseValues.put(tagName, (tagValue == null ? "" : tagValue));
								}
								else if(eventType == XmlPullParser.END_TAG)
								{
									responseValues.put(tagName, "");
								}
								
								break;
							}
						}
					}
					
					break;
					
				case XmlPullParser.END_TAG:
					break;
					
				default:
					break;
				}
				
				// After a captured tag this moves past its text, so the text is never examined as
				// a separate event.
				eventType =  xmlPullParser.next();
			}
		} 
		catch (IOException exception) 
		{
			exception.printStackTrace();
			throw exception;
		}
		catch (Exception exception) 
		{
			exception.printStackTrace();
			throw exception;
		}
		
		// Always the empty initial value; parse failures surface only as exceptions.
		return errorText;
	}
}
