/*
 * Runs the command-line entry point in a separate JVM whose working directory is the temporary
 * folder, and captures its exit code and merged console output. The tests check the usage and
 * error exits and a successful run's log. They also check that a traced run writes its trace file
 * and its JDBC driver log into that working directory.
 */
package fensarix.fdbdataupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CLI.main in a child JVM, so that its System.exit and working directory can be seen. */
class CLITest {

	@TempDir
	Path dir;

	private String output;

	private int cli(String... args) throws Exception {
		// The child uses this JVM's java binary and the test class path, taking the surefire
		// property when it is set and java.class.path otherwise.
		List<String> cmd = new ArrayList<>(Arrays.asList(
			Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
			System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
			CLI.class.getName()));
		cmd.addAll(Arrays.asList(args));
		File out = dir.resolve("out.txt").toFile();
		// Standard error is merged into out.txt, so output holds both streams once the child has
		// exited.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
			.redirectOutput(out).start();
		int rc = p.waitFor();
		output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		return rc;
	}

	@Test
	void exitsWithUsageOrTheReasonOnFailureAndZeroOnSuccess() throws Exception {
		// With no arguments the program prints its version and usage and exits with 255.
		assertEquals(255, cli());
		assertTrue(output.contains("Version "), output);
		assertTrue(output.contains("Usage: <program name> <scriptfile>"), output);

		Path full = Fixture.copyExample("full", dir);
		// Extra lines follow the defaults and override them, so URL= empties the connection URL;
		// each invalid script exits with 255 and prints its own reason.
		assertEquals(255, cli(Fixture.script(dir, "nourl", "cli", 1, full, "URL=").toString()));
		assertTrue(output.contains("Invalid Connection information"), output);
		assertEquals(255, cli(Fixture.script(dir, "nosource", "cli", 1, full, "Location=").toString()));
		assertTrue(output.contains("Product Source is empty."), output);

		assertEquals(0, cli(Fixture.script(dir, "good", "cli", 1, full).toString()));
		assertTrue(Fixture.log(dir.resolve("good.scr")).contains("Full Load completed successfully."));
	}

	@Test
	void aRunLeavesItsTraceFileAndDriverLogWhenAsked() throws Exception {
		Path script = Fixture.script(dir, "traced", "trace", 1, Fixture.copyExample("full", dir),
			"tracelevel=2", "driverlog=driver.log");
		assertEquals(0, cli(script.toString()));
		// fdbdatup.trc and the relative driver.log both land in dir because dir is the child's
		// working directory.
		String trace = new String(Files.readAllBytes(dir.resolve("fdbdatup.trc")), StandardCharsets.UTF_8);
		assertTrue(trace.contains("Starting Full Load..."), trace);
		assertTrue(trace.contains("insert into DRUG (DRUG_ID, DRUG_NAME, MFR_ID, PRICE) values (?, ?, ?, ?)"), trace);
		assertTrue(trace.contains("Inserted 4 to table \"DRUG\"."), trace);
		// The newline pins MANUFACTURER as the entry reported just before Completed.
		assertTrue(trace.contains("Inserted 3 to table \"MANUFACTURER\".\nCompleted."), trace);
		String driverLog = new String(Files.readAllBytes(dir.resolve("driver.log")), StandardCharsets.UTF_8);
		assertTrue(driverLog.contains("DriverManager.getConnection(\"jdbc:h2:mem:trace"), driverLog);
		String log = Fixture.log(script);
		assertTrue(log.contains("JDBC Driver Log: \"driver.log\"") && log.contains("Trace Level: 2"), log);
		assertTrue(log.contains("Full Load completed successfully."), log);
	}
}
