/*
 * Runs the game's menus and switches between them and play. setScreen tears down whatever group is
 * showing, frees its images and shared frames, and then builds the title screen, a LevelScene or
 * the scrolling help page, adding the result to the canvas as a sprite. On the title, a number key
 * marks a sliding button and gives it a lifetime with this canvas as listener; when its actor is
 * detached, onDetach reads the button's value to start a game, load a save, open help or quit.
 * allowStep and onEdgeHit animate title sprites through their constraints. Lives, level, score and
 * two LevelScene thresholds round-trip as five ints in the "save_game" record store, and menu text
 * comes from a key/value resource.
 */
package snow;

import com.zenvevo.meat.FixedMath;
import com.zenvevo.meat.GameCanvas;
import com.zenvevo.meat.Constraint;
import com.zenvevo.meat.SpriteListener;
import com.zenvevo.meat.DrawableGroup;
import com.zenvevo.meat.Sprite;
import com.zenvevo.meat.TextLabel;
import com.zenvevo.meat.Animation;
import com.zenvevo.meat.ImageDrawable;
import com.zenvevo.meat.RectWidget;
import com.zenvevo.meat.motion.CircularMotion;
import com.zenvevo.meat.motion.BoundedMotion;
import com.zenvevo.meat.motion.JumpMotion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SnowMenuCanvas extends GameCanvas implements SpriteListener
{
	/**
	 * Passed to the LevelScene constructor by setScreen(2). They are reset to 3, 0 and 0 for a new
	 * game or a failed load, and filled from the record store by loadGame.
	 */
	int lives, level, score;

	/**
	 * currentScreen is the group added to the canvas. menuScreen is non-null only while a text
	 * page is shown, which turns on scrolling in update and makes FIRE return to the title.
	 */
	private DrawableGroup currentScreen, menuScreen;

	/**
	 * scrollGap is the space above each appended line, and scrollY is the bottom of the last line
	 * inside scrollArea.
	 */
	private int scrollGap = 5;
	private int scrollY = 0;

	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Both fields are array references, so textColors shares LevelScene.backgroundColor's array.
     * backgroundColors is static and is replaced by LevelScene.borderColor when help opens, so
     * later pages keep that colour.
     */
    public static int[] textColors = LevelScene.backgroundColor;
	public static int[] backgroundColors = {255, 204, 102};

    public int paletteColors[] = GameCanvas.WHITE;

	private int scrollStep = 5;
	/** area of the screen that will scroll */
	private DrawableGroup scrollArea;

	private Animation titleImage;

	/** title screen objects */
	private DrawableGroup titleScreen;

	/** keybuffer */
	private char[] keyBuffer = {'x', 'x'};

	/** waiting for the number of the level to jump to */
	private boolean levelSelectPending = false;

	/**
	 * Index i is picked by number key i+1. A slot is nulled once chosen, so only buttons still on
	 * screen are moved or freed.
	 */
	private Sprite menuItems[] = new Sprite[4];

	/**
	 * Counts down in allowStep while the title sheds flakes, and is reset to 20 by shakeTitle.
	 */
	int spawnTimer = 20;

    private Animation flakeImage;

    public SnowMenuCanvas(MIDlet midlet, int width, int height)
	{
		super(midlet, width, height);

		this.setOffscreen(false);
        this.setTimerRate(20);
        this.setFrameSkip(1);

        Hashtable props = null;
		try
		{
			// If the resource can't be read, the exception is swallowed and props stays null.
			props = loadProperties("/properties.txt");
		} catch (IOException ex)
		{
		}

		// INIT THE LEVELSCENE TEXT ARRAY
		for (int i = 0; i < LevelScene.messages.length; i++)
		{
			// Fills LevelScene.messages from the keys "m0", "m1" and so on. A missing key leaves
			// that entry null, because Hashtable.get returns null for absent keys.
			LevelScene.messages[i] = (String) props.get("m" + i);
		}

		// OPEN AND CLOSE THE SAVE GAME STORE, IF IT EXISTS
		try
		{
			// Opens only an existing store, since createIfNecessary is false; the exception thrown
			// when none exists is ignored.
			RecordStore.openRecordStore("save_game", false).closeRecordStore();
		} catch (Exception ex)
		{
		}
	}

	public void init()
	{
		setRootColor(null);
		// Screen 1 is the title screen.
		setScreen(1);
	}

	public void update()
	{
		// Scrolling is handled only while a text page is shown; other screens do their own
		// updating.
		if (menuScreen != null)
			updateScroll();
	}

	/** set the canvas screen to show */
	public void setScreen(int screen)
	{
		// Teardown nulls all three screen references and frees the remaining button frames, so
		// onKeyPressed and update stop routing to the old screen.
		if (currentScreen != null)
		{
			currentScreen.deactivate();
			currentScreen.clearChildren();
			removeSprite(currentScreen);
			currentScreen = menuScreen = titleScreen = null;
			clearMenuItems();
		}

		if (titleImage != null)
		{
			titleImage.clearFrames();
			titleImage = null;
		}

		if (scrollArea != null)
		{
			scrollArea.clearChildren();
			scrollArea = null;
		}

		// Shared sprite frames are released here and reloaded by buildTitle through
		// SnowGame.loadFrames.
		SnowGame.disposeFrames();

		System.gc();

        GameCanvas.keyMappingFlag = 612022;

		// Only values 1, 2 and 5 build a screen.
		switch (screen)
		{
            case 1: // title
                currentScreen = buildTitle();
                break;

            case 2: // game
				// Message 17 is the "m17" property loaded in the constructor, shown on the root
				// view before the LevelScene is built.
				LevelScene.createLabel(this.rootView, LevelScene.messages[17], (short) 0, 2);
                flush();
				currentScreen = new LevelScene(this, lives, level, score);
				break;

			case 5: // help
				// Because backgroundColors is static, this border colour also fills the text lines
				// that addLine builds afterwards.
				backgroundColors = LevelScene.borderColor;
				menuScreen = buildTextPage();

				// If loading fails, props stays this empty table and no lines are added.
				Hashtable props = new Hashtable();

				try
				{
					props = loadProperties("/properties.txt");
				} catch (IOException ex)
				{
				}

				String str;
				// Reads "p1", "p2" and onward until the first missing key, so a gap ends the page;
				// with p1, p2 and p4 only two lines appear.
				for (int i = 1; (str = (String) props.get("p" + i)) != null; i++)
					addLine(str);

				// Adds a footer strip along the page bottom with the text scrolling in two copies;
				// see createMessage.
				createMessage(menuScreen, "press fire to return to the main menu...", LevelScene.backgroundColor, backgroundColors);

				currentScreen = menuScreen;
				break;
		}

        currentScreen.depth = 0;
        addSprite(currentScreen);
	}

	public void onStop()
	{
	}

	public void onKeyPressed(int key)
	{
		// Two-digit codes during play: 11 calls setFrameSkip(1), 22 calls setFrameSkip(2), and 99
		// arms a level jump, so the next two digits pick the level.
		if (currentScreen != null && currentScreen instanceof LevelScene && key > 32)
		{
			keyBuffer[0] = keyBuffer[1];
			keyBuffer[1] = (char) key;

			StringBuffer sb = new StringBuffer();
			sb.append(keyBuffer[0]);
			sb.append(keyBuffer[1]);

			try
			{
				String str = sb.toString();
				// Any non-digit pair, such as one holding the 'x' filler, throws
				// NumberFormatException, which is ignored. For example, after 99 the buffer is
				// "xx"; typing '0' gives "x0", which fails, and then '5' gives "05", which is 5.
				int num = Integer.parseInt(str);
				if (!levelSelectPending && num == 99)
				{
					levelSelectPending = true;
					keyBuffer[0] = keyBuffer[1] = 'x';
				} else
				{
					if (!levelSelectPending && num == 11)
					{
						keyBuffer[0] = keyBuffer[1] = 'x';
                        setFrameSkip(1);
					} else
					{
						if (!levelSelectPending && num == 22)
						{
							keyBuffer[0] = keyBuffer[1] = 'x';
                            setFrameSkip(2);
						} else if (levelSelectPending)
						{
                            // The typed number counts from 1, so "05" sets levelIndex 4 before the
                            // level-over sequence is shown.
                            levelSelectPending = false;
							((LevelScene) currentScreen).levelIndex = num - 1;
							((LevelScene) currentScreen).showLevelOver();
							keyBuffer[0] = keyBuffer[1] = 'x';
						}
					}
				}
			} catch (NumberFormatException ex)
			{
			}
		}

		// Stays -1 unless a title button is picked, in which case the key is not passed on to the
		// screen.
		int menuIndex = -1;

		if (titleScreen != null)
		{
			// keys '1' to '4' pick a menu entry
			switch (key)
			{
                case KEY_NUM1:
					if (menuItems[0] == null)
						break;
					menuIndex = 0;
					// This overwrites the button's value with the action onDetach performs: 2 new
					// game, 6 load, 5 help and 7 quit. The values 2 and 3 set in buildMenu only
					// steer onEdgeHit.
					menuItems[menuIndex].setValue((short) 2);
					break;

                case KEY_NUM2:
					if (menuItems[1] == null)
						break;
					menuIndex = 1;
					menuItems[menuIndex].setValue((short) 6);
					break;
                case KEY_NUM3:
					if (menuItems[2] == null)
						break;
					menuIndex = 2;
					menuItems[menuIndex].setValue((short) 5);
					break;
                case KEY_NUM4:
					if (menuItems[3] == null)
						break;
					menuIndex = 3;
					menuItems[menuIndex].setValue((short) 7);
					break;
			}
		}

		// The chosen button blinks, leaves its horizontal motion, gets a lifetime of 30 and this
		// canvas as listener so onDetach acts on its value. Its slot is then cleared so the loop
		// below skips it.
		if (menuIndex >= 0)
		{
			menuItems[menuIndex].blink((byte) 1);
			menuItems[menuIndex].setXConstraint(null);
			menuItems[menuIndex].setLifetime((short) 30);
			menuItems[menuIndex].listener = this;
			menuItems[menuIndex] = null;

			for (int i = 0; i < 4; i++)
			{
				if (menuItems[i] != null)
				{
					menuItems[i].setXConstraint(null);
					JumpMotion continuousMotion = new JumpMotion(menuItems[i]);
					// Each remaining button gets a different second parameter, from 6 for slot 0
					// down to 3 for slot 3.
					continuousMotion.setParam(3, 6 - i);
					menuItems[i].setYConstraint(continuousMotion);
				}
			}
		} else
		{
			// A text page takes FIRE as "back to title", and every other key goes to the current
			// screen.
			if (menuScreen != null && key == FIRE)
				onButton(menuScreen, 1);
			else
				if (currentScreen != null)
					currentScreen.onKeyPressed(key);
		}
	}

	public void onKeyReleased(int key)
	{
		if (currentScreen != null)
			currentScreen.onKeyReleased(key);

	}

	public void onButton(Sprite s, int value)
	{
		// Only value 1 is handled; it rebuilds the title screen.
		switch (value)
		{
		case 1:
			setScreen(1);
			break;
		}
	}

    /**
     * Cuts the menu graphics from menu.png: a 95x7 strip at y 53 placed above top, and four 71x13
     * buttons at y 0, 13, 26 and 39. Buttons 1 and 3 start just past the right edge with value 2,
     * and buttons 2 and 4 start left of the screen with value 3. Each gets a CircularMotion, so
     * that onEdgeHit can later re-aim it at the centre.
     */
    public void buildMenu(DrawableGroup g, int top, int titleBottom)
	{
		Image gfx = null;
		try
		{
			gfx = loadImage("menu.png");
		} catch (Exception ex)
		{
		}

		// Index 2 of the world bounds is the group's width; gw / 2 is its centre.
		int gw = g.getWorldBounds()[2];
		
		int[] padding = {2, 2, 2, 2};
		Animation anim = new Animation(gfx, 0, 53, 95, 7, 1);
		Sprite title = new Sprite(anim);
		title.depth = 10;
		title.position[0] = gw / 2;
		title.setBottom(top - 5);

		top = title.getBottom() + 1;
		g.addChild(title);

		anim = new Animation(gfx, 0, 0, 71, 13, 1);
		Sprite button = new Sprite(anim);
		button.depth = 10;
		button.setLeft(gw);
		// The first button's top spreads the four 13-pixel buttons over the space below the title;
		// for a 208-pixel bottom and the title's bottom at 100 this gives
		// 100 + (208 - 100 - 14 * 4) / 3 = 117.
		button.setTop(titleBottom + (g.getBottom() - titleBottom - (button.getWorldBounds()[3] + 1) * 4) / 3);

		// Each following button sits one pixel below the previous one.
		top = button.getBottom() + 1;
		g.addChild(button);
		Constraint continuousMotion = new CircularMotion(button, 15);
		// The second argument is the fixed-point distance from the button's start to the centre,
		// plus 15. The left-side buttons use centre minus position instead.
		continuousMotion.setParam(1022022, FixedMath.toFixed(button.position[0] - gw / 2 + 15));
		continuousMotion.setParam(3, 5);
		button.setXConstraint(continuousMotion);
		button.listener = this;
		button.setValue((short) 2);
		menuItems[0] = button;

		anim = new Animation(gfx, 0, 13, 71, 13, 1);
		button = new Sprite(anim);
		button.depth = 12;
		button.setRight(0);
		button.setTop(top);

		top = button.getBottom() + 1;
		g.addChild(button);
		continuousMotion = new CircularMotion(button, 15);
		continuousMotion.setParam(1022022, FixedMath.toFixed(gw / 2 - button.position[0] + 15));
		continuousMotion.setParam(3, -5);
		button.setXConstraint(continuousMotion);
		button.listener = this;
		button.setValue((short) 3);
		menuItems[1] = button;

		anim = new Animation(gfx, 0, 26, 71, 13, 1);
		button = new Sprite(anim);
		button.depth = 10;
		button.setLeft(gw);
		button.setTop(top);

		top = button.getBottom() + 1;
		g.addChild(button);
		continuousMotion = new CircularMotion(button, 15);
		continuousMotion.setParam(1022022, FixedMath.toFixed(button.position[0] - gw / 2 + 15));
		continuousMotion.setParam(3, 4);
		button.setXConstraint(continuousMotion);
		button.listener = this;
		button.setValue((short) 2);
		menuItems[2] = button;

		anim = new Animation(gfx, 0, 39, 71, 13, 1);
		button = new Sprite(anim);
		button.depth = 12;
		button.setRight(0);
		button.setTop(top);

		top = button.getBottom() + 1;
		g.addChild(button);
		continuousMotion = new CircularMotion(button, 15);
		continuousMotion.setParam(1022022, FixedMath.toFixed(gw / 2 - button.position[0] + 15));
		continuousMotion.setParam(3, -4);
		button.setXConstraint(continuousMotion);
		button.listener = this;
		button.setValue((short) 3);
		menuItems[3] = button;
	}

	/**
	 * builds a full screen page with a scrolling area for text lines
	 */
	public DrawableGroup buildTextPage()
	{
		// Restarting scrollY makes the first line start scrollGap below the top of the area.
		scrollY = 0;
		menuScreen = new DrawableGroup(0, 0, getGameWidth(), getGameHeight());
		menuScreen.setColor(backgroundColors);

		// Lines are added to this child, so moving its position scrolls them all together.
		scrollArea = new DrawableGroup();
		menuScreen.addChild(scrollArea);

		return menuScreen;
	}

	/**
	 * UP takes priority over DOWN and moves the area down by scrollStep, never past 0. DOWN moves
	 * it up until its bottom would pass 20 pixels above the screen bottom. At a height of 208, the
	 * bottom stops at 188. The method always returns true.
	 */
	public boolean updateScroll()
	{
		if (scrollArea != null)
		{
			if (isKeyDown(UP))
			{
				scrollArea.position[1] += scrollStep;
				if (scrollArea.position[1] > 0)
					scrollArea.position[1] = 0;
			} else
			{
				if (isKeyDown(DOWN))
				{
					scrollArea.position[1] -= scrollStep;
					if (scrollArea.getBottom() < getGameHeight() - 20)
						scrollArea.setBottom(getGameHeight() - 20);
				}
			}
		}

		return true;
	}

	public void addLine(String str)
	{
		TextLabel label = new TextLabel(str);
		label.setColor(textColors);
		label.setFont(font);
		// Wrapped 20 pixels narrower than the screen. The label is then drawn into an image and
		// wrapped in a plain sprite, so the page holds bitmaps rather than live labels.
		label.wrap(getGameWidth() - 20);
		label.setBackground(backgroundColors);
		Animation anim = new Animation(label);
		anim.updateAll();
		appendLine(new Sprite(new Animation(new ImageDrawable((new Sprite(anim)).toImage()))));
	}

	public void appendLine(Sprite text)
	{
		// Stacks the line under the previous one and centres it horizontally. A 150-wide line on a
		// 176-wide screen gets left 13.
		text.setTop(scrollY + scrollGap);
		scrollY = text.getBottom();
		text.setLeft((getGameWidth() - text.getWorldBounds()[2]) / 2);
		scrollArea.addChild(text);
	}

	/** build the title screen */
	public DrawableGroup buildTitle()
	{
		titleScreen = new DrawableGroup(0, 0, getGameWidth(), getGameHeight());
        // A solid blue background, which the stripes below darken.
        int[] bgColor = GameCanvas.makeVec3(10, 11, 221);
		titleScreen.setColor(bgColor);

		Sprite title = null;

		try
		{
			System.gc();
			titleImage = new Animation(Image.createImage("/images/title.png")); 

			title = new Sprite(titleImage);
			title.setLeft((titleScreen.getWorldBounds()[2] - title.getWorldBounds()[2]) / 2);
			// Centred horizontally and a third of the way down. A 40-high title on a 208-high
			// screen gets top 56.
			title.setTop((titleScreen.getWorldBounds()[3] - title.getWorldBounds()[3]) / 3);
			// Value 1 sends this sprite to the title case of allowStep and, if it is detached,
			// back to the title screen in onDetach.
			title.setValue((short) 1);
			title.listener = this;

            shakeTitle(title);

			titleScreen.insertChild(title, 10);

			// Loaded here because the penguin below uses SnowGame.rightStandFrame.
			SnowGame.loadFrames();
		} catch (Exception ex)
		{
			ex.printStackTrace();
			titleImage = new Animation();
		}

		// Buttons are spaced in the area between the title's bottom and the screen bottom.
		buildMenu(titleScreen, title.getTop(), title.getBottom());

		Sprite penguin = new Sprite(SnowGame.rightStandFrame);
		// The bottom is two pixels below the title's top, so the penguin overlaps the title edge.
		penguin.setBottom(title.getTop() + 2);

       Constraint continuousMotion = new BoundedMotion(penguin, 15);
        // Parameters 1 and 0 take the title's left plus 7 and right minus 30. allowStep reads the
        // sign of parameter 3 to pick the facing frame.
        continuousMotion.setParam(1, title.getLeft()+7);
        continuousMotion.setParam(0, title.getRight() - 30);
        continuousMotion.setParam(4, 8);
        continuousMotion.setParam(3, 2);
		penguin.setXConstraint(continuousMotion);
		penguin.setValue((short) 0);
		penguin.listener = this;
		titleScreen.insertChild(penguin, 20);

        RectWidget widget = new RectWidget(0, 0, 3, 3);
        widget.setColor(GameCanvas.WHITE);
        // One 3x3 white animation is shared by every flake that allowStep spawns.
        flakeImage = new Animation(widget);

        int lineWidth = 32;
        int shadowCol[] = {64, 64, 64};

        // Full-height stripes 32 pixels wide, repeating every 64, in the background colour minus
        // 64 per channel. A 176-wide screen gets stripes at 0, 64 and 128.
        widget = new RectWidget(0, 0, lineWidth, getGameHeight());
        widget.setColor(GameCanvas.subtractClamped(bgColor, shadowCol));
        Animation lineAnim = new Animation(widget);
        for (int i = 0; i < getGameWidth(); i += lineWidth*2)
        {
            Sprite line = new Sprite(i, 0, lineAnim);
            titleScreen.insertChild(line, 0);
        }

		return titleScreen;
	}

	public void clearMenuItems()
	{
		// Frees only the buttons still held; a chosen button's frames are freed in onDetach.
		for (int i = 0; i < 4; i++)
			if (menuItems[i] != null)
				menuItems[i].getActor().clearFrames();

	}

	// callbacks
	/** called when an actor is attached to the sprite */
	public void onAttach(Sprite s, Object parent)
	{
	}
	/** called when an actor is detached from the sprite */
	public void onDetach(Sprite s)
	{
		// Frees the detached sprite's frames before acting on its value. Values not listed, such
		// as 0 or 3, do nothing more.
		Animation a = s.getActor();

		a.clearFrames();
		a = null;

		switch (s.getValue())
		{
            case 1:
                setScreen(1);
                break;

            case 2:
				lives = 3;
				level = 0;
				score = 0;
				setScreen(2);
				break;

			case 5:
				setScreen(5);
				break;
			case 6:
				loadGame();
				break;

            case 7:
				((SnowMIDlet) getMidlet()).destroyApp(true);
				getMidlet().notifyDestroyed();
				break;
		}
	}
	/** called when actor changes for current sprite */
	public void onActorChanged(Sprite s, Animation a)
	{
	}

	public void onTimer(Sprite p, int timerID)
	{
	}
	/** called before sprite step (or move) */
	public boolean allowStep(Sprite s)
	{
		// Runs only while the title screen exists. Other sprites step freely because the method
		// returns true.
		if (titleScreen != null)
		{
			switch (s.getValue())
			{
			case 0: // walking kid
				// A negative parameter 3 selects rightStandFrame; anything else selects
				// leftStandFrame.
				if (s.getXConstraint().getParam(3) < 0)
				{
					if (SnowGame.rightStandFrame != null)
						s.setActor(SnowGame.rightStandFrame);
				} else
				{
					if (SnowGame.rightStandFrame != null)
						s.setActor(SnowGame.leftStandFrame);
				}

				break;

            case 1: // title
				// While spawnTimer counts down the title sheds flakes about every other frame;
				// afterwards it is recentred and, with a 1 in 50 chance per frame, shakeTitle
				// restarts the shaking and resets the timer to 20.
				spawnTimer--;
				if (spawnTimer < 0)
				{
					s.setXConstraint(null);
					s.position[0] = getGameWidth() / 2;

					if (GameCanvas.randomInt(50) == 0)
					{
						shakeTitle(s);
					}
				} else
				{
					if (GameCanvas.randomInt(2) == 0)
					{
                        // Each flake falls through its own BoundedMotion with a random parameter
                        // from randomInt(4) + 1. Its limits reach 5 pixels below the screen.
                        Sprite flake = new Sprite(flakeImage);
                        flake.depth = 11;
                        Constraint linear = new BoundedMotion(flake, 16);
                        linear.setParam(3, GameCanvas.randomInt(4) + 1);
                        flake.setYConstraint(linear);
                        flake.setLimits(0, 0, super.getGameWidth(), super.getGameHeight() + 5);
                        flake.setYEdge((byte) 19);

						// The flake starts at the title's height, at a random x kept 10 pixels in
						// from each side of the title.
						flake.position[0] = s.getLeft() + 10 + GameCanvas.randomInt(s.getWorldBounds()[2] - 20);
						flake.position[1] = s.position[1];

						titleScreen.insertChild(flake, 11);

						flake = null;
						linear = null;
					}
				}

				break;
			}
		}

		return true;
	}

    /**
     * Holds the title between one pixel left and right of its current x, and restarts the flake
     * countdown.
     */
    private void shakeTitle(Sprite s)
    {
        Constraint c = new BoundedMotion(s, 15);
        c.setParam(1, s.position[0] - 1);
        c.setParam(0, s.position[0] + 1);
        c.setParam(4, 8);
        c.setParam(3, 2);

        s.setXConstraint(c);

		spawnTimer = 20;
    }

	public boolean checkValid(Sprite s)
	{
		// Accepts every sprite.
		return true;
	}

	/** called when a sprite hits an edge */
	public boolean onEdgeHit(Sprite p, int edgeHit, int edgeDir)
	{
		// A value-2 button hitting with edgeDir 1, or a value-3 button with edgeDir 0, gets its
		// constraint re-aimed at the screen centre. Clearing the listener makes this happen only
		// once. At width 176 and x 150, destX is 88 and case 2 passes toFixed(-62).
		switch (p.getValue())
		{
            case 2:
				if (edgeDir == 1)
				{
					int x = p.position[0];
					int destX = (getGameWidth() / 2);
					Constraint linear2 = p.getXConstraint();
					linear2.setParam(1022023, FixedMath.toFixed(destX));
					linear2.setParam(3, 10);
					linear2.setParam(1022022, FixedMath.toFixed(destX - x));
					p.listener = null;
				}
				break;
            case 3:
				if (edgeDir == 0)
				{
					int x = p.position[0];
					int destX = getGameWidth() / 2;
					Constraint linear2 = p.getXConstraint();
					linear2.setParam(1022023, FixedMath.toFixed(destX));
					linear2.setParam(3, -10);
					linear2.setParam(1022022, FixedMath.toFixed(x - destX));
					p.listener = null;
				}
				break;
		}

		return true;
	}

	// MISC
	/** load game state from recordstore */
	private void loadGame()
	{
		RecordStore rs = null;

		try
		{
			// Opens only an existing store. A missing store, or no record so that nextRecordId
			// throws, lands in the catch.
			rs = RecordStore.openRecordStore("save_game", false);

			int idx = rs.enumerateRecords(null, null, false).nextRecordId();

			byte[] state = rs.getRecord(idx);

			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(state));

			// Reads the five ints in the same order saveGame writes them.
			lives = dis.readInt();
			level = dis.readInt();
			score = dis.readInt();
			LevelScene.nextLifeThreshold = dis.readInt();
			LevelScene.lifeThresholdStep = dis.readInt();

			rs.closeRecordStore();
			dis.close();

			// Nulling rs after the close keeps the check below from closing it twice.
			rs = null;
			dis = null;
			state = null;

			System.gc();

			setScreen(2);
		} catch (Exception ex)
		{
			ex.printStackTrace();

			// On any failure a new game's values are restored. The label's value 1 returns to the
			// title when it is detached.
			lives = 3;
			level = 0;
			score = 0;
			Sprite text = LevelScene.createLabel(rootView, "no data found...", (short) 0, 50);
			text.listener = this;
			text.setValue((short) 1);
		}

		if (rs != null)
		{
			try
			{
				rs.closeRecordStore();
			} catch (Exception ex)
			{
			}
		}
	}

	/** saves state to recordstore */
	public boolean saveGame(int lives, int level, int score)
	{
		RecordStore rs = null;

		try
		{
			// Creates the store if needed. Deleting every old record before adding the new one
			// leaves the single record loadGame reads.
			rs = RecordStore.openRecordStore("save_game", true);

			ByteArrayOutputStream boas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(boas);

			dos.writeInt(lives);
			dos.writeInt(level);
			dos.writeInt(score);
			dos.writeInt(LevelScene.nextLifeThreshold);
			dos.writeInt(LevelScene.lifeThresholdStep);

			byte[] data = boas.toByteArray();

			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement())
				rs.deleteRecord(re.nextRecordId());

			rs.addRecord(data, 0, data.length);

			boas.close();

			rs.closeRecordStore();

			rs = null;

			return true;
		} catch (Exception ex)
		{
			ex.printStackTrace();

			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				} catch (Exception ex2)
				{
				}
			}
		}

		// Reached only after an exception; success returns true above.
		return false;
	}

	public static Sprite createMessage(DrawableGroup group, String text, int fillColor[], int[] textColor)
	{
		TextLabel label = new TextLabel(text);
		label.setAlign(0);
		label.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		label.setColor(textColor);
		label.setPadding(new int[]
				{
					1, 1, 1, 1
				});
		label.setBackground(fillColor);

		Sprite s = new Sprite(new Animation(label));
		s.fillColor = fillColor;
		// The label is drawn once into a bitmap, and both scrolling copies share it.
		Animation abitmap = new Animation(new ImageDrawable(s.toImage()));

		// The box spans the group's width and is as tall as the bitmap.
		DrawableGroup msgbox = new DrawableGroup(0, 0, group.getWorldBounds()[2], abitmap.getBounds()[3]);
		msgbox.setColor(fillColor);

		// two copies of the text scroll side by side
		Sprite botText = new Sprite(abitmap);
		botText.setLeft(0);
		botText.setTop(0);

        Constraint continuousMotion = new BoundedMotion(botText, 15);
        continuousMotion.setParam(3, -2);
		continuousMotion.setParam(4, 7);
		// Bounds run from minus half to one and a half times the text width; a 200-wide text gets
		// 300 and -100.
		continuousMotion.setParam(0, (botText.getWorldBounds()[2] + botText.getWorldBounds()[2] / 2));
		continuousMotion.setParam(1, (0 - botText.getWorldBounds()[2] / 2));
		continuousMotion.setParam(10220222, -1);
		botText.setXConstraint(continuousMotion);

		msgbox.addChild(botText);

		int right = botText.getRight();

		botText = new Sprite(abitmap);
		// The second copy starts where the first ends, so the two scroll side by side.
		botText.setLeft(right);
		botText.setTop(0);
        continuousMotion = new BoundedMotion(botText, 15);

        continuousMotion.setParam(3, -2);
		continuousMotion.setParam(4, 7);
		continuousMotion.setParam(0, botText.getWorldBounds()[2] + (botText.getWorldBounds()[2]) / 2);
		continuousMotion.setParam(1, (0 - (botText.getWorldBounds()[2]) / 2));
		continuousMotion.setParam(10220222, -1);
		botText.setXConstraint(continuousMotion);

		msgbox.addChild(botText);

		msgbox.setLeft(0);
		// The box sits at the group's bottom edge.
		msgbox.setBottom(group.getBottom());
		group.addChild(msgbox);

		return msgbox;
	}
	
	/** reads key=value (or key:value) pairs, one per line */
    public Hashtable loadProperties(String file) throws IOException
	{
		InputStream stream = getClass().getResourceAsStream(file);

		Hashtable map = new Hashtable();

		while (true)
		{
			int n = 0;
			char name[] = new char[1];
			char value[] = new char[1];

			// Spaces, tabs and line breaks before a key are skipped; end of stream closes the
			// stream and returns the map.
			int c = stream.read();

			switch (c)
			{
			case -1:
				stream.close();
				return map;

			// skip blanks between entries
			case '\t':
			case '\n':
			case '\r':
			case ' ':
				continue;
			}

			// key, up to a separator or the end of the line
			for (; c >= 0 && c != '=' && c != ':' && c != '\t' && c != '\n' && c != '\r'; c = stream.read())
			{
				if (n >= name.length)
				{
					char[] tmp = new char[n + 1];
					System.arraycopy(name, 0, tmp, 0, name.length);
					name = tmp;
				}

				name[n++] = (char) c;
			}

			// separators before the value
			for (; c >= 0 && c != '\n' && c != '\r' && (c == '=' || c == ':' || c == ' ' || c == '\t'); c = stream.read())
			{
			}

			int v = 0;
			for (; c >= 0 && c != '\n' && c != '\r'; c = stream.read())
			{
				if (v >= value.length)
				{
					char[] tmp = new char[v + 1];
					System.arraycopy(value, 0, tmp, 0, value.length);
					value = tmp;
				}

				// Each byte becomes one char with no charset decoding.
				value[v++] = (char) c;
			}

			// A repeated key replaces the earlier value.
			map.put(new String(name), new String(value));
		}
	}

}
