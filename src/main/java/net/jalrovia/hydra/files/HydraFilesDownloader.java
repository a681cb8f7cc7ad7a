package net.jalrovia.hydra.files;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class HydraFilesDownloader extends AsyncTask< String, String, String> {
	
	private HydraFilesEvents _callback;
	
	public HydraFilesDownloader( HydraFilesEvents callback ){
		_callback = callback;
	}

	/**
	 * params: the URL and the directory (ending in "/"); the file is saved under the URL's last
	 * path segment.
	 */
	@Override
	protected String doInBackground( String... params ) {
		// Callbacks run here on the background thread, as in HydraFilesIO.
		_callback.onComplete( download( params[ 0 ], params[ 1 ] ));
		// The result goes to the callback, so the task's own result is always null.
		return null;
	}

	
	// Statics

	public static Boolean download( String url, String dir ){
		String name = Uri.parse( url ).getLastPathSegment();
		if( name == null ) return false;

		// Both streams are closed on every exit. A failure midway returns false and leaves the
		// bytes written so far under dir + name.
		try ( InputStream inputStream = new URL( url ).openStream();
				FileOutputStream outputStream = new FileOutputStream( dir + name )) {
			byte[] buffer = new byte[ 8192 ];
			int count;
			while(( count = inputStream.read( buffer )) != -1 ){
				outputStream.write( buffer, 0, count );
			}

		} catch ( IOException e ) {
			return false;
		}

		return true;
	}

}
