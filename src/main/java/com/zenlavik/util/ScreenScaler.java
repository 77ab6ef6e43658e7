/*
 * Computes one scale factor from the real display size against a design size and applies it to a
 * view tree. It rewrites fixed layout sizes, margins, paddings and text sizes in place. The factor
 * is fixed at construction, so a scaler made before a rotation keeps the old display size.
 */
package com.zenlavik.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Scales views laid out in pixels of a design screen to the real screen.
 *
 * The design size is given as portrait (designWidth x designHeight, e.g. 1080 x 1920).
 * orientation 0 means the layout is drawn for a portrait screen and uses that size as given;
 * orientation 1 means the layout is drawn for a landscape screen, so the design is
 * designHeight wide and designWidth high (1920 x 1080). LiveFragment passes 1 when the device is
 * in landscape and 0 in portrait; StartActivity passes 1 (its splash is scaled as a landscape
 * design); the other screens pass 0.
 *
 * One factor scales everything: the smaller of screen width / design width and screen height /
 * design height, so the whole design fits on the screen in both directions.
 */
public class ScreenScaler {
    private final float ratio;

    public ScreenScaler(Context context, int designWidth, int designHeight, int orientation) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Orientation 1 swaps the design sides. Example: a 2400 x 1080 landscape display against
        // 1080 x 1920 gives min(2400 / 1920, 1080 / 1080) = min(1.25, 1) = 1.
        int width = orientation == 1 ? designHeight : designWidth;
        int height = orientation == 1 ? designWidth : designHeight;
        ratio = Math.min((float) metrics.widthPixels / width, (float) metrics.heightPixels / height);
    }

    /**
     * Scales the view and all its descendants: layout width and height (fixed sizes only, not
     * match_parent or wrap_content), margins, paddings and text sizes. Each call scales again, so
     * call it once per inflated view.
     */
    public void scale(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            // Only positive values are sizes: match_parent and wrap_content are negative
            // constants, and 0 is left as 0.
            if (params.width > 0) {
                params.width = size(params.width);
            }
            if (params.height > 0) {
                params.height = size(params.height);
            }
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                // Margins use offset, not size, so a zero margin stays zero and a small one may
                // round to zero.
                margins.setMargins(offset(margins.leftMargin), offset(margins.topMargin),
                        offset(margins.rightMargin), offset(margins.bottomMargin));
            }
            // Setting the params again makes the view lay out with the changed values.
            view.setLayoutParams(params);
        }

        view.setPadding(offset(view.getPaddingLeft()), offset(view.getPaddingTop()),
                offset(view.getPaddingRight()), offset(view.getPaddingBottom()));

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // getTextSize is in pixels, so the text is set back in pixels; e.g. 40 px at ratio 0.5
            // becomes 20 px.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * ratio);
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The recursion covers every descendant, so scaling a parent and then one of its
                // children scales that child twice.
                scale(group.getChildAt(i));
            }
        }
    }

    /** A fixed size stays at least one pixel, so thin lines do not vanish. */
    private int size(int value) {
        // Example: a 1 px line at ratio 0.4 gives round(0.4) = 0, which is kept at 1.
        return Math.max(1, Math.round(value * ratio));
    }

    private int offset(int value) {
        return Math.round(value * ratio);
    }
}
