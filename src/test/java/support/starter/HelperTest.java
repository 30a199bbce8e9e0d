package support.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Gui.field;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.Test;

import common.utils.ArmsMessage;
import net.nornera.starter.NStarterDialog;
import standin.StandInServer;
import testsupport.Gui;

/** Helper's version check, errors, cancel and client check against the stand-in server. */
public class HelperTest {

	/**
	 * Helper(false) is the non-standalone form, unlike the Helper(true) in the standalone test;
	 * automatic client download is on, so checkClientEnvironment may fetch files.
	 */
	private static Helper helper(String address, boolean secure) {
		Helper h = new Helper(false);
		h.setServerAddress(address);
		h.setUseSecureConnection(secure);
		h.setAutomaticClientDownloadEnabled(true);
		return h;
	}

	/**
	 * Binds an ephemeral port and closes it at once, so connecting to the returned port is
	 * normally refused.
	 */
	private static int closedPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Clicks a dialog's private button field on the event thread; invokeAndWait makes the click's
	 * handler finish before the caller goes on.
	 */
	private static void press(JDialog d, String button) throws Exception {
		Gui.onEdt(() -> {
			((JButton) field(d, button)).doClick();
			return null;
		});
	}

	@Test
	public void unreachableServerOnFirstStartShowsTheError() throws Exception {
		Helper h = helper("127.0.0.1:" + closedPort(), false);
		// Runs on a worker because the call blocks while the modal error dialog is up.
		CompletableFuture<Integer> result = CompletableFuture.supplyAsync(() -> h.checkClientEnvironment(false));
		// pressOk sets OK on the option pane and hides the dialog, which lets the blocked call
		// return 3.
		StarterDialogTestSupport.pressOk(Gui.waitForDialog("Connection error", 60000));
		assertEquals(Integer.valueOf(3), result.get(30, TimeUnit.SECONDS));
	}

	@Test
	public void unreachableServerOnRelaunchCountsDown() throws Exception {
		Helper h = helper("127.0.0.1:" + closedPort(), false);
		// the countdown that runs out gives 25: the session counts a reconnect and tries again
		CompletableFuture<Integer> result = CompletableFuture.supplyAsync(() -> h.checkClientEnvironment(true));
		JDialog d = Gui.waitForDialog("Connection error", 60000);
		// Lets the countdown tick before its label is read; the pattern accepts any value from 20
		// to 29 seconds.
		Thread.sleep(1500);
		String countdown = Gui.onEdt(() -> ((JLabel) field(d, "fCountdownLbl")).getText());
		assertTrue(countdown, countdown.matches("Reconnect in 2[0-9] secs\\."));
		Gui.onEdt(() -> {
			// Cuts the remaining countdown to 1 so that it runs out well within the 30 s wait for
			// the result.
			Gui.setField(d, "fCountDown", 1);
			return null;
		});
		assertEquals(Integer.valueOf(25), result.get(30, TimeUnit.SECONDS));
		// the button gives 3: the session ends
		CompletableFuture<Integer> stop = CompletableFuture.supplyAsync(() -> h.checkClientEnvironment(true));
		JDialog again = Gui.waitForDialog("Connection error", 60000);
		// Pressing close before the countdown ends gives 3 instead of 25.
		press(again, "fCloseBtn");
		assertEquals(Integer.valueOf(3), stop.get(30, TimeUnit.SECONDS));
	}

	@Test
	public void cancelInTheConnectionDialogStopsTheStart() throws Exception {
		// Accepts one connection and holds it for 60 s without a reply, so the secure connect
		// hangs and the waiting dialog stays up.
		try (ServerSocket silent = new ServerSocket(0)) {
			CompletableFuture.runAsync(() -> {
				try (Socket s = silent.accept()) {
					Thread.sleep(60000);
				} catch (Exception e) {
					// closed by the test
				}
			});
			Helper h = helper("127.0.0.1:" + silent.getLocalPort(), true);
			CompletableFuture<Integer> result = CompletableFuture.supplyAsync(() -> h.checkClientEnvironment(false));
			JDialog d = Gui.waitForDialog("Waiting for connection", 10000);
			press(d, "fCancelButton");
			assertEquals(Integer.valueOf(3), result.get(30, TimeUnit.SECONDS));
			// Leaves time for any error dialog that the cancel might bring up; none may be
			// showing.
			Thread.sleep(500);
			for (java.awt.Window w : java.awt.Window.getWindows())
				assertFalse(w instanceof JDialog && w.isShowing() && "Connection error".equals(((JDialog) w).getTitle()));
		}
	}

