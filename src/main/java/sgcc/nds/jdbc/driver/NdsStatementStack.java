package sgcc.nds.jdbc.driver;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Holding place for statements the user has closed (NdsConnection.closeStmtToCache). It keeps
 * the last <code>size</code> of them, newest first; a statement that no longer fits leaves from
 * the bottom (the oldest) and is closed for real with innerClose, which frees its server handle.
 * With size 0 every statement pushed is closed at once. Statements closed meanwhile by other
 * means (NdsConnection.checkStmt) are dropped from the stack at the next push.
 */
public class NdsStatementStack {
	private final int size;
	private final LinkedList<NdsStatement> stack = new LinkedList<NdsStatement>();

	public NdsStatementStack(int size) {
		// A negative size acts as 0: every push closes the statement at once.
		this.size = size < 0 ? 0 : size;
	}

	/**
	 * Puts a closed statement on top of the stack and closes for real those that do not fit.
	 * Pushing a statement already held, or already closed, does nothing. When several evictions
	 * fail, all are still tried and the first failure is thrown.
	 */
	public synchronized void push(NdsStatement stmt) throws SQLException {
		if (stmt == null || stmt.closed) {
			return;
		}
		// Closed statements are dropped first, so they take no slot and cause no live statement to
		// be evicted.
		for (Iterator<NdsStatement> it = stack.iterator(); it.hasNext(); ) {
			NdsStatement held = it.next();
			if (held.closed) {
				it.remove();
			}
		}
		if (stack.contains(stmt)) {
			return;
		}
		stack.addFirst(stmt);
		SQLException first = null;
		while (stack.size() > size) {
			// Taken off before innerClose, so a statement whose close fails still leaves the
			// stack.
			NdsStatement old = stack.removeLast();
			try {
				old.innerClose();
			} catch (SQLException e) {
				if (first == null) {
					first = e;
				}
			}
		}
		// Thrown only after the loop, so the stack is already back within size.
		if (first != null) {
			throw first;
		}
	}

}
