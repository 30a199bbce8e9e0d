/*
 * Describes an archived event query by adding a maximum event count, a search direction and a time
 * filter to the event type and property filters passed to LiveEventStreamDescriptor. Values are
 * fixed at construction and only read back through the getters.
 */
package melletra.nornera.snap.api;

import java.util.List;

import melletra.nornera.snap.common.TimeFilter;

public class ArchiveEventStreamDescriptor extends LiveEventStreamDescriptor
{
    private int fMaxEvents;
    private boolean fBackward;
    private TimeFilter fTimeFilter;

    public ArchiveEventStreamDescriptor(String eventType, List propertyFilters,int maxEvents, boolean backward, 
                                  TimeFilter timeFilter, ChannelListener channelListener)
    {
        super(eventType, propertyFilters, channelListener);
        fMaxEvents = maxEvents;
        fBackward = backward;
        fTimeFilter = timeFilter;
    }

    /**
     * Unlike the constructor above, passes no listener to the superclass;
     * Channel.startStreamAssync falls back to the channel's own listener when a descriptor reports
     * none.
     */
    public ArchiveEventStreamDescriptor(String eventType, List propertyFilters,int maxEvents, boolean backward, 
                                  TimeFilter timeFilter)
    {
        super(eventType, propertyFilters);
        fMaxEvents = maxEvents;
        fBackward = backward;
        fTimeFilter = timeFilter;
    }

    public int getMaxEvents()
    {
        return fMaxEvents;
    }

    public boolean getBackward()
    {
        return fBackward;
    }

    public TimeFilter getTimeFilter()
    {
        return fTimeFilter;
    }
}
