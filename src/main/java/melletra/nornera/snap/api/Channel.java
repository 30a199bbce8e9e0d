package melletra.nornera.snap.api;

import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import melletra.nornera.snap.common.ChangedDataType;
import melletra.nornera.snap.common.ChannelObject;
import melletra.nornera.snap.common.SNAPUtils;

/**
 * Base for a channel on a session; each start call assigns the stream a new ID and sends one
 * control message naming the session and channel.
 */
public abstract class Channel
{
    protected Session fSession;
    protected int fChannelID;
    protected SNAPUtils fSNAPUtils;
    protected ChannelListener fChannelListener;
    protected Hashtable<Integer, ChannelListener> fStreamListeners; // key must be a reference type
    protected boolean fIsFrameBased;
    /**
     * Shared by every start method, so stream IDs are unique within one channel and start at 1.
     */
    private int fNextStreamID = 1;

    protected abstract void addStreamNode(Node controlChannelNode, StreamDescriptor descriptor);
    protected abstract void checkChannelReaderException() throws SNAPException;
    protected abstract void setStreamListener(int streamID, ChannelListener listener);
    protected abstract void setStreamListener(int streamID, StreamDescriptor streamDescriptor);
    protected abstract void closeImpl();
    protected abstract void stopStreamImpl(int streamID);
    protected abstract int getItemCountImpl(int streamID) throws SNAPException;
    protected abstract ChannelObject getNextImpl(int streamID) throws SNAPException;
    protected abstract void setDataChangeListenerImpl(DataChangeListener listener);

    protected Channel()
    {
    }

    public Session getSession()
    {
        return fSession;
    }

    public int getChannelID()
    {
        return fChannelID;
    }

    /**
     * Returns null for an ID that has no registered listener.
     */
    public ChannelListener getStreamListener(int streamID)
    {
    	return fStreamListeners.get(streamID);
    }

    /**
     * The local side is closed first, and the close message is sent even if the reader has failed.
     * A stored reader exception is rethrown only after the server reply is checked; if
     * checkResponse throws, that exception wins.
     */
    public void close() throws SNAPException
    {
        closeImpl();

        SNAPException ex = null;
        try
        {
            checkChannelReaderException();
        }
        catch (SNAPException e)
        {
            ex = e;
        }

        Node node = fSNAPUtils.exchangeMessage
          (fSNAPUtils.getDocCloseChannel(getSession().getSessionID(), getChannelID()));
        fSNAPUtils.checkResponse(node, null);

        // Rethrown here so a reader failure does not prevent the server-side close.
        if (ex != null)
        {
            throw ex;
        }
    }

    /**
     * Starts output of a stream from the server. The data is delivered by events to the
     * ChannelListener of the channel.
     *
     * @param   streamDescriptor the stream to start
     * @return  unique ID of the stream
     * @exception SNAPException
     */
    public int startStream(StreamDescriptor streamDescriptor) throws SNAPException
    {
        // Code 200 marks a lost session in every synchronous call of this class.
        if (fSession.isSessionLost())
        {
            // only in async case errors are notified by connection/channel listeners
            throw new SNAPException(200, "session lost");
        }
        checkChannelReaderException();

        Document doc = fSNAPUtils.createDocument();
        Node cc = fSNAPUtils.getNodeControlChannel(doc, getSession().getSessionID(), getChannelID());
        // The caller's descriptor is changed: its stream ID is overwritten, so reusing one
        // descriptor for two streams leaves it with the later ID.
        int streamID = fNextStreamID++;
        streamDescriptor.setStreamID(streamID);
        // The listener is registered before the request is sent, so the new ID already has a
        // recipient when its data arrives.
        setStreamListener(streamID, streamDescriptor);
        addStreamNode(cc, streamDescriptor);

        Node resp = fSNAPUtils.exchangeMessage(doc);
        fSNAPUtils.checkResponse(resp, null);

        return streamID;
    }

