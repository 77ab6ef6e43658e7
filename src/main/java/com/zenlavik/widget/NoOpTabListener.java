/*
 * Holds an FNTabLayout and ignores every tab selection with an empty callback.
 */
package com.zenlavik.widget;

import android.view.View;

class NoOpTabListener implements OnTabSelectListener {
    final FNTabLayout tabLayout;

    NoOpTabListener(FNTabLayout tabLayout) {
        this.tabLayout = tabLayout;
    }

    @Override
    public void onTabSelected(View tabView, int tabIndex) {
    }
}
