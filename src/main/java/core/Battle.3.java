package core;

import animation.AnimInstance;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import kernel.KCanvas;
import kernel.KFont;
import kernel.KGraphics;
import kernel.KRes;
import kernel.KResource;
import kernel.KUtils;

public final class Battle {

    /**
     * The state is static, so it is shared by every Battle instance. setState writes it before
     * running a state's work.
     */
    private static byte m_state = -1;

    /** This battle thread Run or not */
    private boolean m_battleRunning;
    /** Depending on the BATTLE TAKE ID  particular behavior can be set*/
    private byte battleTakeID = 0;
    private byte battleType = 0;
    private byte threshold = 0;
    private byte rapper = 0;
    private byte opponent = 0;
    private byte rapperPartner = 0;
    private byte opponentPartner = 0;
    private byte location = 0;
    private byte mode;    
    private byte para;
    private byte line;
    private boolean lineScoreDisplayed = false; 
    //the target need to be removed temporarily 
    private boolean bMustDeleteTarget = false;
    private boolean bTargetDeleted = false;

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

    private int cpt_wordWrong, cpt_wordGood, cpt_wordBest, cpt_accMissed, cpt_accOk, cpt_accGood,
            cpt_accPerfect, cpt_blockMissed;

    private int cpt_rankPoints;
    private static byte rankMaxPoints;

    private boolean displayAnswer;
    /**
     * This starts as true so the first round is loaded. The resume state clears it once the round
     * is loaded again.
     */
    private boolean bRoundLoaded = true; // true cause we have to load the first round
    private boolean bNoTap;
    private boolean bStatsDisplayed;
    private boolean bPullingBack;
    public boolean bIntroDrawn = false;
    private boolean bInitialized;
    private boolean bAnswerGiven;
    private boolean bStateTutorial, bStateResume;
    private boolean bResumeDrawBubble = false;

    public static boolean bTutorialMode = false;

    private int currentPos;
    private int scrollPos;
    private long currentTime;
    private long startTime;
    private long loopLapseTime;
    private long displayDelayTime;
    private int currentTempo;
    private int nPercentMax, nPercent;
    // hold ball timing
    private long holdEndTime;
    private long holdStartTime;
    private long holdBeginTime;
    private long holdFinishTime;
    private boolean holdButton;
    private int m_keysSequence;

    // fonts
    private KRes m_FontNotePad;
    private KRes m_FontIndicators;
    private KRes m_FontPreviousText;
    private KRes m_FontWhite;
    private KRes m_FontWhiteSmall;
    private KRes m_FontNotePadSmall;

    // images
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
    public static KRes m_ledProgressBar; //shared
    private static KRes m_holdMeterImage;
    private static KRes m_holdMeterBorderImage;
    private static KRes m_scratchImage;
    private static KRes m_scratchImage_176;
    private static KRes m_bubbleImage;
    private static KRes m_versusImage;
    private static KRes m_nextImage;
    private static KRes m_tutoNextImg;

    // strings
    private KRes fileBufferString = null;

    // anims
    private AnimInstance battlePose[];

    // flag
    private boolean bSlider1Loaded = false;
    private boolean bSlider2Loaded = false;

    private short characters[][] = new short[2][];
    private byte characterCounter = 0;

    // countdown display
    private String display_waiting_time = "3";
    private long waitingTime = 0;

    // used for the flash card : in fact is just a string
    private String strFlashCard;
    private boolean bFlashCardLoaded = false;

    private boolean finishSlidingArrow = false;

    // notePad
    private short m_notePad_stats_y;

    // final vars
    private static final char TARGET_TEXT_SAMPLE[] = {
        '(', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ')'
    };
    /**
     * -1 means the width has not been measured yet. Both widths are filled together the first time
     * the notepad font is available.
     */
    private static int SPACE_WIDTH = -1;
    private static int TARGET_TEXT_WIDTH = -1;

    // core
    private byte oldLine = 0;
    private byte oldPara = 0;
    private byte oldMode = 0;

    private boolean bNeedToReSwitchLine = false;
    private boolean startNow = false;
    private int vs_backgroundX = 0;
    private int vs_backgroundY = 0;
    private int vs_backgroundWidth = 0;
    private int vs_backgroundHeight = 0;

