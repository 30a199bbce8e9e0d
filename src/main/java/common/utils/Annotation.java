package common.utils;

import java.awt.Color;
import java.awt.Font;

/**
 * A text annotation shown on a camera's video stream, started and stopped by action (1 = start,
 * 0 = stop). The fields hold the defaults that the SNAP request leaves out: destination 0, white
 * text, no background, the default font, alignment 0, margin 5, no wrapping, no time limits,
 * event storage 1, event visibility 0.
 */
public class Annotation {
	private final int fAnnotationID;
	private final int fCameraID;
	private final String fText;
	private int fAction = 1;
	private int fDestination = 0;
	private Color fForegroundColor = Color.WHITE;
	private Color fBackgroundColor = null;
	private Font fFont = null;
	private int fAlignment = 0;
	private int fMargin = 5;
	private boolean fWrapping = false;
	private long fStartTimestamp = -1;
	private long fStopTimestamp = -1;
	private long fStopAfterMillisec = -1;
	private boolean fStopOnClick = false;
	private long fBlinkDuration = -1;
	private int fEventStorage = 1;
	private int fEventVisibility = 0;

	private Annotation(int annotationID, int cameraID, String text) {
		fAnnotationID = annotationID;
		fCameraID = cameraID;
		fText = text;
	}

	public static Annotation createVideoStreamAnnotationforStart(int annotationID, int cameraID, String text) {
		return new Annotation(annotationID, cameraID, text);
	}

	/** A stop needs only the annotation's id; camera and text are not known. */
	public static Annotation createVideoStreamAnnotationForStop(int annotationID) {
		Annotation annotation = new Annotation(annotationID, 0, "");
		annotation.setAction(0);
		return annotation;
	}

	public void setAction(int action) {
		fAction = action;
	}

	public int getAction() {
		return fAction;
	}

	public int getAnnotationID() {
		return fAnnotationID;
	}

	public int getCameraID() {
		return fCameraID;
	}

	public String getText() {
		return fText;
	}

	public int getDestination() {
		return fDestination;
	}

	public String getDestinationAsString() {
		return Integer.toString(fDestination);
	}

	public Color getForegroundColor() {
		return fForegroundColor;
	}

	public Color getBackgroundColor() {
		return fBackgroundColor;
	}

	/** @return the colour as #RRGGBB */
	public String getColorAsString(Color color) {
		return String.format("#%06X", color.getRGB() & 0xFFFFFF);
	}

	public Font getFont() {
		return fFont;
	}

	public int getAlignment() {
		return fAlignment;
	}

	public String getAlignmentAsString() {
		return Integer.toString(fAlignment);
	}

	public int getMargin() {
		return fMargin;
	}

	public boolean isWrapping() {
		return fWrapping;
	}

	public long getStartTimestamp() {
		return fStartTimestamp;
	}

	public long getStopTimestamp() {
		return fStopTimestamp;
	}

	public long getStopAfterMillisec() {
		return fStopAfterMillisec;
	}

	public boolean isStopOnClick() {
		return fStopOnClick;
	}

	public long getBlinkDuration() {
		return fBlinkDuration;
	}

	public int getEventStorage() {
		return fEventStorage;
	}

	public int getEventVisibility() {
		return fEventVisibility;
	}
}
