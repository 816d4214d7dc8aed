package com.talrero.blaze.bom;

/**
 * A wrapper that the rules engine hands back around a document.
 */
public interface AdapterDocument {
	/**
	 * The wrapped object.
	 */
	public Object getImplementation();
}
