// Stand-in for the rules engine's server configuration: the entry points that its server file
// declares.
package com.blazesoft.server.config;

import java.util.Set;

public class NdServerConfig {
    private final Set<String> entryPoints;

    NdServerConfig(Set<String> entryPoints) {
        this.entryPoints = entryPoints;
    }

    public Set<String> getEntryPoints() {
        return entryPoints;
    }
}
