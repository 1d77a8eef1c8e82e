/*
 * Keeps every on-screen element of a scene (images, text labels, colour rectangles and inventory
 * icons) as numbered slots in parallel arrays with a capacity of 30, and runs them once per frame.
 * update first flushes removals queued since the last frame and reads one key. It then steps each
 * active slot by its type: the cursor, an open dialog, the item bubble or a frame animation. draw
 * paints a scripted overlay chosen by the static mode and phase fields, then the slots layer by
 * layer. Slots are taken from and returned to a permuted free list under a lock on bucketFill, and
 * releasing a slot also releases the child slots listed for it, while strings live in a separate
 * pool of 254 entries referenced from the low 16 bits of frame.
 */
package app.gfx;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields marked static, including the mode, phase, blink and target state of the scripted overlay,
 * are shared by every instance, while the slot arrays belong to one instance.
 */
public final class SpriteManager {
    /**
     * Set by each constructor call, so a later instance repoints it for every instance.
     */
    private static GameMidlet game;
    private MenuCanvas canvas;
    private Font font;
    private int fontHeight;
    /**
     * Key read by update for the current frame; Integer.MIN_VALUE means no key, and update resets
     * it to that after stepping the slots.
     */
    private int lastKey;
    /**
     * Set true by allocate; the type-8 branch of update wraps an animation to its first frame
     * while this is true, and releases the slot at the end of the cycle once it is false.
     */
    private boolean[] alive;
    private byte[] layer;
    /**
     * Behaviour type read by update, draw and releaseSlot: 1 plain sprite, 2 cursor, 3 hotspot
     * with text, 4 dialog, 5 label that owns its pool text, 6 colour rectangle, 7 item bubble, 8
     * frame animation; releaseSlot sets 0.
     */
    private byte[] type;
    int[] posX;
    int[] posY;
    /**
     * Meaning depends on type: a type-3 hotspot packs text index, hit width, hit height, kind and
     * id in bits 0-7, 8-15, 16-23, 24-31 and 32-47; the cursor keeps drag x, drag y and the
     * hotspot slot under it in bytes 0, 1 and 2; a dialog keeps its choice in byte 0 and its
     * hotspot slot in byte 1; an animation keeps its frame interval; a rectangle keeps width and
     * height in bytes 0 and 1.
     */
    long[] data;
    // low 16 bits: index; high bits: 0 image, 0x10000 text, 0x20000 colour rectangle, 0x30000 icon
    int[] frame;
    /**
     * For type-8 slots, element 0 is the index of the current frame within the same array, and the
     * elements from 1 on are the frame values.
     */
    private int[][] frames;
    /**
     * Slots that flushRemovals releases along with this one, stored as bytes and read back with &
     * 255; only one level is visited, so a child's own children are not released with it.
     */
    private byte[][] children;
    /**
     * Drawing offset with a signed x in the low byte and a signed y in the high byte, subtracted
     * from the position so the position names an anchor point rather than the top-left corner;
     * each part is limited to -128..127.
     */
    private short[] offsets;
    /**
     * For an active slot, its position in slotOrder in the low byte and its bucket in the high
     * byte; releaseSlot reads both back.
     */
    private short[] slotIndex;
    /**
     * Permutation of all slot numbers: the first activeCount entries are the active slots in
     * update and draw order, and the rest form the free list that allocate takes from.
     */
    private byte[] slotOrder;
    /**
     * Slots waiting for the next flushRemovals, with removeCount entries filled.
     */
    private byte[] removeQueue;
    private byte removeCount;
    /**
     * Number of active slots, kept in a byte and read with & 255.
     */
    private byte activeCount;
    /**
     * Slots in use per bucket, checked against the bucket limit in allocate; the array is also the
     * lock for allocation and removal.
     */
    private byte[] bucketFill;
    private short bucketCount;
    private short capacity;
    // bucket number in the high byte, bucket limit in the low byte
    private short defaultFlags;
    /**
     * Cached lists of active slots per layer for draw; allocate and flushRemovals set it to null
     * so the next draw rebuilds it.
     */
    private int[][] groups;
    /**
     * Slot of the cursor created by spawnCursor, -1 before that.
     */
    int cursorId;
    /**
     * True from the moment a dialog is opened until releaseSlot frees its type-4 slot.
     */
    boolean dialogOpen;
    public static Image[] images;
    public static Image[] icons;
    /**
     * Maps a hotspot id to the slot it was allocated in; allocate fills it for type-3 slots, and
     * each constructor replaces it with a new table of 118 entries, so ids run 0..117.
     */
    private static int[] slotById;
    private String[] texts;
    /**
     * Free text indices: entries 0 through 253 - textCount are free, and entry 0 is the next one
     * handed out.
     */
    private byte[] textFree;
    private short textCount;
    static int[] pendingImages;
    private int dragX;
    private int dragY;
    /**
     * Slot of the sprite that the overlay moves from target to target, or -1 when there is none.
     */
    static int selectedSlot = -1;
    static long lastMoveTime;
    static long blinkTime;
    static int targetX;
    static int targetY;
    /**
     * -1 turns the blink off; 0 to 3 cycle in updateSlot, and draw shows one of three images at
     * targetX/targetY for phases 0 to 2 and nothing for phase 3.
     */
    static int blinkPhase = -1;
    /**
     * Overlay state read by draw and updateSlot; 4 means no overlay, and both skip their mode
     * handling while it is 4.
     */
    static int mode = 4;
    static int phase = 0;
    static long stateTime;
    private static long swayTime;
    private static int swayDuration;
    private static int swayDir;
    /**
     * Limits for baseX during the mode-6 sway; the sway direction turns once baseX has moved past
     * one of them.
     */
    static int minX;
    static int maxX;
    /**
     * Map position that the overlay images, blink targets and the id-117 sprite are placed from.
     */
    static int baseX;
    static int baseY;
    static int hitCount = 0;
    /**
     * Holds (x, y) pairs: pair offsetIndex is read from elements 2 * offsetIndex and 2 *
     * offsetIndex + 1.
     */
    static int[] offsetTable = null;
    static int offsetIndex = 0;
    private static int labelX;
    private static int labelY;
    /**
     * Slot of the open item bubble (type 7), or -1; releaseSlot resets it when that slot goes.
     */
    int bubbleId;
    /**
     * Index into counters and imageIndex of the item the bubble shows, kept within 0..15 by the
     * stepping in update.
     */
    byte bubbleIcon;

    /**
     * Sets up one bucket of 30 slots, loads the shared icon images for the first instance, and
     * builds a fresh text pool and slot table.
     */
    public SpriteManager(GameMidlet owner, MenuCanvas menuCanvas) {
        this.removeCount = 0;
        this.activeCount = 0;
        this.bucketCount = 0;
        this.capacity = 0;
        this.cursorId = -1;
        this.dialogOpen = false;
        this.texts = new String[254];
        this.textFree = new byte[254];
        this.textCount = 0;
        this.dragX = 0;
        this.dragY = 0;
        this.bubbleId = -1;
        this.bubbleIcon = 0;
        game = owner;
        this.canvas = menuCanvas;
        // Font for text sprites; fontHeight also places the bubble label above the bubble centre.
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.fontHeight = this.font.getHeight();
        // Registers bucket 0 with a limit of 30: bucketCount becomes 1, capacity 30 and
        // defaultFlags (0 << 8) | 30 = 30, which every allocate call in this class passes.
        short bucket = this.bucketCount++;
        this.capacity += 30;
        this.defaultFlags = (short) ((bucket & 255) << 8 | 30);
        // Load requests run only while icons is still null, that is, until the icon table below
        // has been built once.
        if (icons == null) {
            GameMidlet.loadImage(113);
            GameMidlet.loadImage(110);
            GameMidlet.loadImage(107);
            GameMidlet.loadImage(85);
            GameMidlet.loadImage(112);
            GameMidlet.loadImage(131);
            GameMidlet.loadImage(118);
            GameMidlet.loadImage(123);
            GameMidlet.loadImage(106);
            GameMidlet.loadImage(105);
            GameMidlet.loadImage(122);
            GameMidlet.loadImage(94);
            GameMidlet.loadImage(120);
            GameMidlet.loadImage(104);
            GameMidlet.loadImage(108);
            GameMidlet.loadImage(96);
        }
        // Pending images are loaded after the icon images so that a single loadAllImages covers
        // both.
        if (pendingImages != null) {
            for (int i = 0; i < pendingImages.length; i++) {
                GameMidlet.loadImage(pendingImages[i]);
            }
            // Clearing the list makes it a one-time request, handled by the next constructor that
            // finds it set.
            pendingImages = null;
            GameMidlet.loadAllImages();
        }
        // The table is filled from images after the load step, so it depends on images holding
        // these entries by now; draw looks up icons by the low 16 bits of a 0x30000-kind frame.
        if (icons == null) {
            icons = new Image[16];
            icons[0] = images[113];
            icons[1] = images[110];
            icons[2] = images[107];
            icons[3] = images[85];
            icons[4] = images[112];
            icons[5] = images[131];
            icons[6] = images[118];
            icons[7] = images[123];
            icons[8] = images[106];
            icons[9] = images[105];
            icons[10] = images[122];
            icons[11] = images[94];
            icons[12] = images[96];
            icons[13] = images[108];
            icons[14] = images[104];
            icons[15] = images[120];
        }
        initTextPool();
        // Runs after capacity and bucketCount are final, because it sizes every slot array and
        // bucketFill from them.
        allocateArrays();
        slotById = new int[118];
    }

