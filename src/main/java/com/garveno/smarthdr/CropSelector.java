/*
 * Tracks a rectangular crop selection and lets one or more pointers resize or move it through nine
 * handles. beginTouch picks a handle for a new pointer and records it in touches, dragHandle
 * applies each later movement of that pointer to the edges that handle owns, and endTouch forgets
 * the pointer again. Handles are 0 to 3 for the corners clockwise from top-left, 4 for moving the
 * whole rectangle, and 5 to 8 for the right, bottom, left and top mid-points. When enabled and a
 * limit is set, edges and moves are clamped to the limit. Any drag that would leave the rectangle
 * below the minimum width or height is undone on that axis.
 */
package com.garveno.smarthdr;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Iterator;
import java.util.Vector;

class CropSelector
{
    private Context context = null;
    
    /**
     * The live selection; getSelection hands out this same object, so callers see every later
     * change, and setSelection and reset overwrite it in place rather than replacing it.
     */
    private RectF selection;
    /**
     * Stays null until setLimit is called, and reset sets it back to null; dragHandle clamps only
     * while it is non-null and enabled is true.
     */
    private RectF limit;
    
    /**
     * Gates only the clamping to limit; touches are still accepted and applied while this is
     * false.
     */
    private boolean enabled;
    
    /**
     * Compared with a squared distance after the pxToDp conversions, so a corner or mid-point is
     * grabbed within 70 dp, i.e. a squared value below 4900.
     */
    private int handleRadius = 70;
    /**
     * Recomputed by every beginTouch before it is read, so the starting value of 30 never reaches
     * the comparison.
     */
    private float edgeSize = 30;
    private int maxSize = 2500;
    
    /**
     * Minimums in dp; dragHandle converts them to pixels on each call before comparing them with
     * the selection size.
     */
    private final int minWidth;
    private final int minHeight;
    
    /**
     * Binds a pointer to the handle it grabbed and keeps that pointer's last position, so each
     * drag can apply only the movement since the previous event; the point is copied so later
     * changes to the caller's PointF do not shift it.
     */
    class TouchPoint
    {
        int pointerId;
        int handle;
        PointF point;
        
        TouchPoint(int pointerId, int handle, PointF point)
        {
            this.pointerId = pointerId;
            this.handle = handle;
            this.point = new PointF(point.x, point.y);
        }
    }
    
    /**
     * Holds at most one entry per pointer id, because beginTouch adds an entry only when
     * getHandleIndex finds none.
     */
    private Vector<TouchPoint> touches = new Vector<TouchPoint>();
    
    //returns the index of the selected handle,
    // -1 = be interpreted as nothing being selected
    int getHandleIndex(int pointerId)
    {
        // Linear scan; the first entry with a matching id wins.
        for(TouchPoint tp : touches)
        {
            if(tp.pointerId == pointerId)
                return tp.handle;
        }
        return -1;
    }
    
    CropSelector(Context c)
    {
        minWidth = 50; minHeight = 50;
        limit = null;
        enabled = false;
        context = c;
        
        // The selection starts as an empty rectangle at the origin, so every handle sits at (0,0)
        // until setSelection is called.
        selection = new RectF();
        selection.set(0, 0, 0, 0);
    }
    
    /**
     * Squared distance avoids a square root and keeps the same ordering for comparisons; for a =
     * (3,4) and b = (0,0) it returns 25.
     */
    float distanceSquared(PointF a, PointF b)
    {
        float dx = a.x - b.x;
        float dy = a.y - b.y;

        return dx * dx + dy * dy;
    }
    
    /**
     * Returns to the constructed state: empty selection, no limit, clamping off, no tracked
     * pointers.
     */
    void reset()
    {
        selection.set(0, 0, 0, 0);
        limit = null;
        enabled = false;
        clearTouches();
    }

