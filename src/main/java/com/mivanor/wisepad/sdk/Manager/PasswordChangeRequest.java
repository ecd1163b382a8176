/*
 * Sends a password change for the current customer to the PayLink gateway over SOAP and posts the
 * outcome to a caller's Handler. sendPasswordChange HTML-encodes both passwords into an inner
 * payload, wraps it with identity fields in an escaped de document, stores it as the request body
 * and starts the task. onResponse parses the reply in two passes that share responseValues:
 * parsePasswordStatus unwraps and decodes the wm5Result text. parsePasswordFields then reads t1 as
 * a true/false status, t2 as the message and t3 as a value returned to the caller.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;

import com.mivanor.wisepad.sdk.Data.GatewayConfig;
import com.mivanor.wisepad.sdk.Manager.codec.Codec;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public final class PasswordChangeRequest extends AsyncSoapTask
{
	private Context context = null;
	private Handler handler = null;
	/**
	 * Cleared before each parse pass, so after the second pass it holds only inner fields (de, t1
	 * to t3).
	 */
	private HashMap<String, String> responseValues;

	public PasswordChangeRequest(Context context, Handler handler)
	{
		super(context);

		this.responseValues = new HashMap<String, String>();

		this.context = context;
		this.handler = handler;
	}

	@Override
	public final void run()
	{
		// When the task is run, its work is done by execute().
		execute();
	}

	public final void sendPasswordChange(String password, String newPassword, String referenceId, String sessionToken)
		throws Exception
	{
		// Stores the token in the static GatewayConfig.merchantId, where it stays after this call;
		// the t3 identity field below reads it from there.
		GatewayConfig.merchantId = sessionToken;

		requestStarted = true;
		String payload = "<mt3>";
		payload += "<t1>" + GatewayConfig.customerId + "</t1>";
		// Both passwords are HTML-encoded so characters such as < or & cannot break the mt3 markup
		// before Codec encodes it.
		payload += "<t2>" + TextUtils.htmlEncode(newPassword) + "</t2>";
		payload += "<t3>" + TextUtils.htmlEncode(password) + "</t3>";
		payload += "</mt3>";

		StringBuffer message = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		message.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		message.append("<soap12:Body>");
		// The operation element is wm5; parsePasswordStatus matches the reply on wm5Result.
		message.append("<wm5 xmlns=\"MSWIPEGATEWAY\"><p1>&lt;de&gt;");

		message.append("&lt;mt1&gt;");
		message.append("&lt;t1&gt;" + Codec.process(referenceId, 1, 1) + "&lt;/t1&gt;");
		message.append("&lt;t2&gt;" + Codec.process("VER3.0.0", 1, 1) + "&lt;/t2&gt;");
		message.append("&lt;t3&gt;" + Codec.process(GatewayConfig.merchantId, 1, 1) + "&lt;/t3&gt;");
		message.append("&lt;/mt1&gt;");

		message.append("&lt;mt2&gt;&lt;t1&gt;" + Codec.process(payload, 2, 1) + "&lt;/t1&gt;&lt;/mt2&gt;");

		message.append("&lt;/de&gt;</p1></wm5></soap12:Body></soap12:Envelope>");

		// The body must be in place before start() so the exchange sends this envelope.
		hasRequestBody = true;
		requestBody = message.toString();
		start();
	}

	@Override
	protected final void onResponse(String xml, String parsingError)
	{
		String error = parsingError;
		String response = "";

		Message message = new Message();
		Bundle bundle = new Bundle();

		// An error from the transport skips parsing and becomes the failure reply.
		if (error.length() == 0) 
		{
			try 
			{
				responseValues.clear();

				error = parsePasswordStatus(xml);
				if (error.length() == 0)
				{
					String txMessage = responseValues.get("TxMessage");

					if (txMessage != null) {
						// Cleared so the outer TxMessage entry does not mix with the inner fields.
						responseValues.clear();

						error = parsePasswordFields(txMessage);

						if (error.length() == 0) 
						{
							String data = responseValues.get("de");
							if (data != null)
							{
								// t1 is the status flag: trimmed true or false in any letter case.
								// Any other value marks the reply invalid.
								data = responseValues.get("t1");
								if (data != null) 
								{
									boolean success = false;
									if (data.trim().equalsIgnoreCase("false"))
										success = false;
									else if (data.trim().equalsIgnoreCase("true")) 
										success = true;
									else {
										error = "Invalid response from the PayLink server, please try  again.";
									}
									if (error.length() == 0) 
									{
										// t2 holds the message: the error text on failure, the success text otherwise
										if (success)
										{
											// Success still needs a t2 element; its text is
											// returned later as successMsg.
											data = responseValues.get("t2");
											if (data != null)
												error = "";
											else
												error = "Invalid response from the PayLink server, please try  again.";
										}
										else
										{
											// On failure, the t2 text becomes the error shown to
											// the caller.
											data = responseValues.get("t2");
											if (data != null)
												error = data;
											else
												error = "Invalid response from the PayLink server, please try  again.";
										}
									}
								}
								else
								{
									error = "Invalid response from the PayLink server, please try  again.";
								}
							}
							else
								error = "Invalid response from the PayLink server, please try  again.";
						}
					}
					else 
					{
						error = "Invalid response from the PayLink server, please try  again.";
					}
				}
			} 
			catch (Exception e) 
			{
				// Exceptions that the parsers printed and rethrew all become one generic message
				// here.
				error = "Error in processing your change password request.";
			}
		}

		if (error.length() > 0) 
		{
			response = "<ResultElement><status>False</status>";
			response += "<ErrMsg>" + TextUtils.htmlEncode(error) + "</ErrMsg> ";
			response += "</ResultElement>";
		}
		else 
		{
			response = "<ResultElement><status>True</status>";
			
			String value = "";
			if (responseValues.get("t3") != null)
				value = responseValues.get("t3");
			// t3 is returned as Session_Tokeniser, or empty when absent. The t2 text is
			// HTML-encoded into successMsg.
			response += "<Session_Tokeniser>" + value + "</Session_Tokeniser>";

			value = "";
			if (responseValues.get("t2") != null)
				value = responseValues.get("t2");
			response += "<successMsg>" + TextUtils.htmlEncode(value) + "</successMsg>";

			response += "</ResultElement>";
		}

		// Success and failure both arrive with what 0 under the response key; the status element
		// tells them apart.
		message.what = 0;
		bundle.putString("response", response);

		message.setData(bundle);

		this.handler.sendMessage(message);
	}

	/**
	 * Returns an empty string on success and stores the decoded text of the first wm5Result under
	 * TxMessage. If no such tag appears, it returns empty without TxMessage, and onResponse
	 * reports an invalid response.
	 */
	private String parsePasswordStatus(String xml)
		throws Exception
	{
		String error = "";

		XmlPullParser parser = Xml.newPullParser();

		boolean processInput = false;
		try {
			parser.setInput(new StringReader(xml));

			int eventType = parser.getEventType();

			while (true) {
				if (processInput)
					return error;
				switch (eventType) {
				case 1:
					processInput = true;

					break;
				case 2:
					String name = parser.getName();
					name = name.trim();
					if ("wm5Result".equalsIgnoreCase(name)) {
						eventType = parser.next();
						String option = "";
						// Event 4 is TEXT; with no text, option stays empty.
						if (eventType == 4)
							option = parser.getText();
						// a reply starting with "false" carries the error text after the prefix
						StringBuffer code = new StringBuffer();
						// Takes the first five characters only when the text has at least five;
						// shorter text leaves code empty and is decoded instead.
						for (int i = 0; i < 5; i++) {
							if (option.length() < 5)
								continue;
							code.append(option.charAt(i));
						}
						// On a false prefix the first six characters are dropped (the prefix plus
						// one more), and the rest is returned as the error.
						if (code.toString().equalsIgnoreCase("false"))
							error = option.substring(6);
						else {
							try {
								option = Codec.process(option, 2, 0);
								responseValues.put("TxMessage", option == null ? ""
									: option);
							} catch (Exception e) {
								error = "Data decryption error.";
							}

						}

						// Stops at the first wm5Result; the loop advances once more and then
						// returns at the top check.
						processInput = true;
					}

					break;
				}
				// Event 1 is END_DOCUMENT; the loop does not advance past it and returns on the
				// next pass.
				if (eventType != 1) {
					eventType = parser.next();
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();

			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();

			throw e;
		}
	}

	/**
	 * Ignores tags until a de element opens, and records de as present with an empty value.
	 * Afterwards each start tag named exactly t1, t2 or t3 has its text stored.
	 */
	private String parsePasswordFields(String xml)
		throws Exception
	{
		String error = "";

		XmlPullParser parser = Xml.newPullParser();
		String[] tagList = { "t1", "t2", "t3" };
		try
		{
			parser.setInput(new StringReader(xml));

			// START_TAG only seeds the loop; every real event comes from next().
			int eventType = 2;

			boolean processInput = false;
			while (eventType != 1)
			{
				eventType = parser.next();
				switch (eventType)
				{
				case 2:
					String name = parser.getName();
					name = name.trim();
					if ("de".equalsIgnoreCase(name))
					{
						responseValues.put("de", "");
						processInput = true;
					}

					else
					{
						if (!processInput)
						{

							break;
						}
						String elementName = parser.getName();
						for (int i = 0; i < tagList.length; i++)
						{
							if (!tagList[i].equals(elementName))
							{
								continue;
							}
							eventType = parser.next();
							// TEXT stores its content. An immediate END_TAG (3) stores "" so an
							// empty element still counts as present. Any other event leaves the
							// key unset.
							if (eventType == 4)
							{
								String value = parser.getText();
								if (value == null)
								{
									value = "";
								}
								responseValues.put(elementName, value);
							}
							else
							{
								if (eventType != 3)
								{
									break;
								}
								responseValues.put(elementName, "");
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

		return error;
	}	
}
