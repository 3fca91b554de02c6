/*
 * Joins data that arrives as separate streams into one input stream. appendStream queues non-empty
 * streams in arrival order. The read methods drain that data and close each exhausted stream. When
 * nothing is queued they call source.exchange("data") and try again, and they return end of stream
 * only once source.isClosed() is true.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;

class ChunkedInputStream extends java.io.InputStream {

	private InputStream current;
	private HttpProxySocket source;

	// Appends a stream to the chain; an empty stream is closed and skipped.
	void appendStream(InputStream s) throws IOException {
		// Reading one byte tests whether the stream is empty; unread puts the byte back so no data
		// is lost.
		PushbackInputStream pbs = new PushbackInputStream(s);
		int first = pbs.read ();

		if (first == -1) {
			s.close ();
			return;
		}

		pbs.unread (first);

		// The SequenceInputStream keeps order, so earlier data is read fully before the new
		// stream.
		if (current != null)
			current = new SequenceInputStream(current, pbs);
		else
			current = pbs;
	}

	ChunkedInputStream(HttpProxySocket source) {
		this.source = source;
	}

	// InputStream methods.

	public
	int read() throws IOException {
		int result;
		for (;;) {
			if (current != null) {
				result = current.read();
				if (result == -1) {
					current.close();
					current = null;
					continue;
				}
				return result;
			} else {
				if (source.isClosed())
					return -1;
				source.exchange("data");
			}
		}
	}

	public
	int read(byte b[]) throws IOException {
		return read(b, 0, b.length);
	}

	public
	int read(byte b[], int off, int len) throws IOException {
		int result;
		for (;;) {
			if (current != null) {
				result = current.read(b, off, len);
				if (result > 0) {
					if (HttpProxySocket.debugLevel > 0) {
						String original = new String(b, 0, off, result > 6 ? 6 : result);
						System.out.println("Read " + result + " bytes, starts with" + original);
					}
					return result;
				}
				current.close();
				current = null;
			} else {
				if (source.isClosed())
					return -1;
				source.exchange("data");
			}
		}
	}
	/**
	 * This may block on source.exchange when nothing is buffered.
	 */
	public
	int available() throws IOException {
		if (source.isClosed())
			return 0;
		if (current != null && current.available() > 0)
			return current.available();
		source.exchange("data");
		return current != null ? current.available() : 0;
	}
}
