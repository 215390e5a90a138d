/*
 * Plays level 1 with held keys: facing, walking, a jump onto the one-way platform above, looking
 * up and down, a conveyor push and the goal wall. Each step waits on the penguin's position or the
 * view's bounds, and the last check ties the moves counter on screen to the moves left.
 */
package snow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest {

    @Test
    public void walkJumpLookRideTheConveyorAndStopAtTheWall() throws Exception {
        final LevelScene level = Phone.newGame();
        final SnowGame penguin = level.player;
        int x = penguin.position[0];
        Phone.hold(Phone.LEFT, 150);
        assertEquals("faces left", 260902, penguin.facing);
        Phone.hold(Phone.RIGHT, 400);
        assertEquals("faces right", 260903, penguin.facing);
        assertTrue("walks right", penguin.position[0] > x);
        // Waits for drag to bring the walk to rest, so the jump starts from a standstill at a
        // known y.
        stops(penguin);
        final int y = penguin.position[1];
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the jump to rise", new Phone.Condition() {
            public boolean holds() { return penguin.position[1] < y - 20; }
        });
        Phone.waitFor("a landing on the one-way platform above", new Phone.Condition() {
            public boolean holds() throws Exception {
                return penguin.position[1] == 87 && Boolean.TRUE.equals(Phone.get(penguin, "grounded"));
            }
        });

        int[] view = level.worldView.getBounds();
        final int top = view[1];
        level.canvas.keyPressed(Phone.UP);
        Phone.waitFor("the view to look up", new Phone.Condition() {
            public boolean holds() { return level.worldView.getBounds()[1] < top; }
        });
        level.canvas.keyReleased(Phone.UP);
        Phone.hold(Phone.DOWN, 500);
        // Held down, the view's top stops where its bottom meets the world's bottom: the world
        // height minus the view height.
        assertEquals("the view stays inside the world", level.world.getBounds()[3] - view[3], view[1]);

        level.canvas.keyPressed(Phone.RIGHT);
        // Being past x 170 at y 111 means the penguin is on the conveyor; releasing the key then
        // shows the conveyor's own push of more than 20 px.
        Phone.waitFor("the conveyor", new Phone.Condition() {
            public boolean holds() { return penguin.position[0] > 170 && penguin.position[1] == 111; }
        });
        level.canvas.keyReleased(Phone.RIGHT);
        final int pushed = penguin.position[0];
        Phone.waitFor("the conveyor to push", new Phone.Condition() {
            public boolean holds() { return penguin.position[0] > pushed + 20; }
        });
        Phone.hold(Phone.RIGHT, 3000);
        assertEquals("the goal wall stops the penguin", 310, penguin.position[0]);
        Phone.waitFor("the moves counter to run down", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.intOf(Phone.get(level, "movesDigits"), "currentValue") == Phone.intOf(level, "movesLeft")
                        && Phone.intOf(level, "movesLeft") < 99;
            }
        });
    }

    private static void stops(final SnowGame penguin) throws Exception {
        Phone.waitFor("drag to stop the penguin", new Phone.Condition() {
            // These fields are kept across calls; last starts at Integer.MIN_VALUE so the first
            // reading never counts as a repeat.
            int last = Integer.MIN_VALUE, same;
            public boolean holds() throws Exception {
                Thread.sleep(50);
                same = penguin.position[0] == last ? same + 1 : 0;
                last = penguin.position[0];
                // With a 50 ms sleep per call, same reaches 4 after five equal readings, about 200
                // ms at rest; any movement resets it to 0.
                return same > 3;
            }
        });
    }
}
