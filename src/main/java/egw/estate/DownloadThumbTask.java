package egw.estate;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import egw.estate.models.ModelDomain;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Downloads a thumbnail into the app cache directory under fileName, unless that file already
 * exists. It fetches from the first active domain and reports the result to the optional listener.
 */
public class DownloadThumbTask extends Thread {
	private Context mContext;
	private String mUrl;
	private String mFileName;
	private Stack<ModelDomain> mDomains;
	private OnDownloadFinishedListener mListener;
	
	/**
	 * Shared by all tasks. A task whose file name is already listed skips the download, and its
	 * listener is never called. Checked and added under its lock, as tasks run at once.
	 */
	private static List<String> mDownloadingFiles = Collections.synchronizedList(new ArrayList<String>());
	
	public DownloadThumbTask(Context context, String url, String fileName) {
		this(context, url, fileName, null);
	}
	public DownloadThumbTask(Context context, String url, String fileName, OnDownloadFinishedListener listener) {
		mContext  = context;
		mUrl      = url;
		mFileName = fileName;
		mListener = listener;
		mDomains  = new Stack<ModelDomain>();
		// Domains go onto a stack, so the last domain in the list is tried first.
		mDomains.addAll(Utilities.getDomains());
	}
	
	@Override
	public void run() {
		boolean downloading;
		synchronized (mDownloadingFiles) {
			downloading = mDownloadingFiles.contains(mFileName);
			if (!downloading)
				mDownloadingFiles.add(mFileName);
		}
		if (downloading) 
			Log.i("DownloadThumb", "File already downloading: " + mFileName);
		else {
			try {
				Drawable drawable = downloadImage(mUrl, mFileName);
				if (mListener != null)
					mListener.onSuccess(drawable);
			}
			catch (Exception e) { if (mListener != null) mListener.onFailure(e); }
			finally { mDownloadingFiles.remove(mFileName); }
		}
	}

	public Drawable downloadImage(String address, String fileName) throws Exception {
		try {
			// run() lists and unlists the file name around this call.
			File thumbFile = new File(mContext.getCacheDir(), fileName);
			if (!thumbFile.exists()) {
				URL url = null;
				// Each pop consumes a domain, including inactive ones. A retry therefore continues
				// with the domains left over.
				while (!mDomains.isEmpty()) {
					ModelDomain domain = mDomains.pop();
					if (domain.isActive()) {
						url = new URL(domain.getUrl() + address);
						break;
					}
				}
				if (url == null)
					throw new Exception("No active domains.");

				URLConnection connection = url.openConnection();

				connection.setUseCaches(true);
				InputStream is = (InputStream) connection.getContent();
				FileOutputStream fos = new FileOutputStream(thumbFile);
				try {
					byte[] buffer = new byte[8192]; 
					int b;
					while ((b = is.read(buffer)) != -1)
						fos.write(buffer, 0, b);			
				}
				catch (IOException e) {
					// A partial file would be taken for the thumbnail by every later call.
					fos.close();
					thumbFile.delete();
					throw e;
				}
				finally {
					fos.close();
					is.close();
				}
			}

			// A file already in the cache is decoded directly, with no network access.
			return Drawable.createFromPath(thumbFile.getAbsolutePath());
		}
		catch (FileNotFoundException e) { return downloadImage(address, fileName); }
	} // End downloadImage
	
	//*************************************************************
	// Abstract methods and classes
	public static abstract class OnDownloadFinishedListener {
		abstract void onSuccess(Drawable drawable);
		abstract void onFailure(Throwable t);
	} // End of OnDownloadFinishedListener
} // End of Class DownloadThumbTask
