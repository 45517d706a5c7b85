package egw.estate;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import egw.estate.models.PreferenceUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Resolves the storage directories for downloads and offers recursive delete and SHA-1 helpers.
 */
public class FileManager {
    /**
     * Suffixes appended to the base path in getDirBasedOnInt. Each carries its own leading slash.
     */
    public static final String PATH_DATABASES="/databases";
    public static final String PATH_AUDIO="/audio";
    public static final String PATH_IMAGES="/images";
    public static final String PATH_AUDIO_TTS="/TTS";

    private Context mContext;

    public FileManager(Context c) {
        mContext = c;
    }


    /**
     * Checks if the base directory that collects our downloads has sufficient
     * storage to allow the download to happen.
     *
     * @param requiredSpace The space you want to be in the the downloads folder
     * @param path Not used, the base directory is checked
     *
     * @return True if the space required will be available
     */
    public boolean hasSufficientSpace(long requiredSpace, String path) {
        // path is ignored. Space is measured on the filesystem holding getBaseFile.
        long freeSpace = getFreeSpace(path);
        Log.v("Space", "Free: " + freeSpace + " Required: " + requiredSpace);

        // Strictly greater: free space equal to the requirement returns false.
        return freeSpace > requiredSpace;
    }

    

    /**
     * The remaining storage space in the base directory.
     *
     * @return long
     */
    public long getFreeSpace(String path) {
        // The path argument plays no part.
        StatFs stats = new StatFs(getBaseFile().getAbsolutePath());

        // Both factors are widened before multiplying. 1,000,000 blocks of 4096 bytes is
        // 4,096,000,000, beyond the int range.
        return ((long) stats.getAvailableBlocks())
                * ((long) stats.getBlockSize());
    }


    /**
     * Gets the base directory based on preferences and filesystem
     * availability.
     *
     * @return File - the base directory
     */
    public File getBaseFile() {
        // Order: a preference for internal storage wins, then an unwritable external storage falls
        // back to internal, and only then is external used.
        File baseDir = null;

        try {
            PreferenceUser pref = PreferenceUser.getUser(mContext);
            if (!pref.canStoreDownloadsOnExternal()) {
                baseDir = getBaseInternalFile();
            } else if (!isExternalMediaWritable()) {
                //fallback to internal if external storage is not writable
                baseDir = getBaseInternalFile();
            } else {
                baseDir = getBaseExtFile();
            }

        } finally {
            // Covers getBaseExtFile returning null. An exception from the preference lookup still
            // propagates after this runs.
            if (baseDir == null) {
                //fall back on default if preference/external approach fails
                baseDir = mContext.getFilesDir();
            }
        }
        

        return baseDir;
    } // end method getBaseFile()


    /**
     * Base File for the app.
     *
     * @return the external base directory App should be using
     */
    public File getBaseExtFile() {
        // null when external storage is not mounted.
        File dir = null;
        if (isExternalMediaWritable()) {
            dir = mContext.getExternalFilesDir(null);
        }
        return dir;
    }


    /**
     * Base File for the app. Internal settings.
     *
     * @return the base internal directory app should be using
     */
    public File getBaseInternalFile() {
        File dir = mContext.getFilesDir();
        return dir;
    }

    /**
     * Deletes files or whole directory, works with multiple levels
     *
     * @param fileOrDirectory
     * @throws java.io.IOException
     */
    public static void deleteRecursive(File fileOrDirectory) throws IOException {
        // A null argument does nothing. Children are removed depth-first, then the directory is
        // removed only if it ended up empty.
        if (fileOrDirectory != null) {

            if (fileOrDirectory.isDirectory()) {

                if (fileOrDirectory.list().length == 0) {

                    // Return values of delete are not checked, so files that could not be removed
                    // are not reported.
                    fileOrDirectory.delete();

                } else {

                    String files[] = fileOrDirectory.list();

                    for (String temp : files) {
                        File fileDelete = new File(fileOrDirectory, temp);
                        deleteRecursive(fileDelete);
                    }

                    if (fileOrDirectory.list().length == 0) {
                        fileOrDirectory.delete();
                    }
                }

            } else {
                fileOrDirectory.delete();
            }
        }

    } // end method deleteRecursive(File fileOrDirectory)


