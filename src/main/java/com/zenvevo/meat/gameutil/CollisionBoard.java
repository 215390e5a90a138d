package com.zenvevo.meat.gameutil;

import com.zenvevo.meat.Animation;
import com.zenvevo.meat.PageCache;
import com.zenvevo.meat.Sprite;

/**
 * A tiled board that pushes colliding sprites out of its enabled sides
 * and can carry the sprites resting against it as it moves.
 */
public class CollisionBoard extends PageCache {

	/** Sprites carried by this board. */
	private Sprite[] children;
	
	/** For each carried sprite: the side it rests on (1 to 4) and its last x and y. */
	private int[][] childStates;
	
	/**
	 * Side flags. 0x10, 0x20, 0x40 and 0x80 enable the top, bottom, left
	 * and right collision tests; 0x01, 0x02, 0x04 and 0x08 let the same
	 * sides carry the sprites they stop.
	 */
	private int collisionFlags = 0xf0;
	
    /**
     * State values:
     *   0 Mode: 0 tests every side, 1 tests the enabled sides,
     *     2 also carries sprites along with the board,
     *     3 reports collisions as 12 to 15 and moves carried sprites
     *     by the velocity in 1.
     *   1 Velocity added to carried sprites in mode 3.
     *   2 Current number of carried sprites.
     *   3 Result of the last collision test.
     */
	private byte[] stateBytes = new byte[4];

	/**
	 * Constructs a new empty board.
	 */
	public CollisionBoard() {
	}

	/**
	 * Initializes the board at (x, y) with the Animation to be used.
	 * 
	 * @param x  the initial X position of the board.
	 * @param y  the initial Y position of the board.
	 * @param actor  the Animation used to draw the board.
	 * @param tileW  the number of times the Animation repeats horizontally.
	 * @param tileH  the number of times the Animation repeats vertically. 
	 */
	public CollisionBoard(int x, int y, Animation actor, short tileW, short tileH) {
		super(x, y, actor, tileW, tileH);
	}

	/**
	 * Moves the carried sprites along with this board in modes 2 and 3,
	 * dropping those that have left it.
	 * 
	 * @return always true
	 */
	public boolean canMove() {
		// Carrying happens only in modes 2 and 3; other modes leave sprites alone.
		if(stateBytes[0] != 2 && stateBytes[0] != 3) {
			return true;
		}
		// The movement since the last frame is the current position minus the x and y the Sprite
		// reports, taken before any child moves.
		int deltaX = (position[0] - getX());
		int deltaY = (position[1] - getY());
		
		if(children == null) {
			// The carried-sprite arrays are made lazily with room for 5; addChild grows them by 5
			// when full.
			children = new Sprite[5];
			childStates = new int[5][3]; 
		}
		
		// Iterating downward lets removeChild shift later entries without skipping the ones still
		// to visit.
		for(int n = stateBytes[2] - 1; n >= 0; n--) {
			if(children[n] == null) continue;
			if(isChildMoved(n)) {
				removeChild(n);
				continue;
			}
			Sprite child = children[n];
			if(stateBytes[0] == 2) {
				switch(childStates[n][0]) {
					case 1: // Top
						// A sprite on the top edge is moved by the board's horizontal change and
						// then snapped to the board's top, so vertical motion is carried by the
						// snap.
						child.position[0] = (child.position[0] + deltaX);
						// Child move with the board.
						int childDelta = (child.getBottom() - child.getLocalBottom());
						child.setBottom(getLocalTop() + childDelta);
						// The stored position is updated so isChildMoved can tell the board's push
						// from the sprite's own movement.
						childStates[n][1] = child.position[0];
						childStates[n][2] = child.position[1];
						break;
					case 2: // Bottom
						child.position[0] = (child.position[0] + deltaX);
						childDelta = (child.getTop() - child.getLocalTop());
						child.setTop(getLocalBottom() + childDelta);
						childStates[n][1] = child.position[0];
						childStates[n][2] = child.position[1];
						break;
					case 3: // Left
						child.position[1] = (child.position[1] + deltaY);
						childDelta = (child.getRight() - child.getLocalRight());
						child.setRight(getLocalLeft() + childDelta);
						childStates[n][1] = child.position[0];
						childStates[n][2] = child.position[1];
						break;
					case 4: // Right
						child.position[1] = (child.position[1] + deltaY);
						childDelta = (child.getLeft() - child.getLocalLeft());
						child.setLeft(getLocalRight() + childDelta);
						childStates[n][1] = child.position[0];
						childStates[n][2] = child.position[1];
						break;
				}
			} else {
				switch(childStates[n][0]) {
					case 1: // Top
						// Mode 3 moves carried sprites by state value 1 along the axis of the side
						// they rest on, rather than by the board's own movement.
						child.position[0] = child.position[0] + stateBytes[1];
						break;
					case 2: // Bottom
						child.position[0] = child.position[0] + stateBytes[1];
						break;
					case 3: // Left
						child.position[1] = child.position[1] + stateBytes[1];
						break;
					case 4: // Right
						child.position[1] = (child.position[1] + stateBytes[1]);
						break;
				}
			}
		}
		return true;
	}
	
