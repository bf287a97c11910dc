package kernel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Harness;

/** The pak container as KResource reads it (kernel.md 1.1, 1.3, 1.4), from paks written here. */
@RunWith(Harness.Fresh.class)
public class PakTest {
    @Before
    public void emulator() throws Exception {
        Harness.emulator();
        KResource.init();
    }

    /** u16 count, count+1 absolute u32 offsets, then the entries (type byte + payload). */
    private static void pak(String name, byte[]... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeShort(entries.length);
        int offset = 2 + 4 * (entries.length + 1);
        d.writeInt(offset);
        for (byte[] e : entries) d.writeInt(offset += e.length);
        for (byte[] e : entries) d.write(e);
        Files.write(new File(Harness.resources(), name).toPath(), out.toByteArray());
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
}
