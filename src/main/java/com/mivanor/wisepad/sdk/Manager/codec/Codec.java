package com.mivanor.wisepad.sdk.Manager.codec;

public abstract class Codec {

	public abstract String encode(String data) throws Exception;

	public abstract String decode(String data, byte[] keyBytes) throws Exception;

}
