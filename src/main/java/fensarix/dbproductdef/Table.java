package fensarix.dbproductdef;

import fensarix.utils.StringUtils;
import fensarix.utils.XMLUtils;

import java.io.PrintStream;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Equality for sorting is by exact, case-sensitive name, while List.get(String) matches names
 * ignoring case.
 */
public class Table implements Comparable, Serializable {

//----------------------------------------------------------------------------------------

  private final String m_strName;
  private final boolean m_bUserContent;
  private String m_strNoSourceAdvice = "";
  /**
   * -1 means the row count is unknown; toXML writes only positive counts, so a count of 0 is not
   * kept through XML.
   */
  private int m_intRowCount = -1;

  private Hint.List m_objHints = new Hint.List();
  private Column.List m_objColumns = new Column.List();
  private Index.List m_objIndexes = new Index.List();
  private PrimaryKey m_objPrimaryKey = null;

  static final String XMLTABLE = "Table";
  static final String XMLROWCOUNT = "RowCount";
  static final String XMLNAME = "Name";
  static final String XMLNOSOURCEADVICE = "NoSourceAdvice";
  static final String XMLUSERCONTENT = "UserContent";

//----------------------------------------------------------------------------------------
// Constructor-Related Methods
//----------------------------------------------------------------------------------------

  Table(final String name, final boolean userContent) {
    m_strName = name;
    m_bUserContent = userContent;
  } //Constructor

  public final String getName() {
    // A null name reads as whatever StringUtils.safe returns, so compareTo and toString never see
    // a null here.
    return StringUtils.safe(m_strName);
  } //getName()

  public String toString() {
    return getName();
  } //toString()

  /**
   * This provides the standard sorting order for a list of tables.
   * @param o Another instance of the same type.
   * @return an integer when this instance is less than, equal to, or greater than "o".
   */
  public int compareTo(Object o) {
    Table t = (Table) o;
    return this.getName().compareTo(t.getName());
  } //compareTo()

  void setRowCount(final int count) {
    m_intRowCount = count;
  } //setRowCount()

  void toXML(PrintStream ps, String indent) {
    ArrayList attributes = new ArrayList();
    attributes.add(new XMLUtils.Attribute(XMLNAME, this.getName()));
    attributes.add(new XMLUtils.Attribute(XMLUSERCONTENT, this.isUserContent() ? "TRUE" : "FALSE"));
    // getNoSourceAdvice adds a period and a user-content default, so the text written may differ
    // from what was read in.
    if (!StringUtils.isEmpty(this.getNoSourceAdvice())) {
      attributes.add(new XMLUtils.Attribute(XMLNOSOURCEADVICE, this.getNoSourceAdvice()));
    } //if
    if (this.getRowCount() > 0) {
      attributes.add(new XMLUtils.Attribute(XMLROWCOUNT, ""+ this.getRowCount()));
    } //if

    ps.println(XMLUtils.getOpenTag(XMLTABLE, attributes, indent));
    this.getColumns().toXML(ps, indent +" ");
    // The primary key is written after the columns; PrimaryKey.fromXML takes the table as an
    // argument, so it can refer back to it.
    if (this.getPrimaryKey() != null) this.getPrimaryKey().toXML(ps, indent +" ");
    this.getHints().toXML(ps, indent +" ");
    this.getIndexes().toXML(ps, indent +" ");
    ps.println(XMLUtils.getCloseTag(XMLTABLE, indent));
  } //toXML

