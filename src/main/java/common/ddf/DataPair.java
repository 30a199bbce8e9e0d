/*
 * Carries a pair of DistributedData objects, old and new, where either may be null. writeObject
 * and readObject move them through a stream, and the Routable methods pass the entity-id
 * conversion on to whichever halves are present. On the wire each half is a presence flag, then
 * its data name, then the object's own fields. readObject uses that name to create the right
 * subclass through Core.instantiate before filling it in.
 */
package common.ddf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DataPair extends Instantiable implements Routable {

    private DistributedData fOldData;
    private DistributedData fNewData;

    public DataPair() {
    }

    public DataPair(DistributedData od, DistributedData nd) {
        fOldData = od;
        fNewData = nd;
    }

    public DistributedData getOldData() {
        return fOldData;
    }

    public DistributedData getNewData() {
        return fNewData;
    }

    @Override
    public String toString() {
        // Absent halves are still reported by name, so the log shows which side is missing.
        String result = "DataPair:\n";
        if (fOldData != null) {
            result += "Old data: " + fOldData + "\n";
        } else {
            result += "No old data!\n";
        }
        if (fNewData != null) {
            result += "New data: " + fNewData + "\n";
        } else {
            result += "No New data!\n";
        }
        return result;
    }

    @Override
    public void log() {
        log(toString());
    }

    ///////////////////////////////////////////////////////////////////////////////////////Serializable
    @Override
    public void writeObject(DataOutputStream out) throws IOException {
        // writeObject and readObject must keep the same field order: old half, then new half, each
        // flag-first. Otherwise the reader takes a name or a field as a flag.
        if (fOldData != null) {
            out.writeBoolean(true);
            out.writeUTF(fOldData.getDataName());
            fOldData.writeObject(out);
        } else {
            out.writeBoolean(false);
        }
        if (fNewData != null) {
            out.writeBoolean(true);
            out.writeUTF(fNewData.getDataName());
            fNewData.writeObject(out);
        } else {
            out.writeBoolean(false);
        }
    }

    @Override
    public void readObject(DataInputStream in) throws IOException {
        if (in.readBoolean()) {
            // The instance is created from the name written by writeObject. If a flag is false the
            // field is left as it was, which is null on an instance made with the no-argument
            // constructor.
            fOldData = (DistributedData) Core.instantiate(in.readUTF());
            fOldData.readObject(in);
        }
        if (in.readBoolean()) {
            fNewData = (DistributedData) Core.instantiate(in.readUTF());
            fNewData.readObject(in);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////Routable
    @Override
    public void convertToLocal(boolean ce) {
        // The createEnabled flag is passed unchanged to each present half.
        if (fOldData != null) {
            fOldData.convertToLocal(ce);
        }
        if (fNewData != null) {
            fNewData.convertToLocal(ce);
        }
    }

    @Override
    public void convertToRemote() {
        if (fOldData != null) {
            fOldData.convertToRemote();
        }
        if (fNewData != null) {
            fNewData.convertToRemote();
        }
    }
}
