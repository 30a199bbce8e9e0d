package melletra.nornera.snap.api;

import melletra.nornera.snap.common.ChannelObject;

/**
 * This class models a media frame. Depending on the format it may hold an individual frame, as of a
 * frame sequence. Check the format and the comment strings the objet may containt
 * 
 *
 */
public class Frame extends ChannelObject {

    /**
     * The String is one of the following:
     * <ul>
     * <li>JPEG Video
     * <li>MPEG Video
     * <li>H.264
     * <li>H.265
     * <li>MxPEG Video
     * <li>GOP
     * <li>ABS1
     * <li>PCMU_8KHZ Audio
     * <li>PCMA_8KHZ Audio
     * <li>G726_16KBS_8KHZ Audio
     * <li>G726_24KBS_8KHZ Audio
     * <li>G726_32KBS_8KHZ Audio
     * <li>AAC_16KHZ Audio
     * <li>L16_8KHZ Audio
     * <li>L16_12KHZ Audio
     * <li>L16_24KHZ Audio
     * <li>L16_48KHZ Audio
     * </ul>
     * 
     */
	public final static int JPEG = 0; // JPEG Video
	/**
	 * The video codes are 0 to 6 and are not in declaration order. Each value identifies a type,
	 * so changing one changes the meaning of stored and received type codes.
	 */
	public final static int MPEG = 3; // MPEG Video
	public final static int MXPEG = 4; // MxPEG Video
    public final static int H264 = 5; // H.264
    public final static int H265 = 6; // H.265
	public final static int MPEG4_GOP = 1; // Muliple MPEG4 Frames as one Bucket - Videostream
	public final static int ABS1 = 2; // internal Frame Code
	//Audio Frames
	private static final int AUDIO_FRAME_BASE = 10000; // Base value for audio frames
	/**
	 * Offsets do not follow name order: PCMU is +1, PCMA is +10, and the G726 codes run down from
	 * +5 to +2.
	 */
	public final static int PCMU_8KHZ = AUDIO_FRAME_BASE + 1; // Audio Frame
	public final static int PCMA_8KHZ = AUDIO_FRAME_BASE + 10; // Audio Frame
	public final static int G726_16KBS_8KHZ = AUDIO_FRAME_BASE + 5; // Audio Frame
	public final static int G726_24KBS_8KHZ = AUDIO_FRAME_BASE + 3; // Audio Frame
	public final static int G726_32KBS_8KHZ = AUDIO_FRAME_BASE + 2; // Audio Frame
	public final static int AAC_16KHZ = AUDIO_FRAME_BASE + 4; // Audio Frame
	public final static int L16_8KHZ = AUDIO_FRAME_BASE + 6; // Audio Frame
	public final static int L16_12KHZ = AUDIO_FRAME_BASE + 7; // Audio Frame
	public final static int L16_24KHZ = AUDIO_FRAME_BASE + 8; // Audio Frame
	public final static int L16_48KHZ = AUDIO_FRAME_BASE + 9; // Audio Frame
	
	protected int fEntityID; // the id of the watched (video) entity for instance (camera id)
	protected byte[] fBuffer; // the payload 
	protected int fLength; // 0 means end of frame then buffer part is invalid
	protected int fTypeCode;
	protected long fMillisStamp; // time
	protected String fDateTimeStamp; // time in extended format
	protected boolean fBusy = false; // true if frame is drawn by an other rendering thread
	protected boolean fIsVideo = true; // frame relates to video by default for backward compatibility

    /**
     * Instantiates an empty frame object. This empty instance is populated by obtaining the frame from a
     * live frame stream.
     */
	public Frame() {
		// Every field starts at its default until the frame is filled from a stream.
		super();
	}

    /**
     * 
     * @return the Entity ID (mostly used for the Camera-ID)
     */
	public int getCameraID()  {
		return fEntityID;
	}

    public void setCameraID(int id) {
        fEntityID = id;
    }

    /**
     * 
     * @return part of the actual frame data
     */
	public byte[] getBuffer()  {
		return fBuffer;
	}

    /**
     * If the length is 0, the frame is completed and should be processed - delivered to a view. Otherwise
     * it is one part of a frame and the processing should be suppressed until the full frame arrives.
     *  
     * @return buffer length in this message
     */
	public int getLength()  {
		return fLength;
	}

    /**
     * If this is a VideoFrame, it contains one of <code>JPEG</code>, <code>MXPEG</code>, <code>MPEG</code>,<br>
     * If this is an AudioFrame, it contains one of <code>PCMU_8KHZ</code>,<br>
     * Hint: There exist more framecodes defined, that are currently unused
     *  
     * @return the type id of the frame
     */
	public int getTypeCode() {
		return fTypeCode;
	}

