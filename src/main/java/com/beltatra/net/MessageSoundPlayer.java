/*
 * Plays short notification sounds and buzzes the device. Each play call builds its own SoundPool,
 * loads the raw resource for the SoundType and starts it once the asynchronous load completes. For
 * MESSAGE_NEW, the receive settings in AppSettings choose between sound, vibration, both or
 * nothing. On load it also vibrates when the stream volume is 0 or 1 and there has been no buzz
 * yet, then keeps the newest pool per SoundType and releases the one it replaces;
 * playWithVolumeCheck repeats the flow without keeping or releasing pools.
 */
package com.beltatra.net;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Vibrator;

import com.beltatra.app.IMClientApplication;

import java.util.HashMap;

import kxh.vstyle.cn.R;

public final class MessageSoundPlayer
{
	public static enum SoundType {
		MESSAGE_RECEIVED, MESSAGE_SENT, MESSAGE_NEW, VOICE_PLAY_END, VOICE_TOO_LONG, FOUND_QR_CODE, CALL;
	};
	
	private static MessageSoundPlayer instance = new MessageSoundPlayer();
	
	private MessageSoundPlayer()
	{
	}

	public static MessageSoundPlayer getInstance()
	{
		return instance;
	}
	
	/**
	 * streamId holds the sound ID from load, which SoundPool.play takes as its first argument, and
	 * not a stream ID returned by play.
	 */
	final class LoadedSound {
		int streamId;
		SoundPool soundPool;
	}

	/**
	 * Newest pool per SoundType, guarded by synchronizing on the map itself.
	 */
	private HashMap<SoundType, LoadedSound> loadedSounds = new HashMap<SoundType, LoadedSound>(10);
	
	/**
	 * Points an Activity's hardware volume keys at the notification stream; it runs on load
	 * completion, after the pool's stream was chosen, so it changes the stream that later play
	 * calls from that Activity pick.
	 */
	public static void setNotificationVolumeStream(Context context)
	{
		if (context instanceof Activity)
			((Activity)context).setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
	}
	
