/*
 * Configures Glide at startup so its default decode format prefers ARGB_8888; registerComponents
 * adds nothing, leaving Glide's standard components in place.
 */
package com.mivorio.dev794332.app934587;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    // Always prefer the ARGB_8888 decode format
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
