package com.talrero.ruleservice.util;

import com.talrero.ruleservice.blaze.BlazeRuleService;
import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.Query;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Provides utility functions for the Integration Server
 * use from blaze plug-in
 * 
 */

public class ISUtils
{
  Query query;
  Namespace ns;
  Context context;
  
  /**
   * Only this constructor creates the Query. With the no-argument constructor, query stays null,
   * so every method that goes through query needs this one.
   */
  public ISUtils(Context context)
  {
	  this.context = context;
	  query = new Query(this.context);
	  ns = com.wm.app.b2b.server.ns.Namespace.current();
  }
  /**
   * Constructor
   */
  public ISUtils()
  {		
	ns = com.wm.app.b2b.server.ns.Namespace.current();
  }

  /**
   * Get the specified package if it exists
   * @param pkgName name of the package
   * @return {@link NSPackage}
   * @throws ServiceException
   */
  public NSPackage getPackage(String pkgName) throws ServiceException
  {
	 
	  return ns.getPackage(pkgName);
  }
  
  /**
   * create the specified package
   * @param pkgName package to create
   * @return {@link NSPackage}
   * @throws ServiceException
   */
  public NSPackage createPackage(String pkgName) throws ServiceException
  {
     NSPackage result = null;
     // An existing package is returned as is, without being created, activated or reloaded.
     result = getPackage(pkgName);
	  
     if(result == null)
     {
        IData inparams = IDataFactory.create();
        ValuesEmulator.put(inparams, "package", pkgName);

        // Create, then activate, then reload. The package is looked up again only after all three,
        // and it can still be null if one of them did not take effect.
        invoke("wm.server.packages", "packageCreate", inparams);
        invoke("wm.server.packages", "packageActivate", inparams);
        invoke("wm.server.packages", "packageReload", inparams);

        result = getPackage(pkgName);
     }
     return result;
  }
  
  /**
   * create the specified interface
   * @param pkg package in which the interface is created
   * @param name name of the interface
   * @return {@link NSInterface}
   * @throws ServiceException
   */
  public NSInterface createInterface(NSPackage pkg, NSName name) throws ServiceException
  {
      return query.createInterface(pkg,name);
  }
    
  public NSService createRuleService(com.wm.app.b2b.server.Package pkg, NSName name) throws ServiceException
  {
	  return new BlazeRuleService(pkg,name,new Values());
  }
  
  public Namespace getNamespace() throws ServiceException
  {
	return query.getNamespace();
  }

  /**
   * Null means either that the node is absent or that the lookup failed.
   */
  public NSNode getNode(NSName nsn)  {
	try { 
	 return query.getNode(nsn);
	} catch(Exception e)
	{
		return null;
	}
  }

  /**
   * Failures reach the caller as a ServiceException. The cache is cleared only after a successful
   * change.
   */
  public void makeNode(NSNode nsn) throws ServiceException 	{
      try {
  		query.makeNode(nsn);
  		query.clearCache();
      } catch(Exception e)
  	{
  		throw new ServiceException(e);
  	}	
  }
  
  public void putNode(NSNode nsn) throws ServiceException 	{
	  try {
		query.putNode(nsn,false);
		query.clearCache();
	  } catch(Exception e)
	  {
		  throw new ServiceException(e);
	  }	
  }

  public void copyNode(NSService newService, NSPackage pkg, NSName name) {
	try {
		query.copyNode(newService, pkg, name);
		query.clearCache();
	} catch(Exception e) {
		//best effort update just eat the error
		e.printStackTrace();
	}
  }
  
  /**
   * A failure here reaches the caller as a ServiceException carrying only the message.
   */
  public void deleteNode(NSNode nsn) throws ServiceException 	{
      try {
		query.deleteNode(nsn);
		query.clearCache();
      } catch(Exception e)
	{
		throw new ServiceException(e.getMessage());
	}	
  }

