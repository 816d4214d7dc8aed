// Stand-in for the integration server client's namespace queries, acting on this server's
// namespace; changed nodes are kept in their package's node.ndf.
package com.wm.app.b2b.client;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;
import com.wm.util.Values;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Query {
    /**
     * The context is ignored and every call acts on the server this code runs in, whereas the
     * client sends its requests to a server over that session.
     */
    public Query(Context context) {
    }

    public com.wm.lang.ns.Namespace getNamespace() {
        return Namespace.current();
    }

    /** The node of that name, else the service it resolves to; null when there is neither. */
    public NSNode getNode(NSName name) throws ServiceException {
        NSNode node = Namespace.current().getNode(name);
        return node != null ? node : Namespace.getService(name);
    }

    public void makeNode(NSNode node) throws ServiceException {
        if (Namespace.current().getNode(node.getNSName()) != null) {
            throw new ServiceException("Node already exists: " + node.getNSName());
        }
        save(node);
    }

    /**
     * unlock is ignored, as the stub holds no node locks to release.
     */
    public void putNode(NSNode node, boolean unlock) throws ServiceException {
        save(node);
    }

    public void copyNode(NSService service, NSPackage pkg, NSName name) throws ServiceException {
        save(copy(service, pkg, name));
    }

    public void moveNode(NSNode node, NSPackage pkg, NSName name, boolean overwrite) throws ServiceException {
        if (!overwrite && Namespace.current().getNode(name) != null) {
            throw new ServiceException("Node already exists: " + name);
        }
        NSNode moved = copy(node, pkg, name);
        deleteNode(node);
        save(moved);
    }

    public void deleteNode(NSNode node) throws ServiceException {
        if (Namespace.current().getNode(node.getNSName()) == null) {
            throw new ServiceException("No such node: " + node.getNSName());
        }
        Namespace.current().removeNode(node.getNSName());
        node.getPackage().getStore().removeNode(node.getNSName());
    }

    public NSInterface createInterface(NSPackage pkg, NSName name) {
        return (NSInterface) create(new NSInterface(), pkg, name);
    }

    public NSTrigger createTrigger(NSPackage pkg, NSName name) {
        return (NSTrigger) create(new NSTrigger(), pkg, name);
    }

    public NSNode[] getNodes(NSPackage pkg) throws ServiceException {
        return Namespace.current().getNodes(pkg).toArray(new NSNode[0]);
    }

    /** The nodes of the given types inside the folder, in the package. */
    public NSNode[] getNodeStubs(NSInterface folder, NSPackage pkg, NSType[] types) throws ServiceException {
        String prefix = folder.getNSName().getFullName();
        List<NSNode> found = new ArrayList<>();
        for (NSNode node : Namespace.current().getNodes(pkg)) {
            String name = node.getNSName().getFullName();
            if (Arrays.asList(types).contains(node.getNodeTypeObj()) && name.length() > prefix.length()
                    && name.startsWith(prefix) && ".:".indexOf(name.charAt(prefix.length())) >= 0) {
                found.add(node);
            }
        }
        return found.toArray(new NSNode[0]);
    }

    public void clearCache() {
    }

    private NSNode create(NSNode node, NSPackage pkg, NSName name) {
        node.setNSName(name);
        node.setPackage(pkg);
        save(node);
        return node;
    }

    private static NSNode copy(NSNode node, NSPackage pkg, NSName name) {
        Values values = node.getValues();
        ValuesEmulator.put(values, "nodeName", name.getFullName());
        return PackageManager.buildNode(pkg, values);
    }

    private static void save(NSNode node) {
        Namespace.current().putNode(node, node.getPackage());
        try {
            node.getPackage().getStore().addToNode(node.getNSName(), "node.ndf", node.getValues());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
