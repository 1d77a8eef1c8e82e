package app.gfx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable
{
    public static long currentTime = 0L;
    public static boolean musicEnabled;
    static GameMidlet instance;
    private MenuCanvas game = new MenuCanvas(this);
    boolean needsRedraw2 = false;
    public static boolean fastMode = false;
    private static boolean ended = false;
    static int counter;
    private int[] keyBuffer = new int[5];
    private int digitCount = 0;
    boolean busy2 = false;
    public static Font font = null;
    static int maxLevel;
    static String language = "en";
    static int soundVolume = 5;
    String musicName;
    long frameCount = 0L;
    private int pauseTicks;
    static boolean active2 = false;
    private static int menuTicks = 0;
    // -1 means no background fill
    static int clearColor = -1;
    private int animOffset = 0;
    private int currentColumn = 0;
    int currentLevel = -1;
    byte state3 = 0;
    private short effectTicks = 0;
    private static int[] imageIds;
    private static InputStream is;
    private static int chapterId;
    private SpriteManager board;
    private Image canvasImg2;
    static Image splashImg;
    int cursorX;
    int mapHeight;
    boolean needsRedraw = false;
    private int cardX;
    int damage;
    static boolean[] flags = new boolean[35];
    static boolean saving = false;
    static boolean cutsceneActive;
    private static int cacheHits;
    private static int[][] levelData3;
    private static int level;
    private static int stage;
    private static int deadline;
    static boolean inputLocked;
    static boolean active;

    public final void render(Graphics g)
    {
        g.setClip(0, 0, MenuCanvas.sceneWidth, MenuCanvas.sceneHeight);
        if (active)
        {
            g.setClip(0, 0, MenuCanvas.sceneWidth, MenuCanvas.sceneHeight);
            g.setColor(levelData3[level][0]);
            g.fillRect(0, 0, MenuCanvas.sceneWidth, MenuCanvas.sceneHeight);
            int textColor1 = levelData3[level][stage];
            String[] wrapped = wrapText(getString(textColor1), 100);

            // Lines are 18 px tall and centred as a block, e.g. 3 lines on a 320 px screen start
            // at 160 - 27 = 133.
            int fy = (MenuCanvas.sceneHeight >> 1) - (wrapped.length * 18 >> 1);

            g.setColor(levelData3[level][1]);
            for (int i = 0; i < wrapped.length; i++)
            {
                // 17 equals Graphics.TOP | Graphics.HCENTER; 36 below is BOTTOM | LEFT and 40 is
                // BOTTOM | RIGHT, putting labels in the bottom corners.
                TextRenderer.drawText(g, wrapped[i], MenuCanvas.sceneWidth >> 1, fy, 17);
                fy += 18;
            }
            if (!needsRedraw)
            {
                g.setFont(GameMidlet.font);

                if (level == 1)
                {
                    TextRenderer.drawText(g, getString(524), 1, MenuCanvas.sceneHeight - 1, 36);
                }
                else
                {
                    TextRenderer.drawText(g, getString(522), 1, MenuCanvas.sceneHeight - 1, 36);
                    TextRenderer.drawText(g, getString(528), MenuCanvas.sceneWidth - 1, MenuCanvas.sceneHeight - 1, 40);
                }
            }
            if (!inputLocked)
            {
                int k = game.consumeKey();
                // Outside level 1, keys 22 and -22 skip the rest of the sequence; in level 1 they
                // are ignored here.
                if ((level == 1 || (k != -22 && k != 22)))
                {
                    // A page turns on keys 53, 20, -20, 21 or -21, or by itself after 60 frames.
                    if (frameCount >= deadline || k == -20 || k == 20 || k == 53 || k == -21 || k == 21)
                    {
                        game.inputConsumed = true;
                        deadline = (int) frameCount + 60;
                        stage++;
                        // Row layout: [0] fill colour, [1] text colour, then string ids from index
                        // stage onward; running past the row's end moves on.
                        if (stage >= levelData3[level].length)
                        {
                            advanceStage();
                        }
                    }
                }
                else
                {
                    game.inputConsumed = true;
                    advanceStage();
                }
            }
        }
        else if (cutsceneActive)
        {
            int cx = MenuCanvas.sceneWidth >> 1;
            int cy = MenuCanvas.sceneHeight >> 2;
            cy += 10;
            g.setColor(0);
            g.fillRect(0, 0, MenuCanvas.sceneWidth, MenuCanvas.sceneHeight);
            switch (cacheHits)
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
            paintMenu(g);

            // Keys drive the cutscene only when cardX is not 0 or 17 to 21.
            if (cardX != 0 && cardX != 17 && cardX != 18 && cardX != 19 && cardX != 20 && cardX != 21)
            {
                int key = game.consumeKey();
                switch (key)
                {
                    case 53:
                    case 20:
                    case -20:
                    case 21:
                    case -21:
                    {
                        game.keyPressed(-21);
                        processKey(false);
                        cacheHits++;
                        // Frames 0 to 7 are drawn above; leaving frame 7 ends the cutscene,
                        // otherwise command 15 runs with 788 + frame, e.g. 791 for frame 3.
                        if (cacheHits > 7)
                        {
                            cutsceneActive = false;
                            enterLevel(0);
                        }
                        else
                        {
                            executeCommand(15, 788 + cacheHits, 0);
                        }
                        break;
                    }
                    case 22:
                    case -22:
                    {
                        game.keyPressed(-22);
                        processKey(false);
                        cutsceneActive = false;
                        enterLevel(0);
                        break;
                    }
                    default:
                    {
                        processKey(false);

                        break;
                    }
                }
                // Integer.MIN_VALUE is the value for "no key"; any other key is marked consumed so
                // it is not seen twice.
                if (key != Integer.MIN_VALUE)
                {
                    game.inputConsumed = true;
                }
                needsRedraw = false;
                busy2 = false;
            }
        }
        else
        {
            int bx = 0;
            int vy = 0;
            if (cursorX > MenuCanvas.sceneWidth || mapHeight > MenuCanvas.sceneHeight)
            {

                int bx2 = (cursorX - MenuCanvas.sceneWidth) >> 1;
                int vy2 = (mapHeight - MenuCanvas.sceneHeight) >> 1;
                if (board != null && board.cursorId != -1)
                {
                    // Pulls the view 3/4 of the way from the map centre toward the cursor sprite;
                    // (x * 6) >> 2 is 1.5 times the halved distance.
                    int dx2 = ((cursorX >> 1) - board.xPos[board.cursorId]) >> 1;
                    int dy2 = ((mapHeight >> 1) - board.yPos[board.cursorId]) >> 1;
                    int dx = (dx2 * 6) >> 2;
                    int dy = (dy2 * 6) >> 2;
                    bx2 -= dx;
                    vy2 -= dy;
                }
                // cursorX and mapHeight serve as the full scene size here. Example: width 400 on a
                // 240 screen, sprite x 100 gives 80 - 75 = 5; clamping keeps the view inside the
                // map, and a map narrower than the screen yields 0.
                bx = Math.max(0, Math.min(bx2, cursorX - MenuCanvas.sceneWidth));

                vy = Math.max(0, Math.min(vy2, mapHeight - MenuCanvas.sceneHeight));
            }
            if (canvasImg2 != null)
            {
                g.setColor(0);
                g.fillRect(0, 0, MenuCanvas.sceneWidth, MenuCanvas.sceneHeight);
                g.drawImage(canvasImg2, -bx, -vy, Graphics.TOP | Graphics.LEFT);
            }
            if (currentLevel == 1 && digitCount > 0)
            {
                int oldColor = g.getColor();
                final int white = 0xffffff;
                final int yPos = 22;
                g.setColor(white);
                // Centres the digits: n glyphs 10 px apart plus one glyph width, e.g. 240 wide, 4
                // digits, 6 px glyph gives (240 - 30 - 6) >> 1 = 102.
                int start = (MenuCanvas.sceneWidth - 10 * (digitCount - 1) - font.charWidth(String.valueOf(digitCount - 1).charAt(0))) >> 1;
                for (int i = 0; i < digitCount; i++)
                {
                    TextRenderer.drawText(g, String.valueOf(keyBuffer[i]), start + 10 * i, yPos, 20);
                }
                g.setColor(oldColor);
            }
            if (board != null)
            {

                board.draw(g, bx, vy);
                if (board.cursorId != -1 && (board.frame[board.cursorId] == 139 || board.frame[board.cursorId] == 148))
                {
                    renderHealthBar(g);
                }
            }
        }

        if (needsRedraw)
        {
            if (currentLevel == 2)
            {
                g.setColor(0);
            }
            else
            {
                g.setColor(0xFFFFFF);
            }
            g.setClip(0, 0, MenuCanvas.sceneWidth, MenuCanvas.sceneHeight);
            g.setFont(font);

            switch (cardX)
            {
                case 0:
                case 2:
                case 14:
                case 17:
                case 18:
                case 19:
                case 20:
                // Case 21 shows only the right label.
                case 21:
                    if (cardX != 21)
                    {
                        TextRenderer.drawText(g, getString(527), 1, MenuCanvas.sceneHeight - 1, 36);
                    }
                    TextRenderer.drawText(g, getString(512), MenuCanvas.sceneWidth - 1, MenuCanvas.sceneHeight - 1, 40);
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
                    TextRenderer.drawText(g, getString(524), 1, MenuCanvas.sceneHeight - 1, 36);
                    break;
                case 10:
                    if (!ended)
                    {
                        TextRenderer.drawText(g, getString(524), 1, MenuCanvas.sceneHeight - 1, 36);
                        TextRenderer.drawText(g, getString(528), MenuCanvas.sceneWidth - 1, MenuCanvas.sceneHeight - 1, 40);
                    }
                    else
                    {
                        TextRenderer.drawText(g, getString(524), 1, MenuCanvas.sceneHeight - 1, 36);
                    }
                    break;
            }
            paintMenu(g);
        }
        else if (!active && state3 == 0 && MenuCanvas.screenState != 3)
        {
            if (currentLevel == 2)
            {
                g.setColor(0);
            }
            else
            {
                g.setColor(0xFFFFFF);
            }
            g.setClip(0, 0, MenuCanvas.sceneWidth, MenuCanvas.sceneHeight);
            g.setFont(font);

            if (cutsceneActive)
            {
                TextRenderer.drawText(g, getString(522), 1, MenuCanvas.sceneHeight - 1, 36);
                TextRenderer.drawText(g, getString(528), MenuCanvas.sceneWidth - 1, MenuCanvas.sceneHeight - 1, 40);
            }
            else
            {
                if (!board.dialogOpen && board.bubbleId == -1)
                {
                    if (currentLevel == 2)
                    {
                        // pauseTicks is reused here as the string id of the right label.
                        pauseTicks = 512;
                    }
                    else
                    {
                        pauseTicks = 525;
                    }

                    if ((currentLevel == 1))
                    {
                        TextRenderer.drawText(g, getString(512), 1, MenuCanvas.sceneHeight - 1, 36);
                    }

                    if ((currentLevel == 2))
                    {
                        if (board.frame[board.cursorId] == 159)
                        {
                            TextRenderer.drawText(g, getString(527), 1, MenuCanvas.sceneHeight - 1, 36);
                        }
                    }

                    TextRenderer.drawText(g, getString(pauseTicks), MenuCanvas.sceneWidth - 1, MenuCanvas.sceneHeight - 1, 40);
                }
                else
                {
                    TextRenderer.drawText(g, getString(527), 1, MenuCanvas.sceneHeight - 1, 36);
                    TextRenderer.drawText(g, getString(512), MenuCanvas.sceneWidth - 1, MenuCanvas.sceneHeight - 1, 40);
                }
            }
        }
        if (saving)
        {
            int textColor = 0xEBE2B3;
            MenuCanvas.drawHighlightedText(g, getString(7441), MenuCanvas.sceneWidth >> 1, MenuCanvas.sceneHeight >> 1, 0, -1, textColor, 33);
        }
    }

    public final void setActive(boolean active)
    {
        active2 = active;

        if (active2)
        {
            // Restarts the progress marker at the left edge.
            menuTicks = 0;
        }
        else
        {
            needsRedraw2 = false;
            // Stops the background fill in renderProgressBar, and drops any key still pending from
            // the loading screen.
            clearColor = -1;
            game.inputConsumed = true;
        }
    }

    public final void renderProgressBar(Graphics g)
    {
        if (clearColor != -1)
        {
            g.setClip(0, 0, MenuCanvas.sceneWidth, MenuCanvas.sceneHeight);
            g.setColor(clearColor);
            g.fillRect(0, 0, MenuCanvas.sceneWidth, MenuCanvas.sceneHeight);
        }
        int barY = MenuCanvas.sceneHeight - 6;

        g.setClip(0, barY, MenuCanvas.sceneWidth, 6);
        g.setColor(0);
        g.fillRect(0, barY, MenuCanvas.sceneWidth, 6);
        g.setColor(0xCDCDCD);
        g.fillRect(0, barY + 1, MenuCanvas.sceneWidth, 4);

        g.setColor(0);
        g.fillRect(menuTicks, barY, 20, 6);
        g.setColor(0xFFFFFF);
        g.fillRect(menuTicks + 1, barY + 1, 18, 4);

        if (menuTicks < MenuCanvas.sceneWidth)
        {
            menuTicks += 3;
        }
        else
        {
            // After passing the right edge the 20 px marker restarts at -20 so it slides in from
            // the left, moving 3 px per call.
            menuTicks = -20;
        }
        // Leaves the full-screen clip in place for whoever draws next.
        g.setClip(0, 0, MenuCanvas.sceneWidth, MenuCanvas.sceneHeight);
    }

    private void renderHealthBar(Graphics g)
    {
        g.setClip(0, 0, MenuCanvas.sceneWidth, MenuCanvas.sceneHeight);
        g.drawImage(SpriteManager.images[156], 2, 5, 0);
        // 13 x 9 window; animOffset scrolls image 116 through it.
        g.setClip(22, 5, 13, 9);
        g.drawImage(SpriteManager.images[116], 22, 5 - animOffset, 0);

        int x = 146;
        int y = 2;
        int h = 14;
        int lifeDelta = 5 - damage;

        g.setClip(0, 0, MenuCanvas.sceneWidth, MenuCanvas.sceneHeight);
        g.setColor(0xFF0000);
        for (int i = 0; i < 5; i++)
        {

            // Fills the last damage bars of five: damage 2 lights bars 3 and 4, damage 0 or less
            // none, 5 or more all.
            if (i >= lifeDelta)
            {
                g.fillRect(x, y, 4, h);
            }

            // Bars step 6 px right and shrink by 2 px from the top down, giving heights 14, 12,
            // 10, 8, 6 with a common bottom edge.
            x += 6;
            h -= 2;
            y += 2;
        }
    }

    public final void renderTransition(Graphics g)
    {
        g.setClip(0, 0, MenuCanvas.sceneWidth, MenuCanvas.sceneHeight);
        if (canvasImg2 == null)
        {
            return;
        }
        switch (state3)
        {
            case 1:
                g.setColor(0x000000);
                // Blackens the screen down to effectTicks, plus 8 stray bars within 20 px below
                // that edge.
                g.fillRect(0, 0, MenuCanvas.sceneWidth, effectTicks);
                for (int i = 0; i < 8; i++)
                {
                    int ry = effectTicks + scaledRandom(20);
                    g.fillRect(0, ry, MenuCanvas.sceneWidth, ry + 1);
                }
                break;
            case 2:
                // Type 2 blacks out everything below effectTicks and shows the scene above it,
                // then lets 8 random 1 px lines below the edge show the image.
                g.setClip(0, effectTicks, MenuCanvas.sceneWidth, MenuCanvas.sceneHeight - effectTicks);
                g.setColor(0);
                g.fillRect(0, 0, MenuCanvas.sceneWidth, MenuCanvas.sceneHeight);
                g.setClip(0, 0, MenuCanvas.sceneWidth, effectTicks);
                g.drawImage(canvasImg2, MenuCanvas.sceneWidth >> 1, mapHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                if (board != null)
                {
                    int vy3 = 0;
                    int vy4 = 0;
                    {
                        int dx = (cursorX - MenuCanvas.sceneWidth) >> 1;
                        int dy = (mapHeight - MenuCanvas.sceneHeight) >> 1;
                        // Same clamped centring as render but without the pull toward the cursor
                        // sprite.
                        int bx3 = Math.max(0, Math.min(dx, cursorX - MenuCanvas.sceneWidth));
                        int by = Math.max(0, Math.min(dy, mapHeight - MenuCanvas.sceneHeight));
                        vy3 = bx3;
                        vy4 = by;
                    }
                    // Paint sprites
                    board.draw(g, vy3, vy4);

                }
                for (int i = 0; i < 8; i++)
                {
                    g.setClip(0, effectTicks + scaledRandom(20), MenuCanvas.sceneWidth, 1);
                    g.setColor(0);
                    g.fillRect(0, 0, MenuCanvas.sceneWidth, MenuCanvas.sceneHeight);
                    g.drawImage(canvasImg2, MenuCanvas.sceneWidth >> 1, mapHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
        }
    }

    private void startTransition(int id, byte type)
    {
        effectTicks = 0;
        currentColumn = id;
        state3 = type;
        switch (type)
        {
            case 2:
                // serviceRepaints blocks until the pending paint is done, so the screen is redrawn
                // before and after each slow step.
                game.repaint();
                game.serviceRepaints();
                // loadLevel runs before addScreenSprites.
                loadLevel(currentColumn);
                game.repaint();
                game.serviceRepaints();
                addScreenSprites();
                game.repaint();
                game.serviceRepaints();
                clearColor = -1;
                break;
        }
    }

    private static void openResource(String path)
    {
        is = instance.getClass().getResourceAsStream(path);
    }

    private static void closeResource()
    {
        try
        {
            // A failing close is ignored; is is cleared either way so the next openResource starts
            // afresh.
            is.close();
        }
        catch (Exception e)
        {
        }
        is = null;
        System.gc();
    }

    private static void unloadImage(int id)
    {
        SpriteManager.images[id] = null;
        // -1 marks the slot as not pending, so it is not loaded again until requestImageLoad sets
        // it to 0.
        imageIds[id] = -1;
    }

    public static void requestImageLoad(int id)
    {
        // 0 queues the slot for loadNextImage; the image itself is read later.
        imageIds[id] = 0;
    }

    public static void loadAllImages()
    {
        try
        {
            // Each call handles one image, so this drains the queue; an exception here ends the
            // loop and leaves later slots at 0.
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
        // imageIds holds 0 for "pending" and -1 for "nothing to do"; the first pending slot wins,
        // so one call handles at most one image.
        for (int i = 0; i < imageIds.length; i++)
        {
            if (imageIds[i] != 0)
            {
                continue;
            }
            // Ids 61, 3, 10 and 0 (and 5 in chapter 20) are decoded again even when already
            // cached, since their look depends on chapterId; any other id is skipped once loaded
            // but still cleared from the queue.
            if (SpriteManager.images[i] == null || (i == 61 || i == 3 || i == 10 || i == 0 || (i == 5 && chapterId == 20)))
            {
                try
                {
                    System.gc();
                    openResource(new StringBuffer().append("/").append(String.valueOf(i)).append(".png").toString());

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int b;
                    for (;;)
                    {
                        b = is.read();
                        if (b == -1)
                        {
                            break;
                        }
                        bos.write(b);
                    }
                    closeResource();
                    byte buffer[] = bos.toByteArray();
                    System.gc();
                    int length = buffer.length;
                    int id = i;
                    int size = length;
                    byte[] copy = buffer;
                    GameMidlet midlet = this;
                    try
                    {
                        // Ids 61, 3, 10 and 0 take the named PngLoader path below, except in
                        // chapter 0 and for id 61 in chapter 13, which decode them like any other
                        // image.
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
                                    SpriteManager.images[id] = PngLoader.loadImage(new DataInputStream(new ByteArrayInputStream(copy)), path, 1);
                                }
                                else
                                {
                                    SpriteManager.images[id] = Image.createImage(copy, 0, size);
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
                                    SpriteManager.images[id] = PngLoader.loadImage(new DataInputStream(new ByteArrayInputStream(copy)), path, 1);
                                }
                                else
                                {
                                    SpriteManager.images[id] = Image.createImage(copy, 0, size);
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
                                    // Id 5 in chapter 20 fills slot 171 with the ceiling variant;
                                    // path stays null, so slot 5 itself gets the plain image below
                                    // only if it is still empty.
                                    case 5:
                                        SpriteManager.images[171] = PngLoader.loadImage(new DataInputStream(new ByteArrayInputStream(copy)), "e_s_room_ceiling",
                                            1);
                                        break;
                                }
                                if (path != null)
                                {
                                    SpriteManager.images[id] = PngLoader.loadImage(new DataInputStream(new ByteArrayInputStream(copy)), path, 1);
                                }
                                if (path == null && SpriteManager.images[id] == null)
                                {
                                    SpriteManager.images[id] = Image.createImage(copy, 0, size);
                                }
                            }
                            else
                            {
                                SpriteManager.images[id] = Image.createImage(copy, 0, size);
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
                            int type = 0;
                            switch (chapterId)
                            {

                                case 1:
                                    type = 1;
                                    break;
                                case 2:
                                    type = 3;
                                    break;
                                // No break when br is set: id 61 in chapter 17 falls through to
                                // case 3 and gets type 2; the other three ids get type 5.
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
                            SpriteManager.images[id] = PngLoader.loadImage(new DataInputStream(new ByteArrayInputStream(copy)), name, type);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    System.gc();
                    imageIds[id] = -1;
                    // Repaints after each image only while the loading screen is active, so the
                    // progress bar keeps moving during a long load.
                    if (active2)
                    {
                        midlet.game.repaint();
                        midlet.game.serviceRepaints();
                    }
                    System.gc();
                }
                catch (Exception e)
                {
                }
                // Runs even when reading or decoding threw, so a failing entry is not picked again
                // and loadAllImages still reaches -1 instead of looping on it.
                imageIds[i] = -1;
                return 0;
            }
        }
        return -1;
    }
}
