package com.obvito.pics;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

/**
 * Fresco as a test host can run it. The phone's Fresco keeps images in native memory and decodes
 * with native code; this host has no native libraries, so the pipeline keeps its bytes in Java
 * buffers and decodes through BitmapFactory. Replaces the app's own Fresco setup. Fresco decodes
 * into pooled bitmaps, which only Robolectric's native graphics fills: a test that needs decoded
 * images runs under @GraphicsMode(GraphicsMode.Mode.NATIVE); downloads and disk caching work in
 * either mode.
 */
public final class TestFresco {
    private TestFresco() {
    }

    public static void init(Application app) {
        Fresco.shutDown();
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setHttpConnectionTimeout(5000)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).experiment().setNativeCodeDisabled(true).build());
    }
}
