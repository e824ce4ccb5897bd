package com.beltatra.net;

import android.app.Application;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;

/**
 * API replies may be "GZIP:"-prefixed and may carry parts as inline "GZIP:#<base64 gzip>#"
 * segments; the JSON that reaches the callbacks is the text with each segment expanded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiHelperGzipTest {

    private static String segment(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(text.getBytes("UTF-8"));
        gzip.close();
        return "GZIP:#" + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP) + "#";
    }

    @Test
    public void expandsPrefixAndInlineSegments() throws Exception {
        assertEquals("{\"a\":1}", ApiHelper.decompressGzip("GZIP:{\"a\":1}"));
        assertEquals("{\"a\":[1,2],\"b\":\"x\"}",
                ApiHelper.decompressGzip("{\"a\":" + segment("[1,2]") + ",\"b\":" + segment("\"x\"") + "}"));
        assertEquals("{\"a\":[1,2]}", ApiHelper.decompressGzip("GZIP:{\"a\":" + segment("[1,2]") + "}"));
        assertEquals("{\"a\":1}", ApiHelper.decompressGzip("{\"a\":1}"));
    }
}
