package com.mivanor.wisepad.sdk;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

// An app's reader listener that keeps every event it gets as "name", then its arguments; and card data to hand the reader.
final class TestReader {

	final List<List<Object>> events = new ArrayList<List<Object>>();

	final MswipeWisePadDeviceListener listener = (MswipeWisePadDeviceListener) Proxy.newProxyInstance(
			MswipeWisePadDeviceListener.class.getClassLoader(), new Class<?>[] { MswipeWisePadDeviceListener.class },
			(proxy, method, args) -> {
				List<Object> event = new ArrayList<Object>();
				event.add(method.getName());
				// A proxy gets null rather than an empty array for a method with no parameters, so
				// this guard keeps Arrays.asList from throwing; such an event is a one-element
				// list.
				if (args != null) {
					event.addAll(Arrays.asList(args));
				}
				events.add(event);
				return null;
			});

	/**
	 * Scans from the end so the newest match wins, and gives null when no event has that name;
	 * with events [onWaitingForCard], [onError, A], [onError, B], last("onError") gives the third.
	 */
	List<Object> last(String name) {
		for (int i = events.size() - 1; i >= 0; i--) {
			if (events.get(i).get(0).equals(name)) {
				return events.get(i);
			}
		}
		return null;
	}

	static Hashtable<String, String> swipe(String maskedPan, String serviceCode, String name, String expiry, String track1Length) {
		Hashtable<String, String> track = new Hashtable<String, String>();
		track.put("maskedPAN", maskedPan);
		track.put("serviceCode", serviceCode);
		track.put("cardholderName", name);
		track.put("expiryDate", expiry);
		track.put("ksn", "FFFF9876543210E00002");
		track.put("partialTrack", maskedPan.substring(0, 6));
		track.put("encTrack1", "A1B2C3D4");
		track.put("encTrack2", "E5F60718");
		track.put("track1Length", track1Length);
		track.put("track2Length", "37");
		return track;
	}

	static String tlv(String tag, String value) {
		// The length byte is half the value's hex-digit count, as two hex digits; "A0000000031010"
		// (14 digits) gives "4F07A0000000031010". The value must already be hex, and only values
		// up to 255 bytes fit.
		return tag + String.format("%02X", value.length() / 2) + value;
	}

	/**
	 * Each character becomes two upper-case hex digits of its code, so "VISA" gives "56495341".
	 */
	static String hex(String text) {
		StringBuilder hex = new StringBuilder();
		for (char c : text.toCharArray()) {
			hex.append(String.format("%02X", (int) c));
		}
		return hex.toString();
	}

	// a chip card's data: a nested template with one- and two-byte tags, and the reader's own C0 and C3
	static String chip(String pan, String name, String expiryYymmdd) {
		// The name is hex-encoded here, but pan and expiryYymmdd must already be hex of even
		// length, since tlv halves their length.
		return tlv("70", tlv("5A", pan) + tlv("5F20", hex(name)) + tlv("5F24", expiryYymmdd)
				+ tlv("E1", tlv("4F", "A0000000031010") + tlv("50", hex("VISA CREDIT")) + tlv("9F26", "1122334455667788")))
				+ tlv("C0", "FFFF9876543210E00001") + tlv("C3", "0A0B0C0D");
	}
}
