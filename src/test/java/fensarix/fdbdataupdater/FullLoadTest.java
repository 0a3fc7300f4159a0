/*
 * Runs full loads of the example product source into separate H2 databases and checks the rows,
 * the log report and the failure handling. It covers a directory and a zip of the same Latin-1
 * text. It also covers a malformed row or duplicate key, which must undo the whole single-commit
 * load, and a row count that disagrees with filecounts.dat.
 */
package fensarix.fdbdataupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FullLoadTest {

	/**
	 * Fixture.all's rendering after the example full load: the DBVERSION row, then MANUFACTURER
	 * and DRUG ordered by key, with SQL NULL printed as null (for example the empty fields of
	 * Vitamin C).
	 */
	static final String LOADED = "1|20240101|Current\n"
		+ "1|Acme Pharma|USA\n2|O'Brien Labs|Ireland\n3|Nordic Health|null\n"
		+ "1|Aspirin|1|3.99\n2|Paracetamol|2|2.49\n3|Amoxicillin|1|12.75\n4|Vitamin C|null|null";

	@TempDir
	Path dir;

	@Test
	void loadsEveryRowFromADirectoryAndReportsEachEntry() throws Exception {
		Path script = Fixture.script(dir, "full", "fromdir", 1, Fixture.copyExample("full", dir));
		DoAction act = Fixture.run(script);
		assertNull(act.getException());
		assertEquals(LOADED, Fixture.all("fromdir"));
		String log = Fixture.log(script);
		assertTrue(log.contains("Full Database Load"));
		// The script's default CommitMode=0 is reported as Batch Commit.
		assertTrue(log.contains("Commit Type: Batch Commit"));
		assertTrue(log.contains("Transaction Isolation: Read Committed"));
		// The report pads each entry to a fixed width: drug.txt, then 61 spaces, then its 4 rows;
		// changing the column layout breaks this pattern.
		assertTrue(log.matches("(?s).*\ndrug\\.txt {61}4\n.*"), log);
		assertTrue(log.contains("Full Load completed successfully."));
	}

	@Test
	void aZipAndADirectoryOfTheSameLatin1SourceLoadTheSameText() throws Exception {
		Path source = Fixture.copyExample("full", dir);
		Fixture.write(source.resolve("manufacturer.txt"), "1|Caf\u00e9ine SA|France\n");
		// filecounts.dat is rewritten so that the manufacturer count of 1 matches the single
		// Latin-1 row.
		Fixture.write(source.resolve("filecounts.dat"), "dbversion|DBVERSION|1\nmanufacturer|MANUFACTURER|1\ndrug|DRUG|4\n");
		Path zip = Fixture.zip(source, dir.resolve("full.zip"));
		assertNull(Fixture.run(Fixture.script(dir, "zip", "fromzip", 1, zip)).getException());
		assertNull(Fixture.run(Fixture.script(dir, "dir", "latin1dir", 1, source)).getException());
		assertEquals("1|Caf\u00e9ine SA|France", Fixture.rows("fromzip", "SELECT * FROM MANUFACTURER"));
		assertEquals("1|Caf\u00e9ine SA|France", Fixture.rows("latin1dir", "SELECT * FROM MANUFACTURER"));
	}

	@Test
	void aBadRowOrADuplicateKeyInTheLastEntryEndsTheLoadAndSingleCommitLeavesNothing() throws Exception {
		// Row 2 of drug.txt lacks its price field; manufacturer.txt repeats key 2.
		String[][] cases = {
			{"DRUG", "drug.txt", "1|Aspirin|1|3.99\n2|Paracetamol|2\n3|Amoxicillin|1|12.75\n4|Vitamin C||\n"},
			{"MANUFACTURER", "manufacturer.txt", "1|Acme Pharma|USA\n2|O'Brien Labs|Ireland\n2|Nordic Health|\n"},
		};
		for (String[] c : cases) {
			Path source = Fixture.copyExample("full", Files.createDirectories(dir.resolve(c[0])));
			Fixture.write(source.resolve(c[1]), c[2]);
			// Each case gets its own source folder and database, and CommitMode=1 runs the whole
			// load as one transaction.
			Path script = Fixture.script(dir, c[0], "bad" + c[0], 1, source, "CommitMode=1");
			DoAction act = Fixture.run(script);
			assertNotNull(act.getException(), c[1]);
			assertTrue(Fixture.log(script).contains("Load failed!"), c[1]);
			assertEquals("", Fixture.rows("bad" + c[0], "SELECT * FROM " + c[0]), c[1]);
			// DBVERSION being empty too shows that rows from the other entries were rolled back
			// along with the failing one.
			assertEquals("", Fixture.rows("bad" + c[0], "SELECT * FROM DBVERSION"), c[1]);
		}
	}

	@Test
	void aRowCountThatDiffersFromFilecountsFailsEvenOnTheLastEntry() throws Exception {
		Path source = Fixture.copyExample("full", dir);
		// MANUFACTURER is declared with 4 rows while the source holds 3.
		Fixture.write(source.resolve("filecounts.dat"), "dbversion|DBVERSION|1\nmanufacturer|MANUFACTURER|4\ndrug|DRUG|4\n");
		Path script = Fixture.script(dir, "count", "badcount", 1, source);
		DoAction act = Fixture.run(script);
		assertNotNull(act.getException());
		assertTrue(act.getException().getMessage().contains("Expected to insert 4 row(s); inserted 3"));
		assertTrue(Fixture.log(script).contains("Load failed!"));
	}
}
