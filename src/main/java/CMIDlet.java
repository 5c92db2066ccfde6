/*
 * Shows one GameMenuCanvas as the MIDlet's screen, starting it when the app starts and stopping it
 * on pause or destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主类，继承javax.microedition.midlet.MIDlet
 */
public final class CMIDlet extends MIDlet {
    // 游戏
    private GameMenuCanvas gameCanvas = new GameMenuCanvas(this);

    public void startApp() {

        Display.getDisplay(this).setCurrent(gameCanvas);
        gameCanvas.start();
    }

    public void pauseApp() {
        gameCanvas.stop();
    }

    public void destroyApp(boolean flag) {
        gameCanvas.stop();
        gameCanvas = null;
    }

    /**
     * 退出游戏
     */
    public void exit() {
        // Stops and drops the canvas before telling the platform the MIDlet has ended.
        destroyApp(false);
        notifyDestroyed();
    }
}
