package wt.method.jmx;

/**
 * Statistics of the calls a thread makes to the database (JDBC) and the directory (JNDI).
 */
public final class MSStats {

	private MSStats() {
	}

	/**
	 * The JDBC and JNDI call counts and elapsed nanoseconds of a thread (or a request).
	 */
	public static final class DataForThread {
		public long jdbcCalls;
		public long jdbcNanos;
		public long jndiCalls;
		public long jndiNanos;
	}

}
