package com.talrero.blaze.bom;

import com.wm.data.IData;

/**
 * An IS document handed to the rules engine: the document's name, its values, and whether it
 * came from a record reference (the name is then the referenced document type's).
 */
public class ISDocument {
	private final String name;
	private final IData values;
	private final boolean recordReference;

	public ISDocument(String name, IData values, boolean recordReference) {
		this.name = name;
		this.values = values;
		this.recordReference = recordReference;
	}

	public IData getValues() {
		return values;
	}
}
