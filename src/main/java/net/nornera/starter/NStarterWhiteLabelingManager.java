package net.nornera.starter;

import common.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Mappings load once at class initialisation. A file at the relative path in the working directory
 * wins over a classpath resource at the same path. If both are missing or loading throws, built-in
 * defaults are used.
 */
public class NStarterWhiteLabelingManager
{
    /** mapping file */
    public static final String MAPPING_FILE = "resources/custom/mappings"; 
    /** map with mappings */
    private static final Properties fMapping = new Properties();

    //------------------------------------------------------------------------------------------------------------------
   
    static
    {
        try
        {
            // Resolved against the process working directory, not the jar location.
            File f = new File(MAPPING_FILE);
            if (f.exists())
            {
                FileInputStream fis = null;
                try
                {
                    fis = new FileInputStream(f);
                    fMapping.load(fis);
                }
                finally
                {
                    if (fis != null)
                    {
                        fis.close();
                    }
                }
            }
            else
            {
                InputStream is = null;
                try
                {
                    is = NStarterWhiteLabelingManager.class.getResourceAsStream("/" + MAPPING_FILE);
                    if (is == null)
                    {
                        // Thrown so that the outer catch installs the defaults.
                        throw new Exception("Mapping file can not load as resource");
                    }
                    fMapping.load(is);
                }
                finally
                {
                    if (is != null)
                    {
                        is.close();
                    }
                }
                
            }
        }
        catch (Exception ex)
        {
            // Keys read before a failure part-way through loading remain, but any default with the
            // same key overwrites them.
            Log.error(ex);
            //we use default values if we can not find or handle mapping file
            fMapping.put("COMPANY",                     "EXAMPLECORP");
            fMapping.put("COMPANY_FULLNAME",            "Examplecorp Ltd.");
            /** The Starter product name */
            fMapping.put("STARTER_PRODUCT_NAME",        "Starter");
            /** The icon of the Starter window (used as title icon) */
            fMapping.put("STARTER_TITLE_ICON",          "NORNERA-Rosette-3D-64x64.png");
            /** The icon of an observer connection on the Starter window */
            fMapping.put("STARTER_OBSERVER_ICON16",     "NORNERA-Rosette-3D-16x16.png");
            fMapping.put("STARTER_OBSERVER_ICON32",     "NORNERA-Rosette-3D-32x32.png"); 
            /** The icon of a LnT connection in the Starter window */
            fMapping.put("STARTER_LNT_ICON16",          "lnt16.png");
            fMapping.put("STARTER_LNT_ICON32",          "lnt32.png");
            /** The icon of Starters icon in the system tray */
            fMapping.put("STARTER_SYSTEM_TRAY_ICON",    "NORNERA-Rosette-16x16.gif");

            /** The WSObserver icons */
            fMapping.put("WSOBSERVER_WEBAPP_ICON",      "NORNERA-Rosette-3D-64x64.png");
            fMapping.put("WSOBSERVER_SPLASH_ICON",      "splash.png");
            fMapping.put("WSOBSERVER_SHORTCUT_ICON",    "NORNERA-Rosette-3D-32x32.png");
            /** The WSInstall icons */
            fMapping.put("WSINSTALL_WEBAPP_ICON",       "NORNERA-Rosette-3D-64x64.png");
            fMapping.put("WSINSTALL_SPLASH_ICON",       "splash.png");
            fMapping.put("WSINSTALL_SHORTCUT_ICON",     "NORNERA-Rosette-3D-32x32.png");
            fMapping.put("WSINSTALL_LINUX_DESKTOP_ICON", "na.png");
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    /**
     * Returns the mapped value for the given key, or null if there is none.
     */
    public static final String getMapping(String key)
    {
        // Defaults exist only when loading failed, so a loaded file lacking a key yields null
        // here.
        return fMapping.getProperty(key);
    }

    //------------------------------------------------------------------------------------------------------------------
}
