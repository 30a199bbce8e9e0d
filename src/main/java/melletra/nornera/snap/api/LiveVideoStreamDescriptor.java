package melletra.nornera.snap.api;

/**
 * This object is used to describe a live video stream, to be used with an open request.
 * A live video stream is instantiated by providing a <code>LiveVideoStreamDescriptor</code> instance
 * to the <code>open</code> method of the <code>SnapProtocol</code> interface. The client
 * MUST provide an instance implementing the <code>FrameListener</code> interface, receiving
 * video frames from the stream describer through that object.
 * 
 * In the constructor the client application specifies the video parameters to be used for the stream.
 * 
 * @see LiveViewStreamDescriptor
 */
public class LiveVideoStreamDescriptor extends StreamDescriptor{

    // the desired id of the camera, can be different from the actual one.
	protected int fCameraID;
	
	// the desired size of the frame
	protected String fSize;

	// the quality to use. might be converted to a number, but not necessarily so
	protected String fQuality;

	// frame rate
	protected float fFps;
	
	// Subsidiary frame format (rtsp)
	protected String fFormat;
	
	// the roi for the frame
	protected long fROI;
	
	//true - just a single frame of the stream
	protected boolean fSnapshot;
	
	private TranscodingOptions fTranscodingOptions;
		
	/**
	 * Creates a <code>LiveVideoStreamDescriptor</code> instance.
	 * 
	 * @param cameraID the id of the camera
	 * @param size the resolution od the frame
	 * @param quality quality of the frame, can be used as JPEG quality
	 * @param fps frame rate to use
	 * @param format frame delivery format (not in use for now)
	 */
	public LiveVideoStreamDescriptor(int cameraID, String size, String quality, float fps, String format) {
	    // Defaults are: no snapshot, roi -1 and no listener.
	    this(cameraID, size, quality, fps, format, false, -1, null);
	}
	
	/**
	 * Creates a <code>LiveVideoStreamDescriptor</code> instance with attaching a listener.
	 * 
	 * @param cameraID the id of the camera
	 * @param size the resolution od the frame
	 * @param quality quality of the frame, can be used as JPEG quality
	 * @param fps frame rate to use
	 * @param format frame delivery format (not in use for now)
	 * @param listener Listener which reacts as soon as a frame reaches. <code>Frame</code> is the transfered class.
	 */
    public LiveVideoStreamDescriptor(int cameraID, String size, String quality, float fps, String format, ChannelListener listener) {
        // Same defaults as above, but with a listener attached.
        this(cameraID, size, quality, fps, format, false, -1, listener);
    }
    
    /**
     * Creates a <code>LiveVideoStreamDescriptor</code> instance.
     * 
     * @param cameraID the id of the camera
     * @param size the resolution od the frame
     * @param quality quality of the frame, can be used as JPEG quality
     * @param fps frame rate to use
     * @param format frame delivery format (not in use for now)
     * @param snapshot true to request a single frame only
     * @param roi the region instance IDs. The parameter is a bitmask with the lower word identifying the placement group, and the higher word identifying the particular placement within that group
     */
    public LiveVideoStreamDescriptor(int cameraID, String size, String quality, float fps, String format, boolean snapshot, long roi) {
        // No listener.
        this(cameraID, size, quality, fps, format, snapshot, roi, null);
    }
    
    
    /**
     * Creates a <code>LiveVideoStreamDescriptor</code> instance.
     * 
     * @param cameraID the id of the camera
     * @param size the resolution od the frame
     * @param quality quality of the frame, can be used as JPEG quality
     * @param fps frame rate to use
     * @param format frame delivery format (not in use for now)
     * @param snapshot true to request a single frame only
     * @param roi the region instance IDs. The parameter is a bitmask with the lower word identifying the placement group, and the higher word identifying the particular placement within that group
     * @param listener Listener which reacts as soon as a frame reaches. <code>Frame</code> is the transfered class.
     */
    public LiveVideoStreamDescriptor(int cameraID, String size, String quality, float fps, String format, boolean snapshot, long roi, ChannelListener listener) {
        // No transcoding options, so the settings received at open time apply.
        this(cameraID, size, quality, fps, format, snapshot, roi, listener, null);
        }
        
