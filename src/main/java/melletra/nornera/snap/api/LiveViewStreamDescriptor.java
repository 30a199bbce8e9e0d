package melletra.nornera.snap.api;

import java.util.List;

import melletra.nornera.snap.api.view.Canvas;
import melletra.nornera.snap.api.view.Grid;
import melletra.nornera.snap.api.view.ViewPort;

/**
 * This function is used to describe a live video stream, to be used with an open request.
 * A live view stream is instantiated by providing a <code>LiveViewStreamDescriptor</code> instance
 * to the <code>open</code> method of the <code>SnapProtocol</code> interface. The client
 * MUST provide an instance implementing the <code>FrameListener</code> interface, receiving
 * video frames from the stream describer through that object.
 * 
 * Instances of this class should not be instantiated by the client, only processed and produced by it.
 * 
 * In the constructor the client application specifies the view descriptor, composed of a view perspective,
 * the buffering/processing grid setup and the master layout that puts together the different video streams
 * to build the view.
 * 
 * @see LiveVideoStreamDescriptor
 *
 */
public class LiveViewStreamDescriptor extends StreamDescriptor{

	private float fFPS;
	private Canvas fCanvas;
	private Grid fGrid;
	/**
	 * Viewports may use different video sources.
	 */
	private List<ViewPort> fViewPorts;
	
	/**
	 * Creates a <code>LiveViewStreamDescriptor</code> from the arguments supplied from the complex view specification.
	 * 
	 * @param fps the desired frame rate, 
	 * @param canvas the complete size and general quality of the view
	 * @param grid the processing grid
	 * @param viewPorts the view port descriptors of the view
	 * @param listener Listener which reacts as soon as a frame reaches. <code>Frame</code> is the transfered class.
	 */
	public LiveViewStreamDescriptor(float fps, Canvas canvas, Grid grid, List<ViewPort> viewPorts, ChannelListener listener) {
	    // Always takes a listener, unlike the video and event descriptors, which have constructors
	    // without one.
	    super(listener);
		fFPS = fps;
		fCanvas = canvas;
		fGrid = grid;
		// The list is stored as passed, not copied, so later changes by the caller show through.
		fViewPorts = viewPorts;
	}
	
	/**
	 * Gets the desired frame rate specified for the stream.
	 * 
	 * @return frames per second
	 */
	public float getFPS()  {
		return fFPS;
	}
	
	/**
	 * Gets the canvas setting, that the view uses for adaptation purposes. The canvas incorporates 
	 * the total size at which the view has to be built up (typically 640 resolution, 480 resolution or similar) 
	 * and the initial quality (image quality specified as an int number, as supported by the SNAP server,
	 * which can mean JPEG quality as specified by the userdoc or another quality scale for other codecs
	 * according to the SNAP server media plugin's arrgement).
	 * 
	 * @return the canvas describing the resolution and basic quality of the complex view
	 */
	public Canvas getCanvas()  {
		// Carries the total view size and the starting quality.
		return fCanvas;
	}
	
	/**
	 * Gets the processing grid specified for the view. Grids are used to define the size of the buffering 
	 * grid elements. The grids MUST overlay each others, and they are not permitted to have intersections or holes.
	 * It has a main use with more than one viewports, where a static layout is inapriopriate. In this case
	 * the grid supplies the minimal element size at which we can operate.
	 * 
	 * @return the main buffering grid
	 */
	public Grid getGrid()  {
		// Grid elements must cover the view without overlapping each other or leaving holes.
		return fGrid;
	}
	
	/**
	 * Gets the list of <code>ViewPort</code> descriptors associated with the complex live view.
	 * View ports have to be described for each eye-separate display rectangle that is supposed to display 
	 * video information. View ports do not have to originate from the same video source.
	 * 
	 * @return the list of view port descriptors specified for the complex view
	 */
	public List<ViewPort> getViewPorts()  {
		return fViewPorts;
	}
}
