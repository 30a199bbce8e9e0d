/*
 * Stream-ready message that adds a frame count to the base ChannelObject data; writeObject and
 * readObject must keep the same order, base fields first and then one int.
 */
package melletra.nornera.snap.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Object sent to the caller when the stream is ready to receive data.
 */
public class StartOfStream extends ChannelObject {
    /**
     * Stays -1 until set and is written as -1 if never set.
     */
    private int fFrameCount = -1; 
    
    public int getFrameCount() {
        return fFrameCount;
    }

    public void setFrameCount(int id) {
        fFrameCount = id;
    }
    
    @Override
    public void writeObject(DataOutputStream out) throws IOException {
        super.writeObject(out);
        out.writeInt(fFrameCount);
    }

    @Override
    public void readObject(DataInputStream in) throws IOException {
        super.readObject(in);
        fFrameCount = in.readInt();
    }
}
