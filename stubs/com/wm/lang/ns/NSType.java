// Stand-in for the integration server's node type.
package com.wm.lang.ns;

public class NSType {
    private final String name;

    NSType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
