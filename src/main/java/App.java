/*
 * Runs the game as a MIDlet: the first start initialises resources, creates the game and canvas,
 * shows the canvas and starts its loop on a new thread, while later starts only resume that loop.
 * Pausing marks an interruption and stops the loop, and destroying quits the game and clears the
 * display.
 */
import core.Game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import kernel.KCanvas;
import kernel.KResource;
import kernel.KUtils;

public class App extends MIDlet {
    public static long protection = 5498699738305874252L;

    public App() {
        KUtils.s_midletApp = this;
    }

    protected void startApp() {
        if (KCanvas.s_instance == null) {
            KResource.init();
            new Game();
            new KCanvas();
            Game.m_instance.Init();
            Display.getDisplay(KUtils.s_midletApp).setCurrent(KCanvas.s_instance);
            KCanvas.GameRunning(true);
            new Thread(KCanvas.s_instance).start();
        } else {
            KCanvas.GameRunning(true);
        }
    }

    protected void pauseApp() {
        KCanvas.s_interrupted = true;
        KCanvas.GameRunning(false);
        Game.m_instance.interruptCall();
        notifyPaused();
    }

    protected void destroyApp(boolean unconditional) {
        Game.m_instance.Quit();
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
}
