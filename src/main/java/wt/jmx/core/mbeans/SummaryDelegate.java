/*
 * Hook that Summary calls around each run or preview; preSummarize returns whether to log.
 */
package wt.jmx.core.mbeans;

public interface SummaryDelegate
{
	public boolean preSummarize(SummaryMBean thisSummary, boolean checkMode, boolean logFlagFromParent);
	public void postSummarize();
}
