/*
 * Downloads a store catalogue XML feed for one language and rebuilds that language's store rows
 * from it. doInBackground opens one database transaction around parse. parse first deletes the
 * store's existing items, item enclosures, audios, groups, group items and group enclosures, then
 * registers SAX listeners and streams the feed from the first usable domain. Text listeners stash
 * child values in fields or pending lists, and end-of-element listeners write each item or group
 * with its children. A thrown exception leaves the transaction unmarked so it rolls back, and
 * onPostExecute reports the outcome through OnFinishedListener.
 */
package egw.estate;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;

import egw.estate.models.ModelDomain;
import egw.estate.models.ModelStore;
import egw.estate.models.ModelStoreGroup;
import egw.estate.models.ModelStoreGroupEnclosure;
import egw.estate.models.ModelStoreGroupItem;
import egw.estate.models.ModelStoreItem;
import egw.estate.models.ModelStoreItemAudio;
import egw.estate.models.ModelStoreItemEnclosure;
import egw.estate.models.PreferenceUser;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * The parameters are not read; the result is the exception caught while parsing, or null on
 * success.
 */
public class ParseStore extends AsyncTask<Object, String, Exception> {

	private final static String TAG = "EGW.ParseStore";
	private static final boolean LOGV = false;

	public static final String STORE_URL = "http://www.store.example";
	private String mFeed;
	private Context mContext;

	/**
	 * Candidate feed hosts; getInputStream pops from the top, and each popped host is gone for
	 * later attempts in this run.
	 */
	private Stack<ModelDomain> mDomains;

	/**
	 * Values of the current item's child elements, filled by text listeners and read when the item
	 * ends; nothing clears them between items, so an item that omits a child gets the last value
	 * seen.
	 */
	private String mItemTitle = null;
	private String mItemDate = null;
	private String mItemDesc = null;
	private String mItemType = null;
	private String mItemCode = null;
	private int mUniqueId;

	/**
	 * Group being built: it is replaced at each group start and saved at its end, so the title and
	 * id listeners write into the open group.
	 */
	private ModelStoreGroup mStoreGroup = new ModelStoreGroup();

	private OnFinishedListener mFinishedListener;
	private long mTime;
	private String mLangCode;
	
	/**
	 * Position given to each item in feed order: the first item gets 0, the second 1, and so on.
	 */
	private int sortIndex = 0;

	/**
	 * onPostExecute calls exactly one of these two per run, on the main thread, and only when a
	 * listener was given.
	 */
	public abstract static class OnFinishedListener {

		abstract void onFinished();

		abstract void onError(Exception exception);
	}

	/**
	 * Uses the language code from the current user's preferences.
	 */
	protected ParseStore(String feedUrlstring, Context c, OnFinishedListener listener) {
		this(feedUrlstring, c, listener, PreferenceUser.getUser(c).getLangCode());
	}

	protected ParseStore(String feedUrlstring, Context c, OnFinishedListener listener, String langCode) {
		mContext = c;
		mLangCode = langCode;

		mFinishedListener = listener;
		mFeed = feedUrlstring;
		
		mDomains = new Stack<ModelDomain>();
		// Because this is a stack, the last domain returned by Utilities.getDomains is tried
		// first.
		mDomains.addAll(Utilities.getDomains());
	}

	/*
	 * This code gets an input stream (URLConnection) so that feed can be
	 * streamed to parser.
	 */
	protected InputStream getInputStream() throws Exception {
		// Inactive domains are skipped unless they are the last one left, which is used regardless
		// of its flag. With domains A, B, C added in that order and C inactive, C is dropped and B
		// is tried.
		URL url = null;
		while (!mDomains.isEmpty()) {
			ModelDomain domain = mDomains.pop();
			if (!mDomains.isEmpty() && !domain.isActive())
				continue;

			url = new URL(domain.getUrl() + mFeed);
			break;
		}
		if (url == null) {
			throw new Exception("No Active domain.");
		}

		// This is a static setting, so it applies to every HttpURLConnection in the process.
		HttpURLConnection.setFollowRedirects(true);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		InputStream in;
		try {
			in = new BufferedInputStream(conn.getInputStream());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// An HTTP error that surfaces as FileNotFoundException moves on to the next domain by
			// recursion; once none remain, the No Active domain exception ends the attempt.
			return getInputStream();
		}
		return in;
	}

