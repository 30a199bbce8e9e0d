package server.db_accessor;

/** STAND-IN: the in-memory table of Configuration items (see {@link TableDBAccessor}). */
public class ConfigurationDBAccessor extends TableDBAccessor {
}
