package support.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import common.utils.ArmsMessage;
import standin.StandInServer;
import testsupport.Gui;
import testsupport.Processes;
import testsupport.Sessions;

/** A session started from the starter's command line against the stand-in server. */
public class SessionStartTest {
	/**
	 * Per-test state set in startServer; fStarter holds the latest launched process so that stop
	 * can end it even after a failed assertion.
	 */
	private StandInServer fServer;
	private int fPort;
	private File fWork;
	private File fRoot;
	private Process fStarter;

	@Before
	public void startServer() throws Exception {
		fWork = new File("session-start");
		Gui.deleteTree(fWork);
		// fRoot is the starter's install root inside the home folder that is passed to the
		// process.
		fRoot = new File(fWork, "home/norneraLibs");
		fServer = new StandInServer(new File(fWork, "server-files"), "4.0.0.158.465", "2.103");
		fPort = fServer.startHttp("127.0.0.1", 0);
	}

	@After
	public void stop() throws Exception {
		if (fStarter != null) {
			// Ends the starter before the server stops.
			fStarter.destroy();
			fStarter.waitFor(10, TimeUnit.SECONDS);
		}
		fServer.stop();
	}

	private File arguments() {
		return new File(fRoot, "logs/S1/arguments.txt");
	}

	/**
	 * Splitting on "--- exit" gives one more piece than there are markers; for example, two runs
	 * give three pieces and the result 2.
	 */
	private int runs() throws Exception {
		return Processes.read(arguments()).split("--- exit").length - 1;
	}

	private void start(String extraParams) throws Exception {
		Sessions.write(fRoot, "office", "127.0.0.1:" + fPort, "anna", "secret", null, 1);
		if (extraParams != null)
			Files.write(new File(fWork, "starter_extra_params.properties").toPath(), extraParams.getBytes());
		fStarter = Processes.java(fWork, new File(fWork, "home"), "support.starter.NorneRaStarter", "office");
	}

	@Test
	public void startDownloadsUnpacksAndLaunchesTheClient() throws Exception {
		// version folders unused for 84 days go when a session starts; logs and the server's
		// version stay
		long old = System.currentTimeMillis() - 85L * 24 * 3600 * 1000;
		for (String name : new String[] { "1.0.0.0.1", "4.0.0.158.465", "logs", "2.0.0.0.1" }) {
			File dir = new File(fRoot, name);
			dir.mkdirs();
			// The "old" time lies 85 days back, past the 84-day limit, so 1.0.0.0.1 and
			// 4.0.0.158.465 count as unused while 2.0.0.0.1 has the current time.
			dir.setLastModified(name.startsWith("2.") ? System.currentTimeMillis() : old);
		}
		start(null);
		// One exit marker means the client has run and ended once.
		Gui.waitFor(() -> runs() == 1, 60000);
		String args = Processes.read(arguments());
		for (String expected : new String[] { "http://127.0.0.1:" + fPort + "/arms/", "usesecureconnection=false",
				"awidth=800", "aheight=600", "user=anna", "pwd=secret", "ulx=10", "uly=20", "panel=Main",
				"iniSection=office", "--- exit 0" })
			assertTrue(expected + " in " + args, args.contains(expected));
		File client = new File(fRoot, "4.0.0.158.465/ObserverClient");
		assertTrue(new File(client, "installed").exists());
		assertTrue(new File(client, "ObserverClient.jar").exists());
		// One FILE_CONTAINER request means the client archive was downloaded once.
		assertEquals(1, fServer.getRequestCount(ArmsMessage.FILE_CONTAINER));
		// 1.0.0.0.1 was old and is gone; 4.0.0.158.465 was just as old, but it is the server's
		// version and now holds the client.
		assertFalse(new File(fRoot, "1.0.0.0.1").exists());
		assertTrue(new File(fRoot, "2.0.0.0.1").exists());
		assertTrue(new File(fRoot, "logs").exists());
		// After the client exits with 0, the starter process itself ends.
		assertTrue(fStarter.waitFor(30, TimeUnit.SECONDS));

		// the same server version again: no download
		fStarter = Processes.java(fWork, new File(fWork, "home"), "support.starter.NorneRaStarter", "office");
		Gui.waitFor(() -> runs() == 2, 60000);
		// The second start asks for the version again (two GET_VERSION requests), but the
		// installed client is reused, so there is still one FILE_CONTAINER request.
		assertEquals(1, fServer.getRequestCount(ArmsMessage.FILE_CONTAINER));
		assertEquals(2, fServer.getRequestCount(ArmsMessage.GET_VERSION));
	}

