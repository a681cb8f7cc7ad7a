/*
 * Carries out the file commands that the JS side sends as JSON, choosing the action from the "fn"
 * field. Paths are resolved inside the app's files directory. Reads, writes and deletes run on
 * HydraFilesIO background tasks, and downloads run on a HydraFilesDownloader. Every reply is sent
 * through JSInterface.send with jsModule "Files" and the request's _id, so the caller can match it
 * to its call.
 */
package net.jalrovia.hydra.files;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.jalrovia.hydra.js.JSInterface;
import net.jalrovia.hydra.modules.BaseModule;
import net.jalrovia.hydra.modules.Modules;

import org.json.JSONException;
import org.json.JSONObject;

public class HydraFiles extends BaseModule {
	
	public HydraFiles(){}


	/**
	 * An unknown fn value matches no case and sends no reply, so a JS call waiting on that _id
	 * never receives an answer.
	 */
	@Override
	public void input(JSONObject json) throws JSONException {
		String fn = json.getString("fn");
		
		switch( fn ){
			case "readFile":
				readFile( json );
				break;
			case "writeFile":
				writeFile( json );
				break;
			case "deleteFile":
				deleteFile( json );
				break;
			case "downloadFile":
				downloadFile( json );
				break;
			case "getPath":
				locatePath( json );
				break;
		}
	}
	
	/**
	 * A path that resolves outside the files directory is answered at once with success false.
	 * Otherwise the read runs on a worker task, and content is added only when read returned
	 * non-null.
	 */
	private void readFile( JSONObject json )  throws JSONException {
		
		String	file	= json.getString("file");
		
		final Map<String, Object> output = new HashMap<String, Object>();
		output.put( "jsModule", "Files" );
		output.put( "_id", json.getString("_id") );
		
		String	target	= resolvePath( file );
		if( target == null ){
			output.put( "success", false );
			JSInterface.send( output );
			return;
		}
		
		new HydraFilesIO( new HydraFilesEvents() {
			@Override
			public void onRead( String content ) {
				if( content != null ){
					output.put( "success", true );
					output.put( "content", content );
					
				} else output.put( "success", false );
				JSInterface.send( output );
			}
			
		}).execute( "read", target );
	}

	
	/**
	 * The reply has the same shape as readFile's, and success comes straight from
	 * HydraFilesIO.write.
	 */
	private void writeFile( JSONObject json )  throws JSONException {
		
		String	file	= json.getString("file");
		String	content	= json.getString("content");
		
		final Map<String, Object> output = new HashMap<String, Object>();
		output.put( "jsModule", "Files" );
		output.put( "_id", json.getString("_id") );
		
		String	target	= resolvePath( file );
		if( target == null ){
			output.put( "success", false );
			JSInterface.send( output );
			return;
		}
		
		new HydraFilesIO( new HydraFilesEvents() {
			@Override
			public void onComplete( Boolean success ) {
				output.put( "success", success );
				JSInterface.send( output );
			}
			
		}).execute( "write", target, content );
	}

	
	private void deleteFile( JSONObject json ) throws JSONException {
		
		String	file = json.getString("file");
		
		final Map<String, Object> output = new HashMap<String, Object>();
		output.put( "jsModule", "Files" );
		output.put( "_id", json.getString("_id") );
		
		String	target	= resolvePath( file );
		if( target == null ){
			output.put( "success", false );
			JSInterface.send( output );
			return;
		}
		
		new HydraFilesIO( new HydraFilesEvents() {
			@Override
			public void onComplete(  Boolean success ) {
				output.put( "success", success );
				JSInterface.send( output );
			}
			
		}).execute( "delete", target );
	}
	

	/**
	 * Returns true when a download task was started. Returns false when fileName already exists in
	 * the files directory, and then the reply is sent at once with success false. The downloader
	 * receives the directory path, not the file name.
	 */
	private Boolean downloadFile( JSONObject json ) throws JSONException {
		
		String	url	= json.getString("url");
		String	path = getPath("");
		Boolean download = true;
		
		final Map<String, Object> output = new HashMap<String, Object>();
		output.put( "jsModule", "Files" );
		output.put( "_id", json.getString("_id") );
		
		if( exists( path + json.getString("fileName") ) ){
			download = false;
			Log.d( "HydraFiles Download", "already exists" );
			
			output.put( "success", false );
			JSInterface.send( output );
			
		} else {
			new HydraFilesDownloader( new HydraFilesEvents() {
				@Override
				public void onComplete( Boolean success ) {
					Log.d( "HydraFiles Download", success.toString() );
					output.put( "success", success );
					JSInterface.send( output );
				}
			
			}).execute( url, path );
		}
		
		return download;
	}
	

	/**
	 * Replies with the absolute path for the given name without checking that the file exists.
	 */
	public void locatePath( JSONObject json ) throws JSONException {
		
		String file = getPath( json.getString("file") );
		
		final Map<String, Object> output = new HashMap<String, Object>();
		output.put( "jsModule", "Files" );
		output.put( "_id", json.getString("_id") );
		output.put( "path", file );
		
		JSInterface.send( output );
	}
	
	
	// Statics
	
	public static Boolean exists( String file ){
		// Directories count as absent, so only an existing regular file gives true.
		File f = new File( file );
		return f.exists() && !f.isDirectory();
	}
	
	/**
	 * Plain concatenation: "notes.txt" becomes the files directory plus "/notes.txt".
	 */
	public static String getPath( String file ){
		String path = Modules.ACTIVITY.getFilesDir().getAbsolutePath();
		return path + "/" + file;
	}
	
	/**
	 * Both sides are canonicalized, which resolves ".." and links. "a/../b.txt" stays inside the
	 * directory and returns the joined path, while "../x" lands outside and gives null, as does an
	 * IOException. Callers get the joined, non-canonical path.
	 */
	private static String resolvePath( String file ){
		String path = getPath( file );
		try {
			String base = new File( Modules.ACTIVITY.getFilesDir().getAbsolutePath() ).getCanonicalPath();
			String target = new File( path ).getCanonicalPath();
			if( target.equals( base ) || target.startsWith( base + File.separator ) ) return path;
		} catch ( IOException e ) {
		}
		return null;
	}

}
