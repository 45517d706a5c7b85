/*
 * Stand-in for the londatiga QuickAction library's ActionItem, which no package registry serves:
 * one entry of a QuickAction popup, with a title, an icon and what a tap does.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionItem {
    String mTitle;
    float mTitleSize;
    Drawable mIcon;
    View.OnClickListener mListener;

    public ActionItem() {
    }

    public ActionItem(Drawable icon) {
        mIcon = icon;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTitleSize(float size) {
        mTitleSize = size;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
    }
}
