package melletra.nornera.snap.common;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Node;

import melletra.nornera.snap.api.ArchiveEventStreamDescriptor;
import melletra.nornera.snap.api.ArchiveVideoStreamDescriptor;
import melletra.nornera.snap.api.Channel;
import melletra.nornera.snap.api.ChannelListener;
import melletra.nornera.snap.api.DataChangeListener;
import melletra.nornera.snap.api.Event;
import melletra.nornera.snap.api.Frame;
import melletra.nornera.snap.api.LiveEventStreamDescriptor;
import melletra.nornera.snap.api.LiveVideoStreamDescriptor;
import melletra.nornera.snap.api.LiveViewStreamDescriptor;
import melletra.nornera.snap.api.SNAPException;
import melletra.nornera.snap.api.Session;
import melletra.nornera.snap.api.StreamControl;
import melletra.nornera.snap.api.StreamDescriptor;
import melletra.nornera.snap.api.TimedArchiveVideoStreamDescriptor;

public final class ChannelImpl extends Channel {

    public static final int BINARY_CONTROL = 1;
    public static final int BINARY_CHANNEL = 2;
    private SNAPException fChannelReaderException = null;    
	private final ChannelReader fChannelReader;
    private Socket fBinaryControlSocket;
    private final Object fBinaryControlSocketMonitor = new Object();
    private Socket fBinaryChannelSocket;
    private final Object fBinaryChannelSocketMonitor = new Object();
    private final boolean fBinaryChannelAllowed;
    private DataChangeListener fDataChangeListener;
    
    /**
     * Base constructor
     * 
     * @param sessionImpl
     * @param channelID
     * @param channelListener
     * @param snapUtils
     * @param binaryTransport
     * @param isFrameBased
     */
	public ChannelImpl(Session sessionImpl, int channelID, ChannelListener channelListener, SNAPUtils snapUtils, boolean binaryTransport, boolean isFrameBased) {
    	// The listener table must exist before the reader starts, because the reader may look up
    	// stream listeners at once.
    	fStreamListeners = new Hashtable<Integer, ChannelListener>(); 
        fChannelListener = channelListener;
		fSession = sessionImpl;
		fChannelID = channelID;
		fSNAPUtils = snapUtils;
        fChannelReader = new ChannelReader(this, fSNAPUtils);       
        fBinaryChannelAllowed = binaryTransport;
        fIsFrameBased = isFrameBased;
        // The reader is started last so its thread sees every field assigned above.
        fChannelReader.start();		
	}
	
    /**
     * 
     * @param snapEx
     */
    public void setChannelReaderException(SNAPException snapEx) {
    	fChannelReaderException = snapEx;
    	if (fChannelListener != null) {
    		fChannelListener.channelReadException(snapEx);
    	}
    	// propagate to stream listeners
        Enumeration<ChannelListener> elements = fStreamListeners.elements();
    	while (elements.hasMoreElements()) {
    		ChannelListener cl = elements.nextElement();
    		if (cl != null) {
    			cl.channelReadException(snapEx);
    		}
    	}	
    }

    /**
     * Throws a pending channel reader exception once and clears it
     * @throws SNAPException
     */
    @Override
    protected void checkChannelReaderException() throws SNAPException {
    	// Each stored exception is thrown exactly once; the next call returns normally unless a
    	// new one has arrived.
    	if (fChannelReaderException != null) {
    		SNAPException sex = fChannelReaderException;
    		fChannelReaderException = null;
    		throw sex;
    	}
    }

    /**
     * set a listener by stream id
     */
    @Override
	protected void setStreamListener(int streamID, ChannelListener channelListener) {
    	// A null listener is ignored, and any listener already registered for the stream stays in
    	// place.
    	if (channelListener != null) {
    		fStreamListeners.put(streamID, channelListener);
    	}
    }

