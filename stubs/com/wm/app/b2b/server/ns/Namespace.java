// Stand-in for the integration server's running namespace. A service name resolves to a node put
// in the namespace, else to the public static method name(IData) of the class named by its folder.
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Package;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Vector;

public class Namespace extends com.wm.lang.ns.Namespace {
    private static Namespace current = new Namespace();

    public static Namespace current() {
        return current;
    }

    /** Starts an empty namespace, as a server start does. */
    public static void reset() {
        current = new Namespace();
    }

    public static BaseService getService(NSName name) {
        NSNode node = current.getNode(name);
        if (node instanceof BaseService) {
            return (BaseService) node;
        }
        try {
            Method method = Class.forName(name.getInterfaceName()).getMethod(name.getNodeName().toString(), IData.class);
            return Modifier.isStatic(method.getModifiers()) ? new JavaService(name, method) : null;
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /** Puts the package in the namespace in place of any loaded under its name, whose nodes go. */
    public void addPackage(NSPackage pkg) {
        packages.put(pkg.getName(), pkg);
        nodes.values().removeIf(node -> node.getPackage() != null && node.getPackage().getName().equals(pkg.getName()));
    }

    public void putNode(NSNode node, Package pkg) {
        node.setPackage(pkg);
        nodes.put(node.getNSName(), node);
    }

    public void removeNode(NSName name) {
        nodes.remove(name);
    }

    public Vector<NSNode> getNodes(Package pkg) {
        Vector<NSNode> found = new Vector<>();
        for (NSNode node : nodes.values()) {
            if (node.getPackage() != null && node.getPackage().getName().equals(pkg.getName())) {
                found.add(node);
            }
        }
        return found;
    }

    public Collection<NSPackage> getPackages() {
        return packages.values();
    }

    private static class JavaService extends BaseService {
        private final Method method;

        JavaService(NSName name, Method method) {
            setNSName(name);
            this.method = method;
        }

        public IData baseInvoke(IData pipeline) throws Exception {
            try {
                method.invoke(null, pipeline);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
            return pipeline;
        }
    }
}
