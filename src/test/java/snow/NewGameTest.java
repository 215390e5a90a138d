/*
 * Starts one game for the whole class and checks level 1 as it opens and the level record it was
 * built from. The name order makes a_ run first, while the penguin is still hidden behind the
 * level message.
 */
package snow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvevo.meat.Sprite;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    private static LevelScene level;

    @BeforeClass
    public static void newGame() throws Exception {
        Phone.start();
        Phone.tap('1');
        level = Phone.level();
    }

    @Test
    public void a_keyOneLoadsLevelOneWithHudThenShowsThePenguin() throws Exception {
        assertEquals(0, level.levelIndex);
        // Mask 1 is the bit Phone.standing waits on for the penguin to show, so it is still clear
        // here.
        assertTrue("the penguin waits for the message", (level.player.flags & 1) == 0);
        Phone.shows(level, LevelScene.messages[2] + " 1");
        assertEquals(0, Phone.intOf(Phone.get(level, "scoreDigits"), "currentValue"));
        assertEquals(3, Phone.intOf(Phone.get(level, "livesDigits"), "currentValue"));
        assertEquals(3, Phone.intOf(Phone.get(level, "ballDigits"), "currentValue"));
        // The moves counter starts at 99 and may already have dropped once by the time it is read.
        assertTrue("99 moves, or 98 once the counter has run", Phone.intOf(Phone.get(level, "movesDigits"), "currentValue") >= 98);
        Phone.standing(level);
    }

    @Test
    public void b_theLevelRecordIsReadFromLevelsBin() throws Exception {
        assertArrayEquals("width and height", new int[] {0, 0, 330, 135}, level.world.getBounds());
        assertArrayEquals("colour", new int[] {150, 200, 255}, level.getColor());
        assertArrayEquals("start", new int[] {100, 120}, level.world.scrollOffset);
        assertEquals("balls", 3, Phone.intOf(level, "ballCount"));
        assertEquals("levels", 2, Phone.intOf(level, "levelCount"));
        Sprite goal = (Sprite) Phone.get(level, "goalSprite");
        // World bounds read as x, y, width, height: the goal is 15 by 45 at x 315, a value above
        // 255.
        assertArrayEquals("a sized entry past x 255", new int[] {315, 75, 15, 45}, goal.getWorldBounds());
    }
}
