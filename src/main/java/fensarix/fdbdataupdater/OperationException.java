/*
 * Wraps an exception raised while updating a table, adding the table name, source name and source
 * line number. The message and string form come straight from the wrapped exception. The
 * stack-trace printers write the message, then each context field that is set, then the wrapped
 * exception's own trace.
 */
package fensarix.fdbdataupdater;

import java.io.PrintStream;
import java.io.PrintWriter;

public class OperationException extends Exception
  {
  public final Exception origException;
  public final String tableName;
  public final String sourceName;
  public final long sourceLineNumber;
  
  public OperationException( Exception ex, String tableName, String sourceName, long lineNumber )
    {
    origException = ex;
    this.tableName = tableName;
    this.sourceName = sourceName;
    sourceLineNumber = lineNumber;
    }
  
  public String getMessage()
    {
    return origException.getMessage();
    }

  public String toString()
    {
    return origException.toString();
    }

  public void printStackTrace( PrintStream stream )
    {
    stream.println( getMessage() );
    if ( tableName != null )
      stream.println("Updating table \"" + tableName + "\"" );
    if ( sourceName != null )
      stream.println("From source \"" + sourceName + "\"" );
    // A line number of zero or less is treated as unknown and is not printed.
    if ( sourceLineNumber > 0 )
      stream.println("At line number "+ sourceLineNumber );
    // Printed last, so the context lines appear above the wrapped trace.
    origException.printStackTrace( stream );
    }
    
  public void printStackTrace( PrintWriter stream )
    {
    stream.println( getMessage() );
    if ( tableName != null )
      stream.println("Updating table \"" + tableName + "\"" );
    if ( sourceName != null )
      stream.println("From source \"" + sourceName + "\"" );
    if ( sourceLineNumber > 0 )
      stream.println("At line number "+ sourceLineNumber );
    origException.printStackTrace( stream );
    }
  }
