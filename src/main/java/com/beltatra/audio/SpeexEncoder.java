/*
 * Encodes queued PCM frames to Speex on its own thread and appends them to one file. The recorder
 * thread calls enqueue, which splits samples into 160-sample frames. run() opens a
 * RecordingSession, takes frames oldest first, encodes each under lock and buffers the bytes into
 * the session's writer. setStopRequested decides when an empty queue ends the loop, and the
 * listener then hears onFinished or, after a failed write, onError.
 */
package com.beltatra.audio;

import com.gauss.speex.encode.Speex;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class SpeexEncoder implements Runnable {
	public interface EncodeListener {
		public void onFinished();

		public void onError();
	}

	EncodeListener listener;

	private volatile boolean stopRequested;
	private final Object lock=new Object();
	private Speex speex ;

	final class PcmFrame {
		PcmFrame(){}
		short[] samples=new short[bufferSize];
		int length;
	}

	private byte [] encodedBuffer;

	List<PcmFrame> pending=null;

	private String path;
	public SpeexEncoder(final String path) {
		super();
		speex=new Speex();
		speex.init();
		this.encodedBuffer = new byte[bufferSize];
		pending=Collections.synchronizedList(new LinkedList<PcmFrame>());
		this.path=path;
	}

	@Override
	public final void run() {
		final RecordingSession session = new RecordingSession(path);
		boolean failed = false;
		for(;;) {
			// With the queue empty, stopRequested true means keep waiting; false means close the
			// file, notify the listener of the finish or of a failed write and exit, so frames queued
			// before false is set are all written.
			if (pending.size()==0) {
				if (isStopRequested()) {
					// Polls every 10 ms instead of waiting on a signal.
					try {Thread.sleep(10L);}catch (InterruptedException e){e.printStackTrace();}
				}
				else {
					final SpeexFileWriter writer = session.writer;
					if (writer.stream != null) {
						try {
							final SpeexOutput stream = writer.stream;
							stream.flush();
							stream.out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						writer.stream = null;
					}
					if (listener!=null) {
						if (failed) listener.onError();
						else listener.onFinished();
					}
					break;
				}
			}
			if (pending.size()>0) {
				int c;
				// Holding the lock keeps the removal and encode apart from enqueue's adds on the
				// recorder thread.
				synchronized(lock) {
					final PcmFrame frame=pending.remove(0);
					c = speex.encode(frame.samples, 0 ,encodedBuffer,frame.length);
				}
				if (c > 0) {
					final SpeexFileWriter writer = session.writer;
					try {
						if (writer.stream != null) {
							final SpeexOutput stream = writer.stream;
							System.arraycopy(encodedBuffer, 0, stream.buffer, stream.bufferLength, c);
							stream.bufferLength += c;
							if (stream.bufferLength >= 1000) stream.flush();
						}
					} catch (IOException e) {
						e.printStackTrace();
						// After a failed write the stream is closed and nulled, so the queue is
						// still drained but later frames are dropped, and onError replaces
						// onFinished at the end.
						failed = true;
						try { writer.stream.out.close(); } catch (Exception ignored) {}
						writer.stream = null;
					}
				}
			}
		}	
    }

	public static int bufferSize=1024;

	public final void enqueue(final short[] samples, final int size) {
		// Only whole frames are queued: size 1000 gives 6 frames and the last 40 samples are
		// dropped.
		final int n= size / 160;
		int i=0;
		while (i<n) {
			final PcmFrame frame=new PcmFrame();
			frame.length=160;
			System.arraycopy(samples, i*160, frame.samples, 0, 160);
			synchronized (lock) {pending.add(frame);++i;}
		}
	}
	
	public final void setStopRequested (final boolean stopRequested) {
		synchronized(lock) {
			this.stopRequested=stopRequested;
		}
	}

	private boolean isStopRequested() {
		synchronized (lock) {
			return stopRequested;
		}
	}

	private EncodeListener getListener() {
		return listener;
	}

	private void setListener(EncodeListener value) {
		listener=value;
	}
}
