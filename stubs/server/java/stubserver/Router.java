/*
 * Part of the local stand-in for the SDK's servers (stubs/server): the route table and the HTTP plumbing
 * shared by every route (reading requests, writing answers with a Content-Length, never chunked).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches a request's path against regular expressions, in registration order, and writes the answer of the
 * first route that matches. Every route accepts GET and POST (the SDK sends both forms to several paths).
 */
final class Router implements HttpHandler {

	/** A group of routes belonging to one service; registered once when the server starts. */
	interface RouteSet {
		void register(Router aRouter, StubServer aServer);
	}

	/** One route's work: compute the answer from the request (and the server's state). */
	interface Handler {
		Response handle(Request aRequest) throws IOException;
	}

	private static final class Route {
		final Pattern pattern;
		final Handler handler;

		Route(Pattern aPattern, Handler aHandler) {
			pattern = aPattern;
			handler = aHandler;
		}
	}

	private final List<Route> routes = new CopyOnWriteArrayList<Route>();

	/**
	 * Adds a route.
	 * @param aPathRegex a regular expression for the whole raw path (no query); its groups are the request's
	 * {@link Request#group(int)} values, URL-decoded
	 * @param aHandler the work
	 */
	void add(String aPathRegex, Handler aHandler) {
		routes.add(new Route(Pattern.compile(aPathRegex), aHandler));
	}

	@Override
	public void handle(HttpExchange aExchange) throws IOException {
		Response response;
		try {
			byte[] body = readAll(aExchange.getRequestBody());
			String method = aExchange.getRequestMethod();
			String path = aExchange.getRequestURI().getRawPath();
			if (!"GET".equals(method) && !"POST".equals(method)) {
				response = Response.error(405, Response.ERR_METHOD, "Method not allowed: " + method);
			} else {
				response = dispatch(new RequestParts(aExchange, path, body));
			}
		} catch (Exception e) {
			response = Response.error(400, Response.ERR_BAD_REQUEST, "Bad request: " + e);
		}
		write(aExchange, response);
	}

	private Response dispatch(RequestParts aParts) throws IOException {
		for (Route route : routes) {
			Matcher m = route.pattern.matcher(aParts.path);
			if (m.matches()) {
				List<String> groups = new ArrayList<String>(m.groupCount());
				for (int i = 1; i <= m.groupCount(); i++) {
					groups.add(Request.decode(m.group(i)));
				}
				return route.handler.handle(new Request(aParts.exchange, aParts.path, groups, aParts.body));
			}
		}
		return Response.error(404, Response.ERR_NOT_FOUND, "No such resource: " + aParts.path);
	}

	/** Writes status, Content-Type and Content-Length (0 for an empty body: never chunked), then the body. */
	private static void write(HttpExchange aExchange, Response aResponse) throws IOException {
		byte[] bytes = aResponse.getBody();
		aExchange.getResponseHeaders().set("Content-Type", aResponse.getContentType());
		// In com.sun.net.httpserver a length of 0 means chunked; -1 means "no body", sent as Content-Length: 0.
		aExchange.sendResponseHeaders(aResponse.getStatus(), bytes.length > 0 ? bytes.length : -1);
		if (bytes.length > 0) {
			OutputStream os = aExchange.getResponseBody();
			os.write(bytes);
			os.close();
		}
		aExchange.close();
	}

	static byte[] readAll(InputStream aIn) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = aIn.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		aIn.close();
		return out.toByteArray();
	}

	private static final class RequestParts {
		final HttpExchange exchange;
		final String path;
		final byte[] body;

		RequestParts(HttpExchange aExchange, String aPath, byte[] aBody) {
			exchange = aExchange;
			path = aPath;
			body = aBody;
		}
	}
}
