/*
 * Collects an Enumeration's elements into a String array, each element's string form preceded by
 * prefix. A Vector gathers them first because the count is unknown until the enumeration ends.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * The elements as strings, each with prefix in front.
     */
    public static String[] toStringArray(Enumeration elements, String prefix) {
        Vector names = new Vector();
        while (elements.hasMoreElements()) {
            names.addElement(prefix + elements.nextElement());
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }
}
