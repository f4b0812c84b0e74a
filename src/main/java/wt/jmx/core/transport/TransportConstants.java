package wt.jmx.core.transport;

/**
 * Attribute keys used in the maps passed to Transport. CallNumber values may carry a leading "C"
 * and must be at least 1,000,000. AssertUniqueFilename is removed before subclasses see the map.
 */
public interface TransportConstants
{
	/** String description attribute */
    public static final String DESCRIPTION_ATTR = "Description";
	
	/** String file name attribute */
    public static final String FILE_NAME_ATTR   = "Filename";

	/**
	 * Boolean attribute that, when "true", prevents augmentation of file name
	 * attribute values that would otherwise be uniquified.
	 * 
	 * @see Transport#getUniquifiedFileName(String)
	 */
    public static final String ASSERT_UNIQUE_FILE_NAME_ATTR = "AssertUniqueFilename";

    /**
     * String attribute containing the path or URL of the data being
     * transported
     */
    public static final String FILE_PATH_ATTR = "FilePath";
    
	/** Integer call number associated with a support incident */
    public static final String CALL_NUMBER_ATTR = "CallNumber";

 	/** String SCN attribute */
    public static final String SCN_NUMBER_ATTR  = "SCN";
    
	/** property name for the SCN value */
    public static final String SCN_PROP_NAME  = "wt.support.scn";
    
    /** prefix for query string parameters which end up being treated like attributes */
    public static final String QUERY_STRING_ATTR_PREFIX = "QUERY_ATTR_";
}
