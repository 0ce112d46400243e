/*
 * An image view that loads http images through a Volley ImageLoader with its own listener. A null
 * bitmap from the loader shows as the loading bitmap, and a failure as the error bitmap. Every
 * bitmap passes through setImageBitmap, which applies the round clip and, once setWidthAndHeight
 * has been called, resizes the view to the image. When scalable is set and the view is registered
 * as a touch listener, onTouch scales it with two fingers.
 */
package com.peldelia.emp.client.core.nativeui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.peldelia.emp.client.core.nativemodel.baseui.NativeImage;

/**
 * The image view of NativeImage: loads http images itself so that the loading and error bitmaps
 * show, clips round, sizes itself to its image and zooms with two fingers.
 */
public class EmpImageView extends NetworkImageView implements View.OnTouchListener {

    private final NativeImage nativeImage;
    private boolean netImage;
    private boolean scalable;
    private boolean circleClip;
    private boolean fitToImage;
    private Bitmap mDefaultImageBitmap;
    private Bitmap mErrorImageBitmap;
    private ImageLoader.ImageContainer request;
    private float startDistance;
    private float startScale = 1f;

    public EmpImageView(Context context, NativeImage nativeImage) {
        super(context);
        this.nativeImage = nativeImage;
    }

    public void setNetImage(boolean netImage) {
        this.netImage = netImage;
    }

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    public void setCircleClip(boolean circleClip) {
        this.circleClip = circleClip;
    }

    public void setDefaultImageBitmap(Bitmap bitmap) {
        this.mDefaultImageBitmap = bitmap;
    }

    public void setErrorImageBitmap(Bitmap bitmap) {
        this.mErrorImageBitmap = bitmap;
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        if (request != null) {
            // Cancelling the previous request keeps a slow earlier url from overwriting the new
            // image.
            request.cancelRequest();
        }
        // Shows the fallback bitmap while the request runs: the loading bitmap for an http image,
        // the error bitmap otherwise.
        setImageBitmap(null);
        request = imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley may call this at once with a null bitmap when the image is not cached
                // yet, and setImageBitmap turns that null into the loading bitmap.
                setImageBitmap(response.getBitmap());
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                setImageBitmap(mErrorImageBitmap);
            }
        });
    }

    /** A missing bitmap shows the loading bitmap for an http image, else the error bitmap. */
    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm == null) {
            // Both fallbacks may be null, which leaves the view empty.
            bm = netImage ? mDefaultImageBitmap : mErrorImageBitmap;
        }
        if (bm != null && circleClip) {
            // The clip applies to the fallback bitmaps too, so loading and error images are round
            // as well.
            bm = nativeImage.toRoundBitmap(bm);
        }
        super.setImageBitmap(bm);
        if (fitToImage) {
            // Resizing again here keeps a view that fits its image in step when a later bitmap has
            // another size, such as the loaded image replacing the loading one.
            setWidthAndHeight();
        }
    }

    /** Sizes the view to its image, now and whenever the image changes. */
    public void setWidthAndHeight() {
        // Set before the drawable check, so calling this while the image is still missing still
        // resizes the view when the image arrives.
        fitToImage = true;
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            // A view not yet placed in a layout gets plain params here.
            params = new ViewGroup.LayoutParams(0, 0);
        }
        // A drawable with no intrinsic size reports -1, which as a params value means
        // MATCH_PARENT.
        params.width = drawable.getIntrinsicWidth();
        params.height = drawable.getIntrinsicHeight();
        setLayoutParams(params);
    }

    /** Images are loaded when they are set, not again on layout. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!scalable) {
            return false;
        }
        if (event.getPointerCount() == 2) {
            // The distance between the two fingers, in pixels.
            float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                // When the second finger goes down, the base distance and the view's scale at that
                // moment are fixed, so a new pinch starts from the current zoom.
                startDistance = distance;
                startScale = getScaleX();
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && startDistance > 0) {
                // For example, with a base scale of 1 and fingers 100 px apart at the start and
                // 150 px apart now, the scale is 1.5. The startDistance > 0 test keeps a move that
                // comes before any pointer-down from dividing by zero.
                float scale = startScale * distance / startDistance;
                setScaleX(scale);
                setScaleY(scale);
            }
        }
        // Returns true for every event while scalable, one-finger events included, so the view
        // keeps receiving the whole gesture.
        return true;
    }
}
