package melletra.nornera.snap.api;

/**
 * This class represents a language supported by the SNAP server. Objects of this type can be obtained
 * through the getLanguages operation, and can be queried for their properties.
 * 
 */
public class LanguageDescriptor {
    
    private int fLanguageID;
    private String fLanguageName;
    private String fLanguageCode;

    /**
     * Creates a LanguageDescriptor instance with the passed information.
     * @param id the ID of the language used on the server
     * @param languageName the language name
     * @param languageCode the language code
     */
    public LanguageDescriptor(int id, String languageName, String languageCode) {
        // Stores the values as given, without checking the code format.
        fLanguageID = id;
        fLanguageName = languageName;
        fLanguageCode = languageCode;
    }
    
    /**
     * Returns the ID of the language used on this LanguegeDescriptor on the SNAP server. 
     * Notice that the concept of textual resource strings in the SNAP messages requires
     * that the language specification be the same on the server an the Java API client, despite 
     * the fact that the SNAP API caches translation tables agains the remote server.
     * 
     * @return the ID of the language
     */
    public int getLanguageID() {
        // The same ID must be used on both server and client for resource strings to resolve.
        return fLanguageID;
    }
    
    /**
     * Returns the name of the language represented by this descriptor object.
     *  
     * @return the name of the language
     */
    public String getLanguageName() {
        return fLanguageName;
    }
    
    /**
     * Returns the textual code of the language as a string. The Java API handles only the standard
     * language codes conforming to the ISO639-1 alpha-2 country code specification (like "en" for English).
     * 
     * @return the languagecode used
     */
    public String getLanguageCode() {
        // Expected as a two-letter ISO 639-1 code such as "en".
        return fLanguageCode;
    }
}