    /**
     * Returns true if the external storage is mounted.
     *
     * @return boolean
     */
    public static boolean isExternalMediaMounted() {
        // Same test as isExternalMediaWritable. A read-only mount counts as not mounted.
        return (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED))
                ? true : false;
    } // end method isExternalMediaMounted()


    /**
     * Gets the directory for a download destination type.
     *
     * @param objContext
     * @param intDestination
     */
    public static File getDirBasedOnInt(Context objContext, int intDestination) {
        FileManager objFileManager =
                new FileManager(objContext);

        String strBaseDir = objFileManager.getBaseFile().getAbsolutePath();
        File dir;

        // 1 databases, 2 audio, 3 images, 4 TTS, anything else the base itself. For 2 and base
        // ".../files" the result is ".../files/audio". The directory is not created here.
        switch (intDestination) {
            case 1: {
                dir = new File(strBaseDir + PATH_DATABASES);

            } break;

            case 2: {
                dir = new File(strBaseDir + PATH_AUDIO);

            } break;

            case 3: {
                dir = new File(strBaseDir + PATH_IMAGES);

            } break;

            case 4: {
                dir = new File(strBaseDir + PATH_AUDIO_TTS);
                
            } break;

            default: {
                dir = new File(strBaseDir);
            }
        } // end switch
        
        return dir;
    } // end method getDirBasedOnInt(Context objContext, int intDestination)


    /**
     * Used when downloads are complete against local files only
     *
     * @param file local
     * @return String hash
     */
    public static String getHashFromFile(File file) {
        String strHash = null;

        // A missing file, a missing algorithm or a read error all yield null.
        if (file.exists()) {
            MessageDigest objDigest = null;

            try {
                objDigest = MessageDigest.getInstance("SHA-1");

            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
                return strHash;
            }
            InputStream is = null;

            try {
                // Reads in 8 KB chunks, so the file is never held in memory whole.
                byte[] bytes = new byte[8192];

                int byteCount;
                objDigest.reset();

                is = new FileInputStream(file);
                while ((byteCount = is.read(bytes)) != -1) {
                    objDigest.update(bytes, 0, byteCount);
                }
                strHash = hashBytesToString(objDigest.digest());

            } catch (java.io.FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return strHash;
    } // end method getHashFromFile(File file)


    /**
     * Get hash from file bytes to verify
     *
     * @param bytesBefore has bytes already
     * @return
     */
    public static String getHashFromBytes(byte[] bytesBefore) {
        MessageDigest objDigest = null;

        try {
            objDigest = MessageDigest.getInstance("SHA-1");

        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            return null;
        }
        objDigest.reset();

        // Hashes the whole array in one call.
        return hashBytesToString(objDigest.digest(bytesBefore));
    } // end method getHashFromBytes(byte[] bytesBefore)


    /**
     * Hash digest bytes as a string.
     *
     * @param bytes given
     * @return String converted
     */
    public static String hashBytesToString(byte[] bytes) {
        StringBuffer strHexString = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the low two, so leading
            // zeros survive. Byte 0x0a becomes "10a", then "0a". A SHA-1 digest gives 40
            // characters.
            String thisByte =
                    Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
            strHexString.append(thisByte);
        }
        return strHexString.toString();
    } // end method hashBytesToString(byte[] bytes)


    /**
     * Return true if we can write to the external storage. The actual state
     * of external storage will be checked.
     *
     * @return boolean
     */
    public static boolean isExternalMediaWritable() {
        boolean mExternalStorageWriteable = false;

        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts. MEDIA_MOUNTED_READ_ONLY returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageWriteable = true;

        } // end if

        return mExternalStorageWriteable;
    } // end method isExternalMediaWritable()

} // end class FileManager
