/*
 * Deploys rule entry points as flow services inside a named package, backs up and restores such
 * packages as zip bytes, writes files into a package's config directory and keeps track of which
 * servers take part in rule distribution. Each public service reads its inputs from the IData
 * pipeline, writes its results back into it and rethrows failures as ServiceException. startup
 * sets the ACLs for these services, reads or creates rules.cnf, sets the static flag
 * isPubEventsToOptimize and registers or unregisters this server in the distribution table.
 * createService reads that flag to decide whether to publish KPI change events through
 * KpiPublisher, so the events only flow after startup has turned the flag on.
 */
package wm;

import com.talrero.blaze.deployer.WmDeployerUtils;
import com.talrero.ruleservice.blaze.BlazeRuleService;
import com.talrero.ruleservice.blaze.Constants;
import com.talrero.ruleservice.util.ISUtils;
import com.talrero.ruleservice.util.KpiPublisher;
import com.talrero.ruleservice.util.RuleDistDBAccess;
import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageReplicator;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSignature;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * All services are static, so the only state shared between calls is the class-level flag below,
 * and it is shared by every caller in the JVM.
 */
public final class ruleservice
{
    static final ruleservice _instance = new ruleservice();
    /**
     * Only startup changes this flag; it becomes true only when WmOptimize is loaded and
     * publishing the KPI definitions succeeds. In any other case startup sets it false or leaves
     * it unchanged.
     */
    private static boolean isPubEventsToOptimize = false;
    static ruleservice _newInstance() { return new ruleservice(); }
    static ruleservice _cast(Object o) { return (ruleservice)o; }

