/*
 * Requests the card sale history for the configured customer from the gateway over SOAP and
 * reports it to a Handler as XML, one data element per record. requestCardSaleHistory stores the
 * session token in the shared static GatewayConfig.merchantId, places an escaped inner de document
 * in p1 of a wm33 call, and calls start(). onResponse decodes the wm33Result text through
 * parseEnvelope. parseCardSaleHistory then turns each mt1 record into a data element appended to
 * historyXml and counted in recordCount. The result is wrapped in de and ResultElement, or becomes
 * a False status with ErrMsg, and is sent in one Message under the key "response".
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

public final class CardSaleHistoryManager2 extends AsyncSoapTask
{
	private HashMap<String, String> results = new HashMap<String, String>();
	/**
	 * Only parseCardSaleHistory increments it, once per closed mt1 record; onResponse treats zero
	 * as an empty history.
	 */
	private int recordCount = 0;
	/**
	 * Holds the concatenated data elements built by parseCardSaleHistory; onResponse wraps it in
	 * de on success.
	 */
	private String historyXml = "";
	private Context context = null;
	private Handler handler = null;
	
	public CardSaleHistoryManager2(Context ctx, Handler handler)
	{
		super(ctx);
		this.context = ctx;
		this.handler = handler;
	}

	
	public final void requestCardSaleHistory(String referenceId, String sessionToken) throws Exception
	{
		// Must be set before the de block, since mt1 t3 reads GatewayConfig.merchantId rather than
		// the parameter; the static value is shared with other readers.
		GatewayConfig.merchantId = sessionToken;
		requestStarted = true;
		StringBuffer gatewayData = new StringBuffer("");
		String de = "";

		//build mt3
		String mt3 = "<mt3>";
		mt3 += "<t1>" + GatewayConfig.customerId + "</t1>";
		// Only the customer id is filled in mt3; t2 and t3 are sent empty.
		mt3 += "<t2></t2>";
		mt3 += "<t3></t3>";
		mt3 += "</mt3>";
		
		//add mt1,mt2
		gatewayData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		gatewayData.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		gatewayData.append("<soap12:Body>");
		gatewayData.append("<wm33 xmlns=\"MSWIPEGATEWAY\">");
		// the inner document is sent already escaped inside p1
		de = "&lt;de&gt;";
		de += "&lt;mt1&gt;";
		de += "&lt;t1&gt;" + Codec.process(referenceId, 1, 1) + "&lt;/t1&gt;";
		de += "&lt;t2&gt;" + Codec.process("VER3.0.0", 1, 1) + "&lt;/t2&gt;";
		de += "&lt;t3&gt;" + Codec.process(GatewayConfig.merchantId, 1, 1) + "&lt;/t3&gt;";
		de += "&lt;/mt1&gt;";
		de += "&lt;mt2&gt;";
		// The plain mt3 XML goes through Codec.process with arguments 2,1, unlike the 1,1 used for
		// the mt1 values.
		de += "&lt;t1&gt;" + Codec.process(mt3, 2, 1) + "&lt;/t1&gt;";
		de += "&lt;/mt2&gt;";
		de += "&lt;/de&gt;";
		gatewayData.append("<p1>");
		gatewayData.append(de);
		gatewayData.append("</p1>");
		gatewayData.append("</wm33>");
		gatewayData.append("</soap12:Body>");
		gatewayData.append("</soap12:Envelope>");
		
		//set data
		hasRequestBody = true;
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
		
		if(error.length() == 0)
		{
			try
			{
				//parse xml
				results.clear();
				// Each stage overwrites error, and any nonempty value skips the rest and yields
				// the False result.
				error = parseEnvelope(response);
				if(error.length() == 0)
				{
					String TxMessage = results.get("TxMessage");
					if(TxMessage == null)
						error = "Invalid response from the MSwipe server, please try  again.";
					else
					{
						results.clear();
						error = parseCardSaleHistory(TxMessage);
						if(error.length() == 0)
						{
							String noRecords = results.get("de");
							if(noRecords == null)
								error = "Invalid response from the MSwipe server, please try  again.";
							else
							{
								String ErrMsg = results.get("ErrMsg");
								if(ErrMsg != null)
								{
									if(ErrMsg.length() == 0)
										error = "Invalid response from the MSwipe server, please try  again.";
									else
									{
										// Empty ErrMsg text counts as an invalid reply, and
										// "record not found" in any case maps to the no-history
										// message. Other text is passed through.
										if(ErrMsg.equalsIgnoreCase("record not found"))
											error = "No card sale history found on the MSwipe server.";
										else
											error = ErrMsg;
									}
								}
								else if(recordCount == 0) //found no records
									error = "No card sale history found on the MSwipe server.";
								else
								{
									// Example: two records give
									// <de><data>…</data><data>…</data></de>, which becomes the
									// whole success body inside ResultElement; unlike the error
									// branch, no status element is added.
									historyXml = "<de>" + historyXml + "</de>";
									error = "";
								}
							}
						}
					}
				}
			}
			catch(Exception ex)
			{
				// Any parser exception, including malformed XML, is replaced by this fixed
				// message.
				error = "Error in processing card sale history, please try again.";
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
			// HTML-encoding keeps characters such as < or & from the server from breaking the
			// result XML.
			xml += TextUtils.htmlEncode(error);
			xml += "</ErrMsg>";
			xml += " </ResultElement>";
		}
		else
		{
			//generate xml
			xml = "<ResultElement>";
			xml += historyXml;
			xml += "</ResultElement>";
		}
		// what is 0 for success and failure alike; the content of the response string
		// distinguishes them.
		msg.what = 0;
		bundle.putString("response", xml);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	/**
	 * Scans only up to the first wm33Result start tag, reads the text right after it, and stops.
	 * Returns a server error message, or an empty string with the decoded text stored under
	 * TxMessage.
	 */
	private String parseEnvelope(String in) throws Exception
	{
		//<wm33Result>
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
						if("wm33Result".equalsIgnoreCase(startTag))
						{
							String data = "";
							event = parser.next();
							if(event == XmlPullParser.TEXT)
								data = parser.getText();
							// a leading "false" marks an error message following the status
							StringBuffer status = new StringBuffer("");
							// Example: "false,Bad token" has "false" as its first five characters,
							// so ErrMsg becomes the text from index 6, "Bad token". Text shorter
							// than five characters goes to decoding.
							for(int i = 0; i < 5 && data.length() >= 5; i++)
								status.append(data.charAt(i));
							if(status.toString().equalsIgnoreCase("false"))
								ErrMsg = data.substring(6);
							else
							{
								//card sale historys
								try
								{
									// A null decode result is stored as empty; a decode exception
									// becomes a fixed error rather than propagating.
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
	 * Three flags drive the parse. foundMT1 is set after de, foundinnerMt1 while inside an mt1,
	 * and foundErrMsg once an ErrMsg element is seen; after that, no further fields or records are
	 * collected. The returned string is empty on every path, and server errors reach onResponse
	 * through the ErrMsg key in results.
	 */
	private String parseCardSaleHistory(String in) throws Exception
	{
		historyXml = "";
		XmlPullParser parser = Xml.newPullParser();
		String ErrMsg = "";
		boolean foundMT1 = false;
		boolean foundErrMsg = false;
		historyXml = "";
		// Field tags must arrive in exactly this order; fieldCounter is the index of the next one
		// expected.
		String[] field = {"t1", "t2", "t3", "t4", "t5", "t6", "t7", "t8", "t9", "t10", "t11", "t12"};
		String transaction = "";
		int fieldCounter = 0;
		boolean foundinnerMt1 = false;
		
		try
		{
			parser.setInput(new StringReader(in));
			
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
						// ErrMsg is handled before the mt1 logic, so records completed before it
						// stay in historyXml, and later ones are dropped.
						if("ErrMsg".equalsIgnoreCase(startTag))
						{
							foundErrMsg = true;
							String name = parser.getName();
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
						}
						// An mt1 start begins a new record and discards any partial transaction
						// text.
						if("mt1".equalsIgnoreCase(startTag))
						{
							foundinnerMt1 = true;
							transaction = "";
						}
						// fields are taken in order, one per record
						if(foundMT1 == true && foundinnerMt1 == true && foundErrMsg == false)
						{
							String name = parser.getName();
							// A tag is taken only if it is the next expected name. Example: if t1
							// is followed by t3, t3 fails the match against field[1] and is
							// skipped. Every later field in that record is skipped too, because
							// the counter stays at 1 until the record closes. Once the counter
							// reaches 12, extra tags are ignored.
							if(fieldCounter < field.length && field[fieldCounter].equals(name) == true)
							{
								event = parser.next();
								String data = "";
								if(event == XmlPullParser.TEXT)
									data = TextUtils.htmlEncode(parser.getText());
								// The output tag is chosen by position, not by the source name: t1
								// maps to TrxDate and so on through t12, which maps to
								// TerminalMessage.
								if(fieldCounter == 0) //date
									transaction += "<TrxDate>" + data + "</TrxDate>";
								else if(fieldCounter == 1) //last 4 digits
									transaction += "<CardLastFourDigits>" + data + "</CardLastFourDigits>";
								else if(fieldCounter == 2) //amount
									transaction += "<TrxAmount>" + data + "</TrxAmount>";
								else if(fieldCounter == 3) //Trx Type
									transaction += "<TrxType>" + data + "</TrxType>";
								else if(fieldCounter == 4) //Trx Notes
									transaction += "<TrxNotes>" + data + "</TrxNotes>";
								else if(fieldCounter == 5)
									transaction += "<MerchantInvoice>" + data + "</MerchantInvoice>";
								else if(fieldCounter == 6)
									transaction += "<StanNo>" + data + "</StanNo>";
								else if(fieldCounter == 7)
									transaction += "<VoucherNo>" + data + "</VoucherNo>";
								else if(fieldCounter == 8)
									transaction += "<AuthNo>" + data + "</AuthNo>";
								else if(fieldCounter == 9)
									transaction += "<RRNo>" + data + "</RRNo>";
								else if(fieldCounter == 10)
									transaction += "<TrxStatus>" + data + "</TrxStatus>";
								else if(fieldCounter == 11)
									transaction += "<TerminalMessage>" + data + "</TerminalMessage>";
								fieldCounter++;
							}
						}
						break;
					case XmlPullParser.END_TAG:
						// Closing an mt1 commits the record even if fewer than twelve fields
						// matched. It also resets fieldCounter, so the next record starts again at
						// t1.
						if(foundErrMsg == false && foundinnerMt1 == true && "mt1".equalsIgnoreCase(parser.getName().trim()))
						{
							foundinnerMt1 = false;
							this.recordCount++;
							historyXml += "<data>"; 
							historyXml += transaction;
							historyXml += "</data>"; 
							fieldCounter = 0;
						}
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
