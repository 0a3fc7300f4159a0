/*
 * Runs full loads and incremental updates the way a calling program would, each on its own thread,
 * while a recording status collects the callbacks. The tests check the order of those callbacks,
 * the stored exception, the log text and the resulting rows. An abort sent before the thread
 * starts, or from inside a status callback, must end the action without keeping any of the update.
 */
package fensarix.fdbdataupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An action run by a calling program, as DoAction's javadoc describes. */
class ActionTest {

	@TempDir
	Path dir;

	/** Records the calls it receives; runs a hook on the first table value. */
	static class Recorder extends NullStatus {
		/**
		 * Synchronized because callbacks arrive on the action's thread while the test thread reads
		 * the list.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<>());
		Consumer<String> onTable = s -> {};
		Exception aborted;

		public void setMaxValue(int val) { calls.add("setMaxValue " + val); }
		public void doStart() { calls.add("doStart"); }
		public void doFinish() { calls.add("doFinish"); }
		public void doAbort(Exception ex) { aborted = ex; calls.add("doAbort"); }
		public void setTableValue(String value, int row, int col) {
			calls.add("setTableValue " + value);
			onTable.accept(value);
			// The hook resets to a no-op after its first call, so an abort set through it fires
			// only on the first table value.
			onTable = s -> {};
		}
	}

	/** Starts the action on a thread, polls isRunning until it turns false, then waits for the thread. */
	static void runOnThread(DoAction act) throws InterruptedException {
		Thread t = new Thread(act);
		t.start();
		while (act.isRunning())
			Thread.sleep(5);
		// The join caps the wait at 30 seconds even if the poll loop saw isRunning false before
		// the action started; a thread still alive then fails the test.
		t.join(30000);
		assertFalse(t.isAlive());
		assertFalse(act.isRunning());
	}

	@Test
	void aCallerWatchesAFullLoadThroughItsStatus() throws Exception {
		Recorder status = new Recorder();
		DoAction act = Fixture.build(Fixture.script(dir, "full", "watched", 1, Fixture.copyExample("full", dir)), status);
		runOnThread(act);
		assertNull(act.getException());
		// The maximum must come before doStart, and doFinish must be the last call; the drug entry
		// and a count of 4 fall somewhere between.
		assertEquals("setMaxValue 8", status.calls.get(0));
		assertEquals("doStart", status.calls.get(1));
		assertTrue(status.calls.contains("setTableValue drug.txt"));
		assertTrue(status.calls.contains("setTableValue Records Processed: 4"));
		assertEquals("doFinish", status.calls.get(status.calls.size() - 1));
		assertEquals(FullLoadTest.LOADED, Fixture.all("watched"));
	}

	@Test
	void abortBeforeOrWhileAnActionRunsEndsIt() throws Exception {
		Path full = Fixture.copyExample("full", dir);
		Exception stop = new Exception("stopped by the caller");

		Recorder status = new Recorder();
		Path script = Fixture.script(dir, "before", "abortbefore", 1, full);
		DoAction act = Fixture.build(script, status);
		// Abort is sent before the thread starts, and the same exception object must come back
		// from the action and reach doAbort.
		act.abort(stop);
		runOnThread(act);
		assertSame(stop, act.getException());
		assertSame(stop, status.aborted);
		assertTrue(Fixture.log(script).contains("Load failed!"));

		Fixture.run(Fixture.script(dir, "full", "abortwhile", 1, full));
		Recorder running = new Recorder();
		script = Fixture.script(dir, "while", "abortwhile", 0, Fixture.copyExample("update", dir));
		DoAction update = Fixture.build(script, running);
		// The hook aborts the update at its first table value.
		running.onTable = s -> update.abort(stop);
		runOnThread(update);
		assertSame(stop, update.getException());
		assertTrue(running.calls.contains("doAbort"));
		assertFalse(running.calls.contains("doFinish"));
		assertTrue(Fixture.log(script).contains("Update failed!"));
		// Rows still matching the full load show that nothing from the aborted update was kept.
		assertEquals(FullLoadTest.LOADED, Fixture.all("abortwhile"));
	}
}
