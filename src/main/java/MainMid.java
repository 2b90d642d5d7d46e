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
        canvas = new GameCanvas(this);
        tables = new GameConfig();
        firstRun = true;
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }

    public void pauseApp() {
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        // The flag is cleared on the first start, so later resumes after pauseApp take the same
        // path.
        if (firstRun) {
            firstRun = false;
        }
    }

    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
