package common.utils;

/**
 * Pool of the event classes that the rule engine instantiates; created by Core.initialize and handed out by Core.getEventClassPool().
 * No member is used by the code in this repository.
 */
public class EventClassPool {
}
