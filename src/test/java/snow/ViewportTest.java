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

    private static Sprite at(int x, int depth) {
        Sprite s = new Sprite(x, 50, new Animation(new RectWidget(-5, -5, 10, 10)));
        s.depth = depth;
        return s;
    }

    @Test
    public void visibleSpritesComeInDepthOrderAndOnlyInsideTheView() {
        SpriteManager world = new SpriteManager(400, 200, 105, 2);
        world.remove(at(20, 30));
        world.remove(at(40, 10));
        world.remove(at(300, 5));
        world.add(at(60, 20));
        world.remove(at(80, 10));
        Viewport view = new Viewport(world, new int[] {0, 0, 128, 120});
        view.update((byte) 1);
        int[] depths = {10, 10, 20, 30};
        Sprite s = view.getVisibleSprites();
        for (int i = 0; i < depths.length; i++, s = s.nextSibling) {
            assertEquals(depths[i], s.depth);
        }
        assertNull("the sprite at x 300 is out of view", s);
    }
}
