/*
 * Records, lists and removes server ids in the wmruledist table, using connections from the
 * process audit pool. Each public method takes a connection from the data source, runs one
 * prepared statement on it, and commits or rolls back on that connection. In a finally block it
 * closes the statement and hands the connection back through releaseConnection. SQL errors surface
 * as ServiceException, while a null connection or a failed release surfaces as RuntimeException.
 */
package com.talrero.ruleservice.util;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.util.JournalLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

public class RuleDistDBAccess {

	public static final String RULE_DIST_INSERT = "insert into wmruledist (audittimestamp, serverid) values (?, ?)";
	public static final String RULE_DIST_SELECT = "select serverid from wmruledist";
	public static final String RULE_DIST_DEL = "delete from wmruledist where serverid = ?";
	public static final String RULE_DIST_DEL_ALL = "delete from wmruledist";
	/**
	 * Set once by the constructor and shared by every call on this instance.
	 */
	private DataSource ds = null;

	public RuleDistDBAccess() {
		ds = new ISDataSource(ISDataSource.PROCESS_AUDIT_POOL);
	}

	/*
	 * This routine inserts the server id and time to the wmruledist table
	 */
	public boolean insert(String serverID, Timestamp timestamp)
			throws ServiceException {
		Connection conn = null;
		PreparedStatement insertPS = null;
		int rowCount = 0;

		try {
			// The connection comes from this data source, but releaseConnection returns it through
			// a pool looked up by the same pool name, so both must name the same pool.
			conn = this.ds.getConnection();
			if (conn == null) {
				throw new RuntimeException("No connection available");
			}

			insertPS = conn.prepareStatement(RULE_DIST_INSERT);
			
			insertPS.setTimestamp(1, timestamp);
			insertPS.setString(2, serverID);
			rowCount = insertPS.executeUpdate();
			
			// A commit needs exactly one inserted row; any other count is rolled back and reported
			// as false.
			if (rowCount == 1) {
				if (conn != null) {
					conn.commit();
				}
				return true;
			} else {
				if (conn != null) {
					conn.rollback();
				}
				return false;
			}
		} catch (SQLException sqle) {
			throw new ServiceException(sqle);
		} finally {
			try {
				if (insertPS != null) {
					insertPS.close();
				}
				// Release runs even when the statement fails; if release itself throws, its
				// RuntimeException replaces the pending result or ServiceException.
				this.releaseConnection(conn);
			} catch (Exception re) {
				throw new RuntimeException("Error in releasing connections");
			}
		}

	}
	
	/*
	 * This routine retrieves the registered servers (ids) from wmruledist table
	 */
	public List <String> getDistServers() throws ServiceException {
		// Stays empty when the table has no rows; duplicate ids are kept in result order.
		List <String> registeredServers = new ArrayList <String> ();
		Connection conn = null;
		PreparedStatement qryPS = null;
		ResultSet rs = null;

		try {
			conn = this.ds.getConnection();
			if (conn == null) {
				throw new RuntimeException("No connection available");
			}

			qryPS = conn.prepareStatement(RULE_DIST_SELECT);
			rs = qryPS.executeQuery();
			while(rs.next()) {
				// JDBC matches the column label without regard to case, so this finds the serverid
				// column.
				registeredServers.add(rs.getString("SERVERID"));
			}
			
			if (conn != null) {
				// Commits only to end the read transaction before the connection goes back to the
				// pool.
				conn.commit();
			}
		} catch (SQLException sqle) {
			throw new ServiceException(sqle);
		} finally {
			try {
				if (qryPS != null) {
					qryPS.close();
				}
				if (rs != null) {
				    rs.close();
				}
				this.releaseConnection(conn);
			} catch (Exception re) {
				throw new RuntimeException("Error in releasing connections");
			}
		}
		
		log("Registered servers " + registeredServers);
		return registeredServers;

	}
	
	/*
	 * This routine deletes the entry from wmruledist table for the given server
	 */
	public boolean delete(String serverID)
			throws ServiceException {
		Connection conn = null;
		PreparedStatement delPS = null;
		int rowCount = 0;

		try {
			conn = this.ds.getConnection();
			if (conn == null) {
				throw new RuntimeException("No connection available");
			}

			delPS = conn.prepareStatement(RULE_DIST_DEL);
			delPS.setString(1, serverID);
			rowCount = delPS.executeUpdate();
			// Exactly one row must be deleted: an unknown id (zero rows) or a duplicated id (two
			// or more rows) is rolled back and returns false, leaving the table unchanged.
			if (rowCount == 1) {
				if (conn != null) {
					conn.commit();
				}
				return true;
			} else {
				if (conn != null) {
					conn.rollback();
				}
				return false;
			}
		} catch (SQLException sqle) {
			throw new ServiceException(sqle);
		} finally {
			try {
				if (delPS != null) {
					delPS.close();
				}
				this.releaseConnection(conn);
			} catch (Exception re) {
				throw new RuntimeException("Error in releasing connections");
			}
		}

	}

	/*
	 * This routine deletes all the entries from the wmruledist table
	 */
	public boolean deleteAll()
			throws ServiceException {
		Connection conn = null;
		PreparedStatement delPS = null;
		int rowCount = 0;

		try {
			conn = this.ds.getConnection();
			if (conn == null) {
				throw new RuntimeException("No connection available");
			}

			delPS = conn.prepareStatement(RULE_DIST_DEL_ALL);
			
			// execute() is false when the result is an update count, as it is for a DELETE.
			boolean status = !delPS.execute();
			// Deleting zero rows from an empty table still counts as success and commits.
			if (status) {
				if (conn != null) {
					conn.commit();
				}
			} else {
				if (conn != null) {
					conn.rollback();
				}
			}
			return status;
		} catch (SQLException sqle) {
			throw new ServiceException(sqle);
		} finally {
			try {
				if (delPS != null) {
					delPS.close();
				}
				this.releaseConnection(conn);
			} catch (Exception re) {
				throw new RuntimeException("Error in releasing connections");
			}
		}

	}	

	private static void log(String msg) {
		JournalLogger.logDebug(9999, 0, msg);
	}

	/**
	 * A null connection is ignored; otherwise the pool is looked up on every call and a missing
	 * pool throws.
	 */
	public void releaseConnection(Connection conn) throws Exception {
		if (conn != null) {
			// the pool lookup can return null
			IJDBCConnPool connPool = JDBCConnectionManager
					.getConnPool(ISDataSource.PROCESS_AUDIT_POOL);
			if (connPool != null) {
				connPool.releaseConnection(conn);
			} else {
				throw new Exception("Error in retrieving connection");
			}
		}

	}

}
