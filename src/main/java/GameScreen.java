/*
 * Drives the game's whole front end on one canvas. The constructor starts a thread whose loop
 * calls tick, then repaint, then sleeps to fill about 60 ms a frame. The static state field picks
 * which update and draw code runs: startup and splash screens, menus, message panels, the game
 * itself (state 0) and a hidden trails screen. Menus and messages share one panel that grows and
 * shrinks through startPanel, stepPanel and closePanel, and a chosen menu entry other than the two
 * toggles takes effect only once the panel has fully closed. Settings and the highscore table sit
 * in static fields saved to a record store, and a second run call on this object sends a highscore
 * request over HTTP.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class GameScreen
        extends GameCanvas implements Runnable, CommandListener {

    /**
     * Owning MIDlet, static so the static loadResource can use its class for getResourceAsStream;
     * also read for application properties and told to destroy itself when the loop ends.
     */
    private static GameMidlet midlet;
    /**
     * True while the frame loop runs; run checks it first, so a second thread started on this
     * object sends the highscore request instead of starting another loop.
     */
    public boolean running;

    /**
     * Created in startGame and dropped in STATE_GAME_ENDED; states 0, 11 and 16 paint it, so it
     * must be set whenever one of them is active.
     */
    private GameScreen2 game;

    public static Display display;
    private static Random random = new Random();
    /**
     * Cleared at the start of tick once isReady returns true.
     */
    public static boolean paused;
    /**
     * While true the loop keeps running and sleeping but skips tick and painting.
     */
    public static boolean suspended;
    /**
     * The next loop pass stops sound, clears keys, saves state into savedState and shows the pause
     * screen; commandAction clears it.
     */
    public static boolean pendingPause;

    /**
     * keysHeld holds the action bits of keys currently down; keysPressed gathers bits since the
     * last consume and is cleared as a whole by any successful consume.
     */
    private static int keysHeld, keysPressed;
    /**
     * Incremented at the end of tick; bit 1 blinks the splash prompt and bit 3 bobs the in-game
     * arrow.
     */
    public static int frameCounter;

    /**
     * 0 is in game, 10 a menu over the backdrop, 11 the menu over the game, 15 and 16 a message
     * over the backdrop or the game, 50 filing an entered name; the named constants cover the
     * rest.
     */
    public static int state;
    public static int savedState;
    /**
     * Frames left on a title menu before mode 2 starts; any key press resets it to 300.
     */
    private int idleTimer;

    /**
     * Menu shown again when a message panel finishes closing; when null, updateMessage sets no
     * menu.
     */
    private String[] returnItems;
    private String[] currentItems;
    private int selectedIndex;
    /**
     * Parent menus and their selections, pushed by setMenu with -1 and popped on back; the arrays
     * hold four levels.
     */
    private int stackDepth;
    private String[][] menuStack = new String[4][];
    private int[] selectionStack = new int[4];

    /**
     * Rows drawn around the selection, at most 3.
     */
    private int visibleItems;

    private String title;
    private String[] messageLines;
    /**
     * Offset passed to drawBackdrop; it drops by one per frame in states 10 and 15 until it
     * reaches 0.
     */
    private int panelY;
    /**
     * First message line shown; up to 12 lines are visible at once.
     */
    private int scrollTop;
    /**
     * Set to 2 after a move down and -2 after a move up, then counted toward zero each frame; its
     * sign picks the pressed arrow frame and a nonzero value tints the selected menu text.
     */
    private int arrowTimer;
    /**
     * Diameter of the circle drawn over a splash image to hide and reveal it.
     */
    private int circleSize;
    /**
     * Step within the startup and splash screens; in STATE_STARTING it later holds the start time
     * truncated to int.
     */
    private int phase;
    /**
     * Tells handleMenuSelect that the panel closed because of back (SOFT2) rather than a
     * selection.
     */
    private boolean backPending;
    public static boolean showingMenu;

    private SpriteFrame[] arrowImages;
    private SpriteFrame splashImage;
    private SpriteFrame logo1Image;
    private SpriteFrame logo2Image;
    /**
     * Current and target x of the two title logos, in the fixed-point units set by initLogos.
     */
    private int logo1X;
    private int logo2X;
    private int logo1TargetX;
    private int logo2TargetX;

    /**
     * Two soft key hints: index 0 is drawn at the bottom left, index 1 at the bottom right.
     */
    private SpriteFrame[] tipImages;

    /**
     * Zero-based start level chosen in the main menu; level 15 gets a separate label.
     */
    public static int level;
    /**
     * Highest level the level entry cycles to; while zero the title menu without the level entry
     * is used.
     */
    public static int unlockedLevels;

    /**
     * panelMaxHeight is the full panel height and panelAnimHeight its current one; panelPhase is 0
     * opening, 1 closing, 2 fully open and 3 fully closed.
     */
    private int panelWidth;
    private int panelHeight;
    private int panelMaxHeight;
    private int panelAnimHeight;
    public int panelPhase;

    /**
     * When true, SOFT2 also closes a message and the right hint shows; otherwise SOFT1 and the
     * left hint.
     */
    private boolean useAltSelect;

    private static final int STATE_STARTING = 20;

    static final int STATE_GAME_ENDED = 40;

    /**
     * Entry 1 is null here and setMenu writes the level label into it before the menu is drawn.
     * Entries are matched by reference against GameMidlet.strings elements, so they must be those
     * same String objects.
     */
    private final String[] mainMenuItems = {GameMidlet.strings[0], null, GameMidlet.strings[1], GameMidlet.strings[2], GameMidlet.strings[3], GameMidlet.strings[4], GameMidlet.strings[5], GameMidlet.strings[6],};

    /**
     * Same as mainMenuItems without the level entry; used while no level is unlocked.
     */
    private final String[] titleMenuItems = {GameMidlet.strings[0], GameMidlet.strings[1], GameMidlet.strings[2], GameMidlet.strings[3], GameMidlet.strings[4], GameMidlet.strings[5], GameMidlet.strings[6],};

    private String[] optionsItems;
    private String[] startMenuItems;
    private String[] highscoreItems;

    /**
     * Panel colours: the orange set frames the selected row and titles, the blue set the other
     * rows.
     */
    private static final int PANEL_BG = 0x91A9CB;
    private static final int PANEL_BORDER = 0x904A0C;
    private static final int PANEL_HIGHLIGHT = 0xFFB262;
    private static final int PANEL_CENTER = 0xFBCA18;
    private static final int PANEL_INNER = 0xFDFC90;
    private static final int PANEL_DARK = 0x044476;
    private static final int PANEL_LIGHT = 0xD82E39;
    private static final int PANEL_CURSOR = 0xF2B6BA;
    private static final int PANEL_SHADOW = 0x090212;

    /**
     * Action bits returned by keyToAction and tested against keysHeld and keysPressed.
     */
    private static final int KEY_UP = 2;
    private static final int KEY_DOWN = 4;
    static final int KEY_LEFT = 8;
    static final int KEY_RIGHT = 16;
    private static final int KEY_ENTER = 64;
    private static final int KEY_SOFT1 = 128;
    static final int KEY_SOFT2 = 256;

    /**
     * Bit mask values for drawButtons.
     */
    private static final int TIPS_LEFT = 2;

    private static final int TIPS_RIGHT = 1;

    private static final int STATE_MS_SPLASH = 21;

    /**
     * First-splash phases: 0 shrinks the circle, 1 to 34 hold, 35 grows it back and 36 moves on.
     */
    private static final int PHASE_MS_CLOSE = 0;

    private static final int PHASE_MS_OPEN = 35;
    private static final int PHASE_MS_END = 36;
    private static final int STATE_SPLASH = 22;
    private static final int STATE_LOADING = 30;
    static final int STATE_LOADING_HIGHSCORE = 31;
    static final int STATE_IN_GAME_PAUSE = 32;
    /**
     * No case in tick or paint handles this value, so nothing updates or draws while the name form
     * is shown.
     */
    private static final int STATE_MODAL = 9999;

    /**
     * Sound to restart after the pause screen or a sound toggle; -1 means none.
     */
    public static int pendingSound = -1;

    /**
     * running is still false when the new thread enters run, so that thread becomes the frame
     * loop.
     */
    public GameScreen(GameMidlet s) {
        midlet = s;
        state = STATE_STARTING;
        display = Display.getDisplay(s);
        display.setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Loads the main pack, then the shared sprites: four arrow frames (0 and 1 drawn below a list,
     * 2 and 3 above it, the odd ones just after a move), the chest and door kept on GameScreen2,
     * both logos and the two soft key hints.
     */
    private final void loadAssets() {
        loadResource("/res_0.bin");
        arrowImages = new SpriteFrame("arrows.png").splitColumns(4);
        GameScreen2.chest = new SpriteFrame("chest.png");
        GameScreen2.door = new SpriteFrame("door.png");
        logo1Image = new SpriteFrame("logo1.png");
        logo2Image = new SpriteFrame("logo2.png");
        tipImages = new SpriteFrame("tips.png").splitColumns(2);
    }

    /**
     * Restarts the panel at zero height in the opening phase; stepPanel then grows it each frame.
     */
    public final void startPanel(int w, int h) {
        panelAnimHeight = 0;
        panelMaxHeight = h;
        panelWidth = w;
        panelPhase = 0;
    }

    /**
     * Closing always starts from full height, whatever the current height.
     */
    public final void closePanel() {
        panelAnimHeight = panelMaxHeight;
        panelPhase = 1;
    }

    /**
     * Moves the height by max(2, max/8) per call and returns true only on the call that finishes,
     * setting panelPhase to 2 or 3; in phases 2 and 3 it does nothing. For the 21-pixel menu panel
     * 21>>3 is 2, so opening goes 2, 4, … 20, then 22 is clamped to 21 on the eleventh call.
     */
    public final boolean stepPanel() {
        if (panelPhase == 0) {

            if (panelAnimHeight < panelMaxHeight) {
                panelAnimHeight += Math.max(2, panelMaxHeight >> 3);
            }
            if (panelAnimHeight >= panelMaxHeight) {
                panelAnimHeight = panelMaxHeight;
                panelPhase = 2;
                return true;
            }
        } else if (panelPhase == 1) {

            if (panelAnimHeight > 0) {
                panelAnimHeight -= Math.max(2, panelMaxHeight >> 3);
            }
            if (panelAnimHeight <= 0) {
                panelAnimHeight = 0;
                panelPhase = 3;
                return true;
            }
        }
        return false;
    }

    /**
     * The panel is centred on the 176-pixel width, and its current height is centred on the full
     * height, so it grows from the middle of the band that starts at topY. Overlapping fills build
     * a rounded shadow, border, highlight and inner face.
     */
    public final void drawPanelLines(Graphics g, String[] lines, int topY, int startLine, int endLine) {
        int h = panelAnimHeight;
        int x = ((176 - panelWidth) >> 1);
        int y = topY + (((panelMaxHeight - panelAnimHeight) >> 1));

        g.setColor(PANEL_SHADOW);
        g.fillRoundRect(x, y, panelWidth, h, 5, 5);
        g.setColor(PANEL_BORDER);
        g.fillRect(x + 1, y + 1, panelWidth - 2, h - 3);
        g.setColor(PANEL_HIGHLIGHT);
        g.fillRect(x + 2, y + 1, panelWidth - 4, h - 3);
        g.setColor(PANEL_CENTER);
        g.fillRect(x + 1, y + 2, panelWidth - 2, h - 5);
        g.setColor(PANEL_INNER);
        g.fillRect(x + 1, y + 4, panelWidth - 2, h - 5 - 4);

        // Text appears only when fully open, 11 pixels per line and centred vertically; for one
        // line in the 21-pixel panel ty is y + (21 − 11)/2 = y + 5.
        if (panelPhase == 2) {
            int ty = y + ((h - 11 * (endLine - startLine)) >> 1);
            // In state 10 the selected row flashes the cursor colour for the two frames after a
            // move.
            g.setColor((state == 10 && arrowTimer != 0) ? PANEL_CURSOR : PANEL_LIGHT);
            g.setFont(GameCanvas.smallFont);

            for (int i = startLine; i < endLine; i++) {
                g.drawString(lines[i], x + (panelWidth >> 1), ty, Graphics.TOP | Graphics.HCENTER);
                ty += 11;
            }
        }
    }

    /**
     * Same geometry as drawPanelLines in the blue style with a single line; drawMenu uses it for
     * the rows that are not selected.
     */
    public final void drawPanelText(Graphics g, String text, int topY) {
        int h = panelAnimHeight;
        int x = ((176 - panelWidth) >> 1);
        int y = topY + (((panelMaxHeight - panelAnimHeight) >> 1));

        g.setColor(PANEL_SHADOW);
        g.fillRoundRect(x, y, panelWidth, h, 5, 5);
        g.setColor(PANEL_DARK);
        g.fillRect(x + 1, y + 1, panelWidth - 2, h - 3);
        g.setColor(0x4A76A0);
        g.fillRect(x + 2, y + 1, panelWidth - 4, h - 3);
        g.setColor(PANEL_BG);
        g.fillRect(x + 1, y + 2, panelWidth - 2, h - 5);

        if (panelPhase == 2) {
            int ty = y + (((h - 11) >> 1));
            g.setColor(PANEL_DARK);
            g.setFont(GameCanvas.smallFont);
            g.drawString(text, x + (panelWidth >> 1), ty, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Positions are kept in 10-bit fixed point; the logos slide in from opposite sides.
    private final void initLogos() {
        // Loads the logos if loadAssets has not yet done so, which also makes the main pack
        // current.
        if (logo1Image == null) {
            loadResource("/res_0.bin");
            logo1Image = new SpriteFrame("logo1.png");
            logo2Image = new SpriteFrame("logo2.png");
        }
        // logo1 starts fully left of the screen and logo2 at the right edge; for a 100-pixel logo
        // the target is (176 − 100)/2 = 38 pixels, stored as 38 << 10 = 38912.
        logo1X = -(logo1Image.width << 10);
        logo2X = 176 << 10;
        logo1TargetX = ((176 - logo1Image.width) >> 1) << 10;
        logo2TargetX = ((176 - logo2Image.width) >> 1) << 10;
    }

    /**
     * logo2 sits 2 pixels below logo1; >> 10 turns the fixed-point positions back into pixels.
     */
    private final void drawLogos(Graphics g) {
        logo1Image.draw(g, logo1X >> 10, 6);
        logo2Image.draw(g, logo2X >> 10, 6 + logo1Image.height + 2);
    }

    /**
     * Each logo moves a fixed 1/20 of its whole travel per call and is clamped at its target. For
     * a 100-pixel logo1 the travel is 38912 + 102400 = 141312, the step 7065, and 20 steps cover
     * 141300, so the 21st step clamps it.
     */
    private final void moveLogos() {
        if (logo1X < logo1TargetX) {
            int distance = (logo1TargetX + ((logo1Image.width << 10)));
            int vel = distance / 20;
            logo1X += vel;
            if (logo1X > logo1TargetX) {
                logo1X = logo1TargetX;
            }
        }
        if (logo2X > logo2TargetX) {
            int distance = ((176 << 10) - logo2TargetX);
            int vel = distance / 20;
            logo2X -= vel;
            if (logo2X < logo2TargetX) {
                logo2X = logo2TargetX;
            }
        }
    }

    /**
     * Wraps text to 156 pixels and sizes the panel for up to 12 lines plus 10 pixels: 5 lines give
     * 11 × 5 + 10 = 65, while 20 lines give 142 and the rest scroll. Called from the in-game menu
     * (state 11) it switches to 16, otherwise to 15.
     */
    private final void openMessagePanel(String title, String text, String[] returnTo, boolean altSelect) {

        this.title = title;

        messageLines = wrapText(text, 156, GameCanvas.smallFont);
        panelHeight = ((11 * Math.min(messageLines.length, 12)) + 10);
        startPanel(166, panelHeight);
        useAltSelect = altSelect;
        returnItems = returnTo;
        arrowTimer = 0;
        scrollTop = 0;

        state = (state == 11) ? 16 : 15;
    }

    /**
     * Once closed it returns to returnItems with the selection kept in selectedIndex. Up and down
     * are read from keysHeld, so holding a key scrolls one line per frame.
     */
    private final void updateMessage() {
        stepPanel();

        if (panelPhase == 3) {

            if (returnItems != null) {
                setMenu(returnItems, selectedIndex);
            }
            return;
        }

        if (arrowTimer > 0) {
            arrowTimer--;
        } else if (arrowTimer < 0) {
            arrowTimer++;
        }

        if (panelPhase != 2) {
            return;
        }

        if ((keysHeld & KEY_DOWN) != 0) {

            // Stops when the last 12 lines are in view; with 20 lines scrollTop runs from 0 to 8.
            if (scrollTop < messageLines.length - 12) {
                scrollTop++;
                arrowTimer = 2;
            }
        } else if ((keysHeld & KEY_UP) != 0) {

            if (scrollTop > 0) {
                scrollTop--;
                arrowTimer = -2;
            }
        } else if (consumeKeys(KEY_ENTER)
                || (useAltSelect ? consumeKeys(KEY_SOFT2) : consumeKeys(KEY_SOFT1))) {
            closePanel();
        }
    }

    /**
     * Draws a title strip at the top, at most 23 pixels high while the panel grows, centres the
     * text panel in the space left below it on the 208-pixel screen, and adds scroll arrows and a
     * soft key hint.
     */
    private final void drawMessage(Graphics g) {
        int startLine = scrollTop;

        // Shows lines scrollTop up to scrollTop + 11, fewer when the text is shorter.
        int endLine = Math.min(messageLines.length, scrollTop + Math.min(messageLines.length, 12));

        int panelX = (176 - panelWidth) >> 1;

        int visibleHeight = Math.min(23, panelAnimHeight);

        int panelTop = 5;

        // With the full 23-pixel strip and a 65-pixel text panel: textY = 28 + ((208 − 28 − 65) >>
        // 1) = 28 + 57 = 85.
        int textY = (panelTop + visibleHeight) + ((((208 - (panelTop + visibleHeight)) - panelHeight) >> 1));

        g.setColor(PANEL_SHADOW);
        g.fillRoundRect(panelX, panelTop, panelWidth, visibleHeight, 5, 5);
        g.setColor(PANEL_BORDER);
        g.fillRect(panelX + 1, panelTop + 1, panelWidth - 2, visibleHeight - 3);
        g.setColor(PANEL_HIGHLIGHT);
        g.fillRect(panelX + 2, panelTop + 1, panelWidth - 4, visibleHeight - 3);
        g.setColor(PANEL_CENTER);
        g.fillRect(panelX + 1, panelTop + 2, panelWidth - 2, visibleHeight - 5);

        if (panelPhase == 2) {

            int ty = panelTop + ((visibleHeight - 11) >> 1);

            g.setColor(PANEL_LIGHT);
            g.setFont(GameCanvas.smallFont);
            g.drawString(title, panelX + (panelWidth >> 1), ty, Graphics.TOP | Graphics.HCENTER);
        }

        drawPanelLines(g, messageLines, textY, startLine, endLine);

        if (panelPhase == 2) {
            // The up arrow shows only while lines are hidden above and the down arrow only while
            // lines are hidden below.
            if (scrollTop > 0) {
                arrowImages[(arrowTimer < 0) ? 3 : 2].drawClipped(g,
                        (176 - arrowImages[0].width) >> 1,
                        textY - arrowImages[0].height - 1 - ((arrowTimer < 0) ? 1 : 0));
            }
            if (scrollTop < messageLines.length - Math.min(messageLines.length, 12)) {
                arrowImages[(arrowTimer > 0) ? 1 : 0].drawClipped(g,
                        (176 - arrowImages[0].width) >> 1,
                        textY + panelHeight + 1 + ((arrowTimer > 0) ? 1 : 0));
            }
        }
        drawButtons(g, useAltSelect ? TIPS_RIGHT : TIPS_LEFT);
    }

    // selection == -1 pushes the current menu, -2 resets the stack, otherwise it is the selected index.
    private final void setMenu(String[] items, int selection) {

        // After handling the selection argument it refreshes the level label, resets the idle
        // timer and sets the backdrop offset when a title menu is reset, then opens a fresh 110×21
        // panel and picks state 11 for the in-game menu or 10 for any other.
        if (selection == -1) {
            menuStack[stackDepth] = currentItems;
            selectionStack[stackDepth++] = selectedIndex;
            selectedIndex = 0;
        } else if (selection == -2) {
            stackDepth = 0;
            selectedIndex = 0;
        } else {
            selectedIndex = selection;
        }

        if (items == mainMenuItems || items == titleMenuItems) {
            if (items == mainMenuItems) {
                if (level < 15) {
                    // Shows level + 1 through format string 25; at level 15 the label becomes
                    // strings[7].
                    mainMenuItems[1] = GameMidlet.formatString(25, new String[]{Integer.toString(level + 1)});
                } else {
                    mainMenuItems[1] = GameMidlet.strings[7];
                }
            }
            if (selection == -2) {
                // This works out to the door sprite's height, which the backdrop then counts down
                // to zero.
                panelY = 208 - (208 - GameScreen2.door.height);
            }
            idleTimer = 300;

        }

        currentItems = items;
        arrowTimer = 0;
        // drawMenu shows visibleItems >> 1 rows on each side; with two items that is 1, so three
        // rows are drawn and one entry appears twice.
        visibleItems = Math.min(currentItems.length, 3);
        startPanel(110, 21);

        state = (items == startMenuItems) ? 11 : 10;
    }

    /**
     * Draws the selection and its neighbours 28 pixels apart, wrapping indices past either end so
     * the list looks circular. With 7 items and selectedIndex 0 the indices -1, 0 and 1 draw items
     * 6, 0 and 1.
     */
    private final void drawMenu(Graphics g) {

        // 89 is the y of the up arrow; the rows start just below it.
        int y = 89 + arrowImages[0].height + 1;

        int startIdx = selectedIndex - (visibleItems >> 1);
        int endIdx = selectedIndex + (visibleItems >> 1);

        for (int i = startIdx; i <= endIdx; i++) {
            String item;
            if (i < 0) {
                item = currentItems[currentItems.length + i];
            } else if (i >= currentItems.length) {
                item = currentItems[i - currentItems.length];
            } else {
                item = currentItems[i];
            }

            if (i == selectedIndex) {
                drawPanelLines(g, new String[]{item}, y, 0, 1);
            } else {
                drawPanelText(g, item, y);
            }
            y += 28;
        }

        if (panelPhase == 2 && currentItems.length > 1) {

            arrowImages[(arrowTimer < 0) ? 3 : 2].drawClipped(g,
                    (176 - arrowImages[0].width) >> 1, 89 - ((arrowTimer < 0) ? 1 : 0));

            // y now points past the last row, so the down arrow sits just under it.
            arrowImages[(arrowTimer > 0) ? 1 : 0].drawClipped(g,
                    (176 - arrowImages[0].width) >> 1, y - 7 + 1 + ((arrowTimer > 0) ? 1 : 0));
        }
        // The back hint shows only where back works: in a submenu or in the in-game menu.
        drawButtons(g, (stackDepth > 0 || currentItems == startMenuItems) ? (TIPS_LEFT | TIPS_RIGHT) : TIPS_LEFT);
    }

    /**
     * A finished close hands over to handleMenuSelect. Otherwise it runs the idle countdown,
     * decays arrowTimer and accepts input only while the panel is fully open.
     */
    private final void updateMenu() {
        stepPanel();

        if (panelPhase == 3) {
            handleMenuSelect();
            return;
        }

        // Idle on the title menus starts the demo.
        if (currentItems == mainMenuItems || currentItems == titleMenuItems) {
            // Any key press not yet consumed restarts the 300-frame countdown, roughly 18 seconds
            // at the 60 ms frame pace.
            if (keysPressed != 0) {
                idleTimer = 300;
            } else if (--idleTimer <= 0) {
                idleTimer = 300;
                showLoading();
                // Mode 2 is also what the strings[1] entry starts.
                startGame(2);
                return;
            }
        }

        if (arrowTimer > 0) {
            arrowTimer--;
        } else if (arrowTimer < 0) {
            arrowTimer++;
        }

        if (panelPhase != 2) {
            return;
        }

        // Up and down wrap around; in a one-entry menu they do nothing, but the press is still
        // consumed.
        if (consumeKeys(KEY_UP) && currentItems.length > 1) {
            if (--selectedIndex < 0) {
                selectedIndex = currentItems.length - 1;
            }
            arrowTimer = -2;
        } else if (consumeKeys(KEY_DOWN) && currentItems.length > 1) {
            if (++selectedIndex >= currentItems.length) {
                selectedIndex = 0;
            }
            arrowTimer = 2;
        } else if (consumeKeys(KEY_ENTER) || consumeKeys(KEY_SOFT1)) {

            String selected;
            // Sound toggles swap the entry in place between strings[21] and strings[22] without
            // closing the panel.
            if ((selected = currentItems[selectedIndex]) == GameMidlet.strings[21]) {

                currentItems[selectedIndex] = GameMidlet.strings[22];
                soundOn = false;
                stopSound();

            } else if (selected == GameMidlet.strings[22]) {

                currentItems[selectedIndex] = GameMidlet.strings[21];
                soundOn = true;

                // Without the MIDI player, music restarts at once: sound 0 looping in state 10,
                // sound 1 once from the in-game menu. With it, only a remembered pendingSound is
                // restarted.
                if (!useMidiPlayer) {
                    if (state == 10) {
                        playSound(0, true);
                    } else {
                        playSound(1, false);
                    }
                } else if (pendingSound != -1) {
                    playSound(pendingSound, true);
                }

            } else if (currentItems == mainMenuItems && selectedIndex == 1) {

                // The level entry cycles from 0 to unlockedLevels and wraps back to 0, in place.
                if (++level > unlockedLevels) {
                    level = 0;
                }
                if (level < 15) {
                    mainMenuItems[selectedIndex] = GameMidlet.formatString(25, new String[]{Integer.toString(level + 1)});
                } else {
                    mainMenuItems[selectedIndex] = GameMidlet.strings[7];
                }

            } else {
                // Any other entry closes the panel; its action runs in handleMenuSelect once the
                // close finishes.
                backPending = false;
                closePanel();
            }
        } else if (consumeKeys(KEY_SOFT2) && (stackDepth > 0 || currentItems == startMenuItems)) {

            backPending = true;
            closePanel();
        }
    }

    /**
     * Runs once the panel has closed. Back either resumes play from the in-game menu or pops the
     * menu stack; otherwise currentItems[selectedIndex] is matched by reference against the string
     * table to open a submenu, a message, the game or a highscore request.
     */
    private final void handleMenuSelect() {

        if (backPending) {

            backPending = false;
            // Back from the in-game menu resumes play in state 0.
            if (currentItems == startMenuItems) {

                showingMenu = false;
                state = 0;
            } else {

                stackDepth--;
                setMenu(menuStack[stackDepth], selectionStack[stackDepth]);
            }
            return;
        }

        String selected = currentItems[selectedIndex];

        if (currentItems == mainMenuItems || currentItems == titleMenuItems) {

            if (selected == GameMidlet.strings[0]) {

                showLoading();
                // The game reads its start level from GameScreen2.difficulty.
                GameScreen2.difficulty = level;
                startGame(0);

            } else if (selected == GameMidlet.strings[1]) {

                showLoading();
                startGame(2);

            } else if (selected == GameMidlet.strings[4]) {

                buildToggleMenu();
                setMenu(optionsItems, -1);

            } else if (selected == GameMidlet.strings[3]) {

                // Without upload this entry shows the local table; with upload it opens a
                // three-entry highscore submenu.
                if (!uploadEnabled) {
                    openMessagePanel(GameMidlet.strings[3],
                            formatScores(highscoreNames, highscoreScores), currentItems, true);
                } else {
                    setMenu(highscoreItems, -1);
                }

            } else if (selected == GameMidlet.strings[2]) {

                openMessagePanel(GameMidlet.strings[2],
                        GameMidlet.formatString(16, GameCanvas.keyNames), currentItems, true);

            } else if (selected == GameMidlet.strings[5]) {

                openMessagePanel(GameMidlet.strings[5],
                        GameMidlet.strings[46], currentItems, true);

            } else if (selected == GameMidlet.strings[6]) {

                stop();
            }

        } else if (currentItems == highscoreItems) {

            if (selected == GameMidlet.strings[30]) {

                openMessagePanel(GameMidlet.strings[3],
                        formatScores(highscoreNames, highscoreScores), highscoreItems, true);

            } else if (selected == GameMidlet.strings[31]) {

                returnItems = highscoreItems;

                // An earlier server answer is shown again from highscoreText instead of asking
                // again.
                if (hasUploadResult) {
                    openMessagePanel(GameMidlet.strings[31],
                            highscoreText, highscoreItems, true);
                } else {
                    // The loading screen stays up while the request thread runs; that thread ends
                    // by opening a message that returns to highscoreItems.
                    state = STATE_LOADING_HIGHSCORE;
                    buildUploadRequest(REQUEST_HIGHSCORES, gameCode, portalCode, "", "");
                }

            } else if (selected == GameMidlet.strings[32]) {

                returnItems = highscoreItems;

                // false means the stored last score has not been sent yet; once sent, message 34
                // shows instead.
                if (!canRetryUpload) {
                    state = STATE_LOADING_HIGHSCORE;
                    buildUploadRequest(REQUEST_UPLOAD_SCORE, gameCode, portalCode, lastPlayerName, String.valueOf(lastScore));
                } else {
                    openMessagePanel(GameMidlet.strings[31],
                            GameMidlet.strings[34], highscoreItems, true);
                }
            }
        } else if (currentItems == startMenuItems) {

            if (selected == GameMidlet.strings[8]) {

                // Ending from the in-game menu goes through STATE_GAME_ENDED on the next tick.
                stopSound();
                state = STATE_GAME_ENDED;

            } else if (selected == GameMidlet.strings[2]) {

                openMessagePanel(GameMidlet.strings[2],
                        GameMidlet.formatString(16, GameCanvas.keyNames), startMenuItems, true);
            }
        }
    }

    /**
     * One-entry submenu showing the soundOn value at the moment it opens.
     */
    private final void buildToggleMenu() {
        optionsItems = new String[1];
        optionsItems[0] = soundOn ? GameMidlet.strings[21] : GameMidlet.strings[22];
    }

    /**
     * Resetting the stack with -2 makes setMenu choose state 11; clearing keys stops the press
     * that opened the menu from acting on it.
     */
    public final void buildStartMenu() {
        startMenuItems = new String[3];
        startMenuItems[0] = GameMidlet.strings[8];
        startMenuItems[1] = GameMidlet.strings[2];
        startMenuItems[2] = soundOn ? GameMidlet.strings[21] : GameMidlet.strings[22];
        setMenu(startMenuItems, -2);
        clearKeys();
    }

    /**
     * The next tick runs the new game in state 0.
     */
    private final void startGame(int mode) {
        showingMenu = false;
        game = new GameScreen2(this, mode);
        state = 0;
        if (useLegacySound) {

            stopSound();
        }
    }

    /**
     * side is a mask of TIPS_LEFT and TIPS_RIGHT; both hints sit on the bottom edge.
     */
    private final void drawButtons(Graphics g, int side) {
        if ((side & TIPS_RIGHT) != 0) {
            tipImages[1].drawClipped(g, 176 - tipImages[0].width, 208 - tipImages[0].height);
        }
        if ((side & TIPS_LEFT) != 0) {
            tipImages[0].drawClipped(g, 0, 208 - tipImages[0].height);
        }
    }

    /**
     * Paints the loading screen at once, because the slow game construction that follows runs in
     * the same tick before the loop paints again.
     */
    private final void showLoading() {
        state = STATE_LOADING;
        repaint();
        serviceRepaints();
    }

    /**
     * The circle starts 6 pixels wider than 1.25 times the image's larger side, so after the first
     * shrink it still covers the image; an 80×40 image gives max(100, 50) + 6 = 106.
     */
    private final void startMsSplash() {
        splashImage = new SpriteFrame("ms.png");
        phase = PHASE_MS_CLOSE;
        circleSize = Math.max(splashImage.width + ((splashImage.width >> 2)), splashImage.height + ((splashImage.height >> 2))) + 6;
        state = STATE_MS_SPLASH;
    }

    /**
     * Phase 0 shrinks the covering circle by 6 a frame (106 takes 18 frames), phases 1 to 34 hold
     * the image, phase 35 grows the circle back and 36 starts the title splash; a key skips the
     * current stage.
     */
    private final void updateMsSplash() {

        if (phase == PHASE_MS_CLOSE) {

            circleSize -= 6;
            if (consumeAnyKey() || circleSize <= 0) {
                circleSize = 0;
                phase = 1;
                // Clearing here stops the skip press from also skipping the hold.
                clearKeys();
            }

        } else if (phase < PHASE_MS_OPEN) {

            phase++;
            if (consumeAnyKey()) {
                phase = PHASE_MS_OPEN;
            }

        } else if (phase == PHASE_MS_OPEN) {

            circleSize += 6;
            if (consumeAnyKey() || circleSize > Math.max(splashImage.width + ((splashImage.width >> 2)), splashImage.height + ((splashImage.height >> 2)))) {
                phase = PHASE_MS_END;
            }

        } else if (phase == PHASE_MS_END) {
            startSplash();
        }
    }

    /**
     * The circle is filled in the white still set for the background, so it hides the part of the
     * image inside it.
     */
    private final void drawMsSplash(Graphics g) {

        int px = (176 - splashImage.width) >> 1;
        int py = (208 - splashImage.height) >> 1;
        int cx = px + (splashImage.width >> 1);
        int cy = py + (splashImage.height >> 1);

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 208);

        splashImage.draw(g, px, py);

        if (phase == 0 || phase >= PHASE_MS_OPEN) {
            g.fillArc(cx - (circleSize >> 1), cy - (circleSize >> 1), circleSize, circleSize, 0, 360);
        }
    }

    /**
     * Also starts sound 0 looping, which carries on into the menus.
     */
    private final void startSplash() {
        splashImage = new SpriteFrame("splash.png");
        phase = PHASE_MS_CLOSE;
        circleSize = Math.max(splashImage.width + ((splashImage.width >> 2)), splashImage.height + ((splashImage.height >> 2))) + 8;
        playSound(0, true);
        state = STATE_SPLASH;
    }

    /**
     * Phase 0 shrinks the circle by 12 a frame, then sets up the logos; phase 1 waits for a key;
     * phase 2 grows the circle back; phase 3 opens the title menu. The logos move in every phase
     * after 0.
     */
    private final void updateSplash() {

        if (phase == 0) {

            circleSize -= 12;
            if (circleSize <= 0) {
                circleSize = 0;
                phase = 1;

                initLogos();
                clearKeys();
            }

        } else if (phase == 1) {

            if (consumeAnyKey()) {
                phase = 2;
            }

        } else if (phase == 2) {

            circleSize += 12;
            if (circleSize > Math.max(splashImage.width + ((splashImage.width >> 2)), splashImage.height + ((splashImage.height >> 2)))) {
                phase = 3;
            }

        } else if (phase == 3) {
            clearKeys();
            // Dropping the image frees it; setMenu has already moved state away from STATE_SPLASH.
            setMenu((unlockedLevels > 0) ? mainMenuItems : titleMenuItems, -2);
            splashImage = null;
        }

        if (phase > 0) {
            moveLogos();
        }
    }

    /**
     * While waiting for a key the prompt blinks, on for two frames and off for two, in place of
     * the circle. Phase 0 uses a white circle, later phases the loading screen's colour.
     */
    private final void drawSplash(Graphics g) {

        int px = (176 - splashImage.width) >> 1;
        int py = (208 - splashImage.height) >> 1;
        int cx = px + (splashImage.width >> 1);
        int cy = py + (splashImage.height >> 1);

        splashImage.draw(g, px, py);

        if (phase != 0 && phase < 2) {

            if ((frameCounter & 2) != 0) {
                drawText(g, GameMidlet.strings[43], 88, 192, Graphics.TOP | Graphics.HCENTER);
            }

        } else {

            g.setColor((phase == 0) ? 0xFFFFFF : 0xA2C7B6);
            g.fillArc(cx - (circleSize >> 1), cy - (circleSize >> 1), circleSize, circleSize, 0, 360);
        }

        if (phase > 0) {
            drawLogos(g);
        }
    }

    private TextField nameField;
    private Command okCommand;

    /**
     * Replaces the canvas with a form holding a 15-character field; STATE_MODAL has no tick or
     * paint case, so the loop idles until commandAction brings the canvas back.
     */
    private final void showNameInput(String title, String defaultName) {
        state = STATE_MODAL;
        pendingSound = -1;

        Form form = new Form(title);
        nameField = new TextField(null, defaultName, 15, TextField.ANY);
        form.append(nameField);

        okCommand = new Command(GameMidlet.strings[44], Command.OK, 1);
        form.addCommand(okCommand);
        form.setCommandListener(this);

        display.setCurrent(form);
    }

    /**
     * On OK it stores the trimmed name, drops the form objects, moves to state 50, which files the
     * score on the next tick, and shows the canvas again. Clearing pendingPause stops the next
     * loop pass from switching to the pause screen.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {

            playerName = nameField.getString().trim();

            okCommand = null;
            nameField = null;

            state = 50;
            display.setCurrent(this);

            pendingPause = false;
        }
    }

    /**
     * Draws a black copy one pixel down and right, then the white text on top, as a drop shadow.
     */
    public static final void drawText(Graphics g, String text, int x, int y, int anchor) {

        g.setFont(GameCanvas.smallFont);

        g.setColor(0x000000);
        g.drawString(text, x + 1, y + 1, anchor);

        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);
    }

    private static final int MAX_HIGHSCORES = 10;

    private static int[] highscoreScores;
    private static String[] highscoreNames;
    private static String playerName = GameMidlet.strings[36];
    private static String lastPlayerName = "";
    private static int lastScore;

    /**
     * True only when the property ms-highscoreUpload is exactly 1 after trimming.
     */
    private boolean uploadEnabled;

    /**
     * Set once a server answer has been parsed; later list requests reuse highscoreText.
     */
    private boolean hasUploadResult;

    /**
     * false while a new best score is waiting to be uploaded; saved with the progress.
     */
    public static boolean canRetryUpload = true;

    private String highscoreUrl;
    private String gameCode;
    private String portalCode;

    private String highscoreText;

    /**
     * First int of a request.
     */
    private static final int REQUEST_HIGHSCORES = 2;

    private static final int REQUEST_UPLOAD_SCORE = 1;

    // Key shared with the highscore server for masking the request payload.
    private static final String XOR_KEY = "XOR_KEY_PLACEHOLDER";

    /**
     * Built by buildUploadRequest and read by sendHighscoreUpload on the second thread.
     */
    private ByteArrayOutputStream requestBuffer;
    private DataOutputStream requestWriter;

    /**
     * Byte offset where the masked part begins, just after the action int and the two codes.
     */
    private int payloadStart;
    private int requestAction;

    /**
     * A score counts only if it beats the tenth, lowest entry; equal scores do not.
     */
    private final boolean isHighscore(int score) {
        if (score > highscoreScores[9]) {
            return true;
        }
        return false;
    }

    /**
     * Shifts the entries below the slot down one place, dropping the last, then writes the new
     * one. With the default 1000 to 100 table, 650 lands in slot 4; entries 4 to 8 move to 5 to 9
     * and 100 drops out.
     */
    private final void insertHighscore(int score, String name) {
        int idx = findHighscoreSlot(score);

        for (int i = MAX_HIGHSCORES - 1; i > idx; i--) {
            highscoreScores[i] = highscoreScores[i - 1];
            highscoreNames[i] = highscoreNames[i - 1];
        }

        highscoreScores[idx] = score;
        highscoreNames[idx] = name;
    }

    /**
     * Scans upward from the bottom for the slot whose entry the score beats while not beating the
     * one above, so equal scores go below existing ones. 0 is returned when no slot matches, which
     * covers a score above the top entry.
     */
    private final int findHighscoreSlot(int score) {
        for (int i = MAX_HIGHSCORES - 1; i > 0; i--) {
            if (score > highscoreScores[i] && score <= highscoreScores[i - 1]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * One "rank. name - score" line per entry; trim removes the final newline.
     */
    private final String formatScores(String[] names, int[] scores) {
        String result = "";
        for (int i = 0; i < scores.length; i++) {
            result = result + (i + 1) + ". " + names[i] + " - " + scores[i] + "\n";
        }
        return result.trim();
    }

    /**
     * Seeds scores 1000 down to 100 with three rotating default names, which loadProgress can
     * later overwrite, then reads the upload settings from the application properties.
     */
    private final void initHighscores() {
        highscoreScores = new int[MAX_HIGHSCORES];
        highscoreNames = new String[MAX_HIGHSCORES];

        for (int i = 0; i < MAX_HIGHSCORES; i++) {
            highscoreScores[i] = (MAX_HIGHSCORES - i) * 100;
            highscoreNames[i] = GameMidlet.strings[37 + (i % 3)];
        }

        String s;

        s = midlet.getAppProperty("ms-highscoreUpload");
        if (s != null) {
            uploadEnabled = s.trim().equals("1");
        }

        if (uploadEnabled) {

            s = midlet.getAppProperty("ProvisionX-Highscore-Url");
            if (s != null) {
                highscoreUrl = s.trim();
            }

            s = midlet.getAppProperty("ProvisionX-Highscore-gameCode");
            if (s != null) {
                gameCode = s.trim();
            }

            s = midlet.getAppProperty("ProvisionX-Highscore-portalCode");
            if (s != null) {
                portalCode = s.trim();
            }

            // The highscore submenu exists only when upload is on, and handleMenuSelect checks
            // uploadEnabled before using it.
            highscoreItems = new String[]{GameMidlet.strings[30], GameMidlet.strings[31], GameMidlet.strings[32]};
        }
    }

    /**
     * Writes the action, portal code and game code, then a payload of two name/value pairs, all
     * strings in DataOutputStream's length-prefixed UTF form. On failure it shows message 35, and
     * for an upload it also sets canRetryUpload to false.
     */
    private final void buildUploadRequest(int action, String gameCode, String portalCode, String playerName, String score) {
        try {

            requestBuffer = new ByteArrayOutputStream();
            requestWriter = new DataOutputStream(requestBuffer);

            requestWriter.writeInt(action);
            requestWriter.writeUTF(portalCode);
            requestWriter.writeUTF(gameCode);

            // With 3- and 4-character ASCII codes this is 4 + (2 + 3) + (2 + 4) = 15.
            payloadStart = requestBuffer.size();

            requestWriter.writeUTF("playerName");
            requestWriter.writeUTF(playerName);
            requestWriter.writeUTF("score");
            requestWriter.writeUTF(score);

            requestAction = action;

            // A second run() call on a running screen performs the upload.
            new Thread(this).start();
        } catch (Exception e) {
            openMessagePanel(GameMidlet.strings[31], GameMidlet.strings[35], highscoreItems, true);

            if (action == REQUEST_UPLOAD_SCORE) {
                canRetryUpload = false;
            }
        }
    }

    /**
     * Runs on the second thread. It masks the payload, POSTs it to highscoreUrl and parses the
     * reply: a skipped long, a status int, and for status 1 a rank, a skipped string, a count and
     * that many name/score string pairs. Any other outcome shows message 35 over highscoreItems.
     */
    private final void sendHighscoreUpload() {
        HttpConnection conn = null;
        OutputStream os = null;
        boolean answered = false;

        try {
            byte[] data = requestBuffer.toByteArray();

            // Only the part after the header is masked.
            if (XOR_KEY.length() > 0) {
                byte[] key = XOR_KEY.getBytes();
                for (int i = payloadStart; i < data.length; i++) {
                    // The key byte is picked by the absolute index i, so the first masked byte
                    // uses key[payloadStart % key.length].
                    byte keyByte = key[i % key.length];
                    data[i] ^= keyByte;
                }
            }

            requestBuffer.close();
            requestWriter.close();

            conn = (HttpConnection) Connector.open(highscoreUrl);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            conn.setRequestProperty("Connection", "close");

            os = conn.openOutputStream();
            os.write(data);
            os.flush();
            os.close();

            // The reply status is read after the input stream is opened.
            DataInputStream is = conn.openDataInputStream();

            if (conn.getResponseCode() == HttpConnection.HTTP_OK) {

                ByteArrayOutputStream rawBuffer = new ByteArrayOutputStream();
                int b = 0;

                // The whole body is read into memory before any parsing.
                while ((b = is.read()) != -1) {
                    rawBuffer.write(b);
                }

                byte[] rawData = rawBuffer.toByteArray();
                rawBuffer.close();
                is.close();

                ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
                DataInputStream dis = new DataInputStream(bais);

                dis.readLong();

                int responseCode = dis.readInt();

                if (responseCode == 1) {

                    int rank = dis.readInt();

                    dis.readUTF();

                    int count = dis.readInt();
                    // At most ten entries are read; any further ones in the reply are ignored.
                    if (count > MAX_HIGHSCORES) {
                        count = MAX_HIGHSCORES;
                    }

                    if (rank != -1) {
                        // With a rank, the text starts with strings[40], the rank and a blank
                        // line.
                        highscoreText = GameMidlet.strings[40] + rank + "\n\n";
                    } else {
                        highscoreText = "";
                    }

                    for (int i = 0; i < count; i++) {
                        String name = dis.readUTF();
                        String score = dis.readUTF();
                        highscoreText = highscoreText + (i + 1) + ". " + name + " " + score + "\n";
                    }

                    hasUploadResult = true;
                    answered = true;
                    // After an upload succeeds, the upload entry shows message 34 until a new best
                    // score is stored.
                    if (requestAction == REQUEST_UPLOAD_SCORE) {
                        canRetryUpload = true;
                    }
                    openMessagePanel(GameMidlet.strings[31], highscoreText, highscoreItems, true);
                }
            }

            if (conn != null) {
                conn.close();
            }

            // Covers replies other than HTTP 200 and status codes other than 1.
            if (!answered) {
                openMessagePanel(GameMidlet.strings[31], GameMidlet.strings[35], highscoreItems, true);
            }
        } catch (Exception e) {

            openMessagePanel(GameMidlet.strings[31], GameMidlet.strings[35], highscoreItems, true);
        }
    }

    /**
     * Name of the pack whose table is loaded; "" means none.
     */
    private static String currentResource = "";

    private static String[] resourceNames;
    private static int[] resourceOffsets;
    private static short[] resourceSizes;
    /**
     * Current read offset of resourceStream, so findResource can skip forward instead of
     * reopening.
     */
    private static int resourcePosition;
    private static byte[] resourceBytes;
    /**
     * Raw bytes are cached per pack: one slot for the main pack and one for whichever other pack
     * was loaded last.
     */
    private static byte[] mainResourceBytes;
    private static byte[] otherResourceBytes;

    private static DataInputStream resourceStream;

    // Pack layout: header size, entry count, then per entry name, offset and size.
    public static final void loadResource(String name) {
        // Does nothing if the pack is already current. Otherwise it loads the bytes once into
        // their cache, parses the table and makes each offset absolute by adding the header size.
        // Read errors are swallowed and can leave the table unset.
        try {
            if (currentResource.equals(name)) {
                return;
            }

            clearResources(true);
            currentResource = name;

            // Names are compared with == against the literal, so the main pack must be passed as
            // that same literal to use its cache slot.
            resourceBytes = (name == "/res_0.bin") ? mainResourceBytes : otherResourceBytes;
            if (resourceBytes == null) {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                InputStream is = midlet.getClass().getResourceAsStream(currentResource);
                int b = 0;

                while ((b = is.read()) != -1) {
                    byteOut.write(b);
                }
                is.close();

                if (name == "/res_0.bin") {
                    mainResourceBytes = byteOut.toByteArray();
                    byteOut.close();
                    resourceBytes = mainResourceBytes;
                } else {
                    otherResourceBytes = byteOut.toByteArray();
                    byteOut.close();
                    resourceBytes = otherResourceBytes;
                }
            }

            resourceStream = new DataInputStream(new ByteArrayInputStream(resourceBytes));
            short baseOffset = resourceStream.readShort();
            resourceNames = new String[resourceStream.readShort()];
            resourceOffsets = new int[resourceNames.length];
            resourceSizes = new short[resourceNames.length];

            for (int i = 0; i < resourceNames.length; i++) {
                resourceNames[i] = resourceStream.readUTF();
                resourceOffsets[i] = resourceStream.readInt() + baseOffset;
                resourceSizes[i] = resourceStream.readShort();
            }

            // The stream is not repositioned, so this relies on the table ending exactly at
            // baseOffset.
            resourcePosition = baseOffset;
        } catch (Exception e) {
        }
    }

    /**
     * Searches by name. A later offset reuses the open stream by skipping; an earlier one, or a
     * closed stream, reopens over the cached bytes. From position 500, an entry at 800 of size 100
     * skips 300, reads 100 and leaves the position at 900. Returns null when the name is missing
     * or reading fails.
     */
    public static final byte[] findResource(String name) {
        try {
            for (int i = 0; i < resourceNames.length; i++) {
                if (name.equals(resourceNames[i])) {
                    if (resourceStream == null || resourcePosition > resourceOffsets[i]) {
                        clearResources(false);
                        resourceStream = new DataInputStream(new ByteArrayInputStream(resourceBytes));
                        resourceStream.skipBytes(resourceOffsets[i]);
                    } else {
                        if (resourcePosition <= resourceOffsets[i]) {
                            resourceStream.skip(resourceOffsets[i] - resourcePosition);
                        }
                    }

                    byte[] buf = new byte[resourceSizes[i]];
                    resourceStream.readFully(buf);
                    resourcePosition = resourceOffsets[i] + resourceSizes[i];
                    return buf;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Does nothing while no stream is open. Otherwise it closes the stream, and a full clear also
     * forgets the table so the next loadResource parses again; the cached bytes stay.
     */
    public static final void clearResources(boolean fullClear) {
        if (resourceStream != null) {
            if (fullClear) {
                currentResource = "";
                resourceNames = null;
                resourceOffsets = null;
                resourceSizes = null;
            }
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception e) {
            }
            System.gc();
        }
    }

    /**
     * Opens or creates the store and reads record 1 in the order saveRecord writes it. Returns
     * false when there is no record or a read fails; fields read before a failure keep their new
     * values.
     */
    public final boolean loadProgress(String recordName) {
        boolean success = false;
        try {
            RecordStore rs = RecordStore.openRecordStore(recordName, true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                soundOn = dis.readBoolean();
                enabled = dis.readBoolean();
                unlockedLevels = dis.readInt();
                canRetryUpload = dis.readBoolean();
                lastScore = dis.readInt();
                lastPlayerName = dis.readUTF();
                playerName = dis.readUTF();

                // Both this loop and saveRecord's run i from 9 down to 0, so the table round-trips
                // in order.
                for (int i = MAX_HIGHSCORES; i-- != 0;) {
                    highscoreNames[i] = dis.readUTF();
                    highscoreScores[i] = dis.readInt();
                }
                dis.close();
                bais.close();
                success = true;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return success;
    }

    public static final boolean saveRecord(String recordName) {
        // The store is deleted first, so record 1 is normally recreated with addRecord; setRecord
        // runs only if the store survived with records in it.
        deleteRecord(recordName);
        try {
            RecordStore rs = RecordStore.openRecordStore(recordName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeBoolean(soundOn);
            dos.writeBoolean(enabled);
            dos.writeInt(unlockedLevels);
            dos.writeBoolean(canRetryUpload);
            dos.writeInt(lastScore);
            dos.writeUTF(lastPlayerName);
            dos.writeUTF(playerName);

            for (int i = MAX_HIGHSCORES; i-- != 0;) {
                dos.writeUTF(highscoreNames[i]);
                dos.writeInt(highscoreScores[i]);
            }

            byte[] data = baos.toByteArray();
            dos.close();
            baos.close();

            if (rs.getNumRecords() <= 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }

            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static final void deleteRecord(String recordName) {
        try {
            // Errors, such as the store not existing, are ignored.
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception e) {
        }
    }

    // CJK and full-width ranges, which may break between any two characters.
    private static final boolean isWideChar(int code) {
        // 11904 to 44031 spans the CJK radicals up to just before the Hangul syllables, 63744 to
        // 64255 the compatibility ideographs and 65280 to 65503 the full-width forms.
        if (code >= 11904 && code < 44032
                || code >= 63744 && code < 64256
                || code >= 65280 && code < 65504) {
            return true;
        }
        return false;
    }

    /**
     * Greedy wrapping: each line extends j break by break through nextBreak, stops at a newline
     * and keeps the longest candidate whose trimmed width fits. Example: "ab cd" where only "ab"
     * fits gives candidates "ab", then "ab cd", which is too wide, so the first line is "ab" and
     * the next starts at "cd". Empty text returns one empty line.
     */
    public static final String[] wrapText(String text, int width, Font font) {
        Vector vector = new Vector();
        int i = 0, j, k, wordStart;
        String prev = null, current = null;
        int textLen = text.length();

        if (textLen == 0) {
            return new String[]{""};
        }

        do {
            j = i;
            // k is the next newline at or after the line start, or -1.
            k = text.indexOf('\n', j);

            do {
                wordStart = j;
                j = nextBreak(text, j);
                // A newline before the next break ends the candidate there.
                if (k > -1 && k < j) {
                    j = k;
                }
                prev = current;
                current = text.substring(i, j).trim();

                if (font.stringWidth(current) > width) {

                    if (wordStart == i) {
                        // A single word is too wide: cut it at the widest prefix that fits.
                        for (int endIdx = current.length() - 1; endIdx > 0; endIdx--) {
                            String part = current.substring(0, endIdx);
                            if (font.stringWidth(part) <= width) {
                                j = wordStart + endIdx;
                                current = part;
                                break;
                            }
                        }
                    } else {
                        // Falls back to the last candidate that fit; the next line starts at this
                        // word.
                        j = wordStart;
                        current = prev;
                    }
                    break;
                } else {
                    // The newline was reached with everything fitting, so the line ends and the
                    // newline is skipped.
                    if (j == k) {
                        j++;
                        break;
                    }
                }
            } while (j < textLen);

            vector.addElement(current);
            i = j;
        } while (i < textLen);

        String[] result = new String[vector.size()];
        vector.copyInto(result);
        return result;
    }

    private static final int nextBreak(String text, int index) {
        // Returns the end of the next break candidate after index: just past a wide character at
        // index, otherwise just past the next space or the text end, cut short at the first wide
        // character before that.
        char ch = text.charAt(index);

        if (isWideChar(ch)) {
            return index + 1;
        }

        int i = 0;
        boolean foundWide = false;

        do {
            i = text.indexOf(' ', index);
            if (i != 0) {
                break;
            }
            index++;
        } while (true);
        int k = i == -1 ? text.length() : i + 1;

        for (i = index + 1; i < k; i++) {
            ch = text.charAt(i);
            if (isWideChar(ch)) {
                foundWide = true;
                break;
            }
        }
        if (!foundWide) {
            i = k;
        }
        return i;
    }

    public static final int randomInt(int limit) {
        // Gives 0 to limit − 1 for a positive limit, since abs folds negative remainders; a zero
        // limit makes % throw.
        return Math.abs(random.nextInt() % limit);
    }

    public static final boolean consumeKeys(int mask) {
        // Any matching bit clears every pressed bit, not just those in mask, so one press
        // satisfies only one consume; a miss clears nothing.
        if ((keysPressed & mask) != 0) {
            keysPressed = 0;
            return true;
        }
        return false;
    }

    public static final boolean consumeAnyKey() {
        if (keysPressed != 0) {
            keysPressed = 0;
            return true;
        }
        return false;
    }

    public static final void clearKeys() {
        // Also forgets held keys, so a key still down counts as released until it is pressed
        // again.
        keysPressed = 0;
        keysHeld = 0;
    }

    public final void keyPressed(int k) {
        // keyToAction turns the device key code into the action bits tested elsewhere.
        int key = keyToAction(k);
        keysHeld |= key;
        keysPressed |= key;
    }

    public final void keyReleased(int k) {
        keysHeld &= ~keyToAction(k);
    }

    public final void tick() {
        // One frame of logic chosen by state. Handlers may switch state, and the loop paints right
        // after, so the new state's screen shows in the same pass. frameCounter advances at the
        // end unless a case returns early.
        if (paused) {
            paused = !isReady();
        }

        switch (state) {
            case 0:

                game.update(keysHeld);
                break;

            case 10:

                // The backdrop slides by one pixel per frame until it is in place.
                if (panelY > 0) {
                    panelY--;
                }

                updateMenu();
                moveLogos();
                break;

            case 11:

                updateMenu();
                break;

            case 15:

                if (panelY > 0) {
                    panelY--;
                }

                updateMessage();
                moveLogos();
                break;

            case 16:

                updateMessage();
                break;

            case STATE_STARTING:

                // First frame loads the pack and the startup image, second loads everything else
                // and stores the time, later frames wait 750 ms or a held key. Splitting the work
                // lets the startup image be painted before the slow loading.
                if (splashImage == null) {

                    loadResource("/res_0.bin");
                    splashImage = new SpriteFrame("cn.png");

                    phase = -1;

                } else if (phase == -1) {

                    // Truncated to int; the subtraction below still gives the right small
                    // difference across wraparound.
                    phase = (int) System.currentTimeMillis();

                    initHighscores();
                    loadSounds();
                    loadAssets();
                    // Runs after initHighscores, whose arrays it fills, so a saved table replaces
                    // the defaults.
                    loadProgress("TJ2");

                } else if ((int) System.currentTimeMillis() - phase > 750 || keysHeld != 0) {

                    startMsSplash();
                }
                break;

            case STATE_MS_SPLASH:

                updateMsSplash();
                break;

            case STATE_SPLASH:

                updateSplash();
                break;

            case STATE_IN_GAME_PAUSE:

                // Any key resumes the saved state and restarts a remembered sound.
                if (consumeAnyKey()) {
                    state = savedState;
                    if (pendingSound != -1) {
                        playSound(pendingSound, true);
                    }
                }
                break;

            case STATE_GAME_ENDED:

                game = null;
                System.gc();

                initLogos();

                // Play modes 2 and 3 go straight back to the menu without checking the score.
                if (GameScreen2.playMode == 2 || GameScreen2.playMode == 3) {

                    setMenu((unlockedLevels > 0) ? mainMenuItems : titleMenuItems, -2);
                    playSound(0, true);

                } else if (isHighscore(GameScreen2.score)) {

                    // A qualifying score asks for a name; the form's OK then leads to state 50.
                    showNameInput(GameMidlet.strings[33], playerName);
                } else {

                    setMenu((unlockedLevels > 0) ? mainMenuItems : titleMenuItems, -2);
                    playSound(0, true);
                }
                break;

            case 50:

                // Files the entered name. Two names, compared in lower case, act as codes: one
                // unlocks all 15 levels, the other opens the trails screen without saving. Any
                // other name is inserted, and a score at least as high as lastScore becomes the
                // pending upload. panelY 208 makes the backdrop scroll in from the bottom.
                panelY = 208;
                selectedIndex = 0;
                stackDepth = 0;

                if (playerName.toLowerCase().equals("unlock")) {

                    unlockedLevels = 15;

                } else if (playerName.toLowerCase().equals("egg")) {

                    initTrails();
                    return;
                } else {

                    insertHighscore(GameScreen2.score, playerName);

                    if (GameScreen2.score >= lastScore) {
                        canRetryUpload = false;
                        lastScore = GameScreen2.score;
                        lastPlayerName = playerName;
                    }
                }

                openMessagePanel(GameMidlet.strings[3],
                        formatScores(highscoreNames, highscoreScores),
                        (unlockedLevels > 0) ? mainMenuItems : titleMenuItems, false);

                // Progress and table are saved after every filed name, before the message shows.
                saveRecord("TJ2");
                playSound(0, true);
                break;

            case STATE_TRAILS:

                updateTrails();
                break;
        }

        frameCounter++;
    }

    /**
     * Draws the current state's screen inside the full 176×208 clip. States 11 and 16 paint the
     * game first and reset the clip before drawing the overlay.
     */
    public final void paint(Graphics g) {

        g.setClip(0, 0, 176, 208);

        switch (state) {
            case 0:

                game.paint(g);

                // While the game's own state is not 30, an arrow bobs one pixel in the
                // bottom-right corner, switching every 8 frames.
                if (GameScreen2.state != 30) {
                    arrowImages[1].drawClipped(g, 176 - arrowImages[0].width, 208 - arrowImages[0].height - ((frameCounter >> 3) & 1));
                }
                break;

            case 10:

                GameScreen2.drawBackdrop(g, panelY);
                drawMenu(g);
                g.setClip(0, 0, 176, 208);
                drawLogos(g);
                break;

            case 11:

                game.paint(g);
                g.setClip(0, 0, 176, 208);
                drawMenu(g);
                break;

            case 15:

                GameScreen2.drawBackdrop(g, panelY);
                drawMessage(g);
                break;

            case 16:

                game.paint(g);
                g.setClip(0, 0, 176, 208);
                drawMessage(g);
                break;

            case STATE_STARTING:

                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 176, 208);
                if (splashImage != null) {
                    splashImage.drawClipped(g, (176 - splashImage.width) >> 1, (208 - splashImage.height) >> 1);
                }
                break;

            case STATE_MS_SPLASH:

                drawMsSplash(g);
                break;

            case STATE_SPLASH:

                drawSplash(g);
                break;

            // These states share one text screen; only STATE_LOADING_HIGHSCORE uses strings[42].
            case STATE_LOADING:
            case STATE_LOADING_HIGHSCORE:
            case STATE_GAME_ENDED:
            case 50:

                g.setColor(0xA2C7B6);
                g.fillRect(0, 0, 176, 208);
                drawText(g, state == STATE_LOADING_HIGHSCORE
                        ? GameMidlet.strings[42]
                        : GameMidlet.strings[41],
                        88, 98, Graphics.TOP | Graphics.HCENTER);
                break;

            case STATE_IN_GAME_PAUSE:

                g.setColor(0xA2C7B6);
                g.fillRect(0, 0, 176, 208);
                drawText(g, GameMidlet.strings[43], 88, 98, Graphics.TOP | Graphics.HCENTER);
                break;

            case STATE_TRAILS:

                drawTrails(g);
                break;
        }
    }

    public final void run() {
        // The first call runs the frame loop; a call made while running is true sends the prepared
        // highscore request and returns. Exceptions inside a pass are swallowed so the loop keeps
        // going, and after stop it stops sound and destroys the MIDlet.
        if (running) {

            sendHighscoreUpload();
            return;
        }

        long startTime;
        running = true;

        while (running) {

            startTime = System.currentTimeMillis();

            try {
                if (pendingPause) {
                    pendingPause = false;
                    stopSound();
                    clearKeys();
                    savedState = state;
                    state = STATE_IN_GAME_PAUSE;
                }

                if (!suspended) {

                    tick();
                    repaint();
                    serviceRepaints();
                }

                // A 45 ms frame sleeps 15 ms; a frame over 60 ms does not sleep.
                startTime = System.currentTimeMillis() - startTime;

                if (startTime < 60L) {
                    Thread.sleep(60L - startTime);
                }

            } catch (Exception e) {
            }
        }

        stopSound();
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public final void stop() {
        // The loop leaves after finishing its current pass.
        running = false;
    }

    /**
     * Thirty trail points in 8-bit fixed point, oldest at index 0 and newest at the end.
     */
    private int trailX[];
    private int trailY[];

    private int smoothX;
    private int smoothY;

    /**
     * Cursor in pixels; velocities in pixels per frame, limited to ±10.
     */
    private int cursorX;
    private int cursorY;

    private int velX;
    private int velY;
    private static final int TRAIL_LENGTH = 30;

    private static final int STATE_TRAILS = 60;

    /**
     * Starts the trails screen with the cursor centred, all trail points at 0 and keys cleared.
     */
    private final void initTrails() {
        trailX = new int[TRAIL_LENGTH];
        trailY = new int[TRAIL_LENGTH];

        smoothY = 0;
        smoothX = 0;
        cursorX = 88;
        cursorY = (208 >> 1);
        velX = 0;
        velY = 0;

        clearKeys();
        state = STATE_TRAILS;
    }

    /**
     * Point i is drawn as a circle of diameter i, so older points are smaller, with 8 × i added to
     * the blue channel; a red cross then marks the cursor.
     */
    private final void drawTrails(Graphics g) {

        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);

        for (int i = TRAIL_LENGTH; i-- != 0;) {
            g.setColor(0xFFFF00 + (i << 3));
            g.fillArc(trailX[i] >> 8, trailY[i] >> 8, i, i, 0, 360);
        }

        g.setColor(0xFF0000);

        // 12×2 and 2×12 bars centred on the cursor form the cross.
        g.fillRect(cursorX - (12 >> 1), cursorY - (2 >> 1), 12, 2);

        g.fillRect(cursorX - (2 >> 1), cursorY - (12 >> 1), 2, 12);
    }

    /**
     * Either soft key returns to the title menus. Otherwise a held direction adds 2 to that axis
     * up to 10, a released axis halves toward zero, the cursor is clamped to the screen (stopping
     * that axis), and the trail shifts toward index 0 with the newest eased point at the end.
     */
    private final void updateTrails() {

        if (consumeKeys(KEY_SOFT1) || consumeKeys(KEY_SOFT2)) {

            setMenu((unlockedLevels > 0) ? mainMenuItems : titleMenuItems, -2);
        } else {
            if ((keysHeld & KEY_UP) != 0) {
                velY -= 2;
                if (velY < -10) {
                    velY = -10;
                }
            } else if ((keysHeld & KEY_DOWN) != 0) {
                velY += 2;
                if (velY > 10) {
                    velY = 10;
                }
            } else {
                // -1 >> 1 stays -1, so it is zeroed first or the cursor would creep forever; 10
                // then decays 5, 2, 1, 0.
                if (velY == -1) {
                    velY = 0;
                }
                velY >>= 1;
            }

            if ((keysHeld & KEY_LEFT) != 0) {
                velX -= 2;
                if (velX < -10) {
                    velX = -10;
                }
            } else if ((keysHeld & KEY_RIGHT) != 0) {
                velX += 2;
                if (velX > 10) {
                    velX = 10;
                }
            } else {
                if (velX == -1) {
                    velX = 0;
                }
                velX >>= 1;
            }

            cursorX += velX;
            cursorY += velY;

            if (cursorX < 0) {
                cursorX = 0;
                velX = 0;
            } else if (cursorX > 176) {
                cursorX = 176;
                velX = 0;
            }
            if (cursorY < 0) {
                cursorY = 0;
                velY = 0;
            } else if (cursorY > 208) {
                cursorY = 208;
                velY = 0;
            }

            System.arraycopy(trailX, 1, trailX, 0, TRAIL_LENGTH - 1);
            System.arraycopy(trailY, 1, trailY, 0, TRAIL_LENGTH - 1);

            // Trail head follows the cursor with easing in 8-bit fixed point.
            smoothX += ((cursorX - (15)) << 8) - smoothX >> 3;
            smoothY += ((cursorY - (15)) << 8) - smoothY >> 3;

            // The 15-pixel offset above roughly centres the 29-pixel head circle on the cursor,
            // since fillArc takes a top-left corner.
            trailX[TRAIL_LENGTH - 1] = smoothX;
            trailY[TRAIL_LENGTH - 1] = smoothY;
        }
    }

}
