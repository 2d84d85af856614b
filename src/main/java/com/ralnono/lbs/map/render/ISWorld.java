/*
 * Keeps a jPCT scene made of two worlds, one for map objects and polylines and one for overlays,
 * which share a single camera and each carry their own light at the same position. A one-permit
 * semaphore makes the methods that add or remove objects, polylines or overlays, pick, or draw run
 * one at a time, so a drawing thread and an updating thread do not interleave. Drawing renders the
 * object world first and the overlay world on top of it, into the frame buffer set most recently.
 * The background color is kept as a field and also painted onto a large inverted box through a
 * one-pixel texture.
 */
package com.ralnono.lbs.map.render;

import com.ralnono.lbs.common.utils.ColorConverter;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.map.MapConstants;
import com.threed.jpct.Camera;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Light;
import com.threed.jpct.Object3D;
import com.threed.jpct.Polyline;
import com.threed.jpct.Primitives;
import com.threed.jpct.RGBColor;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;
import com.threed.jpct.util.Overlay;

import java.util.concurrent.Semaphore;

/**
 * Main wrapper of jPCT world. Wraps jPCT world, overlay, light, camera.
 * 
 * @hide
 */
public class ISWorld
{
    /**
     * Count of objects added through this class. It starts at one for the background box, goes up
     * in addObject, goes down in removeObject and is set back to zero in removeAllObjects, while
     * clear leaves it unchanged; each of these updates happens outside the lock.
     */
    public volatile int size = 0;

    /**
     * Map objects, polylines and the background box live here; overlays are created only in
     * overlayWorld, which is rendered after this one.
     */
    private World objectWorld;
    private World overlayWorld;

    private Camera camera;

    private Light light;
    private Light overlayLight;

    //the background box. Convenient way to color the background.
    private Object3D backgroundBox;

    private RGBColor backgroundColor;

    /**
     * A single permit. Each locked method sets its acquired flag only after acquire returns, so
     * when the thread is interrupted the work is skipped and finally does not release a permit it
     * never took.
     */
    private Semaphore lock = new Semaphore(1);

    /**
     * Stays null until setFrameBuffer is called; draw renders nothing while it is null.
     */
    private FrameBuffer frameBuffer;

    public ISWorld()
    {
        // Initialize jPCT
        objectWorld = new World();
        // Ambient level of 150 per channel, so surfaces facing away from the 250-intensity light
        // are still visible.
        objectWorld.setAmbientLight(150, 150, 150);

        // light of the object world
        this.light = new Light(objectWorld);
        this.light.setIntensity(250, 250, 250);
        // The overlay light gets the same values below, and setLightPosition moves both lights
        // together.
        this.light.setPosition(new SimpleVector(128, 128, -128));

        overlayWorld = new World();
        overlayWorld.setAmbientLight(150, 150, 150);

        // light of the overlay world
        this.overlayLight = new Light(overlayWorld);
        this.overlayLight.setIntensity(250, 250, 250);
        this.overlayLight.setPosition(new SimpleVector(128, 128, -128));

        camera = objectWorld.getCamera();
        // jPCT takes the field of view in radians, so 45 degrees becomes about 0.785.
        camera.setFovAngle((float) Math.toRadians(45));

        // let the overlay world use the camera of the object world
        overlayWorld.setCameraTo(camera);

        // create a background box for concept of background color
        backgroundBox = Primitives.getBox(MapConstants.JPCT_BOX_SIZE, 1);
        // The box is centered at (128, 128, 0), the same x and y as the light, then turned 90
        // degrees about X and 45 degrees about Z.
        backgroundBox.translate(128, 128, 0);
        backgroundBox.rotateX((float) Math.toRadians(90));
        backgroundBox.rotateZ((float) Math.toRadians(45));
        backgroundBox.setAdditionalColor(RGBColor.WHITE);
        // Ignores the scene lights, so its color comes from its texture and the white additional
        // color, with no shading.
        backgroundBox.setLighting(Object3D.LIGHTING_NO_LIGHTS);
        // Flips the polygon orientation so the faces can be seen from inside the box.
        backgroundBox.invert();
        backgroundBox.build();

        // Because it sits in the object world, clear and removeAllObjects remove the background
        // box as well.
        objectWorld.addObject(backgroundBox);

        // Counts the background box.
        this.size++;
    }

    public Camera getCamera()
    {
        return camera;
    }

    public void setFrameBuffer(FrameBuffer frameBuffer)
    {
        // Swapping the buffer under the lock means a draw already in progress finishes with the
        // old buffer.
        boolean acquired = false;
        try
        {
            lock.acquire();
            acquired = true;
            this.frameBuffer = frameBuffer;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (acquired)
                lock.release();
        }
    }

    /**
     * Read without the lock.
     */
    public FrameBuffer getFrameBuffer()
    {
        return frameBuffer;
    }

    public void setLightPosition(SimpleVector position)
    {
        this.light.setPosition(position);
        // Both worlds get the same position so objects and overlays are lit from the same point.
        this.overlayLight.setPosition(position);
    }

    public void setBackgroundColor(int color)
    {
        // Only stored here; it is used on the next draw to clear the buffer and on the next
        // updateBackgroundBox call.
        backgroundColor = ColorConverter.toRgbColor(color);
    }

    public void updateBackgroundBox()
    {
        //create the texture dynamically
        Texture texture = new Texture(1, 1, backgroundColor);
        // Builds a 1x1 texture of the current background color and registers it under one name,
        // replacing the earlier one when present, so repeated calls keep a single texture entry.
        if (TextureManager.getInstance().containsTexture("BACKGROUND_BOX"))
        {
            TextureManager.getInstance().replaceTexture("BACKGROUND_BOX", texture);
        }
        else
        {
            TextureManager.getInstance().addTexture("BACKGROUND_BOX", texture);
        }

        //set the texture
        backgroundBox.setTexture("BACKGROUND_BOX");
    }

