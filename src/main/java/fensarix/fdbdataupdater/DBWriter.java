package fensarix.fdbdataupdater;

import fensarix.utils.SynchronizedQueue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
* <p>The <code>DBWriter</code> class is the writer side of the reader/writer queue:
* it owns one database connection and executes the <code>DMLRowData</code> rows that
* it takes from a <code>SynchronizedQueue</code> until the queue finishes or aborts.</p>
* @see DMLRowData
* @see SynchronizedQueue
*/
public final class DBWriter extends Thread {

	/**
	* <p>The queue shared with the readers and the other writers.</p>
	*/
	private final SynchronizedQueue m_objQueue;
	/**
	* <p>This writer's own connection.</p>
	*/
	private final Connection m_objConn;
	/**
	* <p>The isolation level of the connection, read when it was opened.</p>
	*/
	private final int m_intIsolation;
	/**
	* <p>The most prepared statements kept open at once.</p>
	*/
	private final int m_intMaxStatements;
	/**
	* <p>0 commits once when the queue finishes, 1 commits each row (auto commit),
	* N commits every N rows and when the queue finishes.</p>
	*/
	private final int m_intCommitInterval;
	/**
	* <p>Open prepared statements by their SQL, the least recently used first.</p>
	*/
	private final LinkedHashMap m_mapStatements = new LinkedHashMap(16, 0.75f, true);
	/**
	* <p>The statement used for rows without bind parameters.</p>
	*/
	private Statement m_objStatement = null;
	/**
	* <p>Rows executed since the last commit.</p>
	*/
	private int m_intUncommitted = 0;


	/**
	* <p>Creates a new <code>DBWriter</code> and opens its connection.</p>
	* @param url JDBC URL.
	* @param user Database user name.
	* @param password Database password.
	* @param maxStatements The most prepared statements kept open at once.
	* @param commitInterval 0 = single commit, 1 = auto commit, N = commit every N rows.
	* @param queue The queue from which rows are taken.
	* @throws SQLException If the connection cannot be opened.
	*/
	public DBWriter(String url, String user, String password, int maxStatements,
		int commitInterval, SynchronizedQueue queue) throws SQLException {
		this(false, url, user, password, maxStatements, commitInterval, queue);
	}

	/**
	* <p>Creates a new <code>DBWriter</code> and opens its connection.</p>
	* @param commitEachRow If <code>true</code>, each row is committed on its own, so that
	* this writer holds no locks between rows and cannot deadlock with another writer.
	* @see #DBWriter(String, String, String, int, int, SynchronizedQueue)
	*/
	public DBWriter(boolean commitEachRow, String url, String user, String password,
		int maxStatements, int commitInterval, SynchronizedQueue queue) throws SQLException {
		m_objQueue = queue;
		// At least one, so a zero or negative limit still keeps one prepared statement open; each
		// new SQL then closes the one before it.
		m_intMaxStatements = Math.max(1, maxStatements);
		// Forcing the interval to 1 also turns on auto commit on the connection below.
		m_intCommitInterval = commitEachRow ? 1 : commitInterval;
		// A negative setting leaves the DriverManager login timeout as it is; that timeout is
		// shared by every connection opened afterwards.
		if (SettingsData.getInstance().getLoginTimeout() >= 0)
			DriverManager.setLoginTimeout(SettingsData.getInstance().getLoginTimeout());
		m_objConn = DriverManager.getConnection(url, user, password);
		// Only interval 1 uses auto commit; 0 and N rely on explicit commits, which commit() skips
		// under auto commit.
		m_objConn.setAutoCommit(m_intCommitInterval == 1);
		// Read once here, so the getter still answers after run() has closed the connection.
		m_intIsolation = m_objConn.getTransactionIsolation();
	}

	/**
	* <p>Returns the transaction isolation level of this writer's connection.</p>
	* @return One of the <code>Connection.TRANSACTION_*</code> values.
	*/
	public int getTransactionIsolation() {
		return m_intIsolation;
	}

	/**
	* <p>Returns a readable name for a transaction isolation level.</p>
	* @param iso One of the <code>Connection.TRANSACTION_*</code> values.
	* @return The name of the level.
	*/
	public static String transIsoToString(int iso) {
		switch (iso) {
			case Connection.TRANSACTION_NONE:
				return "None";
			case Connection.TRANSACTION_READ_UNCOMMITTED:
				return "Read Uncommitted";
			case Connection.TRANSACTION_READ_COMMITTED:
				return "Read Committed";
			case Connection.TRANSACTION_REPEATABLE_READ:
				return "Repeatable Read";
			case Connection.TRANSACTION_SERIALIZABLE:
				return "Serializable";
			default:
				return "Unknown (" + iso + ")";
		}
	}

