/*
 * Builds SNAP request documents, exchanges them with a server and turns replies into DOM nodes and
 * value objects. The getDoc methods create a document with root SNAP and append a request element,
 * and the add and create helpers hang stream, filter, view and file elements below such nodes.
 * exchangeMessage serializes a request, posts it to the servlet URL fixed by initialize, reads an
 * HTTP-style header for the content length, reads that many bytes and parses them with a builder
 * borrowed from a pool. checkResponse turns a non-zero ExecutionStatus ReturnCode into a
 * SNAPException. Exchanges are synchronized per instance, and the pool locks its array.
 */
package melletra.nornera.snap.common;

import common.utils.Annotation;
import common.utils.PreferredCiphersSSLSocketFactory;
import common.utils.SafeXMLDocumentBuilder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import melletra.nornera.snap.api.ArchiveEventStreamDescriptor;
import melletra.nornera.snap.api.ArchiveVideoStreamDescriptor;
import melletra.nornera.snap.api.ChannelListener;
import melletra.nornera.snap.api.ConnectionListener;
import melletra.nornera.snap.api.DateTimeFilter;
import melletra.nornera.snap.api.DownloadProcessListener;
import melletra.nornera.snap.api.EntityTreeNode;
import melletra.nornera.snap.api.FileContainer;
import melletra.nornera.snap.api.FileContainerList;
import melletra.nornera.snap.api.IOPort;
import melletra.nornera.snap.api.LicensePlateList;
import melletra.nornera.snap.api.LiveEventStreamDescriptor;
import melletra.nornera.snap.api.LiveVideoStreamDescriptor;
import melletra.nornera.snap.api.LiveViewStreamDescriptor;
import melletra.nornera.snap.api.MillisFilter;
import melletra.nornera.snap.api.Property;
import melletra.nornera.snap.api.PropertyFilter;
import melletra.nornera.snap.api.RequestedDetails;
import melletra.nornera.snap.api.SNAPException;
import melletra.nornera.snap.api.Session;
import melletra.nornera.snap.api.StreamControl;
import melletra.nornera.snap.api.TimedArchiveVideoStreamDescriptor;
import melletra.nornera.snap.api.TranscodingOptions;
import melletra.nornera.snap.api.view.Canvas;
import melletra.nornera.snap.api.view.Grid;
import melletra.nornera.snap.api.view.ViewPort;
import melletra.nornera.snap.api.view.ViewPortTitle;

public class SNAPUtils {
    private static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    private static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
    private static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

    private static final String SNAP_SCHEMA = "/config/SNAP.xsd";

    // Error texts by error code; each % marks a place for a parameter.
    private static Hashtable<Integer, String> fErrorTexts = new Hashtable<>();

    /**
     * Sentinel for "not set": the Canvas, Grid, ViewPort and ViewPortTitle builders leave out an
     * attribute whose getter returns -1. Other negative values are still written as they are.
     */
    public static final int ANY_VALUE = -1;
    /**
     * Size of the parse-builder pool. At most this many responses are parsed at the same time; a
     * further caller of checkOutBuilder waits in one-second steps.
     */
    public static final int MAX_BUILDERS = 5;
    /**
     * Port used by writeRequest when it opens a raw socket and by openSocketToServer; the HTTP
     * path uses fPort instead.
     */
    public static final int TCP_PORT = 33333;
    /**
     * Connect timeout in milliseconds for the raw socket in writeRequest. A server that does not
     * accept within 5 s makes writeRequest throw code 2 without trying HTTP.
     */
    public static final int TCP_CONNECT_TIMEOUT = 5000;
    /**
     * Read timeout in milliseconds set on that socket. A read that blocks longer throws
     * SocketTimeoutException, which readLine reports as "-" and readHttpHeaderPart turns into
     * SNAPException code 3.
     */
    public static final int TCP_SO_TIMEOUT = 60000;

    /**
     * Stream type codes mapped to and from names by getStreamTypeFromTypeString and
     * convertStreamTypeToTypeString. Only MPEG, MXPEG, H264 and H265 have their own names; every
     * other code is written as "JPEG".
     */
    public static final int NO_TYPE = 0;
    public static final int JPG_TYPE = 1;
    public static final int MPEG_TYPE = 2;
    public static final int FILE_TYPE = 3;
    public static final int H264_TYPE = 4;
    public static final int MXPEG_TYPE = 5;
    public static final int UNCOMPRESSED_BGR24 = 6;
    public static final int H265_TYPE = 7;
    
    /**
     * Builder used only by createDocument to start new request documents. It is separate from the
     * parse pool; if createBuilder returned null here, every getDoc call fails with a
     * NullPointerException in createDocument.
     */
    private DocumentBuilder fBuilder;
    /**
     * Parse builders handed out by checkOutBuilder and returned by checkInBuilder. The array
     * object itself is the lock that guards every fBusy flag.
     */
    private BuilderContainer[] fBuildersForParseInputStream;

    /**
     * Host part of the constructor argument without the port; the raw-socket code connects to this
     * name.
     */
    private String fServerAddress;
    /**
     * Stays 80 unless the host string names a port or a secure connection without a port switches
     * it to 443.
     */
    private int fPort = 80;
    /**
     * Full servlet URL built by initialize. It is the target of every HTTP request and appears in
     * the text of most transport exceptions.
     */
    private URL fServerURL;

    private final boolean fIsSocketCommunication = false;

    /**
     * Notified with disconnected(fSession, false) whenever a public exchangeMessage fails with a
     * SNAPException, before the exception is rethrown. May be null, in which case nothing is
     * notified.
     */
    private ConnectionListener fConnectionListener;
    /**
     * Only passed on to the connection listener here; setSession is the only place it changes.
     */
    private Session fSession;
    /**
     * Records whether initialize built an https URL; isSecure reports it.
     */
    private boolean fSecure;

    // Put error codes and their explanations here.
    static {
        fErrorTexts.put(10, "XML format error: %");

        fErrorTexts.put(1, "SNAP API internal error: %");
        fErrorTexts.put(2, "SNAP API communication error: %");
        fErrorTexts.put(11,"The requested file is too big to download");

        fErrorTexts.put(101, "Cannot open SNAP session (no SNAP license available)");
        fErrorTexts.put(102, "Cannot open session (no more licenses for the requested feature are available)");
        fErrorTexts.put(103, "Illegal user/passwd. User=%");
        fErrorTexts.put(104, "Illegal request received from IP %, session has been opened from IP %.");

        fErrorTexts.put(200, "Session not found. SessionID=%");
        fErrorTexts.put(201, "Channel not found. ChannelID=%");
        fErrorTexts.put(202, "Entity not found. EntityID=%");
        fErrorTexts.put(203, "Entity is not a camera. EntityID=%");
        // getErrorText fills the two markers in order: params "7%3" give "Stream not found.
        // ChannelID=7 StreamID=3".
        fErrorTexts.put(204, "Stream not found. ChannelID=% StreamID=%");
        fErrorTexts.put(205, "No camera access right. EntityID=% User=%");
        fErrorTexts.put(206, "No event access right. User=%");
        fErrorTexts.put(207, "Resource locked by other user. Resource=% User=%");

        fErrorTexts.put(300, "Time limit out of range. TimeLimit=%");
        fErrorTexts.put(301, "Data limit out of range. DataLimit=%");

        fErrorTexts.put(400, "Illegal event type. EventType=%");
        fErrorTexts.put(401, "Illegal event/action property name. EventActionType=% PropertyName=%");
        fErrorTexts.put(402, "Illegal event/action property value. PropertyName=% PropertyValue=%");
        fErrorTexts.put(403, "Illegal event/action property type. PropertyName=% PropertyType=%");
        fErrorTexts.put(404, "Missing propery EventText for CusomEvent registration. EventType=%");
        fErrorTexts.put(405, "Illegal action type. ActionType=%");
        fErrorTexts.put(406, "Missing event/action property. EventActionType=% PropertyName=%");

        fErrorTexts.put(500, "Illegal stream propery. ProperyName=% PropertyValue=%");

        fErrorTexts.put(600, "File operation ERROR: %");
        fErrorTexts.put(601, "Resource lock operation ERROR: %");

        fErrorTexts.put(209, "No more transcoders.");
        fErrorTexts.put(210, "No NPR list access right. User=%");
        fErrorTexts.put(211, "No NPR list found. ListID=%");

        // Cluster related
        fErrorTexts.put(212, "Command not available on an NNS slave.");
    }

    protected SNAPUtils() {
        initialize("test", false, false);
    }

    /**
     * serverHost is "host" or "host:port". The boolean result of initialize is dropped, so a bad
     * port or URL is only logged and the object is still created with the fields set so far.
     */
    public SNAPUtils(String serverHost, boolean secure, boolean validateXML) {
        initialize(serverHost, secure, validateXML);
    }

    /**
     * Every diagnostic in this class goes through here, except ExchangeMessageSender, which prints
     * directly.
     */
    public void log(String txt) {
        System.out.println(txt);
    }

    public boolean isSocketCommunication() {
        return fIsSocketCommunication;
    }

    /** Set the connection listener. */
    public void setConnectionListener(ConnectionListener listener) {
        fConnectionListener = listener;
    }

    public Session getSession() {
        return fSession;
    }

    public void setSession(Session session) {
        fSession = session;
    }

    private boolean initialize(final String serverHost, final boolean secure, final boolean validateXML) {
        StringTokenizer st = new StringTokenizer(serverHost, ":");

        String hostName = st.nextToken();

        String portStr = null;

        // Only the second token is taken as the port; any further ':'-separated tokens are
        // ignored.
        if (st.hasMoreElements()) {
            portStr = st.nextToken();
            try {
                fPort = Integer.parseInt(portStr);
            } catch (NumberFormatException nfe) {
                log("ERROR: bad port number: " + portStr);
                return false;
            }
        } else if (secure) {
            fPort = 443;
        }

        fServerAddress = hostName;

        String urlBase;
        if (secure)
            urlBase = "https://";
        else
            urlBase = "http://";
        fSecure = secure;
        urlBase += fServerAddress;
        // A parsed port of zero or below, as in "cam:0", is left out of the URL, so the protocol's
        // default port applies.
        if (fPort > 0) {
            urlBase += ":" + fPort;
        }

        // Builders used to create requests and to parse the responses:
        fBuilder = createBuilder(urlBase, validateXML);

        // Each slot holds its own builder and starts with fBusy false, so up to MAX_BUILDERS
        // responses can be parsed in parallel without sharing a DocumentBuilder.
        fBuildersForParseInputStream = new BuilderContainer[MAX_BUILDERS];
        for (int i = 0; i < MAX_BUILDERS; i++) {
            fBuildersForParseInputStream[i] = new BuilderContainer();
            fBuildersForParseInputStream[i].fBuilder = createBuilder(urlBase, validateXML);
        }

        // Save the server url in true url format:
        String url = urlBase + "/arms/servlet/BrowserServlet";

        try {
            // On failure fServerURL stays as it was, which is null for a new object, and false is
            // returned.
            fServerURL = new URL(url);
        } catch (MalformedURLException e) {
            log("ERROR: malformed url: " + url);
            return false;
        }

        return true;
    }

    // Returns the raw error text, or null if the error code is not recognized.
    private static String getRawErrorText(final int code) {
        return fErrorTexts.get(code);  // returns null for unknown error IDs
    }

    // The params are provided as one string, separated by '%', and replace the % markers in order.
    public String getErrorText(final int code, final String params) {
        // Example with raw "Stream not found. ChannelID=% StreamID=%" and params "7": the raw text
        // splits into "Stream not found. ChannelID=" and " StreamID=", the first gets "7", the
        // second gets nothing, giving "Stream not found. ChannelID=7 StreamID=". Extra params are
        // dropped because the loop runs over the raw tokens only.
        String raw = getRawErrorText(code);
        String result = null;

        if (raw != null) {
            if (params != null) {
                // Parse params and insert them into raw:
                StringTokenizer pst = new StringTokenizer(params, "%");
                StringTokenizer rst = new StringTokenizer(raw, "%");
                result = "";
                while (rst.hasMoreElements()) {
                    result += rst.nextToken();
                    if (pst.hasMoreElements())
                        result += pst.nextToken();
                }
            } else {
                // With null params the raw text is returned with its % markers left in place.
                result = raw;
            }
        }

        // Codes missing from the table, such as 3 for a channel timeout, end up here.
        if (result == null)
            result = "Internal error: No text for code " + code;

        return result;
    }

    /**
     * Delegates to SafeXMLDocumentBuilder. Any exception is logged and null is returned, so
     * callers must expect a null builder; an IllegalArgumentException is reported as missing JAXP
     * 1.2 support.
     */
    public DocumentBuilder createBuilder(final String xsdPrefix, boolean validate) {
        DocumentBuilder builder = null;
        try {
            builder = SafeXMLDocumentBuilder.createBuilder(true, xsdPrefix, validate);
        } catch (IllegalArgumentException e) {
            log("Your parser doesn't support JAXP 1.2, ex: " + e);
        } catch (Exception e) {
            log("getBuilder exception: " + e);
        }

        return builder;
    }

