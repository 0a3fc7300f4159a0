package fensarix.fdbdataupdater;

import fensarix.utils.ScriptReader;
import fensarix.utils.StringUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

/**
 * SettingsData contains all the user specified settings for this application.<br>
 * It provides utility methods for persisting theses settings to disk.<br>
 * It also has the responsibility for creating <code>Connection</code> objects with the user specified connection parameters.<br>
 * It also provides methods for validating the unit-of-work and determining the settings for display by the <code>DataUpdater</code>.<br>
 */
public final class SettingsData {
	/** Specifies an incremental add/update of the data. <code>actionType == 0</code> */
	public static final int ACTIONTYPE_INCREMENTAL = 0;
	/** Specifies that the database tables should be emptied and loaded from scratch. <code>actionType == 1</code> */
	public static final int ACTIONTYPE_FULL = 1;
	
	private String driver = "";
	private String URL = "";
	private String userName = "";
	private String password = "";
	
	private int connections = 1;
	private EnumCommitType commitType = EnumCommitType.enuBatch;
	private int actionType = ACTIONTYPE_INCREMENTAL;

	private String productSource = "";
	private String productDefFile = "";
	private String logFile = "";
	
	private int commitIntervalConn = 500;
	private int statementsPerConnFull = 1;
	private int statementsPerConnInc = 4;
	private boolean closeStatementOnCommit = false;
	private boolean commitOnNewStatement = false;
	private int loginTimeout = -1;
	private int queryTimeout = -1;
	
	private String driverLogFile = "";
	private java.io.FileOutputStream driverStream = null;
	private int traceLevel = 0;
	private java.io.PrintWriter traceDest = null;
	private boolean reuseStatements = true;
	
	private boolean rememberPassword = true;
	private boolean autoStart = false;
	private boolean avoidDeadlock = false;
	private boolean usePreparedStatements = true;
	private boolean useHybridPS = false;
	
	/**
	 * The one shared instance is built when the class loads. UpdateRowData reads its flags from it
	 * and routes trace output to it, so any setting changed here affects every statement built
	 * afterwards.
	 */
	private static final SettingsData m_instance = new SettingsData();
	
	/** Singleton pattern. */
	public static final SettingsData getInstance() {
		return m_instance;
	}
	
	private SettingsData() {
		
	}
	
	public String getDriver() {
		return driver;
	}
	
	public void setDriver(String driver) {
		this.driver = driver;
		
		try {
			// Loading the class gives a JDBC driver the chance to register itself with
			// DriverManager. A missing class is ignored, and the name is kept either way.
			Class.forName(driver);
		} catch(ClassNotFoundException e) {
			
		}
	}
	
	public String getURL() {
		return URL;
	}
	
	public void setURL(String URL) {
		this.URL = URL;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String UID) {
		this.userName = UID;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public int getConnections() {
		return connections;
	}
	
	public void setConnections(int connections) {
		// Values below 1 are stored as 1.
		if(connections < 1)
			connections = 1;
		this.connections = connections;
	}
	
	public EnumCommitType getCommitType() {
		return commitType;
	}
	
	public void setCommitType(EnumCommitType commitType) {
		this.commitType = commitType;
	}
	
	/** Sets <code>commitType</code> based on <code>EnumCommitType.fromString(name)</code> */
	public void setCommitType(String name) {
		commitType = EnumCommitType.fromString(name);
	}
	
	public int getActionType() {
		return actionType;
	}
	
	public void setActionType(int actionType) {
		// Values other than the two ACTIONTYPE constants are ignored, and the previous action type
		// is kept.
		switch(actionType) {
			case ACTIONTYPE_INCREMENTAL:
			case ACTIONTYPE_FULL:
				this.actionType = actionType;
				break;
			default:
				break;
		}
	}
	
	public String getProductSource() {
		return productSource;
	}

	public java.io.File getProductSourceFile() throws java.io.FileNotFoundException {
		return new java.io.File(getProductSource());
	}
	
	public void setProductSource(String productSource) {
		this.productSource = productSource;
	}
	
	public String getProductDefFile() {
		return productDefFile;
	}

	public java.io.File getProductDefFileFile() throws java.io.FileNotFoundException {
		return new java.io.File(getProductDefFile());
	}
	
	public void setProductDefFile(String productDefFile) {
		this.productDefFile = productDefFile;
	}

	public String getLogFile() {
		return logFile;
	}

	public java.io.File getLogFileFile() throws java.io.FileNotFoundException {
		return new java.io.File(getLogFile());
	}
	
	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}
	
