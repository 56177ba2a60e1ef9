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
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class BrowserCanvas extends Canvas implements Runnable, CommandListener {

    public static int slotA = 48;
    public static int slotB = 49;
    public static int slotC = 50;
    public static int slotD = 51;
    public static int slotE = 52;
    public int repeatKey;
    public static int layoutMode = 1;
    public static int menuState;
    public static BrowserTask idleTask;
    public static long lastRefresh;
    public long keyRepeatDeadline;
    public static long progressStart;
    public int tick;
    public static Vector recentUrls = new Vector();
    public static final Command[] commands = new Command[54];
    private Object pressedTarget;
    private boolean initialized;
    private Image splashImage;
    private int heldKey;
    public static String productName;
    public static BrowserTask hintTask;
    public static String userAgent;
    public static int pageLimit = 3;
    public static boolean debugFlag;
    public static String lastStatus = "";
    public static String counterText = "0";
    public static boolean loading = true;
    private String clockText;
    public static String pendingUrl = "";
    public static int spinCount;
    public int holdTicks;
    public BrowserTask repeatTask;
    private int touchSeq;
    public int pendingKey;
    private BrowserTask holdTask;
    public static boolean showHelp;
    public static boolean mouseOnly;
    public static boolean offlineMode;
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
    private static final int[] allowedKeys = {};
    public int[] gradientColors;
    public BrowserTask idleRepeatTask;
    public static Vector cachedItems;
    private boolean redrawPending;
    private static final int[] resetPattern = {};
    private static long backPressTime = -1L;
    private int[] recentKeys;
    private static boolean ignoreBack;
    private static Graphics screenGraphics;
    private boolean lastCanScroll;
    private boolean lastMultiTab;
    public static int iconSize;
    public boolean pointerActive;
    public static int logicalWidth;
    public static int lastProgressValue = -1;
    public static int logicalHeight;
    public static int physicalWidth;
    public static int physicalHeight;
    public static byte[] iconData;
    public ConnectionFactory downloader;
    public Image logoImage;
    private int scrollOffset;
    public static int[] palette;
    public Image titleBarImage;
    public Image buttonGlow;
    public Image tabCountIcon;
    public Image lockIcon;
    public Image secondaryIcon;
    public static Image radioOn;
    public Image topShade;
    public Image softKeyBlur;
    public int titleOffset;
    public Image bottomShade;
    public static Image checkOff;
    public static Image radioOff;
    public static Image offscreenImage;
    public static Image checkOn;
    public static Image checkOn2;
    public boolean holdActive;
    private static boolean repaintNeeded;
    private static boolean dirtyFlag;
    public static int frameTime;
    private static Graphics offscreenGfx;
    private static Sprite rotatedSprite;
    public EditorBox inputBox;
    public TimerTask clockTask;
    public Timer timer;
    public int columnCount = 3;
    private int tabColumns = 3;
    public int commandGroup = 1;
    private int sideMargin;
    public int padding;
    public static Vector[] tabStacks;
    public static int currentTab;
    public ProxyClient currentPage;
    public static boolean tabsEnabled = true;
    public static boolean skipIntro;
    public int listPage = 1;
    private int listOffset = 1;
    private int listCols = 0;
    public EditorBox editingBox;
    private List listScreen;
    private StringBuffer statusBuffer = new StringBuffer();
    public int touchRowTop;
    public static int[] reverseGradient;
    private static boolean overlayShown;
    public boolean textOnly;
    public String recentTitleHolder;
    public String altTitle;

    private void cancelHold() {
      if (this.holdTask != null) {
        this.holdTask.cancel();
      }
      this.holdActive = false;
      this.holdTask = null;
    }
    
    public BrowserCanvas() {
      this.tick = 0;
      this.suppressCommands = false;
      this.holdTicks = -1;
      this.recentKeys = new int[resetPattern.length];
      this.pendingKey = 0;
      this.scrollOffset = 0;
      this.inputBox = null;
      this.clockText = "";
      this.timer = new Timer();
      Browser.appState = this;
      ProxyClient.deleteRecordStore("eurls");
      ProxyClient.deleteRecordStore("");
      ProxyClient.deleteRecordStore("");
      ProxyClient.loadDefaults();
      ProxyClient.lastMessage = Browser.instance.getAppProperty("Operette-UA");
      ProxyClient.serverUrls[0] = Browser.instance.getAppProperty("Proxy-Socket");
      ProxyClient.serverUrls[1] = Browser.instance.getAppProperty("Proxy-Http");
      String platform = ProxyClient.readSystemProperty("microedition.platform");
      String s = platform != null ? platform.toLowerCase() : "";
      String model = ProxyClient.readSystemProperty("device.model");
      String s2 = model != null ? model.toLowerCase() : "";
      int k = Browser.display.numAlphaLevels();
      ProxyClient.defaultPalette = (k > 2);
      ProxyClient.autoLoad = (k > 4);
      ProxyClient.closing = Browser.appState.hasPointerEvents();
      ProxyClient.released = Browser.appState.hasPointerMotionEvents();
      ProxyClient.keepAlive = ProxyClient.isGlyphMissing(new char[]{});
      if (!ProxyClient.keepAlive) {
        ProxyClient.keepAlive = ProxyClient.isGlyphMissing(new char[]{});
      }
      // Detect which file connection API the handset offers
      ProxyClient.tickCounter = 4;
      if (ProxyClient.classExists("com.motorola.io.file.FileConnection")) {
        ProxyClient.tickCounter = 5;
      } else if (ProxyClient.classExists("com.motorola.io.FileConnection")) {
        ProxyClient.tickCounter = 1;
      } else if (ProxyClient.classExists("javax.microedition.io.file.FileConnection")) {
        ProxyClient.paused = (s.indexOf("") != -1 || s.indexOf("") != -1);
        ProxyClient.tickCounter = 3;
      } else if (ProxyClient.classExists("com.siemens.mp.io.file.FileConnection")) {
        ProxyClient.tickCounter = 2;
      } 
      ProxyClient.activeCount = ProxyClient.isReady ? 4 : ProxyClient.tickCounter;
      ProxyClient.shadow = (ProxyClient.tickCounter != -1);
      ProxyClient.readPermission = Browser.instance.checkPermission("javax.microedition.io.Connector.file.read");
      ProxyClient.writePermission = Browser.instance.checkPermission("javax.microedition.io.Connector.file.write");
      if (ProxyClient.lastMessage != null && ProxyClient.lastMessage.toLowerCase().indexOf("sagem") >= 0) {
        ProxyClient.lastCommand = 5;
        ProxyClient.vibrate = true;
      } 
      if (s.startsWith("")) {
        ProxyClient.lastCommand = 8;
      }
      // Detect the handset family
      if (s.startsWith("rim wireless")) {
        ProxyClient.lastCommand = 7;
      } else if (s.indexOf("nokia") >= 0 || s.equals("siemens_sx1") || s.equals("sendo x") || s.equals("panasonic x700")) {
        ProxyClient.lastCommand = 0;
      } else if (s.indexOf("palm") >= 0 && !s.startsWith("windows ce")) {
        ProxyClient.lastCommand = 6;
      } else if (ProxyClient.classExists("")) {
        ProxyClient.lastCommand = 2;
      } else if (ProxyClient.classExists("com.motorola.phonebook.PhoneBookRecord") || ProxyClient.classExists("com.motorola.Dialer") || ProxyClient.classExists("com.motorola.phone.Dialer") || ProxyClient.classExists("com.motorola.graphics.j3d.Light") || ProxyClient.classExists("com.motorola.lwt.ComponentScreen") || ProxyClient.classExists("com.motorola.game.GameScreen") || ProxyClient.classExists("com.motorola.funlight.FunLight") || ProxyClient.classExists("com.motorola.multimedia.Lighting") || ProxyClient.classExists("com.motorola.io.ConnectorEvent") || ProxyClient.classExists("com.motorola.extensions.ScalableJPGImage") || ProxyClient.readSystemProperty("batterylevel") != null || ProxyClient.readSystemProperty("BatteryLevel") != null) {
        ProxyClient.lastCommand = 1;
      } else if (s.indexOf("sonyericsson") >= 0 || s.equals("symbian os") || ProxyClient.readSystemProperty("com.sonyericsson.IMEI") != null || ProxyClient.readSystemProperty("com.sonyericsson.imei") != null) {
        ProxyClient.lastCommand = 3;
      } else if (ProxyClient.classExists("com.samsung.util.AudioClip") || ProxyClient.classExists("com.samsung.util.LCDLight") || ProxyClient.classExists("com.samsung.util.SM") || ProxyClient.classExists("com.samsung.util.SMS") || ProxyClient.classExists("com.samsung.util.Vibration") || s2.startsWith("")) {
        ProxyClient.lastCommand = 4;
      } else if (s.startsWith("sagem")) {
        ProxyClient.vibrate = false;
        ProxyClient.lastCommand = 5;
      } 
      boolean bool = ProxyClient.classExists("com.jblend.util.Case");
      String str = ProxyClient.readSystemProperty("microedition.profiles");
      int m = Browser.appState.getWidth();
      int n = Browser.appState.getHeight();
      int i1 = Browser.display.numColors();
      String str2 = ProxyClient.readSystemProperty("microedition.configuration");
      boolean bool2 = (str2 != null && str2.indexOf("") >= 0);
      if (m <= 128 && ProxyClient.lastCommand != 3)
        ProxyClient.forced = true; 
      boolean skipSms = false;
      switch (ProxyClient.lastCommand) {
        case 0:
          ProxyClient.defaultLimit = 4;
          if (s.indexOf("") != -1 || s.indexOf("") != -1 || s.startsWith("nokia9300/") || s.startsWith("") || s.startsWith("nokia9500/")) {
            ProxyClient.defaultLimit = 10;
            ProxyClient.isPressed = true;
          } 
          if (s.startsWith("nokian") || s.startsWith("") || System.getProperty("com.nokia.mid.countrycode") != null || s.startsWith("nokia6124") || s.startsWith("nokia6120") || s.startsWith("nokia6121") || s.startsWith("nokia5700") || s.startsWith("nokia6110") || s.startsWith("nokia5500")) {
            ProxyClient.isPressed = true;
          } 
          if (s.startsWith(""))
            ProxyClient.isPressed = false; 
          if (ProxyClient.closing)
            ProxyClient.gap = 1; 
          break;
        case 1:
          if (ProxyClient.classExists("com.mot.iden.multimedia.Lighting")) {
            ProxyClient.defaultLimit = 6;
          } else {
            ProxyClient.defaultLimit = 5;
          } 
          if (ProxyClient.closing)
            ProxyClient.gap = 1; 
          break;
        case 2:
          ProxyClient.defaultLimit = 7;
          if (s.startsWith(""))
            ProxyClient.defaultLimit = 0; 
          break;
        case 3:
          if (s.indexOf("") == -1 && s.indexOf("") == -1)
            ProxyClient.isPressed = true; 
          ProxyClient.defaultLimit = 3;
          if (s.indexOf("symbian") >= 0) {
            ProxyClient.defaultLimit = 0;
            break;
          } 
          if (s.indexOf("") >= 0) {
            ProxyClient.defaultLimit = 0;
            break;
          } 
          if (s.indexOf("") >= 0 || s.indexOf("") >= 0 || s.indexOf("") >= 0)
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
          if (ProxyClient.closing && s.indexOf("emulator") == -1)
            ProxyClient.gap = 1; 
          if (ProxyClient.lastCommand == 8 && s.startsWith("")) {
            break;
          } 
          if (s.indexOf("motoq") >= 0) {
            ProxyClient.isPressed = false;
            ProxyClient.defaultLimit = 10;
            ProxyClient.gap = 1;
            ProxyClient.connected3 = true;
            break;
          } 
          if (s.indexOf("palm treo 700w") >= 0) {
            ProxyClient.isPressed = true;
            ProxyClient.defaultLimit = 10;
            ProxyClient.connected3 = true;
            break;
          } 
          if (bool || s.equals("jbed-fastdac") || s.indexOf("windows") >= 0 || s.indexOf("intent") >= 0 || (s.equals("jbed") && n > 128 && m > 128))
            ProxyClient.gap = 1; 
          break;
      } 
      if (ProxyClient.classExists("com.sprintpcs.util.System") && ProxyClient.defaultLimit == 2) {
        ProxyClient.defaultLimit = 9;
        ProxyClient.isPressed = true;
      } 
      String s3 = "";
      String s4 = "";
      if (ProxyClient.lastCommand == 0) {
        if (m < 176)
          ProxyClient.fullScreen = true; 
        if (m == 176) {
          ProxyClient.cacheEnabled = true;
          ProxyClient.isPressed = true;
          ProxyClient.maxProbeBlocks = 150;
        } 
        if (m == 240 && n == 248 && bool2)
          ProxyClient.compactLayout = true; 
        if (s.indexOf("3220") >= 0)
          ProxyClient.limitedWidth = true; 
        if ((s.startsWith("") && ProxyClient.compareVersion(s, "") <= 0) || (s.startsWith("") && ProxyClient.compareVersion(s, "/04.60") <= 0) || (s.startsWith("") && ProxyClient.compareVersion(s, "") <= 0) || (s.startsWith("") && ProxyClient.compareVersion(s, "") <= 0))
          ProxyClient.inverse = true; 
        if (s.startsWith("nokia3230/"))
          ProxyClient.inverted = true; 
        if (s.startsWith("nokia6260/")) {
          ProxyClient.legacyNokia = true;
          ProxyClient.archived = true;
        } 
        if (s.startsWith("nokia6280/"))
          ProxyClient.mouseUp = true; 
        if (s.startsWith("nokia6600/")) {
          ProxyClient.inverted = true;
          ProxyClient.armed = true;
          ProxyClient.legacyNokia = true;
          ProxyClient.archived = true;
        } 
        if (s.startsWith("nokia6620/")) {
          ProxyClient.legacyNokia = true;
          ProxyClient.archived = true;
        } 
        if (s.startsWith("nokia6630/")) {
          ProxyClient.scrolling = true;
          ProxyClient.mouseUp = true;
          if (ProxyClient.compareVersion(s, "/6.03.40") < 0)
            ProxyClient.shadow = false; 
        } 
        if (s.startsWith("nokia6670/")) {
          ProxyClient.legacyNokia = true;
          ProxyClient.archived = true;
        } 
        if (s.startsWith("nokia6680/"))
          ProxyClient.underscore = true; 
        if (s.startsWith("nokia7610/")) {
          ProxyClient.inverted = true;
          ProxyClient.legacyNokia = true;
          ProxyClient.archived = true;
        } 
        if (s.startsWith("nokia7710/")) {
          ProxyClient.inverted = true;
          ProxyClient.legacyNokia = true;
          ProxyClient.archived = true;
        } 
        if (s.startsWith("nokia9300/") || s.startsWith("")) {
          ProxyClient.legacyNokia = true;
          ProxyClient.archived = true;
          ProxyClient.doubleClick = true;
        } 
        if (s.startsWith("nokia9500/")) {
          ProxyClient.legacyNokia = true;
          ProxyClient.archived = true;
          ProxyClient.doubleClick = true;
        } 
        if (s.startsWith(""))
          ProxyClient.doubleClick = true; 
        ProxyClient.cacheKey = "";
        ProxyClient.currentUrl = s3;
      } 
      if (ProxyClient.lastCommand == 3) {
        if (m <= 176)
          ProxyClient.fullScreen = true; 
        if (s.indexOf("") >= 0 || s.indexOf("") >= 0 || s.indexOf("") >= 0) {
          ProxyClient.overflowed = true;
          if (s.indexOf("") < 0)
            ProxyClient.borderVisible = true; 
        } 
        if (s.indexOf("") >= 0) {
          ProxyClient.underlined = true;
          ProxyClient.noDecode = true;
          ProxyClient.archived = true;
        } 
        if (s.indexOf("symbian") >= 0) {
          ProxyClient.noDecode = true;
          ProxyClient.archived = true;
        } 
        if (ProxyClient.classExists("javax.wireless.messaging.MultipartMessage") && !ProxyClient.classExists("javax.microedition.amms.GlobalManager")) {
          ProxyClient.counterC = 2475;
        } 
        if (s.startsWith("sonyericssonp1") || s.startsWith("sonyericssonm600")) {
          ProxyClient.cacheKey = "";
          ProxyClient.currentUrl = s4;
        } 
        if (m <= 176)
          ProxyClient.narrowScreen = true; 
      } 
      if (ProxyClient.lastCommand == 1) {
        ProxyClient.shadow = (ProxyClient.shadow && ProxyClient.readPermission != 0 && ProxyClient.writePermission != 0);
        ProxyClient.horizontal = true;
        ProxyClient.counterC = 1024;
        ProxyClient.barWidth = 290;
        if (m <= 176)
          ProxyClient.complete = true; 
        if (m >= 240)
          ProxyClient.wrapText = true; 
        if (s.indexOf("symbian") >= 0) {
          ProxyClient.noDecode = true;
          ProxyClient.archived = true;
        } 
        if (bool) {
          ProxyClient.defaultPalette = false;
          ProxyClient.autoLoad = false;
          ProxyClient.cacheKey = "";
          ProxyClient.currentUrl = s3;
        } 
        if (ProxyClient.classExists("com.mot.iden.multimedia.Lighting")) {
          ProxyClient.ready = true;
          ProxyClient.redraw = true;
          ProxyClient.archived = true;
          ProxyClient.muted = true;
          ProxyClient.busy = true;
          ProxyClient.locked = true;
          ProxyClient.altConnection = true;
          ProxyClient.noScale = true;
        } 
      } 
      if (ProxyClient.lastCommand == 4) {
        if (s2.startsWith("")) {
          ProxyClient.opaque = true;
          ProxyClient.groupIndex = 2;
        }
        if (s.equals("") && k == 2 && bool2 && m == 240 && n == 286 && i1 == 65536) {
          ProxyClient.skipFrame = true;
          ProxyClient.counterC = 256;
        } 
        if (m == 240 && n == 279 && i1 == 65536 && k == 256 && bool2)
          ProxyClient.entered = true; 
        if (m <= 176 && k == 2)
          ProxyClient.firstRun = true; 
        ProxyClient.hasFocus = true;
        if (m == 320 && n == 186 && i1 == 65536 && k == 65536)
          ProxyClient.resetRequested = true; 
        ProxyClient.redraw = true;
        if ((m == 128 && n == 144) || (m == 176 && n == 204) || (m == 220 && n == 160))
          ProxyClient.ready = true; 
        ProxyClient.wrapText = true;
        if (s.startsWith("") || (ProxyClient.lastMessage != null && (ProxyClient.lastMessage.indexOf("") != -1 || ProxyClient.lastMessage.indexOf("") != -1)))
          ProxyClient.shadow = false; 
      } 
      if (s.indexOf("") >= 0 || s.indexOf("") >= 0) {
        ProxyClient.compactLayout = true;
        ProxyClient.lastCommand = 2;
      } else if (ProxyClient.lastCommand == 2) {
        ProxyClient.keepExisting = true;
        ProxyClient.busy = true;
        ProxyClient.archived = true;
        ProxyClient.connected3 = true;
        ProxyClient.italic = true;
        if (m < 176)
          ProxyClient.fullScreen = true; 
        if (s.indexOf("") >= 0)
          ProxyClient.fullRepaint = true;
        if (s.indexOf("") >= 0 || s.indexOf("") >= 0)
          ProxyClient.committed = true; 
        if (s.indexOf("") >= 0 || s.indexOf("") >= 0 || s.indexOf("") >= 0 || s.indexOf("") >= 0)
          ProxyClient.dirtyRegion = true; 
      } 
      if (ProxyClient.lastCommand == 8 && s.startsWith("")) {
        ProxyClient.horizontal = true;
        ProxyClient.checked = true;
      } 
      if (ProxyClient.lastCommand == 6) {
        ProxyClient.connected3 = true;
        ProxyClient.dimmed = true;
        ProxyClient.directRender = true;
        ProxyClient.deviceLimit = 2000;
        ProxyClient.resetRequested = true;
        ProxyClient.dirtyRegion = true;
        ProxyClient.complete = true;
        ProxyClient.blink = true;
        ProxyClient.limitedWidth = true;
        ProxyClient.maxProbeBlocks = 79;
        if (!Browser.appState.isDoubleBuffered())
          ProxyClient.italic = true; 
      } 
      if (ProxyClient.lastCommand == 7) {
        ProxyClient.cacheKey = "";
        ProxyClient.currentUrl = s3;
        ProxyClient.memoryTest = true;
        ProxyClient.checked = true;
        ProxyClient.directRender = true;
        ProxyClient.dirtyRegion = true;
        skipSms = true;
      } 
      if (ProxyClient.lastCommand == -1) {
        if (s.startsWith(""))
          ProxyClient.checked = true; 
        if (s.startsWith("windows ce")) {
          ProxyClient.compactLayout = true;
          if (!Browser.appState.hasPointerEvents() || s.indexOf("palm treo 700w") >= 0)
            ProxyClient.checked = true; 
          ProxyClient.dimmed = true;
        } 
        if (bool) {
          ProxyClient.horizontal = true;
          if ((s.equals("") && m == 320 && n == 186) || (m == 240 && n == 268)) {
            Font font = Font.getFont(64, 0, 8);
            Font font2 = Font.getFont(64, 1, 8);
            if (font2.stringWidth(ProxyClient.getResourceString(7)) <= font.stringWidth(ProxyClient.getResourceString(7))) {
              ProxyClient.locked = true;
            }
          } 
        } else if (s.equals("")) {
          ProxyClient.compactLayout = true;
          if (m == 128 && n == 129)
            ProxyClient.skipCommand = true; 
        } 
        if (s.equals("jbed")) {
          ProxyClient.bold = true;
          ProxyClient.gradient = true;
          if (m == 128 && (n == 110 || n == 142)) {
            ProxyClient.skipCommand = true;
          }
        } 
        if (s.equals("jbed-fastdac")) {
          ProxyClient.checked = true;
          ProxyClient.compactLayout = true;
          ProxyClient.counterC = 260;
        } 
        if (s.equals("intent jte")) {
          if (!Browser.appState.hasPointerEvents())
            ProxyClient.checked = true; 
          ProxyClient.ticking = true;
        } 
        if (s.equals("jbed-fastbcc") && m == 240 && n == 325 && i1 == 65536 && k == 256 && bool2) {
          ProxyClient.groupIndex = 2;
          ProxyClient.closing = true;
          ProxyClient.released = true;
        } 
        if (ProxyClient.lastMessage != null && ProxyClient.lastMessage.toLowerCase().indexOf("") >= 0) {
          ProxyClient.wrapText = false;
        } else {
          ProxyClient.wrapText = true;
        } 
        if (s.startsWith("maui") || s.startsWith(""))
          ProxyClient.dirtyRegion = true; 
      } 
      // The handset family is known now
      this.sideMargin = ProxyClient.lastCommand == 3 ? 4 : 8;
      this.padding = ProxyClient.lastCommand != 1 && !ProxyClient.fullRepaint ? 4 : 2;
      if (ProxyClient.classExists("com.sprintpcs.util.System") || (str != null && str.indexOf("SPRINTPCS-1.0") >= 0)) {
        ProxyClient.gradient = true;
        skipSms = true;
        if (ProxyClient.lastCommand == -1) {
          if ((m == 176 && (n == 177 || n == 182)) || (m == 128 && n == 136))
            ProxyClient.horizontal = true; 
          if (m == 176 && n == 185 && i1 == 65536 && k == 256)
            ProxyClient.autoLoad = false; 
          if (Browser.appState.hasRepeatEvents() && k == 256)
            ProxyClient.connected3 = true; 
        } 
      } 
      if (!skipSms)
        ProxyClient.smsSupported = (ProxyClient.classExists("javax.wireless.messaging.MessageConnection") && ProxyClient.classExists("javax.wireless.messaging.TextMessage")); 
      if (ProxyClient.lastMessage != null && (ProxyClient.lastMessage.startsWith("Samsung-SPHA900") || ProxyClient.lastMessage.startsWith("Samsung-SPHA920"))) {
        ProxyClient.busyFlag = true;
      } else {
        // Check whether transformed sprites are drawn at the right place
        Image image = Image.createImage(10, 20);
        Graphics graphics = image.getGraphics();
        Image image2 = Image.createImage(10, 10);
        Sprite sprite = new Sprite(image2);
        Graphics graphics2 = image2.getGraphics();
        sprite.setTransform(5);
        graphics2.setColor(0);
        graphics2.fillRect(0, 0, 5, 5);
        sprite.setPosition(0, 0);
        sprite.paint(graphics);
        graphics2.setColor(16777215);
        graphics2.fillRect(0, 0, 10, 10);
        graphics2.setColor(0);
        graphics2.fillRect(5, 0, 5, 5);
        sprite.setPosition(0, 10);
        sprite.paint(graphics);
        int[] arrayOfInt1 = new int[1];
        image.getRGB(arrayOfInt1, 0, 1, 9, 19, 1, 1);
        if ((arrayOfInt1[0] & 0xFFFFFF) != 0)
          ProxyClient.dirtyRegion = true; 
      } 
      ProxyClient.prepareRuntime();
      ProxyClient.loadSettings2();
      ProxyClient.loadPayload();
      ProxyClient.createInstances();
      if (ProxyClient.shadow)
        try {
          this.downloader = new ConnectionFactory();
        } catch (Exception exception) {
          ProxyClient.shadow = false;
        }  
      productName = ProxyClient.hostName + " hifi" + ((ProxyClient.clientId.length() <= 0) ? "" : " ") + ProxyClient.clientId + ((ProxyClient.clientName.length() <= 0) ? "" : " ") + ProxyClient.clientName + "";
      userAgent = ProxyClient.hostName + "/4.1.11355/hifi/" + ProxyClient.clientId + "/" + ProxyClient.clientName;
      this.pointerActive = ProxyClient.closing;
      int j = ProxyClient.locked ? 0 : 1;
      ProxyClient.fonts = new Font[6];
      ProxyClient.fonts[0] = Font.getFont(64, 0, 8);
      ProxyClient.fonts[1] = Font.getFont(64, j, 8);
      ProxyClient.fonts[2] = Font.getFont(64, 0, 0);
      ProxyClient.fonts[3] = Font.getFont(64, j, 0);
      ProxyClient.fonts[4] = Font.getFont(64, 0, 16);
      ProxyClient.fonts[5] = Font.getFont(64, j, 16);
      if (!ProxyClient.underlined && !ProxyClient.checked)
        setFullScreenMode(true); 
      Browser.display.setCurrent(this);
      if (ProxyClient.fastMode) {
        ProxyClient.titleVisible = true;
        ProxyClient.antialias = false;
        ProxyClient.dither = false;
      } 
      if (ProxyClient.slowMode) {
        ProxyClient.titleVisible = false;
        ProxyClient.antialias = true;
        ProxyClient.dither = true;
      } 
      new Thread(this).start();
    }
    
    private void createShades() {
      int n = logicalWidth;
      if (ProxyClient.narrowScreen) {
        int size = n * 10;
        int[] pixels = new int[size];
        for (int i2 = 0; i2 < size; i2++)
          pixels[i2] = -1;
        Image.createRGBImage(pixels, n, 10, false);
      } 
      int[] arrayOfInt2 = new int[n << 2];
      for (int m = 0; m < n; m++) {
        arrayOfInt2[m] = -1291845632;
        arrayOfInt2[m + n] = 1929379840;
        arrayOfInt2[m + 2 * n] = 855638016;
        arrayOfInt2[m + 3 * n] = 436207616;
      } 
      this.bottomShade = Image.createRGBImage(arrayOfInt2, n, 4, true);
      int[] arrayOfInt1 = new int[n];
      for (int k = 0; k < n; k++)
        arrayOfInt1[k] = 1929379840; 
      this.topShade = Image.createRGBImage(arrayOfInt1, n, 1, true);
    }
    
    private synchronized void onTouchHold(int paramInt) {
      if (paramInt == this.touchSeq && this.pressedTarget != null)
        ((ProxyClient) this.pressedTarget).onLongPress(); 
    }
    
    private static void refreshTabs() {
      for (int i = 0; i < tabStacks[currentTab].size(); i++) {
        ((ProxyClient) tabStacks[currentTab].elementAt(i)).layoutPage();
      } 
    }
    
    public final void showPopup(String paramString1, String paramString2, int paramInt, ProxyClient paramTextRenderer) {
      ProxyClient textRenderer = new ProxyClient(paramInt, paramTextRenderer, currentTab);
      tabStacks[currentTab].addElement(textRenderer);
      textRenderer.openUrl(paramString1, null, paramString2);
      textRenderer.layoutPage();
      if (ProxyClient.directRender) {
        BrowserTask.signalRepaint();
      } else {
        repaint();
      } 
    }
  
  public final synchronized void openUrl(String paramString1, String paramString2, String paramString3) {
    if (paramString1 != null) {
      if (ProxyClient.stripPrefix(paramString1).equals(ProxyClient.charTag(66)))
        offlineMode = false; 
      if (!ProxyClient.startReached && (paramString1
        .equals(ProxyClient.charTag(65)) || paramString1.equals(ProxyClient.startPageUrl))) {
        ProxyClient.startReached = true;
        ProxyClient.flushState(false);
      } 
      currentItem().openUrl(paramString1, paramString2, paramString3);
    } 
  }

  public final void closePage(ProxyClient paramTextRenderer) {
    if (paramTextRenderer.hasFlag(16)) {
      paramTextRenderer.close();
    }
    if (!skipIntro)
      tabsEnabled = false; 
    paramTextRenderer.stretched = true;
    tabStacks[currentTab].removeElement(paramTextRenderer);
    resetInput();
    repaint();
  }

  // Message the sync server sent for the start page, with its second line and flag bits 1..4
  public static boolean hasSyncMessage;
  public static String syncMessage = "";
  public static String syncMessageExtra;
  public static int syncMessageFlags;

  public final void dismiss(ProxyClient page) {
    closePage(page);
  }

  public final void open(String url) {
    navigate(url);
  }

  // The bookmark page lists the folder the store stands at; path is that folder
  public final void showFolder(String path) {
    updateItem(90, true);
  }

  public static String formatTime(int paramInt, boolean paramBoolean, Calendar paramCalendar) {
    Calendar calendar = (paramCalendar == null) ? ProxyClient.getCalendar(false, paramBoolean) : paramCalendar;
    if (paramInt < 0 || paramInt > 23)
      paramInt = calendar.get(11); 
    int j = calendar.get(12);
    if (ProxyClient.compressed) {
      return ((paramInt >= 10) ? "" : "0") + paramInt + ":" + ((j >= 10) ? "" : "0") + j;
    }
    boolean bool2 = true;
    if (paramInt >= 12) {
      bool2 = false;
      paramInt -= 12;
    } 
    return "" + ((paramInt != 0) ? paramInt : 12) + ":" + ((j >= 10) ? "" : "0") + j + (!bool2 ? "" : "");
  }

  public static void showOverlay(String paramString1, String paramString2) {
    showTimedOverlay(0, paramString1, paramString2);
  }

  public static void showTimedOverlay(int paramInt, String paramString1, String paramString2) {
    StringBuffer stringBuffer = new StringBuffer();
    ProxyClient.appendText(stringBuffer.append(""), paramString1);
    if (paramString2 != null)
      ProxyClient.appendText(stringBuffer.append(""), paramString2); 
    currentItem().openUrl(new StringBuffer().append("overlay:").append(ProxyClient.charTag(70)).toString(), null, stringBuffer.toString());
    if (paramInt > 0)
      Browser.appState.timer.schedule(new BrowserTask(100), paramInt); 
  }

  // A fixed key sequence toggles a flag and deletes a record store
  private void recordKey(int paramInt) {
    if (resetPattern.length == 0)
      return;
    for (int i = 1; i < this.recentKeys.length; i++)
      this.recentKeys[i - 1] = this.recentKeys[i]; 
    this.recentKeys[this.recentKeys.length - 1] = paramInt;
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

  public static void showError(String paramString) {
    showOverlay(ProxyClient.getResourceString(37), paramString);
  }

  public static boolean updateItem(int paramInt, boolean paramBoolean) {
    ProxyClient textRenderer = findPageByUrl(ProxyClient.charTag(paramInt));
    if (textRenderer != null && (paramBoolean || textRenderer.callback == null)) {
      textRenderer.pointerActive = true;
      textRenderer.finishDigest();
      return true;
    } 
    return false;
  }

  private void resetPressState() {
    this.holdTicks = -1;
  }

  private static void drawLabel(Graphics paramGraphics, int paramInt1, String paramString, int paramInt2, int paramInt3) {
    ProxyClient.drawText(paramGraphics, paramInt1, paramString, paramInt2,
        logicalHeight - (barHeight >> 1) - 1 - (ProxyClient.checksumAt(paramInt1) + ProxyClient.nonceBytes[paramInt1 + 6] >> 1), paramInt3);
  }

  public final void cancelClock() {
    if (this.tickTask != null) {
      this.tickTask.cancel();
      this.tickTask = null;
    } 
  }

  public final void repaintBar() {
    if (ProxyClient.fullRepaint) {
      repaint();
      return;
    } 
    int k = logicalHeight - barHeight;
    int m = logicalWidth;
    int n = barHeight;
    if (ProxyClient.directRender) {
      BrowserTask.signalRepaint();
    } else if (this.initialized && !loading) {
      int i1 = Math.max(0, 0);
      int i2 = Math.max(k, 0);
      if (ProxyClient.landscape) {
        repaint(i1, 0, k + n - i2, m - i1);
      } else {
        repaint(i1, i2, m - i1, k + n - i2);
      } 
    } else {
      repaint();
    } 
  }

  public void repaintRegion(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    if (ProxyClient.landscape) {
      repaint(logicalHeight - (paramInt2 + paramInt4), paramInt1, paramInt4, paramInt3);
    } else {
      repaint(paramInt1, paramInt2, paramInt3, paramInt4);
    } 
  }

  public final void startClock() {
    if (this.tickTask == null) {
      progressStart = System.currentTimeMillis();
      this.tickTask = new BrowserTask(1);
      this.timer.schedule(this.tickTask, 0L, 500L);
    } 
  }

    public final void showInput(String paramString) {
        if (ProxyClient.inverted) {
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
        addSystemCommand((Screen) this.inputBox);
        this.inputBox.setCommandListener(this);
        if (paramString == null) {
            this.inputBox.setString("");
        } else {
            this.inputBox.setString(paramString);
        }
        Browser.display.setCurrent(this.inputBox);
    }

    public static void addSystemCommand(Screen paramScreen) {
        if (paramScreen != null && ProxyClient.noDecode) {
            paramScreen.addCommand(commands[14]);
        }
    }

    public static void triggerTouchHold(BrowserCanvas paramBrowserCanvas, int paramInt) {
        paramBrowserCanvas.onTouchHold(paramInt);
    }

    public final void switchTabFrom(int paramInt) {
        switchTab(paramInt - 1, paramInt);
    }

    public static void switchTabTo(int paramInt) {
        switchTab(paramInt, paramInt - 1);
    }

    public static Callback currentItemTask() {
        return currentItem().currentItem;
    }

    private static int mirrorX(int paramInt1, int paramInt2) {
        return ProxyClient.landscape ? (physicalWidth - paramInt1) : paramInt2;
    }

    private void updateSoftKeys() {
        drawBars((Graphics) null);
    }

    private static int mirrorY(int paramInt1, int paramInt2) {
        return ProxyClient.landscape ? paramInt2 : paramInt1;
    }

    public final void run() {
    setCommandListener(this);
    ProxyClient.recordTimeStamp();
    logicalWidth = physicalWidth = getWidth();
    logicalHeight = physicalHeight = getHeight();
    if (ProxyClient.landscape) {
      logicalWidth = physicalHeight;
      logicalHeight = physicalWidth;
    } 
    setLandscape(ProxyClient.landscape);
    this.tick++;
    // Measure how fast the handset scales images
    if (ProxyClient.scaleSteps < 0) {
      this.splashImage = Image.createImage(80, 80);
      if (!ProxyClient.archived) {
        long l = System.currentTimeMillis() + 1000L;
        do {
          this.splashImage = ProxyClient.scaleImage(this.splashImage, 0, 80 - (ProxyClient.scaleSteps << 1), 1, true);
          ProxyClient.scaleSteps++;
        } while (System.currentTimeMillis() < l && ProxyClient.scaleSteps < 10);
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
      this.splashImage = Image.createImage(physicalWidth, physicalHeight);
      Graphics graphics = Image.createImage(physicalWidth, physicalHeight).getGraphics();
      long l = System.currentTimeMillis() + 500L;
      do {
        ProxyClient.lastError++;
        graphics.drawImage(this.splashImage, 0, 0, 20);
      } while (System.currentTimeMillis() < l);
      int i = 10;
      if (ProxyClient.lastCommand == 0)
        i = 87; 
      if (ProxyClient.lastError < i)
        ProxyClient.smoothAnimation = false; 
    } 
    resetTabs();
    repaint();
    serviceRepaints();
    if (ProxyClient.memoryTest) {
      if (commands[10] != null)
        removeCommand(commands[10]); 
      if (commands[7] != null)
        removeCommand(commands[7]); 
    } 
    int k = 4;
    int m = 3;
    int n = 2;
    int i1 = 6;
    int i2 = 8;
    switch (ProxyClient.lastCommand) {
      case 2:
        m = 8;
        break;
      case 3:
        m = 2;
        break;
      default:
        break;
    } 
    if (ProxyClient.checked) {
      i2 = 1;
      n = 1;
      i1 = 1;
      m = 1;
      k = 8;
    } 
    if (ProxyClient.memoryTest) {
      i1 = 3;
      n = 3;
      m = 3;
    }
    if (ProxyClient.borderVisible)
      m = 8; 
    if (ProxyClient.opaque) {
      k = 3;
      m = 8;
    } 
    commands[0] = new Command(ProxyClient.getResourceString(28), 1, 1);
    commands[1] = new Command(ProxyClient.getResourceString(43), 1, 1);
    commands[2] = new Command(ProxyClient.getResourceString(70), 1, 1);
    commands[10] = new Command(ProxyClient.getResourceString(1), m, 10);
    commands[3] = new Command(ProxyClient.getResourceString(3), i1, 20);
    commands[15] = new Command(ProxyClient.getResourceString(6), 8, 20);
    commands[18] = new Command(ProxyClient.getResourceString(106), 8, 20);
    commands[11] = new Command(ProxyClient.getResourceString(19), i2, 20);
    commands[17] = new Command(ProxyClient.getResourceString(5), 1, 20);
    commands[12] = new Command(ProxyClient.getResourceString(4), n, 10);
    commands[14] = new Command(ProxyClient.getResourceString(10), 7, 10);
    commands[4] = new Command(ProxyClient.getResourceString(4), n, 10);
    commands[5] = new Command(ProxyClient.getResourceString(11), k, 1);
    commands[6] = new Command(ProxyClient.getResourceString(12), m, 10);
    commands[8] = new Command(ProxyClient.getResourceString(62), 1, 1);
    commands[9] = new Command(ProxyClient.getResourceString(0), k, 1);
    commands[7] = new Command(ProxyClient.getResourceString(17), 1, 1);
    commands[16] = new Command(ProxyClient.getResourceString(66), 1, 10);
    commands[13] = new Command(ProxyClient.getResourceString(104), 1, 1);
    commands[19] = new Command(ProxyClient.getResourceString(108), 8, 20);
    commands[20] = new Command(ProxyClient.getResourceString(21), 1, 1);
    commands[21] = new Command(ProxyClient.getResourceString(109), 1, 1);
    commands[22] = new Command(ProxyClient.getResourceString(135), 1, 1);
    commands[37] = new Command(ProxyClient.getResourceString(35), 1, 1);
    commands[38] = new Command(ProxyClient.getResourceString(3), n, 1);
    commands[27] = new Command(ProxyClient.getResourceString(168), 1, 1);
    commands[28] = new Command("", 1, 1);
    commands[29] = new Command(ProxyClient.getResourceString(15), k, 1);
    commands[24] = new Command(ProxyClient.getResourceString(138), 1, 1);
    commands[25] = new Command(ProxyClient.getResourceString(28), 1, 1);
    commands[26] = new Command(ProxyClient.getResourceString(14), m, 10);
    commands[36] = new Command(ProxyClient.getResourceString(156), k, 1);
    commands[39] = new Command(ProxyClient.getResourceString(200), this.tabColumns, 1);
    commands[41] = new Command(ProxyClient.getResourceString(202), this.tabColumns, 1);
    commands[42] = new Command(ProxyClient.getResourceString(203), this.tabColumns, 1);
    commands[40] = new Command(ProxyClient.getResourceString(201), this.commandGroup, 5);
    commands[43] = new Command(ProxyClient.getResourceString(204), this.commandGroup, 6);
    commands[44] = new Command(ProxyClient.getResourceString(206), this.commandGroup, 7);
    commands[slotA] = new Command(ProxyClient.getResourceString(207), this.commandGroup, 8);
    commands[slotB] = new Command(ProxyClient.getResourceString(208), this.commandGroup, 9);
    commands[slotC] = new Command(ProxyClient.getResourceString(209), this.commandGroup, 10);
    commands[slotD] = new Command(ProxyClient.getResourceString(210), this.commandGroup, 11);
    commands[45] = new Command(ProxyClient.getResourceString(205), this.commandGroup, 12);
    commands[46] = new Command(ProxyClient.getResourceString(211), this.commandGroup, 13);
    commands[47] = new Command(ProxyClient.getResourceString(212), this.commandGroup, 14);
    commands[slotE] = new Command(ProxyClient.getResourceString(213), this.commandGroup, 3);
    commands[53] = new Command(ProxyClient.getResourceString(28), 1, 1);
    if (commands[23] == null)
      commands[23] = new Command("", 2, 1); 
    leftSlot = 23;
    rightSlot = 23;
    this.inputBox = createInputBox();
    layoutBars();
    ProxyClient.loadSettings();
    applyClock();
    // a rotation read back from the settings is applied like a new one
    if (ProxyClient.landscape) {
      ProxyClient.landscape = false;
      setLandscape(true);
    }
    cachedItems = ProxyClient.loadRecords(true, "", 0);
    if (cachedItems == null)
      cachedItems = new Vector(30); 
    ProxyClient.bookmarkStore = new BookmarkStore(90, 7);
    ProxyClient.bookmarkStore.items = ProxyClient.loadRecords(true, "", 0);
    if (ProxyClient.bookmarkStore.items == null)
      ProxyClient.bookmarkStore.items = ProxyClient.loadRecords(true, "", 0); 
    ProxyClient.speedDials = ProxyClient.loadRecords(true, "", 0);
    ProxyClient.pending = ProxyClient.loadRecords(true, "", 0);
    if (ProxyClient.bookmarkStore.items == null) {
      ProxyClient.bookmarkStore.items = new Vector();
      ProxyClient.exclusive = false;
    } 
    boolean freshBookmarks = false;
    ProxyClient.bookmarkStore.setList(ProxyClient.bookmarkStore.items);
    if (ProxyClient.speedDials == null) {
      ProxyClient.speedDials = new Vector();
      freshBookmarks = true;
    } 
    while (ProxyClient.speedDials.size() < 9) {
      Object[] arrayOfObject = ProxyClient.createRecordTemplate(false);
      arrayOfObject[5] = new Integer(83);
      arrayOfObject[6] = new Integer(0);
      ProxyClient.speedDials.addElement(arrayOfObject);
    } 
    if (ProxyClient.pending == null) {
      ProxyClient.pending = ProxyClient.loadRecords(false, null, 67);
    } else if (ProxyClient.versionChanged) {
      Vector vector = ProxyClient.loadRecords(false, null, 67);
      if (vector.size() > 0)
        ProxyClient.pending.setElementAt(vector.elementAt(0), 0); 
      ProxyClient.saveList(ProxyClient.pending, false);
    } 
    ProxyClient.searchEngines = ProxyClient.pending;
    // Merge the default records into the saved ones
    if (!ProxyClient.exclusive) {
      Vector vector = ProxyClient.loadRecords(false, null, 66);
      int nextSlot = 0;
      for (int i = 0; i < vector.size(); i++) {
        boolean found = false;
        Object[] arrayOfObject = (Object[])vector.elementAt(i);
        if (ProxyClient.parseOptionKey((String)arrayOfObject[0]) == -1) {
          String str = ProxyClient.hashString((String)arrayOfObject[0]);
          for (int i3 = 0; i3 < ProxyClient.bookmarkStore.items.size(); i3++) {
            Object[] arrayOfObject2 = (Object[])ProxyClient.bookmarkStore.items.elementAt(i3);
            if (ProxyClient.hashString((String)arrayOfObject2[0]).equals(str)) {
              found = true;
              break;
            } 
          } 
          if (!found)
            if (ProxyClient.hasFlag(arrayOfObject, 1)) {
              if (freshBookmarks)
                ProxyClient.speedDials.setElementAt(arrayOfObject, nextSlot++); 
            } else {
              ProxyClient.bookmarkStore.items.addElement(arrayOfObject);
            }  
        } 
      } 
      ProxyClient.saveList(ProxyClient.bookmarkStore.items, true);
      ProxyClient.saveList(ProxyClient.speedDials, true);
    } 
    ProxyClient.exclusive = true;
    // Give records that share the same id fresh ids
    if (!ProxyClient.duplicatesFixed) {
      boolean changed = false;
      for (int i = 0; i < ProxyClient.bookmarkStore.items.size() - 1; i++) {
        Object[] arrayOfObject = (Object[])ProxyClient.bookmarkStore.items.elementAt(i);
        byte[] arrayOfByte = (byte[])arrayOfObject[7];
        for (int i3 = i + 1; i3 < ProxyClient.bookmarkStore.items.size(); i3++) {
          Object[] arrayOfObject2 = (Object[])ProxyClient.bookmarkStore.items.elementAt(i3);
          if (ProxyClient.equalBytes(arrayOfByte, (byte[])arrayOfObject2[7])) {
            changed = true;
            if (arrayOfObject != null) {
              if (ProxyClient.getIntAt(arrayOfObject, 5) != 97 && ProxyClient.getIntAt(arrayOfObject, 5) != 82)
                arrayOfObject[5] = new Integer(65); 
              arrayOfObject[7] = ProxyClient.randomBytes();
              arrayOfObject = null;
            } 
            if (ProxyClient.getIntAt(arrayOfObject2, 5) != 97 && ProxyClient.getIntAt(arrayOfObject2, 5) != 82)
              arrayOfObject2[5] = new Integer(65); 
            arrayOfObject2[7] = ProxyClient.randomBytes();
          } 
        } 
      } 
      if (changed) {
        ProxyClient.duplicatesFixed = true;
        ProxyClient.saveList(ProxyClient.bookmarkStore.items, false);
        ProxyClient.flushState(false);
      } 
    } 
    if (BookmarkStore.normalize(ProxyClient.bookmarkStore.items, false))
      ProxyClient.saveList(ProxyClient.bookmarkStore.items, true); 
    ProxyClient.measureMemory();
    if (ProxyClient.memorySize > 200000L)
      ProxyClient.cacheEnabled = true; 
    if (ProxyClient.memorySize < ((getWidth() * getHeight()) << 2) + 50000)
      ProxyClient.dirtyRegion = true; 
    this.tick++;
    repaint();
    serviceRepaints();
    boolean bool1 = false;
    if (!ProxyClient.enabled2) {
      bool1 = true;
      ProxyClient.startReached = false;
      openStart();
      while (loading)
        ProxyClient.waitMonitor(this, 0);
      if (!ProxyClient.enabled2) {
        this.initialized = true;
        repaint();
        return;
      } 
    } 
    if (!ProxyClient.compactLayout) {
      Image image = ProxyClient.loadImageById(6);
      ProxyClient.singlePixelIcons = (image != null && image.getWidth() == 1);
    } 
    loadImages();
    this.tick++;
    repaint();
    serviceRepaints();
    if (!bool1)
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
    this.currentPage = new ProxyClient(1, null, currentTab);
    vector.addElement(this.currentPage);
    return vector;
  }

  public void resetTabs() {
    tabStacks = new Vector[1];
    currentTab = 0;
    tabStacks[currentTab] = createPages();
    if (ProxyClient.closing)
      ProxyClient.touchMargin = Math.max(6, Math.min(physicalWidth, physicalHeight) / 26); 
  }

  public void pushTab(boolean paramBoolean) {
    int i = currentTab;
    currentTab = tabStacks.length;
    Vector[] arrayOfVector = new Vector[currentTab + 1];
    System.arraycopy(tabStacks, 0, arrayOfVector, 0, tabStacks.length);
    tabStacks = arrayOfVector;
    initTab(paramBoolean);
    if (!paramBoolean)
      currentTab = i; 
  }

  public void initTab(boolean paramBoolean) {
    ProxyClient shown = this.currentPage;
    tabStacks[currentTab] = createPages();
    if (paramBoolean)
      this.currentPage = (ProxyClient)tabStacks[currentTab].firstElement(); 
    else
      this.currentPage = shown;
    ((ProxyClient)tabStacks[currentTab].firstElement())
      .setText(ProxyClient.minimalTabs ? 65 : 8201);
  }
  
  public final void setTab(int paramInt) {
    int i = currentTab;
    currentTab = paramInt;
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
    refreshTabs();
    repaint();
  }

  private void syncPage() {
    if (tabStacks[currentTab] != null) {
      this.currentPage = (ProxyClient)tabStacks[currentTab].firstElement();
    } else {
      initTab(true);
    } 
  }

  public void popTab() {
    int i = currentTab;
    currentTab--;
    wrapTab();
    syncPage();
    if (tabStacks.length > 1 && i >= 0 && i < tabStacks.length) {
      int tail = tabStacks.length - i - 1;
      Vector[] arrayOfVector = new Vector[tabStacks.length - 1];
      if (tail > 0) {
        System.arraycopy(tabStacks, i + 1, tabStacks, i, tail);
      }
      System.arraycopy(tabStacks, 0, arrayOfVector, 0, arrayOfVector.length);
      tabStacks = arrayOfVector;
    } 
    int length = tabStacks.length;
    while (--length >= 0)
      ((ProxyClient) tabStacks[length].firstElement()).viewId = length; 
    wrapTab();
    refreshTab();
  }
  
  public static void showInput(String paramString1, String paramString2, int paramInt, boolean paramBoolean) {
    Callback callback;
    if ((callback = currentItemTask()) != null)
      callback.endFind(); 
    int i = Math.max(5524, paramString2.length());
    if (ProxyClient.counterC > 0)
      i = ProxyClient.counterC; 
    // Retry with a smaller size when the handset refuses the editor
    for (; i > 255; i -= i / 10) {
      if (paramString2.length() > i)
        paramString2 = paramString2.substring(0, i); 
      EditorBox textBoxScreen;
      try {
        textBoxScreen = new EditorBox("", paramString2, i, paramInt);
      } catch (Exception exception) {
        continue;
      } 
      if (paramString1 == null)
        paramString1 = ProxyClient.getResourceString(40); 
      textBoxScreen.setTitle(new StringBuffer().append(paramString1).append(" (").append(textBoxScreen.getMaxSize()).append(")").toString());
      attachEditCommands(textBoxScreen, true, paramBoolean);
      Browser.appState.suppressCommands = ProxyClient.skipCommand;
      textBoxScreen.setCommandListener(Browser.appState);
      Browser.display.setCurrent(textBoxScreen);
      break;
    } 
    if (!ProxyClient.editorUsed) {
      ProxyClient.editorUsed = true;
      ProxyClient.flushState(false);
    } 
  }
  
  public static void attachEditCommands(EditorBox paramTextBoxScreen, boolean paramBoolean1, boolean paramBoolean2) {
    addEditCommands(paramTextBoxScreen, paramBoolean1, true);
    paramTextBoxScreen.addCommand(commands[9]);
    paramTextBoxScreen.addCommand(commands[10]);
    if (paramBoolean2) {
      paramTextBoxScreen.addCommand(commands[19]);
      paramTextBoxScreen.mode = 4;
    } 
    addSystemCommand((Screen)paramTextBoxScreen);
  }
  
  public static void addEditCommands(EditorBox paramTextBoxScreen, boolean paramBoolean1, boolean paramBoolean2) {
    if (ProxyClient.allowRetry) {
      if (!EditorBox.isMarking() && EditorBox.currentText.length() == 0) {
        paramTextBoxScreen.addCommand(commands[39]);
      } else if (EditorBox.currentText.length() != 0) {
        paramTextBoxScreen.addCommand(commands[42]);
        paramTextBoxScreen.addCommand(commands[43]);
      } else if (EditorBox.isMarking() && EditorBox.currentText.length() == 0) {
        paramTextBoxScreen.addCommand(commands[41]);
        paramTextBoxScreen.addCommand(commands[40]);
      }  
      if (ProxyClient.historyEnabled)
        paramTextBoxScreen.addCommand(commands[44]); 
    }
    if (paramBoolean1 && ProxyClient.acceptGzip)
      paramTextBoxScreen.addCommand(commands[45]); 
    if (paramBoolean2 && ProxyClient.featureE) {
      paramTextBoxScreen.addCommand(commands[46]);
      paramTextBoxScreen.addCommand(commands[47]);
    } 
  }
  
  public static void removeEditCommands(EditorBox paramTextBoxScreen) {
    paramTextBoxScreen.removeCommand(commands[9]);
    paramTextBoxScreen.removeCommand(commands[10]);
    paramTextBoxScreen.removeCommand(commands[39]);
    paramTextBoxScreen.removeCommand(commands[41]);
    paramTextBoxScreen.removeCommand(commands[40]);
    paramTextBoxScreen.removeCommand(commands[43]);
    paramTextBoxScreen.removeCommand(commands[44]);
    paramTextBoxScreen.removeCommand(commands[42]);
    paramTextBoxScreen.removeCommand(commands[45]);
    paramTextBoxScreen.removeCommand(commands[46]);
    paramTextBoxScreen.removeCommand(commands[47]);
  }
  
  private static void switchTab(int i, int i2) {
    try {
      if (i >= 2 || i < 0) {
        Vector hashSet = new Vector();
        Vector arrayList = new Vector();
                
        for (int i3 = cachedItems.size() - 1; i3 >= 0; i3--) {
          collectItem(i, hashSet, arrayList, (Object[])cachedItems.elementAt(i3));
        }
                
        for (int i4 = 0; i4 < tabStacks[currentTab].size(); i4++) {
          ProxyClient textRenderer = (ProxyClient)tabStacks[currentTab].elementAt(i4);
          for (int i5 = textRenderer.history.size() - 1; i5 >= 0; i5--) {
            collectItem(i, hashSet, arrayList, (Object[])textRenderer.history.elementAt(i5));
          }
        }
        for (int i4 = arrayList.size() - 1; i4 >= 0; i4--) {
          Object[] arr$ = (Object[])arrayList.elementAt(i4);
          Callback callback = (Callback)arr$[8];
          if (hashSet.contains(callback)) {
            callback.releaseMemory(2);
            arr$[8] = null;
          } else {
            callback.releaseMemory(i2 + 1);
          }
        }
      }
            
      int i6 = tabStacks[currentTab].size();
      while (i6-- > 0) {
        ((ProxyClient)tabStacks[currentTab].elementAt(i6)).notifyPage(i2);
      }
            
      if (i2 >= 1) {
        ProxyClient.clearImageCache((String)null);
      }
            
    } catch (OutOfMemoryError outOfMemory) {
      for (int i3 = 0; i3 < cachedItems.size(); i3++) {
        Object[] arrayOfObject;
        Callback callback;
        if ((callback = (Callback)(arrayOfObject =
            (Object[])cachedItems.elementAt(i3))[8]) != null && callback.page.currentItem != callback) {
          arrayOfObject[8] = null;
        }
      }

      for (int i3 = 0; i3 < tabStacks[currentTab].size(); i3++) {
        ProxyClient textRenderer = (ProxyClient) tabStacks[currentTab].elementAt(i3);
        for (int i4 = 0; i4 < textRenderer.history.size(); i4++) {
          Object[] arrayOfObject;
          Callback callback;
          if ((callback = (Callback)(arrayOfObject =
              (Object[])textRenderer.history.elementAt(i4))[8]) != null && callback.page.currentItem != callback) {
            arrayOfObject[8] = null;
          }
        }
      }
    } 
    System.gc();
  }

  private static void collectItem(int paramInt, Vector paramVector1, Vector paramVector2, Object[] paramArrayOfObject) {
    Callback callback;
    if ((callback = (Callback)paramArrayOfObject[8]) == null || paramVector2.contains(paramArrayOfObject) || callback.page.currentItem == callback)
      return; 
    paramVector2.addElement(paramArrayOfObject);
    if (paramVector1.contains(callback))
      return; 
    if (paramInt >= 0) {
      paramVector1.addElement(callback);
    } else {
      int i;
      for (i = 0; i < paramVector1.size() && ((Callback)paramVector1.elementAt(i)).lastUsed <= callback.lastUsed; i++);
      paramVector1.insertElementAt(callback, i);
      if (paramVector1.size() > 5)
        paramVector1.removeElementAt(paramVector1.size() - 1); 
    } 
  }
  
  public static void clearItemCaches() {
    for (int i = 0; i < cachedItems.size(); i++) {
      Object[] arrayOfObject = (Object[])cachedItems.elementAt(i);
      arrayOfObject[8] = null;
    } 
    ProxyClient textRenderer = (ProxyClient)tabStacks[currentTab].firstElement();
    for (int i = 0; i < textRenderer.history.size(); i++) {
      Object[] arrayOfObject = (Object[])textRenderer.history.elementAt(i);
      arrayOfObject[8] = null;
    } 
  }
  
  public final void navigateTag(int paramInt) {
    navigate(ProxyClient.charTag(paramInt));
  }
  
  public final void navigate(String paramString) {
    openUrl(paramString, null, null);
  }

  // Set by key 0 on a page.
  public boolean menuRequested;

  // The menu open over the canvas while ProxyClient.menuActive is set.
  public Menu menu;
  // Opens the message page tag as an overlay.
  public final void showMessage(String paramString) {
    openUrl("overlay:" + paramString, null, null);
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
  
  private static boolean hasPendingLoad() {
    return (!ProxyClient.startReached && ProxyClient.brand != null && ProxyClient.brand.length() > 0);
  }
  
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
  
  private static EditorBox createInputBox() {
    try {
      return new EditorBox(ProxyClient.getResourceString(39), "", 400, 524292);
    } catch (Exception exception) {
      return new EditorBox(ProxyClient.getResourceString(39), "", 200, 0);
    } 
  }

  public static ProxyClient findPageByUrl(String paramString) {
    int i = tabStacks[currentTab].size();
    while (i-- > 0) {
      ProxyClient textRenderer;
      if ((textRenderer = ((ProxyClient)tabStacks[currentTab].elementAt(i)))
        .currentItem != null && paramString.equals(textRenderer.currentItem.url))
        return textRenderer; 
    } 
    return null;
  }
  
  public static ProxyClient findPageWithFlag(int paramInt) {
    int i = tabStacks[currentTab].size();
    while (i-- > 0) {
      ProxyClient textRenderer;
      if ((textRenderer = ((ProxyClient)tabStacks[currentTab].elementAt(i))).hasFlag(paramInt))
        return textRenderer; 
    } 
    return null;
  }
  
  private static boolean isAllowedKey(int paramInt) {
    if (inFormMode())
      return (paramInt != -5 && paramInt != -6 && (paramInt != -7 || rightSlot == 26)); 
    int[] arrayOfInt = allowedKeys;
    for (int i = 0; i < arrayOfInt.length; i++) {
      if (arrayOfInt[i] == paramInt)
        return true; 
    } 
    return false;
  }
  
  public final void setLandscape(boolean paramBoolean) {
    try {
      if (paramBoolean != ProxyClient.landscape) {
        ProxyClient.landscape = paramBoolean;
        ProxyClient.settingsOutdated = true;
        Browser.appState.layoutBars();
        Browser.appState.sizeChanged(-1, -1);
        ProxyClient textRenderer = findPageWithFlag(1);
        if (textRenderer != null && textRenderer.currentItem != null)
          if (textRenderer.currentItem.fixedWidth) {
            if (textRenderer.currentItem.lastWidth != logicalWidth) {
              textRenderer.pointerActive = true;
              textRenderer.finishDigest();
            } 
          } else if (textRenderer.currentItem.lastWidth > logicalWidth && ProxyClient.showStartupDialog) {
            navigate(new StringBuffer().append("overlay:").append(ProxyClient.charTag(126)).toString());
          } 
      } 
      ProxyClient.ignored = false;
      if (ProxyClient.doubleClick && physicalWidth > 300)
        ProxyClient.ignored = (!paramBoolean || ProxyClient.closing); 
    } catch (Throwable throwable) {
      ProxyClient.ignored = (paramBoolean && !ProxyClient.closing) ^ (ProxyClient.doubleClick && physicalWidth > 300);
    } 
  }
  
  // Runs the clock of the soft key bar while ProxyClient.active is set
  public final void applyClock() {
    if (ProxyClient.active) {
      if (this.clockTask == null) {
        this.clockTask = new BrowserTask(2);
        int i = Calendar.getInstance().get(13);
        this.timer.scheduleAtFixedRate(this.clockTask, ((61 - i) * 1000), 60000L);
        updateTitle();
      } 
    } else if (this.clockTask != null) {
      this.clockTask.cancel();
      this.clockTask = null;
      this.clockText = "";
      repaintBar();
    } 
  }

  public final void layoutBars() {
    byte[] arrayOfByte = ProxyClient.nonceBytes;
    int n = ProxyClient.fontIndex(0);
    ProxyClient.tableHigh[ProxyClient.fontIndex(0)] = -128;
    arrayOfByte[n] = -128;
    arrayOfByte = ProxyClient.nonceBytes;
    int i6 = ProxyClient.fontIndex(1);
    ProxyClient.tableHigh[ProxyClient.fontIndex(1)] = -128;
    arrayOfByte[i6] = -128;
    for (int i = 0; i <= 14; i++) {
      ProxyClient.setLabelAt(ProxyClient.fontIndex(0), commands[i].getLabel());
      ProxyClient.setLabelAt(ProxyClient.fontIndex(1), commands[i].getLabel());
    } 
    for (int i = 20; i <= 23; i++) {
      ProxyClient.setLabelAt(ProxyClient.fontIndex(0), ProxyClient.getResourceString(i));
      ProxyClient.setLabelAt(ProxyClient.fontIndex(1), ProxyClient.getResourceString(i));
    } 
    ProxyClient.nonceBytes[6] = ProxyClient.tableHigh[ProxyClient.fontIndex(0)];
    ProxyClient.nonceBytes[7] = ProxyClient.tableHigh[ProxyClient.fontIndex(1)];
    ProxyClient.tableHigh[6] = ProxyClient.tableHigh[ProxyClient.fontIndex(0)];
    ProxyClient.tableHigh[7] = ProxyClient.tableHigh[ProxyClient.fontIndex(1)];
    for (int i = 0; i < 6; i++) {
      arrayOfByte = ProxyClient.nonceBytes;
      ProxyClient.tableHigh[i] = -128;
      arrayOfByte[i] = -128;
      ProxyClient.setLabelAt(i, "");
    } 
    ProxyClient.nonceBytes[6] -= ProxyClient.tableHigh[ProxyClient.fontIndex(0)];
    ProxyClient.nonceBytes[7] -= ProxyClient.tableHigh[ProxyClient.fontIndex(1)];
    ProxyClient.tableHigh[6] -= ProxyClient.tableHigh[ProxyClient.fontIndex(0)];
    ProxyClient.tableHigh[7] -= ProxyClient.tableHigh[ProxyClient.fontIndex(1)];
    barHeight = Math.max(ProxyClient.fontHeight(0), ProxyClient.fontHeight(1)) + 3;
    rowHeight = Math.max(10, ProxyClient.checksumAt(1)) + 3;
    if (ProxyClient.closing && ProxyClient.lastCommand != 6)
      barHeight += (ProxyClient.opaque ? 6 : 0) + 4; 
    barHeight = Math.max(barHeight, (barHeight >= 16) ? 18 : 14);
    palette = new int[42];
    this.gradientColors = new int[rowHeight];
    Image image1;
    if ((image1 = ProxyClient.loadImage("/s.png")) == null)
      image1 = ProxyClient.loadImageById(68); 
    if (image1 != null) {
      image1.getRGB(palette, 0, 42, 0, 21, 42, 1);
      for (int i = 0; i < 42; i++)
        palette[i] = palette[i] & ~0; 
      if (image1.getWidth() > 62)
        this.tabCountIcon = ProxyClient.scaleImage(Image.createImage(image1, 62, 0, 20, 22, 0), 1, rowHeight, 1, false); 
      if (image1.getWidth() > 82)
        this.lockIcon = ProxyClient.scaleImage(Image.createImage(image1, 82, 0, 20, 22, 0), 1, rowHeight, 1, false); 
      this.buttonGlow = ProxyClient.scaleImage(Image.createImage(image1, 42, 0, 20, 20, 0), 0, barHeight - 1, 1, false);
      image1 = ProxyClient.scaleImage(
          Image.createImage(image1, 0, 0, 42, 22, 0), 1, rowHeight, 1, false);
      Image.createImage(image1, 0, 0, 1, rowHeight, 0).getRGB(this.gradientColors, 0, 1, 0, 0, 1, rowHeight);
    } 
    this.titleBarImage = image1;
    reverseGradient = new int[rowHeight];
    for (int i = 0; i < rowHeight; i++)
      reverseGradient[i] = this.gradientColors[rowHeight - i - 1]; 
    ProxyClient.palette = palette;
    iconSize = Math.min(16, rowHeight - 4);
    ProxyClient.clearImageCache((String) null);
    ProxyClient.cipherBytes = ProxyClient.readRecord(86);
    refreshTabs();
  }
  
  public final void loadImages() {
    byte[] data = ProxyClient.readResource(8);
    Object[] decoded = new Object[3];
    ProxyClient.decodeImage(data, 0, data.length, 256, decoded);
    if (barHeight < 18) {
      decoded[0] = ProxyClient.resample((int[]) decoded[0], ((Integer) decoded[1]).intValue(), ((Integer) decoded[2]).intValue(), 12, 1, true);
      decoded[1] = new Integer(((int[]) decoded[0]).length / 12);
      decoded[2] = new Integer(12);
    }
    this.secondaryIcon = Image.createRGBImage((int[]) decoded[0], ((Integer) decoded[1]).intValue(), ((Integer) decoded[2]).intValue(), true);
    this.titleOffset = (barHeight - this.secondaryIcon.getHeight() >> 1) - 1;
    this.softKeyBlur = ProxyClient.blendImage(decoded, this.gradientColors, -this.titleOffset);
    if (Callback.stateIcons == null) {
      Callback.stateIcons = new Image[4];
      Image image1;
      if ((image1 = ProxyClient.loadImageById(2)) != null) {
        Callback.stateIcons[0] = ProxyClient.subImage(image1, 0, 0, 11, 10, 0);
        Callback.stateIcons[1] = ProxyClient.subImage(image1, 0, 10, 11, 10, 0);
        Callback.stateIcons[2] = ProxyClient.subImage(image1, 0, 20, 11, 10, 0);
        Callback.stateIcons[3] = ProxyClient.subImage(image1, 0, 30, 11, 10, 0);
        if (ProxyClient.defaultPalette) {
          checkOff = ProxyClient.subImage(image1, 0, 40, 4, 4, 0);
          checkOn2 = ProxyClient.subImage(image1, 4, 40, 4, 4, 0);
          radioOff = ProxyClient.subImage(image1, 0, 44, 4, 4, 0);
          checkOn = ProxyClient.subImage(image1, 4, 44, 1, 4, 0);
          radioOn = ProxyClient.subImage(image1, 4, 44, 1, 4, 6);
        }
      }
    }
    if (Callback.iconImages == null) {
      Callback.iconImages = new Image[35];
      if (ProxyClient.autoLoad) {
        for (int i = 0; (!ProxyClient.legacyNokia && !ProxyClient.noDecode || i < 5) && i < 6; i++) {
          Callback.iconImages[i] = ProxyClient.loadImageById(71 + i);
        }
      } else {
        for (int i = 0; i < 5; i++) {
          Callback.iconImages[i] = ProxyClient.loadImageById(77 + i);
        }
      }
      Image image1 = ProxyClient.loadImageById(87);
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

    private static String pageIcon(Command command) {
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

    public final synchronized void commandAction(Command command, Displayable displayable) {
        if (this.suppressCommands) {
            this.suppressCommands = false;
        } else if (command == commands[3] && currentItem().sticky) {
            currentItemTask().endFind();
        } else {
            if (ProxyClient.overflowed && command == commands[4] && this.heldKey == -11) {
                this.suppressCommands = true;
            }
            if (command == commands[14]) {
                Browser.exitApp();
            } else if ((displayable instanceof List) && displayable == this.listScreen) {
                List choiceGroup = (List) displayable;
                int index = choiceGroup.getSelectedIndex();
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
                    navigate(pageIcon(command));
                    return;
                }
                Displayable next = this;
                if ((command == commands[4] || command == commands[10]) && (displayable instanceof List)) {
                    next = this.inputBox;
                }
                if (displayable instanceof EditorBox) {
                    EditorBox textBoxScreen = (EditorBox) displayable;
                    boolean flag = textBoxScreen.mode == 4;
                    if (command == commands[39]) {
                        textBoxScreen.putMark();
                        removeEditCommands(textBoxScreen);
                        attachEditCommands(textBoxScreen, true, flag);
                        return;
                    } else if (command == commands[40]) {
                        textBoxScreen.liftMark();
                        removeEditCommands(textBoxScreen);
                        attachEditCommands(textBoxScreen, true, flag);
                        return;
                    } else if (command == commands[41]) {
                        textBoxScreen.copyMarked(ProxyClient.historyEnabled);
                        removeEditCommands(textBoxScreen);
                        attachEditCommands(textBoxScreen, true, flag);
                        return;
                    } else if (command == commands[42]) {
                        textBoxScreen.paste(ProxyClient.allowRedirect);
                        return;
                    } else if (command == commands[43]) {
                        EditorBox.clear();
                        removeEditCommands(textBoxScreen);
                        attachEditCommands(textBoxScreen, true, flag);
                        return;
                    } else if (command == commands[44]) {
                        showList(textBoxScreen, -1);
                        return;
                    } else if (command == commands[10]) {
                        textBoxScreen.liftMark();
                        this.editingBox = null;
                        Browser.display.setCurrent(this);
                        return;
                    } else if (command == commands[slotA]) {
                        textBoxScreen.insertSymbol();
                        return;
                    } else if (command == commands[slotB]) {
                        textBoxScreen.insertDigit();
                        return;
                    } else if (command == commands[slotD]) {
                        textBoxScreen.showInfo();
                        showAlertBox(ProxyClient.getResourceString(325),
                                new StringBuffer(ProxyClient.getResourceString(438)).append(textBoxScreen.getText().length())
                                        .append("\n\n").append(ProxyClient.getResourceString(439))
                                        .append(textBoxScreen.getPosition()).append('/').append(textBoxScreen.getCapacity())
                                        .toString(), true, textBoxScreen);
                        return;
                    } else if (command == commands[46]) {
                        textBoxScreen.setPredictive(true);
                        return;
                    } else if (command == commands[47]) {
                        textBoxScreen.setPredictive(false);
                        return;
                    }
                }
                if (command != commands[9] && command != List.SELECT_COMMAND && command != commands[19]) {
                    if (next == this) next = null;
                    if (command == commands[15]) {
                        if (ProxyClient.inverted) {
                            setFullScreenMode(false);
                        }
                        List list = new List(ProxyClient.getResourceString(6), 3);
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
                    if (selection >= 0) {
                        this.inputBox.setString(list.getString(selection));
                    }
                    next = this.inputBox;
                } else if (displayable instanceof TextBox) {
                    String text = ((TextBox) displayable).getString();
                    if (currentItemTask() != null && currentItemTask().editedKind != 97 && text.indexOf(10) != -1
                            || text.indexOf(8232) != -1
                            || text.indexOf(8233) != -1) {
                        StringBuffer stringBuffer = new StringBuffer(text);
                        ProxyClient.replaceChars(stringBuffer, 8233, 10);
                        ProxyClient.replaceChars(stringBuffer, 8232, 10);
                        if (currentItemTask().editedKind != 97) {
                            ProxyClient.replaceChars(stringBuffer, 10, displayable != this.inputBox ? 32 : 0);
                        }
                        text = stringBuffer.toString();
                    }
                    if (command == commands[19]) {
                        navigate(ProxyClient.charTag(47));
                    } else if (currentItem().hasFlag(16)) {
                        currentItem().submitText(text);
                    } else if (ProxyClient.parseOptionKey(currentItemTask().url) == 109) {
                        openLink((String) ProxyClient.getRecordAt(ProxyClient.pending, ProxyClient.searchIndex)[0], text);
                    } else if (currentItem().lastViewCommand == 127) {
                        try {
                            Callback callback3 = currentItemTask();
                            ProxyClient page = currentItem();
                            if (callback3.find(text) == 0) {
                                page.openUrl(new StringBuffer().append("overlay:").append(ProxyClient.charTag(46)).toString(), null, null);
                            } else {
                                callback3.setFindStep(1);
                                page.sticky = true;
                                callback3.savedLeft = callback3.softLeft;
                                callback3.savedRight = callback3.softRight;
                                callback3.softLeft = 24;
                                callback3.softRight = 3;
                            }
                        } catch (Exception exception) {
                        }
                    } else if (ProxyClient.parseOptionKey(currentItemTask().url) == 60) {
                        ProxyClient.startTask(new ProxyClient(this, text));
                    } else if (!currentItemTask().fillField(text, false)) {
                        addRecentUrl(text);
                    }
                    if (ProxyClient.scrolling) {
                        Alert alert = new Alert(ProxyClient.hostName, ProxyClient.getResourceString(22), null, AlertType.INFO);
                        alert.setTimeout(50);
                        Browser.display.setCurrent(alert, this);
                        next = null;
                    }
                }
                if (ProxyClient.inverted && next == this) {
                    setFullScreenMode(true);
                }
                if (next != null) {
                    Browser.display.setCurrent(next);
                }
            }
        }
    }

    public void showList(EditorBox textBoxScreen, int i) {
        if (textBoxScreen != null) {
            this.editingBox = textBoxScreen;
            if (EditorBox.history == null) {
                EditorBox.history = new Vector(0);
            }
            ProxyClient.showScreen(this.listScreen = PageList.create(206, EditorBox.history, this.editingBox, null, false, i,
                    false, true, this));
        }
    }

  private static boolean inFormMode() {
    ProxyClient textRenderer1 = currentItem();
    return (textRenderer1 != null && textRenderer1.hasFlag(16));
  }
    
    private int mapKey(int keyCode) {
        boolean inFormMode = inFormMode();
        if (inFormMode) {
            if (ProxyClient.mapKeyCode(keyCode, -1, false) != -1) {
                return keyCode;
            }
        }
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

        if (ProxyClient.cacheKey != null) {
            int index = ProxyClient.cacheKey.indexOf((char) keyCode);
            if (index >= 0) {
                return ProxyClient.currentUrl.charAt(index);
            }
        }
        if (ProxyClient.lastCommand == 3) {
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
                if (currentItemTask() != null && currentItemTask().url.equals(ProxyClient.charTag(60))) {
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
            if (ProxyClient.vibrate && keyCode == -7) {
                return -6;
            }
            if (ProxyClient.vibrate && keyCode == -6) {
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
                return 1;
            }
            if (keyLowerCase.equals("down") || keyLowerCase.equals("navi-down")
                    || keyLowerCase.equals("down arrow")) {
                return 6;
            }
            if (keyLowerCase.equals("left") || keyLowerCase.equals("navi-left")
                    || keyLowerCase.equals("left arrow")) {
                return 2;
            }
            if (keyLowerCase.equals("right") || keyLowerCase.equals("navi-right")
                    || keyLowerCase.equals("right arrow")) {
                return 5;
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
        if (keyCode == -11 && ProxyClient.lastCommand == 0) {
            return 0;
        }
        if (keyCode == -22 && ProxyClient.lastCommand == 2) {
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
            case 35:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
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
            if (keyCode == 8) {
                return -5;
            }
            return keyCode;
        }
        return keyCode;
    }

    public final void setExtraBar(boolean paramBoolean) {
    if (!paramBoolean && leftSlot != 1) {
      removeCommand(commands[1]);
    } else if (leftSlot != 36 && centerSlot == 23 && (!currentItem().hasFlag(8) || leftSlot != 7)) {
      addCommand(commands[1]);
    } 
    showExtraBar = paramBoolean;
  }
  
  private int remapKey(int paramInt) {
    if (inFormMode() && 
      ProxyClient.mapKeyCode(paramInt, -1, false) != -1)
      return paramInt; 
    if (ProxyClient.landscape) {
      switch (paramInt) {
        case 1:
          return 2;
        case 2:
          return 6;
        case 5:
          return 1;
        case 6:
          return 5;
        default:
          if (this.repeatTask == null) {
            switch (paramInt) {
              case 50:
                return 52;
              case 52:
                return 56;
              case 54:
                return 50;
              case 56:
                return 54;
              default:
                break;
            } 
          }
          if (ProxyClient.doubleClick && physicalWidth > 300)
            break;
          if (paramInt == -6)
            return -7;
          if (paramInt == -7)
            return -6;
          break;
      }  
    }
    return paramInt;
  }
 
  private Object hitTest(int paramInt1, int paramInt2) {
    int i = tabStacks[currentTab].size();
    while (i-- > 0) {
      ProxyClient textRenderer;
      if ((textRenderer = ((ProxyClient)tabStacks[currentTab]
        .elementAt(i))).hitTest(paramInt1, paramInt2))
        return textRenderer; 
    } 
    updateSoftKeys();
    if (canShowBars() && 
      paramInt2 > logicalHeight - barHeight) {
      int j = ProxyClient.textWidth(1, commands[leftSlot].getLabel()) + 4;
      int k = (rightSlot != 12) ? (logicalWidth - ProxyClient.textWidth(1, commands[rightSlot].getLabel()) - 4) : (
        logicalWidth - ProxyClient.textWidth(1, commands[rightSlot].getLabel()) - this.secondaryIcon.getWidth() - 6);
      if (j < logicalWidth / 3)
        j = logicalWidth / 3; 
      if (k > logicalWidth / 3 << 1)
        k = logicalWidth / 3 << 1; 
      if (paramInt1 < j)
        return commands[leftSlot]; 
      if (paramInt1 >= j && paramInt1 <= k)
        return commands[centerSlot]; 
      if (paramInt1 > k)
        return commands[rightSlot]; 
    } 
    return null;
  }
  
  public final synchronized void tick() {
    long l = System.currentTimeMillis();
    if (this.holdTicks >= 0 && l >= this.keyRepeatDeadline) {
      this.keyRepeatDeadline = l + 40L;
      this.redrawPending = true;
      clearRepaintFlag();
      return;
    }
    if (l >= this.keyRepeatDeadline + 20000L) {
      this.idleRepeatTask.cancel();
      this.idleRepeatTask = null;
    } 
  }

  private boolean resetInput() {
    boolean bool = false;
    this.pendingKey = 0;
    if (this.repeatTask != null) {
      this.repeatTask.cancel();
      this.repeatTask = null;
    } 
    if (currentItem().hasFlag(8) && 
      currentItemTask().url.equals(ProxyClient.charTag(76))) {
      closePage(currentItem());
      bool = true;
    } 
    repaintBar();
    return bool;
  }
  
  private void handleKey(int paramInt1, int paramInt2) {
    if (this.initialized && !loading) {
      updateSoftKeys();
      this.pointerActive = false;
      if (hintTask != null) {
        hintTask.cancel();
        hintTask = null;
      } 
      if (ProxyClient.lastCommand == 3 && paramInt1 == -11) {
        commandAction(commands[4], this);
        return;
      } 
      ProxyClient textRenderer;
      shortcuts: {
        if (!(textRenderer = currentItem()).hasFlag(1)) {
          if (!textRenderer.hasFlag(8)) {
            break shortcuts;
          }
          if (paramInt1 == 1 || paramInt1 == 6 || paramInt1 == 2 || paramInt1 == 5) {
            break shortcuts;
          }
        }
        int i = this.pendingKey;
        if (ProxyClient.opaque && "".indexOf(paramInt1) != -1) {
          switch (paramInt1) {
            case 115:
              paramInt1 = 42;
              break;
            case 121:
            case 122:
              paramInt1 = 35;
              break;
            default:
              break;
          }  
        }
        if (i != 0) {
          if (ProxyClient.startReached && !loading) {
            String str = ProxyClient.buildActionUrl(i, paramInt1, false);
            resetInput();
            navigate(str);
          } 
          return;
        } 
        if (paramInt1 == 35 || paramInt1 == 42) {
          if (ProxyClient.startReached && !loading && !drawBars((Graphics) null) && textRenderer.hasFlag(1)) {
            this.pendingKey = paramInt1;
            repaintBar();
            this.repeatTask = new BrowserTask(4);
            this.timer.schedule(this.repeatTask, 1500L);
          } 
          return;
        } 
      }
      if (paramInt1 == -6) {
        if (ProxyClient.checked)
          return; 
        commandAction(commands[leftSlot], this);
      } else if (paramInt1 == -7) {
        if (ProxyClient.checked)
          return; 
        commandAction(commands[rightSlot], this);
      } else if (paramInt1 == -8 && textRenderer != null && textRenderer.currentItem != null && textRenderer.getSpecialUrlType() != -1) {
        int j = ProxyClient.parseOptionKey(textRenderer.currentItem.url);
        int k = 65535;
        switch (j) {
          case 90:
            k = 99;
            break;
          case 91:
            k = 50;
            break;
          case 109:
            if (textRenderer.getSpecialUrlType() > 0) {
              k = 43; 
              break;
            }
            k = 65535;
            break;
          case 136:
            k = 139;
            break;
          default:
            break;
        } 
        if (k != 65535)
          navigate(new StringBuffer().append("dialog:").append(ProxyClient.charTag(k)).toString()); 
      } else if (paramInt1 == -5 && centerSlot > 0 && centerSlot != 23 && centerSlot != 29) {
        if (centerSlot == 28 && leftSlot > -1) {
          commandAction(commands[leftSlot], this);
          return;
        } 
        commandAction(commands[centerSlot], this);
        return;
      } 
      textRenderer.handleKey(paramInt1, paramInt2);
      if (ProxyClient.directRender) {
        BrowserTask.signalRepaint();
      } else {
        repaint();
      } 
    }
  }
  
  public final synchronized void keyRepeated(int paramInt) {
    if (ProxyClient.loading)
      return; 
    if (this.pressedTarget != null)
      return; 
    if (ProxyClient.connected3 && isAllowedKey(remapKey(mapKey(paramInt)))) {
      this.redrawPending = true;
      clearRepaintFlag();
    } 
  }
  
  public final synchronized void keyPressed(int paramInt) {
    try {
      ProxyClient.recordTimeStamp();
      ProxyClient.pushValue(paramInt);
      if (ProxyClient.loading && !isAllowedKey(mapKey(paramInt))) {
        return;
      } 
      if (this.pressedTarget != null)
        return; 
      if (ProxyClient.inverse && paramInt == -6 && backPressTime + 100L > System.currentTimeMillis()) {
        ignoreBack = true;
        return;
      } 
      if (ProxyClient.lastCommand == -1 && paramInt == this.heldKey + 100)
        getKeyName(paramInt); 
      if (ProxyClient.ticking && paramInt == 59440)
        return;
      this.heldKey = paramInt;
      if (paramInt == -11 && ProxyClient.lastCommand == 3)
        ProxyClient.horizontal = true;
      int key = remapKey(mapKey(paramInt));
      resetPressState();
      cancelHold();
      if (ProxyClient.horizontal && !isAllowedKey(key))
        return;
      recordKey(key);
      handleKey(key, 0);
      if (!isAllowedKey(key))
        return; 
      this.repeatKey = key;
      this.holdTicks = 0;
      this.keyRepeatDeadline = System.currentTimeMillis() + ProxyClient.refreshDelay;
      if (ProxyClient.connected3 || this.idleRepeatTask != null)
        return; 
      this.idleRepeatTask = new BrowserTask(0);
      this.timer.schedule(this.idleRepeatTask, 40L, 40L);
    } catch (Exception exception) {
      switchTabTo(2);
    } 
  }
  
  public final synchronized void pointerReleased(int paramInt1, int paramInt2) {
    if (!this.initialized || loading)
      return; 
    ProxyClient.recordTimeStamp();
    ProxyClient.pushValue(paramInt1);
    ProxyClient.pushValue(paramInt2);
    ProxyClient.advanceProgress(1);
    if (ProxyClient.loading)
      return; 
    int px = mirrorY(paramInt1, paramInt2);
    int py = mirrorX(paramInt1, paramInt2);
    pointerDragged(paramInt1, paramInt2);
    boolean bool = this.pressedTarget instanceof ProxyClient;
    if (bool && ((ProxyClient)this.pressedTarget).touchState != 1) {
      ((ProxyClient)this.pressedTarget).touchState = 0;
    }
    if (bool) {
      ((ProxyClient)this.pressedTarget).handlePointerRelease(px, py);
    } else if (hitTest(px, py) == this.pressedTarget && 
      this.pressedTarget instanceof Command) {
      commandAction((Command)this.pressedTarget, this);
      repaintBar();
    } 
    this.pressedTarget = null;
  }
  
  public final void openLink(String paramString1, String paramString2) {
    if (paramString1.startsWith("http://"))
      paramString2 = ProxyClient.urlEncode(paramString2, true); 
    navigate(new StringBuffer().append("").append(
          ProxyClient.replaceFirst(paramString1, "", paramString2)).toString());
  }
  
  public final synchronized void keyReleased(int paramInt) {
    ProxyClient.recordTimeStamp();
    ProxyClient.pushValue(paramInt);
    ProxyClient.advanceProgress(8);
    if (ProxyClient.loading && !isAllowedKey(
        mapKey(paramInt))) {
      return;
    } 
    if (this.pressedTarget != null)
      return; 
    if (ProxyClient.inverse) {
      backPressTime = -1L;
      if (paramInt == -6) {
        if (ignoreBack) {
          ignoreBack = false;
          return;
        } 
        backPressTime = System.currentTimeMillis();
      } 
      ignoreBack = false;
    } 
    if (paramInt != this.heldKey)
      return; 
    this.heldKey = Integer.MAX_VALUE;
    resetPressState();
    paramInt = remapKey(mapKey(paramInt));
    if (!ProxyClient.horizontal || isAllowedKey(
        paramInt))
      return; 
    recordKey(paramInt);
    handleKey(paramInt, 0);
    if (paramInt == -11 && ProxyClient.lastCommand == 3)
      ProxyClient.horizontal = false; 
  }
  
  public final synchronized void pointerPressed(int i, int j) {
    if (!this.initialized || loading)
      return;
    cancelHold();
    resetPressState();
    this.pointerActive = true;
    this.touchSeq++;
    ProxyClient.recordTimeStamp();
    ProxyClient.pushValue(i);
    ProxyClient.pushValue(j);
    ProxyClient.advanceProgress(1);
    if (ProxyClient.loading) return;
    int x = mirrorY(i, j);
    int y = mirrorX(i, j);
    int rowBottom = this.touchRowTop;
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
        if (ProxyClient.hasPrefix(pageIcon(command), "menu:")) {
            pointerReleased(i, j);
            this.pressedTarget = currentItem();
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
    if (closePagesAbove(page) && !page.hasFlag(2)) {
        this.pressedTarget = null;
        return;
    }
        
    this.timer.schedule(new PageTimerTask(this), 1000L);

    page.handlePointerPress(x, y);
 }

  public final void addRecentUrl(String paramString) {
    String str;
    if ((str = paramString.trim()).equals("") || str.length() <= 0)
      return; 
    if (recentUrls.contains(str))
      recentUrls.removeElement(str); 
    if (recentUrls.size() >= 30)
      recentUrls.removeElement(recentUrls.firstElement()); 
    recentUrls.addElement(str);
    navigate(new StringBuffer().append("").append(str).toString());
  }

  public final boolean closePagesAbove(ProxyClient paramTextRenderer) {
    if (ProxyClient.transferDone >= 0)
      return false; 
    ProxyClient textRenderer;
    boolean bool = false;
    while ((textRenderer = (ProxyClient) tabStacks[currentTab].
        elementAt(tabStacks[currentTab].size() - 1)) != paramTextRenderer) {
      closePage(textRenderer);
      bool = true;
    } 
    return bool;
  }

  public final synchronized void pointerDragged(int paramInt1, int paramInt2) {
    if (!this.initialized || loading)
      return;
    ProxyClient.recordTimeStamp();
    ProxyClient.pushValue(paramInt1);
    ProxyClient.pushValue(paramInt2);
    ProxyClient.advanceProgress(1);
    if (ProxyClient.loading)
      return;
    int px = mirrorY(paramInt1, paramInt2);
    int py = mirrorX(paramInt1, paramInt2);
    boolean bool = this.pressedTarget instanceof ProxyClient;
    if (bool && ((ProxyClient) this.pressedTarget).touchState != 1) {
      ((ProxyClient) this.pressedTarget).touchState = 0;
    }
    if (bool) {
      Object object = hitTest(px, py);
      boolean overPage = object instanceof ProxyClient;
      if (overPage && ((ProxyClient) object).touchState != 1) {
        ((ProxyClient) object).touchState = 0;
      }
      if (overPage) {
        if (((ProxyClient) object).hasFlag(2))
          this.pressedTarget = object;
        ((ProxyClient) this.pressedTarget).handleDrag(px, py);
      }
      return;
    }
    if (hitTest(px, py) != this.pressedTarget) {
      this.pressedTarget = null;
      repaintBar();
    }
  }

  public final boolean canShowBars() {
    return ((!ProxyClient.connected || inFormMode() && (currentItemTask().softLeft > 0 || currentItemTask().softRight > 0))
        && !ProxyClient.checked || drawBars((Graphics) null));
  }
 
  public final boolean isIdle() {
    return (this.pointerActive || 
      currentItem().currentItem == null);
  }

  public static ProxyClient currentItem() {
    if (tabStacks[currentTab].isEmpty())
      return null; 
    return (ProxyClient)tabStacks[currentTab]
      .lastElement();
  }
  
  public final synchronized void hideNotify() {
    resetPressState();
  }
    
    public final void updateTitle() {
      this.clockText = formatTime(-1, true, null);
    }

    public final boolean showTitleBar() {
      return (!ProxyClient.connected || (ProxyClient.ignored && canShowBars()));
    }

    public final void toggleMode() {
      ProxyClient.connected = !ProxyClient.connected;
      refreshTabs();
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
  
  public final synchronized void sizeChanged(int i, int j) {
    if (physicalWidth != 0 && physicalHeight != 0 && (
      i != physicalWidth || j != physicalHeight)) {
      i = getWidth();
      j = getHeight();
      if (ProxyClient.landscape) {
        logicalWidth = j;
        logicalHeight = i;
      } else {
        logicalHeight = j;
        logicalWidth = i;
      } 
      physicalWidth = i;
      physicalHeight = j;
      this.topShade = null;
      this.bottomShade = null;
      setLandscape(ProxyClient.landscape);
      // a size change before run() has made the tabs only sets the size
      if (tabStacks != null) {
      for (int k = 0; k < tabStacks[currentTab].size(); k++) {
        ProxyClient textRenderer;
        if ((textRenderer = (ProxyClient)tabStacks[currentTab]
          .elementAt(k)).currentItem != null)
          textRenderer.currentItem.resetLayout(); 
      } 
      refreshTabs();
      }
      if (offscreenImage != null && 
        (offscreenImage.getWidth() != logicalWidth || offscreenImage.getHeight() != logicalHeight)) {
        int k = offscreenImage.getWidth() * offscreenImage.getHeight() << 1;
        if (Browser.display.numColors() > 65536)
          k <<= 1; 
        ProxyClient.bufferBytes -= (long) k;
        rotatedSprite = null;
        offscreenImage = null;
      } 
      repaint();
    } 
  }
  
  public static void clearRepaintFlag() {
    if (!repaintNeeded) {
      repaintNeeded = true;
      Browser.appState.repaint();
      if (ProxyClient.lastCommand == 6)
        Browser.appState.serviceRepaints(); 
    } 
    dirtyFlag = true;
  }
    
  // Eases from start towards to over 160 ms after startTime
  public static int easeValue(int from, int to, int start, int startTime) {
     if (!ProxyClient.smoothAnimation)
         return to;
     int pos = Math.max(0, frameTime - startTime);
     if (from != to && pos < 160) {
         repaintNeeded = true;
         dirtyFlag = true;
         return start + (int) ((long) (to - start) * pos * (160 * (160 + pos) - pos * pos) / 4096000L);
     }
     return to;
  }
        
  private boolean drawBars(Graphics graphics) {
      boolean info = true;
      int max = 0;
      int value = 0;
      StringBuffer label = new StringBuffer();
      int kind = 0;
      leftSlot = 23;
      rightSlot = 23;
      if (ProxyClient.loading) {
          max = 160;
          value = ProxyClient.clientVersion;
      } else if (ProxyClient.transferDone >= 0) {
          max = ProxyClient.transferTotal;
          value = ProxyClient.transferDone;
          kind = 2;
      } else if (ProxyClient.shadow && (Browser.appState.downloader.received >= 0 || ProxyClient.lastStatus >= 0)) {
          boolean uploading = ProxyClient.lastStatus > Browser.appState.downloader.received;
          max = uploading ? ProxyClient.bodyLength : Browser.appState.downloader.total;
          value = uploading ? ProxyClient.lastStatus : Browser.appState.downloader.received;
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
              currentItem().updateSoftKeys();
          }
      }
      // Without a drawn soft key bar the slots become native commands
      if (ProxyClient.checked) {
          if ((leftSlot != prevLeftSlot || rightSlot != prevRightSlot || centerSlot != prevCenterSlot) && !loading) {
              if (ProxyClient.checked) {
                  for (int i2 = 0; i2 < commands.length; i2++) {
                      if (commands[i2] != null && i2 != 23 && i2 != 28) {
                          removeCommand(commands[i2]);
                          if (leftSlot == i2 || rightSlot == i2 || centerSlot == i2) {
                              if (ProxyClient.memoryTest) {
                                  if (i2 == 1) {
                                      showExtraBar = true;
                                  } else {
                                      addCommand(commands[i2]);
                                  }
                              } else if (i2 != centerSlot) {
                                  addCommand(commands[i2]);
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
      if (!ProxyClient.checked) {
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
          if (ProxyClient.ignored) {
              lLabel = "";
          }
          textLeft = ProxyClient.textWidth(0, lLabel) + ((leftSlot != 23 && !ProxyClient.ignored) ? 4 : 0);
          int rightDiff;
          textRight = ProxyClient.textWidth(0, rLabel) + (((rightDiff = rightSlot - 23) | -rightDiff) >>> 31 << 2);
          int centerDiff;
          int centerLabelWidth = ProxyClient.textWidth(1, cLabel) + (((centerDiff = centerSlot - 23) | -centerDiff) >>> 31 << 2);
          if (textLeft >= width - centerLabelWidth >> 1 || textRight >= width - centerLabelWidth >> 1) {
              lLabel = ProxyClient.truncate(0, lLabel, (width - centerLabelWidth >> 1) - 1, ".");
              textLeft = ProxyClient.textWidth(0, lLabel);
              rLabel = ProxyClient.truncate(0, rLabel, (width - centerLabelWidth >> 1) - 1, ".");
              textRight = ProxyClient.textWidth(0, rLabel);
          }
          int showIcon = rightSlot != 12 && rightSlot != 38 && (rightSlot != 3 || currentItem().loadingItem() == null || !currentItem().loadingItem().isPlayable()) ? 0 : 1;
          if (this.secondaryIcon != null) {
              showIcon &= this.secondaryIcon.getWidth() + 1 + textRight < (width - centerLabelWidth >> 1) - 1 ? 1 : 0;
              if (showIcon != 0) {
                  textRight += this.secondaryIcon.getWidth();
              }
          }
          graphics.setColor(palette[1]);
          if (this.pressedTarget == commands[leftSlot] && commands[leftSlot] != commands[23]) {
              ProxyClient.fillBox(graphics, 0, top, textLeft, barHeight - 1);
              graphics.setColor(palette[2]);
          }
          drawLabel(graphics, 0, lLabel, 2, 20);
          graphics.setColor(palette[1]);
          if (this.pressedTarget == commands[rightSlot] && commands[rightSlot] != commands[23]) {
              ProxyClient.fillBox(graphics, width - textRight, top, textRight, barHeight - 1);
              graphics.setColor(palette[2]);
              if (showIcon != 0 && this.secondaryIcon != null) {
                  graphics.drawImage(this.secondaryIcon, width - textRight + 1, logicalHeight - this.secondaryIcon.getHeight() - this.titleOffset, 20);
              }
          } else if (showIcon != 0 && this.softKeyBlur != null && this.secondaryIcon != null) {
              graphics.drawImage(this.softKeyBlur, width - textRight + 1, logicalHeight - this.secondaryIcon.getHeight() - this.titleOffset, 20);
          }
          drawLabel(graphics, 0, rLabel, width - 2, 24);
          if (this.pressedTarget == commands[centerSlot] && commands[centerSlot] != commands[23]) {
              ProxyClient.fillBox(graphics, (width >> 1) - (centerLabelWidth >> 1), top, centerLabelWidth, barHeight - 1);
              graphics.setColor(palette[2]);
          }
          if (!ProxyClient.ignored) {
              drawLabel(graphics, 1, cLabel, width >> 1, 17);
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
              label.append("...".substring(0, (int)(System.currentTimeMillis() - progressStart >> 9) & 3));
          }
          String s = label.toString();
          if ((barW - textWidth >> 1) + ProxyClient.textWidth(0, s) > barW) {
              label.delete(0, length);
              if (kind != 1) {
                  label.insert(0, "...");
              }
              s = ProxyClient.truncate(0, s, barW, label.toString());
              textWidth = ProxyClient.textWidth(0, s);
          }
          drawLabel(graphics, 0, s, barX + (barW >> 1) - (textWidth >> 1), 20);
      } else if (centerSlot == 23) {
          int clockWidth = ProxyClient.textWidth(0, this.clockText);
          if (textLeft + (clockWidth >> 1) + 1 < width >> 1 && textRight + (clockWidth >> 1) + 1 < width >> 1) {
              int first = this.pendingKey;
              char second = ' ';
              Callback item2;
              String s2;
              if (first == 0 && (item2 = currentItem().currentItem) != null && item2.isLocal() && (s2 = currentItem().currentItem.getLabel()) != null) {
                  char[] achar = new char[2];
                  if (ProxyClient.hasPrefix(s2, "speeddial:")) {
                      s2 = s2.substring(10);
                  }
                  // Find the shortcut key pair that opens this page
                  search:
                  for (int k20 = 0; k20 < 2; k20++) {
                      char c18 = "#*".charAt(k20);
                      for (int l20 = 0; l20 < 12; l20++) {
                          char c19 = "".charAt(l20);
                          String s3;
                          if ((s3 = ProxyClient.buildActionUrl(c18, c19, false)) != null && (s3.equals(s2) || s3.equals(new StringBuffer().append("").append(s2).toString()) || s3.equals(new StringBuffer().append("nint:").append(s2).toString()) || (s3.startsWith("feed:start") && s2.startsWith("feed:start")))) {
                              achar[0] = c18;
                              achar[1] = c19;
                              break search;
                          }
                      }
                  }
                  if (currentItem().hasFlag(2) && !offlineMode) {
                      if (achar[0] != '\0' && hintTask == null) {
                          hintTask = new BrowserTask(24);
                          this.timer.schedule(hintTask, 1500L);
                      }
                  } else {
                      first = achar[0];
                      second = achar[1];
                  }
              }
              if (first != 0) {
                  graphics.drawImage(this.buttonGlow, (width >> 1) - 1, top + 1, 24);
                  graphics.drawImage(this.buttonGlow, width >> 1, top + 1, 20);
                  graphics.setColor(palette[31]);
                  drawLabel(graphics, 1, String.valueOf((char) first), (width - this.buttonGlow.getWidth() >> 1) - 1, 17);
                  drawLabel(graphics, 1, String.valueOf(second), width + this.buttonGlow.getWidth() >> 1, 17);
              } else {
                  graphics.setColor(palette[1]);
                  drawLabel(graphics, 0, this.clockText, width >> 1, 17);
              }
          }
      }
      return info;
    }

    public static int hitTestX(BrowserCanvas canvas) {
        return canvas.touchSeq;
    }

    public static byte titleInset() {
        if (!ProxyClient.landscape && ProxyClient.lastCommand == 0) {
            switch (Browser.appState.getHeight()) {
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

    private void paintScreen(Graphics graphics) {
        try {
            if (!this.initialized || loading) {
                // Splash screen with a start-up progress bar
                ProxyClient.fillRegion(graphics, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                        graphics.getClipHeight(), 16777215);
                if (this.logoImage == null)
                    this.logoImage = ProxyClient.loadImageById(69);
                if (this.logoImage != null)
                    graphics.drawImage(this.logoImage, getWidth() >> 1, getHeight() >> 1, 3);
                int total = 1280;
                int done = 256 * (1 + this.tick);
                StringBuffer message;
                if (hasPendingLoad()) {
                    message = new StringBuffer(ProxyClient.getResourceString(113));
                    total = 1280 + 512 * ProxyClient.serverUrls.length;
                    if (ProxyClient.enabled) {
                        done += 512 * ProxyClient.serverUrls.length;
                    } else {
                        done += 512 * Math.max(0, ProxyClient.serverIndex);
                        if (ProxyClient.serverIndex == lastProgressValue && ProxyClient.serverIndex != -1) {
                            done += 512 * ProxyClient.clamp((int) (System.currentTimeMillis() - lastRefresh), 0, 30000)
                                    / 30000;
                        } else {
                            lastRefresh = System.currentTimeMillis();
                            lastProgressValue = ProxyClient.serverIndex;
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
                graphics.drawString(message.toString(), getWidth() >> 1, getHeight() - 2, 33);
                return;
            }
            this.logoImage = null;
            if (ProxyClient.italic || ProxyClient.landscape) {
                if (offscreenImage == null) {
                    int bytes = physicalWidth * physicalHeight << 1;
                    if (Browser.display.numColors() > 65536)
                        bytes <<= 1;
                    if (ProxyClient.landscape) {
                        offscreenImage = Image.createImage(ProxyClient.wrapText ? Math.min(physicalHeight, physicalWidth) : physicalHeight, physicalWidth);
                        rotatedSprite = new Sprite(offscreenImage);
                        rotatedSprite.setTransform(5);
                        rotatedSprite.setPosition(0, 0);
                    } else {
                        offscreenImage = Image.createImage(physicalWidth, physicalHeight);
                    }
                    offscreenGfx = offscreenImage.getGraphics();
                    ProxyClient.bufferBytes += (long) bytes;
                }
                screenGraphics = graphics;
                (graphics = offscreenGfx).setClip(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());
            }
            dirtyFlag = false;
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
                if (this.lastCanScroll != canShowBars()) {
                    this.lastCanScroll = !this.lastCanScroll;
                    refreshTabs();
                }
                if (this.lastMultiTab != hasMultipleTabs()) {
                    this.lastMultiTab = !this.lastMultiTab;
                    refreshTabs();
                }
                int barPage = -1;
                int firstVisible = 0;
                ProxyClient covering = null;
                for (int idx = tabStacks[currentTab].size() - 1; idx >= 0; idx--) {
                    ProxyClient textRenderer1 = (ProxyClient) tabStacks[currentTab].elementAt(idx);
                    if (barPage < 0 && textRenderer1.hasFlag(21))
                        barPage = idx;
                    textRenderer1.setTopPage(this.holdTicks >= 0);
                    if (covering == null || !textRenderer1.overlaps(covering) || covering.hasTypeFlags()) {
                        firstVisible = idx;
                        covering = textRenderer1;
                    }
                }
                for (; firstVisible < tabStacks[currentTab].size(); firstVisible++) {
                    ProxyClient textRenderer1;
                    (textRenderer1 = (ProxyClient) tabStacks[currentTab].elementAt(firstVisible)).paintPage(graphics);
                    if (barPage == firstVisible) {
                        if (this.lastCanScroll) {
                            if (graphics.getClipY() + graphics.getClipHeight() > logicalHeight - barHeight) {
                                drawBars(graphics);
                            }
                            if (!textRenderer1.isFullScreenPage() && graphics.getClipY() + graphics.getClipHeight() > logicalHeight - barHeight - 1
                                    && ProxyClient.defaultPalette) {
                                if (this.topShade == null) {
                                    createShades();
                                }
                                graphics.drawImage(this.topShade, 0, logicalHeight - barHeight - 1, 20);
                            }
                        }
                        if (showTitleBar() || hasMultipleTabs()) {
                            this.touchRowTop = 0;
                            if (showTitleBar() && graphics.getClipY() < rowHeight) {
                                int tabCount = 0;
                                Callback item = findPageWithFlag(5).currentItem;
                                int right = logicalWidth;
                                for (int row = 0; row < rowHeight; row++) {
                                    graphics.setColor(this.gradientColors[row]);
                                    graphics.drawLine(0, row, right, row);
                                }
                                if (ProxyClient.ignored && !ProxyClient.checked) {
                                    String label = commands[leftSlot].getLabel();
                                    graphics.setColor(palette[1]);
                                    ProxyClient.drawText(graphics, 1, label, right - 2, 1, 24);
                                    right -= ProxyClient.textWidth(1, label) + 4;
                                }
                                Image tileImage = null;
                                String title = null;
                                boolean speedDial = true;
                                int textOffset = 2;
                                if (item != null) {
                                    if (!this.textOnly) {
                                        speedDial = item.isLocal();
                                        if (ProxyClient.titleStyle == 0) {
                                            title = item.title;
                                        } else if (ProxyClient.titleStyle == 1 && !speedDial) {
                                            title = item.url;
                                        } else {
                                            this.statusBuffer.setLength(0);
                                            title = this.statusBuffer.append(currentTab + 1).append('/').append(tabStacks.length)
                                                    .append(' ').append(ProxyClient.getElapsedState()).append(' ')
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
                                if (this.titleBarImage != null && ProxyClient.titleStyle == 0 && speedDial) {
                                    ProxyClient.fillTitleBackground(graphics, graphics.getClipX(), graphics.getClipY(),
                                            graphics.getClipWidth(), rowHeight);
                                    graphics.drawImage(this.titleBarImage, right, 0, 24);
                                    right -= this.titleBarImage.getWidth();
                                    if (tabCount > 1) {
                                        graphics.drawImage(this.tabCountIcon, right, rowHeight - this.tabCountIcon.getHeight() >> 1, 24);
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
                                    graphics.drawImage(this.lockIcon, right, rowHeight - this.lockIcon.getHeight() >> 1, 24);
                                    right -= this.lockIcon.getWidth();
                                }
                                if (title != null) {
                                    String shown = ProxyClient.truncate(1, title, right - textLeft, null);
                                    graphics.setColor(palette[0]);
                                    ProxyClient.drawText(graphics, 1, shown, textLeft, 1, 20);
                                    int space;
                                    if (ProxyClient.parseOptionKey(item.url) != -1 && shown.equals(ProxyClient.hostName)
                                            && (space = shown.indexOf(32)) != -1) {
                                        graphics.setColor(palette[37]);
                                        ProxyClient.drawText(graphics, 1, shown.substring(0, space), textLeft, 1, 20);
                                    }
                                }
                                if (tileImage != null) {
                                    graphics.drawImage(tileImage, inset + 2, rowHeight - iconSize - 1 >> 1, 20);
                                }
                                this.touchRowTop = rowHeight;
                            }
                            if (hasMultipleTabs()) {
                                if (graphics.getClipY() < this.touchRowTop + rowHeight) {
                                    drawPageList(graphics, null, true);
                                }
                                this.touchRowTop += rowHeight;
                            }
                            if (graphics.getClipY() < this.touchRowTop + 4 && ProxyClient.defaultPalette) {
                                if (this.bottomShade == null) {
                                    createShades();
                                }
                                graphics.drawImage(this.bottomShade, 0, this.touchRowTop, 20);
                            } else {
                                graphics.setColor(0);
                                graphics.drawLine(0, this.touchRowTop, logicalWidth - 1, this.touchRowTop);
                            }
                        }
                    }
                }
                if (!isIdle()) {
                    currentItem().paintOverlay(graphics);
                }
                if (this.currentPage != null && this.currentPage.pendingAdjust) {
                    graphics.drawImage(Callback.iconImages[19], titleInset(), 0, 20);
                }
                if (ProxyClient.italic || ProxyClient.landscape) {
                    if (ProxyClient.landscape) {
                        screenGraphics.setClip(0, 0, physicalWidth, physicalHeight);
                        rotatedSprite.setPosition(0, stripX);
                        rotatedSprite.paint(screenGraphics);
                    } else {
                        screenGraphics.drawImage(offscreenImage, 0, 0, 20);
                    }
                }
            }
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
                BrowserTask.submit(currentItemTask());
            }
        } catch (Exception exception) {
            switchTabTo(2);
        } finally {
            if (ProxyClient.decoder != null && ErrorLog.writer != null)
                ProxyClient.decoder.flush();
        }
    }

    private void drawPageList(Graphics graphics, Vector vector, boolean flag) {
        int top = this.touchRowTop;
        int width = logicalWidth;
        for (int row = top; row < top + rowHeight; row++) {
            graphics.setColor(this.gradientColors[row - top]);
            graphics.drawLine(0, row, width, row);
        }
        int itemStartY = top + (rowHeight >> 1);
        int count;
        int startX;
        int cellWidth;
        if (flag) {
            count = tabStacks.length;
            if (currentTab > count) {
                currentTab = count - 1;
            }
            startX = 2;
            cellWidth = (width - (startX + 1 << 1)) / count;
        } else {
            count = 0;
            if (vector != null) {
                count = vector.size();
            }
            if (this.listPage > count) {
                this.listPage = count;
            }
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
        for (int k = 0; flag ? k < count : k < this.listCols && this.listOffset + k <= count; k++) {
            int x = startX + k * cellWidth;
            int selected = flag ? (currentTab == k ? 1 : 0) : (this.listOffset + k == this.listPage ? 1 : 0);
            if (selected != 0) {
                for (int row = 0; row < rowHeight - 2; row++) {
                    graphics.setColor(reverseGradient[row + 1]);
                    int indent = row == 0 ? 2 : 1;
                    graphics.drawLine(x + indent, row + top, x + cellWidth - indent, row + top);
                }
            }
            if (!ProxyClient.iconTabs) {
                graphics.setColor(ProxyClient.palette[37]);
                ProxyClient.drawText(graphics, 0, Integer.toString(flag ? k + 1 : this.listOffset + k), x + (cellWidth >> 1), top + 1, 17);
            } else {
                graphics.drawImage(tabIcon(flag ? ((ProxyClient) tabStacks[k].firstElement()).currentItem : vector.elementAt(this.listOffset + k - 1), selected == 0),
                        x + (cellWidth >> 1), itemStartY + 1, 3);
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
        if (flag) {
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
    
    private static Image tabIcon(Object obj, boolean flag) {
        Image image = null;
        if (obj instanceof Callback) {
            image = ((Callback) obj).getIcon();
        }
        return image != null ? image : Callback.iconImages[17];
    }
    
    public final void showAlertBox(String title, String text, boolean flag, Displayable displayable) {
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        if (flag)
            alert.setTimeout(-2);
        showAlert(alert, displayable);
    }
    
    public final void showAlert(Alert alert, Displayable displayable) {
        Displayable display3 = Browser.display.getCurrent();
        Displayable display2 = displayable == null ? (display3 instanceof Alert ? this : display3) : displayable;
        Browser.display.setCurrent(alert, display2);
    }

    // Fit pages to the screen width: the setting in use, and the one saved with the display
    // settings.
    public static boolean fitWidth;
    public static boolean fitWidthDefault;

    public final synchronized boolean hasMultipleTabs() {
        return (tabsEnabled && tabStacks != null && tabStacks.length > 1);
    }

    public final void beginOverlay(boolean flag, ProxyClient page) {
        overlayShown = true;
        if (page != null) {
            page.pendingAdjust = true;
        }
        if (flag) {
            if (this.currentPage.overlayState != 0 || Callback.iconImages == null) {
                repaint();
            } else {
                repaintRegion(titleInset(), 0, titleInset() + Callback.iconImages[19].getWidth(),
                    Callback.iconImages[19].getHeight());
            }
            serviceRepaints();
        }
    }

    public final void endOverlay(boolean flag, ProxyClient page) {
        overlayShown = false;
        if (page != null) {
            page.pendingAdjust = false;
        }
        if (flag) {
            repaint();
            serviceRepaints();
        }
    }

    public void closeTopPage() {
        ProxyClient page;
        if ((page = currentItem()) != null && page.hasFlag(8)) {
            closePage(page);
        }
    }

    // Saved with the settings; cleared once a sync has been answered
    public static boolean showFooter;

    public static int getTouchSeq(BrowserCanvas canvas) {
        return canvas.touchSeq;
    }

}
