/*
 * Action item that carries a show flag, set at construction and changeable later, which callers
 * read through shouldShow.
 */
package egw.estate;

import net.londatiga.android.ActionItem;

public class MyActionItem extends ActionItem {
	private boolean mShouldShow;

	public MyActionItem(boolean shouldShow) {
		mShouldShow = shouldShow;
	}
	
	public void setShouldShow(boolean shouldShow) {
		mShouldShow = shouldShow;
	}
	
	public boolean shouldShow() {
		return mShouldShow;
	}
}