    /**
     * Tests the given sprite against this board, pushing it out of the
     * first side it collides with and, in mode 2, starting to carry it.
     * 
     * @return the collision code, also kept in state value 3.
     */
	public int collide(Sprite child) {
		// The code is cleared first so that a sprite that hits no side reports 0.
		stateBytes[3] = 0;
		switch(stateBytes[0]) {
			case 1:
			case 2:
			case 3:
				// The test order depends on the sprite's last priority: one last snapped
				// vertically (16) tries the horizontal-edge tests first, others try the side edges
				// first.
				if(this.collidesWith(child)) {
					// Test the enabled sides in turn, stopping at the first collision.
					if(child.getPriority() == 16) {
						// The condition is used only for its short-circuit: the first collide call
						// that returns true stops the rest and sets state value 3.
						if(((collisionFlags & 0x10) > 0 && collideTop(child))
								|| ((collisionFlags & 0x20) > 0 && collideBottom(child))
								|| ((collisionFlags & 0x40) > 0 && collideLeft(child))
								|| ((collisionFlags & 0x80) > 0 && collideRight(child))) {
						}
					} else {
						if(((collisionFlags & 0x40) > 0 && collideLeft(child))
								|| ((collisionFlags & 0x80) > 0 && collideRight(child))
								|| ((collisionFlags & 0x10) > 0 && collideTop(child))
								|| ((collisionFlags & 0x20) > 0 && collideBottom(child))) {
						}
					}
				}
				// Mode 1 returns the raw codes 4 to 7; modes 2 and 3 translate or act on them.
				if(stateBytes[0] != 1) {
					if(stateBytes[0] == 3) {
						switch(stateBytes[3]) {
							case 4:
								stateBytes[3] = 12;
								break;
							case 5:
								stateBytes[3] = 13;
								break;
							case 6:
								stateBytes[3] = 14;
								break;
							case 7:
								stateBytes[3] = 15;
								break;
						}
					} else {
						switch(stateBytes[3]) {
							case 4:
								// In mode 2 a sprite is carried only when the side that stopped it
								// also has its carry flag set.
								if((collisionFlags & 0x01) > 0)
									addChild(child, 1);
								break;
							case 5:
								if((collisionFlags & 0x02) > 0)
									addChild(child, 2);
								break;
							case 6:
								if((collisionFlags & 0x04) > 0)
									addChild(child, 3);
								break;
							case 7:
								if((collisionFlags & 0x08) > 0)
									addChild(child, 4);
								break;
							default:
								// With no new collision, any carried sprite makes the board report
								// 8 to 11 in mode 2 for the side of the first found from the end.
								for(int n = stateBytes[2] - 1; n >= 0; n--) {
									if(children[n] == null) continue;
									switch(childStates[n][0]) {
										case 1:
											return stateBytes[0] == 2 ? 8 : 12;
										case 2:
											return stateBytes[0] == 2 ? 9 : 13;
										case 3:
											return stateBytes[0] == 2 ? 10 : 14;
										case 4:
											return stateBytes[0] == 2 ? 11 : 15;
									}
								}
								break;
						}
					}
				}
				break;
			default:
				// Mode 0, and any other value, ignores the side flags and tests every side.
				if(collidesWith(child)) {
					if(child.getPriority() == 16) {
						if(collideTop(child)) break;
						if(collideBottom(child)) break;
						if(collideLeft(child)) break;
						if(collideRight(child)) break;
					} else {
						if(collideLeft(child)) break;
						if(collideRight(child)) break;
						if(collideTop(child)) break;
						if(collideBottom(child)) break;
					}
				}
				break;
		}
		return stateBytes[3];
	}

	// Collision methods
	
