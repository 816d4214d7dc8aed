/*
 * Services that run rules on stateless rule servers, caching one server per name in a static map
 * so later calls reuse it. mapSimpleInputs builds an ordered ruleArgs array from the pipeline,
 * which invokeRule reads. Along the way, lists and documents become Vector and ISDocument values
 * shaped by the calling service's input signature. invokeRule loads or reuses the named server,
 * invokes an entry point, and turns ISDocument and Vector results back into IData and arrays.
 * resetService resets an entry point on a cached server, and shutdownRuleServer shuts down one or
 * all cached servers and drops them from the cache.
 */
package wm;

import com.blazesoft.server.base.NdServer;
import com.blazesoft.server.base.NdServerException;
import com.blazesoft.server.config.NdServerConfig;
import com.blazesoft.server.config.NdServerConfigLoader;
import com.blazesoft.server.deploy.NdStatelessServer;
import com.blazesoft.server.local.NdLocalServerException;
import com.blazesoft.server.local.NdLocalServerRuntimeException;
import com.talrero.blaze.bom.AdapterDocument;
import com.talrero.blaze.bom.ISDocument;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.BasicData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ISMemDataImpl;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

//--- Title: blaze
//--- Description: blaze

public final class blaze
{
    static final blaze _instance = new blaze();
    /**
     * Searched for inside exception messages to tell license failures apart from other errors.
     */
    static String LICENSE_CHECK_FAILED = "License check failed for product NdDeployment";
	
	/**
	 * Keyed by the pipeline's server name and shared by all calls for the life of the class; a
	 * server stays cached until shutdownRuleServer removes it.
	 */
	static Map<String, NdServer> servers = Collections.synchronizedMap(new HashMap<String, NdServer>());
	
	static blaze _newInstance() { return new blaze(); }
	
	static blaze _cast(Object o) { return (blaze)o; }
	
	public static final void invokeRule (IData pipeline)throws ServiceException
	{
		// --- <<IS-START(invokeRule)>> ---
		// [i] field:0:required server
		// [i] field:0:required serverConfig
		// [i] field:0:required entryPointId
		// [i] field:1:required ruleArgs
		// [o] field:0:required result
		
		IDataCursor cursor = pipeline.getCursor();
		try
		{
			// The calling service's package decides which config directory the server file is read
			// from.
			String pkgName = Service.getCallingService().getPackage().getName();
			cursor.first("server");
			String serverName = (String)cursor.getValue();
			// Each input is removed once read, so of these inputs only result is left in the
			// pipeline.
			cursor.delete();
			cursor.first("serverConfig");
			String serverConfig = (String)cursor.getValue();
			cursor.delete();
			NdStatelessServer rbs = null;
			// A cached name ignores serverConfig entirely; the file is read only the first time a
			// name is seen.
			if(servers.containsKey(serverName)){
				rbs = (NdStatelessServer)servers.get(serverName);
			}
			else {
				String configDirPath = String.valueOf(Server.getResources().getPackageConfigDir(pkgName));
				// For example, a directory of /pkg/config and a serverConfig of rules.server give
				// /pkg/config/rules.server.
				String configFilePath = configDirPath +
																	File.separator +
																	serverConfig;
				// Rejects names that resolve outside the package config directory, such as
				// ../other/rules.server.
				if(!isInsideDirectory(configDirPath, configFilePath)) {
					throw new ServiceException("Invalid server config: " + serverConfig);
				}
				log("server file name: " + configFilePath);
				NdServerConfigLoader loader = NdServerConfigLoader.getDefaultServerConfigLoader();
				log("got loader");
				NdServerConfig config = loader.load(configFilePath);
				log("got config");
				rbs = NdStatelessServer.createStatelessServer(config);
				synchronized(servers) {
					servers.put(serverName, rbs);
				}
				log("got server");
			}
			
			cursor.first("entryPointId");
			String entryPointId = (String)cursor.getValue();
			cursor.delete();
			
			cursor.first("ruleArgs");
			Object[] ruleArgs = (Object[])cursor.getValue();
			cursor.delete();
			
			Object result = rbs.invokeService(serverName, entryPointId, null, ruleArgs);
			
			// Only a top-level ISDocument or Vector is converted; any other result goes into the
			// pipeline as returned.
			if(result instanceof ISDocument) {
				result = blaze.transformISDocumentToIData((ISDocument)result);
			} else if(result instanceof Vector) {
				result = blaze.transformVectorToArray((Vector)result);
			}
			
			cursor.insertAfter("result", result);
		}
		catch (Exception e)
		{
			// License failures become a RuntimeException carrying an installation hint, not a
			// ServiceException.
			if(e.getMessage() != null && e.getMessage().indexOf(LICENSE_CHECK_FAILED) != -1) {
				throw new RuntimeException("Please make sure Blaze license key is installed correctly on IS server\n" + e.getMessage(), e);
			}
			e.printStackTrace();
			throw new ServiceException(e);
		}
		finally {
			cursor.destroy();
		}
		// --- <<IS-END>> ---

                
	}



