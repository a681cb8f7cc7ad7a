/*
 * Runs a read, write or delete on an AsyncTask worker thread and reports the result through a
 * HydraFilesEvents callback. The execute arguments are the mode, then the path, then the content
 * for writes. Callbacks are called directly from doInBackground, so they run on the worker thread,
 * and the task result is always null. The static helpers can also be called directly and
 * synchronously.
 */
package net.jalrovia.hydra.files;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class HydraFilesIO extends AsyncTask< String, String, String> {
	
	private HydraFilesEvents _callback;
	
	public HydraFilesIO( HydraFilesEvents callback ){
		_callback = callback;
	}

	@Override
	protected String doInBackground( String... params ) {
		int		type	= -1;
		String	mode	= params[ 0 ];


		switch( mode ){
			case "read":
				type = 0;
				break;
			case "write":
				type = 1;
				break;
			case "delete":
				type = 2;
				break;
		}


		switch ( type ){
			case 0:
				asyncRead( params[ 1 ]);
				break;
			case 1:
				asyncWrite( params[ 1 ], params[ 2 ]);
				break;
			case 2:
				asyncDelete( params[ 1 ]);
				break;
		}
		
		return null;
	
	}
	
	private void asyncRead( String file ){
		_callback.onRead( read(file) );
	}
	
	private void asyncWrite( String file, String content ){
		_callback.onComplete( write(file, content ));
	}
	
	private void asyncDelete( String file ){
		_callback.onComplete( delete(file));
	}

	
	// Statics

	public static String read( String file ){

		File f = new File( file );
		// The buffer is sized from the file length, which is 0 for a missing file; the stream
		// constructor then throws, and null is returned. The bytes are decoded with the platform
		// default charset.
		int size = (int) f.length();
		byte[] bytes = new byte[ size ];
		String output = null;
		
		try ( FileInputStream inputStream = new FileInputStream( f )) {
			inputStream.read( bytes );
			
			output = new String( bytes );

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		
		return output;
	}

	public static Boolean write( String file, String content ){
		Boolean output = true;
		File f = new File( file );

		// Opening the stream creates the file, or empties an existing one before writing.
		try ( FileOutputStream outputStream = new FileOutputStream(f)) {
			outputStream.write( content.getBytes() );

		} catch ( FileNotFoundException e ) {
			output = false;

		} catch ( IOException e ) {
			output = false;
		}
		
		return output;
	}

	public static Boolean delete( String file ){
		Boolean output = true;

		try {
			// delete() answers false, without throwing, when the file is absent or stays.
			File f = new File( file );
			output = f.delete();

		} catch ( Exception e ) {
			output = false;
		}
		
		return output;
	}

}
