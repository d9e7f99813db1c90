/*
 * The compression is deferred until the first read or available call. That call pulls the whole
 * source through a GZIPOutputStream into memory and closes the source. From then on, all reads
 * come from a ByteArrayInputStream over the compressed bytes. The created and read flags make this
 * happen once, and memory use grows with the compressed size.
 */
package com.zalnoren.mbs.impl.services.log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This wrapper stream reads the whole source stream, compresses it in memory using GZIP compression and provides the compressed data to the reader.
 * 
 */
public class RemoteZipInputStream extends InputStream {

	private InputStream source;

	private GZIPOutputStream gzip;
	private ByteArrayOutputStream baos;
	private ByteArrayInputStream bais;
	/**
	 * A 4096-byte chunk buffer, allocated in checkCreated and dropped once readFully finishes.
	 */
	private byte[] readBuffer;

	private boolean created = false;
	private boolean read = false;

	/**
	 * Instantiates a new object with the given stream as a source.
	 */
	public RemoteZipInputStream(InputStream source) {
		this.source = source;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException {

		checkCreated();
		return this.bais.read();
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#read(byte[])
	 */
	@Override
	public int read(byte[] b) throws IOException {
		// Delegates to the ranged read, so both array forms trigger compression the same way.
		return read(b, 0, b.length);
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {

		checkCreated();
		return this.bais.read(b, off, len);
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available() throws IOException {

		checkCreated();
		// The null check covers calls made after close.
		return (this.bais == null) ? 0 : this.bais.available();
	}

	private void checkCreated() throws IOException {

		if (this.created) {
			// A source that failed in readFully left no data; the next call reports it again.
			if (!this.read) {
				throw new IOException("Source stream failed");
			}
			return;
		}

		// create the resources
		this.readBuffer = new byte[4096];
		this.baos = new ByteArrayOutputStream();
		// The 1024 is the deflater's internal buffer size; the compressed data accumulates in
		// baos.
		this.gzip = new GZIPOutputStream(this.baos, 1024);

		// The flag is set before readFully runs.
		this.created = true;

		try {
			readFully();
		} catch (IOException e) {
			// A failure before all was read releases the compressor and the source.
			if (!this.read) {
				this.gzip.close();
				close();
			}
			throw e;
		}
	}

	private void readFully() throws IOException {

		if (this.read) {
			return;
		}

		// compress all data from the source into the baos
		int size = this.source.read(this.readBuffer);
		// Stops on -1 at end of stream, and also on a read of 0 bytes.
		while (size > 0) {
			this.gzip.write(this.readBuffer, 0, size);
			this.gzip.flush();

			size = this.source.read(this.readBuffer);
		}

		// we don't need the buffer here
		this.readBuffer = null;

		this.read = true;

		// flush the zip stream
		this.gzip.flush();
		// Closing writes the GZIP trailer, which must happen before toByteArray or the copied data
		// would be incomplete.
		this.gzip.close();
		this.gzip = null;

		// initialize the source stream
		this.bais = new ByteArrayInputStream(this.baos.toByteArray());

		// close source stream and baos
		this.baos.close();
		this.baos = null;

		// The source is closed here rather than in close.
		this.source.close();
		this.source = null;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#close()
	 */
	@Override
	public void close() throws IOException {

		// Releases the compressed buffer, and the source if readFully has not already closed it.
		if (this.bais != null) {
			this.bais.close();
			this.bais = null;
		}
		if (this.source != null) {
			this.source.close();
			this.source = null;
		}
	}
}
