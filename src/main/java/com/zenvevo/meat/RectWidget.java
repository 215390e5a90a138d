/*
 * A rectangle drawable: draw fills its bounds shifted by the offset when visible and only outlines
 * them when hidden, and getRect and getBounds hand out the same live bounds array.
 */
package com.zenvevo.meat;

import javax.microedition.lcdui.Graphics;

public class RectWidget implements Drawable {
    protected int[] bounds;
    private int[] color = GameCanvas.BLACK;
    public boolean visible = true;

    public RectWidget(int x,int y,int width,int height) {
        bounds = GameCanvas.makeRect(x, y, width, height);
    }
    /**
     * Leaves bounds null, so draw does nothing and getBounds returns DrawableGroup.EMPTY;
     * setBounds writes into bounds and so needs the other constructor.
     */
    public RectWidget() {

    }
    public boolean draw(Graphics g, int dx, int dy) {
        if(bounds != null) {
            g.setColor(color[0], color[1], color[2]);
        } else {
            return true;
        }
        if(isVisible()) {
            g.fillRect(bounds[0] + dx, bounds[1] + dy, bounds[2], bounds[3]);
        } else {
            g.drawRect(bounds[0] + dx, bounds[1] + dy, bounds[2], bounds[3]);
        }
        return true;
    }
    public void setBounds(int x, int y, int width, int height) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = width;
        bounds[3] = height;
    }
    public int[] getRect() {
        return getBounds();

    }
    public int[] getBounds() {
        return bounds != null?bounds:DrawableGroup.EMPTY;
    }
    public void update() {
    }
    public void setColor(int[] color) {
        // In palette mode only black or white is used, picked by brightness
        if (GameCanvas.paletteMode==1) {
            // A channel sum above 350 counts as bright: {200, 200, 0} sums to 400 and becomes
            // white.
            if (color[0] + color[1] + color[2]>350) {
                this.color = GameCanvas.WHITE;
            } else {
                this.color = GameCanvas.BLACK;
            }
        } else {
            this.color = color;
        }
    }
    public boolean isVisible() {
        return visible;
    }
}
