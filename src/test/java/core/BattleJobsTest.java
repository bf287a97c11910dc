package core;

import static harness.Harness.CLEAR;
import static harness.Harness.DOWN;
import static harness.Harness.FIRE;
import static harness.Harness.SOFT_LEFT;
import static harness.Harness.SOFT_RIGHT;
import static harness.Harness.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Harness;

/** Battle and tutorial jobs 8, 9, 11, 12 and 13 of JOBS.md, played through App and Game on the built resources. */
@RunWith(Harness.Fresh.class)
public class BattleJobsTest {
    private Harness h;
    private Game g;

    private void toMenu(int saved) throws Exception {
        // 27 zero bytes are the best ranks. With saved = -1 nothing is written before the start.
        h = CutSceneJobsTest.toMenu(saved, new byte[27]);
        g = Game.m_instance;
    }

    private static Object get(Object o, String f) { return Harness.get(o, f); }

    private static int num(Object o, String f) { return ((Number) Harness.get(o, f)).intValue(); }

    private Battle battle() { return (Battle) get(g, "battle"); }

    private static String beats(Battle b, int line) {
        return new String(((char[][]) get(b, "charBeats"))[line], 0, ((short[]) get(b, "charBeatsLength"))[line]);
    }

    private int story() { return (Integer) get(g, "storyCurrent"); }

    private TextViewport menu() { return (TextViewport) get(g, "m_menu"); }

    private String row() { return new String(menu().m_text[menu().m_currentChoice]); }

    private void slidIn() throws Exception {
        // The lambda cannot throw checked exceptions, so a failing call becomes an AssertionError.
        // The wait gives up after 3000 ms.
        h.until(() -> { try { return (Boolean) Harness.call(g, "isSlidingMenuDone"); } catch (Exception e) { throw new AssertionError(e); } }, 3000);
    }

    /** Once the menu has slid in: down to the row with this label, then fire. */
    private void pick(String label) throws Exception {
        slidIn();
        // The loop stops after 8 rows, so a missing label fails the assertion below instead of
        // looping forever.
        for (int i = 0; i < 8 && !row().equals(label); i++) h.key(DOWN);
        assertEquals(label, row());
        h.key(FIRE);
    }


    private void jump(int... digits) throws Exception {
        // 31337 opens the scene jump (state -12). The digits then name the story, and left soft
        // starts it in state -13.
        h.keys('3', '1', '3', '3', '7');
        for (int d : digits) h.key('0' + d);
        h.key(SOFT_LEFT);
        assertEquals(-13, h.state());
    }

    /** Frames until the battle is in state s, firing in the intro (1), flash card (4) and goal (11) screens; returns the states passed. */
    private List<Integer> toBattleState(int s) throws Exception {
        List<Integer> seen = new ArrayList<>();
        // The timeout is 15 s of wall-clock time, not a frame count, because loading screens take
        // real time.
        for (long end = System.currentTimeMillis() + 15000; Battle.getState() != s; ) {
            assertTrue("not in " + s + " but " + Battle.getState(), System.currentTimeMillis() < end);
            int st = Battle.getState();
            // Each state is recorded once per run, so the list reads as the order of screens.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != st) seen.add(st);
            // These three screens wait for a key. All the others move on with frames alone.
            if (st == 1 || st == 4 || st == 11) h.key(FIRE);
            else h.frame();
        }
        return seen;
    }

    /**
     * Plays the round on pressing nothing, as an idle player would, but with each line's clock moved
     * on to 1 ms before its end (the time an idle player waits anyway); stops at the result (9).
     * With lastLines, each paragraph is entered at its last line (line 3). Returns the mode of each
     * paragraph played, e.g. "121212".
     */
    private String idleToResult(Battle b, boolean lastLines) throws Exception {
        StringBuilder modes = new StringBuilder();
        for (int i = 0; Battle.getState() != 9; i++) {
            assertTrue("no result after 2000 frames, state " + Battle.getState(), i < 2000);
            if (Battle.getState() == 2) {
                int para = num(b, "para");
                // para counts from 1, so each paragraph's mode is taken once, when it starts
                // running.
                if (modes.length() < para && (Boolean) get(b, "m_battleRunning")) {
                    modes.append(num(b, "mode"));
                    if (lastLines) Harness.set(b, "line", (byte) 3);
                }
                long t = ((Number) get(b, "currentTime")).longValue(), end = ((Number) get(b, "loopLapseTime")).longValue() - 1;
                if (!(Boolean) get(b, "startNow") && t < end) Harness.set(b, "startTime", ((Number) get(b, "startTime")).longValue() - (end - t));
            }
            h.frame();
        }
        return modes.toString();
    }

