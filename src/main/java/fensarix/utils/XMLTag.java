/*
 * Builds a tree of named XML tags with attributes and child tags, then writes it out as one
 * unbroken string or as indented lines on a PrintStream. The child list and attribute set are
 * created only when first needed. While the child list is still null, both output methods write a
 * self-closing tag.
 */
package fensarix.utils;

/*****************************************************************************/
/** Class to represent XML tags, and optionally to
 *  serialize to XML output.<p>
 *****************************************************************************/

public class XMLTag
{
  private final String m_strName;
  private java.util.List m_objChildren = null;
  /**
   * A TreeSet sorts attributes by name through Attribute.compareTo. An attribute whose name is
   * already present is not added, so the first value stays.
   */
  private java.util.Collection m_objAttributes = null;


  public XMLTag(String name)
  {
    m_strName = name;
  }


  public void addChild(XMLTag child)
  {
    // Null children are dropped, so a tag that was only ever given null still prints as
    // self-closing.
    if (child == null) return;
    if (m_objChildren == null)
      m_objChildren = new java.util.ArrayList();
    m_objChildren.add(child);
  }


  public void addAttribute(XMLUtils.Attribute attr)
  {
    if (m_objAttributes == null)
      m_objAttributes = new java.util.TreeSet();
    m_objAttributes.add(attr);
  }


  public void addAttribute(String name, String value)
  {
    this.addAttribute(new XMLUtils.Attribute(name, value));
  }


  public String toString()
  {
    if (m_objChildren == null)
    {
      if (m_objAttributes == null)
        return XMLUtils.getOpenCloseTag(m_strName, "");

      return XMLUtils.getOpenCloseTag(m_strName, m_objAttributes, "");
    }

    StringBuffer sb = new StringBuffer();

    if (m_objAttributes == null)
      sb.append(XMLUtils.getOpenTag(m_strName, ""));

    else
      sb.append(XMLUtils.getOpenTag(m_strName, m_objAttributes, ""));

    // Each child adds itself through its own toString, which recurses with no indent or line
    // breaks.
    for (java.util.Iterator i = m_objChildren.iterator(); i.hasNext(); )
      sb.append(i.next());

    sb.append(XMLUtils.getCloseTag(m_strName, ""));
    return sb.toString();
  }


  public void toStream(java.io.PrintStream stream)
  {
    this.toStream(stream, "");
  }


  public void toStream(java.io.PrintStream stream, String indent)
  {
    if (m_objChildren == null)
    {
      if (m_objAttributes == null)
        stream.println(XMLUtils.getOpenCloseTag(m_strName, indent));

      else
        stream.println(XMLUtils.getOpenCloseTag(m_strName, m_objAttributes, indent));
    }

    else
    {
      if (m_objAttributes == null)
        stream.println(XMLUtils.getOpenTag(m_strName, indent));

      else
        stream.println(XMLUtils.getOpenTag(m_strName, m_objAttributes, indent));

      // Each level of nesting adds one space, so under a root at "" a grandchild is indented by "
      // ".
      for (java.util.Iterator i = m_objChildren.iterator(); i.hasNext(); )
        ((XMLTag) i.next()).toStream(stream, indent + " ");

      stream.println(XMLUtils.getCloseTag(m_strName, indent));
    }
  }
}