	/**
	 * Snaps the child's bottom edge onto this board's top edge when the
	 * two edges meet.
	 * 
	 * @return true on a collision
	 */
	public boolean collideTop(Sprite child) {
		// The three tests catch the sprite's bottom crossing the board's top between the last
		// drawn frame and now, from either side's view.
		if(((child.getRenderBottom() <= this.getRenderTop()) && (child.getLocalBottom() >= this.getLocalTop())) ||
			((this.getRenderTop() >= child.getRenderBottom()) && (this.getLocalTop() <= child.getLocalBottom())) ||
			((child.getRenderBottom() <= this.getLocalTop()) && (child.getLocalBottom() >= this.getLocalTop()))) {
			int childDelta = (child.getBottom() - child.getLocalBottom());
			child.setBottom(getLocalTop() + childDelta);
			child.setPriority((byte) 16);
			// Codes 4 to 7 mean bottom-on-top, right-on-left, top-on-bottom and left-on-right, and
			// pair with carry sides 1 to 4 in collide.
			stateBytes[3] = 4;
			return true;
		}
		return false;
	}
	
	/**
	 * Snaps the child's right edge onto this board's left edge when the
	 * two edges meet.
	 * 
	 * @return true on a collision
	 */
	public boolean collideLeft(Sprite child) {
		if(((child.getRenderRight() <= this.getRenderLeft()) && (child.getLocalRight() >= this.getLocalLeft())) ||
			((this.getRenderLeft() >= child.getRenderRight()) && (this.getLocalLeft() <= child.getLocalRight())) ||
			((child.getRenderRight() <= this.getLocalLeft()) && (child.getLocalRight() >= this.getLocalLeft()))) {
			int childDelta = (child.getRight() - child.getLocalRight());
			child.setRight(getLocalLeft() + childDelta);
			// Priority 15 marks a side-edge snap and 16 a top or bottom snap; collide uses it
			// to pick the next test order.
			child.setPriority((byte) 15);
			stateBytes[3] = 6;
			return true;
		}
		return false;
	}
	
	/**
	 * Snaps the child's top edge onto this board's bottom edge when the
	 * two edges meet.
	 * 
	 * @return true on a collision
	 */
	public boolean collideBottom(Sprite child) {
		if(((child.getRenderTop() >= this.getRenderBottom()) && (child.getLocalTop() <= this.getLocalBottom())) ||
			((this.getRenderBottom() <= child.getRenderTop()) && (this.getLocalBottom() >= child.getLocalTop())) || 
			((child.getRenderTop() >= this.getLocalBottom()) && (child.getLocalTop() <= this.getLocalBottom()))) {
			int childDelta = (child.getTop() - child.getLocalTop());
			child.setTop(getLocalBottom() + childDelta);
			child.setPriority((byte) 16);
			stateBytes[3] = 5;
			return true;
		}
		return false;
	}
	
	/**
	 * Snaps the child's left edge onto this board's right edge when the
	 * two edges meet.
	 * 
	 * @return true on a collision
	 */
	public boolean collideRight(Sprite child) {
		if(((child.getRenderLeft() >= this.getRenderRight()) && (child.getLocalLeft() <= this.getLocalRight())) ||
			((this.getRenderRight() <= child.getRenderLeft()) && (this.getLocalRight() >= child.getLocalLeft())) ||
			((child.getRenderLeft() >= this.getLocalRight()) && (child.getLocalLeft() <= this.getLocalRight()))) {
			int childDelta = (child.getLeft() - child.getLocalLeft());
			child.setLeft(this.getLocalRight() + childDelta);
			child.setPriority((byte) 15);
			stateBytes[3] = 7;
			return true;
		}
		return false;
	}

	/**
	 * Sets one of the state values; see the state value list of this class.
	 */
	public void setState(int id, byte data) {
		// id must be 0 to 3; anything else throws ArrayIndexOutOfBoundsException.
		stateBytes[id] = data;
	}

	/**
	 * Returns one of the state values.
	 */
	public byte getState(int id) {
		return stateBytes[id];
	}

