/*
 * Player sprite whose x motion is a FrictionMotion and whose y motion is a JumpMotion used as
 * plain gravity, with y growing downward. canMove turns LEFT and RIGHT into horizontal speed in
 * scene state 6 and runs the falling-out sequence in state 4. canUpdate checks the world bounds,
 * resolves collisions with visible sprites, scrolls the view on UP and DOWN, picks the animation
 * and performs a jump that onKeyPressed requested with FIRE. The four animations are static and
 * shared; the constructor loads them and disposeFrames releases them.
 */
package snow;

import com.zenvevo.meat.Animation;
import com.zenvevo.meat.Constraint;
import com.zenvevo.meat.FixedMath;
import com.zenvevo.meat.GameCanvas;
import com.zenvevo.meat.Sprite;
import com.zenvevo.meat.gameutil.CollisionBoard;
import com.zenvevo.meat.motion.BoundedMotion;
import com.zenvevo.meat.motion.FrictionMotion;
import com.zenvevo.meat.motion.JumpMotion;

import javax.microedition.lcdui.Image;

public class SnowGame extends Sprite {

    /**
     * y recorded on landing; canMove treats a y more than one unit greater as having dropped off
     * without a jump.
     */
    private int touchY;
    /**
     * canMove sets 260902 while LEFT is held and 260903 while RIGHT is held; the value also
     * decides the sign of speed when no key is held.
     */
    protected int facing = 260903;
    static Animation rightStandFrame;
    static Animation leftStandFrame;
    static Animation rightJumpFrame;
    static Animation leftJumpFrame;
    private LevelScene scene;
    private Constraint horizontalMotion;
    private JumpMotion jumpMotion;
    private boolean jumping = false;
    /**
     * Fixed-point tuning values; since y grows downward, the negative jumpImpulse moves the sprite
     * up.
     */
    protected static final int gravity = FixedMath.parseFixed("0.45");
    protected static final int jumpImpulse = FixedMath.parseFixed("-5.0");
    protected static final int maxFallSpeed = FixedMath.parseFixed("-10.5");
    protected static final int friction = FixedMath.parseFixed("0.15");
    /**
     * A falling speed above twice the gravity counts as leaving the ground.
     */
    protected static final int landingThreshold = FixedMath.multiply(gravity, FixedMath.toFixed(2));
    protected static final int maxRunSpeed = FixedMath.toFixed(3);
    protected static final int dragStep = FixedMath.parseFixed("0.75");
    /**
     * Normal drag for the horizontal FrictionMotion, restored on every landing.
     */
    protected static int fallDamping = FixedMath.parseFixed("0.1");
    private boolean jumpRequested = false;
    private boolean grounded = false;
    boolean holding = false;
    private int framesSinceHit = Integer.MAX_VALUE;


    /**
     * Knocks the sprite back: scene state 4, reversed horizontal speed in whole units, an upward
     * kick of 4 or 1 units per step, and a jump frame that matches the new direction.
     */
    final void bounceOff(boolean strong) {
        scene.state = 4;
        // Reverses horizontal travel.
        horizontalMotion.setParam(3, -horizontalMotion.getParam(3));
        if (strong) {
            jumpMotion.setParam(3, -4);
        } else {
            jumpMotion.setParam(3, -1);
        }
        if (horizontalMotion.getParam(3) > 0) {
            setActor(SnowGame.rightJumpFrame);
        } else {
            setActor(SnowGame.leftJumpFrame);
        }
    }


    public SnowGame(int x, int y, LevelScene scene) {
        super(x, y);
        this.scene = scene;
        try {
            // A loading failure is only printed, so the static frames keep whatever values they
            // had.
            SnowGame.loadFrames();
        } catch (Exception e) {
            e.printStackTrace();
        }

        horizontalMotion = new FrictionMotion(this);
        horizontalMotion.setParam(4, 10);
        // A bounce limit of 0 makes the first wall hit take the limit path with edge mode 10.
        horizontalMotion.setParam(10220222, 0);
        horizontalMotion.setParam(10220221, fallDamping);
        setXConstraint(horizontalMotion);
        // The ceiling is the largest int, so JumpMotion's bounce branch is effectively off;
        // springVal acts as gravity and maxSpeed 14 caps the falling speed.
        jumpMotion = new JumpMotion(this);
        jumpMotion.setParam(3, 0);
        jumpMotion.setParam(21100213, Integer.MAX_VALUE);
        jumpMotion.setParam(21100210, gravity);
        jumpMotion.setParam(21100212, FixedMath.toFixed(14));
        jumpMotion.setParam(4, 10);
        setYConstraint(jumpMotion);
        setActor(SnowGame.leftStandFrame);
    }

    /**
     * Releases the shared frames and nulls all four references; canMove in state 4 reads a null
     * rightStandFrame as a sign that the falling-out swap has already happened.
     */
    public static void disposeFrames() {
        if (SnowGame.rightStandFrame != null) {
            SnowGame.rightStandFrame.clearFrames();
            SnowGame.leftStandFrame.clearFrames();
            SnowGame.rightJumpFrame.clearFrames();
            SnowGame.leftJumpFrame.clearFrames();
        }
        SnowGame.rightStandFrame = null;
        SnowGame.leftStandFrame = null;
        SnowGame.rightJumpFrame = null;
        SnowGame.leftJumpFrame = null;
    }