    /**
     * Clearing the touches means a pointer still down stops moving the selection until it starts a
     * new touch, so its stored position cannot apply a stale delta to the new rectangle.
     */
    void setSelection(RectF rect)
    {
        selection.set(rect);
        clearTouches();
    }

    void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    
    /**
     * Returns true when the pointer was given a handle. It returns false when the pointer is
     * already tracked, or when the point is outside the selection and further than handleRadius
     * from every corner and mid-point.
     */
    boolean beginTouch(int pointerId, PointF point)
    {
        if(getHandleIndex(pointerId) == -1)
        {
            // The top-left corner is the first candidate; each later point replaces it only when
            // strictly closer, so on a tie the earlier handle in this order is kept.
            int handle = 0;
            PointF handlePoint = new PointF(selection.left, selection.top);
            float minDist = distanceSquared(handlePoint, point);
            
            handlePoint = new PointF(selection.right, selection.top);
            float dist = distanceSquared(handlePoint, point);
            if(dist < minDist)
            {
                handle = 1;
                minDist = dist;
            }
            handlePoint = new PointF(selection.right, selection.bottom);
            dist = distanceSquared(handlePoint, point);
            if(dist < minDist)
            {
                handle = 2;
                minDist = dist;
            }
            handlePoint = new PointF(selection.left, selection.bottom);
            dist = distanceSquared(handlePoint, point);
            if(dist < minDist)
            {
                handle = 3;
                minDist = dist;
            }
            
            //mid-points
            handlePoint = new PointF(selection.right, (selection.bottom + selection.top)*0.5f);
            dist = distanceSquared(handlePoint, point);
            if(dist < minDist)
            {
                handle = 5;
                minDist = dist;
            }
            handlePoint = new PointF((selection.left + selection.right)*0.5f, selection.bottom);
            dist = distanceSquared(handlePoint, point);
            if(dist < minDist)
            {
                handle = 6;
                minDist = dist;
            }
            handlePoint = new PointF(selection.left, (selection.bottom + selection.top)*0.5f);
            dist = distanceSquared(handlePoint, point);
            if(dist < minDist)
            {
                handle = 7;
                minDist = dist;
            }
            handlePoint = new PointF((selection.left + selection.right)*0.5f, selection.top);
            dist = distanceSquared(handlePoint, point);
            if(dist < minDist)
            {
                handle = 8;
                minDist = dist;
            }
            
            //handle
            handlePoint = new PointF((selection.right + selection.left)*0.5f, (selection.bottom + selection.top)*0.5f);
            // The centre takes no part in the nearest-handle search; its distance is kept apart
            // for the move test below.
            float absDist = distanceSquared(handlePoint, point);
            // Squared distances carry density squared, so each is converted twice.
            minDist = AppUtils.pxToDp(context, AppUtils.pxToDp(context, minDist));
            absDist = AppUtils.pxToDp(context, AppUtils.pxToDp(context, absDist));

            //handle radius changes based on which axis is the shortest
            if(Math.abs(point.x - (selection.right + selection.left)*0.5f) < Math.abs(point.y - (selection.top + selection.bottom)*0.5f))
            {
                // The grab zone around the centre is 40% of half the side that matches the axis
                // the point is closer to the centre on, rounded. For a 400 x 200 selection and a
                // point 10 px right and 80 px below the centre, the width is used: 200 * 0.4 + 0.5
                // truncates to 80.
                edgeSize = (int)( (selection.width()*0.5f)*0.4f + 0.5f );
            }
            else
            {
                edgeSize = (int)( (selection.height()*0.5f)*0.4f + 0.5f );
            }

            // Converted to dp so it is in the same unit as absDist, which has already been
            // converted.
            edgeSize = AppUtils.pxToDp(context, edgeSize);
            
            // First priority: a point inside the selection and within edgeSize of its centre moves
            // the whole rectangle, even when a corner or mid-point is closer. With edgeSize 80
            // this needs absDist below 6400. contains is given truncated integer coordinates.
            if( selection.contains((int)point.x, (int)point.y) && (absDist < (edgeSize * edgeSize )))
            {
                touches.add(new TouchPoint(pointerId, 4, point));
                return true;
            }
            
            // Second priority: the nearest corner or mid-point, if it lies within handleRadius.
            if(minDist < (handleRadius * handleRadius))
            {
                touches.add(new TouchPoint(pointerId, handle, point));
                return true;
            }
            
            // Last priority: any other point inside the selection also moves it, so a large
            // selection can be dragged from anywhere inside it.
            if(selection.contains((int)point.x, (int)point.y))
            {
                touches.add(new TouchPoint(pointerId, 4, point));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a copy, so changes made by the caller cannot alter the clamping rectangle; returns
     * null when no limit is set.
     */
    RectF getLimit()
    {
        if(limit == null)
            return null;
        return new RectF(limit);
    }

    /**
     * Returns the stored TouchPoint itself, not a copy, so dragHandle can update its position in
     * place.
     */
    TouchPoint findTouch(int pointerId)
    {
        for(TouchPoint tp : touches)
        {
            if(tp.pointerId == pointerId)
            {
                return tp;
            }
        }
        return null;
    }
    
    /**
     * Moves the edges owned by the pointer's handle by the movement since that pointer's last
     * event. A pointer with no entry in touches leaves the selection unchanged.
     */
    void dragHandle(int pointerId, PointF point)
    {
        final TouchPoint tp = findTouch(pointerId);
        if(tp == null)
            return;
        
        int handle = tp.handle;
        
        // Snapshot used at the end to undo the move on any axis that ends up below the minimum
        // size.
        RectF prevSelection = new RectF(selection);
        if(handle != -1)
        {
            // The delta is taken from the stored position, which is then replaced, so each event
            // adds only its own movement. From (100,100) to (110,95) gives diffX 10 and diffY -5.
            final float diffX = point.x - tp.point.x;
            final float diffY = point.y - tp.point.y;
            tp.point.x = point.x;
            tp.point.y = point.y;
            
            // Corner handles move two edges at once. Each clamp checks only the limit side that
            // edge faces, so an edge dragged past the opposite edge is not clamped here; the
            // negative width or height it produces is caught by the minimum-size check below.
            if(handle == 0)
            {
                selection.left += diffX;
                selection.top += diffY;
                
                if(isEnabled() == true && limit != null)
                {
                    if(selection.left < limit.left)
                        selection.left = limit.left;
                    if(selection.top < limit.top)
                        selection.top = limit.top;
                }
            }
            else if(handle == 1)
            {
                selection.right += diffX;
                selection.top += diffY;
                
                if(isEnabled() == true && limit != null)
                {
                    if(selection.right > limit.right)
                        selection.right = limit.right;
                    if(selection.top < limit.top)
                        selection.top = limit.top;
                }
            }
            else if(handle == 2)
            {
                selection.right += diffX;
                selection.bottom += diffY;
                
                if(isEnabled() == true && limit != null)
                {
                    if(selection.right > limit.right)
                        selection.right = limit.right;
                    if(selection.bottom > limit.bottom)
                        selection.bottom = limit.bottom;
                }
            }
            else if(handle == 3)
            {
                selection.left += diffX;
                selection.bottom += diffY;
                
                if(isEnabled() == true && limit != null)
                {
                    if(selection.left < limit.left)
                        selection.left = limit.left;
                    if(selection.bottom > limit.bottom)
                        selection.bottom = limit.bottom;
                }
            }

            else if(handle == 5)
            { // mid-point right
                // Mid-point handles move a single edge, so only one axis of the selection changes.
                selection.right += diffX;
                
                if(isEnabled() == true && limit != null)
                {
                    if(selection.right > limit.right)
                        selection.right = limit.right;
                }
            }
            else if(handle == 6)
            { // mid-point bottom
                selection.bottom += diffY;
                
                if(isEnabled() == true && limit != null)
                {
                    if(selection.bottom > limit.bottom)
                        selection.bottom = limit.bottom;
                }
            }
            else if(handle == 7)
            { // mid-point left
                selection.left += diffX;
                
                if(isEnabled() == true && limit != null)
                {
                    if(selection.left < limit.left)
                        selection.left = limit.left;
                }
            }
            else if(handle == 8)
            { // mid-point top
                selection.top += diffY;
                
                if(isEnabled() == true && limit != null)
                {
                    if(selection.top < limit.top)
                        selection.top = limit.top;
                }
            }
            
            else
            {
                // Handle 4 falls through to here and translates the whole rectangle. With a limit,
                // the moved copy is pushed back inside while keeping its size: with limit.left 0,
                // left 10, width 200 and diffX -30, left becomes -20 and is reset to 0 with right
                // at 200.
                if(isEnabled() == true && limit != null)
                {
                    RectF moved = new RectF(selection);
                    
                    moved.left += diffX;
                    moved.right += diffX;
                    moved.top += diffY;
                    moved.bottom += diffY;

                    if (moved.left < limit.left)
                    {
                        moved.left = limit.left;
                        moved.right = moved.left + selection.width();
                    }
                    // The checks run in order, so if the selection is wider than the limit the
                    // right-edge check runs last and decides the position; the same holds for the
                    // bottom check on height.
                    if (moved.right > limit.right)
                    {
                        moved.right = limit.right;
                        moved.left = moved.right - selection.width();
                    }
                    if (moved.top < limit.top)
                    {
                        moved.top = limit.top;
                        moved.bottom = moved.top + selection.height();
                    }
                    if (moved.bottom > limit.bottom)
                    {
                        moved.bottom = limit.bottom;
                        moved.top = moved.bottom - selection.height();
                    }
                    selection.set(moved);
                }
                else
                {
                    // Without clamping the rectangle moves freely, including outside the view.
                    selection.left += diffX;
                    selection.right += diffX;
                    selection.top += diffY;
                    selection.bottom += diffY;
                }
            }
        }
        
        // Minimums are converted to pixels on every drag; at a density of 2, 50 dp becomes 100 px.
        float w = AppUtils.dpToPx(context, minWidth);
        float h = AppUtils.dpToPx(context, minHeight);
        // Restores only the horizontal edges, so a corner drag that comes out too narrow still
        // keeps its vertical part. A width of 90 px against a 100 px minimum puts left and right
        // back. A negative width from crossed edges is also below the minimum.
        if(selection.width() < w)
        {
            selection.left = prevSelection.left;
            selection.right = prevSelection.right;
        }
                
        if(selection.height() < h)
        {
            selection.top = prevSelection.top;
            selection.bottom = prevSelection.bottom;
        }
    }
    
    /**
     * Copies the values rather than keeping the caller's object; the first call allocates the
     * rectangle and later calls reuse it. The current selection is not adjusted to the new limit
     * until the next drag.
     */
    void setLimit(RectF limit)
    {
        if(this.limit == null)
        {
            this.limit = new RectF(limit);
        }
        else
        {
            this.limit.set(limit);
        }
    }

    void clearTouches()
    {
        touches.clear();
    }
    
    /**
     * Removes every entry for the pointer through the iterator, which the Vector's iterator allows
     * during iteration without a ConcurrentModificationException. The point argument is not read.
     */
    void endTouch(int pointerId, PointF point)
    {
        Iterator<TouchPoint> it = touches.iterator();
        
        while(it.hasNext())
        {
            TouchPoint tp = it.next();
            if(tp.pointerId == pointerId)
            {
                it.remove();
            }
        }
    }
    
    /**
     * Returns the live rectangle, unlike getLimit, which returns a copy.
     */
    RectF getSelection()
    {
        return selection;
    }
    
    boolean isEnabled()
    {
        return enabled;
    }
}
