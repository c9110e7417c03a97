/*
 * Builds and paints the game's menu screens on a Canvas, keeping all state in static fields that
 * every method shares. changeMode switches to a numbered mode and makes that mode's row of
 * pageLayout the live item list. It first records the previous mode and cursor in the history
 * arrays, then applies mode-specific visibility bits, recomputes how many rows fit on screen and
 * counts the visible items. drawMenu must run after changeMode because it reads itemFlags,
 * turnDelay, visibleRows and firstSelectable. It paints the title panel, a scrolling window of
 * items that keeps the cursor in view, footer labels, stats and scroll arrows. Most sizes scale
 * with screenHeight against a 320-pixel reference, as in (screenHeight * 6) / 320.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field and method is static, so any instance or caller reads and writes the same shared
 * values.
 */
public final class GameApp extends Canvas implements Runnable
{
    public static byte[] rawData;
    public static int offsetX;
    public static int offsetY;
    public static Random random;
    
    /**
     * Cleared together with elapsedTicks by resetTimers.
     */
    public static long keyState;
    
    public static Unit player;
    
    public static Unit[] entities;
    public static SpriteShape[] spriteSheets;

    public static final int[] colorPalette;

    public static Camera camera;
    private static long lastFrameTime;

    public static boolean redrawNeeded;
    public static GameApp instance;

    public static long elapsedTicks;

    /**
     * countSelectable sets this to the number of items on the current page without bit 16;
     * drawMenu scrolls only when it exceeds visibleRows.
     */
    public static int turnDelay;
    public static int flags;
    public static int level;

    public static int gameState;
    public static int cursorX;

    public static short idleLimit;
    public static int bufferOriginX;
    public static int bufferCols;

    public static int screenHeight;
    public static int screenWidth;
    public static Wolfman midlet;
    private static long bonusTimer;
    private static long lastTickTime;

    public static int killCount;
    public static int coinCount;
    public static long cameraTimer;
    
    public static int bestScore;
    
    /**
     * Index of the first item without bit 16, or -1 when every item is hidden.
     */
    public static int firstSelectable;
    /**
     * In mode 6, entries 1 through menuStage are enabled; later entries get sprite frame 19 drawn
     * beside them.
     */
    private static int menuStage;
    private static int musicOn;
    /**
     * In mode 7, -1 or 1 selects the alternate left or right arrow frame; drawMenu resets it to 0,
     * so that frame shows for one draw only.
     */
    public static int arrowDir;
    /**
     * Counts down once per drawScrollArrows call while its overlay is drawn; changeMode clears it,
     * as it does bonusFlashTimer.
     */
    public static int hitFlashTimer;
    public static int bonusFlashTimer;
    public static int cursorIndex;
    public static int itemCount;
    public static int highlightY;
    public static int lastScroll;
    private static boolean alternateFlag;
    public static boolean messageActive;
    /**
     * Extra vertical space from changeMode when mode 7 drops a row to make the count even;
     * drawMenu and drawScrollArrows shift content by half of it.
     */
    public static int rowPad;
    public static byte rowHeightUnits;
    /**
     * Number of item rows drawMenu draws before it must scroll; changeMode never lets it fall
     * below 2.
     */
    public static int visibleRows;
    /**
     * Index into itemFlags of the first row drawMenu draws.
     */
    public static int firstVisible;
    public static int currentMode;
    public static int itemStyle;
    public static int panelWidth;
    
    public static boolean hasSaved;
    
    public static int[] menuOptions;
    /**
     * One row per mode: entry 0 is the title page, entries 1 to length-3 are items and the last
     * two are footer labels; bit 16 hides an entry.
     */
    public static int[][] pageLayout;
    
    /**
     * Holds the same array as pageLayout[currentMode], not a copy, so bits that changeMode sets
     * through pageLayout show here.
     */
    public static int[] itemFlags;
    /**
     * optionIds and menuIds are history stacks with the newest value at index 0; resetSelection
     * assumes each has at least three entries.
     */
    public static int[] optionIds;
    public static int[] menuIds;
    /**
     * Allocated on first entry to mode 6; drawMenu reads it at cursorIndex to decide whether the
     * left footer label shows.
     */
    public static byte[] enabledFlags;
    /**
     * In mode 2, hintsA and hintsB are indexed by cursorIndex - 1 to size the left and right
     * footer labels.
     */
    public static byte[][] hintsA;
    public static byte[][] hintsB;
    public static final int[] angleTable;
    public static final int[] cosTable;

