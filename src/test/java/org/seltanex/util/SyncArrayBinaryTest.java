/*
 * Tests that SyncArrayBinary grows past a capacity of 2 across every write overload, copies out
 * the whole data or a prefix, and resets, and that writes from concurrent threads lose no bytes.
 */
package org.seltanex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class SyncArrayBinaryTest {

	@Test
	public void writesPastCapacityAndResets() throws Exception {
		SyncArrayBinary bin = new SyncArrayBinary(2);
		bin.write(1);
		bin.write(new byte[] {2, 3});
		// Only the first two of the three bytes are written.
		bin.write(new byte[] {4, 5, 6}, 2);
		// The buffer covers offset 1 for two bytes, so only 7 and 8 are written.
		bin.write(ByteBuffer.wrap(new byte[] {0, 7, 8}, 1, 2));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 7, 8}, bin.getBinary());
		assertArrayEquals(new byte[] {1, 2, 3}, bin.getBinary(3));
		assertEquals(8, bin.getByte(6));
		assertEquals(7, bin.length());
		bin.reset();
		assertEquals(0, bin.getBinary().length);
	}

	@Test
	public void keepsEveryByteWrittenFromSeveralThreads() throws Exception {
		final SyncArrayBinary bin = new SyncArrayBinary(1);
		Thread[] threads = new Thread[4];
		for(int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				try {
					for(int i = 0; i < 1000; i++) {
						bin.write(new byte[] {1, 2});
					}
				} catch(Exception e) {
					throw new RuntimeException(e);
				}
			});
			threads[t].start();
		}
		for(Thread t : threads) {
			t.join();
		}
		// Four threads each write 1000 pairs of bytes: 4 × 1000 × 2 = 8000.
		assertEquals(8000, bin.length());
	}
}
