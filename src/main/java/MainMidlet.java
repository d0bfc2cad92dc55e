/*
 * Sets up the game as a MIDlet: the constructor stores itself and its Display in static fields and
 * creates a GameCanvas, startApp shows GameCanvas.instance, and run does the one-time loading in a
 * fixed order.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Midlet */
public final class MainMidlet extends MIDlet implements Runnable {
    
    public static MainMidlet midlet;
    public static Display display;

    public MainMidlet() { midlet = this; display = Display.getDisplay(this);
        // The new canvas is not kept here; startApp reads GameCanvas.instance instead.
        new GameCanvas(); }
    
    protected final void startApp() { display.setCurrent(GameCanvas.instance); }
    protected final void pauseApp() { }
    protected final void destroyApp(boolean unconditional) { notifyDestroyed(); }
    
    public void run() {
        // An exception in any step skips every later load and only prints a message.
        try {
            // menuBase depends on the recordExists("SG") result, 96 when true and 97 otherwise.
            if (GameCanvas.recordExists("SG")) { GameCanvas.saveExists = true; GameCanvas.menuBase = 96; } else { GameCanvas.menuBase = 97; }
            GameCanvas.waitFrame();
            GameCanvas.loadSounds();
            GameCanvas.loadTextTable();
            GameCanvas.loadSettings();
            GameCanvas.loadFont();
        } catch (Exception e) { System.out.println("LOADING ERROR!!!"); }
    }
}
