/*
 * Looks up key material by index from the inherited entries array.
 */
package com.mivanor.wisepad.sdk.Manager.keys;

public final class KeyTable extends CodecBase {

	@Override
	public final void prepare() {
	}

	public final byte[] entryBytes(int p) {
		byte[] buffer = null;
		try {
			// Returns the entry's UTF-8 bytes, or null on any exception, such as an out-of-range
			// index.
			buffer = entries[p].getBytes("UTF-8");
		} catch (Exception e) {
			return null;
		}
		return buffer;
	}
	
}
