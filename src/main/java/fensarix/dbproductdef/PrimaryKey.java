/*
 * Reads and writes a table's single named primary key, whose columns are PKCol references looked
 * up by name among the table's loaded columns. Reading also flags each referenced column as a key
 * column, so it must run after the table's columns are built.
 */
package fensarix.dbproductdef;

import fensarix.utils.StringUtils;
import fensarix.utils.XMLUtils;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class PrimaryKey implements Serializable {

	private final String m_strName;
	private Column.List m_objColumns = new Column.List();

	static final String XMLPRIMARYKEY = "PrimaryKey";
	static final String XMLPKCOL = "PKCol";
	static final String XMLNAME = "Name";

	PrimaryKey(String name) {
		if (StringUtils.isEmpty(name))
			throw new IllegalArgumentException("name is empty.");
		m_strName = name;
	}

	/**
	 * @return The name of this primary key
	 */
	public String getName() {
		return StringUtils.safe(m_strName);
	}

	public String toString() {
		return getName();
	}
	
	/**
	 * @return The list of columns in this primary key 
	 */
	public Column.List getColumns() {
		return m_objColumns;
	}

	public void toXML(PrintStream stream, String indent) {
		ArrayList arr = new ArrayList();
		arr.add(new XMLUtils.Attribute(XMLNAME, getName()));
		stream.println(XMLUtils.getOpenTag(XMLPRIMARYKEY, arr, indent));
		// Columns are written as PKCol tags that carry only names, matching what fromXML reads.
		getColumns().toXML(stream, indent + " ", XMLPKCOL);
		stream.println(XMLUtils.getCloseTag(XMLPRIMARYKEY, indent));
	}

	static PrimaryKey fromXML(Table table, Element element) {
		if (!element.getTagName().equalsIgnoreCase("Table"))
			throw new IllegalArgumentException("Cannot make Primary Key from \"" + element + "\".");
		
		// Returns null when no PrimaryKey element appears anywhere under the table, and throws
		// when there are two or more.
		NodeList nl = element.getElementsByTagName(XMLPRIMARYKEY);
		if(nl.getLength() == 0)
			return null;
		
		if ( nl.getLength() > 1)
			throw new IllegalStateException("Table cannot have more than one Primary Key.");

		Element ele = (Element) nl.item(0);
		String strName = ele.hasAttribute(XMLNAME) ? ele.getAttribute(XMLNAME) : null;
		if (StringUtils.isEmpty(strName))
			throw new IllegalArgumentException("No name in \"" + element + "\".");
		
		PrimaryKey retval = new PrimaryKey(strName);
		nl = ele.getElementsByTagName(XMLPKCOL);
		if (nl.getLength() == 0)
			throw new IllegalStateException("Primary Key \"" + strName + "\" must have at least one column.");
		
		for (int i = 0; i < nl.getLength(); i++) {
			ele = (Element) nl.item(i);
			String strColName = ele.getAttribute(Column.XMLNAME);
			Column c = table.getColumns().get(strColName);
			// Unlike in Index.fromXML, an unknown column name is reported here with
			// IllegalStateException before anything is added.
			if(c == null)
				throw new IllegalStateException("Primary Key Column is not a valid table column.");
			
			// The flag is set on the shared table column itself, so isPK is true wherever that
			// Column object appears.
			c.m_bIsPK = true;
			retval.getColumns().add(c);
		}
		return retval;
	}

}
