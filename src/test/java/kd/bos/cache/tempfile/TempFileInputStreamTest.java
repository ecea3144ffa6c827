/*
 * Checks that the temp file stream stops at a given total size. A 20-byte source capped at 12
 * gives exactly 12 bytes across read, skip and bulk read, and a source shorter than the cap ends
 * where the source ends.
 */
package kd.bos.cache.tempfile;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class TempFileInputStreamTest {

	@Test
	public void stopsAtTotalSize() throws Exception {
		byte[] data = "0123456789abcdefghij".getBytes("UTF-8");
		TempFileInputStream in = new TempFileInputStream(new ByteArrayInputStream(data), 12);
		assertEquals(12, in.available());
		assertEquals('0', in.read());
		assertEquals(3, in.skip(3));
		byte[] buf = new byte[20];
		// After 1 byte read and 3 skipped, 8 of the 12 remain, though the call asks for 20.
		assertEquals(8, in.read(buf, 0, 20));
		assertEquals("456789ab", new String(buf, 0, 8, "UTF-8"));
		assertEquals(0, in.available());
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(buf, 0, 20));

		TempFileInputStream shorter = new TempFileInputStream(new ByteArrayInputStream(data, 0, 5), 12);
		// Only 5 bytes exist below the cap of 12, so the next read reports the end.
		assertEquals(5, shorter.read(buf, 0, 20));
		assertEquals(-1, shorter.read(buf, 0, 20));
	}
}
