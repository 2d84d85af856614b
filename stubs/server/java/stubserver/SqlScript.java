/*
 * Part of the local stand-in for the SDK's servers (stubs/server): builds an SQLite database from an SQL text
 * source of the sample site (android.database.sqlite, so it runs inside Robolectric's sandbox).
 */
package stubserver;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** An SQL script: statements separated by ';', with '--' and block comments and quoted text. */
final class SqlScript {
	private SqlScript() {
	}

	/** Runs every statement of aSource, in one transaction, into a new database aTarget. */
	static void compile(File aSource, File aTarget) throws IOException {
		List<String> statements = split(FileTree.readText(aSource));
		FileTree.mkdirs(aTarget.getParentFile());
		if (aTarget.exists() && !aTarget.delete()) {
			throw new IOException("Cannot replace " + aTarget);
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(aTarget, null);
		try {
			db.beginTransaction();
			try {
				for (String statement : statements) {
					try {
						db.execSQL(statement);
					} catch (RuntimeException e) {
						throw new IOException("SQL failed: " + statement + ": " + e.getMessage(), e);
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			db.close();
		}
		// only the database file is shipped
		for (String suffix : new String[] { "-journal", "-wal", "-shm" }) {
			File side = new File(aTarget.getPath() + suffix);
			if (side.exists() && !side.delete()) {
				throw new IOException("Cannot delete " + side);
			}
		}
	}

	/** @return the statements of aScript, trimmed, without comments, empty ones dropped */
	static List<String> split(String aScript) {
		List<String> result = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		int n = aScript.length();
		int i = 0;
		while (i < n) {
			char c = aScript.charAt(i);
			if (c == '-' && i + 1 < n && aScript.charAt(i + 1) == '-') {
				while (i < n && aScript.charAt(i) != '\n') {
					i++;
				}
			} else if (c == '/' && i + 1 < n && aScript.charAt(i + 1) == '*') {
				int end = aScript.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 2;
				current.append(' ');
			} else if (c == '\'' || c == '"') {
				// quoted text; a doubled quote is an escaped quote
				int start = i++;
				while (i < n) {
					if (aScript.charAt(i) == c) {
						if (i + 1 < n && aScript.charAt(i + 1) == c) {
							i += 2;
							continue;
						}
						break;
					}
					i++;
				}
				i = Math.min(i + 1, n);
				current.append(aScript, start, i);
			} else if (c == ';') {
				add(result, current);
				i++;
			} else {
				current.append(c);
				i++;
			}
		}
		add(result, current);
		return result;
	}

	private static void add(List<String> aOut, StringBuilder aStatement) {
		String s = aStatement.toString().trim();
		if (!s.isEmpty()) {
			aOut.add(s);
		}
		aStatement.setLength(0);
	}
}
