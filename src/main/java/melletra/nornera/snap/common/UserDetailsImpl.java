/*
 * Mutable subclass of UserDetails whose setters write each value straight into the inherited field
 * without checks, so a parser can fill in name, login, IDs, language, email, bandwidth and PTZ
 * settings one at a time.
 */
package melletra.nornera.snap.common;

import melletra.nornera.snap.api.UserDetails;

public class UserDetailsImpl extends UserDetails {

    public void setName(String name) {
        this.fName = name;
    }

    public void setLoginName(String loginName) {
        fLoginName = loginName;
    }

    public void setUserID(int userID) {
        fUserID = userID;
    }

    public void setGroupID(int groupID) {
        fGroupID = groupID;
    }

    public void setDefaultLanguage(int defaultLanguage) {
        fDefaultLanguage = defaultLanguage;
    }

    public void setEmailAddress(String emailAddress) {
        fEmailAddress = emailAddress;
    }

    public void setMaxBandWidth(int maxBandWidth) {
        fMaxBandWidth = maxBandWidth;
    }

    /**
     * PTZ values are stored exactly as given; no range is enforced here.
     */
    public void setPTZPriority(int priority) {
        fPTZPriority = priority;
    }

    public void setPTZMaxUseTime(int maxUseTime) {
        fPTZMaxUseTime = maxUseTime;
    }

    public void setPTZInactivityTimeout(int inactivityTimeout) {
        fPTZInactivityTimeout = inactivityTimeout;
    }
}
