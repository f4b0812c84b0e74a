package wt.jmx.core.mbeans;

/**
 * Used as the management interface for SummaryScriptAction when it is constructed.
 */
public interface SummaryScriptActionMBean
	extends ScriptActionDelegateFactoryMBean
{
	// no members beyond those of ScriptActionDelegateFactoryMBean
}
