/*
 * Plain stand-in for com.gauss.speex.encode.Speex, a JNI wrapper around the native Speex codec,
 * which no registry serves and the JVM can't load. No codec: each 160-sample frame becomes a
 * 20-byte silent frame (the narrowband frame size the players read), and each 20-byte frame
 * decodes to 160 samples of silence, so recorded files keep their layout and length.
 */
package com.gauss.speex.encode;

public class Speex {

    private static final int FRAME_SAMPLES = 160;
    private static final int FRAME_BYTES = 20;

    public void init() {
    }

    /** Returns the number of encoded bytes written to out. */
    public int encode(short[] samples, int offset, byte[] out, int size) {
        int bytes = size / FRAME_SAMPLES * FRAME_BYTES;
        java.util.Arrays.fill(out, 0, bytes, (byte) 0);
        return bytes;
    }

    /** Returns the number of samples written to out. */
    public int decode(byte[] encoded, short[] out, int size) {
        int samples = Math.min(size / FRAME_BYTES * FRAME_SAMPLES, out.length);
        java.util.Arrays.fill(out, 0, samples, (short) 0);
        return samples;
    }
}
