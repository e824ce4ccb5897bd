/*
 * Holds default recording settings in package-private fields. The video bitrate, audio sample rate
 * and file extension depend on whether the platform is at the GINGERBREAD_MR1 level or above. The
 * flag is computed once when the class loads and is shared by all instances. Each private method
 * either reads one field or overwrites it with a fixed value.
 */
package com.dalvinor.momentslibrary.video;

import android.os.Build;

public final class EncoderConfig {

	private static boolean sdkAtLeast10 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
	int frameRate = 28;
	int channelMask = 12;
	int audioSource = 5;
	/**
	 * Below that level the defaults are 73728, 8000 and 3gp; at or above it they are 86018, 44100
	 * and mp4.
	 */
	int videoBitrate = (sdkAtLeast10 ? 86018 : 73728);
	int keyFrameInterval = 1;
	int audioBitrate = 96000;
	int maxFileSize = 0x0f4240;
	int audioSampleRate = (sdkAtLeast10 ? 44100 : 8000);
	String fileExtension = (sdkAtLeast10 ? "mp4" : "3gp");

	private String getFileExtension() {
		return fileExtension;
	}

	private void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	private int getAudioSampleRate() {
		return audioSampleRate;
	}

	/**
	 * Sets the older-platform value whatever the level.
	 */
	private void resetAudioSampleRate() {
		this.audioSampleRate = 8000;
	}

	private void lowerFrameRate() {
		this.frameRate = 13;
	}

	private int getChannelMask() {
		return channelMask;
	}

	private void resetChannelMask() {
		this.channelMask = 12;
	}

	private int getAudioSource() {
		return audioSource;
	}

	private void setAudioSource() {
		this.audioSource = 6;
	}

	private int getVideoBitrate() {
		return videoBitrate;
	}

	/**
	 * 86018 is the newer-platform default, so on older platforms this raises the rate.
	 */
	private void resetVideoBitrate() {
		this.videoBitrate = 86018;
	}

	private void resetKeyFrameInterval() {
		this.keyFrameInterval = 1;
	}

	private int getAudioBitrate() {
		return audioBitrate;
	}

	private void lowerAudioBitrate() {
		this.audioBitrate = 16384;
	}

	private int getMaxFileSize() {
		return maxFileSize;
	}

	private void setMaxFileSize(int maxFileSize) {
		this.maxFileSize = maxFileSize;
	}
}
