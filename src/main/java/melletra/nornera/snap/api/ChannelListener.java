package melletra.nornera.snap.api;

/**
 * A ChannelListener defines callback methods for asynchronous events from a Channel.
 */
public interface ChannelListener
{
    /**
     * Signals that the ChannelListener will start to recieve data of a queued stream.
     *
     * @param streamID  The stream ID as returned by startStream() or startStreamAssync()
     * @param itemCount The number of items available at the start of the stream
     */
     void startOfStream(int streamID, int itemCount);

    /**
     * Signals that the ChannelListener will recieve no more data from a queued stream.
     *
     * @param streamID  The stream ID as returned by startStream() or startStreamAssync()
     */
    void endOfStream(int streamID);


    /**
     * Signals that a frame was recieved.
     *
     * @param frame the frame received by the ChannelListener
     */
    void frameReceived(Frame frame);

    /**
     * Signals that an event was recieved.
     *
     * @param event the event received by the ChannelListener
     */
    void eventReceived(Event event);

    /**
     * Signals that the entity tree changed.
     *
     * @param entityID the ID of the changed entity
     */
    public void entityTreeChanged (int entityID);

    /**
     * Signals that an exception occured while reading from the channel.
     *
     * @param ex the exception that occured
     */
    void channelReadException(SNAPException ex);
}
