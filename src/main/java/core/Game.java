/*
 * Runs the game as one state machine kept in m_state. setState enters a state and does its
 * one-time work: loading images and fonts, building menus, or running the step loops that load a
 * story take. Move reads the key and action codes left in KCanvas and picks the next state, and
 * Frame paints the current state, partly from images kept in the back buffer. Menus are read as a
 * graph of boxes from a menu file, and some boxes are shown or hidden by bits in m_saveMenuCheck.
 * Play progress and per-battle ranks go to the "brsave" record store. A small stack keeps the
 * states and soft-key indicators to return to after a menu, a pause or an interrupt.
 */
package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import kernel.KCanvas;
import kernel.KFileBuffer;
import kernel.KFont;
import kernel.KGraphics;
import kernel.KRes;
import kernel.KResource;
import kernel.KUtils;

/**
 * Holds all game flow in one object that the constructor registers in m_instance; the menu drawing
 * helpers share several static layout fields with it.
 */
public final class Game {

    /**
     * Set by the constructor so other classes can reach the running game.
     */
    public static Game m_instance = null;
    /**
     * Buffer shared by every getWords call; it is emptied before each string is read into it.
     */
    private static StringBuffer s_strBuff;
    /**
     * Compressed string table that getWords reads by key; it is loaded in init step 2, so no text
     * can be read before that step.
     */
    private static KRes s_fbCompressedStrings;
    /**
     * Menu box data read through Box.getBox; its header holds the twelve boundary shorts read by
     * menuInitialization.
     */
    private static KRes s_fbMenu;
    /**
     * Font taken from the heap manager on demand and released before heavy loads; many draw paths
     * dereference s_font.ro_ref, so each state that draws text loads it first when it is null.
     */
    private static KRes s_font;
    /**
     * Twelve shorts read from the start of the menu file and passed to every Box.getBox lookup.
     */
    private short[] m_menuBoxBoundaries;
    /**
     * File position just after the boundary table; box ids and menu entrance points are made
     * relative to it.
     */
    private int m_menuBoxStartingOffset;
    /**
     * Selectable rows of the current menu in display order, so m_menu.m_currentChoice indexes
     * straight into it.
     */
    private Box[] m_menuItem;
    /**
     * Boxes of the current menu that fire when the action code equals their m_comboValue, without
     * being selected.
     */
    private Box[] m_menuKeyEvent;
    /**
     * Entrance box of the current menu; its three indicator ids set the left, centre and right
     * soft-key labels.
     */
    private Box root;
    /**
     * Progress and option bits: bit n for n from 1 marks battle number n as cleared, and bits 28
     * to 36 hold other flags, such as 31 for sound and 35 for the extra menu; condition boxes in
     * the menu file test these bits.
     */
    private byte[] m_saveMenuCheck;
    /**
     * Viewport with the rows of the current menu; menuReadRoot builds or recycles it.
     */
    private TextViewport m_menu = null;
    /**
     * Two-choice prompt drawn over a screen; while it is non-null it takes the navigation keys
     * instead of the menu.
     */
    private TextViewport m_viewportPrompt = null;
    private TextViewport m_text = null;
    /**
     * Message box drawn by Frame while the loading bar is active.
     */
    private TextViewport m_loading = null;
    /**
     * The two prompt answers read once in init step 2; choice 0 is the one that accepts.
     */
    private char[][] m_confirmChoices;
    /**
     * Box whose prompt is open; its m_comboValue gives the default choice and restores the choice
     * after an interrupt.
     */
    private Box m_confirmBox = null;
    /**
     * Current state code; -1 stops the game thread, and negative codes are mostly boot, loading
     * and play states.
     */
    private int m_state = -1;
    /**
     * Number of the story take in play; the loading state increments it first, so callers set it
     * one below the take they want.
     */
    private int storyCurrent;
    /**
     * Number of story takes, read from the story manager in init step 1.
     */
    private int storyLast;
    /**
     * Story position saved when bonus play starts.
     */
    private int storylastCurrent;
    private CutScene cutScene;
    private Battle battle;
    // key sequence that opens the scene jump screen from the main menu
    private static int[] cheatCode = new int[]{256, 128, 256, 256, 512};
    /**
     * Position in cheatCode of the next key expected.
     */
    private static int cheatPtr = 0;
    /**
     * Scene number typed on the jump screen; 0 means nothing typed.
     */
    private static int cheatjumpScene = 0;
    public boolean m_sound = false;
    /**
     * Cleared when the save record can neither be read nor recreated; save then writes nothing.
     */
    private boolean save_enable = true;
    /**
     * Highest story take completed; stored as the first byte of the save record.
     */
    private byte save_latest_scene = -1;
    /**
     * Buffer that load reads the record into and save rewrites.
     */
    private KFileBuffer m_save_record_data;
    /**
     * Best rank of each of the 26 battles at index battle number minus one, lower being better and
     * 0 or -1 meaning no rank yet, plus one extra byte at index 26.
     */
    private byte[] save_data = new byte[27];
    /**
     * Battle picked in the extra menu, as menu row plus one; state 48 finds the take that holds
     * it.
     */
    private byte unlock_play = 0;
    /**
     * Set when all 26 battle records equal 1.
     */
    private boolean bonusEnable = false;
    /**
     * Count of final takes kept out of the normal story; loading shows the ending once
     * storyCurrent passes storyLast - bonusNb.
     */
    public byte bonusNb = 3;
    /**
     * Next splash step to show; state -3 moves it forward each time it is entered.
     */
    private byte splash_idx = 0;
    /**
     * Colour filled behind the current splash image.
     */
    private int splash_bg = 0;
    /**
     * Start time used by the splash waits and by the menu slide-in.
     */
    private long splash_time = 0L;
    /**
     * Stipple level for the splash fades: 15 down to below 0 while fading in, 0 up to above 15
     * while fading out.
     */
    private static int fadeLevel = -1;
    /**
     * Set when a fade out ends so the next Move enters the next splash step.
     */
    private boolean changeState = false;
    private long fadeTime = 0L;
    private boolean fadeIn = false;
    private boolean fadeOut = false;
    /**
     * Next init step to run during the splash screens; -1 once all steps are done.
     */
    private byte gameInit_idx = 0;
    /**
     * Set once the story ending has been shown; it changes soft keys and how the text screen is
     * left.
     */
    private boolean bGameDone = false;
    /**
     * Tells the loading state to replay the take even when it lies past the story end check.
     */
    private boolean bRestartingBattle = false;
    private KRes m_img;
    private KRes m_img_selector;
    private KRes m_img_headphone;
    private KRes m_img2;
    /**
     * Battle number of each take, from 1 upward, or -1 for a take that is not a battle; load fills
     * it in.
     */
    private byte sceneBattleNumbers[];
    /**
     * Set by a new game so the tutorial leads into the story instead of back to the main menu.
     */
    private boolean bTutorialOnNewGame = false;
    /**
     * Set while battles are replayed from the extra menu.
     */
    public boolean m_extraMode = false;
    /**
     * Set while the bonus takes are played.
     */
    public boolean m_bonusMode = false;
    /**
     * Step counter of the loading loops in states -13 and 13; the loop ends when it reaches -1.
     */
    private short loadingStep = 0;
    /**
     * Cleared whenever the main or pause menu is entered.
     */
    public static boolean loadInstrEnd = false;
    /**
     * When true, a newly built menu starts at the right edge and slides in; the sound toggle
     * clears it so the menu is rebuilt in place.
     */
    private static boolean slideNeeded = true;
    /**
     * Height of the title image in the back buffer; the menu background sits just below it there.
     */
    public static short titleHeight = 0;
    private static short titleWidth = 0;
    private static short imgHeight = 0;
    /**
     * Left edge of the 176-pixel-wide menu area, set in the boot state.
     */
    private static short menu_position_x = 0;
    /**
     * Top of the menu area, a third of the screen height down.
     */
    public static short menu_position_y = 0;
    /**
     * Set by the first Frame in the boot state; with m_secondPaintDone it holds boot until a paint
     * has been done.
     */
    private boolean m_firstPaintDone = false;
    private boolean m_secondPaintDone = false;
    /**
     * Offset that moves the selection gradient down one line for each drawn frame.
     */
    private static int gradPos = 0;
    /**
     * Freezes the gradient and hides the headphone image while a prompt is open.
     */
    private static boolean pauseSelectionGrad = false;
    /**
     * State stack whose element 0 is the count, so elements 1 to 7 hold up to seven states.
     */
    private int[] m_stateStack = new int[8];
    /**
     * Soft-key indicators saved by each push; row i belongs to the push made when the count was i.
     */
    private byte[][] m_indicatorStack = new byte[7][3];
    
    /**
     * Registers this object; nothing is loaded until Init enters the boot state.
     */
    public Game() {
        m_instance = this;
    }
    
