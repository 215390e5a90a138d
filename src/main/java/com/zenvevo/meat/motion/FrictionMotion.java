/*
 * Adds friction to a horizontal BoundedMotion: after each normal step the speed shrinks toward
 * zero by drag, plus extraDrag on a step that crossed a bound, and listeners get code 9 whenever
 * the velocity is zero afterwards.
 */
package com.zenvevo.meat.motion;

import com.zenvevo.meat.Sprite;

/**
 * Decorates a {@link BoundedMotion} with friction.
 */
public class FrictionMotion extends BoundedMotion {
    private int drag = 0;
    private int extraDrag = 0;

    /**
     * Constructor.
     * @param owner the sprite to move
     */
    public FrictionMotion(Sprite owner) {
        super(owner, 15);
    }

    /**
     * {@inheritDoc}
     */
    public void apply() {
        boolean wallHit = false;
        // A wall hit shows up as the bounce counter rising during super.apply, because
        // BoundedMotion increments it on each crossing.
        int previousBounces = this.bounceCount;
        super.apply();
        if (this.bounceCount > previousBounces) {
            wallHit = true;
        }

        if (velocity > 0) {
            if (wallHit) {
                velocity -= drag + extraDrag;
            } else {
                velocity -= drag;
            }
            // Clamp so friction stops the sprite instead of reversing it; velocity 0.2 with drag
            // 0.3 ends at 0, not -0.1.
            if (velocity < 0) {
                velocity = 0;
            }
        } else if (velocity < 0) {
            if (wallHit) {
                velocity += drag + extraDrag;
            } else {
                velocity += drag;
            }
            if (velocity > 0) {
                velocity = 0;
            }
        }
        if (velocity == 0) {
            notifyListener(9);
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getParam(int paramName) {
        // Both drag values are raw fixed-point numbers.
        switch (paramName) {
            case 1105021:
                return extraDrag;
            case 10220221:
                return drag;
            default:
                return super.getParam(paramName);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean setParam(int paramName, int value) {
        switch (paramName) {
            case 1105021:
                this.extraDrag = value;
                return true;
            case 10220221:
                this.drag = value;
                return true;
            default:
                return super.setParam(paramName, value);
        }
    }
}
