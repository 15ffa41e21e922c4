/*
 * Converter that returns its input unchanged, available only through the shared INSTANCE because
 * the constructor is private.
 */
package rus.sketchpad.storage.impl;

import rus.sketchpad.storage.Converter;

public class IdentityObjectTransformer implements Converter {
	public static final IdentityObjectTransformer INSTANCE = new IdentityObjectTransformer();

	private IdentityObjectTransformer() {
	}

	public Object convert(Object input) {
		return input;
	}
}
