/*
 * A sprite that also owns child sprites, kept in a doubly linked list sorted by ascending depth,
 * and draws itself and them as one unit. Drawing narrows the graphics clip to the group's clip
 * rectangle, fills its bounds with an optional colour and draws the group's own actor. It then
 * paints each child in list order, so higher depths land on top, and drops any child whose paint
 * returns false. A group built with a rectangle has fixed bounds and clip; a group built without
 * one takes its bounds from the union of its children's extents each time a child is inserted.
 * update and step are passed on to children whose flags have bit 0x0400 set.
 */
package com.zenvevo.meat;

import javax.microedition.lcdui.Graphics;

public class DrawableGroup extends Sprite 
{
    /**
     * When true, update and step return true at once without touching the children or the sprite
     * itself.
     */
    public boolean disabled=false;
    // 804001 always paints, 804003 paints once more and then becomes 804002, which skips painting
    public int renderFlags = 804001;
    private int[] color = null;
    
    private Sprite firstChild;
    
    /**
     * baseRect is the fixed rectangle from the four-argument constructor; unionRect is the union
     * of the children, used when baseRect is absent. Either one supplies the unshifted origin to
     * which offsetBounds adds the position.
     */
    private int[] baseRect, unionRect;
    private int[] clipRect = null;
    private int[] savedClip = new int[4];
    private int[] scratchRect = new int[4];

    private int[] bounds = null;
    
    static final int[] EMPTY = new int[4];
    private boolean dirty = false;
    
    public DrawableGroup()
    {
    }

    /**
     * Uses the same rectangle for the bounds, the clip and the actor's frame rectangle. Because
     * baseRect is then set, inserting children leaves the bounds unchanged.
     */
    public DrawableGroup (int x, int y, int w, int h)
    {
        baseRect = GameCanvas.makeRect(x, y, w, h);
        bounds = GameCanvas.makeRect(x, y, w, h);
        clipRect = GameCanvas.makeRect(x, y, w, h);
        getActor().setFrameRect(GameCanvas.makeRect(x, y, w, h));
    }

    
    public void setActor(Animation actor) {
        super.setActor(actor);
    }

    /**
     * Re-applies the current position on every call, so the result reflects any move since the
     * last draw. A group with neither rectangle returns the shared zero rectangle.
     */
    public int[] getWorldBounds() {
        offsetBounds(position[0], position[1]);
        return bounds != null ? bounds : EMPTY;
    }
    
    /**
     * insert a child before the given depth
     */
    public final void insertChild(Sprite child, int depth)
    {
        child.depth = depth;
        
        if (firstChild != null)
        {
            for (Sprite s=firstChild; s!=null; s=s.nextSibling)
            {
                if (s.depth > depth)
                {
                    child.nextSibling = s;
                    child.prevSibling = s.prevSibling;
                    if(child.prevSibling != null)
                        child.prevSibling.nextSibling = child;
                    s.prevSibling = child;
                    if (firstChild == s)
                    {
                        firstChild = child;
                    }
                    break;
                }
                else if (s.nextSibling == null)
                {
                    s.nextSibling = child;
                    child.prevSibling = s;
                    child.nextSibling = null;
                    break;
                }
            }
        }
        else
        {
            firstChild = child;
            firstChild.nextSibling = null;
            firstChild.prevSibling = null;
        }
        
        // Only groups without a fixed rectangle track their children's extents.
        if(baseRect==null){
            child.updateBounds();
            updateUnionBounds();
        }
    }
    
    /**
     * add a child to the group at the place given by its depth property.
     */
    public final void addChild(Sprite child)
    {
        insertChild(child, child.depth);
    }
    
    /**
     * Bounds are not recomputed, and the removed child's own links are left as they are.
     */
    public final void removeChild(Sprite child)
    {
        if(child.prevSibling != null)
            child.prevSibling.nextSibling = child.nextSibling;
        if (child.nextSibling != null)
            child.nextSibling.prevSibling = child.prevSibling;
        if (firstChild == child)
            firstChild = child.nextSibling;
    }
    
    /**
     * With palette mode 1, (200, 100, 60) sums to 360 and maps to white, while (100, 100, 100)
     * sums to 300 and maps to black. Null turns the fill off.
     */
    public void setColor(int[] color) {
        // palette mode 1 is black and white
        if (color!=null && GameCanvas.paletteMode == 1){
            if(color[0]+color[1]+color[2]>350)
                this.color = GameCanvas.WHITE;
            else
                this.color = GameCanvas.BLACK;
        }else
            this.color = color;
    }
    public int[] getColor() {
        return color;
    }
    
    public final boolean update(byte ticks) {
        if (disabled) return true;
        lastValue = ticks;
        for (Sprite s=firstChild; s!=null;s=s.nextSibling){
            if((s.flags &0x0400) >0){
                s.update(ticks);
            }
        }
        return super.update(ticks);
    }
    
