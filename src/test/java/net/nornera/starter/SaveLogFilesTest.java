/*
 * Drives the Save Log Files flow of NStarterDialog end to end against a StandInServer and inspects
 * the zip it writes. prepare() builds a scratch tree with server-side backups and a dump, local
 * client and LNT logs, and a saved session "office" aimed at the server, then opens the dialog
 * with that session selected. download() fills the selector dialog, presses Download, waits for
 * the zip and returns its entry names. The server version given to prepare decides the path: a
 * newer one gives server logs and a chosen backup, an older one leads through an
 * unsupported-version prompt to local logs only.
 */
package net.nornera.starter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Gui.field;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

import standin.StandInServer;
import support.starter.NorneRaStarter;
import testsupport.Gui;
import testsupport.Processes;
import testsupport.Sessions;

/** Save Log Files from the session popup, against the stand-in server, in both modes. */
public class SaveLogFilesTest {
	private StandInServer fServer;
	private NStarterDialog fDialog;
	private File fClientLog;
	private File fLntLog;

	/**
	 * Each field is checked for null because prepare may fail before setting it.
	 */
	@After
	public void stop() throws Exception {
		if (fServer != null)
			fServer.stop();
		if (fDialog != null)
			Gui.run(() -> fDialog.dispose());
	}

	private File prepare(String version) throws Exception {
		File work = new File("save-logs");
		Gui.deleteTree(work);
		fServer = new StandInServer(new File(work, "server-files"), version, "2.103");
		int port = fServer.startHttp("127.0.0.1", 0);
		// Two backups and a dump are placed on the server so the tests can show that only the
		// chosen backup is zipped and the dump is left out.
		File backups = new File(work, "server-files/System/nornera/systemBackup");
		backups.mkdirs();
		Files.write(new File(backups, "backup1.tgz").toPath(), "backup one".getBytes());
		Files.write(new File(backups, "backup2.tgz").toPath(), "backup two".getBytes());
		File dumps = new File(work, "server-files/System/nornera/NorneRa_out/fatalDumps");
		dumps.mkdirs();
		Files.write(new File(dumps, "dump1.txt").toPath(), "dump".getBytes());
		File root = new File(NorneRaStarter.getInstallDirManager().getStarterInstallRoot());
		new File(root, "conf182.txt").delete();
		Sessions.write(root, "office", "127.0.0.1:" + port, "admin", "admin", null, 1);
		fClientLog = new File(NorneRaStarter.getInstallDirManager().getLogRoot(), "S1/client.log");
		fClientLog.getParentFile().mkdirs();
		Files.write(fClientLog.toPath(), "client log".getBytes());
		// The LNT log sits under the folder for the given server version, so the older-server test
		// also checks that lookup.
		fLntLog = new File(NorneRaStarter.getInstallDirManager().getLNTPath(version), "log_1/log_lnt.txt");
		fLntLog.getParentFile().mkdirs();
		Files.write(fLntLog.toPath(), "lnt log".getBytes());
		// The dialog is built on the event thread through Gui.onEdt.
		fDialog = Gui.onEdt(() -> new NStarterDialog(new NorneRaStarter(), null, false, null,
				NorneRaStarter.getInstallDirManager()));
		Gui.run(() -> fDialog.setConfigurationSelected("office"));
		return work;
	}

	/** Waits for the selector, chooses the target, presses Download and returns the zip's entries. */
	private List<String> download(File work, boolean selectBackup) throws Exception {
		// Blocks up to 30 s for the selector that saveLogFiles opens.
		JDialog selector = Gui.waitForDialog("Log file download selector", 30000);
		File target = new File(work, "logs.zip").getAbsoluteFile();
		Gui.run(() -> {
			try {
				((JTextField) field(selector, "fPath")).setText(target.getPath());
				if (selectBackup)
					((JTable) field(selector, "fSystemBackupsTable")).getModel().setValueAt(Boolean.TRUE, 0, 0);
				((JButton) field(selector, "fDownloadButton")).doClick();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Done only when the selector has closed and the zip exists.
		Gui.waitFor(() -> !selector.isShowing() && target.exists(), 30000);
		List<String> names = new ArrayList<>();
		try (ZipFile zip = new ZipFile(target)) {
			for (ZipEntry e : java.util.Collections.list(zip.entries()))
				names.add(e.getName());
		}
		// No downloads folder may be left in the work folder.
		assertFalse(new File(work, "downloads").exists());
		// the local logs stay where they are
		assertTrue(fClientLog.exists() && fLntLog.exists());
		return names;
	}

	@Test
	public void serverAndClientLogsGoIntoTheZip() throws Exception {
		File work = prepare("4.0.0.158.465");
		// saveLogFiles starts through Gui.later, so the test thread stays free to drive the
		// dialogs it opens.
		Gui.later(() -> fDialog.saveLogFiles());
		List<String> names = download(work, true);
		String all = names.toString();
		assertTrue(all, all.contains("serverlogs.zip") && all.contains("backup1.tgz") && all.contains("Description.txt"));
		assertFalse(all, all.contains("backup2.tgz") || all.contains("dump1.txt"));
		assertTrue(all, all.contains("client.log") && all.contains("log_lnt.txt"));
		// the session stays open for the download and is closed with the selector (once it is closed)
		File log = new File(work, "server-files/logs/standin.log");
		// In the server's log, GetLargeFile must come before the last CloseSession, so the session
		// stays open while the download runs.
		Gui.waitFor(() -> Processes.read(log).indexOf("SNAP GetLargeFile") < Processes.read(log).lastIndexOf("SNAP CloseSession"), 10000);
	}

	@Test
	public void olderServerGivesClientLogsOnly() throws Exception {
		File work = prepare("4.0.0.158.400");
		Gui.later(() -> fDialog.saveLogFiles());
		// The older version brings up a prompt first, which must be answered with Continue.
		StarterDialogTest.pressInOptionPane("Unsupported server version", "Continue");
		List<String> names = download(work, false);
		String all = names.toString();
		assertTrue(all, all.contains("client.log") && all.contains("Description.txt"));
		// the LNT logs are looked up in the server version's folder
		assertTrue(all, all.contains("log_lnt.txt"));
		assertFalse(all, all.contains("serverlogs.zip"));
	}
}
