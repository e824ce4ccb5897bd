/*
 * Creates Speex output files. open closes any current stream, resets the frame count and sample
 * rate, forces vbr on, builds a SpeexOutput from those fields and writes an 80-byte header into a
 * fresh file. write buffers encoded bytes and flushes at 1000, and close flushes and closes.
 * stream stays null while no file is open, and the callers in this package check it before use.
 */
package com.beltatra.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final public class SpeexFileWriter
{
	private int frameCount = 0;
	protected int sampleRate = 8000;
	protected int channels = 1;
	protected int quality = 1;
	protected boolean vbr = false;
	SpeexOutput stream = null;

	public final void open(final String path) {
		// An open stream is flushed and closed first, so calling open twice does not leave the
		// first file handle open.
		if (SpeexFileWriter.this.stream != null && SpeexFileWriter.this.stream.out != null) close();
		SpeexFileWriter.this.frameCount = 0;
		resetSampleRate();
		SpeexFileWriter.this.vbr = true;
		SpeexFileWriter.this.stream = new SpeexOutput(SpeexFileWriter.this.frameCount, SpeexFileWriter.this.sampleRate, SpeexFileWriter.this.channels, SpeexFileWriter.this.quality, SpeexFileWriter.this.vbr);
		try {
			final SpeexOutput output = SpeexFileWriter.this.stream;
			final File file = new File(path);
			// Any existing file is deleted so the output starts with just the header; a failure to
			// open is only printed.
			file.delete();
			output.out = new FileOutputStream(file);
			// 80-byte Speex header
			final byte[] header = new byte[80];
			HeaderWriter.writeString(header, 0, "Speex   ");
			HeaderWriter.writeString(header, 8, "speex-1.2rc");
			System.arraycopy(new byte[11], 0, header, 17, 11);
			// The fields follow the Speex header layout: version id, header size 80, rate, mode,
			// bitstream version, channel count, bitrate (-1), frame size, vbr flag, frames per
			// packet and extra headers, then two final words.
			HeaderWriter.writeInt(header, 28, 1);
			HeaderWriter.writeInt(header, 32, 80);
			HeaderWriter.writeInt(header, 36, output.sampleRate);
			HeaderWriter.writeInt(header, 40, output.mode);
			HeaderWriter.writeInt(header, 44, 4);
			HeaderWriter.writeInt(header, 48, output.channels);
			HeaderWriter.writeInt(header, 52, -1);
			// Frame size doubles with each mode step: mode 0 gives 160 and mode 1 gives 320.
			HeaderWriter.writeInt(header, 56, 160 << output.mode);
			HeaderWriter.writeInt(header, 60, output.vbr ? 1 : 0);
			HeaderWriter.writeInt(header, 64, output.framesPerPacket);
			HeaderWriter.writeInt(header, 68, 0);
			HeaderWriter.writeInt(header, 72, 20);
			HeaderWriter.writeInt(header, 76, 4);
			output.out.write(header);
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Same as open, but without closing an existing stream first.
	 */
	private void reopen(final String path) {
		this.frameCount = 0;
		resetSampleRate();
		this.vbr = true;
		this.stream = new SpeexOutput(this.frameCount, this.sampleRate, this.channels, this.quality, this.vbr);
		try {
			final SpeexOutput output = this.stream;
			final File file = new File(path);
			file.delete();
			output.out = new FileOutputStream(file);
			// 80-byte Speex header
			final byte[] header = new byte[80];
			HeaderWriter.writeString(header, 0, "Speex   ");
			HeaderWriter.writeString(header, 8, "speex-1.2rc");
			System.arraycopy(new byte[11], 0, header, 17, 11);
			HeaderWriter.writeInt(header, 28, 1);
			HeaderWriter.writeInt(header, 32, 80);
			HeaderWriter.writeInt(header, 36, output.sampleRate);
			HeaderWriter.writeInt(header, 40, output.mode);
			HeaderWriter.writeInt(header, 44, 4);
			HeaderWriter.writeInt(header, 48, output.channels);
			HeaderWriter.writeInt(header, 52, -1);
			HeaderWriter.writeInt(header, 56, 160 << output.mode);
			HeaderWriter.writeInt(header, 60, output.vbr ? 1 : 0);
			HeaderWriter.writeInt(header, 64, output.framesPerPacket);
			HeaderWriter.writeInt(header, 68, 0);
			HeaderWriter.writeInt(header, 72, 20);
			HeaderWriter.writeInt(header, 76, 4);
			output.out.write(header);
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	private void close() {
		if (this.stream != null) {
			try {
				this.stream.flush();
				this.stream.out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.stream = null;
		}	
	}
	
	private void write(final byte[] buf, final int count) {
		try {
			if (this.stream != null) {
				final SpeexOutput output = this.stream;
				if (count > 0) {
					System.arraycopy(buf, 0, output.buffer, output.bufferLength, count);
					output.bufferLength += count;
					// Flushes once 1000 or more bytes are buffered.
					if (output.bufferLength >= 1000) output.flush();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called by open and reopen, and by RecordingSession before it calls open.
	 */
	public final void resetSampleRate() {
		sampleRate = 8000;
	}

}
