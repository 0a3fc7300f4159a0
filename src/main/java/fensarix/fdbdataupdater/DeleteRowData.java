package fensarix.fdbdataupdater;

import fensarix.dbproductdef.SQLType;
import fensarix.dbproductdef.Table;
import fensarix.utils.StringUtils;

/**
* <p>The <code>DeleteRowData</code> class is used to implement
* the <code>DMLRowData</code> interface and wraps a delete statement
* as specified by the parameters passed in the constructor.</p>
*/

public final class DeleteRowData implements DMLRowData {

	/**
	* <p>The source table to which the delete statement relates.
	* Must have at least one primary key column.</p>
	*/
	private final Table m_objTable;
	/**
	* <p>The SQL mnemonic of this statment.</p>
	*/
	private final String m_strSQL;
	/**
	* <p>The bind parameters of this statment.</p>
	*/
	private final String[] m_strsBinds;
	/**
	* <p>Static value used to facilitate allocating
	* a <code>StringBuffer</code> of an appropriate size.</p>
	*/
	private static int s_intSBLen = 30;

	/**
	* <p>Creates a new <code>DeleteRowData</code> instance.
	* Parameters are checked only minimally, so if provided incorectly,
	* terrible things will happen.</p>
	* @param SQLQuotedStrings If the bind parameters given are to be written
	* as SQL literals (ie- quoted with single quotes for strings), this value
	* should be <code>true</code>. If the bind parameters are to be written
	* as plain values (ie- not quoted with anything), this value
	* should be <code>false</code>.
	* @param table Must contain at least one primary key column.
	* @param SQL The SQL mnemonic of this statment.
	* @param binds Bind parameters for this statement. If the arguments
	* are embedded in the SQL and <code>SQLQuotedStrings</code> is
	* <code>false</code>, quoted literal values are filtered with
	* <code>StringUtils.sqlFilter</code>. If the arguments are not embedded and
	* <code>SQLQuotedStrings</code> is <code>true</code>, the values are
	* restored with <code>StringUtils.sqlDeFilter</code>.
	*/
	DeleteRowData(boolean SQLQuotedStrings,
		Table table,
		String SQL,
		String[] binds) {

		// The table's primary key columns supply the bind types, so the i-th bind must correspond
		// to the i-th primary key column.
		m_objTable = table;

		String s = SQL;
		
		// Arguments are embedded as literals unless prepared statements are enabled, and the
		// hybrid mode also forces embedding.
		boolean embedArgs = !(SettingsData.getInstance()
			.usePreparedStatements());
		
		if (SettingsData.getInstance().useHybridPS()) {
			embedArgs = true;
		}
		
		if (embedArgs) {
			StringBuffer sb = new StringBuffer(s_intSBLen);
			int x = 0;
			char c;
			for (int i = 0; i < SQL.length(); i++) {
				c = SQL.charAt(i);
				if (c == '?') {
					// Each '?' consumes the next bind in order; the value is filtered only when it
					// needs quoting and was not given already SQL-quoted, so a '?' inside a quoted
					// literal would also consume a bind.
					if (SQLQuotedStrings || !(getType(x).isQuotedLiteral()))
						sb.append(binds[x++]);
					else 
						sb.append(StringUtils.sqlFilter(binds[x++]));
				} else {
					sb.append(c);
				}
			}
			s = sb.toString();
			// The next instance sizes its buffer from this statement's length plus 10, so for a
			// 52-character delete the next buffer starts at 62.
			s_intSBLen = s.length() + 10;
		
		} else if (SQLQuotedStrings) {	//not embedding any arguments,
				//then fix the bind string values to be their normal state
			for (int i = 0; i < binds.length; i++)
				binds[i] = StringUtils.sqlDeFilter(binds[i]);
		}

		m_strSQL = s;
		// When arguments are embedded no binds are kept, so getBindCount reports 0 and getBind
		// must not be called.
		m_strsBinds = (embedArgs)
				? null
				: binds;
	}

	/**
	* <p>Gets the SQL string which results from this row.</p>
	* @return The SQL string for the record represented by this row.
	* @see #getBind
	*/
	public String getSQL() {
		return m_strSQL;
	}
	
	/**
	* <p>Gets a value which is to be used as a bind parameter.
	* The stored reference is released after it is read.</p>
	* @return <code>String</code> value to be used as a bind parameter.
	* @see #getSQL
	* @see #getType
	*/
	public String getBind(int idx) {
		// Each bind can be read only once, because the slot is cleared to release the value.
		String s = m_strsBinds[idx];
		m_strsBinds[idx] = null;
		return s;
	}


	public int getBindCount() {
		return (m_strsBinds == null) ? 0 : m_strsBinds.length;
	}

	public SQLType getType(int idx) {
		if (m_objTable == null)
			throw new IllegalArgumentException("m_objTable == null");
		if (m_objTable.getPKCols() == null)
			throw new IllegalArgumentException("m_objTable.getPKCols() == null");
		if (m_objTable.getPKCols().get(idx) == null)
			throw new IllegalArgumentException("m_objTable.getPKCols()[" + idx + "] == null");
		return m_objTable.getPKCols().get(idx).getType();
	}


	public int getExpectedCount() {
		// Every delete must affect exactly one row.
		return 1;
	}
	
	
	public int DMLType() {
		return DMLRowData.TYPE_DELETE;
	}
}
