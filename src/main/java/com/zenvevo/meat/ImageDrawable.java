/*
 * Draws either a whole Image or one rectangular slice of it, with its box centred on the given
 * point. A slice is shown by intersecting the clip with the box, drawing the full image shifted so
 * the slice lands inside the box, and then resetting the clip to GameCanvas.clipRect. When
 * GameCanvas.enabled is false, the whole image is drawn at the anchor rectangle instead.
 */
package com.zenvevo.meat;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a drawable slice of an image.
 * The basic unit in the graphical system, adds a rectangular location
 * and slice into an image.
 **/
public class ImageDrawable extends RectWidget
{
    private int[] clipRect, anchorRect;
    int offsetX,offsetY;
    private Image image;
    private String name;
    
    public ImageDrawable(Image image){
        this(0,0,image);
    }
    
    public ImageDrawable(int x, int y, Image image){
        this(x, y, image, null, null);
    }
    
    /**
     * offsetX puts the slice's centre on the draw point. A 16-wide slice at image x 32 gives
     * offsetX -40, so image column 32 lands at x - 8, the left edge of a 16-wide box centred on x.
     * A missing anchor centres the full image on the point.
     */
    public ImageDrawable(int x, int y, Image image, int[] slice, int[] anchor) {
        super(x, y, image.getWidth(), image.getHeight());
        this.image = image;
        if (slice != null){
            setBounds(slice[0], slice[1], slice[2], slice[3]);
            offsetX = -slice[0]-slice[2]/2;
            offsetY = -slice[1]-slice[3]/2;

            if (anchor == null)
                anchorRect = GameCanvas.makeRect(-image.getWidth()/2, -image.getHeight()/2, 
                                                image.getWidth(), image.getHeight());
            else anchorRect = anchor;
        }
        clipRect = slice;
        this.bounds[0] = x - this.bounds[2]/2;
        this.bounds[1] = y - this.bounds[3]/2;
    }
    
    /**
     * Returns the anchor rectangle when a slice was given, and the plain bounds otherwise.
     */
    public int[] getRect()
    {
        if (anchorRect != null) return anchorRect;
        else
            return getBounds();
    }
    
    public final boolean draw(Graphics g, int x, int y){
        
        if (clipRect==null)
            g.drawImage(image, bounds[0]+x, bounds[1]+y, Graphics.TOP | Graphics.LEFT);
        else
        {
            if (GameCanvas.enabled) {
                g.clipRect(x+bounds[0], y+bounds[1], bounds[2], bounds[3]);
                g.drawImage(image, x+offsetX, y+offsetY, Graphics.TOP | Graphics.LEFT);
                g.setClip(GameCanvas.clipRect[0], GameCanvas.clipRect[1],
                        GameCanvas.clipRect[2], GameCanvas.clipRect[3]);
            }
            else
                g.drawImage(image, anchorRect[0]+x, anchorRect[1]+y, Graphics.TOP | Graphics.LEFT);
        }
        return true;
    }

    public String toString(){
        return "ImageDrawable: "+this.name+" "+image;
    }

    public Image getImage() {
        return this.image;
    }

    
}
