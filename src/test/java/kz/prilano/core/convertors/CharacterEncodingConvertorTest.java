/*
 * Converts a string between the Kazakh and the mapped letter sets with both the char tables and
 * the byte tables. Each pair of tables must give the same result in both directions. A null table
 * must be refused with a message naming the parameter.
 */
package kz.prilano.core.convertors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CharacterEncodingConvertorTest {

    private static final String KAZAKH = "\u04b0\u0492\u04d9 CN=\u049a\u0430\u0437\u0430\u049b";
    /**
     * MAPPED is KAZAKH after conversion; the characters the two strings share, such as the space
     * and "CN=", pass through unchanged.
     */
    private static final String MAPPED = "\u0402\u0403\u0455 CN=\u040c\u0430\u0437\u0430\u045c";

    private final CharacterEncodingConvertor convertor = new CharacterEncodingConvertor();

    @Test
    public void charTablesMapKazakhLettersBothWays() throws Exception {
        assertEquals(MAPPED, convertor.convert(KAZAKH, CharacterEncodingConvertor.kazChars, CharacterEncodingConvertor.rusChars));
        assertEquals(KAZAKH, convertor.convert(MAPPED, CharacterEncodingConvertor.rusChars, CharacterEncodingConvertor.kazChars));
    }

    @Test
    public void byteTablesMapKazakhLettersBothWays() throws Exception {
        assertEquals(MAPPED, convertor.convert(KAZAKH, CharacterEncodingConvertor.tablePart1251k, CharacterEncodingConvertor.tablePart1251));
        assertEquals(KAZAKH, convertor.convert(MAPPED, CharacterEncodingConvertor.tablePart1251, CharacterEncodingConvertor.tablePart1251k));
    }

    @Test
    public void nullTablesAreRefused() throws Exception {
        try {
            // The casts select the char[] and the byte[] overload, so the null check of each table
            // form is exercised.
            convertor.convert(KAZAKH, (char[]) null, CharacterEncodingConvertor.rusChars);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("fromChars parameter must not be null", e.getMessage());
        }
        try {
            convertor.convert(KAZAKH, CharacterEncodingConvertor.tablePart1251k, (byte[]) null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("toTable parameter must not be null", e.getMessage());
        }
    }
}
