/*
 * Writes a short, an int, a double and raw bytes with PNDataOutputStream, checks the exact
 * little-endian bytes, then reads the values back in the same order with PNDataInputStream.
 */
package com.garbevan.api.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PNDataStreamTest {
	@Test
	public void valuesAreWrittenLittleEndianAndReadBack() throws Exception {
		PNDataOutputStream out = new PNDataOutputStream();
		out.writeShort((short) 1);
		out.writeInt(0x01020304);
		out.writeDouble(-2.5);
		out.write(new byte[] { 9, 8 });
		out.close();
		byte[] bytes = out.toByteArray();

		// The 2 + 4 + 8 + 2 bytes come lowest byte first: the short 1 gives 1, 0 and 0x01020304
		// gives 4, 3, 2, 1.
		assertArrayEquals(new byte[] { 1, 0, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 4, (byte) 0xC0, 9, 8 }, bytes);

		PNDataInputStream in = new PNDataInputStream(bytes);
		assertEquals(1, in.readShort());
		assertEquals(0x01020304, in.readInt());
		assertEquals(-2.5, in.readDouble(), 0);
		byte[] rest = new byte[4];
		// Only the two raw bytes remain, so read fills 2 of the 4 slots, and the next read returns
		// -1 at the end of the data.
		assertEquals(2, in.read(rest));
		assertEquals(-1, in.read(rest));
		in.close();
	}
}
