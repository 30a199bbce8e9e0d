package server.db_accessor;

/** STAND-IN: the in-memory table of IDMapping items (see {@link TableDBAccessor}). */
public class IDMappingDBAccessor extends TableDBAccessor {
}
