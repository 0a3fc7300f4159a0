package fensarix.utils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.filechooser.FileFilter;

/*****************************************************************************/
/** Common XML utility functions and DTDs.<p>
 *
 *****************************************************************************/

public final class XMLUtils
{
  /**
   * Stores the system's End-Of-Line character(s).
   */
  public static final String eol =
      System.getProperty("line.separator");

  /**
   * Holds the <tt>DocumentBuilderFactory</tt> instance used during the entire
   * runtime of the application.
   */
  public static final javax.xml.parsers.DocumentBuilderFactory factory =
      javax.xml.parsers.DocumentBuilderFactory.newInstance();


  /**
   * Builds a String representing a closing XML tag.
   * @param tagName The name (without brackets) of the tag.
   * @param indent An amount of leading whitespace to prepend to the tag.
   * @return The XML close tag.
   */
  public static final String getCloseTag(String tagName, String indent)
  {
    // The 3 covers the two characters of "</" plus the closing '>'.
    StringBuffer sb =
        new StringBuffer(indent.length() + tagName.length() + 3);

    sb.append(indent);
    sb.append("</");
    sb.append(tagName);
    sb.append('>');

    return sb.toString();
  }


  /**
   * Builds a String representing an open and closing XML tag pair.
   * @param tagName The name (without brackets) of the tag.
   * @param attributes A collection of attributes associated with the open tag.
   * @param indent An amount of leading whitespace to prepend to the tag.
   * @return The self-closing XML tag.
   */
  public static String getOpenCloseTag(String tagName,
      Collection attributes, String indent)
  {
    return getTag(tagName, attributes, indent, true);
  }


  /**
   * Builds a String representing an open and closing XML tag pair.
   * @param tagName The name (without brackets) of the tag.
   * @param indent An amount of leading whitespace to prepend to the tag.
   * @return The self-closing XML tag.
   */
  public static String getOpenCloseTag(String tagName, String indent)
  {
    // The shared empty list supplies no attributes; getTag only reads it, so it is never changed.
    return getTag(tagName, emptyList, indent, true);
  }


  /**
   * A <tt>static final Collection</tt> representing an 'empty' collection
   * used by methods taking a Collection, but requiring no actual data, such
   * as {@link #getOpenCloseTag(String, String)} and
   * {@link #getOpenTag(String, String)}. This <tt>Collection</tt> is an
   * {@link ArrayList} instance. Do not sort or otherwise modify any elements
   * in this <tt>Collection</tt>, doing so may affect all users of this object!
   */
  private static final ArrayList emptyList = new ArrayList();


  /**
   * Builds a String representing an opening XML tag.
   * @param tagName The name (without brackets) of the tag.
   * @param attributes A collection of attributes associated with the open tag.
   * @param indent An amount of leading whitespace to prepend to the tag.
   * @return The XML open tag.
   */
  public static String getOpenTag(String tagName,
      Collection attributes, String indent)
  {
    return getTag(tagName, attributes, indent, false);
  }


  /**
   * Builds a String representing an opening XML tag.
   * @param tagName The name (without brackets) of the tag.
   * @param indent An amount of leading whitespace to prepend to the tag.
   * @return The XML open tag.
   */
  public static String getOpenTag(String tagName, String indent)
  {
    return getTag(tagName, emptyList, indent, false);
  }


  /**
   * Builds an opening tag with its attributes, or a self-closing tag when
   * <tt>close</tt> is <tt>true</tt>.
   */
  private static String getTag(String tagName,
      Collection attributes, String indent, boolean close)
  {
    // The indent is null-safe here, but getCloseTag calls indent.length() with no such guard, so a
    // null indent only fails there.
    indent = StringUtils.safe(indent);
    StringBuffer sb = new StringBuffer(indent.length() +
        tagName.length() +
        (attributes.size() * 15) + 3);

    sb.append(indent);
    sb.append('<');
    sb.append(tagName);

    for (java.util.Iterator i = attributes.iterator(); i.hasNext(); )
    {
      sb.append(' ');
      // Each attribute prints through its own toString, which for Attribute gives name="value"
      // with the value already escaped.
      sb.append(i.next().toString());
    }

    if (close)
      sb.append('/');

    sb.append('>');

    return sb.toString();
  }


