/*
 * Part of the local stand-in for the SDK's servers (stubs/server): the init route (site info and package list).
 */
package stubserver;

import com.ralnono.lbs.proto.dispatch.msg.init.InitProtos;
import com.ralnono.lbs.proto.dispatch.msg.init.PackageProtos;
import com.ralnono.lbs.proto.dispatch.msg.init.SiteProtos;

/**
 * {@code B/rest/api/{S}/{V}/init/pck/{L}}, GET or POST: unknown site → 404 {@link Response#ERR_UNKNOWN_SITE};
 * {@code APIKey} header other than the site's key → 401 {@link Response#ERR_API_KEY}; else an
 * {@code InitResponse{site_info}}:
 * code = L when the site has it, else the site's default language; description = B/lbs; title = B/maps/;
 * url = B/analytics; name = B/content/; one PackageInfo per package {type, version, compressed_size = zip
 * length, size = unpacked size, checksum = MD5 hex of the zip, url = B/pkg/S/code/<type>.zip}.
 */
final class InitRoutes implements Router.RouteSet {

	/** Path of the LBS service (location push, meet me) under B: SiteInfo.description. */
	static final String LBS_PATH = "/lbs";
	/** Path of the tiles under B: SiteInfo.title (the SDK appends the language and "/"). */
	static final String MAPS_PATH = "/maps/";
	/** Path of the analytics upload under B: SiteInfo.url. */
	static final String ANALYTICS_PATH = "/analytics";
	/** Path of the content under B: SiteInfo.name. */
	static final String CONTENT_PATH = "/content/";

	@Override
	public void register(Router aRouter, final StubServer aServer) {
		aRouter.add("/rest/api/([^/]+)/([^/]+)/init/pck/([^/]+)", new Router.Handler() {
			@Override
			public Response handle(Request aRequest) {
				return init(aServer, aRequest);
			}
		});
	}

	private static Response init(StubServer aServer, Request aRequest) {
		SampleSite site = findSite(aServer, aRequest.group(1));
		if (site == null) {
			return Response.error(404, Response.ERR_UNKNOWN_SITE, "Unknown site " + aRequest.group(1));
		}
		if (!site.getApiKey().equals(aRequest.header("APIKey"))) {
			return Response.error(401, Response.ERR_API_KEY, "Invalid API key for site " + site.getId());
		}
		String lang = site.findLanguage(aRequest.group(3));
		if (lang == null) {
			lang = site.getDefaultLanguage();
		}
		String base = aServer.getBaseUrl();
		SiteProtos.SiteInfo.Builder info = SiteProtos.SiteInfo.newBuilder()
				.setCode(lang)
				.setDescription(base + LBS_PATH)
				.setTitle(base + MAPS_PATH)
				.setUrl(base + ANALYTICS_PATH)
				.setName(base + CONTENT_PATH);
		for (SitePackage pkg : site.getPackages()) {
			info.addPackages(PackageProtos.PackageInfo.newBuilder()
					.setType(pkg.getType())
					.setVersion(pkg.getVersion())
					.setCompressedSize(pkg.getCompressedSize())
					.setSize(pkg.getSize())
					.setChecksum(pkg.getChecksum())
					.setUrl(PackageRoutes.url(base, site.getId(), lang, pkg)));
		}
		return Response.ok(InitProtos.InitResponse.newBuilder().setSiteInfo(info).build());
	}

	/** @return the site whose id is aId, or null (also for an id that is not a number) */
	static SampleSite findSite(StubServer aServer, String aId) {
		try {
			return aServer.getSite(Integer.parseInt(aId));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
