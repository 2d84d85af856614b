/*
 * Builds and updates the 3D objects for one itinerary instruction: a polyline through its steps
 * plus optional start and end plane markers. The objects are created lazily on the first render
 * call and added to the given world; after that, only their textures, lighting and visibility are
 * refreshed, and only when needsUpdate is set, which happens after building and on setVisible. The
 * marker and entering flags are read while building, so they take effect only if set before that
 * first render. removeObjects detaches and clears everything from the world.
 */
package com.ralnono.lbs.itinerary;

import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.utils.JpctUtils;
import com.ralnono.lbs.itinerary.entities.Instruction;
import com.ralnono.lbs.itinerary.entities.Section;
import com.ralnono.lbs.map.entities.Map;
import com.ralnono.lbs.map.render.ISWorld;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Object3D;
import com.threed.jpct.Primitives;
import com.threed.jpct.RGBColor;
import com.threed.jpct.SimpleVector;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that contains the 3D representation of one instruction part
 */
public class InstructionRenderer {

    Instruction instruction;

    /**
     * Defaults to false, so the built objects stay hidden until setVisible(true) is called.
     */
    boolean visible;
    boolean needsUpdate;
    /**
     * Set after the first build attempt so render builds at most once.
     */
    boolean built;
    List<Object3D> polyLines;
    Object3D startMarker;
    Object3D endMarker;
    boolean showStartMarker;
    boolean showEndMarker;
    boolean entering;

    /**
     * Constructor
     */
    public InstructionRenderer(Instruction instruction) {
        if (instruction == null) {
            // Rejects null up front so later reads of the instruction's steps and map id can
            // assume it is present.
            throw new NullPointerException();
        }
        this.instruction = instruction;
    }

    /**
     * Get the map ID
     *
     * @return the map ID, @see Instruction
     */
    public int getMapId() {
        return instruction.mapID;
    }

    /**
     * Sets if the marker is an enter marker
     *
     * @param entering true for enter marker, false for normal marker
     */
    public void setEntering(boolean entering) {
        this.entering = entering;
    }

    /**
     * Set if the markers must be displayed
     *
     * @param showStart include the start marker if true
     * @param showEnd   include the end marker if true
     */
    public void setMarkers(boolean showStart, boolean showEnd) {
        this.showStartMarker = showStart;
        this.showEndMarker = showEnd;
    }

