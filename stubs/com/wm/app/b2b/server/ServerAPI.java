// Stand-in for the integration server's API: its host name (setting watt.server.hostname,
// "localhost" when unset) and registering a flow service in the namespace.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSignature;

public class ServerAPI {
    public static String getServerName() {
        return Server.getSettings().getProperty("watt.server.hostname", "localhost");
    }

    public static void registerFlowService(String packageName, NSName name, FlowRoot root, NSSignature signature) {
        Namespace ns = Namespace.current();
        FlowSvcImpl service = new FlowSvcImpl(ns.getPackage(packageName), name, null);
        service.setFlowRoot(root);
        if (signature != null) {
            service.setSignature(signature);
        }
        ns.putNode(service, ns.getPackage(packageName));
    }
}
