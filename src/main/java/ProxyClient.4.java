import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ProxyClient implements Runnable {
  public static int activeCount;
  public static ConnectionHandler[] records;
  public int retryCount = 0;
  public static boolean ready;
  public static long startTime;
  public Hashtable headers;
  public BrowserCanvas session;
  public static Random random = new Random(System.currentTimeMillis());
  public static boolean paused;
  public static String currentUrl;
  public static Hashtable cookies;
  public short[] codeTable;
  public Task task;
  public Object lock;
  public static boolean pending;
  public int byteCount;
  public static int[] codes;
  public int bitCount;
  public static Object[] objects;
  public static int cachedColor;
  public static int cachedAlpha;
  public static boolean allowed;
  public static boolean noScale;
  public static boolean complete;
  public static Object[] backup;
  public static Vector bookmarks;
  public static int[] cornerPixels;
  public static int[] cycles;
  public static int[] advance;
  public static boolean defaultPalette;
  public static boolean useRgb;
  public static boolean grabbed;
  public static boolean cacheEnabled;
  public static Stack undoStack = new Stack();
  public static boolean opaque;
  public static int groupIndex;
  public static boolean dirtyRegion;
  public static int hits;
  public byte[] keyBytes2;
  public static byte[] defaultKey;
  public static int minSize;
  public static byte[] tableHigh = new byte[8];
  /**
   * This is created while the class initializes. Any instance code run from here sees the static
   * fields declared below still null or zero.
   */
  public static ProxyClient instance = new ProxyClient();
  public static String[] labels = new String[3];
  public static byte[] nonceBytes = new byte[8];
  public static Image background;
  public static Image icon;
  public static int[] hashState = new int[64];
  public static int[] bitTable;
  public Connection connection;
  public static int bufferSize = 10240;
  public static int bufferSize2 = 10240;
  public static boolean allowRetry = true;
  public static boolean featureB;
  public static boolean allowRedirect = true;
  public static boolean acceptGzip = true;
  public static boolean featureE;

  public static void loadSettings2() {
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
          featureE      = input.readBoolean();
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

  public static String hashString(String url) {
    int i;
    // Applies only when the value starts with a digit. Everything up to and including the first
    // '/' is dropped, so "3/page" becomes "page".
    if (url != null && (i = url.indexOf('/')) != -1 && Character.isDigit(url.charAt(0))) {
      return url.substring(i + 1);
    }
    return url;
  }

  private static void replayInts(DataInputStream input, int count) throws IOException {
    while (count-- > 0) {
      pushValue(input.readInt());
    }

  }

  public static void recordTimeStamp() {
    // Only the low 32 bits of the time are kept.
    pushValue((int) System.currentTimeMillis());
  }

  private static void swapElements(Vector list, int first, int second) {
    if (list != null) {
      Object firstItem = list.elementAt(first);
      Object secondItem = list.elementAt(second);
      list.setElementAt(firstItem, second);
      list.setElementAt(secondItem, first);
      commitList(list, true);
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

  public static int indexOfOption(String url) {
    try {
      return parseOptionKey(url.substring(url.indexOf("o:")));
    } catch (Exception e) {
      return -1;
    }
  }

  public static String buildActionUrl(int type, int key, boolean getDescription) {
    String u = null, d = null;

    // Remap navigation key codes onto digit keys
    if (opaque) {
      if (key == 'z' || key == 'y') {
        key = '#';
      }
      if (key == 's') {
        key = '*';
      }
      switch (key) {
        case 1:
          key = '2';
          break;
        case 2:
          key = '4';
          break;
        case 5:
          key = '6';
          break;
        case 6:
          key = '8';
          break;
        case 8:
          key = '5';
          break;
        case 9:
          key = '1';
          break;
        case 10:
          key = '3';
          break;
        case 11:
          key = '7';
          break;
        case 12:
          key = '9';
          break;
        case 48:
          key = '0';
          break;
        default:
          break;
      }
    }

    if (type == '*') {
      if (key == '0') {
        u = "feed:start//" + System.currentTimeMillis();
        d = getResourceString(34);
      }
      if (key == '*') {
        u = charTag(120);
        d = getResourceString(51);
      } else if (key == '#') {
        if (dirtyRegion) {
          return null;
        }
        u = charTag(39);
        d = getResourceString(170);
      } else if (key >= '1' && key <= '9') {
        Object[] record;

        // Keys '1' to '9' select bookmark entries 0 to 8.
        if ((record = getRecordAt(bookmarks, key - '1')) != null) {
          if (!isBlank(record)) {
            u = "ext:" + record[0];
    
            String url = (String) record[1];
            url = (url != null && url.length() != 0) ? url : u;
    
            if (url.startsWith("http://")) {
              url = url.substring(7);
            } else if (url.startsWith("https://")) {
              url = url.substring(8);
            }
    
            if (url.startsWith("www.")) {
              url = url.substring(4);
            }
            d = url;
          }
        }
      }
    } else if (type == '#') {
      String prefix = "";
      int res;
      int resource;

      switch (key) {
        case '#': {
          res = 82;
          resource = 32;
          break;
        }
        case '*': {
          res = 127;
          resource = 137;
          break;
        }
        case '0': {
          res = 83;
          resource = 5;
          break;
        }
        case '1': {
          res = 80;
          resource = 24;
          break;
        }
        case '2': {
          res = 90;
          resource = 7;
          break;
        }
        case '3': {
          res = 119;
          resource = 52;
          break;
        }
        case '4': {
          res = 65;
          resource = 42;
          break;
        }
        case '5': {
          res = 86;
          resource = 16;
          break;
        }
        case '6': {
          prefix = "nint:";
          res = 77;
          resource = 49;
          break;
        }
        case '7': {
          prefix = "nint:dialog:";
          res = 89;
          resource = 105;
          break;
        }
        case '8': {
          prefix = "menu:";
          res = 275;
          resource = 9;
          break;
        }
        case '9': {
          res = 109;
          resource = 47;
          break;
        }
        default: {
          return null;
        }
      }

      u = prefix + charTag(res);
      d = getResourceString(resource);
    }

    // The result is null when the key has no mapping.
    return getDescription ? d : u;
  }

  public static int indexOfHash(Vector images, byte[] hash, boolean bigFirst) {
    for (int i = 0; i < images.size(); ++i) {
      // Elements must be Object[] with at least nine fields. Field 8 or field 7 holds the compared
      // bytes.
      if (equalBytes(hash, (byte[]) ((Object[]) images.elementAt(i))[bigFirst ? 8 : 7])) {
        return i;
      }
    }
    return -1;
  }

  public static Object[] createRecordTemplate(boolean save) {
    Object[] arr = new Object[save ? 10 : 9];
    arr[0] = "www.";
    arr[1] = "";
    arr[3] = new Integer(0);
    arr[4] = new Integer(2);
    arr[5] = new Integer('a');
    arr[6] = new Integer(0);
    arr[7] = randomBytes();
    // Every template shares this one 16-byte array, so changing it changes all of them.
    if (defaultKey == null) {
      defaultKey = new byte[16];
      for (int i = 0; i < 16; i++) {
        defaultKey[i] = (byte) 0xFF;
      }
    }
    arr[8] = defaultKey;
    // Only the ten-field form carries the trailing path string.
    if (save) {
      arr[9] = "/";
    }
    return arr;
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
          ByteBuffer buffer = new ByteBuffer();
          DataOutputStream output = new DataOutputStream(buffer);
          Object[] o = (Object[]) records.elementAt(j);
          byte[] bytes;

          // Only the low 8 bits of the entry index are written.
          output.write(j);
          output.writeUTF((String) o[0]);
          output.writeUTF(o[1] == null ? ((String) o[0]) : ((String) o[1]));

          // In complete mode, "h1" lists only send the data of their last three entries
          if ((bytes = (byte[]) o[2]) != null && (!complete || !"h1".equals(type) || j >= records.size() - 3)) {
            output.writeShort(bytes.length);
            output.write(bytes);
          } else {
            output.writeShort(0);
          }

          if (o[3] == null) {
            output.writeUTF("");
          } else if (o[3] instanceof String) {
            output.writeUTF((String) o[3]);
          } else if (!("b1".equals(type) || "b2".equals(type) || "sp".equals(type))) {
            output.write(getIntAt(o, 3));
          } else {
            // Bit 3 marks the extended layout. Fields 7 and 8 are written raw with no length, so
            // the reader must know their sizes.
            output.write(getIntAt(o, 3) | 8);
            output.write(2);
            output.write(getIntAt(o, 5));
            output.write(getIntAt(o, 6));
            output.write((byte[]) o[7]);
            output.write((byte[]) o[8]);

            // Only ten-field "b2" records carry the trailing string
            if ("b2".equals(type) && o.length == 10) {
              output.writeUTF((String) o[9]);
            }
          }

          out.addElement(buffer.toByteArray());
        }

        if (!(success = writeRecords(type, null, out, false))) {
          canRetry = true;
          BrowserCanvas.switchTabTo(1);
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
      fillSolid(canvas, x, y, width, height, rgb);
      return;
    }

    if (!defaultPalette) {
      return;
    }

    // The tile and corner images are rebuilt only when the colour changes.
    if (cachedColor != rgb || cachedAlpha != alpha) {
      for (int i = 0; i < hashState.length; i++) {
        hashState[i] = rgb;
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
        background = Image.createRGBImage(hashState, 8, 8, true);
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
          bitTable = new int[25];
          advance = new int[25];
          codes = new int[25];
          for (int i = 0, j = 0, jj = 0; i < 5; i++) {
            for (j = 0; j < 5; j++) {
              // bitTable is the tile turned 180 degrees, codes has its rows reversed and advance
              // has its columns reversed.
              bitTable[jj] = cornerPixels[((4 - i) * 5) + (4 - j)];
              codes[jj] = cornerPixels[((4 - i) * 5) + j];
              advance[jj++] = cornerPixels[(i * 5) + (4 - j)];
            }
          }
        } else {
          icon = Image.createRGBImage(cornerPixels, 5, 5, true);
        }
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
          canvas.drawRGB(hashState, 0, 8, i, j, 8, 8, true);
        } else {
          canvas.drawImage(background, i, j, Graphics.LEFT | Graphics.TOP);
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
          canvas.drawRGB(hashState, 0, 8, x - 3, i, 8, 8, true);
          canvas.drawRGB(hashState, 0, 8, x + width - 5, i, 8, 8, true);
        } else {
          canvas.drawImage(background, x - 3, i, Graphics.LEFT | Graphics.TOP);
          canvas.drawImage(background, x + width - 5, i, Graphics.LEFT | Graphics.TOP);
        }
      }
      popClip(canvas);

      height += 10;
      y -= 5;

      pushClip(canvas, x, y, width, height);
      if (useRgb) {
        canvas.drawRGB(codes, 0, 5, x + width - 5, y, 5, 5, true);
        canvas.drawRGB(cornerPixels, 0, 5, x + width - 5, y + height - 5, 5, 5, true);
        
        canvas.drawRGB(bitTable, 0, 5, x, y, 5, 5, true);
        canvas.drawRGB(advance, 0, 5, x, y + height - 5, 5, 5, true);
      } else {
        canvas.drawRegion(icon, 0, 0, 5, 5, Sprite.TRANS_ROT180, x, y, Graphics.LEFT | Graphics.TOP);
        canvas.drawRegion(icon, 0, 0, 5, 5, Sprite.TRANS_ROT270, x + width - 5, y, Graphics.LEFT | Graphics.TOP);
  
        canvas.drawRegion(icon, 0, 0, 5, 5, Sprite.TRANS_ROT90, x, y + height - 5, Graphics.LEFT | Graphics.TOP);
        canvas.drawRegion(icon, 0, 0, 5, 5, Sprite.TRANS_NONE, x + width - 5, y + height - 5, Graphics.LEFT | Graphics.TOP);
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
      if (cookies == null) {
        cookies = new Hashtable(20);
        backup = new Object[20];
      }
      Object o;
      if ((o = cookies.get(key)) != null && o instanceof Image) {
        return (Image) o;
      }
      for (int j = 0; j < 20; j++) {
        if (backup[j] == null) {
          i = j;
          break;
        }
      }
      if (i == -1) {
        // Masking keeps the slot non-negative before the modulo, so a random cached key is evicted
        // once all 20 slots are full.
        i = (random.nextInt() & 0x7FFFFFFF) % 20;
        cookies.remove(backup[i]);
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
      cookies.put(key, img);
      // i is the free or evicted slot found above. backup records which key owns each slot so that
      // eviction can remove it from the table.
      backup[i] = key;
    }

    return img;
  }

  public static void clearImageCache(String url) {
    if (cacheEnabled) {
      if (url == null) {
        cookies = new Hashtable(20);
        backup = new Object[20];
      } else {
        cookies.remove(url);
        for (int i = 0; i < 20; i++) {
          if (url == null || url.equals(backup[i])) {
            backup[i] = null;
          }
        }
      }
    } else {
      cookies = null;
      backup = null;
    }
  }

  private int hashString2(String value) {
    int total = 0;
    int length = Math.min(value.length(), value.length());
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
      now += (long) (hits * 60 * 60 * 1000 + minSize * 60 * 1000);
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
    String s = new String(value);
    char c = value[0];
    Font f = Font.getDefaultFont();
    // The image is as wide as the first character, at least 1 pixel. The result is true when
    // drawing the whole array changes any pixel in that area compared with drawing the first
    // character alone.
    Image img = Image.createImage(Math.max(f.charWidth(c), 1), f.getHeight());
    Graphics alg = img.getGraphics();
    int[] is = new int[img.getWidth() * img.getHeight()];
    int[] is2 = new int[img.getWidth() * img.getHeight()];
    alg.setColor(0xFFFFFF);
    alg.fillRect(0, 0, img.getWidth(), img.getHeight());
    alg.setColor(0);
    alg.drawChar(c, 0, 0, Graphics.LEFT | Graphics.TOP);
    img.getRGB(is, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
    alg.setColor(0xFFFFFF);
    alg.fillRect(0, 0, img.getWidth(), img.getHeight());
    alg.setColor(0);
    alg.drawString(s, 0, 0, Graphics.LEFT | Graphics.TOP);
    img.getRGB(is2, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
    boolean flag = false;
    for (int i = 0; i < is2.length; i++) {
      if (is2[i] != is[i]) {
        flag = true;
        break;
      }
    }
    return flag;
  }

  public static int computeIndex(int offset) {
    int value = groupIndex << 1;
    value += offset;
    // For example, with groupIndex 2 and offset 3, the value is 7. It is clamped to 6, made even,
    // and then gets offset's low bit back, giving 7. When allowed is set, the upper bound drops to
    // 4.
    return (clamp(value, 0, 6 + (allowed ? -2 : 0)) & -2) + (offset & 1);
  }

  public static int checksumAt(int idx) {
    int i = checksumBase(idx);
    // idx + 6 must lie in 0..7, so idx must be between -6 and 1. The bytes are added as signed
    // values.
    int j = nonceBytes[idx+6];
    int k = tableHigh[idx+6];
    return i+j+k;
  }

  public static void pushValue(int val) {
    instance.appendInt(val);
  }

}
