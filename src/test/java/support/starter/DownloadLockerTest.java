/*
 * Runs DownloadLocker threads against one shared flag folder and records in a single list which
 * listener callbacks each locker fires, and in what order. The first test shows that a second
 * locker waits for the first one's release and then gets only downloadFinished. It also shows that
 * a flag left with a counter that does not rise is taken over. The second test shows that a folder
 * that does not exist gives lockFileError.
 */
package support.starter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import testsupport.Gui;

/** The download lock between starters that download the same version at once. */
public class DownloadLockerTest {

	/**
	 * Each callback appends the locker's name and the event, so the list shows the order across
	 * threads; for example, first's canStartDownload adds "first download".
	 */
	private static DownloadLockListener recorder(List<String> heard, String who) {
		return new DownloadLockListener() {
			@Override
			public void lockFileError() {
				heard.add(who + " error");
			}

			@Override
			public void canStartDownload() {
				heard.add(who + " download");
			}

			@Override
			public void downloadFinished() {
				heard.add(who + " finished");
			}
		};
	}

	@Test
	public void theSecondWaitsForTheFirstAndAStaleFlagIsTakenOver() throws Exception {
		File dir = new File("download-lock");
		Gui.deleteTree(dir);
		dir.mkdirs();
		String path = dir.getPath() + File.separator;
		// Vector because the listeners add to it from the locker threads while the test thread
		// polls it.
		List<String> heard = new Vector<>();
		DownloadLocker first = new DownloadLocker(recorder(heard, "first"), path);
		first.start();
		Gui.waitFor(() -> heard.contains("first download"), 5000);
		DownloadLocker second = new DownloadLocker(recorder(heard, "second"), path);
		second.start();
		// Gives the second locker time to find the first's flag before it is released, so the
		// later assertion shows that it waited instead of also downloading.
		Thread.sleep(1500);
		first.downloadFinished();
		Gui.waitFor(() -> heard.contains("second finished"), 10000);
		assertEquals("[first download, second finished]", heard.toString());

		// a flag whose counter does not rise is left from a dead starter
		Files.write(new File(path + "downloading").toPath(), "7".getBytes());
		// Cleared so the assertions below only see the third locker's events.
		heard.clear();
		DownloadLocker third = new DownloadLocker(recorder(heard, "third"), path);
		third.start();
		// The longest wait here, since the flag only counts as stale once the locker has seen its
		// counter stay the same.
		Gui.waitFor(() -> heard.contains("third download"), 15000);
		third.downloadFinished();
		third.join(5000);
		// Once the locker that took over finishes and its thread ends, no flag file may remain.
		assertEquals(false, new File(path + "downloading").exists());
	}

	@Test
	public void aFlagThatCannotBeCreatedIsReported() throws Exception {
		List<String> heard = new Vector<>();
		// The folder is never created, so the flag file cannot be written in it.
		DownloadLocker locker = new DownloadLocker(recorder(heard, "locker"), "no-such-folder" + File.separator);
		locker.start();
		locker.join(5000);
		assertEquals("[locker error]", heard.toString());
	}
}
