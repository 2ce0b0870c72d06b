/*
 * Declares a sink that writes tagged longs, buffers and byte ranges, takes raw updates, and can be
 * reset.
 */
package com.rsa.cryptoj.cms;

import java.nio.ByteBuffer;

public interface Asn1Writer {

	public abstract void reset();

	public abstract void putLong(int tag, long value);

	public abstract void putBuffer(int tag, ByteBuffer content);

	public abstract void putBytes(int tag, byte[] src, int offset, int length);

	public abstract void update(byte[] src, int offset, int len);

}
