/*
 * Starts a game and twice ends level 1 by key code as level 2, whose bonus takes the score past
 * the next extra-life threshold. Each pass checks the life count and its HUD digits, a floating
 * copy of the penguin at the head of the world, and then plays on.
 */
package snow;

import static org.junit.Assert.assertEquals;

import com.zenvevo.meat.Sprite;

import org.junit.Test;

public class ExtraLifeTest {

    @Test
    public void passing1000And3000GivesALifeEachAndAFloatingPenguin() throws Exception {
        Phone.start();
        Phone.tap('1');
        LevelScene level = Phone.level();
        // The threshold after each life: 3000 once 1000 is passed, 6000 once 3000 is.
        int[] thresholds = {3000, 6000};
        for (int i = 0; i < 2; i++) {
            Phone.standing(level);
            // 9 9 0 2 ends the level as level 2, so the moves bonus is moves left x 20.
            Phone.keys("9902");
            final LevelScene scene = level;
            final int lives = 4 + i;
            Phone.waitFor("an extra life", new Phone.Condition() {
                public boolean holds() throws Exception { return Phone.intOf(scene, "lives") == lives; }
            });
            assertEquals(thresholds[i], LevelScene.nextLifeThreshold);
            assertEquals(4 + i, Phone.intOf(Phone.get(level, "livesDigits"), "currentValue"));
            final Sprite copy = (Sprite) Phone.get(level.world, "head");
            assertEquals("a copy of the penguin", level.player.getActor(), copy.getActor());
            final int y = copy.position[1];
            Phone.waitFor("the copy to float up", new Phone.Condition() {
                public boolean holds() { return copy.position[1] < y - 10; }
            });
            Phone.shows(level, LevelScene.messages[7]);
            Phone.tap(Phone.LEFT);
            // Each pass ends the level as level 2, so playing on leads to index 2 in state 6 on
            // the second pass as well.
            Phone.waitFor("the next level", new Phone.Condition() {
                public boolean holds() { return scene.levelIndex == 2 && scene.state == 6; }
            });
        }
    }
}
