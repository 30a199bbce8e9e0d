/*
 * Wraps one binary-channel message as an int type code followed, for start-of-stream, frame and
 * end-of-stream types only, by that object's own serialized fields. A sender fills it through one
 * of the set methods and calls writeObject; a receiver calls readObject, which builds the matching
 * object from the type it reads and reports timeout, end or failure through its return code.
 */
package melletra.nornera.snap.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;

public class BinaryChannelObject {
    /* Object types */
	public final static int START_OF_STREAM_OBJECT = 1;
	public final static int FRAME_OBJECT = 2;
	public final static int END_OF_STREAM_OBJECT = 3;
	public final static int ERROR_NO_SESSION = 4;
	public final static int RESTART_CHANNEL_READ = 5;
	
	
	private int fObjectType;
	private Object fObject;
	
	public BinaryChannelObject() {
	}
	
	public BinaryChannelObject(int type) {
	    fObjectType = type;
	}
	
    public void setStartOfStream(StartOfStream sos) {
        fObjectType = START_OF_STREAM_OBJECT;
        fObject = sos;
    }

    public void setFrame(FrameImpl frame) {
        fObjectType = FRAME_OBJECT;
        fObject = frame;
    }
    
    public void setEndOfStream(EndOfStream eos) {
        fObjectType = END_OF_STREAM_OBJECT;
        fObject = eos;
    }

	public Object getObject() {
		return fObject;
	}

	public int getObjectType() {
		return fObjectType;
	}
    
    public void writeObject(DataOutputStream out) throws IOException {
        // The type goes out first so that readObject on the other side knows which class to create
        // before reading the payload.
        out.writeInt(fObjectType);

        switch (fObjectType) {
        case START_OF_STREAM_OBJECT:
            ((StartOfStream)fObject).writeObject(out);
            break;
        case FRAME_OBJECT:
            ((FrameImpl)fObject).writeObject(out);
            break;
        case END_OF_STREAM_OBJECT:
            ((EndOfStream)fObject).writeObject(out);
            break;
        // ERROR_NO_SESSION, RESTART_CHANNEL_READ and any other type send only the type int, with
        // no payload.
        default:
            break;
        }
    }
	
    
	/**
	 * Returns 0 after a full read, 1 when reading the type timed out, and -1 on end of stream, any
	 * other failure while reading the type, or an unknown type.
	 */
	public int readObject(DataInputStream in) throws IOException {
        try {
            fObjectType = in.readInt();
        } 
        catch (SocketTimeoutException ste) {
            return 1; // Timeout occurred
        }
        catch (EOFException ex) {
            return -1; // EOF -> close session!
        }
        catch (Exception ex) {
            return -1; // something wrong, close session!
        }
        
        // Only the type read is guarded; an IOException while reading a payload propagates to the
        // caller.
        switch (fObjectType) {
        case START_OF_STREAM_OBJECT:
            fObject = new StartOfStream();
            ((StartOfStream)fObject).readObject(in);
            break;
        case FRAME_OBJECT:
            fObject = new FrameImpl();
            ((FrameImpl)fObject).readObject(in);
            break;
        case END_OF_STREAM_OBJECT:
            fObject = new EndOfStream();
            ((EndOfStream)fObject).readObject(in);
            break;
        // These two types carry no payload, so fObject keeps whatever it held before.
        case ERROR_NO_SESSION:
            break;
        case RESTART_CHANNEL_READ:
            break;            
        default:
            log("ERROR: Illegal BinaryChannelObject type: " + fObjectType);
            try {Thread.sleep(3000);} catch (InterruptedException e) {}
            return -1; // something wrong close session!
        }
        
        return 0;
    }	
    
    private static void log(String txt) {
        System.out.println("SNAP-BCO: " + txt);
    }    
}
