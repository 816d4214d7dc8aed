// Stand-in for the integration server's folder node.
package com.wm.lang.ns;

public class NSInterface extends NSNode {
    public static final NSType TYPE = new NSType("interface");

    public NSType getNodeTypeObj() {
        return TYPE;
    }
}
