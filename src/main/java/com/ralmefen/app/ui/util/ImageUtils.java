/*
 * Converts avatars between Base64 PNG text and Bitmap, crops them, and wraps them in a Drawable
 * that paints them as an oval. In both conversion directions, null stands for no avatar.
 * RoundImage stretches its bitmap over whatever bounds it is given, so a bitmap first cropped to a
 * square with cropImage shows as a circle rather than an ellipse.
 */
package com.ralmefen.app.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Avatars travel as Base64 text of a PNG ("avatar" field) and are shown clipped to a circle.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Null, empty or undecodable text gives null.
     */
    public static Bitmap base64ToBitmap(String base64) {
        if (base64 == null || base64.isEmpty())
            return null;
        try {
            // Base64.decode throws IllegalArgumentException on malformed text. BitmapFactory
            // returns null when the bytes are not an image. Both failures therefore end as null.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument, so 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the text on one line. base64ToBitmap decodes with DEFAULT, which accepts
        // this form.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Crops the centre of src to the w:h ratio and scales it to exactly w x h.
     */
    public static Bitmap cropImage(Bitmap src, int w, int h) {
        // Example: for a 400x300 source with w = h = 100, the middle 300x300 square is kept and
        // scaled down to 100x100.
        return ThumbnailUtils.extractThumbnail(src, w, h);
    }

    /**
     * Draws the bitmap scaled to the bounds and clipped to the oval they enclose. A null bitmap
     * draws nothing.
     */
    public static class RoundImage extends Drawable {

        private final Bitmap bitmap;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final RectF oval = new RectF();

        public RoundImage(Bitmap bitmap) {
            this.bitmap = bitmap;
            // The shader is made once here. onBoundsChange only replaces its local matrix.
            if (bitmap != null)
                paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            oval.set(bounds);
            if (bitmap != null) {
                Matrix matrix = new Matrix();
                // FILL scales each axis on its own. A 200x100 bitmap in 50x50 bounds is scaled by
                // 0.25 across and 0.5 down, so the image covers the oval with no gaps.
                matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), oval,
                        Matrix.ScaleToFit.FILL);
                paint.getShader().setLocalMatrix(matrix);
            }
        }

        @Override
        public void draw(Canvas canvas) {
            if (bitmap != null)
                canvas.drawOval(oval, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            // -1 reports no intrinsic size, so a Drawable without a bitmap takes whatever size its
            // container gives it.
            return bitmap == null ? -1 : bitmap.getWidth();
        }

        @Override
        public int getIntrinsicHeight() {
            return bitmap == null ? -1 : bitmap.getHeight();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Translucent because the corners outside the oval are left unpainted.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
