package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

/**
 * This subclass of ListResourceBundle is the base resource bundle, providing the English descriptions
 * of the HeapDumpDelegate MBean's attributes, operations and parameters.
 */
public class HeapDumpDelegateMBeanResource extends ListResourceBundle {
    /**
     * Keys are the method name, then each parameter type with dots as underscores, then "param_N"
     * for parameter N, then "descr" or "name", joined by double underscores. A getter and setter
     * of one attribute each carry their own description.
     */
    static final Object[][] contents = {
        {"HeapDumpDelegateMBean__descr", "NotificationHandlerDelegateFactory that produces a heap dump whenever a notification is received."},
        {"dumpHeap__descr", "Produce a heap dump to the specified directory with the specified base name and returns the name of the heap dump file"}, // dumpHeap() operation
        {"getBaseDir__descr", "Directory which relative DumpDir paths are interpreted as being relative to"}, // BaseDir attribute
        {"getBaseFilename__descr", "Base filename (prefix) used for generated heap dumps"}, // BaseFilename attribute
        {"getDumpDir__descr", "Directory in which heap dumps are generated"}, // DumpDir attribute
        {"getName__descr", "Name of this MBean"}, // Name attribute
        {"isLiveRefsOnly__descr", "Whether only live references should be captured in heap dumps"}, // LiveRefsOnly attribute
        {"sendHeapDumpToSupport__long__java_lang_String__descr", "Generates a heap dump as per dumpHeap() operation and sends it to technical support; returns the name of the heap dump file"}, // sendHeapDumpToSupport(...) operation
        {"sendHeapDumpToSupport__long__java_lang_String__param_0__descr", "Existing technical support call number to associate this data with"}, // sendHeapDumpToSupport(...) operation, callNumber parameter
        {"sendHeapDumpToSupport__long__java_lang_String__param_0__name", "callNumber"}, // sendHeapDumpToSupport(...) operation, callNumber parameter
        {"sendHeapDumpToSupport__long__java_lang_String__param_1__descr", "Description to give data"}, // sendHeapDumpToSupport(...) operation, description parameter
        {"sendHeapDumpToSupport__long__java_lang_String__param_1__name", "description"}, // sendHeapDumpToSupport(...) operation, description parameter
        {"setBaseFilename__java_lang_String__descr", "Base filename (prefix) used for generated heap dumps"}, // BaseFilename attribute
        {"setBaseFilename__java_lang_String__param_0__name", "baseFilename"}, // BaseFilename attribute, baseFilename parameter
        {"setDumpDir__java_lang_String__descr", "Directory in which heap dumps are generated"}, // DumpDir attribute
        {"setDumpDir__java_lang_String__param_0__name", "dumpDirString"}, // DumpDir attribute, dumpDirString parameter
        {"setLiveRefsOnly__boolean__descr", "Whether only live references should be captured in heap dumps"}, // LiveRefsOnly attribute
        {"setLiveRefsOnly__boolean__param_0__name", "liveRefsOnly"}, // LiveRefsOnly attribute, liveRefsOnly parameter
    };
    
    @Override
    public Object[][] getContents() {
        // ListResourceBundle reads this array on first lookup and builds its own key table from
        // it. Locale bundles with no entry for a key fall back to this base bundle.
        return (contents);
    }
}
