package com.mivanor.wisepad.sdk.Manager.codec.impl;

import java.util.Random;

import com.mivanor.wisepad.sdk.Data.GatewayConfig;
import com.mivanor.wisepad.sdk.Manager.keys.KeyTable;
import com.mivanor.wisepad.sdk.Manager.codec.Codec;
import com.mivanor.wisepad.sdk.Manager.seed.SeedHolder;
import com.mivanor.wisepad.sdk.crypto.CryptoTlv;
import java.util.Base64;

public final class SealedCodec extends Codec {

	private static byte[] sealBlock(byte[] message, int varible, int mode) throws Exception {
		byte[] output = null;
		KeyTable keyTable = null;

		try {
			keyTable = new KeyTable();
			new SeedHolder(new Random(), 24, "");
			keyTable.prepare();
			byte[] eKey = keyTable.entryBytes(varible);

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

			byte[] _generatedKey = CryptoTlv.generateKey();
			byte[] keyb = new byte[_generatedKey.length - 6];

			System.arraycopy(_generatedKey, 0, keyb, 0, keyb.length);

			Random r = new Random(System.currentTimeMillis());

			int sliceTrust = r.nextInt(keyb.length - 7);
			String _mid = GatewayConfig.merchantId;

			byte[] keyc = new byte[6];
			for (int _00 = 0; _00 < keyc.length; _00++)
				keyc[_00] = (byte) _mid.charAt(_00);

			int varible = r.nextInt(99);

			// the six merchant id bytes are spliced into the generated key at a random offset
			byte[] keyAsWhole = _generatedKey;
			System.arraycopy(keyb, 0, keyAsWhole, 0, sliceTrust);
			System.arraycopy(keyc, 0, keyAsWhole, sliceTrust, keyc.length);
			System.arraycopy(keyb, sliceTrust, keyAsWhole, sliceTrust + keyc.length, keyb.length - sliceTrust);

			byte[] keySequence1 = Base64.getEncoder().encode(keyb);
			byte[] keySequence2 = Base64.getEncoder().encode(sealBlock(keySequence1, varible, 1));

			CryptoTlv cs = new CryptoTlv(keyAsWhole);
			byte[] _dataBytes = data.getBytes("UTF-8");

			byte[] encryptedData = cs.encrypt(_dataBytes);

			byte[] encryptedData1 = Base64.getEncoder().encode(encryptedData);

			Random rA = new Random(System.currentTimeMillis());
			int sliceA = rA.nextInt(encryptedData1.length - 4);

			if (sliceA == 0) {
				sliceA = 1;
			}

			byte[] data1 = new byte[encryptedData1.length - sliceA];
			System.arraycopy(encryptedData1, 0, data1, 0, data1.length);
			byte[] data2 = new byte[encryptedData1.length - data1.length];
			System.arraycopy(encryptedData1, data1.length, data2, 0, data2.length);

			String u = null;
			if (varible > 9) {
				u = varible + "";
			} else {
				u = "0" + varible;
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
			if (sliceTrust > 9) {
				x = sliceTrust + "";
			} else {
				x = "0" + sliceTrust;
			}
			String y = x + v + w;
			String z = null;
			if (y.length() > 9) {
				z = y.length() + "";
			} else {
				z = "0" + y.length();
			}
			String header = u + x + v + w + z;
			// each header character is written as its high and low nibble
			StringBuffer h1 = new StringBuffer();
			for (int _00 = 0; _00 < header.length(); _00++) {
				byte b = (byte) header.charAt(_00);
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
			for (int _00 = 0; _00 < encodedData.length; _00++)
				encodedData[_00] = (byte) data.charAt(_00);

			byte[] decodedData0 = unseal(encodedData, keyStr);
			decodedData = new String(decodedData0, "UTF-8");

			return decodedData;
		} catch (Exception ce) {
			throw ce;
		}
	}

	public static byte[] unseal(byte[] data, byte[] app) throws Exception {
		try {
			byte[] decodedData = null;

			int decimal = (data[data.length - 1] - 48) + (data[data.length - 2] - 48) * 10;

			// rebuild the header characters from their nibble pairs
			byte[] data1 = new byte[decimal >> 1];
			for (int _00 = 0; _00 < decimal; _00 += 2) {
				byte h1 = (byte) (data[data.length - 2 - decimal + _00] << 4);
				data1[_00 / 2] = (byte) (h1 | data[data.length - 2 - decimal + _00 + 1] & 0xF);
			}

			byte[] dk = new byte[2];
			int dk2 = data1[1] - 48 + (data1[0] - 48) * 10;
			System.arraycopy(data1, 0, dk, 0, dk.length);
			int encryptedData_length = data1[dk.length + 1] - 48 + (data1[dk.length] - 48) * 10;
			int dk_length = data1[(dk.length << 1) + 1] - 48 + (data1[dk.length << 1] - 48) * 10;
			int off = 0;

			for (int _j = (0 + data1.length - 3); _j > 0 + dk.length * 3 - 1; _j--) {
				int multiplier = 1;
				for (int _i = (0 + data1.length - 3 - _j + 1); _i > 1; _i--) {
					multiplier *= 10;
				}
				off += (data1[_j] - 48) * multiplier;
			}

			KeyTable keyTable = new KeyTable();

			new SeedHolder(new Random(), 24, "");
			keyTable.prepare();

			byte[] keyc = keyTable.entryBytes(dk2);

			byte[] keyPart = new byte[dk_length];
			System.arraycopy(data, off, keyPart, 0, dk_length);

			byte[] dcrypted = new CryptoTlv(keyc).decrypt(Base64.getDecoder().decode(keyPart));
			byte[] decrypted = Base64.getDecoder().decode(dcrypted);

			byte[] willd = new byte[decrypted.length + 6];
			byte[] idBytes = new byte[6];
			if (app.length == 1) {
				idBytes = new byte[6];
				for (int _10 = 0; _10 < idBytes.length; _10++)
					idBytes[_10] = (byte) GatewayConfig.merchantId.charAt(_10);
			} else {
				idBytes = new byte[6];
				System.arraycopy(app, 0, idBytes, 0, idBytes.length);
			}
			System.arraycopy(decrypted, 0, willd, 0, encryptedData_length);
			System.arraycopy(idBytes, 0, willd, encryptedData_length, idBytes.length);
			System.arraycopy(decrypted, encryptedData_length, willd, encryptedData_length + idBytes.length, decrypted.length - encryptedData_length);
			byte[] rawa = new byte[data.length - dk_length - 2 - decimal];
			System.arraycopy(data, 0, rawa, 0, off);
			System.arraycopy(data, off + dk_length, rawa, off, data.length - dk_length - 2 - decimal - off);

			decodedData = new CryptoTlv(willd).decrypt(Base64.getDecoder().decode(rawa));

			return decodedData;
		} catch (Exception ce) {
			throw ce;
		}
	}

}
