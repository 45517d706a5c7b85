/*
 * Settings screen that loads the settings preference XML into the generic list layout, with an
 * action bar whose home action opens the dashboard. While resumed, it listens for preference
 * changes: it records the new external-storage choice, and it opens the account switcher when
 * Drive use is turned on. onResume takes a snapshot of the external-storage setting, and onPause
 * compares it with the latest value, reinitialising the external database only when the two
 * differ. When Drive is enabled, creating the screen also imports study center data from Drive. A
 * nested preference exports the study center to CSV and offers to share the files.
 */
package egw.estate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.markupartist.android.widget.ActionBar;

import egw.estate.models.PreferenceDrive;
import egw.estate.models.PreferenceUser;
import egw.estate.models.SharedPreference;

import java.util.ArrayList;

public class Settings
    extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
    // Menu constants
    private final static int MENU_DONATE = Menu.FIRST;

    private boolean prefStoreExternalOrig;
    private boolean prefStoreExternalNew;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.layout.settings);

        // The content view is set after the preferences are added, and the action bar is looked up
        // in this layout, so list_generic must contain R.id.actionbar.
        setContentView(R.layout.list_generic);

        final ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);

        final Intent homeIntent = new Intent(this, Dashboard.class);

        actionbar.setTitle(getResources().getString(R.string.dash_settings));

        actionbar.setHomeAction(
            new ActionBar.IntentAction(
                this,
                homeIntent,
                R.drawable.home_white
            )
        );

        PreferenceDrive pref = PreferenceDrive.getDrive(this);

        if (pref.useDrive()) {
            final DriveHelper helper = new DriveHelper(this);

            try {
                // If Play Services need user action, the exception's errorResult is shown as the
                // platform error dialog with request code 2000.
                DriveHelper.importStudyCenter(
                    this,
                    helper.getDriveService()
                );
            } catch (
                DriveHelper.ShowErrorDialogException e) {
                GooglePlayServicesUtil
                    .getErrorDialog(e.errorResult, Settings.this, 2000)
                    .show();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSharedPreferenceChanged(
        final SharedPreferences sharedPreferences,
        final String key)
    {
        Log.v("CENTER", key);

        // Only the external-storage key updates prefStoreExternalNew, with true as the default
        // when the key is absent. The original value is left untouched so onPause can detect a
        // change.
        if (SharedPreference.USER_STORE_DOWNLOADS_EXTERNAL.equals(key)) {
            prefStoreExternalNew =
                sharedPreferences.getBoolean(key, true);
        }

        if (SharedPreference.DRIVE_USE.equals(key)) {
            PreferenceDrive pref = PreferenceDrive.getDrive(this);
            // The account switcher opens only when the change leaves Drive enabled; turning Drive
            // off does nothing here.
            if (pref.useDrive()) {
                startActivity(
                    new Intent(this, GoogleDriveSwitchAccount.class)
                );
            }
        }
    }

    @Override
    protected void onResume()
    {
        PreferenceUser user = PreferenceUser.getUser(this);
        // Both fields start out equal on every resume, so only edits made during this visit count
        // as a change.
        prefStoreExternalNew
            = prefStoreExternalOrig
            = user.canStoreDownloadsOnExternal();

        getPreferenceScreen().getSharedPreferences()
            .registerOnSharedPreferenceChangeListener(this);

        PreferenceDrive drivePref = PreferenceDrive.getDrive(this);

        // The account preference summary is replaced only when an account is selected; otherwise
        // it keeps its existing summary.
        if (drivePref.getSelectedAccount() != null) {
            Preference google = findPreference("google_account");
            google.setSummary(
                "Using: "
                + drivePref.getSelectedAccount()
            );
        }
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(this);


        // Toggling the setting and then back again leaves the two values equal, so no
        // reinitialisation happens.
        if (prefStoreExternalNew != prefStoreExternalOrig) {
            EGWApplication.getInstance().reinitExternalDb();
        }

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(0, MENU_DONATE, Menu.NONE, R.string.label_donate);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch(item.getItemId()) {
            // Opens the donation page in whichever app handles ACTION_VIEW.
            case MENU_DONATE:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://donate.example"));
                startActivity(intent);
                break;
            default:
                // Other menu items go to the superclass, and its result is returned.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Preference that runs a CSV export of the study center when tapped.
     */
    public static class ExportStudyCenter extends Preference
    {
        public ExportStudyCenter(
            final Context context,
            final AttributeSet attrs)
        {
            super(context, attrs);
        }

        public ExportStudyCenter(
            final Context context,
            final AttributeSet attrs,
            final int defStyle)
        {
            super(context, attrs, defStyle);
        }

        @Override
        protected Object onGetDefaultValue(
            final TypedArray a,
            final int index)
        {
            // The default value declared for this preference in XML is read as a string.
            return a.getString(index);
        }

        @Override
        protected void onClick()
        {
            // doExport reports success as a boolean. On success, the folder and annotation CSV
            // files are attached to a send-multiple chooser; otherwise a long toast tells the user
            // to check external media.
            if (CsvStudyCenter.doExport(
                getContext(),
                EGWApplication.getInstance().mDbHelper)
            ) {
                Toast.makeText(getContext(), "Export complete.", Toast.LENGTH_SHORT).show();

                final Intent shareIntent = new Intent(
                    Intent.ACTION_SEND_MULTIPLE
                );
                shareIntent.setType("text/csv");

                final ArrayList<Uri> files = new ArrayList<Uri>();
                files.add(
                    Uri.fromFile(
                        CsvStudyCenter.getFolderFile(getContext())
                    )
                );
                files.add(
                    Uri.fromFile(
                        CsvStudyCenter.getAnnotationFile(getContext())
                    )
                );

                shareIntent.putParcelableArrayListExtra(
                    Intent.EXTRA_STREAM,
                    files
                );

                getContext().startActivity(
                    Intent.createChooser(
                        shareIntent,
                        "Would you like to backup the export further?"
                    )
                );
            } else {
                Toast.makeText(
                    getContext(),
                    "Export failed. "
                    + "Make sure if you have an external media card "
                    + "that it is mounted.",
                    Toast.LENGTH_LONG
                ).show();
            }

            // The superclass click handling runs after the export, whatever its outcome.
            super.onClick();
        }

        private void updatePreference(final String newValue)
        {
            SharedPreferences.Editor editor = getEditor();
            editor.putString(getKey(), newValue);
            editor.commit();
        }
    }
}
