package com.mivorio.dev794332.app934587;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    // Always prefer the ARGB_8888 decode format
    @Override
    public final void a(f_2 builder) {
        // This is the only builder field set here.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