  /**
   * This creates a Table from the given XML fragment that was previously emitted from a Table instance.
   * @param element The element to parse for a Table.
   * @return the Table instance
   */
  static Table fromXML(final Element element) {
    if (!element.getTagName().equalsIgnoreCase(XMLTABLE)) {
      throw new IllegalArgumentException("Cannot make table from \""+ element +"\".");
    } //if
    String strName = (element.hasAttribute(XMLNAME)) ? element.getAttribute(XMLNAME) : null;
    if (StringUtils.isEmpty(strName)) {
      throw new IllegalArgumentException("No name in \""+ element +"\".");
    } //if
    String strUserContent = (element.hasAttribute(XMLUSERCONTENT)) ? element.getAttribute(XMLUSERCONTENT) : null;
    // Any value other than a case-insensitive "TRUE" means false.
    boolean userContent = (!StringUtils.isEmpty(strUserContent) && strUserContent.equalsIgnoreCase("TRUE"));
    String strNoSourceAdvice = (element.hasAttribute(XMLNOSOURCEADVICE)) ? element.getAttribute(XMLNOSOURCEADVICE) : null;
    String strRowCount = (element.hasAttribute(XMLROWCOUNT)) ? element.getAttribute(XMLROWCOUNT) : null;
    // A non-numeric RowCount throws NumberFormatException, which aborts parsing of the whole
    // table.
    int rowCount = StringUtils.isEmpty(strRowCount) ? -1 : Integer.parseInt(strRowCount);
    Table retval = new Table(strName, userContent);
    // This may set null; getNoSourceAdvice treats null like empty.
    retval.m_strNoSourceAdvice = strNoSourceAdvice;
    retval.setRowCount(rowCount);
    retval.m_objColumns = Column.List.fromXML(element);
    retval.m_objHints = Hint.List.fromXML(element);
    retval.m_objIndexes = Index.List.fromXML(retval, element);
    // Indexes and the primary key get retval, so the table must already exist before they are
    // built.
    retval.m_objPrimaryKey = PrimaryKey.fromXML(retval, element);
    return retval;
  } //fromXML

  /**
   * This builds a file name from the table name: the name is converted to lower
   * case, spaces and underscores are removed, and the ".txt" file extension is
   * appended.  If counter is greater than zero, then this method appends the
   * counter just before the extension.
   * @param counter An ordinal value.
   * @return the file name for the table.
   */
  public String oldLoadString(int counter) {
    String lowerName = this.getName().toLowerCase();
    int len = lowerName.length();
    StringBuffer sb = new StringBuffer(len+10);
    for(int i=0; i < len; i++) {
      char ch = lowerName.charAt(i);
      // For example, "Drug_Name Info" with counter 2 gives "drugnameinfo2.txt"; counter 0 gives
      // "drugnameinfo.txt".
      if (ch != '_' && ch != ' ') sb.append(ch);
    } //for i

    if (counter > 0) sb.append(counter);
    sb.append(".txt");
    return sb.toString();
  } //oldLoadString()

//----------------------------------------------------------------------------------------
// Property Access Methods
//----------------------------------------------------------------------------------------

  public final int getRowCount() {
    return m_intRowCount;
  }

  public boolean isUserContent() {
    return m_bUserContent;
  } //isUserContent()

  public Hint.List getHints() {
    return m_objHints;
  } //getHints()

  public final String getNoSourceAdvice() {
    if (!StringUtils.isEmpty(m_strNoSourceAdvice)) {
      return (m_strNoSourceAdvice.endsWith(".")) ? m_strNoSourceAdvice : m_strNoSourceAdvice +".";
    } //if
    else return (m_bUserContent) ? "User Content typically has no source" : "";
  } //getNoSourceAdvice()

  public Column.List getColumns() {
    return m_objColumns;
  } //getColumns()

  public Index.List getIndexes() {
    return m_objIndexes;
  } //getIndexes()

  public PrimaryKey getPrimaryKey() {
    return m_objPrimaryKey;
  } //getPrimaryKey()

  protected void setPrimaryKey(final PrimaryKey pk) {
    // The first key set wins, and later calls are ignored.
    if (m_objPrimaryKey == null) m_objPrimaryKey = pk;
  } //setPrimaryKey()

  /**
   * If this table has a primary key, this returns only the columns under the
   * primary key.  If this table does not have a primary key, the full column
   * list is returned.
   * @return a list of columns.
   */
  public Column.List getPKCols() {
    PrimaryKey pk = this.getPrimaryKey();
    if (pk == null) return this.getColumns();
    else return pk.getColumns();
  } //getPKCols()

//----------------------------------------------------------------------------------------

  /**
   * This is a simple container class.  Tables added to a List are kept
   * sorted by name.
   */
  public static final class List implements Serializable {

    /**
     * The list stays sorted by Table.compareTo at all times, which binarySearch in add relies on.
     */
    private final ArrayList m_list = new ArrayList();

    static final String XMLTABLES = "Tables";

