/*
 * Runs a battle tutorial as a state machine over numbered stages, loading each stage's text from a
 * resource table into a TextViewport and drawing it in a framed box with arrows, assets and
 * indicators. loadNext moves to the next stage when bReadyToLoadNext is set and otherwise watches
 * key input; drawNext paints the current page, scrolls it, and sets bReadyToLoadNext once the last
 * page has been shown. Practice stages take two calls: the first releases the battle and raises a
 * testing flag, and the second branches on the result recorded through setEventSuccessful or
 * setEventUnsuccessful. drawArrow records where it drew so that flashArrow can blink the arrow,
 * and releaseInstance frees the resources of the shared static instance.
 */
package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import kernel.KCanvas;
import kernel.KFont;
import kernel.KGraphics;
import kernel.KRes;
import kernel.KResource;
import kernel.KUtils;

public final class Tutorial
   {
   //Variable for drawing text//
   private static int s_nTextWidth=197;
   private static int s_nTextPosX=21;
   /**
    * loadNext sets this to 165 at stages 38/39 and back to 104 at stage 0, at stage 42 on success,
    * and at stages 58/59. Because it is static, a relaunched tutorial starts from whatever value
    * it was left at.
    */
   private static int s_nTextPosY=104;
   /**
    * Set in the constructor to 104 plus the height of the next-page image; for example, a 12 px
    * image gives a height of 116.
    */
   private static int s_nTextHeight;
   /**
    * releaseInstance reads its resources without a null check, so it needs this to be set.
    */
   public static Tutorial instance;
   /**
    * Set by loadNext when action code -6 arrives while the stage is 99.
    */
   public static boolean bRelaunchTutorial=false;
   
   /**
    * In stages 5, 22, 42 and 61 this flips on each call. When it is true, the call releases the
    * battle and starts a test; when it is false, the call reads the result and sets it back to
    * true.
    */
   public boolean bHoldBattle=true;
   public boolean bReadyToLoadNext=false;
   public boolean bDrawNext=false;
   public boolean bReload=false;
   public boolean bRefresh=false;
   public boolean bTutorialStarted=false;
   public boolean bDrawIndicator=false;
   public boolean bGenerateKeys=false;   
   public byte line=0;
   public byte para=1;
   /**
    * Current stage number; the switch in loadNext maps it to the stage that follows, and drawNext
    * picks its overlay from it.
    */
   private byte tutor=0;
   
   /**
    * Replaced by every loadText call and read by startTutorial and drawNext, so text must be
    * loaded before either of them draws.
    */
   private static TextViewport m_text;   
   private KRes m_txtFile ,m_arrow,m_next ; 
   private int arrowWidth,arrowHeight;
   /**
    * Position, transform and remaining blink count of the arrow drawn last; drawArrow writes them
    * and flashArrow uses them.
    */
   private int _lastX,_lastY,_lastTransform,_flashCount;
   private long _currentTime;
   
   private boolean bTestLeaderLine1=false,bTestLeaderLine2=false,bTestOffenseLine=false,bTestDefenseLine=false;
   private boolean bFlashArrow=false;
   
   public boolean bActionNext=false;
   private boolean bEventSucceeded=false;
   /**
    * 0 or 1 from setEventUnsuccessful and 2 from setEventSuccessful; only the failure branch of
    * stage 42 reads it, to choose between two texts.
    */
   private byte bEventState=0;
   
   public boolean bFromInterrupt=false;
   
   
   /**
    * Loads the text table, the arrow image and the next-page image, then caches the arrow size and
    * derives the text box height from the next-page image.
    */
   public Tutorial()
   {

	      this.tutor=0;
          KUtils.updateElapsedMS();

	if (m_txtFile== null)
	 m_txtFile= KResource.load((short)10241,11);
	     
	KUtils.updateElapsedMS();
		
	if (m_arrow== null)
	 m_arrow = KResource.load((short)12290,1);
          
	KUtils.updateElapsedMS();
		
	if (m_next== null)
	 m_next = KResource.load((short)10240,1);
      
	arrowWidth=((Image)m_arrow.ro_ref).getWidth();
        arrowHeight=((Image)m_arrow.ro_ref).getHeight();
        s_nTextHeight=104+((Image)m_next.ro_ref).getHeight();

   }
      
   /**
    * Releases the three resources through their handles, stores each result back, drops the text
    * viewport and the instance, and turns off tutorial mode in Battle.
    */
   public static void releaseInstance()
       {
      m_text=null;
     
      instance.m_txtFile= KResource.releaseRes(instance.m_txtFile.ro_hHandle);
      instance.m_arrow= KResource.releaseRes(instance.m_arrow.ro_hHandle);
      instance.m_next= KResource.releaseRes(instance.m_next.ro_hHandle);
      instance = null;
      
      //Set battle mode in none tutorial//
      Battle.bTutorialMode = false;

     
       }
   
   
   public static boolean isActive()
   {
    return (instance==null)?false:true;
   }
   /**
    * Redraws the current box and text without scrolling. Zeroing _flashCount stops any arrow
    * blink, and setting bReadyToLoadNext lets the next loadNext call advance.
    */
   public final void startTutorial(Graphics g)
   {
        bGenerateKeys=true;
	if (bDrawNext)
	{
        drawFlashBox(g,s_nTextPosX,s_nTextPosY,s_nTextWidth,s_nTextHeight);
	m_text.draw();
        _flashCount=0;
	bReadyToLoadNext=true;
	}
   }
   
   /**
    * The clip is widened by 3 px on each side so the shadow and the outer border fit. The first
    * fill is offset 3 px left and down to form a shadow, the body is drawn over it, and two black
    * outlines follow. For example, the box at 21,104 sized 197x116 clips to 18,101,203x122.
    */
   public static void drawFlashBox(Graphics g,int nx,int ny,int nw,int nh)
   {
      g.setClip(nx - 3, ny - 3, nw + 6, nh + 6);
            
      g.setColor(0x892321);
      g.fillRect(nx - 3, ny + 3, nw + 1, nh + 1);

      g.setColor(0xE8A7A5);
      g.fillRect(nx, ny, nw, nh);
      
      g.setColor(0);
      g.drawRect(nx, ny, nw, nh);
      g.drawRect(nx - 1, ny - 1, nw + 2, nh + 2);  
   }
  
   
  
   
   /**
    * Advances only when bReadyToLoadNext is set. Otherwise key 64 asks for a redraw, and action
    * code -6 at stage 99 asks for a relaunch.
    */
   public final void loadNext(KFont kf)
   {
       if (bReadyToLoadNext)
          {
	   int textId=0;
           boolean b_exit=false;
     
           // Every advance assumes a next marker will be shown; the stages that wait for play
           // clear this flag again.
           bActionNext=true;
	   switch (this.tutor)
	   {
	    case 0:
              // Puts the box back at the top, in case the static Y still holds 165 from stages
              // 38–42 of an earlier run.
              s_nTextPosY=104;
	    this.tutor=1;
            textId=24;
            this.loadText(kf, textId,s_nTextPosX,s_nTextPosY,s_nTextWidth,s_nTextHeight);
            bDrawNext=true;                       
	    break;
	    case 1:
	    this.tutor=2;
	    textId=53;
            this.loadText(kf, textId,s_nTextPosX,s_nTextPosY,s_nTextWidth,s_nTextHeight);
            bDrawIndicator=true;
	    break;
	    case 2:
	    this.tutor=3;
	    textId=93;
            this.loadText(kf, textId,s_nTextPosX,s_nTextPosY,s_nTextWidth,s_nTextHeight);
            bRefresh=true;
	    break;
	    case 3:
	    this.tutor=4;
	    textId=117;
            this.loadText(kf, textId,s_nTextPosX,s_nTextPosY,s_nTextWidth,s_nTextHeight);
    	    break;
	    case 4:
	    this.tutor=5;
	    textId=144;
            this.loadText(kf, textId,s_nTextPosX,s_nTextPosY,s_nTextWidth,s_nTextHeight);
            line=0;
            para=1;
            bActionNext=false;
            Battle.loadTutoPartEnable=true;
	    break;
	    // First call: release the battle and start the leader line test. The next call takes the
	    // branch below.
	    case 5:
	    Battle.bFiveActivated = true;
            if (bHoldBattle)
	    {
            bHoldBattle=false;
            bTestLeaderLine1=true;
	    bFlashArrow=false;
            _flashCount=0;
	    break;
	    }
            bHoldBattle=true;            
            
	    // Success jumps to 18. Failure shows text at 15, and stage 15 returns to 5, so the test
	    // repeats until it succeeds.
	    if (bEventSucceeded)
	    {
            this.tutor=18;
	    textId=180;
	    this.loadText(kf,textId,s_nTextPosX,s_nTextPosY,s_nTextWidth,s_nTextHeight);
            line=0;
            para=3;
            }
	    else
	    {
            this.tutor=15;
	    textId=152;
	    this.loadText(kf,textId,s_nTextPosX,s_nTextPosY,s_nTextWidth,s_nTextHeight);
            setReload();
            }   
            bDrawNext=true; 
            bTestLeaderLine1=false;
	    bTutorialStarted=true;
	    break;
            
	    // Goes back to stage 5 without loading new text, so the failure message stays on screen
	    // until the retry.
	    case 15:
            this.tutor=5;
            bDrawNext=true;
            bActionNext=true;
	    break;         
            
	    case 18:
	    case 19:
	    this.tutor=20;
            bGenerateKeys=true;
            bRefresh=true;
	    textId=214;
            this.loadText(kf, textId,s_nTextPosX,s_nTextPosY,s_nTextWidth,s_nTextHeight);
  	    break;
	    case 20:
	    this.tutor=21;
	    textId=257;
            this.loadText(kf, textId,s_nTextPosX,s_nTextPosY,s_nTextWidth,s_nTextHeight);
  	    break;
	    case 21:
	    this.tutor=22;
            textId=352;
            this.loadText(kf,textId,s_nTextPosX,s_nTextPosY,s_nTextWidth,s_nTextHeight);
            bTutorialStarted=false;
            bActionNext=false;
            break;
	    // Same two-call pattern as stage 5 for the second leader line test; failure goes through
	    // 35 back to 22.
	    case 22:
	    Battle.bFiveActivated = true;            
            if (bHoldBattle)
	    {
	    bHoldBattle=false;
	    bTestLeaderLine2=true;
	    bFlashArrow=false;
            _flashCount=0;
	    break;
	    }
            bHoldBattle=true;
            
	    if (bEventSucceeded)
	    {
            this.tutor=23; 
            textId=431;
            this.loadText(kf, textId,s_nTextPosX,s_nTextPosY,s_nTextWidth,s_nTextHeight);
            }  
	    else
	    {
            this.tutor=35;
            textId=360;
	    this.loadText(kf, textId, s_nTextPosX, s_nTextPosY, s_nTextWidth, s_nTextHeight);
            setReload();
            }
	    bTestLeaderLine2=false;
            bDrawNext=true;
	    break;
            
	    case 23: 
            this.tutor=38;
            textId=462;
            this.loadText(kf, textId,s_nTextPosX,s_nTextPosY,s_nTextWidth,s_nTextHeight);
	    bTutorialStarted=true; 
	    break;
            
	    case 35:
	    this.tutor=22;
            bDrawNext=true;
            bActionNext=true;
	    break;         
            
	    case 38:
	    case 39:
            // Moves the box down to Y 165 for stages 38–42, while the arrow points at the play
            // area.
            s_nTextPosY=165;
            this.tutor=40;
	    textId=491;
            this.loadText(kf, textId, s_nTextPosX, s_nTextPosY, s_nTextWidth, s_nTextHeight);
            bTutorialStarted=true;
            this.line=1;
            setReload();
            bRefresh=true;
            _flashCount=0;
	    break;
            case 40:
	    this.tutor=41;
	    textId=545;
            this.loadText(kf, textId,s_nTextPosX,s_nTextPosY,s_nTextWidth,s_nTextHeight);
	    bTutorialStarted=false; 
            bRefresh=true;
	    break;
            case 41:
            this.tutor=42;
            textId=576;
            this.loadText(kf,textId,s_nTextPosX,s_nTextPosY,s_nTextWidth,s_nTextHeight);
            bRefresh=true;
            bActionNext=false;
            break;
            

	    // Offense line test. On failure, bEventState 0 leads to stage 55 and 1 leads to 56, and
	    // both of those return to 42.
	    case 42:
	    Battle.bFiveActivated = true;
            
            if (bHoldBattle)
	    {
  	    bHoldBattle=false;
            bTestOffenseLine=true;
	    bFlashArrow=false;
            _flashCount=0;
	    line=0;
	    break;
	    }
            bHoldBattle=true;
            

	    if (bEventSucceeded)
	    {
            // Success restores the upper box position that stage 38 had moved down.
            s_nTextPosY=104;
            this.tutor=43;
	    textId=703;
            this.loadText(kf, textId,s_nTextPosX,s_nTextPosY,s_nTextWidth,s_nTextHeight);
            }  
	    else
	    {  
            if(bEventState==0)
	    {
	    this.tutor=55;
	    textId=597;
            this.loadText(kf, textId,s_nTextPosX,s_nTextPosY,s_nTextWidth,s_nTextHeight);
            }
	    else
            if (bEventState==1)
	    {
            this.tutor=56;
            textId=632;
            this.loadText(kf, textId,s_nTextPosX,s_nTextPosY,s_nTextWidth,s_nTextHeight);
            }
            setReload();
            }
            bDrawNext=true;  
            bTestOffenseLine=false;            
            bTutorialStarted=true;
	    break;
            
	    case 43:
            this.tutor=58;
            textId=728;
	    this.loadText(kf, textId, s_nTextPosX, s_nTextPosY, s_nTextWidth, s_nTextHeight);
	    setReload();
            bActionNext=false;
	    break;
            
	    case 55:
	    case 56:
	    this.tutor=42;
            bDrawNext=true;
            bActionNext=true;
	    break;            
		        
	    case 58:
	    case 59:
            s_nTextPosY=104;
            this.tutor=60;
	    textId=768;
            this.loadText(kf,textId, s_nTextPosX, s_nTextPosY, s_nTextWidth, s_nTextHeight);
            line=0;
            para=4;
            bTutorialStarted=false; 
            bRefresh=true;
            _flashCount=0;
	    break;
     
            case 60:
	    this.tutor=61;
	    textId=799;
            this.loadText(kf,textId,s_nTextPosX,s_nTextPosY,s_nTextWidth,s_nTextHeight);
            bActionNext=false;
	    break;

	    // Defense line test. Failure goes through 75 back to 61; success goes to 80 and then to
	    // 99.
	    case 61:
	    Battle.bFiveActivated = true;
            if (bHoldBattle)
	    {
	    bHoldBattle=false;
 	    bTestDefenseLine=true;
	    bFlashArrow=false;
            _flashCount=0;
	    break;
	    }
            bHoldBattle=true;

	    if (bEventSucceeded)
	    {
            this.tutor=80;
            textId=848;
            this.loadText(kf, textId, s_nTextPosX, s_nTextPosY, s_nTextWidth, s_nTextHeight);
            bActionNext=false;
            }
	    else
	    {
            this.tutor=75;
            textId=824;
            this.loadText(kf, textId, s_nTextPosX, s_nTextPosY, s_nTextWidth, s_nTextHeight);
            }
            bDrawNext=true;
            bTestDefenseLine=false;
	    bTutorialStarted=true;
	    break;
            
	    case 75:
            this.tutor=61;
            bDrawNext=true;
            bActionNext=true;
            break;
            
	    case 80:       
	    this.tutor=99;    
            bActionNext=false;
	    break;
            
	    // Stage 99 is terminal: the stage stays 99, so every later ready call lands here again.
	    case 99:
            b_exit=true;
  	    break;
	    }
	   
	   // On exit, bReadyToLoadNext stays true, so each following call turns tutorial mode off
	   // again instead of waiting for input.
	   if (b_exit)
	   {
           Battle.bTutorialMode = false;
	   }
	   else
            bReadyToLoadNext=false;

          }
	  else
	  if (KCanvas.m_keyPressed==64)
              bDrawNext=true;
          else   
          if ((KCanvas.m_actionCode==-6) && (tutor==99))
          {
              bRelaunchTutorial=true;
              bDrawNext=true;
          }
		  
	  
          }    
  
      /**
       * Draws only once per request, because bDrawNext is cleared at the end. xo and yo anchor the
       * stage overlays.
       */
      public final void drawNext(Graphics g,KFont kf,KFont kindicator,int xo,int yo)
     {
        if (bDrawNext)
	{
         drawFlashBox(g,s_nTextPosX,s_nTextPosY,s_nTextWidth,s_nTextHeight);
	 m_text.draw();

        // The next marker is shown when the stage expects confirmation or when more text follows.
        if (bActionNext)
        {
            g.drawImage(((Image)m_next.ro_ref), s_nTextPosX+s_nTextWidth-((Image)m_next.ro_ref).getWidth()-1, s_nTextPosY + s_nTextHeight - ((Image)m_next.ro_ref).getHeight()-1, Graphics.TOP|Graphics.LEFT);
        }
        // The scroll happens after drawing, so the next request shows the following page. Once
        // nothing remains below, the stage may advance.
        if (m_text.isTextScrollableDown())
        {
            g.drawImage(((Image)m_next.ro_ref), s_nTextPosX+s_nTextWidth-((Image)m_next.ro_ref).getWidth()-1, s_nTextPosY + s_nTextHeight - ((Image)m_next.ro_ref).getHeight()-1, Graphics.TOP|Graphics.LEFT);
            m_text.scrollTextDown(m_text.m_nbVisibleLines);
        }
        else
        {
            bReadyToLoadNext=true;
        }

            switch(tutor)
	       {
 	         case 3:
                   drawArrow(xo+10+1,yo-(arrowHeight-10)/2,Sprite.TRANS_ROT180);
                  break; 
	        case 4:
                  // Centres an 18 px box under the text: x = 21 + (197 - 18) / 2 = 110, and y is 4
                  // px below the box.
                  drawFlashBox(g,s_nTextPosX+(s_nTextWidth-18)/2,s_nTextPosY+s_nTextHeight+4,18,18);
                  Battle.drawAsset(g,(byte)2,s_nTextPosX+(s_nTextWidth-18)/2,s_nTextPosY+s_nTextHeight+4,0);
	          break;
	        case 15:
                   drawArrow(xo-9-arrowWidth,yo-(arrowHeight-10)/2,Sprite.TRANS_NONE);
                               Battle.drawAsset(g,(byte) 10,xo,yo, 0);
                   Utils.drawIndicatorBG(g);
      		   Utils.drawIndicators(kindicator);

	           break;
	        case 18:
                   Utils.drawIndicatorBG(g);
      		   Utils.drawIndicators(kindicator);
	           break;
	        case 21:
                   // Centres a 20 px box on the screen width, just under the text box.
                   drawFlashBox(g,KCanvas.m_width/2-10,s_nTextPosY+s_nTextHeight+4,20,20);
                   Battle.drawAsset(g,(byte)1,KCanvas.m_width/2,s_nTextPosY+s_nTextHeight+10+1,255);			   
                  break;
	        case 23:
                               Battle.drawAsset(g,(byte) 8,xo,yo, 0);
                   Utils.drawIndicatorBG(g);
      		   Utils.drawIndicators(kindicator);
 	           break;
	        case 35:
                               Battle.drawAsset(g,(byte) 10,xo,yo, 0);
                   Utils.drawIndicatorBG(g);
      		   Utils.drawIndicators(kindicator);

  	           break;
  	        case 38:
                   drawArrow(xo-(arrowHeight-10)/2,yo+10+9+10+9,Sprite.TRANS_ROT270);
	           break;
	        case 43:
                   // Lines the arrow up vertically with the middle of the progress bar image, 8 px
                   // above the bottom of the screen.
                   drawArrow(37,KCanvas.m_height-8-((Image)Battle.m_ledProgressBar.ro_ref).getHeight()/2-arrowHeight/2-2,Sprite.TRANS_ROT180);
                   Utils.drawIndicatorBG(g);
      		   Utils.drawIndicators(kindicator);
                   break;
	        case 55:
	        case 56:
                   drawArrow(KCanvas.m_width*3/4,24,Sprite.TRANS_ROT180);
                   Utils.drawIndicatorBG(g);
       		   Utils.drawIndicators(kindicator);
  	           break;
	        case 58:
                    drawArrow(37,KCanvas.m_height-8-((Image)Battle.m_ledProgressBar.ro_ref).getHeight()/2-arrowHeight/2-2,Sprite.TRANS_ROT180);
                    break;
                case 75:
	        case 80:
                   Utils.drawIndicatorBG(g);
                   Utils.drawIndicators(kindicator);
  	           break;
	       }
	   bDrawNext=false;
         }
     }
     
     
     /**
      * Draws the arrow and arms the blink: two flashes, a timer reset, and the flag cleared so
      * that the first blink step hides the arrow.
      */
     private void drawArrow(int xo,int yo,int ntransform)
     {   
        if (m_arrow!=null)
            KGraphics.drawRegion(m_arrow,0,0,arrowWidth,arrowHeight,ntransform,xo,yo);
         
         this._lastX=xo;
         this._lastY=yo;
         this._lastTransform=ntransform;
         this._flashCount=2;
         this._currentTime=System.currentTimeMillis();
         this.bFlashArrow=false;
     }
     
     /**
      * Must be called repeatedly. Every 200 ms it alternates between covering the arrow in black
      * and redrawing it, and each redraw uses up one flash. Starting from 2, the steps are cover,
      * draw (1), cover, draw (0), so the arrow ends up visible.
      */
     public final void  flashArrow(Graphics g)
     {
            if (m_arrow!=null)
            {
               if (this._flashCount>0)
               {
                  if (System.currentTimeMillis()-this._currentTime>=200)
                     {
                     if (bFlashArrow)
                     {
                     KGraphics.drawRegion(m_arrow,0,0,arrowWidth,arrowHeight,_lastTransform,_lastX,_lastY);

                    if (_flashCount>0)
                    {
                    _flashCount--;
                    this._currentTime=System.currentTimeMillis();
                    this.bFlashArrow=false;
                    }
                    }
                    else
                    {
                    // hide the arrow by painting its shape over in black
                    g.setColor(0);
                    // Each branch covers the shaft rectangle and the head triangle at offsets that
                    // match the arrow image for its transform.
                    if (_lastTransform==Sprite.TRANS_ROT90)
		    {
		     g.fillRect(_lastX+4,_lastY+2,5,15);
                     KGraphics.fillTriangle(_lastX+1,_lastY+17,_lastX+11,_lastY+17,_lastX+6,_lastY+22);
                    }
                    else						
   		    if (_lastTransform==Sprite.TRANS_ROT180)
		    {
                    g.fillRect(_lastX+arrowWidth-15-2,_lastY+arrowHeight-5-4,15,5);
                    KGraphics.fillTriangle(_lastX+arrowWidth-17,_lastY+1,_lastX+arrowWidth-17,_lastY+11,_lastX+arrowWidth-22,_lastY+6);
                                        
                    }
   		    else						
		    if (_lastTransform==Sprite.TRANS_ROT270)
                    {
                    g.fillRect(_lastX+arrowHeight-5-4,_lastY+arrowWidth-15-2,5,15);
                    KGraphics.fillTriangle(_lastX+1,_lastY+arrowWidth-17,_lastX+11,_lastY+arrowWidth-17,_lastX+6,_lastY+arrowWidth-22);
                    }
                    else
                    {
                    // Any other transform, such as TRANS_NONE, is treated as an arrow pointing
                    // right.
                    g.fillRect(_lastX+2,_lastY+4,15,5);     
                    KGraphics.fillTriangle(_lastX+17,_lastY+1,_lastX+17,_lastY+11,_lastX+22,_lastY+6);
                    }
                    
                    if (_flashCount>0)
                        {
                        this._currentTime=System.currentTimeMillis();
                        this.bFlashArrow=true;
                        }
                    }
                 }
              }
           }
      }
            
 /**
  * Decodes the entry for code from the text table into a new viewport. The fixed 4 visible lines
  * match the page scroll in drawNext.
  */
 private void loadText(KFont kf,int code,int px, int py, int width, int height)
    {
     String szText= new String(Utils.getWordsFrom(code, m_txtFile));
     char [][]dchar={szText.toCharArray()};
     m_text=new TextViewport(kf,null,null, null,dchar, px, py, width, height,true,(byte)2,0,true);
     m_text.m_nbVisibleLines=4;
    }

  
  public final byte getTutor()
        {
        return this.tutor;
        }
     public final void setTutor(byte ntutor) {     this.tutor=ntutor;}



  public final boolean isTestingLeaderLine1()
      { return this.bTestLeaderLine1; }
  
  public final boolean isTestingLeaderLine2()
      { return this.bTestLeaderLine2; }

  public final boolean isTestingOffenseLine()
  {return this.bTestOffenseLine;}
  
  public final boolean isTestingDefenseLine() {return this.bTestDefenseLine;}
  
  /**
   * Marks the current practice test as passed; the second call of the practice stage reads this.
   */
  public final void setEventSuccessful()
      {
          bEventSucceeded=true;
          bEventState=2;
      }

   /**
    * Marks the current test as failed; b_state picks which failure text stage 42 shows.
    */
   public final void setEventUnsuccessful(boolean b_state)
       {
           bEventSucceeded=false;
           if(b_state)
               bEventState=1;
           else
               bEventState=0;

       }
   public final boolean isEventSuccessful()
       {
       return bEventSucceeded;
       }
       
   /**
    * Raises bReload and bGenerateKeys together; the failure branches and stages 38 and 43 call it.
    */
   private void setReload()
       {
       bReload=true;
       bGenerateKeys=true;
       }
       
   }
