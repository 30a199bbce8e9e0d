/*
 * A TimeFilter whose start, end and duration are kept as the strings given. Nothing here parses
 * them or checks that they agree, so any mix of values, including nulls, is accepted.
 */
package melletra.nornera.snap.api;

import melletra.nornera.snap.common.TimeFilter;

public class DateTimeFilter extends TimeFilter
{
    private String fStartDateTime;
    private String fEndDateTime;
    private String fDuration;

    public DateTimeFilter(String startDateTime, String endDateTime, String duration)
    {
        fStartDateTime = startDateTime;
        fEndDateTime = endDateTime;
        fDuration = duration;
    }

    public String getStartDateTime()
    {
        return fStartDateTime;
    }

    public String getEndDateTime()
    {
        return fEndDateTime;
    }

    public String getDuration()
    {
        return fDuration;
    }
}
