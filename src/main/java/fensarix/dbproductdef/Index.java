/*
 * Holds a named index, which may be unique, over a table's columns, together with its hints, plus
 * a list of indexes that is read from and written to XML. Index.fromXML looks up each IdxCol
 * reference by name among the table's loaded columns. The table's columns must therefore be built
 * before its indexes, and the index shares those Column objects. The list reads the Index elements
 * under a Table element and writes them back in the same order.
 */
package fensarix.dbproductdef;

import fensarix.utils.StringUtils;
import fensarix.utils.XMLUtils;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An index associated with a <code>Table</code>.
 * <p/>
 * Note: indexes are read-only. They may be loaded from an XML file.
 *
 */
public final class Index implements Serializable {

	private final String m_strName;
	private final boolean m_bUnique;
	private Hint.List m_objHints = new Hint.List();
	private Column.List m_objColumns = new Column.List();
	
	static final String XMLINDEX = "Index";
	static final String XMLUNIQUE  = "Unique";
	static final String XMLNAME = "Name";
	static final String XMLIDXCOL  = "IdxCol";

	Index(String name,boolean unique) {
		if ( StringUtils.isEmpty(name) )
			throw new IllegalArgumentException("name is empty.");
		m_strName = name;
		m_bUnique = unique;
	}

	/**
	 * @return The name of this index
	 */
	public String getName() {
		return StringUtils.safe(m_strName);
	}

	public String toString() {
		return getName();
	}
	
	public boolean isUnique() {
		return m_bUnique;
	}
	
	/**
	 * @return hints associated with this index 
	 */
	public Hint.List getHints() {
		return m_objHints;
	}
	
	/**
	 * @return The list of columns in this index
	 */
	public Column.List getColumns() {
		return m_objColumns;
	}

	/**
	 * Returns true when this index's columns form a leading prefix of the other list, by identity
	 * and in order; for example, columns (a, b) against (a, b, c). The size check keeps
	 * other.get(i) within range.
	 */
	boolean isRedundant(Column.List other) {
		if ( getColumns().size() > other.size() )
			return false;
		for ( int i=0; i<getColumns().size(); i++ ) {
			if ( !getColumns().get(i).equals(other.get(i)) )
				return false;
		}
		return true;
	}
	
	static Index fromXML(Table table, Element element ) {
		if ( !element.getTagName().equalsIgnoreCase(XMLINDEX) )
			throw new IllegalArgumentException("Cannot make index from \""+element+"\".");
		String strName = element.hasAttribute(XMLNAME) ? element.getAttribute(XMLNAME) : null;
		if ( StringUtils.isEmpty(strName) )
			throw new IllegalArgumentException("No name in \""+element+"\".");
		String strUnique = element.hasAttribute(XMLUNIQUE) ? element.getAttribute(XMLUNIQUE) : null;
		// A missing attribute, or any value other than TRUE in any letter case, makes the index
		// non-unique.
		boolean unique = StringUtils.isEmpty(strUnique) ? false : strUnique.equalsIgnoreCase("TRUE");
		Index retval = new Index(strName,unique);
		// Only Hints blocks that are direct children of the Index element are read.
		retval.m_objHints = Hint.List.fromXML(element);
		NodeList nl = element.getElementsByTagName(XMLIDXCOL);
		if ( nl.getLength() == 0 )
			throw new IllegalStateException("Index must have at least one column.");
		for ( int i=0; i<nl.getLength(); i++ ) {
			Element ele = (Element)nl.item(i);
			String strColName = ele.getAttribute(Column.XMLNAME);
			// The lookup ignores case. A name that is not among the table's columns gives null,
			// which Column.List.add rejects with IllegalArgumentException.
			Column c = table.getColumns().get(strColName);
			retval.getColumns().add(c);
		}
		return retval;
	}

	public void toXML(PrintStream ps,String indent) {
		ArrayList arr = new ArrayList();
		arr.add(new XMLUtils.Attribute(XMLNAME, getName()));
		arr.add(new XMLUtils.Attribute(XMLUNIQUE, isUnique() ? "TRUE" : "FALSE" ));
		ps.println(XMLUtils.getOpenTag(XMLINDEX,arr, indent));
		m_objHints.toXML(ps, indent+" ");
		// Columns are written as IdxCol tags that carry only their names, the same form that
		// fromXML reads back.
		m_objColumns.toXML(ps,indent+" ",XMLIDXCOL);
		ps.println(XMLUtils.getCloseTag(XMLINDEX, indent));
	}
	
	/**
	 * List of indexes, pretty much immutable
	 *
	 */
	public static final class List implements Serializable {
		private final ArrayList m_list = new ArrayList();

		public Index get(int idx) {
			return ( idx>=0 && idx<size() ) ? (Index)m_list.get(idx) : null;
		}
		
		public Index get(String name) {
			if ( StringUtils.isEmpty(name) )
				return null;
			for ( int i=0; i<size(); i++ ) {
				Index retval = get(i);
				if ( retval.getName().equalsIgnoreCase(name) )
					return retval;
			}
			return null;
		}
		
		/**
		 * Unlike Column.List.add, this sets nothing on the added index and accepts duplicate
		 * names; get(String) then returns the first match.
		 */
		void add(Index val) {
			if ( val==null)
				throw new IllegalArgumentException("val == null");
			m_list.add(val);
		}
		
		public int size() {
			return m_list.size();
		}

		public Index[] toArray() {
			Index[] retval = new Index[size()];
			return (Index[])m_list.toArray(retval);
		}
		
		public Vector toVector() {
			return new Vector(m_list);
		}
		
		void toXML(PrintStream ps,String indent) {
			Iterator i = m_list.iterator();
			while ( i.hasNext() ) {
				Index c = (Index)i.next();
				c.toXML(ps, indent);
			}
		}

		static List fromXML(Table table, Element element ) {
			if ( !element.getTagName().equalsIgnoreCase("Table") )
				throw new IllegalArgumentException("Cannot make indexes from \""+element+"\".");
			List retval = new List();
			// Searches all descendants for elements named exactly Index.
			NodeList nl = element.getElementsByTagName(XMLINDEX);
			for ( int i=0; i<nl.getLength(); i++ ) {
				Node n = nl.item(i);
				if ( n.getNodeType() == Node.ELEMENT_NODE )
					retval.add(Index.fromXML(table,(Element)n));
			}
			return retval;
		}		
	}
	
	
}