    /**
     * Creates a <code>LiveVideoStreamDescriptor</code> instance.
     * 
     * @param cameraID the id of the camera
     * @param size the resolution od the frame
     * @param quality quality of the frame, can be used as JPEG quality
     * @param fps frame rate to use
     * @param format frame delivery format (not in use for now)
     * @param snapshot true to request a single frame only
     * @param roi the region instance IDs. The parameter is a bitmask with the lower word identifying the placement group, and the higher word identifying the particular placement within that group
     * @param listener Listener which reacts as soon as a frame reaches. <code>Frame</code> is the transfered class.
     * @param transcodingOptions transcoding option overriding the settings received at open time
     */
	public LiveVideoStreamDescriptor(int cameraID, String size, String quality, float fps, String format, boolean snapshot, long roi, ChannelListener listener, TranscodingOptions transcodingOptions) {
	    super(listener);
		// The requested camera ID; it can differ from the actual one.
		fCameraID = cameraID;
		fSize = size;
		fQuality= quality;
		fFps = fps;
		fFormat = format;
		fSnapshot = snapshot;
		// The lower word holds the placement group and the higher word holds the placement within
		// that group.
		fROI = roi;
		// Goes through the setter, so a subclass overriding setTranscodingOptions also changes
		// what happens during construction.
		setTranscodingOptions(transcodingOptions);
	}
	
	/**
	 * Gets the camera ID associated with this stream. If the camera ID was specified in the format
	 * <code><xyz:id></code>, the real camera ID is returned. Ig it was set in the descriptor (or obtained
	 * through the <code>getCameraList</code> method), that is returned.
	 * 
	 * @return The live videostream camera id.
	 */
	public int getCameraID()  {
		return fCameraID;
	}
	
	/**
	 * Gets the size parameter associated with the stream descriptor.
	 * 
	 * @return the size string
	 */
	public String getSize()  {
		return fSize;
	}
	
	/**
	 * Gets the frame quality setting for this request. The frame may be coded in JPEG, and if so
	 * the quality would be JPEG quality. If the frames are network encoded, the quality 
	 * can be a name used by the codec used. As the parameter passed to the <code>setQuality</code>
	 * method is passed to the server media handler on an implementation basis, the quality in the frame
	 * may differ, depending on the quality mapping function of the server media handler plugin. 
	 * 
	 * @return The quality of the desired video frame type
	 */
	public String getQuality()  {
		return fQuality;
	}
	
	/**
	 * Gets the number of desired frames/sec.
	 * 
	 * @return The number of the desired frames per secound
	 */
	public float getFps()  {
		return fFps;
	}

	/**
	 * Gets the format of the frame. The format can be used to request particular formats for frames
	 * being arranged specially.
	 * 
	 * @return The format and delivery mechanism of the frame delivery
	 */
	public String getFormat() {
		return fFormat;
	}

    /**
     * Sets the region to be used with the stream. The lower word of the ROI specified identifies the
     * placement group, the higher word identifies the particular region within the placement group.
     * 
     * @param roi the ROI set
     */
    public void setROI(long roi) {
        // Stored without checking, so the caller must pack group and placement as described.
        fROI = roi;
    }
    
    /**
     * Gets the region this request is to handle. The parameter is the bitmask with the lower word
     * identifying the placement group, and the higher word identifying the particular placement within
     * that group.
     * 
     * @return The region instance IDs. 
     */
    public long getROI()  {
        return fROI;
    }
    /**
     * Sets the stream as snapshot or not.
     * If the value is true, then a single frame will be returned
     * @param snapshot
     */
    public void setSnapshot(boolean snapshot) {
        // When true, the stream delivers a single frame.
        fSnapshot = snapshot;
    }
    
    public boolean isSnapshot() {
        return fSnapshot;
    }

	/**
	 * Getter for transcoding options
	 * @return the transcoding options
	 */
    public TranscodingOptions getTranscodingOptions() {
		// May be null, in which case the settings received at open time apply.
		return fTranscodingOptions;
	}

	/**
	 * Setter for transcoding options
	 * @param transcodingOptions 
	 */
	public void setTranscodingOptions(TranscodingOptions transcodingOptions) {
		this.fTranscodingOptions = transcodingOptions;
	}
    
}
