// Stand-in for the integration server's package: its name, manifest and folder in the home.
package com.wm.app.b2b.server;

import java.io.File;

public class Package {
    private final String name;
    private final Manifest manifest;
    private final PackageStore store;

    public Package(String name, Manifest manifest, File dir) {
        this.name = name;
        this.manifest = manifest;
        this.store = new PackageStore(new File(dir, "ns"));
    }

    public String getName() {
        return name;
    }

    public Manifest getManifest() {
        return manifest;
    }

    public PackageStore getStore() {
        return store;
    }

    public String toString() {
        return name;
    }
}
