// Stand-in for the integration server's namespace node: a name, a package and its values.
package com.wm.lang.ns;

import com.wm.app.b2b.server.Package;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

public abstract class NSNode {
    private NSName nsName;
    private Package pkg;

    public NSName getNSName() {
        return nsName;
    }

    public void setNSName(NSName nsName) {
        this.nsName = nsName;
    }

    public Package getPackage() {
        return pkg;
    }

    public void setPackage(Package pkg) {
        this.pkg = pkg;
    }

    public Namespace getNamespace() {
        return com.wm.app.b2b.server.ns.Namespace.current();
    }

    public abstract NSType getNodeTypeObj();

    /** The values kept in node.ndf: the node's name and type, then what the subclass adds. */
    public Values getValues() {
        Values values = new Values();
        ValuesEmulator.put(values, "nodeName", String.valueOf(nsName));
        ValuesEmulator.put(values, "nodeType", getNodeTypeObj().toString());
        return values;
    }
}
