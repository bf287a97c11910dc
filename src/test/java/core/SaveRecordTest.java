/*
 * Checks the brsave record by calling Game.save and Game.load reflectively and reading record 1 of
 * the store directly. The record is 29 bytes: byte 0 is the scene, bytes 1 to 27 are save_data,
 * and byte 28 is a checksum. The checksum is the low byte of 0x4C plus the signed sum of bytes 0
 * to 27. Loading a new Game must return false when the record is damaged, has another length, or
 * is absent.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Harness;
import kernel.KUtils;

/** The "brsave" record (frontend.md 1.4, kernel.md 6) as Game.save/load and KFileBuffer's RMS calls make it. */
@RunWith(Harness.Fresh.class)
public class SaveRecordTest {
    private final byte[] data = new byte[27];
    private Game game;

    @Before
    public void saveGame() throws Exception {
        Harness.emulator();
        // Each byte is i*9+1 cast to a byte, so every value differs and the later ones wrap. For
        // example, index 15 gives 136, which is stored as -120.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 9 + 1);
        game = new Game();
        Harness.set(game, "save_latest_scene", (byte) 12);
        // A clone, so the expected array stays apart from the one the game holds.
        Harness.set(game, "save_data", data.clone());
    }

    private static RecordStore store() throws Exception {
        // The true flag creates an empty store when none exists, so reading one opens it without
        // failing.
        return RecordStore.openRecordStore("brsave", true);
    }

    /** Record 1 of the brsave store. */
    static byte[] record() throws Exception {
        RecordStore rs = store();
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    private static void replaceRecord(byte[] r) throws Exception {
        RecordStore rs = store();
        rs.setRecord(1, r, 0, r.length);
        rs.closeRecordStore();
    }

    /** Game.load in a new game without a story (no battle scenes). */
    private static Game loaded(boolean expected) throws Exception {
        Game g = new Game();
        Harness.set(g, "m_saveMenuCheck", KUtils.createBitArray());
        byte[] noBattles = new byte[64];
        // All -1, so no scene maps to a battle and load has no battle flags to set.
        Arrays.fill(noBattles, (byte) -1);
        Harness.set(g, "sceneBattleNumbers", noBattles);
        assertEquals(expected, Harness.call(g, "load"));
        return g;
    }

    @Test
    public void saveWritesSceneThenTheDataThenTheChecksumIn29Bytes() throws Exception {
        Harness.call(game, "save");
        byte[] r = record();
        assertEquals(29, r.length);
        assertEquals(12, r[0]);
        assertArrayEquals(data, Arrays.copyOfRange(r, 1, 28));
        int sum = 0x4C;
        // Bytes are summed signed, and the cast keeps only the low 8 bits.
        for (int i = 0; i < 28; i++) sum += r[i];
        assertEquals((byte) sum, r[28]);
    }

    @Test
    public void loadReadsBackTheSceneAndTheData() throws Exception {
        Harness.call(game, "save");
        Game g = loaded(true);
        assertEquals((byte) 12, Harness.get(g, "save_latest_scene"));
        assertArrayEquals(data, (byte[]) Harness.get(g, "save_data"));
    }

    @Test
    public void aDamagedRecordFailsTheChecksumAndIsNotLoaded() throws Exception {
        Harness.call(game, "save");
        byte[] r = record();
        // One data byte changed breaks the checksum.
        r[5]++;
        replaceRecord(r);
        loaded(false);
    }

    @Test
    public void aRecordOfAnotherLengthIsNotLoaded() throws Exception {
        Harness.call(game, "save");
        byte[] r = Arrays.copyOf(record(), 30);
        r[29] = r[28]; // a 0 byte put before the checksum leaves it right for bytes 0..28
        r[28] = 0;
        replaceRecord(r);
        loaded(false);
    }

    @Test
    public void noStoreLoadsNothing() throws Exception {
        loaded(false);
    }

    @Test
    public void aLaterSaveOverwritesRecord1() throws Exception {
        Harness.call(game, "save");
        Harness.set(game, "save_latest_scene", (byte) 13);
        Harness.call(game, "save");
        RecordStore rs = store();
        // Two saves still leave a single record.
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        assertEquals(13, record()[0]);
    }
}
