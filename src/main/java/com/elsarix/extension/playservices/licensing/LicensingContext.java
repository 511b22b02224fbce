/*
 * Serves as the native-extension context for the Play licensing extension. It maps five runtime
 * function names to their FREFunction objects and creates a single PlayLicensingController on
 * first use. It forwards activity results, lifecycle states and configuration changes from the AIR
 * activity wrapper to that controller. Listeners are registered on construction and removed in
 * dispose, which also disposes the controller. Events are sent to the runtime asynchronously
 * through dispatchEvent.
 */
package com.elsarix.extension.playservices.licensing;

import android.content.Intent;
import android.content.res.Configuration;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.playservices.licensing.controller.PlayLicensingController;
import com.elsarix.extension.playservices.licensing.functions.CheckAccessFunction;
import com.elsarix.extension.playservices.licensing.functions.ImplementationFunction;
import com.elsarix.extension.playservices.licensing.functions.IsSupportedFunction;
import com.elsarix.extension.playservices.licensing.functions.SetupFunction;
import com.elsarix.extension.playservices.licensing.functions.VersionFunction;

import java.util.HashMap;
import java.util.Map;

public class LicensingContext extends FREContext implements IExtensionContext, ActivityResultCallback, StateChangeCallback
{
	public static final String TAG				= "LicensingContext";
	public static final String VERSION			= "1.0";
	public static final String IMPLEMENTATION	= "Android";

	
	public LicensingContext()
	{		
		// Because listeners are registered in the constructor, callbacks can arrive before the
		// controller exists; each handler checks for null and ignores them until then.
		_aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();	
		_aaw.addActivityResultListener( this );
		_aaw.addActivityStateChangeListner( this );
		
	}
	
	@Override
	public void dispose() 
	{
		if (_aaw != null)
		{
			_aaw.removeActivityResultListener( this );
			_aaw.removeActivityStateChangeListner( this );
			_aaw = null;
		}
		if (_controller != null)
		{
			_controller.dispose();
			_controller = null;
		}
	}	
	
	
	@Override
	public Map<String, FREFunction> getFunctions() 
	{
		// A new map and new function objects are built on every call.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		
		functionMap.put( "isSupported", 		new IsSupportedFunction() );
		functionMap.put( "version", 			new VersionFunction() );
		functionMap.put( "implementation", 		new ImplementationFunction() );		
		
		functionMap.put( "setup",				new SetupFunction() );
		functionMap.put( "checkAccess", 		new CheckAccessFunction() );
		
		return functionMap;
	}
	
	
	public PlayLicensingController controller()
	{
		// The controller is created on first use. Lifecycle events before that are dropped, and a
		// call after dispose creates a fresh controller.
		if (_controller == null)
		{
			_controller = new PlayLicensingController( this );
		}
		return _controller;
	}	
	
	
	/////////////////////////////////////////////////////////////////////
	//	ActivityResultCallback / StateChangeCallback
	//
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) 
	{		
		if (_controller != null)
		{
			_controller.onActivityResult( requestCode, resultCode, data );
		}
	}	
		
	@Override
	public void onActivityStateChanged( AndroidActivityWrapper.ActivityState state ) 
	{
		if (_controller != null)
		{
			// Any state not listed falls to default and is ignored.
			switch (state)
			{					
				case STARTED: _controller.onStart();		break;
				case STOPPED: _controller.onStop();			break;
				case PAUSED:  _controller.onPause();		break;
				case RESTARTED: _controller.onRestart();  	break;
				case DESTROYED: _controller.onDestroy();  	break;
				case RESUMED: _controller.onResume();  		break;
				default: break;
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration configuration) 
	{
		if (_controller != null)
		{
			_controller.onConfigurationChanged( configuration );
		}
	}
	
	
	//////////////////////////////////////////////////////
	//	EVENTS
	//
	
	@Override
	public void dispatchEvent( String eventCode, String event )
	{
		try
		{
			// Any exception from the asynchronous dispatch is caught and discarded, so callers
			// never see a failed dispatch.
			this.dispatchStatusEventAsync( eventCode, event );	
		}
		catch (Exception e)
		{	
		}		
	}
	
	
	/**
	 * Null until controller() is first called, and null again after dispose.
	 */
	private PlayLicensingController 	_controller = null;
	
	private AndroidActivityWrapper	_aaw;
	
}
