package net.nornera.camera.model.media;

/** Codec of the frames of a video stream. */
public enum VideoCodec {
	UNKNOWN, JPEG, H264
}
