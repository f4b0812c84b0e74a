package wt.log4j.jmx;

import java.io.Console;
import java.io.PrintWriter;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

import wt.log4j.AppenderSkeleton;

/**
<p>Writes logging events to the console. Messages are written only if
a console is attached to the process.</p>

<p>The Layout must be set.</p>
**/

public final class ConsoleAppender extends AppenderSkeleton 
{
	public ConsoleAppender() {}

	@Override
	public void doAppend(final LoggingEvent loggingEvent)
	{
		// append assumes the writer is non-null, so events are dropped here when no console is
		// attached.
		if (consoleWriter != null) super.doAppend(loggingEvent);
	}
	
  protected void append(final LoggingEvent loggingEvent) 
	{
		final Layout layout = getLayout();
       
		//
		// Render the event before acquiring the monitor on the console writer
		//
		
		final String render = layout.format(loggingEvent);
		// The stack trace is printed separately only when the layout leaves it out of its own
		// output.
		final String[] throwableStrRep =
			(layout.ignoresThrowable() ? loggingEvent.getThrowableStrRep() : null);

		//
		// PrintWriter records errors instead of throwing, so no call is checked
		//
		
		synchronized (consoleWriter) {
			consoleWriter.write(render);
			
			if (throwableStrRep != null)
				for (int i = 0; i < throwableStrRep.length; i++)
					consoleWriter.println(throwableStrRep[i]);
			
			// Writing and flushing under the shared writer's lock keeps each event whole and sends
			// it out at once.
			consoleWriter.flush();
		}
	}

	public void close() {}

	public boolean requiresLayout() { return true; }
	
	private static final PrintWriter consoleWriter;
	
	static {
		//
		// Null when no console is attached
		//
		
		final Console console = System.console();
		consoleWriter = (console != null ? console.writer() : null);
	}
}
