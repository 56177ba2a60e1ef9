/*
 * MIDlet lifecycle entry point. startApp records the running instance and its Display, and on a
 * first start (not a resume after pauseApp) loads display settings and builds the canvas. exitApp
 * runs saveState, then destroyApp's teardown, then tells the platform the app has ended. The
 * static started flag stops a second startApp from building another canvas until saveState or
 * destroyApp clears it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet {

    private boolean paused;
    public static Browser instance;
    private static boolean started;
    public static boolean exiting;
    public static BrowserCanvas canvas;
    public static Display display;

    public Browser() {
    }

    public static void exitApp() {
        instance.saveState(false);
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }

    public void pauseApp() {
        paused = true;
    }

    public void startApp() {
        instance = this;
        display = Display.getDisplay(this);
        // A resume after pauseApp only clears the flag, so the existing canvas and its state are
        // kept as they are.
        if(paused) {
            paused = false;
            return;
        }
        if(!started) {
            started = true;
            ProxyClient.loadDisplaySettings(null);
            new BrowserCanvas();
        }
    }

    /**
     * With force, the settings and the display settings are written even when not marked dirty;
     * exitApp passes false.
     */
    public void saveState(boolean force) {
        // exiting is raised before any saving begins.
        exiting = true;
        if(canvas != null) {
            if(ProxyClient.connectedOk)
                ProxyClient.serverIndex = -1;
            if(ProxyClient.settingsOutdated || force)
                ProxyClient.flushState(true);
            ProxyClient.sendRecords("h1", BrowserCanvas.visitedPages);
            // The timer is only cancelled while ProxyClient is not ticking.
            if(!ProxyClient.ticking)
                canvas.timer.cancel();
            if(ProxyClient.displaySettingsDirty || force)
                ProxyClient.saveDisplaySettings(null);
        }
        started = false;
    }

    public void destroyApp(boolean flag) {
        exiting = true;
        if(canvas != null) {
            if(ProxyClient.connectedOk)
                ProxyClient.serverIndex = -1;
            if(!ProxyClient.ticking)
                canvas.timer.cancel();
        }
        started = false;
    }
}
