package core;

import animation.AnimInstance;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import kernel.KCanvas;
import kernel.KFont;
import kernel.KGraphics;
import kernel.KRes;
import kernel.KUtils;

public final class Battle {

    /**
     * Horizontal anchors as fractions of the screen width, fixed when the instance is built. With
     * a width of 240 this one is 30, nPos14 is 60 and nPos56 is 200. A later width change does not
     * move them.
     */
    private final int nPos18 = KCanvas.m_width / 8;

    private final int nPos14 = KCanvas.m_width / 4;

    private final int nPos34 = (3 * KCanvas.m_width) / 4;

    private final int nPos78 = (7 * KCanvas.m_width) / 8;

    private final int nPos116 = KCanvas.m_width / 16;

    private final int nPos38 = (3 * KCanvas.m_width) / 8;

    private final int nPos58 = (5 * KCanvas.m_width) / 8;

    private final int nPos12 = KCanvas.m_width / 2;

    private final int nPos26 = (2 * KCanvas.m_width) / 6;

    private final int nPos46 = (4 * KCanvas.m_width) / 6;

    private final int nPos56 = (5 * KCanvas.m_width) / 6;

    /**
     * This is static, so every Battle instance shares the same state value.
     */
    private static byte m_state = -1;

    private byte battleType = 0;
    private byte mode;
    private byte threshold = 0;
    private byte rapper = 0;
    private byte opponent = 0;
    private byte rapperPartner = 0;
    private byte location = 0;
    private byte line;
    private byte para;
    private byte tapsSucceed;
    private int score;
    private byte word;
    private int bonus;
    private int pullback = 0;
    private boolean lastHitSucceed;
    private boolean displayAnswer;
    private boolean bPullingBack;
    private boolean bResumeDrawBubble = false;
    public static boolean bTutorialMode = false;

    private int scrollPos;
    private long currentTime;

    private long startTime;

    private long loopLapseTime;

    private long displayDelayTime;

    private int currentTempo;

    private long holdEndTime;

    private long holdStartTime;

    private long holdBeginTime;

    private long holdFinishTime;

    private boolean holdButton;

    private int m_keysSequence;

    private KRes m_FontNotePad;

    private static KRes m_targetArrow;

    private static KRes m_bubbleImage;
    private KRes fileBufferString = null;

    private AnimInstance battlePose[];

    private boolean bSlider1Loaded = false;

    private boolean bSlider2Loaded = false;

    private short[][] characters = new short[2][];
    private byte characterCounter = 0;

    private int lastWrittenWord = 0;

    private int vs_backgroundY = 0;

    private int vs_backgroundHeight = 0;

