/*
 * Extracts every entry of a zip file into an existing directory on a background thread. The
 * outcome is reported from onPostExecute as a "ziputils:unzip:complete" or "ziputils:unzip:error"
 * event. doInBackground opens the archive and hands each entry to unzipEntry, which rejects paths
 * that escape the destination, creates directories and streams file contents. Existing files of
 * matching size are skipped unless overwrite is set. The paths, the flag and the context are fixed
 * in the constructor and read on both threads.
 */
package com.elsarix.extension.expansionfiles.ziputils.tasks;

import android.os.AsyncTask;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.expansionfiles.utils.Errors;
import com.elsarix.extension.expansionfiles.utils.Logger;
import com.elsarix.extension.expansionfiles.ziputils.events.ZipUtilsEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipTask extends AsyncTask<Void, Void, Boolean>
{
	public final static String TAG = UnzipTask.class.getSimpleName();
	
	
	/**
	 * 
	 * @param sourcePath		- full path to the zip file
	 * @param destinationPath	- full path to *where* to unzip the file
	 * @param overwrite			- overwrite existing files?
	 * @param context			- the extension context for event dispatch
	 */
	public UnzipTask( String sourcePath, String destinationPath, boolean overwrite, IExtensionContext context )
	{
		Logger.d( TAG, "UnzipTask( %s, %s, %b )", sourcePath, destinationPath, overwrite );
		_sourcePath = sourcePath;
		_destinationPath = destinationPath;
		_overwrite = overwrite;
		_extContext = context;
	}	
	
	
	@Override
	protected void onPreExecute() 
	{
	    super.onPreExecute();        
	}
	
	
	@Override
	protected Boolean doInBackground( Void... params )
	{
	    Logger.d( TAG, "doInBackground()" );
	    boolean success = false;
	    
	    File source 	= new File( _sourcePath );
	    File destination = new File( _destinationPath );
	    
	    // Both the source and the destination must already exist; otherwise nothing is extracted
	    // and the task reports an error.
	    if ( source.exists() && destination.exists() )
	    {
	    	// try-with-resources closes the archive even when an entry throws.
	    	try ( final ZipFile zipfile = new ZipFile( _sourcePath ) )
		    {
		        Enumeration<? extends ZipEntry> entries = zipfile.entries();
		        while (entries.hasMoreElements()) 
		        {
		        	unzipEntry( zipfile, entries.nextElement(), destination.getPath(), _overwrite );
		        }
		    } 
	    	catch ( Exception e ) 
		    {
		    	Errors.handleException( e );
		    	// The first failing entry stops extraction, so entries already written stay on
		    	// disk while the error event is sent.
		    	return success;
		    }
		    success = true;
	    }
				    
	    return success;
	}
	
	
	@Override
	protected void onPostExecute( Boolean success )
	{            
	    // onPostExecute runs on the main thread once doInBackground finishes. The error event
	    // carries a fixed message, not the exception text.
	    if ( success ) {
	        _extContext.dispatchEvent( "ziputils:unzip:complete", ZipUtilsEvent.formatForEvent( _sourcePath, _destinationPath, "" ) );
	    } else {
	    	_extContext.dispatchEvent( "ziputils:unzip:error", ZipUtilsEvent.formatForEvent( _sourcePath, _destinationPath, "An error occurred" ) );
	    }
	}
	
	
	/**
	 * 
	 * @param destination	parent directory
	 * @param overwrite		overwrite existing files
	 */
    private void unzipEntry( ZipFile zipfile, ZipEntry entry, String destination, boolean overwrite ) throws IOException 
    {
    	Logger.d( TAG, "unzipEntry( %s, %s, %s, %b )", zipfile.getName(), entry.getName(), destination, overwrite );
    	
        //  Reject entries that would be written outside the destination directory
        String destinationRoot = new File( destination ).getCanonicalPath();
        String entryPath = new File( destination, entry.getName() ).getCanonicalPath();
        // Canonical paths resolve ".." segments. An entry named "../x" under "/data/out" becomes
        // "/data/x", fails both tests and throws. The separator suffix keeps "/data/outside" from
        // matching "/data/out".
        if ( !entryPath.equals( destinationRoot ) && !entryPath.startsWith( destinationRoot + File.separator ) ) {
            throw new IOException( "Entry is outside of the target dir: " + entry.getName() );
        }
    	
        // A directory entry only creates its folder, which may already exist, and writes no data.
        if ( entry.isDirectory() ) {
            createDir( new File( destination, entry.getName() ) );
            return;
        }
        
        File outputFile = new File( destination, entry.getName() );
        // Parent folders are created here too, because a file entry can come before its directory
        // entry or have none at all.
        if ( !outputFile.getParentFile().exists() ) {
        	createDir( outputFile.getParentFile() );
        }
        
        //  If the file already exists we checked whether the size matches so we'll only overwrite this 
        //  file if overwrite is true...
        if ( outputFile.exists() && outputFile.length() == entry.getSize() && !overwrite ) 
		{
			// getSize returns -1 when the archive does not record the size, so such a file never
			// matches and is always rewritten.
			return;
		}
        
        BufferedInputStream inputStream = new BufferedInputStream( zipfile.getInputStream( entry ) );
        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream( new FileOutputStream( outputFile ) );

            // Copies in 128 KiB chunks; read returns -1 at the end of the entry, which ends the
            // loop.
            byte[] bytes = new byte[ 128*1024 ];
            for ( int c=inputStream.read(bytes); c > -1 ; c=inputStream.read( bytes ) ) {
                outputStream.write( bytes, 0, c );
            }
        }
        finally {
            // outputStream stays null if the FileOutputStream could not be opened, and then only
            // the input stream is closed.
            if ( outputStream != null ) {
                outputStream.flush();
                outputStream.close();
            }
            inputStream.close();
        }        
        
    }
    

    
    
    private void createDir( File dir ) 
    {
    	Logger.d( TAG, "createDir( %s )", dir.getName() );
        if( dir.exists() ) {
            return;
        }
        
        // An existing directory is accepted. If mkdirs fails, a RuntimeException is thrown, which
        // doInBackground also catches and reports as a failure.
        if( !dir.mkdirs() ) {
            throw new RuntimeException( "Can not create dir " + dir );
        }
        
    }	
	
	
	private IExtensionContext	_extContext;
	private String				_sourcePath;
	private String				_destinationPath;
	private boolean				_overwrite;
	
}
