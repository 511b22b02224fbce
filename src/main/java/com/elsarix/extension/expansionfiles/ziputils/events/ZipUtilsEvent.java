/*
 * Packs the two paths of an unzip and a message into the JSON string an unzip status event
 * carries; the key order in that text is not fixed.
 */
package com.elsarix.extension.expansionfiles.ziputils.events;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ZipUtilsEvent
{
	public static String formatForEvent( String sourcePath, String destinationPath, String message )
	{
		Map<String, Object> event = new HashMap<String, Object>();
		event.put( "sourcePath", sourcePath );
		event.put( "destinationPath", destinationPath );
		event.put( "message", message );
		return new JSONObject( event ).toString();
	}
}
