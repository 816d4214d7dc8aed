// Stand-in for the integration server's user group.
package com.wm.app.b2b.server;

public class Group {
    private final String name;

    Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
