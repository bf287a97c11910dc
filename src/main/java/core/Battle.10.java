package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import kernel.KCanvas;
import kernel.KFont;
import kernel.KGraphics;
import kernel.KRes;
import kernel.KResource;

public final class Battle {
    private byte mode;
    private byte line;
    private int ballX;
    private int targetX;
    private int targetWordWidth;
    private byte tapsSucceed;
    private int score;
    private byte accuracy;
    private int bonus;
    private int pullback = 0;
    private boolean lastHitSucceed;
    private boolean bNoTap;
    private boolean bPullingBack;
    private long currentTime;
    private int currentTempo;
    private byte currentColorSet = 0;
    private long holdEndTime;
    private int leftTarget, rightTarget;
    private char[][] charLyrics = new char[4][100];
    private char[][] charTaps = new char[4][100];
    private short[] charLyricsLength = new short[4];
    private short[] charTapsLength = new short[4];
    private byte[] m_tapsPositions = new byte[8]; //start and end of up to 4 taps
    private static final int[] WORD_SCORE = {192, 48, 12, 3};
    private String[][] m_WordsBank = new String[4][];
    private int[][] m_WordsBankLenght = new int[4][];
    private int[] m_WordsBankScore = new int[4];
    private static int[] m_ColorsSettings = {0x0239BA, 0x585858};
    private int[][] m_LinesDisplayArray = new int[4][];
    //resource collections
    private KRes m_FontNotePad;
    private KRes m_FontNotePadSmall;
    private static KRes m_targetArrow;
    private static KRes m_meterImage;
    private static KRes m_scoreDigitsImage;
    private static KRes m_thresholdImage;
    public static KRes m_ledProgressBar;


    private void drawTextAroundTarget(char[] str, int startLetter, int length, int startX, int startY, boolean right) {
        boolean letterFound = false;
        int letterBefore = -1, letterAfter = -1;
        int spaceOffset = 0;

        KFont font = (KFont)m_FontNotePad.ro_ref;

        if (!right) {
            for (int i = 0; i < length; ++i) {
                // Only the text outside the parentheses is drawn on the left side; letterAfter
                // skips past ')' and spaceOffset is the pixel width up to and including it.
                if (str[startLetter+i] == '(') letterBefore = i-1;
                if (str[startLetter+i] == ')') { letterAfter = i+1; spaceOffset = i; break; }
            }
            spaceOffset = font.textWidth(str, startLetter, spaceOffset+1);
        } else {
            // Starts at index length, one past the range passed in, and looks for the space before
            // the last word, so that word is left out.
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
            // Tap numbers are 1-based; -1 means the position lies inside no tap range.
            if (position >= m_tapsPositions[i<<1] && position <= m_tapsPositions[(i<<1)+1]) {
                currentTap = i+1; break;
            }
        }
        return currentTap;
    }

