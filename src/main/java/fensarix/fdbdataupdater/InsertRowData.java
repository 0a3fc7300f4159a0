/*
 * Holds one insert row, either with its values written into the SQL text or as the placeholder
 * statement plus binds fetched later.
 */
package fensarix.fdbdataupdater;

import fensarix.utils.StringUtils;

final class InsertRowData implements DMLRowData {
	private final fensarix.dbproductdef.Table m_objTable;
	private final String m_strSQL;
	private final String [] m_strsBinds;
	private static int s_intSBLen = 30;

	public InsertRowData(boolean SQLQuotedStrings, fensarix.dbproductdef.Table table,
		String SQL, String [] binds) {
		m_objTable = table;
		String s = SQL;
		boolean embedArgs = !SettingsData.getInstance().usePreparedStatements();
		// Values are embedded only when prepared statements and hybrid mode are both off.
		if (SettingsData.getInstance().useHybridPS()) embedArgs = false;
		if (embedArgs) {
			StringBuffer sb = new StringBuffer(s_intSBLen);
			int x = 0;
			for (int i = 0; i < SQL.length(); i++) {
				char c = SQL.charAt(i);
				// Each ? takes the next bind, typed by the table column at that index: empty gives
				// NULL, quoted-literal types pass through sqlFilter, others are copied as is.
				if (c == '?') {
					if (StringUtils.isEmpty(binds[x])) {
						sb.append(" NULL");
						x++;
						continue;
					}
					if (getType(x).isQuotedLiteral()) {
						String value = SQLQuotedStrings ? StringUtils.sqlDeFilter(binds[x]) : binds[x];
						sb.append(StringUtils.sqlFilter(value));
						x++;
					} else
						sb.append(binds[x++]);
				} else
					sb.append(c);
			}
			s = sb.toString();
			// Shared by all instances: the next buffer starts at this statement's length plus 10.
			s_intSBLen = s.length() + 10;
		} else if (SQLQuotedStrings) {
			for (int i = 0; i < binds.length; i++)
				binds[i] = StringUtils.sqlDeFilter(binds[i]);
		}
		m_strSQL = s;
		m_strsBinds = embedArgs ? null : binds;
	}

	public String getSQL() {
		return m_strSQL;
	}

	public String getBind(int idx) {
		String s = m_strsBinds[idx];
		// Each bind is handed out once; a second call for the same index returns null.
		m_strsBinds[idx] = null;
		return s;
	}

	public int getBindCount() {
		return m_strsBinds == null ? 0 : m_strsBinds.length;
	}

	public fensarix.dbproductdef.SQLType getType(int idx) {
		return m_objTable.getColumns().get(idx).getType();
	}

	public int getExpectedCount() {
		return 1;
	}

	public int DMLType() { return DMLRowData.TYPE_INSERT;	}
}
