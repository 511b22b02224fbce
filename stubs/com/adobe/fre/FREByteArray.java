// Stand-in for the AIR runtime's Java API (com.adobe.fre): not AIR itself. An AS3 ByteArray whose
// bytes Java reads and writes between acquire and release.
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FREByteArray extends FREObject {
	private byte[] bytes = new byte[0];
	private boolean acquired;

	public static FREByteArray newByteArray() throws FREWrongThreadException {
		return new FREByteArray();
	}

	public void acquire() throws FREInvalidObjectException, FREWrongThreadException {
		acquired = true;
	}

	/** A buffer over the array's own bytes; only valid while acquired. */
	public ByteBuffer getBytes() throws FREInvalidObjectException, FREWrongThreadException {
		if (!acquired) {
			throw new FREInvalidObjectException("ByteArray not acquired");
		}
		return ByteBuffer.wrap(bytes);
	}

	public void release() throws FREInvalidObjectException, FREWrongThreadException {
		acquired = false;
	}

	/** As in AS3, setting "length" resizes the array, keeping the bytes that fit. */
	@Override
	public void setProperty(String name, FREObject propertyValue) throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
		if ("length".equals(name)) {
			bytes = Arrays.copyOf(bytes, propertyValue.getAsInt());
		} else {
			super.setProperty(name, propertyValue);
		}
	}

	@Override
	public String toString() {
		return Arrays.toString(bytes);
	}
}
