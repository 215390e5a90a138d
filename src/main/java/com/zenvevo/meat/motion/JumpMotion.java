/*
 * Drives a sprite's y coordinate with a constant per-step acceleration, springVal, capped at
 * maxSpeed, and bounces it back once it reaches the ceiling while moving in the positive
 * direction. Each bounce subtracts damping, reverses the speed and reflects the overshoot back
 * inside. When the speed runs out, or the bounce limit is reached, it either stops at the ceiling
 * or reports code 10, depending on parameter 4. Stopping sets parameter 2 to 90800, and apply
 * returns at once while it reads that value.
 */
package com.zenvevo.meat.motion;

import com.zenvevo.meat.Constraint;
import com.zenvevo.meat.FixedMath;
import com.zenvevo.meat.Sprite;

/**
 * Reacts like a watchspring, jumping the sprite until it stops
 * at some height.
 */
public class JumpMotion extends Constraint {
    /**
     * Maximum bounces before stopping; 13 means no limit.
     */
    private int bounceLimit = 13;
    /**
     * Height from which to bounce
     */
    private int ceiling = Integer.MAX_VALUE;
    /**
     * Spring tension, added to the velocity on each step.
     */
    private int springVal = FixedMath.parseFixed("0.5");
    /**
     * Subtracted from the velocity on each bounce.
     */
    private int damping = FixedMath.parseFixed("0.1");
    /**
     * Maximum speed setting.
     */
    private int maxSpeed = FixedMath.toFixed(10);
    /**
     * Current velocity.
     */
    private int velocity;
    /**
     * Increments when you bounce (reset to 0 when the
     * bounce state is set to 90803).
     */
    private int bounces;

    /**
     * Internal position in fixed point coordinates.
     */
    private int position;

    /**
     * Used to test whether the sprite's position has
     * changed.
     */
    private int lastPosition = Integer.MAX_VALUE;

    /**
     * Constructor
     * @param owner the sprite to move
     */
    public JumpMotion(Sprite owner) {
        // Parameter 2 starts at 90801, not the stopped value, and the ceiling is mirrored into the
        // superclass's parameter 0 in whole units.
        super(owner, 16);
        setParam(3, 0);
        this.setParam(2, 90801);
        super.setParam(0, FixedMath.toInt(ceiling));
        position = FixedMath.toFixed(owner.position[1]);
    }

    /**
     * {@inheritDoc}
     */
    public final void apply() {
        if (getParam(2) == 90800) { //has stopped
            return;
        }
        if (sprite.position[1] != lastPosition) {
            this.position = FixedMath.toFixed(sprite.position[1]);
        }
        // During this call lastPosition holds the fixed-point position before the step, for the
        // bounce ratio; at the end it is reset to the sprite's whole-unit coordinate for the next
        // resync check.
        lastPosition = position;
        int oldVelocity = velocity;
        this.position += velocity;
        if (position >= (ceiling) && velocity > 0) {
            if (bounces >= bounceLimit && bounceLimit != 13) {
                if (getParam(4) == 9) {
                    this.stopAt(ceiling);
                } else {
                    notifyListener(10);
                }
            } else {
                // ratio is the fraction of the step taken before reaching the ceiling. Ceiling
                // 100, previous position 96 and velocity 8 give overshoot 4 and ratio 0.5, so
                // springVal times 0.5 is added before the reversal and again after it, besides the
                // usual springVal; a zero old velocity counts as a whole step.
                int overshoot = position - ceiling;
                int ratio   = ceiling - this.lastPosition;
                if (oldVelocity != 0) {
                    ratio = FixedMath.divide(ratio, oldVelocity);
                } else {
                     ratio = FixedMath.ONE;
                }

                velocity += Math.abs(FixedMath.multiply(springVal, ratio));
                velocity -= damping;
                if (velocity <= 0) {
                    this.stopAt(ceiling);
                }
                velocity = -velocity;
                velocity += springVal;
                if (ratio != FixedMath.ONE) {  //introduce leftover bias back in for next cycle
                    velocity += Math.abs(FixedMath.multiply(springVal, FixedMath.ONE - ratio));
                }
                // Reflect the overshoot back inside the ceiling only if not stopped; a stop leaves
                // the position exactly at the ceiling.
                if (getParam(2) != 90800) {
                    //extra bounce cycles
                    position = ceiling - overshoot;
                    notifyListener(8);
                }

                bounces++;
            }
        } else {
            // Away from the ceiling the speed grows by springVal per step up to maxSpeed; with 0.5
            // and a cap of 10 it takes 20 steps from rest.
            velocity += springVal;
            if (velocity > maxSpeed) {
                velocity = maxSpeed;
            }
        }
        sprite.position[1] = FixedMath.round(this.position);
        lastPosition = sprite.position[1];
    }

    /**
     * Halts and re-positions at extremity
     */
    private final void stopAt(int y) {
        this.velocity = 0;
        this.position = y;
        setParam(2, 90800);
        notifyListener(9);
    }

    /**
     * {@inheritDoc}
     */
    public final int getParam(int paramName) {
        switch (paramName) {
            case 3:
                return FixedMath.toInt(velocity);
            case 10220220:
                return velocity;
            case 21100210:
                return springVal;
            case 21100211:
                return damping;
            case 21100212:
                return maxSpeed;
            case 21100213:
                return ceiling;
            case 21100214:
                return this.bounceLimit;
            case 21100216:
                return position;
            default:
                return super.getParam(paramName);
        }
    }

    /**
     * {@inheritDoc}
     */
    public final boolean setParam(int paramName, int value) {
        switch (paramName) {
            case 2:
                // State 90803 restarts bouncing by clearing the counter, without passing to the
                // superclass; other states go through.
                if (value == 90803) {
                    this.tolerance = 90801;
                    this.bounces = 0;
                    return true;
                }
                return super.setParam(paramName, value);
            case 3:
                this.velocity = FixedMath.toFixed(value);
                return true;
            case 10220220:
                this.velocity = value;
                return true;
            case 21100210:
                springVal = value;
                return true;
            case 21100211:
                damping = value;
                return true;
            case 21100212:
                maxSpeed = value;
                return true;
            case 21100213:
                this.ceiling = value;
                // Keep the superclass's whole-unit parameter 0 in step with the fixed-point
                // ceiling.
                super.setParam(0, FixedMath.toInt(ceiling));
                return true;
            case 21100214:
                this.bounceLimit = value;
                return true;
            case 21100216:
                this.position = value;
                return true;
            default:
                return super.setParam(paramName, value);
        }
    }
}
