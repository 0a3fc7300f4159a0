package fensarix.fdbdataupdater;

import fensarix.utils.PipeDelimReader;
import fensarix.utils.SynchronizedQueue;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Reads a row change file for a table, starting the database insert, update and delete operations as
 * appropriate.
 * 
 */
public class IncrementalReader {
	private final IncrementalSource m_objSource;
	private final ProductSource.Entry m_objEntry;
	private final SynchronizedQueue m_objQueue;
	private final String m_strInsertPattern;
	/**
	 * Stays null until a "P" record is read; "D" records use the latest pattern.
	 */
	private String m_strDeletePattern = null;

	/**
	 * Zero-based column indexes taken from the latest "P" record.
	 */
	private int[] PKCols = null;

	private final Reader m_objStream;
	private final PipeDelimReader m_objReader;
	private int m_intInsertCount = 0;
	private int m_intUpdateCount = 0;
	private int m_intDeleteCount = 0;
	private boolean m_bIsClosed = false;

	public IncrementalReader(IncrementalSource source, ProductSource.Entry entry,
		SynchronizedQueue queue) throws Exception {
		m_objSource = source;
		m_objEntry = entry;
		m_objQueue = queue;
		m_objStream = entry.getStream();
		// No column count is given, because change records vary in length with their type.
		m_objReader = new PipeDelimReader(m_objStream);
		SettingsData.getInstance().addTrace(2,
			"New Incremental Reader on \"" + entry + "\"");

		{
			// Same column order as the full load: insert binds follow table column order.
			StringBuffer sb = new StringBuffer();
			sb.append("insert into ");
			sb.append(m_objEntry.table.getName());
			sb.append(" (");
			fensarix.dbproductdef.Column.List cols = m_objEntry.table.getColumns();
			for (int i = 0; i < cols.size(); i++) {
				if (i > 0) sb.append(", ");
				sb.append(cols.get(i).getName());
			}
			sb.append(") values (");
			for (int i = 0; i < cols.size(); i++) {
				if (i > 0) sb.append(", ");
				sb.append('?');
			}
			sb.append(')');
			m_strInsertPattern = sb.toString().intern();
			SettingsData.getInstance().addTrace(2,
				m_strInsertPattern);
		}
	}

	private void close() {
		if (m_bIsClosed) return;
		try {
			m_objStream.close();
		} catch (IOException ex) {}
	}

	/**
	 * Returns the entry name of the file that this reader is reading from.
	 */
	public String getSourceEntry() {
		return m_objEntry.name;
	}

	/**
	 * Returns the name of the table that this reader is updating.
	 */
	public String getTableName() {
		return m_objEntry.table.getName();
	}

	/**
	 * Returns the number of rows to insert, as identified for the change input file.
	 */
	public int getInsertTotal() {
		return m_objEntry.insertRowsTotal;
	}

	/**
	 * Returns the number of rows updated for this table.
	 */
	public int getUpdateTotal() {
		return m_objEntry.updateRowsTotal;
	}

	/**
	 * Returns the number of rows deleted for this table.
	 */
	public int getDeleteTotal() {
		return m_objEntry.deleteRowsTotal;
	}

	/**
	 * Returns the total number of rows updated, inserted or deleted for this table.
	 */
	public int getTotalRows() {
		return m_objEntry.getTotalRows();
	}

	/**
	 * Returns the number of rows successfully read and inserted for this table.
	 */
	public int getInsertCurrent() {
		return m_intInsertCount;
	}

	/**
	 * Returns the number of rows successfully read and updated for this table.
	 */
	public int getUpdateCurrent() {
		return m_intUpdateCount;
	}

	/**
	 * Returns the number of rows successfully read and deleted for this table.
	 */
	public int getDeleteCurrent() {
		return m_intDeleteCount;
	}

	/**
	 * Returns the total number of rows successfully read, updated, inserted or deleted for this table.
	 */
	public int getCurrentRows() {
		return getInsertCurrent() + getUpdateCurrent() + getDeleteCurrent();
	}

	/**
	 * @return Returns the current LINE number being read from the source.
	 */
	public int getSourceLine() {
		return m_objReader.getLineNumber();
	}

