package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import melletra.nornera.snap.api.StreamControl;
import melletra.nornera.snap.common.XMLUtils;
import standin.SnapHandler.SnapError;

/**
 * STAND-IN for the channels of the server's SNAP side (not in this repository): the streams a
 * channel runs and the parts that the long-poll ReadChannel hands out, each framed as
 * "Content-Length: N\r\n\r\n" and the bytes. Live video streams give frames (a placeholder JPEG)
 * at their Fps (without one, a frame per read), live view streams a frame of each view port's
 * camera; live event streams get the events propagated from then on that pass their property
 * filters; archive event streams the recorded ones of their time span; archive video streams the
 * recorded frames of their time span (one a second), stepped, backward and at most MaxFrames; timed
 * archive streams play those frames at their playback speed. A StreamControl pauses or resumes a
 * stream; registered channels get DataChanged parts.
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
		final int[] fEntities;
		final String fEventType;
		/** Property name and value pattern of each PropertyFilter of an event stream. */
		final List<String[]> fFilters = new ArrayList<>();
		/** Live: millis between frames (0: one a read); timed: the playback speed ratio. */
		final double fPace;
		/** Live: when the next frame is due; timed: archive time of the next frame. */
		long fNext;
		/** Timed: the archive time played up to, the end of the span and the time of the last update. */
		long fPlayed;
		long fEnd;
		long fUpdated;
		boolean fPaused;

		Stream(String kind, int[] entities, String eventType, double pace) {
			fKind = kind;
			fEntities = entities;
			fEventType = eventType;
			fPace = pace;
			fNext = fUpdated = System.currentTimeMillis();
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
					live(ch, stream, cmd, new int[] { SnapHandler.parseInt(cmd.getAttribute("EntityID")) });
				}
				break;
			case "StartLiveViewStream":
				List<Element> ports = SnapHandler.elements(cmd, "ViewPort");
				ports.removeIf(port -> !port.hasAttribute("EntityID"));
				int[] cameras = new int[ports.size()];
				for (int i = 0; i < cameras.length; i++)
					cameras[i] = snap.camera(ports.get(i).getAttribute("EntityID"));
				live(ch, stream, cmd, cameras);
				break;
			case "StartLiveEventStream":
				ch.fStreams.put(stream, eventStream(cmd));
				add(ch, part("StartOfStream", stream, "DataItemCount", "-1"));
				break;
			case "StartArchiveEventStream":
				archiveEvents(ch, stream, cmd);
				break;
			case "StartArchiveVideoStream":
				snap.camera(cmd.getAttribute("EntityID"));
				archiveVideo(ch, stream, cmd);
				break;
			case "StartTimedArchiveVideoStream":
				long[] span = archiveSpan(cmd);
				float speed = cmd.hasAttribute("PlaybackSpeedRatio") ? Float.parseFloat(cmd.getAttribute("PlaybackSpeedRatio")) : 1f;
				Stream timed = new Stream("timed", new int[] { snap.camera(cmd.getAttribute("EntityID")) }, null, speed > 0 ? speed : 1);
				timed.fNext = timed.fPlayed = span[0];
				timed.fEnd = span[1];
				ch.fStreams.put(stream, timed);
				add(ch, part("StartOfStream", stream, "DataItemCount", Long.toString((span[1] - span[0]) / 1000 + 1)));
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
				Stream s = ch.fStreams.get(stream);
				if (s == null)
					throw new SnapError(203, "no running stream " + stream);
				int type = SnapHandler.parseInt(cmd.getAttribute("Type"));
				if (type != StreamControl.PAUSE_STREAM && type != StreamControl.RESUME_STREAM)
					throw new SnapError(1, "stream control not supported by the stand-in: " + cmd.getAttribute("TypeName"));
				play(s, System.currentTimeMillis());
				s.fPaused = type == StreamControl.PAUSE_STREAM;
				break;
			case "RegisterForDataChangeNotification":
				ch.fDataChanges.add(cmd.getAttribute("ChangeType"));
				break;
			default:
				throw new SnapError(1, "channel command not supported by the stand-in: " + name);
			}
		}
	}

	private void live(Channel ch, int stream, Element cmd, int[] cameras) {
		float fps = cmd.hasAttribute("Fps") ? Float.parseFloat(cmd.getAttribute("Fps")) : 0;
		ch.fStreams.put(stream, new Stream("live", cameras, null, fps > 0 ? 1000 / fps : 0));
		add(ch, part("StartOfStream", stream, "DataItemCount", "-1"));
	}

	private static Stream eventStream(Element cmd) {
		Stream s = new Stream("events", new int[0], cmd.getAttribute("EventType"), 0);
		for (Element f : SnapHandler.elements(cmd, "PropertyFilter"))
			s.fFilters.add(new String[] { SnapHandler.elements(f, "PropertyName").get(0).getTextContent(),
					SnapHandler.elements(f, "ValuePattern").get(0).getTextContent() });
		return s;
	}

	/** An event passes a stream of its type (or of any type) when each property filter matches. */
	private static boolean passes(Stream s, String[] e) {
		if (!s.fEventType.isEmpty() && !s.fEventType.equals(e[1]))
			return false;
		for (String[] f : s.fFilters) {
			boolean found = false;
			// the value pattern's '*' stands for any text and '?' for any one character
			String pattern = Pattern.quote(f[1]).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
			for (int i = 2; i + 1 < e.length; i += 2)
				found |= e[i].equals(f[0]) && e[i + 1].matches(pattern);
			if (!found)
				return false;
		}
		return true;
	}

	/**
	 * @return start and end of the request's MillisTimeFilter or DateTimeFilter,
	 *         Long.MIN_VALUE/MAX_VALUE where open
	 */
	static long[] span(Element cmd) throws SnapError {
		long start = Long.MIN_VALUE;
		long end = Long.MAX_VALUE;
		for (Element f : SnapHandler.children(cmd)) {
			boolean millis = f.getNodeName().equals("MillisTimeFilter");
			if (millis || f.getNodeName().equals("DateTimeFilter")) {
				if (f.hasAttribute("Start"))
					start = time(f.getAttribute("Start"), millis, false);
				if (f.hasAttribute("End"))
					end = time(f.getAttribute("End"), millis, false);
				if (f.hasAttribute("Duration") && f.hasAttribute("Start"))
					end = start + time(f.getAttribute("Duration"), millis, true);
			}
		}
		return new long[] { start, end };
	}

	/** A time in millis, or a SNAP date-time or duration. */
	private static long time(String value, boolean millis, boolean duration) throws SnapError {
		if (millis)
			return SnapHandler.parseLong(value);
		try {
			return duration ? XMLUtils.durationToMillis(value) : XMLUtils.dateTimeToMillis(value);
		} catch (Exception e) {
			throw new SnapError(10, "not a date-time or duration: '" + value + "'");
		}
	}

	/** @return the span of a video archive request: without a start the last minute, without an end one minute */
	private static long[] archiveSpan(Element cmd) throws SnapError {
		long[] span = span(cmd);
		if (span[0] == Long.MIN_VALUE)
			span[0] = System.currentTimeMillis() - 60000;
		if (span[1] == Long.MAX_VALUE)
			span[1] = span[0] + 60000;
		return span;
	}

	private void archiveEvents(Channel ch, int stream, Element cmd) throws SnapError {
		long[] span = span(cmd);
		Stream filter = eventStream(cmd);
		int max = cmd.hasAttribute("MaxEvents") ? SnapHandler.parseInt(cmd.getAttribute("MaxEvents")) : Integer.MAX_VALUE;
		List<String[]> found = new ArrayList<>();
		for (String[] e : fEventArchive) {
			long millis = Long.parseLong(e[0]);
			if (millis >= span[0] && millis <= span[1] && passes(filter, e))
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

	/** Every FrameStep-th recorded frame of the span, from its end when backward, at most MaxFrames. */
	private void archiveVideo(Channel ch, int stream, Element cmd) throws IOException, SnapError {
		long[] span = archiveSpan(cmd);
		long frames = Math.max(0, (span[1] - span[0]) / 1000 + 1);
		int step = cmd.hasAttribute("FrameStep") ? Math.max(1, SnapHandler.parseInt(cmd.getAttribute("FrameStep"))) : 1;
		int max = cmd.hasAttribute("MaxFrames") ? SnapHandler.parseInt(cmd.getAttribute("MaxFrames")) : ARCHIVE_FRAMES_MAX;
		boolean backward = "Backward".equals(cmd.getAttribute("TimeFlow"));
		int count = (int) Math.min(max, (frames + step - 1) / step);
		add(ch, part("StartOfStream", stream, "DataItemCount", Integer.toString(count)));
		for (long i = 0; i < count; i++)
			frame(ch, stream, SnapHandler.parseInt(cmd.getAttribute("EntityID")),
					span[0] + 1000 * (backward ? frames - 1 - i * step : i * step));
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
				if (s.getValue().fKind.equals("events") && !s.getValue().fPaused && passes(s.getValue(), e))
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

	/**
	 * The reply of a ReadChannel: what is queued, waiting up to a second for it or until a live or
	 * timed archive stream's next frame is due.
	 */
	synchronized byte[] read(int session, Element c) throws SnapError, IOException {
		Channel ch = channel(session, c);
		long now = System.currentTimeMillis();
		long due = now + POLL_MILLIS;
		for (Stream s : ch.fStreams.values())
			if (s.fKind.equals("live") && !s.fPaused && !ch.fPaused && s.fEntities.length > 0)
				due = Math.min(due, s.fNext);
			else if (s.fKind.equals("timed") && !s.fPaused) {
				play(s, now);
				due = Math.min(due, now + (long) ((s.fNext - s.fPlayed) / s.fPace));
			}
		if (ch.fParts.isEmpty() && due > now) {
			try {
				wait(due - now);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (!fChannels.containsValue(ch))
			throw new SnapError(201, "channel closed");
		now = System.currentTimeMillis();
		for (Iterator<Map.Entry<Integer, Stream>> it = ch.fStreams.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, Stream> e = it.next();
			Stream s = e.getValue();
			if (s.fKind.equals("live") && !s.fPaused && !ch.fPaused && s.fNext <= now) {
				for (int camera : s.fEntities)
					frame(ch, e.getKey(), camera, now);
				s.fNext = now + (long) s.fPace;
			} else if (s.fKind.equals("timed")) {
				play(s, now);
				for (; s.fNext <= s.fPlayed && s.fNext <= s.fEnd; s.fNext += 1000)
					frame(ch, e.getKey(), s.fEntities[0], s.fNext);
				if (s.fNext > s.fEnd) {
					add(ch, part("EndOfStream", e.getKey()));
					it.remove();
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (!ch.fParts.isEmpty()) {
			byte[] p = ch.fParts.poll();
			out.write(("Content-Length: " + p.length + "\r\n\r\n").getBytes("US-ASCII"));
			out.write(p);
		}
		return out.toByteArray();
	}

	/** A timed archive stream's playback advances at its speed while it is not paused. */
	private static void play(Stream s, long now) {
		if (!s.fPaused)
			s.fPlayed += (long) ((now - s.fUpdated) * s.fPace);
		s.fUpdated = now;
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
