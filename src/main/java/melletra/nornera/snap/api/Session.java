package melletra.nornera.snap.api;

import common.utils.Annotation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import melletra.nornera.snap.common.ChannelImpl;
import melletra.nornera.snap.common.FileListImpl;
import melletra.nornera.snap.common.IODeviceImpl;
import melletra.nornera.snap.common.SNAPUtils;
import melletra.nornera.snap.common.TimeFilter;
import melletra.nornera.snap.common.UserDetailsImpl;
import melletra.nornera.snap.common.XMLLicensePlateList;
import melletra.nornera.snap.common.XMLUtils;

/**
 * This class is intended to reflect a SNAP Session and to provide
 * the interface to the user to perform the actions prescribed 
 * within a session. 
 */
public abstract class Session {
	
	/**
	 * predefined Domain: Global: serves as repository for globally accessible files, 
	 * e.g. JPEGImages, license conditions
	 */
	public static final String GLOBAL_DOMAIN = "Global";
	
	/**
	 * predefined Domain: User: serves as repository for user-specific files, 
	 * e.g. Logins, personal settings
	 */
	public static final String USER_DOMAIN = "User";
	
	/**
	 * predefined Domain: System: serves as repository for files which are created
	 * and maintained by the system itself 
	 */
	public static final String SYSTEM_DOMAIN = "System"; 
	
	/**
	 * predefined Domain: ClientData: serves as repository for files, which are 
	 * created by different users and should be accessible by other users
	 */
	public static final String CLIENT_DATA_DOMAIN = "ClientData";
	
	/**
	 * predefined Domain: Distribution: serves as repository for files, which may be
	 * used by other users
	 */
	public static final String DISTRIBUTION_DOMAIN = "Distribution";
	
	/**
	 * predefined Domain: Resources: serves as repository for resource-files for
	 * use inside of SNAP
	 */
	public static final String RESOURCES_DOMAIN = "Resources";
	
	/**
	 * predefined Domain: Config: serves as repository for configuration items
	 * needed by SNAPClients 
	 */
	public static final String CONFIG_DOMAIN = "Config";
	
	/**
	 * predefined Domain: SFTPCertificate: serves as repository for ssh 
	 * public keys for connecting with server-side sftp servers
	 */
	public static final String SFTP_CERTIFICATE_DOMAIN = "SFTPCertificate";
	
	
	/**
	 * The SessionID
	 */
	protected int fSessionID;
	
	/**
	 * Builds every request document and performs each exchange. This class never assigns it, so a
	 * subclass must set it before any request method is called.
	 */
	protected SNAPUtils fSNAPUtils;
	
	/**
	 * is set to true by sessionLost()
	 */
	protected boolean fSessionLost;
	
	/**
	 * returns true if a connecting socket to SNAP is available
	 * @return boolean
	 */
	abstract protected boolean isConnected();
	
	/**
	 * returns true if this session has been closed
	 * @return boolean
	 */
	abstract protected boolean isClosed();
	
	/**
	 * returns the user-ID of the owner of this session
	 * @return int
	 */
	abstract protected int getUserID();
	
	/**
	 * Sets nothing itself; a subclass has to assign fSessionID and fSNAPUtils.
	 */
	protected Session() {
	}
	
	/**
	 * returns the SessionID as unique identifier for this session
	 * @return int
	 */
	public int getSessionID() {
		return fSessionID;
	}
	
