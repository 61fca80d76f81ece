package com.garlenix.abdurrahmanalussi;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override 
    public final void a(GlideBuilder builder) {
        // Prefers ARGB_8888 decoding, which keeps full colour and alpha at higher memory cost.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
    
}
