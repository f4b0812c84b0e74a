// Sample (default) script of a SummaryScriptAction. A script defines the functions of
// wt.jmx.core.mbeans.SummaryDelegate (or a getDelegate() function returning an object that has
// them), and optionally setOwnerMBean(ownerMBean). Replace it with the assignScript or
// addScriptFileRef operations. print() writes to the log4j logger
// wt.jmx.core.mbeans.ScriptActionDelegateFactory.script.stdout.

// Called before the Summary logs its information; returning false vetoes this summary run.
function preSummarize(summary, checkMode, logFlagFromParent) {
  return logFlagFromParent;
}

// Called after the summary run.
function postSummarize() {
}
