import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/// The entry point of the application.
public class App extends MIDlet {
    /// The singleton instance of the MIDlet.
    public static App instance;
    /// The application's version number as found in its manifest.
    public static String version;
    /// The singleton instance of the GameView.
    public static GameView canvas;
    /// The game state object created at startup.
    public static GameMenu state;

    /// A flag to indicate whether or not the soft keys should be reversed. If true, LEFT becomes RIGHT and RIGHT becomes LEFT.
    public static boolean reverseSoftkeys = false;
    /// A flag to indicate whether or not the game should use a double buffer.
    public static boolean useDoubleBuffer = false;
    /// A flag to indicate whether or not the game should watch for stalls and replay hideNotify() and showNotify() itself.
    public static boolean ignoreNotify = false;
    /// Gap in milliseconds between two checks after which hideNotify() and showNotify() are called.
    public static long idleThreshold = 0l;
    /// The device's key code for the BACK soft key.
    public static int backKeyCode = 777;
    /// The device's key code for the LEFT key.
    public static int leftKeyCode = 21;
    /// The device's key code for the RIGHT key.
    public static int rightKeyCode = 22;
    /// Canvas variance read from the application properties.
    public static int canvasVariance = 0;
    /// A flag to indicate whether vibration is disabled.
    public static boolean noVibration = false;
    /// A flag to indicate whether sound is disabled.
    public static boolean noSound = false;

    /// A flag to indicate whether a game thread is yet running.
    public static boolean threadStarted = false;
    /// A flag to indicate whether the notify watcher thread is yet running.
    public static boolean watcherStarted = false;

    /// Tag indicating whether external volume control should be allowed.
    public static String volumeTag;
    /// A tag indicating whether cheating should be allowed.
    public static String cheatTag;
    /// A tag indicating whether this build should be a special "demo" version.
    public static String demoModeTag;
    /// A tag indicating whether this build should be restricted to one language.
    public static String singleLanguageTag;
    /// A tag holding the URL used by the demo mode.
    public static String demoModeUrl;

    /// Constructor. Loads the application properties from the JAD file into static fields.
    public App() {
        // Absent properties become the empty string, so later code can compare these tags without
        // a null check.
        volumeTag = this.getAppProperty("NGTag-Volume-Control");
        if (null == volumeTag) {
            volumeTag = "";
        }
        cheatTag = this.getAppProperty("NGTag-Cheat");
        if (null == cheatTag) {
            cheatTag = "";
        }
        demoModeTag = this.getAppProperty("NGTag-Demo-Mode");
        if (null == demoModeTag) {
            demoModeTag = "";
        }
        singleLanguageTag = this.getAppProperty("NGTag-Single-Language");
        if (null == singleLanguageTag) {
            singleLanguageTag = "";
        }
        demoModeUrl = this.getAppProperty("NGTag-Demo-Mode-URL");
        if (null == demoModeUrl) {
            demoModeUrl = "";
        }

        // Missing or malformed properties fall back to their defaults //
        try {
            reverseSoftkeys = this.getAppProperty("Glu-Softkey-Reverse").equals("true");
        } catch (Exception e) {
            reverseSoftkeys = false;
        }
        try {
            useDoubleBuffer = this.getAppProperty("Glu-Use-Double-Buffer").equals("true");
        } catch (Exception e) {
            useDoubleBuffer = false;
        }
        try {
            ignoreNotify = this.getAppProperty("Glu-Ignore-Notify").equals("true");
            // The threshold is read only when notify replay is on. A missing or malformed
            // threshold throws into the catch, which turns the replay off as well.
            if (ignoreNotify) {
                idleThreshold = Long.parseLong(this.getAppProperty("Glu-Idle-Threshold"));
            }
        } catch (Exception e) {
            ignoreNotify = false;
        }
        try {
            backKeyCode = Integer.parseInt(this.getAppProperty("Glu-Back-Key-Code"));
        } catch (Exception e) {
            backKeyCode = 777;
        }
        try {
            leftKeyCode = Integer.parseInt(this.getAppProperty("Glu-Left-Key-Code"));
        } catch (Exception e) {
            leftKeyCode = 21;
        }
        try {
            rightKeyCode = Integer.parseInt(this.getAppProperty("Glu-Right-Key-Code"));
        } catch (Exception e) {
            rightKeyCode = 22;
        }
        try {
            canvasVariance = Integer.parseInt(this.getAppProperty("Glu-Canvas-Variance"));
        } catch (Exception e) {
            canvasVariance = 0;
        }
        try {
            noVibration = this.getAppProperty("Glu-No-Vibration").equals("true");
        } catch (Exception e) {
            noVibration = false;
        }
        try {
            noSound = this.getAppProperty("Glu-No-Sound").equals("true");
        } catch (Exception e) {
            noSound = false;
        }

        // The properties above are re-read on every construction, but the instance, the version
        // and the resource loading are set up only by the first one.
        if (App.instance != null) {
            return;
        }

        version = this.getAppProperty("MIDlet-Version");
        instance = this;
        GameView.loadResources();
    }

    @Override
    public void startApp() {
        // Create the canvas and game state if necessary //
        if (App.canvas == null) {
            App.canvas = new GameView();
            GameView.initResources();
            App.state = new GameMenu(0, 0);
        }

        Display.getDisplay(App.instance).setCurrent(App.canvas);

        // And run it! //
        if (!App.threadStarted) {
            new Thread(App.canvas).start();
            App.threadStarted = true;
        }
        GameMenu.pauseSoundSaved = false;
        // One watcher thread starts on the first startApp call while ignoreNotify is set, and the
        // loop below never exits.
        if (App.ignoreNotify && !App.watcherStarted) {
            App.watcherStarted = true;
            new Thread() {
                @Override
                public final void run() {
                    long lastCheckedTime = System.currentTimeMillis();
                    long now = 0l;
                    while (true) {
                        now = System.currentTimeMillis();
                        // A gap longer than the threshold means this thread was not scheduled,
                        // e.g. while the device was suspended. Replaying hide then show lets the
                        // canvas react as if the platform had notified it. With the default
                        // threshold of 0, any gap of 1 ms or more triggers the replay.
                        if (now - lastCheckedTime > App.idleThreshold) {
                            App.canvas.hideNotify();
                            App.canvas.showNotify();
                        }
                        lastCheckedTime = now;
                        try {
                            Thread.sleep(50l);
                        } catch (Exception e) {
                        }
                    }
                }
            }.start();
        }
    }

    @Override
    public void pauseApp() {
        GameView.stopAllSounds();
    }

    @Override
    public void destroyApp(boolean unconditional) {
    }

    /// Closes the application.
    public static void quit() {
        // destroyApp is called by hand because notifyDestroyed does not call it.
        App.instance.destroyApp(true);
        App.instance.notifyDestroyed();
    }
}
