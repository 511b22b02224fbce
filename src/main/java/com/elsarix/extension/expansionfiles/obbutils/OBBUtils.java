/*
 * Mounts, unmounts and queries Android OBB expansion files through the system StorageManager,
 * resolving each ExpansionFile to its raw path through the extension context's activity. mount and
 * unmount register this object as the listener, so their asynchronous results arrive in
 * onObbStateChange. That handler rebuilds the ExpansionFile from the path and dispatches an
 * "obb:state:changed" event. The only state is the extension context given to the constructor.
 */
package com.elsarix.extension.expansionfiles.obbutils;

import android.content.Context;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.expansionfiles.model.ExpansionFile;
import com.elsarix.extension.expansionfiles.obbutils.events.OBBUtilsEvent;
import com.elsarix.extension.expansionfiles.utils.Errors;
import com.elsarix.extension.expansionfiles.utils.Logger;

import java.io.File;

public class OBBUtils extends OnObbStateChangeListener
{
	
	private static final String TAG = OBBUtils.class.getSimpleName();
	
				
	public OBBUtils( IExtensionContext context )
	{
		_extContext = context;
	}

				
	///////////////////////////////////////////////////////////
	//  FUNCTIONS  
	//
		
	public boolean isMounted( ExpansionFile file ) 
	{
		Logger.d( TAG, "isMounted( %s )", ExpansionFile.getFilenameForExpansionFile( _extContext.getActivity(), file )  );	
		
		// isMounted, getMountedPath, mount and unmount all key the StorageManager on this raw
		// path, so one file must resolve to the same string in each of them.
		String path = ExpansionFile.getRawpathForExpansionFile( _extContext.getActivity(), file );		
		
		Context ctx = _extContext.getActivity().getApplicationContext();
		
		StorageManager storageManager = (StorageManager) ctx.getSystemService( Context.STORAGE_SERVICE );
		return storageManager.isObbMounted( path );
	}
	
	
	public String getMountedPath( ExpansionFile file )
	{
		Logger.d( TAG, "getMountedPath( %s )", ExpansionFile.getFilenameForExpansionFile( _extContext.getActivity(), file )  );	
		
		String path = ExpansionFile.getRawpathForExpansionFile( _extContext.getActivity(), file );		
		
		Context ctx = _extContext.getActivity().getApplicationContext();
		
		StorageManager storageManager = (StorageManager) ctx.getSystemService( Context.STORAGE_SERVICE );
		// Returns the directory where the mounted contents can be read, or null when the file is
		// not mounted.
		return storageManager.getMountedObbPath( path );
	}
	
	
	public boolean mount( ExpansionFile file, String key ) 
	{
		Logger.d( TAG, "mount( %s, %s )",
				ExpansionFile.getFilenameForExpansionFile( _extContext.getActivity(), file ),
				key==null? "null" : key
				);
		
		String path = ExpansionFile.getRawpathForExpansionFile( _extContext.getActivity(), file );

		// The existence check lets mount return false without calling the StorageManager when the
		// OBB file is absent.
		File obbFile = new File( path );		
		if ( obbFile.exists() ) {
			
			// A file that is already mounted is skipped and reported as false, so false from mount
			// does not always mean a failure.
			if ( !isMounted( file ) ) {
				
				Context ctx = _extContext.getActivity().getApplicationContext();					
				StorageManager storageManager = (StorageManager) ctx.getSystemService( Context.STORAGE_SERVICE );
				// The returned boolean only says whether the request was queued; the final mounted
				// or error state arrives later in onObbStateChange.
				return storageManager.mountObb( path, key, this );
				
			} else {
				
				Logger.d( TAG, "mount(): FILE ALREADY MOUNTED" );
				
			}			
		} else {
			
			Logger.d( TAG, "mount(): OBB FILE DOES NOT EXIST" );
			
		}
				
		return false;
	}
	
	
	public boolean unmount( ExpansionFile file, boolean force ) 
	{
		Logger.d( TAG, "unmount( %s, %b )",  
				ExpansionFile.getFilenameForExpansionFile( _extContext.getActivity(), file ),
				force
				);
		
		// Only a file that is currently mounted is unmounted; otherwise false is returned without
		// calling the StorageManager.
		if ( isMounted( file ) ) {
			
			String path = ExpansionFile.getRawpathForExpansionFile( _extContext.getActivity(), file );
			
			Context ctx = _extContext.getActivity().getApplicationContext();
			
			StorageManager storageManager = (StorageManager) ctx.getSystemService( Context.STORAGE_SERVICE );
			// force asks the system to unmount even while the contents are in use; the outcome is
			// again reported through onObbStateChange.
			return storageManager.unmountObb( path, force, this );
					
		}
		
		return false;
	}
	

	public void dispose()
	{
		
	}	
		
	
	////////////////////////////////////////////////////
	//  EVENT HANDLERS
	//
	
	//
	// OnObbStateChangeListener
	//
	
	@Override
	public void onObbStateChange( String path, final int state ) 
	{
		Logger.d( TAG, "onObbStateChange( %s, %d )", path, state );
		try
		{
			ExpansionFile file = ExpansionFile.fromPath( path );
			// state is an OnObbStateChangeListener constant, such as MOUNTED or
			// ERROR_COULD_NOT_MOUNT, and it is formatted together with the file into the event
			// payload.
			_extContext.dispatchEvent( 
					"obb:state:changed", 
					OBBUtilsEvent.formatStateForEvent( file, state )
					);
		}
		catch (Exception e) {
			// Failures are routed to Errors so that a path that cannot be parsed does not throw
			// back into the system callback.
			Errors.handleException( e );
		}
		
	}
		
	
	////////////////////////////////////////////////////////
	//  INTERNALS
	//
	
	private IExtensionContext	_extContext;
	
}
