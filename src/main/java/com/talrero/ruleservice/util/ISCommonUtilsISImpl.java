/*
 * Implements ISCommonUtils inside the Integration Server: connect and disconnect do nothing, and
 * lookups go through the current Namespace. getDocumentProperties fetches a document type by name
 * through the wm.server.ns:getNode service and turns its fields into ISDocumentProperty objects,
 * recursing into nested records. Fields with a content type are reported as objects with a wrapper
 * type taken from ISDocumentTypeProvider's mappings. Each property built is also put into
 * ISDocumentTypeProvider's shared property-type map under its scrubbed field name, so every call
 * adds to that shared state.
 */
package com.talrero.ruleservice.util;

import com.talrero.blaze.bom.ISCommonUtils;
import com.talrero.blaze.bom.ISDocumentProperty;
import com.talrero.blaze.bom.ISDocumentTypeProvider;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.schema.ContentType;

import java.util.ArrayList;
import java.util.List;

/**
 * ISCommonUtilsISImpl.java
 *
 * This class is concerned with methods that will be used to connect, 
 * disconnect, and building the proper hiearchical structures and getting data 
 * from Integration Server.
 */
public class ISCommonUtilsISImpl implements ISCommonUtils {

	/*
	 * (non-Javadoc)
	 * @see com.talrero.blaze.bom.ISCommonUtils#connect()
	 */
	public void connect() throws ServiceException {
		// NO OP
	}

	/*
	 * (non-Javadoc)
	 * @see com.talrero.blaze.bom.ISCommonUtils#disconnect()
	 */
	public void disconnect() {
		// NO OP
	}

	/**
	 * Returns null when the lookup yields no "node" entry; if the invoke throws, the trace is
	 * printed and inputData remains the request, which holds only "name", so the result is again
	 * null.
	 */
	public List<ISDocumentProperty> getDocumentProperties(String docName){

    	NSField[] fields = null;
    	
		Namespace ns = Namespace.current();
		
		//build the input doc
        IData inputData = IDataFactory.create();
		ValuesEmulator.put(inputData,"name", docName);
		BaseService service = Namespace.getService(NSName.create("wm.server.ns", "getNode"));
		
		try {
			inputData = ns.invoke(service, inputData);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		IDataCursor cursor = inputData.getCursor();
		if (cursor.first("node")){
			// The cast expects the named node to be a record; any other node type raises
			// ClassCastException.
			NSRecord r = (NSRecord) cursor.getValue();
			fields = r.getFields();
		}
		cursor.destroy();
		return getRecordProperties(fields);
	}
	
	/**
	 * Builds one property per field, defaulting to type name "string"; a null field array gives
	 * null rather than an empty list.
	 */
	private List<ISDocumentProperty> getRecordProperties(NSField[] fields){
    	List<ISDocumentProperty> properties = null;
    	String name;
    	int type, fieldDimension;
    	NSRecord rtp;
    	NSField field;
    	String typeName, cType = null, rTarget=null;
    	List<ISDocumentProperty> rProperties = null;
    	boolean isContentField = false;
		
		if (fields != null){
    		properties = new ArrayList<ISDocumentProperty>();
			for (int i = 0; i < fields.length; ++i){
				// Resets the per-field values so a previous field's content type, target or nested
				// list cannot carry over.
				isContentField = false;
				field = fields[i];
				cType = null;
				rTarget = null;
				name = field.getName();
				type = field.getType();
				typeName = "string";
				fieldDimension = field.getDimensions();
				rProperties = null;
				
				//content fields are mapped to a wrapper type
				ContentType contentType = field.getContentType();
				IData data = null;
				if (contentType != null){
					data = contentType.getAsData();
					// A content type whose data holds minInclusive takes its wrapper from the
					// primitive-type mapping; any other content type is looked up by its
					// upper-cased name, and a hit forces FIELD_OBJECT so the switch labels it
					// "object" and keeps cType.
					if (isCustomContent(data)){
						type = NSField.FIELD_OBJECT;
						cType = getWrapperTypeForCustomContent(data);
						// If no wrapper is found, type is still FIELD_OBJECT but isContentField
						// stays false, so the switch replaces cType with the field's own Java
						// wrapper type string.
						if (cType != null)
							isContentField = true;
					}
					else{
						String checkForCustomWrapperType = ISDocumentTypeProvider.getContentTypeMapping().get(contentType.getName().toUpperCase());
						if (checkForCustomWrapperType != null){
							isContentField = true;
							type = NSField.FIELD_OBJECT;
							cType = checkForCustomWrapperType;
						}
					}
						

				}
				//end content field check
				
		    	switch (type){
					// Record fields recurse into their children; for example a record with two
					// plain string children gives type "record" with a nested list of two "string"
					// properties.
					case NSField.FIELD_RECORD:
						rtp = (NSRecord)field;
						rProperties = getRecordProperties(rtp.getFields());
						typeName = "record";
						break;
					case NSField.FIELD_OBJECT:
						typeName ="object";
						if (!isContentField)
							cType = field.getJavaWrapperTypeString();
						break;
					// Record references keep only the target's full name and are not expanded.
					case NSField.FIELD_RECORDREF:
						rTarget = ((NSRecordRef)field).getTargetName().getFullName();
						typeName = "recref";
						break;
		    	}
				
			    name = ISDocumentTypeProvider.scrubProperties(name);
				// The property keeps the field's own name, while the shared map below is keyed by
				// the scrubbed name.
				ISDocumentProperty idp = new ISDocumentProperty(field.getName(), typeName, cType, rTarget, fieldDimension, rProperties);
				properties.add(idp);
				
				ISDocumentTypeProvider.getPropTypeMapping().put(name, idp);
			}
		}
			
		return properties;
	}
	
	
	
	// private method to identify whether a field is an IS content field for
	// temporal and wrapper types
	private boolean isCustomContent(IData data) {
		// True only when the content type data contains a minInclusive entry.
		boolean flag = false;
		IDataCursor cursor = data.getCursor();
		if (cursor.first("minInclusive")) {
			flag = true;
		}
		cursor.destroy();
		return flag;
	}

	// private method to obtain the content type name for a custom field
	private String getWrapperTypeForCustomContent(IData data) {
		String wrapperType = null;
		IDataCursor cursor = data.getCursor();
		if (cursor.first("minInclusive")) {
			// minInclusive holds nested data whose primitiveType is a numeric string; a
			// non-numeric value makes Integer.valueOf throw NumberFormatException, and a code
			// absent from the mapping leaves the result null.
			IData minInclusive = (IData) cursor.getValue();
			IDataCursor cursor2 = minInclusive.getCursor();
			if (cursor2.first("primitiveType")) {
				String primitiveType = (String) cursor2.getValue();
				Integer intVal = Integer.valueOf(primitiveType);
				String typeVal = ISDocumentTypeProvider.getCustomContentTypeMapping().get(intVal);
				if (typeVal != null)
					wrapperType = typeVal;
			}
			cursor2.destroy();
		}
		cursor.destroy();
		return wrapperType;
	}
}