    /**
     * Sets the state, asks for a full redraw and runs the state's entry work. Several cases call
     * setState again, so the last call decides which state Move handles next. The two loading
     * states run their steps inside this call and return early when the clear key flag is set.
     */
    private void setState(int state) {
        m_state = state;
        Utils.refresh = Utils.REFRESH_NEEDED_FULL;
        switch (state) {
            // Interrupt state; the next Move sends it to the pause menu 564.
            case -17:
                Utils.loadingDisable();
                break;
            // Sound prompt shown at boot, drawn over the title image.
            case -15:
                if (m_img == null)
                    m_img = (KRes)HeapManager.instance.get(1879524352, (byte)1, 0);
                if (m_img_selector == null)
                    m_img_selector = KResource.load(1879584773, 1);
                Utils.setIndicator((byte)5, (byte)1);
                // After an interrupt the prompt is rebuilt with the choice kept: 1 stays 1 and
                // anything else becomes 0; a first prompt starts on 1.
                if (m_viewportPrompt != null) {
                    if (m_viewportPrompt.m_currentChoice == 1)
                        m_viewportPrompt = uiCreatePromptBox(getWords(968), m_confirmChoices, 1);
                    else
                        m_viewportPrompt = uiCreatePromptBox(getWords(968), m_confirmChoices, 0);
                }
                else
                    m_viewportPrompt = uiCreatePromptBox(getWords(968), m_confirmChoices, 1);
                break;
            // Ending screen of the story.
            case -14:
                slideNeeded = true;
                Utils.loadingCriticalPart = false;
                if (m_img == null)
                    m_img = (KRes)HeapManager.instance.get(1879524352, (byte)1, 0);
                
                bonusEnable = true;
                // The bonus is earned only when all 26 records equal 1; in extra mode flag 30 also
                // blocks it.
                for (int idx = 0; idx < 26 && bonusEnable; idx++) {
                    if (save_data[idx] != 1)
                        bonusEnable = false;
                }
                if (m_extraMode)
                    if (KUtils.getBit(m_saveMenuCheck, 30))
                        bonusEnable = false;

                char bonus[];
                if (bonusEnable) {
                    // When the bonus is earned, byte 26 is set to -1 and flag 34 is set, and the
                    // record is saved right away.
                    bonus = getWords(936);
                    save_data[26] = -1;
                    KUtils.setBit(m_saveMenuCheck, 34, true);
                    save();
                }
                else
                    bonus = getWords(902);
                
                // Ending text, one blank line, then the bonus or no-bonus message, all in one
                // paragraph.
                char[] words = new StringBuffer().append(getWords(930)).append("\n\n").append(bonus).toString().toCharArray();
                char endingText[][] = new char[1][];
                endingText[0] = words;
                if (s_font == null)
                    s_font = (KRes)HeapManager.instance.get("fontCutScene.fpak", 0xffffff, false);
                
                m_text = new TextViewport((KFont)s_font.ro_ref, null, null, null, endingText, 5, 35, KCanvas.m_width - 10, KCanvas.m_height - 10, true, (byte)2, 1, true);
                // Flag 36 is set; flag 30 is cleared only outside extra mode.
                bGameDone = true;
                KUtils.setBit(m_saveMenuCheck, 36, true);
                if (!m_extraMode)
                    KUtils.setBit(m_saveMenuCheck, 30, false);
                
                // Soft keys come from the root of the last menu read.
                Utils.setIndicator(root.m_l_indicator_id, (byte)0);
                Utils.setIndicator(root.m_c_indicator_id, (byte)1);
                Utils.setIndicator(root.m_r_indicator_id, (byte)2);
                break;
            // Loads and starts the take after storyCurrent.
            case -13:
                int cutsceneId = 0;
                String filename = null;
                loadingStep = 0;
                slideNeeded = true;
                // Trace: step 0 adds its own increment, so the steps run 0, 2, 3, 4, 5, 6, 7, 8;
                // then 9 reaches the default, which sets -2 so the shared +1 gives -1 and ends the
                // loop.
                while (loadingStep != -1) {
                    switch (loadingStep) {
                        case 0:
                            // ========== INIT LOADING SCREEN
                            storyCurrent++;
                            // Stays true until Move plays the take; state 12 reads it to tell an
                            // interrupted load from a paused take.
                            Utils.loadingCriticalPart = true;
                            KUtils.updateElapsedMS();
                            char[][] loadingMessage = new char[1][];
                            loadingMessage[0] = getWords(1006);
                            KUtils.updateElapsedMS();
                            if (s_font == null)
                                s_font = (KRes)HeapManager.instance.get("fontCutScene.fpak", 0xffffff, false);
                            
                            KUtils.updateElapsedMS();
                            // Centres one text line vertically in a box two thirds of the screen
                            // wide starting at one sixth.
                            final int loadingmessageY = (KCanvas.m_height - (((KFont)s_font.ro_ref).charHeight())) / 2;
                            m_loading = new TextViewport((KFont)s_font.ro_ref, null, null, null, loadingMessage, (KCanvas.m_width / 6) - 5, loadingmessageY - 5, (KCanvas.m_width * 2) / 3 + 10, 0, true, (byte)2, 1, true);
                            Utils.loadingIni(20);
                            // The values passed to loadingRefresh below climb from 0 to 100 across
                            // the steps.
                            Utils.loadingRefresh(0);
                            
                            if (s_font != null)
                                HeapManager.instance.release(s_font.ro_hHandle);
                            
                            loadingStep++;
                            
                            // unload menu elements
                            if (m_img_selector != null)
                                m_img_selector = KResource.releaseRes(m_img_selector.ro_hHandle);
                            
                            break;

                        case 2:
                            // UnLoad Font
                            if (s_font != null) {
                                HeapManager.instance.release(s_font.ro_hHandle);
                                s_font = null;
                            }
                            
                            // The menu viewport keeps references to the font, so they are dropped
                            // with it.
                            if (m_menu != null) {
                                m_menu.m_foregroundFont = null;
                                m_menu.m_foregroundFontInactive = null;
                                m_menu.m_foregroundFontSelected = null;
                            }
                            
                            m_text = null;
                            // Frees the previous take before the next one is loaded.
                            releaseBattleCutScene();
                            Utils.loadingRefresh(8);
                            break;

                        case 3:
                            // destroy menu ui
                            releaseMenuUi();
                            Utils.loadingRefresh(16);
                            break;

                        case 4:
                            // check for the bonus battles
                            // Past the story the ending screen is shown and no take is loaded.
                            if (storyCurrent > storyLast - bonusNb && bRestartingBattle == false) {
                                // Undoes the step 0 increment so the position stays on the last
                                // take played.
                                storyCurrent--;
                                setState(-14);
                                Utils.loadingRefresh(100);
                                return;
                            }
                            
                            bRestartingBattle = false; //used only with battles
                            Utils.loadingRefresh(25);
                            break;

                        case 5:
                            KUtils.updateElapsedMS();
                            // Makes the take current, so isBattle and isCutScene below describe
                            // it.
                            StoryManager.instance.selectTake(storyCurrent);
                            Utils.loadingRefresh(33);
                            break;

                        case 6:
                            if (StoryManager.instance.isBattle()) {
                                // Battles ignore the -7 action code; Move in state -13 tests this
                                // flag.
                                Utils.rightSoftKeyDisabled = true;
                                KUtils.updateElapsedMS();
                                if (battle == null)
                                    battle = new Battle();
                                
                                KUtils.updateElapsedMS();
                                Utils.loadingRefresh(41);
                            }
                            break;

                        case 7:
                            if (StoryManager.instance.isBattle()) {
                                // The back buffer must cover the whole canvas before a battle
                                // loads.
                                if (Utils.getBackBufferWidth() < KCanvas.m_width || Utils.getBackBufferHeight() < KCanvas.m_height) {                                    
                                    Utils.iniBackBuffer(KCanvas.m_width, KCanvas.m_height);
                                }

                                KUtils.updateElapsedMS();
                                battle.loadFile(storyCurrent);
                                KUtils.updateElapsedMS();
                            }
                            else {
                                if (StoryManager.instance.isCutScene()) {
                                    filename = "cutscene";
                                    if (storyCurrent / 10 < 1) {
                                        filename = new StringBuffer().append(filename).append("0").append(storyCurrent).toString();
                                    }
                                    else {
                                        filename = new StringBuffer().append(filename).append(storyCurrent).toString();
                                    }

                                    KUtils.updateElapsedMS();
                                    // Starts as the take number; each listed take swaps it for a
                                    // resource id, and takes not listed keep their own number.
                                    cutsceneId = storyCurrent;
                                    switch (cutsceneId) {                                        
                                        case 1:
                                            cutsceneId = 29752;
                                            break;
                                        case 3:
                                            cutsceneId = 29753;
                                            break;
                                        case 4:
                                            cutsceneId = 29754;
                                            break;
                                        case 6:
                                            cutsceneId = 29755;
                                            break;
                                        case 8:
                                            cutsceneId = 29756;
                                            break;
                                        case 10:
                                            cutsceneId = 29757;
                                            break;
                                        case 12:
                                            cutsceneId = 29758;
                                            break;
                                        case 13:
                                            cutsceneId = 29759;
                                            break;
                                        case 15:
                                            cutsceneId = 29760;
                                            break;
                                        case 17:
                                            cutsceneId = 29761;
                                            break;
                                        case 18:
                                            cutsceneId = 29762;
                                            break;
                                        case 20:
                                            cutsceneId = 29763;
                                            break;
                                        case 22:
                                            cutsceneId = 29764;
                                            break;
                                        case 24:
                                            cutsceneId = 29765;
                                            break;
                                        case 25:
                                            cutsceneId = 29766;
                                            break;
                                        case 27:
                                            cutsceneId = 29767;
                                            break;
                                        case 29:
                                            cutsceneId = 29768;
                                            break;
                                        case 31:
                                            cutsceneId = 29769;
                                            break;
                                        case 33:
                                            cutsceneId = 29770;
                                            break;
                                        case 34:
                                            cutsceneId = 29771;
                                            break;
                                        case 36:
                                            cutsceneId = 29772;
                                            break;
                                        case 38:
                                            cutsceneId = 29773;
                                            break;
                                        case 40:
                                            cutsceneId = 29774;
                                            break;
                                        case 42:
                                            cutsceneId = 29775;
                                            break;
                                        case 44:
                                            cutsceneId = 29776;
                                            break;
                                        case 45:
                                            cutsceneId = 29777;
                                            break;
                                        case 47:
                                            cutsceneId = 29778;
                                            break;
                                        case 49:
                                            cutsceneId = 29779;
                                            break;
                                        case 51:
                                            cutsceneId = 29780;
                                            break;
                                        case 53:
                                            cutsceneId = 29781;
                                            break;
                                        case 55:
                                            cutsceneId = 29782;
                                            break;
                                        case 57:
                                            cutsceneId = 29783;
                                            break;
                                        case 59:
                                            cutsceneId = 29784;
                                            break;
                                        case 60:
                                            cutsceneId = 29785;
                                            break;
                                    }
                                    
                                    Utils.loadingRefresh(41);
                                }
                            }

                            break;

                        case 8:
                            if (StoryManager.instance.isCutScene()) {
                                KUtils.updateElapsedMS();
                                // Uses the id set in step 7, which is only set when the take is a
                                // cut scene.
                                cutScene = new CutScene(cutsceneId);
                                KUtils.updateElapsedMS();
                                
                                Utils.setIndicator((byte)4, (byte)1);
                                // The indicator in slot 2 is shown before the ending, or always in
                                // extra mode.
                                if (!bGameDone || m_extraMode) {
                                    Utils.setIndicator((byte)6, (byte)2);
                                }
                                Utils.refresh = Utils.REFRESH_NEEDED_PARTIAL;
                                Utils.loadingRefresh(50);

                                if (bGameDone) {
                                    // After the ending the bar jumps straight to 100.
                                    Utils.loadingRefresh(100);
                                }
                            }

                            break;

                        default:
                            loadingStep = (short) (-2);
                            break;
                    }

                    // Moves to the next step; after the default this gives -1.
                    loadingStep = (short) (loadingStep + 1);
                    KUtils.updateElapsedMS();
                    // Ends the loop early when the clear key flag is set; loadingCriticalPart
                    // stays true, so state 12 reloads the take later.
                    if (Utils.clearKeyIsEnable()) {
                        return;
                    }
                }
                break;

            case -12:
                // Clears any pending key code so no digit is entered on arrival.
                KCanvas.s_debugKeyCode = -1;
                final char unknown[] = "NONE".toCharArray();
                m_img = null;
                // The battle font is unloaded, and the cut-scene font is used instead.
                if (StoryManager.instance.isBattle() && battle != null)
                    battle.unloadFont();
                
                if (s_font == null) {
                    s_font = (KRes)HeapManager.instance.get("fontCutScene.fpak", -3, false);
                }
                Utils.setIndicator((byte)3, (byte)0);
                Utils.setIndicator((byte)0, (byte)1);
                Utils.setIndicator((byte)0, (byte)2);
                char lines[][] = new char[5][];
                lines[0] = unknown;
                lines[1] = "".toCharArray();
                lines[2] = "".toCharArray();
                lines[3] = "".toCharArray();
                lines[4] = "".toCharArray();
                m_text = new TextViewport((KFont)s_font.ro_ref, null, null, null, lines, 5, 35, KCanvas.m_width-10, KCanvas.m_height-10, true, (byte)2, 1, true);
                break;
            // Menu shown after a take, read from entrance 539.
            case -5:
                loodMenuUi();
                slideNeeded = true;
                menuReadRoot(539);
                splash_time = System.currentTimeMillis();
                break;
            // Reads the save record at boot.
            case -4:
                // With no valid record, a fresh one is written from the current data and read
                // back; a second failure turns saving off and deletes the store, and any exception
                // from the delete is ignored.
                if (!load()) {
                    save();
                    if (!load() == true) {
                        save_enable = false;
                        try {
                            RecordStore.deleteRecordStore("brsave");
                        }
                        catch (Exception excep) {
                        }
                    }
                }

                // With saving working, the sound prompt follows; otherwise prompt 988 appears over
                // the title image, and Move either goes on to the sound prompt or quits.
                if (save_enable) {
                    setState(-15);
                }
                else {
                    if (m_img == null)
                        m_img = (KRes)HeapManager.instance.get(1879524352, (byte)1, 0);
                    
                    if (m_img_selector == null)
                        m_img_selector = KResource.load(1879584773, 1);
                    
                    Utils.setIndicator((byte)5, (byte)1);
                    m_viewportPrompt = uiCreatePromptBox(getWords(988), m_confirmChoices, 1);
                }

                break;

            // Shows one splash step each time it is entered.
            case -3:
                // Steps without a case (3 to 8) show nothing and only advance, so after step 2 the
                // next entry reaches step 9.
                int shown = 0;
                while (shown == 0) {
                    switch (splash_idx) {
                        case 0:
                            m_img = (KRes)HeapManager.instance.get(23552, (byte)1, 0);
                            shown = 1;
                            splash_bg = 0xffffff;
                            break;

                        case 1:
                            m_img = (KRes)HeapManager.instance.get(23553, (byte)1, 0);
                            shown = 1;
                            splash_bg = 0x0;
                            break;

                        case 2:
                            char message[][] = new char[1][];
                            message[0] = getWords(947);
                            final int messageY = (KCanvas.m_height - (((KFont)s_font.ro_ref).charHeight())) / 2;
                            m_text = new TextViewport((KFont)s_font.ro_ref, null, null, null, message, (KCanvas.m_width / 6) - 5, messageY - 5, (KCanvas.m_width * 2) / 3 + 10, (KCanvas.m_height * 2) / 3 + 10, true, (byte)2, 1, true);
                            m_img = null;
                            splash_bg = 0x0;
                            shown = 1;
                            break;
                            
                        case 9:
                            // While init steps remain, a wait message is shown and the index goes
                            // back one, so the increment below keeps it at 9.
                            if (gameInit_idx != -1) {
                                final char initmessage[][] = new char[1][];
                                initmessage[0] = "Initializing game, please wait...".toCharArray();
                                m_text = new TextViewport((KFont)s_font.ro_ref, null, null, null, initmessage, (KCanvas.m_width / 6) - 5, (KCanvas.m_height >> 1) + 5, (KCanvas.m_width * 2) / 3 + 10, 0, true, (byte)2, 1, true);
                                m_img = null;
                                splash_bg = 0x0;
                                shown = 1;
                                splash_idx--;
                                break;
                            }
                            // initialization finished: go on with the last splash step

                        case 10:
                            // Falls through from step 9 once init is done; the wait message is
                            // dropped and the save check begins.
                            if (m_text != null)
                                m_text = null;

                            shown = 1;
                            m_img = null;
                            setState(-4);
                            break;
                    }
                    // After step 9 or 10 the index reaches 10 or more, so the drawing below is
                    // skipped.
                    splash_idx++;
                }
                if (splash_idx < 10) {
                    // The splash is drawn into the back buffer through KGraphics, and the previous
                    // graphics are put back afterwards.
                    Graphics previous = KGraphics.setGraphics(Utils.getBackBufferGraphics());
                    Graphics backBufferG = Utils.getBackBufferGraphics();
                    backBufferG.setColor(splash_bg);
                    backBufferG.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
                    if (m_img != null) {
                        // Centres the image: on a 240-pixel-wide screen a 100-pixel image starts
                        // at (240 - 100) >> 1 = 70.
                        final int splashX = (KCanvas.m_width - ((Image)m_img.ro_ref).getWidth()) >> 1;
                        final int splashY = (KCanvas.m_height - ((Image)m_img.ro_ref).getHeight()) >> 1;
                        KGraphics.drawImage(m_img, splashX, splashY);
                    }
                    else {
                        if (m_text != null) {
                            backBufferG.setColor(0x52290B);
                            backBufferG.fillRect(m_text.m_x, m_text.m_y, m_text.m_width, m_text.m_height);
                            backBufferG.setColor(0xB65B1C);
                            backBufferG.drawRect(m_text.m_x, m_text.m_y, m_text.m_width, m_text.m_height);
                            m_text.draw();
                        }
                    }
                    KGraphics.setGraphics(previous);
                    // Action 97, or a stopped game, sets the clear key flag instead of starting a
                    // fade; otherwise the fade image is taken and the fade in starts at level 15.
                    if (KCanvas.m_actionCode == 97 || !KCanvas.s_gameIsRunning) {
                        Utils.clearKeyEnabled();
                    }
                    else {
                        m_img = (KRes)HeapManager.instance.get(3<<12|1, (byte)1, 0);
                        fadeTime = System.currentTimeMillis();
                        fadeLevel = 15;
                        fadeIn = true;
                    }
                }
                break;

            // Boot: new heap manager, song 1, full-screen back buffer and menu position.
            case -2:
                HeapManager.instance = new HeapManager();                
                if(RBSound.instance == null)
                    RBSound.instance = new RBSound();
                RBSound.instance.setSong((short)1);

                Utils.iniBackBuffer(KCanvas.m_width, KCanvas.m_height);
                // Centres the 176-pixel menu area: a 240-pixel screen gives (240 - 176) >> 1 = 32.
                menu_position_x = (short)((KCanvas.m_width - 176) >> 1);
                menu_position_y = (short)(KCanvas.m_height / 3);
                break;

            case -1:
                // Stops the game thread.
                KCanvas.s_threadIsRunning = false;
                break;

            // Bonus menu entry: shows a no-bonus message unless all 26 records equal 1.
            case 0:
                Utils.setIndicator((byte)0, (byte)1);
                Utils.setIndicator((byte)1, (byte)2);
                bonusEnable = true;
                for (int idx = 0; idx < 26 && bonusEnable; idx++) {
                    if (save_data[idx] != 1)
                        bonusEnable = false;
                }

                if (!bonusEnable) {
                    final char[] text = getWords(902);
                    char[][] noBonusText = new char[1][];
                    noBonusText[0] = text;
                    m_text = new TextViewport((KFont)s_font.ro_ref, null, null, null, noBonusText, 5, 35, KCanvas.m_width - 10, KCanvas.m_height - 10, true, (byte)2, 1, true);
                }
                else {
                    // Starts bonus play: with storyLast 60, storyCurrent becomes 57, so loading
                    // plays take 58, and bonusNb 1 lets takes up to 59 play.
                    m_bonusMode = true;
                    bonusNb = 1;
                    storylastCurrent = storyCurrent - 1;
                    storyCurrent = storyLast - 3;
                    setState(-13);
                }
                break;

            // Toggles sound and shows the matching row text.
            case 1:
                String itemText;

                if (RBSound.instance == null) {
                    RBSound.instance = new RBSound();
                }

                m_sound = !m_sound;

                if (m_sound) {
                    RBSound.instance.soundOff = false;
                    // The row shows m_text while sound is on and m_text2 while it is off.
                    itemText = m_menuItem[m_menu.m_currentChoice].m_text;
                }
                else {
                    RBSound.instance.soundOff = true;
                    RBSound.instance.Stop();
                    itemText = m_menuItem[m_menu.m_currentChoice].m_text2;
                }
                
                // Bit 31 also decides which text the row shows when the menu is rebuilt.
                KUtils.setBit(m_saveMenuCheck, 31, m_sound);
                
                int currentChoice = m_menu.m_currentChoice;
                slideNeeded = false;
                // A count of 1 means the toggle came from the main menu, which is rebuilt by state
                // 4; otherwise the row text is updated and the menu that pushed this state is
                // entered again.
                if (m_stateStack[0] != 1) {
                    m_menu.refreshText(itemText.toCharArray(), m_menu.m_currentChoice);
                    setState(statePop());
                } 
                else {
                    setState(4);
                }
                
                // menuReadRoot resets the cursor, so the old row is restored to keep the cursor on
                // the sound item.
                slideNeeded = true;
                m_menu.m_currentChoice = currentChoice;
                break;

            // Main menu: resets play data, frees the take and rebuilds the menu from entrance 513.
            case 4:
                if (Utils.BACK_BUFFER_HEIGHT != KCanvas.m_height  || Utils.BACK_BUFFER_WIDTH != KCanvas.m_width) {
                    Utils.iniBackBuffer(KCanvas.m_width, KCanvas.m_height);
                }

                if (m_img_selector == null)
                    m_img_selector = KResource.load(1879584773, 1);

                KCanvas.m_actionCode = 0;
                KCanvas.m_keyPressed = 0;
                loadInstrEnd = false;

                // Leaves bonus play and sets bonusNb back to 3.
                if (bonusEnable) {
                    bonusEnable = false;
                    storyCurrent = storylastCurrent;
                    bonusNb = 3;
                }

                bGameDone = false;
                // Empties the state stack.
                m_stateStack[0] = 0;
                if (RBSound.instance != null)
                    RBSound.instance.Stop();
                
                releaseBattleCutScene();

                // The tutorial is released with its font.
                if (Tutorial.isActive()) {
                    Tutorial.releaseInstance();
                    HeapManager.instance.release(s_font.ro_hHandle);
                    s_font = null;
                }

                // Places the menu off the right edge so it slides in.
                if (m_menu != null && slideNeeded)
                    m_menu.m_x = KCanvas.m_width;

                loodMenuUi();

                // Leaving extra or bonus mode clears both modes and flag 35.
                if (m_extraMode || m_bonusMode) {
                    storyCurrent = save_latest_scene;
                    m_extraMode = false;
                    m_bonusMode = false;
                    m_menu.m_x = KCanvas.m_width;
                    KUtils.setBit(m_saveMenuCheck, 35, false);
                }

                storyCurrent = save_latest_scene;
                menuReadRoot(513);
                if (slideNeeded)
                    splash_time = System.currentTimeMillis();

                break;

            // Continues after a menu choice: in extra mode the extra menu is entered with [4] on
            // the stack, in bonus mode the main menu, otherwise two pops return to the state below
            // the menu, such as -13, which then loads the next take.
            case 5:
                if (m_img_selector == null)
                    m_img_selector = KResource.load(1879584773, 1);

                storyCurrent = save_latest_scene;
                if (m_extraMode) {
                    m_stateStack[0] = 0;
                    statePush(4);
                    setState(47);
                } else {
                    if (m_bonusMode) {
                        m_stateStack[0] = 0;
                        statePush(4);
                        setState(4);
                    } else {
                        statePop();
                        setState(statePop());
                    }
                }

                break;

            // New game: clears flags, battle bits and records, saves, then starts the tutorial.
            case 11:
                KUtils.setBit(m_saveMenuCheck, 29, false);
                KUtils.setBit(m_saveMenuCheck, 34, false);

                // Clears the progress flag of every battle up to the latest saved scene.
                // sceneBattleNumbers holds the battle number, or -1 for a scene that is not a
                // battle.
                for (int idx = 0; idx < save_latest_scene; idx++) {
                    // Battle bits start at 1, so for example take 5 holding battle 2 clears bit 2.
                    if (sceneBattleNumbers[idx] != -1) {
                        KUtils.setBit(m_saveMenuCheck, sceneBattleNumbers[idx], false);
                    }
                    KUtils.updateElapsedMS();
                }
                // All 27 record bytes go back to 0.
                for (int idx = 0; idx < save_data.length; idx++) {
                    save_data[idx] = 0;
                }
                KUtils.updateElapsedMS();
                save_latest_scene = 0;
                storyCurrent = save_latest_scene;
                // write the file as updated records
                save();
                bTutorialOnNewGame = true;
                KUtils.updateElapsedMS();
                KUtils.setBit(m_saveMenuCheck, 36, false);
                KUtils.setBit(m_saveMenuCheck, 30, false);
                setState(13);
                break;

            // Resumes or reloads from the pause menu.
            case 12:
                slideNeeded = true;
                Utils.setIndicator((byte)0, (byte)1);
                // An interrupted load replays the take: storyCurrent goes back one so loading
                // picks the same take, while the tutorial is restarted instead.
                if (Utils.loadingCriticalPart) {
                    bRestartingBattle = true;
                    if (RBSound.instance != null)
                        RBSound.instance.Stop();

                    if (Tutorial.isActive()) {
                        battle.unloadFile();
                        Tutorial.releaseInstance();
                        HeapManager.instance.release(s_font.ro_hHandle);
                        s_font = null;
                    }
                    else
                        storyCurrent--;

                    // The first pop removes the pause menu entry; the second gives the play state,
                    // whose entry reloads.
                    statePop();
                    setState(statePop());
                    break;
                }

                if (Tutorial.isActive()) {
                    // restart the current tutorial section
                    if (Tutorial.instance.getTutor() > 58)
                        Tutorial.instance.setTutor((byte)59);
                    else if (Tutorial.instance.getTutor() > 38)
                        Tutorial.instance.setTutor((byte)39);
                    else if (Tutorial.instance.getTutor() > 18)
                        Tutorial.instance.setTutor((byte)19);
                    else
                        Tutorial.instance.setTutor((byte)0);

                    // Example: tutor 45 restarts at 39; these flags are then set on the tutorial
                    // instance.
                    Tutorial.instance.bHoldBattle = true;
                    Tutorial.instance.bReadyToLoadNext = true;
                }

                // A loading message is painted at once with repaint and serviceRepaints, because
                // the restore below runs inside this call.
                releaseMenuUi();
                if (Utils.getBackBufferGraphics() != null) {
                    Utils.getBackBufferGraphics().setColor(0);
                    Utils.getBackBufferGraphics().setClip(0, 0, KCanvas.m_width, KCanvas.m_height);
                    Utils.getBackBufferGraphics().fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
                    char[][] loadingMessage = new char[1][];
                    loadingMessage[0] = getWords(1006);
                    if (s_font == null)
                        s_font = (KRes)HeapManager.instance.get("fontCutScene.fpak", 0xffffff, false);

                    final int loadingY = (KCanvas.m_height - ((KFont)s_font.ro_ref).charHeight()) / 2;
                    m_loading = new TextViewport((KFont)s_font.ro_ref, null, null, null, loadingMessage, (KCanvas.m_width / 6) - 5, loadingY - 5, (KCanvas.m_width * 2) / 3 + 10, 0, true, (byte)2, 1, true);
                    uiDrawTextViewportBackGround(Utils.getBackBufferGraphics(), m_loading, 0xB65B1C, 0x52290B);
                    Graphics previous = KGraphics.setGraphics(Utils.getBackBufferGraphics());
                    m_loading.draw();
                    KGraphics.setGraphics(previous);
                    KCanvas.s_instance.repaint();
                    KCanvas.s_instance.serviceRepaints();
                }

                Utils.refresh = Utils.REFRESH_NEEDED_FULL;
                // Pops the pause menu, then sets the play state directly so its entry work does
                // not run and the take keeps running.
                statePop();
                m_state = statePop();
                // A battle in state 1 has its centre and right soft keys cleared.
                if (StoryManager.instance.isBattle() && Battle.getState() == 1) {
                    Utils.setIndicator((byte)0, (byte)1);
                    Utils.setIndicator((byte)0, (byte)2);
                }

                // The menu font is released; the tutorial path loads the battle's own font.
                HeapManager.instance.release(s_font.ro_hHandle);
                s_font = null;
                if (Tutorial.isActive()) {
                    battle.unloadFont();
                    battle.loadTutorialFont();
                    battle.reloadBackground();
                    Battle.bTutorialMode = true;
                    Tutorial.instance.bRefresh = true;
                    Tutorial.instance.bFromInterrupt = true;
                    battle.returnToState();
                }

                if (battle != null) {
                    // A battle in state 6 is resumed there, and one in state 3 goes through 3 and
                    // then 6.
                    if (Battle.getState() == 6) {
                        battle.returnToState((byte)6);
                    }
                    else if (Battle.getState() == 3) {
                        battle.returnToState((byte)3);
                        battle.returnToState((byte)6);
                    }
                }

                // The ending is entered again through setState so its text is rebuilt.
                if (m_state == -14)
                    setState(m_state);

                if (StoryManager.instance.isBattle())
                    Utils.rightSoftKeyDisabled = true;

                break;

            // Loads the tutorial battle.
            case 13:
                slideNeeded = true;
                loadingStep = 0;
                // Same stepping as state -13: steps 0, 2, 3 and 4 run, then 5 reaches the default
                // and the loop ends.
                while (loadingStep != -1) {
                    switch (loadingStep) {
                        case 0:
                            Utils.loadingCriticalPart = true;
                            KUtils.updateElapsedMS();
                            char[][] loadingMessage = new char[1][];
                            loadingMessage[0] = getWords(1006);
                            KUtils.updateElapsedMS();
                            if (s_font == null)
                                s_font = (KRes)HeapManager.instance.get("fontCutScene.fpak", 0xffffff, false);
                            
                            KUtils.updateElapsedMS();
                            final int loadingmessageY = (KCanvas.m_height - ((KFont)s_font.ro_ref).charHeight()) / 2;
                            m_loading = new TextViewport((KFont)s_font.ro_ref, null, null, null, loadingMessage, (KCanvas.m_width / 6) - 5, loadingmessageY - 5, (KCanvas.m_width * 2) / 3 + 10, 0, true, (byte)2, 1, true);
                            KUtils.updateElapsedMS();
                            Utils.loadingIni(20);
                            Utils.loadingRefresh(0);
                            KUtils.updateElapsedMS();
                            if (s_font != null)
                                HeapManager.instance.release(s_font.ro_hHandle);
                            
                            if (m_menu != null) {
                                m_menu.m_foregroundFont = null;
                                m_menu.m_foregroundFontInactive = null;
                                m_menu.m_foregroundFontSelected = null;
                            }
                            
                            loadingStep++;
                            break;

                        case 2:
                            KUtils.updateElapsedMS();
                            if (battle == null)
                                battle = new Battle();
                            
                            Utils.loadingRefresh(8);
                            break;

                        case 3:
                            KUtils.updateElapsedMS();
                            if (!Tutorial.isActive())
                                Tutorial.instance = new Tutorial();
                            
                            Utils.loadingRefresh(16);
                            break;

                        case 4:
                            KUtils.updateElapsedMS();
                            Battle.bTutorialMode = true;
                            battle.loadFile(62); // tutorial battle
                            Utils.setIndicator((byte)1, (byte)2);
                            Utils.setIndicator((byte)0, (byte)1);
                            if (s_font != null) {
                                HeapManager.instance.release(s_font.ro_hHandle);
                                s_font = null;
                            }
                            
                            Utils.loadingRefresh(25);
                            battle.bIntroDrawn = true;
                            m_loading = null;
                            break;

                        default:
                            loadingStep = (short) (-2);
                            break;
                    }
                    KUtils.updateElapsedMS();
                    loadingStep = (short) (loadingStep + 1);
                    if (Utils.clearKeyIsEnable())
                        return;
                }
                break;
                
            // Restarts the current take: like an interrupted load, the take is replayed, or the
            // tutorial is released.
            case 14:
                slideNeeded = true;
                bRestartingBattle = true;
                if (RBSound.instance != null)
                    RBSound.instance.Stop();

                if (Tutorial.isActive()) {
                    battle.unloadFile();
                    Tutorial.releaseInstance();
                    HeapManager.instance.release(s_font.ro_hHandle);
                    s_font = null;
                }
                else
                    storyCurrent--;

                statePop();
                setState(statePop());
                break;

            // Text screen: the message is drawn over the title image, and tags are replaced with
            // values from the app properties.
            case 18:
                slideNeeded = true;
                m_menu.m_x = KCanvas.m_width;
                if (m_img_selector == null)
                    m_img_selector = KResource.load(1879584773, 1);

                m_img = (KRes)HeapManager.instance.get(1879524352, (byte)1, 0);
                String about = new String(getWords(80));
                // A tag is replaced by the property, or by a default when the property is missing:
                // "v~GAMEVERSION~" with no version becomes "v0.0.0".
                int tagIndex = about.indexOf("~GAMENAME~");
                if (tagIndex >= 0) {
                    String appName = KUtils.s_midletApp.getAppProperty("MIDlet-Name");
                    if (appName == null)
                        appName = "Undefined";

                    about = new StringBuffer().append(about.substring(0, tagIndex)).append(appName)
                            .append(about.substring(tagIndex + "~GAMENAME~".length(), about.length())).toString();
                }

                tagIndex = about.indexOf("~GAMEVERSION~");
                if (tagIndex >= 0) {
                    String appVersion = KUtils.s_midletApp.getAppProperty("MIDlet-Version");
                    if (appVersion == null)
                        appVersion = "0.0.0";

                    about = new StringBuffer().append(about.substring(0, tagIndex)).append(appVersion)
                            .append(about.substring(tagIndex + "~GAMEVERSION~".length(), about.length())).toString();
                }

                char[][] aboutText = new char[1][];
                aboutText[0] = about.toCharArray();
                // The viewport is as tall as the title image plus 5; uiDrawBox type 3 moves it to
                // the image's top.
                m_text = new TextViewport((KFont)s_font.ro_ref, null, null, null, aboutText, 5, 5, KCanvas.m_width - 10, ((Image)m_img.ro_ref).getHeight() + 5, true, (byte)2, 1, true);
                Utils.setIndicator((byte)9, (byte)1);
                if (!bGameDone)
                    Utils.setIndicator((byte)1, (byte)2);
                else
                    Utils.setIndicator((byte)2, (byte)2);
                break;

            // Quits by stopping the thread.
            case 19:
                setState(-1);
                break;

            // Extra menu: the stack becomes [4, 47], so -7 pops 47 and returns to 4.
            case 47:
                slideNeeded = true;
                m_extraMode = true;
                m_stateStack[0] = 0;
                statePush(4);
                statePush(47);
                KUtils.setBit(m_saveMenuCheck, 35, true);
                // Rank badges drawn next to each battle row.
                m_img2 = KResource.load((short)11264, 1);
                // Entrance 596 gives a half-height menu.
                menuReadRoot(596);
                splash_time = System.currentTimeMillis();
                Utils.setIndicator((byte)1, (byte)2);
                break;

            // Finds the take of the battle picked in the extra menu and starts a few takes before
            // it.
            case 48:
                if (m_img2 != null)
                    m_img2 = KResource.releaseRes(m_img2.ro_hHandle);
                
                int lastBattleNum = 0;
                int lastScene = 1;
                
                // find the scene of the selected battle
                while (lastScene <= save_latest_scene & lastBattleNum != unlock_play) {
                    StoryManager.instance.selectTake(lastScene);
                    if (StoryManager.instance.isBattle()) {
                        lastBattleNum++;
                    }
                    lastScene++;
                }
                
                // With lastScene 11, storyCurrent becomes 8, or 7 when take 8 has takeType 0;
                // loading then plays take 9 or 8.
                storyCurrent = lastScene - 3;
                if (storyCurrent < 1)
                    storyCurrent = 1;

                if (StoryManager.instance.takeBuffer[storyCurrent - 1].takeType == 0)
                    storyCurrent--;

                setState(-13);
                break;

            // Starts the story after the new-game tutorial.
            case 49:
                slideNeeded = true;
                m_menu.m_x = KCanvas.m_width;

                setState(-13);
                break;

            // Pause menu from entrance 564.
            case 564:
                if (battle != null) {
                    Battle.UnloadUselessStuff();
                }

                if (m_img_selector == null)
                    m_img_selector = KResource.load(1879584773, 1);

                KCanvas.m_actionCode = 0;
                KCanvas.m_keyPressed = 0;
                if (m_menu != null && slideNeeded)
                    m_menu.m_x = KCanvas.m_width;

                if (Utils.BACK_BUFFER_HEIGHT != KCanvas.m_height || Utils.BACK_BUFFER_WIDTH != KCanvas.m_width)
                    Utils.iniBackBuffer(KCanvas.m_width, KCanvas.m_height);

                loadInstrEnd = false;
                // When a battle or tutorial was running, its font and every heap resource are
                // freed.
                if (StoryManager.instance.isBattle() || Tutorial.isActive()) {
                    if (battle != null)
                        battle.unloadFont();
                
                    HeapManager.instance.releaseAll();
                }
                if (StoryManager.instance.isCutScene() && (cutScene != null))
                    CutScene.unloadFont();
                
                loodMenuUi();
                menuReadRoot(564);
                if (slideNeeded)
                    splash_time = System.currentTimeMillis();
                
                break;
        }
    }

