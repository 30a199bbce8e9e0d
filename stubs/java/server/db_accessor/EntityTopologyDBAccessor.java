package server.db_accessor;

/** STAND-IN: the in-memory table of EntityTopology items (see {@link TableDBAccessor}). */
public class EntityTopologyDBAccessor extends TableDBAccessor {
}
