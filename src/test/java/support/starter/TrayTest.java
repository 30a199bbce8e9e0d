/*
 * Runs one NorneRaStarter inside the test JVM, started through its private init and connectTo
 * methods, and works its tray menu. NAME_ASCENDING with the letter prefixes fixes the test order,
 * and each test relies on what the one before left behind. Setup makes one client session, b adds
 * a second, d counts both, and e exits and ends them. A security manager turns the starter's exit
 * into an exception so the JVM stays up, and stop ends the client tasks it leaves.
 */
package support.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Gui.field;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import net.nornera.starter.NStarterDialog;
import net.nornera.starter.NStarterSessionInfoDialog;
import standin.StandInServer;
import testsupport.Gui;
import testsupport.Processes;
import testsupport.Sessions;

/**
 * The tray menu of a running starter (needs a desktop tray, such as trayer under Xvfb). The
 * starter runs in this JVM, so its exit is stopped here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrayTest {
	/**
	 * Shared by every test: one server and one starter for the whole class.
	 */
	private static StandInServer sServer;
	private static NorneRaStarter sStarter;
	private static File sExtra = new File("starter_extra_params.properties");

	private static Process sTrayer;

	@BeforeClass
	public static void startSession() throws Exception {
		// a tray of its own in case the display's has gone (a second trayer just ends)
		try {
			// Output goes to trayer.out; the pause gives the tray time to appear before the
			// starter adds its icon.
			sTrayer = new ProcessBuilder("trayer").redirectErrorStream(true).redirectOutput(new File("trayer.out")).start();
			Thread.sleep(1000);
		} catch (java.io.IOException e) {
			// no trayer here: the display's own tray is used
		}
		// Allows every permission check but throws in checkExit, so the starter's System.exit
		// surfaces as a SecurityException instead of ending the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("the starter exits with " + status);
			}
		});
		File files = new File("tray-files");
		Gui.deleteTree(files);
		sServer = new StandInServer(files, "4.0.0.158.466", "2.103");
		int port = sServer.startHttp("127.0.0.1", 0);
		File root = new File(NorneRaStarter.getInstallDirManager().getStarterInstallRoot());
		// Removes conf182.txt and the logs from the starter's real install root so that earlier
		// runs leave no last connections or session log folders; S2 in test b then belongs to the
		// second session started here.
		new File(root, "conf182.txt").delete();
		Gui.deleteTree(new File(root, "logs"));
		Sessions.write(root, "office", "127.0.0.1:" + port, "anna", "secret", null, 1);
		// This file is read from the current folder and deleted in stop.
		Files.write(sExtra.toPath(), "runMillis=60000\n".getBytes());

		sStarter = new NorneRaStarter();
		// init is private, so it is invoked by reflection with -MemInfo as its only argument.
		Method init = NorneRaStarter.class.getDeclaredMethod("init", String[].class);
		init.setAccessible(true);
		init.invoke(sStarter, (Object) new String[] { "-MemInfo" });
		NStarterDialog dialog = sStarter.fDialog;
		Method connect = NStarterDialog.class.getDeclaredMethod("connectTo", boolean.class);
		connect.setAccessible(true);
		// Selects the office section on the event thread before connecting.
		Gui.run(() -> dialog.setConfigurationSelected("office"));
		// connectTo runs on its own thread; setup waits for its effect below instead of for the
		// call.
		new Thread(() -> {
			try {
				connect.invoke(dialog, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		// Ready when the tray icon exists and exactly one task has a running client process.
		Gui.waitFor(() -> sStarter.fSystemTray != null && field(sStarter.fSystemTray, "fTrayIcon") != null
				&& sStarter.fTaskManager.getTaskCount() == 1
				&& sStarter.fTaskManager.getTask(0).getSession().getProcess() != null, 60000);
	}

	@AfterClass
	public static void stop() throws Exception {
		// the client tasks restart an ended client (the starter's exit is stopped here): end them
		// before the next test class uses the same home folder
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!(t instanceof NorneRaStarter.ClientTask))
				continue;
			Process client;
			// Reads the task's process again on each round because a restart replaces it, and
			// destroys it until the task thread ends.
			while (t.isAlive()) {
				if ((client = ((NorneRaStarter.ClientTask) t).getSession().getProcess()) != null)
					client.destroy();
				t.join(200);
			}
		}
		if (sTrayer != null)
			sTrayer.destroy();
		sExtra.delete();
		sServer.stop();
		// Removes the security manager so later classes can exit normally.
		System.setSecurityManager(null);
	}

	/**
	 * Searches only the popup's direct items by exact text; the AssertionError names the missing
	 * one.
	 */
	private static JMenuItem item(String text) throws Exception {
		JPopupMenu popup = field(sStarter.fSystemTray, "fPopup");
		for (Component c : popup.getComponents())
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
				return (JMenuItem) c;
		throw new AssertionError("no menu item " + text);
	}

	/**
	 * Counts the showing windows of the given type.
	 */
	private static int showing(Class<?> type) {
		int n = 0;
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				n++;
		return n;
	}

	@Test
	public void a_activeSessionShowsItsInfoOnce() throws Exception {
		JMenu active = field(sStarter.fSystemTray, "fActiveSessionsMenu");
		JMenuItem session = Gui.onEdt(() -> active.getItem(0));
		assertTrue(session.getText().startsWith("anna@127.0.0.1:"));
		Gui.run(session::doClick);
		Gui.waitFor(() -> showing(NStarterSessionInfoDialog.class) == 1, 5000);
		// A second click on the same session must not open another info dialog; 300 ms later there
		// is still one.
		Gui.run(session::doClick);
		Thread.sleep(300);
		assertEquals(1, showing(NStarterSessionInfoDialog.class));
		NStarterSessionInfoDialog info = null;
		for (Window w : Window.getWindows())
			if (w instanceof NStarterSessionInfoDialog && w.isShowing())
				info = (NStarterSessionInfoDialog) w;
		String text = info.getInfoText();
		assertTrue(text, text.contains("office") && text.contains("user=anna") && text.contains("iniSection=office"));
		// The info text shows the user but not the password.
		assertFalse(text.contains("pwd="));
		NStarterSessionInfoDialog shown = info;
		JTextArea output = field(info, "fOutputArea");
		assertTrue(Gui.onEdt(output::getText).contains("applet.top_panel") || Gui.onEdt(output::getText).contains("awidth="));
		Gui.run(shown::dispose);
		// Disposing clears the session's info-showing flag, so its info can be shown again.
		assertFalse(sStarter.fTaskManager.getTask(0).getSession().getInfoIsShowing());
	}

	@Test
	public void b_quickConnectStartsASecondSession() throws Exception {
		JMenu quick = field(sStarter.fSystemTray, "fPreviousConnectionsMenu");
		JMenuItem first = Gui.onEdt(() -> quick.getItem(0));
		// Clicked on its own thread because the connect it starts may block; S2 is the second
		// session's log folder.
		new Thread(first::doClick).start();
		File args = new File(NorneRaStarter.getInstallDirManager().getStarterLogRoot(), "S2/arguments.txt");
		Gui.waitFor(args::exists, 60000);
		assertTrue(Processes.read(args).contains("usesecureconnection=false"));
		// The new session becomes the second task.
		Gui.waitFor(() -> sStarter.fTaskManager.getTaskCount() == 2, 10000);
	}

	@Test
	public void c_openStarterDialogShowsTheWindow() throws Exception {
		// Hidden first, so that showing afterwards proves the menu item opened it.
		Gui.run(() -> sStarter.fDialog.setVisible(false));
		JMenuItem open = item("Open Starter dialog");
		Gui.run(open::doClick);
		Gui.waitFor(() -> sStarter.fDialog.isShowing(), 5000);
	}

	@Test
	public void d_memoryInfoShowsCurrentFigures() throws Exception {
		Gui.run(item("Memory Usage Info")::doClick);
		Gui.waitFor(() -> sStarter.fMemInfoDialog.isShowing(), 5000);
		String text = Gui.onEdt(() -> ((JTextArea) field(sStarter.fMemInfoDialog, "fInfoArea")).getText());
		// Two sessions: the one from setup and the one from quick connect.
		assertTrue(text, text.contains("Running sessions: 2") && text.contains("Max heap:"));
		Gui.run(() -> sStarter.fMemInfoDialog.setVisible(false));
	}

	@Test
	public void e_exitAsksThenEndsTheSessions() throws Exception {
		Process client = sStarter.fTaskManager.getTask(0).getSession().getProcess();
		// Runs later because Exit blocks in its modal confirm dialog, which the test answers
		// through the option pane.
		Gui.later(item("Exit")::doClick);
		JDialog ask = Gui.waitForDialog("Starter - Exit", 5000);
		JOptionPane pane = (JOptionPane) ask.getContentPane().getComponent(0);
		assertTrue(pane.getMessage().toString().contains("anna@127.0.0.1:"));
		Gui.run(() -> {
			// Setting the pane's value to "Quit" picks that option and hiding the dialog returns
			// it to the waiting call.
			pane.setValue("Quit");
			ask.setVisible(false);
		});
		Gui.waitFor(() -> !client.isAlive(), 10000);
		// The first client has ended and the task manager reports shutdown.
		assertTrue(sStarter.fTaskManager.isShutdown());
	}
}
