package wt.rmi;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide record of outgoing RMI calls: calls in progress, calls completed and their summed
 * elapsed time. The code making the calls records them by {@link #callStarted()} and
 * {@link #callEnded(long)}; nothing in this tree does, so RMIClientMonitor shows zeros unless the
 * hosting application records its calls.
 */
public final class RMICallRegistrar {

	public static final RMICallRegistrar registrar = new RMICallRegistrar();

	private final AtomicInteger activeCalls = new AtomicInteger();
	private final AtomicLong totalCalls = new AtomicLong();
	private final AtomicLong totalElapsedNanos = new AtomicLong();

	private RMICallRegistrar() {
	}

	/**
	 * Records the start of a call.
	 *
	 * @return  the start time, in {@link System#nanoTime()} nanoseconds, to pass to {@link #callEnded(long)}
	 */
	public long callStarted() {
		activeCalls.incrementAndGet();
		return System.nanoTime();
	}

	/**
	 * Records the end of a call started at the given time.
	 */
	public void callEnded(long startNanos) {
		totalElapsedNanos.addAndGet(System.nanoTime() - startNanos);
		totalCalls.incrementAndGet();
		activeCalls.decrementAndGet();
	}

	public int getActiveCalls() {
		return activeCalls.get();
	}

	public long getTotalCalls() {
		return totalCalls.get();
	}

	public long getTotalElapsedNanos() {
		return totalElapsedNanos.get();
	}

}
