package app.gfx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's MIDlet. Besides game flow it owns two record stores: "shlang" holds the settings and
 * "shsav" holds the saved game. Its hotspot handler maps each hotspot id and event type to a
 * command, a flag or counter change, sprite changes or a screen transition. It holds the shared
 * game state in static tables. vibrate, loadMidi and the players reach the display and resources
 * through instance, so instance has to be set before any of them runs.
 */
public class GameMidlet extends MIDlet implements Runnable
{
    /**
     * Turned on only when both ms-demoMode and ms-demoUrl are present and the mode parses as 1 or
     * 2. demoState combines it with demoUrl, which the constructor clears for mode 1.
     */
    private static boolean demoMode;
    private static String demoUrl;
    private static String upsellUrl;
    /**
     * Same scheme as demoMode, driven by ms-upsell and ms-upsellUrl; upsellState returns 0, 1 or 2
     * from this flag and upsellUrl.
     */
    private static boolean upsellMode;
    /**
     * startTime is the last sample point of the demo play timer. run adds now minus startTime to
     * playTime each frame and then moves startTime to now; while gameSuspended it resets startTime
     * first, so paused frames add almost nothing.
     */
    public static long startTime = 0L;
    private static long playTime = 0L;
    /**
     * Gates the demo timer in run; in this class only resetPlayTimer sets it.
     */
    public static boolean loadTimerActive;
    static GameMidlet instance;
    private MenuCanvas menuCanvas = new MenuCanvas(this);
    /**
     * Set when the pause menu opens through handleCommand(0), and cleared when the last menu
     * closes in performAction(4), when saving or quitting, and after a saved game is restored.
     * While it is set, run pushes the story deadline along and keeps resetting startTime.
     */
    boolean gameSuspended = false;
    /**
     * Checked once per frame in screen state 8: if the game is not already suspended, run copies
     * any open menu into the queued fields and opens the pause menu, then clears this flag.
     * setLoading(false) also clears it.
     */
    boolean resumePending = false;
    /**
     * Left and top offsets that centre a 160-pixel square on the screen, recomputed by
     * startNewGame and when persistGame restores; for a 240 x 320 screen they are 40 and 80.
     * buildScene draws map pages and addScreenSprites places map hotspots relative to them.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    public static boolean shotPrefetched = false;
    /**
     * Set by handleEvent when using item 79 completes flags 27 and 29 together. While set, the
     * back key cannot close a type 10 menu and render shows only the left label there; any confirm
     * clears it.
     */
    private static boolean ended = false;
    /**
     * Sprite handles returned by board.allocateAnimated in addScreenSprites (introSpriteId on
     * level 10, mainSpriteId on level 7, bonusSpriteId on level 14) and later passed to
     * board.queueRemoval when the matching pickup or item use happens.
     */
    private int introSpriteId;
    private int mainSpriteId;
    private int bonusSpriteId;
    /**
     * Animated sprite handles assigned for level 13 in addScreenSprites; frontSlot and backSlot
     * only while flags[7] is false.
     */
    static int frontSlot;
    static int backSlot;
    static int animSlot;
    /**
     * The five digits typed on the level 1 keypad, filled by hotspots 105 to 114 in
     * onHotspotEvent; digitCount says how many are stored and render draws that many above the
     * keypad.
     */
    private int[] keyBuffer = new int[5];
    private int digitCount = 0;
    /**
     * Handle of the marker sprite shown after a finished five-digit attempt, or -1 when none is
     * shown.
     */
    private int codeMarker = -1;
    /**
     * Set by quit; both loops in run test it, so the thread ends after the current frame.
     */
    private boolean quitRequested = false;
    /**
     * While false, run skips room transitions, soft keys, board.update and the ammo animation. The
     * pause menu, pauseApp, stories and the cutscene clear it; closing menus and finishStory set
     * it again.
     */
    boolean worldRunning = false;
    boolean threadRunning = false;
    public static Font smallFont = null;
    static int smallFontHeight;
    /**
     * Language code spliced into the text resource names /l_<code>_vincent.bin and
     * /l_<code>_txt.bin; persistSettings stores it as an index from 0 for en to 5 for pt.
     */
    static String language = "en";
    private static int menuTextX = 2;
    /**
     * processKey toggles the scroll arrows once blinkCounter passes this value, so with 5 they
     * flip on every sixth call.
     */
    static int blinkPeriod = 5;
    String appName;
    String appVersion;
    String appVendor;
    /**
     * Frames run since launch, incremented at the end of each run iteration; story pages turn by
     * themselves when it reaches deadline.
     */
    long frameCount = 0L;
    /**
     * Stays 0 until the first startApp, so later startApp calls after a pause neither load the
     * theme again nor start a second thread.
     */
    private long launchFlag = 0L;
    private static Random random = new Random();
    private int rightLabelId;
    /**
     * True while a room is being swapped, from unloadRoom until the transition ends. Image and
     * text loaders repaint between steps only while it is set, and the demo timeout and action 29
     * wait for it to be false.
     */
    static boolean loading = false;
    /**
     * x of the moving block in renderProgressBar, restarted at 0 by setLoading(true).
     */
    private static int progressX = 0;
    // -1 means no background fill
    static int clearColor = -1;
    /**
     * Vertical shift of the ammo strip image in renderHealthBar; run moves it 2 pixels per frame
     * towards (10 - ammo) * 9 and snaps when less than 3 away.
     */
    private int animOffset = 0;
    private int scrollOffset = 0;
    /**
     * Level a transition is heading to; loadLevel copies it into currentLevel, which holds -1
     * before the first load, while previousLevel keeps the level just left.
     */
    private int targetLevel = 0;
    int currentLevel = -1;
    private int previousLevel = 0;
    /**
     * Kind of room change in progress: 0 none, 1 darken then load, 2 reveal the freshly loaded
     * room, 3 unload and start type 2 at once, 4 swap rooms within one frame, 5 wait
     * transitionCountdown frames, then load and finish without a wipe. run advances it and
     * renderTransition draws types 1 and 2.
     */
    byte transitionType = 0;
    /**
     * Wipe progress in pixels from the top, raised by 10 per frame; renderTransition uses it as
     * the edge.
     */
    private short effectTicks = 0;
    private int transitionCountdown = 10;
    /**
     * Load state per image slot, parallel to SpriteManager.images: 0 means queued for
     * loadNextImage, -1 means nothing to do. loadImage, loadLevel and buildScene queue slots;
     * loadNextImage and unloadImage reset them to -1.
     */
    private static int[] imageIds;
    /**
     * Single shared input stream: openResource sets it, readShort, readInt, readArrays and
     * loadNextImage read it, and closeResource clears it, so only one resource can be open at a
     * time.
     */
    private static InputStream resourceStream;
    /**
     * Scene layout chosen by loadLevel for each room; buildScene composes backBuffer from it and
     * loadNextImage uses it to decide how slots 0, 3, 5, 10, 61 and a few others are decoded.
     */
    private static int chapterId;
    private Graphics g2 = null;
    /**
     * Sprite and hotspot manager for the current room. unloadRoom sets it to null and loadLevel
     * creates a new one, so code running between those two points must not touch it.
     */
    private SpriteManager board;
    /**
     * Pre-rendered static room of size mapWidth x mapHeight, drawn under the sprites and used by
     * renderTransition; loadLevel sets it to null and buildScene rebuilds it.
     */
    private Image backBuffer;
    static Image scrollArrowUp;
    static Image scrollArrowDown;
    static Image arrowDownMenuImage;
    static Image arrowUpMenuImage;
    /**
     * Room size set by buildScene: 262 x 185 for most chapters, the screen width for chapters 4 to
     * 8, 18, 19 and 21, with height 185 for 18, 19 and 21 and the screen height for the others.
     */
    int mapWidth;
    int mapHeight;
    /**
     * Per text stage, the label indexes of its strings; getString picks the row by the high byte
     * of an id and then reads labels at the stored index. Stages not requested in loadResources
     * stay null.
     */
    private short[][] textIndexes;
    private String[] labels;
    private static String
        separatorChars
        = new StringBuffer().append("")
        .append(String.valueOf(new char[] {})).toString();
    private static String
        altSeparatorChars
        = new StringBuffer().append("")
        .append(String.valueOf(new char[] {})).toString();
    private static String
        extraSeparatorChars
        = new StringBuffer().append("")
        .append(String.valueOf(new char[] {})).toString();
    private static String
        hyphenBreakChars
        = new StringBuffer().append("")
        .append(String.valueOf(new char[] {})).toString();
    private static String
        syllableBreakChars
        = new StringBuffer().append("")
        .append(String.valueOf(new char[] {})).toString();
    /**
     * Characters treated as break points by wrapAtSeparator and wrapSyllables, which read this
     * field instead of taking a parameter; splitText sets it immediately before each call.
     */
    private static String activeBreakChars;
    /**
     * Menu rows as Object[]{int[] info, payload}. info[0] is 0 for a text line and 1 for an image,
     * info[1] the action fired on confirm or -1, info[2] the row height and info[3] the image
     * width. Wrapped lines of one entry share one info array.
     */
    private Vector items;
    /**
     * scrollY is the drawn scroll position and targetScrollY the one processKey computes; scrollY
     * only follows in scrollable panels and otherwise stays at the 0 set by setMessage.
     */
    private int scrollY;
    private int targetScrollY;
    /**
     * Index of the highlighted row in items; selectedAction caches that row's action, or -1 when
     * the row has none.
     */
    private int selectedIndex;
    /**
     * Total row height of all items; finishLayout compares it with the body area to decide
     * scrollable.
     */
    private int contentHeight;
    private int selectedAction;
    private byte blinkCounter;
    private boolean blinkVisible;
    /**
     * True while a menu panel is shown; run then sends keys to processKey each frame and render
     * draws the panel and its soft key labels.
     */
    boolean menuOpen = false;
    /**
     * True once any entry with an action is added. A panel without actions closes on any confirm,
     * while one with actions needs a row with an action selected.
     */
    private boolean hasActions;
    /**
     * Wrapped title lines drawn at the top of the panel, or null for a panel without title.
     */
    private String[] titleLines;
    /**
     * Panel height in pixels: body rows capped at maxPanelHeight by addEntry, then the title
     * height added by finishLayout.
     */
    private int panelHeight;
    private int titleHeight;
    private int maxPanelHeight;
    private boolean scrollable = false;
    /**
     * Queue of pages as int[]{titleId, bodyId}, titleId -1 meaning no title. layoutItems shows the
     * first; confirm and back drop it and show the next, and the panel closes once the queue
     * empties.
     */
    private Vector pages;
    /**
     * Command type, argument and flags of the open panel, stored by executeCommand; performAction
     * reads menuType as the pending action before resetting it to -1.
     */
    private int menuType;
    private int menuParam;
    private int menuFlags;
    /**
     * Pages advanced in menu types 10 and 11 since the panel opened. When run pauses with such a
     * panel open it is copied to repeatCount and replayed as that many confirms when play resumes.
     */
    private int advanceCount;
    /**
     * Panel that was open when run opened the pause menu, reopened by performAction(4) once the
     * history is empty; queuedType -1 means none.
     */
    private int queuedType;
    private int queuedParam;
    private int queuedFlags;
    private int repeatCount = 0;
    /**
     * Stack of earlier top-level panels as Longs. executeCommand packs commandType shifted left 24
     * and the argument shifted left 16; for command 17 with argument 0 the entry is 0x11000000.
     * performAction(4) pops the current entry and re-runs the one below.
     */
    private Vector history = new Vector();
    /**
     * Dialogue set by command 10, or -1. checkAutoAdvance acts on 0 and 1 when the dialogue closes
     * and resets it to -1.
     */
    private int dialogueId = -1;
    /**
     * Tables read from /arrays.bin by readArrays. Each row of dialoguePages and infoPages is a
     * flat list of (titleId, bodyId) pairs that commands 10 and 11 turn into pages.
     */
    private static int[][] dialoguePages;
    private static int[][] infoPages;
    /**
     * Story started when an info sequence of command 11 closes, through performAction with pending
     * 11; updateScreenLogic sets it to 1 on level 17.
     */
    private static int nextStory;
    /**
     * Three bytes per level from level 3 on: map page, then marker x and y on that page. loadLevel
     * reads the page and addScreenSprites the coordinates.
     */
    private static byte[] levelMap;
    /**
     * Per item, the index into SpriteManager.icons that command 5 draws.
     */
    static byte[] imageIndex;
    /**
     * Per bubble icon, a bit set of offered actions; command 2 lists bit n as action 1 << n with
     * label 1536 | n.
     */
    static byte[] actionMasks;
    static byte[] paletteBlue;
    static byte[] spriteColors;
    /**
     * Pairs of (text id, item id) used by command 9: entry n reads indexes 2n and 2n + 1.
     */
    private static int[] textListTable;
    /**
     * ammo runs 0 to 10 and energy 0 to 5; startNewGame fills both, persistGame stores them, and
     * renderHealthBar draws them.
     */
    int ammo;
    int energy;
    /**
     * Item counts, 16 bytes as allocated here; readArrays replaces the array if the table file
     * contains category 11. persistGame saves the first 16.
     */
    static byte[] counters = new byte[16];
    /**
     * Item chosen for the picture box: command 9 stores it so that closing its text box, with
     * pending 9 in performAction, shows command 5 for it.
     */
    private int selectedItem;
    /**
     * Set by a reload choice in handleEvent; run then tops up ammo from counters[2] once the strip
     * has stopped moving, and clears the flag when the strip arrives with ammo full or nothing
     * spare.
     */
    boolean reloadPending;
    /**
     * Level whose marker the map shows. loadLevel stores the level being left when it is above 2,
     * and on the map (level 2) the 22 or -22 soft key returns to this level.
     */
    private int selectedCell;
    /**
     * Story flags saved in bytes 17 to 51 of the game record; hotspots, item uses and room loads
     * test them to pick images, sprites and responses.
     */
    static boolean[] flags = new boolean[35];
    /**
     * While true, render overlays message 7441 centred on the screen; persistGame sets it and
     * repaints before writing and clears it when done.
     */
    static boolean saving = false;
    /**
     * The opening cutscene: cutsceneFrame 0 to 7 picks the picture render draws, and passing frame
     * 7 or pressing back starts story 0.
     */
    static boolean cutsceneActive;
    private static int cutsceneFrame;
    /**
     * mapPage is the map page loadLevel builds for level 2, where 0 and 1 choose a chapter;
     * markerPage is the page the selection marker belongs to, drawn only when the two match.
     */
    private int mapPage = 0;
    private static int markerPage;
    /**
     * Image slot of the map marker; loadLevel sets it to 166 for level 2.
     */
    private static int markerImage = 166;
    /**
     * One row per story: [0] fill colour, [1] text colour, [2] transition target or 100, and
     * string ids from index 3.
     */
    private static int[][] storyPages;
    private static int story;
    private static int storyPage;
    /**
     * frameCount value at which the current story page turns by itself; run increments it while
     * the game is suspended so pauses do not shorten a page.
     */
    private static int deadline;
    /**
     * While true, render ignores story keys. run sets it after opening the pause menu in the
     * resume path, and menu closes, startStory and finishStory clear it.
     */
    static boolean inputLocked;
    static boolean inStory;
    /**
     * Settings stored by persistSettings as bits 6 and 7 of record 1; vibrate and playMidi do
     * nothing while they are off.
     */
    static boolean vibrationOn = true;
    static boolean soundOn = true;
    /**
     * Tune slot to play at the end of the current run frame, or -1; run plays it after the frame's
     * logic and repaint and resets it to -1.
     */
    static int pendingTune = -1;
    /**
     * Asks for stopMusic and releaseMidi; run does it at the end of the frame, while loadLevel,
     * performAction and the demo timeout do it at once before loading new data.
     */
    static boolean midiReleasePending = false;
    /**
     * Raw MIDI bytes, one slot per resource in loadMidi order. Slot 6 feeds shotPlayer.
     */
    private static byte[][] midiData = new byte[8][];
    /**
     * Player for every slot except 6, created anew by playMidi and closed and cleared by
     * stopMusic. shotPlayer is created once from slot 6 and only deallocated by stopMusic, so it
     * survives room changes.
     */
    private static Player effectPlayer;
    private static Player shotPlayer = null;
    // written by SpriteManager when the item bubble opens; nothing reads it
    static int menuState;
    static final int inventoryMode = 1;
    static final int useItemMode = 2;

    /**
     * Maps the demo properties to 0 (no demo), 1 (ms-demoMode 1, demoUrl cleared) or 2
     * (ms-demoMode 2 with a URL).
     */
    public static int demoState()
    {
        if (demoMode)
        {
            if (demoUrl == null)
            {
                return 1;
            }

            return 2;
        }

        return 0;
    }

    public static String getDemoUrl()
    {
        return demoUrl;
    }

    public static String getUpsellUrl()
    {
        return upsellUrl;
    }

    /**
     * Same mapping as demoState for the upsell properties.
     */
    public static int upsellState()
    {
        if (upsellMode)
        {
            if (upsellUrl == null)
            {
                return 1;
            }

            return 2;
        }

        return 0;
    }

    /**
     * Restarts the demo timer: playTime back to 0, startTime to now, and the timer enabled; run
     * ends the demo once playTime reaches 60000 ms.
     */
    public static void resetPlayTimer()
    {
        playTime = 0L;
        startTime = System.currentTimeMillis();
        loadTimerActive = true;
    }

