package fensarix.fdbdataupdater;

import fensarix.dbproductdef.SQLType;

/**
* <p>The <code>DMLRowData</code> interface defines the public methods used
* by <code>DBWriter</code> to execute statements defined elsewhere.</p>
*/

public interface DMLRowData {

	/**
	* <p>Gets the SQL string which results from this row.
	* This method must always be implemented, as this data is required
	* even if the statement is executed via bind parameters.</p>
	* @return The SQL string for the record represented by this row.
	* @see #getBind
	*/
	public String getSQL();
	
	/**
	* <p>Gets a value which is to be used as a bind parameter.
	* The return value is dependent on the return type of <code>getType</code>.</p>
	* @return <code>String</code> value to be used as a bind parameter.
	* @see #getSQL
	* @see #getType
	*/
	public String getBind(int idx);
	
	/**
	* <p>Gets the type of a value which is to
	* be used as a bind parameter.
	* The return value is dependent on
	* the data type of the value when placed in the table
	* into which the bind parameter data will be placed.</p>
	* @return <code>SQLType</code> indicating the proper type of the bind parameter.
	* @see #getBind
	*/
	public SQLType getType(int idx);
	
	/**
	* <p>Gets the expected return count. If a statement, when executed, does not
	* return this value, an exception is thrown.</p>
	* @return The expected return count.
	*/
	public int getExpectedCount();
	
	/**
	* <p>Gets the number of bind parameters required for this statement.</p>
	* @return The number of bind parameters.
	*/
	public int getBindCount();
	
	/**
	* <p>Constant used to indicate a DML statment of type <code>insert</code></p>
	*@see #DMLType
	*/
	static int TYPE_INSERT = 1;
	
	/**
	* <p>Constant used to indicate a DML statment of type <code>update</code></p>
	*@see #DMLType
	*/
	static int TYPE_UPDATE = 2;
	
	/**
	* <p>Constant used to indicate a DML statment of type <code>delete</code></p>
	*@see #DMLType
	*/
	static int TYPE_DELETE = 3;
	
	/**
	* <p>Constant used to indicate a DML statment of any type other then
	* <code>insert</code>, <code>update</code>, or <code>delete</code></p>
	*@see #DMLType
	*/
	static int TYPE_OTHER = 4;
	
	/**
	* <p>Gets the type of DML statment the implementing class represents.</p>
	*@return a value of <code>TYPE_INSERT, TYPE_UPDATE, TYPE_DELETE, or TYPE_OTHER</code>
	*@see #TYPE_INSERT
	*@see #TYPE_UPDATE
	*@see #TYPE_DELETE
	*@see #TYPE_OTHER
	*/
	int DMLType();
	
}