    /**
     * set the listener from the stream descriptor, depending on whether to use the internal
     * listener.
     */
    @Override
	protected void setStreamListener(int streamID, StreamDescriptor streamDescriptor) {
		ChannelListener channelListener = null;
		// Only streams given the internal listener can be read through getItemCountImpl and
		// getNextImpl, which cast the listener to InternalChannelListener.
		if (streamDescriptor.useInternalListener()) {
			channelListener = new InternalChannelListener();
		} else {
			channelListener = streamDescriptor.getChannelListener();
		}
		if (channelListener != null) {
			fStreamListeners.put(streamID, channelListener);	
		}
	}

	/**
	 * add a <code>StreamNode</code> for the passed stream descriptor
	 * @param streamDescriptor stream descriptor where the stream parameters are specified
	 */
    @Override
	protected void addStreamNode(Node channelControl, StreamDescriptor streamDescriptor) {
		// Any other descriptor type adds no node to channelControl.
		if (streamDescriptor instanceof LiveVideoStreamDescriptor) {
			fSNAPUtils.addNodeStartLiveVideoStream(channelControl, (LiveVideoStreamDescriptor)streamDescriptor);
		} else if (streamDescriptor instanceof ArchiveVideoStreamDescriptor) {
			fSNAPUtils.addNodeStartArchiveVideoStream(channelControl, (ArchiveVideoStreamDescriptor)streamDescriptor);
		} else if (streamDescriptor instanceof ArchiveEventStreamDescriptor) {
			fSNAPUtils.addNodeStartArchiveEventStream(channelControl, (ArchiveEventStreamDescriptor)streamDescriptor);
		} else if (streamDescriptor instanceof LiveEventStreamDescriptor) {
			fSNAPUtils.addNodeStartLiveEventStream(channelControl, (LiveEventStreamDescriptor)streamDescriptor);
		} else if (streamDescriptor instanceof LiveViewStreamDescriptor) {
			fSNAPUtils.addNodeStartViewStreamProfile(channelControl, (LiveViewStreamDescriptor)streamDescriptor);
		} else if (streamDescriptor instanceof TimedArchiveVideoStreamDescriptor) {
			fSNAPUtils.addNodeStartTimedArchiveVideoStream(channelControl, (TimedArchiveVideoStreamDescriptor)streamDescriptor);
		}
	}
	
    @Override
	protected void closeImpl() {
		fChannelReader.closeChannel();
	}
	
    @Override
	protected void stopStreamImpl(int streamID) {
		fStreamListeners.remove(streamID);
	}
	
    /**
     * Get (and hold) item count of a stream, called by application,
     * if channel reader has read stream start this request will get immediately
     * the streams item count
     * @param streamID
     * @return
     * @throws SNAPException
     */
    @Override
	protected int getItemCountImpl(int streamID) throws SNAPException {
    	// Returns -1 when the stream has no listener, and 0 once the stream has ended. Otherwise
    	// it waits up to 30 seconds for the start of stream and throws SNAPException code 2 if it
    	// still has not arrived.
    	int count = -1;
    	InternalChannelListener lis = (InternalChannelListener)getStreamListener(streamID);
    	if (lis == null) {
    		return count;
    	}
    	// All reads and waits happen under the listener's lock, the same one the reader uses in
    	// startOfStream and endOfStream.
    	synchronized (lis) {
    		if (lis.getSNAPException() != null) {
    			throw lis.getSNAPException();
    		}
    		count=lis.getItemCount();
    		if (count==-1 && !lis.isEOS()) { //-> wait for start of stream to arrive
    			try {
    				lis.wait(30*1000);
    			} catch (InterruptedException ie) { // we ignore interrupts, rely on timeout
    			}
    			count=lis.getItemCount();  // same as above!
    			if (count == -1) {
    				if (!lis.isEOS()) {
    					throw new SNAPException(2, "Timeout");
    				}
    				count = 0;
    			}
    		} else if (lis.isEOS()) {
    			count = 0;
    		}
    	}
    	return count;
	}

