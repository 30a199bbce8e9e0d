package server.db_accessor;

/** STAND-IN: the in-memory table of EntityMapping items (see {@link TableDBAccessor}). */
public class EntityMappingDBAccessor extends TableDBAccessor {
}
