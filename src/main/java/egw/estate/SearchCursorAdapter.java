package egw.estate;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class SearchCursorAdapter extends CursorAdapter {
	private static final String TAG = "EGW.SearchCursorAdapter";
	private static final boolean LOGV = false;
	/**
	 * These flags switch off the first time reading the column throws IllegalStateException, and
	 * stay off until the cursor changes.
	 */
	private boolean hasImage = true;
	private boolean hasSmallText = true;

	public SearchCursorAdapter(Context context, Cursor c) {
		super(context, c);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView textBig = (TextView)view.findViewById(R.id.text_big);
		TextView textSmall = (TextView)view.findViewById(R.id.text_small);
		ImageView image = (ImageView)view.findViewById(R.id.image);

		// Views are recycled, so a first text column that is null or fails to read empties the
		// text instead of leaving the previous row's.
		try {
			String tempText = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
			textBig.setText(Html.fromHtml(tempText));
		} catch (Exception e) { textBig.setText(""); }

		if (hasSmallText) {
			try {
				// Rendered as HTML, with each "|" shown as a space. A row without one hides the
				// view, which a recycled row may still show.
				String smallText = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2));
				if (smallText == null) {
					textSmall.setVisibility(View.GONE);
				} else {
					textSmall.setText(Html.fromHtml(smallText.replace("|", " ")));
					textSmall.setVisibility(View.VISIBLE);
				}
			} catch (IllegalStateException e) {
				hasSmallText = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (hasImage) {
			try {
				// The icon column holds a drawable resource id.
				image.setImageResource(cursor.getInt(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1)));
				image.setVisibility(View.VISIBLE);
			} catch (IllegalStateException e) {
				hasImage = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void changeCursor(Cursor cursor) {
		hasImage = true;
		hasSmallText = true;
		super.changeCursor(cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.search_cursor_adapter, parent, false);
	}

	@Override
	public abstract Cursor runQueryOnBackgroundThread(CharSequence constraint);

	@Override
	public CharSequence convertToString(Cursor cursor) {
		String string = "";
		try {
			// This is the text placed in the field when a suggestion is picked; if the column is
			// missing, the field gets "".
			string = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY));
		} catch (Exception e) {
			e.printStackTrace();
			string = "";
		}

		return string;
	}
}
