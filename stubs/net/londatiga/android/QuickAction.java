/*
 * Stand-in for the londatiga QuickAction popup, which no package registry serves: a popup by its
 * anchor view that lists its items in a row; a tap on an item runs the item's listener.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {
    protected final View mAnchor;
    protected final List<ActionItem> mItems = new ArrayList<ActionItem>();
    protected int mAnimStyle;
    private PopupWindow mWindow;

    public QuickAction(View anchor) {
        mAnchor = anchor;
    }

    protected int getOrientation() {
        return LinearLayout.HORIZONTAL;
    }

    public void addActionItem(ActionItem item) {
        mItems.add(item);
    }

    public void setAnimStyle(int animStyle) {
        mAnimStyle = animStyle;
    }

    public void show() {
        Context context = mAnchor.getContext();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(getOrientation());
        list.setBackgroundColor(0xFF333333);
        for (final ActionItem item : mItems) {
            TextView view = new TextView(context);
            view.setText(item.mTitle);
            view.setTextColor(Color.WHITE);
            if (item.mTitleSize > 0) {
                view.setTextSize(item.mTitleSize);
            }
            view.setCompoundDrawablesWithIntrinsicBounds(item.mIcon, null, null, null);
            view.setPadding(16, 12, 16, 12);
            view.setGravity(Gravity.CENTER_VERTICAL);
            if (item.mListener != null) {
                view.setOnClickListener(item.mListener);
            }
            list.addView(view);
        }
        mWindow = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setOutsideTouchable(true);
        // The popup always drops below the anchor with no arrow or animation, and mAnimStyle is
        // never used; the library puts it above the anchor when there is more room there and
        // animates it by that style.
        mWindow.showAsDropDown(mAnchor);
    }

    public void dismiss() {
        if (mWindow != null) {
            mWindow.dismiss();
        }
    }
}
