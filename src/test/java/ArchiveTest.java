/*
 * Drives the game's archive reader by reflection. Each test builds one or more archives with
 * Reach.archive, opens one with openArchive, and reads entries by index through loadBlock,
 * readObject or loadPage. Reads go out of order and repeat earlier entries, so a reader that only
 * moved forward, or left the stream in the wrong place after an entry, would return the wrong
 * bytes. The game class is looked up before each test through Reach.game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.tukaani.xz.LZMA2Options;

/** The archive reader: parts, offsets and seeking, raw and LZMA entries, typed values, a missing file. */
public class ArchiveTest {
    private Class<?> game;

    @Before
    public void load() throws Exception {
        game = Reach.game();
    }

    /**
     * Returns the raw bytes of entry index from the archive last opened with openArchive.
     */
    private byte[] block(int index) throws Exception {
        return (byte[]) Reach.call(game, "loadBlock", index);
    }

    @Test
    public void rawEntriesComeFromTheirPartInAnyOrder() throws Exception {
        // Part 0 holds entries 0 and 1 (1 is empty), part 1 (file "/t.1") entries 2 and 3.
        Reach.archive("t", new int[] {0, 2}, Reach.raw("zero".getBytes()), new byte[0],
                Reach.raw("two".getBytes()), Reach.raw("three".getBytes()));
        Reach.call(game, "openArchive", "/t");
        // Entry 3 is read first, so the reader must reach the second part before anything of the
        // first part has been read.
        assertEquals("three", new String(block(3)));
        assertEquals("zero", new String(block(0)));
        // An empty entry comes back as a zero-length array, not null.
        assertEquals(0, block(1).length);
        assertEquals("two", new String(block(2)));
        // Repeating entries in reverse order checks reads that go backwards, both within a part
        // and across parts.
        assertEquals("three", new String(block(3)));
        assertEquals("two", new String(block(2)));
        assertEquals("zero", new String(block(0)));
    }

    @Test
    public void lzmaEntriesDecodeWithAnyPropertiesAndKeepTheStreamInStep() throws Exception {
        // Random runs and copies from near and far give literals, matches and repeated distances.
        Random random = new Random(1);
        // The data comes in runs of 1 to 300 bytes. Each run copies from a start 1 to 8 or 1 to
        // 20000 bytes back. About one byte in three, and every byte whose start falls before the
        // data, is instead a fresh random value below 16.
        byte[] data = new byte[40000];
        for (int i = 0; i < data.length; ) {
            int len = 1 + random.nextInt(300);
            int from = i - 1 - random.nextInt(random.nextBoolean() ? 8 : 20000);
            for (int k = 0; k < len && i < data.length; k++, i++) {
                data[i] = from < 0 || random.nextInt(3) == 0 ? (byte) random.nextInt(16) : data[from + k];
            }
        }
        // With lc 0, lp 2 and pb 0, entry 2 carries different LZMA properties from entry 0, so the
        // decoder must take them from each entry.
        LZMA2Options other = new LZMA2Options();
        other.setLcLp(0, 2);
        other.setPb(0);
        Reach.archive("z", Reach.lzma(data), Reach.raw("after".getBytes()), Reach.lzma(data, other),
                Reach.lzma("tail".getBytes()));
        Reach.call(game, "openArchive", "/z");
        assertArrayEquals(data, block(0));
        // A raw entry sits between two compressed ones and is read again after them. This checks
        // that decoding leaves the stream where the next entry starts.
        assertEquals("after", new String(block(1)));
        assertArrayEquals(data, block(2));
        assertEquals("tail", new String(block(3)));
        assertEquals("after", new String(block(1)));
    }