    public static short[] tileIds;

    public static boolean inMenu;

    private static Unit focusItem;
    public static boolean dirty2;

    private static final int[][] cellTypes;

    
    /**
     * Does nothing outside menus; otherwise it clears the whole screen to black, shifts the origin
     * by offsetX and offsetY, and requests a redraw.
     */
    private static void beginFrame(Graphics graphics)
    {
        if(inMenu == false)
            return;
        
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        
        graphics.translate(GameApp.offsetX, GameApp.offsetY);

        redrawNeeded = true;
    }

    /**
     * Resets the clip before filling so an earlier clip cannot hide part of the fill, then leaves
     * the colour black for later drawing.
     */
    private static void fillScreen(Graphics graphics, int color)
    {
        graphics.setColor(color);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
    }

    public static void resetTimers()
    {
        keyState = 0L;
        elapsedTicks = 0L;
    }
    
    /**
     * Sets mode and cursor to -1 and clears the three newest entries of both history stacks.
     */
    private static void resetSelection()
    {
        cursorIndex = -1;
        currentMode = -1;
        for(int i = 0; i < 3; i++)
        {
            optionIds[i] = -1;
            menuIds[i] = -1;
        }
    }
    
    
    /**
     * Shifts every entry one place toward the end, dropping the oldest, then stores value at index
     * 0; pushing 7 onto [5, 2, -1] gives [7, 5, 2].
     */
    private static void pushHistory(int value, int[] history)
    {
        for(int i = history.length - 1; i >= 1; i--)
            history[i] = history[i - 1];
        
        history[0] = value;
    }

    
    /**
     * Returns index 0 and shifts the rest toward the front, with the last slot keeping its old
     * value: [7, 5, 2] returns 7 and leaves [5, 2, 2]; a negative head such as -1 returns 3.
     */
    private static int popHistory(int[] history)
    {
        int value = history[0];
        for(int i = 0; i < history.length - 1; i++)
            history[i] = history[i + 1];
        
        if(value < 0)
            return 3;
        
        return value;
    }
    
    
    private static void setMode(int mode, int cursorIndex)
    {
        changeMode(mode, cursorIndex, true);
    }
    /**
     * Every menu switch passes through here; setMode is the same call with history saving on.
     */
    public static void changeMode(int mode, int cursorIndex, boolean saveHistory)
    {
        hitFlashTimer = 0;
        bonusFlashTimer = 0;
        
        // Runs while currentMode still holds the mode being left, so leaving mode 16 calls
        // releaseSpriteIfLoaded(31).
        if(currentMode == 16)
            releaseSpriteIfLoaded(31);
        
        // The old mode and cursor are pushed before they are overwritten; reversing these steps
        // would record the new values instead.
        if(saveHistory)
            pushHistory(currentMode, menuIds);
        
        GameApp.currentMode = mode;
        if(saveHistory)
            pushHistory(GameApp.cursorIndex, optionIds);
        
        GameApp.cursorIndex = cursorIndex;
        // Mode 7 always opens with the cursor on entry 2, whatever argument is passed.
        if(mode == 7)
            GameApp.cursorIndex = 2;
        
        // Mode must be a valid index into pageLayout, or this line throws.
        itemFlags = pageLayout[currentMode];
        lastScroll = 0;
        itemCount = 0;
        
        setState(10);
        
        TextRes.setSpacing(-1);
        TextRes.selectFrame(0);
        
        rowPad = 0;
        // Space left after a top margin of 25 + screenHeight*20/320 and a bottom margin of 10 +
        // screenHeight*30/320, divided by the row height, minus 2; at screenHeight 320 with
        // lineHeight 20 that is (320 - 45 - 40) / 26 - 2 = 7.
        visibleRows = ((screenHeight - (25 + (screenHeight * 20) / 320) - (10 + (screenHeight * 30) / 320)) / (TextRes.lineHeight + (screenHeight * 6) / 320)) - 2;
        if(visibleRows < 2)
            visibleRows = 2;
        
        // Mode 7 needs an even row count, so 7 becomes 6 and rowPad takes one row height, 26 in
        // the example above.
        if((GameApp.currentMode == 7) && (visibleRows % 2 != 0))
        {
            visibleRows--;
            rowPad = TextRes.lineHeight + (screenHeight * 6) / 320;
        }

        switch(mode)
        {
        case 3:
            dirty2 = false;
            // Item 1 is hidden exactly when musicOn is 0, and item 6 only when
            // TextRes.isInfoUrlSet() returns false.
            if(musicOn != 0)
                pageLayout[3][1] &= ~(1 << 16);
            else
                pageLayout[3][1] |= (1 << 16);
             
            if(TextRes.isInfoUrlSet())
                pageLayout[3][6] &= ~(1 << 16);
            else
                pageLayout[3][6] |= (1 << 16);
            break;
            
        case 6:
            // Sized once from the first mode-6 page, then reused on later entries.
            if(enabledFlags == null)
                enabledFlags = new byte[itemFlags.length];
            
            // Entry i is enabled when i <= menuStage; with menuStage 2, entries 1 and 2 get 1 and
            // later ones get 0.
            for(int i = 1; i < itemFlags.length - 2; i++)
                enabledFlags[i] = (byte)(((i - 1) > (menuStage - 1)) ? 0 : 1);
            break;
            
        case 7:
            // Item 4 of mode 7 shows only when more than one indexed pack exists.
            if(TextRes.indexedPacks.length > 1)
                pageLayout[7][4] &= ~(1 << 16);
            else
                pageLayout[7][4] |= (1 << 16);
            break;
            
        // Modes 10 and 12, like 3, 6, 7 and 15, leave itemStyle as the previous mode left it; only
        // the default case sets it to 0.
        case 10:
        case 12:
            break;
            
        case 16:
            showMenuItems(menuOptions);
            itemStyle = 1;
            break;
        
        case 14:
            ignoreFlag(true);
            itemStyle = 1;
            break;
            
        case 15:
            ignoreFlag(false);
            break;
            
        case 29:
            itemStyle = 1;
            // alternateFlag chooses between items 143 and 145 and, together with hasSaved, which
            // page starts scrolling.
            if(alternateFlag)
            {
                showSingleItem(143);
                TextRes.startScroll(hasSaved ? 142 : 143, 65);
                TextRes.resetScroll();
            }
            else
            {
                showSingleItem(145);
                TextRes.startScroll(142, 65);
                TextRes.resetScroll();
            }
            break;
            
        case 30:
            itemStyle = 1;
            showSingleItem(144);
            break;
            
        default:
            itemStyle = 0;
        }
        
        // Must follow the switch, because the cases above change the bit-16 flags it counts.
        countSelectable();
        rowHeightUnits = (byte)(currentMode == 7 ? 0x10 : 0x8);
    }
    
