/*
 * Drives each motion through apply on one sprite and records its position on one axis after every
 * step. A listener appends each edge report as "kind:side" to a list, so a test can check both the
 * path and the order of edges. JUnit makes a new instance for each test, so each test starts with
 * the sprite at (0, 0) and an empty list, and within one test the motions share both.
 */
package snow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvevo.meat.Animation;
import com.zenvevo.meat.Constraint;
import com.zenvevo.meat.FixedMath;
import com.zenvevo.meat.Sprite;
import com.zenvevo.meat.SpriteListener;
import com.zenvevo.meat.motion.BoundedMotion;
import com.zenvevo.meat.motion.CircularMotion;
import com.zenvevo.meat.motion.FrictionMotion;
import com.zenvevo.meat.motion.JumpMotion;

import java.util.Vector;

import org.junit.Test;

/** The motions the enemies, the penguin and the menus move by; edges heard are kept as "kind:side". */
public class MotionTest {
    private final Vector edges = new Vector();
    private final Sprite sprite = new Sprite(0, 0, new Animation());

    {
        sprite.listener = new SpriteListener() {
            public void onDetach(Sprite s) {}
            public void onActorChanged(Sprite s, Animation a) {}
            public void onAttach(Sprite s, Object p) {}
            public boolean allowStep(Sprite s) { return true; }
            public boolean checkValid(Sprite s) { return true; }
            public boolean onEdgeHit(Sprite s, int kind, int side) { edges.addElement(kind + ":" + side); return true; }
            public void onTimer(Sprite s, int id) {}
        };
    }

    /**
     * The position is read after each apply, so at[0] is already one step past the start.
     */
    private int[] run(Constraint motion, int axis, int steps) {
        int[] at = new int[steps];
        for (int i = 0; i < steps; i++) {
            motion.apply();
            at[i] = sprite.position[axis];
        }
        return at;
    }

    @Test
    public void boundedMotionBouncesBetweenItsBoundsOrWrapsWithFriction7() {
        BoundedMotion walk = new BoundedMotion(sprite, 15);
        walk.setParam(1, 0);
        walk.setParam(0, 10);
        walk.setParam(3, 4);
        // Steps of 4 from 0 give 4, 8, then 12 passes 10, so it stops at 10 and turns; down
        // through 6, 2 and 0, where it turns again to 4. The bound at 10 is heard as side 0 and
        // the one at 0 as side 1.
        assertEquals("4 8 10 6 2 0 4", join(run(walk, 0, 7)));
        assertEquals("[15:0, 15:1]", edges.toString());

        BoundedMotion scroll = new BoundedMotion(sprite, 16);
        scroll.setParam(1, -5);
        scroll.setParam(0, 20);
        scroll.setParam(4, 7);
        scroll.setParam(10220222, -1);
        scroll.setParam(3, -4);
        // Starting at 0 on y: -4, then -8 is below -5, so it wraps round to 20 and goes on to 16.
        assertEquals("-4 20 16", join(run(scroll, 1, 3)));
    }

    @Test
    public void frictionSlowsToRestWithoutTurningAndDragsMoreOnAWallHit() {
        FrictionMotion slide = new FrictionMotion(sprite);
        slide.setParam(10220221, FixedMath.ONE);
        slide.setParam(3, 3);
        // Speed 3 drops by 1 each step, giving 3, 5 and 6; once at 0 it stays at 6 instead of
        // going backwards.
        assertEquals("3 5 6 6 6", join(run(slide, 0, 5)));
        assertTrue(edges.contains("15:9"));

        FrictionMotion bounce = new FrictionMotion(sprite);
        bounce.setParam(0, 8);
        bounce.setParam(1105021, FixedMath.ONE);
        bounce.setParam(3, 4);
        run(bounce, 0, 2);
        // Speed 4 from 0 reaches the bound at 8; the hit turns it, and the extra drag leaves -3
        // rather than -4.
        assertEquals("turned and slowed by the extra drag", -3, bounce.getParam(3));
    }

    @Test
    public void jumpMotionBouncesOffItsFloorUntilItsBounceLimitStopsIt() {
        sprite.position[1] = 0;
        JumpMotion jump = new JumpMotion(sprite);
        jump.setParam(21100213, FixedMath.toFixed(10));
        jump.setParam(21100211, 0);
        jump.setParam(21100210, FixedMath.toFixed(2));
        int[] at = run(jump, 1, 5);
        // The speed grows by 2 each step; the fourth value, 8, comes after the floor at 10 is
        // passed, which is heard once as 16:8.
        assertEquals("rises back from the floor at 10", "0 2 6 8 3", join(at));
        assertEquals("[16:8]", edges.toString());

        jump.setParam(21100214, 1);
        jump.setParam(4, 9);
        run(jump, 1, 12);
        // With the bounce limit set, twelve more steps leave the sprite resting on the floor at
        // 10, reported as 16:9.
        assertEquals(10, sprite.position[1]);
        assertEquals("stopped", 90800, jump.getParam(2));
        assertTrue(edges.contains("16:9"));
    }

    @Test
    public void jumpMotionFallsNoFasterThanItsMaximumSpeed() {
        JumpMotion fall = new JumpMotion(sprite);
        fall.setParam(21100210, FixedMath.toFixed(2));
        fall.setParam(21100212, FixedMath.toFixed(5));
        // The fall speed goes 0, 2, 4 and then stays at its maximum of 5, so the positions run 0,
        // 2, 6, 11, 16, 21.
        assertEquals("0 2 6 11 16 21", join(run(fall, 1, 6)));
    }

    @Test
    public void circularMotionReportsItsTurnsAndCentreCrossings() {
        CircularMotion swing = new CircularMotion(sprite, 15);
        swing.setParam(1022022, FixedMath.toFixed(10));
        swing.setParam(3, 45);
        run(swing, 0, 10);
        // In ten steps the swing is heard turning at one side, crossing the centre, turning at the
        // other side and crossing again.
        assertEquals("[15:0, 15:703031, 15:1, 15:703031]", edges.toString());
    }

    private static String join(int[] values) {
        StringBuffer b = new StringBuffer();
        // Values are joined with single spaces and no leading one.
        for (int i = 0; i < values.length; i++) b.append(i == 0 ? "" : " ").append(values[i]);
        return b.toString();
    }
}
