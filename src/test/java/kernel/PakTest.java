package kernel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HexFormat;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Harness;

/** The pak container as KResource reads it (kernel.md 1.1-1.5, 3.1), from paks written here. */
@RunWith(Harness.Fresh.class)
public class PakTest {
    @Before
    public void emulator() throws Exception {
        Harness.emulator();
        KResource.init();
    }

    private static void pak(String name, byte[]... entries) throws Exception {
        Harness.pak(name, entries);
    }

    private static byte[] entry(int type, String payload) {
        byte[] p = payload.getBytes();
        byte[] e = new byte[p.length + 1];
        e[0] = (byte) type;
        System.arraycopy(p, 0, e, 1, p.length);
        return e;
    }

    private static Object load(int id, int dataType) {
        return KResource.load((short) id, dataType).ro_ref;
    }

    private static String text(Object buffer) {
        return new String(((KFileBuffer) buffer).getByteArray());
    }

    @Test
    public void entryRunsToTheNextAbsoluteOffsetAndTheLastToTheExtraOne() throws Exception {
        pak("31.pak", entry(11, "first"), entry(11, "second"), entry(11, "last one"));
        assertEquals("second", text(load(31 << 10 | 1, 11)));
        assertEquals("last one", text(load(31 << 10 | 2, 11)));
    }

    @Test
    public void idBitsAbove10NameThePakFileAndTheLow10BitsTheEntry() throws Exception {
        pak("30.pak", entry(11, "a0"), entry(11, "a1"));
        pak("31.pak", entry(11, "b0"), entry(11, "b1"));
        assertEquals("a1", text(load(30 << 10 | 1, 11)));
        assertEquals("b0", text(load(31 << 10, 11)));
    }

    @Test
    public void typeByteNotTheRequestedTypeDecidesTheObject() throws Exception {
        pak("31.pak", entry(5, "raw"), entry(11, "buffer"));
        assertArrayEquals("raw".getBytes(), (byte[]) load(31 << 10, 11));
        assertTrue(load(31 << 10 | 1, 5) instanceof KFileBuffer);
    }

    @Test
    public void type11GivesABufferOfItsOwnCopyOfThePayloadAtPositionZero() throws Exception {
        pak("31.pak", entry(11, "x"), entry(11, "payload"));
        KFileBuffer b = (KFileBuffer) load(31 << 10 | 1, 11);
        assertEquals(0, b.Tell());
        assertEquals(7, b.getLength());
        assertEquals(7, b.getData().length);
        assertEquals('p', b.readByte());
    }

    @Test
    public void aSecondListLoadsAfterTheQueueWasEmptiedAndAlsoEndsAt100Percent() throws Exception {
        pak("31.pak", entry(11, "a"), entry(11, "b"));
        KResource.loadList(new int[] {31 << 10});
        assertEquals("a", text(KResource.dequeueRes().ro_ref));
        assertNull("the queue is empty", KResource.dequeueRes());
        KResource.loadList(new int[] {31 << 10 | 1});
        assertEquals("b", text(KResource.dequeueRes().ro_ref));
        assertEquals((byte) 100, Harness.get(KResource.class, "loaderStatus"));
    }

    /** A 1x1 indexed PNG with PLTE as the chunk after IHDR (kernel.md 2.1). */
    private static final byte[] PNG = HexFormat.of().parseHex("89504e470d0a1a0a0000000d4948445200000001000000010803000000"
            + "28cb34bb00000006504c5445000000ffffffa5d99fdd0000000174524e530040e6d8660000000a49444154789c63"
            + "6000000002000148afa4710000000049454e44ae426082");

    @Test
    public void aSplitImageReadsItsEntryAbove127() throws Exception {
        byte[][] entries = new byte[129][];
        Arrays.fill(entries, entry(5, "x"));
        byte[] header = new byte[11]; // palette data and CRC, as in the image itself (kernel.md 2.2)
        header[0] = 5;
        System.arraycopy(PNG, 41, header, 1, 10);
        entries[0] = header;
        entries[128] = new byte[PNG.length + 1];
        entries[128][0] = 1;
        System.arraycopy(PNG, 0, entries[128], 1, PNG.length);
        pak("31.pak", entries);
        Image image = (Image) KResource.load((31 << 10) << 16 | 31 << 10 | 128, 1).ro_ref;
        assertEquals(1, image.getWidth());
    }

    @Test
    public void aFontWhoseMetricsEndThePakLoadsThemWithoutItsTypeByte() throws Exception {
        byte[] metrics = new byte[1281];
        metrics[0] = 5;
        metrics[1 + 32] = 9; // line height
        pak("only.fpak", metrics);
        KFont font = (KFont) KResource.load("only.fpak", 3).ro_ref;
        assertEquals(1280, font.m_metrics.length);
        assertEquals(9, font.m_height);
    }
}
