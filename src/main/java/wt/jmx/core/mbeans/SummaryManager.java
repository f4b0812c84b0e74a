/*
 * Keeps Summary beans keyed by logger name, at most one per name, and ties their lifecycle to its
 * own. onInit, onStart, onStop and onDestroy pass the matching step to every summary. onStart also
 * creates the shared scheduled executor that the summaries' tasks use, and onStop shuts it down
 * after deregistering them. Summaries are added through addSummary or getOrCreateSummary, which
 * register each new one, and removeSummary deregisters one. Every change to the map takes the
 * instance lock.
 */
package wt.jmx.core.mbeans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;

import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.SharedScheduledExecutor;

public final class SummaryManager extends SelfAwareMBean implements SummaryManagerMBean
{
	public SummaryManager() throws NotCompliantMBeanException
	{
		super(SummaryManagerMBean.class);
	}

	public SummaryManager(String pManagerName) throws NotCompliantMBeanException
	{
		this();
		// A null name falls back to a default label, which then appears in the ObjectName suffix.
		this.managerName = pManagerName != null ? pManagerName : "Custom Summaries";
	}

	@Override
	public synchronized String[][] getObjectNameSuffix()
	{
		// Combines the fixed wt.subsystem=Summaries pair with managerName.
		return MBeanRegistry.getObjectNameSuffix(OBJECT_NAME_POSTFIX, this.managerName, "sml-");
	}

	public String getManagerName()
	{
		return this.managerName;
	}

	public synchronized void setManagerName(String pName)
	{
		this.managerName = pName;
	}

	// framework methods
	@Override
	protected void onInit()
	{
		super.onInit();
		this.loggerNameToSummaryMap.values().forEach(Summary::init);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Created before the summaries are registered, so getExecutor already returns it for any
		// summary that starts as a result.
		this.executor = new SharedScheduledExecutor(null, true);
		this.loggerNameToSummaryMap.values().forEach(s -> s.register(this));
	}

	@Override
	protected void onStop()
	{
		// Summaries are deregistered before the executor they share is shut down and cleared.
		this.loggerNameToSummaryMap.values().forEach(Summary::deregister);
		if (this.executor != null)
		{
			this.executor.shutdown();
			this.executor = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		this.loggerNameToSummaryMap.values().forEach(Summary::destroy);
		super.onDestroy();
	}

	ScheduledExecutorService getExecutor()
	{
		return this.executor;
	}

	public synchronized Collection<Summary> getSummaries()
	{
		// Returns a copy, so callers can iterate it without holding the lock, and changing the
		// copy does not touch the map.
		return new ArrayList<>(this.loggerNameToSummaryMap.values());
	}

	/**
	 * Replaces every summary: existing ones are deregistered, then each given one is added; a
	 * later entry whose logger name is already present is skipped and never registered.
	 */
	public synchronized void setSummaries(Collection<Summary> pSummaries)
	{
		this.loggerNameToSummaryMap.values().forEach(Summary::deregister);
		this.loggerNameToSummaryMap.clear();
		pSummaries.forEach(this::addSummary);
	}

	private void addSummary(Summary summary)
	{
		String loggerName = summary.getLoggerName();
		if (!this.loggerNameToSummaryMap.containsKey(loggerName))
		{
			this.loggerNameToSummaryMap.put(loggerName, summary);
			summary.register(this);
		}
	}

	@Override
	public synchronized String[] getSummaryLoggerNames()
	{
		// TreeMap returns the keys sorted by logger name.
		return this.loggerNameToSummaryMap.keySet().toArray(new String[this.loggerNameToSummaryMap.size()]);
	}

	/**
	 * Public form that returns the interface type; the package-private method returns the concrete
	 * Summary.
	 */
	public SummaryMBean getOrCreateSummaryMBean(String pLoggerName)
	{
		return getOrCreateSummary(pLoggerName);
	}

	/**
	 * Lookup and insert happen under one lock, so two callers with the same name get the same
	 * instance.
	 */
	synchronized Summary getOrCreateSummary(String pLoggerName)
	{
		Summary summary = this.loggerNameToSummaryMap.get(pLoggerName);
		if (summary == null)
		{
			summary = Summary.newSummary(this, pLoggerName);
			this.loggerNameToSummaryMap.put(pLoggerName, summary);
			summary.register(this);
		}
		return summary;
	}

	@Override
	public ObjectName addSummary(String pLoggerName)
	{
		// The name is normalized by cleanupString; a null result is rejected with a message from
		// the resource bundle.
		pLoggerName = MBeanUtilities.cleanupString(pLoggerName, null);
		if (pLoggerName == null)
		{
			throw new NullPointerException(RESOURCE.getString("8"));
		}

		Summary summary = getOrCreateSummary(pLoggerName);
		return summary.getObjectName();
	}

	@Override
	public void removeSummary(String pLoggerName)
	{
		// Unlike addSummary, this ignores an unusable name instead of rejecting it; a name that is
		// not in the map does nothing.
		pLoggerName = MBeanUtilities.cleanupString(pLoggerName, null);
		if (pLoggerName == null)
		{
			return;
		}
		Summary summary = null;
		synchronized (this)
		{
			summary = this.loggerNameToSummaryMap.remove(pLoggerName);
			if (summary != null)
			{
				summary.deregister();
			}
		}
		return;
	}

	/*
	 * Attributes
	 */
	private final Map<String, Summary> loggerNameToSummaryMap = new TreeMap<>();
	/**
	 * Volatile because summaries read it through getExecutor without taking the manager's lock.
	 */
	private volatile SharedScheduledExecutor executor;
	public static final String[][] OBJECT_NAME_POSTFIX =
	{
		{"wt.subsystem", "Summaries"}
	};

	private String managerName;

	private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());
}
