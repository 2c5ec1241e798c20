/*
 * Configures Glide through its module hooks. applyOptions sets the builder's decode format to
 * PREFER_ARGB_8888, and registerComponents adds nothing.
 */
package com.jallalio.musicsongplayer;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Replaces whatever decode format the builder held with PREFER_ARGB_8888.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps only its default components.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
