/*
 * Renders the map in 3D with jPCT on an OpenGL ES 2 surface, with this view acting as its own GL
 * renderer. init configures jPCT, creates the world and camera controller, and installs the
 * renderer. On the GL thread onDrawFrame clears to white until the map is ready, then only clears
 * until more than one frame has been counted. After that it creates the frame buffer when needed
 * and, on the first frame after compressTextures is set, sets up the camera, fitting zoom,
 * background and light. It then updates the camera, draws every renderer under the renderer lock,
 * draws the world, and starts texture compression on a worker thread.
 */
package com.ralnono.lbs.map;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.ralnono.lbs.common.CommonConstants;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.common.utils.geometry.PointD;
import com.ralnono.lbs.map.entities.Map;
import com.ralnono.lbs.map.render.IRenderer;
import com.ralnono.lbs.map.render.ISWorld;
import com.ralnono.lbs.map.utils.MapGeometry;
import com.threed.jpct.Camera;
import com.threed.jpct.Config;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Interact2D;
import com.threed.jpct.Logger;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.util.AAConfigChooser;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * View with a 3D map rendering
 */
public class Map3DView extends MapView implements GLSurfaceView.Renderer {
  /**
   * Camera controller class
   */
  public class CameraController {
    /**
     * The world's jPCT camera; every move the controller makes is applied to it.
     */
    private Camera camera;
    /**
     * @param aCamera the camera to use
     */
    public CameraController(Camera aCamera) {
      this.camera = aCamera;
    }

    private boolean tilted = false;
    private float lastAngle;
    /**
     * -1 makes the first updateCamera after a reset reposition the camera, unless the zoom really
     * is -1.
     */
    private float lastZoom = -1;
    private float viewportWidth;
    private float viewportHeight;
    private float viewportOffset;
    /**
     * The map point the camera aims at, set at z = -viewportOffset.
     */
    public SimpleVector position = new SimpleVector();
    private SimpleVector cameraPos;
    private SimpleVector upVector;
    private SimpleVector direction;
    private float tiltAngle;
    private float baseTiltAngle;

    /**
     * Places the camera 128 units back on z above the map center, looking along +z with (0,-1,0)
     * as up, and clears the stored angle and zoom.
     */
    private void resetCamera() {
      lastZoom = -1;
      position = new SimpleVector();
      PointD center = mapDataManager.getCenter();
      camera.setPosition(new SimpleVector(center.x, center.y, -128.0));
      camera.setOrientation(new SimpleVector(0, 0, 1), new SimpleVector(0, -1, 0));
      lastAngle = 0;
    }

    /**
     * Starts at zoomMax + 1 and steps down by 0.2. At each step it moves the camera back along its
     * direction and projects the point (0, 128, 0) to the screen, stopping once that point lands
     * at x >= 0. For example, with zoomMax 4 the step offset is 256 / 5 = 51.2, so the distance is
     * 51.2 at zoom 5 and 61.44 at zoom 4.8. The camera is left at the last position it tried.
     */
    public float findFittingZoom() {
      Map currentMap = mapDataManager.getMap2();
      float maxZoom = currentMap.getZoomMax() + 1;
      float curZoom = maxZoom;
      SimpleVector edgePoint = new SimpleVector(0, MapConstants.TILE_WIDTH / 2.0f, 0);
      SimpleVector zero = new SimpleVector();
      // step the zoom down until the projected edge point becomes visible
      while (curZoom > currentMap.getZoomMin()) {
        float offset = MapConstants.TILE_WIDTH / maxZoom;
        float baseOffset = 0;
        if (mapDataManager.isAnimating())
          baseOffset = (float) (mapDataManager.getViewHeight() / currentMap.getScale() / Math.cos(Math.toRadians(90 - baseTiltAngle)));
        SimpleVector pos = offsetPosition(position, camera.getDirection(), baseOffset + ((maxZoom + 1 - curZoom) * offset));
        camera.setPosition(pos);
        SimpleVector cond = Interact2D.project3D2D(camera, world.getFrameBuffer(), edgePoint);
        // A null projection counts as not visible, and the search continues.
        if (cond != null && cond.x >= 0) break;
        curZoom -= 0.2;
      }
      // The 0.2 steps can end below the minimum zoom, so the result is clamped back to it.
      if (curZoom < currentMap.getZoomMin()) curZoom = currentMap.getZoomMin();
      return curZoom;
    }

