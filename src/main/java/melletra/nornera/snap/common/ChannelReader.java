/*
 * Runs a background thread that keeps pulling channel data from the server and hands frames,
 * events, stream start and end markers, entity tree changes and data change notices to the
 * listeners of its ChannelImpl. Each pass of the loop first settles whether a direct TCP path can
 * be used, by polling a helper thread that tests it. It then reads from the channel's binary
 * socket when one exists, and otherwise sends an XML read-channel request and parses the multipart
 * reply part by part. Frames read over XML are filled into a small reusable pool. The loop runs
 * until closeChannel is called or the server returns a failing execution status.
 */
package melletra.nornera.snap.common;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

import org.w3c.dom.Node;

import melletra.nornera.snap.api.ChannelListener;
import melletra.nornera.snap.api.DataChangeListener;
import melletra.nornera.snap.api.SNAPException;

/**
 * The ChannelReader is a thread that manages the reception of channel data
 * (frames, events, stream and data change notifications) from the server.
 * Received data is forwarded to the listeners registered at the channel.
 */
public class ChannelReader extends Thread 
{
	protected ChannelImpl fChannel;
	protected SNAPUtils fSNAPUtils;
	/**
	 * Volatile because closeChannel can be called from another thread. The outer loop and both
	 * inner read loops test it, so clearing it stops reading after the current object or part.
	 */
	private volatile boolean fChannelIsOpen = true;
	private Vector fFramePool; // manages all used Frame objects, doesn't say anything about frames that are currently used
	/**
	 * Set by StreamingMode parts. While it is false, each run pass skips the TCP check and resets
	 * fTCPCheckStatus to NO_TCP_CONNECTION_CHECK, so switching back to true starts a fresh check.
	 */
	private boolean fStreamingAllowed = true;
	/**
	 * getEmptyFrame removes busy frames it meets at pool index 10 or above. When every frame is
	 * busy, the pool therefore keeps ten of them plus the newly created one.
	 */
	private static final int MAX_BUSY_FRAMES_ALLOWED = 10;

	/**
	 * Status values kept in fTCPCheckStatus. Only NO_TCP_CONNECTION_CHECK and
	 * TCP_CONNECTION_CHECK_IN_FPROGRESS make the run loop call checkTCPConnection again.
	 */
	public static final int NO_TCP_CONNECTION_CHECK				= 0;
	public static final int TCP_CONNECTION_CHECK_IN_FPROGRESS	= 1;
	public static final int NO_TCP_CONNECTION_AVAILABLE			= 2;
	public static final int TCP_CONNECTION_AVAILABLE			= 3;

	/**
	 * Read and written by the reader thread. It is reset to NO_TCP_CONNECTION_CHECK after any
	 * SNAPException other than a timeout, so the next pass tests the TCP path again.
	 */
	protected int fTCPCheckStatus = NO_TCP_CONNECTION_CHECK;
	private TCPConnectionChecker fTCPConnectionChecker;
	/**
	 * The checker thread writes this before it sets its volatile finished flag. checkTCPConnection
	 * therefore sees the final value once isFinished() returns true.
	 */
	protected boolean fSocketError = false;
	protected Socket fSocket;
	/**
	 * Set when the binary stream delivers a session-lost object (type 4). run reports it to the
	 * channel once and then clears it.
	 */
	protected boolean fSessionLost;

	/**
	 * @param channel the channel that this reader belongs to
	 * @param utils the SNAP utilities used for the server communication
	 */
	public ChannelReader(ChannelImpl channel, SNAPUtils utils)
	{
		fChannel = channel;
		fSNAPUtils = utils;
		fFramePool = new Vector();
		this.setName("SNAPChannelReader-TID("+this.getId()+")");
	}
	
	protected void log(String txt)
	{
		fSNAPUtils.log(txt);
	}

