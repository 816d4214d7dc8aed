package com.talrero.blaze.bom;

import java.util.List;

/**
 * One property of an IS document type: its name, type name ("string", "record", "recref" or
 * "object"), Java wrapper type, referenced document type, dimensions and nested properties.
 */
public class ISDocumentProperty {
	private final String name;
	private final String typeName;
	private final String wrapperType;
	private final String target;
	private final int dimensions;
	private final List<ISDocumentProperty> properties;

	public ISDocumentProperty(String name, String typeName, String wrapperType, String target, int dimensions,
			List<ISDocumentProperty> properties) {
		this.name = name;
		this.typeName = typeName;
		this.wrapperType = wrapperType;
		this.target = target;
		this.dimensions = dimensions;
		this.properties = properties;
	}

	public String getName() {
		return name;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getWrapperType() {
		return wrapperType;
	}

	public String getTarget() {
		return target;
	}

	public int getDimensions() {
		return dimensions;
	}

	public List<ISDocumentProperty> getProperties() {
		return properties;
	}
}
