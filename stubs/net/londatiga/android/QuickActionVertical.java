/*
 * Stand-in for the londatiga QuickAction library's vertical popup: the same as QuickAction, its
 * items listed one under another.
 */
package net.londatiga.android;

import android.view.View;
import android.widget.LinearLayout;

public class QuickActionVertical extends QuickAction {
    public QuickActionVertical(View anchor) {
        super(anchor);
    }

    @Override
    protected int getOrientation() {
        return LinearLayout.VERTICAL;
    }
}
