package melletra.nornera.snap.api.view;

import java.awt.Color;

/**
 * Grid of a view which is used to layout viewport elements
 */
public class Grid {
	/**
	 * A value of -1 in columns, rows or gap means not set; a null gap color prints as "N/A".
	 */
	private int fColumns = -1;
	private int fRows = -1;
	private int fGap = -1;
	private Color fGapColor = null;

	public Grid() {
	}

	/**
	 * @return value of columns
	 */
	public int getColumns() {
		return fColumns;
	}

	/**
	 * @param columns the columns to set
	 */
	public void setColumns(int columns) {
		fColumns = columns;
	}

	/**
	 * @return value of rows
	 */
	public int getRows() {
		return fRows;
	}

	/**
	 * @param rows the rows to set
	 */
	public void setRows(int rows) {
		fRows = rows;
	}

	/**
	 * @return value of gap
	 */
	public int getGap() {
		return fGap;
	}

	/**
	 * @param gap the gap to set
	 */
	public void setGap(int gap) {
		fGap = gap;
	}

	/**
	 * @return value of gapColor
	 */
	public Color getGapColor() {
		return fGapColor;
	}

	/**
	 * @param gapColor the gapColor to set
	 */
	public void setGapColor(Color gapColor) {
		fGapColor = gapColor;
	}

	public String toString() {
		return "Grid, cols: " + fColumns + ", rows: " + fRows + ", gap: " + fGap + ", color: " + colorToHex(fGapColor);
	}

	/**
	 * The mask drops alpha, and the loop pads to six hex digits. For example, green (0,128,0)
	 * gives "8000", which becomes "#008000".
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
