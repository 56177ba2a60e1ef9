/**
 * A menu open over the canvas: the entry selected in it, and a request to close it.
 */
public final class Menu {
    public int selectedIndex = -1;
    public boolean closeRequested;
}
