import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test class's phone and stand-in: started before its tests, stopped after them. */
public abstract class PhoneWithServer {

    static ProxyServer server;

    @BeforeClass
    public static void startPhoneAndServer() throws Exception {
        server = Phone.startWithServer();
    }

    @AfterClass
    public static void stopPhoneAndServer() throws Exception {
        Phone.stop(server);
    }
}
