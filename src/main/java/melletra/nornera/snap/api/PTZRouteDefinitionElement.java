package melletra.nornera.snap.api;

/**
 * Represents a definitionelement of one or more routes. The PTZDefintion describes routes using these elements.
 * The PTZRouteDefinitionElement describes a preset, which has to be called due its sequence number referring to
 * a specific route. So an route is always an unorderd list of PTZRouteDefinitionElement's.
 * 
 * 
 */
public class PTZRouteDefinitionElement {
	
    /**
     * The EntityID of the entity which owns the described route.
     */
	private int fEntityID;
    /**
     * The RouteID of the route.
     */
	private int fRouteID;
    /**
     * The Preset which has to be called for this definitionelement.
     */
	private int fPresetPosID;
    /**
     * The time in ms, which is refering to the time the camera has to stay on the Preset.
     */
	private int fStayOnTargetTime;
    /**
     * The time in ms, which is refering to the time the camera needs to move to the Preset.
     */
	private int fMoveToTargetTime;
    /**
     * The sequencenumber of this definitionelement within a route.
     */
	private int fSequence;
	
	/**
	 * Parameter order is stay before move, both in milliseconds. Swapping them changes how long
	 * the camera stays at the preset.
	 */
	public PTZRouteDefinitionElement(int entityID,int routeID,int prePosID,int stay, int move,int seq) {
		this.fEntityID = entityID;
		this.fRouteID = routeID;
		this.fPresetPosID = prePosID;
		this.fStayOnTargetTime = stay;
		this.fMoveToTargetTime = move;
		this.fSequence = seq;
	}

	/**
	 *The id of the entity which owns the route containing this definitionelement.
	 */
	public int getEntityID() {
		return fEntityID;
	}

	/**
	 * The entity has this specific route.
	 * This id is needed to refer to a route the definiton element is belonging to.
	 */
	public int getRouteID() {
		return fRouteID;
	}

	/**
	 * The preposition id which has to be assigned.
	 * @return
	 */
	public int getPresetPosID() {
		return fPresetPosID;
	}

	/**
	 * Describes the time to stay on the current setup
     *
	 * @return
	 */
	public int getStayOnTargetTime() {
		return fStayOnTargetTime;
	}

	/**
	 * The estimated time the camera will spend to reach the juist target position
     *
	 * @return
	 */
	public int getMoveToTargetTime() {
		return fMoveToTargetTime;
	}

	/**
	 * The description of the order, this definitionelement has to be processed.
	 *
	 * @return
	 */
	public int getSequence() {
		// Elements are stored unordered, so callers must sort by this value to get the route
		// order.
		return fSequence;
	}

}
