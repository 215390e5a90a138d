package com.zenvevo.meat;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Sprite that repeats its Animation over a grid of cells, keeping
 * pre-tiled images in a shared cache so they need not be rebuilt.
 * 
 */
public class PageCache extends Sprite {

	/** bounds of the frame being tiled while drawing */
	private static int[] clipBox = new int[4];
	
	/** a reused offset */
	private static int[] offset = new int[2];
	
	/** the type of images that will be used for tiled frames */
	public static int imageType = 0;
	
	/** maximum tiled scaling on the y axis */
	public static int scaleMaxY = 4;
	
	/** maximum tiled scaling on the x axis */
	public static int scaleMaxX = 4;
	
	/** repeat count above which one axis is reduced when both axes exceed it */
	public static int scaleLimit = 4;
	
	/** tiled Animations cached by their source Animation, so that tiling images won't need to be remade */
	private static Hashtable cache;

	static {
		// The cache must exist before any instance can call buildTiles, which reads it without a
		// null check.
		initCache();
	}

	/**
	 * Initializes the cache so that images will be saved for re-use.
	 */
	public static void initCache() {
		cache = new Hashtable();
	}
	
	/**
	 * Clear the cache.
	 */
	public static void clearCache() {
		// Replacing the table rather than emptying it leaves any Enumeration already taken from
		// the old chains untouched.
		cache = new Hashtable();
	}

	/** The number of times the actor repeats along each axis */
	private short[] cellSize = new short[2];
	
	/**
	 * Initializes the PageCache with default parameters.
	 */
	public PageCache() {
		worldBounds = null;
	}

	/**
	 * Initializes the Sprite at (x, y) with the Animation to be used.
	 * 
	 * @param x  the initial X position of the Sprite.
	 * @param y  the initial Y position of the Sprite.
	 * @param actor  the Animation used to draw the Sprite.
	 * @param wrapW  the number of times the actor repeats horizontally
	 * @param wrapH  the number of times the actor repeats vertically
	 */
	public PageCache(int x, int y, Animation actor, short wrapW, short wrapH) {
		super(x, y, actor);
		// A count of zero or less becomes 1, so later divisions by the repeat count and the width
		// products stay positive.
		this.cellSize[0] = wrapW > 0 ? wrapW : 1;
		this.cellSize[1] = wrapH > 0 ? wrapH : 1;
		setActor(actor);
		renderPosition[0] = position[0];
		renderPosition[1] = position[1];
	}

	/**
	 * Sets the current Animation this Sprite uses to draw with.
	 * 
	 * Note: Using this method means the dimensions of the sprite will be
	 *       resized but the number of repeats will stay constant.
	 * 
	 * @param actor  the Animation this Sprite uses to draw with.
	 */
	public void setActor(Animation actor) {
		super.setActor(actor);
		worldBounds = null;
		// Clearing first forces getWorldBounds to recompute width and height from the new actor's
		// frame size times the repeat counts.
		worldBounds = getWorldBounds();
		updateBounds();
	}

	/**
	 * <p>Tiles the actor's frames into cached images, choosing the number
	 * of repeats along each axis automatically.</p>
	 * 
	 * <p>The resulting image will be seamless if the source images are.</p>
	 * 
	 * <p>If the animation has multiple frames of animation, all of them
	 * will be tiled.</p>
	 * 
	 * @param backcolor  the RGB colour drawn behind the tiles, or null for
	 *                   the canvas background colour.
	 */
	public void setBackground(int[] backcolor) {
		buildTiles(backcolor, 0, 0);
	}
	
