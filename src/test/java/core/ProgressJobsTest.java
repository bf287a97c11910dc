/*
 * Plays the built game through the harness to check saving, replay, the bonus, the ending and
 * pausing. Each test first reaches a start point: the main menu with a chosen saved scene and rank
 * bytes, a fresh start, or a start on a record store that cannot be written. It then presses keys
 * and steps frames, and reads and writes private fields of the Game singleton and its battle
 * through reflection. The helpers build on each other: pick waits for the menu slide and then
 * fires on a row, through taps out a cut scene, and toRound and winBattle bring a battle to its
 * round and force a rank-1 win.
 */
package core;

import static harness.Harness.DOWN;
import static harness.Harness.FIRE;
import static harness.Harness.SOFT_LEFT;
import static harness.Harness.SOFT_RIGHT;
import static harness.Harness.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.FileRecordStoreManager;

import harness.Harness;
import kernel.KFont;
import kernel.KRes;
import kernel.KUtils;

/** Jobs 2, 15, 16, 17 and 19 of JOBS.md over the brsave record and the menu flag bits, played through App and Game on the built resources. */
@RunWith(Harness.Fresh.class)
public class ProgressJobsTest {
    /**
     * Set by toMenu or toSavePrompt, or directly in a test, before any helper reads a field
     * through g.
     */
    private Harness h;
    private Game g;

    /** Best ranks: the 26 battles at {@code rank}, the bonus battle none. */
    private static byte[] ranks(int rank) {
        // Index 26, the bonus battle, stays 0. For example, ranks(1) gives 26 ones and then a 0.
        byte[] r = new byte[27];
        Arrays.fill(r, 0, 26, (byte) rank);
        return r;
    }

    private void toMenu(int saved, byte[] ranks) throws Exception {
        h = CutSceneJobsTest.toMenu(saved, ranks);
        g = Game.m_instance;
    }

    private Object get(String field) { return Harness.get(g, field); }

    /**
     * Fetches the array again on each call, so it sees a new array that load or a test has
     * installed.
     */
    private boolean bit(int i) { return KUtils.getBit((byte[]) get("m_saveMenuCheck"), i); }

    private int story() { return (Integer) get("storyCurrent"); }

    private TextViewport menu() { return (TextViewport) get("m_menu"); }

    /**
     * Only the first text entry of the m_text viewport.
     */
    private String text() { return new String(((TextViewport) get("m_text")).m_text[0]); }

    private static String words(int key) { return new String(Game.getWords(key)); }


    private void slidIn() throws Exception {
        // The lambda cannot throw checked exceptions, so a failing reflective call is rethrown as
        // an AssertionError. Gives up after 3000 ms.
        h.until(() -> { try { return (Boolean) Harness.call(g, "isSlidingMenuDone"); } catch (Exception e) { throw new AssertionError(e); } }, 3000);
    }

    /** Once the menu has slid in: moves to this row (up or down, the list wraps) and fires. */
    private void pick(int row) throws Exception {
        slidIn();
        // Rows past half the list go UP, relying on the wrap, and the others go DOWN. For example,
        // with 26 lines row 25 gives 50 > 26, so UP. At most 30 presses, then the assertion checks
        // where the cursor landed.
        for (int i = 0; i < 30 && menu().m_currentChoice != row; i++) h.key(row * 2 > menu().m_nbLines ? UP : DOWN);
        assertEquals(row, menu().m_currentChoice);
        h.key(FIRE);
    }

    private void pick(String label) throws Exception {
        int row = 0;
        while (!new String(menu().m_text[row]).equals(label)) row++;
        pick(row);
    }

    /** Taps key on each page of the cut scene playing, once the page is shown whole, until the scene is over. */
    private void through(int key) throws Exception {
        // s holds the scene number at the start. The loop ends when the story moves on or the game
        // leaves state -13, with a cap of 20 taps.
        for (int s = story(), i = 0; h.state() == -13 && story() == s; i++) {
            assertTrue("scene " + s + " still on after 20 taps", i < 20);
            // Waits for the cut scene's state byte to reach 4 before each tap, so every tap lands
            // on a page that is shown whole.
            h.until(() -> story() != s || h.state() != -13 || (Byte) Harness.get(get("cutScene"), "state") == 4, 5000);
            if (story() == s && h.state() == -13) h.key(key);
        }
    }

