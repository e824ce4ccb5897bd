package com.beltatra.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public final class StreamUtils {

    /**
     * Writes the gunzipped content of in to out (the "GZIP:#...#" segments of API replies).
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        GZIPInputStream gzip = new GZIPInputStream(in);
        byte[] buffer = new byte[8192];
        int n;
        while ((n = gzip.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
