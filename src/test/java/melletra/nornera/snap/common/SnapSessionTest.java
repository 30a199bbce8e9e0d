/*
 * Tests Session calls against one StandInServer shared by every test in the class, started once in
 * start() and stopped once in stop(); each test opens and closes its own sessions. The tests cover
 * login variants and reconnect, the entity tree, users, languages and the video archive map, and
 * saving, fetching, listing and deleting files, including multi-part transfer of a file over 2 MB.
 * The last test works on FileContainer, SNAPUtils and MPInputStream directly, checking content
 * encoding and the parsing of long-poll replies. Failures are checked by catching SNAPException
 * and comparing its code.
 */
package melletra.nornera.snap.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Random;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import melletra.nornera.snap.api.ConnectionListener;
import melletra.nornera.snap.api.EntityTreeNode;
import melletra.nornera.snap.api.FileContainer;
import melletra.nornera.snap.api.FileContainerList;
import melletra.nornera.snap.api.FileList;
import melletra.nornera.snap.api.RequestedDetails;
import melletra.nornera.snap.api.SNAP;
import melletra.nornera.snap.api.SNAPException;
import melletra.nornera.snap.api.Session;
import melletra.nornera.snap.api.UserDetails;
import standin.StandInServer;
import testsupport.Gui;

/** The SNAP API's session, tree, user, language and file calls against the stand-in server. */
public class SnapSessionTest {
	/**
	 * Shared by all tests; files written by one test stay visible to the next.
	 */
	private static StandInServer sServer;
	private static String sHost;

	@BeforeClass
	public static void start() throws Exception {
		File files = new File("snap-files");
		Gui.deleteTree(files);
		sServer = new StandInServer(files, "4.0.0.158.465", "2.103");
		sHost = "127.0.0.1:" + sServer.startHttp("127.0.0.1", 0);
	}

	@AfterClass
	public static void stop() {
		sServer.stop();
	}

	@Test
	public void openLoginsReconnectAndClose() throws Exception {
		// The admin login gets user ID 1, and empty user name and password give user ID 2.
		Session plain = SNAP.openSession(sHost, "admin", "admin", (ConnectionListener) null);
		assertEquals(1, ((SessionImpl) plain).getUserID());
		Session guest = SNAP.openSession(sHost, "", "", (ConnectionListener) null);
		assertEquals(2, ((SessionImpl) guest).getUserID());
		// A password of "SID-" followed by an open session's ID also opens a session.
		Session sid = SNAP.openSession(sHost, "admin", "SID-" + plain.getSessionID(), (ConnectionListener) null);
		try {
			// A wrong password must fail with code 103.
			SNAP.openSession(sHost, "admin", "wrong", (ConnectionListener) null);
			fail("wrong password accepted");
		} catch (SNAPException e) {
			assertEquals(103, e.getCode());
		}
		// Uses the longer openSession overload with the MD5 digest of the operator's password.
		Session md5 = SNAP.openSession(sHost, false, "operator", SNAPUtils.getMD5digest("op-secret"), true, "NORNERA_INTERNAL", null);
		int before = md5.getSessionID();
		((SessionImpl) md5).reconnect();
		assertNotEquals(before, md5.getSessionID());
		for (Session s : new Session[] { plain, guest, sid, md5 })
			s.close();
		// Any call on a closed session must fail with code 200.
		try {
			plain.getFileList("System", "x");
			fail("closed session answered");
		} catch (SNAPException e) {
			assertEquals(200, e.getCode());
		}
	}

	@Test
	public void treeUsersAndLanguages() throws Exception {
		Session s = SNAP.openSession(sHost, "admin", "admin", (ConnectionListener) null);
		try {
			// The whole tree from entity 0 with every detail has 5 nodes; the tree below entity 2
			// without details has 3.
			Vector<EntityTreeNode> all = s.getEntityTree(0, EnumSet.allOf(RequestedDetails.class), true);
			assertEquals(5, all.size());
			Vector<EntityTreeNode> below = s.getEntityTree(2);
			assertEquals(3, below.size());
			// Without details, camera 10 has no address; with them it has one.
			assertEquals(null, below.stream().filter(n -> n.getEntityID() == 10).findFirst().get().getAddress());
			EntityTreeNode host = all.stream().filter(n -> n.getType().equals("Host")).findFirst().get();
			assertEquals("127.0.0.1", host.getHostDescriptor().getAddress());
			assertEquals("192.0.2.10", all.stream().filter(n -> n.getEntityID() == 10).findFirst().get().getAddress());
			// PTZ details of the PTZ camera only; sorted by name within each parent
			EntityTreeNode ptz = all.stream().filter(n -> n.getEntityID() == 10).findFirst().get();
			// Only camera 10 reports PTZ capabilities, and only when details are requested.
			assertTrue(ptz.getPTZCapabilities().supportsPresetPositions() && !ptz.getPTZCapabilities().supportsAbsoluteMove());
			assertEquals(null, all.stream().filter(n -> n.getEntityID() == 11).findFirst().get().getPTZCapabilities());
			assertEquals(null, below.stream().filter(n -> n.getEntityID() == 10).findFirst().get().getPTZCapabilities());
			// Camera 11 comes before camera 10 in the list, and camera 10 is the second node of
			// the subtree.
			assertTrue(all.indexOf(all.stream().filter(n -> n.getEntityID() == 11).findFirst().get()) < all.indexOf(ptz));
			assertEquals(10, below.get(1).getEntityID());

			// Argument 0 returns all three users; argument 3 returns the one named Operator.
			Vector<UserDetails> users = s.getUserList(0);
			assertEquals(3, users.size());
			assertEquals("Operator", s.getUserList(3).get(0).getName());
			assertEquals(2, s.getLanguageList().size());
			long now = System.currentTimeMillis();
			// Per-second map of camera 10 over the last hour, ending one second ago.
			melletra.nornera.snap.api.VideoArchiveMap map = s.getVideoArchiveMap(10, "Second",
					new melletra.nornera.snap.api.MillisFilter(now - 3_600_000L, now - 1000, 0));
			String slots = new String(((melletra.nornera.snap.api.MapItem) map.getMapItems().get(0)).getSlots());
			assertTrue(slots, slots.startsWith("...") && slots.endsWith("#"));
			assertEquals(10, map.getCameraID());
			// "de" is accepted; an unknown code such as "xx" fails with code 10.
			s.setLanguage("de");
			try {
				s.setLanguage("xx");
				fail("unknown language accepted");
			} catch (SNAPException e) {
				assertEquals(10, e.getCode());
			}
		} finally {
			s.close();
		}
	}

