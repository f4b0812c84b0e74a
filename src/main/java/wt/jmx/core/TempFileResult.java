package wt.jmx.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * [FOR INTERNAL USE ONLY] A result whose data, a temporary file of the server or a stream,
 * travels to the client when serialized; the client's copy holds it in a local temporary file.
 * A server temporary file is deleted once sent.
 */
public class TempFileResult extends OutputStreamResult {

	private static final long serialVersionUID = 1L;

	/**
	 * @param tempFile  a temporary file, deleted once sent
	 */
	public TempFileResult(File tempFile) {
		this.file = tempFile;
	}

	/**
	 * @param provider  the source of the data
	 */
	public TempFileResult(OutputStreamResult.InputStreamProvider provider) {
		this.provider = provider;
	}

	/**
	 * Gets the stream of the data.
	 */
	public InputStream getInputStream() throws IOException {
		return (file != null ? new FileInputStream(file) : provider.getInputStream());
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// The data goes in chunks, each preceded by its length, ended by -1.
		final byte[] buffer = new byte[BUFFER_SIZE];
		try (InputStream in = getInputStream()) {
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.writeInt(count);
				out.write(buffer,0,count);
			}
		}
		out.writeInt(-1);
		if (file != null) {
			file.delete();
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		file = Files.createTempFile("TempFileResult",".tmp").toFile();
		file.deleteOnExit();
		final byte[] buffer = new byte[BUFFER_SIZE];
		try (OutputStream out = new FileOutputStream(file)) {
			int count;
			while ((count = in.readInt()) != -1) {
				in.readFully(buffer,0,count);
				out.write(buffer,0,count);
			}
		}
	}

	private static final int BUFFER_SIZE = 8192;

	private transient File file;
	private transient OutputStreamResult.InputStreamProvider provider;

}
