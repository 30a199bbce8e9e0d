package server.db_accessor;

/** STAND-IN: the in-memory table of Camera items (see {@link TableDBAccessor}). */
public class CameraDBAccessor extends TableDBAccessor {
}
