/*
 * Stand-in for FullCanvas of the Nokia UI API, which no package registry serves: a MIDP Canvas
 * that takes the full screen. It holds only what GameCanvas uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