	/** Gets the per-connection commit interval */
	public int getCommitIntervalConn() {
		// A commit type whose factor is 1 or less overrides the stored interval. For example, a
		// factor of 1 returns 1 even when 500 is stored. toPrefs writes the raw field, so the
		// stored interval survives sessions that use other commit types.
		if(getCommitType().factor <= 1)
			return getCommitType().factor;
		
		return commitIntervalConn;
	}
	
	/** Sets the per-connection commit interval */
	public void setCommitIntervalConn(int commitIntervalConn) {
		this.commitIntervalConn = commitIntervalConn;
	}

	/** Gets the statements per connection allowed in FULL mode.<br>Always returns 1 if <code>getReuseStatements() == false</code>. */
	public int getStatementsPerConnFull() {
		// Without statement reuse, one statement per connection is reported whatever value is
		// stored.
		if(!getReuseStatements())
			return 1;
			
		return statementsPerConnFull;
	}

	/** Sets the statements per connection allowed in FULL mode. */
	public void setStatementsPerConnFull(int statementsPerConnFull) {
		this.statementsPerConnFull = statementsPerConnFull;
	}
	
	/** Gets the statements per connection allowed in INCREMENTAL mode.<br>Always returns 1 if <code>getReuseStatements() == false</code>. */
	public int getStatementsPerConnInc() {
		if(!getReuseStatements())
			return 1;
		
		return statementsPerConnInc;
	}
	
	/** Sets the statements per connection allowed in INCREMENTAL mode. */
	public void setStatementsPerConnInc(int statementsPerConnInc) {
		this.statementsPerConnInc = statementsPerConnInc;
	}
	
	/** Indicates whether to close PreparedStatements on commit. */
	public boolean closeStatementOnCommit() {
		// This flag has effect only with batch commits. Other commit types always report false,
		// whatever was set.
		if(getCommitType() != EnumCommitType.enuBatch)
			return false;
		
		return closeStatementOnCommit;
	}
	
	/** Indicates whether to close PreparedStatements on commit. */
	public void setCloseStatementOnCommit(boolean closeStatementOnCommit) {
		this.closeStatementOnCommit = closeStatementOnCommit;
	}

	/** Indicates whether adding a PreparedStatement should force a commit. */
	public boolean commitOnNewStatement() {
		// This flag has effect only with batch commits. Other commit types always report false,
		// whatever was set.
		if(getCommitType() != EnumCommitType.enuBatch)
			return false;
		
		return commitOnNewStatement;
	}
	
	/** Indicates whether adding a PreparedStatement should force a commit. */
	public void setCommitOnNewStatement(boolean commitOnNewStatement) {
		this.commitOnNewStatement = commitOnNewStatement;
	}

	/** Returns login timeout (in seconds) */
	public int getLoginTimeout() {
		return loginTimeout;
	}
	
	/** Sets login timeout (in seconds) */
	public void setLoginTimeout(int loginTimeout) {
		this.loginTimeout = loginTimeout;
	}
	
	/** Returns statement execution timeout (in milliseconds) */
	public int getQueryTimeout() {
		return queryTimeout;
	}
	
	/** Sets statement execution timeout (in milliseconds) */
	public void setQueryTimeout(int queryTimeout) {
		this.queryTimeout = queryTimeout;
	}
	
	/** Returns driver log file path and name (empty string if not set) */
	public String getDriverLogFile() {
		return driverLogFile;
	}
	