	/**
	 * Tiles the actor's frames <code>wrapX</code> by <code>wrapY</code>
	 * times into one image per frame, reusing a cached result where one
	 * exists, and divides the repeat counts of this sprite accordingly.
	 * When both counts are zero they are chosen automatically.
	 * 
	 * @param backcolor  the RGB colour drawn behind the tiles, or null for
	 *                   the canvas background colour.
	 * @param wrapX the number of times to repeat the image on the x axis.
	 * @param wrapY the number of times to repeat the image on the y axis.
	 * 
	 * @see #setBackground(int[])
	 */
	public void buildTiles(int[] backcolor, int wrapX, int wrapY) {
		if(backcolor == null) {
			backcolor = GameCanvas.backgroundColor != null ?
				GameCanvas.backgroundColor : GameCanvas.BLACK;
		}
		Animation img = getActor();
		int maxW = img.getBounds()[2];
		int maxH = img.getBounds()[3];
		if(wrapY == 0 && wrapX == 0) {
			// Find the largest repeat counts, up to the scale maximums,
			// that divide the cell counts evenly.
			int scaledW = Math.max(maxW * scaleMaxX, maxW);
			int scaledH = Math.max(maxH * scaleMaxY, maxH);
			// With the default maximums of 4 this gives repX = 4 and repY = 4 for any frame size,
			// so the scaling only matters through the multipliers.
			int repX = scaledW / maxW;
			int repY = scaledH / maxH;
			while(!canStep(cellSize[0], repX)) repX--;
			while(!canStep(cellSize[1], repY)) repY--;
			// When both axes repeat more than scaleLimit times, only the axis that gives way is
			// cut back to the limit; ties go to the axis with more cells, then to y.
			if(repY > scaleLimit && repX > scaleLimit) {
				boolean modY = false;
				if(repY > repX) {
					modY = true;
				} else if(repX > repY) {
					modY = false;
				} else if(cellSize[1] > cellSize[0]) {
					modY = true;
				}
				if(modY) {
					while(!canStep(cellSize[0], repX) || (repX > scaleLimit)) { --repX; }
				} else {
					while(!canStep(cellSize[1], repY) || (repY > scaleLimit)) { --repY; }
				}
			}
			wrapX = repX;
			wrapY = repY;
		}
		Animation output = null;
		// Search for an acceptable cached version in the cache
		if(cache.containsKey(getActor())) {
			// Each cache chain alternates a [wrapX, wrapY] key with the tiled Animation made for
			// it, so every key read is followed by one Animation read.
			Enumeration chain = ((Vector) cache.get(getActor())).elements();
			while(chain.hasMoreElements()) {
				int[] key = (int[]) chain.nextElement();
				if(key[0] == wrapX && key[1] == wrapY) {
					// Only an exact match in both repeat counts is reused as is; the sprite's cell
					// counts are then divided by them.
					setActor((Animation) chain.nextElement());
					// Integer division: with 10 cells and wrapX 3 the sprite keeps 3 cells, so a
					// remainder of cells is dropped.
					setCellWidth((short) (cellSize[0] / wrapX));
					setCellHeight((short) (cellSize[1] / wrapY));
					return;
				} else {
					chain.nextElement();
				}
			}
			// Search again, for any larger version whose image can be
			// reused without re-drawing.
			chain = ((Vector) cache.get(getActor())).elements();
			while(chain.hasMoreElements()) {
				int[] key = (int[]) chain.nextElement();
				// Every larger match overwrites output, so the last larger entry in the chain is
				// the one used; only its first frame's image is reused.
				if(key[0] >= wrapX && key[1] >= wrapY) {
					Image repl =((ImageDrawable) ((Animation) chain.nextElement()).getFrameAt(0)).getImage();
					output = new Animation(new ImageDrawable(0, 0, repl, new int[] {
							0, 0, wrapX * maxW, wrapY * maxH },
							new int[] {0, 0, key[0] * maxW, key[1] * maxH }));
				} else {
					chain.nextElement();
				}
			}
		}
		if(output == null) {
			// Draw every frame tiled into a new image.
			output = new Animation(false);
			int frameCount = getActor().getFrameCount();
			Image repl = null;
			int realRepX = wrapX * maxW;
			int realRepY = wrapY * maxH;
			int sx = 0;
			int sy = 0;
			for(int n = 0; n < frameCount; ++n) {
				img.setFrame(n);
				repl = GameCanvas.createAlignedImage(realRepX, realRepY, imageType);
				// Painting starts at the negated frame offset so each tile's top-left corner lands
				// at the image origin.
				sx = -getActor().getBounds()[0];
				sy = -getActor().getBounds()[1];
				Graphics g = repl.getGraphics();
				g.setColor(backcolor[0], backcolor[1], backcolor[2]);
				g.fillRect(0, 0, repl.getWidth(), repl.getHeight());
				int[] oldClip = GameCanvas.clipRect;
				// A wide clip stops the shared canvas clip from cutting off tiles drawn into the
				// off-screen image; it is restored right after.
				GameCanvas.clipRect = new int[] {
					0, 0, 32767, 32767
				};
				// The loops run one extra row and column past the repeat count; the image size
				// limits what is kept.
				for(int j = 0; j <= wrapY; ++j) {
					for(int i = 0; i <= wrapX; ++i) {
						img.paint(g, sx, sy);
						sx += maxW;
					}
					sx = -getActor().getBounds()[0];
					sy += maxH;
				}
				GameCanvas.clipRect = oldClip;
				int[] frameRect = new int[] {0, 0, realRepX, realRepY};
				output.addFrame(new ImageDrawable(0, 0, repl, frameRect, frameRect));
			}
			// Point smaller cached versions at the new image
			if(cache.containsKey(getActor())) {
				Enumeration chain = ((Vector) cache.get(getActor())).elements();
				while(chain.hasMoreElements()) {
					int[] key = (int[]) chain.nextElement();
					// Cached smaller entries are reset and pointed at a region of the new image;
					// both counts must be no larger than the new ones.
					if(key[0] <= wrapX && key[1] <= wrapY) {
						Animation repAct = (Animation) chain.nextElement();
						int[] region = new int[] {
							0, 0, getActor().getBounds()[2] * key[0], getActor().getBounds()[3] * key[1]};
						repAct.clearFrames();
						repAct.addFrame(new ImageDrawable(0, 0, repl, region,
								new int[] {0, 0, wrapX * maxW, wrapY * maxH}));
					} else {
						chain.nextElement();
					}
				}
			}
		}
		// The new result is appended as a key and Animation pair, keeping the alternating layout
		// of the chain.
		if(cache.containsKey(getActor())) {
			((Vector) cache.get(getActor())).addElement(GameCanvas.makeVec2(wrapX, wrapY));
			((Vector) cache.get(getActor())).addElement(output);
		} else {
			Vector vec = new Vector();
			vec.addElement(GameCanvas.makeVec2(wrapX, wrapY));
			vec.addElement(output);
			cache.put(getActor(), vec);
		}
		setActor(output);
		setCellWidth((short) (cellSize[0] / wrapX));
		setCellHeight((short) (cellSize[1] / wrapY));
	}
	