    /**
     * Handles one update: interrupt recovery, the scene jump key sequence, the per-state key
     * handling and state changes, then key clearing. Cases use labelled breaks to leave the state
     * switch early.
     */
    public final void Move() {
        if (KCanvas.s_gameIsRunning == false)
            return;
        
        // An interrupt pushes the play state and enters -17, then clears the loading and clear key
        // flags.
        if (KCanvas.s_timeAjusted || KCanvas.s_interrupted) {
            KCanvas.s_timeAjusted = false;
            if (KCanvas.s_interrupted) {
                interruptCall();

                // An interrupt refresh is repainted now; any other value becomes a full redraw.
                if (Utils.refresh == Utils.REFRESH_NEEDED_INTERRUPT) {
                    KCanvas.s_instance.repaint();
                }
                else {
                    Utils.refresh = Utils.REFRESH_NEEDED_FULL;
                }

                KCanvas.s_interrupted = false;
                Utils.clearKeyDisabled();

                Utils.loadingDisable();

                // An open prompt gets its default choice back.
                if (m_viewportPrompt != null) {
                    if (m_confirmBox != null) {
                        m_viewportPrompt.m_currentChoice = m_confirmBox.m_comboValue;
                    }
                }
            }
        }
        
        //Catch the cheat code
        if (KCanvas.m_keyPressed == cheatCode[cheatPtr]) {
            // Each matching key moves on; after all five keys on the main menu the jump screen
            // opens. Any other non-zero key resets the sequence, while 0 (no key) keeps it.
            cheatPtr++;
            if (cheatPtr >= cheatCode.length) {
                if (m_state == 4) {
                    setState(-12);
                    KCanvas.m_keyPressed = 0;
                }
                cheatPtr = 0;
            }
        }
        else {
            if (KCanvas.m_keyPressed != 0)
                cheatPtr = 0;
        }

        stateSwitch:
        switch (m_state) {
            // Any key or action leaves to the main menu.
            case -200:
                if (KCanvas.m_keyPressed == 0 && KCanvas.m_actionCode == 0) {
                    break;
                }
                setState(4);
                break;

            case -17:
                setState(564);
                break;

            // Boot prompts: save failure (-4) and sound (-15).
            case -15:
            case -4:
                if (m_viewportPrompt != null) {
                    switch (KCanvas.m_actionCode) {
                        case 1:
                            if (!m_viewportPrompt.scrollChoiceUp()) {
                                m_viewportPrompt.gotoPreviousChoice();
                            }
                            break;
                        case 6:
                            if (!m_viewportPrompt.scrollChoiceDown()) {
                                m_viewportPrompt.gotoNextChoice();
                            }
                            break;
                        case 8:
                            // Sound prompt: choice 0 turns sound on; bit 31 stores the answer, and
                            // the main menu follows.
                            if (m_state == -15) {
                                if (m_viewportPrompt.m_currentChoice == 0)
                                    m_sound = true;
                                else
                                    m_sound = false;
                                KUtils.setBit(m_saveMenuCheck, 31, m_sound);
                                setState(4);
                                m_confirmBox = null;
                                m_viewportPrompt = null;
                                break;
                            }
                            // Save failure prompt: choice 0 goes on to the sound prompt, choice 1
                            // quits.
                            if (m_viewportPrompt.m_currentChoice == 0) {
                                m_confirmBox = null;
                                m_viewportPrompt = null;
                                setState(-15);
                                break;
                            }
                            setState(-1);
                            break;
                        // Codes 96 and 97 quit from either prompt.
                        case 96:
                        case 97:
                            m_confirmBox = null;
                            m_viewportPrompt = null;
                            setState(-1);
                            break;
                    }
                    break;
                }
                // No prompt open: go straight to the main menu.
                setState(4);
                break;

            // Scene jump screen input: -6 confirms, 97 or -7 erases or exits, digit keys type.
            case -12: {
                boolean redraw = false;
                if (KCanvas.m_actionCode == -6) {
                    if (cheatjumpScene > 0 && cheatjumpScene <= storyLast) {
                        releaseBattleCutScene();
                        // the loading state increases the scene number before loading it
                        storyCurrent = cheatjumpScene - 1;
                        save_latest_scene = (byte)(storyCurrent);
                        cheatjumpScene = 0;
                        bonusEnable = false;
                        // With bonusNb 0, every take up to storyLast plays before the ending.
                        bonusNb = 0;
                        
                        m_stateStack[0] = 0;
                        Utils.setIndicator((byte)0, (byte)0);
                        Utils.setIndicator((byte)0, (byte)1);
                        Utils.setIndicator((byte)0, (byte)2);
                        
                        if (Tutorial.isActive())
                            Tutorial.releaseInstance();
                        
                        setState(-13);
                    }
                }
                else {
                    // Erasing drops the last digit, so 125 becomes 12; at 0 the screen closes to
                    // the main menu.
                    if (KCanvas.m_actionCode == 97 || KCanvas.m_actionCode == -7) {
                        if (cheatjumpScene == 0) {
                            Utils.setIndicator((byte)0, (byte)0);
                            Utils.setIndicator((byte)0, (byte)1);
                            Utils.setIndicator((byte)0, (byte)2);
                            setState(4);
                        }
                        else {
                            cheatjumpScene = cheatjumpScene / 10;
                            redraw = true;
                        }
                    }
                    else {
                        int digit = -1;
                        // Key codes 48 to 57 are the characters '0' to '9'.
                        switch (KCanvas.s_debugKeyCode) {
                            case 48:
                                digit = 0;
                                break;
                            case 49:
                                digit = 1;
                                break;
                            case 50:
                                digit = 2;
                                break;
                            case 51:
                                digit = 3;
                                break;
                            case 52:
                                digit = 4;
                                break;
                            case 53:
                                digit = 5;
                                break;
                            case 54:
                                digit = 6;
                                break;
                            case 55:
                                digit = 7;
                                break;
                            case 56:
                                digit = 8;
                                break;
                            case 57:
                                digit = 9;
                                break;
                        }
                        if (digit != -1) {
                            // Typing 1 then 4 gives 1 * 10 + 4 = 14.
                            cheatjumpScene = (cheatjumpScene * 10) + digit;
                            redraw = true;
                        }
                        KCanvas.s_debugKeyCode = -1;
                    }

                    if (redraw) {
                        // A valid number shows its take summary; any other shows NONE.
                        if (cheatjumpScene > 0 && cheatjumpScene <= storyLast) {
                            StoryManager.instance.selectTake(cheatjumpScene);
                            if (StoryManager.instance.isCutScene()) {
                                m_text.refreshText("Cut Scene".toCharArray(), 0);
                                m_text.refreshText("".toCharArray(), 1);
                                m_text.refreshText("".toCharArray(), 2);
                                m_text.refreshText("".toCharArray(), 3);
                                m_text.refreshText("".toCharArray(), 4);
                            } else {
                                switch (StoryManager.instance.battleTake.battleType) {
                                    case 1:
                                    case 7:
                                        m_text.refreshText("Free Style".toCharArray(), 0);
                                        break;
                                    case 2:
                                    case 3:
                                        m_text.refreshText("Off/Def".toCharArray(), 0);
                                        break;
                                    case 4:
                                    case 5:
                                    case 6:
                                        m_text.refreshText("Coop".toCharArray(), 0);
                                        break;
                                }

                                byte[] rappers = {StoryManager.instance.battleTake.rapper,
                                    StoryManager.instance.battleTake.rapperPartner,
                                    StoryManager.instance.battleTake.opponent,
                                    StoryManager.instance.battleTake.opponentPartner};
                                
                                String rapperName = null;
                                String finalName = "";
                                for (int ii = 0; ii < 4; ii++) {
                                    switch (rappers[ii]) {
                                        case 1:
                                            rapperName = "ICY";
                                            break;
                                        case 2:
                                            rapperName = "War";
                                            break;
                                        case 3:
                                            rapperName = "Triple";
                                            break;
                                        case 4:
                                            rapperName = "Prototonic";
                                            break;
                                        case 5:
                                            rapperName = "Ownage";
                                            break;
                                        case 6:
                                            rapperName = "Lil";
                                            break;
                                        case 7:
                                            rapperName = "Rhyme";
                                            break;
                                        case 8:
                                            rapperName = "Colonel";
                                            break;
                                        default:
                                            rapperName = "";
                                            break;
                                    }
                                    
                                    if ((ii == 0 || ii == 2)) {
                                        finalName = rapperName;
                                    } else {
                                        if (rapperName != "") {
                                            finalName = new StringBuffer().append(finalName).append("/").append(rapperName).toString();
                                        }
                                    }
                                    
                                    if (ii == 1) {
                                        m_text.refreshText(finalName.toCharArray(), 2);
                                    }
                                    if (ii == 3) {
                                        m_text.refreshText(finalName.toCharArray(), 4);
                                    }
                                }
                                
                                m_text.refreshText("".toCharArray(), 1);
                                if (finalName != "") {
                                    m_text.refreshText("VS".toCharArray(), 3);
                                }
                            }
                        } else {
                            m_text.refreshText("NONE".toCharArray(), 0);
                            m_text.refreshText("".toCharArray(), 1);
                            m_text.refreshText("".toCharArray(), 2);
                            m_text.refreshText("".toCharArray(), 3);
                            m_text.refreshText("".toCharArray(), 4);
                        }
                    }
                }
                break;
            }
                    
            // Ending screen: the clear key acts as an interrupt; key 64 or action 97 leaves, to
            // the post-take menu in extra mode, otherwise to the text screen, which after the
            // ending leads to the main menu.
            case -14: {
                if (Utils.clearKeyIsEnable()) {
                    interruptCall();
                    Utils.clearKeyDisabled();
                }
                if ((KCanvas.m_keyPressed == 64) || (KCanvas.m_actionCode == 97))  {
                    if (m_extraMode) {
                        setState(-5);
                    } else {
                        releaseBattleCutScene();
                        loodMenuUi();
                        setState(18);
                    }
                }
                break;
            }
            // Plays the current take and records its result.
            case -13: {
                if (m_loading != null) { //Release the current font saved in the textViewport
                    m_loading.m_foregroundFont = null;
                    m_loading.m_foregroundFontInactive = null;
                    m_loading.m_foregroundFontSelected = null;
                }
                
                // Codes 97, -7 unless a battle disabled it, or the clear key open the pause menu
                // with -13 pushed; the return skips the key clearing at the end.
                if ((KCanvas.m_actionCode == 97) ||
                        ((KCanvas.m_actionCode == -7) && (!Utils.rightSoftKeyDisabled)) ||
                        Utils.clearKeyIsEnable()) {

                    if (RBSound.instance != null)
                        RBSound.instance.Stop();

                    Utils.clearKeyDisabled();
                    Utils.loadingDisable();
                    Utils.rightSoftKeyDisabled = false;
                    
                    statePush(-13);
                    setState(564);
                    m_menu.m_x = KCanvas.m_width;
                    return;
                } else {
                    // Re-selects the take each update so isBattle and isCutScene refer to it.
                    StoryManager.instance.selectTake(storyCurrent);
                    if (StoryManager.instance.isBattle()) {
                        // Playing has begun, so an interrupt from now on no longer counts as a
                        // failed load.
                        if (Utils.loadingCriticalPart)
                            Utils.loadingCriticalPart = false;
                        
                        // move returns true when the battle has ended.
                        if (battle.move()) {                            
                            // A rank below 5 counts as a win; flag 28 records whether the last
                            // battle was won.
                            if (battle.getRank() < 5) {
                                if ((byte)storyCurrent > save_latest_scene) {
                                    save_latest_scene = (byte)storyCurrent;
                                }
                                KUtils.setBit(m_saveMenuCheck, 28, true);
                                if (!KUtils.getBit(m_saveMenuCheck, 36)) {
                                    KUtils.setBit(m_saveMenuCheck, 30, true);
                                }

                                KUtils.setBit(m_saveMenuCheck, 36, true);
                                KUtils.setBit(m_saveMenuCheck, 29, true);
                                
                                // Marks every battle up to this take as cleared in the bit array.
                                for (int ii = 1; ii <= storyCurrent; ii++) {
                                    if (sceneBattleNumbers[ii -1] != -1) {
                                        KUtils.setBit(m_saveMenuCheck, sceneBattleNumbers[ii -1], true);
                                    }
                                }
                                // Evaluation des battle records
                                if ((save_data[sceneBattleNumbers[storyCurrent - 1] -1] > battle.getRank()) ||
                                        (save_data[sceneBattleNumbers[storyCurrent - 1] -1] == 0) || (save_data[sceneBattleNumbers[storyCurrent - 1] -1] == -1))
                                 {
                                  // Keeps the lower rank: stored 3 and new 2 gives 2, stored 2 and
                                  // new 3 keeps 2; a stored 0 or -1 always takes the new rank.
                                  save_data[sceneBattleNumbers[storyCurrent - 1] -1] = battle.getRank();
                                }
                                
                                bonusEnable = true;
                                for (int ii = 0; ii < 26 && bonusEnable; ii++)
                                {
                                    if (save_data[ii] != 1)
                                        bonusEnable = false;
                                }

                                if (m_extraMode) {
                                    if (KUtils.getBit(m_saveMenuCheck, 30)) {
                                        bonusEnable = false;
                                    }
                                }
                                
                                // With the bonus earned, byte 26 is capped at 5.
                                if (bonusEnable && save_data[26] >= 5)  {
                                    save_data[26] = 5;
                                }
                                
                                save();
                            } else {
                                KUtils.setBit(m_saveMenuCheck, 28, false);
                            }
                            // Pushes -13 so the continue choice in the post-take menu returns here
                            // and loads the next take.
                            statePush(m_state);
                            // In extra mode a new bonus, with flag 34 still clear, shows the
                            // ending first.
                            if (m_extraMode) {
                                if (bonusEnable && (!KUtils.getBit(m_saveMenuCheck, 34)))
                                        setState(-14);
                                else
                                        setState(-5);
                            }
                            else {
                                setState(-5);
                            }
                        }
                        break;
                    }

                    // A finished cut scene updates the latest take, saves, and loads the next
                    // take.
                    if (StoryManager.instance.isCutScene()) {
                        if (Utils.loadingCriticalPart)
                            Utils.loadingCriticalPart = false;
                        if (cutScene.move()) {
                            if ((byte)storyCurrent > save_latest_scene) {
                                save_latest_scene = (byte)storyCurrent;
                            }
                            if (!KUtils.getBit(m_saveMenuCheck, 36)) {
                                KUtils.setBit(m_saveMenuCheck, 30, true);
                            }
                            KUtils.setBit(m_saveMenuCheck, 36, true);                            
                            save();
                            cutScene = null;
                            setState(-13);
                        }

                        break;
                    }
                }
                break;
            }
            // Runs the tutorial battle.
            case 13:
                // the right soft key only interrupts the tutorial once the instructions are over
                if (KCanvas.m_actionCode == -7) {
                    if (!loadInstrEnd)
                        KCanvas.m_actionCode = 0;
                }

                // Codes 97 or -7, or the clear key, open the pause menu with 13 pushed.
                if (((KCanvas.m_actionCode == 97) || (KCanvas.m_actionCode == -7)) || Utils.clearKeyIsEnable()) {
                    if (RBSound.instance != null)
                        RBSound.instance.Stop();
                    
                    Utils.clearKeyDisabled();
                    if (Utils.loadingIsActive()) {
                        Utils.loadingIsActive = false;
                    }
                    
                    statePush(13);
                    setState(564);                    
                } else {
                    // When the tutorial battle ends, it is freed, then relaunched, or a new game
                    // begins at take 1, or the main menu returns.
                    if (battle.move()) {
                        Battle.UnloadUselessStuff();
                        battle.unloadFile();
                        Tutorial.releaseInstance();
                        if (Tutorial.bRelaunchTutorial) {
                            Tutorial.bRelaunchTutorial = false;
                            setState(13);
                        }
                        else {
                            if (bTutorialOnNewGame) { //Clicked "New Game" from the main menu
                                bTutorialOnNewGame = false;
                                Utils.setIndicator((byte)0, (byte)0);
                                storyCurrent = 0;
                                setState(49);
                            }
                            else
                                setState(4);
                        }
                    }
                }
                break;

            // Splash update: fades, then one init step, then a wait before the next fade out.
            case -3: {
                if (KCanvas.m_actionCode == 97) {
                    setState(-1);
                    return;
                }
                if (fadeIn) {
                    // Example: 50 ms in, the level is 15 - 50 * 15 / 100 = 8; at 107 ms it reaches
                    // -1 and the wait starts.
                    fadeLevel = 15 - (int)((System.currentTimeMillis() - fadeTime) * 15 / 100);
                    if (fadeLevel < 0) {
                        splash_time = System.currentTimeMillis();
                        fadeIn = false;
                    }
                    break;
                }
                if (fadeOut) {
                    // Fade out mirrors it: above 15 at about 107 ms, then the next update moves
                    // on.
                    fadeLevel = (int)((System.currentTimeMillis() - fadeTime) * 15 / 100);
                    if (fadeLevel > 15) {
                        changeState = true;
                        fadeOut = false;
                    }
                    break;
                }
                if (changeState) {
                    setState(-3);
                    changeState = false;
                    break;
                }
                // Init runs one step per update: 0 font, 1 story data, 2 strings and prompt
                // answers, 3 menu data; step 4 sets -1.
                if (gameInit_idx != -1) {
                    switch (gameInit_idx) {
                        case 0:
                            s_font = (KRes)HeapManager.instance.get("fontCutScene.fpak", 0xffffff, false);
                            // The indicator bar is two pixels taller than the font.
                            Utils.INDICATOR_HEIGHT = ((KFont)s_font.ro_ref).m_height + 2;
                            break;

                        case 1:
                            StoryManager.instance = new StoryManager();                            
                            StoryManager.instance.loadFile(26624);
                            StoryManager.instance.readTypesOffsets();
                            StoryManager.instance.init();
                            // Every take number from 1 to storyLast has an entry, at index take
                            // minus one.
                            storyLast = StoryManager.instance.getLastTakeNumber();
                            // One sceneBattleNumbers entry is kept per story scene. load() fills
                            // it in.
                            sceneBattleNumbers = new byte[storyLast];
                            break;

                        case 2:
                            // Load the Menu compressed strings
                            s_fbCompressedStrings = KResource.load((short)11, 11);
                            // prepare all the menu prompt choices
                            m_confirmChoices = new char[2][];
                            m_confirmChoices[0] = getWords(60);
                            m_confirmChoices[1] = getWords(64);
                            break;

                        case 3:
                            // Load the Menu data
                            s_fbMenu = KResource.load((short)11265, 11);
                            menuInitialization();
                            break;
                        
                        default:
                            gameInit_idx = -1;
                            break;
                    }

                    // one initialization step per update
                    if (gameInit_idx != -1) {
                        gameInit_idx++;
                    }
                }
                // 300 ms after a fade in ends, the fade out starts.
                if (System.currentTimeMillis() - splash_time > 300) {
                    fadeTime = System.currentTimeMillis();
                    fadeOut = true;
                }
                break;

            }
            // Boot waits until a Frame and a Move have both run, then rebuilds the back buffer and
            // menu position for the canvas size at that time.
            case -2:
                if (m_firstPaintDone && m_secondPaintDone) {
                    Utils.iniBackBuffer(KCanvas.m_width, KCanvas.m_height);
                    menu_position_x = (short)((KCanvas.m_width - 176) >> 1);
                    menu_position_y = (short)(KCanvas.m_height / 3);
                    setState(-3);
                    break;
                }
                m_secondPaintDone = true;
                break;

            // The no-bonus message closes with -7.
            case 0:
                if (KCanvas.m_actionCode == -7) {
                    setState(4);
                }
                break;

            // Scrolls the text screen and decides when to leave it.
            case 18: {
                if (valideKey()) {
                    Utils.refresh = Utils.REFRESH_NEEDED_FULL;
                }

                switch (KCanvas.m_actionCode) {
                    case -7:
                    case 96:
                    case 97: {
                        // With more text below, or before the ending, 97 is handled as -7.
                        if (m_text.isTextScrollableDown() || !bGameDone) {
                            if (KCanvas.m_actionCode == 97) {
                                KCanvas.m_actionCode = -7;
                            }
                        }
                        // After the ending, 97 leaves at once, while -7 and 96 leave only while
                        // text remains below; before the ending, all three leave through the code
                        // after the switch.
                        if (bGameDone) {
                            if (!m_text.isTextScrollableDown() && KCanvas.m_actionCode != 97) {
                                break stateSwitch;
                            }

                            m_text = null;
                            Utils.refresh = Utils.REFRESH_NEEDED_FULL;
                            m_img     = null;
                            setState(4);
                            break stateSwitch;
                        }
                        break;
                    }
                    case 1: {
                        // Up scrolls one line and keeps the up and back soft keys shown while more
                        // text lies below.
                        if (m_text.m_currentLine > 0) {
                            m_text.m_currentLine = m_text.m_currentLine - 1;
                        }
                        if (m_text.isTextScrollableDown()) {
                            Utils.setIndicator((byte)9, (byte)1);
                            if (bGameDone) {
                                Utils.setIndicator((byte)2, (byte)2);
                            } else {
                                Utils.setIndicator((byte)1, (byte)2);
                            }
                        }
                        break stateSwitch;
                    }
                    case 6: {
                        if (m_text.m_currentLine < m_text.m_nbLines - m_text.m_nbVisibleLines) {
                            m_text.m_currentLine = m_text.m_currentLine + 1;
                        }
                        if (!m_text.isTextScrollableDown()) {
                            if (!bGameDone) {
                                Utils.setIndicator((byte)0, (byte)1);
                            } else {
                                Utils.setIndicator((byte)0, (byte)2);
                                Utils.setIndicator((byte)4, (byte)1);
                            }
                        }
                        break stateSwitch;
                    }
                    case 8: {
                        if (m_text.isTextScrollableDown()) {
                            m_text.m_currentLine = m_text.m_currentLine + m_text.m_nbVisibleLines;
                            if (m_text.m_currentLine > m_text.m_nbLines - m_text.m_nbVisibleLines) {
                                m_text.m_currentLine = m_text.m_nbLines - m_text.m_nbVisibleLines;
                            }
                            if (!m_text.isTextScrollableDown()) {
                                if (!bGameDone) {
                                    Utils.setIndicator((byte)0, (byte)1);
                                } else {
                                    Utils.setIndicator((byte)0, (byte)2);
                                    Utils.setIndicator((byte)4, (byte)1);
                                }
                            }
                            break stateSwitch;
                        }
                        if (bGameDone) {
                            break;
                        }
                        break stateSwitch;
                    }
                    default:
                        break stateSwitch;
                }
                // leave the text screen and go back to the main menu
                m_text = null;
                Utils.refresh = Utils.REFRESH_NEEDED_FULL;
                m_img = null;
                setState(4);
                break;
            }
            // Menu states: post-take, main, extra and pause menus share this key handling.
            case -5:
            case 4:
            case 47:
            case 564: {
                if (valideKey()) {
                    Utils.refresh |= Utils.REFRESH_NEEDED_PARTIAL;
                }

                // While the menu slides in, keys are dropped except 97; in the pause menu, 97 is
                // dropped as well for its first 200 ms.
                if (isSlidingMenuDone() == false
                        && ((KCanvas.m_actionCode != 97)
                        || (splash_time > System.currentTimeMillis() - 200 && m_state == 564))) {
                    KCanvas.m_keyPressed = 0;
                    KCanvas.m_actionCode = 0;
                    break;
                }

                if (m_state == 564 && RBSound.instance != null) {
                    RBSound.instance.Stop();
                }

                Box ComboCorrespondent = null;

                // An open prompt takes the keys: up and down move, fire on choice 0 confirms, and
                // every confirm or back key closes it.
                if (m_viewportPrompt != null) {
                    switch (KCanvas.m_actionCode) {
                        case 1:
                            if (!m_viewportPrompt.scrollChoiceUp()) {
                                m_viewportPrompt.gotoPreviousChoice();
                            }

                            break;
                        case 6:
                            if (!m_viewportPrompt.scrollChoiceDown()) {
                                m_viewportPrompt.gotoNextChoice();
                            }

                            break;
                        // Falls through so confirming also closes the prompt.
                        case 8:
                            if (m_viewportPrompt.m_currentChoice == 0) {
                                ComboCorrespondent = m_confirmBox;
                            }
                        case 97:
                        case 96:
                        case -7:
                            Utils.setIndicator((byte)0, (byte)2);
                            m_confirmBox = null;
                            m_viewportPrompt = null;
                            pauseSelectionGrad = false;
                            break;
                    }
                }
                else {
                    switch (KCanvas.m_actionCode) {
                        case -7:
                            // In the extra menu, -7 pops 47 and returns to the state below it.
                            if (m_state == 47) {
                                statePop();
                                setState(statePop());
                            }
                            break;
                        case 1:
                            if (!m_menu.scrollChoiceUp()) {
                                m_menu.gotoPreviousChoice();
                            }
                            break;
                        case 6:
                            if (!m_menu.scrollChoiceDown()) {
                                m_menu.gotoNextChoice();
                            }
                            break;
                        case 8:
                            if (m_state == 47) {
                                // Row 0 of the extra menu is battle 1.
                                unlock_play = (byte)(m_menu.m_currentChoice + 1);
                            }
                            ComboCorrespondent = m_menuItem[m_menu.m_currentChoice];
                            break;
                        default:
                            // Other codes fire the key-event box with the same m_comboValue, after
                            // freeing the take in play.
                            for (int ii = 0; ii < m_menuKeyEvent.length; ii++) {
                                if (KCanvas.m_actionCode == m_menuKeyEvent[ii].m_comboValue) {
                                    ComboCorrespondent = m_menuKeyEvent[ii];
                                    releaseBattleCutScene();
                                    break;
                                }
                            }
                            break;
                    }
                }

                // Follows the chosen box's links to a box that acts.
                if (ComboCorrespondent != null) {
                    Box LinkCorrespondent = null;
                    if (ComboCorrespondent.m_links != null) {
                        for (int ii = 0; ii < ComboCorrespondent.m_links.length; ii++) {
                            LinkCorrespondent = menuGetLinkedElement(ComboCorrespondent.m_links[ii]);

                            // follow the links until a box that triggers an action
                            while (LinkCorrespondent != null && LinkCorrespondent.m_type != BT_COMBO_TERMINAL && LinkCorrespondent.m_type != BT_TERMINAL
                                    && LinkCorrespondent.m_type != 7) {
                                // Tries the links of the current box in order and moves to the
                                // first one that resolves.
                                int jj = 0;
                                Box parent;
                                do {
                                    parent = menuGetLinkedElement(LinkCorrespondent.m_links[jj]);
                                    jj++;
                                } while (parent == null && jj < LinkCorrespondent.m_links.length);

                                if (parent != null) {
                                    LinkCorrespondent = parent;
                                }
                            }

                            // The first link of the chosen box that leads to an action box is
                            // used.
                            if (LinkCorrespondent != null) {
                                break;
                            }
                        }

                        // No link leads anywhere: the state handling ends here, and keyPressed is
                        // not cleared at its end.
                        if (LinkCorrespondent == null) {
                            break;
                        }

                        // A combo terminal opens its confirm prompt with its text and its default
                        // choice.
                        if (LinkCorrespondent.m_type == BT_COMBO_TERMINAL) {
                            m_confirmBox = LinkCorrespondent;
                            Utils.setIndicator((byte)1, (byte)2);
                            int defaultChoice = m_confirmBox.m_comboValue;
                            m_viewportPrompt = uiCreatePromptBox(m_confirmBox.m_text.toCharArray(), m_confirmChoices, defaultChoice);
                            pauseSelectionGrad = true;
                        } else {
                            // A terminal pushes this menu state and enters the state stored in its
                            // m_comboValue.
                            if (LinkCorrespondent.m_type == BT_TERMINAL) {
                                statePush(m_state);
                                setState(LinkCorrespondent.m_comboValue);
                            }
                        }
                    }
                }
                KCanvas.m_keyPressed = 0;
                break;
            }
        }

        // Battles, cut scenes and the tutorial read keyPressed themselves, so it is kept for them.
        if (m_state != -13 && m_state != 13 && !Tutorial.isActive())
            KCanvas.m_keyPressed = 0;
    }

