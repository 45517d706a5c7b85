/*
 * Holds the drive sync settings as plain fields that mirror keys in the default shared
 * preferences. getDrive builds an instance from those preferences, the setters change only the
 * object, and save writes every field back in one commit. The selected account is only kept while
 * drive use is on.
 */
package egw.estate.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceDrive extends SharedPreference {
    private String selectedAccount;
    private String lastModifiedForAnnotations;
    private String lastModifiedForFolder;
    private String annotationFileId;
    private String folderFileId;
    private boolean useDrive;

    protected PreferenceDrive(Context c) {
        super(c);
    }

    @Override
    protected void save(SharedPreferences.Editor editor) {
        // When drive is off, the account is written as null, which for SharedPreferences removes
        // the key. A later getDrive then reads the account as null even if one had been selected.
        editor.putString(DRIVE_SELECTED_ACCOUNT, useDrive ? selectedAccount : null);
        editor.putString(DRIVE_LAST_MODIFIED_FOR_ANNOTATIONS, lastModifiedForAnnotations);
        editor.putString(DRIVE_LAST_MODIFIED_FOR_FOLDER, lastModifiedForFolder);
        editor.putString(DRIVE_ANNOTATION_FILE_ID, annotationFileId);
        editor.putString(DRIVE_FOLDER_FILE_ID, folderFileId);
        editor.putBoolean(DRIVE_USE, useDrive);
        // commit writes synchronously on the calling thread, and its success result is ignored.
        editor.commit();
    }

    /**
     * Reads every key from the default shared preferences. A missing useDrive key defaults to true
     * and missing strings default to null, so on first run drive counts as in use with no account.
     */
    public static PreferenceDrive getDrive(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        PreferenceDrive drive = new PreferenceDrive(c);
        drive.setUseDrive(prefs.getBoolean(DRIVE_USE, true));
        drive.setSelectedAccount(prefs.getString(DRIVE_SELECTED_ACCOUNT, null));
        drive.setLastModifiedForAnnotations(prefs.getString(DRIVE_LAST_MODIFIED_FOR_ANNOTATIONS, null));
        drive.setLastModifiedForFolder(prefs.getString(DRIVE_LAST_MODIFIED_FOR_FOLDER, null));
        drive.setAnnotationFileId(prefs.getString(DRIVE_ANNOTATION_FILE_ID, null));
        drive.setFolderFileId(prefs.getString(DRIVE_FOLDER_FILE_ID, null));
        return drive;
    }

    public void setLastModifiedForFolder(String lastModifiedForFolder) {
        this.lastModifiedForFolder = lastModifiedForFolder;
    }

    public String getLastModifiedForFolder() {
        return lastModifiedForFolder;
    }

    public void setLastModifiedForAnnotations(String lastModifiedForAnnotations) {
        this.lastModifiedForAnnotations = lastModifiedForAnnotations;
    }

    public String getLastModifiedForAnnotations() {
        return lastModifiedForAnnotations;
    }

    public void setUseDrive(boolean useDrive) {
        this.useDrive = useDrive;
    }

    public boolean useDrive() {
        return useDrive;
    }

    public String getSelectedAccount() {
        return selectedAccount;
    }

    public void setSelectedAccount(String selectedAccount) {
        this.selectedAccount = selectedAccount;
    }

    public String getAnnotationFileId() {
        return annotationFileId;
    }

    public void setAnnotationFileId(String annotationFileId) {
        this.annotationFileId = annotationFileId;
    }

    public String getFolderFileId() {
        return folderFileId;
    }

    public void setFolderFileId(String folderFileId) {
        this.folderFileId = folderFileId;
    }
}
