package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;

import melletra.nornera.snap.common.EntityTreeNodeImpl;
import melletra.nornera.snap.common.SNAPUtils;

/**
 * STAND-IN for the SNAP side of the surveillance server (not in this repository): answers the
 * XML requests ({@code <SNAP>} with one command element) from state it keeps. Users, languages and
 * the entity tree come from standin/data.xml; files lie in the files folder as
 * {@code <Domain>/<Scope>/<Name>}. Channels and their streams are {@link SnapChannels}. The action
 * SetIOPort (properties DeviceID, PortID, PortValue) sets an output port, which channels registered
 * for IO_PORT_VALUE hear of. A command it does not know gets an ExecutionStatus error.
 */
public class SnapHandler {
	public static final int MAX_FILE_LENGTH = 2097152;
	private static final int PART_LENGTH = 1024 * 1024;

	private final File fFiles;
	private final File fLogs;
	private final Document fData;
	private final Map<Integer, String> fSessions = new HashMap<>();
	private final Map<Integer, String> fLanguages = new HashMap<>();
	private final Map<String, ByteArrayOutputStream> fUploads = new HashMap<>();
	/** PTZ camera to the session that holds its lock. */
	private final Map<Integer, Integer> fPTZLocks = new HashMap<>();
	/** PTZ camera to what it does now ("position 2", "route 1", "continuous 1,0,0", ...). */
	private final Map<Integer, String> fPTZStates = new HashMap<>();
	private final Map<String, String> fCustomEvents = new HashMap<>();
	private final Map<String, Integer> fAnnotations = new HashMap<>();
	private final Map<Integer, List<long[]>> fProtections = new HashMap<>();
	private final List<String> fEvents = new ArrayList<>();
	private Element fLicensePlateLists;
	private final SnapChannels fChannels = new SnapChannels();
	/** The cameras record from the stand-in's start on, one frame a second. */
	private final long fRecordingStart = System.currentTimeMillis();
	private int fNextSessionID = 1000;
	private static final SNAPUtils SORTER = new SNAPUtils("localhost", false, false);

