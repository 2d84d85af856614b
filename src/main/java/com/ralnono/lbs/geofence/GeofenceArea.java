/*
 * Represents a geofence area as a polygon in map coordinates, together with its enter, stay and
 * leave settings, and tests whether a position lies inside it. There are three ways to build one:
 * from a protobuf zone, which copies the polygon and tile indexes as given; from a zone ID looked
 * up through InitProvider, optionally with a zone POI, which builds the polygon from the zone's
 * reference points; or as a square around a given center. Every create*Polygon helper reads the
 * width field, so a constructor must set width before calling one. containsPosition checks that
 * the map IDs match and then hands the polygon test to PolygonUtils.containsPoint.
 */
package com.ralnono.lbs.geofence;

import android.graphics.PointF;

import com.ralnono.lbs.common.TileIndex;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.utils.geometry.PolygonUtils;
import com.ralnono.lbs.common.utils.geometry.Position;
import com.ralnono.lbs.core.proto.messages.point.ProtoPoint;
import com.ralnono.lbs.core.proto.messages.tile.ProtoTileIndex;
import com.ralnono.lbs.core.proto.messages.zone.ProtoZone;
import com.ralnono.lbs.map.entities.Zone;
import com.ralnono.lbs.map.entities.ZonePoi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Class handling the geofence areas
 * @hide
 */
public class GeofenceArea {

	// The area GUID
	private String guid;
	// The area label
	private String label;
	// The area message associated with the event
	private String message;
	// Whether the area starts automatically
	private boolean autoStart;
	// The area center
	private Position center;
	// The zoom level at which index are computed
	private int indexZoomLevel;
	// The list of indexes defining the geofence to listen
	private ArrayList<TileIndex> indexes;
	// The geofence to enter duration
	private long timeToEnter;
	// The geofence to leave duration
	private long timeToLeave;
	// The geofence to stay duration
	private long timeToStay;
	// Track enabled for zone entered
	private boolean enterEnabled;
	// Track enabled for zone leave
	private boolean leaveEnabled;
	// Track enabled for zone stay
	private boolean stayEnabled;
    /**
     * Optional texts from the protobuf zone; they stay null when the proto lacks them, and the
     * other constructors never set them.
     */
    private String extra1;
    private String extra2;
    private String extra3;
    /**
     * Reference points copied from the protobuf zone only; createZonePolygon reads the Zone's own
     * points instead of these fields.
     */
    private Position p1;
    private Position p2;
    private float fExtra1;
	// Area width used to build the polygons
	private float width;
	// The zone associated with the area, if any
	private Zone zone = null;
	// The zone POI associated with the area, if any
	private ZonePoi zonePoi = null;
	// The area polygon
	private List<PointF> polygon;

	/**
	 * Builds an area from its protobuf description
	 * @param zone the protobuf zone
	 */
	public GeofenceArea(ProtoZone zone){
		int mapId = zone.getMapId();
		// The GUID is upper-cased with the default locale, so lookups compared against it must use
		// the same casing.
		this.guid = zone.getGuid().toUpperCase(Locale.getDefault());

		// Static part
		this.center = new Position(mapId, zone.getCenter().getX(), zone.getCenter().getY());
		// Vertices are copied in proto order with no closing point added, unlike the lists the
		// create*Polygon helpers build.
		this.polygon = new ArrayList<PointF>(zone.getPolygonCount());
		for(ProtoPoint point : zone.getPolygonList()){
			this.polygon.add(new PointF(point.getX(), point.getY()));
		}

		// Index part
		this.indexZoomLevel = zone.getIndexZoomLevel();
		// This constructor is the only one that fills indexes and indexZoomLevel; the other two
		// leave indexes null.
		this.indexes = new ArrayList<TileIndex>(zone.getIndexesCount());
		for(ProtoTileIndex index : zone.getIndexesList()){
			this.indexes.add(new TileIndex(mapId, index.getX(), index.getY(), index.getZ()));
		}
		// Stored durations are 1000 times the proto values, so a proto timeToEnter of 5 becomes
		// 5000; the other constructors store their arguments unscaled.
		this.timeToEnter = zone.getTimeToEnter() * 1000;
		this.timeToLeave = zone.getTimeToLeave() * 1000;
		this.timeToStay = zone.getTimeToStay() * 1000;
		this.enterEnabled = zone.getEnterEnabled();
		this.leaveEnabled = zone.getLeaveEnabled();
		this.stayEnabled = zone.getStayEnabled();
		// Absent optional strings stay null rather than empty, so callers must null-check
		// getExtra1/2/3, getLabel and getMessage.
		if (zone.hasExtra1()) {
			this.extra1 = zone.getExtra1();
		}
		if (zone.hasExtra2()) {
			this.extra2 = zone.getExtra2();
		}
		if (zone.hasExtra3()) {
			this.extra3 = zone.getExtra3();
		}
		if (zone.hasLabel()) {
			this.label = zone.getLabel();
		}
		if (zone.hasMessage()) {
			this.message = zone.getMessage();
		}
		// fExtra1 and autoStart fall back to 0 and false. width is never set here and stays 0, but
		// this constructor builds no polygon from it.
		if (zone.hasFExtra1()) {
			this.fExtra1 = zone.getFExtra1();
		} else {
			this.fExtra1 = 0.0f;
		}
        if (zone.hasAutoStart()) {
			this.autoStart = zone.getAutoStart();
		} else {
			this.autoStart = false;
		}
		if (zone.hasP1()) {
			this.p1 = new Position(zone.getMapId(), zone.getP1().getX(), zone.getP1().getY());
		}
		if (zone.hasP2()) {
			this.p2 = new Position(zone.getMapId(), zone.getP2().getX(), zone.getP2().getY());
		}
	}

