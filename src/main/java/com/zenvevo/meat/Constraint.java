/*
 * Stores a bounded range (minValue to maxValue) and tuning values for one sprite, read and written
 * through integer keys. Subclasses implement apply(), which Sprite.step runs each step for the
 * sprite's x and y constraints. Setting either bound makes the owner recompute its extent, and
 * notifyListener passes edge hits on to the owner's listener.
 */
package com.zenvevo.meat;

public abstract class Constraint {

    protected Sprite sprite;
    protected int slack;
    protected int minValue;
    protected int maxValue;
    protected int tolerance = 18;
    protected int edgeMode;
    protected int kind = 17;

    /**
     * Kind 15 pins both bounds to the current x and kind 16 to the current y, while other kinds
     * get a range from -2^30 to Integer.MAX_VALUE. owner must be non-null, since setting a bound
     * calls its updateBounds.
     */
    public Constraint(Sprite owner, int type) {
        sprite = owner;
        kind = type;
        switch (kind) {
        case 15:
            setParam(1, sprite.position[0]);
            setParam(0, sprite.position[0]);
            break;

        case 16:
            setParam(1, sprite.position[1]);
            setParam(0, sprite.position[1]);
            break;

        default:
            setParam(1, -1 << 30);
            setParam(0, Integer.MAX_VALUE);
            break;
        }
    }

    public boolean setParam(int key, int value) {
        switch (key) {
        case 0:
			maxValue = value;
			sprite.updateBounds();
			return true;

        case 1:
            minValue = value;
			sprite.updateBounds();
			return true;

        case 2:
            tolerance = value;
			return true;

        case 3:
            slack = value;
			return true;

        case 4:
            edgeMode = value;
			return true;

        default:
            return false;
        }
    }

    /**
     * Key 5 reads kind, which setParam cannot change; unknown keys give -1.
     */
    public int getParam(int key) {
        switch (key) {
        case 0:
            return maxValue;

        case 1:
            return minValue;

        case 2:
            return tolerance;

        case 3:
            return slack;

        case 4:
            return edgeMode;

        case 5:
            return kind;

        default:
            return -1;
        }
    }

    public abstract void apply();

    /**
     * The listener receives kind as its edge argument and the given edge as side.
     */
    protected final void notifyListener(int edge) {
        if (sprite.listener != null) {
            sprite.listener.onEdgeHit(sprite, kind, edge);
        }
    }

}