    /**
     * Starts output of a stream from the server. Returns immediately without waiting for a server
     * response. The data is delivered by events to the ChannelListener of the channel.
     *
     * @param   streamDescriptor the stream to start
     * @return  unique ID of the stream
     */
    public int startStreamAssync(StreamDescriptor streamDescriptor)
    {
        // The async variants skip the lost-session check; a reader exception is only printed, and
        // the request is still sent.
        try
        {
            checkChannelReaderException();
        }
        catch (SNAPException ex)
        {
            System.out.println("startStreamAssync: Assynchron SNAP request error: " + ex.getMessage());
        }

        Document doc = fSNAPUtils.createDocument();
        Node cc = fSNAPUtils.getNodeControlChannel(doc, getSession().getSessionID(), getChannelID());
        int streamID = fNextStreamID++;
        streamDescriptor.setStreamID(streamID);
        setStreamListener(streamID, streamDescriptor);
        addStreamNode(cc, streamDescriptor);

        // Async replies go to the stream's own listener when it has one, otherwise to the channel
        // listener.
        ChannelListener cl=streamDescriptor.getChannelListener();
        if (cl==null)
        	cl=getChannelListener();
        
        fSNAPUtils.exchangeMessageAssync(doc,cl);
        
        return streamID;
    }

    /**
     * Returns current number of items of a queued stream
     *
     * @param streamID The stream ID as returned from startStream() or startStreamAssync()
     * @exception SNAPException
     */
    public int getItemCount(int streamID) throws SNAPException
    {
        if (fSession.isSessionLost())
        {
            // only in async case errors are notified by connection/channel listeners
            throw new SNAPException(200, "session lost");
        }

        return getItemCountImpl(streamID);
    }

    /**
     * Returns next item of a queued stream.
     *
     * @param streamID The stream ID as returned from startStream() or startStreamAssync()
     * @exception SNAPException
     */
    public ChannelObject getNext(int streamID) throws SNAPException
    {
        if (fSession.isSessionLost())
        {
            // only in async case errors are notified by connection/channel listeners
            throw new SNAPException(200, "session lost");
        }

        return getNextImpl(streamID);
    }

    /**
     * Gets a snapshot image from a live video stream. The data is delivered by events to the
     * ChannelListener of the channel.
     *
     * @param   lvsd live video stream descriptor
     * @return  unique ID of the stream
     * @exception SNAPException
     */
    public int getSnapshot(LiveVideoStreamDescriptor lvsd) throws SNAPException
    {
        if (fSession.isSessionLost())
        {
            // only in async case errors are notified by connection/channel listeners
            throw new SNAPException(200, "session lost");
        }
        checkChannelReaderException();

        Document doc = fSNAPUtils.createDocument();
        Node cc = fSNAPUtils.getNodeControlChannel(doc, getSession().getSessionID(), getChannelID());
        int streamID = fNextStreamID++;
        lvsd.setStreamID(streamID);
        // Marks the caller's descriptor as a snapshot; it stays marked if the descriptor is reused
        // for a normal stream.
        lvsd.setSnapshot(true);
        setStreamListener(streamID, lvsd);
        addStreamNode(cc, lvsd);

        Node resp = fSNAPUtils.exchangeMessage(doc);
        fSNAPUtils.checkResponse(resp, null);

        return streamID;
    }

    /**
     * Starts output of multiple streams from the server. The data is delivered by events to the
     * ChannelListener of the channel.
     *
     * @param   descriptors list of streams to start (a list of StreamDescriptors)
     * @exception SNAPException
     */
    public void startStreams(List descriptors) throws SNAPException
    {
        if (fSession.isSessionLost())
        {
            // only in async case errors are notified by connection/channel listeners
            throw new SNAPException(200, "session lost");
        }
        checkChannelReaderException();

        Document doc = fSNAPUtils.createDocument();
        Node cc = fSNAPUtils.getNodeControlChannel(doc, getSession().getSessionID(), getChannelID());
        // All descriptors go into one message. An empty list still sends a control message with no
        // streams, and each element must be a StreamDescriptor or the cast fails.
        for (int i = 0; i < descriptors.size(); i++)
        {
            StreamDescriptor sd = (StreamDescriptor)descriptors.get(i);
            int streamID = fNextStreamID++;
            // Registers the descriptor's listener directly, which may be null, rather than the
            // descriptor-based overload used by startStream.
            setStreamListener(streamID, sd.getChannelListener());
            sd.setStreamID(streamID);
            addStreamNode(cc, sd);
        }

        Node resp = fSNAPUtils.exchangeMessage(doc);
        fSNAPUtils.checkResponse(resp, null);
    }

