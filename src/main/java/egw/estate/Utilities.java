/*
 * Static helpers shared across the app: joining strings, checking connectivity, mapping between
 * the system language and the app's nine locale codes, building dialogs and intents for downloaded
 * items, formatting sizes and opening a downloaded item's SQLite file. The intent builders and
 * openDownloadedDatabase branch on the item's type string. "Bible", "Dictionary" and "Devotional"
 * are handled specially, and any other type is treated as a book.
 * getDownloadItemIntentToGoBackFromReading opens the item's database through
 * openDownloadedDatabase to find a Bible chapter's book, and closes it before returning. The
 * cached domain stack is the only static state.
 */
package egw.estate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import egw.estate.models.ModelBibleBook;
import egw.estate.models.ModelBibleBookChapter;
import egw.estate.models.ModelBookChapter;
import egw.estate.models.ModelDictionaryWord;
import egw.estate.models.ModelDomain;
import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.PreferenceSystem;
import egw.estate.models.PreferenceUser;

import java.io.File;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Stack;

public class Utilities {
	
	public final static String LOCALE_ENGLISH = "en-us"; 
	public final static String LOCALE_SPANISH = "es-mx";
	public final static String LOCALE_ITALIAN = "it-it";
	public final static String LOCALE_GERMAN = "de-de";
	public final static String LOCALE_FRENCH = "fr-fr";
	public final static String LOCALE_PORTUGUESE = "pt-br";
	public final static String LOCALE_ROMANIAN = "ro-ro";
	public final static String LOCALE_RUSSIAN = "ru-ru";
	public final static String LOCALE_CHINESE = "zh-cn";
	/**
	 * Holds every code convertSystemLangCode can return except its empty fallback;
	 * doesSystemLangMatchADefault checks membership against this array.
	 */
	public final static String[] LOCALES = {LOCALE_ENGLISH, LOCALE_SPANISH, LOCALE_ITALIAN, LOCALE_GERMAN, LOCALE_FRENCH, LOCALE_PORTUGUESE, LOCALE_ROMANIAN, LOCALE_RUSSIAN, LOCALE_CHINESE};
	
	/**
	 * Null until getDomains is first called, then kept for the life of the process.
	 */
	private static Stack<ModelDomain> domains;
		
	/**
	 * Puts glueString between each pair of elements, so {"a","b","c"} with ", " gives "a, b, c".
	 * An empty array gives "", and a single element comes back without any glue.
	 */
	public static String implodeArray(String[] inputArray, String glueString) {
		/** Output variable */
		String output = "";

		if (inputArray.length > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(inputArray[0]);

			for (int i=1; i<inputArray.length; i++) {
				sb.append(glueString);
				sb.append(inputArray[i]);		
			}
			output = sb.toString();
		}
		return output;
	}

	/**
	 * Returns true only when there is an active network and it reports itself available; with no
	 * active network the result is false.
	 */
	public static Boolean isInternetAvailable(Context context) {
		ConnectivityManager connec = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connec.getActiveNetworkInfo();

		if (network == null) {
			return false;
		} else {
			return network.isAvailable();
		}
	}

	/**
	 * Checks to see if device is wifi OR wimax.
	 * @param context
	 * @return
	 */
	public static Boolean isConnectedToWiFi(Context context) {
		ConnectivityManager connec = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connec.getActiveNetworkInfo();

		if (network == null) {
			return false;
		} else {
			// Only the type of the active network is consulted, so a device with WiFi switched on
			// but currently routing over mobile data gets false.
			switch (network.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return true;
			case ConnectivityManager.TYPE_WIMAX:
				return true;
			default:
				return false;
			}
		}
	}
	
	/**
	 * Returns only the language part of the default locale, such as "en", with no country;
	 * convertSystemLangCode expects this form.
	 */
	public static String getSystemLangCode() {
		Locale locale = Locale.getDefault();  
		return locale.getLanguage();
	}
	