    /**
     * Resets activeCount so every slot is free; slotOrder starts as the identity, so until the
     * first release allocate hands out slots 0, 1, 2 and so on in order.
     */
    private void allocateArrays() {
        this.alive = new boolean[this.capacity];
        this.layer = new byte[this.capacity];
        this.type = new byte[this.capacity];
        this.posX = new int[this.capacity];
        this.posY = new int[this.capacity];
        this.data = new long[this.capacity];
        this.frame = new int[this.capacity];
        this.frames = new int[this.capacity][];
        this.children = new byte[this.capacity][];
        this.offsets = new short[this.capacity];
        this.activeCount = 0;
        this.slotOrder = new byte[this.capacity];
        this.removeQueue = new byte[this.capacity];
        this.slotIndex = new short[this.capacity];
        this.bucketFill = new byte[this.bucketCount];
        for (short s = 0; s < this.capacity; s = (short) (s + 1)) {
            this.slotOrder[s] = (byte) s;
        }
    }

    /**
     * Returns the slot recorded for a hotspot id by allocate; releaseSlot leaves the entry
     * unchanged, so after a release it still holds the old slot number.
     */
    static int getSlot(int spriteId) {
        return slotById[spriteId];
    }

    /**
     * Takes the next free slot for the given bucket and fills its fields; when the bucket already
     * holds its limit it returns -1 and changes nothing. The slot comes from
     * slotOrder[activeCount], so the most recently released slot is reused first. frame starts at
     * -1, which draw skips, so a caller sets a frame to make the slot visible.
     */
    private int allocate(short capacityFlags, byte spriteType, int x, int y, long data, byte spriteLayer) {
        int bucket = (capacityFlags >> 8) & 255;
        int bucketLimit = capacityFlags & 255;
        byte slot;
        // Same lock as queueRemoval and flushRemovals, so the bucket count, slotOrder position and
        // activeCount change together.
        synchronized (this.bucketFill) {
            if (this.bucketFill[bucket] >= bucketLimit) {
                return -1;
            }
            this.bucketFill[bucket] = (byte) (this.bucketFill[bucket] + 1);
            slot = this.slotOrder[this.activeCount & 255];
            this.slotIndex[slot] = (short) ((this.activeCount & 255) | (bucket << 8));
            this.activeCount = (byte) (this.activeCount + 1);
        }
        this.posX[slot] = x;
        this.posY[slot] = y;
        this.type[slot] = spriteType;
        this.data[slot] = data;
        this.layer[slot] = spriteLayer;
        this.frame[slot] = -1;
        this.offsets[slot] = 0;
        this.alive[slot] = true;
        // A new slot must join a layer list, so the cached groups are dropped for draw to rebuild.
        this.groups = null;
        // Only type-3 slots carry an id, in bits 32-47 of data; an id of 50 makes slotById[50]
        // point at this slot.
        if (spriteType == 3) {
            slotById[(int) ((data >> 32) & 65535)] = slot;
        }
        return slot;
    }

    /**
     * Creates a type-8 slot whose data is the frame interval in game frames; frameList {10, 11,
     * 12} becomes frames {1, 10, 11, 12} with 10 shown first. A one-frame list is not advanced,
     * since update only steps arrays longer than 2. The interval is used as a modulus in update,
     * so it must be nonzero for lists of two or more frames.
     */
    final int allocateAnimated(int x, int y, int[] frameList, long interval, byte spriteLayer) {
        int slot = allocate(this.defaultFlags, (byte) 8, x, y, interval, spriteLayer);
        this.frames[slot] = new int[(frameList.length + 1)];
        this.frames[slot][0] = 1;
        System.arraycopy(frameList, 0, this.frames[slot], 1, frameList.length);
        this.frame[slot] = this.frames[slot][1];
        return slot;
    }

