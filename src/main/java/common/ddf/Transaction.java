package common.ddf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents one distributed data transaction. Contains information about the transaction initiator (user, host and
 * timestamp).
 */
public class Transaction extends Instantiable {
    // user name initiating the transaction
    private String fUserName;
    // user ID initiating the transaction
    private int fUserID;
    // host name of the user
    private String fHostName;
    // timestamp of transaction start time
    private long fStamp;
    // optional end of transaction listener object
    private EndOfTransactionListener fEOTListener;

    private boolean fSilent = false;

    /**
     * Create transaction object and fill transaction source information.
     */
    public Transaction() {
        // Initialize static user information
        fUserName = "";
        // -1 means no user ID has been set.
        fUserID = -1;

        // get host name
        try {
            // Defaults to the loopback address until setHostName replaces it.
            fHostName = "127.0.0.1";
        } catch (Exception e) {
            fHostName = "";
        }
        // set start timestamp of transaction
        fStamp = System.currentTimeMillis();
    }

    public boolean isSilent() {
        return fSilent;
    }

    public void setSilent(boolean s) {
        this.fSilent = s;
    }

    public void setUserName(String value) {
        fUserName = value;
    }

    public String getUserName() {
        return fUserName;
    }

    public void setUserID(int value) {
        fUserID = value;
    }

    public int getUserID() {
        return fUserID;
    }

    public void setHostName(String value) {
        fHostName = value;
    }

    public String getHostName() {
        return fHostName;
    }

    /**
     * Get start transaction stamp.
     *
     * @return stamp.
     */
    public long getStamp() {
        return fStamp;
    }

    /**
     * Set end of transaction listener.
     *
     * @param l - listener object.
     */
    public void setEndOfTransactionListener(EndOfTransactionListener l) {
        fEOTListener = l;
    }

    /**
     * Get end of transaction listener.
     *
     * @return end of transaction listener object.
     */
    public EndOfTransactionListener getEndOfTransactionListener() {
        return fEOTListener;
    }

    /**
     * Equals test.
     *
     * @return true if equal.
     */
    public boolean equals(Transaction other) {
        // Only host, user name and start stamp are compared; user ID, silent flag and listener are
        // ignored. Throws if other is null or either name is null.
        return (getHostName().equals(other.getHostName()) &&
                getUserName().equals(other.getUserName()) &&
                (getStamp() == other.getStamp()));
    }

    /**
     * Returns the object state as a printable string.
     *
     * @return A string representing the object.
     */
    public String toString() {
        // The start stamp is printed as a date, not as raw milliseconds.
        return "TRANSACTION User:" + fUserName + " Host:" + fHostName + " Stamp: " + Core.printableDate(fStamp);
    }

    /**
     * Log the event header.
     */
    public void log() {
        log(toString());
    }

    /**
     * Write the object data to stream.
     *
     * @param out - the output stream to write to (not null).
     */
    public void writeObject(DataOutputStream out) throws IOException {
        // Field order must match readObject. The end-of-transaction listener is not written, so a
        // transaction read from a stream has none. writeUTF throws on a null user or host name.
        out.writeUTF(fUserName);
        out.writeInt(fUserID);
        out.writeUTF(fHostName);
        out.writeLong(fStamp);
        // The silent flag is written last and read last.
        out.writeBoolean(fSilent);
    }

    /**
     * Reads the object data from stream.
     *
     * @param in - the input stream to read from (not null).
     */
    public void readObject(DataInputStream in) throws IOException {
        fUserName = in.readUTF();
        fUserID = in.readInt();
        fHostName = in.readUTF();
        fStamp = in.readLong();
        fSilent = in.readBoolean();
    }
}
