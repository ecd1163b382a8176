/*
 * Encrypts a payload under a freshly generated key and carries that key inside the result. The
 * payload key is the generated key with six merchant id bytes spliced in. Only the key without
 * those bytes is sent, sealed with a key table entry and placed between two parts of the Base64
 * ciphertext. A trailing digit header locates the pieces, and unseal reverses the steps using the
 * receiver's merchant id.
 */
package com.mivanor.wisepad.sdk.Manager.codec.impl;

import java.util.Random;

import com.mivanor.wisepad.sdk.Data.GatewayConfig;
import com.mivanor.wisepad.sdk.Manager.keys.KeyTable;
import com.mivanor.wisepad.sdk.Manager.codec.Codec;
import com.mivanor.wisepad.sdk.Manager.seed.SeedHolder;
import com.mivanor.wisepad.sdk.crypto.CryptoTlv;
import java.util.Base64;

public final class SealedCodec extends Codec {

	/**
	 * Encrypts message with the UTF-8 bytes of table entry keyIndex.
	 */
	private static byte[] sealBlock(byte[] message, int keyIndex, int mode) throws Exception {
		byte[] output = null;
		KeyTable keyTable = null;

		try {
			keyTable = new KeyTable();
			new SeedHolder(new Random(), 24, "");
			keyTable.prepare();
			byte[] eKey = keyTable.entryBytes(keyIndex);

			CryptoTlv cs = new CryptoTlv(eKey);
			output = cs.encrypt(message);
		} catch (Exception ce) {
			throw ce;
		}

		return output;
	}

	@Override
	public final String encode(String data) throws Exception {
		try {
			String encodedData = null;

			byte[] generatedKey = CryptoTlv.generateKey();
			// Only these bytes are sent; the six id bytes are added back on decode.
			byte[] keyPart = new byte[generatedKey.length - 6];

			System.arraycopy(generatedKey, 0, keyPart, 0, keyPart.length);

			Random r = new Random(System.currentTimeMillis());

			// Offset runs from 0 to keyPart.length - 8.
			int merchantIdOffset = r.nextInt(keyPart.length - 7);
			String merchantId = GatewayConfig.merchantId;

			// Uses the first six merchant id characters, each truncated to a byte; a shorter id
			// throws.
			byte[] merchantIdBytes = new byte[6];
			for (int i = 0; i < merchantIdBytes.length; i++)
				merchantIdBytes[i] = (byte) merchantId.charAt(i);

			int keyIndex = r.nextInt(99);

			// the six merchant id bytes are spliced into the generated key at a random offset
			byte[] keyAsWhole = generatedKey;
			// keyAsWhole is generatedKey itself, rewritten as keyPart[0..offset) + id bytes +
			// keyPart[offset..]; because keyPart is a copy, the writes don't corrupt their source
			// and the pieces exactly refill the array.
			System.arraycopy(keyPart, 0, keyAsWhole, 0, merchantIdOffset);
			System.arraycopy(merchantIdBytes, 0, keyAsWhole, merchantIdOffset, merchantIdBytes.length);
			System.arraycopy(keyPart, merchantIdOffset, keyAsWhole, merchantIdOffset + merchantIdBytes.length, keyPart.length - merchantIdOffset);

			// Base64, seal with entry keyIndex, then Base64 again; unseal undoes these steps in
			// reverse.
			byte[] keySequence1 = Base64.getEncoder().encode(keyPart);
			byte[] keySequence2 = Base64.getEncoder().encode(sealBlock(keySequence1, keyIndex, 1));

			CryptoTlv cs = new CryptoTlv(keyAsWhole);
			byte[] dataBytes = data.getBytes("UTF-8");

			byte[] encryptedData = cs.encrypt(dataBytes);

			byte[] encryptedData1 = Base64.getEncoder().encode(encryptedData);

			Random rA = new Random(System.currentTimeMillis());
			// The tail gets 1 to length - 5 characters, with a draw of 0 raised to 1; data1 keeps
			// the rest.
			int tailLength = rA.nextInt(encryptedData1.length - 4);

			if (tailLength == 0) {
				tailLength = 1;
			}

			byte[] data1 = new byte[encryptedData1.length - tailLength];
			System.arraycopy(encryptedData1, 0, data1, 0, data1.length);
			byte[] data2 = new byte[encryptedData1.length - data1.length];
			System.arraycopy(encryptedData1, data1.length, data2, 0, data2.length);

			String u = null;
			if (keyIndex > 9) {
				u = keyIndex + "";
			} else {
				u = "0" + keyIndex;
			}
			String v = null;
			if (keySequence2.length > 9) {
				v = keySequence2.length + "";
			} else {
				v = "0" + keySequence2.length;
			}
			String w = null;
			if (data1.length > 9) {
				w = data1.length + "";
			} else {
				w = "0" + data1.length;
			}

			String x = null;
			if (merchantIdOffset > 9) {
				x = merchantIdOffset + "";
			} else {
				x = "0" + merchantIdOffset;
			}
			String y = x + v + w;
			String z = null;
			if (y.length() > 9) {
				z = y.length() + "";
			} else {
				z = "0" + y.length();
			}
			// The fields are key index, offset, sealed key length and head length, then the length
			// of the middle three; all but the head length are two digits. E.g. index 47, offset
			// 12, key length 64 and head 130 give "47126413007".
			String header = u + x + v + w + z;
			// each header character is written as its high and low nibble
			StringBuffer h1 = new StringBuffer();
			// append(byte) writes the decimal value, and every header character is a digit, so
			// each nibble becomes one character: '7' (0x37) becomes "37".
			for (int i = 0; i < header.length(); i++) {
				byte b = (byte) header.charAt(i);
				byte b1 = (byte) (b >>> 4);
				h1.append(b1);
				byte b2 = (byte) (b & 15);
				h1.append(b2);
			}
			String rest = null;
			if (h1.length() > 9) {
				rest = h1.length() + "";
			} else {
				rest = "0" + h1.length();
			}

			// Layout: payload head, sealed key, payload tail, encoded header, then its two-digit
			// length.
			encodedData = new String(data1) + new String(keySequence2) + new String(data2) + h1.toString() + rest;

			return encodedData;
		} catch (Exception ce) {
			throw ce;
		}
	}

