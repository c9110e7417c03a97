/*
 * A Canvas that keeps the game's shared state in static fields, runs a numbered loading sequence
 * and paints its loading screen. advanceStage moves one step per call and calls tickFrame after
 * every step, so a caller drives loading by calling it repeatedly while paintLoading2 draws
 * progress text. A trial check reads the app properties into startDate, maxDays and carrierId,
 * then computeTimeLeft and isExpired measure elapsed time. buildActivationCode turns that time
 * into a keyed, checksummed character code in cheatCode2.
 */
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameApp extends Canvas implements Runnable {

	public static final int[] colorPalette;
	public static final int[] cosTable;

	public static int facing;
	public static long elapsedTicks;
	public static long keyMaskHigh;
	public static long elapsedTime;
	private static long lastTickTime;
	private static long deadline;
	public static Random random;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * The MIDlet whose application properties readAppProperties reads.
	 */
	public static Wolfman midlet;
	public static long checkpointTime;
	public static int currentLevel2;
	public static int scoreC;
	public static int levelIndex;
	public static int loadProgress;
	public static int coinCount2;
	public static long bossSpawned;
	private static boolean alternateFlag;
	private static boolean canRetreat;
	public static int animFrame;
	public static int mapWidth;
	public static boolean[] loadedFlags;
	public static int portalSpriteCount;
	public static int actionCounter;
	public static int blockSpriteCount;
	public static int maxCount;
	public static int enemySpriteCount;
	public static int pendingAction;
	public static Unit player;
	public static int maxCameraY;
	public static int cameraVelY;
	public static SpriteShape spriteSheets[];
	public static byte[] levelBytes;
	public static int activeIndex;
	public static int bufferCols;
	public static Image images[];
	public static int gridWidth;
	public static int gridHeight;
	public static int actionType;
	public static int shakeOffset;
	public static int cellPadding;
	public static int frame;
	public static Unit[] menuSprites;
	public static int hudX;
	public static int hudY;
	public static int lastDrawnHealth;
	public static int[][] itemTable;
	public static boolean dirty2;
	public static int[] levelIds;
	/**
	 * Holds the stage counter for advanceStage, not a key code; it is incremented before dispatch,
	 * so it must start at -1 for stage 0 to run.
	 */
	public static int lastPressed;
	public static char charsetA[];
	public static String stringsA[];
	public static char charset[];
	public static String keys[];
	/**
	 * Days, hours, minutes and seconds written by computeTimeLeft and read by isExpired and
	 * buildActivationCode.
	 */
	public static int timeLeft[];
	public static int[] startDate;
	public static int keyIndex;
	public static int carrierId;
	public static int maxDays;
	public static char cheatCode2[];

	/**
	 * Gives difficulty2 only for the six listed indices when levelType is 0, and 1 for indices 22
	 * and 34 when levelType is 2. Every other combination gives 0.
	 */
	private static int getSpecialFlag(int levelIndex, int levelType, int difficulty2) {
		int result = 0;
		if (levelType == 0) {
			if ((levelIndex == 21) || (levelIndex == 25) || (levelIndex == 19)
					|| (levelIndex == 4) || (levelIndex == 22)
					|| (levelIndex == 14)) {
				result = difficulty2;
			} else {
				result = 0;
			}
		} else
			if (levelType == 2) {
				if (levelIndex == 34)
					result = 1;
				if (levelIndex == 22)
					result = 1;
			}
		return result;
	}

	// Sorts each shape's vertices by x, keeping the y values paired.
	private static void sortTable(int arg0) {
		// Uses an exchange sort that is quadratic in vertex count. Null shapes are skipped, and
		// each y is swapped with its x so vertex pairs stay together.
		SpriteShape tmpShape = spriteSheets[arg0];
		for (int j = 0; j < tmpShape.shapeCount; j++) {
			short[] tmpXs = tmpShape.xs[j];
			if (tmpXs != null) {
				short[] tmpYs = tmpShape.ys[j];
				int tmpI;
				for (tmpI = 0; tmpI < tmpXs.length - 1; tmpI++) {
					for (int k = tmpI + 1; k < tmpXs.length; k++) {
						if (tmpXs[tmpI] > tmpXs[k]) {
							short vertexI = tmpXs[tmpI];
							tmpXs[tmpI] = tmpXs[k];
							tmpXs[k] = vertexI;
							vertexI = tmpYs[tmpI];
							tmpYs[tmpI] = tmpYs[k];
							tmpYs[k] = vertexI;
						}
					}
				}
			}
		}
	}

	private static void paintLoading2(Graphics g) {
		fillScreen(g, 196909);
		fillGradient(g, 0, (screenHeight >> 1), screenWidth, ((screenHeight) >> 1),
				196909, 5, 20);
		// The frame counter drives the dots: when animFrame % 3 is 0, 1 or 2, substring(2 - that)
		// shows one, two or three dots.
		animFrame++;
		if (loadProgress > 3) {
			TextAudio.setTextColor(-1);
			TextAudio.setFont(0);
			int lineCount = TextAudio.countLines(154,
					((screenWidth >> 1) + 8));
			int textHeight = lineCount * TextAudio.lineHeight;
			TextAudio.drawTextBlock(g, 154, 0,
					(screenHeight - textHeight - 17),
					((screenWidth >> 1) + 8),
					(screenHeight), 0, 24);
			TextAudio.drawText(g, TextAudio.encodeText("...".substring(2 - animFrame % 3)),
					((screenWidth >> 1) + 8),
					(screenHeight - 17), 32);
		}
	}

	private static void fillGradient(Graphics g, int x, int y, int width,
			int height, int color, int colorStep, int steps) {
		int r = (color >> 16) & 0xff;
		int green = (color >> 8) & 0xff;
		int blue = color & 0xff;
		// Adds one to the band height so that steps bands cover the full height. For a height of
		// 100 and 20 steps, bands are 6 tall, and the band at 96 is clipped to 4 so nothing is
		// drawn past the area.
		int toY = height / steps + 1;
		int fromY = y;
		for (int i = 0; i < steps; i++) {
			if (fromY + toY > y + height) {
				toY = y + height - fromY;
			}
			g.setColor((r << 16) + (green << 8) + blue);
			g.fillRect(x, fromY, width, toY);
			// Only the blue channel changes per band; with a negative step it stops at zero.
			if ((blue += colorStep) < 0) {
				blue = 0;
			}
			fromY += toY;
		}
	}

	// Runs the next step of the staged loading sequence.
	private static void advanceStage() {
		// Each call runs exactly one stage. Numbers with no case, such as 13, 19, 20 and 60, do
		// nothing but still reach tickFrame.
		lastPressed++;
		switch (lastPressed) {
		case 0: {
			resetDisplay();
			break;
		}
		case 22: {
			if (player != null) {
				Unit.resetCursor();
			}
			break;
		}
		case 21: {
			System.gc();
			break;
		}
		case 17: {
			resetWorld();
			break;
		}
		case 15: {
			loadLevel();
			break;
		}
		case 14: {
			loadLevelData();
			break;
		}
		case 1: {
			Unit.enemyCount = 0;
			// Any exception while clearing or resetting is swallowed so the text bank below still
			// loads.
			try {
				GameApp.clearState();
				initState();
				resetGame();
			} catch (Exception e) {
			}
			TextAudio.loadTextBank((1 + bufferCols));
			break;
		}
		case 2: {
			dirty2 = true;
			loadLevel2();
			break;
		}
		case 16: {
			System.gc();
			break;
		}
		case 18: {
			initMenuSprites();
			resetRedraw();
			break;
		}
		case 23: {
			loadText("s", 38, colorPalette);
			break;
		}
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12: {
			// Stages 3 to 12 load chunks 0 to 9.
			loadChunks(gridWidth, gridHeight,
					(lastPressed - 3));
			break;
		}
		case 76: {
			clearTextCache();
			prepareScreen();
			restartScene();
			Unit.resetState();
			break;
		}
		case 75: {
			updateScene();
			break;
		}
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:
		case 59:
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
		case 70:
		case 71: {
			// Stages 24 to 71 map to sheets 0 to 47. Sheet 36 (stage 60) has no case, and sheets 0
			// and 17 are never reloaded here.
			int sheetIndex = lastPressed - 24;
			if (loadedFlags[sheetIndex]
					&& (spriteSheets[sheetIndex] != null)
					&& (!spriteSheets[sheetIndex].isEmpty())) {
				if ((sheetIndex != 17) && (sheetIndex != 0)) {
					loadSpriteData(levelIds[sheetIndex], sheetIndex, false,
							true,
							getSpecialFlag(sheetIndex, gridWidth,
									gridHeight));
				}
			}
			break;
		}
		default: {
			break;
		}
		}
		tickFrame();
	}

	private static void prepareScreen() {
		clearSelection();
	}

	private static void clearState() {
		unloadLevel2();
		releaseLevelData();
		levelBytes = null;
		unloadLevel();
		// Assumes menuSprites holds at least nine entries.
		for (int i = 0; i < 9; i++) {
			menuSprites[i] = null;
		}
		advanceClock();
		System.gc();
		tickFrame();
	}

	private static void initState() {
		resetSelection();
		tickFrame();
	}

	private static void readAppProperties() {
		String str = null;
		if ((str = ((MIDlet) midlet)
				.getAppProperty("PR-STARTDATE")) != null) {
			try {
				startDate = new int[7];
				int indexOfNum = 0;
				int tmpFlag = 0;
				// Splits on '-' into at most seven numbers. A seventh dash overruns startDate and
				// any bad number throws; both are caught, leaving startDate null.
				for (int i = 0; i < str.length(); i++) {
					if (str.charAt(i) == '-') {
						startDate[tmpFlag] = Integer.parseInt(str
								.substring(indexOfNum, i).trim());
						tmpFlag++;
						indexOfNum = i + 1;
					}
				}
				startDate[tmpFlag] = Integer.parseInt(str
						.substring(indexOfNum));
			} catch (Exception e) {
				startDate = null;
			}
		}
		str = ((MIDlet) midlet)
				.getAppProperty("PR-MAXDAYS");
		// A value of -1 means no day limit, and isExpired then always returns false.
		maxDays = -1;
		if (str != null) {
			try {
				maxDays = Integer.parseInt(str.trim());
			} catch (Exception e) {
				maxDays = -1;
			}
		}
		if ((str = ((MIDlet) midlet)
				.getAppProperty("PR-CARRIERID")) != null) {
			try {
				carrierId = Integer.parseInt(str.trim());
			} catch (Exception e) {
				// An unparsable carrier id becomes 3. A missing property leaves carrierId
				// unchanged.
				carrierId = 3;
			}
		}
		keyIndex = 0;
		charset = charsetA;
		keys = stringsA;
	}

	private static void computeTimeLeft() {
		Calendar calendar = Calendar.getInstance();
		Calendar now = Calendar.getInstance();
		if (startDate != null) {
			// These are the Calendar field constants for year, month, day of month, AM/PM, hour,
			// minute and second.
			calendar.set(1, startDate[0]);
			calendar.set(2, startDate[1]);
			calendar.set(5, startDate[2]);
			calendar.set(9, startDate[3]);
			calendar.set(10, startDate[4]);
			calendar.set(12, startDate[5]);
			calendar.set(13, startDate[6]);
		} else {
			calendar.set(1, 2009);
			calendar.set(2, 10);
			calendar.set(5, 1);
			calendar.set(9, 1);
			calendar.set(10, 12);
			calendar.set(12, 0);
			calendar.set(13, 0);
		}
		long l = now.getTime().getTime()
				- calendar.getTime().getTime();
		if (l > 0L) {
			// An elapsed time of 1 day, 2 h, 30 min and 15 s yields {1, 3, 30, 15}, because the
			// hour count gets one added.
			timeLeft[0] = (int) (l / 86400000L);
			l %= 86400000L;
			timeLeft[1] = (int) (l / 3600000L) + 1;
			l %= 3600000L;
			timeLeft[2] = (int) (l / 60000L);
			l %= 60000L;
			timeLeft[3] = (int) (l / 1000L);
		} else {
			// A start time that is not in the past yields 2 * maxDays days.
			timeLeft[0] = 2 * maxDays;
			timeLeft[1] = 0;
			timeLeft[2] = 0;
			timeLeft[3] = 0;
		}
	}

	private static boolean isExpired() {
		if (maxDays == -1) {
			return false;
		}
		computeTimeLeft();
		// Returns false when more than maxDays days have passed and true while within the limit.
		if (timeLeft[0] > maxDays) {
			return false;
		}
		return true;
	}

	private static int indexOfChar(char c) {
		for (int i = 0; i < charset.length; i++) {
			if (charset[i] == c) {
				return i;
			}
		}
		return -1;
	}

	// Encodes the elapsed time and carrier id with a random key, followed by a checksum character.
	private static boolean buildActivationCode() {
		if (!alternateFlag) {
			return true;
		}
		if (!isExpired()) {
			return false;
		}
		// Each two-character pair splits a value into quotient and remainder by charset.length, so
		// values must stay below its square.
		cheatCode2[0] = charset[timeLeft[0] / charset.length];
		cheatCode2[1] = charset[timeLeft[0] % charset.length];
		cheatCode2[2] = '0';
		cheatCode2[3] = charset[timeLeft[1]];
		cheatCode2[4] = charset[timeLeft[2] / charset.length];
		cheatCode2[5] = charset[timeLeft[2] % charset.length];
		cheatCode2[6] = charset[timeLeft[3] / charset.length];
		cheatCode2[7] = charset[timeLeft[3] % charset.length];
		// Masking clears the sign bit, so the remainder lies between 0 and keys.length - 1.
		keyIndex = 0 + (random.nextInt() & Integer.MAX_VALUE)
				% (keys.length - 1 - 0 + 1);
		// Packs carrier and key into one index. With 4 keys, carrierId 3 and keyIndex 2, slot 2
		// gets charset[14].
		carrierId *= keys.length;
		carrierId += keyIndex;
		cheatCode2[2] = charset[carrierId];
		for (int i = 0; i < cheatCode2.length - 1; i++) {
			if (i == 2) {
				continue;
			}
			int charIndex = indexOfChar(cheatCode2[i]);
			int keyValue = 0;
			// Slot 2 is skipped, so key characters 0 to 6 pair with slots 0, 1 and 3 to 7. Each
			// character index is XORed with its key character's index plus one.
			if (i > 2) {
				keyValue = indexOfChar(keys[keyIndex].charAt(i - 1)) + 1;
			} else {
				keyValue = indexOfChar(keys[keyIndex].charAt(i)) + 1;
			}
			charIndex ^= keyValue;
			cheatCode2[i] = charset[charIndex];
		}
		int i = 0;
		// Sums index + 1 over every slot but the last. Slot indices 0 to 7 add up to 28 + 8 = 36,
		// and with a 32-character charset the checksum is charset[4].
		for (int pos = 0; pos < cheatCode2.length - 1; pos++) {
			int charIndex = indexOfChar(cheatCode2[pos]);
			i += charIndex + 1;
		}
		int checksum = i % charset.length;
		cheatCode2[8] = charset[checksum];
		return true;
	}

}
