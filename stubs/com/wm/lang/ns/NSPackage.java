// Stand-in for the integration server's namespace view of a package.
package com.wm.lang.ns;

import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.Package;

import java.io.File;

public class NSPackage extends Package {
    public NSPackage(String name, Manifest manifest, File dir) {
        super(name, manifest, dir);
    }
}
