/*
 * Stand-in for the markupartist ActionBar widget, which no package registry serves: a title bar
 * with a home button, a title and a row of action buttons, built in code.
 */
package com.markupartist.android.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import egw.estate.R;

public class ActionBar extends LinearLayout {
    private final ImageButton mHome;
    private final TextView mTitle;
    private final LinearLayout mActions;

    public ActionBar(Context context, AttributeSet attrs) {
        this(context, attrs, false);
    }

    public ActionBar(Context context, AttributeSet attrs, boolean search) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xFF2B4F7E);
        mHome = new ImageButton(context);
        mHome.setBackgroundColor(Color.TRANSPARENT);
        mHome.setVisibility(GONE);
        addView(mHome, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTextSize(18);
        mTitle.setSingleLine(true);
        mTitle.setPadding(12, 0, 12, 0);
        addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mActions = new LinearLayout(context);
        mActions.setId(R.id.actionbar_actions);
        addView(mActions, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setOnTitleClickListener(View.OnClickListener listener) {
        mTitle.setOnClickListener(listener);
    }

    public void setHomeAction(final Action action) {
        mHome.setImageResource(action.mDrawable);
        mHome.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                action.performAction(view);
            }
        });
        mHome.setVisibility(VISIBLE);
    }

    public void addAction(final Action action) {
        View view;
        // A text action becomes a plain label; the library shows every action as an image button
        // inflated from its item layout.
        if (action.mText != null) {
            TextView text = new TextView(getContext());
            text.setText(action.mText);
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            text.setPadding(12, 0, 12, 0);
            view = text;
        } else {
            ImageButton button = new ImageButton(getContext());
            button.setImageResource(action.mDrawable);
            button.setBackgroundColor(Color.TRANSPARENT);
            view = button;
        }
        view.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                action.performAction(view);
            }
        });
        mActions.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /** An entry of the bar: a drawable or a text, and what a tap does. */
    public abstract static class Action {
        /**
         * Plain fields, so actions must extend this class; in the library Action is an interface
         * with getDrawable().
         */
        int mDrawable;
        String mText;

        public abstract void performAction(View view);
    }

    public static class IntentAction extends Action {
        private final Context mContext;
        private final Intent mIntent;

        public IntentAction(Context context, Intent intent, int drawable) {
            mContext = context;
            mIntent = intent;
            mDrawable = drawable;
        }

        public void performAction(View view) {
            try {
                mContext.startActivity(mIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mContext, R.string.actionbar_activity_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static class OnClickAction extends Action {
        private final View.OnClickListener mListener;

        public OnClickAction(View.OnClickListener listener, int drawable) {
            mListener = listener;
            mDrawable = drawable;
        }

        public void performAction(View view) {
            mListener.onClick(view);
        }
    }

    public static class OnClickTextAction extends OnClickAction {
        public OnClickTextAction(View.OnClickListener listener, String text) {
            super(listener, 0);
            mText = text;
        }
    }
}
