package melletra.nornera.snap.api;

/**
 *  Base class of stream descriptors. Different types of streams are supported.
 */
public abstract class StreamDescriptor {
    /** Specifies streaming video with MJPEG compression. */
    public static final String STREAM_TYPE_JPEG = "JPEG";
    /** Specifies streaming video with MPEG4 compression. */
    public static final String STREAM_TYPE_MPEG4 = "MPEG";
    /** Specifies streaming video with H264 compression. */
    public static final String STREAM_TYPE_H264 = "H264";

    /**
     * Stays 0 until setStreamID stores the server-side ID.
     */
    private int fStreamID;
    private ChannelListener fChannelListener = null;
    /**
     * True exactly when no listener was given. It is set once, in the constructor.
     */
    private boolean fInternalListener = false;

    protected StreamDescriptor(ChannelListener channel_listener) {
        fChannelListener = channel_listener;
        fInternalListener = (channel_listener == null);
    }

    /**
     * With no listener, the descriptor falls back to the internal one.
     */
    protected StreamDescriptor() {
        this(null);
    }

    /**
     * Gives the stream-ID for attached channel.
     * @return The server side stream-ID for the descriptor.
     */
    public int getStreamID() {
        return fStreamID;
    }

    public void setStreamID(int id) {
        fStreamID = id;
    }

    public ChannelListener getChannelListener() {
        return fChannelListener;
    }

    /**
     * Indicates that the source program has not set a stream-related <code>ChannelListener</code>
     * and therefore an internal listener should be used.
     * @return Whether the internal data-sink construct is used.
     */
    public boolean useInternalListener() {
        return fInternalListener;
    }
}