    @Test
    public void job11BattleGoesVersusIntroFlashCardGoalCountdownLinesResultStatsAndIdleLoses() throws Exception {
        toMenu(-1);
        jump(2);
        List<Integer> seen = toBattleState(2);
        assertEquals("versus, load, intro, flash card, goal, countdown", "[8, 0, 1, 4, 11, 6]", seen.toString());
        Battle b = battle();
        assertEquals("threshold = 8 x 5", 40, num(b, "threshold"));
        // 25 is the score every round starts with. It is checked again after a Retry.
        assertEquals(25, num(b, "score"));
        assertEquals("3 paragraphs of offence", "111", idleToResult(b, false));
        assertEquals("an idle player loses", 5, b.getRank());
        assertEquals(0, num(b, "score"));
        h.key(FIRE);
        assertEquals("stats", 10, Battle.getState());
        h.key(FIRE);
        assertEquals(-5, h.state());
        // Byte 0 of the record stays -1, the "no scene" value of a fresh record.
        assertEquals("nothing saved after a loss", -1, SaveRecordTest.record()[0]);
        pick("Main Menu");
        assertEquals(4, h.state());
    }

    /** Ends the round in play as going past its last line does, with this score and no rank point lost, then fires through result and stats to the post-battle menu. */
    private void end(int score) throws Exception {
        Battle b = battle();
        Harness.set(b, "score", score);
        Harness.set(b, "m_battleRunning", false);
        toBattleState(9);
        // At most 50 fires step through the result and stats screens into -5.
        for (int i = 0; i < 50 && h.state() == -13; i++) h.key(FIRE);
        assertEquals(-5, h.state());
        slidIn();
        assertEquals("Continue", row());
    }

    @Test
    public void job12PostBattleMenuContinuesToTheNextSceneAfterAWinAndRetriesAfterALoss() throws Exception {
        toMenu(-1);
        jump(2);
        toBattleState(2);
        // 39 is one below the threshold of 40, so this is a loss. 40 below is a win.
        end(39);
        pick("Continue");
        assertEquals("after a loss Continue plays the same battle", 2, story());
        assertEquals("[8, 0, 1, 4, 11, 6]", toBattleState(2).toString());
        end(40);
        assertEquals("won: scene 2 saved", 2, SaveRecordTest.record()[0]);
        pick("Retry");
        assertEquals(-13, h.state());
        assertEquals(2, story());
        assertEquals("reloaded: versus first", "[8, 0, 1, 4, 11, 6]", toBattleState(2).toString());
        assertEquals(25, num(battle(), "score"));
        end(40);
        pick("Continue");
        assertEquals(-13, h.state());
        // One frame loads the next take after Continue.
        h.frame();
        assertEquals(3, story());
        assertTrue(StoryManager.instance.isCutScene());
    }

    @Test
    public void job13PauseInABattleResumesAtTheCountdownAndRestartReloads() throws Exception {
        toMenu(-1);
        jump(5);
        toBattleState(2);
        Battle b = battle();
        while (num(b, "line") == 0) { // line 0 lasts, line 1 starts
            Harness.set(b, "startTime", ((Number) get(b, "startTime")).longValue() - 1000);
            h.frame();
        }
        h.frames(3);
        assertEquals(1, num(b, "line"));
        h.key(SOFT_RIGHT);
        assertEquals(564, h.state());
        pick("Resume");
        assertEquals(-13, h.state());
        h.frame();
        assertEquals("the countdown again", 6, Battle.getState());
        toBattleState(2);
        assertSame(b, battle());
        assertEquals("the same line", 1, num(b, "line"));
        h.key(CLEAR);
        assertEquals(564, h.state());
        pick("Restart");
        assertEquals(-13, h.state());
        assertEquals(5, story());
        // After Restart the flash card (4) is not in the run of screens.
        assertEquals("[8, 0, 1, 11, 6]", toBattleState(2).toString());
        assertEquals(0, num(battle(), "line"));
        assertEquals(1, num(battle(), "para"));
    }

