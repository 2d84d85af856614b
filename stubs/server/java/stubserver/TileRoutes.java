/*
 * Part of the local stand-in for the SDK's servers (stubs/server): the map tile route.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * {@code B/maps/{L}/low/{m}/map{m}_{z}_{x}_{y}.3cm}, GET or POST: the tile image of map m at zoom z, tile
 * (x, y), when that tile lies inside the map's Zoom rectangle at level z (the same file the tiles package
 * holds); else 404 {@link Response#ERR_NOT_FOUND}, as for a language no site has or two different map ids.
 */
final class TileRoutes implements Router.RouteSet {

	@Override
	public void register(Router aRouter, final StubServer aServer) {
		aRouter.add("/maps/([^/]+)/low/(-?\\d+)/map(-?\\d+)_(-?\\d+)_(-?\\d+)_(-?\\d+)\\.3cm", new Router.Handler() {
			@Override
			public Response handle(Request aRequest) throws IOException {
				return tile(aServer, aRequest);
			}
		});
	}

	private static Response tile(StubServer aServer, Request aRequest) throws IOException {
		String lang = aRequest.group(1);
		int mapId;
		int zoom;
		int x;
		int y;
		try {
			mapId = Integer.parseInt(aRequest.group(2));
			zoom = Integer.parseInt(aRequest.group(4));
			x = Integer.parseInt(aRequest.group(5));
			y = Integer.parseInt(aRequest.group(6));
			if (mapId != Integer.parseInt(aRequest.group(3))) {
				return Response.error(404, Response.ERR_NOT_FOUND, "Map ids differ in " + aRequest.getPath());
			}
		} catch (NumberFormatException e) {
			return Response.error(404, Response.ERR_NOT_FOUND, "No tile " + aRequest.getPath());
		}
		for (SampleSite site : aServer.getSites().values()) {
			if (site.findLanguage(lang) != null && site.hasTile(mapId, zoom, x, y)) {
				File file = site.getTileFile(mapId, zoom, x, y);
				if (file.isFile()) {
					return Response.ok("image/png", Files.readAllBytes(file.toPath()));
				}
			}
		}
		return Response.error(404, Response.ERR_NOT_FOUND, "No tile " + aRequest.getPath());
	}
}
