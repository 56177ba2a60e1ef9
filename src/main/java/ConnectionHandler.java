/*
 * Abstraction over a file-system-style connection API. Callers open a Connection for a target,
 * pass it back to query, list, create, delete, size, read or write it, and finally release it
 * through closeConnection. Roots can be listed as an Enumeration or as an array of names.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

public interface ConnectionHandler {

    Connection openConnection(String target) throws IOException;

    Connection openConnectionMode(String target, int mode) throws IOException;

    Enumeration listRoots();

    String[] rootNames();

    Enumeration listEntries(Connection connection) throws IOException;

    /**
     * With directoriesOnly, only directory entries are wanted among those matching filter.
     */
    Enumeration listEntriesFiltered(Connection connection, String filter, boolean directoriesOnly) throws IOException;

    boolean exists(Connection connection);

    boolean create(Connection connection) throws IOException;

    boolean delete(Connection connection) throws IOException;

    boolean mkdir(Connection connection) throws IOException;

    OutputStream openOutput(Connection connection) throws IOException;

    DataOutputStream openDataOutput(Connection connection) throws IOException;

    DataInputStream openDataInput(Connection connection) throws IOException;

    long getSize(Connection connection) throws IOException;

    void closeConnection(Connection connection) throws IOException;

    /**
     * readBytes and writeBytes declare no IOException, unlike the stream openers.
     */
    byte[] readBytes(Connection connection);

    boolean writeBytes(Connection connection, byte[] buffer);
}
