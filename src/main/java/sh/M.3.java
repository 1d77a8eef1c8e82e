package sh;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that holds the shared game state in static tables. vibrate2, loadMidi and the players
 * reach the display and resources through instance, so instance has to be set before any of them
 * runs.
 */
public class M extends MIDlet implements Runnable{
    static M instance;

    String hint;

    public static boolean fastMode = false;
    private static boolean ended = false;
    private int mainSpriteId;
    static boolean vibrateEnabled = true;
    static boolean bottomFocusEnabled = true;

    static boolean finished = false;
    boolean busy = false;
    boolean busy2 = false;
    public static Font font = null;
    static int counter;
    static String language = "en";
    static int maxLevel = 5;
    String subtitle;
    private static int[] colorTable;
    long frameCount = 0L;
    int currentLevel = -1;
    byte actionState = 0;
    private static InputStream resourceStream;
    private Board board;

    static Image arrowDownImage;
    static Image arrowUpImage;
    static Image arrowDownMenuImage;

    boolean needsRedraw = false;

    private Vector cardList;
    private int cardX;
    private int cardY;
    private static int[][] pageTable;
    private static int[][] actorData;
    private static byte[] levelData2;
    /**
     * loadLevelData replaces this array when it reads the counter table, so the length then comes
     * from the data, not this 16.
     */
    static byte[] counters = new byte[16];
    int itemCount;
    boolean actionPending;
    /**
     * handleEvent indexes this up to 34.
     */
    static boolean[] flags = new boolean[35];

    private static int[][] levelData3;

    private static int level;
    private static int stage;
    private static int deadline;

    static boolean active;
    static boolean inputLocked;

    static byte[] imageIndex;
    static byte[] paletteGreen;
    static byte[] paletteBlue;
    /**
     * Despite the name, this holds raw MIDI bytes, one slot per resource in loadMidi order. Slot 6
     * feeds shotPlayer.
     */
    private static byte[][] cachedImages = new byte[8][];
    private static Player effectPlayer;
    /**
     * stopMusic only deallocates this player and never closes it, so the shot sound can play again
     * without building a new player.
     */
    private static Player shotPlayer = null;

