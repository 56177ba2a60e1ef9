/*
 * Checks ProxyClient's private SHA-256, HMAC, RC4 and raw-inflate code against the JDK's
 * MessageDigest, Mac, Cipher and Deflater. The helpers reach private methods and constructors by
 * reflection, because one class plays each role, picked by its constructor: no arguments for the
 * digest, a key and an offset for HMAC, a key and two ints for RC4, and a window array for
 * inflating. Each test seeds its Random with a fixed number, so any failure repeats exactly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Random;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The crypto and inflate primitives every page load rests on, checked against the JDK. */
public class PrimitivesTest {

    /**
     * Methods are always looked up on ProxyClient, whatever role the target object plays.
     */
    static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = ProxyClient.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    static ProxyClient create(Class<?>[] types, Object... args) throws Exception {
        Constructor<ProxyClient> c = ProxyClient.class.getDeclaredConstructor(types);
        c.setAccessible(true);
        return c.newInstance(args);
    }

    static final Class<?>[] BYTES_INT_INT = {byte[].class, int.class, int.class};

    static byte[] random(Random random, int length) {
        byte[] data = new byte[length];
        random.nextBytes(data);
        return data;
    }

    @Test
    public void sha256MatchesMessageDigestAcrossBlockBoundariesAndReuse() throws Exception {
        Random random = new Random(1);
        ProxyClient digest = new ProxyClient();
        // Lengths around 55, 56 and 64 bytes hit the cases where padding spills into an extra
        // block or the input fills a block exactly. One digest object serves every length, so
        // digestTo must leave it ready for the next message.
        for (int length : new int[] {0, 1, 3, 55, 56, 63, 64, 65, 119, 120, 1000}) {
            // Seven spare bytes in front make the input start at an offset.
            byte[] data = random(random, length + 7);
            // fed in two parts from an offset, the way the request code feeds it
            int split = length / 3;
            call(digest, "update", BYTES_INT_INT, data, 7, split);
            call(digest, "update", BYTES_INT_INT, data, 7 + split, length - split);
            byte[] out = new byte[32];
            call(digest, "digestTo", new Class<?>[] {byte[].class}, (Object) out);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(data, 7, length);
            assertArrayEquals("length " + length, md.digest(), out);
        }
    }

    @Test
    public void hmacMatchesHmacSha256ForConsecutiveMessages() throws Exception {
        Random random = new Random(2);
        byte[] key = random(random, 40);
        // The key is read from offset 8, and the JDK Mac gets the same 32 bytes, 8 through 39.
        ProxyClient hmac = create(new Class<?>[] {byte[].class, int.class}, key, 8);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, 8, 32, "HmacSHA256"));
        for (int length : new int[] {0, 8, 64, 200}) {
            byte[] data = random(random, length);
            call(hmac, "updateDigest", BYTES_INT_INT, data, 0, length);
            byte[] out = new byte[32];
            // One instance serves four messages and is compared with successive doFinal calls, so
            // emitBlock must also leave it ready for the next message.
            call(hmac, "emitBlock", BYTES_INT_INT, out, 0, 32);
            assertArrayEquals("length " + length, mac.doFinal(data), out);
        }
    }

    @Test
    public void rc4MatchesArcfourAfterDroppingTheFirst1024Bytes() throws Exception {
        Random random = new Random(3);
        byte[] key = random(random, 32);
        ProxyClient rc4 = create(BYTES_INT_INT, key, 0, 0);
        // Encrypting 1024 zero bytes throws away the first 1024 bytes of keystream, and the JDK
        // side below does the same.
        call(rc4, "updateBytes", BYTES_INT_INT, new byte[1024], 0, 1024);
        byte[] data = random(random, 300);
        byte[] mine = data.clone();
        // Two calls of 100 and 200 bytes check that the keystream carries on from one call to the
        // next.
        call(rc4, "updateBytes", BYTES_INT_INT, mine, 0, 100);
        call(rc4, "updateBytes", BYTES_INT_INT, mine, 100, 200);

        Cipher jdk = Cipher.getInstance("ARCFOUR");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        jdk.update(new byte[1024]);
        assertArrayEquals(jdk.update(data), mine);
    }

    static byte[] deflate(byte[] data, int level) {
        // With nowrap set the output is raw deflate with no zlib header, so the first byte already
        // holds the first block header.
        Deflater deflater = new Deflater(level, true);
        deflater.setInput(data);
        deflater.finish();
        // Twice the input plus 64 bytes is ample even for stored blocks of random data, so a
        // single deflate call returns all the output.
        byte[] out = new byte[data.length * 2 + 64];
        int n = deflater.deflate(out);
        byte[] packed = new byte[n];
        System.arraycopy(out, 0, packed, 0, n);
        return packed;
    }

    static byte[] inflate(byte[] packed, int size) throws Exception {
        // The window is exactly the size of the output and ends up holding the whole decoded
        // result.
        byte[] window = new byte[size];
        ProxyClient inflater = create(new Class<?>[] {byte[].class}, (Object) window);
        // the inflater reads its input from an offset, as the image and payload readers do
        byte[] input = new byte[packed.length + 3];
        System.arraycopy(packed, 0, input, 3, packed.length);
        call(inflater, "setInput", BYTES_INT_INT, input, 3, packed.length);
        // No output array is passed; the decoded bytes are read from the window, and the returned
        // count must equal size.
        int n = (Integer) call(inflater, "decodeStream", BYTES_INT_INT, null, 0, size);
        assertEquals(size, n);
        return window;
    }

    @Test
    public void inflaterReadsStoredFixedAndDynamicBlocks() throws Exception {
        Random random = new Random(4);
        byte[] noise = random(random, 5000);
        StringBuilder text = new StringBuilder();
        while (text.length() < 20000) {
            text.append("the page ").append(random.nextInt(50)).append(" links to page ").append(random.nextInt(50)).append('\n');
        }
        byte[] prose = text.toString().getBytes("UTF-8");
        byte[] shortText = "a short text, a short text".getBytes("UTF-8");

        // Level 0 gives stored blocks, a short text at level 9 gets fixed codes, and long repeated
        // prose gets dynamic codes; the asserts below confirm each.
        byte[] stored = deflate(noise, 0);
        byte[] fixed = deflate(shortText, 9);
        byte[] dynamic = deflate(prose, 9);
        // the first header bits name the block type: 0 stored, 1 fixed, 2 dynamic
        assertEquals(0, (stored[0] >> 1) & 3);
        assertEquals(1, (fixed[0] >> 1) & 3);
        assertEquals(2, (dynamic[0] >> 1) & 3);

        assertArrayEquals(noise, inflate(stored, noise.length));
        assertArrayEquals(shortText, inflate(fixed, shortText.length));
        assertArrayEquals(prose, inflate(dynamic, prose.length));
    }
}
