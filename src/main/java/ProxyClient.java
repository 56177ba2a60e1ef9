import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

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
   public Page page;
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
   public static Vector startPages;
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
   public static BookmarkList bookmarks;
   public static long lastSyncTime;
   public static String[] strings;
   public static String[] serverUrls = {"socket://server4.proxy.example:1080", "http://server4.proxy.example:80/"};
   public static byte[] deviceKey = new byte[8];
   public byte[] rc4State;
   public int rc4J;
   public static boolean cookiesEnabled;
   public static int lastTab = -1;
   public static int serverIndex;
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

   // writes a big-endian int
   private static void writeInt(int value, byte[] out, int offset) {
      out[offset] = (byte) (value >>> 24);
      out[offset + 1] = (byte) (value >>> 16);
      out[offset + 2] = (byte) (value >>> 8);
      out[offset + 3] = (byte) value;
   }

   // SHA-256 Sigma0(a) + Maj(a, b, c)
   private static int sigma0Maj(int a, int b, int c) {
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

   private ProxyClient(ProxyClient parent) {
      this.parent = parent;
   }

   // length of the array after its leading zeros
   private static int usedLength(int start, int[] values) {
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
            stream.readUTF();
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
   public static int comparePaths(String first, String second) {
      if (first != null && second != null && first.indexOf(47) != -1 && second.indexOf(47) != -1) {
         return first.substring(first.indexOf(47)).compareTo(second.substring(second.indexOf(47)));
      }
      return 0;
   }

   private static synchronized void clearActive(ProxyClient client) {
      if (activeRequest == client) {
         activeRequest = null;
      }
   }

   public void ping() {
      try {
         HttpConnection connection = (HttpConnection) Connector.open(serverUrls[1], 3, true);
         notifyWaiting(this);
         connection.openDataInputStream().close();
         connection.close();
      } catch (Throwable ignored) {
      }
   }

   public static boolean sameDigest(byte[] first, byte[] second) {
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

   public ProxyClient(Page page, String url) {
      requestId = -1;
      this.page = page;
      this.url = url;
   }

   private static int getCounter() {
      return counter;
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

   public static void skipFully(InputStream stream, long count) throws IOException {
      for (; count > 0L; count -= stream.skip(count)) {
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
         Page.read(page, stream);
         Page.complete(page);
      } catch (Exception ex) {
         disconnect();
         BrowserCanvas.showAlert(getString(145));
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
            stream.writeUTF(systemInfo(1));
            stream.writeUTF(getServerUrl());
            stream.write((proxyMode ? 1 : 0) << 1);
            stream.writeBoolean(screenWidth >= 160);
            stream.write(new byte[14]);
            stream.write(57);
            stream.writeBoolean(firstRun);
            stream.writeInt(textSize);
            stream.writeBoolean(vibrationEnabled);
            stream.writeBoolean(rotateScreen);
            stream.writeBoolean(showImages);
            stream.writeBoolean(autoConnect);
            stream.writeInt(savedWidth);
            stream.writeInt(savedHeight);
            stream.writeInt(homePageIndex);
            stream.writeInt(preferredFont);
            stream.writeLong(memorySize);
            stream.writeLong(trafficTotal);
            stream.writeUTF(languageCode);
            stream.writeInt(imageQuality);
            stream.writeInt(zoomLevel);
            stream.writeInt(encodingIndex);
            stream.writeBoolean(false);
            stream.write(skinIndex);
            stream.writeUTF(skinName != null ? skinName : "");
            stream.writeBoolean(soundEnabled);
            stream.write(inputMode);
            stream.write(lastTab);
            stream.writeBoolean(cookiesEnabled);
            // fresh random bytes from the digest chain
            byte[] seed = new byte[32];
            entropyDigest.finish(seed);
            entropyDigest.update(seed, 0, 32);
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
            stream.writeBoolean(showScrollBar);
            stream.writeBoolean(loadImages);
            stream.writeBoolean(keyboardEnabled && !keyboardHidden);
            stream.writeBoolean(landscape);
            stream.writeUTF(BrowserCanvas.homePage);
            stream.writeInt(BrowserCanvas.changeCount);
            stream.writeInt(BrowserCanvas.scrollStep);
            stream.writeBoolean(BrowserCanvas.autoRotate);
            stream.writeBoolean(BrowserCanvas.selectiveSync);
            stream.writeUTF(BrowserCanvas.accountName);
            stream.writeUTF(BrowserCanvas.accountToken);
            stream.write(BrowserCanvas.syncMask);
            stream.writeBoolean(false);
            stream.writeBoolean(false);
            int size = BrowserCanvas.searchHistory.size();
            stream.write(size);
            for (int i = 0; i < size; i++) {
               stream.writeUTF((String) BrowserCanvas.searchHistory.elementAt(i));
            }
            stream.writeBoolean(false);
            stream.writeBoolean(false);
            stream.writeBoolean(false);
            stream.writeBoolean(confirmExit);
            stream.writeBoolean(useSsl);
            stream.writeInt(timeZoneOffset);
            stream.writeUTF(customProfile);
            stream.writeBoolean(false);
            stream.writeByte(siteData.size());
            for (int i = 0; i < siteData.size(); i++) {
               Object[] entry = (Object[]) siteData.elementAt(i);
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
            stream.writeLong(lastSyncTime);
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
            stream = new DataInputStream(new ByteArrayInputStream((byte[]) readRecords("d").firstElement()));
         }
         if (stream.readUnsignedByte() != 100) {
            return false;
         }
         showTitleBar = stream.readBoolean();
         showLinks = stream.readBoolean();
         largeFont = stream.readBoolean();
         lineSpacing = stream.readInt();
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
         stream.writeBoolean(showTitleBar);
         stream.writeBoolean(showLinks);
         stream.writeBoolean(largeFont);
         stream.writeInt(lineSpacing);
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
      if (buffer != null && !writeRecord("d", buffer.rawBytes(), null, false)) {
         BrowserCanvas canvas = Browser.canvas;
         BrowserCanvas.showAlert(getString(147));
      }
      return stream;
   }

   private static boolean storeRecord(String name, byte[] data, Vector vector, boolean force) {
      boolean failed = false;
      if (!writeRecord(name, data, vector, force)) {
         failed = true;
         BrowserCanvas.setMode(1);
         BrowserCanvas.searchHistory.removeAllElements();
         handleEvent("h1");
      }
      return failed;
   }

   public static Thread startThread(Runnable runnable) {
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
      if (vector == siteData) {
         saveSettings(false);
         return;
      }
      if (countChange && (vector == bookmarks.items || vector == startPages)) {
         if (!BrowserCanvas.selectiveSync || vector == bookmarks.items && (BrowserCanvas.syncMask & 2) != 0 || vector == startPages && (BrowserCanvas.syncMask & 1) != 0) {
            BrowserCanvas.changeCount++;
         }
         saveSettings(false);
      }
      saveVector(vector != bookmarks.items ? vector != urlHistory ? "sp" : "u" : "b2", vector);
   }

   // SHA-256 Sigma1(e) + Ch(e, f, g)
   private static int sigma1Ch(int e, int f, int g) {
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
         for (; y < bottom; y++) {
            graphics.setColor((red & 0xff00) << 8 | green & 0xff00 | blue >> 8);
            graphics.drawLine(x, y, right, y);
            red += redStep;
            green += greenStep;
            blue += blueStep;
         }
      }
   }

   private static void drawShadow(Graphics graphics, int x, int y, int width, int height) {
      if (shadowsEnabled && !simpleGraphics) {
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

   private static void drawButton(Graphics graphics, int x, int y, int width, int height) {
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
      return (getInt(item, 3) & mask) != 0;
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

   // RC4 keystream applied in place
   private void crypt(byte[] data, int offset, int length) {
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
      if (platformId == 6) {
         memorySize = Math.max(memorySize, Runtime.getRuntime().freeMemory());
      }
   }
}