    private int getNextTap(int position) {
        int i, nextTap = -1;
        // Scans from the last tap down, so the smallest tap whose end is at or after the position
        // wins.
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
            // Reading one past the last '*' gives -1, which also ends the final run, so every run
            // of consecutive '*' is stored as an inclusive (start, end) pair. Only four pairs fit,
            // and positions are kept as bytes.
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

        // Only the leader line checks this: fewer than two characters between the first and last
        // non-space mark counts as a hit at once.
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

        // Line 0 uses the range left of the end of the line as stored in leftTarget and
        // rightTarget, and the bounds differ from the other lines: the left edge is excluded and
        // the right edge is included.
        if (i == 0) {
            if (position > leftTarget && position <= rightTarget) result = true;
        } else {
            getTargetPositions(i);

            if (position >= leftTarget && position < rightTarget) {
                result = true;
                // Accuracy grades the ball's distance from the target centre: within 10 percent of
                // the word width gives 4, within 30 percent gives 3, anything else on target gives
                // 2, and a miss gives 0.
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

        // With no parentheses, the target falls back to the last word of the line.
        if (leftTarget == -1 || rightTarget == -1) {
            leftTarget = Utils.charLastIndexOf(charLyrics[i], ' ', charLyricsLength[i] - 1, 0);
            rightTarget = charLyricsLength[i] - 1;
        }
    }

    /**
     * Count the number of lines to allocate and save space for in array (m_LinesDisplayArray)
     *
     */
    private void countLinesSize2$255f295(int i) {
        int index = 0;
        int maxLength = 0;
        int previousEnd = charLyricsLength[i] - 1;
        int count = 0;
        int previousIndex;

        // Works on a copy in the shared buffer, so the same line is measured twice with the same
        // contents.
        System.arraycopy(charLyrics[i], 0, Utils.charBuffer, 0, charLyricsLength[i]);
        index++;

        if ((maxLength = getMaxStringLength2(Utils.charBuffer, 0, charLyricsLength[i] - 1)) <= 0)
            maxLength = charLyricsLength[i];

        // First pass only counts the wrapped lines; the second pass repeats the same steps and
        // stores them, so both passes must stay in step.
        while (maxLength < previousEnd) {
            previousIndex = maxLength + 1;

            count = getMaxStringLength2(Utils.charBuffer, previousIndex, previousEnd);
            maxLength++;

            if (0 != count)
                maxLength += count;
            else maxLength += (previousEnd - previousIndex) + 1;

            index++;
        }

        // Layout is the line count, then a (start, length) pair for each line, so line n sits at
        // [2n-1] and [2n].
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

    /**
     * Returns the length of the part of the line that fits within 183 pixels, ending at a space or
     * hyphen, or 0 when the whole trimmed range already fits.
     */
    private int getMaxStringLength2(char[] string, int start, int end) {
        int s = Utils.charLastIndexOf(string, ' ', end, start);
        int b = Utils.charLastIndexOf(string, '-', end, start);

        if (b > s) s = b;

        int startLine = 0;

        /*  Trim spaces  */
        int tmp1 = start, tmp2 = end;

        while (tmp1 < tmp2) {
            if (string[tmp1] == ' ') tmp1++;
            else break;
        }
        while (tmp1 < tmp2) {
            if (string[tmp2] == ' ') tmp2--;
            else break;
        }

        b = Utils.charLastIndexOf(string, ' ', s - 1, start);
        s = Utils.charLastIndexOf(string, '-', b - 1, start);

        if (s > b) b = s;

        if (((KFont)m_FontNotePad.ro_ref).textWidth(string, tmp1, tmp2 - tmp1 + 1) <= 183)
            return 0; /*no more breaks*/

        s = b; /* exceed the width, set the last cord*/

        int increment = 0;
        if (((KFont)m_FontNotePad.ro_ref).textWidth(string, tmp1, s - tmp1 + 1) > 183) {
            //if previous to preMarked char width exceeds the max line width, add an enter
            increment = 1;
        }

        // Move the break backward, word by word, until the selected text fits.
        while (((KFont)m_FontNotePad.ro_ref).textWidth(string, tmp1, s - tmp1 + 1) > 183) {
            s = Utils.charLastIndexOf(string, ' ', s, start);

            if (s == -1) {
                s = 0;
                break;
            }
            s--;
        }

        startLine = s + increment;

        if (startLine == -1)
            startLine = tmp2;
        return startLine - tmp1;
    }

    private void countWordsBankLenght2(int flash, int i, char[] words, int wordsOffset, int wordsLength) {
        int index = 0;
        int start = 0;
        int count = 0;
        int[] tempLenghts = null;

        m_WordsBank[i] = new String[4];
        do {
            // Words are separated by '/'; a word is stored only when a separator follows it, so a
            // trailing word with no '/' after it is not added.
            index = Utils.charIndexOf(words, '/', index + 1, wordsLength - index);
            if (index != -1) {
                m_WordsBank[i][count] = new String(words, start, index - start);
                start = index + 1;
                count++;
            }
        } while (index != -1);

        // Layout is count, then four ints per word: visible length, text x, box x, box width.
        tempLenghts = new int[(count << 2) + 1];
        tempLenghts[0] = count;
        m_WordsBankLenght[i] = tempLenghts;

        /* remove words in case of less words to shuffle */
        if (count == 3) m_WordsBankScore[i] &= 0xFC;
        if (count == 2) m_WordsBankScore[i] &= 0xF0;

        shuffleWordBank$4868d30e(i, count);

        //set words positions
        int j = 0;
        int pos = 0;
        int step = KCanvas.m_width;

        for (j = 0; j < count; ++j) {
            m_WordsBank[i][j].getChars(0, m_WordsBank[i][j].length(), Utils.charBufferTmp, 0);

            // Words are assumed to fit the shared temporary buffer and a byte length.
            int wordLength = (byte)m_WordsBank[i][j].length();
            step = KCanvas.m_width / 2;

            index = 0;
            pos = j;

            // Words fill a 2 by 2 grid of half-screen slots: slots 1 and 3 sit on the right half,
            // and with three words slot 2 is centred under the top pair.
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

            int w = ((KFont)m_FontNotePadSmall.ro_ref).textWidth(Utils.charBufferTmp, 0, wordLength) + 2;

            // The box is at least as wide as "mm", so short words still get a usable box; off2
            // centres the word in the wider box.
            Utils.charBuffer[0] = 'm';
            Utils.charBuffer[1] = 'm';
            int w2 = ((KFont)m_FontNotePadSmall.ro_ref).textWidth(Utils.charBuffer, 0, 2);

            int off2 = 0;
            if (w2 > w) {
                off2 = (w2 - w) / 2;
                w = w2;
            }

            tempLenghts[(j << 2) + 1] = wordLength;
            tempLenghts[(j << 2) + 2] = index + offsetX - ((Image)m_targetArrow.ro_ref).getWidth() / 4;
            // The box starts one pixel left of the text to leave a gap around it.
            tempLenghts[(j << 2) + 3] = index - 1 + offsetX - off2 - ((Image)m_targetArrow.ro_ref).getWidth() / 4;  // 1 - pixel for separation
            tempLenghts[(j << 2) + 4] = w;
        }
    }

    /**
     * Shuffle word bank
     */
    private void shuffleWordBank$4868d30e(int i, int size) {
        // Holds up to four words, which matches the four 2-bit score fields packed into
        // m_WordsBankScore.
        String[] tempWords = new String[4];
        if (mode == 2) {
            return; //words are not shuffled in this mode
        }
        long randomizer = System.currentTimeMillis();
        int[] indexes = new int[size];
        // The two indexes come from different digits of the clock; when they collide the second is
        // stepped by one, so the first two slots always differ. Slots 2 and 3 start at 0 and are
        // stepped upward until unused, so for size 3 or 4 the result is a permutation of
        // 0..size-1.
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
            // Moves the 2-bit score field of slot j (mask WORD_SCORE[j], at bit 6-2j counted from
            // the top pair) to the slot the word now occupies; e.g. j=0 to index 2 keeps 192 and
            // shifts it right by 4 to 12, and the & 0xFF drops bits pushed above the byte.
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

            // Bonus is split into quarters of 25, each with a lighter blue; values above 100 leave
            // both colours black.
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
                // Between 0 and 50 the green channel rises in steps of 3 and 5 from red toward
                // yellow; above 50 the red channel falls the same way toward pure green. For
                // example, energy 20 gives 0x963C00 and 0xFF6400.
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
        // Built once and kept in a static field; later calls reuse it.
        if (m_ledProgressBar != null) return;

        Image image = Image.createImage(74, 8);
        Graphics g = image.getGraphics();

        g.drawImage(KGraphics.createGradient(37, 0xFF0000, 0xFFFF00, false), 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(KGraphics.createGradient(37, 0xFFFF00, 0x00FF00, false), 37, 0, Graphics.TOP | Graphics.LEFT);

        m_ledProgressBar = KResource.addUserResource(image);
    }

    private static void drawBonusOnly$11c44857(Graphics g, int bonus) {
        if (bonus > 100) bonus = 100;
        else if (bonus < 0) bonus = 0;

        int length;

        // Each quarter of the bonus fills the 50 pixel bar from empty again: 30 gives 10 pixels
        // and 50 gives a full bar.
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
        int multi2 = minimum * 3 / 4;
        g.setColor(m_ColorsSettings[0]);

        int temp1 = KCanvas.m_height - ((Image)m_meterImage.ro_ref).getHeight();
        temp1 -= 8;

        g.fillRect(4, temp1 + 2, 21, 8);    //BACK
        // The outline is hidden while energy lies between half the minimum and the minimum, which
        // makes it blink as the value crosses those limits.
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
            drawBonusOnly$11c44857(g, bonusLevel);
        }

        // pass threshold
        int multi3 = multi2 + 2 - 1;

        int temp4 = KCanvas.m_height;
        temp4 -= 8;
        temp4 -= ((Image)m_ledProgressBar.ro_ref).getHeight();
        temp4 -= 2;

        KGraphics.drawRegion(m_thresholdImage, 0, 0, ((Image)m_thresholdImage.ro_ref).getWidth(),
                ((Image)m_thresholdImage.ro_ref).getHeight(), Graphics.HCENTER | Graphics.VCENTER, multi3, temp4);

        temp4 += ((Image)m_ledProgressBar.ro_ref).getHeight() - 2;

        KGraphics.drawImage(m_thresholdImage, multi3, temp4);

        // Resets the colour once per change of state; the checks on currentColorSet keep it from
        // being set again on every frame.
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
                // Moves the digits right for shorter numbers so the score stays centred.
                if (shownScore >= 100) scoreX += 3;
                else if (shownScore >= 10) scoreX += 5;
                else scoreX += 7;

                if (shownScore >= 100) {
                    // Digits are laid out 5 per row in cells 3 wide and 6 high, so digit d sits at
                    // x = (d%5)*3, y = (d/5)*6. Scores of 200 or more would index past this grid.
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

                // Draws the fixed glyph that follows the score.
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
            // Digit glyphs for the multiplier are taken from the top row, 3 pixels apart.
            KGraphics.drawRegion(m_scoreDigitsImage, multiplier * 3, 0, 3, 6, 0, 15, scoreY + 3);
        }
    }
}
