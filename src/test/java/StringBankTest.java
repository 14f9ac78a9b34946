/*
 * Tests the game's language string banks and its formatMessage through Reach, which loads the game
 * class, packs bank archives and calls members by name. Each bank test writes an archive, loads
 * one entry with loadBank, then reads strings back with getLabel. A label id keeps the bank number
 * from bit 10 up and the string index below, so bank 2's second string is 2 << 10 | 1 = 2049.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

/** The language string banks (loadBank, readBank, buildBankStrings, getLabel) and formatMessage. */
public class StringBankTest {
    private Class<?> game;

    @Before
    public void load() throws Exception {
        game = Reach.game();
    }

    private String label(int id) throws Exception {
        return (String) Reach.call(game, "getLabel", id);
    }

    @Test
    public void utf8DecodesOneToThreeByteCharactersAndAnythingElseIsEmpty() throws Exception {
        // Bank 0 holds eight strings: index 1 has no bytes and reads as null, and indices 3 to 7
        // are broken or four-byte UTF-8 and each reads as empty.
        Reach.archive("EN", Reach.raw(Reach.bank(0,
                "Start".getBytes("UTF-8"),
                new byte[0],
                "Caf\u00e9 \u20ac5 \u0416".getBytes("UTF-8"),
                new byte[] {'a', (byte) 0x80, 'b'},
                new byte[] {'a', (byte) 0xC3},
                new byte[] {'a', (byte) 0xE2, (byte) 0x82},
                new byte[] {'a', (byte) 0xF0, (byte) 0x9F, (byte) 0x98},
                "x\uD83D\uDE00".getBytes("UTF-8"))));
        Reach.call(game, "loadBank", "/EN", 0);
        assertEquals("Start", label(0));
        assertNull("a zero-length string", label(1));
        assertEquals("Caf\u00e9 \u20ac5 \u0416", label(2));
        assertEquals("a stray continuation byte", "", label(3));
        assertEquals("a cut-off two-byte sequence", "", label(4));
        assertEquals("a cut-off three-byte sequence", "", label(5));
        assertEquals("a cut-off four-byte sequence", "", label(6));
        assertEquals("a four-byte sequence", "", label(7));
    }

    @Test
    public void theBankNumberInTheDataPicksTheSlotAndReloadingATypeReleasesItsBank() throws Exception {
        // The second argument of loadBank picks an archive entry (0 raw, 1 LZMA), while the bank
        // number written inside that entry picks the slot its strings fill.
        Reach.archive("EN", Reach.raw(Reach.bank(0, "menu")), Reach.lzma(Reach.bank(2, "one", "two")));
        Reach.archive("DE", new byte[0], Reach.raw(Reach.bank(3, "drei")));
        Reach.call(game, "loadBank", "/EN", 0);
        Reach.call(game, "loadBank", "/EN", 1);
        assertEquals("menu", label(0));
        assertEquals("two", label(2 << 10 | 1));
        // Entry 0 of DE is empty, so type 1 is loaded from entry 1 and replaces bank 2 with bank
        // 3.
        Reach.call(game, "loadBank", "/DE", 1);
        assertEquals("drei", label(3 << 10));
        assertNull("bank 2 was released with its type", label(2 << 10 | 1));
        assertEquals("menu", label(0));
    }

    private String format(String s, String... args) throws Exception {
        return (String) Reach.call(game, "formatMessage", s, args);
    }

    @Test
    public void formatMessageReplacesPercentSDigitAndKeepsEveryOtherPercent() throws Exception {
        assertEquals("no marks", format("no marks"));
        assertEquals("Lv 3 of 9", format("Lv %s0 of %s1", "3", "9"));
        assertEquals("9-3-9", format("%s1-%s0-%s1", "3", "9"));
        // Only %s followed by a digit is replaced: %d, %sx and the lone % are copied unchanged.
        assertEquals("50% off %d %sx", format("50% off %d %sx", "3"));
        assertEquals("end %s", format("end %s", "3"));
        assertEquals("end 3%", format("end %s0%", "3"));
    }
}
