/*
 * Validates an incremental product source before any change is applied, then hands out one
 * IncrementalReader per entry through next. The control entry names the version table and may list
 * checks against its live row, plus begin and end version updates and a key list. Each .upd entry
 * is bound to the table its header names. The connection passed in is closed by the constructor.
 */
package fensarix.fdbdataupdater;

import fensarix.dbproductdef.Table;
import fensarix.utils.PipeDelimReader;
import fensarix.utils.SynchronizedQueue;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

final class IncrementalSource {
	private final ProductSource m_objSource;
	private final Table.List m_objTables;
	private final SynchronizedQueue m_objQueue;
	private IncrementalReader m_objCurrentReader = null;
	private int m_intFinishedRows = 0;
	/**
	 * Filled by validateVRecord with one "description: value" line per checked column; stays empty
	 * when the V record has no checks.
	 */
	String[] logInfo = new String[0];

	final Table versionTable;
	UpdateRowData beginUpdate = null;
	UpdateRowData endUpdate = null;
	/**
	 * Zero-based column positions from the last P record; getUpdate captures whatever is set when
	 * a B or E record is read, so a record before any P gets null.
	 */
	int[] PKCols = null; 

	IncrementalSource(File file, SynchronizedQueue queue, Connection conn) throws Exception {
		m_objSource = new ProductSource(file, false);
		m_objTables = Table.List.fromXMLStream(m_objSource.getProductDefinitionFileStream());
		m_objQueue = queue;

		Reader ctlStream = null;
        PipeDelimReader reader = null;
        String[] flds = null;
		try {
			{
				ctlStream = m_objSource.getUPDControlStream();
				reader = new PipeDelimReader(ctlStream);
				flds = reader.readFields();

				if (flds == null || flds.length < 2 || !"V".equals(flds[0]))
					throw new IOException("Update Control File/Entry is malformed.");
				versionTable = m_objTables.get(flds[1]);
				if (versionTable == null)
					throw new IOException("Cannot find version table \"" + flds[1] + "\".");

				// Checks run only when the V record has fields past index 2, which validateVRecord
				// reads as triples.
				if (flds.length > 3) validateVRecord(conn, flds);
                
                // Closed right after the check; the finally block only closes it if an exception
                // came first.
                conn.close();
                conn = null;
                

				while ((flds = reader.readFields()) != null) {
					if ("B".equals(flds[0]))
						beginUpdate = getUpdate(flds);
					else if ("E".equals(flds[0]))
						endUpdate = getUpdate(flds);
					else if ("P".equals(flds[0])) {
						// "P|x|1|3" yields {0, 2}: the second field is skipped and each later one
						// is converted from one-based.
						PKCols = new int[flds.length - 2];
						for (int i = 2; i < flds.length; i++)
							PKCols[i - 2] = Integer.parseInt(flds[i]) - 1;
					}
				}

				if (endUpdate == null)
					throw new Exception("Cannot determine version end state.");

                reader.close();
				reader = null;
				ctlStream.close();
				ctlStream = null;

				// Resetting before the header scan starts it at the first entry, and resetting
				// after leaves next starting there too.
				m_objSource.reset();
				ProductSource.Entry entry;
				while ((entry = m_objSource.next()) != null) {
					// Names are compared in lower case; other entries are not bound to a table
					// here.
					if (!entry.name.toLowerCase().endsWith(".upd")) continue;
					reader = new PipeDelimReader(entry.getStream());
					flds = reader.readFields();
					if (flds == null || flds.length < 5 || !flds[0].equals("H"))
						throw new IOException("Entry \"" + entry.name + "\" has missing or malformed header.");
					entry.table = m_objTables.get(flds[1]);
					if (entry.table == null)
						throw new IOException("Cannot resolve entry table \"" + flds[1] + "\".");
					if (entry.table.getPrimaryKey() == null)
						throw new IOException("Table \"" + entry.table  + "\" does not have a primary key.");
                    
                    reader.close();
					reader = null;
				}
				m_objSource.reset();
			}
		} finally {
			if (conn != null) {
				conn.close();
			}
			if (ctlStream != null) {
				ctlStream.close();
			}
			if (reader != null) {
				reader.close();
			}
		}
	}

	synchronized IncrementalReader next() throws Exception {
		if (m_objCurrentReader != null)
			m_intFinishedRows += m_objCurrentReader.getTotalRows();
		ProductSource.Entry pse = m_objSource.next();
		if (pse == null) {
			m_objCurrentReader = null;
			return null;
		} else {
			m_objCurrentReader = new IncrementalReader(this, pse, m_objQueue);
			return m_objCurrentReader;
		}
	}

	private void validateVRecord(Connection conn, String [] flds) throws Exception {
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery("select * from " + versionTable.getName());
		if (!rs.next())
			throw new Exception("Version table \"" + versionTable.getName() +
                "\" is empty.");
		// From index 3 the fields come in triples of column name, description and expected value;
		// "V|T|x|VER|Version|5" requires column VER of the first row to read "5".
		int idx = 3;
        
		List list = new ArrayList();
		while (idx < flds.length) {
			String DBValue = rs.getString(flds[idx++]);
			String desc = flds[idx++];
			String value = flds[idx++];
			if (!DBValue.equals(value))
				throw new Exception("Expected " + desc + " to be \"" + value +
					"\"; but is \"" + DBValue + "\".");
			list.add(desc + ": \"" + value + "\"");
		}
		rs.close();
		stmt.close();
		logInfo = (String[])list.toArray(new String[list.size()]);
	}

	private UpdateRowData getUpdate(String[] data) throws Exception {
		// Needs the type field, one value per version table key column, and at least one
		// column/value pair.
		if (data.length < this.versionTable.getPKCols().size() + 3) {
			throw new IOException("Malformed Update Row (2)");
		}
		int idx = 1;

		String[] PKBinds = new String[versionTable.getPKCols().size()];
		for (int i = 0; i < PKBinds.length; i++)
			PKBinds[i] = data[idx++];

		if ((data.length - idx) % 2 > 0) {
			throw new IOException("Malformed Update Row (0)");
		}
		// With one key column, "B|7|2|X" gives key bind "7" and one pair setting zero-based column
		// 1 to "X".
		int totalCols = (data.length - idx) / 2;
		int currCol = 0;

		String[] colBinds = new String[totalCols];
		fensarix.dbproductdef.Column[] cols = new fensarix.dbproductdef.Column[totalCols];

		while (idx < data.length) {
			int colNum = 0;
			try {
				colNum = Integer.parseInt(data[idx++]) - 1;
			} catch (NumberFormatException ex) {
				throw new IOException("Malformed Update Row (3)", ex);
			}
			fensarix.dbproductdef.Column c = this.versionTable.getColumns().get(colNum);
			if (c == null)
				throw new Exception("Cannot map column");
			cols[currCol] = c;
			if (idx >= data.length)
				throw new IOException("Malformed Update Row (1)");
			colBinds[currCol++] = data[idx++];
		}
		return new UpdateRowData(true, this.versionTable, PKBinds, colBinds, cols, PKCols);
	}

	int getTotalRows() {
		return m_objSource.getTotalRows();
	}

	int getCurrentRows() {
		return m_intFinishedRows +
			(m_objCurrentReader == null ? 0 : m_objCurrentReader.getCurrentRows());
	}
}
