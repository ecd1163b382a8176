/*
 * Key table base whose prepare step does nothing.
 */
package com.mivanor.wisepad.sdk.Manager.keys;

public class CodecBase extends EntryTable {

	@Override
	public void prepare() {
	}
}