	/**
	 * The thread main loop:
	 * The reader waits for new channel data and forwards it to the
	 * listeners of its channel, using the binary channel if available,
	 * otherwise the XML channel.
	 */
	public void run()
	{
		SNAPUtils.CommunicationChannel channel = null;
		
		while(fChannelIsOpen)
		{
			boolean openTCPSocket = false;
			
			try
			{
				// In secure mode TCP is ruled out at once. Otherwise checkTCPConnection is polled
				// on each pass until it returns a final status, which is then kept. Example: the
				// first pass starts the checker and gets TCP_CONNECTION_CHECK_IN_FPROGRESS; a
				// later pass, after the checker ends, gets TCP_CONNECTION_AVAILABLE and sets
				// openTCPSocket to true.
				if(fStreamingAllowed) {
					if(fSNAPUtils.isSecure())
					{
						fTCPCheckStatus = NO_TCP_CONNECTION_AVAILABLE;
					}
					else
					{
						if(fTCPCheckStatus != NO_TCP_CONNECTION_AVAILABLE && fTCPCheckStatus != TCP_CONNECTION_AVAILABLE)
						{
							fTCPCheckStatus = checkTCPConnection();
						}
						if(fTCPCheckStatus == TCP_CONNECTION_AVAILABLE)
						{
							openTCPSocket = true;
						}
					}
				}
				else
					fTCPCheckStatus = NO_TCP_CONNECTION_CHECK;
			}
			catch(Throwable tex)
			{
				log("ERROR: ChannelReader Throwable: " + tex + " stack: " + getStackTrace(tex));
			}
			try
			{
				Socket bs = null;
				boolean tryXML = false;
				
				// Every status except NO_TCP_CONNECTION_AVAILABLE, including a check still in
				// progress, first tries the channel's binary socket. XML is used only when there
				// is no binary socket.
				if(fTCPCheckStatus != NO_TCP_CONNECTION_AVAILABLE)
				{
					bs = fChannel.getBinaryChannelSocket();
					
					if(bs != null) {
						// After a failed binary read, a lost session is reported once and the
						// thread waits five seconds before the next pass, so a broken socket
						// doesn't make the loop spin.
						if(binaryChannelReader(bs) == false) {
							if(fSessionLost) {
								fChannel.sessionLost();
								fSessionLost = false;
							}
							try {
								Thread.sleep(5000);
							} catch(InterruptedException e) { }
						}
						// Cleared after every binary read, so a lost-session flag never carries
						// over into the next read.
						fSessionLost = false;
					}
					else
						tryXML = true;
				}
				else
					tryXML = true;
				
				if(tryXML) {
					// The returned channel is kept so that the next XMLChannelReader call, or the
					// close after the loop, can close its socket.
					channel = XMLChannelReader(channel, openTCPSocket);
				}
			}
			catch(SNAPException ex)
			{
				// code 3: channel timeout
				if(ex.getCode() == 3) 
				{
					log("Channel timeout, continue looping");
					// A timeout only restarts the pass. It is not reported to the channel and the
					// TCP status is not reset.
					continue;
				}
				
				log("ERROR: SNAP exception: " + ex);
				// Other SNAP errors are handed to the channel but do not end the loop, and the TCP
				// check is redone on the next pass.
				fChannel.setChannelReaderException(ex);
				fTCPCheckStatus = NO_TCP_CONNECTION_CHECK;
			}
			catch(Throwable tex)
			{
				log("ERROR: ChannelReader Throwable: " + tex + " stack: " + getStackTrace(tex));
			}
		}
		
		// Only the socket of the last XML reply can still be open here, because each
		// XMLChannelReader call closes the previous one.
		closeSocket(channel);
	}
	
	/**
	 * Closes the channel's TCP socket, if it has one; a failure to close is ignored.
	 */
	private static void closeSocket(SNAPUtils.CommunicationChannel channel)
	{
		if(channel != null && channel.getSocket() != null)
		{
			try 
			{
				channel.getSocket().close();
			} 
			catch (IOException e) 
			{}
		}
	}

