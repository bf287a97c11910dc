package core;

import static harness.Harness.DOWN;
import static harness.Harness.FIRE;
import static harness.Harness.LEFT;
import static harness.Harness.RIGHT;
import static harness.Harness.SOFT_LEFT;
import static harness.Harness.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Harness;

/**
 * JOBS.md 8 (New Game) and 9 (Tutorial): the four tests' pass and fail steps (battles.md 4.3-4.4)
 * and the tutorial's end (4.5), played with keys on the line in play; BattleJobsTest's steps reused.
 */
@RunWith(Harness.Fresh.class)
public class TutorialJobsTest {
    /**
     * BattleJobsTest's private steps are called by reflection and read its h and g fields, which
     * toMenu sets.
     */
    private final BattleJobsTest steps = new BattleJobsTest();
    private Harness h;
    private Game g;
    private Battle b;

    private Object step(String name, Object... args) throws Exception { return Harness.call(steps, name, args); }

    private void toMenu(int saved, byte[] ranks) throws Exception {
        h = CutSceneJobsTest.toMenu(saved, ranks);
        g = Game.m_instance;
        Harness.set(steps, "h", h);
        Harness.set(steps, "g", g);
    }

    private long num(String f) { return ((Number) Harness.get(b, f)).longValue(); }

    private int pos() { return (int) num("currentPos"); }

    private Object in(String method, Object... args) throws Exception { return Harness.call(b, method, args); }

    /** The arrow whose key bit is code (2 left, 4 right, 8 up, 16 down). */
    private static int arrow(int code) { return code == 2 ? LEFT : code == 4 ? RIGHT : code == 8 ? UP : DOWN; }

    /** The arrow of key number k (tap or big key) in the line's key sequence: values 0..3 are left, up, right, down. */
    private int arrowOf(int k) throws Exception { return new int[] {LEFT, UP, RIGHT, DOWN}[(Integer) in("getKeyValue", k)]; }

    /** Moves the battle's clock on by ms, as if the frames had come later. */
    private void later(long ms) { Harness.set(b, "startTime", num("startTime") - ms); }

    /** Pages to a test's step, then fires until its line plays (battle state 2). */
    private void startTest(int tutor) throws Exception {
        assertEquals(tutor, step("fireTo", (Object) new int[] {tutor}));
        for (int i = 0; Battle.getState() != 2; i++) {
            assertTrue("line not started, battle state " + Battle.getState(), i < 200);
            // In battle state 5 only every fourth pass fires; the other passes give it frames.
            if (Battle.getState() == 5 && i % 4 == 0) h.key(FIRE);
            else h.frame();
        }
        b = (Battle) Harness.get(g, "battle");
    }

    /** The result step the tutorial shows after the test. */
    private int result(int... steps) throws Exception { return (Integer) step("fireTo", (Object) steps); }

    /** Plays a line of taps (leader line or defence), pressing each tap's arrow, the clock moved on between taps. */
    private void tapLine() throws Exception {
        int tempo = (int) num("currentTempo");
        for (int i = 0; Battle.getState() == 2; i++) {
            assertTrue(i < 400);
            int p = pos(), tap = (Integer) in("getCurrentTap", p);
            // A tap is pressed only when it is on the line and past the first eighth of the beat.
            // With tempo 400 that means more than 50 ms into it.
            if ((Boolean) in("isOnTap", p, (byte) num("line")) && num("currentTime") % tempo > tempo / 8) {
                h.key(arrowOf(tap));
                continue;
            }
            // With no tap left, the clock jumps to 1 ms before the loop ends (never backwards);
            // otherwise it moves a quarter beat.
            if ((Integer) in("getNextTap", p) == -1) later(Math.max(0, num("loopLapseTime") - 1 - num("currentTime")));
            else later(tempo / 4);
            h.frame();
        }
    }

    /** Leader line after its taps: holds the big key and lets go once the ball is on the target. */
    private void holdLine() throws Exception {
        int tempo = (int) num("currentTempo");
        // The hold starts only after the last tap and at least two beats in.
        while ((Integer) in("getNextTap", pos()) != -1 || num("currentTime") < 2 * tempo) {
            later(tempo / 4);
            h.frame();
        }
        int key = arrowOf((Integer) in("getBigKey"));
        h.press(key);
        for (int i = 0; pos() <= num("leftTarget"); i++) {
            assertTrue(i < 400);
            // Quarter-beat jumps stop 2 positions short of the target; single frames then finish
            // the approach so the ball does not skip past it.
            if (pos() < num("leftTarget") - 2) later(tempo / 4);
            h.frame();
        }
        h.release(key);
        while (Battle.getState() == 2) h.frame();
    }

