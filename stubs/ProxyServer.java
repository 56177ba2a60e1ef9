/*
 * Each accepted socket gets its own thread and Session, and a POST to the http server runs a
 * Session over its buffered body. A Session reads a three-byte head: a zero third byte gets only
 * the key answer; otherwise it checks the token, recovers the client's secret with the private
 * exponent, derives session keys with HMAC-SHA256, sends a four-byte proof, then reads RC4 frames
 * until the stream ends. Type 8 frames gather a request per channel until its length prefix is
 * met; answer then parses its fields, tries account under the shared accounts lock, and sends the
 * deflated page in frames.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A stand-in for the proxy server, which can't be had. It speaks the client's protocol on
 * 127.0.0.1, on a socket port and an http port: it answers a plain GET, hands out its own RSA key
 * (exponent 3) in the key answer, derives the session keys from the secret the client sends,
 * reads the field block of each request and answers on the request's channel with a page built
 * from the request alone: its title and text name the requested address, with links to addresses
 * under it, a form that shows the posted fields and files, a redirect and an error; an address
 * typed without its scheme is completed to http, one ending in /long runs past the screen and one
 * ending in /slow is answered after four seconds. It fetches nothing.
 * Accounts: any name and password log in; each account's bookmarks and speed dials are kept in
 * memory for the run and synced with the activity report the client sends on channel 0.
 *
 * Start: java -cp target/classes ProxyServer 11080 11081 (port 0 picks a free one)
 */
public class ProxyServer {

    static final int LEN_MAX = 0xFFF9;
    // The field that carries a form's files
    static final int UPLOADS = 44;

    private final SecureRandom random = new SecureRandom();
    private BigInteger modulus;
    private BigInteger exponent;
    // Names this run's key pair; the client sends it back with every session
    private final byte[] token = new byte[8];
    private ServerSocket socketServer;
    private HttpServer httpServer;
    // The fields of the last request answered, as this server read them
    public volatile Object[] lastFields;
    // The number of page requests read
    public volatile int answered;

    public static void main(String[] args) throws IOException {
        ProxyServer server = new ProxyServer();
        server.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("ProxyServer: socket://127.0.0.1:" + server.socketPort()
                + " http://127.0.0.1:" + server.httpPort() + "/");
    }

