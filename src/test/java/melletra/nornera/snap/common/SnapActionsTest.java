package melletra.nornera.snap.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import melletra.nornera.snap.api.ConnectionListener;
import melletra.nornera.snap.api.IODevice;
import melletra.nornera.snap.api.LicensePlateList;
import melletra.nornera.snap.api.PTZDirection;
import melletra.nornera.snap.api.Property;
import melletra.nornera.snap.api.SNAP;
import melletra.nornera.snap.api.SNAPException;
import melletra.nornera.snap.api.Session;
import standin.SnapHandler;
import standin.StandInServer;
import testsupport.Gui;

/** Events, actions, IO devices, PTZ, archive protection, remote control and licence plates. */
public class SnapActionsTest {
	/**
	 * Shared by every test, so state such as PTZ locks or protections carries over between them.
	 */
	private static StandInServer sServer;
	private static SnapHandler sSnap;
	private static Session sAdmin;
	private static Session sOperator;

	@BeforeClass
	public static void start() throws Exception {
		File files = new File("snap-actions");
		Gui.deleteTree(files);
		sServer = new StandInServer(files, "4.0.0.158.465", "2.103");
		// Port 0 binds any free port; the returned port builds the host string the sessions
		// connect to.
		String host = "127.0.0.1:" + sServer.startHttp("127.0.0.1", 0);
		sSnap = sServer.getSnap();
		sAdmin = SNAP.openSession(host, "admin", "admin", (ConnectionListener) null);
		sOperator = SNAP.openSession(host, "operator", "op-secret", (ConnectionListener) null);
	}

	@AfterClass
	public static void stop() throws Exception {
		sAdmin.close();
		sOperator.close();
		sServer.stop();
	}

	/**
	 * fail throws an AssertionError, which the SNAPException catch does not take, so a call that
	 * succeeds fails the test; otherwise the code must match, and the exception message is shown
	 * if it does not.
	 */
	private static void assertCode(int code, ThrowingRunnable r) {
		try {
			r.run();
			fail("no error " + code);
		} catch (SNAPException e) {
			assertEquals(e.getMessage(), code, e.getCode());
		}
	}

	interface ThrowingRunnable {
		void run() throws SNAPException;
	}

	/**
	 * Every property here is typed "String".
	 */
	static Property property(String name, String value) {
		Property p = new Property();
		p.setName(name);
		p.setValue(value);
		p.setType("String");
		return p;
	}

	@Test
	public void eventsActionsCustomEventsAndAnnotations() throws Exception {
		sAdmin.propagateEvent("DoorOpened", Collections.singletonList(property("Door", "north")));
		sAdmin.performAction("SwitchLight", Collections.singletonList(property("Light", "on")));
		// A custom event is rejected with code 10 before registration and again after
		// unregistration.
		assertCode(10, () -> sAdmin.propagateCustomEvent("Smoke", 0, 10, Collections.emptyList()));
		sAdmin.registerCustomEvent("Smoke", "Smoke detected", Arrays.asList("room"));
		sAdmin.propagateCustomEvent("Smoke", 1234L, 10, Collections.singletonList(property("room", "lab")));
		sAdmin.unregisterCustomEvent("Smoke");
		assertCode(10, () -> sAdmin.propagateCustomEvent("Smoke", 0, 10, Collections.emptyList()));
		sAdmin.addVideoStreamAnnotation(5, 10, "hello");
		sAdmin.stopVideoStreamAnnotation(5);
		// Stopping an annotation that is already stopped also gives code 10.
		assertCode(10, () -> sAdmin.stopVideoStreamAnnotation(5));
		String events = sSnap.getEvents().toString();
		assertTrue(events, events.contains("event DoorOpened Door=north"));
		assertTrue(events, events.contains("action SwitchLight Light=on"));
		// The custom event is recorded with its property followed by its type, stamp 1234 and
		// camera 10.
		assertTrue(events, events.contains("event Smoke room=lab EventType=Smoke EventStamp=1234 CameraID=10"));
		assertTrue(events, events.contains("annotation 5 Start") && events.contains("annotation 5 Stop"));
	}