	/**
	 * Builds an area for a known zone ID. An optional zone POI supplies both the GUID and an
	 * offset from the zone center, and explicit vertices, when given, replace the computed
	 * polygon.
	 */
	public GeofenceArea(int zoneId, List<PointF> vertices, ZonePoi zonePoi, String label, String message, boolean enterEnabled, long timeToEnter,
						boolean stayEnabled, long timeToStay, boolean leaveEnabled, long timeToLeave, float customWidth) {
		// Without a POI the GUID is the zone ID in decimal, for example 42 becomes "42".
		this.guid = zonePoi != null ? GeofenceProvider.poiGuid(zonePoi) : zoneId + "";
		this.width = customWidth;
		this.timeToEnter = timeToEnter;
		this.timeToStay = timeToStay;
		this.timeToLeave = timeToLeave;
		this.enterEnabled = enterEnabled;
		this.stayEnabled = stayEnabled;
		this.leaveEnabled = leaveEnabled;
		// The center always comes from the zone, even when the polygon is built around a POI that
		// is offset from it.
		this.center = InitProvider.getInstance().getZone(zoneId).getCenter();
		// Explicit vertices take priority. Otherwise createZonePolygon may return null, which
		// leaves this area with no polygon.
		this.polygon = vertices != null ? vertices : createZonePolygon(zoneId, zonePoi != null ? new PointF(zonePoi.getOffset().x, zonePoi.getOffset().y) : null);
		this.label = label;
		this.message = message;
		this.zonePoi = zonePoi;
		this.zone = InitProvider.getInstance().getZone(zoneId);
	}

	/**
	 * Builds a square area centered on centerPosition with a side of width. zone and zonePoi stay
	 * null, and so do indexes.
	 */
	public GeofenceArea(String zoneId, Position centerPosition, float width, String label, String message, boolean enterEnabled, long timeToEnter,
						boolean stayEnabled, long timeToStay, boolean leaveEnabled, long timeToLeave) {
		this.guid = zoneId;
		this.width = width;
		this.timeToEnter = timeToEnter;
		this.timeToStay = timeToStay;
		this.timeToLeave = timeToLeave;
		this.enterEnabled = enterEnabled;
		this.stayEnabled = stayEnabled;
		this.leaveEnabled = leaveEnabled;
		this.center = centerPosition;
		// The side here is width, while a POI square in createZonePolygon has a side of 2*width.
		this.polygon = createSquarePolygon(new PointF((float)centerPosition.getX(), (float)centerPosition.getY()), width);
		this.label = label;
		this.message = message;
	}

	/**
	 * @return The area polygon definition
	 */
	public List<PointF> getPolygon() {
		// Returns the internal list itself, not a copy, so changes made by a caller affect
		// containsPosition.
		return polygon;
	}

