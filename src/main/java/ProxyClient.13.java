import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;

public final class ProxyClient implements Runnable {
	public static int activeCount;
	public static ArrayUtil[] cacheSlots;
	public static ConnectionHandler[] records;
	public static long startTime;
	public static String cacheKey;
	public static Vector pending;
	public static int arrowSize = 6;
	public static int index;
	public static int currentIndex = -1;
	public static Vector bookmarks;
	public static int[] cornerPixels;
	public static ProxyClient currentInstance;
	public static ErrorLog decoder;
	public Object cookie;

	public static long parseLongOrDefault(String value, long fallback) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException ex) {
			return fallback;
		}
	}

	public static void showScreen(Displayable screen) {
		if (screen == null)
			screen = Browser.appState;
		// If the screen is already showing, it is repainted instead of being set again.
		if (Browser.display.getCurrent() != screen)
			Browser.display.setCurrent(screen);
		else
			Browser.appState.repaint();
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
			ProxyClient buffer = new ProxyClient(out);
			buffer.setInput(record, 4, record.length - 4);
			buffer.decodeStream(null, 0, length);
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
		cacheSlots[Browser.appState.currentPage.pageIndex].setMode(mode);
		if (isNotEmpty(key))
			cacheSlots[Browser.appState.currentPage.pageIndex].setKey(key);
		cacheSlots[Browser.appState.currentPage.pageIndex].flush();
	}

	/**
	 * Stores are indexed by pageIndex, so only page 0 or 1 is valid.
	 */
	public static void ensureStores() {
		if (cacheSlots == null) {
			ProxyClient.collectGarbage();
			cacheSlots = new ArrayUtil[2];
		}
		if (records == null)
			records = new ConnectionHandler[2];
		if (cacheSlots[Browser.appState.currentPage.pageIndex] == null)
			cacheSlots[Browser.appState.currentPage.pageIndex] = new ArrayUtil();
		records[Browser.appState.currentPage.pageIndex] = ConnectionFactory
				.prepare(records[Browser.appState.currentPage.pageIndex]);
	}

	/**
	 * Call this only after ensureStores, because the first creation reads cacheSlots directly.
	 * Later calls re-point the cache to the current page.
	 */
	public static void ensureManager() {
		if (decoder == null) {
			System.gc();
			decoder = new ErrorLog(cacheSlots[Browser.appState.currentPage.pageIndex]);
		}
		if (cacheSlots != null)
			decoder.cache = cacheSlots[Browser.appState.currentPage.pageIndex];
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
		final int[] rev = new int[128];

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
		if (data[enc_len - 1] == '=') {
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

			// Masking with 0x7F keeps every index inside the 128-entry table, so bytes above 127
			// land on an ordinary slot instead of overflowing.
			b[0] = rev[data[enc_pos] & 0x7F];
			b[1] = rev[data[enc_pos + 1] & 0x7F];

			if (ch3 == '=') {
				padding_count++;
				if (ch2 == '=')
					padding_count++;
				else
					b[2] = rev[ch2 & 0x7F];
			} else {
				b[2] = rev[ch2 & 0x7F];
				b[3] = rev[ch3 & 0x7F];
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

	public int retryCount = 0;

	public static long lastTime2 = 0L;

}
