package sh;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet. Besides game flow it owns two record stores: "shlang" holds the settings and
 * "shsav" holds the saved game.
 */
public class M extends MIDlet implements Runnable {
  public static long startTime = 0L;
  public static boolean musicEnabled;
  static M instance;
  private KeyInput canvas = new KeyInput(this);
  boolean busy = false;
  boolean needsRedraw2 = false;
  private int offsetX = 0;
  private int offsetY = 0;
  public static boolean fastMode = false;
  static int menuLeft;
  static int cursorSpriteId;
  private int[] keyBuffer = new int[5];
  private int lastKey = -1;
  boolean busy2 = false;
  boolean fadeOut = false;
  public static Font font = null;
  static int counter;
  static String language = "en";
  static int maxLevel = 5;
  String caption;
  String subtitle;
  String hint;
  static boolean active2 = false;
  static int clearColor = -1;
  private int currentColumn = 0;
  int currentLevel = -1;
  private int lastMode = 0;
  byte actionState = 0;
  private static int[] imageIds;
  private static int chapterId;
  private SpriteManager board;
  private Image backBuffer;
  static Image arrowDownMenuImage;
  static Image arrowUpMenuImage;
  private short[][] levelData;
  private String[] labels;
  boolean needsRedraw = false;
  private Vector cardList;
  private int cardX;
  private int cardY;
  private int queuedRow;
  private int queuedCol;
  private int queuedIndex;
  private int repeatCount = 0;
  private Vector history = new Vector();
  private static int stageStep;
  private static byte[] levelData2;

  int moveSpeed;
  int damage;
  static byte[] counters = new byte[16];
  private int hitCount;
  boolean actionPending;
  private int selectedCell;
  static boolean[] flags = new boolean[35];
  static boolean saving = false;
  static boolean cutsceneActive;
  private static int cacheHits;
  private int difficultyLevel = 0;
  private static int lastSubScreen;
  private static int baseSpeed = 166;
  static boolean inputLocked;
  static boolean active;
  static boolean soundEnabled = true;
  static boolean bottomFocusEnabled = true;
  static int lastAction = -1;
  static boolean finished = false;

