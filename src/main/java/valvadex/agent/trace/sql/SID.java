package valvadex.agent.trace.sql;

/**
 * A database's own id of the session behind one connection.
 */
public class SID {
	public final String dbType;
	public final long id;

	public SID(String dbType, long id) {
		this.dbType = dbType;
		this.id = id;
	}
}