    /**
     * 
     * @return system time in makiseconds when the frame was grabbed at the server side
     */
	public long getMillisStamp()  {
		return fMillisStamp;
	}
	public void setMillisStamp(long stamp) {
		this.fMillisStamp = stamp;
	}

	/**
	 * 
	 * @return the complete time stamp when the frame was grabbed at the server side
	 */
	public String getDateTimeStamp() {
		return fDateTimeStamp;
	}
	
    public void setBusy(boolean busy) {
        fBusy = busy;
    }

    public boolean isIsVideo() {
        return fIsVideo;
    }

    public void setIsVideo(boolean isVideo) {
        fIsVideo = isVideo;
    }
    
    /**
     * Returns the name of a frame type code.
     * 
     * @param frameType the frame type code
     * @return the name of the frame type, or "Unknown"
     */
	public static String getFrameTypeAsString(int frameType) {
		// Covers every code declared above, and MPEG4_GOP prints as "GOP". Any other value yields
		// "Unknown".
		if (frameType == JPEG) return "JPEG";
		else if (frameType == MPEG) return "MPEG";
        else if (frameType == H264) return "H264";
        else if (frameType == H265) return "H265";
		else if (frameType == MXPEG) return "MXPEG";
		else if (frameType == MPEG4_GOP) return "GOP";
		else if (frameType == ABS1) return "ABS1";
		else if (frameType == PCMU_8KHZ) return "PCMU_8KHZ";
        else if (frameType == PCMA_8KHZ) return "PCMA_8KHZ";
    	else if (frameType == G726_16KBS_8KHZ) return "G726_16KBS_8KHZ";
		else if (frameType == G726_24KBS_8KHZ) return "G726_24KBS_8KHZ";
		else if (frameType == G726_32KBS_8KHZ) return "G726_32KBS_8KHZ";
		else if (frameType == AAC_16KHZ) return "AAC_16KHZ";
		else if (frameType == L16_8KHZ) return "L16_8KHZ";
        else if (frameType == L16_12KHZ) return "L16_12KHZ";
        else if (frameType == L16_24KHZ) return "L16_24KHZ";
        else if (frameType == L16_48KHZ) return "L16_48KHZ";
		return "Unknown";
	}

    /**
     * Parses a frame type name into its type code.
     * 
     * @param frameType the name of the frame type
     * @return the frame type code, <code>JPEG</code> if the name is unknown
     */
	public static int parseFrameType(String frameType) {
	    // The inverse of getFrameTypeAsString: every name it returns maps back to the same code.
	    if ("JPEG".equals(frameType))
	        return JPEG;
	    else if ("MPEG".equals(frameType))
	        return MPEG;
        else if ("H264".equals(frameType))
            return H264;
        else if ("H265".equals(frameType))
            return H265;

	    else if ("MXPEG".equals(frameType))
	        return MXPEG;
	    else if ("GOP".equals(frameType))
	        return MPEG4_GOP;
	    else if ("ABS1".equals(frameType))
	        return ABS1;
	    
	    else if ("PCMU_8KHZ".equals(frameType))
	        return PCMU_8KHZ;
        else if ("PCMA_8KHZ".equals(frameType))
            return PCMA_8KHZ;
	    else if ("G726_16KBS_8KHZ".equals(frameType))
	        return G726_16KBS_8KHZ;
	    else if ("G726_24KBS_8KHZ".equals(frameType))
	        return G726_24KBS_8KHZ;
	    else if ("G726_32KBS_8KHZ".equals(frameType))
	        return G726_32KBS_8KHZ;
	    else if ("AAC_16KHZ".equals(frameType))
	        return AAC_16KHZ;
	    else if ("L16_8KHZ".equals(frameType))
	        return L16_8KHZ;
        else if ("L16_12KHZ".equals(frameType))
            return L16_12KHZ;
        else if ("L16_24KHZ".equals(frameType))
            return L16_24KHZ;
        else if ("L16_48KHZ".equals(frameType))
            return L16_48KHZ;
	    // Unknown names and null fall back to JPEG. So "Unknown" does not round-trip, and an
	    // unknown name cannot be told apart from "JPEG".
	    return JPEG;
	}

	public String toString() {
		// getStreamID is inherited from ChannelObject.
		return "ID:"+this.getStreamID()+" c:"+fEntityID+" l:"+fLength+" t:"+fTypeCode+" "+fMillisStamp + " - "+ fDateTimeStamp;
	}
}
