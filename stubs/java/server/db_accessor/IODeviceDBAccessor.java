package server.db_accessor;

/** STAND-IN: the in-memory table of IODevice items (see {@link TableDBAccessor}). */
public class IODeviceDBAccessor extends TableDBAccessor {
}
