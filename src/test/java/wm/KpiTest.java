/*
 * Tests KPI definition publishing and business rule event publishing against an analytics endpoint
 * shared by all tests through ANALYTICS. Its event list keeps growing, so each check counts the
 * events before acting and looks only at those added after. Startup keeps definition upload on and
 * sends events only when rules.cnf asks for upload and a WmOptimize package directory exists.
 * Otherwise it writes upload=false back to rules.cnf.
 */
package wm;

import static com.talrero.ruleservice.Host.invoke;
import static com.wm.data.ValuesEmulator.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.common.mapi.Event;
import com.talrero.optimize.management.Mapi;
import com.talrero.ruleservice.Host;
import com.talrero.ruleservice.util.KpiPublisher;
import com.wm.app.b2b.server.Server;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KpiTest {
    static final Mapi ANALYTICS = new Mapi("nsp://localhost:9000");

    @TempDir
    Path dir;

    /**
     * Returns only the events added after the first count, since earlier tests leave their own
     * events in the shared list.
     */
    static List<Event> eventsAfter(int count) {
        List<Event> events = ANALYTICS.getMonitorDC().getEvents();
        return events.subList(count, events.size());
    }

    static List<String> statuses(List<Event> events) {
        List<String> statuses = new ArrayList<>();
        for (Event event : events) {
            assertEquals("Business Rule Metrics", event.getEventType());
            assertEquals("Orders:checkTags", event.getAttributes().get("Business Rule Name"));
            statuses.add(event.getAttributes().get("Status"));
        }
        return statuses;
    }

    File startWithUpload(boolean withOptimize) throws Exception {
        File home = Host.lay(dir);
        // rules.cnf is written after lay and before start, so startup sees that upload was
        // requested.
        Files.writeString(dir.resolve("packages/WmRules/config/rules.cnf"), "wm.rules.opt.def.upload=true\n");
        if (withOptimize) {
            // An empty WmOptimize directory is enough for startup to treat analytics as present.
            Files.createDirectories(dir.resolve("packages/WmOptimize"));
        }
        Server.start(home);
        // The rule services created later read their deployment descriptor from orders.server in
        // the Orders package.
        RuleServiceTest.saveServerFile("Orders");
        return new File(home, "packages/WmRules/config/rules.cnf");
    }

    @Test
    void publishAndDeleteDefinitions() throws Exception {
        File home = Host.start(dir);
        // A retry value that is not a number still gives a successful publish.
        for (String retry : new String[] {"2", "not a number"}) {
            assertEquals(Boolean.TRUE, get(invoke("wm.ruleservice:publishKPIDefinitions", "retry", retry), "result"));
        }
        assertEquals(Boolean.TRUE, get(invoke("wm.ruleservice:deleteKPIDefinitions", "retry", "2"), "result"));
        for (KpiPublisher.DEFINITIONS def : KpiPublisher.DEFINITIONS.values()) {
            KpiPublisher.ValidationCallbackImpl callback = new KpiPublisher.ValidationCallbackImpl();
            ANALYTICS.getMetadataPub().deleteMetadata(def.getName(), def.getMetadataType(), callback);
            // After deletion each definition is gone, so deleting it directly reports failure, and
            // deleting through the service again returns false.
            assertFalse(callback.isSuccess());
        }
        assertEquals(Boolean.FALSE, get(invoke("wm.ruleservice:deleteKPIDefinitions", "retry", "2"), "result"));

        // The definitions directory is deleted deepest paths first, which leaves nothing to
        // publish, so publishing returns false.
        Files.walk(home.toPath().resolve("packages/WmRules/config/definitions")).sorted((a, b) -> b.compareTo(a))
                .forEach(path -> path.toFile().delete());
        assertEquals(Boolean.FALSE, get(invoke("wm.ruleservice:publishKPIDefinitions", "retry", "2"), "result"));
    }

    @Test
    void startupWithAnalyticsPublishesAndCreateServiceSendsEvents() throws Exception {
        File rulesCnf = startWithUpload(true);
        assertEquals("true", Host.load(rulesCnf).getProperty("wm.rules.opt.def.upload"));
        int before = ANALYTICS.getMonitorDC().getEvents().size();
        RuleServiceTest.create("checkTags", "orders.server", "kpiServer", "tags");
        RuleServiceTest.create(true, "checkTags", "orders.server", "kpiServer", "tags");
        assertEquals(List.of("1", "0", "2", "0"), statuses(eventsAfter(before)));
    }

    @Test
    void startupWithoutAnalyticsTurnsUploadOffAndSendsNoEvents() throws Exception {
        File rulesCnf = startWithUpload(false);
        assertEquals("false", Host.load(rulesCnf).getProperty("wm.rules.opt.def.upload"));
        int before = ANALYTICS.getMonitorDC().getEvents().size();
        RuleServiceTest.create("checkTags", "orders.server", "kpiServer", "tags");
        assertEquals(List.of(), eventsAfter(before));
    }

    @Test
    void publishEventReadsThreeTimestampFormsAndRefusesIncompleteEvents() {
        KpiPublisher publisher = new KpiPublisher();
        TimeZone zone = TimeZone.getDefault();
        // The default zone is set to one with a non-zero offset so that a timestamp read as local
        // time differs from one read as UTC. The old zone is put back in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            LocalDateTime time = LocalDateTime.of(2026, 1, 2, 3, 4, 5, 678_000_000);
            long local = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            long utc = time.atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
            String[] timestamps = {"2026-01-02 03:04:05.678", "2026-01-02T03:04:05.678", "2026-01-02T03:04:05.678Z"};
            // The space and T forms carry no zone and are read in the default zone; only the form
            // with a trailing Z is read as UTC.
            long[] expected = {local, local, utc};
            for (int i = 0; i < timestamps.length; i++) {
                int before = ANALYTICS.getMonitorDC().getEvents().size();
                assertTrue(publisher.publishEvent("Business Rule Metrics", timestamps[i], Map.of("Status", "0")));
                assertEquals(expected[i], eventsAfter(before).get(0).getTime());
            }
        } finally {
            TimeZone.setDefault(zone);
        }
        int before = ANALYTICS.getMonitorDC().getEvents().size();
        // An empty event type or empty attributes make publishEvent return false and send nothing.
        assertFalse(publisher.publishEvent("", Map.of("Status", "0")));
        assertFalse(publisher.publishEvent("Business Rule Metrics", Map.of()));
        assertEquals(List.of(), eventsAfter(before));
    }
}
