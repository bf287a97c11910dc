package core;

import animation.AnimInstance;

import kernel.KCanvas;
import kernel.KFileBuffer;
import kernel.KMath;
import kernel.KRes;
import kernel.KResource;

/**
 * Holds one battle round: it loads the per-round text and binary resources, the character line-up,
 * the song and tempo, and the fonts, and releases them again in unloadFile and unloadFont.
 */
public final class Battle {
    private static byte rankMaxPoints;
    /**
     * Layout columns are fixed fractions of the canvas width, taken once when the Battle is built.
     * Integer division truncates, so with a width of 176, nPos18 is 22 and nPos38 is 66.
     */
    private final int nPos18 = KCanvas.m_width / 8;
    private final int nPos14 = KCanvas.m_width / 4;
    private final int nPos34 = KCanvas.m_width * 3 / 4;
    private final int nPos78 = KCanvas.m_width * 7 / 8;
    private final int nPos116 = KCanvas.m_width / 16;
    private final int nPos38 = KCanvas.m_width * 3 / 8;
    private final int nPos58 = KCanvas.m_width * 5 / 8;
    private final int nPos12 = KCanvas.m_width / 2;
    /**
     * Shifting left by one doubles the width before dividing, so this is two sixths of it: a width
     * of 240 gives 80. The next line shifts by two for four sixths, giving 160.
     */
    private final int nPos26 = (KCanvas.m_width << 1) / 6;
    private final int nPos46 = (KCanvas.m_width << 2) / 6;
    private final int nPos56 = KCanvas.m_width * 5 / 6;
    private static final char[] TARGET_TEXT_SAMPLE = {'(', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ')'};
    private static int SPACE_WIDTH = -1;
    private static int TARGET_TEXT_WIDTH = -1;
    private static byte m_state = -1;
    private boolean m_battleRunning;
    public static boolean loadTutoPartEnable = false;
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
    private byte coop1stWordPercent = 20;
    private byte coop2ndWordPercent = 40;
    private byte mode;
    private byte para;
    private byte line;
    private int nLastLine;
    private boolean changeLine = false;
    private boolean lineScoreDisplayed = false;
    private boolean bMustDeleteTarget = false;
    private boolean bTargetDeleted = false;
    private int ballX;
    private int ballY;
    private int displayX;
    private int displayY;
    private int targetX;
    private int lastDisplayX;
    private int targetWordWidth;
    private int selectedX;
    private int selectedY;
    private int[] meterPositionX = new int[4];
    private int[] meterPositionY = new int[4];
    private byte tapsSucceed;
    private byte tapsMem = 0;
    private int score;
    private byte accuracy;
    private byte word;
    private int bonus;
    private int tmpBonus = 0;
    private short wordSelected;
    private byte wordStreak;
    private int pullback = 0;
    private int cpt_wordWrong;
    private int cpt_wordGood;
    private int cpt_wordBest;
    private int cpt_accMissed;
    private int cpt_accOk;
    private int cpt_accGood;
    private int cpt_accPerfect;
    private int cpt_blockMissed;
    private int cpt_rankPoints;
    private boolean lastHitSucceed;
    private boolean displayAnswer;
    private boolean bRoundLoaded = true;
    private boolean bNoTap;
    private boolean bStatsDisplayed;
    private boolean bPullingBack;
    public boolean bIntroDrawn = false;
    private boolean bInitialized;
    private boolean bAnswerGiven;
    private boolean bStateTutorial;
    private boolean bStateResume;
    private boolean bResumeDrawBubble = false;
    private boolean bRefreshedTopBattle = true;
    public static boolean bFiveActivated = true;
    public static boolean bTutorialMode = false;
    private static boolean tutorialFoldNotePad = false;
    private int currentPos;
    private int lastScrollPos = -1;
    private int scrollPos;
    private long currentTime;
    private int previousSilentTime;
    private long startTime;
    private long loopLapseTime;
    private long displayDelayTime;
    private int currentTempo;
    private int nPercentMax;
    private int nPercent;
    private int nHoldSlidePercent;
    private byte currentColorSet = 0;
    private long holdEndTime;
    private long holdStartTime;
    private long holdBeginTime;
    private long holdFinishTime;
    private boolean holdButton;
    private int leftTarget;
    private int rightTarget;
    private char[] charBufferWord = new char[9];
    private char[] charBufferZero = new char[8];
    private byte charBufferZeroLength = 0;
    private char[] charBufferByte = new char[15];
    private byte charBufferByteLength = 0;
    /**
     * The lyric, beat and tap buffers each have 4 rows of 100 chars. The matching charXxxLength
     * entry holds how many chars of that row are in use.
     */
    private char[][] charLyrics = new char[4][100];
    private char[][] charBeats = new char[4][100];
    private char[][] charTaps = new char[4][100];
    private short[] charBeatsLength = new short[4];
    private short[] charLyricsLength = new short[4];
    private short[] charTapsLength = new short[4];
    private int m_lastKeyPressed;
    private int m_keysSequence;
    private byte[] m_tapsPositions = new byte[8];
    private short[] keys = {2, 8, 4, 16};
    /**
     * Each score is a quarter of the one before it: 192, 48, 12, 3.
     */
    private static final int[] WORD_SCORE = {192, 48, 12, 3};
    private String[][] m_WordsBank = new String[4][];
    private int[][] m_WordsBankLenght = new int[4][];
    private int[] m_WordsBankScore = new int[4];
    private static byte COLOR_FLASH_TARGET = 1;
    private static int[] m_ColorsSettings = {145850, 5789784};
    private int[][] m_LinesDisplayArray = new int[4][];
    private KRes m_FontNotePad;
    private KRes m_FontIndicators;
    private KRes m_FontPreviousText;
    private KRes m_FontWhite;
    private KRes m_FontWhiteSmall;
    private KRes m_FontNotePadSmall;
    private int lineSwitchPercent;
    private long keySlidePercent;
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
    private KRes fileBufferString = null;
    private KRes fileBuffer = null;
    private KFileBuffer fileBinBuffer = null;
    private KFileBuffer fileOffset = null;
    private KFileBuffer fileDicoOffset = null;
    private KRes fileDico = null;
    private AnimInstance[] battlePose;
    private boolean bSlider1Loaded = false;
    private boolean bSlider2Loaded = false;
    private short[][] characters = new short[2][];
    private byte characterCounter = 0;
    private String display_waiting_time = "3";
    private long waitingTime = 0L;
    private long waiting_time_toggle = 0L;
    private String strFlashCard;
    private boolean bFlashCardLoaded = false;
    private boolean bFlashCardScrolled = false;
    private boolean bFlashCardDraw = false;
    private TextViewport tvpFlashCard;
    private boolean finishSlidingArrow = false;
    private boolean displaySplashHit = false;
    private boolean bRewriteLineAfterSplash = false;
    private int lastWrittenWord = 0;
    private int[] lastColorScribble = new int[4];
    private int[] displayed = new int[5];
    private short m_notePad_stats_y;
    private static byte[] bbuf_loadRoundLyrics = null;
    private byte oldLine = 0;
    private byte oldPara = 0;
    private byte oldMode = 0;
    private boolean bNeedToReSwitchLine = false;
    private boolean isInFlashCard = false;
    private boolean isInGoal = false;
    private boolean startNow = false;
    private int keyBeingHold = 0;
    private int vs_backgroundX = 0;
    private int vs_backgroundY = 0;
    private int vs_backgroundWidth = 0;
    private int vs_backgroundHeight = 0;
    private static byte[] bbuf_getParagraphData2 = null;
    private static byte[] bbufWords_getParagraphData2 = null;

