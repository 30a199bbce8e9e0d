/*
 * Writes one named session into the starter's configuration file under root through INIFile and
 * marks it as the last used configuration in the general section. The session stores a serialized
 * connection built from host, user, password and alternative, an 800 by 600 window at 10,20, seven
 * flags set to true, "Main" as the initial panel, the given reconnect count and application 0. The
 * file is then saved.
 */
package testsupport;

import java.io.File;

import common.utils.INIFile;
import net.nornera.starter.NStarterConnection;
import net.nornera.starter.NStarterDialog;

/** Writes sessions into conf182.txt as the session editor saves them. */
public final class Sessions {
	private Sessions() {
	}

	public static void write(File root, String name, String host, String user, String password,
			String alternative, int reconnectCount) {
		// Creates root first so that the configuration file has a folder to be saved into.
		root.mkdirs();
		INIFile ini = new INIFile(new File(root, NStarterDialog.NEW_STYLE_CONFIG_FILE).getPath());
		ini.setStringProperty(NStarterDialog.GENERAL_SECTION, NStarterDialog.LAST_USED_CONFIGURATION, name, null);
		ini.setStringProperty(name, NStarterDialog.LAST_CONNECTION,
				new NStarterConnection(host, false, user, password, alternative, false).serialize(), null);
		ini.setIntegerProperty(name, NStarterDialog.WINDOW_WIDTH, 800, null);
		ini.setIntegerProperty(name, NStarterDialog.WINDOW_HEIGHT, 600, null);
		ini.setIntegerProperty(name, NStarterDialog.WINDOW_ULX, 10, null);
		ini.setIntegerProperty(name, NStarterDialog.WINDOW_ULY, 20, null);
		for (String key : new String[] { NStarterDialog.VISIBLE_WD, NStarterDialog.VISIBLE_TCB, NStarterDialog.VISIBLE_EB,
				NStarterDialog.VISIBLE_OMC, NStarterDialog.ENABLED_OVERLAY, NStarterDialog.REM_PASSWD,
				NStarterDialog.AUTOMATIC_CLIENT_DOWNLOAD })
			ini.setBooleanProperty(name, key, true, null);
		ini.setStringProperty(name, NStarterDialog.INIT_PANEL_NAME, "Main", null);
		ini.setIntegerProperty(name, NStarterDialog.RECONNECT_COUNT, reconnectCount, null);
		ini.setIntegerProperty(name, NStarterDialog.APPLICATION, 0, null);
		ini.save();
	}
}
