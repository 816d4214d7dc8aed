/*
 * Defines a namespace node of type "rule" that stores rule-engine deployment settings and runs as
 * a flow service. Construction passes the node values through setNodeValues, which reads the
 * settings into fields. It then appends two steps to the flow root: a call to
 * wm.blaze:mapSimpleInputs that receives the configured input names, and a call to
 * wm.blaze:invokeRule that receives the server name, entry point and server file. getValues and
 * getAsData write the same keys back, and setValues and setFromData reread them. The flow steps
 * take their inputs from the fields as they stand when built, so setNodeValues must run before
 * addRuleUtilityServices, and later loads do not rebuild those steps.
 */
package com.talrero.ruleservice.blaze;

import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.Values;

/**
 * This class represents a Blaze Rule node.  It takes into account the NS UI as well as the
 * Blaze Server configuration.
 */
public class BlazeRuleService extends FlowSvcImpl {
	
	/**
	 * Node type name for this service; the factory returns it as both the namespace type and the
	 * display name.
	 */
	public static final String		NS_NAME						= "rule";
	
	/**
	 * Keys under which each setting is kept in the node data; getBlazeData writes and setBlazeData
	 * reads the same keys, so renaming one stops saved values from being read back.
	 */
	public static final String BLAZE_SVR_FILE_KEY			= "blazeDeploymentDescriptor";
	public static final String BLAZE_SVR_NAME_KEY			= "blazeServerName";
	public static final String BLAZE_PROJ_NAME_KEY			= "blazeProject";
	public static final String BLAZE_PROJ_FOLDER_KEY		= "blazeProjectFolder";
	public static final String BLAZE_PROJ_FILE_KEY			= "blazeCompiledProject";
	public static final String BLAZE_REPOSITORY_KEY			= "blazeRepository";
	public static final String BLAZE_ENTRYPOINT_KEY			= "blazeEntryPoint";
	public static final String BLAZE_ENTRYPOINT_INPUT_KEY	= "blazeEntryPointInput";
	public static final String BLAZE_ENTRYPOINT_OUTPUT_KEY	= "blazeEntryPointOutput";
	public static final String BLAZE_INPUT_LIST_KEY			= "blazeInputList";
	public static final String BLAZE_COMMENT_KEY			= "blazeComment";
	 
	
	/**
	 * Service type with type "rule" and subtype "blaze"; setBlazeData assigns it on every load,
	 * after the superclass has applied its own values.
	 */
	public static final NSServiceType RULE_SVC_TYPE = NSServiceType.create(NS_NAME, "blaze");
	
	public static final String RULE_SVC_NAME = RULE_SVC_TYPE.toString();
	public static final String DEF_SERVER_FILE		= "defProject_ser.server";
	public static final String DEF_SERVER_NAME		= "defServer";
	public static final String DEF_ADB_FILE			= "defProject_service_0.adb";
	public static final String DEF_ENTRY_POINT		= "defEntryPoint";
	public static final String DEF_PROJECT_NAME		= "defProject";
	public static final String DEF_PROJECT_FOLDER_NAME	= "defProjectFolder";
	public static final String DEF_REPOSITORY		= "defRepository";
	
	/**
	 * Each field mirrors one settings key; setBlazeData overwrites it on every load, except
	 * projectFolder, which keeps its value when the incoming one is empty.
	 */
	private String 			serverFile;
	private String 			serverName;
	private String			adbFile;
	private String			entryPoint;
	private String			project;
	private String			projectFolder;
	private String			repository;
	private String			comment;
	private String[]		inputs;
	
	/**
	 * creates a new BlazeRuleService
	 * @param pkg the wM Package to add the service to
	 * @param name the NSName of the service
	 * @param values the NSNode node definition data
	 */
    public BlazeRuleService(com.wm.app.b2b.server.Package pkg, NSName name, Values values) {
        super(pkg, name, values);
        
        log("in BlazeRuleService constructor on IS side");
        log("pkg: " + pkg + "; name: " + name + "; values: " + values);
        
        setInputValidatorOptions(1);
        setOutputValidatorOptions(1);
        
        log("in BlazeRuleService constructor setNodeValues");
        // Must come before addRuleUtilityServices, because the flow steps built there read inputs,
        // serverName, entryPoint and serverFile from the fields that this call fills.
        setNodeValues(values);
        log("in BlazeRuleService constructor initAcls");
        initAcls();
        
        log("about to add utility services");
        
        //utility services
        addRuleUtilityServices();
        
        log("added utility services");

        // comment was read from the blazeComment key inside setNodeValues, so this applies the
        // stored comment to the node.
        setComment(comment);
        
        log("in BlazeRuleService constructor done");
    }
       
