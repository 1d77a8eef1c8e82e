/*
 * Checks the rules the other tests rest on by calling the running game's methods directly and
 * reaching its private state through reflection. One game is started for the whole class and every
 * test shares it, so the arrays test and the text test put back what they alter. The checks cover
 * the settings and save records, the packed arrays reader, text lookup by stage and slot, palette
 * swapping, line wrapping and the key latch.
 */
package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on the running game at its language list. */
public class RulesTest {
    /**
     * Runs once before all tests; waiting for the language list ensures the texts are loaded
     * before getString is called.
     */
    @BeforeClass
    public static void startTheGame() throws Exception {
        start();
        waitLanguageList();
    }

    @Test
    public void settingsBitsAndLanguageIndex() throws Exception {
        GameMidlet.soundOn = false;
        GameMidlet.vibrationOn = true;
        GameMidlet.language = "it";
        // True writes the fields. Sound off with vibration on gives 0x40 in record 1, and Italian
        // is stored as index 4 in record 2.
        GameMidlet.persistSettings(true);
        assertArrayEquals(new byte[] {0x40}, record("shlang", 1));
        assertArrayEquals(new byte[] {4}, record("shlang", 2));

        GameMidlet.soundOn = true;
        GameMidlet.vibrationOn = false;
        GameMidlet.language = "en";
        // False reads both records back and overwrites the fields just set.
        GameMidlet.persistSettings(false);
        assertFalse(GameMidlet.soundOn);
        assertTrue(GameMidlet.vibrationOn);
        assertEquals("it", GameMidlet.language);

        RecordStore store = RecordStore.openRecordStore("shlang", false);
        store.setRecord(2, new byte[] {9}, 0, 1); // an unknown index keeps the language
        store.closeRecordStore();
        GameMidlet.language = "en";
        GameMidlet.persistSettings(false);
        assertEquals("en", GameMidlet.language);
    }

    @Test
    public void saveRecordRoundTrip() throws Exception {
        game.currentLevel = 14;
        GameMidlet.counters[15] = 7;
        GameMidlet.flags[34] = true;
        set(game, "mapPage", 1);
        set(GameMidlet.class, "markerPage", 12);
        set(game, "selectedCell", 13);
        game.energy = 2;
        game.ammo = 9;
        // True writes the shsav record: byte 0 holds the level and bytes 1 to 16 the counters, so
        // counters[15] lands at 16. Flag n sits at 17 plus n, so flag 34 lands at 51. Map page,
        // marker page, selected cell, energy and ammo fill bytes 52 to 56.
        game.persistGame(true);
        byte[] save = record("shsav", 1);
        assertEquals(57, save.length);
        assertEquals(14, save[0]);
        assertEquals(7, save[16]);
        assertEquals(1, save[51]);
        assertArrayEquals(new byte[] {1, 12, 13, 2, 9}, Arrays.copyOfRange(save, 52, 57));

        // The values are changed so that the load below has to restore them from the record.
        GameMidlet.counters[15] = 0;
        GameMidlet.flags[34] = false;
        game.energy = 5;
        game.ammo = 10;
        game.persistGame(false);
        assertEquals(14, game.currentLevel);
        assertEquals(7, GameMidlet.counters[15]);
        assertTrue(GameMidlet.flags[34]);
        assertEquals(2, game.energy);
        assertEquals(9, game.ammo);
        assertEquals(13, field(game, "selectedCell"));
        assertEquals(3, game.transitionType); // the room is rebuilt through a transition
    }

    @Test
    public void arraysReaderEncodings() throws Exception {
        // In each block, the first byte's top three bits pick the value width and the next three
        // bytes give the value count. The values follow high byte first, for example 0x1D, 0x03 is
        // 29 times 256 plus 3, which is 7427.
        byte[] data = {
            (byte) 0x80, 0, 0, 2, -1, -1, -1, -1, 0, 0, 0x1D, 0x03, // 0: int32, -1 and 7427
            0x40, 0, 0, 1, (byte) 0xFF, (byte) 0xFE,                // 1: two bytes, unsigned
            0x60, 0, 0, 1, 0x12, 0x34, 0x56,                        // 2: three bytes
            (byte) 0xC0, 0, 0, 1, 0x01, 0x02,                       // 3: top bits 110 read two bytes
            (byte) 0xE0, 0, 0, 2, 7, 8,                             // 4: top bits 111 read one byte
            0x20, 0, 0, 0,                                          // 5: no rows
            0x20, 0, 0, 1, 9,                                       // 6
            0x20, 0, 0, 0,                                          // 7
            0x20, 0, 0, 1, (byte) 200,                              // 8: bytes keep the low 8 bits
            0x20, 0, 0, 0, 0x20, 0, 0, 0,                           // 9, 10
            0, 0, 0, 10, 0x05, 0x02,                                // 11: bit-packed, low bit first
        };
        set(GameMidlet.class, "resourceStream", new ByteArrayInputStream(data));
        // readArrays is private and reads from the resourceStream set just above.
        Method read = GameMidlet.class.getDeclaredMethod("readArrays");
        read.setAccessible(true);
        read.invoke(null);
        int[][] dialoguePages = (int[][]) field(GameMidlet.class, "dialoguePages");
        int[][] storyPages = (int[][]) field(GameMidlet.class, "storyPages");
        assertArrayEquals(new int[] {-1, 7427}, dialoguePages[0]);
        // 0xFF, 0xFE is read unsigned as 65534, not as -2.
        assertArrayEquals(new int[] {0xFFFE}, dialoguePages[1]);
        assertArrayEquals(new int[] {0x123456}, ((int[][]) field(GameMidlet.class, "infoPages"))[0]);
        assertArrayEquals(new int[] {0x0102}, storyPages[0]);
        assertArrayEquals(new int[] {7, 8}, storyPages[1]);
        // The value 200 stored in a byte reads back as -56.
        assertEquals(-56, GameMidlet.imageIndex[0]);
        // 0x05 gives the bits 1,0,1,0,0,0,0,0, taken low bit first. 0x02 adds 0,1, which makes the
        // ten counters.
        assertArrayEquals(new byte[] {1, 0, 1, 0, 0, 0, 0, 0, 0, 1}, GameMidlet.counters);

        // This reloads the game's own arrays so that the tests that follow in this shared game see
        // real data again.
        GameMidlet.counters = new byte[16];
        set(GameMidlet.class, "resourceStream", getClass().getResourceAsStream("/arrays.bin"));
        read.invoke(null);
    }

