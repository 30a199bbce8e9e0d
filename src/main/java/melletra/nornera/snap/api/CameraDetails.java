/*
 * Holds descriptive data about one camera: type, address, time zone shortcut, supported and
 * default resolutions, default quality and codec support flags. Because the constructor and fields
 * are protected, only subclasses or classes in this package can create and fill instances. Every
 * public method just returns a field, so an unset field reads as null or false.
 */
package melletra.nornera.snap.api;

public class CameraDetails
{
    protected String fCameraType;
    protected String fAddress;
    protected String fTimeZoneShortcut;
    protected String[] fSupportedResolutions;
    protected boolean fSupportsMJPEG;
    protected boolean fSupportsMPEG4;
    protected boolean fSupportsH264;
    protected boolean fSupportsMxPEG;
    protected boolean fSupportsMultipleMJPEGStreamQuality;
    protected String fDefaultResolution;
    protected String fDefaultQuality;

    protected CameraDetails()
    {
    }
    
    public String getCameraType()
    {
        return fCameraType;
    }

    public String getAddress()
    {
        return fAddress;
    }

    public String getTimeZoneShortcut()
    {
        return fTimeZoneShortcut;
    }
    
    /**
     * Returns the stored array itself, so changes a caller makes to its elements are seen by every
     * later caller.
     */
    public String[] getSupportedResolutions()
    {
        return fSupportedResolutions;
    }

    public boolean supportsMJPEG()
    {
        return fSupportsMJPEG;
    }

    public boolean supportsMPEG4()
    {
        return fSupportsMPEG4;
    }

    public boolean supportsH264()
    {
        return fSupportsH264;
    }

    public boolean supportsMxPEG()
    {
        return fSupportsMxPEG;
    }

    public boolean supportsMultipleMJPEGStreamQuality()
    {
        return fSupportsMultipleMJPEGStreamQuality;
    }

    public String getDefaultResolution()
    {
        return fDefaultResolution;
    }

    public String getDefaultQuality()
    {
        return fDefaultQuality;
    }
}