    /**
     * Paints the current state, drawing the loading screen in place of it while loading is active.
     * Nothing is drawn in state -1, while the game is stopped, when no refresh is pending, or
     * while the clear key flag is set. The indicator bar is drawn last, except during play, splash
     * and tutorial.
     */
    public final void Frame(Graphics g) {
        boolean redraw;
        
        if (m_state == -1) {
            return;
        }
        
        if (KCanvas.s_gameIsRunning == false) {
            return;
        }

        if (Utils.refresh == 0 || Utils.clearKeyIsEnable()) {
            return;
        }

        // An interrupt refresh just clears the screen and asks for a full redraw next time.
        if (Utils.refresh == Utils.REFRESH_NEEDED_INTERRUPT) {
            g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
            Utils.refresh = Utils.REFRESH_NEEDED_FULL;
            return;
        }

        // While loading, only the message box and the progress bar are drawn.
        if (Utils.loadingIsActive()) {
            if (m_loading != null && s_font != null) {                
                g.setColor(0);
                g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
                uiDrawTextViewportBackGround(g, m_loading, 0xB65B1C, 0x52290B);
                m_loading.draw();
            }
            Utils.loadingDraw(g);
            return;
        }
        else
            g.setColor(0);

        switch (m_state) {
            case -200:
                g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
                g.setColor(0xffffff);
                g.drawString("Scene where we jumped", KCanvas.m_width >> 1, KCanvas.m_height >> 1, 33);
                break;
            case -17:
                g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
                break;
            case -15:
            case -4:
                g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
                KGraphics.drawImage(m_img, (KCanvas.m_width - ((Image)m_img.ro_ref).getWidth()) >> 1,
                        (KCanvas.m_height - ((Image)m_img.ro_ref).getHeight()) >> 1);
                if (m_viewportPrompt != null) {
                    uiDrawPromptBox(m_viewportPrompt);
                }
                break;
            case -14: {
                // The ending screen is drawn once, then refresh is set to 0.
                Utils.setIndicator((byte)4, (byte)1);
                Utils.setIndicator((byte)0, (byte)2);
                g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
                KGraphics.drawImage(m_img, (KCanvas.m_width - ((Image)m_img.ro_ref).getWidth()) >> 1,
                        (KCanvas.m_height - ((Image)m_img.ro_ref).getHeight()) >> 1);
                uiDrawTextViewportBackGround(g, m_text, 0xB65B1C, 0x52290B);
                m_text.draw();

                Utils.refresh = 0;
                break;
            }
            case -13: {
                // Re-selects the take so the right player draws it.
                StoryManager.instance.selectTake(storyCurrent);

                if (StoryManager.instance.isBattle()) {
                    if (battle != null) {
                        battle.frame();
                    }
                    break;
                }

                if (StoryManager.instance.isCutScene() && (cutScene != null)) {
                    cutScene.frame();
                }
                break;
            }
            case -12:
                g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
                g.setColor(0xff0000);
                // The red box covers the centre half: a 240-pixel width gives x = (240 - 120) >> 1
                // = 60 and width 120.
                g.fillRect(KCanvas.m_width - (KCanvas.m_width >> 1) >> 1, KCanvas.m_height - (KCanvas.m_height >> 1) >> 1,
                        KCanvas.m_width >> 1, KCanvas.m_height >> 1);
                g.setColor(0xffffff);
                g.drawString(new StringBuffer().append("Enter Scene #:  ").append(cheatjumpScene).toString(), 10, 10, 20);
                m_text.draw();
                break;
            case -5:
            case 4:
            case 47:
            case 564: {
                // A full redraw request is lowered to partial once handled.
                redraw = (Utils.refresh & Utils.REFRESH_NEEDED_FULL) == Utils.REFRESH_NEEDED_FULL;
                if (redraw) {
                    Utils.refresh = Utils.REFRESH_NEEDED_PARTIAL;
                }
                if (m_state == 4 || m_state == 564) {
                    Utils.setIndicator((byte)0, (byte)0);
                    Utils.setIndicator((byte)5, (byte)1);
                    Utils.setIndicator((byte)0, (byte)2);
                }
                g.setColor(0);
                g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
                // title and menu background are kept in the back buffer
                Utils.drawBackbufferRegion(g, 0, 0, titleWidth, titleHeight,
                        (KCanvas.m_width - titleWidth) / 3, ((menu_position_y - titleHeight) >> 1));
                // The title was placed a third of the way across the spare width and centred in
                // the space above the menu; the menu background, stored below the title in the
                // back buffer, is drawn at the menu position.
                Utils.drawBackbufferRegion(g, 0, titleHeight, 176, imgHeight, menu_position_x, menu_position_y);
                g.setColor(16777215);
                g.drawRect(menu_position_x, menu_position_y, 176, imgHeight);
                TextViewport menu = m_menu;
                int boxY;
                        
                menu.initTextRendering();
                boxY = menu.m_y;
                
                int activeChoice = 0;
                // Each row is styled as selected, inactive or normal, and only rows in the visible
                // window get a box.
                for (int y1 = 0; y1 < menu.m_nbLines; y1++) {
                    if (menu.m_currentChoice == y1) {
                        menu.initSelectTextRendering();
                        activeChoice = 1;
                    } 
                    else { 
                        if (menu.m_itemNotActive[y1]) {
                            menu.initInactiveTextRendering();
                            activeChoice = 2;
                        }
                        else {
                            menu.initTextRendering();
                            activeChoice = 0;
                        }
                    }

                    if (y1 >= menu.m_firstDisplayedChoice && 
                            y1 < menu.m_firstDisplayedChoice + menu.m_nbVisibleLines) {
                        // Row height is its wrapped line count times (interline + font height):
                        // two lines at 1 + 11 give 24 pixels.
                        int boxH = (menu.m_widths[y1 - menu.m_firstDisplayedChoice].length *
                                (menu.m_interlineHeight + ((KFont)s_font.ro_ref).m_height));
                        uiDrawBox(menu.m_x, boxY, menu.m_width, boxH, activeChoice, (byte)1); // draws the headphones next to the selected item
                        boxY += boxH;
                    }
                }
                m_menu.draw();

                // Badge image: five columns, one per rank, and two rows, the top for the selected
                // row; each badge is drawn 10 pixels right of the menu.
                if ((m_state == 47)) {
                    // battle rank badges
                    menu = m_menu;
                    boxY = menu.m_y;
                    
                    if (m_img2 != null) {
                        int badgeHeight = ((Image)m_img2.ro_ref).getHeight() >> 1;
                        int badgeWidth = ((Image)m_img2.ro_ref).getWidth() / 5;
                        int ty;
                        for (int y1 = 0; y1 < menu.m_nbLines; y1++) {
                            if (menu.m_currentChoice == y1) {
                                ty = 0;
                            } else {
                                ty = badgeHeight;
                            }
                            if (y1 >= menu.m_firstDisplayedChoice && y1 < menu.m_firstDisplayedChoice + menu.m_nbVisibleLines) {
                                int heightString = menu.m_widths[y1 - menu.m_firstDisplayedChoice].length * (menu.m_interlineHeight + ((KFont)s_font.ro_ref).m_height);
                                int yImg = boxY + ((heightString - badgeHeight) >> 1);
                                // A rank of 3 takes the column at 2 * badgeWidth; ranks 0 and -1
                                // draw nothing.
                                if (save_data[y1] >= 1) {
                                    KGraphics.drawRegion(m_img2, (save_data[y1] - 1) * badgeWidth, ty, badgeWidth, badgeHeight, 0, menu.m_x + menu.m_width + 10, yImg);
                                }
                                boxY += heightString;                                
                            }
                        }
                                                
                    }
                }

                if (m_viewportPrompt != null) {
                    if (m_state == 4 || m_state == 564) {
                        Utils.setIndicator((byte)1, (byte)2);
                    }
                    uiDrawPromptBox(m_viewportPrompt);
                }
                break;
            }
            case -3: {
                // The back buffer holds the splash, with the stipple on top while fading.
                if (!changeState) {
                    Utils.drawBackbuffer(g);
                }
                if (fadeIn || fadeOut) {
                    Utils.drawStipple(m_img, fadeLevel);
                }
                break;
            }
            case -2:
                g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
                // Marks the first boot paint for Move.
                m_firstPaintDone = true;
                return;
            case 0:
                g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
                m_text.draw();
                Utils.refresh = 0;
                break;
            case 12:
                Utils.drawBackbuffer(g);
                break;
            case 13:
                battle.frame();
                break;
            case 18: {
                // Type 3 clears the screen, draws the title image and moves the text to its top.
                uiDrawBox(0, 0, KCanvas.m_width, KCanvas.m_height, 3, (byte)-1);
                m_text.draw();
                // The selector image is two columns by three rows; its first cell is turned to
                // make up and down arrows.
                int arrowWidth = ((Image)m_img_selector.ro_ref).getWidth() / 2;
                int arrowHeight = ((Image)m_img_selector.ro_ref).getHeight() / 3;
                int arrowX = KCanvas.m_width - arrowWidth - 3;
                if (m_text.isTextScrollableUp()) {
                    KGraphics.drawRegion(m_img_selector, 0, 0, arrowWidth, arrowHeight, Sprite.TRANS_ROT90, arrowX, 3);
                }
                if (m_text.isTextScrollableDown()) {
                    KGraphics.drawRegion(m_img_selector, 0, 0, arrowWidth, arrowHeight, Sprite.TRANS_ROT270, arrowX, KCanvas.m_height - arrowHeight - 8 - 3);
                }
                Utils.refresh = 0;
                break;
            }
        }

        // The indicator bar and labels, when the font is loaded.
        if (m_state != -13 && m_state != -3 && m_state != 13) {
            Utils.drawIndicatorBG(g);
            if (s_font != null)
                Utils.drawIndicators((KFont)s_font.ro_ref);
        }
    }

