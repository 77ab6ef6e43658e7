/*
 * Wraps ViewPager with a canSelect switch that gates both touch interception and touch handling,
 * while a down event still reaches the pager. Its saved state keeps only the current page index.
 * The adapter is handed an empty Bundle to restore from before it is attached, so no earlier
 * adapter state carries over.
 */
package com.zenlavik.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off; setCurrentItem still works while it is off.
 */
public class FNViewPager extends ViewPager {
    /**
     * When false, the pager neither intercepts nor handles touches.
     */
    private boolean canSelect = true;

    public FNViewPager(Context context) {
        super(context);
    }

    public FNViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * false stops the pager from taking touches, so the pages keep them; true lets it swipe again.
     */
    public void setCanSelect(boolean canSelect) {
        this.canSelect = canSelect;
    }

    /**
     * A down event always reaches the pager so it knows where a gesture started; swiping turned on
     * in the middle of a gesture then takes over from there.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (canSelect || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            boolean intercept = super.onInterceptTouchEvent(event);
            return canSelect && intercept;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While off, touches the pages leave unhandled are refused too, so the pager never
        // scrolls.
        return canSelect && super.onTouchEvent(event);
    }

    /**
     * The pages belong to the pager's owner, which builds them again with each new view
     * (FileFragment removes its pages when its view goes). So a new pager starts its adapter
     * afresh, and across a view's re-creation only the current page is kept, not the adapter's
     * state, which would name pages that no longer exist.
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (adapter != null) {
            // Runs before super.setAdapter, so the adapter is reset before the pager starts asking
            // it for pages.
            adapter.restoreState(new Bundle(), getContext().getClassLoader());
        }
        super.setAdapter(adapter);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Called only because View requires subclasses to call through to super; its result is
        // dropped and only the position is saved.
        super.onSaveInstanceState();
        Bundle state = new Bundle();
        state.putInt("position", getCurrentItem());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // EMPTY_STATE satisfies View's call-through check and gives ViewPager nothing to restore.
        // A missing key reads as page 0, and false jumps to the page without animation.
        super.onRestoreInstanceState(BaseSavedState.EMPTY_STATE);
        if (state instanceof Bundle) {
            setCurrentItem(((Bundle) state).getInt("position"), false);
        }
    }
}
