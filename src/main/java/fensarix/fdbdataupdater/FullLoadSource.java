/*
 * Binds each entry of a full-load product source to its table in the product definition, then
 * hands the entries out one at a time as FullLoadReader objects feeding the shared queue. Progress
 * adds the planned rows of finished readers to the live count of the current one.
 */
package fensarix.fdbdataupdater;

import fensarix.utils.SynchronizedQueue;

import java.io.File;

final class FullLoadSource {
	private final ProductSource m_objSource;
	private final fensarix.dbproductdef.Table.List m_objTables;
	private final SynchronizedQueue m_objQueue;
	private FullLoadReader m_objCurrentReader = null;
	private int m_intFinishedRows = 0;

	FullLoadSource(File file, SynchronizedQueue queue) throws Exception {
		m_objSource = new ProductSource(file, true);
		m_objTables = fensarix.dbproductdef.Table.List.fromXMLStream(
			m_objSource.getProductDefinitionFileStream());
		m_objQueue = queue;

		ProductSource.Entry [] entries = m_objSource.getEntries();
		for (int i = 0; i < entries.length; i++) {
			// Every entry must resolve to a table by name, or construction fails before any reader
			// exists.
			entries[i].table = m_objTables.get(entries[i].tableName);
			if (entries[i].table == null)
				throw new Exception("Cannot match " + entries[i] + " to a table.");
		}
	}

	synchronized FullLoadReader next() throws Exception {
		// Credits the previous reader's planned total, not its live count, before moving on.
		if (m_objCurrentReader != null) m_intFinishedRows += m_objCurrentReader.getTotalRows();
		ProductSource.Entry pse = m_objSource.next();
		if (pse == null) {
			m_objCurrentReader = null;
			return null;
		} else {
			m_objCurrentReader = new FullLoadReader(this, pse, m_objQueue);
			return m_objCurrentReader;
		}
	}

	int getTotalRows() {
		return m_objSource.getTotalRows();
	}

	int getCurrentRows() {
		return m_intFinishedRows +
			(m_objCurrentReader == null ? 0 : m_objCurrentReader.getCurrentRows());
	}
}
