/*
 * Builds a fake install medium on disk (library files, a player executable, a zipped client and a
 * version file) and checks that Media accepts it only once setup.exe exists and reads its version.
 * It then installs the medium and checks the version folder. Listed libraries arrive without the
 * _64 suffix, and an unlisted one is left out.
 */
package applet.utils.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import support.starter.NorneRaStarter;
import testsupport.Gui;

/** Local-media install: the media check, then libraries, player and client into the version folder. */
public class InstallerTest {

	@Test
	public void localMediaIsCheckedAndInstalled() throws Exception {
		// Must equal what Media derives from the two lines written to version.info, as the media
		// check asserts below.
		String version = "3.1.0.132.301";
		File media = new File("media");
		Gui.deleteTree(media);
		File libs = new File(media, "client/libs/linux");
		libs.mkdirs();
		Environment env = new Environment(version, NorneRaStarter.getInstallDirManager());
		Installer installer = new Installer(env);
		// Removing any earlier client folder is what lets isProductInstalled start out false.
		Gui.deleteTree(new File(env.getClientTopDir()));
		// Each library file holds its own name as bytes, so the installed copy can be checked by
		// content, e.g. libH264Codec.so reads "H264Codec".
		for (String lib : installer.getLibraryNames())
			Files.write(new File(libs, "lib" + lib + "_64.so").toPath(), lib.getBytes());
		// A library that getLibraryNames does not list; it must not be installed.
		Files.write(new File(libs, "libOther_64.so").toPath(), new byte[1]);
		Files.write(new File(media, "client/SAFEplayer.exe").toPath(), new byte[1]);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(media, "client/ObserverClient.zip")))) {
			zip.putNextEntry(new ZipEntry("ObserverClient.jar"));
			zip.write(new byte[10]);
		}
		Files.write(new File(media, "version.info").toPath(), "3.1.0\n132.301\n".getBytes());

		Media m = new Media(media.getPath());
		// Libraries, player, client zip and version file are all present, yet without setup.exe
		// the format check still fails.
		assertFalse(m.isValidFormat());
		Files.write(new File(media, "setup.exe").toPath(), new byte[1]);
		assertTrue(m.isValidFormat());
		assertEquals(version, m.getVersionOfMedia());

		assertFalse(installer.isProductInstalled(false));
		installer.install(m, null);
		assertTrue(installer.isProductInstalled(false));
		assertEquals("H264Codec", new String(Files.readAllBytes(new File(env.getClientLibDir(), "libH264Codec.so").toPath())));
		// Dropping the _64 suffix would name this file libOther.so, and its absence shows that
		// only listed libraries are copied.
		assertFalse(new File(env.getClientLibDir(), "libOther.so").exists());
		assertTrue(new File(env.getClientAppDir(), "ObserverClient.jar").exists());
	}
}
