// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves: the members
// that the extensions call, and what a host needs to drive them. Not AIR itself.
package com.adobe.fre;

/** The class that the host loads first: initialize, then createContext, then dispose at the end. */
public interface FREExtension {
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
