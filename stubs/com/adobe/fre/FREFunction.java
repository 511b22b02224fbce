// Stand-in for the AIR runtime's Java API (com.adobe.fre): not AIR itself.
package com.adobe.fre;

/** A function that the host calls by its name in FREContext.getFunctions(). */
public interface FREFunction {
	FREObject call(FREContext context, FREObject[] args);
}
