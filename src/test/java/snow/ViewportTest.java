/*
 * Checks Viewport against a SpriteManager world in three tests. The first checks that the
 * visible-sprite chain comes out in ascending depth and stops before sprites outside the view. The
 * second checks that a sprite deactivated after one update is gone from the grid after a step. The
 * third checks that a scroll comes to rest and that a later manual translate is kept.
 */
package snow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenvevo.meat.Animation;
import com.zenvevo.meat.RectWidget;
import com.zenvevo.meat.Sprite;
import com.zenvevo.meat.SpriteManager;
import com.zenvevo.meat.Viewport;

import org.junit.Test;

public class ViewportTest {

    /**
     * Builds a sprite at (x, 50) whose 10 by 10 rectangle is offset by -5 on each axis, so it
     * spans x-5 to x+5.
     */
    private static Sprite at(int x, int depth) {
        Sprite s = new Sprite(x, 50, new Animation(new RectWidget(-5, -5, 10, 10)));
        s.depth = depth;
        return s;
    }

    @Test
    public void visibleSpritesComeInDepthOrderAndOnlyInsideTheView() {
        SpriteManager world = new SpriteManager(400, 200, 105, 2);
        world.insert(at(20, 30));
        world.insert(at(40, 10));
        world.insert(at(300, 5));
        world.add(at(60, 20));
        world.insert(at(80, 10));
        Viewport view = new Viewport(world, new int[] {0, 0, 128, 120});
        view.update((byte) 1);
        // Sprites at x 40 and 80 have depth 10, x 60 has depth 20 and x 20 has depth 30; x 300
        // lies past the 128-wide view.
        int[] depths = {10, 10, 20, 30};
        Sprite s = view.getVisibleSprites();
        for (int i = 0; i < depths.length; i++, s = s.nextSibling) {
            assertEquals(depths[i], s.depth);
        }
        assertNull("the sprite at x 300 is out of view", s);
    }

    @Test
    public void aSpriteThatStopsLeavesEveryCellOfTheGrid() {
        SpriteManager world = new SpriteManager(400, 200, 105, 2);
        Sprite across = at(200, 10);
        world.insert(across);
        Viewport view = new Viewport(world, new int[] {0, 0, 400, 200});
        view.update((byte) 1);
        across.deactivate();
        view.step((byte) 2);
        // The first link of the cell acquired for the whole world's bounds must be empty once the
        // stopped sprite is gone.
        assertNull(world.acquire(world.getBounds()).links[0]);
    }

    @Test
    public void aScrollStopsAtItsGoalAndLeavesLaterMovesAlone() {
        Viewport view = new Viewport(new SpriteManager(400, 200, 105, 2), new int[] {0, 0, 128, 120});
        view.setScrollSpeed(6, 4);
        view.update((byte) 1);
        view.update((byte) 2);
        // After two updates the view's left edge is at 6.
        assertEquals(6, view.getBounds()[0]);
        view.translate(10, 0);
        view.update((byte) 3);
        // A translate of 10 on top of 6 gives 16, so the third update does not pull the view back.
        assertEquals("moved by hand", 16, view.getBounds()[0]);
    }
}
