package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import kernel.KCanvas;
import kernel.KFont;
import kernel.KGraphics;
import kernel.KRes;
import kernel.KUtils;

public final class Battle {

    private static byte COLOR_FLASH_TARGET = 1;
    private static int[] m_ColorsSettings = {145850, 5789784};
    private static KRes m_ballImage;
    private static KRes m_ballImageSplash;
    private static KRes m_targetArrow;
    private static KRes m_greyArrow;
    private static KRes m_target;
    private static KRes m_XRed;
    private static KRes m_greenPaf;
    private long displayDelayTime;
    
    private int m_keysSequence;
    private int ballX;
    private int ballY;
    
    private boolean changeLine = false;
    private boolean bMustDeleteTarget = false;
    private boolean displayAnswer;
    public static boolean bTutorialMode = false;
    private int currentPos;
    private int nLastLine;
    private byte mode;
    private byte line;
    private static byte m_state = -1;
    private int lastWrittenWord = 0;
    private char[][] charLyrics = new char[4][100];
    private char[][] charBeats = new char[4][100];
    private char[][] charTaps = new char[4][100];
    private KRes m_FontNotePad;
    private KRes m_FontPreviousText;
    private int[][] m_LinesDisplayArray = new int[4][];
    private short[] charBeatsLength = new short[4];
    private short[] charLyricsLength = new short[4];
    private KRes fileBufferString = null;
    private boolean displaySplashHit = false;
    private boolean bRewriteLineAfterSplash = false;
    
    private int scrollPos;
    private int previousSilentTime;
    private int leftTarget;
    private int rightTarget;
    
    /* Returns the ball x position in the high bits and its jump height in the low 16 bits */
    private long getBallJump$799aa41f(char[] charNotePadText, int silentTime, long timePlayerWait, int firstTextPosition,
            int lastTextPosition, int nCurrentCharDraw, int jumpHeight, boolean splitInHalf) {
        // silentTime must be non-zero; a zero timepoint throws ArithmeticException here.
        int timeSheetLine = (int) (timePlayerWait % silentTime);
        // The half-hop tracking restarts whenever the drawn character is the first one of the
        // segment.
        if (nCurrentCharDraw == firstTextPosition) {
            previousSilentTime = 0;
        }
        // With splitInHalf the beat plays as two half hops: the elapsed time is halved, and once
        // it falls back below the previous frame's value it is moved into the second half, so the
        // ball keeps moving forward.
        if (splitInHalf && (timeSheetLine = timeSheetLine * 50 / 100) < previousSilentTime) {
            timeSheetLine += silentTime / 2;
        }
        previousSilentTime = timeSheetLine;
        int minX = ((KFont) m_FontNotePad.ro_ref).textWidth(charNotePadText, 0, firstTextPosition);
        int maxX = ((KFont) m_FontNotePad.ro_ref).textWidth(charNotePadText, 0, lastTextPosition);
        int _x;
        // Linear interpolation between the segment edges; with minX 10, maxX 50, time 30 of 60, _x
        // is 30.
        _x = minX + ((maxX - minX) * timeSheetLine / silentTime);
        int delta = maxX - minX;
        int addX = _x - minX;
        // Denominator of a parabola that is zero at both ends and reaches jumpHeight in the
        // middle; with delta 40, div is 20 * -20 = -400.
        int div = delta / 2 * (delta / 2 - delta);
        // At the midpoint, addX 20 gives mult -400, so _y equals jumpHeight; at either edge mult
        // is 0.
        int mult = addX * (addX - delta);
        int _y = 0;
        // A zero-width segment would make div zero, so the height stays 0.
        if (div != 0) {
            _y = mult * jumpHeight / div;
        }
        // Packs x into bits 16 and up and the jump height into the low 16 bits; callers unpack
        // with & 0xFFFF and >> 16, so a negative _y or an x wider than 16 bits bleeds into the
        // other field.
        return ((long)_x << 16) + _y;
    }
    
    private int lineSwitchPercent;
    
