/*
 * Describes one table column (name, SQL type, optional size and precision) and a list of columns
 * that is read from and written to XML. Column.List.fromXML builds new columns from a Table
 * element, and adding each one sets its index to its position in that list. Index and PrimaryKey
 * later put these same Column objects into their own lists. Those lists keep the index already set
 * and compare columns by identity, because Column keeps Object's equals.
 */
package fensarix.dbproductdef;

import fensarix.utils.StringUtils;
import fensarix.utils.XMLUtils;

import java.io.PrintStream;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class representing a database column within a table.
 *
 */
public final class Column implements Serializable {
	
	private final String m_strName;
	private final SQLType m_enuType;
	private final int m_intMaxSize;
	private final int m_intPrecision;
	/**
	 * Stays -1 until the column is first added to a Column.List, which then sets it to the list
	 * position.
	 */
	private int m_intIndex = -1;
	/**
	 * Package-visible so that PrimaryKey.fromXML can flag the columns named in the table's primary
	 * key.
	 */
	boolean m_bIsPK = false;
	
	// xml tags/attributes
	static final String XMLCOLUMN = "Column";
	static final String XMLMAXSIZE = "MaxSize";
	static final String XMLPRECISION = "Precision";
	static final String XMLNAME = "Name";
	static final String XMLTYPE = "Type";

	Column(String name, SQLType type, int size, int prec) {
		m_strName = name;
		m_enuType = type;
		m_intMaxSize = size;
		m_intPrecision = prec;
	}

	/**
	 * @return The name of this column.
	 */
	public String toString() {
		return getName();
	}

	/**
	 * @return Name of this column.
	 */
	public String getName() {
		return StringUtils.safe(m_strName);
	}
	
	/**
	 * @return The data type for this column.
	 */
	public SQLType getType() {
		return m_enuType;
	}
	
	/**
	 * @return The max size for records in this column.
	 */
	public int getMaxSize() {
		return m_intMaxSize;
	}
	
	/**
	 * @return The precision of this column, or a negative value if none.
	 */
	public int getPrecision() {
		return m_intPrecision;
	}
	
	/**
	 * @return The index of this column in the records of its table.
	 */
	public int getIndex() {
		return m_intIndex;
	}
	
	/**
	 * @return True if this column is a primary key column, false otherwise.
	 */
	public boolean isPK() {
		return m_bIsPK;
	}
	
	/**
	 * MaxSize is written only when it is above zero, and Precision only when it is zero or more. A
	 * missing attribute reads back as -1, so a MaxSize of 0 is written out and comes back as -1.
	 */
	private void toXML(PrintStream ps, String indent) {
		ArrayList l = new ArrayList();
		l.add(new XMLUtils.Attribute(XMLNAME, getName()));
		l.add(new XMLUtils.Attribute(XMLTYPE, getType().name));
		if (getMaxSize()>0)
			l.add(new XMLUtils.Attribute(XMLMAXSIZE,""+getMaxSize()));
		if (getPrecision()>=0)
			l.add(new XMLUtils.Attribute(XMLPRECISION,""+getPrecision()));
		ps.println(XMLUtils.getOpenCloseTag(XMLCOLUMN,l,indent));
	}

	/**
	 * Writes only the name under the caller's tag, which is the form used for column references
	 * inside an index or a primary key.
	 */
	private void toXML(PrintStream stream, String indent, String tag ) {
		ArrayList l = new ArrayList();
		l.add(new XMLUtils.Attribute(XMLNAME, getName()));		
		stream.println(XMLUtils.getOpenCloseTag(tag,l,indent));
	}
	
