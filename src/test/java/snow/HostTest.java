/*
 * Makes the phone's pause and resume calls through MicroEmulator's MIDlet access and uses the tick
 * counter to check that the loop stops and starts again. It then checks that the same canvas is
 * back on the display and that key 4 ends the MIDlet.
 */
package snow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zenvevo.meat.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The host's calls: pauseApp and startApp as MicroEmulator makes them, then key 4 to quit. */
public class HostTest {

    @Test
    public void pauseStopsTheStepsResumeGoesOnWithTheSameCanvasAndKeyFourQuits() throws Exception {
        final SnowMenuCanvas canvas = Phone.start();
        final MIDlet midlet = canvas.getMidlet();
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        host.pauseApp();
        // The wait lets a tick already under way finish before the count is taken, so the count
        // stays the same over the next 500 ms only if the loop has stopped.
        Thread.sleep(200);
        int ticks = Phone.intOf(canvas, "tickCount");
        Thread.sleep(500);
        assertEquals("paused", ticks, Phone.intOf(canvas, "tickCount"));
        host.startApp();
        final int paused = ticks;
        Phone.waitFor("the steps to go on", new Phone.Condition() {
            // More than five ticks past the paused count shows the loop is running again, not just
            // one late tick.
            public boolean holds() throws Exception { return Phone.intOf(canvas, "tickCount") > paused + 5; }
        });
        assertSame(canvas, GameCanvas.instance);
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());

        Phone.tap('4');
        Phone.waitFor("destroyApp to stop the loop and notifyDestroyed to hand MicroEmulator its launcher", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Boolean.FALSE.equals(Phone.get(canvas, "running")) && MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }
}