	public static final void mapSimpleInputs (IData pipeline)throws ServiceException
	{
		// --- <<IS-START(mapSimpleInputs)>> ---
		// [i] field:0:required * 
		
		IDataCursor pc0 = null;
		IDataCursor pc = null;
		try
		{
			// paramNames is read from a deep copy, but parameter values come from the live
			// pipeline. Their nested documents are rewritten in place by the transforms below.
			pc0 = IDataUtil.deepClone(pipeline).getCursor();
			
			pc = pipeline.getCursor();
			ArrayList ruleArgs = new ArrayList();
			
			// Removed from the live pipeline so the name list itself never becomes a rule
			// argument.
			if(pc.first("paramNames")) {
				pc.delete();
			}	
			
			if(pc0.first("paramNames")) {
				String[] paramNames = (String[])pc0.getValue();
				pc0.delete();
				
				Object paramValue = null;
				for(int i = 0; i < paramNames.length; i++) {
					log("param: " + paramNames[i]);
					if(pc.first(paramNames[i])) {
						paramValue = pc.getValue();
						log(" value: " + paramValue);
						
						// Arrays become Vectors and documents become ISDocuments, both guided by
						// the calling service's input field of the same name. Other values pass
						// through unchanged.
						if(paramValue != null && paramValue.getClass().isArray()) {
							paramValue = transformArrayToVector(paramNames[i], (Object[])paramValue);
						} else if(paramValue instanceof ISMemDataImpl ||
								paramValue instanceof BasicData ||
								paramValue instanceof Values) {
							paramValue = transformIDataToISDocument(paramNames[i], (IData)paramValue);
						}
						
						ruleArgs.add(paramValue);
					} else {
						// A missing parameter still takes a null slot, as one with a null value
						// does, so rule arguments stay in the same position as paramNames.
						ruleArgs.add(null);
					}
				}
			}
			
			// With no paramNames this inserts an empty array. An exception in the block skips
			// this insert and fails the service.
			pc.insertAfter("ruleArgs", ruleArgs.toArray());
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new ServiceException(e);
		}
		finally {
			if(pc0 != null) pc0.destroy();
			if(pc != null) pc.destroy();
		}
		// --- <<IS-END>> ---

                
	}



	public static final void resetService (IData pipeline)throws ServiceException
	{
		// --- <<IS-START(resetService)>> ---
		// [i] field:0:required entrypoint
		// [i] field:0:required server
		IDataCursor pipelineCursor = pipeline.getCursor();
		try {
			String entrypoint = null;
			// A missing entrypoint is passed to the reset as null.
			if(pipelineCursor.first("entrypoint")) {
				entrypoint = (String)pipelineCursor.getValue();
				log("resetService entrypoint: " + entrypoint);
			}
			String serverName = null;
			if(pipelineCursor.first("server")) {
				serverName = (String)pipelineCursor.getValue();
				log("resetService server: " + serverName);
			}
			NdStatelessServer rbs = null;
			// An unknown or absent server name leaves everything unchanged. Reset errors fail the
			// service.
			if(servers.containsKey(serverName)){
				rbs = (NdStatelessServer)servers.get(serverName);
				log("got server " + serverName);
				try {
					rbs.resetService(entrypoint);
					log("reset service " + entrypoint);
				}
				catch(NdLocalServerException e) {
					e.printStackTrace();
					throw new ServiceException(e);
				}
				catch(NdLocalServerRuntimeException e) {
					e.printStackTrace();
					throw new ServiceException(e);
				}
			}
		} finally {
			pipelineCursor.destroy();
		}
		// --- <<IS-END>> ---

                
	}