	@Test
	public void ioDevicesAndPtz() throws Exception {
		List<IODevice> devices = sAdmin.getIODeviceList();
		assertEquals(1, devices.size());
		assertEquals(2, devices.get(0).getIOPortList().size());
		assertEquals(2, sAdmin.getPTZPositionList(10).size());
		assertEquals("Round", sAdmin.getPTZRouteList(10).get(0).getName());
		assertEquals(2, sAdmin.getPTZRouteDefinition(10, 1).size());
		// Camera 0 is unknown and gives 202.
		assertCode(202, () -> sAdmin.getPTZPositionList(0));

		// While admin holds the lock on camera 10, the operator gets 401 for both locking and
		// moving.
		sAdmin.lockPTZResource(10);
		assertCode(401, () -> sOperator.lockPTZResource(10));
		assertCode(401, () -> sOperator.setPTZPosition(10, 2));
		sAdmin.setPTZPosition(10, 2);
		assertEquals("position 2", sSnap.getPTZState(10));
		// Camera 10 has two positions, so position 9 gives 402.
		assertCode(402, () -> sAdmin.setPTZPosition(10, 9));
		sAdmin.startPTZRoute(10, 1);
		assertEquals("route 1", sSnap.getPTZState(10));
		sAdmin.ptzCenterClick(10, 20, 30, 640, 480);
		sAdmin.continuousPTZ(10, 1, 0, -1);
		assertEquals("continuous 1,0,-1", sSnap.getPTZState(10));
		sAdmin.movePTZRelative(10, PTZDirection.LEFT, 3, PTZDirection.UP, 2, PTZDirection.ZOOMIN, 1);
		assertTrue(sSnap.getPTZState(10), sSnap.getPTZState(10).startsWith("relative left3,up2,in1"));
		sAdmin.refreshPTZResource(10);
		sAdmin.releasePTZResource(10);
		// After admin releases the lock the operator can move the camera; camera 11 is unknown and
		// gives 202.
		sOperator.setPTZPosition(10, 1);
		assertCode(202, () -> sAdmin.setPTZPosition(11, 1));
	}

	@Test
	public void protectionRemoteControlAndLicencePlates() throws Exception {
		// Two ranges are protected and the first is then unprotected with false, leaving one range
		// that starts at 3000.
		sAdmin.setArchiveProtection(10, 1000L, 2000L, true);
		sAdmin.setArchiveProtection(10, 3000L, 4000L, true);
		sAdmin.setArchiveProtection(10, 1000L, 2000L, false);
		assertEquals(1, sSnap.getProtections(10).size());
		assertEquals(3000L, sSnap.getProtections(10).get(0)[0]);
		// A range whose start equals its end gives code 10.
		assertCode(10, () -> sAdmin.setArchiveProtection(10, 5L, 5L, true));

		sAdmin.showCameraInViewport("127.0.0.1", "operator", 10, 1, "Main", 0, 1);
		sAdmin.startSmartGuard("127.0.0.1", "operator", "Outdoor");
		// The user nobody has no running client at that address, giving 204.
		assertCode(204, () -> sAdmin.showOnlineMonitorTool("127.0.0.1", "nobody", 1));
		assertTrue(sSnap.getEvents().toString().contains("control StartSmartGuard operator@127.0.0.1"));

		// Lists set by admin are read back by the operator; the tolerance 1 is kept and the unset
		// ignore-separators flag comes back as null.
		LicensePlateList plates = new LicensePlateList();
		plates.setID(3);
		plates.setName("staff");
		plates.setTolerance(1);
		plates.setLicensePlates(Arrays.asList("AB-123", "CD-456"));
		sAdmin.setLicensePlateLists(Collections.singletonList(plates));
		List<LicensePlateList> back = sOperator.getLicensePlateLists();
		assertEquals(1, back.size());
		assertEquals("staff", back.get(0).getName());
		assertEquals(Integer.valueOf(1), back.get(0).getTolerance());
		assertEquals(null, back.get(0).getIgnoreSeparators());
		assertEquals(Arrays.asList("AB-123", "CD-456"), back.get(0).getLicensePlates());
	}
}
