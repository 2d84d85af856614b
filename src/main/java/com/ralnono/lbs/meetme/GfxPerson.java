/*
 * Draws a located person on a 2D map canvas as a tinted position icon with a pulsing circle, plus
 * a name label made of a nine-patch background, a square portrait and the name text, and handles
 * taps on the icon. setResources must run first: it builds the paints, loads the bitmaps, computes
 * the label box once from the person's name and color, and sets the flag that both draw methods
 * check. render2D calls drawIcon, which also moves hitRect to the icon's current screen rectangle,
 * and then drawName. The touch handlers hit-test against that last-drawn hitRect, and a tap that
 * starts and ends on it flips displayed, which shows or hides the pulse and the label.
 */
package com.ralnono.lbs.meetme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.SystemClock;
import android.text.DynamicLayout;
import android.text.TextPaint;

import com.ralnono.lbs.R;
import com.ralnono.lbs.common.CommonConstants;
import com.ralnono.lbs.common.utils.geometry.Position;
import com.ralnono.lbs.map.entities.Map;
import com.ralnono.lbs.map.entities.ZonePoi;
import com.ralnono.lbs.map.render.ERenderMode;
import com.ralnono.lbs.map.render.ETouchObjectResult;
import com.ralnono.lbs.map.render.IRTO;
import com.ralnono.lbs.map.render.ISObject3D;
import com.ralnono.lbs.map.render.ISWorld;
import com.ralnono.lbs.map.render.Touch;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.SimpleVector;

/**
 * Graphical representaiton of a person
 */
public class GfxPerson implements IRTO {

    /**
     * Shared by all instances and incremented in the constructor, so the first instance gets ID 1,
     * the next 2, and so on.
     */
    private static int instanceCount = 0;

    /**
     * Static, so it is decoded once by the first setResources call of any instance and reused by
     * all of them; freeResources leaves it in place.
     */
    private static Bitmap defaultPortrait = null;
    /**
     * Set true at the end of setResources and false in freeResources; both draw methods skip their
     * work while it is false.
     */
    private boolean initialized = false;

    private int rtoId;
    private Person person = null;
    /**
     * Flipped by a tap on the icon; while false the pulse and the name label are not drawn, but
     * the icon and its hit area still are.
     */
    private boolean displayed = true;

    // name area + portrait
    private TextPaint namePaint = null;
    private NinePatchDrawable nameBackground = null;
    private Rect nameBounds = null; // position and size (unscaled)
    private int nameBoxWidth;
    private int nameBoxHeight;
    /**
     * Distance from the location's x to the label's left edge, so the label starts this far left
     * of the icon.
     */
    private int nameBackgroundHOffset;
    private Rect nameRect = null; // position and size (unscaled)
    private int pictureSize;
    private int nameTextSize;
    /**
     * Gap between the square portrait and the start of the name text.
     */
    private int nameTextSpace;
    /**
     * Distance from the bottom of the content box up to the text baseline, computed so the text
     * sits vertically centered.
     */
    private int nameTextOffsetY;

    // position icon
    private Rect hitRect = null;
    private Bitmap positionIcon = null;
    /**
     * Size of the drawn icon, which is also the size of the tap area.
     */
    private int locWidth;
    private int locHeight;
    private Paint iconPaint = null;
    /**
     * Fill for the pulse circle; drawIcon rewrites its alpha every frame, while strokePaint keeps
     * alpha 140.
     */
    private Paint fillPaint = null;
    private Paint strokePaint = null;
    /**
     * Radius the pulse circle approaches just before it restarts from zero.
     */
    private int animRadius;

    // clicked
    private boolean pressed = false;
    /**
     * Cleared together with pressed whenever a gesture is cancelled or released.
     */
    private boolean pointerPressed = false;
    /**
     * Screen point where the press began; onTouchMove cancels the tap once the finger drifts too
     * far from it.
     */
    private Point touchStart = new Point();


    /**
     * Constructor
     * @param aPerson the person to represent
     */
    public GfxPerson(Person aPerson)
    {
        // Pre-increment makes IDs start at 1; this is the value getRtoID returns.
        rtoId = ++instanceCount;
        person = aPerson;

    }

    @Override
    public GfxPerson cloneRTO() {
        // not used yet
        return null;
    }

    /**
     * Copies the new data into the held Person instead of replacing it; paints and label sizes
     * derived from the name and color are only recomputed by setResources.
     */
    public void update(Person aPerson)
    {
        person.update(aPerson);
    }

    public boolean isInit()
    {
        return initialized;
    }

    @Override
    public int getRtoID() {
        return rtoId;
    }

