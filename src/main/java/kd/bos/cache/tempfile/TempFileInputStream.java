/*
 * Exposes at most totalSize bytes of a wrapped stream and stops there even if more data follows.
 * It pulls data in chunks of up to 10 MiB into an internal buffer. All reads and skips consume
 * that buffer and refill it when it is drained.
 */
package kd.bos.cache.tempfile;

import java.io.IOException;
import java.io.InputStream;

public class TempFileInputStream extends InputStream {
	private int readSize;
	private final int totalSize;
	private byte[] buf;
	private int pos = 0;

	private final InputStream wrappedStream;

	public TempFileInputStream(InputStream in, int totalSize) {
		this.wrappedStream = in;
		this.totalSize = totalSize;
	}

	private synchronized int preRead() throws IOException {
		// Chunk limit of 10 MiB, filled in reads of 8 KiB.
		int preLen = 10485760;
		byte[] preBuf = new byte[preLen];
		int prePos = 0;

		int len = 8192;
		byte[] readBuf = new byte[len];

		int read;
		// The last read shrinks to the room left, so a chunk never exceeds 10 MiB; the loop stops
		// when the chunk is full or the wrapped stream ends.
		while (preLen > 0 && (read = this.wrappedStream.read(readBuf, 0, len = Math.min(len, preLen))) != -1) {
			System.arraycopy(readBuf, 0, preBuf, prePos, read);
			preLen -= read;
			prePos += read;
		}
		// The buffer is trimmed to the bytes actually read, and a return of 0 tells callers the
		// wrapped stream is exhausted.
		this.buf = new byte[prePos];
		this.pos = 0;
		System.arraycopy(preBuf, 0, this.buf, 0, prePos);
		return prePos;
	}

	public synchronized int read() throws IOException {
		if (this.readSize >= this.totalSize) {
			return -1;
		}
		if (this.buf != null && this.pos < this.buf.length) {
			this.readSize++;
			return this.buf[this.pos++] & 0xFF;
		}
		if (preRead() != 0) {
			this.readSize++;
			return this.buf[this.pos++] & 0xFF;
		}
		return -1;
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (b == null)
			throw new NullPointerException();
		if (off < 0 || len < 0 || len > b.length - off)
			throw new IndexOutOfBoundsException();
		if (len == 0) {
			return 0;
		}
		if (this.readSize >= this.totalSize) {
			return -1;
		}
		// Example: totalSize 100, readSize 90, len 4096 copies at most 10 bytes.
		len = Math.min(this.totalSize - this.readSize, len);

		int need = len;
		while (need > 0) {
			if ((this.buf == null || this.pos >= this.buf.length) && preRead() == 0) {
				// Returns the partial count if the wrapped stream ends mid-request, and -1 only if
				// nothing was copied.
				return (len - need == 0) ? -1 : (len - need);
			}

			int read = Math.min(this.buf.length - this.pos, need);
			System.arraycopy(this.buf, this.pos, b, off, read);
			this.pos += read;
			this.readSize += read;
			need -= read;
			off += read;
		}
		return len;
	}

	public synchronized long skip(long n) throws IOException {
		// A negative n returns 0. The int cast holds because n is clamped to the remaining int
		// count.
		n = Math.min(this.totalSize - this.readSize, n);
		if (n < 0L) {
			return 0L;
		}
		int need = (int) n;
		while (need > 0) {
			if ((this.buf == null || this.pos >= this.buf.length) && preRead() == 0) {
				return n - need;
			}

			int skip = Math.min(this.buf.length - this.pos, need);
			need -= skip;
			this.pos += skip;
			this.readSize += skip;
		}
		return n;
	}

	public void close() throws IOException {
		if (this.wrappedStream != null)
			this.wrappedStream.close();
	}

	/**
	 * Reports the declared bytes still allowed, not the bytes held in the buffer.
	 */
	public synchronized int available() throws IOException {
		return this.totalSize - this.readSize;
	}

	public synchronized void mark(int readlimit) {
	}

	public synchronized void reset() throws IOException {
		throw new IOException("mark/reset not supported");
	}

	public boolean markSupported() {
		return false;
	}
}
