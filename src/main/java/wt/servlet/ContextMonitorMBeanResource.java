/*
 * Supplies the default English descriptions and parameter names for the ContextMonitorMBean
 * attributes and operations as a ListResourceBundle. Each key names a member: the method name,
 * then its parameter types with dots turned into underscores, parts joined by double underscores,
 * and finally a suffix that says which text it is. The locale-specific bundles in this package
 * carry no entries, so lookups for those locales fall back to these values.
 */
package wt.servlet;

import java.util.ListResourceBundle;

/**
 * Serves as the base bundle of its family: the subclasses suffixed _en, _en_GB and _en_US sit
 * ahead of it in the ResourceBundle parent chain, and any key they lack is taken from here.
 */
public class ContextMonitorMBeanResource extends ListResourceBundle
{
    // @see ListResourceBundle
    @Override
    public Object[][] getContents()
    {
        // Returns the shared static array itself rather than a copy; ListResourceBundle reads
        // these pairs into its lookup table on first use, and a null key or value there raises
        // NullPointerException.
        return contents;
    }

    /**
     * Key scheme, worked for one entry: emailResource(String, String, String) gives the prefix
     * emailResource__java_lang_String__java_lang_String__java_lang_String, and appending
     * __param_1__name yields the display name of its second parameter, since indexes count from
     * zero. A bare __descr suffix describes the member, and __param_N__descr describes parameter
     * N. Getters with no parameters, such as getStartTime, take only the __descr suffix. The first
     * pair, keyed by the interface name plus __descr, describes the MBean as a whole.
     */
    static final Object[][] contents =
    {
        {"ContextMonitorMBean__descr",
            "Monitors a web application context"},
        {"emailResource__java_lang_String__java_lang_String__java_lang_String__descr",
            "E-mail the specified web app resource"},
        {"emailResource__java_lang_String__java_lang_String__java_lang_String__param_0__descr",
            "Path to the resource"},
        {"emailResource__java_lang_String__java_lang_String__java_lang_String__param_0__name",
            "resourcePath"},
        {"emailResource__java_lang_String__java_lang_String__java_lang_String__param_1__descr",
            "Comma-delimited list of e-mail addresses or name of e-mail list to send e-mail to"},
        {"emailResource__java_lang_String__java_lang_String__java_lang_String__param_1__name",
            "addressesOrEmailList"},
        {"emailResource__java_lang_String__java_lang_String__java_lang_String__param_2__descr",
            "Subject to give e-mail"},
        {"emailResource__java_lang_String__java_lang_String__java_lang_String__param_2__name",
            "subject"},
        {"emailWebXml__java_lang_String__java_lang_String__descr",
            "E-mail the web.xml file"},
        {"emailWebXml__java_lang_String__java_lang_String__param_0__descr",
            "Comma-delimited list of e-mail addresses or name of e-mail list to send e-mail to"},
        {"emailWebXml__java_lang_String__java_lang_String__param_0__name",
            "addressesOrEmailList"},
        {"emailWebXml__java_lang_String__java_lang_String__param_1__descr",
            "Subject to give e-mail"},
        {"emailWebXml__java_lang_String__java_lang_String__param_1__name",
            "subject"},
        {"getContextAttributeAsString__java_lang_String__descr",
            "Returns the value of the given web app context attribute as a string, or null if no such attribute exists."},
        {"getContextAttributeAsString__java_lang_String__param_0__descr",
            "Name of the initialization parameter whose value is requested"},
        {"getContextAttributeAsString__java_lang_String__param_0__name",
            "contextAttributeName"},
        {"getContextAttributeNames__descr",
            "Web app context attribute names"},
        {"getContextPath__descr",
            "Context path of web app"},
        {"getDisplayName__descr",
            "Display name of web app, if specified"},
        {"getInitParameter__java_lang_String__descr",
            "Returns the value of the given initialization parameter, or null no such parameter exists."},
        {"getInitParameter__java_lang_String__param_0__descr",
            "Name of the initialization parameter whose value is requested"},
        {"getInitParameter__java_lang_String__param_0__name",
            "initParameterName"},
        {"getInitParameters__descr",
            "Web app context initialization parameters"},
        {"getJmxServiceURL__descr",
            "JMX service URL"},
        {"getRealPath__descr",
            "Real path of web app context directory on server (or null if this cannot be determined)"},
        {"getServerInfo__descr",
            "Name and version of the servlet container"},
        {"getServletSpecificationVersion__descr",
            "Version of the Java Servlet API that this servlet container supports"},
        {"getStartTime__descr",
            "Time web app context started"},
        {"getUpTimeSeconds__descr",
            "Time web app has been up since started, in seconds"},
        {"sendResourceToSupport__java_lang_String__long__java_lang_String__descr",
            "Send the specified web app resource to support"},
        {"sendResourceToSupport__java_lang_String__long__java_lang_String__param_0__descr",
            "Path to the resource"},
        {"sendResourceToSupport__java_lang_String__long__java_lang_String__param_0__name",
            "resourcePath"},
        {"sendResourceToSupport__java_lang_String__long__java_lang_String__param_1__descr",
            "Existing technical support call number to associate this data with"},
        {"sendResourceToSupport__java_lang_String__long__java_lang_String__param_1__name",
            "callNumber"},
        {"sendResourceToSupport__java_lang_String__long__java_lang_String__param_2__descr",
            "Description to give data"},
        {"sendResourceToSupport__java_lang_String__long__java_lang_String__param_2__name",
            "description"},
        {"sendWebXmlToSupport__long__java_lang_String__descr",
            "Send the specified web app resource to support"},
        {"sendWebXmlToSupport__long__java_lang_String__param_0__descr",
            "Existing technical support call number to associate this data with"},
        {"sendWebXmlToSupport__long__java_lang_String__param_0__name",
            "callNumber"},
        {"sendWebXmlToSupport__long__java_lang_String__param_1__descr",
            "Description to give data"},
        {"sendWebXmlToSupport__long__java_lang_String__param_1__name",
            "description"},
        {"viewResource__java_lang_String__descr",
            "View the specified web app resource"},
        {"viewResource__java_lang_String__param_0__descr",
            "Path to the resource"},
        {"viewResource__java_lang_String__param_0__name",
            "resourcePath"},
        {"viewWebXml__descr",
            "View the web.xml file"},
    };
}
