/*
 * Plays the front end through the emulator harness: splashes, sound prompt, main menu rows, Sound,
 * About, Exit, Bonus and the scene jump. It checks states, the text of TextViewports, screen
 * pixels and the brsave record store. The later tests set flag bits or build StoryManager and
 * TextViewport directly to check the rules those screens rest on. Every start goes through
 * toPrompt() or Harness.emulator(), and the menu is only driven after its slide has finished.
 * Private state is reached by name through Harness, so field names must match Game.
 */
package core;

import static harness.Harness.CLEAR;
import static harness.Harness.DOWN;
import static harness.Harness.FIRE;
import static harness.Harness.SOFT_RIGHT;
import static harness.Harness.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Harness;
import kernel.KUtils;

/** Front-end jobs 1-7, 16 and 18 of JOBS.md, played through App and Game on the built resources. */
@RunWith(Harness.Fresh.class)
public class FrontEndJobsTest {
    private Harness h;
    private Game g;

    /** Starts the MIDlet and plays up to the sound prompt (-15). */
    private void toPrompt() throws Exception {
        h = Harness.start();
        g = Game.m_instance;
        h.untilState(-15, 10000);
    }

    /** ... then No, and the main menu once it has slid in. */
    private void toMenu() throws Exception {
        toPrompt();
        h.key(FIRE);
        assertEquals(4, h.state());
        h.until(() -> (Boolean) call("isSlidingMenuDone"), 3000);
    }