    @Test
    public void readObjectParsesEveryValueKindRawOrCompressed() throws Exception {
        // These bytes are stored raw as entry 2 and compressed as entry 8, and both must read the
        // same. The expected values read them as little-endian shorts: 0x34 0x12 gives 0x1234 and
        // 0xFF 0xFF gives -1.
        byte[] shorts = {(byte) 0x19, 2, 0, 0x34, 0x12, (byte) 0xFF, (byte) 0xFF};
        Reach.archive("v",
                Reach.raw(new byte[] {0x00, 2, 7, (byte) 0xFF}),
                Reach.raw(new byte[] {0x01, 2, 5, (byte) 0xFF}),
                Reach.raw(shorts),
                Reach.raw(new byte[] {0x02, 1, (byte) 0x80}),
                Reach.raw(new byte[] {0x12, 1, 0x00, (byte) 0x80}),
                Reach.raw(new byte[] {0x22, 1, 1, 2, 3, (byte) 0x84}),
                Reach.raw(new byte[] {0x24, 2, 0x00, 1, 9, 0x00, 0}),
                Reach.raw(new byte[] {0x36, 1, 0x26, 1, 0x02, 1, -3}),
                Reach.lzma(shorts));
        Reach.call(game, "openArchive", "/v");
        assertArrayEquals(new byte[] {7, -1}, (byte[]) read(0));
        assertArrayEquals(new short[] {5, -1}, (short[]) read(1));
        assertArrayEquals(new short[] {0x1234, -1}, (short[]) read(2));
        // Bytes and pairs are sign-extended into int arrays. 0x80 gives -128, 00 80 gives -32768,
        // and 01 02 03 84 gives 0x84030201.
        assertArrayEquals(new int[] {-128}, (int[]) read(3));
        assertArrayEquals(new int[] {-32768}, (int[]) read(4));
        assertArrayEquals(new int[] {0x84030201}, (int[]) read(5));
        assertArrayEquals(new byte[][] {{9}, {}}, (byte[][]) read(6));
        assertArrayEquals(new int[][][] {{{-3}}}, (int[][][]) read(7));
        assertArrayEquals(new short[] {0x1234, -1}, (short[]) read(8));
        // Reading a value straight from the stream keeps the position right for a later entry.
        assertArrayEquals(new short[] {5, -1}, (short[]) read(1));
    }

    @Test
    public void aPageRecordOfAnUnknownTypeIsItsHeaderAloneAndTheNextRecordStillDecodes() throws Exception {
        // Each record: type, three shorts and a byte of header; type 201 then two shorts and five bytes.
        byte[] page = {(byte) 200, 1, 0, 2, 0, 3, 0, 4,
            (byte) 201, 5, 0, 6, 0, 7, 0, 8, 40, 0, 30, 0, 1, 2, 3, 4, 5};
        Reach.archive("8", Reach.raw(page));
        Reach.call(game, "resetCaches");
        Reach.call(game, "loadPage", 0, false);
        short[][] records = ((short[][][]) Reach.get(game, "pageRecords"))[0];
        // Both records come back. The unknown type 200 takes only its eight header bytes, so type
        // 201 starts right after them.
        assertEquals(2, records.length);
        assertArrayEquals(new short[] {200, 1, 2, 3, 4}, records[0]);
        // Type 201 adds two shorts, 40 and 30, and five bytes after its header, which makes twelve
        // values.
        assertArrayEquals(new short[] {201, 5, 6, 7, 8, 40, 30, 1, 2, 3, 4, 5}, records[1]);
    }

    private Object read(int index) throws Exception {
        return Reach.call(game, "readObject", index);
    }

    @Test
    public void aMissingArchiveFailsAndTheNextOneStillOpens() throws Exception {
        Reach.archive("t", Reach.raw("zero".getBytes()));
        // A missing file throws a RuntimeException. The open of /t that follows must still work,
        // so a failed open must not block the next one.
        try {
            Reach.call(game, "openArchive", "/missing");
            fail("a missing archive must not open");
        } catch (RuntimeException expected) {
            // runLoadStep catches this and abandons the step.
        }
        Reach.call(game, "openArchive", "/t");
        assertEquals("zero", new String(block(0)));
    }
}
