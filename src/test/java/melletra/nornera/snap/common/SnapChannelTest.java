/*
 * Tests a Channel opened on a Session to a StandInServer: each test starts streams through the
 * channel and checks what the shared fListener recorded. The listener turns every callback into a
 * short string in fHeard, and assertions count or search those strings by prefix, such as "frame
 * <stream> <camera>". open() builds a fresh server, then session, then channel for every test, and
 * close() releases them in reverse order. Frames and events arrive on another thread, so tests
 * poll with waitFor instead of asserting right after a call, and use fixed sleeps only to show
 * that nothing more arrives.
 */
package melletra.nornera.snap.common;

import static melletra.nornera.snap.common.SnapActionsTest.property;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import melletra.nornera.snap.api.ArchiveEventStreamDescriptor;
import melletra.nornera.snap.api.ArchiveVideoStreamDescriptor;
import melletra.nornera.snap.api.Channel;
import melletra.nornera.snap.api.ChannelListener;
import melletra.nornera.snap.api.ConnectionListener;
import melletra.nornera.snap.api.DateTimeFilter;
import melletra.nornera.snap.api.Event;
import melletra.nornera.snap.api.Frame;
import melletra.nornera.snap.api.LiveEventStreamDescriptor;
import melletra.nornera.snap.api.LiveVideoStreamDescriptor;
import melletra.nornera.snap.api.LiveViewStreamDescriptor;
import melletra.nornera.snap.api.MillisFilter;
import melletra.nornera.snap.api.Property;
import melletra.nornera.snap.api.PropertyFilter;
import melletra.nornera.snap.api.SNAP;
import melletra.nornera.snap.api.SNAPException;
import melletra.nornera.snap.api.Session;
import melletra.nornera.snap.api.StreamControl;
import melletra.nornera.snap.api.TimedArchiveVideoStreamDescriptor;
import melletra.nornera.snap.api.view.ViewPort;
import standin.StandInServer;
import testsupport.Gui;

/** A channel with its streams against the stand-in, read over the long-poll ReadChannel. */
public class SnapChannelTest {
	/**
	 * Written by the listener callbacks on the channel's reading side and read by the test thread;
	 * Vector's add is synchronized.
	 */
	private final List<String> fHeard = new Vector<>();