	/**
	 * Reads objects from the binary socket until the channel is closed, the stream fails, or a
	 * keep-alive or session-lost object arrives. It returns true for a keep-alive. It returns
	 * false when readObject returns -1, on an exception, or on a lost session. A listener
	 * exception sets the result to false, but reading goes on, and a later keep-alive sets it back
	 * to true. Frames and stream markers go to the listener of their stream, or to the channel
	 * listener when that stream has none.
	 */
	private boolean binaryChannelReader(Socket binSock) {
		boolean ok = true;
		DataInputStream dis = null;
		
		try {
			BinaryChannelObject bco = new BinaryChannelObject();
			dis = new DataInputStream(binSock.getInputStream());
			
			while(fChannelIsOpen) {
				int ret = bco.readObject(dis);
				
				if(ret == -1) {
					ok = false;
					break;
				}
				else if(ret == 1)
					continue;
				
				// object type 5: keep alive, 4: session lost
				if(bco.getObjectType() == 5) {
					// Returning on a keep-alive lets run fetch the binary socket again before the
					// next read.
					ok = true;
					break;
				}
				else if(bco.getObjectType() == 4) {
					fSessionLost = true;
					ok = false;
					break;
				}
				else if(bco.getObject() instanceof FrameImpl) {
					FrameImpl frame = (FrameImpl)bco.getObject();
					
					ChannelListener cl = fChannel.getStreamListener(frame.getStreamID());
					
					try 
					{
						if(cl != null)
						{
							cl.frameReceived(frame);
						}
						else
						{
							cl = fChannel.getChannelListener();
							if (cl != null)
							{
								cl.frameReceived(frame);
							}
						}
					}
					catch(Throwable tex)
					{
						log("ERROR: in frameReceived: " + tex + " stack: " + getStackTrace(tex));
						ok = false;
					}					
				}
				else if(bco.getObject() instanceof StartOfStream) {
					StartOfStream sos = (StartOfStream)bco.getObject();

					ChannelListener cl = fChannel.getStreamListener(sos.getStreamID());
					
					try 
					{
						if(cl != null)
						{
							cl.startOfStream(sos.getStreamID(), sos.getFrameCount());
						}
						else
						{
							cl = fChannel.getChannelListener();
							if (cl != null)
							{
								cl.startOfStream(sos.getStreamID(), sos.getFrameCount());
							}
						}
					}
					catch(Throwable tex)
					{
						log("ERROR: in startOfStream: " + tex + " stack: " + getStackTrace(tex));
						ok = false;
					}
				}
				else if(bco.getObject() instanceof EndOfStream) {
					EndOfStream eos = (EndOfStream)bco.getObject();
					
					ChannelListener cl = fChannel.getStreamListener(eos.getStreamID());
					
					try 
					{
						if(cl != null)
						{
							cl.endOfStream(eos.getStreamID());
						}
						else
						{
							cl = fChannel.getChannelListener();
							if (cl != null)
							{
								cl.endOfStream(eos.getStreamID());
							}
						}
					}
					catch(Throwable tex)
					{
						log("ERROR: in endOfStream: " + tex + " stack: " + getStackTrace(tex));
						ok = false;
					}	
				}
			}
		}
		catch(Exception ex){
			log("ERROR: binaryChannelReader: " + ex);
			ok = false;
		}
		
		return ok;
	}