	public NSTrigger createTrigger(NSPackage pkg, NSName nsName) throws ServiceException {
      
		NSTrigger trigger = null;
		
		try {
			trigger = query.createTrigger(pkg, nsName);
		} catch(Exception e) {
			return null;
		}
	  
		return trigger;
	}
	
	// moves the node into the given package; errors are ignored
  public void moveNode(NSNode node, NSPackage pkg, NSName name, boolean overwrite) {
	try {
		query.moveNode(node, pkg, name, overwrite);
	} catch(Exception e) {
		//do nothing
	}
  }

	public NSRecord createNSRecord(NSPackage pkg, NSName name) throws ServiceException 	{
		try {
			NSRecord record = new NSRecord(getNamespace());
			record.setNSName(name);
			record.setPackage(pkg);
			
			return record;
		} catch(Exception e)
		{
			throw new ServiceException(e.getMessage());
		}	
	}
	
  public NSNode[] getNodes(NSPackage pkg) 
  {
	  try {
		  return query.getNodes(pkg);
	  } catch(com.wm.app.b2b.client.ServiceException e) {
		e.printStackTrace();
	  }
	  return null;
  }
	
  public NSNode[] getNodeStubs(NSInterface nsInterface,NSPackage pkg, NSType[] types) 
  {
	// short pause before requesting the node stubs
	try {
		// An interrupt during the pause is printed, and the method returns null without requesting
		// stubs.
		Thread.sleep(50);
		return query.getNodeStubs(nsInterface,pkg,types);
	}catch(com.wm.app.b2b.client.ServiceException e){
		e.printStackTrace();
	}catch(InterruptedException ie){
		ie.printStackTrace();
	}
	return null;
  }
  
  public void clearCache()
  {	  
  	query.clearCache();
  }

  /**
   * Get Version of webMethodsIS from wm.dev.util:getSystemAttributes
   * @return String containing the version
   * @throws ServiceException
   */
  public String getVersionFromServer() throws ServiceException
  {
	  IData pipeline = IDataFactory.create();
	  IData output = invoke("wm.dev.util", "getSystemAttributes", pipeline);
	  IDataCursor outputCursor = output.getCursor();
		String version = null;
		if (outputCursor.first("Version")){
			String versionBuild = (String) outputCursor.getValue();
			// Keeps the trimmed text before the first '(', so "9.0 (Build 12)" gives "9.0". A value
			// without '(' is kept whole. Without a Version key the method returns null.
			int paren = versionBuild.indexOf('(');
			version = versionBuild.substring(0,paren < 0 ? versionBuild.length() : paren).trim();
			
		}
	return version;
  }  
  
  /**
   * utility function to invoke a service in the namespace
   * @param folder The folder of the service
   * @param service The name of the service
   * @param input Pipeline for the service
   * @return IData BasePipeline object
   * @throws ServiceException
   */
  public IData invoke(String folder, String service, IData input) throws ServiceException
  {
	  BaseService iService = com.wm.app.b2b.server.ns.Namespace.getService( NSName.create(folder, service));
	  IData output;
	  try {
		  // Any failure of the call is wrapped in a ServiceException.
		  output = ns.invoke(iService, input);
	  } catch(Exception e) {
		throw new ServiceException(e);
	  }
	  return output;
  }
  
  public NSRecord getRecord(NSName nsName) 
    {
  	try {
  		// Only the client ServiceException is caught. A node that is not a record raises
  		// ClassCastException.
  		return (NSRecord)query.getNode(nsName);
  	} catch (com.wm.app.b2b.client.ServiceException e) {
  		return null;
  	}
    }
  
  public NSService getService(NSName nsName) 
    {
  	try {
  		// Every exception, including a node of another type, yields null.
  		return (NSService)query.getNode(nsName);
  	} catch (Exception e) {
  		return null;
  	}
    }
  
