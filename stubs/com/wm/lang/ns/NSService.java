// Stand-in for the integration server's service node: a service type and a signature.
package com.wm.lang.ns;

public abstract class NSService extends NSNode {
    public static final NSType TYPE = new NSType("service");

    private NSServiceType serviceType;
    private NSSignature signature = new NSSignature(null, null);

    public NSType getNodeTypeObj() {
        return TYPE;
    }

    public NSServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(NSServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public NSSignature getSignature() {
        return signature;
    }

    public void setSignature(NSSignature signature) {
        this.signature = signature;
    }
}
