package com.network.util;

import java.net.NetworkInterface;

public final class NetworkUtil {

	// The hardware address of the named network interface as "aa:bb:cc:dd:ee:ff", or null when it has none.
	public static String getMacAddress(String interfaceName) throws Exception {
		NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
		byte[] address = networkInterface == null ? null : networkInterface.getHardwareAddress();
		if (address == null) {
			return null;
		}
		StringBuilder mac = new StringBuilder();
		for (byte part : address) {
			// "%02x" writes each byte as two lowercase hex digits. A byte of -1 prints as "ff" and
			// a byte of 10 prints as "0a".
			mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02x", part));
		}
		return mac.toString();
	}
}
