package egw.estate;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import egw.estate.models.ModelEnclosure;
import egw.estate.models.PreferenceUser;

import java.security.MessageDigest;

/**
 * This contains information about a file to be downloaded.
 */
public class FileInfo implements Parcelable {

    /**
     * The enclosure that this download is for
     */
    public ModelEnclosure mEnclosure = new ModelEnclosure();

    /**
     * The application context used to start the download service.
     */
    public Context mContext;

    /**
     * Inner state of the download.
     */
    public ServiceDownloadManager.InnerState mInnerState;

    /**
     * Digest used for the integrity check of the file.
     */
    public MessageDigest mSha1;

    /**
     * The download type of this file so it can be categorized for different
     * actions, one by one or in groups.
     * DOWNLOAD_TYPE_...
     */
    public int mDownloadType;

    /**
     * Values for mDownloadType.
     */
    public static final int DOWNLOAD_TYPE_ITEM = 0;
    public static final int DOWNLOAD_TYPE_GROUP = 1;

    /**
     * The id of the download.
     */
    public long mId;

    /**
     * The last modified time of the file.
     */
    public long mLastMod;

    /**
     * The total size of the file we are downloading.
     */
    public long mTotalBytes;

    /**
     * The current download progress.
     */
    public long mCurrentBytes;

    /**
     * Hint for the download.
     */
    public String mHint;

    /**
     * The filename hint that gets passed to the download manager.
     */
    public String mFileName;

    /**
     * Foreign key back to the download group if this is part of a group download.
     */
    public int mDownloadGroupId;

    /**
     * The foreign key of the item that this download tracks.
     */
    public int mItemUniqueId;

    /**
     * Public intent extras.
     */
    public static final String EXTRA_IS_WIFI_REQUIRED = "isWifiRequired";

    /**
     * The mimetype of the file to be downloaded.
     */
    public String mMimeType;

    /**
     * The package name that initiated the download
     */
    public String mPackage;

    /**
     * The class name of the component the initiated the download
     */
    public String mClass;

    /**
     * The intent extras that were specified by the initator the download
     */
    public String mExtras;

    /**
     * The destination type of the download, see FileManager.getDirBasedOnInt.
     */
    public int mDestination;

    /**
     * How to handle this download when it completes.
     */
    public int mVisibility;

    /**
     * Tells the status of the download.
     */
    public int mStatus;

    /**
     * Incremented and recorded each time a failure occurs.
     */
    public int mNumFailed;

    /**
     * Used for retries where the server suggests that a wait period be between
     * this request and the previous one.
     */
    public int mRetryAfter;

    /**
     * Incremented and recorded each time a new redirect occurs.
     */
    public int mRedirectCount;

    /**
     * The network types this download is allowed to use.
     */
    public int mAllowedNetworkTypes;

    /**
     * Allow download to proceed even if it exceeds the recommended size limit.
     */
    public int mBypassRecommendedSizeLimit;

    /**
     * The cookie passed to us by an application.
     */
    public String mCookies;

    /**
     * The user-agent header passed to us by an application.
     */
    public String mUserAgent;

    public boolean mIsPublicApi;

    /**
     * If the media scanner has picked up this downloaded file.
     */
    public boolean mMediaScanned;

    public boolean mNoIntegrity;

    /**
     * The referer URI as passed by the initiating application.
     */
    public String mReferer;

    /**
     * The key to put into the mediaProvider once the download is finished.
     */
    public String mMediaProviderUri;

    /**
     * The ETag of the file.
     */
    public String mETag;

    /**
     * True if the download may use a roaming connection.
     */
    public boolean mAllowRoaming;
    /**
     * The name of the file as presented to the user.
     */
    public String mTitle;

    /**
     * A description of the file.
     */
    public String mDescription;

    /**
     * The language code of the file.
     */
    public String mLangCode;

    /**
     * If this download has been marked deleted.
     */
    public boolean mDeleted = false;

    public int mControl;

    /**
     * The constructor takes in the enclosure and file name. If the file
     * name is null then the one in the url is used.
     *
     * @param context
     * @param enclosure
     * @param fileName
     */
    public FileInfo(Context context, ModelEnclosure enclosure, String fileName) {
        // set the context so it can be used elsewhere
        this.mContext = context;

        // save the enclosure for later
        mEnclosure = enclosure;

        // With no file name, everything after the last '/' of the URL is used. For
        // ".../files/book.mp3" that gives "book.mp3". A URL ending in '/' gives an empty name, and
        // one without '/' is used whole. The enclosure and its URL must be non-null here.
        if (fileName == null) {
            // parse file name out of url if none is supplied
            this.mFileName = enclosure.getUrl().substring(
                    enclosure.getUrl().lastIndexOf("/") + 1);
        } else {
            // set the filename if it has been passed in
            this.mFileName = fileName;
        }

        // the display title defaults to the file name
        this.mTitle = this.mFileName;

        // default the inner state with the sizes to zero
        this.mInnerState = new ServiceDownloadManager.InnerState();

        // default to the current language
        PreferenceUser pref = PreferenceUser.getUser(context);
        // The language comes from the user preference at construction time, not at download time.
        this.mLangCode = pref.getLangCode();

    }

    /**
     * Parcelling part
     */

