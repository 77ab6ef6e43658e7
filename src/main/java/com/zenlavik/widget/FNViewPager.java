package com.zenlavik.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off; setCurrentItem still works while it is off.
 */
public class FNViewPager extends ViewPager {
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
        return canSelect && super.onTouchEvent(event);
    }
}
