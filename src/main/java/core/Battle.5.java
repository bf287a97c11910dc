package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import kernel.KCanvas;
import kernel.KFont;
import kernel.KGraphics;
import kernel.KRes;
import kernel.KResource;
import kernel.KUtils;

/**
 * This class manages all the battle between the ball and the person
 */
public final class Battle {
	private static byte m_state = -1;

	private byte   battleType     = 0;
	private byte   threshold      = 0;
	private byte   opponent       = 0;
	private byte   mode;
	private byte   line;
	private int    nLastLine;

	// State change determination
	private boolean changeLine = false;
	private boolean bTargetDeleted = false;

	private int     ballX;
	private int     ballY;
	private int		displayX;
	private int 	displayY;
	private int     lastDisplayX;
	private int    selectedX;
	private int selectedY;

	private byte	tapsSucceed;
	private byte tapsMem = 0;
	private int		score;
	private byte	word;
	private int		bonus;
	private int 	tmpBonus = 0;
	private short	wordSelected;
	private byte	wordStreak;
	private int pullback = 0;
	private boolean lastHitSucceed;
	private boolean displayAnswer;
	private boolean bRoundLoaded = true;
	private boolean bNoTap;
	private boolean bStatsDisplayed;
	private boolean bPullingBack;

	// misc
	public boolean bIntroDrawn     = false;
	private boolean bAnswerGiven;
	private boolean bStateTutorial;
	private boolean bStateResume;
	private boolean bRefreshedTopBattle = true;
	// statics
	public static  boolean bTutorialMode   = false;
	// the BB fold bool
	private static boolean tutorialFoldNotePad = false;

	private int currentPos; // current position measured in ticks
	private int	scrollPos;
	private long currentTime; // measured in milliseconds since round began
	private long startTime;
	private long displayDelayTime;
	private int currentTempo; // measured in milliseconds per sixteenth note
	private int     nPercentMax;
	private int     nPercent;
	private int nHoldSlidePercent;

	private byte currentColorSet = 0;

	private long holdEndTime;
	private long holdStartTime;
	private long holdBeginTime;
	private long holdFinishTime;
	private boolean holdButton;

	// rhythmic union
	private char[][] charLyrics = new char[4][100];
	private int m_lastKeyPressed;

	//fonts
	private KRes m_FontNotePad;
	private KRes m_FontIndicators;
	private KRes m_FontWhite; // Font save to apply to indicators when battle starts

	// Scrolling
	private int lineSwitchPercent;
	private long keySlidePercent;

	// Images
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
	private static KRes m_bubbleImage;
	private static KRes m_nextImage;
	private static KRes m_tutoNextImg;

	private KRes fileBufferString = null;

	private String display_waiting_time = "3";
	private long waiting_time_toggle = 0L;

	// Feedback sequences
	private boolean bFlashCardScrolled = false;
	private boolean bFlashCardDraw = false;

	private TextViewport tvpFlashCard;

	private boolean finishSlidingArrow = false;

	private boolean displaySplashHit = false;

	private boolean bRewriteLineAfterSplash = false;
	private int lastWrittenWord = 0;


