package common.utils;

/**
 * Describes the frames of one stream for the log, with the gap to the previous frame's counter.
 */
public class AVFrameLogger {
	private final String fName;
	private long fLastCounter = -1;

	public AVFrameLogger(String name) {
		fName = name;
	}

	public String toString(byte[] buf, int len) {
		AVFrame frame = new AVFrame();
		frame.readHeader(buf);
		long gap = fLastCounter < 0 ? 0 : frame.getCounter() - fLastCounter - 1;
		fLastCounter = frame.getCounter();
		return fName + " len:" + len + " " + frame + (gap != 0 ? " lost:" + gap : "");
	}
}
