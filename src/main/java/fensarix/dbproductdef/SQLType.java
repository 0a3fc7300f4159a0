package fensarix.dbproductdef;

import fensarix.utils.StringUtils;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * One shared instance exists per JDBC code, so types can be compared with ==; only JDBCCode is
 * serialized and the other fields are rebuilt on deserialization.
 */
public class SQLType implements Serializable {

  public final int JDBCCode;
  public final transient String name;
  public final transient boolean hasMaxSize; // does this type optionally use the "maxSize" attribute?
  public final transient boolean hasPrecision; // does this type optionally use "p" and "s" attributes?

  private SQLType(final int JDBCCode, final String name, final boolean hasMaxSize, final boolean hasPrecision) {
    this.JDBCCode = JDBCCode;
    this.name = name;
    this.hasMaxSize = hasMaxSize;
    this.hasPrecision = hasPrecision;
  } //Constructor

  public String toString() {
    return this.name;
  } //toString()

  // Deserialization resolves to the shared instance for the JDBC code; protected, so that it also
  // applies to the subclasses.
  protected Object readResolve() throws ObjectStreamException {
    // Without this, each deserialized copy would be a new instance with null name and false flags,
    // because those fields are transient.
    return fromCode(this.JDBCCode);
  } //readResolve()

  /**
   * This compares two objects of whatever type in null-safe fashion so that
   * null sorts before any value.
   * @param val1 An object of whatever type.
   * @param val2 Another object of whatever type.
   * @return an integer when val1 is less than, equal to, or greater than val2.
   */
  public int compare(final Object val1, final Object val2) {
    // Both non-null values must be mutually Comparable; mixing types, such as Integer and String,
    // throws ClassCastException.
    if (val1 == null && val2 == null) return 0;
    else if (val1 == null) return -1;
    else if (val2 == null) return 1;
    else return ((Comparable) val1).compareTo(val2);
  } //compare()

  /**
   * This is the default implementation for fetching from a database.
   * @param rs The ResultSet.
   * @param column The column number (remember it's one-based)
   * @return the column value as an Object.
   * @throws SQLException
   */
  public Object fetch(final ResultSet rs, final int column) throws SQLException {
    return rs.getObject(column);
  } //fetch()

  /**
   * This converts a raw field value.  By default everything is a String;
   * subclassed types convert it appropriately.
   * @param str The raw field.  An empty field is treated as null.
   * @return The value converted to a "JDBC" object.
   */
  public Object fetch(final String str) {
    // Both null and an empty string give null, so an empty field can never be told apart from a
    // missing one.
    return StringUtils.isEmpty(str) ? null : str;
  } //fetch()

//----------------------------------------------------------------------------------------
// List Methods
//----------------------------------------------------------------------------------------

  private static final SQLType[] m_list = new SQLType[28];

  /**
   * This returns the live internal array, so a caller that writes into it changes what fromCode
   * and fromName see.
   */
  public static final SQLType[] toArray() {
    return m_list;
  } //toArray()

  /**
   * A linear scan is enough for 28 entries; an unknown code returns null rather than throwing.
   */
  public static final SQLType fromCode(final int JDBCCode) {
    // This assumes every slot is filled; a null slot would throw NullPointerException here.
    for (int i=0; i < m_list.length; i++) {
      if (m_list[i].JDBCCode == JDBCCode) return m_list[i];
    } //for i
    return null;
  } //fromCode()

  public static final SQLType fromName(String name) {
    if (StringUtils.isEmpty(name)) return null;
    // Interning has no effect on the lookup, since the match below is case-insensitive, so
    // "varchar" finds VARCHAR.
    name = name.intern();
    for (int i=0; i < m_list.length; i++) if (m_list[i].name.equalsIgnoreCase(name)) return m_list[i];
    return null;
  } //fromName

//----------------------------------------------------------------------------------------
// Members
//----------------------------------------------------------------------------------------

