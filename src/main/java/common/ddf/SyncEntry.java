package common.ddf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents one "sync" entry. It contains a sync key, which is a data object of name "xxx" and key "yyy", and the
 * modification stamp of the associated data object.
 */
public class SyncEntry extends Instantiable implements Routable {

    // sync key data object with valid transport key (only transport key!)
    private DistributedData fSyncKeyData = null;
    // modification stamp of associated data object
    private long fModificationStamp = 0;

    public SyncEntry() {
    }

    /**
     * Set sync key data object.
     *
     * @param value - sync data object.
     */
    public void setSyncKeyData(DistributedData value) {
        fSyncKeyData = value;
    }

    /**
     * Get sync key data object.
     *
     * @return sync key data object.
     */
    public DistributedData getSyncKeyData() {
        return fSyncKeyData;
    }

    /**
     * Set modification stamp.
     *
     * @param stamp - modification stamp.
     */
    public void setModificationStamp(long stamp) {
        fModificationStamp = stamp;
    }

    /**
     * Get modification stamp.
     *
     * @return - modification stamp.
     */
    public long getModificationStamp() {
        return fModificationStamp;
    }

    /**
     * Returns the object state as a printable string.
     *
     * @return A string representing the object.
     */
    public String toString() {
        // The key is null after the default constructor and after reading an entry sent without
        // one.
        if (fSyncKeyData != null) {
            return fSyncKeyData.getDataName() + "/" + fSyncKeyData.getKey() + " Stamp: " + fModificationStamp;
        } else {
            return "ERROR: NO SYNC KEY DATA!";
        }
    }

    /**
     * Log the event.
     */
    public void log() {
        // Indents the entry one level below the surrounding log output, then restores the level.
        incrLogLevel();
        log(toString());
        decrLogLevel();
    }

    /**
     * Write the object data to stream.
     *
     * @param out - the output stream to write to (not null).
     */
    public void writeObject(DataOutputStream out) throws IOException {
        // write sync key data object (prevent that aux data will be send!!)
        if (fSyncKeyData != null) {
            // Field order is presence flag, data name, data object, stamp; readObject consumes
            // them in exactly this order.
            out.writeBoolean(true);
            out.writeUTF(fSyncKeyData.getDataName());
            // The flag stays set on the held object after this call, so only its transport key is
            // written here and in any later write of the same object.
            fSyncKeyData.setTransportKeyOnly(true);
            fSyncKeyData.writeObject(out);
        } else {
            out.writeBoolean(false);
        }
        // write modification stamp
        out.writeLong(fModificationStamp);
    }

    /**
     * Reads the object data from stream.
     *
     * @param in - the input stream to read from (not null).
     */
    public void readObject(DataInputStream in) throws IOException {
        // read sync key data object
        if (in.readBoolean()) {
            String filterKeyDataName = in.readUTF();
            // The data name written ahead of the object picks the class to instantiate, so it must
            // come before the object's own fields.
            fSyncKeyData = (DistributedData) Core.instantiate(filterKeyDataName);
            fSyncKeyData.readObject(in);
        }
        // read modification stamp
        fModificationStamp = in.readLong();
    }

    /**
     * Convert object after unmarshalling to local machine representation.
     *
     * @param ce - if true convertion has to be made for cache unit.
     */
    public void convertToLocal(boolean ce) {
        if (fSyncKeyData != null)
            fSyncKeyData.convertToLocal(ce);
    }

    /**
     * Convert object before marshalling to remote machine representation.
     */
    public void convertToRemote() {
        if (fSyncKeyData != null)
            fSyncKeyData.convertToRemote();
    }
}
