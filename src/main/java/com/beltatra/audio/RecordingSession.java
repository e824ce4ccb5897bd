/*
 * Holds the SpeexFileWriter for one recording: the constructor opens the file at path, which
 * writes the header, and SpeexEncoder then writes through writer directly. write buffers bytes and
 * flushes at 1000, and finish and close both flush, close and drop the stream.
 */
package com.beltatra.audio;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class RecordingSession
{
	public static int chunkSize = 1024;

	final class Chunk 
	{
		private Chunk() {data = new byte[chunkSize]; }
		private byte[] data;
		private int length;
	}
	
	private volatile boolean stopRequested;
	private final Object lock=new Object();
	private Chunk chunk;
	private List<Chunk> chunks=Collections.synchronizedList(new LinkedList<Chunk>());
	SpeexFileWriter writer=new SpeexFileWriter();

	public RecordingSession(String path) {
		writer.resetSampleRate();
		writer.open(path);
	}

	private void write(byte[] bytes, int length) {
		final SpeexFileWriter w = writer;
		try {
			if (w.stream != null) {
				final SpeexOutput output = w.stream;
				if (length > 0) {
					System.arraycopy(bytes, 0, output.buffer, output.bufferLength, length);
					output.bufferLength += length;
					// Flushes once 1000 or more bytes are buffered; nothing is written when the
					// stream is already null.
					if (output.bufferLength >= 1000) output.flush();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void finish() {
		final SpeexFileWriter w = writer;
		if (w.stream != null) {
			try {
				final SpeexOutput output = w.stream;
				output.flush();
				output.out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// With the stream nulled, any later write, finish or close does nothing.
			w.stream = null;
		}
	}

	private void close() {
		final SpeexFileWriter w = writer;
		if (w.stream != null) {
			try {
				final SpeexOutput output = w.stream;
				output.flush();
				output.out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			w.stream = null;
		}
	}
}