  public static final SQLType ARRAY         = m_list[ 0] = new SQLType(Types.ARRAY        , "ARRAY"        ,  true, false);
  public static final SQLType BIGINT        = m_list[ 1] = new    CompLong(Types.BIGINT       , "BIGINT"       ,  true       );
  public static final SQLType BINARY        = m_list[ 2] = new SQLType(Types.BINARY       , "BINARY"       ,  true, false);
  public static final SQLType BIT           = m_list[ 3] = new     CompInt(Types.BIT          , "BIT"          , false       );
  public static final SQLType BLOB          = m_list[ 4] = new SQLType(Types.BLOB         , "BLOB"         , false, false);
  public static final SQLType CHAR          = m_list[ 5] = new  CompString(Types.CHAR         , "CHAR"         ,  true       );
  public static final SQLType CLOB          = m_list[ 6] = new SQLType(Types.CLOB         , "CLOB"         , false, false);
  public static final SQLType DATE          = m_list[ 7] = new SQLType(Types.DATE         , "DATE"         , false, false);
  /**
   * DECIMAL and NUMERIC pass true, which CompDouble also uses as hasPrecision.
   */
  public static final SQLType DECIMAL       = m_list[ 8] = new  CompDouble(Types.DECIMAL      , "DECIMAL"      ,  true       );
  public static final SQLType DISTINCT      = m_list[ 9] = new SQLType(Types.DISTINCT     , "DISTINCT"     , false, false);
  public static final SQLType DOUBLE        = m_list[10] = new  CompDouble(Types.DOUBLE       , "DOUBLE"       , false       );
  public static final SQLType FLOAT         = m_list[11] = new  CompDouble(Types.FLOAT        , "FLOAT"        , false       );
  public static final SQLType INTEGER       = m_list[12] = new     CompInt(Types.INTEGER      , "INTEGER"      , false       );
  public static final SQLType JAVA_OBJECT   = m_list[13] = new SQLType(Types.JAVA_OBJECT  , "JAVA_OBJECT"  , false, false);
  public static final SQLType LONGVARBINARY = m_list[14] = new SQLType(Types.LONGVARBINARY, "LONGVARBINARY", false, false);
  public static final SQLType LONGVARCHAR   = m_list[15] = new  CompString(Types.LONGVARCHAR  , "LONGVARCHAR"  , false       );
  public static final SQLType NULL          = m_list[16] = new SQLType(Types.NULL         , "NULL"         , false, false);
  public static final SQLType NUMERIC       = m_list[17] = new  CompDouble(Types.NUMERIC      , "NUMERIC"      ,  true       );
  public static final SQLType OTHER         = m_list[18] = new SQLType(Types.OTHER        , "OTHER"        , false, false);
  public static final SQLType REAL          = m_list[19] = new  CompDouble(Types.REAL         , "REAL"         , false       );
  public static final SQLType REF           = m_list[20] = new SQLType(Types.REF          , "REF"          , false, false);
  public static final SQLType SMALLINT      = m_list[21] = new     CompInt(Types.SMALLINT     , "SMALLINT"     , false       );
  public static final SQLType STRUCT        = m_list[22] = new SQLType(Types.STRUCT       , "STRUCT"       , false, false);
  public static final SQLType TIME          = m_list[23] = new SQLType(Types.TIME         , "TIME"         , false, false);
  public static final SQLType TIMESTAMP     = m_list[24] = new SQLType(Types.TIMESTAMP    , "TIMESTAMP"    , false, false);
  public static final SQLType TINYINT       = m_list[25] = new     CompInt(Types.TINYINT      , "TINYINT"      , false       );
  public static final SQLType VARBINARY     = m_list[26] = new SQLType(Types.VARBINARY    , "VARBINARY"    , false, false);
  public static final SQLType VARCHAR       = m_list[27] = new  CompString(Types.VARCHAR      , "VARCHAR"      ,  true       );

  /**
   * This method sets the value in a prepared statement using the current column value as a string.
   * By default the value is bound as a VARCHAR; an empty value is bound as null.
   * @param stmt The prepared statement to set the value into.
   * @param colIdx The column index (one-based) of the column being set.
   * @param value The string value to set.
   * @throws SQLException
   */
  public void SQLBind(final PreparedStatement stmt, final int colIdx, final String value) throws SQLException {
    // Every type without an override is bound as a string, including DATE, BLOB and the others,
    // with null typed as VARCHAR.
    if (StringUtils.isEmpty(value)) stmt.setNull(colIdx, Types.VARCHAR);
    else stmt.setString(colIdx, value);
  } //SQLBind()

  /**
   * This method tells whether values of this type should be quoted in INSERT or UPDATE statements.
   * @return "true" by default.
   */
  public boolean isQuotedLiteral() {
    return true;
  } //isQuotedLiteral()


//----------------------------------------------------------------------------------------
// Subclasses
//----------------------------------------------------------------------------------------