	/**
	 * Draw this Sprite on the screen.
	 * 
	 * @param dx  the horizontal distance from the draw coordinate.
	 * @param dy  the vertical distance from the draw coordinate.
	 * @param g   the Graphics object used to draw on the screen.
	 * 
	 * @see Graphics
	 */
	public boolean drawActor(int dx, int dy, Graphics g) {
		Drawable d = getActor().getCurrentFrame();
		
		getWorldBounds();
		// offset is the world-bound corner relative to the position, which is minus half the tiled
		// width and height.
		offset[0] = worldBounds[0] - position[0];
		offset[1] = worldBounds[1] - position[1];
		clipBox = d.getBounds();

		// create a clipping rectangle to frame the actor
		int y2 = offset[1] + worldBounds[3];
		int x2 = offset[0] + worldBounds[2];
		
		int x = offset[0] - clipBox[0];
		int y = offset[1] - clipBox[1];
		
		int px = x;
		int py = y;
		int px2 = (-clipBox[0] - dx);
		int py2 = (-clipBox[1] - dy);
		int x3 = px2 + GameCanvas.gameWidth;
		int y3 = py2 + GameCanvas.gameHeight;
		
		// When the first tile starts left of the visible area, whole tile widths are skipped so
		// drawing begins near the screen edge.
		if(x < px2) {
			px += ((px2 - x) / clipBox[2]) * clipBox[2];
		}
		if(py < py2) {
			// The vertical skip mirrors the horizontal one, in whole tile heights.
			py += ((py2 - y) / clipBox[3]) * clipBox[3];
		}

		// Drawing is flagged off while the clip is narrowed, and the canvas clip is put back
		// before it is turned on again.
		GameCanvas.enabled = false;
		g.clipRect(offset[0] + dx, offset[1] + dy,
				worldBounds[2], worldBounds[3]);
		// Tiles are drawn until either the tiled area or the visible screen area is passed,
		// whichever comes first.
		while((py + clipBox[1] < y2) && (py < y3)) {
			while((px + clipBox[0] < x2) && (px < x3)) {
				d.draw(g, px + dx, py + dy);
				px += clipBox[2];
			}
			py += clipBox[3];
			// Each new row restarts from the unskipped x rather than px, so the horizontal skip
			// applies only to the first row.
			px = x;
		}
		g.setClip(GameCanvas.clipRect[0],
				GameCanvas.clipRect[1],
				GameCanvas.clipRect[2],
				GameCanvas.clipRect[3]);
		GameCanvas.enabled = true;
		
		return true;
	}

