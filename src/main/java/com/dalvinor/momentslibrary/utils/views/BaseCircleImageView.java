/*
 * An ImageView that can draw its bitmap masked to a circle or a rounded rectangle. When showCircle
 * and showCircleBySelf are both true and the drawable is a BitmapDrawable, onDraw stretches the
 * bitmap to the view size, passes it through createCircleBitmap and caches the result in
 * cachedBitmap. Otherwise the normal ImageView drawing runs. Each setImage* override clears the
 * cache, so the mask is rebuilt from the new image on the next draw. getViewWidth/getViewHeight
 * supply the size and fall back to layout params before layout.
 */
package com.dalvinor.momentslibrary.utils.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.beltatra.utils.BitmapCache;
import com.dalvinor.momentslibrary.utils.DensityUtils;

public class BaseCircleImageView extends ImageView{
    private static int[] presetColors = new int[]{0xE51C23,0xE91E63,0x9C27B0,0x673AB7,0x3F51B5,0x5677FC,0x03A9F4,0x00BCD4,0x009688,0x259B24,0x8BC34A,0xCDDC39,0xFFEB3B,0xFFC107,0xFF9800,0xFF5722,};
    /**
     * Both this and showCircleBySelf must be true for onDraw to draw the masked bitmap itself.
     */
    public boolean showCircle = true;
    protected boolean showCircleBySelf = false;
    /**
     * Color of the mask shape drawn under the bitmap in createCircleBitmap.
     */
    private int fillColor = 0xFFDADADA;
    private int strokeColor = 0;
    /**
     * Ring width passed to DensityUtils.dp2px; zero or less draws no ring.
     */
    private float strokeDipWidth = 0;
    private int round;
    /**
     * When true, getRound ignores round and returns DensityUtils.dp2px for 5.
     */
    protected boolean useDefaultRound = false;
    FrameLayout.LayoutParams layoutParams = null;
    /**
     * A result above zero makes createCircleBitmap draw a rounded rectangle with this corner
     * radius instead of a circle.
     */
    public int getRound() {
        if (useDefaultRound){
            return DensityUtils.dp2px(getContext(), 5);
        } else {
            return round;
        }
    }
    public void setRound(int round) {
        this.round = round;
    }
    private boolean isShowCircle(){
        return this.showCircle;
    }
    public void setShowCircle(boolean value){
        this.showCircle = value;
    }
    public void setShowCircleBySelf(boolean value){
        this.showCircleBySelf = value;
    }
    public int getFillColor() {
        return fillColor;
    }
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }
    public int getStrokeColor() {
        return strokeColor;
    }
    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }
    public float getStrokeDipWidth() {
        return strokeDipWidth;
    }
    public void setStrokeDipWidth(float strokeDipWidth) {
        this.strokeDipWidth = strokeDipWidth;
    }
    /**
     * Masked result built by onDraw; null after any image change until the next draw.
     */
    private Bitmap cachedBitmap;

    public BaseCircleImageView(Context context) {
        super(context);
    }
    public String getCurrentUrl() {
        if ( currentUrl == null ){
            currentUrl = "";
        }
        return currentUrl;
    }
    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    private String currentUrl;
    public BaseCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public BaseCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getViewWidth(){
        // Before layout getWidth is 0, so the layout params width is used; MATCH_PARENT (-1) and
        // WRAP_CONTENT (-2) are negative and end up as 0. getViewHeight follows the same steps.
        int w = getWidth();
        if ( w == 0){
            w = getLayoutParams().width;
        }
        if(w < 0){
            w = 0;
        }
        return w;
    }
    public int getViewHeight(){
        int w = getHeight();
        if ( w == 0){
            w = getLayoutParams().height;
        }
        if(w < 0){
            w = 0;
        }
        return w;
    }

    @Override
    public void setImageResource(int resId) {
        // Dropping the cache makes onDraw rebuild the mask from the new image; the other three
        // setters do the same.
        cachedBitmap = null;
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        cachedBitmap = null;
        super.setImageURI(uri);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        cachedBitmap = null;
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        cachedBitmap = null;
        super.setImageBitmap(bm);
    }

    /**
     * 绘制View圆形背景
     *
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Either flag false leaves drawing to ImageView.
        if ( showCircleBySelf == false || showCircle == false){
            super.onDraw(canvas);
            return;
        }
        Drawable d = getDrawable();

        if (d != null && d instanceof BitmapDrawable) {
            // The cache holds the scaled, masked bitmap, so scaling and masking run once and later
            // draws reuse it.
            if (cachedBitmap == null) {
                Bitmap b = ((BitmapDrawable) d).getBitmap();
                if ( b == null){
                    // A BitmapDrawable without a bitmap draws nothing at all.
                    return;
                }
                int bitmapWidth = b.getWidth();
                int bitmapHeight = b.getHeight();
                int viewWidth = getViewWidth();
                int viewHeight = getViewHeight();
                // Scaling is per axis, so the aspect ratio is not kept: a 200x100 bitmap in a
                // 100x100 view gets scaleX 0.5 and scaleY 1.0.
                if ( bitmapWidth != viewWidth || bitmapHeight != viewHeight){
                    float scaleX = ((float)viewWidth)/bitmapWidth;
                    float scaleY = ((float)viewHeight)/bitmapHeight;
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleX, scaleY);
                    b = Bitmap.createBitmap(b, 0, 0, bitmapWidth, bitmapHeight,
                            matrix, true);
                }
                cachedBitmap = createCircleBitmap(b);
            }

            // Source and destination are the cached bitmap's own bounds, so it is drawn at the
            // view's top-left at full size, without padding or scale type.
            Rect src = new Rect(0, 0, cachedBitmap.getWidth(), cachedBitmap.getHeight());
            Rect dst = new Rect(0, 0, cachedBitmap.getWidth(), cachedBitmap.getHeight());

            Paint pnt = new Paint();
            canvas.drawBitmap(cachedBitmap, src, dst, pnt);
        } else {
            super.onDraw(canvas);
        }

    }

    private Bitmap getDisplayBitmap() {
        Bitmap bitmap = null;

        if (cachedBitmap != null) {
            bitmap = cachedBitmap;
        } else {
            Drawable d = getDrawable();
            if (d != null && d instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) d).getBitmap();
            }
        }

        return bitmap;
    }

    public Bitmap getImageBitmap(){
        Bitmap bitmap = null;

        if (cachedBitmap != null) {
            bitmap = cachedBitmap;
        } else {
            Drawable d = getDrawable();
            if (d != null && d instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) d).getBitmap();
            }
        }

        return bitmap;
    }


    private void loadImageResource(int resId) {
        if (showCircle && !showCircleBySelf) {
            int viewWidth = getViewWidth();
            int viewHeight = getViewHeight();
            // 按照目标大小生成圆形图片
            BitmapCache cache = BitmapCache.getInstance();
            Bitmap bitmap = cache.getBitmap(resId, viewWidth, getRound());
            if (bitmap != null) {
                setImageBitmap(bitmap);
                return;
            }
            Drawable d = getResources().getDrawable(resId);

            if (d != null && d instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) d).getBitmap();
                if (b == null) {
                    return;
                }
                int bitmapWidth = b.getWidth();
                int bitmapHeight = b.getHeight();
                if (bitmapWidth != viewWidth || bitmapHeight != viewHeight) {
                    float scaleX = ((float) viewWidth) / bitmapWidth;
                    float scaleY = ((float) viewHeight) / bitmapHeight;
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleX, scaleY);
                    b = Bitmap.createBitmap(b, 0, 0, bitmapWidth, bitmapHeight,
                            matrix, true);
                }
                Bitmap circleBitmap = createCircleBitmap(b);
                // 加入缓存
                String key = BitmapCache.createKey(resId, 0, viewWidth, getRound());
                if (circleBitmap != null) {
                    synchronized (cache.hardCache) {
                        cache.hardCache.put(key, circleBitmap);
                    }
                }
                setImageBitmap(circleBitmap);
                return;
            }
        }
        setImageResource(resId);
    }

    /**
     * 根据目标bitmap创建圆形图片
     *
     * @param bitmap
     * @return
     */
    public final Bitmap createCircleBitmap(Bitmap bitmap) {
        // The output always matches the view size, whatever the input bitmap's size.
        Bitmap output = Bitmap.createBitmap(getViewWidth(), getViewHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int circleStrokeWidth = DensityUtils.dp2px(getContext(),1);
        final Rect dstRect = new Rect(0, 0, getViewWidth(), getViewHeight());

        final Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Clears to fully transparent so only the shape drawn next has pixels.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(fillColor);
        // centerX holds the view width less the stroke width, and half of it serves as both center
        // coordinate and radius. For example, a 100px width with a 3px stroke gives 97, so the
        // center is (48, 48) with radius 48 after integer division; only the width is used.
        int centerX = getViewWidth() - circleStrokeWidth;
        if (getRound() > 0) {
            canvas.drawRoundRect(new RectF(dstRect), getRound(), getRound(), paint);
        } else {
            canvas.drawCircle(centerX / 2, centerX / 2, centerX / 2, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        // SRC_IN keeps bitmap pixels only where the shape already has alpha, which is what clips
        // the image, so the shape must be drawn first.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        if (bitmap != null) {
            Rect fromRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(bitmap, fromRect, dstRect, paint);
        }
        if ( strokeDipWidth > 0){
            paint.setColor(strokeColor);
            paint.setStrokeWidth(DensityUtils.dp2px(getContext(),strokeDipWidth));
            paint.setStyle(Paint.Style.STROKE);
            // The ring reuses the circle geometry, and the paint still carries SRC_IN, so the ring
            // shows only where the masked shape has pixels.
            canvas.drawCircle(centerX / 2, centerX / 2, centerX / 2, paint);
        }
        return output;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
}