	@Override
	public final String decode(String data, byte[] keyStr) throws Exception {
		try {
			String decodedData = null;
			byte[] encodedData = new byte[data.length()];
			for (int i = 0; i < encodedData.length; i++)
				encodedData[i] = (byte) data.charAt(i);

			byte[] decodedData0 = unseal(encodedData, keyStr);
			decodedData = new String(decodedData0, "UTF-8");

			return decodedData;
		} catch (Exception ce) {
			throw ce;
		}
	}

	public static byte[] unseal(byte[] data, byte[] merchantIdBytes) throws Exception {
		try {
			byte[] decodedData = null;

			// The last two bytes give the length of the nibble-encoded header before them.
			int headerLength = (data[data.length - 1] - 48) + (data[data.length - 2] - 48) * 10;

			// rebuild the header characters from their nibble pairs
			byte[] data1 = new byte[headerLength >> 1];
			for (int i = 0; i < headerLength; i += 2) {
				// '3' shifted left keeps 0x30 in the byte, and OR with the next character's low
				// nibble restores the digit, so "37" gives '7'.
				byte h1 = (byte) (data[data.length - 2 - headerLength + i] << 4);
				data1[i / 2] = (byte) (h1 | data[data.length - 2 - headerLength + i + 1] & 0xF);
			}

			byte[] keyIndexDigits = new byte[2];
			// Header bytes 0-1, 2-3 and 4-5 hold key index, id offset and sealed key length.
			int keyIndex = data1[1] - 48 + (data1[0] - 48) * 10;
			System.arraycopy(data1, 0, keyIndexDigits, 0, keyIndexDigits.length);
			int merchantIdOffset = data1[keyIndexDigits.length + 1] - 48 + (data1[keyIndexDigits.length] - 48) * 10;
			int keyPartLength = data1[(keyIndexDigits.length << 1) + 1] - 48 + (data1[keyIndexDigits.length << 1] - 48) * 10;
			int keyPartOffset = 0;

			// Bytes 6 to length - 3 are the head length, read as a decimal of any width; it is
			// where the sealed key starts. E.g. "130" sums to 100 + 30 + 0.
			for (int j = data1.length - 3; j > keyIndexDigits.length * 3 - 1; j--) {
				int multiplier = 1;
				for (int i = data1.length - 3 - j + 1; i > 1; i--) {
					multiplier *= 10;
				}
				keyPartOffset += (data1[j] - 48) * multiplier;
			}

			KeyTable keyTable = new KeyTable();

			new SeedHolder(new Random(), 24, "");
			keyTable.prepare();

			byte[] tableKey = keyTable.entryBytes(keyIndex);

			byte[] keyPart = new byte[keyPartLength];
			System.arraycopy(data, keyPartOffset, keyPart, 0, keyPartLength);

			// Decrypting and then decoding again recovers the raw key without the id bytes.
			byte[] dcrypted = new CryptoTlv(tableKey).decrypt(Base64.getDecoder().decode(keyPart));
			byte[] decrypted = Base64.getDecoder().decode(dcrypted);

			byte[] payloadKey = new byte[decrypted.length + 6];
			byte[] idBytes = new byte[6];
			// A one-byte merchantIdBytes selects the configured merchant id; otherwise its first
			// six bytes are used.
			if (merchantIdBytes.length == 1) {
				idBytes = new byte[6];
				for (int i = 0; i < idBytes.length; i++)
					idBytes[i] = (byte) GatewayConfig.merchantId.charAt(i);
			} else {
				idBytes = new byte[6];
				System.arraycopy(merchantIdBytes, 0, idBytes, 0, idBytes.length);
			}
			System.arraycopy(decrypted, 0, payloadKey, 0, merchantIdOffset);
			System.arraycopy(idBytes, 0, payloadKey, merchantIdOffset, idBytes.length);
			System.arraycopy(decrypted, merchantIdOffset, payloadKey, merchantIdOffset + idBytes.length, decrypted.length - merchantIdOffset);
			// The payload is everything except the sealed key, the encoded header and its two
			// length digits.
			byte[] payload = new byte[data.length - keyPartLength - 2 - headerLength];
			System.arraycopy(data, 0, payload, 0, keyPartOffset);
			System.arraycopy(data, keyPartOffset + keyPartLength, payload, keyPartOffset, data.length - keyPartLength - 2 - headerLength - keyPartOffset);

			decodedData = new CryptoTlv(payloadKey).decrypt(Base64.getDecoder().decode(payload));

			return decodedData;
		} catch (Exception ce) {
			throw ce;
		}
	}

}
