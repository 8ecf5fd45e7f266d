/*
 * Converts between bytes and hex text, packs and unpacks 4-byte ints, and copies byte ranges. Each
 * int and range helper takes a type of 0 for little endian or 1 for big endian, and throws
 * IllegalArgumentException for any other value. getUrl converts a URL or profile name through the
 * Tumar CSP functions, using a short-lived provider context.
 */
package kz.prilano.core;

import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class UtilCM {
    public static final String hexChars = "0123456789ABCDEF";

    /**
     * Only the low 8 bits of val are used, so a sign-extended byte works: -1 gives "FF", and 0x1AB
     * gives "AB".
     */
    public static String toHexByte(int val)
    {
        return "" + hexChars.charAt((val>>4)&15) + hexChars.charAt(val&15);
    }

 /**
  * Produces lowercase hex. Adding 0x100 forces three hex digits before the first is dropped, so 5
  * becomes "105" and then "05".
  */
 public String getHexString(byte[] b) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            result +=
                    Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return result;
    }

    /**
     * Expects an even length of hex digits in either case, so an odd length makes charAt(i+1)
     * throw. For example, "0aFF" gives {0x0A, (byte)0xFF}.
     */
    public static byte[] hex2array(String hex){
        int hexLength = hex.length();
        byte[] data = new byte[hexLength / 2];
        for (int i = 0; i < hexLength; i += 2) {
            data[i / 2] = (byte)((Character.digit(hex.charAt(i), 16) << 4)
                                 + Character.digit(hex.charAt(i+1), 16));
        }
    return data;
    }

    /**
     * Uppercase, two characters per byte; an empty array gives "".
     */
    public static String array2hex(byte[] value) {
        String ret = new String();
        for (int i=0;i<value.length;i++) {
            ret += toHexByte(value[i]);
        }
        return ret;
    }

    /**
     * Keeps the big-endian default of the three-argument form.
     */
    @Deprecated
    public static int byteToInt(byte [] x, int offset) {
      return byteToInt(x, offset, 1);
    }

    /**
     * Reads the four bytes from offset to offset+3, so the array must reach that far. The top byte
     * needs no mask because <<24 drops its sign bits. Bytes {0x12,0x34,0x56,0x78} give 0x12345678
     * for type 1 and 0x78563412 for type 0.
     */
    public static int byteToInt(byte [] x, int offset, int type) {
       switch (type) {
           case 0 :    // Little Endian
               return ((x[offset++] & 0xff) | ((x[offset++] & 0xff) << 8) |
                       ((x[offset++] & 0xff) << 16) | (x[offset++] << 24));
           case 1 :    // Big Endian
               return ((x[offset++] << 24) | ((x[offset++] & 0xff) << 16) |
                       ((x[offset++] & 0xff) << 8) | (x[offset++] & 0xff)) ;
           default :
               throw new IllegalArgumentException("Illegal type: "+ type);
       }
    }

    @Deprecated
    public static byte[] intToByte(int x) {
        return intToByte(x, 1);
    }

    //convert new int(4)
    public static byte[] intToByte(int x, int type) {
        // The >>> shifts and byte casts keep each 8-bit slice. For 0x01020304, type 1 gives
        // {1,2,3,4} and type 0 gives {4,3,2,1}.
        byte []out = new byte[4];
        switch (type) {
            case 0 :    // Little Endian
                out[0] = (byte)x;
                out[1] = (byte)(x >>> 8);
                out[2] = (byte)(x >>> 16);
                out[3] = (byte)(x >>> 24);
                break;
            case 1 :    // Big Endian
                out[0] = (byte)(x >>> 24);
                out[1] = (byte)(x >>> 16);
                out[2] = (byte)(x >>> 8);
                out[3] = (byte)x;
                break;
            default :
                throw new IllegalArgumentException("Illegal type: "+ type);
        }
        return out;
    }

    // copies bytes from x to new array from offset to offset+size
    public static byte[] copyByte(byte[] x, int offset, int size) {
        byte[] out = new byte[size];
        // Bad offset or size makes arraycopy throw; size 0 gives an empty array.
        System.arraycopy(x, offset, out, 0, size);
        return out;
    }

    /**
     * Takes the same range as copyByte but reverses it: x={1,2,3,4}, offset 1, size 3 gives
     * {4,3,2}.
     */
    public static byte[] inverseCopyByte(byte[] x, int offset, int size) {
    byte[] out = new byte[size];
    for (int i = 0; i < size; i++) {
        out[size - i - 1] = x[offset + i];
    }
    return out;
    }

    // copies bytes from x to new array from offset to offset+size, reversed for Little Endian
    public static byte[] copyByte(byte[] x, int offset, int size, int type) {
    switch (type) {
        case 0 : // Little Endian
           return inverseCopyByte(x, offset, size);
        case 1 : // Big Endian
           return copyByte(x, offset, size);
        default :
           throw new IllegalArgumentException("Illegal type: "+ type);
    }
    }

    /**
     * Alias kept for callers of the old name; the result equals getUrl.
     */
    @Deprecated
    public static String getFullProfileName(String urlOrProfile, String param, int paramType) {
        return getUrl(urlOrProfile, param, paramType);
    }

    public static String getUrl(String urlOrProfile, String param, int paramType) {
        // A null argument becomes "" and surrounding whitespace is trimmed before the provider
        // sees it.
        urlOrProfile = (urlOrProfile==null) ? "" : urlOrProfile.trim();
        param = param==null ? "" : param.trim();
        // A fresh provider context is acquired for each call and released after the conversion,
        // whether it succeeds or not, so no handle outlives the call.
        Number hProvLocal = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);
        try {
            return TumarCspFunctions.cpUrlToNewUrl(urlOrProfile, param, paramType, hProvLocal);
        } finally {
            TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
        }
    }
}
