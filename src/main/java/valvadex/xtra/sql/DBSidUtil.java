package valvadex.xtra.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import valvadex.agent.trace.sql.SID;

public class DBSidUtil {

	/**
	 * The database product name from the connection's metadata, or null when it cannot be read.
	 */
	public static String getDBType(Connection conn) {
		try {
			return conn.getMetaData().getDatabaseProductName();
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * Asks the database for the id of this connection's session. A database without a known
	 * query, or a failed query, gives null.
	 */
	public static SID getSid(Connection conn) {
		String type = getDBType(conn);
		String sql = null;
		if ("H2".equals(type)) {
			sql = "SELECT SESSION_ID()";
		} else if ("MySQL".equals(type) || "MariaDB".equals(type)) {
			sql = "SELECT CONNECTION_ID()";
		} else if ("PostgreSQL".equals(type)) {
			sql = "SELECT pg_backend_pid()";
		}
		if (sql == null) {
			return null;
		}
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			return rs.next() ? new SID(type, rs.getLong(1)) : null;
		} catch (SQLException e) {
			return null;
		}
	}
}