    // --- <<IS-START(createService)>> ---
    // @sigtype java 3.5
    // [i] field:0:required ISProjectName
    // [i] field:0:required blazeProject
    // [i] field:0:required blazeProjectFolder
    // [i] field:0:required blazeEntryPoint
    // [i] field:0:required toBeOverwritten
    // [i] field:0:required blazeDeploymentDescriptor
    // [i] field:0:required blazeServerName
    // [i] field:0:required blazeCompiledProject
    // [i] field:0:required blazeRepository
    // [i] field:1:required blazeInputList
    // [i] record:0:optional svc_sig
    // [i] record:0:optional flow
    // [i] field:0:optional blazeComment
    // [o] object:0:standalone ruleService
    public static final void createService (IData pipeline)
    	throws ServiceException
    {
    	// The outer catch turns every Throwable into a ServiceException that carries the cause.
    	// This includes the bare ServiceExceptions thrown for missing keys and any
    	// ClassCastException from a pipeline value of the wrong type.
    	try
    	{
    		// [i] field:0:required ISProjectName
    		// [i] field:0:required blazeProject
    		// [i] field:0:required blazeProjectFolder
    		// [i] field:0:required blazeEntryPoint
    		// [i] field:0:required toBeOverwritten
    		// [i] field:0:required blazeDeploymentDescriptor
    		// [i] field:0:required blazeServerName
    		// [i] field:0:required blazeCompiledProject
    		// [i] field:0:required blazeRepository
    		// [i] field:1:required blazeInputList
    		// [i] record:0:optional svc_sig
    		// [i] record:0:optional flow
    		// [i] field:0:optional blazeComment
    		// [o] object:0:standalone ruleService
    		ISUtils ut = new ISUtils();
    		com.wm.app.b2b.server.Package aPackage = null;
    		String isProjectName = null;
    		String blazeProject = null;
    		String blazeProjectFolder = null;
    		String blazeEntryPoint = null;
    		// The pipeline value must be a Boolean object, not the string "true", or the cast
    		// below fails and the call is rejected.
    		Boolean toBeOverwritten = false;
    		String blazeDeploymentDescriptor = null;
    		String blazeServerName = null;
    		String blazeCompiledProject = null;
    		String blazeRepository = null;
    		// Stays null when blazeInputList is absent, and that null is still inserted into the
    		// settings record passed to BlazeRuleService.
    		String[] blazeInputList = null;
    		IData svc_sig = null;
    		String blazeComment = null;
    		log("input pipeline: "+pipeline);
    		IDataCursor c = pipeline.getCursor();
    		try
    		{
    			// Each required key that is missing throws a ServiceException with no message, so
    			// the caller learns only that some input was absent, not which one.
    			if ( !c.first("ISProjectName") )
    			{
    				throw new ServiceException();
    			}
    			isProjectName = (String) c.getValue();
    			
    			if ( !c.first("blazeProject") )
    			{
    				throw new ServiceException();
    			}
    			blazeProject = (String) c.getValue();
                
                
                if ( !c.first("blazeProjectFolder") )
                {
                	throw new ServiceException();
                }
                blazeProjectFolder = (String) c.getValue();
                
                if ( !c.first("blazeEntryPoint") )
                {
                	throw new ServiceException();
                }
                blazeEntryPoint = (String) c.getValue();
    		
                if ( !c.first("toBeOverwritten") )
                {
                	throw new ServiceException();
                }
                toBeOverwritten = (Boolean) c.getValue();
                
                if ( !c.first("blazeDeploymentDescriptor") )
                {
                	throw new ServiceException();
                }
                blazeDeploymentDescriptor = (String) c.getValue();
                
                if ( !c.first("blazeServerName") )
                {
                	throw new ServiceException();
                }
                blazeServerName = (String) c.getValue();
                
                if ( !c.first("blazeCompiledProject") )
                {
                	throw new ServiceException();
                }
                blazeCompiledProject = (String) c.getValue();
                
                if ( !c.first("blazeRepository") )
                {
                	throw new ServiceException();
                }
                blazeRepository = (String) c.getValue();
                
                // Although the signature marks it required, this key is read as optional and no
                // error is raised when it is missing.
                if ( c.first("blazeInputList") )
                {
                	blazeInputList = (String[]) c.getValue();                	
                }
                
                 
                if (c.first("svc_sig"))
    			{
                    svc_sig = (IData) c.getValue();
    			} else
    			{
    				// When no svc_sig is passed, a signature built from null input and output
    				// records is used instead, so the settings record always gets an svc_sig
    				// entry.
    				svc_sig = new NSSignature(null, null).getAsData();
    			}
    			
                if (c.first("blazeComment"))
    			{
                    blazeComment = (String) c.getValue();
    			} 
       				
    			} finally
    			{
    				// The cursor is destroyed even when a missing key throws halfway through the
    				// reads.
    				c.destroy();
    			}
    		
    	    // The settings record that BlazeRuleService is built from; each insertAfter appends at
    	    // the cursor, so the keys keep the order written here.
    	    Values blazeValues = new Values();
    	    IDataCursor idcBlaze = blazeValues.getCursor();
    	    idcBlaze.insertAfter("blazeDeploymentDescriptor", blazeDeploymentDescriptor);
    	    idcBlaze.insertAfter("blazeServerName", blazeServerName);
    	    idcBlaze.insertAfter("blazeEntryPoint", blazeEntryPoint);
    	    idcBlaze.insertAfter("blazeCompiledProject", blazeCompiledProject);
    	    idcBlaze.insertAfter("blazeProject", blazeProject);
    	    idcBlaze.insertAfter("blazeProjectFolder", blazeProjectFolder);
    	    idcBlaze.insertAfter("blazeRepository", blazeRepository);	    
    	    idcBlaze.insertAfter("blazeInputList", blazeInputList);    	    
    	    idcBlaze.insertAfter("svc_sig", svc_sig);	 
    	    // An empty comment is left out entirely rather than stored as an empty string.
    	    if(blazeComment!=null && blazeComment.length() > 0)
    	    {
    	    	idcBlaze.insertAfter("blazeComment", blazeComment);
    	    }
    	    idcBlaze.destroy();
    		
    		// The created-or-updated event is sent before the package or the service exists, so a
    		// later failure in this method does not withdraw it.
    		if (isPubEventsToOptimize) {
				publishEventToOptimize(isProjectName, blazeEntryPoint, toBeOverwritten );
			}
    		
    	    log( "createService: about to create Package" );
    		// Example: ISProjectName "Loans" and blazeEntryPoint "score" give the package "Loans"
    		// and, below, the service name "Loans:score".
    		aPackage = ut.createPackage( isProjectName );

    		// create ruleservices
    		NSName serviceName = NSName.create(isProjectName + ":"
    				+ blazeEntryPoint);
    		log( "createService: about to create ruleservice" );
    		BlazeRuleService blazeService = new BlazeRuleService(aPackage, serviceName, blazeValues);
    	    log("node values: " + blazeService.getValues());
    	    
    	    log("about to registerFlowService");
    	    // The next three steps register the flow root with the server, write the node's values
    	    // as node.ndf into the package store and add the node to the running namespace.
    	    ServerAPI.registerFlowService(aPackage.getName(), serviceName,
    	            blazeService.getFlowRoot(), null);

    		log( "createService: about to addToNode" );
    		aPackage.getStore().addToNode(serviceName, "node.ndf",  blazeService.getValues());	
    		
    		
    		// Add the service to the running namespace
    		log( "createService: about to putNode" );
    		Namespace.current().putNode(blazeService, aPackage);
    		log( "createService: after putNode" );
    		
    	    // The BlazeRuleService object itself is returned in the pipeline, not just its name.
    	    ValuesEmulator.put(pipeline, "ruleService", blazeService);
    	    if (isPubEventsToOptimize) {
				// A second event with the deployed status follows the created-or-updated event
				// sent earlier, so one successful deployment publishes two events when the flag is
				// on.
				publishEventToOptimize(isProjectName, blazeEntryPoint, KpiPublisher.BLAZE_RULE_DEPLOYED);
    	    }
    	} catch (Throwable t)
    	{
    	    throw new ServiceException(t);
    	}

        // --- <<IS-END>> ---

    }
    
