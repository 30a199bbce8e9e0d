package melletra.nornera.snap.api;

/**
 * Represents a route containing multiple PTZPositions of a specific entity.
 * 
 * 
 */
public class PTZRoute {
	
	private int fEntityID;
	private int fRouteID;
	private String fName;
	private String fComment;
	
	/**
	 * The name is unique only within one entity, so entityID is needed to identify a route.
	 */
	public PTZRoute(int entityID,int routeID,String name, String comment) {
		this.fEntityID = entityID;
		this.fRouteID = routeID;
		this.fName = name;
		this.fComment = comment;
	}
	
	/**
	 * The id of the entity which owns this route.
	 * @return
	 */
	public int getEntityID() {
		return fEntityID;
	}
	/**
	 * The id of the route.
	 * @return
	 */
	public int getRouteID() {
		return fRouteID;
	}
	/**
	 * The name of this route. This value is unique for an entity.
	 * @return
	 */
	public String getName() {
		return fName;
	}
	
	/**
	 * Comment which explains the route further.
	 * @return
	 */
	public String getComment() {
		return fComment;
	}

}
