package melletra.nornera.snap.api;

/**
 * Class, describing current information about a SNAP user.
 */
 
public class UserDetails {
    /**
     * Fields are protected and have no setters, so only subclasses or code in this package fill
     * them.
     */
    protected String fName = null;
    protected String fLoginName = null;
    /** Unique user ID (unsigned int).<br> */
    protected int fUserID;
    protected int fGroupID;
    /** Id of the default stored language. Currently only 0=English is supported.<br> */
    protected int fDefaultLanguage;
    protected String fEmailAddress = null;
    protected int fMaxBandWidth;
    protected int fPTZPriority;
    protected int fPTZMaxUseTime;
    protected int fPTZInactivityTimeout;

    /**
     * The users's login name.
     * @return The user's authentication name.
     */
    public String getLoginName() {
        return fLoginName;
    }

    public String getName() {
        return fName;
    }

    /**
     * The ID is unsigned but held in a signed int, so 3000000000 comes back as -1294967296.
     */
    public int getUserID() {
        return fUserID;
    }


    /**
     * The group the user is associated with. Group-ID are contained in the session descriptor and resolved by the source program.
     * @return The group-ID of the user.
     */
    public int getGroupID() {
        return fGroupID;
    }

    /**
     * Id of the default stored language. Currently only 0=English is supported.
     * @return A language ID used when storing text-resources.
     */
    public int getDefaultLanguage() {
        return fDefaultLanguage;
    }

    /**
     * The user's email-address.
     * @return email
     */
    public String getEmailAddress() {
        return fEmailAddress;
    }

    /**
     * Maximum bandwidth granted to this user. 0=unlimited.
     * @return The maximum byte-rate for the bandwidth-usage.
     */
    public int getMaxBandWidth() {
        // 0 means unlimited, so check for 0 before using the value as a limit.
        return fMaxBandWidth;
    }

    /**
     * Priority of the ptz control of this user.
     * @return The priority of the ptz control.
     */
    public int getPTZPriority() {
        // The value is returned as stored. No range is enforced here.
        return fPTZPriority;
    }

    /**
     * Stored value of the maximum usage time of a ptz control.
     * @return Usage time limits of user specific PTZ control session's.
     */
    public int getPTZMaxUseTime() {
        return fPTZMaxUseTime;
    }

    /**
     * Idle time before this user gives up its active PTZ control, zero means infinite.
     * @return Time interval for activating the ptz control.
     */
    public int getPTZInactivityTimeout() {
        return fPTZInactivityTimeout;
    }

}
