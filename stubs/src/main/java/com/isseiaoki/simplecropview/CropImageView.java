// Small working replacement of SimpleCropView's CropImageView, not available here: shows the image
// fitted in the view with a square frame the user drags, and crops the part of the image under it.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;

import java.io.InputStream;

public class CropImageView extends View {

    private Bitmap bitmap;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    private float frameScale = 0.75f;
    private final RectF imageRect = new RectF();
    private final RectF frame = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCompressFormat(Bitmap.CompressFormat format) {
        compressFormat = format;
    }

    public Bitmap.CompressFormat getCompressFormat() {
        return compressFormat;
    }

    public Bitmap getImageBitmap() {
        return bitmap;
    }

    public LoadRequest load(Uri uri) {
        return new LoadRequest(uri);
    }

    /**
     * The uri is ignored. The crop comes from the bitmap already shown, which may be a downsampled
     * thumbnail, while SimpleCropView crops from the image at the given uri.
     */
    public CropRequest crop(Uri uri) {
        return new CropRequest();
    }

    public class LoadRequest {
        private final Uri uri;
        private boolean useThumbnail;
        private float scale = 0.75f;

        LoadRequest(Uri uri) {
            this.uri = uri;
        }

        public LoadRequest useThumbnail(boolean use) {
            useThumbnail = use;
            return this;
        }

        public LoadRequest initialFrameScale(float s) {
            scale = s;
            return this;
        }

        /**
         * Decoding and the callback both run at once on the calling thread; SimpleCropView loads
         * on a background thread and reports back later.
         */
        public void execute(LoadCallback callback) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                if (useThumbnail) {
                    options.inJustDecodeBounds = true;
                    decode(options);
                    int side = Math.max(options.outWidth, options.outHeight);
                    int sample = 1;
                    while (side / (sample * 2) >= 1024) sample *= 2;
                    options = new BitmapFactory.Options();
                    options.inSampleSize = sample;
                }
                Bitmap decoded = decode(options);
                if (decoded == null) throw new IllegalArgumentException("Cannot decode " + uri);
                bitmap = decoded;
                frameScale = scale;
                layoutImage(true);
                invalidate();
                if (callback != null) callback.onSuccess();
            } catch (Throwable e) {
                if (callback != null) callback.onError(e);
            }
        }

        private Bitmap decode(BitmapFactory.Options options) throws Exception {
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        }
    }

    public class CropRequest {
        /**
         * Cropping runs synchronously on the calling thread here, unlike SimpleCropView's
         * background crop.
         */
        public void execute(CropCallback callback) {
            try {
                Bitmap cropped = cropNow();
                if (callback != null) callback.onSuccess(cropped);
            } catch (Throwable e) {
                if (callback != null) callback.onError(e);
            }
        }
    }

    /** The part of the image under the frame, in the image's own pixels. */
    private Bitmap cropNow() {
        if (bitmap == null) throw new IllegalStateException("No image loaded");
        if (imageRect.width() <= 0) layoutImage(true);
        float ratio = bitmap.getWidth() / imageRect.width();
        int left = clamp(Math.round((frame.left - imageRect.left) * ratio), 0, bitmap.getWidth() - 1);
        int top = clamp(Math.round((frame.top - imageRect.top) * ratio), 0, bitmap.getHeight() - 1);
        int right = clamp(Math.round((frame.right - imageRect.left) * ratio), left + 1, bitmap.getWidth());
        int bottom = clamp(Math.round((frame.bottom - imageRect.top) * ratio), top + 1, bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /** Fits the image in the view (or in its own size before layout) and centres the square frame on it. */
    private void layoutImage(boolean resetFrame) {
        if (bitmap == null) return;
        float vw = getWidth() > 0 ? getWidth() : bitmap.getWidth();
        float vh = getHeight() > 0 ? getHeight() : bitmap.getHeight();
        float s = Math.min(vw / bitmap.getWidth(), vh / bitmap.getHeight());
        float w = bitmap.getWidth() * s, h = bitmap.getHeight() * s;
        imageRect.set((vw - w) / 2, (vh - h) / 2, (vw + w) / 2, (vh + h) / 2);
        if (resetFrame) {
            float side = Math.min(w, h) * frameScale;
            frame.set(imageRect.centerX() - side / 2, imageRect.centerY() - side / 2,
                    imageRect.centerX() + side / 2, imageRect.centerY() + side / 2);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), imageRect, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, getWidth(), frame.top, paint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
        canvas.drawRect(frame, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            // A drag only moves the frame and keeps it inside the image; there are no handles to
            // resize it, as SimpleCropView offers.
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX, dy = event.getY() - lastY;
                dx = Math.max(imageRect.left - frame.left, Math.min(imageRect.right - frame.right, dx));
                dy = Math.max(imageRect.top - frame.top, Math.min(imageRect.bottom - frame.bottom, dy));
                frame.offset(dx, dy);
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
