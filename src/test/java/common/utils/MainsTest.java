/*
 * Runs the ArmsTimeZone and Sleep mains in separate JVMs and checks the output each writes to
 * process.out. It also opens the server finder dialog on the Swing thread and checks that Select
 * is enabled for an application entry but not for the server above it.
 */
package common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Gui.field;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.Test;

import net.nornera.starter.NStarterFinderDialog;
import testsupport.Gui;
import testsupport.Processes;

/** The small mains: time-zone names, Sleep, the server finder with its demo tree. */
public class MainsTest {

	@Test
	public void timeZoneAndSleepMains() throws Exception {
		File work = new File("mains");
		// The child JVM's output goes to process.out in the work folder; its last line must match
		// the same lookup done in this JVM.
		Process tz = Processes.java(work, null, "common.utils.ArmsTimeZone", "CET");
		assertTrue(tz.waitFor(30, TimeUnit.SECONDS));
		String out = Processes.read(new File(work, "process.out")).trim();
		assertEquals(ArmsTimeZone.getUnixNameForNorneraName("CET"), out.substring(out.lastIndexOf('\n') + 1));

		long start = System.currentTimeMillis();
		// The elapsed time includes JVM start-up, so only a lower bound of 1500 ms is checked.
		Process sleep = Processes.java(work, null, "support.starter.Sleep", "1500");
		assertTrue(sleep.waitFor(30, TimeUnit.SECONDS));
		assertTrue(System.currentTimeMillis() - start >= 1500);
		assertTrue(Processes.read(new File(work, "process.out")).contains("Waiting 1500ms"));
	}

	@Test
	public void finderSelectsOnlyApplicationEntries() throws Exception {
		// Built on the event thread; its private tree and button are then read by reflection
		// through Gui.field.
		NStarterFinderDialog finder = Gui.onEdt(() -> new NStarterFinderDialog(null));
		JTree tree = field(finder, "fServersTree");
		JButton select = field(finder, "fSelectButton");
		// The tree fills in the background, so the test waits up to 15 seconds for a root.
		Gui.waitFor(() -> Gui.onEdt(() -> tree.getModel().getRoot() != null), 15000);
		Object server = tree.getModel().getRoot();
		Gui.run(() -> tree.setSelectionPath(new TreePath(new Object[] { server })));
		// Selecting the server node leaves Select disabled; selecting its first child enables it.
		assertFalse(Gui.onEdt(select::isEnabled));
		Object app = tree.getModel().getChild(server, 0);
		Gui.run(() -> tree.setSelectionPath(new TreePath(new Object[] { server, app })));
		assertTrue(Gui.onEdt(select::isEnabled));
		Gui.run(finder::dispose);
	}
}
