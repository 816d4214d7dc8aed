// Stand-in for the integration server's JDBC pool handle.
package com.wm.jdbc;

import java.sql.Connection;

public interface IJDBCConnPool {
    void releaseConnection(Connection conn);
}
