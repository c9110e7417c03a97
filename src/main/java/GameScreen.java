/*
 * Holds the game canvas's shared state as static fields and provides the resource-pack reader
 * behind it, plus byte-decoding helpers and a few startup hooks. Packs are chosen with
 * openResourceSet, which stores a base name and a table of entry boundaries. readResource then
 * maps a global entry index to a pack. When that pack differs from the one held, it opens the pack
 * and reads its size header. It then seeks forward to the entry, reopening the pack only when it
 * must move backwards. closeResource releases the stream so the next read starts over, loadConfig
 * applies optional overrides, and readInfoUrl and openPlatformUrl set the flags that hasInfoUrl
 * and isPlatformRequested report.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Every field is static, so all callers share a single copy of this state, whichever GameScreen
 * object they reach it through.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Like SPRITE_BOUNDS, the tables FONT_BOUNDS, TILE_BOUNDS, LEVEL_BOUNDS and PICTURE_BOUNDS ascend in the way
     * packBounds must; {0, 3} describes one pack holding entries 0 to 2.
     */
    public static final int[] FONT_BOUNDS = {0, 3};
    /**
     * Ends with a repeated 50, which forms an empty last range that no index can select.
     */
    public static final int[] SPRITE_BOUNDS = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 37,
            38, 40, 42, 44, 46, 48, 50, 50};
    public static final int[] TILE_BOUNDS = {0, 3, 4};
    public static final int[] LEVEL_BOUNDS = {0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30};
    public static final int[] PICTURE_BOUNDS = {0, 2};
    /**
     * Base name to which readResource appends the pack number.
     */
    public static String baseName;
    /**
     * Name of the held pack, opened again whenever readResource has to move backwards.
     */
    public static String packName;
    /**
     * Ascending boundaries set by openResourceSet: pack i holds the global indices from element i
     * up to but not including element i+1.
     */
    public static int[] packBounds;
    /**
     * Number of the pack whose stream and tables are held, or -1 when none is, which forces
     * readResource to load a header.
     */
    public static int heldPack;
    /**
     * Entry count of the held pack.
     */
    public static int packEntryCount;
    /**
     * Byte offset of each entry from the start of the held pack, header included.
     */
    public static int[] entryOffsets;
    /**
     * Byte size of each entry in the held pack, as read from its header.
     */
    public static int[] entrySizes;
    /**
     * Open stream of the held pack, expected to sit at position streamPos.
     */
    public static InputStream resourceStream;
    /**
     * Byte position readResource assumes resourceStream is at; comparing it with an entry's offset
     * decides between skipping forward and reopening.
     */
    public static int streamPos;
    /**
     * Set only after openPlatformUrl finishes a request without an exception.
     */
    public static boolean urlOpened;
    /**
     * Set by readInfoUrl when the info URL property is non-blank.
     */
    private static boolean infoUrlFound;
    /**
     * Target handed to the midlet's platformRequest; openPlatformUrl clears it before use.
     */
    public static String pendingUrl;
    public static String infoUrl;
    private static char[] charTable;
    public static byte spaceWidth;
    public static int lineHeight;
    private static int bitStateA;
    private static int bitStateB;
    private static byte[] glyphWidths;
    private static byte[] glyphHeights;
    private static byte[] glyphLifts;
    private static byte[] glyphSourceX;
    private static byte[] glyphSourceY;
    private static short[] charPageIndex;
    private static byte[] partGlyphs;
    private static byte[] partOffsetX;
    private static byte[] partOffsetY;
    private static Loader pendingState;
    private static int baseOffset;
    private static int charSpacing;
    private static long startTime;
    private static int counterW;
    private static short cameraX;
    private static short cameraY;
    private static boolean animating;
    public static byte[][] levelData;
    public static byte[][] frameCache;
    private static short[] frameTimes;
    private static byte[][] tileRows;
    private static int markedCount = 0;
    private static byte[][] decodedFrames;
    public static byte currentPack;
    private static short[] itemCounts = new short[39];
    /**
     * Five rows, each null until assigned.
     */
    private static short[][] frameTable = new short[5][];
    private static byte cacheHead;
    private static int lineGap;
    public static byte[][] packNames;
    public static int[] availableEntries;
    public static int[] packKeys;
    public static boolean hasPacks;
    public static boolean storageDisabled = false;
    public static byte saveErrorState = 0;
    private static int[] soundPriority;
    /**
     * Stays 40 unless loadConfig reads a nonzero override for it; sampleVolume follows the same
     * rule with the second byte.
     */
    private static byte midiVolume;
    private static byte sampleVolume;
    private static boolean musicEnabled;
    private static boolean soundEnabled;
    private static boolean soundSuspended;
    public static boolean soundThreadStarted;
    private static boolean resuming;
    private static boolean loadingTrack;
    private static int currentTrack;
    private static Player musicPlayer;
    private static InputStream trackStream;
    private static int playTimer;
    private static boolean flagN;
    public static int repeatCount;
    private static String[] mimeTypes;
    private static int mimeIndex;
    private static int counterC;
    public static Thread gameThread;
    private static PlayerTask currentScreen;
    private static boolean flagO;
    private static boolean flagP;
    private static boolean cheatsEnabled;
    public static int pendingTrack;
    public static int pendingRepeats;
    public static int pendingStop;
    public static int pendingFinish;
    public static int score;
    public static long currentTick;
    public static long heldKeys;
    public static long pendingTicks;
    public static long elapsedMillis;
    private static long lastInputTime;
    private static int counterD;
    private static int codeBuffer;
    private static int codeModulus;
    private static boolean ready;
    private static long lastFrameTime;
    private static final int[][] keyCodeMap;
    public static int stateCounter;
    public static GameScreen instance;
    public static boolean fastForward;
    private static long elapsedTime;
    private static long deadline;
    public static int canvasFlags;
    private static Graphics screenGraphics;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Stays -1 unless loadConfig reads a nonzero short.
     */
    public static short configShort;
    private static byte modeByte;
    public static Wolfman midlet;
    public static long keyIndex;
    public static long elapsedTicks;
    public static int cameraX2;
    public static int counterL;
    public static int counterP;
    public static int coinCount;
    public static int savedCoinCount;
    private static int actionDelay;
    public static int counterT;
    public static int scrollX;
    public static int coins;
    private static int menuSubstate;
    public static int keyCode;
    public static int cameraY2;
    public static int cursorY;
    public static int delayCounter;
    public static boolean paused;
    public static boolean gameOver;
    public static int bonusX;
    public static int bonusY;
    public static int bonusValue;
    public static int bonusTimer;
    public static int coinBonus;
    public static int countF;
    public static boolean running;
    public static int scrollbarWidth;
    public static long frameCounter2;
    public static long currentTime;
    private static Unit currentDialog;
    private static Loader dataLoaderA;
    public static int splashTicks;
    private static Loader dataLoaderB;
    private static int introTicks;
    public static int fadeCounter;
    private static boolean flagS;
    private static boolean bonusAwarded;
    private static boolean canRestart;
    public static int countJ;
    public static int countK;
    public static boolean flagK4;
    public static int animationTick;
    public static boolean flagJ4;
    public static byte[] imageData;
    public static boolean[] keyFlags;
    public static int frameCount;
    public static byte[] headerData;
    public static byte[] footerData;
    public static int readOffset;
    public static Graphics2 camera;
    public static boolean[] visitedFlags;
    public static int countO;
    public static Unit[] sprites;
    public static int blockerCount;
    public static Unit[] blockers;
    public static int countQ;
    public static Unit[] exits;
    public static int countR;
    public static Unit[] enemies;
    public static int countS;
    public static Unit[] enemies2;
    public static int actorCount;
    public static Unit[] actors;
    public static int countU;
    public static Unit[] npcs;
    public static int collisionCount;
    public static short[][] collisionMap;
    public static int cannonCount;
    public static Unit[] cannons;
    public static int bulletCount;
    public static Unit[] bullets;
    public static int platformCount;
    public static Unit[] platforms;
    public static int conveyorCount;
    public static Unit[] conveyors;
    public static int chestCount;
    public static Unit[] bullets2;
    public static int bulletCount2;
    public static Unit[] crates;
    public static int hazardCount;
    public static int[] hazardIndices;
    public static int hazardMaxX;
    public static int hazardMaxY;
    public static int decorCount;
    public static byte[] decorKinds;
    public static byte[] decorFrames;
    public static short[] hitTable;
    public static short[] objectPosY;
    public static byte[] decorDepths;
    public static boolean deferring;
    public static int deferredCount;
    public static Unit[] deferredObjects;
    public static Unit player;
    public static int camX;
    public static int activeLayer;
    public static int maxCamX;
    public static int maxCamY;
    public static int cameraVelX;
    public static int activeSprite;
    public static Entity[] sprites2;
    public static byte[] levelBytes;
    public static byte[] savedState;
    public static boolean noSavedState;
    public static short headerWidth;
    public static boolean dirtyFlag;
    public static boolean clampCamera;
    public static int clipLeft;
    public static int clipRight;
    public static int gameMode;
    public static int cameraHoldTicks;
    public static boolean initialized;
    public static int timeLeft;
    public static int levelIndex;
    public static boolean flagP3;
    public static boolean unloadPending;
    public static int[] levelSizes;
    private static int[] indexC;
    private static int[] indexD;
    public static int blinkCounter;
    public static int scrollCol;
    public static int scrollRow;
    public static int bufferCol;
    public static int bufferRow;
    public static byte[] neededFrames;
    public static short shortC;
    public static byte[] bufferJ;
    public static short imageWidth;
    public static short imageHeight;
    public static boolean fixedView;
    public static Image backgroundImage;
    public static Graphics bufferGraphics;
    public static short frameWidth;
    public static short frameHeight;
    public static Image[] frameImages;
    public static int tileColumnCount;
    public static int tileRowCount;
    public static int viewX;
    public static int bottomMargin;
    public static int readPos;
    public static byte[] bufferK;
    public static int mapRepeat;
    public static byte[] bufferL;
    public static byte[] bufferM;
    public static Unit[] hudSprites;
    public static int[] hudLayout;
    public static int[] barBounds;
    public static int alertBlink;
    public static int countAF;
    public static int barWidth;
    public static boolean hudDirty;
    public static int shownScore;
    public static int shownEnergy;
    public static boolean alertPending;
    public static int shownInventory;
    public static int statusTop;
    public static boolean compactLayout;
    public static int animState;
    public static int animIndex;
    public static int[] popupTextIds;
    public static int menuOwner;
    public static int menuHeight;
    public static int menuStep;
    public static int menuRows;
    public static int scrollPos;
    public static boolean emptyMenu;
    public static int[] cursorXs;
    public static int[] cursorYs;
    public static int menuTop;
    public static boolean menuAllowEscape;
    public static int lastCommand;
    public static boolean commandSent;
    public static boolean volumeLocked;
    public static int volumeLevel;
    public static int[] modeItems;
    public static int visibleCount;
    public static int selectedItem;
    public static int firstDrawnRow;
    public static int[] historyItems;
    public static int mode;
    public static int[] modeHistory;
    public static int listOffset;
    public static int bonusTimer2;
    public static int[][] gridA;
    public static int bonusLimit;
    public static boolean altSkin;
    public static int[] singleTextIds;
    public static byte[][] trackLeftLabels;
    public static byte[][] trackRightLabels;
    public static byte[][] trackPanelTexts;
    public static int cursorLine;
    public static byte[] levelUnlocked;
    public static boolean extraMenu;
    public static Unit[] hostiles;
    public static Unit board;
    public static int upArrowTimer;
    public static int downArrowTimer;
    public static int barX;
    public static int barY;
    public static boolean leftSoftPressed;
    public static boolean rightSoftPressed;
    public static int soundSetting;
    public static int arrowDir;
    public static int selectedTrack;
    public static boolean offerPackList;
    public static int[] endingTexts;
    public static int rowCapacity;
    public static int firstVisible;
    public static int bannerHeight;
    public static byte byteD;
    public static byte cursorDirection;
    public static boolean cursorAnimDone;
    public static int slideOffset;
    private static boolean savedMusicEnabled;
    private static boolean savedSfxEnabled;
    public static boolean leftDirection;
    public static int[] aboutTextIds;
    public static int[][] menuItems;
    public static byte[][] actions;
    public static int[] helpIds;
    public static final byte[] bufferO;
    public static int[] spriteSetIds;
    public static int focusIndex;
    public static char[] charBuffer;
    public static String[] labels;
    public static String[] namesB;
    public static char[] charSet;
    public static String[] namesC;
    public static int[] indexZ;
    public static int[] indexA3;
    public static int countBp;
    public static int carrierId;
    public static int countBr;
    public static char[] charsC;

    static {
        int[] keyBits = {32768, 32769, 32770, 32771, 32772, 32773, -1, -1, -1, -1, -1, -1, -1, -1, 32774, 32775, -1,
                -1, -1, -1, -1};
        soundPriority = new int[]{10, 10, 10, 10, 10, 10, 1, 1};
        midiVolume = 40;
        sampleVolume = 40;
        musicEnabled = true;
        soundEnabled = true;
        soundSuspended = false;
        soundThreadStarted = false;
        resuming = false;
        loadingTrack = false;
        currentTrack = -1;
        flagN = false;
        // mimeIndex -1 marks that neither of these types has been picked yet.
        mimeTypes = new String[]{"audio/midi", "audio/x-wav"};
        mimeIndex = -1;
        flagO = false;
        flagP = false;
        pendingTrack = -1;
        pendingRepeats = 0;
        pendingStop = -1;
        pendingFinish = -1;
        currentTick = 0L;
        heldKeys = 0L;
        pendingTicks = 0L;
        elapsedMillis = 0L;
        lastInputTime = 0L;
        counterD = 0;
        ready = true;
        // One row per entry; only the first twenty rows hold nonzero codes, and every later row
        // holds 0.
        keyCodeMap = new int[][]{{KEY_NUM0}, {KEY_NUM1}, {KEY_NUM2}, {KEY_NUM3}, {KEY_NUM4}, {KEY_NUM5}, {KEY_NUM6},
                {KEY_NUM7}, {KEY_NUM8}, {KEY_NUM9}, {KEY_POUND}, {KEY_STAR}, {-6}, {-7},
                {-5}, {-3}, {-4}, {-1}, {-2}, {-32766}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
        fastForward = true;
        deadline = 0L;
        canvasFlags = 1;
        screenGraphics = null;
        // Starting screen size; code reading these before they are updated sees 128 by 160.
        screenWidth = 128;
        screenHeight = 160;
        modeByte = 0;
        short[] cosineTable = {1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848,
                829, 809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275,
                241, 207, 173, 139, 104, 69, 34, 0};
        counterT = 0;
        scrollX = 0;
        coins = 0;
        menuSubstate = 0;
        cursorY = 0;
        paused = false;
        gameOver = false;
        bonusX = 0;
        bonusY = 0;
        bonusValue = 0;
        bonusTimer = 0;
        coinBonus = 0;
        countF = 0;
        running = true;
        new Random();
        frameCounter2 = 0L;
        currentTime = 0L;
        fadeCounter = 30;
        countJ = 0;
        countK = 0;
        animationTick = 0;
        flagJ4 = false;
        imageData = null;
        byte[] chunkHeader = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
        camera = new Graphics2();
        visitedFlags = new boolean[48];
        sprites = null;
        blockers = null;
        exits = null;
        enemies = null;
        enemies2 = null;
        actors = null;
        npcs = null;
        collisionCount = 0;
        collisionMap = null;
        cannons = null;
        bullets = null;
        platforms = null;
        conveyors = null;
        bullets2 = null;
        crates = null;
        hazardIndices = null;
        hazardMaxX = 0;
        hazardMaxY = 0;
        decorKinds = null;
        decorFrames = null;
        hitTable = null;
        objectPosY = null;
        decorDepths = null;
        // Fixed room for 128 deferred entries.
        deferredObjects = new Unit[128];
        player = null;
        noSavedState = true;
        headerWidth = 0;
        dirtyFlag = false;
        clampCamera = false;
        cameraHoldTicks = -1;
        timeLeft = 0;
        byte[] indexes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
                25, 26, 27, 28, 29};
        levelSizes = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        indexC = null;
        indexD = null;
        blinkCounter = 0;
        shortC = 0;
        frameImages = null;
        tileColumnCount = 0;
        tileRowCount = 0;
        bufferK = null;
        mapRepeat = 1;
        hudSprites = new Unit[9];
        hudLayout = new int[4];
        barWidth = 0;
        emptyMenu = false;
        cursorXs = new int[3];
        cursorYs = new int[3];
        menuAllowEscape = false;
        lastCommand = -1;
        commandSent = false;
        volumeLocked = false;
        volumeLevel = 1000;
        selectedItem = -1;
        firstDrawnRow = 1;
        historyItems = new int[]{-1, -1, -1};
        mode = -1;
        modeHistory = new int[]{-1, -1, -1};
        // Fixed capacities: gridA has 150 rows of two ints, and hostiles further down has 150
        // slots.
        gridA = new int[150][2];
        singleTextIds = new int[1];
        extraMenu = true;
        hostiles = new Unit[150];
        leftSoftPressed = false;
        rightSoftPressed = false;
        soundSetting = 0;
        arrowDir = 0;
        selectedTrack = 0;
        firstVisible = -1;
        bannerHeight = 0;
        cursorDirection = -1;
        cursorAnimDone = false;
        slideOffset = 0;
        aboutTextIds = new int[]{71, 73, 75, 78};
        // menuItems and actions below both have 33 rows, and most rows have the same length in each
        // table.
        menuItems = new int[][]{new int[0], {98, 99, 100, 84, 227}, new int[0],
                {22, 65547, 16, 27, 12, 35, 65539, 13, 15, 227}, {17, 232, 233, 15, 227}, new int[0],
                {27, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 15, 234}, {12, 103, 31, 96, 7, 65763, 65550, 15, 234},
                {28, 227, 234}, {227, 227, 227}, {19, 232, 233, 15, 227}, {18, 227, 234},
                {20, 26, 65557, 12, 35, 23, 15, 227}, {35, 91, 92, 93, 94, 12, 96, 18, 15, 234}, {228, 15, 227},
                {229, 232, 233, 15, 227}, {227, 15, 227}, {24, 232, 233, 15, 227}, {25, 232, 233}, {20, 227, 234},
                new int[0], new int[0], {91, 227, 234}, {92, 227, 234}, {93, 227, 234}, {94, 227, 234}, {12, 227, 234},
                {96, 227, 234}, {18, 227, 234}, {227, 15, 227}, {227, 15, 227}, {4, 232, 233, 15, 227},
                {227, 227, 227, 227, 227}};
        actions = new byte[][]{new byte[0], {0, 15, 15, 15, 0}, new byte[0], {0, 4, 3, 5, 7, 25, 10, 11, 21, 0},
                {0, 22, 23, 21, 0}, {0, 12, 12, 12, 14}, {0, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 14},
                {0, 0, 28, 0, 43, 0, 44, 21, 14}, {0, 0, 14}, {15, 0, 14}, {0, 22, 23, 21, 0}, {0, 0, 14},
                {0, 18, 26, 7, 25, 19, 21, 0}, {0, 33, 34, 39, 35, 36, 37, 38, 21, 14}, {0, 24, 0}, {0, 27, 23, 21, 0},
                {0, 19, 0}, {0, 22, 23, 21, 0}, {0, 22, 23, 21, 0}, {0, 0, 29}, new byte[0], new byte[0], {0, 0, 14},
                {0, 0, 14}, {0, 0, 14}, {0, 0, 14}, {0, 0, 14}, {0, 0, 14}, {0, 0, 14}, {0, 40, 0}, {0, 40, 0},
                {0, 22, 23, 21, 0}, {0, 0, 0, 0, 0}};
        int[] sizeTable = {5, 4, 10};
        helpIds = new int[]{54, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 128};
        bufferO = new byte[]{1, 2, 3, 0, 6, 0, 0, 0, 0, 0};
        // Holds 48 entries, the same count as visitedFlags.
        spriteSetIds = new int[]{8, 0, 0, 10, 12, 36, 0, 4, 2, 0, 0, 14, 16, 0, 18, 0, 0, 20, 22, 24, 0, 0, 0, 26, 0, 28, 0,
                30, 32, 34, 0, 0, 38, 40, 42, 44, 46, 6, 0, 0, 0, 0, 0, 48, 0, 0, 0, 0};
        focusIndex = -1;
        charBuffer = new char[]{'A', 'B', '0', '1', 'W', 'X', 'Z', '2', 'R', 'S', 'T', '5', '3', '4', 'F', 'G', '6',
                '7', 'H', 'I', '8', '9', 'C', 'D', 'E', 'N', 'L', 'K', 'J', 'M', 'P', 'U'};
        labels = new String[]{"WOLFMAN", "HOWLING", "SLASHED", "RAVAGED"};
        namesB = new String[]{"OTHER", "Verizon", "ATT", "T-Mobile", "Sprit/Nextel", "Alltel", "US Cellular",
                "Roger/Fido"};
        // charSet and charBuffer refer to one array rather than a copy, so a change through either
        // name shows in both; namesC shares labels the same way.
        charSet = charBuffer;
        namesC = labels;
        indexZ = new int[4];
        indexA3 = null;
        countBp = 0;
        carrierId = 3;
        countBr = -1;
        charsC = new char[]{'0', '0', '0', '0', '0', '0', '0', '0', '0'};
    }

    /**
     * Records only the pack base name and the boundary table; no stream is touched here. Resetting
     * heldPack to -1 makes the next readResource load a header even when a pack with the same
     * number was held, since the base name may have changed. Any stream still open is closed by
     * readResource itself before the new pack opens.
     */
    private static void openResourceSet(String name, int index, int[] indices)
    {
    	baseName = name;
        packBounds = indices;
        heldPack = -1;
    }
    
    /**
     * Drops the offset and size tables and closes the held pack. A failure to close, including
     * when no stream is open, is swallowed so the remaining steps still run. Setting heldPack to
     * -1 makes the next readResource rebuild the tables rather than index the null arrays.
     */
    private static void closeResource()
    {
    	entryOffsets = null;
    	entrySizes = null;
    	try {
       	resourceStream.close();
      	} catch(Exception exception){}
    	resourceStream = null;
    	// Requests a collection so the dropped tables and stream can be reclaimed before the next
    	// pack loads.
    	System.gc();
    	heldPack = -1;
    }
    
    // Reads one entry from the pack file holding the given index; each pack starts with a table of entry sizes
    private static byte[] readResource(int index)
    {
       	try
        {        	
        	// newIndex stays -1 when the index lies outside every range; the array accesses below
        	// then throw, and the catch turns that into a null result.
        	int newIndex = -1;
        	// Ranges are half-open: with boundaries {0, 3, 4}, indices 0 to 2 fall in pack 0 and
        	// index 3 in pack 1, while index 4 matches nothing.
        	for (int i = 0; i < packBounds.length-1; i++)
        	{
        		if (index >= packBounds[i] && index < packBounds[i+1])
        		{
        			newIndex = i;
        			break;
        		}
        	}
        	
            // The header is read only when the entry lies in a pack other than the one held, so
            // consecutive reads within one pack reuse the tables and the open stream.
            if (heldPack != newIndex)
            {
            	heldPack = newIndex;
                // The pack's entry count is the gap between its two boundaries.
                packEntryCount = packBounds[newIndex+1] - packBounds[newIndex];
                entryOffsets = new int[packEntryCount];
                entrySizes = new int[packEntryCount];
                // The pack name is the base name followed by the pack number, so base "lv" with
                // pack 1 gives "lv1".
                packName = baseName + heldPack;
                if(resourceStream != null)
                {
                    resourceStream.close();
                    resourceStream = null;
                }
                resourceStream = (openResource(packName));
                // The header holds one 4-byte little-endian size per entry, so after it is read
                // the stream sits at four times the count.
                streamPos = 4 * packEntryCount;
                // The first entry begins right after the header.
                entryOffsets[0] = streamPos;
                for(int j = 0; j < packEntryCount; j++)
                    entrySizes[j] = readIntFromStream(resourceStream);
                // Offsets are running sums of the sizes: sizes {10, 20, 5} give a 12-byte header
                // and offsets 12, 22 and 42.
                for(int j = 1; j < packEntryCount; j++)
                    entryOffsets[j] = entryOffsets[j - 1] + entrySizes[j - 1];

            }
            // Position of the entry within its pack; with boundaries {0, 3, 4}, index 3 gives 0.
            int idx = index - packBounds[heldPack];

            // Skip forward when possible, otherwise reopen the pack and seek from its start
            if(entryOffsets[idx] > streamPos)
                resourceStream.skip(entryOffsets[idx] - streamPos);
            else
            if(entryOffsets[idx] < streamPos)
            {
                // The stream is only ever moved forward here, so going back means opening the pack
                // again and skipping from its start to the entry's offset.
                resourceStream.close();
                resourceStream = (openResource(packName));
                resourceStream.skip(entryOffsets[idx]);
            }
            int l = entrySizes[idx];
            byte buf[] = new byte[l];
            resourceStream.read(buf, 0, l);
            // streamPos now points just past this entry, so reading the next entry of the same pack
            // needs no skip. Continuing the example, reading entry 2 right after the header skips
            // 30 bytes to reach 42, reads 5 bytes and leaves streamPos at 47. A later read of entry
            // 0 at offset 12 then takes the reopen path.
            streamPos = entryOffsets[idx] + l;
            return buf;
        }
        catch(Exception exception)
        {
            // Any I/O failure or out-of-range index prints the trace and yields null, so callers
            // must handle a null result.
            exception.printStackTrace();
        }
        return null;
    }
    
    /**
     * Widens a byte to the range 0 to 255, so byte -1 reads as 255.
     */
    public static short readUnsignedByte(byte data[], int index)
    {
        return (short)(data[index] & 0xff);
    }
    /**
     * Reads two bytes, low byte first: {0x34, 0x12} gives 0x1234. The cast back to short makes
     * values from 0x8000 up negative, so {0x00, 0x80} gives -32768.
     */
    public static short readShortLE(byte data[], int index)
    {
        return (short)((data[index] & 0xff) + ((data[index + 1] & 0xff) << 8));
    }

    /**
     * Reads two bytes, high byte first, as a value from 0 to 65535: {0x12, 0x34} gives 0x1234 and
     * {0xFF, 0xFF} gives 65535. Because + binds tighter than &, the mask applies to the whole sum.
     */
    private static int readUnsignedShortBE(byte data[], int index)
    {
        return (data[index + 1] & 0xff) + ((data[index] & 0xff) << 8) & 0xffff;
    }
    /**
     * Reads four bytes, low byte first, as a signed int, so a top byte of 0x80 or above yields a
     * negative result.
     */
    public static int readIntLE(byte data[], int index)
    {
        return (data[index] & 0xff) | ((data[index + 1] & 0xff) << 8) | ((data[index + 2] & 0xff) << 16) | ((data[index + 3] & 0xff) << 24);
    }

    /**
     * Uses the same little-endian layout as readIntLE, but reads straight from a stream. Java
     * evaluates the operands left to right, so the first byte read becomes the lowest. An
     * IOException yields 0, which readResource would take as a zero-length entry.
     */
    private static int readIntFromStream(InputStream stream)
    {
        try
        {
            return (stream.read() & 0xff) + ((stream.read() & 0xff) << 8) + ((stream.read() & 0xff) << 16) + ((stream.read() & 0xff) << 24);
        }
        catch(IOException exception)
        {
            return 0;
        }
    }

    // Loads optional overrides from "c.p"; zero values keep the defaults
    private static void loadConfig()
    {
        // Reset first, so -1 means no override whether the file is absent, too short, or holds
        // zero in that field.
        configShort = -1;
        try
        {
            DataInputStream stream;
            byte volume;
            // Byte layout: the midiVolume byte, the sampleVolume byte, one ignored byte, then a big-endian
            // short as DataInputStream reads it. If a read throws part way through, the overrides
            // already applied stay in place.
            if((volume = (stream = openResource("c.p")).readByte()) != 0)
                midiVolume = volume;
            if((volume = stream.readByte()) != 0)
                sampleVolume = volume;
            stream.readByte();
            short value;
            if((value = stream.readShort()) != 0)
                configShort = value;
            stream.close();
            return;
        }
        catch(Throwable throwable) { }
    }

    /**
     * Reports whether readInfoUrl found a non-blank info URL; it is false until readInfoUrl
     * succeeds.
     */
    private static boolean hasInfoUrl()
    {
        return infoUrlFound;
    }

    /**
     * Reports whether openPlatformUrl has completed a platform request.
     */
    private static boolean isPlatformRequested()
    {
        return urlOpened;
    }

    /**
     * Does nothing when no target is set. The target is cleared before the request, so each one is
     * tried at most once, even when the request throws.
     */
    private static void openPlatformUrl()
    {
        if(pendingUrl != null)
        {
            String s = pendingUrl;
            pendingUrl = null;
            try
            {
                midlet.platformRequest(s);
                // Waits half a second after the request before marking it done; a failure before
                // this point leaves urlOpened unchanged.
                Thread.sleep(500L);
                urlOpened = true;
                return;
            }
            catch(Exception exception)
            {
                return;
            }
        }
    }

    private static void readInfoUrl()
    {
        try
        {
            // Reads the application's info URL property and trims it.
            infoUrl = midlet.getAppProperty("MIDlet-Info-URL").trim();
            // A blank value leaves infoUrlFound as it was; only a non-empty trimmed value sets it.
            if(infoUrl.length() > 0)
                infoUrlFound = true;
            return;
        }
        catch(Exception exception)
        {
            // Any exception from the lookup or the trim clears the flag.
            infoUrlFound = false;
        }
    }
}
