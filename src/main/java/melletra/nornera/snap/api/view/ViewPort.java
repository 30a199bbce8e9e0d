package melletra.nornera.snap.api.view;

/**
 * ViewPort within a view
 */
public class ViewPort {
	/**
	 * Different fill modes:
	 * <li>Letterbox is default and means that a fixed aspect ratio is selected, e.g. 4:3.</li>
	 * <li>Stretch stretches the frame texture to the full height and width of the viewport (aspect
	 * ratio might be changed)</li>
	 * <li>Crop keeps the aspect ratio and cuts away parts of the frame so it fills the available area</li>
	 */
	public enum FillMode {
		LETTERBOX,
		STRETCH,
		CROP
	}
	
	
	/**
	 * A value of -1 means not set. Fill mode and title stay null until assigned, and toString
	 * prints a null fill mode as "N/A".
	 */
	private int fEntityID = -1;
	private int fGridX = -1;
	private int fGridY = -1;
	private int fColumnSpan = -1;
	private int fRowSpan = -1;
	private FillMode fFillMode = null;
	private ViewPortTitle fTitle = null;

	public ViewPort() {
	}

	/**
	 * @return value of entityID
	 */
	public int getEntityID() {
		return fEntityID;
	}

	/**
	 * @param entityID the entityID to set
	 */
	public void setEntityID(int entityID) {
		fEntityID = entityID;
	}

	/**
	 * @return value of gridX
	 */
	public int getGridX() {
		return fGridX;
	}

	/**
	 * @param gridX the gridX to set
	 */
	public void setGridX(int gridX) {
		fGridX = gridX;
	}

	/**
	 * @return value of gridY
	 */
	public int getGridY() {
		return fGridY;
	}

	/**
	 * @param gridY the gridY to set
	 */
	public void setGridY(int gridY) {
		fGridY = gridY;
	}

	/**
	 * @return value of columnSpan
	 */
	public int getColumnSpan() {
		return fColumnSpan;
	}

	/**
	 * @param columnSpan the columnSpan to set
	 */
	public void setColumnSpan(int columnSpan) {
		fColumnSpan = columnSpan;
	}

	/**
	 * @return value of rowSpan
	 */
	public int getRowSpan() {
		return fRowSpan;
	}

	/**
	 * @param rowSpan the rowSpan to set
	 */
	public void setRowSpan(int rowSpan) {
		fRowSpan = rowSpan;
	}


	/**
	 * @return value of title
	 */
	public ViewPortTitle getTitle() {
		return fTitle;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(ViewPortTitle title) {
		fTitle = title;
	}
	
	/**
	 * @return value of fillMode
	 */
	public FillMode getFillMode() {
		return fFillMode;
	}

	/**
	 * @param fillMode the fillMode to set
	 */
	public void setFillMode(FillMode fillMode) {
		fFillMode = fillMode;
	}

	public String toString() {
		// The title is not part of this text, so two viewports that differ only in title print the
		// same.
		return "ViewPort, eid: " + fEntityID + ", x: " + fGridX + ", y: " + fGridY + ", colspan: " + fColumnSpan + " rowspan: " + fRowSpan + " fill: " + (fFillMode!=null?fFillMode.toString():"N/A");
	}

}
