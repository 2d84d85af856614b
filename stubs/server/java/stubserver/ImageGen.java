/*
 * Part of the local stand-in for the SDK's servers (stubs/server): generates the sample site's placeholder
 * images (map tiles, 3D map images) from a small text spec, when the server starts.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@code .gen} spec: one line per item, '#' starts a comment; paths are relative to the spec's directory.
 * <pre>
 * image;&lt;path&gt;;&lt;width&gt;;&lt;height&gt;;&lt;RRGGBB&gt;   one solid-colour PNG (whatever its file name says)
 * tiles;&lt;mapId&gt;;&lt;RRGGBB&gt;                      a 256×256 solid tile low/&lt;m&gt;/map&lt;m&gt;_&lt;z&gt;_&lt;x&gt;_&lt;y&gt;.3cm for
 *                                               every tile inside the map's Zoom rectangles (ralnono.db)
 * </pre>
 */
final class ImageGen {
	static final int TILE_SIZE = 256;

	private ImageGen() {
	}

	static void generate(File aSpec, File aOutDir, SampleSite aSite) throws IOException {
		Map<String, byte[]> cache = new HashMap<String, byte[]>();
		int lineNumber = 0;
		for (String raw : FileTree.readText(aSpec).split("\n")) {
			lineNumber++;
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split(";");
			try {
				if (f[0].equals("image") && f.length == 5) {
					int w = Integer.parseInt(f[2].trim());
					int h = Integer.parseInt(f[3].trim());
					FileTree.write(new File(aOutDir, f[1].trim()), png(cache, w, h, color(f[4])));
				} else if (f[0].equals("tiles") && f.length == 3) {
					int mapId = Integer.parseInt(f[1].trim());
					byte[] tile = png(cache, TILE_SIZE, TILE_SIZE, color(f[2]));
					List<Integer> levels = aSite.getZoomLevels(mapId);
					if (levels.isEmpty()) {
						throw new IOException("map " + mapId + " has no Zoom rows");
					}
					for (int z : levels) {
						int[] r = aSite.getZoomRect(mapId, z);
						for (int y = r[1]; y <= r[3]; y++) {
							for (int x = r[0]; x <= r[2]; x++) {
								FileTree.write(new File(aOutDir, SampleSite.tilePath(mapId, z, x, y)), tile);
							}
						}
					}
				} else {
					throw new IOException("unknown item");
				}
			} catch (RuntimeException e) {
				throw new IOException(aSpec.getName() + ":" + lineNumber + ": " + e, e);
			} catch (IOException e) {
				throw new IOException(aSpec.getName() + ":" + lineNumber + ": " + e.getMessage(), e);
			}
		}
	}

	private static int color(String aHex) {
		return Integer.parseInt(aHex.trim(), 16);
	}

	private static byte[] png(Map<String, byte[]> aCache, int aW, int aH, int aRgb) throws IOException {
		String key = aW + "x" + aH + "#" + aRgb;
		byte[] bytes = aCache.get(key);
		if (bytes == null) {
			bytes = Png.solid(aW, aH, aRgb);
			aCache.put(key, bytes);
		}
		return bytes;
	}
}