	/**
	 * Sends one read-channel request and reads its multipart reply. The socket of the previous
	 * reply is closed first. The new channel is returned so the caller can close it later; if an
	 * exception escapes, it is closed here instead. A non-zero ExecutionStatus ReturnCode stops
	 * the whole reader, and code 200 also reports a lost session to the channel.
	 */
	private SNAPUtils.CommunicationChannel XMLChannelReader(SNAPUtils.CommunicationChannel channel, boolean openTCPSocket) throws SNAPException
	{
		Node response = null;
		String readChannelRequest;

		readChannelRequest = XMLUtils.toString(fSNAPUtils.getDocReadChannel(fChannel.getSession().getSessionID(),fChannel.getChannelID(),false));

		closeSocket(channel);
		
		channel = fSNAPUtils.writeRequest(readChannelRequest, null, openTCPSocket);
		boolean replyRead = false;
		try
		{
			int firstLength = channel.getContentLength();
		
			boolean partToRead;
		
			// With the empty marker no part is read, and the channel is returned unchanged.
			if (firstLength == -100)
				partToRead = false; // content is empty marker found
			else
				partToRead = true;
			
			while(partToRead && fChannelIsOpen)
			{
				response = fSNAPUtils.readResponse(channel.getMPInputStream(),firstLength);
				if(response != null && response.getNodeName().equals("ExecutionStatus"))
				{
					int code = XMLUtils.getIntAttribute(response,"ReturnCode",0);
					if (code != 0) 
					{
						if (code == 200) {
							fChannel.sessionLost();
						}
					
						log("SNAP channel reader execution status code: " + code);
						fChannelIsOpen = false;
						break;
					}
				}
				// Only the first part's length comes from the reply, so later parts are read with
				// -1.
				firstLength = -1;
				// processOnePart always returns true, so parts are read until readResponse returns
				// null or the channel is closed.
				if (response == null)
					partToRead = false;
				else
					partToRead = processOnePart(response, channel.getMPInputStream());
			}
			replyRead = true;
		}
		finally
		{
			// An exception left the reply unread, so its socket is closed now rather than handed
			// back to the caller.
			if(!replyRead)
				closeSocket(channel);
		}
		
		return channel;
	}

