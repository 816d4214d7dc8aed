// Stand-in for the integration server's package services, on the input "package": packageCreate
// makes the package in the home; packageActivate and packageReload load it from disk into the
// namespace; packageList lists the packages in the namespace.
package wm.server;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSPackage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class packages {
    public static void packageCreate(IData pipeline) throws Exception {
        File dir = Server.getResources().getPackageDir(ValuesEmulator.getString(pipeline, "package"));
        for (String folder : new String[] {"config", "pub", "ns"}) {
            new File(dir, folder).mkdirs();
        }
        File manifest = new File(dir, "manifest.v3");
        if (!manifest.exists()) {
            Files.writeString(manifest.toPath(), "enabled=yes\nsystem_package=no\n");
        }
    }

    public static void packageActivate(IData pipeline) throws Exception {
        PackageManager.loadPackage(ValuesEmulator.getString(pipeline, "package"), true);
    }

    public static void packageReload(IData pipeline) throws Exception {
        PackageManager.loadPackage(ValuesEmulator.getString(pipeline, "package"), true);
    }

    public static void packageList(IData pipeline) {
        List<IData> list = new ArrayList<>();
        for (NSPackage pkg : Namespace.current().getPackages()) {
            IData entry = IDataFactory.create();
            ValuesEmulator.put(entry, "name", pkg.getName());
            list.add(entry);
        }
        ValuesEmulator.put(pipeline, "packages", list.toArray(new IData[0]));
    }
}
