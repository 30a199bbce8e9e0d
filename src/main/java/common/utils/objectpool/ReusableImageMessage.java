/*
 * Carries one video frame's metadata and image bytes as a reusable message. Frame width and height
 * share one int. copy and copyWithoutImage take the fields from another message, and copy also
 * duplicates its image bytes into a new buffer.
 */
package common.utils.objectpool;

import common.utils.AVFrame;

import net.nornera.camera.model.media.StringKey;
import net.nornera.camera.model.media.VideoFrameDescriptor;

import org.eclipse.jdt.annotation.NonNull;

public class ReusableImageMessage implements Cacheable {

	private long fLastAllocationStamp;

	int fEid;
	@NonNull VideoFrameDescriptor fImd = VideoFrameDescriptor.UNKNOWN;
	int fUserID;
	/**
	 * Width sits in the low 16 bits and height in the high 16.
	 */
	int fOrigFrameWH;
	long fTimestamp;
	@NonNull StringKey fStreamKey = StringKey.NULL;
	int fStatus;
	int fImageSize;
	byte[] fImageBuffer = null;
	int fStreamID;

	
	@Override
	public String toString() {
		String ret = "RIM: " + fEid + fImd + " ibl:" + (fImageBuffer != null ? fImageBuffer.length : -1) + " is:"
				+ fImageSize + "\n";
		if (fImageBuffer != null) {
			AVFrame avf = new AVFrame();
			avf.readHeader(fImageBuffer);
			ret += " AVF: " + avf.toString();
		} else
			ret += " no image";
		return ret;
	}

	public int getEid() {
		return fEid;
	}

	public void setEid(int eid) {
		fEid = eid;
	}

	public @NonNull VideoFrameDescriptor getImd() {
		return fImd;
	}

	public void setImd(@NonNull VideoFrameDescriptor imd) {
		fImd = imd;
	}

	public int getUserID() {
		return fUserID;
	}

	public void setUserID(int uid) {
		fUserID = uid;
	}

	public int getOrigFrameWidth() {
		return fOrigFrameWH & 0xFFFF;
	}

	public int getOrigFrameHeight() {
		// Masking after the shift keeps the height non-negative even when it reaches the int's
		// sign bit.
		return (fOrigFrameWH >> 16) & 0xFFFF;
	}

	public int getOrigFrameWH() {
		return fOrigFrameWH;
	}

	public void setOrigFrameWH(int w, int h) {
		// For 640x480 this stores 640 + (480 << 16) = 31457920; a width above 65535 would spill
		// into the height bits.
		fOrigFrameWH = w + (h << 16);
	}

	public void setOrigFrameWH(int wh) {
		fOrigFrameWH = wh;
	}

	public long getTimestamp() {
		return fTimestamp;
	}

	public void setTimestamp(long t) {
		fTimestamp = t;
	}

	public @NonNull StringKey getStreamKey() {
		return fStreamKey;
	}

	public void setStreamKey(@NonNull StringKey t) {
		fStreamKey = t;
	}

	public int getStatus() {
		return fStatus;
	}

	public void setStatus(int s) {
		fStatus = s;
	}

	public int getImageSize() {
		return fImageSize;
	}

	public void setImageSize(int s) {
		fImageSize = s;
	}

	public synchronized byte[] getImage() {
		return fImageBuffer;
	}

	public int getStreamID() {
		return fStreamID;
	}

	public void setStreamID(int s) {
		fStreamID = s;
	}

	public void releaseBuffer() {

	}

	public byte[] createImageBufferWithSize(int size) {
		// Each call makes a new array; it does not come from ByteArrayCache.
		fImageBuffer = new byte[size];
		return fImageBuffer;
	}

	@Override
	public long getLastAllocationStamp() {
		return fLastAllocationStamp;
	}

	@Override
	public String getDetails() {
		return "IBUF: size " + (fImageBuffer != null ? fImageBuffer.length : 0);
	}

	public void allocated() {
		// Sets the time that getLastAllocationStamp reports through Cacheable.
		fLastAllocationStamp = System.currentTimeMillis();
	}

	public void copyWithoutImage(ReusableImageMessage other) {
		fEid = other.fEid;
		// Descriptor and stream key are shared references, not copies.
		fImd = other.fImd;
		fUserID = other.fUserID;
		fOrigFrameWH = other.fOrigFrameWH;
		fTimestamp = other.fTimestamp;
		fStreamKey = other.fStreamKey;
		fStreamID = other.fStreamID;
		fStatus = other.fStatus;
		fImageSize = other.fImageSize;
	}

	public void copy(ReusableImageMessage other) {

		copyWithoutImage(other);

		// fImageSize was just copied from other, so this tests the source's size; exactly that
		// many bytes go into a fresh array, and when it is zero or less the current buffer is
		// kept.
		if (fImageSize > 0) {
			byte[] imageBuffer = createImageBufferWithSize(other.fImageSize);
			System.arraycopy(other.fImageBuffer, 0, imageBuffer, 0, other.fImageSize);
		}
	}

}
