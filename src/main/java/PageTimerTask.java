import java.util.TimerTask;

public final class PageTimerTask extends TimerTask
{

    public final void run() {
        BrowserCanvas.triggerTouchHold(owner, ticks);
    }

    private final BrowserCanvas owner;
    public int ticks;

    public PageTimerTask(BrowserCanvas canvas) {
        owner = canvas;
        // Snapshot of the touch sequence at creation; run passes this value, not the current one.
        ticks = BrowserCanvas.getTouchSeq(owner);
    }
}
