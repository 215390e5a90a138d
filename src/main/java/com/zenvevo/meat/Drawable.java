/*
 * Interface for items drawn at an offset, asked for rectangles, and updated.
 */
package com.zenvevo.meat;

import javax.microedition.lcdui.Graphics;

public interface Drawable {
    public boolean draw(Graphics g,int dx,int dy);
    public int[] getBounds();
    public int[] getRect();
    public void update();
}