  /**
   * Dispatches a menu choice. A pending action in cardX takes priority over item. Pending values
   * 10, 3 and 5 do nothing, and only unlisted pending values fall through to the item switch.
   */
  private void handleCommand2(int item) {
    // Read before cardX is reset below, so a handler that sets a new pending action is not
    // overwritten.
    int pending = this.cardX;
    this.needsRedraw = false;
    if (!this.busy) {
      this.busy2 = true;
    }

    inputLocked = false;
    this.cardX = -1;
    if (pending != 10) {
      switch(pending) {
      case 2:
        this.handleEvent((int)(this.board.data[this.board.bubbleId] & 65535L), this.board.bubbleIcon, (byte)item);
        break;
      case 3:
      case 5:
        break;
      case 8:
        setupStage(this.currentLevel);
        stopPlayback();
        // releaseMidi runs once for each time finished is set, and the flag is then cleared.
        if (finished) {
          releaseMidi();
          finished = false;
        }

        SpriteManager.mode = 4;
        SpriteManager.selectedSlot = -1;
        SpriteManager.blinkPhase = -1;
        KeyInput.showScreen(3);
        break;
      case 9:
        this.executeCommand(5, this.hitCount, 0);
        break;
      case 11:
        vibrate2(400);
        this.enterLevel(stageStep);
        break;
      default:
        switch(item) {
        case 0:
          if (demoState() == 0) {
            this.handleCommand(14);
          } else {
            KeyInput.showScreen(14);
          }
          break;
        case 2:
          this.persistGame(true);
          this.busy = false;
          this.handleCommand(13);
          break;
        case 4:
          // Drops the newest entry, then pops the one before it and replays it.
          if (this.history.size() != 0) {
            this.history.removeElementAt(this.history.size() - 1);
          }

          if (this.history.size() != 0) {
            // history entries pack three command arguments into one long
            long entry = (Long)this.history.elementAt(this.history.size() - 1);
            int row = (int)(entry >> 24 & 65535L);
            int col = (int)(entry >> 16 & 65535L);
            int index = (int)(entry & 65535L);
            this.history.removeElementAt(this.history.size() - 1);
            this.executeCommand(row, col, index);
          } else {
            this.busy = false;
            // Subtracting from the current clock turns a stored elapsed span back into a start
            // time, so timing resumes from where it stopped.
            SpriteManager.lastMoveTime = System.currentTimeMillis() - SpriteManager.lastMoveTime;
            SpriteManager.stateTime = System.currentTimeMillis() - SpriteManager.stateTime;
            this.busy2 = true;
            // Both -1 and 0 mean no command is queued.
            if (this.queuedRow != -1 && this.queuedRow != 0) {
              this.executeCommand(this.queuedRow, this.queuedCol, this.queuedIndex);
              this.queuedRow = -1;

              // Replays the recorded number of presses of key -21. lastKeyCode is reset after each
              // one, so the next press starts with no key held.
              for(int i = 0; i < this.repeatCount; ++i) {
                this.canvas.keyPressed(-21);
                this.processKey(false);
                KeyInput.lastKeyCode = Integer.MIN_VALUE;
              }

              this.repeatCount = 0;
            }
          }
          break;
        case 10:
          this.history.removeAllElements();
          this.loadLevelData(new int[]{8, 2, 7, 10, 9, 4, 1, 3, 11, 29});
          this.busy = false;
          setupStage(this.currentLevel);
          stopPlayback();
          if (finished) {
            releaseMidi();
            finished = false;
          }

          SpriteManager.mode = 4;
          SpriteManager.selectedSlot = -1;
          SpriteManager.blinkPhase = -1;
          if (demoState() > 0) {
            KeyInput.showScreen(14);
          } else {
            KeyInput.showScreen(3);
          }
          break;
        case 12:
          this.handleCommand(17);
          break;
        case 13:
          this.handleCommand(18);
          break;
        case 14:
          // These option choices only change the fields and move on to screen 5. Nothing here
          // writes them to the store.
          bottomFocusEnabled = true;
          lastAction = 6;
          KeyInput.nextScreen = 5;
          break;
        case 15:
          bottomFocusEnabled = false;
          stopPlayback();
          KeyInput.nextScreen = 5;
          break;
        case 16:
          this.handleCommand(19);
          break;
        case 17:
          soundEnabled = true;
          vibrate2(200);
          KeyInput.nextScreen = 5;
          break;
        case 18:
          soundEnabled = false;
          KeyInput.nextScreen = 5;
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
          if (!active2) {
            KeyInput.showScreen(15);
          }
          break;
        default:
          break;
        }
      }
    }

  }

