/*
 * Ends the last level by key code, waits through the closing messages into browse mode, scrolls
 * its view to the edges and then cycles through the levels with fire.
 */
package snow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameCompleteTest {

    @Test
    public void afterTheLastLevelTheClosingMessagesLeadToBrowsingEveryLevel() throws Exception {
        final LevelScene level = Phone.newGame();
        // 9 9 0 3 ends the level as level 3, the last one.
        Phone.keys("9903");
        for (int i = 12; i <= 15; i++) Phone.shows(level, LevelScene.messages[i]);
        Phone.waitFor("browse mode", new Phone.Condition() {
            public boolean holds() { return level.state == 10; }
        });
        assertEquals("the first level", 0, level.levelIndex);
        assertEquals(330, level.world.getBounds()[2]);

        int[] view = level.worldView.getBounds();
        assertEquals(0, view[0]);
        Phone.hold(Phone.RIGHT, 3000);
        // The view is read again without another getBounds call, so these checks rely on the array
        // following the view as it scrolls; at the right end its x is 330 minus its width.
        assertEquals("scrolled to the right end of the world", 330 - view[2], view[0]);
        Phone.hold(Phone.UP, 1500);
        assertEquals("scrolled to the top", 0, view[1]);
        Phone.hold(Phone.DOWN, 1500);
        assertTrue("down", view[1] > 0);

        // Widths of levels 2, 3 and 1 in the order fire reaches them; (i + 1) % 3 wraps from the
        // last level back to the first.
        int[] widths = {600, 390, 330};
        for (int i = 0; i < 3; i++) {
            final int next = (i + 1) % 3, width = widths[i];
            Phone.tap(Phone.FIRE);
            Phone.waitFor("level " + (next + 1) + ", " + width + " wide", new Phone.Condition() {
                public boolean holds() {
                    return level.levelIndex == next && level.worldView != null && level.world.getBounds()[2] == width;
                }
            });
        }
    }
}
