package valvadex.xtra.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import valvadex.lang.value.TextValue;

/**
 * Identifies a database by the hash of its JDBC URL, as the connection's metadata gives it. A
 * URL that cannot be read gives 0.
 */
public class JdbcUrls {

	/**
	 * The hash of the URL of the statement's connection; conName, when given, gets the URL.
	 */
	public static int getURL(Statement stmt, TextValue conName) {
		try {
			String url = stmt.getConnection().getMetaData().getURL();
			if (conName != null) {
				conName.value = url;
			}
			return hash(url);
		} catch (SQLException e) {
			return 0;
		}
	}

	public static int getURL(Statement stmt) {
		return getURL(stmt, null);
	}

	public static int getURLHash(String poolClassName, Connection conn) {
		try {
			return hash(conn.getMetaData().getURL());
		} catch (SQLException e) {
			return 0;
		}
	}

	/**
	 * Identifies the connection object itself, not the database behind it.
	 */
	public static int getHashKey(Object conn) {
		return System.identityHashCode(conn);
	}

	private static int hash(String url) {
		return url == null ? 0 : url.hashCode();
	}
}
