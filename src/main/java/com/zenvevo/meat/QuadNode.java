package com.zenvevo.meat;

/**
 * A spatial partition node for sprites. Only leaf nodes hold sprites.
 */
public final class QuadNode {
	public static int totalAdded = 0;
	private QuadNode[][] children;
	private SpriteManager owner;
	private int[] bounds = new int[4];
	private Sprite[] items = new Sprite[1];
	private int count = 0;
	private boolean subdivided;
	public static int nodeCounter;

	public QuadNode(int[] bounds, int minSize,int subs, SpriteManager owner) {
		this.bounds = GameCanvas.makeRect(bounds[0], bounds[1], bounds[2],
				bounds[3]);
		this.owner = owner;
		int ew = bounds[2] / subs;
		int eh = bounds[3] / subs;
		// Splits while either child size would exceed minSize. An axis already at or below minSize
		// keeps a single child spanning it. Example: 240x320 with subs 2 and minSize 100 gives
		// 120x160 children.
		if (bounds[2] / subs > minSize || bounds[3] / subs > minSize) {
			subdivided = true;
			int ncx = subs;
			int ncy = subs;

			if (ew <= minSize) {
				ew = bounds[2];
				ncx = 1;
			}

			if (eh <= minSize) {
				eh = bounds[3];
				ncy = 1;
			}

			children = new QuadNode[ncx][ncy];
			int x = bounds[0];
			int y = bounds[1];
			for (int i = 0; i < ncx; i++) {
				// y restarts for each column, while x advances once per column.
				y = this.bounds[1];
				for (int j = 0; j < ncy; j++) {
					// The last column and row also take the remainder of an uneven split.
					int[] childBounds = GameCanvas.makeRect(x, y,
							i == ncx - 1 ? bounds[0] + bounds[2] - x : ew,
							j == ncy - 1 ? bounds[1] + bounds[3] - y : eh);
					children[i][j] = new QuadNode(childBounds, minSize, subs, owner);
					y += eh;
				}
				x += ew;
			}
		} else
			subdivided = false;
	}
	/**
	 * Stores the sprite in every leaf node its extent overlaps
	 * @param sprite  the sprite to store
	 * @return  true if any node took the sprite
	 */
	protected final boolean insert(Sprite sprite) {
		boolean inserted = false;
		if (GameCanvas.rectsIntersect(sprite.getExtent(), bounds)) {
			if (subdivided) {
				// A sprite overlapping several leaves is stored in each of them.
				for (int i = children.length - 1; i >= 0; i--) {
					for (int j = children[0].length - 1; j >= 0; j--) {
						inserted |= children[i][j].insert(sprite);
					}
				}
			} else {
				addItem(sprite);
				inserted = true;
			}
		}
		return inserted;
	}
	private final void addItem(Sprite sprite) {
		Sprite.addToBucket(sprite, this);
		int len = items.length;
		int pos =0;
		// Slots fill from the end backward, so occupied entries are always the last count ones.
		// When full, the array grows by one and the old entries shift right, leaving slot 0 for
		// the new sprite.
		if (count < len) {
			pos =  len - count - 1;
		} else {
			Sprite[] t = new Sprite[len + 1];
			System.arraycopy(items, 0, t, 1, len);
			items = t;
		}		
		items[pos] = sprite;
		count++;
		totalAdded++;
	}

	final void removeItem(Sprite sprite) {
		for (int i = items.length - 1; i >= 0; i--) {
			if (sprite == items[i]) {				
				// Shifting earlier entries right keeps the occupied slots packed at the end. Only
				// the first match is removed.
				for (int j = i; j > 0; j--) {
					items[j] = items[j - 1];
				}
				items[0] = null;				
				count--;
				return;
			}
		}
	}
	/**
	 * Links the sprites of all leaf nodes overlapping the area after the
	 * given list element, each sprite once per id
	 * @param area  the area to search
	 * @param list  the current last list element
	 * @param id  marks sprites already linked in this pass
	 * @return  the new last list element
	 */
	protected final Sprite collectNear(int[] area, Sprite list, byte id) {
		if (!GameCanvas.rectsIntersect(bounds, area)) {
			return list;
		}

		if (subdivided)
		{
			for (int i = children.length - 1; i >= 0; i--) {
				for (int j = children[0].length - 1; j >= 0; j--) {
					 list = children[i][j].collectNear(area, list, id);

				}
			}
		}
		else
		{
			int n = items.length;
			Sprite s = null;
			// Relies on the occupied slots being packed at the end of items.
			for (int i = n - 1; i >= n - count; i--) {
				s = items[i];
				// Sprites with bit 0x2000 set in flags are never linked. list must be non-null.
				if (s.buckets[2] != id && (0x2000 & s.flags) == 0) {
					 list.links[0] = s;
					 s.buckets[2] = id;
					 list = s;
				}
			}
		}
		return list;
	}
}
