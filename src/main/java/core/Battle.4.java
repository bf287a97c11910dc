package core;

import animation.AnimInstance;

import kernel.KCanvas;
import kernel.KFont;
import kernel.KGraphics;
import kernel.KMath;
import kernel.KRes;
import kernel.KResource;
import kernel.KUtils;

/**
 * Rhythm battle driven once per frame by move(); m_state is static, so every Battle instance
 * shares one screen state, and each case reads and consumes KCanvas.m_keyPressed itself.
 */
public final class Battle
{
  private static byte m_state = -1;
  private boolean m_battleRunning;
  public static  boolean  loadTutoPartEnable = false;

  private byte battleTakeID = 0;
  private byte battleType = 0;
  private byte coop1stWordPercent = 20;
  private byte coop2ndWordPercent = 40;

  private byte mode          ;
  private byte para          ;
  private byte line          ;

  private boolean lineScoreDisplayed = false;
  private int ballX,ballY;
  private int displayX,displayY;
  private byte    tapsSucceed;
  private byte    accuracy;
  private byte     word;
  private int     bonus;
  private int     tmpBonus = 0;
  private short   wordSelected;
  private byte    wordStreak;
  private int     pullback = 0;

  private boolean lastHitSucceed;
  private boolean displayAnswer;
  private boolean bRoundLoaded = true;
  private boolean bNoTap;
  private boolean bPullingBack;
  public  boolean bIntroDrawn = false;
  private boolean bInitialized;
  private boolean bAnswerGiven;
  private boolean bStateTutorial;
  private boolean bStateResume;
  public static boolean bFiveActivated = true;
  public static boolean bTutorialMode = false;
  private static boolean tutorialFoldNotePad = false;

  private int currentPos;
  private int scrollPos;

  private long currentTime;
  private long startTime;
  private long loopLapseTime;
  private long displayDelayTime;
  private int  currentTempo;

  private int nPercentMax;
  private int nPercent;
  private long holdEndTime,holdStartTime;
  private long holdBeginTime,holdFinishTime;
  private boolean holdButton;
  private int leftTarget,rightTarget;

  private char[][] charBeats = new char[4][100];
  private short[] charBeatsLength = new short[4];

  private int m_lastKeyPressed;
  private short[] keys = {2,8,4,16};
  private static byte         COLOR_FLASH_TARGET = 1;
  private static int[]        m_ColorsSettings = {0x0239BA,0x585858};
  private int[][] m_LinesDisplayArray = new int[4][];
  private KRes m_FontNotePad;
  private KRes m_FontIndicators;
  private long keySlidePercent;
  private static KRes m_tutoNextImg;

  private AnimInstance[] battlePose;
  private short[][] characters = new short[2][];

  private byte characterCounter = 0;
  private String display_waiting_time = "3";

  private long waitingTime    = 0L;
  private String strFlashCard;
  private boolean bFlashCardLoaded = false;
  private boolean bFlashCardScrolled = false;
  private boolean bFlashCardDraw = false;
  private TextViewport tvpFlashCard;
  private boolean isInFlashCard = false,
                  isInGoal = false;
  private boolean startNow = false;

  private int keyBeingHold          = 0;


