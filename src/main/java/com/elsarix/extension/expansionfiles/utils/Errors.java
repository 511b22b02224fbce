/*
 * Logs exceptions under TAG with their stack trace; the overload taking a context ignores it and
 * logs the same way.
 */
package com.elsarix.extension.expansionfiles.utils;

import android.util.Log;

import com.adobe.fre.FREContext;

public class Errors
{
	public static final String TAG = "ExpansionFiles";


	public static void handleException( Exception e )
	{
		Log.e( TAG, "Exception: " + e, e );
	}


	public static void handleException( FREContext context, Exception e )
	{
		handleException( e );
	}
}