    /**
     * resetCamera runs first so that rotateX tilts from the default orientation. The
     * mapDataManager sizes are divided by the map scale to get world units. When animating, the
     * tilt is 90 - atan((viewportWidth - viewportOffset) / viewportHeight) in degrees, e.g. 10, 2
     * and 8 give 90 - 45 = 45. Otherwise the tilt is CAMERA_DEFAULT_ANGLE. The result is also
     * written to the static m3DViewAngle.
     */
    public void setupCamera() {
      resetCamera();
      Map currentMap = mapDataManager.getMap2();
      tilted =  mapDataManager.isAnimating();
      viewportOffset =  mapDataManager.getZoneHeight() / currentMap.getScale() / 2.0f;
      viewportWidth =  mapDataManager.getViewHeight() / currentMap.getScale();
      viewportHeight =  mapDataManager.getViewDistance() / currentMap.getScale();
      baseTiltAngle = MapConstants.CAMERA_DEFAULT_ANGLE;
      if (tilted) {
        baseTiltAngle = 90 - (float) Math.toDegrees(Math.atan((viewportWidth - viewportOffset) /  viewportHeight));
      }
      tiltAngle = baseTiltAngle;
      m3DViewAngle = baseTiltAngle;
      camera.rotateX((float) Math.toRadians(tiltAngle));
      position = new SimpleVector( mapDataManager.getCenter().x,  mapDataManager.getCenter().y, -viewportOffset);
      cameraPos = camera.getPosition();
      upVector = camera.getUpVector();
      direction = camera.getDirection();
    }

    /**
     * Does nothing unless the zoom, center or map angle changed since the last call, so it is
     * cheap to run on every frame.
     */
    private void updateCamera() {
      PointD center = mapDataManager.getCenter();
      float zoom = mapDataManager.getZoom();
      float maxZoom = mapDataManager.getMaxZoom() + 1;
      if (zoom != lastZoom || position.x != (float) center.x || position.y != (float) center.y || lastAngle != getAngle()) {
        float offset = MapConstants.TILE_WIDTH / maxZoom;
        position = new SimpleVector(center.x, center.y, -viewportOffset);
        if (tilted) {
          float diffTiltAngle = (baseTiltAngle - (((baseTiltAngle - tiltAngle) * (maxZoom - zoom)) / maxZoom)) - tiltAngle;
          camera.rotateX((float) Math.toRadians(diffTiltAngle));
          direction = camera.getDirection();
          tiltAngle += diffTiltAngle;
        }
        // The change in map angle turns both the direction and the up vector about z. For example,
        // going from 0 to 30 applies -30 degrees.
        float diffAngle = lastAngle - getAngle();
        direction = camera.getDirection();
        direction.rotateZ((float) Math.toRadians(diffAngle));
        upVector = camera.getUpVector();
        upVector.rotateZ((float) Math.toRadians(diffAngle));
        float baseOffset = 0;
        if (tilted) {
          baseOffset = (float) (viewportHeight / Math.cos(Math.toRadians(90 - baseTiltAngle)));
        }
        // Not tilted, with maxZoom 5 and zoom 3: 51.2 * (5 - 3 + 1) = 153.6 units back. When
        // tilted, baseOffset is added first and the sum is then multiplied by e^-(5 - 3), about
        // 0.135.
        offset = baseOffset + ((maxZoom - zoom + 1) * offset);
        if (tilted) {
          // damp the camera distance exponentially with the zoom gap
          offset *= 1 / (Math.exp(maxZoom - zoom));
        }
        cameraPos = offsetPosition(position, direction, offset);
        lastAngle = getAngle();
        lastZoom = zoom;
        camera.setPosition(cameraPos);
        camera.setOrientation(direction, upVector);
      }
    }

    /**
     * Moves pos against direction by scale times that vector.
     */
    private SimpleVector offsetPosition(SimpleVector pos, SimpleVector direction, float scale) {
      float x = pos.x - direction.x * scale;
      float y = pos.y - direction.y * scale;
      float z = pos.z - direction.z * scale;
      return new SimpleVector(x, y, z);
    }
  }

  /**
   * whether the camera has to be set up and textures compressed on next frame
   */
  private boolean compressTextures = true;
  /**
   * The jPCT world wrapper that holds the camera and frame buffer.
   */
  private ISWorld world;
  private CameraController cameraController;
  /**
   * When set, the next setup frame replaces the zoom with findFittingZoom and then clears the
   * flag.
   */
  boolean resetPending;

  /**
   * Static, so it is shared by all instances; setupCamera writes the base tilt angle here.
   */
  public static float m3DViewAngle;
  /**
   * While true, onDrawFrame only clears; restart sets it again.
   */
  private boolean clearOnly = true;
  /*
   * FPS debug counters
   */
  private int frameCount;
  private long lastFpsTime;

  public Map3DView(Context context) {
    super(context);
  }

  public Map3DView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void init(Context context) {
    map3D = true;
    // TILE_CACHE_SIZE is static, so setting it to 0 affects every reader of MapConstants, not only
    // this view.
    MapConstants.TILE_CACHE_SIZE = 0;
    super.init(context);
    ZoomController.virtualZoom = MapConstants.MAP_3D_VIRTUAL_ZOOM;
    Config.farPlane = MapConstants.JPCT_FAR_PLANE;
    Config.maxParentObjects = MapConstants.JPCT_MAX_PARENT;
    Config.unloadImmediately = MapConstants.JPCT_UNLOAD_IMMEDIATELY;
    Config.glDither = false;
    Config.glIgnoreNearPlane = true;
    Config.glTransparencyOffset = MapConstants.JPCT_TRANSPARENCY_OFFSET;
    Config.glTransparencyMul = MapConstants.JPCT_TRANSPARENCY_MULTIPLY;
    Config.glDebugLevel = 0;
    setEGLContextClientVersion(2);
    // Requests an OpenGL ES 2 context with an antialiasing config chooser.
    setEGLConfigChooser(new AAConfigChooser(this, true));
    setPreserveEGLContextOnPause(true); // textures are unloaded once uploaded (JPCT_UNLOAD_IMMEDIATELY)
    Texture.defaultToMipmapping(true);
    Texture.defaultTo4bpp(true);
    Logger.setLogLevel(0);
    world = new ISWorld();
    cameraController = new CameraController(world.getCamera());
    // Kept last: setRenderer starts the GL thread, whose callbacks use the world and controller
    // created above.
    setRenderer(this);
  }