    /**
     * loadMidi must fill slot 6 before startShotMusic builds the shot player from midiData[6], so
     * that order is fixed below; the property checks run afterwards and only touch menu labels.
     */
    public GameMidlet()
    {
        instance = this;
        // A failing arrow image is ignored; paintMenu checks both scroll arrows for null before
        // drawing them.
        try
        {
            scrollArrowUp
            = Image.createImage("/arrow_up.png");
            scrollArrowDown
            = Image.createImage("/arrow_down.png");
            arrowUpMenuImage
            = Image.createImage("/arrow_up_menu.png");
            arrowDownMenuImage
            = Image.createImage("/arrow_down_menu.png");
        }

        catch (Exception e)
        {
        }
        try
        {
            // The outer tables are sized for categories 0-1, 2 and 3-5 of readArrays, and the
            // inner rows are allocated from the headers. Any read failure is swallowed, leaving
            // later tables unset.
            openResource("/arrays.bin");
            dialoguePages =
                new int[2][];
            infoPages =
                new int[1][];
            storyPages =
                new int[3][];
            readArrays();
            closeResource();
        }

        catch (Exception e)
        {
        }
        // All 172 slots start empty and not queued (-1), the state loadNextImage skips.
        SpriteManager.images =
            new Image[172];
        imageIds =
            new int[172];
        for (int i = 0; i < 172; i++)
        {
            SpriteManager.images[i]
            = null;
            imageIds[i] = -1;
        }

        // Only slot 6 is loaded here, for the shot player started right after.
        loadMidi(new boolean[] {false, false, false, false,
                                false, false, true, false
                               });
        startShotMusic();
        String
        tempStr;
        // ms-demoUrl is read only when ms-demoMode exists, and the mode applies only if both are
        // present. Mode 1 keeps demo on but clears demoUrl so demoState reports 1; any other
        // number, or a parse failure, leaves demoMode false.
        if ((tempStr =((MIDlet)
                       instance).getAppProperty("ms-demoMode")) != null
                && (demoUrl =((MIDlet)
                              instance).getAppProperty("ms-demoUrl")) != null)
        {
            try
            {
                int demoInt = Integer.parseInt(tempStr);
                if (demoInt == 2)
                {
                    demoMode = true;
                }

                else if (demoInt == 1)
                {
                    demoMode = true;
                    demoUrl = null;
                }
            }

            catch (Throwable t)
            {
            }
        }
        String
        tempStr2;
        // Same rules as the demo block, for ms-upsell and ms-upsellUrl.
        if ((tempStr2 =((MIDlet)
                        instance).getAppProperty("ms-upsell")) != null
                && (upsellUrl =((MIDlet)
                                instance).getAppProperty("ms-upsellUrl")) != null)
        {
            try
            {
                int upsellInt = Integer.parseInt(tempStr2);
                if (upsellInt == 2)
                {
                    upsellMode = true;
                }

                else if (upsellInt == 1)
                {
                    upsellMode = true;
                    upsellUrl = null;
                }
            }

            catch (Throwable t)
            {
            }
        }
        // Upsell wins over demo: it adds one main menu item and returns without looking at
        // demoState. Demo mode 2 adds one item too; demo mode 1 only replaces the label ids.
        if (upsellState() > 0)
        {
            MenuCanvas.menuItemCount++;
            MenuCanvas.mainMenuLabelIds
                = new int[] {};
            return;
        }

        if (demoState() > 0)
        {
            if (demoState() == 1)
            {
                MenuCanvas.mainMenuLabelIds
                    = new int[] {};
                return;
            }

            MenuCanvas.menuItemCount++;
            MenuCanvas.mainMenuLabelIds
                = new int[] {};
        }
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    /**
     * Stops world updates; startApp does not set worldRunning again, that happens when a menu
     * closes or a story ends.
     */
    protected void pauseApp()
    {
        worldRunning = false;
    }

    /**
     * Called on every start or resume. It shows the menu canvas and refreshes the font and screen
     * size each time, but only the first call loads the theme (slot 0) and starts the run thread.
     */
    protected void startApp()
    {
        Display.getDisplay(this).setCurrent(menuCanvas);
        smallFont =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        smallFontHeight =
            smallFont.getHeight();
        menuCanvas.refreshSize();
        appName = getAppProperty("MIDlet-Name");
        appVersion = getAppProperty("MIDlet-Version");
        appVendor = getAppProperty("MIDlet-Vendor");
        if (launchFlag == 0L)
        {
            loadMidi(new boolean[] {true, false, false, false,
                                    false, false, true, false
                                   });
            frameCount = 0L;
            launchFlag = 1L;
            (new Thread(this)).start();
        }
    }

    public void run()
    {
        // fail counts exceptions caught by the outer loop; the tenth one quits the MIDlet, while
        // earlier ones restart the frame loop with state as it was.
        int fail = 10;
        threadRunning = true;
        while (!quitRequested)
        {
            try
            {
                while (!quitRequested)
                {
                    // Each frame has a 70 ms budget; the wait at the end yields until this time.
                    long frameEnd = System.currentTimeMillis() + 70L;
                    // Screen state 8 is the only state in which demo timing, room transitions,
                    // soft keys and world updates run.
                    if (MenuCanvas.screenState == 8)
                    {
                        if (gameSuspended)
                        {
                            startTime = System.currentTimeMillis();
                        }

                        // demo builds end the game after one minute of play
                        if (demoState() > 0 && loadTimerActive)
                        {
                            playTime
                            += System.currentTimeMillis() - startTime;
                            startTime = System.currentTimeMillis();
                            // loadTimerActive is true inside this block, so the test reduces to
                            // playTime >= 60000. The teardown matches performAction action 10:
                            // drop the level's images, stop and release music, end the target mode
                            // and go to screen 14 unless a load is under way.
                            if (!(60000L > playTime && loadTimerActive))
                            {
                                stopMusic();
                                history.removeAllElements();
                                gameSuspended = false;
                                exitLevel(currentLevel);
                                stopMusic();
                                if (midiReleasePending)
                                {
                                    releaseMidi();
                                    midiReleasePending = false;
                                }
                                SpriteManager.mode = 4;
                                SpriteManager.selectedSlot = -1;
                                SpriteManager.blinkPhase = -1;
                                if (!loading)
                                {
                                    MenuCanvas.setScreenState(14);
                                }
                            }
                        }

                        if (worldRunning && !inStory)
                        {
                            // Transitions take priority: no soft keys or board updates run while
                            // one is in progress.
                            if (transitionType != 0)
                            {
                                switch (transitionType)
                                {
                                    // Type 3 unloads and starts type 2 on its first frame while
                                    // effectTicks is still 0; startTransition then resets
                                    // effectTicks, loads the room and changes transitionType to 2,
                                    // and the fall-through continues the same frame as a type 2
                                    // wipe.
                                    case 3:
                                        if (effectTicks == 0)
                                        {
                                            unloadRoom();
                                            startTransition(targetLevel, (byte) 2);
                                        }
                                    // falls through
                                    case 1:
                                    case 2:
                                    {
                                        // The wipe moves 10 pixels per frame and ends once past
                                        // mapHeight; with height 185 the edge reaches 190 on the
                                        // 19th frame. Type 2 then runs updateScreenLogic and ends
                                        // the transition, while type 1 unloads and starts type 2.
                                        effectTicks += 10;
                                        int effectEnd;
                                        if (inStory)
                                        {
                                            effectEnd =
                                                MenuCanvas.screenHeight + 20;
                                        }

                                        else
                                        {
                                            effectEnd =
                                                mapHeight;
                                        }
                                        if (effectTicks > effectEnd)
                                        {
                                            if (transitionType == 1)
                                            {
                                                unloadRoom();
                                                startTransition(targetLevel, (byte) 2);
                                            }

                                            else if (transitionType == 2)
                                            {
                                                updateScreenLogic();
                                                transitionType =
                                                    0;
                                            }
                                            effectTicks =
                                                (short) 0;
                                        }
                                        break;
                                    }
                                    // Type 4 swaps rooms within one frame with no wipe: unloadRoom
                                    // drops the board, loadLevel builds the new one, and the
                                    // sprites and room logic follow.
                                    case 4:
                                        unloadRoom();
                                        loadLevel(targetLevel);
                                        addScreenSprites();
                                        updateScreenLogic();
                                        transitionType = (byte) 0;
                                        effectTicks = (short) 0;
                                        break;
                                    // Type 5 waits transitionCountdown frames, then loads the
                                    // target and ends at once without a reveal wipe, and rearms
                                    // the countdown at 10.
                                    case 5:
                                        if (transitionCountdown == 0)
                                        {
                                            unloadRoom();
                                            startTransition(targetLevel, (byte) 2);
                                            transitionType =
                                                0;
                                            updateScreenLogic();
                                            transitionCountdown = 10;
                                            break;
                                        }
                                        transitionCountdown--;
                                        break;
                                    default:
                                        break;
                                }
                                // When a transition finishes in this frame, the loading state is
                                // closed, the last key code reset and input marked consumed, so a
                                // key pressed during loading does not act in the new room.
                                if (transitionType == 0)
                                {
                                    setLoading(false);
                                    MenuCanvas.lastKeyCode = Integer.MIN_VALUE;
                                    menuCanvas.inputConsumed = true;
                                }
                            }

                            else
                            {
                                // Soft keys act only with no dialog, bubble or menu open. 22 or
                                // -22 opens the pause menu, or on the map (level 2) returns to
                                // selectedCell; 21 or -21 presses 5 on the map and on level 1
                                // jumps straight to level 16.
                                int softKey = menuCanvas.consumeKey();
                                if ((softKey == -22 || softKey == 22)
                                        && !board.dialogOpen && board.bubbleId == -1 && !menuOpen)
                                {
                                    menuCanvas.inputConsumed = true;
                                    if (currentLevel == 2)
                                    {
                                        startTransition(selectedCell, (byte) 3);
                                    }

                                    else
                                    {
                                        handleCommand(0);
                                    }
                                }
                                if ((softKey == -21 || softKey == 21)
                                        && !board.dialogOpen && board.bubbleId == -1 && !menuOpen)
                                {
                                    menuCanvas.inputConsumed = true;
                                    if (currentLevel == 2)
                                    {
                                        menuCanvas.keyPressed(Canvas.KEY_NUM5);
                                    }

                                    if (currentLevel == 1)
                                    {
                                        startTransition(16, (byte) 4);
                                    }
                                }
                                // board.update runs every frame after the soft keys, before the
                                // ammo strip moves.
                                board.update();
                                // the bar slides towards its target by two pixels per frame
                                int target = (10 - ammo) * 9;
                                int diff;
                                // Reloading only happens once the strip has arrived. Example: ammo
                                // 4 gives target 54; from 0 the strip moves 2 per frame to 52,
                                // then snaps to 54. With counters[2] at 15, 6 rounds move in
                                // (counters[2] 9, ammo 10), the target becomes 0 and the strip
                                // slides back; when it arrives with ammo 10 reloadPending is
                                // cleared.
                                if (Math.abs(diff = target - animOffset) < 3)
                                {
                                    animOffset =
                                        target;
                                    if (reloadPending)
                                    {
                                        if (ammo != 10 && counters[2] != 0)
                                        {
                                            int moveAmount;
                                            if (counters[2] > 10 - ammo)
                                            {
                                                counters[2] -= 10 - ammo;
                                                moveAmount = 10 - ammo;
                                            }

                                            else
                                            {
                                                moveAmount =
                                                    counters[2];
                                                counters[2] = (byte) 0;
                                            }
                                            ammo
                                            += moveAmount;
                                            board.refreshBubble((byte) 2);
                                        }

                                        else
                                        {
                                            reloadPending = false;
                                        }
                                        // With no spare ammo left flags[17] is cleared, so the
                                        // next load of level 10 queues image 132 and adds hotspot
                                        // 52 again.
                                        if (counters[2] == 0)
                                        {
                                            flags[17] =
                                                false;
                                        }
                                    }
                                }

                                else
                                {
                                    animOffset
                                    += diff < 0 ? -2 : 2;
                                }
                                // Likewise an empty counters[3] clears flags[16], so level 10
                                // offers hotspot 53 and image 83 again.
                                if (counters[3] == 0)
                                {
                                    flags[16] = false;
                                }
                            }
                        }

                        // An open menu is driven from here every frame in screen state 8, even
                        // while the world is stopped.
                        if (menuOpen)
                        {
                            processKey(false);
                        }
                    }

                    // Screen states other than 8 advance on MenuCanvas.pendingAction codes: 3 in
                    // state 0 saves settings, starts the theme and moves to state 2; 4 in state 6
                    // saves and moves to state 3; 5 in state 8, raised by the sound and vibration
                    // choices in performAction, saves the settings.
                    switch (MenuCanvas.screenState)
                    {
                        case 0:
                            if (MenuCanvas.pendingAction == 3)
                            {
                                persistSettings(true);
                                playMidi(0);
                                menuCanvas.splashStartTime = System.currentTimeMillis();
                                MenuCanvas.setScreenState(2);
                                MenuCanvas.pendingAction = -1;
                            }
                            break;
                        case 1:
                            menuCanvas.updateSplash();
                            break;
                        case 2:
                            menuCanvas.endIntro();
                            break;
                        case 6:
                            if (MenuCanvas.pendingAction == 2)
                            {
                                if (language == "")
                                {
                                    language =
                                        "";
                                }

                                else if (language == "")
                                {
                                    language =
                                        "";
                                }

                                else if (language == "")
                                {
                                    language =
                                        "";
                                }

                                else if (language == "")
                                {
                                    language =
                                        "";
                                }

                                else if (language == "")
                                {
                                    language =
                                        "";
                                }

                                else if (language == "")
                                {
                                    language =
                                        "";
                                }
                                loadResources(new int[] {});
                                persistSettings(true);
                                MenuCanvas.pendingAction = -1;
                                break;
                            }
                            if (MenuCanvas.pendingAction == 4)
                            {
                                persistSettings(true);
                                MenuCanvas.setScreenState(3);
                                MenuCanvas.pendingAction = -1;
                            }
                            break;
                        case 8:
                            if (MenuCanvas.pendingAction == 5)
                            {
                                persistSettings(true);
                                MenuCanvas.pendingAction = -1;
                            }
                            break;
                        case 11:
                            menuCanvas.applyPendingAction();
                            break;
                        default:
                            break;
                    }
                    // Runs only in screen state 8 and when no load blocks it. An open menu is
                    // copied into the queued fields, with ended reset, so performAction(4) can
                    // reopen it after the pause menu closes; inputLocked is cleared for
                    // handleCommand(0) and set again after it.
                    if (resumePending && (transitionType == 0 || !loading)
                            && MenuCanvas.screenState == 8)
                    {
                        if (!gameSuspended)
                        {
                            if (menuOpen)
                            {
                                ended =
                                    false;
                                queuedType = menuType;
                                queuedParam = menuParam;
                                queuedFlags = menuFlags;
                                repeatCount = advanceCount;
                            }

                            else
                            {
                                queuedType = -1;
                            }
                            history.removeAllElements();
                            menuOpen = false;
                            worldRunning = true;
                            pages = null;
                            inputLocked = false;
                            handleCommand(0);
                            inputLocked = true;
                        }
                        resumePending = false;
                    }

                    menuCanvas.repaint();
                    menuCanvas.serviceRepaints();
                    // In screen state 2 the save store is opened without create and closed again;
                    // a missing store throws and is ignored, and the result is not kept.
                    if (MenuCanvas.screenState == 2)
                    {
                        try
                        {
                            RecordStore.openRecordStore("shsav", false).closeRecordStore();
                        }

                        catch (Exception e)
                        {
                        }
                    }
                    // Outside the game, menu input is handled after the paint, and an extra
                    // repaint follows when it leaves a pending action.
                    if (MenuCanvas.screenState != 8)
                    {
                        menuCanvas.handleInput();
                        if (MenuCanvas.pendingAction >= 1)
                        {
                            menuCanvas.repaint();
                            menuCanvas.serviceRepaints();
                        }
                    }
                    // Pushing the deadline along with frameCount keeps the story auto-advance from
                    // counting paused frames.
                    if (gameSuspended)
                    {
                        deadline++;
                    }
                    // Queued music is handled after the frame's logic and paint: a requested tune
                    // plays, and a pending release stops music and frees the MIDI data.
                    if (pendingTune != -1)
                    {
                        playMidi(pendingTune);
                        pendingTune = -1;
                    }
                    if (midiReleasePending)
                    {
                        stopMusic();
                        releaseMidi();
                        midiReleasePending = false;
                    }
                    // Busy wait that yields at least once; a frame that already took longer than
                    // 70 ms continues at once, and lost time is not caught up.
                    do
                    {
                        Thread.yield();
                    } while (System
                             .currentTimeMillis() < frameEnd);
                    frameCount += 1L;
                }
            }

            catch (Exception e)
            {
                // An exception ends the current frame; the inner loop restarts on the next outer
                // pass.
                e.printStackTrace();
                if (--fail <= 0)
                {
                    quit();
                }
            }
        }
    }

    /**
     * Stops the run loops and tells the platform the MIDlet has finished, without calling
     * destroyApp.
     */
    public final void quit()
    {
        quitRequested = true;
        notifyDestroyed();
    }

    // Uniform value in [0, max) taken from the upper bits of a 32-bit random number
    static int scaledRandom(int max)
    {
        // Example: nextInt returning -1 gives r = 4294967295, and with max 3 the product shifted
        // right by 32 is 2; r = 0 gives 0, so results stay below max for any positive max.
        long r = random.nextInt() & 0xffffffffL;
        return (int) ((r * max) >> 32);
    }

    /**
     * Draws one frame: a story page, the cutscene or the room, then the menu panel or soft key
     * labels, then the saving overlay. Story and cutscene keys are also consumed here, so render
     * changes game state as well as drawing.
     */
    public final void render(Graphics g)
    {
        g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        if (inStory)
        {
            g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
            g.setColor(storyPages[story][0]);
            g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
            int textId = storyPages[story][storyPage];
            // Story text wraps at 100 pixels and is centred vertically with 18-pixel lines: 3
            // lines on a 320-pixel screen start at y 160 - 27 = 133.
            String[] wrapped = wrapText(getString(textId), 100);

            int fy = (MenuCanvas.screenHeight >> 1) - (wrapped.length * 18 >> 1);

            g.setColor(storyPages[story][1]);
            for (int i = 0; i < wrapped.length; i++)
            {
                TextRenderer.drawText(g, wrapped[i], MenuCanvas.screenWidth >> 1, fy, Graphics.TOP | Graphics.HCENTER);
                fy += 18;
            }
            // Soft key labels are hidden while a menu is open: story 1 shows only label 524, other
            // stories 522 on the left and 528 on the right.
            if (!menuOpen)
            {
                g.setFont(GameMidlet.smallFont);

                if (story == 1)
                {
                    TextRenderer.drawText(g, getString(524), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                }
                else
                {
                    TextRenderer.drawText(g, getString(522), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                    TextRenderer.drawText(g, getString(528), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
            if (!inputLocked)
            {
                int k = menuCanvas.consumeKey();
                // Outside story 1, keys 22 and -22 skip the rest of the sequence; in story 1 they
                // are ignored here.
                if ((story == 1 || (k != -22 && k != 22)))
                {
                    // A page turns when frameCount reaches deadline or on 5, 20, 21 or their
                    // negatives, and the next deadline is 60 frames on, about 4.2 seconds at 70 ms
                    // a frame.
                    if (frameCount >= deadline || k == -20 || k == 20 || k == Canvas.KEY_NUM5 || k == -21 || k == 21)
                    {
                        menuCanvas.inputConsumed = true;
                        deadline = (int) frameCount + 60;
                        storyPage++;
                        // Row layout: [0] fill colour, [1] text colour, then string ids from index
                        // storyPage onward; running past the row's end moves on.
                        if (storyPage >= storyPages[story].length)
                        {
                            finishStory();
                        }
                    }
                }
                else
                {
                    menuCanvas.inputConsumed = true;
                    finishStory();
                }
            }
        }
        else if (cutsceneActive)
        {
            // Cutscene pictures are centred at a quarter of the screen height plus 10; frames 0 to
            // 3 layer images 39 and 89, frames 1 to 3 add image 140 at a different spot each, and
            // frames 5 to 7 also draw the health bar.
            int cx = MenuCanvas.screenWidth >> 1;
            int cy = MenuCanvas.screenHeight >> 2;
            cy += 10;
            g.setColor(0);
            g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
            switch (cutsceneFrame)
            {
                case 0:
                    g.drawImage(SpriteManager.images[39], cx, cy, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(SpriteManager.images[89], cx + 2, cy, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                case 1:
                    g.drawImage(SpriteManager.images[39], cx, cy, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(SpriteManager.images[140], cx - 8, cy - 25, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(SpriteManager.images[89], cx + 2, cy, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                case 2:
                    g.drawImage(SpriteManager.images[39], cx, cy, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(SpriteManager.images[140], cx + 10, cy + 3, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(SpriteManager.images[89], cx + 2, cy, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                case 3:
                    g.drawImage(SpriteManager.images[39], cx, cy, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(SpriteManager.images[140], cx - 27, cy + 3, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(SpriteManager.images[89], cx + 2, cy, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                case 4:
                    g.drawImage(SpriteManager.images[151], cx, cy, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                case 5:
                    g.drawImage(SpriteManager.images[139], cx, cy, Graphics.VCENTER | Graphics.HCENTER);
                    renderHealthBar(g);
                    break;
                case 6:
                    g.drawImage(SpriteManager.images[148], cx, cy, Graphics.VCENTER | Graphics.HCENTER);
                    renderHealthBar(g);
                    break;
                case 7:
                    g.drawImage(SpriteManager.images[85], cx, cy, Graphics.VCENTER | Graphics.HCENTER);
                    renderHealthBar(g);
                    break;
            }
            // The cutscene's text box is drawn here directly, not through the menuOpen path below.
            paintMenu(g);

            // Keys drive the cutscene only when menuType is not 0 or 17 to 21.
            if (menuType != 0 && menuType != 17 && menuType != 18 && menuType != 19 && menuType != 20 && menuType != 21)
            {
                int key = menuCanvas.consumeKey();
                switch (key)
                {
                    case Canvas.KEY_NUM5:
                    case 20:
                    case -20:
                    case 21:
                    case -21:
                    {
                        // Confirm feeds -21 back through keyPressed before processKey(false), then
                        // moves to the next picture and opens its text box 788 + frame, for
                        // example 791 on frame 3; past frame 7 the cutscene ends and story 0
                        // starts.
                        menuCanvas.keyPressed(-21);
                        processKey(false);
                        cutsceneFrame++;
                        if (cutsceneFrame > 7)
                        {
                            cutsceneActive = false;
                            startStory(0);
                        }
                        else
                        {
                            executeCommand(15, 788 + cutsceneFrame, 0);
                        }
                        break;
                    }
                    // Back ends the cutscene at once and starts story 0.
                    case 22:
                    case -22:
                    {
                        menuCanvas.keyPressed(-22);
                        processKey(false);
                        cutsceneActive = false;
                        startStory(0);
                        break;
                    }
                    default:
                    {
                        processKey(false);

                        break;
                    }
                }
                if (key != Integer.MIN_VALUE)
                {
                    menuCanvas.inputConsumed = true;
                }
                // menuOpen and worldRunning are cleared after every pass, so run neither sends
                // keys to this text box nor updates the world while the cutscene runs.
                menuOpen = false;
                worldRunning = false;
            }
        }
        else
        {
            // Rooms larger than the screen scroll: the view starts centred and is pulled towards
            // the cursor sprite.
            int viewX = 0;
            int viewY = 0;
            if (mapWidth > MenuCanvas.screenWidth || mapHeight > MenuCanvas.screenHeight)
            {

                int wantedX = (mapWidth - MenuCanvas.screenWidth) >> 1;
                int wantedY = (mapHeight - MenuCanvas.screenHeight) >> 1;
                if (board != null && board.cursorId != -1)
                {
                    int dx2 = ((mapWidth >> 1) - board.posX[board.cursorId]) >> 1;
                    int dy2 = ((mapHeight >> 1) - board.posY[board.cursorId]) >> 1;
                    // The pull is three quarters of the cursor's distance from the room centre:
                    // halved first, then times 6 and shifted right by 2.
                    int dx = (dx2 * 6) >> 2;
                    int dy = (dy2 * 6) >> 2;
                    wantedX -= dx;
                    wantedY -= dy;
                }
                // mapWidth and mapHeight are the full scene size. Example: width 400 on a
                // 240 screen, sprite x 100 gives 80 - 75 = 5; clamping keeps the view inside the
                // map, and a map narrower than the screen yields 0.
                viewX = Math.max(0, Math.min(wantedX, mapWidth - MenuCanvas.screenWidth));

                viewY = Math.max(0, Math.min(wantedY, mapHeight - MenuCanvas.screenHeight));
            }
            // Room pixels are drawn at minus the view offset on a black screen, so a room smaller
            // than the screen keeps black margins right and below.
            if (backBuffer != null)
            {
                g.setColor(0);
                g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                g.drawImage(backBuffer, -viewX, -viewY, Graphics.TOP | Graphics.LEFT);
            }
            // Level 1 shows the typed digits at y 22, 10 pixels apart, centred using the width of
            // one digit character. With a 240-pixel screen, 5 digits and a 6-pixel character, the
            // first is drawn at (240 - 40 - 6) >> 1 = 97.
            if (currentLevel == 1 && digitCount > 0)
            {
                int oldColor = g.getColor();
                final int white = 0xffffff;
                final int yPos = 22;
                g.setColor(white);
                int start = (MenuCanvas.screenWidth - 10 * (digitCount - 1) - smallFont.charWidth(String.valueOf(digitCount - 1).charAt(0))) >> 1;
                for (int i = 0; i < digitCount; i++)
                {
                    TextRenderer.drawText(g, String.valueOf(keyBuffer[i]), start + 10 * i, yPos, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(oldColor);
            }
            if (board != null)
            {

                board.draw(g, viewX, viewY);
                // The health bar appears while the cursor shows frame 139 or 148; handleEvent sets
                // 139 for category 1 event 2.
                if (board.cursorId != -1 && (board.frame[board.cursorId] == 139 || board.frame[board.cursorId] == 148))
                {
                    renderHealthBar(g);
                }
            }
        }

        // Panel text is black on the map (level 2) and white elsewhere. Types 0, 2, 14 and 17 to
        // 21 show label 512 on the right and 527 on the left except type 21; information types
        // show 524 on the left; type 10 adds 528 on the right unless ended is set.
        if (menuOpen)
        {
            if (currentLevel == 2)
            {
                g.setColor(0);
            }
            else
            {
                g.setColor(0xFFFFFF);
            }
            g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
            g.setFont(smallFont);

            switch (menuType)
            {
                case 0:
                case 2:
                case 14:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                    if (menuType != 21)
                    {
                        TextRenderer.drawText(g, getString(527), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    TextRenderer.drawText(g, getString(512), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    break;
                case 1:
                case 3:
                case 4:
                case 5:
                case 8:
                case 9:
                case 11:
                case 13:
                case 15:
                case 16:
                    TextRenderer.drawText(g, getString(524), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case 10:
                    if (!ended)
                    {
                        TextRenderer.drawText(g, getString(524), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                        TextRenderer.drawText(g, getString(528), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    else
                    {
                        TextRenderer.drawText(g, getString(524), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    break;
            }
            paintMenu(g);
        }
        else if (!inStory && transitionType == 0 && MenuCanvas.screenState != 3)
        {
            if (currentLevel == 2)
            {
                g.setColor(0);
            }
            else
            {
                g.setColor(0xFFFFFF);
            }
            g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
            g.setFont(smallFont);

            if (cutsceneActive)
            {
                TextRenderer.drawText(g, getString(522), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                TextRenderer.drawText(g, getString(528), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
            else
            {
                // With no menu, story or transition, the labels show 512 on the left on level 1,
                // 527 on the left on the map when the cursor frame is 159, and 512 on the map or
                // 525 elsewhere on the right; with a dialog or bubble open, 527 and 512.
                if (!board.dialogOpen && board.bubbleId == -1)
                {
                    if (currentLevel == 2)
                    {
                        rightLabelId = 512;
                    }
                    else
                    {
                        rightLabelId = 525;
                    }

                    if ((currentLevel == 1))
                    {
                        TextRenderer.drawText(g, getString(512), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                    }

                    if ((currentLevel == 2))
                    {
                        if (board.frame[board.cursorId] == 159)
                        {
                            TextRenderer.drawText(g, getString(527), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }

                    TextRenderer.drawText(g, getString(rightLabelId), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                }
                else
                {
                    TextRenderer.drawText(g, getString(527), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                    TextRenderer.drawText(g, getString(512), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }
        if (saving)
        {
            int textColor = 0xEBE2B3;
            // Drawn last so it sits above the room and any menu.
            MenuCanvas.drawHighlightedText(g, getString(7441), MenuCanvas.screenWidth >> 1, MenuCanvas.screenHeight >> 1, 0, -1, textColor, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * setLoading(true) restarts the progress block; setLoading(false) also drops resumePending,
     * stops the loading background fill and marks input consumed.
     */
    public final void setLoading(boolean active)
    {
        loading = active;

        if (loading)
        {
            progressX = 0;
        }
        else
        {
            resumePending = false;
            clearColor = -1;
            menuCanvas.inputConsumed = true;
        }
    }

    /**
     * The block is 20 pixels wide and moves 3 pixels per call; on a 240-pixel screen it reaches x
     * 240 after 80 calls and restarts at -20. clearColor, when not -1, first fills the whole
     * screen.
     */
    public final void renderProgressBar(Graphics g)
    {
        if (clearColor != -1)
        {
            g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
            g.setColor(clearColor);
            g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        }
        int barY = MenuCanvas.screenHeight - 6;

        g.setClip(0, barY, MenuCanvas.screenWidth, 6);
        g.setColor(0);
        g.fillRect(0, barY, MenuCanvas.screenWidth, 6);
        g.setColor(0xCDCDCD);
        g.fillRect(0, barY + 1, MenuCanvas.screenWidth, 4);

        g.setColor(0);
        g.fillRect(progressX, barY, 20, 6);
        g.setColor(0xFFFFFF);
        g.fillRect(progressX + 1, barY + 1, 18, 4);

        if (progressX < MenuCanvas.screenWidth)
        {
            progressX += 3;
        }
        else
        {
            progressX = -20;
        }
        g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
    }

    private void renderHealthBar(Graphics g)
    {
        g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        // Image 156 is the frame; image 116 is a strip seen through a 13 x 9 window at (22, 5),
        // shifted up by animOffset, so each 9-pixel ammo step shows the next row of the strip.
        g.drawImage(SpriteManager.images[156], 2, 5, 0);
        g.setClip(22, 5, 13, 9);
        g.drawImage(SpriteManager.images[116], 22, 5 - animOffset, 0);

        // Five energy bars, 4 pixels wide and 6 apart from x 146; each is 2 pixels shorter and
        // starts 2 pixels lower, so all end at y 16 with heights 14, 12, 10, 8 and 6.
        int x = 146;
        int y = 2;
        int h = 14;
        int lifeDelta = 5 - energy;

        g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        g.setColor(0xFF0000);
        for (int i = 0; i < 5; i++)
        {

            // Fills the last energy bars of five: energy 2 lights bars 3 and 4, energy 0 or less
            // none, 5 or more all.
            if (i >= lifeDelta)
            {
                g.fillRect(x, y, 4, h);
            }

            x += 6;
            h -= 2;
            y += 2;
        }
    }

    /**
     * Draws the wipe over what render painted, and nothing while backBuffer is null. Type 2
     * reveals the new room above the edge at effectTicks with its sprites, fills below in black
     * and lets 8 random one-pixel rows within 20 pixels under the edge show the room.
     */
    public final void renderTransition(Graphics g)
    {
        g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        if (backBuffer == null)
        {
            return;
        }
        switch (transitionType)
        {
            case 1:
                g.setColor(0x000000);
                // Blackens the screen down to effectTicks, plus 8 stray 1 px lines within 20 px
                // below that edge.
                g.fillRect(0, 0, MenuCanvas.screenWidth, effectTicks);
                for (int i = 0; i < 8; i++)
                {
                    int ry = effectTicks + scaledRandom(20);
                    g.fillRect(0, ry, MenuCanvas.screenWidth, 1);
                }
                break;
            case 2:
                g.setClip(0, effectTicks, MenuCanvas.screenWidth, MenuCanvas.screenHeight - effectTicks);
                g.setColor(0);
                g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                g.setClip(0, 0, MenuCanvas.screenWidth, effectTicks);
                // Centring at mapHeight >> 1 puts the room's top at y 0, where render draws it
                // without scrolling.
                g.drawImage(backBuffer, MenuCanvas.screenWidth >> 1, mapHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                if (board != null)
                {
                    // The view offset is the centred one from render without the cursor pull,
                    // clamped the same way.
                    int dx = (mapWidth - MenuCanvas.screenWidth) >> 1;
                    int dy = (mapHeight - MenuCanvas.screenHeight) >> 1;
                    int viewX = Math.max(0, Math.min(dx, mapWidth - MenuCanvas.screenWidth));
                    int viewY = Math.max(0, Math.min(dy, mapHeight - MenuCanvas.screenHeight));
                    // Paint sprites
                    board.draw(g, viewX, viewY);

                }
                for (int i = 0; i < 8; i++)
                {
                    g.setClip(0, effectTicks + scaledRandom(20), MenuCanvas.screenWidth, 1);
                    g.setColor(0);
                    g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                    g.drawImage(backBuffer, MenuCanvas.screenWidth >> 1, mapHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
        }
    }

    /**
     * Stores the target and type for run. Type 2 loads the room right away, repainting between
     * steps so the loading bar moves; every other type waits for run.
     */
    private void startTransition(int id, byte type)
    {
        effectTicks = 0;
        targetLevel = id;
        transitionType = type;
        switch (type)
        {
            case 2:
                menuCanvas.repaint();
                menuCanvas.serviceRepaints();
                loadLevel(targetLevel);
                menuCanvas.repaint();
                menuCanvas.serviceRepaints();
                addScreenSprites();
                menuCanvas.repaint();
                menuCanvas.serviceRepaints();
                clearColor = -1;
                break;
        }
    }

    private static void openResource(String path)
    {
        // Resources are looked up through instance's class, so instance must be set before the
        // first call.
        resourceStream = instance.getClass().getResourceAsStream(path);
    }

    private static void closeResource()
    {
        try
        {
            // A failing close is ignored; resourceStream is cleared either way so the next
            // openResource starts afresh.
            resourceStream.close();
        }
        catch (Exception e)
        {
        }
        resourceStream = null;
        System.gc();
    }

    private static void unloadImage(int id)
    {
        SpriteManager.images[id] = null;
        // -1 marks the slot as not pending, so it is not loaded again until loadImage sets
        // it to 0.
        imageIds[id] = -1;
    }

    /**
     * Only queues the slot; nothing is read until loadAllImages or loadNextImage runs.
     */
    public static void loadImage(int id)
    {
        imageIds[id] = 0;
    }

    /**
     * Loads queued slots one by one until loadNextImage reports none left; an exception from it
     * stops loading and leaves the remaining slots queued.
     */
    public static void loadAllImages()
    {
        try
        {
            while (instance.loadNextImage() != -1)
            {
            }
        }
        catch (Exception e)
        {
        }
    }

    // Loads one pending image; returns -1 once nothing is left to load.
    private synchronized int loadNextImage()
    {
        // Returns after loading at most one slot. Slots 0, 3, 10 and 61, and 5 in chapter 20, are
        // reread even when an image is present, since their decoding depends on chapterId and a
        // cached copy may come from another chapter.
        for (int i = 0; i < imageIds.length; i++)
        {
            if (imageIds[i] != 0)
            {
                continue;
            }
            if (SpriteManager.images[i] == null || (i == 61 || i == 3 || i == 10 || i == 0 || (i == 5 && chapterId == 20)))
            {
                try
                {
                    System.gc();
                    openResource("/" + i + ".png");

                    // The PNG is read byte by byte into memory and the stream closed before
                    // decoding.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int b;
                    for (;;)
                    {
                        b = resourceStream.read();
                        if (b == -1)
                        {
                            break;
                        }
                        bos.write(b);
                    }
                    closeResource();
                    byte[] buffer = bos.toByteArray();
                    System.gc();
                    int id = i;
                    try
                    {
                        // The default path uses Image.createImage for everything except slots 0,
                        // 3, 10 and 61 outside chapter 0, with 61 also plain in chapter 13.
                        // Chapters 8, 1 and 20 still pass a few named slots through PngLoader with
                        // type 1.
                        if ((id != 61 && id != 3 && id != 10 && id != 0) || chapterId == 0 || (id == 61 && chapterId == 13))
                        {
                            if (chapterId == 8)
                            {
                                String path = null;
                                switch (id)
                                {
                                    case 2:
                                        path = "final_wall";
                                        break;
                                    case 19:
                                        path = "final_chair";
                                        break;
                                    case 60:
                                        path = "final_blood";
                                        break;
                                }
                                if (path != null)
                                {
                                    SpriteManager.images[id] = PngLoader.loadImage(new DataInputStream(new ByteArrayInputStream(buffer)), path, 1);
                                }
                                else
                                {
                                    SpriteManager.images[id] = Image.createImage(buffer, 0, buffer.length);
                                }
                            }
                            else if (chapterId == 1)
                            {
                                String path = null;
                                switch (id)
                                {
                                    case 67:
                                        path = "d_off_drawer";
                                        break;
                                    case 149:
                                        path = "d_off_paper1";
                                        break;

                                    case 135:
                                        path = "d_off_paper3";
                                        break;
                                    case 34:
                                        path = "d_off_shelf1";
                                        break;
                                    case 33:
                                        path = "d_off_shelf2";
                                        break;
                                    case 111:
                                        path = "d_off_deadplant";
                                        break;
                                    case 25:
                                        path = "d_off_desk";
                                        break;
                                }
                                if (path != null)
                                {
                                    SpriteManager.images[id] = PngLoader.loadImage(new DataInputStream(new ByteArrayInputStream(buffer)), path, 1);
                                }
                                else
                                {
                                    SpriteManager.images[id] = Image.createImage(buffer, 0, buffer.length);
                                }
                            }
                            else if (chapterId == 20)
                            {
                                String path = null;
                                switch (id)
                                {
                                    case 17:
                                        path = "e_s_room_shelf1";
                                        break;
                                    // In chapter 20, slot 5's data is also decoded into slot 171
                                    // under another name; buildScene draws 171 before flipping the
                                    // buffer and slot 5 afterwards.
                                    case 5:
                                        SpriteManager.images[171] = PngLoader.loadImage(new DataInputStream(new ByteArrayInputStream(buffer)), "e_s_room_ceiling",
                                            1);
                                        break;
                                }
                                if (path != null)
                                {
                                    SpriteManager.images[id] = PngLoader.loadImage(new DataInputStream(new ByteArrayInputStream(buffer)), path, 1);
                                }
                                if (path == null && SpriteManager.images[id] == null)
                                {
                                    SpriteManager.images[id] = Image.createImage(buffer, 0, buffer.length);
                                }
                            }
                            else
                            {
                                SpriteManager.images[id] = Image.createImage(buffer, 0, buffer.length);
                            }
                        }
                        else
                        {
                            String name = null;
                            boolean br = false;
                            switch (id)
                            {
                                case 10:
                                    name = "floor";
                                    break;
                                case 61:
                                    name = "light";
                                    br = true;
                                    break;
                                case 3:
                                    name = "ceiling";
                                    break;
                                case 0:
                                    name = "walls";
                                    break;
                            }
                            // The type passed to PngLoader follows chapterId: 1 gives 1, 2 gives
                            // 3, 3 gives 2, 8 gives 7, 13 gives 6, 14 to 16 give 4, and 17 gives 5
                            // except for slot 61, which falls through to 2 like chapter 3; all
                            // other chapters give 0.
                            int type = 0;
                            switch (chapterId)
                            {

                                case 1:
                                    type = 1;
                                    break;
                                case 2:
                                    type = 3;
                                    break;
                                case 17:
                                    if (!br)
                                    {
                                        type = 5;
                                        break;
                                    }
                                case 3:
                                    type = 2;
                                    break;
                                case 8:
                                    type = 7;
                                    break;
                                case 13:
                                    type = 6;
                                    break;
                                case 14:
                                case 15:
                                case 16:
                                    type = 4;
                                    break;
                            }
                            SpriteManager.images[id] = PngLoader.loadImage(new DataInputStream(new ByteArrayInputStream(buffer)), name, type);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    System.gc();
                    // Decode errors are swallowed, leaving the slot empty but no longer queued;
                    // read errors skip to the reset after the outer catch, so a failing slot is
                    // not retried.
                    imageIds[id] = -1;
                    if (loading)
                    {
                        menuCanvas.repaint();
                        menuCanvas.serviceRepaints();
                    }
                    System.gc();
                }
                catch (Exception e)
                {
                }
                imageIds[i] = -1;
                return 0;
            }
        }
        return -1;
    }



	/**
	 * Queues the chapter's shared background slots, sizes and clears backBuffer (white for map
	 * chapters 4 to 7, black otherwise), loads every queued image, then paints the static room.
	 * Some chapters draw a first layer, flip the whole buffer and draw the rest, so only the first
	 * layer ends up mirrored.
	 */
	private void buildScene() {
		backBuffer = null;
		if (
				(chapterId == 10) ||
				(chapterId == 11) ||
				(chapterId == 12) ) {
			imageIds[4] = 0;
			imageIds[5] = 0;
			GameMidlet.imageIds[2] = 0;
			GameMidlet.imageIds[23] = 0;
			GameMidlet.imageIds[8] = 0;
		} else if (chapterId == 20) {
			imageIds[5] = 0;
			GameMidlet.imageIds[2] = 0;
		} else if (chapterId == 9) {
			imageIds[4] = 0;
			GameMidlet.imageIds[2] = 0;
			GameMidlet.imageIds[23] = 0;
			GameMidlet.imageIds[8] = 0;
		} else if (
				(chapterId == 4) ||
				(chapterId == 5) ||
				(chapterId == 6) ||
				(chapterId == 7) ||
				(chapterId == 8) ||
				(chapterId == 18) ||
				(chapterId == 19) ||
				(chapterId == 21)) {
		} else {
			imageIds[3] = 0;
			imageIds[10] = 0;
			imageIds[0] = 0;
		}

		if ((chapterId == 4) ||
			(chapterId == 5) ||
			(chapterId == 6) ||
			(chapterId == 7) ||
			(chapterId == 8) ||
			(chapterId == 21) ||
			(chapterId == 18) ||
			(chapterId == 19)
		) {
			mapWidth = MenuCanvas.screenWidth;
			if ((chapterId == 21) ||
				(chapterId == 18) ||
				(chapterId == 19)
			) {
				mapHeight = 185;
			} else {
				mapHeight = MenuCanvas.screenHeight;
			}
		} else {
			mapWidth = 262;
			mapHeight = 185;		
		}


		backBuffer = Image.createImage(mapWidth,mapHeight);
		g2 = backBuffer.getGraphics();

		if (
			(chapterId == 6) ||
			(chapterId == 7) ||
			(chapterId == 4) ||
			(chapterId == 5)) {
			g2.setColor(0xFFFFFF);
		} else {
			g2.setColor(0x000000);
		}
		g2.fillRect(0,0,mapWidth,mapHeight);
		loadAllImages();
		
		if ((chapterId == 6) ||
			(chapterId == 7) ||
			(chapterId == 4) ||
			(chapterId == 5)) {


		} else {
		
		if ((chapterId == 18) || (chapterId == 19)) {
			// x places image 1 so that it ends at the horizontal centre; the mirror below repeats
			// it reversed on the right half, and later images are positioned from the same x.
			int x = (mapWidth >> 1) - SpriteManager.images[1].getWidth();
			g2.drawImage(SpriteManager.images[1], x, 0, Graphics.TOP | Graphics.LEFT);
			g2 = null;

			{
				// mirror the left half of the back buffer onto its right half
				Image tmpImage = backBuffer;
				int backBufferWidth = tmpImage.getWidth();
				int backBufferHeight = tmpImage.getHeight();
				int halfWidth = backBufferWidth >> 1;
				Image tmpImage2 = Image.createImage(backBufferWidth,backBufferHeight);
				Graphics tmpGraphics = tmpImage2.getGraphics();
				tmpGraphics.drawImage(tmpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				// Column halfWidth + i of the copy shows column halfWidth - 1 - i of the source:
				// the clip keeps one column and drawing at 2i + 1 shifts it there. With width 240,
				// column 120 receives 119 and column 239 receives 0.
				for (int i = 0; i < halfWidth; i++) {
					tmpGraphics.setClip(halfWidth + i, 0, 1, backBufferHeight);
					tmpGraphics.drawImage(tmpImage, (i << 1) + 1, 0, Graphics.TOP | Graphics.LEFT);
				}
				backBuffer = tmpImage2;
			}
			g2  =  backBuffer.getGraphics();
			g2.drawImage(SpriteManager.images[117], x+ 71, 59, Graphics.TOP | Graphics.LEFT);
			if(chapterId==19){
				g2.drawImage(SpriteManager.images[145], x+ 71, 136, Graphics.TOP | Graphics.LEFT);
				g2.drawImage(SpriteManager.images[130], x+ 71, 99, Graphics.TOP | Graphics.LEFT);
				g2.drawImage(SpriteManager.images[136], x+ 62, 120, Graphics.TOP | Graphics.LEFT);
			}
		} else if (chapterId == 8) {
							// Chapter 8 draws the wall, mirrors the buffer, then draws floor,
							// chair and blood unmirrored; pieces may start left of 0 and are
							// clipped.
							g2.drawImage(SpriteManager.images[2], 4, 59, Graphics.TOP | Graphics.LEFT);
							g2 = null;
							backBuffer = flipHorizontal(backBuffer);
							g2 = backBuffer.getGraphics();
							g2.drawImage(SpriteManager.images[10], -60, 138, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[19], -15, 79, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[60], 36, 113, Graphics.TOP | Graphics.LEFT);
		} else if ((chapterId == 10) || (chapterId == 11) || (chapterId == 12)) {
							// Chapters 10 to 12 share the first five pieces and differ in the
							// furniture; chapter 10 shows image 50 only once flags[25] is set.
							g2.drawImage(SpriteManager.images[2], 27, 58, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[4], 2, 0, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[23], 0, 47, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[8], 181, 61, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[5], 0, 134, Graphics.TOP | Graphics.LEFT);
							if (chapterId == 10) {
								g2.drawImage(SpriteManager.images[9], 79, 71, Graphics.TOP | Graphics.LEFT);
								if (GameMidlet.flags[25]) {
									g2.drawImage(SpriteManager.images[50], 94, 83, Graphics.TOP | Graphics.LEFT);
								}
							} else if (chapterId == 11) {
								g2.drawImage(SpriteManager.images[52], 92, 68, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[19], 63, 89, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[6], 109, 13, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[60], 115, 122, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[56], 196, 84, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[58], 0, 73, Graphics.TOP | Graphics.LEFT);
							} else if (chapterId == 12) {
								g2.drawImage(SpriteManager.images[52], 92, 68, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[19], 63, 89, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[6], 109, 13, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[54], 60, 92, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[62], 37, 150, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[78], 118, 139, Graphics.TOP | Graphics.LEFT);                            
							}
		} else if (chapterId == 20) {
							// Chapter 20 draws the ceiling version of slot 5 (slot 171) low, flips
							// the buffer upside down so row r moves to mapHeight - 1 - r, then
							// draws slot 5 itself at the same y unflipped.
							g2.drawImage(SpriteManager.images[171], 0, 134, Graphics.TOP | Graphics.LEFT);
							g2 = null;
							backBuffer = flipVertical(backBuffer);
							
							g2 = backBuffer.getGraphics();
							g2.drawImage(SpriteManager.images[5], 0, 134, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[21], 142, 149, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[2], 28, 49, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[17], 184, 70, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[24], -23, 47, Graphics.TOP | Graphics.LEFT);
		} else if (chapterId == 9) {
							// Chapter 9 flips image 4 the same way and then draws it again at the
							// top, so it appears at both edges.
							g2.drawImage(SpriteManager.images[4], 1, 0, Graphics.TOP | Graphics.LEFT);
							g2 = null;
							backBuffer = flipVertical(backBuffer);
							g2 = backBuffer.getGraphics();
							g2.drawImage(SpriteManager.images[2], 27, 58, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[23], 0, 47, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[8], 181, 61, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[4], 1, 0, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[42], 136, 68, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[42], 59, 63, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[150], 66, 74, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[79], 94, 148, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[142], 86, 12, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[38], 0, 122, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[129], 206, 102, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[71], 157, 112, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[48], 210, 141, Graphics.TOP | Graphics.LEFT);
		} else {

			if (
							(chapterId == 21)
							) {
				g2.drawImage(SpriteManager.images[18], 56, 55, Graphics.TOP | Graphics.LEFT);
			}	else {
							// Chapters other than 21 start with ceiling (3), floor (10) and walls
							// (0); chapters 1, 13 and 17 add image 61 before the flip. The listed
							// chapters are then mirrored, and the per-chapter pieces drawn after
							// it keep their orientation.
							g2.drawImage(SpriteManager.images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[10], 0, 137, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[0], 0, 32, Graphics.TOP | Graphics.LEFT);
							switch (chapterId) {
							case 1:
								g2.drawImage(SpriteManager.images[61], 87, 18, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[25], 0, 105, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[149], 0, 111, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[135], 84, 89, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[34], 120, 81, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[33], 200, 48, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[111], 9, 98, Graphics.TOP | Graphics.LEFT);
								g2 = null;
	
								{
									// overlay image 67 on the matching part of the scene, then mirror it
									Image tmpImage = SpriteManager.images[170] = Image.createImage(SpriteManager.images[67].getWidth(),SpriteManager.images[67].getHeight());
									g2 = tmpImage.getGraphics();
									// The x offset reduces to 230 - mapWidth, which is -32 for this
									// chapter's 262-wide buffer, so slot 170 copies the scene from
									// x 32, y 136. After the horizontal flip below, that area
									// starts at x 230 minus the width of image 67, where the
									// flipped slot 170 lines up with it.
									g2.drawImage(backBuffer, 200 - (SpriteManager.images[67].getWidth() - 30) + SpriteManager.images[67].getWidth() - mapWidth, -136, Graphics.TOP | Graphics.LEFT);
									g2.drawImage(SpriteManager.images[67], 0, 0, Graphics.TOP | Graphics.LEFT);
									SpriteManager.images[170] = flipHorizontal(SpriteManager.images[170]);
								}
								break;
												case 13:
													g2.drawImage(SpriteManager.images[61], 87, 18, Graphics.TOP | Graphics.LEFT);
													break;
												case 17:
													g2.drawImage(SpriteManager.images[61], 87, 18, Graphics.TOP | Graphics.LEFT);
													break;
											}

												if (
													(chapterId == 1) ||
													(chapterId == 14) ||
													(chapterId == 15) ||
													(chapterId == 16) ||
													(chapterId == 17) ||
													(chapterId == 2) ||
													(chapterId == 3)) {
													g2 = null;
													backBuffer = flipHorizontal(backBuffer);
													g2  =  backBuffer.getGraphics();
												}
												switch (chapterId) {
		
												case 0:
													g2.drawImage(SpriteManager.images[111], 102, 104, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[25], 0, 105, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[149], 0, 111, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[135], 84, 89, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[34], 120, 81, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[33], 200, 48, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[44], 36, 84, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[70], 93, 60, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[81], 95, 46, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[36], 76, 107, Graphics.TOP | Graphics.LEFT);
													break;
												case 1:
													g2.drawImage(SpriteManager.images[65], 141, 116, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[59], 0, 95, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[101], 208, 84, Graphics.TOP | Graphics.LEFT);
													break;
		
												case 2:
													g2.drawImage(SpriteManager.images[77], 35, 82, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[84], 237, 89, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[86], 192, 93, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[46], 49, 105, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[28], 32, 0, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[7], 80, 110, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[49], 7, 104, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[99], 193, 150, Graphics.TOP | Graphics.LEFT);
													break;
		
												case 3:
													g2.drawImage(SpriteManager.images[29], 130, 85, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[43], 0, 119, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[64], 168, 137, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[82], 168, 116, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[30], 107, 122, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[51], 192, 104, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[119], 112, 105, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[55], 0, 55, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[76], 207, 105, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[80], 50, 40, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[22], 47, 56, Graphics.TOP | Graphics.LEFT);
													break;
		
												case 13:
													g2.drawImage(SpriteManager.images[87], 86, 84, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[27], 222, 58, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[73], 179, 79, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[20], 0, 86, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[40], 90, 137, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[74], 107, 87, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[160], 168, 154, Graphics.TOP | Graphics.LEFT);
													break;

												case 14:
												case 15:
												case 16:
													if (chapterId == 14) {
														g2.drawImage(SpriteManager.images[98], 198, 102, Graphics.TOP | Graphics.LEFT);
													}
													g2.drawImage(SpriteManager.images[11], 96, 97, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[45], 94, 52, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[121], 78, 53, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[127], 144, 58, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[35], 0, 81, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[41], 199, 74, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[31], 40, 87, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[91], 144, 88, Graphics.TOP | Graphics.LEFT);
													break;
		
												case 17:
													g2.drawImage(SpriteManager.images[32], 0, 54, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[57], 0, 0, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[154], 148, 120, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[17], 184, 82, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[13], 56, 74, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[124], 163, 121, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[68], 0, 134, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[100], 121, 168, Graphics.TOP | Graphics.LEFT);
													break;
												}
			}
															
			}
		
		

		

		}

		// Map pages: chapters 4 and 6 draw page image 14 or 12 labelled "1", chapters 5 and 7 draw
		// 16 or 15 labelled "2", all at the 160-pixel square's offset; chapter 5 adds 153 once
		// flags[5] is set and 164 before.
		if ((chapterId == 6) ||
			(chapterId == 7) ||
			(chapterId == 4) ||
			(chapterId == 5)) {

			int id = 0;
			switch(chapterId){
			case 4:
				id = 14;
				break;
			case 5:
				id = 16;
				break;
			case 6:
				id = 12;
				break;
			case 7:
				id = 15;
				break;
			}

			g2.drawImage(SpriteManager.images[id], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);

			if (chapterId == 5) {
				if (flags[5]) {
					g2.drawImage(SpriteManager.images[153], offsetX+92, offsetY+94, Graphics.TOP | Graphics.LEFT);
				} else {
					g2.drawImage(SpriteManager.images[164], offsetX+96, offsetY+93, Graphics.TOP | Graphics.LEFT);
				}
			}

			g2.setColor(0);
			if ((chapterId == 4) ||
			(chapterId == 6)) {
				g2.drawString("1", offsetX + 2, offsetY + 2, Graphics.TOP | Graphics.LEFT);
			} else {
				g2.drawString("2", offsetX + 2, offsetY + 2, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		g2 = null;
	}

	/**
	 * Returns a mirrored copy: each one-pixel column i of the new image is clipped and the source
	 * drawn at 2i + 1 - width, so column i shows source column width - 1 - i.
	 */
	private static Image flipHorizontal(Image source) {
		Image flipped;
		int width = source.getWidth();
		int height = source.getHeight();
		Graphics graphics = (flipped = Image.createImage(width,height)).getGraphics();
		for (int i = 0; i < width; i++) {
			graphics.setClip(i, 0, 1, height);
			graphics.drawImage(source, 0 - (width - ((i + 1) << 1)) - 1, 0, 0);
		}
		return flipped;
	}

	/**
	 * Same as flipHorizontal for rows: row i of the copy shows source row height - 1 - i.
	 */
	private static Image flipVertical(Image source) {
		Image flipped;
		int width = source.getWidth();
		int height = source.getHeight();
		Graphics graphics = (flipped = Image.createImage(width,height)).getGraphics();
		for (int i = 0; i < height; i++) {
			graphics.setClip(0, i, width ,1);
			graphics.drawImage(source, 0, 0 - (height - ((i + 1) << 1)) - 1, 0);
		}
		return flipped;
	}

	/**
	 * Returns the highest index below end holding key, or -1; the scan always runs down to index
	 * 0.
	 */
	private static int lastIndexOf(int[] a, int fromIndex, int end, int key) {
		int hi = end - 1;
		for (int i = hi; i >= 0; i--) {
			if (key == a[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Loads the stage tables for the current language and the labels they refer to. range lists
	 * the stages to keep, and null keeps all of them. Stages not kept stay null in textIndexes.
	 */
	final void loadResources(int[] range) {
		textIndexes = null;
		labels = null;
		System.gc();
		if (range != null) {
			// The caller's array is sorted in place, ascending, by a bubble sort that stops after
			// a pass without swaps; callers in this class pass fresh arrays.
			for (int i = range.length - 1, swapped = -1; i > 0 && swapped != 0; i--) {
				swapped = 0;
				for (int j = 0; j < i; j++) {
					if (range[j] > range[j + 1]) {
						int tmp = range[j];
						range[j] = range[j+1];
						range[j+1] = tmp;
						swapped++;
					}
				}
			}
		}
		try {
			Vector wantedTexts = new Vector();
			// The stage file starts with a stage count byte; each stage is a count byte and that
			// many big-endian shorts. Kept stages store their shorts and queue them in
			// wantedTexts, others are skipped two bytes per entry.
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/l_" + language + "_vincent.bin"));
			int nbStages = dis.readUnsignedByte();
			textIndexes = new short[nbStages][];
			// While loading, a repaint runs every nbStages / 5 stages so the bar keeps moving.
			int b = nbStages / 5;
			for (int stage = 0; stage < nbStages; stage++) {
				int nbNums = dis.readUnsignedByte();
				if (range == null || lastIndexOf(range, 0, range.length, stage) != -1) {
					textIndexes[stage] = new short[nbNums];
					for (int i = 0; i < nbNums; i++) {
						int k;
						Short s = new Short((short) (k = dis.readShort()));
						textIndexes[stage][i] = (short) k;
						wantedTexts.addElement(s);
					}
				} else {
					dis.skipBytes(nbNums << 1);
				}
				if (loading && stage % b == 0) {
					menuCanvas.repaint();
					menuCanvas.serviceRepaints();
				}
			}
			dis.close();
			// The text file holds an int count and then modified-UTF strings, each with a two-byte
			// length; unwanted strings are skipped by that length. Reading stops once every queued
			// index has been found, so later strings are never read.
			dis = new DataInputStream(getClass().getResourceAsStream("/l_" + language + "_txt.bin"));
			b = dis.readInt();
			labels = new String[b];
			int c = b / 15;
			for (int i = 0; i < b && wantedTexts.size() != 0; i++) {
				// removeElement drops one queued copy per index; an index queued twice leaves a
				// copy behind, and the loop then reads on to the last label.
				if (wantedTexts.removeElement(new Short((short) i))) {
					labels[i] = dis.readUTF();
				} else {
					dis.skipBytes(dis.readUnsignedShort());
				}
				if (loading && i % c == 0) {
					menuCanvas.repaint();
					menuCanvas.serviceRepaints();
				}
			}
			// Only IOException is caught here; other exceptions reach the caller, and textIndexes
			// may then hold a partial set.
			dis.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Ids pack the stage in the high byte and the entry in the low byte: 7441 is stage 29, entry
	 * 17, and 2818 is stage 11, entry 2. Returns "-" before any labels are loaded and "---" for a
	 * skipped label; a stage that was not kept has a null row, so ids must come from kept stages.
	 */
	final String getString(int id) {
		int stage = (id >> 8) & 0xFF;
		int label = id & 0xFF;
		String s;
		if (labels == null) {
			s = "-";
		} else if ((s = labels[textIndexes[stage][label]]) == null) {
			s = "---";
		}
		return s;
	}

	/**
	 * Finds the longest prefix ending at a break character that is not followed by another and
	 * still fits with a trailing hyphen; breaks fall after positions 1 to length - 3 only. Returns
	 * the whole word when no prefix fits.
	 */
	private static String wrapAtSeparator(String txt, final int maxw, Font smallFont) {
		int txtLen = txt.length() - 2;
		String line = "";
		for (int i = 1; i < txtLen; i++) {
			if ((activeBreakChars.indexOf(txt.charAt(i)) != -1) && (activeBreakChars.indexOf(txt.charAt(i+1)) == -1)) {
				String candidate = txt.substring(0, i + 1) + "-";
				if (smallFont.stringWidth(candidate) > maxw) {
					break;
				}
				line = candidate;
				i++;
			}
		}
		if ("".equals(line)) {
			line = txt;
		}

		return line;
	}

	/**
	 * Breaks after a non-break character followed by another non-break character, unless the pair
	 * is one of the listed clusters, adds a hyphen and keeps the longest candidate that fits;
	 * after each break it jumps past the next run of non-break characters. Returns the whole word
	 * when none fits.
	 */
	private static String wrapSyllables(String txt, final int maxw, Font smallFont) {
		int txtLen = txt.length() - 2;
		String line = "";
		for (int i = 1; i < txtLen; i++) {
			if (activeBreakChars.indexOf(txt.charAt(i)) == -1) {
				if (activeBreakChars.indexOf(txt.charAt(i + 1)) != -1) {
					i++;
				} else if ("ch,lh,nh;bl,cl,fl,gl,pl,tl,vl;br,cr,fr,pr,tr".indexOf(txt.substring(i, i+2)) == -1) {
					String candidate = txt.substring(0, i + 1) + "-";
					if (smallFont.stringWidth(candidate) > maxw) {
						break;
					}
					line = candidate;
					i += 2;
					for (; i < txtLen && activeBreakChars.indexOf(txt.charAt(i)) == -1; i++);
				}
			}
		}
		if ("".equals(line)) {
			line = txt;
		}

		return line;
	}

	public static String[] wrapText(String txt, int maxWidth) {
		return splitText(txt, maxWidth, smallFont);
	}

    /**
     * '^' marks a forced line break and '+' a space that does not break. Text is cut into tokens
     * ending at a space, '/' or newline, each keeping its delimiter, and tokens are added to a
     * line while it fits maxWidth.
     */
    public static String[] splitText(String str, int maxWidth, Font smallFont) {
        String originalStr;
        // Each pass replaces one '^'; the loop ends when a pass leaves the same string object.
        do {
            originalStr = str;
            int index;
            if ((index = str.indexOf("^")) > -1) {
                str = str.substring(0, index) + "\n" + str.substring(index + 1);
            }
        } while (str != originalStr);
        // Fast path: text that fits and has no line break comes back as one line.
        if (smallFont.stringWidth(str) <= maxWidth && str.indexOf('\n') == -1) {
            return new String[]{str.replace('+', ' ')};
        }
        Vector lines = new Vector();
        String line = "";
        while (str.length() > 0) {
            int nextSpace = str.indexOf(' ');
            int nextSlash = str.indexOf('/');
            if (nextSlash != -1 && (nextSlash < nextSpace || nextSpace == -1)) {
                nextSpace = nextSlash;
            }
            int nextLine = str.indexOf('\n');
            boolean isBlankLine = false;
            if (nextLine != -1 && (nextLine < nextSpace || nextSpace == -1)) {
                nextSpace = nextLine;
                isBlankLine = true;
            }
            String toAdd;
            if (nextSpace != -1) {
                toAdd = str.substring(0, nextSpace + 1);
            } else {
                toAdd = str;
            }
            String text = toAdd.replace('+', ' ');
            // A token that does not fit ends the current line without being consumed, so it starts
            // the next one; only a token too long for an empty line is split by language rules.
            if (smallFont.stringWidth(line + text) <= maxWidth) {
                line = line + text;
                str = str.substring(text.length());
            } else {
                if (line.length() == 0) {
                    // A single word is wider than the line: break it by language rules
                    if (language.equals("")) {
                        activeBreakChars = separatorChars;
                        line = wrapAtSeparator(text, maxWidth, smallFont);
                    } else if (language.equals("")) {
                        activeBreakChars = altSeparatorChars;
                        line = wrapAtSeparator(text, maxWidth, smallFont);
                    } else if (language.equals("")) {
                        activeBreakChars = extraSeparatorChars;
                        line = wrapAtSeparator(text, maxWidth, smallFont);
                    } else if (language.equals("")) {
                        activeBreakChars = hyphenBreakChars;
                        int lastIndex = text.length() - 1;
                        String candidate;
                        String best = "";
                        for (int index = 0; index < lastIndex; index++) {
                            if (activeBreakChars.indexOf(text.charAt(index)) == -1) {
                                if (activeBreakChars.indexOf(text.charAt(index + 1)) == -1) {
                                    if (text.charAt(index + 1) == 'l' || text.charAt(index + 1) == 'L' || text.charAt(index + 1) == 'r' || text.charAt(index + 1) == 'R') {
                                        candidate = text.substring(0, index) + "-";
                                    } else {
                                        candidate = text.substring(0, index + 1) + "-";
                                    }
                                    if (smallFont.stringWidth(candidate) > maxWidth) {
                                        break;
                                    }
                                    best = candidate;
                                    index += 2;
                                    while (index < lastIndex && activeBreakChars.indexOf(text.charAt(index)) == -1) {
                                        index++;
                                    }
                                } else {
                                    index++;
                                }
                            }
                        }
                        line = "".equals(best) ? text : best;
                    } else if (language.equals("")) {
                        activeBreakChars = syllableBreakChars;
                        line = wrapSyllables(text, maxWidth, smallFont);
                    } else {
                        activeBreakChars = "";
                        line = wrapAtSeparator(text, maxWidth, smallFont);
                    }
                    // Split lines end in an added hyphen, so length - 1 characters of the token
                    // were used: a line of "abc-" consumes three.
                    str = str.substring(line.length() - 1);
                }
                isBlankLine = true;
            }
            // A line is emitted after a newline token, after an overflow or at the end of the
            // text; its newlines become spaces and it is trimmed.
            if (!(isBlankLine || str.length() == 0)) continue;
            lines.addElement(line.replace('\n', ' ').trim());
            line = "";
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private void loadMessage(int y) {
        setMessage(getString(y));
    }

    /**
     * Starts an empty panel: clears rows, selection and heights, and wraps the title to the screen
     * width; null leaves no title.
     */
    private void setMessage(String content) {
        this.items = new Vector();
        this.contentHeight = 0;
        this.targetScrollY = 0;
        this.scrollY = 0;
        this.selectedIndex = 0;
        this.hasActions = false;
        this.selectedAction = -1;
        this.panelHeight = 0;
        this.titleHeight = 0;
        this.blinkCounter = 0;
        this.blinkVisible = true;
        if (content != null) {
            this.titleLines = wrapText(content, MenuCanvas.screenWidth);
        } else {
            this.titleLines = null;
        }
    }

    /**
     * Queues one page pair; the first call creates the queue.
     */
    private void addOption(int y, int y1) {
        int[] newOption = new int[]{y, y1};
        if (this.pages == null) {
            this.pages = new Vector();
        }
        this.pages.addElement(newOption);
    }

    /**
     * Shows the first queued page: its title, or none for -1, and its remaining ids as value
     * lines.
     */
    private void layoutItems() {
        int textID;
        int[] opt = (int[]) this.pages.firstElement();
        if ((textID = opt[0]) != -1) {
            loadMessage(textID);
        } else {
            setMessage((String) null);
        }
        int i = 1;
        while (i < opt.length) {
            appendValueLine(opt[i]);
            i++;
        }
    }

    private void appendValueLine(int localizationID) {
        String text;
        int index;
        // Only the first <VALUE> is replaced, with counters[11]; with counters[11] at 3 the marker
        // reads 3.
        if ((index = (text = getString(localizationID)).indexOf("<VALUE>")) != -1) {
            text = text.substring(0, index) + counters[11] + text.substring(index + "<VALUE>".length(), text.length());
        }
        addEntry(-1, text);
    }

    private void addLocalizedLine(int action, int localizationID) {
        addEntry(action, getString(localizationID));
    }

    /**
     * Text is wrapped to the screen width minus 8, one row per line, all rows sharing one info
     * array so they highlight together, each smallFontHeight + 1 high. An image is one row of its
     * height plus 3. The first entry's action becomes the selection.
     */
    private void addEntry(int action, Object entry) {
        int[] info = null;
        int lines = 1;
        this.hasActions |= action != -1;
        if (this.items.size() == 0) {
            this.selectedAction = action;
        }
        if (entry instanceof String) {
            info = new int[]{0, action, smallFontHeight + 1};
            String text = (String) entry;
            String[] textLines = wrapText(text, MenuCanvas.screenWidth - 4 * 2);
            lines = textLines.length;
            int i = 0;
            while (i < textLines.length) {
                this.items.addElement(new Object[]{info, textLines[i]});
                i++;
            }
        } else if (entry instanceof Image || entry.getClass().getName().indexOf("Image") > -1) {
            Image image = (Image) entry;
            info = new int[]{1, action, image.getHeight() + 2 + 1, image.getWidth()};
            this.items.addElement(new Object[]{info, image});
        }
        // panelHeight stops growing at maxPanelHeight while contentHeight keeps the full total.
        // With a 12-pixel font rows are 13 high and the usual limit is 40, so a fourth row leaves
        // panelHeight at 40 and contentHeight at 52.
        if (info != null) {
            this.contentHeight += info[2] * lines;
            this.panelHeight += info[2] * lines;
            this.panelHeight = Math.min(this.panelHeight, this.maxPanelHeight);
        }
    }
    /**
     * Handles one key for the open panel and recomputes its scroll. With skipfetch true the key is
     * still read but navigation is skipped and only the layout is refreshed; finishLayout uses
     * that to set the first selection.
     */
    private void processKey(boolean skipfetch) {
        int i = this.menuCanvas.consumeKey();

        // Menu navigation, unless only the layout is to be refreshed
        if (!skipfetch) {
            switch (i) {
                case -1:  // up
                case 1:
                case Canvas.KEY_NUM2:
                    // Up and down wrap around only when the current row has an action and there
                    // are more than two rows; information boxes stop at the ends.
                    if (this.selectedIndex > 0) {
                        this.selectedIndex--;
                    } else if (this.selectedAction != -1 && this.items.size() > 2) {
                        this.selectedIndex = this.items.size() - 1;
                    }
                    break;

                case -6:  // down
                case 6:
                case Canvas.KEY_NUM8:
                    if (this.selectedIndex < this.items.size() - 1) {
                        this.selectedIndex++;
                    } else if (this.selectedAction != -1 && this.items.size() > 2) {
                        this.selectedIndex = 0;
                    }
                    break;

                case -22: // back
                case 22:
                    // Back is ignored for the information types listed. For type 10 it clears the
                    // history and pages and runs checkAutoAdvance unless ended blocks it;
                    // otherwise it shows the next queued page or closes the panel.
                    if (this.menuType != 1 && this.menuType != 3 && this.menuType != 4 && this.menuType != 5 &&
                        this.menuType != 8 && this.menuType != 9 && this.menuType != 13 && this.menuType != 15 &&
                        this.menuType != 16 && this.menuType != 11) {
                        if (this.menuType == 10) {
                            if (ended) break;
                            this.history.removeAllElements();
                            this.pages = null;
                            checkAutoAdvance();
                        }
                        if (this.pages != null) {
                            this.pages.removeElementAt(0);
                            if (!this.pages.isEmpty()) {
                                layoutItems();
                                finishLayout(this.menuType);
                                skipfetch = true;
                                break;
                            }
                            this.pages = null;
                        }
                        // Closing goes through performAction(4), which reads menuType as the
                        // pending action. A type 2 bubble menu instead closes in place, and only
                        // when no earlier panel is stacked.
                        if (this.menuType != 2) {
                            performAction(4);
                        } else if (this.history.size() == 0) {
                            this.menuOpen = false;
                            this.menuType = -1;
                            this.worldRunning = true;
                            this.pages = null;
                            inputLocked = false;
                        }
                    }
                    // Back marks input consumed and returns without re-laying out, except when a
                    // next page was shown, which breaks out to the scroll logic below.
                    this.menuCanvas.inputConsumed = true;
                    return;

                case -21: // confirm
                case -20:
                case 20:
                case 21:
                case Canvas.KEY_NUM5:
                    // Check if we can fire action or allow info-only
                    if (this.menuType == 21) return;
                    if (ended) ended = false;

                    // A panel with actions needs a row with an action selected; one without
                    // actions always proceeds.
                    if ((this.hasActions && this.selectedAction != -1) || !this.hasActions) {
                        if (this.menuType == 10 || this.menuType == 11) {
                            this.advanceCount++;
                        }

                        if (this.pages != null) {
                            this.pages.removeElementAt(0);
                            if (!this.pages.isEmpty()) {
                                layoutItems();
                                finishLayout(this.menuType);
                                skipfetch = true;
                                break;
                            } else {
                                this.pages = null;
                            }
                        }

                        this.menuCanvas.inputConsumed = true;
                        int selectedAction = this.selectedAction;
                        // The action is copied first because performAction may open another panel
                        // and change selectedAction.
                        performAction(this.selectedAction);

                        // After the settings choices 11, 14, 15, 17 and 18 the panel also steps
                        // back one level, and it closes when no earlier panel remains.
                        if (selectedAction == 11 || selectedAction == 14 || selectedAction == 15 ||
                            selectedAction == 17 || selectedAction == 18) {
                            performAction(4);
                            if (this.history.size() == 0) {
                                this.menuOpen = false;
                                this.menuType = -1;
                                this.worldRunning = true;
                                this.pages = null;
                                inputLocked = false;
                            }
                        }

                        // Closing an information box clears the history and lets checkAutoAdvance
                        // start whatever follows.
                        if (selectedAction == -1) {
                            this.history.removeAllElements();
                            checkAutoAdvance();
                        }
                        return;
                    }
                    break;

                default:
                    break;
            }
        }

        if (i != Integer.MIN_VALUE || skipfetch) {
            // Scroll logic
            this.menuCanvas.inputConsumed = true;

            // Every row is taken to be as high as the first one. targetScrollY ends at
            // selectedIndex rows; information boxes first clamp selectedIndex so the last
            // screenful stays full, so 7 rows with 3 visible allow at most 4.
            int itemHeight = ((int[]) ((Object[]) this.items.elementAt(0))[0])[2];
            int visibleItems = (this.panelHeight - this.titleHeight) / itemHeight;
            this.targetScrollY = -itemHeight;

            // Bound scrolling within visible items
            if (this.selectedAction == -1 && this.selectedIndex > this.items.size() - visibleItems) {
                this.selectedIndex = this.items.size() - visibleItems;
            }

            for (int i2 = 0; i2 <= this.selectedIndex; i2++) {
                if (i2 == this.selectedIndex) {
                    this.selectedAction = ((int[]) ((Object[]) this.items.elementAt(i2))[0])[1];
                }
                this.targetScrollY += itemHeight;
            }

            // In action panels one row above the selection stays visible, and at the last row one
            // more: with 13-pixel rows and row 4 of 5 selected, the target is 52 - 13 - 13 = 26.
            if (this.selectedAction != -1 && this.selectedIndex > 0) {
                this.targetScrollY -= itemHeight;
                if (this.selectedIndex >= this.items.size() - 1) {
                    this.targetScrollY -= itemHeight;
                }
            }
        }

        // Blink the scroll arrows
        if (this.scrollable) {
            // scrollY follows targetScrollY only in scrollable panels; blinkCounter counts calls,
            // not frames with input.
            this.scrollY = this.targetScrollY;
            this.blinkCounter++;
            if (this.blinkCounter > blinkPeriod) {
                this.blinkCounter = 0;
                this.blinkVisible = !this.blinkVisible;
            }
        }
    }

    /**
     * Runs when an information box or dialogue ends. Branches are tried in order: dialogue 1 just
     * clears; level 19 with flags[5] goes to level 3; dialogue 0 starts the target round; level 16
     * with flags 27 to 29 goes to level 17.
     */
    private void checkAutoAdvance() {
        if (this.dialogueId == 1) {
            this.dialogueId = -1;
        } else if (this.currentLevel == 19 && flags[5]) {
            startTransition(3, (byte) 3);
        } else if (this.dialogueId == 0) {
            this.dialogueId = -1;
            SpriteManager.mode = 0;

            // Place the target at one of the preset offsets
            int[] offsets = SpriteManager.offsetTable;
            SpriteManager.baseX = 79;
            SpriteManager.baseY = 71;
            // Target round: one of the first three offsetTable pairs is picked, so offsetIndex 2
            // reads offsetTable[4] and [5]; hotspot 49 is a 10 x 10 box whose corner is base +
            // offset - 10 + 5. Timers restart from now.
            SpriteManager.offsetIndex = scaledRandom(3);
            SpriteManager.targetX = SpriteManager.baseX + offsets[SpriteManager.offsetIndex * 2] - 10;
            SpriteManager.targetY = SpriteManager.baseY + offsets[SpriteManager.offsetIndex * 2 + 1] - 10;
            SpriteManager.blinkPhase = 0;

            this.board.addStyledText(getString(7435), 49, 3,
                    SpriteManager.targetX + 5, SpriteManager.targetY + 5, 10, 10, (byte) 1);
            SpriteManager.selectedSlot = SpriteManager.getSlot(49);
            SpriteManager.hitCount = SpriteManager.phase = 0;

            SpriteManager.blinkTime = System.currentTimeMillis();
            SpriteManager.lastMoveTime = System.currentTimeMillis();
            SpriteManager.stateTime = System.currentTimeMillis();
        } else if (this.currentLevel == 16 && flags[27] && flags[28] && flags[29]) {
            startTransition(17, (byte) 3);
        }
    }

    /**
     * The panel sits just above the footer line. With a 320-pixel screen, a 12-pixel font (footer
     * 14) and panelHeight 56, the top border is at 320 - 56 - 2 - 14 = 248.
     */
    private void paintMenu(Graphics g) {
        g.setFont(smallFont);
        int footerHeight = smallFontHeight + 2;
        int bottomY = MenuCanvas.screenHeight - this.panelHeight - 2 - footerHeight;

        // Draw full menu area background
        g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        g.setColor(0x00000000); // black border top
        g.drawLine(0, bottomY, MenuCanvas.screenWidth, bottomY);
        bottomY += 1;

        g.setColor(0x00EBE2B3); // background fill
        g.fillRect(0, bottomY, MenuCanvas.screenWidth, this.panelHeight);
        bottomY += 1;

        g.setColor(0x00000000); // title text

        // A first title line equal to label 7446 or 7430 selects a special text colour, used for
        // the title and again for the rows.
        if (this.titleLines != null) {
            if (this.titleLines[0].equals(getString(7446))) {
                g.setColor(0x001C0E70);
            } else if (this.titleLines[0].equals(getString(7430))) {
                g.setColor(0x00A20B8A);
            }
            for (int row = 0; row < this.titleLines.length; row++) {
                TextRenderer.drawText(g, this.titleLines[row], menuTextX, bottomY, 0);
                bottomY += smallFontHeight;
            }
            g.setColor(0x00000000);
            g.drawLine(0, bottomY, MenuCanvas.screenWidth, bottomY);
            bottomY += 1;
            bottomY += 2;
        }

        // Begin scroll area
        g.setClip(0, bottomY, MenuCanvas.screenWidth, MenuCanvas.screenHeight - bottomY - footerHeight + 1);

        // The down arrow appears while more rows lie below; in a suspended game the test is looser
        // by two rows.
        if (this.scrollable && this.blinkVisible) {
            if (this.selectedIndex > 0 && scrollArrowUp != null) {
                g.drawImage(scrollArrowUp, MenuCanvas.screenWidth - scrollArrowUp.getWidth() - 1, bottomY, 0);
            }
            int itemHeight = ((int[]) ((Object[]) this.items.elementAt(0))[0])[2];
            int visibleItems = (this.panelHeight - this.titleHeight) / itemHeight;
            if (this.gameSuspended) {
                if (this.selectedIndex + visibleItems <= this.items.size() + 1 && scrollArrowDown != null) {
                    g.drawImage(scrollArrowDown, MenuCanvas.screenWidth - scrollArrowDown.getWidth() - 1,
                            MenuCanvas.screenHeight - footerHeight - scrollArrowDown.getHeight() - 1, 0);
                }
            } else {
                if (this.selectedIndex + visibleItems < this.items.size() && scrollArrowDown != null) {
                    g.drawImage(scrollArrowDown, MenuCanvas.screenWidth - scrollArrowDown.getWidth() - 1,
                            MenuCanvas.screenHeight - footerHeight - scrollArrowDown.getHeight() - 1, 0);
                }
            }
        }

        // Rows scrolled wholly above the top are skipped below; one whose bottom lands exactly on
        // the top edge is still drawn and clipped away.
        int scrollOffset = -this.scrollY;
        if (this.items.isEmpty()) return;

        Enumeration en = this.items.elements();
        Object[] item = (Object[]) en.nextElement();
        int[] info = (int[]) item[0];

        // Skip items scrolled above the top
        while (scrollOffset + info[2] < 0) {
            scrollOffset += info[2];
            item = (Object[]) en.nextElement();
            info = (int[]) item[0];
        }

        // Rows are drawn while they fit above the footer; the highlight covers every row whose
        // action equals the selection, so all lines of a wrapped option light up.
        int drawY = bottomY + scrollOffset;

        // Draw items until hitting bottom margin
        while (drawY + info[2] < MenuCanvas.screenHeight - footerHeight + 1) {
            boolean isCurrent = this.selectedAction != -1 && info[1] == this.selectedAction;
            int itemHeight = info[2];

            if (isCurrent) {
                g.setColor(0x00777777); // highlight background
                g.fillRect(0, drawY - 2, MenuCanvas.screenWidth, itemHeight);
            }

            g.setColor(0x00000000);

            if (info[0] == 0) {
                String txt = (String) item[1];
                if (this.titleLines != null) {
                    if (this.titleLines[0].equals(getString(7446))) {
                        g.setColor(0x001C0E70);
                    } else if (this.titleLines[0].equals(getString(7430))) {
                        g.setColor(0x00A20B8A);
                    }
                }
                TextRenderer.drawText(g, txt, menuTextX, drawY, 0);
            } else if (info[0] == 1) {
                g.drawImage((Image) item[1], menuTextX, drawY, 0);
            }

            drawY += itemHeight;
            if (!en.hasMoreElements()) break;
            item = (Object[]) en.nextElement();
            info = (int[]) item[0];
        }

        // Final bottom border
        g.setColor(0x00000000);
        g.drawLine(0, MenuCanvas.screenHeight - footerHeight - 1, MenuCanvas.screenWidth,
                MenuCanvas.screenHeight - footerHeight - 1);
    }

    /**
     * Opens a back-only text panel of type 21 nearly as tall as the screen and records it in
     * history under type 0x15, which is 21; actions 20 and 21 of menu 20 open texts 1025 and 1024
     * here.
     */
    private void pushMenu(int y) {
        this.history.addElement(new Long(0x15000000 | (0xFFFF & y) << 16));
        this.maxPanelHeight = MenuCanvas.screenHeight - smallFontHeight - 2 * 2;

        // Add menu entry
        addOption(-1, y);

        if (this.pages != null) {
            layoutItems();
        }
        finishLayout(21);
        this.menuParam = y;
    }

    /**
     * Command 0 opens the pause menu, and the SpriteManager times become elapsed durations that
     * performAction(4) turns back into timestamps on resume. Example: stateTime 1000 paused at
     * 5000 stores 4000, and resuming at 9000 gives 5000, so 4000 ms still count as elapsed.
     */
    final void handleCommand(int commandId) {
        if (commandId == 0) {
            // Opening the pause menu freezes the running timers
            this.gameSuspended = true;
            stopMusic();
            SpriteManager.lastMoveTime = System.currentTimeMillis() - SpriteManager.lastMoveTime;
            SpriteManager.stateTime = System.currentTimeMillis() - SpriteManager.stateTime;
        }
        executeCommand(commandId, 0, 0);
    }

    /**
     * Opens a command with flags 0, without the pause handling handleCommand applies to command 0.
     */
    final void runCommand(int action, int param) {
        executeCommand(action, param, 0);
    }

    /**
     * Builds the panel for one command and opens it. Commands 0, 14 and 17 to 20 are pushed on the
     * history so back can return to them; most panels may grow to three text lines plus 4 pixels.
     */
    private void executeCommand(int commandType, int param, int flags) {
        this.advanceCount = 0;

        // Store top-level menus in the history
        if (commandType == 0 || commandType == 20 || commandType == 14 ||
                commandType == 17 || commandType == 18 || commandType == 19) {
            this.history.addElement(new Long((0xFFFF & commandType) << 24 | (0xFFFF & param) << 16));
        }

        this.maxPanelHeight = smallFontHeight * 3 + 4;

        switch (commandType) {
            case 0: // pause menu
                this.worldRunning = false;
                loadMessage(2818);
                addLocalizedLine(4, 2816);
                // The save entry (action 2) is offered only outside stories and the cutscene, off
                // levels 2 and 17, while the cursor is not in frame 139 or 148, on level 9 only
                // after flags[25], on level 15 only when no target round runs or flags[34] is set,
                // and never in a demo.
                if (!inStory && !cutsceneActive &&
                        this.currentLevel != 17 && this.currentLevel != 2 &&
                        board.frame[board.cursorId] != 139 && board.frame[board.cursorId] != 148 &&
                        (this.currentLevel != 9 || GameMidlet.flags[25]) &&
                        (this.currentLevel != 15 || SpriteManager.selectedSlot == -1 || GameMidlet.flags[34]) &&
                        demoState() == 0) {
                    addLocalizedLine(2, 2817);
                }
                addLocalizedLine(12, 1799);
                addLocalizedLine(19, 1797);
                addLocalizedLine(0, 2819);
                if (demoState() > 0) {
                    addLocalizedLine(29, 2057);
                }
                break;

            case 2: // actions for the current bubble icon
                setMessage((String) null);
                // Bubble icons 1 and 2 offer only actions 4 and 8 (labels 1538 and 1539) when
                // canUseItem fails for the level. Otherwise bit n of actionMasks adds action 1 <<
                // n: mask 5 gives actions 1 and 4 with labels 1536 and 1538.
                if ((board.bubbleIcon == 1 || board.bubbleIcon == 2) && !canUseItem(this.currentLevel)) {
                    addLocalizedLine(4, 1538);
                    addLocalizedLine(8, 1539);
                } else {
                    for (int bit = 0; bit < 8; bit++) {
                        int flag = 1 << bit;
                        int mask = actionMasks[board.bubbleIcon];
                        if ((mask & flag) > 0) {
                            addLocalizedLine(flag, 1536 | bit);
                        }
                    }
                }
                // hasActions is forced off, so confirm always fires the highlighted row.
                this.hasActions = false;
                break;

            case 3: {
                int iconId = SpriteManager.getItemTextId(param);
                // Item 15 takes its description two ids after its name, other items one.
                if (param == 15) {
                    addOption(iconId, iconId + 2);
                } else {
                    addOption(iconId, iconId + 1);
                }
                break;
            }

            case 4:
                addOption(7446, param);
                break;

            // The panel may grow to two text lines plus the icon height.
            case 5: { // item picture and description
                this.selectedItem = (byte) param;
                int textId = SpriteManager.getItemTextId(param);
                param = imageIndex[param];
                this.maxPanelHeight = (smallFontHeight << 1) + SpriteManager.icons[param].getHeight();
                loadMessage(7439);
                addEntry(-1, SpriteManager.icons[param]);
                addEntry(-1, getString(textId).replace('^', ' '));
                break;
            }

            case 8: // <VALUE> substitution
                setMessage((String) null);
                appendValueLine(param);
                break;

            case 9: { // Load text list at index
                // The text is shown as command 4, then menuType becomes 9, so closing it makes
                // performAction show the item picture for selectedItem.
                int actionId = textListTable[param << 1];
                executeCommand(4, actionId, 0);
                this.selectedItem = textListTable[(param << 1) + 1];
                break;
            }

            // Each row holds consecutive (title, body) pairs, one page per pair.
            case 10: // dialogue pages
                this.dialogueId = param;
                for (int i = 0; i < dialoguePages[param].length; i += 2) {
                    addOption(dialoguePages[param][i], dialoguePages[param][i + 1]);
                }
                break;

            case 11:
                for (int i = 0; i < infoPages[param].length; i += 2) {
                    addOption(infoPages[param][i], infoPages[param][i + 1]);
                }
                break;

            case 13:
                addOption(-1, 7427);
                break;

            case 14:
                loadMessage(2820);
                addLocalizedLine(10, 529);
                addLocalizedLine(11, 523);
                break;

            case 15: // Simple info box
                addOption(-1, param);
                break;

            case 16:
                // Only titles 7446, 7430 and 7447 are accepted; any other flags value leaves the
                // panel empty.
                if (flags == 7446 || flags == 7430 || flags == 7447) {
                    addOption(flags, param);
                }
                break;

            case 17:
                loadMessage(1799);
                addLocalizedLine(13, 2307);
                addLocalizedLine(16, 2308);
                break;

            case 18:
                loadMessage(2307);
                addLocalizedLine(14, 2306);
                addLocalizedLine(15, 2305);
                // Preselects the current setting, row 0 for on and 1 for off; finishLayout then
                // reads that row's action.
                this.selectedIndex = (soundOn ? 0 : 1);
                break;

            case 19:
                loadMessage(2308);
                addLocalizedLine(17, 2306);
                addLocalizedLine(18, 2305);
                this.selectedIndex = (vibrationOn ? 0 : 1);
                break;

            case 20:
                loadMessage(1797);
                addLocalizedLine(20, 1796);
                addLocalizedLine(21, 1794);
                break;

            default:
                break;
        }

        // The pause menu does not show queued pages; any other command lays out its first page.
        if (this.pages != null && commandType != 0) {
            layoutItems();
        }
        finishLayout(commandType);
        this.menuParam = param;
        this.menuFlags = flags;
    }

    /**
     * Completes a panel: adds the title height (lines times font height plus 3, so 27 for two
     * 12-pixel lines), decides scrolling, opens it and computes the first selection.
     */
    private void finishLayout(int newStructId) {
        if (this.titleLines != null) {
            this.titleHeight = (this.titleLines.length * smallFontHeight + 3);
            this.panelHeight += this.titleHeight;
        }
        this.scrollable = this.panelHeight - this.titleHeight < this.contentHeight;
        this.menuType = newStructId;
        this.menuOpen = true;
        processKey(true);
    }

	/**
	 * Empties the image slots that loadLevel queued for the given level. For levels 14 and 15 the
	 * shared background slots dropped depend on targetLevel.
	 */
	private void exitLevel(int stage) {
		switch (stage) {
		case 1:
			unloadImage(18);
			unloadImage(167);
			unloadImage(168);
			break;

		case 19:
			unloadImage(1);
			unloadImage(117);
			break;

		case 18:
			unloadImage(36);
			unloadImage(111);
			unloadImage(25);
			unloadImage(67);
			unloadImage(109);
			unloadImage(149);
			unloadImage(135);
			unloadImage(34);
			unloadImage(33);
			unloadImage(44);
			unloadImage(70);
			unloadImage(81);
			unloadImage(152);
			break;

		case 17:
			unloadImage(60);
			unloadImage(2);
			unloadImage(10);
			unloadImage(19);
			unloadImage(88);
			unloadImage(90);
			unloadImage(92);
			break;

		case 16:
			unloadImage(1);
			unloadImage(117);
			unloadImage(130);
			unloadImage(136);
			unloadImage(145);
			break;

		case 15:
			// Leaving 15 for 14 also drops slot 5; other targets keep it.
			if (targetLevel == 14) {
				unloadImage(4);
				unloadImage(5);
				unloadImage(2);
				unloadImage(23);
				unloadImage(8);
			} else {
				unloadImage(4);
				unloadImage(2);
				unloadImage(23);
				unloadImage(8);
			}
			unloadImage(79);
			unloadImage(142);
			unloadImage(48);
			unloadImage(71);
			unloadImage(150);
			unloadImage(38);
			unloadImage(129);
			unloadImage(42);
			unloadImage(53);
			unloadImage(102);
			unloadImage(128);
			unloadImage(97);
			unloadImage(161);
			unloadImage(158);
			unloadImage(165);
			unloadImage(75);
			unloadImage(72);
			unloadImage(66);
			unloadImage(69);
			unloadImage(169);
			break;

		case 14:
			// Leaving 14 for 15 drops ceiling, floor and walls (slots 3, 10 and 0); other targets
			// keep them loaded.
			if (targetLevel == 15) {
				unloadImage(3);
				unloadImage(10);
				unloadImage(0);
			}
			unloadImage(155);
			unloadImage(43);
			unloadImage(64);
			unloadImage(82);
			unloadImage(30);
			unloadImage(51);
			unloadImage(119);
			unloadImage(55);
			unloadImage(76);
			unloadImage(80);
			unloadImage(22);
			unloadImage(29);
			break;

		case 13:
			unloadImage(5);
			unloadImage(2);
			unloadImage(21);
			unloadImage(37);
			unloadImage(26);
			unloadImage(133);
			unloadImage(103);
			unloadImage(24);
			unloadImage(17);
			unloadImage(171);
			break;

		case 12:
			unloadImage(61);
			unloadImage(124);
			unloadImage(68);
			unloadImage(57);
			unloadImage(100);
			unloadImage(154);
			unloadImage(32);
			unloadImage(17);
			unloadImage(13);
			break;

		case 11:
			unloadImage(4);
			unloadImage(5);
			unloadImage(2);
			unloadImage(23);
			unloadImage(8);
			unloadImage(19);
			unloadImage(52);
			unloadImage(6);
			unloadImage(62);
			unloadImage(54);
			unloadImage(162);
			unloadImage(78);
			break;

		case 10:
			unloadImage(4);
			unloadImage(5);
			unloadImage(2);
			unloadImage(23);
			unloadImage(8);
			unloadImage(19);
			unloadImage(52);
			unloadImage(6);
			unloadImage(132);
			unloadImage(83);
			unloadImage(58);
			unloadImage(56);
			unloadImage(60);
			break;

		case 9:
			unloadImage(4);
			unloadImage(5);
			unloadImage(2);
			unloadImage(23);
			unloadImage(8);
			unloadImage(143);
			unloadImage(9);
			unloadImage(50);
			unloadImage(102);
			unloadImage(128);
			unloadImage(161);
			unloadImage(158);
			unloadImage(165);
			unloadImage(95);
			unloadImage(147);
			unloadImage(125);
			unloadImage(115);
			unloadImage(144);
			unloadImage(126);
			unloadImage(114);
			unloadImage(169);
			break;

		case 8:
			unloadImage(11);
			unloadImage(45);
			unloadImage(121);
			unloadImage(127);
			unloadImage(35);
			unloadImage(41);
			unloadImage(31);
			unloadImage(91);
			break;

		case 7:
			unloadImage(11);
			unloadImage(45);
			unloadImage(121);
			unloadImage(127);
			unloadImage(35);
			unloadImage(41);
			unloadImage(31);
			unloadImage(91);
			unloadImage(163);
			unloadImage(137);
			break;

		case 6:
			unloadImage(11);
			unloadImage(45);
			unloadImage(121);
			unloadImage(127);
			unloadImage(35);
			unloadImage(41);
			unloadImage(31);
			unloadImage(91);
			unloadImage(98);
			break;

		case 5:
			unloadImage(61);
			unloadImage(65);
			unloadImage(59);
			unloadImage(47);
			unloadImage(101);
			unloadImage(111);
			unloadImage(25);
			unloadImage(67);
			unloadImage(149);
			unloadImage(135);
			unloadImage(34);
			unloadImage(33);
			break;

		case 4:
			unloadImage(61);
			unloadImage(87);
			unloadImage(27);
			unloadImage(73);
			unloadImage(63);
			unloadImage(20);
			unloadImage(40);
			unloadImage(74);
			unloadImage(160);
			break;

		case 3:
			unloadImage(99);
			unloadImage(77);
			unloadImage(84);
			unloadImage(86);
			unloadImage(46);
			unloadImage(93);
			unloadImage(28);
			unloadImage(7);
			unloadImage(49);
			unloadImage(141);
			unloadImage(146);
			break;

		case 2:
			unloadImage(14);
			unloadImage(16);
			unloadImage(12);
			unloadImage(15);
			unloadImage(166);
			unloadImage(153);
			unloadImage(164);
			break;
		}

		System.gc();
	}

	/**
	 * Registers the room's hotspots with board.addText and its animated sprites with
	 * board.allocateAnimated; the second argument of addText is the hotspot id that onHotspotEvent
	 * receives. Flags decide which pickups are still present, and the cursor is spawned last.
	 */
	private void addScreenSprites() {
		switch (currentLevel) {
		case 1:
			// Keypad: ids 106 to 114 form a 3 x 3 grid at x 67, 83, 99 and y 69, 85, 101, and 105
			// sits below the middle at (83, 117); as digits (id - 105) this is 1 to 9 with 0 at
			// the bottom.
			board.addText(null, 105, 2, 83, 117, 14, 14);
			board.addText(null, 106, 2, 67, 69, 14, 14);
			board.addText(null, 107, 2, 83, 69, 14, 14);
			board.addText(null, 108, 2, 99, 69, 14, 14);
			board.addText(null, 109, 2, 67, 85, 14, 14);
			board.addText(null, 110, 2, 83, 85, 14, 14);
			board.addText(null, 111, 2, 99, 85, 14, 14);
			board.addText(null, 112, 2, 67, 101, 14, 14);
			board.addText(null, 113, 2, 83, 101, 14, 14);
			board.addText(null, 114, 2, 99, 101, 14, 14);
			break;

		case 2:
			// Only map pages 0 and 1 add entries. The selection marker below is still checked
			// for any value.
			switch (mapPage) {
			case 0:
				board.addText(null, 90, 2, 73 + offsetX, 29 + offsetY, 16, 14);
				board.addText(null, 97, 2, 100 + offsetX, 98 + offsetY, 31, 31);
				board.addText(null, 96, 2, 100 + offsetX, 63 + offsetY, 31, 31);
				if (!flags[30]) {
					board.addText(null, 95, 2, 93 + offsetX, 38 + offsetY, 10, 14);
					board.addText(null, 94, 2, 30 + offsetX, 98 + offsetY, 31, 31);
					board.addText(null, 92, 2, 30 + offsetX, 63 + offsetY, 31, 31);
					board.addText(null, 93, 2, 30 + offsetX, 28 + offsetY, 31, 31);
				}
				break;

			case 1:
				board.addText(null, 91, 2, 73 + offsetX, 49 + offsetY, 16, 14);
				if (this.isOptionEnabled(98)) {
					board.addText(null, 98, 2, 100 + offsetX, 48 + offsetY, 31, 31);
				} else {
					board.addText(this.getString(7434), 102, 1, 100 + offsetX, 48 + offsetY, 31, 31);
				}
				board.addText(null, 99, 2, 30 + offsetX, 48 + offsetY, 31, 31);
				board.addText(null, 100, 2, 30 + offsetX, 83 + offsetY, 31, 31);
				if (!flags[30]) {
					if (this.isOptionEnabled(101)) {
						board.addText(null, 101, 2, 100 + offsetX, 83 + offsetY, 31, 31);
					} else {
						board.addText(null, 101, 2, 93 + offsetX, 94 + offsetY, 11, 12);
					}
				}
			}

			// Marker over the selected cell; each cell takes three bytes, the 2nd and 3rd being its x and y
			if (markerPage == mapPage && selectedCell >= 0 && selectedCell > 2) {
				// Cell numbers 0 to 2 have no entry in levelMap, so cell n reads bytes (n-3)*3+1
				// and (n-3)*3+2. For example, cell 5 reads levelMap[7] and levelMap[8].
				byte cellX = levelMap[(selectedCell - 3) * 3 + 1];
				byte cellY = levelMap[(selectedCell - 3) * 3 + 2];
				int markerX = cellX + offsetX;
				int markerY = cellY + offsetY;
				board.allocateAnimated(markerX, markerY, new int[] { markerImage, -1 }, 4L, (byte) 1);
			}
			break;

		case 3:
			// Most rooms have a strip along the bottom 8 pixels registered as hotspot 103 or 104,
			// which leads back to the map.
			board.addText(null, 104, 0, 3, this.mapHeight - 8, 255, 8);
			if (!flags[6]) {
				board.addText(this.getString(3080), 21, 1, 108, 121, 10, 14);
				// A sprite's frame is changed by finding its slot with SpriteManager.getSlot(id)
				// right after adding it.
				board.frame[SpriteManager.getSlot(21)] = 141;
			}
			if (flags[12]) {
				board.allocateAnimated(198, 95, new int[] { 93 }, 1L, (byte) 1);
			}
			if (flags[13]) {
				board.allocateAnimated(139, 116, new int[] { 146 }, 1L, (byte) 1);
			}
			board.addText(this.getString(3077), 20, 1, 139, 116, 27, 21);
			board.addText(this.getString(3077), 20, 1, 110, 127, 47, 16);
			board.addText(this.getString(3079), 22, 1, 86, 145, 90, 30);
			board.addText(this.getString(3078), 23, 1, 193, 94, 29, 27);
			break;

		case 4:
			board.addText(null, 103, 0, 3, this.mapHeight - 8, 255, 8);
			board.addText(this.getString(3345), 31, 1, 0, 113, 15, 6);
			board.addText(this.getString(3340), 26, 1, 32, 109, 13, 6);
			board.addText(this.getString(3343), 27, 1, 58, 104, 13, 6);
			board.addText(this.getString(3344), 28, 1, 243, 100, 17, 9);
			board.addText(this.getString(3342), 29, 1, 222, 97, 12, 6);
			if (!flags[31]) {
				board.addText(this.getString(3341), 30, 1, 182, 97, 14, 6);
			}
			board.addText(this.getString(3338), 24, 1, 0, 87, 20, 88);
			board.addText(this.getString(3338), 24, 1, 29, 87, 19, 81);
			board.addText(this.getString(3338), 24, 1, 58, 88, 15, 55);
			board.addText(this.getString(3338), 24, 1, 241, 61, 21, 114);
			board.addText(this.getString(3338), 24, 1, 222, 71, 15, 98);
			board.addText(this.getString(3339), 25, 1, 179, 79, 21, 63);
			if (flags[31]) {
				board.posX[SpriteManager.getSlot(25)] -= 10;
				board.frame[SpriteManager.getSlot(25)] = 63;
			}
			board.addText(this.getString(3337), 32, 1, 106, 138, 60, 37);
			break;

		case 5:
			board.addText(null, 103, 0, 3, this.mapHeight - 8, 255, 8);
			board.addText(this.getString(3592), 37, 1, 204, 136, 28, 38);
			if (flags[11]) {
				// Shift by the width difference between frame 170 and the sprite's stored width
				board.posX[SpriteManager.getSlot(37)] -= SpriteManager.images[170].getWidth()
						- (board.data[SpriteManager.getSlot(37)] >> 8 & 0xFFL);
				board.frame[SpriteManager.getSlot(37)] = 170;
			}
			board.addText(this.getString(3590), 34, 1, 142, 117, 33, 48);
			board.addText(this.getString(3591), 33, 1, 183, 112, 17, 12);
			board.addText(this.getString(3591), 33, 1, 200, 117, 19, 12);
			board.addText(this.getString(3591), 33, 1, 219, 126, 31, 12);
			board.addText(this.getString(3589), 35, 1, 85, 103, 53, 35);
			board.addText(this.getString(3593), 36, 1, 0, 96, 30, 79);
			if (flags[10]) {
				board.frame[SpriteManager.getSlot(36)] = 47;
			}
			break;

		case 6:
			board.addText(null, 104, 0, 3, this.mapHeight - 8, 255, 8);
			board.addText(this.getString(3844), 38, 1, 100, 120, 95, 55);
			board.addText(this.getString(3844), 38, 1, 100, 99, 49, 21);
			board.addText(this.getString(3845), 39, 1, 213, 76, 22, 98);
			board.addText(this.getString(3846), 40, 1, 55, 100, 23, 15);
			board.addText(this.getString(3847), 41, 1, 195, 101, 49, 27);
			break;

		case 7:
			board.addText(null, 104, 0, 3, this.mapHeight - 8, 255, 8);
			board.addText(this.getString(4101), 43, 1, 213, 76, 22, 98);
			board.addText(this.getString(4102), 44, 1, 55, 100, 23, 15);
			if (flags[14]) {
				board.allocateAnimated(136, 137, new int[] { 137 }, 1L, (byte) 1);
			} else {
				mainSpriteId = board.allocateAnimated(136, 138, new int[] { 163 }, 1L, (byte) 1);
			}
			board.addText(this.getString(4100), 42, 1, 100, 120, 95, 55);
			board.addText(this.getString(4100), 42, 1, 100, 99, 49, 21);
			break;

		case 8:
			board.addText(null, 104, 0, 3, this.mapHeight - 8, 255, 8);
			board.addText(this.getString(4355), 45, 1, 100, 120, 95, 55);
			board.addText(this.getString(4355), 45, 1, 100, 99, 49, 21);
			board.addText(this.getString(4356), 46, 1, 213, 76, 22, 98);
			board.addText(this.getString(4357), 47, 1, 55, 100, 23, 15);
			break;

		case 9:
			board.addText(this.getString(7435), 48, 1, 93, 78, 27, 42);
			if (flags[25] && !flags[26]) {
				board.addStyledText(this.getString(4624), 50, 1, 163, 161, 23, 12, (byte) 1);
				board.frame[SpriteManager.getSlot(50)] = 143;
			}
			board.addText(null, 104, 0, 3, this.mapHeight - 8, 255, 8);
			break;

		case 10:
			if (!flags[16]) {
				board.addText(this.getString(4869), 53, 1, 120, 131, 31, 18);
				board.frame[SpriteManager.getSlot(53)] = 83;
			}
			if (!flags[17]) {
				board.addText(this.getString(4867), 52, 1, 111, 119, 14, 9);
				introSpriteId = board.allocateAnimated(111, 119, new int[] { 132 }, 1L, (byte) 1);
			}
			board.addText(null, 104, 0, 3, this.mapHeight - 8, 255, 8);
			board.addText(this.getString(4868), 51, 1, 109, 90, 51, 85);
			break;

		case 11:
			board.addText(null, 104, 0, 3, this.mapHeight - 8, 255, 8);
			if (!flags[15]) {
				board.addText(this.getString(5124), 55, 1, 128, 142, 6, 4);
				board.frame[SpriteManager.getSlot(55)] = 162;
			}
			board.addText(this.getString(5125), 56, 1, 118, 140, 36, 13);
			board.addText(this.getString(5123), 54, 1, 109, 90, 51, 85);
			break;

		case 12:
			if (!flags[20]) {
				board.addText(this.getString(5380), 59, 1, 121, 167, 33, 17);
			}
			board.addText(null, 103, 0, 3, this.mapHeight - 8, 255, 8);
			board.addText(this.getString(5379), 57, 1, 0, 140, 38, 28);
			board.addText(this.getString(5381), 58, 1, 0, 51, 25, 83);
			break;

		case 13:
			board.addText(null, 103, 0, 3, this.mapHeight - 8, 255, 8);
			if (flags[7]) {
				board.addText(this.getString(5635), 62, 1, 71, 137, 68, 38);
				animSlot = board.allocateAnimated(65, 137, new int[] { 37 }, 1L, (byte) 1);
			} else {
				board.addText(this.getString(5636), 61, 3, 107, 19, 13, 19);
				SpriteManager.selectedSlot = SpriteManager.getSlot(61);
				board.addText(this.getString(5636), 60, 1, 99, 38, 26, 29);
				board.addText(this.getString(5635), 62, 1, 87, 67, 43, 47);
				animSlot = board.allocateAnimated(85, 20, new int[] { 26 }, 1L, (byte) 1);
				frontSlot = board.allocateAnimated(94, 110, new int[] { 133 }, 1L, (byte) 1);
				backSlot = board.allocateAnimated(71, 162, new int[] { 103 }, 1L, (byte) 1);
			}
			break;

		case 14:
			board.addText(null, 103, 0, 3, this.mapHeight - 8, 255, 8);
			board.addText(this.getString(5908), 63, 1, 169, 137, 14, 17);
			board.addText(this.getString(5908), 63, 1, 168, 154, 17, 26);
			board.addText(this.getString(5908), 63, 1, 211, 146, 16, 24);
			board.addText(this.getString(5900), 64, 1, 0, 145, 27, 30);
			board.addText(this.getString(5901), 65, 1, 28, 135, 14, 36);
			if (!flags[18]) {
				bonusSpriteId = board.allocateAnimated(29, 149, new int[] { 155 }, 1L, (byte) 1);
			}
			board.addText(this.getString(5901), 65, 1, 15, 141, 13, 12);
			board.addText(this.getString(5902), 66, 1, 112, 140, 55, 35);
			board.addText(this.getString(5902), 66, 1, 55, 115, 49, 36);
			board.addText(this.getString(5903), 67, 1, 58, 62, 50, 53);
			board.addText(this.getString(5905), 68, 1, 2, 58, 25, 65);
			board.addText(this.getString(5911), 70, 1, 185, 150, 25, 13);
			board.addText(this.getString(5909), 69, 1, 185, 149, 26, 25);
			board.addText(this.getString(5907), 72, 1, 208, 107, 19, 17);
			board.addText(this.getString(5904), 71, 1, 205, 104, 31, 27);
			board.addText(this.getString(5906), 74, 1, 167, 106, 6, 8);
			board.addText(this.getString(5910), 73, 1, 142, 88, 27, 47);
			break;

		case 15:
			board.addText(null, 103, 0, 3, this.mapHeight - 8, 255, 8);
			if (flags[8] && !flags[34]) {
				board.addText(this.getString(7435), 117, 1, 104, 130, 20, 37);
			}
			board.addText(this.getString(6146), 75, 1, 165, 122, 41, 30);
			board.addText(this.getString(6146), 75, 1, 219, 147, 28, 28);
			board.addText(this.getString(6147), 76, 1, 17, 128, 45, 26);
			board.addText(this.getString(6147), 76, 1, 56, 127, 38, 21);
			board.addText(this.getString(6148), 77, 1, 207, 103, 17, 17);
			break;

		case 16: {
			board.addText(null, 103, 0, 0, this.mapHeight - 8, MenuCanvas.screenWidth, 8);
			// Half of mapWidth minus the width of image 1. For example, mapWidth 240 and a 30-pixel
			// image give leftX 90, and every hotspot in this case is placed relative to it.
			int leftX = (this.mapWidth >> 1) - SpriteManager.images[1].getWidth();
			board.addText(this.getString(6407), 79, 1, leftX + 72, 137, 10, 10);
			board.addText(this.getString(6408), 81, 1, leftX + 71, 100, 13, 19);
			board.addText(this.getString(6410), 80, 1, leftX + 63, 121, 19, 13);
			board.addText(this.getString(7170), 78, 1, leftX + 64, 54, 49, 105);
			break;
		}

		case 17:
			// Level 17 has only an animation cycling frames 88, 88, 90, 92, 92, 90.
			board.allocateAnimated(85, 15, new int[] { 88, 88, 90, 92, 92, 90 }, 6L, (byte) 1);
			break;

		case 18:
			board.addText(null, 103, 0, 3, this.mapHeight - 8, 255, 8);
			board.addText(this.getString(6919), 82, 1, 88, 109, 10, 9);
			board.addText(this.getString(6919), 82, 1, 83, 118, 15, 25);
			board.addText(this.getString(6919), 82, 1, 86, 132, 21, 13);
			board.addText(this.getString(6918), 84, 1, 88, 147, 20, 15);
			if (!flags[1]) {
				board.addText(this.getString(6921), 85, 1, 23, 132, 13, 7);
				board.frame[SpriteManager.getSlot(85)] = 152;
			}
			if (!flags[0]) {
				board.addText(this.getString(6923), 87, 1, 29, 83, 4, 34);
				board.frame[SpriteManager.getSlot(87)] = 109;
			}
			board.addText(this.getString(6922), 86, 1, 30, 136, 26, 32);
			if (flags[3]) {
				board.frame[SpriteManager.getSlot(86)] = 67;
			}
			board.addText(this.getString(6920), 83, 1, 14, 130, 25, 11);
			board.addText(this.getString(6920), 83, 1, 30, 124, 22, 13);
			board.addText(this.getString(6920), 83, 1, 47, 115, 18, 18);
			board.addText(this.getString(6920), 83, 1, 66, 109, 16, 17);
			break;

		case 19: {
			int leftX = (this.mapWidth >> 1) - SpriteManager.images[1].getWidth();
			board.addText(null, 104, 0, 0, this.mapHeight - 8, MenuCanvas.screenWidth, 8);
			if (!flags[5]) {
				board.addText(this.getString(7171), 89, 1, leftX + 68, 101, 18, 19);
			}
			board.addText(this.getString(7170), 88, 1, leftX + 64, 54, 49, 105);
		}
		}
		board.spawnCursor();
	}

	/**
	 * Room logic run when a transition completes: digit display, first-visit dialogues and
	 * autosave, music cues and the level 15 target round, followed by board.update.
	 */
	private void updateScreenLogic() {
		switch (currentLevel) {
		case 1:
			// The solved code stays visible: five digits are shown on level 1 once flags[27] is
			// set.
			if (flags[27] && currentLevel == 1) {
				digitCount = 5;
			} else {
				digitCount = 0;
			}
			break;

		case 9:
			if (!flags[25]) {
				this.executeCommand(10, 0, 0);
			}
			break;

		case 11:
			pendingTune = 4;
			break;

		case 14:
			// Music changes only when arriving from the neighbouring level; after a restore
			// previousLevel equals currentLevel, so these cues do not play.
			if (this.previousLevel == 15) {
				pendingTune = 1;
			}
			break;

		case 15:
			if (this.previousLevel == 14) {
				pendingTune = 2;
			}
			// One-time autosave: with flags 27 and 29 set but not 28, flags[32] is set, the game
			// saved and info box 13 shown.
			if (!flags[32] && flags[27] && flags[29] && !flags[28]) {
				flags[32] = true;
				persistGame(true);
				this.handleCommand(13);
			}
			if (flags[8] && !flags[34]) {

				SpriteManager.hitCount = 0;
				SpriteManager.baseX = 100;
				SpriteManager.baseY = 130;
				SpriteManager.minX = 80;
				SpriteManager.maxX = 130;

				// Level 15's round picks offsetTable entries 3 to 5, while checkAutoAdvance uses 0
				// to 2.
				int idx = 3 + scaledRandom(3);
				SpriteManager.offsetIndex = idx;

				SpriteManager.targetX = SpriteManager.baseX + SpriteManager.offsetTable[idx << 1] - 10;
				SpriteManager.targetY = SpriteManager.baseY + SpriteManager.offsetTable[(idx << 1) + 1] - 10;

				SpriteManager.blinkPhase = 0;

				board.addStyledText(this.getString(7435), 116, 3, SpriteManager.targetX + 5, SpriteManager.targetY + 5, 10, 10, (byte) 1);
				SpriteManager.selectedSlot = SpriteManager.getSlot(116);

				SpriteManager.mode = 0;
				SpriteManager.phase = 0;
				SpriteManager.blinkTime = System.currentTimeMillis();
				SpriteManager.lastMoveTime = System.currentTimeMillis();
				SpriteManager.stateTime = System.currentTimeMillis();
			}
			break;

		case 17:
			// nextStory is already 1 when command 11 runs. pendingTune is set only after the
			// command returns.
			nextStory = 1;
			this.executeCommand(11, 0, 0);
			pendingTune = 3;
			break;

		case 18:
			// pendingTune 5 is raised only on the first visit, because flags[33] is never cleared
			// in this class.
			if (!flags[33]) {
				pendingTune = 5;
				flags[33] = true;
			}
		}

		board.update();
	}

	/**
	 * Starts the loading screen with a black fill, ends any target round, drops the board and asks
	 * for MIDI release at the end of the frame. loadLevel must run before the board is used again.
	 */
	private void unloadRoom() {
		this.setLoading(true);
		clearColor = 0;
		SpriteManager.mode = 4;
		SpriteManager.selectedSlot = -1;
		SpriteManager.blinkPhase = -1;
		board = null;
		midiReleasePending = true;
	}

	/**
	 * Item use is refused on the map (level 2) and elsewhere needs counters[1] above 0; command 2
	 * passes the current level.
	 */
	static boolean canUseItem(int item) {
		boolean result = false;
		switch (item) {
		case 2:
			result = false;
			break;
		default:
			result = counters[1] > 0;
			break;
		}	
		return result;
	}

	/**
	 * Only level 9 can be locked, until flags[25] is set; the exit strip and category 0 items
	 * check it.
	 */
	private static boolean isStageUnlocked(int stage) {
		boolean result = true;
		if (stage == 9)
			result = flags[25];
		return result;
	}

	/**
	 * Map options: 92 to 94 vanish once flags[30] is set, 101 needs flags[5] and not flags[30],
	 * and 98 stays while flags[30] is off or flags 27 and 29 are both set; all others are enabled.
	 */
	private static boolean isOptionEnabled(int option) {
		boolean result = false;
		switch (option) {
		case 101:
			result = flags[5] && !flags[30];
			break;
		case 94:
			result = !flags[30];
			break;
		case 92:
			result = !flags[30];
			break;
		case 93:
			result = !flags[30];
			break;
		case 98:
			result = !flags[30] || (flags[27] && flags[29]);
			break;
		default:
			result = true;
			break;
		}
		return result;
	}

  /**
   * Dispatches a menu choice. A pending action in menuType takes priority over item. Pending values
   * 10, 3 and 5 do nothing, and only unlisted pending values fall through to the item switch.
   */
  private void performAction(int item) {
    // Read before menuType is reset below, so a handler that sets a new pending action is not
    // overwritten.
    int pending = this.menuType;
    // The panel closes before the action runs, so an action that opens another panel leaves that
    // one open; world updates resume unless the game is paused.
    this.menuOpen = false;
    if (!this.gameSuspended) {
      this.worldRunning = true;
    }

    inputLocked = false;
    this.menuType = -1;
    if (pending != 10) {
      switch(pending) {
      // Pending 2 is a bubble menu: the chosen action bit becomes the event type of handleEvent
      // for the bubble's hotspot, whose id is the low 16 bits of board.data.
      case 2:
        this.handleEvent((int)(this.board.data[this.board.bubbleId] & 65535L), this.board.bubbleIcon, (byte)item);
        break;
      case 3:
      case 5:
        break;
      // Closing a type 8 box ends the session: level images and music are released and screen
      // state 3 follows.
      case 8:
        exitLevel(this.currentLevel);
        stopMusic();
        // releaseMidi runs once for each time midiReleasePending is set, and the flag is then cleared.
        if (midiReleasePending) {
          releaseMidi();
          midiReleasePending = false;
        }

        SpriteManager.mode = 4;
        SpriteManager.selectedSlot = -1;
        SpriteManager.blinkPhase = -1;
        MenuCanvas.setScreenState(3);
        break;
      // After a command 9 text, the item picture follows.
      case 9:
        this.executeCommand(5, this.selectedItem, 0);
        break;
      // After the last page of an info sequence the device vibrates for 400 ms when vibration is
      // on, and the story in nextStory starts.
      case 11:
        vibrate(400);
        this.startStory(nextStory);
        break;
      default:
        switch(item) {
        // Action 0 asks for confirmation (command 14) in the full game; a demo jumps straight to
        // screen 14.
        case 0:
          if (demoState() == 0) {
            this.handleCommand(14);
          } else {
            MenuCanvas.setScreenState(14);
          }
          break;
        // Action 2 saves, ends the pause and shows info box 13.
        case 2:
          this.persistGame(true);
          this.gameSuspended = false;
          this.handleCommand(13);
          break;
        // Back: drop the current panel, and if another remains pop it and run it again, which
        // pushes it back on the history. With none left, play resumes.
        case 4:
          if (this.history.size() != 0) {
            this.history.removeElementAt(this.history.size() - 1);
          }

          if (this.history.size() != 0) {
            // history entries pack three command arguments into one long
            long entry = (Long)this.history.elementAt(this.history.size() - 1);
            // For an entry 0x11000000, row is 17 and col and index are 0, so command 17 reopens
            // with argument 0.
            int row = (int)(entry >> 24 & 65535L);
            int col = (int)(entry >> 16 & 65535L);
            int index = (int)(entry & 65535L);
            this.history.removeElementAt(this.history.size() - 1);
            this.executeCommand(row, col, index);
          } else {
            this.gameSuspended = false;
            SpriteManager.lastMoveTime = System.currentTimeMillis() - SpriteManager.lastMoveTime;
            SpriteManager.stateTime = System.currentTimeMillis() - SpriteManager.stateTime;
            this.worldRunning = true;
            // A panel that was open when the pause began reopens, and repeatCount confirms replay
            // its page turns; lastKeyCode is reset after each.
            if (this.queuedType != -1 && this.queuedType != 0) {
              this.executeCommand(this.queuedType, this.queuedParam, this.queuedFlags);
              this.queuedType = -1;

              for(int i = 0; i < this.repeatCount; ++i) {
                this.menuCanvas.keyPressed(-21);
                this.processKey(false);
                MenuCanvas.lastKeyCode = Integer.MIN_VALUE;
              }

              this.repeatCount = 0;
            }
          }
          break;
        // Action 10 returns to the main menu: the menu text stages are reloaded first, then the
        // level is torn down as for pending 8; a demo goes to screen 14 instead of 3.
        case 10:
          this.history.removeAllElements();
          this.loadResources(new int[]{8, 2, 7, 10, 9, 4, 1, 3, 11, 29});
          this.gameSuspended = false;
          exitLevel(this.currentLevel);
          stopMusic();
          if (midiReleasePending) {
            releaseMidi();
            midiReleasePending = false;
          }

          SpriteManager.mode = 4;
          SpriteManager.selectedSlot = -1;
          SpriteManager.blinkPhase = -1;
          if (demoState() > 0) {
            MenuCanvas.setScreenState(14);
          } else {
            MenuCanvas.setScreenState(3);
          }
          break;
        case 12:
          this.handleCommand(17);
          break;
        case 13:
          this.handleCommand(18);
          break;
        // Sound and vibration choices set pendingAction 5, which run turns into
        // persistSettings(true) in screen state 8; sound on also plays slot 6 at the end of the
        // frame, and vibration on gives a 200 ms test.
        case 14:
          soundOn = true;
          pendingTune = 6;
          MenuCanvas.pendingAction = 5;
          break;
        case 15:
          soundOn = false;
          stopMusic();
          MenuCanvas.pendingAction = 5;
          break;
        case 16:
          this.handleCommand(19);
          break;
        case 17:
          vibrationOn = true;
          vibrate(200);
          MenuCanvas.pendingAction = 5;
          break;
        case 18:
          vibrationOn = false;
          MenuCanvas.pendingAction = 5;
          break;
        case 19:
          this.handleCommand(20);
          break;
        case 20:
          this.pushMenu(1025);
          break;
        case 21:
          this.pushMenu(1024);
          break;
        case 29:
          if (!loading) {
            MenuCanvas.setScreenState(15);
          }
          break;
        default:
          break;
        }
      }
    }

  }

  /**
   * Loads or stores the sound, vibration and language settings. Any exception, including a
   * missing store on load, is swallowed and leaves the current values in place.
   */
  static void persistSettings(boolean save) {
    byte[] buffer = new byte[1];

    try {
      RecordStore store;
      if (save) {
        try {
          store = RecordStore.openRecordStore("shlang", false);
        } catch (Exception e) {
          // A missing store is created on save.
          store = RecordStore.openRecordStore("shlang", true);
        }

        // record 1: option bits, record 2: language index
        buffer[0] = 0;
        // Bit 7 holds sound and bit 6 holds vibration. With both on the byte is 0xC0, which is
        // stored as -64.
        if (soundOn) {
          buffer[0] = (byte)(buffer[0] | -128);
        } else {
          buffer[0] &= 127;
        }

        if (vibrationOn) {
          buffer[0] = (byte)(buffer[0] | 64);
        } else {
          buffer[0] &= 191;
        }

        // Record 1 is added on the first save and overwritten afterwards; record 2 likewise once
        // record 1 exists.
        if (store.getNumRecords() == 0) {
          store.addRecord(buffer, 0, 1);
        } else {
          store.setRecord(1, buffer, 0, 1);
        }

        if (language == "en") {
          buffer[0] = 0;
        } else if (language == "es") {
          buffer[0] = 1;
        } else if (language == "fr") {
          buffer[0] = 2;
        } else if (language == "de") {
          buffer[0] = 3;
        } else if (language == "it") {
          buffer[0] = 4;
        } else if (language == "pt") {
          buffer[0] = 5;
        }

        if (store.getNumRecords() == 1) {
          store.addRecord(buffer, 0, 1);
        } else {
          store.setRecord(2, buffer, 0, 1);
        }
      } else {
        store = RecordStore.openRecordStore("shlang", false);
        if (store.getNumRecords() > 0) {
          store.getRecord(1, buffer, 0);
          if ((buffer[0] & 128) != 0) {
            soundOn = true;
          } else {
            soundOn = false;
          }

          if ((buffer[0] & 64) != 0) {
            vibrationOn = true;
          } else {
            vibrationOn = false;
          }

          // A store holding only record 1 throws here; sound and vibration are already applied and
          // the language stays unchanged.
          store.getRecord(2, buffer, 0);
          switch(buffer[0]) {
          case 0:
            language = "en";
            break;
          case 1:
            language = "es";
            break;
          case 2:
            language = "fr";
            break;
          case 3:
            language = "de";
            break;
          case 4:
            language = "it";
            break;
          case 5:
            language = "pt";
            break;
          default:
            break;
          }
        }
      }

      store.closeRecordStore();
    } catch (Exception e) {
    }

  }

  /**
   * Saves or restores the game in record 1 of "shsav"; the store is created on first use, even for
   * a restore.
   */
  final void persistGame(boolean save) {
    // layout: level, 16 counters, 35 flags, then five single-byte values
    byte[] record = new byte[57];

    try {
      RecordStore store = RecordStore.openRecordStore("shsav", true);
      if (save) {
        saving = true;
        this.menuCanvas.repaint();
        this.menuCanvas.serviceRepaints();
        // Flag i goes to byte 17 + i, so flags[34] is byte 51; unset flags stay 0 from the fresh
        // array.
        record[0] = (byte)this.currentLevel;
        System.arraycopy(counters, 0, record, 1, 16);

        for(int i = 0; i < 35; ++i) {
          if (flags[i]) {
            record[i + 17] = 1;
          }
        }

        record[52] = (byte)this.mapPage;
        record[53] = (byte)markerPage;
        record[54] = (byte)this.selectedCell;
        record[55] = (byte)this.energy;
        record[56] = (byte)this.ammo;
        if (store.getNumRecords() == 0) {
          store.addRecord(record, 0, record.length);
        } else {
          store.setRecord(1, record, 0, record.length);
        }
      } else {
        // Restoring recomputes the map offsets and schedules a type 3 transition to the saved
        // level; run performs the load on a later frame.
        this.offsetX = MenuCanvas.screenWidth - 160 >> 1;
        this.offsetY = MenuCanvas.screenHeight - 160 >> 1;
        if (store.getNumRecords() > 0) {
          store.getRecord(1, record, 0);
          this.currentLevel = record[0];
          System.arraycopy(record, 1, counters, 0, 16);

          for(int i = 0; i < 35; ++i) {
            if (record[i + 17] == 1) {
              flags[i] = true;
            } else {
              flags[i] = false;
            }
          }

          this.mapPage = record[52];
          markerPage = record[53];
          this.selectedCell = record[54];
          this.energy = record[55];
          this.ammo = record[56];
          this.unloadRoom();
          this.startTransition(this.currentLevel, (byte)3);
          this.resumePending = false;
          this.gameSuspended = false;
          // Restoring this state at level 1 refills keyBuffer and recreates its animated sprite,
          // whose handle goes to codeMarker.
          if (flags[27] && this.currentLevel == 1) {
            this.keyBuffer[0] = 2;
            this.keyBuffer[1] = 1;
            this.keyBuffer[2] = 5;
            this.keyBuffer[3] = 3;
            this.keyBuffer[4] = 6;
            this.codeMarker = this.board.allocateAnimated(78, 61, new int[]{167, -1}, 2L, (byte)2);
          }
        }
      }

      store.closeRecordStore();
    } catch (Exception e) {
    }

    // saving is cleared even after a failed save.
    if (saving) {
      saving = false;
    }

  }

  /**
   * True only when the store opens without being created.
   */
  static boolean hasSavedGame() {
    boolean exists = false;

    try {
      RecordStore store = RecordStore.openRecordStore("shsav", false);
      exists = true;
      store.closeRecordStore();
    } catch (Exception e) {
    }

    return exists;
  }

  static boolean hasSettings() {
    boolean exists = false;

    try {
      RecordStore store = RecordStore.openRecordStore("shlang", false);
      exists = true;
      store.closeRecordStore();
    } catch (Exception e) {
    }

    return exists;
  }

  /**
   * Deleting a missing store throws and is ignored.
   */
  static void deleteSavedGame() {
    try {
      RecordStore.deleteRecordStore("shsav");
    } catch (Exception e) {
    }

  }

  /**
   * Starts a new game: ammo 10, energy 5, all flags off, counters[0] and [1] at 1 and the rest 0.
   * loadLevel(0) builds no room, only the text stages and board, and the cutscene then starts on
   * frame 0 with text box 788.
   */
  public final void startNewGame() {
    this.currentLevel = -1;
    this.targetLevel = 0;
    this.menuType = -1;
    this.menuParam = -1;
    this.menuOpen = false;
    this.pages = null;
    this.board = null;
    this.reloadPending = false;
    this.ammo = 10;
    this.energy = 5;

    for(int i = 0; i < 35; ++i) {
      flags[i] = false;
    }

    counters[0] = 1;
    counters[1] = 1;

    for(int i = 2; i < counters.length; ++i) {
      counters[i] = 0;
    }

    this.offsetX = MenuCanvas.screenWidth - 160 >> 1;
    this.offsetY = MenuCanvas.screenHeight - 160 >> 1;
    // Runs with currentLevel at -1, so loadLevel skips the levelMap lookup and then sets
    // currentLevel to targetLevel, which is 0.
    this.loadLevel(0);
    inStory = false;
    this.worldRunning = false;
    this.menuOpen = false;
    cutsceneActive = true;
    cutsceneFrame = 0;
    this.executeCommand(15, 788, 0);
  }

  private void loadLevel(int scene) {
    int[] stages = null;
    this.history.removeAllElements();
    // levelMap holds three bytes per level, starting from level 3. Level 4 reads index 3 * (4 -
    // 3) = 3, and the first byte of each group is its map page.
    if (this.currentLevel > 2) {
      this.mapPage = levelMap[3 * (this.currentLevel - 3)];
      markerPage = this.mapPage;
      this.selectedCell = this.currentLevel;
    }

    // Must run before currentLevel is overwritten below. previousLevel keeps the level being left.
    exitLevel(this.currentLevel);
    // A release requested by unloadRoom happens here, before new data is read.
    if (midiReleasePending) {
      releaseMidi();
      midiReleasePending = false;
    }

    this.previousLevel = this.currentLevel;
    this.currentLevel = this.targetLevel;
    // The old room's buffer, splash image and text are dropped before anything new is read;
    // loadResources later reloads the stages listed for the new scene.
    this.backBuffer = null;
    MenuCanvas.splashImage = null;
    shotPrefetched = false;
    this.textIndexes = null;
    this.labels = null;
    System.gc();
    // Slot 6 is requested for every scene but loadMidi skips it once shotPlayer exists. Scenes add
    // the slots their music cues use: 7 for scene 5, 4 for 11, 1 for 14, 2 for 15, 3 for 17, and 5
    // and 7 for 18.
    boolean[] tunes = new boolean[]{false, false, false, false, false, false, true, false};
    switch(scene) {
    case 0:
      // Scene 0 has no room; it only loads its text stages, including stage 3.
      stages = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 3};
      break;
    case 1:
      imageIds[18] = 0;
      imageIds[167] = 0;
      imageIds[168] = 0;
      chapterId = 21;
      this.buildScene();
      break;
    case 2:
      markerImage = 166;
      imageIds[166] = 0;
      // Only map pages 0 and 1 choose a chapter. Other values keep the previous chapterId.
      switch(this.mapPage) {
      case 0:
        if (flags[30]) {
          imageIds[12] = 0;
          chapterId = 6;
        } else {
          imageIds[14] = 0;
          chapterId = 4;
        }
        break;
      case 1:
        if (flags[30]) {
          imageIds[15] = 0;
          chapterId = 7;
        } else {
          imageIds[16] = 0;
          if (flags[5]) {
            imageIds[153] = 0;
          } else {
            imageIds[164] = 0;
          }

          chapterId = 5;
        }
        break;
      default:
        break;
      }
      this.buildScene();
      // Most scenes load stages 8, 2, 11, 7, 10, 9, 4, 29, 5 and 6; scenes 3 to 15 add scene + 9,
      // and scene 18 adds 27.
      stages = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6};
      break;
    case 3:
      imageIds[99] = 0;
      imageIds[77] = 0;
      imageIds[84] = 0;
      imageIds[46] = 0;
      imageIds[93] = 0;
      imageIds[86] = 0;
      imageIds[28] = 0;
      imageIds[7] = 0;
      imageIds[49] = 0;
      // Pickups already taken are not queued: slot 141 only while flags[6] is false, matching the
      // sprite addScreenSprites adds.
      if (!flags[6]) {
        imageIds[141] = 0;
      }

      imageIds[146] = 0;
      chapterId = 2;
      this.buildScene();
      stages = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 12};
      break;
    case 4:
      imageIds[61] = 0;
      imageIds[87] = 0;
      imageIds[27] = 0;
      imageIds[73] = 0;
      imageIds[63] = 0;
      imageIds[20] = 0;
      imageIds[40] = 0;
      imageIds[74] = 0;
      imageIds[160] = 0;
      chapterId = 13;
      this.buildScene();
      stages = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 13};
      break;
    case 5:
      imageIds[61] = 0;
      imageIds[101] = 0;
      imageIds[67] = 0;
      imageIds[149] = 0;
      imageIds[135] = 0;
      imageIds[65] = 0;
      imageIds[59] = 0;
      imageIds[47] = 0;
      imageIds[111] = 0;
      imageIds[25] = 0;
      imageIds[34] = 0;
      imageIds[33] = 0;
      chapterId = 1;
      this.buildScene();
      tunes = new boolean[]{false, false, false, false, false, false, true, true};
      stages = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 14};
      break;
    case 6:
      imageIds[11] = 0;
      imageIds[45] = 0;
      imageIds[121] = 0;
      imageIds[127] = 0;
      imageIds[35] = 0;
      imageIds[41] = 0;
      imageIds[31] = 0;
      imageIds[91] = 0;
      imageIds[98] = 0;
      chapterId = 14;
      this.buildScene();
      stages = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 15};
      break;
    case 7:
      imageIds[11] = 0;
      imageIds[45] = 0;
      imageIds[121] = 0;
      imageIds[127] = 0;
      imageIds[35] = 0;
      imageIds[41] = 0;
      imageIds[31] = 0;
      imageIds[91] = 0;
      imageIds[163] = 0;
      imageIds[137] = 0;
      chapterId = 15;
      this.buildScene();
      stages = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 16};
      break;
    case 8:
      imageIds[11] = 0;
      imageIds[45] = 0;
      imageIds[121] = 0;
      imageIds[127] = 0;
      imageIds[35] = 0;
      imageIds[41] = 0;
      imageIds[31] = 0;
      imageIds[91] = 0;
      chapterId = 16;
      this.buildScene();
      stages = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 17};
      break;
    case 9:
      if (!flags[26]) {
        imageIds[143] = 0;
      }

      imageIds[9] = 0;
      imageIds[50] = 0;
      if (!flags[25]) {
        imageIds[102] = 0;
        imageIds[128] = 0;
        imageIds[161] = 0;
        imageIds[158] = 0;
        imageIds[165] = 0;
        imageIds[95] = 0;
        imageIds[147] = 0;
        imageIds[125] = 0;
        imageIds[115] = 0;
        imageIds[144] = 0;
        imageIds[126] = 0;
        imageIds[114] = 0;
        imageIds[169] = 0;
      }

      chapterId = 10;
      this.buildScene();
      stages = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 18};
      break;
    case 10:
      imageIds[19] = 0;
      imageIds[52] = 0;
      imageIds[6] = 0;
      if (!flags[17]) {
        imageIds[132] = 0;
      }

      if (!flags[16]) {
        imageIds[83] = 0;
      }

      imageIds[58] = 0;
      imageIds[56] = 0;
      imageIds[60] = 0;
      chapterId = 11;
      this.buildScene();
      stages = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 19};
      break;
    case 11:
      imageIds[19] = 0;
      imageIds[52] = 0;
      imageIds[6] = 0;
      imageIds[62] = 0;
      imageIds[54] = 0;
      if (!flags[15]) {
        imageIds[162] = 0;
      }

      imageIds[78] = 0;
      chapterId = 12;
      this.buildScene();
      tunes = new boolean[]{false, false, false, false, true, false, true, false};
      stages = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 20};
      break;
    case 12:
      imageIds[61] = 0;
      imageIds[124] = 0;
      imageIds[68] = 0;
      imageIds[57] = 0;
      imageIds[100] = 0;
      imageIds[154] = 0;
      imageIds[32] = 0;
      imageIds[17] = 0;
      imageIds[13] = 0;
      chapterId = 17;
      this.buildScene();
      stages = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 21};
      break;
    case 13:
      imageIds[21] = 0;
      imageIds[37] = 0;
      if (!flags[7]) {
        imageIds[26] = 0;
        imageIds[133] = 0;
        imageIds[103] = 0;
      }

      imageIds[24] = 0;
      imageIds[17] = 0;
      chapterId = 20;
      this.buildScene();
      stages = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 22};
      break;
    case 14:
      if (!flags[18]) {
        imageIds[155] = 0;
      }

      imageIds[82] = 0;
      imageIds[30] = 0;
      imageIds[119] = 0;
      imageIds[76] = 0;
      imageIds[80] = 0;
      imageIds[43] = 0;
      imageIds[64] = 0;
      imageIds[51] = 0;
      imageIds[55] = 0;
      imageIds[22] = 0;
      imageIds[29] = 0;
      chapterId = 3;
      this.buildScene();
      tunes = new boolean[]{false, true, false, false, false, false, true, false};
      stages = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 23};
      break;
    case 15:
      imageIds[79] = 0;
      imageIds[71] = 0;
      imageIds[142] = 0;
      imageIds[150] = 0;
      imageIds[48] = 0;
      imageIds[38] = 0;
      imageIds[129] = 0;
      imageIds[42] = 0;
      if (flags[8] && !flags[34]) {
        imageIds[53] = 0;
        imageIds[102] = 0;
        imageIds[128] = 0;
        imageIds[97] = 0;
        imageIds[161] = 0;
        imageIds[158] = 0;
        imageIds[165] = 0;
        imageIds[75] = 0;
        imageIds[72] = 0;
        imageIds[66] = 0;
        imageIds[69] = 0;
        imageIds[169] = 0;
      }

      chapterId = 9;
      this.buildScene();
      tunes = new boolean[]{false, false, true, false, false, false, true, false};
      stages = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 24};
      break;
    case 16:
      imageIds[1] = 0;
      imageIds[117] = 0;
      imageIds[130] = 0;
      imageIds[136] = 0;
      imageIds[145] = 0;
      chapterId = 19;
      this.buildScene();
      break;
    case 17:
      imageIds[60] = 0;
      imageIds[2] = 0;
      imageIds[10] = 0;
      imageIds[19] = 0;
      imageIds[88] = 0;
      imageIds[90] = 0;
      imageIds[92] = 0;
      chapterId = 8;
      this.buildScene();
      tunes = new boolean[]{false, false, false, true, false, false, true, false};
      break;
    case 18:
      imageIds[36] = 0;
      imageIds[111] = 0;
      imageIds[25] = 0;
      imageIds[67] = 0;
      if (!flags[0]) {
        imageIds[109] = 0;
      }

      imageIds[149] = 0;
      imageIds[135] = 0;
      imageIds[34] = 0;
      imageIds[33] = 0;
      imageIds[44] = 0;
      imageIds[70] = 0;
      imageIds[81] = 0;
      if (!flags[1]) {
        imageIds[152] = 0;
      }

      chapterId = 0;
      this.buildScene();
      // The first visit, with flags[33] false, also loads slot 5, which updateScreenLogic then
      // plays once.
      if (!flags[33]) {
        tunes = new boolean[]{false, false, false, false, false, true, true, true};
      } else {
        tunes = new boolean[]{false, false, false, false, false, false, true, true};
      }

      stages = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 27};
      break;
    case 19:
      imageIds[1] = 0;
      imageIds[117] = 0;
      chapterId = 18;
      this.buildScene();
      break;
    default:
      break;
    }

    // stages is still null here for scenes 1, 16, 17, 19 and any unlisted scene.
    this.loadResources(stages);
    // A board kept from before is reused; after unloadRoom it is null and a new one is built.
    if (this.board == null) {
      this.board = new SpriteManager(this, this.menuCanvas);
    }

    this.loadMidi(tunes);
    System.gc();
  }

    /**
     * Dispatches one hotspot event. For most hotspots, eventType 3 and eventType 1 each select a different
     * action, and any other type is unhandled. Only hotspots 48, 49, 116 and 117 also react to
     * eventType 6. Hotspots 90-101 and 103-115 act on any event type. Every unhandled event falls back
     * to handleCommand(1) at the end.
     */
    public final void onHotspotEvent(int eventType, int hotspotId) {
        // handled is cleared for unhandled event types; target and altTarget collect map
        // destinations for the shared check after the switch.
        int handled = 1;
        int target = -1;
        int altTarget = -1;
        switch (hotspotId) {
            case 20:
                if (eventType == 3) {
                    executeCommand(4, 3072, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 3081, 0);
                    break;
                }
                handled = 0;
                break;
            case 21:
                if (eventType == 3) {
                    executeCommand(4, 3076, 0);
                    break;
                }
                if (eventType == 1) {
                    // The counter index matches the second argument of command 5, here 10. Hotspots
                    // 50, 52, 53, 85 and 87 follow the same pairing, so keep the index and the
                    // argument in step.
                    counters[10] = 1;
                    executeCommand(5, 10, 0);
                    // The pickup hotspot is removed, and flags[6] keeps loadLevel and
                    // addScreenSprites from offering it again.
                    board.queueRemoval(SpriteManager.getSlot(21));
                    flags[6] = true;
                    break;
                }
                handled = 0;
                break;
            case 22:
                if (eventType == 3) {
                    executeCommand(4, 3075, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 3083, 0);
                    break;
                }
                handled = 0;
                break;
            case 23:
                if (eventType == 3) {
                    if (flags[12]) {
                        executeCommand(4, 3074, 0);
                        break;
                    }
                    executeCommand(4, 3073, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 3082, 0);
                    break;
                }
                handled = 0;
                break;
            case 24:
                if (eventType == 3) {
                    executeCommand(4, 3329, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 3347, 0);
                    break;
                }
                handled = 0;
                break;
            case 25:
                if (eventType == 3) {
                    executeCommand(4, 3330, 0);
                    break;
                }
                if (eventType == 1) {
                    if (flags[31]) {
                        executeCommand(4, 3348, 0);
                        break;
                    }
                    // Using hotspot 25 once moves it 7 pixels left, changes its frame to 63 and
                    // removes hotspot 30; flags[31] makes later uses show message 3348.
                    board.posX[SpriteManager.getSlot(25)] -= 7;
                    board.frame[SpriteManager.getSlot(25)] = 63;
                    board.queueRemoval(SpriteManager.getSlot(30));
                    flags[31] = true;
                    break;
                }
                handled = 0;
                break;
            case 26:
                if (eventType == 3) {
                    executeCommand(4, 3331, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 3349, 0);
                    break;
                }
                handled = 0;
                break;
            case 27:
                if (eventType == 3) {
                    executeCommand(4, 3334, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 3349, 0);
                    break;
                }
                handled = 0;
                break;
            case 28:
                if (eventType == 3) {
                    executeCommand(4, 3335, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 3349, 0);
                    break;
                }
                handled = 0;
                break;
            case 29:
                if (eventType == 3) {
                    executeCommand(4, 3333, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 3349, 0);
                    break;
                }
                handled = 0;
                break;
            case 30:
                if (eventType == 3) {
                    executeCommand(4, 3332, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 3349, 0);
                    break;
                }
                handled = 0;
                break;
            case 31:
                if (eventType == 3) {
                    executeCommand(4, 3336, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 3349, 0);
                    break;
                }
                handled = 0;
                break;
            case 32:
                if (eventType == 3) {
                    executeCommand(4, 3328, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 3346, 0);
                    break;
                }
                handled = 0;
                break;
            case 33:
                if (eventType == 3) {
                    executeCommand(4, 3586, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 3596, 0);
                    break;
                }
                handled = 0;
                break;
            case 34:
                if (eventType == 3) {
                    executeCommand(4, 3585, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 3595, 0);
                    break;
                }
                handled = 0;
                break;
            case 35:
                if (eventType == 3) {
                    executeCommand(4, 3584, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 3594, 0);
                    break;
                }
                handled = 0;
                break;
            case 36:
                if (eventType == 3) {
                    executeCommand(4, 3588, 0);
                    break;
                }
                if (eventType == 1) {
                    // Hotspot 36 gives its item only after flags[9], which handleEvent category 5
                    // sets on this hotspot, and only once, guarded by flags[10].
                    if (flags[9]) {
                        if (flags[10]) {
                            executeCommand(4, 3601, 0);
                            break;
                        }
                        executeCommand(9, 1, 0);
                        board.frame[SpriteManager.getSlot(36)] = 47;
                        flags[10] = true;
                        counters[12] = 1;
                        break;
                    }
                    executeCommand(4, 3599, 0);
                    break;
                }
                handled = 0;
                break;
            case 37:
                if (eventType == 3) {
                    executeCommand(4, 3587, 0);
                    break;
                }
                if (eventType == 1) {
                    if (flags[11]) {
                        executeCommand(4, 3598, 0);
                        break;
                    }
                    // pendingTune is set only on the first use, and before command 9 runs.
                    pendingTune = 7;
                    executeCommand(9, 2, 0);
                    // The sprite switches to frame 170 and moves left by the width of image 170
                    // minus the value in bits 8 to 15 of its board.data entry.
                    board.frame[SpriteManager.getSlot(37)] = 170;
                    board.posX[SpriteManager.getSlot(37)] = (int) (board.posX[SpriteManager.getSlot(37)] -
                            (SpriteManager.images[170].getWidth() - (board.data[SpriteManager.getSlot(37)] >> 8 & 0xffL)));
                    flags[11] = true;
                    // Four places in this class raise counters[11]: here and handleEvent for items
                    // 42, 55 and 59; handleEvent category 11 needs it at 4.
                    counters[11] = (byte) (counters[11] + 1);
                    break;
                }
                handled = 0;
                break;
            case 38:
                if (eventType == 3) {
                    executeCommand(4, 3840, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 3848, 0);
                    break;
                }
                handled = 0;
                break;
            case 39:
                if (eventType == 3) {
                    executeCommand(4, 3841, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 3849, 0);
                    break;
                }
                handled = 0;
                break;
            case 40:
                if (eventType == 3) {
                    executeCommand(4, 3842, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 3850, 0);
                    break;
                }
                handled = 0;
                break;
            case 41:
                if (eventType == 3) {
                    executeCommand(4, 3843, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 3851, 0);
                    break;
                }
                handled = 0;
                break;
            case 42:
                if (eventType == 3) {
                    if (flags[14]) {
                        executeCommand(4, 4097, 0);
                        break;
                    }
                    executeCommand(4, 4096, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 4103, 0);
                    break;
                }
                handled = 0;
                break;
            case 43:
                if (eventType == 3) {
                    executeCommand(4, 4098, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 4104, 0);
                    break;
                }
                handled = 0;
                break;
            case 44:
                if (eventType == 3) {
                    executeCommand(4, 4099, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 4105, 0);
                    break;
                }
                handled = 0;
                break;
            case 45:
                if (eventType == 3) {
                    executeCommand(4, 4352, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 4358, 0);
                    break;
                }
                handled = 0;
                break;
            case 46:
                if (eventType == 3) {
                    executeCommand(4, 4353, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 4359, 0);
                    break;
                }
                handled = 0;
                break;
            case 47:
                if (eventType == 3) {
                    executeCommand(4, 4354, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 4360, 0);
                    break;
                }
                handled = 0;
                break;
            // These four hotspot ids share one handler.
            case 48, 49, 116, 117:
                if (eventType == 6) {
                    executeCommand(8, 7438, 0);
                    break;
                }
                if (eventType == 3) {
                    executeCommand(4, 7429, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 7437, 0);
                    break;
                }
                handled = 0;
                break;
            case 50:
                if (eventType == 3) {
                    executeCommand(4, 4622, 0);
                    break;
                }
                if (eventType == 1) {
                    counters[7] = 1;
                    executeCommand(5, 7, 0);
                    board.queueRemoval(SpriteManager.getSlot(50));
                    flags[26] = true;
                    break;
                }
                handled = 0;
                break;
            case 51:
                if (eventType == 3) {
                    executeCommand(4, 4865, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 4870, 0);
                    break;
                }
                handled = 0;
                break;
            case 52:
                if (eventType == 3) {
                    executeCommand(4, 4864, 0);
                    break;
                }
                if (eventType == 1) {
                    // The pickup adds 10 spare rounds to counters[2]; run moves them into ammo on
                    // reload.
                    counters[2] = (byte) (counters[2] + 10);
                    executeCommand(5, 2, 0);
                    board.queueRemoval(SpriteManager.getSlot(52));
                    board.queueRemoval(introSpriteId);
                    flags[17] = true;
                    break;
                }
                handled = 0;
                break;
            case 53:
                if (eventType == 3) {
                    executeCommand(4, 4866, 0);
                    break;
                }
                if (eventType == 1) {
                    // counters[3] is the stock that handleEvent category 3 spends to refill
                    // energy.
                    counters[3] = (byte) (counters[3] + 1);
                    executeCommand(5, 3, 0);
                    board.queueRemoval(SpriteManager.getSlot(53));
                    flags[16] = true;
                    break;
                }
                handled = 0;
                break;
            case 54:
                if (eventType == 3) {
                    executeCommand(4, 5120, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 5126, 0);
                    break;
                }
                handled = 0;
                break;
            case 55:
                if (eventType == 3) {
                    executeCommand(4, 5121, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 5127, 0);
                    break;
                }
                handled = 0;
                break;
            case 56:
                if (eventType == 3) {
                    executeCommand(4, 5122, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 5128, 0);
                    break;
                }
                handled = 0;
                break;
            case 57:
                if (eventType == 3) {
                    executeCommand(4, 5376, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 5382, 0);
                    break;
                }
                handled = 0;
                break;
            case 58:
                if (eventType == 3) {
                    executeCommand(4, 5378, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 5384, 0);
                    break;
                }
                handled = 0;
                break;
            case 59:
                if (eventType == 3) {
                    executeCommand(4, 5377, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 5383, 0);
                    break;
                }
                handled = 0;
                break;
            case 60, 61:
                if (eventType == 3) {
                    executeCommand(4, 5634, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 5639, 0);
                    break;
                }
                handled = 0;
                break;
            case 62:
                if (eventType == 3) {
                    if (flags[7]) {
                        executeCommand(4, 5633, 0);
                        break;
                    }
                    executeCommand(4, 5632, 0);
                    break;
                }
                if (eventType == 1) {
                    if (flags[7]) {
                        executeCommand(4, 5637, 0);
                        break;
                    }
                    executeCommand(4, 5637, 0);
                    break;
                }
                handled = 0;
                break;
            case 63:
                if (eventType == 3) {
                    executeCommand(4, 5896, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 5921, 0);
                    break;
                }
                handled = 0;
                break;
            case 64:
                if (eventType == 3) {
                    executeCommand(4, 5888, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 5912, 0);
                    break;
                }
                handled = 0;
                break;
            case 65:
                if (eventType == 3) {
                    if (flags[18]) {
                        executeCommand(4, 5890, 0);
                        break;
                    }
                    executeCommand(4, 5889, 0);
                    break;
                }
                if (eventType == 1) {
                    if (flags[18]) {
                        executeCommand(4, 5914, 0);
                        break;
                    }
                    // bonusSpriteId is removed before command 9 runs. flags[18] keeps this from
                    // repeating and also changes both responses of this hotspot.
                    board.queueRemoval(bonusSpriteId);
                    executeCommand(9, 7, 0);
                    flags[18] = true;
                    counters[15] = 1;
                    break;
                }
                handled = 0;
                break;
            case 66:
                if (eventType == 3) {
                    executeCommand(4, 5891, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 5915, 0);
                    break;
                }
                handled = 0;
                break;
            case 67:
                if (eventType == 3) {
                    executeCommand(4, 5892, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 5916, 0);
                    break;
                }
                handled = 0;
                break;
            case 68:
                if (eventType == 3) {
                    executeCommand(4, 5894, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 5918, 0);
                    break;
                }
                handled = 0;
                break;
            case 69:
                if (eventType == 3) {
                    executeCommand(4, 5897, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 5922, 0);
                    break;
                }
                handled = 0;
                break;
            case 70:
                if (eventType == 3) {
                    executeCommand(4, 5899, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 5924, 0);
                    break;
                }
                handled = 0;
                break;
            case 71:
                if (eventType == 3) {
                    executeCommand(4, 5893, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 5917, 0);
                    break;
                }
                handled = 0;
                break;
            case 72:
                // Hotspot 72 sets flags[30] and hotspot 77 clears it. That flag decides whether hotspots
                // 96-100 use target or altTarget.
                if (eventType == 3 || eventType == 1) {
                    // Hotspot 72 goes to level 15 through a type 3 transition.
                    startTransition(15, (byte) 3);
                    flags[30] = true;
                    break;
                }
                handled = 0;
                break;
            case 73:
                if (eventType == 3) {
                    executeCommand(4, 5898, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 5923, 0);
                    break;
                }
                handled = 0;
                break;
            case 74:
                if (eventType == 3) {
                    executeCommand(4, 5895, 0);
                    break;
                }
                if (eventType == 1) {
                    if (flags[21]) {
                        if (flags[22]) {
                            executeCommand(4, 5919, 0);
                            break;
                        }
                        // After flags[21], set when counters[11] reached 4 in handleEvent category
                        // 11, hotspot 74 gives its item once, guarded by flags[22].
                        executeCommand(9, 8, 0);
                        flags[22] = true;
                        counters[14] = 1;
                        break;
                    }
                    executeCommand(4, 5919, 0);
                    break;
                }
                handled = 0;
                break;
            case 75:
                if (eventType == 3) {
                    executeCommand(4, 6144, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 6149, 0);
                    break;
                }
                handled = 0;
                break;
            case 76:
                if (eventType == 3) {
                    executeCommand(4, 6145, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 6150, 0);
                    break;
                }
                handled = 0;
                break;
            case 77:
                if (eventType == 3 || eventType == 1) {
                    // If flags[8] is set and flags[34] is not, hotspot 77 is refused and flags[30]
                    // stays set.
                    if (!flags[34] && flags[8]) {
                        executeCommand(4, 7428, 0);
                        break;
                    }
                    startTransition(14, (byte) 3);
                    flags[30] = false;
                    break;
                }
                handled = 0;
                break;
            case 78:
                if (eventType == 3) {
                    // Needs all three of flags 27, 28 and 29. Hotspots 79 and 80 check only flag 29
                    // and flag 28.
                    if (flags[27] && flags[28] && flags[29]) {
                        executeCommand(4, 6416, 0);
                        break;
                    }
                    executeCommand(4, 6405, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 6413, 0);
                    break;
                }
                handled = 0;
                break;
            case 79:
                if (eventType == 3) {
                    if (flags[29]) {
                        executeCommand(4, 6416, 0);
                        break;
                    }
                    executeCommand(4, 6403, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 6411, 0);
                    break;
                }
                handled = 0;
                break;
            case 80:
                if (eventType == 3) {
                    if (flags[28]) {
                        executeCommand(4, 6418, 0);
                        break;
                    }
                    executeCommand(4, 6406, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 6414, 0);
                    break;
                }
                handled = 0;
                break;
            case 81:
                if (eventType == 3) {
                    // Once the code entry has set flags[27], this hotspot shows command 6412 and no
                    // longer transitions.
                    if (flags[27]) {
                        executeCommand(4, 6412, 0);
                    } else {
                        // Before the code is solved, hotspot 81 opens the keypad level 1 with an
                        // instant transition.
                        startTransition(1, (byte) 4);
                    }
                    break;
                }
                if (eventType == 1) {
                    if (flags[27]) {
                        executeCommand(4, 6412, 0);
                    } else {
                        startTransition(1, (byte) 4);
                    }
                    break;
                }
                handled = 0;
                break;
            case 82:
                if (eventType == 3) {
                    executeCommand(4, 6913, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 6925, 0);
                    break;
                }
                handled = 0;
                break;
            case 83:
                if (eventType == 3) {
                    executeCommand(4, 6914, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 6926, 0);
                    break;
                }
                handled = 0;
                break;
            case 84:
                if (eventType == 3) {
                    executeCommand(4, 6912, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 6924, 0);
                    break;
                }
                handled = 0;
                break;
            case 85:
                if (eventType == 3) {
                    executeCommand(4, 6915, 0);
                    break;
                }
                if (eventType == 1) {
                    counters[13] = 1;
                    executeCommand(5, 13, 0);
                    board.queueRemoval(SpriteManager.getSlot(85));
                    flags[1] = true;
                    break;
                }
                handled = 0;
                break;
            case 86:
                if (eventType == 3) {
                    executeCommand(4, 6916, 0);
                    break;
                }
                if (eventType == 1) {
                    if (flags[3]) {
                        executeCommand(4, 6928, 0);
                        break;
                    }
                    pendingTune = 7;
                    executeCommand(9, 9, 0);
                    board.frame[SpriteManager.getSlot(86)] = 67;
                    flags[3] = true;
                    counters[8] = 1;
                    break;
                }
                handled = 0;
                break;
            case 87:
                if (eventType == 3) {
                    executeCommand(4, 6917, 0);
                    break;
                }
                if (eventType == 1) {
                    counters[4] = 1;
                    executeCommand(5, 4, 0);
                    board.frame[SpriteManager.getSlot(87)] = -1;
                    board.queueRemoval(SpriteManager.getSlot(87));
                    flags[0] = true;
                    break;
                }
                handled = 0;
                break;
            case 88:
                if (eventType == 3) {
                    executeCommand(4, 7168, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 7172, 0);
                    break;
                }
                handled = 0;
                break;
            case 89:
                if (eventType == 3) {
                    executeCommand(4, 7169, 0);
                    break;
                }
                if (eventType == 1) {
                    executeCommand(4, 7173, 0);
                    break;
                }
                handled = 0;
                break;
            case 90:
                // Hotspots 90 and 91 differ only in the map page they store before the same
                // transition.
                mapPage = 1;
                startTransition(2, (byte) 4);
                break;
            case 91:
                mapPage = 0;
                startTransition(2, (byte) 4);
                break;
            // Map hotspots: target is used while flags[30] is false and altTarget while it is
            // true.
            case 92:
                target = 18;
                break;
            case 93:
                target = 5;
                break;
            case 94:
                target = 4;
                break;
            case 95:
                target = 16;
                break;
            case 96:
                if (flags[30]) {
                    altTarget = 13;
                    break;
                }
                target = 12;
                break;
            case 97:
                if (flags[30]) {
                    altTarget = 15;
                    break;
                }
                target = 14;
                break;
            case 98:
                if (flags[30]) {
                    // When flags[30] is set but flags[27] and flags[29] are not both set, neither
                    // target is assigned. The block after the switch is then skipped and handled
                    // stays 1, so the hotspot does nothing and handleCommand(1) is not called.
                    if (flags[27] && flags[29]) {
                        altTarget = 9;
                    }
                    break;
                }
                target = 6;
                break;
            case 99:
                if (flags[30]) {
                    altTarget = 10;
                    break;
                }
                target = 7;
                break;
            case 100:
                if (flags[30]) {
                    altTarget = 11;
                    break;
                }
                target = 8;
                break;
            case 101:
                // flags[5] switches this hotspot between transitions 3 and 19. The hotspot ignores
                // flags[30] apart from the check after the switch.
                if (flags[5]) {
                    target = 3;
                    break;
                }
                target = 19;
                break;
            case 102:
                if (eventType == 3 || eventType == 1) {
                    executeCommand(4, 7433, 0);
                    break;
                }
                handled = 0;
                break;
            case 103, 104:
                // The exit strip returns to the map unless the level is locked, in which case
                // message 7428 shows.
                if (isStageUnlocked(currentLevel)) {
                    startTransition(2, (byte) 4);
                    break;
                }
                executeCommand(4, 7428, 0);
                break;
            // Once flags[27] is set, these digit hotspots do nothing yet still count as handled.
            case 105, 106, 107, 108, 109, 110, 111, 112, 113, 114:
                // Five-digit code entry; the sequence 2-1-5-3-6 sets flag 27
                if (!flags[27]) {
                    // A sixth digit starts a fresh attempt: digitCount falls back to 0 first.
                    if (digitCount == 5) {
                        digitCount = 0;
                    }
                    // codeMarker holds the marker sprite from the previous finished attempt. It is
                    // removed as soon as a new digit is typed.
                    if (codeMarker != -1) {
                        board.queueRemoval(codeMarker);
                        codeMarker = -1;
                    }
                    if (digitCount < 5) {
                        // Hotspot ids 105-114 map to digits 0-9.
                        keyBuffer[digitCount] = hotspotId - 105;
                        digitCount++;
                    }
                    if (digitCount == 5) {
                        if (keyBuffer[0] == 2 && keyBuffer[1] == 1 && keyBuffer[2] == 5 && keyBuffer[3] == 3 && keyBuffer[4] == 6 &&
                                digitCount == 5) {
                            // The success marker is drawn at x 78. Its sprite id goes into codeMarker
                            // so it can be removed later. Setting flags[27] stops all further
                            // digit input.
                            codeMarker = board.allocateAnimated(78, 61, new int[]{167, -1}, 2L, (byte) 2);
                            flags[27] = true;
                        } else {
                            codeMarker = board.allocateAnimated(95, 61, new int[]{168, -1}, 2L, (byte) 2);
                        }
                        // Solving the code when flags[29] is already set vibrates and opens
                        // dialogue 1.
                        if (flags[29] && flags[27]) {
                            vibrate(200);
                            executeCommand(10, 1, 0);
                        }
                    }
                }
                break;
            case 115:
                // Hotspot 115 goes to level 16.
                startTransition(16, (byte) 3);
                break;
            default:
                break;
        }
        // Only one of the two targets is ever used, and flags[30] picks which. A hotspot that set only
        // target while flags[30] is true, or only altTarget while it is false, counts as
        // unhandled.
        if (target != -1 || altTarget != -1) {
            if (!flags[30] && target != -1) {
                startTransition(target, (byte) 3);
            } else if (flags[30] && altTarget != -1) {
                startTransition(altTarget, (byte) 3);
            } else {
                // Reached, for example, by hotspots 92-95 and 101 while flags[30] is set, because
                // those hotspots never assign altTarget.
                handled = 0;
            }
        }
        if (handled == 0) {
            handleCommand(1);
        }
    }

    // Reacts to an item event: the category picks the handler, the event type the kind of action
    final void handleEvent(int itemId, byte category, byte eventType) {
        // handled stays false for combinations not listed, which the shared tail at the end
        // answers.
        boolean handled = false;
        switch (category) {
            case 0:
                if (eventType == 4 || eventType == 2) {
                    // A locked stage only shows message 7428. An unlocked one moves to level 2, or
                    // just closes the bubble if the current level is already 2.
                    if (isStageUnlocked(currentLevel)) {
                        if (currentLevel != 2) {
                            startTransition(2, (byte) 4);
                        } else {
                            board.queueRemoval(board.bubbleId);
                        }
                    } else {
                        executeCommand(4, 7428, 0);
                    }
                    handled = true;
                    break;
                }
                break;
            case 1:
                // Category 1, event 2, puts the cursor in frame 139, so render shows the health
                // bar, and prepares the shot sound during the two target rounds.
                if (eventType == 2) {
                    board.frame[board.cursorId] = 139;
                    // && binds tighter than ||, so this means level 15 without flag 34, or level 9
                    // without flag 25. Prefetching here and setting shotPrefetched lets playMidi(6)
                    // start the shot without preparing it again.
                    if (currentLevel == 15 && !flags[34] || currentLevel == 9 && !flags[25]) {
                        GameMidlet.startShotMusic();
                        shotPrefetched = true;
                    }
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                } else if (eventType == 1) {
                    // Reload choices only set reloadPending; run does the transfer.
                    reloadPending = true;
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                }
                break;
            case 2:
                if (eventType == 1) {
                    reloadPending = true;
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                }
                break;
            case 3:
                if (eventType == 2) {
                    // counters[3] is the same entry as counters[category] below. Nothing is used
                    // when it is zero or less, or when energy is already 5.
                    if (counters[3] <= (byte) 0) {
                        executeCommand(4, 7443, 0);
                    } else if (instance.energy == 5) {
                        executeCommand(4, 7444, 0);
                    } else {
                        counters[category] = (byte) (counters[category] - 1);
                        board.refreshBubble(category);
                        energy = 5;
                        flags[16] = false;
                        executeCommand(4, 7442, 0);
                    }
                    // The bubble is removed only when the event carries a hotspot id, not -1.
                    if (itemId != -1) {
                        board.queueRemoval(board.bubbleId);
                    }
                    handled = true;
                    break;
                }
                break;
            case 4:
                if (eventType == 2 && itemId == 89) {
                    // flags[5] makes removing slot 89 happen only once. Repeats only show message
                    // 7175.
                    if (flags[5]) {
                        executeCommand(4, 7175, 0);
                    } else {
                        board.queueRemoval(SpriteManager.getSlot(89));
                        executeCommand(4, 7174, 0);
                        flags[5] = true;
                    }
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                }
                break;
            case 5:
                if (eventType == 2 && itemId == 36) {
                    if (flags[9]) {
                        executeCommand(4, 3603, 0);
                    } else {
                        executeCommand(4, 3602, 0);
                        flags[9] = true;
                    }
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                }
                break;
            case 6:
                if (eventType == 2 && itemId == 79) {
                    if (flags[29]) {
                        executeCommand(4, 6416, 0);
                    } else {
                        executeCommand(4, 6415, 0);
                        flags[29] = true;
                        if (flags[29] && flags[27]) {
                            ended = true;
                            vibrate(200);
                            executeCommand(10, 1, 0);
                        }
                    }
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                }
                break;
            case 7:
                if (eventType == 2 && itemId == 80) {
                    if (flags[28]) {
                        executeCommand(4, 6418, 0);
                    } else {
                        executeCommand(4, 6417, 0);
                        flags[28] = true;
                    }
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                }
                break;
            case 8:
                if (eventType == 4) {
                    flags[4] = true;
                    break;
                }
                break;
            case 9:
                if (eventType == 4) {
                    flags[24] = true;
                    break;
                }
                break;
            case 10:
                if (eventType != 2) {
                    break;
                }
                // Category 10 is an item used on a hotspot, with itemId the hotspot; combinations
                // not listed fall to the shared tail.
                switch (itemId) {
                    case 20:
                        // Hotspot 20 takes the item only after flags[12], set by category 12 on
                        // hotspot 23, and only once, guarded by flags[13].
                        if (flags[13]) {
                            executeCommand(4, 3087, 0);
                        } else if (flags[12]) {
                            executeCommand(4, 3085, 0);
                            board.allocateAnimated(139, 116, new int[]{146}, 1L, (byte)1);
                            executeCommand(9, 0, 0);
                            flags[13] = true;
                            counters[6] = (byte) 1;
                        } else {
                            executeCommand(4, 3084, 0);
                        }
                        board.queueRemoval(board.bubbleId);
                        handled = true;
                        break;
                    case 42:
                        if (!flags[14]) {
                            board.queueRemoval(mainSpriteId);
                            board.allocateAnimated(136, 137, new int[]{137}, 1L, (byte)1);
                            executeCommand(9, 5, 0);
                            flags[14] = true;
                            counters[11] = (byte) (counters[11] + 1);
                            board.queueRemoval(board.bubbleId);
                            handled = true;
                            break;
                        }
                        break;
                    case 55:
                        board.queueRemoval(SpriteManager.getSlot(55));
                        executeCommand(9, 3, 0);
                        flags[15] = true;
                        counters[11] = (byte) (counters[11] + 1);
                        board.queueRemoval(board.bubbleId);
                        handled = true;
                        break;
                    case 60:
                    case 61:
                        executeCommand(4, 5640, 0);
                        board.queueRemoval(board.bubbleId);
                        handled = true;
                        break;
                    case 62:
                        if (flags[7] && !flags[8]) {
                            executeCommand(9, 6, 0);
                            flags[8] = true;
                            counters[5] = (byte) 1;
                            board.queueRemoval(board.bubbleId);
                            handled = true;
                            break;
                        }
                        break;
                }
                break;
            case 11:
                if (eventType == 2 && itemId == 73) {
                    // Category 11 works only once all four counters[11] increments have happened;
                    // it then zeroes the item, sets flags[21] and unlocks hotspot 74.
                    if (counters[11] == 4) {
                        counters[category] = (byte) 0;
                        board.refreshBubble(category);
                        flags[21] = true;
                        executeCommand(4, 5926, 0);
                    } else {
                        executeCommand(4, 5925, 0);
                    }
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                }
                break;
            case 12:
                if (eventType == 2 && itemId == 23) {
                    board.refreshBubble(category);
                    counters[category] = (byte) 0;
                    board.allocateAnimated(198, 95, new int[]{93}, 1L, (byte)1);
                    flags[12] = true;
                    executeCommand(4, 3088, 0);
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                }
                break;
            case 13:
                if (eventType == 2) {
                    // Category 13 shows text 1307 with title 7430 after flags[25] and 7447 before.
                    if (flags[25]) {
                        executeCommand(16, 1307, 7430);
                    } else {
                        executeCommand(16, 1307, 7447);
                    }
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                }
                break;
            case 14:
                if (eventType == 4) {
                    if (flags[23]) {
                        executeCommand(4, 1310, 0);
                    } else {
                        executeCommand(9, 10, 0);
                        counters[9] = (byte) 1;
                        flags[23] = true;
                    }
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                }
                break;
            case 15:
                if (eventType == 2) {
                    // Category 15 is a two-step use: hotspot 56 sets flags[19] first, after which
                    // hotspot 59 can be removed for its item.
                    if (itemId == 59) {
                        if (flags[19]) {
                            board.queueRemoval(SpriteManager.getSlot(59));
                            executeCommand(9, 4, 0);
                            flags[20] = true;
                            counters[11] = (byte) (counters[11] + 1);
                        } else {
                            executeCommand(4, 5385, 0);
                        }
                        board.queueRemoval(board.bubbleId);
                        handled = true;
                        break;
                    } else if (itemId == 56) {
                        executeCommand(4, 5129, 0);
                        flags[19] = true;
                        board.queueRemoval(board.bubbleId);
                        handled = true;
                        break;
                    }
                    break;
                }
                break;
        }
        // Shared tail. Event 4 shows the item's name and description. Any other event except 8
        // shows message 7426.
        if (!handled) {
            if (eventType == 4) {
                executeCommand(3, (int) category , 0);
                board.queueRemoval(board.bubbleId);
                return;
            }
            board.queueRemoval(board.bubbleId);
            if (eventType != 8) {
                executeCommand(4, 7426, 0);
            }
        }
    }

    /**
     * Starts the story at page 3 with a deadline 60 frames ahead. For example, frameCount 1000
     * gives a deadline of 1060. frameCount is truncated to int.
     */
    private void startStory(int newStory) {
        story = newStory;
        storyPage = 3;
        deadline = (int) frameCount + 60;
        inStory = true;
        // The world stops and the panel closes, so run and render handle only the story.
        worldRunning = false;
        menuOpen = false;
        inputLocked = false;
    }

    private void finishStory() {
        worldRunning = true;
        menuOpen = false;
        inStory = false;
        inputLocked = false;
        menuType = -1;
        menuParam = -1;
        pages = null;
        // Row 2 of the story's table names the next transition target, and 100 means there is
        // none. With 100, story 1 ends the game and any other story goes on to story 1.
        if (storyPages[story][2] != 100) {
            startTransition(storyPages[story][2], (byte)3);
        } else if (story == 1) {
            exitLevel(currentLevel);
            midiReleasePending = true;
            SpriteManager.mode = 4;
            SpriteManager.selectedSlot = -1;
            SpriteManager.blinkPhase = -1;
            MenuCanvas.setScreenState(3);
        } else {
            startStory(1);
        }
    }

    static void vibrate(int durationMs) {
        if (vibrationOn) {
            Display.getDisplay(instance).vibrate(durationMs);
        }
    }

    /**
     * Reads each requested slot that is still empty into midiData; filled slots are kept and slot
     * 6 is skipped once shotPlayer exists. Any exception, such as a missing resource, stops the
     * loop and leaves later slots empty.
     */
    private static void loadMidi(boolean[] load) {
        if (load.length == 0) {
            return;
        }
        try {
            DataInputStream inputStream = null;
            for (int i = 0; i < 8; i++) {
                if (load[i] && midiData[i] == null) {
                    switch (i) {
                        case 0:
                            inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/bg_theme.mid"));
                            break;
                        case 1:
                            inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/lw_theme.mid"));
                            break;
                        case 2:
                            inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/ew_theme.mid"));
                            break;
                        case 3:
                            inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/end_theme.mid"));
                            break;
                        case 4:
                            inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/scary5.mid"));
                            break;
                        case 5:
                            inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/scary6.mid"));
                            break;
                        case 6:
                            if (shotPlayer != null) {
                                break;
                            }
                            inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/shot.mid"));
                            break;
                        case 7:
                            inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/opendrawer.mid"));
                            break;
                    }
                    if (shotPlayer == null || i != 6) {
                        // The slot is sized by available() and filled by a single read call.
                        int bytes = inputStream.available();
                        midiData[i] = new byte[bytes];
                        inputStream.read(midiData[i], 0, bytes);
                        inputStream.close();
                        inputStream = null;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Stops playback and drops every MIDI slot, slot 6 included; shotPlayer is touched only
     * through stopMusic.
     */
    private static void releaseMidi() {
        try {
            stopMusic();
            for (int i = 0; i < 8; i++) {
                midiData[i] = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing while soundOn is false. Every failure is swallowed, so an unloaded
     * slot simply stays silent.
     */
    private static void playMidi(int index) {
        if (!soundOn) {
            return;
        }
        try {
            // Stopping first means at most one tune plays at a time; other slots get a new Player
            // on each call, played once.
            stopMusic();
            // The shot uses its persistent player. In shotPrefetched it is taken as already prefetched
            // by handleEvent.
            if (index == 6) {
                if (!shotPrefetched) {
                    startShotMusic();
                }
                shotPlayer.start();
                return;
            }
            InputStream inputStream = new ByteArrayInputStream(midiData[index]);
            effectPlayer = Manager.createPlayer(inputStream, "audio/midi");
            inputStream.close();
            effectPlayer.setLoopCount(1);
            effectPlayer.realize();
            effectPlayer.prefetch();
            effectPlayer.start();
        } catch (Exception e) {
        }
    }

    /**
     * Builds shotPlayer from slot 6 once and prefetches it on every call; stopMusic deallocates
     * it, so each later use prefetches again unless shotPrefetched says it already was.
     */
    public static void startShotMusic() {
        try {
            if (shotPlayer == null) {
                InputStream inputStream = new ByteArrayInputStream(midiData[6]);
                shotPlayer = Manager.createPlayer(inputStream, "audio/midi");
                inputStream.close();
                shotPlayer.setLoopCount(1);
                shotPlayer.realize();
            }
            shotPlayer.prefetch();
        } catch (Exception e) {
        }
    }

    /**
     * shotPlayer is stopped and deallocated but kept for reuse; effectPlayer is closed and
     * dropped.
     */
    public static void stopMusic() {
        try {
            if (shotPlayer != null) {
                shotPlayer.stop();
                shotPlayer.deallocate();
            }
            if (effectPlayer != null) {
                effectPlayer.stop();
                effectPlayer.close();
                effectPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Big-endian unsigned 16 bits: bytes 0x12 and 0x34 give 0x1234. At end of stream both reads
     * give -1 and the result is 65535.
     */
    private static int readShort() throws IOException {
        return ((resourceStream.read() << 8) & 65280) | (resourceStream.read() & 255);
    }

    /**
     * Reads big-endian 32 bits from two shorts. At end of stream this yields -1, which
     * readArrays treats as the final header.
     */
    private static int readInt() throws IOException {
        return ((readShort() << 16) & -65536) | (readShort() & 65535);
    }

    /**
     * The category picks the table: 0-1 dialoguePages, 2 infoPages[0], 3-5 storyPages[0..2], 6
     * textListTable, 7 SpriteManager.pendingImages, 8 imageIndex, 9 actionMasks, 10 paletteBlue, 11
     * counters, 12 levelMap, 13 SpriteManager.offsetTable. Higher categories store nothing. Byte tables
     * keep only the low 8 bits.
     */
    private static void storeValue(int category, int row, long value) {
        if (category < 2) {
            dialoguePages[category][row] = (int) value;
        } else if (category < 3) {
            infoPages[category - 2][row] = (int) value;
        } else if (category < 6) {
            // Categories 3 to 5 map to stories 0 to 2, and from category 6 on colIdx - 3 equals
            // category - 6.
            storyPages[(category - 2) - 1][row] = (int) value;
        } else {
            int colIdx = (category - 2) - 1;
            switch (colIdx - 3) {
                case 0:
                    textListTable[row] = (int) value;
                    return;
                case 1:
                    SpriteManager.pendingImages[row] = (int) value;
                    return;
                case 2:
                    imageIndex[row] = (byte) value;
                    return;
                case 3:
                    actionMasks[row] = (byte) value;
                    return;
                case 4:
                    paletteBlue[row] = (byte) value;
                    return;
                case 5:
                    counters[row] = (byte) value;
                    return;
                case 6:
                    levelMap[row] = (byte) value;
                    return;
                case 7:
                    SpriteManager.offsetTable[row] = (int) value;
                    return;
                default:
                    return;
            }
        }
    }

    // Each table starts with a header: the top 3 bits give the value encoding, the rest the row count
    private static void readArrays() throws IOException {
        int category = 0;
        int reg = 0;
        while (true) {
            int header = readInt();
            if (header != -1) {
                // Example header 0x4000000A: encoding 2 (16-bit values) and 10 rows. Encodings: 0
                // bits packed eight per byte from the lowest bit, 1 bytes, 2 shorts, 3 24-bit
                // values, 4 ints, 5 two ints.
                int encoding = Math.abs(header >> 29);
                int rowCount = Math.abs(header & 536870911);
                // Tables come in a fixed order, so the category is the count of headers read so
                // far; each row array is allocated from its header before values are stored.
                int col = category;
                if (category < 2) {
                    dialoguePages[col] = new int[rowCount];
                } else if (col < 3) {
                    infoPages[col - 2] = new int[rowCount];
                } else if (col < 6) {
                    storyPages[(col - 2) - 1] = new int[rowCount];
                } else {
                    switch (((col - 2) - 1) - 3) {
                        case 0:
                            textListTable = new int[rowCount];
                            break;
                        case 1:
                            SpriteManager.pendingImages = new int[rowCount];
                            break;
                        case 2:
                            imageIndex = new byte[rowCount];
                            break;
                        case 3:
                            actionMasks = new byte[rowCount];
                            break;
                        case 4:
                            paletteBlue = new byte[rowCount];
                            break;
                        case 5:
                            // Category 11 replaces the counters array, so its length comes from
                            // the file.
                            counters = new byte[rowCount];
                            break;
                        case 6:
                            levelMap = new byte[rowCount];
                            break;
                        case 7:
                            SpriteManager.offsetTable = new int[rowCount];
                            break;
                    }
                }
                for (int row = 0; row < rowCount; row++) {
                    switch (encoding) {
                        case 0:
                            // For bit tables a byte is read every eight rows: row 9 is bit 1 of
                            // the second byte.
                            if (row % 8 == 0) {
                                reg = resourceStream.read();
                            }
                            storeValue(category, row, ((reg >> (row % 8)) & 1));
                            break;
                        case 1:
                            storeValue(category, row, resourceStream.read());
                            break;
                        case 2:
                            storeValue(category, row, readShort());
                            break;
                        case 3:
                            storeValue(category, row, (((resourceStream.read() << 16) & 16711680) | (readShort() & 65535)));
                            break;
                        case 4:
                            storeValue(category, row, readInt());
                            break;
                        case 5:
                            storeValue(category, row, (((long) (readInt() << 32)) & -4294967296L) | ((long) readInt()));
                            break;
                    }
                }
                category++;
                if (rowCount == -1) {
                    return;
                }
            } else {
                return;
            }
        }
    }
}