    /**
     * Aligns text by code 100 to 109. Codes 100 to 102 are left, centre and right in the band
     * above the versus background. Codes 103 to 105 are the same in the band below it. Codes 106
     * and 107 centre on x in those two bands, and 109 right-aligns on x. Any other code draws at x
     * and y unchanged.
     */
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
            // The shift binds looser than the minus, so this is (vs_backgroundY - textHeight) / 2.
            // It centres the text vertically above the background. For example, 100 and 20 give
            // 40.
            offsetY = vs_backgroundY - textHeight >> 1;
            break;
        case 101:
            // Centres the text on the screen: (width - textWidth) / 2.
            offsetX = KCanvas.m_width - textWidth >> 1;
            offsetY = vs_backgroundY - textHeight >> 1;
            break;
        case 102:
            offsetX = KCanvas.m_width - KCanvas.m_width / 7 - textWidth;
            offsetY = vs_backgroundY - textHeight >> 1;
            break;
        case 103:
            offsetX = KCanvas.m_width / 7;
            // Centres the text in the space between the bottom of the background and the screen
            // bottom, leaving 8 rows free at the bottom. The shift again applies to the whole
            // bracketed difference.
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
            // Only an offset, so the caller's x becomes the horizontal centre of the text.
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
        // The text is drawn through KGraphics' current target. The given Graphics is swapped in
        // and the previous one is always restored afterwards.
        Graphics previousGraphics = KGraphics.setGraphics(graphics);
        KGraphics.drawText(array, 0, array.length, x, y);
        KGraphics.setGraphics(previousGraphics);
    }

    private void eraseScrableWord(Graphics graphics) {
        for (byte i = 0; i < 4; ++i) {
            // Checks the four notepad region bits 1, 2, 4 and 8. Each region not yet refreshed is
            // redrawn and then marked done, together with the bits 16384 and 16.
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
        // -1 means no display delay is pending.
        displayDelayTime = -1L;
        tapsSucceed = 0;
        startTime = KUtils.s_previousTime;
        scrollPos = 1;
        // -1 marks each hold timestamp as not yet set.
        holdStartTime = holdEndTime = holdBeginTime = holdFinishTime = -1L;
        holdButton = false;

        pullback = 0;
        bPullingBack = false;

        word = 0;
        lastHitSucceed = false;
        displayAnswer = false;
        // When the offense line is being tested, only the four notepad regions are redrawn. A full
        // refresh happens only when no tutor is active.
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
        Utils.initTextRendering$55c32c91((KFont) m_FontNotePad.ro_ref);
        // The clip leaves out the bottom 8 rows while the battle is drawn. The full clip is
        // restored at the end.
        graphics.setClip(0, 0, KCanvas.m_width, KCanvas.m_height - 8);
        line = Tutorial.instance.line;
        para = Tutorial.instance.para;

        // Paragraph parity picks the side. Even paragraphs use mode 2 and odd ones use mode 1.
        if (para % 2 == 0) {

            mode = 2;
        } else {

            mode = 1;
        }
        Utils.drawBackbuffer(KGraphics.getGraphics());
        refreshClearBits();
        if (((Tutorial.instance.bGenerateKeys))) {
            // A new key sequence is made only in mode 2 or on the first line. Otherwise the
            // previous sequence is kept. The flag is cleared either way, so keys are generated at
            // most once per request.
            if (mode == 2 || line == 0) {
                m_keysSequence = generateKeysSequence(0, 4, 4);
                getTapsPositions(line);
            }
            Tutorial.instance.bGenerateKeys = false;
        }
        writeLine$4e1616e9(graphics, line, 1, false);
        if (mode != 1 || line == 0) {

            if (Tutorial.instance.isTestingLeaderLine2()) {
                displayInstructionKey(Utils.getWordsFrom(81, fileBufferString));
                // The arrow is centred on a 240-pixel width, not on the current screen width.
                drawAsset(graphics, (byte) 5, (240 - ((Image) m_targetArrow.ro_ref).getWidth()) / 2, 120, 6);
            }
        } else {
            writeWordsBank(graphics, line);
        }
        drawBall(graphics, currentTime, line, currentTempo, (int) 0);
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
            // The background is centred horizontally and aligned to the bottom of the screen.
            int x = (KCanvas.m_width - image.getWidth()) >> 1;
            int y = KCanvas.m_height - image.getHeight();
            graphics.drawImage((Image) res.ro_ref, x, y, 0);
        }
        Image image = (Image)((KRes) HeapManager.instance.get(12307, (byte) 1, 0)).ro_ref;
        graphics.drawImage(image, 0, 0, 20);
        // Each drawRegion skips the top 22 rows of the image. It repeats the rest at y = 50, 78
        // and 106, which is a step of 28.
        graphics.drawRegion(image, 0, 22, KCanvas.m_width, image.getHeight() - 22, 0, 0, 50, 20);
        graphics.drawRegion(image, 0, 22, KCanvas.m_width, image.getHeight() - 22, 0, 0, 78, 20);
        graphics.drawRegion(image, 0, 22, KCanvas.m_width, image.getHeight() - 22, 0, 0, 106, 20);
    }

    private void loadUpdatedPoses() {
       if (bTutorialMode) {

       } else if (m_state == 3 && line == 0) {
           switch (battleType) {
           case 5:
           case 6:
                // Slider 2 is tested first and covers the last beat before the loop ends. Slider 1
                // covers the beat before that. With the else-if, only one pose pair is fetched per
                // call, and each flag stops a second fetch.
                if (currentTime > loopLapseTime - currentTempo && !bSlider2Loaded && m_state == 2) {
                      if (mode == 2) {
                         characterCounter = 3;
                      } else {
                         characterCounter = 1;
                      }
                      battlePose[characterCounter - 1] = (AnimInstance) HeapManager.instance.get(characters[0][characterCounter - 1],
                            (byte) 0, 4);
                      // The partner pose is fetched only if the characters table has an entry
                      // after characterCounter - 1.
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
                    // para must be at least 1 here, or the index is -1.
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
                     // Progress runs 1 to 100 across the last two beats. For example, with
                     // loopLapse 10000 and tempo 500, currentTime 9250 gives 200 - 150 = 50, and
                     // 9750 gives |-250 * 100 / 500| = 50.
                     progress = Math.abs((int) ((100L * (loopLapseTime - currentTempo - currentTime)) / currentTempo));
                  } else if (currentTime > loopLapseTime - 2 * currentTempo) {
                     progress = 200 - Math.abs((int) ((100L * (loopLapseTime - currentTime)) / currentTempo));
                  }
                  // Clamped so the slide never draws at 0 percent or past 100.
                  if (progress < 1) {
                     progress = 1;
                  } else if (progress > 100) {
                     progress = 100;
                  }
                 slideBattlePose(graphics, progress, characterCounter);
                  slideBattlePose(graphics, progress, characterCounter - 1);
                  DrawSmallBBOnScreen();
                  if (mode == 1) {
                     // In mode 1 the meter is drawn with the score reduced by 8.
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
                    // In these types a zero progress returns straight away, which skips the
                    // indicator drawing below.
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
            Utils.drawIndicators$bfed7fe(null);
        }

     }

    private void drawBubble(Graphics graphics) {
        if ((((currentTime >= loopLapseTime - 2 * currentTempo) && (line == 3)) || ((currentTime == 0L)
                && (line == 0)) || bResumeDrawBubble)
                && ((battleType == 3) || (battleType == 2)
                        || (battleType == 5) || (battleType == 6) || (battleType == 1 && opponent != 0))) {
            // The backbuffer is restored under the bubble first, so the old bubble is erased
            // before the new one is drawn.
            Utils.drawBackbufferRegion(graphics, (KCanvas.m_width - ((Image) m_bubbleImage.ro_ref)
                    .getWidth()) / 2, 165 + ((Image)m_bubbleImage.ro_ref).getHeight(), ((Image) m_bubbleImage
                    .ro_ref).getWidth(), ((Image) m_bubbleImage.ro_ref).getHeight(), (KCanvas.m_width - ((Image)m_bubbleImage.ro_ref)
                    .getWidth()) / 2, 165+ ((Image) m_bubbleImage.ro_ref).getHeight());
            // Mode 2 draws the bubble mirrored (transform 2) so it points at the other side.
            if (mode == 2) {
                KGraphics.drawRegion(m_bubbleImage, 0, 0, ((Image)m_bubbleImage.ro_ref)
                        .getWidth(), ((Image) m_bubbleImage.ro_ref).getHeight(), 2, (KCanvas.m_width - ((Image)m_bubbleImage.ro_ref)
                        .getWidth()) / 2, 165+ ((Image) m_bubbleImage.ro_ref).getHeight());
            } else {
                KGraphics.drawImage(m_bubbleImage, (KCanvas.m_width - ((Image)m_bubbleImage.ro_ref)
                        .getWidth()) / 2, 165 + ((Image) m_bubbleImage.ro_ref).getHeight());
            }

            // The resume request is used once and then cleared.
            bResumeDrawBubble = false;
        }
    }

    private void flushBattlePoses() {
        for (int i = 0; i < battlePose.length; i++) {
            battlePose[i] = null;
        }
    }

    private static void DrawSmallBBOnScreen() {

        // Copies the battle area, from row 165 down to the screen bottom, from the backbuffer to
        // the screen.
        Utils.drawBackbufferRegion(KGraphics.getGraphics(), 0, 165, KCanvas.m_width, KCanvas.m_height - 165, 0, 165 );
    }

    /**
     * Draws one pose into the backbuffer. It returns false only when the index is out of range or
     * the slot is empty. When the layout has no place for the position, it returns true without
     * drawing.
     */
    private boolean slideBattlePose(Graphics g, int progress, int index) {
        if (battlePose.length <= index || battlePose[index] == null) {
            return false;
        }
        Graphics backBufferGraphics = Utils.getBackBufferGraphics();
        int areaHeight = KCanvas.m_height - 165;
        short position = characters[1][index];
        int layout = 0;
        // Maps battleType to a layout: 1→1, 4→2, 5→3, 6→4 and 7→5. Every other type uses layout 0.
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
        // This position value takes a fixed anchor whatever the layout.
        case 28686:
            x = nPos56;
            break;
        }
        // Keeps the 8 bottom rows free, matching the clip used elsewhere.
        areaHeight -= 8;
        // Bottom-aligns the pose in the area below row 165.
        int y = areaHeight - battlePose[index].getOffsetBottom();
        // keep the top of the pose inside the area
        if (y - Math.abs(battlePose[index].getOffsetTop()) < 0) {
            y += Math.abs(battlePose[index].getOffsetTop()) - y;
        }
        flip = false;
        // Positions 2 and 3 face the other way and are mirrored, except in battle type 7.
        if (position > 1 && battleType != 7) {
            flip = true;
        }
        Graphics previousGraphics = KGraphics.setGraphics(backBufferGraphics);
        // On screens shorter than 160 rows, this one character is moved down 2 pixels.
        if (KCanvas.m_height < 160 && characters[0][index] == 28683) {
            y += 2;
        }
        // Converts y from area coordinates to screen coordinates.
        y += 165;
        battlePose[index].draw(x, y, flip, false);
        // The pose is released right after drawing. A later frame needs the slot to hold a usable
        // instance again before it draws.
        battlePose[index].release();
        KGraphics.setGraphics(previousGraphics);
        return true;
    }

    /**
     * Returns 0 only for position 3 in battle type 1. Every other case returns 5.
     */
    private byte getAnimEmo(short position) {
        if (position == 3 && battleType == 1) {
            return 0;
        }
        return 5;
    }

     /**
      * Any location outside 1 to 8 returns 0.
      */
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
        // Any location outside 1 to 8 gives id 0.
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

    /**
     * Rapper 0 and any unknown id give an empty string. Ids 1 to 8 read their entry from the
     * loaded text buffer.
     */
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
}
