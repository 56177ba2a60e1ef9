import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProxyClient implements Runnable
{
    public static int activeCount;
    public static ArrayUtil[] cacheSlots;
    public boolean dirty;
    public static long startTime = 0L;
    public static long lastTime;
    public byte[] digits;
    public BrowserTask pageCacheHolder;
    public static char[][] charBlocks;
    public static boolean ready;
    public static boolean connected;
    public static String currentUrl;
    public static boolean enabled;
    public static Vector pending;
    public Callback currentItem;
    public ProxyClient parent;
    public short[] literalTree;
    public GlyphSet glyphSet;
    public static Vector pendingQueue = new Vector();
    public static boolean enabled2;
    public int bitBuffer;
    public int height;
    public int inputLimit;
    public int inputPos;
    public long lastEventTime;
    public int finalBlock;
    public int copyLength;
    public Vector entries;
    public byte[] glyphOffsets;
    public int inflateCount;
    public boolean dirty2;
    public static int lastCommand = -1;
    public int outputLimit;
    public int copySource;
    public int bitCount;
    public int bufferPos;
    public int bitCount2;
    public int blockCount;
    public static int lastError = -1;
    public static int eventCount;
    public static int[] cycles;
    public static int defaultLimit = 2;
    public boolean clearOnInput;
    public byte[] bufferA;
    public static ListHolder autoCompleteSource;
    public static long cacheTime;
    public static String[] serverUrls = { "socket://server4.proxy.example:1080", "http://server4.proxy.example:80/" };
    public Image backBuffer;
    public static int[] lengthBase = new int[29];
    public static int[] distanceBase = new int[30];
    public short[] distanceTree;
    public byte[] glyphPixels;
    public static int[] pixelBuffer;
    public RequestBuffer outBuffer;
    public Callback handler;
    public StringBuffer inputText;
    public Vector suggestions;
    public int highlightIndex;
    public int cellWidth;
    public int cellHeight;
    public int caretPos;
    public String address;
    public boolean backBufferDrawn;
    private static int counter2;
    public boolean compact;
    public static byte[] cipherBytes;
    
    private void startRequest(Object[] r, String url2, boolean reuseCache,
            boolean keepHeaders, boolean clearQueue, boolean playTransition) {

        handleSoftKey();

        if (currentItem != null)
            currentItem.stop();

        Callback existing = Callback.lookup(r);

        // Without reuseCache, a page already held for these arguments is shown again instead of
        // being requested.
        if (!reuseCache && existing != null) {
            existing.setArgs(r);
            switchPage(existing, playTransition);
            onPageStateChanged(existing);
        } else {
            // A compact request is sent only when enabled2 is set and the cache is stale: expired,
            // older than 345600000 ms (96 hours), or dated after the current clock. Input that
            // looks like a URL is excluded.
            compact = enabled2
                    && (ListHolder.expired
                            || (BrowserCanvas.frameTime - cacheTime) > 345600000L
                            || System.currentTimeMillis() < cacheTime)
                    && !isUrlLike((String) r[0]);

            Object[] compactPayload = new Object[10];
            if (compact) {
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
                url2 = null;
            }
            
            handler = new Callback(this);
            handler.reuseCache = reuseCache;
            handler.setArgs(compact ? compactPayload : r);
            handler.keepHeaders = keepHeaders;
            handler.load(url2, clearQueue);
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
        while (outputLimit != bufferPos && inputPos < inputLimit) {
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
                    bufferA[bufferPos++] = (byte) readUnsignedByte2();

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
                    int temp = i < 3 ? i + 16 : 
                        i == 3 ? 0 : (i & 1) == 1 ? 7 - (i - 5 >>> 1) : 8 + (i - 4 >>> 1);
                    // Code-length codes past hclen are absent from the stream and must be zero, so
                    // stale entries in digits are never reused.
                    digits[temp] = i >= hclen ? (byte) 0 : (byte) readBits(3);
                }

                short[] tempTree = new short[36];
                buildHuffmanTable(digits, 19, tempTree);

                buildHuffmanTable(expandLengths(tempTree, hlit), hlit, literalTree);
                buildHuffmanTable(expandLengths(tempTree, hdist), hdist, distanceTree);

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
                bitBuffer = readUnsignedByte2();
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
    
    private int getAdvanceAt(int x) {
        return bufferA[mapGlyph(x)] + bitCount;
    }
    
    private void markEvent(int height) {
        lastEventTime = System.currentTimeMillis();
        this.height = height;
    }
    
    private void createInputBuffer(int marker) {
        outBuffer = new RequestBuffer(marker);
    }
    
    private void handleKeyPress(int key, int tickIndex) {
        if (charBlocks == null) {
            return;
        }

        if (key == -6 || key == -7) {
            return;
        }

        if (key == -11 && defaultLimit == 2) {
            key = 49;
        }

        // A press counts as a repeat only while a character is pending (cellHeight != -1), with
        // the same key as last time (cellWidth), within 1000 ms. That lets it cycle the pending
        // character instead of committing it.
        boolean repeatedKey = cellHeight != -1 && this.cellWidth == key && System.currentTimeMillis() - lastEventTime < 1000L;
        boolean committed = false;
        boolean rebuildSuggestionsNeeded = true;

        if (cellHeight != -1 && !repeatedKey) {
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
                    Browser.appState.reloadPage(address);
                } else {
                    Browser.appState.detach(this);

                    String navTarget;

                    if (highlightIndex == -1 || suggestions.size() == 0) {
                        navTarget = address;
                        Browser.appState.navigateTo(address);
                    } else if (highlightIndex == suggestions.size() - 2) {
                        navTarget = (String) getRecordAt(pending, 0)[0];
                        Browser.appState.reloadPage(navTarget, address);
                        navTarget = address;
                    } else {
                        navTarget = (String) suggestions.elementAt(highlightIndex);
                        Browser.appState.navigateTo(navTarget);
                    }

                    Callback callback2 = parent.currentItem;
                    // The chosen target is stored as an option only when the current item's URL
                    // key parses to 65.
                    if (navTarget != null && parseOptionKey(callback2.urlKey) == 65) {
                        callback2.options.put("o:a", navTarget);
                    }
                }

                rebuildSuggestionsNeeded = false;
            }
            break;

        case 1:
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

        case 2:
            if (highlightIndex != -1 && highlightIndex < suggestions.size() - 2) {
                inputText = new StringBuffer((String) suggestions.elementAt(highlightIndex));
                highlightIndex = -1;
            }
            caretPos = Math.max(0, caretPos - 1);
            break;

        case 5:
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

        case 6:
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
            int mappedChar = mapKeyCode(key, cellHeight, tickIndex > 0);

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

            cellHeight = (char) mappedChar;
            int i = key;

            // Find the key's character block; keys with several characters wait for a repeat press
            for (int j = charBlocks.length - 1; j > 0; j--) {
                if (charBlocks[j][0] != (char) i) {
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
        this.cellWidth = key;
    }
    
    public final void dispatchKey(int key, int flags) {
        // Flag 16 sends every key to text input instead of page navigation.
        if (hasFlag(16)) {
            handleKeyPress(key, flags);
            return;
        }

        int pageWidth = currentItem.getPageWidth();
        int docHeight = currentItem.getPageHeight();

        switch (key) {
        case 49:
            currentItem.setEditing(false);
            break;

        case 48:
            Browser.appState.menuRequested = true;
            break;

        case 53:
            currentItem.setMarked(!currentItem.isMarked());
            break;

        case 2:
            if (hasFlag(2)) {
                Browser.appState.detach(this);
            } else {
                currentItem.moveCursor(-1, 0, flags);
            }
            break;

        case 5:
            if (hasFlag(2)) {
                currentItem.openSelected();
            } else {
                currentItem.moveCursor(1, 0, flags);
            }
            break;

        case 1:
            currentItem.moveCursor(0, -1, flags);
            break;

        case 6:
            currentItem.moveCursor(0, 1, flags);
            break;

        // These scroll by one full page height or width.
        case 50:
        case -9:
            currentItem.scroll(0, -docHeight, true, true);
            break;

        case 54:
            currentItem.scroll(pageWidth, 0, true, true);
            break;

        case 56:
        case -10:
            currentItem.scroll(0, docHeight, true, true);
            break;

        case 52:
            currentItem.scroll(-pageWidth, 0, true, true);
            break;

        case -5:
            currentItem.stopEdit();
            break;
        }
    }
    
    // Draws one glyph, building its image from the palette on first use; returns its advance.
    private int drawGlyph(Graphics g, int x, int y, int size) {
        int index = mapGlyph(x);

        if (index != 0) {
            int typeKey = digits[index];

            if (glyphSet.images[typeKey] == null) {
                // A glyph image is built once per type from count = counter2 * blockCount palette
                // indices. Type n's pixels start at n * count in glyphPixels.
                int count = counter2 * blockCount;
                int offset = typeKey * count;

                for (int i = 0; i < count; i++) {
                    pixelBuffer[i] = glyphSet.palette[glyphPixels[i + offset]];
                }

                glyphSet.images[typeKey] = Image.createRGBImage(pixelBuffer, blockCount, counter2, true);
            }

            g.drawRegion(glyphSet.images[typeKey], glyphOffsets[index], 0, bufferA[index], counter2, 0, y, size, 0);
        }

        // The advance is the glyph width plus bitCount spacing, and it applies even when index 0
        // draws nothing. getAdvanceAt must give the same value so that measured and drawn text
        // line up.
        return bufferA[index] + bitCount;
    }
}
