/*
 * Stand-in for javacv's FrameRecorder (com.googlecode.javacv), whose encoders are native FFmpeg
 * code that this machine does not have: it holds the settings and the timestamp the callers set;
 * the recording itself is the subclass's.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core;

import java.nio.Buffer;
import java.util.HashMap;
import java.util.Map;

public abstract class FrameRecorder {
    protected String format;
    protected String videoCodecName;
    protected int sampleRate;
    protected int audioCodec;
    protected int videoCodec;
    protected int videoBitrate;
    protected int audioBitrate;
    protected double frameRate;
    protected double videoQuality = -1;
    protected double audioQuality = -1;
    protected boolean interleaved;
    protected Map<String, String> videoOptions = new HashMap<String, String>();
    protected long timestamp;

    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }

        public Exception(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setFrameRate(double frameRate) {
        this.frameRate = frameRate;
    }

    public void setVideoQuality(double videoQuality) {
        this.videoQuality = videoQuality;
    }

    public void setAudioQuality(double audioQuality) {
        this.audioQuality = audioQuality;
    }

    public void setAudioCodec(int audioCodec) {
        this.audioCodec = audioCodec;
    }

    public void setVideoCodec(int videoCodec) {
        this.videoCodec = videoCodec;
    }

    public void setVideoCodecName(String videoCodecName) {
        this.videoCodecName = videoCodecName;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public void setInterleaved(boolean interleaved) {
        this.interleaved = interleaved;
    }

    public void setVideoOption(String key, String value) {
        videoOptions.put(key, value);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public abstract void start() throws Exception;

    public abstract void stop() throws Exception;

    public abstract boolean record(opencv_core.IplImage image) throws Exception;

    public abstract boolean record(int sampleRate, Buffer... samples) throws Exception;

    public abstract void release() throws Exception;
}
