/*
 * Full-loads the example into an H2 database, then applies the example incremental update and
 * checks the rows, the version check and the failure paths. A second run of the same update must
 * be refused. A delete of a missing key, or header counts that disagree with the file, must fail.
 * A failure under single commit must leave the full-load rows untouched.
 */
package fensarix.fdbdataupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IncrementalTest {

	/**
	 * Fixture.all's rendering once the example update is applied to LOADED: the version advances,
	 * manufacturer 3 gains a country and 4 is added, drugs 1 and 2 change, 3 is gone, and 5 and 6
	 * are added.
	 */
	static final String UPDATED = "1|20240201|Current\n"
		+ "1|Acme Pharma|USA\n2|O'Brien Labs|Ireland\n3|Nordic Health|Norway\n4|Sun's Remedies|India\n"
		+ "1|Aspirin|1|4.25\n2|Paracetamol 500|3|2.49\n4|Vitamin C|null|null\n5|Ibuprofen|4|4.50\n"
		+ "6|Cetirizine|null|null";

	@TempDir
	Path dir;

	/** Full-loads the example into DB and returns a copy of the example update. */
	private Path loaded(String db) throws Exception {
		// copyExample copies without replacing existing files, so this helper can run only once
		// per test directory.
		assertNull(Fixture.run(Fixture.script(dir, "full", db, 1, Fixture.copyExample("full", dir))).getException());
		return Fixture.copyExample("update", dir);
	}

	@Test
	void appliesTheUpdateOnceAndTheVersionCheckRefusesItAgain() throws Exception {
		Path script = Fixture.script(dir, "update", "inc", 0, loaded("inc"));
		assertNull(Fixture.run(script).getException());
		assertEquals(UPDATED, Fixture.all("inc"));
		String log = Fixture.log(script);
		assertTrue(log.contains("Database Version: \"20240101\""));
		// The drug.upd line carries four counts, 2, 2, 1 and 5, each at a fixed column.
		assertTrue(log.matches("(?s).*\ndrug\\.upd {36}2 {9}2 {9}1 {9}5\n.*"), log);
		assertTrue(log.contains("Update completed successfully."));

		// On the second run the failure is thrown out of run instead of being kept in
		// getException, and the rows stay as the first run left them.
		Exception ex = assertThrows(Exception.class, () -> Fixture.run(script));
		assertTrue(ex.getMessage().contains("Expected Database Version to be \"20240101\"; but is \"20240201\""));
		assertTrue(Fixture.log(script).contains("Incremental Update failed to initialize."));
		assertEquals(UPDATED, Fixture.all("inc"));
	}

	@Test
	void aVersionRecordWithoutChecksRunsTheUpdate() throws Exception {
		Path source = loaded("nocheck");
		Fixture.write(source.resolve("fdbupdcontrol.dat"), "V|DBVERSION|20240201\nP|DBVERSION|1\nE|1|2|'20240201'\n");
		Path script = Fixture.script(dir, "update", "nocheck", 0, source);
		assertNull(Fixture.run(script).getException());
		assertEquals(UPDATED, Fixture.all("nocheck"));
		assertFalse(Fixture.log(script).contains("Database Version:"));
	}

	@Test
	void aDeleteOfAMissingKeyFailsAndSingleCommitLeavesTheDatabaseAsItWas() throws Exception {
		Path source = loaded("missing");
		// No loaded manufacturer row has key 9.
		Fixture.write(source.resolve("manufacturer.upd"), "H|MANUFACTURER|0|0|1\nP|MANUFACTURER|1\nD|9\n");
		// CommitMode=1 puts the update in one transaction, so the failure leaves only the
		// full-load rows.
		Path script = Fixture.script(dir, "update", "missing", 0, source, "CommitMode=1");
		DoAction act = Fixture.run(script);
		assertNotNull(act.getException());
		assertTrue(Fixture.log(script).contains("Update failed!"));
		assertEquals(FullLoadTest.LOADED, Fixture.all("missing"));
	}

	@Test
	void countsThatDifferFromTheHeaderFailEvenOnTheLastEntry() throws Exception {
		Path source = loaded("hcount");
		// The file holds a single C line while the header leads the check to expect 2 updates, so
		// the count check fails on this entry.
		Fixture.write(source.resolve("manufacturer.upd"), "H|MANUFACTURER|1|2|0\nP|MANUFACTURER|1\nA|4|'Sun''s Remedies'|'India'\nC|3|3|'Norway'\n");
		Path script = Fixture.script(dir, "update", "hcount", 0, source);
		DoAction act = Fixture.run(script);
		assertNotNull(act.getException());
		assertTrue(act.getException().getMessage().contains("Expected to update 2 row(s); updated 1"));
		assertTrue(Fixture.log(script).contains("Update failed!"));
	}
}
