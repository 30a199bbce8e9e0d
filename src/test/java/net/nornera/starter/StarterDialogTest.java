/*
 * Tests the session list of NStarterDialog: creating the default session, converting the old-style
 * config file, adding, modifying and deleting sessions through the Session Editor, the Save
 * button's enabled state, keyboard selection and scrolling, and a server taken from the command
 * line. cleanRoot deletes both config files before every test, so each starts as a first run
 * unless it writes a file itself. saved() reads the new-style INI file from disk each time, so
 * assertions see what was persisted, not the dialog's memory. Swing work runs through Gui.onEdt,
 * run or later, and modal dialogs are opened with later and then found by title.
 */
package net.nornera.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.Gui.field;
import static testsupport.Gui.onEdt;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import common.utils.INIFile;
import support.starter.NorneRaStarter;
import testsupport.Gui;

/** The main window's session jobs, through NStarterDialog and its session editor. */
public class StarterDialogTest {
	private String fRoot;
	private NStarterDialog fDialog;

	@Before
	public void cleanRoot() {
		fRoot = NorneRaStarter.getInstallDirManager().getStarterInstallRoot();
		new File(fRoot + NStarterDialog.NEW_STYLE_CONFIG_FILE).delete();
		new File(fRoot + NStarterDialog.OLD_STYLE_CONFIG_FILE).delete();
	}

	@After
	public void dispose() throws Exception {
		if (fDialog != null)
			Gui.run(() -> fDialog.dispose());
	}

	private NStarterDialog open(String server) throws Exception {
		fDialog = onEdt(() -> new NStarterDialog(new NorneRaStarter(), null, false, server,
				NorneRaStarter.getInstallDirManager()));
		return fDialog;
	}

	/**
	 * A new INIFile on every call, so each assertion reads the file as it is now.
	 */
	private INIFile saved() {
		return new INIFile(fRoot + NStarterDialog.NEW_STYLE_CONFIG_FILE);
	}

	@Test
	public void firstStartCreatesTheDefaultSession() throws Exception {
		open(null);
		// A first start writes only GeneralSection and default, with automatic client download
		// off.
		assertEquals(Arrays.asList("GeneralSection", "default"), Arrays.asList(saved().getAllSectionNames()));
		assertEquals(1, ((JTable) field(fDialog, "fConfigurationsTable")).getRowCount());
		assertEquals(Boolean.FALSE, saved().getBooleanProperty("default", NStarterDialog.AUTOMATIC_CLIENT_DOWNLOAD));
	}

	@Test
	public void oldStyleConfigIsConverted() throws Exception {
		// The old format's first CONNECTIONS entry becomes the default session's host, and USER
		// and WIDTH carry over.
		Files.write(new File(fRoot + NStarterDialog.OLD_STYLE_CONFIG_FILE).toPath(),
				"USER=olduser\nWIDTH=800\nHEIGHT=600\nCONNECTIONS=oldhost|second\n".getBytes());
		open(null);
		NStarterConfiguration def = fDialog.getConfiguration("default");
		assertEquals("oldhost", def.getHostAddress());
		assertEquals("olduser", def.fUser);
		assertEquals(800, def.fWidth);
		assertFalse(def.isAutomaticClientDownloadEnabled());
	}

