package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import standin.SnapHandler.SnapError;

/**
 * STAND-IN for the channels of the server's SNAP side (not in this repository): the streams a
 * channel runs and the parts that the long-poll ReadChannel hands out, each framed as
 * "Content-Length: N\r\n\r\n" and the bytes. Live video and live view streams give one frame (a
 * placeholder JPEG) per read while not paused; live event streams get the events propagated from
 * then on; archive event streams the recorded events of their time span; archive video streams one
 * frame per second of their time span; registered channels get DataChanged parts.
 */
class SnapChannels {
	private static final long POLL_MILLIS = 1000;
	private static final int ARCHIVE_FRAMES_MAX = 10;

	private final byte[] fJpeg;
	private final Map<Integer, Channel> fChannels = new LinkedHashMap<>();
	/** Recorded events: millis, type, then name/value pairs. */
	private final List<String[]> fEventArchive = new ArrayList<>();
	private int fNextChannelID = 1;
	private int fNextEventID = 1;

	private static class Stream {
		final String fKind;
		final int fEntity;
		final String fEventType;

		Stream(String kind, int entity, String eventType) {
			fKind = kind;
			fEntity = entity;
			fEventType = eventType;
		}
	}

	private static class Channel {
		final int fSession;
		final Deque<byte[]> fParts = new ArrayDeque<>();
		final Map<Integer, Stream> fStreams = new LinkedHashMap<>();
		final Set<String> fDataChanges = new HashSet<>();
		boolean fPaused;

		Channel(int session) {
			fSession = session;
		}
	}

	SnapChannels() throws IOException {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		fJpeg = jpeg.toByteArray();
	}

	synchronized Document open(int session) {
		int id = fNextChannelID++;
		fChannels.put(id, new Channel(session));
		Document d = SnapHandler.newSnap();
		SnapHandler.add(d.getDocumentElement(), "NewChannel").setAttribute("ChannelID", Integer.toString(id));
		return d;
	}

	synchronized void close(int session, Element c) throws SnapError {
		channel(session, c);
		fChannels.remove(Integer.parseInt(c.getAttribute("ChannelID")));
	}

	private Channel channel(int session, Element c) throws SnapError {
		Channel ch = fChannels.get(SnapHandler.parseInt(c.getAttribute("ChannelID")));
		if (ch == null || ch.fSession != session)
			throw new SnapError(201, "no channel " + c.getAttribute("ChannelID"));
		return ch;
	}

	/** Runs the ControlChannel's commands in order. */
	synchronized void control(int session, Element c, SnapHandler snap) throws SnapError, IOException {
		Channel ch = channel(session, c);
		for (Element cmd : SnapHandler.children(c)) {
			String name = cmd.getNodeName();
			int stream = cmd.hasAttribute("StreamID") ? SnapHandler.parseInt(cmd.getAttribute("StreamID")) : 0;
			switch (name) {
			case "StartLiveVideoStream":
				snap.camera(cmd.getAttribute("EntityID"));
				if (Boolean.parseBoolean(cmd.getAttribute("Snapshot"))) {
					add(ch, part("StartOfStream", stream, "DataItemCount", "1"));
					frame(ch, stream, SnapHandler.parseInt(cmd.getAttribute("EntityID")), System.currentTimeMillis());
					add(ch, part("EndOfStream", stream));
				} else {
					ch.fStreams.put(stream, new Stream("live", SnapHandler.parseInt(cmd.getAttribute("EntityID")), null));
					add(ch, part("StartOfStream", stream, "DataItemCount", "-1"));
				}
				break;
			case "StartLiveViewStream":
				ch.fStreams.put(stream, new Stream("live", 0, null));
				add(ch, part("StartOfStream", stream, "DataItemCount", "-1"));
				break;
			case "StartLiveEventStream":
				ch.fStreams.put(stream, new Stream("events", 0, cmd.getAttribute("EventType")));
				add(ch, part("StartOfStream", stream, "DataItemCount", "-1"));
				break;
			case "StartArchiveEventStream":
				archiveEvents(ch, stream, cmd);
				break;
			case "StartArchiveVideoStream":
			case "StartTimedArchiveVideoStream":
				snap.camera(cmd.getAttribute("EntityID"));
				archiveVideo(ch, stream, cmd);
				break;
			case "StopStream":
				if (ch.fStreams.remove(stream) == null)
					throw new SnapError(203, "no running stream " + stream);
				add(ch, part("EndOfStream", stream));
				break;
			case "PauseAllLiveVideoStream":
				ch.fPaused = true;
				break;
			case "ResumeAllLiveVideoStream":
				ch.fPaused = false;
				break;
			case "StreamControl":
				if (!ch.fStreams.containsKey(stream))
					throw new SnapError(203, "no running stream " + stream);
				break;
			case "RegisterForDataChangeNotification":
				ch.fDataChanges.add(cmd.getAttribute("ChangeType"));
				break;
			default:
				throw new SnapError(1, "channel command not supported by the stand-in: " + name);
			}
		}
	}