    private FileInfo(Parcel in) {
        // Reads must follow writeToParcel exactly: 4 longs, 14 strings, 12 ints, 5 booleans, then
        // inner state and enclosure. mContext and mSha1 are not parcelled and stay null in a copy
        // made here.
        this.mId = in.readLong();
        this.mLastMod = in.readLong();
        this.mTotalBytes = in.readLong();
        this.mCurrentBytes = in.readLong();
        this.mHint = in.readString();
        this.mFileName = in.readString();
        this.mMimeType = in.readString();
        this.mPackage = in.readString();
        this.mClass = in.readString();
        this.mExtras = in.readString();
        this.mCookies = in.readString();
        this.mUserAgent = in.readString();
        this.mReferer = in.readString();
        this.mETag = in.readString();
        this.mMediaProviderUri = in.readString();
        this.mTitle = in.readString();
        this.mDescription = in.readString();
        this.mLangCode = in.readString();
        this.mDestination = in.readInt();
        this.mVisibility = in.readInt();
        this.mControl = in.readInt();
        this.mStatus = in.readInt();
        this.mNumFailed = in.readInt();
        this.mRetryAfter = in.readInt();
        this.mRedirectCount = in.readInt();
        this.mAllowedNetworkTypes = in.readInt();
        this.mBypassRecommendedSizeLimit = in.readInt();
        this.mDownloadType = in.readInt();
        this.mDownloadGroupId = in.readInt();
        this.mItemUniqueId = in.readInt();
        // Each boolean was written as a one-element array. One array of length 1 is reused,
        // matching the written length.
        boolean[] tempBool = new boolean[1];
        in.readBooleanArray(tempBool);
        this.mNoIntegrity = tempBool[0];
        in.readBooleanArray(tempBool);
        this.mAllowRoaming = tempBool[0];
        in.readBooleanArray(tempBool);
        this.mIsPublicApi = tempBool[0];
        in.readBooleanArray(tempBool);
        this.mDeleted = tempBool[0];
        in.readBooleanArray(tempBool);
        this.mMediaScanned = tempBool[0];
        // The concrete classes' loaders are passed so the nested parcelables can be instantiated.
        this.mInnerState = (ServiceDownloadManager.InnerState) in.readParcelable(
                ServiceDownloadManager.InnerState.class.getClassLoader());
        this.mEnclosure = (ModelEnclosure) in.readParcelable(ModelEnclosure.class.getClassLoader());
    }

    /**
     * Maps NETWORK_* codes to log text. NETWORK_OK and any unlisted code fall to the default
     * message.
     */
    public String getLogMessageForNetworkError(int networkError) {
        switch (networkError) {
            case NETWORK_RECOMMENDED_UNUSABLE_DUE_TO_SIZE:
                return "download size exceeds recommended limit for mobile network";

            case NETWORK_UNUSABLE_DUE_TO_SIZE:
                return "download size exceeds limit for mobile network";

            case NETWORK_NO_CONNECTION:
                return "no network connection available";

            case NETWORK_CANNOT_USE_ROAMING:
                return "download cannot use the current network connection because it is roaming";

            case NETWORK_TYPE_DISALLOWED_BY_REQUESTOR:
                return "download was requested to not use the current network type";

            default:
                return "unknown error with network connectivity";
        }
	}

    // Parcellable

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order and types must match FileInfo(Parcel). A new field goes at the same position
        // in both.
        dest.writeLong(mId);
        dest.writeLong(mLastMod);
        dest.writeLong(mTotalBytes);
        dest.writeLong(mCurrentBytes);
        dest.writeString(this.mHint);
        dest.writeString(this.mFileName);
        dest.writeString(this.mMimeType);
        dest.writeString(this.mPackage);
        dest.writeString(this.mClass);
        dest.writeString(this.mExtras);
        dest.writeString(this.mCookies);
        dest.writeString(this.mUserAgent);
        dest.writeString(this.mReferer);
        dest.writeString(this.mETag);
        dest.writeString(this.mMediaProviderUri);
        dest.writeString(this.mTitle);
        dest.writeString(this.mDescription);
        dest.writeString(this.mLangCode);
        dest.writeInt(this.mDestination);
        dest.writeInt(this.mVisibility);
        dest.writeInt(this.mControl);
        dest.writeInt(this.mStatus);
        dest.writeInt(this.mNumFailed);
        dest.writeInt(this.mRetryAfter);
        dest.writeInt(this.mRedirectCount);
        dest.writeInt(this.mAllowedNetworkTypes);
        dest.writeInt(this.mBypassRecommendedSizeLimit);
        dest.writeInt(this.mDownloadType);
        dest.writeInt(this.mDownloadGroupId);
        dest.writeInt(this.mItemUniqueId);
        // Booleans go as one-element arrays, read back the same way in FileInfo(Parcel).
        dest.writeBooleanArray(new boolean[]{this.mNoIntegrity});
        dest.writeBooleanArray(new boolean[]{this.mAllowRoaming});
        dest.writeBooleanArray(new boolean[]{this.mIsPublicApi});
        dest.writeBooleanArray(new boolean[]{this.mDeleted});
        dest.writeBooleanArray(new boolean[]{this.mMediaScanned});
        dest.writeParcelable(this.mInnerState, flags);
        dest.writeParcelable(this.mEnclosure, flags);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances.
     */
    public static final Parcelable.Creator<FileInfo> CREATOR
            = new Parcelable.Creator<FileInfo>() {
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };


    /**
     * Constants used to indicate the network state for a specific download.
     */
    // the network can be used.
    public static final int NETWORK_OK = 1;

    // there is no network connection.
    public static final int NETWORK_NO_CONNECTION = 2;

    // the download size exceeds the limit for the mobile network.
    public static final int NETWORK_UNUSABLE_DUE_TO_SIZE = 3;

    // the download size exceeds the recommended limit for the mobile network.
    public static final int NETWORK_RECOMMENDED_UNUSABLE_DUE_TO_SIZE = 4;

    // the download cannot use the current network because it is roaming.
    public static final int NETWORK_CANNOT_USE_ROAMING = 5;

    // the download was requested to not use the current network type.
    public static final int NETWORK_TYPE_DISALLOWED_BY_REQUESTOR = 6;
}