	@Test
	public void exitStatusThreeRelaunchesWithoutUserAndPassword() throws Exception {
		start("exitStatus=3\n");
		Gui.waitFor(() -> runs() >= 2, 60000);
		// Split at the "exit 3" markers: runs[0] is the first run, which had the credentials, and
		// runs[1] is the relaunch without them.
		String[] runs = Processes.read(arguments()).split("--- exit 3");
		assertTrue(runs[0].contains("user=anna"));
		assertFalse(runs[1].contains("user="));
		assertFalse(runs[1].contains("pwd="));
	}

	@Test
	public void otherExitStatusRelaunchesAtMostTwice() throws Exception {
		start("exitStatus=7\n");
		// Exit 7 gives the first run plus two relaunches, 3 runs in all; waiting for the starter
		// to end and counting again shows there is no fourth.
		Gui.waitFor(() -> runs() == 3, 60000);
		assertTrue(fStarter.waitFor(30, TimeUnit.SECONDS));
		assertEquals(3, runs());
	}

	@Test
	public void anUnreachableServerSwitchesToTheAlternativeSession() throws Exception {
		int closed;
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		Sessions.write(fRoot, "backup", "127.0.0.1:" + fPort, "bert", "pw", null, 1);
		Sessions.write(fRoot, "office", "127.0.0.1:" + closed, "anna", "secret", "backup", 1);
		fStarter = Processes.java(fWork, new File(fWork, "home"), "support.starter.NorneRaStarter", "office");
		Gui.waitFor(() -> runs() == 1, 60000);
		String args = Processes.read(arguments());
		// The client got backup's server and user, not office's.
		assertTrue(args, args.contains("http://127.0.0.1:" + fPort + "/arms/"));
		assertTrue(args, args.contains("user=bert"));
	}

	@Test
	public void secureSessionUsesHttpsOnTheGivenPort() throws Exception {
		File ks = new File(fWork, "standin.p12");
		File trust = new File(fWork, "trust.p12");
		File cert = new File(fWork, "standin.cer");
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		run(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext",
				"SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-keystore", ks.getPath(), "-storepass", "changeit");
		run(keytool, "-exportcert", "-alias", "standin", "-keystore", ks.getPath(), "-storepass", "changeit", "-file",
				cert.getPath());
		run(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-keystore",
				trust.getPath(), "-storepass", "changeit");
		// HTTPS on its own ephemeral port, using the generated keystore.
		int httpsPort = fServer.startHttps("127.0.0.1", 0, ks.getPath(), "changeit");

		Sessions.write(fRoot, "secure", "localhost:" + httpsPort, "anna", "secret", null, 1);
		// Saves a last-connection entry for the secure section in conf182.txt, so the starter
		// connects to the HTTPS port.
		common.utils.INIFile ini = new common.utils.INIFile(new File(fRoot, "conf182.txt").getPath());
		ini.setStringProperty("secure", net.nornera.starter.NStarterDialog.LAST_CONNECTION,
				new net.nornera.starter.NStarterConnection("localhost:" + httpsPort, true, "anna", "secret", null, false)
						.serialize(), null);
		ini.save();
		// The JVM options give the starter the trust store, so the self-made certificate is
		// accepted.
		fStarter = Processes.java(fWork, new File(fWork, "home"),
				new String[] { "-Djavax.net.ssl.trustStore=" + trust.getAbsolutePath(),
						"-Djavax.net.ssl.trustStorePassword=changeit" },
				"support.starter.NorneRaStarter", "secure");
		Gui.waitFor(() -> runs() == 1, 60000);
		// Only the HTTPS port was given, so the client's secure flag and the single download show
		// that the whole start went over it.
		assertTrue(Processes.read(arguments()).contains("usesecureconnection=true"));
		assertEquals(1, fServer.getRequestCount(ArmsMessage.FILE_CONTAINER));
	}

	/**
	 * Creates fWork first because keytool writes its files into it; the command shares the test's
	 * console and must exit with 0.
	 */
	private void run(String... cmd) throws Exception {
		fWork.mkdirs();
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		assertEquals(0, p.waitFor());
	}
}