    /**
     * Fills the viewport rectangle, then draws its border in the other colour.
     */
    private static void uiDrawTextViewportBackGround(Graphics g, TextViewport vp, int borderColor, int fillColor) {
        g.setColor(fillColor);
        g.fillRect(vp.m_x, vp.m_y, vp.m_width, vp.m_height);
        g.setColor(borderColor);
        g.drawRect(vp.m_x, vp.m_y, vp.m_width, vp.m_height);
    }
    
    /**
     * Seeks to entry key + 1 of the string table, decompresses it into the shared buffer and
     * returns a new char array, so later calls do not change a returned string.
     */
    public static final char[] getWords(int key) {
        ((KFileBuffer)s_fbCompressedStrings.ro_ref).Seek(key + 1);
        if (s_strBuff != null)
            s_strBuff.setLength(0);
        
        s_strBuff = KUtils.readCompressedString((KFileBuffer)s_fbCompressedStrings.ro_ref, s_strBuff);
        char[] word = new char[s_strBuff.length()];
        s_strBuff.getChars(0, s_strBuff.length(), word, 0);
        return word;
    }

    /**
     * Enters boot; the rest of startup is driven by Move and Frame.
     */
    public final void Init() {
        setState(-2);
    }

    /**
     * Stops the game thread through state -1.
     */
    public final void Quit() {
        setState(-1);
    }

