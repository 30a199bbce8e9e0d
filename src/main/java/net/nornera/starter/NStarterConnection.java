/*
 * Holds the settings for one connection to a host (host, user, password, secure flag, an
 * alternative config string and an alternative notification flag) and converts them to and from
 * one comma-separated string. Both constructors end by calling checkConnection, which puts in
 * defaults for a blank host or user. serialize writes the six fields in the fixed order host,
 * user, password, secure flag, alternative config, notification flag, and deserialize reads them
 * back in that order. The setters change fields directly and do not rerun the defaults.
 */
package net.nornera.starter;

import java.net.InetAddress;

/**
 * Starter connection class.
 */
public class NStarterConnection {
    private String fHost = "";
    private boolean fUseSecureConnection;
    private String fUser = ""; //$NON-NLS-1$
    private String fPasswd = ""; //$NON-NLS-1$
    private String fAlternativeConfig = ""; //$NON-NLS-1$
    private boolean fAlternativeNotification;

    public NStarterConnection(String host, boolean useSecureConnection, String user, String passwd, String altConfig, boolean altNotification) {
        fHost = host;
        fUseSecureConnection = useSecureConnection;
        fUser = user;
        fPasswd = passwd;
        fAlternativeConfig = altConfig;
        fAlternativeNotification = altNotification;
        // Runs after all fields are assigned, so a blank host or user passed in is replaced rather
        // than kept.
        checkConnection();
    }

    /**
     * Expects the format serialize produces; a null string gives local-host defaults instead of
     * throwing.
     */
    public NStarterConnection(String s) {
        deserialize(s);
        checkConnection();
    }

    /**
     * Blank means null or whitespace only, so a host of "  " is also replaced. If the local
     * address lookup throws, the host becomes "" and no exception leaves the constructor. A null
     * or whitespace-only password becomes "". The alternative config and flags are left as they
     * are.
     */
    private void checkConnection() {
        if (fHost == null || fHost.trim().length()==0) {
            try {
                fHost = InetAddress.getLocalHost().getHostAddress();
            } catch (Exception e) {
                fHost =""; //$NON-NLS-1$
            }
        }
        if (fUser == null || fUser.trim().length()==0) {
            fUser = "admin"; //$NON-NLS-1$
        }
        if (fPasswd == null || fPasswd.trim().length()==0) {
            fPasswd = ""; //$NON-NLS-1$
        }
    }

    public String getHost() {
        return fHost;
    }

    public void setHost(String host) {
        fHost = host;
    }

    public String getAlternativeConfig() {
        return fAlternativeConfig;
    }

    public void setAlternativeConfig(String config) {
        fAlternativeConfig = config;
    }

    public boolean isAlternativeNotification() {
        return fAlternativeNotification;
    }

    public void setAlternativeNotification(boolean notify) {
        fAlternativeNotification = notify;
    }

    public boolean isUseSecureConnection() {
        return fUseSecureConnection;
    }

    public void setUseSecureConnection(boolean useSecureConnection) {
        fUseSecureConnection = useSecureConnection;
    }

    public String getUser() {
        return fUser;
    }

    public void setUser(String user) {
        fUser = user;
    }

    public String getPasswd() {
        return fPasswd;
    }

    public void setPasswd(String passwd) {
        fPasswd = passwd;
    }

    /**
     * Fields are taken by position after splitting on commas, so field values must not contain
     * commas. Missing trailing fields get "" or false: for example, "h,u" gives host h, user u,
     * password "", secure false, config "", notification false. Only the config value is trimmed.
     */
    public void deserialize(String s) {
        if (s == null) {
            try {
                fHost = InetAddress.getLocalHost().getHostAddress();
            } catch (Exception e) {
                fHost =""; //$NON-NLS-1$
            }
            // The notification flag is not reset on this path, and the config becomes null here
            // rather than "".
            fUser = "admin"; //$NON-NLS-1$
            fPasswd = ""; //$NON-NLS-1$
            fUseSecureConnection = false;
            fAlternativeConfig = null;
        } else {
            String[] splittedStrings = s.split(","); //$NON-NLS-1$
            int index = 0;
            // Check host
            if (splittedStrings.length > index) {
                fHost = splittedStrings[index++];
            } else {
                fHost ="";  //$NON-NLS-1$
            }
            // Check user
            if (splittedStrings.length > index) {
                fUser = splittedStrings[index++];
            } else {
                fUser ="";  //$NON-NLS-1$
            }
            // Check password
            if (splittedStrings.length > index) {
                fPasswd = splittedStrings[index++];
            } else {
                fPasswd ="";  //$NON-NLS-1$
            }
            // Check use of secure connection
            if (splittedStrings.length > index) {
                // Boolean.parseBoolean returns true only for "true", ignoring case; any other
                // text, such as "yes", gives false.
                fUseSecureConnection = Boolean.parseBoolean(splittedStrings[index++]);
            } else {
                fUseSecureConnection = false;
            }
            // Check alternative config
            if (splittedStrings.length > index) {
                // Trimming turns the single space that serialize writes for an empty config back
                // into "".
                fAlternativeConfig = splittedStrings[index++].trim();
            } else {
                fAlternativeConfig ="";  //$NON-NLS-1$
            }
            // Check alternative notification
            if (splittedStrings.length > index) {
                fAlternativeNotification = Boolean.parseBoolean(splittedStrings[index++]);
            } else {
                fAlternativeNotification = false;
            }
        }
    }

    public String serialize() {
        return fHost + "," + fUser + "," + fPasswd + "," + Boolean.toString(fUseSecureConnection) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            + "," + (fAlternativeConfig != null && fAlternativeConfig.length() > 0 ? fAlternativeConfig : " ")  //$NON-NLS-1$ //$NON-NLS-2$
            + "," + Boolean.toString(fAlternativeNotification); //$NON-NLS-1$
    }

    @Override
    public String toString() {
        return fUser + "@" + fHost;
    }
}
