package melletra.nornera.snap.api;

/**
 * A named, typed value, sent as EventProperty or ActionProperty (Name, Value, Type) with an event
 * or an action.
 */
public class Property {
    protected String fName = null;
    protected String fValue = null;
    protected String fType = null;

    public String getName() {
        return fName;
    }

    public void setName(String name) {
        fName = name;
    }

    public String getValue() {
        return fValue;
    }

    public void setValue(String value) {
        fValue = value;
    }

    /** The type name, for example "String". */
    public String getType() {
        return fType;
    }

    public void setType(String type) {
        fType = type;
    }

    @Override
    public String toString() {
        return fName + "=" + fValue + " (" + fType + ")";
    }
}
