/*
 * Makes a file available locally, reusing a copy younger than the expiration age and otherwise
 * downloading it, then hands the file or a failure to a TaskListener on the UI thread.
 */
package com.ixdalio.meteocommon.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.ixdalio.android.TaskListener;
import com.ixdalio.android.util.MdUtil;
import com.ixdalio.android.util.NetworkUtil;

import java.io.File;

/**
 * 
 * Download a file
 *
 */
public class GetFileTask extends AsyncTask {

	private static final boolean LOG = false;

	private boolean success = false;

	private File file;
	private long expiration;
	private TaskListener listener;
	private String url;
	
	/**
	 * Must use constructor without context (need to be refactored)
	 */
	@Deprecated
	public GetFileTask(Context context, String url, File file, long expiration, TaskListener listener) {
		this(url,file,expiration,listener);
	}

	public GetFileTask(String url, File file, long expiration, TaskListener listener) {
		this.url = url;
		this.file = file;
		this.expiration = expiration;
		this.listener = listener;
	}

	/**
	 * Builds a cache file name from the MD5 hash of the last URL path segment, keeping the part
	 * after its first dot as extension: a URL ending in map.png gives the hash of map.png followed
	 * by .png.
	 */
	public static String getHashedFilename(String url) {
		String[] t = url.split("/");
		String filename = t[ t.length-1 ];
		
		t = filename.split("\\.");
		String hash = MdUtil.md5(filename);
		if( t.length > 1 ) { hash = hash + "." + t[1]; }
		
		return hash;
	}

	@Override
	protected Object doInBackground(Object...params) {
		if( isCancelled() ) { return null; }

		if( file.exists() ) {
			long now = System.currentTimeMillis();
			long lastModified = file.lastModified();
			// With an expiration of 3600000 ms, a file changed ten minutes ago counts as fresh and
			// no download happens.
			if( now - lastModified < expiration ) {
				success = true;

			}

		} else {
			// Only a missing file needs its directories created before the download writes it.
			File parent = file.getParentFile();
			if( !parent.exists() ) {
				parent.mkdirs();
			}
		}

		if( !success ) {
			success = NetworkUtil.downloadFile(url, file);
		}
		
		publishProgress();
		return null;
	}

	@Override
	protected void onCancelled() {
		listener.onCancelled();
	}

	@Override
	protected void onProgressUpdate(Object... progress) {
		if( !isCancelled() ) {
			if( success ) {
				listener.onSucceed(file);
			} else {
				listener.onFailed(null);
			}

		}
	}

}