    /**
     * Returns true only when every bit in bits is set for this slot. One set bit out of several is
     * not enough.
     */
    private boolean isRefreshDone(byte index, int bits) {
        if ((displayed[index] & bits) == bits) {
            return true;
        }
        return false;
    }

    /**
     * Marks bits as done for one slot and clears the same bits in every other slot, so at most one
     * slot holds a given bit at a time. The index must be below displayed.length, which is 5, or
     * no slot gets the bits.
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
     * Slot 0 gets every non-sign bit set, since Integer.MAX_VALUE is bits 0 to 30, and the other
     * slots are cleared. After this, isRefreshDone holds for slot 0 with any non-negative mask.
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
     * Loads everything one round needs, copies the current battle take into fields, builds the
     * character line-up, switches to state 8 and then starts the song. The round number picks the
     * resources. A round not listed in the three switches leaves all three resource ids at 0.
     */
    public final void loadFile(int round) {
        fileBufferString = KResource.load((short) 27649, 11);
        String wordsFrom = Utils.getWordsFrom(122, fileBufferString);
        if (round < 10) {
            wordsFrom = wordsFrom.concat("0");
        }
        wordsFrom.concat(Integer.toString(round));
        // The three switches below share the same round keys. The text resource ids are irregular,
        // but the binary and offset ids form pairs: binary ids are even from 29696 and each offset
        // id is the binary id plus one. A new round must be added to all three switches.
        int fileKey = round;
        int fileResId = 0;
        switch (fileKey) {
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
        int loadResId = fileResId;
        int binKey = round;
        int binResId = 0;
        switch (binKey) {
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
        int binLoadId = binResId;
        int offKey = round;
        int offResId = 0;
        switch (offKey) {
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
        int offLoadId = offResId;
        // The binary, offset and dictionary-offset loads keep only the KFileBuffer from ro_ref and
        // release the handle at once. For that reason unloadFile only sets those three fields to
        // null and releases nothing for them.
        fileBuffer = KResource.load(loadResId, 11);
        KRes binaryRes = KResource.load(binLoadId, 125);
        fileBinBuffer = (KFileBuffer) binaryRes.ro_ref;
        KResource.releaseRes(binaryRes.ro_hHandle);
        KRes offsetRes = KResource.load(offLoadId, 125);
        fileOffset = (KFileBuffer) offsetRes.ro_ref;
        KResource.releaseRes(offsetRes.ro_hHandle);
        KRes dicoOffsetRes = KResource.load((short) 30720, 125);
        fileDicoOffset = (KFileBuffer) dicoOffsetRes.ro_ref;
        KResource.releaseRes(dicoOffsetRes.ro_hHandle);
        fileDico = KResource.load((short) 30721, 11);
        // This sine table is paired with KMath.unloadSinTable at the end of unloadFile.
        KMath.loadSinTable((short) 0);
        if (bTutorialMode) {
            // In tutorial mode, take 2 is requested before battleTake is read below, so the fields
            // copied next come from that take.
            StoryManager.instance.getTakeNumber(2);
        }
        BattleTakeData battleTake = StoryManager.instance.battleTake;
        Battle battle = this;
        battleTakeID = battleTake.takeID;
        battle.battleType = battleTake.battleType;
        battle.level = battleTake.level;
        // The stored threshold is five times the take's value, for example 10 becomes 50. The
        // result is cast to byte, so take values above 25 wrap negative, as 26 * 5 = 130 becomes
        // -126.
        battle.threshold = (byte) (battleTake.threshold * 5);
        battle.rapper = battleTake.rapper;
        battle.opponent = battleTake.opponent;
        battle.rapperPartner = battleTake.rapperPartner;
        battle.opponentPartner = battleTake.opponentPartner;
        battle.location = battleTake.location;
        battle.loop = battleTake.loop;
        // The coop word percentages are reset to their base of 20 and 40 before the level bonus is
        // applied, so reloading does not add the bonus twice.
        if (battle.battleType == 5 || battle.battleType == 4) {
            battle.coop1stWordPercent = 20;
            battle.coop2ndWordPercent = 40;
            switch (battle.level) {
                case 3:
                    battle.coop1stWordPercent += 5;
                    battle.coop2ndWordPercent += 10;
                    break;
                // Level 5 falls through into level 4 on purpose, so it gets its own bonus plus
                // level 4's. Levels 3, 4 and 5 give 25/50, 30/60 and 50/75. Other levels keep
                // 20/40.
                case 5:
                    battle.coop1stWordPercent += 20;
                    battle.coop2ndWordPercent += 15;
                case 4:
                    battle.coop1stWordPercent += 5;
                    battle.coop2ndWordPercent += 10;
                    battle.coop1stWordPercent += 5;
                    battle.coop2ndWordPercent += 10;
                    break;
                default:
                    break;
            }
        }
        // characters[0] holds animation constants and characters[1] the matching slot numbers. The
        // two arrays run in parallel and must stay the same length. Type 7 adds a fifth entry,
        // 28686, to both arrays.
        switch (battle.battleType) {
            case 1:
                // Type 1 with no opponent sets up the rapper alone.
                if (battle.opponent != 0) {
                    battle.characters[0] = new short[]{getAnimConstant(battle.rapper), getAnimConstant(battle.opponent)};
                    battle.characters[1] = new short[]{1, 3};
                    break;
                }
                battle.characters[0] = new short[]{getAnimConstant(battle.rapper)};
                battle.characters[1] = new short[]{1};
                break;
            case 2:
            case 3:
                battle.characters[0] = new short[]{getAnimConstant(battle.opponent), getAnimConstant(battle.rapper)};
                battle.characters[1] = new short[]{3, 1};
                break;
            case 4:
                battle.characters[0] = new short[]{getAnimConstant(battle.rapper),
                        getAnimConstant(battle.rapperPartner)};
                battle.characters[1] = new short[]{1, 0};
                break;
            case 5:
                battle.characters[0] = new short[]{getAnimConstant(battle.opponent),
                        getAnimConstant(battle.opponentPartner), getAnimConstant(battle.rapper),
                        getAnimConstant(battle.rapperPartner)};
                battle.characters[1] = new short[]{3, 2, 1, 0};
                break;
            case 6:
                battle.characters[0] = new short[]{getAnimConstant(battle.opponent),
                        getAnimConstant(battle.opponentPartner), getAnimConstant(battle.rapper)};
                battle.characters[1] = new short[]{3, 2, 1};
                break;
            case 7:
                battle.characters[0] = new short[]{getAnimConstant(battle.rapper), getAnimConstant(battle.opponent),
                        getAnimConstant(battle.rapperPartner), getAnimConstant(battle.opponentPartner), 28686};
                battle.characters[1] = new short[]{1, 3, 0, 2, 28686};
                break;
            default:
                break;
        }
        // One pose per character. Only battle types 1 to 7 fill characters[0]. Any other type
        // leaves it null, and this line then throws a NullPointerException.
        battle.battlePose = new AnimInstance[battle.characters[0].length];
        Battle battleSelf = this;
        Utils.refresh = Utils.REFRESH_NEEDED_PARTIAL;
        // The state is set before the song starts, so loadSong runs with the battle already in
        // state 8.
        battleSelf.setState((byte) 8);
        loadSong();
    }

    /**
     * Picks the song, the tempo and the loop length from loop, and sends the default song for any
     * unlisted value. The sound call is skipped when RBSound has no instance, but the tempo fields
     * are still set. In every case loopLapseTime is 16 times currentTempo: 666 * 16 = 10656, 705 *
     * 16 = 11280, 750 * 16 = 12000, 659 * 16 = 10544 and 600 * 16 = 9600.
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
     * Fonts go first, then each held resource handle is released and its field set to null, so
     * calling this twice does no harm. The sine table is unloaded last, paired with the load in
     * loadFile.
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
            // The field takes the return value of releaseRes instead of being set to null
            // directly.
            m_ledProgressBar = KResource.releaseRes(m_ledProgressBar.ro_hHandle);
        }
        fileBinBuffer = null;
        fileOffset = null;
        fileDicoOffset = null;
        KMath.unloadSinTable();
    }

    /**
     * Font handles are released through HeapManager, not KResource, because they were obtained
     * from HeapManager.get. Each field is set to null, so loadFont and loadTutorialFont will fetch
     * them again.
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
     * Only missing fonts are loaded, so this is cheap to call again. The int argument is the
     * colour: 0 for black, 16777215 for white and 13816530 for the previous-text colour.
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
        // The white large font is loaded only when the font buffer size is above 4. Otherwise
        // m_FontWhite stays null, and drawing code must allow for that.
        if (HeapManager.getFontBufferSize() > 4 && m_FontWhite == null) {
            m_FontWhite = (KRes) HeapManager.instance.get("fontBattle.fpak", 16777215, false);
        }
    }

    /**
     * The tutorial set loads the indicators font from the cut-scene font file. It skips the
     * previous-text and white large fonts, so those can stay null in tutorial use.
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
}