	@Test
	public void saveListGetInPartsAndDelete() throws Exception {
		Session s = SNAP.openSession(sHost, "admin", "admin", (ConnectionListener) null);
		try {
			byte[] small = "small file".getBytes();
			FileContainerList list = new FileContainerList();
			// The fifth argument asks for zipped content, as contentRulesAndMultipartReading
			// shows.
			list.addFileContainer(new FileContainer("Config", "views", "small.txt", "file", true, small, small.length));
			s.saveFile(list, false);
			try {
				// A second save of the same name with false must fail with code 13 rather than
				// replace the file.
				s.saveFile(list, false);
				fail("existing file replaced");
			} catch (SNAPException e) {
				assertEquals(13, e.getCode());
			}
			FileContainer got = s.getFile("Config", "views", "small.txt").getFileContainers().get(0);
			// The returned buffer may hold more than the file, so only the first getDataSize bytes
			// are compared.
			assertArrayEquals(small, java.util.Arrays.copyOf(got.getDataBuffer(), got.getDataSize()));

			// over 2 MB: saved in parts, and fetched in parts after the server's code 11
			byte[] large = new byte[3 * 1024 * 1024 + 17];
			// Seed 1 makes the content the same on every run.
			new Random(1).nextBytes(large);
			list = new FileContainerList();
			list.addFileContainer(new FileContainer("Config", "views", "large.bin", "file", false, large, large.length));
			s.saveFile(list, true);
			// Checked on the server's disk, under snap-files, as well as through the API.
			assertArrayEquals(large, Files.readAllBytes(new File("snap-files/Config/views/large.bin").toPath()));
			FileContainer back = s.getFile("Config", "views", "large.bin").getFileContainers().get(0);
			assertArrayEquals(large, java.util.Arrays.copyOf(back.getDataBuffer(), back.getDataSize()));
			ByteArrayOutputStream parts = new ByteArrayOutputStream();
			// getLargeFile writes the parts into the given stream, which must end up equal to the
			// original.
			s.getLargeFile("Config", "views", "large.bin", parts, null);
			assertArrayEquals(large, parts.toByteArray());

			FileList fl = s.getFileList("Config", "views");
			// Both saved files are listed; after deleting small.txt one remains.
			assertEquals(2, fl.getScopeItems().get(0).getFileItems().size());
			s.deleteFile("Config", "views", "small.txt");
			assertEquals(1, s.getFileList("Config", "views").getScopeItems().get(0).getFileItems().size());

			// The log scope names the current session's ID, and its single file is serverlogs.zip.
			FileList logs = s.getServerLogSize();
			assertEquals("tmp/SNAP" + s.getSessionID(), logs.getScopeItems().get(0).getScope());
			assertEquals("serverlogs.zip", logs.getScopeItems().get(0).getFileItems().get(0).getName());
		} finally {
			s.close();
		}
	}

	@Test
	public void contentRulesAndMultipartReading() throws Exception {
		// only the first data-size bytes are the file, zipped or not
		byte[] buffer = { 1, 2, 3, 4, 9, 9 };
		// With data size 4 of a six-byte buffer, only bytes 1 to 4 are Base64-encoded.
		assertEquals(java.util.Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3, 4 }),
				new FileContainer("D", "S", "n", "file", false, buffer, 4).getBase64FileContent());
		String zipped = new FileContainer("D", "S", "n", "file", true, buffer, 4).getBase64FileContent();
		// Zipped content round-trips through decodeBase64Data with the zipped flag set.
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, FileContainer.decodeBase64Data(zipped, true));
		// The digest is the lowercase hex MD5 of "admin", pinned to a fixed value.
		assertEquals("21232f297a57a5a743894a0e4a801fc3", SNAPUtils.getMD5digest("admin"));

		// a long-poll reply: parts framed by a Content-Length header and an empty line
		String body = "<SNAP><ExecutionStatus ReturnCode=\"0\"/></SNAP>";
		// Two parts, each a Content-Length header, a blank line and exactly that many bytes: an
		// XML reply and the two bytes "ab".
		String stream = "Content-Length: " + body.length() + "\r\n\r\n" + body + "Content-Length: 2\r\n\r\nab";
		MPInputStream in = new MPInputStream(new java.io.ByteArrayInputStream(stream.getBytes()));
		SNAPUtils utils = new SNAPUtils(sHost, false, false);
		// readResponse returns the element inside the SNAP root, here ExecutionStatus.
		assertEquals("ExecutionStatus", utils.readResponse(in, -1).getNodeName());
		// readHttpHeaderPart returns the next part's Content-Length, and readHttpContentPart then
		// reads that many bytes.
		assertEquals(2, utils.readHttpHeaderPart(in));
		assertArrayEquals("ab".getBytes(), utils.readHttpContentPart(in, 2, null));
		// At the end of the stream no part is left, and null is returned.
		assertEquals(null, utils.readHttpContentPart(in, 1, null));
	}
}
