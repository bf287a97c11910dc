/*
 * Drives the game from a Canvas. run loops on its own thread, calling Game.m_instance.Move once
 * per cycle, forcing a repaint, then sleeping so each cycle lasts at least 50 ms and aims for 60
 * ms. paint draws Game.m_instance.Frame into an offscreen image and copies that image to the
 * screen. Key callbacks write the static m_actionCode and m_keyPressed fields that Move reads, and
 * run clears m_actionCode after a Move unless a key arrived during it. hideNotify and showNotify
 * route through GameRunning, which mutes KSound while backgrounded and restores it on return.
 */
package kernel;

import core.Game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KCanvas extends Canvas implements Runnable {
	
	public static int           m_width;
	public static int           m_height;
	/**
	 * Counts the paint calls that have re-read the screen size; sampling stops after ten.
	 */
	private static byte         sizeSampleCount;
	public static KCanvas       s_instance                  = null;
	public static boolean       s_threadIsRunning           = true;
	private static boolean      s_pauseRun                  = false;
	/**
	 * Target cycle length in milliseconds that run uses to work out its sleep; the constructor
	 * sets it to 60.
	 */
	private static int          UNIT_TIMER;	
	private Image               m_offscreen_image;
	private Graphics            m_offscreen_graphics;
	private int                 sleepTime;	
	/**
	 * Game action of the latest key press (a Canvas constant, -6, -7 or 97), or 0 once run has
	 * handed it to one Move call.
	 */
	public static int           m_actionCode;
	/**
	 * Value for the held key, for example 8 for up, 64 for fire, or 128 to 1024 for number keys;
	 * keyReleased resets it to 0.
	 */
	public static short         m_keyPressed                = 0;
	public static int           s_debugKeyCode;	
	private boolean             key_is_press;
	public static boolean       s_gameIsRunning             = false;
	public static boolean       s_timeAjusted               = false;
	public static boolean  		s_interrupted				= false; //true when the app went to background or after a long frame gap
	private static boolean      s_sound_was_enable           = false;
        

	public KCanvas() {
		super();
		setFullScreenMode(true);
		s_instance = this;
		UNIT_TIMER = 60;
		m_width    = getWidth();
		m_height   = getHeight();
	}

	protected final void paint(Graphics g) {
		
		// Elapsed time is capped at 500 ms so a stall does not make the next frame jump. A gap
		// over 3000 ms also sets s_interrupted, and s_timeAjusted records that the value was
		// clipped.
		KUtils.updateElapsedMS();
		if (KUtils.s_elapsedTime > 500) {
                    
                    if ( KUtils.s_elapsedTime > 3000 )
                        s_interrupted = true;
                    
                    KUtils.s_elapsedTime = 500;
                    s_timeAjusted = true;
		}
				
		// Width takes the latest reading, while height keeps the largest of getHeight and the clip
		// height seen so far.
		if (sizeSampleCount < 10) {                    
                            m_width = (short) getWidth();
                            short height;
                            if((height = (short) getHeight()) > m_height)
                                    m_height = height;
                            
                            if((height = (short) g.getClipHeight()) > m_height)
                                    m_height = height;

                            sizeSampleCount++;
		}
		
		// The offscreen image is built once, at the size known on the first paint; later size
		// samples do not resize it.
		if (m_offscreen_graphics == null) {
			m_offscreen_image    = Image.createImage(m_width, m_height);
			m_offscreen_graphics = m_offscreen_image.getGraphics();
		}

		// Game drawing code reaches the offscreen target through KGraphics, so the target must be
		// set before Frame runs.
		KGraphics.setGraphics(m_offscreen_graphics);
              {  m_offscreen_graphics.setClip(0, 0, m_width, m_height);

		Game.m_instance.Frame(m_offscreen_graphics);
		
              }
		
		g.drawImage(m_offscreen_image, 0,0, Graphics.LEFT | Graphics.TOP);
		
                
	}
        

	public final void run() {		
		while (s_threadIsRunning) {
			if (!s_pauseRun && !key_is_press) {
				Game.m_instance.Move();
				// The action code lasts for one Move call only; a key pressed during Move keeps its
				// code for the next one.
				if (!key_is_press)
					m_actionCode = 0;				
				// serviceRepaints returns only after the pending paint has been handled, so the
				// next Move does not start while this frame is still being drawn.
				repaint();
				serviceRepaints();
			}
			// The sleep fills the rest of the 60 ms period, measured from KUtils.s_previousTime,
			// but never drops below 50 ms. If 5 ms have passed it sleeps 55 ms; if 20 ms have
			// passed, 40 ms would result, so 50 ms is used.
			sleepTime = (int) (UNIT_TIMER - (System.currentTimeMillis() - KUtils.s_previousTime));
			if (sleepTime > 50) {
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {}
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {}
			}
			key_is_press = false;
                        
			// While the canvas is not shown the loop keeps sleeping but stops calling Move and
			// repainting.
			s_pauseRun   = !isShown();
		}

		// Reached only after s_threadIsRunning becomes false.
		KUtils.NullifyMidlet();        
	}

	public final void keyPressed(int keyCode) {
            
		key_is_press = true;

	// Soft keys ±6 and ±7 keep their own codes, and number keys 2, 4, 5, 6 and 8 act as directions
	// and fire. The other number keys, star and pound set m_keyPressed directly. Both the positive
	// and negative forms of the small raw codes are accepted.
	switch (keyCode) {	
                case 7:
		case -7:
        m_actionCode = -7;
        break;
    case 6:
		case -6:
        m_actionCode = -6;
        break;
    case KEY_STAR:
        m_keyPressed = -32768;
        break;
    case KEY_NUM0:
        m_keyPressed = 0;
        break;
    case KEY_POUND:
        m_keyPressed = 1;
        break;
    case KEY_NUM1:
        m_keyPressed = 128;
        break;
    case KEY_NUM2:
        m_actionCode = Canvas.UP;
        break;
    case KEY_NUM3:
        m_keyPressed = 256;
        break;
    case KEY_NUM4:
        m_actionCode = Canvas.LEFT;
        break;
    case KEY_NUM5:
        m_actionCode = Canvas.FIRE;
        break;
    case KEY_NUM6:
        m_actionCode = Canvas.RIGHT;
        break;
    case KEY_NUM7:
        m_keyPressed = 512;
        break;
    case KEY_NUM8:
        m_actionCode = Canvas.DOWN;
        break;
    case KEY_NUM9:
        m_keyPressed = 1024;
        break;
	case 1:
	case -1:
        m_actionCode = Canvas.UP;
        break;
	case 2:
    case -2:
        m_actionCode = Canvas.DOWN;
        break;
	case 3:
    case -3:
        m_actionCode = Canvas.LEFT;
        break;
	case 4:
    case -4:
        m_actionCode = Canvas.RIGHT;
        break;
	case 5:
    case -5:
        m_actionCode = Canvas.FIRE;
        break;
	case 8:
    case -8:
        m_actionCode = 97;
        break;
	default: {
    		break;
    	}
	 }	

	// map the current game action to its key bit
             switch (m_actionCode) {
            case Canvas.UP:
                m_keyPressed = 8;
                break;
            case Canvas.DOWN:
                m_keyPressed = 16;
                break;
            case Canvas.RIGHT:
                m_keyPressed = 4;
                break;
            case Canvas.LEFT:
                m_keyPressed = 2;
                break;
            case Canvas.FIRE:
                m_keyPressed = 64;
                break;
				
       }
	s_debugKeyCode = keyCode;
}	

        /**
         * getGameAction can throw IllegalArgumentException for a code that is not a valid key;
         * that exception is caught here and treated as no action.
         */
        private int SafeGetGameAction(int keyCode) {
    	// only directional and fire actions are kept, anything else maps to 0
    	int gameAction = 0;
    	try
		{
			gameAction = getGameAction(keyCode);
		} catch (Exception ex){}
    	
    	switch (gameAction) {
            case Canvas.UP:
            case Canvas.DOWN:
            case Canvas.RIGHT:
            case Canvas.LEFT:
            case Canvas.FIRE:
                break;
            default:
                gameAction = 0;
    	}
    	
		return gameAction;
	}


	public final void keyReleased(int keyCode) {
        int gameAction = SafeGetGameAction(keyCode);
        // A direction value is cleared only when the released key maps to that same direction, so
        // releasing fire while up is held leaves 8 set. Fire and number-key values are cleared by
        // any release.
        if (m_keyPressed == 16) {
            if (gameAction == Canvas.DOWN )
                m_keyPressed = 0;
        } else if (m_keyPressed == 4) {
            if (gameAction == Canvas.RIGHT )
                m_keyPressed = 0;
        } else if (m_keyPressed == 2) {
            if (gameAction == Canvas.LEFT )
                m_keyPressed = 0;
        } else if (m_keyPressed == 8) {
            if (gameAction == Canvas.UP )
                m_keyPressed = 0;
        } else {
            // any other key is released on any key up
            m_keyPressed = 0;
        }
	}
	
	/**
	 * Acts only when the state changes. Pausing remembers whether sound was on and disables it;
	 * resuming re-enables sound only if it was on, so sound the player had turned off stays off.
	 */
	public static void GameRunning(boolean in_gameIsRunning)
	{
		if(	s_gameIsRunning != in_gameIsRunning)
		{
			s_gameIsRunning = in_gameIsRunning;
			
			if(s_gameIsRunning)
			{
				if(s_sound_was_enable)
				{
					KSound.Enable();					
				}
			}
			else
			{
				s_sound_was_enable = KSound.s_enabled;
				
				if(s_sound_was_enable)
				{
					KSound.Disable();					
				}
			}
		}
	}
	
	protected final void hideNotify()
	{
		// si se minimiza la APP						
		if(!s_interrupted)
		{
			s_interrupted = true;
			GameRunning(false);
		}
	}
	
	protected final void showNotify()
	{
		// Resuming always goes through GameRunning, which does nothing if the game was not marked
		// as paused.
		GameRunning(true);
	}


}
