/*
 * Exposes one Integration Server JDBC pool as a javax.sql DataSource, accepting only the
 * "ProcessAudit" pool. getConnection takes a connection from JDBCConnectionManager and probes it
 * with commit, removing failing connections from the pool and retrying up to three times. The
 * timeout is kept in milliseconds, while the login-timeout methods work in seconds.
 */
package com.talrero.ruleservice.util;

import com.wm.app.b2b.server.JDBCConnectionManager;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class ISDataSource implements DataSource {
	public static final String PROCESS_AUDIT_POOL = "ProcessAudit";
	
	private String poolName;
	/**
	 * Milliseconds; the default 10000 reads back as 10 from getLoginTimeout.
	 */
	private int timeout = 10000;
	
	/**
	 * Any other name throws RuntimeException, and a null name throws NullPointerException from
	 * equals.
	 */
	public ISDataSource(String poolName){
		if(poolName.equals(PROCESS_AUDIT_POOL))
			this.poolName = poolName;
		else
			throw new RuntimeException("Invalid pool!");
	}

	/**
	 * Three failed probes in a row end with "Max retries exceeded"; a null connection from the
	 * pool throws at once with no retry.
	 */
	public Connection getConnection() throws SQLException {
		Connection conn = null;
		int failedAttempts = 0;
		int maxRetries = 3;
		boolean connectionFlag = false;
		while (failedAttempts < maxRetries && !connectionFlag) {

			conn = JDBCConnectionManager.getConnection(poolName, timeout);
			
			if (conn != null) {
				try{
					conn.commit();
					connectionFlag = true;
				}catch(SQLException e){
					try {
						// Drops the failed connection from the pool so the next attempt gets a
						// different one.
						JDBCConnectionManager.removeConnection(poolName, conn);
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
					if ((++failedAttempts) >= maxRetries) {
						throw new SQLException("Max retries exceeded");
					}
				}
			} else {
				throw new SQLException("conn null");
			}
			
		}
		return conn;
	}

	public Connection getConnection(String username, String password)
			throws SQLException {
		throw new UnsupportedOperationException("Cannot set username and password for this implementation.");
	}

	public int getLoginTimeout() throws SQLException {
		// Integer division drops any fraction, so 2500 ms reads back as 2.
		return timeout / 1000;
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		// For example 5 seconds becomes 5000 ms, which is then used by the next getConnection.
		this.timeout = seconds * 1000;
	}

	public PrintWriter getLogWriter() throws SQLException {
		throw new UnsupportedOperationException("Cannot associate log writers with this implementation.");
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		throw new UnsupportedOperationException("Cannot associate log writers with this implementation.");
	}

	public boolean isWrapperFor(Class<?> arg0) throws SQLException {
		// TODO implement wrapper for
		return false;
	}

	public <T> T unwrap(Class<T> arg0) throws SQLException {
		// TODO support JDBC 4.0 unwrap methods
		return null;
	}

	 @Override
	    public Logger getParentLogger() throws SQLFeatureNotSupportedException
	    {
	        return null;
	    }

}
