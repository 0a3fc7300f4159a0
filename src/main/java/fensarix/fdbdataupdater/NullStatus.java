/*
 * Implements Status with every method left empty, so code that reports progress, table values or
 * an abort can run with nothing displayed or recorded.
 */
package fensarix.fdbdataupdater;

public class NullStatus implements Status
  {
  public void setMaxValue( int val )
    {
    }
  
  public void setValue( int val )
    {
    }
  
  public void doStart()
    {
    }
  
  public void doFinish()
    {
    }
  
  public void doAbort( Exception ex )
    {
    }
  
  public void setStatus1( String status )
    {
    }
  
  public void setStatus2( String status )
    {
    }
    
  public void setMaxTableRows( int max )
    {
    }
  
  public void setTableValue( String value, int row, int col )
    {
    }
  }
