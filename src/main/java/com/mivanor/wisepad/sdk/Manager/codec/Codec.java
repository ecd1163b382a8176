/*
 * Abstract string codec with encode and decode; process builds a fresh concrete codec through
 * CodecFactory and runs one direction on it.
 */
package com.mivanor.wisepad.sdk.Manager.codec;

import com.mivanor.wisepad.sdk.Manager.codec.impl.CompositeCodec;
import com.mivanor.wisepad.sdk.Manager.codec.impl.SimpleCodec;

public abstract class Codec {

	// codec 1 codes the short header fields, codec 2 the payload; direction 1 encodes, 0 decodes
	public static String process(String data, int codec, int direction) throws Exception {
		// Any codec value other than 1 selects CompositeCodec.
		Codec coder = CodecFactory.copyOf(codec == 1 ? new SimpleCodec() : new CompositeCodec());
		// Any direction other than 1 decodes; the null key bytes are not read by either codec
		// process can select.
		return direction == 1 ? coder.encode(data) : coder.decode(data, null);
	}

	public abstract String encode(String data) throws Exception;

	public abstract String decode(String data, byte[] keyBytes) throws Exception;

}