	static Column fromXML(Element element ) {
		if ( !element.getTagName().equalsIgnoreCase(XMLCOLUMN) )
			throw new IllegalArgumentException("Cannot make column from \""+element+"\".");
		String strName = element.hasAttribute(XMLNAME) ? element.getAttribute(XMLNAME) : null;
		if ( StringUtils.isEmpty(strName) )
			throw new IllegalArgumentException("No name in \""+element+"\".");
		String strType = element.hasAttribute(XMLTYPE) ? element.getAttribute(XMLTYPE) : null;
		SQLType type = SQLType.fromName(strType);
		if ( type == null )
			throw new IllegalArgumentException("No type in \""+element+"\".");
		String strSize = element.hasAttribute(XMLMAXSIZE) ? element.getAttribute(XMLMAXSIZE) : null;
		// A missing or empty attribute gives -1; non-numeric text makes Integer.parseInt throw
		// NumberFormatException.
		int size = StringUtils.isEmpty(strSize) ? -1 : Integer.parseInt(strSize);
		String strPrecision = element.hasAttribute(XMLPRECISION) ? element.getAttribute(XMLPRECISION) : null;
		int prec = StringUtils.isEmpty(strPrecision) ? -1 : Integer.parseInt(strPrecision);
		return new Column(strName,type,size,prec);
	}

	public void SQLBind(PreparedStatement stmt, int colIdx, String value) throws SQLException {
		getType().SQLBind(stmt, colIdx, value);
	}

	/**
	 * Immutable list of Columns.
	 *
	 */
	public static final class List implements Serializable {
		private final ArrayList m_list = new ArrayList();

		public Column get(int idx) {
			// Out-of-range positions, negative ones included, give null instead of throwing.
			return ( idx>=0 && idx<size() ) ? (Column)m_list.get(idx) : null;
		}
		
		public Column get(String name) {
			if ( StringUtils.isEmpty(name) )
				return null;
			for ( int i=0; i<size(); i++ ) {
				Column retval = get(i);
				// Matching ignores case and stops at the first hit, so when names are duplicated
				// only the earliest column is found.
				if ( retval.getName().equalsIgnoreCase(name) )
					return retval;
			}
			return null;
		}

		public int getIndex(Column col) {
			for ( int i=0; i<size(); i++ ) {
				Column retval = get(i);
				// Column does not override equals, so this is an identity test: another Column
				// object with the same name is not found.
				if ( retval.equals(col) )
					return i;
			}
			return -1;
		}
		
		void add(Column val) {
			if ( val==null)
				throw new IllegalArgumentException("val == null");
			// A column already placed in a table's list keeps its first index when added to an
			// index or key list. Only an unplaced column gets its position here; for example, the
			// third column added to a fresh list gets index 2.
			if ( val.m_intIndex < 0 )
				val.m_intIndex = m_list.size();
			m_list.add(val);
		}
		
		public int size() {
			return m_list.size();
		}

		public Column[] toArray() {
			Column[] retval = new Column[size()];
			return (Column[])m_list.toArray(retval);
		}
		
		public Vector toVector() {
			return new Vector(m_list);
		}
		
		void toXML(PrintStream ps,String indent) {
			Iterator i = m_list.iterator();
			while ( i.hasNext() ) {
				Column c = (Column)i.next();
				c.toXML(ps, indent+" ");
			}
		}

		void toXML(PrintStream ps,String indent, String tag) {
			Iterator i = m_list.iterator();
			while ( i.hasNext() ) {
				Column c = (Column)i.next();
				c.toXML(ps,indent,tag);
			}
		}

		
		static List fromXML(Element element ) {
			if ( !element.getTagName().equalsIgnoreCase("Table") )
				throw new IllegalArgumentException("Cannot make columns from \""+element+"\".");
			List retval = new List();
			// The search covers all descendants and is case-sensitive, so only elements named
			// exactly Column are read; IdxCol and PKCol references are skipped.
			NodeList nl = element.getElementsByTagName(XMLCOLUMN);
			for ( int i=0; i<nl.getLength(); i++ ) {
				Node n = nl.item(i);
				retval.add(Column.fromXML((Element)n));
			}
			return retval;
		}
	}
	
}
