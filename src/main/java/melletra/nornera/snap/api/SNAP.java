package melletra.nornera.snap.api;

import org.w3c.dom.Node;

import melletra.nornera.snap.common.SNAPUtils;
import melletra.nornera.snap.common.SessionImpl;
import melletra.nornera.snap.common.XMLUtils;

/**
 * Entry point of the SNAP Java API. Opens sessions with a SNAP server; the returned
 * <code>Session</code> instance is used to exchange messages with the server.
 * Also defines the SNAP API response codes.
 */
public class SNAP {
    /** Upper limit to be recognized file sizes by SNAP method parameters. */
    public static final int MAX_FILE_LENGTH = 2097152;

    /** SNAP API response codes */
    public static final int REQUEST_OK = 0;
    /**
     * Codes are grouped by range: 1-3 concern the API and its channel, 10-11 the XML message, and
     * the hundreds the server-side causes.
     */
    public static final int ERR_API_INTERNAL = 1;
    public static final int ERR_API_COMMUNICATION = 2;
    public static final int CHANNEL_TIMEOUT = 3;

    public static final int ERR_XML_FORMAT = 10;
    public static final int ERR_XML_SIZE_TOO_BIG = 11;

    public static final int ERR_NO_LICENSE = 101;
    public static final int ERR_NO_MORE_SESSION = 102;
    public static final int ERR_ILLEGAL_USER = 103;
    public static final int ERR_ILLEGAL_HOST = 104;


    public static final int ERR_NO_SESSION = 200;
    public static final int ERR_NO_CHANNEL = 201;
    public static final int ERR_N0_ENTITY = 202;
    public static final int ERR_NOT_A_CAMERA = 203;
    public static final int ERR_NO_STREAM = 204;
    public static final int ERR_NO_CAMERA_ACCESS_RIGHT = 205;
    public static final int ERR_NO_EVENT_ACCESS_RIGHT = 206;
    public static final int ERR_RESOURCE_BUSY = 207;
    public static final int ERR_SERVER_BUSY = 208;
    public static final int ERR_NO_MORE_TRANSCODERS = 209;
    public static final int ERR_NO_NPRLIST_ACCESS_RIGHT = 210;
    public static final int ERR_NO_NPRLIST_FOUND = 211;
    public static final int ERR_NNS_SLAVE = 212;

    public static final int ERR_TIMELIMIT_OOR = 300;
    public static final int ERR_DATALIMIT_OOR = 301;

    public static final int ERR_ILLEGAL_EVENT_TYPE = 400;
    public static final int ERR_ILLEGAL_PROP_NAME = 401;
    public static final int ERR_ILLEGAL_PROP_VALUE = 402;
    public static final int ERR_ILLEGAL_PROP_TYPE = 403;
    public static final int ERR_MISSING_EVENT_TEXT = 404;
    public static final int ERR_ILLEGAL_ACTION_TYPE = 405;
    public static final int ERR_MISSING_PROPERTY = 406;

    public static final int ERR_ILLEGAL_STREAM_PROP = 500;

    public static final int ERR_FILE_OPERATION = 600;
    public static final int ERR_LOCK_OPERATION = 601;

    /**
     * Opens an unencrypted SNAP session with a plain text password.
     *
     * @param host  The reference name or the IP address of the target system.
     * @param user A valid SNAP user name of the target system.
     * @param passwd A valid SNAP password for the given user name.
     * @param desiredUserSessionType The user session type sought for this session.
     * @return The generated SNAP-session object.
     * @throws SNAPException If the request fails or the server returns an error.
     */
    public static Session openSession(String host, String user, String passwd, String desiredUserSessionType) throws SNAPException {
        // Plain password, no listener. Every overload ends in the seven-argument form.
        return openSession(host, false, user, passwd, false, desiredUserSessionType, null);
    }

