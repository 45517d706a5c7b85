/*
 * Lets XML layouts inflate an ActionBar subtype that always passes true to its parent's
 * constructor.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ActionBarSearch extends ActionBar {
    public ActionBarSearch(Context context, AttributeSet attrs) {
        super(context, attrs, true);
	}
}
