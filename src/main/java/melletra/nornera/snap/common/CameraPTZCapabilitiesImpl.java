package melletra.nornera.snap.common;

import melletra.nornera.snap.api.CameraPTZCapabilities;

/**
 * This class provides information about specific PTZ capabilities.<br>
 * It shows which features are supported by the current PTZ device and which ones are not.
 */
public class CameraPTZCapabilitiesImpl extends CameraPTZCapabilities {

    /**
     * Default constructor, sets all capabilities to false
     *
     */
    public CameraPTZCapabilitiesImpl() {
    }

    /**
     * 
     * @param pt if set to true set both support pan and tilt and support relative move
     * @param zoom supports zoom
     * @param directPT if set to true, support center point move
     * @param continousPTZ supports continuous move
     * @param presetPositions support preset positions 
     */
    public CameraPTZCapabilitiesImpl(boolean pt, boolean zoom, boolean directPT, boolean continousPTZ, boolean presetPositions) {
    	// Pan support, which this constructor enables only through pt, gates both center point
    	// move and preset positions. Absolute move and query position are not touched here.
    	if (pt) {
            fSupportsPan = true;
            fSupportsTilt = true;
    		fSupportsRelativeMove = true; 
    	}
        fSupportsZoom = zoom;
        // This relies on pan being assigned above first; reordering these lines would change the
        // result.
        fSupportsCenterPointMove = fSupportsPan && directPT;
        fSupportsContinuousMove = continousPTZ;        
        fSupportsPresetPositions = fSupportsPan && presetPositions;	
    }

    /**
     * @param value the fSupportsPan to set
     */
    public void setSupportsPan(boolean value) {
        this.fSupportsPan = value;
    }

    /**
     * @param value the fSupportsTilt to set
     */
    public void setSupportsTilt(boolean value) {
        this.fSupportsTilt = value;
    }

    /**
     * @param value the fSupportsZoom to set
     */
    public void setSupportsZoom(boolean value) {
        this.fSupportsZoom = value;
    }

    /**
     * @param value the fSupportsCenterPointMove to set
     */
    public void setSupportsCenterPointMove(boolean value) {
        this.fSupportsCenterPointMove = value;
    }

    /**
     * @param value the fSupportsContinuousMove to set
     */
    public void setSupportsContinuousMove(boolean value) {
        this.fSupportsContinuousMove = value;
    }
    
    /**
     * @param value the fSupportsRelativeMove to set
     */
    public void setSupportsRelativeMove(boolean value) {
        this.fSupportsRelativeMove = value;
    }
    
    /**
     * @param value the fSupportsAbsoluteMove to set
     */
    public void setSupportsAbsoluteMove(boolean value) {
        this.fSupportsAbsoluteMove = value;
    }
    
    /**
     * @param value the fSupportsQueryPosition to set
     */
    public void setSupportsQueryPosition(boolean value) {
        this.fSupportsQueryPosition = value;
    }

    /**
     * @param value the fSupportsPresetPositions to set
     */
    public void setSupportsPresetPositions(boolean value) {
        this.fSupportsPresetPositions = value;
    }
}
