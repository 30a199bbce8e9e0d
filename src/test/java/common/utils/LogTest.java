package common.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import common.ddf.Core;
import testsupport.Gui;
import testsupport.Processes;

/** Log configured from a file and reconfigured, its listeners, and the Logger flags. */
public class LogTest {

	private static void writeConfig(File cfg, File log) throws Exception {
		Files.write(cfg.toPath(), ("t.File=" + log.getAbsolutePath() + "\nt.MaxFileSize=1\nt.MaxBackupIndex=2\nt.Level=debug\n")
				.getBytes());
	}

	@Test
	public void fileConfigurationReconfigurationListenersAndFlags() throws Exception {
		File dir = new File("log-config");
		Gui.deleteTree(dir);
		dir.mkdirs();
		File cfg = new File(dir, "log.properties");
		File first = new File(dir, "first.log");
		File second = new File(dir, "second.log");

		writeConfig(cfg, first);
		Log.start("t", cfg.getPath(), null, false);
		Gui.waitFor(Log::isConfigured, 10000);
		Log.debug("first line");
		assertTrue(Processes.read(first).contains("first line"));

		Vector<String> heard = new Vector<>();
		List<String> lines = Log.addListener(new LogListener() {
			@Override
			public void debug(String message) {
				heard.add(message);
			}

			@Override
			public void error(String message) {
				heard.add(message);
			}
		});
		assertTrue(lines.toString().contains("first line"));
		Log.debug("heard line");
		assertTrue(heard.toString().contains("heard line"));

		// a changed file takes effect: the log moves to the new file, and rolls there
		writeConfig(cfg, second);
		cfg.setLastModified(System.currentTimeMillis() + 5000);
		Gui.waitFor(() -> {
			Log.debug("after the change");
			return Processes.read(second).contains("after the change");
		}, 15000);
		// logback checks the size only every few thousand lines once lines come quickly
		String filler = new String(new char[40]).replace('\0', 'x');
		for (int i = 0; i < 70000 && !new File(dir, "second.log.1").exists(); i++)
			Log.debug(filler);
		assertTrue(new File(dir, "second.log.1").exists());
		assertFalse(new File(dir, "first.log.1").exists());

		// Logger flags: memory log, cache dump, heap dump (client side)
		Core.initialize(Core.APPLET, false);
		Logger.setLogMask(Logger.LOG_MEMORY | Logger.DUMP_CACHE);
		Gui.waitFor(() -> heard.toString().contains("MEMORY LOGGER") && heard.toString().contains("CACHE DUMP:"), 10000);
		assertFalse(Logger.isSet(Logger.DUMP_CACHE));
		Logger.addMask(Logger.HEAP_DUMP);
		assertFalse(Logger.isSet(Logger.HEAP_DUMP));
		File[] dumps = dir.listFiles((d, name) -> name.endsWith(".hprof"));
		assertTrue(dumps.length == 1 && dumps[0].length() > 0);
		dumps[0].delete();
		Log.stop();
	}
}
