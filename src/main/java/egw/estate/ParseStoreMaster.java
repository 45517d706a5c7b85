package egw.estate;

import android.content.Context;
import android.os.AsyncTask;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.j256.ormlite.dao.Dao;

import egw.estate.models.ModelDomain;
import egw.estate.models.ModelStore;
import egw.estate.models.PreferenceSystem;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.Stack;

/**
 * Connects to and consumes the EGW.estate translation master xml file
 */
public class ParseStoreMaster extends AsyncTask<Object, String, Exception> {
    private static final String TAG = "EGW.ParseStoreMaster";
    private static final boolean LOGV = false;
    public static final String PATH_TO_MASTER_XML = "/android/published/master.xml";
    private static final String ROOT = "languages";
    private static final String HASH = "hash";
    private static final String URL = "url";

    private final Context mContext;
    private ParseStore.OnFinishedListener mFinishedListener;
    private final DatabaseHelper mDatabaseHelper;
    private long mTime;
    private Stack<ModelDomain> mDomains;

    /**
     * Construct the parser with the application context
     *
     * @param context the non-null application context
     */
    protected ParseStoreMaster(Context context) {
        this(context, null);
    }

    protected ParseStoreMaster(Context context, ParseStore.OnFinishedListener finishedListener) {
        mContext = context;
        mFinishedListener = finishedListener;
        mDatabaseHelper = EGWApplication.getInstance().mDbHelper;
        mDomains = new Stack<ModelDomain>();
        mDomains.addAll(Utilities.getDomains());
    }

    /**
     * Create the input stream of the XML and return it
     *
     * @return the InputStream that feeds the XML parser
     * @throws Exception if the Domain is malformed or the Connection cannot be opened
     */
    protected InputStream getInputStream() throws Exception {
        // Gets the connection to the XML.
        URL url = null;
        // Stack.pop returns the last-added domain first, so the end of Utilities.getDomains() is
        // tried first. Inactive domains are skipped, except the final remaining one, which is used
        // whether active or not.
        while (!mDomains.isEmpty()) {
            ModelDomain domain = mDomains.pop();

            // Skip inactive domains unless this is the last one
            if (!mDomains.isEmpty() && !domain.isActive()) {
                continue;
            }
            // Either this is the last domain, or it's active. Either way, use it.
            url = new URL(domain.getUrl() + PATH_TO_MASTER_XML);
            break;
        }
        // Reached when Utilities.getDomains() returned no domains, or every domain was tried.
        if (url == null) {
            throw new Exception("No Active domain.");
        }

        HttpURLConnection.setFollowRedirects(true);
        HttpURLConnection httpConnection = (HttpURLConnection) url
                .openConnection();
        InputStream inputStream;
        try {
            inputStream = new BufferedInputStream(httpConnection.getInputStream());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // HttpURLConnection reports a not-found response as FileNotFoundException; the lookup
            // then moves on to the next domain.
            return getInputStream();
        }
        return inputStream;
    }

    @Override
    protected void onPreExecute() {
        mTime = System.currentTimeMillis();
    }

    @Override
    protected Exception doInBackground(Object... params) {
        try {
            // Cleared in finally so the flag drops back to false whether parse() returns or
            // throws.
            ParsingConstants.StoreMaster.isParsing = true;
            parse();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            // Returned rather than thrown so onPostExecute, on the UI thread, can pass it to
            // onError.
            return e;
        } finally {
            ParsingConstants.StoreMaster.isParsing = false;
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        // mTime now holds the elapsed milliseconds since onPreExecute.
        mTime = (System.currentTimeMillis() - mTime);

        // With no listener, both success and failure go unreported.
        if (e == null) {
            if (mFinishedListener != null) {
                mFinishedListener.onFinished();
            }
        } else if (mFinishedListener != null) {
            mFinishedListener.onError(e);
        }
    }

    /**
     * The primary parsing method. Builds a SAX {@link RootElement} and goes through the feed,
     * updating the database as it goes.
     *
     * @return true if the parse was successful
     * @throws Exception if something goes wrong with the parsing or interpreting of the feed
     */
    private boolean parse() throws Exception {
        final Dao<ModelStore, Integer> daoStore = mDatabaseHelper.getCachedDao(ModelStore.class);
        final List<ModelStore> stores = ModelStore.getAll(mDatabaseHelper);

        RootElement root = new RootElement(ROOT);

        for (final ModelStore store : stores) {
            // One child per stored language code, e.g.
            // <languages><en><hash/><url/></en></languages>. Languages in the feed with no
            // ModelStore row get no listener and are ignored.
            Element lang = root.getChild(store.getLanguageCode());

            // Each listener writes its row immediately, so a hash already saved stays saved even
            // if the stream fails later. SQL errors are printed and parsing carries on.
            lang.getChild(HASH).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    store.setAvailableHash(body);
                    try {
                        daoStore.update(store);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });

            lang.getChild(URL).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    store.setUrlToXml(body);
                    try {
                        daoStore.update(store);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Any network or XML error throws out of parse() here, so the timestamp below is written
        // only after a complete parse.
        InputStream inputStream = getInputStream();
        try {
            Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
        } finally {
            inputStream.close();
        }

        // Record the timestamp of the last successful parse
        PreferenceSystem system = PreferenceSystem.getSystem(mContext);
        system.setLastParseOfMasterXML(System.currentTimeMillis());
        system.save();

        return true;
    }
}
