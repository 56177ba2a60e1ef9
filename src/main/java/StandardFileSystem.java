/*
 * Implements ConnectionHandler on javax.microedition.io.file. Connections are opened through
 * Connector and cast to FileConnection for listing, existence tests, creation, deletion, streams
 * and size. readBytes and writeBytes combine these calls into a whole-file read and a replacing
 * write, returning null or false on any failure. rootNames alone depends on
 * ProxyClient.handsetFamily and ProxyClient.paused, and gives fixed roots, a length-filtered list
 * or every registered root.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class StandardFileSystem implements ConnectionHandler {

	public StandardFileSystem() {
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

	/**
	 * handsetFamily 2 returns four fixed roots. handsetFamily 0 without paused keeps only roots
	 * shorter than 6 characters, so "C:/" stays and "Memory card/" is dropped.
	 */
	public final String[] rootNames() {
		String result[];
		if(ProxyClient.handsetFamily == 2) {
			// Family 2 never consults FileSystemRegistry.
			result = new String[4];
			result[0] = "0:/";
			result[1] = "1:/";
			result[2] = "2:/";
			result[3] = "4:/";
		} else {
			Vector roots = new Vector();
			Enumeration en = FileSystemRegistry.listRoots();
			while(en.hasMoreElements()) 
				roots.addElement(en.nextElement());
			result = new String[roots.size()];
			if(ProxyClient.handsetFamily == 0 && !ProxyClient.paused) {
				// Kept roots are packed from the front, leaving null slots at the end until the
				// trim below.
				int index = 0;
				for(int i = 0; i < roots.size(); i++) {
					String root = (String)roots.elementAt(i);
					// Null roots are skipped as well as long ones.
					if(root != null && root.length() < 6)
						result[index++] = root;
				}
				// The array is trimmed only when a root was dropped; for example, five roots with
				// two dropped give a three-element copy.
				if(index < roots.size()) {
					String compact[] = new String[index];
					System.arraycopy(result, 0, compact, 0, index);
					result = compact;
				}
			} else {
				// Every other case returns all roots in registry order.
				roots.copyInto(result);
			}
		}
		return result;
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
	 * Returns true on success; failure shows only as an IOException.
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
			long len = getSize(conn);
			is = openDataInput(conn);
			// Sized from fileSize cast to int. The result is null when one read returns a count
			// other than that size or when anything throws, and only the stream is closed.
			contents = new byte[(int)len];
			if(len != is.read(contents))
				contents = null;
			is.close();
		} catch(Throwable t) {
			ProxyClient.closeQuietly(is);
			contents = null;
		}
		return contents;
	}

	public final boolean writeBytes(Connection conn, byte[] data) {
		// Writes the whole array; a null array throws here, before the try.
		return writeBytes(conn, data, 0, data.length);
	}

	public final boolean writeBytes(Connection conn, byte data[], int start, int len) {
		boolean success = false;
		OutputStream os = null;
		try {
			// The old file is deleted before create so the new contents replace it entirely, with
			// no leftover bytes.
			if(exists(conn))
				delete(conn);
			create(conn);
			os = openOutput(conn);
			os.write(data, start, len);
			os.flush();
			os.close();
			success = true;
		} catch(Throwable t) {
			// Any failure closes the stream quietly and returns false; the connection stays open
			// for the caller.
			ProxyClient.closeQuietly(os);
			success = false;
		}
		return success;
	}
}
