package fensarix.fdbdataupdater;

/**
* <p>The <code>DoAction</code> interface represents the primary action 
* of this program.</p>
* <p>Implementing classes define a class which can either do a full database load
* or an incremental update. This interface is intended to allow other programs
* (such as a GUI or external program) to monitor the status of the action being performed.</p>
* <p>Intended to be called as follows:</p>
* <ol>
* <li>Create new instance of this class.</li>
* <li>Start new <code>Thread</code> initialized with the new instance.</li>
* <li><code>&nbsp;</code>While the <code>Thread</code> runs:</li>
* <ol>
* <li>Call <code>isRunning()</code> repeatedly in a loop.</li>
* <li>Notify any means by which to display this instance's <code>Status</code> object.</li>
* <li>If user presses terminate,
* call the <code>abort()</code> method with a message.</li>
* </ol>
* <li><code>&nbsp;</code>After the <code>Thread</code> completes:</li>
* <ol>
* <li>Call <code>getException()</code> to see if the action was successful.</li>
* <li>If a returned exception is not <code>null</code>, notify user of the error.</li>
* </ol>
* </ol>
* <p>This interface allows client code to be completely separated from
* that of <code>fensarix.fdbdataupdater</code>. Client code is responsible for monitoring
* the status of the action and notifying whatever interface the system provides.</p>
*/

public interface DoAction extends Runnable {
	/**
	* <p>Terminates this action so that <code>false</code>
	* will be returned from future calls to <code>isRunning()</code>.</p>
	* @param ex The <code>Exception</code> describing the reason for termination.
	*/
	void abort(Exception ex);
	
	/**
	* <p>Returns any <code>Exception</code> generated during this action,
	* or <code>null</code> if one was not generated. If an <code>Exception</code>
	* is returned, the client should assume the action failed.</p>
	* @return any exception generated during this action.
	*/
	Exception getException();
	
	/**
	* <p>Returns if the action is still running in another <code>Thread</code>.</p>
	* @return <code>true</code> if the action is still running, else <code>false</code>.
	*/
	boolean isRunning();
}