    /**
     * Factory create method for creating Rule Services
     * @param pkg the wM Package to add the service to
	 * @param name the NSName of the service
	 * @param values the NSNode node definition data
     * @return a newly created BlazeRuleService, or null if no name is given
     */
    public static BlazeRuleService create(com.wm.app.b2b.server.Package pkg, NSName name, Values values) {
    	
    	log("in create BlazeRuleService on IS side");
    	log("pkg: " + pkg + "; name: " + name + "; values: " + values);
    	
        // Only this path checks for a null name; the constructor and the factory's
        // createFromNodeDef do not.
        if (name == null) {
            return null;
        }

        return new BlazeRuleService(pkg, name, values);
    }
    
    /**
     * Gets the unqualified name of the service
     */
    public String getName() {
        // Returns null when either the NSName or its node name is missing.
        String str = null;

        NSName nsname = getNSName();

        if (nsname != null) {
            Name name = nsname.getNodeName();

            if (name != null) {
                str = name.toString();
            }
        }

        return str;
    }

    /**
     * Gets the fully qualified name of the node  
     */
    public String toString() {
        return getNSName().toString();
    }
    
    /**
     * @see com.wm.app.b2b.server.ns.Node#getValues()
     */
    public Values getValues() {
    	// The cast holds because getBlazeData returns the same object it was given, which here is
    	// the superclass Values.
    	return (Values)getBlazeData(super.getValues());
    }
    
    /**
     * @see com.wm.app.b2b.server.ns.Node#getAsData()
     */
    public IData getAsData() {
    	return getBlazeData(super.getAsData());
    }
    
    /**
     * Writes every setting into the given data under its key and returns that same object, so
     * callers get the superclass data with the settings added.
     */
    private IData getBlazeData(IData data) {
        //add in the blaze-specific data
        
    	log("putting blaze info into IData");
    	
        IDataCursor c = data.getCursor();
        
        try {
	        IDataUtil.put(c, BLAZE_SVR_FILE_KEY, serverFile);
	        IDataUtil.put(c, BLAZE_SVR_NAME_KEY, serverName);
			IDataUtil.put(c, BLAZE_PROJ_FILE_KEY, adbFile);
			IDataUtil.put(c, BLAZE_ENTRYPOINT_KEY, entryPoint);
			IDataUtil.put(c, BLAZE_PROJ_NAME_KEY, project);
			// Falls back to the project name when no folder is set, and stores it in the field, so
			// later reads keep it; for example project "p" with folder null yields folder "p".
			if (projectFolder == null || projectFolder.equals("")) {
				if (project != null && !project.equals("")) {
					projectFolder = project;
				}
			}
			IDataUtil.put(c, BLAZE_PROJ_FOLDER_KEY, projectFolder);
			IDataUtil.put(c, BLAZE_REPOSITORY_KEY, repository);
			IDataUtil.put(c, BLAZE_COMMENT_KEY, comment);
			IDataUtil.put(c, BLAZE_INPUT_LIST_KEY, inputs);
	
        } finally {
        	// Releases the cursor in finally so it is freed even if a put throws.
        	c.destroy();
        }
		return data;


    }
    
    /**
     * @see com.wm.app.b2b.server.ns.Node#setValues(com.wm.util.Values)
     */
    public void setValues(Values values) {

    	super.setValues(values);
        // Ensures the node has a flow root after loading values, creating an empty one if the
        // superclass left none.
        if (getFlowRoot() == null) {
            setFlowRoot(new FlowRoot(null));
        }
    	setBlazeData(values);

    }
    
    /**
     * @see com.wm.app.b2b.server.FlowSvcImpl#setFromData(com.wm.data.IData)
     */
    public void setFromData(IData data) {
    	super.setFromData(data);
    	setBlazeData(data);
    }
    
    private void setBlazeData(IData data) {
    	log("in setBlazeData");
    	
    	// Reassigned on each load so the node keeps the rule service type whatever the incoming
    	// data held.
    	setServiceType(RULE_SVC_TYPE);
    	
    	IDataCursor c = data.getCursor();
    	try {
			serverFile = IDataUtil.getString(c, BLAZE_SVR_FILE_KEY);
			serverName = IDataUtil.getString(c, BLAZE_SVR_NAME_KEY);
			adbFile = IDataUtil.getString(c, BLAZE_PROJ_FILE_KEY);
			entryPoint = IDataUtil.getString(c, BLAZE_ENTRYPOINT_KEY);
			project = IDataUtil.getString(c, BLAZE_PROJ_NAME_KEY);
			// A missing or empty folder leaves the current projectFolder unchanged, whereas the
			// other fields are overwritten even with null.
			String pf = IDataUtil.getString(c, BLAZE_PROJ_FOLDER_KEY);
			if (pf != null && !pf.equals("")) {
				projectFolder = pf;
			}
			repository = IDataUtil.getString(c, BLAZE_REPOSITORY_KEY);
			comment = IDataUtil.getString(c, BLAZE_COMMENT_KEY);
			inputs = IDataUtil.getStringArray(c, BLAZE_INPUT_LIST_KEY);
    	} finally {
    		c.destroy();
    	}
		
		log("serverFile: " + serverFile);
		log("serverName: " + serverName);
		log("adbFile: " + adbFile);
		log("entryPoint: " + entryPoint);
		log("project: " + project);
		log("projectFolder: " + projectFolder);
		log("repository: " + repository);
		log("comment: " + comment);
		log("inputs: " + inputs);
    }
    
