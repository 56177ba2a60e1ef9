/*
 * Timer task that, when run, reports a touch hold to its canvas along with the touch sequence
 * number captured at construction.
 */
import java.util.TimerTask;

public final class PageTimerTask extends TimerTask
{

    public final void run() {
        BrowserCanvas.triggerTouchHold(owner, touchSeq);
    }

    private final BrowserCanvas owner;
    public int touchSeq;

    public PageTimerTask(BrowserCanvas canvas) {
        owner = canvas;
        touchSeq = BrowserCanvas.getTouchSeq(owner);
    }
}
