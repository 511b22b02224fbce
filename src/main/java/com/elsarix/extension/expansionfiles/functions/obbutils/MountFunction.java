/*
 * Builds an ExpansionFile from the first argument's type, fileVersion and fileSize properties and
 * asks the context's OBB helper to mount it, with an optional key taken from the second argument.
 * The helper's boolean result is returned; when v is false the result is false, and any exception
 * yields null.
 */
package com.elsarix.extension.expansionfiles.functions.obbutils;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.expansionfiles.ExpansionFilesContext;
import com.elsarix.extension.expansionfiles.model.ExpansionFile;
import com.elsarix.extension.expansionfiles.utils.Errors;

public class MountFunction implements FREFunction 
{
	
	@Override
	public FREObject call( FREContext context, FREObject[] args ) 
	{
		FREObject fre = null;
		
		try 
		{		
			ExpansionFilesContext extensionContext = (ExpansionFilesContext) context;
			
			boolean success = false;
			if (extensionContext.v)
			{
				// Only a type string equal to "main" sets the first flag to true; any other string
				// gives false.
				ExpansionFile file = new ExpansionFile(
					args[0].getProperty( "type" ).getAsString().equals( "main" ),
					args[0].getProperty( "fileVersion" ).getAsInt(),
					args[0].getProperty( "fileSize" ).getAsInt()
				);
				
				// A null second argument passes a null key to mount, which StorageManager treats
				// as no key.
				String key = args[1]==null ? null : args[1].getAsString();
				
				success = extensionContext.obbUtils().mount( file, key );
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