	/** Opens the editor through the action, fills it on the event thread and presses Save. */
	private void edit(Runnable action, String name, String host, String user, String reconnect) throws Exception {
		// The action runs through Gui.later because the modal editor would block the caller until
		// it closes.
		Gui.later(action);
		JDialog editor = Gui.waitForDialog("Session Editor", 5000);
		Gui.run(() -> {
			try {
				((JTextField) field(editor, "fConfigurationName")).setText(name);
				((JTextField) field(editor, "fHostname")).setText(host);
				((JTextField) field(editor, "fUsername")).setText(user);
				((JPasswordField) field(editor, "fPassword")).setText("secret");
				((JCheckBox) field(editor, "fAutomaticClientDownloadChkBox")).setSelected(true);
				((JTextField) field(editor, "fReconnectCount")).setText(reconnect);
				((JButton) field(editor, "fSaveButton")).doClick();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Gui.waitFor(() -> !editor.isShowing(), 5000);
	}

	@Test
	public void addModifyAndDeleteASession() throws Exception {
		open(null);
		edit(() -> fDialog.createNewConfiguration(), "office", "10.1.1.1:8080", "anna", "3");
		INIFile ini = saved();
		// LAST_CONNECTION begins with host, user and the typed password, joined by commas.
		assertTrue(ini.getStringProperty("office", NStarterDialog.LAST_CONNECTION).startsWith("10.1.1.1:8080,anna,secret"));
		assertEquals(Integer.valueOf(3), ini.getIntegerProperty("office", NStarterDialog.RECONNECT_COUNT));
		assertEquals(2, ((JTable) field(fDialog, "fConfigurationsTable")).getRowCount());

		Gui.run(() -> fDialog.setConfigurationSelected("office"));
		edit(() -> fDialog.modifyConfiguration(), "office", "10.2.2.2", "bert", "5");
		ini = saved();
		assertTrue(ini.getStringProperty("office", NStarterDialog.LAST_CONNECTION).startsWith("10.2.2.2,bert"));
		assertEquals(Integer.valueOf(5), ini.getIntegerProperty("office", NStarterDialog.RECONNECT_COUNT));
		assertEquals(Boolean.TRUE, ini.getBooleanProperty("office", NStarterDialog.AUTOMATIC_CLIENT_DOWNLOAD));
		// a restart of the starter reads the same values back
		Gui.run(() -> fDialog.dispose());
		open(null);
		assertEquals(5, fDialog.getConfiguration("office").getReconnectCount());

		Gui.run(() -> fDialog.setConfigurationSelected("office"));
		// Deletion asks for confirmation first; after Delete, the office section is gone from the
		// file and from the dialog.
		Gui.later(() -> fDialog.deleteConfiguration());
		pressInOptionPane("Confirm deletion", "Delete");
		Gui.waitFor(() -> saved().getStringProperty("office", NStarterDialog.LAST_CONNECTION) == null, 5000);
		assertNull(fDialog.getConfiguration("office"));

		Gui.run(() -> fDialog.setConfigurationSelected("default"));
		Gui.later(() -> fDialog.deleteConfiguration());
		pressInOptionPane("Confirm deletion", "Delete");
		// There is nothing to wait on here, so a fixed pause precedes the check that default is
		// still in the file after the confirmed delete.
		Thread.sleep(300);
		assertTrue(Arrays.asList(saved().getAllSectionNames()).contains("default"));
	}

	@Test
	public void anEmptyHostDisablesSave() throws Exception {
		open(null);
		Gui.later(() -> fDialog.createNewConfiguration());
		JDialog editor = Gui.waitForDialog("Session Editor", 5000);
		boolean enabled = onEdt(() -> {
			((JTextField) field(editor, "fConfigurationName")).setText("x");
			((JTextField) field(editor, "fUsername")).setText("u");
			JTextField host = field(editor, "fHostname");
			host.setText("  ");
			// The key release is dispatched after setText so the editor re-checks the host field;
			// a host of blanks only must leave Save disabled.
			host.dispatchEvent(new KeyEvent(host, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_SPACE, ' '));
			return ((JButton) field(editor, "fSaveButton")).isEnabled();
		});
		// Hides the editor without saving.
		Gui.run(() -> editor.setVisible(false));
		assertFalse(enabled);
	}

	/**
	 * Setting the pane's value to the button's label and hiding its dialog ends the blocked option
	 * dialog as if that button had been pressed; the pane is taken as the first component of the
	 * content pane.
	 */
	static void pressInOptionPane(String title, String button) throws Exception {
		JDialog d = Gui.waitForDialog(title, 5000);
		Gui.run(() -> {
			JOptionPane pane = (JOptionPane) d.getContentPane().getComponent(0);
			pane.setValue(button);
			d.setVisible(false);
		});
	}

	/**
	 * Writes a new-style INI with one section per name, all with the same minimal keys, replacing
	 * any file already there.
	 */
	private void writeSessions(String... names) throws Exception {
		StringBuilder ini = new StringBuilder("[GeneralSection]\n");
		for (String name : names)
			ini.append("[" + name + "]\nLAST_CONNECTION=h,u,,false, ,false\nREM_PASSWD=false\nVISIBLE_WD=true\n"
					+ "VISIBLE_TCB=true\nVISIBLE_EB=true\nVISIBLE_OMC=true\nENABLED_OVERLAY=true\n"
					+ "AUTOMATIC_CLIENT_DOWNLOAD=false\n");
		Files.write(new File(fRoot + NStarterDialog.NEW_STYLE_CONFIG_FILE).toPath(), ini.toString().getBytes());
	}

	/**
	 * Calls the dialog's keyPressed directly with the table as the event source.
	 */
	private void press(JTable table, int key, char c) throws Exception {
		Gui.run(() -> fDialog.keyPressed(new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, key, c)));
	}

	@Test
	public void quickSearchAndArrowKeysMoveTheSelection() throws Exception {
		writeSessions("default", "Paris", "Rome");
		open(null);
		JTable table = field(fDialog, "fConfigurationsTable");
		// Typing "r" selects Rome, the session whose name starts with R; the up arrow then selects
		// the row above it, Paris.
		press(table, KeyEvent.VK_R, 'r');
		assertEquals("Rome", onEdt(() -> fDialog.fSelectedConfigurations.get(0).fName));
		press(table, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
		assertEquals("Paris", onEdt(() -> fDialog.fSelectedConfigurations.get(0).fName));
	}

	@Test
	public void aLongListScrollsToTheSelectedSession() throws Exception {
		// Twelve sessions: default plus s01 to s11, enough for the table to need scrolling.
		String[] names = new String[12];
		names[0] = "default";
		for (int i = 1; i < names.length; i++)
			names[i] = String.format("s%02d", i);
		writeSessions(names);
		open(null);
		Gui.run(() -> fDialog.setVisible(true));
		JTable table = field(fDialog, "fConfigurationsTable");
		JScrollPane scroll = field(fDialog, "fConfigurationsScrollPane");
		// Two page-downs reach the last session, s11.
		press(table, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED);
		press(table, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED);
		assertEquals("s11", onEdt(() -> fDialog.fSelectedConfigurations.get(0).fName));
		// Waits until row 11's cell lies inside the visible part of the viewport, and the view
		// must have scrolled down from the top.
		Gui.waitFor(() -> onEdt(() -> scroll.getViewport().getViewRect().contains(
				javax.swing.SwingUtilities.convertRectangle(table, table.getCellRect(11, 0, true),
						scroll.getViewport().getView()))), 5000);
		assertTrue(onEdt(() -> scroll.getViewport().getViewPosition().y) > 0);
	}

	@Test
	public void serverFromTheCommandLineBecomesASession() throws Exception {
		// The command-line server becomes the default session's host, saved with user admin.
		open("192.0.2.7:8080");
		assertEquals("192.0.2.7:8080", fDialog.getConfiguration("default").getHostAddress());
		assertTrue(saved().getStringProperty("default", NStarterDialog.LAST_CONNECTION).startsWith("192.0.2.7:8080,admin"));
	}
}
