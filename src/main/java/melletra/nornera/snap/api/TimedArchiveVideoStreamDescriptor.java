package melletra.nornera.snap.api;

import melletra.nornera.snap.common.TimeFilter;

/**
 * Describes an archive video stream of a camera, limited by a time filter and
 * delivered in the controlled archive playback mode.
 **/

public class TimedArchiveVideoStreamDescriptor extends StreamDescriptor {

    /** Stream playback mode identifier */
    public static final int MODE_ARCHIVE_PLAYBACK = 1;

    /** Stream playback mode identifier, using to describe an export stream */
    public static final int MODE_ARCHIVE_EXPORT = 2;

    /** Stream playback mode identifier for a stream, delivering frame header only (without video data) */
    public static final int MODE_FRAME_HEADERS_ONLY = 3;

    /** Stream playback mode identifier which should be selected for, controlled video-data delivery from
     an archive, i.e. where for each requested frame also some control flags are sent (e.g. relevance flags).*/
    public static final int MODE_ARCHIVE_PLAYBACK_CONTROLLED = 4;


    /**
     * ID of the source entity, exposed as getCameraID.
     */
    private int fEntityID;
    private TimeFilter fTimeFilter;
    private int fMode;
    private float fTargetFPS;
    /**
     * Ratio of playback speed to recording speed; for example, 2.0 plays twice as fast and 0.5 at
     * half speed.
     */
    private float fPlaybackSpeedRatio;
    private boolean fABSEnabled;
    private TranscodingOptions fTranscodingOptions;

    /**
     * Filter and transcoding options are stored as given. Null is not checked here.
     */
    public TimedArchiveVideoStreamDescriptor(int entity_id, float target_fps, float playbackSpeedRatio, TimeFilter tfilt, ChannelListener lis, TranscodingOptions transcodingOptions) {
        super(lis);
        fEntityID = entity_id;
        fTargetFPS = target_fps;
        fPlaybackSpeedRatio = playbackSpeedRatio;
        fTimeFilter = tfilt;
        fTranscodingOptions = transcodingOptions;
        // The mode is always MODE_ARCHIVE_PLAYBACK_CONTROLLED. There is no setter, so this class
        // never produces the other modes.
        fMode = MODE_ARCHIVE_PLAYBACK_CONTROLLED;
    }

    /**
     * The ID of the requested multimedia source from the virtual SNAP data source list.
     * @return The ID of the requested video stream source entity.
     */
    public int getCameraID() {
        return fEntityID;
    }

    /**
     * Requested target frame-rate.
     * @return The Requested target frame-rate.
     */
    public float getTargetFPS() {
        return fTargetFPS;
    }

    /**
     * Frame rate, speed, filter and options can change after construction, but the mode cannot.
     */
    public void setTargetFPS(float targetFPS) {
        fTargetFPS = targetFPS;
    }

    /**
     * Requested playback speed of the archive stream as ratio of playback-speed to recording-speed.
     * @return The requested playback speed.
     */
    public float getPlaybackSpeedRatio() {
        return fPlaybackSpeedRatio;
    }

    public void setPlaybackSpeedRatio(float playbackSpeedRatio) {
        fPlaybackSpeedRatio = playbackSpeedRatio;
    }

    /**
     * Time filter for the archive stream to be requested.
     * @return the filter.
     */
    public TimeFilter getTimeFilter() {
        return fTimeFilter;
    }

    public void setTimeFilter(TimeFilter tfilt) {
        fTimeFilter = tfilt;
    }

    /**
     * The requested stream mode.
     * @return One of the constant MODE-identifiers.
     */
    public int getMode() {
        return fMode;
    }

    /**
     * Whether ABS control is enabled for this stream.
     * @return <code>true</code> if ABS control is enabled.
     */
    public boolean isABSEnabled() {
        return fABSEnabled;
    }

    public TranscodingOptions getTranscodingOptions() {
        return fTranscodingOptions;
    }

    public void setTranscodingOptions(TranscodingOptions options) {
        fTranscodingOptions = options;
    }
}
