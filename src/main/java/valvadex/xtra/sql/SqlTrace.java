/*
 * Adapts untyped ISqlTrace calls to JDBC types by casting each Object argument to Connection or
 * Statement, then delegating to JdbcUrls or DBSidUtil or wrapping connections in
 * DetectSimpleConnection.
 */
package valvadex.xtra.sql;

import java.sql.Connection;
import java.sql.Statement;

import valvadex.agent.Configure;
import valvadex.agent.trace.sql.ISqlTrace;
import valvadex.agent.trace.sql.SID;
import valvadex.lang.value.TextValue;

public class SqlTrace implements ISqlTrace {
	static Configure conf = Configure.getInstance();
	
	public Object wrapConnection(Object conn, int dbc, int service) {
		// An already wrapped connection is returned unchanged, so repeated calls never stack
		// detection layers.
		if (conn instanceof DetectSimpleConnection) {
			return conn;
		}
		return new DetectSimpleConnection((Connection)conn, dbc, service);
	}
	public int getUrlHashFromStatement(Object o, TextValue conName) {
		// Callers must pass a Statement here; any other non-null object fails the cast with
		// ClassCastException.
		return JdbcUrls.getURL((Statement) o, conName);
	}
	
	public int getUrlHashFromStatement(Object o) {
		return JdbcUrls.getURL((Statement) o);
	}

	public int getURLHashFromConnection(String poolClassName, Object conn) {
		return JdbcUrls.getURLHash(poolClassName, (Connection) conn);
	}
	public int getHashKey(Object conn) {
		return JdbcUrls.getHashKey(conn);
	}
	public SID getConnectionSid(Object conn) {
		return  DBSidUtil.getSid((Connection) conn);
	}
	public String getDBType(Object conn) {
		return DBSidUtil.getDBType((Connection) conn);
	}
	
	
	
}