    /**
     * Maps the overwrite flag to a status code: true gives BLAZE_RULE_UPDATED and false gives
     * BLAZE_RULE_CREATED.
     */
    private static void publishEventToOptimize(String project, String entryPoint, boolean overwritten) {
    	int flag = overwritten ? KpiPublisher.BLAZE_RULE_UPDATED : KpiPublisher.BLAZE_RULE_CREATED;
    	publishEventToOptimize(project, entryPoint, flag);
    	
	}
    /**
     * Builds a two-entry map: the name as "project:entryPoint", such as "Loans:score", and the
     * status code as a decimal string. The map is published under the EVENTMAP definition name
     * through a new KpiPublisher.
     */
    private static void publishEventToOptimize(String project, String entryPoint, int flag) {
    	KpiPublisher kpi = new KpiPublisher();
    	Map<String, String> map = new HashMap<String, String>();
    	map.put(KpiPublisher.BLAZE_RULE_CHANGE_KPI_ATTR_NAME, project+":"+entryPoint);
    	map.put(KpiPublisher.BLAZE_RULE_CHANGE_KPI_ATTR_STATUS, Integer.toString(flag) );
    	kpi.publishEvent(KpiPublisher.DEFINITIONS.EVENTMAP.getName(), map);
		
	}
	/**
	 * Every log line in this class goes through this single debug journal call.
	 */
	private static void log(String message)
    {
    	JournalLogger.logDebugPlus( 1, 9999, 0, message );
    }

    /**
     * True only for one path segment: not empty, not "." or "..", with no slash or backslash, and
     * equal to its own File.getName. "MyPkg" passes, while "a/b" and ".." fail. A null name throws
     * NullPointerException, so callers must check for null first.
     */
    private static boolean isSingleName(String name)
    {
    	return name.length() > 0 && !".".equals(name) && !"..".equals(name)
    			&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
    			&& new File(name).getName().equals(name);
    }