    /**
     * Counts items 1 through length-3 that lack bit 16 and records the first of them; the last two
     * entries are labels and are not counted.
     */
    private static void countSelectable()
    {
        turnDelay = 0;
        firstSelectable = -1;
        for(int i = 1; i <= itemFlags.length - 3; i++)
        {
            // entries with bit 16 set are hidden
            if((itemFlags[i] & (1 << 16)) != 0)
                continue;
            
            if(firstSelectable == -1)
                firstSelectable = i;
            
            turnDelay++;
        }
    }
    
    /**
     * Formats a count of seconds as HH:MM:SS; 3725 gives hrs 1, mins 2, secs 5 and yields
     * "01:02:05".
     */
    private static String formatTime(long value)
    {
        int secs;
        int mins;
        int hrs = (int)(secs = (int)value) / 3600;
        mins = (int)(secs %= 3600) / 60;
        secs %= 60;
        
        String timestamp = "";
        // Values of 24 hours or more yield null instead of a string.
        if(hrs >= 24)
            return null;
        
        // Each branch pads to two digits: above 9 as is, 1 to 9 with a leading zero, and 0 as
        // "00".
        if(hrs > 9)
            timestamp += hrs;
        else if(hrs > 0)
            timestamp += ("0" + hrs);
        else
            timestamp += "00";
        
        timestamp += ":";
        if(mins > 9)
            timestamp += mins;
        else if(mins > 0)
            timestamp += ("0" + mins);
        else
            timestamp += "00";
        
        timestamp += ":";
        if(secs > 9)
            timestamp += secs;
        else if(secs > 0)
            timestamp += ("0" + secs);
        else
            timestamp += "00";
        
        return timestamp;
    }

    
    /**
     * Half the height of the text lines that exceed 5, clamped to 0 or below; at screenHeight 320
     * with lineHeight 20 it gives ((229 / 20) - 5) * 20 / 2 = 60 and returns 0, while at
     * screenHeight 160 it gives -10 and moves the panel up.
     */
    private static int computeTopOffset()
    {
        int top;
        if((top = ((((GameApp.screenHeight - (25 + TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320))
            - (10 + ((GameApp.screenHeight * 30) / 320))) / TextRes.lineHeight) - 5) * TextRes.lineHeight) / 2) > 0)
            top = 0;
        
