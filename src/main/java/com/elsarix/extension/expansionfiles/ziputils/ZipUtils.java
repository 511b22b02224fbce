package com.elsarix.extension.expansionfiles.ziputils;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.expansionfiles.ziputils.tasks.UnzipTask;

public class ZipUtils
{
	public ZipUtils( IExtensionContext context )
	{
		_extContext = context;
	}


	/**
	 * Starts the extraction in the background; its end is reported by an event.
	 */
	public boolean unzip( String sourcePath, String destinationPath, boolean overwrite )
	{
		new UnzipTask( sourcePath, destinationPath, overwrite, _extContext ).execute();
		return true;
	}


	private IExtensionContext	_extContext;

}
