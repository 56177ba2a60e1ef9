import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.microemu.app.Headless;

/**
 * Runs the Browser MIDlet in MicroEmulator without a window, in this JVM and on the system class
 * loader, so a test reads and calls the app's statics directly (Browser.canvas, ...). File
 * record stores go to a temporary folder shared by every start in this JVM.
 */
public final class Phone {

    public static final long TIMEOUT = 30000;

    private Phone() {
    }

    /** Starts the MIDlet on a JAD with "memory" or "file" record stores; returns when run() is done. */
    public static void start(String jad, String rms) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (System.getProperty("phone.home") == null) {
            String home = Files.createTempDirectory("phone").toString();
            System.setProperty("phone.home", home);
            System.setProperty("user.home", home);
        }
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "--propertiesjad", jad, "Browser"});
        awaitStarted();
    }

    /**
     * Starts the MIDlet again as a new VM would, with its classes loaded afresh (so fresh statics),
     * on the file record stores of the earlier starts. Read its statics with get.
     */
    public static ClassLoader restart(String jad) throws Exception {
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[path.length];
        for (int i = 0; i < path.length; i++)
            urls[i] = new File(path[i]).toURI().toURL();
        ClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
        loader.loadClass("Phone").getMethod("start", String.class, String.class).invoke(null, jad, "file");
        return loader;
    }

    /** A static field of a class as the given class loader has it. */
    public static Object get(ClassLoader loader, String className, String field) throws Exception {
        Field f = loader.loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A copy of Browser.jad with the server URLs pointed at other local ports. */
    public static String jad(int socketPort, int httpPort) throws Exception {
        String text = new String(Files.readAllBytes(new File("Browser.jad").toPath()), StandardCharsets.UTF_8)
                .replaceAll("socket://127.0.0.1:\\d+", "socket://127.0.0.1:" + socketPort)
                .replaceAll("http://127.0.0.1:\\d+/", "http://127.0.0.1:" + httpPort + "/");
        File file = File.createTempFile("browser", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static void awaitStarted() throws Exception {
        Field done = BrowserCanvas.class.getDeclaredField("initialized");
        done.setAccessible(true);
        long end = System.currentTimeMillis() + TIMEOUT;
        while (Browser.canvas == null || !done.getBoolean(Browser.canvas)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("start-up did not finish");
            Thread.sleep(20);
        }
        settle();
    }

    /** Presses and releases a key through the canvas's key methods on the event thread, then settles. */
    public static void press(final int key) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                Browser.canvas.keyPressed(key);
                Browser.canvas.keyReleased(key);
            }
        });
        settle();
    }

    /** Waits until the events are handled and the shown view and its document stay the same. */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        Object last = null;
        while (System.currentTimeMillis() < end) {
            onEventThread(null);
            Browser.canvas.serviceRepaints();
            Thread.sleep(100);
            ProxyClient view = BrowserCanvas.topPage();
            Object now = view + "/" + view.currentItem;
            if (now.equals(last))
                return;
            last = now;
        }
    }

    /** Runs a task on the display's event thread and waits for it. */
    public static void onEventThread(Runnable task) throws Exception {
        final Runnable job = task;
        final Object[] done = new Object[1];
        Browser.display.callSerially(new Runnable() {
            public void run() {
                try {
                    if (job != null)
                        job.run();
                } finally {
                    synchronized (done) {
                        done[0] = Boolean.TRUE;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + TIMEOUT;
            while (done[0] == null && System.currentTimeMillis() < end)
                done.wait(100);
        }
    }

    /** Starts the stand-in proxy on free ports, then the MIDlet on memory stores pointed at it. */
    public static ProxyServer startWithServer() throws Exception {
        ProxyServer server = new ProxyServer();
        server.start(0, 0);
        start(jad(server.socketPort(), server.httpPort()), "memory");
        return server;
    }

    /** Ends the MIDlet, then the stand-in. */
    public static void stop(ProxyServer server) throws Exception {
        stop();
        server.stop();
    }

    /** Ends the MIDlet without its exit path (nothing is saved). */
    public static void stop() throws Exception {
        Browser.instance.destroyApp(true);
        Browser.instance.notifyDestroyed();
    }
}
