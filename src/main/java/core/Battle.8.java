package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import kernel.KCanvas;
import kernel.KFont;
import kernel.KGraphics;
import kernel.KRes;

public final class Battle
{
    private byte battleType = 0;
    private byte coop1stWordPercent = 20;
    private byte coop2ndWordPercent = 40;
    private byte mode;
    private byte line;
    private int nLastLine;
    private boolean lineScoreDisplayed = false;
    private boolean bMustDeleteTarget = false;
    private boolean bTargetDeleted = false;
    private int targetX;
    private int lastDisplayX;
    private int targetWordWidth;
    private int selectedX;
    private int selectedY;
    private int[] meterPositionX = new int[4];
    private int[] meterPositionY = new int[4];
    private byte accuracy;
    private byte word;
    private int tmpBonus = 0;
    private short wordSelected;
    private byte wordStreak;
    private boolean displayAnswer;
    private boolean bAnswerGiven;
    public static boolean bTutorialMode = false;
    private long currentTime;
    private long displayDelayTime;

    private int nPercentMax;
    private int nPercent;

    private long holdEndTime;
    private long holdStartTime;
    private long holdFinishTime;
    private boolean holdButton;
    private int m_lastKeyPressed;

    private short[] keys = {2, 8, 4, 16};
    private String[][] m_WordsBank = new String[4][];
    private int[][] m_WordsBankLenght = new int[4][];

    private static  byte COLOR_FLASH_TARGET = 1;

    private static int[] m_ColorsSettings = {145850, 5789784};

     
    private  KRes m_FontNotePad;


    private  KRes m_FontPreviousText;

    private  KRes m_FontWhite;
        
    private KRes m_FontWhiteSmall;
        
    private KRes m_FontNotePadSmall;
        
    private static KRes m_targetArrow ;

    private static KRes m_target;
        
    private static KRes m_greenPaf;


    private static KRes m_scratchImage;

    private static KRes m_scratchImage_176;


    private KRes fileBufferString = null;


    private int lastWrittenWord = 0;
    private int[] lastColorScribble = new int[4];

