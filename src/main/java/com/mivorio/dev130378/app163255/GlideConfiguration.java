/*
 * Glide module that asks Glide to decode images as ARGB_8888, four bytes per pixel with full
 * alpha.
 */
package com.mivorio.dev130378.app163255;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Configures some settings for Glide
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty: no custom loaders or decoders are registered.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