    private void setState(byte newState) {
        m_state = newState;
        switch (newState) {
            case 0: {
                // init (load)
                Utils.iniBackBuffer(KCanvas.m_width, KCanvas.m_height);
                int percent;
                int add;

                percent = Utils.getLoadingPercent();
                // This stage fills the bar up to 50, or up to 100 in tutorial mode. Each step
                // below reports percent + add * k / 100. For example, with percent 20 and add 30,
                // step 1 reports 20 + 30 * 30 / 100 = 29.
                add = 50 - percent;
                tapsMem = 0;
                if (bTutorialMode) {
                    add = 100 - percent;
                }
                // A loading percent of -1 means no loading bar is running yet. The bar then starts
                // at 0 and this stage covers 50 units, or 100 in tutorial mode, where this is the
                // whole load.
                if (Utils.getLoadingPercent() == -1) {
                    percent = 0;
                    add = 50;
                    if (bTutorialMode) {
                        add = 100;
                    }
                }
                byte loadBattle_state = 0;

                Graphics backbuffer = null;
                // Loading is split into numbered steps so the bar can refresh and the clear key
                // can be polled between them. Each step's work is independent of how long the
                // previous one took.
                while (loadBattle_state != -1) {
                    switch (loadBattle_state) {
                        case 0: { // init loading
                            Utils.loadingIni$252c3fc(20);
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
                                backbuffer.drawImage(image, (KCanvas.m_width - image.getWidth()) >> 1, 165, 0);
                            }
                            Utils.loadingRefresh(percent + add * 40 / 100);
                            break;
                        }
                        case 3: { // common stuff
                            // releaseAll runs before the fonts are fetched so that earlier heap
                            // entries do not stay in memory next to the battle resources.
                            HeapManager.instance.releaseAll();
                            unloadFont();
                            // font
                            KUtils.updateElapsedMS();
                            // The notepad font colour depends on tutorial mode: white in a normal
                            // battle, black in the tutorial. Step 9 only reloads it when the field
                            // is null.
                            if (!bTutorialMode) {
                                m_FontNotePad = (KRes) HeapManager.instance.get("fontBattle.fpak", 16777215, false);
                            } else {
                                m_FontNotePad = (KRes) HeapManager.instance.get("fontBattle.fpak", 0, false);
                            }
                            // The target and space widths are static and measured only once, with
                            // -1 as the "not measured" marker. They come from whichever notepad
                            // font was loaded first and stay in place across battles.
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

                            // rankMaxPoints is static and picked from the battle type, with take
                            // 52 treated like type 6. cpt_rankPoints starts from this value in the
                            // after-load state.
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
                            // Each static image is loaded only while its field is null. Images
                            // kept from an earlier battle are reused, and UnloadUselessStuff nulls
                            // them so that the next battle loads them again.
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
                            backbuffer.drawImage(image_top, 0, 0, 0x14);
                            // The first 22 pixel rows of the top image are drawn once at y 0. The
                            // rest of the image is then repeated at y 50, 78 and 106 to fill the
                            // notepad area.
                            backbuffer.drawRegion(image_top, 0, 22, Utils.BACK_BUFFER_WIDTH, image_top.getHeight() - 22, 0, 0, 50, 0x14);
                            backbuffer.drawRegion(image_top, 0, 22, Utils.BACK_BUFFER_WIDTH, image_top.getHeight() - 22, 0, 0, 78, 0x14);
                            backbuffer.drawRegion(image_top, 0, 22, Utils.BACK_BUFFER_WIDTH, image_top.getHeight() - 22, 0, 0, 106, 0x14);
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

                            // The bubble image is loaded only for battle types 2, 3, 5 and 6, and
                            // for type 1 when there is an opponent. The same condition appears in
                            // the resume and versus states, and they must be kept in step with
                            // this one.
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
                            // Battle type 3 starts in mode 2; every other type starts in mode 1.
                            // At a paragraph change, mode may flip between the two.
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
                            // Setting the step to -2 lets the increment at the bottom of the loop
                            // bring it to -1, which ends the while loop. Any step number past 9
                            // lands here, so the loader runs steps 0 to 9 once each, in order.
                            loadBattle_state = -1 - 1;
                            break;
                        }
                    }
                    KUtils.updateElapsedMS();
                    loadBattle_state++;
                    // When the clear key is enabled, loading stops right after the current step.
                    // The later steps (mode, LEDs, fonts, song) are then left undone until this
                    // state is entered again.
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
                            // If the first refresh of the bar fails, the loading bar is closed and
                            // this state returns before any counter is reset.
                            if (Utils.loadingRefresh(percent)) {
                                cpt_wordWrong = cpt_wordGood = cpt_wordBest = cpt_accMissed = cpt_accOk = cpt_accGood = cpt_accPerfect = cpt_blockMissed = 0;
                                // The rank points start at the maximum for this battle type.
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
                            // The first character's pose is fetched only so it can be drawn into
                            // the back buffer. The reference is dropped right afterwards, so the
                            // pose is not kept once the slide is drawn.
                            battlePose[0] = (AnimInstance) HeapManager.instance.get(characters[0][0], (byte) 0, getAnimEmo(characters[1][0]));
                            slideBattlePose(Utils.getBackBufferGraphics(), 0, 0);
                            battlePose[0] = null;

                            Utils.loadingRefresh(percent + add * 50 / 100);

                            if (m_FontNotePad != null) {
                                Utils.initTextRendering$55c32c91((KFont) m_FontNotePad.ro_ref);
                            }
                            break;
                        }
                        case 3: {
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
                            // characterCounter starts at the last index of the character list.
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
                            // Outside the tutorial, keys are always generated. In the tutorial
                            // they are generated only when the tutorial asks for it, and the
                            // tutorial's own line is used. The request flag is cleared afterwards,
                            // so it is served once.
                            if (!bTutorialMode || bTutorialMode && Tutorial.instance.bGenerateKeys) {
                                if (bTutorialMode) {
                                    line = Tutorial.instance.line;
                                }

                                // A new key sequence is made for every line in mode 2, but only at
                                // line 0 in mode 1.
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

                            // In mode 1 the hold must end before the loop ends. On line 0 the end
                            // time is loopLapseTime minus the bull's-eye-to-end-of-line lapse.
                            // Later lines also subtract one tempo.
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
                            // As in the loading loop, -2 plus the increment that follows gives -1
                            // and stops the loop after step 4. It is reached only after every
                            // earlier step has passed its abort check.
                            loadAfter_state = (byte) (-1 - 1);
                        }
                    }
                    // Action code 97, or the game no longer running, aborts the after-load
                    // sequence. Both the clear key and the loading bar are shut down before
                    // returning.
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
                    // Sound is muted exactly when the game's sound option is off, and this is set
                    // just before Play starts the song.
                    RBSound.instance.soundOff = !Game.m_instance.m_sound;
                    RBSound.instance.Play();
                }
                Utils.setIndicator((byte) 6, (byte) 2, (KFont) m_FontWhite.ro_ref);
                break;
            }

            case 3: { // init for this turn
                KCanvas.m_keyPressed = 0;

                // This flag is set while a paragraph switch is under way and cleared when the
                // switch finishes. If the switch was interrupted, line, paragraph and mode are put
                // back to the saved values, so the increment below replays the same step.
                if (bNeedToReSwitchLine) {
                    line = oldLine;
                    para = oldPara;
                    mode = oldMode;
                }
                // These values are saved before line is incremented, so an interrupted paragraph
                // switch can be rolled back the next time this state is entered.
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

                // Lines run 0 to 3 within a paragraph. Reaching 4 starts the next paragraph.
                line++;

                // The paragraph switch stops the song and shows a loading bar. Between the steps
                // of the bar, action code 97 or a stopped game returns early. bNeedToReSwitchLine
                // stays true in that case, so the next entry restores the old line.
                if (line == 4) {
                    RBSound.instance.Stop();
                    Utils.loadingIni$252c3fc(16);
                    bNeedToReSwitchLine = true;
                    Utils.loadingRefresh(25);
                    if (KCanvas.m_actionCode == 97 || !KCanvas.s_gameIsRunning) {
                        Utils.clearKeyEnabled();
                        return;
                    }
                    // line becomes 0 here, and the word streak resets with each new paragraph.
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

                    // Going past the last paragraph ends the battle. m_battleRunning is cleared,
                    // the rollback flag is cleared, only the indicators are redrawn, and no lyrics
                    // are loaded.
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

                            Utils.drawIndicators$bfed7fe(null);
                            return;
                        }
                    }

                    // Only when the song has 4 or 6 paragraphs does each new paragraph flip the
                    // mode between 1 and 2.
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
                        Utils.drawIndicators$bfed7fe(null);
                        // The song restarts, and the start time is taken again, only when a full
                        // redraw is not pending.
                        if (Utils.refresh != Utils.REFRESH_NEEDED_FULL) {
                            RBSound.instance.restartSong(currentTempo);
                            startTime = System.currentTimeMillis();
                        }
                    }
                }

                getTargetPositions(line);

                if (mode == 2 || line == 0) {
                    m_keysSequence = generateKeysSequence(0, 4, 4);
                    getTapsPositions(line);
                    // If there is no tap after the current position, the line is marked as having
                    // no taps.
                    if (getNextTap(currentPos + 1) == -1) {
                        bNoTap = true;
                    }
                }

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
                    Utils.loadingCriticalPart = false;
                }

                RBSound.instance.Stop();

                bStateTutorial = false;

                // After an interruption, the tutorial has to reload, redraw its next prompt and
                // generate keys again. Otherwise only the next prompt is hidden.
                if (Tutorial.instance.bFromInterrupt) {
                    lineScoreDisplayed = false;
                    Tutorial.instance.bDrawNext = true;
                    Tutorial.instance.bReload = true;
                    Tutorial.instance.bGenerateKeys = true;
                } else {
                    Tutorial.instance.bDrawNext = false;
                }
                Tutorial.instance.bReadyToLoadNext = true;

                // The indicators are redrawn into the back buffer with freshly loaded fonts only
                // when the tutorial asks for it.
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
                    Utils.drawIndicators$bfed7fe((KFont) m_FontIndicators.ro_ref);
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
                    // setState(3) always increments line, so stepping back one here replays the
                    // same line when the player had not answered yet. If an answer was given, the
                    // increment moves on to the next line instead.
                    line--;
                }
                setState((byte) 3);
                // The recursive setState(3) sets m_state to 3, so the resume state has to be
                // written back afterwards. If this line moved above the call, m_state would stay
                // 3.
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

                // The resume path reloads every resource outside the tutorial, because
                // UnloadUselessStuff may have released them. Each failed bar refresh returns
                // before the poses are drawn.
                if (!bTutorialMode) {

                    // bonus is restored from tmpBonus outside the tutorial. This runs after the
                    // crowd meter colour was set with the value current at that time.
                    bonus = tmpBonus;

                    Utils.loadingIni$252c3fc(20);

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
                    g.drawImage(image_top, 0, 0, 0x14);
                    g.drawRegion(image_top, 0, 22, KCanvas.m_width, image_top.getHeight() - 22, 0x0, 0, 50, 0x14);
                    g.drawRegion(image_top, 0, 22, KCanvas.m_width, image_top.getHeight() - 22, 0x0, 0, 78, 0x14);
                    g.drawRegion(image_top, 0, 22, KCanvas.m_width, image_top.getHeight() - 22, 0x0, 0, 106, 0x14);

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
                // Battle type 7 draws five characters, from index 4 down to 0, so its character
                // arrays need at least five entries.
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
                Utils.initTextRendering$55c32c91((KFont) m_FontNotePad.ro_ref);
                // bRoundLoaded is cleared so the round is not loaded a second time. The countdown
                // restarts at "3", measured from the time taken here.
                bRoundLoaded = false;
                refreshClearBits();
                Utils.refresh = Utils.REFRESH_NEEDED_PARTIAL;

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

                if (Tutorial.instance.isEventSuccessful()) {
                    refreshScore();
                }
                break;
            }


            case 8: { // versus screen
                bIntroDrawn = false;
                // A break to this label skips the rest of the versus drawing when a bar refresh
                // fails. The indicator reset below it still runs.
                drawVersus: {
                    if (!bTutorialMode) {
                        Graphics g = Utils.getBackBufferGraphics();
                        Graphics temp = KGraphics.getGraphics();
                        // The back buffer becomes the current KGraphics target only while drawing.
                        // The previous target is put back before each loading refresh, and the bar
                        // itself is drawn on that previous target.
                        KGraphics.setGraphics(g);

                        g.setColor(0);
                        g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
                        int percent = Utils.getLoadingPercent();
                        if (percent == -1) {
                            percent = 0;
                        } else {
                            // The versus screen continues the bar 5 units above its current value,
                            // or starts it at 0 when no bar was running.
                            percent += 5;
                        }
                        Utils.loadingIni$252c3fc(48);
                        KGraphics.setGraphics(temp);

                        if (Utils.loadingRefresh(percent)) {
                            KGraphics.setGraphics(g);
                            g.setColor(0);
                            g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);

                            Image vsImg = (Image) ((KRes) HeapManager.instance.get(28676, (byte) 1, 0)).ro_ref;
                            int vsImageWidth = vsImg.getWidth();
                            int vsImageHeight = vsImg.getHeight();

                            // Subtraction binds tighter than the shift, so this is
                            // (BACK_BUFFER_WIDTH - vsImageWidth) / 2 - 7. For example, with a
                            // width of 240 and an image 100 wide, this gives 63.
                            int drawX = (Utils.BACK_BUFFER_WIDTH - vsImageWidth >> 1) - 7;
                            // The title position is half of menu_position_y minus titleHeight,
                            // cast to a byte, so it must stay below 128.
                            byte drawY = (byte) (Game.menu_position_y - Game.titleHeight >> 1);
                            if (location != 0) {
                                int theme_id = getLocationBackgroundFilter(location);
                                Image image = (Image) ((KRes) HeapManager.instance.get(theme_id, (byte) 1, 0)).ro_ref;
                                vs_backgroundWidth = image.getWidth();
                                vs_backgroundHeight = image.getHeight();
                                vs_backgroundX = (KCanvas.m_width - vs_backgroundWidth) >> 1;
                                // The location image is centred in the space between the bottom of
                                // the vs image and 8 pixels above the screen bottom. For example,
                                // with a height of 320, drawY 10, image height 40 and background
                                // height 100, it gives 10 + 40 + (320 - 10 - 40 - 8 - 100) / 2 =
                                // 131.
                                vs_backgroundY = drawY + vsImageHeight + ((KCanvas.m_height - drawY - vsImageHeight - 8 - vs_backgroundHeight) >> 1);
                                g.drawImage(image, vs_backgroundX, vs_backgroundY, 0);

                                KGraphics.setGraphics(temp);
                                // The bar advances by 10 minus a tenth of the current percent. For
                                // example, at 30 percent it moves by 7.
                                if (!Utils.loadingRefresh(percent += 10 - Utils.getLoadingPercent() / 10)) {
                                    break drawVersus;
                                }
                                KGraphics.setGraphics(g);
                            }

                            g.drawImage(vsImg, drawX, drawY, 0);
                            Graphics previous = KGraphics.setGraphics(g);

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
                                    // One rapper with no opponent uses two bar steps, each half of
                                    // what remains up to 100.
                                    int step = (100 - percent) / 2;

                                    AnimInstance tempPose = (AnimInstance) HeapManager.instance.get(getAnimConstant(rapper), (byte) 0, 0);
                                    int cornerX = (KCanvas.m_width - 75) >> 2;
                                    // The shift binds more loosely than the subtraction, so this
                                    // is (height - 90) * 2 / 3. For example, a height of 320 gives
                                    // 153.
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
                                    // With a partner the remaining bar is split into four steps.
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

                                            // When the rapper's pose is shorter than the partner's
                                            // box, it is moved down so both stand on the same
                                            // baseline.
                                            if (tempPose.getBottom() < boxHeight) {
                                                boxY = cornerY + partnerPose.getTop() + 1 + boxHeight - tempPose.getBottom();
                                            }
                                            int partner_boxX = cornerX - 15;
                                            int partner_boxY = cornerY + 1;
                                            AnimInstance rapperPose = (AnimInstance) HeapManager.instance.get(getAnimConstant(rapper), (byte) 0, 0);
                                            Utils.SaveClip();
                                            // The clip stops just below the partner box, so the
                                            // poses never draw past its bottom edge.
                                            Utils.SetClip$29abebcb((short) 0, (short) KCanvas.m_width, (short) (rectY + boxHeight + 1));
                                            rapperPose.draw(boxX, boxY, false, false);
                                            Utils.RestoreClip();
                                            KGraphics.setGraphics(previous);
                                            if (Utils.loadingRefresh(progress += step)) {
                                                KGraphics.setGraphics(g);
                                                AnimInstance partnerPose2 = (AnimInstance) HeapManager.instance.get(getAnimConstant(rapperPartner), (byte) 0, 0);

                                                Utils.SaveClip();
                                                Utils.SetClip$29abebcb((short) 0, (short) KCanvas.m_width, (short) (rectY + boxHeight + 1));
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
                                int step;
                                // The bar is split by the number of drawing steps: 8 when both
                                // sides have a partner, 4 when neither has, and 6 otherwise.
                                if (rapperPartner != 0 && opponentPartner != 0) {
                                    step = (100 - percent) / 8;
                                } else if (rapperPartner == 0 && opponentPartner == 0) {
                                    step = (100 - percent) / 4;
                                } else {
                                    step = (100 - percent) / 6;
                                }
                                int leftX = KCanvas.m_width / 15;
                                int leftY = drawY + vsImageHeight + KCanvas.m_height / 15;
                                int rightX = KCanvas.m_width - leftX - 75;
                                // The right box is 90 tall and sits a fifteenth of the screen
                                // height above the 8-pixel bottom band, plus one pixel.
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
                                    // Poses shorter than the 90-pixel box are moved down so their
                                    // bottom lines up with the bottom of the box.
                                    if (partnerPose.getBottom() < 90) {
                                        partnerY += 90 - partnerPose.getBottom();
                                    }
                                    Utils.SaveClip();
                                    Utils.SetClip$29abebcb((short) leftX, (short) KCanvas.m_width, (short) (leftY + 90));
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
                                    Utils.SetClip$29abebcb((short) leftX, (short) KCanvas.m_width, (short) (leftY + 90));
                                    rapperPose.draw(poseX, poseY, false, false);
                                    Utils.RestoreClip();
                                    KGraphics.setGraphics(previous);
                                    if (Utils.loadingRefresh(progress += step)) {
                                        KGraphics.setGraphics(g);
                                        if (opponentPartner != 0) {
                                            poseX = rightX + 10;
                                            int opponentPartnerY = rightY;
                                            int emo = 0;
                                            // This one animation is drawn with emotion 2 when it
                                            // appears as the opponent's partner. Every other
                                            // partner uses 0.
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
                                            Utils.SetClip$29abebcb((short) 0, (short) (rightX + 75), (short) (rightY + 90));
                                            // The opponent side is drawn mirrored, facing the
                                            // rapper.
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
                                            Utils.SetClip$29abebcb((short) 0, (short) (rightX + 75), (short) (rightY + 90));
                                            opponentPose.draw(poseX, opponentY, true, false);
                                            Utils.RestoreClip();
                                            KGraphics.setGraphics(previous);
                                            if (Utils.loadingRefresh(progress + step)) {
                                                KGraphics.setGraphics(g);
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
                                                // The versus image is loaded only for the bubble
                                                // battle types. It is drawn and then released at
                                                // once, so it is held only for this frame.
                                                if ((battleType == 3 || battleType == 2 || battleType == 5 || battleType == 6
                                                        || battleType == 1 && opponent != 0) && m_versusImage == null) {
                                                    m_versusImage = KResource.load((short) 12292, 1);
                                                }
                                                KGraphics.drawImage(m_versusImage,
                                                        vs_backgroundX + (vs_backgroundWidth - ((Image) m_versusImage.ro_ref).getWidth() >> 1),
                                                        vs_backgroundY + (vs_backgroundHeight - ((Image) m_versusImage.ro_ref).getHeight() >> 1));
                                                // The field takes the value returned by the release,
                                                // as the other releases in this class do.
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
                UnloadUselessStuff();

                // Each result screen sets the bonus count back to 3.
                Game.m_instance.bonusNb = 3;

                Utils.loadingIni$252c3fc(16);
                Utils.getBackBufferGraphics().setColor(0);
                Utils.getBackBufferGraphics().fillRect(0, 0, Utils.BACK_BUFFER_WIDTH, Utils.BACK_BUFFER_HEIGHT);

                // draw location
                if (this.location != 0) {
                    int theme_id = getLocationBackgroundFilter(this.location);
                    Image image = (Image) ((KRes) HeapManager.instance.get(theme_id, (byte) 1, 0)).ro_ref;
                    int x = ((Utils.BACK_BUFFER_WIDTH - image.getWidth()) >> 1);
                    int h = ((Utils.BACK_BUFFER_HEIGHT - image.getHeight()));
                    // The location image's vertical position is four sevenths of the free height
                    // plus 9. For example, with 70 free pixels: 70 * 4 / 7 + 9 = 49.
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
                // The result notepad is 176 wide and centred. left moves 2 pixels in after the
                // border is drawn.
                int left = ((KCanvas.m_width - 176) >> 1);
                int top = (Utils.BACK_BUFFER_HEIGHT - titleImage.getHeight()) / 2;

                // On a five-man battle at rank 5, the pad is moved up 18 pixels.
                if (battleType == 7 && getRank() == 5) {
                    top -= 18;
                }
                /**
                 * ************NOTE PAD*********************************
                 */
                Graphics g = Utils.getBackBufferGraphics();
                g.setColor(144459);
                g.fillRect(left, top, 176, 90);
                g.setColor(0xFFFFFF);
                g.drawRect(left, top, 176, 90);

                left += 2;

                Graphics temp = KGraphics.setGraphics(Utils.getBackBufferGraphics());
                unloadFont();
                m_FontNotePad = (KRes) HeapManager.instance.get("fontCutScene.fpak", 0xFFFFFF, true);
                Utils.initTextRendering$55c32c91((KFont) m_FontNotePad.ro_ref);

                // letterHeight is the gap that puts each text line at the bottom of an 18-pixel
                // row.
                int letterHeight = (18 - KGraphics.textHeight());

                // draw text line 1
                String str = null;

                if (getRank() == 5) {
                    str = Utils.getWordsFrom(164, fileBufferString);
                    str.getChars(0, str.length(), Utils.charBuffer, 0);
                } else {
                    str = Utils.getWordsFrom(153, fileBufferString);
                    str.getChars(0, str.length(), Utils.charBuffer, 0);
                }

                int w = KGraphics.textWidth(Utils.charBuffer, 0, str.length());

                // A title wider than the screen is split in two at the space closest to the
                // middle. The search goes left from the middle and right from middle + 1.
                if (w > KCanvas.m_width) {
                    // too wide: split the line at the space nearest to the middle
                    final int strlen = str.length();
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
                    // The space with the smaller distance from the middle is used, and a tie goes
                    // to the right-hand space.
                    if (middle - left_k < right_k - (middle + 1)) {
                        index = left_k;
                    } else {
                        index = right_k;
                    }
                    str.getChars(0, index, Utils.charBuffer, 0);
                    KGraphics.drawText(Utils.charBuffer, 0, index, (KCanvas.m_width - KGraphics.textWidth(Utils.charBuffer, 0, index)) >> 1, letterHeight + top);
                    // The second half is copied to the same offsets it has in the string, so the
                    // first half stays in the buffer and the indices match the drawText call.
                    str.getChars(index + 1, strlen, Utils.charBuffer, index + 1);
                    KGraphics.drawText(Utils.charBuffer, index + 1, strlen - index - 1,
                            (KCanvas.m_width - KGraphics.textWidth(Utils.charBuffer, index + 1, strlen - (index + 1))) >> 1,
                            letterHeight + top + KGraphics.textHeight() - 2);
                } else {
                    KGraphics.drawText(Utils.charBuffer, 0, str.length(), left + ((176 - KGraphics.textWidth(Utils.charBuffer, 0, str.length())) >> 1), letterHeight + top);
                }


                // Only the score line is drawn bold. The status line before it and everything
                // after it are drawn in the regular weight.
                KGraphics.s_fontFG.m_bold = false;
                if (getRank() == 5) {
                    str = Utils.getWordsFrom(196, fileBufferString);
                } else {
                    str = Utils.getWordsFrom(186, fileBufferString);
                }

                str.getChars(0, str.length(), Utils.charBuffer, 0);

                KGraphics.drawText(Utils.charBuffer, 0, str.length(), left + ((176 - KGraphics.textWidth(Utils.charBuffer, 0, str.length())) >> 1), top + letterHeight + 36);
                KGraphics.s_fontFG.m_bold = true;
                str = Utils.getWordsFrom(175, fileBufferString);
                str.getChars(0, str.length(), Utils.charBuffer, 0);


                String str1 = new String(str);
                // The score line is string 175, a space, the score and then string 182.
                str1 = str1 + " " + String.valueOf(score);
                str1 = str1 + String.valueOf(Utils.getWordsFrom(182, fileBufferString).toCharArray());

                str1.getChars(0, str1.length(), Utils.charBuffer, 0);
                w = KGraphics.textWidth(Utils.charBuffer, 0, str1.length());

                KGraphics.drawText(Utils.charBuffer, 0, str1.length(), left + ((176 - w) >> 1), top + letterHeight + 54);

                KGraphics.s_fontFG.m_bold = false;

                int rankIndex;

                //anim pose:
                if (getRank() != 5) {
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
                    top += 110;
                    int boxWidth = ((KCanvas.m_width - 75) >> 1);
                    drawAnimRec(Utils.getBackBufferGraphics(), boxWidth, top, 75, 90, 0xff0000);

                    AnimInstance pose = (AnimInstance) HeapManager.instance.get(getAnimConstant(rapper), (byte) 0, rankIndex);
                    int i = top + 90 - pose.getBottom();
                    // Battle type 4 always draws the rapper and the partner side by side, 10
                    // pixels right of and 10 pixels left of the centred box.
                    if (battleType == 4) {
                        KUtils.updateElapsedMS();

                        AnimInstance tmp = (AnimInstance) HeapManager.instance.get(getAnimConstant(rapperPartner), (byte) 0, rankIndex);
                        int h = top + 90 - pose.getBottom() + 1;
                        int i2 = top + 90 - tmp.getBottom() + 1;
                        boxWidth += 10;
                        ((AnimInstance) HeapManager.instance.get(getAnimConstant(rapper), (byte) 0, rankIndex)).draw(boxWidth + 50, h, false, false);
                        boxWidth -= 20;
                        ((AnimInstance) HeapManager.instance.get(getAnimConstant(rapperPartner), (byte) 0, rankIndex)).draw(boxWidth + 25, i2, false, false);

                    } else {
                        if (rapperPartner != 0) {
                            KUtils.updateElapsedMS();

                            AnimInstance tmp = (AnimInstance) HeapManager.instance.get(getAnimConstant(rapperPartner), (byte) 0, rankIndex);
                            int h = i;
                            // Poses that would end above the 8-pixel bottom band are pushed down
                            // so they end exactly on it.
                            if (i + tmp.getBottom() < KCanvas.m_height - 8) {
                                h = (KCanvas.m_height - 8 - tmp.getBottom());
                            }
                            if (i + pose.getBottom() < KCanvas.m_height - 8) {
                                i = (KCanvas.m_height - 8 - pose.getBottom());
                            }
                            tmp.draw(boxWidth + 50 + 10, h, false, false);
                        }
                        if (rapperPartner != 0) {
                            ((AnimInstance) HeapManager.instance.get(getAnimConstant(rapper), (byte) 0, rankIndex)).draw(boxWidth + 25 - 10, i, false, false);
                        } else {
                            pose.draw(boxWidth + 37, i, false, false);
                        }

                    }

                    // The clip is reset to the whole screen, so the poses' clipping does not
                    // affect later drawing.
                    Utils.getBackBufferGraphics().setClip(0, 0, KCanvas.m_width, KCanvas.m_height);
                    KGraphics.setGraphics(temp);
                }
                Utils.setIndicator((byte) 4, (byte) 1);
                Utils.setIndicator((byte) 6, (byte) 2);
                Utils.loadingRefresh(100);
                break;
            }
            case 10: { // stats screen

                bStatsDisplayed = false;
                unloadFont();
                m_FontNotePad = (KRes) HeapManager.instance.get("fontCutScene.fpak", 0, false);
                m_FontIndicators = (KRes) HeapManager.instance.get("fontCutScene.fpak", 0xFFFFFF, false);
                Graphics g = Utils.getBackBufferGraphics();
                g.setColor(0);
                g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
                Image image = (Image) ((KRes) HeapManager.instance.get(28676, (byte) 1, 0)).ro_ref;

                // y is both the title offset and the gap under it. The pad starts one more y gap
                // below the image.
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
                // The top border is the 13-pixel strip at y 69 of the pad image, drawn with
                // transform 1. The bottom border uses the same strip with transform 0.
                KGraphics.drawRegion(padImage, 0, 69, 220, 13, 1, left, padTop);
                short rowY;
                // Full 38-pixel rows are drawn while they fit above y 300, and then as many
                // 13-pixel rows as still fit. For example, with padTop 50, full rows start at 63,
                // 101, 139, 177, 215 and 253. rowY ends at 291, no 13-pixel row fits, and the
                // bottom border goes at 289.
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

                String lyrics = Utils.getWordsFrom( 126, fileBufferString );

                // The "$p" placeholder in the advice text is replaced with the threshold value.
                lyrics = Utils.replaceVariable( lyrics, "$p", String.valueOf( threshold ) );

	        	// In bonus mode the header is string 147. Otherwise it is string 317 followed by
	        	// the battle number for this take.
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
     * Releases every static battle image that is loaded and sets its field to the value the
     * release returns. The loaders in setState test each field for null, so a later battle reloads
     * the images. Fonts and the versus image are not handled here.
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
}
