package server.db_accessor;

/** STAND-IN: the in-memory table of Host items (see {@link TableDBAccessor}). */
public class HostDBAccessor extends TableDBAccessor {
}
