package common.utils.bandwidth;

/**
 * Limit of the bytes per second that one message sender may write; handed to the server's
 * bandwidth manager, which portions the bytes of a message send by it.
 */
public class ByteAmountLimiter {
	private final int fBytesPerSecond;

	public ByteAmountLimiter(int bytesPerSecond) {
		fBytesPerSecond = bytesPerSecond;
	}

	public int getBytesPerSecond() {
		return fBytesPerSecond;
	}
}
