/*
 * Tests the rule distribution table access and the ProcessAudit data source on the H2 database
 * that the server sets up at startup. The distribution list starts with the server's own entry.
 * ISDataSource is expected to swap out closed connections and to give up after a limited number of
 * tries.
 */
package com.talrero.ruleservice.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.ruleservice.Host;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.jdbc.IJDBCConnPool;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleDistDBAccessTest {
    @TempDir
    Path dir;

    @BeforeEach
    void start() throws Exception {
        Host.start(dir);
    }

    @Test
    void insertListDeleteAndDeleteAll() throws Exception {
        RuleDistDBAccess db = new RuleDistDBAccess();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        assertTrue(db.insert("a:1", now));
        assertTrue(db.insert("b:2", now));
        // The server's own entry, added at startup, comes before the inserted ones.
        assertEquals(List.of(Host.SERVER_ID, "a:1", "b:2"), db.getDistServers());
        assertTrue(db.delete("a:1"));
        // Deleting a row that is already gone returns false.
        assertFalse(db.delete("a:1"));
        assertTrue(db.deleteAll());
        assertEquals(List.of(), db.getDistServers());
    }

    @Test
    void dataSourceRefusesOtherPools() {
        assertEquals("Invalid pool!", assertThrows(RuntimeException.class, () -> new ISDataSource("Other")).getMessage());
    }

    @Test
    void dataSourceReplacesConnectionsThatFailTheCommitCheck() throws Exception {
        ISDataSource ds = new ISDataSource(ISDataSource.PROCESS_AUDIT_POOL);
        // One closed connection released back to the pool is replaced on the next getConnection.
        // With three in a row, the retries run out.
        releaseBroken(1);
        assertFalse(ds.getConnection().isClosed());
        releaseBroken(3);
        assertEquals("Max retries exceeded", assertThrows(SQLException.class, ds::getConnection).getMessage());
    }

    /**
     * Takes count connections at once so that each is a separate pooled connection, then closes
     * each one and hands it back. This leaves closed connections for the next borrower.
     */
    private static void releaseBroken(int count) throws SQLException {
        IJDBCConnPool pool = JDBCConnectionManager.getConnPool(ISDataSource.PROCESS_AUDIT_POOL);
        Connection[] conns = new Connection[count];
        for (int i = 0; i < count; i++) {
            conns[i] = JDBCConnectionManager.getConnection(ISDataSource.PROCESS_AUDIT_POOL, 1000);
        }
        for (Connection conn : conns) {
            conn.close();
            pool.releaseConnection(conn);
        }
    }
}
