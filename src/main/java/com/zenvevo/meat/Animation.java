/*
 * Holds an ordered array of Drawable frames and plays them by moving a current index as game ticks
 * pass, either looping or bouncing back and forth. Callers drive it with advance, passing a tick
 * counter, and then call paint, which draws only the current frame at the given offset. Every
 * change to the frames goes through refresh, which recomputes the union bounds of all frames and
 * seeds the frame rectangle from those bounds while that rectangle is still zero-sized. The
 * finished flag is set when exactly one frame is held and cleared otherwise; stop and start also
 * set it directly.
 */
package com.zenvevo.meat;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of Drawables to play as animation.
 **/
public class Animation
{
    
    private static final int[] ZERO_RECT = new int[4];
    
    
    /**
     * Shared instance built by the no-argument constructor, so it holds one RectWidget frame.
     */
    static Animation EMPTY = new Animation();
    
    /**
     * Frame rectangle as x, y, width, height. initFrameRect fills it from the bounds only while
     * width and height are both zero, so a rectangle set through setFrameRect survives later
     * refreshes.
     */
    int[] frame = new int[4];
    public boolean enabled = true;
    private int index = 0;
    boolean finished = false;
    
    private transient int playCount = 0;
    private int frameDelay = 1;
    private int playMode = 0;
    /**
     * 65535 means no limit: advance stops the animation only when maxPlays differs from this
     * value.
     */
    private transient int maxPlays = 65535;
    private transient int direction = 3;
    private  transient int tick = 0;
    
    private transient boolean ended = false;
    private transient boolean active = true;
    
    Animation parent = null;

    private Drawable[] frames = new Drawable[0];
    /**
     * Tick value seen by the previous advance call; passing the same value again makes advance
     * return without stepping.
     */
    private transient int lastTick;
    private boolean running =true;
    
    public Animation(){
        this(true);
    }
    
    public Animation(Image image){
        this(new ImageDrawable(image));
    }
    
    /**
     * Cuts numberOfFrames equally sized slices from one horizontal strip. With x 0, w 16 and three
     * frames, the slices start at x 0, 16 and 32, all at the same y.
     */
    public Animation(Image image, int x, int y, int w, int h, int numberOfFrames)
    {
        for (int i=0; i<numberOfFrames; i++)
        {
            int[] frameLocation = GameCanvas.makeRect(x, y, w, h);
            addFrame(new ImageDrawable(0,0,image,frameLocation,null));
            x+=w;
        }
    }
    
    public Animation(Drawable image){
        addFrame(image);
        computeBounds();
        initFrameRect();
    }

    /**
     * With true, starts with a single RectWidget frame; with false, the frame array stays empty
     * and the bounds are all zero.
     */
    public Animation(boolean emptySection) {
        if (emptySection) 
            addFrame(new com.zenvevo.meat.RectWidget());
        computeBounds();
    }


    /**
     * Flattens the current frame onto a solid fill in a new image sized to the union bounds, then
     * replaces every frame with that one image. Painting at the negated bounds origin moves the
     * bounds' top-left corner to the image origin: bounds (-8, -8, 16, 16) paint at (8, 8) into a
     * 16 by 16 image. A null colour falls back to GameCanvas.backgroundColor.
     */
    public void setBackground(int[] rgb) {
        if (rgb==null) {
            rgb = GameCanvas.backgroundColor;
        }
        Image image = GameCanvas.createAlignedImage(getBounds()[2],getBounds()[3], 0);
        Graphics g = image.getGraphics();
        g.setColor(rgb[0],rgb[1],rgb[2]);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        paint(g, -getBounds()[0], -getBounds()[1]);
        int[] frameLocation = new int[4];
        frameLocation[2] = getBounds()[2] ;
        frameLocation[3] = getBounds()[3];
        // The slice starts at 0, 0 and covers the whole image; refresh then recomputes the bounds
        // and marks the now single-frame animation finished.
        frames = new Drawable[]{ new ImageDrawable(0,0,image,frameLocation,frameLocation)};
        refresh();
    }

    /**
     * Returns false only in the stopped state. An inactive animation, or an index past the end,
     * draws nothing but still returns true.
     */
    public boolean paint(Graphics g, int x, int y) {
        // index 0xFFFF marks a finished animation
        if (index == 0xFFFF) return false;
        if (active && (index < frames.length)) 
            frames[index].draw(g,x,y);
        return true;
    }

    public int getFrameCount() {
        return frames.length;
    }

    public void stop() {
        finished = true;
    }

    public Drawable getFrameAt(int i) {
        return frames[i];
    }

    public void start() {
        finished = false;
    }

    public void setPlayMode(int mode) {
        playMode = mode;
    }

    public final Drawable getCurrentFrame() {
        if (frames==null || index >= frames.length || index<0) 
            return null;
        return frames[index];
    }

    public void setFrame(int i) {
        // Out-of-range values are ignored and leave the current index unchanged.
        if (i >= 0 && i <= frames.length-1) index = i;
    }

    /**
     * Copies the array into one a slot longer on each call, then refreshes the bounds and the
     * finished flag.
     */
    public void addFrame(Drawable frame) {
        Drawable[] more = new Drawable[frames.length+1];
        System.arraycopy(frames, 0, more, 0, frames.length);
        more[frames.length] = frame;
        frames = more;
        refresh();
    }
    