	/**
	 * Dispatches one parsed part by its element name and ignores names it does not know. Frames,
	 * events and stream markers go to the stream's listener, or to the channel listener when that
	 * stream has none. Listener exceptions are logged and swallowed so one failing callback
	 * doesn't stop the reply. It always returns true.
	 */
	private boolean processOnePart(Node response, MPInputStream is) throws SNAPException
	{	
		if (response.getNodeName().equals("FrameHeader")) 
		{
			int entityID    = XMLUtils.getIntAttribute(response, "EntityID", 0);
			int streamID    = XMLUtils.getIntAttribute(response, "StreamID", 0);
			long stamp 		= XMLUtils.getLongAttribute(response, "MillisStamp", 0);
			String dtstamp	= XMLUtils.getAttribute(response, "DateTimeStamp", "");
			String type 	= XMLUtils.getAttribute(response, "Type", "JPEG");
			long roi 				= XMLUtils.getLongAttribute(response, "ROI", 0);
			long singleFrameRequestedStamp 		= XMLUtils.getLongAttribute(response, "SFRS", 0);
			
			// A frame header is followed by a binary part. That part's header gives the byte
			// length, and the content is then read directly into a pooled frame's buffer.
			int frameLength = fSNAPUtils.readHttpHeaderPart(is);

			// A reused buffer may be longer than this frame, so setLength below marks how many of
			// its bytes are valid.
			FrameImpl frame = getEmptyFrame(frameLength);
	
			fSNAPUtils.readHttpContentPart(is, frameLength, frame.getBuffer());
			
			frame.setStreamID(streamID);
			frame.setEntityID(entityID);
			frame.setLength(frameLength);
			frame.setMillisStamp(stamp);
			frame.setTypeCode(type);
			frame.setDateTimeStamp(dtstamp);
			frame.setROI(roi);
			frame.setSingleFrameRequestStamp(singleFrameRequestedStamp);
			
			ChannelListener cl = fChannel.getStreamListener(streamID);
			
			try 
			{
				if(cl != null)
				{
					cl.frameReceived(frame);
				}
				else
				{
					cl = fChannel.getChannelListener();
					if (cl != null)
					{
						cl.frameReceived(frame);
					}
					else
					{
						log("No listener");
					}
				}
			}
			catch(Throwable tex)
			{
				log("ERROR: in frameReceived: " + tex + " stack: " + getStackTrace(tex));
			}
		} 	
		else if ((response.getNodeName().equals("Event"))) 
		{
			int streamID    = XMLUtils.getIntAttribute(response, "StreamID", 0);
			int eventID    = XMLUtils.getIntAttribute(response, "EventID", 0);
			String eventType   = XMLUtils.getAttribute(response, "EventType", "unknown-event");
			long stamp 		= XMLUtils.getLongAttribute(response, "MillisStamp", 0);
			String dtstamp	= XMLUtils.getAttribute(response, "DateTimeStamp", "");
			
			EventImpl event = new EventImpl();
			event.setStreamID(streamID);
			event.setEventID(eventID);
			event.setEventType(eventType);
			event.setMillisStamp(stamp);
			event.setDateTimeStamp(dtstamp);
			
			event.setProperties(fSNAPUtils.getEventProperties(response));
			
			ChannelListener cl = fChannel.getStreamListener(streamID);
			
			try 
			{
				if(cl != null)
				{
					cl.eventReceived(event);
				}
				else
				{
					cl = fChannel.getChannelListener();
					if (cl != null)
					{
						cl.eventReceived(event);
					}
				}
			}
			catch(Throwable tex)
			{
				log("ERROR: in eventReceived: " + tex + " stack: " + getStackTrace(tex));
			}
		}
		else if (response.getNodeName().equals("StartOfStream")) {
			
			int streamID    = XMLUtils.getIntAttribute(response, "StreamID", 0);
			// When the element has no DataItemCount attribute, -2 is passed to the listener.
			int dataItemCount   = XMLUtils.getIntAttribute(response, "DataItemCount", -2);
			
			ChannelListener cl = fChannel.getStreamListener(streamID);
			
			try 
			{
				if(cl != null)
				{
					cl.startOfStream(streamID, dataItemCount);
				}
				else
				{
					cl = fChannel.getChannelListener();
					if (cl != null)
					{
						cl.startOfStream(streamID, dataItemCount);
					}
				}
			}
			catch(Throwable tex)
			{
				log("ERROR: in startOfStream: " + tex + " stack: " + getStackTrace(tex));
			}
		}
		else if (response.getNodeName().equals("EndOfStream")) {
			int streamID    = XMLUtils.getIntAttribute(response, "StreamID", 0);
			
			ChannelListener cl = fChannel.getStreamListener(streamID);
			
			try 
			{
				if(cl != null)
				{
					cl.endOfStream(streamID);
				}
				else
				{
					cl = fChannel.getChannelListener();
					if (cl != null)
					{
						cl.endOfStream(streamID);
					}
				}
			}
			catch(Throwable tex)
			{
				log("ERROR: in endOfStream: " + tex + " stack: " + getStackTrace(tex));
			}
		}
		else if (response.getNodeName().equals("EntityTreeChanged")) {
			int rootEntityID    = XMLUtils.getIntAttribute(response, "RootEntityID", 0);
			
			// Entity tree changes belong to no stream, so they go only to the channel listener.
			ChannelListener cl = fChannel.getChannelListener();
			
			try 
			{
				if(cl != null)
				{
					cl.entityTreeChanged(rootEntityID);
				}
			}
			catch(Throwable tex)
			{
				log("ERROR: in entityTreeChanged: " + tex + " stack: " + getStackTrace(tex));
			}
		}
		else if(response.getNodeName().equals("StreamingMode"))
		{
			// mode 0: fast connection
			int mode = XMLUtils.getIntAttribute(response, "Mode", 0);
			// The new mode takes effect on the next run pass, which reads fStreamingAllowed before
			// it chooses a transport.
			if(mode == 0)
			{
				log("SNAP: fast connection, start streaming mode");
				fStreamingAllowed = true;
			}
			else
			{
				log("SNAP: slow connection, start single frame mode");
				fStreamingAllowed = false;
			}
		}
		else if(response.getNodeName().equals("DataChanged"))
		{
			String changeType = XMLUtils.getAttribute(response, "ChangeType", "unknown change");
			// valueOf needs the attribute to match the name of a ChangedDataType constant exactly.
			ChangedDataType ctype = ChangedDataType.valueOf(changeType);
			DataChangeInfo dci = null;
			switch(ctype)
			{
				case ENTITY_TREE:
					dci = new EntityTreeChangeInfo();
					int rootEntityID = XMLUtils.getIntAttribute(response, "RootEntityID", 0);
					((EntityTreeChangeInfo)dci).setRootEntityID(rootEntityID);
					break;
				case IO_PORT_VALUE:
					dci = new IOPortChangeInfo();
					((IOPortChangeInfo)dci).setDeviceID(XMLUtils.getIntAttribute(response, "DeviceID", -1));
					((IOPortChangeInfo)dci).setPortID(XMLUtils.getIntAttribute(response, "PortID", -1));
					((IOPortChangeInfo)dci).setPortValue(XMLUtils.getAttribute(response, "PortValue", "no value"));
					break;
				// This change type carries no attributes besides its type.
				case IO_DEVICE_BASE_DATA:
					dci = new IODeviceBaseDataChangeInfo();
					break;
				default:
					log("ERROR: DataChanged: illegal change type: " + changeType);
					break;
			}
			
			// Data changes go only to the channel's data change listener, never to stream
			// listeners.
			DataChangeListener dcl = fChannel.getDataChangeListener();
			try {
				if(dci != null)
				{
					if(dcl != null)
					{
						dcl.dataChanged(dci);
					}
					else
					{
						log("ERROR: DataChanged: no listener registered");
					}
				}
				else
				{
					log("ERROR: in DataChanged: no valid chane data found");
				}
			} catch(Throwable tex) {
				log("ERROR: in DataChanged: " + tex + " stack: " + getStackTrace(tex));
			}
		}
		
		return true;			
	}
	