    public Table get(final int idx) {
      return (idx < 0 || idx >= this.size()) ? null : (Table) m_list.get(idx);
    } //get()

    public Table get(final String name) {
      Table retval;
      for (int i=0; i < size(); i++) {
        retval = get(i);
        // This is a linear, case-insensitive match, so it does not use the sorted order.
        if (retval.toString().equalsIgnoreCase(name)) return retval;
      } //for
      return null;
    } //get()

    /**
     * To implement an add operation that maintains a sorted list, a binary search is employed to
     * find where this object belongs; if found, it simply replaces the occupying object at that
     * position.  Otherwise, the object is inserted right where it belongs.
     * @param val The instance to put somewhere into the list.
     */
    public void add(final Table val) {
      // Same-named tables replace each other, so names stay unique in the list; a negative idx
      // encodes the insertion point as -(idx+1).
      final int idx = Collections.binarySearch(m_list, val);
      if (idx >= 0) m_list.set(idx, val);
      else m_list.add(-(idx +1), val);
    } //add()

    public void remove(final Table val) {
      // This removes by equals, which Table does not override here, so only the same instance is
      // removed.
      m_list.remove(val);
    } //remove()

    public int size() {
      return m_list.size();
    } //size()

    public void add(final List vals) {
      for (int i=0; i < vals.size(); i++) add(vals.get(i));
    } //add()

    public Table[] toArray() {
      Table[] retval = new Table[this.size()];
      return (Table[]) m_list.toArray(retval);
    } //toArray()

    public Vector toVector() {
      return new Vector(m_list);
    } //toVector()

    void toXML(PrintStream ps, String indent) {
      ps.println(XMLUtils.getOpenTag(XMLTABLES, indent));
      Iterator i = m_list.iterator();
      while (i.hasNext()) {
        Table t = (Table) i.next();
        t.toXML(ps, indent +" ");
      } //while i.hasNext()
      ps.println(XMLUtils.getCloseTag(XMLTABLES, indent));
    } //toXML

    public static List fromXML(final Element element) {
      if (!element.getTagName().equalsIgnoreCase(XMLTABLES)) {
        throw new IllegalArgumentException("Cannot make tables from \""+ element + "\".");
      } //if
      List retval = new List();
      // getElementsByTagName searches all descendants, not just direct children.
      NodeList nl = element.getElementsByTagName(XMLTABLE);
      Node node;
      for (int i=0; i < nl.getLength(); i++) {
        node = nl.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          retval.add(Table.fromXML((Element) node));
        } //if
      } //for i
      return retval;
    } //fromXML

    public static List fromXMLStream(final Reader istream) throws Exception {
      final Document document;
      DocumentBuilder builder;
      try {
        builder = XMLUtils.factory.newDocumentBuilder();
        document = builder.parse(new InputSource(istream));
      }
      finally {
        // The reader is closed even if parsing fails, so callers must not reuse it.
        if (istream != null) istream.close();
      } //finally

      NodeList nl = document.getElementsByTagName(XMLTABLES);
      // Only the first Tables element is used; any others are ignored.
      if (nl.getLength() > 0) return Table.List.fromXML((Element) nl.item(0));
      else {
        throw new Exception("File \"PRODDEFINITON.XML\" does not contain table definitions.");
      } //else
    } //fromXMLStream()

    /**
     * This returns the table whose file name from oldLoadString, for a counter
     * from 0 through 9, matches the given entry ignoring case, or null if not found.
     * @param entry Table reference.
     * @return the table instance found.
     */
    public Table getTableForEntry(String entry) {
      int j;
      // entry must be non-null; interning has no effect on equals.
      entry = entry.toLowerCase().intern();
      Table t;
      Iterator iter = m_list.iterator();
      while (iter.hasNext()) {
        t = (Table) iter.next();
        // Only counters 0 through 9 are tried, so "name10.txt" is never matched; counters 0 and
        // 1... both compare against the fixed forms built by oldLoadString.
        for (j=0; j < 10; j++) {
          if (t.oldLoadString(j).equals(entry)) return t;
        } //for j
      } //while iter.hasNext()
      return null;
    } //getTableForEntry()

  } //class List

} //class Table
