/*
 * A Glide request listener that switches the receiving view to a software layer once a
 * PictureDrawable is ready, so the recorded Picture is played back without hardware acceleration.
 * It never consumes a success or a failure, so Glide keeps its normal handling of both.
 */
package com.rentanix.classhelper;

import android.graphics.drawable.PictureDrawable;
import android.view.View;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;

public class SvgSoftwareLayerSetter implements RequestListener<PictureDrawable> {

    @Override
    public boolean onResourceReady(
            PictureDrawable resource,
            Object model,
            Target<PictureDrawable> target,
            DataSource dataSource,
            boolean isFirstResource
    ) {
        // Only ImageView targets expose a view to change; other targets are left alone.
        if (target instanceof ImageViewTarget) {
            View view = ((ImageViewTarget<?>) target).getView();
            if (view != null) {
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
        // Returning false lets Glide go on and set the drawable on the target itself.
        return false;
    }

    /**
     * Returning false here leaves failure handling, such as any error placeholder, to Glide.
     */
    @Override
    public boolean onLoadFailed(
            GlideException e,
            Object model,
            Target<PictureDrawable> target,
            boolean isFirstResource
    ) {
        // 실패 시에도 특별 처리 없음
        return false;
    }
}