	/**
	 * Only clears the flag. The thread leaves its loops at the next check, and a read that is
	 * blocking is not interrupted.
	 */
	public void closeChannel()
	{
		fChannelIsOpen = false;
	}
	
	/**
	 * Returns a frame from fFramePool that is not busy, or a new frame added to the pool, with a
	 * buffer of at least length bytes, and marks it busy; nothing in this method clears that flag.
	 * Busy frames the scan meets at index 10 or above are removed from the pool. Example: with
	 * twelve busy frames, index 10 is removed twice as the later frame shifts down into it, which
	 * leaves ten, and then a new frame is appended.
	 */
	private FrameImpl getEmptyFrame(int length)
	{
		FrameImpl frame = null;
		
		for (int i = 0; i < fFramePool.size(); i++)
		{
			frame = (FrameImpl)fFramePool.elementAt(i);
			if (!frame.isBusy())
				break;
			
			frame = null;
			if (i >= MAX_BUSY_FRAMES_ALLOWED) {
				fFramePool.removeElementAt(i);
				i--;
			}
		}
		
		if (frame == null)
		{
			frame = new FrameImpl();
			fFramePool.addElement(frame);			
		}

		// set buffer if the new frame is larger than current buffer size
		if (length > 0 && (frame.getBuffer() == null || frame.getBuffer().length < length))
		{
			// Buffers only grow, so a reused frame keeps a larger buffer from an earlier frame.
			frame.setBuffer(new byte[length]);
		}
		
		frame.setBusy(true);
		
		return frame;
	}

