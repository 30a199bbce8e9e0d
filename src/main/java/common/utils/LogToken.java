package common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Predefined tokens for easy logging
 */
public class LogToken {

    /**
     * Keyed by class simple name and built once from sTokens in the static block below.
     */
    private static Map<String, Token> fPredefinedTokens;

    /**
     * Tokens, which should replace class names.
     */
    static Token[] sTokens =
            {
                    new Token("MailSupervisor", "MailSPV", ""),
                    new Token("IncomingMailHandler", "IMH", ""),
                    new Token("MailInputQueueHandler", "IQH", ""),
                    new Token("ThreadSupervisor", "ThreadSPV", ""),
                    new Token("ActiveDirectoryGateway", "ADGWY", ""),
                    new Token("ActiveDirectoryMappings", "ADMappings", ""),

            };

    static
    {
        fPredefinedTokens = new HashMap<String, Token>();
        
        for (int i = 0; i < sTokens.length; i++)
        {
            // If a class name is listed twice, its last token wins.
            fPredefinedTokens.put(sTokens[i].getClassName(), sTokens[i]);
        }
    }

    /** Creates a token for the simple name of the given class */
    public static String getToken(Class clazz)
    {
        String name = clazz.getName();
        int pos;
        // Drops the package, so "common.utils.Logger" becomes "Logger". Nested classes keep the
        // "$" part, so "Logger$MemoryLogger" matches no token.
        if ((pos = name.lastIndexOf(".")) != -1)
        {
            name = name.substring(pos + 1);
        }
        return getToken(name);
    }

    /**
     * Returns the predefined token for the given name, or the name itself if none is defined.
     * name should be a classname (e.g. 'MailSupervisor').
     */
    public static String getToken(String name)
    {
        Token token = fPredefinedTokens.get(name);
        if (token!=null)
        {
            return token.getToken();
        }
        // Unknown names pass through unchanged, so callers always get a printable label.
        return name;
    }

    public static String getThreadIDToken(long id)
    {
        // For example, id 42 gives "TID(42)".
        return "TID(" + id + ")";

    }


    public static String getEntityIDToken(int entityID)
    {
        return "EID(" + entityID + ")";
    }

    public static Object getDeviceIDToken(int deviceID)
    {
        return "DID(" + deviceID + ")";
    }

    public static String getSessionIDToken(Integer sessionID)
    {
        // A null session id prints as "SID(null)".
        return "SID(" + sessionID + ")";
    }

    public static String getChannelIDToken(int channelID)
    {
        return "CHID(" + channelID + ")";
    }

    public static String getHostID(long hostID)
    {
        return "HID(" + hostID + ")";
    }

    public static Object getQueryIDToken(int queryID)
    {
        return "QID(" + queryID + ")";
    }
}
