// Stand-in for the integration server's trigger node.
package com.wm.lang.ns;

public class NSTrigger extends NSNode {
    public static final NSType TYPE = new NSType("trigger");

    public NSType getNodeTypeObj() {
        return TYPE;
    }
}
