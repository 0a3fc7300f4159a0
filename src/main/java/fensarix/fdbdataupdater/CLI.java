/*
 * Entry point: loads settings from the script file named by the first argument, traces the
 * settings header lines, builds a logger, then runs either a full load or an incremental update on
 * the calling thread. Any exception the action recorded is rethrown, so one catch block handles
 * every failure. The exit code is 0 on success and -1 on a missing argument or any failure.
 */
package fensarix.fdbdataupdater;

import fensarix.utils.Logger;
import fensarix.utils.SimpleLoggerAscii;

import java.io.File;

public class CLI {

	public static void main(String[] args) {

		if (args.length < 1) {
			System.err.println("FDBDataUpdater");
			System.err.println("Version " + CLI.class.getPackage().getImplementationVersion());
			System.err.println("Invalid Argument Count: " + args.length);
			System.err.println("Usage: <program name> <scriptfile>");
			System.exit(-1);
		}

		System.gc();
		
		DoAction act = null;
		Logger logger = null;
		try {
			//initialize settings
			SettingsData.getInstance().fromFile(new File(args[0]), args);
			String[] data = SettingsData.getInstance().headLines();
			for (int i = 0; i < data.length; i++) {
				SettingsData.getInstance().addTrace(1, data[i]);
				// Clearing each entry after tracing it drops the array's reference to that header
				// string.
				data[i] = null;
			}

			//initialize logger
			logger = new SimpleLoggerAscii(SettingsData.getInstance().getLogFileFile());

			if (SettingsData.getInstance().getActionType() == SettingsData.ACTIONTYPE_FULL) {
				//full load
				SettingsData.getInstance().addTrace(1, "Starting Full Load...");
				act = new DoFullLoad(new NullStatus(), logger);

			} else {
				//incremental update
				SettingsData.getInstance().addTrace(1, "Starting Incremental Update...");
				act = new DoIncremental(new NullStatus(), logger);
			}

			SettingsData.getInstance().addTrace(1, "Running...");

			act.run();

			SettingsData.getInstance().addTrace(1, "Completed.");

			//rethrow any exception the action recorded
			if (act.getException() != null)
				throw act.getException();

		} catch(Exception ex) {
			ex.printStackTrace();
			// Only a failure raised before an action was created is ended through the logger here.
			if (logger != null && act == null) {
				try {
					logger.doEnd("Initialization Failure!", ex);
				} catch (Exception ex2) {
				}//give up, continue to exit
			}
			SettingsData.getInstance().addTrace(1, "Failed with \"" + ex + "\".");
			System.exit(-1);
		}

		System.exit(0);
	}
}
