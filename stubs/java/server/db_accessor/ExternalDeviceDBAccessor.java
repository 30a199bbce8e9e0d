package server.db_accessor;

/** STAND-IN: the in-memory table of ExternalDevice items (see {@link TableDBAccessor}). */
public class ExternalDeviceDBAccessor extends TableDBAccessor {
}
