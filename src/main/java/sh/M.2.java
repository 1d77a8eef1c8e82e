package sh;
import javax.microedition.midlet.MIDlet;

/**
 * Game MIDlet. Its key handler maps each key code and event type to a command, a flag or counter
 * change, sprite changes or a screen transition.
 */
public class M extends MIDlet implements Runnable {
    static M instance;
    public static boolean fastMode = false;
    private int introSpriteId;
    private int bonusSpriteId;
    static int ghostSpriteId;
    /**
     * Holds the digits of the current code attempt. digitCount never goes past its length of 5.
     */
    private int[] keyBuffer = new int[5];
    private int digitCount = 0;
    /**
     * Sprite id of the last code-entry result marker, or -1 when none is shown.
     */
    private int lastKey = -1;
    static int maxLevel = 5;

    /**
     * Dispatches one key event. For most keys, eventType 3 and eventType 1 each select a different
     * action, and any other type is unhandled. Only keys 48, 49, 116 and 117 also react to
     * eventType 6. Keys 90-101 and 103-115 act on any event type. Every unhandled event falls back
     * to handleCommand(1) at the end.
     */
    public final void onKeyEvent(int eventType, int keyCode) {
        // Cleared by every branch that does not act on the event. It is checked once after the
        // switch to trigger the fallback.
        int handled = 1;
        // target applies while flags[30] is false and altTarget while it is true. A value of -1
        // means no transition.
        int target = -1;
        int altTarget = -1;
        switch (keyCode) {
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
                    // The counter index matches the second argument of command 5, here 10. Keys
                    // 50, 52, 53, 85 and 87 follow the same pairing, so keep the index and the
                    // argument in step.
                    counters[10] = 1;
                    executeCommand(5, 10, 0);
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
                    // One-shot action: the first use shifts this sprite 7 pixels left, sets its
                    // frame to 63 and queues removal of the getSlot(30) sprite. After that,
                    // flags[31] sends every later use to command 3348.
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
                    // Requires flags[9]. flags[10] then makes the action one-shot, and
                    // counters[12] records that it happened.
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
                    // flags[11] makes the frame swap and position shift happen only once. Without
                    // it, repeated use would keep moving the sprite left.
                    if (flags[11]) {
                        executeCommand(4, 3598, 0);
                        break;
                    }
                    // lastAction is set only on the first use, and before command 9 runs.
                    lastAction = 7;
                    executeCommand(9, 2, 0);
                    board.frame[SpriteManager.getSlot(37)] = 170;
                    // Moves the sprite left by the width of image 170 minus bits 8-15 of its data
                    // word. For example, a 40-pixel image with 24 in those bits moves it 16 pixels
                    // left. The mask is a long, so the result is cast back to int.
                    board.posX[SpriteManager.getSlot(37)] = (int) (board.posX[SpriteManager.getSlot(37)] -
                            (SpriteManager.images[170].getWidth() - (board.data[SpriteManager.getSlot(37)] >> 8 & 0xffL)));
                    flags[11] = true;
                    // The byte cast wraps: one more than 127 gives -128.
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
            // These four key codes share one handler.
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
                    // Adding 10 in a byte can wrap, so 120 + 10 = 130 is stored as -126.
                    counters[2] = (byte) (counters[2] + 10);
                    executeCommand(5, 2, 0);
                    board.queueRemoval(SpriteManager.getSlot(52));
                    // This pickup removes introSpriteId as well as its own sprite.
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
                    // repeating and also changes both responses of this key.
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
                // Key 72 sets flags[30] and key 77 clears it. That flag decides whether keys
                // 96-100 use target or altTarget.
                if (eventType == 3 || eventType == 1) {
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
                    // If flags[8] is set and flags[34] is not, key 77 is refused and flags[30]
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
                    // Needs all three of flags 27, 28 and 29. Keys 79 and 80 check only flag 29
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
                    // Once the code entry has set flags[27], this key shows command 6412 and no
                    // longer transitions.
                    if (flags[27]) {
                        executeCommand(4, 6412, 0);
                    } else {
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
                    lastAction = 7;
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
                    // The frame is set to -1 as well as queuing the removal. The other pickups
                    // only queue the removal.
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
                // Keys 90 and 91 differ only in the difficulty they store before the same
                // transition.
                difficultyLevel = 1;
                startTransition(2, (byte) 4);
                break;
            case 91:
                difficultyLevel = 0;
                startTransition(2, (byte) 4);
                break;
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
                    // stays 1, so the key does nothing and handleCommand(1) is not called.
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
                // flags[5] switches this key between transitions 3 and 19. The key ignores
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
                // currentLevel starts at -1 and is passed in unchanged. When the check fails,
                // command 7428 runs in place of the transition.
                if (isStageUnlocked(currentLevel)) {
                    startTransition(2, (byte) 4);
                    break;
                }
                executeCommand(4, 7428, 0);
                break;
            // Once flags[27] is set, these digit keys do nothing yet still count as handled.
            case 105, 106, 107, 108, 109, 110, 111, 112, 113, 114:
                // Five-digit code entry; the sequence 2-1-5-3-6 sets flag 27
                if (!flags[27]) {
                    // A finished five-digit attempt stays in the buffer until the next digit
                    // arrives. That digit then starts a new attempt from position 0.
                    if (digitCount == 5) {
                        digitCount = 0;
                    }
                    // lastKey holds the marker sprite from the previous finished attempt. It is
                    // removed as soon as a new digit is typed.
                    if (lastKey != -1) {
                        board.queueRemoval(lastKey);
                        lastKey = -1;
                    }
                    if (digitCount < 5) {
                        // Key codes 105-114 map to digits 0-9.
                        keyBuffer[digitCount] = keyCode - 105;
                        digitCount++;
                    }
                    if (digitCount == 5) {
                        if (keyBuffer[0] == 2 && keyBuffer[1] == 1 && keyBuffer[2] == 5 && keyBuffer[3] == 3 && keyBuffer[4] == 6 &&
                                digitCount == 5) {
                            // The success marker is drawn at x 78. Its sprite id goes into lastKey
                            // so it can be removed later. Setting flags[27] stops all further
                            // digit input.
                            lastKey = board.allocateAnimated(78, 61, new int[]{167, -1}, 2L, (byte) 2);
                            flags[27] = true;
                        } else {
                            // The failure marker is drawn at x 95. flags[27] stays false, so the
                            // next digit starts another attempt.
                            lastKey = board.allocateAnimated(95, 61, new int[]{168, -1}, 2L, (byte) 2);
                        }
                        // Reached only on the attempt that sets flags[27], because the outer check
                        // excludes it otherwise. It also requires flags[29] to be set already.
                        if (flags[29] && flags[27]) {
                            vibrate2(200);
                            executeCommand(10, 1, 0);
                        }
                    }
                }
                break;
            case 115:
                startTransition(16, (byte) 3);
                break;
            default:
                break;
        }
        // Only one of the two targets is ever used, and flags[30] picks which. A key that set only
        // target while flags[30] is true, or only altTarget while it is false, counts as
        // unhandled.
        if (target != -1 || altTarget != -1) {
            if (!flags[30] && target != -1) {
                startTransition(target, (byte) 3);
            } else if (flags[30] && altTarget != -1) {
                startTransition(altTarget, (byte) 3);
            } else {
                // Reached, for example, by keys 92-95 and 101 while flags[30] is set, because
                // those keys never assign altTarget.
                handled = 0;
            }
        }
        // Unhandled events go to the general handler.
        if (handled == 0) {
            handleCommand(1);
        }
    }
    int currentLevel = -1;
    private SpriteManager board;
    /**
     * Indices 0-15 are used. Values are bytes, so the counters wrap past 127.
     */
    static byte[] counters = new byte[16];
    /**
     * The key handler uses indices up to 34.
     */
    static boolean[] flags = new boolean[35];
    private int difficultyLevel = 0;
    static int lastAction = -1;
}
