package com.talrero.blaze.bom;

import com.wm.app.b2b.client.ServiceException;

import java.util.List;

/**
 * Access to the Integration Server for building the rules object model: connecting,
 * disconnecting and describing a document type's properties.
 */
public interface ISCommonUtils {
	public void connect() throws ServiceException;

	public void disconnect();

	/**
	 * The properties of the named document type, or null when there is no such document.
	 */
	public List<ISDocumentProperty> getDocumentProperties(String docName);
}