    @Override
    public ZonePoi getZonePoi() {
        return null;
    }

    @Override
    public void setZonePoi(ZonePoi aZone) {
        // not used

    }

    @Override
    public ISObject3D get3DObject() {
        // not used
        return null;
    }

    @Override
    public int getMapID() {
        // Returns -1 when the person has no location.
        if(person.getLocation() != null) {
            return person.getLocation().getMapID();
        } else {
            return -1;
        }
    }

    @Override
    public void setResources(Resources aResources) {

        int color = person.getColor();
        String name = person.getName();

        // default portrait
        if(defaultPortrait == null) {
            // Only decoded when no instance has loaded it yet.
            defaultPortrait = BitmapFactory.decodeResource(aResources, R.drawable.ralnono_meetme_person_default_portrait);
        }

        // position icon
        positionIcon = BitmapFactory.decodeResource(aResources, R.drawable.ralnono_meetme_position);
        locWidth = aResources.getDimensionPixelSize(R.dimen.ralnono_meetme_person_loc_width);
        locHeight = aResources.getDimensionPixelSize(R.dimen.ralnono_meetme_person_loc_height);
        hitRect = new Rect();

        iconPaint = new Paint();
        // Forces full opacity so the MULTIPLY filter tints the icon's colors while the icon keeps
        // its own transparency.
        int actualColor = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
        PorterDuffColorFilter filter = new PorterDuffColorFilter(actualColor, PorterDuff.Mode.MULTIPLY);
        iconPaint.setColorFilter(filter);

        animRadius = aResources.getDimensionPixelSize(R.dimen.ralnono_meetme_person_loc_anim_radius);

        fillPaint = new Paint();
        fillPaint.setColor(color);
        // Initial value only; drawIcon overwrites it on every frame to fade the pulse.
        fillPaint.setAlpha(140);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setColor(color);
        strokePaint.setAlpha(140);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3.0f);
        strokePaint.setAntiAlias(true);

        // name area
        pictureSize = aResources.getDimensionPixelSize(R.dimen.ralnono_meetme_person_picture);
        nameTextSize = aResources.getDimensionPixelSize(R.dimen.ralnono_meetme_person_name_text);
        nameTextSpace = aResources.getDimensionPixelSize(R.dimen.ralnono_meetme_person_name_text_space);
        nameBackgroundHOffset = aResources.getDimensionPixelSize(R.dimen.ralnono_meetme_person_name_background_h_offset);
        float shadowRadius = aResources.getDimension(R.dimen.ralnono_meetme_person_name_text_shadow_radius);

        // calculate names area sizes

        // text length
        namePaint = new TextPaint();
        namePaint.setColor(color);
        namePaint.setAntiAlias(true);
        namePaint.setAlpha(0xff);
        namePaint.setTextSize(nameTextSize);
        // A white shadow with no offset, drawn around the glyphs.
        namePaint.setShadowLayer(shadowRadius, 0, 0, 0xffffffff);
        // Pixel width of the name in this paint, used to size the label box.
        int textLength = (int)DynamicLayout.getDesiredWidth(name, namePaint);

        // get background
        nameBackground = (NinePatchDrawable)aResources.getDrawable(R.drawable.ralnono_meetme_person_name_background);
        Rect padding = new Rect();
        // Fills padding with the nine-patch's content insets, which surround the content box.
        nameBackground.getPadding(padding);

        // calculate whole height
        int boxHeight = Math.max(nameTextSize, pictureSize);

        // enlarge if background minimum size is greater
        int paddedHeight = padding.top + boxHeight + padding.bottom;
        int bgMinHeight = nameBackground.getMinimumHeight();

        // Example: text size 30 and picture size 40 give boxHeight 40; with top and bottom padding
        // 5 the padded height is 50, and a background minimum of 60 grows boxHeight to 50.
        if(paddedHeight < bgMinHeight) {
            boxHeight += bgMinHeight - paddedHeight;
        }

        // whole width: square picture + space + text
        int boxWidth = boxHeight + nameTextSpace + textLength;

        // The portrait is a square as tall as the box, so the width starts with boxHeight; the
        // same rule then widens the box when padding plus content is narrower than the background
        // minimum.
        int paddedWidth = padding.left + boxWidth + padding.right;
        int bgMinWidth = nameBackground.getMinimumWidth();

        if(paddedWidth < bgMinWidth
                ) {
            boxWidth += bgMinWidth - paddedWidth;
        }

        // the content box inside the background padding
        nameRect = new Rect(padding.left, padding.top, padding.left + boxWidth, padding.top +boxHeight);

