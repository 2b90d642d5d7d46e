import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; it owns one canvas for the whole run and shows it on every start or resume.
 */
public class MainMid extends MIDlet {

    private GameCanvas canvas;
    private boolean firstRun;
    private GameConfig tables;

    public MainMid() {
        tables = new GameConfig();
        firstRun = true;
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }

    public void pauseApp() {
    }

    public void startApp() {
        // The canvas, and with it the game loop, is made on the first start, once the host has
        // the MIDlet ready to serve its resources. The flag is cleared then, so later resumes
        // after pauseApp show the same canvas.
        if (firstRun) {
            canvas = new GameCanvas(this);
            firstRun = false;
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