    /** Paragraph modes of a round as its readable data gives them ("P off" 1, "P def" 2). */
    private static String dataModes(int story) throws Exception {
        StringBuilder m = new StringBuilder();
        // The story number is zero-padded to two digits, so story 5 reads "05.txt".
        for (String l : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(String.format("src/main/data/rounds/%02d.txt", story)))) {
            if (l.startsWith("P ")) m.append(l.equals("P def") ? 2 : 1);
        }
        return m.toString();
    }

    @Test
    public void eachBattleTypePlaysItsParagraphCountInItsModeOrder() throws Exception {
        toMenu(-1);
        // Each row is type, story, modes. Modes is a decimal number whose digits are 1 or 2, so
        // Integer.toString gives the mode string back.
        int[][] typeStoryModes = {{2, 5, 121212}, {3, 9, 212121}, {4, 11, 111}, {5, 52, 1212}, {6, 19, 1212},
                {7, 32, 11111}};
        for (int[] t : typeStoryModes) {
            // Stories below 10 are typed with a leading 0, so 9 is '0', '9'.
            jump(t[1] / 10, t[1] % 10);
            toBattleState(2);
            assertEquals("type " + t[0], t[0], num(battle(), "battleType"));
            String played = idleToResult(battle(), true);
            assertEquals("story " + t[1] + " of type " + t[0], Integer.toString(t[2]), played);
            assertEquals("the round data of story " + t[1], played, dataModes(t[1]));
            for (int i = 0; i < 50 && h.state() == -13; i++) h.key(FIRE);
            pick("Main Menu");
        }
    }

    private static int tutor() { return Tutorial.instance.getTutor(); }

    /** Fires through the tutorial's pages until its step is one of these; returns that step. */
    private int fireTo(int... steps) throws Exception {
        for (int i = 0; i < 400; i++) {
            // It returns only once the tutorial waits at a listed step in state 5. Otherwise the
            // key would land on a page still being drawn.
            for (int s : steps) if (Tutorial.isActive() && tutor() == s && Battle.getState() == 5) return s;
            if (i % 4 == 0) h.key(FIRE);
            else h.frame();
        }
        throw new AssertionError("tutorial at step " + tutor());
    }

    /** Plays the tutorial's line until it is over, pressing nothing, with the clock moved on to its end. */
    private void playLine() throws Exception {
        Battle b = battle();
        for (int i = 0; i < 400 && Battle.getState() != 2; i++) h.frame();
        for (int i = 0; Battle.getState() == 2; i++) {
            assertTrue("line not over", i < 400);
            {
                long t = ((Number) get(b, "currentTime")).longValue(), end = ((Number) get(b, "loopLapseTime")).longValue() - 1;
                if (!(Boolean) get(b, "startNow") && t < end) Harness.set(b, "startTime", ((Number) get(b, "startTime")).longValue() - (end - t));
            }
            h.frame();
        }
    }

    @Test
    public void job9TutorialLeaderTapTestFailsAndRetriesAndPauseRestartsTheSectionOrLeaves() throws Exception {
        toMenu(-1);
        pick("Tutorial");
        assertEquals(13, h.state());
        assertEquals(5, fireTo(5));
        for (int i = 0; i < 200 && Battle.getState() != 2; i++) { // a first fire arms the test, a later one starts the line
            if (Battle.getState() == 5 && i % 4 == 0) h.key(FIRE);
            else h.frame();
        }
        playLine();
        // 18 and 19 are accepted too, so reaching either fails on this assertion with its number
        // instead of timing out.
        assertEquals("idle: failed", 15, fireTo(15, 18, 19));
        assertEquals("retry", 5, fireTo(5));
        h.key(CLEAR);
        assertEquals(564, h.state());
        pick("Restart");
        assertEquals(13, h.state());
        assertEquals("the section's start", 0, tutor());
        h.key(CLEAR);
        pick("Main Menu");
        h.key(UP);
        h.key(FIRE);
        assertEquals(4, h.state());
    }

    @Test
    public void aRoundReadsEachLinesFirstBeatByteAndTrimsOnlyItsOwnLeadingBlankBeats() throws Exception {
        toMenu(-1);
        jump(2);
        toBattleState(0); // files and fonts loaded, no line played
        // paragraph 1 of a round binary: a line with beats at 2 and 5, then three with beats at 0 and 3
        byte[] round = {2, 0x24, 3, 0, 0, 0, 2, (byte) 0x90, 3, 0, 0, 0, 2, (byte) 0x90, 3, 0, 0, 0, 2, (byte) 0x90, 3, 0, 0, 0};
        // The round file loaded for story 2 is replaced, so loadRoundLyrics reads only the bytes
        // above.
        Harness.set(battle(), "fileBinBuffer", new kernel.KFileBuffer(round, 0, round.length));
        Harness.call(battle(), "loadRoundLyrics", 1);
        assertEquals("*  *", beats(battle(), 0));
        assertEquals("*  *", beats(battle(), 1));
    }
}
