/*
 * Follows one save slot through a run: loading before any save, saving after level 1, playing on
 * without saving, losing every life and loading again. After each end-of-level choice it reads the
 * record store itself and checks the saved integers in order.
 */
package snow;

import static org.junit.Assert.assertEquals;

import com.zenvevo.meat.GameCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveLoadTest {

    @Test
    public void loadWithoutSaveThenSavePlayOnAndLoadTheSavedLevel() throws Exception {
        final SnowMenuCanvas canvas = Phone.start();
        final Object title = Phone.get(canvas, "titleScreen");
        Phone.tap('2');
        // With nothing saved, key 2 shows this message and then builds a new title screen, told
        // apart from the first one by identity.
        Phone.shows(canvas.rootView, "no data found...");
        Phone.waitFor("the title again", new Phone.Condition() {
            public boolean holds() throws Exception {
                Object now = Phone.get(canvas, "titleScreen");
                return now != null && now != title;
            }
        });

        Phone.tap('1');
        final LevelScene level = Phone.level();
        endLevel(level, '1');
        // Soft right saves and goes on: the save message, then messages[1], then level 2.
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.shows(level, LevelScene.messages[16]);
        Phone.shows(level, LevelScene.messages[1]);
        Phone.shows(level, LevelScene.messages[2] + " 2");
        int score = Phone.intOf(level, "score");
        // Level 2 is index 1, so the record holds 1 as the next level, and the score is whatever
        // the level 1 bonus gave.
        int[] save = {3, 1, score, LevelScene.nextLifeThreshold, LevelScene.lifeThresholdStep};
        assertSaved(save);

        // 9 9 0 0 ends level 2 as level 0: no bonus, and playing on starts level 1.
        endLevel(level, '0');
        // Soft left plays on without saving, so the record must still equal the first save.
        Phone.tap(Phone.SOFT_LEFT);
        Phone.shows(level, LevelScene.messages[2] + " 1");
        assertSaved(save);

        // Four deaths from 3 lives left; the last one ends in state 2 instead of a new penguin, so
        // the wait accepts either.
        for (int life = 3; life >= 0; life--) {
            final SnowGame penguin = Phone.walkIntoDanger(level, Phone.LEFT);
            Phone.waitFor("the next try", new Phone.Condition() {
                public boolean holds() { return level.player != penguin || level.state == 2; }
            });
        }
        Phone.waitFor("game over and the title", new Phone.Condition() {
            public boolean holds() throws Exception { return Phone.get(canvas, "titleScreen") != null; }
        });
        Phone.tap('2');
        Phone.waitFor("the saved game", new Phone.Condition() {
            public boolean holds() throws Exception { return Phone.get(GameCanvas.instance, "currentScreen") != level; }
        });
        // The loaded game resumes at the saved index 1 with the saved 3 lives and score, not those
        // of the game just lost.
        LevelScene loaded = Phone.level();
        assertEquals(1, loaded.levelIndex);
        assertEquals(3, Phone.intOf(loaded, "lives"));
        assertEquals(score, Phone.intOf(loaded, "score"));
    }

    /** 9 9 0 and a digit end the level; the moves bonus follows, then the end menu. */
    private static void endLevel(LevelScene level, char digit) throws Exception {
        Phone.standing(level);
        Phone.keys("990" + digit);
        Phone.shows(level, LevelScene.messages[7]);
    }

    /** The record store holds one record: lives, next level, score and the extra-life steps. */
    private static void assertSaved(int[] expected) throws Exception {
        // With false the store is not created, so opening fails if nothing was ever saved.
        RecordStore store = RecordStore.openRecordStore("save_game", false);
        assertEquals(1, store.getNumRecords());
        // With exactly one record, the first id the enumeration gives is that record's id.
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record));
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], saved.readInt());
    }
}