	/**
	 * Renders one frame for the current battle state; each case either returns early, skipping the
	 * trailing indicator draw, or breaks so the indicators are redrawn with the indicator font.
	 */
	public final void frame()
	{
		Graphics g;

		// Stop frame from doing anything while in load screen
		g = KGraphics.getGraphics();
		// While the loading screen is up, only it is drawn, so no battle state logic runs until
		// loading ends.
		if (Utils.loadingIsActive())
		{
			Utils.loadingDraw(g);
			return;
		}

		boolean draw_header_text = true;

		switch (m_state)
			{
			// State 0 draws the intro once; bIntroDrawn guards it so later frames in this state do
			// nothing.
			case 0:
				if (!bIntroDrawn)
				{
					if (bTutorialMode)
					{
						mode = 1;
						Tutorial.instance.startTutorial$bfed7fe(g);
						reloadBattle(g);
						DrawSmallBBOnScreen();
						Utils.drawIndicatorBG(g);
						Utils.drawIndicators$bfed7fe(null);
					}
					bIntroDrawn = true;
					Game.loadInstrEnd = true;
				}
				return;
			case 1:
				Utils.drawIndicatorBG(g);
				Utils.drawIndicators$bfed7fe(null);
				return;
			// States 2 and 6 share the play drawing; state 6 differs by skipping the normal ball
			// draw and drawing the blinking countdown and bouncing ball instead.
			case 2:
			case 6:
				{
				// rhythmic union
				boolean initOKJoe = (m_ballImage != null);
				// Every image used below must already be loaded; if any is still null the whole
				// frame is skipped rather than drawing with a missing image.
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
					// These two images are loaded lazily on the first frame where all others are
					// ready, and only once, since each load is guarded by a null check.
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

				// A full refresh only repaints the back buffer, clipped 8 pixels short of the
				// bottom, and leaves the rest of the drawing for a later frame.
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
					DrawSmallBBOnScreen();
					drawCrowdMeter(g, score, bonus, threshold);
					Utils.drawIndicatorBG(g);
					Utils.drawIndicators$bfed7fe(null);
				}

				// draw poses
				drawUpdatedPoses(g);

				// Draw bubble.
				drawBubble(g);

				// draw the note pad only when needed
				if (!isRefreshDone((byte)0, Integer.MIN_VALUE))
				{
					drawNotePadRegion(g, Integer.MIN_VALUE);
					// In mode 2 outside the tutorial, this flag is left for the mode's own code to
					// set later; in the tutorial it depends on whether the note pad is folded.
					if ((mode != 2 && !bTutorialMode) || (bTutorialMode && tutorialFoldNotePad))
					{//mode 2 adjusts itself later
						refreshDone((byte)1, 64);
					}
					refreshDone((byte)0, Integer.MIN_VALUE);
				}

				// With the answer showing in mode 2, or on a non-zero line in mode 1, the header
				// text is suppressed and the answer is marked as given.
				if (displayAnswer && mode == 2
					|| mode == 1 && line != 0 && displayAnswer)
				{
					draw_header_text = false;
					bAnswerGiven = true;
				}

				if (m_state != 6)
				{
					// Range value for ball
					int newW = 10, w = 10;
					if ((ballX + 10) > Utils.BACK_BUFFER_WIDTH)
					{
						// re-calc
						newW = w - (ballX + w - Utils.BACK_BUFFER_WIDTH);
					}
					Utils.drawBackbufferRegion(g, ballX, ballY, newW, 10, ballX, ballY);
				}

				// This equality holds only on the frame where the delay was just set to one second
				// past now, so the splash area is cleared once when a new hit splash starts.
				if (lineSwitchPercent == 0 && displaySplashHit && displayDelayTime == (currentTime + 1000L) && !isRefreshDone((byte)0, 4096))
				{
					drawNotePadRegion(KGraphics.getGraphics(), 4096);
					refreshDone((byte)0, 4096);
					bRewriteLineAfterSplash = true;
				}

				// DRAW NOTE PAD
				writeLine$4e1616e9(g, line, scrollPos, draw_header_text);
				refreshDone((byte)1, 128);

				// The top-left 26x24 region is restored on alternate frames only while a line
				// switch is in progress, as the flag toggles each time.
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
									byte blockSucceed = getWordValue(line, wordSelected, false);

									// A word value of 2 is treated the same as 1, so both draw
									// asset 9 in the offense-line tutorial test.
									if (blockSucceed == 2)
										blockSucceed = 1;

									if (1 == blockSucceed)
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
								// tapsMem keeps the last count drawn, so the meter is redrawn only
								// when the successful tap count changes.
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
							// A miss during a mode 1 hold after the first line applies a fixed
							// pullback of 8; the pullback != 8 check stops it from being redrawn
							// every frame.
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
						displaySplashHit = false;
						if (!isRefreshDone((byte)0, 4096))
						{
							drawNotePadRegion(g, 4096);
							refreshDone((byte)0, 4096);
							bRewriteLineAfterSplash = true;
							writeLine$4e1616e9(g, line, scrollPos, true);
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
                // The next indicator sits flush right with its bottom at y = 165. The undraw below
                // passes the width as the height.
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
	            	// In mode 2 the next indicator is shown only when the next tap is fewer than 4
	            	// ticks away, and not during a line change.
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

					if (isLeaderLine() && holdStartTime == -1)
		            {
						//clean from last time
				    	eraseScrableWord(g);
		            }
					if (mode == 1 && line != 0 && m_state != 6)
					{
	                    writeWordsBank(g, line);
					}
					// During a hold on the leader line, the key arrow is drawn; it slides in
					// first, then shows the hold prompt, the bonus, or the miss.
					if (isLeaderLine() && holdStartTime != -1)
		            {
		            	int slideOffset = 0;
		            	int ARROW_BEAT = 120;

						// frame of the arrow for the key to hold
						int arrow_frame = getKeyValue(getBigKey());
				        // Key values 1, 2 and 3 map to arrow frames 5, 3 and 6; any other value is
				        // used as the frame unchanged.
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
						// A slide time that has passed is reset to 0, meaning the slide is over.
						if(keySlidePercent <= currentTime)
							keySlidePercent = 0;
                        if (keySlidePercent == 0 && finishSlidingArrow)
                        {
				        	if (holdFinishTime == -1)
							{
					        	//DRAWS THE ARROW
								if (!isRefreshDone((byte)2, 32))
								{
									drawNotePadRegion(g, 32768);
									drawAsset(g, (byte)5, (240 - ((Image)m_targetArrow.ro_ref).getWidth())/2, ARROW_BEAT, arrow_frame);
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
									// The hold bonus is shown with a +1 and kept between 0 and 25
									// per tap step; e.g. tapsSucceed 1 and nPercentMax 100 gives
									// 51, capped to 50.
									int hold = (tapsSucceed + 1) * (nPercentMax) * 25 / 100 + 1;

									if (hold < 0)
										hold = 0;
									if (hold > (25 * (tapsSucceed + 1)))
										hold = (25 * (tapsSucceed + 1));

									String strBonus;
									int drawstring;
									// If the bonus would pass the 100 cap, text 114 is shown in
									// place of the number.
									if(hold + tmpBonus > 100)
									{
										strBonus = Utils.getWordsFrom(114, fileBufferString);
										drawstring = 114;
									}
									else  {
										strBonus = "+" + hold + " " + Utils.getWordsFrom(107, fileBufferString);
										drawstring = 107;
										drawBonusOnly$11c44857(g, bonus);
									}
									strBonus.getChars(0, strBonus.length(), Utils.charBuffer, 0);
									int strWidth = ((KFont)m_FontNotePad.ro_ref).textWidth(Utils.charBuffer, 0,
											                                                       strBonus.length());
									if(lastWrittenWord != drawstring)
									{
										if (!isRefreshDone((byte)0, 32))
											drawNotePadRegion(g, 32);
										if (!isRefreshDone((byte)0, 16))
											drawNotePadRegion(g, 16);
										displayInstructionKey(strBonus, (KCanvas.m_width - strWidth) / 2);
										lastWrittenWord = drawstring;
									}

								}
								else{
									//rewrite the miss if it isn't drawn
									drawBonusOnly$11c44857(g, tmpBonus);
									// Refresh bits mark which note pad regions are current.
									// Clearing a region sets both sets of bits, so the miss is
									// redrawn only once.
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

										drawAsset(g, (byte)6, (240 - ((Image)m_targetArrow.ro_ref).getWidth())/2, ARROW_BEAT, arrow_frame);
										drawAsset(g, (byte)11, (240 - ((Image)m_XRed.ro_ref).getWidth())/2, ARROW_BEAT, arrow_frame);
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

							if(keySlidePercent <= currentTime)
							{
								slideOffset = 0;
								nHoldSlidePercent = 0;
								finishSlidingArrow = true;
							}
							else
							{
								// The slide lasts 250 ms; the percent left scales the offset from
								// centre. E.g. 125 ms left gives 50%, which puts the arrow half
								// the centring offset to the right.
								nHoldSlidePercent = (int)((keySlidePercent - currentTime) * 100L) / 250;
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
							drawAsset(g, (byte)5, ((240 - ((Image)m_targetArrow.ro_ref).getWidth())/2) + slideOffset, ARROW_BEAT, arrow_frame);
							refreshDone((byte)2, 32768);
				        }

				        if (holdFinishTime == -1)
				        {
						    if (holdButton)
						    {
						    	//Center the hold meter bar on the arrows
						    	selectedX = (240 - ((Image)m_targetArrow.ro_ref).getWidth())/2 - Math.abs(((Image)m_holdMeterImage.ro_ref).getWidth() - ((Image)m_targetArrow.ro_ref).getWidth())/2 + 2;
						    	selectedY = ARROW_BEAT - Math.abs(((Image)m_holdMeterImage.ro_ref).getHeight() - ((Image)m_targetArrow.ro_ref).getHeight())/2;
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
								drawBonusOnly$11c44857(g, bonus);
				        }
		            }
		            else if (mode == 1 && line != 0)
		            {
		            	finishSlidingArrow = false;
		            	if (holdEndTime < currentTime)
							nPercent = nPercentMax;

		            	// After a hold on a mode 1 line, half the hold percent is taken from
		            	// tmpBonus, up to 25 at most; e.g. 40% gives 20. The bonus never goes
		            	// below 0.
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
								drawBonusOnly$11c44857(g, bonus);
		            	}
						else if (holdFinishTime == currentTime && wordSelected == m_lastKeyPressed)
						{
					    	drawProgressCircle(g, selectedX, selectedY, nPercent, nPercentMax);
						}
						else {
							// Marks each of the four slots (256 << i) whose bit is set in set 3 by
							// also setting it in set 4.
							for(byte i = 0; i < 4; i++)
							{
								if (isRefreshDone((byte)3, (256 << i)))
									refreshDone((byte)4, (256 << i));
							}
						}
		            }// END else if

					// The pullback is drawn with the clip widened to the full screen, then the
					// saved clip is put back, so later clipped drawing is not affected.
					if (bPullingBack)
					{
						Utils.SaveClip();

						Utils.SetClip$29abebcb((short)0, (short)KCanvas.m_width, (short)KCanvas.m_height);

                        drawCrowdMeter(g, score - pullback, bonus, threshold);

						bPullingBack = false;

						Utils.RestoreClip();
					}
					if(m_state == 6)
					{
						int greenbox_x = KCanvas.m_width/2;

						display_waiting_time.getChars(0, display_waiting_time.length(), Utils.charBuffer, 0);
						// blink the waiting time once per tempo
						if ((System.currentTimeMillis() - waiting_time_toggle) > currentTempo)
						{
							g.setColor(0xFF0000);
							g.fillRect(greenbox_x - 2, 123, KGraphics.textWidth(Utils.charBuffer, 0, 1) + 4, KGraphics.textHeight());
							waiting_time_toggle = System.currentTimeMillis();
						}
						else {
							// Undraw it
                            Utils.drawBackbufferRegion(g, greenbox_x - 2, 123, KGraphics.textWidth(Utils.charBuffer, 0, 1) + 4, KGraphics.textHeight(), greenbox_x - 2, 123);
						}

						KGraphics.drawText(Utils.charBuffer, 0, display_waiting_time.length(), greenbox_x, 123);

                        int newX, newY;
                        {
							long currentLocation = getBallJump$799aa41f(charLyrics[line], currentTempo,
                                currentTime, 0, 0, currentPos,
	                                9, false);

                            int elapsed = (int)(System.currentTimeMillis() - waiting_time_toggle);
                            int bounce;
                            // Bounce rises from 0 to 100 over the first half of a tempo and falls
                            // back after, lifting the ball up to 10 pixels from y = 9.
                            if (elapsed >= currentTempo / 2)
                                bounce = 200 - (elapsed * 200 / currentTempo);
                            else
                                bounce = elapsed * 200 / currentTempo;

                            newY = 9 - (bounce * 10 / 100);

                            // The ball's x is taken from the bits above the low 16 of the packed
                            // jump value, then shifted by +26 and -5.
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
						Utils.drawIndicators$bfed7fe(null);
						refreshDone((byte)1, 1048576);
					}
					// The line switch progress is updated last, after drawing, and the current
					// line is saved for the next frame.
					updateLineSwitchPercent(currentTime, line, currentTempo, currentPos);
                    nLastLine = line;
				return;
				}
			// State 3 repaints everything once, then goes back to state 2, or in the tutorial
			// marks a resume instead.
			case 3:
				drawNotePadRegion(g, Integer.MIN_VALUE);

                if (bTutorialMode)
                {
                    g.setClip(0, 0, KCanvas.m_width, KCanvas.m_height);
                    Utils.drawIndicatorBG(g);
                    Utils.drawIndicators$bfed7fe(null);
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
					Utils.drawIndicators$bfed7fe(null);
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
					// Restarting a tutorial round resets timing to the current tick and clears all
					// hold markers to -1, which means no hold is active.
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
						Utils.drawIndicators$bfed7fe((KFont)m_FontIndicators.ro_ref);
					}
				}
				// Coming back from an interrupt, the next tutorial step and the battle are
				// reloaded and fully redrawn.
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
					Utils.drawIndicators$bfed7fe(null);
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
					Utils.drawIndicators$bfed7fe((KFont)m_FontNotePad.ro_ref);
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

                // The indicator font is fetched here if it was not loaded yet, because the
                // indicator draw after the switch reads it.
                if(m_FontIndicators == null)
                	m_FontIndicators = (KRes) HeapManager.instance.get("fontCutScene.fpak", 16777215, false);
				break;

			default:
				return;
			}// END FRAME SWITCH

		Utils.drawIndicators$bfed7fe((KFont)m_FontIndicators.ro_ref);
	}

}
