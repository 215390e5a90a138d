/*
 * Plays level 1 from its start: a jump onto the platform, then a held right key that takes all
 * three balls, opens the goal and walks through it. Score, the goal's closed bit and each message
 * are checked in the order the level shows them, up to the end menu.
 */
package snow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvevo.meat.Sprite;

import org.junit.Test;

public class BallsAndGoalTest {

    @Test
    public void touchingEveryBallOpensTheGoalAndLeavingEndsTheLevelWithABonus() throws Exception {
        final LevelScene level = Phone.newGame();
        Phone.tap(Phone.FIRE);
        // The penguin counts as on the platform once its y is above 90 and it is grounded again.
        Phone.waitFor("the penguin on the platform", new Phone.Condition() {
            public boolean holds() throws Exception {
                return level.player.position[1] < 90 && Boolean.TRUE.equals(Phone.get(level.player, "grounded"));
            }
        });
        Sprite goal = (Sprite) Phone.get(level, "goalSprite");
        level.canvas.keyPressed(Phone.RIGHT);
        Phone.waitFor("the first ball", new Phone.Condition() {
            public boolean holds() throws Exception { return Phone.intOf(level, "ballCount") == 2; }
        });
        // Each ball is worth 10, so the three balls make the 30 checked once the last is taken.
        assertEquals(10, Phone.intOf(level, "score"));
        assertTrue("the goal stays closed", (goal.flags & 0x40) != 0);
        Phone.shows(level, LevelScene.messages[9]);
        assertEquals(30, Phone.intOf(Phone.get(level, "scoreDigits"), "currentValue"));
        assertTrue("the goal opens", (goal.flags & 0x40) == 0);
        Phone.shows(level, LevelScene.messages[8]);
        level.canvas.keyReleased(Phone.RIGHT);
        int moves = Phone.intOf(level, "movesLeft");
        // On level 1 the bonus is 10 per move left: with 40 moves left the label reads "= 400" and
        // the score becomes 30 + 400.
        Phone.shows(level, LevelScene.messages[11] + " = " + moves * 10);
        assertEquals(30 + moves * 10, Phone.intOf(level, "score"));
        Phone.shows(level, LevelScene.messages[7]);
        Phone.waitFor("the end menu", new Phone.Condition() {
            public boolean holds() { return level.state == 8; }
        });
    }
}
