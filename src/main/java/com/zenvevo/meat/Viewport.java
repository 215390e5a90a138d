/*
 * A sprite that acts as a camera onto a SpriteManager's world: its bounds give the world rectangle
 * shown, and painting clips to that size and draws the collected sprites offset by the bounds'
 * origin. Each update first lets the manager update the sprites from the previous pass, then bumps
 * the pass version and moves the view by easing, target following and world clamping. It then
 * rebuilds the sprite lists with collectVisible, and step ticks the manager in the same way. The
 * two-argument constructor or attachTo must run first, since the lists come from manager.acquire
 * and the manager walks them through its root.
 */
package com.zenvevo.meat;

import javax.microedition.lcdui.Graphics;

public class Viewport extends Sprite {

    /**
     * An RGB triple filled behind the children when non-null.
     */
    public int[] background = null;

    /**
     * Pass counter written into each sprite's buckets[0] and buckets[1] during collectVisible.
     */
    private byte version = 100;
    private SpriteManager manager;
    private int[] bounds;
    private int[] origin = new int[2];
    private int[] pad = new int[4];

    /**
     * firstVisible heads the depth-ordered nextSibling list that paintChildren draws; firstLinked
     * and lastLinked bound the links[1]/links[2] list of every collected sprite, which
     * getAllSprites hands to the manager.
     */
    Sprite firstVisible, firstLinked, lastLinked;
    private Sprite pendingSprite;
    private int[] offset = new int[2];
	private Sprite target;
    /**
     * clampToTarget reads index 0 as top, 1 as left, 2 as bottom and 3 as right.
     */
    private int[] targetMargins = new int[4];
    private int followLag = 0;
    private int targetX;
    private int targetY;
	private int velocityX = 0;
	private int velocityY = 0;
    /**
     * Only mode 0 clamps the view to the world in clampToView; other values leave that axis free.
     */
    public int xMode = 2;
    public int yMode = 2;
    private int[] center = new int[2];
    private int[] clampBox = new int[4];

    public Viewport() {
        super();
    }

    /**
     * rect is kept by reference as bounds, so later setBounds calls write into the caller's array.
     */
    public Viewport(SpriteManager manager, int[] rect) {
        super();
        attachTo(manager, rect);
        getActor().setBounds(rect);
    }

    public void attachTo(SpriteManager manager, int[] rect) {
        this.manager = manager;
        bounds = rect;
        // Becoming the manager's root makes tick and advance walk this view's lists.
        manager.setRoot(this);
    }

    public boolean paint(int x, int y, Graphics gfx) {
        if ((flags & 0x40) == 0) {
            return false;
        }
        // A null Graphics skips drawing but still returns true.
        if (gfx != null) {
            // Save our clip region
            int clipL = GameCanvas.clipRect[0];
            int clipT = GameCanvas.clipRect[1];
            int clipW = GameCanvas.clipRect[2];
            int clipH = GameCanvas.clipRect[3];
            // Set our clip region
            gfx.clipRect(position[0] + x, position[1] + y, bounds[2], bounds[3]);
            // Graphics.clipRect intersects with the current clip, so the view draws only inside
            // its parent's area. The result is mirrored into GameCanvas.clipRect for code that
            // reads the clip there, and both are restored after the children.
            GameCanvas.clipRect[0] = gfx.getClipX();
            GameCanvas.clipRect[1] = gfx.getClipY();
            GameCanvas.clipRect[2] = gfx.getClipWidth();
            GameCanvas.clipRect[3] = gfx.getClipHeight();
            if (background != null) {
                gfx.setColor(background[0], background[1], background[2]);
                gfx.fillRect(position[0] + x, position[1] + y, bounds[2], bounds[3]);
            }
            paintChildren(gfx, x, y);
            // Restore the original clip region
            gfx.setClip(clipL, clipT, clipW, clipH);
            GameCanvas.clipRect[0] = clipL;
            GameCanvas.clipRect[1] = clipT;
            GameCanvas.clipRect[2] = clipW;
            GameCanvas.clipRect[3] = clipH;
        }
        return true;
    }

    private final boolean paintChildren(Graphics gfx, int x, int y) {
        Sprite current = firstVisible;
        while (current != null) {
            // Passing bounds as the camera maps world to screen: in a view painted at screen x 0
            // whose bounds start at x 100, a child at world x 130 is drawn at 30.
            current.paintRelative(position[0] + x, position[1] + y, bounds, gfx);
            current = current.nextSibling;
        }
        return true;
    }

