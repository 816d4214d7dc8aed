// Stand-in for the integration server's folder lookups: packages/<name>/ and its config/ and pub/.
package com.wm.app.b2b.server;

import java.io.File;

public class Resources {
    public File getPackageDir(String name) {
        return new File(new File(Server.getHome(), "packages"), name);
    }

    public String getPackageConfigDir(String name) {
        return new File(getPackageDir(name), "config").getPath();
    }

    public String getPackagePubDir(String name) {
        return new File(getPackageDir(name), "pub").getPath();
    }
}
