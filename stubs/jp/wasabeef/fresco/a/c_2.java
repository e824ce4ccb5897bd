/*
 * Stand-in for fresco-processors' combining postprocessor, called under its obfuscated name
 * jp.wasabeef.fresco.a.c_2 with its builder c_2.a_2 (no library serves those names): runs the
 * listed postprocessors on the image in turn.
 */
package jp.wasabeef.fresco.a;

import android.graphics.Bitmap;

import com.facebook.imagepipeline.request.BasePostprocessor;

import java.util.ArrayList;
import java.util.List;

public class c_2 extends BasePostprocessor {
    private final List<BasePostprocessor> processors;

    public c_2(List<BasePostprocessor> processors, byte unused) {
        this.processors = processors;
    }

    @Override
    public void process(Bitmap bitmap) {
        for (BasePostprocessor processor : processors) {
            processor.process(bitmap);
        }
    }

    public static class a_2 {
        public final List<BasePostprocessor> a = new ArrayList<>();
    }
}
