/*
 * Keeps a SNAP server session alive and restores it after a loss. A background LiveSignalSender
 * thread sends a live signal every 15 seconds while connected. A failed signal, or an accepted
 * disconnect report for this session ID, clears fConnected, tells the outside listener and wakes
 * the thread. The thread then opens a fresh session every 5 seconds until one succeeds.
 * fConnectionLock serialises loss handling and reconnect, while the sender's own monitor guards
 * its loop; stopLiveSignal ends the thread and reports a user-requested disconnect.
 */
package melletra.nornera.snap.common;

import org.w3c.dom.Node;

import melletra.nornera.snap.api.ConnectionListener;
import melletra.nornera.snap.api.SNAPException;
import melletra.nornera.snap.api.Session;

/**
 *
 * Class for opening an SNAP session
 *
 */
public final class SessionImpl extends Session implements ConnectionListener {

    private int fUserID;
    /**
     * Milliseconds the sender waits between live signals while connected.
     */
    private static final int LIVE_SIGNAL_PERIOD = 15000;
    /**
     * Milliseconds between reconnect attempts while the connection is lost.
     */
    private static final int RECONNECT_PERIOD = 5000;
    /**
     * Outside listener given at construction; may be null, and then the session does not register
     * itself with SNAPUtils for connection events.
     */
    private ConnectionListener fConnectionListener;
    /**
     * Null when the session was built without starting the sender; every use checks for null
     * first.
     */
    LiveSignalSender fLiveSignalSender;
    /**
     * User, password, MD5 flag and type are kept so reconnect can log in again with the same data.
     */
    private String fUser;
    private String fPasswd;
    private boolean fMd5Coded;
    private String fType;
    private String fServerHost;
    protected boolean fUseSecureConnection;
    /**
     * True from construction until a loss is accepted; the sender reads it to choose between
     * signalling and reconnecting.
     */
    protected boolean fConnected;
    /**
     * When false, a failed live signal ends the sender thread instead of starting reconnect
     * attempts.
     */
    protected boolean fReconnectOnConnectionLost;
    /**
     * Held by both disconnected and reconnect, so a loss cannot be processed while a new session
     * is being installed.
     */
    protected Object fConnectionLock = new Object();

    /**
     * Shared setup: marks the session connected and, if asked, starts the sender at once; because
     * fConnected is already true, its first live signal goes out only after LIVE_SIGNAL_PERIOD.
     */
    private SessionImpl(int sessionID, SNAPUtils utils, int userID, String user, String passwd, boolean md5Coded, boolean startLiveSignalSender) {
        fConnected = true;
        this.fSessionID = sessionID;
        this.fSNAPUtils = utils;
        fUserID = userID;
        fUser = user;
        fPasswd = passwd;
        fMd5Coded = md5Coded;
        if (startLiveSignalSender) {
            fLiveSignalSender = new LiveSignalSender();
            fLiveSignalSender.start();
        }
    }

    /**
     * Creates an instance of the Session class
     *
     * @param serverHost server host
     * @param secure secure mode
     * @param sessionID session ID
     * @param listener listener informed about connection changes, may be null
     * @param user user name
     */
    public SessionImpl(String serverHost, boolean secure,
            int sessionID, SNAPUtils utils, ConnectionListener listener,
            int userID, String user, String passwd, boolean md5coded, String type) {
        // Delegates with the last flag true, so sessions built this way always run the sender
        // thread.
        this(serverHost, secure, sessionID, utils, listener, userID, user, passwd, md5coded, type, true);
    }

    public SessionImpl(String serverHost, boolean secure,
            int sessionID, SNAPUtils utils, ConnectionListener listener,
            int userID, String user, String passwd, boolean md5Coded,
            String type,
            boolean startLiveSignalHandler) {
        this(sessionID, utils, userID, user, passwd, md5Coded, startLiveSignalHandler);
        fType = type;
        fServerHost = serverHost;
        fUseSecureConnection = secure;
        fConnectionListener = listener;
        // Reconnect is always enabled for sessions built through this constructor.
        fReconnectOnConnectionLost = true;
        // Only when a listener exists does the session register with SNAPUtils for disconnect
        // reports; the listener is then told about the connection right away.
        if (fConnectionListener != null) {
            fSNAPUtils.setConnectionListener(this);
            fConnectionListener.connected(this);
        }
    }

