package app.gfx;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet implements Runnable
{
    private static boolean demoMode;
    private static String demoUrl;
    private static String upsellUrl;
    private static boolean upsellMode;
    public static long startTime = 0L;
    private static long playTime = 0L;
    public static boolean musicEnabled;
    static GameMidlet instance;
    private MenuCanvas menuCanvas = new MenuCanvas(this);
    boolean gameSuspended = false;
    boolean needsRedraw2 = false;
    private int offsetX = 0;
    private int offsetY = 0;
    public static boolean fastMode = false;
    private static boolean ended = false;
    private int introSpriteId;
    private int mainSpriteId;
    private int bonusSpriteId;
    static int ghostSpriteId;
    static int menuLeft;
    static int cursorSpriteId;
    private int[] keyBuffer = new int[5];
    private int digitCount = 0;
    private int lastKey = -1;
    private boolean quitRequested = false;
    boolean busy2 = false;
    boolean threadRunning = false;
    public static Font font = null;
    static int counter;
    static String language = "";
    private static int scrollStep = 2;
    static int percent = 5;
    String caption;
    String subtitle;
    String hint;
    long frameCount = 0L;
    private long launchFlagLong = 0L;
    private static Random random = new Random();
    private int pauseTicks;
    static boolean lockedMode = false;
    private static int menuTicks = 0;
    static int owActorId = -1;
    private int animOffset = 0;
    private int scrollOffset = 0;
    private int currentColumn = 0;
    int currentLevel = -1;
    private int lastMode = 0;
    byte actionState = 0;
    private short actionTicks = 0;
    private int actionCountdown = 10;
    private static int[] imageIds;
    private static InputStream resourceStream;
    private static int chapterId;
    private Graphics bufferGraphics = null;
    private SpriteManager board;
    private Image backBuffer;
    static Image arrowUpImage;
    static Image arrowDownImage;
    static Image arrowDownMenuImage;
    static Image arrowUpMenuImage;
    int cursorX;
    int mapHeight;
    private short[][] levelData;
    private String[] labels;
    private static String
        hintText
        = new StringBuffer().append("")
        .append(String.valueOf(new char[] {})).toString();
    private static String
        breakChars
        = new StringBuffer().append("")
        .append(String.valueOf(new char[] {})).toString();
    private static String
        titleText
        = new StringBuffer().append("")
        .append(String.valueOf(new char[] {})).toString();
    private static String
        breakCharsA
        = new StringBuffer().append("")
        .append(String.valueOf(new char[] {})).toString();
    private static String
        breakCharsB
        = new StringBuffer().append("")
        .append(String.valueOf(new char[] {})).toString();
    private static String activeBreakChars;
    private Vector itemList;
    private int itemIndex;
    private int itemCount;
    private int listOffset;
    private int contentHeight;
    private int focusedAction;
    private byte blinkCounter;
    private boolean blinkOn;
    boolean needsRedraw = false;
    private boolean hasActions;
    private String[] titleLines;
    private int lineWidth;
    private int lineHeight;
    private int lineCount;
    private boolean hasSelection = false;
    private Vector cardList;
    private int cardX;
    private int cardY;
    private int cardWidth;
    private int cardHeight;
    private int queuedRow;
    private int queuedCol;
    private int queuedIndex;
    private int repeatCount = 0;
    private Vector history = new Vector();
    private int focusIndex = -1;
    private static int[][] pageTable;
    private static int[][] actorData;
    private static int stageStep;
    private static byte[] levelData2;
    static byte[] imageIndex;
    static byte[] paletteGreen;
    static byte[] paletteBlue;
    static byte[] spriteColors;
    private static int[] colorTable;
    int moveSpeed;
    int damage;
    static byte[] counters = new byte[16];
    private int hitCount;
    boolean actionPending;
    private int selectedCell;
    static boolean[] flags = new boolean[35];
    static boolean saving = false;
    static boolean unlocked;
    private static int cacheHits;
    private int difficultyLevel = 0;
    private static int health;
    private static int baseSpeed = 166;
    private static int[][] levelData3;
    private static int level;
    private static int stage;
    private static int deadline;
    static boolean cutsceneActive;
    static boolean active;
    static boolean bottomFocusEnabled = true;
    static boolean soundOn = true;
    static int lastAction = -1;
    static boolean finished = false;
    private static byte[][] cachedImages = new byte[8][];
    private static Player effectPlayer;
    private static Player sfxPlayer = null;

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

    public static void resetPlayTimer()
    {
        playTime = 0L;
        startTime = System.currentTimeMillis();
        musicEnabled = true;
    }

    public GameMidlet()
    {
        instance = this;
        try
        {
            arrowUpImage
            = Image.createImage("/arrow_up.png");
            arrowDownImage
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
            openResource("/arrays.bin");
            pageTable =
                new int[2][];
            actorData =
                new int[1][];
            levelData3 =
                new int[3][];
            readArrays();
            closeResource();
        }

        catch (Exception e)
        {
        }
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

        loadMidi(new boolean[] {false, false, false, false,
                                false, false, true, false
                               });
        startShotMusic();
        String
        tempStr;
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

    protected void pauseApp()
    {
        busy2 = false;
    }

    protected void startApp()
    {
        Display.getDisplay(this).setCurrent(menuCanvas);
        font =
            Font.getFont(0, 0, 8);
        counter =
            font.getHeight();
        menuCanvas.refreshSize();
        caption =((MIDlet)
                  this).getAppProperty("MIDlet-Name");
        subtitle =((MIDlet)
                   this).getAppProperty("MIDlet-Version");
        hint =((MIDlet)
               this).getAppProperty("MIDlet-Vendor");
        if (launchFlagLong == 0L)
        {
            loadMidi(new boolean[] {true, false, false, false,
                                    false, false, true, false
                                   });
            frameCount = 0L;
            launchFlagLong = 1L;
            (new Thread(this)).start();
        }
    }

    public void run()
    {
        int fail = 10;
        threadRunning = true;
        while (!quitRequested)
        {
            try
            {
                while (!quitRequested)
                {
                    long frameEnd = System.currentTimeMillis() + 70L;
                    if (MenuCanvas.screenState == 8)
                    {
                        if (gameSuspended)
                        {
                            startTime = System.currentTimeMillis();
                        }

                        // demo builds end the game after one minute of play
                        if (demoState() > 0 && musicEnabled)
                        {
                            playTime
                            += System.currentTimeMillis() - startTime;
                            startTime = System.currentTimeMillis();
                            if (!(60000L > playTime && musicEnabled))
                            {
                                stopMusic();
                                history.removeAllElements();
                                gameSuspended = false;
                                exitLevel(currentLevel);
                                stopMusic();
                                if (finished)
                                {
                                    releaseMidi();
                                    finished = false;
                                }
                                SpriteManager.state = 4;
                                SpriteManager.selectedSlot = -1;
                                SpriteManager.focusedSlot = -1;
                                if (!lockedMode)
                                {
                                    MenuCanvas.setScreenState(14);
                                }
                            }
                        }

                        if (busy2 && !active)
                        {
                            if (actionState != 0)
                            {
                                switch (actionState)
                                {
                                    case 3:
                                        if (actionTicks == 0)
                                        {
                                            loadLevelData();
                                            startTransition(currentColumn, (byte) 2);
                                        }
                                    // falls through
                                    case 1:
                                    case 2:
                                    {
                                        actionTicks += 10;
                                        int finalStage;
                                        if (active)
                                        {
                                            finalStage =
                                                MenuCanvas.screenHeight + 20;
                                        }

                                        else
                                        {
                                            finalStage =
                                                mapHeight;
                                        }
                                        if (actionTicks > finalStage)
                                        {
                                            if (actionState == 1)
                                            {
                                                loadLevelData();
                                                startTransition(currentColumn, (byte) 2);
                                            }

                                            else if (actionState == 2)
                                            {
                                                updateScreenLogic();
                                                actionState =
                                                    0;
                                            }
                                            actionTicks =
                                                (short) 0;
                                        }
                                        break;
                                    }
                                    case 4:
                                        loadLevelData();
                                        loadLevel(currentColumn);
                                        addScreenSprites();
                                        updateScreenLogic();
                                        actionState = (byte) 0;
                                        actionTicks = (short) 0;
                                        break;
                                    case 5:
                                        if (actionCountdown == 0)
                                        {
                                            loadLevelData();
                                            startTransition(currentColumn, (byte) 2);
                                            actionState =
                                                0;
                                            updateScreenLogic();
                                            actionCountdown = 10;
                                            break;
                                        }
                                        actionCountdown--;
                                        break;
                                    default:
                                        break;
                                }
                                if (actionState == 0)
                                {
                                    setActive(false);
                                    MenuCanvas.lastKeyCode = Integer.MIN_VALUE;
                                    menuCanvas.inputConsumed = true;
                                }
                            }

                            else
                            {
                                if ((menuCanvas.consumeKey() == -22 || menuCanvas.consumeKey() == 22)
                                        && !board.dialogOpen && board.bubbleId == -1 && !needsRedraw)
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
                                if ((menuCanvas.consumeKey() == -21 || menuCanvas.consumeKey() == 21)
                                        && !board.dialogOpen && board.bubbleId == -1 && !needsRedraw)
                                {
                                    menuCanvas.inputConsumed = true;
                                    if (currentLevel == 2)
                                    {
                                        menuCanvas.keyPressed(53);
                                    }

                                    if (currentLevel == 1)
                                    {
                                        startTransition(16, (byte) 4);
                                    }
                                }
                                board.update();
                                // the bar slides towards its target by two pixels per frame
                                int target = (10 - moveSpeed) * 9;
                                int diff;
                                if (Math.abs(diff = target - animOffset) < 3)
                                {
                                    animOffset =
                                        target;
                                    if (actionPending)
                                    {
                                        if (moveSpeed != 10 && counters[2] != 0)
                                        {
                                            int moveAmount;
                                            if (counters[2] > 10 - moveSpeed)
                                            {
                                                counters[2] -= 10 - moveSpeed;
                                                moveAmount = 10 - moveSpeed;
                                            }

                                            else
                                            {
                                                moveAmount =
                                                    counters[2];
                                                counters[2] = (byte) 0;
                                            }
                                            moveSpeed
                                            += moveAmount;
                                            board.refreshBubble((byte) 2);
                                        }

                                        else
                                        {
                                            actionPending = false;
                                        }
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
                                if (counters[3] == 0)
                                {
                                    flags[16] = false;
                                }
                            }
                        }

                        if (needsRedraw)
                        {
                            processKey(false);
                        }
                    }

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
                                applyLanguage(new int[] {});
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
                    if (needsRedraw2 && (actionState == 0 || !lockedMode)
                            && MenuCanvas.screenState == 8)
                    {
                        if (!gameSuspended)
                        {
                            if (needsRedraw)
                            {
                                ended =
                                    false;
                                queuedRow = cardX;
                                queuedCol = cardY;
                                queuedIndex = cardWidth;
                                repeatCount = cardHeight;
                            }

                            else
                            {
                                queuedRow = -1;
                            }
                            history.removeAllElements();
                            needsRedraw = false;
                            busy2 = true;
                            cardList = null;
                            cutsceneActive = false;
                            handleCommand(0);
                            cutsceneActive = true;
                        }
                        needsRedraw2 = false;
                    }

                    ((Canvas) menuCanvas).repaint();
                    ((Canvas) menuCanvas).serviceRepaints();
                    if (MenuCanvas.screenState == 2)
                    {
                        try
                        {
                            RecordStore.openRecordStore("shsav", false);
                        }

                        catch (Exception e)
                        {
                        }
                    }
                    if (MenuCanvas.screenState != 8)
                    {
                        menuCanvas.handleInput();
                        if (MenuCanvas.pendingAction >= 1)
                        {
                            ((Canvas) menuCanvas).repaint();
                            ((Canvas) menuCanvas).serviceRepaints();
                        }
                    }
                    if (gameSuspended)
                    {
                        deadline++;
                    }
                    if (lastAction != -1)
                    {
                        playMidi(lastAction);
                        lastAction = -1;
                    }
                    if (finished)
                    {
                        stopMusic();
                        releaseMidi();
                        finished = false;
                    }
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
                e.printStackTrace();
                if (--fail <= 0)
                {
                    quit();
                }
            }
        }
    }

    public final void quit()
    {
        quitRequested = true;
        ((MIDlet) this).notifyDestroyed();
    }

    // Uniform value in [0, max) taken from the upper bits of a 32-bit random number
    static int scaledRandom(int max)
    {
        long r = random.nextInt() & 0xffffffffL;
        return (int) ((r * max) >> 32);
    }
}
