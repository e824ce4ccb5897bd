/*
 * Stand-in for fresco-processors' CombinePostProcessors and its Builder (the library is not served
 * by any registry here): runs the added postprocessors on the image in turn.
 */
package jp.wasabeef.fresco.processors;

import android.graphics.Bitmap;

import com.facebook.imagepipeline.request.BasePostprocessor;

import java.util.ArrayList;
import java.util.List;

public class CombinePostProcessors extends BasePostprocessor {
    private final List<BasePostprocessor> processors;

    private CombinePostProcessors(List<BasePostprocessor> processors) {
        this.processors = processors;
    }

    @Override
    public void process(Bitmap bitmap) {
        for (BasePostprocessor processor : processors) {
            processor.process(bitmap);
        }
    }

    public static class Builder {
        private final List<BasePostprocessor> processors = new ArrayList<>();

        public Builder add(BasePostprocessor processor) {
            processors.add(processor);
            return this;
        }

        public CombinePostProcessors build() {
            return new CombinePostProcessors(processors);
        }
    }
}