    /**
     * Starts output of multiple streams from the server. Returns immediately without waiting for
     * a server response. The data is delivered by events to the
     * ChannelListener of the channel.
     *
     * @param   descriptors list of streams to start (a list of StreamDescriptors)
     */
    public void startStreamsAssync(List descriptors)
    {
        try
        {
            checkChannelReaderException();
        }
        catch (SNAPException ex)
        {
            System.out.println("startStreamsAssync: Assynchron SNAP request error: " + ex.getMessage());
        }

        Document doc = fSNAPUtils.createDocument();
        Node cc = fSNAPUtils.getNodeControlChannel(doc, getSession().getSessionID(), getChannelID());
        for (int i = 0; i < descriptors.size(); i++)
        {
            StreamDescriptor sd = (StreamDescriptor)descriptors.get(i);
            int streamID = fNextStreamID++;
            setStreamListener(streamID, sd.getChannelListener());
            sd.setStreamID(streamID);
            addStreamNode(cc, sd);
        }

        // Async errors for a batch go to the channel listener even when the descriptors carry
        // their own listeners.
        fSNAPUtils.exchangeMessageAssync(doc, getChannelListener());
    }

    /**
     * Changes an already running stream.
     *
     * @param streamID the ID of the stream to change
     * @param streamDescriptor the new configuration
     * @exception SNAPException
     */
    public void configureStream(int streamID, LiveViewStreamDescriptor streamDescriptor) throws SNAPException
    {
        if (fSession.isSessionLost())
        {
            // only in async case errors are notified by connection/channel listeners
            throw new SNAPException(200, "session lost");
        }
        checkChannelReaderException();

        Document doc = fSNAPUtils.createDocument();
        Node cc = fSNAPUtils.getNodeControlChannel(doc, getSession().getSessionID(), getChannelID());
        // Reconfiguration reuses the start-stream node with the existing ID; the descriptor's own
        // stream ID is overwritten with streamID.
        streamDescriptor.setStreamID(streamID);
        fSNAPUtils.addNodeStartViewStreamProfile(cc, streamDescriptor);

        Node resp = fSNAPUtils.exchangeMessage(doc);
        fSNAPUtils.checkResponse(resp, null);
    }

    /**
     * Changes an already running stream.
     *
     * @param streamID the ID of the stream to change
     * @param streamDescriptor the new configuration
     * @exception SNAPException
     */
    public void configureStream(int streamID, TimedArchiveVideoStreamDescriptor streamDescriptor) throws SNAPException
    {
        if (fSession.isSessionLost())
        {
            // only in async case errors are notified by connection/channel listeners
            throw new SNAPException(200, "session lost");
        }
        checkChannelReaderException();

        Document doc = fSNAPUtils.createDocument();
        Node cc = fSNAPUtils.getNodeControlChannel(doc, getSession().getSessionID(), getChannelID());
        streamDescriptor.setStreamID(streamID);
        // Same pattern for timed archive streams: a start node carrying the running stream's ID.
        fSNAPUtils.addNodeStartTimedArchiveVideoStream(cc, streamDescriptor);

        Node resp = fSNAPUtils.exchangeMessage(doc);
        fSNAPUtils.checkResponse(resp, null);
    }

    /**
     * Stops a stream.
     *
     * @param streamID the ID of the stream to stop
     * @exception SNAPException
     */
    public void stopStream(int streamID) throws SNAPException
    {
        if (fSession.isSessionLost())
        {
            // only in async case errors are notified by connection/channel listeners
            throw new SNAPException(200, "session lost");
        }
        checkChannelReaderException();

        // Local stream state is dropped before the server is asked, so it is gone even if the stop
        // request fails.
        stopStreamImpl(streamID);

        Document doc = fSNAPUtils.createDocument();
        Node cc = fSNAPUtils.getNodeControlChannel(doc, getSession().getSessionID(), getChannelID());
        fSNAPUtils.addNodeStopStream(cc, streamID);

        Node resp = fSNAPUtils.exchangeMessage(doc);
        fSNAPUtils.checkResponse(resp, null);
    }

