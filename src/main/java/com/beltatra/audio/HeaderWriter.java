package com.beltatra.audio;

/**
 * Fills the fields of the 80-byte Speex header: integers little-endian, strings as ASCII bytes.
 */
final class HeaderWriter
{
	static void writeInt(final byte[] buf, final int offset, final int value) {
		buf[offset] = (byte) value;
		buf[offset + 1] = (byte) (value >> 8);
		buf[offset + 2] = (byte) (value >> 16);
		buf[offset + 3] = (byte) (value >> 24);
	}

	static void writeString(final byte[] buf, final int offset, final String value) {
		final byte[] bytes = value.getBytes(java.nio.charset.Charset.forName("US-ASCII"));
		System.arraycopy(bytes, 0, buf, offset, bytes.length);
	}
}