    /**
     * Opens a SNAP session with a plain text password.
     *
     * @param host  The reference name or the IP address of the target system.
     * @param secure  Whether encrypted traffic should be used.
     * @param user A valid SNAP user name of the target system.
     * @param passwd A valid SNAP password for the given user name.
     * @param desiredUserSessionType The user session type sought for this session.
     * @return The generated SNAP-session object.
     * @throws SNAPException If the request fails or the server returns an error.
     */
    public static Session openSession(String host, boolean secure, String user, String passwd, String desiredUserSessionType) throws SNAPException {
        return openSession(host, secure, user, passwd, false, desiredUserSessionType, null);
    }

    /**
     * Opens an unencrypted "GENERIC" SNAP session with a plain text password.
     *
     * @param host  The reference name or the IP address of the target system.
     * @param user A valid SNAP user name of the target system.
     * @param passwd A valid SNAP password for the given user name.
     * @return The generated SNAP-session object.
     * @throws SNAPException If the request fails or the server returns an error.
     */
    public static Session openSession(String host, String user, String passwd) throws SNAPException {
        // Goes through the five-argument overload, which then supplies session type "GENERIC" and
        // no listener.
        return openSession(host, false, user, passwd, false);
    }

    /**
     * Opens a "GENERIC" SNAP session.
     *
     * @param serverHost  The reference name or the IP address of the target system.
     * @param secure  Whether encrypted traffic should be used.
     * @param user A valid SNAP user name of the target system.
     * @param passwd A valid SNAP password for the given user name.
     * @param md5Encode Whether the password is transferred as an MD5 check sum instead of plain text.
     * @return The generated SNAP-session object.
     * @throws SNAPException If the request fails or the server returns an error.
     */
    public static Session openSession(String serverHost, boolean secure, String user, String passwd, boolean md5Encode) throws SNAPException {
        // "GENERIC" is the session type used by every overload that takes none.
        return openSession(serverHost, secure, user, passwd, md5Encode, "GENERIC", null);
    }

    /**
     * Opens a "GENERIC" SNAP session with a plain text password.
     *
     * @param serverHost  The reference name or the IP address of the target system.
     * @param secure  Whether encrypted traffic should be used.
     * @param user A valid SNAP user name of the target system.
     * @param passwd A valid SNAP password for the given user name.
     * @return The generated SNAP-session object.
     * @throws SNAPException If the request fails or the server returns an error.
     */
    public static Session openSession(String serverHost, boolean secure, String user, String passwd) throws SNAPException {
        // Same as the five-argument form with md5Encode false.
        return openSession(serverHost, secure, user, passwd, false, "GENERIC", null);
    }

    /**
     * Opens an unencrypted "GENERIC" SNAP session with a plain text password and
     * a source-program based <code>ConnectionListener</code>.
     *
     * @param host  The reference name or the IP address of the target system.
     * @param user  A valid SNAP user name of the target system.
     * @param passwd  A valid SNAP password for the given user name.
     * @param conn_listener A source-program based <code>ConnectionListener</code> to handle received data.
     * @return The generated SNAP-session object.
     * @throws SNAPException If the request fails or the server returns an error.
     */
    public static Session openSession(String host, String user, String passwd, ConnectionListener conn_listener) throws SNAPException {
        // Unencrypted, plain password and "GENERIC", but with the caller's listener.
        return openSession(host, false, user, passwd, false, "GENERIC", conn_listener);
    }

    /**
     * Opens a "GENERIC" SNAP session with a plain text password and
     * a source-program based <code>ConnectionListener</code>.
     *
     * @param serverHost  The reference name or the IP address of the target system.
     * @param  secure Whether encrypted traffic should be used.
     * @param  user A valid SNAP user name of the target system.
     * @param  passwd A valid SNAP password for the given user name.
     * @param  conn_listener A source-program based <code>ConnectionListener</code> to handle received data.
     * @return The generated SNAP-session object.
     * @throws SNAPException If the request fails or the server returns an error.
     */
    public static Session openSession(String serverHost, boolean secure, String user, String passwd, ConnectionListener conn_listener) throws SNAPException {
        // Plain password and "GENERIC". The listener is passed through unchanged.
        return openSession(serverHost, secure, user, passwd, false, "GENERIC", conn_listener);
    }