	/**  sets driver log file path and name (empty string if not set) */
	public void setDriverLogFile(String driverLogFile) {
		this.driverLogFile = driverLogFile;
		// The previous log stream is closed before a new one is opened, and close errors are
		// ignored.
		if(driverStream != null) {
			try {
				driverStream.close();
			} catch(java.io.IOException e) {}
		}

		// A null or empty name turns off DriverManager logging, which is global to the JVM.
		if(driverLogFile == null || "".equals(driverLogFile)) {
			DriverManager.setLogWriter(null);
		} else {
			try {
				driverStream = new java.io.FileOutputStream(driverLogFile);
				java.io.PrintWriter pw = new java.io.PrintWriter(driverStream);
				DriverManager.setLogWriter(pw);
			} catch(java.io.FileNotFoundException ex) {
				ex.printStackTrace();
				DriverManager.setLogWriter(null);
			}
		}
	}
	
	public int getTraceLevel() {
		return traceLevel;
	}
	
	public void setTraceLevel(int traceLevel) {
		// The level is clamped to the range 0 to 10.
		if(traceLevel < 0)
			traceLevel = 0;
		if(traceLevel > 10)
			traceLevel = 10;
		this.traceLevel = traceLevel;
	}

	public boolean getReuseStatements() {
		return reuseStatements;
	}
	
	public void setReuseStatements(boolean reuse) {
		this.reuseStatements = reuse;
	}

	public void setRememberPassword(boolean remember) {
		rememberPassword = remember;
	}
	
	public boolean getRememberPassword() {
		return rememberPassword;
	}
	
	public boolean isAutoStart() {
		return autoStart;
	}
	
	public boolean getAvoidDeadlock() {
		return avoidDeadlock;
	}
	
	public void setAvoidDeadlock(boolean avoid) {
		avoidDeadlock = avoid;
	}
	
	public boolean usePreparedStatements() {
		return usePreparedStatements;
	}
	
	public void setUsePreparedStatements(boolean val) {
		usePreparedStatements = val;
	}
	
	public boolean useHybridPS() {
		return useHybridPS;
	}
	
	public void setUseHybridPS(boolean val) {
		useHybridPS = val;
	}
	
	/** Returns an array of string descriptions for display in the <code>DataUpdater</code>. */
	public String[] headLines() {
		java.util.ArrayList list = new java.util.ArrayList();
		switch(getActionType()) {
			case ACTIONTYPE_INCREMENTAL:
				list.add("Database Incremental Update");
				break;
			case ACTIONTYPE_FULL:
				list.add("Full Database Load");
				break;
		}
		
		list.add("JDBC Driver: \"" + getDriver() + "\"");
		list.add("JDBC URL: \"" + getURL() + "\"");
		list.add("DB User Name: \"" + getUserName() + "\"");
		list.add("Database Connections: " + getConnections());
		list.add("Commit Type: " + getCommitType());
		// Timeouts are listed only when positive, because -1 means not set.
		if(getLoginTimeout() > 0) list.add("Login Timeout (seconds): " + getLoginTimeout());
		if(getQueryTimeout() > 0) list.add("Statement Execution Timeout (milliseconds): " + getQueryTimeout());
		String s = getDriverLogFile();
		if(s != null && !"".equals(s)) list.add("JDBC Driver Log: \"" + s + "\"");
		list.add("Product Source: \"" + getProductSource() + "\"");
		list.add("Log File: \"" + getLogFile() + "\"");
		// The commit interval and deadlock option are listed only for batch commits, where they
		// apply.
		if(getCommitType() == EnumCommitType.enuBatch) {
			list.add("Per Connection Commit Interval: " + getCommitIntervalConn());
			if(getAvoidDeadlock())
				list.add("Avoiding deadlocks.");
		}
		// Hybrid mode takes precedence over plain prepared statements. The statement limit shown
		// follows the action type.
		if(useHybridPS()) {
			list.add("Using \"Hybrid\" Prepared Statements.");
		} else if(usePreparedStatements()) {
			switch(getActionType()) {
				case ACTIONTYPE_INCREMENTAL:
					list.add("Max Open Prepared Statements per Connection: " + getStatementsPerConnInc());
					break;
				case ACTIONTYPE_FULL:
					list.add("Max Open Prepared Statements per Connection: " + getStatementsPerConnFull());
					break;
			}
		} else
			list.add("Using Standard (\"Un-Prepared\") Statements.");
		if(getReuseStatements()) {
			list.add("Reusing Statements.");
		} else {
			list.add("Not Reusing Statements.");
		}
		if(closeStatementOnCommit())
			list.add("Closing Connection's Statements on Commit.");
		if(commitOnNewStatement())
			list.add("New Statements Force Commit.");
		if(getTraceLevel() > 0)
			list.add("Trace Level: " + getTraceLevel());
		
		return (String[])list.toArray(new String[list.size()]);
	}

