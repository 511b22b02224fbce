/*
 * Answers the extension's support query with a boolean true object; if the object cannot be
 * created on the calling thread, the error goes to the context and null is returned.
 */
package com.elsarix.extension.expansionfiles.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.elsarix.extension.expansionfiles.utils.Errors;

public class IsSupportedFunction implements FREFunction 
{
	
	@Override
	public FREObject call( FREContext context, FREObject[] args ) 
	{
		FREObject fre = null;
		try 
		{			
			fre = FREObject.newObject( true );
		} 
		catch (FREWrongThreadException e) 
		{
			Errors.handleException( context, e );
		}					
		return fre;
	}	
	
}