    public ProxyServer() {
        BigInteger three = BigInteger.valueOf(3);
        BigInteger p;
        BigInteger q;
        do {
            p = prime(three);
            q = prime(three);
            modulus = p.multiply(q);
        } while (p.equals(q) || modulus.bitLength() != 1024);
        exponent = three.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));
        random.nextBytes(token);
    }

    // A 512-bit prime p with p mod 3 == 2, so that 3 has an inverse
    private BigInteger prime(BigInteger three) {
        BigInteger p;
        do {
            p = BigInteger.probablePrime(512, random);
        } while (p.mod(three).intValue() != 2);
        return p;
    }

    public void start(int socketPort, int httpPort) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        socketServer = new ServerSocket(socketPort, 50, local);
        httpServer = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        httpServer.createContext("/", this::exchange);
        httpServer.start();
        Thread acceptor = new Thread(() -> {
            while (!socketServer.isClosed()) {
                try {
                    Socket socket = socketServer.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        try {
            socketServer.close();
        } catch (IOException e) {
            // closed already
        }
        httpServer.stop(0);
    }

    public int socketPort() {
        return socketServer.getLocalPort();
    }

    public int httpPort() {
        return httpServer.getAddress().getPort();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            OutputStream out = s.getOutputStream();
            new Session(new DataInputStream(new BufferedInputStream(s.getInputStream())), out).run();
        } catch (IOException e) {
            // the client went away
        }
    }

    // A POST carries the same bytes as a socket; anything else is a ping.
    private void exchange(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ("POST".equals(ex.getRequestMethod())) {
            byte[] body = readAll(ex.getRequestBody());
            new Session(new DataInputStream(new ByteArrayInputStream(body)), out).run();
        } else {
            out.write("ProxyServer".getBytes("UTF-8"));
        }
        ex.sendResponseHeaders(200, out.size() == 0 ? -1 : out.size());
        ex.getResponseBody().write(out.toByteArray());
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0;) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    // 02, no extra key words, the token, 160 bytes the client keeps, the modulus, the time the key holds until
    private byte[] keyAnswer() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(2);
        d.write(0);
        d.write(token.length);
        d.write(token);
        d.write(new byte[160]);
        d.write(fixed(modulus, 128));
        d.writeLong(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
        return b.toByteArray();
    }

    private static byte[] fixed(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[length];
        int n = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - n, out, length - n, n);
        return out;
    }

    static Mac hmac(byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** RC4 with the first 1024 bytes of its stream dropped. */
    static class Rc4 {
        private final int[] s = new int[256];
        private int i;
        private int j;

        Rc4(byte[] key) {
            for (int k = 0; k < 256; k++) {
                s[k] = k;
            }
            for (int k = 0, m = 0; k < 256; k++) {
                m = (m + s[k] + key[k % key.length]) & 0xff;
                int t = s[k];
                s[k] = s[m];
                s[m] = t;
            }
            crypt(new byte[1024]);
        }

        byte[] crypt(byte[] data) {
            for (int k = 0; k < data.length; k++) {
                i = (i + 1) & 0xff;
                j = (j + s[i]) & 0xff;
                int t = s[i];
                s[i] = s[j];
                s[j] = t;
                data[k] ^= s[(s[i] + s[j]) & 0xff];
            }
            return data;
        }
    }

    /** One connection: a key answer to a hello, or a session with its requests. */
    private class Session {
        private final DataInputStream in;
        private final OutputStream out;
        private Rc4 up;
        private Rc4 down;
        private byte[] downKey;
        // The request fields as last sent on this connection
        private final Object[] fields = new Object[61];
        private final Map<Integer, ByteArrayOutputStream> requests = new HashMap<>();
        // The activity report that came with the request being answered, and the last one
        private Report report;
        private Report lastReport;
        // The account this connection is signed in to, the lists it syncs and the revision of it
        // the client was sent last
        private Account account;
        private int lists;
        private int seen;

        Session(DataInputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        void run() throws IOException {
            byte[] head = new byte[3];
            in.readFully(head);
            if (head[2] == 0) {
                in.readFully(new byte[8]);
                out.write(keyAnswer());
                out.flush();
                return;
            }
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            signed.write(head, 2, 1);
            byte[] nonce = read(8, signed);
            byte[] got = read(read(1, signed)[0] & 0xff, signed);
            byte[] counter = read(2, signed);
            if (!Arrays.equals(got, token)) {
                // a key of an earlier run: the client takes this one and sends again
                out.write(keyAnswer());
                out.flush();
                return;
            }
            byte[] block = fixed(new BigInteger(1, read(128, signed)).modPow(exponent, modulus), 128);
            byte[][] keys = keys(Arrays.copyOfRange(block, 96, 128), counter);
            up = new Rc4(keys[2]);
            down = new Rc4(keys[3]);
            downKey = keys[1];
            byte[] length = up.crypt(read(2, null));
            signed.write(length);
            signed.write(up.crypt(read(((length[0] & 0xff) << 8) | (length[1] & 0xff), null)));
            up.crypt(read(16, null));
            Mac proof = hmac(downKey);
            proof.update(nonce);
            proof.update(signed.toByteArray());
            out.write(3);
            out.write(down.crypt(Arrays.copyOf(proof.doFinal(), 4)));
            out.flush();
            while (true) {
                int first = in.read();
                if (first < 0) {
                    return;
                }
                byte[] header = new byte[8];
                header[0] = (byte) first;
                in.readFully(header, 1, 7);
                up.crypt(header);
                int type = header[2] & 0xff;
                int channel = header[3] & 0xff;
                byte[] payload = up.crypt(read((((header[0] & 0xff) << 8) | (header[1] & 0xff)) - 6, null));
                if (type == 5) {
                    requests.put(channel, new ByteArrayOutputStream());
                } else if (channel == 0 && type == 10 && requests.containsKey(0)) {
                    requests.get(0).write(payload);
                } else if (channel == 0 && type == 6 && requests.containsKey(0)) {
                    report = Report.read(requests.remove(0).toByteArray());
                } else if (type == 8 && requests.containsKey(channel)) {
                    ByteArrayOutputStream request = requests.get(channel);
                    request.write(payload);
                    byte[] bytes = request.toByteArray();
                    if (bytes.length >= 4 && bytes.length >= 4 + new DataInputStream(new ByteArrayInputStream(bytes)).readInt()) {
                        requests.remove(channel);
                        answer(channel, bytes);
                    }
                }
            }
        }

        private byte[] read(int length, ByteArrayOutputStream copy) throws IOException {
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            if (copy != null) {
                copy.write(bytes);
            }
            return bytes;
        }

        // The client's generator keyed with its secret, run from the connection's 16-bit counter
        private byte[][] keys(byte[] secret, byte[] counter) {
            Mac k = hmac(secret);
            byte[] b = new byte[64];
            b[0] = counter[0];
            b[1] = counter[1];
            byte[] v = k.doFinal(b);
            byte[][] keys = new byte[4][];
            for (int i = 0; i < 4; i++) {
                k.update(v);
                keys[i] = k.doFinal(b);
                v = k.doFinal(v);
            }
            return keys;
        }

        private void answer(int channel, byte[] block) throws IOException {
            readFields(block);
            lastFields = fields.clone();
            answered++;
            String url = fields[53] instanceof String ? (String) fields[53] : "";
            String post = fields[42] instanceof String ? (String) fields[42] : "";
            if (fields[UPLOADS] instanceof String) {
                post = (post + fields[UPLOADS]).replaceFirst("^&", "");
            }
            if (url.endsWith("/slow")) {
                // a page that takes its time, to be stopped
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            byte[] accountPage;
            synchronized (accounts) {
                accountPage = account(url, post);
            }
            byte[] data = deflate(accountPage != null ? accountPage : page(url, post));
            for (int at = 0; at < data.length; at += LEN_MAX) {
                frame(8, channel, Arrays.copyOfRange(data, at, Math.min(data.length, at + LEN_MAX)));
            }
            frame(6, channel, new byte[] {0});
            out.flush();
        }

        // Field records: [i][len8] text, [0x40|i][int len] bytes, [0x80|i][u8] and [0xC0|i][int] numbers
        private void readFields(byte[] block) throws IOException {
            ByteArrayInputStream bytes = new ByteArrayInputStream(block);
            DataInputStream d = new DataInputStream(bytes);
            int rest = block.length - 4 - d.readInt();
            while (bytes.available() > rest) {
                int tag = d.readUnsignedByte();
                int i = tag & 0x3f;
                if (tag >> 6 >= 2) {
                    fields[i] = tag >> 6 == 2 ? d.readUnsignedByte() : d.readInt();
                    continue;
                }
                byte[] value = new byte[tag >> 6 == 0 ? d.readUnsignedByte() : d.readInt()];
                d.readFully(value);
                if (i == UPLOADS) {
                    fields[i] = uploads(value);
                    continue;
                }
                ByteArrayOutputStream utf = new ByteArrayOutputStream();
                new DataOutputStream(utf).writeShort(value.length);
                utf.write(value);
                fields[i] = i == 6 ? value : new DataInputStream(new ByteArrayInputStream(utf.toByteArray())).readUTF();
            }
        }

        /**
         * Applies the report that came with a request and answers it on channel 0 with what the
         * client lacks; a connection signed in gets the changes others made since. Log in (or sign
         * up) and log out answer with their own page, null for any other address.
         */
        private byte[] account(String url, String post) throws IOException {
            Report r = report;
            report = null;
            if (r != null) {
                lastReport = r;
            }
            int colon = url.indexOf(':');
            String action = colon < 0 || url.startsWith("http") ? "" : url.substring(colon + 1);
            Page p = new Page();
            if (action.startsWith("login") || action.startsWith("signup")) {
                String user = param(post, "user");
                if (user.isEmpty()) {
                    p.title("Log in");
                    p.form(url);
                    p.text(2, null, "Name ");
                    p.field('f', "user", "", null, null);
                    p.brk();
                    p.text(2, null, "Password ");
                    p.field('p', "password", "", null, null);
                    p.brk();
                    p.field('b', "login", "Log in", null, null);
                    return p.bytes();
                }
                account = accounts.computeIfAbsent(user, name -> new Account());
                lists = 3;
                r = lastReport;
                Set<Rec> changed = r != null ? account.apply(r, true) : new HashSet<>();
                sync(r != null ? r.token : "0", r != null ? r.revision : 0, 68, 0, changed);
                p.title("Logged in");
                p.account(user, account.key);
                p.text(2, null, "Logged in as " + user + ": bookmarks and speed dials sync with this account.");
                return p.bytes();
            }
            Account a = r != null ? accounts.get(r.user) : null;
            if (a != null && !a.key.equals(r.key)) {
                a = null;
            }
            if (action.startsWith("logout")) {
                if (a != null) {
                    a.apply(r, false);
                }
                account = null;
                p.title("Logged out");
                p.account("", "");
                p.text(2, null, "Logged out.");
                return p.bytes();
            }
            if (a != null) {
                account = a;
                lists = r.mask & 3;
                Set<Rec> changed = a.apply(r, false);
                sync(r.token, r.revision, 0, parse(r.token), changed);
            } else if (r == null && account != null && account.seq > seen) {
                sync(String.valueOf(seen), 0, 0, seen, new HashSet<>());
            }
            return null;
        }

        // Token, next token, revision, kind, flags, no message, then the records changed after since
        private void sync(String token, int revision, int kind, int since, Set<Rec> changed) throws IOException {
            List<Rec> sent = new ArrayList<>();
            if ((lists & 2) != 0) {
                for (Rec rec : account.gone) {
                    if (kind != 68 && rec.seq > since && !changed.contains(rec)) {
                        sent.add(rec);
                    }
                }
                for (Rec rec : account.bookmarks) {
                    if (kind == 68 || rec.seq > since && !changed.contains(rec)) {
                        sent.add(rec);
                    }
                }
            }
            for (int i = 0; (lists & 1) != 0 && i < 9; i++) {
                Rec rec = account.dials[i];
                if (rec != null && (kind == 68 ? !rec.gone : rec.seq > since && !changed.contains(rec))) {
                    sent.add(rec);
                }
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeUTF(token);
            d.writeUTF(String.valueOf(account.seq));
            d.writeInt(revision);
            d.write(kind);
            d.write(lists);
            d.writeShort(sent.size());
            for (Rec rec : sent) {
                d.write(rec.slot);
                d.write(rec.gone ? 'R' : 'A');
                d.write(rec.gone ? 0 : rec.slot == 0 ? 30 : 28);
                if (rec.slot == 0) {
                    d.write(rec.id);
                    if (!rec.gone) {
                        int at = account.bookmarks.indexOf(rec);
                        d.write(at == 0 ? new byte[16] : account.bookmarks.get(at - 1).id);
                    }
                }
                if (!rec.gone) {
                    d.writeUTF(rec.url);
                    d.writeUTF(rec.title);
                    d.writeShort(rec.icon == null ? 0 : rec.icon.length);
                    d.write(rec.icon == null ? new byte[0] : rec.icon);
                }
            }
            seen = account.seq;
            byte[] data = b.toByteArray();
            frame(5, 0, new byte[] {1});
            for (int at = 0; at < data.length; at += LEN_MAX) {
                frame(10, 0, Arrays.copyOfRange(data, at, Math.min(data.length, at + LEN_MAX)));
            }
            frame(6, 0, new byte[0]);
        }

        // The form's files: per file its field name, file name, int size and bytes; as posted pairs
        private String uploads(byte[] value) throws IOException {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(value));
            StringBuilder files = new StringBuilder();
            while (d.available() > 0) {
                String name = d.readUTF();
                String file = d.readUTF();
                byte[] bytes = new byte[d.readInt()];
                d.readFully(bytes);
                files.append('&').append(URLEncoder.encode(name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(file + " (" + bytes.length + " bytes)", "UTF-8"));
            }
            return files.toString();
        }

        private void frame(int type, int channel, byte[] payload) throws IOException {
            byte[] frame = new byte[8 + payload.length];
            frame[0] = (byte) ((payload.length + 6) >> 8);
            frame[1] = (byte) (payload.length + 6);
            frame[2] = (byte) type;
            frame[3] = (byte) channel;
            Mac check = hmac(downKey);
            check.update(frame, 0, 4);
            check.update(payload);
            System.arraycopy(check.doFinal(), 0, frame, 4, 4);
            System.arraycopy(payload, 0, frame, 8, payload.length);
            out.write(down.crypt(frame));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Accounts, kept for the run

    private final Map<String, Account> accounts = new HashMap<>();

    static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return decode(pair.substring(name.length() + 1));
            }
        }
        return "";
    }

    static int parse(String token) {
        try {
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A bookmark (slot 0, keyed by its id) or a speed dial (slot 1 to 9), as last changed at seq. */
    static class Rec {
        int slot;
        byte[] id;
        // as reported: the id before it and what was done
        byte[] prev;
        int action;
        String url = "www.";
        String title = "";
        byte[] icon;
        int seq;
        boolean gone;
    }

    /** What the client reports: token, revision, lists (bit 3 logs out), name, key and its records. */
    static class Report {
        String token;
        int revision;
        int mask;
        String user;
        String key;
        final List<Rec> records = new ArrayList<>();

        static Report read(byte[] bytes) throws IOException {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(bytes));
            Report r = new Report();
            d.readUnsignedByte();
            r.token = d.readUTF();
            r.revision = d.readInt();
            r.mask = d.readUnsignedByte();
            r.user = d.readUTF();
            r.key = d.readUTF();
            for (int n = d.readUnsignedShort(); n > 0; n--) {
                Rec rec = new Rec();
                rec.slot = d.readUnsignedByte();
                rec.action = d.readUnsignedByte();
                int fields = d.readUnsignedByte();
                if (rec.slot == 0) {
                    rec.id = new byte[16];
                    d.readFully(rec.id);
                }
                if ((fields & 2) != 0) {
                    rec.prev = new byte[16];
                    d.readFully(rec.prev);
                }
                rec.url = (fields & 4) != 0 ? d.readUTF() : "";
                rec.title = (fields & 8) != 0 ? d.readUTF() : "";
                if ((fields & 16) != 0) {
                    rec.icon = new byte[d.readUnsignedShort()];
                    d.readFully(rec.icon);
                }
                r.records.add(rec);
            }
            return r;
        }
    }

    /** An account: its key, its bookmarks in order, those deleted, its speed dials and its revision. */
    static class Account {
        final String key = Long.toHexString(new SecureRandom().nextLong());
        final List<Rec> bookmarks = new ArrayList<>();
        final List<Rec> gone = new ArrayList<>();
        final Rec[] dials = new Rec[9];
        int seq;

        /**
         * Applies the records of a report and returns the ones it changed. At log in, a bookmark
         * the account has (same address and title) is not added again, and an empty speed dial
         * does not clear one.
         */
        Set<Rec> apply(Report r, boolean login) {
            Set<Rec> changed = new HashSet<>();
            for (Rec c : r.records) {
                Rec rec;
                if (c.slot == 0) {
                    rec = find(bookmarks, c.id);
                    if (rec == null) {
                        rec = find(gone, c.id);
                    }
                    if (c.action == 'R') {
                        if (rec == null || rec.gone) {
                            continue;
                        }
                        bookmarks.remove(rec);
                        gone.add(rec);
                        rec.gone = true;
                    } else {
                        if (rec == null && login && bookmarks.stream().anyMatch(b -> b.url.equals(c.url) && b.title.equals(c.title))) {
                            continue;
                        }
                        if (rec == null) {
                            rec = new Rec();
                            rec.id = c.id;
                        }
                        gone.remove(rec);
                        rec.gone = false;
                        if (c.prev != null || !bookmarks.contains(rec)) {
                            bookmarks.remove(rec);
                            Rec before = c.prev != null ? find(bookmarks, c.prev) : null;
                            boolean first = c.prev != null && Arrays.equals(c.prev, new byte[16]);
                            bookmarks.add(first ? 0 : before != null ? bookmarks.indexOf(before) + 1 : bookmarks.size(), rec);
                        }
                    }
                } else if (c.slot <= 9) {
                    rec = dials[c.slot - 1];
                    if (rec == null) {
                        rec = dials[c.slot - 1] = new Rec();
                        rec.slot = c.slot;
                    }
                    if (login && "www.".equals(c.url) && !"www.".equals(rec.url)) {
                        continue;
                    }
                    rec.gone = c.action == 'R';
                } else {
                    continue;
                }
                if (!rec.gone) {
                    rec.url = c.url;
                    rec.title = c.title;
                    rec.icon = c.icon;
                }
                rec.seq = ++seq;
                changed.add(rec);
            }
            return changed;
        }

        static Rec find(List<Rec> list, byte[] id) {
            for (Rec rec : list) {
                if (Arrays.equals(rec.id, id)) {
                    return rec;
                }
            }
            return null;
        }
    }

    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();
        return out.toByteArray();
    }

    // ------------------------------------------------------------------------------------------
    // Pages, in the client's page records

    static byte[] page(String url, String post) throws IOException {
        Page p = new Page();
        if (url.startsWith("server:gettitle?u=")) {
            String of = decode(url.substring(url.indexOf('=') + 1));
            p.title(titleOf(of));
            p.text(2, null, "The title of " + of + " is " + titleOf(of));
            p.brk();
            return p.bytes();
        }
        if (url.indexOf(':') < 0 && url.indexOf('.') > 0) {
            // an address typed without its scheme is completed, as a proxy does
            url = "http://" + url;
            p.redirect(url);
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            p.title(url);
            p.text(2, null, "This page is " + url);
            p.brk();
            return p.bytes();
        }
        if (url.endsWith("/error")) {
            p.error("No page at " + url);
            return p.bytes();
        }
        if (url.endsWith("/redirect")) {
            url = url.substring(0, url.length() - "redirect".length()) + "moved";
            p.redirect(url);
        }
        p.title(titleOf(url));
        p.icon(icon());
        p.text(5, null, titleOf(url));
        p.brk();
        p.text(2, null, "This page is " + url);
        p.brk();
        p.image(null, picture());
        p.brk();
        if (post.length() > 0) {
            p.text(3, null, "Posted:");
            p.brk();
            for (String pair : post.split("&")) {
                int eq = pair.indexOf('=');
                p.text(2, null, eq < 0 ? decode(pair) : decode(pair.substring(0, eq)) + " = " + decode(pair.substring(eq + 1)));
                p.brk();
            }
        }
        if (url.endsWith("/long")) {
            for (int i = 1; i <= 40; i++) {
                p.text(2, null, "Line " + i + " of a page longer than the screen");
                p.brk();
            }
        }
        p.text(3, null, "Links");
        p.brk();
        for (String name : new String[] {"1", "2", "3", "redirect", "error"}) {
            p.text(2, under(url, name), under(url, name));
            p.brk();
        }
        p.form(url);
        p.text(2, null, "Name ");
        p.field('f', "name", "", null, null);
        p.brk();
        p.text(2, null, "Colour ");
        p.field('s', "colour", "green", new String[] {"Red", "Green", "Blue"}, new String[] {"red", "green", "blue"});
        p.brk();
        p.field('c', "agree", "1", null, null);
        p.text(2, null, " Agree");
        p.brk();
        p.text(2, null, "File ");
        p.field('u', "file", "", null, null);
        p.brk();
        p.field('b', "send", "Send", null, null);
        return p.bytes();
    }

    static String titleOf(String url) {
        int scheme = url.indexOf("://");
        return scheme < 0 ? url : url.substring(scheme + 3);
    }

    static String under(String url, String name) {
        int query = url.indexOf('?');
        String base = query < 0 ? url : url.substring(0, query);
        return (base.endsWith("/") ? base : base + "/") + name;
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    // A 24 x 16 picture in the client's packed format: 'C', width, height, DEFLATE of ARGB4444
    static byte[] picture() {
        byte[] pixels = new byte[24 * 16 * 2];
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 24; x++) {
                pixels[(y * 24 + x) * 2] = (byte) (0xf0 | x * 15 / 23);
                pixels[(y * 24 + x) * 2 + 1] = (byte) (y << 4 | 8);
            }
        }
        byte[] packed = deflate(pixels);
        byte[] image = new byte[3 + packed.length];
        image[0] = 'C';
        image[1] = 24;
        image[2] = 16;
        System.arraycopy(packed, 0, image, 3, packed.length);
        return image;
    }

    // An 8 x 8 icon in the client's raw format: 'R', width, height, ARGB
    static byte[] icon() {
        byte[] image = new byte[3 + 8 * 8 * 4];
        image[0] = 'R';
        image[1] = 8;
        image[2] = 8;
        for (int i = 0; i < 64; i++) {
            image[3 + i * 4] = (byte) 0xff;
            image[3 + i * 4 + 3] = (byte) (i % 9 == 0 ? 0xff : 0x40);
        }
        return image;
    }

    /** A page document: an int, the size of the records, then records of tag, int length, bytes. */
    static class Page {
        private final ByteArrayOutputStream records = new ByteArrayOutputStream();
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private final DataOutputStream d = new DataOutputStream(body);

        private void end(int tag) throws IOException {
            DataOutputStream r = new DataOutputStream(records);
            r.write(tag);
            r.writeInt(body.size());
            body.writeTo(r);
            body.reset();
        }

        void title(String text) throws IOException {
            d.writeUTF(text);
            end('T');
        }

        void redirect(String url) throws IOException {
            d.writeUTF(url);
            end('U');
        }

        void error(String text) throws IOException {
            d.writeUTF(text);
            end('E');
        }

        void icon(byte[] image) throws IOException {
            d.write(image);
            end('D');
        }

        void text(int font, String href, String text) throws IOException {
            d.write(font);
            d.writeInt(-1);
            d.writeUTF(href == null ? "" : href);
            d.writeUTF(text);
            end('t');
        }

        void brk() throws IOException {
            end('n');
        }

        void image(String href, byte[] image) throws IOException {
            d.writeUTF(href == null ? "" : href);
            d.write(image);
            end('i');
        }

        void account(String user, String key) throws IOException {
            d.writeUTF(user);
            d.writeUTF(key);
            end('A');
        }

        void form(String action) throws IOException {
            d.writeUTF(action);
            end('F');
        }

        void field(char kind, String name, String value, String[] labels, String[] values) throws IOException {
            d.writeUTF(name);
            d.writeUTF(value);
            d.write(labels == null ? 0 : labels.length);
            for (int i = 0; labels != null && i < labels.length; i++) {
                d.writeUTF(labels[i]);
                d.writeUTF(values[i]);
            }
            end(kind);
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.writeInt(records.size());
            records.writeTo(out);
            return out.toByteArray();
        }
    }
}
