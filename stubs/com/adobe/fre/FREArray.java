// Stand-in for the AIR runtime's Java API (com.adobe.fre): not AIR itself. An AS3 Array.
package com.adobe.fre;

import java.util.Arrays;

public class FREArray extends FREObject {
	private final FREObject[] elements;

	/** Built by the host from the elements that it passes. */
	public FREArray(FREObject... elements) {
		this.elements = elements.clone();
	}

	public long getLength() throws FREInvalidObjectException, FREWrongThreadException {
		return elements.length;
	}

	public FREObject getObjectAt(long index) throws FREInvalidObjectException, FREWrongThreadException {
		return elements[(int) index];
	}

	@Override
	public String toString() {
		return Arrays.toString(elements);
	}
}
