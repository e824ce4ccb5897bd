package com.beltatra.photoView;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.dalvinor.momentslibrary.utils.photoView.GestureTouchHandler;

/**
 * Makes an ImageView zoomable: the drawable is fitted into the view, then a pinch scales it
 * between 1 and 3 times, a drag moves a zoomed image within its edges and a double tap switches
 * between 1 and 2 times. Taps and long presses are passed on. The gestures come from the moments
 * library's GestureTouchHandler.
 */
public class PhotoViewAttacher implements View.OnTouchListener, GestureTouchHandler.OnGestureListener,
        ViewTreeObserver.OnGlobalLayoutListener {
    private static final float MIN_SCALE = 1.0f;
    private static final float MID_SCALE = 2.0f;
    private static final float MAX_SCALE = 3.0f;

    public interface OnViewTapListener {
        void onViewTap();
    }

    private final ImageView imageView;
    private final GestureTouchHandler touchHandler;
    private final GestureDetector gestureDetector;
    /**
     * baseMatrix fits the drawable into the view; suppMatrix holds the user's zoom and drag.
     */
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private OnViewTapListener viewTapListener;
    private View.OnLongClickListener longClickListener;
    private int lastWidth, lastHeight;
    private Drawable lastDrawable;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        touchHandler = GestureTouchHandler.create(imageView.getContext(), this);
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewTapListener != null) {
                    viewTapListener.onViewTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float target = getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE;
                zoom(target / getScale(), e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longClickListener != null) {
                    longClickListener.onLongClick(PhotoViewAttacher.this.imageView);
                }
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    public float getScale() {
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Fits a new drawable or a resized view again, dropping the zoom.
     */
    public void update() {
        Drawable drawable = imageView.getDrawable();
        int width = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int height = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        lastDrawable = drawable;
        lastWidth = imageView.getWidth();
        lastHeight = imageView.getHeight();
        baseMatrix.reset();
        suppMatrix.reset();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && width > 0 && height > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    private void updateIfChanged() {
        if (imageView.getDrawable() != lastDrawable || imageView.getWidth() != lastWidth || imageView.getHeight() != lastHeight) {
            update();
        }
    }

    @Override
    public void onGlobalLayout() {
        updateIfChanged();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        updateIfChanged();
        gestureDetector.onTouchEvent(event);
        touchHandler.onTouchEvent(event);
        // A zoomed image keeps the drag for itself instead of letting a pager swipe.
        ViewParent parent = imageView.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE || touchHandler.isScaleInProgress());
        }
        return true;
    }

    @Override
    public void onScaleBy(float scaleFactor, float focusX, float focusY) {
        float scale = getScale() * scaleFactor;
        if (scale < MIN_SCALE) {
            scaleFactor = MIN_SCALE / getScale();
        } else if (scale > MAX_SCALE) {
            scaleFactor = MAX_SCALE / getScale();
        }
        zoom(scaleFactor, focusX, focusY);
    }

    @Override
    public void onDrag(float dx, float dy) {
        if (getScale() > MIN_SCALE) {
            suppMatrix.postTranslate(dx, dy);
            apply();
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
    }

    private void zoom(float factor, float focusX, float focusY) {
        suppMatrix.postScale(factor, factor, focusX, focusY);
        apply();
    }

    /**
     * Keeps the image over the view: an image smaller than the view is centred, a larger one may
     * not leave a gap at any edge.
     */
    private void apply() {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            suppMatrix.postTranslate(correction(rect.left, rect.right,
                            imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight()),
                    correction(rect.top, rect.bottom,
                            imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom()));
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    private static float correction(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