    /**
     * Sets lineSwitchPercent from 0 to 99 while the next beat lies past the current display line,
     * so the text and the ball slide together toward the next line.
     */
    private void updateLineSwitchPercent(long timeForMove, byte n_ArrayNumber, int timepoint,
            int nCurrentCharDraw) {
        int[] LinesDisplayArray = m_LinesDisplayArray[n_ArrayNumber];
        lineSwitchPercent = 0;
        int nLineProgressPoint = 0;
        // The previous '*' in the beats at or before the current character starts the segment; the
        // next '*' after it ends it, falling back to the start when none is left.
        int nextLinePos = Utils.charLastIndexOf(charBeats[n_ArrayNumber], '*', nCurrentCharDraw, 0);
        int nextProgressPos = Utils.charIndexOf(charBeats[n_ArrayNumber], '*', nCurrentCharDraw + 1,
                charBeatsLength[n_ArrayNumber] - nCurrentCharDraw - 1);
        if (nextProgressPos < 0) {
            nextProgressPos = nextLinePos;
        }
        // A '~' between the segment start and the next beat marks a split beat, timed in two
        // halves as in getBallJump.
        int tmp = Utils.charIndexOf(charBeats[n_ArrayNumber], '~', nextLinePos,
                charBeatsLength[n_ArrayNumber] - nextLinePos);
        int silentTime = 0;
        if (tmp != -1) {
            if (tmp < nextProgressPos) {
                silentTime = 1;
            }
        }
        // Sums the lengths at the even slots up to scrollPos, giving the character index where the
        // current display line ends.
        for (int strScrollNum = 1; strScrollNum <= scrollPos; strScrollNum += 2) {
            nLineProgressPoint += LinesDisplayArray[strScrollNum + 1];
        }
        // No slide once scrollPos has reached the last line of the block.
        if ((nextProgressPos > nLineProgressPoint) && ((scrollPos + 1) / 2 != LinesDisplayArray[0])) {
            int timeSheetLine = (int) timeForMove % timepoint;
            if (silentTime == 1 && (timeSheetLine = timeSheetLine * 50 / 100) < previousSilentTime) {
                timeSheetLine += timepoint / 2;
            }
            lineSwitchPercent = (timeSheetLine * 100) / timepoint;
        }
    }
    
