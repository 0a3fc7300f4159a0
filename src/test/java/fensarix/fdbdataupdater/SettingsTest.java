/*
 * Checks how SettingsData reads a script file, and how it saves and restores its settings through
 * Java preferences. The settings object is a shared singleton, so each read changes only the keys
 * its text names. All other keys carry over from earlier reads.
 */
package fensarix.fdbdataupdater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

	@TempDir
	Path dir;

	private final SettingsData sd = SettingsData.getInstance();

	/**
	 * Writes the text to s.scr and passes the script path as argument 0, so $1 in the text refers
	 * to the first extra argument.
	 */
	private void read(String text, String... args) throws Exception {
		Path script = dir.resolve("s.scr");
		Files.write(script, text.getBytes(StandardCharsets.UTF_8));
		String[] all = new String[args.length + 1];
		all[0] = script.toString();
		System.arraycopy(args, 0, all, 1, args.length);
		sd.fromFile(script.toFile(), all);
	}

	@Test
	void aScriptTakesArgumentsTheDateQuotesCommentsSpacesAndAnyCase() throws Exception {
		// $12 is read as the twelfth argument, ARG12, and not as $1 followed by 2. The REM line is
		// skipped, so LOADTYPE=1 decides the load type. The quoted LogFile keeps $1 unexpanded.
		read("# a comment\nREM LoadType=0\nurl=jdbc:h2:mem:$1\nLocation=$2/$DATE\nLOADTYPE=1\n"
			+ "LogFile=\"$1.log\"\nUID = user$12\ncommitmode=2\nusepreparedstatements=No\nusehybridps=yes\n"
			+ "avoiddeadlock=7\nreusestats=F\n", "db", "src", "x", "y", "z", "a", "b", "c", "d", "e", "f", "ARG12");
		assertEquals("jdbc:h2:mem:db", sd.getURL());
		// $DATE expands to today's date in yyyyMMdd form.
		assertEquals("src/" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), sd.getProductSource());
		assertEquals(SettingsData.ACTIONTYPE_FULL, sd.getActionType());
		assertEquals("$1.log", sd.getLogFile());
		assertEquals("userARG12", sd.getUserName());
		// CommitMode=2 selects auto commit; No and F read as false, and yes and 7 read as true.
		assertSame(EnumCommitType.enuAutoCommit, sd.getCommitType());
		assertEquals(false, sd.usePreparedStatements());
		assertEquals(true, sd.useHybridPS());
		assertEquals(true, sd.getAvoidDeadlock());
		assertEquals(false, sd.getReuseStatements());

		read("CommitMode=1\n");
		assertSame(EnumCommitType.enuSingleTransaction, sd.getCommitType());
		read("CommitMode=batch commit\n");
		assertSame(EnumCommitType.enuBatch, sd.getCommitType());
		// A value of 0 gives batch commit, and LoadType=0 selects the incremental action.
		read("CommitMode=0\nLoadType=0\n");
		assertSame(EnumCommitType.enuBatch, sd.getCommitType());
		assertEquals(SettingsData.ACTIONTYPE_INCREMENTAL, sd.getActionType());
	}

	@Test
	void thePreferencesKeepTheSettings() throws Exception {
		// A fresh node for each run keeps repeated runs apart, and finally removes it.
		Preferences root = Preferences.userRoot().node("fdbdataupdater-test-" + System.nanoTime());
		try {
			read("Driver=org.h2.Driver\nURL=jdbc:h2:mem:prefs\nUID=sa\nPWD=secret\nDatabaseConnections=3\n"
				+ "CommitMode=0\nLoadType=1\nLocation=src\nLogFile=out.log\ncommitintconn=250\n"
				+ "avoiddeadlock=1\nusepreparedstatements=0\nusehybridps=1\nstatsperconnfull=5\n"
				+ "statsperconninc=6\nclosestatoncommit=1\ncommitonnewstat=1\nlogintimeout=7\n"
				+ "querytimeout=8000\ndriverlog=" + dir.resolve("driver.log") + "\ntracelevel=2\nreusestats=1\n");
			String[] before = sd.headLines();
			sd.toPrefs(root, "settings");
			EnumCommitType.enuSingleTransaction.toPreferences(root, "commit");

			// The second script overwrites every key, so only fromPrefs can bring back the first
			// values.
			read("Driver=java.lang.Object\nURL=jdbc:other\nUID=u\nPWD=p\nDatabaseConnections=1\nCommitMode=1\nLoadType=0\n"
				+ "Location=other\nLogFile=other.log\ncommitintconn=9\navoiddeadlock=0\nusepreparedstatements=1\n"
				+ "usehybridps=0\nstatsperconnfull=1\nstatsperconninc=1\nclosestatoncommit=0\ncommitonnewstat=0\n"
				+ "logintimeout=1\nquerytimeout=1\ndriverlog=\ntracelevel=0\nreusestats=0\n");
			sd.fromPrefs(root, "settings");

			assertArrayEquals(before, sd.headLines());
			assertEquals("secret", sd.getPassword());
			assertEquals(5, sd.getStatementsPerConnFull());
			assertEquals(6, sd.getStatementsPerConnInc());
			// The password and the statement counts are checked on their own, next to the
			// headLines comparison.
			assertSame(EnumCommitType.enuSingleTransaction, EnumCommitType.fromPreferences(root, "commit"));
		} finally {
			// The singleton keeps the driver log path restored from the preferences, so it is
			// reset here before later tests read settings.
			sd.setDriverLogFile("");
			root.removeNode();
		}
	}
}
