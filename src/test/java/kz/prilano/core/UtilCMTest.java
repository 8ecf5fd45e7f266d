/*
 * Checks UtilCM's byte helpers: hex in both directions, ints to and from four bytes, and copying a
 * byte range. The type argument 1 means big-endian and 0 little-endian; any other value is
 * refused.
 */
package kz.prilano.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilCMTest {

    @Test
    public void hexConvertsBothWays() {
        byte[] bytes = {0x00, (byte) 0xA7, 0x7F, (byte) 0xFF};
        // Output is upper case with two digits per byte, while input is accepted in mixed case.
        assertEquals("00A77FFF", UtilCM.array2hex(bytes));
        assertArrayEquals(bytes, UtilCM.hex2array("00a77fFF"));
    }

    @Test
    public void intsConvertInBothByteOrders() {
        byte[] bigEndian = {0x00, 0x00, 0x01, 0x02};
        byte[] littleEndian = {0x02, 0x01, 0x00, 0x00};
        // 0x0102 is 258, read from offset 0 in either byte order.
        assertEquals(258, UtilCM.byteToInt(bigEndian, 0, 1));
        assertEquals(258, UtilCM.byteToInt(littleEndian, 0, 0));
        // The four bytes form a signed int, so 0xFFFFFFFE gives -2.
        assertEquals(-2, UtilCM.byteToInt(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE}, 0, 1));
        assertArrayEquals(bigEndian, UtilCM.intToByte(258, 1));
        assertArrayEquals(littleEndian, UtilCM.intToByte(258, 0));
    }

    @Test
    public void copyByteReversesForLittleEndianOnly() {
        byte[] data = {9, 1, 2, 3, 9};
        // The three bytes from offset 1 are {1, 2, 3}; type 0 returns them reversed.
        assertArrayEquals(new byte[] {3, 2, 1}, UtilCM.copyByte(data, 1, 3, 0));
        assertArrayEquals(new byte[] {1, 2, 3}, UtilCM.copyByte(data, 1, 3, 1));
    }

    @Test
    public void anUnknownByteOrderIsRefused() {
        // Each call gets type 2 and must throw IllegalArgumentException with the same message; a
        // call that returns normally reaches the AssertionError.
        for (Runnable call : new Runnable[] {
                () -> UtilCM.byteToInt(new byte[4], 0, 2),
                () -> UtilCM.intToByte(1, 2),
                () -> UtilCM.copyByte(new byte[4], 0, 4, 2)}) {
            try {
                call.run();
                throw new AssertionError("type 2 accepted");
            } catch (IllegalArgumentException e) {
                assertEquals("Illegal type: 2", e.getMessage());
            }
        }
    }
}
