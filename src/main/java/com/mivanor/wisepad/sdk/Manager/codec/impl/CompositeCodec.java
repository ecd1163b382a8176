package com.mivanor.wisepad.sdk.Manager.codec.impl;

import com.mivanor.wisepad.sdk.Data.GatewayConfig;
import com.mivanor.wisepad.sdk.Manager.codec.Codec;
import com.mivanor.wisepad.sdk.Manager.codec.CodecFactory;

public final class CompositeCodec extends Codec {

	@Override
	public final String encode(String data) throws Exception {
		String renderedData = null;

		renderedData = CodecFactory.copyOf(new SimpleCodec()).encode(GatewayConfig.merchantId);

		int _len1 = renderedData.length();
		renderedData += CodecFactory.copyOf(new SealedCodec()).encode(data);
		String lastHeader = null;
		if (_len1 > 9) {
			lastHeader = _len1 + "";
		} else {
			lastHeader = 0 + "" + _len1;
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

			byte[] temp = new byte[1 + prefixLength - 1];
			int _00 = 0;
			for (_00 = 0; _00 < temp.length; _00++)
				temp[_00] = (byte) data.charAt(_00 + 0);
			byte[] _keyStr = SimpleCodec.unsealBlock(temp);

			temp = new byte[data.length() - prefixLength - 2];
			for (_00 = 0; _00 < temp.length; _00++)
				temp[_00] = (byte) data.charAt(_00 + prefixLength);

			decodedData = new String(SealedCodec.unseal(temp, _keyStr), "UTF-8");

			return decodedData;
		} catch (Exception ce) {
			throw ce;
		}
	}

}