	/** Retrieves persisted options using the Java preferences scheme. */
	public void fromPrefs(java.util.prefs.Preferences prefs, String nodeName) {
		// A null or empty node name reads directly from the given node.
		if(nodeName != null && !"".equals(nodeName))
			prefs = prefs.node(nodeName);
		
		setDriver(prefs.get("driver", getDriver()));
		setURL(prefs.get("url", getURL()));
		setUserName(prefs.get("username", getUserName()));
		setPassword(prefs.get("password", getPassword()));
		// Remembering is derived from the loaded password: it is on only when a non-empty password
		// was stored.
		setRememberPassword(!"".equals(getPassword()));
		setConnections(prefs.getInt("connections", getConnections()));
		setCommitType(prefs.get("committype", getCommitType().toString()));
		setAvoidDeadlock(prefs.getBoolean("avoiddeadlock", getAvoidDeadlock()));
		setUsePreparedStatements(prefs.getBoolean("usepreparedstatements", usePreparedStatements()));
		setUseHybridPS(prefs.getBoolean("usehybridps", useHybridPS()));
		setActionType(prefs.getInt("actiontype", getActionType()));
		setProductSource(prefs.get("productsource", getProductSource()));
		setLogFile(prefs.get("logfile", getLogFile()));
		setCommitIntervalConn(prefs.getInt("commitintconn", getCommitIntervalConn()));
		setStatementsPerConnFull(prefs.getInt("statsperconnfull", getStatementsPerConnFull()));
		setStatementsPerConnInc(prefs.getInt("statsperconninc", getStatementsPerConnInc()));
		setCloseStatementOnCommit(prefs.getBoolean("closestatoncommit", closeStatementOnCommit()));
		setCommitOnNewStatement(prefs.getBoolean("commitonnewstat", commitOnNewStatement()));
		setLoginTimeout(prefs.getInt("logintimeout", getLoginTimeout()));
		setQueryTimeout(prefs.getInt("querytimeout", getQueryTimeout()));
		setDriverLogFile(prefs.get("driverlog", getDriverLogFile()));
		setTraceLevel(prefs.getInt("tracelevel", getTraceLevel()));
		setReuseStatements(prefs.getBoolean("reusestats", getReuseStatements()));
		
		// The driver list is taken from the preferences, falling back to the existing property, or
		// to an empty string if there is none.
		System.setProperty("jdbc.drivers", prefs.get("jdbc.drivers", System.getProperty("jdbc.drivers", "")));
	}

