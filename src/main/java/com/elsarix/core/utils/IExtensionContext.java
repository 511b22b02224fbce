package com.elsarix.core.utils;

import android.app.Activity;

/**
 * What the extensions' workers need of their context: the host's activity, and a way to send an
 * event to ActionScript.
 */
public interface IExtensionContext
{
	Activity getActivity();

	void dispatchEvent( String eventCode, String event );
}
