/*
 * Runs one rhythm battle as a state machine whose current state code is held in the static
 * m_state: loadFile reads the take's lyric, beat, tap and dictionary resources and builds the
 * character layout, setState does the one-off work on entering a state, move advances timing,
 * input and scoring for the current state, and frame draws it. Lyrics for one paragraph (para) are
 * decoded by loadRoundLyrics into four lines of parallel char arrays (lyrics, beats, taps) plus a
 * word bank per line, and the ball position is derived from currentTime and currentTempo against
 * those beat marks. Drawing is incremental: the back buffer keeps the static scene, and
 * refreshDone/isRefreshDone track which note pad regions are stale from frame to frame. loadFile
 * has to run before move and frame, since it sets the take data and enters state 8; refreshScore
 * and getRank turn the per-line results into score, statistics and a final rank.
 */
package core;

import animation.AnimInstance;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import kernel.KCanvas;
import kernel.KFileBuffer;
import kernel.KFont;
import kernel.KGraphics;
import kernel.KMath;
import kernel.KRes;
import kernel.KResource;
import kernel.KUtils;

/**
 * Per-battle state lives in instance fields, while the current state code, the tutorial flags and
 * the battle images are static, so getState, drawAsset and UnloadUselessStuff reach them without
 * an instance. Coordinates throughout treat the area above y 165 as the note pad and the area
 * below it as the pose scene, with 8 pixels kept free at the bottom for the indicators.
 */
public final class Battle {
    /**
     * Full rank budget for this battle type, set in setState(0) step 4 (32, 48, 60 or 36).
     * cpt_rankPoints starts from it, and getRank compares the points left against 90, 80 and 70
     * percent of it.
     */
    private static byte rankMaxPoints;
    /**
     * Horizontal anchors as fractions of the screen width, fixed when the instance is built and
     * used by slideBattlePose to place poses. On a 240 pixel screen: nPos116 15, nPos18 30, nPos14
     * 60, nPos26 80, nPos38 90, nPos12 120, nPos58 150, nPos46 160, nPos34 180, nPos56 200, nPos78
     * 210.
     */
    private final int nPos18 = KCanvas.m_width / 8;
    private final int nPos14 = KCanvas.m_width / 4;
    private final int nPos34 = KCanvas.m_width * 3 / 4;
    private final int nPos78 = KCanvas.m_width * 7 / 8;
    private final int nPos116 = KCanvas.m_width / 16;
    private final int nPos38 = KCanvas.m_width * 3 / 8;
    private final int nPos58 = KCanvas.m_width * 5 / 8;
    private final int nPos12 = KCanvas.m_width / 2;
    private final int nPos26 = (KCanvas.m_width << 1) / 6;
    private final int nPos46 = (KCanvas.m_width << 2) / 6;
    private final int nPos56 = KCanvas.m_width * 5 / 6;
    /**
     * Reference text for an unwidened target span: the width of '(' plus nine spaces plus ')' in
     * the note pad font becomes TARGET_TEXT_WIDTH, the width a bracket span has before
     * loadRoundLyrics widens it.
     */
    private static final char[] TARGET_TEXT_SAMPLE = {'(', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ')'};
    /**
     * Both widths start at -1 and are measured together, once, in setState(0) step 3 from the note
     * pad font; loadRoundLyrics uses them to count how many characters a bracket span needs so the
     * widest word fits.
     */
    private static int SPACE_WIDTH = -1;
    private static int TARGET_TEXT_WIDTH = -1;
    /**
     * Current state code. setState stores the new value before doing its entry work, and a few
     * paths assign it directly (to 5 or 6) to change state without running that entry work.
     */
    private static byte m_state = -1;
    /**
     * Cleared in setState(3) when para passes getMaxPara; move in state 2 then stops the song and
     * enters the result state 9.
     */
    private boolean m_battleRunning;
    /**
     * When set while Tutorial.instance exists, move in state 1 lets Tutorial.instance.bActionNext
     * advance past the intro in place of key 64.
     */
    public static boolean loadTutoPartEnable = false;
    /**
     * Copies of the selected BattleTakeData, filled by loadFile. battleType picks the character
     * layout, paragraph count, mode switching and scoring rules; level feeds the co-op thresholds
     * and isDefenseSuccessful; threshold is the passing score.
     */
    private byte battleTakeID = 0;
    private byte battleType = 0;
    private byte level = 0;
    private byte threshold = 0;
    private byte rapper = 0;
    private byte opponent = 0;
    private byte rapperPartner = 0;
    private byte opponentPartner = 0;
    private byte location = 0;
    private byte loop = 0;
    /**
     * Hold-progress percentages past which co-op battles (types 4 and 5) grey out the first and
     * second words worth 1, both in writeWordsBank and in the key lock in move. loadFile resets
     * them to 20 and 40 and raises them by level: level 3 gives 25 and 50, level 4 gives 30 and
     * 60, and level 5, which continues into the level 4 additions, gives 50 and 75.
     */
    private byte coop1stWordPercent = 20;
    private byte coop2ndWordPercent = 40;
    private byte mode;
    /**
     * para is the 1-based paragraph number passed to loadRoundLyrics; line is the 0-based line
     * inside it, advanced by setState(3) and wrapped at 4 into the next para.
     */
    private byte para;
    private byte line;
    /**
     * Line index drawn in the previous frame; frame updates it after drawing, and writeLine and
     * writeWordsBank compare against it to clear stale text once when the line changes.
     */
    private int nLastLine;
    /**
     * Set by writeLine when the scroll start wraps from slot 5 back to 1, meaning the line display
     * restarted; while set, drawBall skips the ball and writeLine skips targets and arrows, and
     * the next full text redraw clears it.
     */
    private boolean changeLine = false;
    /**
     * Set once writeWordsBank has written the points for the chosen word; it blocks further word
     * selection in move and the pressed-word highlight, and is cleared when the line loop ends or
     * a full refresh is handled.
     */
    private boolean lineScoreDisplayed = false;
    /**
     * Target icon erasing in drawTarget: bMustDeleteTarget is raised by writeLine while feedback
     * shows on the last display row, and bTargetDeleted records that the icon area was restored
     * from the back buffer, so the restore happens once per turn.
     */
    private boolean bMustDeleteTarget = false;
    private boolean bTargetDeleted = false;
    /**
     * Position of the ball as last drawn; frame restores a 10 by 10 back-buffer region there
     * before the next ball, and input judgements copy it into displayX/displayY for the hit
     * splash.
     */
    private int ballX;
    private int ballY;
    private int displayX;
    private int displayY;
    /**
     * Centre x and width of the bracket span, set by drawTarget when it draws the target icon;
     * isOnTarget grades accuracy by the ball's distance from targetX as a share of
     * targetWordWidth.
     */
    private int targetX;
    /**
     * x of the last hit splash; drawNotePadRegion(4096) and drawTarget restore the area around it.
     */
    private int lastDisplayX;
    private int targetWordWidth;
    /**
     * Top-left of the hold progress circle, set from the target arrow on the leader line or from
     * the pressed word's slot in writeWordsBank.
     */
    private int selectedX;
    private int selectedY;
    /**
     * Right edge and vertical centre of the four word slots, recorded by writeWordsBank so
     * drawNotePadRegion keys 256 to 2048 can restore the area a progress circle covered.
     */
    private int[] meterPositionX = new int[4];
    private int[] meterPositionY = new int[4];
    /**
     * Correct taps in the current turn. It sets the multiplier shown on the meter (tapsSucceed +
     * 1), scales the hold bonus and decides defence success; tapsMem remembers the count the meter
     * was last redrawn for, so the redraw happens when the count changes.
     */
    private byte tapsSucceed;
    private byte tapsMem = 0;
    /**
     * Crowd energy from 0 to 100, starting at 25; refreshScore changes it after each line and
     * getRank compares it with threshold.
     */
    private int score;
    /**
     * accuracy is 0 (missed), 2 (ok), 3 (good) or 4 (perfect), set by isOnTarget; word is 0, 6 or
     * 8 points for the chosen word's value, set when a hold is released in move.
     */
    private byte accuracy;
    private byte word;
    /**
     * bonus is the live hold bonus shown in the bar (0 to 100); tmpBonus is the committed value it
     * falls back to when a hold is abandoned or missed, and refreshScore copies bonus into
     * tmpBonus once a line is scored.
     */
    private int bonus;
    private int tmpBonus = 0;
    /**
     * Key code (2, 8, 4 or 16) of the word being held or chosen, 0 for none; keys maps it to a
     * word slot.
     */
    private short wordSelected;
    /**
     * Count of consecutive accepted words; in battle type 1 it sets how many words worth 1 are
     * greyed out and locked on the next lines.
     */
    private byte wordStreak;
    /**
     * Score points shown as already lost during a word line, growing with hold progress up to 8,
     * the same 8 that refreshScore takes off at the end of a word line.
     */
    private int pullback = 0;
    /**
     * Counters for the stats screen and the rank. cpt_rankPoints starts at rankMaxPoints and loses
     * 1 for a good word, good accuracy or a missed block, and 2 for a wrong word or for ok or
     * missed accuracy.
     */
    private int cpt_wordWrong;
    private int cpt_wordGood;
    private int cpt_wordBest;
    private int cpt_accMissed;
    private int cpt_accOk;
    private int cpt_accGood;
    private int cpt_accPerfect;
    private int cpt_blockMissed;
    private int cpt_rankPoints;
    /**
     * Result of the last judged tap or word; it picks the splash image in frame and whether
     * refreshScore keeps or rolls back the bonus on the leader line.
     */
    private boolean lastHitSucceed;
    /**
     * Raised when the line's answer should be shown: by writeLine when no tap run lies ahead, and
     * by move when a word is released inside the target span.
     */
    private boolean displayAnswer;
    /**
     * False after a round load or a resume; the next state 2 or 6 frame copies the lower scene,
     * crowd meter and indicators once and sets it back to true.
     */
    private boolean bRoundLoaded = true;
    /**
     * Set when the leader line has no taps to make (fewer than two tap characters, or no run ahead
     * of the ball), so move goes straight to the hold phase.
     */
    private boolean bNoTap;
    private boolean bStatsDisplayed;
    private boolean bPullingBack;
    /**
     * Handshake between frame and move: frame raises it after drawing state 8 or state 0, and move
     * in state 8 waits for it before entering state 0.
     */
    public boolean bIntroDrawn = false;
    /**
     * False until move in state 0 has drawn the poses into the back buffer; the next state 0 tick
     * then leaves for the intro or the tutorial.
     */
    private boolean bInitialized;
    /**
     * Set when a line's answer is on screen. setState(6) decrements line when no answer was given,
     * so the increment in setState(3) replays the same line; with an answer the next line follows.
     */
    private boolean bAnswerGiven;
    /**
     * bStateTutorial is raised by frame in state 7 and bStateResume by frame in state 3
     * (tutorial); move waits for them before entering states 5 and 6.
     */
    private boolean bStateTutorial;
    private boolean bStateResume;
    /**
     * Forces drawBubble to draw once after a resume, outside its usual timing.
     */
    private boolean bResumeDrawBubble = false;
    /**
     * Toggles so that during a row switch the top-left 26 by 24 corner is restored from the back
     * buffer on alternate frames.
     */
    private boolean bRefreshedTopBattle = true;
    /**
     * Tutorial gate: for tutor steps 61, 5, 22 and 42 the first key 64 in state 5 clears this flag
     * instead of acting, and later presses at those steps do nothing.
     */
    public static boolean bFiveActivated = true;
    public static boolean bTutorialMode = false;
    /**
     * In tutorial mode, tells frame whether to mark the next-image region done right after a full
     * note pad restore, as normal play does outside mode 2.
     */
    private static boolean tutorialFoldNotePad = false;
    /**
     * Character index of the ball in the current line's lyrics, derived in move from the beat
     * marks.
     */
    private int currentPos;
    /**
     * Start slot writeLine drew last, -1 before the first call; a change from slot 5 to slot 1 is
     * read as a wrap of the line display.
     */
    private int lastScrollPos = -1;
    /**
     * Odd index into m_LinesDisplayArray[line] of the display row that holds the ball: 1 for the
     * first row, 3 for the second, 5 for the third.
     */
    private int scrollPos;
    /**
     * Milliseconds since startTime in the current line loop, set by move while in state 2; -1
     * marks the tick where the loop ended.
     */
    private long currentTime;
    /**
     * Last in-beat time computed for the ball; in half-speed segments it tells the first half of a
     * beat from the second.
     */
    private int previousTimeInBeat;
    private long startTime;
    /**
     * Length of one line loop in ms. loadSong sets it to 16 beats of currentTempo: 666 ms gives
     * 10656, 705 gives 11280, 750 gives 12000, 659 gives 10544 and 600 gives 9600.
     */
    private long loopLapseTime;
    /**
     * Feedback deadline: the splash for a judged input is drawn while currentTime is at or below
     * it (set to judgement time + 1000); -1 means no feedback.
     */
    private long displayDelayTime;
    private int currentTempo;
    /**
     * nPercentMax is the share of the hold window still ahead when the key went down, capped at
     * 100; nPercent is the hold progress minus the part missed before pressing, so the circle
     * fills from 0 toward nPercentMax; nHoldSlidePercent drives the arrow slide before the leader
     * hold.
     */
    private int nPercentMax;
    private int nPercent;
    private int nHoldSlidePercent;
    /**
     * Which palette setCrowdMeterColor last set: 1 for energy colours, 2 for bonus colours.
     */
    private byte currentColorSet = 0;
    /**
     * Hold timings in ms of currentTime, -1 when unset: holdStartTime opens the hold window,
     * holdBeginTime is when the key went down (0 for a press before the window opened),
     * holdFinishTime when it was released, holdEndTime when the window closes.
     */
    private long holdEndTime;
    private long holdStartTime;
    private long holdBeginTime;
    private long holdFinishTime;
    private boolean holdButton;
    /**
     * Character indices of the target span in the current line: the '(' and ')' positions, or the
     * last word when the line has no brackets; see getTargetPositions.
     */
    private int leftTarget;
    private int rightTarget;
    /**
     * Scratch buffers for decoding: charBufferWord receives a dictionary word, while
     * charBufferZero and charBufferByte build the 8-character bit string of a beat byte.
     */
    private char[] charBufferWord = new char[9];
    private char[] charBufferZero = new char[8];
    private byte charBufferZeroLength = 0;
    private char[] charBufferByte = new char[15];
    private byte charBufferByteLength = 0;
    /**
     * For the four lines of the loaded paragraph: lyric text, a beat track of '*' marks and a tap
     * track of '*' runs, each up to 100 characters and aligned by index with the lyrics, plus
     * their used lengths.
     */
    private char[][] charLyrics = new char[4][100];
    private char[][] charBeats = new char[4][100];
    private char[][] charTaps = new char[4][100];
    private short[] charBeatsLength = new short[4];
    private short[] charLyricsLength = new short[4];
    private short[] charTapsLength = new short[4];
    /**
     * Key code seen at the start of the current state 2 tick, later also the selected word key;
     * writeWordsBank compares it with wordSelected.
     */
    private int m_lastKeyPressed;
    /**
     * Packed tap keys: bits 15-14 hold the big key index read by getBigKey, bits 11-8 are one
     * enable flag per tap run cleared by disableKey, and the low byte holds four 2-bit key values
     * read by getKeyValue. generateKeysSequence builds it.
     */
    private int m_keysSequence;
    /**
     * Start and end character index of up to four tap runs in the current line, stored as pairs by
     * getTapsPositions.
     */
    private byte[] m_tapsPositions = new byte[8];
    /**
     * Word slot order: slot 0 answers key 2, slot 1 key 8, slot 2 key 4 and slot 3 key 16,
     * matching the 2-bit fields getWordValue reads from the high bits down.
     */
    private short[] keys = {2, 8, 4, 16};
    /**
     * Masks of the four 2-bit value fields in m_WordsBankScore, slot 0 in the top bits;
     * shuffleWordBank uses them to move a value along with its word.
     */
    private static final int[] WORD_SCORE = {192, 48, 12, 3};
    /**
     * Word bank per line: the choice strings, a layout table ([0] the count, then per slot the
     * text length, text x, box x and box width), and the packed slot values.
     */
    private String[][] m_WordsBank = new String[4][];
    private int[][] m_WordsBankLenght = new int[4][];
    private int[] m_WordsBankScore = new int[4];
    /**
     * m_ColorsSettings[0] and [1] are the meter colours written by setCrowdMeterColor; index
     * COLOR_FLASH_TARGET also receives the pulsing target colour that move computes on state 2
     * ticks.
     */
    private static byte COLOR_FLASH_TARGET = 1;
    private static int[] m_ColorsSettings = {145850, 5789784};
    /**
     * Display rows per line: [0] is the row count, followed by start and length pairs, so row k
     * starts at [2k-1] with length [2k]; filled by fillLinesDisplayArray.
     */
    private int[][] m_LinesDisplayArray = new int[4][];
    private KRes m_FontNotePad;
    private KRes m_FontIndicators;
    private KRes m_FontPreviousText;
    private KRes m_FontWhite;
    private KRes m_FontWhiteSmall;
    private KRes m_FontNotePadSmall;
    /**
     * Progress (0 to 100) through the beat that carries the ball onto the next display row; 0 when
     * no row switch is under way.
     */
    private int lineSwitchPercent;
    /**
     * currentTime at which the leader hold arrow finishes sliding in, 250 ms after the hold window
     * is set up; reset to 0 once passed.
     */
    private long keySlideEndTime;
    /**
     * Battle images shared by instances, loaded on demand with a null check in setState and frame,
     * and released by UnloadUselessStuff.
     */
    private static KRes m_ballImage;
    private static KRes m_ballImageSplash;
    private static KRes m_targetArrow;
    private static KRes m_greyArrow;
    private static KRes m_target;
    private static KRes m_XRed;
    private static KRes m_greenPaf;
    private static KRes m_meterImage;
    private static KRes m_scoreDigitsImage;
    private static KRes m_thresholdImage;
    public static KRes m_ledProgressBar;
    private static KRes m_holdMeterImage;
    private static KRes m_holdMeterBorderImage;
    private static KRes m_scratchImage;
    private static KRes m_scratchImage_176;
    private static KRes m_bubbleImage;
    private static KRes m_versusImage;
    private static KRes m_nextImage;
    private static KRes m_tutoNextImg;
    /**
     * Take resources: fileBufferString holds the UI strings, fileBuffer the lyric strings,
     * fileBinBuffer the packed beat/tap/word records, fileOffset the lyric string index per line,
     * and fileDicoOffset with fileDico the word dictionary.
     */
    private KRes fileBufferString = null;
    private KRes fileBuffer = null;
    private KFileBuffer fileBinBuffer = null;
    private KFileBuffer fileOffset = null;
    private KFileBuffer fileDicoOffset = null;
    private KRes fileDico = null;
    /**
     * Poses are put in this array just before drawing and nulled after, so slots are usually null
     * between calls; its length matches characters[0].
     */
    private AnimInstance[] battlePose;
    private boolean bSlider1Loaded = false;
    private boolean bSlider2Loaded = false;
    /**
     * characters[0] holds animation resource ids and characters[1] the stage position for the same
     * index (0 to 3, or a separate value for the fifth character of type 7), set per battle type
     * in loadFile.
     */
    private short[][] characters = new short[2][];
    /**
     * Index of the pose to slide in at a paragraph change, reset to the last character on each
     * turn.
     */
    private byte characterCounter = 0;
    /**
     * Countdown text and timers for state 6: waitingTime is when the countdown started,
     * waiting_time_toggle when its box last blinked.
     */
    private String display_waiting_time = "3";
    private long waitingTime = 0L;
    private long waiting_time_toggle = 0L;
    /**
     * Flash or goal card text, the viewport that lays it out, and its flags: loaded means the
     * viewport exists, scrolled limits scrolling to one step per drawn frame, draw requests a
     * redraw.
     */
    private String strFlashCard;
    private boolean bFlashCardLoaded = false;
    private boolean bFlashCardScrolled = false;
    private boolean bFlashCardDraw = false;
    private TextViewport tvpFlashCard;
    /**
     * Set once the hold arrow's slide-in has ended; until then frame draws the arrow sliding
     * instead of the hold prompt.
     */
    private boolean finishSlidingArrow = false;
    /**
     * displaySplashHit is on while a splash is shown; bRewriteLineAfterSplash asks writeLine to
     * redraw the text under an erased splash.
     */
    private boolean displaySplashHit = false;
    private boolean bRewriteLineAfterSplash = false;
    /**
     * Id of the text last written in the instruction row (81, 89, 94, 103, 107 or 114), 0 after
     * erasing; redraws are skipped while it matches.
     */
    private int lastWrittenWord = 0;
    /**
     * Scribble colour last used per word slot, kept so a held word bank can be redrawn in the same
     * colours.
     */
    private int[] lastColorScribble = new int[4];
    /**
     * Five slots of refresh bits. refreshDone moves a bit into one slot and out of the others, so
     * a region's bit records which drawing stage it last reached; slot 0 holds regions just
     * restored from the back buffer.
     */
    private int[] displayed = new int[5];
    /**
     * y below the title on the stats screen; drawBattleStats lays out its rows from it.
     */
    private short m_notePad_stats_y;
    /**
     * Byte buffers reused across reads: readBytes receives the old array and its return value
     * replaces it.
     */
    private static byte[] bbuf_loadRoundLyrics = null;
    /**
     * Values of line, para and mode at the start of setState(3). When a paragraph switch returns
     * early, bNeedToReSwitchLine is left true, and the next setState(3) restores these first so
     * the switch is redone from the same point.
     */
    private byte oldLine = 0;
    private byte oldPara = 0;
    private byte oldMode = 0;
    private boolean bNeedToReSwitchLine = false;
    private boolean isInFlashCard = false;
    private boolean isInGoal = false;
    /**
     * Set by setState(3); the first state 2 tick after it moves startTime to that tick so the line
     * begins at time 0.
     */
    private boolean startNow = false;
    /**
     * Key held for the current hold; releasing it or pressing another key ends the hold.
     */
    private int keyBeingHold = 0;
    /**
     * Rectangle of the location image on the versus screen, used to place the names and the versus
     * image around it.
     */
    private int vs_backgroundX = 0;
    private int vs_backgroundY = 0;
    private int vs_backgroundWidth = 0;
    private int vs_backgroundHeight = 0;
    private static byte[] bbuf_getParagraphData2 = null;
    private static byte[] bbufWords_getParagraphData2 = null;

    /**
     * True when every bit of bits is set in displayed[index]; with a multi-bit mask, one missing
     * bit makes it false.
     */
    private boolean isRefreshDone(byte index, int bits) {
        if ((displayed[index] & bits) == bits) {
            return true;
        }
        return false;
    }

    /**
     * Sets bits in displayed[index] and clears them in the other four slots. After refreshDone(1,
     * 128), isRefreshDone(1, 128) is true and isRefreshDone(0, 128) is false.
     */
    private void refreshDone(byte index, int bits) {
        for (byte idx = 0; idx < displayed.length; idx++) {
            if (idx == index) {
                displayed[idx] |= bits;
            } else {
                displayed[idx] &= ~bits;
            }
        }
    }

    /**
     * Resets the tracking: slot 0 gets Integer.MAX_VALUE, which sets every bit but the sign bit,
     * and the other slots get 0. The sign bit is Integer.MIN_VALUE, the full note pad key, so
     * frame then repaints the whole note pad and treats the other regions as freshly restored.
     */
    private void refreshClearBits() {
        for (byte idx = 0; idx < displayed.length; idx++) {
            if (idx == 0) {
                displayed[idx] = Integer.MAX_VALUE;
            } else {
                displayed[idx] = 0;
            }
        }
    }

    /**
     * Loads the resources for a round and the take data. The three switches map the same round
     * numbers to a lyrics, a packed-data and an offset resource id; a round not listed leaves its
     * ids at 0. It then sets up characters and battlePose, enters state 8 (versus screen) and
     * picks the song.
     */
    public final void loadFile(int round) {
        fileBufferString = KResource.load((short) 27649, 11);
        String wordsFrom = Utils.getWordsFrom(122, fileBufferString);
        if (round < 10) {
            wordsFrom = wordsFrom.concat("0");
        }
        wordsFrom.concat(Integer.toString(round));
        int fileResId = 0;
        switch (round) {
            case 2:
                fileResId = 27650;
                break;
            case 5:
                fileResId = 27651;
                break;
            case 7:
                fileResId = 27652;
                break;
            case 9:
                fileResId = 27653;
                break;
            case 11:
                fileResId = 24576;
                break;
            case 14:
                fileResId = 27654;
                break;
            case 16:
                fileResId = 24577;
                break;
            case 19:
                fileResId = 24578;
                break;
            case 21:
                fileResId = 24579;
                break;
            case 23:
                fileResId = 24580;
                break;
            case 26:
                fileResId = 24581;
                break;
            case 28:
                fileResId = 24582;
                break;
            case 30:
                fileResId = 24583;
                break;
            case 32:
                fileResId = 25600;
                break;
            case 35:
                fileResId = 25601;
                break;
            case 37:
                fileResId = 25602;
                break;
            case 39:
                fileResId = 25603;
                break;
            case 41:
                fileResId = 25604;
                break;
            case 43:
                fileResId = 25605;
                break;
            case 46:
                fileResId = 25606;
                break;
            case 48:
                fileResId = 25607;
                break;
            case 50:
                fileResId = 26625;
                break;
            case 52:
                fileResId = 26626;
                break;
            case 54:
                fileResId = 26627;
                break;
            case 56:
                fileResId = 26628;
                break;
            case 58:
                fileResId = 26629;
                break;
            case 61:
                fileResId = 26630;
                break;
            case 62:
                fileResId = 26631;
                break;
            default:
                break;
        }
        int binResId = 0;
        switch (round) {
            case 2:
                binResId = 29696;
                break;
            case 5:
                binResId = 29698;
                break;
            case 7:
                binResId = 29700;
                break;
            case 9:
                binResId = 29702;
                break;
            case 11:
                binResId = 29704;
                break;
            case 14:
                binResId = 29706;
                break;
            case 16:
                binResId = 29708;
                break;
            case 19:
                binResId = 29710;
                break;
            case 21:
                binResId = 29712;
                break;
            case 23:
                binResId = 29714;
                break;
            case 26:
                binResId = 29716;
                break;
            case 28:
                binResId = 29718;
                break;
            case 30:
                binResId = 29720;
                break;
            case 32:
                binResId = 29722;
                break;
            case 35:
                binResId = 29724;
                break;
            case 37:
                binResId = 29726;
                break;
            case 39:
                binResId = 29728;
                break;
            case 41:
                binResId = 29730;
                break;
            case 43:
                binResId = 29732;
                break;
            case 46:
                binResId = 29734;
                break;
            case 48:
                binResId = 29736;
                break;
            case 50:
                binResId = 29738;
                break;
            case 52:
                binResId = 29740;
                break;
            case 54:
                binResId = 29742;
                break;
            case 56:
                binResId = 29744;
                break;
            case 58:
                binResId = 29746;
                break;
            case 61:
                binResId = 29748;
                break;
            case 62:
                binResId = 29750;
                break;
            default:
                break;
        }
        int offResId = 0;
        switch (round) {
            case 2:
                offResId = 29697;
                break;
            case 5:
                offResId = 29699;
                break;
            case 7:
                offResId = 29701;
                break;
            case 9:
                offResId = 29703;
                break;
            case 11:
                offResId = 29705;
                break;
            case 14:
                offResId = 29707;
                break;
            case 16:
                offResId = 29709;
                break;
            case 19:
                offResId = 29711;
                break;
            case 21:
                offResId = 29713;
                break;
            case 23:
                offResId = 29715;
                break;
            case 26:
                offResId = 29717;
                break;
            case 28:
                offResId = 29719;
                break;
            case 30:
                offResId = 29721;
                break;
            case 32:
                offResId = 29723;
                break;
            case 35:
                offResId = 29725;
                break;
            case 37:
                offResId = 29727;
                break;
            case 39:
                offResId = 29729;
                break;
            case 41:
                offResId = 29731;
                break;
            case 43:
                offResId = 29733;
                break;
            case 46:
                offResId = 29735;
                break;
            case 48:
                offResId = 29737;
                break;
            case 50:
                offResId = 29739;
                break;
            case 52:
                offResId = 29741;
                break;
            case 54:
                offResId = 29743;
                break;
            case 56:
                offResId = 29745;
                break;
            case 58:
                offResId = 29747;
                break;
            case 61:
                offResId = 29749;
                break;
            case 62:
                offResId = 29751;
                break;
            default:
                break;
        }
        // The packed data, offsets and dictionary offsets are kept through the KFileBuffer taken
        // from ro_ref while their KRes handles are released right away; fileBuffer and fileDico
        // stay loaded until unloadFile.
        fileBuffer = KResource.load(fileResId, 11);
        KRes binaryRes = KResource.load(binResId, 125);
        fileBinBuffer = (KFileBuffer) binaryRes.ro_ref;
        KResource.releaseRes(binaryRes.ro_hHandle);
        KRes offsetRes = KResource.load(offResId, 125);
        fileOffset = (KFileBuffer) offsetRes.ro_ref;
        KResource.releaseRes(offsetRes.ro_hHandle);
        KRes dicoOffsetRes = KResource.load((short) 30720, 125);
        fileDicoOffset = (KFileBuffer) dicoOffsetRes.ro_ref;
        KResource.releaseRes(dicoOffsetRes.ro_hHandle);
        fileDico = KResource.load((short) 30721, 11);
        // Loads the table KMath.cos reads when move computes the pulsing target colour; unloadFile
        // unloads it.
        KMath.loadSinTable((short) 0);
        // Tutorial battles select take 2 before the take data is read below.
        if (bTutorialMode) {
            StoryManager.instance.selectTake(2);
        }
        BattleTakeData battleTake = StoryManager.instance.battleTake;
        battleTakeID = battleTake.takeID;
        battleType = battleTake.battleType;
        level = battleTake.level;
        // The stored threshold is scaled by 5 onto the 0 to 100 score scale: a take threshold of
        // 10 becomes 50.
        threshold = (byte) (battleTake.threshold * 5);
        rapper = battleTake.rapper;
        opponent = battleTake.opponent;
        rapperPartner = battleTake.rapperPartner;
        opponentPartner = battleTake.opponentPartner;
        location = battleTake.location;
        loop = battleTake.loop;
        // Co-op thresholds start from 20 and 40 for this battle and are raised by level; other
        // battle types keep the field values.
        if (battleType == 5 || battleType == 4) {
            coop1stWordPercent = 20;
            coop2ndWordPercent = 40;
            switch (level) {
                case 3:
                    coop1stWordPercent += 5;
                    coop2ndWordPercent += 10;
                    break;
                case 5:
                    coop1stWordPercent += 20;
                    coop2ndWordPercent += 15;
                case 4:
                    coop1stWordPercent += 5;
                    coop2ndWordPercent += 10;
                    coop1stWordPercent += 5;
                    coop2ndWordPercent += 10;
                    break;
                default:
                    break;
            }
        }
        // Character layout per battle type: row 0 lists animation ids and row 1 the stage
        // positions slideBattlePose places them at, with the rapper on 1, the opponent on 3 and
        // the partners on 0 and 2. Type 1 without an opponent has one character, and type 7 adds a
        // fifth entry whose id and position are both 28686, handled by its own case in
        // slideBattlePose.
        switch (battleType) {
            case 1:
                if (opponent != 0) {
                    characters[0] = new short[]{getAnimConstant(rapper), getAnimConstant(opponent)};
                    characters[1] = new short[]{1, 3};
                    break;
                }
                characters[0] = new short[]{getAnimConstant(rapper)};
                characters[1] = new short[]{1};
                break;
            case 2:
            case 3:
                characters[0] = new short[]{getAnimConstant(opponent), getAnimConstant(rapper)};
                characters[1] = new short[]{3, 1};
                break;
            case 4:
                characters[0] = new short[]{getAnimConstant(rapper),
                        getAnimConstant(rapperPartner)};
                characters[1] = new short[]{1, 0};
                break;
            case 5:
                characters[0] = new short[]{getAnimConstant(opponent),
                        getAnimConstant(opponentPartner), getAnimConstant(rapper),
                        getAnimConstant(rapperPartner)};
                characters[1] = new short[]{3, 2, 1, 0};
                break;
            case 6:
                characters[0] = new short[]{getAnimConstant(opponent),
                        getAnimConstant(opponentPartner), getAnimConstant(rapper)};
                characters[1] = new short[]{3, 2, 1};
                break;
            case 7:
                characters[0] = new short[]{getAnimConstant(rapper), getAnimConstant(opponent),
                        getAnimConstant(rapperPartner), getAnimConstant(opponentPartner), 28686};
                characters[1] = new short[]{1, 3, 0, 2, 28686};
                break;
            default:
                break;
        }
        // One slot per character; setState and move fill slots briefly for drawing.
        battlePose = new AnimInstance[characters[0].length];
        Utils.refresh = Utils.REFRESH_NEEDED_PARTIAL;
        // State 8 draws the versus screen into the back buffer at once; the song is chosen after
        // it.
        setState((byte) 8);
        loadSong();
    }

    /**
     * Picks the song for the take's loop id and sets the beat length and loop length. The song
     * call is skipped when no RBSound instance exists, but the timing is set either way; unlisted
     * loop ids use song 10 at 666 ms.
     */
    private void loadSong() {
        switch (loop) {
            case 1:
                if (RBSound.instance != null) {
                    RBSound.instance.setSong((short) 2);
                }
                currentTempo = 666;
                loopLapseTime = 10656L;
                return;
            case 2:
                if (RBSound.instance != null) {
                    RBSound.instance.setSong((short) 9);
                }
                currentTempo = 666;
                loopLapseTime = 10656L;
                return;
            case 3:
                if (RBSound.instance != null) {
                    RBSound.instance.setSong((short) 8);
                }
                currentTempo = 705;
                loopLapseTime = 11280L;
                return;
            case 4:
                if (RBSound.instance != null) {
                    RBSound.instance.setSong((short) 5);
                }
                currentTempo = 750;
                loopLapseTime = 12000L;
                return;
            case 5:
                if (RBSound.instance != null) {
                    RBSound.instance.setSong((short) 4);
                }
                currentTempo = 666;
                loopLapseTime = 10656L;
                return;
            case 6:
                if (RBSound.instance != null) {
                    RBSound.instance.setSong((short) 10);
                }
                currentTempo = 666;
                loopLapseTime = 10656L;
                return;
            case 7:
                if (RBSound.instance != null) {
                    RBSound.instance.setSong((short) 3);
                }
                currentTempo = 666;
                loopLapseTime = 10656L;
                return;
            case 8:
                if (RBSound.instance != null) {
                    RBSound.instance.setSong((short) 1);
                }
                currentTempo = 659;
                loopLapseTime = 10544L;
                return;
            case 9:
                if (RBSound.instance != null) {
                    RBSound.instance.setSong((short) 6);
                }
                currentTempo = 600;
                loopLapseTime = 9600L;
                return;
            case 10:
                if (RBSound.instance != null) {
                    RBSound.instance.setSong((short) 7);
                }
                currentTempo = 600;
                loopLapseTime = 9600L;
                return;
            default:
                if (RBSound.instance != null) {
                    RBSound.instance.setSong((short) 10);
                }
                currentTempo = 666;
                loopLapseTime = 10656L;
                return;
        }
    }

    /**
     * Frees the round resources loaded by loadFile plus the LED image, drops the packed buffers
     * and unloads the sine table; move calls it when leaving the stats screen.
     */
    public final void unloadFile() {
        unloadFont();
        if (fileBuffer != null) {
            KResource.releaseRes(fileBuffer.ro_hHandle);
            fileBuffer = null;
        }
        if (fileBufferString != null) {
            KResource.releaseRes(fileBufferString.ro_hHandle);
            fileBufferString = null;
        }
        if (fileDico != null) {
            KResource.releaseRes(fileDico.ro_hHandle);
            fileDico = null;
        }
        if (m_ledProgressBar != null) {
            m_ledProgressBar = KResource.releaseRes(m_ledProgressBar.ro_hHandle);
        }
        fileBinBuffer = null;
        fileOffset = null;
        fileDicoOffset = null;
        KMath.unloadSinTable();
    }

    /**
     * Releases the six battle fonts through HeapManager and nulls them, so the loaders below fetch
     * fresh copies.
     */
    public final void unloadFont() {
        if (m_FontNotePad != null) {
            HeapManager.instance.release(m_FontNotePad.ro_hHandle);
            m_FontNotePad = null;
        }
        if (m_FontPreviousText != null) {
            HeapManager.instance.release(m_FontPreviousText.ro_hHandle);
            m_FontPreviousText = null;
        }
        if (m_FontWhite != null) {
            HeapManager.instance.release(m_FontWhite.ro_hHandle);
            m_FontWhite = null;
        }
        if (m_FontIndicators != null) {
            HeapManager.instance.release(m_FontIndicators.ro_hHandle);
            m_FontIndicators = null;
        }
        if (m_FontWhiteSmall != null) {
            HeapManager.instance.release(m_FontWhiteSmall.ro_hHandle);
            m_FontWhiteSmall = null;
        }
        if (m_FontNotePadSmall != null) {
            HeapManager.instance.release(m_FontNotePadSmall.ro_hHandle);
            m_FontNotePadSmall = null;
        }
    }

