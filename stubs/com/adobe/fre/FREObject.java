// Stand-in for the AIR runtime's Java API (com.adobe.fre): not AIR itself. An FREObject holds an
// int, a Number, a Boolean, a String, or, made with new FREObject(), an AS3 Object with properties.
package com.adobe.fre;

import java.util.HashMap;
import java.util.Map;

public class FREObject {
	private final Object value;
	private final Map<String, FREObject> properties = new HashMap<String, FREObject>();

	/** An empty AS3 Object. */
	public FREObject() {
		this(null);
	}

	FREObject(Object value) {
		this.value = value;
	}

	public static FREObject newObject(int value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(double value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(String value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
		return as(Integer.class);
	}

	public double getAsDouble() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
		return as(Number.class).doubleValue();
	}

	public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
		return as(Boolean.class);
	}

	public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
		return as(String.class);
	}

	/** The named property, or null where the object has none. */
	public FREObject getProperty(String name) throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
		return properties.get(name);
	}

	public void setProperty(String name, FREObject propertyValue) throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
		properties.put(name, propertyValue);
	}

	private <T> T as(Class<T> type) throws FRETypeMismatchException {
		if (!type.isInstance(value)) {
			throw new FRETypeMismatchException("not a " + type.getSimpleName() + ": " + this);
		}
		return type.cast(value);
	}

	@Override
	public String toString() {
		return value != null ? value.toString() : properties.toString();
	}
}