	@Test
	public void cancelInStandaloneModeEndsTheRetries() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			// A standalone Helper retries getVersionInfo until it is cancelled, and then it
			// returns false.
			Helper h = new Helper(true);
			h.setServerAddress("127.0.0.1:" + silent.getLocalPort());
			h.setUseSecureConnection(true);
			CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(h::getVersionInfo);
			press(Gui.waitForDialog("Waiting for connection", 10000), "fCancelButton");
			assertFalse(result.get(30, TimeUnit.SECONDS));
		}
	}

	@Test
	public void cancelInTheDownloadDialogReachesTheHelper() throws Exception {
		// The dialog is built on the event thread; updateDownloadText opens the Client Downloader
		// dialog, and its cancel must set the user-cancelled flag on the helper that was passed
		// in.
		NStarterDialog dialog = Gui.onEdt(() -> new NStarterDialog(null, null, false, null,
				NorneRaStarter.getInstallDirManager()));
		Helper h = helper("127.0.0.1:1", false);
		dialog.updateDownloadText(h, 10, 100, 5);
		JDialog download = Gui.waitForDialog("Client Downloader", 5000);
		press(download, "fCancelButton");
		assertTrue(h.isUserCancelled());
		Gui.run(() -> dialog.dispose());
	}

	@Test
	public void versionComparisonAndABrokenZipIsFetchedAgain() throws Exception {
		File files = new File("helper-files");
		Gui.deleteTree(files);
		StandInServer server = new StandInServer(files, "3.1.0.132.299", "2.103");
		int port = server.startHttp("127.0.0.1", 0);
		try {
			Helper h = helper("127.0.0.1:" + port, false);
			assertTrue(h.getVersionInfo());
			assertEquals("3.1.0.132.299", h.getServerVersion());
			// A five-part compare: 3.1.0.132.299 is >= itself, but not >= 3.1.0.132.300 or
			// 3.2.0.0.0.
			assertTrue(h.isServerVersionGTE(3, 1, 0, 132, 299));
			assertFalse(h.isServerVersionGTE(3, 1, 0, 132, 300));
			assertFalse(h.isServerVersionGTE(3, 2, 0, 0, 0));
			// A three-part compare: 3.1.0 is below 3.1.1 but not below 3.1.0.
			assertTrue(h.isServerVersionLT(3, 1, 1));
			assertFalse(h.isServerVersionLT(3, 1, 0));

			// Empties the helper's JAR folder so that the damaged zip is the only client file
			// there.
			File jars = new File(h.getInstallDirManager().getJARPath());
			Gui.deleteTree(jars);
			jars.mkdirs();
			// a zip whose entry is damaged: its CRC check fails
			java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
			try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(zip)) {
				zos.putNextEntry(new java.util.zip.ZipEntry("old.jar"));
				zos.write(new byte[5000]);
			}
			byte[] bytes = zip.toByteArray();
			// Changes one byte inside the written zip so that the entry's data no longer matches
			// its stored checksum.
			bytes[45] ^= 0x55;
			Files.write(new File(jars, "ObserverClient.zip").toPath(), bytes);
			// Result 0, the installed marker, the unpacked jar and exactly one FILE_CONTAINER
			// request together show that the broken local zip was replaced by a single download.
			assertEquals(0, h.checkClientEnvironment(false));
			assertTrue(new File(jars, "installed").exists());
			assertTrue(new File(jars, "ObserverClient.jar").exists());
			assertEquals(1, server.getRequestCount(ArmsMessage.FILE_CONTAINER));
		} finally {
			// Stopped in finally so the server ends even when an assertion fails.
			server.stop();
		}
	}
}
