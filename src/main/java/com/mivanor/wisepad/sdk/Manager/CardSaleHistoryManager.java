/*
 * Builds and sends a request for a merchant's card sale history, then turns the reply into one XML
 * string that is posted to a caller-supplied Handler. requestHistory overwrites the static
 * GatewayConfig.merchantId with the session token and nests an inner payload, encoded element by
 * element with Codec.process, as escaped text inside a SOAP 1.2 envelope. It then hands the
 * envelope to the inherited request task. onResponse reads the wm34Result text with
 * parseTxMessage, then reads the decoded inner document with parseHistory. Both parsers write into
 * the shared responseFields map, and parseHistory also builds historyXml and recordCount. The
 * result is always posted as a ResultElement: either status False with ErrMsg, or the collected
 * <data> records.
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

public final class CardSaleHistoryManager extends AsyncSoapTask {

	/**
	 * Scratch map filled by the two parsers. onResponse clears it before each parse, so keys from
	 * the outer reply never leak into the history lookup.
	 */
	private HashMap<String, String> responseFields = new HashMap<String, String>();
	private Context context = null;

	/**
	 * Running total of closed <mt1> records. parseHistory adds to it but never clears it, and
	 * onResponse uses zero to mean no history.
	 */
	private int recordCount = 0;
	/**
	 * One <data> element per record, rebuilt by parseHistory and wrapped in <de> by onResponse
	 * before it is sent.
	 */
	private String historyXml = "";
	private Handler responseHandler = null;

	public CardSaleHistoryManager(Context context, Handler handler) {
		super(context);
		this.context = context;
		this.responseHandler = handler;
	}

	public final void requestHistory(String referenceId, String sessionToken) throws Exception {

		GatewayConfig.merchantId = sessionToken;

		requestStarted = true;

		String trxPayLoad = "<mt3>";
		trxPayLoad += "<t1>" + GatewayConfig.customerId + "</t1>";
		trxPayLoad += "<t2>";
		trxPayLoad += "</t2>";
		trxPayLoad += "<t3>";
		trxPayLoad += "</t3>";
		trxPayLoad += "<t4>";
		trxPayLoad += "Cheque";
		trxPayLoad += "</t4>";
		trxPayLoad += "</mt3>";

		// Everything between <p1> and </p1> is written with &lt; and &gt; entities, so the inner
		// <de> document travels as text content of p1, not as child elements.
		StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		xml.append("<soap12:Body>");
		xml.append("<wm34 xmlns=\"MSWIPEGATEWAY\"><p1>");

		xml.append("&lt;de&gt;");
		xml.append("&lt;mt1&gt;");
		// The three header values are each passed through Codec.process with arguments 1, 1. The
		// whole trxPayLoad string uses 2, 1.
		xml.append("&lt;t1&gt;" + Codec.process(referenceId, 1, 1) + "&lt;/t1&gt;");
		xml.append("&lt;t2&gt;" + Codec.process("VER3.0.0", 1, 1) + "&lt;/t2&gt;");
		xml.append("&lt;t3&gt;" + Codec.process(GatewayConfig.merchantId, 1, 1) + "&lt;/t3&gt;");
		xml.append("&lt;/mt1&gt;");
		xml.append("&lt;mt2&gt;&lt;t1&gt;" + Codec.process(trxPayLoad, 2, 1) + "&lt;/t1&gt;&lt;/mt2&gt;");
		xml.append("&lt;/de&gt;");

		xml.append("</p1></wm34>");
		xml.append("</soap12:Body></soap12:Envelope>");

		// requestBody and hasRequestBody are assigned before start() is called.
		hasRequestBody = true;
		requestBody = xml.toString();
		start();
	}

	@Override
	protected final void onResponse(String xml, String errorMessage) {
		Message msg = new Message();
		Bundle b = new Bundle();

		// A non-empty errorMessage from the transport skips all parsing and is reported as it is.
		if(errorMessage.length() == 0) {
			try {
				responseFields.clear();
				errorMessage = parseTxMessage(xml);
				if(errorMessage.length() == 0) {
					// TxMessage holds the decoded inner document that parseTxMessage stored. A
					// null here means no wm34Result element was found.
					xml = responseFields.get("TxMessage");
					if(xml == null) {
						errorMessage = "Invalid response from the ExamplePay server, please try  again.";
					}
					else {
						responseFields.clear();
						errorMessage = parseHistory(xml);
						if(errorMessage.length() == 0) {
							errorMessage = responseFields.get("de");
							if(errorMessage == null) {
								errorMessage = "Invalid response from the ExamplePay server, please try  again.";
							}
							else {
								// Once <de> exists, an ErrMsg element decides the result. If it is
								// empty, a generic message is used. If it says "record not found"
								// in any case, it is turned into the no-history message. Any other
								// text is passed through unchanged.
								errorMessage = responseFields.get("ErrMsg");
								if(errorMessage != null) {
									if(errorMessage.length() == 0) {
										errorMessage = "Invalid response from the ExamplePay server, please try  again.";
									}
									else {
										if(errorMessage.equalsIgnoreCase("record not found")) {
											errorMessage = "No card sale history found on the ExamplePay server.";
										}
									}
								}
								else {
									if(recordCount == 0) {
										errorMessage = "No card sale history found on the ExamplePay server.";
									}
									else {
										historyXml= "<de>" + historyXml + "</de>";
										errorMessage = "";
									}
								}
							}
						}
					}
				}
			}
			catch(Exception ex) {
				errorMessage = "Error in processing card sale history, please try again.";
				ex.printStackTrace();
			}
		}

		String response = "";
		if(errorMessage.length() > 0) {
			response = "<ResultElement><status>False</status>";
			// The message is escaped because it may come straight from the server text.
			response += "<ErrMsg>" + escapeXml(errorMessage) + "</ErrMsg> ";
			response += "</ResultElement>";
		}
		else {
			response = "<ResultElement>" + historyXml;
			response += "</ResultElement>";
		}

		msg.what = 0;
		b.putString("response", response);
		msg.setData(b);

		responseHandler.sendMessage(msg);
	}

	private String parseTxMessage(String xml) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		boolean endDocumentReached = false;
		String errorMessage = "";

		try {
			parser.setInput(new StringReader(xml));
			int event = parser.getEventType();

			while (! endDocumentReached) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT: {
					break;
				}
				case XmlPullParser.END_DOCUMENT: {
					endDocumentReached = true;
					break;
				}
				case XmlPullParser.START_TAG: {
					if(parser.getName().trim().equalsIgnoreCase("wm34Result")) {
						event = parser.next();

						String response = "";
						if(event == XmlPullParser.TEXT) {
							response = parser.getText();
						}

						StringBuffer fs = new StringBuffer();
						// Takes the first five characters only when the reply has at least five.
						// For shorter replies fs stays empty and the reply is treated as encoded
						// data.
						for(int i=0; i<5 && response.length() >= 5; i++) {
							fs.append(response.charAt(i));
						}

						//means failed
						if(fs.toString().equalsIgnoreCase("false")) {
							// For example "false:Bad token" yields "Bad token": five characters
							// for the word plus one following character are dropped.
							errorMessage = response.substring(6);
						}
						else {
							try {
								String decrypted = Codec.process(response, 2, 0);
								responseFields.put("TxMessage", decrypted == null ? "" : decrypted);
							}
							catch(Exception ex2) {
								errorMessage = "Data decryption error.";
							}
						}
						// Parsing stops at the first wm34Result, so later elements are ignored.
						endDocumentReached = true;
					}
					break;
				}
				} // Event switch

				if(event != XmlPullParser.END_DOCUMENT) {
					event = parser.next();
				}
			} // End while
			return errorMessage;
		} // End try parser
		catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		}
		catch(Exception ex2) {
			ex2.printStackTrace();
			throw ex2;
		}
	}

	/**
	 * Escapes the five XML special characters. For example a<b&c becomes a&lt;b&amp;c. Null is
	 * returned as null.
	 */
	private static String escapeXml(String value) {
		if(value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch(ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Walks the decoded history document once and turns each <mt1> inside <de> into a <data>
	 * element with fixed output names. It returns "" on success and rethrows any parser error.
	 */
	private String parseHistory(String xml) throws Exception {

		historyXml = "";

		XmlPullParser parser = Xml.newPullParser();
		boolean endDocumentReached = false;
		String errorMessage = "";

		historyXml = "";
		boolean inde = false;
		boolean inmt1 = false;
		boolean parsingErrorMessage = false;
		int t_field = 0;
		String dataLine = "";

		//tags inside <mt1> tag, in order
		String[] t_fields = { "t1", "t2", "t3", "t4", "t5", "t6", "t7" };

		String name = "";
		try {
			parser.setInput(new StringReader(xml));
			int event = parser.next();

			while (! endDocumentReached) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT: {
					break;
				}
				case XmlPullParser.END_DOCUMENT: {
					endDocumentReached = true;
					break;
				}
				case XmlPullParser.START_TAG: {
					if ("de".equalsIgnoreCase(parser.getName().trim())) {
						inde = true;

						// Records that <de> was seen, so onResponse can tell an empty list apart
						// from a malformed reply.
						responseFields.put("de", "");
					}
					else if ("ErrMsg".equalsIgnoreCase(parser.getName().trim())) {
						name = parser.getName();
						// This flag is never cleared. After any ErrMsg, later record fields are
						// not read and later </mt1> tags are not counted.
						parsingErrorMessage = true;

						event = parser.next();
						if(event == XmlPullParser.TEXT) {
							String value = parser.getText();
							responseFields.put(name, value == null ? "" : value);
						}
						else if(event == XmlPullParser.END_TAG) {
							responseFields.put(name, "");
						}
					}
					else {
						if ("mt1".equalsIgnoreCase(parser.getName().trim())) {
							inmt1 = true;
							// dataLine is reset when <mt1> opens, and t_field is reset when it
							// closes.
							dataLine = "";
						}
						else if(inde && inmt1 && !parsingErrorMessage) {

							name = parser.getName();

							if(t_field < t_fields.length && t_fields[t_field].equals(name)) {

								event = parser.next();
								String value = "";
								if(event == XmlPullParser.TEXT) {
									// Values are escaped because historyXml is spliced unescaped
									// into the final response.
									value = escapeXml(parser.getText());
								}

								if(t_field == 0) {
									dataLine += "<TrxDate>" + value + "</TrxDate>";
								}
								else if(t_field == 1) {
									dataLine += "<TrxAmount>" + value + "</TrxAmount>";
								}
								else if(t_field == 2) {
									dataLine += "<TrxType>" + value + "</TrxType>";
								}
								else if(t_field == 3) {
									dataLine += "<MerchantInvoice>" + value + "</MerchantInvoice>";
								}
								else if(t_field == 4) {
									dataLine += "<VoucherNo>" + value + "</VoucherNo>";
								}
								else if(t_field == 6) {
									dataLine += "<ChequeNo>" + value + "</ChequeNo>";
								}

								t_field++;
							}
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {

					if(!parsingErrorMessage) {
						if (inmt1 && "mt1".equalsIgnoreCase(parser.getName().trim())) {
							inmt1 = false;
							recordCount++;

							// For example <mt1><t1>A</t1><t2>B</t2></mt1> appends
							// <data><TrxDate>A</TrxDate><TrxAmount>B</TrxAmount></data> and raises
							// recordCount by one.
							historyXml += "<data>" + dataLine + "</data>";
							t_field = 0;
						}
					}
				}
				}

				if(! endDocumentReached) {
					event = parser.next();
				}

			} // End while
			return errorMessage;
		} // End try parser
		catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		}
		catch(Exception ex2) {
			ex2.printStackTrace();
			throw ex2;
		}
	}

}
