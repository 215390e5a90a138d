/*
 * Starts the game on its title screen and checks it through fields and sprites reached with
 * Phone.get. It first checks that all four menu buttons begin wholly off screen, then waits until
 * each lies within the game width. It then finds the penguin and waits until its x position
 * changes and a flake sprite sits among the title screen's children. The find helper walks that
 * child chain for both checks.
 */
package snow;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvevo.meat.Sprite;

import org.junit.Test;

public class StartTest {

    @Test
    public void titleScreenShowsFlakesWalkingPenguinAndFourButtonsSlidingIn() throws Exception {
        final SnowMenuCanvas canvas = Phone.start();
        final Sprite[] buttons = (Sprite[]) Phone.get(canvas, "menuItems");
        final int width = canvas.getGameWidth();
        for (int i = 0; i < 4; i++) {
            assertNotNull("menu button " + (i + 1), buttons[i]);
            // A button counts as off screen when its left edge is at or past the width or its
            // right edge is at or left of zero.
            assertTrue("button " + (i + 1) + " starts off screen", buttons[i].getLeft() >= width || buttons[i].getRight() <= 0);
        }
        Phone.waitFor("the buttons to slide in", new Phone.Condition() {
            public boolean holds() {
                for (int i = 0; i < 4; i++) {
                    if (buttons[i].getLeft() < 0 || buttons[i].getRight() > width) return false;
                }
                return true;
            }
        });
        final Object flake = Phone.get(canvas, "flakeImage");
        // The penguin is the child with value 0 whose actor is either standing frame.
        final Sprite penguin = find(canvas, (short) 0, SnowGame.rightStandFrame, SnowGame.leftStandFrame);
        // The start x is taken before waiting, so any change in x counts as walking.
        final int startX = penguin.position[0];
        Phone.waitFor("the penguin to walk and a flake to fall", new Phone.Condition() {
            public boolean holds() throws Exception {
                return penguin.position[0] != startX && find(canvas, (short) 0, flake, flake) != null;
            }
        });
    }

    private static Sprite find(SnowMenuCanvas canvas, short value, Object actorA, Object actorB) throws Exception {
        Object screen = Phone.get(canvas, "titleScreen");
        // Follows nextSibling links from firstChild and returns the first sprite matching both
        // value and actor, or null when none does.
        for (Sprite s = (Sprite) Phone.get(screen, "firstChild"); s != null; s = s.nextSibling) {
            if (s.getValue() == value && (s.getActor() == actorA || s.getActor() == actorB)) return s;
        }
        return null;
    }
}