	/**
	* <p>Executes rows from the queue until it finishes, then commits; rolls back when
	* the queue aborts, and aborts the queue with its own failure.</p>
	*/
	public void run() {
		try {
			DMLRowData row;
			while ((row = (DMLRowData) m_objQueue.dequeue()) != null) {
				execute(row);
				// Intervals 0 and 1 never count rows here. With 500, commits follow rows 500, 1000
				// and so on, and the rest commit at the end.
				if (m_intCommitInterval > 1 && ++m_intUncommitted >= m_intCommitInterval)
					commit();
			}
			// A null from the queue can also mean another thread aborted; this writer's
			// uncommitted rows are then undone, not committed.
			if (m_objQueue.isAborting())
				rollback();
			else
				commit();
		} catch (Exception ex) {
			// The failure goes to the queue first, so the readers and the other writers stop too;
			// rows from earlier interval commits stay committed.
			m_objQueue.abort(ex);
			rollback();
		} finally {
			// Statements are closed before the connection, and close failures are ignored so the
			// connection is still closed.
			closeStatements();
			try {
				m_objConn.close();
			} catch (SQLException ex) {}
		}
	}

	/**
	* <p>Executes one row and checks its update count.</p>
	*/
	private void execute(DMLRowData row) throws SQLException {
		String sql = row.getSQL();
		int count;
		if (row.getBindCount() > 0) {
			PreparedStatement stmt = getPreparedStatement(sql);
			for (int i = 0; i < row.getBindCount(); i++)
				row.getType(i).SQLBind(stmt, i + 1, row.getBind(i));
			count = stmt.executeUpdate();
			// Without reuse, each bound row prepares its SQL again, and with commit on new
			// statement it also commits before every such row.
			if (!SettingsData.getInstance().getReuseStatements()) {
				m_mapStatements.remove(sql);
				stmt.close();
			}
		} else {
			if (m_objStatement == null)
				m_objStatement = setTimeout(m_objConn.createStatement());
			count = m_objStatement.executeUpdate(sql);
		}
		// Any other count throws, e.g. 0 for a delete of a missing key; run() turns this into an
		// abort of the queue.
		if (count != row.getExpectedCount())
			throw new SQLException("Expected " + row.getExpectedCount() + " row(s) affected; got "
				+ count + " for \"" + sql + "\".");
	}

	/**
	* <p>Returns the open statement for this SQL, or prepares it, closing the least
	* recently used one when the limit is reached.</p>
	*/
	private PreparedStatement getPreparedStatement(String sql) throws SQLException {
		PreparedStatement stmt = (PreparedStatement) m_mapStatements.get(sql);
		if (stmt != null)
			return stmt;
		// This commit runs before the new statement is prepared, because closing statements on
		// commit would otherwise close the new one.
		if (SettingsData.getInstance().commitOnNewStatement())
			commit();
		// The map is in access order, and get() moves a hit to the end, so the iterator's first
		// value is the least recently used.
		if (m_mapStatements.size() >= m_intMaxStatements) {
			Iterator i = m_mapStatements.values().iterator();
			((Statement) i.next()).close();
			i.remove();
		}
		stmt = (PreparedStatement) setTimeout(m_objConn.prepareStatement(sql));
		m_mapStatements.put(sql, stmt);
		return stmt;
	}

	/**
	* <p>Applies the query timeout (milliseconds, rounded up to seconds) when positive.</p>
	*/
	private Statement setTimeout(Statement stmt) throws SQLException {
		// Milliseconds are rounded up to whole seconds: 1500 gives 2 and 1 gives 1. Zero or
		// negative keeps the driver's default.
		int ms = SettingsData.getInstance().getQueryTimeout();
		if (ms > 0)
			stmt.setQueryTimeout((ms + 999) / 1000);
		return stmt;
	}

	private void commit() throws SQLException {
		// The counter resets even under auto commit, where every row is already committed.
		m_intUncommitted = 0;
		// Under auto commit each row is already committed, and JDBC commit would throw in that
		// mode.
		if (m_objConn.getAutoCommit())
			return;
		m_objConn.commit();
		if (SettingsData.getInstance().closeStatementOnCommit())
			closeStatements();
	}

	private void rollback() {
		try {
			// Rollback errors are dropped, so the failure already given to the queue stays the
			// reported one.
			if (!m_objConn.getAutoCommit())
				m_objConn.rollback();
		} catch (SQLException ex) {}
	}

	private void closeStatements() {
		for (Iterator i = m_mapStatements.values().iterator(); i.hasNext(); ) {
			try {
				((Statement) i.next()).close();
			} catch (SQLException ex) {}
		}
		// Cleared after closing, so a later lookup never returns a closed statement.
		m_mapStatements.clear();
		if (m_objStatement != null) {
			try {
				m_objStatement.close();
			} catch (SQLException ex) {}
			// Set to null so the next plain row creates a new statement.
			m_objStatement = null;
		}
	}
}