    /**
     * Wraps checked exceptions in AssertionError so the call can be used inside until() lambdas.
     */
    private Object call(String method, Object... args) {
        try {
            return Harness.call(g, method, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private Object get(String field) { return Harness.get(g, field); }

    /**
     * Bit i of Game's menu-check array, which the main menu rows and the New Game confirmation
     * read.
     */
    private boolean bit(int i) { return KUtils.getBit((byte[]) get("m_saveMenuCheck"), i); }

    private TextViewport view(String field) { return (TextViewport) get(field); }

    private static List<String> lines(TextViewport t) {
        List<String> l = new ArrayList<>();
        for (char[] c : t.m_text) l.add(new String(c));
        return l;
    }

    private List<String> rows() { return lines(view("m_menu")); }

    private int choice() { return view("m_menu").m_currentChoice; }

    /** Moves down to the row with this label and fires. */
    private void select(String label) throws Exception {
        // DOWN is pressed at most ten times, so a row is found only if the list reaches it within
        // ten moves.
        int row = rows().indexOf(label);
        assertTrue(label + " in " + rows(), row >= 0);
        for (int i = 0; i < 10 && choice() != row; i++) h.key(DOWN);
        assertEquals(row, choice());
        h.key(FIRE);
    }

    private static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("brsave", false);
        try {
            // The store must hold exactly one record; the save always lives in record 1.
            assertEquals(1, rs.getNumRecords());
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    private static byte[] withChecksum(byte[] r) {
        // The checksum starts at 0x4C and adds the first 28 bytes as signed values; its low byte
        // goes in byte 28. With byte 0 = -1 and the rest 0 this gives 75; with byte 0 = 5 it gives
        // 81.
        int sum = 0x4C;
        for (int i = 0; i < 28; i++) sum += r[i];
        r[28] = (byte) sum;
        return r;
    }

    @Test
    public void job1StartShowsTwoSplashesAndTheMessageThenTheSoundPrompt() throws Exception {
        h = Harness.start();
        g = Game.m_instance;
        // -2 is the boot state, before any splash.
        assertEquals(-2, h.state());
        // the loop thread's first turn may or may not have painted the boot frame already
        for (h.frame(); h.state() == -2; h.frame()) assertEquals(0, h.screen().getRGB(120, 160) & 0xFFFFFF);
        assertTrue("the boot frame was painted before the splash", (Boolean) get("m_firstPaintDone"));
        List<String> shown = new ArrayList<>();
        // Each splash is recorded only once it is steady in state -3, with no fade or state change
        // under way. Consecutive repeats are collapsed.
        for (int i = 0; h.state() != -15; i++) {
            assertTrue("still starting after 100 frames", i < 100);
            h.frame();
            if (h.state() == -3 && !(Boolean) get("fadeIn") && !(Boolean) get("fadeOut") && !(Boolean) get("changeState")) {
                int bg = (Integer) get("splash_bg");
                TextViewport t = view("m_text");
                java.awt.image.BufferedImage s = h.screen();
                assertEquals(bg, s.getRGB(2, 2) & 0xFFFFFF);
                // With no text viewport, "image true" means the centre pixel differs from the
                // background corner, so an image is drawn there.
                String what = Integer.toHexString(bg) + " "
                        + (t == null ? "image " + (s.getRGB(120, 160) != s.getRGB(2, 2)) : new String(t.m_text[0]));
                if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(what)) shown.add(what);
            }
        }
        shown.remove("0 Initializing game, please wait..."); // shown only if init is still running then
        assertEquals(Arrays.asList("ffffff image true", "0 image true", "0 Best played with sound"), shown);
        // The init step index ends at -1 once the prompt is reached.
        assertEquals(-1, (byte) get("gameInit_idx"));
    }

    @Test
    public void job1ClearDuringTheSplashQuits() throws Exception {
        h = Harness.start();
        // Three frames are enough to be in the first splash, where CLEAR ends the MIDlet.
        h.frames(3);
        assertEquals(-3, h.state());
        h.key(CLEAR);
        assertTrue(h.ended());
    }

    @Test
    public void job2FirstStartCreatesTheInitialSaveRecord() throws Exception {
        toPrompt();
        // A fresh record is 29 bytes, all zero except -1 for no scene saved, plus the checksum.
        byte[] initial = new byte[29];
        initial[0] = -1;
        assertArrayEquals(withChecksum(initial), record());
        assertTrue((Boolean) get("save_enable"));
    }

    @Test
    public void job3SoundPromptDefaultsToNoAndYesTurnsSoundOn() throws Exception {
        toPrompt();
        TextViewport prompt = view("m_viewportPrompt");
        assertEquals("Do you want to enable sound?", lines(prompt.m_title).get(0));
        assertEquals(Arrays.asList("Yes", "No"), lines(prompt));
        // Choice 1 is No, the default; UP moves to Yes.
        assertEquals(1, prompt.m_currentChoice);
        h.key(UP);
        assertEquals(0, prompt.m_currentChoice);
        h.key(FIRE);
        assertEquals(4, h.state());
        assertTrue(g.m_sound);
        // Bit 31 holds the sound setting and makes the menu label read "Sound: On".
        assertTrue(bit(31));
        assertEquals(Arrays.asList("New Game", "Tutorial", "Bonus", "Sound: On", "About", "Exit"), rows());
    }

    @Test
    public void job4MainMenuOffersContinueAndBattlesWithSavedProgress() throws Exception {
        h = Harness.emulator();
        byte[] r = new byte[29];
        // The record is put in the store before startApp, so Game reads it during its own start.
        r[0] = 5; // scenes 1-5 done: battles 1 (scene 2) and 2 (scene 5) reached
        withChecksum(r);
        RecordStore rs = RecordStore.openRecordStore("brsave", true);
        rs.addRecord(r, 0, r.length);
        rs.closeRecordStore();
        h.startApp();
        g = Game.m_instance;
        h.untilState(-15, 10000);
        h.key(FIRE);
        h.until(() -> (Boolean) call("isSlidingMenuDone"), 3000);
        // A saved scene sets bit 30 (Continue) and bit 36 (confirm New Game); reaching a battle
        // sets bit 29 (Battles).
        assertTrue(bit(30) && bit(29) && bit(36));
        assertEquals(Arrays.asList("Continue", "New Game", "Tutorial", "Battles", "Bonus", "Sound: Off", "About", "Exit"),
                rows());
        assertEquals(0, choice());
        h.key(DOWN);
        assertEquals(1, choice());
        h.key(UP);
        h.key(UP);
        // From row 1, two UPs go to row 0 and then wrap to row 7, the last of eight.
        assertEquals("the list wraps", 7, choice());
    }

    @Test
    public void job5SoundItemFlipsItsLabel() throws Exception {
        toMenu();
        select("Sound: Off");
        assertEquals(4, h.state());
        assertEquals("Sound: On", rows().get(choice()));
        assertTrue(g.m_sound && bit(31) && !RBSound.instance.soundOff);
        // FIRE again works on the same row, because choosing Sound leaves the choice where it was.
        h.key(FIRE);
        assertEquals("Sound: Off", rows().get(choice()));
        assertFalse(g.m_sound || bit(31) || !RBSound.instance.soundOff);
    }

    @Test
    public void job6AboutShowsNameAndVersionAndRightSoftReturns() throws Exception {
        toMenu();
        select("About");
        assertEquals(18, h.state());
        String about = lines(view("m_text")).get(0);
        // The About text must start with name and version and contain no '~' character.
        assertTrue(about, about.startsWith("Rap Battle\nVersion 1.0.0\n"));
        assertFalse(about, about.contains("~"));
        h.key(SOFT_RIGHT);
        assertEquals(4, h.state());
    }

    @Test
    public void job7ExitConfirmedEndsTheMidlet() throws Exception {
        toMenu();
        select("Exit");
        TextViewport prompt = view("m_viewportPrompt");
        assertNotNull(prompt);
        assertEquals("Exit the game?", lines(prompt.m_title).get(0));
        // The Exit prompt also defaults to No, so UP is needed before FIRE quits.
        assertEquals(1, prompt.m_currentChoice);
        h.key(UP);
        h.key(FIRE);
        assertTrue(h.ended());
        // Ending the MIDlet clears s_midletApp.
        assertNull(KUtils.s_midletApp);
    }

    @Test
    public void job16BonusWhileLockedShowsText902AndRightSoftReturns() throws Exception {
        toMenu();
        select("Bonus");
        // The locked Bonus page is state 0; the right soft key leads back to the menu in state 4.
        assertEquals(0, h.state());
        assertEquals("Win every battle with the best rank to unlock the bonus.", lines(view("m_text")).get(0));
        h.key(SOFT_RIGHT);
        assertEquals(4, h.state());
    }

    @Test
    public void job18SceneJumpTypesDigitsAndNamesTheScene() throws Exception {
        toMenu();
        h.keys('3', '1', '3', '3', '7');
        // -12 is the scene-jump screen; its first line reads NONE until the digits name a story.
        assertEquals(-12, h.state());
        assertEquals(Arrays.asList("NONE", "", "", "", ""), lines(view("m_text")));
        h.key('1');
        assertEquals(1, Harness.get(Game.class, "cheatjumpScene"));
        assertEquals(Arrays.asList("Cut Scene", "", "", "", ""), lines(view("m_text")));
        // Digits append: 1 then 4 gives 14. A battle shows five lines of details instead of one.
        h.key('4');
        assertEquals(14, Harness.get(Game.class, "cheatjumpScene"));
        assertEquals(Arrays.asList("Off/Def", "", "ICY", "VS", "Rhyme"), lines(view("m_text")));
        // CLEAR removes the last digit, taking 14 back to 1.
        h.key(CLEAR);
        assertEquals(1, Harness.get(Game.class, "cheatjumpScene"));
        assertEquals("Cut Scene", lines(view("m_text")).get(0));
        h.keys('2', '8');
        // 1, 2, 8 gives 128, past the last story, so the name falls back to NONE.
        assertEquals(128, Harness.get(Game.class, "cheatjumpScene"));
        assertEquals("out of the story", "NONE", lines(view("m_text")).get(0));
        // Three CLEARs remove the three digits without leaving the screen; one more with none left
        // returns to the menu.
        h.keys(CLEAR, CLEAR, CLEAR);
        assertEquals(-12, h.state());
        h.key(CLEAR);
        assertEquals(4, h.state());
    }

    // ---- rules the jobs rest on

    @Test
    public void mainMenuRowsFollowFlagBits29To31() throws Exception {
        toMenu();
        byte[] bits = (byte[]) get("m_saveMenuCheck");
        // Bits are set directly, then menuReadRoot rebuilds the root rows from them. Bit 29 adds
        // Battles, bit 30 adds Continue, and bit 31 switches the sound label.
        KUtils.setBit(bits, 29, true);
        call("menuReadRoot", 513);
        assertEquals(Arrays.asList("New Game", "Tutorial", "Battles", "Bonus", "Sound: Off", "About", "Exit"), rows());
        KUtils.setBit(bits, 29, false);
        KUtils.setBit(bits, 30, true);
        KUtils.setBit(bits, 31, true);
        call("menuReadRoot", 513);
        assertEquals(Arrays.asList("Continue", "New Game", "Tutorial", "Bonus", "Sound: On", "About", "Exit"), rows());
    }

    @Test
    public void newGameAsksToConfirmOnlyWhenBit36IsSet() throws Exception {
        toMenu();
        KUtils.setBit((byte[]) get("m_saveMenuCheck"), 36, true);
        select("New Game");
        TextViewport prompt = view("m_viewportPrompt");
        assertEquals("Erase your progress and start again?", lines(prompt.m_title).get(0));
        assertEquals(1, prompt.m_currentChoice);
        // CLEAR dismisses the prompt and stays on the menu, with New Game still the current row.
        h.key(CLEAR);
        assertNull(get("m_viewportPrompt"));
        assertEquals(4, h.state());
        KUtils.setBit((byte[]) get("m_saveMenuCheck"), 36, false);
        // With bit 36 cleared, the same row starts the game without asking.
        h.key(FIRE);
        assertNull(get("m_viewportPrompt"));
        assertEquals("New Game → 11 → tutorial", 13, h.state());
    }

    /** frontend.md 4.2: the 34 cut scenes; every other story number 1..62 is a battle. */
    private static final int[] CUT_SCENES = {1, 3, 4, 6, 8, 10, 12, 13, 15, 17, 18, 20, 22, 24, 25, 27, 29, 31, 33, 34,
            36, 38, 40, 42, 44, 45, 47, 49, 51, 53, 55, 57, 59, 60};

    @Test
    public void storyChainHas62TakesWithBattlesNumberedInStoryOrder() throws Exception {
        Harness.emulator();
        kernel.KResource.init();
        // A fresh StoryManager becomes the shared instance, so Game's load() reads this one.
        StoryManager sm = StoryManager.instance = new StoryManager();
        sm.loadFile(26624);
        sm.readTypesOffsets();
        sm.init();
        assertEquals(62, sm.getLastTakeNumber());
        g = new Game();
        Harness.set(g, "m_saveMenuCheck", KUtils.createBitArray());
        Harness.set(g, "storyLast", 62);
        // Game.load() fills this 62-byte array with each take's battle number, or -1 for a cut
        // scene.
        Harness.set(g, "sceneBattleNumbers", new byte[62]);
        call("load");
        byte[] sceneBattleNumbers = (byte[]) get("sceneBattleNumbers");
        int k = 0;
        for (int s = 1; s <= 62; s++) {
            assertEquals("take " + s, s, sm.takeBuffer[s - 1].takeID);
            sm.selectTake(s);
            // binarySearch requires CUT_SCENES to be in ascending order.
            boolean cut = Arrays.binarySearch(CUT_SCENES, s) >= 0;
            assertEquals("take " + s + " is a cut scene", cut, sm.isCutScene());
            assertEquals("take " + s + " is a battle", !cut, sm.isBattle());
            if (!cut) assertEquals("battle data of take " + s, s, sm.battleTake.takeID);
            // Battles are numbered 1, 2, ... in story order, so k counts them. 62 takes less 34
            // cut scenes leaves 28.
            assertEquals("battle number of take " + s, cut ? -1 : ++k, sceneBattleNumbers[s - 1]);
        }
        assertEquals(28, k);
        // With takeType 2, take 3 is neither a cut scene nor a battle.
        sm.takeBuffer[2].takeType = 2; // a take of another dialog type has no battle data
        sm.selectTake(3);
        assertFalse(sm.isCutScene() || sm.isBattle());
    }

    @Test
    public void downPastAnInactiveChoiceTallerThanTheViewScrollsTheNextChoiceIntoView() throws Exception {
        Harness.emulator();
        kernel.KResource.init();
        kernel.KFont font = (kernel.KFont) kernel.KResource.load("fontCutScene.fpak", 3).ro_ref;
        char[][] text = {"a".toCharArray(), "one two three four five six seven eight".toCharArray(), "c".toCharArray()};
        // The view is one pixel taller than two font lines, so it holds two visible lines.
        TextViewport t = new TextViewport(font, null, null, null, text, 0, 0, 60, 2 * font.m_height + 1, true, (byte) 0, 1, true);
        assertEquals(2, t.m_nbVisibleLines);
        t.m_itemNotActive[1] = true;
        // scrollChoiceDown returns false when it has nothing left to scroll, and only then does
        // the menu move to the next choice.
        if (!t.scrollChoiceDown()) t.gotoNextChoice(); // as the menus do on DOWN
        assertEquals(2, t.m_currentChoice);
        int[][] lines = (int[][]) Harness.get(t, "m_lines");
        assertTrue("choice 1 wraps to more rows than the view", lines[1].length > 2);
        // The view scrolls so that the last row of the tall inactive choice 1 and choice 2 are
        // both shown.
        assertEquals("its last row and choice 2 are shown", 1, t.m_firstDisplayedChoice);
        assertEquals(lines[1].length - 1, t.m_currentLine);
    }
}
