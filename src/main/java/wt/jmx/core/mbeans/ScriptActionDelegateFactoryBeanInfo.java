/*
 * Wraps the introspected JavaBeans info of ScriptActionDelegateFactory and flags its ScriptEngine
 * property transient. java.beans persistence such as XMLEncoder then leaves that property out.
 */
package wt.jmx.core.mbeans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

import wt.jmx.core.OverrideableBeanInfo;

public class ScriptActionDelegateFactoryBeanInfo extends OverrideableBeanInfo {

    public ScriptActionDelegateFactoryBeanInfo() throws IntrospectionException {
        super(ScriptActionDelegateFactory.class);

        for (PropertyDescriptor pd : wrappedBeanInfo.getPropertyDescriptors()) {
            // The name is matched case-insensitively, so both "scriptEngine" and "ScriptEngine"
            // descriptors get the flag.
            if ("ScriptEngine".equalsIgnoreCase(pd.getName())) { pd.setValue("transient", Boolean.TRUE); }
        }
    }
}
