package egw.estate;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchType {
	private Context mContext;

	public SearchType(Context context) {
		mContext = context;
	}

	protected Context getContext() {
		return mContext;
	}

	/**
	 * Every SEARCH_TYPE constant needs a case here, or Create throws and Search closes.
	 */
	public static SearchType Create(Context context, SEARCH_TYPE type) throws Exception {
		SearchType searchType;
		switch (type) {
			case BIBLE:
				searchType = new SearchTypeBible(context);
				break;
			case LIBRARY:
				searchType = new SearchTypeLibrary(context);
				break;
			case STORE:
				searchType = new SearchTypeStore(context);
				break;
			case FTS:
				searchType = new SearchTypeFTS(context);
				break;
			case GOTO:
				searchType = new SearchTypeGoto(context);
				break;
			case DICTIONARY:
				searchType = new SearchTypeDictionary(context);
				break;
			default:
				throw new Exception("Cannot resolve type: "+type+" to a class.");
		}
		return searchType;
	}

	/**
	 * Returns new instances on each call, in the order the quick action shows them.
	 */
	public static List<SearchType> getAll(Context context) {
		SearchType bible = new SearchTypeBible(context);
		SearchType fts = new SearchTypeFTS(context);
		SearchType library = new SearchTypeLibrary(context);
		SearchType store = new SearchTypeStore(context);
		SearchType sGoto = new SearchTypeGoto(context);
		SearchType dict = new SearchTypeDictionary(context);

		List<SearchType> list = new ArrayList<SearchType>();
		list.add(store);
		list.add(library);
		list.add(fts);
		list.add(bible);
		list.add(sGoto);
		list.add(dict);
		return list;
	}

	/**
	 * Performs a search for the string provided.
	 * @param query
	 */
	public abstract void onSearch(String query);

	/**
	 * Will return the search suggestions that you need returned. The amount of columns
	 * the cursor has could have a big affect on how the information is displayed to 
	 * the user.  Specifically, {@link SearchManager#SUGGEST_COLUMN_TEXT_1} and 
	 * {@link SearchManager#SUGGEST_COLUMN_TEXT_2} can have a special treatment.  If data
	 * is stored in SUGGEST_COLUMN_TEXT_2, that will display data below SUGGEST_COLUMN_TEXT_1
	 * as a smaller TextView.
	 * @param query
	 * @return Cursor
	 */
	public abstract Cursor getSearchSuggestions(String query);

	/**
	 * Whether the content this search type needs is installed.
	 * @return boolean
	 */
	public abstract boolean isInstalled();

	/**
	 * This logic is performed when the search type is chosen but not installed.
	 */
	public abstract void performNotInstalledAction();

	/**
	 * Called when the user selects an item from the suggestion list.
	 * @param position
	 * @param item {@link SearchCursorAdapter}
	 */
	public abstract void onListItemClick(int position, Cursor item);

	/**
	 * The label of the button for the type of search.
	 * @return int
	 */
	public abstract int getLabel();

	/**
	 * The hint text that will show as the user attempts to use the search box.
	 * @return int
	 */
	public abstract int getHintText();

	/**
	 * The image resource that shows as the user searches.
	 * @return int
	 */
	public abstract int getImageResource();

	/**
	 * The literal {@link SearchType.SEARCH_TYPE} used to differentiate objects.  {@link Search}
	 * reads it from the extra {@link Search#EXTRA_TYPE} to know which child of {@link SearchType}
	 * should perform the search.
	 * @return {@link SearchType.SEARCH_TYPE}
	 */
	public abstract SEARCH_TYPE getType();

	/**
	 * Constant names are saved in instance state and read back with valueOf, so renaming one
	 * breaks restoring a previously saved state.
	 */
	public enum SEARCH_TYPE {
		BIBLE,
		LIBRARY,
		STORE,
		FTS,
		GOTO,
		DICTIONARY
	}
}
