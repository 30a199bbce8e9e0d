/*
 * Carries the parameters of an archived video stream request for one camera. Frame step, frame
 * limit, direction, split-GOP flag, time filter and optional transcoding options come in through
 * the constructors. Last-frame inclusion, I-frame extraction, mode, target width, ROI and the ABS
 * flag are set afterwards. Constructors that take a listener chain down to the eight-argument
 * form, which passes the listener to StreamDescriptor; the listener-less ones chain to the
 * six-argument form. Channel sets the stream ID on the descriptor before handing it to
 * addStreamNode.
 */
package melletra.nornera.snap.api;

import melletra.nornera.snap.common.TimeFilter;

public class ArchiveVideoStreamDescriptor extends StreamDescriptor
{
    /**
     * Values meant for setMode. The constructors start fMode at 0, which is none of these, and
     * setMode stores any int as given.
     */
    public static final int MODE_ARCHIVE_PLAYBACK = 1;
    public static final int MODE_ARCHIVE_EXPORT   = 2;
    public static final int MODE_FRAME_HEADERS_ONLY   = 3;
    public static final int MODE_ARCHIVE_PLAYBACK_CONTROLLED = 4;

    /**
     * Holds the camera ID passed to the constructors; getCameraID returns it.
     */
    private int fEntityID;
    private int fFrameStep;
    private int fMaxFrames;
    private boolean fBackward;
    private TimeFilter fTimeFilter;
    private boolean fIncludeLastFrame;
    private boolean fExtractIFrame;
    private int fMode;
    /**
     * Unlike the flags cleared in the constructors, fTargetFrameWidth, fROI and fABSEnabled are
     * never assigned there. They keep the Java defaults 0, 0 and false until their setters run.
     */
    private int fTargetFrameWidth;
    private long fROI;
    private boolean fABSEnabled;
    private boolean fIsSplitGOP;
    private TranscodingOptions fTranscodingOptions;

    public ArchiveVideoStreamDescriptor(int cameraID, int frameStep, int maxFrames, boolean backward,
                                        TimeFilter timeFilter, ChannelListener channelListener)
    {
        // Defaults splitGOP to false; the call then continues to the eight-argument constructor
        // with null transcoding options.
        this(cameraID, frameStep, maxFrames, backward, false, timeFilter, channelListener);
    }

    public ArchiveVideoStreamDescriptor(int cameraID, int frameStep, int maxFrames, boolean backward, boolean splitGOP,
                                        TimeFilter timeFilter, ChannelListener channelListener)
    {
        this(cameraID, frameStep, maxFrames, backward, splitGOP, timeFilter, channelListener, null);
    }

    public ArchiveVideoStreamDescriptor(int cameraID, int frameStep, int maxFrames, boolean backward, boolean splitGOP,
                                        TimeFilter timeFilter, ChannelListener channelListener, TranscodingOptions transcodingOptions)
    {
        // Only the constructors that take a listener pass it to the superclass.
        super(channelListener);
        fEntityID = cameraID;
        fFrameStep = frameStep;
        fMaxFrames = maxFrames;
        fBackward = backward;
        fIsSplitGOP = splitGOP;
        fTimeFilter = timeFilter;
        fTranscodingOptions = transcodingOptions;
        fIncludeLastFrame = false;
        fExtractIFrame = false;
        fMode = 0;
    }

    public ArchiveVideoStreamDescriptor(int cameraID, int frameStep, int maxFrames, boolean backward,
                                        TimeFilter timeFilter)
    {
        this(cameraID, frameStep, maxFrames, backward, false, timeFilter);
    }
    
    /**
     * Calls no explicit superclass constructor, so StreamDescriptor's no-argument constructor runs
     * and fTranscodingOptions stays null.
     */
    public ArchiveVideoStreamDescriptor(int cameraID, int frameStep, int maxFrames, boolean backward, boolean splitGOP,
                                        TimeFilter timeFilter)
    {
        fEntityID = cameraID;
        fFrameStep = frameStep;
        fMaxFrames = maxFrames;
        fBackward = backward;
        fIsSplitGOP = splitGOP;
        fTimeFilter = timeFilter;
        fIncludeLastFrame = false;
        fExtractIFrame = false;
        fMode = 0;
    }
    
    public int getCameraID()
    {
        return fEntityID;
    }

    public int getFrameStep()
    {
        return fFrameStep;
    }

    public int getMaxFrames()
    {
        return fMaxFrames;
    }

    public boolean getBackward()
    {
        return fBackward;
    }

    public boolean isSplitGOP()
    {
        return fIsSplitGOP;
    }

    public TimeFilter getTimeFilter()
    {
        return fTimeFilter;
    }

    public boolean getIncludeLastFrame()
    {
        return fIncludeLastFrame;
    }

    public void setIncludeLastFrame(boolean includeLastFrame)
    {
        fIncludeLastFrame = includeLastFrame;
    }
    
    public boolean getExtractIFrame()
    {
        return fExtractIFrame;
    }

    public void setExtractIFrame(boolean extractIFrame)
    {
        fExtractIFrame = extractIFrame;
    }
    
    public void setMode(int mode)
    {
        fMode = mode;
    }

    public int getMode()
    {
        return fMode;
    }

    public void setTargetFrameWidth(int width)
    {
        fTargetFrameWidth = width;
    }

    public int getTargetFrameWidth()
    {
        return fTargetFrameWidth;
    }

    public void setABSEnabled(boolean enabled)
    {
        fABSEnabled = enabled;
    }

    public boolean isABSEnabled()
    {
        return fABSEnabled;
    }
    
    public void setROI(long roi)
    {
        fROI = roi;
    }

    public long getROI()
    {
        return fROI;
    }
    
    public TranscodingOptions getTranscodingOptions(){
        return this.fTranscodingOptions;
    }
    
    public void setTranscodingOptions(TranscodingOptions transcodingOptions){
        this.fTranscodingOptions = transcodingOptions;
    }
}
