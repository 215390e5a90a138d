/*
 * Runs one play session: reads packed levels from a resource into a SpriteManager of sprites and
 * shows them through a Viewport placed under an 8-pixel HUD bar. Loading goes constructor →
 * createHud → startLevel → buildLevel, which calls loadWorld, readWorld and createSprite for each
 * entry and then gives sprites their images one image at a time. Play events (collectBall,
 * loseLife, showLevelOver, awardMovesBonus and the end messages) show a text sprite with a value
 * code, and onDetach dispatches on that code to chain the next step. The state field decides what
 * canMove and onKeyPressed do: 6 while playing, 8 in the end menu, 10 while browsing levels. The
 * two life-threshold fields are static and so carry across instances.
 */
package snow;

import com.zenvevo.meat.Constraint;
import com.zenvevo.meat.FixedMath;
import com.zenvevo.meat.GameCanvas;
import com.zenvevo.meat.QuadNode;
import com.zenvevo.meat.DrawableGroup;
import com.zenvevo.meat.Animation;
import com.zenvevo.meat.PageCache;
import com.zenvevo.meat.RectWidget;
import com.zenvevo.meat.Sprite;
import com.zenvevo.meat.SpriteListener;
import com.zenvevo.meat.SpriteManager;
import com.zenvevo.meat.TextLabel;
import com.zenvevo.meat.Viewport;
import com.zenvevo.meat.gameutil.CollisionBoard;
import com.zenvevo.meat.gameutil.DigitDisplay;
import com.zenvevo.meat.motion.BoundedMotion;
import com.zenvevo.meat.motion.CircularMotion;
import com.zenvevo.meat.motion.FrictionMotion;
import com.zenvevo.meat.motion.JumpMotion;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class LevelScene extends DrawableGroup implements SpriteListener {
    /**
     * Read by fixed index; this class uses entries 1 to 17, on their own or joined with numbers
     * and with each other.
     */
    public static String[] messages = new String[18];
    /**
     * These seven flags are set by createSprite while the level is parsed, and buildLevel uses
     * them to load conveyor.png, lobhel.png and skull.png, or apply backgrounds, only for types
     * the level contains.
     */
    boolean hasLobhel;
    boolean hasSpikeSprite;
    boolean hasSawSprite;
    boolean hasSkull;
    boolean hasRope;
    boolean hasConveyorLeft;
    boolean hasConveyorRight;
    /**
     * Each animation starts as a RectWidget placeholder during parsing and is replaced by image
     * frames in buildLevel; some references are set to null again once their sprites have them.
     */
    Animation platformSprite;
    Animation conveyorLeftSprite;
    Animation conveyorRightSprite;
    Animation wallSprite;
    Animation ropeSprite = null;
    Animation skullSprite = null;
    Animation lobhelSprite = null;
    Animation spikeSprite = null;
    Animation sawSprite = null;
    Animation ballSprite = null;
    private Sprite goalSprite;
    /**
     * readWorld stores the level's move byte here, but buildLevel later sets it to 99 before
     * copying it to movesLeft.
     */
    private int moveLimit = 30;
    protected SpriteManager world;
    protected Viewport worldView;
    protected SnowGame player;
    /**
     * Four-value frame rectangles in the same form as the RectWidget placeholders, given to
     * setFrameRect near the end of buildLevel.
     */
    static int[] ballBox = {-7, -3, 13, 6};
    static int[] spikeBox = {-4, -7, 9, 14};
    static int[] sawBox = {-4, -8, 9, 14};
    static int[] lobhelBox = {-6, -7, 15, 14};
    static int[] ropeBox = {-7, -7, 14, 14};
    static int[] skullBox = {-6, -6, 14, 17};
    /**
     * Balls still to collect: counted in buildLevel, lowered by collectBall, and the goal opens
     * when it reaches 0.
     */
    private int ballCount = 0;
    /**
     * Lowered by one every 36 ticks in state 6 while positive; whatever is left at the end of a
     * level is paid out by awardMovesBonus.
     */
    private int movesLeft = 99;
    protected int[] viewRect;
    /**
     * Zero-based index of the loaded level; buildLevel increments it before loading, so callers
     * set it one below the level they want.
     */
    int levelIndex = 0;
    SnowMenuCanvas canvas;
    private int score = 0;
    private int lives = 9;
    private DrawableGroup hudPanel;
    /**
     * Play state: 6 playing, 1 after a lost life, 2 game over, 3 level or game end, 7 after
     * saving, 8 end menu, 10 level browsing.
     */
    int state;
    /**
     * RGB triples, each component from 0 to 255.
     */
    static int[] textColor = {0xcc, 0xff, 0xff};
    static int[] textShadow = {0x00, 0x00, 0x33};
    static int[] textPadding = {2, 10, 4, 10};
    static int[] borderColor = {0, 0, 51};
    static int[] backgroundColor = {128, 128, 255};
    /**
     * Static, so the thresholds carry over to the next LevelScene; the constructor resets them
     * only when startScore is 0. From a reset, extra lives come at 1000, 3000, 6000 and 10000,
     * because the step grows by 1000 after each.
     */
    static int nextLifeThreshold = 1000;
    static int lifeThresholdStep = 2000;
    private DigitDisplay scoreDigits;
    private DigitDisplay livesDigits;
    private DigitDisplay ballDigits;
    private DigitDisplay movesDigits;
    /**
     * Static and shared by the four digit displays; createHud replaces it each time a scene is
     * built.
     */
    private static Animation digitFont;
    private Sprite livesIcon;
    private Sprite movesIcon;
    private Sprite ballIcon;
    /**
     * Taken from the first short of levels.bin; it stays 0 if that read throws an IOException.
     */
    private int levelCount;
    /**
     * Incremented on every createSprite call, unknown types included; its parity sets the starting
     * direction of wide ropes.
     */
    int spriteCount = 0;
    private int pendingCount = 0;
    /**
     * End-menu sprites created by showEndMenu with lifetime 0 and deactivated by onKeyPressed.
     */
    Sprite saveButton;
    Sprite continueButton;
    Sprite questionLabel;
    Image digitImage;

    public LevelScene(SnowMenuCanvas menuCanvas, int lives, int level, int startScore) {
        // The group is the game height minus the 8-pixel HUD, and setTop below moves it to the
        // HUD's bottom edge.
        super(0, 0, menuCanvas.getGameWidth(), menuCanvas.getGameHeight() - 8);
        // A new game starts at score 0 and resets the shared thresholds; a nonzero start score
        // keeps the values left by the last scene.
        if (startScore == 0) {
            nextLifeThreshold = 1000;
            lifeThresholdStep = 2000;
        }

        try {
            // Only the level count is needed here; loadWorld opens the file again for each level.
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/worlds/levels.bin"));
            this.levelCount = stream.readShort();
            stream.close();
        } catch (IOException e) {
        }

        this.canvas = menuCanvas;
        this.setColor(backgroundColor);

        try {
            // hudPanel must exist before the set*Display calls below, because each of them writes
            // to it and to its digit displays.
            this.hudPanel = this.createHud();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The HUD goes on the canvas, not into this group, so it stays fixed while the viewport
        // scrolls.
        menuCanvas.addSprite(this.hudPanel);
        this.hudPanel.setTop(0);
        this.hudPanel.setLeft(0);
        this.setLivesDisplay(lives);
        this.hudPanel.renderFlags = 804003;
        this.setTop(this.hudPanel.getBottom());
        this.setScoreDisplay(startScore);
        this.startLevel(lives, level, startScore);
    }

    private void startLevel(int lives, int level, int startScore) {
        // Builds the follow margins from this group's bounds, using index 3 divided by 6 and index
        // 2 divided by 5; with bounds 176 and 200 this passes 33, 35, 33, 35.
        this.viewRect = GameCanvas.makeRect(this.getWorldBounds()[3] / 6, this.getWorldBounds()[2] / 5, this.getWorldBounds()[3] / 6, this.getWorldBounds()[2] / 5);
        // viewRect[2] comes from bounds index 3 divided by 6, so any value below 60 gives less
        // than 10, and then 12 is used instead.
        if (this.viewRect[2] < 10) {
            this.viewRect[2] = 12;
        }

        // Global rendering and tile-cache settings, set before any level is built.
        GameCanvas.backgroundColor = backgroundColor;
        PageCache.scaleMaxY = 3;
        PageCache.scaleMaxX = 3;
        PageCache.scaleLimit = 2;
        PageCache.imageType = 0;
        // buildLevel() advances the index before loading
        this.levelIndex = level - 1;
        this.lives = lives;
        this.score = startScore;
        this.buildLevel();
        this.spawnPlayer();
        // Value 5 makes onDetach show the player and set the world view flag, so the player stays
        // hidden until this title expires.
        this.showMessage(messages[2] + " " + (level + 1), (short) 5, 20);
        this.player.hide();
    }

    /**
     * Frees everything tied to the current level. Each part is null-checked, so a second call only
     * clears the cache and asks for a collection again.
     */
    private void releaseLevel() {
        PageCache.clearCache();
        if (this.player != null) {
            // Player frames are static in SnowGame and are dropped along with the player.
            SnowGame.disposeFrames();
            this.player = null;
        }

        if (this.world != null) {
            this.world.reset();
            this.world = null;
        }

        if (this.worldView != null) {
            this.worldView.deactivate();
            this.worldView.clearLists();
            this.removeChild(this.worldView);
            this.worldView = null;
        }

        this.goalSprite = null;
        System.gc();
    }

    /**
     * Builds the level at levelIndex + 1. It parses with placeholder animations, then loads one
     * image at a time, sets it as the actor of matching sprites, and clears the reference and the
     * page cache before the next image, so only one sheet's tiles are held at once.
     */
    private final void buildLevel() {
        // Value 0 does nothing in onDetach; the flush draws this message before the slow work
        // below.
        this.showMessage(messages[17], (short) 0, 2);
        this.canvas.flush();
        PageCache.scaleMaxY = 3;
        PageCache.scaleMaxX = 3;
        QuadNode.totalAdded = 0;
        this.spriteCount = 0;
        this.hasLobhel = false;
        this.hasSpikeSprite = false;
        this.hasSawSprite = false;
        this.hasSkull = false;
        this.hasRope = false;
        this.hasConveyorLeft = false;
        this.hasConveyorRight = false;
        // Incremented before releaseLevel and loadWorld, which is why callers preset the index one
        // lower.
        ++this.levelIndex;
        this.releaseLevel();

        try {
            // Placeholder shapes so the level can be parsed before the images are loaded
            RectWidget tileShape = new RectWidget(-7, -7, 15, 15);
            this.platformSprite = new Animation(tileShape);
            this.wallSprite = new Animation(tileShape);
            this.conveyorLeftSprite = new Animation(tileShape);
            this.conveyorRightSprite = new Animation(tileShape);
            this.ropeSprite = new Animation(tileShape);
            // The skull and lobhel placeholders get their own sizes; the others share the 15 by 15
            // tile shape.
            this.skullSprite = new Animation(new RectWidget(-13, -10, 16, 21));
            this.lobhelSprite = new Animation(new RectWidget(-8, -8, 16, 16));
            this.spikeSprite = new Animation(tileShape);
            this.sawSprite = new Animation(tileShape);
            this.ballSprite = new Animation(tileShape);
            // If this throws, the trace is printed and world keeps its earlier value, which
            // releaseLevel has set to null.
            this.world = this.loadWorld(this.levelIndex);
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Both animations come from the same sheet and differ only in the first offset
            // argument, 15 for platforms and 0 for walls.
            Image platformImage = GameCanvas.loadImage("platforms.png");
            this.platformSprite = new Animation(platformImage, 15, 0, 15, 15, 1);
            this.wallSprite = new Animation(platformImage, 0, 0, 15, 15, 1);
        } catch (Exception e) {
        }

        System.gc();

        Sprite sprite;
        // Wall pass: walks every sprite through links[0] until null. Types 8 and 12 get the wall
        // tile with the level colour as background; 15 and 16 also build their tiles with the same
        // 2 by 1 and 1 by 3 cell sizes that createSprite sets for them.
        for (sprite = this.world.acquire(this.world.getBounds()); sprite != null; sprite = sprite.links[0]) {
            switch (sprite.getValue()) {
                case 8:
                case 12:
                    sprite.setActor(this.wallSprite);
                    sprite.setBackground(this.getColor());
                    break;
                case 15:
                    sprite.setActor(this.wallSprite);
                    ((PageCache) sprite).buildTiles(this.getColor(), 2, 1);
                    break;
                case 16:
                    sprite.setActor(this.wallSprite);
                    ((PageCache) sprite).buildTiles(this.getColor(), 1, 3);
                    break;
                default:
                    break;
            }
        }

        // Dropped after this pass so the wall frames can be collected once the page cache is
        // cleared.
        this.wallSprite = null;
        PageCache.clearCache();
        System.gc();

        // Platform pass for the static and moving platform types 9, 10 and 11.
        for (sprite = this.world.acquire(this.world.getBounds()); sprite != null; sprite = sprite.links[0]) {
            switch (sprite.getValue()) {
                case 9:
                case 10:
                case 11:
                    sprite.setActor(this.platformSprite);
                    sprite.setBackground(this.getColor());
                    break;
                default:
                    break;
            }
        }

        this.platformSprite = null;
        PageCache.clearCache();
        System.gc();
        Image conveyorImage = null;
        // The sheet is loaded only when a conveyor exists; if loading throws, the null image goes
        // into the conveyor animations below.
        if (this.hasConveyorLeft || this.hasConveyorRight) {
            try {
                conveyorImage = GameCanvas.loadImage("conveyor.png");
            } catch (Exception e) {
            }
        }

        if (this.hasConveyorLeft) {
            // Left conveyors use the first offset 0 and right conveyors use 15 from the same
            // sheet.
            this.conveyorLeftSprite = new Animation(conveyorImage, 0, 0, 15, 15, 1);

            for (sprite = this.world.acquire(this.world.getBounds()); sprite != null; sprite = sprite.links[0]) {
                switch (sprite.getValue()) {
                    case 13:
                        sprite.setActor(this.conveyorLeftSprite);
                        sprite.setBackground(this.getColor());
                        break;
                    default:
                        break;
                }
            }

            this.conveyorLeftSprite = null;
            PageCache.clearCache();
            System.gc();
        }

        if (this.hasConveyorRight) {
            this.conveyorRightSprite = new Animation(conveyorImage, 15, 0, 15, 15, 1);

            for (sprite = this.world.acquire(this.world.getBounds()); sprite != null; sprite = sprite.links[0]) {
                switch (sprite.getValue()) {
                    case 14:
                        sprite.setActor(this.conveyorRightSprite);
                        sprite.setBackground(this.getColor());
                        break;
                    default:
                        break;
                }
            }

            this.conveyorRightSprite = null;
            PageCache.clearCache();
            System.gc();
        }

        conveyorImage = null;
        // Always 99 moves, regardless of the value readWorld stored.
        this.moveLimit = 99;
        this.movesLeft = this.moveLimit;
        this.setMovesDisplay(this.movesLeft);

        try {
            // sprites.png holds saw, spike and ball at first offsets 0, 15 and 30; createHud cuts
            // its ball icon at the same offset 30.
            Image spriteImage = GameCanvas.loadImage("sprites.png");
            this.spikeSprite = new Animation(spriteImage, 15, 0, 15, 15, 1);
            this.sawSprite = new Animation(spriteImage, 0, 0, 15, 15, 1);
            this.ballSprite = new Animation(spriteImage, 30, 0, 15, 15, 1);
            this.ballSprite.setBackground(this.getColor());
            System.gc();
            if (this.hasSawSprite) {
                this.sawSprite.setBackground(this.getColor());
            }

            System.gc();
            if (this.hasSpikeSprite) {
                this.spikeSprite.setBackground(this.getColor());
            }

            Image lobhelImage = null;
            System.gc();
            // Rope and lobhel frames share one sheet. The lobhel animation is stopped so allowStep
            // can pick its frame from the walking direction.
            if (this.hasRope || this.hasLobhel) {
                lobhelImage = GameCanvas.loadImage("lobhel.png");
                this.ropeSprite = new Animation(lobhelImage, 42, 0, 15, 15, 1);
                this.lobhelSprite = new Animation(lobhelImage, 0, 0, 21, 16, 2);
                this.lobhelSprite.stop();
            }

            if (this.hasSkull) {
                this.skullSprite = new Animation(GameCanvas.loadImage("skull.png"));
            }

            // This runs for all six animations; types the level lacks keep their placeholder
            // animations from the start of buildLevel, and the rectangle is set on those.
            this.ropeSprite.setFrameRect(ropeBox);
            this.spikeSprite.setFrameRect(spikeBox);
            this.sawSprite.setFrameRect(sawBox);
            this.ballSprite.setFrameRect(ballBox);
            this.lobhelSprite.setFrameRect(lobhelBox);
            this.skullSprite.setFrameRect(skullBox);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reset because the pass below counts balls again from the sprites.
        this.ballCount = 0;

        // Balls are counted here rather than in readWorld, and the count drives both the HUD and
        // the goal check in collectBall.
        for (sprite = this.world.acquire(this.world.getBounds()); sprite != null; sprite = sprite.links[0]) {
            switch (sprite.getValue()) {
                case 1:
                    ++this.ballCount;
                    sprite.setActor(this.ballSprite);
                    // Overrides the depth that createSprite took from the level file.
                    sprite.depth = 5;
                    break;
                case 2:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                default:
                    break;
                case 3:
                    sprite.setActor(this.ropeSprite);
                    break;
                case 4:
                    // Each lobhel gets its own animation so frames can differ per sprite
                    Animation lobhelActor = new Animation();
                    lobhelActor.setFrames(this.lobhelSprite.getFrames());
                    sprite.setActor(lobhelActor);
                    break;
                case 5:
                    sprite.setActor(this.skullSprite);
                    break;
                case 6:
                    sprite.setActor(this.spikeSprite);
                    sprite.setBackground(this.getColor());
                    break;
                case 7:
                    sprite.setActor(this.sawSprite);
                    sprite.setBackground(this.getColor());
            }
        }

        PageCache.clearCache();
        this.setBallDisplay(this.ballCount);
        System.gc();
        // If the height is under 60, both this height and viewRect[2] grow by 13. For height 50,
        // viewRect[2] goes 8 → 12 → 25 and the view becomes 63 high.
        int[] viewBounds = new int[]{0, 0, this.getWorldBounds()[2],
                this.getWorldBounds()[3]};
        if (viewBounds[3] < 60) {
            viewBounds[3] += 13;
            this.viewRect[2] += 13;
        }

        // The viewport is drawn at depth 10 with no background, and its flag 1024 stays off until
        // the level title expires or browsing turns it on.
        this.worldView = new Viewport(this.world, viewBounds);
        this.worldView.depth = 10;
        this.worldView.position[0] = 0;
        this.worldView.position[1] = 0;
        this.worldView.setPosition(0, 0);
        this.worldView.xMode = 0;
        this.worldView.yMode = 0;
        this.worldView.background = null;
        this.addChild(this.worldView);
        this.worldView.setFlag(1024, false);
    }

    /**
     * Reads the offset of level index from the table after the count. Index 3 skips 8 bytes (the
     * 2-byte count plus three 2-byte entries) and reads the fourth entry.
     */
    public SpriteManager loadWorld(int index) throws IOException {
        // The file starts with the level count followed by one offset per level
        DataInputStream header = new DataInputStream(this.getClass().getResourceAsStream("/worlds/levels.bin"));
        header.skipBytes(index * 2 + 2);
        int offset = header.readShort();
        header.close();
        // A second stream is opened because the offset counts from the start of the file.
        DataInputStream levelStream = new DataInputStream(this.getClass().getResourceAsStream("/worlds/levels.bin"));
        levelStream.skipBytes(offset);
        return this.readWorld(levelStream);
    }

    /**
     * Layout: three colour bytes, shorts for width, height and start x and y, a move-limit byte, a
     * group-count byte and one unused short, followed by the groups. The colour becomes this
     * group's colour, which buildLevel uses as the tile background.
     */
    public SpriteManager readWorld(DataInputStream stream) throws IOException {
        int red = stream.readUnsignedByte();
        int green = stream.readUnsignedByte();
        int blue = stream.readUnsignedByte();
        short width = stream.readShort();
        short height = stream.readShort();
        short startX = stream.readShort();
        short startY = stream.readShort();
        int levelMoveLimit = stream.readByte();
        // Read as a signed byte, so a count above 127 comes out negative and the group loop does
        // not run.
        int groupCount = stream.readByte();
        stream.readShort();
        this.setColor(new int[]{red, green, blue});
        SpriteManager manager = new SpriteManager(width, height, 105, 2);
        // spawnPlayer places the player at this start point, 10 pixels higher.
        manager.scrollOffset[0] = startX;
        manager.scrollOffset[1] = startY;
        this.moveLimit = levelMoveLimit;

        for (int group = 0; group < groupCount; ++group) {
            // The high bit marks groups whose entries carry a size byte
            int type = stream.readUnsignedByte();
            boolean sized = (type & 128) > 0;

            // For example, type byte 0x86 gives sized true and type 6.
            type &= 127;
            // Every entry in the group shares this depth and the group's type.
            int depth = stream.readByte();
            int count = stream.readByte();

            for (int entry = 0; entry < count; ++entry) {
                // Low byte per axis, high bits of both axes share one byte
                int lowX = stream.readByte() + 128;
                int lowY = stream.readByte() + 128;
                int highBits = stream.readByte();
                int highX = (byte) (highBits & 240) << 4;
                int highY = (byte) (highBits & 15) << 8;
                int x = lowX | highX;
                int y = lowY | highY;
                int rows = 0;
                int cols = 0;
                if (sized) {
                    // Example: byte −94 gives size 34 (0x22), which is 2 rows and 2 columns.
                    int size = stream.readByte() + 128;
                    rows = (size & 240) >> 4;
                    cols = size & 15;
                }

                // Half the size in 15-pixel cells on each side, with integer division: 3 rows give
                // 45 / 2 = 22, so top is y − 22. For unsized entries all four edges equal the
                // point.
                int top = y - rows * 15 / 2;
                int bottom = y + rows * 15 / 2;
                int left = x - cols * 15 / 2;
                int right = x + cols * 15 / 2;
                Sprite sprite = this.createSprite((short) type, depth, x,
                        y, sized, (short) cols, (short) rows, left,
                        top, right, bottom);
                if (sprite != null) {
                    // Every created sprite is handed to the manager through this call; sprites of
                    // unknown types are dropped.
                    manager.insert(sprite);
                }
            }
        }

        stream.close();
        return manager;
    }

    /**
     * Listener hook that always returns true. Only lobhels (value 4) are changed: the frame
     * follows the sign of the x-constraint speed, with frame 0 for positive and frame 1 for zero
     * or negative.
     */
    public boolean allowStep(Sprite sprite) {
        switch (sprite.getValue()) {
            case 4:
                int speed = sprite.getXConstraint().getParam(10220220);
                if (speed > 0) {
                    sprite.getActor().setFrame(0);
                } else {
                    sprite.getActor().setFrame(1);
                }

                // Keep a slowed-down lobhel walking in its current direction
                if (speed < 0 && speed > -FixedMath.ONE) {
                    // Param 3 is the same one createSprite uses for the starting ±3 direction, so
                    // this restores it with the sign unchanged.
                    sprite.getXConstraint().setParam(3, -3);
                } else if (speed > 0 && speed < FixedMath.ONE) {
                    sprite.getXConstraint().setParam(3, 3);
                }
                break;
        }

        return true;
    }

    /**
     * Only hopping lobhels (those with more than one row) get timers here. Each call re-arms the
     * timer for 100 and replaces the y constraint with a new JumpMotion based on the current
     * height.
     */
    public void onTimer(Sprite sprite, int id) {
        sprite.setTimer((short) 100, (byte) 1);
        Constraint jump = new JumpMotion(sprite);
        jump.setParam(3, -4);
        jump.setParam(21100213, FixedMath.toFixed(sprite.position[1]));
        jump.setParam(4, 9);
        jump.setParam(21100214, 5);
        jump.setParam(21100211, FixedMath.ONE);
        sprite.setYConstraint(jump);
    }

    /**
     * Creates one sprite for a parsed entry, sets the matching has* flag, and returns null for
     * types with no case, such as 2. It sets depth, fills any coordinate a case left at 0, and
     * stores the type as the value that the buildLevel passes and allowStep switch on.
     */
    private Sprite createSprite(short type, int depth, int x, int y,
                                boolean sized,
                                short cols, short rows, int left, int top,
                                int right, int bottom) {
        Sprite sprite = null;
        Constraint motion = null;
        ++this.spriteCount;
        switch (type) {
            case 1:
                sprite = new Sprite(this.ballSprite);
                sprite.flags &= 64511;
                break;
            case 3:
                // Ropes start at the top edge and drop onto a floor at bottom − 7. Wider ropes
                // also move sideways, with neighbours alternating direction by spriteCount parity.
                // For 4 columns at x 100, the bounds are 77 to 123.
                sprite = new Sprite(this.ropeSprite);
                sprite.setTop(top);
                motion = new JumpMotion(sprite);
                motion.setParam(21100213, FixedMath.toFixed(bottom - 7));
                motion.setParam(21100214, 13);
                motion.setParam(21100211, 0);
                motion.setParam(21100210, FixedMath.parseFixed("0.5"));
                sprite.setYConstraint(motion);
                if (cols > 1) {
                    motion = new BoundedMotion(sprite, 15);
                    if (this.spriteCount % 2 == 0) {
                        motion.setParam(3, -2);
                    } else {
                        motion.setParam(3, 2);
                    }

                    motion.setParam(1, left + 7);
                    motion.setParam(0, right - 7);
                    sprite.setXConstraint(motion);
                }

                this.hasRope = true;
                break;
            case 4:
            case 17:
                // Types 4 and 17 differ only in starting direction (−3 or +3) and are stored as 4
                // afterwards. The bounds stay 7 pixels, half a tile, inside the area, and this
                // scene becomes the listener so allowStep and onTimer reach it.
                sprite = new Sprite(this.lobhelSprite);
                sprite.position[0] = x;
                motion = new FrictionMotion(sprite);
                if (type == 4) {
                    motion.setParam(3, -3);
                } else {
                    motion.setParam(3, 3);
                }

                motion.setParam(1, left + 7);
                motion.setParam(0, right - 7);
                motion.setParam(10220221, FixedMath.parseFixed("0.1"));
                sprite.setXConstraint(motion);
                sprite.listener = this;
                if (rows > 1) {
                    // A random first delay lets taller-area lobhels start their hops at different
                    // times.
                    sprite.setTimer((short) GameCanvas.randomInt(100),
                            (byte) 1);
                    sprite.setBottom(bottom);
                }

                type = 4;
                this.hasLobhel = true;
                break;
            case 5:
                // The y motion is fed bottom − 7 and the area height, the x motion x and the half
                // width x − left, and setLimits caps the bottom at bottom − 7. For 4 rows (top y −
                // 30, bottom y + 30) the height passed is 60.
                sprite = new Sprite(this.skullSprite);
                motion = new CircularMotion(sprite, 16);
                motion.setParam(3, 5);
                motion.setParam(1022023, FixedMath.toFixed(bottom - 7));
                motion.setParam(1022022,
                        FixedMath.toFixed(bottom - top));
                sprite.setYConstraint(motion);
                motion = new CircularMotion(sprite, 15);
                motion.setParam(3, 4);
                motion.setParam(1022023, FixedMath.toFixed(x));
                motion.setParam(1022022,
                        FixedMath.toFixed(x - left));
                sprite.setXConstraint(motion);
                sprite.setLimits(Integer.MIN_VALUE,
                        Integer.MIN_VALUE, Integer.MAX_VALUE, bottom - 7);
                sprite.setYEdge((byte) 9);
                this.hasSkull = true;
                break;
            case 6:
                // Spikes and saws are tiled PageCache blocks of cols by rows using the shared
                // animation.
                sprite = new PageCache(x, y, this.spikeSprite, cols,
                        rows);
                sprite.flags &= 64511;
                this.hasSpikeSprite = true;
                break;
            case 7:
                sprite = new PageCache(x, y, this.sawSprite, cols,
                        rows);
                sprite.flags &= 64511;
                this.hasSawSprite = true;
                break;
            case 8:
                sprite = new CollisionBoard(x, y, this.wallSprite,
                        cols, rows);
                sprite.flags &= 64511;
                break;
            // A static platform: only the first of the four sides is blocked.
            case 9:
                sprite = new CollisionBoard(x, y,
                        this.platformSprite, cols, rows);
                ((CollisionBoard) sprite).setBlockedSides(true,
                        false, false, false);
                sprite.flags &= 64511;
                break;
            // Vertical movers. The bounds keep the centre half the mover's height from each edge:
            // a one-cell platform (15 high) uses 7, and a three-cell wall (45 high) uses 22, so
            // the moving block stays inside the area.
            case 10:
            case 16:
                sprite = new CollisionBoard(x, y, this.wallSprite,
                        cols, rows);
                motion = new BoundedMotion(sprite, 16);
                if (type == 10) {
                    sprite.setActor(this.platformSprite);
                    ((PageCache) sprite).setCellHeight((short) 1);
                    ((CollisionBoard) sprite).setState(0, (byte) 2);
                    ((CollisionBoard) sprite).setEnabledSides(true, false,
                            false, false);
                    ((CollisionBoard) sprite).setBlockedSides(true, false,
                            false, false);
                    motion.setParam(3, 3);
                    motion.setParam(1, top + 7);
                    motion.setParam(0, bottom - 7);
                } else {
                    sprite.setActor(this.wallSprite);
                    ((PageCache) sprite).setCellHeight((short) 3);
                    motion.setParam(3, 4);
                    motion.setParam(1, top + 22);
                    motion.setParam(0, bottom - 22);
                }

                sprite.setYConstraint(motion);
                break;
            // Horizontal movers two cells (30 pixels) wide, so the centre stays 15 pixels from
            // each edge; platforms move at 2 and walls at 3.
            case 11:
            case 15:
                sprite = new CollisionBoard(x, y, this.wallSprite,
                        cols, rows);
                motion = new BoundedMotion(sprite, 15);
                if (type == 11) {
                    ((PageCache) sprite).setCellWidth((short) 2);
                    ((PageCache) sprite).setCellHeight((short) 1);
                    sprite.setActor(this.platformSprite);
                    ((CollisionBoard) sprite).setState(0, (byte) 2);
                    ((CollisionBoard) sprite).setEnabledSides(true, false,
                            false, false);
                    ((CollisionBoard) sprite).setBlockedSides(true, false,
                            false, false);
                    motion.setParam(3, 2);
                } else {
                    sprite.setActor(this.wallSprite);
                    ((PageCache) sprite).setCellWidth((short) 2);
                    motion.setParam(3, 3);
                }

                motion.setParam(1, left + 15);
                motion.setParam(0, right - 15);
                sprite.setXConstraint(motion);
                break;
            case 12:
                sprite = new CollisionBoard(x, y, this.wallSprite,
                        cols, rows);
                // Kept so collectBall can deactivate it; a level with no type 12 leaves this null.
                this.goalSprite = sprite;
                break;
            case 13:
                sprite = new CollisionBoard(x, y,
                        this.conveyorLeftSprite, cols, rows);
                ((CollisionBoard) sprite).setState(0, (byte) 3);
                ((CollisionBoard) sprite).setBlockedSides(true,
                        false, false, false);
                ((CollisionBoard) sprite).setState(1, (byte) -2);
                this.hasConveyorLeft = true;
                break;
            case 14:
                sprite = new CollisionBoard(x, y,
                        this.conveyorRightSprite, cols, rows);
                ((CollisionBoard) sprite).setState(0, (byte) 3);
                ((CollisionBoard) sprite).setBlockedSides(true,
                        false, false, false);
                ((CollisionBoard) sprite).setState(1, (byte) 2);
                this.hasConveyorRight = true;
                break;
            default:
                break;
        }

        if (sprite == null) {
            return null;
        } else {
            sprite.depth = depth;
            if (sprite.position[0] == 0) {
                sprite.position[0] = x;
            }

            if (sprite.position[1] == 0) {
                sprite.position[1] = y;
            }

            // Type 17 has already been rewritten to 4, so lobhels share a single value.
            sprite.setValue(type);
            return sprite;
        }
    }

    /**
     * Turns a touched ball into a short-lived pickup. Value 0 keeps it out of the value switches,
     * and it slides sideways for 25 before expiring. Each ball scores 10 × (levelIndex + 1), so 30
     * on the third level.
     */
    void collectBall(Sprite ball) {
        ball.setLifetime((short) 25);
        ball.setValue((short) 0);
        ball.setFlag(1024, true);
        Constraint motion = new BoundedMotion(ball, 16);
        motion.setParam(3, -5);
        ball.setXConstraint(motion);
        // addScore already refreshes the score display, so the next call repeats that update.
        this.addScore(10 * (this.levelIndex + 1));
        this.setScoreDisplay(this.score);
        --this.ballCount;
        this.setBallDisplay(this.ballCount);
        // When the last ball is in, the goal opens and the completion message starts.
        if (this.ballCount == 0) {
            this.goalSprite.deactivate();
            this.showMessage(messages[9], (short) 0, 24);
        }

    }

    /**
     * Per-tick hook that always returns true. In state 6 it counts moves down and scrolls the view
     * ahead of the player, with direction chosen by facing. In state 10 the arrow keys pan the
     * view 5 pixels a tick, clamped to the world.
     */
    public boolean canMove() {
        switch (this.state) {
            case 6:
                if (this.canvas.everyNTicks(
                        36) && this.movesLeft > 0) {
                    --this.movesLeft;
                    this.setMovesDisplay(this.movesLeft);
                }

                // The first form measures from the right edge using viewRect[3]; the second
                // measures from the left using viewRect[1].
                if (this.player.facing == 260902) {
                    this.worldView.setScrollSpeed(this.player.position[0]
                            - this.worldView.getWorldBounds()[2] + this.viewRect[3], -3);
                    break;
                }

                this.worldView.setScrollSpeed(this.player.position[0] - this.viewRect[1], 3);
                break;
            case 10:
                if (this.canvas.isKeyDown(GameCanvas.LEFT)) {
                    this.worldView.translate(-5, 0);
                } else if (this.canvas.isKeyDown(GameCanvas.RIGHT)) {
                    this.worldView.translate(5, 0);
                }

                if (this.canvas.isKeyDown(GameCanvas.UP)) {
                    this.worldView.translate(0, -5);
                } else if (this.canvas.isKeyDown(GameCanvas.DOWN)) {
                    this.worldView.translate(0, 5);
                }

                this.worldView.clampToView();
        }

        return true;
    }

    /**
     * Before a new player is made, the sprite in the old player's userData stops blinking and is
     * deactivated if it is a rope, lobhel or skull. Then the player is added 10 pixels above the
     * level start, with the viewport following it.
     */
    void spawnPlayer() {
        if (this.player != null && this.player.userData != null) {
            ((Sprite) this.player.userData).blink((byte) 0);
            switch (((Sprite) this.player.userData).getValue()) {
                case 3:
                case 4:
                case 5:
                    ((Sprite) this.player.userData).deactivate();
            }
        }

        // Back to the playing state that canMove and onKeyPressed check.
        this.state = 6;
        this.player = new SnowGame(this.world.scrollOffset[0], this.world.scrollOffset[1] - 10, this);
        this.player.depth = 30;
        this.world.add(this.player);
        this.worldView.setTarget(this.player, this.viewRect, 20);
        this.worldView.step((byte) 25);
    }

    /**
     * lives counts the spares left, so it reaching −1 ends the game. Otherwise the message's value
     * 1 makes onDetach call spawnPlayer when it expires. Example: 3 → 2 shows "2 " followed by
     * messages[3].
     */
    void loseLife() {
        --this.lives;
        if (this.lives < 0) {
            this.showGameOver();
        } else {
            this.setLivesDisplay(this.lives);
            String text;
            if (this.lives == 1) {
                text = messages[4];
            } else if (this.lives == 0) {
                text = messages[5] + " " + messages[3];
            } else {
                text = this.lives + " " + messages[3];
            }

            this.showMessage(text, (short) 1, 24);
            this.state = 1;
        }
    }

    /**
     * Value 2 makes onDetach call quitToMenu after 60.
     */
    private void showGameOver() {
        this.showMessage(messages[10], (short) 2, 60);
        this.state = 2;
    }

    private Sprite showMessage(String text, short value, int lifetime) {
        return createLabel(this, text, value, lifetime);
    }

    /**
     * Static so other groups can use the same style. The label is centred horizontally and wrapped
     * to the group width if it would start left of 0. A lifetime of 0 leaves it until it is
     * deactivated, and a listening group gets the value through onDetach.
     */
    public static Sprite createLabel(DrawableGroup group, String text, short value, int lifetime) {
        TextLabel label = new TextLabel(text);
        label.setPadding(textPadding);
        label.setColor(textColor);
        label.setBackground(textShadow);
        label.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        Sprite sprite = new Sprite(new Animation(label));
        sprite.position[0] = group.getWorldBounds()[2] / 2;
        if (sprite.getLeft() < 0) {
            label.wrap(group.getWorldBounds()[2]);
        }

        // Example: a group 200 high and a label 20 high give y 90.
        sprite.position[1] = (group.getWorldBounds()[3] - sprite.getWorldBounds()[3]) / 2;
        if (lifetime > 0) {
            sprite.setLifetime((short) lifetime);
        }

        sprite.setValue(value);
        if (group instanceof SpriteListener) {
            sprite.listener = (SpriteListener) group;
        }

        group.addChild(sprite);
        return sprite;
    }

    /**
     * With moves left, value 9 pays the bonus first, and that message's value 3 then leads on.
     * With no moves left, value 3 leads straight to the end menu or to game completion.
     */
    void showLevelOver() {
        int value;
        if (this.movesLeft > 0) {
            value = 9;
        } else {
            value = 3;
        }

        this.showMessage(messages[8], (short) value, 24);
        this.state = 3;
        // Clearing the target stops the view from following the player during the end sequence.
        this.worldView.setTarget(null, null, 0);
    }

    /**
     * Example: 40 moves left on levelIndex 1 gives 40 × 20 = 800.
     */
    void awardMovesBonus() {
        int bonus = this.movesLeft * ((this.levelIndex + 1) * 10);
        this.addScore(bonus);
        this.showMessage(messages[11] + " = " + bonus, (short) 3, 24);
    }

    /**
     * Starts the chain of values 10 → 11 → 12 → 13 in onDetach, which ends in level browsing.
     */
    public void showGameComplete() {
        this.showMessage(messages[12], (short) 10, 48);
        this.state = 3;
    }

    private void quitToMenu() {
        this.releaseLevel();
        PageCache.clearCache();
        if (this.player != null) {
            SnowGame.disposeFrames();
            this.player.getActor().clearFrames();
            this.player = null;
        }

        System.gc();
        // Screen 1 of the menu canvas is set after the level data is released.
        this.canvas.setScreen(1);
    }

    /**
     * Called when a sprite with this listener detaches, and dispatches on the value given by
     * showMessage and similar calls. Value 1 respawns, 2 quits, 6 loses a life, 9 pays the bonus,
     * and 4 and other unlisted values do nothing.
     */
    public void onDetach(Sprite sprite) {
        switch (sprite.getValue()) {
            case 1:
                this.spawnPlayer();
                break;
            case 2:
                this.quitToMenu();
                break;
            case 3:
                // With 10 levels, indices 0 to 9 all satisfy levelIndex < levelCount; only an
                // index of 10 or more leads to showGameComplete, unless browsing.
                if (this.levelIndex < this.levelCount || this.state == 10) {
                    this.showEndMenu();
                    return;
                }
                this.showGameComplete();
                break;
            case 4:
            default:
                break;
            case 5:
                // Pairs with the player.hide() after each level title.
                this.worldView.setFlag(1024, true);
                this.player.show();
                break;
            case 6:
                this.loseLife();
                break;
            case 7:
                // Reached after saveLevel's message; buildLevel advances to the next level.
                this.buildLevel();
                this.spawnPlayer();
                this.showMessage(messages[2] + " " + (this.levelIndex + 1), (short) 5, 20);
                this.player.hide();
                break;
            case 9:
                this.awardMovesBonus();
                break;
            case 10:
                this.showMessage(messages[13], (short) 11, 48);
                break;
            case 11:
                this.showMessage(messages[14], (short) 12, 64);
                break;
            case 12:
                this.showMessage(messages[15], (short) 13, 48);
                break;
            case 13:
                // The end sequence resets to the first level (buildLevel advances the index) and
                // enters state 10, where keys scroll the view and key 8 steps through the levels.
                this.levelIndex = -1;
                this.releaseLevel();
                this.buildLevel();
                this.worldView.setFlag(1024, true);
                this.state = 10;
        }

    }

    /**
     * Writes lives, levelIndex + 1 and score through the canvas. Both outcomes show a value 7
     * message, which makes onDetach build the next level.
     */
    private void saveLevel() {
        this.showMessage(messages[16], (short) 0, 2);
        this.canvas.flush();
        if (this.canvas.saveGame(this.lives, this.levelIndex + 1,
                this.score)) {
            this.showMessage(messages[1], (short) 7, 20);
        } else {
            this.showMessage(" error saving :( ", (short) 7, 20);
        }

        this.state = 7;
        System.gc();
    }

    /**
     * The question is centred, save sits bottom right and continue bottom left, matching the RIGHT
     * and LEFT keys in onKeyPressed for state 8.
     */
    private void showEndMenu() {
        this.questionLabel = this.showMessage(messages[7], (short) 0, 0);
        this.saveButton = this.showMessage(messages[6], (short) 0, 0);
        this.saveButton.setBottom(this.getWorldBounds()[3]);
        this.saveButton.setRight(this.getWorldBounds()[2]);
        this.continueButton = this.showMessage(messages[5], (short) 0, 0);
        this.continueButton.setBottom(this.getWorldBounds()[3]);
        this.continueButton.setLeft(0);
        // The end menu buttons stay until onKeyPressed deactivates them; their lifetime of 0 means
        // they do not expire on their own.
        this.continueButton.setFlag(128, true);
        this.continueButton.setFlag(8, true);
        this.saveButton.setFlag(128, true);
        this.saveButton.setFlag(8, true);
        this.questionLabel.setFlag(128, true);
        this.questionLabel.setFlag(8, true);
        this.state = 8;
    }

    /**
     * Overrides the group method to deactivate only the HUD that the constructor added to the
     * canvas; it does not call the superclass.
     */
    public void deactivate() {
        this.hudPanel.deactivate();
    }

    /**
     * Keys depend on state. In state 8, LEFT or 13 continues to the next level and RIGHT or 14
     * saves. In state 10, FIRE loads the next level. Otherwise keys go to the player when there is
     * one.
     */
    public void onKeyPressed(int key) {
        if (this.state == 8) {
            switch (key) {
                case GameCanvas.LEFT:
                case 13:
                    this.saveButton.deactivate();
                    this.continueButton.deactivate();
                    this.questionLabel.deactivate();
                    this.buildLevel();
                    this.spawnPlayer();
                    this.showMessage(messages[2] + " "
                            + (this.levelIndex + 1), (short) 5, 20);
                    this.player.hide();
                    break;
                case GameCanvas.RIGHT:
                case 14:
                    this.saveButton.deactivate();
                    this.continueButton.deactivate();
                    this.questionLabel.deactivate();
                    this.saveLevel();
            }
        } else if (this.state == 10 && key == GameCanvas.FIRE) {
            // buildLevel advances to the next level; browsing wraps back to the first level after
            // the last one.
            if (this.levelIndex >= this.levelCount) {
                // Set to −1 because buildLevel increments it, which loads index 0.
                this.levelIndex = -1;
            }

            this.releaseLevel();
            this.buildLevel();
            this.worldView.setFlag(1024, true);
        } else if (this.player != null) {
            this.player.onKeyPressed(key);
        }

    }

    /**
     * Releases are ignored.
     */
    public void onKeyReleased(int key) {
    }

    /**
     * Grants at most one life per call, even when a large bonus passes several thresholds. It
     * reads player's position, so it needs a current player.
     */
    public void addScore(int points) {
        this.score += points;
        if (this.score >= nextLifeThreshold) {
            ++this.lives;
            nextLifeThreshold += lifeThresholdStep;
            lifeThresholdStep += 1000;
            // A copy of the player floats up to show the extra life
            Sprite bonusSprite = new Sprite(this.player.position[0],
                    this.player.position[1], this.player.getActor());
            // The copy blinks and rises at speed 2 until its limits stop it at −10.
            bonusSprite.blink((byte) 1);
            Constraint motion = new BoundedMotion(bonusSprite, 16);
            motion.setParam(3, -2);
            bonusSprite.setLimits(Integer.MIN_VALUE, -10, Integer.MAX_VALUE, Integer.MAX_VALUE);
            bonusSprite.setYEdge((byte) 19);
            bonusSprite.setYConstraint(motion);
            this.world.add(bonusSprite);
        }

        // Both displays are refreshed whether or not a life was won.
        this.setLivesDisplay(this.lives);
        this.setScoreDisplay(this.score);
    }

    /**
     * Builds the black 8-pixel bar from right to left: score (7 digits), lives (1), lives icon,
     * balls (2), ball icon, moves (2) and moves icon. Each item is placed from the left edge of
     * the one before it.
     */
    public DrawableGroup createHud() throws Exception {
        DrawableGroup hud = new DrawableGroup(0, 0, this.canvas.getGameWidth(), 8);
        hud.setColor(GameCanvas.BLACK);

        try {
            // If num.png fails to load, digitFont stays this empty animation and the displays are
            // still built with it.
            digitFont = new Animation();
            digitFont.clearFrames();
            this.digitImage = GameCanvas.loadImage("num.png");
            digitFont = new Animation(this.digitImage, 0, 0, 5, 5, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.scoreDigits = new DigitDisplay(0, 0, 7, digitFont);
        this.livesDigits = new DigitDisplay(0, 0, 1, digitFont);
        this.movesDigits = new DigitDisplay(0, 0, 2, digitFont);
        this.ballDigits = new DigitDisplay(0, 0, 2, digitFont);
        // Items are laid out right to left along the top bar
        this.scoreDigits.setRight(this.canvas.getGameWidth() - 2);
        this.scoreDigits.setTop(1);
        hud.addChild(this.scoreDigits);
        this.livesDigits.setRight(this.scoreDigits.getLeft() - 4);
        this.livesDigits.setTop(1);
        hud.addChild(this.livesDigits);
        // The lives and moves icons are cut from the digit sheet at first offsets 50 and 64.
        this.livesIcon = new Sprite(new Animation(this.digitImage, 50, 0, 14, 7, 1));
        this.livesIcon.setTop(1);
        this.livesIcon.setRight(this.livesDigits.getLeft());
        hud.addChild(this.livesIcon);
        this.ballDigits.setRight(this.livesIcon.getLeft() - 4);
        this.ballDigits.setTop(1);
        hud.addChild(this.ballDigits);
        // Loaded separately from buildLevel's copy because the HUD is built once, before any
        // level.
        Image spriteImage = GameCanvas.loadImage("sprites.png");
        this.ballIcon = new Sprite(new Animation(spriteImage, 30, 0, 15, 15, 1));
        this.ballIcon.setBackground(GameCanvas.BLACK);
        this.ballIcon.setTop(-3);
        this.ballIcon.setRight(this.ballDigits.getLeft());
        hud.addChild(this.ballIcon);
        this.movesDigits.setRight(this.ballIcon.getLeft() - 4);
        this.movesDigits.setTop(1);
        hud.addChild(this.movesDigits);
        this.movesIcon = new Sprite(new Animation(this.digitImage, 64, 0, 7, 7, 1));
        this.movesIcon.setTop(this.movesDigits.getTop());
        this.movesIcon.setRight(this.movesDigits.getLeft() - 1);
        hud.addChild(this.movesIcon);
        return hud;
    }

    /**
     * All four setters rewrite hudPanel.renderFlags with the constructor's constant before
     * changing the digits, so they can be called only after createHud has succeeded.
     */
    public void setLivesDisplay(int value) {
        this.hudPanel.renderFlags = 804003;
        this.livesDigits.setValue(value);
    }

    public void setScoreDisplay(int value) {
        this.hudPanel.renderFlags = 804003;
        this.scoreDigits.setValue(value);
    }

    public void setBallDisplay(int value) {
        this.hudPanel.renderFlags = 804003;
        this.ballDigits.setValue(value);
    }

    public void setMovesDisplay(int value) {
        this.hudPanel.renderFlags = 804003;
        this.movesDigits.setValue(value);
    }
}
