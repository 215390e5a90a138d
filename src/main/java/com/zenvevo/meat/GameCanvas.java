/*
 * Runs a game loop on its own thread and draws a root drawable group into a game area on the
 * screen. start repaints once, calls init and starts a low-priority thread in run, which
 * dispatches queued keys, steps the root and calls update unless paused, and flushes a repaint
 * every frameSkip iterations. Key events are queued under the canvas lock for the game thread; a
 * nonzero timer rate makes each flush wait on the canvas monitor.
 */
package com.zenvevo.meat;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends FullCanvas implements Runnable {

	static boolean enabled = true;
	public static int[] clipRect = new int[4];
	/**
	 * -1 means unmeasured; the constructor reads the canvas size only then, so a size set earlier
	 * is kept.
	 */
	public static int screenWidth = -1;
	public static int screenHeight = -1;
	private Image pendingImage = null;
	public static int paletteMode = 0;
	/**
	 * While it keeps its initial value, keyLeft and keyRight win over the platform's game action.
	 */
	public static int keyMappingFlag = 612022;
	public static int keyLeft = 0;
	public static int keyRight = 0;
	public static int keyFire = 0;
	public MIDlet getMidlet() {
		return midlet;
	}

	/**
	 * Iterations per flush; it must be at least 1, since with 0 the countdown drops below zero and
	 * never flushes again.
	 */
	int frameSkip = 1;
	static int frameCountdown = 1;
	private MIDlet midlet;
	public static boolean debugEnabled = false;
	private boolean useBuffer = false;
	public static final int[] BLACK = new int[3];
	public static final int[] WHITE = new int[] { 0xFF, 0xFF, 0xFF };
	public static final int[] RED;
	public static final int[] GREEN;
	public static final int[] BLUE;
	public static final int[] CYAN;
	public static final int[] MAGENTA;
	public static final int[] WHITE_ALT = new int[] { 0xFF, 0xFF, 0xFF };

	static {
		RED = new int[] { 0xFF, 0, 0 };
		GREEN = new int[] { 0, 0xFF, 0 };
		BLUE = new int[] { 0, 0, 0xFF };
		CYAN = new int[] { 0, 0xFF, 0xFF };
		MAGENTA = new int[] { 0xFF, 0, 0xFF };
	}

	/**
	 * Read by the constructor, so it must be set before construction to color the root group.
	 */
	public static int[] backgroundColor = GameCanvas.BLACK;
	public static int[] defaultFillColor = GameCanvas.BLACK;

	private Thread gameThread;
	private int[] fillColor = GameCanvas.BLACK;
	protected int tickCount = 0;
	private int inputMask = 0xFFFF;
	private int lastInput = 0;
	private int timerRate = 0;
	public static GameCanvas instance;
	private boolean running = true;
	public boolean paused = false;
	public static String imagePath = "/images/";

	public DrawableGroup rootView;
	private int offsetX = 0;
	private int offsetY = 0;
	public static int gameWidth = 0;
	public static int gameHeight = 0;
	private Image frameBuffer;
	private Graphics bufferGraphics;
	private Graphics screenGraphics;
	private static Random random = null;
	private Object timerTask;
	private Timer timer;
	private boolean needsClear = true;
	byte tick = 1;
	private boolean keyDown[] = new boolean[60];
	private int queueSize = 0;
	private int[] keyQueue = new int[10];
	/**
	 * Never written, so it stays zero-filled; copying it over keyQueue empties the queue.
	 */
	private int[] nextKeyQueue = new int[10];
	private int[] activeKeys = new int[10];

	/**
	 * A -1 width or height uses the whole screen. The area is centered horizontally and sits a
	 * third down the spare height: a 176x208 screen with a 128x128 game gives offsets 24 and 26.
	 */
	public GameCanvas(MIDlet midlet, int gameWidth, int gameHeight) {
		instance = this;
		if (screenWidth == -1) {
			screenWidth = this.getWidth();
		}
		if (screenHeight == -1) {
			screenHeight = this.getHeight();
		}
		if (gameWidth == -1 || gameHeight == -1) {
			GameCanvas.gameWidth = screenWidth;
			GameCanvas.gameHeight = screenHeight;
		} else {
			GameCanvas.gameWidth = gameWidth;
			GameCanvas.gameHeight = gameHeight;
		}
		this.midlet = midlet;
		offsetX = (screenWidth - GameCanvas.gameWidth) / 2;
		offsetY = (screenHeight - GameCanvas.gameHeight) / 3;
		clipRect[0] = offsetX;
		clipRect[1] = offsetY;
		clipRect[2] = GameCanvas.gameWidth;
		clipRect[3] = GameCanvas.gameHeight;
		if (gameWidth == 0 || gameHeight == 0)
			return;
		rootView = new DrawableGroup(0, 0, GameCanvas.gameWidth,
				GameCanvas.gameHeight);
		rootView.setColor(backgroundColor);
	}

	public final void setRootColor(int[] color) {
		rootView.setColor(color);
	}

	public final void setFillColor(int[] fillColor) {
		this.fillColor = fillColor;
		needsClear = true;
	}

	/**
	 * The first repaint lets paint store its Graphics, without which flush does nothing; init runs
	 * on the caller's thread.
	 */
	public final void start() {
		this.repaint();
		this.serviceRepaints();
		init();
		gameThread = new Thread(this);
		gameThread.setPriority(Thread.MIN_PRIORITY);
		gameThread.start();
	}

	public void addSprite(Sprite sprite) {
		rootView.addChild(sprite);
	}

	public void removeSprite(Sprite sprite) {
		rootView.removeChild(sprite);
	}

	public final void setFrameSkip(int frameSkip) {
		this.frameSkip = frameSkip;
	}

	/**
	 * Keys are dispatched first so handlers run on this thread before the step; while paused, keys
	 * and flushes continue.
	 */
	public final void run() {
		while (running) {
			dispatchKeys();
			frameCountdown--;
			if (!paused) {
				tickCount++;
				rootView.step(tick);
				update();

				rootView.update(tick);
			}
			if (frameCountdown == 0) {
				flush();
				// Waiting after the flush paces frames to the timer; setTimerRate(0) notifies the
				// waiting loop.
				synchronized (this) {
					if (timerRate != 0) {
						try {
							this.wait();
						} catch (InterruptedException e) {
						}

					}
				}
				frameCountdown = frameSkip;
			}
			tick++;
		}
		onStop();
	}

	/**
	 * Only clears the flag, so the loop ends after its current iteration, and a loop blocked in
	 * wait ends only once woken.
	 */
	public final boolean stop() {
		running = false;
		return true;
	}

	public abstract void init();

	public abstract void update();

	public abstract void onStop();

	/**
	 * Buffered, the root paints into frameBuffer at 0, 0 and the image is drawn at the offset;
	 * unbuffered, it paints to the screen at the offset.
	 */
	public void paint(Graphics g) {
		if(g==null)
			return;
		screenGraphics = g;
		if(useBuffer){
			rootView.paint(0, 0, bufferGraphics);
			if(needsClear&& (offsetX!=0||offsetY!=0)){
				needsClear=false;
				g.setColor(fillColor[0], fillColor[1], fillColor[2]);
				g.fillRect(0,0,this.getWidth(),this.getHeight());

			}
			g.drawImage(frameBuffer, offsetX,offsetY, Graphics.TOP|Graphics.LEFT);
		}else{
			
			if(needsClear&& (offsetX!=0||offsetY!=0)){
				g.setClip(0, 0, screenWidth, screenHeight);
				needsClear=false;
				g.setColor(fillColor[0], fillColor[1], fillColor[2]);
				g.fillRect(0,0, screenWidth, screenHeight);
				g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);

			}
			if (pendingImage!=null) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(pendingImage,0, 0, Graphics.TOP | Graphics.LEFT);
				pendingImage=null;
				needsClear=false;
				g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);

			}
			rootView.paint(offsetX, offsetY, g);
		}

	}

	/**
	 * tickCount advances in run only while unpaused, so at 30 with p of 10 this is true; p of 0
	 * throws ArithmeticException.
	 */
	public final boolean everyNTicks(int p) {
		return tickCount % p == 0;
	}

	/**
	 * The period is 1000 / rate milliseconds, so 30 gives 33 ms; above 1000 the period is 0, which
	 * Timer rejects with IllegalArgumentException.
	 */
	public final void setTimerRate(int rate) {
		timerRate = rate;
		if (timer != null) {
			timer.cancel();
		}
		if (rate == 0) {
			timer = null;
			timerTask = null;
			synchronized (this) {
				this.notifyAll();
			}
			return;
		}
		WakeTask task = new WakeTask(this);
		timer = new Timer();
		timer.scheduleAtFixedRate(task, 1000 / rate, 1000 / rate);
		timerTask = task;
	}

	/**
	 * Seeds from the clock on first use and returns the remainder's magnitude: for l of 5, a draw
	 * of -7 gives -2, then 2.
	 */
	public static int randomInt(int l) {
		if (random == null) {
			random = new Random(System.currentTimeMillis());
		}
		if (l == 0)
			return 0;
		int i = random.nextInt() % l;
		if (i < 0)
			return i * -1;
		return i;
	}

	public int getGameWidth() {
		return gameWidth;
	}

	public int getGameHeight() {
		return gameHeight;
	}

	public void setOffscreen(boolean buffer) {
		useBuffer = buffer;
		if(!buffer){
			frameBuffer = null;
			bufferGraphics = null;
		}else{
			frameBuffer = Image.createImage(gameWidth, gameHeight);
			bufferGraphics = frameBuffer.getGraphics();
		}
	}

	/**
	 * Returns until paint has run once; serviceRepaints blocks until the game area is painted, so
	 * the next step never overlaps paint.
	 */
	public final void flush() {
		if (screenGraphics == null) {
			return;
		}
		if (useBuffer && bufferGraphics == null) {
			if(frameBuffer==null)
				frameBuffer = Image.createImage(this.getWidth(),this.getHeight() );
			bufferGraphics = frameBuffer.getGraphics();
		}
		
		this.repaint(offsetX, offsetY, gameWidth, gameHeight);
		this.serviceRepaints();
	}

	public static void log(String text) {
		if (debugEnabled)
			System.out.println(text);
	}

	public static final int[] makeVec3(int x, int y, int z) {
		return new int[] { x, y, z };
	}

	public static final int[] makeVec2(int x, int y) {
		return new int[] { x, y };
	}

	public static Image loadImage(String name) throws Exception {
		return Image.createImage(imagePath + name);
	}

	/**
	 * Rounds each side up to a multiple of align: 50x30 with align 16 gives 64x32.
	 */
	public static Image createAlignedImage(int width, int height, int align) {
		if (align == 0)
			return Image.createImage(width, height);
		else {
			int w = width / align * align;
			if (w < width)
				w += align;
			int h = height / align * align;
			if (h < height)
				h += align;
			return Image.createImage(w, h);
		}
	}

	void dispatchKeys() {
		// Negative entries are presses and positive entries are releases. Processing stops at the
		// first zero. The queue is taken under the canvas lock that keyPressed and keyReleased hold.
		synchronized (this) {
			// Events are snapshotted and the queue emptied while locked; the handlers below run
			// outside the lock.
			System.arraycopy(keyQueue, 0, activeKeys, 0, 10);
			System.arraycopy(nextKeyQueue, 0, keyQueue, 0, 10);
			queueSize = 0;
		}
		for (int i = 0; i < 10; i++) {
			if (activeKeys[i] == 0) {
				return;
			}
			if (activeKeys[i] < 0) {
				pressKey(-activeKeys[i]);
			} else {
				releaseKey(activeKeys[i]);
			}
		}

	}

	/**
	 * The handler runs before keyDown is set, so isKeyDown inside onKeyPressed still reports the
	 * old state.
	 */
	private final void pressKey(int key) {
		if (key >= keyDown.length)
			return;
		onKeyPressed(key);
		keyDown[key] = true;
	}

	private final void releaseKey(int key) {
		if (key >= keyDown.length)
			return;
		onKeyReleased(key);
		keyDown[key] = false;
	}

	/**
	 * Fire is checked first; with the initial keyMappingFlag, left and right override the
	 * platform, otherwise they fill in only when it returns 0.
	 */
	public int getGameAction(int keyCode) {
		// 13, 14 and 15 are custom actions outside the standard Canvas set
		if (keyCode == keyFire) {
			return 15;
		} else if (keyMappingFlag == 612022) {
			if (keyCode == keyLeft) {
				return 13;
			} else if (keyCode == keyRight) {
				return 14;
			}
		}
		int g = super.getGameAction(keyCode);
		if (g != 0) {
			return g;
		} else if (keyCode == keyLeft) {
			return 13;
		} else if (keyCode == keyRight) {
			return 14;
		}
		return g;

	}

	/**
	 * Queues up to two press entries, the negated game action then the negated raw code, so code
	 * 53 with action 8 queues -8, -53; events beyond 10 entries are dropped.
	 */
	public final synchronized void keyPressed(int keyCode) {
		if (queueSize == 10) {
			return;
		}
		try {
			int gameAction = getGameAction(keyCode);
			if (gameAction != 0) {
				keyQueue[queueSize] = -gameAction;
				queueSize++;
			}
		} catch (IllegalArgumentException e) {
			// Key codes without a game action are ignored
		}

		// The sign marks press or release, so a negative raw code cannot be queued.
		if (keyCode < 0 || queueSize == 10) {
			return;
		}
		keyQueue[queueSize] = -keyCode;
		queueSize++;
		return;
	}

	public final synchronized void keyReleased(int keyCode) {
		if (queueSize == 10) {
			return;
		}

		try {
			int gameAction = getGameAction(keyCode);
			if (gameAction != 0) {
				keyQueue[queueSize] = gameAction;
				queueSize++;
			}
		} catch (IllegalArgumentException e) {
			// Key codes without a game action are ignored
		}

		if (keyCode < 0 || queueSize == 10) {
			return;
		}

		keyQueue[queueSize] = keyCode;
		queueSize++;
		return;
	}

	public void onKeyPressed(int key) {

	}

	public void onKeyReleased(int key) {

	}

	/**
	 * Reflects only dispatched events, so a press shows here from the next loop iteration.
	 */
	public boolean isKeyDown(int key) {
		if (key >= keyDown.length)
			return false;
		return keyDown[key];
	}
	/**
	 * Subtracts b's colorvalues from a, without wrapping around zero
	 * @param a  first color
	 * @param b  second color
	 * @return  Subtracted color
	 */
	public static int[] subtractClamped(int[] a, int[] b) {
		// Each channel is floored at 0 in a new array: {200, 100, 50} minus {50, 150, 0} gives
		// {150, 0, 50}.
		int[] result = new int[3];
		System.arraycopy(a, 0, result, 0, 3);
		result[0] = (result[0] - b[0] < 0?0:result[0] - b[0]);
		result[1] = (result[1] - b[1] < 0?0:result[1] - b[1]);
		result[2] = (result[2] - b[2] < 0?0:result[2] - b[2]);
		return result;
	}

	public static final int[] unionRect(int[] a, int[] b) {
		int left = Math.min(a[0], b[0]);
		int right = Math.max(a[0] + a[2], b[0] + b[2]);
		int top = Math.min(a[1], b[1]);
		int bottom = Math.max(a[1] + a[3], b[1] + b[3]);
		return new int[] { left, top, right - left, bottom - top };
	}

	/**
	 * Touching edges do not count: {0, 0, 10, 10} and {10, 0, 5, 5} do not intersect.
	 */
	public static final boolean rectsIntersect(int[] a, int[] b) {
		
				return !(b[0] + b[2] <= a[0] || b[1] + b[3] <= a[1]
						|| b[0] >= a[0] + a[2] || b[1] >= a[1] + a[3]);
	}
	
	public static final int[] makeRect(int x, int y, int w, int h) {
		return new int[]{x,y,w,h};
	}

}