        // the name background bounds, updated when drawing
        nameBounds = new Rect();

        // whole size of the name background including padding
        nameBoxWidth = padding.left + nameRect.width() + padding.right;
        // Full label size, padding plus content, which is at least the background's minimum size.
        nameBoxHeight = padding.top + nameRect.height() + padding.bottom;

        Rect textBounds = new Rect();
        namePaint.getTextBounds(name, 0, name.length(), textBounds);
        // Uses the actual glyph bounds of the name; example: content height 50 and text height 20
        // give 15, so the baseline sits 15 px above the content bottom.
        nameTextOffsetY = (nameRect.height() - textBounds.height()) / 2;

        // flag to consider the resources ready for drawing
        initialized = true;
    }

    @Override
    public void freeResources() {

        // Cleared first so the draw methods stop using the fields set to null below; a null
        // hitRect also makes the touch handlers ignore taps.
        initialized = false;

        // name area
        nameBackground = null;
        namePaint = null;
        nameRect = null;
        nameBounds = null;

        // position icon
        hitRect = null;
        positionIcon = null;
        iconPaint = null;
        fillPaint = null;
        strokePaint = null;

    }

    @Override
    public void setDisplayEnabled(boolean aEnable) {
        // not used

    }

    @Override
    public void render2D(Canvas aCanvas, double aRatio, Point aToken, float aAngle) {

        // Nothing is drawn without a location; the label is drawn after the icon, so it paints
        // over it.
        if(person.hasLocation()) {
            drawIcon(aCanvas, aToken, aRatio, aAngle);
            drawName(aCanvas, aToken, aRatio, aAngle);
        }

    }

    public void drawIcon(Canvas aCanvas, Point aToken, double aRatio, float aAngle) {

        Position loc = person.getLocation();
        // Also requires initialized, since the paints and the icon bitmap are null before
        // setResources.
        if(loc != null && initialized) {

            // compute final positions
            Point imgLoc = new Point((int)(loc.getCoord().x * aRatio + aToken.x), (int)(loc.getCoord().y * aRatio + aToken.y));

            // The pulse is drawn only while the label is shown.
            if(displayed) {
                // draw animation
                long halfAnimationDuration = 1200;
                // Fraction through a 1200 ms cycle in [0, 1); example: at 1500 ms elapsed it is
                // 300/1200 = 0.25, giving fill alpha 105 and a radius of a quarter of animRadius.
                float disk = (SystemClock.elapsedRealtime() % halfAnimationDuration) / ((float)halfAnimationDuration);
                fillPaint.setAlpha((int)(140 * (1.0f - disk)));
                aCanvas.drawCircle(imgLoc.x, imgLoc.y, animRadius * disk, fillPaint);
                aCanvas.drawCircle(imgLoc.x, imgLoc.y, animRadius * disk, strokePaint);
            }

            // the hit area is centered on the graphical location
            hitRect.left = imgLoc.x - locWidth / 2;
            hitRect.top = imgLoc.y - locHeight / 2;
            hitRect.right = hitRect.left + locWidth;
            hitRect.bottom = hitRect.top + locHeight;

            // A null source rectangle draws the whole bitmap, scaled into hitRect.
            aCanvas.drawBitmap(positionIcon, null, hitRect, iconPaint);
        }
    }

    public void drawName(Canvas aCanvas, Point aToken, double aRatio, float aAngle) {

        Position loc = person.getLocation();
        Bitmap portrait = person.getPortrait();

        // draw only if the icon is drawn
        if(displayed && initialized && loc != null) {

            // compute final positions
            Point imgLoc = new Point((int)(loc.getCoord().x * aRatio + aToken.x), (int)(loc.getCoord().y * aRatio + aToken.y));

            // keep canvas state
            if(aAngle != 0.0f) {
                // Save and restore both happen only when the angle is non-zero, so they stay
                // paired.
                aCanvas.save();
                // Rotates by -aAngle about the location, undoing the given angle around the
                // label's anchor.
                aCanvas.rotate(-aAngle, imgLoc.x, imgLoc.y);
            }

            // update name background bounds around the position
            nameBounds.left = imgLoc.x - nameBackgroundHOffset;
            // The label's bottom edge sits on the location, so the label is drawn above the icon.
            nameBounds.top = imgLoc.y - nameBoxHeight;
            nameBounds.right = nameBounds.left + nameBoxWidth;
            nameBounds.bottom = nameBounds.top + nameBoxHeight;

            nameBackground.setBounds(nameBounds);
            nameBackground.draw(aCanvas);

            // calculate content area bounds
            Rect contentDst = new Rect(nameBounds.left + nameRect.left, nameBounds.top + nameRect.top, nameBounds.left + nameRect.left + nameRect.width(), nameBounds.top + nameRect.top + nameRect.height());

            // draw text
            aCanvas.drawText(person.getName(), contentDst.left + nameRect.height() + nameTextSpace, contentDst.bottom - nameTextOffsetY, namePaint);

            // calculate picture bounds
            Rect pictureDst = new Rect(contentDst.left, contentDst.top, contentDst.left + contentDst.height(), contentDst.bottom);

            // draw picture (squared)
            if(portrait != null) {
                // The portrait fills the left square of the content box, its side equal to the
                // content height; the shared default is used only when the person has none.
                aCanvas.drawBitmap(portrait, null, pictureDst, null);
            } else if(defaultPortrait != null) {
                aCanvas.drawBitmap(defaultPortrait, null, pictureDst, null);
            }

            // restore canvas
            if(aAngle != 0.0f) {
                aCanvas.restore();
            }
        }
    }

    @Override
    public void render3D(ISWorld aWorld, FrameBuffer aFrameBuffer, Map aMap, double aRatio, float aAngle) {
        // not used

    }

    @Override
    public void remove3DObject(ISWorld aWorld) {
        // not used

    }

    @Override
    public void setZoneOffset(SimpleVector aOffset) {
        // not used

    }

    @Override
    public SimpleVector getZoneOffset() {
        // not used
        return null;
    }

    @Override
    public void setRenderMode(ERenderMode aRendermode) {
        // not used

    }

    @Override
    public ERenderMode getRenderMode() {
        // not used
        return null;
    }

    @Override
    public ETouchObjectResult onTouchDown(Touch aTouch) {

        // Touches outside the icon are left for other objects.
        ETouchObjectResult ret = ETouchObjectResult.RESULT_NOTHING;

        // check if we have touched the position icon
        if (person.hasLocation() && hitRect != null && hitRect.contains(aTouch.getPosition().x, aTouch.getPosition().y)) {
            // A press starts only when the touch lands inside the rectangle from the last drawIcon
            // call.
            pressed = true;
            touchStart.set(aTouch.getPosition().x, aTouch.getPosition().y);
            ret = ETouchObjectResult.RESULT_CONSUME;
        }

        return ret;

    }

    @Override
    public ETouchObjectResult onTouchPointerDown(Touch aTouch) {
        // not used
        return ETouchObjectResult.RESULT_NOTHING;
    }

    @Override
    public ETouchObjectResult onTouchMove(Touch aTouch) {

        ETouchObjectResult ret = ETouchObjectResult.RESULT_NOTHING;

        // Moves matter only while a press is active.
        if(pressed || pointerPressed) {

            // tap with multitouch should be useless
            if(aTouch.isMultiTouch()) {
                // A second finger cancels the tap, and the move is not consumed.
                pressed = false;
                pointerPressed = false;
            } else {
                // ignore if discrepancy too high
                Point newPos = aTouch.getPosition();
                int xDiff = Math.abs(newPos.x - touchStart.x);
                int yDiff = Math.abs(newPos.y - touchStart.y);
                // Drifting past the threshold on either axis cancels the tap; example: starting at
                // (100,100), a move to x = 100 + CLICKABLE_ZONE_SIZE + 1 cancels it.
                if (xDiff > CommonConstants.CLICKABLE_ZONE_SIZE || yDiff > CommonConstants.CLICKABLE_ZONE_SIZE) {
                    pressed = false;
                    pointerPressed = false;
                }
                // Still consumed when the press was just cancelled, so the move is not passed on.
                ret = ETouchObjectResult.RESULT_CONSUME;
            }
        }

        return ret;
    }

    @Override
    public ETouchObjectResult onTouchPointerUp(Touch aTouch) {
        // not used
        return ETouchObjectResult.RESULT_NOTHING;
    }

    @Override
    public ETouchObjectResult onTouchUp(Touch aTouch) {

        ETouchObjectResult ret = ETouchObjectResult.RESULT_NOTHING;

        // check if we just clicked the person
        if(pressed && hitRect != null && hitRect.contains(aTouch.getPosition().x, aTouch.getPosition().y)) {
            // reverse the display state
            displayed = !displayed;
            // Only a release inside the icon, after a press that was not cancelled, toggles the
            // label.
            ret = ETouchObjectResult.RESULT_CONSUME;
        }

        // restore to "nothing" state when released
        pressed = false;
        // Reset whether or not the release hit, so the next gesture starts clean.
        pointerPressed = false;

        return ret;
    }

}
