/*
 * Holds an image array, shade values and a colour, with no behaviour.
 */
import javax.microedition.lcdui.Image;

public final class ImageBank {

    public ImageBank(ProxyClient client) {
        this();
    }

    private ImageBank() {
    }

    public Image images[];
    public int shades[];
    public int color;

}
