/*
 * Loads the shipped data in src/main/resources through the game's own readers: the font, the text
 * index and packs, the logo banks, the menu image, the startup sprite sets, and every stage's map,
 * tiles, tile table and object table with the sprite sets it names.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Color;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/**
 * Each test builds its own emulator device first, and the game state it needs lives in static
 * fields of the classes under test.
 */
public class DataTest {

    /**
     * Gives MicroEmulator a device whose display can decode PNGs.
     */
    private static void setUpDevice() {
        final J2SEDeviceDisplay display = new J2SEDeviceDisplay(null);
        display.setIsColor(true);
        display.setNumColors(1 << 24);
        display.setNumAlphaLevels(256);
        display.setBackgroundColor(new Color(0xFFFFFF));
        display.setForegroundColor(new Color(0));
        final J2SEFontManager fonts = new J2SEFontManager();
        // The proxy answers only getDeviceDisplay and getFontManager and returns null for every
        // other Device method, so data loading must touch nothing else on the device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(DataTest.class.getClassLoader(),
                new Class[]{Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        return m.getName().equals("getDeviceDisplay") ? display
                                : m.getName().equals("getFontManager") ? fonts : null;
                    }
                }));
    }

    /**
     * Finds a GameApp method by exact name and parameter types, opens it even if private, and
     * invokes it with a null receiver, so only static methods work; an exception thrown inside
     * arrives wrapped in InvocationTargetException.
     */
    private static void call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameApp.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(null, args);
    }

    @Test
    public void startupDataLoads() throws Exception {
        setUpDevice();
        TextAudio.initGlyphs();
        TextAudio.loadFont(0);
        assertTrue(TextAudio.height > 0);
        TextAudio.seekFontFrame(2);
        TextAudio.initPacks();
        TextAudio.initChapters();
        // Each batchRequests entry is an index into packRequests, and that packRequests value is
        // what setLanguage takes for one language.
        assertEquals("both languages are present", 2, TextAudio.batchRequests.length);
        for (int i = 0; i < TextAudio.batchRequests.length; i++) {
            // Packs are unloaded before each language so every page below must come from that
            // language's pack alone.
            TextAudio.unloadPacks();
            TextAudio.setLanguage(TextAudio.packRequests[TextAudio.batchRequests[i]]);
            TextAudio.loadPack(0);
            for (int id = 0; id < 178; id++) {
                assertNotNull("text " + id, TextAudio.getPage(id));
            }
        }
        // The loop leaves the second language (i = 1) loaded, so page 16 is checked in that
        // language.
        assertEquals("New game", TextAudio.getPageText(16));
        // The image archive is read as two banks, entries 0 and 1, and must be released before the
        // sprite archive is acquired.
        ResourceArchive.acquire("i", 2, GameApp.imagePackBounds);
        for (int entry = 0; entry < 2; entry++) {
            FrameDecoder bank = new FrameDecoder();
            bank.decode(ResourceArchive.read(entry), 0, false);
            assertTrue(bank.width > 0 && bank.height > 0);
        }
        ResourceArchive.release();
        // The game opens it with Image.createImage("/menu_rotate2.png"), which needs a running MIDlet.
        assertNotNull(Image.createImage(GameApp.openResource("menu_rotate2.png")));
        ResourceArchive.acquire("s", 38, GameApp.spritePackBounds);
        for (int slot : new int[]{0, 17, 2, 5, 36, 8}) {
            Entity sheet = new Entity();
            // A sprite set uses two consecutive archive entries: frame data at
            // spriteResourceIds[slot] and its images at the next id.
            sheet.loadFrames(ResourceArchive.read(GameApp.spriteResourceIds[slot]), 0);
            sheet.loadImages(ResourceArchive.read(GameApp.spriteResourceIds[slot] + 1), 0);
            assertTrue(sheet.getFrameCount(127) > 0 && sheet.frameHeight(14, 0) > 0 && sheet.partWidths[4] > 0);
        }
        ResourceArchive.release();
    }

    @Test
    public void everyStageLoads() throws Exception {
        setUpDevice();
        // A fresh array keeps sheets loaded by another test from satisfying the checks below.
        GameApp.spriteSheets = new Entity[49];
        Class<?>[] none = {};
        for (int stage = 0; stage < 7; stage++) {
            GameApp.stageIndex = stage;
            call("loadTileMap", none);
            // Ten buckets are loaded per stage, each with the grid size that loadTileMap has just
            // set.
            for (int bucket = 0; bucket < 10; bucket++) {
                call("loadChunks", new Class[]{int.class, int.class, int.class}, GameApp.gridWidth, GameApp.gridHeight, bucket);
            }
            call("loadLevelData", none);
            call("loadLevel", none);
            // loadObjects fills loadedFlags with the sprite slots this stage uses, which the loop
            // below checks.
            call("loadObjects", new Class[]{boolean.class}, false);
            ResourceArchive.acquire("s", 38, GameApp.spritePackBounds);
            // Only slots 0 to 47 are checked, although the array holds 49.
            for (int slot = 0; slot < 48; slot++) {
                // A flagged slot must already have its sheet, and its image entry must load from
                // the archive.
                if (GameApp.loadedFlags[slot]) {
                    assertNotNull("sprite set of slot " + slot, GameApp.spriteSheets[slot]);
                    GameApp.spriteSheets[slot].loadImages(ResourceArchive.read(GameApp.spriteResourceIds[slot] + 1), 0);
                }
            }
            ResourceArchive.release();
        }
    }

    /** Issue 16: a bottom-anchored box whose text is taller than the box shows its last lines. */
    @Test
    public void aBottomAnchoredBoxShowsTheLastLinesThatFit() throws Exception {
        setUpDevice();
        TextAudio.initGlyphs();
        TextAudio.loadFont(0);
        GameApp.screenWidth = 240;
        GameApp.screenHeight = 320;
        // The 60 by 20 image is cleared to black, so any pixel whose colour bits are not zero was
        // drawn by the text.
        Image image = Image.createImage(60, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, 20);
        // The box is two text lines tall with five lines of text and a BOTTOM anchor, so only DDDD
        // and EEEEE should be drawn, on rows 0 and height.
        TextAudio.drawTextBox(g, TextAudio.encodeText("A\nBB\nCCC\nDDDD\nEEEEE"), 0, 0, 60, 2 * TextAudio.height, 0, Graphics.BOTTOM);
        // Glyphs are 4-pixel blocks 7 pixels apart: the fourth ends at x 24, the fifth at x 32.
        int[] rgb = new int[1];
        // A lit pixel at x 24 on row 0 means the first line has at least four glyphs.
        image.getRGB(rgb, 0, 1, 24, 0, 1, 1);
        assertNotEquals("DDDD on the first line", 0, rgb[0] & 0xFFFFFF);
        // Black at x 30 on row 0, inside where a fifth glyph would fall, means that line has
        // exactly four: DDDD, not EEEEE.
        image.getRGB(rgb, 0, 1, 30, 0, 1, 1);
        assertEquals(0, rgb[0] & 0xFFFFFF);
        // Lit at x 30 one line down means the second line has a fifth glyph, so it is EEEEE.
        image.getRGB(rgb, 0, 1, 30, TextAudio.height, 1, 1);
        assertNotEquals("EEEEE on the second", 0, rgb[0] & 0xFFFFFF);
    }
}