    /**
     * Gets the fonts for a normal round; the white full-size font is fetched only when the font
     * buffer size is above 4, and code that draws with it checks getFontBufferSize() first.
     */
    private void loadFont() {
        if (m_FontNotePad == null) {
            m_FontNotePad = (KRes) HeapManager.instance.get("fontBattle.fpak", 0, false);
        }
        if (m_FontPreviousText == null) {
            m_FontPreviousText = (KRes) HeapManager.instance.get("fontBattle.fpak", 13816530, false);
        }
        if (m_FontWhiteSmall == null) {
            m_FontWhiteSmall = (KRes) HeapManager.instance.get("fontBattleSmall.fpak", 16777215, false);
        }
        if (m_FontNotePadSmall == null) {
            m_FontNotePadSmall = (KRes) HeapManager.instance.get("fontBattleSmall.fpak", 0, false);
        }
        if (HeapManager.getFontBufferSize() > 4 && m_FontWhite == null) {
            m_FontWhite = (KRes) HeapManager.instance.get("fontBattle.fpak", 16777215, false);
        }
    }

    /**
     * Gets the fonts the tutorial screens use, including the indicator font; the white full-size
     * and previous-text fonts are not fetched here.
     */
    public final void loadTutorialFont() {
        if (m_FontNotePad == null) {
            m_FontNotePad = (KRes) HeapManager.instance.get("fontBattle.fpak", 0, false);
        }
        if (m_FontIndicators == null) {
            m_FontIndicators = (KRes) HeapManager.instance.get("fontCutScene.fpak", 16777215, false);
        }
        if (m_FontWhiteSmall == null) {
            m_FontWhiteSmall = (KRes) HeapManager.instance.get("fontBattleSmall.fpak", 16777215, false);
        }
        if (m_FontNotePadSmall == null) {
            m_FontNotePadSmall = (KRes) HeapManager.instance.get("fontBattleSmall.fpak", 0, false);
        }
    }

