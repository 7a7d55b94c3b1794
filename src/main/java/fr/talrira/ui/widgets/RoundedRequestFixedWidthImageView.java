/*
 * Shows each bitmap set through setImageBitmap as a disc. The bitmap is wrapped in a private
 * drawable that first paints a white disc slightly wider than the image circle, then the bitmap
 * itself clipped to a circle. Both are scaled to fit the drawable's bounds, and passing null
 * clears the image.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class RoundedRequestFixedWidthImageView extends RequestFixedWidthImageView {

    public RoundedRequestFixedWidthImageView(Context context) {
        super(context);
    }

    public RoundedRequestFixedWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedRequestFixedWidthImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Each call with a bitmap builds a new drawable, so the bitmap's size is read again every
        // time it is set.
        setImageDrawable(bitmap == null ? null : new RoundedBitmapDrawable(bitmap));
    }

    /**
     * Reports the bitmap's pixel size as its intrinsic size, so the image view measures it like
     * the plain bitmap.
     */
    private static class RoundedBitmapDrawable extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mRect = new RectF();
        private final Matrix mMatrix = new Matrix();

        private final int mW;
        private final int mH;
        private final Shader mShader;

        public RoundedBitmapDrawable(Bitmap bitmap) {
            mW = bitmap.getWidth();
            mH = bitmap.getHeight();
            mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mRect.set(0, 0, mW, mH);
        }

        @Override
        public int getIntrinsicWidth() {
            return mW;
        }

        @Override
        public int getIntrinsicHeight() {
            return mH;
        }

        @Override
        public void draw(Canvas canvas) {
            // scale to the drawable's bounds
            Rect bounds = getBounds();
            // Scale-to-fit CENTER keeps the aspect ratio: a 100x80 bitmap in 200x200 bounds scales
            // by 2 to 200x160 and is shifted down 20 pixels to center it.
            RectF to = new RectF(0, 0, bounds.width(), bounds.height());
            mMatrix.setRectToRect(mRect, to, Matrix.ScaleToFit.CENTER);
            final int restoreCount = canvas.save();
            canvas.concat(mMatrix);

            // handle transparent color
            mPaint.setShader(null);
            mPaint.setColor(Color.WHITE);
            // The radius is 0.55 of the shorter side, so for a 100x80 bitmap the white disc has
            // radius 44 against an image radius of 40, leaving a 4-pixel border.
            canvas.drawCircle(mW * 0.5f, mH * 0.5f, Math.min(mW, mH) * 0.55f, mPaint);

            // draw the image
            mPaint.setShader(mShader);
            canvas.drawCircle(mW * 0.5f, mH * 0.5f, Math.min(mW, mH) * 0.5f, mPaint);

            canvas.restoreToCount(restoreCount);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // Everything outside the circles stays undrawn, so the drawable is never fully opaque.
            return PixelFormat.TRANSLUCENT;
        }
    }

}
