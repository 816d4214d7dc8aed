// Stand-in for a package's manifest.v3, kept as Java properties: enabled, system_package (yes or
// no), startup_services and node_factories (comma-separated lists).
package com.wm.app.b2b.server;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Manifest {
    private final Properties props = new Properties();

    static Manifest read(File packageDir) throws IOException {
        Manifest manifest = new Manifest();
        File file = new File(packageDir, "manifest.v3");
        if (file.exists()) {
            try (Reader in = new FileReader(file)) {
                manifest.props.load(in);
            }
        }
        return manifest;
    }

    public boolean isEnabled() {
        return "yes".equals(props.getProperty("enabled", "yes"));
    }

    public boolean isSystemPkg() {
        return "yes".equals(props.getProperty("system_package", "no"));
    }

    List<String> getList(String key) {
        List<String> list = new ArrayList<>();
        for (String item : props.getProperty(key, "").split(",")) {
            if (!item.isBlank()) {
                list.add(item.trim());
            }
        }
        return list;
    }
}
