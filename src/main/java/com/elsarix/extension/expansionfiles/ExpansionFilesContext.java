/*
 * Serves as the AIR context of the expansion-files extension: getFunctions maps the names
 * ActionScript calls to function objects, and those functions reach the permission controller, the
 * OBB utilities and the zip utilities through the accessors below. Each helper is built on first
 * use, then shared until dispose drops it. The helpers receive this context as their
 * IExtensionContext, so their results come back to ActionScript through dispatchEvent.
 */
package com.elsarix.extension.expansionfiles;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.expansionfiles.controller.ExpansionFilesController;
import com.elsarix.extension.expansionfiles.functions.IsSupportedFunction;
import com.elsarix.extension.expansionfiles.functions.authorisation.AuthorisationStatusFunction;
import com.elsarix.extension.expansionfiles.functions.obbutils.MountFunction;
import com.elsarix.extension.expansionfiles.functions.ziputils.UnzipFunction;
import com.elsarix.extension.expansionfiles.obbutils.OBBUtils;
import com.elsarix.extension.expansionfiles.ziputils.ZipUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Expansion files context: exposes the functions below and creates the controller and the
 * utilities on first use.
 */
public class ExpansionFilesContext extends FREContext implements IExtensionContext
{
	/**
	 * The application-key check: the functions behind it do nothing while it is false.
	 */
	public boolean v = false;


	@Override
	public Map<String, FREFunction> getFunctions()
	{
		// A new map, with new function objects, is built on every call; the keys are the exact
		// names the ActionScript side calls by.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		functionMap.put( "isSupported", 			new IsSupportedFunction() );
		functionMap.put( "authorisationStatus", 	new AuthorisationStatusFunction() );
		functionMap.put( "mount", 					new MountFunction() );
		functionMap.put( "unzip", 					new UnzipFunction() );

		return functionMap;
	}


	public ExpansionFilesController controller()
	{
		// The same instance is returned on every later call until dispose clears the field.
		if (_controller == null)
		{
			_controller = new ExpansionFilesController( this );
		}
		return _controller;
	}


	public OBBUtils obbUtils()
	{
		if (_obbUtils == null)
		{
			_obbUtils = new OBBUtils( this );
		}
		return _obbUtils;
	}


	public ZipUtils zipUtils()
	{
		if (_zipUtils == null)
		{
			_zipUtils = new ZipUtils( this );
		}
		return _zipUtils;
	}


	@Override
	public void dispose()
	{
		// Only the OBB utilities get a dispose call before being dropped; the controller and zip
		// utilities are just released, and the next accessor call builds new ones.
		if (_obbUtils != null)
		{
			_obbUtils.dispose();
			_obbUtils = null;
		}
		_controller = null;
		_zipUtils = null;
	}


	@Override
	public void dispatchEvent( String eventCode, String event )
	{
		// Any exception thrown by the dispatch is caught and dropped, so it never reaches the
		// helper that sent the event.
		try
		{
			this.dispatchStatusEventAsync( eventCode, event );
		}
		catch (Exception e)
		{
		}
	}


	private ExpansionFilesController	_controller = null;
	private OBBUtils					_obbUtils = null;
	private ZipUtils					_zipUtils = null;

}
