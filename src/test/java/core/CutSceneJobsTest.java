/*
 * Plays the game through the emulator harness, with key presses and frames, to check the scene
 * jump, the pause menu and Continue. It judges them by pixels sampled in the page region and by
 * the saved record. The later tests build CutScene objects by hand to check paging, fades, picture
 * placement and patched scripts. page() waits for the state in which a whole page is shown, then
 * grabs a 176x196 block of the screen. step() reproduces one pass of Game's loop. Private fields
 * are read and set by name through Harness, so the names must match the game classes.
 */
package core;

import static harness.Harness.CLEAR;
import static harness.Harness.DOWN;
import static harness.Harness.FIRE;
import static harness.Harness.SOFT_LEFT;
import static harness.Harness.SOFT_RIGHT;
import static harness.Harness.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Harness;
import kernel.KCanvas;
import kernel.KGraphics;
import kernel.KUtils;

/** Cut-scene jobs 10, 13 and 14 of JOBS.md played through App and Game on the built resources, and the CutScene rules under them. */
@RunWith(Harness.Fresh.class)
public class CutSceneJobsTest {
    /** Colours of the figures (animations.txt) and the page's place on the 240x320 screen. */
    private static final int WAR = 0xCC2222, LIL = 0xFF66AA, ICY = 0x66CCFF, PAGE_X = 32, PAGE_Y = 58;
    /**
     * Values of CutScene's state byte. READED is the state of a fully shown page waiting for FIRE;
     * fires() keeps stepping while the state is CUTSCENE.
     */
    private static final byte READED = 4, CUTSCENE = 5;
    private Harness h;
    private Game g;

    private void toMenu(int saved) throws Exception {
        h = toMenu(saved, new byte[27]);
        g = Game.m_instance;
    }

    /** Starts the MIDlet, with brsave holding scene {@code saved} and best ranks as Game.save writes them (if saved >= 0), and plays to the main menu. */
    static Harness toMenu(int saved, byte[] ranks) throws Exception {
        // A throwaway Game writes the record with save() before startApp, so the MIDlet finds that
        // saved scene and these ranks when it boots.
        Harness h = Harness.emulator();
        if (saved >= 0) {
            Game before = new Game();
            Harness.set(before, "save_latest_scene", (byte) saved);
            Harness.set(before, "save_data", ranks);
            Harness.call(before, "save");
        }
        h.startApp();
        // -15 is the sound prompt; FIRE takes its default of No, and the main menu follows.
        h.untilState(-15, 10000);
        h.key(FIRE);
        h.until(() -> (Boolean) call(Game.m_instance, "isSlidingMenuDone"), 3000);
        return h;
    }

