import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class ProxyClient implements Runnable {
    public static int lastError;
    public static ConnectionHandler[] connections;
    public static CacheSlot[] cacheSlots;
    public byte cursorFlags;
    public int retryCount = 0;
    public static long lastTime = 0L;
    public static long startTime;
    public char[] charBuffer;
    public static String domainSuffixes;
    public static Vector pending;
    public Callback currentItem;
    public static Vector pendingQueue = new Vector();
    public int bitBuffer;
    public int height;
    public int scrollX;
    public int targetIndex;
    public long lastEventTime;
    public static int barWidth;
    public int historyIndex;
    public Vector entries;
    public int count;
    public Vector activeItems;
    public static int[] codes;
    public int displayMode;
    public static int lastCommand = -1;
    public int panelOffset;
    public int viewWidth;
    public int viewX;
    public int blockCount;
    public static int minLevel = -1;
    public static int dragPriority = 1;
    public static byte[] keyMaterial;
    public static Object[] backup;
    public static Vector bookmarks;
    public static boolean closing;
    public static boolean alpha;
    public static Stack undoStack = new Stack();
    public static boolean isPressed;
    public ProxyClient cipher;
    public static ProxyClient shared = new ProxyClient(0, 0);
    public byte[] keyBytes;
    public static boolean enableImages = true;
    public static ListHolder autoCompleteSource;
    public static String[] labels;
    public byte[] buffer;
    public Layout layout;
    public int flingOffset;
    public int clipWidth;
    public int clipHeight;
    public int ascent;
    public int descent;
    public StringBuffer inputText;
    public Vector suggestions;
    public Vector renderedSuggestions;
    public int highlightIndex;
    public int firstVisibleIndex;
    public int cellHeight;
    public int caretPos;
    public int anchorX;
    public int anchorY;
    public boolean isDragScrolling;
    public int visibleRows;
    public int listHeight;
    public int bottomBarHeight;
    public int connectStep;
    public boolean paintPending;

    public final void handleDrag(int x, int y) {
        boolean modifierHeld = hasFlag(16);
        int screenX = x - viewX;
        int screenY = y - blockCount;

        if (modifierHeld) {
            if (ascent == 2) {
                // Maps the drag distance along the track onto a row index. For example, a 100 px
                // list with a 20 px thumb, 30 suggestions and 10 visible rows gives 20 rows over
                // 80 px, so 4 px per row.
                firstVisibleIndex = clamp(anchorY + (suggestions.size() - visibleRows) * (screenY - descent)
                        / (listHeight - getScrollbarLength(true)), 0, suggestions.size() - visibleRows);
            } else if (ascent == 0 && screenY > bottomBarHeight && Math.abs(screenY - anchorX) > 6) {
                isDragScrolling = true;
                // Each connectStep pixels of drag moves two rows. Dragging down lowers the first
                // visible index.
                firstVisibleIndex = clamp(anchorY - 2 * (screenY - anchorX) / connectStep, 0, suggestions.size() - visibleRows);
            }

            requestRepaint();
            return;
        }

        if (ascent == 2) {
            currentItem.moveVertical(screenY - descent, getCount() - getScrollbarLength(false));
        } else if (ascent == 5) {
            currentItem.moveHorizontal(screenX - descent, viewWidth - getThumbSize());
        } else if (ascent == 0) {
            currentItem.pressAt(screenX, screenY);
        }
    }

    public final int getCursorPosition() {
        return clamp(currentItem.getScrollX(), 0, viewWidth - 1);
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
                    } else if (historyIndex > 0 && ((Object[]) entries.elementAt(historyIndex - 1))[8] == currentItem) {
                        BrowserCanvas.rightSlot = 4;
                    }
                }

                if (getText(60).equals(currentItem.url)) {
                    String s = currentItem.getUrlSpec();

                    if (hasPrefix(s, "cwd:") || hasPrefix(s, "get:")) {
                        currentItem.leftSlotOverride = 1;
                    } else if (hasPrefix(s, "put:")) {
                        currentItem.leftSlotOverride = 7;
                    }
                }

                // Per-item overrides are applied last, so any value >= 0 beats every default
                // chosen above.
                if (currentItem.leftSlotOverride >= 0) {
                    BrowserCanvas.leftSlot = currentItem.leftSlotOverride;
                }

                if (currentItem.rightSlotOverride >= 0) {
                    BrowserCanvas.rightSlot = currentItem.rightSlotOverride;
                }

                if (currentItem.centerSlotOverride >= 0) {
                    BrowserCanvas.centerSlot = currentItem.centerSlotOverride;
                }
            }
        }
    }

    // Index encoded in an internal link, or -1 when the link is not one of these commands
    public final int getCommandIndex() {
        String s = currentItem.getHref();
        if (!hasPrefix(s, "bookmark:") && !hasPrefix(s, "speeddial:") && !hasPrefix(s, "search:") && !hasPrefix(s, "open:")) {
            return -1;
        }
        return parseIndex(s);
    }

    public final void refresh() {
        if (ascent == 0 && !hasFlag(16)) {
            currentItem.refresh();
        }
    }

    public final int getScrollIndex() {
        return clamp(currentItem.getScrollTarget(), 0, getCount() - 1);
    }

    private void flushPendingUpdate() {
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
        return historyIndex + index >= 0 && historyIndex + index < entries.size();
    }

    // Outer keyed hash pass; the 32-byte result is written into data at offset
    private void updateCipher(byte[] data, int offset) {
        // keyBytes is chained between calls. It feeds this output and is then replaced by a fresh
        // 32-byte value, so each call depends on the previous one.
        cipher.update(keyBytes, 0, 32);
        cipher.update(buffer, 0, 64);
        cipher.doFinal(data, offset, 32);
        cipher.update(keyBytes, 0, 32);
        cipher.doFinal(keyBytes, 0, 32);
    }

    public void selectItem(int index, int messageId) {
        // This is captured before -1 is remapped to 0, because the request needs to know the
        // caller asked for the default.
        boolean firstTap = index < 0;

        if (index == -1 && currentItem != null && currentItem.autoSelect) {
            index = 0;
        }

        if (!isValidIndex(index)) {
            if (messageId > 0) {
                Browser.appState.showMessage(getText(messageId));
            }
            return;
        }

        targetIndex = historyIndex + index;
        startRequest((Object[]) entries.elementAt(targetIndex), null, false, false, false, firstTap);
    }

    public final void animateScroll(boolean dir) {
        if (displayMode == 16) {
            panelOffset = BrowserCanvas.easeValue(panelOffset, 0, -height, clipHeight);
            return;
        }
        if (currentItem != null) {
            currentItem.animate(dir);
        }
        // Removes the old fling offset and adds the eased one, so scrollX follows the ease without
        // jumping.
        scrollX -= flingOffset;
        flingOffset = BrowserCanvas.easeValue(flingOffset, 0, clipWidth, clipHeight);
        scrollX += flingOffset;
    }

    private int getScrollOffset(boolean dropdown) {
        if (dropdown) {
            if (firstVisibleIndex < 0) {
                return bottomBarHeight + 1;
            }
            return bottomBarHeight + 1 + ((listHeight - getScrollbarLength(true)) * firstVisibleIndex) / (suggestions.size() - visibleRows);
        }
        // The divisor is kept at least 1, so content that fits the view gives offset 0 instead of
        // dividing by zero.
        return (bitBuffer * (getCount() - getScrollbarLength(false) - (!isModified() ? 1 : 0))) / Math.max(Math.max(currentItem.getTotalLength(), getCount()) - getCount(), 1);
    }

    private int getThumbOffset() {
        return scrollX * (viewWidth - getThumbSize()) / Math.max(Math.max(currentItem.getTotalHeight(), viewWidth) - viewWidth, 1);
    }

    private int getThumbSize() {
        // The thumb is proportional to the visible share, with a 5 px minimum. For example, a 100
        // px view over 400 px of content gives 25.
        return Math.max(viewWidth * viewWidth / Math.max(currentItem.getTotalHeight(), viewWidth), 5);
    }

    private int getScrollbarLength(boolean dropdown) {
        if (dropdown) {
            // The thumb is at least 5 px, or an eighth of the track when alpha is set.
            return Math.max(listHeight * visibleRows / suggestions.size(), alpha ? Math.max(listHeight >> 3, 5) : 5);
        }
        return Math.max((getCount() * getCount() - (!isModified() ? 1 : 0)) / Math.max(currentItem.getTotalLength(), getCount()),
                alpha ? Math.max(getCount() >> 3, 5) : 5);
    }

    public final void paintPage(Graphics g) {
        drawRegion(g, viewX, blockCount, viewWidth, getCount());
        currentItem.paintItems(g, viewX, blockCount);
    }

    // Inserts the pending key character once forced or after one second
    public final boolean commitPendingChar(boolean force) {
        // cellHeight holds the pending character code, and -1 means none. It is committed when
        // forced or after 1000 ms without a key.
        if (cellHeight != -1 && (force || System.currentTimeMillis() - lastEventTime >= 1000L)) {
            inputText.insert(caretPos, (char) cellHeight);
            caretPos = caretPos + 1;
            cellHeight = -1;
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
        updateAddressLayout();
    }

    // Rebuilds the address bar suggestion list from the typed text
    public final void rebuildSuggestions(boolean reset) {
        suggestions = new Vector();
        activeItems = new Vector();
        String s = new String(inputText);

        if (inputText.length() > 0) {
            if (s.indexOf(' ') < 0) {
                addSuggestions(s, BrowserCanvas.records);
                addSuggestions(s, BrowserCanvas.recentPages);
                addSuggestions(s, bookmarks);
                addSuggestions(s, autoCompleteSource.items);

                if (inputText.length() == 1 && inputText.charAt(0) == 'w') {
                    suggestions.insertElementAt("www.", 0);
                    activeItems.insertElementAt(null, 0);
                }

                int j = s.indexOf('.');
                int k = s.indexOf("www.");

                if (domainSuffixes.length() > 0 && inputText.charAt(inputText.length() - 1) == '.'
                        && (j != inputText.length() - 1 || j < 3 || k == -1 || k == j - 4)
                        && s.indexOf('/', j) == -1 && s.indexOf(' ') == -1) {
                    int k2 = 0;
                    int l;
                    // Each suffix must be followed by a comma, and any text after the last comma
                    // is ignored. Inserting at 0 reverses the list order.
                    while ((l = domainSuffixes.indexOf(',', k2)) != -1) {
                        suggestions.insertElementAt(s + domainSuffixes.substring(k2, l), 0);
                        activeItems.insertElementAt(null, 0);
                        k2 = l + 1;
                    }
                }
            }
            suggestions.addElement(formatMessage(154, inputText.toString()));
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
            if (suggestions.size() <= 2 && (suggestions.size() != 2 || s.indexOf(' ') < 0)) {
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

    // Adds the entries of a source list that match the typed text, kept sorted and capped at 50
    private void addSuggestions(String s, Vector vector) {
        for (int i = 0; i < vector.size(); i++) {
            Object obj = null;
            String s1;
            if (vector == BrowserCanvas.records) {
                s1 = (String) vector.elementAt(i);
            } else {
                s1 = (String) getRecordAt(vector, i)[0];
                Object obj1 = getRecordAt(vector, i)[2];
            }
            String s2 = s;
            String s4 = s1;
            int j = s1.indexOf("://");
            int k = s4.indexOf("www.");
            int l = 0;
            if (regionMatchesIgnoreCase(s4, "http://", 0) && !regionMatchesIgnoreCase(s2, "http://", 0)) {
                l = 7;
            }
            int i1;
            if (regionMatchesIgnoreCase(s4, s2, l)) {
                i1 = 0;
            } else if (k == 0 && regionMatchesIgnoreCase(s4, s2, l + 4)) {
                i1 = 4;
            } else if (j != -1 && regionMatchesIgnoreCase(s4, s2, j + 3)) {
                i1 = j + 3;
            } else if (j != -1 && k == j + 3 && regionMatchesIgnoreCase(s4, s2, k + 4)) {
                i1 = k + 7;
            } else {
                i1 = -1;
            }
            label0:
            if ((i1 != -1 || s.length() == 0) && !s1.equals("www.")) {
                int k1 = 0;
                int trailing = 0;
                int slash;

                // For entries starting with a digit, everything up to and including the first '/'
                // is dropped from the shown text.
                if ((slash = s1.indexOf('/')) != -1 && Character.isDigit(s1.charAt(0))) {
                    k1 = slash + 1;
                }

                if (regionMatchesIgnoreCase(s1, "http://", k1)) {
                    k1 += 7;
                }
                if (s1.charAt(s1.length() - 1) == '/') {
                    int schemeEnd = s1.indexOf("://");
                    int l1 = schemeEnd != -1 ? schemeEnd + 3 : k1;
                    if (s1.indexOf('/', l1) == s1.length() - 1) {
                        trailing++;
                    }
                }

                String s3 = s1.substring(k1, s1.length() - trailing);

                Vector vector1 = activeItems;
                Vector vector2 = suggestions;
                int i2 = s3.indexOf("://");
                String s5;
                if (i2 == -1) {
                    s5 = s3;
                } else {
                    s5 = s3.substring(i2 + 3);
                }
                // This keeps suggestions sorted by the text after "://", and an exact duplicate is
                // not added again. On a tie, a scheme-less entry goes first.
                for (int i3 = 0; i3 < vector2.size(); i3++) {
                    String s6 = (String) vector2.elementAt(i3);
                    int j3 = s6.indexOf("://");
                    String s7;
                    if (j3 == -1) {
                        s7 = s6;
                    } else {
                        s7 = s6.substring(j3 + 3);
                    }
                    int l3 = s3.compareTo(s6);
                    int k3 = s5.compareTo(s7);
                    if (l3 == 0) {
                        break label0;
                    }
                    if (k3 < 0 || k3 == 0 && (l3 < 0 && j3 != -1 || i2 == -1)) {
                        vector2.insertElementAt(s3, i3);
                        // activeItems is inserted at the same index so it stays parallel to
                        // suggestions.
                        vector1.insertElementAt(vector1, i3);
                        break label0;
                    }
                }
                vector2.addElement(s3);
                vector1.addElement(vector1);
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
        cipher.update(buffer, 0, 64);
        cipher.doFinal(keyBytes, 0, 32);
    }
}