	/** @return start and end of the request's MillisTimeFilter, Long.MIN_VALUE/MAX_VALUE where open */
	static long[] span(Element cmd) throws SnapError {
		long start = Long.MIN_VALUE;
		long end = Long.MAX_VALUE;
		for (Element f : SnapHandler.children(cmd)) {
			if (f.getNodeName().equals("MillisTimeFilter")) {
				if (f.hasAttribute("Start"))
					start = SnapHandler.parseLong(f.getAttribute("Start"));
				if (f.hasAttribute("End"))
					end = SnapHandler.parseLong(f.getAttribute("End"));
				if (f.hasAttribute("Duration") && f.hasAttribute("Start"))
					end = start + SnapHandler.parseLong(f.getAttribute("Duration"));
			}
		}
		return new long[] { start, end };
	}

	private void archiveEvents(Channel ch, int stream, Element cmd) throws SnapError {
		long[] span = span(cmd);
		String type = cmd.getAttribute("EventType");
		int max = cmd.hasAttribute("MaxEvents") ? SnapHandler.parseInt(cmd.getAttribute("MaxEvents")) : Integer.MAX_VALUE;
		List<String[]> found = new ArrayList<>();
		for (String[] e : fEventArchive) {
			long millis = Long.parseLong(e[0]);
			if (millis >= span[0] && millis <= span[1] && (type.isEmpty() || type.equals(e[1])))
				found.add(e);
		}
		if ("Backward".equals(cmd.getAttribute("TimeFlow")))
			Collections.reverse(found);
		found = found.subList(0, Math.min(max, found.size()));
		add(ch, part("StartOfStream", stream, "DataItemCount", Integer.toString(found.size())));
		for (String[] e : found)
			add(ch, event(stream, e));
		add(ch, part("EndOfStream", stream));
	}

	private void archiveVideo(Channel ch, int stream, Element cmd) throws IOException, SnapError {
		long[] span = span(cmd);
		long start = span[0] == Long.MIN_VALUE ? System.currentTimeMillis() - 60000 : span[0];
		long end = span[1] == Long.MAX_VALUE ? start + 60000 : span[1];
		int count = (int) Math.max(0, Math.min(ARCHIVE_FRAMES_MAX, (end - start) / 1000 + 1));
		add(ch, part("StartOfStream", stream, "DataItemCount", Integer.toString(count)));
		for (int i = 0; i < count; i++)
			frame(ch, stream, SnapHandler.parseInt(cmd.getAttribute("EntityID")), start + i * 1000L);
		add(ch, part("EndOfStream", stream));
	}

	/** An event reaches the live event streams of its type and is kept for archive streams. */
	synchronized void eventPropagated(String type, List<String> nameValues) {
		String[] e = new String[2 + nameValues.size()];
		e[0] = Long.toString(System.currentTimeMillis());
		e[1] = type;
		for (int i = 0; i < nameValues.size(); i++)
			e[2 + i] = nameValues.get(i);
		fEventArchive.add(e);
		for (Channel ch : fChannels.values())
			for (Map.Entry<Integer, Stream> s : ch.fStreams.entrySet())
				if (s.getValue().fKind.equals("events")
						&& (s.getValue().fEventType.isEmpty() || s.getValue().fEventType.equals(type)))
					add(ch, event(s.getKey(), e));
		notifyAll();
	}