    /**
     * @see com.wm.app.b2b.server.ns.Node#setNodeValues(com.wm.util.Values)
     */
    public void setNodeValues(Values nodeVals) {
    	log("in setNodeValues on IS side");

    	super.setNodeValues(nodeVals);
    	
    	log("after setNodeValues on IS side");
    	
        setBlazeData(nodeVals);
        
        log("in setNodeValues after setBlazeData");
        
        // The signature may arrive as an NSSignature or in Values form; the Values form is
        // converted against this node's namespace, and any other value leaves the signature
        // unchanged.
        Object objSig = nodeVals.get("svc_sig");
        if (objSig instanceof NSSignature) {
        	log("got NSSignature");
            setSignature((NSSignature) objSig);
        } else if (objSig instanceof Values) {
        	log("got Values signature");
            setSignature(NSSignature.create(getNamespace(), (Values)objSig));
        }


    }
    
    /////////////////////////
    //ACL setup...
    /////////////////////////
    private void initAcls()
    {
        // gAclRead is inherited; the read ACL is set to the "WmPrivate" group.
        gAclRead.setValue("WmPrivate");
    }
    
    /////////////////////////////////////
    //Methods used to add the input mapping and rule invocation steps to the flow root
    /////////////////////////////////////
    
    private void addRuleUtilityServices()
    {
        FlowRoot root = getFlowRoot();
		
		log("addruleUtilityServices root is: " + root);

        // If no root exists yet, a new empty one is created and attached so the steps below have
        // somewhere to go.
        if(root == null)
        {
            root = new FlowRoot(null);
            setFlowRoot(root);
            
        }
        	// The steps are appended to whatever nodes the root already holds, mapping first and
        	// rule call second, so the input mapping runs before the rule is invoked.
        	root.addNode(makeMapInputsFlow());
        
        	root.addNode(makeInvokeRuleFlow());
    }
    
    private FlowInvoke makeMapInputsFlow()
    {
        
        NSName ruleMapperName = NSName.create("wm.blaze:mapSimpleInputs");
        
        FlowInvoke ruleMapperInvk = new FlowInvoke(null);
        ruleMapperInvk.setService(ruleMapperName);
        
        FlowMapSet mapSetParams = new FlowMapSet(null);
        mapSetParams.setOverwrite(true);
        // Targets the paramNames field of the mapper's input, overwriting any value already in the
        // pipeline.
        mapSetParams.setField("/paramNames;1;1");
        // Uses the input list read by setBlazeData during construction.
        mapSetParams.setInput(inputs);
        
        FlowMap ruleMapperMap = new FlowMap(null);
        ruleMapperMap.addNode(mapSetParams);
        
        ruleMapperInvk.setInputMap(ruleMapperMap);
        
        return ruleMapperInvk;
    }
    
    private FlowInvoke makeInvokeRuleFlow() {
    	NSName invokeRuleName = NSName.create("wm.blaze:invokeRule");
    	
    	FlowInvoke invokeRuleInvk = new FlowInvoke(null);
    	invokeRuleInvk.setService(invokeRuleName);
    	
    	FlowMapSet mapSetServerName = new FlowMapSet(null);
    	mapSetServerName.setOverwrite(true);
    	// Each set targets one input of invokeRule and overwrites it with the configured value:
    	// server with serverName, entryPointId with entryPoint, serverConfig with serverFile.
    	mapSetServerName.setField("/server;1;0");
    	mapSetServerName.setInput(serverName); 	
    	
    	FlowMapSet mapSetEntryPoint = new FlowMapSet(null);
    	mapSetEntryPoint.setOverwrite(true);
    	mapSetEntryPoint.setField("/entryPointId;1;0");
    	mapSetEntryPoint.setInput(entryPoint);    	
    	
    	FlowMapSet mapSetServerConfig = new FlowMapSet(null);
    	mapSetServerConfig.setOverwrite(true);
    	mapSetServerConfig.setField("/serverConfig;1;0");
    	mapSetServerConfig.setInput(serverFile); 	
    	
    	FlowMap invokeRuleMap = new FlowMap(null);
    	// The three assignments make up the single input map of the rule call step.
    	invokeRuleMap.addNode(mapSetServerConfig);
    	invokeRuleMap.addNode(mapSetServerName);
    	invokeRuleMap.addNode(mapSetEntryPoint);
    	
    	invokeRuleInvk.setInputMap(invokeRuleMap);
    	
    	return invokeRuleInvk;
    }

	private static void log(String s) {
		// Writes debug-level entries to the server journal.
		JournalLogger.logDebugPlus(1, 9999, 0, s);
	}
}