    /**
     * Resolves both paths to canonical form and rejects a target that is the directory itself or
     * lies outside it. With dir "/cfg", "../x" resolves to "/x" and is rejected, "." equals the
     * base and is rejected, and "sub/f.txt" is accepted. Path.startsWith compares whole path
     * components, so "/cfgx" does not count as inside "/cfg".
     */
    private static void checkFileInDir(String dir, String name) throws ServiceException
    {
    	if (name == null) {
    		throw new ServiceException("File name must be specified");
    	}
    	try {
    		File base = new File(dir).getCanonicalFile();
    		File target = new File(base, name).getCanonicalFile();
    		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
    			throw new ServiceException("Invalid file name: " + name);
    		}
    	} catch (IOException e) {
    		throw new ServiceException(e);
    	}
    }

    /**
     * Zips the named package into the WmRules temp directory, returns the file's bytes as
     * zippedPackageBytes and deletes the zip.
     */
    public static final void backupRulesPackage (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(backupRulesPackage)>> ---
        // @sigtype java 3.5
        // [i] field:0:required packageName
        // [o] field:0:required zippedPackageBytes
        String packageName = ValuesEmulator.getString(pipeline, "packageName");
        
        // An unknown package returns without setting zippedPackageBytes and without an error, so
        // callers must treat a missing output as "nothing to back up".
        if (Namespace.current().getPackage(packageName)==null){
            return;
        }
        
        // The same temp directory is used by rollbackRulesPackage. A failed mkdir is only logged,
        // and the next steps still run.
        String packageBasePath = Server.getResources().getPackagePubDir("WmRules") + File.separator + "temp";
        File temp = new File(packageBasePath);
        boolean created = false;
        if ((!temp.exists()) && (!created)){
            created = temp.mkdir();
            if (!created){
                log("Failed to create directory " + temp.getAbsolutePath());
            }
        }

        //create package
        File newly_created_zip = new File(temp + File.separator  + packageName + ".zip");
        try {
            PackageReplicator.createPackageZip(packageName, newly_created_zip, null, null);
            ValuesEmulator.put(pipeline, "zippedPackageBytes", WmDeployerUtils.getFileAsByteArray(newly_created_zip));
        } catch (IOException e) {
            throw new ServiceException(e);
        }
        finally{
            // The finally block deletes the zip on success and on failure alike; a delete that
            // fails is only logged.
            if (  (newly_created_zip!=null) && newly_created_zip.exists()){
                if (!newly_created_zip.delete()){
                    log("Failed to create package " + newly_created_zip.getAbsolutePath());
                }
            }
        }

        
        // --- <<IS-END>> ---

                
    }



    /**
     * Returns the server ids stored in the distribution table; startup registers them in the form
     * "host:port".
     */
    public static final void getDistServers (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(getDistServers)>> ---
        // @sigtype java 3.5
        // [o] object:1:required serverList
        ValuesEmulator.put(pipeline, "serverList", new RuleDistDBAccess().getDistServers());
        // --- <<IS-END>> ---

                
    }



    /**
     * Writes the given zip bytes to a temp file named exactly as the package, installs and loads
     * that package, then calls blaze.shutdownRuleServer with ruleServer set to the package name.
     */
    public static final void rollbackRulesPackage (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(rollbackRulesPackage)>> ---
        // @sigtype java 3.5
        // [i] field:0:required zippedPackageBytes
        // [i] field:0:required packageName
        // [o] field:0:required result
        byte[] bytes = (byte[]) ValuesEmulator.get(pipeline, "zippedPackageBytes");
        String packageName = ValuesEmulator.getString(pipeline, "packageName");
        
        String packageBasePath = Server.getResources().getPackagePubDir("WmRules") + File.separator + "temp";
        File temp = new File(packageBasePath);
        boolean created = false;
        if ((!temp.exists()) && (!created)){
            created = temp.mkdir();
            if (!created){
                log("Failed to create directory " + temp.getAbsolutePath());
            }
        }
        
        // Rejects a null package name or one that would resolve outside the temp directory before
        // anything is written. The directory creation above has already run by then.
        checkFileInDir(packageBasePath, packageName);
        File installed_zip_package = new File(packageBasePath + File.separator  + packageName);
        try {
            OutputStream output = null;
            try{
                    // A missing zippedPackageBytes makes the write throw NullPointerException,
                    // which is not an IOException; it passes this catch and is wrapped by the
                    // outer catch(Exception).
                    output = new BufferedOutputStream(new FileOutputStream(installed_zip_package));
                    //write to file from the byte array
                    output.write( bytes );
            }
            catch(IOException e){
                throw new ServiceException(e);
            }
            finally{
                // Closing also flushes the buffered bytes, so an error at this point means the zip
                // may be incomplete, and it is reported as a failure.
                try {
                    if (output!=null){
                        output.close();
                    }
                } catch (IOException e) {
                    throw new ServiceException(e);
                }
            }
            
            //install package - installPackageZip(String packageName, File inputPkgZip)
            PackageReplicator.installPackageZip(packageName, installed_zip_package);
            PackageManager.loadPackage(packageName, true);
            // Builds the single-entry input, ruleServer = package name, that
            // blaze.shutdownRuleServer reads.
            IData inputIData = IDataFactory.create();
            IDataCursor rpCursor = inputIData.getCursor();
            try {
                rpCursor.insertAfter("ruleServer", packageName);
            }
            finally {
                rpCursor.destroy();
            }
            blaze.shutdownRuleServer(inputIData);
            log("Done rollingback rules package");
            // The temp file is deleted only after every step has succeeded; any exception skips
            // this, and the file stays in the temp directory.
            if ((installed_zip_package!=null) && installed_zip_package.exists()){
                if (!installed_zip_package.delete()){
                    log("Failed to delete file " + installed_zip_package.getAbsolutePath());
                }
            }
        }
        catch(IOException e){
            throw new ServiceException(e);
        }
        catch(Exception e){
            throw new ServiceException(e);
        }
        
        // Always "true" when reached, because every failure path above throws instead.
        ValuesEmulator.put(pipeline, "result", "true");
        // --- <<IS-END>> ---

                
    }



    /**
     * Writes fileContent as a file in the named package's config directory, creating the package
     * through ISUtils first. On a bad name or a write error it sets success to false and
     * errorMessage, and then also throws.
     */
    public static final void saveFileToConfig (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(saveFileToConfig)>> ---
        // @sigtype java 3.5
        // [i] field:0:required fileName
        // [i] field:0:required fileContent
        // [i] field:0:required package
        // [o] field:0:required success
        // [o] field:0:required errorMessage
    	
    	log( pipeline.toString() );
    	
    	String fileName = ValuesEmulator.getString(pipeline, "fileName");
    	byte[] fileContent = (byte[]) ValuesEmulator.get(pipeline, "fileContent");
    	String packageName = ValuesEmulator.getString(pipeline, "package");
    	
    	log("saveFileToConfig: about to check Package "+packageName);
    	// A null package name skips this check. Any other name must be a single path segment, so
    	// "../x" is refused before any package is created.
    	if (packageName != null && !isSingleName(packageName)) {
    		ValuesEmulator.put(pipeline, "success", false);
    		ValuesEmulator.put(pipeline, "errorMessage", "Invalid package name: " + packageName);
    		throw new ServiceException("Invalid package name: " + packageName);
    	}
    	ISUtils ut = new ISUtils();
    	// The package is created before its config directory is looked up, so the file path below
    	// is resolved only after the package exists.
    	ut.createPackage(packageName);
    	
    	String configDir = String.valueOf(Server.getResources().getPackageConfigDir(packageName));
    	String filename = configDir+File.separator+fileName;
    	
    	try {
    		// Rejects a null file name or one that escapes the config directory. The reason goes
    		// into errorMessage before the same exception is rethrown.
    		checkFileInDir(configDir, fileName);
    	} catch (ServiceException e) {
    		ValuesEmulator.put(pipeline, "success", false);
    		ValuesEmulator.put(pipeline, "errorMessage", e.getMessage());
    		throw e;
    	}
    	
    	log("file name: " + filename);
    	
    	FileOutputStream fileOutputStream = null;
    	
    	try {
    		// An existing file with the same name is overwritten. On success the stream is closed
    		// right after the write, and on error it is closed in the catch.
    		fileOutputStream = new FileOutputStream(filename);
    		fileOutputStream.write(fileContent);
    		fileOutputStream.close();
    		ValuesEmulator.put(pipeline, "success", true);
    		
		} catch (IOException e) {
			ValuesEmulator.put(pipeline, "success", false);
    		ValuesEmulator.put(pipeline, "errorMessage", e.getMessage());
			try {
				if (fileOutputStream!=null){
					fileOutputStream.close();
				}
			} catch (IOException e1) {
				// If closing fails in the error path, that close error is thrown in place of the
				// original write error, though errorMessage still holds the write error.
				throw new ServiceException(e1);
			}
			throw new ServiceException(e);
		}
    	
        // --- <<IS-END>> ---

                
    }



    public static final void getDocumentTypeList (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(getDocumentTypeList)>> ---
        // @sigtype java 3.5
        // [o] field:1:required documentTypes
    	ISUtils ut = new ISUtils();
        // The list from ISUtils is copied into a String array so the pipeline holds documentTypes
        // as a string list.
        String [] docList = ut.getDocumentTypeList().toArray(new String[0]);
        
        IDataCursor pipelineCursor = pipeline.getCursor();
        pipelineCursor.insertAfter("documentTypes", docList);
        pipelineCursor.destroy();
        
        // --- <<IS-END>> ---

                
    }



    /**
     * Sets up ACLs, rules.cnf and this server's distribution registration; any exception is
     * rethrown as ServiceException.
     */
    public static final void startup (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(startup)>> ---
        // @sigtype java 3.5
    	
		try {

			// Administrators definition
			Group adminGroup = UserManager.getGroup("Administrators");

			// BlazeRuleAdministrators definition
			Group[] myGroup = { adminGroup };

			// Makes sure the BLAZE_ADMIN_ACL group exists and that Administrators are in its allow
			// list.
			createACL(Constants.BLAZE_ADMIN_ACL, myGroup);

			// specify read and write aclgroup for wm.blaze and wm.ruleservice

			ACLManager.setReadAclGroup("wm.blaze", "Administrators");
			ACLManager.setWriteAclGroup("wm.blaze", "Administrators");
			ACLManager.setAclGroup("wm.blaze", "Internal");

			ACLManager.setReadAclGroup("wm.ruleservice", "Administrators");
			ACLManager.setWriteAclGroup("wm.ruleservice", "Administrators");
			ACLManager.setAclGroup("wm.ruleservice:backupRulesPackage",
					Constants.BLAZE_ADMIN_ACL);
			ACLManager.setAclGroup("wm.ruleservice:createService",
					Constants.BLAZE_ADMIN_ACL);
			ACLManager.setAclGroup("wm.ruleservice:getDistServers",
					Constants.BLAZE_ADMIN_ACL);
			ACLManager.setAclGroup("wm.ruleservice:rollbackRulesPackage",
					Constants.BLAZE_ADMIN_ACL);
			ACLManager.setAclGroup("wm.ruleservice:saveFileToConfig",
					Constants.BLAZE_ADMIN_ACL);
			ACLManager.setAclGroup("wm.ruleservice:unregisterServer",
					Constants.BLAZE_ADMIN_ACL);
			ACLManager.setAclGroup("wm.ruleservice:startup", "Internal");

			// The ACL settings are saved, then the read and write ACLs are also written to
			// aclread.cnf and aclwrite.cnf in the server conf directory.
			ACLManager.save();
			
			ACLManager.saveReadAcl(new File(Server.getConfDir(), "aclread.cnf"));
			ACLManager.saveWriteAcl(new File(Server.getConfDir(), "aclwrite.cnf"));
			
			String distKeyName = "wm.rules.distribute";
			String retryKeyName = "wm.rules.opt.conn.retry";
			String uploadKeyName = "wm.rules.opt.def.upload";
			
			File rulesCnfName = new File(Server.getResources()
					.getPackageConfigDir("WmRules"), "rules.cnf");
			Properties prop = new Properties();
			FileOutputStream out = null;
			FileInputStream in = null;
			// The port read here forms the second half of the server id, with "5555" passed as the
			// fallback value.
			String msrPort = Config.getProperty(
					"5555", "watt.server.port");
			String serverName = ServerAPI.getServerName();
			// A server name containing "localhost" is replaced by the machine's host name, so that
			// host "rules01" on port 5555 gives the id "rules01:5555".
			if (serverName.contains("localhost")) {
				serverName = InetAddress.getLocalHost().getHostName();
			}
			String serverId = serverName + ":" + msrPort;
			log("Server ID " + serverId);
			RuleDistDBAccess dbHelper = new RuleDistDBAccess();
			
			boolean wmOptInstalled = isWmOptimizeInstalled();
			
			if (!wmOptInstalled) {
				log("WmOptimize package is not available. KPI information for blaze rule will not be passed");
			}
			
			// For an existing rules.cnf, keys that are missing get defaults and the whole file is
			// rewritten. An absent upload key is stored as "false" and leaves the flag unchanged,
			// and "false" clears the flag. "true" is kept only when WmOptimize is installed and
			// publishing the definitions succeeds.
			if (rulesCnfName.exists()) {
				try {
					log(rulesCnfName.getAbsolutePath() + " file exists");
					in = new FileInputStream(rulesCnfName);
					prop.load(in);
					String distributeRules = (String) prop.get(distKeyName);
					log("distribute rules " + distributeRules);
					String retryPublish = (String) prop.get(retryKeyName);
					String publishEvents = (String) prop.get(uploadKeyName);
					// All values are already in prop when the output stream below truncates the
					// same file.
					in.close();
					out = new FileOutputStream(rulesCnfName);
					if (distributeRules == null) {
						prop.setProperty(distKeyName, "true");
					}
					if(retryPublish == null ) {
						prop.setProperty(retryKeyName, Integer.toString(KpiPublisher.DEFAULT_OPT_CONN_RETRY));
					}
					if(publishEvents == null) {
						prop.setProperty(uploadKeyName, "false");
					} else {
						boolean pubEventMap = Boolean.parseBoolean(publishEvents);
						if( pubEventMap) {
							KpiPublisher kpiPublisher = new KpiPublisher();
							// Publishing is tried only when WmOptimize is present, because &&
							// stops before publishDefinitions otherwise. The stored retry value
							// goes through parseRetryCount first.
							if (wmOptInstalled && kpiPublisher.publishDefinitions(KpiPublisher.parseRetryCount(retryPublish))) {
								prop.setProperty(uploadKeyName, "true");
								isPubEventsToOptimize = true;
							}else {
								prop.setProperty(uploadKeyName, "false");
								isPubEventsToOptimize = false;
							}
						}else {
							isPubEventsToOptimize = false;
						}
					}
					prop.store(out, "Rules configuration settings");
				} catch (IOException ex) {
					throw new ServiceException(ex);
				} finally {
					try {
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						throw new ServiceException(e);
					}
				}
			} else {
				// With no rules.cnf, a new file is written with distribution on, the default retry
				// count and upload set to "true" only when WmOptimize is present and publishing
				// the definitions succeeds.
				log("rules.cnf file doesn't exist");
				try {
					out = new FileOutputStream(rulesCnfName);
					prop.setProperty(distKeyName, "true");
					prop.setProperty(retryKeyName, Integer.toString(KpiPublisher.DEFAULT_OPT_CONN_RETRY));
					KpiPublisher kpiPublisher = new KpiPublisher();
					if (wmOptInstalled && kpiPublisher.publishDefinitions(KpiPublisher.DEFAULT_OPT_CONN_RETRY)) {
						prop.setProperty(uploadKeyName, "true");
						isPubEventsToOptimize = true;
					}else {
						prop.setProperty(uploadKeyName, "false");
						isPubEventsToOptimize = false;
					}
					prop.store(out, "Rules configuration settings");
				} catch (IOException e) {
					throw new ServiceException(e);
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						throw new ServiceException(e);
					}
				}
			}
			// The value is trimmed before parsing, so " TRUE " counts as true. Any value other
			// than "true", ignoring case, counts as false, and so does a null.
			String distrRules = (String)prop.get(distKeyName);
			boolean distributeRules = Boolean
					.parseBoolean(distrRules == null ? null :distrRules.trim());
			List<String> distServers = dbHelper.getDistServers();
			// When distributing, the server is inserted with the current time only if it is not
			// listed yet; when not distributing, it is removed only if listed. A null server list
			// skips both.
			if (distributeRules) {
				if (distServers != null) {
					if (!distServers.contains(serverId)) {
						log("registering server " + serverId
								+ " for rule distribution");
						Date now = new Date();
						Timestamp ts = new Timestamp(now.getTime());
						dbHelper.insert(serverId, ts);
					}

				}
			} else {
				if (distServers != null && distServers.contains(serverId)) {
					log("rule distribution set to " + distributeRules
							+ ". Unregistering " + serverId);
					dbHelper.delete(serverId);
				}

			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}
        // --- <<IS-END>> ---

                
    }



    /**
     * Parses the optional "retry" input with parseRetryCount and returns whether publishing the
     * KPI definitions succeeded as the boolean "result".
     */
    public static void publishKPIDefinitions (IData pipeline) throws ServiceException {
    	String retryPublish = ValuesEmulator.getString(pipeline, "retry");
    	KpiPublisher kpiPublisher = new KpiPublisher();
    	boolean result = kpiPublisher.publishDefinitions(KpiPublisher.parseRetryCount(retryPublish));
    	ValuesEmulator.put(pipeline, "result", result);
    }
    
    /**
     * Same as publishKPIDefinitions but deletes the definitions, again returning the outcome as
     * "result".
     */
    public static void deleteKPIDefinitions (IData pipeline) throws ServiceException {
    	
    	String retryPublish = ValuesEmulator.getString(pipeline, "retry");
    	KpiPublisher kpiPublisher = new KpiPublisher();
    	boolean result = kpiPublisher.deleteDefinitions(KpiPublisher.parseRetryCount(retryPublish));
    	ValuesEmulator.put(pipeline, "result", result);
    }
    
    /**
     * Reuses an existing ACL group of this name or creates it, adds each group in allowlist and
     * registers the group either way. A null allowlist only registers the group.
     */
    private static void createACL(String aclGroupName, Group[] allowlist)
    {
    	ACLGroup acl = ACLManager.getGroup(aclGroupName);
    	if (acl == null) {
    		acl = new ACLGroup(aclGroupName);
    	}
    	if (allowlist != null) {
    		for (int i = 0; i < allowlist.length; i++) {
    			acl.addAllow(allowlist[i]);
    		}
    	}
    	ACLManager.addGroup(acl);
    }

    /**
     * Removes "serverName:serverPort" from the distribution table when present; the result text
     * says either that it was unregistered or that it was never registered.
     */
    public static final void unregisterServer (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(unregisterServer)>> ---
        // @sigtype java 3.5
        // [i] field:0:required serverName
        // [i] field:0:required serverPort
        // [o] field:0:required result
    	String serverNameToBeUnregistered = ValuesEmulator.getString(pipeline, "serverName");
    	String serverPortToBeUnregistered = ValuesEmulator.getString(pipeline, "serverPort");
        // Only the name is checked, so a missing port gives an id such as "rules01:null", which
        // will not match a registered server.
        if (serverNameToBeUnregistered == null) {
            throw new ServiceException("ServerName must be specified");
        }
        try {
            RuleDistDBAccess dbHelper = new RuleDistDBAccess();
            String serverId = serverNameToBeUnregistered+":"+serverPortToBeUnregistered;
            List<String> distServers = dbHelper.getDistServers();
            if (distServers != null && distServers.contains(serverId)) {
                dbHelper.delete(serverId);
                ValuesEmulator.put(pipeline, "result", "Unregistered " + serverId);
                log("Unregistered Server " + serverId);
            }
            else{
                log(serverId + " not registered");
                ValuesEmulator.put(pipeline, "result", serverId+" has not been registered yet.");
            }
        } catch (Exception e) {
            // The result text is set even though the exception is rethrown, so a caller that
            // inspects the pipeline still sees the cause.
            ValuesEmulator.put(pipeline, "result", "Problem unregistering "+e.getLocalizedMessage());
            throw new ServiceException(e);
        }
        // --- <<IS-END>> ---

                
    }



	/**
	 * True when the namespace has a package named WmOptimize, whether or not it is enabled.
	 */
	private static final boolean isWmOptimizeInstalled() throws ServiceException {
		// --- <<IS-EMBEDDED>> ---
		if (Namespace.current().getPackage("WmOptimize") == null) {
            return false;
        }
		return true;
		// --- <<IS-END>> ---
	}
}
