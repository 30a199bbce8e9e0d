/*
 * Describes a video frame by codec, width and height as an immutable value; equality and hashing
 * use all three, and toString hands off to VideoFrameDescriptorSerializer for the
 * CODEC:WIDTHxHEIGHT text.
 */
package net.nornera.camera.model.media;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;

/**
 * What a video frame is: its codec and its size in pixels.
 */
public final class VideoFrameDescriptor {
	/**
	 * Shared fallback with codec UNKNOWN and size 0x0, which
	 * VideoFrameDescriptorSerializer.fromString returns for text it cannot parse.
	 */
	public static final @NonNull VideoFrameDescriptor UNKNOWN = new VideoFrameDescriptor(VideoCodec.UNKNOWN, 0, 0);

	private final @NonNull VideoCodec fCodec;
	private final int fWidth;
	private final int fHeight;

	public VideoFrameDescriptor(@NonNull VideoCodec codec, int width, int height) {
		fCodec = codec;
		fWidth = width;
		fHeight = height;
	}

	public @NonNull VideoCodec getCodec() {
		return fCodec;
	}

	public int getWidth() {
		return fWidth;
	}

	public int getHeight() {
		return fHeight;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof VideoFrameDescriptor))
			return false;
		VideoFrameDescriptor d = (VideoFrameDescriptor) o;
		return fCodec == d.fCodec && fWidth == d.fWidth && fHeight == d.fHeight;
	}

	@Override
	public int hashCode() {
		return Objects.hash(fCodec, fWidth, fHeight);
	}

	@Override
	public String toString() {
		return VideoFrameDescriptorSerializer.toString(this);
	}
}
