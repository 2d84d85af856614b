/*
 * Draws the 2D map on a background thread. The surface callbacks start a DrawThread when the
 * surface is created, pass new sizes to onSurfaceResized, and ask the thread to stop when the
 * surface is destroyed. While rendering is on and the surface is ready, the thread locks a canvas,
 * draws one frame inside a block synchronized on the holder, and posts it; otherwise it polls
 * every 100 ms. drawFrame shares the renderer lock and the map data manager's scale, origin and
 * pending zoom with the renderers, and getVisibleZones reads zones from the tiles those renderers
 * hold.
 */
package com.ralnono.lbs.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.common.utils.geometry.PointD;
import com.ralnono.lbs.map.render.GfxZone;
import com.ralnono.lbs.map.render.IRenderer;
import com.ralnono.lbs.map.utils.MapGeometry;
import com.ralnono.lbs.map.zoom.TileRto;

import java.util.ArrayList;
import java.util.List;

/**
 * View with a 2D map rendering
 */
public class Map2DView extends MapView implements SurfaceHolder.Callback {

  /**
   * Draw thread class
   */
  protected class DrawThread extends Thread {

    /**
     * Every canvas comes from this holder, and each frame is drawn while synchronized on it.
     */
    private SurfaceHolder holder;
    /**
     * Checked once per loop pass, so after requestStop the thread first finishes the frame or
     * sleep it is in.
     */
    private boolean running = true;

    DrawThread(SurfaceHolder aHolder) {
      this.holder = aHolder;
    }

    /**
     * Only clears the flag: it neither interrupts a sleep nor waits for the thread to end.
     */
    public void requestStop() {
      this.running = false;
    }

    @Override
    public void run() {
      // Declared outside the loop so the finally block can post the canvas that was locked.
      Canvas c = null;
      while (running) {
        // draw if surface is created
        if (isRendering() && surfaceReady) {
          try {
            // lock canvas
            c = holder.lockCanvas(null);
            if (c != null) {
              // lock holder
              synchronized (holder) {
                // draw canvas
                Map2DView.this.drawFrame(c);
                // The 10 ms pause is taken inside the holder lock, so each pass takes the draw
                // time plus at least 10 ms.
                Thread.sleep(10);
              }
            }
          } catch (Exception e) {
            // Any error in one frame is logged and the loop goes on to the next frame.
            Log.d("draw", "Error while drawing MapView", e);
          } finally {
            if (c != null && holder != null) {
              // unlock canvas
              try {
                // Posting shows the frame; an IllegalArgumentException from the post is swallowed
                // so it cannot end the thread.
                holder.unlockCanvasAndPost(c);
              } catch (IllegalArgumentException e) {
              }
            }
          }
        } else {
          try {
            // Idle polling while rendering is off or the surface is not ready yet.
            Thread.sleep(100);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  protected DrawThread drawThread;

  /**
   * Tag for logging
   */
  private static final String TAG = Map2DView.class.getSimpleName();

  public Map2DView(Context aContext) {
    super(aContext);
    addMapRenderer();
  }

  public Map2DView(Context aContext, AttributeSet aAttrs) {
    super(aContext, aAttrs);
    addMapRenderer();
  }

  private void addMapRenderer() {
    SurfaceHolder holder = getHolder();
    // A translucent surface keeps alpha, so pixels that drawFrame clears with CLEAR let whatever
    // lies behind the view show through.
    holder.setFormat(PixelFormat.TRANSLUCENT);
    // Registering this class makes the surface lifecycle start and stop the draw thread.
    holder.addCallback(this);
  }

  /**
   * Synchronizes on the renderer's tile list so it cannot change during the loop. Each tile that
   * is not loaded yet gets up to 20 waits of 10 ms, so at most 200 ms per tile. Tiles whose zones
   * are still null are skipped, and interrupts are ignored.
   */
  public List<GfxZone> getVisibleZones() {
    List<GfxZone> zones = new ArrayList<>();
    synchronized (mapRenderer.getRenderedObjects()) {
      for (TileRto tile : mapRenderer.getRenderedObjects()) {
        // wait a little for tile to be loaded because of multithreading nature
        for (int i = 0; !tile.isLoaded() && i < 20; ++i) {
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
            //nothing to do here
          }
        }
        if (tile.getZones() != null) {
          zones.addAll(tile.getZones());
        }
      }
    }
    return zones;
  }
    /*
	 * Surface holder callbacks
     */

  @Override
  public void surfaceCreated(SurfaceHolder aHolder) {
    Log.d(TAG, "surfaceCreated");
    // A new thread for each surface, because surfaceDestroyed has told the previous one to stop.
    drawThread = new DrawThread(aHolder);
    drawThread.start();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    Log.d(TAG, "surfaceChanged");
    onSurfaceResized(width, height);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder aHolder) {
    Log.d(TAG, "surfaceDestroyed");
    // Does not join the thread, so a frame may still be in progress when this returns.
    drawThread.requestStop();
  }

  private void drawFrame(Canvas aCanvas) {
    boolean lockAcquired = false;
    try {
      // try to acquire the renderer lock without waiting
      lockAcquired = rendererLock.tryAcquire();

      if (lockAcquired) {
        // With no background color the canvas is cleared to transparent pixels; otherwise it is
        // filled with that color.
        if (backgroundColor == null) {
          aCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
        else {
          aCanvas.drawColor(backgroundColor);
        }
        PointD center = mapDataManager.getCenter();
        float zoom = mapDataManager.getZoomController().getZoom();
        // The pixel scale is recomputed only when the map changed or the zoom moved from
        // pendingZoom. For example, at a steady zoom of 3.0 the scale stored on the first frame is
        // reused on every later frame.
        if (mapChanged || zoom != mapDataManager.pendingZoom) {
          mapDataManager.pixelScale = MapGeometry.computePixelScale(zoom, mapDataManager.getScale());
          mapChanged = false;
          mapDataManager.pendingZoom = zoom;
        }
        // The origin is recomputed on every frame because the center can move without any change
        // in zoom.
        Point origin = MapGeometry.computeOrigin(center, zoom);
        mapDataManager.origin.set(origin.x, origin.y);
        float rotation = mapDataManager.getRotation();
        if (rotation != 0) {
          // Rotating about the view center before any renderer draws turns every layer by the same
          // angle.
          aCanvas.rotate(rotation, MapGeometry.getViewCenter().x, MapGeometry.getViewCenter().y);
        }
        int orientation = getScreenOrientation();
        // Renderers are called in list order, and each gets the same scale, origin and rotation.
        for (IRenderer r : renderers) {
          r.setCurrentMap(mapDataManager.getMap2());
          r.setDisplayOrientation(orientation);
          r.render2D(aCanvas, mapDataManager.pixelScale, mapDataManager.origin, rotation);
        }
      }
    } catch (Exception e) {
      // The lock is released in finally only if tryAcquire actually took it.
      e.printStackTrace();
    } finally {
      if (lockAcquired)
        rendererLock.release();
    }
  }
}
