/*
 * Binary end-of-stream marker. All its fields, including the stream ID that ChannelReader reads,
 * are written and read by ChannelObject.
 */
package melletra.nornera.snap.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class EndOfStream extends ChannelObject {

	public void writeObject(DataOutputStream out) throws IOException {
		super.writeObject(out);
	}
	
	public void readObject(DataInputStream in) throws IOException {
		super.readObject(in);
	}
	
}
