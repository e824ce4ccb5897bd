package com.beltatra.util;

import android.util.Base64;

/**
 * Base64 without line breaks, as the upload and file names use it.
 */
public final class BinaryEncoder {

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
