/*
 * An auto-complete search field that keeps its own copy of the filter threshold so that a
 * threshold of zero or less lets suggestions filter even with empty text. When the window gains
 * focus it opens the suggestion dropdown and asks for the soft keyboard. A release of the back key
 * is routed to an optional listener before the input method sees it.
 */
package egw.estate.views;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

public class MySearchAutoComplete extends AutoCompleteTextView {
	/**
	 * Mirrors the superclass threshold and is kept in step by every constructor and by
	 * setThreshold, because enoughToFilter reads it.
	 */
	private int mThreshold;
	private OnBackButtonPressed mBackButtonListener;

	public static abstract class OnBackButtonPressed {
		public abstract void onBack();
	}

	static boolean isLandscapeMode(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public MySearchAutoComplete(Context context) {
		super(context);
		// Captures whatever threshold the superclass set during construction, including one from
		// XML attributes.
		mThreshold = getThreshold();
	}

	public MySearchAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		mThreshold = getThreshold();
	}

	public MySearchAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mThreshold = getThreshold();
	}
	
	public void setBackButtonListener(OnBackButtonPressed listener) {
		this.mBackButtonListener = listener;
	}

	@Override
	public void setThreshold(int threshold) {
		super.setThreshold(threshold);
		// The raw value is stored, so after setThreshold(0) mThreshold is 0 and enoughToFilter
		// returns true even with no text typed.
		mThreshold = threshold;
	}

	private boolean isEmpty() {
		return TextUtils.getTrimmedLength(getText()) == 0;
	}

	@Override
	protected void replaceText(CharSequence text) {
		super.replaceText(text);
	}

	public void performCompletion() {
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus == true) {
			showDropDown();

			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(this, 0);

		}
	}

	/**
	 * We override this method so that we can allow a threshold of zero, which
	 * ACTV does not.
	 */
	public boolean enoughToFilter() {
		// With mThreshold 0 the first test is true and the superclass length check is skipped.
		// With mThreshold 2 the decision falls through to the superclass.
		return mThreshold <= 0 || super.enoughToFilter();
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		boolean result = true;
		// Only the ACTION_UP of BACK is taken, and only when a listener is set, in which case true
		// reports the event as consumed. The matching ACTION_DOWN and every other key still reach
		// the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mBackButtonListener != null) {
			mBackButtonListener.onBack();
		} else
			result = super.dispatchKeyEventPreIme(event);
		return result;
	}
}
