package egw.estate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import egw.estate.SearchType.SEARCH_TYPE;
import egw.estate.models.PreferenceSystem;
import egw.estate.models.PreferenceUser;
import egw.estate.views.MySearchAutoComplete;

import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class Search extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	public static final String TAG = "Search";
	public static final boolean LOGV = false;
	public static final String EXTRA_QUERY = "egw.estate.extra_query";
	public static final String EXTRA_TYPE = "egw.estate.extra_type";
	public static final String EXTRA_ITEM_UNIQUE_ID = "egw.estate.extra_item_unique_id";
	private static final String INSTANCE_KEY_SEARCH_TYPE = "key_search_type";
	private static final String INSTANCE_KEY_USER_QUERY = "key_user_query";

	private String mSearchTipsReal, mSearchTipsGeneral, mSearchTipsString;

	private QuickAction mQuickAction;
	private LinearLayout mButtonHome;
	private ImageButton mButtonSearch;
	private TextView mSearchTips;
	private MySearchAutoComplete mEditText;
	private ImageView mIconHome;
	private SearchType mType;
	private MySearchAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		mIconHome = (ImageView)findViewById(R.id.icon_home);
		mButtonHome = (LinearLayout)findViewById(R.id.button_home);
		mButtonSearch = (ImageButton)findViewById(R.id.button_search);
		mSearchTips = (TextView)findViewById(R.id.search_tips);
		mEditText = (MySearchAutoComplete)findViewById(R.id.search_text);
		// A missing or empty query falls back to the last query saved by onSearch.
		String text = getIntent().getStringExtra(EXTRA_QUERY);
		if (text == null || text.equals("")) {
			PreferenceSystem system = PreferenceSystem.getSystem(this);
			text = system.getLastSearchQuery();
		}
		mEditText.setText(text);
		// Android treats thresholds below 1 as 1, so suggestions filter from the first character.
		mEditText.setThreshold(0);
		mEditText.setOnItemClickListener(this);
		mEditText.setOnItemSelectedListener(this);
		mEditText.setBackButtonListener(new MyOnBackButtonPressed());
		// Starts with no cursor; changeHomeButtonForType and runQueryOnBackgroundThread supply
		// one.
		mAdapter = new MySearchAdapter(this, null);
		mEditText.setAdapter(mAdapter);

		// Create throws for an unmapped type, and valueOf or the cast in getType can throw. Any
		// failure here closes the activity.
		try {
			// lets create our type
			mType = SearchType.Create(this, getType(savedInstanceState));

			// next, apply the changes to the correct buttons
			mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
					boolean handled = false;
					switch (actionId) {
						// IME_ACTION_UNSPECIFIED is the value sent for the Enter key, so Enter
						// also triggers a search.
						case EditorInfo.IME_ACTION_UNSPECIFIED:
						case EditorInfo.IME_ACTION_DONE:
						case EditorInfo.IME_ACTION_GO:
						case EditorInfo.IME_ACTION_SEND:
						case EditorInfo.IME_ACTION_SEARCH:
							onSearch(mType, getSearchQuery());
							handled = true;
							break;
					}
					return handled;
				}
			});

			setupHomeButton();
			setupSearchButton();
			changeHomeButtonForType(mType);

			// setup quick action for home
			setupQuickAction();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A Search brought to the front takes the type and book of the new intent.
		setIntent(intent);
		try {
			mType = SearchType.Create(this, getType(null));
			changeHomeButtonForType(mType);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so the intent's id, or -1 if there is none, replaces any method
		// stored meanwhile (for example by SearchTypeBible.onSearch).
		int id = getIntent().getIntExtra(EXTRA_ITEM_UNIQUE_ID, -1);
		PreferenceUser user = PreferenceUser.getUser(this);
		user.setSearchMethod(id);
		user.save();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(INSTANCE_KEY_USER_QUERY, getSearchQuery());
		// Saved as the enum name so that getType can restore it with valueOf.
		outState.putString(INSTANCE_KEY_SEARCH_TYPE, mType.getType().toString());

		super.onSaveInstanceState(outState);
	}

	/**
	 * This function will return the search suggestion that the user wants to use. 
	 * First, we check the saved instance bundle; if that doesn't have a type, we check
	 * the intent's extras; finally, if neither have a valid type, we will
	 * return FTS.
	 * @param savedInstanceState
	 * @return
	 */
	private SEARCH_TYPE getType(Bundle savedInstanceState) {
		SEARCH_TYPE type = null;
		String strType = null;
		if (savedInstanceState != null) {
			// A type saved in instance state wins over the intent extra, and either wins over FTS.
			strType = (savedInstanceState.containsKey(INSTANCE_KEY_SEARCH_TYPE) ? savedInstanceState.getString(INSTANCE_KEY_SEARCH_TYPE) : null);
		}

		if (strType != null) {
			type = SEARCH_TYPE.valueOf(strType);
		}

		Bundle savedBundle = getIntent().getExtras(); 
		if (type == null && savedBundle != null) {
			// The extra must hold a SEARCH_TYPE value; anything else throws ClassCastException,
			// which onCreate handles by finishing.
			type = (SEARCH_TYPE)savedBundle.get(EXTRA_TYPE);
		}

		if (type == null) {
			type = SEARCH_TYPE.FTS;
		}

		return type;
	}

	/**
	 * This function will grab the text that was typed in the auto-complete 
	 * field that the user defines.
	 * @return String
	 */
	private String getSearchQuery() {
		return mEditText.getEditableText().toString();
	}

	/**
	 * Pressing the icon will show the {@link QuickAction} which will show 
	 * a list for SearchType(s).
	 */
	private void setupHomeButton() {
		mButtonHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mQuickAction.show();
			}
		});
	}

	/**
	 * Pressing the search button {@link ImageButton} will allow you to search
	 * with the current search type.
	 */
	private void setupSearchButton() {
		mButtonSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSearch(mType, getSearchQuery());
			}
		});
	}

	/**
	 * Pressing the search tips {@link TextView} will show a dialog that tells the
	 * differences when searching certain search engines.
	 * @param view
	 */
	public void onClickSearchTips(View view) {
		new AlertDialog.Builder(this)
			.setTitle(R.string.button_search_tips)
			.setMessage(mSearchTipsReal)
			.setCancelable(true)
			.show();
	}

	/**
	 * This function will change the home button image and the hint text based on the
	 * {@link SearchType} passed to this function.
	 * @param type
	 */
	private void changeHomeButtonForType(SearchType type) {
		// lets create the search tips string
		switch (type.getType()) {
			case BIBLE:
			case FTS:
				// Loaded on first use and cached for later type switches.
				if (mSearchTipsString == null) {
					mSearchTipsString = getString(R.string.search_tips);
				}
				mSearchTipsReal = mSearchTipsString;
				break;
			default:
				if (mSearchTipsGeneral == null) {
					mSearchTipsGeneral = getString(R.string.search_tips_general);
				}
				mSearchTipsReal = mSearchTipsGeneral;
				break;
		}

		mIconHome.setImageResource(type.getImageResource());
		mEditText.setHint(type.getHintText());
		// Suggestions are refreshed for the text already typed, using the newly selected type.
		Cursor c = type.getSearchSuggestions(getSearchQuery());
		refreshSearchSuggestions(c);
	}

	/**
	 * Upon users pressing search in either keyboard or the search button, this
	 * function will be called for which the {@link SearchType} will be asked to 
	 * search whereever {@link SearchType} wants it to search.
	 * 
	 * @param type
	 * @param query
	 */
	private void onSearch(SearchType type, String query) {
		type.onSearch(query);
		PreferenceSystem system = PreferenceSystem.getSystem(this);
		system.setLastSearchQuery(query);
		system.save();
	}

	/**
	 * This function will be called when the user presses on a search type from the
	 * quickaction dialog.  The {@link SearchType} will be changed out, or the type's
	 * not-installed action is performed.
	 * @param type
	 */
	private void onQuickActionClick(SEARCH_TYPE type) {
		try {
			// Choosing the current type again only closes the popup, through the finally block.
			if (mType.getType().equals(type)) {
				return;
			}
			// mType is replaced only when the new type is installed, so a refused type is not
			// searched next.
			SearchType newType = SearchType.Create(this, type);
			if (newType.isInstalled()) {
				mType = newType;
				changeHomeButtonForType(mType);
			} else {
				newType.performNotInstalledAction();
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		} finally {
			mQuickAction.dismiss();
		}
	}

	/**
	 * This private function is going to help populate the {@link QuickAction} that will show 
	 * up when you press the icon in the search row.
	 */
	private void setupQuickAction() {
		Resources res = getResources();

		mQuickAction = new QuickAction(mButtonHome);
		List<SearchType> actionItems = SearchType.getAll(this);
		// Declared final so the anonymous listener can capture it. Items appear in the order
		// returned by getAll.
		for (final SearchType actionItem : actionItems) {
			ActionItem item = new ActionItem(res.getDrawable(actionItem.getImageResource()));
			item.setTitle(res.getString(actionItem.getLabel()));
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onQuickActionClick(actionItem.getType());
				}
			});
			mQuickAction.addActionItem(item);
		}
	}

	private void refreshSearchSuggestions(Cursor items) {
		mAdapter.changeCursor(items);
	}

	private class MyOnBackButtonPressed extends MySearchAutoComplete.OnBackButtonPressed {
		@Override
		public void onBack() {
			Search.this.onBackPressed();
		}
	}

	private class MySearchAdapter extends SearchCursorAdapter {
		public MySearchAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// The filter passes null when the text is cleared; every type therefore receives a
			// non-null query.
			if (constraint == null) {
				constraint = "";
			}
			// Called on the filter's background thread, and reads whatever mType the UI thread
			// last set.
			return mType.getSearchSuggestions(constraint.toString());
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor item = (Cursor) mAdapter.getItem(position);
		mType.onListItemClick(position, item);
	}

	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}
}
