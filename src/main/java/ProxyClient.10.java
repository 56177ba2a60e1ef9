import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProxyClient implements Runnable {
    public static int globalMode;
    public static boolean globalFlag;
    public static Resource[] resources;
    public int counter = 0;
    public boolean enabled;
    public static boolean sharedFlag;
    public static long lastTimestamp = 0L;
    public static long startTimestamp;
    public static boolean pendingFlag = false;
    public char[] inputChars;
    public byte[] data;
    public Hashtable properties;
    public UiTask task;
    public DisplayInfo displayInfo;
    public static String sharedText;
    public static boolean ready;
    public static long lastActionTime;
    public static String statusText;
    public Page page;
    public ProxyClient parent;
    public Layout layout;
    public static Vector pendingItems = new Vector();
    public int state;
    public String title;
    public int savedScrollY;
    public int inputBarHeight;
    public int savedScrollX;
    public int targetHistoryIndex;
    public static int sharedIndex;
    public int historyIndex;
    public Vector history;
    public int maxWidth;
    public Vector suggestionIcons;
    public byte[] buffer;
    public static int[] sharedValues;
    public int type;
    public boolean skipSlide;
    public int inputBarOffset;
    public int contentWidth;
    public int left;
    public int height;
    public int width;
    public int top;
    public static int renderMode = -1;
    public static Object[] lastPageEntry;
    public static String defaultText;
    public static int selectedOption = -1;
    public static int scrollBarWidth = 6;
    public static int pendingCount;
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
    public static BookmarkStore bookmarks;
    public static StateHolder stateHolder;
    public static String[] labels;
    public static Font[] fonts;
    public static Image sharedImage;
    public Image backBuffer;
    public short[] offsets;
    public byte[] shownIconData;
    public Widget widget;
    public Page pendingPage;
    public int slideStart;
    public int fontHeight;
    public int drawOffsetX;
    public int drawOffsetY;
    public int slidePosition;
    public int animationStart;
    public int dragMode;
    public int dragAnchor;
    public StringBuffer inputText;
    public Vector suggestions;
    public Vector extraSuggestions;
    public int selectedSuggestion;
    public int firstVisibleSuggestion;
    public int limit;
    public int pendingChar;
    public int caret;
    public int textScroll;
    public int pressY;
    public int pressFirstVisible;
    public boolean dragged;
    public String inputString;
    public int textWidth;
    public int pendingCharWidth;
    public int caretX;
    public int maxVisibleSuggestions;
    public int visibleSuggestions;
    public int suggestionListHeight;
    public int fieldWidth;
    public int textLeft;
    public int buttonWidth;
    public int listTop;
    public Image currentIcon;
    public int rowHeight;
    public Image defaultIcon;
    public boolean redrawPending;
    public boolean keepCurrentPage;
    public static String currentFolder = "/";
    public static boolean bookmarksChanged = true;
    public static boolean bookmarksDirty = true;
    public static Vector importedItems;
    public int viewId;

    /**
     * Makes newPage the current page, snapshots the old one for the slide and records the visit. A
     * null newPage is ignored.
     */
    private void showPage(Page newPage, boolean restoring) {
        int record = 1;
        if (newPage == null) {
            return;
        }
        if (this.page != newPage) {
            if (this.page != null) {
                this.page.suspend();
                if (backBuffer != null) {
                    // snapshot the outgoing page for the slide transition
                    Graphics graphics = backBuffer.getGraphics();
                    drawOffsetX = 0;
                    drawOffsetY = 0;
                    // Clear to white (0xFFFFFF) first so areas the page does not cover do not keep
                    // an older frame.
                    fillArea(graphics, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 16777215);
                    if (!directRender) {
                        this.page.paint(graphics, -this.page.getScrollX(), -this.page.getScrollY());
                    }
                    // skipSlide is one-shot. It is cleared here, so only this page change is shown
                    // without the slide.
                    if (skipSlide) {
                        needsRedraw = true;
                        skipSlide = false;
                    } else {
                        UiTask.slideActive = true;
                        // Moving forward, from a page that records history, starts the slide at
                        // +width; going back, or leaving a page kept out of history, starts it at
                        // -width.
                        slideStart = targetHistoryIndex >= historyIndex && (historyIndex < 0 || !this.page.noHistory) ? backBuffer.getWidth() : -backBuffer.getWidth();
                        slidePosition = slideStart;
                        animationStart = (int) System.currentTimeMillis();
                    }
                }
                if (!keepInput) {
                    Browser.instance.inputActive = false;
                }
                notifyPage(0);
                // Precedence: a global autoFit off wins. A fresh page that allows fitting gets fit
                // when not restoring. A restored page uses its saved settings[4]. Anything else
                // uses the page default.
                if (!autoFit) {
                    newPage.setFit(false);
                } else if (newPage.fitAllowed && !restoring && autoFit && !newPage.restored) {
                    newPage.setFit(true);
                } else if (newPage.restored) {
                    newPage.setFit(newPage.settings != null && newPage.settings[4] == 1);
                } else {
                    newPage.setFit(newPage.defaultFit());
                }
                newPage.layout();
                // The scroll is read after the first layout so it reflects the new page's fitted
                // size.
                savedScrollX = newPage.getScrollX();
                savedScrollY = newPage.getScrollY();
            } else if (!restoring) {
                newPage.setFit(true);
            }
            newPage.layout();
            // Restoring while the outgoing page has URL type 73 leaves the visited list and
            // history untouched.
            if (restoring && this.page != null && getUrlType(this.page.url) == 73) {
                record = 0;
            }
            this.page = newPage;
            DisplayInfo.resetIdleTimer();
        }
        if (record != 0) {
            Object[] entry = this.page.toEntry();
            Object[] current = entry;
            Object[] visited = entry;
            Page entryPage;
            // entry[8] holds the Page. A URL (entry[0]) already in the visited list is moved to
            // the end rather than duplicated, and the list keeps at most 30 entries by dropping
            // the oldest.
            if ((entryPage = (Page) entry[8]) != null && !entryPage.excludeFromHistory) {
                for (int i = 0; i < DisplayInfo.visitedPages.size(); i++) {
                    if (visited[0].equals(((Object[]) DisplayInfo.visitedPages.elementAt(i))[0])) {
                        DisplayInfo.visitedPages.removeElementAt(i);
                        break;
                    }
                }
                if (DisplayInfo.visitedPages.size() >= 30) {
                    DisplayInfo.visitedPages.removeElementAt(0);
                }
                DisplayInfo.visitedPages.addElement(visited);
            }
            if (!this.page.noHistory) {
                if (!this.page.isLocal()) {
                    lastPageEntry = createEntry(false);
                    lastPageEntry[1] = this.page.title;
                    lastPageEntry[0] = this.page.url;
                    lastPageEntry[2] = this.page.data;
                }
                // A new navigation is one where targetHistoryIndex still equals historyIndex; a
                // back or forward jump moves targetHistoryIndex beforehand and skips this block.
                if (targetHistoryIndex == historyIndex) {
                    int sameUrl = 0;
                    if (historyIndex > -1) {
                        Object[] previous = (Object[]) history.elementAt(historyIndex);
                        if (this.page.isLocal() && previous != null && current != null && previous.length > 0 && current.length > 0
                                && current[0] != null && current[0].equals(previous[0])) {
                            sameUrl = 1;
                        }
                    }
                    // Advance unless the page is restored, or it is a local page reopening the URL
                    // already at this slot. setSize drops every forward entry past the new index.
                    if (!this.page.restored && sameUrl == 0) {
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
                history.setElementAt(current, historyIndex);
            }
            for (int i = 0; i < history.size(); i++) {}
            for (int i = 0; i < DisplayInfo.visitedPages.size(); i++) {}
        }
        if (this.page != null) {
            this.page.activate();
        }
    }

    public final void requestRepaint() {
        // In render mode 6 with a local page, serviceRepaints paints synchronously before
        // returning.
        if (renderMode == 6 && page != null && page.isLocal()) {
            Browser.instance.repaint();
            Browser.instance.serviceRepaints();
            return;
        }
        if (directRender) {
            UiTask.paintDirect();
            return;
        }
        Browser.instance.repaint();
    }

    public final void flushRedraw() {
        if (redrawPending) {
            needsRedraw = true;
            redrawPending = false;
        }
    }

    public final void moveItem(Vector vector, int offset) {
        ProxyClient view;
        // Skip up past menu views (type 2) to the view whose selection is the item being moved.
        for (view = this; view.hasType(2); view = view.parent) {}
        int index = view.getSelectedIndex();
        int distance = offset;
        Vector target = vector;
        if (vector == bookmarks.entries) {
            Object[] entry;
            // Entries whose field 5 is not 97 are set to 77 and get bit 2 set in their field 6
            // flags.
            if (getIntAt(entry = (Object[]) bookmarks.entries.elementAt(index), 5) != 97) {
                entry[5] = new Integer(77);
                int flags = getIntAt(entry, 6);
                entry[6] = new Integer(flags | 2);
            }
            moveElement(target, index, index + distance);
            // Without a pending timer, save at once if the counts differ. Otherwise push the
            // timer's deadline 10 s out so rapid moves share one save.
            if (DisplayInfo.activeTimer == null) {
                if (DisplayInfo.savedCount != DisplayInfo.currentCount) {
                    UiTask.save();
                }
            } else {
                DisplayInfo.activeTimer.deadline = System.currentTimeMillis() + 10000L;
            }
        } else {
            moveElement(target, index, index + distance);
        }
        select(offset <= 0 ? 1 : 6, 0);
        // Reload without the slide and keep the scroll position so the list stays in place.
        skipSlide = true;
        reloadCurrent(true, false);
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

    public static boolean isBookmarkUrl(String url) {
        return hasPrefix(url, "bookmark:") && getUrlCode(url) == 902;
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
            if (bookmarks != null && !bookmarks.entries.isEmpty()) {
                bookmarks.load(11);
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
                        if (BookmarkStore.contains(bookmarks.entries, folder = encodePath(escapeName((String) entry[1])), "/", -1)) {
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
                    entry[7] = emptyData();
                    entry[8] = emptyData();
                    bookmarks.entries.addElement(entry);
                    bookmarks.modified = true;
                    bookmarksChanged = true;
                    bookmarksDirty = true;
                }
            }
            importedItems.removeAllElements();
        }
        refreshEntries(bookmarks.entries, false);
    }

    public static void showBookmarkView() {
        if (bookmarks.entries != null) {
            setViewMode(3);
            applyViewMode();
        }
    }

    public static void showAlternateView() {
        setViewMode(4);
        applyViewMode();
    }

    public ProxyClient(int type, ProxyClient parent, int viewId) {
        this.viewId = viewId;
        state = 1;
        history = new Vector(30);
        historyIndex = -1;
        targetHistoryIndex = -1;
        title = "";
        suggestions = new Vector();
        extraSuggestions = new Vector();
        suggestionIcons = new Vector();
        selectedSuggestion = -1;
        limit = Integer.MAX_VALUE;
        pendingChar = -1;
        caret = 0;
        urlPrefilled = false;
        this.type = type;
        this.parent = parent;
        // Type 16 is the input view and requires a non-null parent and DisplayInfo.iconData.
        if (type == 16) {
            fontHeight = getFontHeight(0);
            rowHeight = fontHeight + 1;
            currentIcon = defaultIcon = decodeImage(DisplayInfo.iconData, 0, DisplayInfo.iconData.length, 256, null);
            showIcon = DisplayInfo.width > 128;
            inputBarHeight = Math.max(fontHeight, defaultIcon.getHeight()) + 5;
            int startPage = parent.page != null && getUrlType(parent.page.url) == 65 ? 1 : 0;
            // A plain URL is prefilled with the caret at 0. The first tap in the bar clears
            // urlPrefilled instead of applying a suggestion.
            if (parent.page != null && parent.page.url != null && getUrlType(parent.page.url) == -1
                    && !parent.page.url.startsWith("myopera:") && !parent.page.url.startsWith("feed:")) {
                inputText = new StringBuffer(parent.page.url);
                urlPrefilled = true;
            } else {
                String text = "www.";
                if (startPage != 0) {
                    parent.page.loadProperties(true);
                    Object value;
                    if ((value = parent.page.properties.get("o:a")) != null || value instanceof String) {
                        text = (String) value;
                    }
                }
                inputText = new StringBuffer(text);
                caret = inputText.length();
            }
            // The bar starts its own height plus 9 px above its resting place, with animationStart
            // as the time origin.
            if (startPage == 0) {
                animationStart = (int) System.currentTimeMillis();
                DisplayInfo.resetIdleTimer();
                inputBarOffset = -inputBarHeight - 9;
            }
        }
        layoutBounds();
    }

    public final void layoutBounds() {
        left = 0;
        top = (Browser.instance.hasTitleBar() ? DisplayInfo.barHeight : 0) + (Browser.instance.hasStatusBar() ? DisplayInfo.barHeight : 0);
        width = DisplayInfo.width;
        height = DisplayInfo.height - (Browser.instance.hasSoftBar() ? DisplayInfo.softKeyHeight : 0) - top;
        maxWidth = contentWidth = width - scrollBarWidth;
        int pageWidth = 0;
        int pageHeight = 0;
        if (page != null) {
            pageWidth = page.documentWidth;
            pageHeight = page.documentHeight;
        }
        if (hasType(16)) {
            width = parent.maxWidth;
            maxWidth = contentWidth = width - scrollBarWidth;
            if (suggestions.size() > 0) {
                refreshSuggestions(false);
            }
            updateInputLayout();
        } else if (hasType(2)) {
            int bottomMargin = hideSoftBar ? 0 : DisplayInfo.softKeyHeight;
            maxWidth = width;
            contentWidth = pageWidth;
            width = pageWidth;
            height = Math.min(pageHeight, DisplayInfo.height);
            int x;
            int y;
            if (parent.hasType(2)) {
                // submenu: open beside the parent menu, flipping to its left when it does not fit
                if ((x = parent.left + parent.width - 6) + width > DisplayInfo.width && parent.left - width + 6 >= 0) {
                    x = parent.left - width + 6;
                }
                // If the submenu would cross the bottom edge, it is moved up so that it ends 14 px
                // below the anchor instead of starting 14 px above it.
                if ((y = parent.top + parent.anchorY() - 14) + height > DisplayInfo.height - bottomMargin) {
                    y += 28 - height;
                }
            } else if (page != null && getUrlType(page.url) == 123) {
                x = parent.left + parent.anchorX();
                y = parent.top + parent.anchorY();
            } else {
                x = menuAtTop ? DisplayInfo.width - width : 0;
                if (menuAtTop) {
                    y = DisplayInfo.barHeight;
                } else {
                    // Starting below the screen lets the clamp below pin the menu to the bottom,
                    // just above the soft bar.
                    y = DisplayInfo.height;
                }
            }
            left = clamp(x, 0, DisplayInfo.width - width);
            top = clamp(Math.max(y, top), 0, DisplayInfo.height - bottomMargin - height);
        }
        if (hasType(8)) {
            // A dialog gets at most 90% of the width and 80% of the height and is centred. On
            // 240x320 that is at most 216x256, plus scroll bar width when the content is taller.
            maxWidth = DisplayInfo.width * 9 / 10;
            width = contentWidth = Math.min(pageWidth, maxWidth);
            height = Math.min(pageHeight, (DisplayInfo.height << 3) / 10);
            if (pageHeight > height) {
                width += scrollBarWidth;
            }
            left = DisplayInfo.width - width >> 1;
            top = DisplayInfo.height - height >> 1;
            if (page != null) {
                page.setViewport(0, viewportBottom() - verticalThumbHeight(false));
            }
        }
        // The back buffer is reallocated only when its size changes. If allocation fails, it stays
        // null, and showPage then takes no snapshot and does no slide.
        if (hasType(1) && (backBuffer == null || contentWidth != backBuffer.getWidth() || height != backBuffer.getHeight())) {
            backBuffer = null;
            try {
                backBuffer = Image.createImage(contentWidth, height);
            } catch (Exception e1) {}
            needsRedraw = true;
        }
        if (page != null) {
            page.scrollBy(0, 0, false, false);
        }
    }

    private void cancelPending() {
        // While a menu item is selected, the press closes the menu instead of cancelling a load.
        if (menuActive && Browser.instance.menu.selectedIndex > -1) {
            Browser.instance.menu.closeRequested = true;
            return;
        }
        Page loading;
        if ((loading = getLoadingPage()) != null && loading.status != 5 && !isBusy()) {
            loading.cancel();
        }
    }

    public final void jumpToAnchor(int x, int y, String anchor) {
        page.suspend();
        Object[] entry;
        int hashIndex;
        // Any existing fragment is cut at '#' so anchors replace each other instead of piling up.
        if ((hashIndex = ((String) (entry = page.currentEntry())[0]).indexOf(35)) >= 0) {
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
        loadEntry(entry, null, false, false, false, false);
    }

    public final synchronized void openUrlById(int id) {
        navigate(getString(id), (String) null, (String) null, (Hashtable) null);
    }

    public final synchronized void openUrl(String url, String referrer, String postData) {
        navigate(url, referrer, postData, (Hashtable) null);
    }

    private void reloadCurrent(boolean keepScroll, boolean forceReload) {
        if (page != null) {
            loadEntry(page.toEntry(), page.source, true, forceReload, keepScroll, false);
            return;
        }
    }

    public final synchronized void onPageEvent(Page target) {
        // Events from pages that are neither current nor pending are ignored.
        if (target != page && target != pendingPage) {
            return;
        }
        switch (target.status) {
            case 1:
                Browser.instance.handleError();
                return;
            case 2:
                Browser.instance.handleAbort();
                return;
            case 4:
                // keepCurrentPage leaves the old page shown; the pending page is still dropped.
                if (!keepCurrentPage) {
                    showPage(pendingPage, false);
                }
                pendingPage = null;
                return;
            case 5:
            case 6:
            case 7:
                pendingPage = null;
                if (!target.isLocal()) {
                    Browser.instance.onPageLoaded();
                }
                requestRepaint();
                if (scheduleIdle) {
                    Browser.instance.timer.schedule(new UiTask(12), 4000L);
                }
                break;
            default:
                break;
        }
    }

    public final void handlePointerRelease(int x, int y) {
        if (dragMode == 0) {
            // Only a press and release both inside the input bar, above the list, edit the caret.
            if (hasType(16)) {
                if (y - top < listTop && pressY < listTop) {
                    if (!urlPrefilled && suggestions.size() != 0) {
                        // The last two suggestions are excluded from being copied into the field.
                        if (selectedSuggestion >= 0 && selectedSuggestion < suggestions.size() - 2) {
                            inputText = new StringBuffer((String) suggestions.elementAt(selectedSuggestion));
                            refreshSuggestions(true);
                            updateInputLayout();
                        }
                    } else {
                        urlPrefilled = false;
                        refreshSuggestions(true);
                        updateInputLayout();
                    }
                    // place the caret at the character boundary nearest to the tap
                    int textStart = left + 4 + textLeft + textScroll;
                    int index;
                    // Advance while the midpoint of the next character lies left of the tap. With
                    // 6 px characters, textStart 10 and x 20, the midpoints are 13, 19 and 25, so
                    // the caret lands at 2.
                    for (index = 0; index < inputChars.length && measureChars(0, inputChars, 0, index) + (charWidth(inputChars[index]) >> 1) + textStart < x; index++) {}
                    caret = index;
                    selectedSuggestion = -1;
                    updateInputLayout();
                    requestRepaint();
                    return;
                }
                if (!dragged) {
                    int pressRow = (pressY - listTop) / rowHeight;
                    int releaseRow = (y - top - listTop) / rowHeight;
                    // A row counts as tapped only when press and release fall on the same visible
                    // row. Tapping the already selected row acts as key -5.
                    if (pressRow == releaseRow && releaseRow >= 0 && releaseRow < visibleSuggestions) {
                        if (selectedSuggestion == releaseRow + firstVisibleSuggestion) {
                            handleKey(-5, 0);
                        } else {
                            selectedSuggestion = releaseRow + firstVisibleSuggestion;
                            updateInputLayout();
                        }
                    }
                    requestRepaint();
                    return;
                }
            } else {
                page.pointerReleased();
            }
        }
    }

    public final void notifyPage(int value) {
        if (page != null) {
            page.setFocus(value);
        }
    }

    /**
     * Rebuilds every cached measurement from inputText, caret and the suggestion state. Call it
     * after changing any of them.
     */
    public final void updateInputLayout() {
        inputString = inputText.toString();
        inputChars = new char[inputText.length()];
        inputText.getChars(0, inputText.length(), inputChars, 0);
        caret = Math.min(caret, inputText.length());
        textWidth = stringWidth(0, inputString);
        pendingCharWidth = pendingChar != -1 ? charWidth((char) pendingChar) : 0;
        caretX = measureChars(0, inputChars, 0, caret);
        listTop = inputBarHeight + 4;
        maxVisibleSuggestions = (height - listTop - 7) / rowHeight;
        visibleSuggestions = Math.min(maxVisibleSuggestions, suggestions.size());
        suggestionListHeight = 1 + visibleSuggestions * rowHeight;
        byte[] icon;
        if ((icon = selectedSuggestion >= 0 && selectedSuggestion < suggestions.size() - 1 ? (byte[]) suggestionIcons.elementAt(selectedSuggestion) : null) == null) {
            currentIcon = defaultIcon;
        } else if (icon != shownIconData) {
            currentIcon = decodeIcon(icon, (Object) icon);
        }
        fieldWidth = width - 10;
        textLeft = showIcon ? defaultIcon.getWidth() + 5 : 2;
        // The button is at least as wide as an 'M' plus 2 px.
        buttonWidth = Math.max(charWidth(77), fieldWidth / 10) + 2;
        // keep the caret and any pending character inside the visible part of the field
        textScroll = clamp(textScroll, -caretX, fieldWidth - textLeft - buttonWidth - caretX - pendingCharWidth);
        // Never scroll further left than needed to show the end of the text, so no blank gap opens
        // on the right.
        textScroll = Math.max(textScroll, Math.min(0, fieldWidth - textLeft - buttonWidth - textWidth));
        // Shift the window so the selected suggestion stays among the visible rows, while staying
        // within the list.
        firstVisibleSuggestion = clamp(firstVisibleSuggestion, selectedSuggestion - visibleSuggestions + 1, clamp(selectedSuggestion, 0, suggestions.size() - visibleSuggestions));
    }

    public final void handlePointerPress(int x, int y) {
        boolean inputView = hasType(16);
        dragged = false;
        if (page == null && !inputView) {
            // dragMode -1 makes the matching move and release ignore this press.
            dragMode = -1;
            return;
        }
        int localX = x - left;
        int localY = y - top;
        if (inputView) {
            // A pending character is committed first, and that tap does nothing else.
            if (pendingChar != -1 && commitPendingChar(true)) {
                refreshSuggestions(true);
                updateInputLayout();
                dragMode = -1;
                return;
            }
            // The suggestion scroll bar is live only when the list overflows. Paging moves by one
            // row less than a full page so one row stays in view.
            if (inputView && visibleSuggestions < suggestions.size() && localX >= contentWidth - 4 && localX <= contentWidth - 4 + scrollBarWidth) {
                if (localY < verticalThumbTop(inputView)) {
                    dragMode = 1;
                    firstVisibleSuggestion = Math.max(0, firstVisibleSuggestion - (maxVisibleSuggestions - 1));
                    return;
                }
                if (localY < verticalThumbTop(inputView) + verticalThumbHeight(inputView)) {
                    dragMode = 2;
                    dragAnchor = localY;
                    pressFirstVisible = firstVisibleSuggestion;
                    return;
                }
                dragMode = 3;
                firstVisibleSuggestion = Math.min(suggestions.size() - visibleSuggestions, firstVisibleSuggestion + (maxVisibleSuggestions - 1));
                return;
            }
            dragMode = 0;
            pressY = localY;
            pressFirstVisible = firstVisibleSuggestion;
            return;
        }
        // A press right of the content hits the vertical bar: above the thumb pages up, on the
        // thumb starts a drag, below it pages down.
        if (localX >= contentWidth) {
            if (localY < verticalThumbTop(inputView)) {
                dragMode = 1;
                page.scrollBy(0, -page.verticalStep(), false, true);
                return;
            }
            if (localY < verticalThumbTop(inputView) + verticalThumbHeight(inputView)) {
                dragMode = 2;
                dragAnchor = localY - verticalThumbTop(inputView);
                return;
            }
            dragMode = 3;
            page.scrollBy(0, page.verticalStep(), false, true);
            return;
        }
        if (localY >= viewportBottom()) {
            if (localX < horizontalThumbLeft()) {
                dragMode = 4;
                page.scrollBy(-page.horizontalStep(), 0, true, true);
                return;
            }
            if (localX < horizontalThumbLeft() + horizontalThumbWidth()) {
                dragMode = 5;
                dragAnchor = localX - horizontalThumbLeft();
                return;
            }
            dragMode = 6;
            page.scrollBy(page.horizontalStep(), 0, true, true);
            return;
        }
        dragMode = 0;
        page.pointerPressed(localX, localY);
    }
}
