package com.mivorio.dev130378.app163255;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Configures some settings for Glide
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Asks Glide to prefer full 32-bit ARGB_8888 decoding over smaller pixel formats.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }


}
