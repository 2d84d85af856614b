package com.ralnono.lbs.map.zoom;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.map.entities.Map;
import com.ralnono.lbs.map.entities.ZonePoi;
import com.ralnono.lbs.map.render.ERenderMode;
import com.ralnono.lbs.map.render.ETouchObjectResult;
import com.ralnono.lbs.map.render.GfxZone;
import com.ralnono.lbs.map.render.IRTO;
import com.ralnono.lbs.map.render.ISObject3D;
import com.ralnono.lbs.map.render.ISWorld;
import com.ralnono.lbs.map.render.Touch;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Object3D;
import com.threed.jpct.Primitives;
import com.threed.jpct.RGBColor;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;

import java.util.List;

/**
 * TileRto implements the IRto and provides the image tile data to the TileManager
 */
public class TileRto implements IRTO {
	/** The tag for logging. */
	public static final String TAG = TileRto.class.getSimpleName();
	/** The position in tiled image grid for this tile. */
	private Point position;
	private Rect bounds;
	/** The level of zoom for this tile. */
	private int zoomLevel;
	/** The map identifier. */
	private int mapId;
	/** The mode namely the preferred method for displaying the element. */
	private ERenderMode renderMode;
	/** The list of zone to render **/
	private List<GfxZone> zones;
	/** The load state **/
	private boolean loaded;
	/** The bitmap **/
	private Bitmap bitmap;
	private Object3D tileObject;
	
	/**
	 * @brief Constructor of the tile without bitmap.
	 * @param aMapId The map ID of the tile.
	 * @param aZoomLevel The level of map zoom for this tile.
	 * @param aX The position X for this tile.
	 * @param aY The position Y for this tile.
	 */
	public TileRto(int aMapId, int aZoomLevel, int aX, int aY) {
		this(aMapId, aZoomLevel, aX, aY, null, null);
	}

	/**
	 * @brief Constructor of the tile with associated bitmap.
	 * @param aMapId The map ID of the tile.
	 * @param aZoomLevel The level of map zoom for this tile.
	 * @param aX The position X for this tile.
	 * @param aY The position Y for this tile.
	 * @param aBmp The tile value for this tile.
	 * @param aZones The list of zones to render by this tile.
	 */
	public TileRto(int aMapId, int aZoomLevel, int aX, int aY, Bitmap aBmp, List<GfxZone> aZones) {
		this.position = new Point(aX, aY);
		this.zoomLevel = aZoomLevel;
		this.mapId = aMapId;
		this.bitmap = aBmp;
		this.zones = aZones;
	}
	
	@Override
	public String toString() {
		return new String(mapId + "_" + zoomLevel + "_" + position.x + "_" + position.y);
	}
	
	/**
	 * @brief Get the position
	 * @return Get the position of the tile.
	 */
	public Point getPosition() {
		return position;
	}
	
	/**
	 * @brief Get the zoom level
	 * @return Get the level of zoom for this tile.
	 */
	public int getZoomLevel() {
		return zoomLevel;
	}
	
	public void setZones(List<GfxZone> aZones) {
		this.zones = aZones;
	}
	
	public List<GfxZone> getZones() {
		return this.zones;
	}
	
	public boolean hasBitmap() {
		if (bitmap != null) {
			return true;
		}
		return false;
	}
		
	public void setBitmap(Bitmap aBitmap) {
		this.bitmap = aBitmap;
	}
	
	/**
	 * @brief Get the bitmap
	 * @return Get the associated bitmap.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public void setLoaded(boolean aLoaded) {
		this.loaded = aLoaded;
	}
	
	public void setBounds(Rect rect) {
		this.bounds = rect;
	}
	
	public Rect getBounds() {
		return this.bounds;
	}
	
	@Override
	public void setZonePoi(ZonePoi aPoi) {
		
	}

	@Override
	public ZonePoi getZonePoi() {
		return null;
	}

	@Override
	public int getRtoID() {
		return -1;
	}

	@Override
	public int getMapID() {
		return this.mapId;
	}

	@Override
	public void setZoneOffset(SimpleVector aOffset) {
		
	}

	@Override
	public SimpleVector getZoneOffset() {
		return null;
	}

	@Override
	public IRTO cloneRTO() {
		return null;
	}

	@Override
	public void setResources(Resources aResources) {
		
	}

	@Override
	public void freeResources() {
		
	}

	@Override
	public void setRenderMode(ERenderMode aRenderingMode) {
		this.renderMode = aRenderingMode;
	}

	@Override
	public ERenderMode getRenderMode() {
		return this.renderMode;
	}

	@Override
	public void setDisplayEnabled(boolean aFlag) {
		
	}

	@Override
	public void render2D(Canvas aCanvas, double aRatio, Point aOffset, float aAngle) {
		if (bitmap != null && !bitmap.isRecycled()) {
			aCanvas.drawBitmap(bitmap, null, bounds, null);
		}
	}
	
	@Override
	public void render3D(ISWorld world, FrameBuffer frameBuffer, Map map, double ratio, float angle) {
		if (tileObject == null && hasBitmap()) {
			Bitmap bmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bmp);
			int background = map.getBackgroundColor() != null ? map.getBackgroundColor() : Color.TRANSPARENT;
			canvas.drawRGB(Color.red(background), Color.green(background), Color.blue(background));
			canvas.drawBitmap(bitmap, 0, 0, null);
			Texture tex = new Texture(bmp, false);
			bitmap.recycle();
			bitmap = null;
			String texName = "tile_" + InitProvider.getInstance().getSiteId() + "_" + toString();
			if (TextureManager.getInstance().containsTexture(texName)) {
				TextureManager.getInstance().replaceTexture(texName, tex);
			} else {
				TextureManager.getInstance().addTexture(texName, tex);
			}
			
			tileObject = Primitives.getPlane(1, 256.0f);
			tileObject.translate(128, 128, 0);
			tileObject.setAdditionalColor(RGBColor.WHITE);
			tileObject.setLighting(Object3D.LIGHTING_NO_LIGHTS);
			tileObject.setTexture(texName);
			tileObject.strip();
			tileObject.build();
			
			world.addObject(tileObject);
		}
	}
	
	@Override
	public ISObject3D get3DObject() {
		return null;
	}

	@Override
	public void remove3DObject(ISWorld world) {
		if (tileObject != null) {
			tileObject.setVisibility(false);
			String texName = "tile_" + InitProvider.getInstance().getSiteId() + "_" + toString();
			if (TextureManager.getInstance().containsTexture(texName)) {
				TextureManager.getInstance().removeTexture(texName);
			}
			world.removeObject(tileObject);
			tileObject.clearObject();
			tileObject = null;
		}
	}
	
	@Override
	public ETouchObjectResult onTouchDown(Touch aTouch) {
		return ETouchObjectResult.RESULT_NOTHING;
	}

	@Override
	public ETouchObjectResult onTouchPointerDown(Touch aTouch) {
		return ETouchObjectResult.RESULT_NOTHING;
	}

	@Override
	public ETouchObjectResult onTouchPointerUp(Touch aTouch) {
		return ETouchObjectResult.RESULT_NOTHING;
	}

	@Override
	public ETouchObjectResult onTouchUp(Touch aTouch) {
		return ETouchObjectResult.RESULT_NOTHING;
	}

	@Override
	public ETouchObjectResult onTouchMove(Touch aTouch) {
		return ETouchObjectResult.RESULT_NOTHING;
	}
}