    /**
     * Reads the menu file header and creates the progress bit array once; later calls keep the
     * bits.
     */
    private final void menuInitialization() {
        m_menuBoxBoundaries = new short[12];
        for (int cpt = 0; cpt < 12; cpt++) {
            m_menuBoxBoundaries[cpt] = ((KFileBuffer)s_fbMenu.ro_ref).readShort();
        }
        m_menuBoxStartingOffset = ((KFileBuffer)s_fbMenu.ro_ref).Tell();
        
        if (m_saveMenuCheck == null) {
            m_saveMenuCheck = KUtils.createBitArray();
        }
        KUtils.setBit(m_saveMenuCheck, 0, false);
    }

    /**
     * Builds the menu at entrancePoint: its rows from the boxes linked to the root, the viewport
     * sized to them, the first active row selected, and the soft keys from the root.
     */
    private final void menuReadRoot(int entrancePoint) {
        root = null;
        m_menu = null;
        m_menuItem = null;
        m_menuKeyEvent = null;
        
        //Load a font
        if (s_font == null) {
            s_font = (KRes)HeapManager.instance.get("fontCutScene.fpak", 0xffffff, false);
        }
        
        KGraphics.s_fontFG = (KFont)s_font.ro_ref;
        KGraphics.s_shadow = false;
        
        // Box ids are relative to the end of the header, so entrance 539 becomes 539 minus
        // m_menuBoxStartingOffset.
        entrancePoint -= m_menuBoxStartingOffset;
        root = Box.getBox(s_fbMenu, m_menuBoxBoundaries, m_menuBoxStartingOffset, entrancePoint);
        final Box childs[] = new Box[root.m_links.length];
        int nbItems = 0;
        int nbSelectorItems = 0;
        int nbKeyEvent = 0;
        
        // First pass counts rows, selector rows and key events, resolving each root link and
        // following the links of an element that is none of them.
        for (int ii = 0; ii < root.m_links.length; ii++) {
            childs[ii] = menuGetLinkedElement(root.m_links[ii]);
            Box parent = childs[ii];
            
            // Loop in hierarchical graph
            while (childs[ii] != null && childs[ii].m_type != Game.BT_COMBO && childs[ii].m_type != Game.BT_SPECIFIC_COMBO && childs[ii].m_type != Game.BT_KEY_EVENT) {
                int linkIndex = 0;
                do {
                    childs[ii] = menuGetLinkedElement(parent.m_links[linkIndex]);
                    linkIndex++;
                } while (childs[ii] == null && linkIndex < parent.m_links.length);
            }
            if (childs[ii] != null) {
                // Items whose text equals one fixed label are left out of the menu.
                if (childs[ii].m_type == Game.BT_COMBO && !childs[ii].m_text.equals("+ De Jeux")) {
                    nbItems++;
                } else if (childs[ii].m_type == Game.BT_SPECIFIC_COMBO) {
                    nbSelectorItems++;
                } else if (childs[ii].m_type == Game.BT_KEY_EVENT) {
                    nbKeyEvent++;
                }
            }
        }
        
        m_menuItem = new Box[nbItems + nbSelectorItems];
        m_menuKeyEvent = new Box[nbKeyEvent];
        int indexSelectorItems[] = new int[nbSelectorItems];
        int selectorIndex = 0;
        
        // Second pass fills the arrays in the same order, noting where each selector row sits.
        for (int ii = 0, x = 0, e = 0; ii < childs.length; ii++) {
            if (childs[ii] != null && childs[ii].m_type == Game.BT_COMBO) {
                if (!childs[ii].m_text.equals("+ De Jeux")) {
                    m_menuItem[x] = childs[ii];
                    x++;
                }
            } else if (childs[ii] != null && childs[ii].m_type == Game.BT_SPECIFIC_COMBO) {
                    m_menuItem[x] = childs[ii];
                    indexSelectorItems[selectorIndex] = x;
                    x++;
                    selectorIndex++;
            } else if (childs[ii] != null && childs[ii].m_type == Game.BT_KEY_EVENT) {
                m_menuKeyEvent[e] = childs[ii];
                e++;
            }
        }
        
        char[][] strings;
        boolean[] inactive;
        
        inactive = new boolean[m_menuItem.length];
        strings = new char[m_menuItem.length][];
        for (int ii = 0; ii < m_menuItem.length; ii++) {
            strings[ii] = m_menuItem[ii].m_text.toCharArray();
            inactive[ii] = m_menuItem[ii].m_notActive;
        }
        
        // size selector items with their widest text
        for (int ii = 0; ii < indexSelectorItems.length; ii++) {
            char text2[];
            // Using the wider of the two texts sizes the viewport for both states of the row.
            if (KGraphics.textWidth(text2 = m_menuItem[indexSelectorItems[ii]].m_text2.toCharArray(), 0, text2.length) > KGraphics.textWidth(strings[indexSelectorItems[ii]], 0, strings[indexSelectorItems[ii]].length)) {
                strings[indexSelectorItems[ii]] = text2;
            }
        }
        
        int heightMenu;
        // Entrance 596, the extra menu, gets half the screen height.
        if (596 == entrancePoint + m_menuBoxStartingOffset) {
            heightMenu = KCanvas.m_height >> 1;
        }
        else {
            heightMenu = KCanvas.m_height;
        }
        
        KFont font = (KFont)s_font.ro_ref;
        // An existing viewport is recycled instead of built again.
        if (m_menu == null) {
            m_menu = new TextViewport(font, font, font, null, strings, 0, 0, KCanvas.m_width, heightMenu - Utils.INDICATOR_HEIGHT - 1, false, (byte)0, 1, true);
        }
        else {
            m_menu.m_interlineHeight = 1;
            m_menu.recycle(font, font, font, null, strings, 0, 0, KCanvas.m_width, heightMenu - Utils.INDICATOR_HEIGHT - 1, false, (byte)0, true);
        }
        
        for (int ii = 0; ii < indexSelectorItems.length; ii++) {
            // Selector rows show m_text when the bit in their m_comboValue is set and m_text2 when
            // it is clear.
            if (KUtils.getBit(m_saveMenuCheck, m_menuItem[indexSelectorItems[ii]].m_comboValue)) {
                m_menu.refreshText(m_menuItem[indexSelectorItems[ii]].m_text.toCharArray(), indexSelectorItems[ii]);
            } 
            else {
                m_menu.refreshText(m_menuItem[indexSelectorItems[ii]].m_text2.toCharArray(), indexSelectorItems[ii]);
            }
        }
        
        m_menu.m_loopOnLastChoice = true;
        TextViewport menu = m_menu;
        menu.m_itemNotActive = inactive;
        
        // select the first active item
        while (menu.m_itemNotActive[menu.m_currentChoice]) {
            // Wraps to row 0 past the end; at least one active row is needed for the loop to end.
            menu.m_currentChoice++;
            if (menu.m_currentChoice == menu.m_text.length) {
                menu.m_currentChoice = 0;
            }
        }
        
        // Puts the selection at the top, clamped so the last page is full: 10 rows with 4 visible
        // and choice 8 start at row 6.
        menu.m_firstDisplayedChoice = menu.m_currentChoice;
        if (menu.m_firstDisplayedChoice + menu.m_nbVisibleLines > menu.m_text.length) {
            menu.m_firstDisplayedChoice = menu.m_text.length - menu.m_nbVisibleLines;
        }
        
        if (slideNeeded) {
            // Off-screen start for the slide-in; otherwise the menu is centred.
            m_menu.m_x = KCanvas.m_width;
        }
        else {
            m_menu.m_x = (KCanvas.m_width - m_menu.m_width) >> 1;
        }
        
        // Centres the menu vertically on the menu background.
        m_menu.m_y = ((imgHeight - m_menu.m_height) >> 1) + menu_position_y;
        Utils.setIndicator(root.m_l_indicator_id, (byte)0);
        Utils.setIndicator(root.m_c_indicator_id, (byte)1);
        Utils.setIndicator(root.m_r_indicator_id, (byte)2);
    }

