/*
 * Part of the local stand-in for the SDK's servers (stubs/server): small file helpers for building packages.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** File helpers: sorted recursive listing, deletion, relative paths, directory creation. */
final class FileTree {
	private FileTree() {
	}

	/** @return every regular file under aDir, sorted by relative path ("/"-separated) */
	static List<String> listFiles(File aDir) {
		List<String> result = new ArrayList<String>();
		collect(aDir, "", result);
		return result;
	}

	private static void collect(File aDir, String aPrefix, List<String> aOut) {
		File[] children = aDir.listFiles();
		if (children == null) {
			return;
		}
		Arrays.sort(children);
		for (File child : children) {
			String rel = aPrefix + child.getName();
			if (child.isDirectory()) {
				collect(child, rel + "/", aOut);
			} else if (child.isFile()) {
				aOut.add(rel);
			}
		}
	}

	static void deleteRecursive(File aFile) throws IOException {
		if (aFile.isDirectory()) {
			File[] children = aFile.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursive(child);
				}
			}
		}
		if (aFile.exists() && !aFile.delete()) {
			throw new IOException("Cannot delete " + aFile);
		}
	}

	static void mkdirs(File aDir) throws IOException {
		if (!aDir.isDirectory() && !aDir.mkdirs()) {
			throw new IOException("Cannot create " + aDir);
		}
	}

	static void write(File aFile, byte[] aBytes) throws IOException {
		mkdirs(aFile.getParentFile());
		Files.write(aFile.toPath(), aBytes);
	}

	static String readText(File aFile) throws IOException {
		return new String(Files.readAllBytes(aFile.toPath()), "UTF-8");
	}

	/** @return aName without its last extension ("zones.pbtxt" → "zones") */
	static String baseName(String aName) {
		int dot = aName.lastIndexOf('.');
		int slash = aName.lastIndexOf('/');
		return dot > slash ? aName.substring(0, dot) : aName;
	}
}