    private int lastFlag, lastValue;
    
    public final boolean step(byte flag) {
        if (disabled) return true;
        lastFlag = flag;
        for (Sprite s=firstChild; s!=null;s=s.nextSibling){
            if((s.flags &0x0400) >0){
                s.step(flag);
            }
        }
        return super.step(flag);
    }
    
    public void clearChildren()
    {
        Sprite s = firstChild;
        while (s != null)
        {
            Sprite temp = s;
            s = s.nextSibling;
            temp.prevSibling = null;
            temp.nextSibling = null;
        }
        firstChild = null;
    }
    private int offsetX, offsetY; 

    /**
     * offsetX and offsetY turn world bounds back into coordinates relative to the draw origin.
     * bounds[0] is the rectangle's x plus position[0], so adding x minus position[0] places the
     * fill at the rectangle's x plus x.
     */
    public boolean drawActor(int x, int y, Graphics g) 
    {
        if (renderFlags == 804002)
            return true;
        if (renderFlags == 804003)
            renderFlags = 804002;
        offsetX = x - position[0];
        offsetY = y - position[1];
        int[] oldClip = null;
        if (clipRect!=null) {
            
            // The caller's clip is saved so it can be restored after the children are drawn. The
            // narrowed clip, read back after the intersection, is published in GameCanvas.clipRect
            // so ImageDrawable can reset to it after its own slice clipping.
            savedClip[0] = g.getClipX();
            savedClip[1] = g.getClipY();
            savedClip[2] = g.getClipWidth();
            savedClip[3] = g.getClipHeight();
            int[] nextClip = offsetClip(x,y);
            oldClip = GameCanvas.clipRect;
            if(savedClip!=null) {
                g.clipRect(nextClip[0], nextClip[1], nextClip[2], nextClip[3]);
                nextClip[0] = g.getClipX();
                nextClip[1] = g.getClipY();
                nextClip[2] = g.getClipWidth();
                nextClip[3] = g.getClipHeight();
                GameCanvas.clipRect = nextClip;
            }
        }
        int[] b = getWorldBounds();

        if (color!=null && bounds!=null){
            g.setColor(color[0],color[1],color[2]);
            g.fillRect(b[0]+offsetX, b[1]+offsetY, b[2],b[3]);
        }
        
        super.drawActor(x,y,g);
        for (Sprite s=firstChild; s!=null; s=s.nextSibling){
            // Removing during the walk works because removeChild leaves s.nextSibling in place, so
            // the loop still reaches the next child.
            if(!s.paint(x,y,g)) this.removeChild(s);
        }
        // Restores both the graphics clip and GameCanvas.clipRect, so whatever is drawn after this
        // group uses the caller's clip.
        if (clipRect!=null){
            GameCanvas.clipRect = oldClip;
            g.setClip(savedClip[0], savedClip[1], savedClip[2] , savedClip[3] );
        }
        
        return true;
    }
    
    
    /**
     * Needs at least one child, since the first child's extent seeds the union. The arrays are
     * allocated once and then reused. The result becomes this group's bounds and the actor's frame
     * rectangle and bounds, and is then shifted by the position.
     */
    public void updateUnionBounds(){
        
        if (unionRect==null){
            unionRect = new int[4];
            bounds = new int[4];
        }
        Sprite s = firstChild;
        System.arraycopy(s.getExtent(), 0, unionRect, 0, 4);
        s = s.nextSibling;
        for (;s!=null; s=s.nextSibling){
            unionRect = GameCanvas.unionRect(unionRect, s.getExtent());
        }
        System.arraycopy(unionRect, 0, bounds, 0, 4);
        getActor().setFrameRect(GameCanvas.makeRect(unionRect[0],unionRect[1], unionRect[2], unionRect[3]));
        getActor().setBounds(unionRect);
        offsetBounds(position[0], position[1]);
        updateBounds();
    }
    
    /**
     * Returns the shared scratch array, so each call overwrites the previous result.
     */
    private int[] offsetClip(int x, int y) {
        if (clipRect==null) return null;
        scratchRect[0] = clipRect[0]+x;
        scratchRect[1] = clipRect[1]+y;
        scratchRect[2] = clipRect[2];
        scratchRect[3] = clipRect[3];
        return scratchRect;
    }
    
    /**
     * Only the origin moves; width and height stay as they were last copied into bounds.
     */
    private void offsetBounds(int x, int y) {
        if (baseRect!=null) {
            bounds[0] = baseRect[0]+x;
            bounds[1] = baseRect[1]+y;
        } else if (unionRect!=null) {
            bounds[0] = unionRect[0]+x;
            bounds[1] = unionRect[1]+y;
        }
    }
}
