/*
 * Turns the runtime permission check for reading external storage into the string ActionScript
 * receives, asking the host's activity through the extension context.
 */
package com.elsarix.extension.expansionfiles.controller;

import android.Manifest;
import android.content.pm.PackageManager;

import com.elsarix.core.utils.IExtensionContext;

/**
 * Answers whether the application may read the expansion files on external storage.
 */
public class ExpansionFilesController
{
	public ExpansionFilesController( IExtensionContext context )
	{
		_extContext = context;
	}


	public String authorisationStatus()
	{
		// Needs an activity already set on the context; checkSelfPermission exists on Activity
		// from API level 23 on.
		int result = _extContext.getActivity().checkSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE );
		return result == PackageManager.PERMISSION_GRANTED ? "authorised" : "denied";
	}


	private IExtensionContext	_extContext;

}
