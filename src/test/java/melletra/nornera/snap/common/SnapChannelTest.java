package melletra.nornera.snap.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

import melletra.nornera.snap.api.ArchiveEventStreamDescriptor;
import melletra.nornera.snap.api.ArchiveVideoStreamDescriptor;
import melletra.nornera.snap.api.Channel;
import melletra.nornera.snap.api.ChannelListener;
import melletra.nornera.snap.api.ConnectionListener;
import melletra.nornera.snap.api.Event;
import melletra.nornera.snap.api.Frame;
import melletra.nornera.snap.api.LiveEventStreamDescriptor;
import melletra.nornera.snap.api.LiveVideoStreamDescriptor;
import melletra.nornera.snap.api.MillisFilter;
import melletra.nornera.snap.api.Property;
import melletra.nornera.snap.api.SNAP;
import melletra.nornera.snap.api.SNAPException;
import melletra.nornera.snap.api.Session;
import standin.StandInServer;
import testsupport.Gui;

/** A channel with its streams against the stand-in, read over the long-poll ReadChannel. */
public class SnapChannelTest {
	private final List<String> fHeard = new Vector<>();

	private final ChannelListener fListener = new ChannelListener() {
		@Override
		public void startOfStream(int streamID, int itemCount) {
			fHeard.add("start " + streamID + " " + itemCount);
		}

		@Override
		public void endOfStream(int streamID) {
			fHeard.add("end " + streamID);
		}

		@Override
		public void frameReceived(Frame frame) {
			fHeard.add("frame " + frame.getStreamID() + " " + frame.getCameraID() + " " + frame.getLength());
		}

		@Override
		public void eventReceived(Event event) {
			fHeard.add("event " + event.getStreamID() + " " + event.getEventType() + " " + event.getProperties().size());
		}

		@Override
		public void entityTreeChanged(int entityID) {
			fHeard.add("tree " + entityID);
		}

		@Override
		public void channelReadException(SNAPException ex) {
			fHeard.add("error " + ex.getCode());
		}
	};

	private int count(String prefix) {
		return (int) fHeard.stream().filter(s -> s.startsWith(prefix)).count();
	}

	private void waitFor(Callable<Boolean> c) throws Exception {
		Gui.waitFor(c, 15000);
	}

	@Test
	public void streamsEventsSnapshotsArchiveAndDataChanges() throws Exception {
		File files = new File("snap-channels");
		Gui.deleteTree(files);
		StandInServer server = new StandInServer(files, "4.0.0.158.465", "2.103");
		String host = "127.0.0.1:" + server.startHttp("127.0.0.1", 0);
		Session session = SNAP.openSession(host, "admin", "admin", (ConnectionListener) null);
		try {
			long before = System.currentTimeMillis() - 1000;
			Property p = new Property();
			p.setName("Door");
			p.setValue("north");
			p.setType("String");
			session.propagateEvent("DoorOpened", Collections.singletonList(p));

			Channel channel = session.openChannel(0, 0, fListener);
			int events = channel.startStream(new LiveEventStreamDescriptor("Alarm", null, fListener));
			session.propagateEvent("DoorOpened", Collections.emptyList());
			session.propagateEvent("Alarm", Collections.singletonList(p));
			waitFor(() -> fHeard.contains("event " + events + " Alarm 1"));
			assertEquals(1, count("event " + events));

			int live = channel.startStream(new LiveVideoStreamDescriptor(10, null, null, 0f, null, fListener));
			waitFor(() -> count("frame " + live + " 10") >= 2);
			channel.pauseAllLiveVideoStream();
			Thread.sleep(1500);
			int paused = count("frame " + live);
			Thread.sleep(1500);
			assertEquals(paused, count("frame " + live));
			channel.resumeAllLiveVideoStream();
			waitFor(() -> count("frame " + live) > paused);
			channel.stopStream(live);
			waitFor(() -> fHeard.contains("end " + live));

			int snapshot = channel.getSnapshot(new LiveVideoStreamDescriptor(11, null, null, 0f, null, fListener));
			waitFor(() -> fHeard.contains("end " + snapshot));
			assertEquals(1, count("frame " + snapshot + " 11"));

			int archive = channel.startStream(new ArchiveEventStreamDescriptor("DoorOpened", null, 10, false,
					new MillisFilter(before, System.currentTimeMillis() + 1000, 0), fListener));
			waitFor(() -> fHeard.contains("end " + archive));
			assertTrue(fHeard.toString(), fHeard.contains("start " + archive + " 2"));
			assertEquals(2, count("event " + archive + " DoorOpened"));

			int video = channel.startStream(new ArchiveVideoStreamDescriptor(10, 1, 100, false,
					new MillisFilter(before, before + 4000, 0), fListener));
			waitFor(() -> fHeard.contains("end " + video));
			assertEquals(5, count("frame " + video + " 10"));

			List<String> changes = new Vector<>();
			channel.setDataChangeListener(info -> changes.add(info.toString()));
			channel.registerForDataChange(ChangedDataType.IO_PORT_VALUE);
			Property device = new Property();
			device.setName("DeviceID");
			device.setValue("30");
			Property port = new Property();
			port.setName("PortID");
			port.setValue("2");
			Property value = new Property();
			value.setName("PortValue");
			value.setValue("0");
			session.performAction("SetIOPort", java.util.Arrays.asList(device, port, value));
			waitFor(() -> changes.size() == 1);
			assertEquals("0", session.getIODeviceList().get(0).getIOPortList().get(1).getPortValue());
			channel.close();
		} finally {
			session.close();
			server.stop();
		}
	}
}
