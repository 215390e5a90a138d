/*
 * Types key codes during play: a doubled digit sets the canvas's frame skip, and 9 9 0 with a
 * digit ends the level as that level, so its bonus and the next level follow from the digit.
 */
package snow;

import static org.junit.Assert.assertEquals;

import com.zenvevo.meat.GameCanvas;

import org.junit.Test;

public class KeyCodeTest {

    @Test
    public void nineNineAndTwoDigitsEndTheLevelAndDoubleDigitsSetFrameSkip() throws Exception {
        final LevelScene level = Phone.newGame();
        String[] keys = {"22", "11"};
        for (int i = 0; i < keys.length; i++) {
            Phone.keys(keys[i]);
            assertEquals(2 - i, Phone.intOf(GameCanvas.instance, "frameSkip"));
        }
        Phone.keys("9902");
        assertEquals(1, level.levelIndex);
        Phone.shows(level, LevelScene.messages[8]);
        Phone.waitFor("the moves bonus as level 2", new Phone.Condition() {
            public boolean holds() throws Exception { return Phone.intOf(level, "score") > 0; }
        });
        // As level 2 the bonus is 20 per move left, so 50 moves left give a score of 1000 from the
        // 0 it started at.
        assertEquals(Phone.intOf(level, "movesLeft") * 20, Phone.intOf(level, "score"));
        Phone.shows(level, LevelScene.messages[7]);
        Phone.tap(Phone.LEFT);
        Phone.shows(level, LevelScene.messages[2] + " 3");
        assertEquals(2, level.levelIndex);
    }
}
