package com.zenvevo.meat;

/**
 * Owns a doubly linked list of sprites (head, via links[3]/links[4]) and a QuadNode grid; a
 * Viewport set through setRoot drives its tick and advance phases.
 */
public class SpriteManager {

    private Sprite head, spare;
    private QuadNode bucket;
    private int[] bounds;
    private int divisions = 2;
    private Viewport root;
    private byte generation = 0;
    public int maxDepth = 0;
    public int minCellSize;
    public String tag = "";
    public int[] scrollOffset = new int[2];
    private long lastTick, lastStamp;

    // ---------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------
    
    public SpriteManager(int width, int height, int minCellSize, int gridDivisions) {
        this.bounds = GameCanvas.makeRect(0, 0, width, height);
        this.minCellSize = minCellSize;
        // Node numbering restarts for every new manager, so it is not unique across managers.
        QuadNode.nodeCounter = 0;
        bucket = new QuadNode(new int[]{ 0, 0, width, height }, minCellSize, gridDivisions, this);
    }

    void setRoot(Viewport node) {
        root = node;
    }

    /**
     * Tick phase: steps the root viewport's sprites that carry flag 0x400 and
     * detaches those whose step fails.
     * Returns true once the counter value has been processed.
     */
    protected boolean tick(byte counter) {
        // The counter is a byte, so a repeat of the same value, including after wrap-around, is
        // skipped as already processed.
        if (lastTick == counter) {
            // already processed this counter value
            return true;
        }
        lastTick = counter;
        Sprite current = root.getAllSprites();
        while (current != null) {
            // Only sprites with flag 0x400 are stepped here; deactivate() is what sets it.
            if ((current.flags & 0x400) > 0) {
                if (!current.step(counter)) {
                    detach(current);
                }
            }
            // Read links[1] after detach, so detaching the current sprite must not clear its
            // links[1].
            current = current.links[1];
        }
        return true;
    }

    private final void unlink(Sprite target) {
        // Flag 0x2000 marks membership in the head list; without it the links[3]/links[4] fields
        // are not list links and are left alone.
        if ((target.flags & 0x2000) > 0) {
            if (target.links[4] != null) {
                target.links[4].links[3] = target.links[3];
            } else {
                // The target was the head, so the next sprite becomes head and loses its back
                // link.
                head = target.links[3];
                if (head != null) head.links[4] = null;
            }
            if (target.links[3] != null) {
                target.links[3].links[4] = target.links[4];
            }
        }
    }

    /**
     * Advance phase: updates the root viewport's sprites and detaches those
     * that fail to update.
     */
    boolean advance(byte counter) {
        if (lastStamp == counter) {
            return true;
        }
        lastStamp = counter;
        Sprite current = root.getAllSprites();
        while (current != null) {
            if (!current.update(counter)) {
                detach(current);
                // detach() already calls unlink through link(), so this second call finds 0x2000
                // cleared and does nothing.
                unlink(current);
            }
            current = current.links[1];
        }
        return true;
    }

    /**
     * Insert a sprite into the spatial grid.
     */
    public void insert(Sprite s) {
        // This raises maxDepth, notifies the listener and inserts into the grid; it does not set
        // flag 0x2000.
        if (s.depth > maxDepth) {
            maxDepth = s.depth;
        }
        if (s.listener != null) {
            s.listener.onAttach(s, this);
        }
        bucket.insert(s);
    }

    /**
     * Chain the linked sprites and the grid's sprites near the specified
     * rectangle through links[0], starting from the returned sprite.
     */
    public final Sprite acquire(int[] rect) {
        // A fresh byte generation marks which sprites were chained in this pass; it wraps after
        // 256 calls.
        generation++;
        Sprite starter = null, current = null, walker = head;
        while (walker != null) {
            if (current != null) {
                current.links[0] = walker;
                // The first head-list sprite never gets the generation mark; only those after it
                // do.
                walker.buckets[2] = generation;
            }
            current = walker;
            walker = walker.links[3];
            if (starter == null) {
                starter = current;
            }
        }
        // With an empty list a throwaway sprite starts the chain, so callers always get a non-null
        // start.
        if (starter == null) {
            starter = new Sprite();
            starter.ensureLinks();
            current = starter;
        }
        bucket.collectNear(rect, current, generation);
        return starter;
    }

    public int[] getBounds() {
        return bounds;
    }

    /**
     * Link a sprite into this manager's list.
     */
    public void add(Sprite spriteItem) {
        // A sprite already in the list is ignored, so it is never linked twice.
        if ((spriteItem.flags & 0x2000) > 0) {
            return;
        }
        if (spriteItem.listener != null) {
            spriteItem.listener.onAttach(spriteItem, this);
        }
        // link() sets 0x2000 and allocates links before they are written below.
        link(spriteItem, this, true);
        spriteItem.links[3] = head;
        spriteItem.links[4] = null;
        if (head != null) {
            head.links[4] = spriteItem;
        }
        head = spriteItem;
    }

    public void reset() {
        bucket = null;
        head = null;
        spare = null;
    }

    /**
     * Remove a sprite from all spatial grid buckets and release it from its manager.
     */
    static final void detach(Sprite target) {
        // Walks every slot, so null slots left by earlier removals are skipped safely.
        for (int i = target.bucketRefs.length - 1; i >= 0; i--) {
            QuadNode b = (QuadNode) target.bucketRefs[i];
            if (b != null) {
                b.removeItem(target);
                target.bucketRefs[i] = null;
                target.bucketCount--;
            }
        }
        // owner must be a SpriteManager or null, or the cast throws.
        link(target, (SpriteManager) target.owner, false);
    }

    /**
     * Register a sprite with a sprite manager, or release it from one.
     */
    static final void link(Sprite target, SpriteManager manager, boolean attach) {
        if (attach) {
            // 0x2000 is the list-membership flag tested by add() and unlink().
            target.flags |= 0x2000;
            if (target.depth > manager.maxDepth) {
                manager.maxDepth = target.depth;
            }
            target.ensureLinks();
            target.owner = manager;
            return;
        } else {
            if (manager != null) {
                manager.unlink(target);
            }
            // Clears 0x4000 and 0x2000; unlink ran first, while 0x2000 was still set.
            target.flags &= ~0x4000;
            target.flags &= ~0x2000;
        }
    }

}