    /**
     * Collect the sprites near this viewport from the manager. All of them are
     * chained through links[1] (next) and links[2] (previous); the visible ones
     * are first chained through links[5]/links[6] and then moved, grouped by
     * depth, into the nextSibling/prevSibling list.
     */
    public final void collectVisible() {
        // acquire chains the manager's own list and the grid's sprites near bounds through
        // links[0]; popFront below consumes that chain.
        Sprite list = manager.acquire(bounds);
        Sprite current = list;
        boolean visible;
        Sprite firstSibling = null, lastSibling = null;
        while (current != null) {
			visible = false;
			if (GameCanvas.rectsIntersect(current.getWorldBounds(),
					bounds)) {
				visible = true;
			}
			// The version check lets a sprite met more than once in the chain be added only once
			// per pass, and wipes its links from the previous pass on the first visit.
			if (current.buckets[1] != version) {
				current.buckets[1] = version;
				// Clear previous sibling link
				current.links[1] = null;
				current.links[2] = null;
				current.links[6] = null;
				current.links[5] = null;
				if (firstLinked == null) {
					firstLinked = current;
					lastLinked = current;
				} else {
					current.links[2] = lastLinked;
					lastLinked.links[1] = current;
					lastLinked = current;
				}
				if (visible) {
					if (firstSibling == null) {
						firstSibling = current;
						lastSibling = current;
					} else {
						current.links[6] = lastSibling;
						lastSibling.links[5] = current;
						lastSibling = current;
					}
				}
			}
			current = Sprite.popFront(current);
		}
        // Selection by depth: each round moves every sprite at curDepth to the front of the
        // nextSibling list and notes the largest other depth for the next round, so lower depths
        // end nearer the head and are painted first. With depths 3, 1, 3 and maxDepth 3, the
        // result is 1 followed by the two 3s in reverse order.
        int curDepth = manager.maxDepth;
        int nextDepth = 0;
        Sprite firstLink = null;
		while (firstSibling != null) {
			for (Sprite walk = firstSibling; walk != null; walk = walk.links[5]) {
				int d = walk.depth;
				if (d == curDepth) {
					// nextSibling and prevSibling still hold the previous pass's values until this
					// first visit resets them.
					if (walk.buckets[0] != version) {
						walk.buckets[0] = version;
						walk.nextSibling = null;
						walk.prevSibling = null;
					}
					if (firstLink != null) {
						firstLink.prevSibling = walk;
						walk.nextSibling = firstLink;
					}
					firstLink = walk;
					// Detach from sibling list
					if (walk.links[5] != null) {
						// walk keeps its own links[5], so the loop continues past a sprite after
						// unlinking it.
						walk.links[5].links[6] = walk.links[6];
					}
					if (walk.links[6] != null) {
						walk.links[6].links[5] = walk.links[5];
					} else {
						firstSibling = walk.links[5];
					}
				} else if (d > nextDepth) {
					nextDepth = d;
				}
			}
			curDepth = nextDepth;
			nextDepth = 0;
		}
        // Store the start of this chain, beginning with the last sprite added
        firstVisible = firstLink;
    }

    public Sprite getVisibleSprites() {
        return firstVisible;
    }

    public Sprite getAllSprites() {
        return firstLinked;
    }

    /**
     * Moves the world rectangle shown, not the sprite position that paint adds to the origin.
     */
    public void translate(int dx, int dy) {
        setPosition(bounds[0] + dx, bounds[1] + dy);
    }

    public void setPosition(int x, int y) {
        setBounds(x, y, bounds[2], bounds[3]);
    }

