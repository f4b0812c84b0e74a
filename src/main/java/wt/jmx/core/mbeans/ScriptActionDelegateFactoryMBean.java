/*
 * Management interface for a scripting delegate factory. It selects a javax.script engine by short
 * name and holds an inline script, read back as a string array. It also keeps an ordered list of
 * script file references edited by index. It reports available engines, evaluation errors, and a
 * refresh interval. Operations that load or evaluate scripts declare checked exceptions.
 */
package wt.jmx.core.mbeans;

import java.io.IOException;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;
import javax.script.ScriptException;

import wt.jmx.annotations.MBeanOperationImpact;

public interface ScriptActionDelegateFactoryMBean extends SelfEmailingMBean {

    CompositeData[] getAvailableScriptEngines() throws OpenDataException;

    String getScriptEngineShortName();

    void setScriptEngineShortName(String scriptEngineShortName);

    String[] getScript();

    CompositeData getScriptException() throws OpenDataException;

    CompositeData[] getScriptFileRefs() throws OpenDataException;

    int getRefreshIntervalSeconds();

    void setRefreshIntervalSeconds(int refreshIntervalSeconds);

    @MBeanOperationImpact(1) void assignScript(String script) throws ScriptException;

    @MBeanOperationImpact(1) void addScriptFileRef(String scriptFileRef) throws Exception;

    @MBeanOperationImpact(1) void addScriptFileRef(String scriptFileRef, int index) throws Exception;

    @MBeanOperationImpact(1) void setScriptFileRef(String scriptFileRef, int index) throws Exception;

    @MBeanOperationImpact(1) void removeScriptFileRef(int index);

    @MBeanOperationImpact(1) void clearScriptFileRefs();

    @MBeanOperationImpact(1) void refresh() throws IOException, ScriptException;
}
