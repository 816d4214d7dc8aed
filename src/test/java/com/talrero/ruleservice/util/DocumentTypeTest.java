/*
 * Tests the document type readers and the namespace utilities against a server home laid out fresh
 * before each test. The home holds a Docs package, a disabled package, a system package and a
 * config/tn doc type file. getDocumentTypeList must list only the records of enabled, non-system
 * packages, and ISCommonUtilsISImpl must turn each field kind of docs:Order into an
 * ISDocumentProperty. ISUtils is driven both on the server side and, given a Context, on the
 * client side to create, copy, move and delete nodes, with their files checked on disk.
 */
package com.talrero.ruleservice.util;

import static com.wm.data.ValuesEmulator.get;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.blaze.bom.ISDocumentProperty;
import com.talrero.blaze.bom.ISDocumentTypeProvider;
import com.talrero.ruleservice.Host;
import com.talrero.ruleservice.blaze.BlazeRuleService;
import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentTypeTest {
    /**
     * docs:Order holds one field of each kind: a plain string, a nested record, a record
     * reference, an object with a wrapper, a string list and two content types. One content type
     * is a built-in schema name; the other is a custom type whose primitiveType 9 maps to
     * java.util.Date.
     */
    static final String ORDER = "{'nodeName': 'docs:Order', 'nodeType': 'record', 'kind': 'record', 'fields': ["
            + "{'name': 'order-id'}, {'name': 'address', 'kind': 'record', 'fields': [{'name': 'city'}]},"
            + "{'name': 'customer', 'kind': 'recref', 'target': 'B:doc'},"
            + "{'name': 'amount', 'kind': 'object', 'wrapper': 'java.math.BigDecimal'}, {'name': 'tags', 'dim': '1'},"
            + "{'name': 'placed', 'contentType': {'name': 'dateTime'}},"
            + "{'name': 'due', 'contentType': {'name': 'dueDate', 'minInclusive': {'primitiveType': '9'}}}]}";

    @TempDir
    Path dir;
    File home;

    void write(String file, String content) throws Exception {
        Path path = home.toPath().resolve(file);
        Files.createDirectories(path.getParent());
        // Fixtures are written with single quotes and turned into double quotes here, so a fixture
        // cannot hold a literal apostrophe.
        Files.writeString(path, content.replace('\'', '"'));
    }

    static String record(String name) {
        return "{'nodeName': '" + name + "', 'nodeType': 'record'}";
    }

    @BeforeEach
    void start() throws Exception {
        home = Host.lay(dir);
        write("packages/Docs/ns/docs/Order/node.ndf", ORDER);
        write("packages/Docs/ns/B/doc/node.ndf", record("B:doc"));
        write("packages/Docs/ns/a/Doc/node.ndf", record("a:Doc"));
        // The folder node a is an interface, not a record, so it must not appear in the type list.
        write("packages/Docs/ns/a/node.ndf", "{'nodeName': 'a', 'nodeType': 'interface'}");
        // Off is disabled and Sys is a system package, so their records are expected to be left
        // out of the list.
        write("packages/Off/manifest.v3", "enabled=no\n");
        write("packages/Off/ns/off/Doc/node.ndf", record("off:Doc"));
        write("packages/Sys/manifest.v3", "system_package=yes\n");
        write("packages/Sys/ns/sys/Doc/node.ndf", record("sys:Doc"));
        write("config/tn/T1.ndf", "{'Attributes': {'kind': 'invoice'}}");
        Server.start(home);
    }

    @Test
    void getDocumentTypeListNamesRecordsOfEnabledUserPackagesInCaseInsensitiveOrder() throws Exception {
        // The expected order puts a:Doc before B:doc, which a case-sensitive sort would reverse.
        assertArrayEquals(new String[] {"a:Doc", "B:doc", "docs:Order"},
                (String[]) get(Host.invoke("wm.ruleservice:getDocumentTypeList"), "documentTypes"));
    }

    @Test
    void getDocumentPropertiesDescribesEachFieldKind() {
        List<ISDocumentProperty> props = new ISCommonUtilsISImpl().getDocumentProperties("docs:Order");
        List<String> described = new ArrayList<>();
        for (ISDocumentProperty p : props) {
            described.add(p.getName() + " " + p.getTypeName() + " " + p.getWrapperType() + " " + p.getTarget() + " "
                    + p.getDimensions() + " " + (p.getProperties() == null ? null : p.getProperties().size()));
        }
        // Each entry gives the name, type name, wrapper type, target, dimensions and nested
        // property count. placed gets java.util.Date from its dateTime content type, and due gets
        // it from its custom type's primitive type.
        assertEquals(List.of("order-id string null null 0 null", "address record null null 0 1",
                "customer recref null B:doc 0 null", "amount object java.math.BigDecimal null 0 null",
                "tags string null null 1 null", "placed object java.util.Date null 0 null",
                "due object java.util.Date null 0 null"), described);
        assertEquals("city", props.get(1).getProperties().get(0).getName());
        // Properties are also recorded in the shared map under their scrubbed name, so order-id is
        // found as order_id.
        assertSame(props.get(0), ISDocumentTypeProvider.getPropTypeMapping().get("order_id"));
        // An unknown document type gives null, not an empty list.
        assertNull(new ISCommonUtilsISImpl().getDocumentProperties("docs:Unknown"));
    }

    @Test
    void serverUtilitiesManagePackagesAndReadTheVersion() throws Exception {
        ISUtils ut = new ISUtils();
        NSPackage docs = ut.getPackage("Docs");
        // createPackage returns the existing package when the name is already taken.
        assertSame(docs, ut.createPackage("Docs"));
        NSPackage fresh = ut.createPackage("Fresh");
        assertSame(fresh, ut.getPackage("Fresh"));
        assertTrue(new File(home, "packages/Fresh/manifest.v3").isFile());
        List<Object> names = new ArrayList<>();
        for (IData pkg : (IData[]) get(ut.getPackageList(), "packages")) {
            names.add(get(pkg, "name"));
        }
        assertTrue(names.containsAll(List.of("Docs", "Fresh", "WmRules")));
        assertEquals("1.0", ut.getVersionFromServer());
    }

    @Test
    void clientUtilitiesChangeTheNamespace() throws Exception {
        ISUtils ut = new ISUtils(new Context());
        NSPackage docs = ut.getPackage("Docs");
        NSPackage fresh = ut.createPackage("Fresh");
        NSName newName = NSName.create("docs:New");
        NSRecord made = ut.createNSRecord(docs, newName);
        ut.makeNode(made);
        // makeNode refuses a name that is already in the namespace, while putNode below replaces
        // the node in place.
        assertThrows(ServiceException.class, () -> ut.makeNode(made));
        assertSame(made, ut.getRecord(newName));
        assertTrue(Arrays.asList(ut.getNodes(docs)).contains(made));
        NSRecord replacement = ut.createNSRecord(docs, newName);
        ut.putNode(replacement);
        assertSame(replacement, ut.getRecord(newName));

        NSInterface folder = ut.createInterface(docs, NSName.create("docs"));
        NSTrigger trigger = ut.createTrigger(docs, NSName.create("docs:onOrder"));
        List<String> stubs = new ArrayList<>();
        for (NSNode node : ut.getNodeStubs(folder, docs, new NSType[] {NSRecord.TYPE, NSTrigger.TYPE})) {
            stubs.add(node.getNSName().toString());
        }
        // Only records and triggers were asked for, so the folder interface itself is not listed.
        assertEquals(List.of("docs:Order", "docs:New", "docs:onOrder"), stubs);

        NSService rule = ut.createRuleService((com.wm.app.b2b.server.Package) docs, NSName.create("docs:rule"));
        ut.makeNode(rule);
        ut.copyNode(rule, fresh, NSName.create("fresh:rule"));
        // A copied rule service is still a BlazeRuleService under its new name.
        assertInstanceOf(BlazeRuleService.class, ut.getService(NSName.create("fresh:rule")));
        ut.moveNode(replacement, fresh, NSName.create("fresh:New"), false);
        assertNull(ut.getNode(newName));
        assertSame(fresh, ut.getRecord(NSName.create("fresh:New")).getPackage());
        // Moving a node writes it under the target package's ns directory and drops the old name.
        assertTrue(new File(home, "packages/Fresh/ns/fresh/New/node.ndf").isFile());
        ut.deleteNode(trigger);
        assertNull(ut.getNode(trigger.getNSName()));
        // Deleting a node also removes its directory under ns.
        assertFalse(new File(home, "packages/Docs/ns/docs/onOrder").exists());
        // An empty file where the node's directory would go makes putNode fail with a
        // ServiceException.
        write("packages/Docs/ns/docs/Blocked", "");
        assertThrows(ServiceException.class, () -> ut.putNode(ut.createNSRecord(docs, NSName.create("docs:Blocked"))));

        assertNotNull(ut.getService(NSName.create("wm.ruleservice:getDistServers")));
        assertEquals("invoice", get(ut.getDocType("T1"), "kind"));
        // A missing doc type file raises an exception rather than returning null.
        assertThrows(Exception.class, () -> ut.getDocType("T2"));
    }
}