	public Session getSession() {
		return this;
	}
	
	
	/**
	 * closes this Session
	 * @throws SNAPException
	 */
	public void close() throws SNAPException {
		// Without a connection nothing is sent and no error is raised. The live signal is stopped
		// before the close request goes out.
		if (isConnected()) {
			stopLiveSignal();
			Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocCloseSession(getSessionID()));
			fSNAPUtils.checkResponse(node, null);
		}
	}
	
	abstract protected void stopLiveSignal();
	
	/**
	 * opens a new Channel for this session with the specified timeLimit 
	 * and dataLimit. The parameter timeLimit defines the maximum duration
	 * of the channel for data exchange in seconds. The parameter dataLimit defines
	 * the volume of dataexchange after which the channel closes itself automatically.
	 * @param timeLimit defines the duration of a channel in seconds
	 * @param dataLimit defines the amount of data to be exchanged with a channel
	 * @param listener refers to an implementation of {@linkplain ChannelListener} 
	 * @return Channel
	 * @throws SNAPException
	 */
	public Channel openChannel(int timeLimit, int dataLimit, 
			ChannelListener listener) throws SNAPException {
		// Code 200 is the session-lost error used by every guarded method.
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		return openChannel(timeLimit, dataLimit, listener, false);
	}
	
	
	/**
	 * opens a new Channel for this session with the specified timeLimit 
	 * and dataLimit. The parameter binary defines, whether, in receiving messages
	 * through the Channel from the server, a String is created or a byte-array. The
	 * parameter timeLimit defines the maximum duration of the channel for data exchange
	 * in seconds. The parameter dataLimit defines the volume of dataexchange after 
	 * which the channel closes itself automatically.
	 * @param timeLimit defines the duration of a channel in seconds
	 * @param dataLimit defines the amount of data to be exchanged with a channel
	 * @param listener refers to an implementation of {@linkplain ChannelListener} 
	 * @param binary defines how incoming messages are treated
	 * @return Channel
	 * @throws SNAPException
	 */
	public Channel openChannel(int timeLimit, int dataLimit, 
			ChannelListener listener, boolean binary) throws SNAPException {
		// Channels opened without frameBased are never video-streaming channels.
		return openChannel( timeLimit, dataLimit, listener,  binary, false);
	}
	
	/**
	 * opens a new Channel for this session with the specified timeLimit 
	 * and dataLimit. The parameter binary defines, whether, in receiving messages
	 * through the Channel from the server, a String is created or a byte-array. The
	 * parameter frameBased equals true for a channel for video-streaming. The parameter
	 * timeLimit defines the maximum duration of the channel for data exchange
	 * in seconds. The parameter dataLimit defines the volume of dataexchange after 
	 * which the channel closes itself automatically. 
	 * @param timeLimit defines the duration of a channel in seconds
	 * @param dataLimit defines the amount of data to be exchanged with a channel
	 * @param listener refers to an implementation of {@linkplain ChannelListener}
	 * @param binary defines how incoming messages are treated
	 * @param frameBased defines the channel type 
	 * @return Channel
	 * @throws SNAPException
	 */
	public Channel openChannel(int timeLimit, int dataLimit, 
			ChannelListener listener, boolean binary, boolean frameBased) throws SNAPException {
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocOpenChannel(getSessionID(), timeLimit, dataLimit, frameBased));
		int channelID = 0;

		fSNAPUtils.checkResponse(node, "NewChannel");
		
		channelID = XMLUtils.getIntAttribute(node, "ChannelID", -1);
		// -1 is the default for a missing ChannelID attribute, so a response without it is turned
		// into code 1 instead of yielding a channel with ID -1.
		if (channelID == -1) 
			throw new SNAPException(1, "openChannel: no attribute ChannelID");
	
		// The channel keeps a reference to this session and shares its fSNAPUtils.
		return new ChannelImpl(this, channelID, listener, fSNAPUtils, binary, frameBased);
	}
	
	
	/**
	 * propagates an event based on the eventType and a vector of {@linkplain Property} elements to 
	 * SNAP.  
	 * @param eventType
	 * @param eventProperties
	 * @throws SNAPException
	 */
	public void propagateEvent(String eventType, List eventProperties) throws SNAPException {
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocPropagateEvent(getSessionID(), eventType, eventProperties));
	
		fSNAPUtils.checkResponse(node, null);
	}
	
	/**
	 * causes the specified action to be performed via SNAP
	 * @param actionType
	 * @param actionProperties
	 * @throws SNAPException
	 */
	public void performAction(String actionType, List actionProperties) throws SNAPException {
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocPerformAction(getSessionID(), actionType, actionProperties));
	
		fSNAPUtils.checkResponse(node, null);
	}
	
	
	/**
	 * registers a CustomEvent with a specified eventType, text and 
	 * a list of argument names. Counting the arguments from left to 
	 * right, a property named 'Param1:argName1' to 'ParamN:argNameN' is
	 * generated for each of them.
	 * The registration is propagated as 'CustomEvent'.
	 * @param eventType
	 * @param text
	 * @param argNames
	 * @throws SNAPException
	 */
	public void registerCustomEvent(String eventType, String text, List argNames) 
	throws SNAPException {
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		Vector<Property> eventProperties = new Vector<Property>();
		Property ep = new Property();
		ep.setName("EventType");
		ep.setValue(eventType);
		ep.setType("String");
		eventProperties.addElement(ep);
		ep = new Property();
		ep.setName("EventText");
		ep.setValue(text);
		ep.setType("String");
		eventProperties.addElement(ep);
		for (int i = 0; i < argNames.size(); i++) {
			ep = new Property();
			// Parameter numbering is 1-based in the order of argNames. Example: ["cam","zone"]
			// gives "Param1:cam" and "Param2:zone", both with empty values. Each element must be a
			// String or the cast throws ClassCastException.
			ep.setName("Param"+(i+1)+":"+(String)argNames.get(i));
			ep.setValue("");
			ep.setType("String");
			eventProperties.addElement(ep);
		}
		propagateEvent("CustomEvent", eventProperties);
	}
	
	
	/**
	 * unregisters the Custom Event identified by the eventType
	 * @param eventType
	 * @throws SNAPException
	 */
	public void unregisterCustomEvent(String eventType) throws SNAPException {
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		Vector<Property> eventProperties = new Vector<Property>();
		Property ep = new Property();
		ep.setName("EventType");
		ep.setValue(eventType);
		ep.setType("String");
		eventProperties.addElement(ep);
		ep = new Property();
		ep.setName("EventText");
		ep.setValue("");
		ep.setType("String");
		eventProperties.addElement(ep);
		
		// This differs from registration only by an empty EventText and the absence of Param
		// properties; both go out as 'CustomEvent'.
		propagateEvent("CustomEvent", eventProperties);
	}
	
	
	
	/**
	 * propagates a 'CustomEvent' with the specified eventType and parameters to 
	 * SNAP. EventStamp and CameraID are only added as properties if they
	 * are greater than 0.
	 * @param eventType the type of the event, a unique string identifer
	 * @param eventStamp
	 * @param cameraID
	 * @param eventProperties
	 * @throws SNAPException
	 */
	public void propagateCustomEvent(String eventType, long eventStamp, int cameraID, List<Property> eventProperties) throws SNAPException{
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		Vector<Property> currProps = new Vector<Property>();
		
		// The caller's properties come first and the list itself is not modified, because it is
		// copied into a new vector. A null list fails here with a NullPointerException.
		currProps.addAll(eventProperties);
		
		Property ep = new Property();
		ep.setName("EventType");
		ep.setValue(eventType);
		ep.setType("String");
		currProps.addElement(ep);
	
		// A stamp of 0 or below is omitted rather than sent, and the same applies to cameraID
		// below.
		if (eventStamp > 0) {
			ep = new Property();
			ep.setName("EventStamp");
			ep.setValue(Long.toString(eventStamp));
			ep.setType("Long");
			currProps.addElement(ep);
		}
		if (cameraID > 0) {
			ep = new Property();
			ep.setName("CameraID");
			ep.setValue(Integer.toString(cameraID));
			ep.setType("Integer");
			currProps.addElement(ep);
		}
		
		propagateEvent("CustomEvent", currProps);
		
	}
	
	
	/**
	 * returns the nodes of an entity (sub-)tree starting with the one identified by rootEntityID
	 * @param rootEntityID
	 * @return Vector of EntityTreeNode
	 * @throws SNAPException
	 */
	public Vector<EntityTreeNode> getEntityTree(int rootEntityID) throws SNAPException {
		return getEntityTree(rootEntityID, null);
	}

	/**
	 * returns the nodes of an entity (sub-)tree starting with the one identified by 
	 * rootEntityID, according to an additional filter defined by the details
	 * parameter.
	 * @param rootEntityID
	 * @param details
	 * @return Vector of EntityTreeNode
	 * @throws SNAPException
	 */
	public Vector<EntityTreeNode> getEntityTree(int rootEntityID, EnumSet<RequestedDetails> details) throws SNAPException {
		return getEntityTree(rootEntityID, details, false);
	}
	
	/**
	 * returns the nodes of an entity (sub-)tree starting with the one identified by
	 * rootEntityID, according to an additional filter defined by the 
	 * details parameter. The sort flag is passed on with the request.
	 * @param rootEntityID
	 * @param details
	 * @param sort
	 * @return Vector of EntityTreeNode
	 * @throws SNAPException
	 */
	public Vector<EntityTreeNode> getEntityTree(int rootEntityID, EnumSet<RequestedDetails> details, boolean sort) throws SNAPException {
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocGetEntityTree(getSessionID(), rootEntityID, details, sort));
		Vector<EntityTreeNode> result = new Vector<EntityTreeNode>();
		
		fSNAPUtils.checkResponse(node, "EntityTree");
		
		NodeList etl = node.getChildNodes();
		for (int i = 0; i < etl.getLength(); i++) {
			Node etnode = etl.item(i);
			// Only direct element children named EntityTreeNode are read; whitespace text nodes
			// and other elements are skipped.
			if (etnode.getNodeType() == Node.ELEMENT_NODE &&
				etnode.getNodeName().equals("EntityTreeNode")) {
				EntityTreeNode etn = fSNAPUtils.getEntityTreeNode(etnode);
				// Nodes that fSNAPUtils cannot convert come back as null and are left out, so the
				// result can be shorter than the response.
				if (etn != null)
					result.addElement(etn);
				
			}
		}
	
		return result;
	}
	
	
	/**
	 * returns a Vector of UserDetails instances containing the data of the user 
     * identified by userID.
	 * @param userID
	 * @return Vector of UserDetails
	 * @throws SNAPException
	 */
	public Vector<UserDetails> getUserList(int userID) throws SNAPException {
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocGetUserList(getSessionID(), userID));
		
		fSNAPUtils.checkResponse(node, "UserList");
		
		Vector<UserDetails> udl = new Vector<UserDetails>();
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE &&
				n.getNodeName().equals("UserDetails")) {
				UserDetailsImpl ud = new UserDetailsImpl();
				NodeList udnodes = n.getChildNodes();
				for (int hi = 0; hi < udnodes.getLength(); hi++) {
					Node udnode = udnodes.item(hi);
					// Unknown child elements are ignored. Fields absent from the response keep
					// whatever UserDetailsImpl starts with.
					if (udnode.getNodeType() == Node.ELEMENT_NODE) {
						String content = fSNAPUtils.getTextNodeContentString(udnode);
						if (udnode.getNodeName().equals("Name")) {
							ud.setName(content);
						} else if (udnode.getNodeName().equals("LoginName")) {
							ud.setLoginName(content);
						} else if (udnode.getNodeName().equals("UserID")) {
							// Numeric fields use Integer.parseInt, so empty or non-numeric content
							// throws an unchecked NumberFormatException rather than a
							// SNAPException.
							ud.setUserID(Integer.parseInt(content));
						} else if (udnode.getNodeName().equals("GroupID")) {
							ud.setGroupID(Integer.parseInt(content));
						} else if (udnode.getNodeName().equals("DefaultLanguage")) {
							ud.setDefaultLanguage(Integer.parseInt(content));
						} else if (udnode.getNodeName().equals("EmailAddress")) {
							ud.setEmailAddress(content);
						} else if (udnode.getNodeName().equals("MaxBandWidth")) {
							ud.setMaxBandWidth(Integer.parseInt(content));
						} else if (udnode.getNodeName().equals("PTZPriority")) {
							ud.setPTZPriority(Integer.parseInt(content));
						} else if (udnode.getNodeName().equals("PTZMaxUseTime")) {
							ud.setPTZMaxUseTime(Integer.parseInt(content));
						}else if (udnode.getNodeName().equals("PTZInactivityTimeout")) {
							ud.setPTZInactivityTimeout(Integer.parseInt(content));
						}
					}
				}
				udl.addElement(ud);
			}
		}
		
		return udl;
	}
	
	
	/**
	 * returns a VideoArchiveMap containing map items for the camera identified by
	 * cameraID in the specified unit and time range: connected to each map item
	 * are the frame count and a string on the slots of that map item.
	 * 
	 * @param cameraID 
	 * @param requestedUnit
	 * @param dtf
	 * @return VideoArchiveMap
	 * @throws SNAPException
	 */
	public VideoArchiveMap getVideoArchiveMap(int cameraID, String requestedUnit, TimeFilter dtf) throws SNAPException {
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocGetVideoArchiveMap(getSessionID(), cameraID, requestedUnit, dtf));
		
		int entityID = 0;
		String startDT = null;
		String unit = null;
		
		Vector<MapItem> mapItems = new Vector<MapItem>();
		fSNAPUtils.checkResponse(node, "VideoArchiveMap");
		
		// Missing attributes fall back to 0 and "", so an incomplete response still yields a map.
		// MapItems keep the order of the response.
		entityID = XMLUtils.getIntAttribute(node, "EntityID", 0);
		startDT = XMLUtils.getAttribute(node, "StartDateTime", "");
		unit = XMLUtils.getAttribute(node, "Unit", "");
		NodeList etl = node.getChildNodes();
		for (int i = 0; i < etl.getLength(); i++) {
			Node minode = etl.item(i);
			if (minode.getNodeType() == Node.ELEMENT_NODE &&
				minode.getNodeName().equals("MapItem")) {
				int frameCount = XMLUtils.getIntAttribute(minode, "FrameCount", 0);
				String slots = fSNAPUtils.getTextNodeContentString(minode);
				MapItem mi = new MapItem(frameCount, slots);
				mapItems.addElement(mi);
				
			}
		
		}
		return new VideoArchiveMap(entityID, startDT, unit, mapItems);
	}
	
	
	
	/**
	 * A one-way flag: nothing in this class resets it. Afterwards every guarded method fails with
	 * code 200 before sending anything.
	 */
	public void sessionLost() {
		fSessionLost = true;
	}
	
	public boolean isSessionLost() {
		return fSessionLost;
	}
	
	
	/**
	 * returns a FileList containing the structure of files in domain/scope.
	 * 
	 * @param domain
	 * @param scope
	 * @return FileList
	 * @throws SNAPException
	 */
	public FileList getFileList(String domain, String scope) throws SNAPException {
		// Unlike the event and PTZ methods, this sends the request without checking fSessionLost.
		// The same holds for getLanguageList, setLanguage, getFile, deleteFile, saveFile and
		// getServerLogSize.
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocGetFileList(getSessionID(), domain, scope));
		
		return getFileList(node, domain);
	}
	
	private FileList getFileList(Node node, String domain) throws SNAPException {
		fSNAPUtils.checkResponse(node, "FileList");
		
		FileListImpl result = new FileListImpl();
		NodeList scopeItems = node.getChildNodes();
		for (int i = 0; i < scopeItems.getLength(); i++) {
			Node scopeNode = scopeItems.item(i);
			if (scopeNode.getNodeType() == Node.ELEMENT_NODE &&
				scopeNode.getNodeName().equals("ScopeItem")) {
				// The scope comes from each ScopeItem, while the domain is taken from the caller,
				// not from the response.
				String actualScope = XMLUtils.getAttribute(scopeNode, "Scope", "");
				NodeList fileItems = scopeNode.getChildNodes();
				for (int j = 0; j < fileItems.getLength(); j++) {
					Node fileNode = fileItems.item(j);
					if (fileNode.getNodeType() == Node.ELEMENT_NODE &&
						fileNode.getNodeName().equals("FileItem")) {
						String fileName = XMLUtils.getAttribute(fileNode, "Name", "");
						int fileLength = XMLUtils.getIntAttribute(fileNode, "Length", 0);
						String fileType = XMLUtils.getAttribute(fileNode, "Type", "file");
						// File entries without a Name are dropped. A missing Length counts as 0
						// and a missing Type as "file".
						if (!fileName.equals(""))
							result.addFile(domain, actualScope, fileName, fileLength, fileType);
					}
				}
			}
		}
		return result;
	}
	
	
	
	/**
	 * returns a List of LanguageDescriptor elements each describing language
	 * features of a language as identified by its languageID, 
	 * its languageCode and its languageName.
	 * @return List of LanguageDescriptor
	 * @throws SNAPException
	 */
	public List<LanguageDescriptor> getLanguageList() throws SNAPException {
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocGetLanguageList(getSessionID()));
		
		fSNAPUtils.checkResponse(node, "LanguageList");
		
		List<LanguageDescriptor> result = new ArrayList<LanguageDescriptor>();
		NodeList languageItems = node.getChildNodes();
		for (int i = 0; i < languageItems.getLength(); i++) {
			Node languageNode = languageItems.item(i);
			if (languageNode.getNodeType() == Node.ELEMENT_NODE &&
				languageNode.getNodeName().equals("LanguageDescriptor")) {
				int languageID = XMLUtils.getIntAttribute(languageNode, "LanguageID", 0);
				String languageName = XMLUtils.getAttribute(languageNode, "LanguageName", "");
				String languageCode = XMLUtils.getAttribute(languageNode, "LanguageCode", "");
				// A language is listed only if its ID is non-zero and both name and code are
				// present.
				if (languageID != 0 && !languageName.equals("") && !languageCode.equals("")) 
					result.add(new LanguageDescriptor(languageID, languageName, languageCode));
			}
		}
		return result;
	}
	
	
	/**
	 * returns by means of the FileList structure the size of the log-file on server-side
	 * @return FileList
	 * @throws SNAPException
	 */
	public FileList getServerLogSize() throws SNAPException {
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocGetServerLogSize(getSessionID()));
		// The log size reply has the same FileList shape, so it reuses the same parser and is
		// filed under the System domain.
		return getFileList(node, Session.SYSTEM_DOMAIN);
	}
	
	
	/**
	 * assigns the Language specified by languageCode as current
	 * language for this Session
	 * @param languageCode
	 * @throws SNAPException
	 */
	public void setLanguage(String languageCode) throws SNAPException {
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocSetLanguage(getSessionID(), languageCode));
		fSNAPUtils.checkResponse(node, null);
	}
	
	
	/**
	 * returns a {@link FileContainerList} for the file specified by the scope
	 * within the domain and the fileName.
	 * @param domain
	 * @param scope
	 * @param fileName
	 * @return FileContainerList
	 * @throws SNAPException
	 */ 
	public FileContainerList getFile(String domain, String scope, String fileName) throws SNAPException {
		return getFile(domain, scope, fileName, null);
	}
	
	/**
	 * returns a {@link FileContainerList} for the file specified by the scope
	 * within the domain and the fileName. If the server reports the file as too
	 * large, all matching files are downloaded in parts instead.
	 * @param domain
	 * @param scope
	 * @param fileName
	 * @param listener informed about the download progress, may be null
	 * @return FileContainerList
	 * @throws SNAPException
	 */ 
	public FileContainerList getFile(String domain, String scope, String fileName, DownloadProcessListener listener) throws SNAPException {
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocGetFile(getSessionID(), domain, scope, fileName, true));
		try {
			fSNAPUtils.checkResponse(node, "FileContainerList");
			
			return fSNAPUtils.getFileContainerList(node);
		} catch (SNAPException ex) {
			// Code 11 is the only error that triggers the part-wise fallback. Any other code is
			// rethrown unchanged.
			if (ex.getCode() == 11) {
				FileContainerList result = new FileContainerList();
				// The fallback lists domain/scope again with a separate request. The files it
				// downloads are the ones present at that moment.
				FileList fl = getFileList(domain, scope);
				FileListImpl ffl = new FileListImpl();
				for (int i = 0; i < fl.getScopeItems().size(); i++) {
					ScopeItem si = fl.getScopeItems().elementAt(i);
					for (int j = 0; j < si.getFileItems().size(); j++) {
						FileItem fi = si.getFileItems().elementAt(j);
						// The match is a prefix match, not an exact one. For example, fileName
						// "log" also collects "log.1" and "logbook" from the same scope listing.
						// Entries of any type other than "file" are skipped.
						if (fi.getType().equals("file") && fi.getName().startsWith(fileName)) {
							ffl.addFile(fi.getDomain(), fi.getScope(), fi.getName(), fi.getLength(), fi.getType());
						}
					}
				}
				for (int i = 0; i < ffl.getScopeItems().size(); i++) {
					ScopeItem si = ffl.getScopeItems().elementAt(i);
					for (int j = 0; j < si.getFileItems().size(); j++) {
						FileItem fi = si.getFileItems().elementAt(j);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// Each matching file is downloaded completely into memory before the next
						// one. The resulting containers are therefore held together in the
						// returned list.
						getLargeFile(fi.getDomain(), fi.getScope(), fi.getName(), baos, listener);
						result.addFileContainer(new FileContainer(fi.getDomain(), fi.getScope(), fi.getName(), "file", false, 
								baos.toByteArray(), baos.size()));
					}
				}
				return result;
			} else
				throw ex;
		}
	}
	
	/**
	 * downloads the specified file part by part and writes each part to saveTo
	 */
	public void getLargeFile(String domain, String scope, String fileName, OutputStream saveTo, DownloadProcessListener listener) throws SNAPException {
		FileContainer fc = null;
		try {
			int part = 0;
			
			
			do {
				// The first request passes 0 as the total because the part count is not yet known.
				// Later requests pass the count from the previous response, along with the
				// listener for progress reporting.
				Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocGetLargeFile(getSessionID(), domain, scope, fileName, part, false), part, (fc == null ? 0 : fc.getParts()), listener);
			
				
				fSNAPUtils.checkResponse(node, "FileContainer");
				fc = fSNAPUtils.getFileContainer(node);
			
				// Each part is written and flushed as soon as it arrives, so saveTo receives the
				// data progressively rather than at the end.
				saveTo.write(fc.getDataBuffer());
				saveTo.flush();
				System.gc();
				System.gc();
			} while (++part < fc.getParts());
		} catch (Exception e) {
			// Every failure is rethrown as a SNAPException with code 1 and the original message.
			// This covers server error responses, write errors on saveTo and runtime exceptions,
			// so the server's own error code is not kept.
			throw new SNAPException(1,e.getMessage());
		}
	}
	
	/**
	 * deletes the file specified by domain, scope and fileName
	 * @param domain
	 * @param scope
	 * @param fileName
	 * @throws SNAPException
	 */
	public void deleteFile(String domain, String scope, String fileName) throws SNAPException {
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocDeleteFile(getSessionID(), domain, scope, fileName));
		fSNAPUtils.checkResponse(node, null);
	}
	
	
	/**
	 * writes a FileContainerList to the store on server-side.
	 * In case that files are longer than 2MB they are transmitted
	 * in blocks of that size each of which is handled as separate request
	 * @param fileContainerList
	 * @param replaceIfExists
	 * @throws SNAPException
	 */
	public void saveFile(FileContainerList fileContainerList, boolean replaceIfExists) throws SNAPException {
		long length = 0; 
		
		for (int i = 0; i < fileContainerList.getFileContainers().size(); i++) {
			FileContainer fc = fileContainerList.getFileContainers().elementAt(i);
			length += fc.getBase64FileContent().length();
			// 2097152 = 2 x 1024 x 1024===> matches 2MB
			if (length > 2097152 || fc.getBase64FileContent().length() > 2097152) {
				saveLargeFile(fileContainerList, replaceIfExists);
				return;
			}
		}
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocSaveFile(getSessionID(), fileContainerList, replaceIfExists));
		fSNAPUtils.checkResponse(node, null);
	}
	
	
	public void saveLargeFile(FileContainerList fileContainerList, boolean replaceIfExists) throws SNAPException {
		for (int i = 0; i < fileContainerList.getFileContainers().size(); i++) {
			FileContainer fc = fileContainerList.getFileContainers().elementAt(i);
			int part = 0;
			int length = fc.getBase64FileContent().length();
			// Ceiling division gives the number of 2 MB blocks. Example: 5,000,000 characters
			// gives 2 + 1 = 3 parts, with send sizes 2097152, 2097152 and 805696. A container with
			// empty content gives 0 parts and sends no request at all.
			int parts = (length/2097152) + ((length % 2097152) == 0 ? 0 : 1);
			int offset = 0, send = 0;
			while (offset < length) {
				send = (length - offset > 2097152 ? 2097152 : length - offset);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Base64 text is ASCII, so character offsets and byte offsets coincide here. That
				// lets offset and send index into the byte array directly.
				baos.write(fc.getBase64FileContent().getBytes(), offset, send);
				ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
				// The part counter is 0-based and goes up once per block. Each block is a separate
				// request and is checked on its own, so an error response stops the upload after
				// the blocks already sent.
				Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocSaveLargeFile(getSessionID(), fc, bais, part++, parts, replaceIfExists));
				fSNAPUtils.checkResponse(node, null);
				offset += send;
			}
		}
	}

	
	/**
	 * adds annotations to a VideoStream identified by the cameraID
	 * @param annotationID
	 * @param cameraID
	 * @param text
	 * @throws SNAPException
	 */
	public void addVideoStreamAnnotation(int annotationID, int cameraID, String text) throws SNAPException {
		if (fSessionLost)
			throw new SNAPException(200, "session lost");

		Annotation annotation = Annotation.createVideoStreamAnnotationforStart( annotationID,  cameraID,  text);
		
		// Action 1 marks a start annotation, and stopVideoStreamAnnotation uses action 0.
		annotation.setAction(1);
	
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocVideoStreamAnnotation(getSessionID(), annotation));
		fSNAPUtils.checkResponse(node, null);
		
	}
	
	
	/**
	 * The caller's annotation is sent as it is, with whatever action it already carries.
	 */
	public void videoStreamAnnotation(Annotation annotation) throws SNAPException {
		if (fSessionLost)
			throw new SNAPException(200, "session lost");

		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocVideoStreamAnnotation(getSessionID(), annotation));
		fSNAPUtils.checkResponse(node, null);
		
	}
	
	
	/**
	 * stops annotations for a VideoStream
	 * @param annotationID
	 * @throws SNAPException
	 */
	public void stopVideoStreamAnnotation(int annotationID) throws SNAPException {
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		Annotation annotation = Annotation.createVideoStreamAnnotationForStop(annotationID);
		
		annotation.setAction(0);
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocVideoStreamAnnotation(getSessionID(), annotation));
		fSNAPUtils.checkResponse(node, null);
	}
	
	/**
	 * This method queries SNAP for the {@link IODevice} list.
	 * @return {@link List}
	 * @throws SNAPException
	 */
	public List<IODevice> getIODeviceList() throws SNAPException{
		
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocGetIODeviceList(getSessionID()));
		ArrayList<IODevice> result = new ArrayList<IODevice>();
		fSNAPUtils.checkResponse(node, "IODeviceList");
		
		NodeList etl = node.getChildNodes();
		for (int i = 0; i < etl.getLength(); i++) {
			Node iodnode = etl.item(i);
			if (iodnode.getNodeType() == Node.ELEMENT_NODE &&
					iodnode.getNodeName().equals("IODevice")) {
				IODeviceImpl iode = fSNAPUtils.getIODeviceListElement(iodnode);
				if(iode != null)
					result.add(iode);
			}
		}
		return result;
	}
	
	/**
	 * returns the PTZ preset positions of the entity identified by entityID
	 * @param entityID {@link Integer}
	 * @return {@link List<PTZPosition>}
	 * @throws {@link SNAPException}
	 */
	public List<PTZPosition> getPTZPositionList(int entityID) throws SNAPException{
		
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		if(entityID <= 0)
			throw new SNAPException(202,"Invalid entityID: "+entityID);
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocGetPTZPositionList(getSessionID(), entityID));
		List<PTZPosition> result = new ArrayList<PTZPosition>();
		fSNAPUtils.checkResponse(node, "PTZPositionList");
		
		NodeList listItems = node.getChildNodes();
		for (int i = 0; i < listItems.getLength(); i++) {
			Node profileNode = listItems.item(i);
			if (profileNode.getNodeType() == Node.ELEMENT_NODE &&
					profileNode.getNodeName().equals("PTZPosition")) {
				
				PTZPosition pos = null;
				
				int eid = XMLUtils.getIntAttribute(profileNode, "EntityID", 0);
				int posID = XMLUtils.getIntAttribute(profileNode, "PresetPosID", 0);
				String name = XMLUtils.getAttribute(profileNode, "Name", null);
				String comment = XMLUtils.getAttribute(profileNode, "Comment", null);
				int pan = XMLUtils.getIntAttribute(profileNode, "Pan", 0);
				int tilt = XMLUtils.getIntAttribute(profileNode, "Tilt", 0);
				int zoom = XMLUtils.getIntAttribute(profileNode, "Zoom", 0);
				
				pos = new PTZPosition(eid, posID, name, comment, pan, tilt, zoom);
				// Name defaults to null when the attribute is missing, and "".equals(null) is
				// false. So a position without a Name attribute is kept; only an explicitly empty
				// name is dropped, along with non-positive entity or preset IDs.
				if(pos.getEntityID() > 0 && pos.getPresetPosID() > 0 && !"".equals(pos.getName()))
					result.add(pos);
			}
		}
		return result;		
	}
	
	
	/**
	 * returns the PTZ routes of the entity identified by entityID
	 * @param entityID {@link Integer}
	 * @return {@link List<PTZRoute>}
	 * @throws {@link SNAPException}
	 */
	public List<PTZRoute> getPTZRouteList(int entityID) throws SNAPException{
		
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		if(entityID <= 0)
			throw new SNAPException(202,"Invalid entityID: "+entityID);
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocGetPTZRouteList(getSessionID(), entityID));
		
		List<PTZRoute> result = new ArrayList<PTZRoute>();
		fSNAPUtils.checkResponse(node, "PTZRouteList");
		
		NodeList listItems = node.getChildNodes();
		for (int i = 0; i < listItems.getLength(); i++) {
			Node profileNode = listItems.item(i);
			if (profileNode.getNodeType() == Node.ELEMENT_NODE &&
					profileNode.getNodeName().equals("PTZRoute")) {
				
				PTZRoute routes = null;
				
				int eid = XMLUtils.getIntAttribute(profileNode, "EntityID", 0);
				int routeID = XMLUtils.getIntAttribute(profileNode, "RouteID", 0);
				String name = XMLUtils.getAttribute(profileNode, "Name", null);
				String comment = XMLUtils.getAttribute(profileNode, "Comment", null);
				
				
				routes = new PTZRoute(eid, routeID, name, comment);
				// As with positions, a route with a missing Name attribute (null) is kept, and
				// only an empty name or non-positive IDs drop it.
				if(routes.getEntityID() > 0 && routes.getRouteID() > 0 && !"".equals(routes.getName()))
					result.add(routes);
			}
		}
		return result;		
	}
	
	
	/**
	 * returns the elements of the PTZ route identified by entityID and routeID
	 * @param entityID {@link Integer}
	 * @param routeID {@link Integer}
	 * @return {@link List<PTZRouteDefinitionElement>}
	 * @throws {@link SNAPException}
	 */
	public List<PTZRouteDefinitionElement> getPTZRouteDefinition(int entityID, int routeID) throws SNAPException{

		if (fSessionLost)
			throw new SNAPException(200, "session lost");

		if(entityID <= 0)
			throw new SNAPException(202,"Invalid entityID: "+entityID);

		// A non-positive routeID is rejected with code 402, whereas a non-positive entityID uses
		// code 202.
		if(routeID <= 0)
			throw new SNAPException(402,"Unusable routeID: "+routeID);

		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocGetPTZRouteDefinition(getSessionID(), entityID, routeID));

		List<PTZRouteDefinitionElement> result = new ArrayList<PTZRouteDefinitionElement>();
		fSNAPUtils.checkResponse(node, "PTZRouteDefinition");

		NodeList listItems = node.getChildNodes();
		for (int i = 0; i < listItems.getLength(); i++) {
			Node profileNode = listItems.item(i);
			if (profileNode.getNodeType() == Node.ELEMENT_NODE &&
					profileNode.getNodeName().equals("PTZRouteDefinitionElement")) {

				PTZRouteDefinitionElement route = null;

				int eid = XMLUtils.getIntAttribute(profileNode, "EntityID", 0);
				int rid = XMLUtils.getIntAttribute(profileNode, "RouteID", 0);
				int pid = XMLUtils.getIntAttribute(profileNode, "PresetPosID", 0);
				int stay = XMLUtils.getIntAttribute(profileNode, "StayOnTargetTime", 0);
				int move = XMLUtils.getIntAttribute(profileNode, "MoveToTargetTime", 0);
				int seq = XMLUtils.getIntAttribute(profileNode, "Sequence", 0);

				route = new PTZRouteDefinitionElement(eid, rid, pid, stay, move, seq);
				// Only the three IDs are validated. Stay, move and sequence values pass through as
				// received, including the default 0 for missing attributes.
				if(route.getEntityID() > 0 && route.getRouteID() > 0 && route.getPresetPosID() > 0)
					result.add(route);
			}
		}
		return result;		
	}
	
	
	/**
	 * sets or clears the archive protection of the entity identified by entityID
	 * for the time range from/to
	 * @param entityID {@link Integer}
	 * @param from {@link Long}
	 * @param to {@link Long}
	 * @param set {@link Boolean}
	 * @throws {@link SNAPException}
	 */
	public void setArchiveProtection(int entityID, long from, long to, boolean set) throws SNAPException{
		
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		if(entityID <= 0)
			throw new SNAPException(202, "Invalid entityID: " + entityID);
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocSetArchiveProtection(getSessionID(), entityID, from, to, set));
		
		fSNAPUtils.checkResponse(node, null);
		
	}
	
	
	/**
	 * sets or clears the archive protection of the entity identified by entityID;
	 * from and to are given in the format yyyy-MM-dd'T'HH:mm:ss.SSS
	 * @param entityID {@link Integer}
	 * @param from {@link String}
	 * @param to {@link String}
	 * @param set {@link Boolean}
	 * @throws {@link SNAPException}
	 */
	public void setArchiveProtection(int entityID, String from, String to, boolean set) throws SNAPException{
		
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		if(entityID <= 0)
			throw new SNAPException(202, "Invalid entityID: " + entityID);
		
		// The pattern is parsed in the JVM's default time zone, so the same string gives different
		// epoch values on hosts with different zones. The formatter is created per call, and a
		// SimpleDateFormat instance is not meant to be shared across threads.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		try {
			// DateFormat.parse(String) reads from the start and ignores trailing text. A malformed
			// prefix throws ParseException, which becomes SNAPException code 1.
			long fromDate = df.parse(from).getTime();
			long toDate = df.parse(to).getTime();				
			
			Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocSetArchiveProtection(getSessionID(), entityID, fromDate, toDate, set));
			fSNAPUtils.checkResponse(node, null);
		} catch (ParseException e) {
			throw new SNAPException(1, e.getLocalizedMessage());
		}
		
		
	}
	
	
	
	public void startPTZRoute(int entityID, int routeID) throws SNAPException{
		
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		if(entityID <= 0)
			throw new SNAPException(202, "Invalid entityID: " + entityID);
		
		// Only entityID is checked here. routeID is sent as given, even if it is zero or negative.
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocStartPTZRoute(getSessionID(), entityID, routeID));
		fSNAPUtils.checkResponse(node, null);
		
	}
	
	
	
	
	public void stopPTZRoute(int entityID, int routeID) throws SNAPException{
		
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		if(entityID <= 0)
			throw new SNAPException(202, "Invalid entityID: " + entityID);
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocStopPTZRoute(getSessionID(), entityID, routeID));
		fSNAPUtils.checkResponse(node, null);
		
	}
	
	
	
	
	
	public void lockPTZResource(int entityID) throws SNAPException{
		
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		if(entityID <= 0)
			throw new SNAPException(202, "Invalid entityID: " + entityID);
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocLockPTZResource(getSessionID(), entityID));
		fSNAPUtils.checkResponse(node, null);
		
	}
	
	
	
	
	public void setPTZPosition(int entityID, int positionID) throws SNAPException{
		
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		if(entityID <= 0)
			throw new SNAPException(202, "Invalid entityID: " + entityID);
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocSetPTZPosition(getSessionID(), entityID, positionID));
		fSNAPUtils.checkResponse(node, null);
		
	}
	
	
	
	
	
	public void ptzCenterClick(int entityID, int x, int y, int imageWidth, int imageHeight) throws SNAPException{
		
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		if(entityID <= 0)
			throw new SNAPException(202, "Invalid entityID: " + entityID);
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocPTZCenterClick(getSessionID(), entityID, x, y, imageWidth, imageHeight));
		fSNAPUtils.checkResponse(node, null);
		
	}
	
	
	
	
	public void continuousPTZ(int entityID, int panSpeed, int tiltSpeed, int zoomSpeed) throws SNAPException{
		
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		if(entityID <= 0)
			throw new SNAPException(202, "Invalid entityID: " + entityID);
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocContinuousPTZ(getSessionID(), entityID, panSpeed, tiltSpeed, zoomSpeed));
		fSNAPUtils.checkResponse(node, null);
		
	}
	
	
	
	
	public void movePTZRelative(int entityID, PTZDirection panDir, int panSpeed,
			PTZDirection tiltDir, int tiltSpeed,
			PTZDirection zoomDir, int zoomSpeed) throws SNAPException{
		
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		if(entityID <= 0)
			throw new SNAPException(202, "Invalid entityID: " + entityID);
		
		// Each direction is converted with getStateAsString, so a null direction throws
		// NullPointerException before any request is sent.
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocMovePTZRelative(getSessionID(), entityID, panDir.getStateAsString(), panSpeed, tiltDir.getStateAsString(), tiltSpeed, zoomDir.getStateAsString(), zoomSpeed));
		fSNAPUtils.checkResponse(node, null);
		
	}
	
	
	
	
	public void refreshPTZResource(int entityID) throws SNAPException{
		
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		if(entityID <= 0)
			throw new SNAPException(202, "Invalid entityID: " + entityID);
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocRefreshPTZResource(getSessionID(), entityID));
		fSNAPUtils.checkResponse(node, null);
		
	}
	
	
	
	
	public void releasePTZResource(int entityID) throws SNAPException{
		
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		if(entityID <= 0)
			throw new SNAPException(202, "Invalid entityID: " + entityID);
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocReleasePTZResource(getSessionID(), entityID));
		fSNAPUtils.checkResponse(node, null);
		
	}
	
	
	
	
	
	public void showViewInWindow(String targetIP, String targetUser, int windowID, String panelName) throws SNAPException{
		
		
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		// Missing string arguments are reported with code 402, and a non-positive entity or camera
		// ID with code 202.
		if(targetIP == null)
			throw new SNAPException(402, "targetIP is null");
		
		if(targetUser == null)
			throw new SNAPException(402, "targetUser is null");
		
		if(panelName == null)
			throw new SNAPException(402, "panelName is null");
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocShowViewOfWindow(getSessionID(), targetIP, targetUser, windowID, panelName));
		fSNAPUtils.checkResponse(node, null);
		
		
		
	}
	
	
	
	
	
	public void showCameraInViewport(String targetIP, String targetUser, int entityID, int windowID, String panelName, int rawIndex, int columnIndex) throws SNAPException{
		
		
		
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		if(entityID <= 0)
			throw new SNAPException(202, "Invalid entityID: " + entityID);
		
		if(targetIP == null)
			throw new SNAPException(402, "targetIP is null");
		
		if(targetUser == null)
			throw new SNAPException(402, "targetUser is null");
		
		if(panelName == null)
			throw new SNAPException(402, "panelName is null");
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocShowCameraInViewport(getSessionID(), targetIP, targetUser, entityID, windowID, panelName, rawIndex, columnIndex));
		fSNAPUtils.checkResponse(node, null);
		
	}
	
	
	
	
	
	public void showOnlineMonitorTool(String targetIP, String targetUser, int windowID) throws SNAPException{
		
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		if(targetIP == null)
			throw new SNAPException(402, "targetIP is null");
		
		if(targetUser == null)
			throw new SNAPException(402, "targetUser is null");
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getShowOnlineMonitorTool(getSessionID(), targetIP, targetUser, windowID));
		fSNAPUtils.checkResponse(node, null);
		
	}
	
	
	
	
	
	public void showArchiveForCamera(String targetIP, String targetUser, int cameraID, TimeFilter dtf) throws SNAPException{
		
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		if(targetIP == null)
			throw new SNAPException(402, "targetIP is null");
		
		if(targetUser == null)
			throw new SNAPException(402, "targetUser is null");
		
		if(cameraID <= 0)
			throw new SNAPException(202, "Invalid entityID: " + cameraID);
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getShowArchiveForCamera(getSessionID(), targetIP, targetUser, cameraID, dtf));
		fSNAPUtils.checkResponse(node, null);
		
	}
	
	
	
	
	
	public void startSmartGuard(String targetIP, String targetUser, String viewGroupName) throws SNAPException{
		
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		// Only viewGroupName is checked here; targetIP and targetUser are passed on as given.
		if(viewGroupName == null)
			throw new SNAPException(402, "viewGroupName is null");
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocStartSmartGuard(getSessionID(), targetIP, targetUser, viewGroupName));
		fSNAPUtils.checkResponse(node, null);
		
	}
	
	
	
	
	
	public void stopSmartGuard(String targetIP, String targetUser) throws SNAPException{
		
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocStopSmartGuard(getSessionID(), targetIP, targetUser));
		fSNAPUtils.checkResponse(node, null);
		
	}
	
	
	/**
	 * Sets the passed List of LicensePlateList as new configuration
	 * for the license plate detection
	 * @param licensePlateLists
	 * @throws SNAPException
	 */
	public void setLicensePlateLists(List<LicensePlateList> licensePlateLists) throws SNAPException {
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocSetLicensePlateLists(getSessionID(), licensePlateLists));
		fSNAPUtils.checkResponse(node, null);
	}

	/**
	 * Returns a List of all LicensePlateList
	 * @return List<LicensePlateList>
	 * @throws SNAPException
	 */
	public List<LicensePlateList> getLicensePlateLists() throws SNAPException {
		if (fSessionLost)
			throw new SNAPException(200, "session lost");
		
		Node node = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocGetLicensePlateLists(getSessionID()));
		fSNAPUtils.checkResponse(node, "LicensePlateLists");
		// Parsing of the list elements is left entirely to XMLLicensePlateList, once the response
		// has been checked for the LicensePlateLists element.
		return XMLLicensePlateList.parseFromXML(node);
	}
	
}
