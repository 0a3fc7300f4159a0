package fensarix.fdbdataupdater;

/**
 * Receives progress notifications while the unit-of-work is processed.
 */
public interface Status {
	/** Sets the maximum of the whole unit-of-work. */
	public void setMaxValue(int max);

	/** Sets the current total amount of work. */
	public void setValue(int count);

	/** Signals the start of processing. */
	public void doStart();
	/** Signals the end of processing. */
	public void doFinish();
	/** Signals an abnormal end of processing. */
	public void doAbort(Exception ex);

	/** Called to set the first status string. */
	public void setStatus1(String msg);
	/** Called to set the second status string. */
	public void setStatus2(String msg);

	/** Called to pass the number of rows in the current table being processed. */
	public void setMaxTableRows(int maxRows);
	/** Called to pass the current row in the current table being processed. */
	public void setTableValue(String value, int row, int col);
}