  /**
   * A generic class representing an XML tag's attribute/value pair.
   */
  public static final class Attribute
    implements Comparable
  {
    /**
     * The name is stored as given and never escaped, while the value is escaped once when the
     * object is built.
     */
    private final String attribute;
    private final String value;


    public Attribute(String attribute, String value)
    {
      this.attribute = attribute;
      // Escaping happens only here, so getValue and toString return the escaped text; a null value
      // fails inside XMLConvertString before it could be stored.
      this.value = XMLUtils.XMLConvertString(value);
    }


    public String getAttribute()
    {
      return StringUtils.safe(attribute);
    }


    public String getValue()
    {
      return StringUtils.safe(value);
    }


    public String toString()
    {
      StringBuffer sb = new StringBuffer(this.getAttribute().length() +
          this.getValue().length() + 3);

      sb.append(this.getAttribute());
      sb.append("=\"");
      sb.append(this.getValue());
      sb.append('"');

      return sb.toString();
    }


    /**
     * Equality, hashCode and compareTo all use only the name, so two attributes with the same name
     * and different values count as equal.
     */
    public boolean equals(Object o)
    {
      if (o == this)
        return true;

      if (o == null || !(o instanceof Attribute))
        return false;

      Attribute obj = (Attribute) o;
      return this.getAttribute().equals(obj.getAttribute());
    }


    public int hashCode()
    {
      return this.getAttribute().hashCode();
    }


    public int compareTo(Object o)
    {
      // Throws ClassCastException when the other object is not an Attribute.
      return this.getAttribute()
          .compareTo(((Attribute) o).getAttribute());
    }
  }


  public static class XMLFileFilter
    extends FileFilter
    implements java.io.FileFilter, Serializable
  {
    private final boolean m_allowDirs;


    /**
     * Creates a new <tt>XMLFileFilter</tt> object.
     */
    public XMLFileFilter(boolean allowDirectories)
    {
      m_allowDirs = allowDirectories;
    }


    /**
     *
     * @see java.io.FileFilter#accept(java.io.File)
     */
    public boolean accept(File file)
    {
      // Directories are accepted only when allowed; they are checked first because the isFile test
      // below would reject them.
      if (m_allowDirs && file.isDirectory()) return true;
      if (!file.isFile()) return false;
      if (!file.canRead()) return false;
      // The extension check ignores case, so "A.XML" matches as well as "a.xml".
      return file.getName().toLowerCase().endsWith(".xml");
    }


    public String getDescription()
    {
      return "XML files (*.xml)";
    }
  }






  /**
   * Converts an unknown ASCII String into a new String suitable for serialization
   * as XML character data.
   * Creates a new String with the special characters &quot;, >, < and &
   * replaced with their XML data representations such that the string
   * can be parsed by the SAX XML parser properly. Does not care if the input
   * string is already properly formed,
   * e.g.: XMLConvertString("&amp;") == "&amp;amp;"
   */
  public static String XMLConvertString(String inputString)
  {
    // alloc for previous length times 2 because something like "&" will
    // become "&amp;", taking 5 characters vs. one.
    StringBuffer sb = new StringBuffer(inputString.length() * 2);

    for (int i = 0; i < inputString.length(); i++)
    {
      // Only these four characters are replaced; the apostrophe is left as it is, which is fine
      // because attributes are always written inside double quotes.
      if (inputString.charAt(i) == '>')
        sb.append("&gt;");

      else if (inputString.charAt(i) == '<')
        sb.append("&lt;");

      else if (inputString.charAt(i) == '&')
        sb.append("&amp;");

      else if (inputString.charAt(i) == '"')
        sb.append("&quot;");

      else
        sb.append(inputString.charAt(i));
    }

    return sb.toString();
  }


  /**
   * Performs the same action as {@link #XMLConvertString(String)}, but also
   * replaces any EOL character(s) with HTML &lt;br> tags. Note that the
   * &lt;br> tag is <b>not</b> XML; it is valid HTML though (see JTable).
   * @param inputString The String to 'safely' treat as XML character data.
   * @return The 'safe' XML String.
   */
  public static String XMLConvertStringEOL(String inputString)
  {
    String s = XMLConvertString(inputString);

    // Look for problems with EOLs
    s = s.replaceAll("\r\n", "<br>");
    // This runs after the "\r\n" pass so that a Windows line break becomes one "<br>" and not two.
    s = s.replaceAll("\r", "<br>");
    // The earlier passes have already removed every '\r', so any '\n' left here is a bare Unix
    // line break.
    s = s.replaceAll("\n", "<br>");

    return s;
  }


  /**
   * Private constructor since this is a utility class.
   */
  private XMLUtils() {}
}
