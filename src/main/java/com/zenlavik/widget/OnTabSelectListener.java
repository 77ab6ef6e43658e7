/*
 * Callback that receives the tapped tab's view and its index among the tabs.
 */
package com.zenlavik.widget;

import android.view.View;

public interface OnTabSelectListener {
    void onTabSelected(View tabView, int tabIndex);
}
