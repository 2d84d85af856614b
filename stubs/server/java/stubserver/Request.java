/*
 * Part of the local stand-in for the SDK's servers (stubs/server): what a route sees of a request.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A request: method, raw path, the route's path groups (decoded), query parameters, headers and body. */
final class Request {
	private final HttpExchange exchange;
	private final String path;
	private final List<String> groups;
	private final byte[] body;
	private final Map<String, String> query;

	Request(HttpExchange aExchange, String aPath, List<String> aGroups, byte[] aBody) {
		exchange = aExchange;
		path = aPath;
		groups = aGroups;
		body = aBody;
		query = parseQuery(aExchange.getRequestURI().getRawQuery());
	}

	/** @return "GET" or "POST" */
	String getMethod() {
		return exchange.getRequestMethod();
	}

	/** @return the raw path, without the query */
	String getPath() {
		return path;
	}

	/** @return the route's path group aIndex (1-based, as in {@link java.util.regex.Matcher#group(int)}), decoded */
	String group(int aIndex) {
		return groups.get(aIndex - 1);
	}

	/** @return the first value of a request header, or null */
	String header(String aName) {
		return exchange.getRequestHeaders().getFirst(aName);
	}

	/** @return the decoded value of a query parameter, or null */
	String query(String aName) {
		return query.get(aName);
	}

	/** @return the request body, empty for none */
	byte[] getBody() {
		return body;
	}

	static String decode(String aRaw) {
		if (aRaw == null) {
			return null;
		}
		try {
			return URLDecoder.decode(aRaw, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			// not %-encoded text (e.g. a raw '%'): taken as it is
			return aRaw;
		}
	}

	private static Map<String, String> parseQuery(String aRawQuery) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (aRawQuery == null || aRawQuery.isEmpty()) {
			return result;
		}
		for (String pair : aRawQuery.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (!result.containsKey(name)) {
				result.put(name, value);
			}
		}
		return result;
	}
}