  @Override
  protected void clear() {
    super.clear();
    // The world is only cleared when it has been created.
    if (world != null) {
      world.clear();
    }
  }

  public ISWorld getWorld() {
    return world;
  }

  public FrameBuffer getFrameBuffer() {
    return world.getFrameBuffer();
  }

  public Camera getCamera() {
    return world.getCamera();
  }

  @Override
  public void restart() {

    // At least the next frame after a restart only clears; frameCount is not reset here.
    clearOnly = true;
    super.restart();
  }

  @Override
  protected void activateMapOptions() {
    super.activateMapOptions();

    // Makes the next rendering frame set up the camera again and recompress textures.
    compressTextures = true;
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig cfg) {
    world.setFrameBuffer(null); // a new EGL context: the next frame makes its frame buffer in it
    // Standard source-alpha blending, so translucent geometry mixes with what is already drawn.
    gl.glEnable(GL10.GL_BLEND);
    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int w, int h) {
    onSurfaceResized(w, h);

    // Marks the surface usable and restarts the debug frame count.
    surfaceReady = true;
    frameCount = 0;
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    if (!mapReady) {
      // glClearColor after glClear changes the color used by the following clear, not by this one.
      gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
      gl.glClearColor(1f, 1f, 1f, 1f);
      return;
    }
    if (clearOnly) {
      gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
      // A null background becomes transparent, and each ARGB channel is scaled to 0..1 for GL.
      int lColor = backgroundColor != null ? backgroundColor : Color.TRANSPARENT;
      gl.glClearColor(Color.red(lColor) / 255f, Color.green(lColor) / 255f,
                      Color.blue(lColor) / 255f, Color.alpha(lColor) / 255f);
    } else {
      if (world.getFrameBuffer() == null) {
        // Created lazily on the GL thread at twice the view size, e.g. a 540x960 view gets a
        // 1080x1920 buffer.
        world.setFrameBuffer(new FrameBuffer(MapGeometry.viewSize.x * 2, MapGeometry.viewSize.y * 2));
      }
      // The flag is read and cleared together, so setup runs on one frame only.
      boolean lSetup = compressTextures;
      compressTextures = false;
      if (mIsRendering) {
        if (lSetup) {
          world.setBackgroundColor(backgroundColor != null ? backgroundColor : Color.TRANSPARENT);
          cameraController.setupCamera();
          if (resetPending) {
            // Needs setupCamera to have placed the controller's position first, because
            // findFittingZoom moves the camera back from it.
            mapDataManager.getZoomController().setZoom(cameraController.findFittingZoom());
            resetPending = false;
          }
          world.updateBackgroundBox();
          world.setLightPosition(mapDataManager.getLightPosition());
        }
        cameraController.updateCamera();
        float zoom = mapDataManager.getZoomController().getZoom();

        // Now, we have the zoom we need, just compute the pixel scale based on it and the map scale

        mapDataManager.pixelScale = MapGeometry.computePixelScale(zoom, mapDataManager.getScale());

        boolean lockAcquired = false;
        try {
          // A blocking acquire, unlike the 2D view; if the wait is interrupted, the renderers are
          // skipped and the world is still drawn.
          rendererLock.acquire();
          lockAcquired = true;
          for (IRenderer r : renderers) {
            r.setCurrentMap(mapDataManager.getMap2());
            r.render3D(world, world.getFrameBuffer(), mapDataManager.pixelScale, mapDataManager.rotation);
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        } finally {
          if (lockAcquired)
            rendererLock.release();
        }
        world.draw(true);
      }
      if (lSetup) {
        // compress the textures in background
        new Thread(new Runnable() {
          public void run() {
            TextureManager.getInstance().compress();
          }
        }).start();
      }
    }
    // In debug builds, every 30 s it logs the average FPS as frames / 30 together with memory use.
    if (CommonConstants.DEBUG && System.currentTimeMillis() - lastFpsTime >= 1000 * 30L) {
      Log.d("ISDebug", "FPS : " + (frameCount / 30));
      Log.memory("ISDebug");
      frameCount = 0;
      lastFpsTime = System.currentTimeMillis();
    }
    frameCount++;
    // Clear-only mode ends once more than one frame has been counted.
    if (frameCount > 1)
      clearOnly = false;
  }
}