    public boolean canMove() {
        int speed;
        // In state 6 the keys work on the magnitude of the raw fixed-point speed, and the sign is
        // applied afterwards from the key or the facing.
        if (scene.state == 6) {
            speed = Math.abs(horizontalMotion.getParam(10220220));
            if (!jumping) {
                // Below the landing y without a jump, apply the stronger dragStep friction and
                // ignore the keys.
                if (position[1] > touchY + 1) {
                    horizontalMotion.setParam(10220221, dragStep);
                    return true;
                }
                // With no direction held, slow by dragStep down to zero and keep the facing sign:
                // speed 2 becomes 1.25, then 0.5, then 0.
                if ((!scene.canvas.isKeyDown(GameCanvas.LEFT)) && (!scene.canvas.isKeyDown(GameCanvas.RIGHT))) {
                    speed -= dragStep;
                    if (speed < 0) {
                        speed = 0;
                    }
                    if (facing == 260902) {
                        horizontalMotion.setParam(10220220, -speed);
                    } else {
                        horizontalMotion.setParam(10220220, speed);
                    }
                } else {
                    // The first press in the air with no speed gives full run speed at once,
                    // guarded by holding; on the ground speed climbs by dragStep up to
                    // maxRunSpeed: 0, 0.75, 1.5, 2.25, 3.
                    if (speed == 0 && !grounded && !holding) {
                        speed = maxRunSpeed;
                        holding = true;
                    } else {
                        if (grounded) {
                            speed += dragStep;
                            if (speed > maxRunSpeed) {
                                speed = maxRunSpeed;
                            }
                        }
                    }
                }
                if (scene.canvas.isKeyDown(GameCanvas.LEFT)) {
                    horizontalMotion.setParam(10220220, -speed);
                    facing = 260902;
                } else if (scene.canvas.isKeyDown(GameCanvas.RIGHT)) {
                    horizontalMotion.setParam(10220220, speed);
                    facing = 260903;
                }
            } else { // carried along; face the direction of motion
                if (horizontalMotion.getParam(3) < 0) {
                    facing = 260902;
                } else {
                    facing = 260903;
                }
            }
        } else if (scene.state == 4) {
            if (SnowGame.rightStandFrame != null) {
                // Once the top passes the world's bottom bound, the frames are freed and swapped
                // for the angel image, a BoundedMotion carries the sprite up at 3 units per step,
                // and the view's target is cleared.
                if (this.getTop() > this.scene.world.getBounds()[3]) { //dying
                    setActor(new Animation());
                    SnowGame.disposeFrames();
                    System.gc();
                    try {
                        Image image = GameCanvas.loadImage("angel.png");
                        setActor(new Animation(image, 0, 0, 19, 18, 2));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    Constraint bubbleMotion = new BoundedMotion(this, 16);
                    bubbleMotion.setParam(3, -3);
                    bubbleMotion.setParam(4, 10);
                    setYConstraint(bubbleMotion);
                    scene.worldView.setTarget(null, null, 0);
                } else {
                    // While still falling, keep the sprite at least 15 units inside the left and
                    // right world edges.
                    if (getLeft() < 15) {
                        setLeft(15);
                    } else if (getRight() > this.scene.world.getBounds()[2] - 15) {
                        setRight(this.scene.world.getBounds()[2] - 15);
                    }
                }
            } else {
                // After the swap, once the bottom rises above the view's y bound, the sprite is
                // deactivated and a life is lost.
                if (this.getBottom() < scene.worldView.getBounds()[1]) {
                    this.deactivate();
                    setActor(new Animation());
                    System.gc();
                    scene.loseLife();
                }
            }
        }

        return true;
    }


    public boolean canUpdate() {

        int[] extent;
        int[] bounds;

        // In these states the player logic is skipped completely.
        if (scene.state == 4 || scene.state == 3 ||
                scene.state == 8 || scene.state == 7) {
            return true;
        }
        extent = scene.world.getBounds();
        bounds = getWorldBounds();
        // Any part leaving the world ends the level through showLevelOver.
        if (bounds[0] > extent[2] ||
                bounds[0] + bounds[2] < 0 ||
                bounds[1] > extent[3] ||
                        bounds[1] + bounds[3] < 0) {
            scene.showLevelOver();
            return true;
        }
        framesSinceHit++;
        // Walk the visible sprites through nextSibling: value 1 is collected, values 3 to 7 are
        // stored in userData when touched in state 6, and every other value is resolved through
        // collide.
        for (Sprite other = scene.worldView.getVisibleSprites(); other != null; other = other.nextSibling) {
            switch (other.getValue()) {
            case 1:
                if (other.collidesWith(this)) {
                    scene.collectBall(other);
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                if (scene.state == 6 &&
                            other.collidesWith(this)) {
                        userData = other;
                }
                break;
            default:
                // Collision code 5 stops the vertical motion but skips the landing code; 12 is a
                // moving board that carries the player.
                switch (other.collide(this)) {
                    // Codes 4 and 8 land with no extra step; for 12 the board's state 1 becomes
                    // the horizontal speed and framesSinceHit restarts; any code not listed leaves
                    // this sprite alone.
                    case 4:
                    case 8:
                        break;
                    case 5:
                        jumpMotion.setParam(3, 0);
                        continue;
                    case 12:
                        horizontalMotion.setParam(3, ((CollisionBoard) other).getState(1));
                        jumping = true;
                        framesSinceHit = 0;
                        break;
                    default:
                        continue;
                }
                // landed on something solid
                grounded = true;
                holding = true;
                jumpMotion.setParam(3, 0);
                horizontalMotion.setParam(10220221, fallDamping);
                touchY = position[1];
                break;
            }
        }
        // UP and DOWN scroll the view by 3 units and rebuild its visible list.
        if (scene.canvas.isKeyDown(GameCanvas.UP)) {
            scene.worldView.translate(0, -3);
            scene.worldView.clampToView();
            scene.worldView.collectVisible();
        } else if (scene.canvas.isKeyDown(GameCanvas.DOWN)) {
            scene.worldView.translate(0, 3);
            scene.worldView.clampToView();
            scene.worldView.collectVisible();
        }
        // A sprite stored in userData is checked again; on contact this sprite bounces strongly,
        // the other one blinks and loses its constraints and listener, and the frame update and
        // jump are skipped this call.
        if (this.userData != null &&
                    ((Sprite)this.userData).collidesWith(this)) {
                Sprite s = (Sprite)this.userData;
                bounceOff(true);
                s.blink((byte) 1);
                s.setXConstraint(null);
                s.setYConstraint(null);
                s.listener = null;
                return true;
            }

        updateFrame();

        // The requested jump runs only after this call's collisions have updated grounded.
        if (jumpRequested) {
            jump();
        }
        // Ground contact ends once the falling speed passes the threshold or the penguin moves up;
        // after a board hit, jumping stays on for up to two frames.
        if (jumpMotion.getParam(10220220) > landingThreshold
                    || jumpMotion.getParam(3) < 0) {
                grounded = false;
                jumping = false;
        } else {
            if (framesSinceHit >= 2) {
                 jumping = false;
            }
        }
        return true;
    }

    /**
     * FIRE only sets a flag; canUpdate performs the jump later.
     */
    public void onKeyPressed(int key) {
        if (key == GameCanvas.FIRE) {
            this.jumpRequested = true;
        }
    }


    /**
     * A jump is refused only when airborne and already moving vertically, so a sprite at rest can
     * always jump; otherwise the y velocity becomes jumpImpulse, -5 units per step.
     */
    private void jump() {
        jumpRequested = false;
        getWorldBounds();
        if (!grounded &&
                jumpMotion.getParam(10220220) != 0) {
            GameCanvas.log("Jumping not allowed");
            return;
        }
        jumpMotion.setParam(10220220, jumpImpulse);
        holding = false;
    }

    private void updateFrame() {
        // Standing frames are used when grounded or when there is no vertical speed, and they
        // animate only while the horizontal speed is nonzero; otherwise a jump frame is shown.
        if (grounded || jumpMotion.getParam(10220220) == 0) {
            if (facing == 260902) {
                setActor(SnowGame.rightStandFrame);
            } else {
                setActor(SnowGame.leftStandFrame);
            }
            if (horizontalMotion.getParam(10220220) == 0) {
                getActor().stop();
            } else {
                getActor().start();
            }
        } else {
            if (facing == 260902) {
                setActor(SnowGame.rightJumpFrame);
            } else {
                setActor(SnowGame.leftJumpFrame);
            }
        }
    }
    /**
     * The source x offsets follow one another along the strip: 3 frames of 14 end at 42, the next
     * 3 end at 84, and 2 frames of 16 end at 116.
     */
    public static void loadFrames() throws Exception {
        Image image = GameCanvas.loadImage("penguin.png");
        int[] frame = GameCanvas.makeRect(-4, -9, 9, 18);
        SnowGame.rightStandFrame = new Animation(image, 0, 0, 14, 18, 3);
        SnowGame.rightStandFrame.setPlayMode(1);
        SnowGame.rightStandFrame.setFrameRect(frame);
        SnowGame.leftStandFrame = new Animation(image, 42, 0, 14, 18, 3);
        SnowGame.leftStandFrame.setPlayMode(1);
        SnowGame.leftStandFrame.setFrameRect(frame);
        SnowGame.rightJumpFrame = new Animation(image, 84, 0, 16, 18, 2);
        SnowGame.leftJumpFrame = new Animation(image, 116, 0, 16, 18, 2);
        SnowGame.leftJumpFrame.setFrameRect(leftStandFrame.getFrame());
        SnowGame.rightJumpFrame.setFrameRect(rightStandFrame.getFrame());

    }
}