    /** Fires through the battle loading until its round runs; returns the battle. */
    private Battle toRound() throws Exception {
        // Ten-second deadline. Fires in battle states 1, 4 and 11, and otherwise only steps a
        // frame, until the round state 2.
        for (long end = System.currentTimeMillis() + 10000; Battle.getState() != 2; ) {
            assertTrue("no round in state " + Battle.getState(), System.currentTimeMillis() < end);
            if (Battle.getState() == 1 || Battle.getState() == 4 || Battle.getState() == 11) h.key(FIRE);
            else h.frame();
        }
        return (Battle) get("battle");
    }

    /**
     * Ends the round as going past its last line does (m_battleRunning cleared), with the threshold
     * scored and no rank point lost (rank 1), then fires through the result and the stats.
     */
    private void winBattle() throws Exception {
        Battle b = toRound();
        // threshold is a Byte, so it is unboxed and widened to int to match score.
        Harness.set(b, "score", (int) (Byte) Harness.get(b, "threshold"));
        Harness.set(b, "m_battleRunning", false);
        // Battle state 9 must be reached before the rank is final enough to assert.
        h.until(() -> Battle.getState() == 9, 5000);
        assertEquals(1, b.getRank());
        // Up to 50 fires, stopping as soon as the game leaves state -13.
        for (int i = 0; i < 50 && h.state() == -13; i++) h.key(FIRE);
    }

    @Test
    public void job2AStoreThatCannotBeWrittenAsks988AndYesPlaysWithoutSaving() throws Exception {
        toSavePrompt();
        TextViewport prompt = (TextViewport) get("m_viewportPrompt");
        assertEquals("Saving is not possible. Continue?", new String(prompt.m_title.m_text[0]));
        // The prompt opens on choice 1, which the next test shows quits on FIRE. UP moves to
        // choice 0, which goes on to state -15.
        assertEquals(1, prompt.m_currentChoice);
        assertFalse((Boolean) get("save_enable"));
        h.key(UP);
        h.key(FIRE);
        assertEquals(-15, h.state());
    }

    @Test
    public void job2NoAtThatPromptQuits() throws Exception {
        toSavePrompt();
        h.key(FIRE);
        assertTrue(h.ended());
    }

    /** Starts the MIDlet on MicroEmulator's file record store whose folder is a plain file, so no store can be written. */
    private void toSavePrompt() throws Exception {
        h = Harness.emulator();
        // createTempFile makes a real file. The overridden getSuiteFolder returns it, so the store
        // manager finds a file where it expects a folder.
        File notAFolder = File.createTempFile("suite-", "", Harness.resources());
        FileRecordStoreManager store = new FileRecordStoreManager() {
            @Override
            protected File getSuiteFolder() { return notAFolder; }
        };
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        store.init(emulator);
        // Installed before startApp, so the game's first store access already goes through this
        // manager.
        emulator.setRecordStoreManager(store);
        h.startApp();
        g = Game.m_instance;
        h.untilState(-4, 10000);
    }

    @Test
    public void job15BattleListGreysUnreachedRowsShowsBadgesAndReplaysABattle() throws Exception {
        // Battles 1 to 3 at ranks 3, 2 and 1. Every other rank stays 0.
        byte[] r = new byte[27];
        r[0] = 3;
        r[1] = 2;
        r[2] = 1;
        toMenu(7, r); // battles 1-3 (scenes 2, 5, 7) won
        pick("Battles");
        assertEquals(47, h.state());
        slidIn();
        h.frame();
        TextViewport m = menu();
        assertEquals(26, m.m_nbLines);
        // Only rows 0 to 2 are active, which matches the three ranked battles.
        for (int i = 0; i < 26; i++) assertEquals("row " + i + " greyed", i > 2, m.m_itemNotActive[i]);
        Image badges = (Image) ((KRes) get("m_img2")).ro_ref;
        // Row height is the interline gap plus the font height.
        int rowH = m.m_interlineHeight + ((KFont) ((KRes) Harness.get(Game.class, "s_font")).ro_ref).m_height;
        int[] px = new int[1];
        for (int row = 0; row < 4; row++) { // rows 0-2 show the badge of their rank, row 3 none
            // The badge image is taken as 5 equal columns, with rank r in column r-1, sampled 5 px
            // in. For example, row 0 at rank 3 samples x = 2*W/5+5 at y 5. Row 3 has no rank, so
            // it samples column 0 and expects no match.
            badges.getRGB(px, 0, 1, (row < 3 ? r[row] - 1 : 0) * badges.getWidth() / 5 + 5, row == 0 ? 5 : 15, 1, 1);
            // The screen pixel 15 px right of the menu, at the vertical middle of the row.
            int shown = h.screen().getRGB(m.m_x + m.m_width + 15, m.m_y + row * rowH + rowH / 2);
            // Masks to 24 bits so alpha is ignored. Rows 0 to 2 must match and row 3 must not.
            assertEquals("badge of row " + row, row < 3, ((shown ^ px[0]) & 0xFFFFFF) == 0);
        }
        // SOFT_RIGHT leaves the battle list for the main menu, state 4.
        h.key(SOFT_RIGHT);
        assertEquals(4, h.state());
        pick("Battles");
        pick(1); // battle 2, scene 5, after cut scenes 3 and 4
        assertEquals(-13, h.state());
        assertEquals(3, story());
        through(SOFT_LEFT);
        assertEquals(4, story());
        through(SOFT_LEFT);
        assertEquals(5, story());
        winBattle();
        assertEquals(-5, h.state());
        // After a replay, Continue returns to the battle list, state 47, not to the main menu.
        pick("Continue");
        assertEquals(47, h.state());
    }