    /**
     * Draws the word choices for line l as up to four scribbled slots, two per row, and redraws
     * only the regions whose refresh bits say they are stale. Text-only regions use bit 1 << i and
     * marker regions use bit 1 << (i + 8).
     */
    private void writeWordsBank(Graphics g, int l)
    {
        int arrowIndex = 0;
        int nCount = 0;
        int scribbleColor = 0;
        int scribbleHeight = ((Image)m_scratchImage.ro_ref).getHeight();

        if(HeapManager.getFontBufferSize() > 2)
        {
            Utils.initTextRendering$55c32c91((KFont)m_FontWhite.ro_ref);
        }
        else
        {
            Utils.initTextRendering$55c32c91((KFont)m_FontNotePad.ro_ref);
        }
        if(m_FontWhiteSmall == null)
        {
            m_FontWhiteSmall = (KRes) HeapManager.instance.get("fontBattleSmall.fpak", 0xffffff, false);
        }
        if(m_FontNotePadSmall == null)
        {
            m_FontNotePadSmall = (KRes) HeapManager.instance.get("fontBattleSmall.fpak", 0, false);
        }
        Utils.initTextRendering$55c32c91((KFont)m_FontWhiteSmall.ro_ref);
        
        // Row layout: element 0 holds the word count, then four ints per word at 4i+1 (text
        // length), 4i+2 (text x), 4i+3 (scribble x) and 4i+4 (scribble width). For i = 2 these are
        // indices 9 to 12.
        if(m_WordsBankLenght[l] != null)
        {
            int gap = 0;
            int nWordCount = m_WordsBankLenght[l][0];
            int yPos = 107;
            // Local copy: the streak is only consumed for this drawing pass
            int remainingStreak = wordStreak;
            
            // When the line has changed since the last pass, every slot's background is repainted
            // and its text and marker refresh bits are cleared, so nothing from the previous line
            // survives.
            for(int i = 0; i < nWordCount; i++)
            {
                if(l != nLastLine)
                {
                    drawNotePadRegion(g, 1 << i);
                    refreshDone((byte) 0, 1 << i);
                    refreshDone((byte) 0, 1 << i + 8);
                }
            }

            for(int i = 0; i < nWordCount; i++)
            {
                // Slots 0 and 1 form the first row and slots 2 and 3 the second, one scribble
                // height lower.
                if(i == 2)
                {
                    yPos += scribbleHeight;
                }
                boolean drawTargetMarker = true;
                int scribbleXOffset = m_WordsBankLenght[l][(i << 2) + 3];
                int drawWidth = m_WordsBankLenght[l][(i << 2) + 4];

                // The slot whose key is currently held gets the flash colour. This only happens
                // while the selection matches the last key pressed and no line score is shown.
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
                    int textPosX = m_WordsBankLenght[l][(i << 2) + 2];
                    int textAsciiOffset = m_WordsBankLenght[l][(i << 2) + 1];
                    m_WordsBank[l][i].getChars(0, m_WordsBank[l][i].length(), Utils.charBuffer, 0);
                    KGraphics.drawText(Utils.charBuffer, 0, textAsciiOffset, textPosX, yPos + 2);
                    continue;


                } else if(holdFinishTime != -1L && wordSelected == keys[i])
                {
					if(getWordValue((byte) l, wordSelected, false) == 3)
					{
						scribbleColor = 65280;
						g.setColor(65280);
					}
					else if ((getWordValue((byte)l, wordSelected, false) == 2) && (bTutorialMode == false)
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

				// In battle types 4, 5 and 7, up to two words of value 1 are greyed out as the
				// hold progresses. This happens once the elapsed share of the hold window passes
				// 20% and then 40%. Example: start 1000, end 3000, now 1500 gives 25, which greys
				// the first such word. nCount makes sure each threshold greys only one word.
				if ((battleType == 5) || (battleType == 4) || (battleType == 7))
				{
					if (getWordValue((byte)l, keys[i], true) == 1)
					{
						if (holdFinishTime != -1L)
						{
							// Once the hold has finished, value-1 slots are left exactly as they
							// are.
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

				} else if(battleType == 1 && remainingStreak > 0 && getWordValue((byte) l, keys[i], false) == 1)
				{
                    remainingStreak--;
                    scribbleColor = 11184810;
                    g.setColor(11184810);
                    drawTargetMarker = false;
                }
                
				if((holdFinishTime != -1L) && (keys[i] == wordSelected) && (getWordValue((byte) l, keys[i], false) != 1))
				{
					drawTargetMarker = false;
				}
                // The grey colour 11184810 acts as a flag here and below. A greyed slot always
                // gets its marker area cleared and that area is marked as drawn, so no target
                // arrow is put on it.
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

				// A greyed slot stays grey even while its key is pressed in battle type 1.
				if((battleType == 1) && ((KCanvas.m_keyPressed == 2 && i == 0) || (KCanvas.m_keyPressed == 8 && i == 1) || (KCanvas.m_keyPressed == 4 && i == 2) || (KCanvas.m_keyPressed == 16 && i == 3)) && (lastColorScribble[i] == 11184810))
				{
					g.setColor(11184810);
				}

                drawScribble(g, scribbleXOffset, yPos + 1, drawWidth, true);
                // Remembered so the next pass can tell whether the slot's colour changed and
                // whether a hold should reuse it.
                lastColorScribble[i] = scribbleColor;
                refreshDone((byte) 4, 1 << i);
                // The progress circle goes with the green or orange result colours only, and only
                // before an answer is given.
                if(((scribbleColor == 15778315) || (scribbleColor == 65280)) && !bAnswerGiven)
                {
                    drawProgressCircle(g, selectedX, selectedY, nPercent, nPercentMax);
                }
                int wordX;
				// Show the points earned in place of the selected word
				if((holdFinishTime != -1L) && (keys[i] == wordSelected) && (getWordValue((byte) l, keys[i], false) != 1))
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
					// The score text is centred within the slot's scribble.
					wordX = m_WordsBankLenght[l][(i << 2) + 3] + drawWidth / 2 - ((KFont)m_FontNotePadSmall.ro_ref).textWidth(Utils.charBuffer, 0, lastScore.length()) / 2;
					int lastScoreLen = lastScore.length();
                    Utils.initTextRendering$55c32c91((KFont)m_FontNotePadSmall.ro_ref);
                    KGraphics.drawText(Utils.charBuffer, 0, lastScoreLen, wordX, yPos + 2);
                    
					// The word fonts are restored after the small score font so that later slots
					// draw with the expected font.
					if(HeapManager.getFontBufferSize() > 2)
                    {
                        Utils.initTextRendering$55c32c91((KFont)m_FontWhite.ro_ref);
                    }
                    else
                    {
                        Utils.initTextRendering$55c32c91((KFont)m_FontPreviousText.ro_ref);
                    }
                    Utils.initTextRendering$55c32c91((KFont)m_FontWhiteSmall.ro_ref);

                } else
                {
                    gap = m_WordsBankLenght[l][(i << 2) + 2];
                    int nStringLen = m_WordsBankLenght[l][(i << 2) + 1];
                    // Text is redrawn only when its own refresh bit is clear, or when the marker
                    // bit is clear and the slot is not grey.
                    if(!isRefreshDone((byte) 1, 1 << i) || !isRefreshDone((byte) 2, 1 << i + 8) && scribbleColor != 11184810)
                    {
                        m_WordsBank[l][i].getChars(0, m_WordsBank[l][i].length(), Utils.charBuffer, 0);
                        KGraphics.drawText(Utils.charBuffer, 0, nStringLen, gap, yPos + 2);
                        refreshDone((byte) 1, 1 << i);
                    }
                    wordX = m_WordsBankLenght[l][(i << 2) + 3];
                }
                // The arrow frame for each slot position is passed to drawAsset as asset 5's frame
                // index.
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
                // The marker is drawn at most once per refresh cycle. Its bit is set even when the
                // arrow is suppressed after an answer.
                if(drawTargetMarker && !isRefreshDone((byte) 2, 1 << i + 8))
                {
                    if(!bAnswerGiven)
                    {
                        drawAsset(g, (byte) 5, wordX + drawWidth + 10, yPos + (scribbleHeight - ((Image)m_targetArrow.ro_ref).getHeight()) / 2 - 3, arrowIndex);
                    }
                    refreshDone((byte) 2, 1 << i + 8);
                }
                // Records where the progress circle for the held word should be drawn.
                if((KCanvas.m_keyPressed == 2 && i == 0 || KCanvas.m_keyPressed == 8 && i == 1 || KCanvas.m_keyPressed == 4 && i == 2 || KCanvas.m_keyPressed == 16 && i == 3) && wordSelected == KCanvas.m_keyPressed)
                {
                    selectedX = wordX + drawWidth + 2;
                    selectedY = yPos + (scribbleHeight - ((Image)m_targetArrow.ro_ref).getHeight()) / 2;
                }
                // Meter anchors are kept for every slot, just right of its scribble and vertically
                // centred on the arrow height.
                meterPositionX[i] = wordX + drawWidth;
                meterPositionY[i] = yPos + (scribbleHeight - ((Image)m_targetArrow.ro_ref).getHeight() >> 1);
            }

        }
        Utils.initTextRendering$55c32c91((KFont)m_FontNotePad.ro_ref);
    }

    private static void drawScribble(Graphics g, int x, int y, int length)
    {
        drawScribble(g, x, y, length, false);
    }

    /**
     * Draws a bar of the given colour with scratch-image ends. b picks the scratch_176 image set.
     * The bar is padded by 4 px on each side before drawing.
     */
    private static void drawScribble(Graphics g, int x, int y, int length, boolean b)
    {
        int height;
        int width;
        if(b)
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
        // The clip covers the bar plus a small margin so the edge images cannot spill over
        // neighbouring text.
        g.setClip(x - 4, y - 1, length + 8, height + 2);
        g.fillRect(x - 3, y, length + 6, height);
        if(b)
        {
            KGraphics.drawImage(m_scratchImage_176, x - 3, y);
        } else
        {
            KGraphics.drawImage(m_scratchImage, x - 3, y);
        }
        int lastWidth = width;
        if(b)
        {
            // When the bar is wider than two cap images, the gap between the caps is filled with a
            // part of the image drawn with transform 3. That part is dw pixels wide, taken from
            // the image's right edge.
            if(length + 6 > ((Image)m_scratchImage_176.ro_ref).getWidth() << 1)
            {
                int dw = (length + 6) - (((Image)m_scratchImage_176.ro_ref).getWidth() << 1);
                KGraphics.drawRegion(m_scratchImage_176, ((Image)m_scratchImage_176.ro_ref).getWidth() - dw, 0, dw, height, 3, (x - 3) + ((Image)m_scratchImage_176.ro_ref).getWidth(), y);
                lastWidth = ((Image)m_scratchImage_176.ro_ref).getWidth();
            }
        } else
        if(length + 6 > ((Image)m_scratchImage.ro_ref).getWidth() << 1)
        {
            int dw = (length + 6) - (((Image)m_scratchImage.ro_ref).getWidth() << 1);
            KGraphics.drawRegion(m_scratchImage, ((Image)m_scratchImage.ro_ref).getWidth() - dw, 0, dw, height, 3, (x - 3) + ((Image)m_scratchImage.ro_ref).getWidth(), y);
            lastWidth = ((Image)m_scratchImage.ro_ref).getWidth();
        }
        // The right cap is drawn with transform 3 and aligned flush with the bar's right end.
        x += (length - lastWidth) + 3;
        if(b)
        {
            KGraphics.drawRegion(m_scratchImage_176, 0, 0, lastWidth, height, 3, x, y);
        } else
        {
            KGraphics.drawRegion(m_scratchImage, 0, 0, lastWidth, height, 3, x, y);
        }
        // Restores the full-screen clip, which leaves the bottom 8 px excluded.
        g.setClip(0, 0, KCanvas.m_width, KCanvas.m_height - 8);
    }

    /**
     * Highlights the target in the sentence. If b is set, the target is the last word of the span;
     * otherwise it is the part in parentheses. b2 also draws the text over the bar, and bDrawArrow
     * places the target icon above it. The 26 px offset is the sentence's left margin.
     */
    private void drawTarget(Graphics g, int y, char[] sentence, short start, short length, boolean b, boolean bDrawArrow, boolean b2)
    {
        int x = 0;
        int width = 0;
        if(b)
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
            if(b2)
            {
				if(HeapManager.getFontBufferSize() > 2)
                {
                    Utils.initTextRendering$55c32c91((KFont)m_FontWhite.ro_ref);
                }
                else
                {
                    Utils.initTextRendering$55c32c91((KFont)m_FontPreviousText.ro_ref);
                }
                int pipeIndex;
                // The last underscore of the word is shown as a space. The shared sentence buffer
                // is changed only for the drawText call and then restored.
                if((pipeIndex = Utils.charLastIndexOf(sentence, '_', (start + length) - 1, lastSpaceIndex)) != -1)
                {
                    sentence[pipeIndex] = 32;
                }
                KGraphics.drawText(sentence, lastSpaceIndex, (start + length) - lastSpaceIndex, x, y + 1);
				Utils.initTextRendering$55c32c91((KFont)m_FontNotePad.ro_ref);
                if(pipeIndex != -1)
                {
                    sentence[pipeIndex] = 95;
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
                        if(b2)
                        {
							if(HeapManager.getFontBufferSize() > 2)
                            {
                                Utils.initTextRendering$55c32c91((KFont)m_FontWhite.ro_ref);
                            }
                            else
                            {
                                Utils.initTextRendering$55c32c91((KFont)m_FontPreviousText.ro_ref);
                            }
                            if(mode == 2)
                            {
                                displayAnswerDefense(g, line, x, y + 1, width);
                            }
							Utils.initTextRendering$55c32c91((KFont)m_FontNotePad.ro_ref);
                        }
                    }
                    else if(mode == 2)
                    {
                        displayAnswerDefense(g, line, x, y + 1, width);
                        int resultLen;
                        String resultString;
                        int num2;
                        // The result message chosen depends on whether the defense succeeded. Its
                        // index is remembered in lastWrittenWord.
                        if(isDefenseSuccessful())
                        {
                            resultLen = 94;
                            resultString = Utils.getWordsFrom(94, fileBufferString);
                            Utils.lengthVirtual = resultString.length();
                            resultString.getChars(0, Utils.lengthVirtual, Utils.charBuffer, 0);
                            num2 = ((KFont)m_FontNotePad.ro_ref).textWidth(Utils.charBuffer, 0, Utils.lengthVirtual) + 1;
                        } else
                        {
                            resultLen = 89;
                            resultString = Utils.getWordsFrom(89, fileBufferString);
                            Utils.lengthVirtual = resultString.length();
                            resultString.getChars(0, Utils.lengthVirtual, Utils.charBuffer, 0);
                            num2 = ((KFont)m_FontNotePad.ro_ref).textWidth(Utils.charBuffer, 0, Utils.lengthVirtual) + 1;
                        }
                        // The result is drawn once per refresh cycle and guarded by bit 1 << 14.
                        // If the previous message had index 103 or 81, the extra regions 16 and
                        // 32768 are cleared first.
                        if(!isRefreshDone((byte) 1, 1 << 14))
                        {
                            if(lastWrittenWord == 103 || lastWrittenWord == 81)
                            {
                                drawNotePadRegion(KGraphics.getGraphics(), 16);
                                drawNotePadRegion(KGraphics.getGraphics(), 32768);
                            }
                            lastWrittenWord = resultLen;
                            drawNotePadRegion(KGraphics.getGraphics(), 16384);
                            int xpos = (KCanvas.m_width - num2) / 2;
                            // Drawn twice, one pixel apart, to make the text look bold.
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
                            // The selected key maps to a bank slot only if that many words exist;
                            // otherwise nothing is drawn.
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
                                // In tutorial mode a value of 2 is shown with the colour of value
                                // 1.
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
                        // Stored so that later passes know the arrow's centre and the width of the
                        // target word.
                        targetX = x + width / 2;
                        targetWordWidth = width;
                        drawAsset(g, (byte) 1, x + width / 2, 12, 0);
                    }
                }
            }
        }
        // The target icon is erased once by copying the backbuffer over it. bTargetDeleted stops
        // this from repeating.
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
            int neutral = lastDisplayX - ((Image)m_greenPaf.ro_ref).getWidth() / 2;
            if(neutral < 3)
            {
                neutral = 3;
            }
            if(neutral < x)
            {
                Utils.drawBackbufferRegion(g, neutral - 3, 24, x - neutral, 6, neutral - 3, 24);
            }
        }
    }
}
