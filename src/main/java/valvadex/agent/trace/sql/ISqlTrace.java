/*
 * Declares SQL tracing operations on connections and statements typed as Object, returning int
 * hashes, a SID or a database type name.
 */
package valvadex.agent.trace.sql;

import valvadex.lang.value.TextValue;

public interface ISqlTrace {
	public Object wrapConnection(Object conn, int dbc, int service);

	public int getUrlHashFromStatement(Object o, TextValue conName);

	public int getUrlHashFromStatement(Object o);

	public int getURLHashFromConnection(String poolClassName, Object conn);

	public int getHashKey(Object conn);

	public SID getConnectionSid(Object conn);

	public String getDBType(Object conn);
}