    private final void refresh()  {
        computeBounds();
        initFrameRect();
        if (frames.length==1)
            finished = true;
        else {
            finished = false;
        }
    }
    
    
    /**
     * Moves the index at most once per distinct ticks value, and only on every frameDelay-th such
     * call; while GameCanvas.frameCountdown is nonzero nothing moves. In bounce mode each turn
     * skips the end frame so it is not shown twice: four frames play 0, 1, 2, 3, 2, 1, 0, 1 and so
     * on, because index 4 drops to 2 and index -1 rises to 1. Play modes other than 0 and 1 never
     * move the index.
     */
    public final boolean advance(int ticks) {
        if (GameCanvas.frameCountdown != 0 || lastTick==ticks) return running;
            lastTick = ticks;
         int step = 0;
         int startIndex = index;
         tick++;
         if (tick<frameDelay) {
            return true;
         }
         tick = 0;
         // play mode 0 loops, 1 ping-pongs; direction 3 is forward, 4 backward
         if (playMode == 0 || (playMode == 1 && direction == 3)) {
            index++;
            if (index > frames.length-1) {
                playCount++; 
                // Each time an end is reached, one play is counted. Reaching the limit parks the
                // index at 0xFFFF, which makes paint return false and getCurrentFrame return null,
                // and sets running to false.
                if (playCount>=maxPlays && maxPlays!=65535) {
                    index = 0xFFFF;
                    running = false;
                    return false;
                }
                if (playMode == 0) {
                    index = 0;
                }
                else 
                if (playMode == 1) {
                    direction = 4;
                    if (index >= 2)
                        index -= 2;
                    else 
                        index = 0;
                }
            }
         }
         else if (playMode == 1 && direction == 4) {
            index--;
            if (index<0)
            {
                playCount++;
                if (playCount>=maxPlays && maxPlays!=65535) {
                    index = 0xFFFF;
                    running = false;
                    return false;
                }
                direction = 3;
                if (index<= frames.length-2)
                    index+=2;
                else 
                    index = 0;
            }
        }
        
        return true;
    }

    public Drawable[] getFrames() {
        return frames;
    }

    public void setFrames(Drawable[] drawables) {
        frames = drawables;
        refresh();
    }

    /**
     * Copies the first four values, so later changes to the caller's array are not seen.
     */
    public void setFrameRect(int[] bounds){
        System.arraycopy(bounds, 0, frame, 0, 4);
    }

    public final void initFrameRect(){
        if (frame[2]==0&&frame[3]==0){
            System.arraycopy(getBounds(), 0, frame, 0, 4);
        }
    }

    public int[] getFrame(){
        return frame;
    }

    /**
     * Returns the live array, not a copy; setBounds and computeBounds write into it.
     */
    public final int[] getBounds() {
        return bounds==null? null: bounds;
    }

    /**
     * Overwrites the existing array in place, so bounds must already have been allocated by
     * computeBounds.
     */
    public void setBounds(int[] bounds) {
         this.bounds[0] = bounds[0]; 
         this.bounds[1] = bounds[1]; 
         this.bounds[2] = bounds[2]; 
         this.bounds[3] = bounds[3]; 
    }
    
    public void updateAll(){
        for (int i=0; i<frames.length; i++) {
            frames[i].update();
        }
        computeBounds();
    }
    
    private int[] bounds;
    
    /**
     * Grows the first frame's rectangle into the union of all frame rectangles, each held as x, y,
     * width, height. Frames (0, 0, 10, 10) and (-5, 2, 10, 10) give (-5, 0, 15, 12): the left edge
     * moves out by 5 and the width grows to 15, then the lower frame's bottom edge at 12 sets the
     * height. If the first frame has no bounds, the previous values are kept.
     */
    private final void computeBounds() {
            if (bounds==null)
                bounds = new int[4];
            if(frames.length==0)  {
                bounds[0] = 0;
                bounds[1] = 0;
                bounds[2] = 0;
                bounds[3] = 0;
            } else {
                int[] fb = frames[0].getBounds();
                if (fb==null) return;
                bounds[0] = fb[0];
                bounds[1] = fb[1];
                bounds[2] = fb[2];
                bounds[3] = fb[3];
                int[] rect =bounds;
                int k=1;
                for (int i=1; i<frames.length; i++) {
                    fb = frames[i].getBounds();
                    k++;
                    if(fb[0] < rect[0]) {
                        rect[2] += rect[0]-fb[0];
                        rect[0] = fb[0];
                    }
                    if(fb[1] < rect[1]) {
                        rect[3] += rect[1]-fb[1];
                        rect[1] = fb[1];
                    }
                    if(fb[0]+fb[2]-rect[0] > rect[2])
                        rect[2] = fb[0]+fb[2]-rect[0];
                    if(fb[1]+fb[3]-rect[1] > rect[3])
                        rect[3] = fb[1]+fb[3]-rect[1];
                }
            }
        }
    
    /**
     * The empty array zeroes the bounds, and because the animation no longer holds exactly one
     * frame, finished is cleared.
     */
    public void clearFrames()
    {
        frames = new Drawable[0];
        computeBounds();
        refresh();
    }
}
