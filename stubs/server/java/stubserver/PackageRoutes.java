/*
 * Part of the local stand-in for the SDK's servers (stubs/server): the package download route.
 */
package stubserver;

/**
 * {@code B/pkg/{S}/{L}/<type>.zip}, GET or POST: the zip built from the site's sources for that package type
 * (case-insensitive). Unknown site → 404 {@link Response#ERR_UNKNOWN_SITE}; a language the site lacks or an
 * unknown type → 404 {@link Response#ERR_NOT_FOUND}.
 */
final class PackageRoutes implements Router.RouteSet {
	static final String PATH = "/pkg/";

	@Override
	public void register(Router aRouter, final StubServer aServer) {
		aRouter.add("/pkg/([^/]+)/([^/]+)/([^/]+)\\.zip", new Router.Handler() {
			@Override
			public Response handle(Request aRequest) {
				return download(aServer, aRequest);
			}
		});
	}

	private static Response download(StubServer aServer, Request aRequest) {
		SampleSite site = InitRoutes.findSite(aServer, aRequest.group(1));
		if (site == null) {
			return Response.error(404, Response.ERR_UNKNOWN_SITE, "Unknown site " + aRequest.group(1));
		}
		if (site.findLanguage(aRequest.group(2)) == null) {
			return Response.error(404, Response.ERR_NOT_FOUND, "No language " + aRequest.group(2));
		}
		SitePackage pkg = site.getPackageByType(aRequest.group(3));
		if (pkg == null) {
			return Response.error(404, Response.ERR_NOT_FOUND, "No package " + aRequest.group(3));
		}
		return Response.ok("application/zip", pkg.zipBytes());
	}

	/** @return the package's absolute URL: {@code B/pkg/S/L/<type>.zip} */
	static String url(String aBase, int aSiteId, String aLang, SitePackage aPackage) {
		return aBase + PATH + aSiteId + "/" + aLang + "/" + aPackage.getZipName();
	}
}
