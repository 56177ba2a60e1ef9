/*
 * Implements ConnectionHandler on the com.siemens.mp.io.file API. Connections are opened through
 * Connector, and every file operation casts the connection to that API's FileConnection, so
 * callers must pass connections this handler opened. readBytes and writeBytes build whole-file
 * reads and replacing writes from the other methods, and report failure as null or false instead
 * of throwing.
 */
import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class SiemensFileSystem implements ConnectionHandler {

	public SiemensFileSystem() {
	}

	public final Connection openConnection(String target) throws IOException {
		return Connector.open(target);
	}

	public final Connection openConnectionMode(String target, int mode) throws IOException {
		return Connector.open(target, mode);
	}

	public final Enumeration listRoots() {
		return FileSystemRegistry.listRoots();
	}

	public final String[] rootNames() {
		// Roots are returned as a string array, with no filtering.
		return ArrayUtil.toStringArray(FileSystemRegistry.listRoots(), "");
	}

	public final Enumeration listEntries(Connection conn) throws IOException {
		return ((FileConnection)conn).list();
	}

	public final Enumeration listEntriesFiltered(Connection conn, String filter, boolean directoriesOnly) throws IOException {
		return ((FileConnection)conn).list(filter, directoriesOnly);
	}

	public final boolean exists(Connection conn) {
		return ((FileConnection)conn).exists();
	}

	/**
	 * Returns true whenever the call does not throw; failure shows only as an IOException.
	 */
	public final boolean create(Connection conn) throws IOException {
		((FileConnection)conn).create();
		return true;
	}

	public final boolean delete(Connection conn) throws IOException {
		((FileConnection)conn).delete();
		return true;
	}

	public final boolean mkdir(Connection conn) throws IOException {
		((FileConnection)conn).mkdir();
		return true;
	}

	public final OutputStream openOutput(Connection conn) throws IOException {
		return ((FileConnection)conn).openOutputStream();
	}

	public final DataOutputStream openDataOutput(Connection conn) throws IOException {
		return ((FileConnection)conn).openDataOutputStream();
	}

	public final DataInputStream openDataInput(Connection conn) throws IOException {
		return ((FileConnection)conn).openDataInputStream();
	}

	public final long getSize(Connection conn) throws IOException {
		return ((FileConnection)conn).fileSize();
	}

	public final void closeConnection(Connection conn) throws IOException {
		conn.close();
	}

	public final byte[] readBytes(Connection conn) {
		byte[] contents;
		DataInputStream is = null;
		try {
			// The array is sized from fileSize cast to int. The result is null when one read
			// returns a different count or anything throws. Only the stream is closed; the
			// connection stays open.
			long len = getSize(conn);
			is = openDataInput(conn);
			contents = new byte[(int)len];
			if(len != is.read(contents))
				contents = null;
			is.close();
		}
		catch(Throwable t) {
			ProxyClient.closeQuietly(is);
			contents = null;
		}
		return contents;
	}

	public final boolean writeBytes(Connection conn, byte[] data) {
		// Writes the whole array; a null array throws here, before any file work.
		return writeBytes(conn, data, 0, data.length);
	}

	public final boolean writeBytes(Connection conn, byte data[], int start, int len) {
		boolean success = false;
		OutputStream os = null;
		try {
			// The existing file is deleted first, so create starts from no file and no old bytes
			// remain past the new length.
			if(exists(conn))
				delete(conn);
			create(conn);
			os = openOutput(conn);
			os.write(data, start, len);
			os.flush();
			os.close();
			success = true;
		}
		catch(Throwable t) {
			// Any failure closes the stream quietly and returns false; the connection is left for
			// the caller to close.
			ProxyClient.closeQuietly(os);
			success = false;
		}
		return success;
	}
}
