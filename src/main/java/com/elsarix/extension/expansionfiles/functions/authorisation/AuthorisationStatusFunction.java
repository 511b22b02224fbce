/*
 * Returns the controller's authorisation status string to the runtime, or "unknown" when the
 * context's v flag is false. Any failure, including a context that is not an
 * ExpansionFilesContext, is passed to Errors and the call returns null.
 */
package com.elsarix.extension.expansionfiles.functions.authorisation;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.expansionfiles.ExpansionFilesContext;
import com.elsarix.extension.expansionfiles.utils.Errors;
import com.elsarix.extension.expansionfiles.utils.Logger;

public class AuthorisationStatusFunction implements FREFunction 
{
	@Override
	public FREObject call( FREContext context, FREObject[] args ) 
	{
		FREObject fre = null;
		try 
		{
			ExpansionFilesContext extensionContext = (ExpansionFilesContext) context;
			
			// This default is the value sent whenever v is false, and in that case the controller
			// is never created or asked.
			String status = "unknown";
			if (extensionContext.v)
			{
				status = extensionContext.controller().authorisationStatus();
				Logger.d( "AuthorisationStatusFunction", "status=%s", status );
			}
			
			fre = FREObject.newObject( status );
			
		} 
		catch (Exception e) 
		{
			Errors.handleException( e );
		}					
		return fre;
	}	
	
}
