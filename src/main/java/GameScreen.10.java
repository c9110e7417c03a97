/*
 * A static-state menu and list screen built on GameCanvas. drawMenuItems renders one frame: it
 * draws the background scene, a parchment with the title, a window of list rows from modeItems around
 * the selected entry selectedItem, an optional scrolling text panel, the mode 14 stats, the soft-key
 * labels and the scroll arrows. updateGame runs once per frame on input. It moves selectedItem with
 * wraparound and skips hidden entries, scrolls listOffset, and sends action codes from actions[mode]
 * to handleAction. pollKeys saves the audio flags and sleepFrame restores them after a fixed frame
 * sleep, so the two must run as a pair.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Every field here is static, so all the helpers share one set of selection, layout, timing and
 * audio values without needing an instance.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static final int[] FONT_BOUNDS = {
        0, 3
    };

    public static final int[] SPRITE_BOUNDS = {
        0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30,
        32, 34, 36, 37, 38, 40, 42, 44, 46, 48, 50, 50
    };

    public static final int[] TILE_BOUNDS = {
        0, 3, 4
    };

    public static final int[] LEVEL_BOUNDS = {
        0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30
    };

    public static final int[] PICTURE_BOUNDS = {
        0, 2
    };

    public static int heldPack;

    /**
     * Pixel height of one text row. It is a divisor in every visible-row formula below, so it must
     * be nonzero before any drawing or update runs.
     */
    public static int lineHeight;

    private static byte[] glyphWidths;

    private static byte[] glyphHeights;

    private static byte[] glyphLifts;

    public static byte[][] frameCache;

    public static byte[][] packNames;

    public static int[] availableEntries;

    public static int[] packKeys;

    public static boolean storageDisabled = false;

    private static boolean soundSuspended;

    private static boolean resuming;

    private static Player musicPlayer;

    public static Thread gameThread;

    /**
     * Tested with pickKeyMask masks next to elapsedMillis, but only where the list is scrolled by
     * listOffset, so holding a key keeps the list scrolling.
     */
    public static long heldKeys;

    /**
     * Key bit set tested against pickKeyMask results. One match moves the selection one step or
     * fires one action.
     */
    public static long elapsedMillis;

    /**
     * Bit field: updateGame reads bit 0 for the restart shortcut, and a set bit 1 clears both bit
     * 0 and bit 1.
     */
    public static int lives;

    public static int screenWidth;

    public static int screenHeight;

    /**
     * drawStats divides this by 10 before formatTime reads it as seconds.
     */
    public static long elapsedTicks;

    public static int cameraX2;

    public static int coinCount;

    private static int actionDelay;

    public static int coins;

    private static int menuSubstate;

    public static long frameCounter2;

    private static boolean canRestart;

    public static byte[] imageData;

    public static Camera camera;

    public static short[] hitTable;

    public static Sprite[] sprites2;

    public static int gameMode;

    public static int timeLeft;

    public static int statusTop;

    public static int menuStep;

    public static int menuRows;

    public static int scrollPos;

    /**
     * Entry ids. Slot 0 is the title, the last two slots are the left and right soft-key ids, and
     * the slots between are list rows. A row with bit 0x10000 set is hidden and is skipped both
     * when drawing and when moving the selection.
     */
    public static int[] modeItems;

    /**
     * Number of list entries. When it is greater than rowCapacity the list is windowed and scroll
     * arrows are drawn.
     */
    public static int visibleCount;

    /**
     * Index of the selected entry in modeItems. The wraparound in updateGame keeps it between 1 and
     * modeItems.length - 3.
     */
    public static int selectedItem;

    /**
     * First modeItems position drawn in the list window. drawMenuItems recomputes it every frame.
     */
    public static int firstDrawnRow;

    public static int mode;

    public static int listOffset;

    /**
     * Line count of the scrolling text panel. The panel is drawn only when this is positive.
     */
    public static int bonusTimer2;

    public static byte[][] trackLeftLabels;

    public static byte[][] trackRightLabels;

    public static byte[] levelUnlocked;

    public static boolean extraMenu;

    /**
     * Actor drawn behind the selected row. drawWorld moves it to that row each frame.
     */
    public static Actor board;

    /**
     * Frames left to show the highlighted up arrow. A move up sets it to 3 and drawArrows lowers
     * it by one per draw. downArrowTimer does the same for the down arrow.
     */
    public static int upArrowTimer;

    public static int downArrowTimer;

    public static int barX;

    public static int barY;

    public static int arrowDir;

    /**
     * Number of list rows that fit on screen at once.
     */
    public static int rowCapacity;

    public static int firstVisible;

    public static int bannerHeight;

    /**
     * Sign, +1 or -1, of the selected row's sideways slide. It flips on every selection move.
     */
    public static byte cursorDirection;

    public static boolean cursorAnimDone;

    /**
     * Current slide offset of the selected row. It grows, overshoots, then settles back, and
     * cursorAnimDone marks the change from growing to shrinking.
     */
    public static int slideOffset;

    private static boolean savedMusicEnabled;

    private static boolean savedSfxEnabled;

    public static boolean leftDirection;

    /**
     * Action codes per mode, indexed like modeItems. Slots length-2 and length-1 hold the soft-key
     * actions.
     */
    public static byte[][] actions;

    public static String[] labels;

    /**
     * Formats a second count as HH:MM:SS with two digits in each field. For example, 3725 gives
     * 3725/3600 = 1 hour with 125 left over, which is 2 minutes and 5 seconds, so the result is
     * "01:02:05". It returns null at 24 hours or more.
     */
    private static String formatTime(long seconds) {
        int hrs = 0, mins = 0, secs = 0;
        long total = seconds;
        String result = "";

        hrs = (int)total / 3600;          // hours
        total = (int)total % 3600;        // remainder seconds
        mins = (int)total / 60;           // minutes
        secs = (int)total % 60;           // seconds

        if (hrs >= 24) {
            return null;
        }

        // --- Hours ---
        if (hrs > 9) {
            // Values of 10 or more are appended as they are. Single digits get a leading "0", and
            // zero becomes "00", so every field is two characters.
            result += hrs;
        } else if (hrs > 0) {
            result = result + "0" + hrs;
        } else {
            result = result + "00";
        }
        result = result + ":";

        // --- Minutes ---
        if (mins > 9) {
            result += mins;
        } else if (mins > 0) {
            result = result + "0" + mins;
        } else {
            result = result + "00";
        }
        result = result + ":";

        // --- Seconds ---
        if (secs > 9) {
            result += secs;
        } else if (secs > 0) {
            result = result + "0" + secs;
        } else {
            result = result + "00";
        }

        return result;
    }

    // Upward shift (never positive) when five stat lines don't fit on screen
    private static int getScrollOffset() {
        // Available rows are the height left after the top band (25 + lineHeight + gap) and the
        // bottom band (10 + 30*screenHeight/320), divided by lineHeight. For screenHeight 160 and
        // lineHeight 20: 160 - 48 - 25 = 87, and 87/20 = 4 rows. Then (4 - 5)*20/2 = -10, so the
        // block moves up 10 px. Any positive value is capped to 0.
        int offset = ((((screenHeight - (25 + lineHeight + (6 * screenHeight / 320))) - (10 + (30 * screenHeight / 320))) / lineHeight) - 5) * lineHeight / 2;
        return (offset > 0) ? 0 : offset;
    }

    private static void drawStats(Graphics g) {
        // Stats are drawn only in mode 14.
        if (mode == 14) {
            setSpacing(-1);
            setFrame(1);

            // Initial Y position
            int startY = (25 + lineHeight + 5) + ((((screenHeight - (25 + lineHeight + (6 * screenHeight / 320))) - (10 + (30 * screenHeight / 320))) / lineHeight) - 5) * lineHeight / 2;

            // Draw stats one after another
            String fmt;

            // Time elapsed
            fmt = getText(89) + " : " + formatTime(elapsedTicks / 10L);
            // Each of the five lines is centred on the screen midpoint and placed one lineHeight
            // below the previous one.
            int x = screenWidth >> 1;
            int y = startY;
            drawString(g, fmt, x, y, Graphics.HCENTER);
            startY += lineHeight;

            fmt = getText(88) + " : " + coins;
            drawString(g, fmt, screenWidth >> 1, startY, Graphics.HCENTER);
            startY += lineHeight;

            fmt = getText(86) + " : " + Actor.previous + " / " + Actor.total;
            drawString(g, fmt, screenWidth >> 1, startY, Graphics.HCENTER);
            startY += lineHeight;

            fmt = getText(90) + " : " + cameraX2;
            drawString(g, fmt, screenWidth >> 1, startY, Graphics.HCENTER);
            startY += lineHeight;

            fmt = getText(87) + " : " + coinCount;
            drawString(g, fmt, screenWidth >> 1, startY, Graphics.HCENTER);
        }
    }

    /**
     * Despite its name, this returns what measureText gives for the encoded bytes of s, which is a
     * text measure and not a position.
     */
    private static int findIndex(String s) {
        byte[] indices = encodeText(s);

        return measureText(indices);
    }

    /**
     * Places the board at the screen centre and the vertical middle of the row, shifted left by 10
     * for fixed point. For screenWidth 240, y = 100 and lineHeight 20, posX = 120<<10 = 122880 and
     * posY = 110<<10 = 112640.
     */
    private static void drawWorld(Graphics g, int y) {
        // Clip to full screen area
        g.setClip(0, 0, screenWidth, screenHeight);

        // Center the actor on the row (fixed point, 10 fractional bits)
        board.posX = (screenWidth >> 1) << 10;
        board.posY = (y + (lineHeight >> 1)) << 10;

        // The camera is bound to g before rendering so the actor is drawn into this frame's
        // Graphics.
        camera.bind(g);

        camera.setViewport(0, 0, screenWidth, screenHeight);

        board.render(camera);
    }

    /**
     * Draws the scene first so that the parchment, rows and labels paint over it. Later steps
     * depend on top, titleLines and listY, which are computed in order.
     */
    private static void drawMenuItems(Graphics g) {
        drawScene(g);

        int top = 25;  // starting y offset
        setSpacing(-1);
        setFrame(2);
        // Clears the hidden bit so the title id can be looked up even if slot 0 is flagged.
        int iconId = modeItems[0] & ~0x10000;
        int titleLines = 0;

        if (mode == 15) {
            // In mode 15, title 230 replaces the normal title when gameMode is 1 and timeLeft is
            // zero or less, and title 231 replaces it when gameMode is 5 and the inventory is
            // full.
            if (gameMode == 1 && timeLeft <= 0) {
                iconId = 230;
            } else if (gameMode == 5 && isInventoryFull()) {
                iconId = 231;
            }
        }

        // Id 227 is treated as an empty slot here and for both soft keys below, and nothing is
        // drawn for it.
        if (iconId != 227) {
            // Wrap width is barY minus a margin of 10*screenHeight/240 on each side. At
            // screenHeight 320 the margin is 13, so the width is barY - 26.
            int maxWidth = barY - ((10 * screenHeight / 240) << 1);
            titleLines = countFrames(iconId, maxWidth);

            if ((mode == 1 && visibleCount <= rowCapacity) ||
                mode == 10 || mode == 17 || mode == 15 ||
                mode == 31 || mode == 4) {
                // Centres title plus rows vertically for short fixed lists. For screenHeight 320,
                // lineHeight 20, 1 title line and 4 rows, the row pitch is 26 and top = (320 - 10
                // - 5*26)/2 = 90.
                top = (screenHeight - 10 - (titleLines + visibleCount) * (lineHeight + (6 * screenHeight / 320))) / 2;
            }

            g.setClip(0, 0, screenWidth, screenHeight);

            int totalHeight;
            if (mode == 22 || mode == 23 || mode == 24 || mode == 25 ||
                mode == 26 || mode == 27 || mode == 28 || mode == 14) {
                if (mode == 14) {
                    int visibleLines = ((screenHeight - (25 + lineHeight + (6 * screenHeight / 320))) - (10 + (30 * screenHeight / 320))) / lineHeight;
                    // Mode 14 reserves at least five rows, one for each stat line drawStats
                    // writes.
                    totalHeight = ((visibleLines > 5) ? visibleLines : 5) + titleLines;
                    totalHeight = totalHeight * lineHeight + (6 * screenHeight / 320) + 2 * (lineHeight / 3);
                } else {
                    totalHeight = ((screenHeight - (25 + lineHeight + (6 * screenHeight / 320))) - (10 + (30 * screenHeight / 320))) / lineHeight + titleLines;
                    totalHeight = totalHeight * lineHeight + (6 * screenHeight / 320) + lineHeight / 3
                                  + sprites2[36].frameHeight(10, 0);
                }
            } else {
                // The -2 and +2 cancel, leaving the visible row count at full pitch plus the title
                // lines.
                totalHeight = ((screenHeight - (25 + 20 * screenHeight / 320)) - (10 + (30 * screenHeight / 320))) / (lineHeight + (6 * screenHeight / 320)) - 2 + 2 + titleLines;
                totalHeight = totalHeight * (lineHeight + (6 * screenHeight / 320)) + lineHeight / 3;
                if ((mode == 10) || ((mode == 1) && (visibleCount <= rowCapacity)) ||
                    (mode == 31) || (mode == 15) || (mode == 17) ||
                    (mode == 4)) {
                    // Short fixed lists get a parchment fitted exactly to their title and rows
                    // instead of the full-screen height.
                    totalHeight = (titleLines + visibleCount) * (lineHeight + (6 * screenHeight / 320)) + 2 * (lineHeight / 3);
                }
                if ((mode == 1) && (visibleCount <= rowCapacity)) {
                    totalHeight += lineHeight / 2;
                }
            }

            // Parşömen çiziliyor
            int scrollOffset = (mode == 14) ? getScrollOffset() : 0;
            // Mode 14 moves the parchment up by the same offset as the stats so both stay aligned.
            drawParchment(g, 4, top - (lineHeight / 3) + scrollOffset, barY, totalHeight);

            // Başlık çiziliyor
            int textX = 4 + ((mode != 14) ? (10 * screenHeight / 240) : 0);
            int scrollShift = (mode == 14) ? getScrollOffset() : 0;
            int textWidth = barY - ((mode != 14) ? (10 * screenHeight / 240 << 1) : 0);
            int displayY;
            int displayHeight;

            // These modes draw the title through drawPageLine. Mode 14 and the other modes draw it
            // upper-cased through drawText, and mode 2 draws no title.
            if ((mode == 10 || mode == 17 || mode == 4) ||
                (mode == 15) || (mode == 31)) {
                drawPageLine(g, iconId, 4 + (10 * screenHeight / 240), top,
                             barY - ((10 * screenHeight / 240) << 1),
                             titleLines * lineHeight + 5, 0, 3);
            } else if (mode == 14) {
                displayY = top - 1 + scrollShift;
                displayHeight = titleLines * lineHeight + 5;
                drawText(g, encodeText(decodeText(getFrame(iconId)).toUpperCase()),
                         textX, displayY, textWidth, displayHeight, 0, 3);
            } else if (mode != 2) {
                drawText(g, encodeText(decodeText(getFrame(iconId)).toUpperCase()),
                         textX, top + scrollShift, textWidth, titleLines * lineHeight + 5, 0, 3);
            }

        }

        // Y of the first list row
        int listY = (top + (titleLines * lineHeight + (6 * screenHeight / 320))) + (bannerHeight / 2);

        if ((mode == 10) || ((mode == 1) && (visibleCount <= rowCapacity)) ||
            (mode == 31) || (mode == 15) || (mode == 17) || (mode == 4)) {
            listY += lineHeight / 3;
        } else {
            // Leave room for the up arrow
            listY += (sprites2[36].frameHeight(10, 0)) + (6 * screenHeight / 320);

            // Center a list that is shorter than the visible rows
            if (rowCapacity > visibleCount) {
                // Centres a list with fewer rows than the window. For rowCapacity 5, visibleCount 3, pitch
                // 26 and lineHeight 20, listY moves down by (2*26 + 6)/2 = 29.
                listY += (((rowCapacity - visibleCount) * (lineHeight + (6 * screenHeight / 320))) + lineHeight / 3) / 2;
            }
        }

        // First visible list index
        firstDrawnRow = 1;

        // Chooses the first row of the window so the selection stays in view. halfVisible is the
        // number of rows kept above the selection, lowered by one for even window sizes above 2.
        if (visibleCount > rowCapacity) {
            int halfVisible = rowCapacity >> 1;

            if (rowCapacity > 2) {
                halfVisible = (rowCapacity % 2 == 0) ? halfVisible - 1 : halfVisible; // çift sayı için -1
            }

            int hiddenBefore = 0; // gizli öğeler (seçimden hemen önce)
            int before = 0;       // seçimden önceki öğe sayısı
            int after = 0;        // seçimden sonraki öğe sayısı

            // Counts visible rows before and after the selection, plus hidden rows among the
            // halfVisible slots just above it.
            for (int idx = firstVisible; idx < modeItems.length - 2; idx++) {
                if ((modeItems[idx] & 65536) != 0) {
                    if ((idx < selectedItem) && (idx >= selectedItem - halfVisible)) {
                        hiddenBefore++;
                    }
                } else {
                    if (idx < selectedItem) {
                        before++;
                    } else if (idx > selectedItem) {
                        after++;
                    }

                    if (firstVisible != -1) {
                        continue;
                    }
                    firstVisible = idx;
                }
            }

            int anchor;
            int maxItems;

            // Three cases for rowCapacity 5 (halfVisible 2) and rows 1..10 with none hidden. At
            // selectedItem 2, before is 1, so firstDrawnRow = 1. At selectedItem 5, firstDrawnRow = 5 - 2 = 3 and rows
            // 3..7 are shown. At selectedItem 9, after is 1 (less than 2), so firstDrawnRow = 10 - 4 = 6 and
            // rows 6..10 are shown.
            if (before <= halfVisible) {
                anchor = selectedItem;
                maxItems = before;
            } else if (after < rowCapacity - halfVisible - 1) {
                anchor = selectedItem + after;
                maxItems = rowCapacity - 1;
            } else {
                anchor = selectedItem;
                maxItems = halfVisible;
            }

            firstDrawnRow = anchor - maxItems - hiddenBefore;
        }

        int count = 0;
        int rowY = listY;

        // Draws at most rowCapacity visible rows. Hidden rows are skipped without using a slot.
        for (int i = firstDrawnRow; (i < modeItems.length - 2) && (count < rowCapacity); i++) {
            int photoId = modeItems[i];

            // Skip hidden entries
            if ((photoId & 65536) != 0) {
                continue;
            }

            count++;

            setSpacing(-1);
            // The selected row uses style 1 and the other rows use style 0.
            setFrame((selectedItem == i) ? 1 : 0);

            if (selectedItem == i) {

                // Animasyon (kaydırma-flaş)
                if ((slideOffset < (((sprites2[37].frameWidth(0, 5) - getTextLength(photoId)) / 2) * screenWidth) / 240) && !cursorAnimDone) {
                    slideOffset += 7 * screenWidth / 240;
                } else {
                    cursorAnimDone = true;
                }

                if (cursorAnimDone && slideOffset > (((((3 * ((sprites2[37].frameWidth(0, 5) - getTextLength(photoId)) / 2)) * screenWidth) / 240) / 4))) {
                    slideOffset -= (7 * screenWidth) / 240 / 2;
                }

                // Mode 7 draws side arrows on every selected row except row 6. arrowDir picks the
                // highlighted left (-1) or right (1) variant for one frame and is then cleared.
                if (mode == 7) {
                    if (availableEntries.length > 1) {
                        drawWorld(g, rowY);
                    }

                    drawWrappedText(g, photoId, screenWidth >> 1, rowY, 1);

                    if ((mode == 7) && (selectedItem != 6)) {
                        int y = rowY + (lineHeight >> 1); // satır ortası

                        // Sol ok
                        int leftDir = (arrowDir == -1) ? 30 : 29;
                        sprites2[36].drawFrame(g, leftDir, 0,
                                   10 * screenHeight / 240 + (8 * screenWidth) / 240, y, 0);

                        // Sağ ok
                        int rightDir = (arrowDir == 1) ? 32 : 31;
                        sprites2[36].drawFrame(g, rightDir, 0,
                                   screenWidth - (10 * screenHeight / 240 + (8 * screenWidth) / 240)
                                   - sprites2[36].frameWidth(32, 0),
                                   y, 0);

                        arrowDir = 0;
                    }
                } else if (mode == 6) {
                    drawWorld(g, rowY);

                    // The marker sprite at x 4 is drawn only for rows from actionDelay + 1 onward.
                    if (actionDelay + 1 <= i) {
                        sprites2[36].drawFrame(g, 19, 0, 4, rowY + (lineHeight >> 1), 0);
                    }

                    // Because + binds tighter than >>, x is (cursorDirection*slideOffset + screenWidth)/2, so
                    // the slide is halved. For screenWidth 240, slideOffset 18 and cursorDirection -1, x = 111.
                    drawWrappedText(g, photoId, (cursorDirection * slideOffset) + screenWidth >> 1, rowY, 1);
                } else {
                    drawWorld(g, rowY);

                    if (mode == 2) {
                        // Mode 2 takes row text through availableEntries at i - 1, one behind the modeItems
                        // position, then through packKeys into packNames.
                        drawTextBytes(g, packNames[packKeys[availableEntries[i - 1]]],
                          (cursorDirection * slideOffset) + screenWidth >> 1, rowY, 1);
                    } else {
                        drawWrappedText(g, photoId, (cursorDirection * slideOffset) + screenWidth >> 1, rowY, 1);
                    }
                }
            } else {
                if (mode == 6) {
                    if (actionDelay + 1 <= i) {
                        sprites2[36].drawFrame(g, 19, 0, 4, rowY + (lineHeight >> 1), 0);
                    }

                    drawWrappedText(g, photoId, screenWidth >> 1, rowY, 1);
                } else {
                    int adjust = 0;

                    if (mode == 7) {
                        // In mode 7, odd rows use style 2 and are moved down by
                        // 4*screenHeight/320. Row 6 also uses style 2.
                        if (i % 2 == 1) {
                            setSpacing(-1);
                            setFrame(2);
                            adjust = 4 * screenHeight / 320;
                        } else {
                            setSpacing(-1);
                            setFrame((i == 6) ? 2 : 0);
                        }
                    }

                    if (mode == 2) {
                        drawTextBytes(g, packNames[packKeys[availableEntries[i - 1]]],
                          screenWidth >> 1, rowY + adjust, 1);
                    } else {
                        drawWrappedText(g, photoId, screenWidth >> 1, rowY + adjust, 1);
                    }
                }
            }

            // Clip region'u eski haline getir
            if (mode == 6) {
                g.setClip(0, 0, screenWidth, screenHeight);
            }

            // Row pitch is lineHeight plus a gap of 6*screenHeight/320, which is 26 px for
            // lineHeight 20 at screenHeight 320.
            rowY += lineHeight + (6 * screenHeight / 320);
        }


        setSpacing(-1);
        setFrame(0);

        if (bonusTimer2 > 0) {
            // While mode 29 is animating, the panel frame is drawn with a row count capped at the
            // visible rows. Otherwise drawList draws the panel contents.
            advanceAnimation(65L);

            if (mode == 29 && isAnimating()) {
                int rows = (bonusTimer2 < (((screenHeight - (25 + lineHeight + (6 * screenHeight / 320))) - (10 + (30 * screenHeight / 320))) / lineHeight)) ?
                         (bonusTimer2) : ((screenHeight - (25 + lineHeight + (6 * screenHeight / 320))) - (10 + (30 * screenHeight / 320))) / lineHeight;
                drawPanel(g, 4, 25 + lineHeight + (6 * screenHeight / 320), barX, rows * lineHeight, false);
                int listHeight = ((screenHeight - (25 + lineHeight + (6 * screenHeight / 320))) - (10 + (30 * screenHeight / 320))) / lineHeight * lineHeight;
                drawFrames(g, 4, 25 + lineHeight + (6 * screenHeight / 320), barX, listHeight, 0, 1);
            } else {
                drawList(g);
            }
        }

        // İstatistikler
        drawStats(g);

        // Clip ayarını sıfırla
        g.setClip(0, 0, screenWidth, screenHeight);

        // Soft keys and arrows stay hidden during the mode 29 animation. updateGame also ignores
        // input during it.
        if (mode == 29 && isAnimating()) {
            return;
        }

        int softKeyBase = modeItems.length - 2;
        int leftKey = -1;  // sol tuş metni
        int rightKey = -1; // sağ tuş metni
        int keyTextLen = 0;

        // Sol tuş kontrolü
        if (!((modeItems[softKeyBase] == 227) || ((mode == 6) && (levelUnlocked[selectedItem] == 0)))) {
            int textId;
            if ((mode == 29) || (mode == 30) || (mode == 14) || (mode == 16)) {
                textId = 84;
            } else {
                textId = 81;
            }

            // Metin uzunluğunu hesapla
            keyTextLen = (mode == 2) ? measureText(trackLeftLabels[selectedItem - 1]) : measureText(getFrame(textId));

            leftKey = textId;
        }

        // Sol tuşu çiz
        if (leftKey != -1) {
            // Side 0 is the left label and side 1 is the right label. Each gets the text measure
            // computed just before it.
            drawHeader(g, 0, leftKey, keyTextLen);
        }

        // Sağ tuş kontrolü
        if (!(modeItems[softKeyBase + 1] == 227)) {
            int textId;
            if(mode == 14){
                textId = 85;
            } else if (((mode == 4) || (mode == 17)) || ((mode == 18) || (mode == 10)) || (mode == 31)) {
                textId = 82;
            } else {
                textId = 83;
            }

            // Metin uzunluğunu hesapla
            if (mode == 2) {
                keyTextLen = measureText(trackRightLabels[selectedItem - 1]);
            } else {
                keyTextLen = measureText(getFrame(textId));
            }

            rightKey = textId;
        }

        // Sağ tuşu çiz
        if (rightKey != -1) {
            drawHeader(g, 1, rightKey, keyTextLen);
        }


        // Kaydırma oklarını çiz
        if (visibleCount > rowCapacity) {
            boolean showUp = true;
            boolean showDown = true;
            drawArrows(g, showUp, showDown);
        }
    }

    private static void drawArrows(Graphics g, boolean up, boolean down) {
        int halfBanner = bannerHeight / 2;

        camera.bind(g);
        g.setClip(0, 0, screenWidth, screenHeight);

        setSpacing(-1);
        setFrame(1);

        // Yukarı ok
        if (up) {
            // For screenHeight 320, lineHeight 20, an arrow height of 8 and bannerHeight 0: 25 +
            // 20 + 6 + 3 + 8 = 62.
            int y = 25 + lineHeight + (6 * screenHeight / 320) + 3
                    + sprites2[36].frameHeight(10, 0) + halfBanner;
            sprites2[36].drawFrame(camera.graphics, 10, 0, screenWidth >> 1, y, 0);
        }

        // Aşağı ok
        if (down) {
            // Placed one row pitch below the last visible row, minus one gap. For rowCapacity 5 at
            // pitch 26: 25 + 156 - 6 + 3 + 8 = 186.
            int y = 25
                    + (rowCapacity + 1) * (lineHeight + (6 * screenHeight / 320))
                    + -1 * (6 * screenHeight / 320)
                    + 3
                    + sprites2[36].frameHeight(12, 0)
                    + halfBanner;
            sprites2[36].drawFrame(camera.graphics, 12, 0, screenWidth >> 1, y, 0);
        }

        // Highlighted up arrow for a few frames after moving up
        if (upArrowTimer > 0) {
            int y = 25 + lineHeight + (6 * screenHeight / 320) + 3
                    + sprites2[36].frameHeight(11, 0) + halfBanner;
            sprites2[36].drawFrame(camera.graphics, 11, 0, screenWidth >> 1, y, 0);
            upArrowTimer--;
        }

        // Highlighted down arrow for a few frames after moving down
        if (downArrowTimer > 0) {
            // Uses frame 12's height so the highlighted frame 13 sits exactly over the plain down
            // arrow.
            int y = 25
                    + (rowCapacity + 1) * (lineHeight + (6 * screenHeight / 320))
                    + -1 * (6 * screenHeight / 320)
                    + 3
                    + sprites2[36].frameHeight(12, 0)
                    + halfBanner;
            sprites2[36].drawFrame(camera.graphics, 13, 0, screenWidth >> 1, y, 0);
            downArrowTimer--;
        }
    }

    /**
     * Per-frame order: return during the mode 29 animation, the restart shortcut, frame count and
     * sprite update, the mode 15 wait, the lives bits, selection movement, text scrolling, then
     * one soft-key or select action.
     */
    private static void updateGame() {
        if (mode == 29 && isAnimating()) {
            return;
        }

        // Fires when canRestart is set, bit 0 of lives is set, checkKeys(2, 2) is false and
        // checkKeys(8, 8) is true. It saves Actor.current into Actor.previous, zeroes it and
        // switches to mode 3 before any other input is handled.
        if (canRestart && ((lives & 1) != 0) && !checkKeys(2L, 2L) && checkKeys(8L, 8L)) {
            Actor.previous = Actor.current;
            Actor.current = 0;
            actionDelay = 10;
            menuSubstate = 9;
            switchModeRecorded(3, 1);
            return;
        }

        frameCounter2++;

        updateSprites();

        // In mode 15, a positive stepCounter below 20 counts up once per frame and blocks input.
        // When it reaches 20 it becomes -1, which ends the wait.
        if ((mode == 15) && (Actor.stepCounter < 20) && (Actor.stepCounter > 0)) {
            Actor.stepCounter++;

            if (Actor.stepCounter == 20) {
                Actor.stepCounter = -1;
            }

            return;
        }

        if ((lives & 2) != 0) {
            lives &= ~3;
        }

        if (visibleCount > 0) {
            board.update();

            // Mode 7 moves two rows at a time, matching its paired odd and even rows.
            int step = (mode == 7) ? 2 : 1;

            // Move selection up, skipping hidden entries
            if ((elapsedMillis & pickKeyMask(0x20004, 0x20040)) != 0) {
                // Wraps from the top to modeItems.length - 3, the last list row, and repeats past
                // hidden rows. At least one row must be visible or the loop never ends. For length
                // 13 and selectedItem 1, the move gives 0, which wraps to 10.
                do {
                    selectedItem -= step;
                    if (selectedItem <= 0) {
                        selectedItem = modeItems.length - 3;
                    }
                } while ((modeItems[selectedItem] & 65536) != 0);

                byte dir;
                // Toggles bit 0 of board.flags and sets cursorDirection to match, so each move slides the
                // newly selected row from the opposite side. Zeroing slideOffset restarts the slide.
                if ((board.flags & 1) == 0) {
                    board.flags |= 1;
                    dir = 1;
                } else {
                    board.flags &= ~1;
                    dir = -1;
                }
                cursorDirection = dir;
                cursorAnimDone = false;
                board.setAnimation(0);
                board.resetAnimation();
                slideOffset = 0;
                upArrowTimer = 3;
            // Move selection down, skipping hidden entries
            } else if ((elapsedMillis & pickKeyMask(0x40100, 0x40010)) != 0) {
                do {
                    selectedItem += step;
                    // Wraps past the last row back to step, which is row 1 normally and row 2 in
                    // mode 7.
                    if (selectedItem > modeItems.length - 3) {
                        selectedItem = step;
                    }
                } while ((modeItems[selectedItem] & 65536) != 0);

                byte dir;
                if ((board.flags & 1) == 0) {
                    board.flags |= 1;
                    dir = 1;
                } else {
                    board.flags &= ~1;
                    dir = -1;
                }
                cursorDirection = dir;
                cursorAnimDone = false;
                board.setAnimation(0);
                board.resetAnimation();
                slideOffset = 0;
                downArrowTimer = 3;
            } else if ((elapsedMillis & pickKeyMask(0x8010, 0x8004)) != 0) {
                // Left and right in mode 7 run the selected row's action, with leftDirection set to true
                // for one direction and false for the other. Row 6 ignores both.
                if (mode == 7 && selectedItem != 6) {
                    leftDirection = true;
                    handleAction(actions[mode][selectedItem]);
                }
            } else if ((elapsedMillis & pickKeyMask(0x10040, 0x10100)) != 0) {
                if (mode == 7 && selectedItem != 6) {
                    leftDirection = false;
                    handleAction(actions[mode][selectedItem]);
                }
            }
        }

        // Scroll a list that is longer than the visible rows
        int visibleRows = (screenHeight - (25 + lineHeight + (6 * screenHeight / 320)) - (10 + (30 * screenHeight / 320))) / lineHeight;
        // listOffset stays between 0 and bonusTimer2 - visibleRows. For 11 visible rows and 15 lines
        // it runs from 0 to 4.
        if (bonusTimer2 > visibleRows) {
            if ((listOffset < bonusTimer2 - visibleRows)
                    && (((heldKeys & pickKeyMask(0x40100, 0x40010)) != 0)
                    || ((elapsedMillis & pickKeyMask(0x40100, 0x40010)) != 0))) {
                listOffset++;
            } else if ((listOffset > 0) && (((heldKeys & pickKeyMask(0x20004, 0x20040)) != 0)
                    || ((elapsedMillis & pickKeyMask(0x20004, 0x20040)) != 0))) {
                listOffset--;
            }
        }

        // Only one of these three actions fires per frame. The first runs the left soft-key
        // action. The second runs the selected row's action, falling back to the left soft-key
        // action when that code is 0 or in mode 1. The third runs the right soft-key action unless
        // extraMenu is set and the row's action is 18.
        if ((elapsedMillis & pickKeyMask(0x1000, 0x1000)) != 0) {
            handleAction(actions[mode][modeItems.length - 2]);
        } else if ((elapsedMillis & pickKeyMask(0x5020, 0x5020)) != 0) {
            handleAction((actions[mode][selectedItem] != 0)
                    ? (mode != 1 ? actions[mode][selectedItem] : actions[mode][modeItems.length - 2])
                    : actions[mode][modeItems.length - 2]);
        } else if ((elapsedMillis & pickKeyMask(0x2000, 0x2000)) != 0) {
            if (!extraMenu || actions[mode][selectedItem] != 18) {
                handleAction(actions[mode][modeItems.length - 1]);
            }
        }
    }

    /**
     * Saves the current music and sound-effect states, then turns both on if either is on.
     * sleepFrame restores them afterwards, so this must run first in each frame.
     */
    private static void pollKeys() {
        savedMusicEnabled = isMusicEnabled();
        savedSfxEnabled = isSfxEnabled();

        if (isMusicEnabled() || isSfxEnabled()) {
            setEnabled(true, true);
        }
    }

    private static void sleepFrame() {
        try {
            // A fixed 51 ms pause paces the loop. An interrupted sleep is ignored, and the audio
            // restore below still runs.
            Thread.sleep(51L);
        } catch (Exception e) {
        }

        setEnabledStopping(savedMusicEnabled, savedSfxEnabled, false);
    }

}
