package wt.jmx.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Serializable;

/**
 * [FOR INTERNAL USE ONLY] Base of the serializable results that stream data (e.g. a file) back
 * to a JMX client, together with the sources such data is read from.
 */
public abstract class OutputStreamResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Gives the stream of the data to send.
	 */
	public interface InputStreamProvider {
		InputStream getInputStream() throws IOException;
	}

	/**
	 * Gives a stream fed by a {@link DataSource} writing into a pipe from a daemon thread; an
	 * error of the source is thrown to the reader at the end of the data.
	 */
	public static class PipedInputStreamProvider implements InputStreamProvider {

		/**
		 * Writes the data to the given stream and closes it.
		 */
		public interface DataSource {
			void outputData(OutputStream out) throws IOException;
		}

		public PipedInputStreamProvider(DataSource source) {
			this.source = source;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			final IOException[] error = new IOException[1];
			final PipedInputStream in = new PipedInputStream(PIPE_SIZE) {
				@Override
				public synchronized int read() throws IOException {
					return checkEnd(super.read());
				}

				@Override
				public synchronized int read(byte[] b, int off, int len) throws IOException {
					return checkEnd(super.read(b,off,len));
				}

				private int checkEnd(int result) throws IOException {
					synchronized (error) {
						if (result < 0 && error[0] != null) { throw error[0]; }
					}
					return result;
				}
			};
			final PipedOutputStream out = new PipedOutputStream(in);
			final Thread thread = new Thread(() -> {
				try {
					source.outputData(out);
				} catch (IOException | RuntimeException e) {
					synchronized (error) {
						error[0] = (e instanceof IOException ? (IOException)e : new IOException(e));
					}
				} finally {
					try {
						out.close();
					} catch (IOException e) {
						// the reader sees the end of the data
					}
				}
			},OutputStreamResult.class.getName());
			thread.setDaemon(true);
			thread.start();
			return in;
		}

		private static final int PIPE_SIZE = 65536;

		private final DataSource source;
	}

}
