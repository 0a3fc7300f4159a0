/*
 * Runs the full load and then the update under each commit, statement and connection setting, each
 * in its own database, and requires every mode to end with the same rows.
 */
package fensarix.fdbdataupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModesTest {

	@TempDir
	Path dir;

	@Test
	void everyCommitAndStatementModeReachesTheSameRows() throws Exception {
		Path full = Fixture.copyExample("full", dir);
		Path update = Fixture.copyExample("update", dir);
		// A quoted empty string is stored as NULL in every statement mode.
		Fixture.write(update.resolve("manufacturer.upd"),
			"H|MANUFACTURER|2|1|0\nP|MANUFACTURER|1\nA|4|'Sun''s Remedies'|'India'\nA|5|'Blank Co'|''\nC|3|3|''\n");
		// The expected rows derive from UPDATED: manufacturer 3 gets null in place of Norway, and
		// the added row 5 for Blank Co has a null country.
		String updated = IncrementalTest.UPDATED.replace("Norway\n4|Sun's Remedies|India\n",
			"null\n4|Sun's Remedies|India\n5|Blank Co|null\n");
		String[][] modes = {
			{"CommitMode=0", "commitintconn=2"},
			{"CommitMode=1"},
			{"CommitMode=2"},
			{"CommitMode=Auto Commit", "usepreparedstatements=0"},
			{"usehybridps=1"},
			{"reusestats=0", "closestatoncommit=1", "commitonnewstat=1", "commitintconn=2", "querytimeout=5000"},
			{"DatabaseConnections=3", "avoiddeadlock=1", "commitintconn=2"},
		};
		for (int i = 0; i < modes.length; i++) {
			String db = "mode" + i;
			String mode = String.join(", ", modes[i]);
			// Each mode's lines follow the script defaults and so override them; the joined mode
			// text labels any failure.
			assertNull(Fixture.run(Fixture.script(dir, "full", db, 1, full, modes[i])).getException(), mode);
			assertEquals(FullLoadTest.LOADED, Fixture.all(db), mode);
			assertNull(Fixture.run(Fixture.script(dir, "update", db, 0, update, modes[i])).getException(), mode);
			assertEquals(updated, Fixture.all(db), mode);
		}
	}
}
