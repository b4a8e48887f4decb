/*
 * Runs one gameplay screen where objects thrown from the left land in a box on the right while
 * Jerry shifts between three lanes to bounce them along. The constructor loads sprites and picks a
 * mode; after that the host calls update once per frame with the key state and paint to draw it.
 * The static state number chooses which update and draw branch runs: normal play, a timed dial
 * round, a sliding title, the dying animation, the result panel, or a scripted walkthrough.
 * Positions are mostly fixed point with 10 fraction bits, so 204800 is pixel row 200 and the lanes
 * sit at pixels 54, 97 and 140. The BezierSprite slots call back into objectBoxed, startPickup,
 * startDying and spawnSmoke, which change the counters that spawning, the HUD and level ending
 * read.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 {
    /**
     * Screen phase read by both update and paint: 0 counted play, 1 dying, 10 timed dial round, 20
     * sliding title text, 30 result panel, 40 scripted walkthrough.
     */
    public static int state;
    /**
     * 0 counted level, 1 timed round, 2 walkthrough, 3 timed setup inside the walkthrough;
     * enterMode derives timed and the slot count from it.
     */
    public static int playMode;
    public static int score;
    /**
     * Level-end bonus that updateResult drains into score, 200 points per update.
     */
    private int bonusTimer;
    /**
     * Starts at 3 and is decremented by startDying; the HUD draws lives - 1 icons, at most four.
     */
    private int lives;
    /**
     * Dying progress: 0 and 1 show the hit flashes, 2 is the fall, 3 the landing, 4 to 25 a pause,
     * and 26 the game-over title.
     */
    private int jerryPhase;
    /**
     * Truncated millisecond clock taken when a panel finishes opening; a panel closes on its own
     * 4000 ms later.
     */
    private int startTime;
    private GameScreen screen;
    private SpriteFrame fridge;
    private SpriteFrame box1;
    private SpriteFrame box2;
    public static SpriteFrame door;
    public static SpriteFrame chest;
    /**
     * Set in the constructor from Jerry's sprite height; it is fixed point like the other
     * positions.
     */
    public int floorY;
    /**
     * 12 pixels above floorY, fixed point; the cat's projectile is caught when its bottom edge
     * reaches this row over Jerry's lane.
     */
    public int holeY;
    /**
     * Ten object kinds, each image cut into 25 by 25 animation cells; the kind number indexes this
     * array.
     */
    private SpriteFrame[][] objectFrames;
    /**
     * Reusable object slots; a slot whose state is -1 is free and is skipped by update and draw
     * loops.
     */
    private BezierSprite[] mice;
    private Sprite pickup;
    /**
     * Count of occupied slots: placeMouse raises it, and objectBoxed and startPickup lower it.
     */
    public int activeMice;
    /**
     * Cap on objects in flight at once; it starts at levelConfig column 2 and objectBoxed raises
     * it by one per spawn step.
     */
    private int maxMice;
    /**
     * Updates left before trySpawnMouse may place another object.
     */
    private int spawnCooldown;
    /**
     * Objects boxed since the cap was last raised.
     */
    private int stepCatches;
    /**
     * Objects boxed this level, compared with the catch target in levelConfig column 0.
     */
    private int catches;
    /**
     * Number of cap raises so far; each raise makes the next one need more catches.
     */
    private int spawnLevel;
    /**
     * Milliseconds of slow motion from bonus kind 7; while it is above zero, objects, spawn
     * cooldown and Jerry's catch pose advance on odd frames only.
     */
    public int freezeTimer;
    /**
     * Objects still to be boxed under bonus kind 9; while it is above zero Jerry is steered
     * automatically and no new objects spawn.
     */
    private int comboTimer;
    /**
     * Bonus kind 7, 8 or 9 whose icon and countdown the HUD shows, or 0 when none is active.
     */
    private int bonusKind;
    // Spawns left until the next bonus object may appear.
    private int randomWait;
    /**
     * Row of levelConfig and mouseChoices; row 15 has a target of 0, so the catch-count checks
     * treat it as a level with no end.
     */
    public static int difficulty;
    /**
     * Row of dropChoices and arcHalfWidths used for timed rounds.
     */
    private int levelIndex;
    /**
     * True for modes 1 and 3; it selects the timer HUD and the timed branch of endLevel.
     */
    public boolean timed;
    // X position of the dash sprite for the next frame, -1 when none.
    private int dashX;
    private SpriteFrame[] smoke;
    /**
     * Pool of eight smoke puffs sharing the smoke frames; state 0 marks a free puff.
     */
    private Sprite[] smokes;
    private SpriteFrame life;
    private SpriteFrame clock;
    private SpriteFrame arrow;
    /**
     * Digit glyphs 0 to 9; drawText indexes this array with the character minus '0'.
     */
    private SpriteFrame[] font;
    private int charWidth;
    private int fontHeight;
    /**
     * Text drawn next to the bonus icon: the points won, whole seconds of freeze left, or combo
     * objects left.
     */
    private String countdownText;
    /**
     * Updates the kind 8 bonus stays in the HUD.
     */
    private int smokeTimer;
    private SpriteFrame tom1;
    private SpriteFrame[] tom2;
    /**
     * Cat phase: -1 hidden and waiting, 0 walking out, 1 waiting for a clear moment to throw, 2
     * projectile in flight, 3 impact flash, 4 walking back.
     */
    private int catState;
    /**
     * Pixel left edge of the cat; it starts at the fridge's right edge minus the arm width, so the
     * cat begins tucked behind the fridge.
     */
    private int catX;
    private int catY;
    /**
     * One-pixel bob, 0 or 1, taken from frame counter bit 1 while the cat walks or waits.
     */
    private int catOffset;
    private int catFrame;
    /**
     * Lane the projectile aims at, as fixed-point x: 55296 for the left lane or 99328 for the
     * middle lane.
     */
    private int catTarget;
    /**
     * Projectile x offset from catX in fixed point; catYFixed below is a plain pixel offset from
     * catY despite its name.
     */
    private int catXFixed;
    private int catYFixed;
    /**
     * Shared countdown: updates before the cat appears, then a negative throw timer for the arm
     * frame, then the flash length.
     */
    private int catWait;
    // Countdown after a bounce, -1 when it ran out in the air, -2 when it hit the floor.
    private int catDropState;
    /**
     * Projectile fall in pixels per update (4, or -4 after a bounce); catStepX is the matching
     * fixed-point sideways step.
     */
    private int catStepY;
    private int catStepX;
    private SpriteFrame txtBlue;
    private SpriteFrame txtRed;
    private SpriteFrame txtGreen;
    /**
     * Title animation phase: 0 unrolls from the middle, 1 sweeps a raised band, 2 closes toward
     * the centre row.
     */
    private int introState;
    private int introOffset;
    /**
     * State entered when the title finishes; 100 ends the game instead.
     */
    private int introNext;
    private SpriteFrame introText;
    private SpriteFrame[] dialNeedle;
    private SpriteFrame[] dialFill;
    private SpriteFrame dialFace;
    /**
     * Pixel top of the 56-pixel dial; -56 keeps it just above the screen and 24 is its resting
     * row.
     */
    private int dialY;
    private int dialYFixed;
    /**
     * Needle angle in degrees, 0 to 359, measured clockwise from the top of the dial.
     */
    private int aimAngle;
    /**
     * Degrees the needle moves per update, kept between 4 and 16.
     */
    private int aimStep;
    /**
     * Half width in degrees of each target zone, centred on 90 (right side) and 270 (left side).
     */
    private int arcHalf;
    /**
     * Marker shown where the last press landed: 0 none, 1 hit, 2 miss; it also indexes dialNeedle.
     */
    private int aimState;
    /**
     * Set to 1 by a right-zone hit; a left-zone hit while it is 1 throws an object.
     */
    private int aimPhase;
    private int aimX;
    private int aimY;
    /**
     * Round time in milliseconds; it drops by 60 per update and the HUD shows it divided by 1000.
     */
    private int timeLeft;
    /**
     * Whether the needle was inside each zone after the last step; updateAim reads them on the
     * next update before it moves the needle.
     */
    private boolean needleInRightZone;
    private boolean needleInLeftZone;
    private int endingStep;
    /**
     * General counter for the walkthrough step: a delay, a drop schedule or the next slot to fill.
     */
    private int endingTimer;
    private int textHeight;
    /**
     * Wrapped panel text; null means no panel is up, which lets the walkthrough step run.
     */
    private String[] textLines;
    /**
     * Sine values for whole degrees scaled by 1024, filled by initSinTable.
     */
    private static short[] sinTable;
    // Object kinds that may be spawned at each level.
    private static final int[][] mouseChoices = new int[][]{
        {2},
        {2, 0},
        {2, 1, 0},
        {2, 1, 0},
        {2, 4, 0},
        {4, 5, 0},
        {4, 5, 3, 2},
        {4, 5, 3, 2, 1},
        {4, 5, 3, 0, 2, 1},
        {3, 1},
        {4, 5, 3},
        {4, 3, 0, 2},
        {4, 5, 3, 0, 2},
        {4, 5, 3, 0, 2, 1},
        {4, 5, 3, 0, 2, 1},
        {4, 5, 3, 0, 2, 1}
    };
    // Columns: catch target, object slots, starting spawn limit, min delay, max delay, catches per limit step, cat interval.
    private static final int[][] levelConfig = new int[][]{
        {8, 3, 1, 30, 55, 2, 0},
        {15, 4, 1, 25, 50, 2, 0},
        {20, 5, 2, 20, 45, 2, 0},
        {25, 5, 1, 20, 45, 1, 300},
        {25, 5, 2, 20, 45, 2, 0},
        {25, 5, 3, 20, 45, 2, 300},
        {25, 5, 3, 15, 45, 2, 0},
        {25, 5, 3, 15, 45, 2, 300},
        {25, 6, 3, 15, 40, 2, 0},
        {20, 6, 2, 10, 30, 1, 200},
        {30, 6, 3, 15, 35, 1, 400},
        {30, 7, 4, 15, 30, 1, 250},
        {35, 7, 4, 15, 25, 1, 0},
        {35, 7, 4, 10, 25, 1, 350},
        {40, 7, 4, 10, 20, 1, 250},
        {0, 8, 2, 15, 35, 6, 400}
    };
    // Object kinds dropped in each timed round.
    private static final int[][] dropChoices = new int[][]{
        {2, 1, 0},
        {4, 5, 3},
        {4, 5, 0, 2},
        {4, 5, 3, 2, 1},
        {4, 5, 3, 0, 2, 1}
    };
    // Timed dial arc widths, from wide early rounds to sharper late rounds.
    private static final int[] arcHalfWidths = new int[]{35, 30, 25, 20, 15};
    public Sprite jerry;
    public Sprite deadJerry;
    public Sprite deadJelly;
    private SpriteFrame[] dieHit;
    private SpriteFrame dieShadow;
    public SpriteFrame dash;
    public SpriteFrame shadow;
    /**
     * Walk cycle frames; catch poses 3 and 4 are played when seqCounter is pushed past the end of
     * this sequence.
     */
    private static final int[] jerryFrameSeq = new int[]{0, 1, 0, 2};
    /**
     * 0 to 3 indexes the walk cycle; 4 and 5 play the catch pose set up by resetSeqIndex.
     */
    private int seqCounter;
    /**
     * Thrower at the fridge; frame 0 is the throwing pose and frame 1 idle.
     */
    public Sprite nibbles;
    /**
     * Updates left in Nibbles' throwing pose.
     */
    private int nibblesTimer;

    /**
     * Assets and the sine table must exist before floorY reads Jerry's frame height and before
     * enterMode fills the slots.
     */
    public GameScreen2(final GameScreen screen, final int mode) {
        this.screen = screen;
        this.initSinTable();
        this.loadAssets();
        // floorY is row 200 less half Jerry's height plus 2 pixels; for a 30-pixel frame, (15 <<
        // 10) - 2048 = 13312, so floorY = 191488, pixel row 187.
        this.floorY = 204800 - ((this.jerry.frames[0].height >> 1 << 10) - 2048);
        this.holeY = this.floorY - 12288;
        this.lives = 3;
        GameScreen2.score = 0;
        // enterMode comes last because it resets Jerry, the slots, the cat and the timers that the
        // lines above have prepared.
        this.enterMode(mode);
    }

    private final void loadAssets() {
        // Primary asset blob for this screen.
        GameScreen.loadResource("/res_1.bin");
        this.box1 = new SpriteFrame("boxb1.png");
        this.box2 = new SpriteFrame("boxb2.png");
        this.dash = new SpriteFrame("dash.png");
        this.dieHit = new SpriteFrame("die_hit.png").splitColumns(2);
        this.deadJelly = new Sprite(new SpriteFrame("die_jelly.png").splitColumns(3));
        this.deadJelly.halfWidth = 0;
        this.deadJerry = new Sprite(new SpriteFrame("die_jerry.png").splitColumns(3));
        this.dieShadow = new SpriteFrame("die_shadow.png");
        this.font = new SpriteFrame("font.png").splitColumns(10);
        this.charWidth = this.font[0].width;
        this.fontHeight = this.font[0].height;
        this.fridge = new SpriteFrame("fridge.png");
        this.jerry = new Sprite(new SpriteFrame("jerry.png").splitColumns(5));
        this.jerry.y = 204800;
        // Both Jerry sprites get three quarters of the frame width, so a 40-pixel frame gives 30.
        this.deadJerry.halfWidth = this.jerry.halfWidth = this.jerry.frames[0].width - (this.jerry.frames[0].width >> 2);
        this.life = new SpriteFrame("life.png");
        this.nibbles = new Sprite(new SpriteFrame("nibbles.png").splitColumns(2));
        // Half the frame width in fixed point; shifting left then right equals width * 512.
        this.nibbles.x = this.nibbles.frames[0].width << 10 >> 1;
        // The addition binds tighter than the shift, so this is (184 - fridge height + 50) << 10.
        this.nibbles.y = 184 - this.fridge.height + 50 << 10;
        this.objectFrames = new SpriteFrame[10][];
        for (int i = 0; i < 10; ++i) {
            this.objectFrames[i] = new SpriteFrame("obj" + i + ".png").split(25, 25);
        }
        this.pickup = new Sprite(new SpriteFrame("pickup.png").splitColumns(4));
        this.shadow = new SpriteFrame("shadow.png");
        this.smoke = new SpriteFrame("smoke.png").splitColumns(3);
        this.arrow = new SpriteFrame("arrow.png");
        this.clock = new SpriteFrame("clock.png");
        this.dialNeedle = new SpriteFrame("meter1.png").splitColumns(3);
        this.dialFill = new SpriteFrame("meter2.png").splitColumns(2);
        this.dialFace = new SpriteFrame("meter3.png");
        this.tom1 = new SpriteFrame("tom1.png");
        this.tom2 = new SpriteFrame("tom2.png").splitColumns(2);
        this.txtBlue = new SpriteFrame("txt_b.png");
        this.txtGreen = new SpriteFrame("txt_g.png");
        this.txtRed = new SpriteFrame("txt_r.png");
        this.smokes = new Sprite[8];
        // Fills the pool from the end; every puff shares the same smoke frames and is drawn only
        // when its state is not 0.
        for (int int1 = this.smokes.length; int1-- != 0; this.smokes[int1] = new Sprite(this.smoke)) {}
    }

    /**
     * Resets one attempt for the given mode. The slot array is rebuilt (8 slots outside counted
     * play, else levelConfig column 1), Jerry returns to the middle lane, and the cat, spawn
     * counters and bonuses are cleared before the mode's first phase starts.
     */
    private final void enterMode(final int playMode) {
        GameScreen2.playMode = playMode;
        this.timed = (playMode == 1 || playMode == 3);
        // Dropping the old array before System.gc lets it be collected before the new slots are
        // allocated.
        this.mice = null;
        System.gc();
        this.mice = new BezierSprite[(playMode != 0) ? 8 : GameScreen2.levelConfig[GameScreen2.difficulty][1]];
        for (int int1 = this.mice.length; int1-- != 0; this.mice[int1] = new BezierSprite(this)) {}
        // Mode 3 keeps state 40 so the walkthrough keeps running after it sets up the timed dial.
        if (playMode != 3) {
            GameScreen2.state = 0;
        }
        this.jerry.x = 99328;
        this.jerry.frameIndex = 0;
        // jerryFrameSeq[0] is 0, so this restarts the walk cycle.
        this.seqCounter = GameScreen2.jerryFrameSeq[this.jerry.frameIndex];
        this.dashX = -1;
        this.nibbles.frameIndex = 1;
        this.nibblesTimer = 0;
        for (int int2 = this.smokes.length; int2-- != 0; this.smokes[int2].state = 0) {}
        this.resetCat();
        this.catches = 0;
        this.spawnCooldown = 0;
        this.activeMice = 0;
        this.spawnLevel = 0;
        this.stepCatches = 0;
        this.maxMice = GameScreen2.levelConfig[GameScreen2.difficulty][2];
        this.freezeTimer = 0;
        this.comboTimer = 0;
        this.pickup.state = 0;
        this.bonusKind = 0;
        this.resetRandomWait();
        switch (playMode) {
            case 2: {
                this.startEnding();
                // With the MIDI player the track loops; the legacy path plays sound 6 once.
                if (GameCanvas.useMidiPlayer) {
                    GameCanvas.playSound(1, true);
                    break;
                }
                if (GameCanvas.useLegacySound) {
                    GameCanvas.playSound(6, false);
                    break;
                }
                break;
            }
            case 3: {
                // Uses round row 3, so the walkthrough dial has arcHalf 20; resetRound shows no
                // title because the mode is not 1.
                this.levelIndex = 3;
                this.resetRound(playMode);
                break;
            }
            case 1: {
                // Timed round: resetRound shows the blue title, whose end switches state to 10.
                this.resetRound(playMode);
                if (GameCanvas.useMidiPlayer) {
                    GameCanvas.playSound(2, true);
                    break;
                }
                if (GameCanvas.useLegacySound) {
                    GameCanvas.playSound(6, false);
                    break;
                }
                break;
            }
            case 0: {
                // Counted level: the red title plays first, then state becomes 0.
                this.startTextIntro(this.txtRed, 0);
                if (GameCanvas.useMidiPlayer) {
                    GameCanvas.playSound(1, true);
                    break;
                }
                if (GameCanvas.useLegacySound) {
                    GameCanvas.playSound(6, false);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Draws only digits from the font; any other character leaves a blank cell. With anchor bit 1
     * set, x is the right edge, so "120" at 168 with 8-pixel cells starts at 144.
     */
    private final void drawText(final Graphics graphics, final String s, int x, final int y, final int anchor) {
        final char[] charArray = s.toCharArray();
        if ((anchor & 0x1) != 0x0) {
            x -= charArray.length * this.charWidth;
        }
        for (int int1 = 0; int1 < charArray.length; ++int1) {
            final char c;
            if ((c = charArray[int1]) > '/' && c < ':') {
                this.font[c - '0'].drawClipped(graphics, x, y);
            }
            x += this.charWidth;
        }
    }

    /**
     * Handles one frame. The soft key is checked first: during the walkthrough it ends the game,
     * elsewhere it opens the start menu, except on the result panel. Smoke and the pickup flash
     * advance in every state before the state's own logic runs.
     */
    public final void update(final int keys) {
        if (GameScreen2.state == 40) {
            if (GameScreen.consumeKeys(GameScreen.KEY_SOFT2)) {
                GameScreen.state = GameScreen.STATE_GAME_ENDED;
                return;
            }
        } else if (GameScreen2.state != 30 && (GameScreen.consumeKeys(GameScreen.KEY_SOFT2) || GameScreen.showingMenu)) {
            this.screen.buildStartMenu();
            return;
        }
        this.updateSmokes();
        // The pickup flash advances one frame per update and hides after its last frame.
        if (this.pickup.state == 1 && ++this.pickup.frameIndex == this.pickup.frames.length) {
            this.pickup.state = 0;
        }
        switch (GameScreen2.state) {
            case 0: {
                this.tick();
                // The cat only runs on levels whose column 6 interval is not zero.
                if (GameScreen2.levelConfig[GameScreen2.difficulty][6] != 0) {
                    this.updateCat();
                    break;
                }
                break;
            }
            case 10: {
                this.updateCountdown();
                break;
            }
            case 20: {
                this.updateIntro();
                break;
            }
            case 1: {
                // Up to phase 25 the death animation runs and an active cat finishes its move;
                // phase 26 plays the game-over title.
                if (this.jerryPhase <= 25) {
                    this.updateDeadJerry();
                    if (this.catState != -1) {
                        this.updateCat();
                    }
                }
                else {
                    this.updateIntro();
                }
                // While dying or on the result panel, objects drop under gravity instead of
                // following their paths.
                this.updateMiceFall();
                break;
            }
            case 30: {
                this.updateResult();
                this.updateMiceFall();
                this.animateJerry();
                break;
            }
            case 40: {
                this.updateEnding();
                break;
            }
        }
    }

    /**
     * Draws the current state over the shared scene; the HUD goes after the scene, and overlays
     * such as titles and panels go last.
     */
    public final void paint(final Graphics graphics) {
        switch (GameScreen2.state) {
            case 0: {
                this.drawGame(graphics);
                this.drawHud(graphics);
                break;
            }
            case 10: {
                this.drawGame(graphics);
                this.drawHud(graphics);
                break;
            }
            case 20: {
                this.drawGame(graphics);
                this.drawHud(graphics);
                this.drawIntro(graphics);
                break;
            }
            case 1: {
                this.drawGame(graphics);
                this.drawActors(graphics);
                // drawGame skips the boxes in state 1, so they are drawn here over the dying
                // sprites: box2 3 pixels higher behind box1.
                this.box2.drawClipped(graphics, 176 - this.box1.width, 208 - this.box1.height - 3);
                this.box1.drawClipped(graphics, 176 - this.box1.width, 208 - this.box1.height);
                this.drawHud(graphics);
                // Phase 26 is the game-over title.
                if (this.jerryPhase == 26) {
                    this.drawIntro(graphics);
                    break;
                }
                break;
            }
            case 30: {
                this.drawGame(graphics);
                this.drawHud(graphics);
                // The clip is reset so the panel can draw anywhere on the 176 by 208 screen.
                graphics.setClip(0, 0, 176, 208);
                this.drawTextLines(graphics);
                break;
            }
            case 40: {
                this.drawGame(graphics);
                this.drawHud(graphics);
                this.drawEnding(graphics);
                break;
            }
        }
    }

    /**
     * Draws the mode's HUD: dial and seconds in timed play, or remaining catches and the active
     * bonus in counted play; then lives and score in the top-right corner.
     */
    private final void drawHud(final Graphics graphics) {
        if (this.timed) {
            this.drawTimerDial(graphics);
            final String string = Integer.toString(this.timeLeft / 1000);
            final int n = 168 - string.length() * this.charWidth;
            this.drawText(graphics, string, n, 5 + this.fontHeight + this.life.height + 4, 0);
            // In the last 5000 ms the clock icon blinks, shown while frame counter bit 1 is set,
            // so two frames on and two off; it is hidden on the result panel.
            if (GameScreen2.state != 30 && (this.timeLeft > 5000 || (GameScreen.frameCounter & 0x2) != 0x0)) {
                this.clock.drawClipped(graphics, n - this.clock.width - 2, 5 + this.fontHeight + this.life.height + 4 + (this.fontHeight - this.clock.width >> 1));
            }
        }
        else {
            // Target 0, as in row 15, hides the remaining-catches counter and its arrow.
            if (GameScreen2.levelConfig[GameScreen2.difficulty][0] != 0) {
                final int n2 = 5 + this.fontHeight + 5 + this.life.height;
                this.drawText(graphics, Integer.toString(GameScreen2.levelConfig[GameScreen2.difficulty][0] - this.catches), 168, n2, 1);
                this.arrow.drawClipped(graphics, 168 - (this.arrow.width >> 1) - this.charWidth, n2 + this.fontHeight + 1);
            }
            if (this.bonusKind != 0) {
                final int n3 = this.fridge.width + 2;
                // Frame sequence lookup for the icon's animation, one step every four frames
                // through four entries.
                final int n6 = BezierSprite.frameSequences[this.bonusKind][GameScreen.frameCounter >> 2 & 0x3];
                this.drawText(graphics, this.countdownText, n3 + 25 + 2, 5, 0);
                this.objectFrames[this.bonusKind][n6].drawClipped(graphics, n3, Math.max(0, 5 + (this.fontHeight - 25 >> 1)));
                // Combo bonus: a large string flashes on odd frames, white then red 1 pixel
                // up-left to form a drop shadow.
                if (this.bonusKind == 9 && (GameScreen.frameCounter & 0x1) != 0x0) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setFont(GameCanvas.largeFont);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(GameMidlet.strings[29], 89, 105, Graphics.BASELINE | Graphics.HCENTER);
                    graphics.setColor(0xD82E39);
                    graphics.drawString(GameMidlet.strings[29], 88, 104, Graphics.BASELINE | Graphics.HCENTER);
                }
            }
        }
        if (this.lives > 1) {
            // lives 3 gives 2 icons starting at 168 - 2 * life.width, so the row ends at x 168.
            final int min = Math.min(4, this.lives - 1);
            int n7 = 168 - min * this.life.width;
            final int n8 = 5 + this.fontHeight + 2;
            for (int int1 = min; int1-- != 0; n7 += this.life.width) {
                this.life.drawClipped(graphics, n7, n8);
            }
        }
        this.drawText(graphics, Integer.toString(GameScreen2.score), 168, 5, 1);
    }

    /**
     * Static background for other screens: it fills the play colour and stands the door and chest
     * on the bottom edge, shifted down by offsetY.
     */
    public static final void drawBackdrop(final Graphics graphics, final int offsetY) {
        graphics.setColor(0xA2C7B6);
        graphics.fillRect(0, 0, 176, 208);
        GameScreen2.door.draw(graphics, 88, offsetY + (208 - GameScreen2.door.height));
        GameScreen2.chest.draw(graphics, 88 - GameScreen2.chest.width - 2, offsetY + (208 - GameScreen2.chest.height));
    }

    /**
     * Paints the play scene back to front: wall, door, chest, the cat behind the fridge, floor
     * strip, object shadows, Nibbles, Jerry or his dash, the back box, smoke, objects, the front
     * box, the pickup flash and the cat's projectile on top.
     */
    private final void drawGame(final Graphics graphics) {
        graphics.setColor(0xA2C7B6);
        graphics.fillRect(0, 0, 176, 208);
        GameScreen2.door.draw(graphics, 88, 208 - GameScreen2.door.height - 4);
        final int n = 88 - GameScreen2.chest.width - 2;
        GameScreen2.chest.draw(graphics, n, 184 - (GameScreen2.chest.height >> 1) - (GameScreen2.chest.height >> 2));
        // The cat is drawn before the fridge so it can step out from behind it.
        if (this.catState != -1) {
            this.drawCat(graphics);
        }
        this.fridge.draw(graphics, 0, 184 - this.fridge.height);
        graphics.setColor(0x91A9CB);
        // Floor fills rows 185 to 207, with a 1-pixel edge line at row 184.
        graphics.fillRect(0, 185, 176, 23);
        graphics.setColor(0x6E90B6);
        graphics.fillRect(0, 184, 176, 1);
        int int1 = this.mice.length;
        while (int1-- != 0) {
            BezierSprite bezierSprite;
            if ((bezierSprite = this.mice[int1]).state != -1) {
                // Shadows stay on floor row 200 and follow only each object's x.
                this.shadow.draw(graphics, (bezierSprite.x >> 10) - (this.shadow.width >> 1), 200 - this.shadow.height - 1);
            }
        }
        this.nibbles.draw(graphics);
        if (GameScreen2.state != 1) {
            // paint consumes dashX: after a lane change the dash sprite replaces Jerry for a
            // single frame, then Jerry is drawn again.
            if (this.dashX != -1) {
                this.dash.drawClipped(graphics, this.dashX, 200 - this.dash.height);
                this.dashX = -1;
            }
            else {
                this.jerry.draw(graphics);
            }
            this.box2.drawClipped(graphics, 176 - this.box1.width, 208 - this.box1.height - 3);
            int int2 = this.smokes.length;
            while (int2-- != 0) {
                if (this.smokes[int2].state != 0) {
                    this.smokes[int2].draw(graphics);
                }
            }
        }
        int int3 = this.mice.length;
        while (int3-- != 0) {
            BezierSprite bezierSprite2;
            if ((bezierSprite2 = this.mice[int3]).state != -1) {
                bezierSprite2.draw(graphics);
            }
        }
        if (GameScreen2.state != 1) {
            this.box1.drawClipped(graphics, 176 - this.box1.width, 208 - this.box1.height);
        }
        if (this.pickup.state == 1) {
            this.pickup.draw(graphics);
        }
        // While in flight the projectile is drawn above the boxes; during the impact flash the hit
        // sprite shows at the same spot.
        if (this.catState == 2) {
            this.objectFrames[6][GameScreen.frameCounter & 0x1].drawClipped(graphics, this.catX + (this.catXFixed >> 10), this.catY + this.catYFixed - this.catOffset);
        }
        else if (this.catState == 3 && this.catWait > 0) {
            this.dieHit[GameScreen.frameCounter & 0x1].drawClipped(graphics, this.catX + (this.catXFixed >> 10), this.catY + this.catYFixed);
        }
    }

    /**
     * One counted-play update: input or auto steering, spawning, bonus timers, object movement and
     * Jerry's animation, in that order.
     */
    private final void tick() {
        // Each key press moves Jerry one lane; during a combo bonus steerJerry moves him instead.
        if (this.comboTimer == 0) {
            if (GameScreen.consumeKeys(GameScreen.KEY_LEFT)) {
                this.moveJerryLeft();
            }
            else if (GameScreen.consumeKeys(GameScreen.KEY_RIGHT)) {
                this.moveJerryRight();
            }
        }
        else {
            this.steerJerry();
        }
        this.trySpawnMouse();
        if (this.bonusKind == 8) {
            // The points bonus stays on the HUD for smokeTimer updates.
            if (--this.smokeTimer == 0) {
                this.bonusKind = 0;
            }
        }
        else if (this.freezeTimer > 0) {
            // 7000 ms takes 117 updates to reach zero; the text shows whole seconds, so 6940 shows
            // "6".
            this.freezeTimer -= 60;
            if (this.freezeTimer <= 0) {
                this.freezeTimer = 0;
                this.bonusKind = 0;
            }
            this.countdownText = Integer.toString(this.freezeTimer / 1000);
        }
        // Slow motion: while frozen, objects move on odd frames only.
        if (this.freezeTimer == 0 || (GameScreen.frameCounter & 0x1) != 0x0) {
            int int1 = this.mice.length;
            while (int1-- != 0) {
                if (this.mice[int1].state != -1) {
                    this.mice[int1].update();
                }
            }
        }
        this.animateJerry();
    }

    /**
     * Steps one lane left from the middle or right lane, and does nothing in the left lane. dashX
     * gets the dash sprite's pixel left edge and a smoke puff marks the lane Jerry left.
     */
    private final void moveJerryLeft() {
        if (this.jerry.x == 99328) {
            this.jerry.x = 55296;
            this.dashX = 97 + (this.jerry.frames[0].width - this.jerry.halfWidth) - this.dash.width;
            this.spawnSmoke(99328 - (this.jerry.frames[0].width - this.jerry.halfWidth << 10), 204800, 0, -1);
        }
        else if (this.jerry.x == 143360) {
            this.jerry.x = 99328;
            this.dashX = 140 + (this.jerry.frames[0].width - this.jerry.halfWidth) - this.dash.width;
            this.spawnSmoke(143360 - (this.jerry.frames[0].width - this.jerry.halfWidth << 10), 204800, 0, -1);
        }
    }

    /**
     * Mirror of moveJerryLeft: the left lane goes to the middle and the middle to the right; it
     * does nothing in the right lane.
     */
    private final void moveJerryRight() {
        if (this.jerry.x == 55296) {
            this.jerry.x = 99328;
            this.dashX = 54 - this.jerry.halfWidth;
            this.spawnSmoke(55296 - (this.jerry.frames[0].width - this.jerry.halfWidth << 10), 204800, 0, -1);
        }
        else if (this.jerry.x == 99328) {
            this.jerry.x = 143360;
            this.dashX = 97 - this.jerry.halfWidth;
            this.spawnSmoke(99328 - (this.jerry.frames[0].width - this.jerry.halfWidth << 10), 204800, 0, -1);
        }
    }

    /**
     * One timed-round update: the clock, object movement, the aim check that may drop a new
     * object, Nibbles' pose and automatic steering.
     */
    private final void updateCountdown() {
        this.timeLeft -= 60;
        // When time runs out it clamps to 0 and returns before anything else moves.
        if (this.timeLeft < 0) {
            this.timeLeft = 0;
            this.endLevel();
            return;
        }
        int int1 = this.mice.length;
        while (int1-- != 0) {
            if (this.mice[int1].state != -1) {
                this.mice[int1].update();
            }
        }
        if (this.updateAim()) {
            // A successful aim picks a random kind from this round's row of dropChoices; if every
            // slot is busy, the throw is lost.
            final int length = GameScreen2.dropChoices[this.levelIndex].length;
            final int n = GameScreen2.dropChoices[this.levelIndex][GameScreen.randomInt(length)];
            int int2 = this.mice.length;
            while (int2-- != 0) {
                if (this.mice[int2].state == -1) {
                    this.placeMouse(int2, n);
                    this.nibblesTimer = 10;
                    this.nibbles.frameIndex = 0;
                    break;
                }
            }
        }
        if (this.nibblesTimer > 0 && --this.nibblesTimer == 0) {
            this.nibbles.frameIndex = 1;
        }
        this.steerJerry();
        this.animateJerry();
    }

    /**
     * Moves Jerry at most one lane toward the most urgent object: the one whose getRemaining is
     * lowest and below 10. State 0 means the left lane, state 2 the right, and any other state the
     * middle. He refuses to step into the lane where the cat's projectile hit the floor.
     */
    private final void steerJerry() {
        int remaining = 10;
        int n2 = -1;
        int int1 = this.mice.length;
        while (int1-- != 0) {
            int n;
            // A value of -1 means no estimate; starting from 10 ignores objects that are further
            // away.
            if ((n = this.mice[int1].getRemaining()) != -1 && n < remaining) {
                remaining = n;
                n2 = int1;
            }
        }
        if (n2 != -1) {
            if (this.mice[n2].state == 0) {
                if (this.catDropState == -2 && this.catTarget == 55296) {
                    return;
                }
                this.moveJerryLeft();
            }
            else if (this.mice[n2].state == 2) {
                if (this.catDropState == -2 && this.catTarget == 143360) {
                    return;
                }
                this.moveJerryRight();
            }
            else {
                if (this.catDropState == -2 && this.catTarget == 99328) {
                    return;
                }
                if (this.jerry.x == 55296) {
                    this.moveJerryRight();
                    return;
                }
                if (this.jerry.x == 143360) {
                    this.moveJerryLeft();
                }
            }
        }
        else {
            // With nothing urgent he steps out of the lane the cat is aiming at while the
            // projectile is still airborne.
            if (this.catDropState != -2 && this.catTarget == this.jerry.x) {
                if (this.jerry.x == 55296) {
                    this.moveJerryRight();
                }
                else {
                    this.moveJerryLeft();
                }
                return;
            }
            // With no objects at all he drifts back from the right lane unless the cat's target is
            // the middle lane.
            if (this.activeMice == 0 && this.jerry.x == 143360 && this.catDropState != -2 && this.catTarget != 99328) {
                this.moveJerryLeft();
            }
        }
    }

    /**
     * Below 4, seqCounter walks the cycle one step every fourth frame. After resetSeqIndex sets it
     * to 4, the next two updates show frame 3 and then frame 4 and wrap to 0; under freeze those
     * updates run on odd frames only.
     */
    private final void animateJerry() {
        if (this.seqCounter < GameScreen2.jerryFrameSeq.length) {
            if ((GameScreen.frameCounter & 0x3) == 0x2) {
                this.jerry.frameIndex = GameScreen2.jerryFrameSeq[this.seqCounter];
                if (++this.seqCounter == GameScreen2.jerryFrameSeq.length) {
                    this.seqCounter = 0;
                }
            }
        }
        else if (this.freezeTimer == 0 || (GameScreen.frameCounter & 0x1) != 0x0) {
            if (this.seqCounter == GameScreen2.jerryFrameSeq.length + 1) {
                this.jerry.frameIndex = 4;
            }
            else {
                this.jerry.frameIndex = 3;
            }
            if (++this.seqCounter == GameScreen2.jerryFrameSeq.length + 2) {
                this.seqCounter = 0;
            }
        }
    }

    /**
     * Advances the death animation. Phases 0 and 1 are hit flashes; in phase 2 deadJerry rises and
     * falls with gravity and puffs smoke on landing; phase 3 adds a puff, then 4 to 24 is a pause.
     * Phase steps happen on odd frames through advanceJerryPhase.
     */
    private final void updateDeadJerry() {
        if (this.jerryPhase != 0 && this.jerryPhase != 1) {
            if (this.jerryPhase == 2) {
                // Starting at -6144 with 1024 gravity per update, he rises about 15 pixels before
                // falling back to row 200.
                this.deadJerry.y += this.deadJerry.velocityY;
                this.deadJerry.velocityY += 1024;
                if (this.deadJerry.y < 204800) {
                    this.deadJerry.frameIndex ^= 0x1;
                }
                else {
                    // The landing smoke spawns once, on the update the phase actually advances;
                    // until then he is held on the floor.
                    if (this.advanceJerryPhase()) {
                        this.spawnSmoke(this.deadJerry.getCenterX() + (this.deadJerry.frames[0].width >> 2) << 10, 204800 + (this.smoke[0].height >> 1 << 10), 3, -1);
                        this.spawnSmoke(this.deadJerry.getCenterX() << 10, 204800 + (this.smoke[0].height >> 1 << 10), -3, -1);
                    }
                    this.deadJerry.y = 204800;
                    this.deadJerry.frameIndex = 2;
                }
            }
            else if (this.jerryPhase == 3 && this.advanceJerryPhase()) {
                this.spawnSmoke(this.deadJerry.getCenterX() << 10, 204800, 0, -1);
            }
        }
        else {
            this.advanceJerryPhase();
        }
        if (this.jerryPhase >= 2) {
            // The jelly bounces twice. Each floor contact plays squash frames 1, 2 and back to 0
            // over three updates, then halves both velocities and reverses y; once state reaches 2
            // it stops.
            if (this.deadJelly.state < 2) {
                this.deadJelly.x += this.deadJelly.velocityX;
                this.deadJelly.velocityY += 1024;
                this.deadJelly.y += this.deadJelly.velocityY;
                if (this.deadJelly.y >= 204800) {
                    this.deadJelly.y = 204800;
                    if (this.deadJelly.frameIndex == 0) {
                        this.deadJelly.frameIndex = 1;
                    }
                    else if (this.deadJelly.frameIndex == 1) {
                        this.deadJelly.frameIndex = 2;
                    }
                    else {
                        this.deadJelly.frameIndex = 0;
                        this.deadJelly.velocityX >>= 1;
                        this.deadJelly.velocityY = -(this.deadJelly.velocityY >> 1);
                        ++this.deadJelly.state;
                    }
                }
            }
            // Phases 4 to 25 take 21 updates; then either the green game-over title (which ends
            // the game) or a fresh attempt at the same difficulty.
            if (this.jerryPhase > 3 && this.jerryPhase < 25 && ++this.jerryPhase == 25) {
                if (this.lives == 0) {
                    this.jerryPhase = 26;
                    this.startTextIntro(this.txtGreen, 100);
                }
                else {
                    this.enterMode(0);
                }
            }
        }
    }

    /**
     * Gravity-only fall used after play stops: each object gains 1024 per update and bounces off
     * the floor line with half its speed, so 8192 turns into -4096.
     */
    private final void updateMiceFall() {
        int int1 = this.mice.length;
        while (int1-- != 0) {
            BezierSprite bezierSprite;
            if ((bezierSprite = this.mice[int1]).state != -1) {
                bezierSprite.velocityY += 1024;
                bezierSprite.y += bezierSprite.velocityY;
                // The floor line is row 200 less half the shadow's height, so objects come to rest
                // on their shadows.
                if (bezierSprite.y > 204800 - (this.shadow.height >> 1 << 10)) {
                    bezierSprite.y = 204800 - (this.shadow.height >> 1 << 10);
                    bezierSprite.velocityY >>= 1;
                    bezierSprite.velocityY = -bezierSprite.velocityY;
                }
            }
        }
    }

    private final void resetRandomWait() {
        // Bonus wait is 6, plus randomInt(12), plus the current object count.
        this.randomWait = 6 + GameScreen.randomInt(12) + this.activeMice;
    }

    /**
     * Counts down the spawn delay and, when allowed, places one new object in a free slot. It
     * places either a bonus kind or a random kind from this level's row, sets the next delay, and
     * drives Nibbles' throwing pose.
     */
    private final void trySpawnMouse() {
        // The cooldown also slows under freeze, ticking on odd frames only.
        if (this.spawnCooldown > 0 && (this.freezeTimer == 0 || (GameScreen.frameCounter & 0x1) != 0x0)) {
            --this.spawnCooldown;
        }
        // A spawn needs: a level with no end or catches plus objects in flight still below the
        // target, no combo running, room under the cap, and an expired cooldown.
        if ((GameScreen2.difficulty == 15 || this.catches + this.activeMice < GameScreen2.levelConfig[GameScreen2.difficulty][0]) && this.comboTimer == 0 && this.activeMice < this.maxMice && this.spawnCooldown == 0) {
            int n = -1;
            int int1 = this.mice.length;
            while (int1-- != 0) {
                if (this.mice[int1].state == -1) {
                    n = int1;
                    break;
                }
            }
            if (n != -1) {
                // A bonus replaces the normal kind once randomWait hits 0 and no bonus is active.
                // Freeze (7) needs two objects in flight and combo (9) needs one; points (8) can
                // always appear.
                final boolean b = this.bonusKind == 0 && this.randomWait == 0;
                int n2;
                if (b) {
                    int[] array;
                    if (this.activeMice > 1) {
                        array = new int[]{8, 7, 9};
                    }
                    else if (this.activeMice > 0) {
                        array = new int[]{8, 9};
                    }
                    else {
                        array = new int[]{8};
                    }
                    n2 = array[GameScreen.randomInt(array.length)];
                    this.resetRandomWait();
                }
                else {
                    final int length = GameScreen2.mouseChoices[GameScreen2.difficulty].length;
                    n2 = GameScreen2.mouseChoices[GameScreen2.difficulty][GameScreen.randomInt(length)];
                    int j = this.mice.length;
                    while (j-- != 0) {
                        // If the chosen kind collides with any object in flight whose state is not
                        // 4, the spawn is skipped this update; the cooldown stays 0, so it is
                        // tried again on the next update.
                        if (this.mice[j].state != -1 && this.mice[j].state != 4 && this.mice[j].collides(n2)) {
                            return;
                        }
                    }
                }
                if (this.randomWait > 0) {
                    --this.randomWait;
                }
                this.placeMouse(n, n2);
                // Delay is column 3 plus randomInt of the column 4 to column 3 gap; level 0 gives
                // 30 + randomInt(25).
                this.spawnCooldown = GameScreen2.levelConfig[GameScreen2.difficulty][3] + GameScreen.randomInt(GameScreen2.levelConfig[GameScreen2.difficulty][4] - GameScreen2.levelConfig[GameScreen2.difficulty][3]);
                // Nibbles holds the throw for seven eighths of the delay: a delay of 40 gives 35
                // updates.
                this.nibblesTimer = this.spawnCooldown - (this.spawnCooldown >> 3);
            }
        }
        if (this.nibblesTimer > 0) {
            --this.nibblesTimer;
            this.nibbles.frameIndex = 0;
        }
        else {
            this.nibbles.frameIndex = 1;
        }
    }

    /**
     * Prepares a timed round: dial hidden above the screen, needle at the top moving 4 degrees per
     * update, zone width taken from levelIndex, and 40000 ms on the clock.
     */
    private final void resetRound(final int mode) {
        this.dialY = -56;
        this.dialYFixed = this.dialY << 10;
        this.aimAngle = 0;
        this.aimStep = 4;
        this.arcHalf = GameScreen2.arcHalfWidths[this.levelIndex];
        this.aimState = 0;
        this.needleInLeftZone = false;
        this.needleInRightZone = false;
        this.aimPhase = 0;
        this.timeLeft = 40000;
        // Only mode 1 plays the blue title; its end sets state 10. Mode 3 is driven by the
        // walkthrough instead.
        if (mode == 1) {
            this.startTextIntro(this.txtBlue, 10);
        }
    }

    /**
     * Draws a 56-pixel dial centred on x 88 with two yellow zones centred on the 180 and 0 degree
     * directions of fillArc, which are the left and right sides. The needle sits on a 25-pixel
     * radius; adding 270 to aimAngle makes 0 point straight up and 90 point right.
     */
    private final void drawTimerDial(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        final int n = 25 * this.cos(this.aimAngle + 270) >> 10;
        final int n2 = 25 * this.sin(this.aimAngle + 270) >> 10;
        final int n4 = this.dialY + 28;
        graphics.setColor(0x4A76A0);
        graphics.fillArc(60, this.dialY, 56, 56, 0, 360);
        graphics.setColor(0xFBCA18);
        graphics.fillArc(60, this.dialY, 56, 56, 180 - this.arcHalf, this.arcHalf << 1);
        graphics.fillArc(60, this.dialY, 56, 56, 0 - this.arcHalf, this.arcHalf << 1);
        this.dialFace.draw(graphics, 88 - (this.dialFace.width >> 1), this.dialY + 28 - (this.dialFace.height >> 1));
        this.dialNeedle[0].drawClipped(graphics, 88 + n - (this.dialNeedle[0].width >> 1), n4 + n2 - (this.dialNeedle[0].height >> 1));
        // In the timed round and the walkthrough, the press marker is drawn, and an arrow appears
        // beside the side whose zone the needle reaches next.
        if (GameScreen2.state == 10 || GameScreen2.state == 40) {
            if (this.aimState != 0) {
                this.dialNeedle[this.aimState].drawClipped(graphics, this.aimX - (this.dialNeedle[1].width >> 1), this.aimY - (this.dialNeedle[1].height >> 1));
            }
            if (this.aimAngle >= 180) {
                this.dialFill[0].drawClipped(graphics, 60 - this.dialFill[0].width - 2, this.dialY + 28 - (this.dialFill[0].height >> 1));
            }
            else {
                this.dialFill[1].drawClipped(graphics, 118, this.dialY + 28 - (this.dialFill[1].height >> 1));
            }
        }
    }

    /**
     * Handles a press and then moves the needle, returning true when an object should be thrown. A
     * right-zone hit arms the throw and a following left-zone hit fires it and speeds the needle
     * by 2, up to 16. A miss disarms and halves the speed, down to 4. Only one press counts until
     * the marker clears.
     */
    private final boolean updateAim() {
        boolean thrown = false;
        boolean leftPressed;
        boolean rightPressed;
        // In the walkthrough the press is simulated: it counts as pressed whenever the needle was
        // in a zone after the last step.
        if (GameScreen2.state == 40) {
            leftPressed = this.needleInLeftZone;
            rightPressed = this.needleInRightZone;
        }
        else {
            leftPressed = GameScreen.consumeKeys(GameScreen.KEY_LEFT);
            rightPressed = GameScreen.consumeKeys(GameScreen.KEY_RIGHT);
        }
        if ((leftPressed || rightPressed) && this.aimState == 0) {
            if (this.needleInRightZone && rightPressed) {
                this.aimState = 1;
                this.aimPhase = 1;
            }
            else if (this.needleInLeftZone && leftPressed) {
                this.aimState = 1;
                if (this.aimPhase == 1) {
                    thrown = true;
                    this.aimPhase = 0;
                    this.aimStep += 2;
                    if (this.aimStep > 16) {
                        this.aimStep = 16;
                    }
                }
            }
            else {
                this.aimState = 2;
                this.aimPhase = 0;
                this.aimStep >>= 1;
                if (this.aimStep < 4) {
                    this.aimStep = 4;
                }
            }
            // The marker is placed at the needle's position before this update's move.
            this.aimX = 88 + (25 * this.cos(this.aimAngle + 270) >> 10);
            this.aimY = this.dialY + 28 + (25 * this.sin(this.aimAngle + 270) >> 10);
        }
        this.aimAngle += this.aimStep;
        // The zone flags are set before the wrap at 360; the highest angle reachable, 359 + 16, is
        // still above any zone, so the order is harmless.
        this.needleInRightZone = (this.aimAngle < 90 + this.arcHalf && this.aimAngle >= 90 - this.arcHalf);
        this.needleInLeftZone = (this.aimAngle < 270 + this.arcHalf && this.aimAngle >= 270 - this.arcHalf);
        if (this.aimAngle > 359) {
            this.aimAngle -= 360;
        }
        // Checkpoints sit at 45 - arcHalf and 225 - arcHalf, just before each zone; with arcHalf
        // 35 they are 10 and 190 and the zones span 55..124 and 235..304. Crossing one clears a
        // marker. If no press happened on the left half, crossing the first checkpoint costs 2
        // degrees of speed.
        if ((this.aimAngle >= 225 - this.arcHalf && this.aimAngle - this.aimStep < 225 - this.arcHalf) || (this.aimAngle >= 45 - this.arcHalf && this.aimAngle - this.aimStep < 45 - this.arcHalf)) {
            if (this.aimState != 0) {
                this.aimState = 0;
            }
            else if (this.aimAngle >= 45 - this.arcHalf && this.aimAngle - this.aimStep < 45 - this.arcHalf) {
                this.aimStep -= 2;
                if (this.aimStep < 4) {
                    this.aimStep = 4;
                }
            }
        }
        return thrown;
    }

    /**
     * Draws the dying actors: for phases 0 and 1, Jerry with a hit frame over his head; after that
     * the dead sprites and a shadow on Jerry's floor row. Smoke goes on top either way.
     */
    private final void drawActors(final Graphics graphics) {
        if (this.jerryPhase == 0) {
            this.jerry.draw(graphics);
            this.dieHit[0].drawClipped(graphics, this.jerry.getLeft(), (this.jerry.y >> 10) - this.jerry.frames[0].height);
        }
        else if (this.jerryPhase == 1) {
            this.jerry.draw(graphics);
            this.dieHit[1].drawClipped(graphics, this.jerry.getLeft(), (this.jerry.y >> 10) - this.jerry.frames[0].height);
        }
        else {
            this.dieShadow.drawClipped(graphics, this.deadJerry.getCenterX() - (this.shadow.width >> 1) - 2, (this.jerry.y >> 10) - this.shadow.height);
            this.deadJerry.draw(graphics);
            this.deadJelly.draw(graphics);
        }
        int int1 = this.smokes.length;
        while (int1-- != 0) {
            if (this.smokes[int1].state != 0) {
                this.smokes[int1].draw(graphics);
            }
        }
    }

    /**
     * The arm is drawn first, then the held projectile before the throw, then the body. The bob
     * moves the body down and the arm and projectile up by catOffset, which is 0 during the throw.
     */
    private final void drawCat(final Graphics graphics) {
        this.tom2[this.catFrame].drawClipped(graphics, this.catX, this.catY + (this.tom1.height >> 2) + (this.tom1.height >> 3) - this.catOffset);
        if (this.catState < 2) {
            this.objectFrames[6][GameScreen.frameCounter & 0x1].drawClipped(graphics, this.catX + (this.catXFixed >> 10), this.catY + this.catYFixed - this.catOffset);
        }
        graphics.setClip(0, 0, 176, 208);
        this.tom1.draw(graphics, this.catX, this.catY + ((this.catState != 2) ? this.catOffset : 0));
    }

    /**
     * Advances the cat one update through its phases: appear after a random wait, walk out, wait
     * for a clear moment, throw, flash on impact, walk back. The projectile is tracked as offsets
     * from the cat's position.
     */
    private final void updateCat() {
        if (this.catState == -1) {
            if (--this.catWait <= 0) {
                this.catXFixed = this.tom2[0].width - 25 - 5 << 10;
                this.catYFixed = 40 - this.catOffset;
                // Only the left and middle lanes are targeted.
                this.catTarget = ((GameScreen.randomInt(2) == 0) ? 55296 : 99328);
                this.catFrame = 1;
                this.catX = this.fridge.width - this.tom2[0].width;
                this.catY = 184 - this.fridge.height;
                this.catState = 0;
                return;
            }
        }
        else if (this.catState == 0) {
            final int n = this.fridge.width;
            int n2 = 0;
            if (this.catTarget == 55296) {
                // The cat stops 43 pixels short of the fridge edge for the left lane, or right at
                // the edge for the middle lane.
                n2 = n - 43;
            }
            else if (this.catTarget == 99328) {
                n2 = n;
            }
            if (this.catX < n2) {
                this.catOffset = (GameScreen.frameCounter & 0x2) >> 1;
                this.catX += 2;
                if (this.catX >= n2) {
                    this.catX = n2;
                    this.catOffset = 0;
                    this.catState = 1;
                    this.catWait = 0;
                    return;
                }
            }
        }
        else if (this.catState == 1) {
            // Number of steps the throw needs to reach the floor.
            int n3 = 0;
            // At 4 pixels per update, a projectile starting on row 100 needs 19 steps to pass row
            // 175.
            for (int n5 = this.catY + this.catYFixed; n5 < 175; n5 += 4) {
                ++n3;
            }
            int int1 = this.mice.length;
            while (int1-- != 0) {
                final int gap = this.mice[int1].getTimeLeftFor(this.catTarget);
                // The throw waits while any object would reach that lane within 13 updates of the
                // projectile.
                if (gap != -1 && Math.abs(n3 - gap) < 14) {
                    this.catOffset = (GameScreen.frameCounter & 0x2) >> 1;
                    return;
                }
            }
            this.catStepY = 4;
            this.catDropState = 0;
            // Sideways step that lands the projectile 12 pixels left of the lane. The pixel gap is
            // converted to fixed point, divided by the fall height and multiplied by the 4-pixel
            // step: a 30-pixel gap over 75 rows gives 30720 / 75 = 409, times 4 = 1636 per update.
            this.catStepX = ((this.catTarget >> 10) - 12 - (this.catX + (this.catXFixed >> 10)) << 10) / (175 - (this.catY + this.catYFixed)) * this.catStepY;
            this.catWait = 0;
            this.catState = 2;
            return;
        }
        else if (this.catState == 2) {
            --this.catWait;
            // catWait counts down from 0; the arm shows frame 0 for the first eight updates and
            // frame 1 afterwards.
            if (this.catWait < -8) {
                this.catFrame = 1;
            }
            else {
                this.catFrame = 0;
            }
            this.catXFixed += this.catStepX;
            this.catYFixed += this.catStepY;
            this.catOffset = 0;
            // After a bounce off Jerry, 13 updates pass before the projectile bursts in mid-air.
            if (this.catDropState > 0 && --this.catDropState == 0) {
                this.catDropState = -1;
                this.startCatDrop();
                return;
            }
            // Passing row 175 means it hit the floor; -2 marks that, so steerJerry and the flash
            // phase treat this lane as dangerous.
            if (this.catY + this.catYFixed > 175) {
                this.catDropState = -2;
                this.startCatDrop();
                return;
            }
            // If Jerry stands in the target lane when the projectile's bottom edge enters the
            // 25-row band from holeY, it snaps to holeY, triggers his catch pose and flies
            // up-right at 3.25 pixels and 4 rows per update.
            if (this.catTarget == this.jerry.x && this.catY + this.catYFixed + 25 >= this.holeY >> 10 && this.catY + this.catYFixed + 25 < (this.holeY >> 10) + 25) {
                this.catYFixed = (this.holeY >> 10) - 25 - this.catY;
                this.resetSeqIndex();
                this.catDropState = 13;
                this.catStepX = 3328;
                this.catStepY = -4;
                return;
            }
        }
        else if (this.catState == 3) {
            if (this.catWait > 0) {
                // After the 4-update flash the spot is moved to the hit sprite's centre and three
                // puffs fan out left, up and right.
                if (--this.catWait == 0) {
                    this.catXFixed += this.dieHit[0].width >> 1 << 10;
                    this.catYFixed += this.dieHit[0].height + this.smoke[0].height >> 1;
                    final int n6 = (this.catX << 10) + this.catXFixed;
                    final int n7 = this.catY + this.catYFixed << 10;
                    this.spawnSmoke(n6, n7, -3, -1);
                    this.spawnSmoke(n6, n7, 0, -1);
                    this.spawnSmoke(n6, n7, 3, -1);
                    this.catDropState = 0;
                    this.catState = 4;
                }
                else if (this.catDropState == -2 && this.catTarget == this.jerry.x) {
                    this.startDying(false);
                }
            }
        }
        else if (this.catState == 4) {
            // Walks back 2 pixels per update to the starting spot behind the fridge, then hides
            // and rearms.
            final int n8 = this.fridge.width - this.tom2[0].width;
            if (this.catX > n8) {
                this.catOffset = (GameScreen.frameCounter & 0x2) >> 1;
                this.catX -= 2;
                if (this.catX <= n8) {
                    this.catX = n8;
                    this.resetCat();
                }
            }
        }
    }

    /**
     * Centres the 25-pixel projectile box on the hit sprite: half of 25 minus the hit width, so a
     * 31-pixel sprite moves x by -3 pixels (-3072 fixed). Then the cat starts a 4-update flash.
     */
    private final void startCatDrop() {
        this.catXFixed += 25 - this.dieHit[0].width >> 1 << 10;
        this.catYFixed += 25 - this.dieHit[0].height >> 1;
        this.catWait = 4;
        this.catState = 3;
    }

    /**
     * Hides the cat and waits between one and two intervals from column 6; with an interval of 0
     * the wait is left as it was.
     */
    private final void resetCat() {
        this.catOffset = 0;
        this.catState = -1;
        if (GameScreen2.levelConfig[GameScreen2.difficulty][6] != 0) {
            this.catWait = GameScreen2.levelConfig[GameScreen2.difficulty][6] + GameScreen.randomInt(GameScreen2.levelConfig[GameScreen2.difficulty][6]);
        }
    }

    /**
     * Steps the death phase on odd frames only and reports whether it stepped, so callers spawn
     * their one-off smoke exactly once.
     */
    private final boolean advanceJerryPhase() {
        if ((GameScreen.frameCounter & 0x1) != 0x0) {
            ++this.jerryPhase;
            return true;
        }
        return false;
    }

    /**
     * Starts the slot's animation with the kind's frames and counts it as in flight; the caller
     * must pass a free slot.
     */
    private final void placeMouse(final int slot, final int kind) {
        this.mice[slot].setAnimation(this.objectFrames[kind], kind);
        ++this.activeMice;
    }

    /**
     * Callback for an object that finished in the box. It frees the count, ticks the combo, puffs
     * smoke at the box, may raise the spawn cap, and ends the level once the target is met and
     * nothing is left in flight.
     */
    public final void objectBoxed() {
        --this.activeMice;
        if (this.comboTimer > 0) {
            // When the combo reaches 0, its HUD icon clears and tick returns control to the keys.
            if (--this.comboTimer == 0) {
                this.bonusKind = 0;
            }
            this.countdownText = Integer.toString(this.comboTimer);
        }
        this.spawnSmoke(176 - (this.box1.width >> 2) << 10, 208 - (this.box1.height >> 1) - 1 << 10, 0, -1);
        // Each raise needs column 5 times (spawnLevel + 1) catches; with column 5 = 2 that is 2,
        // then 4, then 6. The cap stops one below the slot count.
        if (++this.stepCatches >= GameScreen2.levelConfig[GameScreen2.difficulty][5] * (this.spawnLevel + 1)) {
            this.stepCatches = 0;
            if (this.maxMice < this.mice.length - 1) {
                ++this.spawnLevel;
                ++this.maxMice;
            }
        }
        // On the last level the short-circuit also skips the catch count, so that level never ends
        // here.
        if (GameScreen2.difficulty != 15 && ++this.catches >= GameScreen2.levelConfig[GameScreen2.difficulty][0] && this.activeMice == 0) {
            this.endLevel();
        }
    }

    /**
     * Pushes seqCounter past the walk cycle so animateJerry plays the two catch frames.
     */
    public final void resetSeqIndex() {
        this.seqCounter = GameScreen2.jerryFrameSeq.length;
    }

    /**
     * Callback for a collected bonus. Points give 250 for each other object in flight (three in
     * flight gives 500), freeze lasts 7000 ms, and combo lasts for the other objects in flight. A
     * combo with nothing else in flight shows no icon. The pickup flash starts at the given
     * position.
     */
    public final void startPickup(final int bonusKind, final int x, final int y) {
        if (bonusKind == 8) {
            final int bonus = 250 * (this.activeMice - 1);
            this.countdownText = Integer.toString(bonus);
            GameScreen2.score += bonus;
            this.smokeTimer = 25;
        }
        else if (bonusKind == 7) {
            this.freezeTimer = 7000;
            this.countdownText = Integer.toString(7);
        }
        else if (bonusKind == 9) {
            this.comboTimer = this.activeMice - 1;
            this.countdownText = Integer.toString(this.comboTimer);
        }
        this.bonusKind = (bonusKind == 9 && this.comboTimer == 0) ? 0 : bonusKind;
        this.pickup.frameIndex = 0;
        this.pickup.state = 1;
        this.pickup.x = x;
        this.pickup.y = y;
        --this.activeMice;
    }

    /**
     * Starts the death sequence unless it is already running. Jerry is replaced by a dead sprite
     * starting a shadow's height higher and moving upward, and a jelly sprite thrown from his
     * right side. Bonuses are cleared and a life is spent. With b true the hit flashes play first;
     * otherwise it starts at the fall.
     */
    public final void startDying(final boolean b) {
        if (GameScreen2.state == 1) {
            return;
        }
        this.deadJerry.x = this.jerry.x;
        this.deadJerry.y = this.jerry.y - (this.shadow.height << 10);
        this.deadJerry.velocityY = -6144;
        this.deadJerry.frameIndex = 0;
        this.deadJelly.x = this.jerry.getRight() - this.deadJelly.frames[0].width << 10;
        this.deadJelly.y = this.jerry.y - 12288;
        this.deadJelly.velocityX = 1056;
        this.deadJelly.velocityY = -2048;
        this.deadJelly.frameIndex = 0;
        this.deadJelly.state = 0;
        this.jerryPhase = (b ? 0 : 2);
        this.bonusKind = 0;
        this.comboTimer = 0;
        this.freezeTimer = 0;
        --this.lives;
        GameCanvas.playSound(4, false);
        GameScreen2.state = 1;
    }

    /**
     * Takes the first free puff from the end of the pool; when all eight are busy the puff is
     * dropped. x and y are fixed point, but the velocities are whole pixels and get shifted here.
     */
    public final void spawnSmoke(final int x, final int y, final int velocityX, final int velocityY) {
        int int1 = this.smokes.length;
        while (int1-- != 0) {
            if (this.smokes[int1].state == 0) {
                final Sprite sprite = this.smokes[int1];
                sprite.x = x;
                sprite.y = y;
                sprite.velocityX = velocityX << 10;
                sprite.velocityY = velocityY << 10;
                sprite.state = 1;
                sprite.frameIndex = 0;
                break;
            }
        }
    }

    private final void updateSmokes() {
        int int1 = this.smokes.length;
        while (int1-- != 0) {
            Sprite sprite;
            if ((sprite = this.smokes[int1]).state != 0) {
                sprite.x += sprite.velocityX;
                sprite.y += sprite.velocityY;
                // Frames advance on odd updates, so a three-frame puff lasts about six updates
                // before its slot frees.
                if ((GameScreen.frameCounter & 0x1) != 0x0 && ++sprite.frameIndex == sprite.frames.length) {
                    sprite.state = 0;
                }
            }
        }
    }

    /**
     * During the dying state, state stays 1 and update runs the title through phase 26; otherwise
     * state 20 runs it.
     */
    private final void startTextIntro(final SpriteFrame introText, final int introNext) {
        this.introText = introText;
        this.introNext = introNext;
        this.introState = 0;
        this.introOffset = 0;
        if (GameScreen2.state != 1) {
            GameScreen2.state = 20;
        }
    }

    private final void updateIntro() {
        // For the timed-round title the dial drops from -56 to 24 while phase 0 runs. Phase 0
        // takes width / 4 updates, so the step is 80 pixels over that many: a 120-pixel title
        // gives 2730 fixed, about 2.7 pixels per update.
        if (this.introNext == 10 && this.dialY < 24) {
            this.dialYFixed += (80 << 10) / (this.introText.width >> 2);
            this.dialY = this.dialYFixed >> 10;
            if (this.dialY >= 24) {
                this.dialY = 24;
            }
        }
        if (this.introState == 0) {
            this.introOffset += 2;
            // After unrolling, the band starts 10 pixels left of the centred text; (176 - width)
            // >> 1 is the text's left edge.
            if (this.introOffset >= this.introText.width >> 1) {
                this.introOffset = (176 - this.introText.width >> 1) - 10;
                this.introState = 1;
            }
        }
        else if (this.introState == 1) {
            this.introOffset += 3;
            // The addition binds first, so the sweep ends once the band passes the text's right
            // edge at (176 + width) >> 1.
            if (this.introOffset > 176 + this.introText.width >> 1) {
                this.introState = 2;
                this.introOffset = this.introText.height >> 1;
            }
        }
        else if (this.introState == 2) {
            if (this.introOffset > 0) {
                --this.introOffset;
            }
            else {
                // Keys are cleared so presses made during the title don't carry into the next
                // state.
                GameScreen.clearKeys();
                if (this.introNext == 100) {
                    GameScreen.state = GameScreen.STATE_GAME_ENDED;
                }
                else {
                    GameScreen2.state = this.introNext;
                }
            }
        }
    }

    /**
     * Renders the title with clip rectangles. Phase 0 shows the text's first introOffset columns
     * left of x 88 and its last columns right of it, so it unrolls outward to the centred
     * position. Phase 1 lifts a 10-pixel band by 2 rows. Phase 2 clips the top and bottom halves
     * at row 104 and slides them toward that row until nothing is left.
     */
    private final void drawIntro(final Graphics graphics) {
        final int n = 176 - this.introText.width >> 1;
        final int n2 = 208 - this.introText.height >> 1;
        if (this.introState == 0) {
            graphics.setClip(0, 0, 88, 208);
            this.introText.draw(graphics, 88 - this.introOffset, n2);
            graphics.setClip(88, 0, 88, 208);
            this.introText.draw(graphics, 88 - this.introText.width + this.introOffset, n2);
        }
        else if (this.introState == 1) {
            graphics.setClip(0, 0, this.introOffset, 208);
            this.introText.draw(graphics, n, n2);
            graphics.setClip(this.introOffset, 0, 10, 208);
            this.introText.draw(graphics, n, n2 - 2);
            graphics.setClip(this.introOffset + 10, 0, 176, 208);
            this.introText.draw(graphics, n, n2);
        }
        else if (this.introState == 2) {
            graphics.setClip(0, 0, 176, 104);
            // At offset height / 2 both halves line up with the centred text; the & 1 keeps odd
            // heights aligned.
            this.introText.draw(graphics, n, 104 - this.introOffset - (this.introText.height & 0x1));
            graphics.setClip(0, 104, 176, 208);
            this.introText.draw(graphics, n, 104 + this.introOffset - this.introText.height);
        }
    }

    /**
     * Ends a round and opens the result panel. Counted levels earn (difficulty + 1) * 1000, so
     * difficulty 2 gives 3000; timed rounds earn no bonus, and on the last level they append an
     * extra line.
     */
    private final void endLevel() {
        String formatString;
        if (this.timed) {
            this.bonusTimer = 0;
            formatString = GameMidlet.formatString(27, new String[]{Integer.toString(this.levelIndex + 1)});
            if (GameScreen2.difficulty == 15) {
                formatString = formatString + "\n" + GameMidlet.strings[28];
            }
        }
        else {
            this.bonusTimer = ((GameScreen2.difficulty + 1) * 1000);
            formatString = GameMidlet.formatString(26, new String[]{Integer.toString(GameScreen2.difficulty + 1)});
        }
        this.setText(formatString);
        this.startTime = 0;
        GameCanvas.playSound(3, false);
        GameScreen2.state = 30;
    }

    /**
     * Runs the result panel: the dial slides away, Jerry walks back to the middle, and the panel
     * opens, drains the bonus, waits for a key or 4000 ms, closes, then sets up what comes next.
     */
    private final void updateResult() {
        if (this.dialY > -56) {
            this.dialY -= 4;
        }
        if (this.jerry.x == 55296) {
            this.moveJerryRight();
        }
        else if (this.jerry.x == 143360) {
            this.moveJerryLeft();
        }
        if (this.screen.panelPhase == 0) {
            if (this.screen.stepPanel()) {
                // The millisecond clock is cut to int, but int subtraction still gives the right
                // elapsed time across a wrap.
                this.startTime = (int)System.currentTimeMillis();
                GameScreen.clearKeys();
            }
        }
        else if (this.screen.panelPhase == 2) {
            if (this.bonusTimer > 0) {
                this.bonusTimer -= 200;
                GameScreen2.score += 200;
                // A bonus that is not a multiple of 200 overshoots; adding back the negative
                // remainder corrects the score.
                if (this.bonusTimer < 0) {
                    GameScreen2.score += this.bonusTimer;
                    this.bonusTimer = 0;
                }
            }
            else if (GameScreen.consumeAnyKey() || (int)System.currentTimeMillis() - this.startTime > 4000) {
                if (this.bonusTimer > 0) {
                    GameScreen2.score += this.bonusTimer;
                    this.bonusTimer = 0;
                }
                this.screen.closePanel();
            }
        }
        else if (this.screen.panelPhase == 1) {
            this.screen.stepPanel();
        }
        else if (this.screen.panelPhase == 3) {
            // levelIndex is taken before the increment, so after difficulty 2 it is 0. Difficulty
            // becomes 3, and 3 % 3 == 0 starts timed round 0. After that round, timed stops both
            // the increment and a second timed round, so difficulty 3 is played as a counted
            // level.
            this.levelIndex = GameScreen2.difficulty / 3;
            if (!this.timed) {
                ++GameScreen2.difficulty;
            }
            // When a new highest level is reached, it becomes the selected level and is saved.
            if (GameScreen.unlockedLevels < GameScreen2.difficulty) {
                GameScreen.level = GameScreen2.difficulty;
                GameScreen.unlockedLevels = GameScreen2.difficulty;
                GameScreen.saveRecord("TJ2");
            }
            this.enterMode((!this.timed && GameScreen2.difficulty % 3 == 0) ? 1 : 0);
        }
    }

    private final void drawTextLines(final Graphics graphics) {
        this.screen.drawPanelLines(graphics, this.textLines, 88, 0, this.textLines.length);
    }

    /**
     * Starts the walkthrough with a 15-update pause before the first text.
     */
    private final void startEnding() {
        this.endingTimer = 15;
        this.endingStep = 0;
        GameScreen2.state = 40;
    }

    /**
     * Scripted walkthrough. While textLines is null, endingStep runs the next scripted action;
     * each step ends by calling setText, which raises a panel. Closing that panel clears the text
     * and moves to the next step. The steps drop objects one at a time, then slide in the dial,
     * sweep the needle and throw, and finally end the game once everything has landed.
     */
    private final void updateEnding() {
        if (this.textLines == null) {
            if (this.endingStep == 0) {
                if (--this.endingTimer <= 0) {
                    this.setText(GameMidlet.formatString(9, GameCanvas.keyNames));
                    this.endingTimer = 1;
                }
            }
            else if (this.endingStep == 1) {
                // Step 1 drops one kind 0 object on its first update, then waits until nothing is
                // in flight.
                if (this.endingTimer == 1) {
                    this.placeMouse(0, 0);
                    this.nibblesTimer = 20;
                    this.endingTimer = 0;
                }
                else if (this.activeMice == 0) {
                    this.setText(GameMidlet.strings[10]);
                    this.endingTimer = 75;
                }
                this.steerJerry();
            }
            else if (this.endingStep == 2) {
                this.steerJerry();
                // The timer counts down from 75: at 75 it drops kind 2 into slot 0 and, 75 updates
                // later at 0, kind 1 into slot 1. Once both are gone it shows the next text and
                // leaves 0 for step 3.
                if (this.endingTimer == 75) {
                    this.placeMouse(0, 2);
                    this.nibblesTimer = 20;
                }
                else if (this.endingTimer == 0) {
                    this.placeMouse(1, 1);
                    this.nibblesTimer = 20;
                }
                else if (this.endingTimer < 0 && this.activeMice == 0) {
                    this.setText(GameMidlet.strings[11]);
                    this.endingTimer = 0;
                    return;
                }
                --this.endingTimer;
            }
            else if (this.endingStep == 3) {
                if (this.endingTimer != 0) {
                    if (this.dialY < 24) {
                        this.dialY += 4;
                        if (this.dialY >= 24) {
                            this.dialY = 24;
                            this.setText(GameMidlet.strings[12]);
                        }
                    }
                }
                else {
                    // Timer 0 sets up mode 3 (8 slots, dial row 3) while state stays 40. Timer 1
                    // then slides the dial down 4 pixels per update and shows the text when it
                    // arrives.
                    this.enterMode(3);
                    this.endingTimer = 1;
                    return;
                }
            }
            else if (this.endingStep == 4) {
                this.timeLeft -= 60;
                this.updateAim();
                this.steerJerry();
                // The simulated right-zone press arms the throw; the text appears as the needle is
                // about to pass 179 degrees.
                if (this.aimAngle + this.aimStep > 179) {
                    this.setText(GameMidlet.formatString(13, new String[] { GameCanvas.keyNames[1] }));
                }
            }
            else if (this.endingStep == 5) {
                this.timeLeft -= 60;
                // The simulated left-zone press fires one kind 4 object; the text appears just
                // before the needle completes its turn.
                if (this.updateAim()) {
                    this.placeMouse(0, 4);
                    this.nibblesTimer = 20;
                }
                this.steerJerry();
                if (this.aimAngle + this.aimStep > 359) {
                    this.setText(GameMidlet.formatString(14, new String[] { GameCanvas.keyNames[0] }));
                    this.endingTimer = 1;
                }
            }
            else if (this.endingStep == 6) {
                this.timeLeft -= 60;
                this.steerJerry();
                if (this.updateAim()) {
                    final int n = GameScreen2.mouseChoices[15][GameScreen.randomInt(GameScreen2.mouseChoices[15].length)];
                    // endingTimer starts at 1 here, so slots 1, 2 and 3 are filled, since
                    // mice.length / 2 is 4 with 8 slots; then the last text shows and the marker
                    // clears.
                    this.placeMouse(this.endingTimer, n);
                    this.nibblesTimer = 20;
                    if (++this.endingTimer >= this.mice.length / 2) {
                        this.setText(GameMidlet.strings[15]);
                        this.aimState = 0;
                    }
                }
            }
            else if (this.endingStep == 7) {
                this.timeLeft -= 60;
                this.steerJerry();
                if (this.dialY > -56) {
                    this.dialY -= 4;
                }
                // endingStep 8 has no branch, so nothing more runs before the game-ended state
                // takes over.
                if (this.activeMice == 0) {
                    this.endingStep = 8;
                    GameScreen.state = GameScreen.STATE_GAME_ENDED;
                }
            }
            // Every step that doesn't return early also moves the objects, animates Jerry and sets
            // Nibbles' pose.
            int int1 = this.mice.length;
            while (int1-- != 0) {
                if (this.mice[int1].state != -1) {
                    this.mice[int1].update();
                }
            }
            this.animateJerry();
            if (this.nibblesTimer > 0) {
                --this.nibblesTimer;
                this.nibbles.frameIndex = 0;
            }
            else {
                this.nibbles.frameIndex = 1;
            }
        }
        else {
            // Same panel handling as updateResult, but the step advances only after stepPanel
            // reports the close finished.
            if (this.screen.panelPhase == 0) {
                if (this.screen.stepPanel()) {
                    this.startTime = (int)System.currentTimeMillis();
                    GameScreen.clearKeys();
                }
            }
            else if (this.screen.panelPhase == 2) {
                if (GameScreen.consumeAnyKey() || (int)System.currentTimeMillis() - this.startTime > 4000) {
                    this.screen.closePanel();
                }
            }
            else if (this.screen.panelPhase == 1) {
                if (this.screen.stepPanel()) {
                    this.textLines = null;
                    ++this.endingStep;
                }
            }
        }
    }

    private final void drawEnding(final Graphics graphics) {
        if (this.textLines != null) {
            graphics.setClip(0, 0, 176, 208);
            // The panel is centred vertically: (208 - textHeight) / 2.
            this.screen.drawPanelLines(graphics, this.textLines, 208 - this.textHeight >> 1, 0, this.textLines.length);
        }
    }

    private final void setText(final String s) {
        // Text wraps to 156 pixels; height is 21 plus 11 per line, so three lines give 54 inside a
        // 166-pixel-wide panel.
        this.textLines = GameScreen.wrapText(s, 156, GameCanvas.smallFont);
        this.textHeight = 21 + this.textLines.length * 11;
        this.screen.startPanel(166, this.textHeight);
    }

    // Builds a 360-entry sine table scaled by 1024 with an incremental oscillator.
    private final void initSinTable() {
        GameScreen2.sinTable = new short[360];
        // 57 approximates degrees per radian, so each pass turns the pair one degree. Entry 0 is
        // 0; then n4 becomes 58368 / 57 = 1024, so entry 1 is 1024 / 57 = 17, close to sin 1
        // degree times 1024.
        int n2 = 1024 * 57;
        int n4 = 0;
        for (int i = 0; i < 360; ++i) {
            final int value = n4 / 57;
            GameScreen2.sinTable[i] = (short) value;
            n2 -= value;
            n4 += n2 / 57;
        }
    }

    private final int sin(final int angle) {
        // % keeps the sign, so the angle must not be negative; callers add 270 to an angle that is
        // 0 or more.
        return GameScreen2.sinTable[angle % 360];
    }

    private final int cos(final int angle) {
        // Cosine is read 90 degrees ahead in the sine table: cos(270) reads entry 0, which is 0.
        return GameScreen2.sinTable[(angle + 90) % 360];
    }

}
