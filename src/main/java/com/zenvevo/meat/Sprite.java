/*
 * Represents a positioned, animated object that SpriteManager steps, updates and groups into
 * linked lists. step() copies position into renderPosition, runs the lifetime and timer counters
 * and applies the x and y constraints. It then advances the actor, switching to its parent when it
 * ends, and wraps, stops or clamps against limits; update() only asks canUpdate and the listener
 * whether to stay active. Every failure clears the active bit 0x40 and detaches the listener.
 * Bounds are built from the actor's frame or bounds offset by position into reused arrays, while
 * ensureLinks and addToBucket hold the list links and grid-cell references that SpriteManager and
 * Viewport use.
 */
package com.zenvevo.meat;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    /**
     * As used here, slots 0 and 1 are the x and y edge modes checked in step, 2 counts paints for
     * blinking, 3 is the blink interval, 4 the priority, 5 the last frame given to step and 6 the
     * timer id.
     */
    private byte[] params = new byte[7];
    /**
     * counters[0] is the remaining lifetime, counters[1] the timer countdown and counters[2] a
     * free value for getValue and setValue.
     */
    private short[] counters = new short[3];
    public Sprite nextSibling, prevSibling;
    public int[] fillColor = GameCanvas.defaultFillColor;
    Animation actor;
    private Constraint xConstraint, yConstraint;
    private int[] extent = new int[4];
    /**
     * Left, top, right and bottom edges read by step whenever an edge mode is 7, 19 or 9; null
     * until setLimits or setYEdge allocates it.
     */
    private int[] limits;

    /**
     * Logical world position (x, y).
     */
    public final int[] position = new int[2];
    /**
     * Position copied at the start of each step; shifted along with position
     * when it wraps around the limits.
     */
    protected int[] renderPosition = new int[2];
    /**
     * Paint order key for Viewport.collectVisible, where higher depths are painted later, over
     * lower ones; the manager raises its maxDepth to the largest depth it sees.
     */
    public int depth = Integer.MAX_VALUE;
    /**
     * 5185 is 0x1441, setting bits 0x1 (drawn), 0x40 (active), 0x400 (stepped by
     * SpriteManager.tick) and 0x1000 (the bit show sets and hide clears).
     */
    public short flags = 5185;
    public Object userData;

	/**
     * Non-null when this sprite has event callbacks registered.
     */
    public SpriteListener listener;

    /**
     * Storage for the last position used for bounds caching.
     */
    private int[] cachedPosition = new int[2];

    // Cached bounds storage
    int[] worldBounds = new int[4];
    int[] localBounds = new int[4];

    /**
     * Pass markers and list links, allocated by ensureLinks().
     */
    public byte[] buckets;
    public Sprite[] links;
    public Object owner;
    public Object[] bucketRefs;
    /**
     * Number of non-null grid references in bucketRefs; addToBucket fills bucketRefs from the end
     * downward, so its entries sit in the last bucketCount slots.
     */
    int bucketCount;

    // ---------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------
    public Sprite() {
        this(0, 0, Animation.EMPTY);
    }

    public Sprite(Animation animation) {
        this(0, 0, animation);
    }

    public Sprite(int x, int y) {
        this(x, y, Animation.EMPTY);
    }

    /**
     * renderPosition starts equal to position so getX and getY are valid before the first step;
     * act must be non-null, as initFrameRect is called on it and updateBounds reads its bounds.
     */
    public Sprite(int x, int y, Animation act) {
    	position[0] = x;
        position[1] = y;
        renderPosition[0] = x;
        renderPosition[1] = y;
        actor = act;
        xConstraint = null;
        yConstraint = null;
        actor.initFrameRect();
        updateBounds();
    }

    public void setActor(Animation anim) {
        if (anim == null) {
            throw new NullPointerException("*** Attempt to set a null Actor ***");
        }
        actor = anim;
        updateBounds();
    }

    public void setFlag(int bit, boolean enable) {
        if (enable) {
            flags |= bit;
        } else {
            flags &= ~bit;
        }
    }

    /**
     * Paint with an offset relative to a camera or origin. Paints if this sprite
     * is active and visible.
     */
	public boolean paintRelative(int x, int y, int[] camera, Graphics g) {
		return paint(-camera[0] + x, -camera[1] + y, g);
	}

    /**
     * Paint this sprite into the supplied graphics surface.
     */
	public boolean paint(int x, int y, Graphics g) {
		boolean success = true;
		// An inactive sprite draws nothing and returns false.
		if ((flags & 0x40) == 0) {
			return false;
		} else {
			// With a blink interval n, every n-th paint toggles bit 0x1: for n = 4 and a paint
			// count starting at 0, visibility flips on paints 4, 8, 12, so the sprite shows for
			// four paints and hides for four.
			if (params[3] > 0) {
				params[2]++;
				if (params[2] % params[3] == 0) {
					if ((flags & 1) > 0) {
						flags &= ~1;
					} else {
						flags |= 1;
					}
				}
			}

			// The sprite's own position is added to the caller's x and y, so a parent passes its
			// screen origin.
			if ((flags & 1) > 0) {
				success = drawActor(position[0] + x, position[1] + y, g)
						&& success;
			}

			return success;
		}
	}

    public boolean drawActor(int x, int y, Graphics g) {
        if (actor == null) {
            return false;
        }
        return actor.paint(g, x, y);
	}

    /**
     * Advance the sprite's animation frames and position. Returns true to continue processing,
     * false to stop.
     */
    public boolean step(byte frame) {
        // The frame is stored even when the sprite then stops as inactive.
        params[5] = frame;
        if ((flags & 0x40) == 0) {
            return stop();
        }
        // Calculate bounds
        getLocalBounds();
        // renderPosition keeps the start-of-step position, so getX, getY and the getRender edges
        // report where the sprite was before this step's constraints, actor and edge handling
        // moved it.
        renderPosition[0] = position[0];
        renderPosition[1] = position[1];
		// Lifetime: setLifetime(3) leaves 3 here, which becomes 2 and 1 on the next two steps and
		// 0 on the third, stopping the sprite then; counts of zero or less never expire.
		if (counters[0] > 0) {
			if (--counters[0] <= 0) {
				return stop();
			}
		}

		// The timer counts down only while a listener is attached, and fires onTimer with the id
		// from setTimer on the step where it reaches 0.
		if (listener != null) {
			if (counters[1] > 0) {
				if (--counters[1] <= 0) {
					listener.onTimer(this, params[6]);
				}
			}
		}
        if (xConstraint!=null) {
            xConstraint.apply();
        }
        if (yConstraint!=null) {
            yConstraint.apply();
        }
        if (listener != null) {
            if (!listener.allowStep(this)) {
                return stop();
            }
        }

        // canMove is a subclass hook; false stops the sprite before the actor advances.
        if (!canMove()) {
            return stop();
		} else if (!actor.finished) {
			// When advance returns false the actor's parent replaces it through setActor, which
			// also recomputes the extent; a null parent stops the sprite.
			if (!actor.advance(frame)) {
				Animation next = actor.parent;
				if (next == null) {
					return stop();
				} else {
					setActor(next);
					if (listener != null) {
						listener.onActorChanged(this, next);
					}
				}
			}
        }
		// Edge mode 7 wraps by one range width and shifts renderPosition by the same amount, so
		// with limits 0 and 100, x = 105 becomes 5. Mode 19 stops the sprite once it is outside,
		// and mode 9 clamps it onto the edge. A wrap is applied once per step, so a sprite more
		// than one width outside stays outside until later steps.
		switch (params[0]) {
        case 7:
			if (position[0] < limits[0]) {
				position[0] += limits[2] - limits[0];
				renderPosition[0] += limits[2] - limits[0];
			} else if (position[0] > limits[2]) {
				position[0] -= limits[2] - limits[0];
				renderPosition[0] -= limits[2] - limits[0];
			}
			break;

        case 19:
			if (position[0] < limits[0] || position[0] > limits[2]) {
				return stop();
            }
			break;

        case 9:
			if (position[0] < limits[0]) {
				position[0] = limits[0];
			} else if (position[0] > limits[2]) {
				position[0] = limits[2];
            }
			break;
        }
		switch (params[1]) {
        case 7:
			if (position[1] < limits[1]) {
				position[1] += limits[3] - limits[1];
				renderPosition[1] += limits[3] - limits[1];
			} else if (position[1] > limits[3]) {
				position[1] -= limits[3] - limits[1];
				renderPosition[1] -= limits[3] - limits[1];
            }
			break;

        case 19:
			if (position[1] < limits[1] || position[1] > limits[3]) {
				return stop();
            }
			break;

        case 9:
			if (position[1] < limits[1]) {
				position[1] = limits[1];
			} else if (position[1] > limits[3]) {
				position[1] = limits[3];
            }
			break;
        }
	// 0x800 marks a completed step; stop clears it.
	flags |= 0x800;
        return true;
    }

    /**
     * Stop simulation of this sprite (deactivate it) and notify any listener.
     */
    private final boolean stop() {
        // Clears the active and stepped bits and detaches the listener, and returns false so
        // callers can return its result directly.
        flags &= ~0x40;
        flags &= ~0x800;
        detachListener(listener);
        return false;
    }

    /**
     * Override this method to stop the sprite during its step.
     */
    public boolean canMove() {
        return true;
    }

    public final int getX() {
        return renderPosition[0];
    }

    public final int getY() {
        return renderPosition[1];
    }

    public final Constraint getXConstraint() {
        return xConstraint;
    }

    public void setXConstraint(Constraint c) {
        xConstraint = c;
        if (xConstraint != null) {
            xConstraint.apply();
        }
        updateBounds();
    }

    public void setYConstraint(Constraint c) {
        yConstraint = c;
        if (yConstraint != null) {
            yConstraint.apply();
        }
        updateBounds();
    }

    public void setLeft(int x) {
        int diff = getWorldBounds()[0] - position[0];
        position[0] = x - diff;
    }

    public void setRight(int x) {
        int diff = getWorldBounds()[0] + getWorldBounds()[2] - position[0];
        position[0] = x - diff;
    }

    public void setTop(int y) {
        int diff = getWorldBounds()[1] - position[1];
        position[1] = y - diff;
    }

    public void setBottom(int y) {
        int diff = getWorldBounds()[1] + getWorldBounds()[3] - position[1];
        position[1] = y - diff;
    }

    public void setLimits(int left, int top, int right, int bottom) {
        if (limits == null) {
            limits = new int[4];
        }
        limits[0] = left;
        limits[1] = top;
        limits[2] = right;
        limits[3] = bottom;
    }

    /**
     * Recompute extent based on constraints.
     */
    public final void updateBounds() {
        // Without a constraint, an axis range collapses to the current position.
        int leftC = position[0], rightC = position[0];
        if (xConstraint != null) {
            // Key 1 is minValue, the lower end, and key 0 maxValue, the upper end.
            leftC = xConstraint.getParam(1);
            rightC = xConstraint.getParam(0);
        }
        int topC = position[1], botC = position[1];
        if (yConstraint != null) {
            topC = yConstraint.getParam(1);
            botC = yConstraint.getParam(0);
        }
        // Offsets of the world-bounds edges from position widen the range by the sprite's size:
        // with x = 10, bounds from 8 to 14 and a range of 0 to 50, offL = 2 and offR = 4, so the
        // extent starts at -2 with width 56.
        int offL = position[0] - getLeft();
        int offT = position[1] - getTop();
        int offR = getRight() - position[0];
        int offB = getBottom() - position[1];
        extent[0] = leftC - offL;
        extent[1] = topC - offT;
        extent[2] = rightC + offR - extent[0];
        extent[3] = botC + offB - extent[1];
        // An unconstrained axis falls back to the plain world bounds, replacing the values just
        // computed.
        if (xConstraint == null) {
            extent[0] = getLeft();
            extent[2] = getWorldBounds()[2];
        }
        if (yConstraint == null) {
            extent[1] = getTop();
            extent[3] = getWorldBounds()[3];
        }
        // Records the position this extent was built for, which getExtent compares to decide
        // whether to rebuild.
        cachedPosition[0] = position[0];
        cachedPosition[1] = position[1];
    }

    /**
     * Returns the currently assigned actor.
     */
    public Animation getActor() {
        return actor;
    }

    /**
     * A lighter pass than step: it only asks canUpdate and the listener's checkValid whether the
     * sprite stays active, and on failure clears 0x40 and detaches the listener.
     */
    public boolean update(byte frame) {
        if ((flags & 0x40) == 0) {
            return false;
        }
        boolean result = canUpdate();
        if (result && listener != null) {
            result = listener.checkValid(this);
        }
        if (result) {
            return true;
        }
        flags &= ~0x40;
        if (listener != null) {
            detachListener(listener);
        }
        return false;
    }

    public boolean canUpdate() {
        return true;
    }

    /**
     * listener is cleared before onDetach runs, so a callback that reaches this sprite finds no
     * listener and triggers no second onDetach.
     */
    private final void detachListener(SpriteListener ml) {
        listener = null;
        flags &= ~0x40;
        if (ml != null) {
            ml.onDetach(this);
        }
    }

    /**
     * Return the bounding rectangle in world coordinates.
     */
    public int[] getWorldBounds() {
        // Uses the actor's bounds when it reports any, otherwise the frame-based local bounds.
        // Both results are shared arrays that the next call overwrites, so callers that keep one
        // need a copy.
        int[] inner = actor.getBounds();
        if (inner == null) {
            return getLocalBounds();
        }
        worldBounds[0] = inner[0] + position[0];
        worldBounds[1] = inner[1] + position[1];
        worldBounds[2] = inner[2];
        worldBounds[3] = inner[3];
        return worldBounds;
    }

    public final int getLeft() {
        return getWorldBounds()[0];
    }

    public final int getRight() {
        return getWorldBounds()[0] + getWorldBounds()[2];
    }

    public final int getTop() {
        return getWorldBounds()[1];
    }

    public final int getBottom() {
        return getWorldBounds()[1] + getWorldBounds()[3];
    }

    public final int getLocalLeft() {
        return getLocalBounds()[0];
    }

    public final int getLocalRight() {
        return getLocalBounds()[0] + getLocalBounds()[2];
    }

    public final int getLocalTop() {
        return getLocalBounds()[1];
    }

    public final int getLocalBottom() {
        return getLocalBounds()[1] + getLocalBounds()[3];
    }

    public final int getRenderLeft() {
        // The render edges equal the actor frame placed at renderPosition; a wrap shifts both
        // positions equally, so it adds no offset.
        return getLocalBounds()[0] + (renderPosition[0] - position[0]);
    }

    public final int getRenderRight() {
        int[] local = getLocalBounds();
        return local[0] + local[2] + (renderPosition[0] - position[0]);
    }

    public final int getRenderTop() {
        return getLocalBounds()[1] + (renderPosition[1] - position[1]);
    }

    public final int getRenderBottom() {
        int[] local = getLocalBounds();
        return local[1] + local[3] + (renderPosition[1] - position[1]);
    }

    public final int getPriority() {
        return params[4];
    }

    public final void setPriority(byte priority) {
        params[4] = priority;
    }

    /**
     * Allocates limits only; its edges stay 0 until setLimits fills them.
     */
    public final void setYEdge(byte edge) {
        if (limits == null) {
            limits = new int[4];
        }
        params[1] = edge;
    }

    /**
     * Return the local bounds (actor frame offset by position).
     */
    public int[] getLocalBounds() {
        int[] fr = actor.frame;
        localBounds[0] = fr[0] + position[0];
        localBounds[1] = fr[1] + position[1];
        localBounds[2] = fr[2];
        localBounds[3] = fr[3];
        return localBounds;
    }

    /**
     * Check for collision with another sprite based on bounding rectangles.
     */
    public boolean collidesWith(Sprite other) {
        // Both sprites must be active, and the test uses the local (frame-based) rectangles, not
        // the actor's bounds.
        if ((flags & 0x40) == 0 || (other.flags & 0x40) == 0) {
            return false;
        }
        if (!GameCanvas.rectsIntersect(getLocalBounds(), other.getLocalBounds())) {
            return false;
        }
        return true;
    }

    /**
     * show and hide also stop blinking by zeroing the interval, and set or clear bit 0x1000.
     */
    public final void show() {
        flags |= 1;
        params[3] = 0;
        flags |= 0x1000;
    }

    public final void blink(byte interval) {
        params[3] = interval;
        flags |= 1;
    }

    public final void hide() {
        flags &= ~1;
        params[3] = 0;
        flags &= ~0x1000;
    }

    /**
     * Deactivate this sprite and drop its listener.
     */
	public void deactivate() {
		// Besides clearing 0x40, this sets 0x400, so the next SpriteManager.tick that reaches the
		// sprite steps it, finds it inactive and detaches it from its grid cells.
		detachListener(listener);
		flags &= ~0x40;
		flags |= 0x400;
	}

    /**
     * Returns the counter value.
     */
    public short getValue() {
        return counters[2];
    }

    public void setValue(short val) {
        counters[2] = val;
    }

    /**
     * Flatten the actor of this sprite onto the given background colour.
     */
    public void setBackground(int[] rgb) {
        actor.setBackground(rgb);
    }

    public void setTimer(short ticks, byte id) {
        counters[1] = ticks;
        params[6] = id;
    }

    public void setLifetime(short duration) {
        // A duration of 0 becomes 1 so the sprite stops on its next step, since the countdown
        // ignores counts of 0 or less.
        if (duration == 0) {
            counters[0] = 1;
        } else {
            counters[0] = duration;
        }
    }

    /**
     * Rasterise the current actor frame into an image using the fill color.
     */
    public Image toImage() {
        // The image is sized to the actor's bounds, and the actor is painted shifted by their
        // negative origin, so the bounds' top-left lands at pixel (0, 0) over a fillColor
        // background.
        int[] rect = getActor().getBounds();
        Image grabber = GameCanvas.createAlignedImage(rect[2], rect[3], 0);
        Graphics gfx = grabber.getGraphics();
        gfx.setColor(fillColor[0], fillColor[1], fillColor[2]);
        gfx.fillRect(0, 0, grabber.getWidth(), grabber.getHeight());
        getActor().paint(grabber.getGraphics(), -rect[0], -rect[1]);
        return grabber;
    }

    /**
     * Return the extent covered by this sprite, including its constraint ranges.
     */
    public int[] getExtent() {
        // While bit 0x2000 is set (the sprite is on its manager's list), the plain world bounds
        // are returned; otherwise the cached extent is rebuilt only if position changed since
        // updateBounds last ran.
        if ((flags & 0x2000) > 0) {
            return getWorldBounds();
        }
        if (cachedPosition[0] != position[0] ||
            cachedPosition[1] != position[1]) {
            updateBounds();
        }
        return extent;
    }

    // ---------------------------------------------------------------------
    // Callback stubs with the same signatures as SpriteListener
    // ---------------------------------------------------------------------
    public void onDetach(Sprite sprite) {}
	/**
	 * Sprite does not implement SpriteListener; these no-op defaults suit a subclass that does,
	 * and collide and the key handlers are extra hooks.
	 */
	public void onActorChanged(Sprite sprite, Animation newActor) {}
    public void onAttach(Sprite sprite, Object owner) {}
    public boolean allowStep(Sprite sprite) { return true; }
    public boolean checkValid(Sprite sprite) { return true; }
    public boolean onEdgeHit(Sprite sprite, int edge, int side) { return true; }
    public void onTimer(Sprite sprite, int id) {}
    public int collide(Sprite other) {return 0;}
    public void onKeyReleased(int key) {}
    public void onKeyPressed(int key) {}

	/**
	 * Ensure that the link/bucket structures are allocated.
	 */
	void ensureLinks() {
		// buckets[0] and [1] hold the Viewport pass version for the sibling and full lists, and
		// [2] the SpriteManager.acquire generation. links[0] chains an acquire result, [1]/[2] the
		// full list, [3]/[4] the manager list and [5]/[6] the visible list during collection.
		if (buckets == null) {
			buckets = new byte[5];
			links = new Sprite[7];
			bucketRefs = new Object[1];
		}
	}

	/**
	 * Detach and return the sprite chained after the given one.
	 */
	public static final Sprite popFront(Sprite sprite) {
		// Reading and clearing links[0] lets a walker consume the acquire chain, leaving no stale
		// link for the next acquire.
		Sprite out = sprite.links[0];
		sprite.links[0] = null;
		return out;
	}

	static final void addToBucket(Sprite child, Object bucket) {
		child.ensureLinks();
		Object[] refs = child.bucketRefs;
		int count = child.bucketCount;

		// Check for duplicate
		boolean present = false;
		// Duplicates are found by identity; a bucket already present leaves refs and the count
		// unchanged.
		for (int i = refs.length - 1; i >= 0; i--) {
			if (refs[i] == bucket) {
				present = true;
				break;
			}
		}

		if (!present) {
			// Resize if needed
			if (count == refs.length) {
				Object[] newArray = new Object[count + 1];
				System.arraycopy(refs, 0, newArray, 1, refs.length);
				refs = newArray;
			}

			int idx = refs.length - count - 1;
			refs[idx] = bucket;
			count++;
			child.bucketRefs = refs;
			child.bucketCount = count;
		}
	}

}
