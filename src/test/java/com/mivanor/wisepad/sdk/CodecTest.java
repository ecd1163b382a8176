/*
 * Checks that Codec.process restores coded text exactly: third argument 1 codes and 0 decodes, and
 * the second argument is kept the same on both sides. GatewayConfig.merchantId is changed between
 * coding and decoding, so the round trip must not depend on it. Changing one character must make
 * decoding either throw or give different text.
 */
package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.mivanor.wisepad.sdk.Data.GatewayConfig;
import com.mivanor.wisepad.sdk.Manager.codec.Codec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {

	@Test
	public void codedTextComesBackWholeUnderAnotherMerchantIdAndNotWhenTampered() throws Exception {
		// Non-ASCII letters and XML markup are included so the round trip covers multi-byte
		// characters.
		String payload = "<zz><a>4321</a><b>02:00:00:00:00:00</b><c>Renée Müller</c></zz>";
		GatewayConfig.merchantId = "SESSION1";
		String coded = Codec.process(payload, 2, 1);
		String header = Codec.process("REF-7", 1, 1);
		GatewayConfig.merchantId = "OTHER99";

		assertEquals(payload, Codec.process(coded, 2, 0));
		assertEquals("REF-7", Codec.process(header, 1, 0));

		char[] tampered = coded.toCharArray();
		// Swapping between 'A' and 'B' guarantees the character differs from the original,
		// whatever it was.
		tampered[3] = tampered[3] == 'A' ? 'B' : 'A';
		String decoded;
		// A decode that throws counts as detected tampering and is recorded as null.
		try {
			decoded = Codec.process(new String(tampered), 2, 0);
		} catch (Exception e) {
			decoded = null;
		}
		assertNotEquals(payload, decoded);
	}
}