	/**
	 * Returns the world bounds of this object in the form
	 * [x, y, width, height].
	 * 
	 * @return The world bounds of this Sprite.
	 */
	public int[] getWorldBounds() {
		if(worldBounds == null) {
			worldBounds = new int[4];
			worldBounds[2] = getActor().getBounds()[2] * cellSize[0];
			worldBounds[3] = getActor().getBounds()[3] * cellSize[1];
			// The sprite is centred on its position: for a width of 40 the left edge sits 20 to
			// the left of position[0].
			worldBounds[0] = (-(worldBounds[2] / 2) + position[0]);
			worldBounds[1] = (-(worldBounds[3] / 2) + position[1]);
		} else {
			worldBounds[0] = (-(worldBounds[2] / 2) + position[0]);
			worldBounds[1] = (-(worldBounds[3] / 2) + position[1]);
		}
		return worldBounds;
	}
	
	/**
	 * Copies the world bounds of this object into the local bounds array,
	 * in the form [x, y, width, height].
	 * 
	 * @return localBounds  the local bounds of this Sprite. 
	 */
	public int[] getLocalBounds() {
		System.arraycopy(getWorldBounds(), 0,
				localBounds, 0, 4);
		return localBounds;
	}

	/**
	 * Sets the number of times the actor repeats horizontally.
	 * 
	 * @param cellW  the number of repeats, at least 1
	 */
	public void setCellWidth(short cellW) {
		cellSize[0] = cellW > 0 ? cellW : 1;
		worldBounds = null;
		updateBounds();
		// Bounds are rebuilt from the new count right away so the cached width and height never go
		// stale.
		getWorldBounds();
	}
	
	/**
	 * Sets the number of times the actor repeats vertically.
	 * 
	 * @param cellH  the number of repeats, at least 1
	 */
	public void setCellHeight(short cellH) {
		cellSize[1] = cellH > 0 ? cellH : 1;
		worldBounds = null;
		updateBounds();
		getWorldBounds();
	}

	/**
	 * Returns true only if stepping from zero by the second integer
	 * lands exactly on the first.
	 * 
	 * @param i1  the target.
	 * @param i2  the step.
	 * @return true if the steps reach the target exactly.
	 */
	public static final boolean canStep(int i1, int i2) {
		int x = 0;
		while(x < i1) x += i2;
		// Overshooting means the target is not a multiple of the step: canStep(6, 4) stops at 8
		// and fails, canStep(6, 3) lands on 6.
		if(x > i1) return false;
		return true;
	}

}
