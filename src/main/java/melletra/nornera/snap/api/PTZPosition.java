package melletra.nornera.snap.api;

/**
 *  Represents a PTZPreset of a moveable camera and contains all information to preposition a camera.
 *
 */
public class PTZPosition {
	
    /**
     * The EntityID of the entity which has this PTZPresets described
     */
    private int fEntityID;
    /**
     * The id of this PresetPosition
     */
	private int fPresetPosID;
    /**
     * The name of this Preset. This value is unique for an entity.
     */
	private String fName;
    /**
     * Comment which explain the Preset a bit further.
     */
	private String fComment;
    /** 
     * The pan value
     */
	private int fPan;
    /**
     * The tilt value
     */
	private int fTilt;
    /**
     * The zoom value
     */
	private int fZoom;
	
	/**
	 * Parameter order is pan, tilt, zoom. Values are stored without range checks.
	 */
	public PTZPosition(int entityID,int presetPosID,String name,String comment,int pan,int tilt,int zoom) {
		this.fEntityID = entityID;
		this.fPresetPosID = presetPosID;
		this.fName = name;
		this.fComment = comment;
		this.fPan = pan;
		this.fTilt = tilt;
		this.fZoom = zoom;	}
	
	/**
	 * The id of the entity the preset relates to
	 * @return
	 */
	public int getEntityID() {
		return fEntityID;
	}
	/**
	 * The id of this PresetPosition
	 * @return
	 */
	public int getPresetPosID() {
		return fPresetPosID;
	}
	/**
	 * The name of the preset, this value is unique for an entity.
	 * @return
	 */
	public String getName() {
		return fName;
	}
	/**
	 * Comment which explains the preset further.
	 * @return
	 */
	public String getComment() {
		return fComment;
	}
    /**
     * The pan value to setup
     * @return
     */
    public int getPan() {
		return fPan;
	}
    /**
     * The tilt value to setup
     * @return
     */
	public int getTilt() {
		return fTilt;
	}
    /**
     * The zoom value to setup
     * @return
     */
	public int getZoom() {
		return fZoom;
	}

}