    /**
     * Places the bouncing ball above the lyric being sung and draws it unless a line change is in
     * progress; the final position is kept in ballX and ballY.
     */
    private void drawBall(Graphics gBall, long timeForMove, byte n_ArrayNumber, int timepoint,
            int nCurrentCharDraw) {
        int[] LinesDisplayArray = m_LinesDisplayArray[n_ArrayNumber];
        int nLineProgressPoint = 0;
        int nextLinePos;
        nextLinePos = Utils.charLastIndexOf(charBeats[n_ArrayNumber], '*', nCurrentCharDraw, 0);
        int nextProgressPos = Utils.charIndexOf(charBeats[n_ArrayNumber], '*', nCurrentCharDraw + 1,
                charBeatsLength[n_ArrayNumber] - nCurrentCharDraw - 1);
        if (nextProgressPos < 0) {
            nextProgressPos = nextLinePos;
        }
        int tmp = Utils.charIndexOf(charBeats[n_ArrayNumber], '~', nextLinePos,
                charBeatsLength[n_ArrayNumber] - nextLinePos);
        boolean accentuateWords = false;
        if (tmp != -1) {
            if (tmp < nextProgressPos) {
                accentuateWords = true;
            }
        }
        long ballPosition = getBallJump$799aa41f(this.charLyrics[n_ArrayNumber], timepoint, timeForMove, nextLinePos,
                nextProgressPos, nCurrentCharDraw, 11, accentuateWords);
        // A y of 11 is the rest height; subtracting the jump height lifts the ball.
        int ballHeightY = (int) ballPosition & 0xFFFF;
        ballHeightY = 11 - ballHeightY;
        // On a tap character or inside the target range the ball rests instead of jumping.
        if (isOnTap(nCurrentCharDraw, n_ArrayNumber)) {
            ballHeightY = 11;
        }
        if (this.leftTarget != -1 && this.rightTarget != -1) {
            if (this.leftTarget <= nCurrentCharDraw && this.rightTarget >= nCurrentCharDraw) {
                ballHeightY = 11;
            }
        }
        // The mask is applied to the int cast, so only bits 16 to 31 of the packed value count;
        // the arithmetic shift keeps the sign.
        int ballPositionX = (int) (ballPosition & 0xFFFF0000) >> 16;
        // 26 is the left margin of the lyric text and 5 centres the ball on the x.
        ballPositionX += 26;
        ballPositionX -= 5;
        int x1 = 0;
        int charinfo2start = 1;
        int charinfo1end = LinesDisplayArray[2];
        
        // The jump x is measured from the start of the whole block; for each display line the
        // current character has already passed, that line's width is removed so x becomes relative
        // to its own line.
        while (charinfo2start < LinesDisplayArray[0]) {
            if (nCurrentCharDraw >= LinesDisplayArray[(charinfo2start << 1) + 1]) {
                ballPositionX -= ((KFont) this.m_FontNotePad.ro_ref).textWidth(this.charLyrics[n_ArrayNumber],
                        x1, charinfo1end + 1);
                charinfo2start++;
                if (charinfo2start <= LinesDisplayArray[0]) {
                    x1 = LinesDisplayArray[(charinfo2start << 1) - 1];
                    charinfo1end = LinesDisplayArray[(charinfo2start << 1)];
                }
            } else {
                charinfo2start = LinesDisplayArray[0];
            }
        }
        nLineProgressPoint = 0;
        for (int strScrollNum = 1; strScrollNum <= scrollPos; strScrollNum += 2) {
            nLineProgressPoint += LinesDisplayArray[strScrollNum + 1];
        }
        
        if ((nextProgressPos > nLineProgressPoint) && ((scrollPos + 1) / 2 != LinesDisplayArray[0])) {
            if (nextProgressPos > (nLineProgressPoint + 1)) {
                // While switching lines the ball moves toward the right edge of the 240 wide area
                // and wraps past it onto the next line.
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

    /**
     * baseOffset is the colour for the flashing target, zero meaning the default flash colour, and
     * the transform for the arrow regions.
     */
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
                // The grey arrow image holds four square quarters, each half the image width on a
                // side.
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
                // The X is centred over the splash ball, which is taken to be 10 pixels wide.
                KGraphics.drawImage(m_XRed, x - ((imageWidthX - 10) / 2), y - ((imageHeightX - 10) / 2));
                break;
            case 9: /* green paf up */
                int imageWidthUp = ((Image) m_greenPaf.ro_ref).getWidth();
                // The green image holds two frames stacked vertically; the top half is the up
                // frame and the bottom half the down frame.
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
    
    /**
     * Bits 14 and 15 of the sequence hold the big key, returned in the range 1 to 4.
     */
    private int getBigKey() {
        return ((this.m_keysSequence & 49152) >> 14) + 1;
    }
    
    /**
     * The low byte holds four 2-bit key values with key 1 in bits 6 and 7 and key 4 in bits 0 and
     * 1; the shift brings the chosen pair down to 0 to 3.
     */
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
        // For iKey outside 1 to 4 the whole low byte is shifted by an unrelated amount.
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
    
    /**
     * Bits 8 to 11 are the enable flags of keys 4 down to 1; the flag is cleared and its old value
     * returned.
     */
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
        // The shift is 12 - keyNum while the bits sit at 12 - keyNum for key 1 only (bit 11); for
        // other keys keyState is not 1 even when the flag was set.
        int keyState = (m_keysSequence & keyVal) >> (12 - keyNum);
        m_keysSequence = m_keysSequence & mask;
        if (keyState == 1)
            keyWasEnabled = true;
        return keyWasEnabled;
    }
    
    /**
     * The low byte of the previous frame time picks the order; the key values are distinct
     * residues mod 4, so each of the four directions appears once.
     */
    private static int generateKeysSequence(int countNb, int hub, int half) {
        // The big key bits, bits 12 and 13, and all four enable flags start set.
        int enables = 0xC000 + 0x3000 + 0x0F00;
        int combinetap = 0;
        int digit = 0;
        int combine = 0;
        int speed = (int) KUtils.s_previousTime & 0xFF;
        if ((speed % 2) == 0) {
            combine = 2;
        } else {
            combine = 3;
        }
        // The top two bits of the time byte go straight into the key 1 slot.
        digit = (speed & 0xF0) & 0xC0;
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
    
    private int lastScrollPos = -1;
    
    /**
     * Draws up to three lyric lines starting at the display slot beforeLyricsVerticalPos, with the
     * target, tap underlines and arrows, then previews the next block when the current one is
     * nearly done.
     */
    private void writeLine$4e1616e9(Graphics gPrev, int word, int beforeLyricsVerticalPos, boolean leadSoprano) {
        short cscolllineendchar = charLyricsLength[word];
        short cscollline = 0;
        int[] LinesDisplayArray = m_LinesDisplayArray[word];
        // Moving from slot 5 back to slot 1 means a new block has begun, so drawing of the target
        // and ball is held back for one pass.
        if (lastScrollPos == 5 && beforeLyricsVerticalPos == 1) {
            changeLine = true;
        }
        boolean goingUp = false;
        if (beforeLyricsVerticalPos > lastScrollPos) {
            goingUp = true;
        }
        lastScrollPos = beforeLyricsVerticalPos;
        int linePositionY = 24;
        // A slide in progress or a new block invalidates the cached regions, so their refresh
        // flags are reset to force a redraw.
        if (lineSwitchPercent != 0 || word != nLastLine) {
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
            if (currentPos != LinesDisplayArray[beforeLyricsVerticalPos]) {
                // The lines move up by the slide percentage of the 24 pixel line step.
                linePositionY = 24 - ((24 * lineSwitchPercent / 100));
                if (linePositionY < 24 && goingUp) {
                    linePositionY = 24;
                }
            }
        }
        // Slot pairs run from 1 to 2 * count; the loop covers at most three lines.
        int endIndexFont = (LinesDisplayArray[0] << 1) + 1;
        if (endIndexFont > beforeLyricsVerticalPos + 5) {
            endIndexFont = beforeLyricsVerticalPos + 5;
        }
        for (int i = beforeLyricsVerticalPos; i < endIndexFont; i = i + 2) {
            short nTextBegins1 = (short) LinesDisplayArray[i];
            short nTextEnds1 = (short) LinesDisplayArray[i + 1];
            short nTextBegins2 = (short) LinesDisplayArray[i];
            short nTextEnds2 = (short) LinesDisplayArray[i + 1];
            boolean displayTarget = false;
            if (scrollPos == i && lineSwitchPercent == 0) {
                // In the last line of a block the target is marked for removal instead of drawn
                // while a display delay is running.
                if ((mode != 2) && (this.displayDelayTime != -1L)
                        && (((LinesDisplayArray[0] << 1) - 1) == scrollPos))
                    bMustDeleteTarget = true;
                else
                    displayTarget = true;
            }
            if (!isRefreshDone((byte) 1, 128) || bRewriteLineAfterSplash) {
                KGraphics.drawText(charLyrics[word], nTextBegins1, nTextEnds1, 26,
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
                        drawTarget(gPrev, linePositionY - 1, charLyrics[word], nTextBegins2,
                                nTextEnds2, true, displayTarget, leadSoprano);
                        drawTextAroundTarget(charLyrics[word], nTextBegins2, nTextEnds2, 26,
                                linePositionY, true);
                    }
                } else if (mode == 2) {
                    if (!isRefreshDone((byte) 1, 8192)
                            || (beforeLyricsVerticalPos + 1) == (LinesDisplayArray[0] << 1)) {
                        drawTarget(gPrev, linePositionY - 1, charLyrics[word], nTextBegins2,
                                nTextEnds2, false, false, leadSoprano);
                        drawTextAroundTarget(charLyrics[word], nTextBegins2, nTextEnds2, 26,
                                linePositionY, false);
                        if (!displaySplashHit)
                            refreshDone((byte) 1, 8192);
                        else
                            refreshDone((byte) 4, 8192);
                    }
                } else if (!changeLine) {
                    drawTarget(gPrev, linePositionY - 1, charLyrics[word], nTextBegins2,
                            nTextEnds2, false, displayTarget, leadSoprano);
                    drawTextAroundTarget(charLyrics[word], nTextBegins2, nTextEnds2, 26,
                            linePositionY, false);
                }
            }
            Utils.RestoreClip();
            /* Underlines are only drawn below the lines after the first one */
            int notFirstLine = 0;
            if (!(i == beforeLyricsVerticalPos)) {
                notFirstLine = 1;
            }
            int lineStart = LinesDisplayArray[i];
            int ff = -1;
            int spacei = -1;
            int tmpi = 0;
            int gcc = 0;
            int ccsh = 0;
            // Walks the tap marks of the line; each '*' starts a word whose extent goes up to the
            // next space or the line end.
            while (ccsh < nTextEnds2) {
                if ((ff = Utils.charIndexOf(charTaps[word], '*', nTextBegins2 + ccsh,
                        nTextEnds2 - ccsh)) != -1) {
                    ff -= nTextBegins2;
                    tmpi = ((KFont) m_FontNotePad.ro_ref).textWidth(charLyrics[word], nTextBegins1, ff);
                    if ((spacei = Utils.charIndexOf(charTaps[word], ' ', nTextBegins2 + ff,
                            nTextEnds2 - ff)) == -1) {
                        gcc = ((KFont) m_FontNotePad.ro_ref).textWidth(charLyrics[word], nTextBegins1 + ff,
                                nTextEnds1 - ff);
                    } else {
                        spacei -= nTextBegins2;
                        gcc = ((KFont) m_FontNotePad.ro_ref).textWidth(charLyrics[word], nTextBegins1 + ff,
                                spacei - ff);
                    }
                    int currentTap = getCurrentTap(ff + lineStart);
                    int j = getKeyValue(currentTap);
                    int nextTap = getNextTap(currentPos);
                    if (notFirstLine != 0 && !changeLine) {
                        gPrev.setColor(5789784);
                        if (!isRefreshDone((byte) 2, 65536 << j))
                            gPrev.drawRect(tmpi + 26 + 1, linePositionY + 24, gcc, 1);
                        // Past taps keep the plain colour, the current tap gets the flash colour
                        // and taps still ahead are drawn blue.
                        if ((currentTap < nextTap) || (nextTap == -1))
                            gPrev.setColor(5789784);
                        else {
                            if (currentTap == nextTap)
                                gPrev.setColor(m_ColorsSettings[COLOR_FLASH_TARGET]);
                            else
                                gPrev.setColor(255);
                        }
                        if (!isRefreshDone((byte) 2, 65536 << j)) {
                            gPrev.drawRect(tmpi + 26, linePositionY + 23, gcc, 1);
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
                            drawAsset(gPrev, (byte) 2, tmpi + 26 + (gcc / 2)
                                    - ((((Image) m_targetArrow.ro_ref).getWidth()) << 1) / 3, 6, j);
                        } else if ((currentTap >= nextTap) && (nextTap != -1)) {
                            if (!this.isRefreshDone((byte) 2, 65536 << keyIndex)) {
                                drawAsset(gPrev, (byte) 4, tmpi + 26 + (gcc / 2)
                                        - ((((Image) m_targetArrow.ro_ref).getWidth()) << 1) / 3, 6, j);
                                this.refreshDone((byte) 2, 65536 << keyIndex);
                            }
                        } else {
                            // The arrow slot is cleared from the note pad background before the
                            // grey arrow is redrawn, so no earlier arrow shows through.
                            Utils.SaveClip();
                            KGraphics.getGraphics().setClip(tmpi + 26 + (gcc / 2)
                                    - ((((Image) m_targetArrow.ro_ref).getWidth()) << 1) / 3, 3,
                                    (((Image) m_greyArrow.ro_ref).getWidth()) / 2, (((Image) m_greyArrow.ro_ref).getWidth()) / 2);
                            drawNotePadRegion(gPrev, Integer.MIN_VALUE);
                            Utils.RestoreClip();
                            drawAsset(gPrev, (byte) 3, tmpi + 26 + (gcc / 2)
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
                    // With no tap left on the line the answer stage is shown.
                    if (nextTap == -1) {
                        displayAnswer = true;
                    } else {
                        displayAnswer = false;
                    }
                }
                if (ff != -1 && spacei != -1) {
                    ccsh = spacei;
                    continue;
                }
                ccsh = nTextEnds2;
            }
            linePositionY = linePositionY + 28;
        }
        /* Preview the beginning of the next lyrics block */
        if ((LinesDisplayArray[0] - (beforeLyricsVerticalPos / 2)) < 3) {
            if (word < 3) {
                Utils.initTextRendering$55c32c91((KFont) m_FontPreviousText.ro_ref);
                LinesDisplayArray = m_LinesDisplayArray[word + 1];
                short nTextBegins1 = (short) LinesDisplayArray[1];
                short nTextEnds1 = (short) (LinesDisplayArray[1] + LinesDisplayArray[2]);
                if (beforeLyricsVerticalPos == (m_LinesDisplayArray[word][0] << 1) - 1) {
                    cscollline = (short) LinesDisplayArray[3];
                    cscolllineendchar = (short) LinesDisplayArray[4];
                }
                if (!this.isRefreshDone((byte) 1, 128)) {
                    KGraphics.drawText(charLyrics[word + 1], nTextBegins1, nTextEnds1,
                            26, linePositionY);
                    if (beforeLyricsVerticalPos == (m_LinesDisplayArray[word][0] << 1) - 1) {
                        linePositionY = linePositionY + 28;
                        KGraphics.drawText(charLyrics[word + 1], cscollline, cscolllineendchar,
                                26, linePositionY);
                    }
                }
                // The note pad font is restored so later text in this frame uses it.
                Utils.initTextRendering$55c32c91((KFont) (m_FontNotePad.ro_ref));
            }
        }
        // The text is drawn once per refresh cycle; this flag blocks redrawing it until the flags
        // are reset.
        if (!this.isRefreshDone((byte) 1, 128)) {
            this.refreshDone((byte) 1, 128);
        }
    }
    
}
