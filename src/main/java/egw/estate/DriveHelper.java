/*
 * Keeps two CSV files, annotations and folders, in sync between local storage and the Drive
 * "appdata" folder. An export writes the CSVs from the database, uploads each one and records
 * Drive's modified date in PreferenceDrive. If Drive's copy changed since the recorded date, the
 * export imports first and then retries. An import downloads both files, loads them into the
 * database and records their dates. Both tasks run on a new thread, are kept apart by the static
 * isExporting and isImporting flags, and report through a listener. On a missing service or an
 * authorization failure, the pending task and its listener are kept in static fields, so
 * onActivityResult can rerun it after the account picker or the consent screen returns.
 */
package egw.estate;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import egw.estate.models.PreferenceDrive;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class DriveHelper implements PreferenceManager.OnActivityResultListener
{

	static final int REQUEST_ACCOUNT_PICKER = 123;
	static final int REQUEST_AUTHORIZATION = 234;
	private static final int RESTART_EXPORT = 1;
	private static final int RESTART_IMPORT = 2;
	/**
	 * Static so that whichever DriveHelper receives the activity result can restart the
	 * interrupted task with the caller's listener.
	 */
	private static OnExportFinishedListener		mLastExportListener;
	private static OnImportFinishedListener mLastImportListener;
	// used for reinstantiation after a return from requesting authorization
	private static int onActivityRestartWhat;
	private Activity mActivity;
	private Handler mHandler = new Handler();
	private GoogleAccountCredential mCredential;
	private Context mContext;
	private Drive mService;
	/**
	 * Plain static flags. Each task refuses to start while the other's flag is set.
	 */
	public static boolean		isExporting = false, isImporting = false;

	public DriveHelper(Context context)
	{
		// mActivity stays null for a non-Activity context. The two request methods then do
		// nothing.
		if (context instanceof Activity)
		{
			mActivity = (Activity) context;
		}
		mContext = context;
		Collection<String> scopes = new ArrayList<String>();
		// Requests both full Drive access and the app-data scope.
		scopes.add(DriveScopes.DRIVE);
		scopes.add(DriveScopes.DRIVE_APPDATA);
		mCredential = GoogleAccountCredential.usingOAuth2(mContext, scopes);
		PreferenceDrive drivePref = PreferenceDrive.getDrive(mContext);
		// A service is only built when an account was saved earlier. Otherwise mService stays null
		// until the account picker returns, and the static tasks throw ServiceIsNull.
		if (drivePref.getSelectedAccount() != null)
		{
			mCredential.setSelectedAccountName(drivePref.getSelectedAccount());
			mService = getDriveService(mCredential);
		}
	}

	public void onDestroy()
	{
		// Drops the activity reference, so requestAuthorization and requestService do nothing
		// after destruction.
		mActivity = null;
	}

	public static void hasServiceAvailable(Context context)
			throws ShowErrorDialogException
	{
		int result = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);
		// Only these three results throw. Every other result, including success, passes silently.
		switch (result)
		{
			case ConnectionResult.SERVICE_MISSING:
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			case ConnectionResult.SERVICE_DISABLED:
			{
				throw new ShowErrorDialogException(result);
			}
			default:
			{
				// either service is not needed or the service is enabled
			}
		}

	}

	public abstract static class OnExportFinishedListener
	{
		abstract void onFinished(Exception e);
	}
	
	public abstract static class OnImportFinishedListener
	{
		abstract void onFinished(Exception e);
	}

	public static void exportStudyCenter(final Context context, final Drive service)
			throws ShowErrorDialogException
	{
		exportStudyCenter(context, service, null);
	}

	public static void exportStudyCenter(final Context context, final Drive service, final OnExportFinishedListener listener)
			throws ShowErrorDialogException
	{
		// The call is silently ignored while an import is running. No listener is called in that
		// case.
		if (!isImporting)
		{
			hasServiceAvailable(context);
			// Stored before the thread starts so that a restart after authorization reuses this
			// listener.
			mLastExportListener = listener;
			new Thread()
			{
				public void run()
				{
					super.run();
					Exception possibleException = null;
					try
					{
						isExporting = true;
						CsvStudyCenter.doExport(context, EGWApplication.getInstance().mDbHelper);

						// Upload our local csv file to Drive. Also save the drive modified date, so we can tell if it was changed by some other sync.
						PreferenceDrive drivePref = PreferenceDrive.getDrive(context);
						Uri annotations = Uri.fromFile(CsvStudyCenter.getAnnotationFile(context));
						// The last synced date is passed so saveFileToDrive can refuse to
						// overwrite a Drive copy that changed elsewhere.
						File driveFile = saveFileToDrive(service, annotations, drivePref.getLastModifiedForAnnotations());
						if (driveFile != null)
						{
							DateTime date = driveFile.getModifiedDate();
							Log.i("DRIVE", "annotations modified date: " + date.toString());
							// The returned modified date is stored. This makes the next export's
							// sync check compare equal unless another device uploads in between.
							drivePref.setLastModifiedForAnnotations(date.toString());
							drivePref.save();
						}
						Uri folders = Uri.fromFile(CsvStudyCenter.getFolderFile(context));
						driveFile = saveFileToDrive(service, folders, drivePref.getLastModifiedForFolder());
						if (driveFile != null)
						{
							DateTime date = driveFile.getModifiedDate();
							Log.i("DRIVE", "folder modified date: " + date.toString());
							drivePref.setLastModifiedForFolder(date.toString());
							drivePref.save();
						}
					} catch (ServiceIsNull e)
					{
						// Returning from inside try still runs the finally block, so the flag is
						// cleared and the listener receives this exception.
						possibleException = e;
						onActivityRestartWhat = RESTART_EXPORT;
						return;
					} catch (UserRecoverableAuthIOException e)
					{
						possibleException = e;
						try
						{
							// The intent's value is not used here. Only a NullPointerException
							// thrown by getIntent changes the exception the listener receives.
							e.getIntent();
						} catch (NullPointerException e1) // From getIntent method
						{
							e1.printStackTrace();
							possibleException = e1;
						} catch (Exception e1) 
						{
							e1.printStackTrace();
						}
						onActivityRestartWhat = RESTART_EXPORT;
						return;
					} catch (ModifiedDateOutOfSync e)
					{
						possibleException = e;
						// Cleared before importing, because importStudyCenter refuses to start
						// while isExporting is true.
						isExporting = false;
						try
						{
							// Imports Drive's newer data first. Only when the import reports no
							// exception is the export run again with the same listener. That
							// listener therefore hears ModifiedDateOutOfSync now and the retried
							// export's result later.
							importStudyCenter(context, service, new OnImportFinishedListener()
							{
								void onFinished(Exception e)
								{
									if (e == null)
									{
										// Import was successful, so go ahead and (re)try export
										try
										{
											exportStudyCenter(context, service, listener);
										} catch (ShowErrorDialogException e1)
										{
											e1.printStackTrace();
										} catch (Exception e2)
										{
											e2.printStackTrace();
										}
									}
								}
							});
						} catch (ShowErrorDialogException e1)
						{
							e1.printStackTrace();
						} catch (Exception e2)
						{
							e2.printStackTrace();
						}
						return;
					} catch (IOException e)
					{
						possibleException = e;
						e.printStackTrace();
					} catch (Exception e)
					{
						possibleException = e;
						e.printStackTrace();
					}
					finally
					{
						isExporting = false;
						if (listener != null)
						{
							listener.onFinished(possibleException);
						}
					}
				};
			}.start();
		}
	}


	public static void importStudyCenter(final Context context, final Drive service)
			throws ShowErrorDialogException
	{
		importStudyCenter(context, service, null);
	}
	public static void importStudyCenter(final Context context, final Drive service, final OnImportFinishedListener listener)
			throws ShowErrorDialogException
	{
		// Mirror of the export guard: ignored while an export runs, with no listener call.
		if (!isExporting)
		{
			hasServiceAvailable(context);
			mLastImportListener = listener;
			new Thread()
			{
				public void run()
				{
					super.run();
					Exception possibleException = null;
					try
					{
						isImporting = true;
						// get the actual local filenames locations
						java.io.File annotations = CsvStudyCenter.getAnnotationFile(context);
						// Both files are looked up by local file name in the appdata folder before
						// anything is written locally.
						File driveFileAnnotations = getFile(service, annotations.getName());
						java.io.File folder = CsvStudyCenter.getFolderFile(context);
						File driveFileFolder = getFile(service, folder.getName());
						// check for successful retrieval of drive files
						if (driveFileFolder == null || driveFileAnnotations == null)
						{
							// Nothing was imported, which the listener hears as a failure.
							Log.i("DRIVE", "one of the csv files was null. returning.");
							possibleException = new FileNotFoundException("one of the csv files is not on Drive");
							return;
						}
						// download file 1
						InputStream annotationStream = downloadFile(service, driveFileAnnotations);
						// downloadFile returns null for an empty download URL or a failed request.
						// Both are reported as a plain IOException.
						if (annotationStream == null)
							throw new IOException();
						// The local CSV is overwritten in 1 KB chunks.
						FileOutputStream annotationOutput = new FileOutputStream(annotations.getAbsolutePath());
						try
						{
							byte[] buffer = new byte[1024];
							int len;
							while ((len = annotationStream.read(buffer)) != -1)
							{
								annotationOutput.write(buffer, 0, len);
							}
						} finally
						{
							// Close the streams
							if (annotationOutput != null)
								annotationOutput.close();
						}
						// download file 2
						InputStream folderStream = downloadFile(service, driveFileFolder);
						if (folderStream == null)
							throw new IOException();
						FileOutputStream folderOutput = new FileOutputStream(folder.getAbsolutePath());
						try
						{
							byte[] buffer = new byte[1024];
							int len;
							while ((len = folderStream.read(buffer)) != -1)
							{
								folderOutput.write(buffer, 0, len);
							}
						} finally
						{
							// Close the streams
							if (folderOutput != null)
								folderOutput.close();
						}
						// now update our database
						CsvStudyCenter.doImport(context, EGWApplication.getInstance().mDbHelper);
						// update preferences for Google Drive with modified dates
						PreferenceDrive drivePref = PreferenceDrive.getDrive(context);
						// Records the dates of the files just downloaded, so a following export
						// finds them in sync.
						drivePref.setLastModifiedForAnnotations(driveFileAnnotations.getModifiedDate().toString());
						drivePref.setLastModifiedForFolder(driveFileFolder.getModifiedDate().toString());
						drivePref.save();

						Log.i("DRIVE", "imported from drive via csv");
					} catch (UserRecoverableAuthIOException e)
					{
						possibleException = e;
						try
						{
							e.getIntent();
						} catch (NullPointerException e1) // From getIntent method
						{
							e1.printStackTrace();
							possibleException = e1;
						}
						// Marks the import for rerunning once authorization succeeds. The finally
						// block still reports this exception.
						onActivityRestartWhat = RESTART_IMPORT;
						return;
					} catch (ServiceIsNull e)
					{
						possibleException = e;
						onActivityRestartWhat = RESTART_IMPORT;
						return;
					} catch (FileNotFoundException e)
					{
						possibleException = e;
						e.printStackTrace();
					} catch (IOException e)
					{
						possibleException = e;
						e.printStackTrace();
					} catch (Exception e)
					{
						possibleException = e;
						e.printStackTrace();
					} finally
					{
						isImporting = false;
						if (listener != null)
						{
							listener.onFinished(possibleException);
						}
					}
				};
			}.start();
		}
	}

	public void requestAuthorization(Intent intent)
	{
		if (mActivity != null)
		{
			try
			{
				// A missing, disabled or outdated Play Services shows its error dialog instead of
				// the authorization screen.
				hasServiceAvailable(mActivity);
			} catch (ShowErrorDialogException e)
			{
				// this will fire if the service is missing, disabled or needs an update.
				GooglePlayServicesUtil
						.getErrorDialog(e.errorResult, mActivity, 2000).show();
				return;
			}
			// The result comes back to onActivityResult under REQUEST_AUTHORIZATION.
			mActivity.startActivityForResult(intent, REQUEST_AUTHORIZATION);
		}
	}
	
	public void requestService()
	{
		if (mActivity != null)
		{
			try
			{
				hasServiceAvailable(mActivity);
			} catch (ShowErrorDialogException e)
			{
				// this will fire if the service is missing, disabled or needs an update.
				GooglePlayServicesUtil
						.getErrorDialog(e.errorResult, mActivity, 2000).show();
				return;
			}
			// create an intent from the credentials and start from the activity
			mActivity.startActivityForResult(
					mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
		}
	}
	
	/**
	 * Thrown by every Drive call here when no service exists yet, meaning no account has been
	 * chosen.
	 */
	public static class ServiceIsNull extends Exception {}
	
	/**
	 * Thrown when the Drive file changed since the date stored locally. An export catches it and
	 * imports before retrying.
	 */
	public static class ModifiedDateOutOfSync extends Exception
	{
		
	}
	
	public static class ShowErrorDialogException extends Exception
	{
		/**
		 * The ConnectionResult code, passed on to GooglePlayServicesUtil.getErrorDialog.
		 */
		public int errorResult;
		public ShowErrorDialogException(int errorResult)
		{
			this.errorResult = errorResult;
		}
	}
	
	private static boolean isFileInSyncWithDrive(Drive service, File existingFile, String driveLastModifiedDate) throws ServiceIsNull, IOException
	{
		if (service == null)
			throw new ServiceIsNull();

		// check to see if we have data that differs from the drive data.
		// if so, then return false because our data is out of sync.
		boolean isSameAsWeHaveBeforeOrFirstTime = true;
		if (existingFile != null)
		{
			if (driveLastModifiedDate != null)
			{
				// Compares by the string form of the dates, which matches how exports and imports
				// store them. For example, a stored date equal to Drive's date gives true, and any
				// difference gives false.
				isSameAsWeHaveBeforeOrFirstTime = existingFile.getModifiedDate()
						.toString().equals(driveLastModifiedDate);
			} else if (driveLastModifiedDate == null)
			{
				// the preferences should have this data.
				isSameAsWeHaveBeforeOrFirstTime = false;
			}
		}
		return isSameAsWeHaveBeforeOrFirstTime;
	}

	/**
	 * Saves the file to Drive, updating the existing file or inserting a new
	 * one into the appdata folder.
	 * 
	 * @param service
	 * @param fileUri
	 * @param modifiedDate
	 *          the date it was last synced.... used to prevent round tripping.
	 *          should be null if it does not exist in db.
	 * @return
	 * @throws ServiceIsNull
	 * @throws ModifiedDateOutOfSync
	 * @throws IOException
	 */
	private static File saveFileToDrive(Drive service, Uri fileUri, String modifiedDate)
			throws ServiceIsNull, ModifiedDateOutOfSync, IOException
	{
		if (service == null)
			throw new ServiceIsNull();

		File file;
		// file in drive
		java.io.File fileContent = new java.io.File(fileUri.getPath());
		// Looks up the file by its local name within appdata, which decides between update and
		// insert.
		File existingFile = getFile(service, fileContent.getName());
		// check if the file exists
		if (existingFile != null)
		{
			// version already exists
			Log.i("DRIVE", "file exists " + fileContent.getName());
			// check to see if we have data that differs from the drive data.
			// if so, throw so the drive data can be imported first.
			if (!isFileInSyncWithDrive(service, existingFile, modifiedDate))
				throw new ModifiedDateOutOfSync();

			// Replaces the existing file's content from the local path as a new revision, keeping
			// the same Drive id.
			file = updateFile(service, existingFile, fileContent.getName(), null,
					"text/csv", fileUri.getPath(), true);
		} else
		{
			Log.i("DRIVE", "inserting file " + fileContent.getName());
			FileContent mediaContent = new FileContent("text/csv", fileContent);
			File body = new File();
			body.setTitle(fileContent.getName());
			body.setMimeType("text/csv");
			// New files are placed in the hidden application-data folder.
			body.setParents(Arrays.asList(new ParentReference().setId("appdata")));
			file = service.files().insert(body, mediaContent).execute();
		}
		return file;
	}
	
	public static boolean isFileInSyncWithDrive(Drive service, Uri fileUri, String driveLastModifiedDate) throws ServiceIsNull, IOException
	{
		if (service == null)
			throw new ServiceIsNull();

		java.io.File fileContent = new java.io.File(fileUri.getPath());
		File existingFile = getFile(service, fileContent.getName());
		// The public form of the check resolves the Drive file from the local file name first.
		return isFileInSyncWithDrive(service, existingFile, driveLastModifiedDate);
	}

	private static File updateFile(Drive service, File existingFile, String newTitle,
			String newDescription, String newMimeType, String newFilename,
			boolean newRevision) throws IOException, ServiceIsNull 
	{
		if (service == null) throw new ServiceIsNull();
		
		// File's new metadata.
		existingFile.setTitle(newTitle);
		// The description is replaced with whatever is passed. The only caller passes null.
		existingFile.setDescription(newDescription);
		existingFile.setMimeType(newMimeType);

		// File's new content.
		java.io.File fileContent = new java.io.File(newFilename);
		FileContent mediaContent = new FileContent(newMimeType, fileContent);

		// Send the request to the API.
		File updatedFile = service
				.files()
				.update(existingFile.getId(), existingFile, mediaContent).
				execute();

		return updatedFile;
	}
	
	private static File getFile(Drive service, String title) throws IOException, ServiceIsNull
	{
		if (service == null)
			throw new ServiceIsNull();

		Drive.Files.List request = service.files().list();
		// Restricts the search to the appdata folder and to files with this exact title.
		request.setQ("title = '" + title + "'" + " AND '" + "appdata" + "' in parents");
		FileList files = request.execute();

		for (File file : files.getItems())
		{
			// Returns the first item whose title matches exactly, or null when none does.
			if (file.getTitle().equals(title))
				return file;
		}
		return null;
	}

	private static File getFileById(Drive service, String id) throws IOException, ServiceIsNull
	{
		if (service == null)
		{
			throw new ServiceIsNull();
		}
		return service.files().get(id).execute();
	}
	public Drive getDriveService()
	{
		return mService;
	}
	
	private Drive getDriveService(GoogleAccountCredential credential)
	{
		// An existing client is returned unchanged. The credential argument is only used to build
		// the first client.
		return mService != null 
				? mService 
				: new Drive.Builder(
					AndroidHttp.newCompatibleTransport(), 
					new GsonFactory(), 
					credential)
			// The setting egw.estate.drive points the client at another Drive server.
			.setRootUrl(System.getProperty("egw.estate.drive", Drive.DEFAULT_ROOT_URL))
			.setApplicationName(mContext.getResources().getString(R.string.app_name)).build();
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean isHandled = true;
		switch (requestCode)
		{
			case REQUEST_ACCOUNT_PICKER:
				if (resultCode == Activity.RESULT_OK && data != null
						&& data.getExtras() != null)
				{
					// Only a non-null account name moves on. Otherwise nothing is saved and no
					// task is restarted.
					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null)
					{
						mCredential.setSelectedAccountName(accountName);
						// the account has been selected via dialog.
						// get the service and authorize data for it.
						mService = getDriveService(mCredential);
						// save the selected account
						PreferenceDrive drivePref = PreferenceDrive.getDrive(mContext);
						drivePref.setSelectedAccount(accountName);
						drivePref.save();
						// depending on which task was pre-empted, then restart that activity
						switch (onActivityRestartWhat)
						{
							case RESTART_EXPORT:
								try
								{
									exportStudyCenter(mContext, mService, mLastExportListener);
								} catch (ShowErrorDialogException e)
								{
									e.printStackTrace();
								}
								break;
							case RESTART_IMPORT:
								try
								{
									importStudyCenter(mContext, mService, mLastImportListener);
								} catch (ShowErrorDialogException e)
								{
									e.printStackTrace();
								}
								break;
						}

						// Reset so that a later result does not rerun the same task.
						onActivityRestartWhat = -1;
					}
				}
				break;
			case REQUEST_AUTHORIZATION:
				if (resultCode == Activity.RESULT_OK)
				{
					// depending on which task was pre-empted, then restart that activity
					switch (onActivityRestartWhat)
					{
						case RESTART_EXPORT:
							try
							{
								exportStudyCenter(mContext, mService, mLastExportListener);
							} catch (ShowErrorDialogException e)
							{
								e.printStackTrace();
							}
							break;
						case RESTART_IMPORT:
							try
							{
								importStudyCenter(mContext, mService, mLastImportListener);
							} catch (ShowErrorDialogException e)
							{
								e.printStackTrace();
							}
							break;
					}

					onActivityRestartWhat = -1;
				} else
				{
					// allow the user to pick a new service.
					requestService();
				}
				break;
			// Returning false lets other listeners handle request codes this class did not start.
			default: isHandled = false;
				break;
		}
		return isHandled;
	}

	private static InputStream downloadFile(Drive service, File file) throws ServiceIsNull
	{
		if (service == null)
		{
			throw new ServiceIsNull();
		}
		// A null or empty download URL means there is no content to fetch, and the method returns
		// null.
		if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0)
		{
			try
			{
				HttpResponse resp = service.getRequestFactory()
						.buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute();
				// The caller reads and writes this stream into the local file.
				return resp.getContent();
			} catch (IOException e)
			{
				// An error occurred.
				e.printStackTrace();
				return null;
			}
		} else
		{
			// The file doesn't have any content stored on Drive.
			return null;
		}
	}
}
