/*
 * Entry point that AIR loads: every createContext call, whatever the context type, returns a new
 * ExpansionFilesContext, while initialize and dispose only log under TAG.
 */
package com.elsarix.extension.expansionfiles;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ExpansionFilesExtension implements FREExtension
{
	public static final String TAG = "ExpansionFilesExtension";

	@Override
	public FREContext createContext( String contextType )
	{
		Log.i( TAG, "createContext" );
		return new ExpansionFilesContext();
	}

	@Override
	public void dispose()
	{
		Log.i( TAG, "dispose" );
	}

	@Override
	public void initialize()
	{
		Log.i( TAG, "initialize" );
	}
}
