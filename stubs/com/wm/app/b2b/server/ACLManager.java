// Stand-in for the integration server's ACLs: the ACLs it holds and which ACL guards reading,
// writing and running each folder or service. save writes config/acls.cnf (each ACL's allowed
// groups) and config/aclmap.cnf (who may run what).
package com.wm.app.b2b.server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class ACLManager {
    private static final Map<String, ACLGroup> groups = new LinkedHashMap<>();
    private static final Properties readAcls = new Properties();
    private static final Properties writeAcls = new Properties();
    private static final Properties execAcls = new Properties();

    public static synchronized ACLGroup getGroup(String name) {
        return groups.get(name);
    }

    public static synchronized void addGroup(ACLGroup group) {
        groups.put(group.getName(), group);
    }

    public static void setReadAclGroup(String node, String acl) {
        readAcls.setProperty(node, acl);
    }

    public static void setWriteAclGroup(String node, String acl) {
        writeAcls.setProperty(node, acl);
    }

    public static void setAclGroup(String node, String acl) {
        execAcls.setProperty(node, acl);
    }

    public static synchronized void save() throws IOException {
        Properties acls = new Properties();
        for (ACLGroup group : groups.values()) {
            acls.setProperty(group.getName(), String.join(",", group.getAllowList()));
        }
        store(acls, new File(Server.getConfDir(), "acls.cnf"));
        store(execAcls, new File(Server.getConfDir(), "aclmap.cnf"));
    }

    public static void saveReadAcl(File file) throws IOException {
        store(readAcls, file);
    }

    public static void saveWriteAcl(File file) throws IOException {
        store(writeAcls, file);
    }

    private static void store(Properties props, File file) throws IOException {
        try (Writer out = new FileWriter(file)) {
            props.store(out, null);
        }
    }
}