	/**
	 * Sets which sides of this object stop collided sprites. Turning a
	 * side off also stops it carrying sprites, and moves a board in
	 * mode 0 to mode 1.
	 * 
	 * @param top true if the top side collides against objects.
	 * @param left true if the left side collides against objects.
	 * @param bottom true if the bottom side collides against objects.
	 * @param right true if the right side collides against objects.
	 */
	public void setBlockedSides(boolean top, boolean left,
			boolean bottom, boolean right) {
		boolean allUnblocked = true;
		if(top) {
			collisionFlags |= 0x10;
		} else {
			collisionFlags &= ~0x10;
			collisionFlags &= ~0x01;
			allUnblocked = false;
		}
		if(left) {
			collisionFlags |= 0x40;
		} else {
			collisionFlags &= ~0x40;
			collisionFlags &= ~0x04;
			allUnblocked = false;
		}
		if(bottom) {
			collisionFlags |= 0x20;
		} else {
			collisionFlags &= ~0x20;
			collisionFlags &= ~0x02;
			allUnblocked = false;
		}
		if(right) {
			collisionFlags |= 0x80;
		} else {
			collisionFlags &= ~0x80;
			collisionFlags &= ~0x08;
			allUnblocked = false;
		}
		// Blocking any side moves a mode 0 board to mode 1, since mode 0 ignores the side flags.
		if(!allUnblocked && stateBytes[0] == 0) stateBytes[0] = 1;
	}

	/**
	 * Sets which sides of this board carry the sprites they stop. Turning
	 * a side on also makes it stop sprites.
	 * 
	 * @param top true if the top side carries objects.
	 * @param left true if the left side carries objects.
	 * @param bottom true if the bottom side carries objects.
	 * @param right true if the right side carries objects.
	 */
	public void setEnabledSides(boolean top, boolean left, boolean bottom, boolean right) {
		if(top) {
			collisionFlags |= 0x01;
			collisionFlags |= 0x10;
		} else {
			collisionFlags &= ~0x01;
		}
		if(left) {
			collisionFlags |= 0x40;
			collisionFlags |= 0x04;
		} else {
			collisionFlags &= ~0x04;
		}
		if(bottom) {
			collisionFlags |= 0x20;
			collisionFlags |= 0x02;
		} else {
			collisionFlags &= ~0x02;
		}
		if(right) {
			collisionFlags |= 0x80;
			collisionFlags |= 0x08;
		} else {
			collisionFlags &= ~0x08;
		}
	}
	
	
	private void addChild(Sprite child, int side) {
		// A sprite already carried is not added twice.
		for(int n = stateBytes[2] - 1; n >= 0; n--)  {
			if(children[n] == child) return;
		}
		// Arrays grow by 5 when full; the count lives in a byte, so beyond 127 sprites it wraps
		// negative.
		if(stateBytes[2] == children.length) {
			Sprite[] newChildren = new Sprite[stateBytes[2] + 5];
			System.arraycopy(children, 0, newChildren, 0, stateBytes[2]);
			children = newChildren;
			int[][] newStates = new int[stateBytes[2] + 5][3];
			System.arraycopy(childStates, 0, newStates, 0, stateBytes[2]);
			childStates = newStates;
			
		}
		children[stateBytes[2]] = child;
		childStates[stateBytes[2]][0] = side;
		childStates[stateBytes[2]][1] = child.position[0];
		childStates[stateBytes[2]][2] = child.position[1];
		stateBytes[2]++;
	}
	
	private boolean isChildMoved(int cn) {
		Sprite aChild = children[cn];
		switch(childStates[cn][0]) {
			case 1: // Top
				// A sprite resting on a top or bottom edge is dropped when its y changed by itself
				// or it slid fully off the board's width.
				if( aChild.position[1] != childStates[cn][2] ||
					aChild.getLocalRight() < this.getLocalLeft() ||
					aChild.getLocalLeft() > this.getLocalRight()) {
					return true;
				}
				break;
			case 2: // Bottom
				if( aChild.position[1] != childStates[cn][2] ||
					aChild.getLocalRight() < this.getLocalLeft() ||
					aChild.getLocalLeft() > this.getLocalRight()) {
					return true;
				}
				break;
			case 3: // Left
				// A sprite resting on a side edge is dropped when its x changed or it left the
				// board's height.
				if( aChild.position[0] != childStates[cn][1] ||
					aChild.getLocalBottom() < this.getLocalTop() ||
					aChild.getLocalTop() > this.getLocalBottom()) {
					return true;
				}
				break;
			case 4: // Right 
				if( aChild.position[0] != childStates[cn][1] ||
					aChild.getLocalBottom() < this.getLocalTop() ||
					aChild.getLocalTop() > this.getLocalBottom()) {
					return true;
				}
				break;
		}
		return false;
	}
	
	
	private void removeChild(int nth) {
		int k = nth;
		while(k < stateBytes[2] - 1) {
			children[k] = children[k+1];
			// Rows of childStates are copied by value, so no two slots share one row.
			System.arraycopy(childStates[k + 1], 0, childStates[k], 0, 3);
			k++;
		}
		children[k] = null;
		stateBytes[2]--;
	}
	
}
