/*
 * Stores named string hints and keeps them in a list sorted by name, holding at most one hint per
 * name. The list is written to and read from a Hints XML block. Two hints are equal when their
 * names match exactly, and both the sorted insert and the lookups key on that name. Each hint is
 * written as a Hint tag whose single attribute holds its name and value, and it is read back from
 * the element's first attribute.
 */
package fensarix.dbproductdef;

import fensarix.utils.StringUtils;
import fensarix.utils.XMLUtils;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Defines a String hint to be interpreted by higher level
 * classes that consume it.
 *
 */
public final class Hint implements Serializable {


	private final String m_strName;	
	private final String m_strValue;
	static final String XMLHINT = "Hint";

	/**
	 * Construct hint.
	 * @param name Hint name.
	 * @param value Hint value. If empty, "TRUE" presumed.
	 */
	public Hint(String name, String value) {
		if ( StringUtils.isEmpty(name) )
			throw new IllegalArgumentException("name is empty.");
		// An empty value is stored as TRUE, so a hint given only a name reads back with the value
		// TRUE.
		if ( StringUtils.isEmpty(value) )
			value = "TRUE";
		m_strName = name;
		m_strValue = value;
	}

	public String getName() {
		return m_strName == null ? "" : m_strName;
	}

	public String getValue() {
		return m_strValue == null ? "" : m_strValue;
	}

	public String toString() {
		return m_strName+"=\""+m_strValue+"\"";
	}

	public boolean equals(Object o) {
		if ( o == null || !(o instanceof Hint) )
			return false;
		if ( o == this )
			return true;
		Hint obj = (Hint)o;
		// Equality and hashCode use only the name, case-sensitively, so two hints with the same
		// name but different values are equal.
		return getName().equals(obj.getName());
	}
	
	public int hashCode() {
		return getName().hashCode();
	}
	
	void toXML(PrintStream stream, String indent) {
		ArrayList list = new ArrayList(1);
		// The hint name becomes the attribute name; for example, a hint named Fill with value 80
		// is written as a Hint tag with Fill="80".
		list.add( new XMLUtils.Attribute(getName(), getValue()) );
		stream.println(XMLUtils.getOpenCloseTag(XMLHINT, list, indent));
	}
	

	private static Hint fromXML(Element element) {
		if ( !element.getTagName().equalsIgnoreCase(XMLHINT) )
			throw new IllegalArgumentException("Cannot make hint from \""+element+"\".");
		NamedNodeMap nnm = element.getAttributes();
		Hint retval = null;
		if ( nnm.getLength() > 0 )
			retval = new Hint(nnm.item(0).getNodeName(),nnm.item(0).getNodeValue());
		return retval;
	}
	
	/**
	 * Represents a list of Hint instances.
	 * Hints are kept sorted by name.
	 *
	 */
	public static final class List implements Serializable {
		
		private final ArrayList m_list = new ArrayList();
		
		static final String XMLHINTS = "Hints";

		// orders hints by name, matching equals()
		private static final Comparator NAME_ORDER = new Comparator() {
			public int compare(Object a, Object b) {
				return ((Hint)a).getName().compareTo(((Hint)b).getName());
			}
		};
		
		public Hint get(int idx) {
			return ( idx>=0 && idx<size() ) ? (Hint)m_list.get(idx) : null;
		}
		
		public Hint get(String name) {
			for ( int i=0; i<size(); i++ ) {
				Hint retval = get(i);
				// The match is exact and case-sensitive, unlike the case-insensitive lookups in
				// the column and index lists.
				if ( retval.getName().equals(name) )
					return retval;
			}
			return null;
		}

		public void add(Hint val) {
			// A hit replaces the hint of the same name. A miss returns -(insertion point)-1: for
			// example, adding b to [a, c] returns -2 and inserts at 1, which keeps the list sorted
			// for later searches.
			int idx = Collections.binarySearch(m_list,val,NAME_ORDER);
			if ( idx >= 0 )
				m_list.set(idx,val);
			else
				m_list.add(-(idx+1),val);
		}
		
		public int size() {
			return m_list.size();
		}
		
		public void add(List vals) {
			for ( int i=0; i<vals.size(); i++ )
				add(vals.get(i));
		}
	
		public Hint[] toArray() {
			Hint[] retval = new Hint[size()];
			return (Hint[])m_list.toArray(retval);
		}
		
		public Vector toVector() {
			return new Vector<>(m_list);
		}
		
		void toXML(PrintStream ps,String indent) {
			// An empty list writes nothing, not even an empty Hints block.
			if ( size() == 0 )
				return;
			// start tag
			ps.println(XMLUtils.getOpenTag(XMLHINTS,indent));
			// the hints
			for ( int i=0; i<size(); i++) {
				Hint hint = get(i);
				hint.toXML(ps, indent+" ");
			}
			// end tag
			ps.println(XMLUtils.getCloseTag(XMLHINTS,indent));
		}
		
		static List fromXML(Element element) {
			NodeList nl = element.getChildNodes();
			List retval = new List();
			for ( int i=0; i<nl.getLength(); i++ ) {
				if (nl.item(i).getNodeType() != Element.ELEMENT_NODE) 
					continue;
				// Only direct child elements named Hints (in any case) are examined. The Hint
				// search inside each such block then covers all of its descendants.
				if (nl.item(i).getNodeName().equalsIgnoreCase(XMLHINTS)) {
					Element ele = (Element)nl.item(i);
					NodeList hintList = ele.getElementsByTagName(XMLHINT);
					for ( int j=0; j<hintList.getLength(); j++) {
						// A Hint element without attributes gives no hint.
						Hint hint = Hint.fromXML((Element)hintList.item(j));
						if ( hint != null )
							retval.add(hint);
					}
				}
			}
			return retval;
		}
	}
		
}
