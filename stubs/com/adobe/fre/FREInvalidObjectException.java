// Stand-in for the AIR runtime's Java API (com.adobe.fre): not AIR itself.
package com.adobe.fre;

public class FREInvalidObjectException extends Exception {
	public FREInvalidObjectException(String message) {
		super(message);
	}
}
