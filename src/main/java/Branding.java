/**
 * The client's vendor and product names, read from resource 64 at start. They go into the name
 * and user agent the canvas shows and into the identification the requests send.
 */
public class Branding {
    public static String vendor;
    public static String product;
}