	synchronized void dataChanged(String changeType, String... attributes) {
		for (Channel ch : fChannels.values())
			if (ch.fDataChanges.contains(changeType)) {
				Document d = SnapHandler.newSnap();
				Element dc = SnapHandler.add(d.getDocumentElement(), "DataChanged");
				dc.setAttribute("ChangeType", changeType);
				for (int i = 0; i + 1 < attributes.length; i += 2)
					dc.setAttribute(attributes[i], attributes[i + 1]);
				add(ch, bytes(d));
			}
		notifyAll();
	}

	/** The reply of a ReadChannel: what is queued, waiting up to a second for it. */
	synchronized byte[] read(int session, Element c) throws SnapError, IOException {
		Channel ch = channel(session, c);
		if (ch.fParts.isEmpty() && !hasLive(ch)) {
			try {
				wait(POLL_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (!fChannels.containsValue(ch))
			throw new SnapError(201, "channel closed");
		if (!ch.fPaused)
			for (Map.Entry<Integer, Stream> s : ch.fStreams.entrySet())
				if (s.getValue().fKind.equals("live"))
					frame(ch, s.getKey(), s.getValue().fEntity, System.currentTimeMillis());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (!ch.fParts.isEmpty()) {
			byte[] p = ch.fParts.poll();
			out.write(("Content-Length: " + p.length + "\r\n\r\n").getBytes("US-ASCII"));
			out.write(p);
		}
		return out.toByteArray();
	}

	private static boolean hasLive(Channel ch) {
		return !ch.fPaused && ch.fStreams.values().stream().anyMatch(s -> s.fKind.equals("live"));
	}

	private void frame(Channel ch, int stream, int entity, long millis) {
		Document d = SnapHandler.newSnap();
		Element fh = SnapHandler.add(d.getDocumentElement(), "FrameHeader");
		fh.setAttribute("EntityID", Integer.toString(entity));
		fh.setAttribute("StreamID", Integer.toString(stream));
		fh.setAttribute("MillisStamp", Long.toString(millis));
		fh.setAttribute("Type", "JPEG");
		add(ch, bytes(d));
		add(ch, fJpeg);
	}

	private byte[] event(int stream, String[] e) {
		Document d = SnapHandler.newSnap();
		Element ev = SnapHandler.add(d.getDocumentElement(), "Event");
		ev.setAttribute("StreamID", Integer.toString(stream));
		ev.setAttribute("EventID", Integer.toString(fNextEventID++));
		ev.setAttribute("EventType", e[1]);
		ev.setAttribute("MillisStamp", e[0]);
		for (int i = 2; i + 1 < e.length; i += 2) {
			Element p = SnapHandler.add(ev, "EventProperty");
			SnapHandler.add(p, "Name").appendChild(d.createTextNode(e[i]));
			SnapHandler.add(p, "Value").appendChild(d.createTextNode(e[i + 1]));
			SnapHandler.add(p, "Type").appendChild(d.createTextNode("String"));
		}
		return bytes(d);
	}

	private static byte[] part(String name, int stream, String... attributes) {
		Document d = SnapHandler.newSnap();
		Element e = SnapHandler.add(d.getDocumentElement(), name);
		e.setAttribute("StreamID", Integer.toString(stream));
		for (int i = 0; i + 1 < attributes.length; i += 2)
			e.setAttribute(attributes[i], attributes[i + 1]);
		return bytes(d);
	}

	private static byte[] bytes(Document d) {
		try {
			return SnapHandler.toBytes(d);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void add(Channel ch, byte[] part) {
		ch.fParts.add(part);
		notifyAll();
	}

}
