import org.junit.Test;

public class ScratchViewsTest {
    @Test
    public void run() throws Exception {
        Thread t = new Thread(() -> { try { Phone.start("Browser.jad", "memory"); } catch (Throwable e) { e.printStackTrace(); } });
        t.start();
        t.join(20000);
        System.out.println("appState=" + Browser.appState);
        for (Thread th : Thread.getAllStackTraces().keySet()) {
            StackTraceElement[] st = th.getStackTrace();
            boolean app = false;
            for (StackTraceElement e : st) if (e.getClassName().startsWith("Browser") || e.getClassName().startsWith("ProxyClient")) app = true;
            if (app) { System.out.println("== " + th.getName()); for (int i = 0; i < Math.min(15, st.length); i++) System.out.println("   " + st[i]); }
        }
        if (BrowserCanvas.tabStacks != null) System.out.println("stack=" + BrowserCanvas.tabStacks[BrowserCanvas.currentTab]);
    }
}
