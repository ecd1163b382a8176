/*
 * Builds card sale or pre-authorisation requests for swiped and EMV cards as nested XML, runs them
 * through Codec.process and sends them with the inherited sendRequest, then turns the reply given
 * to handleResponse into a ResultElement string posted to the caller's Handler. submitSale and
 * emvSale set isStandardFormat, which later picks the response parser and the tags that hold
 * merchant, terminal and batch, so a sale call must come before its reply is handled. Both calls
 * also overwrite the static GatewayConfig.merchantId and deviceSerial, which sendUpdate reads
 * later. responseFields is shared by decryptResponse, parseResponseXml and both parsers. A failed
 * reply that already carries a stand id triggers sendUpdate, and responseHandler then reports the
 * stored error.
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
 * Per-sale state lives in instance fields, so a second sale call before the first reply is handled
 * overwrites isStandardFormat and the parsed values.
 */
public final class CardSaleProcessor extends BaseTransaction
{
	/**
	 * Set to false by submitSale and true by emvSale; handleResponse uses it to choose
	 * parseResponseDataEx or parseResponseData and the m/n/o or r/s/t tags.
	 */
	private boolean isStandardFormat = true;

	/**
	 * Holds the failure text while the sendUpdate request is pending, for responseHandler to
	 * report; handleResponse's parameter of the same name hides it, hence this.errorMessage there.
	 */
	private String errorMessage = "";
	/**
	 * Reset at the start of each handleResponse and filled from response tag d; a non-empty value
	 * on failure makes handleResponse call sendUpdate.
	 */
	private String standId = "";
	private String rrNo = "";
	private String authCode = "";
	private String transactionDate = "";
	// All EMV specific information.
	private String emvCardExpiry = "";
	private String switchCardType = "";
	private String f055Tag = "";
	private String responseCode = "";
	private String merchantId = "";
	private String terminalId = "";
	private String batchNo = "";
	private String issuerAuthCode = "";

	/**
	 * Maps response tag names to escaped text; it first holds the TxMessage key from
	 * decryptResponse, then the inner tags, with key zz marking that the inner root was seen.
	 */
	private HashMap<String, String> responseFields = new HashMap<String, String>();

	private Context context = null;
	/**
	 * Receives one message with what 0 and the result XML under the bundle key "response".
	 */
	Handler handler = null;

	public CardSaleProcessor(Context context, Handler handler)
	{
		super(context);
		this.context = context;
		this.handler = handler;
	}

