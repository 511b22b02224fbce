/*
 * Debug logging with printf-style formatting; a format that doesn't match its arguments throws.
 */
package com.elsarix.extension.expansionfiles.utils;

import android.util.Log;

public class Logger
{
	public static void d( String tag, String format, Object... args )
	{
		Log.d( tag, String.format( format, args ) );
	}
}
