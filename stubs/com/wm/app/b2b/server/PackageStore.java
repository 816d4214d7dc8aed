// Stand-in for a package's node store: ns/<folders>/<node>/node.ndf.
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;

public class PackageStore {
    private final File nsDir;

    PackageStore(File nsDir) {
        this.nsDir = nsDir;
    }

    public void addToNode(NSName name, String fileName, Values values) throws IOException {
        NodeFile.write(new File(nodeDir(name), fileName), values);
    }

    public void removeNode(NSName name) {
        File dir = nodeDir(name);
        new File(dir, "node.ndf").delete();
        dir.delete();
    }

    private File nodeDir(NSName name) {
        return new File(nsDir, name.getFullName().replace(':', '/').replace('.', '/'));
    }
}
