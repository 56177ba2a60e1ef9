import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProxyClient implements Runnable {
    public static int staticCounter;
    public int count = 0;
    public static long lastTime = 0L;
    public static long lastUpdate;
    public byte[] codeLengths;
    public static ByteOutput byteOut;
    public static boolean active;
    public static boolean ready;
    public static long lastTick;
    public Entry primaryEntry;
    public static Hashtable cache;
    public short[] literalTable;
    public static Vector queue = new Vector<>();
    public int state;
    public static boolean initialized;
    public static long startTime;
    public int bitBuffer;
    public long totalOut;
    public int bitPos;
    public byte[] input;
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
    public static Stack clipStack = new Stack<>();
    public static int bitAccumulator;
    public static int encodedCharCount = -1;
    public static int pendingBits;
    public static int bitWidth;
    public static int savedClipX;
    public static boolean extraPadding;
    public static int signatureSeed;
    public static int fontIdOffset;
    public static int escapeCode;
    public ProxyClient parent;
    public static ProxyClient current;
    public byte[] data;
    public static byte[] sharedBuffer;
    public static byte[] fontBottomPad = new byte[8];
    public static Handler handler;
    public static Registry registry;
    public static byte[] fontTopPad = new byte[8];
    public static Font[] fonts;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    public static int[] lengthBase = new int[29];
    public static int[] distanceBase = new int[30];
    public short[] distanceTable;
    public Entry fallbackEntry;
    public boolean retained;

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
            int width = font == null ? bitmapFont.charWidth((char) ch++) : font.charWidth((char) ch++);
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
                width += font.data[glyphIndex(chars[offset])] + font.charSpacing;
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
        // Invariant: a prefix of low chars is narrower than maxWidth, and a prefix of count chars
        // is at least as wide. A prefix exactly maxWidth wide moves count down but is still
        // accepted by the final check.
        while (count - low > 1) {
            mid = count + low >> 1;
            if (charsWidth(fontId, chars, 0, mid) >= maxWidth) {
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
        return index - (fontIdOffset << 1);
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

    private static int defaultCharWidth(int ch) {
        int index;
        if ((index = fontIndex(0)) >= 6) {
            return bitmapFont(index).charWidth(ch);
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
            // Anchor 20 is TOP | LEFT. The top pad moves glyphs down into the space that
            // fontHeight reserves.
            graphics.drawString(new String(chars, offset, length), x, y + fontTopPad[index], 20);
            return;
        }
        graphics.drawChars(chars, offset, length, x, y + fontTopPad[index], 20);
    }

    public static int stringWidth(int fontId, String text) {
        int index;
        if ((index = fontIndex(fontId)) >= 6) {
            return bitmapFont(index).measure(text);
        }
        return fonts[index].stringWidth(text);
    }

    public static void drawString(Graphics graphics, int fontId, String text, int x, int y, int anchor) {
        int index;
        if ((index = fontIndex(fontId)) >= 6) {
            ProxyClient font = bitmapFont(index);
            int length;
            if ((length = text.length()) != 0) {
                // Bit 1 is HCENTER and bit 8 is RIGHT. Bitmap glyphs are drawn from their left
                // edge, so the anchor becomes an x shift.
                if ((anchor & 1) != 0) {
                    x -= font.measure(text) >> 1;
                } else if ((anchor & 8) != 0) {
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

    // Builds a 32-byte signature of the font metrics, optionally followed by the encoded width tables.
    public static void buildFontSignature(boolean full) {
        // A plain signature is exactly 32 bytes and a full one is longer, so a plain request after
        // a full build rebuilds it.
        if (!full && fontSignature != null && fontSignature.length == 32) {
            return;
        }
        ProxyClient digest = new ProxyClient();
        char[] samples = {' ', 'm', 'i', '0', '\u00e5', '\u0627', '\u05df', '\u03a8', '\u3041', '\u4e00', '\u330f'};
        byteOut = new ByteOutput(32);
        signatureSeed = (systemFontsOnly ? -55248 : 0) + 220991;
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
        flushState();
        if (!systemFontsOnly) {
            digest.updateByte(0);
        }
        // The digest fills the first 32 bytes, and the full tables are appended after them.
        byteOut.setLength(32);
        digest.digest(byteOut.getBuffer());
        if (full) {
            for (int k = 0; k < 6; k++) {
                int descent = Math.max(0, fontHeight(toFontId(k)) - baseline(k) - fontTopPad[k]);
                int ascent = fontHeight(toFontId(k)) - descent;
                byteOut.write(k);
                byteOut.write(ascent);
                byteOut.write(descent);
                encodeCharWidths(fonts[k], 1);
            }
            if (!systemFontsOnly) {
                for (int k = 0; k < 2; k++) {
                    byteOut.write(6 + k);
                    // Bitmap fonts are written as indices 6 and 7 with a fixed descent of 2.
                    byteOut.write(bitmapFontHeight() - 2);
                    byteOut.write(2);
                    encodeCharWidths(bitmapFont(k), 1);
                }
            }
        }
        fontSignature = byteOut.toByteArray();
        // With byteOut cleared, encodeCharWidths and writeBits only work while this method runs.
        byteOut = null;
        encodedCharCount = -1;
    }

    // Reads deflate code lengths; symbols 16..18 repeat the previous length or zeros.
    private byte[] readCodeLengths(short[] table, int count) throws IOException {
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

    public static Image resizeImage(Image image, int cropBottom, int targetHeight, int mode, boolean flag) {
        int rows = image.getHeight() - cropBottom;
        int width;
        int[] pixels = new int[(width = image.getWidth()) * rows];
        image.getRGB(pixels, 0, width, 0, 0, width, rows);
        int[] result = resample(pixels, width, rows, targetHeight, mode, flag);
        // The output width follows from the resampled pixel count; 1200 pixels at height 20 give
        // width 60.
        return Image.createRGBImage(result, result.length / targetHeight, targetHeight, true);
    }

    public static Image cropImage(Image image, int x, int y, int width, int height, int transform) {
        if (nativeRegionSupported) {
            return Image.createImage(image, x, y, width, height, transform);
        }
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, x, y, width, height);
        if (transform == 6) {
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

    public final boolean hasFlags(int mask) {
        return (mask & flags) != 0;
    }

    public final boolean hasTypeFlags() {
        // Mask 24 tests bits 8 and 16; either one being set counts.
        return hasFlags(24);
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

    public final Entry getActiveEntry() {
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

    public static String urlEncode(String text, boolean strict) {
        if (text == null) {
            return text;
        }
        StringBuffer buffer = new StringBuffer(text.length());
        int pos = 0;
        while (pos < text.length()) {
            char charAt;
            // ASCII is kept except controls, space, '%' and, in strict mode, the separators &=?#:.
            // Strict mode turns space into '+'.
            if ((charAt = text.charAt(pos)) <= '\u007f') {
                if (strict && charAt == ' ') {
                    buffer.append('+');
                    pos++;
                    continue;
                }
                if (charAt != '%' && charAt > ' ') {
                    if (strict && "&=?#:".indexOf(charAt) >= 0) {
                        appendEscaped(buffer, charAt);
                        pos++;
                        continue;
                    }
                    buffer.append(charAt);
                    pos++;
                    continue;
                }
                appendEscaped(buffer, charAt);
                pos++;
                continue;
            }
            // Other chars go out as percent-escaped UTF-8 in lowercase hex, so U+00E9 gives
            // %c3%a9. Surrogate halves are escaped separately, three bytes each.
            if (charAt > '\u07ff') {
                appendEscaped(buffer, 0xe0 | charAt >> 12 & 0xf);
                appendEscaped(buffer, 0x80 | charAt >> 6 & 0x3f);
            } else {
                appendEscaped(buffer, 0xc0 | charAt >> 6 & 0x1f);
            }
            appendEscaped(buffer, 0x80 | charAt & 0x3f);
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

    public static void appendFormEscaped(StringBuffer buffer, String text) {
        buffer.ensureCapacity(buffer.length() + text.length());
        int pos = 0;
        while (pos < text.length()) {
            char charAt;
            if ((charAt = text.charAt(pos)) == '\0') {
                buffer.append("%00");
                pos++;
                continue;
            }
            // Only NUL, '%', '&' and '=' are escaped, e.g. '&' becomes %26. Every other char,
            // non-ASCII included, is appended unchanged.
            if ("%&=".indexOf(charAt) >= 0) {
                buffer.append('%').append(Integer.toString(charAt, 16));
                pos++;
                continue;
            }
            buffer.append(charAt);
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
        inflateState = 6;
        literalTable = new short[574];
        distanceTable = new short[62];
        codeLengths = new byte[288];
        this.data = window;
        windowSize = window.length;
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
}
