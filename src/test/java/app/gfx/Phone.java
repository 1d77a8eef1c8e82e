package app.gfx;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless host, presses its keys and waits for its screens. */
final class Phone {
    /**
     * Key codes as the canvas gets them; digit keys use their character codes, 49 for 1.
     */
    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, SELECT = -20, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5;

    static GameMidlet game;
    static MenuCanvas canvas;

    /** Starts the suite with its manifest, plus the given "key: value" app properties. */
    static void start(String... properties) throws Exception {
        String jad = new String(Files.readAllBytes(new File("src/main/midlet/MANIFEST.MF").toPath()));
        for (String property : properties) {
            jad += property + "\n";
        }
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes());
        // The system class loader makes the game's static fields the ones these tests read and
        // set; record stores live in memory.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad",
            file.getPath(), "app.gfx.GameMidlet"});
        // The canvas can appear after main returns, so poll for it.
        waitFor("the canvas", () -> GameMidlet.instance != null
            && Display.getDisplay(GameMidlet.instance).getCurrent() instanceof MenuCanvas);
        game = GameMidlet.instance;
        canvas = (MenuCanvas) Display.getDisplay(game).getCurrent();
    }

    /** From the start through the language list (English) and the sound settings to the main menu. */
    static void toMainMenu(String... properties) throws Exception {
        start(properties);
        waitLanguageList();
        // English, the first language. Right soft then leaves the sound settings, screen 0, for
        // the main menu, screen 3.
        press(SELECT);
        waitScreen(0);
        press(RIGHT_SOFT);
        waitScreen(3);
    }

    static SpriteManager board() throws Exception {
        return (SpriteManager) field(game, "board");
    }

    /** Puts the room's cursor on a point of the scene and lets a frame or two pass. */
    static void cursorAt(int x, int y) throws Exception {
        SpriteManager board = board();
        board.posX[board.cursorId] = x;
        board.posY[board.cursorId] = y;
        Thread.sleep(200);
    }

    /** The entries of the open in-game menu: texts, or images. */
    static java.util.List<Object> menu() throws Exception {
        java.util.List<Object> entries = new java.util.ArrayList<>();
        for (Object item : (java.util.Vector<?>) field(game, "items")) {
            entries.add(((Object[]) item)[1]);
        }
        return entries;
    }

    /** Writes a 57-byte "shsav" record for the room, with the given counters and set flags, and continues it. */
    static void continueIn(int room, byte[] counters, int... setFlags) throws Exception {
        // Byte 0 is the room and 1 to 16 the counters. Flag n sits at 17 + n; 52 to 56 hold map
        // page, marker page, selected cell, energy and ammo.
        byte[] save = new byte[57];
        save[0] = (byte) room;
        System.arraycopy(counters, 0, save, 1, 16);
        for (int flag : setFlags) {
            save[17 + flag] = 1;
        }
        // Selected cell set to the room; energy 5, ammo 10.
        save[54] = (byte) room;
        save[55] = 5;
        save[56] = 10;
        // With the save written, select opens the continue screen, 4, and select continues.
        toMainMenu();
        writeSave(save);
        press(SELECT);
        waitScreen(4);
        press(SELECT);
        waitRoom(room);
    }

    static void writeSave(byte[] save) throws Exception {
        RecordStore store = RecordStore.openRecordStore("shsav", true);
        store.addRecord(save, 0, save.length);
        store.closeRecordStore();
    }

    /** Counters with the gun (1), rounds (2) and the given other items held. */
    static byte[] items(int... held) {
        byte[] counters = new byte[16];
        // Counters 0 and 1 start at 1, and counter 2, the rounds, at 3.
        counters[0] = counters[1] = 1;
        counters[2] = 3;
        for (int item : held) {
            counters[item] = 1;
        }
        return counters;
    }

    /** Waits until the room is built and its transition has ended. */
    static void waitRoom(int room) throws InterruptedException {
        // Screen 8 is not enough: loading and the transition must end before the room takes input.
        waitFor("room " + room + " (now " + game.currentLevel + ")", () -> MenuCanvas.screenState == 8
            && game.currentLevel == room && game.transitionType == 0 && !GameMidlet.loading && game.worldRunning);
    }

    /** Waits for the language list with its texts loaded. */
    static void waitLanguageList() throws InterruptedException {
        waitScreen(11);
        waitFor("the first texts", () -> MenuCanvas.pendingAction == -1);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, 10000, condition);
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms; a timeout fails by assert, naming what was awaited.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void waitScreen(int screen) throws InterruptedException {
        waitFor("screen " + screen + " (now " + MenuCanvas.screenState + ")", () -> MenuCanvas.screenState == screen);
    }

    /** Presses and holds each key for two frames, then releases it. */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            canvas.keyPressed(key);
            // About two frames pressed and two released, so the once-a-frame key read sees both.
            Thread.sleep(160);
            canvas.keyReleased(key);
            Thread.sleep(160);
        }
    }

    private static java.lang.reflect.Field declared(Object owner, String name) throws Exception {
        // A Class owner means a static field, used with a null instance.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A private field's value, for state that no accessor shows. */
    static Object field(Object owner, String name) throws Exception {
        return declared(owner, name).get(owner instanceof Class ? null : owner);
    }

    /** Sets a private field, for state that no setter reaches. */
    static void set(Object owner, String name, Object value) throws Exception {
        declared(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    /** Presses and releases a key within one frame, as a quick tap does. */
    static void tap(int key) throws InterruptedException {
        // Released before a frame passes; the key latch still delivers the tap once.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        Thread.sleep(300);
    }

    /** The bytes of a record, or null when the store or record is missing. */
    static byte[] record(String store, int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] data = rs.getRecord(id);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