    public RGBColor getBackgroundColor()
    {
        return backgroundColor;
    }

    /** Clear all structural data */
    public void clear()
    {
        boolean acquired = false;
        try
        {
            lock.acquire();
            acquired = true;
            // Empties both worlds, including the background box and every polyline, and flushes
            // every texture, including the background texture. size is not reset here.
            objectWorld.removeAllObjects();
            objectWorld.removeAllPolylines();
            
            overlayWorld.removeAllObjects();
            overlayWorld.removeAllPolylines();
            
            TextureManager.getInstance().flush();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (acquired)
                lock.release();
        }
    }

    public void addObject(Object3D object)
    {
        boolean acquired = false;
        try
        {
            lock.acquire();
            acquired = true;
            if (object.getTransparency() > 0)
            {
                objectWorld.addObject(object);
            }
            else
            {
                objectWorld.addObject(object);
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (acquired)
                lock.release();
        }

        // Incremented even when the add was skipped because of an interrupt.
        size++;
    }

    public void removeAllObjects()
    {
        boolean acquired = false;
        try
        {
            lock.acquire();
            acquired = true;
            objectWorld.removeAllObjects();
            overlayWorld.removeAllObjects();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (acquired)
                lock.release();
        }
        // Reset to zero, so the background box is no longer counted either.
        size = 0;
    }

    public void removeObject(Object3D object)
    {
        boolean acquired = false;
        try
        {
            lock.acquire();
            acquired = true;
            if (object.getTransparency() > 0)
            {
                objectWorld.removeObject(object);
            }
            else
            {
                objectWorld.removeObject(object);
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (acquired)
                lock.release();
        }

        // Decremented even when the object was not in the world or the removal was skipped.
        size--;
    }

    public void addPolyline(Polyline polyline)
    {
        boolean acquired = false;
        try
        {
            lock.acquire();
            acquired = true;
            // Polylines exist only in the object world.
            objectWorld.addPolyline(polyline);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (acquired)
                lock.release();
        }
    }

    public void removePolyline(Polyline polyline)
    {
        boolean acquired = false;
        try
        {
            lock.acquire();
            acquired = true;
            objectWorld.removePolyline(polyline);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (acquired)
                lock.release();
        }
    }

    public Overlay createOverlay(int upperLeftX, int upperLeftY, int lowerRightX, int lowerRightY, String texture, int transparency)
    {
        Overlay overlay = null;

        boolean acquired = false;
        try
        {
            lock.acquire();
            acquired = true;
            // Transparency is set only for positive values; zero or less leaves the overlay's
            // default.
            if (transparency > 0)
            {
                overlay = new Overlay(overlayWorld, upperLeftX, upperLeftY, lowerRightX, lowerRightY, texture);
                overlay.setTransparency(transparency);
            }
            else
            {
                overlay = new Overlay(overlayWorld, upperLeftX, upperLeftY, lowerRightX, lowerRightY, texture);
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (acquired)
                lock.release();
        }

        // Null when the thread was interrupted before the overlay was created.
        return overlay;
    }

    public void destroyOverlay(Overlay overlay)
    {
        boolean acquired = false;
        try
        {
            lock.acquire();
            acquired = true;
            // Unlinks the overlay from its world before dispose frees it.
            overlay.unlink();
            overlay.dispose();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (acquired)
                lock.release();
        }
    }

    public void draw(boolean draw)
    {
        // With draw false, the buffer is only cleared to the background color, without taking the
        // lock; nothing is rendered or displayed.
        if (draw)
        {
            //wait for the lock so the object lists are not changed while drawing
            boolean acquired = false;
            try
            {
                lock.acquire();
                acquired = true;

                if (frameBuffer != null)
                {
                    if (backgroundColor != null)
                    {
                        frameBuffer.clear(backgroundColor);
                    }
                    // Both worlds are rendered before either is drawn, and the overlay world is
                    // drawn second, so overlays land on top of the map objects.
                    objectWorld.renderScene(frameBuffer);
                    overlayWorld.renderScene(frameBuffer);

                    objectWorld.draw(frameBuffer);
                    overlayWorld.draw(frameBuffer);

                    // Shows the finished frame only after both worlds have been drawn.
                    frameBuffer.display();
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            catch (OutOfMemoryError e)
            {
                // An out-of-memory error drops this frame and logs memory details; finally still
                // releases the lock, so later frames can draw.
                Log.d("ISError", "Error of out memory");
                Log.memory("ISError");
            }
            finally
            {
                if (acquired)
                    lock.release();
            }
        }
        else
        {
            //just clear and return
            if (backgroundColor != null && frameBuffer != null)
            {
                frameBuffer.clear(backgroundColor);
            }
        }
    }

    /**
     * Finds the closest object along a ray cast from the camera position
     * @param fDirections ray direction
     */
    public void calcMinDistanceAndObject3D(SimpleVector fDirections)
    {
        boolean acquired = false;
        try
        {
            lock.acquire();
            acquired = true;
            // Casts the ray from the camera position, ignoring anything farther than 10000 units,
            // first through the object world and then through the overlay world.
            objectWorld.calcMinDistanceAndObject3D(camera.getPosition(), fDirections, 10000);
            overlayWorld.calcMinDistanceAndObject3D(camera.getPosition(), fDirections, 10000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (acquired)
                lock.release();
        }
    }
}
