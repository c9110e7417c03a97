/*
 * Runs a full-screen game canvas whose static state covers coded text, save records, music and
 * sound effects, and key input. Text is stored as codes that index a character table and is loaded
 * a block at a time on demand. updateReveal uncovers it one character at a time, and drawTextBlock
 * lays it out line by line from a break table. Sound requests are written into pending fields and
 * carried out by a separate thread running runSoundLoop, with pause, resume and suspend handshakes
 * through shared flags. Key events become action bit masks that updateInput, isTapped and isHeld
 * read each frame; the two-argument constructor must run first because it sets instance, midlet,
 * screen size and graphics.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All fields and helpers are static, so they assume a single canvas; the no-argument constructor
 * sets none of the shared state that the two-argument one prepares.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static final int[] FONT_BOUNDS = {0, 3};
    public static final int[] SPRITE_BOUNDS = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 37,
            38, 40, 42, 44, 46, 48, 50, 50};
    public static final int[] TILE_BOUNDS = {0, 3, 4};
    public static final int[] LEVEL_BOUNDS = {0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30};
    public static final int[] PICTURE_BOUNDS = {0, 2};
    public static int sharedValue;
    public static int[] timingTable;
    public static InputStream resourceStream;
    public static int statusValue;
    private static boolean readyFlag;
    public static String primaryText;
    public static String secondaryText;
    private static char[] charTable;
    public static byte currentPack;
    public static int lineHeight;
    private static byte[] workBuffer;
    private static long revealTimer;
    private static int revealTextId;
    private static short revealedChars;
    private static short charDelay;
    private static boolean animating;
    public static byte[][] textBlocks;
    private static short[] blockKeys;
    private static byte[][] textCache;
    public static byte pageIndex;
    private static short[][] frameTable = new short[5][];
    private static int lineGap;
    /**
     * Once set, storageDisabled makes readRecord and writeRecord return at once for the rest of
     * the run.
     */
    public static boolean storageDisabled = false;
    /**
     * Holds 0 when there is no error, 1 right after a failed writeRecord, and 2 while
     * handleSaveError waits for a key.
     */
    public static byte saveErrorState = 0;
    private static int[] soundPriority;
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
    private static int mimeIndex;
    private static boolean looping;
    public static int repeatCount;
    private static String[] mimeTypes;
    private static int queuedTrack;
    private static int queuedRepeats;
    public static Thread soundThread;
    private static SoundTask soundTask;
    private static boolean soundIdle;
    private static boolean pauseRequested;
    private static boolean soundLoopActive;
    public static int pendingTrack;
    public static int pendingRepeats;
    public static int pendingStop;
    public static int pendingFinish;
    public static int score;
    public static long keyState;
    public static long pendingTicks;
    public static long elapsedMillis;
    public static long heldKeys;
    private static long time;
    private static int listSize;
    private static int cheatCounter;
    private static int secondary;
    private static boolean codeEntry;
    private static long published;
    /**
     * Row i lists the device key codes that set action bit i; a code listed in several rows sets
     * several bits at once.
     */
    private static final int[][] keyCodeMap;
    public static int lives;
    public static GameScreen instance;
    private static long elapsedTime;
    private static long deadline;
    public static int canvasFlags;
    private static Graphics screenGraphics;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    public static short activeId;
    private static byte modeByte;
    public static Wolfman midlet;
    public static int screenOffset;
    public static int x;
    public static int y;
    public static int z;
    public static int coinBonus;
    public static int cameraX2;
    public static int cameraY2;
    public static int cursorY;
    public static int delayCounter;
    private static boolean hiddenFlag;
    public static byte[] imageData;
    public static boolean[] keyFlags;
    public static Decompressor decompressor;

    // Returns the cached text, or loads the block that holds it.
    private static byte[] getTextBytes(int id) {
        // A cache hit returns at once. On a miss, the whole block is loaded and registered once,
        // and the block's bytes are returned, so later misses in the same block skip loadBlock.
        if (textCache[id] == null) {
            int block = blockIndexOf(id);
            if (textBlocks[block] == null) {
                textBlocks[block] = loadBlock(block);
                registerBlock(resolveBlock(blockKeys[block], false));
            }
            return textBlocks[block];
        }
        return textCache[id];
    }

    // Maps each character to its index in the character table; '\n' becomes -2 (254).
    private static byte[] encodeText(String text) {
        int length = text.length();
        char[] chars = text.toCharArray();
        byte[] encoded = new byte[length];
        for (int i = 0; i < length; i++) {
            char ch;
            if ((ch = chars[i]) != '\n') {
                int j;
                for (j = 0; j < charTable.length; j++) {
                    if (ch == charTable[j]) {
                        encoded[i] = (byte) (j & 0xff);
                        break;
                    }
                }
                // Running off the end of the table means a character has no code, and the whole
                // text is rejected with null rather than a partial encoding.
                if (j == charTable.length) {
                    return null;
                }
            } else {
                // Stored as a byte, -2 reads back as 254 once masked, which is the value
                // decodeText turns back into a newline.
                encoded[i] = -2;
            }
        }
        return encoded;
    }

    private static String decodeText(byte[] encoded) {
        if (encoded == null) {
            return "";
        }
        int length = encoded.length;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int index;
            // Masking with 0xff reads each code as 0 to 255, so codes above 127 still index the
            // table and the newline code shows up as 254.
            if ((index = encoded[i] & 0xff) == 254) {
                buffer.append('\n');
            } else {
                buffer.append(charTable[index]);
            }
        }
        return buffer.toString();
    }

    private static int lineCount(int id, int width) {
        short[] breaks;
        // The break array holds three header entries, then an end index and a width for each line,
        // so an array of 9 entries gives (9 - 3) / 2 = 3 lines.
        return ((breaks = getLineBreaks(id, width)).length - 3) / 2;
    }

    private static String getTextString(int id) {
        return decodeText(getTextBytes(id));
    }

    private static int getTextWidth(int id) {
        return textWidth(getTextBytes(id));
    }

    private static boolean isTextCached(int id) {
        if (textCache[id] != null) {
            return true;
        }
        return false;
    }

    // Starts revealing a text one character per delay step.
    private static void startReveal(int textId, int delay) {
        revealTimer = 0L;
        revealedChars = 0;
        revealTextId = textId;
        charDelay = (short) delay;
        animating = true;
    }

    /**
     * Adds delta to the timer and reveals one more character for each full charDelay that has
     * passed. With charDelay 50 and delta 120, two characters appear and 20 ms carry over. The
     * method returns true when revealedChars reaches length - 1, and keeps returning true on later
     * calls after animating has stopped.
     */
    private static boolean updateReveal(long delta) {
        int length = getTextBytes(revealTextId).length;
        if (animating) {
            revealTimer += delta;
            while (revealTimer > charDelay) {
                revealTimer -= (long) charDelay;
                revealedChars++;
                if (revealedChars == length - 1) {
                    animating = false;
                    return true;
                }
            }
        } else if (revealedChars == length - 1) {
            return true;
        }
        return false;
    }

    private static boolean isRevealing() {
        return animating;
    }

    /**
     * Continues from the current revealedChars and timer, unlike startReveal, which restarts at
     * zero.
     */
    private static void resumeReveal() {
        animating = true;
    }

    // Draws the revealed part of the current text; returns true once every line fits on screen.
    private static boolean drawTextBlock(Graphics graphics, int left, int top, int width, int height, int startLine,
            int align) {
        byte[] text = getTextBytes(revealTextId);
        short[] breaks;
        int lines = ((breaks = getLineBreaks(revealTextId, width)).length - 3) / 2;
        if (startLine >= lines) {
            return true;
        }
        int drawX = left;
        int step = lineHeight + lineGap;
        int from = 0;
        // Align bit 2 centres the block vertically. With height 100, a step of 12 and 3 lines, the
        // margin is (100 - 36) / 2 = 32. When the lines overflow the box, the offset is instead
        // the leftover height % step halved, here 4 / 2 = 2.
        if ((align & 2) != 0) {
            int margin;
            int base;
            int shift;
            if ((margin = (height - lines * step) / 2) > 0) {
                base = top;
                shift = margin;
            } else {
                base = top;
                shift = height % step / 2;
            }
            top = base + shift;
        }
        boolean center = false;
        boolean right = false;
        // Align bit 1 anchors lines at the middle of the box and bit 8 at its right edge; each
        // line is then shifted by half or all of the width stored after its end index.
        if ((align & 1) != 0) {
            drawX += width >> 1;
            center = true;
        } else if ((align & 8) != 0) {
            drawX += width;
            right = true;
        }
        // bottom is the last y at which a whole line still fits. When the next line would start
        // below it and lines remain, the method returns false so the caller can continue with a
        // later startLine.
        int bottom = height + (top - step);
        if (startLine != 0) {
            // A later start line begins one past the previous line's end index, so the break
            // character itself is never drawn.
            from = breaks[2 * (startLine - 1) + 3] + 1;
        }
        for (int line = startLine; line < lines; line++) {
            int shift = 0;
            int index = 2 * line + 3;
            short end;
            // The first line whose end reaches the revealed count is the one still being typed. It
            // is drawn only up to revealedChars, and the method returns false, unless the whole
            // text is already revealed.
            if ((end = breaks[index]) >= revealedChars && revealedChars != text.length - 1) {
                if (center) {
                    shift = breaks[index + 1] / 2;
                }
                if (right) {
                    // Right alignment subtracts the width of the still hidden tail from the full
                    // line width, so the visible part ends exactly at the right edge.
                    shift = breaks[index + 1] - substringWidth(textCache[revealTextId], revealedChars,
                            end - revealedChars);
                }
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the shifted x is the left end of
                // the drawn range.
                drawTextRange(graphics, text, drawX - shift, top, from, revealedChars, 20);
                return false;
            }
            if (center) {
                shift = breaks[index + 1] / 2;
            }
            if (right) {
                shift = breaks[index + 1];
            }
            drawTextRange(graphics, text, drawX - shift, top, from, breaks[index], 20);
            if ((top += step) > bottom && line < lines - 1) {
                return false;
            }
            from = breaks[index] + 1;
        }
        return true;
    }

    private static RecordStore openDefaultStore() {
        return openStore("WRMS");
    }

    /**
     * Opens the named store, creating it when it is not listed or when opening fails. A brand-new
     * store, whose next record ID is still 1, is seeded by initStore so record 1 exists for
     * readRecord and writeRecord.
     */
    private static RecordStore openStore(String name) {
        RecordStore store = null;
        String[] names = null;
        try {
            names = RecordStore.listRecordStores();
        } catch (Exception e) {}
        if (names != null) {
            try {
                int i;
                for (i = 0; i < names.length; i++) {
                    if (names[i].compareTo(name) == 0) {
                        store = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }
                if (i == names.length) {
                    store = RecordStore.openRecordStore(name, true);
                }
            } catch (Exception e) {}
        }
        if (store == null) {
            try {
                store = RecordStore.openRecordStore(name, true);
            } catch (Exception e) {}
        }
        try {
            if (store.getNextRecordID() == 1) {
                initStore(store);
            }
        } catch (Exception e) {}
        return store;
    }

    private static void handleSaveError() {
        // A fresh error moves from 1 to 2 on the first call. Only in state 2 is a key tapped: one
        // mask exits the game and the other clears the error, which lets paintScreen draw the
        // normal screens again.
        if (saveErrorState == 1) {
            saveErrorState = 2;
        }
        if (saveErrorState == 2) {
            if (isTapped(532480L, 532480L)) {
                exitGame();
                return;
            }
            if (isTapped(20512L, 20512L)) {
                saveErrorState = 0;
            }
        }
    }

    /**
     * Adds one empty record so that record ID 1 exists; errors are ignored and leave the store
     * empty.
     */
    private static void initStore(RecordStore store) {
        try {
            for (int i = 0; i < 1; i++) {
                store.addRecord(new byte[0], 0, 0);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Closes a store left open by a failed read or write.
    private static void closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    private static ByteArrayInputStream readRecord(int index) {
        // Record IDs start at 1, so slot 0 maps to record 1. The result is null when storage is
        // disabled, the record is empty, or reading throws.
        index++;
        ByteArrayInputStream stream = null;
        if (storageDisabled) {
            return null;
        }
        RecordStore store = openDefaultStore();
        try {
            byte[] record;
            if ((record = store.getRecord(index)) != null) {
                stream = new ByteArrayInputStream(record);
            }
            store.closeRecordStore();
        } catch (Exception e) { closeStore(store); }
        return stream;
    }

    private static boolean writeRecord(int index, ByteArrayOutputStream stream) {
        if (storageDisabled) {
            return false;
        }
        boolean saved = false;
        // Uses the same index + 1 mapping as readRecord and replaces the record with setRecord, so
        // the record must already exist; for slot 0, initStore provides it.
        index++;
        RecordStore store = null;
        try {
            byte[] data = stream.toByteArray();
            if ((store = openDefaultStore()) != null) {
                store.setRecord(index, data, 0, data.length);
            }
            if (store != null) {
                store.closeRecordStore();
            }
            saved = store != null;
        } catch (Exception e) { closeStore(store); }
        // A failed save disables storage and shows the error screen.
        storageDisabled |= !saved;
        saveErrorState = saved ? (byte) 0 : (byte) 1;
        return saved;
    }

    /**
     * Forgets the current track and MIME index and releases the player, so the next request for
     * any track reloads it from its resource.
     */
    private static void resetMusic() {
        currentTrack = -1;
        mimeIndex = -1;
        repeatCount = 0;
        closePlayer();
        looping = false;
    }

    private static void closePlayer() {
        try {
            if (musicPlayer != null) {
                musicPlayer.close();
                musicPlayer = null;
            }
            return;
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * MIME index 0 gets the MIDI volume and any other index the sample volume. Any failure,
     * including a missing player, is swallowed and nothing plays.
     */
    private static void startPlayer() {
        try {
            VolumeControl control;
            if ((control = (VolumeControl) musicPlayer.getControl("VolumeControl")) != null) {
                if (mimeIndex == 0) {
                    control.setLevel(midiVolume);
                } else {
                    control.setLevel(sampleVolume);
                }
            }
            musicPlayer.start();
            return;
        } catch (Throwable e) {
            return;
        }
    }

    // Track ids: low 9 bits name the resource, bits 13-14 pick the MIME type.
    private static void loadTrack() {
        try {
            // For example, track 0x8005 loads /a5 with MIME index (0x8005 >> 13) & 3 = 0, while
            // 0x2005 loads the same resource with index 1.
            trackStream = openResource(new StringBuffer().append("a").append(currentTrack & 0x1ff).toString());
            mimeIndex = currentTrack >> 13 & 3;
            musicPlayer = Manager.createPlayer(trackStream, mimeTypes[mimeIndex]);
            // Prefetching acquires the media resources now, so a later start can begin at once.
            musicPlayer.prefetch();
            return;
        } catch (Throwable e) {
            return;
        }
    }

    private static void stopPlayer() {
        try {
            musicPlayer.stop();
        } catch (Throwable e) {}
        // Clearing repeatCount keeps the sound loop from restarting the stopped track, and any
        // track queued during suspension is dropped.
        repeatCount = 0;
        queuedTrack = -1;
    }

    private static void pollPlayer() {
        if (musicPlayer != null) {
            musicPlayer.getState();
        }
    }

    // Asks the sound loop to pause and waits until it is idle.
    private static void pauseSoundLoop() {
        synchronized (GameScreen.class) {
            pauseRequested = true;
        }
        // The loop thread sets soundIdle only while sleeping between passes, so returning here
        // means no pass is running. The caller must call unpauseSoundLoop afterwards, or the loop
        // stays parked.
        while (!soundIdle) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {}
        }
    }

    private static void unpauseSoundLoop() {
        pauseRequested = false;
    }

    private static void startSoundThread() {
        soundThreadStarted = true;
        // The task receives instance, so this must run after the constructor has set it.
        soundTask = new SoundTask(instance);
        soundThread = new Thread(soundTask);
        soundThread.start();
    }

    private static int prepareTrack(int track) {
        // loadingTrack stays true for the whole call so that suspendSound waits for the load to
        // finish before closing the player. The method returns -1 without loading while sound is
        // suspended, and 0 otherwise, also when the track is already current.
        loadingTrack = true;
        waitForResume();
        if (soundSuspended) {
            loadingTrack = false;
            return -1;
        }
        if (currentTrack == track) {
            loadingTrack = false;
            return 0;
        }
        if (currentTrack >= 0) {
            resetMusic();
        }
        currentTrack = track;
        loadTrack();
        loadingTrack = false;
        return 0;
    }

    private static void playTrack(int track, int repeats) {
        waitForResume();
        // While sound is suspended, only a music request, marked by bit 15, is kept for
        // resumeSound to replay; effects are dropped.
        if (soundSuspended) {
            if ((track & 0x8000) != 0) {
                queuedTrack = track;
                queuedRepeats = repeats;
            }
            return;
        }
        // There is a single pending slot, so the caller waits until the loop thread has taken the
        // previous request before writing this one.
        while (pendingTrack >= 0) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {}
        }
        // The track and its repeats are queued and taken together.
        synchronized (GameScreen.class) {
            pendingTrack = track;
            pendingRepeats = repeats;
        }
    }

    // Bit 15 of a track id marks music; without it the track is a sound effect.
    private static void playTrackNow(int track, int repeats) {
        if (soundSuspended) {
            if ((track & 0x8000) != 0) {
                queuedTrack = track;
                queuedRepeats = repeats;
            }
            return;
        }
        // Tracks with MIME index 2 or 3 are never played here.
        if ((track >> 13 & 3) >= 2) {
            return;
        }
        pollPlayer();
        boolean music;
        // Music needs musicEnabled and effects need soundEnabled.
        if ((music = (track & 0x8000) != 0) && !musicEnabled || !music && !soundEnabled) {
            return;
        }
        if (musicPlayer != null) {
            if (music) {
                // State 400 is Player.STARTED. Running music keeps playing when its priority is at
                // least that of the requested music, and a running player blocks any new effect.
                if (musicPlayer.getState() == 400 && hasPriority(currentTrack, track)) {
                    return;
                }
                if (currentTrack != track) {
                    resetMusic();
                }
            } else if (musicPlayer.getState() == 400) {
                return;
            }
        }
        // Only music is marked as looping, which decides how suspendSound and stopMusic(false)
        // treat it.
        looping = music;
        if (currentTrack != track) {
            prepareTrack(track);
        }
        repeatCount = repeats;
        try {
            // Rewinding before starting makes a reused player play from the beginning.
            musicPlayer.setMediaTime(0L);
        } catch (Throwable e) {}
        startPlayer();
    }

    private static void waitForResume() {
        while (resuming) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {}
        }
    }

    /**
     * Reloads the track that suspendSound left current, and if plays remain, spends one of them to
     * start it again. It then releases the loop thread and replays any music queued during
     * suspension. While resuming is true, other callers wait in waitForResume.
     */
    private static void resumeSound() {
        if (soundSuspended) {
            resuming = true;
            soundSuspended = false;
            if (currentTrack >= 0) {
                loadTrack();
            }
            if (repeatCount != 0) {
                repeatCount--;
                startPlayer();
            }
            unpauseSoundLoop();
            resuming = false;
            if (queuedTrack >= 0) {
                playTrack(queuedTrack, queuedRepeats);
                queuedTrack = -1;
            }
        }
    }

    private static void stopAllMusic() {
        stopMusic(true);
    }

    /**
     * With includeLooping false, only a non-looping track is released, so looping music keeps
     * going; true releases whatever is loaded. The loop thread is paused around the change so it
     * never uses the player while it is being closed.
     */
    private static void stopMusic(boolean includeLooping) {
        queuedTrack = -1;
        waitForResume();
        if (soundSuspended) {
            return;
        }
        pauseSoundLoop();
        if ((!looping || includeLooping) && musicPlayer != null) {
            resetMusic();
        }
        if (includeLooping) {
            looping = false;
        }
        unpauseSoundLoop();
        System.gc();
    }

    private static void suspendSound() {
        // Waits for a load in progress, then parks the loop, drops the pending request and closes
        // the player. A looping track gives up one remaining play and stays current while plays
        // remain, so resumeSound can reload it; a non-looping sound is forgotten.
        while (loadingTrack) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {}
        }
        waitForResume();
        if (!soundSuspended) {
            soundSuspended = true;
            pauseSoundLoop();
            pendingTrack = -1;
            int repeats;
            if (looping) {
                if (repeatCount > 0) {
                    repeats = repeatCount - 1;
                    repeatCount = repeats;
                }
            } else {
                repeats = 0;
                repeatCount = repeats;
            }
            if (repeatCount == 0) {
                currentTrack = -1;
            }
            closePlayer();
        }
    }

    private static void stopTrack(int track) {
        // Acts only on the current track: a playing one is stopped, and a stopped one just loses
        // its remaining plays.
        if (currentTrack == track) {
            if (musicPlayer != null && musicPlayer.getState() == 400) {
                stopPlayer();
                return;
            }
            repeatCount = 0;
        }
    }

    private static void finishTrack(int track) {
        if (currentTrack == track) {
            // A playing track is left one play, which the loop uses up when the player stops, so
            // the current pass ends without repeats; a stopped track gets zero.
            repeatCount = musicPlayer != null && musicPlayer.getState() == 400 ? 1 : 0;
        }
    }

    private static void stopCurrentSound() {
        if (!soundSuspended) {
            pauseSoundLoop();
            if (currentTrack >= 0) {
                if (musicPlayer != null && musicPlayer.getState() == 400) {
                    stopPlayer();
                } else {
                    repeatCount = 0;
                }
            }
            looping = false;
            unpauseSoundLoop();
        }
    }

    /**
     * Each pass handles stop and finish requests before play requests, so a stop aimed at the
     * pending track cancels it too. It then counts down repeats and sleeps 10 ms, staying asleep
     * while a pause is requested.
     */
    public static void runSoundLoop() {
        soundLoopActive = true;
        do {
            if (pendingStop >= 0) {
                stopTrack(pendingStop);
                if (pendingStop == pendingTrack) {
                    pendingTrack = -1;
                }
                pendingStop = -1;
            }
            if (pendingFinish >= 0) {
                finishTrack(pendingFinish);
                if (pendingFinish == pendingTrack) {
                    pendingTrack = -1;
                }
                pendingFinish = -1;
            }
            if (pendingTrack >= 0) {
                int track;
                int repeats;
                synchronized (GameScreen.class) {
                    track = pendingTrack;
                    pendingTrack = -1;
                    repeats = pendingRepeats;
                }
                playTrackNow(track, repeats);
            }
            if (musicPlayer != null) {
                // repeatCount is the number of plays left. With repeats 3, the first play is
                // started by playTrackNow; each time the player is found stopped the count drops,
                // to 2 and then 1 with a restart each time, and at 0 playback stops after three
                // plays.
                if (repeatCount != 0 && musicPlayer.getState() != 400) {
                    repeatCount--;
                    if (repeatCount != 0) {
                        restartPlayer();
                    }
                }
                if (looping) {
                    musicPlayer.getState();
                }
            }
            soundIdle = true;
            do {
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {}
            } while (!leaveIdle());
        } while (soundLoopActive);
    }

    // Ends the sound loop's sleep unless a pause is requested, under pauseSoundLoop's lock.
    private static synchronized boolean leaveIdle() {
        if (pauseRequested) {
            return false;
        }
        soundIdle = false;
        return true;
    }

    private static void restartPlayer() {
        try {
            musicPlayer.setMediaTime(0L);
        } catch (Throwable e) {}
        startPlayer();
    }

    private static boolean isMusicEnabled() {
        return musicEnabled;
    }

    private static boolean isSoundEnabled() {
        return soundEnabled;
    }

    private static void applySoundOptions(boolean music, boolean sound, boolean stopCurrent) {
        if (stopCurrent) {
            stopCurrentSound();
        }
        musicEnabled = music;
        soundEnabled = sound;
    }

    private static void setSoundOptions(boolean music, boolean sound) {
        applySoundOptions(music, sound, true);
    }

    private static boolean hasPriority(int playing, int requested) {
        // Priorities are looked up by the resource number in the low 9 bits; on a tie, the track
        // already playing wins.
        if (soundPriority[playing & 0x1ff] >= soundPriority[requested & 0x1ff]) {
            return true;
        }
        return false;
    }

    // Builds the action bit mask for a key code.
    private static long keyMask(int keyCode) {
        long mask = 0L;
        for (int i = 0; i < keyCodeMap.length; i++) {
            for (int j = 0; j < keyCodeMap[i].length; j++) {
                if (keyCodeMap[i][j] == keyCode) {
                    mask |= 1L << i;
                }
            }
        }
        return mask;
    }

    private static void releaseKey(int keyCode) {
        long mask;
        if ((mask = keyMask(keyCode)) == 0L) {
            return;
        }
        keyState &= ~mask;
    }

    public final void keyPressed(int keyCode) {
        processState(keyCode);
    }

    /**
     * Ignores key code 0 and unmapped keys. While canvas flag 2 is set, only the mask 32 from
     * selectKey is acted on, and no key state is recorded.
     */
    private static void processState(int keyCode) {
        if (keyCode == 0) {
            return;
        }
        long keys;
        if ((keys = keyMask(keyCode)) == 0L) {
            return;
        }
        if ((canvasFlags & 2) == 2) {
            if ((keys & selectKey(32L, 32L)) != 0L) {
                handleBackKey();
                return;
            }
            return;
        }
        // Digit keys feed the cheat code buffer.
        if (codeEntry && keys >= 1L && keys <= 512L) {
            // The digit is the index of the pressed action bit, keys 1 to 512 being bits 0 to 9.
            // Taking the result modulo secondary, which initCheat sets to 10^8, keeps the last
            // eight digits. Eight presses of the bit-1 key build 11111111, which sets bit 1 of
            // lives and restarts the counter.
            cheatCounter *= 10;
            cheatCounter += keyIndex(keys) - keyIndex(1L);
            cheatCounter %= secondary;
            int flags;
            int bit;
            switch (cheatCounter) {
                case 11111111:
                    flags = lives;
                    bit = 1;
                    lives = flags | bit;
                    cheatCounter = 0;
                    break;
                case 22222222:
                    flags = lives;
                    bit = 2;
                    lives = flags | bit;
                    cheatCounter = 0;
                    break;
                default:
                    break;
            }
        }
        // keyState holds the keys that are down now. pendingTicks collects presses, and while it
        // is non-zero updateInput merges keyState into heldKeys on every call instead of every 300
        // ms.
        keyState |= keys;
        pendingTicks |= keys;
    }

    public final void keyReleased(int keyCode) {
        releaseKey(keyCode);
    }

    /**
     * secondary ends as 10^8, the modulus that limits the cheat buffer to eight digits; lives and
     * the counter start at zero.
     */
    private static void initCheat() {
        final int CHEAT_DIGITS = 8;
        secondary = 1;
        lives = 0;
        cheatCounter = 0;
        for (int i = 0; i < CHEAT_DIGITS; i++) {
            secondary *= 10;
        }
    }

    private static void updateInput() {
        // heldKeys gathers keyState when a press is pending or 300 ms have passed since the last
        // merge. While listSize, set by extendTimer, is positive, each call discards input, and
        // the call that brings it to zero resets all input and the timer.
        if (pendingTicks != 0L || System.currentTimeMillis() - time > 300L) {
            heldKeys |= keyState;
            time = System.currentTimeMillis();
        }
        if (listSize > 0) {
            listSize--;
            keyState = 0L;
            pendingTicks = 0L;
            if (listSize == 0) {
                resetInput2();
            }
        }
    }

    /**
     * Releases every key code mapped to an action bit that is set in published, checking only the
     * first 32 actions, and clears the tapped and held masks.
     */
    private static void releaseAllKeys() {
        elapsedMillis = 0L;
        heldKeys = 0L;
        long keys = published;
        for (int i = 0; i < 32; i++) {
            if ((keys & 1L) != 0L) {
                for (int j = 0; j < keyCodeMap[i].length; j++) {
                    releaseKey(keyCodeMap[i][j]);
                }
            }
            keys >>= 1;
        }
    }

    public static void resetInput2() {
        pendingTicks = 0L;
        elapsedMillis = 0L;
        keyState = 0L;
        heldKeys = 0L;
        time = System.currentTimeMillis();
    }

    /**
     * Returns the bit index of a single-bit mask, such as 3 for 8, and Integer.MIN_VALUE for zero,
     * several bits, or a bit beyond the map.
     */
    private static int keyIndex(long mask) {
        for (int i = 0; i < keyCodeMap.length; i++) {
            if (1L << i == mask) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * When score is 1, the alternate mask is tested instead. elapsedMillis is cleared by
     * releaseAllKeys, resetInput2 and extendTimer, so a tap is no longer seen after any of them.
     */
    public static boolean isTapped(long keys, long alternate) {
        if (score == 1) {
            if ((elapsedMillis & alternate) != 0L) {
                return true;
            }
            return false;
        }
        if ((elapsedMillis & keys) != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Same choice of mask as isTapped, tested against the keys currently down.
     */
    private static boolean isHeld(long keys, long alternate) {
        if (score == 1) {
            if ((keyState & alternate) != 0L) {
                return true;
            }
            return false;
        }
        if ((keyState & keys) != 0L) {
            return true;
        }
        return false;
    }

    public static long selectKey(long keys, long alternate) {
        if (score == 1) {
            return alternate;
        }
        return keys;
    }

    /**
     * Raises the input lockout to at least ticks calls of updateInput without ever shortening it,
     * and drops the current input at once.
     */
    private static void extendTimer(int ticks) {
        if (listSize < ticks) {
            listSize = ticks;
        }
        keyState = 0L;
        pendingTicks = 0L;
        elapsedMillis = 0L;
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(Wolfman wolfman, Display display) {
        super(false);
        // midlet and instance are set first because exitGame and the sound task read them. The
        // screen size is read after full-screen mode is switched on, so it covers the whole
        // display. Flag 4 is set only after setup is complete.
        midlet = wolfman;
        instance = this;
        loadConfig();
        random = new Random();
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        screenGraphics = getGraphics();
        initCheat();
        initGameView();
        tickElapsed();
        canvasFlags |= 4;
    }

    /**
     * Returns the milliseconds since the previous call. The constructor's call measures from a
     * deadline of 0, so its large value is discarded and only later deltas are meaningful.
     */
    private static long tickElapsed() {
        elapsedTime = System.currentTimeMillis();
        long delta = elapsedTime - deadline;
        deadline = elapsedTime;
        return delta;
    }

    private static void exitGame() {
        try {
            shutdown();
            midlet.notifyDestroyed();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static DataInputStream openResource(String name) throws Exception {
        // Names are resolved from the root of the application's resources through the class named
        // Wolfman, and a missing resource throws IOException instead of returning null.
        String path = new StringBuffer().append("/").append(name).toString();
        InputStream inputStream;
        if ((inputStream = Class.forName("Wolfman").getResourceAsStream(path)) == null) {
            throw new IOException(new StringBuffer().append("File not found: ").append(path).toString());
        }
        return new DataInputStream(inputStream);
    }

    private static void paintScreen(Graphics graphics) {
        // Checks run in order: a platform request or mode byte 1 paints nothing, a save error
        // shows drawTitle, canvas flag 2 shows drawMessage, and otherwise the normal screen is
        // rendered.
        Graphics target = graphics;
        if (isPlatformRequested()) {
            return;
        }
        if (modeByte == 1) {
            return;
        }
        if (saveErrorState != 0) {
            drawTitle(target);
            return;
        }
        if ((canvasFlags & 2) == 2) {
            drawMessage(target);
            return;
        }
        renderScreen(target);
    }
}