    /**
     * Wraps checked exceptions in AssertionError so the call can sit inside the lambdas given to
     * until().
     */
    private static Object call(Object o, String method, Object... args) {
        try {
            return Harness.call(o, method, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private CutScene cut() { return (CutScene) Harness.get(g, "cutScene"); }

    private static byte state(CutScene c) { return (Byte) Harness.get(c, "state"); }

    private int story() { return (Integer) Harness.get(g, "storyCurrent"); }

    /**
     * Reads bit i of Game's menu-check bit array.
     */
    private boolean bit(int i) { return KUtils.getBit((byte[]) Harness.get(g, "m_saveMenuCheck"), i); }

    /** Plays on until the cut scene shows a whole page and waits for FIRE; returns the page as on screen. */
    private int[] page() throws Exception {
        // One frame first lets a key just sent take effect, so the wait does not return at once on
        // the page already shown.
        h.frame();
        h.until(() -> cut() != null && state(cut()) == READED, 5000);
        // The block is read with a scan width of 176, which is why at() indexes y * 176 + x and
        // masks off alpha.
        return h.screen().getRGB(PAGE_X, PAGE_Y, 176, 196, null, 0, 176);
    }

    /** The colour at x,y of the page shown. */
    private static int at(int[] page, int x, int y) { return page[y * 176 + x] & 0xFFFFFF; }

    /**
     * Byte 0 of record 1 is the last saved scene, -1 until a scene has ended. Opening with false
     * throws if the store does not exist.
     */
    private static byte savedScene() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("brsave", false);
        try {
            return rs.getRecord(1)[0];
        } finally {
            rs.closeRecordStore();
        }
    }

    private String menuRow() {
        TextViewport m = (TextViewport) Harness.get(g, "m_menu");
        return new String(m.m_text[m.m_currentChoice]);
    }

    /** Right soft or clear during a cut scene: the pause menu, once slid in. */
    private void pause(int key) throws Exception {
        // 564 is the pause menu; keys are only checked once it has slid in.
        h.key(key);
        assertEquals(564, h.state());
        h.until(() -> (Boolean) call(g, "isSlidingMenuDone"), 3000);
    }

    @Test
    public void job10SceneJumpPlaysACutSceneSavesAndLoadsTheNext() throws Exception {
        toMenu(-1);
        // 31337 opens the scene jump, 3 chooses scene 3, and the left soft key starts it; -13 is
        // in-game.
        h.keys('3', '1', '3', '3', '7', '3', SOFT_LEFT);
        assertEquals(-13, h.state());
        assertEquals("Loading, please wait...", new String(((TextViewport) Harness.get(g, "m_loading")).m_text[0]));
        assertEquals("the loading box", 0x52290B, h.screen().getRGB(120, 160) & 0xFFFFFF);
        CutScene three = cut();
        assertEquals(WAR, at(page(), 88, 80));
        assertEquals("no save before the scene ends", -1, savedScene());
        h.key(FIRE);
        h.frame(); // the last page is shown once more, then the scene ends
        assertEquals(3, savedScene());
        // Saving sets bit 30, which adds the Continue row, and bit 36, which makes New Game ask
        // for confirmation.
        assertTrue(bit(30) && bit(36));
        assertEquals(4, story());
        // Story 4 is another cut scene, so Game builds a new CutScene object for it.
        assertNotSame(three, cut());
        int[] first = page();
        assertEquals(LIL, at(first, 88, 80));
        h.key(FIRE);
        int[] second = page();
        assertEquals(ICY, at(second, 44, 100));
        assertEquals(LIL, at(second, 132, 100));
        assertEquals(4, story());
    }

    @Test
    public void job13PauseMenuResumesRestartsAndQuitsToTheMainMenu() throws Exception {
        toMenu(-1);
        h.keys('3', '1', '3', '3', '7', '4', SOFT_LEFT);
        int[] first = page();
        pause(SOFT_RIGHT);
        assertEquals("[Resume, Restart, Sound: Off, Main Menu, Exit]",
                Arrays.toString(Arrays.stream(((TextViewport) Harness.get(g, "m_menu")).m_text).map(String::new).toArray()));
        assertEquals("Resume", menuRow());
        CutScene scene = cut();
        h.key(FIRE);
        assertEquals(-13, h.state());
        // Resume keeps the same CutScene object and shows page 1 again, pixel for pixel.
        assertArrayEquals("the same page again", first, page());
        assertSame(scene, cut());
        h.key(FIRE);
        assertEquals("then page 2", ICY, at(page(), 44, 100));
        pause(CLEAR);
        h.key(DOWN);
        assertEquals("Restart", menuRow());
        h.key(FIRE);
        assertEquals(-13, h.state());
        // Restart builds a new CutScene for the same story number and starts it from page 1.
        assertNotSame(scene, cut());
        assertArrayEquals("page 1 of the same scene", first, page());
        assertEquals(4, story());
        pause(SOFT_RIGHT);
        h.keys(DOWN, DOWN, DOWN);
        assertEquals("Main Menu", menuRow());
        h.key(FIRE);
        // Main Menu asks for confirmation first, so the state stays at 564 until Yes is fired.
        assertEquals(564, h.state());
        h.key(UP); // Yes
        h.key(FIRE);
        assertEquals(4, h.state());
    }

    @Test
    public void job14ContinueResumesAfterTheSavedScene() throws Exception {
        // A record saved at scene 3 makes Continue the first row and resumes at story 4.
        toMenu(3);
        assertEquals("Continue", menuRow());
        h.key(FIRE);
        assertEquals(-13, h.state());
        assertEquals(4, story());
        assertEquals(LIL, at(page(), 88, 80));
    }

    // ---- rules the jobs rest on

    /** A started game (fonts, heap, canvas) to build cut scenes in by hand. */
    private void started() throws Exception {
        h = Harness.start();
        g = Game.m_instance;
        // Waiting for the sound prompt ensures fonts, heap and canvas are ready before scenes are
        // built by hand.
        h.untilState(-15, 10000);
    }

    @Test
    public void all34CutScenesLoadAndDrawEveryPage() throws Exception {
        started();
        // 29752 is 29 << 10 | 56, entry 56 of pak 29, which is the entry patchPak replaces below.
        // The 34 ids run through entry 89.
        for (int id = 29752; id < 29752 + 34; id++) {
            CutScene c = new CutScene(id);
            PageData[][] pages = (PageData[][]) Harness.get(c, "pageData");
            assertEquals("scenes in " + id, 1, pages.length);
            assertTrue("pages in " + id, pages[0].length > 0);
            for (int p = 0; p < pages[0].length; p++) {
                assertTrue("page " + p + " of " + id, (Boolean) call(c, "loadPage", 0, p));
            }
            // Unloads each scene before building the next.
            c.unload();
        }
    }

    /** One pass of the loop as Game runs it: move with the key, then a frame unless the scene is done. */
    private static boolean step(CutScene c, int action) throws Exception {
        // The action code is cleared right after move(), so the key counts for one pass only. Code
        // 8 serves as fire in these tests.
        KCanvas.m_actionCode = action;
        boolean done = c.move();
        KCanvas.m_actionCode = 0;
        if (!done) c.frame();
        // Gives each pass some wall-clock time, since fades and page display run over several
        // passes.
        Thread.sleep(20);
        return done;
    }

    private static void untilWaiting(CutScene c) throws Exception {
        for (int i = 0; state(c) != READED; i++) {
            assertTrue("no page shown after 150 passes", i < 150);
            // The scene must not finish while the test is still waiting for a page.
            assertFalse(step(c, 0));
        }
    }

    @Test
    public void fireAdvancesAShownPageAndTheSceneEndsAfterFireOnTheLast() throws Exception {
        started();
        CutScene c = new CutScene(29754); // scene 4: page 1 fades in, page 2
        Utils.refresh = Utils.REFRESH_NEEDED_PARTIAL; // as Game's load step 8 leaves it
        Harness.set(c, "backgroudDisplayed", true); // drawn by Game's paint inside CutScene.setState; none here
        assertFalse(step(c, 0));
        // fadeType 1 with display set marks the fade-in of page 1.
        assertTrue("page 1 fading in", (Boolean) Harness.get(c, "display") && (Byte) Harness.get(c, "fadeType") == 1);
        assertFalse(step(c, 8));
        untilWaiting(c);
        // page 1 shown, page 2 made ready: the fire in the fade was dropped
        assertEquals(1, (byte) Harness.get(c, "nCurrentPage"));
        // gameExit is still false because page 2 remains.
        assertFalse((Boolean) Harness.get(c, "gameExit"));
        // Without a fire, the shown page stays up indefinitely.
        for (int i = 0; i < 10; i++) assertFalse(step(c, 0));
        assertEquals(READED, state(c));
        assertFalse(step(c, 8));
        untilWaiting(c);
        assertTrue("page 2 is the last", (Boolean) Harness.get(c, "gameExit"));
        for (int i = 0; i < 10; i++) assertFalse(step(c, 0));
        assertFalse(step(c, 8));
        // Fire on the last page does not end the scene at once; the next pass returns done, as in
        // job 10.
        assertTrue("finished", step(c, 0));
    }

    private static short[] pictureYs(CutScene c, int page) {
        // Takes box 3 of the page in the scene's only scene group; every content entry there must
        // have type 8.
        ContentData[] d = ((PageData[][]) Harness.get(c, "pageData"))[0][page].boxData[3].contentData;
        short[] y = new short[d.length];
        for (int i = 0; i < d.length; i++) {
            assertEquals(8, d[i].type);
            y[i] = d[i].coord_Y;
        }
        return y;
    }

    @Test
    public void pictureYIsRead12BitsSoPicturesFromY128AreDrawnLow() throws Exception {
        started();
        // The expected values of 128 and up are only reachable if the y field is read with more
        // than seven bits.
        assertArrayEquals("scene 59, page 2", new short[] {128, 136, 128, 130, 128}, pictureYs(new CutScene(29784), 1));
        CutScene c = new CutScene(29769);
        assertArrayEquals("scene 31, page 1", new short[] {128, 128, 120, 128, 128}, pictureYs(c, 0));
        assertTrue((Boolean) call(c, "loadPage", 0, 0));
        int[] rgb = new int[1];
        ((Image) Harness.get(Utils.class, "back_image")).getRGB(rgb, 0, 1, 18, 160, 1, 1);
        assertEquals("ICY's picture at 0,128", ICY, rgb[0] & 0xFFFFFF);
    }

    /** A script (cutscenes.md 2.2) of scenes of pages given as (enter << 4 | exit), each page one black box. */
    private static byte[] script(int[]... scenes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header byte 125, then the scene count as one byte; each scene is a 0 and a page-count
        // byte.
        out.write(125);
        out.write(scenes.length);
        for (int[] pages : scenes) {
            out.write(0);
            out.write(pages.length);
            // Every page is the same 17-byte block except for its sixth byte, which holds the
            // fades value. For example, 0x56 gives enter 5 and exit 6.
            for (int fades : pages) out.writeBytes(new byte[] {0, 1, 0, 0, 0, (byte) fades, 0x10, 0, 0, 0, 11, 0, (byte) 196, 0x30, 0, 0, 0});
        }
        return out.toByteArray();
    }

    /** Plays a scene as Game does, firing at each shown page; returns the number of fires it took to end. */
    private static int fires(CutScene c) throws Exception {
        // Prepared as in fireAdvancesAShownPageAndTheSceneEndsAfterFireOnTheLast, since Game's
        // load and paint are not run here.
        Utils.refresh = Utils.REFRESH_NEEDED_PARTIAL;
        Harness.set(c, "backgroudDisplayed", true);
        for (int fires = 1; fires < 10; fires++) {
            untilWaiting(c);
            assertFalse(step(c, 8));
            // Steps until the scene ends, or until it leaves the playing state, which means the
            // next page waits for another fire.
            for (int i = 0; i < 300; i++) {
                if (step(c, 0)) return fires;
                if (state(c) != CUTSCENE) break;
            }
        }
        throw new AssertionError("the scene did not end");
    }

    @Test
    public void aSecondSceneAnExitFadeWithoutEntryFadeAndAFadeOutOntoTheLastPagePlayToTheEnd() throws Exception {
        // Scripts are written before started() boots the game. The first has two scenes (two
        // pages, then one), so it takes 3 fires. The second has one page with only an exit fade,
        // so 1 fire. The third has two pages, the first fading in with 5 and out with 6, so 2
        // fires.
        Harness.patchPak(29, 56, script(new int[] {0, 0}, new int[] {0}));
        Harness.patchPak(29, 57, script(new int[] {0x05}));
        Harness.patchPak(29, 58, script(new int[] {0x56, 0}));
        started();
        assertEquals("scene 2 starts at its page 1", 3, fires(new CutScene(29752)));
        assertEquals("black fade-out, no fade-in", 1, fires(new CutScene(29753)));
        assertEquals("white fade-out onto the last page", 2, fires(new CutScene(29754)));
    }

    @Test
    public void aRegionOutsideTheBackBufferPutsTheDrawingTargetBack() throws Exception {
        Harness.emulator();
        Graphics before = KGraphics.getGraphics();
        // An x of -100 puts the region outside the back buffer; the drawing target must still be
        // the one in place before the call.
        Utils.drawBackbufferRegion(Image.createImage(8, 8).getGraphics(), -100, 0, 10, 10, 0, 0);
        assertSame(before, KGraphics.getGraphics());
    }
}
