package melletra.nornera.snap.api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *  Class to build parameter objects for stream control methods.
 *  The control-type field is represented by a set of constants, partly describing to what stream
 *  they are applicable.
 */
public class StreamControl {

    /** Stream command identifier for a live-stream 	*/
    public static final int PAUSE_STREAM = 1;

    /** Stream command identifier for a live-stream, should be used to restart a stream, witch had previously
       paused 	*/
    public static final int RESUME_STREAM = 2;

    /** Stream command identifier for paused live- or archive stream, server delivers the frame corresponding to
    the current time or SNAP-time respectively 	*/
    public static final int GET_SINGLE_FRAME = 3;

    /** Stream command identifier for a live-stream, using to control the server side buffer depth of video frames	*/
    public static final int SET_FRAME_SKIP = 4;

    /** Stream command identifier for a live-stream, using to define a region-of-interest of video frames	*/
    public static final int SET_ROI = 5;

    /** Stream command identifier for live- or archive-stream, using to indicate if video frames should be embedded with
    the associated SNAP-time 	*/
    public static final int SET_FRAME_STAMP = 6;

    /** Stream command identifier for live- or archive-stream, using to control the delay of video frames */
    public static final int SET_LRFID = 7;

    /** Stream command identifier for paused archive stream, server delivers the frame corresponding next frame-time */
    public static final int GET_NEXT_FRAME = 8;

    /** Stream command identifier for paused archive stream, server delivers the frame corresponding to the previous frame-time */
    public static final int GET_PREV_FRAME = 9;

    /** Stream command identifier for paused archive stream, archive-stream is restarted delivering next frames */
    public static final int PLAY_FORWARD = 10;

    /** Stream command identifier for paused archive stream, archive-stream is restarted delivering previous frames */
    public static final int PLAY_BACKWARD = 11;

    /** Stream command identifier to start the delivery of an archive stream with a single-frame per second,
     independently from the previous archive stream pause-state */
    public static final int START_SINGLE_FRAME_REFRESH = 12;

    /** Stream command identifier to stop delivery of an archive stream with a single-frame per second,
         independently from the previous archive stream pause-state */
    public static final int STOP_SINGLE_FRAME_REFRESH = 13;

    /** Stream command identifier for a paused archive stream, server delivers the frame corresponding with
     the starting SNAP-time. */
    public static final int JUMP_TO_START = 14;

    /** Stream command identifier for a paused archive stream, server delivers the frame corresponding with
     the end SNAP-time. */
    public static final int JUMP_TO_END = 15;

    /** Stream command identifier to tell a streaming video live-stream to only transmit the ROI part of an image 	*/
    public static final int SET_LIVE_ROI = 16;

    /** Stream command identifier used to set a specific playback speed ratio of an archive stream */
    public static final int SET_ARCHIVE_PLAYBACK_SPEED = 17;

    /**
     * Index i holds the name of command type i+1; for example, type 17 maps to index 16. Keep this
     * list in step with the constants above.
     */
    private static final String[] fCommandTypeNames = new String[]{
            "PAUSE_STREAM",				//1
            "RESUME_STREAM",			//2
            "GET_SINGLE_FRAME",			//3
            "SET_FRAME_SKIP",			//4
            "SET_ROI",					//5
            "SET_FRAME_STAMP",			//6
            "SET_LRFID",				//7
            "GET_NEXT_FRAME",			//8
            "GET_PREV_FRAME",			//9
            "PLAY_FORWARD",				//10
            "PLAY_BACKWARD",			//11
            "START_SINGLE_FRAME_REFRESH",//12
            "STOP_SINGLE_FRAME_REFRESH",//13
            "JUMP_TO_START",			//14
            "JUMP_TO_END",				//15
            "SET_LIVE_ROI",				//16
            "SET_ARCHIVE_PLAYBACK_SPEED",//17 
    };

    /**
     * Any int is accepted. Values outside 1..17 only change the printed name.
     */
    private int fControlType;
    /** The field is used to transport parameters of a <code>StreamControl</code> object. It can encode
     * an integer, the ID of a stream, or one of the time-object with encoded as milliseconds, since <code>January 1,1970, 00:00:00.000</code>. */
    private long fData;

    /**
     * Leaves type and data at 0 until readObject fills them. getControlTypeName then gives
     * "unknown-0".
     */
    public StreamControl() {
    }

    public StreamControl(int control_type, long data) {
        fControlType = control_type;
        fData = data;
    }

    /**
     * Human readable form of the internal stream command type description.
     * @return Command type-description. */
    public String getControlTypeName() {
        // The range check guards the array index; for example, 0 gives "unknown-0" and 18 gives
        // "unknown-18".
        if (fControlType >= 1 && fControlType <= fCommandTypeNames.length)
            return fCommandTypeNames[fControlType - 1];
        else
            return "unknown-" + fControlType;
    }

    /**
     * The stream command-type descriptors.
     * @return Current control type value of a stream command-definition object.
     */
    public int getControlType() {
        return fControlType;
    }

    /**
     * Returns the 64bit parameter of the stream command object.
     * @return The parameter value for a single <code>StreamControl</code> instance.
     */
    public long getData() {
        return fData;
    }


    public String toString() {
        // Data is shown in decimal and in hex; for example, 255 prints as "255 hex: ff".
        return "" + getControlTypeName() + " " + fData + " hex: " + Long.toHexString(fData);
    }

    /**
     * Wire format is a 4-byte big-endian type followed by an 8-byte big-endian data value, 12
     * bytes in all. readObject must read in the same order.
     */
    public void writeObject(DataOutputStream stream) throws IOException {
        stream.writeInt(fControlType);
        stream.writeLong(fData);
    }

    /**
     * Reads the 12 bytes written by writeObject. On a short stream, readLong throws EOFException
     * after the type has already been overwritten.
     */
    public void readObject(DataInputStream stream) throws IOException {
        fControlType = stream.readInt();
        fData = stream.readLong();
    }

}