	/**
	 * Converts Android's language code to the app's locale code.
	 * @param code
	 * @return a code of en-us for english instead of en.. etc..
	 */
	public static String convertSystemLangCode(String code) {
		// Locale.CANADA and Locale.FRANCE have the same language codes as ENGLISH and FRENCH, so
		// each second check matches the same input as the first. A language not listed, such as
		// "ja", falls through to the empty string, which matches no entry in LOCALES.
		if (code.equals(Locale.ENGLISH.getLanguage())) {
			return LOCALE_ENGLISH;
		} else if (code.equals(Locale.CANADA.getLanguage())) {
			return LOCALE_ENGLISH;
		} else if (code.equals(Locale.FRENCH.getLanguage())) {
			return LOCALE_FRENCH;
		} else if (code.equals(Locale.FRANCE.getLanguage())) {
			return LOCALE_FRENCH;
		} else if (code.equals(Locale.GERMAN.getLanguage())) {
			return LOCALE_GERMAN;
		} else if (code.equals(Locale.ITALIAN.getLanguage())) {
			return LOCALE_ITALIAN;
		} else if (code.equals("es")) {
			return LOCALE_SPANISH;
		} else if (code.equals("pt")) {
			return LOCALE_PORTUGUESE;
		} else if (code.equals("ro")) {
			return LOCALE_ROMANIAN;
		} else if (code.equals("ru")) {
			return LOCALE_RUSSIAN;
		} else if (code.equals(Locale.CHINESE.getLanguage())) {
			return LOCALE_CHINESE;
		} else {
			//Some dumb defaulting thing
			return "";
		}
	}
	
	/**
	 * Maps an app locale code to a java Locale, the reverse direction of convertSystemLangCode;
	 * any unknown code, including the empty fallback, gives Locale.US.
	 */
	public static Locale getLocaleFromLangCode(String code) {
		if (code.equals(LOCALE_ENGLISH)) {
			return Locale.US;
		} else if (code.equals(LOCALE_FRENCH)) {
			return Locale.FRENCH;
		} else if (code.equals(LOCALE_GERMAN)) {
			return Locale.GERMAN;
		} else if (code.equals(LOCALE_ITALIAN)) {
			return Locale.ITALIAN;
		} else if (code.equals(LOCALE_SPANISH)) {
			return new Locale("spa", "ESP");
		} else if (code.equals(LOCALE_PORTUGUESE)) {
			return new Locale("pt");
		} else if (code.equals(LOCALE_ROMANIAN)) {
			return new Locale("ro");
		} else if (code.equals(LOCALE_RUSSIAN)) {
			return new Locale("ru");
		} else if (code.equals(LOCALE_CHINESE)) {
			return Locale.CHINESE;
		} else {
			//Some dumb defaulting thing
			return Locale.US;
		}
	}
	
	/**
	 * Returns the cached domains, loading them on first use.
	 * 
	 * @return
	 */
	public static Stack<ModelDomain> getDomains() {
		// The first call loads the stack through ModelDomain.getStack. Later calls return the same
		// Stack instance, so a change one caller makes to it is seen by every other caller.
		if (domains == null) {
			domains = ModelDomain.getStack();
		}
		return domains;
	}
	
	/**
	 * Chains getSystemLangCode and convertSystemLangCode. For example, a German device gives "de",
	 * then "de-de", which is in LOCALES, so the result is true.
	 */
	public static Boolean doesSystemLangMatchADefault() {
		String code = convertSystemLangCode(getSystemLangCode());
		for (String myCode : LOCALES) {
			if (code.equals(myCode)) {
				return true;
			}
		}
		return false;
	}
	
	public static Boolean isSystemInitialized(Context c) {
		PreferenceSystem system = PreferenceSystem.getSystem(c);
		return system.isCurrentLanguageInitialized(c);
	}
	
	public static AlertDialog.Builder createAlertDialogNoInternet(Activity activity) {
		return createAlertDialog(R.string.no_internet_message, R.string.dialog_retry, R.string.dialog_cancel, activity);
	}
	
