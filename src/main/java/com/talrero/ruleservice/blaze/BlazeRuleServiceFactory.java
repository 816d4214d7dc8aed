package com.talrero.ruleservice.blaze;

import com.wm.app.b2b.server.ns.NSPluginNodeFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

import java.util.Locale;

/**
 * 
 * This creates <code>com.talrero.ruleservice.blaze.BlazeRuleService</code> instances
 * for the <code>rule</code> node type.
 *
 */
public class BlazeRuleServiceFactory implements NSPluginNodeFactory {
    /**
     * creates the <code>com.talrero.ruleservice.blaze.BlazeRuleService</code> 
     * instance from the given data
     * @param pkg the wM package
     * @param name the node name
     * @param nodeData the node payload
     */
    public NSNode createFromNodeDef(com.wm.app.b2b.server.Package pkg, NSName name, Values nodeData) {
        // Constructs directly, so a null name is not turned into a null result the way
        // BlazeRuleService.create does.
        return new BlazeRuleService(pkg, name, nodeData);
    }

    /**
     * The type and display name both come from BlazeRuleService.NS_NAME, "rule".
     */
    public String getNSType() {
        return BlazeRuleService.NS_NAME;
    }

    public String getDisplayName(Locale locale) {
        return BlazeRuleService.NS_NAME;
    }

    public String getDisplayInfo(Locale locale) {
        return "Rule Service, version 1.0";
    }
}
