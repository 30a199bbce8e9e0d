package melletra.nornera.snap.api;

import java.util.List;

/**
 * This object is used to describe a live event stream, to be used with an open request.
 * A live event stream is instantiated by providing a <code>LiveEventStreamDescriptor</code> instance
 * to the <code>open</code> method of the <code>SnapProtocol</code> interface. The client
 * MUST provide an instance implementing the <code>ChannelListener</code> interface, receiving
 * cannel data from the stream describer through that object.
 * 
 * In the constructor the client application specifies the type of the stream to receive.
 * 
 * Instance of this class should not be instantiated by the client, only processed and produced by it.
 *
 */
public class LiveEventStreamDescriptor extends StreamDescriptor{

	private String fEventType;
	/**
	 * A raw List, so the element type of the filters is not enforced.
	 */
	private List fPropertyFilters;
	
    /**
     * Creates a new <code>LiveEventStreamDescriptor</code> instance with attaching a listener.
     * 
     * @param eventType event type the stream is subscribed to
     * @param propertyFilters a set of filter conditions
     * @param listener listener receiving the channel data
     */
    public LiveEventStreamDescriptor(String eventType, List propertyFilters, ChannelListener listener) {
        // Passes the listener to StreamDescriptor.
        super(listener);
        fEventType = eventType;
        fPropertyFilters = propertyFilters;
    }
    
    /**
     * Creates a new <code>LiveEventStreamDescriptor</code> instance.
     * 
     * @param eventType event type the stream is subscribed to
     * @param propertyFilters a set of filter conditions
     */
    public LiveEventStreamDescriptor(String eventType, List propertyFilters) {
        // No listener is passed here; the implicit super() call runs instead.
        fEventType = eventType;
        fPropertyFilters = propertyFilters;
    }

    /**
     * Gets the event type of this stream.
     *  
     * @return The event type of this stream.
     */
    public String getEventType()  {
    	return fEventType;
    }
    
    /**
     * Gets the property filter list. A list of properties and their
     * values which are required to pass the filter for the specific type.
     * 
     * @return The list of filter elements
     */
    public List getPropertyFilters() {
    	return fPropertyFilters;
    }
}