    /**
     * Gets the user id
     *
     * @return user id
     */
    @Override
    public int getUserID() {
        return fUserID;
    }

    /**
     * Gets the user name
     *
     * @return user name
     */
    public String getUser() {
        return fUser;
    }

    /**
     *
     * @return instance of the SNAPUtils class
     */
    public SNAPUtils getSNAPUtils() {
        return fSNAPUtils;
    }

    // ConnectionListener interface implementation
    @Override
    public void connected(Session session) {
    }

    @Override
    public void disconnected(Session session, boolean userRequested) {
        // Acts only once per loss, only for an unrequested drop, and only when the reported
        // session ID equals this one, so reports naming an older session ID are ignored.
        synchronized (fConnectionLock) {
            // Only inform the user of unrequested disconnections
            if (fConnected) {
                if (!userRequested) {
                    if (fSessionID == session.getSessionID()) {
                        System.out.println("ERROR: SNAP connection lost");
                        // Cleared before anything else so a second report for the same loss fails
                        // the fConnected check.
                        fConnected = false;
                        if (fConnectionListener != null) {
                            fConnectionListener.disconnected(this, false);
                        }
                        // Create a separate thread calling the notifyAboutConnectionLost method
                        Thread sendNotifyThread = new Thread() {
                            @Override
                            public void run() {
                                if (fLiveSignalSender != null) {
                                    fLiveSignalSender.notifyAboutConnectionLost();
                                }
                            }
                        };
                        // Waking the sender on a separate thread keeps this method from waiting
                        // for fLiveSignalMonitor while it holds fConnectionLock; the sender holds
                        // its monitor around reconnect, which needs fConnectionLock, so doing it
                        // inline could block both threads.
                        sendNotifyThread.start();
                    }
                }
            }
        }
    }

    /**
     * Opens a new session on the server and restores the connection.
     */
    protected void reconnect() throws SNAPException {
        synchronized (fConnectionLock) {
            // Replaces the previous SNAPUtils outright, so the new object needs its own session
            // and listener registration below.
            fSNAPUtils = new SNAPUtils(fServerHost, fUseSecureConnection, false);
            Node response = fSNAPUtils.exchangeMessage(fSNAPUtils.getDocOpenSession(fUser, fPasswd, fMd5Coded, fType, fUseSecureConnection));
            int sessionID = -1;
            // checkResponse may throw on an error reply; a reply without SessionID yields -1 and
            // is treated as a failed login.
            fSNAPUtils.checkResponse(response, "NewSession");
            sessionID = XMLUtils.getIntAttribute(response, "SessionID", -1);
            if (sessionID == -1) {
                throw new SNAPException(
                        1,
                        "openSession: no attribute SessionID");
            }
            // As in the constructor, disconnect reports are registered only when an outside
            // listener exists.
            fSNAPUtils.setSession(this);
            if (fConnectionListener != null) {
                fSNAPUtils.setConnectionListener(this);
            }
            // Update properties
            this.fSessionID = sessionID;
            fConnected = true;
            fSessionLost = false;
            System.out.println("SNAP: Connection restored");
            if (fConnectionListener != null) {
                fConnectionListener.connected(this);
            }

        }
    }

    /**
     * Sends one live signal for the current session ID; a failed exchange or response check
     * surfaces as SNAPException, which the sender treats as a lost connection.
     */
    protected void liveSignal() throws SNAPException {
        Node doc = fSNAPUtils.exchangeMessage(
                fSNAPUtils.getDocLiveSignal(getSessionID()));
        fSNAPUtils.checkResponse(doc, null);
    }

    @Override
    protected boolean isConnected() {
        return fConnected;
    }

    @Override
    protected boolean isClosed() {
        // Simply the inverse of fConnected, so a session waiting to reconnect also counts as
        // closed.
        return !fConnected;
    }

