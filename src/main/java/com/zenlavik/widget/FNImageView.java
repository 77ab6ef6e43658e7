/*
 * Shows a drawable through a matrix built from one scale and an x/y offset, so the user can pinch
 * to zoom and drag to pan. reset works out the fitted scale from the drawable's and the view's
 * sizes. It runs at construction, for each new drawable and on each size change. The pinch
 * listener and onTouchEvent change the scale and the offsets. Every path ends in applyMatrix,
 * which clamps the offsets, sets the image matrix and refreshes the public edge fields. All state
 * lives in scale, translateX and translateY, which these paths share.
 */
package com.zenlavik.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view with pinch zoom and drag. The picture starts fitted and centred; it can grow to
 * MAX_ZOOM times the fitted size and never shrinks below it. A picture larger than the view can
 * be dragged up to its edges; a smaller one stays centred.
 *
 * The public fields describe the picture's horizontal position in view pixels and are updated on
 * every change: imageLeft and imageRight are the x of its left and right edges, imageWidth its
 * shown width and viewWidth the view's width. At the left edge imageLeft is exactly 0, at the right
 * edge imageRight equals viewWidth exactly.
 */
public class FNImageView extends ImageView {
    /**
     * Upper zoom bound as a multiple of fitScale: with fitScale 0.5 the scale stays between 0.5
     * and 2.0.
     */
    private static final float MAX_ZOOM = 4.0f;

    public float imageLeft;
    public float imageRight;
    public float imageWidth;
    public float viewWidth;

    private Matrix matrix;
    private ScaleGestureDetector scaleDetector;
    /**
     * Scale at which the whole drawable fits inside the view; reset recomputes it, and it is also
     * the lower zoom bound.
     */
    private float fitScale = 1.0f;
    /**
     * Current scale and the drawable's top-left offset in view pixels; applyMatrix builds the
     * matrix from these three after clamping the offsets.
     */
    private float scale = 1.0f;
    private float translateX;
    private float translateY;
    /**
     * Finger centre at the previous touch event; a move pans by the difference from it.
     */
    private float lastFocusX;
    private float lastFocusY;

    public FNImageView(Context context) {
        this(context, null);
    }

    public FNImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the pinched scale to [fitScale, fitScale * MAX_ZOOM]. For example,
                // fitScale 0.5, scale 1.8 and factor 1.25 give 2.25, which is held to 2.0.
                float newScale = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, scale * detector.getScaleFactor()));
                // Zooms around the fingers' focus point.
                float ratio = newScale / scale;
                // Keeps the point under the focus fixed. With focus 100, translateX 0 and ratio 2,
                // that point is now 200 px from the left edge, so translateX becomes 100 - 200 =
                // -100.
                translateX = detector.getFocusX() - (detector.getFocusX() - translateX) * ratio;
                translateY = detector.getFocusY() - (detector.getFocusY() - translateY) * ratio;
                scale = newScale;
                applyMatrix();
                return true;
            }
        });
        // Before layout the width and height are 0, so this sets fitScale to 1 until onSizeChanged
        // calls reset again.
        reset();
    }

    /**
     * Back to the fitted, centred picture.
     */
    public void reset() {
        Drawable drawable = getDrawable();
        int width = getWidth();
        int height = getHeight();
        // A drawable with no intrinsic size, or a view not yet measured, falls back to scale 1.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && width > 0 && height > 0) {
            // The smaller ratio makes both sides fit: a 1600×1200 picture in a 400×600 view gets
            // min(0.25, 0.5) = 0.25.
            fitScale = Math.min((float) width / drawable.getIntrinsicWidth(), (float) height / drawable.getIntrinsicHeight());
        } else {
            fitScale = 1.0f;
        }
        scale = fitScale;
        // Zero offsets are enough, because at the fitted scale both axes fit and applyMatrix
        // centres any axis that fits.
        translateX = 0;
        translateY = 0;
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor sets the layout's picture before this class's fields exist.
        if (matrix != null) {
            reset();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes fitScale, so zoom and pan are dropped.
        reset();
    }

    /**
     * Pinches zoom; one or more fingers drag the picture by the move of their centre.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first. The pan below also runs during a pinch, so moving
        // the fingers' centre pans while their spread zooms.
        scaleDetector.onTouchEvent(event);

        // The centre of the fingers still down; a lifting finger no longer counts.
        int action = event.getActionMasked();
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        // Guards the division below.
        if (count == 0) {
            return true;
        }
        float focusX = sumX / count;
        float focusY = sumY / count;

        // Only moves pan. Down, pointer-down and pointer-up events just rebase lastFocus, so a
        // finger joining or leaving shifts the centre without making the picture jump.
        if (action == MotionEvent.ACTION_MOVE) {
            translateX += focusX - lastFocusX;
            translateY += focusY - lastFocusY;
            applyMatrix();
        }
        lastFocusX = focusX;
        lastFocusY = focusY;
        return true;
    }

    /**
     * Keeps the picture inside its limits, sets the matrix and updates the public fields.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        float width = getWidth();
        float height = getHeight();
        // With no drawable both sizes are 0, so both axes count as fitting and the offsets are
        // centred on the view.
        float shownWidth = drawable == null ? 0 : drawable.getIntrinsicWidth() * scale;
        float shownHeight = drawable == null ? 0 : drawable.getIntrinsicHeight() * scale;

        // A picture within half a pixel of the view's width counts as exactly as wide as the view.
        float reportedWidth = Math.abs(shownWidth - width) < 0.5f ? width : shownWidth;
        float left;
        float right;
        if (reportedWidth <= width) {
            // A fitting width is always centred. translateX uses the true width, while the
            // reported edges use the rounded one.
            translateX = (width - shownWidth) / 2;
            left = (width - reportedWidth) / 2;
            right = left + reportedWidth;
        } else {
            // Clamped so no gap shows at either side: translateX stays between width - shownWidth
            // and 0. A view of 400 showing 1000 keeps it in [-600, 0].
            if (translateX > 0) {
                translateX = 0;
            } else if (translateX < width - shownWidth) {
                translateX = width - shownWidth;
            }
            left = translateX;
            // Exact at the right edge, free of rounding.
            right = translateX == width - shownWidth ? width : translateX + shownWidth;
        }
        // The same rule vertically, without the half-pixel rounding; no vertical position is
        // published.
        if (shownHeight <= height) {
            translateY = (height - shownHeight) / 2;
        } else if (translateY > 0) {
            translateY = 0;
        } else if (translateY < height - shownHeight) {
            translateY = height - shownHeight;
        }

        // Scales first, then translates, so translateX and translateY are the drawable's top-left
        // corner in view pixels.
        matrix.setScale(scale, scale);
        matrix.postTranslate(translateX, translateY);
        setImageMatrix(matrix);

        viewWidth = width;
        imageWidth = reportedWidth;
        imageLeft = left;
        imageRight = right;
    }
}