    /**
     * Opens an unencrypted SNAP session with a plain text password and
     * a source-program based <code>ConnectionListener</code>.
     *
     * @param host  The reference name or the IP address of the target system.
     * @param user  A valid SNAP user name of the target system.
     * @param passwd  A valid SNAP password for the given user name.
     * @param desiredUserSessionType  The user session type sought for this session.
     * @param conn_listener A source-program based <code>ConnectionListener</code> to handle received data.
     * @return The generated SNAP-session object.
     * @throws SNAPException If the request fails or the server returns an error.
     */
    public static Session openSession(String host, String user, String passwd, String desiredUserSessionType,
                                      ConnectionListener conn_listener) throws SNAPException {
        // Unencrypted and plain password. Session type and listener come from the caller.
        return openSession(host, false, user, passwd, false, desiredUserSessionType, conn_listener);
    }

    /**
     * Opens a SNAP session with a plain text password and
     * a source-program based <code>ConnectionListener</code>.
     *
     * @param host  The reference name or the IP address of the target system.
     * @param secure  Whether encrypted traffic should be used.
     * @param user  A valid SNAP user name of the target system.
     * @param passwd  A valid SNAP password for the given user name.
     * @param desiredUserSessionType  The user session type sought for this session.
     * @param conn_listener A source-program based <code>ConnectionListener</code> to handle received data.
     * @return The generated SNAP-session object.
     * @throws SNAPException If the request fails or the server returns an error.
     */
    public static Session openSession(String host, boolean secure, String user, String passwd,
                                      String desiredUserSessionType, ConnectionListener conn_listener) throws SNAPException {
        // Only md5Encode is fixed to false here.
        return openSession(host, secure, user, passwd, false, desiredUserSessionType, conn_listener);
    }

    /**
     * Opens a SNAP session: sends the open-session request to the server and
     * builds the session object from the returned session ID and user ID.
     *
     * @param serverHost  The reference name or the IP address of the target system.
     * @param secure  Whether encrypted traffic should be used.
     * @param user  A valid SNAP user name of the target system.
     * @param passwd  A valid SNAP password for the given user name.
     * @param md5Encode  Whether the password is transferred as an MD5 check sum instead of plain text.
     * @param desiredUserSessionType  The user session type sought for this session.
     * @param conn_listener A source-program based <code>ConnectionListener</code> to handle received data, may be <code>null</code>.
     * @return The generated SNAP-session object.
     * @throws SNAPException If the request fails, the server returns an error or the response has no session ID.
     */
    public static Session openSession(String serverHost, boolean secure, String user, String passwd, boolean md5Encode,
                                      String desiredUserSessionType, ConnectionListener conn_listener) throws SNAPException {
        // Each call creates its own request handler. It is handed to the new session and not
        // shared with any other session.
        SNAPUtils rq_handler = new SNAPUtils(serverHost, secure, false);
        // The secure flag goes both to the handler and into the open-session request document.
        Node resp_node = rq_handler.exchangeMessage(rq_handler.getDocOpenSession(user, passwd, md5Encode, desiredUserSessionType, secure));
        // Must run before any attribute is read, so an error reply is not taken for a session
        // reply that lacks an ID.
        rq_handler.checkResponse(resp_node, "NewSession");
        // -1 marks a missing SessionID. A reply that really carries -1 is rejected in the same
        // way.
        int sessionID = XMLUtils.getIntAttribute(resp_node, "SessionID", -1);
        if (sessionID == -1)
            throw new SNAPException(ERR_API_INTERNAL, "openSession: no attribute SessionID");
        // UID is optional; a missing one yields 0 rather than an error.
        int uID = XMLUtils.getIntAttribute(resp_node, "UID", 0);
        // The session keeps the host, the handler and the credentials as passed in.
        Session session = new SessionImpl(serverHost, secure, sessionID, rq_handler, conn_listener, uID, user, passwd, md5Encode, desiredUserSessionType);
        // The handler can only be bound once the session exists, so this must follow the
        // constructor; handler and session then refer to each other.
        rq_handler.setSession(session);
        return session;
    }

}