    public void setBounds(int x, int y, int width, int height) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = width;
        bounds[3] = height;
        origin[1] = y;
        origin[0] = x;
        // center is the midpoint, so x 100 with width 200 gives 200.
        center[0] = bounds[0] + bounds[2] / 2;
        center[1] = bounds[1] + bounds[3] / 2;
    }

    public int[] getBounds() {
        return bounds;
    }

    public boolean update(byte count) {
        if (!super.update(count)) {
            return false;
        }
        // Update sprites in the manager with the given counter
        manager.advance(count);
        // The manager has just walked the previous pass's firstLinked list, so that list can now
        // be dropped, and bumping version makes every sprite's marks stale for the new collection.
        version++;
		firstVisible = null;
		firstLinked = null;
		// Easing runs first, then target following and world clamping, so clamping decides where
		// the view finally ends up.
		easeToTarget();
		clampToTarget();
		clampToView();
		collectVisible();
		return true;
	}

    public boolean step(byte flag) {
        if (!super.step(flag)) {
            return false;
        }
        // Tick sprites in the manager with the given counter
        manager.tick(flag);
        return true;
    }

    /**
     * Shifts the view just enough to keep the target's position inside the margins: bounds at x
     * 100 with width 200, a left margin of 20 and a target at x 110 move the view to x 90.
     */
    public final void clampToTarget() {
        if (target == null) {
            return;
		} else {
			int x = target.position[0];
			if (x < bounds[0] + targetMargins[1]) {
				bounds[0] -= (bounds[0] + targetMargins[1]) - x;
			} else if (x > bounds[0] + bounds[2] - targetMargins[3]) {
				bounds[0] += x
						- (bounds[0] + bounds[2] - targetMargins[3]);
			}
			int y = target.position[1];
			if (y < bounds[1] + targetMargins[0]) {
				bounds[1] -= (bounds[1] + targetMargins[0]) - y;
			} else if (y > bounds[1] + bounds[3] - targetMargins[2]) {
				bounds[1] += y
						- (bounds[1] + bounds[3] - targetMargins[2]);
			}
        }
    }

    public final void clampToView() {
        // rect[2] and rect[3] are compared as the world's right and bottom edges: in a world 500
        // wide, a 200-wide view at x 350 is pulled back to 300, and the scroll speed on that axis
        // is zeroed.
        int[] rect = manager.getBounds();
		switch (xMode) {
		case 0:
			if (bounds[0] < rect[0]) {
				int diff = Math.abs(rect[0] - bounds[0]);
				bounds[0] += diff;
				velocityX = 0;
			} else if (bounds[0] > rect[2] - bounds[2]) {
				int diff = Math.abs((bounds[0] + bounds[2]) - rect[2]);
				bounds[0] -= diff;
				velocityX = 0;
			}
		}
        switch (yMode) {
		case 0:
			if (bounds[1] < rect[1]) {
				int diff = Math.abs(rect[1] - bounds[1]);
				bounds[1] += diff;
				velocityY = 0;
			} else if (bounds[1] > rect[3] - bounds[3]) {
				int diff = Math.abs((bounds[1] + bounds[3]) - rect[3]);
				bounds[1] -= diff;
				velocityY = 0;
			}
		}
	}

    public void deactivate() {
        super.deactivate();
        // Clearing the manager's root also detaches this view from it.
        manager.setRoot(null);
    }

    /**
     * Clear the sprite lists and the tracked target.
     */
    public void clearLists() {
        firstVisible = null;
        firstLinked = null;
        lastLinked = null;
        pendingSprite = null;
        target = null;
    }

    public void setTarget(Sprite tracked, int[] margins, int lag) {
        // A null target also stops easing on both axes; otherwise margins is kept by reference and
        // the target is added to the manager's list, which add skips if it is already there.
        if (tracked == null) {
            target = null;
			velocityX = 0;
			velocityY = 0;
			return;
		} else {
			followLag = lag;
			targetMargins = margins;
			target = tracked;
			manager.add(tracked);
		}
    }

	private final void easeToTarget() {
		if (velocityX == 0 && velocityY == 0) {
			return;
		} else {
			// bounds[0] moves by velocityX toward targetX without overshooting, so from 0 toward
			// 25 at speed 10 it goes 10, 20, 25.
			int goal = targetX;

			if (velocityX != 0) {
				if (goal < bounds[0]) {
					bounds[0] = (bounds[0] - velocityX) <= goal ? goal
							: (bounds[0] - velocityX);
				} else {
					bounds[0] = (bounds[0] + velocityX) >= goal ? goal
							: (bounds[0] + velocityX);
				}
				// Reaching the goal ends the scroll, so later moves of the view are not undone.
				if (bounds[0] == goal) {
					velocityX = 0;
				}
			}

			if (velocityY != 0) {
				if (targetY < bounds[1]) {
					bounds[1] = (bounds[1] - velocityY) <= targetY ? targetY
							: (bounds[1] - velocityY);
				} else {
					bounds[1] = (bounds[1] + velocityY) >= targetY ? targetY
							: (bounds[1] + velocityY);
				}
			}
		}
    }

	public final void setScrollSpeed(int x, int speed) {
		targetX = x;
		// The speed's sign is dropped; easeToTarget takes the direction from comparing the goal
		// with the current x.
		velocityX = Math.abs(speed);
    }

}
