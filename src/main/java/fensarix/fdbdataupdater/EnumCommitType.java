package fensarix.fdbdataupdater;

import java.util.prefs.Preferences;

/**
* <p><code>EnumCommitType</code> provides type-safe enumeration
* of ways in which transactions may be committed.</p>
*/
public final class EnumCommitType {

	/**
	* <p>Holds a user-friendly description of the enum type.</p>
	*/
	public final String description;
	/**
	* <p>Holds a factor for the enum type.</p>
	*/
	public final int factor;

	/**
	* <p>Creates a new enumeration type of EnumCommitType.</p>
	* @param description User-friendly description of the enum type.
	* @param factor Factor for the enum type (units up to user of enum).
	*/
	private EnumCommitType(String description, int factor) {
		this.description = description;
		this.factor = factor;
	}


	/**
	* <p>Provides required information when values of this enumeration
	* are to be converted into string representation.</p>
	* @return the <code>String</code> value of this enum type.
	*/
	public String toString() {
		return description;
	}


	/**
	* <p>Parses a <code>String</code> and returns an instance of the enum
	* type whose <code>toString()</code> value is <code>s</code>.</p>
	* @param s A valid return value of <code>toString()</code> for some enum instance.
	* @return The enum instance whose <code>toString()</code> value is <code>s</code>.
	* @see #toString
	*/
	public static EnumCommitType fromString(String s) {
		// Matching ignores case, and any unknown or empty string falls back to batch commits.
		for (int i = 0; i < list.length; i++)
			if (list[i].toString().equalsIgnoreCase(s))
				return list[i];

		//default to the batch type
		return enuBatch;
	}

	/**
	* <p>Gets the commit interval factor for this enum type.</p>
	* @return <code>factor</code> if 0 or 1, <code>s_intCommitInterval</code> otherwise.
	*/
	public int getCommitInterval() {
		// Single commit gives 0 and auto commit gives 1; any factor above 1 returns the current
		// shared interval, so a changed interval takes effect for batch commits.
		return (factor <= 1) ? factor : s_intCommitInterval;
	}
	/**
	* <p>Holds the commit interval used for batch commits, the default being 800.</p>
	*/
	private static int s_intCommitInterval = 800;
	/**
	* <p>Sets the commit interval.</p>
	*/
	void setCommitInterval(int interval) { 
		// This changes a shared static value, which affects getCommitInterval for every instance.
		s_intCommitInterval = interval;
	}


	/**
	* <p>Reads a copy of the commit type value from the system preferences.</p>
	* @param prefs <code>Preferences</code> instance used when calling <code>toPreferences()</code>,
	* or the node of the instance containing the value to read, if a node was specified
	* when <code>toPreferences()</code> was called.
	* @param nodeName The node to use for the lookup, or null if no node name was specified
	* when <code>toPreferences()</code> was called.
	* @return A copy of the enum value from the preferences object.
	* @see #toPreferences
	*/
	public static EnumCommitType fromPreferences(Preferences prefs, String nodeName) {
		// An empty or null node name reads from the given preferences node itself.
		if (nodeName != null && !("".equals(nodeName)))
			prefs = prefs.node(nodeName);
		// A missing key yields the empty string, which falls back to batch commits.
		String s = prefs.get("CommitType", "");
		return fromString(s);
	}


	/**
	* <p>Saves the commit type value in the system preferences.</p>
	* @param prefs <code>Preferences</code> instance to use
	* when <code>fromPreferences</code> is called, or the node
	* of a child preferences object, if separate nodes are
	* being used to compartmentalize settings.
	* @param nodeName The node to use for the lookup, or null or empty
	* if no node is to be specified and <code>fromPreferences()</code>
	* will be called directly on the given <code>prefs</code>
	* parameter passed to <code>fromPreferences</code>.
	* @see #fromPreferences
	*/
	public void toPreferences(Preferences prefs, String nodeName) {
		if (nodeName != null && !("".equals(nodeName)))
			prefs = prefs.node(nodeName);
		prefs.put("CommitType", toString());
	}


	/**
	* <p>Holds all possible values of this enum type within an array.</p>
	*/
	public static final EnumCommitType[] list = new EnumCommitType[3];
		
	/**
	 * Each constant is stored in the list during its own initialization, so fromString can see all
	 * three.
	 */
	public static final EnumCommitType enuSingleTransaction = list[0]
		= new EnumCommitType("Single Commit", 0);

	public static final EnumCommitType enuAutoCommit = list[1]
		= new EnumCommitType("Auto Commit", 1);

	/**
	 * The batch factor is copied from the default interval when the class loads, so later calls to
	 * setCommitInterval do not change this field.
	 */
	public static final EnumCommitType enuBatch = list[2]
		= new EnumCommitType("Batch Commit", s_intCommitInterval);

}