    @Test
    public void job16BonusWithAll26AtRank1PlaysScenes60And61ThenTheMenu() throws Exception {
        toMenu(59, ranks(1));
        pick("Bonus");
        assertEquals(-13, h.state());
        assertEquals(60, story());
        through(FIRE);
        assertEquals(61, story());
        winBattle();
        assertEquals(-5, h.state());
        // Byte 27 of the record is save_data index 26, the bonus slot, because byte 0 holds the
        // scene.
        assertEquals("the bonus battle's best rank", 1, SaveRecordTest.record()[27]);
        pick("Continue");
        assertEquals(4, h.state());
    }

    @Test
    public void job16WinningTheLastMissingRank1InReplayShowsTheBonusNotice() throws Exception {
        byte[] r = ranks(1);
        // Only battle 26 lacks rank 1, so winning it in replay completes all 26.
        r[25] = 2;
        toMenu(59, r);
        pick("Battles");
        pick(25); // battle 26, scene 58, after cut scene 57
        assertEquals(57, story());
        through(SOFT_LEFT);
        winBattle();
        assertEquals(-14, h.state());
        // The notice uses word 936 where the plain ending uses 902.
        assertEquals(words(930) + "\n\n" + words(936), text());
        // The record's bonus byte becomes -1 when the bonus is granted.
        assertEquals(-1, SaveRecordTest.record()[27]);
        h.key(FIRE);
        assertEquals(-5, h.state());
    }

    @Test
    public void job17FinishingScene59ShowsTheEndingAlsoAfterAPauseThenTheCreditsThenTheMenu() throws Exception {
        // All ranks 2, so the bonus is not earned and the plain ending text 902 is expected.
        toMenu(58, ranks(2));
        pick("Continue");
        assertEquals(59, story());
        through(FIRE);
        assertEquals(-14, h.state());
        assertNull("no scene is loaded past the story", get("cutScene"));
        String ending = words(930) + "\n\n" + words(902);
        assertEquals(ending, text());
        assertFalse(bit(30));
        h.pauseApp(); // job 19 on this screen: the pause menu, and Resume shows it again
        h.resumeApp();
        // A frame is needed after resuming before the pause menu is shown.
        h.frame();
        pick("Resume");
        assertEquals(-14, h.state());
        assertEquals(ending, text());
        h.key(FIRE);
        // State 18 shows the credits, with bGameDone set.
        assertEquals(18, h.state());
        assertTrue((Boolean) get("bGameDone"));
        assertTrue(text().startsWith("Rap Battle\n"));
        // Up to 20 fires through the credits, back to the main menu.
        for (int i = 0; i < 20 && h.state() == 18; i++) h.key(FIRE);
        assertEquals(4, h.state());
    }

    @Test
    public void job19PauseAppInABattleStopsTheMusicAndResumeGoesOn() throws Exception {
        toMenu(-1, null);
        pick("Sound: Off");
        // These keys lead from the menu into a battle, which toRound then brings to its round.
        h.keys('3', '1', '3', '3', '7', '5', SOFT_LEFT);
        Battle b = toRound();
        Player song = (Player) Harness.get(RBSound.instance, "s_playerSong");
        assertEquals(Player.STARTED, song.getState());
        h.pauseApp();
        // pauseApp alone stops the song, before any frame runs.
        assertNotEquals(Player.STARTED, song.getState());
        h.frames(2);
        // Two frames after the pause bring state -17. After resume and a frame, the pause menu
        // shows as state 564.
        assertEquals(-17, h.state());
        h.resumeApp();
        h.frame();
        assertEquals(564, h.state());
        pick("Resume");
        assertEquals(-13, h.state());
        // The same Battle object after Resume shows the battle was kept, not built again.
        assertSame(b, toRound());
    }

    // ---- rules the jobs rest on

