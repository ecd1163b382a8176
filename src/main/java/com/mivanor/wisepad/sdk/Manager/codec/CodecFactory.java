/*
 * Hands out new codec instances: copyOf returns a fresh object of the same concrete class as its
 * argument, so callers never share codec objects.
 */
package com.mivanor.wisepad.sdk.Manager.codec;

import com.mivanor.wisepad.sdk.Manager.codec.impl.CompositeCodec;
import com.mivanor.wisepad.sdk.Manager.codec.impl.SealedCodec;
import com.mivanor.wisepad.sdk.Manager.codec.impl.SimpleCodec;

public final class CodecFactory {


	private static CodecFactory instance = new CodecFactory();

	protected CodecFactory() {
	}

	public static CodecFactory getInstance() {
		return instance;
	}

	public static Codec copyOf(Codec codec) {
		if (codec instanceof CompositeCodec) {
			return new CompositeCodec();
		}
		if (codec instanceof SimpleCodec) {
			return new SimpleCodec();
		}
		if (codec instanceof SealedCodec) {
			return new SealedCodec();
		}

		// Any other Codec subclass, or a null argument, yields null.
		return null;
	}

}
