package melletra.nornera.snap.api;

/**
 * A ConnectionListener defines callback methods for asynchronous connection events.
 */
public interface ConnectionListener
{
    /**
     * Each callback receives the session it concerns, so one listener can serve several sessions.
     */
    void connected(Session session);
    void disconnected(Session session, boolean byServer);
}
