package fensarix.fdbdataupdater;

import fensarix.utils.PipeDelimReader;
import fensarix.utils.SynchronizedQueue;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Reads a pipe delimited source file for a single table; and inserts all rows into the table.
 * 
 */
public class FullLoadReader {
	/**
	 * Declared final but never read in this class; the source builds one reader per entry and
	 * tracks overall progress itself.
	 */
	private final FullLoadSource m_objSource;
	private final ProductSource.Entry m_objEntry;
	private final SynchronizedQueue m_objQueue;
	private final String m_strInsertPattern;
	private final Reader m_objStream;
	private final PipeDelimReader m_objReader;
	private int m_intInsertCount = 0;
	private boolean m_bIsClosed = false;

	public FullLoadReader(FullLoadSource source, ProductSource.Entry entry, SynchronizedQueue queue)
		throws Exception {
		m_objEntry = entry;
		m_objSource = source;
		m_objQueue = queue;
		m_objStream = entry.getStream();
		// The reader is given the table's column count, because every full-load line carries one
		// field per table column.
		m_objReader = new PipeDelimReader(m_objStream, entry.table.getColumns().size());

		// Builds one parameterised insert naming every column in table order, e.g. table T with
		// columns A, B gives "insert into T (A, B) values (?, ?)". Binds are positional, so field
		// i of each line must belong to column i.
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
		// Interned so that all rows of this table share one SQL string instance.
		m_strInsertPattern = sb.toString().intern();
		SettingsData.getInstance().addTrace(2, "New Full Reader on \"" + entry + "\"");
		SettingsData.getInstance().addTrace(2, m_strInsertPattern);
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
	 * Returns the number of rows to insert, as identified for the input file.
	 */
	public int getInsertTotal() {
		return m_objEntry.insertRowsTotal;
	}

	/**
	 * Returns the number of rows updated for this table.
	 */
	public int getUpdateTotal() {
		// A full load only inserts, so update and delete counts stay zero.
		return 0;
	}

	/**
	 * Returns the number of rows deleted for this table.
	 */
	public int getDeleteTotal() {
		return 0;
	}

	/**
	 * Returns the total number of rows updated, inserted or deleted for this table.
	 */
	public int getTotalRows() {
		return getInsertTotal();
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
		return 0;
	}

	/**
	 * Returns the number of rows successfully read and deleted for this table.
	 */
	public int getDeleteCurrent() {
		return 0;
	}

	/**
	 * Returns the total number of rows successfully read, updated, inserted or deleted for this table.
	 */
	public int getCurrentRows() {
		return getInsertCurrent();
	}

	/**
	 * @return Returns the current LINE number being read from the source.
	 */
	public int getSourceLine() {
		return m_objReader.getLineNumber();
	}

	/**
	 * Reads all rows from the source and enqueues an insert for each; aborts the queue on failure.
	 */
	public void run() {
		String[] data = null;
		try {
			// The abort flag is tested before reading, so an abort raised elsewhere ends the loop
			// without consuming another line; the body then rethrows the queue's exception.
			while (m_objQueue.isAborting() || (data = m_objReader.readFields()) != null) {
				// check for the abort state
				if (m_objQueue.isAborting()) throw m_objQueue.getException();
				doInsert(data);
			}
			close();
		} catch (Exception ex) {
			// Any failure is reported on the shared queue with the table, entry and current line,
			// so the row can be located.
			m_objQueue.abort(new OperationException(ex, getTableName(), m_objEntry.toString(), getSourceLine()));
		} finally {
			// The stream is closed on every path, including after an abort; close errors are
			// ignored.
			if (m_objStream != null) {
				try {
					m_objStream.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * false: full-load fields are passed on as read, without sqlDeFilter.
	 */
	private void doInsert(String [] data) throws SQLException {
		InsertRowData DML = new InsertRowData(false, m_objEntry.table, m_strInsertPattern, data);
		m_objQueue.enqueue(DML);
		// Counted only after the enqueue succeeds, so the count never includes a rejected row.
		m_intInsertCount++;
	}
}
