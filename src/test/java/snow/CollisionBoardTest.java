/*
 * Checks how a tiled collision board stops, lets through or carries a sprite, by the result codes
 * its collide method returns. Each sprite is stepped once at one place and then moved, so the
 * board sees a crossing. A moving platform adds a BoundedMotion on x and is stepped with rising
 * step numbers between collisions.
 */
package snow;

import static org.junit.Assert.assertEquals;

import com.zenvevo.meat.Animation;
import com.zenvevo.meat.RectWidget;
import com.zenvevo.meat.Sprite;
import com.zenvevo.meat.gameutil.CollisionBoard;
import com.zenvevo.meat.motion.BoundedMotion;

import org.junit.Test;

/** The board's sides as SnowGame meets them: a 30x15 board at 35..65 x 43..58. */
public class CollisionBoardTest {

    /**
     * A fresh board for each check, so no contact from an earlier collide carries over.
     */
    private static CollisionBoard board() {
        return new CollisionBoard(50, 50, new Animation(new RectWidget(-7, -7, 15, 15)), (short) 2, (short) 1);
    }

    /** A penguin-sized sprite that was at (x, y) and has moved to (toX, toY). */
    private static Sprite moving(int x, int y, int toX, int toY) {
        // The 9x18 box reaches 4 px left and 9 px above the position, so a sprite at y 36 spans 27
        // to 45.
        Sprite s = new Sprite(x, y, new Animation(new RectWidget(-4, -9, 9, 18)));
        // The step at (x, y) comes before the move, so the sprite has a place it came from and
        // reaches each side from outside rather than starting inside.
        s.step((byte) 1);
        s.position[0] = toX;
        s.position[1] = toY;
        return s;
    }

    @Test
    public void eachSideStopsASpriteCrossingIt() {
        // From y 31 the bottom is 40, above the top at 43; at y 36 it is 45, so the board pushes
        // it back to 43 and returns 4.
        Sprite falling = moving(50, 31, 50, 36);
        assertEquals("lands on top", 4, board().collide(falling));
        assertEquals(43, falling.getBottom());
        Sprite rising = moving(50, 69, 50, 64);
        assertEquals("bumps the bottom", 5, board().collide(rising));
        assertEquals(58, rising.getTop());
        Sprite fromLeft = moving(28, 50, 32, 50);
        assertEquals("hits the left side", 6, board().collide(fromLeft));
        assertEquals(35, fromLeft.getRight());
        Sprite fromRight = moving(72, 50, 68, 50);
        assertEquals("hits the right side", 7, board().collide(fromRight));
        assertEquals(65, fromRight.getLeft());
        // Far from the board on both axes, no side is touched and collide returns 0.
        assertEquals("apart", 0, board().collide(moving(10, 10, 12, 10)));
    }

    @Test
    public void aOneWayPlatformOnlyStopsFromAbove() {
        CollisionBoard platform = board();
        platform.setBlockedSides(true, false, false, false);
        Sprite rising = moving(50, 69, 50, 64);
        assertEquals(0, platform.collide(rising));
        // The rising sprite keeps its y of 64, inside the board, because only the top blocks.
        assertEquals("passes up through", 64, rising.position[1]);
        assertEquals(4, platform.collide(moving(50, 31, 50, 36)));
    }

    /** A platform that carries what lands on its top, moving 5 px right a step. */
    private static CollisionBoard movingPlatform() {
        CollisionBoard platform = board();
        platform.setState(0, (byte) 2);
        platform.setEnabledSides(true, false, false, false);
        platform.setBlockedSides(true, false, false, false);
        BoundedMotion motion = new BoundedMotion(platform, 15);
        // The motion moves x by 5 each step, as param 3 moves MotionTest's walk by 4.
        motion.setParam(3, 5);
        platform.setXConstraint(motion);
        platform.step((byte) 1);
        return platform;
    }

    @Test
    public void movingPlatformsCarryAndConveyorsReportTheirPush() {
        CollisionBoard platform = movingPlatform();
        Sprite rider = moving(50, 31, 50, 36);
        assertEquals(4, platform.collide(rider));
        // After landing at x 50 the rider goes to 55 with the platform's 5 px step, and a second
        // collide reports 8 for a contact that already exists instead of 4.
        platform.step((byte) 2);
        assertEquals("carried along", 55, rider.position[0]);
        assertEquals("still riding", 8, platform.collide(rider));

        CollisionBoard conveyor = board();
        conveyor.setState(0, (byte) 3);
        conveyor.setBlockedSides(true, false, false, false);
        // A conveyor board with no motion still lands the sprite, and reports 12 instead of 4.
        assertEquals(12, conveyor.collide(moving(50, 31, 50, 36)));
    }

    @Test
    public void aRiderMovesOnceAndKeepsItsPlaceWhileOthersLeaveAndLand() {
        CollisionBoard platform = movingPlatform();
        Sprite leaving = moving(45, 31, 45, 36);
        Sprite staying = moving(55, 31, 55, 36);
        platform.collide(leaving);
        platform.collide(staying);
        // Lifting the left sprite 4 px takes its bottom clear of the top, so the next step leaves
        // it behind.
        leaving.position[1] -= 4;
        platform.step((byte) 2);
        // Both sprites collided, yet the one still on top moves once, from 55 to 60.
        assertEquals("carried once", 60, staying.position[0]);

        Sprite small = new Sprite(65, 30, new Animation(new RectWidget(-2, -2, 5, 5)));
        small.step((byte) 1);
        // The 5x5 box spans y - 2 to y + 3; moved from 30 to 42 its bottom goes from 33 to 45 and
        // crosses the top at 43.
        small.position[1] = 42;
        assertEquals(4, platform.collide(small));
        platform.step((byte) 3);
        // A new landing does not drop the earlier rider: the next step takes it from 60 to 65.
        assertEquals("still carried", 65, staying.position[0]);
    }
}