	public SnapHandler(File files, File logs) throws Exception {
		fFiles = files;
		fLogs = logs;
		try (InputStream in = SnapHandler.class.getResourceAsStream("/standin/data.xml")) {
			fData = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
	}

	void handle(HttpExchange ex, byte[] body) throws IOException {
		Document response;
		try {
			Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
			Element command = firstElement(request.getDocumentElement());
			StandInServer.log(fLogs, "SNAP " + command.getNodeName());
			if (command.getNodeName().equals("ReadChannel")) {
				// the long poll waits outside the handler's lock; its parts carry their own lengths
				byte[] parts = fChannels.read(session(command), command);
				ex.getResponseHeaders().set("Content-Type", "text/xml");
				ex.sendResponseHeaders(200, 0);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(parts);
				}
				return;
			}
			response = answer(command);
		} catch (SnapError e) {
			response = status(e.fCode, e.getMessage());
		} catch (Exception e) {
			response = status(1, "stand-in: " + e);
		}
		byte[] bytes = toBytes(response);
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private synchronized Document answer(Element c) throws Exception {
		String name = c.getNodeName();
		if (name.equals("OpenSession"))
			return openSession(c);
		int session = sessionOf(c);
		switch (name) {
		case "CloseSession":
			fSessions.remove(session);
			return status(0, null);
		case "LiveSignal":
			return status(0, null);
		case "GetEntityTree":
			return entityTree(c);
		case "GetUserList":
			return userList(c);
		case "GetLanguageList":
			return languageList();
		case "SetLanguage":
			for (Element l : elements(fData.getDocumentElement(), "Language"))
				if (l.getAttribute("LanguageCode").equals(c.getAttribute("LanguageCode"))) {
					fLanguages.put(session, l.getAttribute("LanguageCode"));
					return status(0, null);
				}
			throw new SnapError(10, "unknown language " + c.getAttribute("LanguageCode"));
		case "GetFileList":
			return fileList(c.getAttribute("Domain"), c.getAttribute("Scope"));
		case "GetServerLogSize":
			return serverLogSize(session);
		case "GetFile":
			return getFile(c);
		case "GetLargeFile":
			return getLargeFile(c);
		case "SaveFile":
			return saveFile(c);
		case "SaveLargeFile":
			return saveLargeFile(c);
		case "DeleteFile":
			File f = file(c.getAttribute("Domain"), c.getAttribute("Scope"), c.getAttribute("Name"));
			if (!f.isFile() || !f.delete())
				throw new SnapError(12, "no such file " + c.getAttribute("Name"));
			return status(0, null);
		case "PropagateEvent":
			return propagateEvent(session, c);
		case "PerformAction":
			if (c.getAttribute("ActionType").equals("SetIOPort"))
				setIOPort(c);
			fEvents.add("action " + c.getAttribute("ActionType") + properties(c, "ActionProperty"));
			return status(0, null);
		case "OpenChannel":
			return fChannels.open(session);
		case "ControlChannel":
			fChannels.control(session, c, this);
			return status(0, null);
		case "CloseChannel":
			fChannels.close(session, c);
			return status(0, null);
		case "VideoStreamAnnotation":
			// a start names the camera; a stop names only a running annotation
			if (c.hasAttribute("Action")) {
				if (fAnnotations.remove(c.getAttribute("AnnotationID")) == null)
					throw new SnapError(10, "no running annotation " + c.getAttribute("AnnotationID"));
			} else {
				fAnnotations.put(c.getAttribute("AnnotationID"), camera(c));
			}
			fEvents.add("annotation " + c.getAttribute("AnnotationID") + " " + (c.hasAttribute("Action") ? c.getAttribute("Action") : "Start"));
			return status(0, null);
		case "GetVideoArchiveMap":
			return archiveMap(c);
		case "GetIODeviceList":
			return copyOf("IODeviceList", elements(fData.getDocumentElement(), "IODevice"));
		case "GetPTZPositionList":
			return copyOf("PTZPositionList", ptz("PTZPosition", camera(c), null));
		case "GetPTZRouteList":
			return copyOf("PTZRouteList", ptz("PTZRoute", camera(c), null));
		case "GetPTZRouteDefinition":
			return copyOf("PTZRouteDefinition", ptz("PTZRouteDefinitionElement", camera(c), route(c)));
		case "LockPTZResource":
		case "RefreshPTZResource":
			lockPTZ(session, camera(c), name.startsWith("Refresh"));
			return status(0, null);
		case "ReleasePTZResource":
			lockPTZ(session, camera(c), true);
			fPTZLocks.remove(camera(c));
			return status(0, null);
		case "StartPTZRoute":
		case "StopPTZRoute":
		case "SetPTZPosition":
		case "PTZCenterClick":
		case "ContinuousPTZ":
		case "MovePTZRelative":
			return controlPTZ(session, c);
		case "SetArchiveProtection":
			return archiveProtection(c);
		case "ShowViewOfWindow":
		case "ShowCameraInViewport":
		case "ShowOnlineMonitorTool":
		case "ShowArchiveForCamera":
		case "StartSmartGuard":
		case "StopSmartGuard":
			return remoteControl(c);
		case "SetLicensePlateLists":
			fLicensePlateLists = firstElement(c);
			return status(0, null);
		case "GetLicensePlateLists":
			Document d = newSnap();
			d.getDocumentElement().appendChild(fLicensePlateLists == null ? d.createElement("LicensePlateLists")
					: d.importNode(fLicensePlateLists, true));
			return d;
		default:
			throw new SnapError(1, "command not supported by the stand-in: " + name);
		}
	}

	/** Custom events are registered (with a text), unregistered (empty text) and propagated. */
	private Document propagateEvent(int session, Element c) throws SnapError {
		String type = c.getAttribute("EventType");
		Map<String, String> props = propertyMap(c, "EventProperty");
		if (type.equals("CustomEvent")) {
			String custom = props.get("EventType");
			if (custom == null)
				throw new SnapError(10, "CustomEvent without EventType");
			String text = props.get("EventText");
			if (text != null && !text.isEmpty()) {
				fCustomEvents.put(custom, text);
				return status(0, null);
			}
			if (text != null && props.size() == 2) {
				if (fCustomEvents.remove(custom) == null)
					throw new SnapError(10, "custom event not registered: " + custom);
				return status(0, null);
			}
			if (!fCustomEvents.containsKey(custom))
				throw new SnapError(10, "custom event not registered: " + custom);
			type = custom;
		}
		fEvents.add("event " + type + properties(c, "EventProperty"));
		List<String> nameValues = new ArrayList<>();
		for (Map.Entry<String, String> e : propertyMap(c, "EventProperty").entrySet()) {
			nameValues.add(e.getKey());
			nameValues.add(e.getValue());
		}
		fChannels.eventPropagated(type, nameValues);
		return status(0, null);
	}

	/** The action SetIOPort (DeviceID, PortID, PortValue) sets an output port's value. */
	private void setIOPort(Element c) throws SnapError {
		Map<String, String> props = propertyMap(c, "ActionProperty");
		for (Element d : elements(fData.getDocumentElement(), "IODevice"))
			for (Element port : elements(d, "IOPort"))
				if (d.getAttribute("DeviceID").equals(props.get("DeviceID")) && port.getAttribute("PortID").equals(props.get("PortID"))
						&& port.getAttribute("PortType").equals("output")) {
					port.setAttribute("PortValue", props.get("PortValue"));
					fChannels.dataChanged("IO_PORT_VALUE", "DeviceID", props.get("DeviceID"), "PortID", props.get("PortID"),
							"PortValue", props.get("PortValue"));
					return;
				}
		throw new SnapError(10, "no output port " + props.get("PortID") + " of device " + props.get("DeviceID"));
	}

	private synchronized int session(Element c) throws SnapError {
		return sessionOf(c);
	}

	static List<Element> children(Element parent) {
		List<Element> result = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				result.add((Element) n);
		return result;
	}

	/** @return the Name and Value of each property element, in their order */
	private static Map<String, String> propertyMap(Element c, String element) {
		Map<String, String> props = new java.util.LinkedHashMap<>();
		for (Element p : elements(c, element))
			props.put(p.getElementsByTagName("Name").item(0).getTextContent(), p.getElementsByTagName("Value").item(0).getTextContent());
		return props;
	}

	private static String properties(Element c, String element) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : propertyMap(c, element).entrySet())
			sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
		return sb.toString();
	}

	/** @return the events, actions and annotations received, oldest first */
	public synchronized List<String> getEvents() {
		return new ArrayList<>(fEvents);
	}

	private int camera(Element c) throws SnapError {
		return camera(c.getAttribute("EntityID").isEmpty() ? c.getAttribute("CameraID") : c.getAttribute("EntityID"));
	}

	/** @return the id of the camera entity, SnapError 202 if there is none */
	int camera(String id) throws SnapError {
		for (Element e : elements(fData.getDocumentElement(), "Entity"))
			if (e.getAttribute("EntityID").equals(id) && e.getAttribute("Type").equals("Camera"))
				return parseInt(id);
		throw new SnapError(202, "no camera " + id);
	}

	private static int route(Element c) throws SnapError {
		return parseInt(c.getAttribute("RouteID"));
	}

	private List<Element> ptz(String element, int camera, Integer route) {
		List<Element> result = new ArrayList<>();
		for (Element e : elements(fData.getDocumentElement(), element))
			if (e.getAttribute("EntityID").equals(Integer.toString(camera))
					&& (route == null || e.getAttribute("RouteID").equals(route.toString())))
				result.add(e);
		return result;
	}

	private static Document copyOf(String listName, List<Element> items) {
		Document d = newSnap();
		Element list = add(d.getDocumentElement(), listName);
		for (Element e : items)
			list.appendChild(d.importNode(e, true));
		return d;
	}

	/**
	 * The recording map of a camera over the time filter (default: the last hour), one slot per
	 * unit (Second, Minute or Hour): '#' recorded, '.' not.
	 */
	private Document archiveMap(Element c) throws SnapError {
		int camera = camera(c);
		String unit = c.getAttribute("Unit").isEmpty() ? "Minute" : c.getAttribute("Unit");
		long step = unit.equals("Second") ? 1000L : unit.equals("Hour") ? 3600000L : 60000L;
		long now = System.currentTimeMillis();
		long[] span = SnapChannels.span(c);
		long start = span[0] == Long.MIN_VALUE ? now - 3600000L : span[0];
		long end = span[1] == Long.MAX_VALUE ? now : span[1];
		StringBuilder slots = new StringBuilder();
		long frames = 0;
		for (long t = start; t < end && slots.length() < 10000; t += step) {
			long from = Math.max(t, fRecordingStart);
			long to = Math.min(t + step, now);
			boolean recorded = from < to;
			slots.append(recorded ? '#' : '.');
			if (recorded)
				frames += (to - from) / 1000;
		}
		Document d = newSnap();
		Element map = add(d.getDocumentElement(), "VideoArchiveMap");
		map.setAttribute("EntityID", Integer.toString(camera));
		map.setAttribute("StartDateTime", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date(start)));
		map.setAttribute("Unit", unit);
		Element item = add(map, "MapItem");
		item.setAttribute("FrameCount", Long.toString(frames));
		item.appendChild(d.createTextNode(slots.toString()));
		return d;
	}

	/** A lock is taken when free or held by the session; a refresh or release needs it held. */
	private void lockPTZ(int session, int camera, boolean mustHold) throws SnapError {
		Integer holder = fPTZLocks.get(camera);
		if (holder != null && holder != session)
			throw new SnapError(401, "PTZ of camera " + camera + " is locked by another session");
		if (mustHold && holder == null)
			throw new SnapError(401, "PTZ of camera " + camera + " is not locked");
		fPTZLocks.put(camera, session);
	}

	private Document controlPTZ(int session, Element c) throws SnapError {
		int camera = camera(c);
		String name = c.getNodeName();
		if (!elements(fData.getDocumentElement(), "Entity").stream()
				.anyMatch(e -> e.getAttribute("EntityID").equals(Integer.toString(camera)) && e.hasAttribute("PTZ")))
			throw new SnapError(202, "camera " + camera + " has no PTZ");
		Integer holder = fPTZLocks.get(camera);
		if (holder != null && holder != session)
			throw new SnapError(401, "PTZ of camera " + camera + " is locked by another session");
		String state;
		if (name.equals("SetPTZPosition")) {
			if (ptz("PTZPosition", camera, null).stream().noneMatch(e -> e.getAttribute("PresetPosID").equals(c.getAttribute("PositionID"))))
				throw new SnapError(402, "no position " + c.getAttribute("PositionID"));
			state = "position " + c.getAttribute("PositionID");
		} else if (name.endsWith("PTZRoute")) {
			if (ptz("PTZRoute", camera, route(c)).isEmpty())
				throw new SnapError(402, "no route " + c.getAttribute("RouteID"));
			state = name.startsWith("Start") ? "route " + route(c) : "stopped";
		} else if (name.equals("PTZCenterClick")) {
			state = "center " + c.getAttribute("X") + "," + c.getAttribute("Y") + " of " + c.getAttribute("ImageWidth") + "x"
					+ c.getAttribute("ImageHeight");
		} else if (name.equals("ContinuousPTZ")) {
			state = "continuous " + c.getAttribute("PanSpeed") + "," + c.getAttribute("TiltSpeed") + "," + c.getAttribute("ZoomSpeed");
		} else {
			state = "relative " + c.getAttribute("PanDir") + c.getAttribute("PanSpeed") + "," + c.getAttribute("TiltDir")
					+ c.getAttribute("TiltSpeed") + "," + c.getAttribute("ZoomDir") + c.getAttribute("ZoomSpeed");
		}
		fPTZStates.put(camera, state);
		return status(0, null);
	}

	/** @return what the PTZ camera does after the last control request */
	public synchronized String getPTZState(int camera) {
		return fPTZStates.get(camera);
	}

	private Document archiveProtection(Element c) throws SnapError {
		int camera = camera(c);
		long from = parseLong(c.getAttribute("From"));
		long to = parseLong(c.getAttribute("To"));
		if (from >= to)
			throw new SnapError(10, "empty interval " + from + "-" + to);
		List<long[]> intervals = fProtections.computeIfAbsent(camera, k -> new ArrayList<>());
		intervals.removeIf(i -> i[0] == from && i[1] == to);
		if (Boolean.parseBoolean(c.getAttribute("Set")))
			intervals.add(new long[] { from, to });
		return status(0, null);
	}

	/** @return the protected intervals of the camera's archive */
	public synchronized List<long[]> getProtections(int camera) {
		return new ArrayList<>(fProtections.getOrDefault(camera, new ArrayList<>()));
	}

	/** Remote client control goes to a logged-in user's client; the stand-in records it. */
	private Document remoteControl(Element c) throws SnapError {
		String user = c.getAttribute("TargetUser");
		if (!fSessions.containsValue(user))
			throw new SnapError(204, "no client of user " + user + " at " + c.getAttribute("TargetIP"));
		if (c.hasAttribute("EntityID") || c.hasAttribute("CameraID"))
			camera(c);
		fEvents.add("control " + c.getNodeName() + " " + user + "@" + c.getAttribute("TargetIP"));
		return status(0, null);
	}

	static long parseLong(String s) throws SnapError {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			throw new SnapError(10, "not a number: '" + s + "'");
		}
	}

	private Document openSession(Element c) throws Exception {
		String login = c.getAttribute("User");
		String passwd = c.getAttribute("Passwd");
		for (Element u : elements(fData.getDocumentElement(), "User")) {
			String password = u.getAttribute("Password");
			boolean ok = passwd.equals(md5(password)) || passwd.equals(password)
					|| (passwd.startsWith("SID-") && fSessions.containsKey(parseInt(passwd.substring(4))));
			if (u.getAttribute("LoginName").equals(login) && ok) {
				int id = fNextSessionID++;
				fSessions.put(id, login);
				Document d = newSnap();
				Element n = add(d.getDocumentElement(), "NewSession");
				n.setAttribute("SessionID", Integer.toString(id));
				n.setAttribute("UID", u.getAttribute("UserID"));
				return d;
			}
		}
		throw new SnapError(103, "ERR_ILLEGAL_USER");
	}

	private int sessionOf(Element c) throws SnapError {
		int id = parseInt(c.getAttribute("SessionID"));
		if (!fSessions.containsKey(id))
			throw new SnapError(200, "invalid session " + c.getAttribute("SessionID"));
		return id;
	}

	private Document entityTree(Element c) throws SnapError {
		String root = c.getAttribute("RootEntityID");
		List<Element> all = elements(fData.getDocumentElement(), "Entity");
		List<String> included = new ArrayList<>();
		for (Element e : all)
			if (root.isEmpty() || e.getAttribute("EntityID").equals(root))
				included.add(e.getAttribute("EntityID"));
		for (int i = 0; i < included.size(); i++)
			for (Element e : all)
				if (e.getAttribute("ParentEntityID").equals(included.get(i)) && !included.contains(e.getAttribute("EntityID")))
					included.add(e.getAttribute("EntityID"));
		// IP_ADDRESS adds the addresses (and host details), STATUS_CODES the host details,
		// PTZ_DETAILS the capabilities of a PTZ camera
		boolean addresses = c.getAttribute("RequestedDetails").contains("IP_ADDRESS");
		boolean hosts = addresses || c.getAttribute("RequestedDetails").contains("STATUS_CODES");
		boolean ptz = c.getAttribute("RequestedDetails").contains("PTZ_DETAILS");
		Document d = newSnap();
		Element tree = add(d.getDocumentElement(), "EntityTree");
		for (Element e : all) {
			if (!included.contains(e.getAttribute("EntityID")))
				continue;
			Element n = add(tree, "EntityTreeNode");
			for (String a : new String[] { "EntityID", "ParentEntityID", "Name", "Type", "Address" })
				if (e.hasAttribute(a) && (addresses || !a.equals("Address")))
					n.setAttribute(a, e.getAttribute(a));
			if (hosts && e.getAttribute("Type").equals("Host")) {
				Element h = add(n, "Host");
				text(h, "Name", e.getAttribute("Name"));
				text(h, "Address", e.getAttribute("Address"));
				text(h, "HostID", e.getAttribute("HostID"));
				text(h, "Connected", "true");
			}
			if (ptz && e.hasAttribute("PTZ")) {
				// what controlPTZ serves: presets, center click, continuous and relative moves
				Element p = add(n, "PTZCapabilities");
				for (String can : new String[] { "SupportsPan", "SupportsTilt", "SupportsZoom", "SupportsCenterPointMove",
						"SupportsContinuousMove", "SupportsRelativeMove", "SupportsPresetPositions" })
					text(p, can, "true");
			}
		}
		if (Boolean.parseBoolean(c.getAttribute("Sort"))) {
			// by name within each parent, as SNAPUtils sorts a tree
			Map<Integer, Element> nodes = new HashMap<>();
			List<EntityTreeNodeImpl> read = new ArrayList<>();
			for (Element n : children(tree)) {
				read.add(SORTER.getEntityTreeNode(n));
				nodes.put(parseInt(n.getAttribute("EntityID")), n);
			}
			for (EntityTreeNodeImpl n : SORTER.sortEntityTree(read))
				tree.appendChild(nodes.get(n.getEntityID()));
		}
		return d;
	}

	private Document userList(Element c) {
		Document d = newSnap();
		Element list = add(d.getDocumentElement(), "UserList");
		String only = c.getAttribute("UserID");
		for (Element u : elements(fData.getDocumentElement(), "User")) {
			if (!only.isEmpty() && !only.equals("0") && !only.equals(u.getAttribute("UserID")))
				continue;
			Element n = add(list, "UserDetails");
			for (String a : new String[] { "Name", "LoginName", "UserID", "GroupID", "DefaultLanguage", "EmailAddress" })
				text(n, a, u.getAttribute(a));
		}
		return d;
	}

	private Document languageList() {
		Document d = newSnap();
		Element list = add(d.getDocumentElement(), "LanguageList");
		for (Element l : elements(fData.getDocumentElement(), "Language")) {
			Element n = add(list, "LanguageDescriptor");
			for (String a : new String[] { "LanguageID", "LanguageCode", "LanguageName" })
				n.setAttribute(a, l.getAttribute(a));
		}
		return d;
	}

	/** The files of the scope folder and of the folders below it, one ScopeItem each. */
	private Document fileList(String domain, String scope) {
		Document d = newSnap();
		Element list = add(d.getDocumentElement(), "FileList");
		List<File> dirs = new ArrayList<>();
		dirs.add(file(domain, scope, ""));
		for (int i = 0; i < dirs.size(); i++) {
			File[] files = dirs.get(i).listFiles();
			if (files == null)
				continue;
			Arrays.sort(files);
			Element item = add(list, "ScopeItem");
			String base = file(domain, "", "").toPath().relativize(dirs.get(i).toPath()).toString().replace('\\', '/');
			item.setAttribute("Scope", base);
			for (File f : files) {
				if (f.isDirectory())
					dirs.add(f);
				Element fi = add(item, "FileItem");
				fi.setAttribute("Name", f.getName());
				fi.setAttribute("Length", Long.toString(f.isFile() ? f.length() : 0));
				fi.setAttribute("Type", f.isFile() ? "file" : "directory");
			}
		}
		return d;
	}

	/** Packs the stand-in's log folder into System/tmp/SNAP<id>/serverlogs.zip and lists it. */
	private Document serverLogSize(int session) throws IOException {
		String scope = "tmp/SNAP" + session;
		File zip = file("System", scope, "serverlogs.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			File[] logs = fLogs.listFiles();
			if (logs != null)
				for (File log : logs) {
					if (!log.isFile())
						continue;
					zos.putNextEntry(new ZipEntry(log.getName()));
					zos.write(Files.readAllBytes(log.toPath()));
					zos.closeEntry();
				}
		}
		return fileList("System", scope);
	}

	private Document getFile(Element c) throws Exception {
		File f = file(c.getAttribute("Domain"), c.getAttribute("Scope"), c.getAttribute("Name"));
		if (!f.isFile())
			throw new SnapError(12, "no such file " + c.getAttribute("Name"));
		if (f.length() > MAX_FILE_LENGTH)
			throw new SnapError(11, "file too large, get it in parts: " + f.getName());
		boolean zipped = "true".equals(c.getAttribute("Zipped"));
		byte[] data = Files.readAllBytes(f.toPath());
		if (zipped) {
			ByteArrayOutputStream gz = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
				out.write(data);
			}
			data = gz.toByteArray();
		}
		Document d = newSnap();
		Element list = add(d.getDocumentElement(), "FileContainerList");
		Element fc = container(list, c, zipped);
		fc.appendChild(d.createTextNode(Base64.getEncoder().encodeToString(data)));
		return d;
	}

	private Document getLargeFile(Element c) throws Exception {
		File f = file(c.getAttribute("Domain"), c.getAttribute("Scope"), c.getAttribute("Name"));
		if (!f.isFile())
			throw new SnapError(12, "no such file " + c.getAttribute("Name"));
		byte[] data = Files.readAllBytes(f.toPath());
		int parts = Math.max(1, (data.length + PART_LENGTH - 1) / PART_LENGTH);
		int part = parseInt(c.getAttribute("Part"));
		if (part < 0 || part >= parts)
			throw new SnapError(10, "no part " + part + " of " + parts);
		byte[] slice = Arrays.copyOfRange(data, part * PART_LENGTH, Math.min(data.length, (part + 1) * PART_LENGTH));
		Document d = newSnap();
		Element fc = container(d.getDocumentElement(), c, false);
		fc.setAttribute("Part", Integer.toString(part));
		fc.setAttribute("Parts", Integer.toString(parts));
		fc.appendChild(d.createTextNode(Base64.getEncoder().encodeToString(slice)));
		return d;
	}

	private Document saveFile(Element c) throws Exception {
		boolean replace = "true".equals(c.getAttribute("ReplaceIfExists"));
		for (Element fc : elements(firstElement(c), "FileContainer")) {
			File f = file(fc.getAttribute("Domain"), fc.getAttribute("Scope"), fc.getAttribute("Name"));
			if (f.exists() && !replace)
				throw new SnapError(13, "file exists " + f.getName());
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), decode(fc.getTextContent(), "true".equals(fc.getAttribute("Zipped"))));
		}
		return status(0, null);
	}

	/** Collects the Base64 parts; the last one writes the file. */
	private Document saveLargeFile(Element c) throws Exception {
		File f = file(c.getAttribute("Domain"), c.getAttribute("Scope"), c.getAttribute("Name"));
		String key = f.getPath();
		int part = parseInt(c.getAttribute("Part"));
		int parts = parseInt(c.getAttribute("Parts"));
		if (part == 0) {
			if (f.exists() && !"true".equals(c.getAttribute("ReplaceIfExists")))
				throw new SnapError(13, "file exists " + f.getName());
			fUploads.put(key, new ByteArrayOutputStream());
		}
		ByteArrayOutputStream upload = fUploads.get(key);
		if (upload == null)
			throw new SnapError(10, "part " + part + " without part 0");
		upload.write(c.getTextContent().trim().getBytes("US-ASCII"));
		if (part == parts - 1) {
			fUploads.remove(key);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), decode(upload.toString("US-ASCII"), "true".equals(c.getAttribute("Zipped"))));
		}
		return status(0, null);
	}

	private static byte[] decode(String base64, boolean zipped) throws IOException {
		byte[] data = Base64.getMimeDecoder().decode(base64.trim());
		if (zipped)
			try (InputStream in = new java.util.zip.GZIPInputStream(new ByteArrayInputStream(data))) {
				data = in.readAllBytes();
			}
		return data;
	}

	private Element container(Element parent, Element request, boolean zipped) {
		Element fc = add(parent, "FileContainer");
		for (String a : new String[] { "Domain", "Scope", "Name" })
			fc.setAttribute(a, request.getAttribute(a));
		fc.setAttribute("Type", "file");
		fc.setAttribute("Zipped", Boolean.toString(zipped));
		return fc;
	}

	private File file(String domain, String scope, String name) {
		File f = new File(new File(new File(fFiles, domain), scope), name);
		if (!f.toPath().normalize().startsWith(fFiles.toPath().normalize()))
			throw new IllegalArgumentException("outside the files folder: " + f);
		return f;
	}

	static Document status(int code, String text) {
		Document d = newSnap();
		Element s = add(d.getDocumentElement(), "ExecutionStatus");
		s.setAttribute("ReturnCode", Integer.toString(code));
		if (text != null)
			text(s, "ErrorText", text);
		return d;
	}

	static Document newSnap() {
		try {
			Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			d.appendChild(d.createElement("SNAP"));
			return d;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Element add(Node parent, String name) {
		Document d = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		Element e = d.createElement(name);
		parent.appendChild(e);
		return e;
	}

	private static void text(Element parent, String name, String value) {
		add(parent, name).appendChild(parent.getOwnerDocument().createTextNode(value));
	}

	static Element firstElement(Node n) throws SnapError {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE)
				return (Element) c;
		throw new SnapError(1, "no element in " + n.getNodeName());
	}

	static List<Element> elements(Node parent, String name) {
		List<Element> result = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE && nodes.item(i).getNodeName().equals(name))
				result.add((Element) nodes.item(i));
		return result;
	}

	static int parseInt(String s) throws SnapError {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			throw new SnapError(10, "not a number: '" + s + "'");
		}
	}

	static String md5(String s) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes());
		return String.format("%032x", new BigInteger(1, digest));
	}

	static byte[] toBytes(Document d) throws IOException {
		try {
			StringWriter w = new StringWriter();
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(d), new StreamResult(w));
			return w.toString().getBytes("UTF-8");
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	static class SnapError extends Exception {
		private static final long serialVersionUID = 1L;
		final int fCode;

		SnapError(int code, String text) {
			super(text);
			fCode = code;
		}
	}
}
