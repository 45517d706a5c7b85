/*
 * Bible search type that extends SearchTypeFTS, overriding the icon, hint, label and type and
 * inheriting the rest. It counts as installed when any downloaded item has type "Bible". Searching
 * takes the first such item, stores its unique id as the user's search method, then opens
 * ReadingSearch with the Bible-search flag and the query. With no Bible installed, it only shows a
 * toast.
 */
package egw.estate;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.PreferenceUser;

import java.util.List;

public class SearchTypeBible extends SearchTypeFTS {
	public SearchTypeBible(Context context) { super(context); }

	@Override
	public int getImageResource() {
		// Each call queries the downloaded items again, so the icon follows whether a Bible is
		// installed at the moment of the call.
		return isInstalled() ? R.drawable.bible_black : R.drawable.bible_white;
	}

	@Override
	public int getHintText() {
		return R.string.search_hint_bible;
	}

	@Override
	public SEARCH_TYPE getType() {
		return SEARCH_TYPE.BIBLE;
	}

	@Override
	public void onSearch(String query) {
		List<ModelExtDownloadItem> items = ModelExtDownloadItem.getAllWhereType(getContext(), EGWApplication.getInstance().mDbHelperExt, "Bible");
		if (items.isEmpty()) {
			Toast.makeText(getContext(), R.string.no_bible_installed, Toast.LENGTH_SHORT).show();
		} else {
			// When several Bibles are installed, the first item returned by the query is the one
			// searched.
			ModelExtDownloadItem item = items.get(0);

			// we have a bible that is currently installed and the user can search!
			PreferenceUser user = PreferenceUser.getUser(getContext());
			user.setSearchMethod(item.getUniqueId());
			user.save();

			Intent intent = new Intent(getContext(), ReadingSearch.class);
			intent.setAction(Intent.ACTION_SEARCH);
			intent.putExtra(ReadingSearch.EXTRA_IS_BIBLE_SEARCH, true);
			intent.putExtra(SearchManager.QUERY, query);
			getContext().startActivity(intent);
		}
	}

	@Override
	public int getLabel() {
		return R.string.search_label_bible;
	}

	@Override
	public boolean isInstalled() {
		List<ModelExtDownloadItem> items = ModelExtDownloadItem.getAllWhereType(getContext(), EGWApplication.getInstance().mDbHelperExt, "Bible");
		return !items.isEmpty();
	}

	@Override
	public void performNotInstalledAction() {
		Toast.makeText(getContext(), getContext().getString(R.string.bible_not_installed), Toast.LENGTH_SHORT).show();
	}
}