    @Override
    protected void stopLiveSignal() {
        // Ends the sender if there is one and reports a user-requested disconnect to the outside
        // listener; fConnected is not cleared here but when the sender's loop exits.
        if (fLiveSignalSender != null) {
            fLiveSignalSender.stopLiveSignal();
        }
        if (fConnectionListener != null) {
            fConnectionListener.disconnected(this, true);
        }
    }

    /**
     * LiveSignalSender thread class definition
     *
     */
    private class LiveSignalSender extends Thread {

        /**
         * Loop condition; cleared only by stopLiveSignal or by a failed signal when reconnect is
         * off.
         */
        private boolean fIsLiveSignalActive;
        /**
         * Held by run for its whole loop; each wait releases it, which is how stopLiveSignal and
         * notifyAboutConnectionLost get in to wake the thread.
         */
        private Object fLiveSignalMonitor;
        /**
         * Count of failed reconnect attempts, used only to throttle the log line; it is not reset
         * after a successful reconnect.
         */
        private int fReconnectCount;

        public LiveSignalSender() {
            setName("LiveSignalSender");
            fIsLiveSignalActive = true;
            fLiveSignalMonitor = new Object();
        }

        @Override
        public void run() {
            synchronized (fLiveSignalMonitor) {
                while (fIsLiveSignalActive) {
                    // If the connected flag is not set, skip waiting for the live signal period
                    try {
                        if (fConnected) {
                            // Ends early when woken by stopLiveSignal or
                            // notifyAboutConnectionLost; an interrupt is swallowed and treated
                            // like a timeout.
                            fLiveSignalMonitor.wait(LIVE_SIGNAL_PERIOD);
                        }
                    } catch (InterruptedException ex) {
                    }
                    // We are not allowed to send LiveSignal if fIsLiveSignalActive=false
                    if (fIsLiveSignalActive) {
                        if (fConnected) {
                            try {
                                liveSignal();
                            } catch (SNAPException ex) {
                                System.out.println("SNAP Live signal sender ERROR: " + ex.getMessage());
                                if (fReconnectOnConnectionLost) {
                                    // Reports the failure through disconnected, which on an
                                    // accepted report clears fConnected so the loop below starts
                                    // reconnecting.
                                    disconnected(getSession(), false);
                                } else {
                                    fIsLiveSignalActive = false; // Invalidating thread
                                }
                            }
                        }

                        // while connection lost
                        while (fIsLiveSignalActive && !fConnected) {
                            try {
                                try {
                                    // Each attempt waits RECONNECT_PERIOD first, which gives
                                    // stopLiveSignal a chance to end the loop.
                                    fLiveSignalMonitor.wait(RECONNECT_PERIOD);
                                } catch (InterruptedException ex) {
                                }
                                // Prints when the count is 0, 10, 20 and so on, so with 5 second
                                // waits the message appears about once every 50 seconds of failed
                                // tries.
                                if (fReconnectCount % 10 == 0) {
                                    System.out.println("SNAP: Reconnecting to server");
                                }

                                reconnect();
                            } catch (SNAPException ex) {
                                // A failed attempt only bumps the counter; fConnected stays false
                                // and the loop tries again.
                                fReconnectCount++;
                            }
                        }
                    }
                }
            }
            // Marks the session closed once the thread stops, whether through stopLiveSignal or a
            // failed signal with reconnect off.
            fConnected = false;
        }

        public void stopLiveSignal() {
            // Needs the monitor that run holds outside its waits, so if run is inside liveSignal
            // or reconnect this call blocks until that network call returns.
            synchronized (fLiveSignalMonitor) {
                fIsLiveSignalActive = false;
                // Wake the sender thread so it can terminate
                fLiveSignalMonitor.notify();
            }
        }

        /**
         * Notifies the LiveSignalSender Thread about the connection getting
         * lost, and that a reconnect should be attempted.
         */
        public void notifyAboutConnectionLost() {
            // Only wakes the thread; run then finds fConnected false and enters the reconnect
            // loop.
            synchronized (fLiveSignalMonitor) {
                // This should break the thread out from wait mode
                fLiveSignalMonitor.notify();
            }
        }
    }
}
