package com.ralnono.lbs.internal.proto.zone;

import com.ralnono.lbs.core.data.proto.ZoneProto;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader of the zones file (zones.bin): a sequence of length-delimited PbMapZone messages.
 */
public class ZoneData {

	/**
	 * The zones read from one zones file.
	 */
	public static class Zones {
		private final List<ZoneProto.PbMapZone> items = new ArrayList<ZoneProto.PbMapZone>();

		/**
		 * Reads every zone of the stream, then closes it.
		 * @param aInput the zones file content
		 * @return the zones read
		 * @throws IOException when the stream can't be read or parsed
		 */
		public static Zones parse(InputStream aInput) throws IOException {
			Zones zones = new Zones();
			try {
				ZoneProto.PbMapZone zone;
				while ((zone = ZoneProto.PbMapZone.parseDelimitedFrom(aInput)) != null) {
					zones.items.add(zone);
				}
			} finally {
				aInput.close();
			}
			return zones;
		}

		/** @return the number of zones read */
		public int getSize() {
			return items.size();
		}

		/** @return the zones read, in file order */
		public List<ZoneProto.PbMapZone> getItems() {
			return items;
		}
	}
}