    /**
     * Runs once per frame: flushes queued removals, reads at most one key and steps each active
     * slot in slotOrder order; types 1, 3, 5 and 6 have no per-frame step here.
     */
    public final void update() {
        flushRemovals();
        this.lastKey = this.canvas.consumeKey();
        // count is taken before the loop, and a slot allocated during it lands at position count
        // or later, so a dialog opened by the cursor is first stepped on the next frame.
        int count = this.activeCount & 255;
        for (int order = 0; order < count; order++) {
            int slot = this.slotOrder[order] & 255;
            switch (this.type[slot]) {
                case 2:
                    updateSlot(slot);
                    break;
                case 4:
                    updateItem(slot);
                    break;
                // Item bubble: 22 and -22 queue it for removal, the confirm keys pass command 2 to
                // the game, and the two step keys move by +1 or -1 to the next item with a nonzero
                // counter.
                case 7: {
                    int step = 0;
                    if (!game.menuOpen) {
                        switch (this.lastKey) {
                            case -22:
                            case 22:
                                queueRemoval(slot);
                                break;
                            case -21:
                            case -20:
                            case 20:
                            case 21:
                            case Canvas.KEY_NUM5:
                                game.handleCommand(2);
                                break;
                            case -5:
                            case Canvas.KEY_NUM6:
                                step = 1;
                                break;
                            case -2:
                            case Canvas.KEY_NUM4:
                                step = -1;
                                break;
                            default:
                                break;
                        }
                        // Any key, handled or not, marks the input consumed while the bubble is up
                        // and no menu is open.
                        if (this.lastKey != Integer.MIN_VALUE) {
                            this.canvas.inputConsumed = true;
                        }
                        if (step != 0) {
                            // Wraps within 0..15 and skips items whose counter is 0; at icon 15 a
                            // +1 step gives 0, then 1 if counters[0] is 0. The loop ends only when
                            // it lands on a nonzero counter among entries 0..15.
                            do {
                                this.bubbleIcon += step;
                                if (this.bubbleIcon < 0) {
                                    this.bubbleIcon += 16;
                                } else if (this.bubbleIcon >= 16) {
                                    this.bubbleIcon = 0;
                                }
                            } while (GameMidlet.counters[this.bubbleIcon] == 0);
                            // The label is refreshed first; the frame then takes the item's icon
                            // as a 0x30000-kind value and computeBounds centres it with anchor 9.
                            refreshBubble(this.bubbleIcon);
                            this.frame[slot] = 0x30000 | GameMidlet.imageIndex[this.bubbleIcon];
                            computeBounds(slot, 9);
                        }
                    }
                    break;
                }
                // Steps an animation when game.frameCount is a multiple of the interval;
                // frames[slot][0]++ compares the old index with the last one. With frames {1, 10,
                // 11}: the index goes 1 to 2 showing 11, then at 2 it becomes 3 and is reset to 1
                // while alive, showing 10, 11, 10 and so on.
                case 8: {
                    boolean removed = false;
                    if (this.frames[slot].length > 2) {
                        if (game.frameCount % this.data[slot] == 0L && this.frames[slot][0]++ == this.frames[slot].length - 1) {
                            if (this.alive[slot]) {
                                this.frames[slot][0] = 1;
                            } else {
                                // With alive false the slot is released at once, inside the loop,
                                // and removed keeps the frame write below from touching the
                                // released slot.
                                queueRemoval(slot);
                                flushRemovals();
                                removed = true;
                            }
                        }
                        if (!removed) {
                            this.frame[slot] = this.frames[slot][this.frames[slot][0]];
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        this.lastKey = Integer.MIN_VALUE;
    }

    /**
     * Paints everything for a camera at (x, y). When mode is not 4 it first draws the overlay for
     * the current mode and phase and the blink image, all shifted by the camera; it then draws
     * layers 0 to 6, where layers 4 to 6 ignore the camera.
     */
    final void draw(Graphics graphics, int x, int y) {
        // setFont for text sprites runs at most once per call.
        boolean fontSet = false;
        if (mode != 4) {
            // altTarget selects the image set used when the selected sprite is the one registered
            // under id 116.
            boolean altTarget = selectedSlot == slotById[116];
            switch (mode) {
                case 0:
                    if (altTarget) {
                        graphics.drawImage(images[75], baseX - x, baseY - y, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 1:
                    if (altTarget) {
                        switch (phase) {
                            case 0:
                                graphics.drawImage(images[53], (baseX - 24) - x, (baseY - 5) - y, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 1:
                                graphics.drawImage(images[53], (baseX - 24) - x, (baseY - 5) - y, Graphics.TOP | Graphics.LEFT);
                                // The clip set here stays in effect for the sprite layers drawn
                                // after the overlay in this call.
                                graphics.setClip(0, 0, MenuCanvas.screenWidth, game.mapHeight);
                                // Tiles images[169] over the screen width by map height area on a
                                // 32-pixel grid in screen coordinates, not shifted by the camera.
                                for (int tileX = 0; tileX < MenuCanvas.screenWidth; tileX += 32) {
                                    for (int tileY = 0; tileY < game.mapHeight; tileY += 32) {
                                        graphics.drawImage(images[169], tileX, tileY, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    graphics.setClip(0, 0, MenuCanvas.screenWidth, game.mapHeight);
                    switch (phase) {
                        case 0:
                            graphics.drawImage(images[95], (baseX + 21) - x, (baseY + 35) - y, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 1:
                            graphics.drawImage(images[95], (baseX + 21) - x, (baseY + 35) - y, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[147], (baseX + 15) - x, (baseY + 38) - y, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            graphics.drawImage(images[95], (baseX + 21) - x, (baseY + 35) - y, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[125], (baseX + 14) - x, (baseY + 61) - y, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[144], (baseX + 25) - x, (baseY + 45) - y, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                            graphics.drawImage(images[95], (baseX + 21) - x, (baseY + 35) - y, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[115], (baseX + 14) - x, (baseY + 91) - y, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[126], (baseX + 21) - x, (baseY + 61) - y, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 4:
                            graphics.drawImage(images[95], (baseX + 21) - x, (baseY + 35) - y, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[114], (baseX + 14) - x, (baseY + 91) - y, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 5:
                            for (int tileX = 0; tileX < MenuCanvas.screenWidth; tileX += 32) {
                                for (int tileY = 0; tileY < game.mapHeight; tileY += 32) {
                                    graphics.drawImage(images[169], tileX, tileY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (phase) {
                        case 0:
                            if (altTarget) {
                                graphics.drawImage(images[69], (baseX - 1) - x, baseY - y, Graphics.TOP | Graphics.LEFT);
                            }
                            // labelX/labelY are map positions set when a hit lands; updateSlot
                            // moves them by (-9, -5) as phase 0 ends.
                            graphics.drawImage(images[102], labelX - x, labelY - y, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 1:
                            if (altTarget) {
                                graphics.drawImage(images[66], (baseX - 3) - x, baseY - y, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawImage(images[95], (baseX + 21) - x, (baseY + 35) - y, Graphics.TOP | Graphics.LEFT);
                            }
                            graphics.drawImage(images[128], labelX - x, labelY - y, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            if (altTarget) {
                                graphics.drawImage(images[75], baseX - x, baseY - y, Graphics.TOP | Graphics.LEFT);
                                break;
                            }
                            graphics.drawImage(images[95], (baseX + 21) - x, (baseY + 35) - y, Graphics.TOP | Graphics.LEFT);
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (phase) {
                        case 0:
                            if (altTarget) {
                                graphics.drawImage(images[69], (baseX - 1) - x, baseY - y, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawImage(images[95], (baseX + 21) - x, (baseY + 35) - y, Graphics.TOP | Graphics.LEFT);
                            }
                            graphics.drawImage(images[102], labelX - x, labelY - y, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 1:
                            if (altTarget) {
                                graphics.drawImage(images[66], (baseX - 3) - x, baseY - y, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(images[97], (baseX - 5) - x, (baseY + 10) - y, Graphics.TOP | Graphics.LEFT);
                            } else {
                                // Drawn at the fixed map position (94, 83) rather than relative to
                                // baseX/baseY.
                                graphics.drawImage(images[50], 94 - x, 83 - y, Graphics.TOP | Graphics.LEFT);
                            }
                            graphics.drawImage(images[128], labelX - x, labelY - y, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            if (altTarget) {
                                graphics.drawImage(images[66], (baseX - 3) - x, baseY - y, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(images[97], (baseX - 5) - x, (baseY + 10) - y, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(images[97], (baseX - 5) - x, (baseY + 11) - y, Graphics.TOP | Graphics.LEFT);
                                break;
                            }
                            graphics.drawImage(images[50], 94 - x, 83 - y, Graphics.TOP | Graphics.LEFT);
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    switch (phase) {
                        case 0:
                            graphics.drawImage(images[66], (baseX - 3) - x, baseY - y, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 1:
                            graphics.drawImage(images[69], (baseX - 1) - x, baseY - y, Graphics.TOP | Graphics.LEFT);
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    switch (phase) {
                        case 0:
                            graphics.drawImage(images[72], baseX - x, baseY - y, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 1:
                            graphics.drawImage(images[75], baseX - x, baseY - y, Graphics.TOP | Graphics.LEFT);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // The blink image sits at targetX/targetY, the corner from which updateSlot places the
            // selected sprite 5 pixels right and down.
            switch (blinkPhase) {
                case 0:
                    graphics.drawImage(images[161], targetX - x, targetY - y, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    graphics.drawImage(images[158], targetX - x, targetY - y, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    graphics.drawImage(images[165], targetX - x, targetY - y, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    break;
            }
        }
        if (this.groups == null) {
            // group the active slots by layer
            int[][] grouped = new int[7][];
            // Within each layer the slots keep their slotOrder order, so later entries draw over
            // earlier ones; a slot whose layer is outside 0..6 is never drawn.
            int[] buffer = new int[this.activeCount];
            for (int layerIndex = 0; layerIndex < 7; layerIndex++) {
                int found = 0;
                for (int order = 0; order < (this.activeCount & 255); order++) {
                    int slot = this.slotOrder[order] & 255;
                    if (this.layer[slot] == layerIndex) {
                        buffer[found++] = slot;
                    }
                }
                int[] members = new int[found];
                System.arraycopy(buffer, 0, members, 0, found);
                grouped[layerIndex] = members;
            }
            this.groups = grouped;
        }
        for (int layerIndex = 0; layerIndex < 7; layerIndex++) {
            // layers above 3 are drawn in screen coordinates
            if (layerIndex > 3) {
                y = 0;
                x = 0;
            }
            // A slot with frame -1 is skipped, which hides it without releasing it.
            for (int member = 0; member < this.groups[layerIndex].length; member++) {
                int slot = this.groups[layerIndex][member];
                if (this.frame[slot] != -1) {
                    // Offsets are read back as signed bytes: setOffsets(slot, -10, -3) stores
                    // 0xFDF6, giving offsetX -10 and offsetY -3, so the image is drawn 10 pixels
                    // right of and 3 below the position.
                    short offset = this.offsets[slot];
                    byte offsetX = (byte) offset;
                    byte offsetY = (byte) (offset >> 8);
                    int index = this.frame[slot] & 65535;
                    int kind = this.frame[slot] & ~65535;
                    if (kind == 0) {
                        graphics.drawImage(images[index], (this.posX[slot] - x) - offsetX, (this.posY[slot] - y) - offsetY, Graphics.TOP | Graphics.LEFT);
                        // Images 151 and 159 get a label naming the hotspot under this sprite: 151
                        // on every level, 159 only when currentLevel is 2.
                        if ((index == 159 || index == 151) && (game.currentLevel == 2 || index == 151)) {
                            int width = 0;
                            int height = 0;
                            if (images[index] != null) {
                                width = images[index].getWidth();
                                height = images[index].getHeight();
                            }
                            // Labels for ids 90 and 91 start 3 pixels right of the image and are
                            // centred on its height.
                            int textX = (this.posX[slot] - x) - offsetX + width + 3;
                            int textY = (this.posY[slot] - y) - offsetY + ((height - this.fontHeight) >> 1);
                            int hitSlot = findHitSlot(slot);
                            int targetId = hitSlot >= 0 ? (int) ((this.data[hitSlot] >> 32) & 65535) : -1;
                            graphics.setFont(GameMidlet.smallFont);
                            switch (targetId) {
                                case 90:
                                    MenuCanvas.drawHighlightedText(graphics, game.getString(7432), textX, textY, 0, 0, 16777215, 0);
                                    break;
                                case 91:
                                    MenuCanvas.drawHighlightedText(graphics, game.getString(7431), textX, textY, 0, 0, 16777215, 0);
                                    break;
                                case 103:
                                case 104:
                                case 115: {
                                    String label;
                                    if (targetId == 115) {
                                        label = game.getString(512);
                                    } else {
                                        label = game.getString(7440);
                                    }
                                    int stringWidth = GameMidlet.smallFont.stringWidth(label);
                                    // Labels for ids 103, 104 and 115 are centred above the sprite
                                    // and kept on screen; a 40-pixel label centred at screen x 10
                                    // would start at -10 and is moved to 1.
                                    int labelLeft = (this.posX[slot] - x) - (stringWidth >> 1);
                                    int labelTop = (this.posY[slot] - y) - height - GameMidlet.smallFontHeight - 1;
                                    MenuCanvas.drawHighlightedText(graphics, label, Math.min(Math.max(1, labelLeft), MenuCanvas.screenWidth - stringWidth), labelTop, 16777215, -1, -1, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    } else if (kind == 65536) {
                        if (!fontSet) {
                            graphics.setFont(this.font);
                            fontSet = true;
                        }
                        // Text ignores offsets and is anchored BOTTOM|HCENTER at the position;
                        // text wider than screenWidth - 20 is wrapped, and the lines stack upward
                        // so the last line's bottom sits at the position, the first of three lines
                        // being two line heights higher.
                        String[] lines = GameMidlet.wrapText(this.texts[index], MenuCanvas.screenWidth - 20);
                        if (lines.length > 1) {
                            int lineHeight = this.font.getHeight() + 1;
                            for (int line = 0; line < lines.length; line++) {
                                MenuCanvas.drawHighlightedText(graphics, lines[line], this.posX[slot] - x, (this.posY[slot] - y) - lineHeight * (lines.length - line - 1), 0, -1, 15458995, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        } else {
                            MenuCanvas.drawHighlightedText(graphics, this.texts[index], this.posX[slot] - x, this.posY[slot] - y, 0, -1, 15458995, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    } else if (kind == 131072 && this.type[slot] == 6) {
                        // expand the 4-bit colour channels to 8 bits each
                        int color = ((index & 15) << 4) | ((index & 240) << 8) | ((index & 3840) << 12) | ((index & 61440) << 16);
                        // With the expansion above, index 0x1234 gives colour 0x10203040; width
                        // and height come from the low two bytes of data, so each is at most 255.
                        int width = (int) (this.data[slot] & 255);
                        int height = (int) ((this.data[slot] >> 8) & 255);
                        graphics.setColor(color);
                        graphics.fillRect((this.posX[slot] - x) - offsetX, (this.posY[slot] - y) - offsetY, width, height);
                    } else if (kind == 196608) {
                        // Anchor 0 is treated by MIDP as TOP|LEFT, matching the other image draws.
                        graphics.drawImage(icons[index], (this.posX[slot] - x) - offsetX, (this.posY[slot] - y) - offsetY, 0);
                    }
                }
            }
        }
    }

    /**
     * Defers a release to the next flushRemovals; entries are not deduplicated, so each queued
     * entry leads to one releaseSlot call.
     */
    final void queueRemoval(int slot) {
        synchronized (this.bucketFill) {
            this.removeQueue[this.removeCount] = (byte) slot;
            this.removeCount = (byte) (this.removeCount + 1);
        }
    }

    /**
     * Releases each queued slot after its children, then drops the cached layer lists so draw
     * regroups the remaining slots.
     */
    private void flushRemovals() {
        if (this.removeCount > 0) {
            synchronized (this.bucketFill) {
                for (int i = 0; i < this.removeCount; i++) {
                    int slot = this.removeQueue[i] & 255;
                    if (this.children[slot] != null) {
                        for (int child = 0; child < this.children[slot].length; child++) {
                            releaseSlot(255 & this.children[slot][child]);
                        }
                    }
                    releaseSlot(slot);
                }
                this.removeCount = 0;
            }
            this.groups = null;
        }
    }

    /**
     * Frees one slot: returns an owned text index to the pool, clears dialog or bubble state for
     * those types, and swaps the slot to the end of the active part of slotOrder. With order [5,
     * 2, 9] and slot 5 released, activeCount goes from 3 to 2, the order becomes [9, 2, 5], slot 9
     * records position 0, and the next allocate reuses slot 5.
     */
    private void releaseSlot(int slot) {
        // A child entry of (byte) -1 reads as 255 after & 255, and is skipped here.
        if (slot == 255) {
            return;
        }
        int index = this.frame[slot] & 65535;
        int kind = this.frame[slot] & ~65535;
        // Text sprites of type 1 show a hotspot's entry, which stays with the hotspot, so they are
        // skipped here.
        if (kind == 65536 && this.type[slot] != 1) {
            synchronized (this.texts) {
                this.texts[index & 255] = null;
                this.textCount = (short) (this.textCount - 1);
                // Puts the index back at the end of the free range; when textCount drops from 2 to
                // 1 it lands in textFree[252].
                this.textFree[253 - (this.textCount & 255)] = (byte) index;
            }
        }
        switch (this.type[slot]) {
            case 4:
                this.dialogOpen = false;
                break;
            case 7:
                this.bubbleId = -1;
                break;
            default:
                break;
        }
        this.frame[slot] = -1;
        this.children[slot] = null;
        int order = this.slotIndex[slot] & 255;
        int bucket = (this.slotIndex[slot] >> 8) & 255;
        this.activeCount = (byte) (this.activeCount - 1);
        // move the last active slot into the freed position
        if ((this.activeCount & 255) > 0 && order < (this.activeCount & 255)) {
            int removed = this.slotOrder[order] & 255;
            int last = this.slotOrder[this.activeCount & 255] & 255;
            this.slotOrder[order] = (byte) last;
            this.slotOrder[this.activeCount & 255] = (byte) removed;
            this.slotIndex[this.slotOrder[order] & 255] = (short) ((this.slotIndex[this.slotOrder[order]] & 65280) | (order & 255));
        }
        // Type 0 keeps update from stepping the slot; alive, position and data keep their old
        // values until the next allocate overwrites them.
        this.type[slot] = 0;
        this.bucketFill[bucket]--;
    }

    /**
     * Returns the type-3 slot whose hit box, from its position to position plus width and height
     * inclusive, contains this slot's position, preferring the highest layer; with equal layers
     * the first in slotOrder wins, and -1 means no box contains it. A box at (100, 50) with width
     * 20 and height 10 takes points up to (120, 60).
     */
    private int findHitSlot(int spriteIndex) {
        int x = this.posX[spriteIndex];
        int y = this.posY[spriteIndex];
        int found = -1;
        byte bestLayer = (byte) -1;
        for (int order = 0; order < (this.activeCount & 255); order++) {
            int slot = this.slotOrder[order] & 255;
            if (this.type[slot] == 3) {
                int dx = x - this.posX[slot];
                int dy = y - this.posY[slot];
                int width = (int) ((this.data[slot] >> 8) & 255);
                int height = (int) ((this.data[slot] >> 16) & 255);
                if (dx >= 0 && dy >= 0 && dx <= width && dy <= height && bestLayer < this.layer[slot]) {
                    found = slot;
                    bestLayer = this.layer[slot];
                }
            }
        }
        return found;
    }

    /**
     * Each part is masked to a byte so negative offsets survive; draw sign-extends them back.
     */
    private void setOffsets(int slotIndex, int x, int y) {
        this.offsets[slotIndex] = (short) ((x & 255) | ((y & 255) << 8));
    }

    /**
     * Sets offsets so the position acts as the given anchor: bits 0-1 choose left (0), centre (1)
     * or right (2), bits 2-3 top, centre (8) or bottom (12). Anchor 9 centres both ways and 13
     * centres horizontally at the bottom; a 60 by 20 image with anchor 13 gets offsets (30, 20).
     * Frames of no recognised kind, and text whose string is null, get offsets (0, 0).
     */
    private void computeBounds(int slot, int anchor) {
        int offsetX = 0;
        int offsetY = 0;
        int frameValue = this.frame[slot];
        int w = 0;
        int h = 0;
        int index = frameValue & 65535;
        int kind = frameValue & ~65535;
        if (kind == 0) {
            w = images[index].getWidth();
            h = images[index].getHeight();
        } else if (kind == 65536 && this.texts[index] != null) {
            w = this.font.stringWidth(this.texts[index]);
            h = this.font.getHeight();
        } else if (this.type[slot] == 6) {
            w = (int) (this.data[slot] & 255);
            h = (int) ((this.data[slot] >> 8) & 255);
        } else if (kind == 196608) {
            w = icons[index].getWidth();
            h = icons[index].getHeight();
        }
        if ((anchor & 3) == 1) {
            offsetX = w >> 1;
        } else if ((anchor & 3) == 2) {
            offsetX = w;
        }
        if ((anchor & 12) == 8) {
            offsetY = h >> 1;
        } else if ((anchor & 12) == 12) {
            offsetY = h;
        }
        setOffsets(slot, offsetX, offsetY);
    }

    /**
     * Marks the pool empty and lists all 254 indices as free, in order.
     */
    private void initTextPool() {
        this.textCount = 0;
        for (short s = 0; s < 254; s = (short) (s + 1)) {
            this.textFree[s] = (byte) (s & 255);
        }
    }

    /**
     * Hands out textFree[0] and fills its place with the last free entry, under the same lock
     * releaseSlot uses; when all 254 are in use it returns -1. From a fresh pool the first call
     * returns 0 and moves 253 to the front, so the second call returns 253.
     */
    private short allocateText(String text) {
        synchronized (this.texts) {
            if ((this.textCount & 255) < 254) {
                short s = (short) (this.textFree[0] & 255);
                this.textFree[0] = this.textFree[253 - (this.textCount & 255)];
                this.texts[s] = text;
                this.textCount = (short) (this.textCount + 1);
                return s;
            } else {
                return -1;
            }
        }
    }

    /**
     * Places the cursor at the map centre on layer 3, the last layer drawn with the camera shift.
     * data 16711680 is 0xFF0000, setting the hotspot byte to 255, which updateSlot reads as -1 for
     * no hotspot. The immediate updateSlot gives the cursor a frame unless a bubble, dialog or
     * menu is open.
     */
    public final void spawnCursor() {
        int width = game.mapWidth;
        int height = game.mapHeight;
        this.cursorId = allocate(this.defaultFlags, (byte) 2, width >> 1, height >> 1, 16711680L, (byte) 3);
        updateSlot(this.cursorId);
    }

    /**
     * Steps the cursor once: advances the blink, relocation and overlay timers, handles this
     * frame's key, moves by the drag speed within the map, picks a frame from the hotspot under it
     * and stores drag and hotspot back in data. Frames 139 and 148 are the aiming frames toggled
     * by KEY_NUM1; 151, 157 and 159 are chosen by hotspot kind.
     */
    private void updateSlot(int slot) {
        // Starting from minus the drag makes the drag fall back to 0 on a frame with no movement
        // key, because the clamp step below adds dx to it; a movement key replaces dx with 1 or
        // -1, so holding it raises the speed by 1 per frame up to 5.
        int dx = -this.dragX;
        int dy = -this.dragY;
        // The hotspot slot is stored as a byte and read back signed, so 255 becomes -1.
        int hit = (byte) ((this.data[slot] >> 16) & 255);
        boolean follow = false;
        boolean onTarget = false;
        // onTarget holds when an overlay sprite is selected, the cursor shows an aiming frame and
        // the hotspot it last stored has kind 3.
        if (selectedSlot != -1 && (this.frame[slot] == 139 || this.frame[slot] == 148)
                && (hit >= 0 ? (int) (this.data[hit] >> 24) & 255 : -1) == 3) {
            onTarget = true;
        }
        if (!game.gameSuspended) {
            // Phases are timed from blinkTime rather than from each other: phase 0 lasts 200 ms,
            // phases 1 and 2 the next 200 ms each and phase 3 the last 400 ms, after which
            // blinkTime resets and the cycle restarts.
            if (blinkPhase != -1) {
                switch (blinkPhase) {
                    case 0:
                        if (System.currentTimeMillis() - blinkTime > 200L) {
                            blinkPhase++;
                        }
                        break;
                    case 1:
                        if (System.currentTimeMillis() - blinkTime > 400L) {
                            blinkPhase++;
                        }
                        break;
                    case 2:
                        if (System.currentTimeMillis() - blinkTime > 600L) {
                            blinkPhase++;
                        }
                        break;
                    case 3:
                        if (System.currentTimeMillis() - blinkTime > 1000L) {
                            blinkPhase = 0;
                            blinkTime = System.currentTimeMillis();
                        }
                        break;
                    default:
                        break;
                }
                // Every 3000 ms, or on every update in mode 6, the selected sprite jumps to a new
                // target: offsetTable pair offsetIndex (moved up by 3 for the id-116 sprite) is
                // added to baseX/baseY less 10, and the sprite sits 5 pixels inside. baseX 100 and
                // a pair x of 30 give targetX 120 and sprite x 125; in mode 6 offsetIndex is kept,
                // so the target follows baseX as it sways.
                if (System.currentTimeMillis() - lastMoveTime > 3000L || mode == 6) {
                    if (mode != 6) {
                        offsetIndex = GameMidlet.scaledRandom(3);
                        if (selectedSlot == slotById[116]) {
                            offsetIndex += 3;
                        }
                    }
                    targetX = baseX + offsetTable[offsetIndex << 1] - 10;
                    targetY = baseY + offsetTable[(offsetIndex << 1) + 1] - 10;
                    this.posX[selectedSlot] = targetX + 5;
                    this.posY[selectedSlot] = targetY + 5;
                    // With the id-116 sprite selected, the id-117 sprite is placed at (baseX + 4,
                    // baseY).
                    if (selectedSlot == slotById[116]) {
                        this.posX[slotById[117]] = baseX + 4;
                        this.posY[slotById[117]] = baseY;
                    }
                    if (mode != 6) {
                        lastMoveTime = System.currentTimeMillis();
                    }
                }
            }
            // Overlay state machine; each mode change resets stateTime, and later timings in that
            // mode are measured from it.
            if (mode != 4) {
                switch (mode) {
                    case 0:
                        // In modes 0 and 6, energy of 0 or less ends the sequence: the game gets
                        // onHotspotEvent(6, 49), the selected sprite is queued for removal, the
                        // blink stops and mode 4 turns the overlay off.
                        if (game.energy <= 0) {
                            game.onHotspotEvent(6, 49);
                            queueRemoval(selectedSlot);
                            blinkPhase = -1;
                            mode = 4;
                            break;
                        }
                        // Mode 0 waits until scaledRandom(150) returns 0 or more than 4000 ms
                        // pass, then moves to mode 1; while waiting, the id-116 sprite switches to
                        // mode 5 when scaledRandom(200) returns 0.
                        if (GameMidlet.scaledRandom(150) != 0 && System.currentTimeMillis() - stateTime <= 4000L) {
                            if (GameMidlet.scaledRandom(200) == 0 && selectedSlot == slotById[116]) {
                                mode = 5;
                                phase = 0;
                                stateTime = System.currentTimeMillis();
                            }
                            break;
                        }
                        mode = 1;
                        phase = 0;
                        stateTime = System.currentTimeMillis();
                        break;
                    case 1:
                        // For the id-116 sprite, mode 1 has two phases and moves on to mode 6
                        // after 800 ms, costing one energy.
                        if (selectedSlot == slotById[116]) {
                            switch (phase) {
                                case 0:
                                    if (System.currentTimeMillis() - stateTime > 500L) {
                                        phase++;
                                    }
                                    break;
                                case 1:
                                    if (System.currentTimeMillis() - stateTime > 800L) {
                                        game.energy--;
                                        mode = 6;
                                        phase = 0;
                                        // The sway lasts 1 to 10 whole seconds if GameMidlet.scaledRandom(10)
                                        // returns 0..9.
                                        swayDuration = (1 + GameMidlet.scaledRandom(10)) * 1000;
                                        swayDir = GameMidlet.scaledRandom(2);
                                        stateTime = System.currentTimeMillis();
                                        swayTime = System.currentTimeMillis();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Otherwise phases 0 to 4 end at 500 + 200 * phase ms after stateTime,
                        // which is not reset between phases, that is at 500, 700, 900, 1100 and
                        // 1300 ms; phase 5 returns to mode 0 after 2000 ms, costing one energy.
                        switch (phase) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                if (System.currentTimeMillis() - stateTime > 500 + phase * 200) {
                                    phase++;
                                }
                                break;
                            case 5:
                                if (System.currentTimeMillis() - stateTime > 2000L) {
                                    game.energy--;
                                    mode = 0;
                                    phase = 0;
                                    stateTime = System.currentTimeMillis();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Mode 2 follows a hit: the label moves by (-9, -5) after 500 ms, phase 2
                    // starts at 1000 ms, and mode 1 resumes at 3500 ms.
                    case 2:
                        switch (phase) {
                            case 0:
                                if (System.currentTimeMillis() - stateTime > 500L) {
                                    phase++;
                                    labelX -= 9;
                                    labelY -= 5;
                                }
                                break;
                            case 1:
                                if (System.currentTimeMillis() - stateTime > 1000L) {
                                    phase++;
                                }
                                break;
                            case 2:
                                if (System.currentTimeMillis() - stateTime > 3500L) {
                                    mode = 1;
                                    phase = 0;
                                    stateTime = System.currentTimeMillis();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Mode 3 follows the last hit: after 1000 ms it sets flag 34 for the id-116
                    // sprite, or else sets flag 25, adds the text from getString(4624) on layer 1
                    // and changes the frame of the id-50 slot; phase 2 then holds with no further
                    // timer.
                    case 3:
                        switch (phase) {
                            case 0:
                                if (System.currentTimeMillis() - stateTime > 500L) {
                                    phase++;
                                    labelX -= 9;
                                    labelY -= 5;
                                }
                                break;
                            case 1:
                                if (System.currentTimeMillis() - stateTime > 1000L) {
                                    phase++;
                                    if (selectedSlot == slotById[116]) {
                                        GameMidlet.flags[34] = true;
                                    } else {
                                        GameMidlet.flags[25] = true;
                                        addStyledText(game.getString(4624), 50, 1, 163, 161, 23, 12, (byte) 1);
                                        this.frame[slotById[50]] = 143;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Mode 5 returns to mode 0 once 1000 ms have passed.
                    case 5:
                        switch (phase) {
                            case 0:
                                if (System.currentTimeMillis() - stateTime > 500L) {
                                    phase++;
                                }
                                break;
                            case 1:
                                if (System.currentTimeMillis() - stateTime > 1000L) {
                                    mode = 0;
                                    phase = 0;
                                    stateTime = System.currentTimeMillis();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        if (game.energy <= 0) {
                            game.onHotspotEvent(6, 49);
                            queueRemoval(selectedSlot);
                            blinkPhase = -1;
                            mode = 4;
                            break;
                        }
                        // Mode 6 ends after swayDuration ms. Every 300 ms it flips phase between 0
                        // and 1 and moves baseX by 5; the direction turns only after baseX has
                        // passed a limit, so with minX 50 and baseX 53 moving left it reaches 48
                        // and then turns right.
                        switch (phase) {
                            case 0:
                            case 1:
                                if (System.currentTimeMillis() - stateTime > swayDuration) {
                                    mode = 0;
                                    phase = 0;
                                    stateTime = System.currentTimeMillis();
                                    break;
                                }
                                if (System.currentTimeMillis() - swayTime > 300L) {
                                    if (phase == 0) {
                                        phase = 1;
                                    } else {
                                        phase = 0;
                                    }
                                    if (swayDir == 0) {
                                        baseX -= 5;
                                    } else {
                                        baseX += 5;
                                    }
                                    if (baseX < minX) {
                                        swayDir = 1;
                                    }
                                    if (baseX > maxX) {
                                        swayDir = 0;
                                    }
                                    swayTime = System.currentTimeMillis();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // A hidden cursor comes back through follow once no bubble, dialog or menu is open, which
        // forces the frame choice below to run; while one is open the drag is zeroed so the cursor
        // stays put.
        if (this.frame[slot] == -1) {
            if (this.bubbleId == -1 && !this.dialogOpen && !game.menuOpen) {
                follow = true;
                hit = 0;
            } else {
                this.dragY = 0;
                this.dragX = 0;
            }
        } else if (this.frame[slot] != -1 && this.canvas.consumeKey() != Integer.MIN_VALUE && !game.menuOpen) {
            switch (this.lastKey) {
                case -21:
                case -20:
                case 20:
                case 21:
                // Clearing lastKey stops the same key from being acted on again this frame.
                case Canvas.KEY_NUM5: {
                    this.lastKey = Integer.MIN_VALUE;
                    this.canvas.inputConsumed = true;
                    int hitKind = hit >= 0 ? (int) (this.data[hit] >> 24) & 255 : -1;
                    int hitId = hit >= 0 ? (int) ((this.data[hit] >> 32) & 65535) : -1;
                    // When not aiming, kind 0 and kind 2 hotspots go straight to the game as
                    // events 4 and 9 with the hotspot id; any other kind except -1 hides the
                    // cursor and opens a dialog if none is open.
                    if (this.frame[slot] != 139 && this.frame[slot] != 148) {
                        switch (hitKind) {
                            case 0:
                                game.onHotspotEvent(4, hitId);
                                break;
                            case 2:
                                game.onHotspotEvent(9, hitId);
                                break;
                            default:
                                if (hitKind != -1) {
                                    this.frame[slot] = -1;
                                    int textSlot = -1;
                                    if (!this.dialogOpen) {
                                        this.dialogOpen = true;
                                        if (hit != -1) {
                                            // The dialog groups the hotspot's text, image 39 as
                                            // background and image 89 on layer 6, all at the
                                            // canvas centre, under a type-4 slot on layer 5 whose
                                            // data holds the hotspot slot in byte 1.
                                            textSlot = allocate(this.defaultFlags, (byte) 1, this.canvas.centerX, this.canvas.centerY - images[39].getHeight() / 2 - 5, 0L, (byte) 4);
                                            // & binds tighter than |, so this is the text kind
                                            // plus the hotspot's text index from byte 0 of its
                                            // data.
                                            this.frame[textSlot] = (int) (65536L | 255L & this.data[hit]);
                                            computeBounds(textSlot, 13);
                                        }
                                        int background = allocate(this.defaultFlags, (byte) 1, this.canvas.centerX, this.canvas.centerY, 0L, (byte) 4);
                                        this.frame[background] = 39;
                                        computeBounds(background, 9);
                                        int pointer = allocate(this.defaultFlags, (byte) 1, this.canvas.centerX + 2, this.canvas.centerY, 0L, (byte) 6);
                                        this.frame[pointer] = 89;
                                        computeBounds(pointer, 9);
                                        byte[] parts = textSlot != -1 ? new byte[]{(byte) textSlot, (byte) background, (byte) pointer}
                                                : new byte[]{(byte) background, (byte) pointer};
                                        int dialog = allocate(this.defaultFlags, (byte) 4, this.canvas.centerX, this.canvas.centerY, (hit & 255) << 8, (byte) 5);
                                        this.children[dialog] = parts;
                                        // Calling updateItem with key -1 runs that key's branch:
                                        // choice 3 is preselected with its offsets and frame 140,
                                        // and then the real key is restored.
                                        int savedKey = this.lastKey;
                                        this.lastKey = -1;
                                        updateItem(dialog);
                                        this.lastKey = savedKey;
                                    }
                                }
                                break;
                        }
                        break;
                    }
                    // Reached only while aiming: a shot spends one ammo, and at 0 it either marks
                    // a reload when counters[2] is above 0 or clears flag 17 and runs command 4
                    // with 7436; with no ammo nothing happens.
                    if (game.ammo > 0) {
                        game.ammo--;
                        if (game.ammo == 0) {
                            if (GameMidlet.counters[2] > 0) {
                                game.reloadPending = true;
                            } else {
                                GameMidlet.flags[17] = false;
                                game.runCommand(4, 7436);
                            }
                        }
                        // Recoil sets a random drag that kicks upward; the next update's dx =
                        // -dragX start cancels it unless a movement key is held.
                        this.dragX = GameMidlet.scaledRandom(10) - 5;
                        this.dragY = -(GameMidlet.scaledRandom(5) + 5);
                        if (onTarget) {
                            switch (hitId) {
                                case 49:
                                case 116:
                                    // Hits on ids 49 and 116 are counted: once hitCount exceeds 3
                                    // the selected sprite is removed and mode 3 starts, and
                                    // earlier hits move it to a new target and start mode 2. The
                                    // label is placed at (targetX - 8, targetY - 9).
                                    hitCount++;
                                    labelX = targetX + 10 - 18;
                                    labelY = targetY + 10 - 19;
                                    if (hitCount > 3) {
                                        queueRemoval(selectedSlot);
                                        blinkPhase = -1;
                                        mode = 3;
                                    } else {
                                        offsetIndex = GameMidlet.scaledRandom(3);
                                        if (hitId == 116) {
                                            offsetIndex += 3;
                                        }
                                        targetX = baseX + offsetTable[offsetIndex << 1] - 10;
                                        targetY = baseY + offsetTable[(offsetIndex << 1) + 1] - 10;
                                        this.posX[selectedSlot] = targetX + 5;
                                        this.posY[selectedSlot] = targetY + 5;
                                        lastMoveTime = System.currentTimeMillis();
                                        mode = 2;
                                    }
                                    phase = 0;
                                    stateTime = System.currentTimeMillis();
                                    break;
                                case 61:
                                    // Frames are set to -1 first, so these slots vanish from this
                                    // frame's draw although their release waits for the next
                                    // update.
                                    this.frame[GameMidlet.animSlot] = -1;
                                    this.frame[GameMidlet.frontSlot] = -1;
                                    this.frame[GameMidlet.backSlot] = -1;
                                    queueRemoval(GameMidlet.animSlot);
                                    queueRemoval(GameMidlet.frontSlot);
                                    queueRemoval(GameMidlet.backSlot);
                                    queueRemoval(selectedSlot);
                                    queueRemoval(slotById[60]);
                                    queueRemoval(slotById[62]);
                                    // The removed slots are replaced by a text for id 62 and a
                                    // one-frame animation at (65, 137), whose slot becomes the new
                                    // animSlot.
                                    addText(game.getString(5635), 62, 1, 71, 137, 68, 38);
                                    GameMidlet.animSlot = allocateAnimated(65, 137, new int[]{37}, 1L, (byte) 1);
                                    selectedSlot = -1;
                                    GameMidlet.flags[7] = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Set for every shot fired with ammo, hit or miss.
                        GameMidlet.pendingTune = 6;
                    }
                    break;
                }
                // Movement keys set a step of 1 or -1 that replaces the drag decay for this frame.
                case -6:
                case 6:
                case Canvas.KEY_NUM8:
                    dy = 1;
                    break;
                case -5:
                case Canvas.KEY_NUM6:
                    dx = 1;
                    break;
                case -2:
                case Canvas.KEY_NUM4:
                    dx = -1;
                    break;
                case -1:
                case 1:
                case Canvas.KEY_NUM2:
                    dy = -1;
                    break;
                // Unless aiming, hides the cursor, opens the item bubble with no target and
                // switches menuState to inventoryMode.
                case Canvas.KEY_POUND:
                case Canvas.KEY_STAR:
                    if (this.frame[this.cursorId] != 139 && this.frame[this.cursorId] != 148) {
                        this.frame[this.cursorId] = -1;
                        spawnBubble(-1);
                        GameMidlet.menuState = GameMidlet.inventoryMode;
                        this.canvas.inputConsumed = true;
                    }
                    break;
                // KEY_NUM1 toggles aiming. Entering sets frame 139 when canUseItem allows it for
                // the level, first starting the shot music on levels 15 and 9 while their flags
                // are unset. Leaving sets frame 157 and hit -1, so the frame choice below runs
                // again for any hotspot under the cursor.
                case Canvas.KEY_NUM1:
                    if (this.frame[slot] != 139 && this.frame[slot] != 148) {
                        if (this.frame[slot] != -1 && GameMidlet.canUseItem(game.currentLevel)) {
                            this.frame[slot] = 139;
                            if ((game.currentLevel == 15 && !GameMidlet.flags[34]) || (game.currentLevel == 9 && !GameMidlet.flags[25])) {
                                GameMidlet.shotPrefetched = true;
                                GameMidlet.startShotMusic();
                            }
                            computeBounds(slot, 9);
                            this.lastKey = Integer.MIN_VALUE;
                            this.canvas.inputConsumed = true;
                        }
                        break;
                    }
                    this.frame[slot] = 157;
                    hit = -1;
                    this.lastKey = Integer.MIN_VALUE;
                    this.canvas.inputConsumed = true;
                    break;
                case Canvas.KEY_NUM3:
                    game.handleEvent(-1, (byte) 3, (byte) 2);
                    this.canvas.inputConsumed = true;
                    break;
                default:
                    break;
            }
        }
        // Each drag component changes only if its new value stays within -5..5.
        if (Math.abs(this.dragX + dx) <= 5) {
            this.dragX += dx;
        }
        if (Math.abs(this.dragY + dy) <= 5) {
            this.dragY += dy;
        }
        this.posX[slot] += this.dragX;
        this.posY[slot] += this.dragY;
        // At a map edge the position is clamped to 0..size - 1 and the drag on that axis is
        // zeroed; with mapWidth 240, posX 243 becomes 239.
        if (this.posX[slot] < 0 || this.posX[slot] >= game.mapWidth) {
            this.posX[slot] = Math.min(game.mapWidth - 1, Math.max(0, this.posX[slot]));
            this.dragX = 0;
        }
        if (this.posY[slot] < 0 || this.posY[slot] >= game.mapHeight) {
            this.posY[slot] = Math.min(game.mapHeight - 1, Math.max(0, this.posY[slot]));
            this.dragY = 0;
        }
        // While the hotspot is unchanged, or while aiming, the frame is kept and aiming adds
        // jitter; a new hotspot picks 151 anchored bottom-centre for kind 0, 159 for kinds 1 to 3
        // and 157 for anything else, including no hotspot.
        if (this.frame[slot] != -1 || follow) {
            int previousHit = hit;
            hit = findHitSlot(slot);
            int hitKind = hit != -1 ? (int) (this.data[hit] >> 24) & 255 : -1;
            if (!follow && (previousHit == hit || this.frame[slot] == 139 || this.frame[slot] == 148)) {
                if ((this.frame[slot] == 139 || this.frame[slot] == 148) && !game.menuOpen) {
                    if (onTarget) {
                        this.frame[slot] = 148;
                    } else {
                        this.frame[slot] = 139;
                    }
                    // aim shakes more as energy drops
                    int missing = 5 - game.energy;
                    // Energy 5 gives spread 1 and jitter scaledRandom(3) - 1; energy 1 gives
                    // spread 3 and jitter scaledRandom(7) - 3.
                    int spread = (missing >> 1) + 1;
                    int jitterX = GameMidlet.scaledRandom((spread << 1) + 1) - spread;
                    int jitterY = GameMidlet.scaledRandom((spread << 1) + 1) - spread;
                    this.posX[slot] += jitterX;
                    this.posY[slot] += jitterY;
                }
            } else if (hitKind == 0) {
                this.frame[slot] = 151;
                computeBounds(slot, 13);
            } else if (hitKind != 1 && hitKind != 2 && hitKind != 3) {
                this.frame[slot] = 157;
                setOffsets(slot, 5, 3);
            } else {
                this.frame[slot] = 159;
                setOffsets(slot, 3, 2);
            }
        }
        // Stores drag and hotspot slot as bytes: dragX -3, dragY 2 and hit 7 give 0x0702FD. A hit
        // of -1 is stored as 255 and reads back as -1 on the next update.
        this.data[slot] = (this.dragX & 255) | ((this.dragY & 255) << 8) | ((hit & 255) << 16);
        // Transition type 5 hides the cursor after every other step of this update.
        if (game.transitionType == 5) {
            this.frame[slot] = -1;
        }
    }

    /**
     * Same as addStyledText with the hotspot on layer 0.
     */
    public final int addText(String str, int id, int kind, int x, int y, int width, int height) {
        return addStyledText(str, id, kind, x, y, width, height, (byte) 0);
    }

    /**
     * Creates a type-3 hotspot: its text goes into the pool, and allocate records the slot under
     * id in slotById. width, height and kind must each fit in a byte, and id must be in 0..117 for
     * the table; if the pool is full the text index byte becomes 255. id 50, kind 1, width 23,
     * height 12 and text index 7 pack to 0x32010C1707.
     */
    public final int addStyledText(String str, int id, int kind, int x, int y, int width, int height, byte spriteLayer) {
        // text index, hit width, hit height, kind and id packed into one value
        long packed = (255 & allocateText(str)) | width << 8 | height << 16 | (long) kind << 24 | (long) id << 32;
        return allocate(this.defaultFlags, (byte) 3, x, y, packed, spriteLayer);
    }

    /**
     * Dialog step: byte 0 holds the choice (0 none, 1 to 3 picked with keys), and the offsets move
     * frame 140 to the picked option. Confirm opens the item bubble for choice 2, passes choices 1
     * and 3 with the hotspot id to onHotspotEvent, and only closes the dialog when nothing is
     * picked. Releasing the dialog also releases its text, background and pointer children.
     */
    private void updateItem(int slot) {
        int choice = (int) (this.data[slot] & 255);
        boolean wasUnset = choice == 0;
        if (this.lastKey != Integer.MIN_VALUE && !game.menuOpen) {
            switch (this.lastKey) {
                case -22:
                case 22:
                    queueRemoval(slot);
                    break;
                case -21:
                case -20:
                case 20:
                case 21:
                case Canvas.KEY_NUM5:
                    if (choice != 0) {
                        int target = (int) ((this.data[slot] >> 8) & 255);
                        // Byte 1 holds the hotspot slot; 255 means none and gives id -1.
                        int targetId = target == 255 ? -1 : (int) ((this.data[target] >> 32) & 65535);
                        if (choice == 2) {
                            spawnBubble(targetId);
                            GameMidlet.menuState = GameMidlet.useItemMode;
                            queueRemoval(slot);
                            break;
                        }
                        game.onHotspotEvent(choice, targetId);
                    }
                    queueRemoval(slot);
                    break;
                case -5:
                case Canvas.KEY_NUM6:
                    choice = 1;
                    setOffsets(slot, -10, -3);
                    break;
                case -2:
                case Canvas.KEY_NUM4:
                    choice = 2;
                    setOffsets(slot, 27, -3);
                    break;
                case -1:
                case 1:
                case Canvas.KEY_NUM2:
                    choice = 3;
                    setOffsets(slot, 8, 25);
                    break;
                default:
                    break;
            }
            this.canvas.inputConsumed = true;
        }
        // The dialog slot starts with frame -1, so it stays hidden until the first choice.
        if (wasUnset && choice != 0) {
            this.frame[slot] = 140;
        }
        // Keeps byte 1, the hotspot slot, replaces byte 0 with the choice and clears the higher
        // bytes.
        this.data[slot] = (this.data[slot] & 65280L) | (choice & 255);
    }

    /**
     * Opens the item bubble only when none is open and some counter is nonzero, showing the first
     * such item. The type-7 bubble on layer 5 owns an arrows slot on layer 6, its label and
     * background image 134 on layer 4, all released with it; data holds targetId, -1 for none. The
     * arrows slot's frame stays -1 here, so draw skips it until a frame is set.
     */
    private void spawnBubble(int targetId) {
        if (this.bubbleId == -1) {
            this.bubbleIcon = 0;
            boolean empty = true;
            for (int item = 0; item < GameMidlet.counters.length; item++) {
                if (GameMidlet.counters[item] != 0) {
                    this.bubbleIcon = (byte) item;
                    empty = false;
                    break;
                }
            }
            if (empty) {
                return;
            }
            int background = allocate(this.defaultFlags, (byte) 1, this.canvas.centerX, this.canvas.centerY, 0L, (byte) 4);
            this.frame[background] = 134;
            computeBounds(background, 9);
            int bubble = this.bubbleId = allocate(this.defaultFlags, (byte) 7, this.canvas.centerX, this.canvas.centerY, targetId, (byte) 5);
            this.frame[bubble] = 196608 | GameMidlet.imageIndex[this.bubbleIcon];
            computeBounds(bubble, 9);
            int arrows = allocate(this.defaultFlags, (byte) 1, this.canvas.centerX + 15, this.canvas.centerY - 15, 0L, (byte) 6);
            // Type 5 draws like type 1 but owns its text, so releaseSlot returns it to the pool.
            int label = allocate(this.defaultFlags, (byte) 5, this.canvas.centerX, (this.canvas.centerY - 12) - this.fontHeight, 0L, (byte) 5);
            this.frame[label] = 65536 | allocateText("");
            // Order matters: refreshBubble reads element 1 as the label slot.
            this.children[this.bubbleId] = new byte[]{(byte) arrows, (byte) label, (byte) background};
            refreshBubble(this.bubbleIcon);
        }
    }

    /**
     * Maps an item index to a text id near 1280, skipping one id after index 0 and more after 13,
     * 14 and 15. For example, index 1 gives 1282 - 1 = 1281. Index 15 moves on by one more when
     * GameMidlet.flags[19] is set.
     */
    public static int getItemTextId(int index) {
        // 1280 has its low 8 bits clear, so the | adds index << 1 for any index up to 127.
        int i = 1280 | (index << 1);
        if (index > 0) {
            i--;
        }
        if (index > 13) {
            i++;
        }
        if (index > 14) {
            i++;
        }
        if (index > 15) {
            i += 2;
        }
        // Index 15 gives 1310, minus 1, then plus 1 twice, so 1311, or 1312 with flags[19] set.
        return (index == 15 && GameMidlet.flags[19]) ? i + 1 : i;
    }

    /**
     * Rewrites the bubble label only when icon is the item the bubble shows; items 2, 3 and 11
     * also show their counter, so a name with a counter of 3 becomes the name followed by " (3)".
     */
    public final void refreshBubble(byte icon) {
        if (this.bubbleId != -1) {
            if (this.bubbleIcon == icon) {
                boolean showCount;
                switch (this.bubbleIcon) {
                    case 2:
                    case 3:
                    case 11:
                        showCount = true;
                        break;
                    default:
                        showCount = false;
                        break;
                }
                byte labelSlot = this.children[this.bubbleId][1];
                int textIndex = this.frame[labelSlot] & 65535;
                String name = game.getString(getItemTextId(this.bubbleIcon));
                // Compares references, not contents: a label with a count is a new string each
                // time, so it is rebuilt on every call and keeps the counter current.
                if (this.texts[textIndex] != name) {
                    if (showCount) {
                        this.texts[textIndex] = name + " (" + GameMidlet.counters[this.bubbleIcon] + ")";
                    } else {
                        this.texts[textIndex] = name;
                    }
                    computeBounds(labelSlot, 13);
                }
            }
        }
    }
}
