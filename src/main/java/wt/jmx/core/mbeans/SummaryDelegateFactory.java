/*
 * Factory type that Summary requires for creating its custom delegates.
 */
package wt.jmx.core.mbeans;

public interface SummaryDelegateFactory extends InfoDelegateFactory<SummaryDelegate> {}