	/**
	 * Each callback appends one space-separated line: "start id count", "end id", "frame stream
	 * camera millis", "event stream type propertyCount", "tree id" or "error code"; count,
	 * contains and frameTimes all depend on these exact formats.
	 */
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
			// The millisecond stamp is the last token, which frameTimes parses back into a Long.
			fHeard.add("frame " + frame.getStreamID() + " " + frame.getCameraID() + " " + frame.getMillisStamp());
		}

		@Override
		public void eventReceived(Event event) {
			// Only the number of properties is recorded, so "Alarm 1" tells an event with one
			// property from one with none.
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

	/**
	 * Number of recorded lines that begin with prefix, counted over fHeard at the moment of the
	 * call.
	 */
	private int count(String prefix) {
		return (int) fHeard.stream().filter(s -> s.startsWith(prefix)).count();
	}

	private void waitFor(Callable<Boolean> c) throws Exception {
		// Every wait in this class goes through Gui.waitFor with a 15000 ms limit.
		Gui.waitFor(c, 15000);
	}

	private StandInServer fServer;
	private Session fSession;
	private Channel fChannel;

	@Before
	public void open() throws Exception {
		// The server's file folder is wiped so no files from an earlier run are seen.
		File files = new File("snap-channels");
		Gui.deleteTree(files);
		fServer = new StandInServer(files, "4.0.0.158.465", "2.103");
		// startHttp is given port 0 and its returned int is used as the port in the session
		// address.
		fSession = SNAP.openSession("127.0.0.1:" + fServer.startHttp("127.0.0.1", 0), "admin", "admin", (ConnectionListener) null);
		fChannel = fSession.openChannel(0, 0, fListener);
	}

	@After
	public void close() throws Exception {
		// Closed in the reverse order of open(), channel before session before server.
		fChannel.close();
		fSession.close();
		fServer.stop();
	}

	@Test
	public void streamsEventsSnapshotsArchiveAndDataChanges() throws Exception {
		// One second before now, so the archive filters below include every event propagated from
		// here on.
		long before = System.currentTimeMillis() - 1000;
		Property p = property("Door", "north");
		// Sent before any stream exists: only the archive stream later can see this DoorOpened.
		fSession.propagateEvent("DoorOpened", Collections.singletonList(p));

		// The live stream asks for type "Alarm" only, so the DoorOpened on the next line must not
		// reach it, and exactly one event is counted.
		int events = fChannel.startStream(new LiveEventStreamDescriptor("Alarm", null, fListener));
		fSession.propagateEvent("DoorOpened", Collections.emptyList());
		fSession.propagateEvent("Alarm", Collections.singletonList(p));
		waitFor(() -> fHeard.contains("event " + events + " Alarm 1"));
		assertEquals(1, count("event " + events));

		int live = fChannel.startStream(new LiveVideoStreamDescriptor(10, null, null, 0f, null, fListener));
		waitFor(() -> count("frame " + live + " 10") >= 2);
		// After the pause, the first 1.5 s sleep lets frames already sent land; the count must
		// then stay unchanged over the second 1.5 s.
		fChannel.pauseAllLiveVideoStream();
		Thread.sleep(1500);
		int paused = count("frame " + live);
		Thread.sleep(1500);
		assertEquals(paused, count("frame " + live));
		fChannel.resumeAllLiveVideoStream();
		waitFor(() -> count("frame " + live) > paused);
		// Stopping the stream ends it with an endOfStream callback, which the next wait looks for.
		fChannel.stopStream(live);
		waitFor(() -> fHeard.contains("end " + live));

		// A snapshot also returns a stream ID; it yields one frame from camera 11 and then ends.
		int snapshot = fChannel.getSnapshot(new LiveVideoStreamDescriptor(11, null, null, 0f, null, fListener));
		waitFor(() -> fHeard.contains("end " + snapshot));
		assertEquals(1, count("frame " + snapshot + " 11"));

		// Two DoorOpened events fall in the window (one with a property, one without), so the
		// start callback reports 2 items and two events follow.
		int archive = fChannel.startStream(new ArchiveEventStreamDescriptor("DoorOpened", null, 10, false,
				new MillisFilter(before, System.currentTimeMillis() + 1000, 0), fListener));
		waitFor(() -> fHeard.contains("end " + archive));
		assertTrue(fHeard.toString(), fHeard.contains("start " + archive + " 2"));
		assertEquals(2, count("event " + archive + " DoorOpened"));

		// The window spans 4000 ms from before; the test expects five frames of camera 10, and a
		// maximum of 100 does not cut that count.
		int video = fChannel.startStream(new ArchiveVideoStreamDescriptor(10, 1, 100, false,
				new MillisFilter(before, before + 4000, 0), fListener));
		waitFor(() -> fHeard.contains("end " + video));
		assertEquals(5, count("frame " + video + " 10"));

		List<String> changes = new Vector<>();
		// Data changes reach the listener only for types registered with registerForDataChange.
		fChannel.setDataChangeListener(info -> changes.add(info.toString()));
		fChannel.registerForDataChange(ChangedDataType.IO_PORT_VALUE);
		// Setting port 2 of device 30 to "0" must produce exactly one change notice, and the
		// second port of the first IO device then reads "0".
		fSession.performAction("SetIOPort", Arrays.asList(property("DeviceID", "30"), property("PortID", "2"), property("PortValue", "0")));
		waitFor(() -> changes.size() == 1);
		assertEquals("0", fSession.getIODeviceList().get(0).getIOPortList().get(1).getPortValue());
	}

	@Test
	public void archiveVideoFollowsDateFilterStepMaxFramesAndTimeFlow() throws Exception {
		// Now is rounded down to a whole second and moved 60 s back, so expected frame stamps are
		// exact whole seconds that lie in the past.
		long start = System.currentTimeMillis() / 1000 * 1000 - 60000;
		// No end time: the span is start plus the ISO 8601 duration PT10S, ten seconds.
		DateTimeFilter tenSeconds = new DateTimeFilter(XMLUtils.millisToDateTime(start, null), null, "PT10S");
		// Forward with a maximum of 3 yields start, start+1000 and start+2000.
		int forward = fChannel.startStream(new ArchiveVideoStreamDescriptor(10, 0, 3, false, tenSeconds, fListener));
		// Backward starts at the span's end: with step 2 and a maximum of 3 the stamps are
		// start+10000, start+8000 and start+6000.
		int backward = fChannel.startStream(new ArchiveVideoStreamDescriptor(10, 2, 3, true, tenSeconds, fListener));
		waitFor(() -> fHeard.contains("end " + forward) && fHeard.contains("end " + backward));
		assertEquals(Arrays.asList(start, start + 1000, start + 2000), frameTimes(forward));
		assertEquals(Arrays.asList(start + 10000, start + 8000, start + 6000), frameTimes(backward));
	}

	/**
	 * Stamps of one stream's frames in arrival order, taken from the last token of each "frame"
	 * line.
	 */
	private List<Long> frameTimes(int stream) {
		return fHeard.stream().filter(h -> h.startsWith("frame " + stream + " "))
				.map(h -> Long.valueOf(h.substring(h.lastIndexOf(' ') + 1))).collect(Collectors.toList());
	}

	@Test
	public void pausedStreamsSendNothingUntilResumed() throws Exception {
		int live = fChannel.startStream(new LiveVideoStreamDescriptor(10, null, null, 0f, null, fListener));
		// A 20 s span that began 30 s ago, so the whole span lies in the past and could be sent at
		// once if the stream did not keep its pace.
		long start = System.currentTimeMillis() - 30000;
		int timed = fChannel.startStream(new TimedArchiveVideoStreamDescriptor(11, 0f, 1f,
				new MillisFilter(start, start + 20000, 0), fListener, null));
		waitFor(() -> count("frame " + live) >= 1 && count("frame " + timed) >= 1);
		// the timed stream plays at its pace: not the whole span at once
		assertTrue(fHeard.toString(), count("frame " + timed) < 5);
		// Both streams are paused without waiting for a reply; the 500 ms sleep lets frames
		// already in flight land before the counts are taken.
		fChannel.controlStreamAssync(live, new StreamControl(StreamControl.PAUSE_STREAM, 0));
		fChannel.controlStreamAssync(timed, new StreamControl(StreamControl.PAUSE_STREAM, 0));
		Thread.sleep(500);
		int liveFrames = count("frame " + live);
		int timedFrames = count("frame " + timed);
		// For 2 s neither count may grow while paused; after resume, both must grow again.
		Thread.sleep(2000);
		assertEquals(liveFrames, count("frame " + live));
		assertEquals(timedFrames, count("frame " + timed));
		fChannel.controlStreamAssync(live, new StreamControl(StreamControl.RESUME_STREAM, 0));
		fChannel.controlStreamAssync(timed, new StreamControl(StreamControl.RESUME_STREAM, 0));
		waitFor(() -> count("frame " + live) > liveFrames && count("frame " + timed) > timedFrames);
		fChannel.stopStream(timed);
		// No channelReadException was recorded at any point in the test.
		assertTrue(count("error") == 0);
	}

	@Test
	public void eventStreamsGetOnlyEventsThatPassTheirPropertyFilters() throws Exception {
		long before = System.currentTimeMillis() - 1000;
		// Only events whose Zone matches "B*" pass: of A1, B2, B7 and the event without a Zone,
		// that leaves B2 and B7, so both streams expect 2.
		List<PropertyFilter> zoneB = Collections.singletonList(new PropertyFilter("Zone", "B*"));
		int live = fChannel.startStream(new LiveEventStreamDescriptor("Motion", zoneB, fListener));
		for (String zone : new String[] { "A1", "B2", "B7" })
			fSession.propagateEvent("Motion", Collections.singletonList(property("Zone", zone)));
		fSession.propagateEvent("Motion", Collections.emptyList());
		int archive = fChannel.startStream(new ArchiveEventStreamDescriptor("Motion", zoneB, 10, false,
				new MillisFilter(before, System.currentTimeMillis() + 1000, 0), fListener));
		waitFor(() -> fHeard.contains("end " + archive) && count("event " + live) >= 2);
		// The extra 500 ms gives a wrongly passed event time to arrive before the exact count is
		// checked.
		Thread.sleep(500);
		assertEquals(2, count("event " + live));
		assertEquals(2, count("event " + archive));
	}

	@Test
	public void liveFramesComeAtTheAskedRateAndFromTheViewsCameras() throws Exception {
		// At 5 fps, two seconds give about 10 frames; the assertion allows 5 to 12 for timing
		// slack.
		int live = fChannel.startStream(new LiveVideoStreamDescriptor(10, null, null, 5f, null, fListener));
		List<ViewPort> ports = new ArrayList<>();
		for (int camera : new int[] { 10, 11 }) {
			ViewPort port = new ViewPort();
			port.setEntityID(camera);
			ports.add(port);
		}
		// One view stream over two view ports; its frames must carry camera IDs 10 and 11, and
		// none may carry camera ID 0.
		int view = fChannel.startStream(new LiveViewStreamDescriptor(5f, null, null, ports, fListener));
		waitFor(() -> count("frame " + live) >= 1);
		int first = count("frame " + live);
		Thread.sleep(2000);
		int inTwoSeconds = count("frame " + live) - first;
		assertTrue("frames in 2 s at 5 fps: " + inTwoSeconds, inTwoSeconds >= 5 && inTwoSeconds <= 12);
		assertTrue(count("frame " + view + " 10") >= 1 && count("frame " + view + " 11") >= 1);
		assertEquals(0, count("frame " + view + " 0"));
	}
}
