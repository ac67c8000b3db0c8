/*
 * Checks that SqlTrace wraps a JDBC connection just once, that queries still run through the
 * wrapper, and that it reports the database URL, its hash, its type and distinct connection ids.
 */
package valvadex.xtra.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import valvadex.agent.trace.sql.ISqlTrace;
import valvadex.lang.value.TextValue;

class SqlTraceTest {
	/**
	 * Named in-memory H2 database, so connections a and b reach the same database and the test at
	 * 35 separates them by connection, not by URL.
	 */
	static final String URL = "jdbc:h2:mem:sqltrace";
	ISqlTrace trace = new SqlTrace();

	@Test
	void wrapsOnceAndIdentifiesTheDatabase() throws Exception {
		try (Connection a = DriverManager.getConnection(URL); Connection b = DriverManager.getConnection(URL)) {
			Connection wrapped = (Connection) trace.wrapConnection(a, 1, 2);
			// Wrapping an already wrapped connection must return that same object.
			assertSame(wrapped, trace.wrapConnection(wrapped, 1, 2));
			try (Statement stmt = wrapped.createStatement(); ResultSet rs = stmt.executeQuery("SELECT 40 + 2")) {
				rs.next();
				assertEquals(42, rs.getInt(1));
				TextValue name = new TextValue();
				// The statement's hash must match its connection's hash, and name receives the
				// URL.
				assertEquals(trace.getURLHashFromConnection(null, wrapped), trace.getUrlHashFromStatement(stmt, name));
				assertEquals(URL, name.value);
			}
			assertEquals("H2", trace.getDBType(wrapped));
			assertNotEquals(trace.getConnectionSid(a).id, trace.getConnectionSid(b).id);
		}
	}
}
