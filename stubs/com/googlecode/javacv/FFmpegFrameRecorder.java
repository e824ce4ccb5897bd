/*
 * Stand-in for javacv's FFmpegFrameRecorder. FFmpeg's muxers and codecs are native code that this
 * machine does not have, so nothing is encoded: start() creates the file and each frame's bytes
 * and each block of 16-bit samples are appended to it as they come, so the recording has a file,
 * a size and a hash.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class FFmpegFrameRecorder extends FrameRecorder {
    private final String filename;
    private DataOutputStream out;

    public FFmpegFrameRecorder(String filename) {
        this.filename = filename;
    }

    @Override
    public void start() throws Exception {
        try {
            out = new DataOutputStream(new FileOutputStream(filename));
        } catch (IOException e) {
            throw new Exception("cannot open " + filename, e);
        }
    }

    @Override
    public void stop() throws Exception {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                throw new Exception("cannot close " + filename, e);
            }
            out = null;
        }
    }

    @Override
    public boolean record(opencv_core.IplImage image) throws Exception {
        ByteBuffer pixels = image.getByteBuffer();
        byte[] bytes = new byte[pixels.remaining()];
        pixels.get(bytes);
        return write(bytes);
    }

    @Override
    public boolean record(int sampleRate, Buffer... samples) throws Exception {
        for (Buffer buffer : samples) {
            ShortBuffer shorts = ((ShortBuffer) buffer).duplicate();
            ByteBuffer bytes = ByteBuffer.allocate(shorts.remaining() * 2);
            bytes.asShortBuffer().put(shorts);
            write(bytes.array());
        }
        return true;
    }

    private boolean write(byte[] bytes) throws Exception {
        if (out == null) {
            throw new Exception("not started");
        }
        try {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            throw new Exception("cannot write " + filename, e);
        }
    }

    @Override
    public void release() throws Exception {
        stop();
    }
}