    /**
     * Sets if the 3D objects must be displayed or not
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        // Makes the next render call apply the new visibility to the polyline and markers.
        needsUpdate = true;
    }

    /**
     * Build the polylines and markers for the 3D display
     */
    private void buildObjects(ISWorld world, Map map) {
        // With no map or no steps nothing is built, but built is still set below, so later renders
        // do not try again.
        if ((map != null) && (instruction.steps != null)) {
            // The instruction's own map gives the scale, not the map shown when the route is built:
            // a route's part on another floor is placed at that floor's scale.
            map = InitProvider.getInstance().getMap(instruction.mapID);
            boolean changeMap = instruction.isMapChange();
            if (!changeMap) {
                // Markers
                if (showStartMarker) {
                    // World coordinates are the section's coordinates divided by the map scale,
                    // e.g. a section at (50, 20) with scale 10 gives (5, 2, -0.15); the -0.15
                    // depth places markers apart from the polyline, which lies at 0.
                    SimpleVector vector = new SimpleVector(instruction.getSection(0).x / map.getScale(), instruction.getSection(0).y / map.getScale(), -0.15f);
                    if (entering) {
                        // Enter markers are 1.5 / scale across and normal ones 1.0 / scale, e.g.
                        // 0.15 against 0.1 for scale 10.
                        startMarker = Primitives.getPlane(1, 1.5f / map.getScale());
                    }
                    else {
                        startMarker = Primitives.getPlane(1, 1.0f / map.getScale());
                    }
                    startMarker.setOrigin(vector);
                    startMarker.setTransparency(40);
                    world.addObject(startMarker);
                }
                if (showEndMarker) {
                    // The end marker sits on the last step, the same scale division applied.
                    SimpleVector vector = new SimpleVector(instruction.getSection(instruction.steps.size() - 1).x / map.getScale(), instruction.getSection(instruction.steps.size() - 1).y / map.getScale(), -0.15f);
                    endMarker = Primitives.getPlane(1, 1.0f / map.getScale());
                    endMarker.setOrigin(vector);
                    endMarker.setTransparency(40);
                    world.addObject(endMarker);
                }
                // Elements generation
                List<SimpleVector> vertices = new ArrayList<SimpleVector>();
                for (Section element : instruction.steps) {
                    vertices.add(new SimpleVector(element.x / map.getScale(), element.y / map.getScale(), 0.0));
                }
                // Both width arguments scale with the map, e.g. 0.04 for scale 10, so the line
                // keeps a constant size relative to the map.
                polyLines = JpctUtils.create3DPolyLine(vertices, 0.4f / map.getScale(), 0.4f / map.getScale());
                for (Object3D obj : polyLines) {
                    world.addObject(obj);
                }
            }
            else {
                // For a map-change instruction the flags are overwritten so that render shows only
                // the start marker and gives it the exit texture.
                showStartMarker = true;
                showEndMarker = false;
                entering = true;
                SimpleVector vector = new SimpleVector(instruction.getSection(0).x / map.getScale(), instruction.getSection(0).y / map.getScale(), -0.15f);
                startMarker = Primitives.getPlane(1, 1.5f / map.getScale());
                startMarker.setOrigin(vector);
                startMarker.setTransparency(40);
                world.addObject(startMarker);
            }
        }
        // Forces the render call that triggered the build to apply textures and visibility right
        // away.
        needsUpdate = true;
        built = true;
    }

    /**
     * Render the 3D representation
     */
    public void render(ISWorld world, FrameBuffer frameBuffer, Map map, double scale, float angle) {
        if (!built) {
            buildObjects(world, map);
        }
        if (needsUpdate) {
            if (polyLines != null) {
                for (Object3D polyline : polyLines) {
                    polyline.setAdditionalColor(RGBColor.WHITE);
                    // All polylines share the color texture id held by ItineraryRTO.
                    polyline.setTexture(ItineraryRTO.colorTextureId);
                    polyline.setLighting(1);
                    polyline.setVisibility(visible);
                }
            }
            if (showStartMarker && startMarker != null) {
                // Texture choice: a map change gets the exit texture, otherwise the entering flag
                // picks the enter texture over the plain waypoint one.
                if (instruction.isMapChange()) {
                    startMarker.setTexture("EXIT_WAYPOINT_TEXTURE");
                }
                else {
                    startMarker.setTexture(entering ? "ENTER_WAYPOINT_TEXTURE" : "WAYPOINT_TEXTURE");
                }
                startMarker.setVisibility(visible);
            }
            if (showEndMarker && endMarker != null) {
                endMarker.setTexture("WAYPOINT_TEXTURE");
                endMarker.setVisibility(visible);
            }
            // Cleared so textures and visibility are not reapplied every frame, only after the
            // next setVisible.
            needsUpdate = false;
        }
    }

    /**
     * Remove the 3D representation
     */
    public void removeObjects(ISWorld world) {
        // Each object is removed from the world before it is cleared, and the fields are nulled so
        // a repeated call does nothing.
        if (polyLines != null) {
            for (Object3D polyline : polyLines) {
                world.removeObject(polyline);
                polyline.clearObject();
                polyline = null;
            }
            polyLines.clear();
            polyLines = null;
        }
        if (startMarker != null) {
            world.removeObject(startMarker);
            startMarker.clearObject();
            startMarker = null;
        }
        if (endMarker != null) {
            world.removeObject(endMarker);
            endMarker.clearObject();
            endMarker = null;
        }
    }
}
