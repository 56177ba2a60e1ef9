import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

/**
 * Every method works on the generic Connection, so implementations choose the concrete connection
 * type and how it is opened.
 */
public interface ConnectionHandler {

    Connection openConnection(String s);

    /**
     * Same as openConnection, with an added int mode.
     */
    Connection openConnectionMode(String s, int i);

    Enumeration listConnections();

    String[] connectionNames();

    Enumeration listEntries(Connection connection);

    Enumeration listEntriesFiltered(Connection connection, String s, boolean flag);

    boolean isOpen(Connection connection);

    boolean isClosed(Connection connection);

    boolean isReady(Connection connection);

    boolean isValid(Connection connection);

    OutputStream openOutput(Connection connection);

    DataOutputStream openDataOutput(Connection connection);

    DataInputStream openDataInput(Connection connection);

    long getSize(Connection connection);

    void closeConnection(Connection connection);

    byte[] readBytes(Connection connection);

    boolean writeBytes(Connection connection, byte[] buffer);
}
