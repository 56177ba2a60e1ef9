import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProxyClient implements Runnable {
    public static int barWidth;
    public static CacheSlot[] cacheSlots;
    public int retryCount = 0;
    public boolean running;
    public static long startTime = 0L;
    public static long lastEventTime;
    public int[] offsets;
    public char[] charBuffer;
    public static int[] palette;
    public TimedTask pageCacheHolder;
    public static char[][] charBlocks;
    public static String currentUrl;
    public FormField[] fields;
    public ArrayUtil currentItem;
    public ProxyClient parent;
    public static Vector pending2 = new Vector();
    public int viewY;
    public int inputHeight;
    public int viewX;
    public int bottomBarHeight;
    public long lastTime2;
    public static int activeCount;
    public byte[] buffer;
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
    public static boolean defaultPalette;
    public static boolean entered;
    public static boolean armed;
    public static boolean focused;
    public static boolean lightMode;
    public boolean caretHidden;
    public boolean clearOnInput;
    public boolean iconVisible;
    public static UserIdentity identity;
    public static String[] labels;
    public Image backBuffer;
    public Callback callback;
    public int flingOffset;
    public int lineHeight;
    public int bufferOffsetX;
    public int bufferOffsetY;
    public StringBuffer inputText;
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
    public int cellHeight;
    public Image largeIcon;

    /**
     * Draws a button (type 2), the address bar with its suggestion list (type 16),
     * or the page viewport with its scrollbars.
     */
    public final void paint(Graphics graphics) {
        if (viewType == 2) {
            graphics.setColor(BrowserCanvas.colors[3]);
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
        if (viewType == 16) {
            int barTop = this.top + inputTop;
            // The TimedTask is created and scheduled only once per view: first run after 100 ms,
            // then every 100 ms.
            if (pageCacheHolder == null) {
                pageCacheHolder = new TimedTask(33);
                pageCacheHolder.owner = this;
                Browser.instance.timer.schedule(pageCacheHolder, 100L, 100L);
            }
            int shade = 200;
            fillBox(graphics, this.left, barTop, width, inputHeight + 9, -986896);
            // Gradient toward the right edge of the bar
            for (int lineX = width + this.left - 1; lineX >= 0 && shade <= 240; lineX--, shade++) {
                // Sets the alpha bits to fully opaque. Shade 200 gives 0xffc8c8c8.
                graphics.setColor(0xff000000 | shade << 16 | shade << 8 | shade);
                graphics.drawLine(lineX, barTop, lineX, barTop + inputHeight + 8);
            }
            if (parent.currentItem != null && parseOptionKey(parent.currentItem.contentType) != 65
                    && Browser.instance.toolbarShadow != null) {
                drawBackground(graphics, this.left, barTop, width, this.height);
                graphics.drawImage(Browser.instance.toolbarShadow, this.left, barTop + inputHeight + 9, 0);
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
                    graphics.drawImage(defaultIcon, this.left + 6, barTop + 5 + iconTop, 20);
                } else {
                    graphics.drawImage(defaultIcon, this.left + 6 + iconShift, barTop + 5 + iconTop, 20);
                }
            }
            if (pendingChar != -1) {
                // Character still being composed
                graphics.setColor(12632256);
                graphics.fillRect(this.left + 3 + iconWidth + scrollX + caretX, barTop + 8, pendingCharWidth + 2, lineHeight);
                char[] chars = new char[1];
                chars[0] = (char) pendingChar;
                graphics.setColor(0);
                drawChars(graphics, 0, chars, 0, 1, this.left + 4 + iconWidth + scrollX + caretX, barTop + 8);
                textWidth += pendingCharWidth;
            } else if (!caretHidden && !clearOnInput && highlightIndex == -1) {
                graphics.setColor(4210752);
                graphics.drawLine(this.left + 4 + iconWidth + scrollX + caretX, barTop + 8,
                        this.left + 4 + iconWidth + scrollX + caretX, barTop + 7 + lineHeight);
            }
            drawBackground(graphics, this.left + 4 + iconWidth, barTop + 6, fieldWidth - iconWidth + 2, cellHeight + 2);
            graphics.setColor(0);
            // While a character is being composed, the text is split at the caret and the tail is
            // pushed right by pendingCharWidth to leave room for it.
            if (pendingCharWidth > 0 && caretOffset < charBuffer.length) {
                drawChars(graphics, 0, charBuffer, 0, caretOffset, this.left + 4 + iconWidth + scrollX, barTop + 8);
                drawChars(graphics, 0, charBuffer, caretOffset, charBuffer.length - caretOffset,
                        this.left + 4 + iconWidth + scrollX + caretX + pendingCharWidth, barTop + 8);
            } else {
                if (clearOnInput) {
                    fillBox(graphics, this.left + 4 + iconWidth + scrollX, barTop + 8, textWidth, lineHeight + 1, 11587839);
                    graphics.setColor(0);
                }
                drawChars(graphics, 0, charBuffer, 0, charBuffer.length, this.left + 4 + iconWidth + scrollX, barTop + 8);
            }
            // Inline completion from the highlighted suggestion
            if (pendingChar == -1 && highlightIndex >= 0 && highlightIndex < suggestions.size() - 2) {
                String typedText = this.typedText;
                String suggestion = (String) suggestions.elementAt(highlightIndex);
                int start = Math.max(0, 0);
                int matchIndex = -1;
                // Empty typed text matches at index 0.
                if (typedText.length() == 0) {
                    matchIndex = start;
                } else if (start <= suggestion.length() - typedText.length()) {
                    for (int pos = start; pos <= suggestion.length() - typedText.length(); pos++) {
                        if (startsWithAt(suggestion, typedText, start)) {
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
                            this.left + 4 + iconWidth + scrollX + textWidth, barTop + 8, 20);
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
                        fillBox(graphics, this.left + 4, barTop + listTop + 1 + row * cellHeight, rowWidth, cellHeight, 4482220);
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
                    drawString(graphics, 0, label, this.left + 6, barTop + listTop + 1 + row * cellHeight, 20);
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
                    int dx = currentItem.getPosX() - viewX;
                    int dy = currentItem.getPosY() - viewY;
                    viewX += dx;
                    viewY += dy;
                    drawBackground(graphics, this.left, this.top, width, this.height);
                    int viewportWidth = this.viewportWidth;
                    int viewportHeight = getCount();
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
                    drawBackground(graphics, this.left, this.top, this.viewportWidth, getCount());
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
                                graphics.drawImage(backBuffer, this.left - bufferOffsetX, this.top, 20);
                                drawBackground(graphics, this.left + backBuffer.getWidth() - bufferOffsetX, this.top, bufferOffsetX, getCount());
                                graphics.drawImage(backBuffer, this.left + backBuffer.getWidth() - bufferOffsetX, this.top, 20);
                                restoreClip(graphics);
                            } else {
                                graphics.drawImage(backBuffer, this.left, this.top - bufferOffsetY, 20);
                                drawBackground(graphics, this.left, this.top + backBuffer.getHeight() - bufferOffsetY,
                                        this.viewportWidth, bufferOffsetY);
                                graphics.drawImage(backBuffer, this.left, this.top + backBuffer.getHeight() - bufferOffsetY, 20);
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
                            if (hasFlag(8)) {
                                if (defaultPalette) {
                                    drawShadowedPanel(graphics, this.left, this.top, this.viewportWidth, this.height, -654311424, true);
                                } else {
                                    int h = this.height;
                                    int w = this.viewportWidth;
                                    int y = this.top;
                                    int x = this.left;
                                    drawBackground(graphics, x, y, w, h);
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
    public final int getCount() {
        // The horizontal bar costs arrowSize rows, or arrowSize - 1 (5 by default) under flag 5
        // when left + height is below logicalHeight.
        return width == viewportWidth || currentItem == null || currentItem.getContentWidth() <= viewportWidth ? height
                : hasFlag(5) && left + height < BrowserCanvas.logicalHeight ? height - arrowSize + 1 : height - arrowSize;
    }
}
