package common.utils;

/**
 * Mapping of custom event names to their ids; the host program sets it through Core.setCustomEventMappingCache().
 * No member is used by the code in this repository.
 */
public class CustomEventMappingCache {
}