  // this should query the services inside this instance
  public IData getDocType(String typeId) throws Exception{
	  
	  try {
		  IData pipeline = IDataFactory.create();
		  ValuesEmulator.put(pipeline, "typeId", typeId);
		  
		  // Invokes wm.tn.doctype:view with typeId, reads "type" as an IDataCodable and returns
		  // its "Attributes". A missing value at any step surfaces as an Exception carrying only
		  // the text of the original.
		  return (IData) ValuesEmulator.get(((IDataCodable) ValuesEmulator.get(getNamespace().invoke(getService(NSName.create("wm.tn.doctype", "view")), pipeline), "type")).getIData(),"Attributes");
	  }
	  catch(Exception e){
		  throw new Exception(e.toString());
	  }
  }
  
  private static final String PACKAGES_KEY = "packages";
  private static final String NAME_KEY = "name";

  /**
   * Lists the installed packages; returns an empty package list on failure.
   * @return pipeline holding the package list
   */
  public IData getPackageList(){
	  IData output = null;
	  try {
		  // On failure the result still holds an empty "packages" array, so callers loop over
		  // nothing instead of meeting null.
		  output = invoke("wm.server.packages", "packageList", null);
	} catch (Exception e) {			
		e.printStackTrace();
		output = IDataFactory.create();
		ValuesEmulator.put(output, PACKAGES_KEY, new IData[]{});
	}
	  
	  return output;
  
  }
  
  // only enabled, non-system packages are searched for document types
  private boolean isSuitablePackageForDoctypeUse(com.wm.app.b2b.server.Package pkg) {
	  	boolean isSuitable = false;
		
	  	Manifest manifest = pkg.getManifest();
		
	 	// System packages and disabled packages are never searched.
	 	if (!manifest.isSystemPkg() && manifest.isEnabled()) {
	 		isSuitable = true;
	 	}
		
	 	return isSuitable;
  }
  
  public List<String> getDocumentTypeList() {
	  List<String> documentTypes = new ArrayList<String>();
	  
	  // An exception anywhere ends the scan, for example a listed name that getPackage no longer
	  // resolves. The names gathered so far are still sorted and returned.
	  try {
		  IData wmPackagesList = getPackageList();
		  IDataCursor iPackageListCursor = wmPackagesList.getCursor();
		  
		  if(iPackageListCursor != null) {
			  
			  if(iPackageListCursor.first(PACKAGES_KEY)) {
				  
				  IData[] packagesList = (IData[]) iPackageListCursor.getValue();
				  
				  for(IData currentIData: packagesList){
					  IDataCursor iDataCursor = currentIData.getCursor();
					  
					  com.wm.app.b2b.server.Package currentPackage = null;
					  
					  if(iDataCursor.first(NAME_KEY)) {
						  currentPackage = (com.wm.app.b2b.server.Package) getPackage((String)iDataCursor.getValue());
						  
						  if(isSuitablePackageForDoctypeUse(currentPackage)) {
							  
							  Vector nodes = ((com.wm.app.b2b.server.ns.Namespace) ns).getNodes(currentPackage);
							  
							  Iterator iter = nodes.iterator();
							  
							  while(iter.hasNext()) {
								  NSNode nsNode = (NSNode) iter.next();
								  // Only record nodes are listed, each by its full namespace name.
								  if(nsNode.getNodeTypeObj().equals(NSRecord.TYPE)){
									  documentTypes.add(nsNode.getNSName().toString());
								  }
							  }
						  }
					  }
					  
					  iDataCursor.destroy();
					  iDataCursor = null;
				  }
			  }
		  
		  }
		  if(iPackageListCursor != null) {  
			  iPackageListCursor.destroy();
			  iPackageListCursor = null;
		  }
		  
	} catch (Exception e) {
		e.printStackTrace();
	}
	  // Case-insensitive order, so "a.Doc" sorts before "B.doc" even though plain compareTo puts
	  // 'B' first.
	  Collections.sort(documentTypes,new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
			return o1.compareToIgnoreCase(o2);
		}

	});
	  return documentTypes;
  }
  
}
