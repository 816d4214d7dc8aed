// Stand-in for the integration server's JDBC pools: a pool over DriverManager for each pool that
// the settings name (watt.server.jdbc.<pool>.url, .user, .password). Connections come with
// auto-commit off.
package com.wm.app.b2b.server;

import com.wm.jdbc.IJDBCConnPool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class JDBCConnectionManager {
    private static final Map<String, Pool> pools = new HashMap<>();

    /**
     * timeout is ignored: a connection comes at once from the free list or is newly opened, since
     * this pool has no size limit, unlike the integration server's pools, which cap their
     * connections.
     */
    public static Connection getConnection(String poolName, int timeout) throws SQLException {
        Pool pool = (Pool) getConnPool(poolName);
        if (pool == null) {
            throw new SQLException("No JDBC pool named " + poolName);
        }
        return pool.take();
    }

    public static void removeConnection(String poolName, Connection conn) throws SQLException {
        conn.close();
    }

    public static synchronized IJDBCConnPool getConnPool(String poolName) {
        String prefix = "watt.server.jdbc." + poolName + ".";
        if (!pools.containsKey(poolName) && Server.getSettings().getProperty(prefix + "url") != null) {
            pools.put(poolName, new Pool(Server.getSettings().getProperty(prefix + "url"),
                    Server.getSettings().getProperty(prefix + "user", ""),
                    Server.getSettings().getProperty(prefix + "password", "")));
        }
        return pools.get(poolName);
    }

    /** Closes every pooled connection and forgets the pools, as a server stop does. */
    static synchronized void closeAll() throws SQLException {
        for (Pool pool : pools.values()) {
            for (Connection conn : pool.free) {
                conn.close();
            }
        }
        pools.clear();
    }

    private static class Pool implements IJDBCConnPool {
        private final String url;
        private final String user;
        private final String password;
        private final Deque<Connection> free = new ArrayDeque<>();

        Pool(String url, String user, String password) {
            this.url = url;
            this.user = user;
            this.password = password;
        }

        synchronized Connection take() throws SQLException {
            if (!free.isEmpty()) {
                return free.pop();
            }
            Connection conn = DriverManager.getConnection(url, user, password);
            conn.setAutoCommit(false);
            return conn;
        }

        public synchronized void releaseConnection(Connection conn) {
            free.push(conn);
        }
    }
}