    /**
     * Get (and hold) next object of stream, called by application,
     * if channel reader has received nothing for this stream request will get released
     * after the next object arrives by notifying. Waits max. 30 sec. for
     * the next object to arrive.
     * @param streamID
     * @return
     * @throws SNAPException
     */
    @Override
	protected ChannelObject getNextImpl(int streamID) throws SNAPException {
		// Returns null when the stream has no listener or has ended.
		ChannelObject channelObject = null;
		InternalChannelListener lis = (InternalChannelListener)getStreamListener(streamID);
		if (lis == null) {
			System.out.println("getNextImpl: no listener found for stream " + streamID);
			return channelObject;
		}
		// The listener holds at most one pending object. Taking it clears the slot and notifies
		// the reader blocked in deliverObject, so the reader never gets more than one object ahead
		// of the application.
		synchronized (lis) {
			// throw a processed SNAP exception from the channel reader
    		if (lis.getSNAPException() != null) {
    			throw lis.getSNAPException();
    		}
    		if (!lis.isEOS()) {
	    		channelObject = lis.getChannelObject();
	    		if (channelObject == null) {
    				try {
    					lis.wait(30*1000);
	    			} catch (InterruptedException ie) { // we ignore interrupts, rely on timeout
	    			}
	    			channelObject = lis.getChannelObject(); // same as above
    				if (channelObject != null) {
    					lis.resetChannelObject();
    					lis.notify();
    				} else if (!lis.isEOS()) {
    					// This is reached only if nothing arrived within 30 seconds and the stream
    					// did not end meanwhile.
    					throw new SNAPException(2, "Timeout on streamID: " + streamID);
    				}
	    		} else {
	    			lis.resetChannelObject();
	    			lis.notify();
	    		}
    		} // else null
		}
		return channelObject;
	}
	
	/**
	 * Internal stream listener that hands received objects over to the waiting API calls
	 */
	public class InternalChannelListener implements ChannelListener {

		private ChannelObject fChannelObject;
		private int fItemCount = -1;
		private boolean fEndOfStream;
		private SNAPException fSNAPException;
				
        @Override
		public void startOfStream(int id, int count) {
			synchronized(this) {
				fItemCount=count;
				// Clearing the end flag lets a stream start again after an earlier end of stream.
				fEndOfStream = false;
				notify();  // for startOfStream -> getItemCountImpl
			}
		}

        @Override
		public void endOfStream(int id) {
			synchronized(this) {
				// The count returns to -1 and any unread object is discarded, so getNextImpl
				// returns null from now on.
				fItemCount=-1;
				fEndOfStream = true;
				resetChannelObject();
				notify(); // for endOfStream -> getNextImpl
			}
		}

        @Override
		public void frameReceived(Frame frame) {
			deliverObject(frame);
		}
		
        @Override
		public void eventReceived(Event event) {
			deliverObject(event);
		}
		
		/**
		 * This runs on the reader thread. If the slot still holds an unread object, the reader
		 * waits without a timeout until the application takes it. If the slot is still full after
		 * waking, the new object is dropped and only a message is printed.
		 */
		private void deliverObject(ChannelObject co) {
			// deliver frame to api
			synchronized (this) {
				if (fChannelObject == null) {
					fChannelObject = co;
					notify();  //  notify waiting application
				} else { // frame slot still holds unread frame
					try { 
						wait(); // wait until the application has taken the pending object
					} catch (InterruptedException ie) {}
					if (fChannelObject == null) {
						fChannelObject = co;
						notify();  //  notify waiting application
					} else {
						System.out.println("ERROR in DeliverOjects");
					}
				}
			}
		}
		
        @Override
		public void entityTreeChanged(int rootID){
            return;
        }		
        
        @Override
        public void channelReadException(SNAPException sex) {
        	fSNAPException = sex;
        }
        
    	public SNAPException getSNAPException() {
    		return fSNAPException;
    	}
        
		public ChannelObject getChannelObject() {
			return fChannelObject;
		}

		public void resetChannelObject() {
			fChannelObject = null;
		}

		public int getItemCount() {
			return fItemCount;
		}
		
