package com.zenvevo.meat.motion;

import com.zenvevo.meat.Constraint;
import com.zenvevo.meat.FixedMath;
import com.zenvevo.meat.Sprite;

/**
 * Rotates a sprite around a center point on an axis.
 */
public class CircularMotion extends Constraint {

    /**
     * Current angle in fixed point notation.
     */
    private int angle = 0;
    /**
     * Angle added on each step, in fixed point notation.
     */
    private int speed = 0;
    /**
     * Center of rotation, in fixed point notation.
     */
    private int center;
    /**
     * Unrounded position from the last calculation, fixed point, readable as parameter 1411021.
     */
    private int value;
    /**
     * Radius in fixed point notation.
     */
    private int radius;
    /**
     * Last position written to the sprite.
     */
    private int lastValue = Integer.MAX_VALUE;
    /**
     * Helps us determine if we've crossed a wall or a target.
     */
    private int delta;
    /**
     * What we consider to be a "target" center. We wait until we cross it.
     */
    private int target = 0;

    /**
     * Constructor.
     * @param owner the sprite to move
     * @param direction 15 for the x axis, 16 for the y axis
     */
    public CircularMotion(Sprite owner, int direction) {
        super(owner, direction);
        if (direction == 15) {
            this.angle = 0;
            this.center = FixedMath.toFixed(owner.position[0]);
            this.target = owner.position[0];
        } else {
            // The y axis starts at 90 degrees so its sine begins at the peak and differs in phase
            // from the x axis.
            this.angle = FixedMath.toFixed(90);
            this.center = FixedMath.toFixed(owner.position[1]);
            this.target = owner.position[1];
        }
        radius = 0;
        this.applyPosition();
    }

    /**
     * {@inheritDoc}
     */
    public final boolean setParam(int paramNum, int value) {
        switch (paramNum) {
            case 3:
                speed = FixedMath.toFixed(value);
                return true;
            case 1022021:
                // Angle is taken modulo 360 in whole degrees; a negative value stays negative.
                angle = FixedMath.toFixed(value % 360);
                applyPosition();
                return true;
            case 1022022:
                radius = value;
                // minValue gets the lower coordinate and maxValue the higher, mirroring
                // BoundedMotion.
                minValue = FixedMath.toInt(center - radius);
                maxValue = FixedMath.toInt(center + radius);
                applyPosition();
                return true;

            case 1022023:
                // Parameter 1022023 takes a fixed point center, while 703031 takes whole units;
                // both also move the target.
                center = value;
                this.target = FixedMath.toInt(value);
                minValue = FixedMath.toInt(center - radius);
                maxValue = FixedMath.toInt(center + radius);
                applyPosition();
                return true;
            case 703031:
                this.target = value;
                center = FixedMath.toFixed(value);
                minValue = FixedMath.toInt(center - radius);
                maxValue = FixedMath.toInt(center + radius);
                applyPosition();
                return true;
            case 10220220:
                speed = value;
                return true;
        }
        return super.setParam(paramNum, value);
    }

    /**
     * {@inheritDoc}
     */
    public final int getParam(int paramNum) {
        switch (paramNum) {
            case 3:
                return FixedMath.toInt(speed);
            case 1022021:
                return FixedMath.toInt(angle);
            case 1022022:
                return radius;
            case 1022023:
                return center;
            case 1411021:
                return value;
        }
        return super.getParam(paramNum);
    }

    /**
     * {@inheritDoc}
     */
    public final void apply() {
        int sin = FixedMath.sin(FixedMath.toRadians(angle));
        int offset = FixedMath.multiply(radius, sin);
        this.value = center + offset;
        int newPosition = FixedMath.round(this.value);
        // The angle is advanced after the position is computed, so the new speed takes effect from
        // the next step.
        angle += speed;

        if (sprite.listener != null) {
            // Edge events are checked only when the sprite sits where this constraint last put it;
            // a sprite moved by other code skips them once.
            if ((kind == 15 && lastValue == sprite.position[0])
                    || (kind == 16 && lastValue == sprite.position[1])) {
                // A change in the sign of travel marks an extreme: rising after falling reports
                // edge 1, falling after rising reports edge 0.
                if (delta < 0 && newPosition - lastValue >= 0) {
                    if (!sprite.listener.onEdgeHit(sprite, kind, 1)) {
                        // A listener returning false cancels the move, and delta and lastValue
                        // keep their old values.
                        return;
                    }
                } else if (delta > 0 && newPosition - lastValue <= 0) {
                    if (!sprite.listener.onEdgeHit(sprite, kind, 0)) {
                        return;
                    }
                } else if (lastValue < this.target && newPosition >= this.target
                        || lastValue > this.target && newPosition <= this.target) {
                    if (!sprite.listener.onEdgeHit(sprite, kind, 703031)) {
                        return;
                    }
                }
            }
        }
        this.delta = (newPosition - lastValue);
        if (kind == 15) {
            sprite.position[0] = newPosition;
        } else {
            sprite.position[1] = newPosition;
        }
        this.lastValue = newPosition; //to test for manual settings
    }

    private final void applyPosition() {
        int sin = FixedMath.sin(FixedMath.toRadians(angle));
        int offset = FixedMath.multiply(radius, sin);
        this.value = center + offset;
        int newPosition = FixedMath.round(this.value);
        if (kind == 15) {
            this.sprite.position[0] = newPosition;
        } else {
            this.sprite.position[1] = newPosition;
        }
        this.lastValue = newPosition; //to test for manual settings
        // Zeroing delta stops a jump set by hand from being reported as an edge hit.
        this.delta = 0;
    }
   
    static {
        // The cosine table must exist before any constructor calls applyPosition.
        FixedMath.initCosTable();
    }

}
