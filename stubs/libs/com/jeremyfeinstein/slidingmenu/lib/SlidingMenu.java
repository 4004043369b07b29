/*
 * Stand-in for the SlidingMenu library, which no registry serves: only the members the app calls.
 * It wraps the activity's content and shows or hides a menu beside it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends LinearLayout {

    public static final int LEFT = 0;
    public static final int SLIDING_CONTENT = 1;

    private final Activity activity;
    private final FrameLayout menuFrame;
    private final View shadow;
    private View content;
    private int mode = LEFT;
    private float fadeDegree;

    public SlidingMenu(Activity activity) {
        super(activity);
        this.activity = activity;
        this.menuFrame = new FrameLayout(activity);
        this.menuFrame.setVisibility(GONE);
        this.shadow = new View(activity);
        this.shadow.setVisibility(GONE);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setShadowWidthRes(int resId) {
        shadow.setLayoutParams(new LayoutParams(getResources().getDimensionPixelSize(resId), LayoutParams.MATCH_PARENT));
    }

    public void setShadowDrawable(int resId) {
        if (mode == LEFT) {
            shadow.setBackgroundResource(resId);
        }
    }

    public void setSecondaryShadowDrawable(int resId) {
        if (mode != LEFT) {
            shadow.setBackgroundResource(resId);
        }
    }

    /** The content keeps this much width beside the open menu. */
    public void setBehindOffsetRes(int resId) {
        int width = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(resId);
        menuFrame.setLayoutParams(new LayoutParams(Math.max(width, 0), LayoutParams.MATCH_PARENT));
    }

    /** How much the content dims while the menu is open, 0 to 1. */
    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    /** Moves the activity's content view into this layout, beside the menu. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = activity.findViewById(android.R.id.content);
        content = parent.getChildAt(0);
        parent.removeView(content);
        addView(menuFrame);
        addView(shadow);
        addView(content, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Inflates the menu with the activity's inflater, so the layout may hold fragments. */
    public void setMenu(int layoutId) {
        menuFrame.removeAllViews();
        activity.getLayoutInflater().inflate(layoutId, menuFrame, true);
    }

    public boolean isMenuShowing() {
        return menuFrame.getVisibility() == VISIBLE;
    }

    public void toggle() {
        int visibility = isMenuShowing() ? GONE : VISIBLE;
        menuFrame.setVisibility(visibility);
        shadow.setVisibility(visibility);
        if (content != null) {
            content.setAlpha(visibility == VISIBLE ? 1 - fadeDegree : 1);
        }
    }
}
