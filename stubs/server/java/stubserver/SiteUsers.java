/*
 * Part of the local stand-in for the SDK's servers (stubs/server): the sample site's users, read from
 * site/users/users.csv for the sign-in and meet-me routes.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The users of a site: {@code users/users.csv}, {@code login;password;name;role;color}, '#' lines are comments. */
final class SiteUsers {

	/** One user as the file gives it. */
	static final class User {
		final String login;
		final String password;
		final String name;
		final int role;
		final String color;

		User(String aLogin, String aPassword, String aName, int aRole, String aColor) {
			login = aLogin;
			password = aPassword;
			name = aName;
			role = aRole;
			color = aColor;
		}
	}

	private SiteUsers() {
	}

	/** @return the users of aSite by login, in file order */
	static Map<String, User> read(SampleSite aSite) throws IOException {
		Map<String, User> users = new LinkedHashMap<String, User>();
		for (String line : FileTree.readText(new File(aSite.getSourceDir(), "users/users.csv")).split("\r?\n")) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split(";", -1);
			users.put(f[0], new User(f[0], f[1], f[2], Integer.parseInt(f[3].trim()), f[4].trim()));
		}
		return users;
	}
}
