package melletra.nornera.snap.api;

import java.util.List;

/**
 * A list of licence plates as the server keeps it: ID, name, whether separators are ignored when
 * plates are compared, the tolerated number of differing characters, and the plates. Any field
 * but the ID may be null (not set).
 */
public class LicensePlateList {
    protected int fID;
    protected String fName = null;
    protected Boolean fIgnoreSeparators = null;
    protected Integer fTolerance = null;
    protected List<String> fLicensePlates = null;

    public int getID() {
        return fID;
    }

    public void setID(int id) {
        fID = id;
    }

    public String getName() {
        return fName;
    }

    public void setName(String name) {
        fName = name;
    }

    public Boolean getIgnoreSeparators() {
        return fIgnoreSeparators;
    }

    public void setIgnoreSeparators(Boolean ignoreSeparators) {
        fIgnoreSeparators = ignoreSeparators;
    }

    public Integer getTolerance() {
        return fTolerance;
    }

    public void setTolerance(Integer tolerance) {
        fTolerance = tolerance;
    }

    public List<String> getLicensePlates() {
        return fLicensePlates;
    }

    public void setLicensePlates(List<String> licensePlates) {
        fLicensePlates = licensePlates;
    }
}
