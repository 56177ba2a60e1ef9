import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ProxyClient implements Runnable {
   public static int connectionState;
   public static ConnectionHandler[] handlers;
   public int responseCode = 0;
   public boolean cancelled;
   public static long bytesReceived = 0L;
   public static long bytesSent = 0L;
   public static long trafficTotal;
   public static boolean paused = false;
   public int[] words;
   public char[] chars;
   public byte[] wordBuffer;
   public static int[] palette;
   public BrowserCanvas canvas;
   public static String statusText;
   public static boolean lowMemory;
   public static boolean useFreeMemory;
   public static boolean loadImages;
   public static long memorySize;
   public static String languageName;
   public static Vector urlHistory;
   public Callback currentItem;
   public ProxyClient parent;
   public static Vector siteData = new Vector();
   public int requestId;
   public String url;
   public static long sessionId;
   public int hash0;
   public int rc4I;
   public int hash1;
   public int hash2;
   public int hash3;
   public int hash5;
   public int hash4;
   public static int preferredFont = -1;
   public int hash6;
   public int hash7;
   public int wordOffset;
   public int blockOffset;
   public int byteCount;
   public static int platformId = -1;
   public static int maxProbeBlocks = 256;
   public static int zoomLevel = -1;
   public static int fontScale = 6;
   public static boolean showStatusBar = true;
   public static int homePageIndex = -1;
   public static boolean simpleGraphics;
   public static int refreshDelay = 500;
   public static Object[] resources = new Object[61];
   public static boolean memoryMeasured;
   public static boolean fullScreen;
   public static boolean autoConnect;
   public static int currentTab;
   public static int textSize = 1;
   public static int imageQuality;
   public static Vector speedDials;
   public static boolean useSsl;
   public static boolean showImages = true;
   public static boolean shadowsEnabled;
   public static boolean landscape;
   public static boolean keyboardEnabled;
   public static boolean fixedMemory;
   public static int inputMode;
   public static int screenWidth;
   public static int timeZoneOffset;
   public static int encodingIndex;
   public static int skinIndex;
   public static String skinName = "classic3";
   public static boolean keyboardHidden;
   public static boolean mobileView;
   public static boolean confirmExit;
   public static String customProfile = "";
   public static String languageCode = "";
   public ProxyClient cipher;
   public static boolean soundEnabled = true;
   public static boolean vibrationEnabled;
   public static boolean firstRun;
   public static int savedWidth;
   public static int savedHeight;
   public static boolean showScrollBar = true;
   public static ProxyClient entropyDigest = new ProxyClient();
   public static boolean rotateScreen;
   public static boolean syncEnabled;
   public static boolean proxyMode;
   public static String[] savedStrings = new String[3];
   public static BookmarkStore bookmarkStore;
   public static long lastSyncTime;
   public static String[] strings;
   public static String[] serverUrls = {"socket://server4.proxy.example:1080", "http://server4.proxy.example:80/"};
   public static byte[] deviceKey = new byte[8];
   public byte[] rc4State;
   public int rc4J;
   public static boolean cookiesEnabled;
   public static int lastTab = -1;
  public static int serverIndex = -1;
   public static ProxyClient activeRequest;
   public Connection connection;
   public static int[] historyHashes;
   public static int[] bookmarkHashes;
   public static byte[] authToken = new byte[0];
   private static int counter;
   public static String savePath = "/";
   public static int cacheSize = 10240;
   public static int maxPageSize = 10240;
   public static boolean prefetchEnabled = true;
   public static boolean compressData;
   public static boolean saveHistory = true;
   public static boolean savePasswords = true;
   public static boolean offlineMode;
   public static int scrollMode = 0;
   public static int zoomMode = 0;
   public static boolean nightMode;
   public static boolean fitToScreen;
   public static boolean displaySettingsDirty = false;
   public static boolean showLinks = true;
   public static int lineSpacing = 0;
   public static boolean showTables = true;
   public static boolean showColors = true;
   public static boolean showBackground = true;
   public static boolean largeFont = false;
   public static boolean reverseText = false;
   public static boolean showTitleBar = true;
    public static int activeCount;
    public byte cursorFlags;
    public int retryCount = 0;
    public static long startTime = 0L;
    public static long timeDelta = 0L;
    public static long lastTimestamp = 0L;
    public char[] charBuffer;
    public byte[] byteBuffer;
    public static String serverAddress;
    public static Random random = new Random(System.currentTimeMillis());
    public static long deadline;
    public long lastEventTime;
    public static int minRecordSize;
    public static boolean noBitmapFonts;
    public static int barWidth = 1;
    public static byte[] metricsSignature;
    public static boolean noDecode;
    public static boolean noNativeScale;
    public static boolean noScale;
    public static boolean copyImageData;
    public static int defaultLevel = 2;
    public static int levelOverride;
    public static boolean noScaledImages;
    public static ProxyClient primaryFont;
    public static ProxyClient entropyPool = new ProxyClient();
    public static String[] acknowledged = new String[3];
  public static String[] labels = new String[3];
    public static ProxyClient secondaryFont;
  public static int currentState;
  public int pendingCount = 0;
  public static boolean busy = false;
  public Hashtable headers;
  public BrowserCanvas session;
  public static char[][] charTables;
  public static boolean historyEnabled;
  public static long trafficBytes;
  public static Vector staticHistory;
  public Branding branding;
  public static Vector pending = new Vector();
  public static int lastStatus = -1;
  public static long sessionBytes;
  public int offset;
  public int limit;
  public static int selectedIndex = -1;
  public static int currentVersion = 1;
  public static Object[] entryBuffer;
  public static int lastIndex = -1;
  public static int savedVersion = -1;
  public static boolean fullscreen;
  public static boolean compressed;
  public static int level = 1;
  public static int errorCount;
  public static byte[] cachedBytes;
  public static boolean httpRetry;
  public static boolean enableImages = true;
  public static boolean hasPointer;
  public static boolean keepAlive;
  public static boolean acceptCookies;
  public static int connectionType;
  public static int clientFlags;
  public static int gap;
  public static int groupIndex;
  public static int columnCount;
  public static String profileName = "classic3";
  public static boolean versionChanged;
  public static String brand;
  public static boolean settingsOutdated;
  public static boolean autoScroll;
  public static String saveFolder = "";
  public static String adText = "";
  public static boolean accepting = true;
  public static boolean showStatus;
  public static boolean alertOn;
  public static int zoneOffsetHours;
  public static String appTitle;
  public static int zoneOffsetMinutes;
  public static boolean active = true;
  public static boolean enableScript;
  public static String buildId;
  public static boolean compactMode;
  public static boolean extendedProtocol;
  public static String[] cachedStrings = new String[3];
  public static long cacheTime;
  public static String hostName;
  public static String clientName;
  public static byte[] sessionKey = new byte[8];
  public StringBuffer textBuffer;
  public static boolean connectedOk;
  public static int activeServerIndex;
  public static int[] cursorTable;
  public static int[] primaryKeys;
  public static byte[] clientToken = new byte[0];
  public static String pathSeparator = "/";
  public static int usageCount = 0;
  public static int usageLimit = 0;
  public static boolean rememberPages;
  public static boolean restoreSession;
  public static ConnectionHandler[] records;
    public static boolean ready = false;
  public static String currentUrl;
  public static Hashtable imageCache;
  public short[] codeTable;
  public Object lock;
  public static boolean pendingBool;
  public static int[] topRightCorner;
  public int bitCount;
  public static Object[] objects;
  public static int cachedColor;
  public static int cachedAlpha;
  public static boolean complete;
  public static Object[] imageCacheKeys;
	public static int[] cornerPixels = {1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};
  public static int[] cycles;
  public static int[] bottomLeftCorner;
  public static boolean defaultPalette;
  public static boolean useRgb;
  public static boolean grabbed;
  public static boolean cacheEnabled;
  public static Stack undoStack = new Stack();
  public static boolean opaque;
  public static boolean dirtyRegion;
  public byte[] keyBytes2;
  public static byte[] defaultKey;
  public static byte[] bottomPads = new byte[8];
  public static byte[] topPads = new byte[8];
  public static Image panelTileImage;
  public static Image cornerImage;
  public static int[] panelTile = new int[64];
  public static int[] topLeftCorner;
  public static int bufferSize = 10240;
  public static int bufferSize2 = 10240;
  public static boolean allowRetry = true;
  public static boolean featureB;
  public static boolean allowRedirect = true;
  public static boolean acceptGzip = true;
  public static boolean offerSmartInput;
    public static int staticCounter;
    public int count = 0;
    public static long lastTime = 0L;
    public static long lastUpdate;
    public byte[] codeLengths;
    public static ByteOutput byteOut;
    public static long lastTick;
    public CacheSlot primaryEntry;
    public static Hashtable cache;
    public short[] literalTable;
    public static Vector queue = new Vector();
    public int state;
    public static boolean initialized;
    public int bitBuffer;
    public long totalOut;
    public int bitPos;
    public byte[] input5;
    public int flags;
    public int charSpacing;
    public int windowSize;
    public int inflateState;
    public static boolean systemFontsOnly;
    public static boolean nativeRegionSupported;
    public static boolean clipSaved;
    public static boolean useDrawString;
    public static byte[] fontSignature;
    public static boolean visible = true;
    public static boolean alphaSupported;
    public static boolean drawBottomLine;
    public static Stack clipStack = new Stack();
    public static int bitAccumulator;
    public static int encodedCharCount = -1;
    public static int pendingBits;
    public static int bitWidth;
    public static int savedClipX;
    public static boolean extraPadding;
    public static int signatureSeed;
    public static int fontIdOffset;
    public static int escapeCode;
    public static ProxyClient current;
    public byte[] data;
    public static byte[] sharedBuffer;
    public static byte[] fontBottomPad = bottomPads;
    public static byte[] fontTopPad = topPads;
    public static Font[] fonts;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    public static int[] lengthBase = new int[29];
    public static int[] distanceBase = new int[30];
    public short[] distanceTable;
    public CacheSlot fallbackEntry;
    public boolean retained;
    public static int encodingType;
    public static long lastSent = 0L;
    public static long lastTime2 = 0L;
    public int[] charWidths;
    public static String sharedText;
    public ImageBank[] filters;
    public ImageBank callback;
    public static Vector pending2 = new Vector();
    public int inputEnd;
    public int inputPos;
    public Vector activeItems;
    public byte[] ipad;
    public int bytesRead;
    public int slotIndex;
    public int bufferPos;
    public int bitCount2;
    public int blockCount;
    public static Object[] lastSentFields = new Object[61];
    public static boolean bigEndian;
    public static boolean keepExisting;
    public static boolean enabled;
    public static int startupProgress;
    public static boolean resetRequested;
    public static int frameWidth = -1;
    public static ProxyClient currentInstance;
    public ProxyClient linkedEntry;
    public static byte[] handshakeKey;
    public static boolean loading;
    public static Image proxyIcon;
    public static int[] exifTypeSizes = {1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};
    public static int thumbnailOffset = -1;
    public static int thumbnailLength = -1;
    public static int frameHeight = -1;
    public static int exifPosition;
    public static byte[] secondaryGlyphWidths;
    public byte[] buffer;
    public static byte[] primaryGlyphWidths;
    public static int[] pixelBuffer;
    public StringBuffer inputText;
    public String address;
    public int dragStartY;
    public int bottomBarHeight;
    public static boolean failed;
    public static ProxyClient keptConnection;
    public DataInputStream input;
    public DataOutputStream output;
    public static long lastConnectTime;
    public static byte[] serverToken = new byte[0];
    private static boolean useAltResource = true;
    private static int glyphCount;
    private static int secondaryGlyphHeight;
    private static int primaryGlyphHeight;
    private static int glyphShift;
    private static int glyphHeight;
    public static CacheSlot[] cacheSlots;
    public boolean running;
    public int[] offsets;
    public BrowserTask pageCacheHolder;
    public static char[][] charBlocks;
    public int viewY;
    public int inputHeight;
    public int viewX;
    public int viewType;
    public int inputTop;
    public int viewportWidth;
    public int left;
    public int height;
    public int width;
    public int top;
    // Scrollbar thickness
    public static int arrowSize = 6;
    public static long maxBufferSize = 32768L;
    public static boolean mouseUp;
    // Forces a full repaint of the back buffer
    public boolean dirty;
    public static boolean alpha;
    public static boolean entered;
    public static boolean armed;
    public static boolean focused;
    public static boolean lightMode;
    public boolean caretHidden;
    public boolean clearOnInput;
    public boolean iconVisible;
    public Image backBuffer;
    public int flingOffset;
    public int lineHeight;
    public int bufferOffsetX;
    public int bufferOffsetY;
    public Vector suggestions;
    public Vector renderedSuggestions;
    public int highlightIndex;
    public int firstVisibleIndex;
    public int pendingChar;
    public int caretOffset;
    public int scrollX;
    public String typedText;
    public int textWidth;
    public int pendingCharWidth;
    public int caretX;
    public int visibleRows;
    public int listHeight;
    public int fieldWidth;
    public int iconWidth;
    public int listTop;
    public Image defaultIcon;
    public int multiTapChar;
    public Image largeIcon;
    public byte[] digits;
    public static boolean connected;
    public short[] literalTree;
    public ImageBank glyphSet;
    public static Vector pendingQueue = new Vector();
    public static boolean payloadLoaded;
    public int inputLimit;
    public int finalBlock;
    public int copyLength;
    public Vector history;
    public byte[] glyphOffsets;
    public int inflateCount;
    public boolean dirty2;
    public static int handsetFamily = -1;
    public int outputLimit;
    public int copySource;
    public static int lastError = -1;
    public static int eventCount;
    public static int defaultLimit = 2;
    public byte[] bufferA;
    public short[] distanceTree;
    public byte[] glyphPixels;
    public ByteOutput outBuffer;
    public Callback handler;
    public int multiTapKey;
    public int caretPos;
    public boolean backBufferDrawn;
    public boolean compact;
    public static byte[] cipherBytes;
	public static int instanceCount;
	public static ConnectionHandler[] connections;
	public byte pageIndex;
	public static boolean started;
	public static long lastActivity;
	public char[] text;
	public static int[] colors;
	public Hashtable params;
	public static String versionString;
	public static long lastRequestTime;
	public static Vector searchEngines;
	public static Vector savedPages = new Vector();
	public String addressText;
	public static boolean exiting;
	public boolean listDirty;
	public int topOffset;
	public int baseline;
	public static Object[] cachedHistory;
	public static String homeUrl;
	public static boolean offline;
	public static boolean autoOpen = true;
	public static boolean quiet;
	public static boolean ssrEnabled;
	public static int searchIndex;
	public static int[] modes;
	public static boolean touchEnabled;
	public static boolean menuOpen;
	public static int setupStep;
	public static boolean saveOnClose;
	public static boolean showStartupDialog = true;
	public ProxyClient owner;
	public static ProxyClient mainPage = new ProxyClient(0, 0);
	public static ProxyClient activePage;
	public static String lastUrl;
	public int lastViewCommand;
	public String caption;
	public static boolean setupPending;
	public ProxyClient outChannel;
	public ProxyClient middleEntry;
	public Object cookie;
	public Object bodyObject;
	public static boolean gridView = true;
	public static boolean optionChanged = false;
	public static int maxTabs = 20;
    public static int globalMode;
    public static boolean globalFlag;
    public int viewCounter = 0;
    public boolean viewEnabled;
    public static boolean sharedFlag;
    public static long startTimestamp;
    public static boolean pendingFlag = false;
    public char[] inputChars;
    public Hashtable properties;
    public BrowserTask task;
    public BrowserCanvas displayInfo;
    public static long lastActionTime;
    public static Vector pendingItems = new Vector();
    public String title;
    public int savedScrollY;
    public int inputBarHeight;
    public int savedScrollX;
    public int targetHistoryIndex;
    public static int sharedIndex;
    public int historyIndex;
    public int maxWidth;
    public Vector suggestionIcons;
    public static int[] sharedValues;
    public int type;
    public boolean skipSlide;
    public int inputBarOffset;
    public int contentWidth;
    public static int renderMode = -1;
    public static Object[] lastPageEntry;
    public static String defaultText;
    public static int selectedOption = -1;
    public static int scrollBarWidth = 6;
    public static boolean autoLoad = true;
    public boolean needsRedraw;
    public static int errorCode;
    public static int[] layoutValues;
    public static boolean keepInput;
    public static Stack viewStack = new Stack();
    public static boolean menuAtTop;
    public static boolean directRender;
    public static boolean scheduleIdle;
    public static boolean menuActive;
    public static boolean hideSoftBar;
    public boolean urlPrefilled;
    public static boolean autoFit = true;
    public boolean showIcon;
    public static Image sharedImage;
    public byte[] shownIconData;
    public int slideStart;
    public int fontHeight;
    public int drawOffsetX;
    public int drawOffsetY;
    public int slidePosition;
    public int animationStart;
    public int dragMode;
    public int dragAnchor;
    public Vector extraSuggestions;
    public int selectedSuggestion;
    public int firstVisibleSuggestion;
    public int caret;
    public int textScroll;
    public int pressY;
    public int pressFirstVisible;
    public boolean dragged;
    public String inputString;
    public int maxVisibleSuggestions;
    public int visibleSuggestions;
    public int suggestionListHeight;
    public int textLeft;
    public int buttonWidth;
    public Image currentIcon;
    public int rowHeight;
    public boolean redrawPending;
    public boolean keepCurrentPage;
    public static String currentFolder = "/";
    public static boolean bookmarksChanged = true;
    public static boolean bookmarksDirty = true;
    public static Vector importedItems;
    public int viewId;
    public static String domainSuffixes;
    public int targetIndex;
    public int displayMode;
    public int panelOffset;
    public int viewWidth;
    public static int minLevel = -1;
    public static int dragPriority = 1;
    public static byte[] keyMaterial;
    public static boolean isPressed;
    public static ProxyClient shared = new ProxyClient(0, 0);
    public byte[] chainKey;
    public int clipWidth;
    public int clipHeight;
    public int ascent;
    public int descent;
    public int anchorX;
    public int anchorY;
    public boolean isDragScrolling;
    public int connectStep;
    public boolean paintPending;
    private static final byte CMD_DATA = 6;
    private static final int STS_REDIRECT = 0x10;
    private static final int LEN_MAX = 0xfff9;
    private static final int FIELD_URI = 53;
    private static final String IT_TEST = "server:test";
    private static final String IT_SYNC = "myopera:sync";
    private static final String IT_LOGOUT = "myopera:logout";
    public static int cursorPos;
    public static boolean locked;
    public static boolean modsEnabled;
    public static long bytesSent2;
    public int depth;
    public boolean cursor;
    public static boolean ready2;
    public static boolean noTimeouts;
    public static ProxyClient defaultChannel = new ProxyClient(0, 0);
    public static String clientId;
    public static boolean interruptible;
    public static int[] lastSentLengths = new int[61];
    public static byte[] clientNonce = new byte[8];
    public static String errorPage;
    public int stage;
    public boolean startupDone;
    public static int activeDownloads;
    public static int bodyLength;
    public static int[] encKeysA;
    public static byte[] cookie2;
    public static byte[] helloRandom = new byte[32];
    public static int connectionCounter;
    public ProxyClient inChannel;
	public static String cacheKey;
	public static int index;
	public static int currentIndex = -1;
	public static ErrorLog errorLog;


   // writes a big-endian int
   private static void writeInt(int value, byte[] out, int offset) {
      out[offset] = (byte) (value >>> 24);
      out[offset + 1] = (byte) (value >>> 16);
      out[offset + 2] = (byte) (value >>> 8);
      out[offset + 3] = (byte) value;
   }


   // SHA-256 Sigma0(a) + Maj(a, b, c)
   private static int majoritySum(int a, int b, int c) {
      return ((a >>> 2 | a << 30) ^ (a >>> 13 | a << 19) ^ (a >>> 22 | a << 10)) + (a & b ^ a & c ^ b & c);
   }


   public static String getString(int index) {
      if (strings == null) {
         loadStrings();
      }
      if (strings != null && index < strings.length && strings[index] != null) {
         return strings[index];
      }
      return "?";
   }

   public static String getResourceString(int index) {
      return getString(index);
   }


   private ProxyClient(ProxyClient parent) {
      this.parent = parent;
   }


   // length of the array after its leading zeros
   private static int significantLength(int start, int[] values) {
      while (values[start] == 0) {
         start++;
         if (start == values.length) {
            return 0;
         }
      }
      return values.length - start;
   }


   private static void loadStrings() {
      DataInputStream stream = null;
      try {
         if ((stream = openResource(65)).readByte() == 1) {
            languageCode = stream.readUTF();
            strings = new String[stream.readShort() - 1];
            charBlocks = charRows(stream.readUTF());
            // The table's first row is no key's: it lists the address bar's domain endings
            domainSuffixes = new String(charBlocks[0]);
            languageName = stream.readUTF();
            for (int i = 0; i < strings.length; i++) {
               strings[i] = stream.readUTF();
            }
         }
      } catch (Exception ex) {
         return;
      } finally {
         closeQuietly(stream);
      }
   }


   // compares the parts of both addresses from the first '/'
   public static int compareVersion(String first, String second) {
      if (first != null && second != null && first.indexOf(47) != -1 && second.indexOf(47) != -1) {
         return first.substring(first.indexOf(47)).compareTo(second.substring(second.indexOf(47)));
      }
      return 0;
   }


   private static synchronized void clearActive(ProxyClient client) {
      if (keptConnection == client) {
         keptConnection = null;
      }
   }


   public void ping() {
      try {
         HttpConnection connection = (HttpConnection) Connector.open(serverUrls[1], Connector.READ_WRITE, true);
         notifyMonitor(this);
         connection.openDataInputStream().close();
         connection.close();
      } catch (Throwable ignored) {
      }
   }


   public static boolean equalBytes(byte[] first, byte[] second) {
      if (first != null && second != null) {
         for (int i = 0; i < 16; i++) {
            if (first[i] != second[i]) {
               return false;
            }
         }
         return true;
      }
      return false;
   }


   public ProxyClient(Callback currentItem, String url) {
      requestId = -1;
      this.currentItem = currentItem;
      this.url = url;
   }


   private static int bitmapFontHeight() {
      return glyphHeight;
   }


   public static void closeQuietly(Object resource) {
      try {
         if (resource instanceof RecordStore) {
            ((RecordStore) resource).closeRecordStore();
         }
         if (resource instanceof OutputStream) {
            ((OutputStream) resource).close();
         }
         if (resource instanceof InputStream) {
            ((InputStream) resource).close();
         }
         if (resource instanceof Connection) {
            ((Connection) resource).close();
         }
      } catch (Throwable ignored) {
      }
   }

   public static void closeObject(Object resource) {
      closeQuietly(resource);
   }


   public static void skipFully(InputStream stream, long count) throws IOException {
      for (long skipped; count > 0L; count -= skipped) {
         // skip may take nothing without being at the end; read tells
         if ((skipped = stream.skip(count)) <= 0L) {
            if (stream.read() < 0) {
               throw new IOException("end of stream");
            }
            skipped = 1L;
         }
      }
   }


   private static int byteAt(int value, int shift) {
      return value >> shift & 0xff;
   }


   public void loadDocument() {
      InputConnection connection = null;
      DataInputStream stream = null;
      try {
         stream = (connection = ConnectionFactory.openInput(url)).openDataInputStream();
         Callback.read(currentItem, stream);
         Callback.complete(currentItem);
      } catch (Exception ex) {
         cancelDocument();
         BrowserCanvas.showError(getResourceString(145));
         return;
      } finally {
         closeQuietly(connection);
         closeQuietly(stream);
      }
   }


   public static String getServerUrl() {
      return serverUrls[Math.max(0, serverIndex)];
   }


   public static synchronized void saveSettings(boolean force) {
      int retry = 0;
      for (int attempt = 0; retry != 0 ? attempt < 2 : attempt < 1; attempt++) {
         ByteOutput buffer = new ByteOutput();
         try {
            DataOutputStream stream;
            (stream = new DataOutputStream(buffer)).write(9);
            stream.writeUTF(getSavedString(1));
            stream.writeUTF(getServerUrl());
            stream.write((proxyMode ? 1 : 0) << 1);
            stream.writeBoolean(screenWidth >= 160);
            stream.write(new byte[14]);
            stream.write(57);
            stream.writeBoolean(firstRun);
            stream.writeInt(level);
            stream.writeBoolean(vibrationEnabled);
            stream.writeBoolean(rotateScreen);
            stream.writeBoolean(enableImages);
            stream.writeBoolean(compressed);
            stream.writeInt(zoneOffsetHours);
            stream.writeInt(zoneOffsetMinutes);
            stream.writeInt(currentVersion);
            stream.writeInt(preferredFont);
            stream.writeLong(memorySize);
            stream.writeLong(trafficTotal);
            stream.writeUTF(languageCode);
            stream.writeInt(imageQuality);
            stream.writeInt(zoomLevel);
            stream.writeInt(groupIndex);
            stream.writeBoolean(false);
            stream.write(skinIndex);
            stream.writeUTF(skinName != null ? skinName : "");
            stream.writeBoolean(soundEnabled);
            stream.write(connectionType);
            stream.write(serverIndex);
            stream.writeBoolean(connectedOk);
            // fresh random bytes from the digest chain
            byte[] seed = new byte[32];
            entropyPool.digestTo(seed);
            entropyPool.update(seed, 0, 32);
            stream.write(seed);
            stream.writeLong(sessionId);
            stream.write(deviceKey);
            stream.write(authToken.length);
            stream.write(authToken);
            if (bookmarkHashes != null) {
               stream.writeShort(bookmarkHashes.length);
               stream.write(toBytes(bookmarkHashes));
            } else {
               stream.writeShort(0);
            }
            if (historyHashes != null) {
               stream.writeShort(historyHashes.length);
               stream.write(toBytes(historyHashes));
            } else {
               stream.writeShort(0);
            }
            stream.writeBoolean(mobileView);
            stream.writeBoolean(fullScreen);
            stream.writeBoolean(active);
            stream.writeBoolean(historyEnabled);
            stream.writeBoolean(keyboardEnabled && !keyboardHidden);
            stream.writeBoolean(landscape);
            stream.writeUTF(BrowserCanvas.syncToken);
            stream.writeInt(BrowserCanvas.syncRevision);
            stream.writeInt(BrowserCanvas.syncedRevision);
            stream.writeBoolean(BrowserCanvas.showFooter);
            stream.writeBoolean(BrowserCanvas.signedIn);
            stream.writeUTF(BrowserCanvas.accountUser);
            stream.writeUTF(BrowserCanvas.accountKey);
            stream.write(BrowserCanvas.syncParts);
            stream.writeBoolean(false);
            stream.writeBoolean(false);
            int size = BrowserCanvas.recentUrls.size();
            stream.write(size);
            for (int i = 0; i < size; i++) {
               stream.writeUTF((String) BrowserCanvas.recentUrls.elementAt(i));
            }
            stream.writeBoolean(false);
            stream.writeBoolean(false);
            stream.writeBoolean(false);
            stream.writeBoolean(confirmExit);
            stream.writeBoolean(useSsl);
            stream.writeInt(gap);
            stream.writeUTF(saveFolder);
            stream.writeBoolean(false);
            stream.writeByte(savedPages.size());
            for (int i = 0; i < savedPages.size(); i++) {
               Object[] entry = (Object[]) savedPages.elementAt(i);
               stream.writeUTF((String) entry[0]);
               stream.writeUTF((String) entry[1]);
               byte[] data = (byte[]) entry[2];
               stream.writeShort(data.length);
               stream.write(data);
            }
            stream.writeBoolean(false);
            stream.writeBoolean(syncEnabled);
            stream.writeBoolean(fitToScreen);
            stream.writeBoolean(nightMode);
            stream.writeInt(scrollMode);
            stream.writeInt(zoomMode);
            stream.writeLong(cacheTime);
            stream.writeUTF(savePath);
         } catch (Throwable ignored) {
         }
         storeRecord("s", buffer.toByteArray(), null, force);
      }
   }


   public static synchronized void saveTransferSettings(boolean force) {
      int retry = 0;
      for (int attempt = 0; retry != 0 ? attempt < 2 : attempt < 1; attempt++) {
         ByteOutput buffer = new ByteOutput();
         try {
            DataOutputStream stream;
            (stream = new DataOutputStream(buffer)).write(116);
            stream.writeBoolean(prefetchEnabled);
            stream.writeBoolean(compressData);
            stream.writeBoolean(saveHistory);
            stream.writeBoolean(savePasswords);
            stream.writeBoolean(offlineMode);
            stream.writeInt(cacheSize);
            stream.writeInt(maxPageSize);
         } catch (Throwable ignored) {
         }
         storeRecord("t", buffer.toByteArray(), null, force);
      }
   }


   public static boolean loadDisplaySettings(DataInputStream stream) {
      try {
         if (stream == null) {
            stream = new DataInputStream(new ByteArrayInputStream((byte[]) readRecordEntries("d").firstElement()));
         }
         if (stream.readUnsignedByte() != 100) {
            return false;
         }
         connected = stream.readBoolean();
         antialias = stream.readBoolean();
         largeFont = stream.readBoolean();
         titleStyle = (byte) stream.readInt();
         showTables = stream.readBoolean();
         showBackground = stream.readBoolean();
         showColors = stream.readBoolean();
         BrowserCanvas.fitWidth = BrowserCanvas.fitWidthDefault = stream.readBoolean();
         showStatusBar = stream.readBoolean();
         fontScale = stream.readInt();
         reverseText = stream.readBoolean();
         return true;
      } catch (Exception ex) {
         return false;
      }
   }


   public static DataOutputStream saveDisplaySettings(DataOutputStream stream) {
      ByteOutput buffer = null;
      try {
         if (stream == null) {
            buffer = new ByteOutput(512);
            stream = new DataOutputStream(buffer);
         }
         stream.writeByte(100);
         stream.writeBoolean(connected);
         stream.writeBoolean(antialias);
         stream.writeBoolean(largeFont);
         stream.writeInt(titleStyle);
         stream.writeBoolean(showTables);
         stream.writeBoolean(showBackground);
         stream.writeBoolean(showColors);
         stream.writeBoolean(BrowserCanvas.fitWidthDefault);
         stream.writeBoolean(showStatusBar);
         stream.writeInt(fontScale);
         stream.writeBoolean(reverseText);
         displaySettingsDirty = false;
      } catch (Exception ignored) {
      }
      if (buffer != null && !writeRecord("d", buffer.getBuffer(), null, false)) {
         BrowserCanvas.showError(getResourceString(147));
      }
      return stream;
   }


   private static boolean storeRecord(String name, byte[] data, Vector vector, boolean force) {
      boolean failed = false;
      if (!writeRecord(name, data, vector, force)) {
         failed = true;
         BrowserCanvas.releaseMemoryTo(1);
         BrowserCanvas.recentUrls.removeAllElements();
         deleteRecordStore("h1");
      }
      return failed;
   }


   public static Thread startTask(Runnable runnable) {
      Thread thread = new Thread(runnable);
      thread.start();
      return thread;
   }


   public ProxyClient() {
      wordBuffer = new byte[4];
      words = new int[64];
      reset();
   }


   public static void saveList(Vector vector, boolean countChange) {
      if (vector == pending) {
         saveSettings(false);
         return;
      }
      if (countChange && (vector == bookmarkStore.items || vector == speedDials)) {
         if (!BrowserCanvas.signedIn || vector == bookmarkStore.items && (BrowserCanvas.syncParts & 2) != 0 || vector == speedDials && (BrowserCanvas.syncParts & 1) != 0) {
            BrowserCanvas.syncRevision++;
         }
         saveSettings(false);
      }
      sendRecords(vector != bookmarkStore.items ? vector != urlHistory ? "sp" : "u" : "b2", vector);
   }


   // SHA-256 Sigma1(e) + Ch(e, f, g)
   private static int chooseSum(int e, int f, int g) {
      return ((e >>> 6 | e << 26) ^ (e >>> 11 | e << 21) ^ (e >>> 25 | e << 7)) + (e & f ^ ~e & g);
   }


   public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int topColor, int bottomColor) {
      if (width > 0 && height > 0) {
         // color channels kept as 8.8 fixed point
         int red = topColor >> 8 & 0xff00;
         int green = topColor & 0xff00;
         int blue = topColor << 8 & 0xff00;
         int redStep = ((bottomColor >> 8 & 0xff00) - red) / height;
         int greenStep = ((bottomColor & 0xff00) - green) / height;
         int blueStep = ((bottomColor << 8 & 0xff00) - blue) / height;
         int right = x + width - 1;
         int bottom = y + height - 1;
         for (; y <= bottom; y++) {
            graphics.setColor((red & 0xff00) << 8 | green & 0xff00 | blue >> 8);
            graphics.drawLine(x, y, right, y);
            red += redStep;
            green += greenStep;
            blue += blueStep;
         }
      }
   }

   public static void drawGradientBar(Graphics graphics, int x, int y, int width, int height, int topColor, int bottomColor) {
      fillGradient(graphics, x, y, width, height, topColor, bottomColor);
   }


   private static void drawShadow(Graphics graphics, int x, int y, int width, int height) {
      if (defaultPalette && !simpleGraphics) {
         int right = x + width;
         graphics.drawImage(BrowserCanvas.shadowTopRight, right, y, 0);
         int bottom = y + height;
         y += 4;
         for (; y < bottom; y++) {
            graphics.drawImage(BrowserCanvas.shadowRight, right, y, 0);
         }
         graphics.drawImage(BrowserCanvas.shadowBottomRight, right, bottom, 0);
         for (int column = x + 4; column < right; column++) {
            graphics.drawImage(BrowserCanvas.shadowBottom, column, bottom, 0);
         }
         graphics.drawImage(BrowserCanvas.shadowBottomLeft, x, bottom, 0);
      }
   }


   private static void drawThumb(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(palette[16]);
      graphics.drawRect(x, y, width, height);
      graphics.setColor(palette[17]);
      graphics.drawLine(x + 2, y + 1, x + width - 1, y + 1);
      graphics.drawLine(x + 1, y + 1, x + 1, y + height - 1);
      graphics.setColor(palette[18]);
      graphics.drawLine(x + 2, y + height - 1, x + width - 1, y + height - 1);
      graphics.drawLine(x + width - 1, y + 2, x + width - 1, y + height - 2);
      graphics.setColor(palette[20]);
      graphics.drawLine(x + 2, y + height - 2, x + width - 3, y + height - 2);
      graphics.drawLine(x + width - 2, y + 2, x + width - 2, y + height - 2);
      fillBox(graphics, x + 2, y + 2, width - 4, height - 4, palette[19]);
   }


   public static void drawInputBox(Graphics graphics, int x, int y, int width, int height) {
      fillBox(graphics, x + 2, y + 2, width - 3, height - 3, 16777215);
      graphics.setColor(6052956);
      graphics.drawRect(x, y, width - 1, height);
      graphics.setColor(16777215);
      graphics.drawLine(x + 1, y + 1, x + width - 2, y + 1);
      graphics.drawLine(x + 1, y + 2, x + 1, y + height - 1);
      graphics.setColor(13553358);
      graphics.drawLine(x + 2, y + height - 1, x + width - 2, y + height - 1);
      graphics.drawLine(x + width - 2, y + 2, x + width - 2, y + height - 1);
   }


   public static void setSavedString(int index, String value, boolean save) {
      if (savedStrings[index] == null || !savedStrings[index].equals(value)) {
         savedStrings[index] = value;
         if (index == 1 && save) {
            saveSettings(false);
         }
      }
   }


   public static boolean hasFlag(Object[] item, int mask) {
      return (getIntAt(item, 3) & mask) != 0;
   }


   private void updateByte(int value) {
      wordBuffer[wordOffset++] = (byte) value;
      if (wordOffset == wordBuffer.length) {
         processWord(wordBuffer, 0);
         wordOffset = 0;
      }
      byteCount++;
   }


   private void updateInt(int value) {
      updateByte((byte) (value >>> 24));
      updateByte((byte) (value >>> 16));
      updateByte((byte) (value >>> 8));
      updateByte((byte) value);
   }


   private void update(byte[] data, int offset, int length) {
      // fill the partial word first, then whole words, then the rest
      for (; wordOffset != 0 && length > 0; length--) {
         updateByte(data[offset]);
         offset++;
      }
      while (length > wordBuffer.length) {
         processWord(data, offset);
         offset += wordBuffer.length;
         length -= wordBuffer.length;
         byteCount += wordBuffer.length;
      }
      for (; length > 0; length--) {
         updateByte(data[offset]);
         offset++;
      }
   }

   private void feed(byte[] data, int offset, int length) {
      update(data, offset, length);
   }


   // RC4 keystream applied in place
   private void updateBytes(byte[] data, int offset, int length) {
      for (int i = 0; i < length; i++) {
         rc4I = rc4I + 1 & 0xff;
         rc4J = rc4State[rc4I] + rc4J & 0xff;
         byte swap = rc4State[rc4I];
         rc4State[rc4I] = rc4State[rc4J];
         rc4State[rc4J] = swap;
         data[offset + i] = (byte) (data[offset + i] ^ rc4State[rc4State[rc4I] + rc4State[rc4J] & 0xff]);
      }
   }


   // RC4 key schedule over a 32-byte key
   private ProxyClient(byte[] key, int offset, int length) {
      rc4State = new byte[256];
      for (int i = 0; i < 256; i++) {
         rc4State[i] = (byte) i;
      }
      int keyIndex = 0;
      int j = 0;
      for (int i = 0; i < 256; i++) {
         j = key[keyIndex] + rc4State[i] + j & 0xff;
         byte swap = rc4State[i];
         rc4State[i] = rc4State[j];
         rc4State[j] = swap;
         keyIndex = (keyIndex + 1) % 32;
      }
   }


   private void initCipher(byte[] key, int offset) {
      cipher = new ProxyClient(key, offset);
   }


   // resets to the SHA-256 initial hash values
   private void reset() {
      byteCount = 0;
      wordOffset = 0;
      for (int i = 0; i < wordBuffer.length; i++) {
         wordBuffer[i] = 0;
      }
      blockOffset = 0;
      for (int i = 0; i < words.length; i++) {
         words[i] = 0;
      }
      hash0 = 1779033703;
      hash1 = -1150833019;
      hash2 = 1013904242;
      hash3 = -1521486534;
      hash4 = 1359893119;
      hash5 = -1694144372;
      hash6 = 528734635;
      hash7 = 1541459225;
   }


   public static void measureMemory() {
      System.gc();
      if (fixedMemory) {
         memorySize = 1000000L;
         return;
      }
      if (useFreeMemory) {
         memorySize = Runtime.getRuntime().freeMemory() * 10L >> 3;
         return;
      }
      if (memoryMeasured && memorySize > 0L) {
         return;
      }
      // estimate the heap by allocating 8 KB blocks until it runs out
      Vector blocks = new Vector(maxProbeBlocks);
      int count = 0;
      System.gc();
      try {
         while (blocks.size() <= maxProbeBlocks) {
            blocks.addElement(new byte[8192]);
            count++;
         }
      } catch (Throwable ex) {
         System.gc();
      }
      memorySize = (count << 13) + 4;
      if (handsetFamily == 6) {
         memorySize = Math.max(memorySize, Runtime.getRuntime().freeMemory());
      }
   }


    public static Image createImage(byte[] data, int offset, int length, int scale, Object[] rgbOut) {
        int attempt = 0;
        attempt++;
        Image image = null;
        try {
            while (true) {
                // After this copy, everything below reads from offset 0.
                if (copyImageData && offset != 0) {
                    byte[] copy = new byte[length];
                    System.arraycopy(data, offset, copy, 0, length);
                    data = copy;
                    offset = 0;
                }
                // 'R' and 'C' mark the program's own raw and packed ARGB bitmaps
                if (data[offset] == 82 || data[offset] == 67) {
                    break;
                }
                // 137 is the first byte of the PNG signature. PNG data, and all data when noDecode
                // is set, goes to the platform decoder instead.
                if (!noDecode && data[offset] != (byte) 137) {
                    JpegDecoder decoder = new JpegDecoder();
                    // A scale of 255 decodes at full size, while the platform path treats 256 as
                    // unscaled.
                    if (scale == 255) {
                        if (decoder.decode(data, offset, length, 0, false) == 0 && decoder.width != 0 && decoder.height != 0) {
                            try {
                                image = Image.createRGBImage(decoder.pixels, decoder.width, decoder.height, false);
                            } catch (Exception ex) {
                                throw new Exception(new StringBuffer().append(ex.toString()).append(" jpeg.imageArray=")
                                        .append(decoder.pixels).append(" jpeg.width=").append(decoder.width).append(" jpeg.height=")
                                        .append(decoder.height).toString());
                            }
                        }
                    } else {
                        if (noScaledImages) {
                            return null;
                        }
                        int shift;
                        // For scale below 256 this picks the largest power-of-two reduction that
                        // still exceeds the target: scale 100 gives shift 1 (half size), 20 gives
                        // 3 and 200 gives 0. The result is then resized exactly.
                        for (shift = 3; 256 >> shift <= scale; shift--) {}
                        int size;
                        // the probe returns the width in the high and the height in the low 16 bits
                        if (((size = decoder.decode(data, offset, length, shift, true)) & ~0xffff) >> shift + 16 == 0 || (size & 0xffff) >> shift == 0) {
                            return null;
                        }
                        if (decoder.decode(data, offset, length, shift, false) == 0) {
                            // Rounds height * scale / 256 up: height 101 at scale 128 gives 50.5
                            // and so 51, while height 100 gives exactly 50.
                            int scaledHeight = (decoder.originalHeight * scale << 8) + 65535 >> 16;
                            int[] pixels = resample(decoder.pixels, decoder.width, decoder.height, scaledHeight, 1, false);
                            try {
                                // The width comes from the resized array because resample
                                // derives its own width from the aspect ratio.
                                image = Image.createRGBImage(pixels, pixels.length / scaledHeight, scaledHeight, true);
                            } catch (Exception ex) {
                                throw new Exception(new StringBuffer().append(ex.toString()).append(" ai=")
                                        .append(decoder.pixels).append(" ai.length / k1=").append(pixels.length / scaledHeight).append(" k1=")
                                        .append(scaledHeight).toString());
                            }
                        }
                    }
                } else {
                    try {
                        image = Image.createImage(data, offset, length);
                    } catch (Exception ex) {
                        throw new Exception(new StringBuffer().append(ex.toString()).append(" abyte0=")
                                .append(data.length).append(" abyte0[offset]=").append(data[offset]).append(" offset=")
                                .append(offset).append(" length=").append(length).toString());
                    }
                    if (scale != 256) {
                        if (noScale || noNativeScale || noScaledImages) {
                            return null;
                        }
                        try {
                            image = scaleImage(image, 0, (image.getHeight() * scale << 8) + 65535 >> 16, 1, data[offset] == (byte) 137);
                        } catch (Exception ex) {
                            throw new Exception(new StringBuffer().append(ex.toString()).append(" lImage=")
                                    .append(image).toString());
                        }
                    }
                }
                // A zero-height image counts as a failed decode.
                if (image != null && image.getHeight() == 0) {
                    image = null;
                }
                // At most two passes are made, and the second result is returned even when it is
                // null.
                if (image != null || attempt >= 2) {
                    return image;
                }
                // the decoding is tried a second time before giving up
                int previous;
                // Here attempt is 1, so previous is 0 and the argument is 0. Any nonzero previous
                // would give 3.
                BrowserCanvas.releaseMemoryTo((((previous = attempt - 1) | -previous) >>> 31) * 3);
                attempt++;
            }
            // Header layout: the marker byte, then width and height in one byte each, then the
            // pixels from offset + 3.
            byte width = data[offset + 1];
            byte height = data[offset + 2];
            int[] pixels = new int[width * height];
            int pos = offset + 3;
            // 'R' stores four bytes per pixel with alpha first, so a w by h bitmap takes 3 + 4*w*h
            // bytes.
            if (data[offset] == 82) {
                int index = 0;
                while (index < width * height) {
                    pixels[index] = ((data[pos] & 0xff) << 24) + ((data[pos + 1] & 0xff) << 16) + ((data[pos + 2] & 0xff) << 8)
                            + (data[pos + 3] & 0xff);
                    index++;
                    pos += 4;
                }
            } else {
                // compressed 4 bits per channel, each nibble is widened to 8 bits
                byte[] packed = new byte[width * height << 1];
                ProxyClient inflater;
                (inflater = new ProxyClient(packed)).setInput(data, offset + 3, length - 3);
                inflater.decodeStream(null, 0, packed.length);
                for (int i = 0; i < width * height << 1; i++) {
                    // Each nibble fills both halves of its byte, so 0x8 becomes 0x88. The first
                    // byte holds alpha and red, the second green and blue.
                    int alpha = (packed[i] & 0xf0) >>> 4 | packed[i] & 0xf0;
                    int red = (packed[i] & 0xf) << 4 | packed[i] & 0xf;
                    // i steps twice per pixel, so after this increment it is odd and i >> 1 is the
                    // pixel index.
                    i++;
                    pixels[i >> 1] = (alpha << 24) + (red << 16) + (((packed[i] & 0xf0) >>> 4 | packed[i] & 0xf0) << 8)
                            + ((packed[i] & 0xf) << 4 | packed[i] & 0xf);
                }
            }
            // A three-slot array receives pixels, width and height instead of an Image, in the
            // shape blendImage reads. This only happens for 'R' and 'C' data.
            if (rgbOut != null && rgbOut.length == 3) {
                rgbOut[0] = pixels;
                rgbOut[1] = new Integer(width);
                rgbOut[2] = new Integer(height);
                return null;
            }
            try {
                return Image.createRGBImage(pixels, width, height, true);
            } catch (Exception ex) {
                throw new Exception(new StringBuffer().append(ex.toString()).append(" i1aint=").append(pixels).append(" k=")
                        .append(width).append(" l=").append(height).toString());
            }
        } catch (Throwable ex) {
            return null;
        }
    }

    public static Image decodeImage(byte[] data, int offset, int length, int scale, Object[] rgbOut) {
        return createImage(data, offset, length, scale, rgbOut);
    }


    public static Vector loadRecords(boolean fromStore, String name, int resourceId) {
        Vector list = null;
        DataInputStream stream = null;
        int textField = 0;
        Vector records = null;
        load: {
            try {
                // Names "b1" and "b2" and resource 66 produce entries whose tenth slot holds a
                // path.
                int withPath = !"b1".equals(name) && !"b2".equals(name) && resourceId != 66 ? 0 : 1;
                int size;
                if (fromStore) {
                    if ((size = (records = readRecordEntries(name)).size()) == 0) {
                        break load;
                    }
                    // Only "h1" keeps slot 3 as text. For path lists this value is reset on each
                    // entry.
                    textField = !"h1".equals(name) && withPath == 0 ? 0 : 1;
                } else {
                    // A resource starts with an unsigned count byte, followed by all its entries
                    // back to back.
                    size = (stream = openResource(resourceId)).readUnsignedByte();
                }
                list = new Vector(size);
                int index = 0;
                while (index < size) {
                    if (fromStore) {
                        stream = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(index)));
                    }
                    if (fromStore) {
                        // Each stored record begins with one byte that is skipped.
                        stream.read();
                    }
                    // textField is raised only for the allocation, which gives path entries ten
                    // slots while they are still read in the flag form below.
                    if (withPath != 0) {
                        textField = 1;
                    }
                    Object[] entry;
                    (entry = new Object[textField + 9])[0] = stream.readUTF();
                    entry[1] = stream.readUTF();
                    if (withPath != 0) {
                        textField = 0;
                    }
                    short dataLength;
                    // A length of zero or less leaves slot 2 null.
                    if ((dataLength = stream.readShort()) > 0) {
                        byte[] bytes = new byte[dataLength];
                        stream.readFully(bytes);
                        entry[2] = bytes;
                    }
                    if (textField != 0) {
                        entry[3] = stream.readUTF();
                    } else {
                        byte flags = stream.readByte();
                        entry[3] = new Integer(flags);
                        byte[] first = new byte[16];
                        byte[] second = new byte[16];
                        for (int i = 0; i < 16; i++) {
                            // The second block stays all 0xFF bytes unless a count above 1
                            // supplies it.
                            second[i] = -1;
                        }
                        // With flag 8 the entry carries slots 5 and 6 and one or two 16-byte
                        // blocks. Without it they default to 97 and 0 and the first block is
                        // random.
                        if ((flags & 8) != 0) {
                            byte count = stream.readByte();
                            entry[5] = new Integer(stream.readByte());
                            entry[6] = new Integer(stream.readByte());
                            stream.readFully(first);
                            if (count > 1) {
                                stream.readFully(second);
                            }
                        } else {
                            entry[5] = new Integer(97);
                            entry[6] = new Integer(0);
                            for (int i = 0; i < 16; i++) {
                                first[i] = (byte) random.nextInt();
                            }
                        }
                        entry[4] = new Integer(2);
                        entry[7] = first;
                        entry[8] = second;
                        // "b1" and resource 66 get the fixed path "/", while "b2" reads its path
                        // from the record.
                        if (withPath != 0 && !"b2".equals(name)) {
                            entry[9] = "/";
                        } else if (withPath != 0) {
                            entry[9] = stream.readUTF();
                        }
                    }
                    // A second field of "o:X" is replaced by text 181, and an entry whose first
                    // field is "o:u" is dropped.
                    if ("o:X".equals(entry[1])) {
                        entry[1] = getResourceString(181);
                    } else if ("o:u".equals(entry[0])) {
                        index++;
                        continue;
                    }
                    list.addElement(entry);
                    index++;
                }
            } catch (Throwable ex) {
                closeQuietly(stream);
                return list;
            }
            closeQuietly(stream);
            return list;
        }
        closeQuietly(stream);
        return null;
    }


    public static String afterColon(String value) {
        // With no colon, indexOf gives -1 and the whole string is returned.
        return value.substring(value.indexOf(58) + 1);
    }

    public static String stripPrefix(String value) {
        return afterColon(value);
    }


    public final void close() {
        closeConnection(false, false);
    }


    private void processWord(byte[] data, int offset) {
        words[blockOffset++] = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
        if (blockOffset == 16) {
            processBlock();
        }
    }


    private void digestTo(byte[] out) {
        // byteCount counts bytes here, and shifting it by 3 gives the bit length that the padding
        // records.
        int bitLength = byteCount << 3;
        // -128 is the 0x80 byte that starts the padding. Zero bytes follow until the word is
        // complete.
        updateByte(-128);
        while (wordOffset != 0) {
            updateByte(0);
        }
        // With more than 14 words used there is no room for the 64-bit length, so an extra block
        // is processed first.
        if (blockOffset > 14) {
            processBlock();
        }
        // Only the low 32 bits of the length are stored. Word 14 is still 0 from the clearing in
        // processBlock.
        words[15] = bitLength;
        processBlock();
        writeInt(hash0, out, 0);
        writeInt(hash1, out, 4);
        writeInt(hash2, out, 8);
        writeInt(hash3, out, 12);
        writeInt(hash4, out, 16);
        writeInt(hash5, out, 20);
        writeInt(hash6, out, 24);
        writeInt(hash7, out, 28);
        // State is reset so the same instance can hash a new message.
        reset();
    }


    public final boolean hasMore() {
        return bufferLimit() != wordOffset;
    }


    // SHA-256 compression of the 16 buffered words
    private void processBlock() {
        for (int t = 16; t <= 63; t++) {
            int w2;
            int w15;
            // Extends the schedule to 64 words from words t-2, t-7, t-15 and t-16.
            words[t] = (((w2 = words[t - 2]) >>> 17 | w2 << 15) ^ (w2 >>> 19 | w2 << 13) ^ w2 >>> 10) + words[t - 7]
                    + (((w15 = words[t - 15]) >>> 7 | w15 << 25) ^ (w15 >>> 18 | w15 << 14) ^ w15 >>> 3) + words[t - 16];
        }
        int a = this.hash0;
        int b = this.hash1;
        int c = this.hash2;
        int d = this.hash3;
        int e = this.hash4;
        int f = this.hash5;
        int g = this.hash6;
        int h = this.hash7;
        int t = 0;
        // Eight unrolled rounds per pass make 64 rounds. The working variables rotate by renaming
        // instead of being moved each round.
        for (int round = 0; round < 8; round++) {
            int temp1 = h + (chooseSum(e, f, g) + roundConstants[t] + words[t++]);
            int e1 = d + temp1;
            int a1 = temp1 + majoritySum(a, b, c);
            int temp2 = g + (chooseSum(e1, e, f) + roundConstants[t] + words[t++]);
            int e2 = c + temp2;
            int a2 = temp2 + majoritySum(a1, a, b);
            int temp3 = f + (chooseSum(e2, e1, e) + roundConstants[t] + words[t++]);
            int e3 = b + temp3;
            int a3 = temp3 + majoritySum(a2, a1, a);
            int temp4 = e + (chooseSum(e3, e2, e1) + roundConstants[t] + words[t++]);
            int e4 = a + temp4;
            int a4 = temp4 + majoritySum(a3, a2, a1);
            int temp5 = e1 + (chooseSum(e4, e3, e2) + roundConstants[t] + words[t++]);
            h = a1 + temp5;
            d = temp5 + majoritySum(a4, a3, a2);
            int temp6 = e2 + (chooseSum(h, e4, e3) + roundConstants[t] + words[t++]);
            g = a2 + temp6;
            c = temp6 + majoritySum(d, a4, a3);
            int temp7 = e3 + (chooseSum(g, h, e4) + roundConstants[t] + words[t++]);
            f = a3 + temp7;
            b = temp7 + majoritySum(c, d, a4);
            int temp8 = e4 + (chooseSum(f, g, h) + roundConstants[t] + words[t++]);
            e = a4 + temp8;
            a = temp8 + majoritySum(b, c, d);
        }
        this.hash0 += a;
        this.hash1 += b;
        this.hash2 += c;
        this.hash3 += d;
        this.hash4 += e;
        this.hash5 += f;
        this.hash6 += g;
        this.hash7 += h;
        blockOffset = 0;
        // Clearing keeps the padding words, and the high length word, zero in later blocks.
        for (int i = 0; i < 16; i++) {
            words[i] = 0;
        }
    }


    private static String getSavedString(int index) {
        if (savedStrings[index] != null) {
            return savedStrings[index];
        }
        return "";
    }


    public static Image blendImage(Object[] rgbData, int[] background, int offset) {
        if (rgbData != null && rgbData.length == 3) {
            int width = (Integer) rgbData[1];
            int height = (Integer) rgbData[2];
            int[] source = (int[]) rgbData[0];
            int[] result = new int[width * height];
            for (int y = 0; y < height; y++) {
                // The background holds one colour per row, aligned with the bottom of the image:
                // with 100 rows, height 20 and offset 0, image row 0 uses row 79 and row 19 uses
                // row 98.
                int row = clamp(y + offset + background.length - height - 1, 0, background.length - 1);
                int x = 0;
                while (x < width) {
                    int index = y * width + x;
                    // weight runs from 1 to 256, so full alpha keeps the source colour exactly.
                    int weight = (source[index] >>> 24) + 1;
                    int mask = 16711680;
                    if (weight > 4) {
                        for (int i = 0; i < 3; i++) {
                            // The red product can reach bit 31, hence the unsigned shift. The mask
                            // moves through red, green and blue.
                            result[index] |= weight * (source[index] & mask) + (256 - weight) * (background[row] & mask) >>> 8 & mask;
                            mask >>= 8;
                        }
                        x++;
                        continue;
                    }
                    if (weight > 252) {
                        result[index] = source[index];
                        x++;
                        continue;
                    }
                    // Pixels with alpha 3 or less show only the background colour.
                    result[index] = background[row];
                    x++;
                }
            }
            // Alpha is dropped, so the result is opaque.
            return Image.createRGBImage(result, width, height, false);
        }
        return null;
    }


    public static void notifyMonitor(Object monitor) {
        try {
            synchronized (monitor) {
                monitor.notifyAll();
            }
        } catch (Exception ex) {}
    }


    public static void loadBitmapFonts() {
        try {
            if (!noBitmapFonts) {
                if (secondaryFont == null) {
                    secondaryFont = new ProxyClient(false);
                }
                if (primaryFont == null) {
                    primaryFont = new ProxyClient(true);
                }
            }
        } catch (Throwable ex) {
            System.gc();
            noBitmapFonts = true;
            metricsSignature = null;
        }
    }


    public static int[] resample(int[] pixels, int width, int height, int newHeight, int mode, boolean alpha) {
        // Width follows the aspect ratio and is at least 1. Both height and newHeight must be
        // positive.
        int newWidth = Math.max(1, width * newHeight / height);
        // Source distance per output pixel in 8.8 fixed point, used on both axes: 100 rows down to
        // 50 gives 512, two source pixels per step.
        int step = (height << 8) / newHeight;
        int[] result = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++) {
            int srcY = Math.min(y * step >> 8, height);
            int fracY = y * step - (srcY << 8);
            for (int x = 0; x < newWidth; x++) {
                int srcX = Math.min(x * step >> 8, width);
                int index = newWidth * y + x;
                if (mode == 1) {
                    // bilinear interpolation of the four neighbouring pixels
                    int fracX = x * step - (srcX << 8);
                    int nextX = Math.min(srcX + 1, width - 1);
                    int nextY = Math.min(srcY + 1, height - 1);
                    int topLeft = pixels[width * srcY + srcX];
                    int topRight = pixels[width * srcY + nextX];
                    int bottomLeft = pixels[width * nextY + srcX];
                    int bottomRight = pixels[width * nextY + nextX];
                    result[index] = 0;
                    int shift;
                    if (alpha) {
                        shift = 24;
                    } else {
                        // Without alpha the top channel is skipped and set to 0xFF below.
                        shift = 16;
                    }
                    for (; shift >= 0; shift -= 8) {
                        // The weights use 255, and the sum is divided by 255 * 255 = 65025.
                        result[index] += (channel(topLeft, shift) * (255 - fracX) * (255 - fracY) + channel(topRight, shift) * fracX * (255 - fracY)
                                + channel(bottomLeft, shift) * (255 - fracX) * fracY + channel(bottomRight, shift) * fracX * fracY) / 65025 << shift;
                    }
                } else {
                    result[index] = pixels[width * srcY + srcX];
                }
                if (!alpha) {
                    result[index] |= 0xff000000;
                }
            }
        }
        return result;
    }


    private static ProxyClient bitmapFont(int id) {
        if (useAlternate(id)) {
            return primaryFont;
        }
        return secondaryFont;
    }


    public static Object[] getRecordAt(Vector vector, int index) {
        if (vector != null && index < vector.size()) {
            return (Object[]) vector.elementAt(index);
        }
        return null;
    }


    public static void writeMedium(DataOutputStream stream, int value) throws IOException {
        // Writes a 24-bit big-endian value, so 0x123456 goes out as 12 34 56.
        stream.writeShort(value >> 8);
        stream.write(value);
    }


    public static String format(int id, String argument) {
        return replaceFirst(getResourceString(id), "%s", argument);
    }


    public static int currentLevel() {
        // Any nonzero override yields 0, not the override value.
        if (levelOverride == 0) {
            return defaultLevel;
        }
        return 0;
    }


    public static int parseNumber(String value) {
        try {
            String number;
            int colon;
            // Takes the text between the first and second colon, so "a:12:b" gives 12. Text that
            // is not a number gives -1.
            if ((colon = (number = afterColon(value)).indexOf(58)) != -1) {
                number = number.substring(0, colon);
            }
            return Integer.parseInt(number);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }


    // reduces the dividend in place modulo the divisor, both big-endian 32-bit words
    private static void reduce(int[] dividend, int[] divisor) {
        int start = dividend.length - significantLength(0, dividend);
        int divisorStart = divisor.length - significantLength(0, divisor);
        int wordShift = dividend.length - start - (divisor.length - divisorStart);
        int[] shifted = new int[divisor.length - divisorStart + wordShift];
        // Trial shifts run from the full word distance in bits down to 0. At each shift the
        // shifted divisor is subtracted for as long as it fits, so only the remainder is kept and
        // no quotient is formed.
        int bit = wordShift << 5;
        while (bit >= 0) {
            int position = bit;
            int words = position >>> 5;
            int bits = position & 0x1f;
            int divisorLength = divisor.length - divisorStart;
            if (bits == 0) {
                System.arraycopy(divisor, divisorStart, shifted, shifted.length - divisorLength - words, divisorLength);
            } else {
                int rest = 32 - bits;
                int carry;
                // Bits pushed out of the top divisor word need one extra leading word, so the
                // shifted copy starts one word earlier.
                if ((carry = divisor[divisorStart] >>> rest) != 0) {
                    words++;
                }
                int out = shifted.length - divisorLength - words;
                if (carry != 0) {
                    shifted[out++] = carry;
                }
                int previous = divisor[divisorStart];
                for (int k = divisorStart + 1; k < divisor.length; k++) {
                    int current = divisor[k];
                    shifted[out++] = previous << bits | current >>> rest;
                    previous = current;
                }
                shifted[out] = divisor[divisorLength + divisorStart - 1] << bits;
            }
            // Comparison and subtraction start at this index, so words left in front from a larger
            // shift are ignored.
            int shiftedFirst = shifted.length - divisorLength - words;
            while (true) {
                int shiftedFrom = shiftedFirst;
                int top = dividend.length - significantLength(start, dividend);
                int shiftedTop = shifted.length - significantLength(shiftedFrom, shifted);
                // A shorter significant length means the shifted divisor is now larger than the
                // dividend, so the next smaller shift is tried.
                if (dividend.length - top != shifted.length - shiftedTop) {
                    if (dividend.length - top - (shifted.length - shiftedTop) < 0) {
                        bit--;
                        break;
                    }
                } else {
                    for (; top < dividend.length - 1 && dividend[top] == shifted[shiftedTop]; top++, shiftedTop++) {}
                    // The two words are compared as unsigned values: the 64-bit difference shifted
                    // right by 63 is -1 exactly when the dividend word is the smaller one.
                    if ((int) ((dividend[top] & 0xffffffffL) - (shifted[shiftedTop] & 0xffffffffL) >> 63) < 0) {
                        bit--;
                        break;
                    }
                }
                int lowest = shiftedFirst;
                int limit = start;
                int target = dividend.length - 1;
                int source = shifted.length - 1;
                int borrow = 0;
                long diff;
                do {
                    diff = (dividend[target] & 0xffffffffL) - (shifted[source--] & 0xffffffffL) + borrow;
                    dividend[target--] = (int) diff;
                    borrow = (int) (diff >> 63);
                } while (source >= lowest);
                // The borrow keeps running into higher dividend words after the divisor's words
                // are used up.
                while (target >= limit && diff < 0L) {
                    diff = (dividend[target] & 0xffffffffL) + borrow;
                    dividend[target--] = (int) diff;
                }
            }
        }
    }


    public static void waitMonitor(Object monitor, int timeout) {
        try {
            synchronized (monitor) {
                monitor.wait(timeout);
            }
        } catch (Exception ex) {}
    }


    // product = left * right, big-endian 32-bit words
    private static int[] multiply(int[] product, int[] left, int[] right) {
        // The product array needs left.length + right.length words and must start zeroed, because
        // the inner loop adds onto the words already there.
        for (int i = right.length - 1; i >= 0; i--) {
            long factor = right[i] & 0xffffffffL;
            long carry = 0L;
            for (int j = left.length - 1; j >= 0; j--) {
                // Every sum fits in 64 bits: (2^32-1)^2 plus two values below 2^32 is at most
                // 2^64-1.
                long sum = carry + (factor * (left[j] & 0xffffffffL) + (product[i + j + 1] & 0xffffffffL));
                product[i + j + 1] = (int) sum;
                carry = sum >>> 32;
            }
            product[i] = (int) carry;
        }
        return product;
    }


    private static int addPaddedRecord(RecordStore store, byte[] data) throws RecordStoreException {
        // Short records are padded with zero bytes to minRecordSize, so readers see trailing
        // zeros.
        if (data.length < minRecordSize) {
            byte[] padded = new byte[minRecordSize];
            System.arraycopy(data, 0, padded, 0, data.length);
            data = padded;
        }
        return store.addRecord(data, 0, data.length);
    }


    public static String readSystemProperty(String key) {
        String property;
        if ((property = System.getProperty(key)) != null) {
            byte[] bytes = property.getBytes();
            // Only a property that exists is fed to the entropy pool, as its platform-default
            // bytes.
            entropyPool.update(bytes, 0, bytes.length);
        }
        return property;
    }


    private static char[][] charRows(String value) {
        return parseRows(value, (char[][]) null);
    }


  /** Returns the URL-decoded value of a query parameter, "" for a bare key, or null if absent. */
  public static String getQueryParam(String query, String name){
    if (query != null && name != null) {
      String padded;
      if ((padded = new StringBuffer().append('&').append(query).append('&').toString())
          .indexOf(new StringBuffer().append('&').append(name).append('&').toString()) >= 0) {
        return "";
      }
      int keyPos;
      if ((keyPos = padded.indexOf(new StringBuffer().append('&').append(name).append('=').toString())) >= 0) {
        int valueStart = keyPos + (name.length() + 2);
        String value = padded.substring(valueStart, padded.indexOf('&', valueStart));
        StringBuffer buffer;
        (buffer = new StringBuffer()).ensureCapacity(value.length());
        int percentPos;
        for (; (percentPos = value.indexOf('%')) >= 0; value = value.substring(percentPos + 3, value.length())) {
          buffer.append(value.substring(0, percentPos))
              .append((char) Integer.parseInt(value.substring(percentPos + 1, percentPos + 3), 16));
        }
        return buffer.append(value).toString();
      }
    }
    return null;
  }


  public static String formatSize(long byteCount){
    StringBuffer buffer = new StringBuffer();
    if (byteCount < 1024L) {
      return appendSize(buffer, byteCount, 0L, 225);
    }
    long inBytes = byteCount;
    byteCount >>= 10;
    if (byteCount < 1024L) {
      return appendSize(buffer, byteCount, inBytes, 226);
    }
    long inKilobytes = byteCount;
    byteCount >>= 10;
    if (byteCount < 1024L) {
      return appendSize(buffer, byteCount, inKilobytes, 227);
    }
    return appendSize(buffer, byteCount >> 10, byteCount, 228);
  }


  private static String appendSize(StringBuffer buffer, long intPart, long smallerUnits, int unitId){
    smallerUnits %= 1024L;
    smallerUnits /= 10L;
    buffer.append(intPart);
    buffer.append(',');
    if (smallerUnits < 10L) buffer.append('0');
    buffer.append(smallerUnits);
    buffer.append(getResourceString(unitId));
    return buffer.toString();
  }


  public static String truncate(int font, String text, int maxWidth, String suffix){
    String ellipsis = suffix != null ? suffix : "...";
    String result = text.substring(0, Math.min(text.length(), 4096));
    if (measureString(font, result) > maxWidth) {
      int room = maxWidth - measureString(font, ellipsis);
      char[] textChars = result.toCharArray();
      int fitLength = fitChars(font, textChars, textChars.length, room);
      result = new StringBuffer().append(result.substring(0, fitLength)).append(ellipsis).toString();
    }
    return result;
  }


  public static byte[] randomBytes(){
    byte[] buf = new byte[16];
    for (int i = 0; i < 16; i++) {
      buf[i] = (byte) (random.nextInt());
    }
    return buf;
  }


  /** Computes base^3 modulo the given modulus on big-endian int arrays. */
  private static int[] cubeMod(int[] base, int[] modulus){
    int[] result = new int[modulus.length];
    int[] product;
    multiply(product = new int[modulus.length << 1], base, base);
    reduce(product, modulus);
    System.arraycopy(product, product.length - result.length, result, 0, result.length);
    for (int i = 0; i < product.length; i++) {
      product[i] = 0;
    }
    multiply(product, result, base);
    reduce(product, modulus);
    System.arraycopy(product, product.length - result.length, result, 0, result.length);
    return result;
  }


  public static int getIntAt(Object[] items, int index){
    if (index < items.length) {
      return (Integer) items[index];
    }
    return 0;
  }

  public static int intAt(Object[] items, int index){
    return getIntAt(items, index);
  }


  public static String charTag(int code){
    return new StringBuffer().append("o:").append((char)code).toString();
  }

  public static String getText(int code){
    return charTag(code);
  }

  public static String internalUrl(int code){
    return charTag(code);
  }


  public static boolean classExists(String name){
    try {
      Class.forName(name);
      return true;
    } catch(Throwable t) {
      return false;
    }
  }


  public static void chainBlocks(Vector items){
    if (items.size() > 0) {
      byte[] prev = new byte[16];
      for (int i = 0; i < items.size(); i++) {
        if (getIntAt((Object[])items.elementAt(i), 5) == 82) continue;
        if (!equalBytes(prev, (byte[])((Object[])items.elementAt(i))[8])) {
          ((Object[])items.elementAt(i))[8] = prev;
        }
        prev = (byte[])((Object[])items.elementAt(i))[7];
      }
    }
  }


  /** Length of the string in modified UTF-8 bytes. */
  private static int utf8Length(String text){
    int length = 0;
    int i = 0;
    while (i < text.length()) {
      char ch;
      if ((ch = text.charAt(i)) >= '\u0001' && ch <= '\u007f') {
        length++;
        i++;
        continue;
      }
      if (ch > '\u07ff') {
        length += 3;
        i++;
        continue;
      }
      length += 2;
      i++;
    }
    return length;
  }


  /** Opens a stream positioned at the given entry; bit 0x40 selects the external resource. */
  public static DataInputStream openResource(int index) throws IOException{
    DataInputStream stream;
    if ((index & 0x40) == 0) {
      loadPayload();
      stream = new DataInputStream(new ByteArrayInputStream(cachedBytes));
    } else {
      stream = new DataInputStream(openResource((index & 0x40) != 0 ? "/v" : "/t"));
    }
    seekEntry(index, stream);
    return stream;
  }

  public static DataInputStream openStream(int index) throws IOException{
    return openResource(index);
  }


  public static synchronized byte[] readResource(int index){
    DataInputStream stream = null;
    byte[] data = null;
    try {
      if ((index & 0x40) == 0) {
        loadPayload();
        int tablePos = 4 * (index & 0x3f);
        int start = readInt32(cachedBytes, tablePos);
        int length;
        byte[] entry = new byte[length = readInt32(cachedBytes, tablePos + 4) + 4 - start];
        System.arraycopy(cachedBytes, tablePos + start + 8, entry, 0, length);
        data = entry;
      } else {
        stream = new DataInputStream(openResource((index & 0x40) != 0 ? "/v" : "/t"));
        int length;
        byte[] entry = new byte[length = seekEntry(index, stream)];
        stream.readFully(entry, 0, length);
        data = entry;
      }
    } catch (Exception ex) {
      return data;
    } finally {
      closeQuietly(stream);
    }
    return data;
  }


  private static byte[] toBytes(int[] values){
    byte[] bytes;
    int i = (bytes = new byte[values.length << 2]).length;
    while (--i >= 0) {
      bytes[i] = (byte) (values[i >> 2] >> 8 * (3 - i % 4));
    }
    return bytes;
  }


  private static int[] bytesToInts(byte[] bytes, int start, int count){
    int[] values;
    int i = (values = new int[count >> 2]).length;
    while (--i >= 0) {
      values[i] = bytes[start + (i << 2)] << 24 | (bytes[start + (i << 2) + 1] & 0xff) << 16
          | (bytes[start + (i << 2) + 2] & 0xff) << 8 | bytes[start + (i << 2) + 3] & 0xff;
    }
    return values;
  }


  public static Calendar getCalendar(boolean addHalfHour, boolean addZoneOffset){
    Calendar cal = Calendar.getInstance(TimeZone.getDefault());
    cal.setTime(new Date(currentTimeWithOffset(addHalfHour, addZoneOffset)));
    return cal;
  }


  public static void loadDefaults(){
    DataInputStream stream = null;
    try {
      clientId = (stream = openResource(64)).readUTF();
      clientName = stream.readUTF();
      appTitle = stream.readUTF();
      Branding.vendor = stream.readUTF();
      Branding.product = stream.readUTF();
      brand = stream.readUTF();
      hostName = stream.readUTF();
      alertOn = stream.readBoolean();
      level = stream.readInt();
      stream.readBoolean();
      showStatus = stream.readBoolean();
      stream.readBoolean();
      compressed = stream.readBoolean();
      fullscreen = stream.readBoolean();
    } catch (Exception ex) {
      return;
    } finally {
      closeQuietly(stream);
    }
  }


  /** Reads the entry's offset table and skips to its data; returns the entry length. */
  private static int seekEntry(int index, DataInputStream stream) throws IOException{
    skipFully(stream, 4 * (index & 0x3f));
    int start = stream.readInt();
    int length = stream.readInt() + 4 - start;
    skipFully(stream, start);
    return length;
  }


  public static int readInt32(byte[] data, int pos){
    return (data[pos] << 24) + ((data[pos + 1] & 0xff) << 16) + ((data[pos + 2] & 0xff) << 8) + (data[pos + 3] & 0xff);
  }


  public static int readInt24(byte[] data, int pos){
    return ((data[pos] & 0xff) << 16) + ((data[pos + 1] & 0xff) << 8) + (data[pos + 2] & 0xff);
  }


  public static int readUInt16(byte[] data, int pos){
    return ((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff);
  }


  public static String readUtfAt(byte[] data, int pos){
    try {
      int length;
      char[] chars = new char[length = readUInt16(data, pos)];
      int count = decodeUtf8(data, pos + 2, length, chars);
      return new String(chars, 0, count);
    } catch (Throwable t) {
      return null;
    }
  }


  public static Object[] reverseArray(Object[] items){
    Object[] result = new Object[items.length];
    for (int i = items.length - 1; i >= 0; i--) {
      result[items.length - 1 - i] = items[i];
    }
    return result;
  }


  public static synchronized void loadSettings(){
    try {
      byte[] record;
      if ((record = (byte[]) readRecordEntries("s").firstElement()) != null) {
        ByteArrayInputStream bytes = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bytes);
        int version = dis.readUnsignedByte();
        settingsOutdated |= version < 9;
        if (version < 9) {
          skipFully(dis, 5L);
          dis.readUTF();
          skipFully(dis, 6L);
          String key;
          if ((key = dis.readUTF()).length() == 64) {
            savedStrings[1] = key;
          }
          skipInts(dis, Integer.MAX_VALUE);
          return;
        }
        if (version != 9) {
          skipInts(dis, Integer.MAX_VALUE);
          return;
        }
        String key;
        if ((key = dis.readUTF()).length() >= 64) {
          setSavedString(1, key, false);
        }
        String savedUrl = dis.readUTF();
        int index = serverUrls.length;
        // exact match wins, otherwise fall back to a server with the same scheme
        while (index-- > 0) {
          if (savedUrl.equals(serverUrls[index])) {
            activeServerIndex = index;
            break;
          }
          if (serverUrls[index].substring(0, serverUrls[index].indexOf(':')).equals(savedUrl.substring(0, savedUrl.indexOf(':')))) {
            activeServerIndex = index;
          }
        }
        extendedProtocol = dis.readByte() >= 2;
        clientFlags = dis.readBoolean() ? 160 : 0;
        skipFully(dis, 14L);
        int settingsVersion = dis.readUnsignedByte();
        settingsOutdated |= settingsVersion < 57;
        if (settingsVersion != 57) {
          skipInts(dis, Integer.MAX_VALUE);
          return;
        }
        alertOn = dis.readBoolean();
        level = dis.readInt();
        showStatus = dis.readBoolean();
        enableScript = dis.readBoolean();
        enableImages = dis.readBoolean();
        compressed = dis.readBoolean();
        zoneOffsetHours = dis.readInt();
        zoneOffsetMinutes = dis.readInt();
        savedVersion = dis.readInt();
        if (savedVersion < currentVersion) {
          versionChanged = true;
        }
        selectedIndex = dis.readInt();
        trafficBytes = dis.readLong();
        startTime = dis.readLong();
        adText = dis.readUTF();
        errorCount = dis.readInt();
        errorCount = 0;
        lastIndex = dis.readInt();
        groupIndex = dis.readInt();
        dis.readBoolean();
        columnCount = dis.readByte();
        String profile;
        if ((profile = dis.readUTF()) != null) {
          profileName = profile;
        }
        accepting = dis.readBoolean();
        connectionType = dis.readByte();
        serverIndex = dis.readByte();
        connectedOk = dis.readBoolean();
        if (serverIndex + 1 >= serverUrls.length) {
          serverIndex = -1;
        }
        skipInts(dis, 8);
        sessionBytes = dis.readLong();
        dis.readFully(sessionKey);
        dis.readFully(clientToken = new byte[dis.readUnsignedByte()]);
        int keyBytes;
        if ((keyBytes = dis.readUnsignedShort() << 2) > 0) {
          byte[] buf;
          dis.readFully(buf = new byte[keyBytes]);
          primaryKeys = bytesToInts(buf, 0, keyBytes);
        }
        int cursorBytes;
        if ((cursorBytes = dis.readUnsignedShort() << 2) > 0) {
          byte[] buf;
          dis.readFully(buf = new byte[cursorBytes]);
          cursorTable = bytesToInts(buf, 0, cursorBytes);
        }
        mobileView = dis.readBoolean();
        fullScreen = dis.readBoolean();
        active = dis.readBoolean();
        historyEnabled = dis.readBoolean();
        keyboardEnabled = dis.readBoolean();
        landscape = dis.readBoolean();
        BrowserCanvas.syncToken = dis.readUTF();
        BrowserCanvas.syncRevision = dis.readInt();
        BrowserCanvas.syncedRevision = dis.readInt();
        BrowserCanvas.showFooter = dis.readBoolean();
        BrowserCanvas.signedIn = dis.readBoolean();
        BrowserCanvas.accountUser = dis.readUTF();
        BrowserCanvas.accountKey = dis.readUTF();
        BrowserCanvas.syncParts = dis.readUnsignedByte();
        dis.readBoolean();
        dis.readBoolean();
        byte engineCount = dis.readByte();
        for (int i = 0; i < engineCount; i++) {
          BrowserCanvas.recentUrls.addElement(dis.readUTF());
        }
        dis.readBoolean();
        dis.readBoolean();
        dis.readBoolean();
        autoScroll = dis.readBoolean();
        httpRetry = dis.readBoolean();
        gap = dis.readInt();
        saveFolder = dis.readUTF();
        dis.readBoolean();
        byte entryCount = dis.readByte();
        for (int i = 0; i < entryCount; i++) {
          Object[] entry;
          (entry = new Object[3])[0] = dis.readUTF();
          entry[1] = dis.readUTF();
          byte[] data = new byte[dis.readShort()];
          dis.readFully(data);
          entry[2] = data;
          savedPages.addElement(entry);
        }
        dis.readBoolean();
        compactMode = dis.readBoolean();
        restoreSession = dis.readBoolean();
        rememberPages = dis.readBoolean();
        usageCount = dis.readInt();
        usageLimit = dis.readInt();
        cacheTime = dis.readLong();
        pathSeparator = dis.readUTF();
        return;
      }
      return;
    } catch (Throwable t) {
      clearBuffers();
      return;
    }
  }


  // Forgets the session with the server and its keys: the next request starts a new one
  public static void startNewSession() {
    if (keptConnection != null) {
      keptConnection.closeAndReset();
      keptConnection = null;
    }
    clearBuffers();
    resetSession(false);
    settingsOutdated = true;
  }


  public static void loadTransferSettings() {
    try {
      byte[] data;

      // An empty entry list throws here and is caught below, so the defaults are kept.
      if ((data = ((byte[]) readRecordEntries("t").firstElement())) != null) {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));

        // The leading 't' tags the record. The reads below must stay in the same order as the
        // writer's fields.
        if (input.readUnsignedByte() == 't') {
          allowRetry              = input.readBoolean();
          featureB      = input.readBoolean();
          allowRedirect           = input.readBoolean();
          acceptGzip              = input.readBoolean();
          offerSmartInput      = input.readBoolean();
          bufferSize              = input.readInt();
          bufferSize2             = input.readInt();
        }
      }
    } catch (Throwable t) {
      // Missing or unreadable settings leave the defaults in place
    }
  }


  // Builds a canonical Huffman lookup tree from the code lengths in lengths[0..count)
  private static void buildHuffmanTable(byte[] lengths, int count, short[] tree) {
    for (int i = 0; i < tree.length; ++i) {
      tree[i] = 0;
    }
    // Slots 0 and 1 are the root pair. Each new internal node takes the next pair, with bit 0 at
    // node and bit 1 at node + 1.
    short nextNode = 2;
    int code = 0;
    // Codes are handed out by increasing length and, within a length, by symbol order. Shifting
    // after each length keeps shorter codes from prefixing longer ones.
    for (int bits = 1; bits <= 16; ++bits) {
      for (short symbol = 0; symbol < count; ++symbol) {
        if (lengths[symbol] == bits) {
          int node = 0;
          int bit = bits - 1;
          while (bit >= 0) {
            if ((code & 1 << bit) != 0) {
              node++;
            }
            // On the last bit, node is the slot that takes the leaf, so no child pair is made.
            if (bit == 0) {
              break;
            }
            if (tree[node] == 0) {
              tree[node] = nextNode;
              node = nextNode;
              nextNode += 2;
              --bit;
              continue;
            }
            node = tree[node];
            --bit;
          }
          // The top bit marks a leaf, so symbols and node indexes must both stay below 0x8000.
          tree[node] = (short) (symbol | 0x8000);
          ++code;
        }
      }

      code <<= 1;
    }

  }


  public static String stripNumberPrefix(String url) {
    int i;
    // Applies only when the value starts with a digit. Everything up to and including the first
    // '/' is dropped, so "3/page" becomes "page".
    if (url != null && (i = url.indexOf('/')) != -1 && Character.isDigit(url.charAt(0))) {
      return url.substring(i + 1);
    }
    return url;
  }


  private static void skipInts(DataInputStream input, int count) throws IOException {
    while (count-- > 0) {
      pushValue(input.readInt());
    }

  }


  public static void recordTimeStamp() {
    // Only the low 32 bits of the time are kept.
    pushValue((int) System.currentTimeMillis());
  }


  private static void moveElement(Vector list, int first, int second) {
    if (list != null) {
      Object firstItem = list.elementAt(first);
      Object secondItem = list.elementAt(second);
      list.setElementAt(firstItem, second);
      list.setElementAt(secondItem, first);
      saveList(list, true);
    }

  }


  public static int parseOptionKey(String key) {
    if (key != null && key.length() > 2 && key.startsWith("o:")) {
      // Reads an unsigned short from the two characters after "o:"; a '&'
      // in the second position means only the low byte is present.
      int ret = key.charAt(2);
      if (key.length() > 3 && key.charAt(3) != '&') {
        ret |= ((key.charAt(3) << 8) & 0xFF00);
      }
      return ret;
    }
    return -1;
  }

  public static int commandId(String key) {
    return parseOptionKey(key);
  }


  public static int subCommandId(String url) {
    try {
      return parseOptionKey(url.substring(url.indexOf("o:")));
    } catch (Exception e) {
      return -1;
    }
  }


  public static String buildActionUrl(int type, int key, boolean getDescription) {
    String actionUrl = null, description = null;

    // Remap navigation key codes onto digit keys
    if (opaque) {
      if (key == 'z' || key == 'y') {
        key = '#';
      }
      if (key == 's') {
        key = '*';
      }
      switch (key) {
        case Canvas.UP:
          key = '2';
          break;
        case Canvas.LEFT:
          key = '4';
          break;
        case Canvas.RIGHT:
          key = '6';
          break;
        case Canvas.DOWN:
          key = '8';
          break;
        case Canvas.FIRE:
          key = '5';
          break;
        case Canvas.GAME_A:
          key = '1';
          break;
        case Canvas.GAME_B:
          key = '3';
          break;
        case Canvas.GAME_C:
          key = '7';
          break;
        case Canvas.GAME_D:
          key = '9';
          break;
        case Canvas.KEY_NUM0:
          key = '0';
          break;
        default:
          break;
      }
    }

    if (type == '*') {
      if (key == '0') {
        actionUrl = "feed:start//" + System.currentTimeMillis();
        description = getResourceString(34);
      }
      if (key == '*') {
        actionUrl = charTag(120);
        description = getResourceString(51);
      } else if (key == '#') {
        if (dirtyRegion) {
          return null;
        }
        actionUrl = charTag(39);
        description = getResourceString(170);
      } else if (key >= '1' && key <= '9') {
        Object[] record;

        // Keys '1' to '9' select bookmark entries 0 to 8.
        if ((record = getRecordAt(speedDials, key - '1')) != null) {
          if (!isBlank(record)) {
            actionUrl = "ext:" + record[0];
    
            String url = (String) record[1];
            url = (url != null && url.length() != 0) ? url : actionUrl;
    
            if (url.startsWith("http://")) {
              url = url.substring(7);
            } else if (url.startsWith("https://")) {
              url = url.substring(8);
            }
    
            if (url.startsWith("www.")) {
              url = url.substring(4);
            }
            description = url;
          }
        }
      }
    } else if (type == '#') {
      String prefix = "";
      int optionCode;
      int resource;

      switch (key) {
        case '#': {
          optionCode = 82;
          resource = 32;
          break;
        }
        case '*': {
          optionCode = 127;
          resource = 137;
          break;
        }
        case '0': {
          optionCode = 83;
          resource = 5;
          break;
        }
        case '1': {
          optionCode = 80;
          resource = 24;
          break;
        }
        case '2': {
          optionCode = 90;
          resource = 7;
          break;
        }
        case '3': {
          optionCode = 119;
          resource = 52;
          break;
        }
        case '4': {
          optionCode = 65;
          resource = 42;
          break;
        }
        case '5': {
          optionCode = 86;
          resource = 16;
          break;
        }
        case '6': {
          prefix = "nint:";
          optionCode = 77;
          resource = 49;
          break;
        }
        case '7': {
          prefix = "nint:dialog:";
          optionCode = 89;
          resource = 105;
          break;
        }
        case '8': {
          prefix = "menu:";
          optionCode = 275;
          resource = 9;
          break;
        }
        case '9': {
          optionCode = 109;
          resource = 47;
          break;
        }
        default: {
          return null;
        }
      }

      actionUrl = prefix + charTag(optionCode);
      description = getResourceString(resource);
    }

    // The result is null when the key has no mapping.
    return getDescription ? description : actionUrl;
  }


  public static int findEntry(Vector entries, byte[] hash, boolean byPrevious) {
    for (int i = 0; i < entries.size(); ++i) {
      // Elements must be Object[] with at least nine fields. Field 8 or field 7 holds the compared
      // bytes.
      if (equalBytes(hash, (byte[]) ((Object[]) entries.elementAt(i))[byPrevious ? 8 : 7])) {
        return i;
      }
    }
    return -1;
  }


  public static Object[] createRecordTemplate(boolean withPath) {
    Object[] entry = new Object[withPath ? 10 : 9];
    entry[0] = "www.";
    entry[1] = "";
    entry[3] = new Integer(0);
    entry[4] = new Integer(2);
    entry[5] = new Integer('a');
    entry[6] = new Integer(0);
    entry[7] = randomBytes();
    // Every template shares this one 16-byte array, so changing it changes all of them.
    if (defaultKey == null) {
      defaultKey = new byte[16];
      for (int i = 0; i < 16; i++) {
        defaultKey[i] = (byte) 0xFF;
      }
    }
    entry[8] = defaultKey;
    // Only the ten-field form carries the trailing path string.
    if (withPath) {
      entry[9] = "/";
    }
    return entry;
  }

  public static Object[] newEntry(boolean withPath) {
    return createRecordTemplate(withPath);
  }


  public static boolean sendRecords(String type, Vector records) {
    if (type == null || records == null) {
      return false;
    }

    boolean success = false;
    boolean canRetry = false;

    // A second attempt is made only after the first one failed
    for (int i = 0; canRetry ? i < 2 : i < 1; ++i) {
      try {
        Vector out = new Vector(records.size());

        for (int j = 0; j < records.size(); j++) {
          ByteOutput buffer = new ByteOutput();
          DataOutputStream output = new DataOutputStream(buffer);
          Object[] entry = (Object[]) records.elementAt(j);
          byte[] bytes;

          // Only the low 8 bits of the entry index are written.
          output.write(j);
          output.writeUTF((String) entry[0]);
          output.writeUTF(entry[1] == null ? ((String) entry[0]) : ((String) entry[1]));

          // In complete mode, "h1" lists only send the data of their last three entries
          if ((bytes = (byte[]) entry[2]) != null && (!complete || !"h1".equals(type) || j >= records.size() - 3)) {
            output.writeShort(bytes.length);
            output.write(bytes);
          } else {
            output.writeShort(0);
          }

          if (entry[3] == null) {
            output.writeUTF("");
          } else if (entry[3] instanceof String) {
            output.writeUTF((String) entry[3]);
          } else if (!("b1".equals(type) || "b2".equals(type) || "sp".equals(type))) {
            output.write(getIntAt(entry, 3));
          } else {
            // Bit 3 marks the extended layout. Fields 7 and 8 are written raw with no length, so
            // the reader must know their sizes.
            output.write(getIntAt(entry, 3) | 8);
            output.write(2);
            output.write(getIntAt(entry, 5));
            output.write(getIntAt(entry, 6));
            output.write((byte[]) entry[7]);
            output.write((byte[]) entry[8]);

            // Only ten-field "b2" records carry the trailing string
            if ("b2".equals(type) && entry.length == 10) {
              output.writeUTF((String) entry[9]);
            }
          }

          out.addElement(buffer.toByteArray());
        }

        if (!(success = writeRecords(type, null, out, false))) {
          canRetry = true;
          BrowserCanvas.releaseMemoryTo(1);
        }
      } catch (Exception e) {
        canRetry = true;
      }
    }

    return success;
  }


  public static void drawShadowedPanel(Graphics canvas, int x, int y, int width, int height, int rgb, boolean outline) {
    int alpha;

    if ((alpha = ((rgb >>> 24) & 0xFF)) == 0) {
      return;
    } else if (alpha >= 254) {
      fillRect(canvas, x, y, width, height, rgb);
      return;
    }

    if (!defaultPalette) {
      return;
    }

    // The tile and corner images are rebuilt only when the colour changes, or when an outline
    // finds no corners.
    if (cachedColor != rgb || cachedAlpha != alpha || outline && topRightCorner == null && cornerImage == null) {
      for (int i = 0; i < panelTile.length; i++) {
        panelTile[i] = rgb;
      }
      if (grabbed) {
        if (cycles == null || cycles.length != 64) {
          cycles = new int[64];
          for (int i = 0; i < cycles.length; i++) {
            cycles[i] = -1;
          }
        }
        Image.createRGBImage(cycles, 8, 8, false);
      }
      if (!useRgb) {
        panelTileImage = Image.createRGBImage(panelTile, 8, 8, true);
      }
      cachedColor = rgb;
      cachedAlpha = alpha;
      if (outline) {
        // This 5x5 tile is symmetric about its main diagonal, so the row and column flips built
        // below for drawRGB give the same corners as the drawRegion rotations used for images.
        // Each entry is an alpha level; with alpha 144, (144 << 1) / 3 is 96 and 144 / 3 is 48.
        cornerPixels = new int[] { alpha, alpha, alpha, alpha,
                                   (alpha << 1)/3, alpha, alpha, alpha,
                                   alpha, alpha/3, alpha, alpha,
                                   alpha, (alpha << 1)/3, 0, alpha,
                                   alpha, (alpha << 1)/3, 0, 0,
                                   (alpha << 1)/3, alpha/3, 0, 0, 0 };
        for (int i = 0; i < cornerPixels.length; i++) {
          // Moves each alpha level into the top byte and keeps the panel's RGB below it.
          cornerPixels[i] = (cornerPixels[i] << 24) | (rgb & 0xFFFFFF);
        }
        if (useRgb) {
          topLeftCorner = new int[25];
          bottomLeftCorner = new int[25];
          topRightCorner = new int[25];
          for (int i = 0, j = 0, jj = 0; i < 5; i++) {
            for (j = 0; j < 5; j++) {
              // topLeftCorner is the tile turned 180 degrees, topRightCorner has its rows
              // reversed and bottomLeftCorner has its columns reversed.
              topLeftCorner[jj] = cornerPixels[((4 - i) * 5) + (4 - j)];
              topRightCorner[jj] = cornerPixels[((4 - i) * 5) + j];
              bottomLeftCorner[jj++] = cornerPixels[(i * 5) + (4 - j)];
            }
          }
        } else {
          cornerImage = Image.createRGBImage(cornerPixels, 5, 5, true);
        }
      } else {
        // corners of another colour are not kept: the next outline builds its own
        topRightCorner = null;
        cornerImage = null;
      }
    }

    if (outline) {
      // The fill is narrowed by 5 pixels on each side so that the outline strips and corners can
      // be drawn over the edges.
      width -= 10;
      x += 5;
    }

    pushClip(canvas, x, y, width, height);
    // The panel is tiled in 8-pixel steps, and the clip trims the last row and column of tiles.
    for (int i = x; i < x + width; i += 8) {
      for (int j = y; j < y + height; j += 8) {
        if (useRgb) {
          canvas.drawRGB(panelTile, 0, 8, i, j, 8, 8, true);
        } else {
          canvas.drawImage(panelTileImage, i, j, Graphics.LEFT | Graphics.TOP);
        }
      }
    }
    popClip(canvas);

    if (outline) {
      width += 10;
      x -= 5;
      height -= 10;
      y += 5;

      pushClip(canvas, x, y, width, height);
      for (int i = y; i < y + height; i += 8) {
        if (useRgb) {
          // These 8-wide tiles start 3 pixels outside each edge and are clipped, so only the
          // 5-pixel side strips get filled. The top and bottom 5 rows are left for the corners.
          canvas.drawRGB(panelTile, 0, 8, x - 3, i, 8, 8, true);
          canvas.drawRGB(panelTile, 0, 8, x + width - 5, i, 8, 8, true);
        } else {
          canvas.drawImage(panelTileImage, x - 3, i, Graphics.LEFT | Graphics.TOP);
          canvas.drawImage(panelTileImage, x + width - 5, i, Graphics.LEFT | Graphics.TOP);
        }
      }
      popClip(canvas);

      height += 10;
      y -= 5;

      pushClip(canvas, x, y, width, height);
      if (useRgb) {
        canvas.drawRGB(topRightCorner, 0, 5, x + width - 5, y, 5, 5, true);
        canvas.drawRGB(cornerPixels, 0, 5, x + width - 5, y + height - 5, 5, 5, true);
        
        canvas.drawRGB(topLeftCorner, 0, 5, x, y, 5, 5, true);
        canvas.drawRGB(bottomLeftCorner, 0, 5, x, y + height - 5, 5, 5, true);
      } else {
        canvas.drawRegion(cornerImage, 0, 0, 5, 5, Sprite.TRANS_ROT180, x, y, Graphics.LEFT | Graphics.TOP);
        canvas.drawRegion(cornerImage, 0, 0, 5, 5, Sprite.TRANS_ROT270, x + width - 5, y, Graphics.LEFT | Graphics.TOP);
  
        canvas.drawRegion(cornerImage, 0, 0, 5, 5, Sprite.TRANS_ROT90, x, y + height - 5, Graphics.LEFT | Graphics.TOP);
        canvas.drawRegion(cornerImage, 0, 0, 5, 5, Sprite.TRANS_NONE, x + width - 5, y + height - 5, Graphics.LEFT | Graphics.TOP);
      }
      popClip(canvas);
    }
  }


  public static Image loadImage(byte[] bytes, Object key) {
    int i = -1;
    if (bytes == null || bytes.length == 0) {
      bytes = BrowserCanvas.iconData;
    }
    if (key == null) {
      key = BrowserCanvas.iconData;
    }
    if (cacheEnabled) {
      if (imageCache == null) {
        imageCache = new Hashtable(20);
        imageCacheKeys = new Object[20];
      }
      Object o;
      if ((o = imageCache.get(key)) != null && o instanceof Image) {
        return (Image) o;
      }
      for (int j = 0; j < 20; j++) {
        if (imageCacheKeys[j] == null) {
          i = j;
          break;
        }
      }
      if (i == -1) {
        // Masking keeps the slot non-negative before the modulo, so a random cached key is evicted
        // once all 20 slots are full.
        i = (random.nextInt() & 0x7FFFFFFF) % 20;
        imageCache.remove(imageCacheKeys[i]);
      }
    }

    Object[] rgb = new Object[3];
    Image img = decodeImage(bytes, 0, bytes.length, 256, rgb);

    if (rgb[0] != null) {
      if (((Integer) rgb[2]).intValue() != BrowserCanvas.iconSize) {
        rgb[0] = resample((int[]) rgb[0], ((Integer) rgb[1]).intValue(), ((Integer) rgb[2]).intValue(), BrowserCanvas.iconSize, 1, true);
        rgb[1] = new Integer(BrowserCanvas.iconSize);
        rgb[2] = new Integer(BrowserCanvas.iconSize);
      }
      // (256 << 16) - 1 is 0xFFFFFF.
      img = blendImage(rgb, new int[]{(256 << 16)-1}, 0);
    } else if (img.getHeight() != BrowserCanvas.iconSize && !noScale) {
      img = scaleImage(img, 0, BrowserCanvas.iconSize, 1, true);
    }

    if (cacheEnabled) {
      imageCache.put(key, img);
      // i is the free or evicted slot found above. imageCacheKeys records which key owns each
      // slot so that eviction can remove it from the table.
      imageCacheKeys[i] = key;
    }

    return img;
  }


  public static void clearImageCache(String url) {
    if (cacheEnabled) {
      if (url == null) {
        imageCache = new Hashtable(20);
        imageCacheKeys = new Object[20];
      } else if (imageCache != null) {
        imageCache.remove(url);
        for (int i = 0; i < 20; i++) {
          if (url == null || url.equals(imageCacheKeys[i])) {
            imageCacheKeys[i] = null;
          }
        }
      }
    } else {
      imageCache = null;
      imageCacheKeys = null;
    }
  }


  private int measure(String value) {
    int total = 0;
    int length = value.length();
    for (int i = 0; i < length; ++i) {
      // keyBytes2 entries are signed bytes, and bitCount is added once per character.
      total += keyBytes2[mapGlyph(value.charAt(i))] + bitCount;
    }
    return total;
  }


  public static long currentTimeWithOffset(boolean addHalfHour, boolean addZoneOffset) {
    long now = System.currentTimeMillis();
    if (addZoneOffset) {
      // The offset is computed in int before widening, so it stays exact only while hours and
      // minutes fit in int milliseconds.
      now += (long) (zoneOffsetHours * 60 * 60 * 1000 + zoneOffsetMinutes * 60 * 1000);
    }

    if (addHalfHour) {
      // 1800000 ms is 30 minutes.
      now += 1800000L;
    }

    return now;
  }


  public static boolean hasPrefix(String value, String prefix) {
    if (value == null) {
      return false;
    }
    return value.startsWith(prefix);
  }


  public static String replaceFirst(String source, String match, String result) {
    int i;
    // Only the first match is replaced. An empty match inserts result at the start.
    if ((i = source.indexOf(match)) < 0) {
      return source;
    }
    return new StringBuffer()
        .append(source.substring(0, i))
        .append(result)
        .append(source.substring(i + match.length()))
        .toString();
  }


  public static void replaceChars(StringBuffer source, int match, int result) {
    for (int i = 0; i < source.length(); i++) {
      if (source.charAt(i) == match) {
        if (result == 0) {
          source.deleteCharAt(i);
          // Steps back so that the character shifted into this position is checked too.
          i--;
        } else {
          source.setCharAt(i, (char) result);
        }
      }
    }
  }


  private static boolean regionMatchesIgnoreCase(String source, String match, int sourceOffset) {
    // The bounds check keeps every index below inside source before the comparison runs.
    if (sourceOffset < 0 || sourceOffset > source.length() - match.length()) {
      return false;
    }
    for (int i = match.length() - 1; i >= 0; i--) {
      if (Character.toLowerCase(source.charAt(i + sourceOffset)) != Character.toLowerCase(match.charAt(i))) {
        return false;
      }
    }
    return true;
  }


  public static boolean isGlyphMissing(char[] value) {
    if (value.length == 0)
      return false;
    String text = new String(value);
    char c = value[0];
    Font f = Font.getDefaultFont();
    // The image is as wide as the first character, at least 1 pixel. The result is true when
    // drawing the whole array changes any pixel in that area compared with drawing the first
    // character alone.
    Image img = Image.createImage(Math.max(f.charWidth(c), 1), f.getHeight());
    Graphics graphics = img.getGraphics();
    int[] charPixels = new int[img.getWidth() * img.getHeight()];
    int[] stringPixels = new int[img.getWidth() * img.getHeight()];
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 0, img.getWidth(), img.getHeight());
    graphics.setColor(0);
    graphics.drawChar(c, 0, 0, Graphics.LEFT | Graphics.TOP);
    img.getRGB(charPixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 0, img.getWidth(), img.getHeight());
    graphics.setColor(0);
    graphics.drawString(text, 0, 0, Graphics.LEFT | Graphics.TOP);
    img.getRGB(stringPixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
    boolean changed = false;
    for (int i = 0; i < stringPixels.length; i++) {
      if (stringPixels[i] != charPixels[i]) {
        changed = true;
        break;
      }
    }
    return changed;
  }


  public static int fontIndex(int offset) {
    int value = groupIndex << 1;
    value += offset;
    // For example, with groupIndex 2 and offset 3, the value is 7. It is clamped to 6, made even,
    // and then gets offset's low bit back, giving 7. When noBitmapFonts is set, the upper bound
    // drops to 4.
    return (clamp(value, 0, 6 + (noBitmapFonts ? -2 : 0)) & -2) + (offset & 1);
  }


  public static int barTextHeight(int idx) {
    int i = fontHeight(idx);
    // idx + 6 must lie in 0..7, so idx must be between -6 and 1. The bytes are added as signed
    // values.
    int j = topPads[idx+6];
    int k = bottomPads[idx+6];
    return i+j+k;
  }


  public static void pushValue(int val) {
    entropyPool.updateInt(val);
  }


  // The 8-bit channel of an ARGB pixel that starts at bit shift (24 alpha ... 0 blue).
  private static int channel(int pixel, int shift) {
    return pixel >>> shift & 0xff;
  }


  // When max is below min, min wins.
  public static int clamp(int value, int min, int max) {
    if (value > max) {
      value = max;
    }
    if (value < min) {
      value = min;
    }
    return value;
  }


  // True when the two rectangles share at least one pixel.
  public static boolean intersects(int x, int y, int width, int height, int x2, int y2, int width2, int height2) {
    return x < x2 + width2 && x2 < x + width && y < y2 + height2 && y2 < y + height;
  }


  /**
   * Glyph index of a character in the bitmap fonts: 32..126 are glyphs 1..95, and from 160 on
   * the characters follow in code order for as many glyphs as the table holds (glyphCount).
   * Glyph 0 stands for every other character.
   */
  public static int mapGlyph(int ch) {
    if (ch >= 32 && ch < 127) {
      return ch - 31;
    }
    if (ch >= 160 && ch - 64 < glyphCount) {
      return ch - 64;
    }
    return 0;
  }


  // Odd font indices (the bold ones, 7 and 1) use the font built with flag true.
  private static boolean useAlternate(int id) {
    return (id & 1) != 0;
  }


  /**
   * Splits value at '\n' into rows of characters, e.g. "2abc\n3def" gives {"2abc", "3def"}. A
   * null value gives rows.
   */
  private static char[][] parseRows(String value, char[][] rows) {
    if (value == null) {
      return rows;
    }
    Vector lines = new Vector();
    int start = 0;
    int end;
    while ((end = value.indexOf('\n', start)) >= 0) {
      lines.addElement(value.substring(start, end));
      start = end + 1;
    }
    lines.addElement(value.substring(start));
    rows = new char[lines.size()][];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = ((String) lines.elementAt(i)).toCharArray();
    }
    return rows;
  }


  // A list record is blank when its address is empty or still the template's "www.".
  public static boolean isBlank(Object[] record) {
    String url = (String) record[0];
    return url == null || url.length() == 0 || url.equals("www.");
  }


  // Closes the connection this object holds, if any; reset also ends the answers waiting on it,
  // notify wakes the threads waiting on this object.
  private void closeConnection(boolean reset, boolean notify) {
    if (reset) {
      closeAndReset();
    } else {
      closeQuietly(connection);
      connection = null;
    }
    if (notify) {
      notifyMonitor(this);
    }
  }


  // End of the output an inflater was last asked for
  private int bufferLimit() {
    return outputLimit;
  }


  private void releaseBuffers() {
    buffer = null;
    outBuffer = null;
  }


    // Renders the text off-screen and records how far the glyphs reach above and below the font box.
    public static void measureFontPadding(int fontIndex, String text) {
        // An empty string would need a zero-width image, which Image.createImage rejects.
        if (text.length() == 0) {
            return;
        }
        if (fontIndex >= 6) {
            return;
        }
        Font font;
        int width = (font = fonts[fontIndex]).stringWidth(text);
        int firstCharWidth = font.charWidth(text.charAt(0));
        int height = font.getHeight() + 10;
        Image image;
        Graphics graphics = (image = Image.createImage(width, height)).getGraphics();
        int[] row = new int[width];
        // The background is read back rather than assumed, because the device may store white as
        // something other than 0xFFFFFF.
        fillRect(graphics, 0, 0, width, height, 16777215);
        image.getRGB(row, 0, 1, 0, 0, 1, 1);
        int background = row[0];
        graphics.setColor(0);
        graphics.setFont(font);
        // Text is drawn 10 pixels down so that ink above the font box still lands in the image.
        graphics.drawString(text, 0, 10, 0);
        int top = 0;
        int bottom = 0;
        boolean inkFound = false;
        boolean beyondFirstChar = false;
        // Rows are scanned bottom-up. bottom is fixed by the lowest inked row, and top is
        // overwritten until the highest. bottom is zero or negative: ink on the last row gives 0,
        // ink three rows above it gives -3.
        for (int y = height - 1; y >= 0; y--) {
            image.getRGB(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if (row[x] != background) {
                    if (!inkFound) {
                        inkFound = true;
                        bottom = y + 1 - height;
                    }
                    // This ends up describing the last ink pixel met, which is the rightmost one
                    // in the highest inked row.
                    beyondFirstChar = x >= firstCharWidth;
                    top = -y;
                }
            }
        }
        if (beyondFirstChar) {
            top++;
        }
        if (extraPadding) {
            top++;
            bottom++;
        }
        // Pads only grow, so calls with different texts keep the largest reach. Ink starting at
        // row 7 gives top -7 and a pad of 3.
        fontTopPad[fontIndex] = (byte) Math.max(fontTopPad[fontIndex], top + 10);
        fontBottomPad[fontIndex] = (byte) Math.max(fontBottomPad[fontIndex], bottom);
    }


    // Writes the width deltas of all characters of a font to the bit stream, run-length coded.
    private static void encodeCharWidths(Object source, int ch) {
        Font font = null;
        ProxyClient bitmapFont = null;
        if (source instanceof Font) {
            font = (Font) source;
        } else {
            bitmapFont = (ProxyClient) source;
        }
        // Requires byteOut to be set. All bit state is static, so only one encoding can run at a
        // time.
        pendingBits = 0;
        bitWidth = 4;
        // The escape is the bit pattern of the most negative bitWidth-bit value, e.g. 8 (1000) at
        // width 4. The widening loop below keeps every written delta within ±(escapeCode-1), so a
        // delta never matches the escape.
        escapeCode = 1 << bitWidth - 1;
        int previousWidth = 0;
        int previousDelta = Integer.MAX_VALUE;
        int repeat = 0;
        // pairs of (last character before a skipped range, first character after it)
        int[] ranges = {1, 31, 2043, 2303, 7037, 7423, 12353, 12543, 13312, 19903, 19968, 40895, 42183, 42751, 55296, 64255,
                65536};
        // The final 65536 is never matched because ch stays below it. It keeps ranges[rangeIndex]
        // in bounds after the last pair.
        int rangeIndex = 0;
        while (ch <= 65535) {
            int width = font == null ? bitmapFont.getAdvanceAt(ch++) : font.charWidth((char) ch++);
            encodedCharCount++;
            int delta = width - previousWidth;
            previousWidth = width;
            int magnitude = Math.abs(delta);
            // A range start is never folded into a run, so the skip below is written right after
            // its own delta.
            if (delta == previousDelta && ch - 1 != ranges[rangeIndex]) {
                repeat++;
                continue;
            }
            if (repeat > 0) {
                // Runs shorter than 4 are written as plain deltas. This leaves the counts 1, 2 and
                // 3 after an escape free as the widen, long-run and end commands.
                if (repeat < 4) {
                    for (int k = 0; k < repeat; k++) {
                        writeBits(previousDelta, bitWidth);
                    }
                    repeat = 0;
                } else {
                    writeBits(escapeCode, bitWidth);
                    // Counts up to 1 << (2*bitWidth - 1) fit the short form, which is 128 at width
                    // 4. Longer runs use command 2 plus a 16-bit count.
                    if (repeat <= 1 << (bitWidth << 1) - 1) {
                        writeBits(repeat, bitWidth << 1);
                        repeat = 0;
                    } else {
                        writeBits(2, bitWidth << 1);
                        writeBits(repeat, 16);
                        repeat = 0;
                    }
                }
            }
            // Command 1 widens every later field by one bit; within one call widths only grow.
            while (magnitude >>> bitWidth - 1 != 0) {
                writeBits(escapeCode, bitWidth);
                writeBits(1, bitWidth << 1);
                bitWidth++;
                escapeCode = 1 << bitWidth - 1;
            }
            writeBits(delta, bitWidth);
            // Characters after a range start, up to and including its end, are not measured. The
            // explicit zero plus repeat stand for ranges[i+1] - ranges[i] zero deltas, so the
            // previous width is repeated. For 1..31 that is 30 characters, and measuring resumes
            // at 32.
            if (ch - 1 == ranges[rangeIndex]) {
                delta = 0;
                writeBits(0, bitWidth);
                repeat = ranges[rangeIndex + 1] - ranges[rangeIndex] - 1;
                ch = ranges[rangeIndex + 1] + 1;
                rangeIndex += 2;
            }
            previousDelta = delta;
        }
        // A trailing run always takes the long form, whatever its length.
        if (repeat > 0) {
            writeBits(escapeCode, bitWidth);
            writeBits(2, bitWidth << 1);
            writeBits(repeat, 16);
        }
        writeBits(escapeCode, bitWidth);
        writeBits(3, bitWidth << 1);
        // Leftover bits are moved to the top of the last byte; 3 pending bits are shifted up by 5.
        if (pendingBits != 0) {
            byteOut.write(bitAccumulator << 8 - pendingBits);
        }
        byteOut.toByteArray();
    }


    public static int charsWidth(int fontId, char[] chars, int offset, int length) {
        int index;
        if ((index = fontIndex(fontId)) >= 6) {
            ProxyClient font = bitmapFont(index);
            int width = 0;
            int end = offset + length;
            for (; offset < end; offset++) {
                // Spacing is added after every character, the last one included.
                width += font.keyBytes2[mapGlyph(chars[offset])] + font.bitCount;
            }
            return width;
        }
        return fonts[index].charsWidth(chars, offset, length);
    }


    // Binary search for the number of leading characters that fit into maxWidth.
    public static int fitChars(int fontId, char[] chars, int count, int maxWidth) {
        if (charsWidth(fontId, chars, 0, count) <= maxWidth) {
            return count;
        }
        int low = 0;
        int mid = 0;
        // Invariant: a prefix of low chars fits into maxWidth, and a prefix of count chars is
        // wider.
        while (count - low > 1) {
            mid = count + low >> 1;
            if (charsWidth(fontId, chars, 0, mid) > maxWidth) {
                count = mid;
                continue;
            }
            low = mid;
        }
        if (charsWidth(fontId, chars, 0, mid) > maxWidth) {
            mid = low;
        }
        return mid;
    }


    public static int toFontId(int index) {
        return index - (groupIndex << 1);
    }


    public static int fontHeight(int fontId) {
        int index;
        if ((index = fontIndex(fontId)) >= 6) {
            return bitmapFontHeight();
        }
        // The padding offsets added here match the y offset used when drawing system fonts.
        return fonts[index].getHeight() + fontTopPad[index] + fontBottomPad[index];
    }


    private static int baseline(int index) {
        if (fonts[index].getBaselinePosition() > 0) {
            return fonts[index].getBaselinePosition();
        }
        // Used when the platform reports no positive baseline.
        return fonts[index].getHeight() + fontBottomPad[index];
    }


    public static int charWidth(int ch) {
        int index;
        if ((index = fontIndex(0)) >= 6) {
            return bitmapFont(index).getAdvanceAt(ch);
        }
        return fonts[index].charWidth((char) ch);
    }


    public static void drawChars(Graphics graphics, int fontId, char[] chars, int offset, int length, int x, int y) {
        int index;
        if ((index = fontIndex(fontId)) >= 6) {
            ProxyClient font = bitmapFont(index);
            font.setColor(graphics.getColor());
            for (int k = offset; k < offset + length; k++) {
                x += font.drawChar(graphics, chars[k], x, y);
            }
            return;
        }
        graphics.setFont(fonts[index]);
        if (useDrawString) {
            // The top pad moves glyphs down into the space that fontHeight reserves.
            graphics.drawString(new String(chars, offset, length), x, y + fontTopPad[index], Graphics.LEFT | Graphics.TOP);
            return;
        }
        graphics.drawChars(chars, offset, length, x, y + fontTopPad[index], Graphics.LEFT | Graphics.TOP);
    }


    public static int stringWidth(int fontId, String text) {
        int index;
        if ((index = fontIndex(fontId)) >= 6) {
            return bitmapFont(index).measure(text);
        }
        return fonts[index].stringWidth(text);
    }

    public static int measureString(int fontId, String text) {
        return stringWidth(fontId, text);
    }

    public static int textWidth(int fontId, String text) {
        return stringWidth(fontId, text);
    }


    public static void drawString(Graphics graphics, int fontId, String text, int x, int y, int anchor) {
        int index;
        if ((index = fontIndex(fontId)) >= 6) {
            ProxyClient font = bitmapFont(index);
            int length;
            if ((length = text.length()) != 0) {
                // Bitmap glyphs are drawn from their left edge, so the anchor becomes an x shift.
                if ((anchor & Graphics.HCENTER) != 0) {
                    x -= font.measure(text) >> 1;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    x -= font.measure(text);
                }
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                font.setColor(graphics.getColor());
                for (int k = 0; k < length; k++) {
                    int advance = font.drawChar(graphics, text.charAt(k), x, y);
                    if (x + advance > Integer.MAX_VALUE) {
                        int max = Math.max(Integer.MAX_VALUE, clipX);
                        graphics.setClip(max, clipY, clipWidth + clipX - max, clipHeight);
                        k--;
                    } else {
                        x += advance;
                    }
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        } else {
            graphics.setFont(fonts[index]);
            graphics.drawString(text, x, y + fontTopPad[index], anchor);
        }
    }

    public static void drawText(Graphics graphics, int fontId, String text, int x, int y, int anchor) {
        drawString(graphics, fontId, text, x, y, anchor);
    }


    // Builds a 32-byte signature of the font metrics, optionally followed by the encoded width tables.
    public static void buildFontSignature(boolean full) {
        // A plain signature is exactly 32 bytes and a full one is longer, so a plain request after
        // a full build rebuilds it.
        if (!full && metricsSignature != null && metricsSignature.length == 32) {
            return;
        }
        ProxyClient digest = new ProxyClient();
        char[] samples = {' ', 'm', 'i', '0', '\u00e5', '\u0627', '\u05df', '\u03a8', '\u3041', '\u4e00', '\u330f'};
        byteOut = new ByteOutput(32);
        signatureSeed = (noBitmapFonts ? -55248 : 0) + 220991;
        for (int k = 0; k < 6; k++) {
            // Descent is the height below the baseline minus the top pad, never negative; ascent
            // takes the rest of the height.
            int descent = Math.max(0, fontHeight(toFontId(k)) - baseline(k) - fontTopPad[k]);
            int ascent = fontHeight(toFontId(k)) - descent;
            byteOut.write(ascent);
            byteOut.write(fontHeight(toFontId(k)));
            for (int m = 0; m < samples.length; m++) {
                byteOut.write(fonts[k].charWidth(samples[m]));
            }
            digest.update(byteOut.getBuffer(), 0, byteOut.size());
            byteOut.reset();
        }
        loadBitmapFonts();
        if (!noBitmapFonts) {
            digest.updateByte(0);
        }
        // The digest fills the first 32 bytes, and the full tables are appended after them.
        byteOut.setSize(32);
        digest.digestTo(byteOut.getBuffer());
        if (full) {
            for (int k = 0; k < 6; k++) {
                int descent = Math.max(0, fontHeight(toFontId(k)) - baseline(k) - fontTopPad[k]);
                int ascent = fontHeight(toFontId(k)) - descent;
                byteOut.write(k);
                byteOut.write(ascent);
                byteOut.write(descent);
                encodeCharWidths(fonts[k], 1);
            }
            if (!noBitmapFonts) {
                for (int k = 0; k < 2; k++) {
                    byteOut.write(6 + k);
                    // Bitmap fonts are written as indices 6 and 7 with a fixed descent of 2.
                    byteOut.write(bitmapFontHeight() - 2);
                    byteOut.write(2);
                    encodeCharWidths(bitmapFont(k), 1);
                }
            }
        }
        metricsSignature = byteOut.toByteArray();
        // With byteOut cleared, encodeCharWidths and writeBits only work while this method runs.
        byteOut = null;
        encodedCharCount = -1;
    }


    // Reads deflate code lengths; symbols 16..18 repeat the previous length or zeros.
    private byte[] expandLengths(short[] table, int count) throws IOException {
        byte[] lengths = new byte[count];
        int pos = 0;
        while (pos < count) {
            int symbol;
            if ((symbol = decodeSymbol(table)) < 16) {
                lengths[pos++] = (byte) symbol;
                continue;
            }
            // Symbol 16 reads 2 bits for 3..6 copies of the previous length, 17 reads 3 bits for
            // 3..10 zeros, and 18 reads 7 bits for 11..138 zeros.
            int repeat = readBits(symbol != 18 ? symbol - 14 : 7) + 3;
            if (symbol == 18) {
                repeat += 8;
            }
            byte value;
            if (symbol > 16) {
                value = 0;
            } else {
                // A 16 as the first entry has no previous length and throws
                // ArrayIndexOutOfBoundsException, as does a repeat that runs past count.
                value = lengths[pos - 1];
            }
            while (repeat-- > 0) {
                lengths[pos++] = value;
            }
        }
        return lengths;
    }


    private ProxyClient(int size) {
        // Size 0 selects a 32768-byte window, the largest deflate distance.
        this(new byte[size == 0 ? 32768 : size]);
    }


    /**
     * The value is masked to its low bits, so negative deltas go out in two's complement, e.g. -3
     * in 4 bits is 1101. Bits leave most significant first, and pendingBits + bits must stay
     * within 32.
     */
    private static void writeBits(int value, int bits) {
        bitAccumulator <<= bits;
        bitAccumulator |= value & (1 << bits) - 1;
        pendingBits += bits;
        while (pendingBits >= 8) {
            pendingBits -= 8;
            byteOut.write(bitAccumulator >> pendingBits);
        }
    }


    public static Image scaleImage(Image image, int cropBottom, int targetHeight, int mode, boolean withAlpha) {
        int rows = image.getHeight() - cropBottom;
        int width;
        int[] pixels = new int[(width = image.getWidth()) * rows];
        image.getRGB(pixels, 0, width, 0, 0, width, rows);
        int[] result = resample(pixels, width, rows, targetHeight, mode, withAlpha);
        // The output width follows from the resampled pixel count; 1200 pixels at height 20 give
        // width 60.
        return Image.createRGBImage(result, result.length / targetHeight, targetHeight, true);
    }


    public static Image subImage(Image image, int x, int y, int width, int height, int transform) {
        if (nativeRegionSupported) {
            return Image.createImage(image, x, y, width, height, transform);
        }
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, x, y, width, height);
        if (transform == Sprite.TRANS_ROT270) {
            // a quarter turn anticlockwise: column x of the region becomes row width - 1 - x
            int[] turned = new int[pixels.length];
            for (int k = 0; k < pixels.length; k++) {
                turned[(width - 1 - k % width) * height + k / width] = pixels[k];
            }
            pixels = turned;
            int swap = width;
            width = height;
            height = swap;
        }
        // Without alpha support, any pixel that is not fully opaque becomes fully transparent,
        // e.g. 0x80FF0000 becomes 0x00FF0000.
        if (!alphaSupported) {
            for (int k = 0; k < pixels.length; k++) {
                if (pixels[k] >>> 24 != 255) {
                    pixels[k] &= 0xffffff;
                }
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }


    // Saves the current clip and narrows it to its intersection with the given rectangle.
    public static void pushClip(Graphics graphics, int x, int y, int width, int height) {
        // Only one saved clip is held in the static fields, and older ones move to clipStack.
        // Every push needs exactly one popClip, and the saved state is shared by all Graphics
        // objects.
        if (clipSaved) {
            int[] saved;
            (saved = new int[4])[0] = savedClipX;
            saved[1] = savedClipY;
            saved[2] = savedClipWidth;
            saved[3] = savedClipHeight;
            clipStack.push(saved);
        }
        clipSaved = true;
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // With no overlap the clip becomes empty, so nothing draws until popClip.
        if (intersects(x, y, width, height, clipX, clipY, clipWidth, clipHeight)) {
            graphics.setClip(Math.max(x, clipX), Math.max(y, clipY),
                    x >= clipX ? clipX + clipWidth <= x + width ? clipX + clipWidth - x : width
                    : x + width <= clipX + clipWidth ? x + width - clipX : clipWidth,
                    y >= clipY ? clipY + clipHeight <= y + height ? clipY + clipHeight - y : height
                    : y + height <= clipY + clipHeight ? y + height - clipY : clipHeight);
        } else {
            graphics.setClip(0, 0, 0, 0);
        }
    }


    private static void appendEscaped(StringBuffer buffer, int value) {
        buffer.append('%');
        // Values here are below 256, so the escape is always two hex digits, e.g. 10 gives %0a.
        if (value < 16) {
            buffer.append('0');
        }
        buffer.append(Integer.toHexString(value));
    }


    public final boolean hasFlag(int mask) {
        return (mask & flags) != 0;
    }

    public final boolean hasType(int mask) {
        return hasFlag(mask);
    }


    public final boolean hasTypeFlags() {
        // Mask 24 tests bits 8 and 16; either one being set counts.
        return hasFlag(24);
    }


    public final void release() {
        // current falls back to parent only when retained. Otherwise the buffers are freed and
        // current is cleared.
        current = parent;
        if (!retained) {
            releaseBuffers();
            sharedBuffer = null;
            current = null;
        }
    }


    public final Object getActiveEntry() {
        // The primary entry is used only at level 4 or below.
        if (primaryEntry != null && primaryEntry.level <= 4) {
            return primaryEntry;
        }
        return fallbackEntry;
    }


    public static void popClip(Graphics graphics) {
        if (clipSaved) {
            clipSaved = false;
            graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        } else {
            // A pop with no matching push empties the stack and then throws EmptyStackException.
            int[] saved = (int[]) clipStack.pop();
            graphics.setClip(saved[0], saved[1], saved[2], saved[3]);
        }
    }

    public static void restoreClip(Graphics graphics) {
        popClip(graphics);
    }


    public static void fillRect(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        // Clipping to the rectangle keeps the optional bottom line inside it; an empty
        // intersection draws nothing.
        pushClip(graphics, x, y, width, height);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (clipHeight > 0 && clipWidth > 0) {
            graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
            if (drawBottomLine) {
                graphics.drawLine(clipX, clipY + clipHeight - 1, clipX + clipWidth - 1, clipY + clipHeight - 1);
            }
        }
        popClip(graphics);
    }

    public static void fillRegion(Graphics graphics, int x, int y, int width, int height, int color) {
        fillRect(graphics, x, y, width, height, color);
    }


    public static String urlEncode(String text, boolean strict) {
        if (text == null) {
            return text;
        }
        StringBuffer buffer = new StringBuffer(text.length());
        int pos = 0;
        while (pos < text.length()) {
            char ch;
            // ASCII is kept except controls, space, '%' and, in strict mode, the separators &=?#:.
            // Strict mode turns space into '+'.
            if ((ch = text.charAt(pos)) <= '\u007f') {
                if (strict && ch == ' ') {
                    buffer.append('+');
                    pos++;
                    continue;
                }
                if (ch != '%' && ch > ' ') {
                    if (strict && "&=?#:".indexOf(ch) >= 0) {
                        appendEscaped(buffer, ch);
                        pos++;
                        continue;
                    }
                    buffer.append(ch);
                    pos++;
                    continue;
                }
                appendEscaped(buffer, ch);
                pos++;
                continue;
            }
            // Other chars go out as percent-escaped UTF-8 in lowercase hex, so U+00E9 gives
            // %c3%a9. Surrogate halves are escaped separately, three bytes each.
            if (ch > '\u07ff') {
                appendEscaped(buffer, 0xe0 | ch >> 12 & 0xf);
                appendEscaped(buffer, 0x80 | ch >> 6 & 0x3f);
            } else {
                appendEscaped(buffer, 0xc0 | ch >> 6 & 0x1f);
            }
            appendEscaped(buffer, 0x80 | ch & 0x3f);
            pos++;
        }
        return buffer.toString();
    }


    // Encodes chars as UTF-8; with countOnly set only the byte count is computed.
    public static int encodeUtf8(char[] chars, int offset, int length, byte[] out, int outOffset, boolean countOnly) {
        // In count mode out is never written. Surrogate halves are each counted or encoded as
        // three bytes.
        int outPos = outOffset;
        int pos = offset;
        while (pos < offset + length) {
            char c;
            if ((c = chars[pos]) <= '\u007f') {
                if (countOnly) {
                    outPos++;
                    pos++;
                    continue;
                }
                out[outPos++] = (byte) c;
                pos++;
                continue;
            }
            if (c > '\u07ff') {
                if (countOnly) {
                    outPos += 3;
                    pos++;
                    continue;
                }
                out[outPos++] = (byte) (0xe0 | c >> 12 & 0xf);
                out[outPos++] = (byte) (0x80 | c >> 6 & 0x3f);
                out[outPos++] = (byte) (0x80 | c & 0x3f);
                pos++;
                continue;
            }
            if (countOnly) {
                outPos += 2;
                pos++;
                continue;
            }
            out[outPos++] = (byte) (0xc0 | c >> 6 & 0x1f);
            out[outPos++] = (byte) (0x80 | c & 0x3f);
            pos++;
        }
        return outPos - outOffset;
    }


    public static void appendText(StringBuffer buffer, String text) {
        buffer.ensureCapacity(buffer.length() + text.length());
        int pos = 0;
        while (pos < text.length()) {
            char ch;
            if ((ch = text.charAt(pos)) == '\0') {
                buffer.append("%00");
                pos++;
                continue;
            }
            // Only NUL, '%', '&' and '=' are escaped, e.g. '&' becomes %26. Every other char,
            // non-ASCII included, is appended unchanged.
            if ("%&=".indexOf(ch) >= 0) {
                buffer.append('%').append(Integer.toString(ch, 16));
                pos++;
                continue;
            }
            buffer.append(ch);
            pos++;
        }
    }


    private void updateLinked(int value) {
        parent.updateByte(value);
    }


    // Decodes UTF-8 bytes into chars; stops at the first malformed or truncated sequence.
    public static int decodeUtf8(byte[] bytes, int offset, int length, char[] out) {
        int pos = offset;
        int end = length + offset;
        int count = 0;
        int capacity = out.length;
        // Decoding also stops when out is full. The return value counts chars, not bytes consumed.
        while (pos < end && count < capacity) {
            int lead;
            switch ((lead = bytes[pos] & 0xff) >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    pos++;
                    out[count++] = (char) lead;
                    continue;
                case 12:
                case 13:
                    {
                        pos += 2;
                        if (pos > end) {
                            return count;
                        }
                        byte second;
                        if (((second = bytes[pos - 1]) & 0xc0) != 128) {
                            return count;
                        }
                        out[count++] = (char) ((lead & 0x1f) << 6 | second & 0x3f);
                        continue;
                    }
                case 14:
                    {
                        pos += 3;
                        if (pos > end) {
                            return count;
                        }
                        byte second = bytes[pos - 2];
                        byte third = bytes[pos - 1];
                        if ((second & 0xc0) == 128 && (third & 0xc0) == 128) {
                            out[count++] = (char) ((lead & 0xf) << 12 | (second & 0x3f) << 6 | third & 0x3f);
                            continue;
                        }
                        return count;
                    }
                // A continuation byte in lead position, or a lead of 0xF0 and up, ends decoding.
                default:
                    return count;
            }
        }
        return count;
    }


    private ProxyClient(byte[] window) {
        blockCount = 6;
        literalTree = new short[574];
        distanceTree = new short[62];
        digits = new byte[288];
        this.bufferA = window;
        bitCount2 = window.length;
        // Shared deflate length and distance base tables are filled once.
        if (distanceBase[0] == 0) {
            distanceBase[0] = 1;
            distanceBase[1] = 2;
            // Distance bases grow by powers of two every two codes: index 3 is 4, index 5 is 7,
            // index 7 is 13.
            for (int k = 1; k < 29; k++) {
                distanceBase[k + 1] = (1 << (k >> 1)) + (1 << (k - 1 >> 1)) + 1;
            }
            int base = 3;
            for (int k = 0; k < 28; k++) {
                lengthBase[k] = base;
                // Lengths step by 1 for the first 8 codes, then the step doubles every 4 codes:
                // 3..10, 11, 13, 15, 17, 19, 23...
                base += k >= 8 ? 1 << (k - 4 >> 2) : 1;
            }
            // Code 28 is fixed at 258 rather than following the step.
            lengthBase[28] = 258;
        }
    }


    /**
     * Returns at once once the payload is decoded. The record is used only if its hash matches
     * resource 70; otherwise the store is deleted. Without a stored record the JAR's /r is used.
     * The decoded size is read at offset 0 and the encoded data starts at offset 2.
     */
    public static void loadPayload() {
        try {
            if (cachedBytes != null) return;
            byte[] data = readRecord("r");
            if (data == null) {
                // none stored yet: the payload the JAR ships, which is never older than the JAR
                cacheTime = System.currentTimeMillis();
                ByteOutput shipped = new ByteOutput();
                InputStream in = openResource("/r");
                for (int b; (b = in.read()) != -1; ) {
                    shipped.write(b);
                }
                closeQuietly(in);
                data = shipped.toByteArray();
            }
            ProxyClient digest = new ProxyClient();
            digest.feed(data, 0, data.length);
            byte[] hash = new byte[32];
            digest.digestTo(hash);
            if (equalBytes(hash, readResource(70))) {
                cachedBytes = new byte[readInt32(data, 0)];
                ProxyClient inflater = new ProxyClient(cachedBytes);
                inflater.setInput(data, 2, data.length - 2);
                inflater.decodeStream(null, 0, cachedBytes.length);
                payloadLoaded = true;
            } else {
                deleteRecordStore("r");
            }
        } catch (Exception ex) { }
    }


    public static void deleteRecordStore(String name) {
        try { RecordStore.deleteRecordStore(name); } catch (Exception ex) { }
    }


    /**
     * Big-endian. Only the low 16 bits are kept: 0x12345 writes 0x23, 0x45.
     */
    public static void writeShort(int value, byte[] bs, int pos) {
        bs[pos] = (byte)(value >> 8);
        bs[pos + 1] = (byte)value;
    }


    /**
     * Big-endian, low 24 bits: 0x010203 writes 0x01, 0x02, 0x03.
     */
    public static void writeMedium(int value, byte[] bs, int pos) {
        bs[pos] = (byte)(value >> 16);
        bs[pos + 1] = (byte)(value >> 8);
        bs[pos + 2] = (byte)value;
    }


    /**
     * Draws 32 bytes from the shared digest into bs and feeds them back, so each call, including
     * concurrent callers serialized by the lock, gets different bytes. bs needs at least 32 bytes.
     */
    public static synchronized ProxyClient openSession(byte[] bs) {
        ProxyClient.pushValue(ProxyClient.counter++);
        ProxyClient.entropyPool.digestTo(bs);
        ProxyClient.entropyPool.feed(bs, 0, 32);
        ProxyClient client = new ProxyClient(0, 0);
        client.initCipher(bs, 0);
        client.hashBlock(ProxyClient.serverToken, ProxyClient.serverToken.length);
        client.nextKey(bs, 0);
        return client;
    }


    /**
     * Resolved through the MIDlet's class. A name without a leading slash resolves relative to
     * that class's package.
     */
    private static InputStream openResource(String name) {
        return Browser.class.getResourceAsStream(name);
    }


    private ProxyClient(String address) {
        this.state = 4;
        this.address = address;
    }


    /**
     * For "s" only the record with the highest id is returned, and an empty store gives an empty
     * vector. Other stores return ids 1..count and skip ids that throw, such as deleted ones. A
     * missing store gives an empty vector.
     */
    private static synchronized Vector readRecordEntries(String name) {
        RecordStore store = null;
        Vector vector = new Vector();
        try {
            store = RecordStore.openRecordStore(name, false);
            store.getSizeAvailable();
            
            if ("s".equals(name)) {
                RecordEnumeration re = store.enumerateRecords(null, null, false);
                int maxId = -1;
                int count = re.numRecords();
                for (int i = 0; i < count; i++) {
                    maxId = Math.max(maxId, re.nextRecordId());
                }
                vector.addElement(store.getRecord(maxId));
            } else {
                int count = store.getNumRecords();
                for (int i = 1; i <= count; i++) {
                    try {
                        vector.addElement(store.getRecord(i));
                    } catch (RecordStoreException rse) { }
                }
            }
        } catch (Exception ex) { }
        closeQuietly(store);
        return vector;
    }


    /**
     * Keeps calling linkedEntry.readLoop until the window inputPos..inputEnd holds a byte.
     * bytesRead counts every byte handed out.
     */
    private int nextInputByte() throws IOException {
        while (this.inputPos >= this.inputEnd) {
            this.linkedEntry.readLoop(true);
        }
        this.bytesRead++;
        return this.ipad[this.inputPos++] & 0xff;
    }


    private ProxyClient(int size, int i2, int dummy) {
        this.state = 6;
        // A size of 0 selects the 1024-byte default.
        this.buffer = new byte[(size == 0) ? 1024 : size];
        this.activeItems = new Vector(1);
    }


    private static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            return store.getRecord(1);
        } catch (Exception ex) {
            return null;
        } finally {
            closeQuietly(store);
        }
    }


    public static synchronized RecordCursor fetchData(Object[] os, int[] is) throws IOException {
        ProxyClient client = ProxyClient.keptConnection;
        if (ProxyClient.connectedOk) {
            if (client != null) {
                client.closeAndReset();
                client = null;
            }
            if (ProxyClient.resetRequested) {
                ProxyClient.connectionType = 2;
            }
            for (;;) {
                // An http server gets exactly one retry after a failure. httpRetry marks that the
                // retry has been used, and the next failure moves on.
                if (ProxyClient.serverIndex >= 0 && ProxyClient.serverUrls[ProxyClient.serverIndex].startsWith("http://")) {
                    if (ProxyClient.failed && !ProxyClient.httpRetry) {
                        ProxyClient.httpRetry = true;
                    } else {
                        ProxyClient.serverIndex++;
                        ProxyClient.httpRetry = false;
                    }
                } else {
                    ProxyClient.serverIndex++;
                    ProxyClient.httpRetry = false;
                }
                ProxyClient.failed = false;
                if (ProxyClient.serverIndex >= ProxyClient.serverUrls.length) {
                    ProxyClient.serverIndex = -1;
                    break;  // Exit the for loop
                }
                // Skips servers excluded by connectionType: 1 excludes http, 2 excludes socket.
                // resetRequested forces 2, leaving only http. Running past the last URL sets the
                // index to -1 and returns null.
                if (!ProxyClient.serverUrls[ProxyClient.serverIndex].startsWith("socket://")) {
                    if (ProxyClient.connectionType != 1) {
                        break;
                    }
                } else {
                    if (ProxyClient.connectionType != 2) {
                        break;
                    }
                }
            }
            if (ProxyClient.serverIndex < 0) {
                return null;
            }
            ProxyClient.activeServerIndex = ProxyClient.serverIndex;
            ProxyClient.handshakeKey = null;
            ProxyClient.currentInstance = null;
            clearBuffers();
            resetSession(false);
        } else if (client != null && System.currentTimeMillis() - ProxyClient.lastConnectTime > 600000L) {
            client.closeAndReset();
            client = null;
        }
        ProxyClient.lastConnectTime = System.currentTimeMillis();
        if (client == null) {
            client = new ProxyClient(0, 0, 0);
            // Only socket connections are kept for reuse. An http request gets a new entry every
            // time.
            if (ProxyClient.serverUrls[ProxyClient.activeServerIndex].startsWith("socket://")) {
                ProxyClient.keptConnection = client;
            }
        }
        return client.buildRequest(os, is);
    }


    private static synchronized boolean writeRecords(String name, byte[] bs, Vector vector, boolean force) {
        RecordStore store = null;
        boolean result = true;
        try {
            // The new record is added before the old ones are deleted, so the store is never left
            // empty between the two steps. force overrides keepExisting.
            if ("s".equals(name) && (!ProxyClient.keepExisting || force)) {
                store = RecordStore.openRecordStore(name, true);
                int recordId = addPaddedRecord(store, bs);
                RecordEnumeration re = store.enumerateRecords(null, null, false);
                int count = re.numRecords();
                for (int i = 0; i < count; i++) {
                    int id = re.nextRecordId();
                    if (id != recordId) {
                        store.deleteRecord(id);
                    }
                }
            } else {
                deleteRecordStore(name);
                store = RecordStore.openRecordStore(name, true);
                if (bs != null) {
                    addPaddedRecord(store, bs);
                } else if (vector != null) {
                    for (int i = 0; i < vector.size(); i++) {
                        addPaddedRecord(store, (byte[])vector.elementAt(i));
                    }
                }
            }
        } catch (Exception rse) {
            result = false;
            return result;
        } finally {
            closeQuietly(store);
        }
        return result;
    }

    private static boolean writeRecord(String name, byte[] bs, Vector vector, boolean force) {
        return writeRecords(name, bs, vector, force);
    }


    /**
     * Replaces the whole store with a single record. Returns the new record id, or -1 on any
     * failure.
     */
    public static synchronized int saveRecord(int slot, byte[] bs, String name) {
        RecordStore store = null;
        try {
            deleteRecordStore(name);
            store = RecordStore.openRecordStore(name, true);
            return addPaddedRecord(store, bs);
        } catch (Exception ex) {
            return -1;
        } finally {
            closeQuietly(store);
        }
    }


    /**
     * Resets the dimensions and thumbnail fields to -1 first, so a failed parse never leaves
     * values from an earlier image.
     */
    public static Image decodeJpeg(DataInputStream dis) {
        Image image = null;
        ProxyClient.frameWidth = -1;
        ProxyClient.frameHeight = -1;
        ProxyClient.thumbnailLength = -1;
        ProxyClient.thumbnailOffset = -1;
        try {
            // 65496 is the JPEG start-of-image marker 0xFFD8. Any other start returns null.
            if (dis.readUnsignedShort() != 65496) {
                closeQuietly(dis);
                return null;
            }
            boolean done = false;
            while (!done) {
                int marker;
                // The high byte must be 0xFF. Any other word is skipped two bytes at a time.
                if (((marker = dis.readUnsignedShort()) & 65280) != 65280) {
                    continue;
                }
                switch ((marker & 255)) {
                    case 0:
                    // Fill and stuffed bytes carry no length field.
                    case 255: {
                        break;
                    }
                    case 193:
                    case 194:
                    case 195:
                    case 192: {
                        // SOFn: Parse frame dimensions
                        dis.readUnsignedShort(); // Segment length (discard)
                        dis.readByte();           // Precision (discard)
                        ProxyClient.frameHeight = dis.readUnsignedShort();
                        ProxyClient.frameWidth = dis.readUnsignedShort();
                        done = true;
                        break;
                    }
                    case 217: {
                        done = true;
                        break;
                    }
                    case 225: {
                        int segLen = dis.readUnsignedShort();
                        String id = "";
                        char c;
                        while ((c = (char)dis.readUnsignedByte()) != 0) {
                            id = id + c;
                        }
                        if ("Exif".equals(id)) {
                            dis.readByte(); // Padding
                            // segLen counts its own 2 bytes plus "Exif", its terminator and one
                            // pad byte: 2 + 4 + 1 + 1 = 8. exifData therefore starts at the TIFF
                            // header, which all offsets are relative to.
                            byte[] exifData = new byte[segLen - 8];
                            dis.readFully(exifData);
                            byte[] exif = exifData;
                            ProxyClient.exifPosition = 0;
                            // "MM" selects big-endian. Anything else is read little-endian.
                            ProxyClient.bigEndian = (char)exif[0] == 'M' && (char)exif[1] == 'M';
                            ProxyClient.exifPosition += 4; // Skip byte order mark and TIFF magic
                            // Bytes 4..7 hold the offset of the first IFD.
                            int offset = readExifInt(exif, 4);
                            ProxyClient.exifPosition = offset;
                            Vector visitedIfds = new Vector();
                            do {
                                visitedIfds.addElement(new Integer(ProxyClient.exifPosition));
                                exif = exifData;
                                // IFD iteration
                                int entryCount = readExifInt(exif, 2);
                                for (int i = 0; i < entryCount; i++) {
                                    int tag = readExifInt(exif, 2);
                                    int type = readExifInt(exif, 2);
                                    // A type of 0 or above 12 is out of range for the table, and
                                    // the catch below ends the parse.
                                    int typeSize = ProxyClient.exifTypeSizes[type - 1];
                                    int count = readExifInt(exif, 4);
                                    int value = readExifInt(exif, 4);
                                    int totalSize = typeSize * count;
                                    int saved;
                                    if (totalSize > 4) {
                                        saved = ProxyClient.exifPosition;
                                        ProxyClient.exifPosition = value;
                                    } else {
                                        saved = ProxyClient.exifPosition;
                                        // Values of 4 bytes or less sit inline in the value field
                                        // just read, so the position steps back 4 to reread them.
                                        // The end of the entry skips the unused rest: a single 2-byte
                                        // SHORT steps back 4, reads 2 and skips 2.
                                        ProxyClient.exifPosition -= 4;
                                    }
                                    for (int j = 0; j < count; j++) {
                                        int fieldValue = readExifInt(exif, typeSize);
                                        switch (tag) {
                                            case 513: // thumbnail offset
                                                ProxyClient.thumbnailOffset = fieldValue;
                                                break;
                                            case 514: // thumbnail length
                                                ProxyClient.thumbnailLength = fieldValue;
                                                break;
                                            case 259: // compression
                                                break;
                                        }
                                    }
                                    if (totalSize > 4) {
                                        ProxyClient.exifPosition = saved;
                                    } else {
                                        ProxyClient.exifPosition += 4 - totalSize;
                                    }
                                }
                                // Next IFD offset
                                ProxyClient.exifPosition = readExifInt(exif, 4);
                            } while (ProxyClient.exifPosition != 0
                                    && !visitedIfds.contains(new Integer(ProxyClient.exifPosition)));
                            // Thumbnail offset and length come from tags 513 and 514, relative to
                            // exifData.
                            if (ProxyClient.thumbnailOffset > -1) {
                                image = Image.createImage(exif, ProxyClient.thumbnailOffset, ProxyClient.thumbnailLength);
                            }
                            break;
                        } else {
                            // Skip unknown segment
                            dis.skip(segLen - (2 + id.length() + 1));
                            break;
                        }
                    }
                    default: {
                        // Skip unknown marker segment
                        int len = dis.readUnsignedShort() - 2;
                        dis.skip(len);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // Malformed data yields whatever was decoded so far
        }
        closeQuietly(dis);
        return image;
    }


    public static Image loadImage(String name) {
        try {
            // Check if resource exists
            InputStream is = name.getClass().getResourceAsStream(name);
            if (is == null) return null;
            closeQuietly(is);
            // Use MIDP Image API
            return Image.createImage(name);
        } catch (Exception ex) {
            return null;
        }
    }


    public static Image loadImageById(int id) {
        try {
            byte[] data;
            // An empty resource gives null. A first byte of 67 ('C') selects decodeImage, and
            // anything else goes to the platform decoder.
            if ((data = readResource(id)).length == 0) {
                return null;
            }
            if (data[0] == 67) {
                // Custom 'C' header format
                return decodeImage(data, 0, data.length, 256, null);
            }
            // Standard MIDP image
            return Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            return null;
        }
    }


    public static void advanceProgress(int amount) {
        startupProgress += amount;
        if (loading) {
            Browser.canvas.repaintBar();
            // Loading ends once the running total reaches 160. Calls after that only add to
            // startupProgress.
            if (startupProgress >= 160) {
                ProxyClient.loading = false;
                resetSession(false);
                notifyMonitor(entropyPool);
            }
        }
    }


    private void setColor(int slot) {
        // Check if current slot matches
        if (callback != null && callback.images != null && callback.color == slot) {
            return;
        }
        
        // Search existing slots
        for (int i = 0; i < bufferPos; i++) {
            if (slot == filters[i].color && filters[i].images != null) {
                callback = filters[i];
                return;
            }
        }
        
        // Allocate new slot from round-robin
        slotIndex = (slotIndex + 1) % bufferPos;
        callback = filters[slotIndex];
        callback.images = new Image[glyphShift];
        
        if (pixelBuffer == null || pixelBuffer.length < blockCount * glyphHeight) {
            pixelBuffer = new int[blockCount * glyphHeight];
        }
        
        callback.color = slot;
        callback.shades = new int[8];
        
        for (int i = 0; i < 8; i++) {
            // Packs level i's value into the top 8 bits and the slot's low 24 bits.
            callback.shades[i] = charWidths[i] << 24 | slot & 0xffffff;
        }
    }


    public final boolean hitTest(int x, int y) {
        // Bounds are inclusive. With flag 16 the height is listTop + listHeight.
        if (hasType(16)) {
            return x >= this.left && x <= this.left + this.width &&
                   y >= this.top && y <= this.top + this.listTop + this.listHeight;
        } else {
            return x >= this.left && x <= this.left + this.width &&
                   y >= this.top && y <= this.top + this.height;
        }
    }


    private void updateDigest(byte[] bs, int off, int len) {
        cipher.feed(bs, off, len);
    }


    // Reads a count-byte integer at exifPosition in the EXIF block's byte order
    private static int readExifInt(byte[] bs, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            if (ProxyClient.bigEndian) {
                value = (value << 8) | (bs[ProxyClient.exifPosition++] & 255);
            } else {
                // Byte i is shifted by 8 * i: bytes 0x08, 0x00 read as 8.
                value |= (bs[ProxyClient.exifPosition++] & 255) << (i << 3);
            }
        }
        return value;
    }


    /**
     * HMAC-style keying. The first 32 key bytes go into both 64-byte pads and the other 32 bytes
     * stay zero. The inner pad is XORed with 0x36 and the outer pad with 0x5c. The inner pad is
     * fed at once, so later feed calls hash the message after it. key must hold at least off + 32
     * bytes.
     */
    private ProxyClient(byte[] key, int off) {
        this.cipher = new ProxyClient();
        this.byteBuffer = new byte[64];
        this.ipad = new byte[64];
        this.keyBytes2 = new byte[32];
        System.arraycopy(key, off, this.byteBuffer, 0, 32);
        System.arraycopy(key, off, this.ipad, 0, 32);
        for (int i = 0; i < 64; i++) {
            this.ipad[i] ^= 0x36;
            this.byteBuffer[i] ^= 0x5c;
        }
        this.cipher.feed(this.ipad, 0, 64);
    }


    private ProxyClient(boolean primary) {
        Image image = null;
        this.bitCount = 1;
        DataInputStream dis = null;
        try {
            // The shared tables load only once. The first table is a running sum of the stream
            // bytes, truncated to a byte. The second adds one more stream byte to each entry of
            // the first.
            if (ProxyClient.secondaryGlyphWidths == null) {
                if (ProxyClient.useAltResource) {
                    ProxyClient.glyphCount = 299;
                    ProxyClient.glyphShift = 14;
                } else {
                    ProxyClient.glyphCount = 225;
                    ProxyClient.glyphShift = 10;
                }
                byte[] secondaryWidths = new byte[ProxyClient.glyphCount];
                byte[] primaryWidths = new byte[ProxyClient.glyphCount];
                dis = openStream(ProxyClient.useAltResource ? 83 : 0);
                if (ProxyClient.useAltResource) {
                    dis.readByte();
                }
                short sum = 0;
                if (ProxyClient.useAltResource) {
                    ProxyClient.secondaryGlyphHeight = dis.readByte();
                } else {
                    ProxyClient.secondaryGlyphHeight = 11;
                }
                for (int i = 0; i < ProxyClient.glyphCount; i++) {
                    secondaryWidths[i] = (byte)(sum += dis.readByte());
                }
                if (ProxyClient.useAltResource) {
                    ProxyClient.primaryGlyphHeight = dis.readByte();
                } else {
                    ProxyClient.primaryGlyphHeight = 11;
                }
                for (int i = 0; i < ProxyClient.glyphCount; i++) {
                    primaryWidths[i] = (byte)(secondaryWidths[i] + dis.readByte());
                }
                ProxyClient.secondaryGlyphWidths = secondaryWidths;
                ProxyClient.primaryGlyphWidths = primaryWidths;
            }
        } catch (Exception ex) {
            // Swallow loading errors
        } finally {
            closeQuietly(dis);
        }

        if (primary) {
            // Load primary font
            image = loadImageById(ProxyClient.useAltResource ? 84 : 4);
            this.keyBytes2 = ProxyClient.primaryGlyphWidths;
            this.bitCount = 0;
            ProxyClient.glyphHeight = ProxyClient.primaryGlyphHeight;
            this.bufferPos = 4;
        } else {
            // Load secondary font
            image = loadImageById(ProxyClient.useAltResource ? 85 : 5);
            this.keyBytes2 = ProxyClient.secondaryGlyphWidths;
            this.bitCount = 1;
            ProxyClient.glyphHeight = ProxyClient.secondaryGlyphHeight;
            this.bufferPos = 7;
        }

        // Without an image the object keeps no banks or buffers.
        if (image == null) return;

        this.blockCount = image.getWidth();
        this.bitCount2 = image.getHeight();
        this.filters = new ImageBank[this.bufferPos];
        for (int i = 0; i < this.bufferPos; i++) {
            this.filters[i] = new ImageBank(null);
        }
        this.slotIndex = 0;

        int[] palette = new int[this.blockCount * this.bitCount2];
        image.getRGB(palette, 0, this.blockCount, 0, 0, this.blockCount, this.bitCount2);

        this.buffer = new byte[this.blockCount * this.bitCount2];
        this.charWidths = new int[8];
        int length = palette.length;
        for (int i = 0; i < length; i++) {
            // Maps the low 8 colour bits to a level 0..7: 255 gives 0 and 0 gives 7. charWidths
            // keeps 255 minus that value for the last pixel seen at each level.
            this.buffer[i] = (byte)(7 - ((palette[i] & 0xff) >> 5));
            this.charWidths[this.buffer[i]] = 255 - (palette[i] & 0xff);
        }

        this.charWidths[0] = 0;
        if (!ProxyClient.defaultPalette) {
            for (int i = 0; i < this.charWidths.length; i++) {
                // Without defaultPalette, levels 0..2 become 0 and 3..7 become 255.
                this.charWidths[i] = (i >= 3) ? 255 : 0;
            }
        }

        this.ipad = new byte[ProxyClient.glyphCount];
        this.byteBuffer = new byte[ProxyClient.glyphCount];
        byte x = 0;
        byte row = 0;

        // Lays entries left to right across rows of the image width, starting a new row when the
        // next entry would reach the width. With width 10 and sizes 4, 4, 4 the positions are
        // (0,0), (4,0), (0,1). Positions are bytes, so values above 127 wrap.
        for (int i = 0; i < ProxyClient.glyphCount; i++) {
            if (x + this.keyBytes2[i] >= this.blockCount) {
                x = 0;
                row++;
            }
            this.ipad[i] = x;
            this.byteBuffer[i] = row;
            x += this.keyBytes2[i];
        }
        // keyBytes2 refers to the shared static table, so this change is seen by all instances.
        this.keyBytes2[0] -= this.bitCount;
    }


    /**
     * Walks a binary tree stored as pairs in nodes: the two children of entry n sit at n and n +
     * 1, picked by the next input bit. A negative entry is a leaf, and its low 12 bits are the
     * symbol. Bits are taken least significant first, and a new byte is read only when all 8 are
     * used.
     */
    private int decodeSymbol(short[] nodes) throws IOException {
        short node = 0;
        while (node >= 0) {
            if (this.bitCount == 0) {
                this.bitBuffer = nextInputByte();
                this.bitCount = 8;
            }
            node = nodes[node + (this.bitBuffer & 1)];
            this.bitBuffer >>>= 1;
            this.bitCount--;
        }
        return node & 0xfff;
    }


    /**
     * Finishes the inner hash into keyBytes2, then hashes the outer pad followed by that inner
     * result. The first len bytes of the outer result are copied out, so len must be at most 32.
     * The inner pad is fed again at the end so the next block starts a new inner hash. keyBytes2
     * is overwritten as scratch on every call.
     */
    private void emitBlock(byte[] out, int off, int len) {
        this.cipher.digestTo(this.keyBytes2);
        this.cipher.feed(this.byteBuffer, 0, 64);
        this.cipher.feed(this.keyBytes2, 0, 32);
        this.cipher.digestTo(this.keyBytes2);
        System.arraycopy(this.keyBytes2, 0, out, off, len);
        this.cipher.feed(this.ipad, 0, 64);
    }


    /**
     * The caller's array becomes the input window itself and is not copied, so it must not change
     * while decoding.
     */
    private void setInput(byte[] input, int pos, int length) {
        this.ipad = input;
        this.inputPos = pos;
        this.inputEnd = pos + length;
    }


    /**
     * Draws a button (type 2), the address bar with its suggestion list (type 16),
     * or the page viewport with its scrollbars.
     */
    public final void paintPage(Graphics graphics) {
        if (flags == 2) {
            graphics.setColor(BrowserCanvas.palette[3]);
            // drawRect covers w + 1 pixels, hence width - 1 for an outline that fits the view.
            graphics.drawRect(this.left, this.top, width - 1, this.height - 1);
            fillGradient(graphics, this.left + 3, this.top + 2, width - 6, this.height - 3, palette[6], palette[4]);
            graphics.setColor(palette[4]);
            graphics.drawRect(this.left + 1, this.top + 1, width - 3, this.height - 3);
            graphics.setColor(palette[5]);
            graphics.drawLine(this.left + 2, this.top + 2, this.left + 2, this.top + this.height - 2);
            graphics.drawLine(this.left + width - 3, this.top + 2, this.left + width - 3, this.top + this.height - 2);
            drawShadow(graphics, this.left, this.top, width, this.height);
        }
        if (flags == 16) {
            int barTop = this.top + inputTop;
            // The BrowserTask is created and scheduled only once per view: first run after 100 ms,
            // then every 100 ms.
            if (pageCacheHolder == null) {
                pageCacheHolder = new BrowserTask(33);
                pageCacheHolder.view = this;
                Browser.canvas.timer.schedule(pageCacheHolder, 100L, 100L);
            }
            int shade = 200;
            fillBox(graphics, this.left, barTop, width, inputHeight + 9, -986896);
            // Gradient toward the right edge of the bar
            for (int lineX = width + this.left - 1; lineX >= 0 && shade <= 240; lineX--, shade++) {
                // Sets the alpha bits to fully opaque. Shade 200 gives 0xffc8c8c8.
                graphics.setColor(0xff000000 | shade << 16 | shade << 8 | shade);
                graphics.drawLine(lineX, barTop, lineX, barTop + inputHeight + 8);
            }
            if (parent.currentItem != null && parseOptionKey(parent.currentItem.url) != 65
                    && Browser.canvas.bottomShade != null) {
                pushClip(graphics, this.left, barTop, width, this.height);
                graphics.drawImage(Browser.canvas.bottomShade, this.left, barTop + inputHeight + 9, 0);
                restoreClip(graphics);
            }
            // Input field frame
            fillBox(graphics, this.left + 3, barTop + 5, fieldWidth + 4, inputHeight, -1);
            graphics.setColor(-2171170);
            graphics.drawLine(this.left + 3, barTop + 4 + inputHeight, this.left + 6 + fieldWidth, barTop + 4 + inputHeight);
            graphics.setColor(-4276546);
            graphics.drawLine(this.left + 3, barTop + 7, this.left + 3, barTop + 4 + inputHeight);
            graphics.setColor(-2171170);
            graphics.drawLine(this.left + 4, barTop + 7, this.left + 4, barTop + 3 + inputHeight);
            graphics.setColor(-1118482);
            graphics.drawLine(this.left + 5, barTop + 7, this.left + 5, barTop + 3 + inputHeight);
            graphics.setColor(-12961222);
            graphics.drawLine(this.left + 3, barTop + 5, this.left + 3, barTop + 5);
            graphics.setColor(-6842473);
            graphics.drawLine(this.left + 3, barTop + 6, this.left + 3, barTop + 6);
            graphics.setColor(-13158601);
            graphics.drawLine(this.left + 6 + fieldWidth, barTop + 5, this.left + 6 + fieldWidth, barTop + 5);
            graphics.setColor(-9408400);
            graphics.drawLine(this.left + 4, barTop + 5, this.left + 5 + fieldWidth, barTop + 5);
            graphics.setColor(-4276546);
            graphics.drawLine(this.left + 4, barTop + 6, this.left + 5 + fieldWidth, barTop + 6);
            graphics.setColor(-1118482);
            graphics.drawLine(this.left + 5, barTop + 7, this.left + 5 + fieldWidth, barTop + 7);
            graphics.setColor(-4276546);
            graphics.drawLine(this.left + 6 + fieldWidth, barTop + 7, this.left + 6 + fieldWidth, barTop + 3 + inputHeight);
            graphics.setColor(-6842473);
            graphics.drawLine(this.left + 6 + fieldWidth, barTop + 6, this.left + 6 + fieldWidth, barTop + 6);
            // Subtraction binds tighter than >>, so this is half the height difference plus one. A
            // 20-high field with a 16-high icon gives 3; max keeps a taller icon from rising above
            // the field.
            int iconTop = Math.max(0, (inputHeight - defaultIcon.getHeight() >> 1) + 1);
            // Centres the default icon in the large icon's width. Widths 24 and 16 give a shift of
            // 4.
            int iconShift = largeIcon.getWidth() - defaultIcon.getWidth() >> 1;
            if (iconVisible) {
                if (defaultIcon == largeIcon) {
                    graphics.drawImage(defaultIcon, this.left + 6, barTop + 5 + iconTop, Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.drawImage(defaultIcon, this.left + 6 + iconShift, barTop + 5 + iconTop, Graphics.LEFT | Graphics.TOP);
                }
            }
            if (multiTapChar != -1) {
                // Character still being composed
                graphics.setColor(12632256);
                graphics.fillRect(this.left + 3 + iconWidth + scrollX + caretX, barTop + 8, pendingCharWidth + 2, lineHeight);
                char[] chars = new char[1];
                chars[0] = (char) multiTapChar;
                graphics.setColor(0);
                drawChars(graphics, 0, chars, 0, 1, this.left + 4 + iconWidth + scrollX + caretX, barTop + 8);
                textWidth += pendingCharWidth;
            } else if (!caretHidden && !clearOnInput && highlightIndex == -1) {
                graphics.setColor(4210752);
                graphics.drawLine(this.left + 4 + iconWidth + scrollX + caretX, barTop + 8,
                        this.left + 4 + iconWidth + scrollX + caretX, barTop + 7 + lineHeight);
            }
            pushClip(graphics, this.left + 4 + iconWidth, barTop + 6, fieldWidth - iconWidth + 2, rowHeight + 2);
            graphics.setColor(0);
            // While a character is being composed, the text is split at the caret and the tail is
            // pushed right by pendingCharWidth to leave room for it.
            if (pendingCharWidth > 0 && caretPos < inputChars.length) {
                drawChars(graphics, 0, inputChars, 0, caretPos, this.left + 4 + iconWidth + scrollX, barTop + 8);
                drawChars(graphics, 0, inputChars, caretPos, inputChars.length - caretPos,
                        this.left + 4 + iconWidth + scrollX + caretX + pendingCharWidth, barTop + 8);
            } else {
                if (clearOnInput) {
                    fillBox(graphics, this.left + 4 + iconWidth + scrollX, barTop + 8, textWidth, lineHeight + 1, 11587839);
                    graphics.setColor(0);
                }
                drawChars(graphics, 0, inputChars, 0, inputChars.length, this.left + 4 + iconWidth + scrollX, barTop + 8);
            }
            // Inline completion from the highlighted suggestion
            if (multiTapChar == -1 && highlightIndex >= 0 && highlightIndex < suggestions.size() - 2) {
                String typedText = this.address;
                String suggestion = (String) suggestions.elementAt(highlightIndex);
                int start = 0;
                int matchIndex = -1;
                // Empty typed text matches at index 0.
                if (typedText.length() == 0) {
                    matchIndex = start;
                } else if (start <= suggestion.length() - typedText.length()) {
                    for (int pos = start; pos <= suggestion.length() - typedText.length(); pos++) {
                        if (regionMatchesIgnoreCase(suggestion, typedText, pos)) {
                            matchIndex = pos;
                            break;
                        }
                    }
                }
                if (matchIndex != -1) {
                    // The completion is the part of the suggestion after matchIndex +
                    // inputText.length(). That sum must not exceed the suggestion's length, or
                    // substring throws, and this branch isn't inside the try below. The completion
                    // is drawn right after the typed text, at textWidth.
                    int completionWidth = stringWidth(0, suggestion.substring(matchIndex + inputText.length()));
                    fillBox(graphics, this.left + 4 + iconWidth + scrollX + textWidth, barTop + 8, completionWidth,
                            lineHeight + 1, 11587839);
                    graphics.setColor(0);
                    drawString(graphics, 0, suggestion.substring(matchIndex + inputText.length()),
                            this.left + 4 + iconWidth + scrollX + textWidth, barTop + 8, Graphics.LEFT | Graphics.TOP);
                }
            }
            restoreClip(graphics);
            // Suggestion list
            if (suggestions.size() > 0) {
                fillBox(graphics, this.left + 3, barTop + listTop, width - 7, listHeight, 16777215);
                graphics.setColor(12632256);
                graphics.drawRect(this.left + 3, barTop + listTop, width - 8, listHeight);
                drawShadow(graphics, this.left + 3, barTop + listTop, width - 7, listHeight + 1);
                int rowWidth = width - 9;
                // The list scrollbar appears only when there are more suggestions than visible
                // rows, and it narrows each row by arrowSize - 1 (5 with the default 6).
                if (visibleRows < suggestions.size()) {
                    rowWidth -= arrowSize - 1;
                    int barY = barTop + listTop + 2;
                    int barBottom = barY + listHeight - 2;
                    int barX = this.left + this.viewportWidth - 4;
                    graphics.setColor(palette[16]);
                    graphics.drawLine(barX, barY - 1, this.left + width - 5, barY - 1);
                    graphics.drawLine(barX, barY, barX, barBottom);
                    graphics.drawLine(this.left + width - 5, barY, this.left + width - 5, barBottom);
                    graphics.setColor(palette[21]);
                    graphics.drawLine(barX + 1, barY, barX + 1, barBottom);
                    graphics.setColor(palette[22]);
                    graphics.drawLine(barX + 2, barY, barX + 2, barBottom);
                    graphics.setColor(palette[23]);
                    graphics.drawLine(barX + 3, barY, barX + 3, barBottom);
                    fillBox(graphics, barX + 4, barY, arrowSize - 5, listHeight - 1, palette[24]);
                    drawThumb(graphics, barX, barTop + getScrollOffset(true), arrowSize - 1, getScrollbarLength(true));
                }
                graphics.setColor(0);
                for (int row = 0; row < visibleRows && row < suggestions.size(); row++) {
                    // highlightIndex is an absolute suggestion index, while row counts from
                    // firstVisibleIndex.
                    if (highlightIndex == row + firstVisibleIndex) {
                        fillBox(graphics, this.left + 4, barTop + listTop + 1 + row * rowHeight, rowWidth, rowHeight, 4482220);
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(0);
                    }
                    String label;
                    // renderedSuggestions runs parallel to suggestions and caches the truncated
                    // labels; a null slot is filled on first draw. It must be at least as long as
                    // suggestions, and the cached labels are kept even if rowWidth later changes.
                    if (renderedSuggestions.elementAt(row + firstVisibleIndex) == null) {
                        label = truncate(0, (String) suggestions.elementAt(row + firstVisibleIndex), rowWidth - 1, "...");
                        renderedSuggestions.setElementAt(label, row + firstVisibleIndex);
                    } else {
                        label = (String) renderedSuggestions.elementAt(row + firstVisibleIndex);
                    }
                    drawString(graphics, 0, label, this.left + 6, barTop + listTop + 1 + row * rowHeight, Graphics.LEFT | Graphics.TOP);
                }
            }
            // The address bar view never falls through to viewport painting.
            return;
        }
        // Any exception in viewport painting is swallowed and ends in the white fill below.
        try {
            if (currentItem != null && currentItem.loadState >= 4) {
                // Holds currentItem's lock for the position read and the whole paint, so code that
                // locks the same item can't change it mid-paint.
                synchronized (currentItem) {
                    // dx and dy are the scroll distance since the last paint; viewX and viewY then
                    // take the item's position.
                    int dx = currentItem.getScrollX() - viewX;
                    int dy = currentItem.getScrollY() - viewY;
                    viewX += dx;
                    viewY += dy;
                    pushClip(graphics, this.left, this.top, width, this.height);
                    int viewportWidth = this.viewportWidth;
                    int viewportHeight = getViewportHeight();
                    // Vertical scrollbar
                    if (viewportWidth != width) {
                        graphics.setColor(palette[16]);
                        graphics.drawLine(this.left + viewportWidth, this.top, this.left + viewportWidth, this.top + viewportHeight - 1);
                        graphics.drawLine(this.left + width - 1, this.top, this.left + width - 1, this.top + this.height - 1);
                        graphics.setColor(palette[21]);
                        graphics.drawLine(this.left + viewportWidth + 1, this.top, this.left + viewportWidth + 1, this.top + viewportHeight);
                        graphics.setColor(palette[22]);
                        graphics.drawLine(this.left + viewportWidth + 2, this.top, this.left + viewportWidth + 2, this.top + viewportHeight + 1);
                        graphics.setColor(palette[23]);
                        graphics.drawLine(this.left + viewportWidth + 3, this.top, this.left + viewportWidth + 3, this.top + viewportHeight + 2);
                        fillBox(graphics, this.left + viewportWidth + 4, this.top, arrowSize - 5, viewportHeight + 4, palette[24]);
                        drawThumb(graphics, this.left + viewportWidth, this.top + getScrollOffset(false), arrowSize - 1,
                                getScrollbarLength(false));
                    }
                    // Horizontal scrollbar
                    if (viewportHeight != this.height) {
                        graphics.setColor(palette[16]);
                        graphics.drawLine(this.left, this.top + viewportHeight, this.left + viewportWidth, this.top + viewportHeight);
                        graphics.drawLine(this.left, this.top + this.height - 1, this.left + width, this.top + this.height - 1);
                        graphics.setColor(palette[21]);
                        graphics.drawLine(this.left, this.top + viewportHeight + 1, this.left + viewportWidth + 1, this.top + viewportHeight + 1);
                        graphics.setColor(palette[22]);
                        graphics.drawLine(this.left, this.top + viewportHeight + 2, this.left + viewportWidth + 2, this.top + viewportHeight + 2);
                        graphics.setColor(palette[23]);
                        graphics.drawLine(this.left, this.top + viewportHeight + 3, this.left + viewportWidth + 3, this.top + viewportHeight + 3);
                        fillBox(graphics, this.left, this.top + viewportHeight + 4, width - 1, arrowSize - 5, palette[24]);
                        drawThumb(graphics, this.left + getThumbOffset(), this.top + viewportHeight, getThumbSize(), arrowSize - 1);
                    }
                    restoreClip(graphics);
                    pushClip(graphics, this.left, this.top, this.viewportWidth, getViewportHeight());
                    // Skips all buffer work when the clip is empty.
                    if (graphics.getClipWidth() > 0 && graphics.getClipHeight() > 0) {
                        if (backBuffer != null) {
                            Graphics bufferGraphics = backBuffer.getGraphics();
                            // The back buffer wraps around; move its origin by the scroll delta
                            bufferOffsetX = (bufferOffsetX + dx) % backBuffer.getWidth();
                            if (bufferOffsetX < 0) {
                                bufferOffsetX += backBuffer.getWidth();
                            }
                            bufferOffsetY = (bufferOffsetY + dy) % backBuffer.getHeight();
                            if (bufferOffsetY < 0) {
                                bufferOffsetY += backBuffer.getHeight();
                            }
                            // Incremental repaint only when no full repaint is pending, the scroll
                            // moved along at most one axis, and the buffer origin on the other
                            // axis is zero. Any other case sets dirty and redraws the whole buffer
                            // below.
                            if (!dirty && (dx == 0 || dy == 0) && (dy == 0 || bufferOffsetX == 0)
                                    && (dx == 0 || bufferOffsetY == 0)) {
                                currentItem.prepareRepaint(flingOffset - viewX, -viewY);
                                // Scrolling by a positive dx exposes a strip of width dx at the
                                // right edge. With a 240-wide buffer and dx = 16, the strip is x
                                // 224..239, full height. A negative dx exposes |dx| columns
                                // starting at x 0.
                                int tileX = dx <= 0 ? 0 : backBuffer.getWidth() - dx;
                                int tileY = dy <= 0 ? 0 : backBuffer.getHeight() - dy;
                                int tileW = dy != 0 ? backBuffer.getWidth() : Math.abs(dx);
                                int tileH = dx != 0 ? backBuffer.getHeight() : Math.abs(dy);
                                // No scroll on either axis gives a zero-width strip, so only the
                                // item's dirty rectangle is repainted.
                                if (tileW == 0) {
                                    tileX = currentItem.dirtyX;
                                    tileY = currentItem.dirtyY;
                                    tileW = currentItem.dirtyWidth;
                                    tileH = currentItem.dirtyHeight;
                                } else if (currentItem.dirtyWidth > 0 && currentItem.dirtyHeight > 0
                                        && intersects(currentItem.dirtyX, currentItem.dirtyY, currentItem.dirtyWidth,
                                                currentItem.dirtyHeight, 0, 0, backBuffer.getWidth(), backBuffer.getHeight())) {
                                    // Grow the exposed strip into the bounding box of the strip
                                    // and the item's dirty rectangle, so both are painted in one
                                    // pass.
                                    if (currentItem.dirtyX < tileX) {
                                        tileW += tileX - currentItem.dirtyX;
                                        tileX = currentItem.dirtyX;
                                    }
                                    tileW = Math.max(tileX + tileW, currentItem.dirtyX + currentItem.dirtyWidth) - tileX;
                                    if (currentItem.dirtyY < tileY) {
                                        tileH += tileY - currentItem.dirtyY;
                                        tileY = currentItem.dirtyY;
                                    }
                                    tileH = Math.max(tileY + tileH, currentItem.dirtyY + currentItem.dirtyHeight) - tileY;
                                }
                                int wrapX = backBuffer.getWidth() - bufferOffsetX;
                                int wrapY = backBuffer.getHeight() - bufferOffsetY;
                                // A tile that crosses both wrap seams can't be split into two
                                // rectangles, so it falls back to a full repaint.
                                if (tileX < wrapX && tileX + tileW > wrapX) {
                                    if (tileY < wrapY && tileY + tileH > wrapY) {
                                        dirty = true;
                                    } else {
                                        drawBufferTile(bufferGraphics, tileX, tileY, wrapX - tileX, tileH);
                                        drawBufferTile(bufferGraphics, wrapX, tileY, tileW - wrapX + tileX, tileH);
                                    }
                                } else if (tileY < wrapY && tileY + tileH > wrapY) {
                                    drawBufferTile(bufferGraphics, tileX, tileY, tileW, wrapY - tileY);
                                    drawBufferTile(bufferGraphics, tileX, wrapY, tileW, tileH - wrapY + tileY);
                                } else {
                                    drawBufferTile(bufferGraphics, tileX, tileY, tileW, tileH);
                                }
                            } else {
                                dirty = true;
                            }
                            if (dirty) {
                                dirty = false;
                                // A full repaint resets the ring origin from flingOffset. With
                                // width 240 and flingOffset 30 the X origin becomes 210; with
                                // flingOffset -30 it becomes 30.
                                if (flingOffset > 0) {
                                    bufferOffsetX = backBuffer.getWidth() - flingOffset;
                                } else {
                                    bufferOffsetX = -flingOffset;
                                }
                                bufferOffsetY = 0;
                                // The clip starts at -flingOffset when the fling is negative, so
                                // the columns left uncovered by the shift keep their old pixels.
                                bufferGraphics.setClip(Math.max(0, -flingOffset), 0,
                                        Math.min(backBuffer.getWidth(), backBuffer.getWidth() - flingOffset), backBuffer.getHeight());
                                fillBox(bufferGraphics, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 16777215);
                                currentItem.paintContent(bufferGraphics, -viewX, -viewY);
                                onContentPainted();
                            }
                            // The rotated buffer is shown in two copies. The first, shifted left
                            // by the offset, shows the buffer from the seam onward. The second, at
                            // width - offset, supplies the part that wrapped to the buffer's
                            // start. When the X offset is zero the split is made vertically
                            // instead.
                            if (bufferOffsetX != 0) {
                                graphics.drawImage(backBuffer, this.left - bufferOffsetX, this.top, Graphics.LEFT | Graphics.TOP);
                                pushClip(graphics, this.left + backBuffer.getWidth() - bufferOffsetX, this.top, bufferOffsetX, getViewportHeight());
                                graphics.drawImage(backBuffer, this.left + backBuffer.getWidth() - bufferOffsetX, this.top, Graphics.LEFT | Graphics.TOP);
                                restoreClip(graphics);
                            } else {
                                graphics.drawImage(backBuffer, this.left, this.top - bufferOffsetY, Graphics.LEFT | Graphics.TOP);
                                pushClip(graphics, this.left, this.top + backBuffer.getHeight() - bufferOffsetY,
                                        this.viewportWidth, bufferOffsetY);
                                graphics.drawImage(backBuffer, this.left, this.top + backBuffer.getHeight() - bufferOffsetY, Graphics.LEFT | Graphics.TOP);
                                restoreClip(graphics);
                            }
                        } else {
                            // With no back buffer, content is painted straight to the screen on
                            // every call, and any horizontal fling shift is dropped.
                            flingOffset = 0;
                            if (hasFlag(1) || hasFlag(4)) {
                                fillBox(graphics, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                                        graphics.getClipHeight(), 16777215);
                            }
                            if (hasType(8)) {
                                if (defaultPalette) {
                                    drawShadowedPanel(graphics, this.left, this.top, this.viewportWidth, this.height, -654311424, true);
                                } else {
                                    int h = this.height;
                                    int w = this.viewportWidth;
                                    int y = this.top;
                                    int x = this.left;
                                    pushClip(graphics, x, y, w, h);
                                    fillBox(graphics, x, y + 5, w, h - 10, 3092271);
                                    // Rounded top and bottom edges
                                    int inset = 20;
                                    // inset goes 20, 11, 6, 4, 3, 2, so the five edge rows are
                                    // indented by 5, 3, 2, 1 and 1 pixels, which rounds the
                                    // corners.
                                    for (int row = 0; row < 5; row++) {
                                        inset = (inset >> 1) + 1;
                                        graphics.drawLine(x + (inset >> 1), y + row, x + w - (inset >> 1) - 1, y + row);
                                        graphics.drawLine(x + (inset >> 1), y + h - row - 1, x + w - (inset >> 1) - 1,
                                                y + h - row - 1);
                                    }
                                    restoreClip(graphics);
                                }
                            }
                            currentItem.paintContent(graphics, this.left - viewX, this.top - viewY);
                            onContentPainted();
                        }
                        currentItem.paintOverlay(graphics, this.left + flingOffset - viewX, this.top - viewY);
                    }
                    restoreClip(graphics);
                }
                return;
            }
        } catch (Exception ignored) {}
        // Reached when there is no item, the item's loadState is below 4, or painting threw.
        fillBox(graphics, this.left, this.top, width, this.height, 16777215);
    }


    /** Repaints one region of the wrapping back buffer. */
    private void drawBufferTile(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        // Clamp negative tile coordinates
        if (clipX < 0) {
            clipW += clipX;
            clipX = 0;
        }
        if (clipY < 0) {
            clipH += clipY;
            clipY = 0;
        }

        // Tile coordinates are relative to the view. Adding the ring offset maps them into the
        // buffer, wrapping at most once.
        int srcX = clipX + this.bufferOffsetX;
        int srcY = clipY + this.bufferOffsetY;
        int dx = this.bufferOffsetX;
        int dy = this.bufferOffsetY;

        // After wrapping, the width is cut so the tile ends at bufferOffsetX, the seam, and never
        // overwrites the unwrapped part.
        if (srcX >= backBuffer.getWidth()) {
            srcX -= backBuffer.getWidth();
            dx -= backBuffer.getWidth();
            clipW = Math.min(srcX + clipW, this.bufferOffsetX) - srcX;
        }

        if (srcY >= backBuffer.getHeight()) {
            srcY -= backBuffer.getHeight();
            dy -= backBuffer.getHeight();
            clipH = Math.min(srcY + clipH, this.bufferOffsetY) - srcY;
        }

        // Clip to the tile; the left edge is never below -flingOffset, matching the full-repaint
        // clip.
        g.setClip(Math.max(srcX, -flingOffset), srcY, clipW, clipH);

        if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
            int color = 0xFFFFFF; // white fill
            fillBox(g, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), color);
            // Content is painted with the same rotation as the buffer, so it lands in the tile's
            // wrapped position.
            currentItem.paintContent(g, flingOffset + dx - viewX, dy - viewY);
        }
    }


    /**
     * Both this view's top-left corner and its bottom-right corner, one past the last pixel, must
     * pass other.hitTest. The other two corners aren't checked.
     */
    public final boolean overlaps(ProxyClient other) {
        return other.hitTest(left, top) && other.hitTest(left + width, top + height);
    }


    /** Viewport height, less the horizontal scrollbar when the content is wider than the viewport. */
    public final int getViewportHeight() {
        // The horizontal bar costs arrowSize rows, or arrowSize - 1 (5 by default) under flag 5
        // when top + height is below logicalHeight.
        return width == viewportWidth || currentItem == null || currentItem.getTotalWidth() <= viewportWidth ? height
                : hasFlag(5) && top + height < BrowserCanvas.logicalHeight ? height - arrowSize + 1 : height - arrowSize;
    }

    
    private void startRequest(Object[] entry, String referrer, boolean reuseCache,
            boolean toggleImages, boolean keepPosition, boolean playTransition) {

        cancelPending();

        if (currentItem != null)
            currentItem.stop();

        Callback existing = Callback.lookup(entry);

        // Without reuseCache, a page already held for these arguments is shown again instead of
        // being requested.
        if (!reuseCache && existing != null) {
            existing.setArgs(entry);
            showPage(existing, playTransition);
            onPageEvent(existing);
        } else {
            // A compact request is sent only when payloadLoaded is set and the cache is stale: expired,
            // older than 345600000 ms (96 hours), or dated after the current clock. Input that
            // looks like a URL is excluded.
            compact = payloadLoaded
                    && (BookmarkStore.expired
                            || (BrowserCanvas.frameTime - cacheTime) > 345600000L
                            || System.currentTimeMillis() < cacheTime)
                    && !isUrlLike((String) entry[0]);

            Object[] compactPayload = new Object[10];
            if (compact) {
                // asked for now: the next one is due when this one is stale
                cacheTime = System.currentTimeMillis();
                compactPayload[0] = new String(cipherBytes, 10, 31);
                compactPayload[1] = null;
                compactPayload[2] = null;
                compactPayload[3] = null;
                compactPayload[4] = null;
                compactPayload[5] = null;
                compactPayload[6] = null;
                compactPayload[7] = new int[6];
                compactPayload[8] = null;
                compactPayload[9] = null;
                // The compact payload replaces the caller's arguments, and no URL is passed to
                // load.
                referrer = null;
            }
            
            handler = new Callback(this);
            handler.reuseCache = reuseCache;
            handler.setArgs(compact ? compactPayload : entry);
            handler.toggleImages = toggleImages;
            handler.load(referrer, keepPosition);
        }
    }

    
    public final void paintBackBuffer() {
        // The back buffer is painted at most once. backBufferDrawn stays set until something else
        // clears it.
        if (backBuffer == null || backBufferDrawn) {
            return;
        }
        Graphics g = backBuffer.getGraphics();
        drawShadowedPanel(g, 0, 0, backBuffer.getWidth(),
                backBuffer.getHeight(), 553648128, false);
        backBufferDrawn = true;
    }

    
    // Copies a back-reference from the sliding window; true once the output limit is reached.
    private boolean flushCopy() {
        while (copyLength-- > 0) {
            bufferA[bufferPos++] = bufferA[copySource++];

            // Only the source wraps here. The destination cannot pass the window end because
            // outputLimit is never beyond bitCount2.
            if (copySource == bitCount2) {
                copySource = 0;
            }
            if (outputLimit == bufferPos) {
                return true;
            }
        }
        return false;
    }


    private boolean inflateCodes() throws IOException {

        // A back-reference cut off by the output limit on the previous call is finished before any
        // new symbol is decoded.
        if (copyLength > 0 && flushCopy()) {
            return true;
        }

        int symbol;
        while ((symbol = decodeSymbol(literalTree)) != 256) {
            if (symbol > 256) {
                symbol -= 257;
                if (symbol >= lengthBase.length) {
                    throw new IOException();
                }
                copyLength = lengthBase[symbol];

                // Length indices 8-27 carry (index >> 2) - 1 extra bits, so index 8 takes 1 bit
                // and index 27 takes 5. Index 28 is a fixed maximum length with none.
                if (symbol > 7 && symbol != 28) {
                    copyLength += readBits((symbol >> 2) - 1);
                }

                int dist = decodeSymbol(distanceTree);
                if (dist < 0 || dist >= distanceBase.length) {
                    throw new IOException();
                }
                int offset = distanceBase[dist];

                // Distance codes above 3 carry (dist >> 1) - 1 extra bits, so code 4 takes 1 bit
                // and code 29 takes 13.
                if (dist > 3) {
                    offset += readBits((dist >> 1) - 1);
                }

                // A distance longer than the window would read bytes that were never kept.
                if (offset > bitCount2) {
                    throw new IOException();
                }

                copySource = bufferPos - offset;

                // A negative source means the reference reaches back across the ring's wrap point.
                if (copySource < 0) {
                    copySource = bitCount2 + copySource;
                }

                if (flushCopy()) {
                    return true;
                }
            } else {
                bufferA[bufferPos++] = (byte) symbol;
            }

            if (outputLimit == bufferPos) {
                return true;
            }
        }

        return false;
    }

    
    private int decodeStream(byte[] buffer, int offset, int length) throws IOException {
        inflateCount = 0;

        // The window is a ring of bitCount2 bytes. Wrapping only when bufferPos has reached its
        // end keeps each call's output in one contiguous stretch from startPos, which the
        // arraycopy below relies on.
        if (bufferPos == bitCount2) {
            bufferPos = 0;
        }

        int toRead = length;
        // Output stops at the end of the window, so a call may return fewer bytes than asked. For
        // example, with a window of 32768, bufferPos 32000 and length 2000, at most 768 bytes come
        // back, and the next call starts again at 0.
        int remaining = bitCount2 - bufferPos;

        if (toRead < remaining) {
            remaining = toRead;
        }

        outputLimit = bufferPos + remaining;
        int startPos = bufferPos;

        decode:
        while (outputLimit != bufferPos && inputPos < inputEnd) {
            // States 0, 1 and 2 are DEFLATE block types read from the header. Each falls through
            // into its resumable state (3 stored, 4 fixed, 5 dynamic), so a block cut off by a
            // full output resumes in place on the next call. State 7 means the final block is
            // done.
            switch (blockCount) {
            case 0: {
                // Stored blocks begin on a byte boundary, so any bits left in bitBuffer are
                // dropped. The second 16-bit field, the complement of the length, is read but not
                // checked.
                bitCount = 0;
                copyLength = readBits(16);
                readBits(16);
                blockCount = 3;
            }

            case 3:
                while (copyLength > 0) {
                    copyLength--;
                    bufferA[bufferPos++] = (byte) nextInputByte();

                    if (outputLimit == bufferPos) {
                        break decode;
                    }
                }
                break;

            case 1: {
                int i = 0;

                // These are the fixed-code literal/length bit lengths: 8 for 0-143, 9 for 144-255,
                // 7 for 256-279 and 8 for 280-287. They must match exactly or every later symbol
                // decodes wrongly.
                while (i < 144) {
                    digits[i++] = 8;
                }
                while (i < 256) {
                    digits[i++] = 9;
                }
                while (i < 280) {
                    digits[i++] = 7;
                }
                while (i < 288) {
                    digits[i++] = 8;
                }

                buildHuffmanTable(digits, 288, literalTree);

                for (i = 0; i < 32; i++) {
                    digits[i] = 5;
                }

                buildHuffmanTable(digits, 32, distanceTree);
                blockCount = 4;
            }

            case 4: {
                if (inflateCodes()) {
                    break decode;
                }
                break;
            }

            case 2: {
                int hlit = readBits(5) + 257;
                int hdist = readBits(5) + 1;
                int hclen = readBits(4) + 4;

                for (int i = 0; i < 19; i++) {
                    // Position of the i-th code-length code in the permuted order
                    int slot = i < 3 ? i + 16 : 
                        i == 3 ? 0 : (i & 1) == 1 ? 7 - (i - 5 >>> 1) : 8 + (i - 4 >>> 1);
                    // Code-length codes past hclen are absent from the stream and must be zero, so
                    // stale entries in digits are never reused.
                    digits[slot] = i >= hclen ? (byte) 0 : (byte) readBits(3);
                }

                short[] lengthTree = new short[36];
                buildHuffmanTable(digits, 19, lengthTree);

                buildHuffmanTable(expandLengths(lengthTree, hlit), hlit, literalTree);
                buildHuffmanTable(expandLengths(lengthTree, hdist), hdist, distanceTree);

                blockCount = 5;
            }

            case 5: {
                if (inflateCodes()) {
                    break decode;
                }
                break;
            }

            case 7:
                return 0;

            default:
                break;
            }

            // This line is reached only once the current block has ended. The final-block flag was
            // read with that block's header, so it decides here whether to stop or read the next
            // 3-bit header.
            if (finalBlock == 1) {
                blockCount = 7;
                break;
            }

            // The header order is one bit for the final flag, then two bits for the type, least
            // significant bit first.
            finalBlock = readBits(1);
            blockCount = readBits(2);
        }

        if (buffer != null) {
            System.arraycopy(bufferA, startPos, buffer, offset, bufferPos - startPos);
        }

        return bufferPos - startPos;
    }


    private int readBits(int n) throws IOException {
        int bits = 0;

        for (int i = 0; i < n; i++) {
            if (bitCount == 0) {
                bitBuffer = nextInputByte();
                bitCount = 8;
            }

            // Bits are taken least significant first, with a new byte loaded whenever the buffer
            // empties.
            bits |= (bitBuffer & 1) << i;
            bitBuffer >>>= 1;
            bitCount--;
        }

        return bits;
    }

    
    private int getAdvanceAt(int ch) {
        return keyBytes2[mapGlyph(ch)] + bitCount;
    }

    
    private void markEvent(int height) {
        lastEventTime = System.currentTimeMillis();
        this.height = height;
    }

    
    private void allocateOutput(int capacity) {
        outBuffer = new ByteOutput(capacity);
    }

    
    private void handleKeyPress(int key, int holdTicks) {
        if (charBlocks == null) {
            return;
        }

        if (key == -6 || key == -7) {
            return;
        }

        if (key == -11 && defaultLimit == 2) {
            key = 49;
        }

        // A press counts as a repeat only while a character is pending (multiTapChar != -1), with
        // the same key as last time (multiTapKey), within 1000 ms. That lets it cycle the pending
        // character instead of committing it.
        boolean repeatedKey = multiTapChar != -1 && this.multiTapKey == key && System.currentTimeMillis() - lastEventTime < 1000L;
        boolean committed = false;
        boolean rebuildSuggestionsNeeded = true;

        if (multiTapChar != -1 && !repeatedKey) {
            committed = commitPendingChar(true);
        }

        switch (key) {
        case -8:
            if (clearOnInput) {
                inputText = new StringBuffer();
            } else if ((committed || highlightIndex == -1) && inputText.length() > 0 && caretPos > 0) {
                inputText.deleteCharAt(--caretPos);
            }

            highlightIndex = -1;
            break;

        case -5:
            pageCacheHolder = null;

            if (!committed) {
                // The last two suggestion entries are actions, not text. The last reloads the
                // page, and the one before it uses the first pending record. Text suggestions are
                // therefore only those below size - 2.
                if (highlightIndex != -1 && highlightIndex == suggestions.size() - 1) {
                    Browser.canvas.showInput(address);
                } else {
                    Browser.canvas.closePage(this);

                    String navTarget;

                    if (highlightIndex == -1 || suggestions.size() == 0) {
                        navTarget = address;
                        Browser.canvas.addRecentUrl(address);
                    } else if (highlightIndex == suggestions.size() - 2) {
                        navTarget = (String) getRecordAt(pending, 0)[0];
                        Browser.canvas.openLink(navTarget, address);
                        navTarget = address;
                    } else {
                        navTarget = (String) suggestions.elementAt(highlightIndex);
                        Browser.canvas.addRecentUrl(navTarget);
                    }

                    Callback callback2 = parent.currentItem;
                    // The chosen target is stored as an option only when the current item's URL
                    // key parses to 65.
                    if (navTarget != null && parseOptionKey(callback2.url) == 65) {
                        callback2.properties.put("o:a", navTarget);
                    }
                }

                rebuildSuggestionsNeeded = false;
            }
            break;

        case Canvas.UP:
            if (!committed) {
                if (highlightIndex < 0) {
                    // Moving up from no highlight wraps to the last entry. Moving down past the
                    // last returns to -1, so the text field itself is reachable.
                    highlightIndex = suggestions.size() - 1;
                } else {
                    highlightIndex--;
                }

                if (suggestions.size() == 0) {
                    rebuildSuggestionsNeeded = true;
                } else {
                    rebuildSuggestionsNeeded = false;
                }
            }
            break;

        case Canvas.LEFT:
            if (highlightIndex != -1 && highlightIndex < suggestions.size() - 2) {
                inputText = new StringBuffer((String) suggestions.elementAt(highlightIndex));
                highlightIndex = -1;
            }
            caretPos = Math.max(0, Math.min(caretPos, inputText.length()) - 1);
            break;

        case Canvas.RIGHT:
            if (clearOnInput) {
                caretPos = inputText.length();
                break;
            }

            if (committed) {
                break;
            } else if (highlightIndex != -1 && highlightIndex < suggestions.size() - 2) {
                inputText = new StringBuffer((String) suggestions.elementAt(highlightIndex));
                highlightIndex = -1;
                caretPos = inputText.length();
            } else {
                caretPos = Math.min(inputText.length(), caretPos + 1);
            }
            break;

        case Canvas.DOWN:
            if (committed) {
                break;
            }

            if (clearOnInput) {
                caretPos = inputText.length();
            } else {
                if (highlightIndex >= suggestions.size() - 1) {
                    highlightIndex = -1;
                } else {
                    highlightIndex++;
                }
            }

            if (suggestions.size() == 0) {
                rebuildSuggestionsNeeded = true;
            } else {
                rebuildSuggestionsNeeded = false;
            }
            break;

        default:
            int mappedChar = mapKeyCode(key, multiTapChar, holdTicks > 0);

            if (mappedChar == -1) {
                break;
            }

            if (clearOnInput) {
                inputText = new StringBuffer();
            }

            // Codes 8 and 127 both delete the character before the caret.
            if (mappedChar == 8 || mappedChar == 127) {
                if ((committed || highlightIndex == -1) && inputText.length() > 0 && caretPos > 0) {
                    inputText.deleteCharAt(--caretPos);
                }

                highlightIndex = -1;
                break;
            }

            multiTapChar = (char) mappedChar;

            // Find the key's character block; keys with several characters wait for a repeat press
            for (int j = charBlocks.length - 1; j > 0; j--) {
                if (charBlocks[j][0] != (char) key) {
                    continue;
                } else {
                    if (charBlocks[j].length > 2) {
                        rebuildSuggestionsNeeded = false;
                        break;
                    }

                    committed = commitPendingChar(true);
                    break;
                }
            }

        }

        if (rebuildSuggestionsNeeded) {
            rebuildSuggestions(committed);
        }

        updateAddressLayout();
        // clearOnInput affects only the first key after it is set. The time and key recorded here
        // drive repeat detection on the next press.
        clearOnInput = false;
        lastEventTime = System.currentTimeMillis();
        this.multiTapKey = key;
    }

    
    public final void dispatchKey(int key, int holdTicks) {
        // Flag 16 sends every key to text input instead of page navigation.
        if (hasType(16)) {
            handleKeyPress(key, holdTicks);
            return;
        }

        int pageWidth = currentItem.getPageWidth();
        int docHeight = currentItem.getPageHeight();

        switch (key) {
        case Canvas.KEY_NUM1:
            currentItem.setEditing(false);
            break;

        case Canvas.KEY_NUM0:
            Browser.canvas.menuRequested = true;
            break;

        case Canvas.KEY_NUM5:
            currentItem.setOwnWidth(!currentItem.isOwnWidth());
            break;

        case Canvas.LEFT:
            if (hasFlag(2)) {
                Browser.canvas.closePage(this);
            } else {
                currentItem.moveCursor(-1, 0, holdTicks);
            }
            break;

        case Canvas.RIGHT:
            if (hasFlag(2)) {
                currentItem.openSelected();
            } else {
                currentItem.moveCursor(1, 0, holdTicks);
            }
            break;

        case Canvas.UP:
            currentItem.moveCursor(0, -1, holdTicks);
            break;

        case Canvas.DOWN:
            currentItem.moveCursor(0, 1, holdTicks);
            break;

        // These scroll by one full page height or width.
        case Canvas.KEY_NUM2:
        case -9:
            currentItem.scroll(0, -docHeight, true, true);
            break;

        case Canvas.KEY_NUM6:
            currentItem.scroll(pageWidth, 0, true, true);
            break;

        case Canvas.KEY_NUM8:
        case -10:
            currentItem.scroll(0, docHeight, true, true);
            break;

        case Canvas.KEY_NUM4:
            currentItem.scroll(-pageWidth, 0, true, true);
            break;

        case -5:
            currentItem.activateFocus();
            break;
        }
    }

    public final void handleKey(int key, int holdTicks) {
        dispatchKey(key, holdTicks);
    }

    
    // Draws one glyph, building its image from the palette on first use; returns its advance.
    private int drawChar(Graphics g, int ch, int x, int y) {
        int index = mapGlyph(ch);

        if (index != 0) {
            int typeKey = byteBuffer[index];

            if (callback.images[typeKey] == null) {
                // A glyph image is built once per type from count = glyphHeight * blockCount palette
                // indices. Type n's pixels start at n * count in glyphPixels.
                int count = glyphHeight * blockCount;
                int offset = typeKey * count;

                for (int i = 0; i < count; i++) {
                    pixelBuffer[i] = callback.shades[buffer[i + offset]];
                }

                callback.images[typeKey] = Image.createRGBImage(pixelBuffer, blockCount, glyphHeight, true);
            }

            g.drawRegion(callback.images[typeKey], ipad[index], 0, keyBytes2[index], glyphHeight, 0, x, y, 0);
        }

        // The advance is the glyph width plus bitCount spacing, and it applies even when index 0
        // draws nothing. getAdvanceAt must give the same value so that measured and drawn text
        // line up.
        return keyBytes2[index] + bitCount;
    }


	// Handles a command or URL; a prefix such as "menu:", "get:" or "cwd:" selects the action.
	public final synchronized void processCommand(String url, String referrer, String postData, Hashtable headers) {
		// An empty URL returns before anything else, so it neither cancels the current load nor
		// updates lastViewCommand.
		if (url.length() == 0) {
			return;
		}
		// A running load is cancelled only while bufferPos is non-negative, and this happens
		// before any prefix is examined.
		if (currentItem != null && bufferPos >= 0) {
			currentItem.cancel();
		}
		boolean fullReload = true;
		int command = commandId(url);
		int pageCommand = -1;
		// pageCommand identifies the page on screen, not the requested URL. It stays -1 when no
		// item is loaded, so every branch keyed on pageCommand is skipped then.
		if (currentItem != null) {
			pageCommand = commandId(currentItem.url);
		}
		if (hasPrefix(url, "menu:")) {
			Browser.canvas.showPopup(stripPrefix(url), postData, 2, this);
			return;
		}
		// The && binds first. This fires for "cbox:" wrapping command 45092, or for 45092 given
		// directly. The single assignment keeps tabsEnabled and skipIntro equal after the flip.
		if (hasPrefix(url, "cbox:") && commandId(stripPrefix(url)) == 45092 || command == 45092) {
			BrowserCanvas.tabsChosen = BrowserCanvas.tabsEnabled = !BrowserCanvas.tabsEnabled;
			settingsOutdated = true;
			Browser.canvas.dismiss(this);
			Browser.canvas.dismiss(parent);
			return;
		}
		if (hasPrefix(url, "si:")) {
			parent.parent.setText(stripPrefix(url));
			Browser.canvas.dismiss(this);
			Browser.canvas.dismiss(parent);
			return;
		}
		if (hasFlag(16) && command == 132) {
			dispatchKey(-8, 0);
			return;
		}
		if (currentItem != null && hasFlag(2)) {
			if (command == 115) {
				currentItem.stop();
				return;
			}
			Browser.canvas.dismiss(this);
			if (command != 114 || parent.hasFlag(2)) {
				parent.openUrl(url, referrer, postData);
			}
			if (command == 129 && parent.hasFlag(16)) {
				Browser.canvas.dismiss(parent);
			}
			return;
		}
		if (currentItem != null && hasFlag(8) && pageCommand == 76) {
			Browser.canvas.dismiss(this);
			if (command != 114) {
				parent.openUrl(url, referrer, postData);
			}
			return;
		}
		// While the current item is loading, "nint:" requests are dropped. Otherwise the prefix is
		// removed and command is recomputed, so every later prefix check and the switch see the
		// inner URL.
		if (hasPrefix(url, "nint:")) {
			if (currentItem != null && currentItem.isLoading()) {
				return;
			}
			command = commandId(url = stripPrefix(url));
		}
		if (hasPrefix(url, "dialog:")) {
			Browser.canvas.showPopup(stripPrefix(url), postData, 4, this);
			return;
		}
		if (hasPrefix(url, "overlay:")) {
			Browser.canvas.showPopup(stripPrefix(url), postData, 8, this);
			return;
		}
		if (hasPrefix(url, "openp:")) {
			Browser.canvas.dismiss(this);
			Browser.canvas.open(stripPrefix(url));
			return;
		}
		if (hasPrefix(url, "get:")) {
			String path = stripPrefix(url);
			startTask(new ProxyClient(this, path, this));
			return;
		}
		if (hasPrefix(url, "cwd:")) {
			String path = stripPrefix(url);
			if ("/".equals(path)) {
				ConnectionFactory.currentFile = null;
				ConnectionFactory.currentDir = null;
			} else if ("..".equals(path)) {
				int slash;
				// The search starts at length - 2 to skip the trailing slash. For "/a/b/",
				// lastIndexOf('/', 3) is 2, giving "/a/". A match at index 0 or none clears
				// currentDir, so "/a/" goes to the root.
				if ((slash = ConnectionFactory.currentDir.lastIndexOf(47, ConnectionFactory.currentDir.length() - 2)) > 0) {
					ConnectionFactory.currentDir = ConnectionFactory.currentDir.substring(0, slash + 1);
				} else {
					ConnectionFactory.currentDir = null;
				}
			} else {
				ConnectionFactory.currentDir = path;
			}
			startTask(new ProxyClient(this, 0, 0));
			return;
		}
		if (hasPrefix(url, "put:")) {
			String path = stripPrefix(url);
			UploadThread uploader;
			(uploader = new UploadThread(this, path)).setPriority(1);
			uploader.start();
			return;
		}
		if (hasPrefix(url, "mkdir:")) {
			BrowserCanvas.showInput(getResourceString(167), "New_Folder", 0, false);
			return;
		}
		if (hasPrefix(url, "open:") && commandId(referrer) != -1) {
			handler = new Callback(this);
			String path = stripPrefix(url);
			// Only the text after the first ':' of the stripped path is opened. This branch
			// applies only when the referrer maps to a known command.
			handler.open(path.substring(path.indexOf(58) + 1));
			return;
		}
		if (hasPrefix(url, "sets:")) {
			ConnectionFactory.hasSaveFolder(true);
			Browser.canvas.dismiss(this);
			Browser.canvas.openUrl(charTag(134), null, "r");
			return;
		}
		if (hasPrefix(url, "set:")) {
			startTask(new ProxyClient(this, 0, 0, 0, 0));
			// the file browser shown as the page stays, and is built again
			if (!hasFlag(1))
				Browser.canvas.dismiss(this);
			return;
		}
		boolean toggleImages = false;
		// These two toggles are checked in this order. "tssr:timg:x" applies both, but
		// "timg:tssr:x" leaves "tssr:x" as the URL. Either toggle turns off the full reload for
		// command 83.
		if (hasPrefix(url, "tssr:")) {
			ssrEnabled = !ssrEnabled;
			command = commandId(url = stripPrefix(url));
			fullReload = false;
		}
		if (hasPrefix(url, "timg:")) {
			toggleImages = true;
			command = commandId(url = stripPrefix(url));
			fullReload = false;
		}
		if (currentItem != null && currentItem.listMode) {
			if (command == 115) {
				currentItem.close(false);
				return;
			}
			if (pageCommand == 60 && command == 116) {
				currentItem.close(false);
				return;
			}
			if (pageCommand == 60 && command == 81 && ConnectionFactory.currentDir != null) {
				openUrl("cwd:..", null, null);
				return;
			}
			if (command == 113) {
				// joins the selected entries with NUL separators
				Hashtable selection = currentItem.params;
				StringBuffer buffer = new StringBuffer();
				Enumeration enumeration = selection.elements();
				while (enumeration.hasMoreElements()) {
					if (buffer.length() != 0) {
						buffer.append("\0");
					}
					buffer.append((String) enumeration.nextElement());
				}
				parent.currentItem.submit(buffer.toString(), false);
			} else if (command != 114) {
				if (pageCommand == 54) {
					int position = parseNumber(url);
					if (Callback.currentList != bookmarkStore.items && Callback.currentList != BrowserCanvas.visitedPages) {
						Callback.speedDialIndex = position - 1;
						parent.currentItem.action = "keep";
						parent.rebuildPage();
					} else {
						// record is null when position is out of range. The up-link and folder
						// checks come first and return before record is read.
						Object[] record = position >= 0 && position < Callback.currentList.size() ? (Object[]) Callback.currentList.elementAt(position)
								: null;
						if (isUpLink(url)) {
							bookmarkStore.goUp();
							rebuildPage();
							return;
						}
						if (isFolder(record)) {
							bookmarkStore.openFolder(position);
							rebuildPage();
							return;
						}
						// The first three fields of the chosen record are copied into the shared
						// Callback.fields for the parent page to pick up after "keep".
						for (int i = 0; i < 3; i++) {
							Callback.fields[i] = record[i];
						}
						parent.currentItem.action = "keep";
						parent.rebuildPage();
					}
				} else {
					parent.currentItem.submit(url, false);
				}
			}
			Browser.canvas.dismiss(this);
			return;
		}
		// Select in the file browser shown as the page opens the focused entry, as in a menu
		if (command == 115 && pageCommand == 60) {
			currentItem.activateFocus();
			return;
		}
		if (command == 115 && currentItem != null) {
			currentItem.stop();
			return;
		}
		// Sub-commands 903 and 902 navigate folders here. Any other "bookmark:" URL falls through
		// to the default case and opens the entry as an "ext:" URL.
		if (hasPrefix(url, "bookmark:") && subCommandId(url) == 903) {
			bookmarkStore.openFolder(parseIndex(url));
			Browser.canvas.showFolder(bookmarkStore.path);
			return;
		}
		if (hasPrefix(url, "bookmark:") && subCommandId(url) == 902) {
			bookmarkStore.goUp();
			Browser.canvas.showFolder(bookmarkStore.path);
			return;
		}
		switch (command) {
			case 39:
				Browser.canvas.setLandscape(!landscape);
				break;
			case 41:
				moveEntry(searchEngines, -1);
				break;
			case 42:
				moveEntry(searchEngines, 1);
				break;
			case 49:
				if (BrowserCanvas.signedIn) {
					BrowserTask job;
					(job = new BrowserTask(31)).screenState = this;
					startTask(job);
				}
				break;
			case 51:
				if (currentItem != null) {
					currentItem.findNext(1);
				}
				break;
			case 53:
				{
					// Callback.fields[0] keeps its previous value unless postData carries a "b"
					// parameter.
					if (getQueryParam(postData, "b") != null) {
						Callback.fields[0] = getQueryParam(postData, "b");
					}
					openUrl(new StringBuffer().append("server:gettitle?u=").append(urlEncode((String) Callback.fields[0])).toString(), null,
							null);
					break;
				}
			case 59:
				currentItem.reload(false);
				break;
			case 79:
				Browser.exitApp();
				return;
			case 80:
				currentItem.pendingInput = null;
				if (inputMode() != 0) {
					resetInput();
					Browser.canvas.showPopup("", null, 16, this);
					break;
				}
				Browser.canvas.showInput("www.");
				break;
			case 81:
				goHistory(-1, 0);
				break;
			case 82:
				goHistory(1, 0);
				break;
			case 83:
				reloadCurrentPage(fullReload, toggleImages);
				break;
			case 92:
			case 93:
			case 96:
				{
					// "s" is set before the current page is re-dispatched through this same
					// synchronized method. The lock is re-entrant, so the nested call proceeds.
					currentItem.params.put("s", "1");
					processCommand(currentItem.url, currentItem.url, currentItem.postData(), currentItem.formFiles);
					break;
				}
			case 94:
				{
					String base;
					if ((base = currentItem.baseUrl()) != null && base.length() > 0 && !base.startsWith("myopera:///b/f/")) {
						openUrl(new StringBuffer().append(base).append("/c/").toString(), currentItem.url, currentItem.postData());
					}
					break;
				}
			case 97:
				closeUp(-1);
				moveEntry(bookmarkStore.items, -1);
				break;
			case 98:
				closeUp(1);
				moveEntry(bookmarkStore.items, 1);
				break;
			case 110:
				cancelPending();
				break;
			case 113:
				if (hasFlag(16)) {
					handleKeyPress(-5, 0);
					break;
				}
				if (pageCommand == 60 && currentItem != null) {
					autoOpen = false;
					startTask(new ProxyClient(this, 0, 0, 0, 0, 0, 0, 0));
					break;
				}
				Browser.canvas.dismiss(this);
				break;
			case 114:
				BrowserCanvas.showHelp = false;
				if (!hasFlag(1)) {
					if (saveOnClose) {
						ConnectionFactory.chooseSaveFolder();
					}
					Browser.canvas.dismiss(this);
					break;
				}
				goHistory(-1, 65);
				break;
			case 116:
				if (pageCommand == 73) {
					currentItem.clearHistory();
					goHistory(-1, 0);
					break;
				}
				if (pageCommand == 4096) {
					currentItem.clearCookies();
					Browser.canvas.open(internalUrl(73));
					break;
				}
				if (pageCommand == 5376) {
					currentItem.clearCache();
					Browser.canvas.open(internalUrl(5376));
					break;
				}
				// The listed page commands all save the current item into a list and then reload
				// the parent. Pages 47 and 135 are handled separately, and other pages do nothing.
				if (pageCommand != 101 && pageCommand != 100 && pageCommand != 45 && pageCommand != 44 && pageCommand != 52
						&& pageCommand != 89 && pageCommand != 141 && pageCommand != 8193) {
					if (pageCommand == 47) {
						currentItem.addTo(searchEngines);
						searchIndex = searchEngines.size() - 1;
						Browser.canvas.open(internalUrl(109));
						break;
					}
					if (pageCommand == 135) {
						Browser.canvas.dismiss(this);
						startTask(new ProxyClient(this));
					}
					break;
				}
				Browser.canvas.dismiss(this);
				if (pageCommand != 100 && pageCommand != 89 && pageCommand != 8193) {
					// Target list: 52 goes to speedDials, 141 to savedPages, commands up to 47 to
					// searchEngines, and the rest to bookmarks. Pages 100, 89 and 8193 instead
					// pick speedDials or bookmarks by Callback.speedDialIndex.
					currentItem.addTo(pageCommand != 52 ? pageCommand != 141 ? pageCommand <= 47 ? searchEngines : bookmarkStore.items : savedPages : speedDials);
				} else if (Callback.speedDialIndex >= 0) {
					currentItem.addTo(speedDials);
				} else {
					currentItem.addTo(bookmarkStore.items);
				}
				// Page 89 saves without reloading the parent list.
				if (pageCommand != 89) {
					parent.listDirty = true;
					parent.reloadCurrentPage(true, false);
				}
				// Pages with command up to 47 stop here. The rest hide the menu and reopen page 49
				// when the layout changed.
				if (pageCommand <= 47) {
					break;
				}
				BrowserCanvas.showHelp = false;
				if (BrowserCanvas.syncRevision != BrowserCanvas.syncedRevision) {
					openUrl(internalUrl(49), null, null);
				}
				break;
			case 117:
				currentItem.reload(true);
				break;
			case 119:
				currentItem.save();
				break;
			case 120:
				Browser.canvas.toggleMode();
				break;
			case 121:
				switch (pageCommand) {
					case 32:
						BrowserCanvas.recentUrls.removeAllElements();
						BrowserCanvas.visitedPages.removeAllElements();
						BrowserCanvas.clearItemCaches();
						deleteRecordStore("h1");
						cachedHistory = null;
						saveSettings(false);
						Browser.canvas.dismiss(this);
						Browser.canvas.open(internalUrl(65));
						break;
					case 33:
						Browser.canvas.dismiss(this);
						Browser.canvas.open("server:reset");
						break;
					case 43:
					case 50:
					case 99:
					case 139:
						{
							int index = parent.getSelectedIndex();
							if (pageCommand == 139) {
								// The saved page's path is read before the record below is
								// blanked, so the task still receives it.
								String path = (String) getRecordAt(savedPages, index)[0];
								startTask(new ProxyClient(path));
							}
							Vector vector;
							// Target list: 99 is bookmarks, 50 is speedDials, 139 is savedPages,
							// and 43 falls to searchEngines.
							if ((vector = pageCommand != 99 ? pageCommand != 50 ? pageCommand != 139 ? searchEngines : savedPages : speedDials : bookmarkStore.items) != null) {
								Object[] record;
								(record = getRecordAt(vector, index))[1] = "";
								record[0] = vector != speedDials ? "" : "www.";
								record[2] = null;
								// A type-97 record is removed, except in speedDials where it
								// becomes type 83. Saved pages are always removed, and other
								// records are kept as type 82.
								if (getIntAt(record, 5) == 97) {
									if (vector != speedDials) {
										vector.removeElementAt(index);
									} else {
										record[5] = new Integer(83);
									}
								} else if (vector == savedPages) {
									vector.removeElementAt(index);
								} else {
									record[5] = new Integer(82);
								}
								saveList(vector, true);
							}
							Browser.canvas.dismiss(this);
							parent.listDirty = true;
							parent.reloadCurrentPage(true, false);
							if (pageCommand != 99 && pageCommand != 50) {
								break;
							}
							BrowserCanvas.showHelp = false;
							if (BrowserCanvas.syncRevision != BrowserCanvas.syncedRevision) {
								openUrl(internalUrl(49), null, null);
							}
							break;
						}
					case 46:
						Browser.canvas.dismiss(this);
						Browser.canvas.open(internalUrl(127));
						break;
					case 126:
						Browser.canvas.dismiss(this);
						parent.rebuildPage();
						break;
					default:
						break;
				}
				break;
			case 122:
				BrowserCanvas.showHelp = false;
				Browser.canvas.dismiss(this);
				if (pageCommand == 126) {
					showStartupDialog = false;
				}
				break;
			case 127:
				BrowserCanvas.showInput(getResourceString(137), addressText, 0, false);
				break;
			case 130:
				Browser.canvas.showInput(address);
				break;
			case 131:
				setText("");
				break;
			case 134:
				{
					if (ConnectionFactory.hasSaveFolder(false)) {
						openUrl(new StringBuffer().append("dialog:").append(internalUrl(135)).toString(), null, postData);
						break;
					}
					startTask(new ProxyClient(this, 0, 0, 0));
					break;
				}
			case 137:
				moveEntry(savedPages, -1);
				break;
			case 138:
				moveEntry(savedPages, 1);
				break;
			case 140:
				{
					startTask(new ProxyClient(this, 0, 0, 0, 0, 0));
					break;
				}
			case 142:
				setupStep = 0;
				setupPending = true;
				lastError = -1;
				Browser.canvas.open("server:setup");
				break;
			case 8192:
				gridView = !gridView;
				listDirty = true;
				reloadCurrent(true, false);
				break;
			case 8194:
				bookmarkStore.cut(parent == null ? getSelectedIndex() : parent.getSelectedIndex());
				saveList(bookmarkStore.items, false);
				listDirty = true;
				reloadCurrentPage(true, false);
				break;
			case 8195:
				bookmarkStore.paste(parent == null ? getSelectedIndex() : parent.getSelectedIndex());
				listDirty = true;
				reloadCurrentPage(true, false);
				break;
			case 8196:
				startBookmarkSync();
				break;
			case 8197:
				bookmarkStore.moving = false;
				bookmarkStore.clipboard = null;
				BookmarkStore.sortDescending = false;
				resetBookmarks();
				break;
			case 8198:
				bookmarkStore.moving = false;
				bookmarkStore.clipboard = null;
				BookmarkStore.sortDescending = true;
				resetBookmarks();
				break;
			case 8199:
				if (bookmarkStore.commitMove() != -1) {
					reloadCurrentPage(true, false);
				}
				break;
			case 12289:
				cacheSlots[pageIndex].reset(false);
				break;
			case 12290:
				cacheSlots[pageIndex].next();
				break;
			case 12291:
				cacheSlots[pageIndex].previous();
				break;
			case 45083:
				applyMode(2);
				break;
			case 45086:
				// A new tab opens only below maxTabs, 20 by default.
				if (BrowserCanvas.tabStacks.length < maxTabs) {
					Browser.canvas.pushTab(true);
				}
				break;
			case 45087:
				if (BrowserCanvas.tabStacks != null && BrowserCanvas.tabStacks.length > 1) {
					Browser.canvas.popTab();
				}
				break;
			case 45090:
				if (BrowserCanvas.tabStacks.length > 1) {
					Browser.canvas.setTab(BrowserCanvas.currentTab - 1);
				}
				break;
			case 45091:
				if (BrowserCanvas.tabStacks.length > 1) {
					Browser.canvas.setTab(BrowserCanvas.currentTab + 1);
				}
				break;
			default:
				{
					if (hasPrefix(url, "bookmark:")) {
						Browser.canvas.open(new StringBuffer().append("ext:").append((String) getRecordAt(bookmarkStore.items, parseIndex(url))[0])
								.toString());
						break;
					}
					if (hasPrefix(url, "search:")) {
						searchIndex = parseIndex(url);
						BrowserCanvas.showInput((String) getRecordAt(searchEngines, searchIndex)[1], "", 0, true);
						break;
					}
					if (hasPrefix(url, "speeddial:")) {
						if (isBlank(getRecordAt(speedDials, parseIndex(url)))) {
							Browser.canvas.open(new StringBuffer().append("dialog:").append(internalUrl(52)).toString());
							break;
						}
						String target;
						if (!(target = (String) getRecordAt(speedDials, parseIndex(url))[0]).equals("www.")) {
							Browser.canvas.open(new StringBuffer().append("ext:").append(target).toString());
						}
						break;
					}
					Object[] record;
					if (hasPrefix(url, "history:")) {
						record = (Object[]) BrowserCanvas.visitedPages.elementAt(parseIndex(url));
					} else {
						// An "ext:" with nothing after it returns without starting a request.
						if (hasPrefix(url, "ext:") && (url = stripPrefix(url)).length() == 0) {
							return;
						}
						(record = new Object[10])[0] = url;
						record[3] = postData;
						record[7] = new int[6];
						record[9] = headers;
					}
					startRequest(record, referrer, false, toggleImages, false, false);
					break;
				}
		}
		// Only commands that reach the switch without returning are recorded. Every earlier return
		// leaves lastViewCommand unchanged.
		lastViewCommand = command;
	}

	public final void navigate(String url, String referrer, String postData, Hashtable headers) {
		processCommand(url, referrer, postData, headers);
	}


	// Runs the background job selected by state.
	public final void run() {
		// The value of state decides which single task runs. Each case returns after one pass.
		switch (state) {
			case 12: {
				// caption must begin with the current directory. The remainder is used as the file
				// name shown to the parent item.
				String name = caption.substring(ConnectionFactory.currentDir.length());
				outChannel.parent.currentItem.setContent(name, ConnectionFactory.readFile(caption), caption);
				Browser.canvas.dismiss(middleEntry);
				return;
			}
			case 11:
				middleEntry.openUrl(internalUrl(60), null, middleEntry.currentItem.postBody);
				middleEntry.layoutPage();
				return;
			case 10:
				ping();
				return;
			case 9:
				middleEntry.openUrl(new StringBuffer().append("overlay:").append(internalUrl(60)).toString(), null, "s=1&r=2");
				return;
			case 8:
				closeObject(bodyObject);
				closeObject(lock);
				closeObject(cookie);
				return;
			case 7: {
				ConnectionFactory.hasSaveFolder(true);
				ConnectionFactory.setSaveFolder(saveFolder);
				ProxyClient page;
				if ((page = BrowserCanvas.findPageWithFlag(1)) != null) {
					page.rebuildPage();
				}
				return;
			}
			case 6:
				transact();
				return;
			case 5:
				cipher.openUrl(new StringBuffer().append("overlay:").append(charTag(60)).toString(), "",
						"s=1&r=1");
				return;
			case 4:
				ConnectionFactory.removeEntry(address);
				return;
			case 3:
				ConnectionFactory.createFolder(address);
				BrowserCanvas.topPage().rebuildPage();
				BrowserCanvas.topPage().layoutPage();
				return;
			case 2:
				cipher.rebuildPage();
				cipher.layoutPage();
				return;
			case -1:
				clearState();
				return;
			default: {
				Callback callback = (Callback) Callback.fields[8];
				String userAgent = (String) parent.currentItem.params.get("a");
				String query = getQueryParam(parent.currentItem.postData(), "s");
				// Settings are applied before sending only when the parent item's postBody is
				// "r".
				if (parent.currentItem.postBody != null && parent.currentItem.postBody.equals("r")) {
					ConnectionFactory.setSaveFolder(saveFolder);
				}
				int result;
				// An "s" query parameter selects 0 instead of -1 for the send. Result 1 shows an
				// error, result 2 opens overlay 143, and any other result does nothing.
				if ((result = ConnectionFactory.savePage(callback, saveFolder, query != null ? 0 : -1, userAgent)) == 1) {
					BrowserCanvas.showError(new StringBuffer().append(getResourceString(148)).append(" ").append(getResourceString(144)).toString());
					return;
				}
				if (result == 2) {
					parent.openUrl(new StringBuffer().append("overlay:").append(internalUrl(143)).toString(), null,
							null);
					return;
				}
				return;
			}
		}
	}


	/**
	 * The rest of the field block, which its length already counts: the record of the field that
	 * holds the form's files (headers), then for each its field name, file name, size and bytes,
	 * in frames of the request's channel. lastStatus counts the bytes sent.
	 */
	private void sendUploads() throws IOException {
		int field = 0;
		while (lastSentFields[field] != headers) {
			field++;
		}
		ByteOutput body = new ByteOutput(bodyLength);
		DataOutputStream out = new DataOutputStream(body);
		out.write(0x40 | field);
		out.writeInt(bodyLength - 5);
		for (Enumeration e = headers.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			Object[] value = (Object[]) headers.get(key);
			out.writeUTF(key);
			out.writeUTF((String) value[0]);
			out.writeInt(((Integer) value[1]).intValue());
			out.write((byte[]) value[2], 0, ((Integer) value[1]).intValue());
		}
		for (lastStatus = 0; lastStatus < bodyLength; lastStatus += LEN_MAX) {
			int n = Math.min(bodyLength - lastStatus, LEN_MAX);
			allocateOutput(8 + n);
			writeRequestHeader(8, requestId, n);
			outBuffer.write(body.getBuffer(), lastStatus, n);
			flushFrames(0);
			output.write(outBuffer.getBuffer(), 0, outBuffer.size());
			Browser.canvas.repaintBar();
		}
		outBuffer = null;
		lastStatus = -1;
	}


	// Set by a sync request the server has not answered yet.
	public static boolean syncRequested;
	// Makes the next rebuildPage keep the scroll position.
	public boolean reloadPending;


	// Task that hands the file at path to the form below the file browser view and closes it.
	private ProxyClient(ProxyClient view, String path, ProxyClient browser) {
		this.state = 12;
		this.outChannel = view;
		this.caption = path;
		this.middleEntry = browser;
	}


	private ProxyClient(ProxyClient that, int stage, int a, int b, int c) {
		this.state = stage == 0 ? 7 : stage;
		this.middleEntry = that;
	}


	private ProxyClient(ProxyClient that, int stage, int a, int b, int c, int d) {
		this.state = stage == 0 ? 9 : stage;
		this.middleEntry = that;
	}


	private ProxyClient(ProxyClient that, int stage, int a, int b, int c, int d, int e, int f) {
		this.state = stage == 0 ? 11 : stage;
		this.middleEntry = that;
	}


	// Builds the document shown in this view again in place, from its data or by a new request.
	public final void rebuildPage() {
		if (currentItem != null) {
			currentItem.load(currentItem.referrer, reloadPending);
		}
		reloadPending = false;
	}


	// Number after the first ':' of an internal link, so "bookmark:12", "open:12:/a" and
	// "bookmark:12o:..." give 12; -1 when no digit follows.
	public static int parseIndex(String url) {
		int start = url.indexOf(58) + 1;
		int end = start;
		while (end < url.length() && url.charAt(end) >= '0' && url.charAt(end) <= '9') {
			end++;
		}
		return end == start ? -1 : Integer.parseInt(url.substring(start, end));
	}


	// Encodes a text for the value of a query parameter.
	public static String urlEncode(String text) {
		return urlEncode(text, true);
	}


	public static Object[] copyEntry(Object[] entry) {
		Object[] copy = new Object[entry.length];
		System.arraycopy(entry, 0, copy, 0, entry.length);
		return copy;
	}


	// Non-zero when addresses are typed in the bar on the canvas instead of the phone's text box.
	public final int inputMode() {
		return keyboardEnabled && !keyboardHidden ? 1 : 0;
	}


	// Drops a half-entered '*' or '#' shortcut so the next key goes to the address bar.
	public final void resetInput() {
		Browser.canvas.pendingKey = 0;
	}


	// Puts the find store of the current page in mode, as showBookmarkView does for mode 3.
	public static void applyMode(int mode) {
		selectStore(mode);
		ensureManager();
	}


	public static void startBookmarkSync() {
		Browser.canvas.navigateTag(49);
	}


	// Sorts the bookmarks the way sortDescending says, saves them and shows the list again.
	public static void resetBookmarks() {
		bookmarkStore.sort();
		saveList(bookmarkStore.items, true);
		Browser.canvas.showFolder(bookmarkStore.path);
	}


	// The worker of state -1 closes its connection off the caller's thread.
	public final void clearState() {
		closeAndReset();
	}


    /**
     * Makes newPage the current page, snapshots the old one for the slide and records the visit. A
     * null newPage is ignored.
     */
    private void showPage(Callback newPage, boolean restoring) {
        int record = 1;
        if (newPage == null) {
            return;
        }
        if (this.currentItem != newPage) {
            if (this.currentItem != null) {
                this.currentItem.suspend();
                if (backBuffer != null) {
                    // snapshot the outgoing page for the slide transition
                    Graphics graphics = backBuffer.getGraphics();
                    bufferOffsetX = 0;
                    bufferOffsetY = 0;
                    // Clear to white (0xFFFFFF) first so areas the page does not cover do not keep
                    // an older frame.
                    fillRect(graphics, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 16777215);
                    if (!directRender) {
                        // a loader's thread draws here too, and the clip helpers share one stack with paint
                        synchronized (clipStack) {
                            this.currentItem.paintContent(graphics, -this.currentItem.getScrollX(), -this.currentItem.getScrollY());
                        }
                    }
                    // skipSlide is one-shot. It is cleared here, so only this page change is shown
                    // without the slide.
                    if (skipSlide) {
                        dirty = true;
                        skipSlide = false;
                    } else {
                        BrowserTask.slideActive = true;
                        // Moving forward, from a page that records history, starts the slide at
                        // +width; going back, or leaving a page kept out of history, starts it at
                        // -width.
                        slideStart = targetHistoryIndex >= historyIndex && (historyIndex < 0 || !this.currentItem.noHistory) ? backBuffer.getWidth() : -backBuffer.getWidth();
                        flingOffset = slideStart;
                        animationStart = (int) System.currentTimeMillis();
                    }
                }
                if (!keepInput) {
                    Browser.canvas.pointerActive = false;
                }
                notifyPage(0);
                // Precedence: a global autoFit off wins. A fresh page that allows fitting gets fit
                // when not restoring. A restored page uses its saved viewPosition[4]. Anything else
                // uses the page default.
                if (!autoFit) {
                    newPage.setFit(false);
                } else if (newPage.fitAllowed && !restoring && autoFit && !newPage.restored) {
                    newPage.setFit(true);
                } else if (newPage.restored) {
                    newPage.setFit(newPage.viewPosition != null && newPage.viewPosition[4] == 1);
                } else {
                    newPage.setFit(newPage.defaultFit());
                }
                newPage.layout();
                // The scroll is read after the first layout so it reflects the new page's fitted
                // size.
                viewX = newPage.getScrollX();
                viewY = newPage.getScrollY();
            } else if (!restoring) {
                newPage.setFit(true);
            }
            newPage.layout();
            // Restoring while the outgoing page has URL type 73 leaves the visited list and
            // history untouched.
            if (restoring && this.currentItem != null && parseOptionKey(this.currentItem.url) == 73) {
                record = 0;
            }
            this.currentItem = newPage;
            BrowserCanvas.scheduleRepaint();
            // the first page shown ends start-up
            if (BrowserCanvas.loading) {
                BrowserCanvas.loading = false;
                notifyMonitor(Browser.canvas);
            }
        }
        if (record != 0) {
            Object[] entry = this.currentItem.toEntry();
            Callback entryPage;
            // entry[8] holds the Page. A URL (entry[0]) already in the visited list is moved to
            // the end rather than duplicated, and the list keeps at most 30 entries by dropping
            // the oldest.
            if ((entryPage = (Callback) entry[8]) != null && !entryPage.excludeFromHistory) {
                for (int i = 0; i < BrowserCanvas.visitedPages.size(); i++) {
                    if (entry[0].equals(((Object[]) BrowserCanvas.visitedPages.elementAt(i))[0])) {
                        BrowserCanvas.visitedPages.removeElementAt(i);
                        break;
                    }
                }
                if (BrowserCanvas.visitedPages.size() >= 30) {
                    BrowserCanvas.visitedPages.removeElementAt(0);
                }
                BrowserCanvas.visitedPages.addElement(entry);
            }
            if (!this.currentItem.noHistory) {
                if (!this.currentItem.isLocal()) {
                    lastPageEntry = newEntry(false);
                    lastPageEntry[1] = this.currentItem.title;
                    lastPageEntry[0] = this.currentItem.url;
                    lastPageEntry[2] = this.currentItem.iconData;
                }
                // A new navigation is one where targetHistoryIndex still equals historyIndex; a
                // back or forward jump moves targetHistoryIndex beforehand and skips this block.
                if (targetHistoryIndex == historyIndex) {
                    int sameUrl = 0;
                    if (historyIndex > -1) {
                        Object[] previous = (Object[]) history.elementAt(historyIndex);
                        if (this.currentItem.isLocal() && previous != null && entry != null && previous.length > 0 && entry.length > 0
                                && entry[0] != null && entry[0].equals(previous[0])) {
                            sameUrl = 1;
                        }
                    }
                    // Advance unless the page is restored, or it is a local page reopening the URL
                    // already at this slot. setSize drops every forward entry past the new index.
                    if (!this.currentItem.restored && sameUrl == 0) {
                        historyIndex++;
                        history.setSize(historyIndex + 1);
                    }
                    // The index is capped at 30, so history holds at most 31 entries. For example,
                    // index 30 becomes 31 with size 32; the oldest is removed, leaving index 30
                    // and size 31.
                    if (historyIndex > 30) {
                        history.removeElementAt(0);
                        historyIndex--;
                    }
                    targetHistoryIndex = historyIndex;
                }
                historyIndex = targetHistoryIndex;
                // On a back or forward jump, the slot at the target index is overwritten with a
                // fresh entry for the page just shown.
                history.setElementAt(entry, historyIndex);
            }
        }
        if (this.currentItem != null) {
            this.currentItem.activate();
        }
    }


    public final void requestRepaint() {
        // In render mode 6 with a local page, serviceRepaints paints synchronously before
        // returning.
        if (handsetFamily == 6 && currentItem != null && currentItem.isLocal()) {
            Browser.canvas.repaint();
            Browser.canvas.serviceRepaints();
            return;
        }
        if (directRender) {
            BrowserTask.signalRepaint();
            return;
        }
        Browser.canvas.repaint();
    }


    public final void flushRedraw() {
        if (redrawPending) {
            dirty = true;
            redrawPending = false;
        }
    }


    public final void moveEntry(Vector vector, int offset) {
        ProxyClient view;
        // Skip up past menu views (type 2) to the view whose selection is the item being moved.
        for (view = this; view.hasType(2); view = view.parent) {}
        int index = view.getSelectedIndex();
        if (vector == bookmarkStore.items) {
            Object[] entry;
            // Entries whose field 5 is not 97 are set to 77 and get bit 2 set in their field 6
            // flags.
            if (getIntAt(entry = (Object[]) bookmarkStore.items.elementAt(index), 5) != 97) {
                entry[5] = new Integer(77);
                int flags = getIntAt(entry, 6);
                entry[6] = new Integer(flags | 2);
            }
            moveElement(vector, index, index + offset);
            // Without a pending timer, save at once if the counts differ. Otherwise push the
            // timer's deadline 10 s out so rapid moves share one save.
            if (BrowserCanvas.syncWatchdog == null) {
                if (BrowserCanvas.syncedRevision != BrowserCanvas.syncRevision) {
                    BrowserTask.startWatchdog();
                }
            } else {
                BrowserCanvas.syncWatchdog.deadline = System.currentTimeMillis() + 10000L;
            }
        } else {
            moveElement(vector, index, index + offset);
        }
        dispatchKey(offset <= 0 ? 1 : 6, 0);
        // Reload without the slide and keep the scroll position so the list stays in place.
        skipSlide = true;
        reloadCurrentPage(true, false);
    }


    // A bookmark moves past its neighbour in the folder: beside it first (BookmarkStore.closeUp), on the view moveEntry takes
    private void closeUp(int step) {
        ProxyClient view;
        for (view = this; view.hasType(2); view = view.parent) {}
        view.currentItem.setSelectedIndex(bookmarkStore.closeUp(view.getSelectedIndex(), step));
    }


    public static boolean isTopLevelBookmark(Object[] entry) {
        return entry != null && hasEntryType(entry, 11) && entry.length > 9 && entry[9] != null && entry[9].equals("/");
    }


    public static boolean hasEntryType(Object[] entry, int type) {
        return getEntryType(entry) == type;
    }


    public static byte getEntryType(Object[] entry) {
        try {
            // Any failure, such as a null entry, a short array or a non-Integer, yields 0. Values
            // are narrowed to a byte.
            return (byte) ((Integer) entry[3]).intValue();
        } catch (Throwable e1) {
            return 0;
        }
    }


    public static boolean isUpLink(String url) {
        return hasPrefix(url, "bookmark:") && subCommandId(url) == 902;
    }


    public static boolean isFolder(Object[] entry) {
        return hasEntryType(entry, 10) || hasEntryType(entry, 12);
    }


    /**
     * Imported items are consumed, so a second call adds nothing. bookmarks must be non-null
     * because the final refresh runs even when nothing is imported.
     */
    public static void importBookmarks() {
        if (importedItems != null && !importedItems.isEmpty()) {
            if (bookmarkStore != null && !bookmarkStore.items.isEmpty()) {
                bookmarkStore.dropType(11);
            }
            // Items that come before the first folder item are filed under the root path.
            String folder = "/";
            for (int i = 0; i < importedItems.size(); i++) {
                Object[] item = (Object[]) importedItems.elementAt(i);
                String name;
                // Only items whose name starts with a double quote and ends with two backticks,
                // and whose item[2] is a byte array, are imported. For example, "\"My_Site``"
                // becomes "My Site".
                if (item.length > 2 && item[1] instanceof String && (name = (String) item[1]).startsWith("\"")
                        && name.endsWith("``") && item[2] != null && item[2] instanceof byte[]) {
                    Object[] entry = new Object[10];
                    entry[1] = name.substring(1, name.length() - 2).replace('_', ' ');
                    if (((String) item[0]).startsWith("o:")) {
                        // folder is assigned before the duplicate check. Items after a skipped
                        // folder therefore still file into that existing folder, though
                        // currentFolder is left unchanged.
                        if (BookmarkStore.contains(bookmarkStore.items, folder = encodePath(escapeName((String) entry[1])), "/", -1)) {
                            continue;
                        }
                        entry[0] = getString(903);
                        entry[1] = folder;
                        entry[2] = null;
                        entry[3] = new Integer(10);
                        entry[9] = "/";
                        currentFolder = folder;
                    } else {
                        entry[0] = item[0];
                        entry[2] = item[2];
                        entry[3] = new Integer(11);
                        entry[9] = folderPath(folder);
                    }
                    entry[4] = new Integer(2);
                    entry[5] = new Integer(97);
                    entry[6] = new Integer(0);
                    entry[7] = randomBytes();
                    entry[8] = randomBytes();
                    bookmarkStore.items.addElement(entry);
                    bookmarkStore.modified = true;
                    bookmarksChanged = true;
                    bookmarksDirty = true;
                }
            }
            importedItems.removeAllElements();
        }
        saveList(bookmarkStore.items, false);
    }


    public static void showBookmarkView() {
        if (bookmarkStore.items != null) {
            selectStore(3);
            ensureManager();
        }
    }


    public static void showAlternateView() {
        selectStore(4);
        ensureManager();
    }


    public ProxyClient(int type, ProxyClient parent, int viewId) {
        this.viewId = viewId;
        state = 1;
        history = new Vector(30);
        historyIndex = -1;
        targetHistoryIndex = -1;
        title = "";
        addressText = "";
        suggestions = new Vector();
        renderedSuggestions = new Vector();
        activeItems = new Vector();
        highlightIndex = -1;
        limit = Integer.MAX_VALUE;
        multiTapChar = -1;
        caretPos = 0;
        clearOnInput = false;
        this.flags = type;
        this.parent = parent;
        // Type 16 is the input view and requires a non-null parent and BrowserCanvas.iconData.
        if (type == 16) {
            lineHeight = fontHeight(0);
            rowHeight = lineHeight + 1;
            defaultIcon = largeIcon = createImage(BrowserCanvas.iconData, 0, BrowserCanvas.iconData.length, 256, null);
            iconVisible = BrowserCanvas.logicalWidth > 128;
            inputHeight = Math.max(lineHeight, largeIcon.getHeight()) + 5;
            int startPage = parent.currentItem != null && parseOptionKey(parent.currentItem.url) == 65 ? 1 : 0;
            // A plain URL is prefilled with the caret at 0. The first tap in the bar clears
            // clearOnInput instead of applying a suggestion.
            if (parent.currentItem != null && parent.currentItem.url != null && parseOptionKey(parent.currentItem.url) == -1
                    && !parent.currentItem.url.startsWith("myopera:") && !parent.currentItem.url.startsWith("feed:")) {
                inputText = new StringBuffer(parent.currentItem.url);
                clearOnInput = true;
            } else {
                String text = "www.";
                if (startPage != 0) {
                    parent.currentItem.loadProperties(true);
                    Object value;
                    if ((value = parent.currentItem.properties.get("o:a")) != null || value instanceof String) {
                        text = (String) value;
                    }
                }
                inputText = new StringBuffer(text);
                caretPos = inputText.length();
            }
            // The bar starts its own height plus 9 px above its resting place, with animationStart
            // as the time origin.
            if (startPage == 0) {
                animationStart = (int) System.currentTimeMillis();
                BrowserCanvas.scheduleRepaint();
                inputTop = -inputHeight - 9;
            }
        }
        layoutBounds();
    }


    public final void layoutBounds() {
        left = 0;
        top = (Browser.canvas.showTitleBar() ? BrowserCanvas.rowHeight : 0) + (Browser.canvas.hasMultipleTabs() ? BrowserCanvas.rowHeight : 0);
        width = BrowserCanvas.logicalWidth;
        height = BrowserCanvas.logicalHeight - (Browser.canvas.canShowBars() ? BrowserCanvas.barHeight : 0) - top;
        maxWidth = viewportWidth = width - scrollBarWidth;
        int pageWidth = 0;
        int pageHeight = 0;
        if (currentItem != null) {
            pageWidth = currentItem.documentWidth;
            pageHeight = currentItem.documentHeight;
        }
        if (hasFlag(16)) {
            width = parent.maxWidth;
            maxWidth = viewportWidth = width - scrollBarWidth;
            if (suggestions.size() > 0) {
                refreshSuggestions(false);
            }
            updateAddressLayout();
        } else if (hasType(2)) {
            int bottomMargin = hideSoftBar ? 0 : BrowserCanvas.barHeight;
            maxWidth = width;
            viewportWidth = pageWidth;
            width = pageWidth;
            height = Math.min(pageHeight, BrowserCanvas.logicalHeight - bottomMargin - top);
            int x;
            int y;
            if (parent.hasType(2)) {
                // submenu: open beside the parent menu, flipping to its left when it does not fit
                if ((x = parent.left + parent.width - 6) + width > BrowserCanvas.logicalWidth && parent.left - width + 6 >= 0) {
                    x = parent.left - width + 6;
                }
                // If the submenu would cross the bottom edge, it is moved up so that it ends 14 px
                // below the anchor instead of starting 14 px above it.
                if ((y = parent.top + parent.getFocusY() - 14) + height > BrowserCanvas.logicalHeight - bottomMargin) {
                    y += 28 - height;
                }
            } else if (currentItem != null && parseOptionKey(currentItem.url) == 123) {
                x = parent.left + parent.getFocusX();
                y = parent.top + parent.getFocusY();
            } else {
                x = menuAtTop ? BrowserCanvas.logicalWidth - width : 0;
                if (menuAtTop) {
                    y = BrowserCanvas.barHeight;
                } else {
                    // Starting below the screen lets the clamp below pin the menu to the bottom,
                    // just above the soft bar.
                    y = BrowserCanvas.logicalHeight;
                }
            }
            left = clamp(x, 0, BrowserCanvas.logicalWidth - width);
            top = clamp(Math.max(y, top), 0, BrowserCanvas.logicalHeight - bottomMargin - height);
        }
        if (hasFlag(8)) {
            // A dialog gets at most 90% of the width and 80% of the height and is centred. On
            // 240x320 that is at most 216x256, plus scroll bar width when the content is taller.
            maxWidth = BrowserCanvas.logicalWidth * 9 / 10;
            width = viewportWidth = Math.min(pageWidth, maxWidth);
            height = Math.min(pageHeight, (BrowserCanvas.logicalHeight << 3) / 10);
            if (pageHeight > height) {
                width += scrollBarWidth;
            }
            left = BrowserCanvas.logicalWidth - width >> 1;
            top = BrowserCanvas.logicalHeight - height >> 1;
            if (currentItem != null) {
                currentItem.setViewport(0, getViewportHeight() - getScrollbarLength(false));
            }
        }
        // The back buffer is reallocated only when its size changes. If allocation fails, it stays
        // null, and showPage then takes no snapshot and does no slide.
        if (hasType(1) && (backBuffer == null || viewportWidth != backBuffer.getWidth() || height != backBuffer.getHeight())) {
            backBuffer = null;
            try {
                backBuffer = Image.createImage(viewportWidth, height);
            } catch (Throwable e1) {}
            dirty = true;
        }
        if (currentItem != null) {
            currentItem.scroll(0, 0, false, false);
        }
    }

    public final void layoutPage() {
        layoutBounds();
    }


    private void cancelPending() {
        // While a menu item is selected, the press closes the menu instead of cancelling a load.
        if (menuActive && Browser.canvas.menu.selectedIndex > -1) {
            Browser.canvas.menu.closeRequested = true;
            return;
        }
        Callback loading;
        if ((loading = loadingItem()) != null && loading.status != 5 && !isBusy()) {
            loading.cancel();
        }
    }


    public final void jumpToAnchor(int x, int y, String anchor) {
        currentItem.suspend();
        Object[] entry;
        int hashIndex;
        // Any existing fragment is cut at '#' so anchors replace each other instead of piling up.
        if ((hashIndex = ((String) (entry = currentItem.currentEntry())[0]).indexOf(35)) >= 0) {
            entry[0] = ((String) entry[0]).substring(0, hashIndex);
        }
        entry[0] = new StringBuffer().append(entry[0]).append("#").append(anchor).toString();
        int[] position = (int[]) entry[7];
        // Keep the stored offsets [2],[3] consistent with the new origin. For example,
        // [10,20,100,200] moved to (30,50) becomes [30,50,120,230].
        position[2] += x - position[0];
        position[3] += y - position[1];
        position[0] = x;
        position[1] = y;
        startRequest(entry, null, false, false, false, false);
    }


    public final synchronized void openUrlById(int id) {
        navigate(getString(id), null, null, null);
    }


    public final synchronized void openUrl(String url, String referrer, String postData) {
        navigate(url, referrer, postData, null);
    }


    private void reloadCurrent(boolean keepScroll, boolean forceReload) {
        if (currentItem != null) {
            startRequest(currentItem.toEntry(), currentItem.referrer, true, forceReload, keepScroll, false);
            return;
        }
    }

    private void reloadCurrentPage(boolean keepScroll, boolean forceReload) {
        reloadCurrent(keepScroll, forceReload);
    }


    public final synchronized void onPageEvent(Callback target) {
        // Events from pages that are neither current nor pending are ignored.
        if (target != currentItem && target != handler) {
            return;
        }
        switch (target.status) {
            case 1:
                Browser.canvas.handleError();
                return;
            case 2:
                handler = null;
                Browser.canvas.handleAbort();
                return;
            case 4:
                // A compact request leaves the old page shown; the pending page is still dropped.
                if (!compact) {
                    showPage(handler, false);
                }
                handler = null;
                return;
            case 5:
            case 6:
            case 7:
                handler = null;
                if (!target.isLocal()) {
                    Browser.canvas.onPageLoaded();
                }
                requestRepaint();
                if (scheduleIdle) {
                    Browser.canvas.timer.schedule(new BrowserTask(12), 4000L);
                }
                break;
            default:
                break;
        }
    }


    public final void handlePointerRelease(int x, int y) {
        if (dragMode == 0) {
            // Only a press and release both inside the input bar, above the list, edit the caret.
            if (hasFlag(16)) {
                if (y - top < listTop && pressY < listTop) {
                    if (!clearOnInput && suggestions.size() != 0) {
                        // The last two suggestions are excluded from being copied into the field.
                        if (highlightIndex >= 0 && highlightIndex < suggestions.size() - 2) {
                            inputText = new StringBuffer((String) suggestions.elementAt(highlightIndex));
                            refreshSuggestions(true);
                            updateInputLayout();
                        }
                    } else {
                        clearOnInput = false;
                        refreshSuggestions(true);
                        updateInputLayout();
                    }
                    // place the caret at the character boundary nearest to the tap
                    int textStart = left + 4 + iconWidth + scrollX;
                    int index;
                    // Advance while the midpoint of the next character lies left of the tap. With
                    // 6 px characters, textStart 10 and x 20, the midpoints are 13, 19 and 25, so
                    // the caret lands at 2.
                    for (index = 0; index < inputChars.length && charsWidth(0, inputChars, 0, index) + (charWidth(inputChars[index]) >> 1) + textStart < x; index++) {}
                    caretPos = index;
                    highlightIndex = -1;
                    updateInputLayout();
                    requestRepaint();
                    return;
                }
                if (!dragged) {
                    int pressRow = (pressY - listTop) / rowHeight;
                    int releaseRow = (y - top - listTop) / rowHeight;
                    // A row counts as tapped only when press and release fall on the same visible
                    // row. Tapping the already selected row acts as key -5.
                    if (pressRow == releaseRow && releaseRow >= 0 && releaseRow < visibleRows) {
                        if (highlightIndex == releaseRow + firstVisibleIndex) {
                            handleKey(-5, 0);
                        } else {
                            highlightIndex = releaseRow + firstVisibleIndex;
                            updateInputLayout();
                        }
                    }
                    requestRepaint();
                    return;
                }
            } else {
                currentItem.pointerReleased();
            }
        }
    }


    public final void notifyPage(int value) {
        if (currentItem != null) {
            currentItem.dropHiddenImages(value);
        }
    }


    /**
     * Rebuilds every cached measurement from inputText, caret and the suggestion state. Call it
     * after changing any of them.
     */
    public final void updateInputLayout() {
        address = inputText.toString();
        inputChars = new char[inputText.length()];
        inputText.getChars(0, inputText.length(), inputChars, 0);
        caretPos = Math.min(caretPos, inputText.length());
        textWidth = stringWidth(0, address);
        pendingCharWidth = multiTapChar != -1 ? charWidth((char) multiTapChar) : 0;
        caretX = charsWidth(0, inputChars, 0, caretPos);
        listTop = inputHeight + 4;
        maxVisibleSuggestions = (height - listTop - 7) / rowHeight;
        visibleRows = Math.min(maxVisibleSuggestions, suggestions.size());
        listHeight = 1 + visibleRows * rowHeight;
        byte[] icon;
        if ((icon = highlightIndex >= 0 && highlightIndex < suggestions.size() - 1 ? (byte[]) activeItems.elementAt(highlightIndex) : null) == null) {
            defaultIcon = largeIcon;
        } else if (icon != shownIconData) {
            defaultIcon = loadImage(icon, icon);
        }
        fieldWidth = width - 10;
        iconWidth = iconVisible ? largeIcon.getWidth() + 5 : 2;
        // The button is at least as wide as an 'M' plus 2 px.
        buttonWidth = Math.max(charWidth(77), fieldWidth / 10) + 2;
        // keep the caret and any pending character inside the visible part of the field
        scrollX = clamp(scrollX, -caretX, fieldWidth - iconWidth - buttonWidth - caretX - pendingCharWidth);
        // Never scroll further left than needed to show the end of the text, so no blank gap opens
        // on the right.
        scrollX = Math.max(scrollX, Math.min(0, fieldWidth - iconWidth - buttonWidth - textWidth));
        // Shift the window so the selected suggestion stays among the visible rows, while staying
        // within the list.
        firstVisibleIndex = clamp(firstVisibleIndex, highlightIndex - visibleRows + 1, clamp(highlightIndex, 0, suggestions.size() - visibleRows));
    }

    public final void updateAddressLayout() {
        updateInputLayout();
    }


    public final void handlePointerPress(int x, int y) {
        boolean inputView = hasType(16);
        dragged = false;
        if (currentItem == null && !inputView) {
            // dragMode -1 makes the matching move and release ignore this press.
            dragMode = -1;
            return;
        }
        int localX = x - left;
        int localY = y - top;
        if (inputView) {
            // A pending character is committed first, and that tap does nothing else.
            if (multiTapChar != -1 && commitPendingChar(true)) {
                refreshSuggestions(true);
                updateInputLayout();
                dragMode = -1;
                return;
            }
            // The suggestion scroll bar is live only when the list overflows. Paging moves by one
            // row less than a full page so one row stays in view.
            if (inputView && visibleRows < suggestions.size() && localX >= viewportWidth - 4 && localX <= viewportWidth - 4 + scrollBarWidth) {
                if (localY < verticalThumbTop(inputView)) {
                    dragMode = 1;
                    firstVisibleIndex = Math.max(0, firstVisibleIndex - (maxVisibleSuggestions - 1));
                    return;
                }
                if (localY < verticalThumbTop(inputView) + verticalThumbHeight(inputView)) {
                    dragMode = 2;
                    dragAnchor = localY;
                    pressFirstVisible = firstVisibleIndex;
                    return;
                }
                dragMode = 3;
                firstVisibleIndex = Math.min(suggestions.size() - visibleRows, firstVisibleIndex + (maxVisibleSuggestions - 1));
                return;
            }
            dragMode = 0;
            pressY = localY;
            pressFirstVisible = firstVisibleIndex;
            return;
        }
        // A press right of the content hits the vertical bar: above the thumb pages up, on the
        // thumb starts a drag, below it pages down.
        if (localX >= viewportWidth) {
            if (localY < verticalThumbTop(inputView)) {
                dragMode = 1;
                currentItem.scroll(0, -currentItem.getPageHeight(), false, true);
                return;
            }
            if (localY < verticalThumbTop(inputView) + verticalThumbHeight(inputView)) {
                dragMode = 2;
                dragAnchor = localY - verticalThumbTop(inputView);
                return;
            }
            dragMode = 3;
            currentItem.scroll(0, currentItem.getPageHeight(), false, true);
            return;
        }
        if (localY >= getViewportHeight()) {
            if (localX < horizontalThumbLeft()) {
                dragMode = 4;
                currentItem.scroll(-currentItem.getPageWidth(), 0, true, true);
                return;
            }
            if (localX < horizontalThumbLeft() + getThumbSize()) {
                dragMode = 5;
                dragAnchor = localX - horizontalThumbLeft();
                return;
            }
            dragMode = 6;
            currentItem.scroll(currentItem.getPageWidth(), 0, true, true);
            return;
        }
        dragMode = 0;
        currentItem.pointerPressed(localX, localY);
    }


    /** Index of the focused entry in the list the view shows. */
    public final int getSelectedIndex() {
        return currentItem.selectedIndex();
    }


    /** The document this view is loading: the pending one, else the shown one while it still loads. */
    public final Callback loadingItem() {
        if (handler != null) {
            return handler;
        }
        return currentItem != null && currentItem.isLoading() ? currentItem : null;
    }


    // Where the device gets no job thread (see BrowserTask.submit), a load is left to run.
    private boolean isBusy() {
        return busy;
    }


    // The horizontal scroll bar is shown, so the vertical track runs on into its corner.
    private boolean hasHorizontalBar() {
        return getViewportHeight() != height;
    }


    /**
     * The character a key gives in the address bar, or -1 for none. A key with a row in
     * charBlocks (the key's own character first, then the characters it types) gives the row's
     * first character, and while current, the row character pending from the last press, is
     * still shown it gives the one after it, wrapping round. Held, it gives the key's own
     * character. Any other positive key code is a character already, as on a full keyboard.
     */
    public static int mapKeyCode(int key, int current, boolean held) {
        if (charBlocks != null) {
            for (int j = charBlocks.length - 1; j > 0; j--) {
                char[] row = charBlocks[j];
                if (row[0] != (char) key) {
                    continue;
                }
                if (held) {
                    return row[0];
                }
                if (row.length < 2) {
                    return -1;
                }
                for (int i = 1; i < row.length - 1; i++) {
                    if (row[i] == current) {
                        return row[i + 1];
                    }
                }
                return row[1];
            }
        }
        return key > 0 ? key : -1;
    }


    // Names that are not one of the browser's own "o:" pages count as web addresses.
    private static boolean isUrlLike(String text) {
        return parseOptionKey(text) == -1;
    }


    public static void fillBox(Graphics graphics, int x, int y, int width, int height, int color) {
        fillRect(graphics, x, y, width, height, color);
    }


    // Fills with the colour already set on graphics.
    public static void fillBox(Graphics graphics, int x, int y, int width, int height) {
        fillRect(graphics, x, y, width, height, graphics.getColor());
    }


    // Narrows the clip to the rectangle; nothing restores it.
    private static void clipRegion(Graphics graphics, int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }


    // A folder name holds no '/', which separates the folders of a path.
    public static String escapeName(String name) {
        return name.replace('/', '\\');
    }


    // The path of the top-level folder called name.
    private static String encodePath(String name) {
        return new StringBuffer().append('/').append(name).append('/').toString();
    }


    // The folder path records filed in folder carry.
    private static String folderPath(String folder) {
        return folder.endsWith("/") ? folder : new StringBuffer().append(folder).append('/').toString();
    }


    public final void handleDrag(int x, int y) {
        boolean inputView = hasFlag(16);
        int localX = x - left;
        int localY = y - top;

        if (inputView) {
            if (dragMode == 2) {
                // Maps the drag distance along the track onto a row index. For example, a 100 px
                // list with a 20 px thumb, 30 suggestions and 10 visible rows gives 20 rows over
                // 80 px, so 4 px per row.
                firstVisibleIndex = clamp(pressFirstVisible + (suggestions.size() - visibleRows) * (localY - dragAnchor)
                        / (listHeight - getScrollbarLength(true)), 0, suggestions.size() - visibleRows);
            } else if (dragMode == 0 && localY > listTop && Math.abs(localY - pressY) > 6) {
                dragged = true;
                // Each rowHeight pixels of drag moves two rows. Dragging down lowers the first
                // visible index.
                firstVisibleIndex = clamp(pressFirstVisible - 2 * (localY - pressY) / rowHeight, 0, suggestions.size() - visibleRows);
            }

            requestRepaint();
            return;
        }

        if (dragMode == 2) {
            currentItem.moveVertical(localY - dragAnchor, getViewportHeight() - getScrollbarLength(false));
        } else if (dragMode == 5) {
            currentItem.moveHorizontal(localX - dragAnchor, viewportWidth - getThumbSize());
        } else if (dragMode == 0) {
            currentItem.pointerDragged(localX, localY);
        }
    }


    public final int getFocusX() {
        return clamp(currentItem.getCursorX(), 0, viewportWidth - 1);
    }


    public final void updateSoftKeys() {
        if (hasFlag(16)) {
            if (isPressed) {
                BrowserCanvas.leftSlot = 36;
                BrowserCanvas.rightSlot = 10;
                BrowserCanvas.centerSlot = 23;
            } else {
                BrowserCanvas.leftSlot = 25;
                BrowserCanvas.rightSlot = 26;
                BrowserCanvas.centerSlot = 23;
            }
        } else {
            BrowserCanvas.leftSlot = 0;
            BrowserCanvas.rightSlot = isValidIndex(-1) ? 4 : 23;
            BrowserCanvas.centerSlot = 23;

            if (currentItem != null) {
                if (currentItem.isLoading()) {
                    BrowserCanvas.centerSlot = 27;
                } else if (currentItem.hasError()) {
                    BrowserCanvas.centerSlot = 29;
                }

                if (currentItem.isEmptyPage()) {
                    if (enableImages) {
                        BrowserCanvas.rightSlot = 12;
                    } else if (historyIndex > 0 && ((Object[]) history.elementAt(historyIndex - 1))[8] == currentItem) {
                        BrowserCanvas.rightSlot = 4;
                    }
                }

                if (getText(60).equals(currentItem.url)) {
                    String s = currentItem.getHref();

                    if (hasPrefix(s, "cwd:") || hasPrefix(s, "get:")) {
                        currentItem.softLeft = 1;
                    } else if (hasPrefix(s, "put:")) {
                        currentItem.softLeft = 7;
                    }
                }

                // Per-item overrides are applied last, so any value >= 0 beats every default
                // chosen above.
                if (currentItem.softLeft >= 0) {
                    BrowserCanvas.leftSlot = currentItem.softLeft;
                }

                if (currentItem.softRight >= 0) {
                    BrowserCanvas.rightSlot = currentItem.softRight;
                }

                if (currentItem.centerSlotOverride >= 0) {
                    BrowserCanvas.centerSlot = currentItem.centerSlotOverride;
                }
            }
        }
    }


    // Index encoded in an internal link, or -1 when the link is not one of these commands
    public final int getLinkIndex() {
        String s = currentItem.getHref();
        if (!hasPrefix(s, "bookmark:") && !hasPrefix(s, "speeddial:") && !hasPrefix(s, "search:") && !hasPrefix(s, "open:")) {
            return -1;
        }
        return parseIndex(s);
    }


    public final void refresh() {
        if (dragMode == 0 && !hasFlag(16)) {
            currentItem.refresh();
        }
    }


    public final int getFocusY() {
        return clamp(currentItem.getScrollTarget(), 0, getViewportHeight() - 1);
    }


    private void onContentPainted() {
        if (paintPending) {
            paintPending = false;
            paintBackBuffer();
        }
    }


    public final boolean isValidIndex(int index) {
        // An index of -1 means "current" and maps to the first entry when the item auto-selects.
        // Indexes are relative to historyIndex.
        if (index == -1 && currentItem != null && currentItem.autoSelect) {
            index = 0;
        }
        return historyIndex + index >= 0 && historyIndex + index < history.size();
    }


    // Outer keyed hash pass; the 32-byte result is written into data at offset
    private void nextKey(byte[] data, int offset) {
        // chainKey is chained between calls. It feeds this output and is then replaced by a fresh
        // 32-byte value, so each call depends on the previous one.
        cipher.updateDigest(chainKey, 0, 32);
        cipher.updateDigest(buffer, 0, 64);
        cipher.emitBlock(data, offset, 32);
        cipher.updateDigest(chainKey, 0, 32);
        cipher.emitBlock(chainKey, 0, 32);
    }


    public void goHistory(int index, int messageId) {
        // This is captured before -1 is remapped to 0, because the request needs to know the
        // caller asked for the default.
        boolean firstTap = index < 0;

        if (index == -1 && currentItem != null && currentItem.autoSelect) {
            index = 0;
        }

        if (!isValidIndex(index)) {
            if (messageId > 0) {
                Browser.canvas.showMessage(getText(messageId));
            }
            return;
        }

        targetHistoryIndex = historyIndex + index;
        startRequest((Object[]) history.elementAt(targetHistoryIndex), null, false, false, false, firstTap);
    }


    public final void animateScroll(boolean dir) {
        if (flags == 16) {
            inputTop = BrowserCanvas.easeValue(inputTop, 0, -inputHeight, animationStart);
            return;
        }
        if (currentItem != null) {
            currentItem.animate(dir);
        }
        // Removes the old fling offset and adds the eased one, so viewX follows the ease without
        // jumping.
        viewX -= flingOffset;
        flingOffset = BrowserCanvas.easeValue(flingOffset, 0, slideStart, animationStart);
        viewX += flingOffset;
    }


    private int getScrollOffset(boolean dropdown) {
        if (dropdown) {
            if (firstVisibleIndex < 0) {
                return listTop + 1;
            }
            return listTop + 1 + ((listHeight - getScrollbarLength(true)) * firstVisibleIndex) / (suggestions.size() - visibleRows);
        }
        // The divisor is kept at least 1, so content that fits the view gives offset 0 instead of
        // dividing by zero.
        return (viewY * (getViewportHeight() - getScrollbarLength(false) - (!hasHorizontalBar() ? 1 : 0))) / Math.max(Math.max(currentItem.getTotalLength(), getViewportHeight()) - getViewportHeight(), 1);
    }

    private int verticalThumbTop(boolean dropdown) {
        return getScrollOffset(dropdown);
    }


    private int getThumbOffset() {
        return viewX * (viewportWidth - getThumbSize()) / Math.max(Math.max(currentItem.getTotalWidth(), viewportWidth) - viewportWidth, 1);
    }

    private int horizontalThumbLeft() {
        return getThumbOffset();
    }


    private int getThumbSize() {
        // The thumb is proportional to the visible share, with a 5 px minimum. For example, a 100
        // px view over 400 px of content gives 25.
        return Math.max(viewportWidth * viewportWidth / Math.max(currentItem.getTotalWidth(), viewportWidth), 5);
    }


    private int getScrollbarLength(boolean dropdown) {
        if (dropdown) {
            // The thumb is at least 5 px, or an eighth of the track when alpha is set.
            return Math.max(listHeight * visibleRows / suggestions.size(), alpha ? Math.max(listHeight >> 3, 5) : 5);
        }
        return Math.max((getViewportHeight() * getViewportHeight() - (!hasHorizontalBar() ? 1 : 0)) / Math.max(currentItem.getTotalLength(), getViewportHeight()),
                alpha ? Math.max(getViewportHeight() >> 3, 5) : 5);
    }

    private int verticalThumbHeight(boolean dropdown) {
        return getScrollbarLength(dropdown);
    }


    public final void paintClipped(Graphics g) {
        clipRegion(g, left, top, viewportWidth, getViewportHeight());
        currentItem.paintItems(g, left, top);
    }


    // Inserts the pending key character once forced or after one second
    public final boolean commitPendingChar(boolean force) {
        // multiTapChar holds the pending character code, and -1 means none. It is committed when
        // forced or after 1000 ms without a key.
        if (multiTapChar != -1 && (force || System.currentTimeMillis() - lastEventTime >= 1000L)) {
            inputText.insert(caretPos, (char) multiTapChar);
            caretPos = caretPos + 1;
            multiTapChar = -1;
            return true;
        }
        return false;
    }


    public final void setText(String s) {
        inputText = new StringBuffer(s);
        // The suggestions are rebuilt before the caret is set, so the caret ends up after the
        // whole new text.
        rebuildSuggestions(true);
        caretPos = inputText.length();
        updateInputLayout();
    }


    // Rebuilds the address bar suggestion list from the typed text
    public final void rebuildSuggestions(boolean reset) {
        suggestions = new Vector();
        activeItems = new Vector();
        String typed = new String(inputText);

        if (inputText.length() > 0) {
            if (typed.indexOf(' ') < 0) {
                addSuggestions(typed, BrowserCanvas.recentUrls);
                addSuggestions(typed, BrowserCanvas.visitedPages);
                addSuggestions(typed, speedDials);
                addSuggestions(typed, bookmarkStore.items);

                if (inputText.length() == 1 && inputText.charAt(0) == 'w') {
                    suggestions.insertElementAt("www.", 0);
                    activeItems.insertElementAt(null, 0);
                }

                int dot = typed.indexOf('.');
                int www = typed.indexOf("www.");

                if (domainSuffixes.length() > 0 && inputText.charAt(inputText.length() - 1) == '.'
                        && (dot != inputText.length() - 1 || dot < 3 || www == -1 || www == dot - 4)
                        && typed.indexOf('/', dot) == -1 && typed.indexOf(' ') == -1) {
                    int from = 0;
                    int comma;
                    // Each suffix must be followed by a comma, and any text after the last comma
                    // is ignored. Inserting at 0 reverses the list order.
                    while ((comma = domainSuffixes.indexOf(',', from)) != -1) {
                        suggestions.insertElementAt(typed + domainSuffixes.substring(from, comma), 0);
                        activeItems.insertElementAt(null, 0);
                        from = comma + 1;
                    }
                }
            }
            suggestions.addElement(format(154, inputText.toString()));
            // pending must hold at least one record. Its slot 2 is paired with the search
            // suggestion.
            activeItems.addElement(getRecordAt(pending, 0)[2]);
        }

        suggestions.addElement(getResourceString(155));
        activeItems.addElement(null);

        if (suggestions.size() == 0) {
            highlightIndex = -1;
            firstVisibleIndex = 0;
        } else if (reset) {
            // No row is highlighted when only the fixed trailing entries are present, unless the
            // text has a space and there are exactly two rows.
            if (suggestions.size() <= 2 && (suggestions.size() != 2 || typed.indexOf(' ') < 0)) {
                highlightIndex = -1;
            } else {
                highlightIndex = 0;
            }
            firstVisibleIndex = 0;
        }

        renderedSuggestions = new Vector();
        // setSize fills the slots with nulls, keeping the rendered cache index-aligned with
        // suggestions.
        renderedSuggestions.setSize(suggestions.size());
    }

    public final void refreshSuggestions(boolean reset) {
        rebuildSuggestions(reset);
    }


    // Adds the entries of a source list that match the typed text, kept sorted and capped at 50
    private void addSuggestions(String typed, Vector vector) {
        for (int i = 0; i < vector.size(); i++) {
            Object iconData = null;
            String entry;
            if (vector == BrowserCanvas.recentUrls) {
                entry = (String) vector.elementAt(i);
            } else {
                entry = (String) getRecordAt(vector, i)[0];
                iconData = getRecordAt(vector, i)[2];
            }
            int schemeAt = entry.indexOf("://");
            int wwwAt = entry.indexOf("www.");
            int skip = 0;
            if (regionMatchesIgnoreCase(entry, "http://", 0) && !regionMatchesIgnoreCase(typed, "http://", 0)) {
                skip = 7;
            }
            int matchAt;
            if (regionMatchesIgnoreCase(entry, typed, skip)) {
                matchAt = 0;
            } else if (wwwAt == 0 && regionMatchesIgnoreCase(entry, typed, skip + 4)) {
                matchAt = 4;
            } else if (schemeAt != -1 && regionMatchesIgnoreCase(entry, typed, schemeAt + 3)) {
                matchAt = schemeAt + 3;
            } else if (schemeAt != -1 && wwwAt == schemeAt + 3 && regionMatchesIgnoreCase(entry, typed, wwwAt + 4)) {
                matchAt = wwwAt + 7;
            } else {
                matchAt = -1;
            }
            label0:
            if ((matchAt != -1 || typed.length() == 0) && !entry.equals("www.")) {
                int start = 0;
                int trailing = 0;
                int slash;

                // For entries starting with a digit, everything up to and including the first '/'
                // is dropped from the shown text.
                if ((slash = entry.indexOf('/')) != -1 && Character.isDigit(entry.charAt(0))) {
                    start = slash + 1;
                }

                if (regionMatchesIgnoreCase(entry, "http://", start)) {
                    start += 7;
                }
                if (entry.charAt(entry.length() - 1) == '/') {
                    int schemeEnd = entry.indexOf("://");
                    int pathStart = schemeEnd != -1 ? schemeEnd + 3 : start;
                    if (entry.indexOf('/', pathStart) == entry.length() - 1) {
                        trailing++;
                    }
                }

                String shown = entry.substring(start, entry.length() - trailing);

                int shownScheme = shown.indexOf("://");
                String shownRest;
                if (shownScheme == -1) {
                    shownRest = shown;
                } else {
                    shownRest = shown.substring(shownScheme + 3);
                }
                // This keeps suggestions sorted by the text after "://", and an exact duplicate is
                // not added again. On a tie, a scheme-less entry goes first.
                for (int pos = 0; pos < suggestions.size(); pos++) {
                    String other = (String) suggestions.elementAt(pos);
                    int otherScheme = other.indexOf("://");
                    String otherRest;
                    if (otherScheme == -1) {
                        otherRest = other;
                    } else {
                        otherRest = other.substring(otherScheme + 3);
                    }
                    int byText = shown.compareTo(other);
                    int byRest = shownRest.compareTo(otherRest);
                    if (byText == 0) {
                        break label0;
                    }
                    if (byRest < 0 || byRest == 0 && (byText < 0 && otherScheme != -1 || shownScheme == -1)) {
                        suggestions.insertElementAt(shown, pos);
                        // activeItems is inserted at the same index so it stays parallel to
                        // suggestions.
                        activeItems.insertElementAt(iconData, pos);
                        break label0;
                    }
                }
                suggestions.addElement(shown);
                activeItems.addElement(iconData);
            }
            // At most one row is added per entry, so removing one keeps the list at 50 or fewer,
            // dropping the row that sorts last.
            if (suggestions.size() > 50) {
                suggestions.removeElementAt(suggestions.size() - 1);
                activeItems.removeElementAt(activeItems.size() - 1);
            }
        }
    }


    // Inner keyed hash pass over one zero-padded 64-byte block
    private void hashBlock(byte[] data, int len) {
        // The tail is zeroed before copying, so a short block is zero-padded. Only the first 64
        // bytes of a longer one are used.
        for (int i = len; i < 64; i++) {
            buffer[i] = 0;
        }
        System.arraycopy(data, 0, buffer, 0, Math.min(64, len));
        cipher.updateDigest(buffer, 0, 64);
        cipher.emitBlock(chainKey, 0, 32);
    }


    private synchronized RecordCursor buildRequest(
            Object[] fields, int[] lengths) throws IOException {
        BrowserCanvas.syncWatchdog = null;
        String itemUri = (String)fields[FIELD_URI];
        if ("myopera:async".equals(itemUri)) {
            alpha = false;
            for (int i = 0; i < fields.length; i++) {
                fields[i] = lastSentFields[i];
                lengths[i] = lastSentLengths[i];
            }
            if (connectionType == 1) {
                fields[FIELD_URI] = IT_TEST;
            } else {
                fields[FIELD_URI] = IT_SYNC;
            }
            fields[38] = null;
        }
        // the request before this one on the connection must have gone out: its bytes share outBuffer
        while (outBuffer != null && iconVisible) {
            try {
                wait(1000);
            } catch (InterruptedException ex) {
            }
        }
        addressText = (String)fields[FIELD_URI];
        caption = (String)fields[42];
        startupDone = startupProgress >= 160;
        checkActivation();
        setTimeout(240000);
        short encryptionCheck = 0;
        int authLength = 0;
        int channel = 1;
        while (true) {
            RecordCursor answer = findItem(channel);
            if (answer == null) {
                break;
            }
            ++channel;
        }
        RecordCursor answer = new RecordCursor();
        activeItems.addElement(answer);
        answer.owner = this;
        answer.channel = channel;
        requestId = channel;
        if (!iconVisible) {
            if (cookie2 == null) {
                encryptionCheck = -1;
            } else {
                // derive the four stream ciphers for this session from the counter
                byte[] buffer = this.buffer;
                buffer[0] = (byte)(connectionCounter >> 8);
                buffer[1] = (byte)(connectionCounter & 0xFF);
                defaultChannel.hashBlock(buffer, 2);
                defaultChannel.nextKey(buffer, 0);
                parent = new ProxyClient(buffer, 0);
                parent.updateDigest(clientNonce, 0, 8);

                defaultChannel.nextKey(buffer, 0);
                inChannel = new ProxyClient(buffer, 0);
                inChannel.updateDigest(clientNonce, 0, 8);

                defaultChannel.nextKey(buffer, 0);
                outChannel = new ProxyClient(buffer, 0, 0);
                outChannel.updateBytes(buffer, 0, 1024);

                defaultChannel.nextKey(buffer, 0);
                middleEntry = new ProxyClient(buffer, 0, 0);
                middleEntry.updateBytes(buffer, 0, 1024);

                encryptionCheck = (short)connectionCounter++;
            }
            if (encryptionCheck < 0) {
                allocateOutput(11);

                outBuffer.write(1);
                outBuffer.write(1);
                outBuffer.write(0);
                openSession(helloRandom);
                System.arraycopy(helloRandom, 0, clientNonce, 0, 8);
                outBuffer.write(clientNonce);
                schedule(this);

                return answer;
            }
            authLength = 39 + (

            (getSavedString(0) + "\000" + Branding.vendor + "\000")
                    .getBytes().length
                    + serverToken.length + (startupDone ? getSavedString(1).length() : 0) + cookie2.length);

            cipher = currentInstance;
            currentInstance = null;
            if (activeDownloads > 0) {
                handshakeKey = null;
                cipher = null;
                activeDownloads = 0;
            }

            if (handshakeKey != null) {
                authLength += 8 + handshakeKey.length;
            } else {
                for (int i = 0; i < 61; i++) {
                    lastSentFields[i] = null;
                    lastSentLengths[i] = 0;
                }
                cipher = null;
                alpha = false;
            }
            if (cipher == null) {
                authLength += 8;
            }
        }

        lengths[0] = 6;
        fields[40] = getSavedString(0);
        fields[33] = getSavedString(2);

        if (metricsSignature == null) {
            buildFontSignature(false);
        }
        fields[6] = metricsSignature;

        lengths[32] = !modsEnabled ? 5 : 0;

        int fieldsSize = 4;
        bodyLength = 0;
        for (int i = 0; i < 61; i++) {
            if (fields[i] != null) {
                if (fields[i] instanceof byte[]
                        && (!(lastSentFields[i] instanceof byte[]) || !equalBytes(
                                (byte[])fields[i], (byte[])lastSentFields[i]))) {
                    fieldsSize += 5 + ((byte[])fields[i]).length;
                } else if (fields[i] instanceof Hashtable
                        && ((Hashtable)fields[i]).size() != 0) {
                    headers = (Hashtable)fields[i];
                    bodyLength = 5;
                    for (Enumeration e = headers.keys();e.hasMoreElements();) {
                        String key = (String)e.nextElement();
                        Object[] value = (Object[]) headers.get(key);
                        bodyLength += 2 + utf8Length(key);
                        bodyLength += 2 + utf8Length((String)value[0]);
                        bodyLength += 4 + ((Integer) value[1]).intValue();
                    }

                } else if (lastSentFields[i] == null || !fields[i].equals(lastSentFields[i])) {
                    if (fields[i] instanceof String) {
                        int l = utf8Length((String)fields[i]);
                        fieldsSize += l + (l > 254 ? 5 : 2);
                    }
                }
            } else if (lastSentLengths[i] != lengths[i] || lastSentFields[i] != null) {
                if (lengths[i] > 254) {
                    fieldsSize += 5;
                } else {
                    fieldsSize += 2;
                }
            }
        }
        authLength += 16 + fieldsSize + 8 * (fieldsSize / LEN_MAX);


        ByteOutput activityReport = null;
        if (itemUri.equals(IT_LOGOUT)
                || (itemUri.startsWith("myopera:login") || itemUri
                        .startsWith("myopera:signup"))
                && (!alpha || BrowserCanvas.syncRevision != BrowserCanvas.sentRevision)
                || BrowserCanvas.signedIn
                && (!alpha || BrowserCanvas.showFooter || BrowserCanvas.syncRevision != BrowserCanvas.syncedRevision)) {
            chainBlocks(bookmarkStore.items);
            boolean dumpFav = itemUri.startsWith("myopera:login")
                    || (BrowserCanvas.syncParts & 1) != 0;
            boolean dumpHis = itemUri.startsWith("myopera:login")
                    || (BrowserCanvas.syncParts & 2) != 0;
            activityReport = new ByteOutput();
            DataOutputStream rep = new DataOutputStream(activityReport);

            rep.write(CMD_DATA);
            rep.writeUTF(BrowserCanvas.syncToken);
            rep.writeInt(BrowserCanvas.syncRevision);
            rep.write(BrowserCanvas.syncParts
                    | ((itemUri.equals(IT_LOGOUT) ? 1 : 0) << 3));
            rep.writeUTF(BrowserCanvas.accountUser);
            rep.writeUTF(BrowserCanvas.accountKey);

            int countAt = activityReport.size();

            rep.writeShort(0);
            int dumped = 0;
            int total = (dumpHis ? bookmarkStore.items.size() : 0)
                    + (dumpFav ? speedDials.size() : 0);
            boolean used = false;
            for (int i = 0; i < total; i++) {
                boolean fav;
                Object[] item;

                if (i < (dumpHis ? bookmarkStore.items.size() : 0)) {
                    fav = false;
                    item = (Object[])bookmarkStore.items.elementAt(i);
                } else {
                    fav = true;
                    item = (Object[])speedDials
                                    .elementAt(i
                                            - (dumpHis ? bookmarkStore.items
                                                    .size()
                                                    : 0));
                }

                int type = getIntAt(item, 5);
                if (type == 'S') {
                    continue;
                }

                dumped++;
                if (type == 'a') {
                    item[5] = new Integer('A');
                    type = 'A';
                    used = true;
                }

                rep.write(fav ? i - (dumpHis ? bookmarkStore.items.size() : 0) + 1 : 0);
                rep.write(type);

                int mask = fav ? 28 : 31;
                rep.write(mask);
                if (!fav) {
                    rep.write((byte[])item[7], 0, 16);
                }
                if ((mask & 2) != 0) {
                    rep.write((byte[])item[8], 0, 16);
                }
                rep.writeUTF((String)item[0]);
                rep.writeUTF((String)item[1]);
                byte[] md = (byte[])item[2];
                if (md == null || md.length == 0) {
                    rep.writeShort(0);
                } else {
                    rep.writeShort(md.length);
                    rep.write(md, 0, md.length);
                }
            }

            writeShort(dumped, activityReport.getBuffer(), countAt);
            if (used) {
                saveList(bookmarkStore.items, false);
                saveList(speedDials, false);
            }
            authLength += 25 + activityReport.size() + 8 * (activityReport.size() / LEN_MAX);
        }
        allocateOutput(authLength);

        DataOutputStream out = new DataOutputStream(outBuffer);
        int end = 0;
        if (!iconVisible) {

                out.write(1);
                out.write(1);
                out.write(1);

                out.write(helloRandom, 0, 8);

                out.write(serverToken);

                out.writeShort(encryptionCheck);

                out.write(cookie2);

                int encryptFrom = outBuffer.size();
                out.writeUTF(startupDone ? getSavedString(1) : "");
                parent.updateDigest(outBuffer.getBuffer(), 2, outBuffer.size() - 2);
                inChannel.updateDigest(outBuffer.getBuffer(), 2, outBuffer.size() - 2);
                parent.emitBlock(outBuffer.getBuffer(), outBuffer.size(), 16);
                outBuffer.setSize(outBuffer.size() + 16);
                outChannel.updateBytes(outBuffer.getBuffer(), encryptFrom, outBuffer.size() - encryptFrom);
                end = outBuffer.size();
                byte[] id = (getSavedString(0) + '\u0000' + Branding.vendor + '\u0000')
                        .getBytes();
                writeRequestHeader(128, 2, id.length);
                out.write(id);

            if (handshakeKey != null) {
                writeRequestHeader(15, 0, 8);

                out.write(handshakeKey);
            }
            if (cipher == null) {
                writeRequestHeader(16, 0, 0);
            }
        }

        if (activityReport != null) {
            writeRequestHeader(5, 0, 1);
            out.write(1);

            for (int j = 0, reportSize = activityReport.size(); j < reportSize; j += LEN_MAX) {
                int blockSize = Math.min(reportSize - j, LEN_MAX);
                writeRequestHeader(10, 0, blockSize);

                System.arraycopy(activityReport.getBuffer(), j, outBuffer
                        .getBuffer(), outBuffer.size(), blockSize);
                outBuffer.setSize(outBuffer.size() + blockSize);
            }

            writeRequestHeader(6, 0, 0);

            alpha = true;
            BrowserCanvas.sentRevision = BrowserCanvas.syncRevision;
        }

        if (IT_LOGOUT.equals(itemUri)) {
            alpha = false;
        }

        activeDownloads++;

        writeRequestHeader(5, channel, 0);
        writeRequestHeader(8, channel, Math
                .min(fieldsSize, LEN_MAX));

        out.writeInt(fieldsSize - 4 + bodyLength);
        for (int i = 0; i < 61; i++) {
            if (fields[i] != null) {
                if (fields[i] instanceof byte[]
                        && (!(lastSentFields[i] instanceof byte[]) || !equalBytes(
                                (byte[])fields[i], (byte[])lastSentFields[i]))) {
                    out.write(0x40 | i);
                    out.writeInt(((byte[])fields[i]).length);
                    out.write((byte[])fields[i]);
                } else if ((!(fields[i] instanceof Hashtable) || ((Hashtable)fields[i]).size() <= 0)
                        && (lastSentFields[i] == null || !fields[i].equals(lastSentFields[i]))
                        && fields[i] instanceof String) {
                    int utfLength = utf8Length((String)fields[i]);
                    if (utfLength <= 254) {
                        // the UTF length prefix's high byte carries the field index
                        int lengthAt = outBuffer.size();
                        out.writeUTF((String)fields[i]);
                        outBuffer.getBuffer()[lengthAt] = (byte)i;
                    } else {
                        out.write(0x40 | i);
                        out.writeShort(0);
                        out.writeUTF((String)fields[i]);
                    }
                }
            } else if (lastSentLengths[i] != lengths[i] || lastSentFields[i] != null) {
                int length;
                if ((length = lengths[i]) <= 254) {
                    out.write(0x80 | i);
                    out.write(length);
                } else {
                    out.write(0xc0 | i);
                    out.writeInt(length);
                }
            }

            lastSentFields[i] = fields[i];
            lastSentLengths[i] = lengths[i];
        }
        // split oversized payloads into blocks, each with its own header
        int splitAt = outBuffer.size() - fieldsSize;
        while (fieldsSize > LEN_MAX) {
            System.arraycopy(outBuffer.getBuffer(), splitAt
                    + LEN_MAX, outBuffer.getBuffer(), splitAt
                    + LEN_MAX + 8, fieldsSize - LEN_MAX);
            splitAt += LEN_MAX + 8;
            fieldsSize -= LEN_MAX;
            outBuffer.setSize(splitAt - 8);
            writeRequestHeader(8, channel,
                    Math.min(fieldsSize, LEN_MAX));
        }

        outBuffer.setSize(authLength);

        flushFrames(end);

        iconVisible = true;
        schedule(this);

        return answer;
    }


    private ProxyClient(int stage, int a, int b, int c,
            int d, int e) {
        this.state = stage == 0 ? 10 : stage;
    }


    private ProxyClient(ProxyClient that, int stage, int a
        ) {
        this.state = stage == 0 ? 2 : stage;
        this.cipher = that;
    }


    private ProxyClient(ProxyClient that, int stage, int a, int b) {
        this.state = stage == 0 ? 5 : stage;
        this.cipher = that;
    }


    public void transact() {
        try {
            String connectUrl;
            SocketConnection sc;

            if (firstRun) {
                firstRun = false;
                ProxyClient pingThread = new ProxyClient(0, 0, 0, 0, 0, 0);
                schedule(pingThread);
                waitMonitor(pingThread, 30000);
                waitMonitor(pingThread, 5000);
                schedule(pingThread);
                waitMonitor(pingThread, 30000);
                waitMonitor(pingThread, 5000);
            }

            connectUrl = serverUrls[activeServerIndex];

            setTimeout(connectedOk ? 30000 : 240000);

            // a second request on a socket that is still being opened only sends once it is open
            synchronized (this) {
            boolean alreadyOpened = (connection != null);
            if (connectUrl.startsWith("socket://")) {
                if (output == null) {
                    connectStep = 1;

                    sc = (SocketConnection)Connector.open(connectUrl, Connector.READ_WRITE, !ProxyClient.noTimeouts);
                    connection = sc;
                    connectStep = 2;
                    sc.setSocketOption(SocketConnection.LINGER, 0);
                    connectStep = 3;
                    output = sc.openDataOutputStream();

                    connectStep = 4;

                    input = sc.openDataInputStream();
                    connectStep = 5;
                } else {
                    setTimeout(10000);
                }

                uploadPendingRequests();
                flushRequestBuffer();

            } else {
                connectStep = 9;

                String query = caption;
                String uri = addressText;

                String targetUrl;
                if (addressText == null) {
                    targetUrl = "";
                } else {
                    StringBuffer buf;
                    String url = stripNumberPrefix(uri);
                    int httpsAt = url.indexOf("https://");
                    int pathAt = url.indexOf('/', httpsAt + 8);
                    buf = new StringBuffer(url);
                    if (query != null && query.length() > 0
                            && httpsAt == -1) {
                        buf.append('?').append(query);
                    }
                    if (httpsAt != -1 && pathAt != -1) {
                        buf.delete(pathAt, buf.length());
                    }
                    // drop non-printable characters and dotted values in the appended query
                    int inValue = 0;
                    int hasDot = 0;
                    for (int pos = buf.length() - 1; pos > -1; pos--) {

                        char ch = buf.charAt(pos);
                        if (ch >= '!' && ch <= '~') {
                            if (ch == '=') {
                                inValue = 1;
                            } else if (ch == '&') {
                                inValue = 0;
                                hasDot = 0;
                            } else if (ch == '.') {
                                hasDot = 1;
                            }
                            if (pos > url.length() && inValue != 0 && hasDot != 0) {
                                buf.deleteCharAt(pos);
                            }
                        } else {
                            buf.deleteCharAt(pos);
                        }
                    }
                    buf.setLength(127);

                    targetUrl = buf.toString().trim();

                }

                if (httpRetry) {
                    connectUrl = new StringBuffer().append(connectUrl)
                            .append(targetUrl).toString();
                }

                HttpConnection hc = (HttpConnection)Connector.open(connectUrl, Connector.READ_WRITE, !ProxyClient.noTimeouts);
                connection = hc;
                connectStep = 10;
                hc.setRequestMethod(HttpConnection.POST);

                hc.setRequestProperty("Content-Type", "application/xml");
                if (connectUrl.indexOf("10.0.0.172") != -1) {
                    hc.setRequestProperty("X-Online-Host", "");
                }
                if (httpRetry) {
                    hc.setRequestProperty("X-OperaMini-URL", targetUrl);
                }

                connectStep = 11;

                output = hc.openDataOutputStream();

                uploadPendingRequests();
                flushRequestBuffer();

                output.close();
                output = null;
                connectStep = 12;

                input = hc.openDataInputStream();
                connectStep = 13;
                int rc = hc.getResponseCode();
                if (rc == HttpConnection.HTTP_BAD_GATEWAY) {
                    if (!connectedOk) {
                        connectedOk = true;
                        serverIndex = -1;
                    } else {
                        failed = true;
                    }

                    cancelAll(STS_REDIRECT);
                    closeAndReset();
                    return;
                }
                if (rc == HttpConnection.HTTP_FORBIDDEN) {
                    StringBuffer sb = new StringBuffer();
                    {
                        int r;
                        while ((r = input.read()) != -1) {
                            sb.append((char)r);
                        }
                    }

                    closeAndReset();
                    errorPage = sb.length() <= 0 ? null : sb.toString();
                    BrowserCanvas.showError(getResourceString(62));
                    return;
                }
            }

            if (alreadyOpened) {
                return;
            }
            }

            readBytes(0, 5);
            switch (buffer[0]) {
            case 2:
                {
                    lockState();
                    int ab2 = ((buffer[1] & 0xFF) << 2) + 128;
                    int cacXKey = buffer[2] & 0xFF;
                    readBytes(5, 166 + cacXKey + ab2);

                    serverToken = new byte[cacXKey + 1];
                    System.arraycopy(buffer, 2, serverToken, 0, cacXKey + 1);
                    int[] keysA = bytesToInts(buffer, 3 + cacXKey, 160);
                    int[] keysB = bytesToInts(buffer, 163 + cacXKey, ab2);
                    int c8Off = 163 + cacXKey + ab2;
                    bytesSent2 = ((long)readInt32(buffer, c8Off) << 32)
                            | readInt32(buffer, c8Off + 4) & 0xFFFFFFFFL;

                    encKeysA = keysA;
                    cursorTable = keysB;
                    settingsOutdated = true;
                    connectionType = getServerUrl().startsWith("socket://") ? 1 : 2;
                    connectedOk = false;
                    enabled = true;
                    applyFlag(false);
                    if (isExpired()) {
                        lockState();
                        address = getResourceString(87);
                    } else {
                        cancelAll(8);
                    }

                    closeAndReset();
                    return;
                }

            case 3:
                middleEntry.updateBytes(buffer, 1, 4);
                inChannel.emitBlock(buffer, 5, 4);
                if (buffer[1] == buffer[5] && buffer[2] == buffer[6]
                        && buffer[3] == buffer[7] && buffer[4] == buffer[8]) {
                    readLoop(false);
                    return;
                }
                closeAndReset();
                return;

            case 72:
                // a plain "HTTP/1.x 502" reply from a gateway instead of the proxy protocol
                readBytes(5, 7);
                if (readInt32(buffer, 8) == 540356658) {
                    if (!connectedOk) {
                        connectedOk = true;
                        serverIndex = -1;
                    }
                    connectionType = 0;
                    cancelAll(STS_REDIRECT);
                }
                break;

            default:
                break;
            }
            closeAndReset();
        } catch (Exception e) {
            if (address == null) {
                address = new StringBuffer()
                        .append("loadfrominet")
                        .append('\n')
                        .append(
                                Integer.toString((connectStep << 8)
                                        + (stage << 4) + bottomBarHeight,
                                        16)).append('\n')
                        .append(e.getClass().getName()).append(": ")
                        .append(e.getMessage()).toString();

            }
            closeAndReset();
        }
    }


    // The answer to the activity report as far as it has come
    private ByteOutput syncAnswer;


    /**
     * The server answers the activity report on channel 0 as the report went: data (10), then an
     * end (6), which hands the answer to the sync task.
     */
    private void takeSyncAnswer(int type, byte[] payload) {
        if (type == 10) {
            if (syncAnswer == null) {
                syncAnswer = new ByteOutput();
            }
            syncAnswer.write(payload);
        } else if (type == 6 && syncAnswer != null) {
            BrowserTask task = new BrowserTask(30);
            task.input = new ByteArrayInputStream(syncAnswer.getBuffer(), 0, syncAnswer.size());
            syncAnswer = null;
            startTask(task);
        }
    }


    // The account the server has signed the client in to; an empty name signs it out.
    public static void setAccount(String user, String key) {
        BrowserCanvas.signedIn = user.length() > 0;
        BrowserCanvas.accountUser = user;
        BrowserCanvas.accountKey = key;
        saveSettings(false);
    }


    // The answer an inflater reads the data of
    public RecordCursor stream;


    /** An inflater for the data of an answer: it takes the pieces of its channel as it needs them. */
    public static ProxyClient inflater(RecordCursor cursor) {
        ProxyClient inflater = new ProxyClient(new byte[0x8000]);
        inflater.stream = cursor;
        inflater.linkedEntry = inflater;
        return inflater;
    }


    // Inflates the next bytes of the answer into b; -1 after its last block.
    public int inflate(byte[] b, int off, int len) throws IOException {
        int n;
        while ((n = decodeStream(b, off, len)) == 0) {
            if (blockCount == 7) {
                return -1;
            }
            if (inputPos >= inputEnd) {
                readLoop(true);
            }
        }
        return n;
    }


    // Deadline of the connection's current exchange, in ms; a reader waiting past it closes the
    // connection.
    public long timeoutAt;


    // SHA-256 round constants
    private static final int[] roundConstants = {
            0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
            0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
            0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
            0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
            0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
            0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
            0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
            0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
    };


    // A generator for keys: HMAC-SHA-256 with the key given to initCipher, its chained value in
    // chainKey and its last input block in buffer.
    private ProxyClient(int stage, int size) {
        this.buffer = new byte[64];
        this.chainKey = new byte[32];
    }


    // Starts the task on a thread of its own.
    private static void schedule(ProxyClient task) {
        startTask(task);
    }


    private void setTimeout(int millis) {
        timeoutAt = System.currentTimeMillis() + millis;
    }


    // The response stream waiting on the given channel, or null when the channel is free.
    private RecordCursor findItem(int channel) {
        for (int i = 0; i < activeItems.size(); i++) {
            RecordCursor item = (RecordCursor) activeItems.elementAt(i);
            if (item.channel == channel) {
                return item;
            }
        }
        return null;
    }


    /**
     * Appends the 8-byte header of a frame of length payload bytes: the length of the rest of the
     * frame (6 + length, so at most 0xffff with LEN_MAX) as an unsigned short, the type, the
     * channel, and 4 bytes that flushFrames fills with the frame's check value.
     */
    private void writeRequestHeader(int type, int channel, int length) {
        outBuffer.write(length + 6 >> 8);
        outBuffer.write(length + 6);
        outBuffer.write(type);
        outBuffer.write(channel);
        for (int i = 0; i < 4; i++) {
            outBuffer.write(0);
        }
    }


    /**
     * Seals the frames that follow the authentication header, from end to the end of the buffer.
     * Each frame's check value is the first 4 bytes of the request HMAC (parent) over its first 4
     * header bytes and its payload. Then all of it is encrypted with the client-to-server stream.
     */
    private void flushFrames(int end) {
        byte[] bytes = outBuffer.getBuffer();
        int size = outBuffer.size();
        for (int pos = end; pos < size; pos += 2 + readUInt16(bytes, pos)) {
            parent.updateDigest(bytes, pos, 4);
            parent.updateDigest(bytes, pos + 8, readUInt16(bytes, pos) - 6);
            parent.emitBlock(bytes, pos + 4, 4);
        }
        outChannel.updateBytes(bytes, end, size - end);
    }


    // Writes the built request to the connection, then the files its form uploads.
    private synchronized void uploadPendingRequests() throws IOException {
        if (outBuffer != null) {
            output.write(outBuffer.getBuffer(), 0, outBuffer.size());
            outBuffer = null;
            notifyAll();
            if (bodyLength > 0) {
                sendUploads();
            }
        }
    }


    private void flushRequestBuffer() throws IOException {
        output.flush();
    }


    // Reads exactly length bytes of the answer into buffer at offset.
    private void readBytes(int offset, int length) throws IOException {
        input.readFully(buffer, offset, length);
    }


    /**
     * once: an inflater takes the next piece of its answer's data into its input. Otherwise the
     * connection reads the server's frames, laid out as the request's: each is checked with the
     * response HMAC (inChannel) and decrypted with the server-to-client stream; data (8) goes to
     * the channel's answer, an end (6) ends it with the status in its payload. An http answer
     * ends with its last channel; a socket is read until it closes.
     */
    private void readLoop(boolean once) throws IOException {
        if (once) {
            byte[] piece = stream.next();
            if (piece == null) {
                throw new IOException();
            }
            setInput(piece, 0, piece.length);
            return;
        }
        boolean socket = connection instanceof SocketConnection;
        while (socket || !activeItems.isEmpty()) {
            readBytes(0, 8);
            middleEntry.updateBytes(buffer, 0, 8);
            byte[] payload = new byte[readUInt16(buffer, 0) - 6];
            input.readFully(payload);
            middleEntry.updateBytes(payload, 0, payload.length);
            inChannel.updateDigest(buffer, 0, 4);
            inChannel.updateDigest(payload, 0, payload.length);
            inChannel.emitBlock(buffer, 8, 4);
            if (readInt32(buffer, 4) != readInt32(buffer, 8)) {
                throw new IOException("check");
            }
            setTimeout(30000);
            if (buffer[3] == 0) {
                takeSyncAnswer(buffer[2], payload);
                continue;
            }
            RecordCursor answer = findItem(buffer[3] & 0xFF);
            if (answer != null && buffer[2] == 8) {
                answer.add(payload);
            } else if (answer != null && buffer[2] == 6) {
                activeItems.removeElement(answer);
                activeDownloads--;
                answer.finish(payload.length > 0 ? payload[0] & 0xFF : 0);
            }
        }
        closeAndReset();
    }


    /**
     * Ends every response stream of this connection with the given status. The connection takes
     * no new request from then on, so one sent again on that status goes out on a new connection.
     */
    private void cancelAll(int status) {
        clearActive(this);
        synchronized (this) {
            for (int i = 0; i < activeItems.size(); i++) {
                ((RecordCursor) activeItems.elementAt(i)).finish(status);
            }
            activeItems.removeAllElements();
        }
    }


    /**
     * Closes the connection. Streams still waiting on it end with status 1; a failed exchange has
     * left its reason in address. A later request opens a new connection.
     */
    public void closeAndReset() {
        closeQuietly(output);
        closeQuietly(input);
        closeQuietly(connection);
        output = null;
        input = null;
        connection = null;
        iconVisible = false;
        clearActive(this);
        cancelAll(1);
    }


    // Forgets the session secret; the next request makes a new one from the keys.
    private static void lockState() {
        cookie2 = null;
    }


    // Forgets the session secret and the session the server could resume.
    private static void resetSession(boolean dummy) {
        handshakeKey = null;
        lockState();
    }


    // Forgets what the server sent with its keys, and the session made from them.
    private static void clearBuffers() {
        encKeysA = null;
        cursorTable = null;
        serverToken = new byte[0];
        bytesSent2 = 0L;
        lockState();
    }


    // The time the server's keys allow the client until has passed.
    private static boolean isExpired() {
        return System.currentTimeMillis() > bytesSent2;
    }


    /**
     * Makes a new session secret of 32 bytes. It keys the generator that each connection's keys
     * come from, and it goes to the server as cookie2, encrypted with the server's public key
     * (modulus cursorTable, exponent 3) after the padding 00 02, nonzero random bytes, 00.
     */
    private static void applyFlag(boolean dummy) {
        byte[] secret = new byte[32];
        openSession(secret);
        defaultChannel.initCipher(secret, 0);
        byte[] block = new byte[cursorTable.length << 2];
        block[1] = 2;
        for (int i = 2; i < block.length - 33; i++) {
            while (block[i] == 0) {
                block[i] = (byte) random.nextInt();
            }
        }
        System.arraycopy(secret, 0, block, block.length - 32, 32);
        cookie2 = toBytes(cubeMod(bytesToInts(block, 0, block.length), cursorTable));
    }


    // A request made while the client holds keys but no session secret makes one first.
    private void checkActivation() {
        if (cookie2 == null && cursorTable != null && !isExpired()) {
            applyFlag(false);
        }
    }


    // A saved page that cannot be read stops the document it was filling.
    private void cancelDocument() {
        currentItem.cancel();
    }


    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }


	public static long parseLongOrDefault(String value, long fallback) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException ex) {
			return fallback;
		}
	}


	public static void showScreen(Displayable screen) {
		if (screen == null)
			screen = Browser.canvas;
		// If the screen is already showing, it is repainted instead of being set again.
		if (Browser.display.getCurrent() != screen)
			Browser.display.setCurrent(screen);
		else
			Browser.canvas.repaint();
	}


	/**
	 * The stored record is an unsigned 16-bit length, then a 4-byte decoded size, then data for
	 * decodeStream. Any failure is swallowed: the result is null if it happens before the output
	 * buffer exists, otherwise a possibly partly filled buffer.
	 */
	public static byte[] readRecord(int id) {
		byte[] out = null;
		DataInputStream dis = null;
		try {
			dis = ProxyClient.openStream(id);
			byte[] record = new byte[dis.readUnsignedShort()];
			dis.readFully(record);
			int length = ProxyClient.readInt32(record, 0);
			out = new byte[length];
			ProxyClient inflater = new ProxyClient(out);
			inflater.setInput(record, 4, record.length - 4);
			inflater.decodeStream(null, 0, length);
		} catch (Exception ignored) {
		}
		return out;
	}


	public static int parseIntOrDefault(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception ex) {
			return -1;
		}
	}


	public static void selectStore(int mode) {
		addEntry(mode, null);
	}


	public static void addEntry(int mode, String key) {
		ensureStores();
		cacheSlots[Browser.canvas.currentPage.pageIndex].setMode(mode);
		if (isNotEmpty(key))
			cacheSlots[Browser.canvas.currentPage.pageIndex].setKey(key);
		cacheSlots[Browser.canvas.currentPage.pageIndex].flush();
	}


	/**
	 * Stores are indexed by pageIndex, so only page 0 or 1 is valid.
	 */
	public static void ensureStores() {
		if (cacheSlots == null) {
			ProxyClient.collectGarbage();
			cacheSlots = new CacheSlot[2];
		}
		if (records == null)
			records = new ConnectionHandler[2];
		if (cacheSlots[Browser.canvas.currentPage.pageIndex] == null)
			cacheSlots[Browser.canvas.currentPage.pageIndex] = new CacheSlot();
		records[Browser.canvas.currentPage.pageIndex] = ConnectionFactory
				.prepare(records[Browser.canvas.currentPage.pageIndex]);
	}


	/**
	 * Call this only after ensureStores, because the first creation reads cacheSlots directly.
	 * Later calls re-point the cache to the current page.
	 */
	public static void ensureManager() {
		if (errorLog == null) {
			System.gc();
			errorLog = new ErrorLog(cacheSlots[Browser.canvas.currentPage.pageIndex]);
		}
		if (cacheSlots != null)
			errorLog.cache = cacheSlots[Browser.canvas.currentPage.pageIndex];
	}


	/**
	 * The short sleep gives the collector time to run before a large allocation.
	 */
	public static void collectGarbage() {
		System.gc();
		try {
			Thread.sleep(70L);
		} catch (InterruptedException e) {
		}
	}


	private static char[] base64Alphabet() {
		// Build Base64 encoding table at run time
		char i, alphabet[] = new char[64];
		for (i = 0; i <= 25; i++)
			alphabet[i] = (char) ('A' + i);
		for (i = 26; i <= 51; i++)
			alphabet[i] = (char) ('a' + (i - 26));
		for (i = 52; i <= 61; i++)
			alphabet[i] = (char) ('0' + (i - 52));
		alphabet[62] = '+';
		alphabet[63] = '/';
		return alphabet;
	}


	public static byte[] base64Encode(byte[] data, int pos, int length) {
		final char[] alphabet = base64Alphabet();
		// Every started 3-byte block becomes 4 characters: 5 input bytes give 8 output bytes, and
		// 0 bytes give an empty array.
		final byte[] enc = new byte[((length + 2) / 3) << 2];
		int enc_pos, data_pos;
		for (data_pos = 0, enc_pos = 0; enc_pos < enc.length; enc_pos += 4) {
			int b, b1, b2;
			b = ((int) data[pos + data_pos]);
			b1 = 0;
			b2 = 0;
			// Input bytes are signed, so the masks drop sign-extension bits before indexing the
			// alphabet.
			enc[enc_pos] = (byte) alphabet[(b >>> 2) & 0x3F];
			if (length - data_pos > 2) {
				// No padding
				b1 = ((int) data[pos + data_pos + 1]);
				b2 = ((int) data[pos + data_pos + 2]);
				enc[enc_pos + 1] = (byte) alphabet[((b << 4) & 0x30) + ((b1 >>> 4) & 0x0F)];
				enc[enc_pos + 2] = (byte) alphabet[((b1 << 2) & 0x3C) + ((b2 >>> 6) & 0x03)];
				enc[enc_pos + 3] = (byte) alphabet[(b2) & 0x3F];
			} else if (length - data_pos > 1) {
				// One padding
				b1 = ((int) data[pos + data_pos + 1]);
				enc[enc_pos + 1] = (byte) alphabet[((b << 4) & 0x30) + ((b1 >>> 4) & 0x0F)];
				enc[enc_pos + 2] = (byte) alphabet[((b1 << 2) & 0x3C) + ((b2 >>> 6) & 0x03)];
				enc[enc_pos + 3] = (byte) '=';
			} else {
				// Two paddings
				enc[enc_pos + 1] = (byte) alphabet[((b << 4) & 0x30) + ((b1 >>> 4) & 0x0F)];
				enc[enc_pos + 2] = (byte) '=';
				enc[enc_pos + 3] = (byte) '=';
			}
			data_pos += 3;
		}
		return enc;
	}


	/**
	 * Performs Base64 decoding on the data, returning the result. The Base64 data
	 * must be a multiple of 4 bytes and contain correct padding.
	 *
	 * @param data Base64 text
	 * @return the decoded data.
	 */
	public static byte[] base64Decode(byte[] data) throws java.io.IOException {
		final char[] alphabet = base64Alphabet();
		final int[] rev = new int[256];

		// Build reverse table at run time
		int i;
		for (i = 0; i < rev.length; i++)
			rev[i] = -1;
		for (i = 0; i < alphabet.length; i++)
			rev[alphabet[i]] = i;

		int enc_len = data.length, dec_len;

		if (enc_len % 4 != 0)
			throw new java.io.IOException("Base64 string length is not multiple of 4");

		dec_len = (enc_len >> 2) * 3;
		// The length check guarantees whole 4-character groups. Each group yields 3 bytes, minus
		// one per trailing '=', so "QUJD" gives 3 bytes and "QUI=" gives 2.
		if (enc_len > 0 && data[enc_len - 1] == '=') {
			// If there is padding, then some bytes are gone
			dec_len--;
			if (data[enc_len - 2] == '=')
				dec_len--;
		}

		final byte[] dec = new byte[dec_len];
		int enc_pos, dec_pos, b[] = new int[4];

		for (enc_pos = 0, dec_pos = 0; enc_pos < enc_len; enc_pos += 4) {
			char ch2 = (char) data[enc_pos + 2];
			char ch3 = (char) data[enc_pos + 3];
			int padding_count = 0;

			// Masking with 0xFF keeps every index inside the 256-entry table, where bytes above 127
			// have no entry and are rejected below.
			b[0] = rev[data[enc_pos] & 0xFF];
			b[1] = rev[data[enc_pos + 1] & 0xFF];

			if (ch3 == '=') {
				padding_count++;
				if (ch2 == '=')
					padding_count++;
				else
					b[2] = rev[ch2 & 0xFF];
			} else {
				b[2] = rev[ch2 & 0xFF];
				b[3] = rev[ch3 & 0xFF];
			}

			// '=' is honoured only in the last two positions of a group. Anywhere else it has no
			// table entry and is rejected here.
			if (b[0] < 0 || b[1] < 0 || b[2] < 0 || b[3] < 0)
				throw new java.io.IOException("Invalid character in Base64 string");

			// Always decode first byte
			dec[dec_pos] = (byte) (((b[0] << 2) & 0xFC) | ((b[1] >>> 4) & 0x03));

			// Other bytes (one or two) decoded only when not padding
			if (padding_count < 2) {
				dec[dec_pos + 1] = (byte) (((b[1] << 4) & 0xF0) | ((b[2] >>> 2) & 0x0F));

				if (padding_count < 1)
					dec[dec_pos + 2] = (byte) (((b[2] << 6) & 0xC0) | (b[3] & 0x3F));
			}

			dec_pos += 3;
		}
		return dec;
	}


	public static byte[] hexToBytes(String hex) {
		// Two hex digits form one byte, so "ff0a" gives {-1, 10}. An odd-length string throws on
		// the last substring.
		byte[] bin = new byte[hex.length() >> 1];
		for (int i = 0; i < hex.length(); i += 2)
			bin[i >> 1] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
		return bin;
	}

	// Handset traits found by BrowserCanvas at start-up
	public static String handsetAgent;
	public static int fileApi = -1;
	public static boolean isReady;
	public static boolean filesAvailable;
	public static int readPermission;
	public static int writePermission;
	public static boolean pointerMotion;
	public static boolean swapSoftKeys;
	public static boolean forced;
	public static boolean nativeKeyRepeat;
	public static boolean compactLayout;
	public static boolean limitedWidth;
	public static boolean debounceSoftKey;
	public static boolean leaveFullScreenForInput;
	public static boolean legacyNokia;
	public static boolean skipScaleTest;
	public static boolean alertAfterInput;
	public static boolean exitAfterPlatformRequest;
	public static boolean doubleClick;
	public static boolean overflowed;
	public static boolean borderVisible;
	public static boolean noFullScreen;
	public static int textBoxSize;
	public static boolean keysOnRelease;
	public static boolean wrapText;
	public static boolean redraw;
	public static boolean muted;
	public static boolean altConnection;
	public static boolean skipFrame;
	public static boolean hasFocus;
	public static boolean doubleBuffer;
	public static boolean fullRepaint;
	public static boolean committed;
	public static boolean nativeSoftKeys;
	public static int deviceLimit;
	public static boolean blink;
	public static boolean memoryTest;
	public static boolean bold;
	public static boolean gradient;
	public static boolean skipCommand;
	public static boolean ticking;
	public static boolean smsSupported;
	public static boolean busyFlag;
	public static boolean narrowScreen;
	// Image scaling steps done in the start-up speed test; -1 until it has run
	public static int scaleSteps = -1;
	public static boolean smoothAnimation = true;
	public static boolean singlePixelIcons;
	public static int touchMargin;
	// Title bar look, switched by BrowserCanvas.toggleMode
	public static byte titleStyle;
	public static boolean titleVisible;
	public static boolean antialias;
	public static boolean dither;
	public static boolean fastMode;
	public static boolean slowMode;
	public static boolean titleBarOn;
	public static boolean backward;
	public static boolean iconTabs;
	public static boolean minimalTabs;
	// Start-up steps already done
	public static boolean startReached;
	public static boolean defaultsMerged;
	public static boolean duplicatesFixed;
	public static boolean editorUsed;
	public static String startPageUrl = charTag(65);
	// Bytes held by the off-screen buffer
	public static long bufferBytes;
	// Progress of a transfer shown in the soft key bar; -1 when none runs
	public static int transferDone = -1;
	public static int transferTotal;
	// Set once the view is closed
	public boolean closed;
	public boolean pointerActive;
	public boolean pendingAdjust;
	public boolean sticky;
	public int touchState;
	public int overlayState;


	public ProxyClient(BrowserCanvas session, String address) {
		this.state = 3;
		this.session = session;
		this.address = address;
	}


	// Feeds the state of the runtime at start-up to the shared digest
	public static void prepareRuntime() {
		Runtime runtime = Runtime.getRuntime();
		recordTimeStamp();
		pushValue((int) runtime.totalMemory());
		pushValue((int) runtime.freeMemory());
	}


	// Writes the settings and the transfer settings
	public static void flushState(boolean force) {
		saveSettings(force);
		saveTransferSettings(force);
	}


	// Widens the pads of font index to fit the label's glyphs; an empty label stands for the font box
	public static void widenFontPadding(int index, String label) {
		if (label.length() == 0) {
			fontTopPad[index] = (byte) Math.max(fontTopPad[index], 0);
			fontBottomPad[index] = (byte) Math.max(fontBottomPad[index], 0);
			return;
		}
		measureFontPadding(index, label);
	}


	// Traffic so far, for the status title
	public static String getTrafficText() {
		return formatSize(bytesReceived + bytesSent);
	}


	// Narrows the clip to the title row for its icons; the title code restores it
	public static void clipTitleRow(Graphics graphics, int x, int y, int width, int height) {
		pushClip(graphics, x, y, width, height);
	}


	public static int limitIndex(int index, int max) {
		return index > max ? max : index;
	}


	public static String concat(String first, String second) {
		return first + second;
	}


	// Cuts the middle of a long text so that it keeps maxLength chars, "..." included
	public static String truncateMiddle(String text, int maxLength) {
		if (text.length() <= maxLength) {
			return text;
		}
		int tail = (maxLength - 3) >> 1;
		return text.substring(0, maxLength - 3 - tail) + "..." + text.substring(text.length() - tail);
	}


	// Opens the local page with this code in the view
	public final void openLocalPage(int code) {
		openUrl(charTag(code), null, null);
	}


	// A long press on a page opens its context menu at the press; the release then follows nothing
	public final void onLongPress() {
		if (hasFlag(1) && currentItem != null) {
			dragMode = -1;
			openUrl("menu:" + charTag(123), null, null);
		}
	}


	// Called for every view before each paint: steps the slide and the address bar's drop-in
	public final void stepAnimations(boolean keyHeld) {
		animateScroll(keyHeld);
	}


	// True when the view reaches down over the soft key bar
	public final boolean isFullScreenPage() {
		return top + height >= BrowserCanvas.logicalHeight;
	}


	// Draws the document's overlay, such as the focus, over everything else
	public final void paintOverlay(Graphics graphics) {
		pushClip(graphics, this.left, this.top, width, height);
		currentItem.paintOverlay(graphics, this.left + flingOffset - viewX, this.top - viewY);
		popClip(graphics);
	}


	// Text from the native URL box replaces the address bar and is opened
	public final void submitText(String text) {
		Browser.canvas.closePage(this);
		Browser.canvas.addRecentUrl(text);
	}
}
