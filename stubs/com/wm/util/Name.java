// Stand-in for the integration server's simple name.
package com.wm.util;

public class Name {
    private final String name;

    public Name(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