    // Reacts to an item event: the category picks the handler, the event type the kind of action
    final void handleEvent(int itemId, byte category, byte eventType) {
        // Cases that leave this false fall through to the shared tail, which still removes the
        // bubble.
        boolean handled = false;
        switch (category) {
            case 0:
                if (eventType == (byte)4 || eventType == (byte)2) {
                    // A locked stage only writes row 7428. An unlocked one moves to level 2, or
                    // just closes the bubble if the current level is already 2.
                    if (isStageUnlocked(currentLevel)) {
                        if (currentLevel != 2) {
                            startTransition(2, (byte) 4);
                        } else {
                            board.queueRemoval(board.bubbleId);
                        }
                    } else {
                        storeValue(4, (int) 7428, 0);
                    }
                    handled = true;
                    break;
                }
                break;
            case 1:
                if (eventType == (byte)2) {
                    board.frame[board.cursorId] = 139;
                    // && binds tighter than ||, so this means level 15 without flag 34, or level 9
                    // without flag 25. Prefetching here and setting fastMode lets playMidi(6)
                    // start the shot without preparing it again.
                    if (currentLevel == 15 && !flags[34] || currentLevel == 9 && !flags[25]) {
                        M.startShotMusic();
                        fastMode = true;
                    }
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                } else if (eventType == (byte)1) {
                    actionPending = true;
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                }
                break;
            case 2:
                if (eventType == (byte)1) {
                    actionPending = true;
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                }
                break;
            case 3:
                if (eventType == (byte)2) {
                    // counters[3] is the same entry as counters[category] below. Nothing is used
                    // when it is zero or less, or when itemCount is already 5.
                    if (counters[3] <= (byte) 0) {
                        storeValue(4, (int) 7443, 0);
                    } else if (instance.itemCount == 5) {
                        storeValue(4, (int) 7444, 0);
                    } else {
                        counters[category] = (byte) (counters[category] - 1);
                        board.refreshBubble(category);
                        itemCount = 5;
                        flags[16] = false;
                        storeValue(4, (int) 7442, 0);
                    }
                    // itemId -1 marks a call that has no bubble to close.
                    if (itemId != -1) {
                        board.queueRemoval(board.bubbleId);
                    }
                    handled = true;
                    break;
                }
                break;
            case 4:
                if (eventType == (byte)2 && itemId == (byte)89) {
                    // flags[5] makes removing slot 89 happen only once. Repeats only write row
                    // 7175.
                    if (flags[5]) {
                        storeValue(4, (int) 7175, 0);
                    } else {
                        board.queueRemoval(Board.getSlot( (int)89));
                        storeValue(4, (int) 7174, 0);
                        flags[5] = true;
                    }
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                }
                break;
            case 5 /*5*/:
                if (eventType == (byte)2 && itemId == (byte)36) {
                    if (flags[9]) {
                        storeValue(4, (int) 3603, 0);
                    } else {
                        storeValue(4, (int) 3602, 0);
                        flags[9] = true;
                    }
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                }
                break;
            case 6 /*6*/:
                if (eventType == (byte)2 && itemId == (byte)79) {
                    if (flags[29]) {
                        storeValue(4, (int) 6416, 0);
                    } else {
                        storeValue(4, (int) 6415, 0);
                        flags[29] = true;
                        // flags[29] was just set, so the ending fires only if flags[27] was
                        // already true.
                        if (flags[29] && flags[27]) {
                            ended = true;
                            vibrate2(200);
                            storeValue(10, 1, 0);
                        }
                    }
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                }
                break;
            case 7:
                if (eventType == (byte)2 && itemId == (byte)80) {
                    if (flags[28]) {
                        storeValue(4, (int) 6418, 0);
                    } else {
                        storeValue(4, (int) 6417, 0);
                        flags[28] = true;
                    }
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                }
                break;
            case 8:
                // Cases 8 and 9 set a flag but leave handled false, so the shared tail still runs
                // for them.
                if (eventType == (byte)4) {
                    flags[4] = true;
                    break;
                }
                break;
            case 9 /*9*/:
                if (eventType == (byte)4) {
                    flags[24] = true;
                    break;
                }
                break;
            case 10 /*10*/:
                if (eventType != (byte)2) {
                    break;
                }
                switch (itemId) {
                    case 20:
                        // Item 20 needs flags[12], which case 12 sets with item 23. flags[13]
                        // stops it from repeating.
                        if (flags[13]) {
                            storeValue(4, (int) 3087, 0);
                        } else if (flags[12]) {
                            storeValue(4, (int) 3085, 0);
                            board.allocateAnimated(139, 116, new int[]{146}, 1L, (byte)1);
                            storeValue(9, 0, 0);
                            flags[13] = true;
                            counters[6] = (byte) 1;
                        } else {
                            storeValue(4, (int) 3084, 0);
                        }
                        board.queueRemoval(board.bubbleId);
                        handled = true;
                        break;
                    case 42:
                        // Once flags[14] is set, item 42 is unhandled and takes the shared path.
                        if (!flags[14]) {
                            board.queueRemoval(mainSpriteId);
                            board.allocateAnimated(136, 137, new int[]{137}, 1L, (byte)1);
                            storeValue(9, 5, 0);
                            flags[14] = true;
                            // Items 42, 55 and 59 raise counters[11]. Case 11 accepts item 73 only
                            // when it is exactly 4.
                            counters[11] = (byte) (counters[11] + 1);
                            board.queueRemoval(board.bubbleId);
                            handled = true;
                            break;
                        }
                        break;
                    case 55:
                        board.queueRemoval(Board.getSlot( (int)55));
                        storeValue(9, 3, 0);
                        flags[15] = true;
                        counters[11] = (byte) (counters[11] + 1);
                        board.queueRemoval(board.bubbleId);
                        handled = true;
                        break;
                    case 60:
                    case 61:
                        storeValue(4, (int) 5640, 0);
                        board.queueRemoval(board.bubbleId);
                        handled = true;
                        break;
                    case 62:
                        // Needs flags[7] and runs only once, guarded by flags[8].
                        if (flags[7] && !flags[8]) {
                            storeValue(9, 6, 0);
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
                if (eventType == (byte)2 && itemId == 73) {
                    // A success clears the counter, so it must climb back to 4 before another
                    // success.
                    if (counters[11] == 4) {
                        counters[category] = (byte) 0;
                        board.refreshBubble(category);
                        flags[21] = true;
                        storeValue(4, (int) 5926, 0);
                    } else {
                        storeValue(4, (int) 5925, 0);
                    }
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                }
                break;
            case 12:
                if (eventType == (byte)2 && itemId == 23) {
                    board.refreshBubble(category);
                    counters[category] = (byte) 0;
                    board.allocateAnimated(198, 95, new int[]{93}, 1L, (byte)1);
                    flags[12] = true;
                    storeValue(4, (int) 3088, 0);
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                }
                break;
            case 13:
                if (eventType == (byte)2) {
                    if (flags[25]) {
                        storeValue(16, 1307, 7430);
                    } else {
                        storeValue(16, 1307, 7447);
                    }
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                }
                break;
            case 14 /*14*/:
                if (eventType == (byte)4) {
                    if (flags[23]) {
                        storeValue(4, (int) 1310, 0);
                    } else {
                        storeValue(9, 10, 0);
                        counters[9] = (byte) 1;
                        flags[23] = true;
                    }
                    board.queueRemoval(board.bubbleId);
                    handled = true;
                    break;
                }
                break;
            case 15 /*15*/:
                if (eventType == (byte)2) {
                    if (itemId == 59) {
                        // Item 59 only works after item 56 has set flags[19].
                        if (flags[19]) {
                            board.queueRemoval(Board.getSlot( (int)59));
                            storeValue(9, 4, 0);
                            flags[20] = true;
                            counters[11] = (byte) (counters[11] + 1);
                        } else {
                            storeValue(4, (int) 5385, 0);
                        }
                        board.queueRemoval(board.bubbleId);
                        handled = true;
                        break;
                    } else if (itemId == 56) {
                        storeValue(4, (int) 5129, 0);
                        flags[19] = true;
                        board.queueRemoval(board.bubbleId);
                        handled = true;
                        break;
                    }
                    break;
                }
                break;
        }
        // Shared tail. Event 4 zeroes row category of the first levelData3 table. Any other event
        // except 8 writes row 7426 of the second table.
        if (!handled) {
            if (eventType == (byte)4) {
                storeValue(3, (int) category , 0);
                board.queueRemoval(board.bubbleId);
                return;
            }
            board.queueRemoval(board.bubbleId);
            if (eventType != (byte)8) {
                storeValue(4, (int) 7426, 0);
            }
        }
    }

    /**
     * Starts the level at stage 3 with a deadline 60 frames ahead. For example, frameCount 1000
     * gives a deadline of 1060. frameCount is truncated to int.
     */
    private void enterLevel(int newLevel) {
        level = newLevel;
        stage = 3;
        deadline = (int) frameCount + 60;
        active = true;
        busy2 = false;
        needsRedraw = false;
        inputLocked = false;
    }

    /**
     * Clears the card state and input flags before choosing the next step.
     */
    private void advanceStage() {
        busy2 = true;
        needsRedraw = false;
        active = false;
        inputLocked = false;
        cardX = -1;
        cardY = -1;
        cardList = null;
        // Row 2 of the level's table names the next transition target, and 100 means there is
        // none. With 100, level 1 ends the game and any other level returns to level 1.
        if (levelData3[level][2] != 100) {
            startTransition(levelData3[level][2], (byte)3);
        } else if (level == 1) {
            setupStage(currentLevel);
            finished = true;
            Board.mode = 4;
            Board.selectedSlot = -1;
            Board.blinkPhase = -1;
            Screens.show(3);
        } else {
            enterLevel(1);
        }
    }

    /**
     * Does nothing while vibration is switched off.
     */
    static void vibrate2(int durationMs) {
        if (vibrateEnabled) {
            Display.getDisplay(instance).vibrate(durationMs);
        }
    }

    /**
     * When load is not empty it needs at least 8 entries. Slots that are already cached are
     * skipped. Any exception, such as a missing resource, ends the whole loop, so later slots stay
     * unloaded.
     */
    private static void loadMidi(boolean[] load) {
        if (load.length == 0) {
            return;
        }
        try {
            DataInputStream inputStream = null;
            int index = 0;
            for (int i = 0; i < 8; i++) {
                if (load[i] && cachedImages[i] == null) {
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
                            // Slot 6 is skipped while shotPlayer exists, because the player
                            // already holds that sound. The check below matches this, so a null
                            // stream is never read.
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
                        int bytes = inputStream.available();
                        cachedImages[i] = new byte[bytes];
                        inputStream.read(cachedImages[i], 0, bytes);
                        inputStream.close();
                        inputStream = null;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Stops playback before dropping the buffers. shotPlayer is kept, so the shot sound can still
     * play after a release.
     */
    private static void releaseMidi() {
        try {
            stopMusic();
            for (int i = 0; i < 8; i++) {
                cachedImages[i] = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing while bottomFocusEnabled is false. Every failure is swallowed, so an unloaded
     * slot simply stays silent.
     */
    private static void playMidi(int index) {
        if (!bottomFocusEnabled) {
            return;
        }
        try {
            stopMusic();
            // The shot uses its persistent player. In fastMode it is taken as already prefetched
            // by handleEvent.
            if (index == 6) {
                if (!fastMode) {
                    startShotMusic();
                }
                shotPlayer.start();
                return;
            }
            InputStream inputStream = new ByteArrayInputStream(cachedImages[index]);
            effectPlayer = Manager.createPlayer(inputStream, "audio/midi");
            // Closing a ByteArrayInputStream has no effect, so the player can still read the
            // buffer.
            inputStream.close();
            // A loop count of 1 plays the sound once.
            effectPlayer.setLoopCount(1);
            effectPlayer.realize();
            effectPlayer.prefetch();
            effectPlayer.start();
        } catch (Exception inputStream) {
        }
    }

    /**
     * Builds the shot player from slot 6 only once. Prefetch runs on every call because stopMusic
     * deallocates the player back to the realized state.
     */
    public static void startShotMusic() {
        try {
            if (shotPlayer == null) {
                InputStream inputStream = new ByteArrayInputStream(cachedImages[6]);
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
     * The shot player is only deallocated so it can be reused. The effect player is closed and
     * dropped because playMidi creates a new one each time.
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
     * Reads big-endian 16 bits; for example, bytes 0x12 0x34 give 4660. At end of stream both
     * reads return -1 and the masks turn that into 65535.
     */
    private static int readShort() throws IOException {
        return ((resourceStream.read() << 8) & 65280) | (resourceStream.read() & 255);
    }

    /**
     * Reads big-endian 32 bits from two shorts. At end of stream this yields -1, which
     * loadLevelData treats as the final header.
     */
    private static int readInt2() throws IOException {
        return ((readShort() << 16) & -65536) | (readShort() & 65535);
    }

    /**
     * The category picks the table: 0-1 pageTable, 2 actorData[0], 3-5 levelData3[0..2], 6
     * colorTable, 7 Board.pendingImages, 8 imageIndex, 9 paletteGreen, 10 paletteBlue, 11
     * counters, 12 levelData2, 13 Board.offsetTable. Higher categories store nothing. Byte tables
     * keep only the low 8 bits.
     */
    private static void storeValue(int category, int row, long value) {
        if (category < 2) {
            pageTable[category][row] = (int) value;
        } else if (category < 3) {
            actorData[category - 2][row] = (int) value;
        } else if (category < 6) {
            levelData3[(category - 2) - 1][row] = (int) value;
        } else {
            int colIdx = (category - 2) - 1;
            switch (colIdx - 3) {
                case 0:
                    colorTable[row] = (int) value;
                    return;
                case 1:
                    Board.pendingImages[row] = (int) value;
                    return;
                case 2:
                    imageIndex[row] = (byte) value;
                    return;
                case 3:
                    paletteGreen[row] = (byte) value;
                    return;
                case 4:
                    paletteBlue[row] = (byte) value;
                    return;
                case 5:
                    counters[row] = (byte) value;
                    return;
                case 6:
                    levelData2[row] = (byte) value;
                    return;
                case 7:
                    Board.offsetTable[row] = (int) value;
                    return;
                default:
                    return;
            }
        }
    }

    // Each table starts with a header: the top 3 bits give the value encoding, the rest the row count
    private static void loadLevelData() throws IOException {
        // Each header fills the next category in storeValue order, so the data must list the
        // tables in that order. Every header allocates a new array for its table.
        int category = 0;
        int reg = 0;
        while (true) {
            int header = readInt2();
            if (header != -1) {
                // header >> 29 is a signed shift, so a header with the top bit set gives encoding
                // 1 to 4 after abs. For example, 0x40000010 is encoding 2 with 16 rows.
                int encoding = Math.abs(header >> 29);
                // The low 29 bits, which are never negative.
                int rowCount = Math.abs(header & 536870911);
                int col = category;
                if (category < 2) {
                    pageTable[col] = new int[rowCount];
                } else if (col < 3) {
                    actorData[col - 2] = new int[rowCount];
                } else if (col < 6) {
                    levelData3[(col - 2) - 1] = new int[rowCount];
                } else {
                    switch (((col - 2) - 1) - 3) {
                        case 0:
                            colorTable = new int[rowCount];
                            break;
                        case 1:
                            Board.pendingImages = new int[rowCount];
                            break;
                        case 2:
                            imageIndex = new byte[rowCount];
                            break;
                        case 3:
                            paletteGreen = new byte[rowCount];
                            break;
                        case 4:
                            paletteBlue = new byte[rowCount];
                            break;
                        case 5:
                            counters = new byte[rowCount];
                            break;
                        case 6:
                            levelData2 = new byte[rowCount];
                            break;
                        case 7:
                            Board.offsetTable = new int[rowCount];
                            break;
                    }
                }
                for (int row = 0; row < rowCount; row++) {
                    // Encoding 1 is one byte, 2 is two bytes, 3 is three bytes with the high byte
                    // first, and 4 is four bytes, all big-endian. Encodings 6 and 7 read nothing,
                    // so those rows stay zero.
                    switch (encoding) {
                        case 0:
                            // Encoding 0 packs eight rows into each byte, lowest bit first. For
                            // example, row 9 is bit 1 of the second byte.
                            if (row % 8 == 0) {
                                reg = resourceStream.read();
                            }
                            storeValue(category, row, (long) ((reg >> (row % 8)) & 1));
                            break;
                        case 1:
                            storeValue(category, row, (long) resourceStream.read());
                            break;
                        case 2:
                            storeValue(category, row, (long) readShort());
                            break;
                        case 3:
                            storeValue(category, row, (long) (((resourceStream.read() << 16) & 16711680) | (readShort() & 65535)));
                            break;
                        case 4:
                            storeValue(category, row, (long) readInt2());
                            break;
                        case 5:
                            storeValue(category, row, (((long) (readInt2() << 32)) & -4294967296L) | ((long) readInt2()));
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
