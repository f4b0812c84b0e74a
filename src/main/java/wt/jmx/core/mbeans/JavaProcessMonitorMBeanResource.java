/*
 * Supplies the default-locale text that describes JavaProcessMonitorMBean: a description for the
 * interface itself, one for each attribute getter, and one for each operation along with the names
 * and descriptions of its parameters. The text lives in a single static two-column table of string
 * keys and string values, and ListResourceBundle builds its lookup from that table through
 * getContents. The locale subclasses in this package have empty tables, so English lookups fall
 * through the parent chain to these entries. When an interface method is added or changed, its
 * keys here must change too, because each key spells out every parameter type exactly.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

/**
 * Documentation for the JavaProcessMonitorMBean interface.
 *
 * @see JavaProcessMonitorMBean
 */
public class JavaProcessMonitorMBeanResource extends ListResourceBundle {

    /**
     * Hands ListResourceBundle the table it builds its key lookup from. ListResourceBundle rejects
     * a null key or value with a NullPointerException when it loads the table, so every row must
     * fill both columns. Lookups use exact string matching, so a key whose type part drifts from
     * the real parameter types is silently unreachable. For example, dropping the trailing
     * semicolon in [Ljava_lang_String; does this, and a getString call for the intended key then
     * throws MissingResourceException.
     */
    @Override
    public Object[][] getContents() {
        // Worked key from the format above: getAttributesFromProcesses(ObjectName, String[]) gives
        // getAttributesFromProcesses, then javax_management_ObjectName with dots turned into
        // underscores, then [Ljava_lang_String; for the array, all joined by double underscores.
        // Its second parameter's name therefore sits under that prefix plus __param_1__name, with
        // the value attributeNames. The two registerProcess overloads get separate key sets
        // because only one key contains __long__, which shifts the indices: localJmxUrl is param_1
        // in the three-argument form and param_2 in the four-argument form.
        return contents;
    }

