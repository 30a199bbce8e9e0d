/*
 * Writable Event that ChannelReader fills from an Event element before passing it to listeners.
 * Each setter stores its argument unchanged into the base class field.
 */
package melletra.nornera.snap.common;

import java.util.Vector;

import melletra.nornera.snap.api.Event;

public class EventImpl extends Event {
	
	public void setEventType(String id)
	{
		fEventType = id;
	}

	public void setEventID(int id)
	{
		fEventID = id;
	}

	public void setMillisStamp(long ms)
	{
		fMillisStamp = ms;
	}	

	public void setDateTimeStamp(String stamp)
	{
		fDateTimeStamp = stamp;
	}

	public void setProperties(Vector props)
	{
		fProperties = props;
	}
	
	public void setEventText(String text)
	{
		fEventText = text;
	}
}
