/*
 * Reports which pan, tilt and zoom axes and which kinds of movement a camera supports, with each
 * getter returning one flag. No constructor is declared, so the default one leaves all flags false
 * until subclass or same-package code sets them.
 */
package melletra.nornera.snap.api;

public class CameraPTZCapabilities
{
    protected boolean fSupportsPan;
    protected boolean fSupportsTilt;
    protected boolean fSupportsZoom;

    /**
     * Kinds of movement and position handling, kept apart from the axis flags above. Nothing here
     * ties the two groups together, so a move flag may be true while every axis flag is false.
     */
    protected boolean fSupportsCenterPointMove;
    protected boolean fSupportsContinuousMove;
    protected boolean fSupportsRelativeMove;
    protected boolean fSupportsAbsoluteMove;
    protected boolean fSupportsQueryPosition;
    protected boolean fSupportsPresetPositions;

    public boolean supportsPan()
    {
        return fSupportsPan;
    }

    public boolean supportsTilt()
    {
        return fSupportsTilt;
    }

    public boolean supportsZoom()
    {
        return fSupportsZoom;
    }

    public boolean supportsCenterPointMove()
    {
        return fSupportsCenterPointMove;
    }

    public boolean supportsContinuousMove()
    {
        return fSupportsContinuousMove;
    }

    public boolean supportsRelativeMove()
    {
        return fSupportsRelativeMove;
    }

    public boolean supportsAbsoluteMove()
    {
        return fSupportsAbsoluteMove;
    }

    public boolean supportsQueryPosition()
    {
        return fSupportsQueryPosition;
    }

    public boolean supportsPresetPositions()
    {
        return fSupportsPresetPositions;
    }
}
