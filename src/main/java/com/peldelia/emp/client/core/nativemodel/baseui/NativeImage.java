package com.peldelia.emp.client.core.nativemodel.baseui;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Base64;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.core.nativemodel.BaseWidgetModel;
import com.peldelia.emp.client.core.nativeui.EmpImageView;
import com.peldelia.emp.client.uitl.ImageUtil;
import com.peldelia.emp.client.uitl.Tools;

import java.io.Serializable;

public class NativeImage extends BaseWidgetModel implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Passed to every cache load; it defaults to true when no "cacheable" property is set.
     */
    private boolean isCache = true;
    private EmpImageView imageView;
    public NativeImage(BaseActivity context) {
        super(context);
        setType("emp-image");
    }

    @Override
    public void creatUi() {
        setNativeWidget(new EmpImageView(context, this));
        imageView = (EmpImageView) getNativeWidget();
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    @Override
    public void render() {
        super.render();

        // Read before setSrc so the first load already uses the configured caching flag.
        if (getProperty("cacheable") != null) {
            isCache = Boolean.parseBoolean(getProperty("cacheable"));
        }

        setCircleClip(getProperty("circleClip"));
        setPreLoadImg(getProperty("preLoadImg"));
        setLoadErrorImg(getProperty("loadErrorImg"));
        setSrc(getProperty("src"));
        setScalable(getProperty("scalable"));
        // Tint runs last because setTintColor recolours whatever drawable setSrc has put in place.
        setTintColor(getFinalProperty("tintColor"));
    }

    public void setScalable(String property) {
        boolean isScalable = false;
        // Only the exact string "true" enables zooming and attaches the view as its own touch
        // listener.
        if ("true".equals(property)) {
            isScalable = true;
            imageView.setOnTouchListener(imageView);
        }
        imageView.setScalable(isScalable);
    }

    @Override
    public void setValue(String value) {
        setSrc(value);
        super.setValue(value);
    }

    @Override
    public String getValue() {
        return getSrc();
    }

    public String getSrc() {
        return getProperty("src");
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input. The image is flagged as
     * not coming from the network before the bitmap is set.
     */
    public void setBase64Image(String base64Image) {
        byte[] decode = Base64.decode(base64Image, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
        imageView.setNetImage(false);
        imageView.setImageBitmap(bitmap);
    }

    public void setSrc(String newSrc) {
        if (newSrc != null && !"".equals(newSrc)) {
            boolean isRender = true;
            String scaleType;
            // Any "{" makes the source parse as JSON, e.g. {"src":"a.png","scaleType":"fitCenter"}
            // gives FIT_CENTER and a size recalculation via setWidthAndHeight. Plain sources use
            // the scaleType property instead. Every scaleType other than "fitCenter" falls back to
            // FIT_XY.
            if (newSrc.indexOf("{") >= 0) {
                JSONObject json = JSONObject.parseObject(newSrc);
                scaleType = json.getString("scaleType");
                newSrc = json.getString("src");
                isRender = false;
            } else {
                scaleType = getProperty("scaleType");
            }
            if ("fitCenter".equals(scaleType)) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }

            if (newSrc.startsWith("base64://")) {
                setBase64Image(newSrc.substring(9));
            } else {
                ImageUtil.getIImageCache().loadImage(
                        (NetworkImageView) this.getNativeWidget(),
                        newSrc,
                        1,
                        isCache);
            }
            if (!isRender) {
                imageView.setWidthAndHeight();
            }
            // Stores the extracted path rather than the JSON, so getValue returns the inner src.
            setProperty("src", newSrc);
        } else {
            // A null or empty source loads "" through the cache and leaves the "src" property as
            // it was.
            ImageUtil.getIImageCache().loadImage(
                    (NetworkImageView) this.getNativeWidget(),
                    "",
                    1,
                    isCache);
        }
    }

    public void setPreLoadImg(String preLoadImg) {
        if (preLoadImg != null && !"".equals(preLoadImg)) {
            imageView.setDefaultImageBitmap(ImageUtil
                    .getIImageCache()
                    .getBitmapFromLocal(preLoadImg, context, true));
        }
    }

    public void setCircleClip(String circleClip) {
        if ("true".equals(circleClip)) {
            imageView.setCircleClip(true);
        } else {
            imageView.setCircleClip(false);
        }
    }

    public void setLoadErrorImg(String loadErrorImg) {
        if (loadErrorImg != null && !"".equals(loadErrorImg)) {
            imageView
                    .setErrorImageBitmap(ImageUtil
                            .getIImageCache()
                            .getBitmapFromLocal(loadErrorImg, context, true));

        }
    }

    @Override
    public void setOpacity(String opacity) {

        if (opacity != null) {
            // Maps a 0..1 opacity to 0..255, e.g. "0.5" gives 127. Non-numeric text throws
            // NumberFormatException.
            float alpha = Float.parseFloat(opacity);
            int alphaValue = (int) (alpha * 255);
            if (getNativeWidget() instanceof ImageView) {
                ((ImageView) getNativeWidget()).setAlpha(alphaValue);
            }
        }
    }

    /**
     * Crops the bitmap to a square and masks it to a circle of radius side/2. A portrait image
     * keeps its top square. A landscape one keeps the centred square, e.g. 300×200 gives clip 50,
     * source columns 50..250 and a 200×200 output. The clip and radius come from integer division.
     */
    public Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float roundPx;
        float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
        if (width <= height) {
            roundPx = width / 2;
            left = 0;
            top = 0;
            right = width;
            bottom = width;
            height = width;
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
        } else {
            roundPx = height / 2;

            float clip = (width - height) / 2;
            left = clip;
            right = width - clip;
            top = 0;
            bottom = height;
            width = height;

            dst_left = 0;
            dst_top = 0;
            dst_right = height;
            dst_bottom = height;
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
        Rect dst =
                new Rect(
                        (int) dst_left,
                        (int) dst_top,
                        (int) dst_right,
                        (int) dst_bottom);
        RectF rectF = new RectF(dst);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps bitmap pixels only where the rounded rectangle was painted, which produces
        // the circular mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }

    /**
     * Returns the strings "true" or "false". It uses the drawing cache and falls back to the
     * drawable's bitmap when that is a BitmapDrawable. Success means MediaStore returned a
     * non-blank URI string.
     */
    public String saveIntoAlbum() {
        String result = "false";
        ImageView view = (ImageView) getNativeWidget();
        ContentResolver cr = getContext().getContentResolver();
        Bitmap bitmap = view.getDrawingCache();
        if (bitmap == null) {
            Drawable drawable = view.getDrawable();
            if (BitmapDrawable.class.isAssignableFrom(drawable.getClass())) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
        }
        String insertImage =
                MediaStore.Images.Media.insertImage(cr, bitmap, "", "");
        if (insertImage != null && !insertImage.trim().equals("")) {
            result = "true";
        }
        return result;
    }

    /**
     * Blank tints are a no-op. The drawable is copied through its constant state when one exists,
     * then wrapped and mutated, so the tint applies only to this view's copy.
     */
    public void setTintColor (String tintColor){
        if(Tools.isStrEmpty(tintColor)){
            return ;
        }
        Drawable oldDrawable = imageView.getDrawable();
        Drawable.ConstantState constantState = oldDrawable.getConstantState();
        if (null != constantState) {
            oldDrawable = constantState.newDrawable();
        }
        Drawable wrappedDrawable = DrawableCompat.wrap(oldDrawable).mutate();
        DrawableCompat.setTint(wrappedDrawable, Tools.parseColor(tintColor));
        imageView.setImageDrawable(wrappedDrawable);
    }
}
