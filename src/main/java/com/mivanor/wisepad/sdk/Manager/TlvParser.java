/*
 * Parses the card reader's hex TLV string into TlvNode elements and copies chosen EMV tags into
 * the caller's map under fixed keys. parseOnlineProcessData fills the map, then calls
 * parseBatchData, which parses the same string again for 9F26. Every lookup goes through find, so
 * an absent tag or a null parse gives "" instead of an exception.
 */
package com.mivanor.wisepad.sdk.Manager;

import com.mivanor.wisepad.sdk.crypto.CryptoTlv;
import com.mivanor.wisepad.sdk.crypto.TlvNode;

import java.util.HashMap;
import java.util.List;

// Reads the EMV data that the card reader hands over as TLV in hex into the keys CardReaderManager reads.
public final class TlvParser {

	public void parseOnlineProcessData(String tlvHex, HashMap map) {
		List<TlvNode> nodes = CryptoTlv.parseTlv(tlvHex);
		map.put("CardHolderName", hexToText(value(nodes, "5F20")).trim());
		map.put("AppIdentifier", value(nodes, "4F"));
		map.put("ApplicationName", hexToText(value(nodes, "50")).trim());
		// Each element is rebuilt as tag, length and value joined back together; an absent one
		// adds nothing.
		map.put("TlvDataCoAndC3", tlv(nodes, "C0") + tlv(nodes, "C3"));
		// Trailing F padding is stripped before masking: 123456789012345F becomes 123456789012345,
		// then 123456XXXXX2345, keeping the same length.
		map.put("CreditCardNo", maskPan(value(nodes, "5A").replaceAll("[Ff]+$", "")));
		// YYMMDD
		map.put("ExpiryDate", value(nodes, "5F24"));
		parseBatchData(tlvHex, map);
	}

	public static void parseBatchData(String tlvHex, HashMap map) {
		// the application cryptogram
		map.put("Certif", value(CryptoTlv.parseTlv(tlvHex), "9F26"));
	}

	private static TlvNode find(List<TlvNode> nodes, String tag) {
		return nodes == null ? null : CryptoTlv.findTag(nodes, tag);
	}

	private static String value(List<TlvNode> nodes, String tag) {
		TlvNode node = find(nodes, tag);
		return node == null ? "" : node.value;
	}

	private static String tlv(List<TlvNode> nodes, String tag) {
		TlvNode node = find(nodes, tag);
		return node == null ? "" : node.tag + node.length + node.value;
	}

	private static String hexToText(String hex) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			// Each hex pair becomes one char code 0..255; a last odd digit is dropped, and a
			// non-hex pair throws NumberFormatException.
			text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return text.toString();
	}

	// keeps the first six and the last four digits
	private static String maskPan(String pan) {
		// Ten digits or fewer, an empty PAN included, come back unmasked.
		if (pan.length() <= 10) {
			return pan;
		}
		StringBuilder masked = new StringBuilder(pan.substring(0, 6));
		for (int i = 10; i < pan.length(); i++) {
			masked.append('X');
		}
		return masked.append(pan.substring(pan.length() - 4)).toString();
	}
}
