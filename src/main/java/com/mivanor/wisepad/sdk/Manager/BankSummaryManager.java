/*
 * Requests a bank summary for one date from the gateway over SOAP and reports the outcome to a
 * Handler as a small XML string. requestBankSummary stores the session token in the shared static
 * GatewayConfig.merchantId, builds a SOAP 1.2 envelope whose p1 element carries an escaped inner
 * de document, and calls the inherited start(). onResponse gets the reply text and an error
 * string. It runs parseEnvelope to pull and decode the wm37Result text, then parseBankSummary to
 * read ErrMsg, t1, t2 and t3 into the results map. Both success and failure end in one Message
 * whose bundle holds a ResultElement under the key "response".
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

public final class BankSummaryManager extends AsyncSoapTask
{
	/**
	 * Written by both parsers and read by onResponse; it is cleared before each parse stage so
	 * keys from the envelope pass do not mix with keys from the inner document.
	 */
	private HashMap<String, String> results = new HashMap<String, String>();
	private Context context = null;
	private Handler handler = null;
	
	public BankSummaryManager(Context ctx, Handler handler)
	{
		super(ctx);
		this.context = ctx;
		this.handler = handler;
	}

	
	public final void requestBankSummary(String referenceId, String sessionToken, String date) throws Exception
	{
		// Set before the de block is built, because the mt1 t3 entry reads
		// GatewayConfig.merchantId rather than the parameter; the value is static and seen by any
		// other code reading GatewayConfig.
		GatewayConfig.merchantId = sessionToken;
		requestStarted = true;
		StringBuffer gatewayData = new StringBuffer("");
		String de = "";

		//build mt3
		String mt3 = "<mt3>";
		// mt3 stays plain XML here and goes whole through Codec.process with arguments 2,1 into
		// mt2/t1; the date is inserted as given, without escaping.
		mt3 += "<t1>" + GatewayConfig.customerId + "</t1>";
		mt3 += "<t2>" + date + "</t2>";
		mt3 += "<t3>Cheque</t3>";
		mt3 += "</mt3>";
		
		gatewayData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		gatewayData.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		gatewayData.append("<soap12:Body>");
		gatewayData.append("<wm37 xmlns=\"MSWIPEGATEWAY\">");
		// the inner document is sent already escaped inside p1
		de = "&lt;de&gt;";
		de += "&lt;mt1&gt;";
		de += "&lt;t1&gt;" + Codec.process(referenceId, 1, 1) + "&lt;/t1&gt;";
		de += "&lt;t2&gt;" + Codec.process("VER3.0.0", 1, 1) + "&lt;/t2&gt;";
		de += "&lt;t3&gt;" + Codec.process(GatewayConfig.merchantId, 1, 1) + "&lt;/t3&gt;";
		de += "&lt;/mt1&gt;";
		de += "&lt;mt2&gt;";
		de += "&lt;t1&gt;" + Codec.process(mt3, 2, 1) + "&lt;/t1&gt;";
		de += "&lt;/mt2&gt;";
		de += "&lt;/de&gt;";
		gatewayData.append("<p1>");
		gatewayData.append(de);
		gatewayData.append("</p1>");
		gatewayData.append("</wm37>");
		gatewayData.append("</soap12:Body>");
		gatewayData.append("</soap12:Envelope>");
		
		//set data
		hasRequestBody = true;
		// Both inherited fields are set before start() so the call that follows has this envelope
		// in place.
		requestBody = gatewayData.toString();
		
		//execute
		start();
	}
	
	@Override
	protected final void onResponse(String response, String error)
	{
		Message msg = new Message();
		Bundle bundle = new Bundle();
		String xml = "";
		
		// An empty error string means the transport call succeeded; error is dereferenced
		// directly, so it must not be null.
		if(error.length() == 0)
		{
			try
			{
				//parse xml
				results.clear();
				// Each stage overwrites error, and a nonempty value at any stage skips the later
				// stages and falls through to the False result.
				error = parseEnvelope(response);
				if(error.length() == 0)
				{
					String TxMessage = results.get("TxMessage");
					if(TxMessage == null)
						error = "Invalid response from the MSwipe server, please try  again.";
					else
					{
						results.clear();
						error = parseBankSummary(TxMessage);
						if(error.length() == 0)
						{
							String noRecords = results.get("de");
							if(noRecords == null)
								error = "Invalid response from the MSwipe server, please try  again.";
							else
							{
								String ErrMsg = results.get("ErrMsg");
								// An ErrMsg element turns the reply into an error: empty text
								// counts as an invalid reply, "record not found" in any case
								// becomes the no-summary message, and other text is passed on
								// unchanged. With no ErrMsg, error stays empty and the success
								// branch runs.
								if(ErrMsg != null)
								{
									if(ErrMsg.length() == 0)
										error = "Invalid response from the MSwipe server, please try  again.";
									else
									{
										if(ErrMsg.equalsIgnoreCase("record not found"))
											error = "No bank summary found on the MSwipe server, please check the date and try again.";
										else
											error = ErrMsg;
									}
								}
							}
						}
					}
				}
			}
			catch(Exception ex)
			{
				// Any exception from either parser, including a malformed reply, is replaced by
				// this fixed message.
				error = "Error in processing bank  summary, please try again later.";
				ex.printStackTrace();
			}
		}
		if(error.length() > 0)
		{	//generate error
			xml = "<ResultElement>";
			xml += "<status>";
			xml += "False";
			xml += "</status>";
			xml += "<ErrMsg>";
			// HTML-encoding keeps characters such as < or & in server text from breaking the
			// result XML.
			xml += TextUtils.htmlEncode(error);
			xml += "</ErrMsg>";
			xml += " </ResultElement>";
		}
		else
		{
			//generate xml
			xml = "<ResultElement>";
			xml += "<status>";
			xml += "True";
			xml += "</status>";
			//bank sale
			xml += "<BankSaleAmount>";
			// The inner t2 and t3 become sale amount and count; a missing tag yields an empty
			// element rather than an error.
			String bankSaleAmount = results.get("t2");
			if(bankSaleAmount == null)
				bankSaleAmount = "";
			xml += bankSaleAmount;
			xml += "</BankSaleAmount>";
			xml += "<BankSaleCount>";
			String bankSaleCount = results.get("t3");
			if(bankSaleCount == null)
				bankSaleCount = "";
			xml += bankSaleCount;
			xml += "</BankSaleCount>";
			xml += "</ResultElement>";
		}
		// what is 0 in both branches, so the receiver tells success from failure by the status
		// element.
		msg.what = 0;
		bundle.putString("response", xml);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	/**
	 * Scans the SOAP reply only up to the first wm37Result start tag, reads the text right after
	 * it, and stops. Returns a server error message, or an empty string with the decoded text
	 * stored under TxMessage.
	 */
	private String parseEnvelope(String in) throws Exception
	{
		//<wm37Result>
		XmlPullParser parser = Xml.newPullParser();
		String ErrMsg = "";
		
		try
		{
			parser.setInput(new StringReader(in));
			
			int event = parser.getEventType();
			boolean done = false;
			while(done != true)
			{
				switch(event)
				{
					case XmlPullParser.END_DOCUMENT:
						done = true;
						break;
					case XmlPullParser.START_TAG:
						String startTag = parser.getName().trim();
						if("wm37Result".equalsIgnoreCase(startTag))
						{
							String data = "";
							event = parser.next();
							if(event == XmlPullParser.TEXT)
								data = parser.getText();
							// a leading "false" marks an error message following the status
							StringBuffer status = new StringBuffer("");
							// Example: for "false,Session expired" the first five characters are
							// "false", so ErrMsg is the text from index 6, skipping one separator:
							// "Session expired". Text shorter than five characters leaves status
							// empty and is sent to decoding.
							for(int i = 0; i < 5 && data.length() >= 5; i++)
								status.append(data.charAt(i));
							if(status.toString().equalsIgnoreCase("false"))
								ErrMsg = data.substring(6);
							else
							{
								//bank summary
								try
								{
									// A null decode result is stored as empty, and a decode
									// exception becomes a fixed error instead of propagating.
									data = Codec.process(data, 2, 0);
									if(data == null)
										data = "";
									results.put("TxMessage", data);
								}
								catch(Exception e)
								{
									ErrMsg = "Data decryption error.";
								}
							}
							done = true;
						}
						break;
					default:
						break;
				}
				// The guard keeps next() from being called again once END_DOCUMENT is reached.
				if(event != XmlPullParser.END_DOCUMENT)
					event = parser.next();
			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		return ErrMsg;
	}
	
	/**
	 * After a de start tag, the text of each ErrMsg, t1, t2 or t3 element is stored under its tag
	 * name, and an element with no text is stored as empty. These names match case-sensitively,
	 * unlike the de check, and a repeated tag overwrites the earlier value. The returned string
	 * stays empty; server errors reach onResponse through the ErrMsg key.
	 */
	private String parseBankSummary(String in) throws Exception
	{
		XmlPullParser parser = Xml.newPullParser();
		String ErrMsg = "";
		boolean foundMT1 = false;
		String[] field = {"ErrMsg", "t1", "t2", "t3"};
		
		try
		{
			parser.setInput(new StringReader(in));
			
			// START_TAG only seeds the loop; the first next() reads the real first event.
			int event = XmlPullParser.START_TAG;
			while(event != XmlPullParser.END_DOCUMENT)
			{
				event = parser.next();
				switch(event)
				{
					case XmlPullParser.START_DOCUMENT:
					case XmlPullParser.END_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String startTag = parser.getName().trim();
						if("de".equalsIgnoreCase(startTag))
						{
							foundMT1 = true;
							results.put("de", "");
							break;
						}
						if(foundMT1 == true)
						{
							String name = parser.getName();
							for(int i = 0; i < field.length; i++)
							{
								if(field[i].equals(name) == true)
								{
									event = parser.next();
									if(event == XmlPullParser.TEXT)
									{
										String text = parser.getText();
										if(text == null)
											text = "";
										results.put(name, text);
									}
									else if(event == XmlPullParser.END_TAG)
										results.put(name, "");
									break;
								}  //if()
							} // for()
						} //if()
						break;
					case XmlPullParser.END_TAG:
						break;
				}
			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		return ErrMsg;
	}
}