	/**
	 * Create zone vertices array
	 * @param zoneId; zonePoiOffset
	 * @return vertices array
	 */
	private List<PointF> createZonePolygon(int zoneId, PointF zonePoiOffset) {
		// Chooses the polygon shape from the zone's shelving flag, the presence of both reference
		// points, a POI offset and a positive push product width. It returns null when no shape
		// applies.
		Zone zone = InitProvider.getInstance().getZone(zoneId);
		// The zone's push product width wins when it is positive. For example, 0 with width 1.5
		// gives 1.5. Hook and notch are reached only when this value is positive, so they always
		// use the zone's value.
		float finalPushProductWidth = zone.getPushProductWidth() > 0 ? zone.getPushProductWidth() : width;
		// These locals come from the Zone and shadow the p1 and p2 fields, which this constructor
		// path never sets.
		PointF p1 = zone.getP1() != null ? new PointF((float)zone.getP1().getX(), (float)zone.getP1().getY()) : null;
		PointF p2 = zone.getP2() != null ? new PointF((float)zone.getP2().getX(), (float)zone.getP2().getY()) : null;

		// Shelving Displays
		if (zone.isDisplayShelving()) {
			if (p1 != null && p2 != null) {
				if (zonePoiOffset != null) {
					// Zone POI on a shelving display (Bar)
					Position zonePosition = zone.getCenter();
					// The POI center is the zone center plus the POI offset: a center of (10,20)
					// with an offset of (2,-1) gives (12,19).
					PointF center = new PointF((float)(zonePosition.getX() + zonePoiOffset.x), (float)(zonePosition.getY() + zonePoiOffset.y));
					return createBarPolygon(p1, p2, center, finalPushProductWidth);
				} else {
					if (zone.getPushProductWidth() > 0) {
						// Shelving display with a push product width (Notch)
						return createNotchPolygon(p1, p2, finalPushProductWidth);
					} else {
						// Shelving stand alone (Pointer)
						return createPointerPolygon(p1, p2);
					}
				}
			} else {
				// A shelving zone missing either reference point gets no polygon, even when a POI
				// is present.
				return null;
			}
		} else {
			if (p1 != null && p2 != null) {
				if (zonePoiOffset != null) {
					// Zone POI (Stripe)
					Position zonePosition = zone.getCenter();
					PointF center = new PointF((float)(zonePosition.getX() + zonePoiOffset.x), (float)(zonePosition.getY() + zonePoiOffset.y));
					return createStripePolygon(p1, p2, center, finalPushProductWidth);
				} else {
					if (zone.getPushProductWidth() > 0) {
						// Zone with a push product width (Hook)
						return createHookPolygon(p1, p2, finalPushProductWidth);
					} else {
						// Stand alone (Arrow)
						return createArrowPolygon(p1, p2);
					}
				}
			} else {
				if (zonePoiOffset != null) {
					// Zone POI without reference points (Square)
					Position zonePosition = zone.getCenter();
					PointF center = new PointF((float)(zonePosition.getX() + zonePoiOffset.x), (float)(zonePosition.getY() + zonePoiOffset.y));
					// With no reference points there is no direction, so an axis-aligned square is
					// used. Its half-side equals width.
					return createSquarePolygon(center, 2*width);
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * Create arrow polygon 
	 * @param start; end
	 * @return List of vertices
	 */
	private List<PointF> createArrowPolygon(PointF start, PointF end) {
		// Builds a closed 13-point outline that joins start and end along a band width wide, with
		// a 3*width block at each end. With start (0,0), end (10,0) and width 1, uvd is (1,0) and
		// uvd2 is (0,1), giving
		// (0,0),(0,-1),(-1,-1),(-1,2),(0,2),(0,1),(10,1),(10,2),(11,2),(11,-1),(10,-1),(10,0),(0,0).
		List<PointF> vertices = new ArrayList<PointF>();
		PointF ssd1;
		PointF ssd2;
		PointF ssd3;
		PointF ssd4;
		PointF ssd5;
		PointF ssd6;
		PointF ssd7;
		PointF ssd8;
		PointF ssd9;
		PointF ssd10;
		
		float dSideY = end.y - start.y;
		float dSurfaceX = end.x - start.x;
		// If start equals end, length is 0 and both direction vectors become NaN, and so do all
		// derived vertices. The same holds in every helper below.
		float length = (float)Math.sqrt((end.x-start.x)*(end.x-start.x) + (end.y-start.y)*(end.y-start.y));
		PointF uvd = new PointF((end.x - start.x)/length,(end.y - start.y)/length);

	    // Unit vector perpendicular to the start-end direction
		PointF uvd2 = new PointF(-dSideY / (float)Math.sqrt(dSurfaceX*dSurfaceX + dSideY*dSideY), dSurfaceX / (float)Math.sqrt(dSurfaceX*dSurfaceX + dSideY*dSideY));

		ssd1 = new PointF(start.x - width*uvd2.x, start.y - width*uvd2.y);
	    ssd2 = new PointF(ssd1.x - width*uvd.x, ssd1.y - width*uvd.y);
	    ssd3 = new PointF(ssd2.x + 3*width*uvd2.x, ssd2.y + 3*width*uvd2.y);
	    ssd4 = new PointF(ssd3.x + width*uvd.x, ssd3.y + width*uvd.y);
	    ssd5 = new PointF(ssd4.x - width*uvd2.x, ssd4.y - width*uvd2.y);
	    ssd6 = new PointF(ssd5.x + length*uvd.x, ssd5.y + length*uvd.y);
	    ssd7 = new PointF(ssd6.x + width*uvd2.x, ssd6.y + width*uvd2.y);
	    ssd8 = new PointF(ssd7.x + width*uvd.x, ssd7.y + width*uvd.y);
	    ssd9 = new PointF(ssd8.x - 3*width*uvd2.x, ssd8.y - 3*width*uvd2.y);
	    ssd10 = new PointF(ssd9.x - width*uvd.x, ssd9.y - width*uvd.y);

		vertices.add(start);
		vertices.add(ssd1);
		vertices.add(ssd2);
		vertices.add(ssd3);
		vertices.add(ssd4);
		vertices.add(ssd5);
		vertices.add(ssd6);
		vertices.add(ssd7);
		vertices.add(ssd8);
		vertices.add(ssd9);
		vertices.add(ssd10);
		vertices.add(end);
		// Repeating start closes the ring; every helper here ends with its first vertex.
		vertices.add(start);
		return vertices;
	}

	/**
	 * Create hook polygon 
	 * @param start; end
	 * @return List of vertices
	 */
	private List<PointF> createHookPolygon(PointF start, PointF end, float offsetWidth) {
		// Builds a closed outline offsetWidth deep beside the start-end line, with a cut-out
		// between the two points. With start (0,0), end (10,0), width 1 and offsetWidth 3 the
		// points are (0,0),(0,-1),(-1,-1),(-1,3),(11,3),(11,-1),(10,-1),(10,0),(0,0), which is the
		// box from x -1 to 11 and y -1 to 3 minus the strip from x 0 to 10 and y -1 to 0.
		List<PointF> vertices = new ArrayList<PointF>();
		PointF hdz1;
		PointF hdz2;
		PointF hdz3;
		PointF hdz4;
		PointF hdz5;
		PointF hdz6;
		
		float dSideY = end.y - start.y;
		float dSurfaceX = end.x - start.x;
		float length = (float)Math.sqrt((end.x-start.x)*(end.x-start.x) + (end.y-start.y)*(end.y-start.y));
		PointF uvd = new PointF((end.x - start.x)/length,(end.y - start.y)/length);

	    // Unit vector perpendicular to the start-end direction
		PointF uvd2 = new PointF(-dSideY / (float)Math.sqrt(dSurfaceX*dSurfaceX + dSideY*dSideY), dSurfaceX / (float)Math.sqrt(dSurfaceX*dSurfaceX + dSideY*dSideY));

		hdz1 = new PointF(start.x - width*uvd2.x, start.y - width*uvd2.y);
	    hdz2 = new PointF(hdz1.x - width*uvd.x, hdz1.y - width*uvd.y);
	    hdz3 = new PointF(hdz2.x + (offsetWidth+width)*uvd2.x, hdz2.y + (offsetWidth+width)*uvd2.y);
	    hdz4 = new PointF(hdz3.x + (length+2*width)*uvd.x, hdz3.y + (length+2*width)*uvd.y);
	    hdz5 = new PointF(hdz4.x - (offsetWidth+width)*uvd2.x, hdz4.y - (offsetWidth+width)*uvd2.y);
	    hdz6 = new PointF(hdz5.x - width*uvd.x, hdz5.y - width*uvd.y);

		vertices.add(start);
		vertices.add(hdz1);
		vertices.add(hdz2);
		vertices.add(hdz3);
		vertices.add(hdz4);
		vertices.add(hdz5);
		vertices.add(hdz6);
		vertices.add(end);
		vertices.add(start);
		return vertices;
	}

	/**
	 * Create stripe polygon 
	 * @param start; end
	 * @return List of vertices
	 */
	private List<PointF> createStripePolygon(PointF start, PointF end, PointF zonePoiCenter, float offsetWidth) {
		// Builds a rectangle 2*width long along the start-end direction, centered on the POI and
		// extending offsetWidth to the uvd2 side. With a center of (5,0), a direction along x,
		// width 1 and offset 3 the points are (4,0),(4,3),(6,3),(6,0),(4,0). Start and end set
		// only the direction.
		List<PointF> vertices = new ArrayList<PointF>();
		PointF zonePoiUp;
		PointF zonePoiDown;
		PointF zonePoiUpShift;
		PointF zonePoiDownShift;
		
		float dSideY = end.y - start.y;
		float dSurfaceX = end.x - start.x;
		float length = (float)Math.sqrt((end.x-start.x)*(end.x-start.x) + (end.y-start.y)*(end.y-start.y));
		PointF uvd = new PointF((end.x - start.x)/length,(end.y - start.y)/length);

	    // Unit vector perpendicular to the start-end direction
		PointF uvd2 = new PointF(-dSideY / (float)Math.sqrt(dSurfaceX*dSurfaceX + dSideY*dSideY), dSurfaceX / (float)Math.sqrt(dSurfaceX*dSurfaceX + dSideY*dSideY));

		zonePoiUp = new PointF(zonePoiCenter.x - width*uvd.x, zonePoiCenter.y - width*uvd.y);
	    zonePoiDown = new PointF(zonePoiCenter.x + width*uvd.x, zonePoiCenter.y + width*uvd.y);
	    zonePoiUpShift = new PointF(zonePoiUp.x + offsetWidth*uvd2.x, zonePoiUp.y + offsetWidth*uvd2.y);
	    zonePoiDownShift = new PointF(zonePoiDown.x + offsetWidth*uvd2.x, zonePoiDown.y + offsetWidth*uvd2.y);

		vertices.add(zonePoiUp);
		vertices.add(zonePoiUpShift);
		vertices.add(zonePoiDownShift);
		vertices.add(zonePoiDown);
		vertices.add(zonePoiUp);
		return vertices;
	}

	 /**
	  * Create square polygon 
	  * @param center; size
	  * @return List of vertices
	  */
	private List<PointF> createSquarePolygon(PointF center, float size) {
		// Axis-aligned square closed on its first corner. A center of (5,5) and a size of 4 give
		// (3,3),(3,7),(7,7),(7,3),(3,3).
		List<PointF> vertices = new ArrayList<PointF>();
		PointF aTopLeft;
		PointF aBottomLeft;
		PointF aBottomRight;
		PointF aTopRight;

		aTopLeft = new PointF(center.x - size/2.0f, center.y - size/2.0f);
		aBottomLeft = new PointF(center.x - size/2.0f, center.y + size/2.0f);
		aBottomRight = new PointF(center.x + size/2.0f, center.y + size/2.0f);
		aTopRight = new PointF(center.x + size/2.0f, center.y - size/2.0f);
		
		vertices.add(aTopLeft);
		vertices.add(aBottomLeft);
		vertices.add(aBottomRight);
		vertices.add(aTopRight);
		vertices.add(aTopLeft);
		return vertices;
	}

	/**
	 * Create pointer polygon 
	 * @param start; end
	 * @return List of vertices
	 */
	private List<PointF> createPointerPolygon(PointF start, PointF end) {
		// Builds a rectangle width deep on the uvd2 side that runs 2*width past each reference
		// point. With start (0,0), end (10,0) and width 1 the points are
		// (-2,0),(-2,1),(12,1),(12,0),(-2,0).
		List<PointF> vertices = new ArrayList<PointF>();
		PointF point1;
		PointF point2;
		PointF point3;
		PointF point4;
		
		float dSideY = end.y - start.y;
		float dSurfaceX = end.x - start.x;
		float length = (float)Math.sqrt((end.x-start.x)*(end.x-start.x) + (end.y-start.y)*(end.y-start.y));
		PointF uvd = new PointF((end.x - start.x)/length,(end.y - start.y)/length);

	    // Unit vector perpendicular to the start-end direction
	    PointF uvd2 = new PointF(-dSideY / (float)Math.sqrt(dSurfaceX*dSurfaceX + dSideY*dSideY), dSurfaceX / (float)Math.sqrt(dSurfaceX*dSurfaceX + dSideY*dSideY));

	    point1 = new PointF(start.x - 2*width*uvd.x, start.y - 2*width*uvd.y);
	    point2 = new PointF(point1.x + width*uvd2.x, point1.y + width*uvd2.y);
	    point3 = new PointF(point2.x + (4*width+length)*uvd.x, point2.y + (4*width+length)*uvd.y);
	    point4 = new PointF(point3.x - width*uvd2.x, point3.y - width*uvd2.y);
		
		vertices.add(point1);
		vertices.add(point2);
		vertices.add(point3);
		vertices.add(point4);
		vertices.add(point1);
		return vertices;
	}

	/**
	 * Create notch polygon 
	 * @param start; end; offsetNotch(offset from wall)
	 * @return List of vertices
	 */
	private List<PointF> createNotchPolygon(PointF start, PointF end, float offsetNotch) {
		// Same outline as createPointerPolygon, except that the depth is offsetNotch instead of
		// width. With offsetNotch 3 the pointer example becomes
		// (-2,0),(-2,3),(12,3),(12,0),(-2,0).
		List<PointF> vertices = new ArrayList<PointF>();
		PointF point1;
		PointF point2;
		PointF point3;
		PointF point4;
		
		float dSideY = end.y - start.y;
		float dSurfaceX = end.x - start.x;
		float length = (float)Math.sqrt((end.x-start.x)*(end.x-start.x) + (end.y-start.y)*(end.y-start.y));
		PointF uvd = new PointF((end.x - start.x)/length,(end.y - start.y)/length);

	    // Unit vector perpendicular to the start-end direction
	    PointF uvd2 = new PointF(-dSideY / (float)Math.sqrt(dSurfaceX*dSurfaceX + dSideY*dSideY), dSurfaceX / (float)Math.sqrt(dSurfaceX*dSurfaceX + dSideY*dSideY));

	    point1 = new PointF(start.x - 2*width*uvd.x, start.y - 2*width*uvd.y);
	    point2 = new PointF(point1.x + offsetNotch*uvd2.x, point1.y + offsetNotch*uvd2.y);
	    point3 = new PointF(point2.x + (4*width+length)*uvd.x, point2.y + (4*width+length)*uvd.y);
	    point4 = new PointF(point3.x - offsetNotch*uvd2.x, point3.y - offsetNotch*uvd2.y);
		
		vertices.add(point1);
		vertices.add(point2);
		vertices.add(point3);
		vertices.add(point4);
		vertices.add(point1);
		return vertices;
	}

	/**
	 * Create bar polygon 
	 * @param start; end; zonePoiCenter(poi center); offsetNotch(offset from wall)
	 * @return List of vertices
	 */
	private List<PointF> createBarPolygon(PointF start, PointF end, PointF zonePoiCenter, float offsetNotch) {
		// Same arithmetic as createStripePolygon, reached for shelving zones instead of plain
		// zones.
		List<PointF> vertices = new ArrayList<PointF>();
		PointF zonePoiUp;
		PointF zonePoiDown;
		PointF zonePoiUpShift;
		PointF zonePoiDownShift;
		
		float dSideY = end.y - start.y;
		float dSurfaceX = end.x - start.x;
		float length = (float)Math.sqrt((end.x-start.x)*(end.x-start.x) + (end.y-start.y)*(end.y-start.y));
		PointF uvd = new PointF((end.x - start.x)/length,(end.y - start.y)/length);

	    // Unit vector perpendicular to the start-end direction
		PointF uvd2 = new PointF(-dSideY / (float)Math.sqrt(dSurfaceX*dSurfaceX + dSideY*dSideY), dSurfaceX / (float)Math.sqrt(dSurfaceX*dSurfaceX + dSideY*dSideY));

	    zonePoiUp = new PointF(zonePoiCenter.x - width*uvd.x, zonePoiCenter.y - width*uvd.y);
	    zonePoiDown = new PointF(zonePoiCenter.x + width*uvd.x, zonePoiCenter.y + width*uvd.y);
	    zonePoiUpShift = new PointF(zonePoiUp.x + offsetNotch*uvd2.x, zonePoiUp.y + offsetNotch*uvd2.y);
	    zonePoiDownShift = new PointF(zonePoiDown.x + offsetNotch*uvd2.x, zonePoiDown.y + offsetNotch*uvd2.y);
		
		vertices.add(zonePoiUp);
		vertices.add(zonePoiUpShift);
		vertices.add(zonePoiDownShift);
		vertices.add(zonePoiDown);
		vertices.add(zonePoiUp);
		return vertices;
	}

	/**
	 * Check if the position was inside the area
	 *
	 * @param position
	 * @return true if inside
	 */
	public boolean containsPosition(Position position){
		boolean isIn = false;
		// A position on a different map than the center is always outside, and the polygon is
		// never consulted.
		if (position.getMapID() == this.center.getMapID()){
			// Coordinates are narrowed to float to match the PointF vertices.
			PointF point = new PointF((float)position.getCoord().x, (float)position.getCoord().y);
			isIn = PolygonUtils.containsPoint(this.polygon, point);
		}
		return isIn;
	}

	/**
	 * Get geofence GUID
	 */
	public String getGUID() {
		return guid;
	}

	/**
	 * @return The area label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return The area's message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return Return true if the area starts automatically
	 */
	public boolean isAutoStart() {
		return autoStart;
	}

	/**
	 * @return The center point of the area
	 */
	public Position getCenter() {
		return this.center;
	}

	/**
	 * @return The zoom level at with the index were computed
	 */
	public int getIndexZoomLevel() {
		return indexZoomLevel;
	}

	/**
	 * @return The list of indexes defining the geofence to listen
	 */
	public ArrayList<TileIndex> getIndexes() {
		// Returns the internal list, and it is null unless the area was built from a protobuf
		// zone.
		return indexes;
	}

	/**
	 * @return The geofence enter duration
	 */
	public long getTimeToEnter() {
		return timeToEnter;
	}

	/**
	 * @return The geofence left duration
	 */
	public long getTimeToLeave() {
		return timeToLeave;
	}

	/**
	 * @return The geofence stay duration
	 */
	public long getTimeToStay() {
		return timeToStay;
	}

	/**
	 * @return The enter enabled status
	 */
	public boolean isEnterEnabled() {
		return enterEnabled;
	}

	/**
	 * @return The leave enabled status
	 */
	public boolean isLeaveEnabled() {
		return leaveEnabled;
	}

	/**
	 * @return The stay enabled status
	 */
	public boolean isStayEnabled() {
		return stayEnabled;
	}

	/**
	 * @return The first extra text
	 */
	public String getExtra1() {
		return extra1;
	}

	/**
	 *
	 * @return The second extra text
	 */
	public String getExtra2() {
		return extra2;
	}

	/**
	 *
	 * @return The third extra text
	 */
	public String getExtra3() {
		return extra3;
	}

	/**
	 *
	 * @return The extra float value, 0 when undefined
	 */
	public float getFExtra1() {
		return fExtra1;
	}

	/**
	 * @return The position of the first reference point or null if undefined
	 */
	public Position getP1() {
		return p1;
	}

	/**
	 * @return The position of the second reference point or null if undefined
	 */
	public Position getP2() {
		return p2;
	}

    /**
     * Return the associated zone
     * @return the zone
     * @hide
     */
	public Zone getZone(){
		// Set only by the zone-ID constructor; null for the other two.
		return zone;
	}
	
    /**
     * Return the associated zone POI
     * @return the zone POI
     * @hide
     */
	public ZonePoi getZonePoi(){
		return zonePoi;
	}
	
}