	public static final void shutdownRuleServer (IData pipeline)throws ServiceException
	{
		// --- <<IS-START(shutdownRuleServer)>> ---
		// [i] field:0:required ruleServer
		
		String serverName = null;
		IDataCursor pc = pipeline.getCursor();
		if(pc.first("ruleServer")) {
			serverName = (String)pc.getValue();
			log("ruleServer name: " + serverName);
		}
		// The cursor is released before any shutdown, so the pipeline is not touched afterwards.
		pc.destroy();
		
		if(serverName != null) {
			if(servers.containsKey(serverName)) {
				NdStatelessServer rbs = (NdStatelessServer)servers.get(serverName);
				try {
					// A failed shutdown is only printed: the server stays cached and the service
					// still succeeds.
					rbs.shutdown();
					servers.remove(serverName);
				} catch (NdServerException nse) {
					nse.printStackTrace();
				}
			}
		}
		else {
			// Without a name, every cached server is shut down and, as with a name, removed once its
			// shutdown succeeds. A failure on one does not stop the others.
			Collection<NdServer> rbss = new ArrayList<NdServer>(servers.values());
			for(NdServer server : rbss) {
				NdStatelessServer rbs = (NdStatelessServer)server;
				try {
					rbs.shutdown();
					servers.values().remove(server);
				} catch (NdServerException nse) {
					nse.printStackTrace();
				}
			}
		}
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	private static boolean isInsideDirectory(String dir, String path) throws IOException {
		// Canonical paths resolve ".." and links before comparing. The trailing separator keeps
		// /a/conf from matching /a/config2/x.
		String base = new File(dir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	private static NSField getSignatureFieldDef(String fieldName) {
		// The top of the call stack is the running service and the element below it is its caller,
		// so field definitions come from the caller's input signature. At least two entries must
		// be on the stack.
		Stack callStack = InvokeState.getCurrentState().getCallStack();
		NSService svcDef = (NSService) callStack.elementAt(callStack.size() - 2);
		
		log(" service is " + svcDef.getNSName());
		
		// Yields null when the caller's signature has no field with this name.
		return svcDef.getSignature().getInput().getFieldByName(fieldName);
	}
	
	private static Object transformArrayToVector(String fieldName, Object[] array) {
		log(" transformArrayToVector - get field: " + fieldName);
		return transformArrayToVector(getSignatureFieldDef(fieldName), array);
	}
	
	/**
	 * The first element decides how every element is handled; an empty array gives an empty
	 * Vector. Nested arrays recurse with the same field definition.
	 */
	private static Object transformArrayToVector(NSField fieldDef, Object[] array) {
		log(" transformArrayToVector: " + fieldDef);
		Vector vec = new Vector();
		
		if(array.length > 0) {
			if(array[0] instanceof ISMemDataImpl || array[0] instanceof BasicData ||
					array[0] instanceof Values) {
				for(Object obj : array) {
					vec.add(transformIDataToISDocument(fieldDef, (IData)obj));
				}
			} else if(array[0].getClass().isArray()) {
				for(Object obj : array) {
					vec.add(transformArrayToVector(fieldDef, (Object[])obj));
				}
			} else {
				// simple values
				for(Object obj : array) {
					vec.add(obj);
				}
			}
		}
		
		return vec;
	}
	
	/**
	 * Null or empty input gives null rather than an empty array. Inner Vectors are converted
	 * recursively and cast to String[], giving a String[][].
	 */
	private static Object[] transformVectorToArray(Vector vec) {
		if(vec == null || vec.isEmpty()) {
			return null;
		}
		
		Object obj = vec.elementAt(0);
		if(obj instanceof ISDocument) {
			ArrayList idArray = new ArrayList();
			for(ISDocument doc : (Vector<ISDocument>)vec) {
				idArray.add(transformISDocumentToIData(doc));
			}
			return idArray.toArray(new IData[]{});
		} else if(obj instanceof Vector) {
			ArrayList vArray = new ArrayList();
			for(Vector v : (Vector<Vector>)vec) {
				vArray.add((String[])transformVectorToArray(v));
			}
			return vArray.toArray(new String[][]{});
		} else {
			// The array type follows the first element's class, e.g. a Vector holding "a" and "b"
			// becomes String[]{"a","b"}.
			return vec.toArray((Object[])Array.newInstance(vec.elementAt(0).getClass(), 0));
		}
	}
	
	private static Object transformIDataToISDocument(String fieldName, IData idata) {
		log(" transformIDataToISDocument - get field: " + fieldName);
		return transformIDataToISDocument(getSignatureFieldDef(fieldName), idata);
	}
	
	/**
	 * A record reference has its fields looked up by target name, once per document, and gives an
	 * ISDocument flagged true. An inline record uses its own fields and gives one flagged false.
	 * Any other definition, including null, returns null. Nested values are replaced inside idata
	 * itself.
	 */
	private static ISDocument transformIDataToISDocument(NSField fieldDef, IData idata) {
		log(" transformIDataToISDocument: " + fieldDef);
		ISDocument doc = null;
		if(fieldDef instanceof NSRecordRef) {
			String node_name = ((NSRecordRef)fieldDef).getTargetName().toString();
			NSField[] nsFields = null;
			
			IDataCursor cursor = idata.getCursor();
			while(cursor.next()) {
				Object value = cursor.getValue();
				if(value != null &&
						(value.getClass().isArray() ||
							value instanceof ISMemDataImpl ||
							value instanceof BasicData ||
							value instanceof Values)) {
					String name = cursor.getKey();
					NSField f = null;
					
					if(nsFields == null) {
						// look up the fields of the referenced document type
						IData rootNode = IDataFactory.create();
						ValuesEmulator.put(rootNode, "name", node_name);
						Namespace ns = Namespace.current();
						// On invoke failure the error is only printed, and rootNode keeps just the
						// name it was given, so no node key is found.
						BaseService getNodeService = Namespace.getService(NSName.create("wm.server.ns", "getNode"));
						try {
							rootNode = ns.invoke(getNodeService, rootNode);
						}
						catch(Exception e) {
							e.printStackTrace();
						}
						IDataCursor rcur = rootNode.getCursor();			
						if (rcur.first("node")) {
							NSRecord node = (NSRecord)rcur.getValue();
							nsFields = node.getFields();
						}
						rcur.destroy();
					}
					
					for(NSField field : nsFields) {
						// Nested values are matched to field definitions by name; no match leaves
						// f null for the recursive call.
						if(name.equals(field.getName())) {
							f = field;
							break;
						}
					}
							
					if(value instanceof ISMemDataImpl || value instanceof BasicData ||
							value instanceof Values) {
						cursor.setValue(transformIDataToISDocument(f, (IData)value));
					} else {
						cursor.setValue(transformArrayToVector(f, (Object[])value));
					}
				}
			}
			cursor.destroy();
			doc = new ISDocument(node_name, idata, true);
		} else if(fieldDef instanceof NSRecord) {
			NSRecord recDef = (NSRecord)fieldDef;
			String node_name = recDef.getName();
			
			IDataCursor cursor = idata.getCursor();
			NSField[] nsFields = null;
			while(cursor.next()) {
				Object value = cursor.getValue();
				if((value != null && value.getClass().isArray()) ||
						value instanceof ISMemDataImpl ||
						value instanceof BasicData ||
						value instanceof Values) {
					String name = cursor.getKey();
					NSField f = null;
					
					nsFields = recDef.getFields();
					for(NSField field : nsFields) {
						if(name.equals(field.getName())) {
							f = field;
							break;
						}
					}
							
					if(value instanceof ISMemDataImpl || value instanceof BasicData ||
							value instanceof Values) {
						cursor.setValue(transformIDataToISDocument(f, (IData)value));
					} else {
						cursor.setValue(transformArrayToVector(f, (Object[])value));
					}
				}
			}
			cursor.destroy();
			doc = new ISDocument(node_name, idata, false);
		}
		
		return doc;
	}
	
	private static IData transformISDocumentToIData(ISDocument doc) {
		// Conversions overwrite values inside the document's own IData, which is also what is
		// returned.
		IData idata = doc.getValues();
		
		IDataCursor cursor = idata.getCursor();
		try {
			while(cursor.next()) {
				Object obj = cursor.getValue();
				// An adapter document wrapping an ISDocument is replaced by the converted wrapped
				// document.
				if(obj instanceof AdapterDocument) {
					Object impl = ((AdapterDocument)obj).getImplementation();
					if(impl instanceof ISDocument) {
						cursor.setValue(transformISDocumentToIData((ISDocument)impl));
					}
				}
				if(obj instanceof ISDocument) {
					cursor.setValue(transformISDocumentToIData((ISDocument)obj));
				} else if(obj instanceof Vector) {
					// Vectors become arrays, and an empty Vector becomes null.
					cursor.setValue(transformVectorToArray((Vector)obj));
				}
			}
		}
		finally {
			cursor.destroy();
		}
		
		return idata;
	}
	
	private static void log(String msg) {
		JournalLogger.logDebugPlus(1, 9999, 0, msg);
	}
	// --- <<IS-END-SHARED>> ---
}
