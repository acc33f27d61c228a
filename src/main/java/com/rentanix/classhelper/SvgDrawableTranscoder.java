/*
 * A Glide transcoder that turns a decoded AndroidSVG document into a drawable: the SVG is rendered
 * once into a Picture, which is wrapped in a PictureDrawable and returned to Glide as a simple
 * resource.
 */
package com.rentanix.classhelper;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.caverock.androidsvg.SVG;

public class SvgDrawableTranscoder implements ResourceTranscoder<SVG, PictureDrawable> {
    @Override
    public Resource<PictureDrawable> transcode(
            Resource<SVG> toTranscode,
            Options options
    ) {
        // The options argument is not used; the rendered size comes from the SVG document.
        Picture picture = toTranscode.get().renderToPicture();
        PictureDrawable drawable = new PictureDrawable(picture);

        return new SimpleResource<>(drawable);
    }
}
