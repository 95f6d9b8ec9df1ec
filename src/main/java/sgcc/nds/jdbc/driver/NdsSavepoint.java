package sgcc.nds.jdbc.driver;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;

import sgcc.nds.jdbc.dbaccess.DBError;

/**
 * Savepoint of an NdsConnection. It is created on the server when it is constructed (command 10
 * through NdsMsgFiller.createSvpt) and removed by releaseSavepoint (command 11, removeSvpt).
 * Type 1 is an unnamed savepoint known on the server as "save" plus its id; type 2 is a named one
 * known by its name, the same naming NdsMsgFiller.rollbackWork(NdsSavepoint) uses. Ids come from
 * one counter shared by all connections, so they never repeat inside a JVM.
 */
public class NdsSavepoint implements Savepoint {
	/** Unnamed savepoint, identified by its id. */
	public static final int TYPE_UNNAMED = 1;
	/** Named savepoint, identified by its name. */
	public static final int TYPE_NAMED = 2;

	/**
	 * Touched only inside newId, which holds the class lock.
	 */
	private static int nextId = 0;

	private final NdsConnection connection;
	private final int type;
	private final int id;
	private final String name;
	private boolean released = false;

	/**
	 * Creates an unnamed savepoint with a new id.
	 */
	public NdsSavepoint(NdsConnection conn) throws SQLException {
		this.connection = conn;
		this.type = TYPE_UNNAMED;
		this.id = newId();
		this.name = null;
		// Called last, because create sends type, name and id to the server.
		create();
	}

	/**
	 * Creates a named savepoint; the name must hold something other than blanks.
	 */
	public NdsSavepoint(String savepointName, NdsConnection conn) throws SQLException {
		// A name of only blanks is refused before anything reaches the server.
		if (savepointName == null || savepointName.trim().length() == 0) {
			String info = conn + ".setSavepoint(" + savepointName + ") failed, because the savepoint name is empty!";
			conn.log(info);
			throw new SQLException(info);
		}
		this.connection = conn;
		this.type = TYPE_NAMED;
		// A named savepoint is known by its name, so its id stays 0.
		this.id = 0;
		this.name = savepointName;
		create();
	}

	private static synchronized int newId() {
		nextId++;
		// Past Integer.MAX_VALUE the counter turns negative; it restarts at 1, so ids stay
		// positive.
		if (nextId <= 0) {
			nextId = 1;
		}
		return nextId;
	}

	private void create() throws SQLException {
		try {
			connection.msgFiller.createSvpt(type, name, id);
		} catch (SQLWarning w) {
			// the savepoint exists; a server warning is only logged
			connection.log(this + " created with warning: " + w.getMessage());
		}
	}

	/**
	 * @return 1 for an unnamed savepoint, 2 for a named one
	 */
	public int getType() {
		return type;
	}

	/**
	 * @throws SQLException if this is a named savepoint, which has no id
	 */
	public int getSavepointId() throws SQLException {
		if (type == TYPE_NAMED) {
			String info = this + ".getSavepointId() failed, because a named savepoint has no id!";
			connection.log(info);
			throw new SQLException(info);
		}
		return id;
	}

	/**
	 * @throws SQLException if this is an unnamed savepoint, which has no name
	 */
	public String getSavepointName() throws SQLException {
		if (type == TYPE_UNNAMED) {
			String info = this + ".getSavepointName() failed, because an unnamed savepoint has no name!";
			connection.log(info);
			throw new SQLException(info);
		}
		return name;
	}

	/**
	 * @return true once releaseSavepoint has removed this savepoint
	 */
	public boolean getReleasedFlag() {
		return released;
	}

	/**
	 * Removes the savepoint on the server; releasing it a second time fails with 6053.
	 */
	public void releaseSavepoint() throws SQLException {
		if (released) {
			// 6053 is the error for a savepoint already released.
			DBError.throwSQLException(6053);
		}
		try {
			connection.msgFiller.removeSvpt(type, name, id);
		} catch (SQLWarning w) {
			connection.log(this + " released with warning: " + w.getMessage());
		}
		// Set only after removeSvpt returns or warns; when removal throws, the flag stays false.
		released = true;
	}

	public String toString() {
		// An unnamed savepoint shows by its server name, for example save3.
		return "NdsSavepoint(" + (type == TYPE_NAMED ? name : "save" + id) + ")";
	}
}
