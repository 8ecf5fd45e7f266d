/*
 * Replaces chosen Cyrillic letters in a string with others by looking them up in two tables whose
 * entries correspond by index. One form of convert works on the string's UTF-16 bytes and takes
 * tables of two-byte entries. The other works on chars and takes char arrays. Each of the four
 * public tables holds twenty letters, so any two of the same kind can serve as a from/to pair.
 */
package kz.prilano.core.convertors;

import java.io.UnsupportedEncodingException;

public class CharacterEncodingConvertor {
  /**
   * Each letter is two bytes, high byte first, which is the order the byte convert compares
   * directly in big-endian mode.
   */
  public static final byte[] tablePart1251k = {
    0x04, (byte)0xB0, // Ұ
    0x04, (byte)0x92, // Ғ
    0x04, (byte)0x93, // ғ
    0x04, (byte)0xE8, // Ө
    0x04, (byte)0xA2, // Ң
    0x04, (byte)0x9A, // Қ
    0x04, (byte)0xBA, // Һ
    0x04, (byte)0xAE, // Ү
    0x04, (byte)0xB1, // ұ
    0x04, (byte)0xE9, // ө
    0x04, (byte)0xA3, // ң
    0x04, (byte)0x9B, // қ
    0x04, (byte)0xBB, // һ
    0x04, (byte)0xAF, // ү
    0x04, (byte)0x96, // Җ
    0x04, (byte)0xB2, // Ҳ
    0x04, (byte)0xB3, // ҳ
    0x04, (byte)0x97, // җ
    0x04, (byte)0xD8, // Ә
    0x04, (byte)0xD9  // ә
    };

  public static final byte[] tablePart1251 = {
      0x04, (byte) 0x02,      //Ђ
      0x04, (byte) 0x03,      //Ѓ
      0x04, (byte) 0x53,      //ѓ
      0x04, (byte) 0x09,      //Љ
      0x04, (byte) 0x0A,      //Њ
      0x04, (byte) 0x0C,      //Ќ
      0x04, (byte) 0x0B,      //Ћ
      0x04, (byte) 0x0F,      //Џ
      0x04, (byte) 0x52,      //ђ
      0x04, (byte) 0x59,      //љ
      0x04, (byte) 0x5A,      //њ
      0x04, (byte) 0x5C,      //ќ
      0x04, (byte) 0x5B,      //ћ
      0x04, (byte) 0x5F,      //џ
      0x04, (byte) 0x08,      //Ј
      0x04, (byte) 0x90,      //Ґ
      0x04, (byte) 0x91,      //ґ
      0x04, (byte) 0x58,      //ј
      0x04, (byte) 0x05,      //Ѕ
      0x04, (byte) 0x55      //ѕ
  };

  /**
   * A char form of the letters, for the char convert; entry j of the from array is replaced by
   * entry j of the to array.
   */
  public static final char[] kazChars = {
    '\u04b0',
    '\u0492',
    '\u0493',
    '\u04e8',
    '\u04a2',
    '\u049a',
    '\u04ba',
    '\u04ae',
    '\u04b1',
    '\u04e9',
    '\u04a3',
    '\u049b',
    '\u04bb',
    '\u04af',
    '\u0496',
    '\u04b2',
    '\u04b3',
    '\u0497',
    '\u04d8',
    '\u04d9'
  };

  public static final char[] rusChars = {
    '\u0402',
    '\u0403',
    '\u0453',
    '\u0409',
    '\u040a',
    '\u040c',
    '\u040b',
    '\u040f',
    '\u0452',
    '\u0459',
    '\u045a',
    '\u045c',
    '\u045b',
    '\u045f',
    '\u0408',
    '\u0490',
    '\u0491',
    '\u0458',
    '\u0405',
    '\u0455'
  };

  /**
   * toTable is read at every index of fromTable, so it must be at least as long, or an
   * ArrayIndexOutOfBoundsException follows. A null data throws NullPointerException.
   */
  public String convert(String data, byte[] fromTable, byte[] toTable) throws UnsupportedEncodingException {
    if (fromTable == null) {
      throw new IllegalArgumentException("fromTable parameter must not be null");
    }
    if (toTable == null) {
      throw new IllegalArgumentException("toTable parameter must not be null");
    }
    byte[] unicodeString = data.getBytes("UNICODE");
    boolean littleEndian = false;boolean bigEndian = false;
    for (int i = 0; i < unicodeString.length; i += 2) {
//we handle leading bytes FE and FF
      int j = 0; // index in tables of letters to replace

      // The byte order is taken only from a byte-order mark at the start; if neither mark is
      // found, both flags stay false and no pair is replaced.
      if (i == 0) {
       if ((unicodeString[i] == (byte)0xFE)&&(unicodeString[i+1] == (byte)0xFF))
       bigEndian = true;
       else if ((unicodeString[i] == (byte)0xFF)&&(unicodeString[i+1] == (byte)0xFE))
       littleEndian = true;
      }

        for (; j < fromTable.length; j += 2) {
         if (bigEndian) {        
          if ((unicodeString[i] == fromTable[j]) && (unicodeString[i + 1] == fromTable[j + 1])) {
            unicodeString[i] = toTable[j];
            unicodeString[i + 1] = toTable[j + 1];
          }
         } else if (littleEndian){
          // In little-endian order the table bytes are compared swapped: the entry
          // {0x04,(byte)0xB0} matches stream bytes B0 04 and is written back in that order.
          if ((unicodeString[i] == fromTable[j+1]) && (unicodeString[i + 1] == fromTable[j])) {
            unicodeString[i] = toTable[j+1];
            unicodeString[i + 1] = toTable[j];
          }
        }
      }
    }
    // Decoding with the same charset reads the leading byte-order mark again, so the bytes are
    // interpreted in the order detected above.
    String result = new String(unicodeString, "UNICODE");
    return result;
  }

  /**
   * @param fromChars must not be null
   * @param toChars must not be null
   */
  public String convert(String data, char[] fromChars, char[] toChars) throws UnsupportedEncodingException {
    // Unlike the byte form, no byte order is involved; each UTF-16 char of data is compared as is,
    // and data must not be null.
    if (fromChars == null) {
      throw new IllegalArgumentException("fromChars parameter must not be null");
    }
    if (toChars == null) {
      throw new IllegalArgumentException("toChars parameter must not be null");
    }
    char[] chars = new char[data.length()];
    data.getChars(0,data.length(), chars, 0);
    for (int i = 0; i < chars.length; i++) {
      // The break makes the first matching index win, and each char is replaced at most once, so a
      // result is never mapped again. With from {'a','b'} and to {'b','c'}, "ab" becomes "bc", not
      // "cc".
      for (int j = 0; j < fromChars.length; j++) {
        if (chars[i] == fromChars[j]) {
          chars[i] = toChars[j];
          break;
        }
      }
    }
    String result = new String(chars);
    return result;
  }
}