	// "Main" method for this class
	private Boolean parse() throws Exception {
		
		// This is the same application-wide helper whose database doInBackground wraps in a
		// transaction.
		DatabaseHelper helper = EGWApplication.getInstance().mDbHelper;
		
		final ModelStore store;
		final Dao<ModelStore, Integer> daoStore;
		try {
			daoStore = helper.getCachedDao(ModelStore.class);
			PreparedQuery<ModelStore> queryStore = daoStore.queryBuilder().where()
																			.eq("language_code", mLangCode)
																			.prepare();
			
			store = daoStore.queryForFirst(queryStore);
			if (store == null) {
				// Only the first store row for the language is used. A missing row raises
				// NullPointerException, which the SQLException catch does not handle, so it
				// propagates unwrapped.
				throw new NullPointerException("store cannot be null.");
			}
		} catch (SQLException e) {
			// SQL failures become a generic Exception whose message names the language code.
			throw new Exception(
					new Exception("There is no store with the language code: " + mLangCode + " " + e.getMessage()));
		}

		/* Reseta as lojas salvas na base de dados. (itens, enclosures, audios, groups e grouop items) */
		Dao<ModelStoreItem, Integer> daoStoreItem;
		Dao<ModelStoreItemEnclosure, Integer> daoStoreItemEnclosure;
		Dao<ModelStoreItemAudio, Integer> daoStoreItemAudio;
		Dao<ModelStoreGroup, Integer> daoStoreGroup;
		Dao<ModelStoreGroupItem, Integer> daoStoreGroupItem;
		Dao<ModelStoreGroupEnclosure, Integer> daoStoreGroupEnclosure;
		try {
			daoStoreItem = helper.getCachedDao(ModelStoreItem.class);
			daoStoreItemEnclosure = helper.getCachedDao(ModelStoreItemEnclosure.class);
			daoStoreItemAudio = helper.getCachedDao(ModelStoreItemAudio.class);
			daoStoreGroup = helper.getCachedDao(ModelStoreGroup.class);
			daoStoreGroupItem = helper.getCachedDao(ModelStoreGroupItem.class);
			daoStoreGroupEnclosure = helper.getCachedDao(ModelStoreGroupEnclosure.class);

			// Child rows go before their parents: for each current item, its enclosures and audios
			// are deleted, then the items themselves.
			List<ModelStoreItem> currentStoreItems = daoStoreItem
					.query(daoStoreItem.queryBuilder().where().eq("store_id", store.getId()).prepare());
			for (ModelStoreItem item : currentStoreItems) {
				PreparedDelete<ModelStoreItemEnclosure> queryEnclosures = (PreparedDelete<ModelStoreItemEnclosure>) daoStoreItemEnclosure.deleteBuilder().where().eq("store_item_id", item.getId())
						.prepare();

				daoStoreItemEnclosure.delete(queryEnclosures);

				PreparedDelete<ModelStoreItemAudio> queryAudios = (PreparedDelete<ModelStoreItemAudio>) daoStoreItemAudio.deleteBuilder().where().eq("store_item_id", item.getId()).prepare();

				daoStoreItemAudio.delete(queryAudios);
			}
			PreparedDelete<ModelStoreItem> queryItem = (PreparedDelete<ModelStoreItem>) daoStoreItem.deleteBuilder().where().eq("store_id", store.getId()).prepare();

			daoStoreItem.delete(queryItem);

			// Groups follow the same pattern: group items and group enclosures are deleted first,
			// then this store's groups.
			List<ModelStoreGroup> currentStoreGroups = daoStoreGroup
					.query(daoStoreGroup.queryBuilder().where().eq("store_id", store.getId()).prepare());
			for (ModelStoreGroup group : currentStoreGroups) {
				PreparedDelete<ModelStoreGroupItem> queryGroupItems = (PreparedDelete<ModelStoreGroupItem>) daoStoreGroupItem.deleteBuilder().where().eq("store_group_id", group.getId())
						.prepare();

				daoStoreGroupItem.delete(queryGroupItems);

				PreparedDelete<ModelStoreGroupEnclosure> queryGroupEnclosures = (PreparedDelete<ModelStoreGroupEnclosure>) daoStoreGroupEnclosure.deleteBuilder().where().eq("group_id", group.getId())
						.prepare();

				daoStoreGroupEnclosure.delete(queryGroupEnclosures);

			}
			PreparedDelete<ModelStoreGroup> queryGroup = (PreparedDelete<ModelStoreGroup>) daoStoreGroup.deleteBuilder().where().eq("store_id", store.getId()).prepare();

			daoStoreGroup.delete(queryGroup);
		} catch (SQLException e) {
			throw e;
		}

		// Enclosures and audios collected while inside an item; the item's end listener attaches
		// and saves them, then empties both lists.
		final List<ModelStoreItemEnclosure> storeItemEnclosures = new ArrayList<ModelStoreItemEnclosure>();
		final List<ModelStoreItemAudio> storeItemAudios = new ArrayList<ModelStoreItemAudio>();

		// Listeners are bound to paths from the root, such as library/items/item/title; elements
		// at other paths are ignored.
		RootElement root = new RootElement(LIBRARY);
		Element language = root.getChild(LANGUAGE);
		language.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				store.setLanguageCode(body);
			}
		});
		Element pubDate = root.getChild(PUBDATE);
		pubDate.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				store.setPubDate(body);
			}
		});

		// BOOK ITEMS
		Element items = root.getChild(ITEMS);
		Element item = items.getChild(ITEM);
		// Fires after all of an item's children were read, so the stashed fields and lists are
		// complete. The item is inserted first so that the saved row can be set as the parent of
		// each enclosure and audio.
		item.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				ModelStoreItem storeItem = new ModelStoreItem();
				storeItem.setUniqueId(mUniqueId);
				storeItem.setCode(mItemCode);
				storeItem.setDate(mItemDate);
				storeItem.setDescription(mItemDesc);
				storeItem.setStore(store);
				storeItem.setTitle(mItemTitle);
				storeItem.setType(mItemType);
				storeItem.setSortIndx(sortIndex++);
				try {
					daoStoreItem.create(storeItem);
				} catch (SQLException e) {
					e.printStackTrace();
					return;
				}
				for (ModelStoreItemEnclosure enc : storeItemEnclosures) {
					enc.setItem(storeItem);
					try {
						daoStoreItemEnclosure.create(enc);
					} catch (SQLException e) {
						// A failed enclosure insert is logged, and the remaining enclosures are
						// still saved.
						e.printStackTrace();
					}
				}
				storeItemEnclosures.clear();

				for (ModelStoreItemAudio audio : storeItemAudios) {
					audio.setItem(storeItem);
					try {
						daoStoreItemAudio.create(audio);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}

				storeItemAudios.clear();
			}
		});

		// Capture text within book item nodes
		Element itemTitle = item.getChild(TITLE);
		itemTitle.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mItemTitle = body;
			}
		});
		Element itemType = item.getChild(TYPE);
		itemType.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mItemType = body;
			}
		});
		Element itemDate = item.getChild(DATE);
		itemDate.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mItemDate = body;
			}
		});
		Element itemDesc = item.getChild(DESCRIPTION);
		itemDesc.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Strips literal CDATA markers left in the text; for example, "<![CDATA[Intro]]>"
				// becomes "Intro".
				mItemDesc = body.replace("<![CDATA[", "").replace("]]>", "");
			}
		});
		Element itemUniqueId = item.getChild(UNIQUE_ID);
		itemUniqueId.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// A non-numeric id throws NumberFormatException, which stops Xml.parse and so
				// fails the whole run.
				mUniqueId = Integer.valueOf(body);
			}
		});
		Element itemCode = item.getChild(CODE);
		itemCode.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mItemCode = body;
			}
		});

		Element itemEnclosure = item.getChild(ENCLOSURE);
		itemEnclosure.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				ModelStoreItemEnclosure storeEnclosure = new ModelStoreItemEnclosure();
				// For a missing attribute getIndex returns -1 and getValue(-1) yields null; for
				// length that makes Integer.valueOf throw and stops the parse.
				storeEnclosure.setUrl(attributes.getValue(attributes.getIndex("url")));
				storeEnclosure.setLength(Integer.valueOf(attributes.getValue(attributes.getIndex("length"))));
				storeEnclosure.setMimeType(attributes.getValue(attributes.getIndex("type")));
				storeEnclosure.setHash(attributes.getValue(attributes.getIndex("hash")));

				storeItemEnclosures.add(storeEnclosure);
			}
		});

		// Audio enclosures are read only under item/audio/enclosure, separately from enclosures
		// placed directly under item.
		Element audio = item.getChild(AUDIO);
		Element audioEnclosure = audio.getChild(ENCLOSURE);
		audioEnclosure.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				ModelStoreItemAudio storeAudio = new ModelStoreItemAudio();
				storeAudio.setUrl(attributes.getValue(attributes.getIndex("url")));
				try {

					// A missing or non-numeric chapter drops only this audio entry, since
					// Integer.valueOf(null) also throws NumberFormatException.
					storeAudio.setChapter(Integer.valueOf(attributes.getValue(attributes.getIndex("chapter"))));
				} catch (NumberFormatException n) {
					Log.e(TAG, "couldn't parse chapter as a number. Not saving audio...");
					n.printStackTrace();
					return;
				}
				storeAudio.setLength(Integer.valueOf(attributes.getValue(attributes.getIndex("length"))));
				storeAudio.setMimeType(attributes.getValue(attributes.getIndex("type")));
				storeAudio.setHash(attributes.getValue(attributes.getIndex("hash")));

				storeItemAudios.add(storeAudio);
			}
		});

		// ITEM GROUPS
		final List<ModelStoreGroupEnclosure> storeGroupEnclosures = new ArrayList<ModelStoreGroupEnclosure>();
		// Ids from each group's items/item id attributes, resolved to store items when the group
		// ends.
		final List<Integer> storeGroupItemIds = new ArrayList<Integer>();

		Element groups = root.getChild(GROUPS);
		Element group = groups.getChild(GROUP);
		group.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				mStoreGroup = new ModelStoreGroup();
				mStoreGroup.setStore(store);

				boolean required = false;
				// Only the exact value "true" sets the flag; an absent attribute, "TRUE" or any
				// other value gives false.
				int indx = attributes.getIndex("required");
				if (indx != -1) {
					if (attributes.getValue(indx).equals("true")) {
						required = true;
					} else
						required = false;
				}
				mStoreGroup.setRequired(required);

				boolean hidden = false;
				indx = attributes.getIndex("is_hidden");
				if (indx != -1) {
					if (attributes.getValue(indx).equals("true")) {
						hidden = true;
					} else
						hidden = false;
				}
				mStoreGroup.setHidden(hidden);
			}
		});

		group.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				try {
					// The group row is created at its end because its title and id arrive as child
					// text after the start tag.
					daoStoreGroup.create(mStoreGroup);
				} catch (SQLException e) {
					e.printStackTrace();
					return;
				}

				for (ModelStoreGroupEnclosure enc : storeGroupEnclosures) {
					enc.setGroup(mStoreGroup);
					try {
						daoStoreGroupEnclosure.create(enc);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}

				storeGroupEnclosures.clear();

				for (int groupItemId : storeGroupItemIds) {
					ModelStoreGroupItem groupItem = new ModelStoreGroupItem();
					ModelStoreItem storeItem;
					try {
						// The lookup sees only rows already in the table and does not filter by
						// store, so items must come before groups in the feed for the new items to
						// be found. Ids with no match or a failed query are skipped.
						storeItem = daoStoreItem
								.queryForFirst(daoStoreItem.queryBuilder().where().eq("unique_id", groupItemId).prepare());
						if (storeItem == null)
							continue;
					} catch (SQLException e) {
						e.printStackTrace();
						continue;
					}

					groupItem.setStoreGroup(mStoreGroup);
					groupItem.setStoreItem(storeItem);
					try {
						daoStoreGroupItem.create(groupItem);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				storeGroupItemIds.clear();
			}
		});

		// Capture text within group nodes
		Element groupTitle = group.getChild(GROUP_TITLE);
		groupTitle.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mStoreGroup.setTitle(body);
			}
		});

		Element groupUniqueId = group.getChild(GROUP_UNIQUE_ID);
		groupUniqueId.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// A non-numeric group id throws and stops the whole parse.
				mStoreGroup.setUniqueId(Integer.valueOf(body));
			}
		});

		Element groupEnclosure = group.getChild(ENCLOSURE);
		groupEnclosure.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				ModelStoreGroupEnclosure storeGroupEnclosure = new ModelStoreGroupEnclosure();
				storeGroupEnclosure.setUrl(attributes.getValue(attributes.getIndex("url")));
				storeGroupEnclosure.setLength(Integer.valueOf(attributes.getValue(attributes.getIndex("length"))));
				storeGroupEnclosure.setMimeType(attributes.getValue(attributes.getIndex("type")));
				storeGroupEnclosure.setHash(attributes.getValue(attributes.getIndex("hash")));

				storeGroupEnclosures.add(storeGroupEnclosure);
			}
		});

		Element groupItems = group.getChild(ITEMS);
		Element groupItem = groupItems.getChild(ITEM);
		groupItem.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				// The id attribute must be present and numeric; otherwise Integer.valueOf throws
				// and the parse stops.
				storeGroupItemIds.add(Integer.valueOf(attributes.getValue(attributes.getIndex("id"))));
			}
		});

		// Parse feed
		InputStream in = null;
		// Any Throwable from fetching or parsing, including exceptions thrown inside listeners, is
		// wrapped in an Exception and rethrown. The stream is closed in finally if it was opened.
		try {
			in = getInputStream();
			Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Throwable t) {
			t.printStackTrace();
			throw new Exception(t);
		} finally {
			if (in != null) in.close();
		}

        // Record the parse and save the store.
		store.setLastParsedHash(store.getAvailableHash());
        // The parse hash and time are set only after the whole feed parsed without an exception.
        store.setLastParse(System.currentTimeMillis());
        // Atualiza Store.
        daoStore.update(store);
        
		return true;

	}

	// Element names for XML parsing
	static final String LIBRARY = "library";
	static final String LANGUAGE = "language";
	static final String PUBDATE = "pubDate";

	static final String ITEMS = "items";
	static final String GROUPS = "groups";

	static final String ITEM = "item";
	static final String GROUP = "group";

	static final String TITLE = "title";

	static final String TYPE = "type";
	static final String UNIQUE_ID = "id";
	static final String CODE = "code";
	static final String DESCRIPTION = "description";
	static final String DATE = "date";
	static final String ENCLOSURE = "enclosure";

	static final String AUDIO = "audio";

	static final String GROUP_TITLE = "title";

	static final String GROUP_UNIQUE_ID = "id";

	@Override
	protected void onPreExecute() {
		mTime = System.currentTimeMillis();
	}

	@Override
	protected Exception doInBackground(Object... params) {
		// If parse throws, setTransactionSuccessful is skipped and endTransaction rolls the
		// transaction back.
		SQLiteDatabase db = EGWApplication.getInstance().mDbHelper.getWritableDatabase();
		db.beginTransaction();

		Exception e = null;
		try {
			// The flag stays set for the whole run and is cleared in finally, even on failure.
			ParsingConstants.Store.isParsing = true;
			parse();
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			e = ex;
			e.printStackTrace();
		} finally {
			db.endTransaction();
			ParsingConstants.Store.isParsing = false;
		}
		return e;
	}

	@Override
	protected void onPostExecute(Exception e) {
		// mTime now holds the elapsed milliseconds from onPreExecute to here.
		mTime = System.currentTimeMillis() - mTime;

		// A null result means success; otherwise the caught exception goes to onError.
		if (e == null) {
			if (mFinishedListener != null)
				mFinishedListener.onFinished();
		} else {
			if (mFinishedListener != null)
				mFinishedListener.onError(e);
		}
	}

}