	public final void submitSale(boolean isPreAuth,
			boolean allowCashBack, String referenceId,
			String sessionToken, String ksn,
			String pinKsn, String receipt, String cardHolderName,
			String amexSecurityCode, String expiryDate, String partialTrack,
			String encTrack, String pinBlock,String totalAmount, String amount,
			String phoneNo,String email, String notes, String maskedPan,
			String cashbackAmount, String topUpId, String schemeType,
			String schemeName, String folioNo, String applicationNo) throws Exception {

		// The track field is the KSN, with "|" and the PIN KSN appended when one is given, e.g.
		// "K1" and "P1" become "K1|P1".
		String strTrack = ksn;


		int cardNumberLen = maskedPan.length();
		String cardNumCode = "";
		String strCardCode = "";

		// Masks longer than 16 characters keep everything from index 12, e.g. 19 characters give
		// 7; otherwise the last four are kept, or the whole value when shorter than four.
		// maskedPan must not be null.
		if (cardNumberLen > 16) {
			strCardCode = maskedPan.substring(12, cardNumberLen);
		} else {
			if (cardNumberLen >= 4) {
				strCardCode = maskedPan.substring(cardNumberLen - 4,
						cardNumberLen);
			} else
				strCardCode = maskedPan;
		}

		// Keeping digits only drops mask characters, e.g. "XX1111" becomes "1111".
		for (int i = 0; i < strCardCode.length(); i++) {
			if (strCardCode.charAt(i) >= '0' && strCardCode.charAt(i) <= '9')
				cardNumCode += strCardCode.charAt(i);
		}

		String strIIN = "";

		// The first four characters of the mask go into tag m, or the whole mask when it is
		// shorter.
		if (cardNumberLen >= 4) {
			strIIN = maskedPan.substring(0, 4);
		} else {
			strIIN = maskedPan;
		}

		if (pinKsn != null && pinKsn.length() > 0)
			strTrack = strTrack + "|" + pinKsn;

		// The encrypted track goes into tag h, with "|" and the PIN block appended when a PIN
		// block is present.
		String strCardNo = encTrack;
		if (pinBlock != null && pinBlock.length() > 0)
			strCardNo = strCardNo + "|" + pinBlock;

		// amexSecurityCode must not be null, since its length is read unguarded; a code "1234"
		// turns "1111" into "1111|1234".
		if (amexSecurityCode.length() > 0)
			cardNumCode = cardNumCode + "|" + amexSecurityCode;

		// These statics stay set after the call, and sendUpdate builds its follow-up header from
		// them.
		GatewayConfig.merchantId = sessionToken;
		GatewayConfig.deviceSerial = referenceId;

		isStandardFormat = false;
		String trnDetail = "<zz><a>" + escapeXml(GatewayConfig.customerId) + "</a>"
				+ "<b>" + escapeXml(strTrack) + "</b>";
		// The name sits in CDATA instead of being entity-escaped; escapeCData splits any "]]>" so
		// it cannot end the section early.
		trnDetail += "<c>" + escapeXml(receipt) + "</c>" + "<d><![CDATA[" + escapeCData(cardHolderName)
				+ "]]></d>";
		trnDetail += "<e>" + escapeXml(cardNumCode) + "</e><f>" + escapeXml(expiryDate)
				+ "</f>";
		trnDetail += "<g>" + escapeXml(partialTrack) + "</g>"
				+ "<h>" + escapeXml(strCardNo) + "</h>";
		trnDetail += "<i>" + escapeXml(totalAmount) + "</i>" + "<j>" + escapeXml(phoneNo)
				+ "</j>";
		trnDetail += "<k>" + escapeXml(email) + "</k>" + "<l>" + escapeXml(notes)
				+ "</l>";
		trnDetail += "<m>" + escapeXml(strIIN) + "</m>" + "<n>" + escapeXml(amount)
				+ "</n>";
		// Tags o to r are always sent with these fixed values.
		trnDetail += "<o>0.00</o>";
		trnDetail += "<p></p>";
		trnDetail += "<q></q>";
		trnDetail += "<r>N</r>";

		// Cashback tags appear only when cashback is allowed; Double.parseDouble throws on null or
		// non-numeric input and the exception leaves the method. "0.00" gives an empty s with t N,
		// "5.00" gives s 5.00 with t Y.
		if (allowCashBack) {
			if (Double.parseDouble(cashbackAmount) != 0) {
				trnDetail += "<s>" + escapeXml(cashbackAmount) + "</s>"
						+ "<t>Y</t>";
			} else {
				trnDetail += "<s></s>" + "<t>N</t>";
			}
		}

		trnDetail += "<u>" + escapeXml(topUpId) + "</u>";
		trnDetail += "<v>" + escapeXml(schemeType) + "</v>";
		trnDetail += "<w>" + escapeXml(schemeName) + "</w>";
		trnDetail += "<x>" + escapeXml(folioNo) + "</x>";
		trnDetail += "<y>"+escapeXml(applicationNo)+"</y>";
		trnDetail += "<aa>false</aa>";
		trnDetail += "</zz>";


		String act = "";

		// The action code selects the request type: wm7 for a sale, wm54 for a pre-authorisation.
		if (!isPreAuth)
			act = "wm7";
		else
			act = "wm54";

		// prepare the message.
		StringBuffer msg = new StringBuffer();

		// The header holds referenceId, a fixed version string and merchantId, each run through
		// Codec.process with arguments 1, 1; the body holds trnDetail run through it with 2, 1.
		msg.append("<d act=\"" + act + "\">");
		msg.append("<a>");
		msg.append("<b>" + Codec.process(referenceId, 1,1) + "</b>");
		msg.append("<c>" + Codec.process("VER3.0.0", 1, 1) + "</c>");
		msg.append("<d>" + Codec.process(GatewayConfig.merchantId, 1, 1) + "</d>");
		msg.append("</a>");
		msg.append("<b>");
		msg.append("<c>" + Codec.process(trnDetail, 2, 1) + "</c>");
		msg.append("</b>");
		msg.append("</d>");

		sendRequest(msg.toString());

	}

