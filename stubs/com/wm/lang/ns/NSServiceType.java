// Stand-in for the integration server's service type: a type and a subtype.
package com.wm.lang.ns;

public class NSServiceType {
    private final String type;
    private final String subtype;

    private NSServiceType(String type, String subtype) {
        this.type = type;
        this.subtype = subtype;
    }

    public static NSServiceType create(String type, String subtype) {
        return new NSServiceType(type, subtype);
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public String toString() {
        return type + "/" + subtype;
    }
}