  /**
   * Advances the battle by one frame and returns true only when the battle is finished or a
   * non-tutorial tutorial step ends; a false return can also mean loading was cut short by
   * loadingRefresh.
   */
  public final boolean move()
  {
    boolean bDone = false;

    // Round time is measured from startTime; startNow re-bases the clock to this frame.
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
        // A full redraw request sends the intro through state 8, which returns here once
        // bIntroDrawn is set.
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
          if(!bTutorialMode)
          {
            // Each pose is built once and then let go, which loads its frames while the loading
            // bar moves forward by 5 per character.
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

          // Loading stops if the game is no longer running or action 97 is raised; the clear-key
          // flags are reset and bInitialized stays false, so loading runs again next time.
          if (KCanvas.m_actionCode == 97 || !KCanvas.s_gameIsRunning)
          {
            Utils.clearKeyEnabled();
            return (false);
          }

          bInitialized = true;
          bIntroDrawn = false;
          break;
        }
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
        if((KCanvas.m_keyPressed == 64 &&
        Utils.refresh != Utils.REFRESH_NEEDED_FULL)||( loadTutoPartEnable &&
        Tutorial.instance!=null))
        {
        	// Tutorial.instance is read only when the key code is not 64; the condition above
        	// ensures it is non-null only through loadTutoPartEnable.
        	if(KCanvas.m_keyPressed == 64 || Tutorial.instance.bActionNext)
        	{
        		bRoundLoaded       = false;
        		KCanvas.m_keyPressed         = 0;
        		characterCounter   = (byte)(characters[0].length-1);
        		if(!bTutorialMode)
        		{
        			// Takes 2, 7 and 19 show the flash card before the goal, except in extra mode.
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
          if(!bFlashCardLoaded)
          {
        	  // The viewport is built only once per screen; bFlashCardLoaded is never reset here,
        	  // so the goal screen reuses the viewport the flash card made.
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
        		int l = strFlashCard.indexOf("\n");
        		if(l>0)
        		{
        			tvpFlashCard.m_boldOffset = 0;
        			tvpFlashCard.m_boldLenght = l;
        		}
        	  }

              bFlashCardScrolled = true;
              bFlashCardDraw = true;

              bFlashCardLoaded = true;
          }
          else if(KCanvas.m_keyPressed ==  64)
          {
        	  // The first press scrolls the text down if there is more to show; the next press
        	  // leaves the screen.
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
            		  // The next-page image is released when moving from the card to the goal, so
            		  // it must be loaded again before it is drawn.
            		  m_tutoNextImg = KResource.releaseRes(m_tutoNextImg.ro_hHandle);
            	  }
        		  else
        		  {
        			  tvpFlashCard=null;
        			  Utils.initTextRendering(( KFont ) m_FontNotePad.ro_ref);
                      waitingTime=System.currentTimeMillis();
                      refreshClearBits();
                      isInGoal= false;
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
        if(!Tutorial.instance.bHoldBattle && KCanvas.m_keyPressed == 64)
        {
        	  // For tutors 61, 5, 22 and 42 the first press only clears bFiveActivated; later
        	  // presses do nothing until it is set again.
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
    					// When the tutorial has already started, line is moved back by one, so the
    					// step repeats the current line.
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
        	// Even paragraphs are defence (mode 2) and odd ones offence (mode 1).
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
        if(KCanvas.m_actionCode != 0 ||KCanvas.m_keyPressed != 0)
        {
          KCanvas.m_keyPressed         = 0;
          KCanvas.m_actionCode         = 0;
        }

        refreshClearBits();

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
	        // The countdown lasts three beats: with tempo 500 it shows 3, 2, 1 over 1500 ms and
	        // then starts the round.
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

          if ( Utils.refresh == Utils.REFRESH_NEEDED_FULL )
          {
            if ( bAnswerGiven )
            {

            	lineScoreDisplayed = false;
              refreshScore();
              flushBattlePoses();

              // Once the last line of the last paragraph has been answered, the battle moves to
              // the cleared screen.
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
        byte lineIndex = line;
        int  tempo        = currentTempo;
        // Beat index and the offset inside the beat: with a tempo of 500 ms and 7300 ms elapsed,
        // beat is 14 and tim is 300.
        int beat       = (int)(time / tempo);
        int tim        = (int)(time % tempo);

        // A line spans 16 beats; any later beat wraps back into the same line instead of indexing
        // past it.
        if(beat>=16)
        {
          beat  %= 16;
        }
        // Beats are counted from 1 so the loop below advances to the next marker beat-1 times,
        // leaving the first '*' for beat 1.
        beat+=1;

        int i              = 0;
        int nSpacePlace       = Utils.charIndexOf(charBeats[lineIndex],'*',0,charBeatsLength[lineIndex]);
        int nSpecialCharPlace;
        // Each pass steps to the next beat marker, which is the earlier of the next '*' and the
        // next '~'; when no '*' remains but a '~' does, the '~' is taken so the ball can still
        // move.
        while(++i < beat)
        {
          nSpecialCharPlace = Utils.charIndexOf(charBeats[lineIndex],'~',nSpacePlace + 1,charBeatsLength[lineIndex] - nSpacePlace - 1);
          nSpacePlace       = Utils.charIndexOf(charBeats[lineIndex],'*',nSpacePlace + 1,charBeatsLength[lineIndex] - nSpacePlace - 1);
          
          if(((nSpecialCharPlace < nSpacePlace) && (nSpecialCharPlace != -1)) || ((nSpacePlace == -1) && (nSpecialCharPlace != -1)))
          {
        	  nSpacePlace = nSpecialCharPlace;
          }
        }

        boolean hold = false;
        // Landing on a '~' marks the second half of a held beat; stepping back one char keeps the
        // interpolation anchored before the hold mark.
        if( charBeats[lineIndex][nSpacePlace] == '~')
        {
          nSpacePlace--;
          hold      =   true;
        }

        // When no later '*' exists the segment has zero length, so the ball stays on its current
        // char until the line ends.
        i = Utils.charIndexOf(charBeats[lineIndex],'*',nSpacePlace + 1,charBeatsLength[lineIndex] - nSpacePlace - 1);
        if (i == -1)
        {
          nSpecialCharPlace = nSpacePlace;
        }
        else
        {
          nSpecialCharPlace = i;
        }

        i = Utils.charIndexOf(charBeats[lineIndex],'~',nSpacePlace,charBeatsLength[lineIndex] - nSpacePlace);
        // A '~' inside the current segment makes the ball cover it over two beats, moving at half
        // speed.
        boolean bBallHold = (i != -1) && (i < nSpecialCharPlace);
        if(bBallHold)
        {
          // Half-speed interpolation: for a segment of 6 chars, tim 250 and tempo 500, the ball
          // moves 6*12500/50000 = 1 char past nSpacePlace.
          currentPos = (int)((nSpecialCharPlace-nSpacePlace) * (tim * 50)/(tempo *100)) + nSpacePlace;
              if(hold)
              {
                // In the second half of a hold the ball starts halfway along, so for 6 chars it
                // adds 3.
                currentPos += (int)((nSpecialCharPlace - nSpacePlace) * 50)/100;
              }
        }
        else
        {
          // Normal speed: for 6 chars, tim 250 and tempo 500, the ball sits 3 chars past
          // nSpacePlace.
          currentPos = (int)((nSpecialCharPlace-nSpacePlace) * tim / tempo) + nSpacePlace;
        }

        m_lastKeyPressed = KCanvas.m_keyPressed;

        int lastScrollPos = scrollPos;
        i             = currentPos;
        // The display array holds the entry count at index 0, then pairs whose second value is the
        // char position where that display row ends; scrollPos climbs by 2 for each row boundary
        // the ball has passed.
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
              // Setting count to the limit ends the scan at the first row boundary the ball has
              // not reached.
              count=array[0];
            }
          }
         // pulsing color of the flashing target
         int r = (int)(currentTime * 270)/1000%360;
         int r2 = (int)(currentTime * 270)/1000%360;
         i = KMath.cos(r);
         // KMath.cos evidently returns a 2^14-scaled value: cos of 0 gives 16384, so
         // (100*16384)>>14 is 100, and (100+100)>>1 is 100; cos of 180 gives 0. nLight therefore
         // swings between 0 and 100.
         int nLight = (100 * i)>>14;
         nLight     = (nLight + 100)>>1;

         i = KMath.cos(r2);
         nLight     += (((100 * i)>>14) + 100)>>1;
         nLight     >>= 1;

         // The base offsets keep the colour away from black; at peak brightness the channels come
         // to 102, 153 and 221, so the 255 clamps never take effect with these constants.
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

         // The colour is packed as 0xRRGGBB into the shared static table, so the flash colour is
         // the same for every Battle.
         m_ColorsSettings[COLOR_FLASH_TARGET] = (nLight<<16) + (nBlue<<8) + nYellow;

         // A change of row forces any pending score display to be dropped so it is not drawn on
         // the new row.
         if (lastScrollPos != scrollPos)
         {
           displayDelayTime = -1;
         }

         // The end of the line's time budget closes the round; currentTime -1 marks that the round
         // has finished.
         if ( loopLapseTime <= currentTime )
         {
           currentTime = -1;

           // A key still held when the line ends without a displayed score counts as a miss.
           if ( (KCanvas.m_keyPressed != 0) && (!lineScoreDisplayed) )
           {
             accuracy = 0;
             lastHitSucceed = false;
           }

           lineScoreDisplayed = false;

           if(bTutorialMode)
           {
        	   if( Tutorial.instance.isTestingOffenseLine() ||  Tutorial.instance.isTestingLeaderLine2())
        	    {
        		   // Offence tutorial: no accuracy fails with a retry; a word worth 3 succeeds;
        		   // any other word fails without retry.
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

             // Stop is issued twice and the player dropped before gc, so the old song's memory is
             // freed before loadSong allocates the next one.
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

             // When a clear-key request is pending the frame stops here and returns false at once.
             if(Utils.clearKeyIsEnable())
             {
               return (false);
             }
           }
           break;
         }

         // A battle that has stopped running jumps straight to the cleared screen and mutes the
         // song.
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
              // Line 0 in offence mode first plays taps; once no tap is left after the ball, or
              // taps are disabled, the line switches to the word-hold phase.
              if ( (-1 == getNextTap(currentPos)) || bNoTap)
              {
                if(bTutorialMode)
                {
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

                // The hold window opens 250 ms after the second beat, so the first two beats
                // belong to the taps.
                if ((holdStartTime == -1) && (currentTime >= 2*currentTempo) )
                {
                  holdStartTime = currentTime + 250;
                  keySlidePercent    = currentTime + 250;
                }

                if ((KCanvas.m_keyPressed != 0) && (holdBeginTime == -1) && (currentTime >= 2 * currentTempo) )
                {
                  nLight = getBigKey();
                  holdButton = checkKeyValue(KCanvas.m_keyPressed,nLight);

                  if (holdButton)
                  {
                    holdBeginTime = currentTime;
                    keyBeingHold = KCanvas.m_keyPressed;
                  }

                  // nPercentMax is the hold left when the key went down: with a window of 250 to
                  // 1250 and a press at 450, it is 100-20 = 80. The formula divides by
                  // holdEndTime-holdStartTime, so the two must differ.
                  nPercentMax = 100 - (int)((100 * (holdBeginTime - holdStartTime))/(holdEndTime - holdStartTime));

                  if (nPercentMax > 100)
                  {
                    nPercentMax = 100;
                  }
                }
                else if ((holdBeginTime != -1) && ((KCanvas.m_keyPressed == 0) || (KCanvas.m_keyPressed != keyBeingHold)) && (holdFinishTime == -1) && (currentTime >= 2*currentTempo))
                {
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
                  nPercent = (int)((100 * (currentTime - holdStartTime)) / (holdEndTime - holdStartTime));
                  // nPercent counts from the moment of the press, so it begins near 0 however late
                  // the press came.
                  nPercent -= (100 - nPercentMax);
                }
              }
              else
              {
                // Taps inside the first tenth of a beat are ignored, which keeps a key held over
                // from the previous beat from scoring again.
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
              // Word lines measure progress against holdEndTime; the hold window opens at 15% of
              // that time.
              int percent = (int)(100 * currentTime / holdEndTime);

              if(percent >= 15)
              {
                if(holdStartTime == -1)
                {
                  holdStartTime = currentTime;
                }
              }

              // pullback only grows, in steps up to 8, so the pull-back animation never reverses
              // within a line.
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

                boolean bLocked = true;

                if (battleType == 1)
                {
                  // Type 1: on streak 2 any word worth 1 frees the key; on streak 1 only the first
                  // word worth 1, checked in the order 2, 8, 4, 16, frees it.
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
                    // Coop: past 20% of the window one earlier word may be freed, past 40% two
                    // may; keyCounter counts the words worth 1 that come before the pressed key in
                    // keys order.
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

                    // The loop stops on the pressed key, and the check above only allows the four
                    // arrow codes, so i always stays within keys.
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
            	  if(!holdButton)
                  {
                    wordSelected       = KCanvas.m_keyPressed;
                    m_lastKeyPressed   = KCanvas.m_keyPressed;
                  }
                holdButton          = true;
                keyBeingHold        = KCanvas.m_keyPressed;

                // A press made before 15% is kept as holdBeginTime 0, and its real start is taken
                // later once the window opens.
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
                holdFinishTime = currentTime;
                keyBeingHold = 0;

                // Releasing inside the target scores the word: worth 3 gives word 8, worth 2 gives
                // word 6, anything less is a miss.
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

                  // isOnTarget is called here only for what it does; its result is not used.
                  isOnTarget(currentPos,line);

                  holdButton          = false;
                  displayDelayTime    = 1000 + currentTime;
                  displayX            = ballX;
                  displayY            = ballY;
                }
                else
                {
                  // Releasing outside the target resets the hold so the player can try again in
                  // the same line and brings back the previous bonus.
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
           // Defence taps use a smaller dead zone, the first 1/25 of each beat, and keys pressed
           // off a tap are cleared so they never carry into the next frame.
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

        // Pose updates run at the end of every frame the round plays; frames ended early by the
        // breaks above skip them.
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
        if ( Utils.refresh == Utils.REFRESH_NEEDED_FULL )
        {
          // setState is called on the current state only to restart its drawing after a full
          // refresh.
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
}