    @Test
    public void getStringStageSlotAndMissingTexts() throws Exception {
        // The high byte 2 selects the row of textIndexes and the low byte 3 selects its slot; that
        // entry picks the label.
        assertEquals("en 515", game.getString(0x0203)); // stage 2, slot 3
        String[] labels = (String[]) field(game, "labels");
        short[][] textIndexes = (short[][]) field(game, "textIndexes");
        String kept = labels[textIndexes[2][3]];
        labels[textIndexes[2][3]] = null;
        // A missing label gives "---"; the label is put back right after.
        assertEquals("---", game.getString(0x0203));
        labels[textIndexes[2][3]] = kept;
        set(game, "labels", null);
        // A missing label table gives "-", which differs from a missing single label.
        assertEquals("-", game.getString(0x0203));
        set(game, "labels", labels);
    }

    @Test
    public void paletteSwap() throws Exception {
        // This loads the image recoloured with palette 3 of walls.
        Image swapped = PngLoader.loadImage(new DataInputStream(getClass().getResourceAsStream("/0.png")), "walls", 3);
        int[] pixel = new int[1];
        swapped.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x78A53C, pixel[0] & 0xFFFFFF); // the third palette of walls.plt
        // Palette 7 yields no image at all.
        assertNull(PngLoader.loadImage(new DataInputStream(getClass().getResourceAsStream("/0.png")), "walls", 7));

        // a stream that hands over one byte per read or skip, as the contract allows
        InputStream trickle = new FilterInputStream(getClass().getResourceAsStream("/0.png")) {
            // Each read hands over at most one byte, so the loader must keep reading until it has
            // every byte it asked for.
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }

            // Each skip moves at most one byte, so a single skip call cannot be relied on to skip
            // a whole chunk.
            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 1));
            }
        };
        // Getting the same pixel as the plain stream shows that short reads and skips are handled.
        PngLoader.loadImage(new DataInputStream(trickle), "walls", 3).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x78A53C, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void textWrapping() {
        Font font = GameMidlet.smallFont;
        // A caret forces a line break even when the text fits.
        assertArrayEquals(new String[] {"one", "two"}, GameMidlet.splitText("one^two", 500, font));
        // A plus shows as a space in the output line.
        assertArrayEquals(new String[] {"one two"}, GameMidlet.splitText("one+two", 500, font));
        // A width of 60 is too narrow for the sentence, so it has to wrap.
        String[] lines = GameMidlet.splitText("the quick brown fox jumps over the lazy dog", 60, font);
        assertTrue(lines.length > 1);
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= 60);
        }
        // Joining the lines with single spaces gives back the input, so wrapping drops only the
        // spaces at breaks and never loses a word.
        assertEquals("the quick brown fox jumps over the lazy dog", String.join(" ", lines));
    }

    @Test
    public void consumeKeyLatch() {
        // This canvas is never shown and is used only for its key latch.
        MenuCanvas keys = new MenuCanvas(game);
        keys.keyPressed(53);
        keys.keyReleased(53);
        assertEquals(53, keys.consumeKey()); // a tap is delivered once
        // MIN_VALUE means that no key is waiting.
        assertEquals(Integer.MIN_VALUE, keys.consumeKey());
        keys.keyPressed(50);
        assertEquals(50, keys.consumeKey());
        assertEquals(50, keys.consumeKey()); // a held key repeats
        // Marks the held key as handled.
        keys.inputConsumed = true;
        assertEquals(Integer.MIN_VALUE, keys.consumeKey()); // until it is handled
        keys.keyPressed(50);
        assertEquals(50, keys.consumeKey()); // a new press counts again
    }
}