    /**
     * Resolves a box id. A condition box is returned only when its bit equals its flag, otherwise
     * null. A conditional link returns the box its first link points to, marked inactive when the
     * bit does not match. Any other box is returned as is.
     */
    private final Box menuGetLinkedElement(int id) {
        Box returnedParent = null;
        Box b = Box.getBox(s_fbMenu, m_menuBoxBoundaries, m_menuBoxStartingOffset, id);
        if (b.m_type == Game.BT_CONDITION) {
            if (KUtils.getBit(m_saveMenuCheck, b.m_comboValue) == b.m_flag) {
                returnedParent = b;
            }
        }
        else {
            Box parent;
            if (b.m_type == Game.BT_CONDITIONAL_LINK) {
                boolean flagMatches = KUtils.getBit(m_saveMenuCheck, b.m_comboValue) == b.m_flag;
                parent = Box.getBox(s_fbMenu, m_menuBoxBoundaries, m_menuBoxStartingOffset, b.m_links[0]);
                parent.m_notActive = !flagMatches;
                returnedParent = parent;
            } else {
                returnedParent = b;
            }
        }
        
        return returnedParent;
    }
    
    /**
     * Builds a prompt as a choices viewport whose m_title holds the question. The choices are at
     * least half as wide as the title; both are centred across the screen, and the pair is centred
     * vertically with the choices 5 pixels below the title.
     */
    private static TextViewport uiCreatePromptBox(char[] title, char[][] choices, int currentChoice) {
        KFont font = (KFont)s_font.ro_ref;
        char[][] head = new char[1][];
        head[0] = title;
        TextViewport Head = new TextViewport(font, font, null, null, head, 0, 0, KCanvas.m_width - 10, KCanvas.m_height - 10 -  Utils.INDICATOR_HEIGHT, false, (byte)2, 1, true);
        TextViewport tabChoice = new TextViewport(font, font, null, null, choices, 0, 0, KCanvas.m_width - 10, KCanvas.m_height - Head.m_height - 10 -  Utils.INDICATOR_HEIGHT, false, (byte)2, 1, false);
        tabChoice.m_loopOnLastChoice = true;
        tabChoice.m_currentChoice = currentChoice;
        tabChoice.m_title         = Head;
        // Shift binds after minus: a 240-wide screen and a 200-wide title give (240 - 200) >> 1 =
        // 20.
        tabChoice.m_title.m_x       = KCanvas.m_width - tabChoice.m_title.m_width >> 1;
        if (tabChoice.m_width < (tabChoice.m_title.m_width >> 1)) {
            tabChoice.m_width = (tabChoice.m_title.m_width >> 1);
        }
        tabChoice.m_x           = KCanvas.m_width - tabChoice.m_width >> 1;
        final int titleY        = KCanvas.m_height - tabChoice.m_height - tabChoice.m_title.m_height - 10 >> 1;
        tabChoice.m_title.m_y     = titleY;
        tabChoice.m_y           = titleY + (tabChoice.m_title.m_height + 5);
        return tabChoice;
    }
    
