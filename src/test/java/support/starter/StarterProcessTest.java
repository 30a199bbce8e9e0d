/*
 * Starts NorneRaStarter as separate processes in one home folder. The first start gets server and
 * port options, which must appear in conf182.txt as the last connection. A second start while the
 * first runs must exit with 1 after telling the running one to show itself. A third start after
 * the first has ended checks that the earlier log is kept as starter.log.old.
 */
package support.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import testsupport.Gui;
import testsupport.Processes;

/** The starter started as a user starts it: command line, one instance, its log. */
public class StarterProcessTest {

	@Test
	public void commandLineServerOneInstanceAndLogRotation() throws Exception {
		File work = new File("starter-process");
		Gui.deleteTree(work);
		File home = new File(work, "home");
		File root = new File(home, "norneraLibs");
		File log = new File(root, "logs/starter_logs/starter.log");

		Process first = Processes.java(work, home, "support.starter.NorneRaStarter", "-Server=192.0.2.9", "-Port", "8090");
		try {
			// Both waits make sure the first instance is fully up before the second start.
			Gui.waitFor(() -> Processes.read(new File(root, "conf182.txt")).contains("LAST_CONNECTION=192.0.2.9:8090,admin"), 30000);
			Gui.waitFor(() -> Processes.read(log).contains("GUI creation done"), 30000);

			Process second = Processes.java(work, home, "support.starter.NorneRaStarter");
			assertTrue(second.waitFor(30, TimeUnit.SECONDS));
			// Exit value 1 plus the log line show that the second start handed over to the first,
			// which stays alive.
			assertEquals(1, second.exitValue());
			Gui.waitFor(() -> Processes.read(log).contains("new instance invoked to show me up"), 10000);
			assertTrue(first.isAlive());
		} finally {
			first.destroy();
			first.waitFor(10, TimeUnit.SECONDS);
		}

		// the next start keeps the previous log as starter.log.old
		Process again = Processes.java(work, home, "support.starter.NorneRaStarter");
		try {
			// Waits for both the rotated file and the new log's "GUI creation done", so the old
			// log is complete when it is read; it still holds the first run's server.
			Gui.waitFor(() -> new File(log.getPath() + ".old").exists() && Processes.read(log).contains("GUI creation done"), 30000);
			assertTrue(Processes.read(new File(log.getPath() + ".old")).contains("192.0.2.9"));
		} finally {
			again.destroy();
			again.waitFor(10, TimeUnit.SECONDS);
		}
	}
}
