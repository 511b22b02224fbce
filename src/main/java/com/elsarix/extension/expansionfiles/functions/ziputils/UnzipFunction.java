/*
 * Reads a source path, a destination path and an overwrite flag from the three arguments and
 * passes them to the context's zip helper, returning its boolean result. When v is false nothing
 * is unzipped and false is returned.
 */
package com.elsarix.extension.expansionfiles.functions.ziputils;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.expansionfiles.ExpansionFilesContext;
import com.elsarix.extension.expansionfiles.utils.Errors;

public class UnzipFunction implements FREFunction 
{

	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		FREObject fre = null;
		try
		{
			ExpansionFilesContext extensionContext = (ExpansionFilesContext) context;
			
			boolean success = false;
			if (extensionContext.v)
			{
				String sourcePath = args[0].getAsString();
				String destinationPath = args[1].getAsString();
				// All three arguments are required: a missing or wrongly typed one throws, the
				// exception goes to Errors and the function returns null.
				boolean overwrite = args[2].getAsBool();
				
				success = extensionContext.zipUtils().unzip( sourcePath, destinationPath, overwrite );
			}
						
			fre = FREObject.newObject( success );			
		}
		catch (Exception e)
		{
			Errors.handleException( e );
		}		
		return fre;
	}

}
