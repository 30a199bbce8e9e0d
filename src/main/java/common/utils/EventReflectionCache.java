package common.utils;

/**
 * Cache of the reflective look-ups on event classes; created by Core.initialize and handed out by Core.getEventReflectionCache().
 * No member is used by the code in this repository.
 */
public class EventReflectionCache {
}
