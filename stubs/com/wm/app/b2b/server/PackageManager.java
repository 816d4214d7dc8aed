// Stand-in for the integration server's package loader: reads a package's manifest, registers its
// node factories, loads its nodes from ns/ (a service whose type a registered factory names is
// built by that factory) and runs its startup services.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.NSPluginNodeFactory;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSTrigger;
import com.wm.util.Values;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PackageManager {
    private static final Map<String, NSPluginNodeFactory> factories = new HashMap<>();

    static void loadAll() throws Exception {
        File[] dirs = new File(Server.getHome(), "packages").listFiles(File::isDirectory);
        dirs = dirs == null ? new File[0] : dirs;
        // Packages load in name order and no declared dependency is read, whereas the integration
        // server loads a package after the packages it requires.
        Arrays.sort(dirs);
        for (File dir : dirs) {
            registerFactories(Manifest.read(dir));
        }
        for (File dir : dirs) {
            loadPackage(dir.getName(), true);
        }
    }

    private static void registerFactories(Manifest manifest) throws ReflectiveOperationException {
        if (manifest.isEnabled()) {
            for (String className : manifest.getList("node_factories")) {
                NSPluginNodeFactory factory = (NSPluginNodeFactory) Class.forName(className).getDeclaredConstructor().newInstance();
                factories.put(factory.getNSType(), factory);
            }
        }
    }

    public static void loadPackage(String name, boolean runStartupServices) throws Exception {
        File dir = Server.getResources().getPackageDir(name);
        Manifest manifest = Manifest.read(dir);
        NSPackage pkg = new NSPackage(name, manifest, dir);
        Namespace ns = Namespace.current();
        ns.addPackage(pkg);
        if (!manifest.isEnabled()) {
            return;
        }
        registerFactories(manifest);
        for (String folder : new String[] {"config", "pub", "ns"}) {
            new File(dir, folder).mkdirs();
        }
        List<Path> nodeFiles;
        try (Stream<Path> files = Files.walk(new File(dir, "ns").toPath())) {
            nodeFiles = files.filter(p -> p.endsWith("node.ndf")).collect(Collectors.toList());
        }
        for (Path file : nodeFiles) {
            ns.putNode(buildNode(pkg, NodeFile.read(file.toFile())), pkg);
        }
        if (runStartupServices) {
            for (String service : manifest.getList("startup_services")) {
                try {
                    ns.invoke(Namespace.getService(NSName.create(service)), null);
                } catch (Exception e) {
                    System.err.println("Startup service " + service + " failed: " + e);
                }
            }
        }
    }

    /** Builds the node that node values describe, in the given package; any other node is a document type. */
    public static NSNode buildNode(Package pkg, Values values) {
        NSName name = NSName.create((String) values.get("nodeName"));
        String type = (String) values.get("nodeType");
        NSNode node;
        if ("service".equals(type)) {
            NSPluginNodeFactory factory = factories.get(values.get("serviceType"));
            if (factory != null) {
                return factory.createFromNodeDef(pkg, name, values);
            }
            FlowSvcImpl service = new FlowSvcImpl(pkg, name, values);
            service.setNodeValues(values);
            return service;
        } else if ("interface".equals(type)) {
            node = new NSInterface();
        } else if ("trigger".equals(type)) {
            node = new NSTrigger();
        } else {
            if (values.get("kind") == null) {
                ValuesEmulator.put(values, "kind", "record");
            }
            node = NSField.create(values);
        }
        node.setNSName(name);
        node.setPackage(pkg);
        return node;
    }
}
