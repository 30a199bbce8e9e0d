/*
 * An event delivered on a channel; as a ChannelObject it is also a type Channel.getNext can
 * return. It keeps a millisecond stamp and a date-time string side by side without converting one
 * into the other, and getProperties returns its raw Vector directly.
 */
package melletra.nornera.snap.api;

import java.util.Vector;

import melletra.nornera.snap.common.ChannelObject;

public class Event extends ChannelObject
{
    protected String fEventType;
    protected int fEventID;
    protected long fMillisStamp;
    protected String fDateTimeStamp;
    protected Vector fProperties;
    protected String fEventText;

    protected Event()
    {
    }

    public String getEventType()
    {
        return fEventType;
    }

    public int getEventID()
    {
        return fEventID;
    }

    public long getMillisStamp()
    {
        return fMillisStamp;
    }

    public String getDateTimeStamp()
    {
        return fDateTimeStamp;
    }

    public Vector getProperties()
    {
        return fProperties;
    }

    public String getEventText()
    {
        return fEventText;
    }
}
