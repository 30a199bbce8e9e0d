package net.nornera.camera.model.media;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Text form of a {@link VideoFrameDescriptor}, "CODEC:WIDTHxHEIGHT" (for example "H264:1920x1080"),
 * as it travels in an IMAGE_RESULT message. fromString is the inverse of toString.
 */
public class VideoFrameDescriptorSerializer {

	public static @NonNull String toString(@NonNull VideoFrameDescriptor d) {
		return d.getCodec().name() + ":" + d.getWidth() + "x" + d.getHeight();
	}

	/** @return the descriptor, or {@link VideoFrameDescriptor#UNKNOWN} for text not in that form */
	public static @NonNull VideoFrameDescriptor fromString(String text) {
		try {
			int colon = text.indexOf(':');
			int x = text.indexOf('x', colon);
			return new VideoFrameDescriptor(VideoCodec.valueOf(text.substring(0, colon)),
					Integer.parseInt(text.substring(colon + 1, x)), Integer.parseInt(text.substring(x + 1)));
		} catch (RuntimeException e) {
			return VideoFrameDescriptor.UNKNOWN;
		}
	}
}
