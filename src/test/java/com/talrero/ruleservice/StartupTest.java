/*
 * Checks what server startup does to a fresh home: the ACL group and ACL files it writes, the
 * rules.cnf defaults it fills in, and whether the server's own host:port is in the rule
 * distribution list. Each test gets its own temporary home. Two of the tests start the server
 * twice on the same home to check what the second start changes.
 */
package com.talrero.ruleservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {
    @TempDir
    Path dir;

    /**
     * Reads serverList from getDistServers, which is the list of registered host:port entries that
     * the assertions compare against.
     */
    static Object distServers() throws Exception {
        return ValuesEmulator.get(Host.invoke("wm.ruleservice:getDistServers"), "serverList");
    }

    /**
     * A retry count of 3 and a definition upload of false are expected whatever distribute is set
     * to.
     */
    static void assertRulesCnf(File home, String distribute) throws Exception {
        Properties rules = Host.load(new File(home, "packages/WmRules/config/rules.cnf"));
        assertEquals(distribute, rules.getProperty("wm.rules.distribute"));
        assertEquals("3", rules.getProperty("wm.rules.opt.conn.retry"));
        assertEquals("false", rules.getProperty("wm.rules.opt.def.upload"));
    }

    @Test
    void startupSetsAclsWritesRulesCnfAndRegistersOnce() throws Exception {
        File home = Host.start(dir);
        assertEquals(List.of("Administrators"), ACLManager.getGroup("BlazeRuleAdministrators").getAllowList());
        assertEquals("Administrators", Host.load(new File(home, "config/aclread.cnf")).getProperty("wm.blaze"));
        assertEquals("Administrators", Host.load(new File(home, "config/aclwrite.cnf")).getProperty("wm.ruleservice"));
        assertEquals("BlazeRuleAdministrators",
                Host.load(new File(home, "config/aclmap.cnf")).getProperty("wm.ruleservice:createService"));
        assertRulesCnf(home, "true");

        // A second start on the same home must not add a second entry for this server.
        Server.start(home);
        assertEquals(List.of(Host.SERVER_ID), distServers());
    }

    @Test
    void startupFillsMissingKeysAndUnregistersWhenDistributionIsOff() throws Exception {
        File home = Host.start(dir);
        // rules.cnf is overwritten with only the distribute key, so the restart must both fill in
        // the other keys and remove this server from the list.
        Files.writeString(home.toPath().resolve("packages/WmRules/config/rules.cnf"), "wm.rules.distribute=false\n");
        Server.start(home);
        assertRulesCnf(home, "false");
        assertEquals(List.of(), distServers());
    }

    @Test
    void unregisterServer() throws Exception {
        Host.start(dir);
        Object[] input = {"serverName", "rulehost", "serverPort", "5555"};
        assertEquals("Unregistered " + Host.SERVER_ID,
                ValuesEmulator.get(Host.invoke("wm.ruleservice:unregisterServer", input), "result"));
        assertEquals(List.of(), distServers());
        // Unregistering the same server a second time reports it as not registered instead of
        // failing.
        assertEquals(Host.SERVER_ID + " has not been registered yet.",
                ValuesEmulator.get(Host.invoke("wm.ruleservice:unregisterServer", input), "result"));
        assertEquals("ServerName must be specified", assertThrows(ServiceException.class,
                () -> Host.invoke("wm.ruleservice:unregisterServer", "serverPort", "5555")).getMessage());
    }
}
