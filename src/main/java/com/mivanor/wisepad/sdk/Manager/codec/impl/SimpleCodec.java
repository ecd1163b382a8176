/*
 * Encrypts a string with a randomly chosen key table entry and wraps the Base64 result between the
 * two digits of that entry's index, so unsealBlock can read the index back without a separate
 * header.
 */
package com.mivanor.wisepad.sdk.Manager.codec.impl;

import java.util.Random;

import com.mivanor.wisepad.sdk.Manager.keys.KeyTable;
import com.mivanor.wisepad.sdk.Manager.codec.Codec;
import com.mivanor.wisepad.sdk.Manager.seed.SeedHolder;
import com.mivanor.wisepad.sdk.crypto.CryptoTlv;
import java.util.Base64;

public final class SimpleCodec extends Codec {

	/**
	 * An order of 1 encrypts with table entry keyIndex; any other value decrypts.
	 */
	private static byte[] sealBlock(byte[] data, int keyIndex, int order) throws Exception {
		byte[] output = null;
		KeyTable keyTable = null;

		try {
			keyTable = new KeyTable();
			new SeedHolder(new Random(), 24, "");
			keyTable.prepare();
			byte[] eKey = keyTable.entryBytes(keyIndex);

			if (order == 1) {
				CryptoTlv cs = new CryptoTlv(eKey);
				output = cs.encrypt(data);
			} else {
				CryptoTlv cs = new CryptoTlv(eKey);
				output = cs.decrypt(data);
			}
		} catch (Exception ce) {
			throw ce;
		}

		return output;
	}

	@Override
	public final String encode(String data) throws Exception {
		// Each char is truncated to its low byte, so only characters up to U+00FF survive the
		// round trip.
		byte[] renderedData = new byte[data.length()];

		for (int i = 0; i < data.length(); i++)
			renderedData[i] = (byte) data.charAt(i);

		Random r = new Random(System.currentTimeMillis());
		int keyIndex = r.nextInt(99);

		renderedData = sealBlock(renderedData, keyIndex, 1);

		renderedData = Base64.getEncoder().encode(renderedData);

		// the key index digits wrap the encoded payload: tens first, units last
		String encodedData = null;

		// The index runs from 0 to 98. E.g. index 47 gives "4" + Base64 + "7", and index 5 gives
		// "0" + Base64 + "5".
		if (keyIndex > 9) {
			encodedData = (keyIndex / 10) + "";
		} else {
			encodedData = 0 + "";
		}
		encodedData = encodedData + (new String(renderedData));
		if (keyIndex > 9) {
			encodedData = encodedData + keyIndex % 10;
		} else {
			encodedData = encodedData + keyIndex;
		}

		return encodedData;
	}

	public static byte[] unsealBlock(byte[] data) throws Exception {
		try {
			// Reads the tens digit from the first byte and the units digit from the last; the
			// bytes between them are the Base64 ciphertext.
			int keyIndex = (data[0] - 48) * 10 + (data[data.length - 1] - 48);

			byte[] renderedData = new byte[data.length - 2];
			System.arraycopy(data, 1, renderedData, 0, data.length - 2);
			
			renderedData = Base64.getDecoder().decode(renderedData);

			return sealBlock(renderedData, keyIndex, 0);
		} catch (Exception ce) {
			throw ce;
		}
	}

	@Override
	public final String decode(String data, byte[] keyBytes) throws Exception {
		try {
			byte[] encodedData = new byte[data.length()];
			for (int i = 0; i < encodedData.length; i++)
				encodedData[i] = (byte) data.charAt(i);

			byte[] decodedData = unsealBlock(encodedData);

			// new String uses the platform default charset.
			return new String(decodedData);

		} catch (Exception ce) {
			throw ce;
		}
	}

}