	/**
	 * Replaces the five XML special characters with entities, e.g. "A&B" becomes "A&amp;B"; null
	 * returns null, which string concatenation writes as the text "null". Parsed response text
	 * goes through it too.
	 */
	static String escapeXml(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * "a]]>b" becomes "a]]]]><![CDATA[>b": the section ends after "]]" and a new one opens before
	 * ">", so the text survives whole.
	 */
	private static String escapeCData(String value) {
		if (value == null)
			return null;
		return value.replace("]]>", "]]]]><![CDATA[>");
	}

	/**
	 * Keeps only the ASCII digits, e.g. "**1234" gives "1234"; a null argument throws.
	 */
	private static String getNumericValue(String strData) {
		String strNum = "";

		for (int i = 0; i < strData.length(); i++) {
			if (strData.charAt(i) >= '0' && strData.charAt(i) <= '9')
				strNum += strData.charAt(i);
		}
		return strNum;
	}

	/**
	 * Derives the card digits and the first four characters the same way as submitSale, but uses a
	 * different tag layout: EMV data in m to q, cashback in u and v, and the encrypted track
	 * outside the coded body.
	 */
	public final void emvSale(boolean isPreAuth,
			boolean allowCashBack, String referenceId,
			String sessionToken, String receipt,
			String cardHolderName,  String expiryDate,
			String totalAmount,String amount,
			String phoneNo,String email,  String notes,
			String maskedPan,  String encTrack,String appIdentifier,
			String certificate, String applicationName, String cashbackAmount,
			String topUpId, String schemeType,
			String schemeName, String folioNo, String applicationNo, String tvr,
			String tsi) throws Exception
	{
		GatewayConfig.merchantId = sessionToken;
		GatewayConfig.deviceSerial = referenceId;

		int cardNumberLen = maskedPan.length();
		String cardNumCode = "";
		String strCardCode = "";

		if (cardNumberLen > 16) {
			strCardCode = maskedPan.substring(12, cardNumberLen);
		} else {
			if (cardNumberLen >= 4) {
				strCardCode = maskedPan.substring(cardNumberLen - 4,
						cardNumberLen);
			} else
				strCardCode = maskedPan;
		}

		cardNumCode = getNumericValue(strCardCode);
		String strIIN = "";

		if (cardNumberLen >= 4) {
			strIIN = maskedPan.substring(0, 4);
		} else {
			strIIN = maskedPan;
		}

		// True makes handleResponse use parseResponseData and read MID, TID and batch from r, s
		// and t.
		isStandardFormat = true;

		String trnDetail = "<zz><a>" + escapeXml(GatewayConfig.customerId)
				+ "</a><b>" + escapeXml(receipt) + "</b>";
		trnDetail += "<c>" + escapeXml(cardHolderName) + "</c>" + "<d>" + escapeXml(cardNumCode)
				+ "</d>";
		trnDetail += "<e>" + escapeXml(expiryDate) + "</e>"
				+ "<f>" + escapeXml(totalAmount) + "</f>";
		trnDetail += "<g>" + escapeXml(phoneNo) + "</g><h>" + escapeXml(email)
				+ "</h>";
		trnDetail += "<i>" + escapeXml(notes) + "</i>"
				+ "<j>" + escapeXml(strIIN) + "</j>";
		// Tag l is always 0.00.
		trnDetail += "<k>" + escapeXml(amount) + "</k>" + "<l>0.00"
				+ "</l>";
		trnDetail += "<m>" + escapeXml(appIdentifier) + "</m>";
		trnDetail += "<n>" + escapeXml(certificate) + "</n>"
				+ "<o>" + escapeXml(applicationName) + "</o>";
		trnDetail += "<p>" + escapeXml(tvr) + "</p>"
				+ "<q>" + escapeXml(tsi) + "</q>";
		trnDetail += "<r></r>";
		trnDetail += "<s></s>";
		trnDetail += "<t>N</t>";

		// Same cashback rule as submitSale, written to u and v instead of s and t.
		if (allowCashBack) {
			if (Double.parseDouble(cashbackAmount) != 0) {
				trnDetail += "<u>" + escapeXml(cashbackAmount) + "</u>"
						+ "<v>Y</v>";
			} else {
				trnDetail += "<u></u>" + "<v>N</v>";
			}
		}

		trnDetail += "<w>" + escapeXml(topUpId) + "</w>";
		trnDetail += "<x>" + escapeXml(schemeType) + "</x>";
		trnDetail += "<y>" + escapeXml(schemeName) + "</y>";
		trnDetail += "<z>" + escapeXml(folioNo) + "</z>";
		trnDetail += "<aa>" + escapeXml(applicationNo) + "</aa>";
		trnDetail += "</zz>";

		String act = "";

		// wm8 for a sale, wm55 for a pre-authorisation.
		if (!isPreAuth)
			act = "wm8";
		else
			act = "wm55";

		// prepare the message.
		StringBuffer msg = new StringBuffer();

		msg.append("<d act=\"" + act + "\">");
		msg.append("<a>");
		msg.append("<b>" + Codec.process(referenceId, 1,1) + "</b>");
		msg.append("<c>" + Codec.process("VER3.0.0", 1, 1) + "</c>");
		msg.append("<d>" + Codec.process(GatewayConfig.merchantId, 1, 1) + "</d>");
		msg.append("</a>");
		msg.append("<b>");
		msg.append("<c>" + Codec.process(trnDetail, 2, 1) + "</c>");
		// The encrypted track is sent as an escaped plain element next to the coded body, not
		// inside trnDetail.
		msg.append("<d>" + escapeXml(encTrack) + "</d>");
		msg.append("</b>");
		msg.append("</d>");

		sendRequest(msg.toString());

	}

	@Override
	public final void handleResponse(String response, String errorMessage)
	{
		// The base class runs first; clearing standId stops a value from an earlier reply from
		// triggering sendUpdate.
		super.handleResponse(response, errorMessage);
		standId = "";

		String errMsg = errorMessage;
		// The response contains encrypted TxMessage element. Needs to be
		// decrypted first.

		Message msg = new Message();
		Bundle data = new Bundle();

		// A non-empty message from the caller skips all parsing; the message must not be null,
		// since its length is read.
		if (errMsg.length() == 0)
		{
			try
			{

				// A non-empty return means a "false" reply or a codec failure; otherwise the inner
				// XML is stored under TxMessage.
				errMsg = decryptResponse(response);

				if (errMsg.length() == 0)
				{
					String txMessageXml = responseFields.get("TxMessage");

					if (txMessageXml == null)
					{
						errMsg = "Invalid response from the Paygate server, please try  again.";
					}
					else
					{
						// Clearing removes TxMessage and any earlier tags, so the zz key
						// afterwards shows the inner root was actually found.
						responseFields.clear();
						errMsg = parseResponseXml(txMessageXml);

						if (errMsg.length() == 0)
						{
							if (isStandardFormat)
								errMsg = parseResponseData();
							else
								errMsg = parseResponseDataEx();
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any parser or codec exception becomes this generic message.
				errMsg = "Error in processing Card Sale.";
				e.printStackTrace();
			}
		}

		// These are read even on failure; tags missing from the reply give empty strings.
		if (isStandardFormat)
		{
			merchantId = responseFields.get("r") == null ? "" : responseFields
					.get("r");
			terminalId = responseFields.get("s") == null ? "" : responseFields
					.get("s");
			batchNo = responseFields.get("t") == null ? "" : responseFields
					.get("t");
		}
		else
		{
			merchantId = responseFields.get("m") == null ? "" : responseFields
					.get("m");
			terminalId = responseFields.get("n") == null ? "" : responseFields
					.get("n");
			batchNo = responseFields.get("o") == null ? "" : responseFields
					.get("o");
		}

		String result = "";
		if (errMsg.length() > 0)
		{
			// A stand id was already received, so the failed sale is reported
			// to the server before the error is returned.
			if (standId.length() > 0)
			{
				this.errorMessage = errMsg;
				// sendUpdate returns an empty string once its request goes out without an
				// exception, and then responseHandler posts the error later; if it fails, the
				// stored original error is reported here instead of sendUpdate's message.
				errMsg = sendUpdate();
				if (errMsg.length() == 0)
					return;

				result = "<ResultElement>" + "<status>False</status>"
						+ "<ErrMsg>" + this.errorMessage + "</ErrMsg> "
						+ "</ResultElement>";
			}
			else
			{
				result = "<ResultElement>" + "<status>False</status>"
						+ "<ErrMsg>" + errMsg + "</ErrMsg> "
						+ "</ResultElement>";
			}

		}
		else if (!isStandardFormat)
		{
			// The submitSale format has no EMV tags, so its success result carries only stand id,
			// RRN, auth code, date, MID, TID and batch.
			result = "<ResultElement>" + "<status>True</status>" + "<StandId>"
					+ standId + "</StandId>" + "<RRNO>" + rrNo + "</RRNO>"
					+ "<AuthCode>" + authCode + "</AuthCode>" + "<Date>"
					+ transactionDate + "</Date>" + "<MID>" + merchantId
					+ "</MID>" + "<TID>" + terminalId + "</TID>" + "<BatchNo>"
					+ batchNo + "</BatchNo>" + "</ResultElement>";
		}
		else
		{
			result = "<ResultElement>" + "<status>True</status>" + "<StandId>"
					+ standId + "</StandId>" + "<RRNO>" + rrNo + "</RRNO>"
					+ "<AuthCode>" + authCode + "</AuthCode>" + "<Date>"
					+ transactionDate + "</Date>" + "<F055tag>" + f055Tag
					+ "</F055tag>" + "<EmvCardExpdate>" + emvCardExpiry
					+ "</EmvCardExpdate>" + "<SwitchCardType>" + switchCardType
					+ "</SwitchCardType>" + "<IssuerAuthCode>" + issuerAuthCode
					+ "</IssuerAuthCode>" + "<MID>" + merchantId + "</MID>"
					+ "<TID>" + terminalId + "</TID>" + "<BatchNo>" + batchNo
					+ "</BatchNo>" + "</ResultElement>";
		}

		// Success and failure both use what 0; callers tell them apart by the status element.
		msg.what = 0;
		data.putString("response", result);
		msg.setData(data);

		handler.sendMessage(msg);
	}

	/**
	 * The first five characters are compared case-insensitively with "false"; a reply shorter than
	 * five leaves the prefix empty and goes to the codec path. For "False:Card declined" the text
	 * from index 6, "Card declined", is returned escaped; a reply of exactly "false" makes
	 * substring(6) throw.
	 */
	private String decryptResponse(String response) throws Exception
	{
		String trnMgs = "";

		try
		{
			StringBuffer strStatus = new StringBuffer();
			for (int i = 0; i < 5; i++) {
				if (response.length() < 5)
					break;
				strStatus.append(response.charAt(i));
			}

			if (strStatus.toString().equalsIgnoreCase("false")) {
				trnMgs = escapeXml(response.substring(6));
			} else {

				try {

					// Decrypt the response and keep the resulting xml
					// string under "TxMessage".
					String translatedResponse = Codec.process(response, 2, 0);
					// A null codec result is stored as an empty string, so handleResponse still
					// finds TxMessage and parses empty input.
					responseFields.put("TxMessage",
							translatedResponse == null ? "" : translatedResponse);
				} catch (Exception e) {
					// A codec exception returns this message and leaves TxMessage unset.
					trnMgs = "Data decryption error.";

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return trnMgs;
	}

	/**
	 * Records only listed tags that appear after the first zz start tag, storing the escaped text
	 * event right after the start tag, or "" for an empty element; a later duplicate overwrites an
	 * earlier one. Its return is always empty, because failures are thrown.
	 */
	private String parseResponseXml(String responseXml) throws Exception
	{
		XmlPullParser xmlParser = Xml.newPullParser();
		String errMsg = "";
		String[] elements = new String[] { "ErrMsg", "a", "b", "c", "d", "e",
				"f", "g", "h", "i", "j", "k", "l", "m", "n", "o","p","q","r","s","t" };

		try
		{
			xmlParser.setInput(new StringReader(responseXml));

			// Starting at START_TAG only lets the loop run; the first next() reads the first real
			// event.
			int eventType = XmlPullParser.START_TAG;
			boolean startparse = false;

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				eventType = xmlParser.next();
				switch (eventType)
				{
				case XmlPullParser.START_TAG:
					if ("zz".equalsIgnoreCase(xmlParser.getName().trim())) {
						startparse = true;
						responseFields.put("zz", "");
					} else {
						if (startparse) {
							String element = xmlParser.getName();

							for (int i = 0; i < elements.length; i++) {
								if (elements[i].equals(element)) {
									// Reading the text here consumes it, so the outer loop
									// continues after the value; a child element as first event
									// stores nothing.
									eventType = xmlParser.next();

									if (eventType == XmlPullParser.TEXT) {
										String str = xmlParser.getText();
										if (str == null)
											str = "";

										responseFields.put(element, escapeXml(str));
									} else if (eventType == XmlPullParser.END_TAG) {
										responseFields.put(element, "");
									}
									break;
								}
							}
						}
					}
				}
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}

		return errMsg;
	}

	/**
	 * Checks in order: missing zz, then ErrMsg (empty gives the default text), then a. An a of
	 * "false" reports c; otherwise b must be "00" or "zz" for tags e to k to be read.
	 */
	private String parseResponseData() throws Exception
	{
		String errMsg = "";

		String result = responseFields.get("zz");
		if (result == null)
		{
			errMsg = "Invalid response from the Paygate server, please try  again.";
		}
		else
		{
			result = responseFields.get("ErrMsg");
			if (result != null)
			{
				if (result.length() == 0)
					result = "Invalid response from the Paygate server, please try  again.";

				errMsg = result;
			}
			else
			{
				result = responseFields.get("a");


				if (result != null) {

					if (result.trim().equalsIgnoreCase("false")) {

						result = responseFields.get("c");

						if (result != null)
							errMsg = result;
						else
							errMsg = "Invalid response from the Paygate server, please try  again.";

					} else {

						responseCode = responseFields.get("b") == null ? ""
								: responseFields.get("b");
						// standId is taken before the response code is checked, so a rejected code
						// with a d tag still leads handleResponse to sendUpdate.
						standId = responseFields.get("d") == null ? ""
								: responseFields.get("d");
						if (responseCode.length() == 0) {
							errMsg = "Error in processing Card Sale.";
						} else if (responseCode.equalsIgnoreCase("zz")
								|| responseCode.equalsIgnoreCase("00")) {
							rrNo = responseFields.get("e") == null ? ""
									: responseFields.get("e");
							authCode = responseFields.get("f") == null ? ""
									: responseFields.get("f");
							transactionDate = responseFields.get("g") == null ? ""
									: responseFields.get("g");
							f055Tag = responseFields.get("h") == null ? ""
									: responseFields.get("h");
							emvCardExpiry = responseFields.get("i") == null ? ""
									: responseFields.get("i");
							switchCardType = responseFields.get("j") == null ? ""
									: responseFields.get("j");
							issuerAuthCode = responseFields.get("k") == null ? ""
									: responseFields.get("k");
						} else {
							errMsg = "Error in processing Card Sale.";
						}

					}
				}
				else
					errMsg = "Invalid response from the Paygate server, please try  again.";
			}
		}

		return errMsg;
	}

	/**
	 * Same checks as parseResponseData up to tag a, but with no response code test: any a other
	 * than "false" counts as success and d to g are read.
	 */
	private String parseResponseDataEx() throws Exception
	{
		String errMsg = "";

		String result = responseFields.get("zz");
		if (result == null)
		{
			errMsg = "Invalid response from the Paygate server, please try  again.";
		}
		else
		{
			result = responseFields.get("ErrMsg");
			if (result != null)
			{
				if (result.length() == 0)
					result = "Invalid response from the Paygate server, please try  again.";

				errMsg = result;
			}
			else
			{
				result = responseFields.get("a");
				if (result != null) {

					if (result.trim().equalsIgnoreCase("false")) {

						result = responseFields.get("c");

						if (result != null)
							errMsg = result;
						else
							errMsg = "Invalid response from the Paygate server, please try  again.";

					} else {

						standId = responseFields.get("d") == null ? ""
								: responseFields.get("d");
						rrNo = responseFields.get("e") == null ? ""
								: responseFields.get("e");
						authCode = responseFields.get("f") == null ? ""
								: responseFields.get("f");
						transactionDate = responseFields.get("g") == null ? ""
								: responseFields.get("g");

					}

				}
				else
					errMsg = "Invalid response from the Paygate server, please try  again.";
			}
		}

		return errMsg;
	}

	/**
	 * Sends a wm48 request carrying customerId, the received standId and f set to True, through a
	 * new HttpErrorHandler whose reply goes to responseHandler. Returns "" once the send returns,
	 * or a generic message on any exception.
	 */
	private String sendUpdate()
	{
		String errMsg = "";

		try
		{
			HttpErrorHandler connection = new HttpErrorHandler(context,
					responseHandler);
			String trnDetail = "<zz><a>" + escapeXml(GatewayConfig.customerId) + "</a>"
					+ "<b></b>";
			trnDetail += "<c></c>" + "<d>" + escapeXml(standId) + "</d>";
			trnDetail += "<e></e>" + "<f>True</f>";
			trnDetail += "<g></g>" + "<h></h>";
			trnDetail += "</zz>";

			// prepare the message.
			StringBuffer msg = new StringBuffer();

			msg.append("<d act=\"wm48\">");
			msg.append("<a>");
			// deviceSerial holds the referenceId of the last sale call, so this header matches the
			// request that got the stand id.
			msg.append("<b>" + Codec.process(GatewayConfig.deviceSerial, 1, 1) + "</b>");
			msg.append("<c>" + Codec.process("VER3.0.0", 1, 1) + "</c>");
			msg.append("<d>" + Codec.process(GatewayConfig.merchantId, 1, 1) + "</d>");
			msg.append("</a>");
			msg.append("<b>");
			msg.append("<c>" + Codec.process(trnDetail, 2, 1) + "</c>");
			msg.append("</b>");
			msg.append("</d>");

			connection.sendRequest(msg.toString());

		}
		catch (Exception e)
		{
			errMsg = "Error in processing Card Sale.";
		}

		return errMsg;
	}

	// Handles the reply to the follow-up request by reporting the stored error.
	private Handler responseHandler = new Handler() {
		// The follow-up reply's content is ignored; the stored errorMessage is always posted as a
		// failure with what 0.
		@Override
		public void handleMessage(final android.os.Message msg) {
			Message message = new Message();
			Bundle data = new Bundle();

			message.what = 0;
			String result = "<ResultElement>" + "<status>False</status>"
					+ "<ErrMsg>" + errorMessage + "</ErrMsg> "
					+ "</ResultElement>";
			data.putString("response", result);
			message.setData(data);

			handler.sendMessage(message);
		}
	};

}
