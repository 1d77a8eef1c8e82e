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
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad",
            file.getPath(), "app.gfx.GameMidlet"});
        waitFor("the canvas", () -> GameMidlet.instance != null
            && Display.getDisplay(GameMidlet.instance).getCurrent() instanceof MenuCanvas);
        game = GameMidlet.instance;
        canvas = (MenuCanvas) Display.getDisplay(game).getCurrent();
    }

    /** From the start through the language list (English) and the sound settings to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        waitLanguageList();
        press(SELECT);
        waitScreen(0);
        press(RIGHT_SOFT);
        waitScreen(3);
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
            Thread.sleep(160);
            canvas.keyReleased(key);
            Thread.sleep(160);
        }
    }

    /** A private field's value, for state that no accessor shows. */
    static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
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