	/**
	 * Because the dialog is not cancelable, back presses and outside taps do nothing and the user
	 * has to pick a button. The builder is returned unshown, so the caller must call show.
	 */
	public static AlertDialog.Builder createAlertDialog(int message, int positive_message, int negative_message, final Activity activity){
		 return new AlertDialog.Builder(activity)
	         .setMessage(message)
	         .setCancelable(false)
	         .setPositiveButton(positive_message, new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int id) {
	                 // Starting the activity's own intent and then finishing the current instance
	                 // gives a fresh instance, which is how retry reruns the activity's setup.
	                 activity.startActivity(activity.getIntent());
	                 activity.finish();
	             }
	         })
	         .setNegativeButton(negative_message, new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int id) {
	                  activity.finish();
	             }
	         });
	}
	
	/**
	 * Scales by display density and rounds to nearest by adding 0.5 before truncating; for
	 * example, 7 at density 1.5 gives 10.5 + 0.5 = 11.
	 */
	public static int dip(Context context, int pixels) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pixels * scale + 0.5f);
	}
	
	/**
	 * Converts from android's int color value to hex color, returned as string with #. 
	 * 
	 * @param color
	 * @return
	 */
	public static String convertColorIntToString(int color) {
		// Integer.toHexString does not pad and keeps the alpha byte. Opaque red 0xFFFF0000 becomes
		// "#ffff0000", while 0x000000FF becomes "#ff".
		return "#" + Integer.toHexString(color);
	}
	
	/**
	 * @param downloadItem
	 * @return
	 */
	public static Intent getDownloadItemIntent(Context context, ModelExtDownloadItem downloadItem) {
		Intent intent = new Intent();
		// A null item yields an intent with no target class. A type other than the three named
		// ones opens the book chapter screen.
		if (downloadItem != null) {
			if (downloadItem.getType().equals("Bible")) {
				intent.setClass(context, BibleBookList.class);
				intent.putExtra(BibleBookList.EXTRA_ITEM_ID,downloadItem.getId());
			} else if (downloadItem.getType().equals("Dictionary")) {
				intent.setClass(context, DictionaryList.class);
				intent.putExtra(DictionaryList.EXTRA_ITEM_ID,downloadItem.getId());
			} else if (downloadItem.getType().equals("Devotional")) {
				intent.setClass(context, DevotionalMonthList.class);
				intent.putExtra(DevotionalMonthList.EXTRA_ITEM_ID,downloadItem.getId());
			} else {
				intent.setClass(context, BookChapter.class);
				intent.putExtra(BookChapter.EXTRA_ITEM_ID,downloadItem.getId());
			}
		}
		return intent;
	}

	/**
	 * @param context
	 * @param downloadItem
	 * @param chapterId
	 * @return
	 */
	public static Intent getDownloadItemIntentToGoBackFromReading(Context context, DatabaseHelper dbHelper, DatabaseHelperExternal dbHelperExt, ModelExtDownloadItem downloadItem, int chapterId) {
		Intent intent = new Intent();
		if (downloadItem == null) {
			return intent;
		}
		// These flags bring an already running instance of the target screen forward instead of
		// stacking a new one on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The database is opened for every type, though only the Bible branch queries it. A
		// missing or corrupt item throws from here before any target is set.
		SQLiteDatabase db = Utilities.openDownloadedDatabase(context, downloadItem, dbHelper, dbHelperExt);
		if (downloadItem.getType().equals("Bible")) {
			//Check for book and chapter
			Cursor cursor = ModelBibleBookChapter.getOneWhereId(db, chapterId);
			// If the chapter id is not found, the intent keeps only its flags and gets no target
			// class.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				intent.setClass(context, BibleBookChapterList.class);
				intent.putExtra(BibleBookChapterList.EXTRA_ITEM_ID,downloadItem.getId());
				intent.putExtra(BibleBookChapterList.EXTRA_BOOK_ID,cursor.getInt(cursor.getColumnIndex(ModelBibleBookChapter.COL_BOOK_ID)));
			}
			if (cursor != null) {
				cursor.close();
			}
		} else if (downloadItem.getType().equals("Dictionary")) {
			intent.setClass(context, DictionaryList.class);
			intent.putExtra(DictionaryList.EXTRA_ITEM_ID,downloadItem.getId());
		} else if (downloadItem.getType().equals("Devotional")) {
			intent.setClass(context, DevotionalMonthList.class);
			intent.putExtra(DevotionalMonthList.EXTRA_ITEM_ID,downloadItem.getId());
		} else {
			intent.setClass(context, BookChapter.class);
			intent.putExtra(BookChapter.EXTRA_ITEM_ID,downloadItem.getId());
		}
		db.close();
		return intent;
	}
	/**
	 * Takes a bytes count and formats it down to KB or MB, using lower case for b
	 * @param size
	 * @return
	 */
	public static String formatFileSize(long size) {
		// Exactly two fraction digits are shown, and the grouping and decimal separators follow
		// the default locale.
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(2); 
		format.setMinimumFractionDigits(2);
		// The switch point is 1048576 bytes, but both branches divide by 1000. For example, 500000
		// gives "500.00 Kb", 1048000 gives "1,048.00 Kb" in a US locale, and 2000000 gives "2.00
		// Mb".
		if (size < 1048576) {
			return format.format(size / 1000.0) + " Kb";
		} else {
			return format.format((size / 1000.0) / 1000.0) + " Mb";
		}
	}
	
	/**
	 * Validates a downloaded item and returns its database opened read-only; the caller owns the
	 * handle and must close it. An item with no path, or whose file is gone, has its record
	 * removed through ModelExtDownloadItem.deleteItem before MySqliteException is thrown. Failures
	 * of that delete are only printed, so the exception still follows.
	 */
	public static SQLiteDatabase openDownloadedDatabase(Context context, ModelExtDownloadItem downloadItem, DatabaseHelper dbHelper, DatabaseHelperExternal dbHelperExt) throws MySqliteException {
		if (downloadItem == null) {
			throw new MySqliteException("The selected item was null.");
		} else if (downloadItem.getDbPath() == null) {
			Log.v("OpenDatabase", "Item's db path was null. Deleting...");
			try {
				ModelExtDownloadItem.deleteItem(context, dbHelper, dbHelperExt, downloadItem.getId(), true);
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			throw new MySqliteException("The selected item was null, deleted.");
		} else {
			//exists?
			File file = new File(downloadItem.getDbPath());
			if (!file.exists()) {
				Log.v("OpenDatabase", "Item's db path did not exist. Deleting...");
				try {
					ModelExtDownloadItem.deleteItem(context, dbHelper, dbHelperExt, downloadItem.getId(), true);
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				throw new MySqliteException("The selected item no longer exists on phone! Deleted reference to it.");
			}
		}
		SQLiteDatabase db;
		try {
			// A small query for the item's type follows the open, so that a corrupt file throws
			// here instead of later in a reading screen. For a Bible, the item is stored as the
			// user's default Bible only after that query succeeds.
			db = SQLiteDatabase.openDatabase(downloadItem.getDbPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if (downloadItem.getType().equals("Bible")) {
				ModelBibleBook.getBooks(db);
				//the db opened fine, save it as default bible
				PreferenceUser user = PreferenceUser.getUser(context);
				user.setDefaultBible(downloadItem);
				user.save();
			} else if (downloadItem.getType().equals("Dictionary")) {
				// The word is only a probe term; the suggestions returned are discarded.
				ModelDictionaryWord.getSearchSuggestions(db, "love");
			} else {
				ModelBookChapter.getChapters(db);
			}
		} catch (SQLiteDatabaseCorruptException e) {
			//Delete item from folder and then from database
			Log.v("OpenDatabase", "Corrupt. Deleting...");
			try {
				ModelExtDownloadItem.deleteItem(context, dbHelper, dbHelperExt, downloadItem.getId(), true);
			} catch (SQLException sqle) {
				sqle.printStackTrace();
			} catch (Exception sqle) {
				sqle.printStackTrace();
			}
			throw new MySqliteException("Selected Item was corrupt. Deleted.");
		} catch (SQLiteException sqlie) {
			// Only the read-only write error is recovered from; any other SQLiteException is
			// rethrown unchanged.
			final String m = sqlie.getMessage();
			if(m != null && m.contains("attempt to write a readonly database")) {
				//open without the read only flag, then close, then retry read only.
				db = SQLiteDatabase.openDatabase(downloadItem.getDbPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				db.close();
				db = SQLiteDatabase.openDatabase(downloadItem.getDbPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				try {
					if (downloadItem.getType().equals("Bible")) {
						ModelBibleBook.getBooks(db);
						//the db opened fine, save it as default bible
						PreferenceUser user = PreferenceUser.getUser(context);
						user.setDefaultBible(downloadItem);
						user.save();
					} else if (downloadItem.getType().equals("Dictionary")) {
						ModelDictionaryWord.getSearchSuggestions(db, "love");
					} else {
						ModelBookChapter.getChapters(db);
					}
				} catch (SQLiteDatabaseCorruptException eC) {
					//Delete item from folder and then from database
					Log.v("OpenDatabase", "Corrupt. Deleting...");
					try {
						ModelExtDownloadItem.deleteItem(context, dbHelper, dbHelperExt, downloadItem.getId(), true);
					} catch (SQLException sqle) {
						sqle.printStackTrace();
					} catch (Exception sqle) {
						sqle.printStackTrace();
					}
					throw new MySqliteException("Selected Item was corrupt. Deleted.");
				}
			} else {
				//throw this out again
				throw sqlie;
			}
		}
		return db;
	}
	
}