  /**
   * Loads or stores the sound, bottom-focus and language settings. Any exception, including a
   * missing store on load, is swallowed and leaves the current values in place.
   */
  static void persistSettings(boolean save) {
    byte[] buffer = new byte[1];

    try {
      RecordStore store;
      if (save) {
        // Opens without creating first, and creates the store only if that fails.
        try {
          store = RecordStore.openRecordStore("shlang", false);
        } catch (Exception e) {
          store = RecordStore.openRecordStore("shlang", true);
        }

        // record 1: option bits, record 2: language index
        buffer[0] = 0;
        // Bit 7 holds bottom focus and bit 6 holds sound. With both on the byte is 0xC0, which is
        // stored as -64.
        if (bottomFocusEnabled) {
          buffer[0] = (byte)(buffer[0] | -128);
        } else {
          buffer[0] &= 127;
        }

        if (soundEnabled) {
          buffer[0] = (byte)(buffer[0] | 64);
        } else {
          buffer[0] &= 191;
        }

        // A new store hands out record IDs from 1, so the first add creates record 1 and the
        // second creates record 2. This matches the setRecord and getRecord calls.
        if (store.getNumRecords() == 0) {
          store.addRecord(buffer, 0, 1);
        } else {
          store.setRecord(1, buffer, 0, 1);
        }

        // Compared by reference. This matches only while language is always assigned one of these
        // same literals.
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
        // An empty store keeps the defaults.
        if (store.getNumRecords() > 0) {
          store.getRecord(1, buffer, 0);
          if ((buffer[0] & 128) != 0) {
            bottomFocusEnabled = true;
          } else {
            bottomFocusEnabled = false;
          }

          if ((buffer[0] & 64) != 0) {
            soundEnabled = true;
          } else {
            soundEnabled = false;
          }

          store.getRecord(2, buffer, 0);
          // An unknown index leaves language unchanged.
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
   * Saves or restores the single "shsav" record. The store is created on open in both directions,
   * so loading from a fresh store finds no records and changes only the offsets.
   */
  final void persistGame(boolean save) {
    // layout: level, 16 counters, 35 flags, then five single-byte values
    byte[] record = new byte[57];

    try {
      RecordStore store = RecordStore.openRecordStore("shsav", true);
      if (save) {
        saving = true;
        ((Canvas)this.canvas).repaint();
        ((Canvas)this.canvas).serviceRepaints();
        // Each value is narrowed to a byte, so anything outside -128..127 does not come back as
        // saved.
        record[0] = (byte)this.currentLevel;
        System.arraycopy(counters, 0, record, 1, 16);

        // Flags occupy bytes 17..51, and only a stored 1 reads back as true.
        for(int i = 0; i < 35; ++i) {
          if (flags[i]) {
            record[i + 17] = 1;
          }
        }

        record[52] = (byte)this.difficultyLevel;
        record[53] = (byte)lastSubScreen;
        record[54] = (byte)this.selectedCell;
        record[55] = (byte)this.damage;
        record[56] = (byte)this.moveSpeed;
        if (store.getNumRecords() == 0) {
          store.addRecord(record, 0, record.length);
        } else {
          store.setRecord(1, record, 0, record.length);
        }
      } else {
        // Centers a 160x160 area. A 176-pixel-wide screen gives (176 - 160) >> 1 = 8, because the
        // shift binds after the subtraction.
        this.offsetX = KeyInput.width - 160 >> 1;
        this.offsetY = KeyInput.height - 160 >> 1;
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

          this.difficultyLevel = record[52];
          lastSubScreen = record[53];
          this.selectedCell = record[54];
          this.damage = record[55];
          this.moveSpeed = record[56];
          this.resetGame2();
          this.startTransition(this.currentLevel, (byte)3);
          this.needsRedraw2 = false;
          this.busy = false;
          // Restoring this state at level 1 refills keyBuffer and recreates its animated sprite,
          // whose handle goes to lastKey.
          if (flags[27] && this.currentLevel == 1) {
            this.keyBuffer[0] = 2;
            this.keyBuffer[1] = 1;
            this.keyBuffer[2] = 5;
            this.keyBuffer[3] = 3;
            this.keyBuffer[4] = 6;
            this.lastKey = this.board.allocateAnimated(78, 61, new int[]{167, -1}, 2L, (byte)2);
          }
        }
      }

      store.closeRecordStore();
    } catch (Exception e) {
    }

    // Cleared after the try, so a failed save still ends with saving false.
    if (saving) {
      saving = false;
    }

  }

  /**
   * Presence is tested by opening without create. Any exception counts as no save.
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

  /**
   * Same test as hasSavedGame, applied to the settings store.
   */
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
   * Deleting a store that does not exist is ignored.
   */
  static void deleteSavedGame() {
    try {
      RecordStore.deleteRecordStore("shsav");
    } catch (Exception e) {
    }

  }

  /**
   * Starts a new game. Counters 0 and 1 begin at 1, all other counters at 0, and every flag is
   * cleared.
   */
  public final void resetGame() {
    this.currentLevel = -1;
    this.currentColumn = 0;
    this.cardX = -1;
    this.cardY = -1;
    this.needsRedraw = false;
    this.cardList = null;
    this.board = null;
    this.actionPending = false;
    this.moveSpeed = 10;
    this.damage = 5;

    for(int i = 0; i < 35; ++i) {
      flags[i] = false;
    }

    counters[0] = 1;
    counters[1] = 1;

    for(int i = 2; i < counters.length; ++i) {
      counters[i] = 0;
    }

    this.offsetX = KeyInput.width - 160 >> 1;
    this.offsetY = KeyInput.height - 160 >> 1;
    // Runs with currentLevel at -1, so loadLevel skips the levelData2 lookup and then sets
    // currentLevel to currentColumn, which is 0.
    this.loadLevel(0);
    active = false;
    this.busy2 = false;
    this.needsRedraw = false;
    cutsceneActive = true;
    cacheHits = 0;
    this.executeCommand(15, 788, 0);
  }

  /**
   * Switches to a scene. It drops the previous level's images and data, resets this scene's
   * imageIds entries, builds the scene, then loads level data, the board and MIDI.
   */
  private void loadLevel(int scene) {
    int[] var2 = null;
    this.history.removeAllElements();
    // levelData2 holds three bytes per level, starting from level 3. Level 4 reads index 3 * (4 -
    // 3) = 3, and the first byte of each group is the difficulty.
    if (this.currentLevel > 2) {
      this.difficultyLevel = levelData2[3 * (this.currentLevel - 3)];
      lastSubScreen = this.difficultyLevel;
      this.selectedCell = this.currentLevel;
    }

    // Must run before currentLevel is overwritten below. lastMode keeps the level being left.
    setupStage(this.currentLevel);
    if (finished) {
      releaseMidi();
      finished = false;
    }

    this.lastMode = this.currentLevel;
    this.currentLevel = this.currentColumn;
    // References are dropped before System.gc so the old scene's images and tables can be
    // reclaimed before the new scene loads.
    this.backBuffer = null;
    KeyInput.image = null;
    fastMode = false;
    this.levelData = null;
    this.labels = null;
    System.gc();
    // Default flags passed to loadMidi. Scenes 5, 11, 14, 15, 17 and 18 replace them.
    boolean[] var3 = new boolean[]{false, false, false, false, false, false, true, false};
    switch(scene) {
    // Scene 0 calls no buildScene.
    case 0:
      var2 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 3};
      break;
    case 1:
      imageIds[18] = 0;
      imageIds[167] = 0;
      imageIds[168] = 0;
      chapterId = 21;
      this.buildScene();
      break;
    case 2:
      baseSpeed = 166;
      imageIds[166] = 0;
      // Only difficulty 0 and 1 choose a chapter. Other values keep the previous chapterId.
      switch(this.difficultyLevel) {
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
      var2 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6};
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
      if (!flags[6]) {
        imageIds[141] = 0;
      }

      imageIds[146] = 0;
      chapterId = 2;
      this.buildScene();
      var2 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 12};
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
      var2 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 13};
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
      var3 = new boolean[]{false, false, false, false, false, false, true, true};
      var2 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 14};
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
      var2 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 15};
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
      var2 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 16};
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
      var2 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 17};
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
      var2 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 18};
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
      var2 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 19};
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
      var3 = new boolean[]{false, false, false, false, true, false, true, false};
      var2 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 20};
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
      var2 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 21};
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
      var2 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 22};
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
      var3 = new boolean[]{false, true, false, false, false, false, true, false};
      var2 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 23};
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
      var3 = new boolean[]{false, false, true, false, false, false, true, false};
      var2 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 24};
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
      var3 = new boolean[]{false, false, false, true, false, false, true, false};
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
      if (!flags[33]) {
        var3 = new boolean[]{false, false, false, false, false, true, true, true};
      } else {
        var3 = new boolean[]{false, false, false, false, false, false, true, true};
      }

      var2 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 27};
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

    // var2 is still null here for scenes 1, 16, 17, 19 and any unlisted scene.
    this.loadLevelData(var2);
    // The board is created once and reused across scenes.
    if (this.board == null) {
      this.board = new SpriteManager(this, this.canvas);
    }

    this.loadMidi(var3);
    System.gc();
  }
}
