/*
 * Plays a Speex file through an AudioTrack at 8000 Hz, mono, 16-bit PCM. playFile blocks its
 * thread while it runs. It checks the 80-byte header, then reads 20-byte frames, decodes each into
 * up to 160 shorts and writes them to the track until end of file, stop() or an interrupt. pause()
 * and setStreamType set flags that the loop reads on each frame, and a stream change rebuilds the
 * track and seeks back. At the end the track and file are released and onFinished is posted to the
 * handler, with true only at end of file.
 */
package com.beltatra.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import com.gauss.speex.encode.Speex;

import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;

public final class AudioPlayer {

	public static final int STREAM_TYPE_EARPIECE=AudioManager.STREAM_VOICE_CALL;
	public static final int STREAM_TYPE_PHONE=AudioManager.STREAM_MUSIC;
	protected Speex speex;
	protected boolean ready=false;
	private File file;
	boolean paused=false;
	boolean seekRequested=false;
	final Object lock=new Object();
	boolean finished=false;
	private volatile boolean stopped=false;
	int streamType;
	private AudioTrack track;
	public AudioPlayer(File f, int strType) {
		streamType=strType;
		file=f;
	}

	public interface PlaybackListener {
		public void onFinished(boolean error);
	}

	PlaybackListener listener;

	private PlaybackListener getListener() {
		return listener;
	}

	private void setListener(PlaybackListener value) {
		listener=value;
	}

	/**
	 * Also clears paused, so a paused player resumes on the new stream type.
	 */
	public final void setStreamType(final int type) {
		if (streamType==type) return;
		synchronized (lock){
			streamType=type;
			seekRequested=true;
			paused=false;
		}
	}

	/**
	 * With no Looper given, the handler binds to the thread that constructs the player, so
	 * onFinished runs there rather than on the play thread.
	 */
	private final Handler handler=new Handler(new Handler.Callback() {
		@Override
		public final boolean handleMessage(Message message) {
			if (message.what==1) {
				if (listener!=null) listener.onFinished(finished);
			}
			return false;
		}	
	});

	private void createTrack() throws Exception {
		// Five times a negative error code stays negative, so the check below still catches it.
		int minBufSize=5*AudioTrack.getMinBufferSize(8000,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT);
		
		if(minBufSize<0) throw new Exception("Failed to get minimum buffer size: " + Integer.toString(minBufSize));
		track = new AudioTrack(streamType, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,minBufSize, AudioTrack.MODE_STREAM);
		track.setStereoVolume(1f, 1f);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)  track.setVolume(1f);
	}

	public final synchronized void pause() {
		paused=true;
	}

	/**
	 * Ends the play loop after the current frame; onFinished then reports false.
	 */
	public final void stop() {
		stopped=true;
	}
	
	private synchronized boolean isPaused() {
		return paused;
	}
	public final void playFile() throws Exception {
		byte[] buf = new byte[160];
		final short shorts[] = new short[160];
		int n = 0;
		speex=new Speex();
		speex.init();
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			raf.readFully(buf, 0, 80);
			// checkHeader also creates the track that the loop plays on.
			if (!checkHeader(buf)) throw new Exception("Invalid header");
		} catch (Exception e) {
			raf.close();
			throw e;
		}
		long ptime = System.currentTimeMillis();
		try{
			track.play();
			while (!Thread.interrupted() && !stopped) {
				while (isPaused() && !stopped) {
					track.stop();
					Thread.sleep(100L);
					// Paused time is added to ptime, so the seek below leaves it out.
					ptime+=100L;
				}
				synchronized(lock) {
					if (seekRequested) {
						track.stop();
						track.release();
						createTrack();
						// resume about half a second back on the recreated track
						long elapsed = System.currentTimeMillis() - ptime - 500L;
						long offset = elapsed / 20L * 20L;
						// Elapsed ms, cut to a multiple of 20, serves as a byte offset past the
						// header, capped at the n bytes read so far: 2537 ms gives 2520, with n =
						// 2000 that becomes 2000, and the seek lands at 2080.
						if (offset > n) offset = n;
						if (offset < 0) offset = 0L;
						raf.seek(offset + 80);
						ptime = System.currentTimeMillis() - elapsed;
						track.play();
						seekRequested = false;
					}
				}	
				// readFully throws EOFException at end of data, also on a partial last frame, and
				// that is the only path that sets finished.
				raf.readFully(buf, 0, 20);
				n += 20;
				int c = speex.decode(buf, shorts,20 );
				if (c > 0)	{
					track.write(shorts, 0, c);
				}
			}
		} catch (EOFException e) {
			finished = true;			
		} finally {
			track.stop();
			track.release();
			raf.close();
			Message ms=new Message();
			ms.what=1;
			handler.sendMessage(ms);
		}
	}
	private boolean checkHeader(final byte[] header) throws Exception {
		if ("Speex   ".equals(new String(header, 0, 8))) {
			createTrack();
			return true;
		}
		return false;
	}
	static private int readIntLE(final byte[] b, final int offset) {
		return (b[offset] & 0xFF) | (b[offset+1] & 0xFF) << 8 |
			(b[offset+2] & 0xFF) << 16 | b[offset+3] << 24;
	}	
}