    /**
     * The actual documentation definitions for the JavaProcessMonitorMBean interface.
     * Keys in this table have the following format for attributes:
     *   <getter-name>__descr                     - description for the attribute
     * Keys for operations (the operation name followed by its parameter types):
     *   <operation-signature>__descr             - description for whole operation
     *   <operation-signature>__param_<N>__descr  - description for param number <N> (starting at 0)
     *   <operation-signature>__param_<N>__name   - name for param number <N> (starting at 0)
     */
    static final Object[][] contents = {
        {"JavaProcessMonitorMBean__descr", "MBean interface for registering and monitoring a set of generic Java processes."},
        {"getAttributesFromProcess__java_lang_String__javax_management_ObjectName__[Ljava_lang_String;__descr", "Get attribute values from an MBean in a registered JVM."},
        {"getAttributesFromProcess__java_lang_String__javax_management_ObjectName__[Ljava_lang_String;__param_0__descr", "Registered JVM to target"},
        {"getAttributesFromProcess__java_lang_String__javax_management_ObjectName__[Ljava_lang_String;__param_0__name", "jvmName"},
        {"getAttributesFromProcess__java_lang_String__javax_management_ObjectName__[Ljava_lang_String;__param_1__descr", "ObjectName of target MBean"},
        {"getAttributesFromProcess__java_lang_String__javax_management_ObjectName__[Ljava_lang_String;__param_1__name", "mbean"},
        {"getAttributesFromProcess__java_lang_String__javax_management_ObjectName__[Ljava_lang_String;__param_2__descr", "Names of attributes to fetch values for"},
        {"getAttributesFromProcess__java_lang_String__javax_management_ObjectName__[Ljava_lang_String;__param_2__name", "attributeNames"},
        {"getAttributesFromProcesses__javax_management_ObjectName__[Ljava_lang_String;__descr", "Get attribute values from an MBean in all registered processes. Results (which will be AttributeLists) and exceptions are both returned in a map by process JVM name."},
        {"getAttributesFromProcesses__javax_management_ObjectName__[Ljava_lang_String;__param_0__descr", "ObjectName of target MBean"},
        {"getAttributesFromProcesses__javax_management_ObjectName__[Ljava_lang_String;__param_0__name", "mbean"},
        {"getAttributesFromProcesses__javax_management_ObjectName__[Ljava_lang_String;__param_1__descr", "Names of attributes to fetch values for"},
        {"getAttributesFromProcesses__javax_management_ObjectName__[Ljava_lang_String;__param_1__name", "attributeNames"},
        {"getPingIntervalSeconds__descr", "Number of seconds between pings of registered processes"},
        {"getProcessInfos__descr", "Some basic data on each registered process"},
        {"invokeInProcess__java_lang_String__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__descr", "Invoke an operation on an MBean in a registered JVM."},
        {"invokeInProcess__java_lang_String__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_0__descr", "Registered JVM to target"},
        {"invokeInProcess__java_lang_String__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_0__name", "jvmName"},
        {"invokeInProcess__java_lang_String__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_1__descr", "ObjectName of target MBean"},
        {"invokeInProcess__java_lang_String__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_1__name", "mbean"},
        {"invokeInProcess__java_lang_String__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_2__descr", "Name of target operation"},
        {"invokeInProcess__java_lang_String__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_2__name", "operation"},
        {"invokeInProcess__java_lang_String__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_3__descr", "Arguments of target operation"},
        {"invokeInProcess__java_lang_String__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_3__name", "params"},
        {"invokeInProcess__java_lang_String__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_4__descr", "Signature of target operation"},
        {"invokeInProcess__java_lang_String__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_4__name", "signature"},
        {"invokeInProcesses__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__descr", "Invoke an operation on an MBean in all registered processes. Results and exceptions are both returned in a map by process JVM name."},
        {"invokeInProcesses__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_0__descr", "ObjectName of target MBean"},
        {"invokeInProcesses__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_0__name", "mbean"},
        {"invokeInProcesses__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_1__descr", "Name of target operation"},
        {"invokeInProcesses__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_1__name", "operation"},
        {"invokeInProcesses__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_2__descr", "Arguments of target operation"},
        {"invokeInProcesses__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_2__name", "params"},
        {"invokeInProcesses__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_3__descr", "Signature of target operation"},
        {"invokeInProcesses__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_3__name", "signature"},
        {"invokeInfoOpInProcess__java_lang_String__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__descr", "Invoke an operation with an INFO (read-only) impact on an MBean in a registered JVM."},
        {"invokeInfoOpInProcess__java_lang_String__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_0__descr", "Registered JVM to target"},
        {"invokeInfoOpInProcess__java_lang_String__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_0__name", "jvmName"},
        {"invokeInfoOpInProcess__java_lang_String__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_1__descr", "ObjectName of Dumper MBean, through which the operation on the target MBean will be invoked"},
        {"invokeInfoOpInProcess__java_lang_String__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_1__name", "dumperMBeanName"},
        {"invokeInfoOpInProcess__java_lang_String__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_2__descr", "ObjectName of target MBean"},
        {"invokeInfoOpInProcess__java_lang_String__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_2__name", "mbean"},
        {"invokeInfoOpInProcess__java_lang_String__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_3__descr", "Name of target operation"},
        {"invokeInfoOpInProcess__java_lang_String__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_3__name", "operation"},
        {"invokeInfoOpInProcess__java_lang_String__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_4__descr", "Arguments of target operation"},
        {"invokeInfoOpInProcess__java_lang_String__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_4__name", "params"},
        {"invokeInfoOpInProcess__java_lang_String__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_5__descr", "Signature of target operation"},
        {"invokeInfoOpInProcess__java_lang_String__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_5__name", "signature"},
        {"invokeInfoOpInProcesses__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__descr", "Invoke an operation with an INFO (read-only) impact on an MBean in all registered processes. Results and exceptions are both returned in a map by process JVM name. If the target operation is found to have a non-INFO impact for a given MBean, the operation will not be invoked on that MBean and an exception will be returned in the map for this MBean."},
        {"invokeInfoOpInProcesses__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_0__descr", "ObjectName of Dumper MBean, through which the operation on the target MBean will be invoked"},
        {"invokeInfoOpInProcesses__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_0__name", "dumperMBeanName"},
        {"invokeInfoOpInProcesses__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_1__descr", "ObjectName of target MBean"},
        {"invokeInfoOpInProcesses__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_1__name", "mbean"},
        {"invokeInfoOpInProcesses__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_2__descr", "Name of target operation"},
        {"invokeInfoOpInProcesses__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_2__name", "operation"},
        {"invokeInfoOpInProcesses__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_3__descr", "Arguments of target operation"},
        {"invokeInfoOpInProcesses__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_3__name", "params"},
        {"invokeInfoOpInProcesses__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_4__descr", "Signature of target operation"},
        {"invokeInfoOpInProcesses__javax_management_ObjectName__javax_management_ObjectName__java_lang_String__[Ljava_lang_Object;__[Ljava_lang_String;__param_4__name", "signature"},
        {"registerProcess__java_lang_String__java_lang_String__java_lang_String__descr", "Register a process with this MBean; may throw an exception when accessed from an untrusted client."},
        {"registerProcess__java_lang_String__java_lang_String__java_lang_String__param_0__descr", "Name of JVM process"},
        {"registerProcess__java_lang_String__java_lang_String__java_lang_String__param_0__name", "jvmName"},
        {"registerProcess__java_lang_String__java_lang_String__java_lang_String__param_1__descr", "JMX URL through which this MBean can contact the Java process (without having to authenticate)"},
        {"registerProcess__java_lang_String__java_lang_String__java_lang_String__param_1__name", "localJmxUrl"},
        {"registerProcess__java_lang_String__java_lang_String__java_lang_String__param_2__descr", "JMX URL this MBean will expose via its ProcessInfos attribute for use by remote clients; may (and generally should) require authentication; also may be null"},
        {"registerProcess__java_lang_String__java_lang_String__java_lang_String__param_2__name", "remoteJmxUrl"},
        {"registerProcess__java_lang_String__long__java_lang_String__java_lang_String__descr", "Register a process with this MBean; may throw an exception when accessed from an untrusted client."},
        {"registerProcess__java_lang_String__long__java_lang_String__java_lang_String__param_0__descr", "Name of JVM process"},
        {"registerProcess__java_lang_String__long__java_lang_String__java_lang_String__param_0__name", "jvmName"},
        {"registerProcess__java_lang_String__long__java_lang_String__java_lang_String__param_1__descr", "Start time of JVM process as long as per System.currentTimeMillis()"},
        {"registerProcess__java_lang_String__long__java_lang_String__java_lang_String__param_1__name", "startTime"},
        {"registerProcess__java_lang_String__long__java_lang_String__java_lang_String__param_2__descr", "JMX URL through which this MBean can contact the Java process (without having to authenticate)"},
        {"registerProcess__java_lang_String__long__java_lang_String__java_lang_String__param_2__name", "localJmxUrl"},
        {"registerProcess__java_lang_String__long__java_lang_String__java_lang_String__param_3__descr", "JMX URL this MBean will expose via its ProcessInfos attribute for use by remote clients; may (and generally should) require authentication; also may be null"},
        {"registerProcess__java_lang_String__long__java_lang_String__java_lang_String__param_3__name", "remoteJmxUrl"},
        {"setAttributesInProcess__java_lang_String__javax_management_ObjectName__javax_management_AttributeList__descr", "Set attributes on an MBean in a registered JVM."},
        {"setAttributesInProcess__java_lang_String__javax_management_ObjectName__javax_management_AttributeList__param_0__descr", "Registered JVM to target"},
        {"setAttributesInProcess__java_lang_String__javax_management_ObjectName__javax_management_AttributeList__param_0__name", "jvmName"},
        {"setAttributesInProcess__java_lang_String__javax_management_ObjectName__javax_management_AttributeList__param_1__descr", "ObjectName of target MBean"},
        {"setAttributesInProcess__java_lang_String__javax_management_ObjectName__javax_management_AttributeList__param_1__name", "mbean"},
        {"setAttributesInProcess__java_lang_String__javax_management_ObjectName__javax_management_AttributeList__param_2__descr", "Attribute settings to apply"},
        {"setAttributesInProcess__java_lang_String__javax_management_ObjectName__javax_management_AttributeList__param_2__name", "attributes"},
        {"setAttributesInProcesses__javax_management_ObjectName__javax_management_AttributeList__descr", "Set attributes on an MBean in all registered processes. Results (which will be AttributeLists) and exceptions are both returned in a map by process JVM name."},
        {"setAttributesInProcesses__javax_management_ObjectName__javax_management_AttributeList__param_0__descr", "ObjectName of target MBean"},
        {"setAttributesInProcesses__javax_management_ObjectName__javax_management_AttributeList__param_0__name", "mbean"},
        {"setAttributesInProcesses__javax_management_ObjectName__javax_management_AttributeList__param_1__descr", "Attribute settings to apply"},
        {"setAttributesInProcesses__javax_management_ObjectName__javax_management_AttributeList__param_1__name", "attributes"},
        {"setPingIntervalSeconds__int__descr", "Number of seconds between pings of registered processes"},
        {"setPingIntervalSeconds__int__param_0__name", "pingIntervalSeconds"},
    };
}
