package wt.jmx.core.mbeans;

import javax.management.NotCompliantMBeanException;

import wt.log4j.jmx.LogWriter;

/**
 * A <code>SummaryDelegateFactory</code> that calls a specified script before and
 * after any logging that the parent <code>Summary</code> MBean would normally
 * perform. The script can be specified by a text string (via the <code>
 * Script</code> attribute) and/or by one or more files. The files are evaluated
 * first (and in order) followed by the string, if one is specified.
 */
public final class SummaryScriptAction
	extends ScriptActionDelegateFactory< SummaryDelegate >
	implements SummaryScriptActionMBean, SummaryDelegateFactory
{
	/**
	 * Loaded once when the class initializes and returned as the default script.
	 */
	private static final String SAMPLE_JAVASCRIPT_STRING = getScriptString(
			"/wt/jmx/core/mbeans/sampleSummaryAction.js" );

	public SummaryScriptAction( )
		throws NotCompliantMBeanException
	{
		// The no-argument constructor always uses "SummaryScriptAction" as the name.
		this( "SummaryScriptAction" );
	}

	public SummaryScriptAction( String aName )
		throws NotCompliantMBeanException
	{
		super( SummaryScriptActionMBean.class, aName, SummaryDelegate.class );
	}

	/* @see wt.jmx.core.mbeans.ScriptActionDelegateFactory#getDefaultScriptString() */
	@Override
    String getDefaultScriptString( )
	{
		return SAMPLE_JAVASCRIPT_STRING;
	}

	/* @see wt.jmx.core.mbeans.ScriptActionDelegateFactory#createDelegateWrapper */
	@Override
    SummaryDelegate createDelegateWrapper( SummaryDelegate delegate, LogWriter stdoutWriter,
			LogWriter stderrWriter )
	{
		return new DelegateWrapper( delegate, stdoutWriter, stderrWriter );
	}

	/**
	 * Local <code>DelegateWrapper</code>.
	 */
	private final class DelegateWrapper
		implements SummaryDelegate
	{
		private final SummaryDelegate delegate;
		private final LogWriter stdoutWriter;
		private final LogWriter stderrWriter;

		DelegateWrapper( SummaryDelegate delegate, LogWriter stdoutWriter, LogWriter stderrWriter )
		{
			this.delegate = delegate;
			this.stdoutWriter = stdoutWriter;
			this.stderrWriter = stderrWriter;
		}

		/* @see wt.jmx.core.mbeans.SummaryDelegate#preSummarize(
         * wt.jmx.core.mbeans.SummaryMBean, boolean, boolean) */
		@Override
        public boolean preSummarize( SummaryMBean aHostingMBean, boolean checkMode,
				boolean logFlagFromParent )
		{
			// Any Throwable from the script is logged instead of propagated, so the hosting
			// Summary MBean still performs its logging.
			try
			{
				return delegate.preSummarize( aHostingMBean, checkMode, logFlagFromParent );
			}
			catch ( Throwable e )
			{
				issueLogger.error( "Error in preSummarize() for " + getName( ), e );

				// VirtualMachineError, such as OutOfMemoryError, is still rethrown after being
				// logged.
				if ( e instanceof VirtualMachineError )
				{
					throw (VirtualMachineError)e; // re-throw
				}

				// On failure, the caller's logFlagFromParent flag becomes the result.
				return logFlagFromParent; // the default value
			}
			finally
			{
				// Runs on both success and failure, so script output is flushed after every call.
				internalFlush( stdoutWriter, stderrWriter );
			}
		}

		/* @see wt.jmx.core.mbeans.SummaryDelegate#postSummarize() */
		@Override
        public void postSummarize( )
		{
			try
			{
				delegate.postSummarize( );
			}
			catch ( Throwable e )
			{
				issueLogger.error( "Error in postSummarize() for " + getName( ), e );

				if ( e instanceof VirtualMachineError )
				{
					throw (VirtualMachineError)e; // re-throw
				}
			}
			finally
			{
				// Flushes the script output even when postSummarize failed.
				internalFlush( stdoutWriter, stderrWriter );
			}
		}
	}
}