    /**
     * Draws the prompt frame around the wider of title and choices with 5 pixels of margin, then
     * the title, a highlight under the current choice, and the choices.
     */
    private void uiDrawPromptBox(TextViewport tvp) {
        KGraphics.s_fontFG = (KFont)s_font.ro_ref;
        Graphics g = null;
        int w = 0;
        int h = 0;
        int x = 0;
        int y = 0;
        
        if (tvp.m_title != null && tvp.m_title.m_width > tvp.m_width) {
            w = tvp.m_title.m_width + 10;
            x = tvp.m_title.m_x - 5;
        } else {
            w = tvp.m_width + 10;
            x = tvp.m_x - 5;
        }
        
        // Height adds 15 to both parts: 5 above, 5 between, 5 below.
        h = 15 + tvp.m_title.m_height + tvp.m_height;
        y = tvp.m_title.m_y - 5;
        g = KGraphics.getGraphics();
        g.setColor(0x52290B);
        g.fillRect(x, y, w, h);
        g.setColor(0xB65B1C);
        g.drawRect(x, y, w, h);
        tvp.m_title.draw();
        x = tvp.m_x;
        w = tvp.m_width;
        y = tvp.m_y;
        
        for (int t = 0; t < tvp.m_text.length; t++) {
            uiDrawBox(x, y, w, ((KFont)s_font.ro_ref).m_height, (tvp.m_currentChoice == t) ? 1 : 0, (byte) 0);
            y += (KGraphics.s_fontFG.m_height + tvp.m_interlineHeight);
        }
        tvp.draw();
    }
    
    /**
     * Moves the menu along its slide-in and returns true once it sits at its final x. The slide
     * ends after 1000 ms even if the target was not reached. Example: screen 240, menu 150 and
     * position 32 give target 45; at 500 ms x is 240 - 227 * 500 / 1000 = 127.
     */
    private boolean isSlidingMenuDone() {
        if (slideNeeded == false) {
            return true;
        }
        if (System.currentTimeMillis() - splash_time > 1000) {
            m_menu.m_x = (176 - m_menu.m_width >> 1) + menu_position_x;
            return true;
        }
        if (m_menu.m_x == (176 - m_menu.m_width >> 1) + menu_position_x) {
            return true;
        }
        short t = (short) (System.currentTimeMillis() - splash_time);
        m_menu.m_x = KCanvas.m_width - ((KCanvas.m_width - m_menu.m_width >> 1) + m_menu.m_width + menu_position_x) * t / 1000;
        if (m_menu.m_x < (176 - m_menu.m_width >> 1) + menu_position_x) {
            m_menu.m_x = (176 - m_menu.m_width >> 1) + menu_position_x;
        }
        return false;
    }
    
    /**
     * Draws the box behind one row. Type 0 draws nothing, type 1 marks the selection, type 2 an
     * inactive row, type 3 the full text screen background. A non-zero autorization widens the box
     * 2 pixels to the left; with 0, type 1 is a plain fill.
     */
    private void uiDrawBox(int x, int y, int width, int height, int boxType, byte autorization) {
        Graphics g = KGraphics.getGraphics();
        int tolerance = 10;
        if (autorization != 0) {
            x -= 2;
            width += 2;
        }
        
        switch(boxType) {
            case 0:
            return;
            case 1: { // Highlighted/selected item
                if (autorization == 0) {
                    g.setColor(0xB65B1C);
                    g.fillRect(x, y, width, height);
                    return;
                }
                if (m_img_headphone != null) {
                    int Whp = ((Image)m_img_headphone.ro_ref).getWidth();
                    int Hhp = ((Image)m_img_headphone.ro_ref).getHeight();

                    /*** Selection pattern ***/
                    if (m_menu != null && isSlidingMenuDone() && x < KCanvas.m_width - (Whp << 1)) {
                        g.setColor(0x101010);
                        g.fillRect(x - 1 - tolerance, y - 1, width + 2 + tolerance, height + 1); // Selection glow
                        int highlightColor = 0x202020;
                        
                        int linePos = gradPos - 1;
                        int idx = 0;
                        // Height 12 draws 11 one-pixel lines: 5 brighten from 0x202020 to
                        // 0x3E3E7A, then 6 darken; the modulo wraps lines from the bottom to the
                        // top as gradPos grows.
                        for (; idx < (height / 2) - 1; idx++) {
                            linePos = (linePos + 1) % (height - 1); // modulo for animating down
                            g.setColor(highlightColor);
                            g.fillRect(x - tolerance, y + linePos, width + tolerance, 1);
                            highlightColor += 0x060612;
                        }
                        
                        for (; idx < height - 1; idx++) {
                            linePos = (linePos + 1) % (height - 1); // modulo for animating down
                            g.setColor(highlightColor);
                            g.fillRect(x - tolerance, y + linePos, width + tolerance, 1);
                            highlightColor -= 0x060612;
                        }
                        
                        if (pauseSelectionGrad == false) {
                            gradPos++;
                        }
                        
                        // The headphone image is drawn left of the row, centred on it.
                        if (isSlidingMenuDone() && x < KCanvas.m_width - (Whp << 1) && !pauseSelectionGrad) {
                            KGraphics.drawRegion(m_img_headphone, 0, 0, Whp, Hhp, 0, x - Whp - 2, y - Math.abs(Hhp - height) / 2 - 1);
                        }
                    }
                    return;
                }
                break;
            }
            case 2: { // inactive item
                g.setColor(0x5F0011);
                g.fillRect(x, y, width, height);
                return;
            }
            case 3: {
                g.setColor(0);
                g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height - 8);
                // The title image is centred, and the text is moved to one pixel above the image's
                // top.
                final int w = ((Image)m_img.ro_ref).getWidth();
                final int h = ((Image)m_img.ro_ref).getHeight();
                m_text.m_y = (KCanvas.m_height - h >> 1) - 1;
                g.drawImage((Image)m_img.ro_ref, KCanvas.m_width - w >> 1, KCanvas.m_height - h >> 1, 0);
                break;
            }
        }
    }
    
    /**
     * Pushes a state and saves the current three indicators in the row for the old count; a push
     * with seven states held throws.
     */
    private void statePush(int state) {
        int idx = m_stateStack[0];
        if (idx >= m_stateStack.length - 1)
            throw new RuntimeException("State stack is full, increase STATE_STACK_SIZE");
        
        byte[] indicators = Utils.getIndicators();
        for (int ii = 0; ii < indicators.length; ii++)
            m_indicatorStack[idx][ii] = indicators[ii];
        
        idx++;
        m_stateStack[idx] = state;
        m_stateStack[0] = idx; // element 0 holds the stack size
    }

    /**
     * Pops the top state and restores the indicators saved when it was pushed; popping an empty
     * stack throws.
     */
    private int statePop() {
        int idx = m_stateStack[0];
        if (idx <= 0)
            throw new RuntimeException("State stack is empty. Push and Pop might be unbalanced");
        
        int state = m_stateStack[idx];
        idx--;
        m_stateStack[0] = idx;        
        //Restore the indicators
        Utils.setIndicator(m_indicatorStack[idx][0], (byte)0);
        Utils.setIndicator(m_indicatorStack[idx][1], (byte)1);
        Utils.setIndicator(m_indicatorStack[idx][2], (byte)2);
        return state;
    }
    
    /**
     * Fills in sceneBattleNumbers and then reads the "brsave" record. Returns false when no valid
     * record is present. The menu flags are derived from the latest scene and the battle records.
     */
    private boolean load() {
        byte bnum = 1;
        // Numbers battles in take order: takes cut scene, battle, cut scene, battle give -1, 1,
        // -1, 2.
        for (int i=1; i <= storyLast; i++) {
            StoryManager.instance.selectTake(i);
            if (StoryManager.instance.isBattle()) {
                sceneBattleNumbers[i-1] = bnum++;
            }
            else {
                sceneBattleNumbers[i-1] = -1;
            }
        }
        m_save_record_data = KFileBuffer.readRMS("brsave", 29, (byte)'L');
        if (m_save_record_data == null)
            return false;
        
        save_latest_scene = m_save_record_data.readByte();
        storyCurrent = save_latest_scene;
        save_data = m_save_record_data.readBytes(1, save_data.length, null);
        // Progress with the next take still inside the story sets flags 30 and 36; progress past
        // it sets only 36.
        if (save_latest_scene > 0 && (storyCurrent + 1) <= storyLast - bonusNb) {
            KUtils.setBit(m_saveMenuCheck, 30, true);
            KUtils.setBit(m_saveMenuCheck, 36, true);
        }        
        else {
            if (save_latest_scene > 0) {
                KUtils.setBit(m_saveMenuCheck, 36, true);
            }
        }
        
        // Marks every battle before the latest take as cleared.
        for (int i=0; i < save_latest_scene; i++) {
            if (sceneBattleNumbers[i] != -1) {
                KUtils.setBit(m_saveMenuCheck, sceneBattleNumbers[i], true);
            }
        }

        // With battle 1 cleared, flag 29 is set too.
        if (KUtils.getBit(m_saveMenuCheck, 1)) {
            KUtils.setBit(m_saveMenuCheck, 29, true);
        }        
                 
        // All 26 records at 1 set flag 34.
        boolean allBest = true;
        for (int i=0; i < 26 && allBest == true; i++)  {
            if (save_data[i] != 1) {
                    allBest = false;
            }
        }
        if (allBest) { 
            KUtils.setBit(m_saveMenuCheck, 34, true);
        }
        return true;
    }
    
    /**
     * Record layout is the latest scene, then the 27 save_data bytes, then a checksum appended by
     * appendSaveFileChecksum. Nothing is written when saving is turned off.
     */
    private void save() {
        if (save_enable) {
            if (m_save_record_data == null) {
                m_save_record_data = new KFileBuffer();
            }
            // Rewrites from the start so the record keeps its layout.
            m_save_record_data.Seek(0);            
            m_save_record_data.writeByte(save_latest_scene);
            m_save_record_data.writeArray(save_data, save_data.length);            
            m_save_record_data.appendSaveFileChecksum();
            m_save_record_data.writeRMS("brsave");
        }
    }
    
    /**
     * Clears the back buffer, draws the title image at its top and the menu background just below,
     * and records their sizes for Frame; the selector and headphone images are loaded as well.
     */
    private void loodMenuUi() {
        // title and menu background are drawn once into the back buffer
        Graphics g =  Utils.getBackBufferGraphics();
        g.setColor(0);
        g.setClip(0, 0, KCanvas.m_width, KCanvas.m_height);
        g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);

        if (m_img_selector == null)
            m_img_selector = KResource.load(1879584773, 1);

        m_img_headphone = KResource.load((short)28672, 1);

        KRes mekdownLogo = (KRes)HeapManager.instance.get(28676, (byte)1, 0);
        g.drawImage((Image)mekdownLogo.ro_ref, 0, 0, 0);

        titleHeight = (short)((Image)mekdownLogo.ro_ref).getHeight();
        titleWidth = (short)((Image)mekdownLogo.ro_ref).getWidth();

        mekdownLogo = (KRes)HeapManager.instance.get(1006779392, (byte)1, 0);
        imgHeight = (short)((Image)mekdownLogo.ro_ref).getHeight();
        g.drawImage((Image)mekdownLogo.ro_ref, 0, titleHeight, 0);

        if (slideNeeded) {
            splash_time = System.currentTimeMillis();
        }
    }

    /**
     * Frees the take in play: a battle's file, or the cut scene.
     */
    private void releaseBattleCutScene() {
        if (StoryManager.instance.isBattle() && battle != null) {
            battle.unloadFile();
        }
        
        if (StoryManager.instance.isCutScene() && cutScene != null) {
            cutScene = cutScene.unload();
        }
    }
    
    /**
     * Drops the title image and frees the selector and headphone images.
     */
    private void releaseMenuUi() {
        m_img = null;
        if (m_img_selector != null) {
            m_img_selector = KResource.releaseRes(m_img_selector.ro_hHandle);
        }
        if (m_img_headphone != null)  {
            m_img_headphone = KResource.releaseRes(m_img_headphone.ro_hHandle);
        }
    }
    
    /**
     * True for action codes 1, 2, 5, 6, 8, -6, -7 and 97, which call for a redraw.
     */
    private static boolean valideKey() {
        return !(KCanvas.m_actionCode != 8 && KCanvas.m_actionCode != 1 && KCanvas.m_actionCode != 6 && KCanvas.m_actionCode != 2 && KCanvas.m_actionCode != 5
            && KCanvas.m_actionCode != -7 && KCanvas.m_actionCode != 97 && KCanvas.m_actionCode != -6);
    }
    
    /**
     * For a take, the tutorial or the ending, pushes that state, stops sound and enters -17, which
     * leads to the pause menu; the sound prompt is rebuilt keeping its choice.
     */
    public final void interruptCall() {
        if (m_state == -13 || m_state == 13 || m_state == -14) {
            if (m_state == -13)
                statePush(-13);
            else {
                if (m_state == 13)
                    statePush(13);
                else {
                    if (m_state == -14)
                        statePush(-14);
                }
            }
            
            if (RBSound.instance != null)
                RBSound.instance.Stop();
            setState(-17);
        }
        else {
            if (m_state == -15) {
                setState(-15);
            }
        }
    }
    
    /**
     * Battle number of a take numbered from 1, or -1 when the take is not a battle.
     */
    public final byte getBattleNumber(byte sceneNumber)
    {
        return sceneBattleNumbers[sceneNumber -1];
    }
    
    /**
     * Box types read from the menu file: combo boxes are menu rows, terminals change state, combo
     * terminals open a prompt, specific combos are two-text selector rows, key events fire on a
     * code, and conditions and conditional links test a bit.
     */
    private static final int BT_COMBO = 5;
    private static final int BT_COMBO_TERMINAL = 4;
    private static final int BT_TERMINAL = 8;
    private static final int BT_SPECIFIC_COMBO = 9;
    private static final int BT_KEY_EVENT = 6;
    private static final int BT_CONDITION = 10;
    private static final int BT_CONDITIONAL_LINK = 11;
}