    /**
     * Decodes paragraph round into the four lines: first the packed records from fileBinBuffer
     * (beats, taps and word choices per line), then the lyric strings from fileBuffer, widening
     * each bracket span so the longest word fits. Returns false when the loading refresh asks to
     * stop partway, true at the end.
     */
    private boolean loadRoundLyrics(int round) {
        // Clears the four line buffers so characters from the previous paragraph do not linger
        // past the new lengths.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 100; j++) {
                charLyrics[i][j] = '\0';
                charBeats[i][j] = '\0';
                charTaps[i][j] = '\0';
            }
            charBeatsLength[i] = 0;
            charLyricsLength[i] = 0;
            charTapsLength[i] = 0;
        }

        // Picks which variant of a dictionary word is used when a choice lists more than one.
        Random random = new Random();
        // Several of these variables are reused across sections for unrelated values.
        int strMaxLen = 0, mul8 = 0, cutBegining = 0, i, i2 = 0, z = 0, j = 0, k = 0, line = 0, MaxLength = 0, star, len, j2, limit, var, var2, var3 = -1;
        // MASK0000 and several other locals are reused below for nibble masks and the packed word
        // values.
        int MASK0000 = 0x0000000f;
        if (fileBinBuffer != null) {
            int index = 0;
            // skip the lines of the earlier rounds
            for (i2 = 0; i2 < 4 * (round - 1); i2++) {
                // Records per line come in the order beats, taps, words. Beat and tap records
                // begin with a length byte that counts itself, so len - 1 data bytes follow; the
                // word record keeps its length in the high nibble of its first byte. This loop
                // skips the three records of every line of the earlier paragraphs, 4 lines per
                // paragraph.
                if (!fileBinBuffer.EOF()) {
                    bbuf_getParagraphData2 = fileBinBuffer.readBytes(index++, 1, bbuf_getParagraphData2);
                    len = bbuf_getParagraphData2[0] & 0xff;
                    bbuf_getParagraphData2 = fileBinBuffer.readBytes(index, len - 1, bbuf_getParagraphData2);
                    index += len - 1;
                }
                if (!fileBinBuffer.EOF()) {
                    bbuf_getParagraphData2 = fileBinBuffer.readBytes(index++, 1, bbuf_getParagraphData2);
                    star = bbuf_getParagraphData2[0] & 0xff;
                    bbuf_getParagraphData2 = fileBinBuffer.readBytes(index, star - 1, bbuf_getParagraphData2);
                    index += star - 1;
                }
                if (!fileBinBuffer.EOF()) {
                    bbuf_getParagraphData2 = fileBinBuffer.readBytes(index++, 1, bbuf_getParagraphData2);
                    var = (bbuf_getParagraphData2[0] & 0xf0) >> 4;
                    if (var > 0) {
                        bbuf_getParagraphData2 = fileBinBuffer.readBytes(index, var - 1, bbuf_getParagraphData2);
                        index += var - 1;
                    }
                }
            }

            for (line = 0; line < 4; line++) {
                // beats: one bit per position, set bits become '*'
                if (!fileBinBuffer.EOF()) {
                    bbuf_getParagraphData2 = fileBinBuffer.readBytes(index++, 1, bbuf_getParagraphData2);
                    len = bbuf_getParagraphData2[0] & 0xff;
                    bbuf_getParagraphData2 = fileBinBuffer.readBytes(index, len - 1, bbuf_getParagraphData2);
                    index += len - 1;
                    // After this, len counts the data bytes only; index 0 of the new read is the
                    // first data byte.
                    len--;
                    // len now counts the data bytes; each is expanded to eight '0'/'1' characters,
                    // high bit first, by left-padding Integer.toBinaryString: 0x05 gives "101",
                    // padded to "00000101". The characters are appended to Utils.charBuffer at
                    // Utils.lengthVirtual.
                    j = 0;
                    Utils.lengthVirtual = 0;
                    for (k = 0; k < len; k++) {
                        for (z = 0; z < 8; z++) {
                            charBufferZero[z] = '0';
                        }
                        charBufferZeroLength = 8;
                        String s = Integer.toBinaryString(bbuf_getParagraphData2[k] & 0xff);
                        charBufferZeroLength -= s.length();
                        s.getChars(0, s.length(), charBufferByte, 0);
                        charBufferByteLength = (byte) s.length();
                        Utils.charConcat(charBufferZero, charBufferByte, charBufferZeroLength, 0, charBufferByteLength);
                        charBufferZeroLength += charBufferByteLength;
                        s = new String(charBufferZero, 0, charBufferZeroLength);
                        s.getChars(0, s.length(), charBufferByte, 0);
                        Utils.charConcat(Utils.charBuffer, charBufferByte, Utils.lengthVirtual, 0, s.length());
                        Utils.lengthVirtual += s.length();
                    }
                    // Set bits become beat marks '*' and clear bits become blanks.
                    Utils.charReplace(Utils.charBuffer, '1', '*', 0, Utils.lengthVirtual);
                    Utils.charReplace(Utils.charBuffer, '0', ' ', 0, Utils.lengthVirtual);
                    strMaxLen = Utils.lengthVirtual - 1;
                    // Trims blanks from both ends while keeping at least one character, so the
                    // beat track starts at its first beat; MaxLength keeps the trimmed length for
                    // padding the tap track.
                    cutBegining = 0;
                    while (Utils.charBuffer[cutBegining] == ' ') {
                        if (cutBegining >= strMaxLen) {
                            break;
                        }
                        cutBegining++;
                    }
                    while (Utils.charBuffer[strMaxLen] == ' ') {
                        if (strMaxLen <= cutBegining) {
                            break;
                        }
                        strMaxLen--;
                    }

                    MaxLength = strMaxLen - cutBegining + 1;
                    charBeatsLength[line] = (short) (strMaxLen - cutBegining + 1);
                    System.arraycopy(Utils.charBuffer, cutBegining, charBeats[line], 0, charBeatsLength[line]);
                }
                // taps: pairs of (start position, length)
                if (false == fileBinBuffer.EOF()) {
                    bbuf_getParagraphData2 = fileBinBuffer.readBytes(index++, 1, bbuf_getParagraphData2);
                    len = bbuf_getParagraphData2[0] & 0xff;
                    bbuf_getParagraphData2 = fileBinBuffer.readBytes(index, len - 1, bbuf_getParagraphData2);
                    index += len - 1;
                    len--;
                    Utils.lengthVirtual = 0;
                    // Tap record: pairs of (start index, run length). Blanks fill up to the start,
                    // then that many '*' follow, so pairs (3,2) and (7,1) give "   **  *". The
                    // blank count is start minus the current length, so the loop relies on starts
                    // that do not fall below the text already built.
                    for (k = 0; k < len; k = k + 2) {
                        mul8 = (bbuf_getParagraphData2[k] & 0xff) - Utils.lengthVirtual;
                        while (mul8 != 0) {
                            mul8--;
                            Utils.charBuffer[Utils.lengthVirtual++] = ' ';
                        }
                        j2 = 0;
                        limit = bbuf_getParagraphData2[k + 1] & 0xff;
                        while (limit != j2) {
                            limit--;
                            Utils.charBuffer[Utils.lengthVirtual++] = '*';
                        }
                    }
                    // Pads the tap track to the beat track's trimmed length and blanks a tap on
                    // character 0.
                    while (MaxLength > Utils.lengthVirtual) {
                        Utils.charBuffer[Utils.lengthVirtual++] = ' ';
                    }
                    if (Utils.charBuffer[0] == '*') {
                        Utils.charBuffer[0] = ' ';
                    }
                    charTapsLength[line] = (short) Utils.lengthVirtual;

                    System.arraycopy(Utils.charBuffer, 0, charTaps[line], 0, charTapsLength[line]);
                }

                // word choices: dictionary index triples, joined with '/'
                if (false == fileBinBuffer.EOF()) {
                    // Word record header: the high nibble is the record length including this
                    // byte, and a low nibble above 2 spends one extra random draw. Inside, the
                    // first byte names the best slot (high nibble) and the good slot (low nibble),
                    // 1-based with 0 for none, and dictionary triples follow.
                    bbuf_getParagraphData2 = fileBinBuffer.readBytes(index++, 1, bbuf_getParagraphData2);
                    MASK0000 = 0x000000f0;
                    var = (bbuf_getParagraphData2[0] & MASK0000) >> 4;
                    MASK0000 = 0x0000000f;
                    var2 = bbuf_getParagraphData2[0] & MASK0000;
                    i = 0;
                    Utils.lengthVirtual = 0;
                    if (var > 0) {
                        if (var2 > 2) {
                            random.nextInt();
                        }
                        bbuf_getParagraphData2 = fileBinBuffer.readBytes(index, var - 1, bbuf_getParagraphData2);
                        index += var - 1;
                        limit = (bbuf_getParagraphData2[0] & 0x000000f0) >> 4;
                        var2 = bbuf_getParagraphData2[0] & 0x0000000f;
                        // The doubling here and the halving after the loop bring a nibble n back
                        // to n and turn 0 into -1: n = 3 gives 5, then 5 / 2 + 1 = 3; n = 0 gives
                        // -1, then -1 / 2 + -1 % 2 = -1, which the != -1 tests below skip.
                        star = (limit - 1 << 1) + 1;
                        var2 = (var2 - 1 << 1) + 1;
                        i = 1;
                        j = 0;
                        // Triples of (index high byte, index low byte, variant count) follow; with
                        // i += 2 and j++, i + j advances by 3. A variant count above 1 adds a
                        // random offset below that count to the index. The offset table is read 2
                        // bytes at (index - 1) * 2 to find the word in fileDico, and each word is
                        // appended with a trailing '/'.
                        while (i + j < var - 1) {
                            var3 = bbuf_getParagraphData2[i + j] & 0xff;
                            limit = (bbuf_getParagraphData2[i + j + 1] & 0xff) + (var3 << 8);
                            if ((mul8 = bbuf_getParagraphData2[i + j + 2] & 0xff) > 1) {
                                if ((i2 = random.nextInt()) < 0) {
                                    i2 = -i2;
                                }
                                limit += i2 % mul8;
                            }

                            bbufWords_getParagraphData2 = fileDicoOffset.readBytes((limit - 1) << 1, 2, bbufWords_getParagraphData2);

                            String s = Utils.getWordsFrom(((bbufWords_getParagraphData2[0] & 0xff) << 8) + (bbufWords_getParagraphData2[1] & 0xff), fileDico);
                            s.getChars(0, s.length(), charBufferWord, 0);
                            Utils.charConcat(Utils.charBuffer, charBufferWord, Utils.lengthVirtual, 0, s.length());
                            Utils.lengthVirtual += s.length();

                            Utils.charBuffer[Utils.lengthVirtual] = '/';
                            Utils.lengthVirtual++;
                            i += 2;
                            j++;
                        }
                        star = (star / 2 + star % 2);
                        var2 = (var2 / 2 + var2 % 2);
                        MASK0000 = 0x00000000;
                        // Packs the slot values: the best slot gets 3 and the good slot 2 in their
                        // 2-bit fields, slot 1 in the top bits, and the fields still empty get 1.
                        // Best slot 2 and good slot 1 give 0x30 | 0x80, plus 0x04 and 0x01 for the
                        // rest: 0xB5.
                        if (star != -1) {
                            MASK0000 = ((0x00000003) << (8 - (star << 1)));
                        }
                        if (var2 != -1) {
                            MASK0000 = MASK0000 | ((0x00000002) << (8 - (var2 << 1)));
                        }
                        if ((MASK0000 & 0x000000c0) == 0) {
                            MASK0000 = MASK0000 | (0x00000040);
                        }
                        if ((MASK0000 & 0x00000030) == 0) {
                            MASK0000 = MASK0000 | (0x00000010);
                        }
                        if ((MASK0000 & 0x0000000c) == 0) {
                            MASK0000 = MASK0000 | (0x00000004);
                        }
                        if ((MASK0000 & 0x00000003) == 0) {
                            MASK0000 = MASK0000 | (0x00000001);
                        }
                        m_WordsBankScore[line] = MASK0000;
                        // Splits the '/'-joined words into m_WordsBank[line], lays out their slots
                        // and shuffles them along with their values.
                        countWordsBankLenght2(0, line, Utils.charBuffer, 0, Utils.lengthVirtual - 1);
                    }
                }
            }
        }


        int wordWidth, closeParen = 0, innerBeat, maxX = 0;
        String s;
        for (line = 0; line < 4; line++) {
            var = var3 = closeParen = maxX = -1;
            var2 = (bbuf_loadRoundLyrics = fileOffset.readBytes(((round - 1) << 3) + (line << 1), 2, bbuf_loadRoundLyrics))[0] & 0xff;
            limit = 0;
            limit = (var2 << 8) + (bbuf_loadRoundLyrics[1] & 0xff);
            // A false loading refresh ends decoding early with false.
            if (!Utils.loadingRefresh(Utils.getLoadingPercent())) {
                return false;
            }
            s = Utils.getWordsFrom(limit, fileBuffer);
            // Widest word of this line's bank in the small note pad font, plus 10 pixels of
            // margin.
            for (j = i = 0; i < 4 && m_WordsBank[line] != null; i++) {
                if (m_WordsBank[line][i] != null) {
                    wordWidth = ((KFont) m_FontNotePadSmall.ro_ref).textWidth(m_WordsBank[line][i].toCharArray(), 0, m_WordsBank[line][i].length());
                    if (maxX < wordWidth + 10) {
                        maxX = wordWidth + 10;
                    }
                }
            }
            // widen the blank between the brackets so the longest word fits
            if (maxX > TARGET_TEXT_WIDTH) {
                // Number of extra characters the bracket span needs, rounded up: a gap of 22
                // pixels with a 4 pixel space gives 22 / 4 = 5, and the remainder adds one, so 6.
                var = (maxX - TARGET_TEXT_WIDTH) / SPACE_WIDTH;
                if (((maxX - TARGET_TEXT_WIDTH) % SPACE_WIDTH) > 0) {
                    var++;
                }
                var3 = s.lastIndexOf('(');
                closeParen = s.lastIndexOf(')');
            }
            charLyricsLength[line] = (short) s.length();
            s.getChars(0, charLyricsLength[line], charLyrics[line], 0);
            if (var > 0 && closeParen > 0) {
                // Shifts the text from ')' to the end right by var characters and fills the opened
                // gap with '_' just before ')': "(  )x" with var 2 becomes "(  __)x".
                for (i = 1; i <= charLyricsLength[line] - closeParen; i++) {
                    charLyrics[line][charLyricsLength[line] - i + var] = charLyrics[line][charLyricsLength[line] - i];
                }
                for (i = 0; i < var; i++) {
                    charLyrics[line][closeParen + i] = '_';
                }
                charLyricsLength[line] += var;
            }
            // Splits the widened text into display rows of at most 183 pixels.
            fillLinesDisplayArray(line);
            if (var > 0 && closeParen > 0) {
                innerBeat = 0;
                m_LinesDisplayArray[line][m_LinesDisplayArray[line].length - 1] += var;
                // Clears beats after the opening bracket; innerBeat records whether any beat other
                // than the end one was there, and if so a beat is put back at the middle of the
                // widened span.
                for (i = charBeatsLength[line]; i > var3; i--) {
                    // Clears the beat marks after the opening bracket, noting whether one stood
                    // inside the span other than at the old end index; then a mark goes at the new
                    // end and, when an inner one existed, another halfway between the bracket and
                    // the end.
                    if (charBeatsLength[line] != i && charBeats[line][i] == '*') {
                        innerBeat = 1;
                    }
                    charBeats[line][i] = ' ';
                }
                charBeats[line][charBeatsLength[line] + var - 1] = '*';
                if (innerBeat != 0) {
                    charBeats[line][var3 + ((charBeatsLength[line] + var - 1 - var3) / 2)] = '*';
                }
                charBeatsLength[line] = (short) (charBeatsLength[line] + var);
            }

            if (line != 0) {
                for (i = 0; i < charLyricsLength[line]; i++) {
                    if (charLyrics[line][i] == '_') {
                        charLyrics[line][i] = ' ';
                    }
                }
            }
            if (line == 0 && -1 != Utils.charIndexOf(charLyrics[line], "___)", 0, charLyricsLength[line])) {
                Utils.charReplace(charLyrics[line], '_', ' ', 0, charLyricsLength[line]);
            }
            // Hands the beat track to Utils.charInsert with "**" and '~'; move, drawBall and
            // updateLineSwitchPercent read '~' in the beat track as a half-speed mark.
            Utils.charInsert(charBeats[line], "**", '~', 0, charBeatsLength[line]);
        }
        getTargetPositions((byte) 0);
        keySlideEndTime = 0L;
        return true;
    }

    public static byte getState() {
        return m_state;
    }

    /**
     * Re-enters the tutorial: runs the state 5 entry work, then the state 1 post-load setup,
     * reloads the full font set and sets m_state to 5 directly so the state 5 entry work does not
     * run a second time.
     */
    public final void returnToState() {
        setState((byte) 5);
        unloadFont();
        setState((byte) 1);
        unloadFont();
        unloadFont();

        if (m_FontNotePad == null) {
            m_FontNotePad = (KRes) HeapManager.instance.get("fontBattle.fpak", 0, false);
        }
        if (m_FontWhite == null) {
            m_FontWhite = (KRes) HeapManager.instance.get("fontBattle.fpak", 0xffffff, false);
        }
        if (m_FontNotePadSmall == null) {
            m_FontNotePadSmall = (KRes) HeapManager.instance.get("fontBattleSmall.fpak", 0, false);
        }
        if (m_FontWhiteSmall == null) {
            m_FontWhiteSmall = (KRes) HeapManager.instance.get("fontBattleSmall.fpak", 0xffffff, false);
        }
        if (m_FontPreviousText == null) {
            m_FontPreviousText = (KRes) HeapManager.instance.get("fontBattle.fpak", 0xd2d2d2, false);
        }
        if (m_FontIndicators == null) {
            m_FontIndicators = (KRes) HeapManager.instance.get("fontCutScene.fpak", 0xffffff, false);
        }
        loadTutorialFont();
        m_state = (byte) 5;
    }

    public final void returnToState(byte state) {
        setState(state);
    }

    /**
     * Enters newState: the code is stored first, so nested calls and drawing code see it, then the
     * case does the entry work. Several cases load in steps, refreshing the loading screen between
     * steps and returning early when the refresh or the key check says to stop.
     */
    private void setState(byte newState) {
        m_state = newState;
        switch (newState) {
            case 0: {
                // init (load)
                Utils.iniBackBuffer(KCanvas.m_width, KCanvas.m_height);
                int percent;
                int add;

                // Progress share for this loader: it fills from the current percent up to 50 in
                // normal play or to 100 in the tutorial. From 20 with add 30, step 1 shows 20 + 30
                // * 30 / 100 = 29.
                percent = Utils.getLoadingPercent();
                add = 50 - percent;
                tapsMem = 0;
                if (bTutorialMode) {
                    add = 100 - percent;
                }
                // -1 means no loading screen is active; the bar then counts from 0.
                if (Utils.getLoadingPercent() == -1) {
                    percent = 0;
                    add = 50;
                    if (bTutorialMode) {
                        add = 100;
                    }
                }
                byte loadBattle_state = 0;

                Graphics backbuffer = null;
                // Step loop: each case does one slice of loading, then the counter advances; the
                // default case sets -2 so the increment ends the loop at -1.
                while (loadBattle_state != -1) {
                    switch (loadBattle_state) {
                        case 0: { // init loading
                            Utils.loadingIni(20);
                            Utils.loadingRefresh(percent);
                            break;
                        }
                        case 1: { // clean background
                            KUtils.updateElapsedMS();
                            backbuffer = Utils.getBackBufferGraphics();
                            backbuffer.setColor(0);
                            backbuffer.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);

                            Utils.loadingRefresh(percent + add * 30 / 100);
                            break;
                        }
                        case 2: { // draw the location background
                            if (location != 0) {
                                KUtils.updateElapsedMS();
                                short theme_id = getLocationBackground(location);
                                KRes image_res = (KRes) HeapManager.instance.get(theme_id, (byte) 1, 0);
                                KUtils.updateElapsedMS();
                                Image image = (Image) image_res.ro_ref;
                                // The location image is drawn from y 165, the top of the pose area
                                // that DrawSmallBBOnScreen copies to the screen.
                                backbuffer.drawImage(image, (KCanvas.m_width - image.getWidth()) >> 1, 165, 0);
                            }
                            Utils.loadingRefresh(percent + add * 40 / 100);
                            break;
                        }
                        case 3: { // common stuff
                            // Frees cached heap items before fetching the fonts; TARGET_TEXT_WIDTH
                            // and SPACE_WIDTH are measured here on the first battle.
                            HeapManager.instance.releaseAll();
                            unloadFont();
                            // font
                            KUtils.updateElapsedMS();
                            if (!bTutorialMode) {
                                m_FontNotePad = (KRes) HeapManager.instance.get("fontBattle.fpak", 16777215, false);
                            } else {
                                m_FontNotePad = (KRes) HeapManager.instance.get("fontBattle.fpak", 0, false);
                            }
                            if ((TARGET_TEXT_WIDTH == -1) && (SPACE_WIDTH == -1)) {
                                TARGET_TEXT_WIDTH = ((KFont) m_FontNotePad.ro_ref).textWidth(TARGET_TEXT_SAMPLE, 0, TARGET_TEXT_SAMPLE.length);
                                SPACE_WIDTH = ((KFont) m_FontNotePad.ro_ref).charWidth(' ');
                            }

                            KUtils.updateElapsedMS();
                            m_FontIndicators = (KRes) HeapManager.instance.get("fontCutScene.fpak", 16777215, false);

                            Utils.loadingRefresh(percent + add * 44 / 100);
                            break;
                        }
                        case 4: { // init battle editor
                            Utils.setIndicator((byte) 4, (byte) 1, (KFont) m_FontIndicators.ro_ref);
                            Utils.setIndicator((byte) 6, (byte) 2, (KFont) m_FontIndicators.ro_ref);

                            bIntroDrawn = true;
                            bInitialized = false;
                            m_battleRunning = true;
                            line = (byte) 0;
                            para = (byte) 1;
                            bonus = 0;
                            tmpBonus = 0;
                            score = 25;

                            // Rank budget by battle type and take: 32 for type 6 or take 52, 48
                            // for types 5, 3 and 2, 60 for type 7, 36 for the others.
                            if (battleType == 6 || battleTakeID == 52) {
                                rankMaxPoints = 32;
                            } else if (battleType == 5 || battleType == 3 || battleType == 2) {
                                rankMaxPoints = 48;
                            } else if (battleType == 7) {
                                rankMaxPoints = 60;
                            } else {
                                rankMaxPoints = 36;
                            }
                            // images
                            KUtils.updateElapsedMS();
                            if (m_ballImage == null) {
                                m_ballImage = KResource.load((short) 12298, 1);
                            }

                            KUtils.updateElapsedMS();
                            if (m_ballImageSplash == null) {
                                m_ballImageSplash = KResource.load((short) 12299, 1);
                            }
                            KUtils.updateElapsedMS();

                            if (m_targetArrow == null) {
                                m_targetArrow = KResource.load((short) 12297, 1);
                            }
                            KUtils.updateElapsedMS();
                            if (m_greyArrow == null) {
                                m_greyArrow = KResource.load((short) 12293, 1);
                            }
                            Utils.loadingRefresh(percent + add * 48 / 100);
                            break;
                        }
                        case 5: { // targets and meters
                            KUtils.updateElapsedMS();
                            if (m_target == null) {
                                m_target = KResource.load((short) 12296, 1);
                            }
                            if (m_XRed == null) {
                                m_XRed = KResource.load((short) 12304, 1);
                            }
                            if (m_greenPaf == null) {
                                m_greenPaf = KResource.load((short) 12302, 1);
                            }
                            if (m_meterImage == null) {
                                m_meterImage = KResource.load((short) 12300, 1);
                            }

                            KUtils.updateElapsedMS();
                            if (m_thresholdImage == null) {
                                m_thresholdImage = KResource.load((short) 12303, 1);
                            }
                            if (m_scoreDigitsImage == null) {
                                m_scoreDigitsImage = KResource.load((short) 12301, 1);
                            }

                            KUtils.updateElapsedMS();
                            if (m_holdMeterImage == null) {
                                m_holdMeterImage = KResource.load((short) 12305, 1);
                            }

                            if (m_holdMeterBorderImage == null) {
                                m_holdMeterBorderImage = KResource.load((short) 12306, 1);
                            }
                            Utils.loadingRefresh(percent + add * 52 / 100);
                            break;
                        }
                        case 6: { // init top
                            KUtils.updateElapsedMS();
                            Image image_top = (Image) ((KRes) HeapManager.instance.get(12307, (byte) 1, 0)).ro_ref;
                            KUtils.updateElapsedMS();
                            backbuffer.drawImage(image_top, 0, 0, Graphics.TOP | Graphics.LEFT);
                            // The pad image is drawn whole at the top, then its part below y 22 is
                            // repeated at y 50, 78 and 106, a 28 pixel pitch that matches the row
                            // spacing writeLine uses.
                            backbuffer.drawRegion(image_top, 0, 22, Utils.BACK_BUFFER_WIDTH, image_top.getHeight() - 22, 0, 0, 50, Graphics.TOP | Graphics.LEFT);
                            backbuffer.drawRegion(image_top, 0, 22, Utils.BACK_BUFFER_WIDTH, image_top.getHeight() - 22, 0, 0, 78, Graphics.TOP | Graphics.LEFT);
                            backbuffer.drawRegion(image_top, 0, 22, Utils.BACK_BUFFER_WIDTH, image_top.getHeight() - 22, 0, 0, 106, Graphics.TOP | Graphics.LEFT);
                            Utils.loadingRefresh(percent + add * 56 / 100);
                            break;
                        }
                        case 7: { // init scratches
                            KUtils.updateElapsedMS();
                            if (m_scratchImage == null) {
                                m_scratchImage = KResource.load((short) 12294, 1);
                            }

                            if (m_scratchImage_176 == null) {
                                m_scratchImage_176 = KResource.load((short) 28674, 1);
                            }
                            KUtils.updateElapsedMS();
                            if (m_nextImage == null) {
                                m_nextImage = KResource.load((short) 12295, 1);
                            }
                            KUtils.updateElapsedMS();
                            if (m_tutoNextImg == null) {
                                m_tutoNextImg = KResource.load((short) 10240, 1);
                            }

                            // The speech bubble image is loaded for the battle types with an
                            // opposing side: 2, 3, 5, 6, and 1 with an opponent.
                            if (battleType == 3
                                    || battleType == 2
                                    || battleType == 5
                                    || battleType == 6
                                    || (battleType == 1 && opponent != 0)) {
                                KUtils.updateElapsedMS();
                                if (m_bubbleImage == null) {
                                    m_bubbleImage = KResource.load((short) 12291, 1);
                                }
                            }


                            Utils.loadingRefresh(percent + add * 60 / 100);
                            break;
                        }
                        case 8: { // init mode and LEDs
                            // Type 3 starts in mode 2, the other types in mode 1.
                            if (battleType == 3) {
                                mode = 2;
                            } else {
                                mode = 1;
                            }

                            KUtils.updateElapsedMS();
                            createLEDImage();
                            Utils.loadingRefresh(percent + add * 70 / 100);
                            break;
                        }
                        case 9: { // get the song and the fonts
                            unloadFont();
                            // Reloads the six fonts in their colours after the measuring fonts,
                            // then picks the song.
                            if (m_FontNotePad == null) {
                                m_FontNotePad = (KRes) HeapManager.instance.get("fontBattle.fpak", 0, false);
                            }

                            if (m_FontWhite == null) {
                                m_FontWhite = (KRes) HeapManager.instance.get("fontBattle.fpak", 0xFFFFFF, false);
                            }

                            if (m_FontNotePadSmall == null) {
                                m_FontNotePadSmall = (KRes) HeapManager.instance.get("fontBattleSmall.fpak", 0, false);
                            }

                            if (m_FontWhiteSmall == null) {
                                m_FontWhiteSmall = (KRes) HeapManager.instance.get("fontBattleSmall.fpak", 0xFFFFFF, false);
                            }

                            if (m_FontPreviousText == null) {
                                m_FontPreviousText = (KRes) HeapManager.instance.get("fontBattle.fpak", 0xD2D2D2, false);
                            }
                            if (m_FontIndicators == null) {
                                m_FontIndicators = (KRes) HeapManager.instance.get("fontCutScene.fpak", 0xFFFFFF, false);
                            }

                            KUtils.updateElapsedMS();
                            // now load the song
                            loadSong();
                            finishSlidingArrow = false;
                            break;
                        }
                        default: {
                            // -2 plus the increment below gives -1, which ends the loop.
                            loadBattle_state = -1 - 1;
                            break;
                        }
                    }
                    KUtils.updateElapsedMS();
                    loadBattle_state++;
                    // Stops loading when the clear key is enabled, before the later steps run.
                    if (Utils.clearKeyIsEnable()) {
                        return;
                    }
                }
                break;
            }
            case 1: { // init after loading
                Utils.loadingEnable();
                int percent;
                int add;
                byte loadAfter_state = 0;


                percent = Utils.getLoadingPercent();
                add = 100 - percent;

                if (percent == -1) {
                    percent = 0;
                    add = 100;
                }
                while (loadAfter_state != -1) {

                    switch (loadAfter_state) {
                        case 0: { // init variables
                            // Resets the statistics counters and the rank budget, unless the
                            // loading screen asks to stop, in which case loading is turned off and
                            // the method returns.
                            if (Utils.loadingRefresh(percent)) {
                                cpt_wordWrong = cpt_wordGood = cpt_wordBest = cpt_accMissed = cpt_accOk = cpt_accGood = cpt_accPerfect = cpt_blockMissed = 0;
                                cpt_rankPoints = rankMaxPoints;
                                bNoTap = false;
                            } else {
                                Utils.loadingDisable();
                                return;
                            }

                            unloadFont();
                            break;
                        }
                        case 1: {
                            Utils.loadingRefresh(percent + add * 25 / 100);
                            loadFont();
                            break;
                        }
                        case 2: { // init second part of the images
                            KUtils.updateElapsedMS();
                            if (m_targetArrow == null) {
                                m_targetArrow = KResource.load((short) 12297, 1);
                            }
                            if (m_greyArrow == null) {
                                m_greyArrow = KResource.load((short) 12293, 1);
                            }
                            if (m_scratchImage == null) {
                                m_scratchImage = KResource.load((short) 12294, 1);
                            }
                            // led
                            KUtils.updateElapsedMS();
                            createLEDImage();
                            if (m_nextImage == null) {
                                m_nextImage = KResource.load((short) 12295, 1);
                            }
                            if (m_meterImage == null)
                            {
                                m_meterImage = KResource.load((short) 12300, 1);
                            }

                            if (m_thresholdImage == null) {
                                m_thresholdImage = KResource.load((short) 12303, 1);
                            }

                            if (m_scoreDigitsImage == null) {
                                m_scoreDigitsImage = KResource.load((short) 12301, 1);
                            }
                            KUtils.updateElapsedMS();
                            if (m_holdMeterImage == null) {
                                m_holdMeterImage = KResource.load((short) 12305, 1);
                            }

                            if (m_holdMeterBorderImage == null) {
                                m_holdMeterBorderImage = KResource.load((short) 12306, 1);
                            }

                            if (m_ballImage == null) {
                                m_ballImage = KResource.load((short) 12298, 1);
                            }
                            if (m_greenPaf == null) {
                                m_greenPaf = KResource.load((short) 12302, 1);
                            }
                            KUtils.updateElapsedMS();
                            if (m_XRed == null) {
                                m_XRed = KResource.load((short) 12304, 1);
                            }
                            if (m_ballImageSplash == null) {
                                m_ballImageSplash = KResource.load((short) 12299, 1);
                            }
                            if (m_target == null) {
                                m_target = KResource.load((short) 12296, 1);
                            }


                            // draw pose 1
                            KUtils.updateElapsedMS();
                            // Draws the first pose into the back buffer so it shows during
                            // loading, then drops the reference.
                            battlePose[0] = (AnimInstance) HeapManager.instance.get(characters[0][0], (byte) 0, getAnimEmo(characters[1][0]));
                            slideBattlePose(Utils.getBackBufferGraphics(), 0, 0);
                            battlePose[0] = null;

                            Utils.loadingRefresh(percent + add * 50 / 100);

                            if (m_FontNotePad != null) {
                                Utils.initTextRendering((KFont) m_FontNotePad.ro_ref);
                            }
                            break;
                        }
                        case 3: {
                            // Loads paragraph para (1 after state 0) into the line buffers.
                            Utils.loadingRefresh(percent + add * 75 / 100);
                            // load the lyrics of this turn
                            loadRoundLyrics(para);
                            break;
                        }
                        case 4: {
                            if (!Utils.loadingRefresh(percent + add)) {
                                Utils.loadingDisable();
                                return;
                            }
                            // Resets the turn timing and hold state; startTime comes from the
                            // frame clock so currentTime restarts at 0.
                            currentTime = 0;
                            displayDelayTime = -1;
                            tapsSucceed = 0;
                            startTime = KUtils.s_previousTime;
                            scrollPos = 1;
                            currentPos = 0;
                            if (!bTutorialMode) {
                                line = 0;
                            }
                            holdStartTime = holdBeginTime = holdFinishTime = holdEndTime = -1;
                            holdButton = false;
                            pullback = 0;
                            bPullingBack = false;
                            bSlider1Loaded = bSlider2Loaded = false;
                            characterCounter = (byte) (characters[0].length - 1);

                            nPercent = nPercentMax = 0;
                            wordStreak = 0;
                            wordSelected = 0;
                            bonus = 0;
                            tmpBonus = 0;

                            displayAnswer = false;
                            bAnswerGiven = false;

                            bMustDeleteTarget = false;
                            bTargetDeleted = false;
                            if (!bTutorialMode || bTutorialMode && Tutorial.instance.bGenerateKeys) {
                                if (bTutorialMode) {
                                    line = Tutorial.instance.line;
                                }

                                if (mode == 2 || line == 0) {
                                    KUtils.updateElapsedMS();
                                    m_keysSequence = generateKeysSequence(0, 4, 4);
                                    KUtils.updateElapsedMS();
                                    getTapsPositions(line);
                                }

                                if (Tutorial.instance != null) {
                                    Tutorial.instance.bGenerateKeys = false;
                                }
                            }

                            if (mode == 1) {
                                if (line == 0) {
                                    holdEndTime = loopLapseTime - getLapseBullEye2EndLine(line);
                                } else {
                                    holdEndTime = loopLapseTime - currentTempo - getLapseBullEye2EndLine(line);
                                }
                            }
                            unloadFont();
                            if (m_FontNotePad == null) {
                                m_FontNotePad = (KRes) HeapManager.instance.get("fontBattle.fpak", 0, false);
                            }
                            if (m_FontWhite == null) {
                                m_FontWhite = (KRes) HeapManager.instance.get("fontBattle.fpak", 0xFFFFFF, false);
                            }
                            if (m_FontNotePadSmall == null) {
                                m_FontNotePadSmall = (KRes) HeapManager.instance.get("fontBattleSmall.fpak", 0, false);
                            }
                            if (m_FontWhiteSmall == null) {
                                m_FontWhiteSmall = (KRes) HeapManager.instance.get("fontBattleSmall.fpak", 0xFFFFFF, false);
                            }
                            if (m_FontPreviousText == null) {
                                m_FontPreviousText = (KRes) HeapManager.instance.get("fontBattle.fpak", 0xD2D2D2, false);
                            }
                            if (m_FontIndicators == null) {
                                m_FontIndicators = (KRes) HeapManager.instance.get("fontCutScene.fpak", 0xFFFFFF, false);
                            }
                            break;
                        }
                        default: {
                            Utils.rightSoftKeyDisabled = false;
                            loadAfter_state = (byte) (-1 - 1);
                        }
                    }
                    // Action code 97 or a stopped game cancels loading.
                    if (KCanvas.m_actionCode == 97 || !KCanvas.s_gameIsRunning) {
                        Utils.clearKeyEnabled();
                        Utils.loadingDisable();
                        return;
                    }
                    KUtils.updateElapsedMS();
                    loadAfter_state++;
                }
                Utils.loadingDisable();
                break;
            }
            case 2: { // init battle sfx
                if (RBSound.instance != null) {
                    // Applies the sound setting before starting the song.
                    RBSound.instance.soundOff = !Game.m_instance.m_sound;
                    RBSound.instance.Play();
                }
                Utils.setIndicator((byte) 6, (byte) 2, (KFont) m_FontWhite.ro_ref);
                break;
            }

            case 3: { // init for this turn
                // Per-turn setup, also run by resume (state 6) and by the tutorial.
                KCanvas.m_keyPressed = 0;

                // Restores the values saved by an interrupted paragraph switch before saving them
                // again.
                if (bNeedToReSwitchLine) {
                    line = oldLine;
                    para = oldPara;
                    mode = oldMode;
                }
                oldLine = line;
                oldPara = para;
                oldMode = mode;

                bNoTap = false;
                currentTime = 0;
                displayDelayTime = -1;
                tapsSucceed = 0;
                tapsMem = 0;
                startTime = KUtils.s_previousTime;
                scrollPos = 1;
                currentPos = 0;
                holdStartTime = holdBeginTime = holdFinishTime = holdEndTime = -1;
                holdButton = false;
                pullback = 0;
                bPullingBack = false;
                bSlider1Loaded = bSlider2Loaded = false;
                characterCounter = (byte) (characters[0].length - 1);

                word = 0;
                accuracy = 0;
                nPercent = nPercentMax = 0;
                wordSelected = 0;

                displayAnswer = false;
                bAnswerGiven = false;

                bMustDeleteTarget = false;
                bTargetDeleted = false;
                startNow = true;

                line++;

                if (line == 4) {
                    RBSound.instance.Stop();
                    Utils.loadingIni(16);
                    bNeedToReSwitchLine = true;
                    Utils.loadingRefresh(25);
                    if (KCanvas.m_actionCode == 97 || !KCanvas.s_gameIsRunning) {
                        Utils.clearKeyEnabled();
                        return;
                    }
                    // Line wraps to 0, and the word streak starts over with the new paragraph.
                    line %= 4;
                    para++;
                    wordStreak = 0;
                    int maxPara = getMaxPara();

                    Utils.loadingRefresh(50);
                    if (KCanvas.m_actionCode == 97 || !KCanvas.s_gameIsRunning) {
                        Utils.clearKeyEnabled();
                        return;
                    }
                    Utils.loadingRefresh(75);
                    if (KCanvas.m_actionCode == 97 || !KCanvas.s_gameIsRunning) {
                        Utils.clearKeyEnabled();
                        return;
                    }

                    // Past the last paragraph the battle ends; move sees m_battleRunning false and
                    // enters state 9.
                    if (para > maxPara) {
                        m_battleRunning = false;
                        bNeedToReSwitchLine = false;
                        Utils.loadingRefresh(100);
                        if (KCanvas.m_actionCode == 97 || !KCanvas.s_gameIsRunning) {
                            Utils.clearKeyEnabled();
                            return;
                        } else
                        {
                            Utils.drawIndicatorBG(KGraphics.getGraphics());

                            Utils.drawIndicators(null);
                            return;
                        }
                    }

                    // With 4 or 6 paragraphs the mode flips per paragraph, so types 2, 3, 5 (6
                    // paragraphs, or 4 for take 52) and 6 alternate, while types 1 and 4 (3
                    // paragraphs) and 7 (5) keep their mode.
                    if (maxPara == 6 || maxPara == 4) {
                        if (mode == 2) {
                            mode = 1;
                        } else {
                            mode = 2;
                        }
                    }
                    if (m_FontNotePad == null) {
                        m_FontNotePad = (KRes) HeapManager.instance.get("fontBattle.fpak", 0, false);
                    }

                    if (m_targetArrow == null)
                    {
                        m_targetArrow = KResource.load((short) 12297, 1);
                    }

                    loadRoundLyrics(para);

                    Utils.loadingRefresh(100);
                    if (KCanvas.m_actionCode == 97 || !KCanvas.s_gameIsRunning) {
                        Utils.clearKeyEnabled();
                        return;
                    } else {
                        Utils.drawIndicatorBG(KGraphics.getGraphics());
                        Utils.drawIndicators(null);
                        // Restarts the song with the new paragraph unless a full refresh is
                        // pending; startTime uses the system clock here.
                        if (Utils.refresh != Utils.REFRESH_NEEDED_FULL) {
                            RBSound.instance.restartSong(currentTempo);
                            startTime = System.currentTimeMillis();
                        }
                    }
                }

                // Target span for the new line.
                getTargetPositions(line);

                if (mode == 2 || line == 0) {
                    m_keysSequence = generateKeysSequence(0, 4, 4);
                    getTapsPositions(line);
                    if (getNextTap(currentPos + 1) == -1) {
                        bNoTap = true;
                    }
                }

                // Same hold window as in the state 1 setup.
                if (mode == 1) {
                    if (line == 0) {
                        holdEndTime = loopLapseTime - getLapseBullEye2EndLine(line);
                    } else {
                        holdEndTime = loopLapseTime - currentTempo - getLapseBullEye2EndLine(line);
                    }
                }
                KCanvas.m_keyPressed = 0;

                loadUpdatedPoses();
                bNeedToReSwitchLine = false;
                break;

            }
            case 4: {
                // state flash card
                KRes lyricsRes = KResource.load((short) 27648, 11);

                // Flash card text by take id (7, 2 and 19 are the takes move sends here); the
                // lyrics resource is released after reading.
                switch (battleTakeID) {
                    case 0x7: {
                        strFlashCard = new String(Utils.getWordsFrom(91, lyricsRes));
                        break;
                    }
                    case 0x02: {
                        strFlashCard = new String(Utils.getWordsFrom(24, lyricsRes));
                        break;
                    }
                    case 0x13: {
                        strFlashCard = new String(Utils.getWordsFrom(150, lyricsRes));
                        break;
                    }
                }
                KResource.releaseRes(lyricsRes.ro_hHandle);
                Utils.setIndicator((byte) 4, (byte) 1, (KFont) m_FontWhite.ro_ref);
                Utils.setIndicator((byte) 6, (byte) 2, (KFont) m_FontWhite.ro_ref);
                bFlashCardLoaded = false;

                break;
            }
            case 5: {
                // state tutorial
                if (Utils.loadingCriticalPart) {
                    // Tutorial entry: stops the song, resets the state 7 handshake and prepares
                    // the tutorial's next step; after an interruption it also asks for a redraw, a
                    // reload and new keys.
                    Utils.loadingCriticalPart = false;
                }

                RBSound.instance.Stop();

                bStateTutorial = false;

                if (Tutorial.instance.bFromInterrupt) {
                    lineScoreDisplayed = false;
                    Tutorial.instance.bDrawNext = true;
                    Tutorial.instance.bReload = true;
                    Tutorial.instance.bGenerateKeys = true;
                } else {
                    Tutorial.instance.bDrawNext = false;
                }
                Tutorial.instance.bReadyToLoadNext = true;

                // When the tutorial asks for it, reloads the indicator fonts and draws the
                // indicators into the back buffer.
                if (Tutorial.instance.bDrawIndicator) {
                    // redraw the indicators
                    unloadFont();
                    KUtils.updateElapsedMS();
                    Utils.setIndicator((byte) 0, (byte) 0);
                    m_FontIndicators = (KRes) HeapManager.instance.get("fontCutScene.fpak", 0xFFFFFF, false);
                    KUtils.updateElapsedMS();
                    m_FontNotePad = (KRes) HeapManager.instance.get("fontBattle.fpak", 0, false);
                    Utils.setIndicator((byte) 4, (byte) 1, (KFont) m_FontIndicators.ro_ref);
                    Utils.setIndicator((byte) 6, (byte) 2, (KFont) m_FontIndicators.ro_ref);
                    KUtils.updateElapsedMS();
                    Utils.drawIndicatorBG(Utils.getBackBufferGraphics());
                    Utils.drawIndicators((KFont) m_FontIndicators.ro_ref);
                }

                unloadFont();
                if (m_FontNotePad == null) {
                    m_FontNotePad = (KRes) HeapManager.instance.get("fontBattle.fpak", 0, false);
                }
                if (m_FontWhite == null) {
                    m_FontWhite = (KRes) HeapManager.instance.get("fontBattle.fpak", 0xFFFFFF, false);
                }
                if (m_FontNotePadSmall == null)
                {
                    m_FontNotePadSmall = (KRes) HeapManager.instance.get("fontBattleSmall.fpak", 0, false);
                }
                if (m_FontWhiteSmall == null) {
                    m_FontWhiteSmall = (KRes) HeapManager.instance.get("fontBattleSmall.fpak", 0xFFFFFF, false);
                }
                if (m_FontPreviousText == null) {
                    m_FontPreviousText = (KRes) HeapManager.instance.get("fontBattle.fpak", 0xD2D2D2, false);
                }
                if (m_FontIndicators == null) {
                    m_FontIndicators = (KRes) HeapManager.instance.get("fontCutScene.fpak", 0xFFFFFF, false);
                }

                break;
            }
            case 6: {
                // resume
                if (!bAnswerGiven) {
                    // Without an answer, line steps back so setState(3)'s increment replays it;
                    // m_state is then set to 6 because setState(3) left it at 3.
                    line--;
                }
                setState((byte) 3);
                m_state = 6;
                if (m_FontWhite != null) {
                    Utils.setIndicator((byte) 6, (byte) 2, (KFont) m_FontWhite.ro_ref);
                }
                createLEDImage();
                if (m_scratchImage == null) {
                    m_scratchImage = KResource.load((short) 12294, 1);
                }

                Utils.rightSoftKeyDisabled = false;
                bStateResume = false;
                bResumeDrawBubble = true;
                setCrowdMeterColor((byte) 1, bonus, score);

                if (!bTutorialMode) {

                    // Drops the uncommitted part of the bonus from the interrupted line.
                    bonus = tmpBonus;

                    // Normal play reloads the background, pad, images and fonts the interruption
                    // may have released, in loading steps.
                    Utils.loadingIni(20);

                    if (!Utils.loadingRefresh(0)) {
                        return;
                    }
                    Graphics g = Utils.getBackBufferGraphics();
                    if (!Utils.loadingRefresh(30)) {
                        return;
                    }
                    // load background
                    if (location != 0) {
                        short theme_id = getLocationBackground(location);
                        KRes image_res = (KRes) HeapManager.instance.get(theme_id, (byte) 1, 0);
                        Image image = (Image) image_res.ro_ref;
                        g.drawImage(image, (KCanvas.m_width - image.getWidth()) >> 1, 165, 0);
                    }

                    if (!Utils.loadingRefresh(40)) {
                        return;
                    }
                    m_FontNotePad = (KRes) HeapManager.instance.get("fontBattle.fpak", 0xFFFFFF, false);
                    m_FontIndicators = (KRes) HeapManager.instance.get("fontCutScene.fpak", 0xFFFFFF, false);

                    if (!Utils.loadingRefresh(44)) {
                        return;
                    }
                    Utils.setIndicator((byte) 4, (byte) 1);
                    Utils.setIndicator((byte) 6, (byte) 2, (KFont) m_FontIndicators.ro_ref);

                    // init battle editor
                    if (m_ballImage == null) {
                        m_ballImage = KResource.load((short) 12298, 1);
                    }

                    if (m_ballImageSplash == null) {
                        m_ballImageSplash = KResource.load((short) 12299, 1);
                    }

                    if (m_targetArrow == null) {
                        m_targetArrow = KResource.load((short) 12297, 1);
                    }

                    if (m_greyArrow == null) {
                        m_greyArrow = KResource.load((short) 12293, 1);
                    }

                    if (!Utils.loadingRefresh(48)) {
                        return;
                    }

                    if (m_target == null) {
                        m_target = KResource.load((short) 12296, 1);
                    }
                    if (m_XRed == null) {
                        m_XRed = KResource.load((short) 12304, 1);
                    }
                    if (m_greenPaf == null) {
                        m_greenPaf = KResource.load((short) 12302, 1);
                    }
                    if (m_meterImage == null) {
                        m_meterImage = KResource.load((short) 12300, 1);
                    }

                    if (m_thresholdImage == null)
                    {
                        m_thresholdImage = KResource.load((short) 12303, 1);
                    }

                    if (m_scoreDigitsImage == null)
                    {
                        m_scoreDigitsImage = KResource.load((short) 12301, 1);
                    }

                    if (m_holdMeterImage == null) {
                        m_holdMeterImage = KResource.load((short) 12305, 1);
                    }

                    if (m_holdMeterBorderImage == null) {
                        m_holdMeterBorderImage = KResource.load((short) 12306, 1);
                    }

                    if (m_nextImage == null) {
                        m_nextImage = KResource.load((short) 12295, 1);
                    }

                    if (m_tutoNextImg == null) {
                        m_tutoNextImg = KResource.load((short) 10240, 1);
                    }

                    if (battleType == 3 || battleType == 2 || battleType == 5
                            || battleType == 6 || (battleType == 1 && opponent != 0)) {
                        if (m_bubbleImage == null) {
                            m_bubbleImage = KResource.load((short) 12291, 1);
                        }
                    }


                    if (!Utils.loadingRefresh(52)) {
                        return;
                    }
                    // init top
                    Image image_top = (Image) ((KRes) HeapManager.instance.get(12307, (byte) 1, 0)).ro_ref;
                    g.drawImage(image_top, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(image_top, 0, 22, KCanvas.m_width, image_top.getHeight() - 22, 0x0, 0, 50, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(image_top, 0, 22, KCanvas.m_width, image_top.getHeight() - 22, 0x0, 0, 78, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(image_top, 0, 22, KCanvas.m_width, image_top.getHeight() - 22, 0x0, 0, 106, Graphics.TOP | Graphics.LEFT);

                    if (!Utils.loadingRefresh(56)) {
                        return;
                    }

                    // init scratches
                    if (m_scratchImage == null) {
                        m_scratchImage = KResource.load((short) 12294, 1);
                    }

                    if (m_scratchImage_176 == null) {
                        m_scratchImage_176 = KResource.load((short) 28674, 1);
                    }
                    if (m_nextImage == null) {
                        m_nextImage = KResource.load((short) 12295, 1);
                    }

                    if (!Utils.loadingRefresh(70)) {
                        return;
                    }
                }
                // draw the poses
                for (int i = 0; i < characters[0].length; i++) {
                    // Poses are drawn into the back buffer one at a time and released. For types 5
                    // and 6, and type 4 on odd paragraphs, the array is walked from the end; other
                    // types go from the start, and type 7 is handled after the loop.
                    if (battleType != 7) {
                        if (battleType == 7 || battleType == 5 || battleType == 6
                                || (battleType == 4 && para % 2 == 1)) {
                            battlePose[characters[0].length - i - 1] = (AnimInstance) HeapManager.instance.get(characters[0][characters[0].length - i - 1], (byte) 0, getAnimEmo(characters[1][characters[0].length - i - 1]));
                        } else {
                            battlePose[i] = (AnimInstance) HeapManager.instance.get(characters[0][i], (byte) 0, getAnimEmo(characters[1][i]));
                        }
                    }
                    KUtils.updateElapsedMS();
                    KUtils.updateElapsedMS();
                    KUtils.updateElapsedMS();
                    if (battleType != 7) {
                        if (battleType == 7 || battleType == 5 || battleType == 6
                                || (battleType == 4 && para % 2 == 1)) {
                            slideBattlePose(null, 0, (characters[0].length - i - 1));
                            battlePose[characters[0].length - i - 1] = null;
                        } else {
                            slideBattlePose(null, 0, i);
                            battlePose[i] = null;
                        }

                    }
                }
                // Type 7 draws its five poses from index 4 down to 0.
                if (battleType == 7) {
                    for (int si = 4; si >= 0; si--) {
                        battlePose[si] = (AnimInstance) HeapManager.instance.get(characters[0][si], (byte) 0, getAnimEmo(characters[1][si]));
                        KUtils.updateElapsedMS();
                        slideBattlePose(null, 0, si);
                        battlePose[si] = null;
                    }
                }
                if (!bTutorialMode) {
                    if (!Utils.loadingRefresh(85)) {
                        return;
                    }
                }
                unloadFont();
                if (m_FontNotePad == null) {
                    m_FontNotePad = (KRes) HeapManager.instance.get("fontBattle.fpak", 0, false);
                }
                if (m_FontWhite == null) {
                    m_FontWhite = (KRes) HeapManager.instance.get("fontBattle.fpak", 0xFFFFFF, false);
                }
                if (m_FontNotePadSmall == null)
                {
                    m_FontNotePadSmall = (KRes) HeapManager.instance.get("fontBattleSmall.fpak", 0, false);
                }
                if (m_FontWhiteSmall == null) {
                    m_FontWhiteSmall = (KRes) HeapManager.instance.get("fontBattleSmall.fpak", 0xFFFFFF, false);
                }
                if (m_FontPreviousText == null) {
                    m_FontPreviousText = (KRes) HeapManager.instance.get("fontBattle.fpak", 0xD2D2D2, false);
                }
                if (m_FontIndicators == null) {
                    m_FontIndicators = (KRes) HeapManager.instance.get("fontCutScene.fpak", 0xFFFFFF, false);
                }
                Utils.initTextRendering((KFont) m_FontNotePad.ro_ref);
                // bRoundLoaded false makes the next frame copy the lower scene; refreshClearBits
                // makes it repaint the note pad.
                bRoundLoaded = false;
                refreshClearBits();
                Utils.refresh = Utils.REFRESH_NEEDED_PARTIAL;

                // The countdown starts at "3"; move counts it down by beats from waitingTime.
                display_waiting_time = String.valueOf(3);

                waitingTime = System.currentTimeMillis();

                KUtils.updateElapsedMS();
                Utils.setIndicator((byte) 6, (byte) 2, (KFont) m_FontNotePad.ro_ref);
                loadSong();

                if (!bTutorialMode) {
                    if (!Utils.loadingRefresh(100)) {
                        return;
                    }
                }
                Utils.rightSoftKeyDisabled = false;
                break;
            }
            case 7: { // tutorial event

                // A successful tutorial event updates score and bonus.
                if (Tutorial.instance.isEventSuccessful()) {
                    refreshScore();
                }
                break;
            }


            case 8: { // versus screen
                bIntroDrawn = false;
                // Versus screen, drawn into the back buffer; KGraphics is switched back to the
                // previous graphics around each loading refresh. The labelled block lets a
                // cancelled refresh skip the remaining drawing while still reaching setIndicator
                // after it.
                drawVersus: {
                    if (!bTutorialMode) {
                        Graphics g = Utils.getBackBufferGraphics();
                        Graphics previous = KGraphics.getGraphics();
                        KGraphics.setGraphics(g);

                        g.setColor(0);
                        g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
                        // Loading continues 5 percent above the current value, or from 0 when no
                        // loading is active.
                        int percent = Utils.getLoadingPercent();
                        if (percent == -1) {
                            percent = 0;
                        } else {
                            percent += 5;
                        }
                        Utils.loadingIni(48);
                        KGraphics.setGraphics(previous);

                        if (Utils.loadingRefresh(percent)) {
                            KGraphics.setGraphics(g);
                            g.setColor(0);
                            g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);

                            Image vsImg = (Image) ((KRes) HeapManager.instance.get(28676, (byte) 1, 0)).ro_ref;
                            int vsImageWidth = vsImg.getWidth();
                            int vsImageHeight = vsImg.getHeight();

                            // The versus title is centred horizontally less 7 pixels, and placed
                            // at half of menu_position_y minus titleHeight.
                            int drawX = (Utils.BACK_BUFFER_WIDTH - vsImageWidth >> 1) - 7;
                            byte drawY = (byte) (Game.menu_position_y - Game.titleHeight >> 1);
                            if (location != 0) {
                                int theme_id = getLocationBackgroundFilter(location);
                                Image image = (Image) ((KRes) HeapManager.instance.get(theme_id, (byte) 1, 0)).ro_ref;
                                vs_backgroundWidth = image.getWidth();
                                vs_backgroundHeight = image.getHeight();
                                vs_backgroundX = (KCanvas.m_width - vs_backgroundWidth) >> 1;
                                // The location image is centred horizontally and vertically in the
                                // space between the title and the bottom 8 pixels.
                                vs_backgroundY = drawY + vsImageHeight + ((KCanvas.m_height - drawY - vsImageHeight - 8 - vs_backgroundHeight) >> 1);
                                g.drawImage(image, vs_backgroundX, vs_backgroundY, 0);

                                KGraphics.setGraphics(previous);
                                // Advances the bar by 10 minus a tenth of the current loading
                                // percent: with percent 35 and a loading percent of 35, it becomes
                                // 35 + 10 - 3 = 42.
                                if (!Utils.loadingRefresh(percent += 10 - Utils.getLoadingPercent() / 10)) {
                                    break drawVersus;
                                }
                                KGraphics.setGraphics(g);
                            }

                            g.drawImage(vsImg, drawX, drawY, 0);

                            // Type 7 draws its five characters with load5man and a text line under
                            // the location image.
                            if (battleType == 7) {
                                load5man((byte) 0);

                                if (!Utils.clearKeyIsEnable()) {
                                    String instructions = Utils.getWordsFrom(71, fileBufferString);
                                    drawVersusString(g, instructions, (byte) 104, 0, 0);
                                    KGraphics.setGraphics(previous);
                                    Utils.loadingRefresh(100);
                                }
                            } else if (opponent == 0) {
                                if (rapperPartner == 0) {
                                    int step = (100 - percent) / 2;

                                    AnimInstance tempPose = (AnimInstance) HeapManager.instance.get(getAnimConstant(rapper), (byte) 0, 0);
                                    int cornerX = (KCanvas.m_width - 75) >> 2;
                                    int cornerY = (KCanvas.m_height - 90 << 1) / 3;

                                    int boxX = cornerX + 37;
                                    int boxY = cornerY + 90 - tempPose.getBottom();

                                    KGraphics.setGraphics(previous);
                                    if (Utils.loadingRefresh(percent + step)) {
                                        KGraphics.setGraphics(g);
                                        drawAnimRec(g, cornerX, cornerY, 75, 90, 0xFF0000);
                                        tempPose.draw(boxX, boxY, false, false);

                                        drawVersusString(g, getRappersName(rapper) + "\n" + Utils.getWordsFrom(65, fileBufferString), vs_backgroundX + 2, vs_backgroundY + vs_backgroundHeight + 2);
                                        KGraphics.setGraphics(previous);

                                        Utils.loadingRefresh(100);
                                    }
                                } else {
                                    // Rapper with partner and no opponent: the box size comes from
                                    // the partner's pose bounds, trimmed by a tenth on the sides,
                                    // both poses are clipped at the box bottom, and the bar
                                    // advances in four steps.
                                    int step = (100 - percent) / 4;

                                    AnimInstance tempPose = (AnimInstance) HeapManager.instance.get(getAnimConstant(rapper), (byte) 0, 0);
                                    KGraphics.setGraphics(previous);
                                    int progress;
                                    if (Utils.loadingRefresh(progress = percent + step)) {
                                        KGraphics.setGraphics(g);
                                        AnimInstance partnerPose = (AnimInstance) HeapManager.instance.get(getAnimConstant(rapperPartner), (byte) 0, 0);
                                        int cornerX2 = partnerPose.getLeft() + (partnerPose.getRight() - partnerPose.getLeft()) / 10;
                                        int cornerY2 = partnerPose.getTop();
                                        int boxHeight = partnerPose.getBottom() - cornerY2;
                                        int boxWidth = partnerPose.getRight() - cornerX2 - (partnerPose.getRight() - cornerX2) / 10;
                                        int cornerX = (KCanvas.m_width - 75) >> 1;
                                        int cornerY = (KCanvas.m_height - 90 << 1) / 3;

                                        KGraphics.setGraphics(previous);
                                        if (Utils.loadingRefresh(progress += step)) {
                                            KGraphics.setGraphics(g);
                                            int rectX = cornerX2 + cornerX;
                                            int rectY = cornerY2 + cornerY;

                                            drawAnimRec(g, rectX, rectY, boxWidth, boxHeight, 0xFF0000);
                                            int boxX = cornerX + 25;
                                            int boxY = cornerY + 1;

                                            if (tempPose.getBottom() < boxHeight) {
                                                boxY = cornerY + partnerPose.getTop() + 1 + boxHeight - tempPose.getBottom();
                                            }
                                            int partner_boxX = cornerX - 15;
                                            int partner_boxY = cornerY + 1;
                                            AnimInstance rapperPose = (AnimInstance) HeapManager.instance.get(getAnimConstant(rapper), (byte) 0, 0);
                                            Utils.SaveClip();
                                            Utils.SetClip((short) 0, (short) KCanvas.m_width, (short) (rectY + boxHeight + 1));
                                            rapperPose.draw(boxX, boxY, false, false);
                                            Utils.RestoreClip();
                                            KGraphics.setGraphics(previous);
                                            if (Utils.loadingRefresh(progress += step)) {
                                                KGraphics.setGraphics(g);
                                                AnimInstance partnerPose2 = (AnimInstance) HeapManager.instance.get(getAnimConstant(rapperPartner), (byte) 0, 0);

                                                Utils.SaveClip();
                                                Utils.SetClip((short) 0, (short) KCanvas.m_width, (short) (rectY + boxHeight + 1));
                                                partnerPose2.draw(partner_boxX, partner_boxY, false, false);
                                                Utils.RestoreClip();
                                                KGraphics.setGraphics(previous);
                                                if (Utils.loadingRefresh(progress + step)) {
                                                    KGraphics.setGraphics(g);

                                                    drawVersusString(g, getRappersName(rapper) + "\n" + getRappersName(rapperPartner), vs_backgroundX + 2, vs_backgroundY + vs_backgroundHeight + 2);
                                                    KGraphics.setGraphics(previous);

                                                    Utils.loadingRefresh(100);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Both sides: one loading step per drawing stage, so the remaining
                                // percent is split by 8 with both partners, 4 with none and 6 with
                                // one; from 20, both partners give steps of 10.
                                int step;
                                if (rapperPartner != 0 && opponentPartner != 0) {
                                    step = (100 - percent) / 8;
                                } else if (rapperPartner == 0 && opponentPartner == 0) {
                                    step = (100 - percent) / 4;
                                } else {
                                    step = (100 - percent) / 6;
                                }
                                // The rapper's box sits at the upper left below the title and the
                                // opponent's at the lower right above the bottom 8 pixels, both 75
                                // by 90, the opponent's in a second colour.
                                int leftX = KCanvas.m_width / 15;
                                int leftY = drawY + vsImageHeight + KCanvas.m_height / 15;
                                int rightX = KCanvas.m_width - leftX - 75;
                                int rightY = KCanvas.m_height - 8 - 1 - KCanvas.m_height / 15 - 90;
                                drawAnimRec(g, leftX, leftY, 75, 90, 0xFF0000);
                                drawAnimRec(g, rightX, rightY, 75, 90, 11495608);
                                int partnerX = 0;
                                if (rapperPartner != 0) {
                                    partnerX = leftX + 57;
                                    int partnerY = leftY;
                                    AnimInstance partnerPose = (AnimInstance) HeapManager.instance.get(getAnimConstant(rapperPartner), (byte) 0, 0);
                                    KGraphics.setGraphics(previous);
                                    int partnerProgress;
                                    if (!Utils.loadingRefresh(partnerProgress = percent + step)) {
                                        break drawVersus;
                                    }
                                    KGraphics.setGraphics(g);
                                    // Poses shorter than 90 are moved down so their feet meet the
                                    // box bottom.
                                    if (partnerPose.getBottom() < 90) {
                                        partnerY += 90 - partnerPose.getBottom();
                                    }
                                    Utils.SaveClip();
                                    Utils.SetClip((short) leftX, (short) KCanvas.m_width, (short) (leftY + 90));
                                    partnerPose.draw(partnerX, partnerY, false, false);
                                    Utils.RestoreClip();
                                    KGraphics.setGraphics(previous);
                                    if (!Utils.loadingRefresh(percent = partnerProgress + step)) {
                                        break drawVersus;
                                    }
                                    KGraphics.setGraphics(g);
                                }
                                int poseX;
                                if (rapperPartner != 0) {
                                    poseX = partnerX - 37;
                                } else {
                                    poseX = leftX + 37;
                                }
                                AnimInstance rapperPose = (AnimInstance) HeapManager.instance.get(getAnimConstant(rapper), (byte) 0, 0);
                                int poseY = leftY + 10;
                                KGraphics.setGraphics(previous);
                                int progress;
                                if (Utils.loadingRefresh(progress = percent + step)) {
                                    KGraphics.setGraphics(g);
                                    if (rapperPose.getBottom() < 90) {
                                        poseY += 90 - rapperPose.getBottom();
                                    }
                                    Utils.SaveClip();
                                    Utils.SetClip((short) leftX, (short) KCanvas.m_width, (short) (leftY + 90));
                                    rapperPose.draw(poseX, poseY, false, false);
                                    Utils.RestoreClip();
                                    KGraphics.setGraphics(previous);
                                    if (Utils.loadingRefresh(progress += step)) {
                                        KGraphics.setGraphics(g);
                                        if (opponentPartner != 0) {
                                            poseX = rightX + 10;
                                            int opponentPartnerY = rightY;
                                            int emo = 0;
                                            // One animation id is fetched in variant 2 as the
                                            // opponent's partner.
                                            if (getAnimConstant(opponentPartner) == 28683) {
                                                emo = 2;
                                            }
                                            AnimInstance opponentPartnerPose = (AnimInstance) HeapManager.instance.get(getAnimConstant(opponentPartner), (byte) 0, emo);
                                            KGraphics.setGraphics(previous);
                                            if (!Utils.loadingRefresh(progress += step)) {
                                                break drawVersus;
                                            }
                                            KGraphics.setGraphics(g);
                                            if (opponentPartnerPose.getBottom() < 90) {
                                                opponentPartnerY += 90 - opponentPartnerPose.getBottom();
                                            }
                                            Utils.SaveClip();
                                            Utils.SetClip((short) 0, (short) (rightX + 75), (short) (rightY + 90));
                                            // The opponent side is drawn with the flip argument
                                            // true, as slideBattlePose does for the right-hand
                                            // positions.
                                            opponentPartnerPose.draw(poseX, opponentPartnerY, true, false);
                                            Utils.RestoreClip();
                                            KGraphics.setGraphics(previous);
                                            if (!Utils.loadingRefresh(progress += step)) {
                                                break drawVersus;
                                            }
                                            KGraphics.setGraphics(g);
                                        }
                                        if (opponentPartner != 0) {
                                            poseX += 37;
                                        } else {
                                            poseX = rightX + 37;
                                        }
                                        AnimInstance opponentPose = (AnimInstance) HeapManager.instance.get(getAnimConstant(opponent), (byte) 0, 0);
                                        int opponentY = rightY;
                                        KGraphics.setGraphics(previous);
                                        if (Utils.loadingRefresh(progress += step)) {
                                            KGraphics.setGraphics(g);
                                            if (opponentPose.getBottom() < 90) {
                                                opponentY += 90 - opponentPose.getBottom();
                                            }
                                            Utils.SaveClip();
                                            Utils.SetClip((short) 0, (short) (rightX + 75), (short) (rightY + 90));
                                            opponentPose.draw(poseX, opponentY, true, false);
                                            Utils.RestoreClip();
                                            KGraphics.setGraphics(previous);
                                            if (Utils.loadingRefresh(progress + step)) {
                                                KGraphics.setGraphics(g);
                                                // Names go right-aligned (align 109) above the
                                                // location image for the rapper's side and
                                                // left-aligned below it for the opponent's side,
                                                // stacked one text line apart.
                                                if (rapperPartner == 0) {
                                                    drawVersusString(g, getRappersName(rapper), (byte) 109,
                                                            vs_backgroundX + vs_backgroundWidth,
                                                            vs_backgroundY - KGraphics.textHeight());
                                                } else {
                                                    drawVersusString(g, getRappersName(rapper), (byte) 109,
                                                            vs_backgroundX + vs_backgroundWidth,
                                                            vs_backgroundY - KGraphics.textHeight());
                                                    drawVersusString(g, getRappersName(rapperPartner), (byte) 109,
                                                            vs_backgroundX + vs_backgroundWidth,
                                                            vs_backgroundY - 2 * KGraphics.textHeight());
                                                }
                                                if (opponentPartner == 0) {
                                                    drawVersusString(g, getRappersName(opponent), vs_backgroundX,
                                                            vs_backgroundY + vs_backgroundHeight);
                                                } else {
                                                    drawVersusString(g, getRappersName(opponent), vs_backgroundX,
                                                            vs_backgroundY + vs_backgroundHeight);
                                                    drawVersusString(g, getRappersName(opponentPartner), vs_backgroundX,
                                                            vs_backgroundY + vs_backgroundHeight + KGraphics.textHeight());
                                                }
                                                // The versus image is loaded for this draw and
                                                // released right after.
                                                if ((battleType == 3 || battleType == 2 || battleType == 5 || battleType == 6
                                                        || battleType == 1 && opponent != 0) && m_versusImage == null) {
                                                    m_versusImage = KResource.load((short) 12292, 1);
                                                }
                                                KGraphics.drawImage(m_versusImage,
                                                        vs_backgroundX + (vs_backgroundWidth - ((Image) m_versusImage.ro_ref).getWidth() >> 1),
                                                        vs_backgroundY + (vs_backgroundHeight - ((Image) m_versusImage.ro_ref).getHeight() >> 1));
                                                m_versusImage = KResource.releaseRes(m_versusImage.ro_hHandle);
                                                KGraphics.setGraphics(previous);
                                                Utils.loadingRefresh(100);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                Utils.setIndicator((byte) 0, (byte) 0);
                break;
            }
            case 9: { // battle result screen
                // Result screen: frees the battle images, then draws the location, the title, a
                // 176 by 90 box with the result text and score, and the poses for the rank.
                UnloadUselessStuff();

                Game.m_instance.bonusNb = 3;

                Utils.loadingIni(16);
                Utils.getBackBufferGraphics().setColor(0);
                Utils.getBackBufferGraphics().fillRect(0, 0, Utils.BACK_BUFFER_WIDTH, Utils.BACK_BUFFER_HEIGHT);

                // draw location
                if (this.location != 0) {
                    int theme_id = getLocationBackgroundFilter(this.location);
                    Image image = (Image) ((KRes) HeapManager.instance.get(theme_id, (byte) 1, 0)).ro_ref;
                    int x = ((Utils.BACK_BUFFER_WIDTH - image.getWidth()) >> 1);
                    // Places the location image 4/7 of the way down the free height, plus 9: a
                    // free height of 140 gives 80 + 9 = 89.
                    int h = ((Utils.BACK_BUFFER_HEIGHT - image.getHeight()));
                    h <<= 2; // mult by 4.
                    h /= 7;
                    h += 9;
                    Utils.getBackBufferGraphics().drawImage(image, x, h, 0);

                    if (!Utils.loadingRefresh(10)) {
                        return;
                    }
                }
                Image titleImage = (Image) ((KRes) HeapManager.instance.get(28676, (byte) 1, 0)).ro_ref;
                int titleY = (Game.menu_position_y - Game.titleHeight) >> 1;

                Utils.getBackBufferGraphics().drawImage(titleImage, (KCanvas.m_width - titleImage.getWidth()) / 3, titleY, 0);
                // The box's left edge centres 176 pixels; its top is half the space below the
                // title image's height.
                int left = ((KCanvas.m_width - 176) >> 1);
                int top = (Utils.BACK_BUFFER_HEIGHT - titleImage.getHeight()) / 2;

                // A failed type 7 battle raises the box 18 pixels to make room for
                // load5manDespair.
                if (battleType == 7 && getRank() == 5) {
                    top -= 18;
                }
                /**
                 * ************NOTE PAD*********************************
                 */
                Graphics g = Utils.getBackBufferGraphics();
                // Filled box with a white outline, then text 2 pixels in from the left.
                g.setColor(144459);
                g.fillRect(left, top, 176, 90);
                g.setColor(0xFFFFFF);
                g.drawRect(left, top, 176, 90);

                left += 2;

                Graphics previous = KGraphics.setGraphics(Utils.getBackBufferGraphics());
                unloadFont();
                m_FontNotePad = (KRes) HeapManager.instance.get("fontCutScene.fpak", 0xFFFFFF, true);
                Utils.initTextRendering((KFont) m_FontNotePad.ro_ref);

                int letterHeight = (18 - KGraphics.textHeight());

                // draw text line 1
                String str = null;

                // Rank 5 (below threshold) picks the failure headline, other ranks the success
                // one.
                if (getRank() == 5) {
                    str = Utils.getWordsFrom(164, fileBufferString);
                    str.getChars(0, str.length(), Utils.charBuffer, 0);
                } else {
                    str = Utils.getWordsFrom(153, fileBufferString);
                    str.getChars(0, str.length(), Utils.charBuffer, 0);
                }

                int w = KGraphics.textWidth(Utils.charBuffer, 0, str.length());

                if (w > KCanvas.m_width) {
                    // too wide: split the line at the space nearest to the middle
                    final int strlen = str.length();
                    // A headline wider than the screen is split at the space nearest the middle,
                    // searching left from the middle and right from the next character; the halves
                    // are centred on two rows. For a 21 character line with spaces at 8 and 13,
                    // the middle is 10, both distances are 2, and the tie goes to the space at 13.
                    int left_k = -1;
                    int right_k = -1;
                    int middle = strlen / 2;
                    for (int k = middle; k > -1; k--) {
                        if (str.charAt(k) == ' ') {
                            left_k = k;
                            k = -1;
                        }
                    }
                    for (int k = middle + 1; k < strlen; k++) {
                        if (str.charAt(k) == ' ') {
                            right_k = k;
                            k = strlen;
                        }
                    }

                    int index;
                    if (middle - left_k < right_k - (middle + 1)) {
                        index = left_k;
                    } else {
                        index = right_k;
                    }
                    str.getChars(0, index, Utils.charBuffer, 0);
                    KGraphics.drawText(Utils.charBuffer, 0, index, (KCanvas.m_width - KGraphics.textWidth(Utils.charBuffer, 0, index)) >> 1, letterHeight + top);
                    // The second half is copied to the offset it has in the string, so drawText
                    // reads it from index + 1.
                    str.getChars(index + 1, strlen, Utils.charBuffer, index + 1);
                    KGraphics.drawText(Utils.charBuffer, index + 1, strlen - index - 1,
                            (KCanvas.m_width - KGraphics.textWidth(Utils.charBuffer, index + 1, strlen - (index + 1))) >> 1,
                            letterHeight + top + KGraphics.textHeight() - 2);
                } else {
                    KGraphics.drawText(Utils.charBuffer, 0, str.length(), left + ((176 - KGraphics.textWidth(Utils.charBuffer, 0, str.length())) >> 1), letterHeight + top);
                }


                KGraphics.s_fontFG.m_bold = false;
                if (getRank() == 5) {
                    str = Utils.getWordsFrom(196, fileBufferString);
                } else {
                    str = Utils.getWordsFrom(186, fileBufferString);
                }

                str.getChars(0, str.length(), Utils.charBuffer, 0);

                // Second text row 36 pixels lower and not bold; the score row follows at 54 in
                // bold.
                KGraphics.drawText(Utils.charBuffer, 0, str.length(), left + ((176 - KGraphics.textWidth(Utils.charBuffer, 0, str.length())) >> 1), top + letterHeight + 36);
                KGraphics.s_fontFG.m_bold = true;
                str = Utils.getWordsFrom(175, fileBufferString);
                str.getChars(0, str.length(), Utils.charBuffer, 0);


                String str1 = new String(str);
                // Score row: label, a space, the score and a suffix text.
                str1 = str1 + " " + String.valueOf(score);
                str1 = str1 + String.valueOf(Utils.getWordsFrom(182, fileBufferString).toCharArray());

                str1.getChars(0, str1.length(), Utils.charBuffer, 0);
                w = KGraphics.textWidth(Utils.charBuffer, 0, str1.length());

                KGraphics.drawText(Utils.charBuffer, 0, str1.length(), left + ((176 - w) >> 1), top + letterHeight + 54);

                KGraphics.s_fontFG.m_bold = false;

                int rankIndex;

                //anim pose:
                if (getRank() != 5) {
                    // Poses use variant 1 for a failed battle and 0 otherwise.
                    rankIndex = 0;
                } else {
                    rankIndex = 1;
                }

                if (battleType == 7) {
                    if (rankIndex == 1) {
                        load5manDespair();
                    } else {
                        load5man((byte) rankIndex);
                    }
                    if (Utils.clearKeyIsEnable()) {
                        return;
                    }
                } else {
                    // Below the box, a red 75 by 90 frame centred on the screen. Type 4 draws both
                    // rappers side by side from the box; with a partner, poses are moved toward
                    // the screen bottom less 8 when they would end above it.
                    top += 110;
                    int boxX = ((KCanvas.m_width - 75) >> 1);
                    drawAnimRec(Utils.getBackBufferGraphics(), boxX, top, 75, 90, 0xff0000);

                    AnimInstance pose = (AnimInstance) HeapManager.instance.get(getAnimConstant(rapper), (byte) 0, rankIndex);
                    int poseY = top + 90 - pose.getBottom();
                    if (battleType == 4) {
                        KUtils.updateElapsedMS();

                        AnimInstance partnerPose = (AnimInstance) HeapManager.instance.get(getAnimConstant(rapperPartner), (byte) 0, rankIndex);
                        int rapperY = top + 90 - pose.getBottom() + 1;
                        int partnerY = top + 90 - partnerPose.getBottom() + 1;
                        boxX += 10;
                        ((AnimInstance) HeapManager.instance.get(getAnimConstant(rapper), (byte) 0, rankIndex)).draw(boxX + 50, rapperY, false, false);
                        boxX -= 20;
                        ((AnimInstance) HeapManager.instance.get(getAnimConstant(rapperPartner), (byte) 0, rankIndex)).draw(boxX + 25, partnerY, false, false);

                    } else {
                        if (rapperPartner != 0) {
                            KUtils.updateElapsedMS();

                            AnimInstance partnerPose = (AnimInstance) HeapManager.instance.get(getAnimConstant(rapperPartner), (byte) 0, rankIndex);
                            int partnerY = poseY;
                            if (poseY + partnerPose.getBottom() < KCanvas.m_height - 8) {
                                partnerY = (KCanvas.m_height - 8 - partnerPose.getBottom());
                            }
                            if (poseY + pose.getBottom() < KCanvas.m_height - 8) {
                                poseY = (KCanvas.m_height - 8 - pose.getBottom());
                            }
                            partnerPose.draw(boxX + 50 + 10, partnerY, false, false);
                        }
                        if (rapperPartner != 0) {
                            ((AnimInstance) HeapManager.instance.get(getAnimConstant(rapper), (byte) 0, rankIndex)).draw(boxX + 25 - 10, poseY, false, false);
                        } else {
                            pose.draw(boxX + 37, poseY, false, false);
                        }

                    }

                    Utils.getBackBufferGraphics().setClip(0, 0, KCanvas.m_width, KCanvas.m_height);
                    KGraphics.setGraphics(previous);
                }
                Utils.setIndicator((byte) 4, (byte) 1);
                Utils.setIndicator((byte) 6, (byte) 2);
                Utils.loadingRefresh(100);
                break;
            }
            case 10: { // stats screen

                // Stats screen: reloads fonts, draws the title and a note pad built from the pad
                // image; frame then draws the numbers once.
                bStatsDisplayed = false;
                unloadFont();
                m_FontNotePad = (KRes) HeapManager.instance.get("fontCutScene.fpak", 0, false);
                m_FontIndicators = (KRes) HeapManager.instance.get("fontCutScene.fpak", 0xFFFFFF, false);
                Graphics g = Utils.getBackBufferGraphics();
                g.setColor(0);
                g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
                Image image = (Image) ((KRes) HeapManager.instance.get(28676, (byte) 1, 0)).ro_ref;

                // Rows start below the title; the pad's top is one more title gap below, and the
                // pad is 220 pixels wide and centred.
                byte y = (byte) ((Game.menu_position_y - Game.titleHeight) >> 1);
                short top = (short) (image.getHeight() + y);
                short padTop = (short) (top + y);
                byte extraRows = 0;
                short left = (short) ((Utils.BACK_BUFFER_WIDTH - 220) >> 1);
                m_notePad_stats_y = top;

                g.drawImage(image, (Utils.BACK_BUFFER_WIDTH - image.getWidth()) / 3, y, 0);

                // note pad: top border, full rows, remaining small rows, bottom border
                Image padImage = (Image) ((KRes) HeapManager.instance.get(12307, (byte) 1, 0)).ro_ref;
                KGraphics.setGraphics(g);
                // The top border is the 13-pixel strip at y 69 of the pad image, drawn flipped
                // upside down. The bottom border uses the same strip untransformed.
                KGraphics.drawRegion(padImage, 0, 69, 220, 13, Sprite.TRANS_MIRROR_ROT180, left, padTop);
                short rowY;
                // Fills the pad with 38 pixel rows while they end above y 300, then with as many
                // 13 pixel rows as fit. With padTop 60: rows from 73 to 225, rowY 263, two 13
                // pixel rows (276 and 289 are below 300, 302 is not), and the bottom strip at 287.
                for (rowY = (short) (padTop + 13); rowY + 38 < 300; rowY += 38) {
                    KGraphics.drawRegion(padImage, 0, 32, 220, 38, 0, left, rowY);
                }
                for (; rowY + (extraRows + 1) * 13 < 300; extraRows++) {
                }
                if (extraRows != 0) {
                    KGraphics.drawRegion(padImage, 0, 32, 220, extraRows * 13, 0, left, rowY);
                    rowY += extraRows * 13;
                }
                KGraphics.drawRegion(padImage, 0, 69, 220, 13, 0, left, (short) (rowY - 2));
                Utils.setIndicator((byte) 4, (byte) 1);
                Utils.setIndicator((byte) 6, (byte) 2);
                break;
            }
            case 11: { // advice flash card

                // Goal card: the take number or a bonus heading, the goal text with $p replaced by
                // the threshold, and a closing line, shown through a TextViewport by move and
                // frame.
                String lyrics = Utils.getWordsFrom( 126, fileBufferString );

                lyrics = Utils.replaceVariable( lyrics, "$p", String.valueOf( threshold ) );

	        	if (Game.m_instance.m_bonusMode)
                {
	        		strFlashCard = Utils.getWordsFrom( 147, fileBufferString );
	        	}
	        	else
                {
	        		strFlashCard = Utils.getWordsFrom( 317, fileBufferString )+Game.m_instance.getBattleNumber( battleTakeID );
	        	}
                
	        	strFlashCard += "\n" + lyrics + "\n" + "\n" + Utils.getWordsFrom( 140, fileBufferString );
                Utils.setIndicator( (byte) 4, (byte) 1, (KFont)m_FontWhite.ro_ref );
                Utils.setIndicator( (byte) 6, (byte) 2, (KFont)m_FontWhite.ro_ref );
                bFlashCardLoaded = false;
                break;
            }
        }
    }

    /**
     * Releases the battle images held in static fields, storing releaseRes's result back into each
     * field; frame in states 2 and 6 checks these fields before drawing.
     */
    public static void UnloadUselessStuff() {
        if (m_ballImage != null) {
            m_ballImage = KResource.releaseRes(m_ballImage.ro_hHandle);
        }
        if (m_ballImageSplash != null) {
            m_ballImageSplash = KResource.releaseRes(m_ballImageSplash.ro_hHandle);
        }
        if (m_targetArrow != null) {
            m_targetArrow = KResource.releaseRes(m_targetArrow.ro_hHandle);
        }
        if (m_greyArrow != null) {
            m_greyArrow = KResource.releaseRes(m_greyArrow.ro_hHandle);
        }
        if (m_XRed != null) {
            m_XRed = KResource.releaseRes(m_XRed.ro_hHandle);
        }
        if (m_target != null) {
            m_target = KResource.releaseRes(m_target.ro_hHandle);
        }
        if (m_greenPaf != null) {
            m_greenPaf = KResource.releaseRes(m_greenPaf.ro_hHandle);
        }
        if (m_meterImage != null) {
            m_meterImage = KResource.releaseRes(m_meterImage.ro_hHandle);
        }
        if (m_scoreDigitsImage != null) {
            m_scoreDigitsImage = KResource.releaseRes(m_scoreDigitsImage.ro_hHandle);
        }
        if (m_thresholdImage != null) {
            m_thresholdImage = KResource.releaseRes(m_thresholdImage.ro_hHandle);
        }
        if (m_holdMeterImage != null) {
            m_holdMeterImage = KResource.releaseRes(m_holdMeterImage.ro_hHandle);
        }
        if (m_holdMeterBorderImage != null) {
            m_holdMeterBorderImage = KResource.releaseRes(m_holdMeterBorderImage.ro_hHandle);
        }
        if(m_ledProgressBar != null) {
            m_ledProgressBar = KResource.releaseRes(m_ledProgressBar.ro_hHandle);
        }
        if( m_scratchImage != null ) {
            m_scratchImage = KResource.releaseRes(m_scratchImage.ro_hHandle);
        }
        if (m_bubbleImage != null) {
            m_bubbleImage = KResource.releaseRes(m_bubbleImage.ro_hHandle);
        }
        if (m_nextImage != null) {
            m_nextImage = KResource.releaseRes(m_nextImage.ro_hHandle);
        }
        if (m_tutoNextImg != null) {
            m_tutoNextImg = KResource.releaseRes(m_tutoNextImg.ro_hHandle);
        }
    }


  /**
   * Advances the battle by one tick in the current state and returns true when the battle is over:
   * after the stats screen, or when state 5 runs outside tutorial mode. setState does the entry
   * work; this method decides when to change state from input, time and full-refresh requests.
   */
  public final boolean move()
  {
    boolean bDone = false;

    // In the round, currentTime is the frame clock minus startTime; startNow moves startTime to
    // this tick after setState(3).
    if( m_state == 2 )
    {
    	if (startNow)
    	{
    		startNow = false;
    		startTime = KUtils.s_previousTime;
    	}
      currentTime = KUtils.s_previousTime - startTime;
    }

    switch(m_state)
    {

      // initialization of the battle
      case 0:
      {
        // A full refresh during initialisation goes back to the versus screen.
        if ( Utils.refresh == Utils.REFRESH_NEEDED_FULL )
        {
          Utils.refresh = Utils.REFRESH_NEEDED_PARTIAL;
          unloadFont();
          setState((byte)8);
          bIntroDrawn = false;
          break;
        }

        if(!bInitialized)
        {
          // Normal play draws the poses into the back buffer in reverse index order with a loading
          // step each; the tutorial draws the first pose and loads the lyrics.
          if(!bTutorialMode)
          {
            for(int i = characters[0].length - 1; i >= 0; i--)
            {
              battlePose[i] = (AnimInstance)HeapManager.instance.get(characters[0][i],(byte)0,
              getAnimEmo(characters[1][i]));
              slideBattlePose(null,0,i);
              if (!Utils.loadingRefresh(Utils.getLoadingPercent()+5))
              {
                return (false);
              }

              battlePose[i] = null;
            }
            KGraphics.setGraphics(null);
            if (!Utils.loadingRefresh(Utils.getLoadingPercent()+5))
            {
              return (false);
            }
          }
          else
          {
            battlePose[0] = (AnimInstance)HeapManager.instance.get(characters[0][0],(byte)0,
              getAnimEmo(characters[1][0]));
            slideBattlePose(null,0,0);
            battlePose[0] = null;
            loadRoundLyrics(para);
            Utils.loadingRefresh(100);
          }

          if (KCanvas.m_actionCode == 97 || !KCanvas.s_gameIsRunning)
          {
            Utils.clearKeyEnabled();
            return (false);
          }

          bInitialized = true;
          bIntroDrawn = false;
          break;
        }
        // Afterwards the tutorial goes to state 5 and normal play to the intro state 1.
        if(bTutorialMode && bIntroDrawn)
        {
          setState((byte)5);
          break;
        }
        if(bTutorialMode)
        {
          setState((byte)5);
        }
        else
        {
          unloadFont();
          setState((byte)1);
        }

        KCanvas.m_keyPressed  = 0;
      }
      break;


      // intro screen
      case 1:
      {
        // Key 64 (with no full refresh pending), or the tutorial's next action when
        // loadTutoPartEnable is set, leaves the intro.
        if((KCanvas.m_keyPressed == 64 &&
        Utils.refresh != Utils.REFRESH_NEEDED_FULL)||( loadTutoPartEnable &&
        Tutorial.instance!=null))
        {
        	if(KCanvas.m_keyPressed == 64 || Tutorial.instance.bActionNext)
        	{
        		bRoundLoaded       = false;
        		KCanvas.m_keyPressed         = 0;
        		characterCounter   = (byte)(characters[0].length-1);
        		if(!bTutorialMode)
        		{
        			// Takes 2, 7 and 19 outside extra mode show the flash card (state 4) and then
        			// the goal card; other takes go straight to the goal card (state 11). The
        			// tutorial goes to the countdown by setting m_state to 6 directly.
        			if(
        					((battleTakeID == 2) || (battleTakeID == 7) || (battleTakeID == 19))
        					&& !Game.m_instance.m_extraMode
        					)
        			{

        				setState((byte)4);
        			}
        			else
        			{
        				setState((byte)11);
        			}
        		}
        		else
        		{
        			waitingTime=System.currentTimeMillis();
        			m_state=6;
        		}
        	}
        }
        if ( Utils.refresh == Utils.REFRESH_NEEDED_FULL )
        {
          Utils.refresh = Utils.REFRESH_NEEDED_PARTIAL;
          setState((byte)8);
        }
      }
      break;

      // flash card (4) and goal (11) screens
      case 4 :
      case 11 :
      {
          // A full refresh on a card goes through setState(6), which reloads the scene; its
          // countdown tick then reopens the card from isInFlashCard or isInGoal.
          if ( Utils.refresh == Utils.REFRESH_NEEDED_FULL )
          {
            setState((byte)6);
            break;
          }
          if(m_state == 4)
          {
        	  isInFlashCard = true;
        	  isInGoal= false;
          }
          else
          {
        	  isInFlashCard = false;
        	  isInGoal= true;
          }
          // Builds the viewport on the first tick; frame draws it while bFlashCardDraw is set.
          if(!bFlashCardLoaded)
          {
        	  char [][] data ={strFlashCard.toCharArray()};

        	  tvpFlashCard = new TextViewport ((KFont)m_FontNotePad.ro_ref,
                                           null,
                                           null,
                                           (m_state == 4)?null:(KFont)m_FontNotePad.ro_ref,
                                           data,
                                           26, 24,
                                           KCanvas.m_width-52, 116,
                                           true, (byte)2,0,true);
        	  if(m_state == 4)
        	  {
        		// the first line of the flash card is drawn in bold
        		int firstLineEnd = strFlashCard.indexOf("\n");
        		// The flash card shows its first text line in bold, up to the first newline.
        		if(firstLineEnd>0)
        		{
        			tvpFlashCard.m_boldOffset = 0;
        			tvpFlashCard.m_boldLenght = firstLineEnd;
        		}
        	  }

              bFlashCardScrolled = true;
              bFlashCardDraw = true;

              bFlashCardLoaded = true;
          }
          else if(KCanvas.m_keyPressed ==  64)
          {
        	  // Key 64 scrolls the card down by 4 while it can scroll, at most once per drawn
        	  // frame since frame clears bFlashCardScrolled; when it cannot, the flash card leads
        	  // to the goal card and the goal card to the countdown.
        	  if(!bFlashCardScrolled&&tvpFlashCard.isTextScrollableDown())
        	  {
        		  tvpFlashCard.scrollTextDown(4);
        		  bFlashCardScrolled =true;
                  bFlashCardDraw = true;
        	  }else
        	  {
        		  if(m_state == 4)
            	  {
        			  isInGoal= true;
        	    	  isInFlashCard = false;
            		  setState((byte)11);
            		  m_tutoNextImg = KResource.releaseRes(m_tutoNextImg.ro_hHandle);
            	  }
        		  else
        		  {
        			  tvpFlashCard=null;
        			  Utils.initTextRendering(( KFont ) m_FontNotePad.ro_ref);
                      waitingTime=System.currentTimeMillis();
                      refreshClearBits();
                      isInGoal= false;
                      // The countdown is entered directly, not through setState(6), so nothing is
                      // reloaded; moving bit 1048576 out of slot 1 makes frame redraw the
                      // indicators.
                      m_state = 6;
                      Utils.setIndicator((byte)0,(byte)1);
                      refreshDone((byte)4,1048576);
        		  }
        	  }
          }
          KCanvas.m_keyPressed = 0;
        break;
      }

      // tutorial
      case 5:
      {
        // Tutorial: key 64 while the tutorial does not hold the battle. At tutor steps 61, 5, 22
        // and 42 the first press clears bFiveActivated and later presses do nothing; otherwise the
        // tutorial's line and paragraph are taken over.
        if(!Tutorial.instance.bHoldBattle && KCanvas.m_keyPressed == 64)
        {
        	  if((Tutorial.instance.getTutor()==61
        		  || Tutorial.instance.getTutor()==5
        		  || Tutorial.instance.getTutor()==22
        	  || Tutorial.instance.getTutor()==42)&&bFiveActivated)
        	  {
        	      bFiveActivated = false;
        	  }
        	  else if
        	  (Tutorial.instance.getTutor()==61
        	  || Tutorial.instance.getTutor()==5
        	  || Tutorial.instance.getTutor()==22
        	  || Tutorial.instance.getTutor()==42)
        	  {
        	      break;
        	  }

        	  {
        		this.line = Tutorial.instance.line;
        		para = Tutorial.instance.para;

        		refreshClearBits();

        		Utils.setIndicator((byte)0,(byte)1);
          	    Utils.drawIndicatorBG(KGraphics.getGraphics());
          		Utils.drawIndicators((KFont)this.m_FontIndicators.ro_ref);

        		if(Tutorial.instance.isTestingOffenseLine())
        		{
        		   // An offense test plays a mode 1 turn through setState(3), which increments the
        		   // tutorial's line; for a started tutorial, line is stepped back first so the
        		   // same line plays.
        		   mode = 1;
        		   unloadFont();
        		   loadFont();
        		   setState((byte)3);
        		   if(Utils.clearKeyIsEnable())
        		   {
        		      return (false);
        		   }
        		   tutorialFoldNotePad = false;
        		}
        		else
        		{
        			tutorialFoldNotePad = true;
        			if(Tutorial.instance.isTestingDefenseLine())
        			{
        				mode = 2;
        			}
        			if(Tutorial.instance.bTutorialStarted)
        			{
    					this.line--;
    					   unloadFont();
    	        		   loadFont();
    	        		   setState((byte)3);
    	        		   if(Utils.clearKeyIsEnable())
    	        		   {
    	        		      return (false);
    	        		   }
        			}
        			else
        			{
        				unloadFont();
        	            setState((byte)1);
        			}
        		}
        	  }
        }
        else
        {
          // Without a key the tutorial loads its next step; outside tutorial mode the battle ends,
          // and a paragraph change from the tutorial reloads the lyrics with the mode from
          // paragraph parity (even gives 2).
          Tutorial.instance.loadNext(( KFont ) m_FontNotePad.ro_ref);

          if(!bTutorialMode)
          {
        	  KCanvas.m_keyPressed        = 0;
              bDone = true;
          }
          else if(Tutorial.instance.bRefresh && (para!=Tutorial.instance.para))
          {
        	  para = Tutorial.instance.para;

              Utils.loadingIni(16);

              if(!Utils.loadingRefresh(33))
              {
                return false;
              }


        	loadRoundLyrics(Tutorial.instance.para);

        	if(!Utils.loadingRefresh(66))
            {
              return false;
            }
        	if (para%2==0)mode = 2;
        	else          mode = 1;

        	if(!Utils.loadingRefresh(100))
            {
              return false;
            }

        	Utils.setIndicator((byte)4,(byte)1);
        	Utils.drawIndicatorBG(KGraphics.getGraphics());
    		Utils.drawIndicators((KFont)this.m_FontIndicators.ro_ref);
          }
          else if(Tutorial.instance.getTutor()==99)
          {
            // Tutor step 99 switches the indicators.
            Utils.setIndicator((byte)10,(byte)0);
            Utils.drawIndicatorBG(KGraphics.getGraphics());
      		Utils.drawIndicators((KFont)this.m_FontIndicators.ro_ref);
          }
        }
        KCanvas.m_keyPressed  = 0;
      }
      break;


      // countdown before the round starts
      case 6:
      {
        // Input during the countdown is discarded.
        if(KCanvas.m_actionCode != 0 ||KCanvas.m_keyPressed != 0)
        {
          KCanvas.m_keyPressed         = 0;
          KCanvas.m_actionCode         = 0;
        }

        refreshClearBits();

        // Reopened cards come first; otherwise the round starts after 3 beats. At 666 ms per beat
        // that is 1998 ms, and 700 ms in shows 3 - 700 / 666 = "2".
        if(isInFlashCard)
        {
        	setState((byte)4);
        }
        else if(isInGoal)
        {
        	setState((byte)11);
        }
        else
        {
	        if(System.currentTimeMillis() - waitingTime > 3*currentTempo)
	        {
	          startTime = KUtils.s_previousTime;
	          setState((byte)2);
	        }
	        else
	        {
	          display_waiting_time = String.valueOf(3L-(System.currentTimeMillis() - waitingTime)/currentTempo);
	        }
        }
      }
      break;


      case 3:
      {
        // Tutorial resume: after frame has drawn state 3 and raised bStateResume, move goes
        // through state 6.
        if(bStateResume)
        {
          unloadFont();
          setState((byte)6);
        }
      }
      break;


	  // round in progress
	  case 2:
      {

          // A full refresh mid-round scores a given answer first and goes to results when it was
          // the last line of the last paragraph; otherwise it restarts the turn through the
          // countdown.
          if ( Utils.refresh == Utils.REFRESH_NEEDED_FULL )
          {
            if ( bAnswerGiven )
            {

            	lineScoreDisplayed = false;
              refreshScore();
              flushBattlePoses();

              if ( (para == getMaxPara()) && (this.line == 3) )
              {
                refreshClearBits();
                setState((byte)9);
                break;
              }
            }

            refreshClearBits();
            setState((byte)6);
            break;
          }

        // position of the ball along the beats of the current line
        long time         = currentTime;
        // Locates the ball: beat is the 1-based beat in the loop (wrapping at 16) and tim the time
        // into it. The walk steps beat - 1 times from the first '*', taking the nearer of the next
        // '*' and the next '~'; landing on '~' means a half-speed hold, and the segment start
        // moves one character back.
        byte lineIndex = line;
        int  tempo        = currentTempo;
        int beat       = (int)(time / tempo);
        int tim        = (int)(time % tempo);

        if(beat>=16)
        {
          beat  %= 16;
        }
        beat+=1;

        int i              = 0;
        int nBeatPlace       = Utils.charIndexOf(charBeats[lineIndex],'*',0,charBeatsLength[lineIndex]);
        int nSpecialCharPlace;
        while(++i < beat)
        {
          nSpecialCharPlace = Utils.charIndexOf(charBeats[lineIndex],'~',nBeatPlace + 1,charBeatsLength[lineIndex] - nBeatPlace - 1);
          nBeatPlace        = Utils.charIndexOf(charBeats[lineIndex],'*',nBeatPlace + 1,charBeatsLength[lineIndex] - nBeatPlace - 1);
          
          if(((nSpecialCharPlace < nBeatPlace) && (nSpecialCharPlace != -1)) || ((nBeatPlace == -1) && (nSpecialCharPlace != -1)))
          {
        	  nBeatPlace = nSpecialCharPlace;
          }
        }

        boolean hold = false;
        if( charBeats[lineIndex][nBeatPlace] == '~')
        {
          nBeatPlace--;
          hold      =   true;
        }

        // nSpecialCharPlace is the next beat mark after the segment start, or the start itself at
        // the last mark.
        i = Utils.charIndexOf(charBeats[lineIndex],'*',nBeatPlace + 1,charBeatsLength[lineIndex] - nBeatPlace - 1);
        if (i == -1)
        {
          nSpecialCharPlace = nBeatPlace;
        }
        else
        {
          nSpecialCharPlace = i;
        }

        i = Utils.charIndexOf(charBeats[lineIndex],'~',nBeatPlace,charBeatsLength[lineIndex] - nBeatPlace);
        boolean bBallHold = (i != -1) && (i < nSpecialCharPlace);
        if(bBallHold)
        {
          // Half-speed interpolation: for a segment of 6 chars, tim 250 and tempo 500, the ball
          // moves 6*12500/50000 = 1 char past nBeatPlace.
          currentPos = ((nSpecialCharPlace-nBeatPlace) * (tim * 50)/(tempo *100)) + nBeatPlace;
              // On the second half of a held beat the ball starts half the segment further on.
              if(hold)
              {
                currentPos += ((nSpecialCharPlace - nBeatPlace) * 50)/100;
              }
        }
        else
        {
          // Normal speed: for 6 chars, tim 250 and tempo 500, the ball sits 3 chars past
          // nBeatPlace.
          currentPos = ((nSpecialCharPlace-nBeatPlace) * tim / tempo) + nBeatPlace;
        }

        m_lastKeyPressed = KCanvas.m_keyPressed;

        // Finds the display row holding the ball: array[2k+1] is the start of row k+1. With rows
        // [3, 0,20, 21,15, 37,10] and currentPos 25, 25 >= 21 moves to slot 3 and 25 < 37 stops,
        // so scrollPos is 3.
        int lastScrollPos = scrollPos;
        i             = currentPos;
        int[] array       = m_LinesDisplayArray[line];
        int count         = 1;
        scrollPos         = 1;
          while(count < array[0])
          {
            if(i>=  array[(count<<1)+1])
            {
              scrollPos += 2;
              ++count;
            }
            else
            {
              count=array[0];
            }
          }
         // pulsing color of the flashing target
         int r = (int)(currentTime * 270)/1000%360;
         // Pulsing flash colour: the angle advances 270 degrees per second. For a cos result c,
         // nLight = (((100 * c) >> 14) + 100) >> 1, averaged with an identical second term, then
         // the channels are offset and capped at 255. With c = 0: nLight 50, giving red 52, green
         // 48 + 57 = 105 and blue 17 + 186 = 203.
         int r2 = (int)(currentTime * 270)/1000%360;
         i = KMath.cos(r);
         int nLight = (100 * i)>>14;
         nLight     = (nLight + 100)>>1;

         i = KMath.cos(r2);
         nLight     += (((100 * i)>>14) + 100)>>1;
         nLight     >>= 1;

         int nBlue= (nLight * 96)/100;
         int nYellow  = (nLight * 35)/100;
         nLight     = (nLight * 100)/100;
         nLight += 2;
         nBlue += 57;
         nYellow += 186;
         if(nLight > 255)
         {
           nLight = 255;
         }

         if(nBlue > 255)
         {
           nBlue = 255;
         }

         if(nYellow > 255)
         {
           nYellow = 255;
         }

         m_ColorsSettings[COLOR_FLASH_TARGET] = (nLight<<16) + (nBlue<<8) + nYellow;

         // A new display row cancels the splash from the previous one.
         if (lastScrollPos != scrollPos)
         {
           displayDelayTime = -1;
         }

         // End of the line loop: an unanswered press counts as a miss; then the line is scored and
         // the next turn set up (state 3), or in the tutorial the event is judged and state 7
         // shown.
         if ( loopLapseTime <= currentTime )
         {
           currentTime = -1;

           if ( (KCanvas.m_keyPressed != 0) && (!lineScoreDisplayed) )
           {
             accuracy = 0;
             lastHitSucceed = false;
           }

           lineScoreDisplayed = false;

           if(bTutorialMode)
           {
        	   // Offense tests pass only with a word worth 3; defense tests need at least two
        	   // correct taps.
        	   if( Tutorial.instance.isTestingOffenseLine() ||  Tutorial.instance.isTestingLeaderLine2())
        	    {
        		   if(accuracy==0)
        		   {
        			   Tutorial.instance.setEventUnsuccessful(true);
        		   }
        		   else if(getWordValue(line,wordSelected,false)!=3)
        		   {
        			   Tutorial.instance.setEventUnsuccessful(false);
        		   }
        		   else
        		   {
        			   Tutorial.instance.setEventSuccessful();
        		   }
        	    }
        	   else if( Tutorial.instance.isTestingDefenseLine())
        	    {
        		   if(tapsSucceed<2)
        		   {
                       Tutorial.instance.setEventUnsuccessful(true);
        		   }else
        		   {
               	       Tutorial.instance.setEventSuccessful();
        		   }
        	    }
        	   setState((byte)7);
           }
           else
           {
             refreshScore();
             flushBattlePoses();

             // Outside the tutorial the song is stopped, its player dropped and reloaded, and
             // restarted from the top for the next line.
             if(RBSound.instance != null && !bTutorialMode)
             {
               RBSound.instance.Stop();
               RBSound.instance.Stop();
               RBSound.instance.s_playerSong = null;
               System.gc();
               loadSong();
               RBSound.instance.soundOff = !Game.m_instance.m_sound;
               RBSound.instance.restartSong(currentTempo);
             }

             setState((byte)3);

             if(Utils.clearKeyIsEnable())
             {
               return (false);
             }
           }
           break;
         }

         // Battle over after the last paragraph: the song stops and the results follow.
         if(!m_battleRunning)
         {
        	 KCanvas.m_keyPressed = 0;
        	 if(RBSound.instance!=null)RBSound.instance.Stop();
        	 setState((byte)9);
         }

         if(mode == 1)
         {
            if(line == 0)
            {
              // Leader line: while a tap run lies ahead, taps are judged; after the last run, or
              // when there is none, the line becomes a hold of the big key.
              if ( (-1 == getNextTap(currentPos)) || bNoTap)
              {
                if(bTutorialMode)
                {
                	// Tutorial leader test 1 ends here and passes when a tap succeeded.
                	if( Tutorial.instance.isTestingLeaderLine1())
                	 {
                		   if(tapsSucceed==0)
                		   {
                              Tutorial.instance.setEventUnsuccessful(true);
                		   }else
                		   {
                               Tutorial.instance.setEventSuccessful();
                		   }
                		   setState((byte)5);
                		   break;
                	 }
                }

                // The hold window opens 250 ms after the second beat; keySlideEndTime starts the
                // arrow slide toward the same moment.
                if ((holdStartTime == -1) && (currentTime >= 2*currentTempo) )
                {
                  holdStartTime = currentTime + 250;
                  keySlideEndTime    = currentTime + 250;
                }

                if ((KCanvas.m_keyPressed != 0) && (holdBeginTime == -1) && (currentTime >= 2 * currentTempo) )
                {
                  // A press of the big key sets holdBeginTime, and nPercentMax shows how late it
                  // came: a window of 2000 to 9000 with the press at 3400 gives 100 - 20 = 80.
                  nLight = getBigKey();
                  holdButton = checkKeyValue(KCanvas.m_keyPressed,nLight);

                  if (holdButton)
                  {
                    holdBeginTime = currentTime;
                    keyBeingHold = KCanvas.m_keyPressed;
                  }

                  nPercentMax = 100 - (int)((100 * (holdBeginTime - holdStartTime))/(holdEndTime - holdStartTime));

                  if (nPercentMax > 100)
                  {
                    nPercentMax = 100;
                  }
                }
                else if ((holdBeginTime != -1) && ((KCanvas.m_keyPressed == 0) || (KCanvas.m_keyPressed != keyBeingHold)) && (holdFinishTime == -1) && (currentTime >= 2*currentTempo))
                {
                  // Releasing or switching keys ends the hold; the judgement is whether the ball
                  // is on the target, and the splash goes at the ball.
                  holdFinishTime = currentTime;
                  keyBeingHold = 0;
                  lastHitSucceed = isOnTarget(currentPos,line);
                  displayDelayTime    = currentTime + 1000;
                  displayX            = ballX;
                  displayY            = ballY;
                  holdButton          = false;
                  bAnswerGiven        = true;

              	  if( bTutorialMode && Tutorial.instance.isTestingLeaderLine2())
              	  {
              		if(lastHitSucceed)
              		{
              		   Tutorial.instance.setEventSuccessful();
              		}
              		else
              		{
              		    Tutorial.instance.setEventUnsuccessful(false);
              		}
              		setState((byte)7);
              	  }

                }
                else if(holdButton)
                {
                  // Circle fill: the elapsed share of the window minus the part missed before
                  // pressing. At 5500 in the 2000 to 9000 window with nPercentMax 80, 50 - 20 =
                  // 30.
                  nPercent = (int)((100 * (currentTime - holdStartTime)) / (holdEndTime - holdStartTime));
                  nPercent -= (100 - nPercentMax);
                }
              }
              else
              {
                if ( isOnTap(currentPos,line) &&
                     (KCanvas.m_keyPressed != 0) &&
                     (currentTime%currentTempo > currentTempo/10) &&
                     ((KCanvas.m_keyPressed == 8) ||
                      (KCanvas.m_keyPressed == 16) ||
                      (KCanvas.m_keyPressed == 2) ||
                      (KCanvas.m_keyPressed == 4)) &&
                     (true == disableKey(getCurrentTap(currentPos)))
                   )
                {
                  // Taps on a tap run are ignored in the first tenth of a beat, and disableKey
                  // clears the run's enable flag so one press per run is judged.
                  lastHitSucceed = checkKeyValue(KCanvas.m_keyPressed, getCurrentTap(currentPos));
                  displayDelayTime    = 1000 + currentTime;
                  displayX            = ballX;
                  displayY            = ballY;

                  if (lastHitSucceed)
                  {
                    tapsSucceed++;
                  }
                  else if (bTutorialMode && Tutorial.instance.isTestingLeaderLine1())
                  {
                    Tutorial.instance.setEventUnsuccessful(true);
                    setState((byte)5);
                  }
                }
                KCanvas.m_keyPressed = 0;
              }
            }
            else
            {
              // Word lines: percent of the way to holdEndTime. The hold window opens at 15
              // percent, and the score pullback grows with it up to 8: 50 percent gives (50 << 3)
              // / 100 = 4.
              int percent = (int)(100 * currentTime / holdEndTime);

              if(percent >= 15)
              {
                if(holdStartTime == -1)
                {
                  holdStartTime = currentTime;
                }
              }

              if(pullback < (percent <<3)/100)
              {
                pullback = (percent <<3)/100;

                if(pullback > 8)
                {
                  pullback = 8;
                }
                bPullingBack =   true;
              }

              // keys that must not be taken into account for the current word
              if ( (KCanvas.m_keyPressed != 0) &&
                   (battleType != 2) &&
                   (battleType != 3) &&
                   (battleType != 6) &&
                   (KCanvas.m_keyPressed  == 2 ||  
                    KCanvas.m_keyPressed  == 4 ||
                    KCanvas.m_keyPressed  == 8 ||
                    KCanvas.m_keyPressed  == 16)
                 )
              {
                byte currentLine = line;
                short nKeyPressed  = KCanvas.m_keyPressed;

                // Decides whether the pressed word key is dropped (bLocked false clears it). Type
                // 1: with a streak of 2 any word worth 1 is dropped, with a streak of 1 the first
                // word worth 1 in key order 2, 8, 4, 16. Co-op types: past coop1stWordPercent the
                // first word worth 1 in slot order is dropped, past coop2ndWordPercent the first
                // two, matching the greyed slots in writeWordsBank. Types 2, 3 and 6 skip this.
                boolean bLocked = true;

                if (battleType == 1)
                {
                  if(wordStreak == 2)
                  {
                    if(1 == getWordValue(currentLine,nKeyPressed,false))
                    {
                      bLocked = false;
                    }
                  }
                  else if(wordStreak == 1)
                  {
                    int nWord;

                    if (1 == getWordValue(currentLine,(short)2,false))
                    {
                      nWord = 2;
                    }
                    else if (1 == getWordValue(currentLine,(short)8,false))
                    {
                      nWord = 8;
                    }
                    else if (1 == getWordValue(currentLine,(short)4,false))
                    {
                      nWord = 4;
                    }
                    else if (1 == getWordValue(currentLine,(short)16,false))
                    {
                      nWord = 16;
                    }
                    else
                    {
                      nWord = 0;
                    }

                    if (nKeyPressed == nWord)
                    {
                      bLocked = false;
                    }
                  }
                }
                else
                {
                  if(!holdButton)
                  {
                    int nHold        = 0;
                    if (( 100 * (currentTime - holdStartTime)) / (holdEndTime - holdStartTime) >
                        coop2ndWordPercent)
                    {
                      nHold = 2;
                    }
                    else if(( 100 * (currentTime - holdStartTime)) / (holdEndTime - holdStartTime) >
                            coop1stWordPercent)
                    {
                      nHold = 1;
                    }

                    int keyCounter = 0;

                    for(i=0;nKeyPressed!=keys[i];i++)
                    {
                      if(1 == getWordValue(currentLine,keys[i],true))
                      {
                        keyCounter++;
                      }
                    }

                    if((keyCounter<nHold) && (1 == getWordValue(currentLine,keys[i],true)))
                    {
                      bLocked =   false;
                    }
                  }
                }

                if(!bLocked)
                {
                  KCanvas.m_keyPressed         = 0;
                }
              }

              if ( ((KCanvas.m_keyPressed == 2) ||
                    (KCanvas.m_keyPressed == 4) ||
                    (KCanvas.m_keyPressed == 8) ||
                    (KCanvas.m_keyPressed == 16))&&
                    (holdBeginTime == -1) && (!lineScoreDisplayed) )
              {
            	  // A word key pressed before a hold starts selects the word; before 15 percent
            	  // holdBeginTime is set to 0 as a marker that becomes the real start when the
            	  // window opens.
            	  if(!holdButton)
                  {
                    wordSelected       = KCanvas.m_keyPressed;
                    m_lastKeyPressed   = KCanvas.m_keyPressed;
                  }
                holdButton          = true;
                keyBeingHold        = KCanvas.m_keyPressed;

                if (percent >= 15)
                {
                  holdBeginTime    = currentTime;
                  nPercentMax         = 100 - (int)((100 * (holdBeginTime - holdStartTime))/(holdEndTime - holdStartTime));
                  if (nPercentMax > 100)
                  {
                    nPercentMax = 100;
                  }
                  nPercent = 0;
                }
                else
                {
                  holdBeginTime = 0;
                }
              }
              else if
              ((KCanvas.m_keyPressed   == 0 || KCanvas.m_keyPressed != keyBeingHold ) &&
                   (holdBeginTime  != -1 ) &&
                   (holdFinishTime ==  -1 ) )
              {
                // Release: inside the target span the word is judged (value 3 gives 8 points,
                // value 2 gives 6, lower values a miss) and isOnTarget sets accuracy; outside it
                // the selection is undone and the bonus rolled back.
                holdFinishTime = currentTime;
                keyBeingHold = 0;

                if (leftTarget <= currentPos && rightTarget > currentPos)
                {
                	displayAnswer = true;
                  nLight = getWordValue(line,wordSelected,false);

                  if(2<=nLight)
                  {
                    lastHitSucceed = true;

                    if (nLight == 3)
                    {
                      word = 8;
                    }
                    else if (nLight == 2)
                    {
                      word = 6;
                    }
                  }
                  else
                  {
                    lastHitSucceed = false;
                    word    = 0;
                  }

                  isOnTarget(currentPos,line);

                  holdButton          = false;
                  displayDelayTime    = 1000 + currentTime;
                  displayX            = ballX;
                  displayY            = ballY;
                }
                else
                {
                  holdBeginTime  = -1;
                  holdFinishTime = -1;
                  wordSelected        = 0;
                  holdButton          = false;
                  tmpBonus      = bonus;
                  nPercent               = 0;
                }
              }
              else if(holdButton)
              {
                // While held the circle fills; a press made before the window began starts on the
                // tick the window opens, with nPercentMax 100.
                if (percent >= 15)
                {
                  if (holdBeginTime == 0)
                  {
                    holdBeginTime    = currentTime;
                    nPercentMax         = 100 - (int)((100 * (holdBeginTime - holdStartTime))/(holdEndTime - holdStartTime));

                    if (nPercentMax > 100)
                    {
                      nPercentMax = 100;
                    }
                    nPercent = 0;
                  }

                  nPercent = (int)((100 * (currentTime - holdStartTime)) / (holdEndTime - holdStartTime));
                  nPercent -= (100 - nPercentMax);
                }
              }
            }
         }
         else if(mode == 2)
         {
           if ((isOnTap(currentPos,line)) &&
               (KCanvas.m_keyPressed != 0) &&
               (currentTime%currentTempo > currentTempo/25) &&
               ((KCanvas.m_keyPressed == 8) ||
                (KCanvas.m_keyPressed == 16) ||
                (KCanvas.m_keyPressed == 2) ||
                (KCanvas.m_keyPressed == 4)
               )
              )
           {
             // Mode 2: a tap key on a tap run after the first 25th of a beat is judged once per
             // run; keys off a run are dropped.
             nLight = getCurrentTap(currentPos);

             if(true == disableKey(nLight))
             {
               lastHitSucceed = checkKeyValue(KCanvas.m_keyPressed, nLight);
               displayDelayTime    = 1000 + currentTime;
               displayX            = ballX;
               displayY            = ballY;

               if (lastHitSucceed)
               {
                 tapsSucceed++;
               }
             }
           }
           else
           {
        	   KCanvas.m_keyPressed = 0;
           }
         }

        // Prepares poses for a paragraph change.
        loadUpdatedPoses();
      }
      break;

      case 7:
      {
        if(bStateTutorial)
        {
          unloadFont();
          setState((byte)5);
        }
      }
      break;

      case 8:
      {
        if(bIntroDrawn)
        {
          setState((byte)0);
        }
      }
      break;

      // battle cleared
      case 9:
      {
        // Results: a full refresh redraws the screen, and key 64 goes to the stats.
        if ( Utils.refresh == Utils.REFRESH_NEEDED_FULL )
        {
          setState((byte)9);
          Utils.refresh = Utils.REFRESH_NEEDED_PARTIAL;
          m_FontNotePad = (KRes)HeapManager.instance.get("fontCutScene.fpak",16777215,false);
        }
        if(KCanvas.m_keyPressed == 64)
        {
          KCanvas.m_keyPressed = 0;
          setState((byte)10);
        }
      }
      break;

      case 10:
      {
        // Stats: key 64 frees the round resources and ends the battle.
        if ( Utils.refresh == Utils.REFRESH_NEEDED_FULL )
        {
          setState((byte)10);
          Utils.refresh = Utils.REFRESH_NEEDED_PARTIAL;
          break;
        }
        if(KCanvas.m_keyPressed == 64)
        {
          KCanvas.m_keyPressed = 0;
          unloadFile();
          bDone = true;
        }
      }
      break;

      default:
      break;
    }
    return  bDone;
  }


	/**
	 * Draws the current state to the screen. States 2 and 6 redraw incrementally from the back
	 * buffer using the refresh bits; the other states show back-buffer copies, cards, tutorial
	 * overlays or indicators. While a loading screen is active, it alone is drawn.
	 */
	public final void frame()
	{
		Graphics g;

		// Stop frame from doing anything while in load screen
		g = KGraphics.getGraphics();
		if (Utils.loadingIsActive())
		{
			Utils.loadingDraw(g);
			return;
		}

		boolean drawTargetText = true;

		switch (m_state)
			{
			case 0:
				// First frame of state 0: the tutorial draws its start and the battle scene;
				// bIntroDrawn tells move the draw happened.
				if (!bIntroDrawn)
				{
					if (bTutorialMode)
					{
						mode = 1;
						Tutorial.instance.startTutorial(g);
						reloadBattle(g);
						DrawSmallBBOnScreen();
						Utils.drawIndicatorBG(g);
						Utils.drawIndicators(null);
					}
					bIntroDrawn = true;
					Game.loadInstrEnd = true;
				}
				return;
			case 1:
				// Intro: the indicators over the back buffer left by loading.
				Utils.drawIndicatorBG(g);
				Utils.drawIndicators(null);
				return;
			case 2:
			case 6:
				{
				// rhythmic union
				boolean initOKJoe = (m_ballImage != null);
				// Round frames wait until the battle images exist; after a release or an
				// interrupted load, frame returns until loading refills them.
				initOKJoe = initOKJoe && m_ballImageSplash != null;
				initOKJoe = initOKJoe && m_targetArrow != null;
				initOKJoe = initOKJoe && m_greyArrow != null;
				initOKJoe = initOKJoe && m_XRed != null;
				initOKJoe = initOKJoe && m_target != null;
				initOKJoe = initOKJoe && m_greenPaf != null;
				initOKJoe = initOKJoe && m_meterImage != null;
				initOKJoe = initOKJoe && m_scoreDigitsImage != null;
				initOKJoe = initOKJoe && m_thresholdImage != null;
				initOKJoe = initOKJoe && m_holdMeterImage != null;
				initOKJoe = initOKJoe && m_holdMeterBorderImage != null;
				initOKJoe = initOKJoe && m_ledProgressBar != null;
				initOKJoe = initOKJoe && m_scratchImage != null;
				initOKJoe = initOKJoe && m_nextImage != null;
				if (initOKJoe)
				{
					if (m_tutoNextImg == null)
						m_tutoNextImg = KResource.load((short)10240, 1);
					// if this is a battle with active emitters, load the bubble
					if ((battleType == 3 || battleType == 2 ||
					     battleType == 5 || battleType == 6 ||
					     (battleType == 1 && opponent != 0))
						&& m_bubbleImage == null)
					{
						m_bubbleImage = KResource.load((short)12291, 1);
					}
				}
				if (!initOKJoe)
					return;

				Utils.rightSoftKeyDisabled = false;
				if (m_FontWhite != null)
				{
					Utils.setIndicator((byte)6, (byte)2, (KFont) m_FontWhite.ro_ref); // bb only
				}

				// A pending full refresh shows the back buffer above the indicator strip and
				// stops.
				if (Utils.refresh == Utils.REFRESH_NEEDED_FULL)
				{
					KGraphics.getGraphics().setClip(0, 0, KCanvas.m_width, KCanvas.m_height - 8);
					Utils.drawBackbuffer(KGraphics.getGraphics());
					return;
				}
				// if the round has been loaded and this is the first frame after.
				if (!bRoundLoaded)
				{
					// set the round loaded flag
					bRoundLoaded = true;
					// First frame after a load: copy the lower scene and the meter once.
					DrawSmallBBOnScreen();
					drawCrowdMeter(g, score, bonus, threshold);
					Utils.drawIndicatorBG(g);
					Utils.drawIndicators(null);
				}

				// draw poses
				drawUpdatedPoses(g);

				// Draw bubble.
				drawBubble(g);

				// draw the note pad only when needed
				if (!isRefreshDone((byte)0, Integer.MIN_VALUE))
				{
					// Full note pad restore when its bit is not in slot 0, as after
					// refreshClearBits or a line change in mode 2.
					drawNotePadRegion(g, Integer.MIN_VALUE);
					if ((mode != 2 && !bTutorialMode) || (bTutorialMode && tutorialFoldNotePad))
					{//mode 2 adjusts itself later
						refreshDone((byte)1, 64);
					}
					refreshDone((byte)0, Integer.MIN_VALUE);
				}

				// With the answer showing in mode 2, or on a non-zero line in mode 1, the target
				// text is suppressed and the answer is marked as given.
				if (displayAnswer && mode == 2
					|| mode == 1 && line != 0 && displayAnswer)
				{
					// With the answer on screen the target text is hidden; this is also where
					// bAnswerGiven becomes true for the line.
					drawTargetText = false;
					bAnswerGiven = true;
				}

				if (m_state != 6)
				{
					// Range value for ball
					int newW = 10, w = 10;
					// Erases the previous ball by restoring 10 by 10 pixels, trimmed at the right
					// edge: ballX 235 on a 240 pixel back buffer gives width 5.
					if ((ballX + 10) > Utils.BACK_BUFFER_WIDTH)
					{
						// re-calc
						newW = w - (ballX + w - Utils.BACK_BUFFER_WIDTH);
					}
					Utils.drawBackbufferRegion(g, ballX, ballY, newW, 10, ballX, ballY);
				}

				if (lineSwitchPercent == 0 && displaySplashHit && displayDelayTime == (currentTime + 1000L) && !isRefreshDone((byte)0, 4096))
				{
					drawNotePadRegion(KGraphics.getGraphics(), 4096);
					refreshDone((byte)0, 4096);
					bRewriteLineAfterSplash = true;
				}

				// DRAW NOTE PAD
				writeLine(g, line, scrollPos, drawTargetText);
				// Draws the lyric rows, targets and tap marks, then marks the text as drawn in
				// slot 1.
				refreshDone((byte)1, 128);

				if (lineSwitchPercent > 0 && !bRefreshedTopBattle)
                {
                    // Clear top battle
                    bRefreshedTopBattle = true;
                    Utils.drawBackbufferRegion(g, 0, 0, 26, 24, 0, 0);
                }
                else
                    bRefreshedTopBattle = false;

                if (m_state != 6)
                {
                    // Draw ball and text
                    drawBall(g, currentTime, line, currentTempo, currentPos);
                }

				if (lineSwitchPercent <= 0)
				{
					//Tapping
					if (displayDelayTime >= currentTime)
					{
						displaySplashHit = true;
						// The word got hit
						if (lastHitSucceed)
						{
							if (bTutorialMode)
							{
								if (Tutorial.instance.isTestingOffenseLine())
								{
									// Tutorial offense tests show a word worth 2 like a word worth
									// 1.
									byte wordValue = getWordValue(line, wordSelected, false);

									if (wordValue == 2)
										wordValue = 1;

									if (1 == wordValue)
										drawAsset(g, (byte)9, displayX, displayY, 0);
									else
										drawAsset(g, (byte)8, displayX, displayY, 0);
								}
								else
									drawAsset(g, (byte)8, displayX, displayY, 0);

							}
							else
								drawAsset(g, (byte)8, displayX, displayY, 0);

							refreshDone((byte)1, 4096);

							// draw the meter only when the number of successful taps changed
							if (isLeaderLine())
							{
								// The multiplier on the meter is redrawn when the tap count
								// changes.
								if (tapsSucceed > 0 && tapsSucceed != tapsMem)
								{
									tapsMem = tapsSucceed;
								    setCrowdMeterColor((byte)2, bonus, score);
		                            drawCrowdMeter(g, score, bonus, threshold);
								}
							}
						}
						// The ball was dropped, load the miss!
						else
						{
							if((mode == 1) && (holdFinishTime != -1) && (line != 0))
							{
								drawAsset(g, (byte)9, displayX, displayY, 0);
								refreshDone((byte)1, 4096);

								if (pullback != 8)
								{
									pullback = 8;
									drawCrowdMeter(g, score - pullback, bonus, threshold);
								}
							}
							else
							{
								drawAsset(g, (byte)10, displayX, displayY, 0);
								refreshDone((byte)1, 4096);
							}
						}
						// update the meter
						// as you hold it it scores higher
						if ((isLeaderLine())
							&& (Math.abs(holdEndTime - currentTime) < currentTempo)
							&& currentColorSet != 1)
						{
						    setCrowdMeterColor((byte)1, bonus, score);

							// Near the end of the hold window on the leader line, the bonus
							// becomes tmpBonus + (taps + 1) * nPercent * 25 / 100, capped at 100:
							// 2 taps at 80 percent add 60. After the window ends, nPercent is
							// taken as nPercentMax.
							if (holdEndTime < currentTime)
								nPercent = nPercentMax;

							// The score during a hold button
							bonus = tmpBonus + (tapsSucceed + 1)* (nPercent) * 25 / 100;
							if(bonus > 100)
							 bonus = 100;

							drawCrowdMeter(g, score, bonus, threshold);
						}
						lastDisplayX = displayX;
					}// end if(displayDelayTime >= currentTime)
					else
					{
						// After the splash: restore its area and redraw the text under it once.
						displaySplashHit = false;
						if (!isRefreshDone((byte)0, 4096))
						{
							drawNotePadRegion(g, 4096);
							refreshDone((byte)0, 4096);
							bRewriteLineAfterSplash = true;
							writeLine(g, line, scrollPos, true);
						}
						if (bTargetDeleted && mode != 2)
							drawAsset(g, (byte)12, displayX, displayY, 0);
					}
				}// END if (lineSwitchPercent <= 0)

				if (lastHitSucceed && isLeaderLine())
	            {
	                // draw the meter only when the number of successful taps changed
	                if (tapsSucceed > 0 && tapsSucceed != tapsMem)
	                {
	                    tapsMem = tapsSucceed;
	                    setCrowdMeterColor((byte)2, bonus, score);
	                    drawCrowdMeter(g, score, bonus, threshold);
	                }
	            }

                KGraphics.getGraphics().setClip(0, 0, KCanvas.m_width, KCanvas.m_height);
                int nextX, nextY;
                // The next image sits at the right edge just above y 165. Leader lines show it
                // while a tap run lies ahead, mode 2 while the next run index is below 4 and no
                // wrap is in progress; otherwise its area is restored.
                nextX = KCanvas.m_width - ((Image)m_nextImage.ro_ref).getWidth();
                nextY = 165 - ((Image)m_nextImage.ro_ref).getHeight();
	            // if there's a next tap
	            if (mode == 1)
	            {
	            	if (line == 0)
            		{
            			if ((-1 != getNextTap(currentPos)) && !bNoTap)
		               	{
		               		KGraphics.drawImage(m_nextImage, KCanvas.m_width - ((Image)m_nextImage.ro_ref).getWidth(), 165 - ((Image)m_nextImage.ro_ref).getHeight());
		               	}
		               	else
		               	{
			   				// Undraw it
			   				Utils.drawBackbufferRegion(g, nextX, nextY, ((Image)m_nextImage.ro_ref).getWidth(), ((Image)m_nextImage.ro_ref).getWidth(), nextX, nextY);
		               	}
               		}
	            }
	            else if (mode == 2)
	            {
	            	if (getNextTap(currentPos) < 4 && getNextTap(currentPos) != -1 && !changeLine)
	            	{
                        KGraphics.drawImage(m_nextImage, KCanvas.m_width - ((Image)m_nextImage.ro_ref).getWidth(), 165 - ((Image)m_nextImage.ro_ref).getHeight());
	            	}
	            	else
	            	{
                        // Undraw it
                        Utils.drawBackbufferRegion(g, nextX, nextY, ((Image)m_nextImage.ro_ref).getWidth(), ((Image)m_nextImage.ro_ref).getWidth(), nextX, nextY);
	            	}
	            }

				refreshDone((byte)1, 64); // bb encouragement box

					// Leader line before the hold window: clear the four word slots.
					if (isLeaderLine() && holdStartTime == -1)
		            {
						//clean from last time
				    	eraseScrableWord(g);
		            }
					// Word lines draw the word bank.
					if (mode == 1 && line != 0 && m_state != 6)
					{
	                    writeWordsBank(g, line);
					}
					if (isLeaderLine() && holdStartTime != -1)
		            {
		            	// Leader hold: the big key's arrow is drawn at y 120; it first slides in
		            	// for 250 ms, then the hold prompt (text 81) shows until release, and
		            	// after release the hold bonus (text 107 or 114) or the miss (text 89 with
		            	// a red X).
		            	int slideOffset = 0;
		            	int ARROW_Y = 120;

						// frame of the arrow for the key to hold
						int arrow_frame = getKeyValue(getBigKey());
				        switch (arrow_frame)
						{
							case 1:
								arrow_frame = 5;
								break;
							case 2:
								arrow_frame = 3;
								break;
							case 3:
								arrow_frame = 6;
								break;
						}
						if(keySlideEndTime <= currentTime)
							keySlideEndTime = 0;
                        if (keySlideEndTime == 0 && finishSlidingArrow)
                        {
				        	if (holdFinishTime == -1)
							{
					        	//DRAWS THE ARROW
								if (!isRefreshDone((byte)2, 32))
								{
									drawNotePadRegion(g, 32768);
									drawAsset(g, (byte)5, (240 - ((Image)m_targetArrow.ro_ref).getWidth())/2, ARROW_Y, arrow_frame);
									refreshDone((byte)2, 32);
								}
								// dont rewrite this until it changes!
								if (!isRefreshDone((byte)1, 16) || lastWrittenWord != 81)
								{
				        			if (!isRefreshDone((byte)0, 16) || lastWrittenWord != 81)
				        	            drawNotePadRegion(g, 16);
									displayInstructionKey(Utils.getWordsFrom(81, fileBufferString));
									lastWrittenWord = 81;
									refreshDone((byte)1, 16);
								}
							}
							else
							{
								if (lastHitSucceed)
								{
									int hold = (tapsSucceed + 1) * (nPercentMax) * 25 / 100 + 1;

									if (hold < 0)
										hold = 0;
									if (hold > (25 * (tapsSucceed + 1)))
										hold = (25 * (tapsSucceed + 1));

									String strBonus;
									int bonusTextId;
									if(hold + tmpBonus > 100)
									{
										strBonus = Utils.getWordsFrom(114, fileBufferString);
										bonusTextId = 114;
									}
									else  {
										strBonus = "+" + hold + " " + Utils.getWordsFrom(107, fileBufferString);
										bonusTextId = 107;
										drawBonusBar(g, bonus);
									}
									strBonus.getChars(0, strBonus.length(), Utils.charBuffer, 0);
									int strWidth = ((KFont)m_FontNotePad.ro_ref).textWidth(Utils.charBuffer, 0,
											                                                       strBonus.length());
									if(lastWrittenWord != bonusTextId)
									{
										if (!isRefreshDone((byte)0, 32))
											drawNotePadRegion(g, 32);
										if (!isRefreshDone((byte)0, 16))
											drawNotePadRegion(g, 16);
										displayInstructionKey(strBonus, (KCanvas.m_width - strWidth) / 2);
										lastWrittenWord = bonusTextId;
									}

								}
								else{
									//rewrite the miss if it isn't drawn
									drawBonusBar(g, tmpBonus);
									if (!isRefreshDone((byte)3, 32))
					        		{
					        			drawNotePadRegion(g, 32);
										refreshDone((byte)0, 32);
										refreshDone((byte)4, 16384);
					        		}
									if (lastWrittenWord != 89)
									{
                                        drawNotePadRegion(g, 16);
                                        displayInstructionKey(Utils.getWordsFrom(89, fileBufferString));
                                        lastWrittenWord = 89;
                                        refreshDone((byte)1, 16);
									}

									//to keep drawing just the x for a bit
									if (!isRefreshDone((byte)2, 32))
									{
										if(isRefreshDone((byte)3, 32))
											drawNotePadRegion(g, 32);

										drawAsset(g, (byte)6, (240 - ((Image)m_targetArrow.ro_ref).getWidth())/2, ARROW_Y, arrow_frame);
										drawAsset(g, (byte)11, (240 - ((Image)m_XRed.ro_ref).getWidth())/2, ARROW_Y, arrow_frame);
										refreshDone((byte)2, 32);
									}
								}
							}
						}
				        else
				        {
				        	if (!isRefreshDone((byte)0, 64))
							{
			        			drawNotePadRegion(g, 64);
								refreshDone((byte)0, 64);
							}
				        	if (!isRefreshDone((byte)0, 16) || lastWrittenWord != 81)
							{
			        			drawNotePadRegion(g, 16);
								refreshDone((byte)0, 16);
							}
							eraseScrableWord(g);

							if(keySlideEndTime <= currentTime)
							{
								slideOffset = 0;
								nHoldSlidePercent = 0;
								finishSlidingArrow = true;
							}
							else
							{
								nHoldSlidePercent = (int)((keySlideEndTime - currentTime) * 100L) / 250;
								slideOffset = (240 - ((Image)m_targetArrow.ro_ref).getWidth())/2 * nHoldSlidePercent / 100;
							}
							// slide in to prepare for the release
							if (!isRefreshDone((byte)0, 32768))
							{
			        			drawNotePadRegion(g, 32768);
							}

							if (!isRefreshDone((byte)0, 16384))
							{
			        			drawNotePadRegion(g, 16384);
								refreshDone((byte)0, 16384);
							}
							drawAsset(g, (byte)5, ((240 - ((Image)m_targetArrow.ro_ref).getWidth())/2) + slideOffset, ARROW_Y, arrow_frame);
							refreshDone((byte)2, 32768);
				        }

				        if (holdFinishTime == -1)
				        {
						    if (holdButton)
						    {
						    	//Center the hold meter bar on the arrows
						    	selectedX = (240 - ((Image)m_targetArrow.ro_ref).getWidth())/2 - Math.abs(((Image)m_holdMeterImage.ro_ref).getWidth() - ((Image)m_targetArrow.ro_ref).getWidth())/2 + 2;
						    	selectedY = ARROW_Y - Math.abs(((Image)m_holdMeterImage.ro_ref).getHeight() - ((Image)m_targetArrow.ro_ref).getHeight())/2;
						    }
				        }
				        if (holdButton)
				        {
				        	if (!isRefreshDone((byte)0, 32768))
				        	{
				        		drawNotePadRegion(g, 32768);
								refreshDone((byte)0, 32768);
				        	}

							drawProgressCircle(g, selectedX - 2, selectedY, nPercent, nPercentMax);
							refreshDone((byte)3, 32);

							//Bonus modification
							bonus = tmpBonus + (tapsSucceed + 1) * (nPercent) * 25 / 100;
							if(bonus > 100)
								 bonus = 100;

							if(bonus <= 100)
								drawBonusBar(g, bonus);
				        }
		            }
		            else if (mode == 1 && line != 0)
		            {
		            	finishSlidingArrow = false;
		            	if (holdEndTime < currentTime)
							nPercent = nPercentMax;

		            	int bonusLastSubtraction = nPercent * 25 / 50;
		            	if (bonusLastSubtraction > 25)
							bonusLastSubtraction = 25;
						bonus = tmpBonus - bonusLastSubtraction;

						if(bonus < 0)
							bonus = 0;

						if (holdButton && holdStartTime != -1)
		            	{
							drawProgressCircle(g, selectedX + 9, selectedY - 3, nPercent, nPercentMax);
							if ((bonus >= 0))
								drawBonusBar(g, bonus);
		            	}
						else if (holdFinishTime == currentTime && wordSelected == m_lastKeyPressed)
						{
					    	drawProgressCircle(g, selectedX, selectedY, nPercent, nPercentMax);
						}
						else {
							for(byte i = 0; i < 4; i++)
							{
								if (isRefreshDone((byte)3, (256 << i)))
									refreshDone((byte)4, (256 << i));
							}
						}
		            }// END else if

					if (bPullingBack)
					{
						Utils.SaveClip();

						Utils.SetClip((short)0, (short)KCanvas.m_width, (short)KCanvas.m_height);

                        drawCrowdMeter(g, score - pullback, bonus, threshold);

						bPullingBack = false;

						Utils.RestoreClip();
					}
					if(m_state == 6)
					{
						int waitTextX = KCanvas.m_width/2;

						display_waiting_time.getChars(0, display_waiting_time.length(), Utils.charBuffer, 0);
						// blink the waiting time once per tempo
						if ((System.currentTimeMillis() - waiting_time_toggle) > currentTempo)
						{
							g.setColor(0xFF0000);
							g.fillRect(waitTextX - 2, 123, KGraphics.textWidth(Utils.charBuffer, 0, 1) + 4, KGraphics.textHeight());
							waiting_time_toggle = System.currentTimeMillis();
						}
						else {
							// Undraw it
                            Utils.drawBackbufferRegion(g, waitTextX - 2, 123, KGraphics.textWidth(Utils.charBuffer, 0, 1) + 4, KGraphics.textHeight(), waitTextX - 2, 123);
						}

						KGraphics.drawText(Utils.charBuffer, 0, display_waiting_time.length(), waitTextX, 123);

                        int newX, newY;
                        {
							long currentLocation = getBallJump(charLyrics[line], currentTempo,
                                currentTime, 0, 0, currentPos,
	                                9, false);

                            int elapsed = (int)(System.currentTimeMillis() - waiting_time_toggle);
                            int bounce;
                            if (elapsed >= currentTempo / 2)
                                bounce = 200 - (elapsed * 200 / currentTempo);
                            else
                                bounce = elapsed * 200 / currentTempo;

                            newY = 9 - (bounce * 10 / 100);

                            newX = (int) (currentLocation & 0xFFFFFFFFFFFF0000L) >> 16;
                            newX += 26;
                            newX -= 5;

                            // Avoid drawing the part outside the playing area
                            int newW = 10, newH = 10;
                            if ((ballX + newW) > Utils.BACK_BUFFER_WIDTH)
                            {
                                // re-calc
                                newW = 10 - (ballX + 10 - Utils.BACK_BUFFER_WIDTH);
                            }
                            Utils.drawBackbufferRegion(g, ballX, ballY, newW, newH, ballX, ballY);
                            drawAsset(g, (byte)0, newX, newY, 0);
                            ballX = newX;
                            ballY = newY;
                        }
					}

					if (!isRefreshDone((byte)1, 1048576))
					{
						Utils.drawIndicatorBG(g);
						Utils.drawIndicators(null);
						refreshDone((byte)1, 1048576);
					}
					updateLineSwitchPercent(currentTime, line, currentTempo, currentPos);
                    nLastLine = line;
				return;
				}
			case 3:
				drawNotePadRegion(g, Integer.MIN_VALUE);

                if (bTutorialMode)
                {
                    g.setClip(0, 0, KCanvas.m_width, KCanvas.m_height);
                    Utils.drawIndicatorBG(g);
                    Utils.drawIndicators(null);
                }

				drawUpdatedPoses(g);
                drawBubble(g);
                setCrowdMeterColor((byte)1, bonus, score);
                drawCrowdMeter(g, score, bonus, threshold);
                KGraphics.getGraphics().setClip(0, 0, KCanvas.m_width, KCanvas.m_height - 8);
                if (bTutorialMode)
                    bStateResume = true;
                else
                    setState((byte)2);
				return;

			case 4:
			case 11:
				// flash card feedback
				if (bFlashCardDraw)
				{
					g.setClip(0, 0, KCanvas.m_width, KCanvas.m_height - 8);
					Utils.drawBackbuffer(g);
					DrawSmallBBOnScreen();
					drawBubble(g);
					setCrowdMeterColor((byte)1, bonus, score);
					drawCrowdMeter(g, score, bonus, threshold);
					bRoundLoaded = true;
					Utils.drawIndicatorBG(g);
					Utils.drawIndicators(null);
					Tutorial.drawFlashBox(g, 24, 22, KCanvas.m_width - 52 + 4, 137);
					tvpFlashCard.draw();
					if (m_state != 11)
					{
						int nextX = 26 + KCanvas.m_width - 52 + 4 - ((Image)m_nextImage.ro_ref).getWidth();
						int nextY = 165 - ((Image)m_nextImage.ro_ref).getHeight();
						g.drawImage((Image)m_tutoNextImg.ro_ref, nextX, nextY, Graphics.TOP | Graphics.LEFT);
					}
					bFlashCardScrolled = false;
					bFlashCardDraw = false;
				}
				return;

			case 5:
				Game.loadInstrEnd = true;
				Tutorial.instance.flashArrow(g);
				if (Tutorial.instance.bRefresh && Tutorial.instance.bDrawNext)
				{
					// restart the round
					Tutorial.instance.bRefresh = false;
					currentTime = 0L;
					displayDelayTime = -1L;
					tapsSucceed = 0;
					startTime = KUtils.s_previousTime;
					scrollPos = 1;
					holdEndTime = -1L;
					holdStartTime = -1L;
					holdBeginTime = -1L;
					holdFinishTime = -1L;
					holdButton = false;
					pullback = 0;
					bPullingBack = false;
					word = 0;
					lastHitSucceed = false;
					displayAnswer = false;
					if (!Tutorial.instance.bFromInterrupt)
					{
						refreshBattle(g);
						DrawSmallBBOnScreen();
						Utils.drawIndicatorBG(g);
						Utils.drawIndicators((KFont)m_FontIndicators.ro_ref);
					}
				}
				if (Tutorial.instance.bFromInterrupt)
				{
					Tutorial.instance.loadNext((KFont)m_FontNotePad.ro_ref);
					Utils.refresh = Utils.REFRESH_NEEDED_PARTIAL;
					Tutorial.instance.bFromInterrupt = false;
					wordStreak = 0;
					bAnswerGiven = true;
					reloadBattle(g);
					Tutorial.instance.bReload = false;
					refreshBattle(g);
					DrawSmallBBOnScreen();
					Utils.drawIndicatorBG(g);
					Utils.drawIndicators(null);
				}
				Tutorial.instance.drawNext(g, (KFont)m_FontNotePad.ro_ref, (KFont)m_FontIndicators.ro_ref,
						ballX, ballY);
				if (Tutorial.instance.bReload)
				{
					Tutorial.instance.bReload = false;
					reloadBattle(g);
				}
				Utils.drawIndicatorBG(g);
				break;

			case 7:
				if (Tutorial.instance.isEventSuccessful())
				{
		            drawCrowdMeter(g, score, bonus, threshold);
				}

				bStateTutorial = true;
				return;

			case 8:
				if(!bIntroDrawn)
				{
					if(!bTutorialMode)
					{
						g.setColor(0x000000);
						g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
						Utils.drawBackbuffer(g);
					}
					bIntroDrawn = true;
				}
				return;
			case 9:
				Utils.rightSoftKeyDisabled = false;
				Utils.drawBackbuffer(g);
				Utils.drawIndicatorBG(g);
				if (m_FontNotePad != null)
				{
					Utils.drawIndicators((KFont)m_FontNotePad.ro_ref);
				}
				return;
			case 10:
				Utils.rightSoftKeyDisabled = false;
                if (Utils.refresh == Utils.REFRESH_NEEDED_FULL)
				{
					return;
				}

	            // only draw the whole thing when we need to
                if(!bStatsDisplayed)
                {
                	bStatsDisplayed = true;
                    drawBattleStats();
                    Utils.refresh = Utils.REFRESH_NEEDED_PARTIAL;
                }

                Utils.drawIndicatorBG(g);

                if(m_FontIndicators == null)
                	m_FontIndicators = (KRes) HeapManager.instance.get("fontCutScene.fpak", 16777215, false);
				break;

			default:
				return;
			}// END FRAME SWITCH

		Utils.drawIndicators((KFont)m_FontIndicators.ro_ref);
	}

    private final void drawVersusString(Graphics graphics, String string, byte align, int x, int y) {
        char chars[];
        int textWidth = KGraphics.textWidth(chars = string.toCharArray(), 0, chars.length);
        int textHeight = KGraphics.textHeight();
        // two-line text takes twice the height
        if (string.indexOf("\n") != -1)
            textHeight = (textHeight << 1) + 1;
        int offsetX = 0;
        int offsetY = 0;
        switch (align) {
        case 100:
            offsetX = KCanvas.m_width / 7;
            offsetY = vs_backgroundY - textHeight >> 1;
            break;
        case 101:
            offsetX = KCanvas.m_width - textWidth >> 1;
            offsetY = vs_backgroundY - textHeight >> 1;
            break;
        case 102:
            offsetX = KCanvas.m_width - KCanvas.m_width / 7 - textWidth;
            offsetY = vs_backgroundY - textHeight >> 1;
            break;
        case 103:
            offsetX = KCanvas.m_width / 7;
            offsetY = vs_backgroundY + vs_backgroundHeight + (KCanvas.m_height - (vs_backgroundY + vs_backgroundHeight + 8)
                        - textHeight >> 1);
            break;
        case 104:
            offsetX = KCanvas.m_width - textWidth >> 1;
            offsetY = vs_backgroundY + vs_backgroundHeight + (KCanvas.m_height - (vs_backgroundY + vs_backgroundHeight + 8)
                        - textHeight >> 1);
            break;
        case 105:
            offsetX = KCanvas.m_width - KCanvas.m_width / 7 - textWidth;
            offsetY = vs_backgroundY + vs_backgroundHeight + (KCanvas.m_height - (vs_backgroundY + vs_backgroundHeight + 8)
                        - textHeight >> 1);
            break;
        case 106:
            offsetX = -(textWidth >> 1);
            offsetY = vs_backgroundY - textHeight >> 1;
            break;
        case 107:
            offsetX = -(textWidth >> 1);
            offsetY = vs_backgroundY + vs_backgroundHeight + (KCanvas.m_height - (vs_backgroundY + vs_backgroundHeight + 8)
                        - textHeight >> 1);
            break;
        case 109:
            offsetX = -textWidth;
            offsetY = 0;
            break;
        default:
            break;
        }
        drawVersusString(graphics, chars, offsetX + x, offsetY + y);
    }

    private static void drawVersusString(Graphics graphics, String string, int x, int y) {
        drawVersusString(graphics, string.toCharArray(), x, y);
    }

    private static void drawVersusString(Graphics graphics, char[] array, int x, int y) {
        Graphics previousGraphics = KGraphics.setGraphics(graphics);
        KGraphics.drawText(array, 0, array.length, x, y);
        KGraphics.setGraphics(previousGraphics);
    }

    private void eraseScrableWord(Graphics graphics) {
        for (byte i = 0; i < 4; ++i) {
            if (!isRefreshDone((byte) 0, 1 << i)) {
                drawNotePadRegion(graphics, 1 << i);
                refreshDone((byte) 0, 1 << i);
                refreshDone((byte) 0, 16384);
                refreshDone((byte) 0, 16);
                lastWrittenWord = 0;
            }
        }
    }

    private void reloadBattle(Graphics graphics) {
        currentTime = 0L;
        displayDelayTime = -1L;
        tapsSucceed = 0;
        startTime = KUtils.s_previousTime;
        scrollPos = 1;
        holdStartTime = holdEndTime = holdBeginTime = holdFinishTime = -1L;
        holdButton = false;

        pullback = 0;
        bPullingBack = false;

        word = 0;
        lastHitSucceed = false;
        displayAnswer = false;
        if (Tutorial.instance.isTestingOffenseLine()) {
            drawNotePadRegion(graphics, 0x8);
            drawNotePadRegion(graphics, 0x4);
            drawNotePadRegion(graphics, 0x2);
            drawNotePadRegion(graphics, 0x1);
        } else {
            if (Tutorial.instance.getTutor() == 0) {
                refreshBattle(graphics);
            }
        }
    }

    private void refreshBattle(Graphics graphics) {
        Utils.initTextRendering((KFont) m_FontNotePad.ro_ref);
        graphics.setClip(0, 0, KCanvas.m_width, KCanvas.m_height - 8);
        line = Tutorial.instance.line;
        para = Tutorial.instance.para;

        if (para % 2 == 0) {

            mode = 2;
        } else {

            mode = 1;
        }
        Utils.drawBackbuffer(KGraphics.getGraphics());
        refreshClearBits();
        if (((Tutorial.instance.bGenerateKeys))) {
            if (mode == 2 || line == 0) {
                m_keysSequence = generateKeysSequence(0, 4, 4);
                getTapsPositions(line);
            }
            Tutorial.instance.bGenerateKeys = false;
        }
        writeLine(graphics, line, 1, false);
        if (mode != 1 || line == 0) {

            if (Tutorial.instance.isTestingLeaderLine2()) {
                displayInstructionKey(Utils.getWordsFrom(81, fileBufferString));
                drawAsset(graphics, (byte) 5, (240 - ((Image) m_targetArrow.ro_ref).getWidth()) / 2, 120, 6);
            }
        } else {
            writeWordsBank(graphics, line);
        }
        drawBall(graphics, currentTime, line, currentTempo, 0);
        setCrowdMeterColor((byte) 1, bonus, score);
        drawCrowdMeter(graphics, score, bonus, threshold);
        graphics.setClip(0, 0, KCanvas.m_width, KCanvas.m_height);
    }

    public final void reloadBackground() {
        Graphics graphics = Utils.getBackBufferGraphics();
        if(location != 0) {
            short backgroundId = getLocationBackground(location);
            KRes res;
            Image image = (Image)(res = (KRes) HeapManager.instance.get(backgroundId, (byte) 1, 0)).ro_ref;
            int x = (KCanvas.m_width - image.getWidth()) >> 1;
            int y = KCanvas.m_height - image.getHeight();
            graphics.drawImage((Image) res.ro_ref, x, y, 0);
        }
        Image image = (Image)((KRes) HeapManager.instance.get(12307, (byte) 1, 0)).ro_ref;
        graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(image, 0, 22, KCanvas.m_width, image.getHeight() - 22, 0, 0, 50, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(image, 0, 22, KCanvas.m_width, image.getHeight() - 22, 0, 0, 78, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(image, 0, 22, KCanvas.m_width, image.getHeight() - 22, 0, 0, 106, Graphics.TOP | Graphics.LEFT);
    }

    private void loadUpdatedPoses() {
       if (bTutorialMode) {

       } else if (m_state == 3 && line == 0) {
           switch (battleType) {
           case 5:
           case 6:
                if (currentTime > loopLapseTime - currentTempo && !bSlider2Loaded && m_state == 2) {
                      if (mode == 2) {
                         characterCounter = 3;
                      } else {
                         characterCounter = 1;
                      }
                      battlePose[characterCounter - 1] = (AnimInstance) HeapManager.instance.get(characters[0][characterCounter - 1],
                            (byte) 0, 4);
                      if (characterCounter < characters[0].length) {
                           KUtils.updateElapsedMS();
                                battlePose[characterCounter] = (AnimInstance) HeapManager.instance.get(characters[0][characterCounter],
                                (byte) 0, 4);
                         }
                      bSlider2Loaded = true;
               } else if (currentTime > loopLapseTime - 2 * currentTempo && !bSlider1Loaded && m_state == 2) {
                       if (mode == 1) {
                        characterCounter = 3;
                     } else {
                        characterCounter = 1;
                     }
                    battlePose[characterCounter - 1] = (AnimInstance) HeapManager.instance.get(characters[0][characterCounter - 1],
                         (byte) 0, 4);
                     if (characterCounter < characters[0].length) {
                           KUtils.updateElapsedMS();
                            battlePose[characterCounter] = (AnimInstance) HeapManager.instance.get(characters[0][characterCounter],
                           (byte) 0, 4);
                     }

                     bSlider1Loaded = true;
                  }
                break;
           case 3:
            case 2:
                if (currentTime > loopLapseTime - currentTempo && !bSlider2Loaded && m_state == 2) {
                        if (mode == 2) {
                            characterCounter = 1;
                            battlePose[characterCounter] = (AnimInstance) HeapManager.instance.get(
                                     getAnimConstant(rapper), (byte) 0, 4);
                        } else {
                            characterCounter = 0;
                            battlePose[characterCounter] = (AnimInstance) HeapManager.instance.get(
                                     getAnimConstant(opponent), (byte) 0, 4);
                        }

                        bSlider2Loaded = true;
                }
                else if (currentTime > loopLapseTime - 2 * currentTempo && !bSlider1Loaded && m_state == 2) {
                        if (mode == 1) {
                            characterCounter = 1;
                            battlePose[characterCounter] = (AnimInstance) HeapManager.instance.get(
                                     getAnimConstant(rapper), (byte) 0, 4);
                        } else {
                            characterCounter = 0;
                            battlePose[characterCounter] = (AnimInstance) HeapManager.instance.get(
                                    getAnimConstant(opponent), (byte) 0, 4);
                         }
                        bSlider1Loaded = true;
                }
                break;
            case 1:
                break;
            case 4:
                if (m_state == 3 && line == 0) {
                    battlePose[0] = (AnimInstance) HeapManager.instance.get(
                             getAnimConstant(rapper), (byte) 0, getAnimEmo((short) 1));
                    KUtils.updateElapsedMS();
                    battlePose[1] = (AnimInstance) HeapManager.instance.get(
                             getAnimConstant(rapperPartner), (byte) 0, getAnimEmo((short) 0));
                }
                break;
            case 7:
                if (m_state == 3 && line == 0) {
                    battlePose[para - 1] = (AnimInstance) HeapManager.instance.get(
                             characters[0][para - 1], (byte) 0, getAnimEmo(characters[1][para -1]));
                }
                break;
            }
        }
    }

     private void drawUpdatedPoses(Graphics graphics) {
       if (bTutorialMode) {

       } else if (m_state == 3 && para == 0) {
           switch (battleType) {
           case 5:
           case 6:
               if (currentTime >= loopLapseTime - 2 * currentTempo) {
                  // slide progress in percent over the last two beats
                  int progress = 100;
                  if (currentTime > loopLapseTime - currentTempo) {
                     progress = Math.abs((int) ((100L * (loopLapseTime - currentTempo - currentTime)) / currentTempo));
                  } else if (currentTime > loopLapseTime - 2 * currentTempo) {
                     progress = 200 - Math.abs((int) ((100L * (loopLapseTime - currentTime)) / currentTempo));
                  }
                  if (progress < 1) {
                     progress = 1;
                  } else if (progress > 100) {
                     progress = 100;
                  }
                 slideBattlePose(graphics, progress, characterCounter);
                  slideBattlePose(graphics, progress, characterCounter - 1);
                  DrawSmallBBOnScreen();
                  if (mode == 1) {
                     drawCrowdMeter(graphics, score - 8, bonus, threshold);
                  } else {
                     drawCrowdMeter(graphics, score, bonus, threshold);
                  }
               }
               break;
             case 3:

            case 2:
                if (currentTime >= loopLapseTime - 2 * currentTempo) {
                    int progress = 0;
                    if (currentTime >= loopLapseTime - currentTempo) {
                       progress = Math.abs((int) ((100L * (loopLapseTime - currentTempo - currentTime)) / currentTempo));
                    } else if (currentTime >= loopLapseTime - 2 * currentTempo) {
                       progress = 200 - Math.abs((int) ((100L * (loopLapseTime - currentTime)) / currentTempo));
                    }
                    if (progress <= 0) {
                       return;
                    } else if (progress > 100) {
                       progress = 100;
                    }
                    slideBattlePose(graphics, progress, characterCounter);
                    DrawSmallBBOnScreen();
                    if (mode == 1) {
                       drawCrowdMeter(graphics, score - 8, bonus, threshold);
                    } else {
                       drawCrowdMeter(graphics, score, bonus, threshold);
                    }
                 }
                break;
            case 1:
                break;
            case 4:
                if (m_state == 3 && line == 0) {
                    graphics.setClip(0, 165, KCanvas.m_width, KCanvas.m_height - 165 - 8);
                    Utils.drawBackbuffer(graphics);
                    graphics.setClip(0, 0, KCanvas.m_width, KCanvas.m_height - 8);
                    if (para % 2 == 0) {
                        if (para <= getMaxPara()) {
                            slideBattlePose(graphics, 0, 0);
                            slideBattlePose(graphics, 0, 1);
                        }
                        DrawSmallBBOnScreen();
                    } else {
                        Utils.drawBackbuffer(KGraphics.getGraphics());
                    }
                }
                break;
            case 7:
                if (m_state == 3 && line == 0) {
                 graphics.setClip(0, 0,  KCanvas.m_width,  KCanvas.m_height);
                 slideBattlePose(graphics, 0, para -1);
                 DrawSmallBBOnScreen();
                }
             break;
            default:
                break;
            }
            Utils.drawIndicatorBG(graphics);
            Utils.drawIndicators(null);
        }

     }

    private void drawBubble(Graphics graphics) {
        if ((((currentTime >= loopLapseTime - 2 * currentTempo) && (line == 3)) || ((currentTime == 0L)
                && (line == 0)) || bResumeDrawBubble)
                && ((battleType == 3) || (battleType == 2)
                        || (battleType == 5) || (battleType == 6) || (battleType == 1 && opponent != 0))) {
            Utils.drawBackbufferRegion(graphics, (KCanvas.m_width - ((Image) m_bubbleImage.ro_ref)
                    .getWidth()) / 2, 165 + ((Image)m_bubbleImage.ro_ref).getHeight(), ((Image) m_bubbleImage
                    .ro_ref).getWidth(), ((Image) m_bubbleImage.ro_ref).getHeight(), (KCanvas.m_width - ((Image)m_bubbleImage.ro_ref)
                    .getWidth()) / 2, 165+ ((Image) m_bubbleImage.ro_ref).getHeight());
            // Mode 2 draws the bubble mirrored so it points at the other side.
            if (mode == 2) {
                KGraphics.drawRegion(m_bubbleImage, 0, 0, ((Image)m_bubbleImage.ro_ref)
                        .getWidth(), ((Image) m_bubbleImage.ro_ref).getHeight(), Sprite.TRANS_MIRROR, (KCanvas.m_width - ((Image)m_bubbleImage.ro_ref)
                        .getWidth()) / 2, 165+ ((Image) m_bubbleImage.ro_ref).getHeight());
            } else {
                KGraphics.drawImage(m_bubbleImage, (KCanvas.m_width - ((Image)m_bubbleImage.ro_ref)
                        .getWidth()) / 2, 165 + ((Image) m_bubbleImage.ro_ref).getHeight());
            }

            bResumeDrawBubble = false;
        }
    }

    private void flushBattlePoses() {
        for (int i = 0; i < battlePose.length; i++) {
            battlePose[i] = null;
        }
    }

    private static void DrawSmallBBOnScreen() {

        Utils.drawBackbufferRegion(KGraphics.getGraphics(), 0, 165, KCanvas.m_width, KCanvas.m_height - 165, 0, 165 );
    }

    private boolean slideBattlePose(Graphics g, int progress, int index) {
        if (battlePose.length <= index || battlePose[index] == null) {
            return false;
        }
        Graphics backBufferGraphics = Utils.getBackBufferGraphics();
        int areaHeight = KCanvas.m_height - 165;
        short position = characters[1][index];
        int layout = 0;
        if (battleType == 1) {
            layout = 1;
        } else if (battleType == 4) {
            layout = 2;
        } else if (battleType == 5) {
            layout = 3;
        } else if (battleType == 6) {
            layout = 4;
        } else if (battleType == 7) {
            layout = 5;
        }
        int x = 0;
        boolean flip = false;
        switch (position) {
        case 0:
            if (layout == 3) {
                x = nPos38;
            } else if (layout == 2) {
                x = nPos58;
            } else if(layout == 5) {
                x = nPos12;
            } else {
                return true;
            }
            break;
        case 1:
            if (layout == 0 || layout == 4) {
                x = nPos14;
            } else if(layout == 5) {
                x = nPos116;
            }
            else if (layout == 3) {
                x = nPos18;
            } else if (layout == 2) {
                x = nPos38;
            } else if (layout == 1) {
                if (opponent != 0) {
                    x = nPos14;
                } else {
                    x = nPos12;
                }
            } else {
                return true;
            }
            break;
        case 2:
            if(layout == 5) {
                x = nPos46;
            }else if(layout >= 3) {
                x = nPos58;
            } else {
                return true;
            }
            break;
        case 3:
            if (layout == 0) {
                x = nPos34;
            } else if(layout == 5) {
                x = nPos26;
            }else if (layout == 1 || layout >= 3) {
                x = nPos78;
            } else {
                return true;
            }
            break;
        case 28686:
            x = nPos56;
            break;
        }
        areaHeight -= 8;
        int y = areaHeight - battlePose[index].getOffsetBottom();
        // keep the top of the pose inside the area
        if (y - Math.abs(battlePose[index].getOffsetTop()) < 0) {
            y += Math.abs(battlePose[index].getOffsetTop()) - y;
        }
        flip = false;
        if (position > 1 && battleType != 7) {
            flip = true;
        }
        Graphics previousGraphics = KGraphics.setGraphics(backBufferGraphics);
        if (KCanvas.m_height < 160 && characters[0][index] == 28683) {
            y += 2;
        }
        y += 165;
        battlePose[index].draw(x, y, flip, false);
        battlePose[index].release();
        KGraphics.setGraphics(previousGraphics);
        return true;
    }

    private byte getAnimEmo(short position) {
        if (position == 3 && battleType == 1) {
            return 0;
        }
        return 5;
    }

     private static int getLocationBackgroundFilter(byte b) {
        int i = 0;
        switch(b) {
        case 1:
            i = 1409373184;
            break;
        case 2:
            i = 1006713856;
            break;
        case 3:
            i = 1073823744;
            break;
        case 4:
            i = 1140933632;
            break;
        case 5:
            i = 1208043520;
            break;
        case 6:
            i = 1476483072;
            break;
        case 7:
            i = 1275153408;
            break;
        case 8:
            i = 1879461888;
            break;
        }
        return i;
    }

     // resource id of the background image for a location
     private static short getLocationBackground(byte b) {
        int i = 0;
        switch(b) {
        case 1:
            i = 21504;
            break;
        case 2:
            i = 15360;
            break;
        case 3:
            i = 16384;
            break;
        case 4:
            i = 17408;
            break;
        case 5:
            i = 18432;
            break;
        case 6:
            i = 22528;
            break;
        case 7:
            i = 19456;
            break;
        case 8:
            i = 20480;
            break;
        }
        return (short) i;
    }

    private String getRappersName(byte b) {
        String str = "";
        switch (b) {
        case 0:
            str = "";
            break;
        case 1:
            str = Utils.getWordsFrom(56, fileBufferString);
            break;
        case 2:
            str = Utils.getWordsFrom(61, fileBufferString);
            break;
        case 3:
            str = Utils.getWordsFrom(24, fileBufferString);
            break;
        case 4:
            str = Utils.getWordsFrom(30, fileBufferString);
            break;
        case 5:
            str = Utils.getWordsFrom(34, fileBufferString);
            break;
        case 6:
            str = Utils.getWordsFrom(38, fileBufferString);
            break;
        case 7:
            str = Utils.getWordsFrom(46, fileBufferString);
            break;
        case 8:
            str = Utils.getWordsFrom(52, fileBufferString);
            break;
        }
        return str;
    }

	private int getMaxPara() {
		int maxPara = 4;
		switch (battleType) {
		case 1:
		case 4:
			maxPara--;
			break;
		case 2:
		case 3:
		case 5:
			if (battleTakeID != 52) {
				maxPara += 2;
			}
			break;
		case 7:
			maxPara++;
			break;
		default:
			break;
		}
		return maxPara;
	}

	private void drawBattleStats() {
		int line = 1;
		int animVariant;
		if (score >= threshold) {
			animVariant = 2;
			Utils.getWordsFrom(303, fileBufferString);
		} else {
			animVariant = 1;
			Utils.getWordsFrom(310, fileBufferString);
		}
		String rank;
		String rankComment;
		switch (getRank()) {
		case 1:
			rank = "A+";
			rankComment = Utils.getWordsFrom(205, fileBufferString);
			break;
		case 2:
			rank = "A";
			rankComment = Utils.getWordsFrom(216, fileBufferString);
			break;
		case 3:
			rank = "B";
			rankComment = Utils.getWordsFrom(227, fileBufferString);
			break;
		case 4:
			rank = "C";
			rankComment = Utils.getWordsFrom(237, fileBufferString);
			break;
		default:
			rank = "F";
			rankComment = Utils.getWordsFrom(244, fileBufferString);
			break;
		}
		String rankText = new StringBuffer()
				.append(Utils.getWordsFrom(298, fileBufferString)).append(rank)
				.toString();
		Utils.drawBackbuffer(KGraphics.getGraphics());
		int animType;
		if (battleTakeID == 2) {
			animType = 1;
		} else {
			animType = 2;
		}
		AnimInstance anim = (AnimInstance) HeapManager.instance.get(
				getAnimConstant((byte) animType), (byte) 0, animVariant);
		// keep the animation inside the screen and right of the stats column
		int animX = KCanvas.m_width * 75 / 100;
		if (animX + Math.abs(anim.getLeft()) > KCanvas.m_width) {
			animX = KCanvas.m_width - Math.abs(anim.getLeft());
		}
		if (animX - Math.abs(anim.getRight()) < KCanvas.m_width * 55 / 100) {
			animX = KCanvas.m_width * 55 / 100 + Math.abs(anim.getRight());
		}
		anim.draw(animX, KCanvas.m_height - anim.getBottom(), true, false);
		if (m_FontNotePad == null) {
			m_FontNotePad = (KRes) HeapManager.instance.get("fontBattle.fpak", 0,
					false);
		}
		Utils.initTextRendering((KFont) m_FontNotePad.ro_ref);
		((KFont) m_FontNotePad.ro_ref).m_bold = true;
		rankText.getChars(0, rankText.length(), Utils.charBuffer, 0);
		int textX = KCanvas.m_width / 2
				- ((KFont) m_FontNotePad.ro_ref).textWidth(Utils.charBuffer, 0,
						rankText.length()) / 2;
		KGraphics.drawText(Utils.charBuffer, 0, rankText.length(), textX, 112);
		Utils.initTextRendering((KFont) m_FontNotePad.ro_ref);
		((KFont) m_FontNotePad.ro_ref).m_bold = false;
		rankComment.getChars(0, rankComment.length(), Utils.charBuffer, 0);
		textX = KCanvas.m_width / 2
				- ((KFont) m_FontNotePad.ro_ref).textWidth(Utils.charBuffer, 0,
						rankComment.length()) / 2;
		KGraphics.drawText(Utils.charBuffer, 0, rankComment.length(), textX, 125);
		line++;
		String subtotal = new StringBuffer().append("/")
				.append(getSubtotal(false)).toString();
		// row 0: labels, row 1: counters (null marks a bold heading), row 2: blocks
		String[][] stats = {
				{ Utils.getWordsFrom(254, fileBufferString),
						Utils.getWordsFrom(258, fileBufferString),
						Utils.getWordsFrom(263, fileBufferString),
						Utils.getWordsFrom(268, fileBufferString),
						Utils.getWordsFrom(273, fileBufferString),
						Utils.getWordsFrom(277, fileBufferString),
						Utils.getWordsFrom(263, fileBufferString),
						Utils.getWordsFrom(282, fileBufferString),
						Utils.getWordsFrom(289, fileBufferString) },
				{ null,
						new StringBuffer().append(cpt_wordBest).append(subtotal).toString(),
						new StringBuffer().append(cpt_wordGood).append(subtotal).toString(),
						new StringBuffer().append(cpt_wordWrong).append(subtotal).toString(),
						null,
						new StringBuffer().append(cpt_accPerfect).append(subtotal).toString(),
						new StringBuffer().append(cpt_accGood).append(subtotal).toString(),
						new StringBuffer().append(cpt_accOk).append(subtotal).toString(),
						new StringBuffer().append(cpt_accMissed).append(subtotal).toString() },
				{ Utils.getWordsFrom(294, fileBufferString),
						new StringBuffer()
								.append(Utils.getWordsFrom(289, fileBufferString))
								.append("  ").append(cpt_blockMissed).append("/")
								.append(getSubtotal(true)).toString() } };
		int statsY = m_notePad_stats_y + 39 - 3;
		if (battleType != 1 && battleType != 7 && battleType != 4) {
			int blockX = KCanvas.m_width * 55 / 100;
			((KFont) m_FontNotePad.ro_ref).m_bold = true;
			stats[2][0].getChars(0, stats[2][0].length(), Utils.charBuffer, 0);
			KGraphics.drawText(Utils.charBuffer, 0, stats[2][0].length(), blockX,
					statsY + 26 - 3);
			((KFont) m_FontNotePad.ro_ref).m_bold = false;
			line++;
			stats[2][1].getChars(0, stats[2][1].length(), Utils.charBuffer, 0);
			KGraphics.drawText(Utils.charBuffer, 0, stats[2][1].length(), blockX,
					statsY + 39 - 3);
			line -= 2;
		} else {
			line--;
		}
		int labelX = KCanvas.m_width / 10;
		for (int row = 0; row < stats[0].length; row++) {
			if (stats[1][row] == null) {
				((KFont) m_FontNotePad.ro_ref).m_bold = true;
				line++;
			}
			KGraphics.drawText(stats[0][row].toCharArray(), 0,
					stats[0][row].length(), labelX, statsY + line * 13 - 3);
			if (stats[1][row] == null) {
				((KFont) m_FontNotePad.ro_ref).m_bold = false;
			} else {
				int valueX = KCanvas.m_width * 45 / 100
						- ((KFont) m_FontNotePad.ro_ref).textWidth(
								stats[1][row].toCharArray(), 0,
								stats[1][row].length());
				KGraphics.drawText(stats[1][row].toCharArray(), 0,
						stats[1][row].length(), valueX, statsY + line * 13 - 3);
			}
			line++;
		}
	}

	private byte getSubtotal(boolean bBlocks) {
		int total = 9;
		int maxPara = getMaxPara();

		if ((battleType == 5 && maxPara == 4)
				|| battleType == 6) {
			if (bBlocks)
				total = 8;
			else
				total = 6;
		} else if (battleType == 7) {
			total = 15;
		} else {
			if (bBlocks) {
				total = 12;
			}
		}
		return (byte) total;
	}

	private static short getAnimConstant(byte type) {
		int t = 0;
		switch (type) {
		case 0:
			break;
		case 1:
			t = 28687;
			break;
		case 2:
			t = 28686;
			break;
		case 3:
			t = 28692;
			break;
		case 4:
			t = 28683;
			break;
		case 5:
			t = 28682;
			break;
		case 6:
			t = 28681;
			break;
		case 7:
			t = 28685;
			break;
		case 8:
			t = 28684;
			break;
		}
		return (short) t;
	}

	private static void displayInstructionKey(String text, int x) {
		text.getChars(0, text.length(), Utils.charBuffer, 0);
		KGraphics.drawText(Utils.charBuffer, 0, text.length(), x, 115);
	}

	private void displayInstructionKey(String text) {
		text.getChars(0, text.length(), Utils.charBuffer, 0);
		int textWidth = ((KFont) m_FontNotePad.ro_ref).textWidth(Utils.charBuffer, 0,
				text.length());
		displayInstructionKey(text, (120 - textWidth) / 2 + 0);
	}

	private int getLapseBullEye2EndLine(int idxText) {
		int partialBeat;
		int Lapse = 0;
		partialBeat = 0;
		int startC = Utils.charLastIndexOf(charLyrics[idxText], ' ',
				charLyricsLength[idxText] - 1, 0) + 1;
		int stopC = charLyricsLength[idxText] - 1;
		int startInterval = startC
				+ ((stopC - startC + 1) >> 1);
		int PrevIndex = Utils.charLastIndexOf(
				charBeats[idxText], '*', startInterval, 0);
		int TargetIndex = Utils.charIndexOf(
				charBeats[idxText], '*', startInterval,
				stopC - startInterval + 1);
		if (startInterval != PrevIndex) {

			partialBeat = ((TargetIndex - startInterval) * currentTempo)
					/ (TargetIndex
							- PrevIndex);
		}
		Lapse = partialBeat + currentTempo;
		while (TargetIndex < stopC) {
			Lapse += currentTempo;
			TargetIndex = Utils.charIndexOf(
					charBeats[idxText], '*', TargetIndex + 1,
					stopC - TargetIndex);
		}
		return Lapse;
	}

	private void displayAnswerDefense(Graphics g, byte idWord, int px, int py,
			int w) {

		if (m_WordsBankLenght[idWord] != null) {
			int answerIndex = 0;

			if (displayAnswer) {
				if (isDefenseSuccessful()) {
					g.setColor(0x00ff00);
					answerIndex = 1;
				} else {
					g.setColor(0xff0000);
				}
			} else {
				g.setColor(0x0239BA);
			}
			Battle.drawScribble(g, px, py - 1, w);
			px += w / 2;
			m_WordsBank[idWord][answerIndex].getChars(0,
					m_WordsBank[idWord][answerIndex].length(),
					Utils.charBuffer, 0);
			px -= ((KFont) m_FontNotePad.ro_ref).textWidth(Utils.charBuffer, 0,
					m_WordsBank[idWord][answerIndex].length()) / 2;
			KGraphics.drawText(Utils.charBuffer, 0,
					m_WordsBank[idWord][answerIndex].length(), px, py);
		}
	}

	private byte getWordValue(byte idWordBank, short key, boolean isBestWord) {
		byte ret = 0;
		// each of the four answers has its value packed in two bits
		int value = m_WordsBankScore[idWordBank];
		int wordLenght = m_WordsBankLenght[idWordBank][0];
		if (key == 2 && wordLenght > 0) {
			ret = (byte) ((value & 0xC0) >> 6);
		} else if (key == 8 && wordLenght > 1) {
			ret = (byte) ((value & 0x30) >> 4);
		} else if (key == 4 && wordLenght > 2) {
			ret = (byte) ((value & 0x0C) >> 2);
		} else if (key == 16 && wordLenght > 3) {
			ret = (byte) (value & 0x03);
		}
		if ((mode == 2 && 2 == ret)
				|| (2 == ret
				&& (battleType == 7 || (!isBestWord && (battleType == 4
				|| battleType == 5 || battleType == 6))))) {
			ret = 1;
		}
		return ret;
	}

    /**
     * Draws the word choices for lineIndex as up to four scribbled slots, two per row, and redraws
     * only the regions whose refresh bits say they are stale. Text-only regions use bit 1 << i and
     * marker regions use bit 1 << (i + 8).
     */
    private void writeWordsBank(Graphics g, int lineIndex)
    {
        int arrowIndex = 0;
        int nCount = 0;
        int scribbleColor = 0;
        int scribbleHeight = ((Image)m_scratchImage.ro_ref).getHeight();

        if(HeapManager.getFontBufferSize() > 2)
        {
            Utils.initTextRendering((KFont)m_FontWhite.ro_ref);
        }
        else
        {
            Utils.initTextRendering((KFont)m_FontNotePad.ro_ref);
        }
        if(m_FontWhiteSmall == null)
        {
            m_FontWhiteSmall = (KRes) HeapManager.instance.get("fontBattleSmall.fpak", 0xffffff, false);
        }
        if(m_FontNotePadSmall == null)
        {
            m_FontNotePadSmall = (KRes) HeapManager.instance.get("fontBattleSmall.fpak", 0, false);
        }
        Utils.initTextRendering((KFont)m_FontWhiteSmall.ro_ref);
        
        if(m_WordsBankLenght[lineIndex] != null)
        {
            int textX = 0;
            int nWordCount = m_WordsBankLenght[lineIndex][0];
            int yPos = 107;
            // Local copy: the streak is only consumed for this drawing pass
            int remainingStreak = wordStreak;
            
            for(int i = 0; i < nWordCount; i++)
            {
                if(lineIndex != nLastLine)
                {
                    drawNotePadRegion(g, 1 << i);
                    refreshDone((byte) 0, 1 << i);
                    refreshDone((byte) 0, 1 << i + 8);
                }
            }

            for(int i = 0; i < nWordCount; i++)
            {
                if(i == 2)
                {
                    yPos += scribbleHeight;
                }
                boolean drawTargetMarker = true;
                int scribbleXOffset = m_WordsBankLenght[lineIndex][(i << 2) + 3];
                int drawWidth = m_WordsBankLenght[lineIndex][(i << 2) + 4];

                if((KCanvas.m_keyPressed == 2 && i == 0 || KCanvas.m_keyPressed == 8 && i == 1 || KCanvas.m_keyPressed == 4 && i == 2 || KCanvas.m_keyPressed == 16 && i == 3) && wordSelected == m_lastKeyPressed && !lineScoreDisplayed)
                {
                    scribbleColor = m_ColorsSettings[COLOR_FLASH_TARGET];
                    g.setColor(m_ColorsSettings[COLOR_FLASH_TARGET]);
                    refreshDone((byte) 0, 1 << i);
                }
                else if(holdButton)
                {
                    g.setColor(lastColorScribble[i]);
                    drawScribble(g, scribbleXOffset, yPos + 1, drawWidth, true);
                    int textPosX = m_WordsBankLenght[lineIndex][(i << 2) + 2];
                    int textLength = m_WordsBankLenght[lineIndex][(i << 2) + 1];
                    m_WordsBank[lineIndex][i].getChars(0, m_WordsBank[lineIndex][i].length(), Utils.charBuffer, 0);
                    KGraphics.drawText(Utils.charBuffer, 0, textLength, textPosX, yPos + 2);
                    continue;


                } else if(holdFinishTime != -1L && wordSelected == keys[i])
                {
					if(getWordValue((byte) lineIndex, wordSelected, false) == 3)
					{
						scribbleColor = 65280;
						g.setColor(65280);
					}
					else if ((getWordValue((byte)lineIndex, wordSelected, false) == 2) && (bTutorialMode == false)
							&& (battleType != 5) && (battleType != 4) && (battleType != 7))
					{
						scribbleColor = 15778315;
						g.setColor(15778315);
					}
					else
						continue;
				}
                else
                {
                    scribbleColor = 0;
                    g.setColor(0);
                }

				if ((battleType == 5) || (battleType == 4) || (battleType == 7))
				{
					if (getWordValue((byte)lineIndex, keys[i], true) == 1)
					{
						if (holdFinishTime != -1L)
						{
							continue;
						}
						else if(100L * (currentTime - holdStartTime) / (holdEndTime - holdStartTime) > coop1stWordPercent && nCount == 0 && !holdButton) 
						{
							scribbleColor = 11184810;
							g.setColor(11184810);
							drawTargetMarker = false;
							nCount = 1;
							if(lastColorScribble[i] != scribbleColor)
							{
								refreshDone((byte) 0, 1 << i);
							}
						}
						else if(100L * (currentTime - holdStartTime) / (holdEndTime - holdStartTime) > coop2ndWordPercent && nCount == 1 && !holdButton)
						{
							scribbleColor = 11184810;
							g.setColor(11184810);
							drawTargetMarker = false;
							nCount = 2;
							if(lastColorScribble[i] != scribbleColor)
							{
								refreshDone((byte) 0, 1 << i);
							}
						}
					} 

				} else if(battleType == 1 && remainingStreak > 0 && getWordValue((byte) lineIndex, keys[i], false) == 1)
				{
                    remainingStreak--;
                    scribbleColor = 11184810;
                    g.setColor(11184810);
                    drawTargetMarker = false;
                }
                
				if((holdFinishTime != -1L) && (keys[i] == wordSelected) && (getWordValue((byte) lineIndex, keys[i], false) != 1))
				{
					drawTargetMarker = false;
				}
                if((isRefreshDone((byte) 3, 1 << i + 8) && drawTargetMarker || scribbleColor == 11184810) && !bAnswerGiven)
                {
                    drawNotePadRegion(g, 1 << i + 8);
                    g.setColor(scribbleColor);
                    if(scribbleColor == 11184810)
                    {
                        refreshDone((byte) 2, 1 << i + 8);
                    } else
                    {
                        refreshDone((byte) 0, 1 << i + 8);
                    }
                }

				if((battleType == 1) && ((KCanvas.m_keyPressed == 2 && i == 0) || (KCanvas.m_keyPressed == 8 && i == 1) || (KCanvas.m_keyPressed == 4 && i == 2) || (KCanvas.m_keyPressed == 16 && i == 3)) && (lastColorScribble[i] == 11184810))
				{
					g.setColor(11184810);
				}

                drawScribble(g, scribbleXOffset, yPos + 1, drawWidth, true);
                lastColorScribble[i] = scribbleColor;
                refreshDone((byte) 4, 1 << i);
                if(((scribbleColor == 15778315) || (scribbleColor == 65280)) && !bAnswerGiven)
                {
                    drawProgressCircle(g, selectedX, selectedY, nPercent, nPercentMax);
                }
                int wordX;
				// Show the points earned in place of the selected word
				if((holdFinishTime != -1L) && (keys[i] == wordSelected) && (getWordValue((byte) lineIndex, keys[i], false) != 1))
				{
                    lineScoreDisplayed = true;

                    int lengthBonus = (4 * nPercentMax) / 100 + 1;
                    if(lengthBonus > 4) lengthBonus = 4;
                    int accuracyBonus;
                    if(nPercentMax > 50) accuracyBonus = 25;
                    else
                    {
                        accuracyBonus = nPercentMax / 2 + 1;
                        if(accuracyBonus > 25) accuracyBonus = 25;
                    }

					if (tmpBonus < accuracyBonus)
						accuracyBonus = tmpBonus;
					
					int timerBonus = accuracyBonus / 6;
                    
					if(timerBonus < 0) timerBonus = 0;
					
					String lastScore = new StringBuffer().append("+").append(word + accuracy + lengthBonus + timerBonus).toString();
                    lastScore.getChars(0, lastScore.length(), Utils.charBuffer, 0);
					wordX = m_WordsBankLenght[lineIndex][(i << 2) + 3] + drawWidth / 2 - ((KFont)m_FontNotePadSmall.ro_ref).textWidth(Utils.charBuffer, 0, lastScore.length()) / 2;
					int lastScoreLen = lastScore.length();
                    Utils.initTextRendering((KFont)m_FontNotePadSmall.ro_ref);
                    KGraphics.drawText(Utils.charBuffer, 0, lastScoreLen, wordX, yPos + 2);
                    
					if(HeapManager.getFontBufferSize() > 2)
                    {
                        Utils.initTextRendering((KFont)m_FontWhite.ro_ref);
                    }
                    else
                    {
                        Utils.initTextRendering((KFont)m_FontPreviousText.ro_ref);
                    }
                    Utils.initTextRendering((KFont)m_FontWhiteSmall.ro_ref);

                } else
                {
                    textX = m_WordsBankLenght[lineIndex][(i << 2) + 2];
                    int nStringLen = m_WordsBankLenght[lineIndex][(i << 2) + 1];
                    if(!isRefreshDone((byte) 1, 1 << i) || !isRefreshDone((byte) 2, 1 << i + 8) && scribbleColor != 11184810)
                    {
                        m_WordsBank[lineIndex][i].getChars(0, m_WordsBank[lineIndex][i].length(), Utils.charBuffer, 0);
                        KGraphics.drawText(Utils.charBuffer, 0, nStringLen, textX, yPos + 2);
                        refreshDone((byte) 1, 1 << i);
                    }
                    wordX = m_WordsBankLenght[lineIndex][(i << 2) + 3];
                }
                if(i == 0)
                {
                    arrowIndex = 0;
                } else
                if(i == 1)
                {
                    arrowIndex = 5;
                } else
                if(i == 2)
                {
                    arrowIndex = 3;
                } else
                if(i == 3)
                {
                    arrowIndex = 6;
                }
                if(drawTargetMarker && !isRefreshDone((byte) 2, 1 << i + 8))
                {
                    if(!bAnswerGiven)
                    {
                        drawAsset(g, (byte) 5, wordX + drawWidth + 10, yPos + (scribbleHeight - ((Image)m_targetArrow.ro_ref).getHeight()) / 2 - 3, arrowIndex);
                    }
                    refreshDone((byte) 2, 1 << i + 8);
                }
                if((KCanvas.m_keyPressed == 2 && i == 0 || KCanvas.m_keyPressed == 8 && i == 1 || KCanvas.m_keyPressed == 4 && i == 2 || KCanvas.m_keyPressed == 16 && i == 3) && wordSelected == KCanvas.m_keyPressed)
                {
                    selectedX = wordX + drawWidth + 2;
                    selectedY = yPos + (scribbleHeight - ((Image)m_targetArrow.ro_ref).getHeight()) / 2;
                }
                meterPositionX[i] = wordX + drawWidth;
                meterPositionY[i] = yPos + (scribbleHeight - ((Image)m_targetArrow.ro_ref).getHeight() >> 1);
            }

        }
        Utils.initTextRendering((KFont)m_FontNotePad.ro_ref);
    }

    private static void drawScribble(Graphics g, int x, int y, int length)
    {
        drawScribble(g, x, y, length, false);
    }

    /**
     * Draws a bar of the given colour with scratch-image ends. bUse176 picks m_scratchImage_176.
     * The bar is padded by 4 px on each side before drawing.
     */
    private static void drawScribble(Graphics g, int x, int y, int length, boolean bUse176)
    {
        int height;
        int width;
        if(bUse176)
        {
            height = ((Image)m_scratchImage_176.ro_ref).getHeight();
            width = ((Image)m_scratchImage_176.ro_ref).getWidth();
        } else
        {
            height = ((Image)m_scratchImage.ro_ref).getHeight();
            width = ((Image)m_scratchImage.ro_ref).getWidth();
        }
        x -= 4;
        length += 8;
        g.setClip(x - 4, y - 1, length + 8, height + 2);
        g.fillRect(x - 3, y, length + 6, height);
        if(bUse176)
        {
            KGraphics.drawImage(m_scratchImage_176, x - 3, y);
        } else
        {
            KGraphics.drawImage(m_scratchImage, x - 3, y);
        }
        int lastWidth = width;
        if(bUse176)
        {
            // When the bar is wider than two cap images, the gap between the caps is filled with a
            // part of the image turned by 180 degrees. That part is dw pixels wide, taken from
            // the image's right edge.
            if(length + 6 > ((Image)m_scratchImage_176.ro_ref).getWidth() << 1)
            {
                int dw = (length + 6) - (((Image)m_scratchImage_176.ro_ref).getWidth() << 1);
                KGraphics.drawRegion(m_scratchImage_176, ((Image)m_scratchImage_176.ro_ref).getWidth() - dw, 0, dw, height, Sprite.TRANS_ROT180, (x - 3) + ((Image)m_scratchImage_176.ro_ref).getWidth(), y);
                lastWidth = ((Image)m_scratchImage_176.ro_ref).getWidth();
            }
        } else
        if(length + 6 > ((Image)m_scratchImage.ro_ref).getWidth() << 1)
        {
            int dw = (length + 6) - (((Image)m_scratchImage.ro_ref).getWidth() << 1);
            KGraphics.drawRegion(m_scratchImage, ((Image)m_scratchImage.ro_ref).getWidth() - dw, 0, dw, height, Sprite.TRANS_ROT180, (x - 3) + ((Image)m_scratchImage.ro_ref).getWidth(), y);
            lastWidth = ((Image)m_scratchImage.ro_ref).getWidth();
        }
        // The right cap is drawn turned by 180 degrees and aligned flush with the bar's right end.
        x += (length - lastWidth) + 3;
        if(bUse176)
        {
            KGraphics.drawRegion(m_scratchImage_176, 0, 0, lastWidth, height, Sprite.TRANS_ROT180, x, y);
        } else
        {
            KGraphics.drawRegion(m_scratchImage, 0, 0, lastWidth, height, Sprite.TRANS_ROT180, x, y);
        }
        g.setClip(0, 0, KCanvas.m_width, KCanvas.m_height - 8);
    }

    /**
     * Highlights the target in the sentence. If bLastWord, the target is the span's last word;
     * otherwise it is the part in parentheses. bDrawText draws the text on the bar, and bDrawArrow
     * places the target icon above it. The 26 px offset is the sentence's left margin.
     */
    private void drawTarget(Graphics g, int y, char[] sentence, short start, short length, boolean bLastWord, boolean bDrawArrow, boolean bDrawText)
    {
        int x = 0;
        int width = 0;
        if(bLastWord)
        {
            int lastSpaceIndex = Utils.charLastIndexOf(sentence, ' ', (start + length) - 1, start) + 1;
            x = ((KFont)m_FontNotePad.ro_ref).textWidth(sentence, start, lastSpaceIndex - start) + 26;
            width = ((KFont)m_FontNotePad.ro_ref).textWidth(sentence, lastSpaceIndex, (start + length) - lastSpaceIndex);
            if(holdStartTime == -1L)
            {
                g.setColor(145850);
            } else
            {
                g.setColor(m_ColorsSettings[COLOR_FLASH_TARGET]);
            }
            drawScribble(g, x, y, width);
            if(bDrawText)
            {
				if(HeapManager.getFontBufferSize() > 2)
                {
                    Utils.initTextRendering((KFont)m_FontWhite.ro_ref);
                }
                else
                {
                    Utils.initTextRendering((KFont)m_FontPreviousText.ro_ref);
                }
                int underscoreIndex;
                if((underscoreIndex = Utils.charLastIndexOf(sentence, '_', (start + length) - 1, lastSpaceIndex)) != -1)
                {
                    sentence[underscoreIndex] = 32;
                }
                KGraphics.drawText(sentence, lastSpaceIndex, (start + length) - lastSpaceIndex, x, y + 1);
				Utils.initTextRendering((KFont)m_FontNotePad.ro_ref);
                if(underscoreIndex != -1)
                {
                    sentence[underscoreIndex] = 95;
                }
            }
            if(bDrawArrow)
            {
                drawAsset(g, (byte) 1, x + width / 2, 12, 0);
            }
        } else
        {
            int openParenIndex;
            if((openParenIndex = Utils.charIndexOf(sentence, '(', start, length)) >= 0)
            {
                x = ((KFont)m_FontNotePad.ro_ref).textWidth(sentence, start, openParenIndex - start) + 26;
                int closeParenIndex;
                if((closeParenIndex = Utils.charIndexOf(sentence, ')', start, length)) >= 0)
                {
                    width = ((KFont)m_FontNotePad.ro_ref).textWidth(sentence, openParenIndex, (closeParenIndex - openParenIndex) + 1);
                    if(holdStartTime == -1L)
                    {
                        g.setColor(145850);
                    } else
                    {
                        g.setColor(m_ColorsSettings[COLOR_FLASH_TARGET]);
                    }
                    if(!displayAnswer)
                    {
                        drawScribble(g, x, y, width);
                        if(bDrawText)
                        {
							if(HeapManager.getFontBufferSize() > 2)
                            {
                                Utils.initTextRendering((KFont)m_FontWhite.ro_ref);
                            }
                            else
                            {
                                Utils.initTextRendering((KFont)m_FontPreviousText.ro_ref);
                            }
                            if(mode == 2)
                            {
                                displayAnswerDefense(g, line, x, y + 1, width);
                            }
							Utils.initTextRendering((KFont)m_FontNotePad.ro_ref);
                        }
                    }
                    else if(mode == 2)
                    {
                        displayAnswerDefense(g, line, x, y + 1, width);
                        int resultTextId;
                        String resultString;
                        int resultWidth;
                        if(isDefenseSuccessful())
                        {
                            resultTextId = 94;
                            resultString = Utils.getWordsFrom(94, fileBufferString);
                            Utils.lengthVirtual = resultString.length();
                            resultString.getChars(0, Utils.lengthVirtual, Utils.charBuffer, 0);
                            resultWidth = ((KFont)m_FontNotePad.ro_ref).textWidth(Utils.charBuffer, 0, Utils.lengthVirtual) + 1;
                        } else
                        {
                            resultTextId = 89;
                            resultString = Utils.getWordsFrom(89, fileBufferString);
                            Utils.lengthVirtual = resultString.length();
                            resultString.getChars(0, Utils.lengthVirtual, Utils.charBuffer, 0);
                            resultWidth = ((KFont)m_FontNotePad.ro_ref).textWidth(Utils.charBuffer, 0, Utils.lengthVirtual) + 1;
                        }
                        if(!isRefreshDone((byte) 1, 1 << 14))
                        {
                            if(lastWrittenWord == 103 || lastWrittenWord == 81)
                            {
                                drawNotePadRegion(KGraphics.getGraphics(), 16);
                                drawNotePadRegion(KGraphics.getGraphics(), 32768);
                            }
                            lastWrittenWord = resultTextId;
                            drawNotePadRegion(KGraphics.getGraphics(), 16384);
                            int xpos = (KCanvas.m_width - resultWidth) / 2;
                            displayInstructionKey(resultString, xpos);
                            displayInstructionKey(resultString, xpos + 1);
                            refreshDone((byte) 1, 1 << 14);
                        }
                    }
                    else
                    {
                        // Show the chosen word of the bank in the answer slot
                        if(m_WordsBankLenght[line] != null)
                        {
                            int nWords = m_WordsBankLenght[line][0];
                            int wordIndex;
                            if(wordSelected == 2 && nWords > 0)
                            {
                                wordIndex = 0;
                            } else
                            if(wordSelected == 8 && nWords > 1)
                            {
                                wordIndex = 1;
                            } else
                            if(wordSelected == 4 && nWords > 2)
                            {
                                wordIndex = 2;
                            } else
                            if(wordSelected == 16 && nWords > 3)
                            {
                                wordIndex = 3;
                            } else
                            {
                                wordIndex = -1;
                            }
                            if(wordIndex != -1)
                            {
                                byte wordValue = getWordValue(line, wordSelected, false);
                                if(bTutorialMode && wordValue == 2)
                                {
                                    wordValue = 1;
                                }
                                if(1 == wordValue)
                                {
                                    g.setColor(16711680);
                                } else
                                if(2 == wordValue)
                                {
                                    g.setColor(15778315);
                                } else
                                if(3 == wordValue)
                                {
                                    g.setColor(65280);
                                } else
                                {
                                    g.setColor(11184810);
                                }
                                drawScribble(g, x, y, width);
                                int centerX = x + width / 2;
                                m_WordsBank[line][wordIndex].getChars(0, m_WordsBank[line][wordIndex].length(), Utils.charBuffer, 0);
                                int textX = centerX - ((KFont)m_FontNotePad.ro_ref).textWidth(Utils.charBuffer, 0, m_WordsBank[line][wordIndex].length()) / 2;
                                KGraphics.drawText(Utils.charBuffer, 0, m_WordsBank[line][wordIndex].length(), textX, y);
                            }
                        }
                    }
                    if(bDrawArrow)
                    {
                        targetX = x + width / 2;
                        targetWordWidth = width;
                        drawAsset(g, (byte) 1, x + width / 2, 12, 0);
                    }
                }
            }
        }
        if(!bDrawArrow && bMustDeleteTarget && !bTargetDeleted)
        {
            int widthTarget = ((Image)m_target.ro_ref).getWidth();
            int hight = ((Image)m_target.ro_ref).getHeight();
            int dstX = (x + width / 2) - widthTarget / 2;
            Utils.drawBackbufferRegion(g, dstX - 1, 11, widthTarget + 2, hight, dstX - 1, 11);
            bTargetDeleted = true;
        } else
        if(!bDrawArrow && bTargetDeleted && currentTime > displayDelayTime && mode != 2)
        {
            int splashX = lastDisplayX - ((Image)m_greenPaf.ro_ref).getWidth() / 2;
            if(splashX < 3)
            {
                splashX = 3;
            }
            if(splashX < x)
            {
                Utils.drawBackbufferRegion(g, splashX - 3, 24, x - splashX, 6, splashX - 3, 24);
            }
        }
    }
    
    /* Returns the ball x position in the high bits and its jump height in the low 16 bits */
    private long getBallJump(char[] charNotePadText, int beatLength, long elapsedTime, int firstTextPosition,
            int lastTextPosition, int nCurrentCharDraw, int jumpHeight, boolean splitInHalf) {
        // beatLength must be non-zero; a zero beatLength throws ArithmeticException here.
        int timeSheetLine = (int) (elapsedTime % beatLength);
        if (nCurrentCharDraw == firstTextPosition) {
            previousTimeInBeat = 0;
        }
        if (splitInHalf && (timeSheetLine = timeSheetLine * 50 / 100) < previousTimeInBeat) {
            timeSheetLine += beatLength / 2;
        }
        previousTimeInBeat = timeSheetLine;
        int minX = ((KFont) m_FontNotePad.ro_ref).textWidth(charNotePadText, 0, firstTextPosition);
        int maxX = ((KFont) m_FontNotePad.ro_ref).textWidth(charNotePadText, 0, lastTextPosition);
        int _x;
        _x = minX + ((maxX - minX) * timeSheetLine / beatLength);
        int delta = maxX - minX;
        int addX = _x - minX;
        int div = delta / 2 * (delta / 2 - delta);
        int mult = addX * (addX - delta);
        int _y = 0;
        if (div != 0) {
            _y = mult * jumpHeight / div;
        }
        return ((long)_x << 16) + _y;
    }
    
    private void updateLineSwitchPercent(long elapsedTime, byte n_ArrayNumber, int beatLength,
            int nCurrentCharDraw) {
        int[] LinesDisplayArray = m_LinesDisplayArray[n_ArrayNumber];
        lineSwitchPercent = 0;
        int nLineProgressPoint = 0;
        int segmentStart = Utils.charLastIndexOf(charBeats[n_ArrayNumber], '*', nCurrentCharDraw, 0);
        int nextProgressPos = Utils.charIndexOf(charBeats[n_ArrayNumber], '*', nCurrentCharDraw + 1,
                charBeatsLength[n_ArrayNumber] - nCurrentCharDraw - 1);
        if (nextProgressPos < 0) {
            nextProgressPos = segmentStart;
        }
        int splitMarkPos = Utils.charIndexOf(charBeats[n_ArrayNumber], '~', segmentStart,
                charBeatsLength[n_ArrayNumber] - segmentStart);
        int splitBeat = 0;
        if (splitMarkPos != -1) {
            if (splitMarkPos < nextProgressPos) {
                splitBeat = 1;
            }
        }
        for (int strScrollNum = 1; strScrollNum <= scrollPos; strScrollNum += 2) {
            nLineProgressPoint += LinesDisplayArray[strScrollNum + 1];
        }
        if ((nextProgressPos > nLineProgressPoint) && ((scrollPos + 1) / 2 != LinesDisplayArray[0])) {
            int timeSheetLine = (int) elapsedTime % beatLength;
            if (splitBeat == 1 && (timeSheetLine = timeSheetLine * 50 / 100) < previousTimeInBeat) {
                timeSheetLine += beatLength / 2;
            }
            lineSwitchPercent = (timeSheetLine * 100) / beatLength;
        }
    }
    
    private void drawBall(Graphics gBall, long elapsedTime, byte n_ArrayNumber, int beatLength,
            int nCurrentCharDraw) {
        int[] LinesDisplayArray = m_LinesDisplayArray[n_ArrayNumber];
        int nLineProgressPoint = 0;
        int segmentStart;
        segmentStart = Utils.charLastIndexOf(charBeats[n_ArrayNumber], '*', nCurrentCharDraw, 0);
        int nextProgressPos = Utils.charIndexOf(charBeats[n_ArrayNumber], '*', nCurrentCharDraw + 1,
                charBeatsLength[n_ArrayNumber] - nCurrentCharDraw - 1);
        if (nextProgressPos < 0) {
            nextProgressPos = segmentStart;
        }
        int splitMarkPos = Utils.charIndexOf(charBeats[n_ArrayNumber], '~', segmentStart,
                charBeatsLength[n_ArrayNumber] - segmentStart);
        boolean splitInHalf = false;
        if (splitMarkPos != -1) {
            if (splitMarkPos < nextProgressPos) {
                splitInHalf = true;
            }
        }
        long ballPosition = getBallJump(this.charLyrics[n_ArrayNumber], beatLength, elapsedTime, segmentStart,
                nextProgressPos, nCurrentCharDraw, 11, splitInHalf);
        int ballHeightY = (int) ballPosition & 0xFFFF;
        ballHeightY = 11 - ballHeightY;
        if (isOnTap(nCurrentCharDraw, n_ArrayNumber)) {
            ballHeightY = 11;
        }
        if (this.leftTarget != -1 && this.rightTarget != -1) {
            if (this.leftTarget <= nCurrentCharDraw && this.rightTarget >= nCurrentCharDraw) {
                ballHeightY = 11;
            }
        }
        int ballPositionX = (int) (ballPosition & 0xFFFF0000) >> 16;
        ballPositionX += 26;
        ballPositionX -= 5;
        int lineStart = 0;
        int displayLine = 1;
        int lineLength = LinesDisplayArray[2];
        
        while (displayLine < LinesDisplayArray[0]) {
            if (nCurrentCharDraw >= LinesDisplayArray[(displayLine << 1) + 1]) {
                ballPositionX -= ((KFont) this.m_FontNotePad.ro_ref).textWidth(this.charLyrics[n_ArrayNumber],
                        lineStart, lineLength + 1);
                displayLine++;
                if (displayLine <= LinesDisplayArray[0]) {
                    lineStart = LinesDisplayArray[(displayLine << 1) - 1];
                    lineLength = LinesDisplayArray[(displayLine << 1)];
                }
            } else {
                displayLine = LinesDisplayArray[0];
            }
        }
        nLineProgressPoint = 0;
        for (int strScrollNum = 1; strScrollNum <= scrollPos; strScrollNum += 2) {
            nLineProgressPoint += LinesDisplayArray[strScrollNum + 1];
        }
        
        if ((nextProgressPos > nLineProgressPoint) && ((scrollPos + 1) / 2 != LinesDisplayArray[0])) {
            if (nextProgressPos > (nLineProgressPoint + 1)) {
                ballPositionX = ballPositionX + (((26 + 240) - ballPositionX) * lineSwitchPercent) / 100;
                if (240 < ballPositionX) {
                    ballPositionX = ballPositionX - 240;
                }
            }
        }
        if ((m_ballImage != null) && (this.changeLine == false)) {
            drawAsset(gBall, (byte) 0, ballPositionX, ballHeightY, 0);
        }
        ballX = ballPositionX;
        ballY = ballHeightY;
    }

    public static void drawAsset(Graphics gAsset, byte byDrawType, int x, int y, int baseOffset) {
        switch (byDrawType) {
            case 0: /* ball */
                KGraphics.drawImage(m_ballImage, x, y);
                break;
            case 1: /* flashing target */
                int imageWidth = ((Image) m_target.ro_ref).getWidth();
                int imageHeight = ((Image) m_target.ro_ref).getHeight();
                if (baseOffset != 0)
                    gAsset.setColor(baseOffset);
                else
                    gAsset.setColor(m_ColorsSettings[COLOR_FLASH_TARGET]);
                gAsset.fillArc(x - 5, y - 1, imageWidth, imageHeight, 0, 360);
                KGraphics.drawImage(m_target, x - 5, y - 1);
                break;
            case 2: /* target arrow */
                int imageWidthArrow = ((Image) m_targetArrow.ro_ref).getWidth();
                int imageHeightArrow = ((Image) m_targetArrow.ro_ref).getHeight();
                KGraphics.drawRegion(m_targetArrow, 0, 0, imageWidthArrow, imageHeightArrow, baseOffset, x, y);
                break;
            case 3: /* grey arrow, lower left quarter */
                int arrowSize = (((Image)m_greyArrow.ro_ref).getWidth()/2);
                KGraphics.drawRegion(m_greyArrow, 0, arrowSize, arrowSize, arrowSize, baseOffset, x, y);
                break;
                
            case 4: /* grey arrow, upper left quarter */
                int arrowSizeAlpha = (((Image)m_greyArrow.ro_ref).getWidth()/2);
                
                KGraphics.drawRegion(m_greyArrow, 0, 0, arrowSizeAlpha, arrowSizeAlpha, baseOffset, x, y);
                break;
            case 5: /* grey arrow, upper right quarter */
                int arrowSizeAlpha1 = (((Image)m_greyArrow.ro_ref).getWidth()/2);
                KGraphics.drawRegion(m_greyArrow, arrowSizeAlpha1, 0, arrowSizeAlpha1, arrowSizeAlpha1, baseOffset, x, y);
                break;
            case 6: /* grey arrow, lower right quarter */
                int arrowSizeAlpha2 = (((Image)m_greyArrow.ro_ref).getWidth()/2);
                KGraphics.drawRegion(m_greyArrow, arrowSizeAlpha2, arrowSizeAlpha2, arrowSizeAlpha2, arrowSizeAlpha2, baseOffset, x, y);
                break;
            case 11: /* red x */
                KGraphics.drawImage(m_XRed, x, y);
                break;
            case 12: /* splash ball */
                KGraphics.drawImage(m_ballImageSplash, x, y);
                break;
            case 10: /* splash red X */
                int imageWidthX = ((Image) m_XRed.ro_ref).getWidth();
                int imageHeightX = ((Image) m_XRed.ro_ref).getHeight();
                KGraphics.drawImage(m_ballImageSplash, x, y);
                KGraphics.drawImage(m_XRed, x - ((imageWidthX - 10) / 2), y - ((imageHeightX - 10) / 2));
                break;
            case 9: /* green paf up */
                int imageWidthUp = ((Image) m_greenPaf.ro_ref).getWidth();
                int imageHeightUp = (((Image) m_greenPaf.ro_ref).getHeight()/2);
                KGraphics.drawImage(m_ballImageSplash, x, y);
                KGraphics.drawRegion(m_greenPaf,0,0, imageWidthUp,imageHeightUp,0, x - (Math.abs(imageWidthUp - 10) / 2), y -(Math.abs(imageHeightUp - 10) / 2));
                break;
            case 8: /* green paf down */
                int imageWidthDn = ((Image) m_greenPaf.ro_ref).getWidth();
                int imageHeightDn = (((Image) m_greenPaf.ro_ref).getHeight()/2);
                KGraphics.drawImage(m_ballImageSplash, x, y);
                KGraphics.drawRegion(m_greenPaf,0,imageHeightDn, imageWidthDn,imageHeightDn,0, x - (Math.abs(imageWidthDn - 10) / 2), y -(Math.abs(imageHeightDn - 10) / 2));
                break;
        }
    }
    
    private int getBigKey() {
        return ((this.m_keysSequence & 49152) >> 14) + 1;
    }
    
    private int getKeyValue(int iKey) {
        int keyValue = m_keysSequence & 0xFF;
        if (iKey == 1)
            keyValue &= 0xC0;
        else if (iKey == 2)
            keyValue &= 0x30;
        else if (iKey == 3)
            keyValue &= 0x0C;
        else if (iKey == 4)
            keyValue &= 0x03;
        keyValue = keyValue >> (8 - (iKey << 1));
        return keyValue;
    }
    
    private boolean checkKeyValue(short iRealKey, int iBigKey) {
        boolean keyOK = false;
        int keyValue = 0;
        if ((keyValue = this.getKeyValue(iBigKey)) == 1 && iRealKey == 8 // up
                || keyValue == 2 && iRealKey == 4 // left
                || keyValue == 3 && iRealKey == 16 // right
                || keyValue == 0 && iRealKey == 2) // down
            keyOK = true;
        return keyOK;
    }
    
    private boolean disableKey(int keyNum) {
        boolean keyWasEnabled = false;
        int mask = 0xFFFF;
        int keyVal = 0;
        if (keyNum == 1) {
            mask = 0xF7FF;
            keyVal = 0x0800;
        } else if (keyNum == 2) {
            mask = 0xFBFF;
            keyVal = 0x0400;
        } else if (keyNum == 3) {
            mask = 0xFDFF;
            keyVal = 0x0200;
        } else if (keyNum == 4) {
            mask = 0xFEFF;
            keyVal = 0x0100;
        }
        int keyState = (m_keysSequence & keyVal) >> (12 - keyNum);
        m_keysSequence = m_keysSequence & mask;
        if (keyState == 1)
            keyWasEnabled = true;
        return keyWasEnabled;
    }
    
    private static int generateKeysSequence(int countNb, int hub, int half) {
        int enables = 0xC000 + 0x3000 + 0x0F00;
        int combinetap = 0;
        int digit = 0;
        int combine = 0;
        int seed = (int) KUtils.s_previousTime & 0xFF;
        if ((seed % 2) == 0) {
            combine = 2;
        } else {
            combine = 3;
        }
        digit = (seed & 0xF0) & 0xC0;
        combinetap += digit;
        digit = ((digit >> 6) + 4);
        if ((digit % 2) == 0) {
            combinetap += (((digit + 1) % 4) << 4);
            if (combine == 2) {
                combinetap += (((digit + 2) % 4) << 2) + ((digit + 3) % 4);
            } else {
                combinetap += (((digit + 3) % 4) << 2) + ((digit + 2) % 4);
            }
        } else {
            combinetap += ((((digit - 1) % 4)) << 4);
            if (combine == 2) {
                combinetap += (((digit - 2) % 4) << 2) + ((digit - 3) % 4);
            } else {
                combinetap += (((digit - 3) % 4) << 2) + ((digit - 2) % 4);
            }
        }
        enables += combinetap;
        return enables;
    }
    
    /**
     * Draws up to three lyric lines starting at the display slot startScrollPos, with the
     * target, tap underlines and arrows, then previews the next block when the current one is
     * nearly done.
     */
    private void writeLine(Graphics gPrev, int lineIndex, int startScrollPos, boolean drawTargetText) {
        short cscolllineendchar = charLyricsLength[lineIndex];
        short cscollline = 0;
        int[] LinesDisplayArray = m_LinesDisplayArray[lineIndex];
        if (lastScrollPos == 5 && startScrollPos == 1) {
            changeLine = true;
        }
        boolean goingUp = false;
        if (startScrollPos > lastScrollPos) {
            goingUp = true;
        }
        lastScrollPos = startScrollPos;
        int linePositionY = 24;
        if (lineSwitchPercent != 0 || lineIndex != nLastLine) {
            if (this.mode == 2) {
                drawNotePadRegion(gPrev, Integer.MIN_VALUE);
                refreshDone((byte) 0, Integer.MIN_VALUE);
                refreshDone((byte) 0, 32);
                refreshDone((byte) 0, 16);
                refreshDone((byte) 0, 16384);
                refreshDone((byte) 0, 8192);
                lastWrittenWord = 0;
            } else {
                drawNotePadRegion(gPrev, 128);
            }
            refreshDone((byte) 0, 4096);
            refreshDone((byte) 0, 128);
            refreshDone((byte) 4, 65536);
            refreshDone((byte) 4, 131072);
            refreshDone((byte) 4, 262144);
            refreshDone((byte) 4, 524288);
        }
        /* Slide the lines up while switching to the next line */
        if (lineSwitchPercent > 0) {
            if (currentPos != LinesDisplayArray[startScrollPos]) {
                linePositionY = 24 - ((24 * lineSwitchPercent / 100));
                if (linePositionY < 24 && goingUp) {
                    linePositionY = 24;
                }
            }
        }
        int endIndexFont = (LinesDisplayArray[0] << 1) + 1;
        if (endIndexFont > startScrollPos + 5) {
            endIndexFont = startScrollPos + 5;
        }
        for (int i = startScrollPos; i < endIndexFont; i = i + 2) {
            short nTextBegins1 = (short) LinesDisplayArray[i];
            short nTextEnds1 = (short) LinesDisplayArray[i + 1];
            short nTextBegins2 = (short) LinesDisplayArray[i];
            short nTextEnds2 = (short) LinesDisplayArray[i + 1];
            boolean displayTarget = false;
            if (scrollPos == i && lineSwitchPercent == 0) {
                if ((mode != 2) && (this.displayDelayTime != -1L)
                        && (((LinesDisplayArray[0] << 1) - 1) == scrollPos))
                    bMustDeleteTarget = true;
                else
                    displayTarget = true;
            }
            if (!isRefreshDone((byte) 1, 128) || bRewriteLineAfterSplash) {
                KGraphics.drawText(charLyrics[lineIndex], nTextBegins1, nTextEnds1, 26,
                        linePositionY);
                bRewriteLineAfterSplash = false;
                changeLine = false;
            }
            Utils.SaveClip();
            if (mode == 1 && line != 0) {
                KGraphics.getGraphics().setClip(0, 0, KCanvas.m_width, 94);
            }
            if (!((i + 2) < endIndexFont)) {
                if (this.isLeaderLine()) {
                    if ((LinesDisplayArray[0] << 1) + 1 == (i + 2) && !changeLine) {
                        drawTarget(gPrev, linePositionY - 1, charLyrics[lineIndex], nTextBegins2,
                                nTextEnds2, true, displayTarget, drawTargetText);
                        drawTextAroundTarget(charLyrics[lineIndex], nTextBegins2, nTextEnds2, 26,
                                linePositionY, true);
                    }
                } else if (mode == 2) {
                    if (!isRefreshDone((byte) 1, 8192)
                            || (startScrollPos + 1) == (LinesDisplayArray[0] << 1)) {
                        drawTarget(gPrev, linePositionY - 1, charLyrics[lineIndex], nTextBegins2,
                                nTextEnds2, false, false, drawTargetText);
                        drawTextAroundTarget(charLyrics[lineIndex], nTextBegins2, nTextEnds2, 26,
                                linePositionY, false);
                        if (!displaySplashHit)
                            refreshDone((byte) 1, 8192);
                        else
                            refreshDone((byte) 4, 8192);
                    }
                } else if (!changeLine) {
                    drawTarget(gPrev, linePositionY - 1, charLyrics[lineIndex], nTextBegins2,
                            nTextEnds2, false, displayTarget, drawTargetText);
                    drawTextAroundTarget(charLyrics[lineIndex], nTextBegins2, nTextEnds2, 26,
                            linePositionY, false);
                }
            }
            Utils.RestoreClip();
            /* Underlines are only drawn below the lines after the first one */
            int notFirstLine = 0;
            if (!(i == startScrollPos)) {
                notFirstLine = 1;
            }
            int lineStart = LinesDisplayArray[i];
            int tapPos = -1;
            int spacePos = -1;
            int tapX = 0;
            int tapWidth = 0;
            int scanPos = 0;
            while (scanPos < nTextEnds2) {
                if ((tapPos = Utils.charIndexOf(charTaps[lineIndex], '*', nTextBegins2 + scanPos,
                        nTextEnds2 - scanPos)) != -1) {
                    tapPos -= nTextBegins2;
                    tapX = ((KFont) m_FontNotePad.ro_ref).textWidth(charLyrics[lineIndex], nTextBegins1, tapPos);
                    if ((spacePos = Utils.charIndexOf(charTaps[lineIndex], ' ', nTextBegins2 + tapPos,
                            nTextEnds2 - tapPos)) == -1) {
                        tapWidth = ((KFont) m_FontNotePad.ro_ref).textWidth(charLyrics[lineIndex], nTextBegins1 + tapPos,
                                nTextEnds1 - tapPos);
                    } else {
                        spacePos -= nTextBegins2;
                        tapWidth = ((KFont) m_FontNotePad.ro_ref).textWidth(charLyrics[lineIndex], nTextBegins1 + tapPos,
                                spacePos - tapPos);
                    }
                    int currentTap = getCurrentTap(tapPos + lineStart);
                    int j = getKeyValue(currentTap);
                    int nextTap = getNextTap(currentPos);
                    if (notFirstLine != 0 && !changeLine) {
                        gPrev.setColor(5789784);
                        if (!isRefreshDone((byte) 2, 65536 << j))
                            gPrev.drawRect(tapX + 26 + 1, linePositionY + 24, tapWidth, 1);
                        if ((currentTap < nextTap) || (nextTap == -1))
                            gPrev.setColor(5789784);
                        else {
                            if (currentTap == nextTap)
                                gPrev.setColor(m_ColorsSettings[COLOR_FLASH_TARGET]);
                            else
                                gPrev.setColor(255);
                        }
                        if (!isRefreshDone((byte) 2, 65536 << j)) {
                            gPrev.drawRect(tapX + 26, linePositionY + 23, tapWidth, 1);
                            if (!bTutorialMode)
                                refreshDone((byte) 2, 65536 << j);
                        }
                        
                    }
                    
                    int keyIndex = j;
                    /* Map the key value to the arrow's rotation */
                    switch (j) {
                        case 0:
                            j = 0;
                            break;
                        case 1:
                            j = 5;
                            break;
                        case 2:
                            j = 3;
                            break;
                        case 3:
                            j = 6;
                            break;
                    }
                    if (displayTarget && !changeLine) {
                        if (currentTap == nextTap) {
                            drawAsset(gPrev, (byte) 2, tapX + 26 + (tapWidth / 2)
                                    - ((((Image) m_targetArrow.ro_ref).getWidth()) << 1) / 3, 6, j);
                        } else if ((currentTap >= nextTap) && (nextTap != -1)) {
                            if (!this.isRefreshDone((byte) 2, 65536 << keyIndex)) {
                                drawAsset(gPrev, (byte) 4, tapX + 26 + (tapWidth / 2)
                                        - ((((Image) m_targetArrow.ro_ref).getWidth()) << 1) / 3, 6, j);
                                this.refreshDone((byte) 2, 65536 << keyIndex);
                            }
                        } else {
                            Utils.SaveClip();
                            KGraphics.getGraphics().setClip(tapX + 26 + (tapWidth / 2)
                                    - ((((Image) m_targetArrow.ro_ref).getWidth()) << 1) / 3, 3,
                                    (((Image) m_greyArrow.ro_ref).getWidth()) / 2, (((Image) m_greyArrow.ro_ref).getWidth()) / 2);
                            drawNotePadRegion(gPrev, Integer.MIN_VALUE);
                            Utils.RestoreClip();
                            drawAsset(gPrev, (byte) 3, tapX + 26 + (tapWidth / 2)
                                    - ((((Image) m_targetArrow.ro_ref).getWidth()) << 1) / 3, 6, j);
                            if (!bTutorialMode)
                                this.refreshDone((byte) 2, 65536 << keyIndex);
                            this.refreshDone((byte) 4, 32);
                        }
                    }
                    if (currentTap == nextTap && m_state != 6 && !changeLine) {
                        drawNotePadRegion(gPrev, 32);
                        refreshDone((byte) 0, 32);
                        drawAsset(gPrev, (byte) 4, 112, 120, j);
                        refreshDone((byte) 2, 32);
                        if (!this.isRefreshDone((byte) 1, 16)) {
                            displayInstructionKey(Utils.getWordsFrom(103, fileBufferString));
                            this.lastWrittenWord = 103;
                            this.refreshDone((byte) 1, 16);
                        }
                    }
                    if (nextTap == -1) {
                        displayAnswer = true;
                    } else {
                        displayAnswer = false;
                    }
                }
                if (tapPos != -1 && spacePos != -1) {
                    scanPos = spacePos;
                    continue;
                }
                scanPos = nTextEnds2;
            }
            linePositionY = linePositionY + 28;
        }
        /* Preview the beginning of the next lyrics block */
        if ((LinesDisplayArray[0] - (startScrollPos / 2)) < 3) {
            if (lineIndex < 3) {
                Utils.initTextRendering((KFont) m_FontPreviousText.ro_ref);
                LinesDisplayArray = m_LinesDisplayArray[lineIndex + 1];
                short nTextBegins1 = (short) LinesDisplayArray[1];
                short nTextEnds1 = (short) (LinesDisplayArray[1] + LinesDisplayArray[2]);
                if (startScrollPos == (m_LinesDisplayArray[lineIndex][0] << 1) - 1) {
                    cscollline = (short) LinesDisplayArray[3];
                    cscolllineendchar = (short) LinesDisplayArray[4];
                }
                if (!this.isRefreshDone((byte) 1, 128)) {
                    KGraphics.drawText(charLyrics[lineIndex + 1], nTextBegins1, nTextEnds1,
                            26, linePositionY);
                    if (startScrollPos == (m_LinesDisplayArray[lineIndex][0] << 1) - 1) {
                        linePositionY = linePositionY + 28;
                        KGraphics.drawText(charLyrics[lineIndex + 1], cscollline, cscolllineendchar,
                                26, linePositionY);
                    }
                }
                Utils.initTextRendering((KFont) (m_FontNotePad.ro_ref));
            }
        }
        if (!this.isRefreshDone((byte) 1, 128)) {
            this.refreshDone((byte) 1, 128);
        }
    }


    private void drawTextAroundTarget(char[] str, int startLetter, int length, int startX, int startY, boolean right) {
        boolean letterFound = false;
        int letterBefore = -1, letterAfter = -1;
        int spaceOffset = 0;

        KFont font = (KFont)m_FontNotePad.ro_ref;

        if (!right) {
            for (int i = 0; i < length; ++i) {
                if (str[startLetter+i] == '(') letterBefore = i-1;
                if (str[startLetter+i] == ')') { letterAfter = i+1; spaceOffset = i; break; }
            }
            spaceOffset = font.textWidth(str, startLetter, spaceOffset+1);
        } else {
            for (int i = length; i >= 0; --i) {
                if (str[startLetter+i] == ' ') { if (letterFound) { letterBefore = i; break; } }
                else letterFound = true;
            }
        }

        // the text is drawn from a fixed left margin
        if (letterBefore >= 0) {
            KGraphics.drawText(str, startLetter, letterBefore, 26, startY);
            if (!right)
                KGraphics.drawText(str, startLetter + letterAfter, length - letterAfter, spaceOffset + 26, startY);
        }
    }

    /**
     * Test if the player should tap on this position
     *
     */
    private boolean isOnTap(int position, byte i) {
        if (charTaps[i][position] == '*') return true;
        else return false;
    }

    private int getCurrentTap(int position) {
        int i, currentTap = -1;
        for (i = 0; i < 4; ++i) {
            if (position >= m_tapsPositions[i<<1] && position <= m_tapsPositions[(i<<1)+1]) {
                currentTap = i+1; break;
            }
        }
        return currentTap;
    }

    private int getNextTap(int position) {
        int i, nextTap = -1;
        for (i = 3; i >= 0; --i) {
            if (position <= m_tapsPositions[(i<<1)+1]) {
                nextTap = i+1;
            }
        }
        return nextTap;
    }

    private void getTapsPositions(byte i) {
        int start = 0;
        int previousStart = 0;
        int previousEnd = 0;

        int index = Utils.charIndexOf(charTaps[i], '*', start, charTapsLength[i]);

        for (int j = 0; j < 8; ++j) m_tapsPositions[j] = 0;

        int k = 0;
        if (index != -1) {
            previousStart = index;
            previousEnd = index;
        }
        while (index != -1) {
            index = Utils.charIndexOf(charTaps[i], '*', index + 1, charTapsLength[i] - (index + 1));
            if (index == previousEnd + 1) {
                previousEnd = index;
                continue;
            } else {
                m_tapsPositions[k] = (byte)previousStart;
                m_tapsPositions[k + 1] = (byte)previousEnd;
                k += 2;

                previousStart = index;
                previousEnd = index;
            }
        }

        // a leader line with fewer than two tap characters needs no tap
        start = 0;
        previousEnd = charTapsLength[i] - 1;

        while (start < charTapsLength[i]) {
            if (charTaps[i][start] == ' ') start++;
            else break;
        }

        while (previousEnd > -1) {
            if (charTaps[i][previousEnd] == ' ') previousEnd--;
            else break;
        }

        if (isLeaderLine()) {
            if (((previousEnd - start) + 1 < 2))  {
                bNoTap = true;
                lastHitSucceed = true;
                return;
            }
        }
    }

    /**
     * Checks if ball is on a target position
     */
    private boolean isOnTarget(int position, byte i) {
        boolean result = false;

        if (i == 0) {
            if (position > leftTarget && position <= rightTarget) result = true;
        } else {
            getTargetPositions(i);

            if (position >= leftTarget && position < rightTarget) {
                result = true;
                if (Math.abs(targetX - ballX) <= targetWordWidth * 10 / 100) {
                    accuracy = 4;
                } else if (Math.abs(targetX - ballX) <= targetWordWidth * 30 / 100){
                    accuracy = 3;
                } else {
                    accuracy = 2;
                }
            } else accuracy = 0;
        }
        return result;
    }

    /**
     * Get positions in which the ball must pass
     */
    private void getTargetPositions(byte i) {
        leftTarget = Utils.charIndexOf(charLyrics[i], '(', 0, charLyricsLength[i]);
        rightTarget = Utils.charIndexOf(charLyrics[i], ')', 0, charLyricsLength[i]);

        if (leftTarget == -1 || rightTarget == -1) {
            leftTarget = Utils.charLastIndexOf(charLyrics[i], ' ', charLyricsLength[i] - 1, 0);
            rightTarget = charLyricsLength[i] - 1;
        }
    }

    /**
     * Count the number of lines to allocate and save space for in array (m_LinesDisplayArray)
     *
     */
    private void fillLinesDisplayArray(int i) {
        int index = 0;
        int maxLength = 0;
        int previousEnd = charLyricsLength[i] - 1;
        int count = 0;
        int previousIndex;

        System.arraycopy(charLyrics[i], 0, Utils.charBuffer, 0, charLyricsLength[i]);
        index++;

        if ((maxLength = getMaxStringLength2(Utils.charBuffer, 0, charLyricsLength[i] - 1)) <= 0)
            maxLength = charLyricsLength[i];

        while (maxLength < previousEnd) {
            previousIndex = maxLength + 1;

            count = getMaxStringLength2(Utils.charBuffer, previousIndex, previousEnd);
            maxLength++;

            if (0 != count)
                maxLength += count;
            else maxLength += (previousEnd - previousIndex) + 1;

            index++;
        }

        m_LinesDisplayArray[i] = new int[(index << 1) + 1];
        m_LinesDisplayArray[i][0] = index;
        // store the start and the length of each line
        previousEnd = charLyricsLength[i] - 1;
        index = 1;
        int previousMax = 0;
        int previousLength = 0;

        if ((maxLength = getMaxStringLength2(Utils.charBuffer, 0, previousEnd)) <= 0)
            maxLength = charLyricsLength[i];
        m_LinesDisplayArray[i][1] = previousMax;
        m_LinesDisplayArray[i][2] = maxLength;

        previousMax = maxLength;
        while (previousMax < previousEnd) {
            previousIndex = previousMax + 1;

            count = getMaxStringLength2(Utils.charBuffer, previousIndex, previousEnd);
            previousMax++;

            if (0 != count)
                previousLength = count;
            else previousLength = (previousEnd - previousIndex) + 1;

            index++;

            m_LinesDisplayArray[i][(index << 1) - 1] = previousMax;
            m_LinesDisplayArray[i][(index << 1)] = previousLength;

            previousMax += previousLength;
        }
    }

    private int getMaxStringLength2(char[] string, int start, int end) {
        int s = Utils.charLastIndexOf(string, ' ', end, start);
        int b = Utils.charLastIndexOf(string, '-', end, start);

        if (b > s) s = b;

        int startLine = 0;

        /*  Trim spaces  */
        int trimStart = start, trimEnd = end;

        while (trimStart < trimEnd) {
            if (string[trimStart] == ' ') trimStart++;
            else break;
        }
        while (trimStart < trimEnd) {
            if (string[trimEnd] == ' ') trimEnd--;
            else break;
        }

        b = Utils.charLastIndexOf(string, ' ', s - 1, start);
        s = Utils.charLastIndexOf(string, '-', b - 1, start);

        if (s > b) b = s;

        if (((KFont)m_FontNotePad.ro_ref).textWidth(string, trimStart, trimEnd - trimStart + 1) <= 183)
            return 0; /*no more breaks*/

        s = b; /* exceed the width, set the last cord*/

        int increment = 0;
        if (((KFont)m_FontNotePad.ro_ref).textWidth(string, trimStart, s - trimStart + 1) > 183) {
            //if previous to preMarked char width exceeds the max line width, add an enter
            increment = 1;
        }

        // Move the break backward, word by word, until the selected text fits.
        while (((KFont)m_FontNotePad.ro_ref).textWidth(string, trimStart, s - trimStart + 1) > 183) {
            s = Utils.charLastIndexOf(string, ' ', s, start);

            if (s == -1) {
                s = 0;
                break;
            }
            s--;
        }

        startLine = s + increment;

        if (startLine == -1)
            startLine = trimEnd;
        return startLine - trimStart;
    }

    private void countWordsBankLenght2(int flash, int i, char[] words, int wordsOffset, int wordsLength) {
        int index = 0;
        int start = 0;
        int count = 0;
        int[] tempLenghts = null;

        m_WordsBank[i] = new String[4];
        do {
            index = Utils.charIndexOf(words, '/', index + 1, wordsLength - index);
            if (index != -1) {
                m_WordsBank[i][count] = new String(words, start, index - start);
                start = index + 1;
                count++;
            }
        } while (index != -1);

        tempLenghts = new int[(count << 2) + 1];
        tempLenghts[0] = count;
        m_WordsBankLenght[i] = tempLenghts;

        /* remove words in case of less words to shuffle */
        if (count == 3) m_WordsBankScore[i] &= 0xFC;
        if (count == 2) m_WordsBankScore[i] &= 0xF0;

        shuffleWordBank(i, count);

        //set words positions
        int j = 0;
        int pos = 0;
        int step = KCanvas.m_width;

        for (j = 0; j < count; ++j) {
            m_WordsBank[i][j].getChars(0, m_WordsBank[i][j].length(), Utils.charBufferTmp, 0);

            int wordLength = (byte)m_WordsBank[i][j].length();
            step = KCanvas.m_width / 2;

            index = 0;
            pos = j;

            if (pos == 1 || pos == 3) {
                index += step - 1;
                step++;
            }

            if (pos == 2 && count == 3) {
                index += step / 2;
            }

            if (m_FontNotePad == null) return;

            if (m_FontNotePadSmall == null) m_FontNotePadSmall = (KRes)HeapManager.instance.get("fontBattleSmall.fpak", 0, false);

            // Shorten the word until it fits its slot
            while (((KFont)m_FontNotePadSmall.ro_ref).textWidth(Utils.charBufferTmp, 0, wordLength) > step - 2) {
                wordLength--;
            }

            int offsetX = (step - ((KFont)m_FontNotePadSmall.ro_ref).textWidth(Utils.charBufferTmp, 0, wordLength)) / 2;
            offsetX += 1;

            int boxWidth = ((KFont)m_FontNotePadSmall.ro_ref).textWidth(Utils.charBufferTmp, 0, wordLength) + 2;

            // The box is at least as wide as "mm", so short words still get a usable box; boxShift
            // centres the word in the wider box.
            Utils.charBuffer[0] = 'm';
            Utils.charBuffer[1] = 'm';
            int minBoxWidth = ((KFont)m_FontNotePadSmall.ro_ref).textWidth(Utils.charBuffer, 0, 2);

            int boxShift = 0;
            if (minBoxWidth > boxWidth) {
                boxShift = (minBoxWidth - boxWidth) / 2;
                boxWidth = minBoxWidth;
            }

            tempLenghts[(j << 2) + 1] = wordLength;
            tempLenghts[(j << 2) + 2] = index + offsetX - ((Image)m_targetArrow.ro_ref).getWidth() / 4;
            tempLenghts[(j << 2) + 3] = index - 1 + offsetX - boxShift - ((Image)m_targetArrow.ro_ref).getWidth() / 4;  // 1 - pixel for separation
            tempLenghts[(j << 2) + 4] = boxWidth;
        }
    }

    /**
     * Shuffle word bank
     */
    private void shuffleWordBank(int i, int size) {
        String[] tempWords = new String[4];
        if (mode == 2) {
            return; //words are not shuffled in this mode
        }
        long randomizer = System.currentTimeMillis();
        int[] indexes = new int[size];
        indexes[0] = (int)(randomizer % size);
        indexes[1] = (int)((randomizer / 109) % size);
        if (indexes[0] == indexes[1]) indexes[1] = (indexes[1] + 1) % size;
        if (size > 2) {
            while (indexes[2] == indexes[1] || indexes[2] == indexes[0]) {
                indexes[2]++;
            }
        }
        if (size > 3) {
            while (indexes[3] == indexes[1] || indexes[3] == indexes[0] || indexes[3] == indexes[2]) {
                indexes[3]++;
            }
        }

        int temp = 0;

        // Copy Current Words
        for (int j = 0; j < size; ++j) tempWords[j] = m_WordsBank[i][j];

        // Place into their new positions
        for (int j = 0; j < size; ++j) {
            m_WordsBank[i][indexes[j]] = tempWords[j];
            temp |= (m_WordsBankScore[i] & (WORD_SCORE[j])) << (j << 1) >> (indexes[j] << 1) & 0xFF;
        }

        // Shuffle Scores
        m_WordsBankScore[i] = temp;
    }

    private boolean isLeaderLine() {
        if (mode == 1 && line == 0) {
            return true;
        }

        return false;
    }

    private void setCrowdMeterColor(byte type, int multiplier, int energy) {
        currentColorSet = type;
        if (type == 2) {
            int colorA = 0;

            if (multiplier <= 25) {
                colorA = 0x3471B5;
            } else if (multiplier <= 50) {
                colorA = 0x5592D6;
            } else if (multiplier <= 75) {
                colorA = 0x76B3F7;
            } else if (multiplier <= 100) {
                colorA = 0x98D5FF;
            }
            int colorB = colorA;

            m_ColorsSettings[0] = colorA;
            m_ColorsSettings[1] = colorB;

            if (tapsSucceed > 0 && isLeaderLine()) {
                drawMultiplier(tapsSucceed);
            } else drawMultiplier(0);
        } else {
            int colorA = 0;
            int colorB = 0;

            if (energy == 0) {
                colorA = 0x960000;
                colorB = 0xFF0000;
            } else if (energy == 100) {
                colorA = 0x009600;
                colorB = 0x00FF00;
            } else if (energy == 50) {
                colorA = 0x969600;
                colorB = 0xFFFF00;
            } else if (energy < 50) {
                colorA = 0x960000 + ((energy*3) <<8);
                colorB = 0xFF0000 + ((energy*5) <<8);
            } else if (energy > 50) {
                colorA = 0x009600 + ((150-(((energy-50)*3))) <<16);
                colorB = 0x00FF00 + ((255-(((energy-50)*5))) <<16);
            }

            m_ColorsSettings[0] = colorA;
            m_ColorsSettings[1] = colorB;
        }
    }

    private static void createLEDImage() {
        if (m_ledProgressBar != null) return;

        Image image = Image.createImage(74, 8);
        Graphics g = image.getGraphics();

        g.drawImage(KGraphics.createGradient(37, 0xFF0000, 0xFFFF00, false), 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(KGraphics.createGradient(37, 0xFFFF00, 0x00FF00, false), 37, 0, Graphics.TOP | Graphics.LEFT);

        m_ledProgressBar = KResource.addUserResource(image);
    }

    private static void drawBonusBar(Graphics g, int bonus) {
        if (bonus > 100) bonus = 100;
        else if (bonus < 0) bonus = 0;

        int length;

        if (bonus == 0) length = 0;
        else if (bonus % 25 != 0) length = 2 * (bonus % 25);
        else length = (25 * 2);

        int base;
        base = KCanvas.m_height - ((Image)m_meterImage.ro_ref).getHeight();
        base -= 8;
        base += 6;

        int color1, color2;

        if (bonus <= 25) {
            color1 = 0x000000;
            color2 = 0x3471B5;
        } else if (bonus <= 50) {
            color1 = 0x3471B5;
            color2 = 0x5592D6;
        } else if (bonus <= 75) {
            color1 = 0x5592D6;
            color2 = 0x76B3F7;
        } else {
            color1 = 0x76B3F7;
            color2 = 0x98D5FF;
        }

        g.setColor(0x000000);
        g.fillRect(28, base, 50, 5);            //BACK
        g.setColor(color1);
        g.fillRect(28, base + 1, 50, 3);        //empty part
        g.setColor(color2);
        g.fillRect(28, base + 1, length, 3);    //filled part
    }

    private void drawCrowdMeter(Graphics g, int energy, int bonusLevel, int minimum) {
        Utils.SaveClip();
        g.setClip(0, 0, KCanvas.m_width, KCanvas.m_height);

        if (m_ledProgressBar == null) return;

        if (bonusLevel > 100) bonusLevel = 100;
        else if (bonusLevel < 0) bonusLevel = 0;

        if (energy > 100) energy = 100;
        else if (energy < 0) energy = 0;

        int scoreX = 2;

        // meter background
        int ledLength = energy * 3 / 4;
        int thresholdLed = minimum * 3 / 4;
        g.setColor(m_ColorsSettings[0]);

        int temp1 = KCanvas.m_height - ((Image)m_meterImage.ro_ref).getHeight();
        temp1 -= 8;

        g.fillRect(4, temp1 + 2, 21, 8);    //BACK
        if ((energy <= minimum / 2) || (energy >= minimum)) {    //draw line or not
            if (m_ColorsSettings[0] < m_ColorsSettings[1]) {
                g.setColor(m_ColorsSettings[1]);
                g.drawRect(4, temp1 + 2, 20, 7);     //BACK line
            }
        }

        // LED
        temp1 = KCanvas.m_height;
        temp1 -= 8;
        temp1 -= ((Image)m_ledProgressBar.ro_ref).getHeight() + 1;

        KGraphics.drawImage(m_ledProgressBar, 4, temp1);
        g.setColor(0);
        g.fillRect(4 + ledLength, temp1, 75 - ledLength, ((Image)m_ledProgressBar.ro_ref).getHeight());

        // meter
        temp1 = KCanvas.m_height - ((Image)m_meterImage.ro_ref).getHeight();
        temp1 -= 8;

        KGraphics.drawImage(m_meterImage, 2, temp1);

        g.setClip(0, 0, KCanvas.m_width, KCanvas.m_height);

        // lower bonus
        if (bonusLevel >= 0) {
            drawBonusBar(g, bonusLevel);
        }

        // pass threshold
        int thresholdX = thresholdLed + 2 - 1;

        int thresholdY = KCanvas.m_height;
        thresholdY -= 8;
        thresholdY -= ((Image)m_ledProgressBar.ro_ref).getHeight();
        thresholdY -= 2;

        KGraphics.drawRegion(m_thresholdImage, 0, 0, ((Image)m_thresholdImage.ro_ref).getWidth(),
                ((Image)m_thresholdImage.ro_ref).getHeight(), Sprite.TRANS_ROT180, thresholdX, thresholdY);

        thresholdY += ((Image)m_ledProgressBar.ro_ref).getHeight() - 2;

        KGraphics.drawImage(m_thresholdImage, thresholdX, thresholdY);

        if (mode == 2 && currentColorSet != 1) setCrowdMeterColor((byte)1, bonus, score);
        else if (mode == 1 && line != 0 && currentColorSet != 1) setCrowdMeterColor((byte)1, bonus, score);
        else if (isLeaderLine() && currentColorSet != 2 && currentTime < holdEndTime - currentTempo) {
            setCrowdMeterColor((byte)2, bonus, score);
        }

        if (!(currentColorSet == 1) && !(tapsSucceed == 0) && !bPullingBack) {
            drawMultiplier(tapsSucceed + 1);
        } else {
            // lower score
            int shownScore = score - pullback;
            if (shownScore < 0) shownScore = 0;

            int targetY = KCanvas.m_height - ((Image)m_meterImage.ro_ref).getHeight();
            targetY -= 8;

            if (m_scoreDigitsImage != null) {
                if (shownScore >= 100) scoreX += 3;
                else if (shownScore >= 10) scoreX += 5;
                else scoreX += 7;

                if (shownScore >= 100) {
                    KGraphics.drawRegion(m_scoreDigitsImage, (shownScore / 100) % 5 * (6 / 2), (shownScore / 100) / 5 * 6,
                            (6 / 2), 6, 0, scoreX, targetY + 3);
                    scoreX += 4;
                }

                if (shownScore >= 10) {
                    if (shownScore >= 100) shownScore -= 100;
                    KGraphics.drawRegion(m_scoreDigitsImage, (shownScore / 10) % 5 * (6 / 2), (shownScore / 10) / 5 * 6,
                            (6 / 2), 6, 0, scoreX, targetY + 3);
                    scoreX += 4;
                }

                if (shownScore >= 0) {
                    KGraphics.drawRegion(m_scoreDigitsImage, shownScore % 10 % 5 * (6 / 2), shownScore % 10 / 5 * 6,
                            (6 / 2), 6, 0, scoreX, targetY + 3);
                    scoreX += 4;
                }

                KGraphics.drawRegion(m_scoreDigitsImage, 15, 6,
                        7, 6, 0, scoreX, targetY + 3);
            }
        }

        Utils.RestoreClip();
    }

    /**
     * Draws the multiplier sign followed by its digit
     */
    private static void drawMultiplier(int multiplier) {
        int scoreY = KCanvas.m_height - ((Image)m_meterImage.ro_ref).getHeight() - 8;

        if (multiplier > 0) {
            KGraphics.drawRegion(m_scoreDigitsImage, 18, 0, 3, 3, 0, 11, scoreY + 3 + 3);
            KGraphics.drawRegion(m_scoreDigitsImage, multiplier * 3, 0, 3, 6, 0, 15, scoreY + 3);
        }
    }

    /**
     * Draws a circular meter.
     * @param nLeftX left x of the meter image.
     * @param nTopY top y of the meter image.
     * @param nPercent filled percentage for the meter.
     * @param nPercentMax line length percentage to complete.
     */
    private void drawProgressCircle(final Graphics g, int nLeftX, int nTopY, int nPercent, int nPercentMax)
    {
        if (nLeftX > KCanvas.m_width - ((Image)m_holdMeterImage.ro_ref).getWidth())
            nLeftX = KCanvas.m_width - ((Image)m_holdMeterImage.ro_ref).getWidth();
        int img_h = ((Image)m_holdMeterImage.ro_ref).getHeight();

        nLeftX++;
        nTopY++;
        nLeftX--;
        nTopY--;
        KGraphics.drawImage(m_holdMeterImage, nLeftX, nTopY);

        // the arcs are drawn inside the one pixel frame of the meter image
        nLeftX++;
        nTopY++;
        img_h -= 2;

        if (nPercentMax > 100)
            nPercentMax = 100;
        if (nPercent > 100)
            nPercent = 100;

        final int angleMax = nPercentMax*360/100;
        int angle = nPercent*360/100;
        if (angle > angleMax)
            angle = angleMax;

        g.setColor(0xAAAAAA);
		g.fillArc(	nLeftX,
					nTopY,
					img_h,
					img_h,
					90-angleMax,
					angleMax-angle);

        g.setColor(0x5592D6);
		g.fillArc(	nLeftX,
					nTopY,
					img_h,
					img_h,
					90-angle,
					angle);

        nLeftX--;
		nTopY--;
		nLeftX++;
		nTopY++;
		nLeftX--;
		nTopY--;
        KGraphics.drawImage(m_holdMeterBorderImage, nLeftX, nTopY);
        int dirty = 256;

		if (nLeftX>120)
			dirty = 512;
		if (nTopY>109)
			dirty <<= 2;
		refreshDone((byte) 3, dirty);
    }


    private void refreshScore()
    {
        switch (mode)
        {
        case 1:
            if (line == 0)
            {
                if (!lastHitSucceed)
					bonus = tmpBonus;
				else
					tmpBonus = bonus;

				if (bonus > 100)
					bonus = 100;
            }
            else
            {
                score -= 8;
                if (score < 0)
                    score = 0;

                int scrMax;
                pullback = 0;

                if (word != 0 && accuracy != 0 && lastHitSucceed)
                {
                    int wordScore = 0;
                    wordScore += word;
					wordScore += accuracy;

                    int nScore = (4*nPercentMax/100)+1;
					nScore = nScore>4 ? 4 : nScore;

					scrMax = nPercentMax>50 ? 25 : (nPercentMax/2)+1;
					scrMax = scrMax>25 ? 25 : scrMax;
					scrMax = tmpBonus < scrMax ? tmpBonus : scrMax;

                    int nBonus = scrMax;
					nBonus /= 6;
					nBonus = nBonus < 0 ? 0 : nBonus;

                    score += wordScore+nScore+nBonus;
                    if (score > 100)
                        score = 100;
                }
                else if (!lastHitSucceed)
                {
                    if (bonus < 0)
                        bonus = 0;
                }
				tmpBonus = bonus;

				byte wordPoints = word;

				// 0: missed word, 6: good word, 8: best word
				if (wordPoints != 0
					&& (wordPoints != 6
					|| (this.battleType   == 3
					|| this.battleType    == 2
                    || this.battleType    == 1)))
				{
					this.wordStreak++;
					if (wordPoints == 8)
                    {
                        this.cpt_wordBest++;
                    }
					else if (wordPoints == 6)
					{
                        this.cpt_wordGood++;
                        this.cpt_rankPoints--;
                    }
				}
				else
				{
                    this.cpt_rankPoints -= 2;
					this.cpt_wordWrong++;
					this.wordStreak = 0;
				}

				// 4: perfect, 3: good, 2: ok, 0: missed
				if (accuracy == 4)
                {
                    this.cpt_accPerfect++;
                }
				else if (accuracy == 3)
				{
                    this.cpt_accGood++;
                    this.cpt_rankPoints--;
                }
				else
				{
					this.cpt_rankPoints -= 2;
                    if (accuracy == 2)
                    {
                        this.cpt_accOk++;
                    }
                    else if (accuracy == 0)
                    {
                        this.cpt_accMissed++;
                    }
                }
            }
            break;

        case 2:
            score -= 8;
            if (isDefenseSuccessful())
            {
                score += 8;
            }
            else
            {
		        this.cpt_rankPoints--;
                this.cpt_blockMissed++;
            }

            if (score < 0)
            {
                score = 0;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Returns the current rank.
     * @return the current rank.
     */
	public final byte getRank()
    {
		return	(score<this.threshold)? (byte)5
				: (cpt_rankPoints*10>rankMaxPoints*9
					&& cpt_accMissed == 0
					&& cpt_wordWrong == 0
					&& cpt_blockMissed == 0)? (byte)1
                : (cpt_rankPoints*10>rankMaxPoints*8)? (byte)2
				: (cpt_rankPoints*10>rankMaxPoints*7)? (byte)3 : (byte)4;
    }

    private boolean isDefenseSuccessful()
    {
        return ((tapsSucceed >= level-1) && (tapsSucceed >= 2));
    }

    private static void drawAnimRec(final Graphics g, final int p_nX, final int p_nY, final int p_nW, final int p_nH, final int p_dwColorDown)
    {
		int nH = p_nH;
		if (p_nY + nH >= KCanvas.m_height - 8)
			nH = KCanvas.m_height - 8 - p_nY - 1;

		g.setColor(0xffffff);

		g.drawRect(p_nX-1, p_nY-1, p_nW+1, nH+1);

		// save the current clip
		final int	clipX = g.getClipX(),
					clipY = g.getClipY(),
					clipWidth = g.getClipWidth(),
					clipHeight = g.getClipHeight();

		g.setClip(p_nX, p_nY, p_nW, nH);

		Image gradient = KGraphics.createGradient(nH, p_dwColorDown);

		final int step = 4;
		int i = p_nX;
		while (i<p_nX+p_nW)
		{
			g.drawImage(gradient, i, p_nY, 0);

			i += step;
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

	private void drawNotePadRegion(final Graphics g, int nKey)
	{
		int h = 0, w = 0, x = 0, y = 0;
		byte slot = 0;
		switch (nKey)
		{
		case Integer.MIN_VALUE:
			w = KCanvas.m_width;
			h = 165;
			break;

		// The scratch keys fall through to count slot: 1 gives 0, 2 gives 1, 4 gives 2, 8 gives 3.
		// Even slot sits at x 0 and odd slot at x 120, and slot/2 picks the row.
		case 8:
			slot = 1;
		case 4:
			slot++;
		case 2:
			slot++;
		case 1:
			// scratch zones, two per row
			w = 120;
			h = ((Image)m_scratchImage.ro_ref).getHeight();
			x = (slot%2*240)>>1;
			y = (slot/2)*h+109-1;
			break;

		case 16:
			y = 120;
			w = 90;
			h = KGraphics.textHeight();
			break;

		case 32:
			x = 111;
			y = 119;
			w = 19;
			h = 20;
			x -= 4;
			w += 4;
			h += 2;
			break;

		case 64:
			w = ((Image)m_nextImage.ro_ref).getWidth();
			h = ((Image)m_nextImage.ro_ref).getHeight();
			x = KCanvas.m_width-w;
			y = 165;
			y -= h;
			break;

		case 128:
			w = 240;
			h = 107;
			break;

		case 2048:
			slot = 1;
		case 1024:
			slot++;
		case 512:
			slot++;
		case 256:
			x = meterPositionX[slot]+2;
			y = meterPositionY[slot];
			w = ((Image)m_holdMeterImage.ro_ref).getWidth()+1;
			h = ((Image)m_holdMeterImage.ro_ref).getHeight()+1;
			w++;
			h++;
			x += 9;
			y -= 3;
			break;

		case 4096:
			x = lastDisplayX-26;
			x = x<0 ? 0 : x;

			w = 52;

			if ((m_LinesDisplayArray[line][0]<<1)-1 == scrollPos && (!isLeaderLine() || lastHitSucceed) && mode != 2)
				h = 24;
			else
				h = 29;
			break;

		case 16384:
			x = 60;
			w = 120;
			y = 120;
			h = KGraphics.textHeight();
			break;

		case 32768:
			x = 111;
			y = 120;
			w = 129;
			h = 18;
			break;

		default:
            break;
		}

		Utils.drawBackbufferRegion(g, x, y, w, h, x, y);
	}

    private void load5man(byte emo)
    {
        final int bkgSegmentLeft = 20,
                  bkgSegmentWidthTotal = KCanvas.m_width-(bkgSegmentLeft<<1),
                  bkgSegmentHeight = 90;
        int charPositionX = 0,
			bkgSegmentTop = 0;
        final int percent = Utils.getLoadingPercent();
        Graphics gmSave = null;
        int nStep = 0;
        while (nStep != -1)
        {
            switch (nStep)
            {
            case 0:
                bIntroDrawn = false;
                gmSave = KGraphics.setGraphics(Utils.getBackBufferGraphics());

				if (m_state == 9)
					bkgSegmentTop = KCanvas.m_height-bkgSegmentHeight-8-1;
                else
                    bkgSegmentTop = KCanvas.m_height>>1;

                drawAnimRec(Utils.getBackBufferGraphics(), bkgSegmentLeft, bkgSegmentTop, bkgSegmentWidthTotal, bkgSegmentHeight, 0xff0000);

                charPositionX = bkgSegmentWidthTotal/4;
				AnimInstance nh20 = (AnimInstance)HeapManager.instance.get(getAnimConstant((byte)2), (byte)0, emo);

				bkgSegmentTop++;
				nh20.draw(bkgSegmentWidthTotal+bkgSegmentLeft, bkgSegmentTop-(nh20.getBottom()-bkgSegmentHeight), false, false);

                KGraphics.setGraphics(gmSave);
                Utils.loadingRefresh(percent);
            break;

            case 1:
                KGraphics.setGraphics(Utils.getBackBufferGraphics());
				AnimInstance opponentPartnerAnim = (AnimInstance)HeapManager.instance.get(getAnimConstant(opponentPartner), (byte)0, emo);

				opponentPartnerAnim.draw((charPositionX*3)+bkgSegmentLeft, bkgSegmentTop-(opponentPartnerAnim.getBottom()-bkgSegmentHeight), false, false);

                KGraphics.setGraphics(gmSave);
                Utils.loadingRefresh(percent);
            break;

            case 2:
                KGraphics.setGraphics(Utils.getBackBufferGraphics());
				AnimInstance rapperPartnerAnim = (AnimInstance)HeapManager.instance.get(getAnimConstant(rapperPartner), (byte)0, emo);

                rapperPartnerAnim.draw((charPositionX<<1)+bkgSegmentLeft, bkgSegmentTop-(rapperPartnerAnim.getBottom()-bkgSegmentHeight), false, false);

                KGraphics.setGraphics(gmSave);
                Utils.loadingRefresh(percent);
            break;

            case 3:
                KGraphics.setGraphics(Utils.getBackBufferGraphics());
				AnimInstance opponentAnim = (AnimInstance)HeapManager.instance.get(getAnimConstant(opponent), (byte)0, emo);

				opponentAnim.draw(charPositionX+bkgSegmentLeft, bkgSegmentTop-(opponentAnim.getBottom()-bkgSegmentHeight), false, false);

                KGraphics.setGraphics(gmSave);
                Utils.loadingRefresh(percent);
            break;

            case 4:
                KGraphics.setGraphics(Utils.getBackBufferGraphics());
				AnimInstance rapperAnim = (AnimInstance)HeapManager.instance.get(getAnimConstant(rapper), (byte)0, emo);

				rapperAnim.draw(bkgSegmentLeft, bkgSegmentTop-(rapperAnim.getBottom()-bkgSegmentHeight), false, false);

                Utils.getBackBufferGraphics().setClip(0, 0, KCanvas.m_width, KCanvas.m_height);
                KGraphics.setGraphics(gmSave);
            break;

            default:
                nStep = -2;
                break;
            }
            nStep++;

            if (Utils.clearKeyIsEnable())
                return;
        }
    }

    private void load5manDespair()
    {
        final int bkgSegmentLeft = 20,
                  bkgSegmentWidthTotal = KCanvas.m_width-(bkgSegmentLeft<<1),
                  bkgSegmentHeight = (KCanvas.m_height<<1)/5,
                  charPositionX = bkgSegmentWidthTotal>>2;
        int i = 0;
        bIntroDrawn = false;
        final Graphics gmSave = KGraphics.setGraphics(Utils.getBackBufferGraphics());

		int bkgSegmentTop;
		if (m_state == 9)
			bkgSegmentTop = KCanvas.m_height-bkgSegmentHeight-8-1;
        else
            bkgSegmentTop = bkgSegmentHeight;

		drawAnimRec(Utils.getBackBufferGraphics(), bkgSegmentLeft, bkgSegmentTop, bkgSegmentWidthTotal, bkgSegmentHeight, 0xff0000);

		final KRes rpImage = (KRes)HeapManager.instance.get(13313, (byte)1, 0);
		Utils.getBackBufferGraphics().setClip(0, 0, KCanvas.m_width, bkgSegmentTop + bkgSegmentHeight);
		int xRapper = 0, yRapper = 0;
		final int anchorX = (((Image)rpImage.ro_ref).getWidth()>>1);
        while (i<5)
        {
			switch (i)
			{
				case 0:
					xRapper = bkgSegmentLeft+charPositionX+(charPositionX>>4)-anchorX;
					yRapper = bkgSegmentTop-6;
					break;
				case 1:
					xRapper = bkgSegmentLeft+charPositionX-(charPositionX*3/5)-anchorX;
					yRapper = bkgSegmentTop+3;
					break;
				case 2:
					xRapper = bkgSegmentLeft+(charPositionX*3)-((charPositionX<<1)/7)-anchorX;
					yRapper = bkgSegmentTop+7;
					break;
				case 3:
					xRapper = bkgSegmentLeft+(charPositionX*3)+((charPositionX<<1)/3)-anchorX;
					yRapper = bkgSegmentTop-7;
					break;
				default:
					break;
			}

            KGraphics.drawRegion(rpImage, 0, 0, ((Image)(rpImage.ro_ref)).getWidth(), ((Image)(rpImage.ro_ref)).getHeight(), i == 1 ? 0 : 2, xRapper, yRapper);
            i++;
        }
        KGraphics.setGraphics(gmSave);
        if (!Utils.loadingRefresh(25))
			return;

        KGraphics.setGraphics(Utils.getBackBufferGraphics());
		AnimInstance rh20 = (AnimInstance)HeapManager.instance.get(getAnimConstant((byte)2), (byte)0, 1);

        rh20.draw(bkgSegmentLeft+(bkgSegmentWidthTotal>>1), bkgSegmentTop + ((rh20.getBottom() < bkgSegmentHeight) ? bkgSegmentHeight - rh20.getBottom() : 0), false, false);

        Utils.getBackBufferGraphics().setClip(0, 0, KCanvas.m_width, KCanvas.m_height);
    }
}