        return top;
    }
    
    
    /**
     * Only mode 14 draws anything here. It uses the same offset as computeTopOffset but without
     * the clamp, so on tall screens the five lines move down to centre.
     */
    private static void drawStats(Graphics g)
    {
        if(currentMode == 14)
        {
            TextRes.setSpacing(-1);
            TextRes.selectFrame(1);
            
            int y = 25 + TextRes.lineHeight;
            
            y += ((((GameApp.screenHeight - (25 + TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320)) - (10 + ((GameApp.screenHeight * 30) / 320))) / TextRes.lineHeight) - 5) * TextRes.lineHeight) / 2;
            // cameraTimer is divided by 10 before formatTime reads it as seconds.
            TextRes.drawText(g, TextRes.getPageText(86) + " : " + formatTime(cameraTimer / 10L), GameApp.screenWidth >> 1, y, 1);
            y += TextRes.lineHeight;
            TextRes.drawText(g, TextRes.getPageText(85) + " : " + bestScore, GameApp.screenWidth >> 1, y, 1);
            y += TextRes.lineHeight;
            TextRes.drawText(g, TextRes.getPageText(83) + " : " + Unit.healCount + " / " + Unit.reserve, GameApp.screenWidth >> 1, y, 1);
            y += TextRes.lineHeight;
            TextRes.drawText(g, TextRes.getPageText(87) + " : " + killCount, GameApp.screenWidth >> 1, y, 1);
            y += TextRes.lineHeight;
            TextRes.drawText(g, TextRes.getPageText(84) + " : " + coinCount, GameApp.screenWidth >> 1, y, 1);
        }
    }

    /**
     * Text is encoded first because TextRes measures encoded bytes, not Java strings.
     */
    private static int textWidth(String text)
    {
        return TextRes.measureWidth(TextRes.encodeText(text));
    }

    /**
     * A red bar inset 4 pixels on each side, starting 2 pixels below y and 2 pixels shorter than a
     * line.
     */
    private static void drawHighlight(Graphics graphics, int y)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFF0000);
        graphics.fillRect(4, y + 2, (screenWidth - 8), TextRes.lineHeight - 2);
    }
    
    /**
     * Paints one frame of the current menu in order: scene, title panel, item rows, scrolling text
     * or item list, stats, footer labels, then scroll arrows.
     */
    private static void drawMenu(Graphics graphics)
    {
        drawScene(graphics);
        int top = 25;
        int rowOffset = 0;
        TextRes.setSpacing(-1);
        TextRes.selectFrame(2);
        
        // Bit 16 is cleared so the title page id can be used even when the entry is flagged
        // hidden.
        int menu = itemFlags[0] & ~(1 << 16);
        int rows = 0;
        if(GameApp.currentMode == 15 && gameState == 1 && cursorX <= 0)
            menu = 149;
        
        // A title page of 146 skips the panel and title; rows stays 0, so items start at the top
        // margin.
        if(menu != 146)
        {
            // rows is the number of lines the title fills within the panel width, minus a margin
            // of 10*screenHeight/240 on each side.
            rows = TextRes.countLines(menu, GameApp.panelWidth - ((10 * screenHeight / 240) << 1));
            // These compact modes centre title and items together; with screenHeight 320, rows 2,
            // three items and a row height of 26, top = (320 - 10 - 130) / 2 = 90.
            if((GameApp.currentMode == 10) || (GameApp.currentMode == 17)
               || (GameApp.currentMode == 15) || (GameApp.currentMode == 31)
               || (GameApp.currentMode == 4))
            {
                top = (screenHeight - (10) - ((rows + turnDelay) * (TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320)))) / 2;
            }
            
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int panelHeight;
            // Mode 14 sizes the panel for at least five text lines, so the five stats from
            // drawStats fit.
            if((GameApp.currentMode == 22) || (GameApp.currentMode == 23) || (GameApp.currentMode == 24)
            || (GameApp.currentMode == 25) || (GameApp.currentMode == 26) || (GameApp.currentMode == 27)
            || (GameApp.currentMode == 28) || (GameApp.currentMode == 14))
            {
                if(GameApp.currentMode != 14)
                    panelHeight = (((GameApp.screenHeight - (25 + TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320)) - (10 + ((GameApp.screenHeight * 30) / 320))) / TextRes.lineHeight) + rows) * TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320) - 2 + spriteSheets[36].getFrameHeight(10, 0);
                else
                    panelHeight = (((((GameApp.screenHeight - (25 + TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320)) - (10 + ((GameApp.screenHeight * 30) / 320))) / TextRes.lineHeight) > 5) ? ((GameApp.screenHeight - (25 + TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320)) - (10 + ((GameApp.screenHeight * 30) / 320))) / TextRes.lineHeight) : 5) + rows) * TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320) - 4;
            }
            else
            {
                panelHeight = ((((GameApp.screenHeight - (25 + (GameApp.screenHeight * 20) / 320) - (10 + ((GameApp.screenHeight * 30) / 320))) / (TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320))) - 2) + 2 + rows) * (TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320)) - 2;
                if((GameApp.currentMode == 10) || (GameApp.currentMode == 31) || (GameApp.currentMode == 15) || (GameApp.currentMode == 17) || (GameApp.currentMode == 4))
                    panelHeight = (rows + turnDelay) * (TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320)) - 4;
            }
            
            // Only mode 14 shifts the panel by computeTopOffset, which is never positive.
            drawPanel(graphics, 4, top + 2 + (GameApp.currentMode == 14 ? (computeTopOffset()) : 0), 
                    GameApp.panelWidth, panelHeight);
            // Non-compact modes draw the title in upper case by decoding, upper-casing and
            // re-encoding it; mode 2 draws no title, and mode 14 uses the full panel width from x
            // = 4.
            if((GameApp.currentMode != 10) && (GameApp.currentMode != 17) 
            && (GameApp.currentMode != 4) && (GameApp.currentMode != 15)
            && (GameApp.currentMode != 31))
            {
                if(GameApp.currentMode != 14)
                {
                    if(GameApp.currentMode != 2)
                        TextRes.drawBytesLines(graphics, TextRes.encodeText(TextRes.decodeText(TextRes.getPage(menu)).toUpperCase()), 4 + ((10 * screenHeight) / 240), top + (GameApp.currentMode == 14 ? (computeTopOffset()) : 0),
                        GameApp.panelWidth - ((10 * screenHeight)/ 240 << 1), 5 + (rows * TextRes.lineHeight), 0, 3);          
                }
                else
                {
                    TextRes.drawBytesLines(graphics, TextRes.encodeText(TextRes.decodeText(TextRes.getPage(menu)).toUpperCase()), 4, top - 1 + (GameApp.currentMode == 14 ? (computeTopOffset()) : 0),
                    GameApp.panelWidth, 5 + (rows * TextRes.lineHeight), 0, 3);
                }    
            }
            else
                TextRes.drawPageLines(graphics, menu, 4 + ((10 * screenHeight) / 240), top,
                GameApp.panelWidth - ((10 * screenHeight)/ 240 << 1), 5 + (rows * TextRes.lineHeight), 0, 3);
        }
        
        // First item row sits one title height plus a small gap below top, shifted down by half of
        // rowPad.
        int y = (top) + (rows * TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320));
        y += rowPad / 2;
        if((GameApp.currentMode == 10) || (GameApp.currentMode == 31)
            || (GameApp.currentMode == 15) || (GameApp.currentMode == 17)
            || (GameApp.currentMode == 4))
        {
           y -= 2;
        }
        else
        {
            y += spriteSheets[36].getFrameHeight(10, 0) + (GameApp.screenHeight * 6) / 320;
            // When items do not fill visibleRows, half the unused height is added to centre them;
            // 7 rows with 3 items adds (4 * 26 - 2) / 2 = 51.
            if(GameApp.visibleRows > GameApp.turnDelay)
                y += (((GameApp.visibleRows - GameApp.turnDelay) * (TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320))) - 2) / 2;
        }
         
        // choose the first row to draw so that the cursor stays in view
        firstVisible = 1;
        if(GameApp.turnDelay > GameApp.visibleRows)
        {
            // window is how many rows above the cursor stay visible; visibleRows 6 gives 3,
            // reduced to 2 because 6 is even and above 2.
            int window = GameApp.visibleRows >> 1;
            if((GameApp.visibleRows > 2) && ((GameApp.visibleRows % 2) == 0))
                window--;
            
            int hiddenBefore = 0;
            int above = 0;
            int below = 0;
            // Counts visible items above and below the cursor, plus hidden entries lying within
            // window places before it.
            for(int i = firstSelectable; i < itemFlags.length - 2; i++)
            {
                if((itemFlags[i] &( 1 << 16)) != 0)
                {
                    if((i < cursorIndex) && (i >= (cursorIndex - window)))
                        hiddenBefore++;
                }
                else
                {
                    if(i < cursorIndex)
                        above++;
                    else if(i > cursorIndex)
                        below++;
                    if(firstSelectable == -1)
                        firstSelectable = i;
                }
            }
            
            int offset;
            int rowsBefore;
            // Near the top the list starts at the first item; near the end the last item fills the
            // bottom row; otherwise the cursor sits window rows down.
            if(above <= window)
            {
                offset = cursorIndex;
                rowsBefore = above;
            }
            else
            {
                if(below < (GameApp.visibleRows - window) - 1)
                {
                    offset = cursorIndex + below;
                    rowsBefore = GameApp.visibleRows - 1;
                }
                else
                {
                    offset = cursorIndex;
                    rowsBefore = window;
                }
            }
            // Items 1 to 10 with no hidden entries, visibleRows 6 and window 2: cursor 5 gives
            // firstVisible 3, showing items 3 to 8; cursor 9 has below 1 < 3, so it gives 10 - 5 =
            // 5, showing items 5 to 10.
            firstVisible = offset - rowsBefore - hiddenBefore;
        }
        
        byte drawn = 0;
        // Hidden entries are skipped without using up one of the visibleRows slots.
        for(int i = firstVisible; (i < itemFlags.length - 2) && (drawn < GameApp.visibleRows); i++)
        {
            int page;
            if(((page = itemFlags[i]) & (1 << 16)) == 0)
            {
                drawn++;
                int frame;
                if(GameApp.cursorIndex == i)
                {
                    TextRes.setSpacing(-1);
                    frame = 1;
                }
                else
                {
                    TextRes.setSpacing(-1);
                    frame = 0;
                }
                TextRes.selectFrame(frame);
                
                if(GameApp.cursorIndex == i)
                {
                    // In mode 7 the highlight is drawn only when more than one pack exists, and
                    // the side arrows appear on every cursor row except entry 4.
                    if(GameApp.currentMode == 7)
                    {
                        if(TextRes.indexedPacks.length > 1)
                            drawHighlight(graphics, y);

                        TextRes.drawPage(graphics, page, GameApp.screenWidth >> 1, y, 1);
                        if((GameApp.currentMode == 7) && (GameApp.cursorIndex != 4))
                        {
                            int arrowY = y + (TextRes.lineHeight >> 1);
                            int leftArrow = GameApp.arrowDir == -1 ? 30 : 29;
                            spriteSheets[36].draw(graphics, leftArrow, 0, ((10 * screenHeight) / 240) + ((8 * screenWidth) / 240), arrowY, 0);
                            
                            int rightArrow = GameApp.arrowDir == 1 ? 32 : 31;
                            spriteSheets[36].draw(graphics, rightArrow, 0, (GameApp.screenWidth - (((10 * screenHeight) / 240) + ((8 * screenWidth) / 240))) - spriteSheets[36].getFrameWidth(32, 0), arrowY, 0);
                            // Cleared after drawing, so the alternate arrow frame lasts a single
                            // frame.
                            GameApp.arrowDir = 0;
                        }
                    }
                    else if(GameApp.currentMode == 6)
                    {
                        drawHighlight(graphics, y);
                        // Entries past menuStage, the ones changeMode marked disabled, get sprite
                        // frame 19 at the left edge.
                        if((GameApp.menuStage + 1) <= i)
                            spriteSheets[36].draw(graphics, 19, 0, 4, y + (TextRes.lineHeight >> 1), 0);
                        
                        TextRes.drawPage(graphics, page, GameApp.screenWidth >> 1, y, 1);
                    }
                    else
                    {
                        drawHighlight(graphics, y);
                        if(GameApp.currentMode == 2)
                            TextRes.drawPage(graphics, TextRes.fragmentTable[TextRes.packIds[TextRes.indexedPacks[i - 1]]], GameApp.screenWidth >> 1, y, 1);
                        else
                            TextRes.drawPage(graphics, page, GameApp.screenWidth >> 1, y, 1);
                    }
                }
                else
                {
                    if(GameApp.currentMode == 6)
                    {
                        if((GameApp.menuStage + 1) <= i)
                            spriteSheets[36].draw(graphics, 19, 0, 4, y + (TextRes.lineHeight >> 1), 0);
                        
                        TextRes.drawPage(graphics, page, GameApp.screenWidth >> 1, y, 1);
                    }
                    else
                    {
                        if(GameApp.currentMode == 7)
                        {
                            // Odd rows in mode 7 use frame 2 and move down by screenHeight*4/320;
                            // even rows use frame 0, except entry 4, which uses frame 2.
                            if((i % 2) == 1)
                            {
                                TextRes.setSpacing(-1);
                                TextRes.selectFrame(2);
                                rowOffset = (GameApp.screenHeight * 4) / 320;
                            }
                            else
                            {
                                if(i == 4)
                                {
                                    TextRes.setSpacing(-1);
                                    TextRes.selectFrame(2);
                                }
                                else
                                {
                                    TextRes.setSpacing(-1);
                                    TextRes.selectFrame(0);
                                }
                                rowOffset = 0;
                            }
                        }
                        
                        if(GameApp.currentMode == 2)
                            TextRes.drawPage(graphics, TextRes.fragmentTable[TextRes.packIds[TextRes.indexedPacks[i - 1]]], GameApp.screenWidth >> 1, y + rowOffset, 1);
                        else
                            TextRes.drawPage(graphics, page, GameApp.screenWidth >> 1, y + rowOffset, 1);
                    }                    
                }
                
                if(GameApp.currentMode == 6)
                    graphics.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                
                // Only drawn rows advance y, matching the drawn counter.
                y += TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320);
            }
        }
        
        TextRes.setSpacing(-1);
        TextRes.selectFrame(0);
        // advanceScroll(65) runs on every draw while itemCount is positive.
        if(GameApp.itemCount > 0)
        {
            TextRes.advanceScroll(65L);
            if((GameApp.currentMode == 29) && (TextRes.isScrolling()))
            {
                // Draws as many text lines as the screen fits, or itemCount if that is smaller.
                int lines = ((GameApp.itemCount < (((GameApp.screenHeight - (25 + TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320)) - (10 + ((GameApp.screenHeight * 30) / 320))) / TextRes.lineHeight)) ? GameApp.itemCount : 
                ((GameApp.screenHeight - (25 + TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320)) - (10 + ((GameApp.screenHeight * 30) / 320))) / TextRes.lineHeight)));
                drawBlinkPanel(graphics, 4, 25 + TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320), highlightY, (lines * TextRes.lineHeight), false);
                TextRes.drawScrollPage(graphics, 4, 25 + TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320), highlightY, TextRes.lineHeight * (((GameApp.screenHeight - (25 + TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320)) 
                        - (10 + ((GameApp.screenHeight * 30) / 320))) / TextRes.lineHeight)), 0, 1);
            }
            else
            {
                drawItemList(graphics);
            }
        }
        
        drawStats(graphics);
        graphics.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        // While mode 29 text is scrolling, footer labels and arrows are not drawn.
        if((GameApp.currentMode == 29) && (TextRes.isScrolling()))
            return;
        
        int last = itemFlags.length - 2;
        int leftLabel = -1;
        int rightLabel = -1;
        int labelWidth = 0;
        // itemFlags[last] equal to 146 means no left label; in mode 6 the label also hides on a
        // disabled entry, which needs cursorIndex >= 0 to index enabledFlags.
        if((itemFlags[last] != 146) && ((GameApp.currentMode != 6) || (enabledFlags[cursorIndex] != 0)))
        {
            leftLabel = (GameApp.currentMode == 29) || (GameApp.currentMode == 30) || (GameApp.currentMode == 14) || (GameApp.currentMode == 16) ? 81 : 78;
            labelWidth = TextRes.measureWidth(GameApp.currentMode == 2 ? hintsA[cursorIndex - 1] : TextRes.getPage(leftLabel));
        }
        
        if(leftLabel != -1)
            drawHeader(graphics, 0, leftLabel, labelWidth);
        
        if(itemFlags[last + 1] != 146)
        {
            // Right label page is 82 in mode 14, 79 in modes 4, 10, 17, 18 and 31, and 80
            // otherwise.
            rightLabel = GameApp.currentMode == 14 ? 82 : ((GameApp.currentMode == 4) 
                || (GameApp.currentMode == 17) || (GameApp.currentMode == 18) || (GameApp.currentMode == 10) || (GameApp.currentMode == 31)) ? 79 : 80;
            labelWidth = TextRes.measureWidth(GameApp.currentMode == 2 ? hintsB[cursorIndex - 1] : TextRes.getPage(rightLabel));
        }
        
        if(rightLabel != -1)
            drawHeader(graphics, 1, rightLabel, labelWidth);
        
        // Arrows appear only when the items outnumber the visible rows.
        if(GameApp.turnDelay > GameApp.visibleRows)
            drawScrollArrows(graphics, true, true);
    }

    /**
     * camera.drawLayers draws to graphics first; the arrow sprites then go into camera.buffer, not
     * to graphics.
     */
    private static void drawScrollArrows(Graphics graphics, boolean above, boolean below)
    {
        int gap = rowPad / 2;
        camera.drawLayers(graphics);
        graphics.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        TextRes.setSpacing(-1);
        TextRes.selectFrame(1);
        
        if(above)
        {
            spriteSheets[36].draw(camera.buffer, 10, 0, GameApp.screenWidth >> 1, 25 + TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320) + 3 + spriteSheets[36].getFrameHeight(10, 0) + gap, 0);
        }
        if(below)
        {
            // Bottom arrow sits just below the last of visibleRows rows, shifted by half of rowPad
            // like the top one.
            spriteSheets[36].draw(camera.buffer, 12, 0, GameApp.screenWidth >> 1, 25 + ((visibleRows + 1) * (TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320))) + -1 * ((GameApp.screenHeight * 6) / 320) + 3 + spriteSheets[36].getFrameHeight(12, 0) + gap, 0);
        }
        
        // Flash overlays use frames 11 and 13 at the top and bottom arrow positions, and each
        // timer drops by one per call until it reaches 0.
        if(hitFlashTimer > 0)
        {
            spriteSheets[36].draw(camera.buffer, 11, 0, GameApp.screenWidth >> 1, 25 + TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320) + 3 + spriteSheets[36].getFrameHeight(11, 0) + gap, 0);
            hitFlashTimer--;
        }
        
        if(bonusFlashTimer > 0)
        {
            spriteSheets[36].draw(camera.buffer, 13, 0, GameApp.screenWidth >> 1, 25 + ((visibleRows + 1) * (TextRes.lineHeight + ((GameApp.screenHeight * 6) / 320))) + -1 * ((GameApp.screenHeight * 6) / 320) + 3 + spriteSheets[36].getFrameHeight(12, 0) + gap, 0);
            bonusFlashTimer--;
        }
    }

}
