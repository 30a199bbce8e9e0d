package melletra.nornera.snap.api.view;

import java.awt.Color;

/**
 * ViewPortTitle
 */
public class ViewPortTitle {
	/**
	 * Possible position for ViewPort title within viewport for the view
	 */
	public enum Position {
		TOP,
		BOTTOM,
		OFF
	}
	
	/**
	 * Numeric fields use -1 for not set and the others use null; toString prints null colors and
	 * position as "N/A".
	 */
	private String fText = null;
	private Color fFgColor = null;
	private Color fBgColor = null;
	private int fHeight = -1;
	private Position fPosition = null;
	private int fTransparency = -1;

	public ViewPortTitle() {	
	}

	/**
	 * @return value of text
	 */
	public String getText() {
		return fText;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		fText = text;
	}

	/**
	 * @return value of foreground color
	 */
	public Color getFgColor() {
		return fFgColor;
	}

	/**
	 * @param fgColor the foreground Color to set
	 */
	public void setFgColor(Color fgColor) {
		fFgColor = fgColor;
	}

	/**
	 * @return value of background color
	 */
	public Color getBgColor() {
		return fBgColor;
	}

	/**
	 * @param bgColor the background color to set
	 */
	public void setBgColor(Color bgColor) {
		fBgColor = bgColor;
	}

	/**
	 * @return value of height
	 */
	public int getHeight() {
		return fHeight;
	}

	/**
	 * @param height the height to set
	 */
	public void setHeight(int height) {
		fHeight = height;
	}

	/**
	 * @return value of position
	 */
	public Position getPosition() {
		return fPosition;
	}

	/**
	 * @param position the position to set
	 */
	public void setPosition(Position position) {
		fPosition = position;
	}

	/**
	 * @return value of transparency
	 */
	public int getTransparency() {
		return fTransparency;
	}

	/**
	 * @param transparency the transparency to set
	 */
	public void setTransparency(int transparency) {
		fTransparency = transparency;
	}
	
	/**
	 * Updates the alpha of the background color from the transparency value
	 */
	public void updateColor() {
		int r=fBgColor.getRed();
		int g=fBgColor.getGreen();
		int b=fBgColor.getBlue();
		if (fTransparency < 0) {
			return;
		}
		int tr = 255*Math.min(fTransparency, 1);
		fBgColor = new Color(r,g,b,tr);
	}
	
	public String toString() {
		return "Title, text: " + fText + " h: " + fHeight + ", bg: " + colorToHex(fBgColor) + ", fg: " + colorToHex(fFgColor) + ", pos: " + (fPosition!=null?fPosition.toString():"N/A") + ", transp: " + fTransparency;
	}

	/**
	 * Alpha is masked off, so the result shows only the RGB part: "#rrggbb" padded to six digits,
	 * or "N/A".
	 */
	private String colorToHex(Color color) {
		String colorstr;
		if (color == null) {
			colorstr = "N/A";
		} else {
			colorstr = Integer.toHexString(color.getRGB() & 0xffffff);
			while (colorstr.length() < 6) {
				colorstr = "0" + colorstr;
			}
			colorstr = "#" + colorstr;
		}
		return colorstr;
	}
}
