package fensarix.fdbdataupdater;

import fensarix.dbproductdef.Table;
import fensarix.utils.PipeDelimReader;
import fensarix.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a data update from either a directory or a ZIP file; full load sources use ".txt" entries
 * and incremental sources use ".upd" entries.
 */
public final class ProductSource
  {
  private final File m_objDirectory;
  private final ZipFile m_objZipFile;
  private final boolean m_bFullLoadSource;
  private final Entry[] m_arrEntries;
  private int m_intCurrentIdx = 0;
  private int m_intInsertTotal = 0;
  private int m_intUpdateTotal = 0;
  private int m_intDeleteTotal = 0;


  /**
   * Entries are read in the constructor, so a missing or corrupt header fails construction rather
   * than a later call to next.
   */
  ProductSource( File file, boolean fullLoadSource ) throws Exception
    {
    m_bFullLoadSource = fullLoadSource;
    m_objDirectory = file.isDirectory() ? file : null;
    // Any path that is not a directory is opened as a ZIP file, so a plain file that is not a ZIP
    // fails here.
    m_objZipFile = file.isDirectory() ? null : new ZipFile( file );

    final Set entrySet = new TreeSet();

    try
      {
      m_arrEntries = createEntries( entrySet );
      }
    catch ( Exception ex )
      {
      // The caller gets no instance to close, so the opened ZIP file is closed here.
      if ( m_objZipFile != null ) m_objZipFile.close();
      throw ex;
      }
    }

  /**
  * Determines if this instance of ProductSource represents a directory of files on disk.
  *
  * @return <code>true</code>  if this instance represents a directory of files on disk; <code>false</code> otherwise.
  */
  public final boolean isDirectory()
    {
    return m_objDirectory != null;
    }

  /**
  * Determines if this instance of ProductSource represents a ZIP file.
  *
  * @return <code>true</code>  if this instance represents a ZIP file; <code>false</code> otherwise.
  */
  public final boolean isZIP()
    {
    return ! isDirectory();
    }

  private String getFileExtension()
    {
    if ( m_bFullLoadSource )
      return ".txt";
    else
      return ".upd";
    }

  private File getCaseInsensitiveFile( String entry ) throws IOException
    {
    // Used when trying to find a specified entry in the specified directory.

    File f = null;
    String[] entryName = null;

    // Null is returned unless exactly one name matches, so a name that matches two or more files
    // in different cases is treated as not found.
    entryName = m_objDirectory.list( new CaseInsensitiveFilter( entry ) );

    if ( entryName.length == 1 )
      f = new File( m_objDirectory, entryName[0] );

    return f;
    }
    
  private ZipEntry getCaseInsensitiveZIPEntry( String entry ) throws IOException
    {
    // Used when trying to find a specified entry in the specified ZIP file.

    ZipEntry e = null;
    ZipEntry zipEntry = null;
    // Linear scan that returns the first entry whose name matches when case is ignored.
    for ( Enumeration enumeration = m_objZipFile.entries(); enumeration.hasMoreElements(); )
      {
      zipEntry = (ZipEntry) enumeration.nextElement();
      if ( zipEntry.getName().equalsIgnoreCase( entry ) )
        {
        e = zipEntry;
        break;
        }
      }

    return e;
    }
    
  private Reader getStream( String entry ) throws IOException, FileNotFoundException
    {
    // Handle case variance normally encountered by searching matrix of
    // uppercase, lowercase and original-case combinations.

    final String[] names = { entry.toUpperCase(), entry, entry.toLowerCase(), entry };

    if ( isDirectory() )
      {
      // Attempt to find a case-match of the specified resource name
      File f = null;
      for ( int i = 0; i < names.length; i++ )
        {
        f = new File( m_objDirectory, names[i] );
        if ( f.exists() && f.canRead() )
          break;
        }

      // If no candidate exists, f holds the last tried name; the scan below may return null, and
      // opening it then fails.
      if ( ! f.exists() )
        f = getCaseInsensitiveFile( entry );
        
      // Files are read as ISO-8859-1, as ZIP entries are.
      return new InputStreamReader( new FileInputStream( f ), Charset.forName("ISO-8859-1") );
      }
    else
      {
      ZipEntry e = null;
      for ( int i = 0; i < names.length; i++ )
        {
        e = m_objZipFile.getEntry( names[i] );
        if ( e != null )
          break;
        }

      if ( e == null )
        e = getCaseInsensitiveZIPEntry( entry );
      
      if ( e == null )
        {
        throw new FileNotFoundException( "ZIP Entry \"" + entry + "\" not found." );
        }

      return new InputStreamReader( m_objZipFile.getInputStream( e ), Charset.forName("ISO-8859-1") );
      }
    }

  public final Entry[] getEntries()
    {
    return m_arrEntries;
    }
    
  public final int getTotalRows()
    {
    // The totals build up as each Entry is constructed, so they cover every entry created by
    // createEntries.
    return m_intInsertTotal + m_intUpdateTotal + m_intDeleteTotal;
    }
    
  public final synchronized Entry next() throws Exception
    {
    // An empty source fails on every call, unlike an exhausted one, which returns null.
    if ( m_arrEntries.length < 1 )
      throw new Exception("No suitable data source " + ( isDirectory() ? "files." : "ZIP entries." ) );

    if ( m_intCurrentIdx >= m_arrEntries.length )
      return null;
    else
      return m_arrEntries[ m_intCurrentIdx++ ];
    }
    
  public final synchronized void reset()
    {
    m_intCurrentIdx = 0;
    }

  public final synchronized void close()
    {
    if ( m_objZipFile != null )
      {
      try { m_objZipFile.close(); } catch ( IOException e ) { }
      }
    // Entries are cleared from the array, so later callers of next or getEntries get nulls.
    Arrays.fill( m_arrEntries, null );
    }

  protected void finalize() throws Throwable
    {
    close();
    }


  public final class Entry implements Comparable
    {
    public final String name;
    public final String nameCanon;
    public final String tableName;
    public Table table = null;
    public final String[] checkData;
    public String[] fieldData = null;
    public String[] PKData = null;
    public final int insertRowsTotal;
    public final int updateRowsTotal;
    public final int deleteRowsTotal;


    /**
     * Each Entry adds its counts to the enclosing source's totals, so only createEntries should
     * construct entries.
     */
    Entry( String name, String tableName, int insertRows, int updateRows, int deleteRows, String[] checkData )
      {
      this.name = name.intern();
      // The lowercased name drives compareTo, equals and hashCode, so names that differ only in
      // case count as the same entry.
      this.nameCanon = name.toLowerCase().intern();
      this.tableName = tableName;
      this.checkData = checkData;

      this.insertRowsTotal = insertRows;
      this.updateRowsTotal = updateRows;
      this.deleteRowsTotal = deleteRows;

      // Accumulate the row totals for the whole source.
      m_intInsertTotal += insertRows;
      m_intUpdateTotal += updateRows;
      m_intDeleteTotal += deleteRows;
      }

    Entry( String name, String tableName, int insertRows, int updateRows, int deleteRows )
      {
      this( name, tableName, insertRows, updateRows, deleteRows, null );
      }

    public int compareTo( Object o )
      {
      final Entry e = (Entry) o;
      return nameCanon.compareTo( e.nameCanon );
      }
      
    public boolean equals( Object o )
      {
      if ( this == o )
        return true;
      else if ( o == null || ! ( o instanceof Entry ) )
        return false;
      else
        return nameCanon.equals( ((Entry) o).nameCanon );
      }
    
    public int hashCode()
      {
      return nameCanon.hashCode();
      }
    
    public String toString()
      {
      if ( m_objDirectory == null )
        return m_objZipFile.getName() + " (" + name + ")";
      else
        return ( new File( m_objDirectory, name ) ).getAbsolutePath();
      }
    
    public final Reader getStream() throws Exception
      {
      return ProductSource.this.getStream( name );
      }
    
    public final int getTotalRows()
      {
      return insertRowsTotal + updateRowsTotal + deleteRowsTotal;
      }
    }


  /**
   * Only incremental sources have "fdbupdcontrol.dat"; a full load source always throws here.
   */
  Reader getUPDControlStream() throws Exception
    {
    if ( m_bFullLoadSource )
      throw new Exception("Cannot get UPD information from a full load source.");
    else
      try
        { return getStream( "fdbupdcontrol.dat" ); }
      catch ( Exception ex )
        { throw new Exception("Specified " + ( isDirectory() ? "directory " : "ZIP file " ) + "does not contain incremental data." , ex ); }
    }

  Reader getProductDefinitionFileStream() throws Exception
    {
    try
      { return getStream( "proddefinition.xml" ); }
    catch ( Exception ex )
      { throw new Exception("Specified " + ( isDirectory() ? "directory " : "ZIP file " ) + "does not contain a product definition file." , ex ); }
    }

  private Entry[] createEntries( Set entrySet ) throws Exception
    {
    if ( m_bFullLoadSource )
      {
      // For full load, information for all entries is in a single text file, "filecounts.dat".  This includes
      // the table name and the total of rows for the new entries for each of the tables.

      Reader is = null;

      // Read the "filecounts.dat" file that has the entry names, the table names, and the total
      // rows grouped together.
      try
        { is = getStream( "filecounts.dat" ); }
      catch( Exception ex )
        { throw new Exception("Specified " + ( isDirectory() ? "directory " : "ZIP file " ) + "does not contain Full-Load data.", ex ); }
      // Each "filecounts.dat" row is read as three fields: entry base name, table name and row
      // count.
      final PipeDelimReader reader = new PipeDelimReader( is, 3 );
      final Map tableMap = new HashMap();
      final Map countMap = new HashMap();
      String[] flds = null;
      try
        {
        while ( ( flds = reader.readFields() ) != null )
          {
          // Keys are lowercased with ".txt" added so they match entry names regardless of case.
          final String key = flds[0].toLowerCase() + ".txt";
          tableMap.put( key, flds[1] );
          countMap.put( key, new Integer( flds[2] ) );
          }
        }
      catch ( IOException ex1 )
        { throw new Exception("Header " + ( isDirectory() ? "file" : "ZIP entry" ) + " is corrupt.", ex1 ); }
      catch ( NumberFormatException ex1 )
        { throw new Exception("In header, cannot convert \"" + flds[2] + "\" to an integer.", ex1 ); }
      finally
        {
        if ( reader != null ) reader.close();
        if ( is != null ) is.close();
        }
      // Get a list of the entries in the source, based on file extension
      final String[] entryNames = getEntryNames();

      // Now build/return a list of Entry objects

      final Entry[] retval = new Entry[ entryNames.length ];

      for ( int i = 0; i < entryNames.length; i++ )
        {
        final String tableName = (String) tableMap.get( entryNames[i].toLowerCase() );
        // Every ".txt" entry must appear in "filecounts.dat"; one unknown file fails the whole
        // source.
        if ( StringUtils.isEmpty( tableName ) )
          throw new Exception("Cannot map entry \"" + entryNames[i] + "\" to a table.");
        final Integer rowCount = (Integer) countMap.get( entryNames[i].toLowerCase() );
        if ( rowCount == null || rowCount.intValue() < 0 )
          throw new Exception("Row count for \"" + entryNames[i] + "\" is invalid.");
        // Full load rows are all inserts, so the update and delete counts are zero.
        retval[i] = new Entry( entryNames[i], tableName, rowCount.intValue(), 0, 0 );
        // The name is cleared once its entry is built, since only the Entry keeps it afterwards.
        entryNames[i] = null;
        }

      return retval;
      }
    else
      {
      // For incremental load, each entry starts with a header row ("H") holding the table name and
      // the row totals, optionally followed by a field row ("F") and a primary key row ("P").
      // The following code reads these rows and builds the list of Entry objects.

      final String[] entryNames = getEntryNames();
      final Entry[] retval = new Entry[ entryNames.length ];

      for ( int i = 0; i < entryNames.length; i++ )
        {
        Reader is = null;
        PipeDelimReader reader = null;
        String[] flds = null;

        try
          {
          is = getStream( entryNames[i] );

          // Read the leading rows and build the entry
          reader = new PipeDelimReader( is );
          while ( ( flds = reader.readFields() ) != null )
            {
            // Leading rows are read until the first row that is not "H", "F" or "P", which is
            // where the data rows begin.
            if ( flds.length < 1 )
              throw new Exception("Entry \"" + entryNames[i] + "\" is corrupt."); // Row must have at least one field

            if ( "H".equals( flds[0] ) )
              {
              // Header

              if ( flds.length < 5 )
                throw new Exception("Entry \"" + entryNames[i] + "\" has invalid header." ); // Fields length must be >= 5

              final String[] checkData;
              if (  flds.length > 5 )
                {
                checkData = new String[ flds.length - 5 ];
                System.arraycopy( flds, 5, checkData, 0, checkData.length );
                }
              else
                {
                checkData = null;
                }

              retval[i] = new Entry
                ( 
                entryNames[i],                            // name
                flds[1],                                  // tableName
                Integer.parseInt( flds[2] ),              // insertRowsTotal
                Integer.parseInt( flds[3] ),              // updateRowsTotal
                Integer.parseInt( flds[4] ),               // deleteRowsTotal
                checkData
                );
              }
            else if ( "F".equals( flds[0] ) )
              {
              // Field data row
              if ( retval[i] != null )
                retval[i].fieldData = flds;
              }
            else if ( "P".equals( flds[0] ) )
              {
              // Primary key row
              if ( retval[i] != null )
                retval[i].PKData = flds;
              }
            else
              {
              break;
              }
            }
          // An entry with no "H" row fails the whole source rather than being skipped.
          if ( retval[i] == null )
            throw new Exception( "Entry \"" + entryNames[i] + "\" does not have header rows." );
          }
        finally
          {
          if ( reader != null ) reader.close();
          if ( is != null ) is.close();
          }

        entryNames[i] = null;

        }

      return retval;

      }

    }

  private String[] getEntryNames()
    {
    String[] entryNames = null;

    if ( isDirectory() )
      {
      entryNames = m_objDirectory.list( new ExtensionFilter( getFileExtension() ) );
      }
    else
      {
      final ArrayList list = new ArrayList();
      ZipEntry zipEntry = null;
      String name = null;
      for ( Enumeration enumeration = m_objZipFile.entries(); enumeration.hasMoreElements(); )
        {
        zipEntry = (ZipEntry) enumeration.nextElement();
        name = zipEntry.getName();
        // Extensions are matched regardless of case in the ZIP branch.
        if ( name.toLowerCase().endsWith( getFileExtension() ) )
          list.add( zipEntry.getName() );
        }
      entryNames = (String[]) list.toArray( new String[ list.size() ] );
      }

    // Entries are sorted by name, with a case-sensitive sort, so they are processed in a fixed
    // order.
    Arrays.sort( entryNames );

    return entryNames;
    }
  }
