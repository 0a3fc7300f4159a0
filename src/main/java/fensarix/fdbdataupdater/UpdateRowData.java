package fensarix.fdbdataupdater;

import fensarix.dbproductdef.Column;
import fensarix.dbproductdef.SQLType;
import fensarix.dbproductdef.Table;
import fensarix.utils.StringUtils;

/**
Implements <code>DMLRowData</code> by encapsulating the data for a row of the DB and generates the SQL UPDATE statement.<br>
It also keeps track of the Table that the row being operated on belongs to.<br>
This class switches whether or not to use bind variables by checking the <code>usePreparedStatements</code> and
<code>useHybridPS</code> flags (program settings).<br>
*/
public final class UpdateRowData implements DMLRowData {
	private final Table m_objTable;

	private final String m_strSQL;
	private final String[] m_strsPKBinds;
	private final String[] m_strsColBinds;
	private final Column[] m_arrColumns;
	
	/**
	 * This is a capacity hint shared by all instances. Each constructor sets it to its SQL length
	 * plus 10, so a 90-character statement makes the next buffer start at 100.
	 */
	private static int s_intSBLen = 32;

	public UpdateRowData(boolean SQLQuotedStrings, Table table, String[] PKBinds, String[] colBinds, Column[] columns, int[] PKCols) {
		m_objTable = table;
		
		boolean usePS = SettingsData.getInstance().usePreparedStatements();
		boolean useHybrid = SettingsData.getInstance().useHybridPS();
		
		// null bind arrays mean the values are written into the SQL text;
		// hybrid mode binds the column values but writes the key values into the SQL text
		boolean bindPK = usePS;
		if(useHybrid)
			bindPK = false;
		m_strsPKBinds = (bindPK ? PKBinds : null);
		m_strsColBinds = (usePS || useHybrid ? colBinds : null);
		m_arrColumns = (usePS || useHybrid ? columns : null);
		
		StringBuffer sb = new StringBuffer(s_intSBLen);
		
		sb.append("update ");
		sb.append(table.getName());
		sb.append(" set ");

		// Values and columns are paired by index, so columns must be at least as long as colBinds.
		for(int i = 0; i < colBinds.length; i++) {
			if(i > 0) {
				sb.append(", ");
			}
			sb.append(columns[i].getName());
			if(m_strsColBinds != null) {
				sb.append(" = ?");
			} else {
				sb.append(" = ");
				// An empty or null value is written as NULL rather than as a literal.
				if(StringUtils.isEmpty(colBinds[i])) {
					sb.append(" NULL");
				} else {
					if(columns[i].getType().isQuotedLiteral() == false) {
						sb.append(colBinds[i]);
					} else if(SQLQuotedStrings) {
						// With SQLQuotedStrings set, the value passes through sqlDeFilter before
						// sqlFilter.
						sb.append(StringUtils.sqlFilter(StringUtils.sqlDeFilter(colBinds[i])));
					} else {
						sb.append(StringUtils.sqlFilter(colBinds[i]));
					}
				}
			}
		}
		
		sb.append(" where ");
		// PKBinds[i] pairs with the column at index PKCols[i] of the table. Both arrays must be
		// the same length and in the same order.
		for(int i = 0; i < PKBinds.length; i++) {
			if(i > 0) {
				sb.append(" and ");
			}
			sb.append(table.getColumns().get(PKCols[i]).getName());
			if(m_strsPKBinds != null) {
				sb.append(" = ?");
			} else {
				sb.append(" = ");
				if(table.getColumns().get(PKCols[i]).getType().isQuotedLiteral() == false) {
					sb.append(PKBinds[i]);
				} else if(SQLQuotedStrings) {
					sb.append(StringUtils.sqlFilter(StringUtils.sqlDeFilter(PKBinds[i])));
				} else {
					sb.append(StringUtils.sqlFilter(PKBinds[i]));
				}
			}
		}
		

		// The caller's arrays are modified in place: stored bound values are de-filtered so they
		// match what the inline path writes after sqlDeFilter.
		if(m_strsColBinds != null && SQLQuotedStrings) {
			for(int i = 0; i < m_strsColBinds.length; i++)
				m_strsColBinds[i] = StringUtils.sqlDeFilter(m_strsColBinds[i]);
		}
		
		if(m_strsPKBinds != null && SQLQuotedStrings) {
			for(int i = 0; i < m_strsPKBinds.length; i++)
				m_strsPKBinds[i] = StringUtils.sqlDeFilter(m_strsPKBinds[i]);
		}
		

		m_strSQL = sb.toString();
		s_intSBLen = m_strSQL.length() + 10;
		
		SettingsData.getInstance().addTrace(4, m_strSQL);
	}
	
	/** Returns the SQL update statement. */
	public String getSQL() {
		return m_strSQL;
	}
	
	/** Returns the bind variable value at the specified index. */
	public String getBind(int index) {
		// Column values come first, then key values, matching the order of the placeholders in the
		// SQL. Each value is cleared once read, so a second read returns null.
		String s = null;
		if(index < m_strsColBinds.length) {
			s = m_strsColBinds[index];
			m_strsColBinds[index] = null;	// make sure GC's can happen
		} else {
			index -= m_strsColBinds.length;
			s = m_strsPKBinds[index];
			m_strsPKBinds[index] = null;	// make sure GC's can happen
		}
		return s;
	}
	
	/** Returns the number of bind variables. */
	public int getBindCount() {
		// This is zero when neither prepared nor hybrid mode is on, because all values are then
		// inline.
		int i = 0;
		if(m_strsColBinds != null)
			i += m_strsColBinds.length;
		if(m_strsPKBinds != null)
			i += m_strsPKBinds.length;
		return i;
	}
	
	/** Returns the SQLType of the specified bind variable. */
	public SQLType getType(int index) {
		if(index < m_strsColBinds.length) {
			return m_arrColumns[index].getType();
		}
		index -= m_strsColBinds.length;
		
		// Key types come from getPKCols by position, so that order must match PKCols.
		return m_objTable.getPKCols().get(index).getType();
	}
	
	public int getExpectedCount() {
		// An update built from a full key is expected to touch exactly one row.
		return 1;
	}
	
	public int DMLType() { return DMLRowData.TYPE_UPDATE; }
}
