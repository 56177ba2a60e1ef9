/*
 * Runs the browser's main screen. The constructor probes the handset through platform strings,
 * optional classes, screen size, colour and alpha counts, and sets many ProxyClient flags from the
 * results. It then starts run() on a new thread, which measures drawing speed, builds the
 * commands, loads the saved records and opens the start page while paint shows a splash bar. Each
 * tab is a stack of pages in tabStacks with the top page last. Key and pointer events are mapped
 * to logical keys and passed to the top page, while commands become tag URLs opened through
 * openUrl. paint draws the visible pages, soft-key bar, title row and tab row, through an
 * offscreen image when double buffering or landscape is on, and most of this state is static and
 * shared with ProxyClient, BrowserTask and Callback.
 */
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class BrowserCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Indices into commands for editor actions; commandAction compares the incoming Command by
     * identity against commands[symbolsSlot], commands[digitsSlot] and commands[infoSlot] to pick
     * insertSymbol, insertDigit or the info alert.
     */
    public static int symbolsSlot = 48;
    public static int digitsSlot = 49;
    public static int slotC = 50;
    public static int infoSlot = 51;
    public static int slotE = 52;
    /**
     * Logical key that paintScreen feeds back into handleKey on each repeat step while holdTicks
     * is not negative.
     */
    public int repeatKey;
    public static int syncRevision = 1;
    public static int syncedRevision;
    public static BrowserTask syncWatchdog;
    /**
     * Time at which the splash began timing the current server attempt; together with
     * attemptServerIndex it fills one server's share of the start-up bar over 30 seconds.
     */
    public static long serverAttemptStart;
    /**
     * tick() starts a repeat step once the clock reaches this time; keyPressed sets it
     * refreshDelay ms ahead and each step moves it 40 ms on, and 20 s past it the repeat timer
     * stops itself.
     */
    public long keyRepeatDeadline;
    /**
     * Set by startClock; drawBars counts the animated dots of a busy label from here.
     */
    public static long progressStart;
    /**
     * Raised once after sizing, once after loading records and once after loading images; the
     * splash bar shows 256 * (1 + startupStage) out of at least 1280.
     */
    public int startupStage;
    /**
     * Typed addresses, oldest first, at most 30 and without duplicates (see addRecentUrl); the
     * history list shows them newest first.
     */
    public static Vector recentUrls = new Vector();
    /**
     * Every command the canvas can show, indexed by slot and filled in run(); slot 23 is the blank
     * placeholder that leftSlot, rightSlot and centerSlot fall back to.
     */
    public static final Command[] commands = new Command[54];
    /**
     * The page or Command under the current touch; while it is set, key presses, repeats and
     * releases are ignored.
     */
    private Object pressedTarget;
    private boolean initialized;
    private Image probeImage;
    /**
     * Raw code of the last pressed key; keyReleased acts only on a release with the same code and
     * then sets it to Integer.MAX_VALUE.
     */
    private int heldKey;
    public static String productName;
    public static BrowserTask hintTask;
    public static String userAgent;
    public static int syncParts = 3;
    public static boolean signedIn;
    public static String accountUser = "";
    public static String syncToken = "0";
    public static boolean loading = true;
    private String clockText;
    public static String accountKey = "";
    public static int sentRevision;
    /**
     * -1 when no key is held; keyPressed sets it to 0 for repeatable keys and paintScreen raises
     * it by one for each repeat step it handles.
     */
    public int holdTicks;
    /**
     * One-shot 1.5 s task started after # or *; while it exists, remapKey leaves the keypad digits
     * unrotated in landscape so the second key of a shortcut keeps its real value.
     */
    public BrowserTask shortcutTask;
    /**
     * Raised on every pointer press; a long-press task carries the value it saw, and onTouchHold
     * ignores it once a newer touch has raised the count.
     */
    private int touchSeq;
    /**
     * The # or * key waiting for the second key of a shortcut, or 0; drawBars shows it in the
     * bar's centre.
     */
    public int pendingKey;
    private BrowserTask holdTask;
    public static boolean showHelp;
    public static boolean mouseOnly;
    public static boolean shortcutHintDue;
    public static boolean showLock;
    public static int prevCenterSlot;
    public boolean suppressCommands;
    private TimerTask tickTask;
    public static boolean showBadge;
    public static int leftSlot;
    public static int rightSlot;
    public static int barHeight;
    public static int rowHeight;
    public static int centerSlot;
    public static int prevLeftSlot;
    public static int prevRightSlot;
    public static boolean showExtraBar;
    /**
     * Logical keys that isAllowedKey accepts outside form mode; only accepted keys repeat and are
     * handled on press when keysOnRelease is set.
     */
    private static final int[] allowedKeys = {};
    public int[] gradientColors;
    public BrowserTask keyRepeatTask;
    public static Vector visitedPages;
    private boolean redrawPending;
    /**
     * Key sequence recordKey compares against; recordKey does nothing when it has no entries.
     */
    private static final int[] resetPattern = {};
    /**
     * Time of the last left soft key release on handsets with debounceSoftKey, or -1; a press
     * within 100 ms of it is swallowed along with its release.
     */
    private static long backPressTime = -1L;
    /**
     * Sliding window of the latest logical keys, the same length as resetPattern, newest last.
     */
    private int[] recentKeys;
    private static boolean ignoreBack;
    private static Graphics screenGraphics;
    /**
     * Cached results of canShowBars and hasMultipleTabs from the last frame; paintScreen relays
     * out the pages only when one of them flips, since both change the space left for page
     * content.
     */
    private boolean lastBarsShown;
    private boolean lastMultiTab;
    /**
     * Title-row icon size, at most 16 and 4 less than rowHeight.
     */
    public static int iconSize;
    public boolean pointerActive;
    /**
     * Screen size in page coordinates; in landscape logical width is the physical height and the
     * reverse.
     */
    public static int logicalWidth;
    /**
     * Server index whose attempt the splash is timing, -1 before the first.
     */
    public static int attemptServerIndex = -1;
    public static int logicalHeight;
    public static int physicalWidth;
    public static int physicalHeight;
    public static byte[] iconData;
    public ConnectionFactory downloader;
    public Image logoImage;
    private int scrollOffset;
    /**
     * 42 colours read from row 21 of the skin image in layoutBars; drawing code picks UI colours
     * by index.
     */
    public static int[] palette;
    public Image titleBarImage;
    public Image buttonGlow;
    public Image tabCountIcon;
    public Image lockIcon;
    public Image barIcon;
    public static Image shadowRight;
    public Image topShade;
    public Image blendedBarIcon;
    /**
     * Vertical gap left under barIcon so it sits centred in the soft-key bar.
     */
    public int barIconMargin;
    public Image bottomShade;
    public static Image shadowTopRight;
    public static Image shadowBottomLeft;
    /**
     * Back buffer used when doubleBuffer or landscape is on; its estimated byte size is added to
     * ProxyClient.bufferBytes on creation and taken off when sizeChanged drops it.
     */
    public static Image offscreenImage;
    public static Image shadowBottom;
    public static Image shadowBottomRight;
    public boolean holdActive;
    /**
     * repaintNeeded coalesces repaint requests and, once a frame finishes with it set, hands the
     * top item to BrowserTask; dirtyFlag asks for another frame at once because an animation is
     * still moving.
     */
    private static boolean repaintNeeded;
    private static boolean dirtyFlag;
    /**
     * Low 32 bits of the clock at the start of the frame; easeValue measures animation time from
     * it.
     */
    public static int frameTime;
    private static Graphics offscreenGfx;
    /**
     * Sprite over offscreenImage rotated by 90 degrees, used to copy each landscape strip to the
     * screen.
     */
    private static Sprite rotatedSprite;
    /**
     * The address editor; showInput reuses it unless ProxyClient.armed asks for a fresh one each
     * time.
     */
    public EditorBox inputBox;
    public TimerTask clockTask;
    /**
     * One timer shared by the clock, key repeat, shortcut, hint and long-press tasks.
     */
    public Timer timer;
    public int columnCount = 3;
    private int clipboardCommandType = Command.CANCEL;
    public int editorCommandType = Command.SCREEN;
    private int sideMargin;
    public int padding;
    /**
     * One stack of pages per tab; element 0 is the tab's base page and the last element is the
     * page that receives input.
     */
    public static Vector[] tabStacks;
    public static int currentTab;
    /**
     * Base page of the tab on screen, which paintScreen reads for the title indicator and
     * toggleMode for the page kind.
     */
    public ProxyClient currentPage;
    /**
     * tabsEnabled turns off when a page is closed unless tabsChosen is set.
     */
    public static boolean tabsEnabled = true;
    public static boolean tabsChosen;
    /**
     * 1-based selection and first visible item of the numbered strip drawPageList draws when not
     * showing tabs; listCols is how many items fit.
     */
    public int listPage = 1;
    private int listOffset = 1;
    private int listCols = 0;
    /**
     * Editor that opened the history list; history commands return to it.
     */
    public EditorBox editingBox;
    private List listScreen;
    private StringBuffer statusBuffer = new StringBuffer();
    /**
     * Height of the title and tab rows drawn in the last frame; pointerPressed uses it to find the
     * tab row.
     */
    public int headerHeight;
    /**
     * gradientColors upside down, used to fill the selected tab cell.
     */
    public static int[] reverseGradient;
    private static boolean overlayShown;
    /**
     * When set, the title row shows altTitle and no icon.
     */
    public boolean textOnly;
    public String recentTitleHolder;
    public String altTitle;

    /**
     * Stops any pending hold task and clears the hold state so a new press starts fresh.
     */
    private void cancelHold() {
      if (this.holdTask != null) {
        this.holdTask.cancel();
      }
      this.holdActive = false;
      this.holdTask = null;
    }
    
    /**
     * Browser.canvas is set before anything reads it, because the probes below call Browser.canvas
     * for pointer and size queries.
     */
    public BrowserCanvas() {
      this.startupStage = 0;
      this.suppressCommands = false;
      this.holdTicks = -1;
      this.recentKeys = new int[resetPattern.length];
      this.pendingKey = 0;
      this.scrollOffset = 0;
      this.inputBox = null;
      this.clockText = "";
      this.timer = new Timer();
      Browser.canvas = this;
      ProxyClient.deleteRecordStore("eurls");
      ProxyClient.deleteRecordStore("");
      ProxyClient.deleteRecordStore("");
      ProxyClient.loadDefaults();
      // JAD properties supply the handset agent override and the two server addresses.
      ProxyClient.handsetAgent = Browser.instance.getAppProperty("Operette-UA");
      ProxyClient.serverUrls[0] = Browser.instance.getAppProperty("Proxy-Socket");
      ProxyClient.serverUrls[1] = Browser.instance.getAppProperty("Proxy-Http");
      String platform = ProxyClient.readSystemProperty("microedition.platform");
      String platformName = platform != null ? platform.toLowerCase() : "";
      String model = ProxyClient.readSystemProperty("device.model");
      String modelName = model != null ? model.toLowerCase() : "";
      // More than 2 alpha levels enables the default palette with shadows and shades; more than 4
      // enables the larger icon set loaded in loadImages.
      int alphaLevels = Browser.display.numAlphaLevels();
      ProxyClient.defaultPalette = (alphaLevels > 2);
      ProxyClient.autoLoad = (alphaLevels > 4);
      ProxyClient.hasPointer = Browser.canvas.hasPointerEvents();
      ProxyClient.pointerMotion = Browser.canvas.hasPointerMotionEvents();
      ProxyClient.keepAlive = ProxyClient.isGlyphMissing(new char[]{});
      if (!ProxyClient.keepAlive) {
        ProxyClient.keepAlive = ProxyClient.isGlyphMissing(new char[]{});
      }
      // Detect which file connection API the handset offers
      ProxyClient.fileApi = 4;
      // The first matching API wins, so the order of these checks decides the value; fileApi stays
      // 4 when none of the classes exist.
      if (ProxyClient.classExists("com.motorola.io.file.FileConnection")) {
        ProxyClient.fileApi = 5;
      } else if (ProxyClient.classExists("com.motorola.io.FileConnection")) {
        ProxyClient.fileApi = 1;
      } else if (ProxyClient.classExists("javax.microedition.io.file.FileConnection")) {
        ProxyClient.paused = (platformName.indexOf("") != -1 || platformName.indexOf("") != -1);
        ProxyClient.fileApi = 3;
      } else if (ProxyClient.classExists("com.siemens.mp.io.file.FileConnection")) {
        ProxyClient.fileApi = 2;
      } 
      ProxyClient.activeCount = ProxyClient.isReady ? 4 : ProxyClient.fileApi;
      // File access starts from the detected API and is narrowed below by permissions and
      // per-model checks.
      ProxyClient.filesAvailable = (ProxyClient.fileApi != -1);
      // checkPermission gives 0 for denied, 1 for allowed and -1 for unknown; family 1 later needs
      // both to be non-zero.
      ProxyClient.readPermission = Browser.instance.checkPermission("javax.microedition.io.Connector.file.read");
      ProxyClient.writePermission = Browser.instance.checkPermission("javax.microedition.io.Connector.file.write");
      // The agent string sets family 5 with swapped soft keys; a later match in the chain below
      // can still replace the family.
      if (ProxyClient.handsetAgent != null && ProxyClient.handsetAgent.toLowerCase().indexOf("sagem") >= 0) {
        ProxyClient.handsetFamily = 5;
        ProxyClient.swapSoftKeys = true;
      } 
      if (platformName.startsWith("")) {
        ProxyClient.handsetFamily = 8;
      }
      // Detect the handset family
      if (platformName.startsWith("rim wireless")) {
        ProxyClient.handsetFamily = 7;
      } else if (platformName.indexOf("nokia") >= 0 || platformName.equals("siemens_sx1") || platformName.equals("sendo x") || platformName.equals("panasonic x700")) {
        ProxyClient.handsetFamily = 0;
      } else if (platformName.indexOf("palm") >= 0 && !platformName.startsWith("windows ce")) {
        ProxyClient.handsetFamily = 6;
      } else if (ProxyClient.classExists("")) {
        ProxyClient.handsetFamily = 2;
      } else if (ProxyClient.classExists("com.motorola.phonebook.PhoneBookRecord") || ProxyClient.classExists("com.motorola.Dialer") || ProxyClient.classExists("com.motorola.phone.Dialer") || ProxyClient.classExists("com.motorola.graphics.j3d.Light") || ProxyClient.classExists("com.motorola.lwt.ComponentScreen") || ProxyClient.classExists("com.motorola.game.GameScreen") || ProxyClient.classExists("com.motorola.funlight.FunLight") || ProxyClient.classExists("com.motorola.multimedia.Lighting") || ProxyClient.classExists("com.motorola.io.ConnectorEvent") || ProxyClient.classExists("com.motorola.extensions.ScalableJPGImage") || ProxyClient.readSystemProperty("batterylevel") != null || ProxyClient.readSystemProperty("BatteryLevel") != null) {
        ProxyClient.handsetFamily = 1;
      } else if (platformName.indexOf("sonyericsson") >= 0 || platformName.equals("symbian os") || ProxyClient.readSystemProperty("com.sonyericsson.IMEI") != null || ProxyClient.readSystemProperty("com.sonyericsson.imei") != null) {
        ProxyClient.handsetFamily = 3;
      } else if (ProxyClient.classExists("com.samsung.util.AudioClip") || ProxyClient.classExists("com.samsung.util.LCDLight") || ProxyClient.classExists("com.samsung.util.SM") || ProxyClient.classExists("com.samsung.util.SMS") || ProxyClient.classExists("com.samsung.util.Vibration") || modelName.startsWith("")) {
        ProxyClient.handsetFamily = 4;
      } else if (platformName.startsWith("sagem")) {
        ProxyClient.swapSoftKeys = false;
        ProxyClient.handsetFamily = 5;
      } 
      boolean hasJblend = ProxyClient.classExists("com.jblend.util.Case");
      String profiles = ProxyClient.readSystemProperty("microedition.profiles");
      int width = Browser.canvas.getWidth();
      int height = Browser.canvas.getHeight();
      int colors = Browser.display.numColors();
      String configuration = ProxyClient.readSystemProperty("microedition.configuration");
      boolean bool2 = (configuration != null && configuration.indexOf("") >= 0);
      // Screens 128 pixels wide or less set forced, except on family 3.
      if (width <= 128 && ProxyClient.handsetFamily != 3)
        ProxyClient.forced = true; 
      boolean skipSms = false;
      // Each family gets its own defaultLimit and input flags; the default branch also serves
      // families 5 and 8 and handsets whose family is still unknown.
      switch (ProxyClient.handsetFamily) {
        case 0:
          ProxyClient.defaultLimit = 4;
          if (platformName.indexOf("") != -1 || platformName.indexOf("") != -1 || platformName.startsWith("nokia9300/") || platformName.startsWith("") || platformName.startsWith("nokia9500/")) {
            ProxyClient.defaultLimit = 10;
            ProxyClient.isPressed = true;
          } 
          if (platformName.startsWith("nokian") || platformName.startsWith("") || System.getProperty("com.nokia.mid.countrycode") != null || platformName.startsWith("nokia6124") || platformName.startsWith("nokia6120") || platformName.startsWith("nokia6121") || platformName.startsWith("nokia5700") || platformName.startsWith("nokia6110") || platformName.startsWith("nokia5500")) {
            ProxyClient.isPressed = true;
          } 
          if (platformName.startsWith(""))
            ProxyClient.isPressed = false; 
          if (ProxyClient.hasPointer)
            ProxyClient.gap = 1; 
          break;
        case 1:
          if (ProxyClient.classExists("com.mot.iden.multimedia.Lighting")) {
            ProxyClient.defaultLimit = 6;
          } else {
            ProxyClient.defaultLimit = 5;
          } 
          if (ProxyClient.hasPointer)
            ProxyClient.gap = 1; 
          break;
        case 2:
          ProxyClient.defaultLimit = 7;
          if (platformName.startsWith(""))
            ProxyClient.defaultLimit = 0; 
          break;
        case 3:
          if (platformName.indexOf("") == -1 && platformName.indexOf("") == -1)
            ProxyClient.isPressed = true; 
          ProxyClient.defaultLimit = 3;
          if (platformName.indexOf("symbian") >= 0) {
            ProxyClient.defaultLimit = 0;
            break;
          } 
          if (platformName.indexOf("") >= 0) {
            ProxyClient.defaultLimit = 0;
            break;
          } 
          if (platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0)
            ProxyClient.defaultLimit = 10; 
          break;
        case 4:
          ProxyClient.defaultLimit = 8;
          break;
        case 6:
          ProxyClient.defaultLimit = 13;
          ProxyClient.isPressed = true;
          break;
        case 7:
          ProxyClient.defaultLimit = 0;
          ProxyClient.isPressed = true;
          break;
        default:
          ProxyClient.defaultLimit = 2;
          if (ProxyClient.hasPointer && platformName.indexOf("emulator") == -1)
            ProxyClient.gap = 1; 
          if (ProxyClient.handsetFamily == 8 && platformName.startsWith("")) {
            break;
          } 
          if (platformName.indexOf("motoq") >= 0) {
            ProxyClient.isPressed = false;
            ProxyClient.defaultLimit = 10;
            ProxyClient.gap = 1;
            ProxyClient.nativeKeyRepeat = true;
            break;
          } 
          if (platformName.indexOf("palm treo 700w") >= 0) {
            ProxyClient.isPressed = true;
            ProxyClient.defaultLimit = 10;
            ProxyClient.nativeKeyRepeat = true;
            break;
          } 
          if (hasJblend || platformName.equals("jbed-fastdac") || platformName.indexOf("windows") >= 0 || platformName.indexOf("intent") >= 0 || (platformName.equals("jbed") && height > 128 && width > 128))
            ProxyClient.gap = 1; 
          break;
      } 
      // An operator's util class on a handset that kept the default limit of 2 raises it to 9 and
      // sets isPressed.
      if (ProxyClient.classExists("com.sprintpcs.util.System") && ProxyClient.defaultLimit == 2) {
        ProxyClient.defaultLimit = 9;
        ProxyClient.isPressed = true;
      } 
      String s3 = "";
      String s4 = "";
      // Family 0 tweaks chosen by screen width and by platform string prefix for single models.
      if (ProxyClient.handsetFamily == 0) {
        if (width < 176)
          ProxyClient.fullScreen = true; 
        if (width == 176) {
          ProxyClient.cacheEnabled = true;
          ProxyClient.isPressed = true;
          ProxyClient.maxProbeBlocks = 150;
        } 
        if (width == 240 && height == 248 && bool2)
          ProxyClient.compactLayout = true; 
        if (platformName.indexOf("3220") >= 0)
          ProxyClient.limitedWidth = true; 
        if ((platformName.startsWith("") && ProxyClient.compareVersion(platformName, "") <= 0) || (platformName.startsWith("") && ProxyClient.compareVersion(platformName, "/04.60") <= 0) || (platformName.startsWith("") && ProxyClient.compareVersion(platformName, "") <= 0) || (platformName.startsWith("") && ProxyClient.compareVersion(platformName, "") <= 0))
          ProxyClient.debounceSoftKey = true; 
        if (platformName.startsWith("nokia3230/"))
          ProxyClient.leaveFullScreenForInput = true; 
        if (platformName.startsWith("nokia6260/")) {
          ProxyClient.legacyNokia = true;
          ProxyClient.skipScaleTest = true;
        } 
        if (platformName.startsWith("nokia6280/"))
          ProxyClient.mouseUp = true; 
        if (platformName.startsWith("nokia6600/")) {
          ProxyClient.leaveFullScreenForInput = true;
          ProxyClient.armed = true;
          ProxyClient.legacyNokia = true;
          ProxyClient.skipScaleTest = true;
        } 
        if (platformName.startsWith("nokia6620/")) {
          ProxyClient.legacyNokia = true;
          ProxyClient.skipScaleTest = true;
        } 
        if (platformName.startsWith("nokia6630/")) {
          ProxyClient.alertAfterInput = true;
          ProxyClient.mouseUp = true;
          // File access is turned off when compareVersion ranks the platform string below this
          // firmware string.
          if (ProxyClient.compareVersion(platformName, "/6.03.40") < 0)
            ProxyClient.filesAvailable = false; 
        } 
        if (platformName.startsWith("nokia6670/")) {
          ProxyClient.legacyNokia = true;
          ProxyClient.skipScaleTest = true;
        } 
        if (platformName.startsWith("nokia6680/"))
          ProxyClient.exitAfterPlatformRequest = true; 
        if (platformName.startsWith("nokia7610/")) {
          ProxyClient.leaveFullScreenForInput = true;
          ProxyClient.legacyNokia = true;
          ProxyClient.skipScaleTest = true;
        } 
        if (platformName.startsWith("nokia7710/")) {
          ProxyClient.leaveFullScreenForInput = true;
          ProxyClient.legacyNokia = true;
          ProxyClient.skipScaleTest = true;
        } 
        if (platformName.startsWith("nokia9300/") || platformName.startsWith("")) {
          ProxyClient.legacyNokia = true;
          ProxyClient.skipScaleTest = true;
          ProxyClient.doubleClick = true;
        } 
        if (platformName.startsWith("nokia9500/")) {
          ProxyClient.legacyNokia = true;
          ProxyClient.skipScaleTest = true;
          ProxyClient.doubleClick = true;
        } 
        if (platformName.startsWith(""))
          ProxyClient.doubleClick = true; 
        ProxyClient.cacheKey = "";
        ProxyClient.currentUrl = s3;
      } 
      // Family 3 tweaks; screens up to 176 wide run full screen and count as narrow.
      if (ProxyClient.handsetFamily == 3) {
        if (width <= 176)
          ProxyClient.fullScreen = true; 
        if (platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0) {
          ProxyClient.overflowed = true;
          if (platformName.indexOf("") < 0)
            ProxyClient.borderVisible = true; 
        } 
        if (platformName.indexOf("") >= 0) {
          ProxyClient.noFullScreen = true;
          ProxyClient.noDecode = true;
          ProxyClient.skipScaleTest = true;
        } 
        if (platformName.indexOf("symbian") >= 0) {
          ProxyClient.noDecode = true;
          ProxyClient.skipScaleTest = true;
        } 
        // A messaging class without the AMMS manager caps text boxes at 2475 characters.
        if (ProxyClient.classExists("javax.wireless.messaging.MultipartMessage") && !ProxyClient.classExists("javax.microedition.amms.GlobalManager")) {
          ProxyClient.textBoxSize = 2475;
        } 
        if (platformName.startsWith("sonyericssonp1") || platformName.startsWith("sonyericssonm600")) {
          ProxyClient.cacheKey = "";
          ProxyClient.currentUrl = s4;
        } 
        if (width <= 176)
          ProxyClient.narrowScreen = true; 
      } 
      // Family 1 keeps file access only when neither read nor write permission is denied, handles
      // keys on release and caps text boxes at 1024.
      if (ProxyClient.handsetFamily == 1) {
        ProxyClient.filesAvailable = (ProxyClient.filesAvailable && ProxyClient.readPermission != 0 && ProxyClient.writePermission != 0);
        ProxyClient.keysOnRelease = true;
        ProxyClient.textBoxSize = 1024;
        ProxyClient.barWidth = 290;
        if (width <= 176)
          ProxyClient.complete = true; 
        if (width >= 240)
          ProxyClient.wrapText = true; 
        if (platformName.indexOf("symbian") >= 0) {
          ProxyClient.noDecode = true;
          ProxyClient.skipScaleTest = true;
        } 
        if (hasJblend) {
          ProxyClient.defaultPalette = false;
          ProxyClient.autoLoad = false;
          ProxyClient.cacheKey = "";
          ProxyClient.currentUrl = s3;
        } 
        if (ProxyClient.classExists("com.mot.iden.multimedia.Lighting")) {
          ProxyClient.ready = true;
          ProxyClient.redraw = true;
          ProxyClient.skipScaleTest = true;
          ProxyClient.muted = true;
          ProxyClient.busy = true;
          ProxyClient.locked = true;
          ProxyClient.altConnection = true;
          ProxyClient.noScale = true;
        } 
      } 
      // Family 4 models are told apart by exact screen size, colour count and alpha levels.
      if (ProxyClient.handsetFamily == 4) {
        if (modelName.startsWith("")) {
          ProxyClient.opaque = true;
          ProxyClient.groupIndex = 2;
        }
        if (platformName.equals("") && alphaLevels == 2 && bool2 && width == 240 && height == 286 && colors == 65536) {
          ProxyClient.skipFrame = true;
          ProxyClient.textBoxSize = 256;
        } 
        if (width == 240 && height == 279 && colors == 65536 && alphaLevels == 256 && bool2)
          ProxyClient.entered = true; 
        if (width <= 176 && alphaLevels == 2)
          ProxyClient.firstRun = true; 
        ProxyClient.hasFocus = true;
        if (width == 320 && height == 186 && colors == 65536 && alphaLevels == 65536)
          ProxyClient.resetRequested = true; 
        ProxyClient.redraw = true;
        if ((width == 128 && height == 144) || (width == 176 && height == 204) || (width == 220 && height == 160))
          ProxyClient.ready = true; 
        ProxyClient.wrapText = true;
        if (platformName.startsWith("") || (ProxyClient.handsetAgent != null && (ProxyClient.handsetAgent.indexOf("") != -1 || ProxyClient.handsetAgent.indexOf("") != -1)))
          ProxyClient.filesAvailable = false; 
      } 
      // Matching platform strings move the handset into family 2 with a compact layout; otherwise
      // family 2 gets its rendering flags.
      if (platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0) {
        ProxyClient.compactLayout = true;
        ProxyClient.handsetFamily = 2;
      } else if (ProxyClient.handsetFamily == 2) {
        ProxyClient.keepExisting = true;
        ProxyClient.busy = true;
        ProxyClient.skipScaleTest = true;
        ProxyClient.nativeKeyRepeat = true;
        ProxyClient.doubleBuffer = true;
        if (width < 176)
          ProxyClient.fullScreen = true; 
        if (platformName.indexOf("") >= 0)
          ProxyClient.fullRepaint = true;
        if (platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0)
          ProxyClient.committed = true; 
        if (platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0)
          ProxyClient.dirtyRegion = true; 
      } 
      if (ProxyClient.handsetFamily == 8 && platformName.startsWith("")) {
        ProxyClient.keysOnRelease = true;
        ProxyClient.nativeSoftKeys = true;
      } 
      // Family 6 relies on native key repeat, direct rendering and an 79-block probe limit, and
      // adds double buffering when the canvas lacks it.
      if (ProxyClient.handsetFamily == 6) {
        ProxyClient.nativeKeyRepeat = true;
        ProxyClient.noTimeouts = true;
        ProxyClient.directRender = true;
        ProxyClient.deviceLimit = 2000;
        ProxyClient.resetRequested = true;
        ProxyClient.dirtyRegion = true;
        ProxyClient.complete = true;
        ProxyClient.blink = true;
        ProxyClient.limitedWidth = true;
        ProxyClient.maxProbeBlocks = 79;
        if (!Browser.canvas.isDoubleBuffered())
          ProxyClient.doubleBuffer = true; 
      } 
      if (ProxyClient.handsetFamily == 7) {
        ProxyClient.cacheKey = "";
        ProxyClient.currentUrl = s3;
        ProxyClient.memoryTest = true;
        ProxyClient.nativeSoftKeys = true;
        ProxyClient.directRender = true;
        ProxyClient.dirtyRegion = true;
        skipSms = true;
      } 
      // Handsets with no family get settings by platform name and screen size.
      if (ProxyClient.handsetFamily == -1) {
        if (platformName.startsWith(""))
          ProxyClient.nativeSoftKeys = true; 
        if (platformName.startsWith("windows ce")) {
          ProxyClient.compactLayout = true;
          if (!Browser.canvas.hasPointerEvents() || platformName.indexOf("palm treo 700w") >= 0)
            ProxyClient.nativeSoftKeys = true; 
          ProxyClient.noTimeouts = true;
        } 
        if (hasJblend) {
          ProxyClient.keysOnRelease = true;
          if ((platformName.equals("") && width == 320 && height == 186) || (width == 240 && height == 268)) {
            Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            // When the bold small font is no wider than the plain one for the same label, locked
            // is set, which makes the constructor use plain style for all its bold font slots.
            if (boldFont.stringWidth(ProxyClient.getResourceString(7)) <= plainFont.stringWidth(ProxyClient.getResourceString(7))) {
              ProxyClient.locked = true;
            }
          } 
        } else if (platformName.equals("")) {
          ProxyClient.compactLayout = true;
          if (width == 128 && height == 129)
            ProxyClient.skipCommand = true; 
        } 
        if (platformName.equals("jbed")) {
          ProxyClient.bold = true;
          ProxyClient.gradient = true;
          if (width == 128 && (height == 110 || height == 142)) {
            ProxyClient.skipCommand = true;
          }
        } 
        if (platformName.equals("jbed-fastdac")) {
          ProxyClient.nativeSoftKeys = true;
          ProxyClient.compactLayout = true;
          ProxyClient.textBoxSize = 260;
        } 
        if (platformName.equals("intent jte")) {
          if (!Browser.canvas.hasPointerEvents())
            ProxyClient.nativeSoftKeys = true; 
          ProxyClient.ticking = true;
        } 
        if (platformName.equals("jbed-fastbcc") && width == 240 && height == 325 && colors == 65536 && alphaLevels == 256 && bool2) {
          ProxyClient.groupIndex = 2;
          ProxyClient.hasPointer = true;
          ProxyClient.pointerMotion = true;
        } 
        if (ProxyClient.handsetAgent != null && ProxyClient.handsetAgent.toLowerCase().indexOf("") >= 0) {
          ProxyClient.wrapText = false;
        } else {
          ProxyClient.wrapText = true;
        } 
        if (platformName.startsWith("maui") || platformName.startsWith(""))
          ProxyClient.dirtyRegion = true; 
      } 
      // The handset family is known now
      this.sideMargin = ProxyClient.handsetFamily == 3 ? 4 : 8;
      this.padding = ProxyClient.handsetFamily != 1 && !ProxyClient.fullRepaint ? 4 : 2;
      if (ProxyClient.classExists("com.sprintpcs.util.System") || (profiles != null && profiles.indexOf("SPRINTPCS-1.0") >= 0)) {
        ProxyClient.gradient = true;
        skipSms = true;
        if (ProxyClient.handsetFamily == -1) {
          if ((width == 176 && (height == 177 || height == 182)) || (width == 128 && height == 136))
            ProxyClient.keysOnRelease = true; 
          if (width == 176 && height == 185 && colors == 65536 && alphaLevels == 256)
            ProxyClient.autoLoad = false; 
          if (Browser.canvas.hasRepeatEvents() && alphaLevels == 256)
            ProxyClient.nativeKeyRepeat = true; 
        } 
      } 
      // The SMS feature needs both messaging classes and is skipped for families and operators
      // flagged above.
      if (!skipSms)
        ProxyClient.smsSupported = (ProxyClient.classExists("javax.wireless.messaging.MessageConnection") && ProxyClient.classExists("javax.wireless.messaging.TextMessage")); 
      // Two agent strings set busyFlag; all other handsets run the sprite rotation test instead.
      if (ProxyClient.handsetAgent != null && (ProxyClient.handsetAgent.startsWith("Samsung-SPHA900") || ProxyClient.handsetAgent.startsWith("Samsung-SPHA920"))) {
        ProxyClient.busyFlag = true;
      } else {
        // Check whether transformed sprites are drawn at the right place
        Image image = Image.createImage(10, 20);
        Graphics graphics = image.getGraphics();
        Image tile = Image.createImage(10, 10);
        Sprite sprite = new Sprite(tile);
        Graphics tileGraphics = tile.getGraphics();
        // A correct 90-degree rotation of the tile with its top-right quarter black, drawn at (0,
        // 10), leaves pixel (9, 19) black; any other colour there sets dirtyRegion.
        sprite.setTransform(Sprite.TRANS_ROT90);
        tileGraphics.setColor(0);
        tileGraphics.fillRect(0, 0, 5, 5);
        sprite.setPosition(0, 0);
        sprite.paint(graphics);
        tileGraphics.setColor(16777215);
        tileGraphics.fillRect(0, 0, 10, 10);
        tileGraphics.setColor(0);
        tileGraphics.fillRect(5, 0, 5, 5);
        sprite.setPosition(0, 10);
        sprite.paint(graphics);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 9, 19, 1, 1);
        if ((pixel[0] & 0xFFFFFF) != 0)
          ProxyClient.dirtyRegion = true; 
      } 
      ProxyClient.prepareRuntime();
      ProxyClient.loadTransferSettings();
      ProxyClient.loadPayload();
      ProxyClient.loadBitmapFonts();
      // File support needs a ConnectionFactory; when it cannot be built, file features are
      // switched off.
      if (ProxyClient.filesAvailable)
        try {
          this.downloader = new ConnectionFactory();
        } catch (Exception exception) {
          ProxyClient.filesAvailable = false;
        }  
      productName = ProxyClient.hostName + " hifi" + ((ProxyClient.clientId.length() <= 0) ? "" : " ") + ProxyClient.clientId + ((ProxyClient.clientName.length() <= 0) ? "" : " ") + ProxyClient.clientName + "";
      userAgent = ProxyClient.hostName + "/4.1.11355/hifi/" + ProxyClient.clientId + "/" + ProxyClient.clientName;
      this.pointerActive = ProxyClient.hasPointer;
      // Bold slots fall back to plain style when locked is set.
      int boldStyle = ProxyClient.locked ? Font.STYLE_PLAIN : Font.STYLE_BOLD;
      ProxyClient.fonts = new Font[6];
      ProxyClient.fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      ProxyClient.fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, boldStyle, Font.SIZE_SMALL);
      ProxyClient.fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      ProxyClient.fonts[3] = Font.getFont(Font.FACE_PROPORTIONAL, boldStyle, Font.SIZE_MEDIUM);
      ProxyClient.fonts[4] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      ProxyClient.fonts[5] = Font.getFont(Font.FACE_PROPORTIONAL, boldStyle, Font.SIZE_LARGE);
      // Native soft keys need the system command bar, so full screen stays off with them.
      if (!ProxyClient.noFullScreen && !ProxyClient.nativeSoftKeys)
        setFullScreenMode(true); 
      Browser.display.setCurrent(this);
      if (ProxyClient.fastMode) {
        ProxyClient.titleVisible = true;
        ProxyClient.antialias = false;
        ProxyClient.dither = false;
      } 
      // slowMode is applied after fastMode, so with both set slowMode's values win, except
      // titleVisible which slowMode clears.
      if (ProxyClient.slowMode) {
        ProxyClient.titleVisible = false;
        ProxyClient.antialias = true;
        ProxyClient.dither = true;
      } 
      // The constructor returns with the splash on screen; the rest of start-up runs on this
      // thread in run().
      new Thread(this).start();
    }
    
    /**
     * Builds the translucent shades: a four-row strip under the header of black whose alpha falls
     * from 0xB3 to 0x1A, and one row at alpha 0x73 over the soft-key bar.
     */
    private void createShades() {
      int width = logicalWidth;
      if (ProxyClient.narrowScreen) {
        int size = width * 10;
        int[] pixels = new int[size];
        for (int i = 0; i < size; i++)
          pixels[i] = -1;
        Image.createRGBImage(pixels, width, 10, false);
      } 
      int[] bottomPixels = new int[width << 2];
      for (int x = 0; x < width; x++) {
        bottomPixels[x] = -1291845632;
        bottomPixels[x + width] = 1929379840;
        bottomPixels[x + 2 * width] = 855638016;
        bottomPixels[x + 3 * width] = 436207616;
      } 
      this.bottomShade = Image.createRGBImage(bottomPixels, width, 4, true);
      int[] topPixels = new int[width];
      for (int x = 0; x < width; x++)
        topPixels[x] = 1929379840; 
      this.topShade = Image.createRGBImage(topPixels, width, 1, true);
    }
    
    /**
     * Runs from the long-press timer; a newer touch or a release that cleared pressedTarget makes
     * the call do nothing.
     */
    private synchronized void onTouchHold(int seq) {
      if (seq == this.touchSeq && this.pressedTarget != null)
        ((ProxyClient) this.pressedTarget).onLongPress(); 
    }
    
    /**
     * Every page of the current tab recomputes its layout, needed whenever bars, tabs or screen
     * size change the free area.
     */
    private static void layoutPages() {
      for (int i = 0; i < tabStacks[currentTab].size(); i++) {
        ((ProxyClient) tabStacks[currentTab].elementAt(i)).layoutPage();
      } 
    }
    
    /**
     * Pushes a new page of the given type on the current tab, loads the URL with optional post
     * data and repaints through the active render path.
     */
    public final void showPopup(String url, String postData, int type, ProxyClient parent) {
      ProxyClient page = new ProxyClient(type, parent, currentTab);
      tabStacks[currentTab].addElement(page);
      page.openUrl(url, null, postData);
      page.layoutPage();
      if (ProxyClient.directRender) {
        BrowserTask.signalRepaint();
      } else {
        repaint();
      } 
    }
  
  /**
   * Opening the start tag or the start page marks the start as reached once and saves state; null
   * URLs are ignored, so commands without a URL do nothing.
   */
  public final synchronized void openUrl(String url, String referrer, String postData) {
    if (url != null) {
      if (ProxyClient.stripPrefix(url).equals(ProxyClient.charTag(66)))
        shortcutHintDue = false; 
      if (!ProxyClient.startReached && (url
        .equals(ProxyClient.charTag(65)) || url.equals(ProxyClient.startPageUrl))) {
        ProxyClient.startReached = true;
        ProxyClient.flushState(false);
      } 
      topPage().openUrl(url, referrer, postData);
    } 
  }

  /**
   * Form-mode pages (flag 16) are closed first; the page is marked closed and removed from the
   * current tab, and any pending shortcut is cleared.
   */
  public final void closePage(ProxyClient page) {
    if (page.hasFlag(16)) {
      page.close();
    }
    if (!tabsChosen)
      tabsEnabled = false; 
    page.closed = true;
    tabStacks[currentTab].removeElement(page);
    resetInput();
    repaint();
  }

  // Message the sync server sent for the start page, with its second line and flag bits 1..4
  public static boolean hasSyncMessage;
  public static String syncMessage = "";
  public static String syncMessageExtra;
  public static int syncMessageFlags;

  /**
   * Same as closePage.
   */
  public final void dismiss(ProxyClient page) {
    closePage(page);
  }

  public final void open(String url) {
    navigate(url);
  }

  // The bookmark page lists the folder the store stands at; path is that folder
  public final void showFolder(String path) {
    // Forces the bookmark page (tag 90) to rebuild even if it already has a callback.
    updateItem(90, true);
  }

  /**
   * A calendar is fetched only when none is passed, and an hour outside 0..23 is taken from it. In
   * compressed mode the result is 24-hour and zero-padded, so 9:05 gives 09:05. Otherwise hours
   * are folded to 12-hour: 13:07 gives 1:07 and hour 0 gives 12, followed by a suffix chosen by
   * whether the hour was before noon.
   */
  public static String formatTime(int hour, boolean addZoneOffset, Calendar time) {
    Calendar calendar = (time == null) ? ProxyClient.getCalendar(false, addZoneOffset) : time;
    if (hour < 0 || hour > 23)
      hour = calendar.get(Calendar.HOUR_OF_DAY); 
    int minute = calendar.get(Calendar.MINUTE);
    if (ProxyClient.compressed) {
      return ((hour >= 10) ? "" : "0") + hour + ":" + ((minute >= 10) ? "" : "0") + minute;
    }
    boolean morning = true;
    if (hour >= 12) {
      morning = false;
      hour -= 12;
    } 
    return "" + ((hour != 0) ? hour : 12) + ":" + ((minute >= 10) ? "" : "0") + minute + (!morning ? "" : "");
  }

  public static void showOverlay(String title, String message) {
    showTimedOverlay(0, title, message);
  }

  /**
   * The overlay page opens with the title and message as its post data; a positive delay schedules
   * a one-shot BrowserTask of kind 100 after that many ms.
   */
  public static void showTimedOverlay(int delay, String title, String message) {
    StringBuffer stringBuffer = new StringBuffer();
    ProxyClient.appendText(stringBuffer.append(""), title);
    if (message != null)
      ProxyClient.appendText(stringBuffer.append(""), message); 
    topPage().openUrl(new StringBuffer().append("overlay:").append(ProxyClient.charTag(70)).toString(), null, stringBuffer.toString());
    if (delay > 0)
      Browser.canvas.timer.schedule(new BrowserTask(100), delay); 
  }

  // A fixed key sequence toggles a flag and deletes a record store
  private void recordKey(int key) {
    // With no pattern configured the keys are not tracked.
    if (resetPattern.length == 0)
      return;
    // Shifts the window one place left so the newest key goes last.
    for (int i = 1; i < this.recentKeys.length; i++)
      this.recentKeys[i - 1] = this.recentKeys[i]; 
    this.recentKeys[this.recentKeys.length - 1] = key;
    // The loop reaches the last index only when every key matches the pattern in order; the match
    // flips the backward flag and deletes the store, and the finally block vibrates for 500 ms
    // even when deletion throws.
    for (int i = 0; i < this.recentKeys.length && this.recentKeys[i] == resetPattern[i]; i++) {
      if (i == this.recentKeys.length - 1) {
        ProxyClient.backward = !ProxyClient.backward;
        try {
          RecordStore.deleteRecordStore("");
        } catch (Exception exception) {
        } finally {
          Browser.display.vibrate(500);
        }
      }
    }
  }

  public static void showError(String message) {
    showOverlay(ProxyClient.getResourceString(37), message);
  }

  /**
   * Finds the page showing the tag URL and rebuilds it when forced or when it has no callback yet;
   * returns whether a rebuild happened.
   */
  public static boolean updateItem(int tag, boolean force) {
    ProxyClient page = findPageByUrl(ProxyClient.charTag(tag));
    if (page != null && (force || page.callback == null)) {
      page.pointerActive = true;
      page.rebuildPage();
      return true;
    } 
    return false;
  }

  /**
   * Setting holdTicks to -1 stops both timer and native key repeats.
   */
  private void resetPressState() {
    this.holdTicks = -1;
  }

  /**
   * Centres text vertically in the soft-key bar using the font's bar padding in topPads[fontId +
   * 6]; for logicalHeight 320, barHeight 18, text height 12 and pad 2 the y is 320 - 9 - 1 - 7 =
   * 303.
   */
  private static void drawLabel(Graphics graphics, int fontId, String text, int x, int anchor) {
    ProxyClient.drawText(graphics, fontId, text, x,
        logicalHeight - (barHeight >> 1) - 1 - (ProxyClient.barTextHeight(fontId) + ProxyClient.topPads[fontId + 6] >> 1), anchor);
  }

  public final void cancelClock() {
    if (this.tickTask != null) {
      this.tickTask.cancel();
      this.tickTask = null;
    } 
  }

  /**
   * Repaints only the soft-key bar once start-up is done; in landscape the logical bottom bar lies
   * along the physical left edge, so width and height swap and the rectangle starts at x 0.
   */
  public final void repaintBar() {
    if (ProxyClient.fullRepaint) {
      repaint();
      return;
    } 
    int top = logicalHeight - barHeight;
    int width = logicalWidth;
    int height = barHeight;
    if (ProxyClient.directRender) {
      BrowserTask.signalRepaint();
    } else if (this.initialized && !loading) {
      int x = Math.max(0, 0);
      int y = Math.max(top, 0);
      if (ProxyClient.landscape) {
        repaint(x, 0, top + height - y, width - x);
      } else {
        repaint(x, y, width - x, top + height - y);
      } 
    } else {
      repaint();
    } 
  }

  /**
   * Turns a logical rectangle into a physical one: in landscape (x, y, w, h) becomes
   * (logicalHeight - y - h, x, h, w).
   */
  public void repaintRegion(int x, int y, int width, int height) {
    if (ProxyClient.landscape) {
      repaint(logicalHeight - (y + height), x, height, width);
    } else {
      repaint(x, y, width, height);
    } 
  }

  /**
   * Starts the 500 ms progress ticker (BrowserTask kind 1) only if none is running, and marks its
   * start for the dot animation.
   */
  public final void startClock() {
    if (this.tickTask == null) {
      progressStart = System.currentTimeMillis();
      this.tickTask = new BrowserTask(1);
      this.timer.schedule(this.tickTask, 0L, 500L);
    } 
  }

    /**
     * Prepares the address editor: the commands are stripped and added again in a fixed order so
     * repeated calls never duplicate them. The history command appears only when recentUrls has
     * entries, and the current-address command only when the main page's URL is not an option key.
     */
    public final void showInput(String text) {
        if (ProxyClient.leaveFullScreenForInput) {
            setFullScreenMode(false);
        }
        if (ProxyClient.armed) {
            this.inputBox = createInputBox();
        } else {
            this.inputBox.removeCommand(commands[9]);
            this.inputBox.removeCommand(commands[10]);
            this.inputBox.removeCommand(commands[15]);
            this.inputBox.removeCommand(commands[18]);
            this.inputBox.removeCommand(commands[14]);
            this.inputBox.removeCommand(commands[11]);
        }
        removeEditCommands(this.inputBox);
        addEditCommands(this.inputBox, false, false);
        this.inputBox.addCommand(commands[9]);
        this.inputBox.addCommand(commands[10]);
        this.inputBox.addCommand(commands[11]);
        if (recentUrls.size() > 0) {
            this.inputBox.addCommand(commands[15]);
        }
        if (ProxyClient.parseOptionKey(findPageWithFlag(1).currentItem.url) == -1) {
            this.inputBox.addCommand(commands[18]);
        }
        addSystemCommand(this.inputBox);
        this.inputBox.setCommandListener(this);
        if (text == null) {
            this.inputBox.setString("");
        } else {
            this.inputBox.setString(text);
        }
        Browser.display.setCurrent(this.inputBox);
    }

    /**
     * The exit command is added only on handsets with noDecode set.
     */
    public static void addSystemCommand(Screen screen) {
        if (screen != null && ProxyClient.noDecode) {
            screen.addCommand(commands[14]);
        }
    }

    public static void triggerTouchHold(BrowserCanvas canvas, int seq) {
        canvas.onTouchHold(seq);
    }

    /**
     * releaseMemoryFrom(n) releases at level n - 1 and notifies pages with n; releaseMemoryTo(n)
     * releases at level n and notifies with n - 1.
     */
    public final void releaseMemoryFrom(int level) {
        releaseMemory(level - 1, level);
    }

    public static void releaseMemoryTo(int level) {
        releaseMemory(level, level - 1);
    }

    public static Callback topItem() {
        return topPage().currentItem;
    }

    /**
     * In landscape logical y is physicalWidth minus the physical x; for physicalWidth 240 a touch
     * at (40, 100) lands at logical (100, 200).
     */
    private static int toLogicalY(int x, int y) {
        return ProxyClient.landscape ? (physicalWidth - x) : y;
    }

    /**
     * Calling drawBars without graphics recomputes the soft-key slots and native commands without
     * drawing.
     */
    private void updateSoftKeys() {
        drawBars(null);
    }

    private static int toLogicalX(int x, int y) {
        return ProxyClient.landscape ? y : x;
    }

    public final void run() {
    setCommandListener(this);
    ProxyClient.recordTimeStamp();
    // Logical size starts equal to the physical one and swaps in landscape.
    logicalWidth = physicalWidth = getWidth();
    logicalHeight = physicalHeight = getHeight();
    if (ProxyClient.landscape) {
      logicalWidth = physicalHeight;
      logicalHeight = physicalWidth;
    } 
    // The rotation branch is skipped because the flag already matches; the call still sets
    // titleBarOn for the current orientation.
    setLandscape(ProxyClient.landscape);
    this.startupStage++;
    // Measure how fast the handset scales images
    if (ProxyClient.scaleSteps < 0) {
      this.probeImage = Image.createImage(80, 80);
      if (!ProxyClient.skipScaleTest) {
        long deadline = System.currentTimeMillis() + 1000L;
        do {
          this.probeImage = ProxyClient.scaleImage(this.probeImage, 0, 80 - (ProxyClient.scaleSteps << 1), 1, true);
          ProxyClient.scaleSteps++;
        } while (System.currentTimeMillis() < deadline && ProxyClient.scaleSteps < 10);
      } else {
        ProxyClient.scaleSteps = 3;
      } 
      if (ProxyClient.scaleSteps < ProxyClient.minLevel) {
        ProxyClient.muted = true;
        ProxyClient.smoothAnimation = false;
      } 
    } 
    // Measure how fast the handset draws full-screen images
    if (ProxyClient.lastError < 0) {
      this.probeImage = Image.createImage(physicalWidth, physicalHeight);
      Graphics graphics = Image.createImage(physicalWidth, physicalHeight).getGraphics();
      long deadline = System.currentTimeMillis() + 500L;
      do {
        ProxyClient.lastError++;
        graphics.drawImage(this.probeImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      } while (System.currentTimeMillis() < deadline);
      int minDraws = 10;
      if (ProxyClient.handsetFamily == 0)
        minDraws = 87; 
      if (ProxyClient.lastError < minDraws)
        ProxyClient.smoothAnimation = false; 
    } 
    // The first tab is built before the splash is flushed to the screen.
    resetTabs();
    repaint();
    serviceRepaints();
    if (ProxyClient.memoryTest) {
      if (commands[10] != null)
        removeCommand(commands[10]); 
      if (commands[7] != null)
        removeCommand(commands[7]); 
    } 
    int okType = Command.OK;
    int cancelType = Command.CANCEL;
    int backType = Command.BACK;
    int stopType = Command.STOP;
    int itemType = Command.ITEM;
    // Command types per family and input mode; later assignments override earlier ones, so opaque
    // handsets end with OK as CANCEL and cancel as ITEM.
    switch (ProxyClient.handsetFamily) {
      case 2:
        cancelType = Command.ITEM;
        break;
      case 3:
        cancelType = Command.BACK;
        break;
      default:
        break;
    } 
    if (ProxyClient.nativeSoftKeys) {
      itemType = Command.SCREEN;
      backType = Command.SCREEN;
      stopType = Command.SCREEN;
      cancelType = Command.SCREEN;
      okType = Command.ITEM;
    } 
    if (ProxyClient.memoryTest) {
      stopType = Command.CANCEL;
      backType = Command.CANCEL;
      cancelType = Command.CANCEL;
    }
    if (ProxyClient.borderVisible)
      cancelType = Command.ITEM; 
    if (ProxyClient.opaque) {
      okType = Command.CANCEL;
      cancelType = Command.ITEM;
    } 
    // Literal types follow Command's constants: 1 SCREEN, 2 BACK, 7 EXIT and 8 ITEM, so
    // commands[14] is the exit command commandAction checks for.
    commands[0] = new Command(ProxyClient.getResourceString(28), 1, 1);
    commands[1] = new Command(ProxyClient.getResourceString(43), 1, 1);
    commands[2] = new Command(ProxyClient.getResourceString(70), 1, 1);
    commands[10] = new Command(ProxyClient.getResourceString(1), cancelType, 10);
    commands[3] = new Command(ProxyClient.getResourceString(3), stopType, 20);
    commands[15] = new Command(ProxyClient.getResourceString(6), 8, 20);
    commands[18] = new Command(ProxyClient.getResourceString(106), 8, 20);
    commands[11] = new Command(ProxyClient.getResourceString(19), itemType, 20);
    commands[17] = new Command(ProxyClient.getResourceString(5), 1, 20);
    commands[12] = new Command(ProxyClient.getResourceString(4), backType, 10);
    commands[14] = new Command(ProxyClient.getResourceString(10), 7, 10);
    commands[4] = new Command(ProxyClient.getResourceString(4), backType, 10);
    commands[5] = new Command(ProxyClient.getResourceString(11), okType, 1);
    commands[6] = new Command(ProxyClient.getResourceString(12), cancelType, 10);
    commands[8] = new Command(ProxyClient.getResourceString(62), 1, 1);
    commands[9] = new Command(ProxyClient.getResourceString(0), okType, 1);
    commands[7] = new Command(ProxyClient.getResourceString(17), 1, 1);
    commands[16] = new Command(ProxyClient.getResourceString(66), 1, 10);
    commands[13] = new Command(ProxyClient.getResourceString(104), 1, 1);
    commands[19] = new Command(ProxyClient.getResourceString(108), 8, 20);
    commands[20] = new Command(ProxyClient.getResourceString(21), 1, 1);
    commands[21] = new Command(ProxyClient.getResourceString(109), 1, 1);
    commands[22] = new Command(ProxyClient.getResourceString(135), 1, 1);
    commands[37] = new Command(ProxyClient.getResourceString(35), 1, 1);
    commands[38] = new Command(ProxyClient.getResourceString(3), backType, 1);
    commands[27] = new Command(ProxyClient.getResourceString(168), 1, 1);
    commands[28] = new Command("", 1, 1);
    commands[29] = new Command(ProxyClient.getResourceString(15), okType, 1);
    commands[24] = new Command(ProxyClient.getResourceString(138), 1, 1);
    commands[25] = new Command(ProxyClient.getResourceString(28), 1, 1);
    commands[26] = new Command(ProxyClient.getResourceString(14), cancelType, 10);
    commands[36] = new Command(ProxyClient.getResourceString(156), okType, 1);
    commands[39] = new Command(ProxyClient.getResourceString(200), this.clipboardCommandType, 1);
    commands[41] = new Command(ProxyClient.getResourceString(202), this.clipboardCommandType, 1);
    commands[42] = new Command(ProxyClient.getResourceString(203), this.clipboardCommandType, 1);
    commands[40] = new Command(ProxyClient.getResourceString(201), this.editorCommandType, 5);
    commands[43] = new Command(ProxyClient.getResourceString(204), this.editorCommandType, 6);
    commands[44] = new Command(ProxyClient.getResourceString(206), this.editorCommandType, 7);
    commands[symbolsSlot] = new Command(ProxyClient.getResourceString(207), this.editorCommandType, 8);
    commands[digitsSlot] = new Command(ProxyClient.getResourceString(208), this.editorCommandType, 9);
    commands[slotC] = new Command(ProxyClient.getResourceString(209), this.editorCommandType, 10);
    commands[infoSlot] = new Command(ProxyClient.getResourceString(210), this.editorCommandType, 11);
    commands[45] = new Command(ProxyClient.getResourceString(205), this.editorCommandType, 12);
    commands[46] = new Command(ProxyClient.getResourceString(211), this.editorCommandType, 13);
    commands[47] = new Command(ProxyClient.getResourceString(212), this.editorCommandType, 14);
    commands[slotE] = new Command(ProxyClient.getResourceString(213), this.editorCommandType, 3);
    commands[53] = new Command(ProxyClient.getResourceString(28), 1, 1);
    // The blank placeholder is created once, as a BACK type, and both side slots start on it.
    if (commands[23] == null)
      commands[23] = new Command("", 2, 1); 
    leftSlot = 23;
    rightSlot = 23;
    this.inputBox = createInputBox();
    // layoutBars reads labels of commands 0 to 14, so it must run after they are created.
    layoutBars();
    ProxyClient.loadSettings();
    applyClock();
    // a rotation read back from the settings is applied like a new one
    if (ProxyClient.landscape) {
      ProxyClient.landscape = false;
      setLandscape(true);
    }
    // Visited pages fall back to an empty list with room for 30 when none are stored.
    visitedPages = ProxyClient.loadRecords(true, "", 0);
    if (visitedPages == null)
      visitedPages = new Vector(30); 
    ProxyClient.bookmarkStore = new BookmarkStore(90, 7);
    ProxyClient.bookmarkStore.items = ProxyClient.loadRecords(true, "", 0);
    if (ProxyClient.bookmarkStore.items == null)
      ProxyClient.bookmarkStore.items = ProxyClient.loadRecords(true, "", 0); 
    ProxyClient.speedDials = ProxyClient.loadRecords(true, "", 0);
    ProxyClient.pending = ProxyClient.loadRecords(true, "", 0);
    if (ProxyClient.bookmarkStore.items == null) {
      ProxyClient.bookmarkStore.items = new Vector();
      ProxyClient.defaultsMerged = false;
    } 
    boolean freshBookmarks = false;
    ProxyClient.bookmarkStore.setList(ProxyClient.bookmarkStore.items);
    // Missing speed dials mark a fresh install; the list is then padded to nine template records
    // with field 5 set to 83 and field 6 to 0.
    if (ProxyClient.speedDials == null) {
      ProxyClient.speedDials = new Vector();
      freshBookmarks = true;
    } 
    while (ProxyClient.speedDials.size() < 9) {
      Object[] record = ProxyClient.createRecordTemplate(false);
      record[5] = new Integer(83);
      record[6] = new Integer(0);
      ProxyClient.speedDials.addElement(record);
    } 
    // Search engines come from defaults tag 67 when none are stored; after a version change the
    // first entry is replaced by the new default and saved, and searchEngines shares the same
    // Vector as pending.
    if (ProxyClient.pending == null) {
      ProxyClient.pending = ProxyClient.loadRecords(false, null, 67);
    } else if (ProxyClient.versionChanged) {
      Vector defaults = ProxyClient.loadRecords(false, null, 67);
      if (defaults.size() > 0)
        ProxyClient.pending.setElementAt(defaults.elementAt(0), 0); 
      ProxyClient.saveList(ProxyClient.pending, false);
    } 
    ProxyClient.searchEngines = ProxyClient.pending;
    // Merge the default records into the saved ones
    if (!ProxyClient.defaultsMerged) {
      Vector defaults = ProxyClient.loadRecords(false, null, 66);
      int nextSlot = 0;
      for (int i = 0; i < defaults.size(); i++) {
        boolean found = false;
        Object[] record = (Object[])defaults.elementAt(i);
        if (ProxyClient.parseOptionKey((String)record[0]) == -1) {
          String hash = ProxyClient.stripNumberPrefix((String)record[0]);
          for (int j = 0; j < ProxyClient.bookmarkStore.items.size(); j++) {
            Object[] other = (Object[])ProxyClient.bookmarkStore.items.elementAt(j);
            if (ProxyClient.stripNumberPrefix((String)other[0]).equals(hash)) {
              found = true;
              break;
            } 
          } 
          if (!found)
            if (ProxyClient.hasFlag(record, 1)) {
              if (freshBookmarks)
                ProxyClient.speedDials.setElementAt(record, nextSlot++); 
            } else {
              ProxyClient.bookmarkStore.items.addElement(record);
            }  
        } 
      } 
      ProxyClient.saveList(ProxyClient.bookmarkStore.items, true);
      ProxyClient.saveList(ProxyClient.speedDials, true);
    } 
    // The merge runs once; the flag is saved with the next state flush.
    ProxyClient.defaultsMerged = true;
    // Give records that share the same id fresh ids
    if (!ProxyClient.duplicatesFixed) {
      boolean changed = false;
      for (int i = 0; i < ProxyClient.bookmarkStore.items.size() - 1; i++) {
        Object[] record = (Object[])ProxyClient.bookmarkStore.items.elementAt(i);
        byte[] id = (byte[])record[7];
        for (int j = i + 1; j < ProxyClient.bookmarkStore.items.size(); j++) {
          Object[] other = (Object[])ProxyClient.bookmarkStore.items.elementAt(j);
          if (ProxyClient.equalBytes(id, (byte[])other[7])) {
            changed = true;
            if (record != null) {
              if (ProxyClient.getIntAt(record, 5) != 97 && ProxyClient.getIntAt(record, 5) != 82)
                record[5] = new Integer(65); 
              record[7] = ProxyClient.randomBytes();
              record = null;
            } 
            if (ProxyClient.getIntAt(other, 5) != 97 && ProxyClient.getIntAt(other, 5) != 82)
              other[5] = new Integer(65); 
            other[7] = ProxyClient.randomBytes();
          } 
        } 
      } 
      // duplicatesFixed is set only when something changed, and then the list and state are saved.
      if (changed) {
        ProxyClient.duplicatesFixed = true;
        ProxyClient.saveList(ProxyClient.bookmarkStore.items, false);
        ProxyClient.flushState(false);
      } 
    } 
    if (BookmarkStore.normalize(ProxyClient.bookmarkStore.items, false))
      ProxyClient.saveList(ProxyClient.bookmarkStore.items, true); 
    ProxyClient.measureMemory();
    // More than 200000 bytes of memory enables the cache; less than four bytes per screen pixel
    // plus 50000 (357200 for 240x320) sets dirtyRegion.
    if (ProxyClient.memorySize > 200000L)
      ProxyClient.cacheEnabled = true; 
    if (ProxyClient.memorySize < ((getWidth() * getHeight()) << 2) + 50000)
      ProxyClient.dirtyRegion = true; 
    this.startupStage++;
    repaint();
    serviceRepaints();
    boolean startOpened = false;
    // Without a payload the start page is opened first and the thread waits on this canvas until
    // loading clears; if the payload is still missing, start-up ends without loading images.
    if (!ProxyClient.payloadLoaded) {
      startOpened = true;
      ProxyClient.startReached = false;
      openStart();
      while (loading)
        ProxyClient.waitMonitor(this, 0);
      if (!ProxyClient.payloadLoaded) {
        this.initialized = true;
        repaint();
        return;
      } 
    } 
    if (!ProxyClient.compactLayout) {
      Image image = ProxyClient.loadImageById(6);
      ProxyClient.singlePixelIcons = (image != null && image.getWidth() == 1);
    } 
    // loadImages uses barHeight and gradientColors, so it follows layoutBars.
    loadImages();
    this.startupStage++;
    repaint();
    serviceRepaints();
    if (!startOpened)
      openStart(); 
    this.initialized = true;
    repaint();
    serviceRepaints();
    ProxyClient.flushState(false);
  }

  private Vector createPages() {
    Vector vector = new Vector();
    // The new view lays itself out against its tab's stack, so the stack is in place first
    tabStacks[currentTab] = vector;
    // Page type 1 is the base page of a tab.
    this.currentPage = new ProxyClient(1, null, currentTab);
    vector.addElement(this.currentPage);
    return vector;
  }

  /**
   * Starts over with one tab; on touch screens the touch margin becomes the smaller screen side
   * divided by 26, but at least 6 (9 for 240x320).
   */
  public void resetTabs() {
    tabStacks = new Vector[1];
    currentTab = 0;
    tabStacks[currentTab] = createPages();
    if (ProxyClient.hasPointer)
      ProxyClient.touchMargin = Math.max(6, Math.min(physicalWidth, physicalHeight) / 26); 
  }

  /**
   * Appends one tab at the end and initialises it; when not shown, currentTab goes back to the
   * previous tab so the new one waits in the background.
   */
  public void pushTab(boolean show) {
    int previousTab = currentTab;
    currentTab = tabStacks.length;
    Vector[] stacks = new Vector[currentTab + 1];
    System.arraycopy(tabStacks, 0, stacks, 0, tabStacks.length);
    tabStacks = stacks;
    initTab(show);
    if (!show)
      currentTab = previousTab; 
  }

  /**
   * createPages replaces currentPage, so the page shown before is saved and restored when the new
   * tab is not shown; the new base page opens local page 65 or 8201 depending on minimalTabs.
   */
  public void initTab(boolean show) {
    ProxyClient shown = this.currentPage;
    tabStacks[currentTab] = createPages();
    if (show)
      this.currentPage = (ProxyClient)tabStacks[currentTab].firstElement(); 
    else
      this.currentPage = shown;
    ((ProxyClient)tabStacks[currentTab].firstElement())
      .openLocalPage(ProxyClient.minimalTabs ? 65 : 8201);
  }
  
  /**
   * Out-of-range indexes wrap, so -1 selects the last tab.
   */
  public final void setTab(int tab) {
    currentTab = tab;
    wrapTab();
    refreshTab();
  }
    
    private void wrapTab() {
      if (currentTab >= tabStacks.length) {
        currentTab = 0;
      } else if (currentTab < 0) {
        currentTab = tabStacks.length - 1;
      } 
    }
  
  private void refreshTab() {
    syncPage();
    layoutPages();
    repaint();
  }

  /**
   * A tab without a stack is built on demand and shown.
   */
  private void syncPage() {
    if (tabStacks[currentTab] != null) {
      this.currentPage = (ProxyClient)tabStacks[currentTab].firstElement();
    } else {
      initTab(true);
    } 
  }

  /**
   * Moves to the previous tab, then removes the closed one by shifting later stacks down and
   * dropping the last slot; a single tab is never removed. Closing tab 0 of 3 first wraps
   * currentTab to 2, which the second wrapTab turns into 0 after the array shrinks to 2, and
   * refreshTab re-reads currentPage. Each base page gets its new index as viewId.
   */
  public void popTab() {
    int closedTab = currentTab;
    currentTab--;
    wrapTab();
    syncPage();
    if (tabStacks.length > 1 && closedTab >= 0 && closedTab < tabStacks.length) {
      int tail = tabStacks.length - closedTab - 1;
      Vector[] stacks = new Vector[tabStacks.length - 1];
      if (tail > 0) {
        System.arraycopy(tabStacks, closedTab + 1, tabStacks, closedTab, tail);
      }
      System.arraycopy(tabStacks, 0, stacks, 0, stacks.length);
      tabStacks = stacks;
    } 
    int tab = tabStacks.length;
    while (--tab >= 0)
      ((ProxyClient) tabStacks[tab].firstElement()).viewId = tab; 
    wrapTab();
    refreshTab();
  }
  
  /**
   * Any running find ends before editing starts.
   */
  public static void showInput(String title, String text, int constraints, boolean search) {
    Callback callback;
    if ((callback = topItem()) != null)
      callback.endFind(); 
    // Capacity starts at the text length but at least 5524, or ProxyClient.textBoxSize when set.
    int maxSize = Math.max(5524, text.length());
    if (ProxyClient.textBoxSize > 0)
      maxSize = ProxyClient.textBoxSize; 
    // Retry with a smaller size when the handset refuses the editor
    for (; maxSize > 255; maxSize -= maxSize / 10) {
      if (text.length() > maxSize)
        text = text.substring(0, maxSize); 
      EditorBox box;
      try {
        box = new EditorBox("", text, maxSize, constraints);
      } catch (Exception exception) {
        continue;
      } 
      if (title == null)
        title = ProxyClient.getResourceString(40); 
      // The title shows the capacity the handset granted, in parentheses.
      box.setTitle(new StringBuffer().append(title).append(" (").append(box.getMaxSize()).append(")").toString());
      attachEditCommands(box, true, search);
      // On handsets with skipCommand the next command event after the editor opens is swallowed.
      Browser.canvas.suppressCommands = ProxyClient.skipCommand;
      box.setCommandListener(Browser.canvas);
      Browser.display.setCurrent(box);
      break;
    } 
    // The first use of the editor is recorded once and saved.
    if (!ProxyClient.editorUsed) {
      ProxyClient.editorUsed = true;
      ProxyClient.flushState(false);
    } 
  }
  
  /**
   * Search editors get the search command and mode 4, which commandAction reads back to keep
   * search mode when commands are rebuilt.
   */
  public static void attachEditCommands(EditorBox box, boolean paramBoolean1, boolean search) {
    addEditCommands(box, paramBoolean1, true);
    box.addCommand(commands[9]);
    box.addCommand(commands[10]);
    if (search) {
      box.addCommand(commands[19]);
      box.mode = 4;
    } 
    addSystemCommand(box);
  }
  
  /**
   * Clipboard commands follow the mark state: no mark and no clipboard text offers the mark
   * command; clipboard text offers paste and clear; a mark with no text offers copy and unmark.
   * The history command needs historyEnabled.
   */
  public static void addEditCommands(EditorBox box, boolean paramBoolean1, boolean offerSmartInput) {
    if (ProxyClient.allowRetry) {
      if (!EditorBox.isMarking() && EditorBox.currentText.length() == 0) {
        box.addCommand(commands[39]);
      } else if (EditorBox.currentText.length() != 0) {
        box.addCommand(commands[42]);
        box.addCommand(commands[43]);
      } else if (EditorBox.isMarking() && EditorBox.currentText.length() == 0) {
        box.addCommand(commands[41]);
        box.addCommand(commands[40]);
      }  
      if (ProxyClient.historyEnabled)
        box.addCommand(commands[44]); 
    }
    if (paramBoolean1 && ProxyClient.acceptGzip)
      box.addCommand(commands[45]); 
    if (offerSmartInput && ProxyClient.offerSmartInput) {
      box.addCommand(commands[46]);
      box.addCommand(commands[47]);
    } 
  }
  
  /**
   * Removes every editor command so they can be added again in a new state.
   */
  public static void removeEditCommands(EditorBox box) {
    box.removeCommand(commands[9]);
    box.removeCommand(commands[10]);
    box.removeCommand(commands[39]);
    box.removeCommand(commands[41]);
    box.removeCommand(commands[40]);
    box.removeCommand(commands[43]);
    box.removeCommand(commands[44]);
    box.removeCommand(commands[42]);
    box.removeCommand(commands[45]);
    box.removeCommand(commands[46]);
    box.removeCommand(commands[47]);
  }
  
  /**
   * For levels 2 and up, or negative, cached page callbacks in visited pages and the current tab's
   * histories are gathered, skipping those on screen. Chosen callbacks drop their cache with
   * releaseMemory(2) and lose their record link; the rest shrink with pageLevel + 1. Pages are
   * then notified of pageLevel, and levels 1 and up also clear the image cache.
   */
  private static void releaseMemory(int level, int pageLevel) {
    try {
      if (level >= 2 || level < 0) {
        Vector released = new Vector();
        Vector records = new Vector();
                
        for (int j = visitedPages.size() - 1; j >= 0; j--) {
          collectItem(level, released, records, (Object[])visitedPages.elementAt(j));
        }
                
        for (int k = 0; k < tabStacks[currentTab].size(); k++) {
          ProxyClient page = (ProxyClient)tabStacks[currentTab].elementAt(k);
          for (int m = page.history.size() - 1; m >= 0; m--) {
            collectItem(level, released, records, (Object[])page.history.elementAt(m));
          }
        }
        for (int k = records.size() - 1; k >= 0; k--) {
          Object[] record = (Object[])records.elementAt(k);
          Callback callback = (Callback)record[8];
          if (released.contains(callback)) {
            callback.releaseMemory(2);
            record[8] = null;
          } else {
            callback.releaseMemory(pageLevel + 1);
          }
        }
      }
            
      int count = tabStacks[currentTab].size();
      while (count-- > 0) {
        ((ProxyClient)tabStacks[currentTab].elementAt(count)).notifyPage(pageLevel);
      }
            
      if (pageLevel >= 1) {
        ProxyClient.clearImageCache(null);
      }
            
    } catch (OutOfMemoryError outOfMemory) {
      // When memory runs out during release, every cached callback that is not its page's current
      // item is unlinked so the garbage collector can reclaim it.
      for (int j = 0; j < visitedPages.size(); j++) {
        Object[] record;
        Callback callback;
        if ((callback = (Callback)(record =
            (Object[])visitedPages.elementAt(j))[8]) != null && callback.page.currentItem != callback) {
          record[8] = null;
        }
      }

      for (int j = 0; j < tabStacks[currentTab].size(); j++) {
        ProxyClient page = (ProxyClient) tabStacks[currentTab].elementAt(j);
        for (int k = 0; k < page.history.size(); k++) {
          Object[] record;
          Callback callback;
          if ((callback = (Callback)(record =
              (Object[])page.history.elementAt(k))[8]) != null && callback.page.currentItem != callback) {
            record[8] = null;
          }
        }
      }
    } 
    System.gc();
  }

  /**
   * Records without a callback, records already seen and callbacks on screen are skipped. A
   * non-negative level selects every callback; a negative one keeps a list sorted by ascending
   * lastUsed and trims it to 5, so only the five least recently used are released.
   */
  private static void collectItem(int level, Vector released, Vector records, Object[] record) {
    Callback callback;
    if ((callback = (Callback)record[8]) == null || records.contains(record) || callback.page.currentItem == callback)
      return; 
    records.addElement(record);
    if (released.contains(callback))
      return; 
    if (level >= 0) {
      released.addElement(callback);
    } else {
      int i;
      for (i = 0; i < released.size() && ((Callback)released.elementAt(i)).lastUsed <= callback.lastUsed; i++);
      released.insertElementAt(callback, i);
      if (released.size() > 5)
        released.removeElementAt(released.size() - 1); 
    } 
  }
  
  /**
   * Unlinks cached callbacks from all visited records and from the history of the current tab's
   * base page.
   */
  public static void clearItemCaches() {
    for (int i = 0; i < visitedPages.size(); i++) {
      Object[] record = (Object[])visitedPages.elementAt(i);
      record[8] = null;
    } 
    ProxyClient page = (ProxyClient)tabStacks[currentTab].firstElement();
    for (int i = 0; i < page.history.size(); i++) {
      Object[] record = (Object[])page.history.elementAt(i);
      record[8] = null;
    } 
  }
  
  public final void navigateTag(int tag) {
    navigate(ProxyClient.charTag(tag));
  }
  
  public final void navigate(String url) {
    openUrl(url, null, null);
  }

  // Set by key 0 on a page.
  public boolean menuRequested;

  // The menu open over the canvas while ProxyClient.menuActive is set.
  public Menu menu;
  // Opens the message page tag as an overlay.
  public final void showMessage(String tag) {
    openUrl("overlay:" + tag, null, null);
  }

  // The page load failed: the progress clock stops.
  public final void handleError() {
    cancelClock();
    repaintBar();
  }

  // The page load was cancelled: the progress clock stops.
  public final void handleAbort() {
    cancelClock();
    repaintBar();
  }

  // A page from the network has loaded: the progress clock stops.
  public final void onPageLoaded() {
    cancelClock();
    repaintBar();
  }
  
  /**
   * A branded start address is still to be loaded.
   */
  private static boolean hasPendingLoad() {
    return (!ProxyClient.startReached && ProxyClient.brand != null && ProxyClient.brand.length() > 0);
  }
  
  /**
   * The first branded load resets the server index to -1 and marks the connection as tried.
   */
  private void openStart() {
    if (hasPendingLoad()) {
      if (!ProxyClient.connectedOk) {
        ProxyClient.connectedOk = true;
        ProxyClient.serverIndex = -1;
      } 
      navigate(ProxyClient.brand);
    } else {
      navigate(ProxyClient.charTag(65));
    } 
  }
  
  /**
   * Tries a 400-character non-predictive URL editor and falls back to 200 characters with no
   * constraints if the handset refuses.
   */
  private static EditorBox createInputBox() {
    try {
      return new EditorBox(ProxyClient.getResourceString(39), "", 400, TextField.URL | TextField.NON_PREDICTIVE);
    } catch (Exception exception) {
      return new EditorBox(ProxyClient.getResourceString(39), "", 200, 0);
    } 
  }

  /**
   * Searches from the top of the current tab down, so the topmost page showing the URL wins.
   */
  public static ProxyClient findPageByUrl(String url) {
    int i = tabStacks[currentTab].size();
    while (i-- > 0) {
      ProxyClient page;
      if ((page = ((ProxyClient)tabStacks[currentTab].elementAt(i)))
        .currentItem != null && url.equals(page.currentItem.url))
        return page; 
    } 
    return null;
  }
  
  public static ProxyClient findPageWithFlag(int flag) {
    int i = tabStacks[currentTab].size();
    while (i-- > 0) {
      ProxyClient page;
      if ((page = ((ProxyClient)tabStacks[currentTab].elementAt(i))).hasFlag(flag))
        return page; 
    } 
    return null;
  }
  
  /**
   * In form mode every key except select and left soft is allowed, and right soft only when its
   * slot is 26.
   */
  private static boolean isAllowedKey(int key) {
    if (inFormMode())
      return (key != -5 && key != -6 && (key != -7 || rightSlot == 26)); 
    int[] keys = allowedKeys;
    for (int i = 0; i < keys.length; i++) {
      if (keys[i] == key)
        return true; 
    } 
    return false;
  }
  
  /**
   * On a change the flag is saved as outdated, the bars are laid out again and sizeChanged(-1, -1)
   * forces the new logical size. A fixed-width main page rebuilds when the width changed; a wider
   * page shows overlay tag 126 when showStartupDialog is set.
   */
  public final void setLandscape(boolean rotated) {
    try {
      if (rotated != ProxyClient.landscape) {
        ProxyClient.landscape = rotated;
        ProxyClient.settingsOutdated = true;
        Browser.canvas.layoutBars();
        Browser.canvas.sizeChanged(-1, -1);
        ProxyClient page = findPageWithFlag(1);
        if (page != null && page.currentItem != null)
          if (page.currentItem.fixedWidth) {
            if (page.currentItem.lastWidth != logicalWidth) {
              page.pointerActive = true;
              page.rebuildPage();
            } 
          } else if (page.currentItem.lastWidth > logicalWidth && ProxyClient.showStartupDialog) {
            navigate(new StringBuffer().append("overlay:").append(ProxyClient.charTag(126)).toString());
          } 
      } 
      ProxyClient.titleBarOn = false;
      // The title bar holds the soft key label only on wide handsets with doubleClick, and in
      // landscape only with a pointer.
      if (ProxyClient.doubleClick && physicalWidth > 300)
        ProxyClient.titleBarOn = (!rotated || ProxyClient.hasPointer); 
    } catch (Throwable throwable) {
      ProxyClient.titleBarOn = (rotated && !ProxyClient.hasPointer) ^ (ProxyClient.doubleClick && physicalWidth > 300);
    } 
  }
  
  // Runs the clock of the soft key bar while ProxyClient.active is set
  public final void applyClock() {
    if (ProxyClient.active) {
      if (this.clockTask == null) {
        this.clockTask = new BrowserTask(2);
        int second = Calendar.getInstance().get(Calendar.SECOND);
        // The first tick lands just after the next whole minute (second 45 gives 16 s), then every
        // 60 s.
        this.timer.scheduleAtFixedRate(this.clockTask, ((61 - second) * 1000), 60000L);
        updateClock();
      } 
    } else if (this.clockTask != null) {
      this.clockTask.cancel();
      this.clockTask = null;
      this.clockText = "";
      repaintBar();
    } 
  }

  /**
   * Works out bar sizes from the fonts, loads the skin image into palette, icons and gradient, and
   * relays out every page.
   */
  public final void layoutBars() {
    byte[] bytes = ProxyClient.topPads;
    int plainFont = ProxyClient.fontIndex(0);
    // Pads start at -128 so widenFontPadding can raise them to the largest value any label needs.
    ProxyClient.bottomPads[ProxyClient.fontIndex(0)] = -128;
    bytes[plainFont] = -128;
    bytes = ProxyClient.topPads;
    int boldFont = ProxyClient.fontIndex(1);
    ProxyClient.bottomPads[ProxyClient.fontIndex(1)] = -128;
    bytes[boldFont] = -128;
    for (int i = 0; i <= 14; i++) {
      ProxyClient.widenFontPadding(ProxyClient.fontIndex(0), commands[i].getLabel());
      ProxyClient.widenFontPadding(ProxyClient.fontIndex(1), commands[i].getLabel());
    } 
    for (int i = 20; i <= 23; i++) {
      ProxyClient.widenFontPadding(ProxyClient.fontIndex(0), ProxyClient.getResourceString(i));
      ProxyClient.widenFontPadding(ProxyClient.fontIndex(1), ProxyClient.getResourceString(i));
    } 
    // Slots 6 and 7 keep the pads the bar labels need; after the base fonts are remeasured, the
    // base pad is subtracted so they hold only the extra.
    ProxyClient.topPads[6] = ProxyClient.bottomPads[ProxyClient.fontIndex(0)];
    ProxyClient.topPads[7] = ProxyClient.bottomPads[ProxyClient.fontIndex(1)];
    ProxyClient.bottomPads[6] = ProxyClient.bottomPads[ProxyClient.fontIndex(0)];
    ProxyClient.bottomPads[7] = ProxyClient.bottomPads[ProxyClient.fontIndex(1)];
    for (int i = 0; i < 6; i++) {
      bytes = ProxyClient.topPads;
      ProxyClient.bottomPads[i] = -128;
      bytes[i] = -128;
      ProxyClient.widenFontPadding(i, "");
    } 
    ProxyClient.topPads[6] -= ProxyClient.bottomPads[ProxyClient.fontIndex(0)];
    ProxyClient.topPads[7] -= ProxyClient.bottomPads[ProxyClient.fontIndex(1)];
    ProxyClient.bottomPads[6] -= ProxyClient.bottomPads[ProxyClient.fontIndex(0)];
    ProxyClient.bottomPads[7] -= ProxyClient.bottomPads[ProxyClient.fontIndex(1)];
    // Bar height is the taller of the two bar fonts plus 3, plus 4 on touch screens (10 when
    // opaque) except family 6, and at least 14, or 18 once it reaches 16; a 13-pixel font gives
    // 16, raised to 18.
    barHeight = Math.max(ProxyClient.fontHeight(0), ProxyClient.fontHeight(1)) + 3;
    rowHeight = Math.max(10, ProxyClient.barTextHeight(1)) + 3;
    if (ProxyClient.hasPointer && ProxyClient.handsetFamily != 6)
      barHeight += (ProxyClient.opaque ? 6 : 0) + 4; 
    barHeight = Math.max(barHeight, (barHeight >= 16) ? 18 : 14);
    palette = new int[42];
    this.gradientColors = new int[rowHeight];
    Image image;
    // The skin comes from /s.png or from image resource 68.
    if ((image = ProxyClient.loadImage("/s.png")) == null)
      image = ProxyClient.loadImageById(68); 
    // Without a skin image gradientColors stays zero and no icons are made.
    if (image != null) {
      image.getRGB(palette, 0, 42, 0, 21, 42, 1);
      for (int i = 0; i < 42; i++)
        palette[i] = palette[i] & ~0; 
      // Tab-count and lock icons exist only when the skin is wide enough; each is scaled to
      // rowHeight.
      if (image.getWidth() > 62)
        this.tabCountIcon = ProxyClient.scaleImage(Image.createImage(image, 62, 0, 20, 22, 0), 1, rowHeight, 1, false); 
      if (image.getWidth() > 82)
        this.lockIcon = ProxyClient.scaleImage(Image.createImage(image, 82, 0, 20, 22, 0), 1, rowHeight, 1, false); 
      this.buttonGlow = ProxyClient.scaleImage(Image.createImage(image, 42, 0, 20, 20, 0), 0, barHeight - 1, 1, false);
      image = ProxyClient.scaleImage(
          Image.createImage(image, 0, 0, 42, 22, 0), 1, rowHeight, 1, false);
      // The left column of the scaled strip gives one gradient colour per row.
      Image.createImage(image, 0, 0, 1, rowHeight, 0).getRGB(this.gradientColors, 0, 1, 0, 0, 1, rowHeight);
    } 
    this.titleBarImage = image;
    reverseGradient = new int[rowHeight];
    for (int i = 0; i < rowHeight; i++)
      reverseGradient[i] = this.gradientColors[rowHeight - i - 1]; 
    ProxyClient.palette = palette;
    iconSize = Math.min(16, rowHeight - 4);
    ProxyClient.clearImageCache(null);
    ProxyClient.cipherBytes = ProxyClient.readRecord(86);
    layoutPages();
  }
  
  /**
   * Loads the bar icon, page state icons, shadows and icon sheets; the sheets are loaded once
   * because the static arrays are checked for null.
   */
  public final void loadImages() {
    byte[] data = ProxyClient.readResource(8);
    Object[] decoded = new Object[3];
    ProxyClient.decodeImage(data, 0, data.length, 256, decoded);
    // Short bars get the icon resampled to 12 pixels high, with the width recomputed from the
    // pixel count.
    if (barHeight < 18) {
      decoded[0] = ProxyClient.resample((int[]) decoded[0], ((Integer) decoded[1]).intValue(), ((Integer) decoded[2]).intValue(), 12, 1, true);
      decoded[1] = new Integer(((int[]) decoded[0]).length / 12);
      decoded[2] = new Integer(12);
    }
    this.barIcon = Image.createRGBImage((int[]) decoded[0], ((Integer) decoded[1]).intValue(), ((Integer) decoded[2]).intValue(), true);
    // (barHeight - icon height) / 2 - 1, so an 18-pixel bar and 12-pixel icon give 2.
    this.barIconMargin = (barHeight - this.barIcon.getHeight() >> 1) - 1;
    // The blended copy is the icon composited over the bar gradient so it can be drawn without
    // alpha.
    this.blendedBarIcon = ProxyClient.blendImage(decoded, this.gradientColors, -this.barIconMargin);
    if (Callback.stateIcons == null) {
      Callback.stateIcons = new Image[4];
      Image image1;
      if ((image1 = ProxyClient.loadImageById(2)) != null) {
        // Four 11x10 state icons are stacked in the sheet; shadow corners and edges follow at y 40
        // and 44 when the default palette is on.
        Callback.stateIcons[0] = ProxyClient.subImage(image1, 0, 0, 11, 10, 0);
        Callback.stateIcons[1] = ProxyClient.subImage(image1, 0, 10, 11, 10, 0);
        Callback.stateIcons[2] = ProxyClient.subImage(image1, 0, 20, 11, 10, 0);
        Callback.stateIcons[3] = ProxyClient.subImage(image1, 0, 30, 11, 10, 0);
        if (ProxyClient.defaultPalette) {
          shadowTopRight = ProxyClient.subImage(image1, 0, 40, 4, 4, 0);
          shadowBottomRight = ProxyClient.subImage(image1, 4, 40, 4, 4, 0);
          shadowBottomLeft = ProxyClient.subImage(image1, 0, 44, 4, 4, 0);
          shadowBottom = ProxyClient.subImage(image1, 4, 44, 1, 4, 0);
          shadowRight = ProxyClient.subImage(image1, 4, 44, 1, 4, 6);
        }
      }
    }
    if (Callback.iconImages == null) {
      Callback.iconImages = new Image[35];
      if (ProxyClient.autoLoad) {
        // Large icons load from ids 71 up, six of them, or five on legacyNokia or noDecode
        // handsets; without autoLoad five come from ids 77 up.
        for (int i = 0; (!ProxyClient.legacyNokia && !ProxyClient.noDecode || i < 5) && i < 6; i++) {
          Callback.iconImages[i] = ProxyClient.loadImageById(71 + i);
        }
      } else {
        for (int i = 0; i < 5; i++) {
          Callback.iconImages[i] = ProxyClient.loadImageById(77 + i);
        }
      }
      Image image1 = ProxyClient.loadImageById(87);
      // Slots 6 to 17 are twelve 12x12 icons cut side by side from sheet 87.
      for (int i = 6; i < 18; i++) {
        Callback.iconImages[i] = Image.createImage(image1, (i - 6) * 12, 0, 12, 12, 0);
      }
      Image image2 = ProxyClient.loadImageById(88);
      Callback.iconImages[18] = Image.createImage(image2, 0, 0, 8, 8, 0);
      Callback.iconImages[19] = Image.createImage(image2, 0, 8, 9, 16, 0);
      Callback.iconImages[20] = Image.createImage(image2, 9, 0, 6, 8, 0);
      Callback.iconImages[21] = Image.createImage(image2, 9, 8, 6, 8, 0);
      Callback.iconImages[22] = Image.createImage(image2, 15, 0, 12, 12, 0);
      Callback.iconImages[23] = Image.createImage(image2, 9, 17, 6, 6, 0);
      Callback.iconImages[24] = Image.createImage(image2, 15, 15, 9, 9, 0);
      Callback.iconImages[26] = Image.createImage(image2, 23, 15, 9, 9, 0);
      Image image3 = ProxyClient.loadImageById(89);
      Callback.iconImages[25] = Image.createImage(image3, 12, 0, 12, 12, 0);
      Callback.iconImages[29] = Image.createImage(image3, 17, 24, 5, 5, 0);
    }
    if (iconData == null) {
      iconData = ProxyClient.readResource(3);
    }
  }

    /**
     * Maps a Command by identity to the URL it opens; commands without a mapping return null,
     * which openUrl ignores.
     */
    private static String commandUrl(Command command) {
        if (command == commands[0]) {
            return new StringBuffer().append("menu:").append(ProxyClient.charTag(66)).toString();
        }
        if (command == commands[11]) {
            return new StringBuffer().append("dialog:").append(ProxyClient.charTag(32)).toString();
        }
        if (command == commands[2]) {
            return new StringBuffer().append("menu:").append(ProxyClient.charTag(68)).toString();
        }
        if (command == commands[53]) {
            return new StringBuffer().append("menu:").append(ProxyClient.charTag(258)).toString();
        }
        if (command == commands[4]) {
            return ProxyClient.charTag(81);
        }
        if (command == commands[3]) {
            return ProxyClient.charTag(110);
        }
        if (command == commands[9] || command == commands[36]) {
            return ProxyClient.charTag(113);
        }
        if (command == commands[10]) {
            return ProxyClient.charTag(114);
        }
        if (command == commands[1] || command == commands[29]) {
            return ProxyClient.charTag(115);
        }
        if (command == commands[7]) {
            return ProxyClient.charTag(116);
        }
        if (command == commands[5]) {
            return ProxyClient.charTag(121);
        }
        if (command == commands[6]) {
            return ProxyClient.charTag(122);
        }
        if (command == commands[12] || command == commands[38]) {
            return ProxyClient.charTag(117);
        }
        if (command == commands[13]) {
            return ProxyClient.startPageUrl;
        }
        if (command == commands[20]) {
            return ProxyClient.charTag(92);
        }
        if (command == commands[22]) {
            return ProxyClient.charTag(96);
        }
        if (command == commands[8]) {
            return ProxyClient.charTag(93);
        }
        if (command == commands[21]) {
            return ProxyClient.charTag(94);
        }
        if (command == commands[17]) {
            return ProxyClient.charTag(83);
        }
        if (command == commands[37]) {
            return "openp:http://www.browser.example/help/faq/#signed";
        }
        if (command == commands[27]) {
            return ProxyClient.charTag(59);
        }
        if (command == commands[24]) {
            return ProxyClient.charTag(51);
        }
        if (command == commands[25]) {
            return new StringBuffer().append("menu:").append(ProxyClient.charTag(128)).toString();
        }
        if (command == commands[26]) {
            return ProxyClient.charTag(132);
        }
        return null;
    }

    /**
     * Handles every command on the canvas, editors and lists, in a fixed order of checks.
     */
    public final synchronized void commandAction(Command command, Displayable displayable) {
        // One pending suppression swallows exactly one command.
        if (this.suppressCommands) {
            this.suppressCommands = false;
        } else if (command == commands[3] && topPage().sticky) {
            topItem().endFind();
        } else {
            // On overflowed handsets, back while key -11 is held also swallows the next command.
            if (ProxyClient.overflowed && command == commands[4] && this.heldKey == -11) {
                this.suppressCommands = true;
            }
            if (command == commands[14]) {
                Browser.exitApp();
            } else if ((displayable instanceof List) && displayable == this.listScreen) {
                // History list: select copies the entry into the clipboard text and returns to the
                // editor, delete removes it and reshows the list with focus clamped to the last
                // entry, back returns unchanged.
                List history = (List) displayable;
                int index = history.getSelectedIndex();
                if (command == commands[9]) {
                    if (!(index == -1 || index >= EditorBox.history.size() || this.editingBox == null)) {
                        EditorBox.currentText = (String) EditorBox.history.elementAt(index);
                        this.editingBox.liftMark();
                        removeEditCommands(this.editingBox);
                        attachEditCommands(this.editingBox, true, false);
                        this.listScreen = null;
                        ProxyClient.showScreen(this.editingBox);
                    }
                } else if (command == commands[26]) {
                    if (!(index == -1 || index >= EditorBox.history.size())) {
                        EditorBox.history.removeElementAt(index);
                    }
                    showList(this.editingBox, ProxyClient.limitIndex(index, EditorBox.history.size() - 1));
                } else if (command == commands[12]) {
                    this.listScreen = null;
                    ProxyClient.showScreen(this.editingBox);
                }
            } else if (!resetInput()) {
                if (displayable == this) {
                    // Commands on the canvas itself open their mapped URL.
                    navigate(commandUrl(command));
                    return;
                }
                Displayable next = this;
                // Back or cancel from the history list returns to the address editor.
                if ((command == commands[4] || command == commands[10]) && (displayable instanceof List)) {
                    next = this.inputBox;
                }
                // Editor commands change the box in place and rebuild its commands so they match
                // the new mark or clipboard state.
                if (displayable instanceof EditorBox) {
                    EditorBox box = (EditorBox) displayable;
                    boolean search = box.mode == 4;
                    if (command == commands[39]) {
                        box.putMark();
                        removeEditCommands(box);
                        attachEditCommands(box, true, search);
                        return;
                    } else if (command == commands[40]) {
                        box.liftMark();
                        removeEditCommands(box);
                        attachEditCommands(box, true, search);
                        return;
                    } else if (command == commands[41]) {
                        box.copyMarked(ProxyClient.historyEnabled);
                        removeEditCommands(box);
                        attachEditCommands(box, true, search);
                        return;
                    } else if (command == commands[42]) {
                        box.paste(ProxyClient.allowRedirect);
                        return;
                    } else if (command == commands[43]) {
                        EditorBox.clear();
                        removeEditCommands(box);
                        attachEditCommands(box, true, search);
                        return;
                    } else if (command == commands[44]) {
                        showList(box, -1);
                        return;
                    } else if (command == commands[10]) {
                        box.liftMark();
                        this.editingBox = null;
                        Browser.display.setCurrent(this);
                        return;
                    } else if (command == commands[symbolsSlot]) {
                        box.insertSymbol();
                        return;
                    } else if (command == commands[digitsSlot]) {
                        box.insertDigit();
                        return;
                    } else if (command == commands[infoSlot]) {
                        box.showInfo();
                        showAlertBox(ProxyClient.getResourceString(325),
                                new StringBuffer(ProxyClient.getResourceString(438)).append(box.getText().length())
                                        .append("\n\n").append(ProxyClient.getResourceString(439))
                                        .append(box.getPosition()).append('/').append(box.getCapacity())
                                        .toString(), true, box);
                        return;
                    } else if (command == commands[46]) {
                        box.setPredictive(true);
                        return;
                    } else if (command == commands[47]) {
                        box.setPredictive(false);
                        return;
                    }
                }
                // Other commands leave the current screen unless one of the branches below shows
                // another.
                if (command != commands[9] && command != List.SELECT_COMMAND && command != commands[19]) {
                    if (next == this) next = null;
                    if (command == commands[15]) {
                        if (ProxyClient.leaveFullScreenForInput) {
                            setFullScreenMode(false);
                        }
                        List list = new List(ProxyClient.getResourceString(6), List.IMPLICIT);
                        // Recent addresses are listed newest first.
                        for (int i = recentUrls.size() - 1; i >= 0; i--) {
                            list.append((String) recentUrls.elementAt(i), null);
                        }
                        list.setSelectCommand(commands[9]);
                        list.addCommand(commands[4]);
                        addSystemCommand(list);
                        list.setCommandListener(this);
                        Browser.display.setCurrent(list);
                    } else if (command == commands[18]) {
                        try {
                            ProxyClient page;
                            // Only non-option URLs are copied into the editor; an error clears it.
                            if (ProxyClient.parseOptionKey((page = findPageWithFlag(1)).currentItem.url) == -1) {
                                this.inputBox.setString(page.currentItem.url);
                            }
                        } catch (Exception exception) {
                            this.inputBox.setString("");
                        }
                    } else if (command == commands[11] && this.inputBox != null && displayable == this.inputBox) {
                        this.inputBox.setString("");
                    }
                } else if (displayable instanceof List) {
                    List list = (List) displayable;
                    int selection = list.getSelectedIndex();
                    // Selecting an entry puts it in the address editor and shows it.
                    if (selection >= 0) {
                        this.inputBox.setString(list.getString(selection));
                    }
                    next = this.inputBox;
                } else if (displayable instanceof TextBox) {
                    String text = ((TextBox) displayable).getString();
                    // Line separators U+2028 and U+2029 become line feeds; outside text areas line
                    // feeds are then replaced with 32 (a space), or with 0 in the address editor.
                    if (topItem() != null && topItem().editedKind != Callback.AREA && text.indexOf(10) != -1
                            || text.indexOf(8232) != -1
                            || text.indexOf(8233) != -1) {
                        StringBuffer stringBuffer = new StringBuffer(text);
                        ProxyClient.replaceChars(stringBuffer, 8233, 10);
                        ProxyClient.replaceChars(stringBuffer, 8232, 10);
                        if (topItem().editedKind != Callback.AREA) {
                            ProxyClient.replaceChars(stringBuffer, 10, displayable != this.inputBox ? 32 : 0);
                        }
                        text = stringBuffer.toString();
                    }
                    // The text goes to the first target that fits: search command, form page,
                    // search engine page (option 109), find mode, option page 60, or a page field;
                    // text no field takes is opened as an address.
                    if (command == commands[19]) {
                        navigate(ProxyClient.charTag(47));
                    } else if (topPage().hasFlag(16)) {
                        topPage().submitText(text);
                    } else if (ProxyClient.parseOptionKey(topItem().url) == 109) {
                        openLink((String) ProxyClient.getRecordAt(ProxyClient.pending, ProxyClient.searchIndex)[0], text);
                    } else if (topPage().lastViewCommand == 127) {
                        try {
                            Callback callback = topItem();
                            ProxyClient page = topPage();
                            // No match shows overlay tag 46; a match enters find mode, saving the
                            // soft keys and showing slots 24 and 3 until the find ends.
                            if (callback.find(text) == 0) {
                                page.openUrl(new StringBuffer().append("overlay:").append(ProxyClient.charTag(46)).toString(), null, null);
                            } else {
                                callback.setFindStep(1);
                                page.sticky = true;
                                callback.savedLeft = callback.softLeft;
                                callback.savedRight = callback.softRight;
                                callback.softLeft = 24;
                                callback.softRight = 3;
                            }
                        } catch (Exception exception) {
                        }
                    } else if (ProxyClient.parseOptionKey(topItem().url) == 60) {
                        ProxyClient.startTask(new ProxyClient(this, text));
                    } else if (!topItem().fillField(text, false)) {
                        addRecentUrl(text);
                    }
                    // Some handsets need a 50 ms alert before returning to the canvas.
                    if (ProxyClient.alertAfterInput) {
                        Alert alert = new Alert(ProxyClient.hostName, ProxyClient.getResourceString(22), null, AlertType.INFO);
                        alert.setTimeout(50);
                        Browser.display.setCurrent(alert, this);
                        next = null;
                    }
                }
                if (ProxyClient.leaveFullScreenForInput && next == this) {
                    setFullScreenMode(true);
                }
                if (next != null) {
                    Browser.display.setCurrent(next);
                }
            }
        }
    }

    /**
     * Shows the clipboard history of the given editor; a null editor does nothing.
     */
    public void showList(EditorBox box, int focus) {
        if (box != null) {
            this.editingBox = box;
            if (EditorBox.history == null) {
                EditorBox.history = new Vector(0);
            }
            ProxyClient.showScreen(this.listScreen = PageList.create(206, EditorBox.history, this.editingBox, null, false, focus,
                    false, true, this));
        }
    }

  private static boolean inFormMode() {
    ProxyClient page = topPage();
    return (page != null && page.hasFlag(16));
  }
    
    /**
     * Turns a raw key code into a logical key: -6 left soft, -7 right soft, -5 select, -8 clear,
     * Canvas game actions, or the digit, # and * codes. Checks run in a fixed order and the first
     * match wins: form mode pass-through, the handset translation table, family-3 codes, key
     * names, known numeric codes, keypad keys, then getGameAction, where FIRE becomes -5.
     */
    private int mapKey(int keyCode) {
        boolean inFormMode = inFormMode();
        if (inFormMode) {
            if (ProxyClient.mapKeyCode(keyCode, -1, false) != -1) {
                return keyCode;
            }
        }
        // Back keys map to right soft (left soft in landscape), or to clear when the left slot is
        // 2 or a form is active; softRightKey keeps the value before that override.
        int softKey = -7;
        if (ProxyClient.landscape) {
            softKey = -6;
        }
        int softRightKey = softKey;
        if (leftSlot == 2 || inFormMode) {
            softKey = -8;
        }
        String keyName = null;
        try {
            keyName = getKeyName(keyCode);
        } catch (Exception exception) {
        }

        // A translation table: a code found in cacheKey maps to the character at the same index of
        // currentUrl.
        if (ProxyClient.cacheKey != null) {
            int index = ProxyClient.cacheKey.indexOf((char) keyCode);
            if (index >= 0) {
                return ProxyClient.currentUrl.charAt(index);
            }
        }
        if (ProxyClient.handsetFamily == 3) {
            if (keyCode == -14) {
                return -6;
            }
            if (keyCode == -13) {
                return -7;
            }
            if (keyCode == -20 || keyCode == -22) {
                return 0;
            }
            if (keyCode == -11) {
                if (topItem() != null && topItem().url.equals(ProxyClient.charTag(60))) {
                    return keyCode;
                }
                return softRightKey;
            }
        }
        if (keyName != null) {
            String keyLowerCase = keyName.toLowerCase();
            if (keyLowerCase.equals("sk2(left)")) {
                return -6;
            }
            if (keyLowerCase.equals("sk1(right)")) {
                return -7;
            }
            if (ProxyClient.swapSoftKeys && keyCode == -7) {
                return -6;
            }
            if (ProxyClient.swapSoftKeys && keyCode == -6) {
                return -7;
            }
            if (keyCode == 105) {
                return -6;
            }
            if (keyCode == -20 && keyLowerCase.equals("symbol")) {
                return -11;
            }
            if (keyLowerCase.indexOf("soft") >= 0) {
                if (keyLowerCase.charAt(keyLowerCase.length() - 1) == '1' || keyLowerCase.startsWith("left")) {
                    return -6;
                }
                if (keyLowerCase.charAt(keyLowerCase.length() - 1) == '2'
                        || keyLowerCase.charAt(keyLowerCase.length() - 1) == '4' || keyLowerCase.startsWith("right")) {
                    return -7;
                }
            }
            if (keyLowerCase.equals("clear") || keyLowerCase.equals("backspace") || keyLowerCase.equals("back")) {
                return softKey;
            }
            if (keyLowerCase.equals("select") || keyLowerCase.equals("") || keyLowerCase.equals("send")
                    || keyLowerCase.equals("fire") || keyLowerCase.equals("navi-center")
                    || keyLowerCase.equals("start") || keyLowerCase.equals("enter")) {
                return -5;
            }
            if (keyLowerCase.equals("") || keyLowerCase.equals("navi-up")
                    || keyLowerCase.equals("up arrow")) {
                return Canvas.UP;
            }
            if (keyLowerCase.equals("down") || keyLowerCase.equals("navi-down")
                    || keyLowerCase.equals("down arrow")) {
                return Canvas.DOWN;
            }
            if (keyLowerCase.equals("left") || keyLowerCase.equals("navi-left")
                    || keyLowerCase.equals("left arrow")) {
                return Canvas.LEFT;
            }
            if (keyLowerCase.equals("right") || keyLowerCase.equals("navi-right")
                    || keyLowerCase.equals("right arrow")) {
                return Canvas.RIGHT;
            }
            if (keyLowerCase.equals("sidedown")
                    || keyLowerCase.equals("")) {
                return -10;
            }
            if (keyLowerCase.equals("sideup")
                    || keyLowerCase.equals("")) {
                return -9;
            }
            if (ProxyClient.memoryTest) {
                if (this.pendingKey == 0 && (keyLowerCase.equals("0") || keyLowerCase.equals("space"))) {
                    return 56;
                }
                if (keyLowerCase.equals("trackball")) {
                    return -5;
                }
                if (keyLowerCase.equals("escape")) {
                    return keyCode;
                }
                if (keyLowerCase.equals("backspace")) {
                    return softKey;
                }
            }
            if (keyLowerCase.equals("")
                    || keyLowerCase.equals("")) {
                return -6;
            }
            if (keyLowerCase.equals("")
                    || keyLowerCase.equals("")) {
                return -7;
            }
        }
        if (keyCode == -11 && ProxyClient.handsetFamily == 0) {
            return 0;
        }
        if (keyCode == -22 && ProxyClient.handsetFamily == 2) {
            return 0;
        }
        if (keyCode == -6 || keyCode == -21 || keyCode == 21 || keyCode == 65 || keyCode == 66
                || keyCode == -202 || keyCode == 113 || keyCode == 57345) {
            return -6;
        }
        if (keyCode == -7 || keyCode == -22 || keyCode == 22 || keyCode == 67 || keyCode == 68
                || keyCode == 106 || keyCode == -203 || keyCode == 112 || keyCode == 57346) {
            return -7;
        }
        if (keyCode == -5 || keyCode == -10 || keyCode == -20 || keyCode == 20 || keyCode == 23
                || keyCode == -14 || keyCode == -26 || keyCode == -200 || keyCode == 13) {
            return -5;
        }
        if (keyCode == -8 || keyCode == -11 || keyCode == -16 || keyCode == -19 || keyCode == -204) {
            return softKey;
        }
        switch (keyCode) {
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                return keyCode;
            default:
                break;
        }
        try {
            keyCode = getGameAction(keyCode);
        } catch (Exception exception) {
            return keyCode;
        }
        if (keyCode != 0) {
            if (keyCode == Canvas.FIRE) {
                return -5;
            }
            return keyCode;
        }
        return keyCode;
    }

    /**
     * Hides or shows the extra native command; it is added only when the left slot is not 36, the
     * centre slot is blank and the shortcut page is not showing slot 7 on the left.
     */
    public final void setExtraBar(boolean show) {
    if (!show && leftSlot != 1) {
      removeCommand(commands[1]);
    } else if (leftSlot != 36 && centerSlot == 23 && (!topPage().hasFlag(8) || leftSlot != 7)) {
      addCommand(commands[1]);
    } 
    showExtraBar = show;
  }
  
  /**
   * In landscape the arrows and keypad 2, 4, 6 and 8 turn a quarter so they move on screen as
   * drawn, and the soft keys swap unless wide doubleClick handsets keep them; a pending shortcut
   * keeps the digits as pressed.
   */
  private int remapKey(int key) {
    if (inFormMode() && 
      ProxyClient.mapKeyCode(key, -1, false) != -1)
      return key; 
    if (ProxyClient.landscape) {
      switch (key) {
        case Canvas.UP:
          return Canvas.LEFT;
        case Canvas.LEFT:
          return Canvas.DOWN;
        case Canvas.RIGHT:
          return Canvas.UP;
        case Canvas.DOWN:
          return Canvas.RIGHT;
        default:
          if (this.shortcutTask == null) {
            switch (key) {
              case Canvas.KEY_NUM2:
                return Canvas.KEY_NUM4;
              case Canvas.KEY_NUM4:
                return Canvas.KEY_NUM8;
              case Canvas.KEY_NUM6:
                return Canvas.KEY_NUM2;
              case Canvas.KEY_NUM8:
                return Canvas.KEY_NUM6;
              default:
                break;
            } 
          }
          if (ProxyClient.doubleClick && physicalWidth > 300)
            break;
          if (key == -6)
            return -7;
          if (key == -7)
            return -6;
          break;
      }  
    }
    return key;
  }
 
  /**
   * Pages are tested from the top down; otherwise, inside the soft-key bar, the left command takes
   * at least the left third and the right command at least the right third, so on a 240-pixel
   * screen x below 80 is left and above 160 is right.
   */
  private Object hitTest(int x, int y) {
    int i = tabStacks[currentTab].size();
    while (i-- > 0) {
      ProxyClient page;
      if ((page = ((ProxyClient)tabStacks[currentTab]
        .elementAt(i))).hitTest(x, y))
        return page; 
    } 
    updateSoftKeys();
    if (canShowBars() && 
      y > logicalHeight - barHeight) {
      int leftEnd = ProxyClient.textWidth(1, commands[leftSlot].getLabel()) + 4;
      int rightStart = (rightSlot != 12) ? (logicalWidth - ProxyClient.textWidth(1, commands[rightSlot].getLabel()) - 4) : (
        logicalWidth - ProxyClient.textWidth(1, commands[rightSlot].getLabel()) - this.barIcon.getWidth() - 6);
      if (leftEnd < logicalWidth / 3)
        leftEnd = logicalWidth / 3; 
      if (rightStart > logicalWidth / 3 << 1)
        rightStart = logicalWidth / 3 << 1; 
      if (x < leftEnd)
        return commands[leftSlot]; 
      if (x >= leftEnd && x <= rightStart)
        return commands[centerSlot]; 
      if (x > rightStart)
        return commands[rightSlot]; 
    } 
    return null;
  }
  
  /**
   * While a key is held, each due tick asks paintScreen for one repeat step and the next is due 40
   * ms later; 20 s after the last deadline the timer task cancels itself.
   */
  public final synchronized void tick() {
    long now = System.currentTimeMillis();
    if (this.holdTicks >= 0 && now >= this.keyRepeatDeadline) {
      this.keyRepeatDeadline = now + 40L;
      this.redrawPending = true;
      scheduleRepaint();
      return;
    }
    if (now >= this.keyRepeatDeadline + 20000L) {
      this.keyRepeatTask.cancel();
      this.keyRepeatTask = null;
    } 
  }

  /**
   * Drops a pending # or * shortcut and closes the shortcut page (tag 76) if it is on top.
   */
  private boolean resetInput() {
    boolean closed = false;
    this.pendingKey = 0;
    if (this.shortcutTask != null) {
      this.shortcutTask.cancel();
      this.shortcutTask = null;
    } 
    if (topPage().hasFlag(8) && 
      topItem().url.equals(ProxyClient.charTag(76))) {
      closePage(topPage());
      closed = true;
    } 
    repaintBar();
    return closed;
  }
  
  /**
   * Routes a logical key after start-up: family-3 key -11 means back, a pending shortcut takes the
   * second key, # and * start a shortcut, soft keys run their slot commands, clear runs a
   * page-specific dialog, select runs the centre command, and all else goes to the top page.
   */
  private void handleKey(int key, int repeat) {
    if (this.initialized && !loading) {
      updateSoftKeys();
      this.pointerActive = false;
      if (hintTask != null) {
        hintTask.cancel();
        hintTask = null;
      } 
      if (ProxyClient.handsetFamily == 3 && key == -11) {
        commandAction(commands[4], this);
        return;
      } 
      ProxyClient page;
      shortcuts: {
        // Shortcuts apply on the main page, and on the shortcut page for any key but the arrows.
        if (!(page = topPage()).hasFlag(1)) {
          if (!page.hasFlag(8)) {
            break shortcuts;
          }
          if (key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT) {
            break shortcuts;
          }
        }
        int pending = this.pendingKey;
        if (ProxyClient.opaque && "".indexOf(key) != -1) {
          switch (key) {
            case 115:
              key = Canvas.KEY_STAR;
              break;
            case 121:
            case 122:
              key = Canvas.KEY_POUND;
              break;
            default:
              break;
          }  
        }
        if (pending != 0) {
          if (ProxyClient.startReached && !loading) {
            String url = ProxyClient.buildActionUrl(pending, key, false);
            resetInput();
            navigate(url);
          } 
          return;
        } 
        if (key == Canvas.KEY_POUND || key == Canvas.KEY_STAR) {
          // A shortcut starts only when no progress info fills the bar, and expires after 1.5 s.
          if (ProxyClient.startReached && !loading && !drawBars(null) && page.hasFlag(1)) {
            this.pendingKey = key;
            repaintBar();
            this.shortcutTask = new BrowserTask(4);
            this.timer.schedule(this.shortcutTask, 1500L);
          } 
          return;
        } 
      }
      if (key == -6) {
        if (ProxyClient.nativeSoftKeys)
          return; 
        commandAction(commands[leftSlot], this);
      } else if (key == -7) {
        if (ProxyClient.nativeSoftKeys)
          return; 
        commandAction(commands[rightSlot], this);
      } else if (key == -8 && page != null && page.currentItem != null && page.getLinkIndex() != -1) {
        int option = ProxyClient.parseOptionKey(page.currentItem.url);
        int tag = 65535;
        switch (option) {
          case 90:
            tag = 99;
            break;
          case 91:
            tag = 50;
            break;
          case 109:
            if (page.getLinkIndex() > 0) {
              tag = 43; 
              break;
            }
            tag = 65535;
            break;
          case 136:
            tag = 139;
            break;
          default:
            break;
        } 
        if (tag != 65535)
          navigate(new StringBuffer().append("dialog:").append(ProxyClient.charTag(tag)).toString()); 
      } else if (key == -5 && centerSlot > 0 && centerSlot != 23 && centerSlot != 29) {
        if (centerSlot == 28 && leftSlot > -1) {
          commandAction(commands[leftSlot], this);
          return;
        } 
        commandAction(commands[centerSlot], this);
        return;
      } 
      page.handleKey(key, repeat);
      if (ProxyClient.directRender) {
        BrowserTask.signalRepaint();
      } else {
        repaint();
      } 
    }
  }
  
  /**
   * Only handsets with native repeat use this; the step itself runs in the next paint.
   */
  public final synchronized void keyRepeated(int keyCode) {
    if (ProxyClient.loading)
      return; 
    if (this.pressedTarget != null)
      return; 
    if (ProxyClient.nativeKeyRepeat && isAllowedKey(remapKey(mapKey(keyCode)))) {
      this.redrawPending = true;
      scheduleRepaint();
    } 
  }
  
  public final synchronized void keyPressed(int keyCode) {
    try {
      ProxyClient.recordTimeStamp();
      ProxyClient.pushValue(keyCode);
      if (ProxyClient.loading && !isAllowedKey(mapKey(keyCode))) {
        return;
      } 
      if (this.pressedTarget != null)
        return; 
      // A left soft press within 100 ms of the last release is swallowed, and its release is
      // ignored too.
      if (ProxyClient.debounceSoftKey && keyCode == -6 && backPressTime + 100L > System.currentTimeMillis()) {
        ignoreBack = true;
        return;
      } 
      if (ProxyClient.handsetFamily == -1 && keyCode == this.heldKey + 100)
        getKeyName(keyCode); 
      if (ProxyClient.ticking && keyCode == 59440)
        return;
      this.heldKey = keyCode;
      if (keyCode == -11 && ProxyClient.handsetFamily == 3)
        ProxyClient.keysOnRelease = true;
      int key = remapKey(mapKey(keyCode));
      resetPressState();
      cancelHold();
      // With keysOnRelease, keys that are not allowed wait for keyReleased.
      if (ProxyClient.keysOnRelease && !isAllowedKey(key))
        return;
      recordKey(key);
      handleKey(key, 0);
      if (!isAllowedKey(key))
        return; 
      // Allowed keys start repeating after refreshDelay ms, through a 40 ms timer unless the
      // handset repeats natively.
      this.repeatKey = key;
      this.holdTicks = 0;
      this.keyRepeatDeadline = System.currentTimeMillis() + ProxyClient.refreshDelay;
      if (ProxyClient.nativeKeyRepeat || this.keyRepeatTask != null)
        return; 
      this.keyRepeatTask = new BrowserTask(0);
      this.timer.schedule(this.keyRepeatTask, 40L, 40L);
    } catch (Exception exception) {
      releaseMemoryTo(2);
    } 
  }
  
  /**
   * The release first runs as a last drag, then goes to the touched page or fires the touched
   * command if the finger is still on it.
   */
  public final synchronized void pointerReleased(int screenX, int screenY) {
    if (!this.initialized || loading)
      return; 
    ProxyClient.recordTimeStamp();
    ProxyClient.pushValue(screenX);
    ProxyClient.pushValue(screenY);
    ProxyClient.advanceProgress(1);
    if (ProxyClient.loading)
      return; 
    int px = toLogicalX(screenX, screenY);
    int py = toLogicalY(screenX, screenY);
    pointerDragged(screenX, screenY);
    boolean onPage = this.pressedTarget instanceof ProxyClient;
    if (onPage && ((ProxyClient)this.pressedTarget).touchState != 1) {
      ((ProxyClient)this.pressedTarget).touchState = 0;
    }
    if (onPage) {
      ((ProxyClient)this.pressedTarget).handlePointerRelease(px, py);
    } else if (hitTest(px, py) == this.pressedTarget && 
      this.pressedTarget instanceof Command) {
      commandAction((Command)this.pressedTarget, this);
      repaintBar();
    } 
    this.pressedTarget = null;
  }
  
  /**
   * For http templates the query is URL-encoded before it replaces the placeholder.
   */
  public final void openLink(String url, String query) {
    if (url.startsWith("http://"))
      query = ProxyClient.urlEncode(query, true); 
    navigate(new StringBuffer().append("").append(
          ProxyClient.replaceFirst(url, "", query)).toString());
  }
  
  /**
   * Mirrors keyPressed: with keysOnRelease set, keys not handled on press are handled here, and
   * only for the same key that was pressed.
   */
  public final synchronized void keyReleased(int keyCode) {
    ProxyClient.recordTimeStamp();
    ProxyClient.pushValue(keyCode);
    ProxyClient.advanceProgress(8);
    if (ProxyClient.loading && !isAllowedKey(
        mapKey(keyCode))) {
      return;
    } 
    if (this.pressedTarget != null)
      return; 
    if (ProxyClient.debounceSoftKey) {
      backPressTime = -1L;
      if (keyCode == -6) {
        if (ignoreBack) {
          ignoreBack = false;
          return;
        } 
        backPressTime = System.currentTimeMillis();
      } 
      ignoreBack = false;
    } 
    if (keyCode != this.heldKey)
      return; 
    this.heldKey = Integer.MAX_VALUE;
    resetPressState();
    keyCode = remapKey(mapKey(keyCode));
    if (!ProxyClient.keysOnRelease || isAllowedKey(
        keyCode))
      return; 
    recordKey(keyCode);
    handleKey(keyCode, 0);
    if (keyCode == -11 && ProxyClient.handsetFamily == 3)
      ProxyClient.keysOnRelease = false; 
  }
  
  /**
   * Starts a touch: a hit on the tab row switches tabs; a hit on a command highlights it, or opens
   * a menu at once; a hit on a page closes the pages above it and arms a 1 s long-press task.
   */
  public final synchronized void pointerPressed(int screenX, int screenY) {
    if (!this.initialized || loading)
      return;
    cancelHold();
    resetPressState();
    this.pointerActive = true;
    this.touchSeq++;
    ProxyClient.recordTimeStamp();
    ProxyClient.pushValue(screenX);
    ProxyClient.pushValue(screenY);
    ProxyClient.advanceProgress(1);
    if (ProxyClient.loading) return;
    int x = toLogicalX(screenX, screenY);
    int y = toLogicalY(screenX, screenY);
    int rowBottom = this.headerHeight;
    int width = logicalWidth;
    // Touches on the tab row switch tabs
    if (tabsEnabled && tabStacks != null && tabStacks.length > 1 && y < rowBottom && y > rowBottom - rowHeight) {
        int tabWidth = width / tabStacks.length - 2;
        int startX = width - tabStacks.length * tabWidth >> 1;
        if (x > startX && x < startX + tabStacks.length * tabWidth) {
            int selectedTab = (x - startX) / tabWidth;
            if (currentTab != selectedTab) {
                setTab(selectedTab);
            }
        }
        return;
    }
        
    this.pressedTarget = hitTest(x, y);
    if (this.pressedTarget instanceof Command) {
        Command command = (Command) this.pressedTarget;
        // Menu commands open on press, and the touch then belongs to the top page.
        if (ProxyClient.hasPrefix(commandUrl(command), "menu:")) {
            pointerReleased(screenX, screenY);
            this.pressedTarget = topPage();
        }
        repaintBar();
        return;
    }
        
    if (this.pressedTarget instanceof ProxyClient) {
        ProxyClient page = (ProxyClient) this.pressedTarget;
        if (page.touchState != 1) {
            page.touchState = 0;
        }
    }
    if (!(this.pressedTarget instanceof ProxyClient)) {
        return;
    }
        
    ProxyClient page = (ProxyClient) this.pressedTarget;
    // When pages above were closed, the touch ends there unless the page takes drags (flag 2).
    if (closePagesAbove(page) && !page.hasFlag(2)) {
        this.pressedTarget = null;
        return;
    }
        
    this.timer.schedule(new PageTimerTask(this), 1000L);

    page.handlePointerPress(x, y);
 }

  /**
   * Keeps at most 30 trimmed entries; a repeat moves to the end, the oldest is dropped, and the
   * address is opened.
   */
  public final void addRecentUrl(String url) {
    String trimmed;
    if ((trimmed = url.trim()).equals("") || trimmed.length() <= 0)
      return; 
    if (recentUrls.contains(trimmed))
      recentUrls.removeElement(trimmed); 
    if (recentUrls.size() >= 30)
      recentUrls.removeElement(recentUrls.firstElement()); 
    recentUrls.addElement(trimmed);
    navigate(new StringBuffer().append("").append(trimmed).toString());
  }

  /**
   * Closes pages above the given one in the current tab; nothing closes during a transfer. The
   * loop runs until the given page is on top, so it must be in the stack.
   */
  public final boolean closePagesAbove(ProxyClient page) {
    if (ProxyClient.transferDone >= 0)
      return false; 
    ProxyClient top;
    boolean closed = false;
    while ((top = (ProxyClient) tabStacks[currentTab].
        elementAt(tabStacks[currentTab].size() - 1)) != page) {
      closePage(top);
      closed = true;
    } 
    return closed;
  }

  /**
   * A drag stays with the pressed page, moves to a page under the finger that takes drags, and
   * clears a pressed command when the finger leaves it.
   */
  public final synchronized void pointerDragged(int screenX, int screenY) {
    if (!this.initialized || loading)
      return;
    ProxyClient.recordTimeStamp();
    ProxyClient.pushValue(screenX);
    ProxyClient.pushValue(screenY);
    ProxyClient.advanceProgress(1);
    if (ProxyClient.loading)
      return;
    int px = toLogicalX(screenX, screenY);
    int py = toLogicalY(screenX, screenY);
    boolean onPage = this.pressedTarget instanceof ProxyClient;
    if (onPage && ((ProxyClient) this.pressedTarget).touchState != 1) {
      ((ProxyClient) this.pressedTarget).touchState = 0;
    }
    if (onPage) {
      Object target = hitTest(px, py);
      boolean overPage = target instanceof ProxyClient;
      if (overPage && ((ProxyClient) target).touchState != 1) {
        ((ProxyClient) target).touchState = 0;
      }
      if (overPage) {
        if (((ProxyClient) target).hasFlag(2))
          this.pressedTarget = target;
        ((ProxyClient) this.pressedTarget).handleDrag(px, py);
      }
      return;
    }
    if (hitTest(px, py) != this.pressedTarget) {
      this.pressedTarget = null;
      repaintBar();
    }
  }

  /**
   * The drawn bar shows when offline or in a form with soft keys and native keys are off, or
   * whenever progress info is shown.
   */
  public final boolean canShowBars() {
    return ((!ProxyClient.connected || inFormMode() && (topItem().softLeft > 0 || topItem().softRight > 0))
        && !ProxyClient.nativeSoftKeys || drawBars(null));
  }
 
  /**
   * True after a touch or when the top page shows nothing; paintScreen skips the page overlay
   * then.
   */
  public final boolean isIdle() {
    return (this.pointerActive || 
      topPage().currentItem == null);
  }

  /**
   * Returns null when the current tab's stack is empty.
   */
  public static ProxyClient topPage() {
    if (tabStacks[currentTab].isEmpty())
      return null; 
    return (ProxyClient)tabStacks[currentTab]
      .lastElement();
  }
  
  public final synchronized void hideNotify() {
    resetPressState();
  }
    
    public final void updateClock() {
      this.clockText = formatTime(-1, true, null);
    }

    public final boolean showTitleBar() {
      return (!ProxyClient.connected || (ProxyClient.titleBarOn && canShowBars()));
    }

    /**
     * Flips the connection flag and the antialias and title flags together; titleStyle cycles
     * through 0, 1 and 2, and a local page skips the address style 1.
     */
    public final void toggleMode() {
      ProxyClient.connected = !ProxyClient.connected;
      layoutPages();
      ProxyClient.antialias = ProxyClient.titleVisible = !ProxyClient.antialias;
      if (ProxyClient.antialias || ProxyClient.slowMode)
        ProxyClient.titleStyle = (byte)(++ProxyClient.titleStyle % 3); 
      if (ProxyClient.fastMode)
        ProxyClient.titleVisible = true; 
      if (ProxyClient.slowMode)
        ProxyClient.antialias = true; 
      if (this.currentPage != null && this.currentPage.currentItem != null &&
        this.currentPage.currentItem.isLocal() && 
        ProxyClient.titleStyle == 1)
        ProxyClient.titleStyle = 2; 
      repaint();
      ProxyClient.displaySettingsDirty = true;
    }
  
  public final synchronized void showNotify() {
    resetPressState();
    repaint();
  }
  
  /**
   * Acts only once a size is known and it really changed; the actual size is read back from the
   * canvas, because setLandscape passes -1 for both.
   */
  public final synchronized void sizeChanged(int width, int height) {
    if (physicalWidth != 0 && physicalHeight != 0 && (
      width != physicalWidth || height != physicalHeight)) {
      width = getWidth();
      height = getHeight();
      if (ProxyClient.landscape) {
        logicalWidth = height;
        logicalHeight = width;
      } else {
        logicalHeight = height;
        logicalWidth = width;
      } 
      physicalWidth = width;
      physicalHeight = height;
      this.topShade = null;
      this.bottomShade = null;
      setLandscape(ProxyClient.landscape);
      // a size change before run() has made the tabs only sets the size
      if (tabStacks != null) {
      for (int i = 0; i < tabStacks[currentTab].size(); i++) {
        ProxyClient page;
        if ((page = (ProxyClient)tabStacks[currentTab]
          .elementAt(i)).currentItem != null)
          page.currentItem.resetLayout(); 
      } 
      layoutPages();
      }
      // A buffer of the wrong size is dropped and its estimate (width * height * 2, doubled above
      // 65536 colours) removed from bufferBytes; 240x320 takes 153600 bytes.
      if (offscreenImage != null && 
        (offscreenImage.getWidth() != logicalWidth || offscreenImage.getHeight() != logicalHeight)) {
        int bytes = offscreenImage.getWidth() * offscreenImage.getHeight() << 1;
        if (Browser.display.numColors() > 65536)
          bytes <<= 1; 
        ProxyClient.bufferBytes -= bytes;
        rotatedSprite = null;
        offscreenImage = null;
      } 
      repaint();
    } 
  }
  
  /**
   * Only the first request in a frame calls repaint; family 6 flushes at once.
   */
  public static void scheduleRepaint() {
    if (!repaintNeeded) {
      repaintNeeded = true;
      Browser.canvas.repaint();
      if (ProxyClient.handsetFamily == 6)
        Browser.canvas.serviceRepaints(); 
    } 
    dirtyFlag = true;
  }
    
  // Eases from start towards to over 160 ms after startTime
  public static int easeValue(int from, int to, int start, int startTime) {
     if (!ProxyClient.smoothAnimation)
         return to;
     // With pos ms elapsed, the cubic pos(160² + 160pos - pos²) / 160³ runs from 0 to 1 with
     // falling speed; easing 0 to 100 gives 62 at 80 ms. Both flags are set so frames keep coming
     // until 160 ms pass.
     int pos = Math.max(0, frameTime - startTime);
     if (from != to && pos < 160) {
         repaintNeeded = true;
         dirtyFlag = true;
         return start + (int) ((long) (to - start) * pos * (160 * (160 + pos) - pos * pos) / 4096000L);
     }
     return to;
  }
        
  /**
   * Picks the progress source, sets the soft-key slots and returns whether progress info is shown;
   * with null graphics it only computes, otherwise it draws the bar with labels, progress bar,
   * clock or shortcut hint.
   */
  private boolean drawBars(Graphics graphics) {
      boolean info = true;
      int max = 0;
      int value = 0;
      StringBuffer label = new StringBuffer();
      int kind = 0;
      leftSlot = 23;
      rightSlot = 23;
      // Sources in order: start-up (out of 160), a transfer, a file download or upload, then the
      // loading page.
      if (ProxyClient.loading) {
          max = 160;
          value = ProxyClient.startupProgress;
      } else if (ProxyClient.transferDone >= 0) {
          max = ProxyClient.transferTotal;
          value = ProxyClient.transferDone;
          kind = 2;
      } else if (ProxyClient.filesAvailable && (Browser.canvas.downloader.received >= 0 || ProxyClient.lastStatus >= 0)) {
          boolean uploading = ProxyClient.lastStatus > Browser.canvas.downloader.received;
          max = uploading ? ProxyClient.bodyLength : Browser.canvas.downloader.total;
          value = uploading ? ProxyClient.lastStatus : Browser.canvas.downloader.received;
          rightSlot = 3;
          label.append(uploading ? "Uploading " : "Downloading ").append(value / 1000).append('/').append(max / 1000).append("");
      } else {
          if (findPageWithFlag(1) == null) {
              return false;
          }
          Callback item;
          if ((item = findPageWithFlag(1).loadingItem()) == null && findPageWithFlag(4) != null)
              item = findPageWithFlag(4).loadingItem();
          if (item != null && !item.failed) {
              ProxyClient page;
              if ((page = findPageWithFlag(8)) != null && page.currentItem != null) {
                  leftSlot = page.currentItem.softLeft;
                  rightSlot = page.currentItem.softRight;
              } else if (item != null && item.isPlayable()) {
                  rightSlot = 38;
              } else {
                  rightSlot = 3;
              }
              max = item.getTotal();
              value = item.getDone();
              switch (item.loadState) {
                  case 1:
                      label.append(ProxyClient.getResourceString(20));
                      kind = 1;
                      break;
                  case 2:
                      label.append(ProxyClient.getResourceString(22));
                      kind = 1;
                      break;
                  case 3:
                  case 4:
                      label.append(ProxyClient.getResourceString(23));
                      label.append(' ').append(item.getDone() / 1000).append('/').append(max / 1000).append("");
                      break;
                  default:
                      break;
              }
          } else {
              info = false;
              topPage().updateSoftKeys();
          }
      }
      // Without a drawn soft key bar the slots become native commands
      if (ProxyClient.nativeSoftKeys) {
          // Native commands are rebuilt only when a slot changed; the slot in the centre is not
          // added, and slot 1 on memoryTest handsets becomes the extra command.
          if ((leftSlot != prevLeftSlot || rightSlot != prevRightSlot || centerSlot != prevCenterSlot) && !loading) {
              if (ProxyClient.nativeSoftKeys) {
                  for (int slot = 0; slot < commands.length; slot++) {
                      if (commands[slot] != null && slot != 23 && slot != 28) {
                          removeCommand(commands[slot]);
                          if (leftSlot == slot || rightSlot == slot || centerSlot == slot) {
                              if (ProxyClient.memoryTest) {
                                  if (slot == 1) {
                                      showExtraBar = true;
                                  } else {
                                      addCommand(commands[slot]);
                                  }
                              } else if (slot != centerSlot) {
                                  addCommand(commands[slot]);
                              }
                          }
                      }
                  }
                  prevLeftSlot = leftSlot;
                  prevRightSlot = rightSlot;
                  prevCenterSlot = centerSlot;
              }
              if (ProxyClient.memoryTest) {
                  addCommand(commands[14]);
                  setExtraBar(showExtraBar);
              }
          }
          if (!info) {
              return false;
          }
      }
      if (graphics == null) {
          return info;
      }
      int textLeft = 0;
      int textRight = 0;
      int top = logicalHeight - barHeight;
      int width = logicalWidth;
      int height = barHeight;
      if (!ProxyClient.nativeSoftKeys) {
          graphics.setColor(palette[26]);
          graphics.drawLine(0, top, width - 1, top);
          int extra;
          if ((extra = Math.max(0, height - rowHeight)) > 0) {
              ProxyClient.fillRegion(graphics, 0, top + 1, logicalWidth, extra, this.gradientColors[0]);
          }
          extra++;
          for (int row = 0; row < rowHeight; row++) {
              graphics.setColor(this.gradientColors[row]);
              graphics.drawLine(0, top + row + extra, width - 1, top + row + extra);
          }
          String lLabel = commands[leftSlot].getLabel();
          String rLabel = commands[rightSlot].getLabel();
          String cLabel = commands[centerSlot].getLabel();
          if (ProxyClient.titleBarOn) {
              lLabel = "";
          }
          textLeft = ProxyClient.textWidth(0, lLabel) + ((leftSlot != 23 && !ProxyClient.titleBarOn) ? 4 : 0);
          int rightDiff;
          // The shift trick gives 1 when the slot is not the placeholder 23, so real labels get 4
          // pixels of padding.
          textRight = ProxyClient.textWidth(0, rLabel) + (((rightDiff = rightSlot - 23) | -rightDiff) >>> 31 << 2);
          int centerDiff;
          int centerLabelWidth = ProxyClient.textWidth(1, cLabel) + (((centerDiff = centerSlot - 23) | -centerDiff) >>> 31 << 2);
          // Side labels that reach the centre label are cut to fit their half.
          if (textLeft >= width - centerLabelWidth >> 1 || textRight >= width - centerLabelWidth >> 1) {
              lLabel = ProxyClient.truncate(0, lLabel, (width - centerLabelWidth >> 1) - 1, ".");
              textLeft = ProxyClient.textWidth(0, lLabel);
              rLabel = ProxyClient.truncate(0, rLabel, (width - centerLabelWidth >> 1) - 1, ".");
              textRight = ProxyClient.textWidth(0, rLabel);
          }
          // The icon shows beside slots 12 and 38, and beside slot 3 while a playable item loads,
          // if there is room.
          int showIcon = rightSlot != 12 && rightSlot != 38 && (rightSlot != 3 || topPage().loadingItem() == null || !topPage().loadingItem().isPlayable()) ? 0 : 1;
          if (this.barIcon != null) {
              showIcon &= this.barIcon.getWidth() + 1 + textRight < (width - centerLabelWidth >> 1) - 1 ? 1 : 0;
              if (showIcon != 0) {
                  textRight += this.barIcon.getWidth();
              }
          }
          graphics.setColor(palette[1]);
          if (this.pressedTarget == commands[leftSlot] && commands[leftSlot] != commands[23]) {
              ProxyClient.fillBox(graphics, 0, top, textLeft, barHeight - 1);
              graphics.setColor(palette[2]);
          }
          drawLabel(graphics, 0, lLabel, 2, Graphics.LEFT | Graphics.TOP);
          graphics.setColor(palette[1]);
          if (this.pressedTarget == commands[rightSlot] && commands[rightSlot] != commands[23]) {
              ProxyClient.fillBox(graphics, width - textRight, top, textRight, barHeight - 1);
              graphics.setColor(palette[2]);
              if (showIcon != 0 && this.barIcon != null) {
                  graphics.drawImage(this.barIcon, width - textRight + 1, logicalHeight - this.barIcon.getHeight() - this.barIconMargin, Graphics.LEFT | Graphics.TOP);
              }
          } else if (showIcon != 0 && this.blendedBarIcon != null && this.barIcon != null) {
              graphics.drawImage(this.blendedBarIcon, width - textRight + 1, logicalHeight - this.barIcon.getHeight() - this.barIconMargin, Graphics.LEFT | Graphics.TOP);
          }
          drawLabel(graphics, 0, rLabel, width - 2, Graphics.RIGHT | Graphics.TOP);
          if (this.pressedTarget == commands[centerSlot] && commands[centerSlot] != commands[23]) {
              ProxyClient.fillBox(graphics, (width >> 1) - (centerLabelWidth >> 1), top, centerLabelWidth, barHeight - 1);
              graphics.setColor(palette[2]);
          }
          if (!ProxyClient.titleBarOn) {
              drawLabel(graphics, 1, cLabel, width >> 1, Graphics.HCENTER | Graphics.TOP);
          }
      }
      if (info) {
          int barH = barHeight;
          int barX = textLeft;
          int barW = logicalWidth - barX - textRight;
          int barY = logicalHeight - barHeight;
          int done = ProxyClient.clamp(value, 0, max);
          graphics.setColor(palette[26]);
          graphics.drawRect(barX, barY, barW - 1, barH);
          barX++;
          barY++;
          barW -= 2;
          // The filled part is barW * done / max, so a 100-pixel bar at 30 of 120 fills 25; a max
          // of 0 fills nothing.
          int filled = (max == 0) ? 0 : barW * done / max;
          ProxyClient.drawGradientBar(graphics, barX, barY, filled, barH, palette[38], palette[39]);
          int rest = barW - filled;
          ProxyClient.drawGradientBar(graphics, barX + filled, barY, rest, barH, palette[29], palette[30]);
          if (rest >= 1) {
              graphics.setColor(palette[21]);
              graphics.drawLine(barX + filled, barY, barX + filled, barY + barH - 2);
          }
          if (rest >= 2) {
              graphics.setColor(palette[22]);
              graphics.drawLine(barX + 1 + filled, barY, barX + 1 + filled, barY + barH - 2);
              graphics.drawLine(barX + 1 + filled, barY, barX + barW - 1, barY);
          }
          if (rest >= 3) {
              graphics.setColor(palette[23]);
              graphics.drawLine(barX + 2 + filled, barY + 1, barX + 2 + filled, barY + barH - 2);
              graphics.drawLine(barX + 2 + filled, barY + 1, barX + barW - 1, barY + 1);
          }
          graphics.setColor(palette[28]);
          if (kind == 2) {
              label.append(' ').append(done * 100 / Math.max(max, 1)).append('%');
          }
          int length = label.length();
          int textWidth = ProxyClient.textWidth(0, label.toString());
          if (kind == 1) {
              // Busy labels get 0 to 3 dots, changing every 512 ms.
              label.append("...".substring(0, (int)(System.currentTimeMillis() - progressStart >> 9) & 3));
          }
          String text = label.toString();
          // A label that would overflow is cut, with an ellipsis in front unless it is a busy
          // label.
          if ((barW - textWidth >> 1) + ProxyClient.textWidth(0, text) > barW) {
              label.delete(0, length);
              if (kind != 1) {
                  label.insert(0, "...");
              }
              text = ProxyClient.truncate(0, text, barW, label.toString());
              textWidth = ProxyClient.textWidth(0, text);
          }
          drawLabel(graphics, 0, text, barX + (barW >> 1) - (textWidth >> 1), Graphics.LEFT | Graphics.TOP);
      } else if (centerSlot == 23) {
          int clockWidth = ProxyClient.textWidth(0, this.clockText);
          if (textLeft + (clockWidth >> 1) + 1 < width >> 1 && textRight + (clockWidth >> 1) + 1 < width >> 1) {
              int first = this.pendingKey;
              char second = ' ';
              Callback current;
              String pageLabel;
              if (first == 0 && (current = topPage().currentItem) != null && current.isLocal() && (pageLabel = topPage().currentItem.getLabel()) != null) {
                  char[] shortcut = new char[2];
                  if (ProxyClient.hasPrefix(pageLabel, "speeddial:")) {
                      pageLabel = pageLabel.substring(10);
                  }
                  // Find the shortcut key pair that opens this page
                  search:
                  for (int i = 0; i < 2; i++) {
                      char prefix = "#*".charAt(i);
                      for (int j = 0; j < 12; j++) {
                          char key = "".charAt(j);
                          String action;
                          if ((action = ProxyClient.buildActionUrl(prefix, key, false)) != null && (action.equals(pageLabel) || action.equals(new StringBuffer().append("").append(pageLabel).toString()) || action.equals(new StringBuffer().append("nint:").append(pageLabel).toString()) || (action.startsWith("feed:start") && pageLabel.startsWith("feed:start")))) {
                              shortcut[0] = prefix;
                              shortcut[1] = key;
                              break search;
                          }
                      }
                  }
                  // Pages taking drags only start a hint task; others show the pair.
                  if (topPage().hasFlag(2) && !shortcutHintDue) {
                      if (shortcut[0] != '\0' && hintTask == null) {
                          hintTask = new BrowserTask(24);
                          this.timer.schedule(hintTask, 1500L);
                      }
                  } else {
                      first = shortcut[0];
                      second = shortcut[1];
                  }
              }
              if (first != 0) {
                  graphics.drawImage(this.buttonGlow, (width >> 1) - 1, top + 1, Graphics.RIGHT | Graphics.TOP);
                  graphics.drawImage(this.buttonGlow, width >> 1, top + 1, Graphics.LEFT | Graphics.TOP);
                  graphics.setColor(palette[31]);
                  drawLabel(graphics, 1, String.valueOf((char) first), (width - this.buttonGlow.getWidth() >> 1) - 1, Graphics.HCENTER | Graphics.TOP);
                  drawLabel(graphics, 1, String.valueOf(second), width + this.buttonGlow.getWidth() >> 1, Graphics.HCENTER | Graphics.TOP);
              } else {
                  graphics.setColor(palette[1]);
                  drawLabel(graphics, 0, this.clockText, width >> 1, Graphics.HCENTER | Graphics.TOP);
              }
          }
      }
      return info;
    }

    public static int touchSeqOf(BrowserCanvas canvas) {
        return canvas.touchSeq;
    }

    /**
     * Inset for the title on portrait family-0 screens, by screen height.
     */
    public static byte titleInset() {
        if (!ProxyClient.landscape && ProxyClient.handsetFamily == 0) {
            switch (Browser.canvas.getHeight()) {
                case 128:
                    return 9;
                case 160:
                    return 13;
                case 208:
                    return 17;
                case 320:
                    return 22;
                case 416:
                    return 28;
                default:
                    break;
            }
        }
        return 0;
    }

    public final synchronized void paint(Graphics graphics) {
        // in step with a page drawn off this thread, as the clip helpers share one stack
        synchronized (ProxyClient.clipStack) {
            paintScreen(graphics);
        }
    }

    /**
     * Draws the splash during start-up, or a full frame with pages, soft-key bar, title and tab
     * rows, then asks for more frames while animations run.
     */
    private void paintScreen(Graphics graphics) {
        try {
            if (!this.initialized || loading) {
                // Splash screen with a start-up progress bar
                ProxyClient.fillRegion(graphics, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                        graphics.getClipHeight(), 16777215);
                if (this.logoImage == null)
                    this.logoImage = ProxyClient.loadImageById(69);
                if (this.logoImage != null)
                    graphics.drawImage(this.logoImage, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                // Each stage adds 256 out of 1280; a pending branded load adds 512 per server and
                // fills the current server's share over 30 s. Two servers and stage 1 give 512 of
                // 2304 before any server progress.
                int total = 1280;
                int done = 256 * (1 + this.startupStage);
                StringBuffer message;
                if (hasPendingLoad()) {
                    message = new StringBuffer(ProxyClient.getResourceString(113));
                    total = 1280 + 512 * ProxyClient.serverUrls.length;
                    if (ProxyClient.enabled) {
                        done += 512 * ProxyClient.serverUrls.length;
                    } else {
                        done += 512 * Math.max(0, ProxyClient.serverIndex);
                        if (ProxyClient.serverIndex == attemptServerIndex && ProxyClient.serverIndex != -1) {
                            done += 512 * ProxyClient.clamp((int) (System.currentTimeMillis() - serverAttemptStart), 0, 30000)
                                    / 30000;
                        } else {
                            serverAttemptStart = System.currentTimeMillis();
                            attemptServerIndex = ProxyClient.serverIndex;
                        }
                    }
                } else {
                    message = new StringBuffer(ProxyClient.getResourceString(134));
                }
                int barY = getHeight() - ProxyClient.fonts[0].getHeight() - 15;
                graphics.setColor(11277844);
                graphics.fillRect(getWidth() / 10, barY, (getWidth() << 3) * done / (10 * total), 10);
                graphics.setColor(0);
                graphics.drawRect(getWidth() / 10, barY, (getWidth() << 3) / 10, 10);
                graphics.setColor(0);
                graphics.setFont(ProxyClient.fonts[0]);
                graphics.drawString(message.toString(), getWidth() >> 1, getHeight() - 2, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            }
            this.logoImage = null;
            if (ProxyClient.doubleBuffer || ProxyClient.landscape) {
                if (offscreenImage == null) {
                    int bytes = physicalWidth * physicalHeight << 1;
                    if (Browser.display.numColors() > 65536)
                        bytes <<= 1;
                    if (ProxyClient.landscape) {
                        // The landscape buffer is one strip of the rotated screen, narrower when
                        // wrapText is set.
                        offscreenImage = Image.createImage(ProxyClient.wrapText ? Math.min(physicalHeight, physicalWidth) : physicalHeight, physicalWidth);
                        rotatedSprite = new Sprite(offscreenImage);
                        rotatedSprite.setTransform(Sprite.TRANS_ROT90);
                        rotatedSprite.setPosition(0, 0);
                    } else {
                        offscreenImage = Image.createImage(physicalWidth, physicalHeight);
                    }
                    offscreenGfx = offscreenImage.getGraphics();
                    ProxyClient.bufferBytes += bytes;
                }
                screenGraphics = graphics;
                (graphics = offscreenGfx).setClip(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());
            }
            dirtyFlag = false;
            // A key repeat step runs here, in step with drawing.
            if (this.redrawPending && this.holdTicks >= 0) {
                handleKey(this.repeatKey, ++this.holdTicks);
            }
            this.redrawPending = false;
            frameTime = (int) System.currentTimeMillis();
            int stripWidth;
            // In landscape the page is drawn in strips that fit the rotated buffer
            for (int stripX = 0; stripX < logicalWidth; stripX += stripWidth) {
                if (ProxyClient.landscape) {
                    stripWidth = stripX == 0 && logicalWidth % offscreenImage.getWidth() != 0 ? logicalWidth % offscreenImage.getWidth() : offscreenImage.getWidth();
                    graphics.translate(-stripX - graphics.getTranslateX(), -graphics.getTranslateY());
                    graphics.setClip(-graphics.getTranslateX(), 0, stripWidth, offscreenImage.getHeight());
                } else {
                    stripWidth = logicalWidth;
                }
                if (this.lastBarsShown != canShowBars()) {
                    this.lastBarsShown = !this.lastBarsShown;
                    layoutPages();
                }
                if (this.lastMultiTab != hasMultipleTabs()) {
                    this.lastMultiTab = !this.lastMultiTab;
                    layoutPages();
                }
                int barPage = -1;
                int firstVisible = 0;
                ProxyClient covering = null;
                // From the top down, finds the topmost page with flag 21 for the bars and the
                // lowest page that must be painted; pages below one that fully covers them are
                // skipped, and all pages step their animations.
                for (int idx = tabStacks[currentTab].size() - 1; idx >= 0; idx--) {
                    ProxyClient page = (ProxyClient) tabStacks[currentTab].elementAt(idx);
                    if (barPage < 0 && page.hasFlag(21))
                        barPage = idx;
                    page.stepAnimations(this.holdTicks >= 0);
                    if (covering == null || !page.overlaps(covering) || covering.hasTypeFlags()) {
                        firstVisible = idx;
                        covering = page;
                    }
                }
                for (; firstVisible < tabStacks[currentTab].size(); firstVisible++) {
                    ProxyClient page;
                    (page = (ProxyClient) tabStacks[currentTab].elementAt(firstVisible)).paintPage(graphics);
                    if (barPage == firstVisible) {
                        if (this.lastBarsShown) {
                            if (graphics.getClipY() + graphics.getClipHeight() > logicalHeight - barHeight) {
                                drawBars(graphics);
                            }
                            if (!page.isFullScreenPage() && graphics.getClipY() + graphics.getClipHeight() > logicalHeight - barHeight - 1
                                    && ProxyClient.defaultPalette) {
                                if (this.topShade == null) {
                                    createShades();
                                }
                                graphics.drawImage(this.topShade, 0, logicalHeight - barHeight - 1, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                        if (showTitleBar() || hasMultipleTabs()) {
                            this.headerHeight = 0;
                            if (showTitleBar() && graphics.getClipY() < rowHeight) {
                                int tabCount = 0;
                                Callback item = findPageWithFlag(5).currentItem;
                                int right = logicalWidth;
                                for (int row = 0; row < rowHeight; row++) {
                                    graphics.setColor(this.gradientColors[row]);
                                    graphics.drawLine(0, row, right, row);
                                }
                                if (ProxyClient.titleBarOn && !ProxyClient.nativeSoftKeys) {
                                    String label = commands[leftSlot].getLabel();
                                    graphics.setColor(palette[1]);
                                    ProxyClient.drawText(graphics, 1, label, right - 2, 1, Graphics.RIGHT | Graphics.TOP);
                                    right -= ProxyClient.textWidth(1, label) + 4;
                                }
                                Image tileImage = null;
                                String title = null;
                                boolean localPage = true;
                                int textOffset = 2;
                                if (item != null) {
                                    if (!this.textOnly) {
                                        localPage = item.isLocal();
                                        if (ProxyClient.titleStyle == 0) {
                                            title = item.title;
                                        } else if (ProxyClient.titleStyle == 1 && !localPage) {
                                            title = item.url;
                                        } else {
                                            // Status title: tab number and count, traffic and the
                                            // free memory percentage, 25 with 1 MB of 4 free.
                                            this.statusBuffer.setLength(0);
                                            title = this.statusBuffer.append(currentTab + 1).append('/').append(tabStacks.length)
                                                    .append(' ').append(ProxyClient.getTrafficText()).append(' ')
                                                    .append(100L * Runtime.getRuntime().freeMemory()
                                                    / Runtime.getRuntime().totalMemory())
                                                    .append("% ").toString();
                                        }
                                        tileImage = item.getIcon();
                                        tabCount = item.tabCount;
                                        if (tileImage != null && ProxyClient.titleStyle == 0) {
                                            textOffset += 4 + iconSize;
                                        }
                                    } else {
                                        title = this.altTitle;
                                        tileImage = null;
                                    }
                                }
                                byte inset = titleInset();
                                if (this.currentPage != null && this.currentPage.pendingAdjust) {
                                    inset += Callback.iconImages[19].getWidth() + 2;
                                }
                                int textLeft = textOffset + inset;
                                if (this.titleBarImage != null && ProxyClient.titleStyle == 0 && localPage) {
                                    ProxyClient.clipTitleRow(graphics, graphics.getClipX(), graphics.getClipY(),
                                            graphics.getClipWidth(), rowHeight);
                                    graphics.drawImage(this.titleBarImage, right, 0, Graphics.RIGHT | Graphics.TOP);
                                    right -= this.titleBarImage.getWidth();
                                    if (tabCount > 1) {
                                        graphics.drawImage(this.tabCountIcon, right, rowHeight - this.tabCountIcon.getHeight() >> 1, Graphics.RIGHT | Graphics.TOP);
                                        if (tabCount < 3) {
                                            graphics.setColor(0);
                                            graphics.drawLine(right - 1, 0, right - this.tabCountIcon.getWidth(),
                                                    this.tabCountIcon.getHeight() - 2);
                                            graphics.drawLine(right + 1, 0, right - this.tabCountIcon.getWidth() + 2,
                                                    this.tabCountIcon.getHeight() - 2);
                                            graphics.setColor(16776960);
                                            graphics.drawLine(right, 0, right - this.tabCountIcon.getWidth() + 1,
                                                    this.tabCountIcon.getHeight() - 2);
                                        }
                                        right -= this.tabCountIcon.getWidth();
                                    }
                                    ProxyClient.restoreClip(graphics);
                                }
                                if (showBadge || showLock) {
                                    graphics.drawImage(this.lockIcon, right, rowHeight - this.lockIcon.getHeight() >> 1, Graphics.RIGHT | Graphics.TOP);
                                    right -= this.lockIcon.getWidth();
                                }
                                if (title != null) {
                                    String shown = ProxyClient.truncate(1, title, right - textLeft, null);
                                    graphics.setColor(palette[0]);
                                    ProxyClient.drawText(graphics, 1, shown, textLeft, 1, Graphics.LEFT | Graphics.TOP);
                                    int space;
                                    // On option pages showing the host name, the first word is
                                    // drawn again in the accent colour.
                                    if (ProxyClient.parseOptionKey(item.url) != -1 && shown.equals(ProxyClient.hostName)
                                            && (space = shown.indexOf(32)) != -1) {
                                        graphics.setColor(palette[37]);
                                        ProxyClient.drawText(graphics, 1, shown.substring(0, space), textLeft, 1, Graphics.LEFT | Graphics.TOP);
                                    }
                                }
                                if (tileImage != null) {
                                    graphics.drawImage(tileImage, inset + 2, rowHeight - iconSize - 1 >> 1, Graphics.LEFT | Graphics.TOP);
                                }
                                this.headerHeight = rowHeight;
                            }
                            if (hasMultipleTabs()) {
                                if (graphics.getClipY() < this.headerHeight + rowHeight) {
                                    drawPageList(graphics, null, true);
                                }
                                this.headerHeight += rowHeight;
                            }
                            if (graphics.getClipY() < this.headerHeight + 4 && ProxyClient.defaultPalette) {
                                if (this.bottomShade == null) {
                                    createShades();
                                }
                                graphics.drawImage(this.bottomShade, 0, this.headerHeight, Graphics.LEFT | Graphics.TOP);
                            } else {
                                graphics.setColor(0);
                                graphics.drawLine(0, this.headerHeight, logicalWidth - 1, this.headerHeight);
                            }
                        }
                    }
                }
                if (!isIdle()) {
                    topPage().paintOverlay(graphics);
                }
                if (this.currentPage != null && this.currentPage.pendingAdjust) {
                    graphics.drawImage(Callback.iconImages[19], titleInset(), 0, Graphics.LEFT | Graphics.TOP);
                }
                if (ProxyClient.doubleBuffer || ProxyClient.landscape) {
                    if (ProxyClient.landscape) {
                        screenGraphics.setClip(0, 0, physicalWidth, physicalHeight);
                        rotatedSprite.setPosition(0, stripX);
                        rotatedSprite.paint(screenGraphics);
                    } else {
                        screenGraphics.drawImage(offscreenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            // Unfinished animations ask for another frame; otherwise a pending request hands the
            // top item to BrowserTask.
            if (dirtyFlag) {
                if (ProxyClient.directRender) {
                    BrowserTask.signalRepaint();
                    return;
                }
                repaint();
                return;
            }
            if (repaintNeeded) {
                repaintNeeded = false;
                BrowserTask.flag = false;
                BrowserTask.submit(topItem());
            }
        } catch (Exception exception) {
            releaseMemoryTo(2);
        } finally {
            if (ProxyClient.errorLog != null && ErrorLog.writer != null)
                ProxyClient.errorLog.flush();
        }
    }

    /**
     * Draws the tab row, or the numbered list strip with arrows when more items lie off either
     * side; the selected cell gets the reversed gradient.
     */
    private void drawPageList(Graphics graphics, Vector items, boolean tabs) {
        int top = this.headerHeight;
        int width = logicalWidth;
        for (int row = top; row < top + rowHeight; row++) {
            graphics.setColor(this.gradientColors[row - top]);
            graphics.drawLine(0, row, width, row);
        }
        int itemStartY = top + (rowHeight >> 1);
        int count;
        int startX;
        int cellWidth;
        if (tabs) {
            count = tabStacks.length;
            if (currentTab > count) {
                currentTab = count - 1;
            }
            startX = 2;
            // Tabs share the width less 6 pixels, so 240 pixels and 3 tabs give cells of 78.
            cellWidth = (width - (startX + 1 << 1)) / count;
        } else {
            count = 0;
            if (items != null) {
                count = items.size();
            }
            if (this.listPage > count) {
                this.listPage = count;
            }
            // List cells fit two digits, at least 14 pixels wide.
            cellWidth = ProxyClient.textWidth(1, "00") + 2;
            if (cellWidth < 14) {
                cellWidth = 14;
            }
            int arrowX = 2;
            this.listCols = (width - arrowX - 10) / cellWidth;
            if (this.listOffset > 1) {
                graphics.setColor(ProxyClient.palette[0]);
                graphics.drawLine(arrowX + 3, itemStartY - 3, arrowX + 3, itemStartY + 3);
                graphics.drawLine(arrowX + 2, itemStartY - 2, arrowX + 2, itemStartY + 2);
                graphics.drawLine(arrowX + 1, itemStartY - 1, arrowX + 1, itemStartY + 1);
                graphics.drawLine(arrowX, itemStartY, arrowX, itemStartY);
            }
            startX = (width - this.listCols * cellWidth - 12 >> 1) + 6;
        }
        top++;
        for (int k = 0; tabs ? k < count : k < this.listCols && this.listOffset + k <= count; k++) {
            int x = startX + k * cellWidth;
            int selected = tabs ? (currentTab == k ? 1 : 0) : (this.listOffset + k == this.listPage ? 1 : 0);
            if (selected != 0) {
                for (int row = 0; row < rowHeight - 2; row++) {
                    graphics.setColor(reverseGradient[row + 1]);
                    int indent = row == 0 ? 2 : 1;
                    graphics.drawLine(x + indent, row + top, x + cellWidth - indent, row + top);
                }
            }
            if (!ProxyClient.iconTabs) {
                graphics.setColor(ProxyClient.palette[37]);
                ProxyClient.drawText(graphics, 0, Integer.toString(tabs ? k + 1 : this.listOffset + k), x + (cellWidth >> 1), top + 1, Graphics.HCENTER | Graphics.TOP);
            } else {
                graphics.drawImage(tabIcon(tabs ? ((ProxyClient) tabStacks[k].firstElement()).currentItem : items.elementAt(this.listOffset + k - 1), selected == 0),
                        x + (cellWidth >> 1), itemStartY + 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (selected != 0) {
                graphics.setColor(ProxyClient.palette[37]);
                graphics.drawLine(x, top + 2, x, top + rowHeight - 3);
                graphics.drawLine(x + 2, top, x + cellWidth - 2, top);
                graphics.drawLine(x + 1, top + 1, x + 1, top + 1);
                graphics.drawLine(x + cellWidth - 1, top + 1, x + cellWidth - 1, top + 1);
                graphics.setColor(ProxyClient.palette[41]);
                graphics.drawLine(x + cellWidth, top + 2, x + cellWidth, top + rowHeight - 3);
            } else {
                graphics.setColor(ProxyClient.palette[41]);
                graphics.drawLine(x, top + 2, x, top + rowHeight - 3);
                graphics.drawLine(x + 2, top, x + cellWidth - 2, top);
                graphics.drawLine(x + 1, top + 1, x + 1, top + 1);
                graphics.drawLine(x + cellWidth - 1, top + 1, x + cellWidth - 1, top + 1);
                graphics.setColor(ProxyClient.palette[37]);
                graphics.drawLine(x + cellWidth, top + 2, x + cellWidth, top + rowHeight - 3);
                graphics.setColor(ProxyClient.palette[37]);
                graphics.drawLine(x, top + rowHeight - 2, x + cellWidth, top + rowHeight - 2);
            }
        }
        if (tabs) {
            return;
        }
        if (this.listOffset + this.listCols <= count) {
            graphics.setColor(ProxyClient.palette[0]);
            int xPos = width - 4;
            graphics.drawLine(xPos - 2, itemStartY + 3, xPos - 2, itemStartY - 3);
            graphics.drawLine(xPos - 1, itemStartY + 2, xPos - 1, itemStartY - 2);
            graphics.drawLine(xPos, itemStartY + 1, xPos, itemStartY - 1);
            graphics.drawLine(xPos + 1, itemStartY, xPos + 1, itemStartY);
        }
    }
    
    /**
     * Falls back to icon 17 when the item has no icon.
     */
    private static Image tabIcon(Object obj, boolean flag) {
        Image image = null;
        if (obj instanceof Callback) {
            image = ((Callback) obj).getIcon();
        }
        return image != null ? image : Callback.iconImages[17];
    }
    
    public final void showAlertBox(String title, String text, boolean modal, Displayable displayable) {
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        if (modal)
            alert.setTimeout(Alert.FOREVER);
        showAlert(alert, displayable);
    }
    
    /**
     * Returns to the given screen, or to the current one, unless that is an alert, when it returns
     * to the canvas.
     */
    public final void showAlert(Alert alert, Displayable displayable) {
        Displayable current = Browser.display.getCurrent();
        Displayable back = displayable == null ? (current instanceof Alert ? this : current) : displayable;
        Browser.display.setCurrent(alert, back);
    }

    // Fit pages to the screen width: the setting in use, and the one saved with the display
    // settings.
    public static boolean fitWidth;
    public static boolean fitWidthDefault;

    public final synchronized boolean hasMultipleTabs() {
        return (tabsEnabled && tabStacks != null && tabStacks.length > 1);
    }

    /**
     * Marks the page for the indicator and repaints only the indicator area, unless the page
     * overlay is active or the icons are not loaded yet.
     */
    public final void beginOverlay(boolean repaintNow, ProxyClient page) {
        overlayShown = true;
        if (page != null) {
            page.pendingAdjust = true;
        }
        if (repaintNow) {
            if (this.currentPage.overlayState != 0 || Callback.iconImages == null) {
                repaint();
            } else {
                repaintRegion(titleInset(), 0, titleInset() + Callback.iconImages[19].getWidth(),
                    Callback.iconImages[19].getHeight());
            }
            serviceRepaints();
        }
    }

    public final void endOverlay(boolean repaintNow, ProxyClient page) {
        overlayShown = false;
        if (page != null) {
            page.pendingAdjust = false;
        }
        if (repaintNow) {
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Closes the top page only when it is a shortcut page (flag 8).
     */
    public void closeTopPage() {
        ProxyClient page;
        if ((page = topPage()) != null && page.hasFlag(8)) {
            closePage(page);
        }
    }

    // Saved with the settings; cleared once a sync has been answered
    public static boolean showFooter;

    public static int getTouchSeq(BrowserCanvas canvas) {
        return canvas.touchSeq;
    }

}
