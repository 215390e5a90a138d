/*
 * MIDlet lifecycle: startApp sets the shared GameCanvas settings, then creates and shows the menu
 * canvas the first time; later calls only clear the pause flag that pauseApp sets, and destroyApp
 * stops the canvas.
 */
package snow;

import com.zenvevo.meat.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SnowMIDlet extends MIDlet {
    private GameCanvas game;

    public void startApp() {
        GameCanvas.imagePath = "/images/";
        GameCanvas.debugEnabled = false;
        GameCanvas.screenHeight = 128;
        GameCanvas.screenWidth = 128;
        GameCanvas.keyLeft = -6;
        GameCanvas.keyRight = -7;
        // startApp runs again after a pause, so the canvas is built only once.
        if (game == null) {
            game = new SnowMenuCanvas(this, -1, -1);
            game.setFillColor(GameCanvas.makeVec3(0,0,0));
            Display.getDisplay(this).setCurrent(game);
            game.start();
        } else {
            game.paused = false;
        }
    }

    public void pauseApp() {
        if (game != null) game.paused = true;
    }

    public void destroyApp(boolean unconditional) {
        if (game != null) game.stop();
    }
}
