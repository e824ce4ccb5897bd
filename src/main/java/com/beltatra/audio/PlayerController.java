/*
 * Wraps one AudioPlayer for a file and runs it on a background thread. start() launches playFile
 * at maximum priority, setListener passes the listener on to the player, and play() is a one-shot
 * call that either reports a finish at once or interrupts that thread.
 */
package com.beltatra.audio;

import java.io.File;

public final class PlayerController {

	public int streamType;
	private AudioPlayer.PlaybackListener listener;
	public String path = null;
	public AudioPlayer player = null;
	
	private Thread thread=null;
	private boolean playStarted = false;

	public PlayerController(final String _path, final int _streamType) {
		super();
		streamType = _streamType;
		path = _path;
		System.out.println(path);
		try {
			// If construction throws, player stays null and play() reports onFinished(false) at
			// once.
			player = new AudioPlayer(new File(path),streamType);
		}
		catch (Exception e) { e.printStackTrace();}
	}
	
	private AudioPlayer.PlaybackListener getListener() { return player.listener; }
	public final void setListener(AudioPlayer.PlaybackListener value)
	{listener = value; if (player != null) player.listener = value; }

	private String getPath() { return path; }

	private void setStreamType(final int value) {
		if (streamType==value) return;
		streamType=value;		
		if (player == null) return;
		if (player.streamType==value) return;
		synchronized (player.lock){
			player.streamType=value;
			player.seekRequested=true;
			player.paused=false;
		}
	}	


	final class PlayThread extends Thread {
		@Override
		public final void run()	{
			try 
			{
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				if (player != null) 
				{
					player.playFile();
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				// This report is made on the play thread itself, not through the player's handler.
				if (player.listener!=null) player.listener.onFinished(false);
			}
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
		}
	}
	public final void start()
	{
		PlayThread playThread = new PlayThread();
		thread=new Thread(playThread);
		// NORM_PRIORITY + 5 is 10, Java's maximum.
		thread.setPriority(Thread.NORM_PRIORITY+5);
		thread.start();
	}

	public final void play(AudioPlayer.PlaybackListener lstr)
	{
		if (playStarted) return;
		playStarted = true;
		if (player == null)
		{
			if (lstr != null) lstr.onFinished(false);
			return;
		}
		player.listener = lstr;
		// Without start() there is no thread, so the finish is reported at once; otherwise the
		// interrupt ends playFile's loop at its next check, and the listener set here hears it.
		if (thread == null)
		{
			if (player.listener != null) player.listener.onFinished(false);
		}
		else
		{
			thread.interrupt();
		}
	}

	private void pausePlayer() {
		if (player != null) {
			player.pause();
		}
	}

}
