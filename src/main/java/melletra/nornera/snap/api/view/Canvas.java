package melletra.nornera.snap.api.view;

import java.awt.Color;

/**
 * Canvas of a view.
 * Contains size and background info
 */
public class Canvas {
	/**
	 * Width and height start at -1 to mark them as not set; toString prints them as -1 in that
	 * case.
	 */
	private int fWidth = -1;
	private int fHeight = -1;	
	private Color fBgColor = null;
			
	public Canvas() {
	}
		/**
	 * @return value of width
	 */
	public int getWidth() {
		return fWidth;
	}

	/**
	 * @param width the width to set
	 */
	public void setWidth(int width) {
		fWidth = width;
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
	 * @return value of bgColor
	 */
	public Color getBgColor() {
		return fBgColor;
	}

	/**
	 * @param bgColor the bgColor to set
	 */
	public void setBgColor(Color bgColor) {
		fBgColor = bgColor;
	}

	public String toString() {
		return "Canvas, width: " + fWidth + ", height: " + fHeight + ", color: " + colorToHex(fBgColor);
	}
	
	/**
	 * Formats the color as "#rrggbb", with alpha dropped and the value padded to six digits, or
	 * "N/A" for null. For example, blue (0,0,255) gives "ff", which is padded to "#0000ff".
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