  private static class CompInt extends SQLType {
    private CompInt(final int JDBCCode, final String name, final boolean hasMaxSize) {
      super(JDBCCode, name, hasMaxSize, false);
    } //CompInt

    /*
     * All integer types are bound as INTEGER.
     */
    public void SQLBind(final PreparedStatement stmt, final int colIdx, final String value) throws SQLException {
      // A non-numeric value throws NumberFormatException, and a value outside the int range, such
      // as "3000000000", also fails.
      if (StringUtils.isEmpty(value)) stmt.setNull(colIdx, Types.INTEGER);
      else stmt.setInt(colIdx, Integer.parseInt(value));
    } //SQLBind()

    public boolean isQuotedLiteral() {
      return false;
    } //isQuotedLiteral()

    public Object fetch(final ResultSet rs, final int column) throws SQLException {
      // getInt returns 0 for SQL NULL, so wasNull must be checked right after the read to tell a
      // real 0 from a null.
      final int x = rs.getInt(column);
      if (rs.wasNull()) return null;
      else return new Integer(x);
    } //fetch()

    public Object fetch(final String s) {
      // A non-numeric string throws NumberFormatException, just as it does in SQLBind.
      return StringUtils.isEmpty(s) ? null : new Integer(s);
    } //fetch()

  } //class CompInt

//----------------------------------------------------------------------------------------

  private static class CompLong extends SQLType {

    private CompLong(final int JDBCCode, final String name, final boolean hasMaxSize) {
      super(JDBCCode, name, hasMaxSize, false);
    } //CompLong

    /*
     * Bound as BIGINT.
     */
    public void SQLBind(final PreparedStatement stmt, final int colIdx, final String value) throws SQLException {
      if (StringUtils.isEmpty(value)) stmt.setNull(colIdx, Types.BIGINT);
      else stmt.setLong(colIdx, Long.parseLong(value));
    } //SQLBind()

    public boolean isQuotedLiteral() {
      return false;
    } //isQuotedLiteral()

    public Object fetch(final ResultSet rs, final int column) throws SQLException {
      // getLong returns 0 for SQL NULL; wasNull is what separates null from 0.
      final long x = rs.getLong(column);
      if (rs.wasNull()) return null;
      else return new Long(x);
    } //fetch()

    public Object fetch(final String s) {
      return StringUtils.isEmpty(s) ? null : new Long(s);
    } //fetch()

  } //class CompLong

//----------------------------------------------------------------------------------------

  private static class CompDouble extends SQLType {

    private CompDouble(final int JDBCCode, final String name, final boolean hasMaxSize) {
      // hasMaxSize is passed twice on purpose: a type with a size, such as DECIMAL, also takes
      // precision and scale.
      super(JDBCCode, name, hasMaxSize, hasMaxSize);
    } //CompDouble

    /*
     * All floating-point and decimal types are bound as doubles; nulls use DECIMAL.
     */
    public void SQLBind(final PreparedStatement stmt, final int colIdx, final String value) throws SQLException {
      // Parsing as double can lose exactness for large DECIMAL or NUMERIC values beyond about 15
      // to 17 significant digits.
      if (StringUtils.isEmpty(value)) stmt.setNull(colIdx, Types.DECIMAL);
      else stmt.setDouble(colIdx, Double.parseDouble(value));
    } //SQLBind()

    /**
     * Numbers aren't quoted.
     * @return "false".
     */
    public boolean isQuotedLiteral() {
      return false;
    } //isQuotedLiteral()

    /**
     * CompDouble does not override fetch(String), so raw fields stay Strings for these types,
     * unlike CompInt and CompLong.
     */
    public Object fetch(final ResultSet rs, final int column) throws SQLException {
      final double value = rs.getDouble(column);
      if (rs.wasNull()) return null;
      else return new Double(value);
    } //fetch()

  } //class CompDouble

//----------------------------------------------------------------------------------------

  private static class CompString extends SQLType {

    private CompString(final int JDBCCode, final String name, final boolean hasMaxSize) {
      super(JDBCCode, name, hasMaxSize, false);
    } //CompString

    public Object fetch(final ResultSet rs, final int column) throws SQLException {
      final String s = rs.getString(column);
      // An empty string from the database is also returned as null, matching how fetch(String)
      // treats empty fields.
      return (StringUtils.isEmpty(s) || rs.wasNull()) ? null : s;
    } //fetch()

  } //class CompString

//----------------------------------------------------------------------------------------
} //class SQLType