		public boolean isEOS() {
			return fEndOfStream;
		}
		
	} // InternalChannelListener
	
	
    /**
     * Send control command for a stream via support binary channel connection
     * to the IMP server
     * @param streamID the stream id for which this command is for
     * @param control the command
     * @return true if command has been sent, false otherwise
     */
    public boolean controlStreamBinary(int streamID, StreamControl control) {
        // The control socket is opened lazily and reused across calls. The monitor keeps
        // concurrent commands from interleaving their bytes on it.
        boolean ok = false;
        synchronized (fBinaryControlSocketMonitor) {
	    	if (fChannelReader.isTCPConnectionNotAvailable()) {
	    		return ok;
	    	}
	        if (fBinaryControlSocket == null) {
	        	fBinaryControlSocket = fSNAPUtils.openSocketToServer();
	        }
	        if (fBinaryControlSocket != null) {
		    	try {
		            OutputStream os = fBinaryControlSocket.getOutputStream();
		            // Header: one byte 1, then the ints BINARY_CONTROL, session ID, channel ID and
		            // stream ID, followed by the control payload.
		            os.write(1);
		            DataOutputStream dos = new DataOutputStream(os);
		            dos.writeInt(BINARY_CONTROL);
		            dos.writeInt(fSession.getSessionID());
		            dos.writeInt(fChannelID);
		            dos.writeInt(streamID);
		            control.writeObject(dos);
		            os.flush();
		            ok = true;
		        } 
		        catch (IOException ioe) {
		            System.out.println("ERROR controlStreamBinary:  " + ioe);
		            // On a write error the socket is dropped, so the next call opens a new one.
		            try {
		                fBinaryControlSocket.close();
		            } 
		            catch (IOException ioe2) {}
		            fBinaryControlSocket = null;
		        }
	        }
        }
        return ok;
    }
    
    /**
     * Opens a binary channel socket to the IMP server
     * @return true if one has been set (otherwise false)
     */
    public boolean  openBinaryChannelSocket() {
        // Any existing socket is always closed and replaced. The header matches the control one
        // but carries BINARY_CHANNEL and no stream ID.
        boolean ok = false;
        synchronized (fBinaryChannelSocketMonitor) {
	        if (fBinaryChannelSocket != null) {
	            try {
	                fBinaryChannelSocket.close();
	            } 
	            catch (IOException ioe) {
	            }
	        }
	        fBinaryChannelSocket = fSNAPUtils.openSocketToServer();
	        if (fBinaryChannelSocket != null) {    
		    	try {
		            OutputStream os = fBinaryChannelSocket.getOutputStream();
		            os.write(1);
		            DataOutputStream dos = new DataOutputStream(os);
		            dos.writeInt(BINARY_CHANNEL);
		            dos.writeInt(fSession.getSessionID());
		            dos.writeInt(fChannelID);
		            os.flush();
		            ok = true;
		        } 
		        catch (IOException ioe) {
		            System.out.println("ERROR controlStreamBinary:  " + ioe);
		            try {
		                fBinaryChannelSocket.close();
		            } 
		            catch (IOException ioe2) {}
		            fBinaryChannelSocket = null;
		        }
	        }
        }
        return ok;
    }
    
    /**
     * Allows to open a socket for binary data transport if allowed in application
     * @return
     */
    public Socket getBinaryChannelSocket () {
        // When allowed, each call replaces the socket with a fresh one. Otherwise it returns
        // whatever was last set, which is null unless openBinaryChannelSocket has succeeded.
        if (fBinaryChannelAllowed) {
        	openBinaryChannelSocket();
        }
        return fBinaryChannelSocket;
    }
    


    /**
     * Reports a lost session for this channel
     */
    public void sessionLost() {
    	fSession.sessionLost();
    }
    
    @Override
	protected void setDataChangeListenerImpl(DataChangeListener dataChangeListener) {
        fDataChangeListener = dataChangeListener;
    }

    public DataChangeListener getDataChangeListener() {
        return fDataChangeListener;
    }
}
