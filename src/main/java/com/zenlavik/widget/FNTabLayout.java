/*
 * Lays out two stacked horizontal rows in a frame. Behind is a background row holding one
 * highlight image, one tab wide. In front is a row of equal image tabs built by setTabCount.
 * selectTab and onSizeChanged place the highlight under the selected tab by translationX, sliding
 * or jumping. refresh moves the whole layout vertically, and setEnabled passes the enabled state
 * and click listener to every tab.
 */
package com.zenlavik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of equal image tabs over a background. The selected tab's highlight sits in the background
 * under that tab and slides when another tab is selected. The whole row slides up out of sight with
 * refresh(false, ...) and back with refresh(true, ...). Views added from outside (dividers) lie on
 * top of the tabs.
 */
public class FNTabLayout extends FrameLayout {
    private static final int ANIMATION_MS = 200;

    /**
     * Left package-visible. tabCount stays 0 until setTabCount, so setEnabled's loop never touches
     * tabViews while it is null.
     */
    int tabCount;
    View[] tabViews;
    /**
     * Starts as a NoOpTabListener rather than null, and setOnTabClickListener replaces it.
     */
    OnTabSelectListener tabSelectListener;

    private LinearLayout backgroundLayout;
    private ImageView tabBackgroundImage;
    private LinearLayout tabRow;
    private TabClickListener clickListener;
    private int selectedTab;

    public FNTabLayout(Context context) {
        this(context, null);
    }

    public FNTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        tabSelectListener = new NoOpTabListener(this);
        clickListener = new TabClickListener(this);

        // The background holds the highlight, one tab wide.
        backgroundLayout = new LinearLayout(context);
        backgroundLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(backgroundLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tabBackgroundImage = new ImageView(context);
        // Weight 1 against the weight sum set in setTabCount makes the highlight 1/count of the
        // width. It starts at the left, under tab 0, and moves only by translationX.
        backgroundLayout.addView(tabBackgroundImage, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        tabRow = new LinearLayout(context);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        // Added after the background, so the tabs draw over the highlight; views added later land
        // on top of both.
        addView(tabRow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds count equal tabs, each an ImageView; tab 0 is selected.
     */
    public void setTabCount(int count) {
        tabCount = count;
        tabViews = new View[count];
        // The old tabs are removed, so calling this again rebuilds the row from nothing.
        tabRow.removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView tab = new ImageView(getContext());
            tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            tab.setOnClickListener(clickListener);
            // New tabs follow the layout's current enabled state.
            tab.setEnabled(isEnabled());
            tabRow.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            tabViews[i] = tab;
        }
        backgroundLayout.setWeightSum(count);
        // Resets the selection to tab 0 without animation; the listener is not told.
        selectTab(0, false);
    }

    public ImageView getTabImage(int index) {
        // index must lie within 0 to tabCount - 1 of the last setTabCount.
        return (ImageView) tabViews[index];
    }

    public LinearLayout getBackgroundLayout() {
        return backgroundLayout;
    }

    /**
     * The selected tab's highlight.
     */
    public ImageView getTabBackgroundImage() {
        return tabBackgroundImage;
    }

    public void setOnTabClickListener(OnTabSelectListener listener) {
        tabSelectListener = listener;
    }

    /**
     * Moves the highlight under tab index, sliding when animate is true. The listener is not
     * called.
     */
    public void selectTab(int index, boolean animate) {
        selectedTab = index;
        // Left edge of tab index: with width 300 and 3 tabs, index 2 gives 200. Before layout the
        // width is 0, so onSizeChanged places the highlight again.
        float x = tabCount > 0 ? (float) getWidth() * index / tabCount : 0;
        // Cancels a running slide so an older target cannot finish after the new one is set.
        tabBackgroundImage.animate().cancel();
        if (animate) {
            tabBackgroundImage.animate().translationX(x).setDuration(ANIMATION_MS);
        } else {
            tabBackgroundImage.setTranslationX(x);
        }
    }

    /**
     * Shows (slides down into place) or hides (slides up by its own height) the tab row.
     */
    public void refresh(boolean show, boolean animate) {
        // Hiding uses the layout params' height, not the measured one, so it relies on that height
        // being a pixel size.
        float y = show ? 0 : -getLayoutParams().height;
        animate().cancel();
        if (animate) {
            animate().translationY(y).setDuration(ANIMATION_MS);
        } else {
            setTranslationY(y);
        }
    }

    /**
     * A disabled layout ignores taps on its tabs.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < tabCount; i++) {
            tabViews[i].setEnabled(enabled);
            // Clearing the listener as well as disabling each view keeps taps from reaching
            // clickListener.
            tabViews[i].setOnClickListener(enabled ? clickListener : null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Places the highlight again for the new width without animation, cancelling any slide
        // aimed at the old width.
        if (tabCount > 0) {
            tabBackgroundImage.animate().cancel();
            tabBackgroundImage.setTranslationX((float) w * selectedTab / tabCount);
        }
    }
}