    // Make a public function to get a new empty SNAP document without having to have the builder around.
    public Document createDocument() {
        // fBuilder must exist, which is the case only after initialize reached the builder step.
        // Each call yields a fresh document, so requests never share nodes.
        Document doc = fBuilder.newDocument();
        Element node = doc.createElement("SNAP");
        doc.appendChild(node);

        return doc;
    }

    /**
     * Installs a new error handler for each call, so results of an earlier parse on the same
     * builder do not leak in. The document is discarded whenever the handler saw any problem,
     * including a mere warning, and the last recorded SAXParseException is thrown instead.
     */
    public Document parse(InputStream is, DocumentBuilder db)
        throws SAXParseException, IOException, SAXException {
        // Parse the requested InputStream and fail on any reported parse problem.

        Document doc = null;

        // Set an error handler that can be asked what SAXParseExceptions have occurred.
        SNAPErrorHandler eh = new SNAPErrorHandler();
        // Setting the handler changes the shared builder, which is why callers pass a builder
        // checked out of the pool rather than one used by another thread.
        db.setErrorHandler(eh);

        // Parse the input to the document (validation occurs at this step):
        doc = db.parse(is);

        if (eh.syntaxIsValid() == false) {
            doc = null;
            throw eh.getException();
        }

        return doc;
    }

    /**
     * Records problems of every severity without rethrowing, so the parser continues past
     * non-fatal errors and parse decides afterwards. A later report overwrites an earlier one, so
     * getException returns the last problem.
     */
    class SNAPErrorHandler extends DefaultHandler {
        private boolean fIsSyntaxValid = true;
        private SAXParseException fException;

        public void error(SAXParseException se) {
            setValidity(se);
        }

        public void fatalError(SAXParseException se) {
            setValidity(se);
        }

        public void warning(SAXParseException se) {
            setValidity(se);
        }

        public void setValidity(SAXParseException se) {
            fIsSyntaxValid = false;
            fException = se;
        }

        public boolean syntaxIsValid() {
            return fIsSyntaxValid;
        }

        public SAXParseException getException() {
            return fException;
        }
    }


    /**
     * Chooses the Passwd value in three ways: a null or empty user or a null password logs in as
     * guest with the MD5 hex of "guest"; a password starting with "SID-" is sent unchanged;
     * otherwise the password is hashed unless md5Coded or secure is set. Example: user "op",
     * password "x", both flags false, sends the 32-digit MD5 hex of "x".
     */
    public Document getDocOpenSession(final String user, final String pwd, final boolean md5Coded, final String type, final boolean secure) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("OpenSession");

            // Only an exactly empty user counts as missing here; a user of blanks is sent as
            // given.
            if (user == null || pwd == null || user.equals("")) {
                // Login using guest user:
                node.setAttribute("User", "guest");
                node.setAttribute("Passwd", getMD5digest("guest"));

            } else {
                node.setAttribute("User", user);
                if (pwd.startsWith("SID-")) {
                    node.setAttribute("Passwd", pwd);
                } else {
                    String password = pwd;
                    if (!md5Coded && !secure) {  // on a secure connection the password is sent as given
                        password = getMD5digest(pwd);
                    }
                    node.setAttribute("Passwd", password);
                }
            }

