/*
 * Sets Glide's app-wide defaults. applyOptions adjusts the builder before any request is made.
 * registerComponents then makes every GlideUrl-to-InputStream load go through an OkHttp loader
 * backed by the client from ProgressManager.
 */
package com.bumptech.glide;

import android.content.Context;
import androidx.annotation.NonNull;

import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.obvito.lib.ui.glideimageview.progress.ProgressManager;

import java.io.InputStream;

/**
 * Glide 默认配置
 */
public class GlideConfiguration extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Every request starts from these defaults, so it decodes as ARGB_8888 unless the request
        // sets another format.
        builder.setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888));
        builder.a(new com.bumptech.glide.load.b.p(context));
    }

    @Override
    public void registerComponents(Context context, @NonNull Glide glide, Registry registry) {
        // 切换为OkHttp的UrlFetcher需要做下面的注册
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(ProgressManager.getOkHttpClient()));
    }
}
