// Stand-in for the integration server's flow service: node values (service type, "svc_sig",
// "comment", "aclRead"), and a flow root whose steps run when the service is invoked. The
// constructor builds no steps from the values. The stand-in validates no pipeline.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.util.Values;

public class FlowSvcImpl extends BaseService {
    /** The ACL that may read the service. */
    protected final Acl gAclRead = new Acl();
    private FlowRoot flowRoot;
    private String comment;

    /**
     * values is not read here, not even for the signature, comment or read ACL, so a caller
     * applies it afterwards with setNodeValues, as PackageManager.buildNode does.
     */
    public FlowSvcImpl(Package pkg, NSName name, Values values) {
        setPackage(pkg);
        setNSName(name);
        setServiceType(NSServiceType.create("flow", "default"));
    }

    /**
     * The options are dropped here, where the integration server would use them to validate the
     * input pipeline.
     */
    public void setInputValidatorOptions(int options) {
    }

    public void setOutputValidatorOptions(int options) {
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public FlowRoot getFlowRoot() {
        return flowRoot;
    }

    public void setFlowRoot(FlowRoot flowRoot) {
        this.flowRoot = flowRoot;
    }

    public Values getValues() {
        Values values = super.getValues();
        ValuesEmulator.put(values, "serviceType", getServiceType().getType());
        ValuesEmulator.put(values, "serviceSubtype", getServiceType().getSubtype());
        ValuesEmulator.put(values, "svc_sig", getSignature().getAsData());
        ValuesEmulator.put(values, "comment", comment);
        ValuesEmulator.put(values, "aclRead", gAclRead.getValue());
        return values;
    }

    public IData getAsData() {
        return getValues();
    }

    public void setValues(Values values) {
        apply(values);
    }

    public void setFromData(IData data) {
        apply(data);
    }

    public void setNodeValues(Values values) {
        apply(values);
    }

    private void apply(IData data) {
        Object signature = ValuesEmulator.get(data, "svc_sig");
        if (signature instanceof IData) {
            setSignature(new NSSignature(getNamespace(), (IData) signature));
        }
        if (ValuesEmulator.getString(data, "comment") != null) {
            comment = ValuesEmulator.getString(data, "comment");
        }
        if (ValuesEmulator.getString(data, "aclRead") != null) {
            gAclRead.setValue(ValuesEmulator.getString(data, "aclRead"));
        }
    }

    public IData baseInvoke(IData pipeline) throws Exception {
        if (flowRoot != null) {
            flowRoot.invoke(pipeline);
        }
        return pipeline;
    }

    /** An ACL setting of a service. */
    public static class Acl {
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
