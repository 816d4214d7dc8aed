// Stand-in for the integration server's users and groups: the server's own groups Administrators
// and Everybody.
package com.wm.app.b2b.server;

import java.util.Map;

public class UserManager {
    private static final Map<String, Group> groups = Map.of(
            "Administrators", new Group("Administrators"), "Everybody", new Group("Everybody"));

    public static Group getGroup(String name) {
        return groups.get(name);
    }
}
