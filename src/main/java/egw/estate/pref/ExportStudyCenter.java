/*
 * A settings entry that, when tapped, exports the app's study data to CSV through
 * CsvStudyCenter.doExport using the application's database helper. On success it shows a short
 * toast and opens a share chooser carrying the folder and annotation CSV files as text/csv
 * attachments. On failure it shows a longer toast about mounting external media.
 */
package egw.estate.pref;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

import egw.estate.CsvStudyCenter;
import egw.estate.EGWApplication;

import java.util.ArrayList;

public class ExportStudyCenter extends Preference {

	public ExportStudyCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExportStudyCenter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default value given in the preference's XML attributes is read as a string.
		return a.getString(index);
	}

	@Override
	protected void onClick() {
		if (CsvStudyCenter.doExport(getContext(), EGWApplication.getInstance().mDbHelper)) {
			Toast.makeText(getContext(), "Export complete.", Toast.LENGTH_SHORT).show();
			Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			sendIntent.setType("text/csv");
			ArrayList<Uri> files = new ArrayList<Uri>();
			// Both file locations are resolved only after doExport has returned true, and
			// ACTION_SEND_MULTIPLE expects EXTRA_STREAM to hold an ArrayList of Uris.
			files.add(Uri.fromFile(CsvStudyCenter.getFolderFile(getContext())));
			files.add(Uri.fromFile(CsvStudyCenter.getAnnotationFile(getContext())));
			sendIntent.putParcelableArrayListExtra( Intent.EXTRA_STREAM, files);
			getContext().startActivity(Intent.createChooser(sendIntent, "Would you like to backup the export further?"));
		} else
			Toast.makeText(getContext(), "Export failed. Make sure if you have an external media card that it is mounted.",
					Toast.LENGTH_LONG).show();
		// The superclass click handling runs after both the success and the failure branch.
		super.onClick();
	}

	private void updatePreference(String newValue) {
		SharedPreferences.Editor editor = getEditor();
		// The new value is stored under this preference's own key and written synchronously by
		// commit.
		editor.putString(getKey(), newValue);
		editor.commit();
	}
}