    @Test
    public void aFrameGapOver3sInTheTutorialOpensThePauseMenuAndResumeGoesOn() throws Exception {
        toMenu(-1, null);
        pick("Tutorial");
        h.frames(5);
        assertEquals(13, h.state());
        Tutorial t = Tutorial.instance;
        // Moving the last frame time back 3100 ms makes the next frames see a gap of more than 3
        // s.
        KUtils.s_previousTime -= 3100;
        h.frames(2);
        assertEquals(564, h.state());
        pick("Resume");
        assertEquals(13, h.state());
        // The same Tutorial instance shows Resume went on instead of restarting.
        assertSame(t, Tutorial.instance);
    }

    @Test
    public void anInterruptionAtTheSoundPromptRebuildsItWithItsChoiceKept() throws Exception {
        h = Harness.start();
        g = Game.m_instance;
        h.untilState(-15, 10000);
        // Moves the sound prompt's choice to 0. After the interruption, the new prompt object must
        // still hold 0.
        h.key(UP);
        Object before = get("m_viewportPrompt");
        h.pauseApp();
        h.resumeApp();
        h.frame();
        assertEquals(-15, h.state());
        assertNotSame(before, get("m_viewportPrompt"));
        assertEquals(0, ((TextViewport) get("m_viewportPrompt")).m_currentChoice);
    }

    /** Battle bits 1..battles, then the others. */
    private static List<Integer> on(int battles, Integer... bits) {
        List<Integer> l = new ArrayList<>();
        // For example, on(3, 29) gives [1, 2, 3, 29].
        for (int i = 1; i <= battles; i++) l.add(i);
        l.addAll(Arrays.asList(bits));
        return l;
    }

    /** The flag bits (but 31, sound) that load() sets from a record Game.save wrote. */
    private List<Integer> loaded(int scene, byte[] ranks) throws Exception {
        // Flags are cleared and save_data is zeroed after the save, so each bit and rank that
        // follows must come from the saved record.
        Harness.set(g, "m_saveMenuCheck", KUtils.createBitArray());
        Harness.set(g, "save_latest_scene", (byte) scene);
        Harness.set(g, "save_data", ranks);
        Harness.call(g, "save");
        Harness.set(g, "save_data", new byte[27]);
        assertTrue((Boolean) Harness.call(g, "load"));
        List<Integer> l = new ArrayList<>();
        // Checks bits 0 to 39, skipping 31.
        for (int i = 0; i < 40; i++) if (i != 31 && bit(i)) l.add(i);
        return l;
    }

    @Test
    public void loadSetsBattleBitsUpToTheSavedSceneAndBits29_30_34_36() throws Exception {
        h = Harness.start();
        g = Game.m_instance;
        h.untilState(-15, 10000);
        byte[] some = ranks(1);
        some[25] = 2;
        // Scene 0 sets no bits. Scene 1 sets only 30 and 36. Scene 7 adds battles 1 to 3 and bit
        // 29. Scene 58 sets all 26 battles. Scene 59 sets 34 in place of 30.
        assertEquals(on(0), loaded(0, new byte[27]));
        assertEquals(on(0, 30, 36), loaded(1, new byte[27]));
        assertEquals(on(3, 29, 30, 36), loaded(7, some));
        assertEquals(on(26, 29, 30, 36), loaded(58, some));
        assertEquals("the story is over: no Continue", on(26, 29, 34, 36), loaded(59, ranks(1)));
    }

    @Test
    public void theEndingGrantsTheBonusOnlyWithAll26BattlesAtRank1() throws Exception {
        byte[] r = ranks(1);
        // Battle 26 has no rank, so the first ending must show 902 and leave bit 34 clear.
        r[25] = 0;
        toMenu(59, r);
        Harness.call(g, "setState", -14);
        assertEquals(words(930) + "\n\n" + words(902), text());
        assertFalse(bit(34));
        ((byte[]) get("save_data"))[25] = 1;
        Harness.set(g, "m_extraMode", true);
        KUtils.setBit((byte[]) get("m_saveMenuCheck"), 30, true);
        Harness.call(g, "setState", -14);
        // With m_extraMode on and bit 30 set, the ending stays at 902 even with all ranks at 1.
        // With m_extraMode off, it shows 936, sets bit 34 and saves -1 as the bonus byte.
        assertEquals("in replay mode bit 30 withholds it", words(930) + "\n\n" + words(902), text());
        Harness.set(g, "m_extraMode", false);
        Harness.call(g, "setState", -14);
        assertEquals(words(930) + "\n\n" + words(936), text());
        assertTrue(bit(34));
        assertEquals(-1, SaveRecordTest.record()[27]);
    }
}