    /** Word line: holds the arrow of the word worth value, lets go once the ball is in the target. */
    private void wordLine(int value) throws Exception {
        int tempo = (int) num("currentTempo"), key = 0;
        byte line = (byte) num("line");
        // key stays 0 if none of the four words is worth value, which the assert reports.
        for (short code : new short[] {2, 4, 8, 16}) if (((Number) in("getWordValue", line, code, false)).intValue() == value) key = arrow(code);
        assertTrue("a word worth " + value, key != 0);
        h.press(key);
        for (int i = 0; pos() < num("leftTarget") + 1; i++) {
            assertTrue(i < 400);
            if (pos() < num("leftTarget") - 2) later(tempo / 4);
            h.frame();
        }
        h.release(key);
        h.frame();
        step("playLine");
    }

    /** Plays all four tests, passing each, from step 5 to 99. */
    private void passAll() throws Exception {
        startTest(5);
        tapLine();
        // Fires until one of the listed steps shows: 18 is a pass, 15 and 19 are not.
        assertEquals("taps passed", 18, result(15, 18, 19));
        startTest(22);
        holdLine();
        assertEquals("hold passed", 23, result(23, 35));
        startTest(42);
        wordLine(3);
        assertEquals("best word passed", 43, result(43, 55, 56));
        startTest(61);
        tapLine();
        assertEquals("blocked", 99, result(75, 99));
    }

    @Test
    public void job9TutorialFourTestsPassToStep99WhereLeftSoftReplaysTheTutorial() throws Exception {
        toMenu(-1, new byte[27]);
        step("pick", "Tutorial");
        passAll();
        Tutorial first = Tutorial.instance;
        h.key(SOFT_LEFT);
        // A new Tutorial instance shows the tutorial restarted rather than resumed.
        h.until(() -> h.state() == 13 && Tutorial.instance != null && Tutorial.instance != first, 5000);
        assertEquals("replayed from the start", 0, Tutorial.instance.getTutor());
        assertEquals(5, step("fireTo", (Object) new int[] {5, 18}));
    }

    @Test
    public void job9TutorialHoldWordAndDefenceTestsFailAndRetryThenFireAtStep99ReturnsToTheMenu() throws Exception {
        toMenu(-1, new byte[27]);
        step("pick", "Tutorial");
        startTest(5);
        tapLine();
        startTest(22);
        // Letting the line play with no key held is the missed case.
        step("playLine");
        assertEquals("hold missed", 35, result(23, 35));
        startTest(22);
        holdLine();
        assertEquals("hold passed on retry", 23, result(23, 35));
        startTest(42);
        // A word worth 1 counts as wrong (55); playing no word counts as late (56).
        wordLine(1);
        assertEquals("wrong word", 55, result(43, 55, 56));
        startTest(42);
        step("playLine");
        assertEquals("no word: late", 56, result(43, 55, 56));
        startTest(42);
        wordLine(3);
        assertEquals(43, result(43, 55, 56));
        startTest(61);
        step("playLine");
        assertEquals("not blocked", 75, result(75, 99));
        startTest(61);
        tapLine();
        assertEquals(99, result(75, 99));
        h.key(FIRE);
        h.untilState(4, 5000);
        // Leaving the tutorial for the menu clears its instance.
        assertEquals(null, Tutorial.instance);
    }


    @Test
    public void job8NewGameWipesAndSavesProgressRunsTheTutorialThenTheStoryAtScene1() throws Exception {
        byte[] ranks = new byte[27];
        java.util.Arrays.fill(ranks, (byte) 3);
        toMenu(7, ranks);
        step("pick", "New Game");
        // UP selects Yes on the New Game prompt.
        h.key(UP); // Yes
        h.key(FIRE);
        h.untilState(13, 5000);
        // New Game saves at once with scene 0 and all ranks cleared.
        assertEquals("scene byte saved as 0", 0, SaveRecordTest.record()[0]);
        assertEquals(0, (byte) Harness.get(g, "save_latest_scene"));
        assertTrue(java.util.Arrays.equals(new byte[27], (byte[]) Harness.get(g, "save_data")));
        passAll();
        h.key(FIRE);
        h.untilState(-13, 5000); // through 49, which goes on to -13 at once
        // The tutorial flag is cleared before the story starts.
        assertEquals(false, Harness.get(g, "bTutorialOnNewGame"));
        h.frame();
        assertEquals("the story from scene 1", 1, (int) (Integer) Harness.get(g, "storyCurrent"));
        assertTrue(StoryManager.instance.isCutScene());
    }
}
