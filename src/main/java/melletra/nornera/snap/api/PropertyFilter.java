/*
 * Holds a property name and a value pattern, fixed by the constructor and only read afterwards;
 * either may be null.
 */
package melletra.nornera.snap.api;

public class PropertyFilter {
    private String fPropertyName = null;
    private String fValuePattern = null;

    public PropertyFilter(String name, String pattern) {
        fPropertyName = name;
        fValuePattern = pattern;
    }

    public String getPropertyName() {
        return fPropertyName;
    }

    public String getValuePattern() {
        return fValuePattern;
    }
}
