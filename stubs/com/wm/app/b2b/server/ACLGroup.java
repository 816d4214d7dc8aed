// Stand-in for the integration server's ACL: a name and the groups it allows.
package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.List;

public class ACLGroup {
    private final String name;
    private final List<String> allowed = new ArrayList<>();

    public ACLGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addAllow(Group group) {
        if (!allowed.contains(group.getName())) {
            allowed.add(group.getName());
        }
    }

    public List<String> getAllowList() {
        return allowed;
    }
}
