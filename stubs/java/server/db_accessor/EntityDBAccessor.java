package server.db_accessor;

/** STAND-IN: the in-memory table of Entity items (see {@link TableDBAccessor}). */
public class EntityDBAccessor extends TableDBAccessor {
}
