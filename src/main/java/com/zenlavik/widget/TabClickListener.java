/*
 * Turns a click into a selection: scans the layout's first tabCount tabViews and reports each
 * index whose view equals the clicked one to tabSelectListener.
 */
package com.zenlavik.widget;

import android.view.View;

class TabClickListener implements View.OnClickListener {
    final FNTabLayout tabLayout;

    TabClickListener(FNTabLayout tabLayout) {
        this.tabLayout = tabLayout;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < this.tabLayout.tabCount; i++) {
            if (v.equals(this.tabLayout.tabViews[i])) {
                this.tabLayout.tabSelectListener.onTabSelected(v, i);
            }
        }
    }
}
