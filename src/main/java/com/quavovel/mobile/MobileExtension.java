/*
 * Serves as the entry point the AIR runtime uses for this native extension: each createContext
 * call returns a new MobileExtensionContext, whatever the context type, and the other two
 * lifecycle calls only log.
 */
package com.quavovel.mobile;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class MobileExtension implements FREExtension{
	@Override
	public FREContext createContext(String contextType) {
		Log.i("ControllerExtension", "createContext");
		return new MobileExtensionContext();
	}

	@Override
	public void dispose() {
		Log.i("ControllerExtension", "dispose");
	}

	@Override
	public void initialize() {
		Log.i("ControllerExtension", "initialize");
	}	
}
