package kz.prilano.tumarcsp;

public class DataConverter {

    /**
     * Copy of an array on its way to a native call, so the CSP never writes into the caller's
     * array; null stays null.
     */
    public static byte[] byteArrayToByteArray(byte[] data) {
        return data == null ? null : data.clone();
    }

    /**
     * Counts bytes from offset up to the first zero byte or the end of the array.
     */
    public static int getSizeWithoutNulls(byte[] data, int offset) {
        int size = 0;
        // Stops at the first zero byte. For example, {0x41, 0x42, 0, 0x43} at offset 0 gives 2. An
        // offset past the end gives 0, and a negative offset throws
        // ArrayIndexOutOfBoundsException.
        while (offset + size < data.length && data[offset + size] != 0) {
            size++;
        }
        return size;
    }
}