	public final void play(final Context context, final SoundType type)
	{
		boolean vibrate = false;
		if (type == SoundType.MESSAGE_NEW)
		{
			context.getApplicationContext();
			AppSettings manager = IMClientApplication.getAppSettings();
			// With both receive options off nothing happens; with vibration on there is a 600 ms
			// buzz first; with sound off the method then returns before any pool is built.
			if (!manager.playSoundOnReceive && !manager.vibrateOnReceive) return;
			if (manager.vibrateOnReceive) { vibrate(context, true); vibrate = true; }
			if (!manager.playSoundOnReceive) return;
		}
		
		// False after that buzz, so a low volume does not trigger a second one.
		final boolean checkVolume = !vibrate;
		
		int tempStream = AudioManager.STREAM_MUSIC;
		if (context instanceof Activity) tempStream = ((Activity)context).getVolumeControlStream();
		final int stream = tempStream;
		
		// Up to 10 simultaneous streams on the chosen stream type; a new pool is built on every
		// call.
		SoundPool soundPool = new SoundPool(10, stream, 0);
		soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
			
			private final boolean loop = false;
			
			@Override
			public final void onLoadComplete(SoundPool soundPool, int soundId, int status) {
				LoadedSound loaded = new LoadedSound();
				loaded.streamId = soundId;
				loaded.soundPool = soundPool;
				MessageSoundPlayer.setNotificationVolumeStream(context);
				
				AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);  
				
				// the current volume of the stream  
				int volume = 0;  
				try {
					// If reading the volume throws, volume stays 0 and counts as muted.
					volume = audioManager.getStreamVolume(stream);  
				} catch (Exception e) {
				}
				
				// vibrate as well when the stream is (almost) muted
				if (volume <= 1 && checkVolume) vibrate(context, type == SoundType.MESSAGE_NEW);

				// Left and right volume 1, priority 0, loop 0 so the sound plays once, and rate 1.
				loaded.soundPool.play(loaded.streamId, 1, 1, 0, loop ? 1 : 0, 1);

				// Keep only the latest pool per SoundType and release the one it replaces.
				LoadedSound previous;
				synchronized (loadedSounds) {
					previous = loadedSounds.put(type, loaded);
				}
				// For example, a second MESSAGE_SENT puts its pool in the map, and the first pool
				// is released here.
				if (previous != null && previous.soundPool != soundPool) previous.soundPool.release();
			}
		});
		
		int resId;
		// Each of the seven types maps to one raw resource loaded at priority 1; playback starts
		// only in the listener.
		switch (type) {
		case MESSAGE_RECEIVED:
			resId = R.raw.message_received;
			soundPool.load(context, resId, 1);
			break;

		case MESSAGE_SENT:
			resId = R.raw.message_sent;
			soundPool.load(context, resId, 1);
			break;

		case MESSAGE_NEW:
			resId = R.raw.message_new;
			soundPool.load(context, resId, 1);
			break;

		case VOICE_PLAY_END:
			resId = R.raw.voice_play_end;
			soundPool.load(context, resId, 1);
			break;

		case VOICE_TOO_LONG:
			resId = R.raw.voice_too_long;
			soundPool.load(context, resId, 1);
			break;

		case FOUND_QR_CODE:
			resId = R.raw.found_qrcode;
			soundPool.load(context, resId, 1);
			break;
			
		case CALL:
			resId = R.raw.phone_ring_call;
			soundPool.load(context, resId, 1);
			break;
		}
	}
	
	/**
	 * Same gating, stream choice and low-volume buzz as play, but the pool is not stored in
	 * loadedSounds and is not released here.
	 */
	private void playWithVolumeCheck(final Context context, final SoundType type)
	{
		boolean vibrate = false;
		if (type == SoundType.MESSAGE_NEW)
		{
			context.getApplicationContext();
			AppSettings manager = IMClientApplication.getAppSettings();
			if (!manager.playSoundOnReceive && !manager.vibrateOnReceive) return;
			if (manager.vibrateOnReceive) { vibrate(context, true); vibrate = true; }
			if (!manager.playSoundOnReceive) return;
		}
		
		final boolean checkVolume = !vibrate;
		
		int tempStream = AudioManager.STREAM_MUSIC;
		if (context instanceof Activity) tempStream = ((Activity)context).getVolumeControlStream();
		final int stream = tempStream;
		
		SoundPool soundPool = new SoundPool(10, stream, 0);
		soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
			
			private final boolean loop = false;
			
			@Override
			public final void onLoadComplete(SoundPool soundPool, int soundId, int status) {
				LoadedSound loaded = new LoadedSound();
				loaded.streamId = soundId;
				loaded.soundPool = soundPool;
				MessageSoundPlayer.setNotificationVolumeStream(context);
				
				AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);  
				
				// the current volume of the stream  
				int volume = 0;  
				try {
					volume = audioManager.getStreamVolume(stream);  
				} catch (Exception e) {
				}
				
				// vibrate as well when the stream is (almost) muted
				if (volume <= 1 && checkVolume) vibrate(context, type == SoundType.MESSAGE_NEW);

				loaded.soundPool.play(loaded.streamId, 1, 1, 0, loop ? 1 : 0, 1);
			}
		});
		
		int resId;
		switch (type) {
		case MESSAGE_RECEIVED:
			resId = R.raw.message_received;
			soundPool.load(context, resId, 1);
			break;

		case MESSAGE_SENT:
			resId = R.raw.message_sent;
			soundPool.load(context, resId, 1);
			break;

		case MESSAGE_NEW:
			resId = R.raw.message_new;
			soundPool.load(context, resId, 1);
			break;

		case VOICE_PLAY_END:
			resId = R.raw.voice_play_end;
			soundPool.load(context, resId, 1);
			break;

		case VOICE_TOO_LONG:
			resId = R.raw.voice_too_long;
			soundPool.load(context, resId, 1);
			break;

		case FOUND_QR_CODE:
			resId = R.raw.found_qrcode;
			soundPool.load(context, resId, 1);
			break;
			
		case CALL:
			resId = R.raw.phone_ring_call;
			soundPool.load(context, resId, 1);
			break;
		}
	}
	
	private static void vibrate(Context context, boolean receive)
	{
		Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		if (receive)
			vibrator.vibrate(600);
		else
			vibrator.vibrate(200);
	}
}