	/** Persists SettingsData using the Java preferences scheme. */
	public void toPrefs(java.util.prefs.Preferences prefs, String nodeName) {
		// A null or empty node name writes directly to the given node.
		if(nodeName != null && !"".equals(nodeName))
			prefs = prefs.node(nodeName);
		
		prefs.put("driver", driver);
		prefs.put("url", URL);
		prefs.put("username", userName);
		// The password is stored only when it is to be remembered. An empty string here makes
		// fromPrefs clear rememberPassword on the next load.
		prefs.put("password", (getRememberPassword() ? password : ""));
		prefs.putInt("connections", connections);
		prefs.put("committype", getCommitType().toString());
		prefs.putInt("actiontype", getActionType());
		prefs.put("productsource", getProductSource());
		prefs.put("logfile", getLogFile());
		// These are the raw fields, not the values adjusted by the getters. The stored settings
		// therefore stay as entered even while the commit type or reuse flag masks them.
		prefs.putInt("commitintconn", commitIntervalConn);
		prefs.putBoolean("avoiddeadlock", avoidDeadlock);
		prefs.putBoolean("usepreparedstatements", usePreparedStatements);
		prefs.putBoolean("usehybridps", useHybridPS);
		prefs.putInt("statsperconnfull", statementsPerConnFull);
		prefs.putInt("statsperconninc", statementsPerConnInc);
		prefs.putBoolean("closestatoncommit", closeStatementOnCommit);
		prefs.putBoolean("commitonnewstat", commitOnNewStatement);
		prefs.putInt("logintimeout", getLoginTimeout());
		prefs.putInt("querytimeout", getQueryTimeout());
		prefs.put("driverlog", getDriverLogFile());
		prefs.putInt("tracelevel", getTraceLevel());
		prefs.putBoolean("reusestats", getReuseStatements());

		// This builds a semicolon-separated list of the class names of the drivers now registered,
		// for example "a.B;c.D". fromPrefs restores it into the jdbc.drivers property.
		StringBuffer sb = new StringBuffer();
		Enumeration drivers = DriverManager.getDrivers();
		while(drivers.hasMoreElements()) {
			if(sb.length() > 0)
				sb.append(';');
			sb.append(((Driver)drivers.nextElement()).getClass().getName());
		}
		prefs.put("jdbc.drivers", sb.toString());
	}

	/** Reads unit-of-work from the specified configuration file. */
	public void fromFile(java.io.File f, String[] args) throws java.io.IOException, java.io.FileNotFoundException {
		java.io.FileReader fr = new java.io.FileReader(f);
		ScriptReader sr = new ScriptReader(fr, args);
		setDriver(sr.get("Driver", getDriver()));
		try {
			// This repeats the load done inside setDriver, but prints a stack trace when the class
			// is missing.
			Class.forName(StringUtils.safe(getDriver()));
		} catch(ClassNotFoundException ex) {
			ex.printStackTrace();
		}
		setURL(sr.get("URL", getURL()));
		setUserName(sr.get("UID", getUserName()));
		setPassword(sr.get("PWD", getPassword()));
		setRememberPassword(!"".equals(getPassword()));
		setConnections(sr.getInt("DatabaseConnections", getConnections()));
		// -10 is only a sentinel. The numbers 0 to 2 map to commit types, and every other value
		// falls back to reading CommitMode as a name through fromString.
		int commitMode = sr.getInt("CommitMode", -10);
		switch(commitMode) {
			case 0:
				setCommitType(EnumCommitType.enuBatch);
				break;
			case 1:
				setCommitType(EnumCommitType.enuSingleTransaction);
				break;
			case 2:
				setCommitType(EnumCommitType.enuAutoCommit);
				break;
			default:
				setCommitType(sr.get("CommitMode", getCommitType().toString()));
				break;
		}
		setActionType(sr.getInt("LoadType", getActionType()));
		setProductSource(sr.get("Location", getProductSource()));
		setProductDefFile(sr.get("ProductFile", getProductDefFile()));
		setLogFile(sr.get("LogFile", getLogFile()));
		setCommitIntervalConn(sr.getInt("commitintconn", getCommitIntervalConn()));
		setAvoidDeadlock(sr.getBoolean("avoiddeadlock", getAvoidDeadlock()));
		setUsePreparedStatements(sr.getBoolean("usepreparedstatements", usePreparedStatements()));
		setUseHybridPS(sr.getBoolean("usehybridps", useHybridPS()));
		setStatementsPerConnFull(sr.getInt("statsperconnfull", getStatementsPerConnFull()));
		setStatementsPerConnInc(sr.getInt("statsperconninc", getStatementsPerConnInc()));
		setCloseStatementOnCommit(sr.getBoolean("closestatoncommit", closeStatementOnCommit()));
		setCommitOnNewStatement(sr.getBoolean("commitonnewstat", commitOnNewStatement()));
		setLoginTimeout(sr.getInt("logintimeout", getLoginTimeout()));
		setQueryTimeout(sr.getInt("querytimeout", getQueryTimeout()));
		setDriverLogFile(sr.get("driverlog", getDriverLogFile()));
		setTraceLevel(sr.getInt("tracelevel", getTraceLevel()));
		setReuseStatements(sr.getBoolean("reusestats", getReuseStatements()));
		// Only fromFile sets autoStart, and a configuration file without the key starts
		// automatically.
		autoStart = sr.getBoolean("autostart", true);
		
		System.setProperty("jdbc.drivers", sr.get("jdbc.drivers", System.getProperty("jdbc.drivers", "")));
	}
	
