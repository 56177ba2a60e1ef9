import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ProxyClient implements Runnable {
    public static int activeCount;
    public static Item[] items;
    public static Entry[] entries;
    public byte cursorFlags;
    public int retryCount = 0;
    public static long startTime = 0L;
    public static long timeDelta = 0L;
    public static long lastTimestamp;
    public int[] charWidths;
    public char[] charBuffer;
    public byte[] byteBuffer;
    public static String serverAddress;
    public static Random random = new Random(System.currentTimeMillis());
    public static long deadline;
    public int bitBuffer;
    public int h1;
    public int h2;
    public int h3;
    public long lastEventTime;
    public static int minRecordSize;
    public int h5;
    public int h4;
    public int h6;
    public int h7;
    public int bufferPos;
    public int bitCount2;
    public int blockCount;
    public static boolean allowed;
    public static int counter;
    public static int barWidth = 1;
    public static byte[] keyBytes;
    public static boolean noDecode;
    public static boolean noNativeScale;
    public static boolean noScale;
    public static boolean copyImageData;
    public static int defaultLevel = 2;
    public static int levelOverride;
    public static boolean noScaledImages;
    public static ProxyClient altInstance;
    public static ProxyClient instance = new ProxyClient();
    public static String[] acknowledged = new String[3];
    public static String[] labels;
    public static ProxyClient cachedEntry;
    public Connection connection;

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
                if (!noDecode && data[offset] != 137) {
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
                            int[] pixels = loadRecords(decoder.pixels, decoder.width, decoder.height, scaledHeight, 1, false);
                            try {
                                // The width comes from the resized array because loadRecords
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
                            image = scaleImage(image, 0, (image.getHeight() * scale << 8) + 65535 >> 16, 1, data[offset] == 137);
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
                Browser.current.release((((previous = attempt - 1) | -previous) >>> 31) * 3);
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
                inflater.inflate(null, 0, packed.length);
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

    public static Vector readEntries(boolean fromStore, String name, int resourceId) {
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
                    if ((size = (records = readStore(name)).size()) == 0) {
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
                list = new Vector<>(size);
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
                        entry[1] = text(181);
                    } else if ("o:u".equals(entry[0])) {
                        index++;
                        continue;
                    }
                    list.addElement(entry);
                    index++;
                }
            } catch (Throwable ex) {
                closeQuietly((Object) stream);
                return list;
            }
            closeQuietly((Object) stream);
            return list;
        }
        closeQuietly((Object) stream);
        return null;
    }

    public static String afterColon(String value) {
        // With no colon, indexOf gives -1 and the whole string is returned.
        return value.substring(value.indexOf(58) + 1);
    }

    public final void close() {
        closeConnection(false, false);
    }

    private void addWord(byte[] data, int offset) {
        charWidths[bitCount2++] = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
        if (bitCount2 == 16) {
            processBlock();
        }
    }

    private void finish(byte[] out) {
        // blockCount counts bytes here, and shifting it by 3 gives the bit length that the padding
        // records.
        int bitLength = blockCount << 3;
        // -128 is the 0x80 byte that starts the padding. Zero bytes follow until the word is
        // complete.
        updateByte(-128);
        while (bufferPos != 0) {
            updateByte(0);
        }
        // With more than 14 words used there is no room for the 64-bit length, so an extra block
        // is processed first.
        if (bitCount2 > 14) {
            processBlock();
        }
        // Only the low 32 bits of the length are stored. Word 14 is still 0 from the clearing in
        // processBlock.
        charWidths[15] = bitLength;
        processBlock();
        putInt(bitBuffer, out, 0);
        putInt(h1, out, 4);
        putInt(h2, out, 8);
        putInt(h3, out, 12);
        putInt(h4, out, 16);
        putInt(h5, out, 20);
        putInt(h6, out, 24);
        putInt(h7, out, 28);
        // State is reset so the same instance can hash a new message.
        resetHash();
    }

    public final boolean hasMore() {
        return bufferLimit() != bufferPos;
    }

    // SHA-256 compression of the 16 buffered words
    private void processBlock() {
        for (int t = 16; t <= 63; t++) {
            int w2;
            int w15;
            // Extends the schedule to 64 words from words t-2, t-7, t-15 and t-16.
            charWidths[t] = (((w2 = charWidths[t - 2]) >>> 17 | w2 << 15) ^ (w2 >>> 19 | w2 << 13) ^ w2 >>> 10) + charWidths[t - 7]
                    + (((w15 = charWidths[t - 15]) >>> 7 | w15 << 25) ^ (w15 >>> 18 | w15 << 14) ^ w15 >>> 3) + charWidths[t - 16];
        }
        int a = this.bitBuffer;
        int b = this.h1;
        int c = this.h2;
        int d = this.h3;
        int e = this.h4;
        int f = this.h5;
        int g = this.h6;
        int h = this.h7;
        int t = 0;
        // Eight unrolled rounds per pass make 64 rounds. The working variables rotate by renaming
        // instead of being moved each round.
        for (int round = 0; round < 8; round++) {
            int temp1 = h + (chooseSum(e, f, g) + roundConstants[t] + charWidths[t++]);
            int e1 = d + temp1;
            int a1 = temp1 + majoritySum(a, b, c);
            int temp2 = g + (chooseSum(e1, e, f) + roundConstants[t] + charWidths[t++]);
            int e2 = c + temp2;
            int a2 = temp2 + majoritySum(a1, a, b);
            int temp3 = f + (chooseSum(e2, e1, e) + roundConstants[t] + charWidths[t++]);
            int e3 = b + temp3;
            int a3 = temp3 + majoritySum(a2, a1, a);
            int temp4 = e + (chooseSum(e3, e2, e1) + roundConstants[t] + charWidths[t++]);
            int e4 = a + temp4;
            int a4 = temp4 + majoritySum(a3, a2, a1);
            int temp5 = e1 + (chooseSum(e4, e3, e2) + roundConstants[t] + charWidths[t++]);
            h = a1 + temp5;
            d = temp5 + majoritySum(a4, a3, a2);
            int temp6 = e2 + (chooseSum(h, e4, e3) + roundConstants[t] + charWidths[t++]);
            g = a2 + temp6;
            c = temp6 + majoritySum(d, a4, a3);
            int temp7 = e3 + (chooseSum(g, h, e4) + roundConstants[t] + charWidths[t++]);
            f = a3 + temp7;
            b = temp7 + majoritySum(c, d, a4);
            int temp8 = e4 + (chooseSum(f, g, h) + roundConstants[t] + charWidths[t++]);
            e = a4 + temp8;
            a = temp8 + majoritySum(b, c, d);
        }
        this.bitBuffer += a;
        this.h1 += b;
        this.h2 += c;
        this.h3 += d;
        this.h4 += e;
        this.h5 += f;
        this.h6 += g;
        this.h7 += h;
        bitCount2 = 0;
        // Clearing keeps the padding words, and the high length word, zero in later blocks.
        for (int i = 0; i < 16; i++) {
            charWidths[i] = 0;
        }
    }

    private static String getAcknowledged(int index) {
        if (acknowledged[index] != null) {
            return acknowledged[index];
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

    public static void createInstances() {
        try {
            if (!allowed) {
                if (cachedEntry == null) {
                    cachedEntry = new ProxyClient(false);
                }
                if (altInstance == null) {
                    altInstance = new ProxyClient(true);
                }
            }
        } catch (Throwable ex) {
            System.gc();
            allowed = true;
            keyBytes = null;
        }
    }

    public static int[] loadRecords(int[] pixels, int width, int height, int newHeight, int mode, boolean alpha) {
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

    private static ProxyClient instanceFor(int id) {
        if (useAlternate(id)) {
            return altInstance;
        }
        return cachedEntry;
    }

    public static Object[] entryAt(Vector vector, int index) {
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
        return replace(text(id), "%s", argument);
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
    private static void mod(int[] dividend, int[] divisor) {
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

    private static int addRecord(RecordStore store, byte[] data) throws RecordStoreException {
        // Short records are padded with zero bytes to minRecordSize, so readers see trailing
        // zeros.
        if (data.length < minRecordSize) {
            byte[] padded = new byte[minRecordSize];
            System.arraycopy(data, 0, padded, 0, data.length);
            data = padded;
        }
        return store.addRecord(data, 0, data.length);
    }

    public static String getProperty(String key) {
        String property;
        if ((property = System.getProperty(key)) != null) {
            byte[] bytes = property.getBytes();
            // Only a property that exists is fed to the shared instance, as its platform-default
            // bytes.
            instance.update(bytes, 0, bytes.length);
        }
        return property;
    }

    private static char[][] charRows(String value) {
        return parseRows(value, (char[][]) null);
    }
}
