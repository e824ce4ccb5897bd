package com.beltatra.audio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The open Speex file of a SpeexFileWriter: the header values and the buffer of encoded bytes
 * that flush writes out.
 */
final class SpeexOutput
{
	OutputStream out;
	final byte[] buffer = new byte[2048];
	int bufferLength;
	/** Narrowband (8 kHz). */
	int mode = 0;
	int sampleRate;
	int channels;
	int quality;
	boolean vbr;
	int framesPerPacket = 1;
	int frameCount;

	SpeexOutput(final int frameCount, final int sampleRate, final int channels, final int quality, final boolean vbr) {
		this.frameCount = frameCount;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.quality = quality;
		this.vbr = vbr;
	}

	void flush() throws IOException {
		if (bufferLength > 0) {
			out.write(buffer, 0, bufferLength);
			bufferLength = 0;
		}
	}
}
