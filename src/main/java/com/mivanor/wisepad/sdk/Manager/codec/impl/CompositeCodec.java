/*
 * Joins two codecs into one string: encode writes the merchant id through SimpleCodec, then the
 * payload through SealedCodec, then a two-digit length of the first part; decode splits on that
 * trailer and passes the recovered merchant id to SealedCodec.unseal to rebuild the payload key.
 */
package com.mivanor.wisepad.sdk.Manager.codec.impl;

import com.mivanor.wisepad.sdk.Data.GatewayConfig;
import com.mivanor.wisepad.sdk.Manager.codec.Codec;
import com.mivanor.wisepad.sdk.Manager.codec.CodecFactory;

public final class CompositeCodec extends Codec {

	@Override
	public final String encode(String data) throws Exception {
		String renderedData = null;

		renderedData = CodecFactory.copyOf(new SimpleCodec()).encode(GatewayConfig.merchantId);

		int prefixLength = renderedData.length();
		renderedData += CodecFactory.copyOf(new SealedCodec()).encode(data);
		String lastHeader = null;
		// The trailer is zero padded to two digits, e.g. prefix length 7 gives "07" and 34 gives
		// "34"; decode reads exactly two digits, so the prefix must stay under 100 characters.
		if (prefixLength > 9) {
			lastHeader = prefixLength + "";
		} else {
			lastHeader = "0" + prefixLength;
		}
		renderedData += lastHeader;

		return renderedData;
	}

	@Override
	public final String decode(String data, byte[] keyStr) throws Exception {
		try {
			String decodedData = null;

			// the last two digits give the length of the encoded merchant id prefix
			int prefixLength = (data.charAt(data.length() - 2) - 48) * 10 + (data.charAt(data.length() - 1) - 48);

			byte[] temp = new byte[prefixLength];
			int i = 0;
			for (i = 0; i < temp.length; i++)
				temp[i] = (byte) data.charAt(i);
			byte[] merchantIdBytes = SimpleCodec.unsealBlock(temp);

			// The rest excludes the prefix and the two trailer digits.
			temp = new byte[data.length() - prefixLength - 2];
			for (i = 0; i < temp.length; i++)
				temp[i] = (byte) data.charAt(i + prefixLength);

			decodedData = new String(SealedCodec.unseal(temp, merchantIdBytes), "UTF-8");

			return decodedData;
		} catch (Exception ce) {
			throw ce;
		}
	}

}
