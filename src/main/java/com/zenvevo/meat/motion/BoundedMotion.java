/*
 * Moves a sprite along one axis at a fixed-point velocity, kept between two fixed-point bounds.
 * Each apply call first resyncs from the sprite if it was moved elsewhere, then adds the velocity,
 * handles any bound crossing and writes the rounded value back. Crossings bounce until the count
 * passes the limit; after that the edge mode chooses wrapping, stopping or dropping the bound, and
 * each outcome is reported through notifyListener.
 */
package com.zenvevo.meat.motion;

import com.zenvevo.meat.Constraint;
import com.zenvevo.meat.FixedMath;
import com.zenvevo.meat.Sprite;

/**
 * Reacts to hitting an edge in various ways.
 */
public class BoundedMotion extends Constraint {
    int position;
    /**
     * Whole-unit value last written to the sprite, compared with the sprite's coordinate to notice
     * moves made by other code.
     */
    int lastPosition;
    protected int velocity;
    int bounceLimit = 13;
    int bounceCount = 0;
    /**
     * Fixed-point bounds; the default edge-mode path replaces one with the fixed-point extreme so
     * the sprite can travel through that side.
     */
    int minBound;
    int maxBound;

    /**
     * Constructor.
     * @param owner the sprite to move
     * @param direction direction of motion.
     */
    public BoundedMotion(Sprite owner, int direction) {
        super(owner, direction);
        // The range starts unbounded, so nothing is bounded until parameters 0 and 1 are set.
        this.slack = 0;
        velocity = 0;

        minValue = Integer.MIN_VALUE;
        maxValue = Integer.MAX_VALUE;
        minBound = FixedMath.MIN_FIXED;
        maxBound = FixedMath.MAX_FIXED;
        this.edgeMode = 10;
        this.bounceLimit = 13;

        // 15 moves along x, anything else along y
        if (direction == 15) {
            this.position = FixedMath.toFixed(owner.position[0]);
        } else {
            this.position = FixedMath.toFixed(owner.position[1]);
        }
    }


    public void apply() {
        // With no velocity nothing moves, so both the resync from the sprite and the write-back
        // are skipped.
        if (velocity == 0) {
            return;
        }
        // If other code moved the sprite since the last write, continue from its current
        // coordinate so that move is not overwritten.
        if (this.kind == 15) {
            if (lastPosition != sprite.position[0]) {
                this.position = FixedMath.toFixed(sprite.position[0]);
            }
        } else {
            if (lastPosition != sprite.position[1]) {
                this.position = FixedMath.toFixed(sprite.position[1]);
            }
        }
        this.position += velocity;
        if (position < minBound) {
            bounceCount++;
            // a limit of 13 means the bounces are not limited
            if (bounceCount > bounceLimit && bounceLimit != 13) {
                // Past the limit, edge mode 7 wraps to the opposite bound when moving inward, 9
                // clamps and stops, and any other mode drops this bound so travel continues.
                switch (edgeMode) {
                    case 7:
                        if (velocity < 0) { //coming in from right
                            this.position = maxBound; //off right edge of screen
                        }
                        notifyListener(7);
                        break;
                    case 9:
                        this.position = minBound;
                        notifyListener(9);
                        velocity = 0;
                        break;
                    default:
                        minBound = FixedMath.MIN_FIXED;
                        notifyListener(10);
                }
            } else {
                // Within the limit, clamp and force the velocity positive: minBound 0, position 5
                // and velocity -8 give -3, so position becomes 0, velocity becomes 8 and code 1 is
                // sent.
                this.position = minBound;
                velocity = Math.abs(velocity);
                notifyListener(1);
            }
        } else if (position > maxBound) {
            bounceCount++;
            if (bounceCount > bounceLimit && bounceLimit != 13) {
                switch (edgeMode) {
                    case 7:
                        if (velocity > 0) { //coming in from left
                            this.position = minBound;
                        }
                        notifyListener(7);
                        break;
                    case 9:
                        this.position = maxBound;
                        notifyListener(9);
                        velocity = 0;
                        break;
                    default:
                        maxBound = FixedMath.MAX_FIXED;
                        notifyListener(10);
                }
            } else {
                this.position = maxBound;
                velocity = -Math.abs(velocity);
                notifyListener(0);
            }
        }
        // Round once and keep the whole value so the next call can tell whether the sprite was
        // moved externally.
        this.lastPosition = FixedMath.round(this.position);
        if (getParam(5) == 15) {
            sprite.position[0] = this.lastPosition;
        } else {
            sprite.position[1] = this.lastPosition;
        }
    }

    public int getParam(int paramName) {
        switch (paramName) {
            case 3:
                return FixedMath.toInt(velocity);
            case 10220220:
                return this.velocity;
            case 10220222:
                return this.bounceLimit;
            default:
                return super.getParam(paramName);
        }
    }

    /**
     * Keys 0 and 1 set both the inherited whole-unit range and the fixed-point bounds that apply
     * uses; other keys go to the superclass, and this method returns true whatever it reports.
     */
    public boolean setParam(int paramName, int value) {
        switch (paramName) {
            case 10220222:
                this.bounceLimit = value;
                return true;
            case 3:
                velocity = FixedMath.toFixed(value);
                return true;
            case 10220220:
                velocity = value;
                return true;
            case 0:
                maxValue = value;
                // Parameter 0 sets the upper bound and parameter 1 the lower.
                maxBound = FixedMath.toFixed(value);
                return true;
            case 1:
                minValue = value;
                minBound = FixedMath.toFixed(value);
                return true;
        }
        super.setParam(paramName, value);
        return true;
    }
}
