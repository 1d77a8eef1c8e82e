package app.gfx;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {
    private MenuCanvas canvas = new MenuCanvas(this);
    boolean paused = false;
    boolean initialized = false;
    private static boolean m_fatalError = false;
    static int m_menuY0;
    static int m_menuOffset;
    boolean menuClosed = false;
    boolean running = false;
    public static Font g_font = null;
    static int g_fontHeight;
    static String m_language = "";
    private static int m_menuX0 = 2;
    static int blinkPeriod = 5;
    String appName;
    String appVersion;
    String appVendor;
    long lastFrameTime = 0;
    static int m_maskedColor = -1;
    int currentRoom = -1;
    byte gameState = 0;
    private SpriteManager spriteManager;
    static Image arrowUp;
    static Image arrowDown;
    static Image selectorImage;
    private static String extraSeparatorChars = new StringBuffer().append("").append(String.valueOf(new char[]{})).toString();
    private static String hyphenBreakChars = new StringBuffer().append("").append(String.valueOf(new char[]{})).toString();
    private static String activeBreakChars;
    private Vector items;
    private int scrollY;
    private int targetScrollY;
    private int selectedIndex;
    private int contentHeight;
    private int selectedAction;
    private byte blinkCounter;
    private boolean blinkVisible;
    boolean menuVisible = false;
    private boolean hasActions;
    private String[] titleLines;
    private int panelHeight;
    private int titleHeight;
    private int maxPanelHeight;
    private boolean scrollable = false;
    private Vector pages;
    private int menuType;
    private int menuParam;
    private int menuFlags;
    private int advanceCount;
    private Vector menuHistory = new Vector();
    private int dialogueId = -1;
    private static int[][] dialoguePages;
    private static int[][] infoPages;
    static byte[] iconIndex;
    static byte[] actionMasks;
    private static int[] textListTable;
    static byte[] counters = new byte[16];
    private int selectedItem;
    static boolean[] storyFlags = new boolean[35];
    static boolean inCutscene;
    static boolean pauseRequested;
    static boolean inDialogue;
    static boolean vibrationOn = true;
    static boolean soundOn = true;

    public static String[] splitText(String str, int i, Font g_font) {
        String originalStr;
        do {
            originalStr = str;
            String cutter = "^";
            String where = str;
            int index;
            if ((index = str.indexOf(cutter)) > -1) {
                String firstPart = where.substring(0, index);
                String nextElement = "\n";
                where = new StringBuffer().append(firstPart).append(nextElement).append(where.substring(index + cutter.length())).toString();
            }
            str = where;
        } while (str != originalStr);
        if (g_font.stringWidth(str) <= i && str.indexOf('\n') == -1) {
            String strcpy = str.replace('+', ' ');
            String something = strcpy;
            return new String[]{something};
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
            if (g_font.stringWidth(new StringBuffer().append(line).append(text).toString()) <= i) {
                line = new StringBuffer().append(line).append(text).toString();
                str = str.substring(text.length());
            } else {
                if (line.length() == 0) {
                    // A single word is wider than the line: break it by language rules
                    if (m_language.equals("")) {
                        activeBreakChars = separatorChars;
                        line = wrapAtSeparator(text, i, g_font);
                    } else if (m_language.equals("")) {
                        activeBreakChars = altSeparatorChars;
                        line = wrapAtSeparator(text, i, g_font);
                    } else if (m_language.equals("")) {
                        activeBreakChars = extraSeparatorChars;
                        line = wrapAtSeparator(text, i, g_font);
                    } else if (m_language.equals("")) {
                        activeBreakChars = hyphenBreakChars;
                        int maxWidth = i;
                        Font font = g_font;
                        String word = text;
                        int lastIndex = text.length() - 1;
                        String candidate;
                        String best = "";
                        for (int index = 0; index < lastIndex; index++) {
                            if (activeBreakChars.indexOf(word.charAt(index)) == -1) {
                                if (activeBreakChars.indexOf(word.charAt(index + 1)) == -1) {
                                    if (word.charAt(index + 1) == 'l' || word.charAt(index + 1) == 'L' || word.charAt(index + 1) == 'r' || word.charAt(index + 1) == 'R') {
                                        String firstPart2 = word.substring(0, index);
                                        String nextElement2 = "-";
                                        candidate = new StringBuffer().append(firstPart2).append(nextElement2).toString();
                                    } else {
                                        String firstPart2 = word.substring(0, index + 1);
                                        String nextElement2 = "-";
                                        candidate = new StringBuffer().append(firstPart2).append(nextElement2).toString();
                                    }
                                    if (font.stringWidth(candidate) > maxWidth) {
                                        break;
                                    }
                                    best = candidate;
                                    index += 2;
                                    while (index < lastIndex && activeBreakChars.indexOf(word.charAt(index)) == -1) {
                                        index++;
                                    }
                                } else {
                                    index++;
                                }
                            }
                        }
                        line = "".equals(best) ? word : best;
                    } else if (m_language.equals("")) {
                        activeBreakChars = syllableBreakChars;
                        line = wrapSyllables(text, i, g_font);
                    } else {
                        activeBreakChars = "";
                        line = wrapAtSeparator(text, i, g_font);
                    }
                    str = str.substring(line.length() - 1);
                }
                isBlankLine = true;
            }
            if (!(isBlankLine || str.length() == 0)) continue;
            String nextElement3 = line.replace('\n', ' ').trim();
            lines.addElement(nextElement3);
            line = "";
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private void loadMessage(int y) {
        setMessage(getString(y));
    }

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
            this.titleLines = wrapText(content, MenuCanvas.m_width);
        } else {
            this.titleLines = null;
        }
    }

    private void addOption(int y, int y1) {
        int[] newOption = new int[]{y, y1};
        if (this.pages == null) {
            this.pages = new Vector();
        }
        this.pages.addElement(newOption);
    }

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
        if ((index = (text = getString(localizationID)).indexOf("<VALUE>")) != -1) {
            text = new StringBuffer().append(text.substring(0, index)).append(String.valueOf(counters[11])).append(text.substring(index + "<VALUE>".length(), text.length())).toString();
        }
        addEntry(-1, text);
    }

    private void addLocalizedLine(int action, int localizationID) {
        addEntry(action, getString(localizationID));
    }

    private void addEntry(int action, Object entry) {
        int[] info = null;
        int lines = 1;
        this.hasActions |= action != -1;
        if (this.items.size() == 0) {
            this.selectedAction = action;
        }
        if (entry instanceof String) {
            info = new int[]{0, action, g_fontHeight + 1};
            String text = (String) entry;
            String[] textLines = wrapText(text, MenuCanvas.m_width - 4 * 2);
            lines = textLines.length;
            int i = 0;
            while (i < textLines.length) {
                this.items.addElement(new Object[]{info, textLines[i]});
                i++;
            }
        } else if (entry instanceof Image || entry.getClass().getName().indexOf("Image") > -1) {
            Image g_image = (Image) entry;
            info = new int[]{1, action, g_image.getHeight() + 2 + 1, g_image.getWidth()};
            this.items.addElement(new Object[]{info, g_image});
        }
        if (info != null) {
            this.contentHeight += info[2] * lines;
            this.panelHeight += info[2] * lines;
            this.panelHeight = Math.min(this.panelHeight, this.maxPanelHeight);
        }
    }
    private void processKey(boolean skipfetch) {
        int i = this.canvas.consumeKey();

        // Menu navigation, unless only the layout is to be refreshed
        if (!skipfetch) {
            switch (i) {
                case -1:  // up
                case 1:
                case 50:
                    if (this.selectedIndex > 0) {
                        this.selectedIndex--;
                    } else if (this.selectedAction != -1 && this.items.size() > 2) {
                        this.selectedIndex = this.items.size() - 1;
                    }
                    break;

                case -6:  // down
                case 6:
                case 56:
                    if (this.selectedIndex < this.items.size() - 1) {
                        this.selectedIndex++;
                    } else if (this.selectedAction != -1 && this.items.size() > 2) {
                        this.selectedIndex = 0;
                    }
                    break;

                case -22: // back
                case 22:
                    if (this.menuType != 1 && this.menuType != 3 && this.menuType != 4 && this.menuType != 5 &&
                        this.menuType != 8 && this.menuType != 9 && this.menuType != 13 && this.menuType != 15 &&
                        this.menuType != 16 && this.menuType != 11) {
                        if (this.menuType == 10) {
                            if (m_fatalError) break;
                            this.menuHistory.removeAllElements();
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
                        if (this.menuType != 2) {
                            performAction(4);
                        } else if (this.menuHistory.size() == 0) {
                            this.menuVisible = false;
                            this.menuType = -1;
                            this.menuClosed = true;
                            this.pages = null;
                            pauseRequested = false;
                        }
                    }
                    this.canvas.inputConsumed = true;
                    return;

                case -21: // confirm
                case -20:
                case 20:
                case 21:
                case 53:
                    // Check if we can fire action or allow info-only
                    if (this.menuType == 21) return;
                    if (m_fatalError) m_fatalError = false;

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

                        this.canvas.inputConsumed = true;
                        int selectedAction = this.selectedAction;
                        performAction(this.selectedAction);

                        if (selectedAction == 11 || selectedAction == 14 || selectedAction == 15 ||
                            selectedAction == 17 || selectedAction == 18) {
                            performAction(4);
                            if (this.menuHistory.size() == 0) {
                                this.menuVisible = false;
                                this.menuType = -1;
                                this.menuClosed = true;
                                this.pages = null;
                                pauseRequested = false;
                            }
                        }

                        if (selectedAction == -1) {
                            this.menuHistory.removeAllElements();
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
            this.canvas.inputConsumed = true;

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

            if (this.selectedAction != -1 && this.selectedIndex > 0) {
                this.targetScrollY -= itemHeight;
                if (this.selectedIndex >= this.items.size() - 1) {
                    this.targetScrollY -= itemHeight;
                }
            }
        }

        // Blink the scroll arrows
        if (this.scrollable) {
            this.scrollY = this.targetScrollY;
            this.blinkCounter++;
            if (this.blinkCounter > blinkPeriod) {
                this.blinkCounter = 0;
                this.blinkVisible = !this.blinkVisible;
            }
        }
    }

    private void checkAutoAdvance() {
        if (this.dialogueId == 1) {
            this.dialogueId = -1;
        } else if (this.currentRoom == 19 && storyFlags[5]) {
            startTransition(3, (byte) 3);
        } else if (this.dialogueId == 0) {
            this.dialogueId = -1;
            SpriteManager.miniGameState = 0;

            // Place the target at one of the preset offsets
            int[] offsets = SpriteManager.miniGameOffsets;
            SpriteManager.miniGameBaseX = 79;
            SpriteManager.miniGameBaseY = 71;
            SpriteManager.miniGameVariant = scaledRandom(3);
            SpriteManager.miniGameX = SpriteManager.miniGameBaseX + offsets[SpriteManager.miniGameVariant * 2] - 10;
            SpriteManager.miniGameY = SpriteManager.miniGameBaseY + offsets[SpriteManager.miniGameVariant * 2 + 1] - 10;
            SpriteManager.miniGameStep = 0;

            this.spriteManager.addStyledText(getString(7435), 49, 3,
                    SpriteManager.miniGameX + 5, SpriteManager.miniGameY + 5, 10, 10, (byte) 1);
            SpriteManager.miniGameSlot = SpriteManager.getSlot(49);
            SpriteManager.hitCount = SpriteManager.missCount = 0;

            SpriteManager.lastTickTime = System.currentTimeMillis();
            SpriteManager.gameStartTime = System.currentTimeMillis();
            SpriteManager.roundStartTime = System.currentTimeMillis();
        } else if (this.currentRoom == 16 && storyFlags[27] && storyFlags[28] && storyFlags[29]) {
            startTransition(17, (byte) 3);
        }
    }

    private void paintMenu(Graphics g) {
        g.setFont(g_font);
        int footerHeight = g_fontHeight + 2;
        int bottomY = MenuCanvas.m_height - this.panelHeight - 2 - footerHeight;

        // Draw full menu area background
        g.setClip(0, 0, MenuCanvas.m_width, MenuCanvas.m_height);
        g.setColor(0x00000000); // black border top
        g.drawLine(0, bottomY, MenuCanvas.m_width, bottomY);
        bottomY += 1;

        g.setColor(0x00EBE2B3); // background fill
        g.fillRect(0, bottomY, MenuCanvas.m_width, this.panelHeight);
        bottomY += 1;

        g.setColor(0x00000000); // title text

        if (this.titleLines != null) {
            if (this.titleLines[0].equals(getString(7446))) {
                g.setColor(0x001C0E70);
            } else if (this.titleLines[0].equals(getString(7430))) {
                g.setColor(0x00A20B8A);
            }
            for (int row = 0; row < this.titleLines.length; row++) {
                TextRenderer.drawText(g, this.titleLines[row], m_menuX0, bottomY, 0);
                bottomY += g_fontHeight;
            }
            g.setColor(0x00000000);
            g.drawLine(0, bottomY, MenuCanvas.m_width, bottomY);
            bottomY += 1;
            bottomY += 2;
        }

        // Begin scroll area
        g.setClip(0, bottomY, MenuCanvas.m_width, MenuCanvas.m_height - bottomY - footerHeight + 1);

        if (this.scrollable && this.blinkVisible) {
            if (this.selectedIndex > 0 && arrowUp != null) {
                g.drawImage(arrowUp, MenuCanvas.m_width - arrowUp.getWidth() - 1, bottomY, 0);
            }
            int itemHeight = ((int[]) ((Object[]) this.items.elementAt(0))[0])[2];
            int visibleItems = (this.panelHeight - this.titleHeight) / itemHeight;
            if (this.paused) {
                if (this.selectedIndex + visibleItems <= this.items.size() + 1 && arrowDown != null) {
                    g.drawImage(arrowDown, MenuCanvas.m_width - arrowDown.getWidth() - 1,
                            MenuCanvas.m_height - footerHeight - arrowDown.getHeight() - 1, 0);
                }
            } else {
                if (this.selectedIndex + visibleItems < this.items.size() && arrowDown != null) {
                    g.drawImage(arrowDown, MenuCanvas.m_width - arrowDown.getWidth() - 1,
                            MenuCanvas.m_height - footerHeight - arrowDown.getHeight() - 1, 0);
                }
            }
        }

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

        int drawY = bottomY + scrollOffset;

        // Draw items until hitting bottom margin
        while (drawY + info[2] < MenuCanvas.m_height - footerHeight + 1) {
            boolean isCurrent = this.selectedAction != -1 && info[1] == this.selectedAction;
            int itemHeight = info[2];

            if (isCurrent) {
                g.setColor(0x00777777); // highlight background
                g.fillRect(0, drawY - 2, MenuCanvas.m_width, itemHeight);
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
                TextRenderer.drawText(g, txt, m_menuX0, drawY, 0);
            } else if (info[0] == 1) {
                g.drawImage((Image) item[1], m_menuX0, drawY, 0);
            }

            drawY += itemHeight;
            if (!en.hasMoreElements()) break;
            item = (Object[]) en.nextElement();
            info = (int[]) item[0];
        }

        // Final bottom border
        g.setColor(0x00000000);
        g.drawLine(0, MenuCanvas.m_height - footerHeight - 1, MenuCanvas.m_width,
                MenuCanvas.m_height - footerHeight - 1);
    }

    private void pushMenu(int y) {
        this.menuHistory.addElement(new Long(0x15000000 | (0xFFFF & y) << 16));
        this.maxPanelHeight = MenuCanvas.m_height - g_fontHeight - 2 * 2;

        // Add menu entry
        addOption(-1, y);

        if (this.pages != null) {
            layoutItems();
        }
        finishLayout(21);
        this.menuParam = y;
    }

    final void handleCommand(int commandId) {
        if (commandId == 0) {
            // Opening the pause menu freezes the running timers
            this.paused = true;
            stopMusic();
            SpriteManager.gameStartTime = System.currentTimeMillis() - SpriteManager.gameStartTime;
            SpriteManager.roundStartTime = System.currentTimeMillis() - SpriteManager.roundStartTime;
        }
        executeCommand(commandId, 0, 0);
    }

    final void runCommand(int action, int param) {
        executeCommand(action, param, 0);
    }

    private void executeCommand(int commandType, int param, int flags) {
        this.advanceCount = 0;

        // Store top-level menus in the history
        if (commandType == 0 || commandType == 20 || commandType == 14 ||
                commandType == 17 || commandType == 18 || commandType == 19) {
            this.menuHistory.addElement(new Long((0xFFFF & commandType) << 24 | (0xFFFF & param) << 16));
        }

        this.maxPanelHeight = g_fontHeight * 3 + 4;

        switch (commandType) {
            case 0: // pause menu
                this.menuClosed = false;
                loadMessage(2818);
                addLocalizedLine(4, 2816);
                if (!inDialogue && !inCutscene &&
                        this.currentRoom != 17 && this.currentRoom != 2 &&
                        spriteManager.frame[spriteManager.cursorId] != 139 && spriteManager.frame[spriteManager.cursorId] != 148 &&
                        (this.currentRoom != 9 || storyFlags[25]) &&
                        (this.currentRoom != 15 || SpriteManager.miniGameSlot == -1 || storyFlags[34]) &&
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
                if ((spriteManager.bubbleIcon == 1 || spriteManager.bubbleIcon == 2) && !canUseItem(this.currentRoom)) {
                    addLocalizedLine(4, 1538);
                    addLocalizedLine(8, 1539);
                } else {
                    for (int bit = 0; bit < 8; bit++) {
                        int flag = 1 << bit;
                        int mask = actionMasks[spriteManager.bubbleIcon];
                        if ((mask & flag) > 0) {
                            addLocalizedLine(flag, 1536 | bit);
                        }
                    }
                }
                this.hasActions = false;
                break;

            case 3: {
                int iconId = SpriteManager.getIconFor(param);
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

            case 5: { // item picture and description
                this.selectedItem = (byte) param;
                int textId = SpriteManager.getIconFor(param);
                param = iconIndex[param];
                this.maxPanelHeight = (g_fontHeight << 1) + SpriteManager.icons[param].getHeight();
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
                int actionId = textListTable[param << 1];
                executeCommand(4, actionId, 0);
                this.selectedItem = textListTable[(param << 1) + 1];
                break;
            }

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

        if (this.pages != null && commandType != 0) {
            layoutItems();
        }
        finishLayout(commandType);
        this.menuParam = param;
        this.menuFlags = flags;
    }

    private void finishLayout(int newStructId) {
        if (this.titleLines != null) {
            this.titleHeight = (this.titleLines.length * g_fontHeight + 3);
            this.panelHeight += this.titleHeight;
        }
        this.scrollable = this.panelHeight - this.titleHeight < this.contentHeight;
        this.menuType = newStructId;
        this.menuVisible = true;
        processKey(true);
    }
}
