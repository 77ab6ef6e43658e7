/*
 * Builds a fixed top bar entirely in code and hands the screen its buttons and title through
 * getters. The constructor creates every child in design pixels and records the bar as the shared
 * instance. Once the bar sits in its parent, initialize() sets the siblings' margins and the
 * default button state; afterwards the screen toggles buttons through the getters and reset().
 * setCoverMode acts on the bar's siblings, not on the bar, moving them below it or letting the bar
 * lie over them.
 */
package com.zenlavik.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.AppResources;

/**
 * The bar at the top of the main screen: a back button on the left (left1), a title with an
 * optional subtitle, and three image buttons on the right, ordered right1, right2, right3 from
 * left to right. The child views are built here in 1080x1920 design pixels, so the screen's
 * ScreenScaler must scale the bar once after it is inflated. The instance inflated last is the
 * one getInstance() returns.
 */
public class FNActionBar extends RelativeLayout {
    /**
     * Square side of every button in design pixels; with BUTTON_PADDING of 35 on each side, the
     * picture gets 150 - 70 = 80 pixels.
     */
    private static final int BUTTON_SIZE = 150;
    private static final int BUTTON_PADDING = 35;

    /**
     * Overwritten by every constructor call, so a second bar replaces the first in getInstance().
     */
    private static FNActionBar sInstance;

    private ImageView left1Image;
    private ImageView right1Image;
    private ImageView right2Image;
    private ImageView right3Image;
    private TextView titleText;
    private TextView subtitleText;

    public FNActionBar(Context context) {
        this(context, null);
    }

    public FNActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Translucent black, so in cover mode the content under the bar shows through.
        setBackgroundColor(0xCC000000);

        left1Image = newButton(context);
        // Generated ids let the RelativeLayout rules below point at this button.
        left1Image.setId(View.generateViewId());
        left1Image.setImageResource(AppResources.drawable.back);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(BUTTON_SIZE, BUTTON_SIZE);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(left1Image, params);

        right3Image = newButton(context);
        right3Image.setId(View.generateViewId());
        params = new RelativeLayout.LayoutParams(BUTTON_SIZE, BUTTON_SIZE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(right3Image, params);

        right2Image = newButton(context);
        right2Image.setId(View.generateViewId());
        params = new RelativeLayout.LayoutParams(BUTTON_SIZE, BUTTON_SIZE);
        // right2 sits directly left of right3, and right1 left of right2, so the row fills from
        // the right edge inward.
        params.addRule(RelativeLayout.LEFT_OF, right3Image.getId());
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // Hidden buttons to the right leave no gap: the button moves up to the next shown one, or
        // to the right edge.
        params.alignWithParent = true;
        addView(right2Image, params);

        right1Image = newButton(context);
        right1Image.setId(View.generateViewId());
        params = new RelativeLayout.LayoutParams(BUTTON_SIZE, BUTTON_SIZE);
        params.addRule(RelativeLayout.LEFT_OF, right2Image.getId());
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.alignWithParent = true;
        addView(right1Image, params);

        // Title and subtitle stack vertically and are centred as a pair.
        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.setGravity(Gravity.CENTER_VERTICAL);

        titleText = new TextView(context);
        titleText.setTextColor(Color.WHITE);
        // Raw pixel sizes, 50 here and 34 for the subtitle, are design pixels and come out right
        // only after the bar is scaled.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleLayout.addView(titleText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        subtitleText = new TextView(context);
        subtitleText.setTextColor(Color.LTGRAY);
        subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34);
        subtitleText.setSingleLine(true);
        // Ellipsized at the start, so a long subtitle keeps its end visible, while the title keeps
        // its start.
        subtitleText.setEllipsize(TextUtils.TruncateAt.START);
        subtitleText.setVisibility(View.GONE);
        titleLayout.addView(subtitleText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.RIGHT_OF, left1Image.getId());
        params.addRule(RelativeLayout.LEFT_OF, right1Image.getId());
        // With a hidden anchor, the title follows the chain of rules to the nearest shown button,
        // or to the bar's edge, so it takes up the freed space.
        params.alignWithParent = true;
        addView(titleLayout, params);

        sInstance = this;
    }

    private static ImageView newButton(Context context) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setPadding(BUTTON_PADDING, BUTTON_PADDING, BUTTON_PADDING, BUTTON_PADDING);
        return image;
    }

    /**
     * The bar inflated last.
     */
    public static FNActionBar getInstance() {
        return sInstance;
    }

    /**
     * Puts the bar in its starting state: a plain bar above the content.
     */
    public void initialize() {
        // Needs a parent and layout params, so call it only after the bar is attached;
        // setCoverMode casts getParent() directly.
        setCoverMode(false);
        reset();
    }

    public ImageView getLeft1Image() {
        return left1Image;
    }

    public ImageView getRight1Image() {
        return right1Image;
    }

    public ImageView getRight2Image() {
        return right2Image;
    }

    public ImageView getRight3Image() {
        return right3Image;
    }

    /**
     * A null subtitle hides the second line.
     */
    public void setTitle(String title, String subtitle) {
        titleText.setText(title);
        subtitleText.setText(subtitle);
        // An empty string keeps the line shown but blank; only null hides it.
        subtitleText.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
    }

    /**
     * true lays the bar over the content; false starts the content below the bar. The content is
     * every other child of the bar's parent, whose top margin becomes 0 or the bar's height.
     */
    public void setCoverMode(boolean cover) {
        ViewGroup parent = (ViewGroup) getParent();
        // A fixed layout height wins; MATCH_PARENT and WRAP_CONTENT are negative, so then the
        // measured height is used, which is 0 before the first layout. Example: a bar with layout
        // height 150 gives its siblings a top margin of 150.
        int height = getLayoutParams().height > 0 ? getLayoutParams().height : getHeight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Siblings whose params carry no margins are left where they are.
            if (child != this && child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                params.topMargin = cover ? 0 : height;
                // Setting the params again makes the parent lay the child out anew.
                child.setLayoutParams(params);
            }
        }
    }

    /**
     * Plain bar: shown, no title, the back button shown and the right buttons hidden.
     */
    public void reset() {
        // Passes null so the subtitle line is hidden too.
        setTitle(null, null);
        left1Image.setVisibility(View.VISIBLE);
        right1Image.setVisibility(View.GONE);
        right2Image.setVisibility(View.GONE);
        right3Image.setVisibility(View.GONE);
        // Also undoes an earlier hide().
        setVisibility(View.VISIBLE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public boolean isShowing() {
        // INVISIBLE counts as not showing, like GONE.
        return getVisibility() == View.VISIBLE;
    }
}
