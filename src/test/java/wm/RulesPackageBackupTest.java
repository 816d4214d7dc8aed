/*
 * Checks that backing up a rules package and rolling it back restores the package's files and
 * namespace nodes. The test starts a host in a temporary directory, builds the Orders package with
 * one rule service, and zips it through backupRulesPackage. It then damages the package by
 * deleting its server file and adding a second service, and expects rollbackRulesPackage with the
 * saved zip to undo both changes.
 */
package wm;

import static com.talrero.ruleservice.Host.invoke;
import static com.wm.data.ValuesEmulator.get;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.ruleservice.Host;
import com.talrero.ruleservice.blaze.BlazeRuleService;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesPackageBackupTest {
    @TempDir
    Path dir;

    @Test
    void backupThenRollBackRestoresFilesAndNodes() throws Exception {
        // The returned directory is the server home, and every package path below is resolved
        // against it.
        File home = Host.start(dir);
        File serverFile = new File(home, "packages/Orders/config/orders.server");
        File temp = new File(home, "packages/WmRules/pub/temp");
        RuleServiceTest.saveServerFile("Orders");
        RuleServiceTest.create("checkTags", "orders.server", "Orders", "tags");
        RuleServiceTest.result("Orders:checkTags", "tags", new String[] {"a"});

        // The zip is read once here and reused for both rollback calls further down.
        byte[] zip = (byte[]) get(invoke("wm.ruleservice:backupRulesPackage", "packageName", "Orders"), "zippedPackageBytes");
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        // Entry names are relative to the package directory, so the config file and the service's
        // node.ndf are both expected.
        assertTrue(entries.containsAll(List.of("config/orders.server", "ns/Orders/checkTags/node.ndf")));
        // Backup must leave no working files behind in the WmRules temp folder.
        assertArrayEquals(new String[0], temp.list());
        // An unknown package gives null bytes rather than an exception.
        assertNull(get(invoke("wm.ruleservice:backupRulesPackage", "packageName", "Unknown"), "zippedPackageBytes"));

        // Deleting the server file and adding checkName change the package after the backup, so
        // the rollback has two things to undo.
        Files.delete(serverFile.toPath());
        RuleServiceTest.create("checkName", "orders.server", "other", "name");
        assertEquals("true", get(invoke("wm.ruleservice:rollbackRulesPackage", "zippedPackageBytes", zip,
                "packageName", "Orders"), "result"));
        assertTrue(serverFile.isFile());
        // The service from the backup is registered again, while checkName is gone from both the
        // namespace and the disk.
        assertInstanceOf(BlazeRuleService.class, Namespace.current().getNode(NSName.create("Orders:checkTags")));
        assertNull(Namespace.current().getNode(NSName.create("Orders:checkName")));
        assertFalse(new File(home, "packages/Orders/ns/Orders/checkName").exists());
        // The rollback leaves no entry for Orders in blaze.servers.
        assertFalse(blaze.servers.containsKey("Orders"));
        assertArrayEquals(new String[0], temp.list());
        // A package name with a parent-directory step is rejected with ServiceException.
        assertThrows(ServiceException.class, () -> invoke("wm.ruleservice:rollbackRulesPackage", "zippedPackageBytes", zip,
                "packageName", "../x"));
    }
}