            // Sent on every open-session request regardless of the arguments.
            node.setAttribute("SNAPVersion", "V2_novalidate");
            node.setAttribute("SessionType", type);
            root.appendChild(node);
        }

        return doc;
    }

    public Document getDocCloseSession(int sessionID) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("CloseSession");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            root.appendChild(node);
        }

        return doc;
    }

    /**
     * When user or password is null or blank, the bare SNAP document is returned without a
     * GetSessions element. The password goes out as given; it is not hashed as in
     * getDocOpenSession.
     */
    public Document getDocGetSessions(String user, String pwd) {
        Document doc = createDocument();

        if (isNotEmpty(user) && isNotEmpty(pwd) && doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("GetSessions");
            node.setAttribute("User", user);
            node.setAttribute("Passwd", pwd);
            root.appendChild(node);
        }

        return doc;
    }

    /**
     * Whitespace alone counts as empty: "  " gives false, " a " gives true.
     */
    private boolean isNotEmpty(final String input) {
        return input != null && input.trim().length() > 0;
    }

    /**
     * RootEntityID is sent only for a positive ID, so 0 asks without a root. The details are
     * joined with commas, e.g. a set of two constants gives "A,B". An empty set still adds
     * RequestedDetails with an empty value, while a null set leaves it out.
     */
    public Document getDocGetEntityTree(int sessionID,
                                        int rootEID,
                                        EnumSet<RequestedDetails> details,
                                        boolean sort) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("GetEntityTree");
            node.setAttribute("SessionID", Integer.toString(sessionID));

            if (rootEID > 0) {
                node.setAttribute("RootEntityID", Integer.toString(rootEID));
            }

            if (details != null) {
                String rds = "";
                String sep = "";

                // EnumSet iterates in the declaration order of the enum, so the string does not
                // depend on the order in which the caller added the details.
                for (RequestedDetails rd: details) {
                    rds += sep + rd.toString();
                    sep = ",";
                }

                node.setAttribute("RequestedDetails", rds);
            }

            if (sort) {
                node.setAttribute("Sort", "True");
            }

            root.appendChild(node);
        }

        return doc;
    }

    /**
     * Groups nodes by parent ID, sorts each group by name and concatenates the groups. Example:
     * (parent 1,"b"), (parent 2,"x"), (parent 1,"A") yields [A, b] for parent 1 and [x] for parent
     * 2. The order of the groups follows the HashMap used by groupingBy, not the tree; only
     * children of one parent are kept together.
     */
    public List<EntityTreeNodeImpl> sortEntityTree(List<EntityTreeNodeImpl> entityTree) {
        Collection<List<EntityTreeNodeImpl>> groupedAndSorted
          = entityTree.stream()
          .collect(Collectors.groupingBy(
              EntityTreeNode::getParentEntityID,
              Collectors.toList()))
          .values();

        // String.compareTo is case-sensitive, so "B" sorts before "a". A null name throws
        // NullPointerException. The sort changes the lists inside the map, which are then
        // flattened below.
        groupedAndSorted.forEach(l -> Collections.sort(l, (n1, n2) -> n1.getName().compareTo(n2.getName())));

        return groupedAndSorted.stream()
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }


    public Document getDocGetUserList(int sessionID, int userID) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("GetUserList");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("UserID", Integer.toString(userID));
            root.appendChild(node);
        }

        return doc;
    }

    public Document getDocGetUserLayouts(int sessionID, int userID) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("GetUserLayouts");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("UserID", Integer.toString(userID));
            root.appendChild(node);
        }

        return doc;
    }

    public Document getDocGetSmartGuardsOfWindow(int sessionID, int userID, int windowID) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("GetSmartGuardsOfWindow");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("UserID", Integer.toString(userID));
            node.setAttribute("WindowID", Integer.toString(windowID));
            root.appendChild(node);
        }

        return doc;
    }

    /**
     * The time filter child is added only when createTimeFilterNode returns a node, i.e. a known
     * filter type with at least one field set.
     */
    public Document getDocGetVideoArchiveMap(int sessionID,
                                             int entityID,
                                             final String unit,
                                             TimeFilter tFilter) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Node node = createGetVideoArchiveMapNode(doc, sessionID, entityID, unit);
            Node fnode = createTimeFilterNode(doc, tFilter);

            if (fnode != null) {
                node.appendChild(fnode);
            }

            root.appendChild(node);
        }

        return doc;
    }

    private Node createGetVideoArchiveMapNode(Document doc,
                                              final int sessionID,
                                              final int entityID,
                                              final String unit) {
        Element node = doc.createElement("GetVideoArchiveMap");
        node.setAttribute("SessionID", Integer.toString(sessionID));
        node.setAttribute("EntityID", Integer.toString(entityID));
        node.setAttribute("Unit", unit);

        return node;
    }

    /**
     * Defaults frameBased to true.
     */
    public Document getDocOpenChannel(final int sessionID, final int timeLimit, final int dataLimit) {
        return getDocOpenChannel(sessionID, timeLimit, dataLimit, true);
    }

    /**
     * TimeLimit and DataLimit are written only when positive, so 0 leaves the server default.
     * FrameBased appears only as "true"; false simply omits it. CloseSocketAllowed is always
     * "true".
     */
    public Document getDocOpenChannel(final int sessionID, final int timeLimit, final int dataLimit, boolean frameBased) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("OpenChannel");
            node.setAttribute("SessionID", Integer.toString(sessionID));

            if (timeLimit > 0) {
                node.setAttribute("TimeLimit", Integer.toString(timeLimit));
            }

            if (dataLimit > 0) {
                node.setAttribute("DataLimit", Integer.toString(dataLimit));
            }

            if (frameBased) {
                node.setAttribute("FrameBased", Boolean.toString(true));
            }

            node.setAttribute("CloseSocketAllowed", "true");
            root.appendChild(node);
        }

        return doc;
    }

    public Document getDocCloseChannel(final int sessionID, final int channelID) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("CloseChannel");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("ChannelID", Integer.toString(channelID));
            root.appendChild(node);
        }

        return doc;
    }

    /**
     * Appends ControlChannel under the root of the given document and returns it, so the add
     * methods below can hang stream commands on it. A null document is logged and null returned; a
     * later add call on that null parent then throws NullPointerException.
     */
    public Node getNodeControlChannel(Document doc, final int sessionID, final int channelID) {
        Element node = null;

        if (doc != null) {
            Element root = doc.getDocumentElement();
            node = doc.createElement("ControlChannel");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("ChannelID", Integer.toString(channelID));
            root.appendChild(node);
        } else {
            log("ERROR getNodeControlChannel: doc == null");
        }

        return node;
    }

    /**
     * Optional fields are written only when set: strings when non-null, Fps when not exactly 0.0,
     * Snapshot only when true. The transcoding child is attached before the element is added to
     * the parent.
     */
    public Node addNodeStartLiveVideoStream(Node parent, LiveVideoStreamDescriptor lvsd) {
        Document doc = parent.getOwnerDocument();
        Element snode = doc.createElement("StartLiveVideoStream");
        snode.setAttribute("StreamID", Integer.toString(lvsd.getStreamID()));
        snode.setAttribute("EntityID", Integer.toString(lvsd.getCameraID()));

        if (lvsd.getSize() != null) {
            snode.setAttribute("Size", lvsd.getSize());
        }

        if (lvsd.getQuality() != null) {
            snode.setAttribute("Quality", lvsd.getQuality());
        }

        if (lvsd.getFps() != 0.0f) {
            snode.setAttribute("Fps", Float.toString(lvsd.getFps()));
        }

        if (lvsd.getFormat() != null) {
            snode.setAttribute("Type", lvsd.getFormat());
        }

        if (lvsd.isSnapshot()) {
            snode.setAttribute("Snapshot", Boolean.toString(true));
        }

        addTranscodingOptionsNode(doc, snode, lvsd.getTranscodingOptions());
        parent.appendChild(snode);

        return snode;
    }

    /**
     * Shares createStartEventStreamElement with the archive event stream; the live variant adds no
     * MaxEvents, time flow or time filter.
     */
    public Node addNodeStartLiveEventStream(Node parent, LiveEventStreamDescriptor lesd) {
        return createStartEventStreamElement("StartLiveEventStream",
                                             parent,
                                             lesd);
    }

    /**
     * Fps is written only when positive, so both 0 and negative values leave it out. A null
     * viewport list adds a RemoveViewPorts child, while an empty list adds neither viewports nor
     * RemoveViewPorts.
     */
    public Node addNodeStartViewStreamProfile(Node parent, LiveViewStreamDescriptor lvsd) {
        Document doc = parent.getOwnerDocument();
        Element snode = doc.createElement("StartLiveViewStream");
        snode.setAttribute("StreamID", Integer.toString(lvsd.getStreamID()));

        if (lvsd.getFPS() > 0) {
            snode.setAttribute("Fps", Float.toString(lvsd.getFPS()));
        }

        Canvas c = lvsd.getCanvas();

        if (c != null) {
            addCanvasNode(snode, c);
        }

        Grid g = lvsd.getGrid();

        if (g != null) {
            addGridNode(snode, g);
        }

        if (lvsd.getViewPorts() == null) {
            addRemoveViewPortsNode(snode);
        } else {
            for (ViewPort vp: lvsd.getViewPorts()) {
                addViewPortNode(snode, vp);
            }
        }

        parent.appendChild(snode);

        return snode;
    }

    /**
     * Width and height are left out only when they equal ANY_VALUE; other negatives are sent. The
     * colour goes through colorToHex.
     */
    public Node addCanvasNode(Node parent, Canvas canvas) {
        Document doc = parent.getOwnerDocument();
        Element snode = doc.createElement("Canvas");

        if (canvas.getWidth() != ANY_VALUE) {
            snode.setAttribute("Width", Integer.toString(canvas.getWidth()));
        }

        if (canvas.getHeight() != ANY_VALUE) {
            snode.setAttribute("Height", Integer.toString(canvas.getHeight()));
        }

        if (canvas.getBgColor() != null) {
            snode.setAttribute("BgColor", colorToHex(canvas.getBgColor()));
        }

        parent.appendChild(snode);

        return snode;
    }

    /**
     * Same omission rule as the canvas: -1 leaves a value out, any other number is written.
     */
    public Node addGridNode(Node parent, Grid grid) {
        Document doc = parent.getOwnerDocument();
        Element snode = doc.createElement("Grid");

        if (grid.getColumns() != ANY_VALUE) {
            snode.setAttribute("Columns", Integer.toString(grid.getColumns()));
        }

        if (grid.getRows() != ANY_VALUE) {
            snode.setAttribute("Rows", Integer.toString(grid.getRows()));
        }

        if (grid.getGap() != ANY_VALUE) {
            snode.setAttribute("Gap", Integer.toString(grid.getGap()));
        }

        if (grid.getGapColor() != null) {
            snode.setAttribute("GapColor", colorToHex(grid.getGapColor()));
        }

        parent.appendChild(snode);

        return snode;
    }

    /**
     * Attribute names differ from the getters: GridX becomes "Gridx", GridY "Gridy" and the column
     * span "ColSpan". The optional title becomes a nested ViewPortTitle element.
     */
    public Node addViewPortNode(Node parent, ViewPort vp) {
        Document doc = parent.getOwnerDocument();
        Element snode = doc.createElement("ViewPort");

        if (vp.getEntityID() != ANY_VALUE) {
            snode.setAttribute("EntityID", Integer.toString(vp.getEntityID()));
        }

        if (vp.getGridX() != ANY_VALUE) {
            snode.setAttribute("Gridx", Integer.toString(vp.getGridX()));
        }

        if (vp.getGridY() != ANY_VALUE) {
            snode.setAttribute("Gridy", Integer.toString(vp.getGridY()));
        }

        if (vp.getColumnSpan() != ANY_VALUE) {
            snode.setAttribute("ColSpan", Integer.toString(vp.getColumnSpan()));
        }

        if (vp.getRowSpan() != ANY_VALUE) {
            snode.setAttribute("RowSpan", Integer.toString(vp.getRowSpan()));
        }

        if (vp.getFillMode() != null) {
          snode.setAttribute("FillMode", vp.getFillMode().toString());
        }

        ViewPortTitle title = vp.getTitle();

        if (title != null) {
            addViewPortTitleNode(snode, title);
        }

        parent.appendChild(snode);

        return snode;
    }

    /**
     * An empty element whose presence is the whole message; addNodeStartViewStreamProfile adds it
     * when no viewport list is given.
     */
    public Node addRemoveViewPortsNode(Node parent) {
        Document doc = parent.getOwnerDocument();
        Element snode = doc.createElement("RemoveViewPorts");

        parent.appendChild(snode);

        return snode;
    }

    /**
     * Text, colours and position are sent only when non-null; height and transparency only when
     * not ANY_VALUE.
     */
    public Node addViewPortTitleNode(Node parent, ViewPortTitle title) {
        Document doc = parent.getOwnerDocument();
        Element snode = doc.createElement("ViewPortTitle");

        if (title.getText() != null) {
            snode.setAttribute("Text", title.getText());
        }

        if (title.getHeight() != ANY_VALUE) {
            snode.setAttribute("Height", Integer.toString(title.getHeight()));
        }

        if (title.getBgColor() != null) {
            snode.setAttribute("BgColor", colorToHex(title.getBgColor()));
        }

        if (title.getFgColor() != null) {
            snode.setAttribute("FgColor", colorToHex(title.getFgColor()));
        }

        if (title.getPosition() != null) {
            snode.setAttribute("Position", title.getPosition().toString());
        }

        if (title.getTransparency() != ANY_VALUE) {
            snode.setAttribute("Transparency", Integer.toString(title.getTransparency()));
        }

        parent.appendChild(snode);

        return snode;
    }

    /**
     * Masks off the alpha byte and left-pads to six hex digits. Example: Color(0,0,255) has getRGB
     * 0xFF0000FF; masked it is 0xFF, hex "ff", padded "0000ff", result "#0000ff". Digits come out
     * in lower case.
     */
    public String colorToHex(Color color) {
        String hex = Integer.toHexString(color.getRGB() & 0xffffff);

        while(hex.length() < 6) hex = "0" + hex;

        return "#"+hex;
    }

    /**
     * The element is already attached to the parent by the helper, so the attributes and filter
     * set here land in the tree directly. A MaxEvents of 0 becomes 1000000, a negative value is
     * passed on, and TimeFlow appears only for backward reading.
     */
    public Node addNodeStartArchiveEventStream(Node parent, ArchiveEventStreamDescriptor aesd) {
        Element aesn = createStartEventStreamElement("StartArchiveEventStream",
                                                     parent,
                                                     aesd);
        int max = aesd.getMaxEvents();

        if (max == 0) {
            max = 1000000;  // protect from wrong default values
        }

        aesn.setAttribute("MaxEvents", Integer.toString(max));

        if (aesd.getBackward()) {
            aesn.setAttribute("TimeFlow", "Backward");
        }


        if (aesd.getTimeFilter() != null) {
            Node fnode = createTimeFilterNode(parent.getOwnerDocument(),
                                              aesd.getTimeFilter());

            if (fnode != null) {
                aesn.appendChild(fnode);
            }
        }

        return aesn;
    }

    /**
     * Called with an ArchiveEventStreamDescriptor too, so that type must be assignable to
     * LiveEventStreamDescriptor. Each property filter becomes a PropertyFilter child in list
     * order; list elements must be PropertyFilter or the cast throws ClassCastException.
     */
    private Element createStartEventStreamElement(String request, Node parent, LiveEventStreamDescriptor lesd) {
        Document doc = parent.getOwnerDocument();
        Element snode = doc.createElement(request);
        snode.setAttribute("StreamID", Integer.toString(lesd.getStreamID()));

        if (lesd.getEventType() != null) {
            snode.setAttribute("EventType", lesd.getEventType());
        }

        if (lesd.getPropertyFilters() != null && lesd.getPropertyFilters().size() > 0) {
            for (int i = 0; i < lesd.getPropertyFilters().size(); i++) {
                PropertyFilter pf = (PropertyFilter)lesd.getPropertyFilters().get(i);
                Node pfnode = createPropertyFilterNode(doc,
                                                       pf.getPropertyName(),
                                                       pf.getValuePattern());
                snode.appendChild(pfnode);
            }
        }

        parent.appendChild(snode);

        return snode;
    }

    /**
     * Builds the element and its optional time filter first and attaches it to the parent last.
     */
    public Node addNodeStartArchiveVideoStream(Node parent, ArchiveVideoStreamDescriptor avsd) {
        Document doc = parent.getOwnerDocument();
        Node snode = createStartArchiveVideoStreamNode(doc, avsd);
        Node fnode = createTimeFilterNode(doc, avsd.getTimeFilter());

        if (fnode != null) {
            snode.appendChild(fnode);
        }

        parent.appendChild(snode);

        return snode;
    }

    /**
     * Same order as the plain archive stream, using the timed attribute set.
     */
    public Node addNodeStartTimedArchiveVideoStream(Node parent, TimedArchiveVideoStreamDescriptor avsd) {
        Document doc = parent.getOwnerDocument();
        Node snode = createStartTimedArchiveVideoStreamNode(doc, avsd);
        Node fnode = createTimeFilterNode(doc, avsd.getTimeFilter());

        if (fnode != null) {
            snode.appendChild(fnode);
        }

        parent.appendChild(snode);

        return snode;
    }

    /**
     * Returns null for a null filter, a filter type other than the two handled here, or one with
     * nothing set. Zero counts as unset for millis, so a start at 0 cannot be sent. Example:
     * MillisFilter start 1000, end 0, duration 5000 gives a MillisTimeFilter with Start "1000" and
     * Duration "5000".
     */
    private Node createTimeFilterNode(Document doc, TimeFilter tFilter) {
        Element mfnode = null;

        if (tFilter != null) {
            if (tFilter instanceof DateTimeFilter) {
                DateTimeFilter dtFilter = (DateTimeFilter) tFilter;

                // A DateTimeFilter with all three strings null would produce an empty element, so
                // no node is made.
                if (!(dtFilter.getStartDateTime() == null
                && dtFilter.getEndDateTime() == null
                && dtFilter.getDuration() == null)) {
                    mfnode = doc.createElement("DateTimeFilter");

                    if (dtFilter.getStartDateTime() != null) {
                        mfnode.setAttribute("Start", dtFilter.getStartDateTime());
                    }
                    if (dtFilter.getEndDateTime() != null) {
                        mfnode.setAttribute("End", dtFilter.getEndDateTime());
                    }
                    if (dtFilter.getDuration() != null) {
                        mfnode.setAttribute("Duration", dtFilter.getDuration());
                    }
                }
            } else if (tFilter instanceof MillisFilter) {
                MillisFilter millisFilter = (MillisFilter) tFilter;

                if (!(millisFilter.getStartMillis() == 0
                && millisFilter.getEndMillis() == 0
                && millisFilter.getDurationMillis() == 0)) {
                    mfnode = doc.createElement("MillisTimeFilter");

                    if (millisFilter.getStartMillis() != 0) {
                        mfnode.setAttribute("Start",
                                            Long.toString(millisFilter.getStartMillis()));
                    }
                    if (millisFilter.getEndMillis() != 0) {
                        mfnode.setAttribute("End",
                                            Long.toString(millisFilter.getEndMillis()));
                    }
                    if (millisFilter.getDurationMillis() != 0) {
                        mfnode.setAttribute("Duration",
                                            Long.toString(millisFilter.getDurationMillis()));
                    }
                }
            }
        }

        return mfnode;
    }

    /**
     * Name and pattern go into child elements as text, not into attributes. Returns null when
     * either is null.
     */
    private Node createPropertyFilterNode(Document doc,
                                          final String name,
                                          final String valuePattern) {
        Element filter = null;

        if (name != null && valuePattern != null) {
            filter = doc.createElement("PropertyFilter");

            Element nnode = doc.createElement("PropertyName");
            nnode.appendChild(doc.createTextNode(name));
            filter.appendChild(nnode);

            Element vnode = doc.createElement("ValuePattern");
            vnode.appendChild(doc.createTextNode(valuePattern));
            filter.appendChild(vnode);
        }

        return filter;
    }

    /**
     * Numeric options are written only when positive and boolean flags only when true, so zero or
     * false leaves the server default. ROI is written as a long.
     */
    private Node createStartArchiveVideoStreamNode(Document doc, ArchiveVideoStreamDescriptor avsd) {
        Element snode = doc.createElement("StartArchiveVideoStream");
        snode.setAttribute("StreamID", Integer.toString(avsd.getStreamID()));
        snode.setAttribute("EntityID", Integer.toString(avsd.getCameraID()));

        if (avsd.getFrameStep() > 0) {
            snode.setAttribute("FrameStep", Integer.toString(avsd.getFrameStep()));
        }

        if (avsd.getMaxFrames() > 0) {
            snode.setAttribute("MaxFrames", Integer.toString(avsd.getMaxFrames()));
        }

        if (avsd.getBackward()) {
            snode.setAttribute("TimeFlow", "Backward");
        }

        if (avsd.getIncludeLastFrame()) {
            snode.setAttribute("IncludeLastFrame", "true");
        }

        if (avsd.getExtractIFrame()) {
            snode.setAttribute("ExtractIFrame", "true");
        }

        if (avsd.getMode() > 0) {
            snode.setAttribute("Mode", Integer.toString(avsd.getMode()));
        }

        if (avsd.getTargetFrameWidth() > 0) {
            snode.setAttribute("TargetFrameWidth", Integer.toString(avsd.getTargetFrameWidth()));
        }

        if (avsd.getROI() > 0) {
            snode.setAttribute("ROI", Long.toString(avsd.getROI()));
        }

        if (avsd.isABSEnabled()) {
            snode.setAttribute("ABSEnabled", Boolean.toString(avsd.isABSEnabled()));
        }

        addTranscodingOptionsNode(doc, snode, avsd.getTranscodingOptions());

        return snode;
    }

    /**
     * Unlike the other options, TargetFPS and PlaybackSpeedRatio are always written, so 0 is sent
     * as "0.0"; a ratio of 1.5f becomes "1.5".
     */
    private Node createStartTimedArchiveVideoStreamNode(Document doc,
                                                        TimedArchiveVideoStreamDescriptor avsd) {
        Element snode = doc.createElement("StartTimedArchiveVideoStream");

        snode.setAttribute("StreamID", Integer.toString(avsd.getStreamID()));
        snode.setAttribute("EntityID", Integer.toString(avsd.getCameraID()));

        if (avsd.getMode() > 0) {
            snode.setAttribute("Mode", Integer.toString(avsd.getMode()));
        }

        if (avsd.isABSEnabled()) {
            snode.setAttribute("ABSEnabled", Boolean.toString(avsd.isABSEnabled()));
        }

        snode.setAttribute("TargetFPS", Float.toString(avsd.getTargetFPS()));
        snode.setAttribute("PlaybackSpeedRatio", Float.toString(avsd.getPlaybackSpeedRatio()));

        addTranscodingOptionsNode(doc, snode, avsd.getTranscodingOptions());

        return snode;
    }

    /**
     * Does nothing for null options. OutputType is converted to a name, so unknown stream codes go
     * out as "JPEG"; OutputSize is width "x" height, e.g. 640 by 480 gives "640x480".
     */
    private void addTranscodingOptionsNode(Document doc,
                                           Element node,
                                           TranscodingOptions transcodingOptions) {
        if (transcodingOptions != null) {
            Element transcodingNode = doc.createElement("TranscodingOptions");
            transcodingNode.setAttribute("OutputType", convertStreamTypeToTypeString(transcodingOptions.getOutputType()));

            if (transcodingOptions.getOutputSize() != null) {
                String sizeString = transcodingOptions.getOutputSize().width + "x" + transcodingOptions.getOutputSize().height;
                transcodingNode.setAttribute("OutputSize", sizeString );
            }

            node.appendChild(transcodingNode);
        }
    }

    /**
     * Reads only the first TranscodingOptions element child and returns null when there is none. A
     * missing OutputType defaults to "JPEG", i.e. JPG_TYPE. "640x480" becomes Dimension(640,480);
     * "640" has no second part, so the exception is caught and the size stays unset.
     */
    public TranscodingOptions parseTranscodingOptions(Node node) {
        TranscodingOptions options = null;
        NodeList childNodes = node.getChildNodes();

        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);

            if (childNode.getNodeType() != Node.ELEMENT_NODE ||
            !"TranscodingOptions".equals(childNode.getNodeName())) {
                continue;
            }

            options = new TranscodingOptions();

            options.setOutputType(getStreamTypeFromTypeString(XMLUtils.getAttribute(childNode, "OutputType", "JPEG")));

            String size = XMLUtils.getAttribute(childNode, "OutputSize", null);

            if (size != null) {
                try {
                    String[] split = size.split("x");
                    options.setOutputSize(new Dimension(Integer.valueOf(split[0]),
                                                        Integer.valueOf(split[1])));
                } catch (Exception e) {  // could be parsing problem
                }
            }

            break;
        }

        return options;
    }

    public Node addNodeStopStream(Node parent, int streamID) {
        Document doc = parent.getOwnerDocument();
        Element snode = doc.createElement("StopStream");
        snode.setAttribute("StreamID", Integer.toString(streamID));

        parent.appendChild(snode);

        return snode;
    }

    public Node addNodePauseAllLiveVideoStream(Node parent) {
        Document doc = parent.getOwnerDocument();
        Element snode = doc.createElement("PauseAllLiveVideoStream");

        parent.appendChild(snode);

        return snode;
    }

    public Node addNodeResumeAllLiveVideoStream(Node parent) {
        Document doc = parent.getOwnerDocument();
        Element snode = doc.createElement("ResumeAllLiveVideoStream");

        parent.appendChild(snode);

        return snode;
    }

    /**
     * Sends both the numeric control type and its name along with the long Data value.
     */
    public Node addNodeControlArchiveVideoStream(Node parent, int streamID, StreamControl control) {
        Document doc = parent.getOwnerDocument();
        Element snode = doc.createElement("StreamControl");
        snode.setAttribute("StreamID", Integer.toString(streamID));
        snode.setAttribute("Type", Integer.toString(control.getControlType()));
        snode.setAttribute("TypeName", control.getControlTypeName());
        snode.setAttribute("Data", Long.toString(control.getData()));

        parent.appendChild(snode);

        return snode;
    }

    /**
     * The change type is passed through without checking.
     */
    public Node addNodeRegisterForDataChangeNotification(Node parent, String changeType) {
        Document doc = parent.getOwnerDocument();
        Element snode = doc.createElement("RegisterForDataChangeNotification");
        snode.setAttribute("ChangeType", changeType);

        parent.appendChild(snode);

        return snode;
    }

    /**
     * ForceSingleFrame is sent as "1", not as "true", and left out when false.
     */
    public Document getDocReadChannel(final int sessionID,
                                      final int channelID,
                                      final boolean forceSingleFrame) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("ReadChannel");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("ChannelID", Integer.toString(channelID));

            if (forceSingleFrame) {
                node.setAttribute("ForceSingleFrame", "1");
            }

            root.appendChild(node);
        }

        return doc;
    }

    public Document getDocLiveSignal(final int sessionID) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("LiveSignal");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            root.appendChild(node);
        }

        return doc;
    }

    /**
     * Set is always written, as "true" or "false", so the same request both adds and removes
     * protection for the From to To range.
     */
    public Document getDocSetArchiveProtection(final int sessionID,
                                               final int entityID,
                                               final long from,
                                               final long to,
                                               final boolean set) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("SetArchiveProtection");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("EntityID", Integer.toString(entityID));
            node.setAttribute("From", Long.toString(from));
            node.setAttribute("To", Long.toString(to));
            node.setAttribute("Set", Boolean.toString(set));

            root.appendChild(node);
        }

        return doc;
    }

    /**
     * eventProperties must not be null, since its size is read, and every element must be a
     * Property. Each becomes an EventProperty child with Name, Value and Type children, in list
     * order.
     */
    public Document getDocPropagateEvent(final int sessionID,
                                          final String eventType,
                                          final List eventProperties) {
        Document doc = createDocument();
        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("PropagateEvent");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("EventType", eventType);
            for (int i = 0; i < eventProperties.size(); i++) {
                Property ep = (Property)eventProperties.get(i);

                node.appendChild(createEventProperty(node.getOwnerDocument(), ep));
            }
            root.appendChild(node);
        }
        return doc;
    }

    /**
     * Same shape as getDocPropagateEvent, but with ActionProperty children and an ActionType
     * attribute.
     */
    public Document getDocPerformAction(final int sessionID,
                                         final String actionType,
                                         final List actionProperties) {
        Document doc = createDocument();
        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("PerformAction");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("ActionType", actionType);
            for (int i = 0; i < actionProperties.size(); i++) {
                Property ep = (Property)actionProperties.get(i);

                node.appendChild(createActionProperty(node.getOwnerDocument(), ep));
            }
            root.appendChild(node);
        }
        return doc;
    }

    public Document getDocSetLanguage(int sessionID, String lanuageCode) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("SetLanguage");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("LanguageCode", lanuageCode);
            root.appendChild(node);
        }

        return doc;
    }

    /**
     * Scope is optional and left out when null; Domain is always set.
     */
    public Document getDocGetFileList(final int sessionID,
                                      final String domain,
                                      final String scope) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("GetFileList");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("Domain", domain);

            if (scope != null) {
                node.setAttribute("Scope", scope);
            }

            root.appendChild(node);
        }

        return doc;
    }

    public Document getDocGetLanguageList(final int sessionID) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("GetLanguageList");
            node.setAttribute("SessionID", Integer.toString(sessionID));

            root.appendChild(node);
        }

        return doc;
    }

    /**
     * Zipped appears only when true.
     */
    public Document getDocGetFile(final int sessionID,
                                  final String domain,
                                  final String scope,
                                  final String fileName,
                                  final boolean zipped) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("GetFile");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("Domain", domain);
            node.setAttribute("Scope", scope);
            node.setAttribute("Name", fileName);

            if (zipped) {
                node.setAttribute("Zipped", "true");
            }

            root.appendChild(node);
        }

        return doc;
    }

    /**
     * Carries the same attributes as getDocGetFilePart; the two differ only in the element name.
     */
    public Document getDocGetLargeFile(final int sessionID,
                                       final String domain,
                                       final String scope,
                                       final String fileName,
                                       final int part,
                                       final boolean zipped) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("GetLargeFile");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("Domain", domain);
            node.setAttribute("Scope", scope);
            node.setAttribute("Name", fileName);
            node.setAttribute("Part", Integer.toString(part));

            if (zipped) {
                node.setAttribute("Zipped", "true");
            }

            root.appendChild(node);
        }

        return doc;
    }

    public Document getDocGetFilePart(final int sessionID,
                                      final String domain,
                                      final String scope,
                                      final String fileName,
                                      final int part,
                                      final boolean zipped) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("GetFilePart");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("Domain", domain);
            node.setAttribute("Scope", scope);
            node.setAttribute("Name", fileName);
            node.setAttribute("Part", Integer.toString(part));

            if (zipped) {
                node.setAttribute("Zipped", "true");
            }

            root.appendChild(node);
        }

        return doc;
    }

    /**
     * Name is left out when null, so the request then names only domain and scope.
     */
    public Document getDocDeleteFile(final int sessionID,
                                     final String domain,
                                     final String scope,
                                     final String filename) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("DeleteFile");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("Domain", domain);
            node.setAttribute("Scope", scope);

            if (filename != null) {
                 node.setAttribute("Name", filename);
            }

            root.appendChild(node);
        }

        return doc;
    }

    /**
     * The files travel in a FileContainerList child whose FileCount states how many follow.
     */
    public Document getDocSaveFile(final int sessionID,
                                   final FileContainerList fileContainerList,
                                   final boolean replaceIfExists) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("SaveFile");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("ReplaceIfExists", Boolean.toString(replaceIfExists));

            Element fileContainerListNode = createFileContainerListNode(doc, fileContainerList);
            node.appendChild(fileContainerListNode);

            root.appendChild(node);
        }

        return doc;
    }

    /**
     * Reads the whole stream into memory and decodes it as US-ASCII, so it must hold exactly this
     * part's Base64 text. If reading fails, the error is logged and an empty part is sent; the
     * document is still returned.
     */
    public Document getDocSaveLargeFile(final int sessionID,
                                        final FileContainer fileContainer,
                                        final InputStream in,
                                        final int part,
                                        final int parts,
                                        final boolean replaceIfExists) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("SaveLargeFile");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("ReplaceIfExists", Boolean.toString(replaceIfExists));

            node.setAttribute("Domain", fileContainer.getDomain());
            node.setAttribute("Scope", fileContainer.getScope());
            node.setAttribute("Name", fileContainer.getName());
            node.setAttribute("Length", Integer.toString(fileContainer.getDataSize()));
            node.setAttribute("Zipped", Boolean.toString(fileContainer.isZipped()));
            node.setAttribute("Part", Integer.toString(part));
            node.setAttribute("Parts", Integer.toString(parts));

            // The Base64 encoded part that the caller prepared goes into a single text node:
            String content;
            try {
                content = new String(in.readAllBytes(), "US-ASCII");
            } catch (IOException ex) {
                log("getDocSaveLargeFile: cannot read part " + part + ": " + ex);
                content = "";
            }
            Text textNode = doc.createTextNode(content);
            node.appendChild(textNode);

            root.appendChild(node);
        }

        return doc;
    }

    /**
     * FileCount comes from the list size, and every element of the list must be a FileContainer
     * for the cast.
     */
    private Element createFileContainerListNode(final Document doc, final FileContainerList fileContainerList) {
        Element node = doc.createElement("FileContainerList");
        node.setAttribute("FileCount", Integer.toString(fileContainerList.getFileContainers().size()));

        for (Object obj : fileContainerList.getFileContainers()) {
            node.appendChild(createFileContainerNode(doc, (FileContainer)obj));
        }

        return node;
    }

    private Node createFileContainerNode(Document doc, final FileContainer fileContainer) {
        Element node = doc.createElement("FileContainer");

        node.setAttribute("Domain", fileContainer.getDomain());
        node.setAttribute("Scope", fileContainer.getScope());
        node.setAttribute("Name", fileContainer.getName());
        node.setAttribute("Length", Integer.toString(fileContainer.getDataSize()));
        node.setAttribute("Zipped", Boolean.toString(fileContainer.isZipped()));

        // The Base64 encoded file content goes into a single text node:
        Text textNode = doc.createTextNode(fileContainer.getBase64FileContent());
        node.appendChild(textNode);

        return node;
    }

    /**
     * Collects only FileContainer element children; other children such as whitespace text are
     * skipped. Missing attributes default to "", with Type "file" and Zipped false. The content is
     * the first direct text child, or null if there is none. Part and Parts are not read here,
     * unlike getFileContainer.
     */
    public FileContainerList getFileContainerList(Node node) {
        NodeList nodes = node.getChildNodes();

        FileContainerList fileContainerList = new FileContainerList();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node fileNode = nodes.item(i);

            if (fileNode.getNodeType() != Node.ELEMENT_NODE ||
            !fileNode.getNodeName().equals("FileContainer")) {
                continue;
            }

            String domain = XMLUtils.getAttribute(fileNode, "Domain", "");
            String scope = XMLUtils.getAttribute(fileNode, "Scope", "");
            String type = XMLUtils.getAttribute(fileNode, "Type", "file");
            String name = XMLUtils.getAttribute(fileNode, "Name", "");
            boolean zipped = XMLUtils.getBooleanAttribute(fileNode, "Zipped", false);

            NodeList nodes2 = fileNode.getChildNodes();
            String fileData = null;

            for (int j = 0; j < nodes2.getLength(); j++) {
                Node contentNode = nodes2.item(j);

                if (contentNode.getNodeType() == Node.TEXT_NODE) {
                    fileData = contentNode.getTextContent();
                    break;
                }
            }

            fileContainerList.addFileContainer(new FileContainer(domain, scope, name, type, zipped, fileData));
        }

        return fileContainerList;
    }

    /**
     * Returns null unless the node itself is a FileContainer element. Part and Parts default to -1
     * when absent.
     */
    public FileContainer getFileContainer(Node node) {
        FileContainer fc = null;

        if (node.getNodeType() == Node.ELEMENT_NODE &&
        node.getNodeName().equals("FileContainer")) {
            String domain = XMLUtils.getAttribute(node, "Domain", "");
            String scope = XMLUtils.getAttribute(node, "Scope", "");
            String type = XMLUtils.getAttribute(node, "Type", "file");
            String name = XMLUtils.getAttribute(node, "Name", "");
            boolean zipped = XMLUtils.getBooleanAttribute(node, "Zipped", false);
            int part = XMLUtils.getIntAttribute(node, "Part", -1);
            int parts = XMLUtils.getIntAttribute(node, "Parts", -1);

            NodeList nodes2 = node.getChildNodes();
            String fileData = null;

            for (int j = 0; j < nodes2.getLength(); j++) {
                Node contentNode = nodes2.item(j);

                if (contentNode.getNodeType() == Node.TEXT_NODE) {
                    fileData = contentNode.getTextContent();
                    break;
                }
            }

            fc = new FileContainer(domain, scope, name, type, zipped, fileData, part, parts);
        }

        return fc;
    }

    public Document getDocGetServerLogSize(final int sessionID) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("GetServerLogSize");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            root.appendChild(node);
        }

        return doc;
    }

    public Node createEventProperty(Document doc, Property eventProperty) {
        Element ep = doc.createElement("EventProperty");
        appendNameValueType(doc, eventProperty, ep);

        return ep;
    }

    public Node createActionProperty(Document doc, Property actionProperty) {
        Element ep = doc.createElement("ActionProperty");
        appendNameValueType(doc, actionProperty, ep);

        return ep;
    }

    /**
     * Writes Name, Value and Type as text children in that order; getEventProperties reads them
     * back by name.
     */
    private void appendNameValueType(Document doc,
                                     Property property,
                                     Element ep) {
        Element epname = doc.createElement("Name");
        epname.appendChild(doc.createTextNode(property.getName()));
        ep.appendChild(epname);

        Element epvalue = doc.createElement("Value");
        epvalue.appendChild(doc.createTextNode(property.getValue()));
        ep.appendChild(epvalue);

        Element eptype = doc.createElement("Type");
        eptype.appendChild(doc.createTextNode(property.getType()));
        ep.appendChild(eptype);
    }

    /**
     * A node without a text child gives null, and Integer.parseInt(null) throws
     * NumberFormatException, so this ends as SNAPException code 1 showing 'null'. Surrounding
     * blanks such as " 5" also fail.
     */
    public int getTextNodeContentInt(Node n) throws SNAPException {
        String value = getTextNodeContentString(n);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new SNAPException(1, "can't parse number at: '"
                                    + n.getNodeName() + ": '" + value + "'");
        }
    }

    /**
     * Returns the first direct text child's value, or null when there is none. CDATA sections have
     * their own node type and are not matched. Example: Name with text cam1 gives "cam1".
     */
    public String getTextNodeContentString(Node n) {
        NodeList nodes = n.getChildNodes();
        String ret = null;
        for (int i = 0; i < nodes.getLength(); i++) {
            Node inode = nodes.item(i);
            if (inode.getNodeType() == Node.TEXT_NODE) {
                ret = inode.getNodeValue();
                break;
            }
        }
        return ret;
    }

    /**
     * Reads header lines until an empty line or end of stream and returns the Content-Length, or 0
     * if none came. The value is taken after the first space: "Content-Length: 512" gives 512,
     * while "content-length:512" has no space, so substring(0) parses the whole line and throws
     * code 1. A header value of -1 makes empty lines not end the loop, so reading goes on until
     * readLine returns null.
     */
    public int readHttpHeaderPart(MPInputStream is) throws SNAPException {
        boolean emptyLineRead = false;
        int contentLength = 0;

        while (!emptyLineRead) {
            String line = readLine(is);

            if (line != null && line.toLowerCase(Locale.ENGLISH).startsWith("content-length:")) {
                try {
                    contentLength = Integer.parseInt(line.substring(line.indexOf(" ") + 1));
                } catch (NumberFormatException ex) {
                    throw new SNAPException(1, "URL: " + fServerURL + ", get content-length, exception: " + ex.getMessage());
                }
            } else if (line != null && line.equals("-")) {
                // readLine signals a socket timeout with "-"
                throw new SNAPException(3, "URL: " + fServerURL + ", channel timeout" );
            }

            // readLine returns null at end of stream, on a read error, or when nothing was read.
            if (line == null) {
                emptyLineRead = true;
            } else if (line.length() == 0 && contentLength != -1) {
                // This is considered the regular end of header reading.
                emptyLineRead = true;
            }
        }

        return contentLength;
    }

    /**
     * A content length of -1 means the length is not known yet, so the headers are read from the
     * stream first. A length of 0 returns null without error; a body shorter than announced throws
     * code 2.
     */
    public Node readResponse(final MPInputStream is, int contentLength) throws SNAPException {
        if (contentLength == -1) {
            contentLength = readHttpHeaderPart(is);
        }

        if (contentLength > 0) {
            byte[] content = readHttpContentPart(is, contentLength, null);
            if (content != null) {
                return parseResponse(content);
            } else {
                throw new SNAPException(2, "URL: " + fServerURL + ", premature end of stream read.");
            }
        }

        return null;
    }

    /**
     * Same as the other readResponse, but passes part, parts and the listener on so progress is
     * reported while the body is read.
     */
    public Node readResponse(final MPInputStream is, int contentLength, int part, int parts, DownloadProcessListener listener) throws SNAPException {
        if (contentLength == -1) {
            contentLength = readHttpHeaderPart(is);
        }

        if (contentLength > 0) {
            byte[] content = readHttpContentPart(is, contentLength, part, parts, null, listener);
            if (content != null) {
                return parseResponse(content);
            } else {
                throw new SNAPException(2, "URL: " + fServerURL + ", premature end of stream read.");
            }
        }

        return null;
    }

    /**
     * read may return fewer bytes than asked, so the loop goes on until length bytes are in. A
     * supplied buffer must hold at least length bytes. Returns null for length 0, a read error
     * (logged) or a stream that ends early.
     */
    public byte[] readHttpContentPart(final MPInputStream is, int length, byte[] outputBuffer) {
        if (length == 0) {
            return null;
        }

        if (outputBuffer == null) {
            outputBuffer = new byte[length];
        }

        int read = 0;

        try {
            int partRead;
            while (read < length
                && (partRead = is.read(outputBuffer, read, length - read)) != -1) {
                read += partRead;
            }
        } catch (IOException ioex) {
            log("readResponse ERROR: " + ioex);
        }

        if (read != length) {
            return null;
        }

        return outputBuffer;
    }

    /**
     * Reads in chunks of max(1, length/100) bytes and calls the listener after each read with the
     * running total. Example: 250 bytes give chunks of 2; 50 bytes give chunks of 1, so the
     * listener is called 50 times. The same null cases as the other overload apply.
     */
    public byte[] readHttpContentPart(final MPInputStream is, int length, int part, int parts, byte[] outputBuffer, DownloadProcessListener listener) {
        if (length == 0) {
            return null;
        }

        if (outputBuffer == null) {
            outputBuffer = new byte[length];
        }

        int read = 0;

        try {
            int partRead = 0;
            // read in about 100 chunks to report the download progress
            int partLength = Math.max(1, length / 100);
            while (read < length
                && ((partRead = is.read(outputBuffer, read, Math.min(partLength, length - read))) != -1)) {
                read += partRead;
                if (listener != null) {
                    listener.updateDownloadProcess(read, length, part, parts);
                }
            }

        } catch (IOException ioex) {
            log("readResponse ERROR: " + ioex);
        }

        if (read != length) {
            return null;
        }

        return outputBuffer;
    }

    /**
     * Sends the request to the server and reads the response header, leaving
     * the response content unread, ready for reading.
     * @param req the request string
     * @param oldChan the old communication channel
     * @param tryTCP whether to send the request over the TCP port first
     * @return a CommunicationChannel object
     * @throws SNAPException
     */
    public CommunicationChannel writeRequest(String req, CommunicationChannel oldChan, boolean tryTCP) throws SNAPException {
        // Chooses between three ways: a new socket when there is no old channel and tryTCP is set,
        // the old channel's socket when both are given, and HTTP otherwise. The exchange methods
        // of this class pass null and false, so they always take the HTTP path.
        Socket socket = null;

        if (oldChan == null && tryTCP) {
            try {
                // Resolves the host name and connects with a 5 s limit; reads then time out after
                // 60 s.
                SocketAddress sAddr = new InetSocketAddress(InetAddress.getByName(fServerAddress), TCP_PORT);

                socket = new Socket();

                socket.connect(sAddr, TCP_CONNECT_TIMEOUT);

                socket.setSoTimeout(TCP_SO_TIMEOUT);
            } catch (IOException ex) {
                log("Cannot open TCP/IP socket to " + fServerAddress + ":" + TCP_PORT);
                throw new SNAPException(2,
                                        "Cannot open port " + TCP_PORT);
            }
        } else if (oldChan != null && tryTCP) {
            socket = oldChan.getSocket();
        }

        CommunicationChannel chan = null;

        if (socket != null) {
            try {
                // Returns null when the server answered with a content length of 0 or 1 soon after
                // the write. A channel timeout, code 3, is passed on; every other SNAPException is
                // swallowed here and leaves chan null.
                chan = writeRequestSocketXML(req, socket, oldChan);
            } catch (SNAPException s) {
                // rethrow channel timeouts
                if (s.getCode() == 3) {
                    throw s;
                }
            } catch (Exception ex) {
                // just discard socket failures
                if (chan != null && chan.getSocket() != null) {
                    try {
                        chan.getSocket().close();
                    } catch (IOException e) {
                    }
                }

                chan = null;
            }

            // just throw TCP error at the first request
            if (chan == null && oldChan == null && tryTCP) {
                log("Cannot read TCP/IP socket on " + fServerAddress + ":" + TCP_PORT);

                try {
                    socket.close();
                } catch (IOException e) {
                }

                throw new SNAPException(2,
                                        "Cannot use port " + TCP_PORT);
            }
        }

        if (chan == null) {
            // getContentLength is -1 when the reply has no length header; readResponse then reads
            // headers from the stream. Opening the input stream is what fetches the reply, so an
            // IOException here becomes code 2.
            URLConnection uc = writeRequestHTTP(req);

            try {
                chan = new CommunicationChannel(uc.getContentLength(), new MPInputStream(uc.getInputStream()), null);
            } catch (IOException ex) {
                throw new SNAPException(2, "URL: " + fServerURL + " exception: " + ex.getMessage());
            }
        }

        return chan;
    }

    /**
     * Frames the request like an HTTP message: Content-Type and Content-Length lines, a blank
     * line, then the UTF-8 body, which is the framing readHttpHeaderPart parses for the answer.
     * With an old channel its socket and stream are reused and its content length updated in
     * place.
     */
    private CommunicationChannel writeRequestSocketXML(String req, Socket socket, CommunicationChannel oldChan) throws SNAPException {
        if (oldChan != null) {
            socket = oldChan.getSocket();
        }

        long startStamp = System.currentTimeMillis();

        try {
            OutputStream os = socket.getOutputStream();

            // Content-Length is the UTF-8 byte count, not the character count: nine ASCII
            // characters plus one 'ä' are 10 characters but 11 bytes.
            byte[] bytes = req.getBytes("UTF-8");

            os.write("Content-Type: text/xml\r\n".getBytes("UTF-8"));
            os.write(("Content-Length: " + bytes.length + "\r\n").getBytes("UTF-8"));
            os.write("\r\n".getBytes("UTF-8"));
            os.write(bytes);

            os.flush();
        } catch (IOException ioe) {
            log(">>> SOCKET Request IOEX " + ioe);

            throw new SNAPException(2, "URL: " + fServerURL + " write exception: " + ioe.getMessage());
        } catch (Exception e) {
            log(">>> SOCKET Request EX " + e);

            throw new SNAPException(1, "URL: " + fServerURL + " exception: " + e.getMessage());
        }

        MPInputStream mpis = null;
        if (oldChan == null) {
            try {
                mpis = new MPInputStream(socket.getInputStream());
            } catch (IOException ioex) {
                log(">>> SOCKET Response IOEX " + ioex);

                throw new SNAPException(2, "URL: " + fServerURL + " read exception: " + ioex.getMessage());
            }
        } else {
            mpis = oldChan.getMPInputStream();
        }

        int contentLength = readHttpHeaderPart(mpis);

        // A length of 0 or 1 within 30 s of the write returns null, which writeRequest treats as
        // an unusable socket.
        if (contentLength <= 1) {
            if (System.currentTimeMillis() - startStamp <= 30000) {
                log(">>> SOCKET got 0 content length, return null, "
                    + "oldChan: " + oldChan);
                return null;
            }
            oldChan = new CommunicationChannel(-100, mpis, socket);
        }

        if (oldChan == null) {
            oldChan = new CommunicationChannel(contentLength, mpis, socket);
        } else {
            oldChan.setContentLength(contentLength);
        }

        return oldChan;
    }

    /**
     * Opens a connection to fServerURL, writes the UTF-8 request and returns the connection
     * unread. For https it uses a TLS context with the default key and trust managers, wrapped in
     * PreferredCiphersSSLSocketFactory. A failed body write is only logged and the connection is
     * still returned. IOExceptions while opening map to code 2, all other exceptions to code 1.
     */
    private URLConnection writeRequestHTTP(String req) throws SNAPException {
        URLConnection serverConnection = null;

        try {
            // Lower-casing with Locale.ENGLISH keeps the comparison independent of the default
            // locale.
            if (fServerURL.getProtocol().toLowerCase(Locale.ENGLISH).equals("https")) {
                serverConnection = fServerURL.openConnection();

                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, null, new SecureRandom());

                SSLSocketFactory factory = new PreferredCiphersSSLSocketFactory(context.getSocketFactory());
                ((HttpsURLConnection) serverConnection).setSSLSocketFactory(factory);
            } else {
                serverConnection = fServerURL.openConnection();
            }

            serverConnection.setDoOutput(true);
            serverConnection.setDoInput(true);
            serverConnection.setUseCaches(false);
            // Connect and read each wait up to 90 s, longer than the 60 s socket read timeout of
            // the raw path.
            serverConnection.setConnectTimeout(90000);
            serverConnection.setReadTimeout(90000);

            serverConnection.setRequestProperty("Content-Type", "text/xml");
            // Three no-cache headers are set so that no cache on the way serves an old answer to a
            // POST body that changes with each call.
            serverConnection.setRequestProperty("Cache-Control", "no-cache");
            serverConnection.setRequestProperty("Pragma", "no-cache");
            serverConnection.setRequestProperty("Expires", "-1");

            try {
                serverConnection.getOutputStream().write(req.getBytes("UTF-8"));

                serverConnection.getOutputStream().close();
            } catch (IOException ioex) {
                log("ERROR: Could not write to output stream: " + ioex);
            }

            // The response is read later by the caller.
            return serverConnection;
        } catch (IOException ioe) {
            log("ERROR: " + "HTTP Request: " + ioe + " URL: " + fServerURL);

            throw new SNAPException(2, "URL: " + fServerURL + " exception: " + ioe.getMessage());
        } catch (Exception e) {
            log("ERROR: " + "HTTP Request: " + e + " URL: " + fServerURL);

            throw new SNAPException(1, "URL: " + fServerURL + " exception: " + e.getMessage());
        }
    }

    // Parse a response XML message (as a byte array) and return the first element below the root.
    public Node parseResponse(final byte[] xmlMessage) {
        Document doc = null;
        // We want to remember a more readable error message in case of parsing problems.
        String xmlErrorText = null;
        Node response = null;

        // If the pool stays exhausted this is null; parse then fails inside the try below, so the
        // failure is logged and null returned.
        DocumentBuilder db = checkOutBuilder();

        try {
            doc = parse(new ByteArrayInputStream(xmlMessage), db);
        } catch (SAXParseException spex) {
            xmlErrorText = "parseResponse SAXParseException: " + spex.getMessage();
        } catch (SAXException sex) {
            xmlErrorText = "parseResponse SAXException: " + sex.getMessage();
        } catch (IOException ioex) {
            xmlErrorText = "parseResponse IOException: " + ioex.getMessage();
        } catch (Exception ex) {
            xmlErrorText = "parseResponse Exception: " + ex.getMessage();
        }

        // Every Exception is caught above, so the builder is always given back before the result
        // is looked at.
        checkInBuilder(db);

        if (xmlErrorText == null) {
            // Find the first element node (skipping text and comment nodes) below the root element.
            if (doc != null) {
                // Whitespace and comments may come before the first element. Example: SNAP
                // containing a line break and then ExecutionStatus returns the ExecutionStatus
                // element. A root without element children gives null and a logged error.
                NodeList nodes = doc.getDocumentElement().getChildNodes();
                boolean found = false;
                for (int i = 0; i < nodes.getLength(); i++) {
                    response = nodes.item(i);
                    if (response.getNodeType() == Node.ELEMENT_NODE) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    xmlErrorText = "ERROR: No element node found.";
                    response = null;
                }
            } else {
                xmlErrorText = "FATAL: Internal error, no XML document created";
            }
        }

        if (xmlErrorText != null) {
            log(xmlErrorText);
        }

        return response;
    }

    /**
     * Joins the results of MPInputStream.readLine while a read fills the whole 1024-byte buffer,
     * i.e. the line may go on, then removes the line ending. Example: "Content-Length: 12\r\n"
     * gives "Content-Length: 12"; a bare "\r\n" or "\n" gives "", which ends the header. A read
     * timeout returns "-" and any other read error null.
     */
    private String readLine(final MPInputStream mpis) {
        StringBuffer sbuf = new StringBuffer();
        byte[] buf = new byte[1024];
        int result = -1; // actual bytes read after reading line

        do {
            try {
                result = mpis.readLine(buf, 0, buf.length);

                if (result != -1) {
                    sbuf.append(new String(buf, 0, result, "UTF-8"));
                }
            } catch (SocketTimeoutException ex) {
                return "-";
            } catch (IOException ex) {
                log("SNAP: read failed, " + ex);

                return null;
            }
        } while (result == buf.length);

        // Nothing read at all means end of stream, which the header loop treats like the end of
        // the headers.
        if (sbuf.length() == 0) {
            return null;
        } else {
            int len = sbuf.length();
            // strip the line ending ("\r\n" or a single character);
            // the length check keeps one-character lines from failing
            if (len > 1 && sbuf.charAt(len-2) == '\r') {
                sbuf.setLength(len-2);
            } else {
                sbuf.setLength(len-1);
            }
            return sbuf.toString();
        }
    }

    /**
     * Missing attributes get visible defaults: IDs 0, name "?unknown-name?", type
     * "?unknown-type?". Address is read only for the type "Camera", in any case. Host and
     * PTZCapabilities children are parsed into sub-objects; if a child occurs twice, the later one
     * wins.
     */
    public EntityTreeNodeImpl getEntityTreeNode(Node etnode) {
        EntityTreeNodeImpl etn = new EntityTreeNodeImpl();

        etn.setEntityID(XMLUtils.getIntAttribute(etnode, "EntityID", 0));
        etn.setParentEntityID(XMLUtils.getIntAttribute(etnode, "ParentEntityID", 0));
        etn.setName(XMLUtils.getAttribute(etnode, "Name", "?unknown-name?"));
        etn.setType(XMLUtils.getAttribute(etnode, "Type", "?unknown-type?"));

        if ("Camera".equalsIgnoreCase(etn.getType())) {
            etn.setAddress(XMLUtils.getAttribute(etnode, "Address", null));
        }

        NodeList hdnodes = etnode.getChildNodes();

        for (int hi = 0; hi < hdnodes.getLength(); hi++) {
            Node hdnode = hdnodes.item(hi);

            if (hdnode.getNodeType() == Node.ELEMENT_NODE) {
                if (hdnode.getNodeName().equals("Host")) {
                    etn.setHostDescriptor(getHostDescriptor(hdnode));
                }

                if (hdnode.getNodeName().equals("PTZCapabilities")) {
                    etn.setPTZCapabilities(getPTZCapabilities(hdnode));
                }
            }
        }

        return etn;
    }

    /**
     * Reads Name, Address, HostID and Connected children by element name. A missing or non-numeric
     * HostID throws NumberFormatException, which is caught, so the ID keeps the value the new
     * object holds. Connected is true only for "true" in any case.
     */
    private HostDescriptorImpl getHostDescriptor(Node hdn) {
        HostDescriptorImpl hd = new HostDescriptorImpl();
        NodeList hdinodes = hdn.getChildNodes();

        for (int hi = 0; hi < hdinodes.getLength(); hi++) {
            Node hdinode = hdinodes.item(hi);

            if (hdinode.getNodeType() == Node.ELEMENT_NODE) {
                if (hdinode.getNodeName().equals("Name")) {
                    hd.setName(getTextNodeContentString(hdinode));
                } else if (hdinode.getNodeName().equals("Address")) {
                    hd.setAddress(getTextNodeContentString(hdinode));
                } else if (hdinode.getNodeName().equals("HostID")) {
                    try {
                        hd.setHostID(Long.parseLong(getTextNodeContentString(hdinode)));
                    } catch (NumberFormatException e) {
                    }
                } else if (hdinode.getNodeName().equals("Connected")) {
                    hd.setConnected(Boolean.parseBoolean(getTextNodeContentString(hdinode)));
                }
            }
        }

        return hd;
    }

    /**
     * Each Supports flag is set from its child's text with Boolean.parseBoolean, so "TRUE" gives
     * true and "yes" gives false. Flags whose child is missing keep the value the new object
     * holds.
     */
    private CameraPTZCapabilitiesImpl getPTZCapabilities(Node node) {
        CameraPTZCapabilitiesImpl ptz = new CameraPTZCapabilitiesImpl();
        NodeList nodes = node.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node ptznode = nodes.item(i);

            if (ptznode.getNodeType() == Node.ELEMENT_NODE) {
                if (ptznode.getNodeName().equals("SupportsPan")) {
                    ptz.setSupportsPan(Boolean.parseBoolean(getTextNodeContentString(ptznode)));
                } else if (ptznode.getNodeName().equals("SupportsTilt")) {
                    ptz.setSupportsTilt(Boolean.parseBoolean(getTextNodeContentString(ptznode)));
                } else if (ptznode.getNodeName().equals("SupportsZoom")) {
                    ptz.setSupportsZoom(Boolean.parseBoolean(getTextNodeContentString(ptznode)));
                } else if (ptznode.getNodeName().equals("SupportsCenterPointMove")) {
                    ptz.setSupportsCenterPointMove(Boolean.parseBoolean(getTextNodeContentString(ptznode)));
                } else if (ptznode.getNodeName().equals("SupportsContinuousMove")) {
                    ptz.setSupportsContinuousMove(Boolean.parseBoolean(getTextNodeContentString(ptznode)));
                } else if (ptznode.getNodeName().equals("SupportsRelativeMove")) {
                    ptz.setSupportsRelativeMove(Boolean.parseBoolean(getTextNodeContentString(ptznode)));
                } else if (ptznode.getNodeName().equals("SupportsAbsoluteMove")) {
                    ptz.setSupportsAbsoluteMove(Boolean.parseBoolean(getTextNodeContentString(ptznode)));
                } else if (ptznode.getNodeName().equals("SupportsQueryPosition")) {
                    ptz.setSupportsQueryPosition(Boolean.parseBoolean(getTextNodeContentString(ptznode)));
                } else if (ptznode.getNodeName().equals("SupportsPresetPositions")) {
                    ptz.setSupportsPresetPositions(Boolean.parseBoolean(getTextNodeContentString(ptznode)));
                }
            }
        }

        return ptz;
    }

    /**
     * Produces one Property per EventProperty child, in document order, even if some of its Name,
     * Value or Type children are missing. Other child elements are ignored, and Name, Value and
     * Type are read as written by appendNameValueType.
     */
    public Vector<Property> getEventProperties(Node event) {
        Vector<Property> result = new Vector<Property>();
        NodeList epnodes = event.getChildNodes();

        for (int epi = 0; epi < epnodes.getLength(); epi++) {
            Node epnode = epnodes.item(epi);

            if (epnode.getNodeType() == Node.ELEMENT_NODE) {
                if (epnode.getNodeName().equals("EventProperty")) {
                    NodeList pnodes = epnode.getChildNodes();
                    Property ep = new Property();

                    for (int pi = 0; pi < pnodes.getLength(); pi++) {
                        Node pnode = pnodes.item(pi);
                        if (pnode.getNodeType() == Node.ELEMENT_NODE) {
                            if (pnode.getNodeName().equals("Name")) {
                                ep.setName(getTextNodeContentString(pnode));
                            }
                            if (pnode.getNodeName().equals("Value")) {
                                ep.setValue(getTextNodeContentString(pnode));
                            }
                            if (pnode.getNodeName().equals("Type")) {
                                ep.setType(getTextNodeContentString(pnode));
                            }
                        }
                    }
                    result.addElement(ep);
                }
            }
        }

        return result;
    }

    /**
     * Accepts the expected element or an ExecutionStatus with ReturnCode 0; a missing ReturnCode
     * counts as 0. A non-zero code is thrown with the server's own code and ErrorText: ReturnCode
     * "201" with text "Channel not found" gives SNAPException(201, "Channel not found"). Any other
     * element or a null node throws code 1. With requiredResponse null, only ExecutionStatus is
     * accepted.
     */
    public void checkResponse(Node node, String requiredResponse) throws SNAPException {
        int returnCode = -1;
        String errorText = "";

        if (node != null) {
            if (requiredResponse != null && node.getNodeName().equals(requiredResponse)) {
                returnCode = 0;
            } else if (node.getNodeName().equals("ExecutionStatus")) {
                returnCode = XMLUtils.getIntAttribute(node, "ReturnCode", 0);

                if (returnCode != 0) {
                    NodeList nodes = node.getChildNodes();
                    // If several ErrorText children exist, the last one found sets the text.
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Node n = nodes.item(i);
                        if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("ErrorText")) {
                            org.w3c.dom.Node text = n.getFirstChild();
                            errorText = text.getNodeValue();
                        }
                    }
                }
            } else {
                returnCode = 1;
                errorText = " illegal response " + node.getNodeName()
                    + " awaited: " + requiredResponse;
            }
        } else {
            returnCode = 1;
            errorText = "null node received, awaited: " + requiredResponse;
        }

        if (returnCode != 0) {
            throw new SNAPException(returnCode, errorText);
        }
    }

    /**
     * Same rules as checkResponse without an expected element name: only an ExecutionStatus with
     * ReturnCode 0 or no ReturnCode passes.
     */
    public void checkResponseExecutionStatus(Node node) throws SNAPException {
        int returnCode = -1;
        String errorText = "";

        if (node != null) {
            if (node.getNodeName().equals("ExecutionStatus")) {
                returnCode = XMLUtils.getIntAttribute(node,
                                                      "ReturnCode",
                                                      0);

                if (returnCode != 0) {
                    NodeList nodes = node.getChildNodes();
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Node n = nodes.item(i);
                        if (n.getNodeType() == Node.ELEMENT_NODE
                        && n.getNodeName().equals("ErrorText")) {
                            org.w3c.dom.Node text = n.getFirstChild();
                            errorText = text.getNodeValue();
                        }
                    }
                }
            } else {
                returnCode = 1;
                errorText = " illegal response " + node.getNodeName()
                    + " awaited: ExecutionStatus";
            }
        } else {
            returnCode = 1;
            errorText = "null node received, awaited: ExecutionStatus";
        }

        if (returnCode != 0) {
            throw new SNAPException(returnCode, errorText);
        }
    }

    // Synchronized so that responses cannot be mixed up between concurrent requests.
    public synchronized Node exchangeMessage(final Document request) throws SNAPException {
        // Only failures in sending and reading reach this catch. An ExecutionStatus with an error
        // code is returned normally and checked later by the caller, so it does not notify the
        // connection listener.
        try {
            return exchangeMessageInternal(request);
        } catch (SNAPException e) {
            if (fConnectionListener != null) {
                fConnectionListener.disconnected(fSession, false);
            }
            throw e;
        }
    }


    /**
     * The string form skips serialization; listener handling is the same as for the document form.
     */
    public synchronized Node  exchangeMessage(final String request) throws SNAPException {
        try {
            return exchangeMessageInternal(request);
        } catch (SNAPException e) {
            if (fConnectionListener != null) {
                fConnectionListener.disconnected(fSession, false);
            }
            throw e;
        }
    }

    /**
     * Serializes the document with XMLUtils.toString and goes through the string path.
     */
    private synchronized Node exchangeMessageInternal(final Document request) throws SNAPException {
        return exchangeMessageInternal(XMLUtils.toString(request));
    }

    /**
     * The channel starts null and tryTCP is false, so writeRequest always uses HTTP here. The -100
     * length is the marker for unusable TCP content. A reply with content length 0 returns null
     * rather than throwing.
     */
    private synchronized Node exchangeMessageInternal(final String request) throws SNAPException {
        Node response = null;
        CommunicationChannel c = null;

        c = writeRequest(request, c, false);

        if (c.getContentLength() == -100) {
            throw new SNAPException(2, "Zero content received on TCP port " + SNAPUtils.TCP_PORT);
        }

        if (c.getMPInputStream() != null) {
            response = readResponse(c.getMPInputStream(), c.getContentLength());
        } else {
            log("SNAP-MPInputStream is null");
        }

        return response;
    }

    /**
     * Same as exchangeMessage, with part, parts and the listener passed on for progress reports
     * while the body is read.
     */
    public synchronized Node exchangeMessage(final Document request, final int part, final int parts, DownloadProcessListener listener) throws SNAPException {
        try {
            return exchangeMessageInternal(request, part, parts, listener);
        } catch (SNAPException e) {
            if (fConnectionListener != null) {
                fConnectionListener.disconnected(fSession, false);
            }
            throw e;
        }
    }

    /**
     * Unlike the string path, a missing stream returns null here without a log line.
     */
    private synchronized Node exchangeMessageInternal(final Document request, final int part, final int parts, DownloadProcessListener listener) throws SNAPException {
        Node response = null;

        CommunicationChannel c = null;
        c = writeRequest(XMLUtils.toString(request), c, false);

        if (c.getContentLength() == -100) {
            throw new SNAPException(2, "Zero content received on TCP port " + SNAPUtils.TCP_PORT);
        }

        if (c.getMPInputStream() != null) {
            response = readResponse(c.getMPInputStream(), c.getContentLength(), part, parts, listener);
        }

        return response;
    }

    /**
     * Starts a new thread per call and returns at once. The thread still waits on this object's
     * lock in exchangeMessage, so concurrent requests run one after another. Success gives no
     * callback; failures go to the ChannelListener.
     */
    public void exchangeMessageAssync(final Document request, final ChannelListener cl) {
        ExchangeMessageSender ems = new ExchangeMessageSender(request, cl);
        ems.start();
    }

    /**
     * An inner class so that run can call the outer exchangeMessage and
     * checkResponseExecutionStatus on the same instance and lock.
     */
    private class ExchangeMessageSender extends Thread {
        Document fRequest;
        ChannelListener fChannelListener;

        public ExchangeMessageSender(Document request, ChannelListener cl) {
            fRequest = request;
            fChannelListener = cl;
        }

        @Override
        public void run() {
            try {
                Node response = exchangeMessage(fRequest);
                // The reply must be an ExecutionStatus with return code 0; anything else throws
                // and is forwarded below.
                checkResponseExecutionStatus(response);
            } catch (SNAPException ex) {
                System.out.println("ExchangeMessageSender: Assynchron SNAP request error: " + ex.getMessage());
                if (fChannelListener != null) {
                    fChannelListener.channelReadException(ex);
                }
            }
        }
    }

    /**
     * Hashes the platform-default encoding of the string, so non-ASCII input can digest
     * differently on machines with different default charsets. BigInteger drops leading zeros, so
     * the hex is left-padded to 32 digits: a digest starting with byte 0x0a would print 31 digits
     * and gains a leading "0". Returns null if MD5 is unavailable.
     */
    public static String getMD5digest(String buf) {
        String md5 = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(buf.getBytes());

            BigInteger hash = new BigInteger(1, md.digest());

            md5 = hash.toString(16);
            md5 = String.format("%32s", md5).replace(' ', '0');
        } catch (NoSuchAlgorithmException e) {
        }

        return md5;
    }

    /**
     * Couples the content length of the pending reply, the stream positioned at its body and the
     * socket, which is null on the HTTP path. The length can change because a reused socket
     * channel is updated for each request.
     */
    public class CommunicationChannel {
        private int fContentLength;
        private final MPInputStream fMPInputStream;
        private final Socket fSocket;

        public CommunicationChannel(int cl, MPInputStream is, Socket socket) {
            fContentLength = cl;
            fMPInputStream = is;
            fSocket = socket;
        }

        public int getContentLength() {
            return fContentLength;
        }

        public MPInputStream getMPInputStream() {
            return fMPInputStream;
        }

        public Socket getSocket() {
            return fSocket;
        }

        public void setContentLength(int length) {
            fContentLength = length;
        }
    }

    public URL getServerURL() {
        return fServerURL;
    }

    public Document getDocCheckTCPChannel(final int sessionID) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("CheckTCPChannel");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            root.appendChild(node);
        }

        return doc;
    }

    /**
     * Scans for a free slot under the array lock and marks it busy before returning it. The
     * one-second sleep happens outside the lock so checkInBuilder can get in. After 30 tries,
     * about 30 s, null is returned. An interrupt during a sleep only shortens that wait.
     */
    public DocumentBuilder checkOutBuilder() {
        DocumentBuilder builder;
        int tryCount = 0;

        while (tryCount++ < 30) {
            // begin synchronized section
            synchronized (fBuildersForParseInputStream) {
                for (int i = 0; i < MAX_BUILDERS; i++) {
                    if (fBuildersForParseInputStream[i].fBusy == false) {
                        fBuildersForParseInputStream[i].fBusy = true;
                        builder = fBuildersForParseInputStream[i].fBuilder;
                        return builder;
                    }
                }
            }
            // end synchronized section

            try {
                log("checkOutBuilder: wait, all builders are busy");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }

        log("checkOutBuilder: ERROR no free document builder found");

        return null;
    }

    /**
     * Matches by identity, so only a builder taken from this pool frees a slot; any other builder
     * changes nothing. Each checkOutBuilder must be paired with exactly one call here, or the slot
     * stays busy.
     */
    public void checkInBuilder(DocumentBuilder builder) {
        synchronized (fBuildersForParseInputStream) {
            for (int i = 0; i < MAX_BUILDERS; i++) {
                if (fBuildersForParseInputStream[i].fBuilder == builder) {
                    fBuildersForParseInputStream[i].fBusy = false;
                }
            }
        }
    }

    /**
     * fBusy is read and written only while holding the pool array's lock.
     */
    protected class BuilderContainer {
        public DocumentBuilder fBuilder;
        public boolean fBusy = false;
    }

    /**
     * Uses the constructor that connects without a connect timeout; reads then time out after 10
     * s. Returns null on failure, and the caller owns the open socket.
     */
    public Socket openSocketToServer() {
        Socket socket;
        try {
            socket = new Socket(fServerAddress, TCP_PORT);
            socket.setSoTimeout(10000);
        } catch (IOException ex) {
            socket = null;
            log("OSTS: cannot open TCP/IP socket to " + fServerAddress + ":" + TCP_PORT);
        }

        return socket;
    }

    /**
     * Leaves out attributes that hold their default: Action for 1, Destination and Alignment for
     * 0, font size 12, margin 5, EventStorage 1, EventVisibility 0, and times of -1. Example:
     * margin 5 with a 12-point font sends FontType only. getForegroundColor must not be null,
     * because its RGB is compared with white.
     */
    public Document getDocVideoStreamAnnotation(int sessionID,
                                                Annotation annotation) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("VideoStreamAnnotation");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("CameraID", Integer.toString(annotation.getCameraID()));
            node.setAttribute("AnnotationID", Integer.toString(annotation.getAnnotationID()));
            node.setAttribute("Text", annotation.getText());

            // Action must be Start or Stop, Start is default:
            if (annotation.getAction() != 1) {
                node.setAttribute("Action", "Stop");
            }

            if (annotation.getDestination() != 0) {
                node.setAttribute("Destination", annotation.getDestinationAsString());
            }

            // getRGB includes alpha, so a semi-transparent white is still sent.
            if (annotation.getForegroundColor().getRGB() != Color.WHITE.getRGB()) {
                node.setAttribute("ForegroundColor", annotation.getColorAsString(annotation.getForegroundColor()));
            }

            if (annotation.getBackgroundColor() != null) {
                node.setAttribute("BackgroundColor", annotation.getColorAsString(annotation.getBackgroundColor()));
            }

            if (annotation.getFont() != null) {
                Font f = annotation.getFont();
                node.setAttribute("FontType", f.getFontName());
            }

            if (annotation.getFont() != null
            && annotation.getFont().getSize() != 12) {
                Font f = annotation.getFont();
                node.setAttribute("FontSize", Integer.toString(f.getSize()));
            }

            if (annotation.getAlignment() != 0) {
                node.setAttribute("Alignment", annotation.getAlignmentAsString());
            }

            if (annotation.getMargin() != 5) {
                node.setAttribute("Margin", Integer.toString(annotation.getMargin()));
            }

            if (annotation.isWrapping()) {
                node.setAttribute("Wrapping", "true");
            }

            if (annotation.getStartTimestamp() > -1) {
                node.setAttribute("StartTimestamp", Long.toString(annotation.getStartTimestamp()));
            }

            if (annotation.getStopTimestamp() > -1) {
                node.setAttribute("StopTimestamp", Long.toString(annotation.getStopTimestamp()));
            }

            if (annotation.getStopAfterMillisec() > -1) {
                node.setAttribute("StopAfterMillisec", Long.toString(annotation.getStopAfterMillisec()));
            }

            if (annotation.isStopOnClick()) {
                node.setAttribute("StopOnClick", "true");
            }

            if (annotation.getBlinkDuration() > -1) {
                node.setAttribute("BlinkDuration", Long.toString(annotation.getBlinkDuration()));
            }

            if (annotation.getEventStorage() != 1) {
                node.setAttribute("EventStorage", Integer.toString(annotation.getEventStorage()));
            }

            if (annotation.getEventVisibility() != 0) {
                node.setAttribute("EventVisibility", Integer.toString(annotation.getEventVisibility()));
            }

            root.appendChild(node);
        }

        return doc;
    }

    public boolean isSecure() {
        return fSecure;
    }

    public Document getDocGetIODeviceList(int sessionID) {
        Document doc = createDocument();
        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("GetIODeviceList");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            root.appendChild(node);
        }

        return doc;
    }

    /**
     * Missing attributes get defaults: DeviceID 0, StatusID -1 and "?unknown-...?" texts. Each
     * IOPort child receives the device's ID, since the port element does not carry it; other
     * children are ignored and ports keep document order.
     */
    public IODeviceImpl getIODeviceListElement(Node iodnode) {
        IODeviceImpl iodi = new IODeviceImpl();

        int deviceID = XMLUtils.getIntAttribute(iodnode, "DeviceID", 0);

        iodi.setDeviceID(deviceID);
        iodi.setDeviceName(XMLUtils.getAttribute(iodnode, "DeviceName", "?unknown-name?"));
        iodi.setStatusID(XMLUtils.getIntAttribute(iodnode, "StatusID", -1));
        iodi.setStatusText(XMLUtils.getAttribute(iodnode, "StatusText", "?unknown-status?"));

        List<IOPort> portList = new ArrayList<>();
        NodeList portNodes = iodnode.getChildNodes();
        for (int i = 0; i < portNodes.getLength(); i++) {
            Node portNode = portNodes.item(i);
            if (portNode.getNodeType() == Node.ELEMENT_NODE &&
            portNode.getNodeName().equals("IOPort")) {
                IOPortImpl iop = new IOPortImpl();

                iop.setDeviceID(deviceID);
                iop.setPortID(XMLUtils.getIntAttribute(portNode, "PortID", 0));
                iop.setPortType(XMLUtils.getAttribute(portNode, "PortType", "?unknown-port-type?"));
                iop.setPortValue(XMLUtils.getAttribute(portNode, "PortValue", "?unknown-port-value?"));

                portList.add(iop);
            }
        }

        iodi.setIOPortList(portList);

        return iodi;
    }

    /**
     * EntityID is sent only when positive, so 0 asks for profiles without naming an entity; Ratio
     * only when non-null.
     */
    public Document getDocGetStreamProfileList(int sessionID,
                                               int entityID,
                                               String ratio) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("GetStreamProfileList");
            node.setAttribute("SessionID", Integer.toString(sessionID));

            if (entityID > 0) {
                node.setAttribute("EntityID", Integer.toString(entityID));
            }

            if (ratio != null) {
                node.setAttribute("Ratio", ratio);
            }

            root.appendChild(node);
        }

        return doc;
    }

    public Document getDocGetPTZPositionList(int sessionID,
                                             int entityID) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("GetPTZPositionList");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("EntityID", Integer.toString(entityID));
            root.appendChild(node);
        }

        return doc;
    }

    public Document getDocGetPTZRouteList(int sessionID, int entityID) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("GetPTZRouteList");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("EntityID", Integer.toString(entityID));
            root.appendChild(node);
        }

        return doc;
    }

    public Document getDocGetPTZRouteDefinition(int sessionID, int entityID, int routeID) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("GetPTZRouteDefinition");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("EntityID", Integer.toString(entityID));
            node.setAttribute("RouteID", Integer.toString(routeID));
            root.appendChild(node);
        }

        return doc;
    }

    public Document getDocStartPTZRoute(int sessionID, int entityID, int routeID) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("StartPTZRoute");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("EntityID", Integer.toString(entityID));
            node.setAttribute("RouteID", Integer.toString(routeID));
            root.appendChild(node);
        }

        return doc;
    }

    public Document getDocStopPTZRoute(int sessionID, int entityID, int routeID) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("StopPTZRoute");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("EntityID", Integer.toString(entityID));
            node.setAttribute("RouteID", Integer.toString(routeID));
            root.appendChild(node);
        }

        return doc;
    }

    public Document getDocLockPTZResource(int sessionID, int entityID) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("LockPTZResource");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("EntityID", Integer.toString(entityID));
            root.appendChild(node);
        }

        return doc;
    }

    /**
     * The clicked X and Y are sent together with the width and height of the image they were
     * measured in.
     */
    public Document getDocPTZCenterClick(int sessionID,
                                          int entityID,
                                          int x,
                                          int y,
                                          int imageWidth,
                                          int imageHeight) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("PTZCenterClick");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("EntityID", Integer.toString(entityID));
            node.setAttribute("X", Integer.toString(x));
            node.setAttribute("Y", Integer.toString(y));
            node.setAttribute("ImageWidth", Integer.toString(imageWidth));
            node.setAttribute("ImageHeight", Integer.toString(imageHeight));
            root.appendChild(node);
        }

        return doc;
    }

    public Document getDocSetPTZPosition(int sessionID, int entityID, int positionID) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("SetPTZPosition");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("EntityID", Integer.toString(entityID));
            node.setAttribute("PositionID", Integer.toString(positionID));
            root.appendChild(node);
        }

        return doc;
    }

    public Document getDocContinuousPTZ(int sessionID,
                                         int entityID,
                                         int panSpeed,
                                         int tiltSpeed,
                                         int zoomSpeed) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("ContinuousPTZ");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("EntityID", Integer.toString(entityID));
            node.setAttribute("PanSpeed", Integer.toString(panSpeed));
            node.setAttribute("TiltSpeed", Integer.toString(tiltSpeed));
            node.setAttribute("ZoomSpeed", Integer.toString(zoomSpeed));
            root.appendChild(node);
        }

        return doc;
    }

    /**
     * The direction strings are passed through unchecked next to their speeds.
     */
    public Document getDocMovePTZRelative(int sessionID,
                                           int entityID,
                                           String panDir,
                                           int panSpeed,
                                           String tiltDir,
                                           int tiltSpeed,
                                           String zoomDir,
                                           int zoomSpeed) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("MovePTZRelative");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("EntityID", Integer.toString(entityID));
            node.setAttribute("PanDir", panDir);
            node.setAttribute("PanSpeed", Integer.toString(panSpeed));
            node.setAttribute("TiltDir", tiltDir);
            node.setAttribute("TiltSpeed", Integer.toString(tiltSpeed));
            node.setAttribute("ZoomDir", zoomDir);
            node.setAttribute("ZoomSpeed", Integer.toString(zoomSpeed));
            root.appendChild(node);
        }

        return doc;
    }

    public Document getDocRefreshPTZResource(int sessionID, int entityID) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("RefreshPTZResource");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("EntityID", Integer.toString(entityID));
            root.appendChild(node);
        }

        return doc;
    }

    public Document getDocReleasePTZResource(int sessionID, int entityID) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("ReleasePTZResource");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("EntityID", Integer.toString(entityID));
            root.appendChild(node);
        }

        return doc;
    }

    public Document getDocShowViewOfWindow(int sessionID,
                                            String targetIP,
                                            String targetUser,
                                            int windowID,
                                            String panelName) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("ShowViewOfWindow");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("TargetIP", targetIP);
            node.setAttribute("TargetUser", targetUser);
            node.setAttribute("WindowID", Integer.toString(windowID));
            node.setAttribute("PanelName", panelName);
            root.appendChild(node);
        }

        return doc;
    }

    /**
     * The rawIndex argument is written as the RowIndex attribute.
     */
    public Document getDocShowCameraInViewport(int sessionID,
                                                String targetIP,
                                                String targetUser,
                                                int entityID,
                                                int windowID,
                                                String panelName,
                                                int rawIndex,
                                                int columnIndex) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("ShowCameraInViewport");

            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("TargetIP", targetIP);
            node.setAttribute("TargetUser", targetUser);
            node.setAttribute("EntityID", Integer.toString(entityID));
            node.setAttribute("WindowID", Integer.toString(windowID));
            node.setAttribute("PanelName", panelName);
            node.setAttribute("RowIndex", Integer.toString(rawIndex));
            node.setAttribute("ColumnIndex", Integer.toString(columnIndex));

            root.appendChild(node);
        }

        return doc;
    }

    /**
     * The time filter child is optional and added only when createTimeFilterNode produces one.
     */
    public Document getShowArchiveForCamera(int sessionID,
                                             String targetIP,
                                             String targetUser,
                                             int entityID,
                                             TimeFilter timeFilter) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("ShowArchiveForCamera");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("TargetIP", targetIP);
            node.setAttribute("TargetUser", targetUser);
            node.setAttribute("EntityID", Integer.toString(entityID));

            Node fnode = createTimeFilterNode(doc, timeFilter);

            if (fnode != null) {
                node.appendChild(fnode);
            }

            root.appendChild(node);
        }

        return doc;
    }

    public Document getShowOnlineMonitorTool(int sessionID,
                                              String targetIP,
                                              String targetUser,
                                              int windowID) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("ShowOnlineMonitorTool");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("TargetIP", targetIP);
            node.setAttribute("TargetUser", targetUser);
            node.setAttribute("WindowID", Integer.toString(windowID));

            root.appendChild(node);
        }

        return doc;
    }

    public Document getDocStartSmartGuard(final int sessionID,
                                          final String targetIP,
                                          final String targetUser,
                                          final String viewGroupName) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("StartSmartGuard");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("TargetIP", targetIP);
            node.setAttribute("TargetUser", targetUser);
            node.setAttribute("ViewGroupName", viewGroupName);

            root.appendChild(node);
        }

        return doc;
    }

    public Document getDocStopSmartGuard(final int sessionID,
                                         final String targetIP,
                                         final String targetUser) {
        Document doc = createDocument();

        if (doc != null) {
            Element root = doc.getDocumentElement();
            Element node = doc.createElement("StopSmartGuard");
            node.setAttribute("SessionID", Integer.toString(sessionID));
            node.setAttribute("TargetIP", targetIP);
            node.setAttribute("TargetUser", targetUser);

            root.appendChild(node);
        }

        return doc;
    }

    /**
     * Matches name prefixes case-insensitively: "MPEG4" gives MPEG_TYPE and "h264-main" gives
     * H264_TYPE. Anything else, including "JPEG", gives JPG_TYPE. "mxpeg" does not start with
     * "mpeg", so the order of the checks does not matter. A null format throws
     * NullPointerException.
     */
    public int getStreamTypeFromTypeString(String format) {
        int streamType = JPG_TYPE;

        if (format.toLowerCase(Locale.ENGLISH).startsWith("mpeg")) {
            streamType = MPEG_TYPE;
        } else if (format.toLowerCase(Locale.ENGLISH).startsWith("mxpeg")) {
            streamType = MXPEG_TYPE;
        } else if (format.toLowerCase(Locale.ENGLISH).startsWith("h264")) {
            streamType = H264_TYPE;
        } else if (format.toLowerCase(Locale.ENGLISH).startsWith("h265")) {
            streamType = H265_TYPE;
        }

        return streamType;
    }

    /**
     * Reverse of getStreamTypeFromTypeString. H265_TYPE gives "H265" and parses back to H265_TYPE,
     * but NO_TYPE, FILE_TYPE and UNCOMPRESSED_BGR24 become "JPEG" and come back as JPG_TYPE.
     */
    public String convertStreamTypeToTypeString(int streamType) {
        String typeString;

        switch (streamType) {
            case MPEG_TYPE:
                typeString = "MPEG";

                break;
            case MXPEG_TYPE:
                typeString = "MXPEG";

                break;
            case H264_TYPE:
                typeString = "H264";

                break;
            case H265_TYPE:
                typeString = "H265";

                break;
            default:
                typeString = "JPEG";

                break;
        }

        return typeString;
    }

    /**
     * The lists are wrapped in one LicensePlateLists element and each is converted by
     * XMLLicensePlateList.toXML in list order; an empty list gives an empty wrapper. A null list
     * throws NullPointerException in the loop.
     */
    public Document getDocSetLicensePlateLists(final int sessionID, final List<LicensePlateList> licensePlateLists) {
        Document doc = createDocument();
        Element root = doc.getDocumentElement();
        Element node = doc.createElement("SetLicensePlateLists");
        root.appendChild(node);

        node.setAttribute("SessionID", Integer.toString(sessionID));

        Element licensePlateListsElement = doc.createElement("LicensePlateLists");
        node.appendChild(licensePlateListsElement);

        for (LicensePlateList licensePlateList : licensePlateLists) {
            licensePlateListsElement.appendChild(XMLLicensePlateList.toXML(doc, licensePlateList));
        }

        return doc;
    }

    /**
     * Only the session ID is sent; the reply carries the lists.
     */
    public Document getDocGetLicensePlateLists(final int sessionID) {
        Document doc = createDocument();
        Element root = doc.getDocumentElement();
        Element node = doc.createElement("GetLicensePlateLists");

        node.setAttribute("SessionID", Integer.toString(sessionID));
        root.appendChild(node);
        return doc;
    }
}
