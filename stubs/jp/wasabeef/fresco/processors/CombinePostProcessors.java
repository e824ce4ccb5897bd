/*
 * Stand-in for fresco-processors' combining postprocessor, CombinePostProcessors with its
 * Builder (no library here serves it): runs the
 * listed postprocessors on the image in turn.
 */
package jp.wasabeef.fresco.processors;

import android.graphics.Bitmap;

import com.facebook.imagepipeline.request.BasePostprocessor;

import java.util.ArrayList;
import java.util.List;

public class CombinePostProcessors extends BasePostprocessor {
    private final List<BasePostprocessor> processors;

    public CombinePostProcessors(List<BasePostprocessor> processors, byte unused) {
        this.processors = processors;
    }

    @Override
    public void process(Bitmap bitmap) {
        for (BasePostprocessor processor : processors) {
            processor.process(bitmap);
        }
    }

    public static class Builder {
        public final List<BasePostprocessor> processors = new ArrayList<>();
    }
}
