/*
 * Tests creating rule services through wm.ruleservice:createService and then invoking them. Each
 * created node maps the named inputs from the pipeline into the rule call according to the svc_sig
 * signature, and maps the returned values back into result. Every create here names the
 * orders.server deployment descriptor, so it must first be saved to the Orders package config. The
 * tests also cover path checks on saved files, keeping a node across a restart, resetting and
 * shutting down rule servers, and BlazeRuleService's own value handling.
 */
package wm;

import static com.talrero.ruleservice.Host.invoke;
import static com.talrero.ruleservice.Host.pipeline;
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

import com.talrero.ruleservice.Host;
import com.talrero.ruleservice.blaze.BlazeRuleService;
import com.talrero.ruleservice.util.ISUtils;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleServiceTest {
    /**
     * Lists the entry points the descriptor allows; resetService with an entry point missing from
     * this list fails.
     */
    static final String SERVER_FILE = "entryPoints=checkName,checkOrder,checkCustomer,checkTags\n";
    /**
     * The signature has a string, a record holding a record list, a record reference to
     * docs:Customer and a string list, so each mapping path gets exercised. It is written with
     * single quotes, which are converted before parsing.
     */
    static final String SIG = "{'input': {'kind': 'record', 'fields': [{'name': 'name'},"
            + " {'name': 'order', 'kind': 'record', 'fields': [{'name': 'id'},"
            + "   {'name': 'lines', 'kind': 'record', 'dim': '1', 'fields': [{'name': 'sku'}]}]},"
            + " {'name': 'customer', 'kind': 'recref', 'target': 'docs:Customer'}, {'name': 'tags', 'dim': '1'}]}}";

    @TempDir
    Path dir;

    static IData saveServerFile(String pkg) throws Exception {
        return invoke("wm.ruleservice:saveFileToConfig", "fileName", "orders.server", "fileContent", SERVER_FILE.getBytes(),
                "package", pkg);
    }

    /**
     * Creates the service without overwriting an existing node.
     */
    static IData create(String entryPoint, String serverFile, String server, String... inputs) throws Exception {
        return create(false, entryPoint, serverFile, server, inputs);
    }

    static IData create(boolean overwrite, String entryPoint, String serverFile, String server, String... inputs)
            throws Exception {
        // Every argument except the entry point, descriptor, server name, inputs and overwrite
        // flag is fixed, so all services land in the Orders package and project OrderRules.
        return invoke("wm.ruleservice:createService", "ISProjectName", "Orders", "blazeProject", "OrderRules",
                "blazeProjectFolder", "", "blazeEntryPoint", entryPoint, "toBeOverwritten", overwrite,
                "blazeDeploymentDescriptor", serverFile, "blazeServerName", server, "blazeCompiledProject", "orders.adb",
                "blazeRepository", "repo", "blazeInputList", inputs, "svc_sig", Host.values(SIG.replace('\'', '"')));
    }

    static Object result(String service, Object... inputs) throws Exception {
        return get(invoke(service, inputs), "result");
    }

    @Test
    void saveFileToConfigCreatesThePackageAndRefusesPathsOutsideIt() throws Exception {
        File home = Host.start(dir);
        assertEquals(Boolean.TRUE, get(saveServerFile("Orders"), "success"));
        assertNotNull(Namespace.current().getPackage("Orders"));
        assertEquals(SERVER_FILE, Files.readString(home.toPath().resolve("packages/Orders/config/orders.server")));
        // A package name or file name that climbs out of the package config directory is refused.
        // The service throws, and it also leaves success false and an errorMessage starting with
        // Invalid in the input pipeline.
        for (String[] nameAndPackage : new String[][] {{"x.server", "../x"}, {"../../x", "Orders"}}) {
            IData in = pipeline("fileName", nameAndPackage[0], "fileContent", new byte[1], "package", nameAndPackage[1]);
            assertThrows(ServiceException.class, () -> invoke("wm.ruleservice:saveFileToConfig", in));
            assertEquals(Boolean.FALSE, get(in, "success"));
            assertTrue(get(in, "errorMessage").toString().startsWith("Invalid"));
        }
    }

    @Test
    void createServiceKeepsTheNodeAcrossARestart() throws Exception {
        File home = Host.start(dir);
        saveServerFile("Orders");
        BlazeRuleService created = (BlazeRuleService) get(create("checkOrder", "orders.server", "restartServer", "order"),
                "ruleService");
        assertSame(created, Namespace.current().getNode(NSName.create("Orders:checkOrder")));
        assertTrue(new File(home, "packages/Orders/ns/Orders/checkOrder/node.ndf").isFile());
        // createService given only a project name fails on its missing inputs.
        assertThrows(ServiceException.class, () -> invoke("wm.ruleservice:createService", "ISProjectName", "Orders"));
        create("checkCustomer", "orders.server", "restartServer", "customer");
        // There is no docs:Customer type in this home, so mapping the customer reference fails,
        // and the failure's cause is a NullPointerException.
        ServiceException unknownType = assertThrows(ServiceException.class, () -> result("Orders:checkCustomer",
                "customer", pipeline("id", "c1", "address", pipeline("city", "Oslo"))));
        assertInstanceOf(NullPointerException.class, unknownType.getCause());

        // Restarting reloads the node from its node.ndf. Its values must match those of the
        // created node, and it must still run.
        Server.start(home);
        BlazeRuleService loaded = assertInstanceOf(BlazeRuleService.class,
                Namespace.current().getNode(NSName.create("Orders:checkOrder")));
        assertEquals(created.getValues().toString(), loaded.getValues().toString());
        IData order = (IData) result("Orders:checkOrder", "order", pipeline("id", "o1"));
        assertEquals("o1", get(order, "id"));
    }

    @Test
    void invokingTheNodeMapsInputsRunsTheRuleAndMapsTheResultBack() throws Exception {
        // docs:Customer is written before start so that the customer reference can be resolved
        // when mapping.
        Path customerType = Host.lay(dir).toPath().resolve("packages/Docs/ns/docs/Customer/node.ndf");
        Files.createDirectories(customerType.getParent());
        Files.writeString(customerType, "{\"nodeName\": \"docs:Customer\", \"nodeType\": \"record\", \"kind\": \"record\","
                + " \"fields\": [{\"name\": \"id\"}, {\"name\": \"address\", \"kind\": \"record\", \"fields\": [{\"name\": \"city\"}]}]}");
        Server.start(dir.toFile());
        saveServerFile("Orders");
        create("checkOrder", "orders.server", "invokeServer", "order");
        create("checkCustomer", "orders.server", "invokeServer", "customer");
        create("checkTags", "orders.server", "invokeServer", "tags");
        // This service has two inputs but only one is supplied, so the missing one comes back as
        // null in the result array.
        create("checkName", "orders.server", "invokeServer", "name", "missing");
        create("escape", "../../orders.server", "escapeServer", "name");

        IData order = (IData) result("Orders:checkOrder", "order",
                pipeline("id", "o1", "lines", new IData[] {pipeline("sku", "s1")}));
        assertEquals("s1", get(((IData[]) get(order, "lines"))[0], "sku"));
        IData customer = (IData) result("Orders:checkCustomer", "customer",
                pipeline("id", "c1", "address", pipeline("city", "Oslo")));
        assertEquals("Oslo", get((IData) get(customer, "address"), "city"));
        assertArrayEquals(new String[] {"a", "b"}, (Object[]) result("Orders:checkTags", "tags", new String[] {"a", "b"}));
        assertArrayEquals(new String[] {"n", null}, (Object[]) result("Orders:checkName", "name", "n"));
        // A null input yields a null result rather than an empty array.
        assertNull(result("Orders:checkTags", "tags", null));
        // A descriptor path that leaves the package config is refused only when the service runs,
        // not when it is created.
        assertTrue(assertThrows(ServiceException.class, () -> invoke("Orders:escape", "name", "n")).getMessage()
                .contains("Invalid server config"));
    }

    @Test
    void resetAndShutdownRuleServers() throws Exception {
        Host.start(dir);
        saveServerFile("Orders");
        create("checkTags", "orders.server", "shutdownServer", "tags");
        Object[] tags = {"tags", new String[] {"a"}};
        result("Orders:checkTags", tags);
        // Resetting is accepted for an entry point listed in the descriptor.
        invoke("wm.blaze:resetService", "server", "shutdownServer", "entrypoint", "checkTags");
        assertThrows(ServiceException.class,
                () -> invoke("wm.blaze:resetService", "server", "shutdownServer", "entrypoint", "undeclared"));

        invoke("wm.blaze:shutdownRuleServer");
        // Shutting down with no ruleServer given clears every server, yet the service can still be
        // invoked afterwards.
        assertTrue(blaze.servers.isEmpty());
        assertArrayEquals(new String[] {"a"}, (Object[]) result("Orders:checkTags", tags));
        invoke("wm.blaze:shutdownRuleServer", "ruleServer", "shutdownServer");
        // A named shutdown removes that server's entry.
        assertFalse(blaze.servers.containsKey("shutdownServer"));
    }

    @Test
    void blazeRuleServiceKeepsItsBlazeValues() throws Exception {
        // Given empty values, BlazeRuleService.create returns null.
        assertNull(BlazeRuleService.create(null, null, new Values()));
        Values values = Host.values("{\"blazeProject\": \"OrderRules\", \"blazeEntryPoint\": \"check\", \"blazeInputList\": [\"order\"]}");
        BlazeRuleService service = BlazeRuleService.create(null, NSName.create("Orders:check"), values);
        assertEquals("check", service.getName());
        assertEquals("Orders:check", service.toString());
        IData data = service.getAsData();
        // blazeProjectFolder is not given, so it is filled in from blazeProject.
        assertEquals("OrderRules", get(data, "blazeProjectFolder"));

        BlazeRuleService copy = (BlazeRuleService) new ISUtils().createRuleService(null, NSName.create("Orders:copy"));
        // Calling setFromData and then getAsData must carry over the blaze keys and the input list
        // unchanged.
        copy.setFromData(data);
        for (String key : new String[] {"blazeProject", "blazeProjectFolder", "blazeEntryPoint"}) {
            assertEquals(get(data, key), get(copy.getAsData(), key));
        }
        assertArrayEquals(new String[] {"order"}, (Object[]) get(copy.getAsData(), "blazeInputList"));
    }
}