	/**
	 * Returns a <code>Connection</code> object based on the settings in <code>SettingsData</code>.<br>
	 * It also set the login timemout and calls <code>setDriver</code> with the name of the actual Class that the driver provided.<br>
	 * Thus <code>setDriver</code> can be reconstructed with the information provided (this information is used by <code>toPrefs</code>
	 * which writes out its preferences using the Java preferences scheme).
	 */
	public Connection getConnection() throws SQLException {
		// A negative value, such as the default -1, leaves DriverManager's global login timeout as
		// it was. Zero is passed through unchanged.
		if(getLoginTimeout() >= 0)
			DriverManager.setLoginTimeout(getLoginTimeout());
		Connection conn = DriverManager.getConnection(getURL(), getUserName(), getPassword());
		// The class name of the returned Connection is passed to setDriver, which also runs
		// Class.forName on it.
		setDriver(conn.getClass().getName());
		return conn;
	}
	
	private long lastTimeStamp = 0;
	/** 
	 * Record a trace line if <code>traceLevel</code> is greater than or equal to <code>level</code>.<br>
	 * If a trace destination has not yet been selected it is opened.<br>
	 * If the trace file cannot be opened then <code>System.out</code> is used instead.<br>
	 * If 30 seconds have passed since last trace line then a timestamp is recorded.<br>
	 */
	public void addTrace(int level, String s) {
		// Nothing is written while tracing is off (level 0) or when the requested level is above
		// the configured one.
		if(getTraceLevel() <= 0 || getTraceLevel() < level)
			return;
		
		if(traceDest == null) {
			try {
				// The file is opened lazily in the working directory and truncated on first use.
				// If it cannot be opened, standard output is used instead.
				traceDest = new PrintWriter(new FileWriter("fdbdatup.trc"));
			} catch(IOException ex) {
				traceDest = new PrintWriter(System.out);
			}
		}
		
		if(traceDest != null) {
			long time = System.currentTimeMillis();
			// A date line is written when more than 30 000 ms have passed since the last one. The
			// first trace always gets one because lastTimeStamp starts at 0.
			if(time - lastTimeStamp > 1000 * 30) {
				lastTimeStamp = time;
				traceDest.println((new java.util.Date()).toString());
			}
			traceDest.println(s);
			// Each line is flushed, so the trace is complete up to the last call even if the
			// process ends abruptly.
			traceDest.flush();
		}
	}
	
	/**
	 * Called before performing the unit-of-work to ensure a valid connection is present.<br>
	 * If the connection information is not valid, a <code>java.lang.IllegalArgumentException</code>
	 * is thrown describing the problem.<br>
	 * This method is provided as a quick way to test the connection information only.<br>
	 * It is not intended to be a complete test.<br>
	 */
	public void validate() throws IllegalArgumentException {
		// Only the URL must be non-empty. An empty user name or password passes, and only null is
		// rejected.
		if(StringUtils.isEmpty(getURL()) || getUserName() == null || getPassword() == null)
			throw new IllegalArgumentException("Invalid Connection information");
		
		if(getConnections() < 1)
			throw new IllegalArgumentException("Connections < 1 (" + getConnections() + ")");
		
		if(StringUtils.isEmpty(getProductSource()))
			throw new IllegalArgumentException("Product Source is empty.");
	}
}
