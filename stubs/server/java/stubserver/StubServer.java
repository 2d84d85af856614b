/*
 * Part of the local stand-in for the SDK's servers (stubs/server): one small HTTP server on 127.0.0.1 that
 * answers the SDK's calls from the sample site in stubs/server/site. Not part of the SDK; used by tests and by
 * the example, in-process, inside Robolectric's sandbox (the site's SQLite files are built with android.*).
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stand-in server. {@link #start(File)} builds the sample site's packages into a work directory, binds
 * 127.0.0.1 on a free port and serves:
 * <ul>
 * <li>{@code B/rest/api/{S}/{V}/init/pck/{L}} (GET, POST): the site's InitResponse ({@link InitRoutes});</li>
 * <li>{@code B/pkg/{S}/{L}/<type>.zip}: the package zips ({@link PackageRoutes});</li>
 * <li>{@code B/maps/{L}/low/{m}/map{m}_{z}_{x}_{y}.3cm}: the tiles ({@link TileRoutes}).</li>
 * </ul>
 * where B = {@link #getBaseUrl()}. Success is always 200 with a Content-Length; failures are 4xx with an
 * {@code ErrorProtos.ErrorMessage{code, title}} body ({@link Response#error}).
 * <p>
 * Further services add a {@link Router.RouteSet} of their own to {@link #routeSets()}.
 */
public final class StubServer {

	/** Id of the sample site. */
	public static final int SITE_ID = SampleSite.SITE_ID;
	/** API key of the sample site: the value of the {@code APIKey} header every init request must carry. */
	public static final String API_KEY = SampleSite.API_KEY;
	/** Languages of the sample site (the first is its default). */
	public static final String[] LANGUAGES = SampleSite.LANGUAGES.clone();
	/** Default language of the sample site: the init answer's code for a language the site lacks. */
	public static final String DEFAULT_LANGUAGE = SampleSite.DEFAULT_LANGUAGE;

	/** The sample site sources, relative to the project directory (the working directory of tests). */
	public static final String DEFAULT_SITE_DIR = "stubs/server/site";

	private final HttpServer httpServer;
	private final ExecutorService executor;
	private final Map<Integer, SampleSite> sites;
	private final String baseUrl;

	private StubServer(Map<Integer, SampleSite> aSites) throws IOException {
		sites = aSites;
		Router router = new Router();
		for (Router.RouteSet set : routeSets()) {
			set.register(router, this);
		}
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		httpServer.createContext("/", router);
		executor = Executors.newCachedThreadPool(new DaemonThreads());
		httpServer.setExecutor(executor);
		httpServer.start();
		baseUrl = "http://127.0.0.1:" + httpServer.getAddress().getPort();
	}

	/** The route sets served, in match order. Later services (location push, meet me, sign-in, analytics) go here. */
	private static Router.RouteSet[] routeSets() {
		MeetMeRoutes meetMe = new MeetMeRoutes();
		return new Router.RouteSet[] {
				new InitRoutes(),
				new PackageRoutes(),
				new TileRoutes(),
				meetMe,
				new PushRoutes(meetMe),
				new AuthRoutes(),
				new AnalyticsRoutes(),
		};
	}

	/**
	 * Builds the sample site from {@link #DEFAULT_SITE_DIR} into aWorkDir and starts the server.
	 * @param aWorkDir a directory for the built packages (created if needed; its "site" subdirectory is replaced)
	 * @return the running server
	 * @throws IOException when the site cannot be built or the port cannot be bound
	 */
	public static StubServer start(File aWorkDir) throws IOException {
		return start(new File(DEFAULT_SITE_DIR), aWorkDir);
	}

	/**
	 * Builds the sample site from aSiteDir into aWorkDir and starts the server.
	 * @param aSiteDir the site sources (one directory per package, each with a {@code version} file)
	 * @param aWorkDir a directory for the built packages
	 * @return the running server
	 * @throws IOException when the site cannot be built or the port cannot be bound
	 */
	public static StubServer start(File aSiteDir, File aWorkDir) throws IOException {
		SampleSite site = SampleSite.build(aSiteDir, new File(aWorkDir, "site"));
		Map<Integer, SampleSite> sites = new LinkedHashMap<Integer, SampleSite>();
		sites.put(site.getId(), site);
		return new StubServer(Collections.unmodifiableMap(sites));
	}

	/** @return {@code http://127.0.0.1:PORT}, without a trailing slash: the SDK's initUrl */
	public String getBaseUrl() {
		return baseUrl;
	}

	/** @return the sample site (its packages, maps and tile rectangles) */
	public SampleSite getSite() {
		return sites.get(SITE_ID);
	}

	/** @return the site of that id, or null */
	public SampleSite getSite(int aSiteId) {
		return sites.get(aSiteId);
	}

	/** @return every site served, by id */
	public Map<Integer, SampleSite> getSites() {
		return sites;
	}

	/** Stops the server at once and releases its port and threads. */
	public void stop() {
		httpServer.stop(0);
		executor.shutdownNow();
	}

	private static final class DaemonThreads implements ThreadFactory {
		private final AtomicInteger count = new AtomicInteger();

		@Override
		public Thread newThread(Runnable aRunnable) {
			Thread t = new Thread(aRunnable, "stubserver-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	}
}
