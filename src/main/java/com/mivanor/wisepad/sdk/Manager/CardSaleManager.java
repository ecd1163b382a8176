/*
 * Submits a card sale to the gateway and reports the result to a caller-supplied Handler as a
 * ResultElement string. submitSale reformats the date, builds an escaped payload and an act="wm52"
 * envelope whose parts go through Codec.process, then sends it through the inherited sendRequest.
 * handleResponse checks the reply with decryptResponse and parseResponseFields, which share the
 * responseFields map, and reads status <a>, message <c> and reference <d>. When an error is found
 * while referenceNo already holds a value, sendUpdate issues a follow-up act="wm48" request. The
 * failure is then posted later by cancelHandler instead of straight away.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public final class CardSaleManager extends BaseTransaction {
	/**
	 * Always true in this class, so the reply is always run through decryptResponse.
	 */
	private boolean decryptEnabled = true;
	/**
	 * Error text kept for cancelHandler. It must be set before sendUpdate runs so that the delayed
	 * message carries it.
	 */
	private String errorMessage = "";
	/**
	 * Reference from the last successful reply. It stays on the instance and decides whether a
	 * later failure goes through sendUpdate.
	 */
	private String referenceNo = "";
	private HashMap<String, String> responseFields = new HashMap<String, String>();

	private Context context = null;
	Handler responseHandler = null;

	public CardSaleManager(Context context, Handler handler) {
		super(context);
		this.context = context;
		responseHandler = handler;
	}

	public final void submitSale(String referenceId, String sessionToken, String trxDate, String trxAmount, String last4Digits, String stanId, String f055Tag, String offlineDeclineTag) throws Exception {
		// Both values go into static GatewayConfig fields, which sendUpdate reads again later.
		GatewayConfig.merchantId = sessionToken;
		GatewayConfig.deviceSerial = referenceId;

		Date dateobj = null;
		String dateStr = "";

		String sdConversionFormat = "dd/MM/yy";
		SimpleDateFormat sdf = new SimpleDateFormat(sdConversionFormat);

		try {
			dateobj = sdf.parse(trxDate);
			// For example "05/03/21" is reformatted as "2021-03-05" for the <b> element.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
			dateStr = dateFormatter.format(dateobj).toString();
		}
		catch(Exception ex2) {
			ex2.printStackTrace();
			// A date that cannot be parsed is reported through the normal response path, and no
			// request is sent.
			handleResponse("", "Invalid transaction date, please use the dd/MM/yy format.");
			return;
		}

		String trxPayLoad = "<zz>";
		trxPayLoad += "<a>" + GatewayConfig.customerId + "</a><b>";
		trxPayLoad += dateStr + "</b>";
		trxPayLoad += "<c>" + escapeXml(trxAmount) + "</c><d>";
		trxPayLoad += escapeXml(last4Digits) + "</d>";
		// <f> is left empty here. The wm48 update in sendUpdate fills it with True.
		trxPayLoad += "<e>" + escapeXml(stanId) + "</e><f></f>";
		trxPayLoad += "<g>" + escapeXml(f055Tag) + "</g>";
		trxPayLoad += "<h>" + escapeXml(offlineDeclineTag) + "</h>";
		trxPayLoad += "</zz>";

		StringBuffer xml = new StringBuffer();
		xml.append("<d act=\"wm52\"><a>");
		xml.append("<b>" + Codec.process(GatewayConfig.deviceSerial, 1, 1) + "</b>");
		xml.append("<c>" + Codec.process("VER3.0.0", 1, 1) + "</c>");
		xml.append("<d>" + Codec.process(GatewayConfig.merchantId, 1, 1) + "</d>");
		xml.append("</a>");

		xml.append("<b><c>" + Codec.process(trxPayLoad, 2, 1) + "</c></b>");
		xml.append("</d>");

		sendRequest(xml.toString());
	}

	@Override
	public final void handleResponse(String xml, String errorMsg) {
		// The base class sees the raw reply before it is parsed here.
		super.handleResponse(xml, errorMsg);

		String response = "";
		Message msg = new Message();
		Bundle b = new Bundle();

		if(errorMsg.length() == 0) {
			try {
				// A non-empty result from decryptResponse is either the server's text after
				// "false" or the decryption-error message.
				if(decryptEnabled && (errorMsg = decryptResponse(xml)).length() == 0) {
					xml = responseFields.get("TxMessage");
					if(xml == null) {
						errorMsg = "Invalid response from the ExamplePay server, please try  again.";
					}
					else {
						responseFields.clear();
						errorMsg = parseResponseFields(xml);

						if(errorMsg.length() == 0) {
							// An empty "zz" entry means the element was present. Null means the
							// reply had no <zz>.
							errorMsg = responseFields.get("zz");
							if(errorMsg == null) {
								errorMsg = "Invalid response from the ExamplePay server, please try  again.";
							}
							else {
								errorMsg = responseFields.get("a");
								if(errorMsg == null) {
									errorMsg = "Invalid response from the ExamplePay server, please try  again.";
								}
								else {
									//false: Fail, true: Success
									boolean status = true;
									boolean validStatus = true;

									// <a> must read true or false, with surrounding spaces and
									// case ignored. Any other value gives the generic
									// invalid-response message.
									if(errorMsg.trim().equalsIgnoreCase("false")) {
										status = false;
									}
									else if(errorMsg.trim().equalsIgnoreCase("true")) {
										status = true;
									}
									else {
										errorMsg = "Invalid response from the ExamplePay server, please try  again.";
										status = false;
										validStatus = false;
									}

									if(validStatus) {
										// On failure, the text of <c> becomes errorMsg and is
										// reported to the caller.
										errorMsg = responseFields.get("c");
										if(errorMsg == null) {
											errorMsg = "Invalid response from the ExamplePay server, please try  again.";
										}
										else {
											//in case of Failure
											if(!status) {
												//the value of <c> is the error message
											}
											else {
												// A missing <d> leaves referenceNo empty.
												referenceNo = responseFields.get("d");
												referenceNo = referenceNo == null ? "" : responseFields.get("d");
												errorMsg = "";
											}
										}
									}
								}
							}
						}
					}
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
				errorMsg = "Error in processing Card Sale.";
			}
		}

		if(errorMsg.length() > 0) {

			// Only reached with an error while referenceNo is set. The error is saved and the wm48
			// update is sent. If the update was handed off, cancelHandler will post the failure,
			// so nothing is sent here.
			if(referenceNo.length() > 0) {
				this.errorMessage = errorMsg;
				errorMsg = sendUpdate();
				if(errorMsg.length() == 0) {
					//the error message will be sent through cancelHandler
					return;
				}

				// The update could not be built, so the saved error is reported at once.
				response = "<ResultElement><status>False</status>";
				response += "<ErrMsg>" + escapeXml(this.errorMessage) + "</ErrMsg> ";
				response += "</ResultElement>";
			}
			else {
				response = "<ResultElement><status>False</status>";
				response += "<ErrMsg>" + escapeXml(errorMsg) + "</ErrMsg> ";
				response += "</ResultElement>";
			}
		}
		else {
			response = "<ResultElement><status>True</status>";
			response += "</ResultElement>";
		}

		msg.what = 0;
		b.putString("response", response);
		msg.setData(b);
		responseHandler.sendMessage(msg);
	}

	/**
	 * Same five-character escaping as in CardSaleHistoryManager. Null is returned as null.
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
	 * Returns the server's error text when the reply starts with "false" in any case. For example
	 * "FALSE;Declined" gives "Declined". Otherwise it stores the Codec.process(…, 2, 0) result
	 * under TxMessage and returns "". It returns a fixed message if that call throws.
	 */
	private String decryptResponse(String response) throws Exception {
		StringBuffer xml = new StringBuffer();

		try {
			//check if error message
			for(int i=0; i<5 && response.length() >= 5; i++) {
				xml.append(response.charAt(i));
			}

			if(xml.toString().equalsIgnoreCase("false")) {
				return response.substring(6);
			}

			try {
				String decrypted = Codec.process(response, 2, 0);
				responseFields.put("TxMessage", decrypted == null ? "" : decrypted);
				return "";
			}
			catch(Exception ex2) {
				return "Data decryption error.";
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * Records the text of ErrMsg, a, b, c and d (exact names) once <zz> has opened. An element
	 * with no text is stored as "". It always returns "" or rethrows a parser error.
	 */
	private String parseResponseFields(String xml) throws Exception {
		XmlPullParser parser = Xml.newPullParser();

		boolean inzz = false;
		String[] zzFields = { "ErrMsg", "a", "b", "c", "d" };
		String name = "";
		try {
			parser.setInput(new StringReader(xml));

			// Starting from START_TAG lets the loop run once before the first next().
			int event = XmlPullParser.START_TAG;
			while (event != XmlPullParser.END_DOCUMENT) {
				event = parser.next();

				switch (event) {
				case XmlPullParser.START_TAG: {
					if ("zz".equalsIgnoreCase(parser.getName().trim())) {
						inzz = true;

						responseFields.put("zz", "");
					}
					else if(inzz){
						name = parser.getName();

						for(int i=0; i < zzFields.length; i++) {
							if(zzFields[i].equals(name)) {
								event = parser.next();
								if(event == XmlPullParser.TEXT) {
									String value = parser.getText();
									responseFields.put(name, value == null ? "" : value);
								}
								else if(event == XmlPullParser.END_TAG) {
									responseFields.put(name, "");
								}
								break;
							}
						}
					}
				}

				break;
				}
			}
			return "";
		}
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
	 * A Handler created with the no-argument constructor is bound to the Looper of the thread that
	 * builds this object. It answers any message from HttpErrorHandler by posting status False
	 * with the saved errorMessage.
	 */
	private Handler cancelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String response = "";
			Message newMsg = new Message();
			Bundle b = new Bundle();

			newMsg.what = 0;
			response = "<ResultElement><status>False</status>";
			response += "<ErrMsg>" + escapeXml(errorMessage) + "</ErrMsg> ";
			response += "</ResultElement>";

			b.putString("response", response);
			newMsg.setData(b);
			responseHandler.sendMessage(newMsg);
		}
	};

	/**
	 * Builds an act="wm48" envelope with the same header as wm52. The payload carries referenceNo
	 * in <d> and True in <f>. It is sent through an HttpErrorHandler wired to cancelHandler.
	 * Returns "" once it is handed off, or an error message if building or sending throws.
	 */
	private String sendUpdate() {
		try {
			HttpErrorHandler errorHandler = new HttpErrorHandler(context, cancelHandler);

			String trxPayLoad = "<zz>";
			trxPayLoad += "<a>" + GatewayConfig.customerId + "</a><b>";
			trxPayLoad += "</b>";
			trxPayLoad += "<c>" + "</c><d>";
			trxPayLoad += referenceNo + "</d>";
			trxPayLoad += "<e>" + "</e><f>True";
			trxPayLoad += "</f><g></g><h></h>";
			trxPayLoad += "</zz>";

			StringBuffer xml = new StringBuffer();
			xml.append("<d act=\"wm48\"><a>");
			xml.append("<b>" + Codec.process(GatewayConfig.deviceSerial, 1, 1) + "</b>");
			xml.append("<c>" + Codec.process("VER3.0.0", 1, 1) + "</c>");
			xml.append("<d>" + Codec.process(GatewayConfig.merchantId, 1, 1) + "</d>");
			xml.append("</a>");

			xml.append("<b><c>" + Codec.process(trxPayLoad, 2, 1) + "</c></b>");
			xml.append("</d>");

			errorHandler.sendRequest(xml.toString());
			return "";
		}
		catch(Exception e) {
			return "Error in processing Card Sale.";
		}
	}
}
