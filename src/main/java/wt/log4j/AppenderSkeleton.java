package wt.log4j;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OnlyOnceErrorHandler;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.OptionHandler;

/**
 *   Appender base class; doAppend is not synchronized.
 */
public abstract class AppenderSkeleton implements Appender, OptionHandler {
    private String name;
    private Layout layout;

    /** Filters applied before an event is appended. */
    private final FilterChain filterChain = new FilterChain();

    /**
     The error handler of this appender. */
    private ErrorHandler errorHandler = new OnlyOnceErrorHandler();

    private Level threshold;

    /**
     Derived appenders should override this method if option structure
     requires it.  */
    public
    void activateOptions() {
    }

    /**
     * Subclasses of <code>AppenderSkeleton</code> should implement this
     * method to perform actual logging.
     * @see AppenderSkeleton#doAppend
     */
    protected
    abstract void append(LoggingEvent event);


    /**
       Returns the threshold level of this appender, or <code>null</code>
       if none is set. */
    public
    Level getThreshold() {
		return threshold;
	}

    /**
       Set the threshold level. Events below it are not appended.
    */
    public
    void setThreshold(Level threshold) {
		this.threshold = threshold;
	}

    /**
       This method performs threshold checks and invokes filters before
       delegating actual logging to the subclasses specific {@link
       AppenderSkeleton#append} method.
    */
    public
    void doAppend(LoggingEvent event) {
		// The field is read once, because doAppend holds no lock and a concurrent setThreshold
		// could otherwise change it between the null check and the comparison. A null threshold
		// lets every level through.
		Level threshold = this.threshold;
		if((threshold != null) &&
				(!event.getLevel().isGreaterOrEqual(threshold))) {
			return;
		}

		// Filters run only after the threshold check, so events below the threshold never reach
		// them.
		if (!filterChain.accept(event))
			return;

		append(event);
    }



    /**
     * Returns the name of this Appender.
     * @return name, may be null.
     */
    public
    String getName() {
		return this.name;
    }

    /**
       Set the name of this Appender.
      */
    public
    void setName(String name) {
		this.name = name;
    }

    /**
     * This method is not intended to be overridden.
     * @return the error handler set.
     */
    public
    ErrorHandler getErrorHandler() {
		return this.errorHandler;
    }

    /**
     * Set the {@link ErrorHandler} for this Appender.
     * */
    public
    void setErrorHandler(ErrorHandler eh) {
		// A null handler is refused with a warning and the current handler is kept, so
		// errorHandler is never null.
		if(eh == null) {
			LogLog.warn("You have tried to set a null error-handler.");
		} else {
			this.errorHandler = eh;
		}
    }

    public
    Layout getLayout() {
    	return layout;
     }

     public void setLayout(Layout f) {
        this.layout = f;
     }

	/** Supports filtering interface */
    public
    Filter getFilter() {
		return filterChain.getHead();
    }

	/** Supports filtering interface
		Add a filter to the end of the filter list.
     */
    public
    void addFilter(final Filter newFilter) {
		filterChain.addFilter(newFilter);
    }

	/** Supports filtering interface
		Clear the filter list.
     */
    public
    void clearFilters() {
	filterChain.clear();
    }

    /**
     * Filters are linked through their own next pointers; this chain holds only the head and the
     * tail.
     */
    private static final class FilterChain {
	    /** The first filter in the filter chain. Set to <code>null</code>
			initially. */
	    private Filter headFilter = null;

	    /** The last filter in the filter chain. */
	    private Filter tailFilter = null;

	    public Filter getHead() {
		return headFilter;
	    }

	    /**
	     * The first DENY or ACCEPT decides. NEUTRAL moves on to the next filter, and an empty or
	     * all-neutral chain accepts the event.
	     */
	    public boolean accept(LoggingEvent event) {
			Filter f = headFilter;
			while (f != null) {
			    switch(f.decide(event)) {
				case Filter.DENY:
				return false;
				case Filter.NEUTRAL:
				f = f.getNext();
				break;
				case Filter.ACCEPT:
				return true;
	    	    }
			}
			return true;
	    }

	    public void addFilter(Filter tmpFilter) {
			// Null is refused up front, so head and tail are either both null or both set.
			if (tmpFilter == null)
				throw new NullPointerException();

			synchronized (this) {
				if (headFilter == null)
					headFilter = tailFilter = tmpFilter;
				else {
					// New filters go at the tail, so they are asked in the order they were added.
					tailFilter.setNext(tmpFilter);
					tailFilter = tmpFilter;
				}
			}
	    }

	    /**
	     * Only head and tail are dropped; the next links between the old filters stay as they
	     * were.
	     */
	    public synchronized void clear() {
			headFilter = tailFilter = null;
	    }
    }
}
