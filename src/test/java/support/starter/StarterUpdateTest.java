package support.starter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

import common.utils.ArmsMessage;
import standin.StandInServer;
import testsupport.Gui;
import testsupport.Processes;
import testsupport.Sessions;

/** Self-update with restart, payload, standalone mode and the file download main. */
public class StarterUpdateTest {

	/**
	 * Deletes and recreates the folder so that files left by an earlier run cannot satisfy a wait.
	 */
	private static File fresh(String name) {
		File f = new File(name);
		Gui.deleteTree(f);
		f.mkdirs();
		return f;
	}

	@Test
	public void newerStarterOnTheServerIsFetchedAndTheRestartScriptPutsItInPlace() throws Exception {
		File work = fresh("self-update");
		StandInServer server = new StandInServer(new File(work, "server-files"), "4.0.0.158.465", "2.104");
		// Known bytes in the server's starter.jar, so the swapped-in file can be compared exactly.
		byte[] newStarter = "the new starter".getBytes();
		Files.write(new File(server.getFilesFolder(), "starter.jar").toPath(), newStarter);
		int port = server.startHttp("127.0.0.1", 0);
		Files.copy(new File("na.sh").toPath(), new File(work, "na.sh").toPath());
		// the old starter: enough of it for na.sh, which waits with support.starter.Sleep
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(work, "starter.jar")))) {
			// Only the Sleep class is taken from the build output; na.sh needs nothing else from
			// the old jar.
			jar.putNextEntry(new JarEntry("support/starter/Sleep.class"));
			jar.write(Files.readAllBytes(new File("classes/support/starter/Sleep.class").toPath()));
		}
		Sessions.write(new File(work, "home/norneraLibs"), "office", "127.0.0.1:" + port, "anna", "pw", null, 1);
		Process starter = Processes.java(work, new File(work, "home"), "support.starter.NorneRaStarter", "office");
		try {
			// Accepts either a fully downloaded new_starter.jar or one that has already replaced
			// starter.jar, in case na.sh finishes before the next poll.
			Gui.waitFor(() -> new File(work, "new_starter.jar").length() == newStarter.length
					|| Processes.read(new File(work, "starter.jar")).equals("the new starter"), 30000);
			// the 30 s countdown ends, the starter exits and na.sh puts the new jar in place
			assertTrue(starter.waitFor(60, TimeUnit.SECONDS));
			// "Waiting" in restart.log and the missing new_starter.jar show that na.sh ran and
			// moved the jar.
			Gui.waitFor(() -> Processes.read(new File(work, "restart.log")).contains("Waiting")
					&& !new File(work, "new_starter.jar").exists(), 30000);
			assertArrayEquals(newStarter, Files.readAllBytes(new File(work, "starter.jar").toPath()));
			assertEquals(1, server.getRequestCount(ArmsMessage.FILE_CONTAINER));
		} finally {
			starter.destroy();
			server.stop();
		}
	}

	@Test
	public void payloadOfStarterJarIsExtractedOnce() throws Exception {
		File work = fresh("payload");
		// A jar whose only entry lies under extraPayload/; the starter must extract it to
		// conf/readme.txt in the work folder.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(work, "starter.jar")))) {
			jar.putNextEntry(new JarEntry("extraPayload/conf/readme.txt"));
			jar.write("payload".getBytes());
		}
		Process first = Processes.java(work, new File(work, "home"), "support.starter.NorneRaStarter");
		try {
			Gui.waitFor(() -> Processes.read(new File(work, "conf/readme.txt")).equals("payload"), 30000);
		} finally {
			first.destroy();
			first.waitFor(10, TimeUnit.SECONDS);
		}
		// Time of the first extraction; the second start must leave it unchanged, which together
		// with the "same size, skip" message in process.out shows the file was not written again.
		long stamp = new File(work, "conf/readme.txt").lastModified();
		Process second = Processes.java(work, new File(work, "home"), "support.starter.NorneRaStarter");
		try {
			Gui.waitFor(() -> Processes.read(new File(work, "process.out")).contains("File exists with same size, skip")
					&& Processes.read(new File(work, "home/norneraLibs/logs/starter_logs/starter.log"))
							.contains("GUI creation done"), 30000);
			assertEquals(stamp, new File(work, "conf/readme.txt").lastModified());
		} finally {
			second.destroy();
			second.waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void standaloneRetriesUntilTheLocalServerAnswers() throws Exception {
		File work = fresh("standalone");
		File home = new File(work, "home");
		// The starter starts before any server exists, and the sleep keeps it retrying before the
		// server comes up.
		Process starter = Processes.java(work, home, "support.starter.NorneRaStarter", "standalone");
		StandInServer server = new StandInServer(new File(work, "server-files"), "4.0.0.158.465", "2.103");
		try {
			Thread.sleep(12000);
			// Port 80, because the standalone address the client gets carries no port.
			server.startHttp("127.0.0.1", 80);
			File args = new File(home, "norneraLibs/logs/S1/arguments.txt");
			Gui.waitFor(() -> args.exists(), 60000);
			String text = Processes.read(args);
			assertTrue(text, text.contains("http://localhost/arms/"));
			assertTrue(text, text.contains("usesecureconnection=false"));
			assertTrue(text, text.contains("standalone=1"));
			assertTrue(server.getRequestCount(ArmsMessage.GET_VERSION) >= 1);
		} finally {
			starter.destroy();
			server.stop();
		}
	}

	@Test
	public void fileContainerMainSavesTheFileFromTheServer() throws Exception {
		File work = fresh("file-container");
		StandInServer server = new StandInServer(new File(work, "server-files"), "4.0.0.158.465", "2.103");
		int port = server.startHttp("127.0.0.1", 0);
		try {
			File target = new File(work, "ObserverClient.zip");
			// Runs the download main in this JVM with the address and a target path; the saved
			// file must match the server's ObserverClient.zip byte for byte.
			ObserverFileContainerTest.main(new String[] { "127.0.0.1:" + port, target.getPath() });
			assertArrayEquals(Files.readAllBytes(new File(server.getFilesFolder(), "ObserverClient.zip").toPath()),
					Files.readAllBytes(target.toPath()));
		} finally {
			server.stop();
		}
	}
}