	/**
	 * Reads all change records from the source and enqueues the matching operations; aborts the queue on failure.
	 */
	public void run() {
		String[] data = null;
		try {
			while (m_objQueue.isAborting() || (data = m_objReader.readFields()) != null) {
				// check for the abort state
				if (m_objQueue.isAborting()) throw m_objQueue.getException();
				// Field 0 is the record type: A inserts, D deletes, C updates, P defines the key.
				// Records of any other type are skipped silently.
				if ("A".equals(data[0]))
					// append a new row
					doInsert(data);
				else if ("D".equals(data[0]))
					// delete an existing row
					doDelete(data);
				else if ("C".equals(data[0]))
					// update an existing row
					doUpdate(data);
				else if ("P".equals(data[0])) {
					// define the new primary key
					PKCols = new int[data.length - 2];
					// Fields from index 2 are 1-based column numbers; field 1 is not used. E.g.
					// "P|x|1|3" gives {0, 2}.
					for (int i = 2; i < data.length; i++)
						PKCols[i - 2] = Integer.parseInt(data[i]) - 1;

					// now build the delete statement.
					{
						// E.g. "delete from T where A = ? and C = ?". Bind order follows the "P"
						// record, and each new "P" record replaces the pattern.
						StringBuffer sb = new StringBuffer();
						sb.append("delete from ");
						sb.append(m_objEntry.table.getName());
						sb.append(" where ");
						fensarix.dbproductdef.Column.List cols = m_objEntry.table.getColumns();
						for (int i = 0; i < PKCols.length; i++) {
							if (i > 0) sb.append(" and ");
							sb.append(cols.get(PKCols[i]).getName());
							sb.append(" = ?");
						}
						m_strDeletePattern = sb.toString().intern();
						SettingsData.getInstance().addTrace(2,
							m_strDeletePattern);
					}
				}
			}
		} catch (Exception ex) {
			m_objQueue.abort(new OperationException(ex, getTableName(), m_objEntry.toString(), getSourceLine()));
		} finally {
			if (m_objStream != null) {
				try {
					m_objStream.close();
				} catch (IOException e) {}
			}
		}
	}

	private void doInsert(String [] data) throws SQLException {
		{
			// Drops the type field so the values line up with the table columns, e.g. "A|1|foo"
			// gives {"1", "foo"}.
			data[0] = null;
			String [] x = new String[data.length - 1];
			for (int i = 1; i < data.length; i++) x[i - 1] = data[i];
			data = x;
		}
		// true: each value is un-escaped with sqlDeFilter in InsertRowData.
		InsertRowData DML = new InsertRowData(true, m_objEntry.table, m_strInsertPattern, data);
		m_objQueue.enqueue(DML);
		m_intInsertCount++;
	}

	private void doDelete(String [] data) throws SQLException {
		{
			// The remaining fields are the key values, in the order of the latest "P" record.
			data[0] = null;
			String [] x = new String[data.length - 1];
			for (int i = 1; i < data.length; i++) x[i - 1] = data[i];
			data = x;
		}
		DeleteRowData DML = new DeleteRowData(true, m_objEntry.table, m_strDeletePattern, data);
		m_objQueue.enqueue(DML);
		m_intDeleteCount++;
}

	/**
	 * Layout: type, one field per table key column, then pairs of 1-based column number and value.
	 * With one key column, "C|42|3|new" sets column index 2 to "new" on the row with key "42".
	 */
	private void doUpdate(String[] data) throws Exception {
		data[0] = null;

		// Needs at least the type, every key field and one column/value pair.
		if (data.length < m_objEntry.table.getPKCols().size() + 3) {
			throw new OperationException(new Exception("Malformed Change Record"),
					getTableName(), m_objEntry.toString(), getSourceLine());
		}
		int idx = 1;

		String[] PKBinds = new String[m_objEntry.table.getPKCols().size()];
		for (int i = 0; i < PKBinds.length; i++)
			PKBinds[i] = data[idx++];

		// Everything after the key must form complete column/value pairs.
		if ((data.length - idx) % 2 > 0) {
			throw new IOException("Malformed Update Row (0)");
		}
		int totalCols = (data.length - idx) / 2;
		int currCol = 0;

		String[] colBinds = new String[totalCols];
		fensarix.dbproductdef.Column[] cols = new fensarix.dbproductdef.Column[totalCols];

		while (idx < data.length) {
			int colNum = 0;
			try {
				colNum = Integer.parseInt(data[idx++]) - 1;
			} catch (NumberFormatException ex) {
				throw new OperationException(ex, getTableName(), m_objEntry.toString(), getSourceLine());
			}
			fensarix.dbproductdef.Column c = m_objEntry.table.getColumns().get(colNum);
			if (c == null)
				throw new OperationException(new Exception("Cannot resolve column " + colNum + "."),
					getTableName(), m_objEntry.toString(), getSourceLine());
			// Key columns cannot be changed by an update; only non-key columns are accepted.
			if (c.isPK())
				throw new OperationException(new Exception("Column " + colNum + " is a Primary Key column."),
					getTableName(), m_objEntry.toString(), getSourceLine());
			cols[currCol] = c;
			if (idx >= data.length)
				throw new OperationException(new Exception("Invalid number of fields in record."),
					getTableName(), m_objEntry.toString(), getSourceLine());
            
			// Reading as-is the data populated in the cell value.
			colBinds[currCol++] = data[idx++];
		}
		// Key values come in the order of table.getPKCols(), and PKCols comes from the latest "P"
		// record.
		UpdateRowData DML = new UpdateRowData(true, m_objEntry.table, PKBinds, colBinds, cols, PKCols);
		m_objQueue.enqueue(DML);
		m_intUpdateCount++;
	}
}