	/**
	 * Spreads the TCP check over several run passes. The first call starts a checker thread and
	 * reports that the check is in progress, and later calls keep reporting that until the checker
	 * finishes. The call that sees it finished returns available or unavailable according to
	 * fSocketError and drops the checker, so a later reset starts a new one.
	 */
	private int checkTCPConnection() 
	{
		int status;
	
		if(fTCPConnectionChecker == null)
		{
			fTCPConnectionChecker = new TCPConnectionChecker();
			fTCPConnectionChecker.setName("ConnChecker");
			fTCPConnectionChecker.start();
			
			status = TCP_CONNECTION_CHECK_IN_FPROGRESS;
		}
		else
		{
			if(fTCPConnectionChecker.isFinished())
			{
				if(fSocketError == false)
				{
					status = TCP_CONNECTION_AVAILABLE;
				}
				else
				{
					status = NO_TCP_CONNECTION_AVAILABLE;
				}
				
				fTCPConnectionChecker = null;
			}
			else
			{
				status = TCP_CONNECTION_CHECK_IN_FPROGRESS;
			}
		}
		return status;
	}
	
	/**
	 * Runs the TCP test on its own thread, so the reader loop keeps polling instead of blocking on
	 * the test request.
	 */
	private class TCPConnectionChecker extends Thread
	{
		private volatile boolean fTCPConnectionSetupFinished = false;
		private Object fTCPConnectionOpenerMonitor = new Object();
		
	    public TCPConnectionChecker() 
	    {
	    	super();
	    }
	    
	    public void run()
	    {
	    	openTCPConnection();
	    	// The finished flag is set under the monitor and followed by notify, so a thread
	    	// waiting on getOpenerMonitor() wakes when the test ends.
	    	synchronized (fTCPConnectionOpenerMonitor) 
	    	{
	    		fTCPConnectionSetupFinished = true;
				fTCPConnectionOpenerMonitor.notify();
			}
	    }
	    
	    public Object getOpenerMonitor()
	    {
	    	return fTCPConnectionOpenerMonitor;
	    }
	    
	    public boolean isFinished()
	    {
	    	
	    	return fTCPConnectionSetupFinished;
	    }
	    
	    /**
	     * Sends a TCP check request over a forced TCP socket. The path counts as usable only if
	     * the request, the reply and the reply check all finish without a SNAPException. The
	     * socket is closed in either case.
	     */
	    private void openTCPConnection()
	    {
			String addr = fSNAPUtils.getServerURL().getHost();
			
			log("SNAP: checking port 33333 on " + addr);

	    	String readChannelRequest = XMLUtils.toString(fSNAPUtils.getDocCheckTCPChannel(fChannel.getSession().getSessionID()));

			SNAPUtils.CommunicationChannel channel = null;
			fSocketError = false;
			
			try
			{
				channel = fSNAPUtils.writeRequest(readChannelRequest, null, true);
				int length = channel.getContentLength();
				Node response = fSNAPUtils.readResponse(channel.getMPInputStream(),length);
				fSNAPUtils.checkResponse(response, null);
			}
			catch(SNAPException ex)
			{
				fSocketError = true;
			}
			
			closeSocket(channel);

			
	    	if(fSocketError)
	    	{
	    	   	log("SNAP TCP/IP connection to " + addr + ":" + 33333 + " is not possible, use HTTP.");
	    	}
	    	else
	    	{
	    	   	log("SNAP TCP/IP connection to " + addr + ":" + 33333 + " is possible.");
	    	}
	    }
	}
	
    /**
     * Prints the stack trace into an in-memory buffer and returns it as text for the log lines.
     */
    private static synchronized String getStackTrace(Throwable ex) 
	{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    PrintWriter pw = new PrintWriter(baos);
	    ex.printStackTrace(pw);
	    pw.flush();
	    pw.close();
	    return baos.toString();
	}
    
    /**
     * True only after a check found TCP unusable or in secure mode. It is false while a check is
     * pending or has not started.
     */
    public boolean isTCPConnectionNotAvailable()
    {
    	return(fTCPCheckStatus == NO_TCP_CONNECTION_AVAILABLE); 
    }
}
