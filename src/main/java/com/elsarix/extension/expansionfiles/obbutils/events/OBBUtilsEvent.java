/*
 * Packs an expansion file and an OBB state code into the JSON string that an OBB status event
 * carries.
 */
package com.elsarix.extension.expansionfiles.obbutils.events;

import com.elsarix.extension.expansionfiles.model.ExpansionFile;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class OBBUtilsEvent
{
	/**
	 * The file, under the names that MountFunction reads, and its OnObbStateChangeListener state.
	 */
	public static String formatStateForEvent( ExpansionFile file, int state )
	{
		// Built from a HashMap, so the order of keys in the JSON text is not fixed; readers must
		// look keys up by name.
		Map<String, Object> event = new HashMap<String, Object>();
		event.put( "type", file.type() );
		event.put( "fileVersion", file.fileVersion );
		event.put( "fileSize", file.fileSize );
		event.put( "state", state );
		return new JSONObject( event ).toString();
	}
}
