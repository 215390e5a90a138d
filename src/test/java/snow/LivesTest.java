/*
 * Walks the penguin left into the spike four times. After each of the first three deaths it checks
 * the message, the lives counter and a new penguin at x 100; after the fourth it waits for game
 * over and the title.
 */
package snow;

import static org.junit.Assert.assertEquals;

import com.zenvevo.meat.GameCanvas;

import org.junit.Test;

public class LivesTest {

    @Test
    public void theSpikeTakesEveryLifeThenGameOverReturnsToTheTitle() throws Exception {
        SnowMenuCanvas canvas = Phone.start();
        Phone.tap('1');
        final LevelScene level = Phone.level();
        // Indexed by 2 - lives: the first entry shows with 2 lives left, the last with 0.
        String[] messages = {"2 " + LevelScene.messages[3], LevelScene.messages[4],
                LevelScene.messages[5] + " " + LevelScene.messages[3]};
        for (int lives = 2; lives >= -1; lives--) {
            final SnowGame penguin = Phone.walkIntoDanger(level, Phone.LEFT);
            assertEquals("the spike", 6, ((com.zenvevo.meat.Sprite) penguin.userData).getValue());
            Phone.waitFor("the angel", new Phone.Condition() {
                // The dead penguin has become the angel once its actor has two frames and the
                // shared stand frame is cleared.
                public boolean holds() { return SnowGame.rightStandFrame == null && penguin.getActor().getFrameCount() == 2; }
            });
            if (lives < 0) break;
            Phone.shows(level, messages[2 - lives]);
            assertEquals(lives, Phone.intOf(Phone.get(level, "livesDigits"), "currentValue"));
            Phone.waitFor("the penguin to start again", new Phone.Condition() {
                public boolean holds() { return level.player != penguin; }
            });
            assertEquals(100, level.player.position[0]);
        }
        Phone.shows(level, LevelScene.messages[10]);
        Phone.waitFor("the title", new Phone.Condition() {
            public boolean holds() throws Exception { return Phone.get(GameCanvas.instance, "titleScreen") != null; }
        });
    }
}