    /**
     * Stops a stream without waiting for a server response.
     *
     * @param streamID the ID of the stream to stop
     */
    public void stopStreamAssync(int streamID)
    {
        try
        {
            checkChannelReaderException();
        }
        catch (SNAPException ex)
        {
            System.out.println("stopStreamAssync: Assynchron SNAP request error: " + ex.getMessage());
        }

        // The stream's listener is looked up before stopStreamImpl removes it, so errors reach it.
        // Falls back to the channel listener when the stream has none.
        ChannelListener cl=fStreamListeners.get(streamID);
        if (cl==null)
        	cl=getChannelListener();

        stopStreamImpl(streamID);

        Document doc = fSNAPUtils.createDocument();
        Node cc = fSNAPUtils.getNodeControlChannel(doc, getSession().getSessionID(), getChannelID());
        fSNAPUtils.addNodeStopStream(cc, streamID);
        
        fSNAPUtils.exchangeMessageAssync(doc, cl);
    }

    /**
     * Pauses all live video streams.
     *
     * @exception SNAPException
     */
    public void pauseAllLiveVideoStream() throws SNAPException
    {
        if (fSession.isSessionLost())
        {
            // only in async case errors are notified by connection/channel listeners
            throw new SNAPException(200, "session lost");
        }
        checkChannelReaderException();

        Document doc = fSNAPUtils.createDocument();
        Node cc = fSNAPUtils.getNodeControlChannel(doc, getSession().getSessionID(), getChannelID());
        fSNAPUtils.addNodePauseAllLiveVideoStream(cc);

        Node resp = fSNAPUtils.exchangeMessage(doc);
        fSNAPUtils.checkResponse(resp, null);
    }

    /**
     * Resumes all live video streams.
     *
     * @exception SNAPException
     */
    public void resumeAllLiveVideoStream() throws SNAPException
    {
        if (fSession.isSessionLost())
        {
            // only in async case errors are notified by connection/channel listeners
            throw new SNAPException(200, "session lost");
        }
        checkChannelReaderException();

        Document doc = fSNAPUtils.createDocument();
        Node cc = fSNAPUtils.getNodeControlChannel(doc, getSession().getSessionID(), getChannelID());
        fSNAPUtils.addNodeResumeAllLiveVideoStream(cc);

        Node resp = fSNAPUtils.exchangeMessage(doc);
        fSNAPUtils.checkResponse(resp, null);
    }

    /**
     * Registers a data change type for notify events
     *
     * @exception SNAPException
     */
    public void registerForDataChange(String change) throws SNAPException
    {
        if (fSession.isSessionLost())
        {
            // only in async case errors are notified by connection/channel listeners
            throw new SNAPException(200, "session lost");
        }
        checkChannelReaderException();

        Document doc = fSNAPUtils.createDocument();
        Node cc = fSNAPUtils.getNodeControlChannel(doc, getSession().getSessionID(), getChannelID());
        fSNAPUtils.addNodeRegisterForDataChangeNotification(cc, change);

        Node resp = fSNAPUtils.exchangeMessage(doc);
        fSNAPUtils.checkResponse(resp, null);
    }

    /**
     * Sends a control command to an archive video stream without waiting for a
     * server response.
     *
     * @param streamID
     *            the ID of the stream to control
     * @param control
     *            the control command
     */
    public void controlStreamAssync(int streamID, StreamControl control)
    {
        try
        {
            checkChannelReaderException();
        }
        catch (SNAPException ex)
        {
            System.out.println("resumeArchiveQueryStreamAssync: Assynchron SNAP request error: " + ex.getMessage());
        }

        Document doc = fSNAPUtils.createDocument();
        Node cc = fSNAPUtils.getNodeControlChannel(doc, getSession().getSessionID(), getChannelID());
        fSNAPUtils.addNodeControlArchiveVideoStream(cc, streamID, control);

        ChannelListener cl=fStreamListeners.get(streamID);
        if (cl==null)
        	cl=getChannelListener();
        
        fSNAPUtils.exchangeMessageAssync(doc, cl);
    }

    public ChannelListener getChannelListener()
    {
        return fChannelListener;
    }

    public void registerForDataChange(ChangedDataType type) throws SNAPException
    {
        // The change type is sent as its toString form, so that form must match the names the
        // server accepts.
        registerForDataChange(type.toString());
    }

    public void setDataChangeListener(DataChangeListener listener)
    {
        setDataChangeListenerImpl(listener);
    }
}
