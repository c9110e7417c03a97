/*
 * Drives a game canvas whose state lives almost entirely in static fields that all its methods
 * share. Level loading is spread across frames: advanceStep bumps loadStep and runs one piece per
 * call (unloading, pack, header, image sets, sprites, mode and level state), while drawLoading
 * paints a gradient screen with animated dots. A trial scheme reads a start date, a day limit and
 * a carrier id from the application properties and computes the time elapsed since that start. It
 * then encodes that time into a code scrambled with a random key, with a checksum in codeChars[8].
 * readAppProperties2 must run before the code routines, because it sets charSet and codeKeys.
 */
import java.util.Calendar;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {

	public static final int[] FONT_BOUNDS = {
		0, 3
	};

	public static final int[] SPRITE_BOUNDS = {
		0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 37, 38, 40, 42, 44, 46, 48, 50, 50
	};

	public static final int[] TILE_BOUNDS = {
		0, 3, 4
	};

	public static String baseName;
	public static int gameMode;
	public static int[] entrySizes;
	public static int lineHeight;

	private static byte[] dataBuffer;
	private static long lastTime;
	private static short cameraX;
	private static short cameraY;
	private static boolean menuFlag;

	public static int buttonTimer;
	public static int spacing;

	public static Random random;

	public static int screenWidth;
	public static int screenHeight;

	public static Wolfman midlet;

	public static int cursorY;
	private static boolean bonusAwarded;
	public static int animationTick;

	public static boolean[] keyFlags;
	public static boolean[] visitedFlags;

	public static int stateTimer;
	public static int scrollCol;
	public static int lives;
	public static int menuId;
	public static int menuItemId;

	public static Unit player;

	public static int chestCount;

	public static Entity[] entities;

	public static byte[] levelData;

	public static int score;
	public static int cameraFlags;
	public static int bonusTimer2;
	public static int levelIndex;
	public static int cursorCount;
	public static int mapX;
	public static int mapY;
	public static int frameState;

	public static Unit[] hudSprites;

	public static int imgId;
	public static int dialogX;
	public static int dialogY;
	public static int pauseY;
	public static int previousScreen;
	public static int scrollOffset;
	public static int selectedIndex;
	public static int pageIndex;
	public static int itemCount;
	public static int stepCount;

	public static boolean loadFlag;

	public static int[] spriteTypes;

	public static int loadStep;

	public static char[] charBuffer;
	public static String[] labels;
	public static char[] charSet;
	public static String[] codeKeys;
	public static int[] elapsedTime;
	public static int[] startDate;

	public static int keyIndex;
	public static int carrierId;
	public static int maxDays;

	public static char[] codeChars;

	// Loading screen: gradient background, then a text line with animated dots.
	private static void drawLoading(Graphics g) {
		int offset;

		fillScreen(g, 196909);

		fillGradientRect(g, 0, screenHeight >> 1, screenWidth, screenHeight >> 1, 196909, 5, 20);

		animationTick++;

		// Text is drawn only once cursorY exceeds 3; before that only the background shows.
		if (cursorY > 3) {
			setSpacing(-1);
			setFrame(0);

			// offset is the countFrames result scaled by lineHeight and subtracted from the start
			// y, so a larger result moves the text block upward.
			offset = countFrames(235, (screenWidth >> 1) + 8) * lineHeight;

			drawPageLine(g,
				235,
				0,
				screenHeight - offset - 17,
				(screenWidth >> 1) + 8,
				screenHeight,
				0,
				24);

			// animationTick % 3 is 0, 1 or 2, so substring gives three, two or one dots; e.g. tick
			// 4 gives 4 % 3 = 1, substring(1) = two dots.
			drawString(g, encodeText("...".substring(2 - animationTick % 3)), (screenWidth >> 1) + 8, screenHeight - 17, Graphics.BOTTOM);
		}
	}

	// Fills the rectangle in horizontal slices, shifting the blue component by increment per slice.
	private static void fillGradientRect(Graphics g, int x, int y, int width, int height, int color, int increment, int num) {
		int r, b, gr, currentY, slice, n;

		n = 0;
		// Slices are height/num + 1 so num slices always cover the height; e.g. height 100 and num
		// 20 give slice 6, after 16 slices currentY is y+96, the 17th is trimmed to 4 and the rest
		// are 0.
		slice = (height / num) + 1;
		currentY = y;

		// Splits the colour into channels so each slice can recombine them after blue changes.
		gr = 0xFF & color >> 8;
		r = 0xFF & color >> 16;
		b = 0xFF & color >> 0;

		while (n < num) {
			if (currentY + slice > y + height) {
				slice = y + height - currentY;
			}

			g.setColor((r << 16) + (gr << 8) + b);
			g.fillRect(x, currentY, width, slice);

			// Only blue changes per slice; the clamp covers negative increments.
			b += increment;

			if (b < 0) {
				b = 0;
			}

			currentY += slice;
			n++;
		}
	}

	// Performs one step of level loading per call.
	private static void advanceStep() {
		// Incremented before the switch, so case 0 runs only when loadStep was -1 on entry; steps
		// with no case (13, 19, 20, 60, 72 to 74) do nothing but still tick elapsed time.
		loadStep++;

		switch (loadStep) {
		case 0:
			resetInput();

			stateTimer = 0;

			break;
		case 1:
			Unit.maxCount = 0;

			// Exceptions while unloading or preparing are swallowed, so loadPack still runs for
			// levelIndex + 1.
			try {
				unloadLevel();
				prepareResources();
				pauseGame2();
			} catch (Exception e) {
			}

			loadPack(levelIndex + 1);

			break;
		case 2:
			loadFlag = true;

			loadLevelHeader();

			break;
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			// Steps 3 to 12 pass image-set indices 0 to 9.
			loadImageSet(mapX, mapY, loadStep - 3);

			break;
		case 14:
			loadLevel2();

			break;
		case 15:
			loadLevel();

			break;
		case 16:
			System.gc();

			break;
		case 17:
			resetLevel2();

			break;
		case 18:
			initHud();

			resetInputState();

			break;
		case 21:
			System.gc();

			break;
		case 22:
			if (player != null) {
				Unit.resetScroll();
			}

			break;
		case 23:
			openResourceSet("s", 50, SPRITE_BOUNDS);

			break;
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
				// Steps 24 to 71 map to entity indices 0 to 47, and step 60 has no case, so index
				// 36 is never loaded here; indices 0 and 17 are excluded, and only visited,
				// present, not-yet-loaded entities get sprite data.
				int index = loadStep - 24;

				if (visitedFlags[index] && entities[index] != null && !(entities[index]).isLoaded()) {
					if (!(index == 17 || index == 0)) {
						loadSpriteData(spriteTypes[index], index, false, true, calcPlayerOffset(index, mapX, mapY));
					}
				}
			}

			break;
		case 75:
			updateMode();

			break;
		case 76:
			// This is the last step with a case; any later loadStep value matches nothing.
			initLevelState();
			resetMenus();

			enterRunningState();

			Unit.resetStats();

			break;
		}

		tickElapsed();
	}

	private static void resetMenus() {
		repeatCommand();
	}

	private static void unloadLevel() {
		releaseFrameImages();

		unloadLevel2();

		levelData = null;

		clearLevelArrays();

		// Drops the first nine HUD sprites before the garbage collection below.
		for (int i = 0; i < 9; i++) {
			hudSprites[i] = null;
		}

		createPlayer2();

		System.gc();

		tickElapsed();
	}

	private static void prepareResources() {
		resetModes();

		tickElapsed();
	}

	// Reads the trial start date, trial length and carrier id from the application properties.
	private static void readAppProperties2() {
		String prop;

		prop = null;

		// A missing property leaves its field untouched, except maxDays, which is reset to -1
		// first.
		if ((prop = ((MIDlet) midlet).getAppProperty("PR-STARTDATE")) != null) {
			try {
				int index = 0;
				int start = 0;

				startDate = new int[7];

				// Splits on '-' and parses the final field after the loop; e.g. "1-2-3-4-5-6-7"
				// fills all seven slots. A parse error or more than seven fields throws, and
				// startDate is set back to null.
				for (int i = 0; i < prop.length(); i++) {
					if (prop.charAt(i) == '-') {
						startDate[index++] = Integer.parseInt(prop.substring(start, i).trim());
						start = i + 1;
					}
				}

				startDate[index] = Integer.parseInt(prop.substring(start));
			} catch (Exception e) {
				startDate = null;
			}
		}

		prop = ((MIDlet) midlet).getAppProperty("PR-MAXDAYS");

		maxDays = -1;

		if (prop != null) {
			try {
				maxDays = Integer.parseInt(prop.trim());
			} catch (Exception e) {
				maxDays = -1;
			}
		}

		prop = ((MIDlet) midlet).getAppProperty("PR-CARRIERID");

		if (prop != null) {
			try {
				carrierId = Integer.parseInt(prop.trim());
			} catch (Exception e) {
				// A non-numeric carrier id falls back to 3; a missing one keeps the earlier value.
				carrierId = 3;
			}
		}

		keyIndex = 0;

		// charSet and codeKeys alias charBuffer and labels, so indexOfChar and updateTrialCode
		// read those arrays.
		charSet = charBuffer;
		codeKeys = labels;
	}

	// Stores days, hours (+1), minutes and seconds since the trial start in elapsedTime.
	private static void computeRemainingTime() {
		Calendar date;
		Calendar current;
		long trialMillis;
		long diff;

		date = Calendar.getInstance();
		current = Calendar.getInstance();

		if (startDate != null) {
			// MONTH is zero-based in java.util.Calendar, and HOUR is the 12-hour field, so AM_PM
			// selects the half of the day.
			date.set(Calendar.YEAR, startDate[0]);
			date.set(Calendar.MONTH, startDate[1]);
			date.set(Calendar.DATE, startDate[2]);
			date.set(Calendar.AM_PM, startDate[3]);
			date.set(Calendar.HOUR, startDate[4]);
			date.set(Calendar.MINUTE, startDate[5]);
			date.set(Calendar.SECOND, startDate[6]);
		}

		else {
			// With no parsed start date, a fixed built-in start is used instead.
			date.set(Calendar.YEAR, 2009);
			date.set(Calendar.MONTH, 10);
			date.set(Calendar.DATE, 1);
			date.set(Calendar.AM_PM, 1);

			date.set(Calendar.HOUR, 12);

			date.set(Calendar.MINUTE, 0);
			date.set(Calendar.SECOND, 0);
		}

		trialMillis = date.getTime().getTime();
		diff = current.getTime().getTime() - trialMillis;

		if (diff > 0) {
			// Splits diff into days, hours, minutes and seconds; e.g. 90061000 ms gives 1 day, 1
			// hour (stored as 2), 1 minute and 1 second.
			elapsedTime[0] = (int) (diff / (1000 * 60 * 60 * 24));
			diff %= (1000 * 60 * 60 * 24);
			elapsedTime[1] = ((int) (diff / (1000 * 60 * 60))) + 1;
			diff %= (1000 * 60 * 60);
			elapsedTime[2] = (int) (diff / (1000 * 60));
			diff %= (1000 * 60);
			elapsedTime[3] = (int) (diff / (1000));
		}

		else {
			// A start that is now or in the future yields twice maxDays days, which exceeds
			// maxDays whenever maxDays is positive, so isTrialValid then fails.
			elapsedTime[0] = (maxDays << 1);
			elapsedTime[1] = 0;
			elapsedTime[2] = 0;
			elapsedTime[3] = 0;
		}
	}

	/**
	 * Invalid when no day limit was read (-1) or when more whole days than maxDays have passed;
	 * exactly maxDays days still counts as valid.
	 */
	private static boolean isTrialValid() {
		if (maxDays == -1) {
			return false;
		}

		computeRemainingTime();

		if (elapsedTime[0] > maxDays) {
			return false;
		}

		return true;
	}

	/**
	 * Linear search; -1 means c is not in charSet.
	 */
	private static int indexOfChar(char c) {
		int i;

		for (i = 0; i < charSet.length; i++) {
			if (charSet[i] == c) {
				return i;
			}
		}

		return -1;
	}

	// Builds a code from the elapsed trial time, scrambled with a randomly chosen key;
	// the third character carries the carrier id and key index, the last one is a checksum.
	private static boolean updateTrialCode() {
		int v3;
		int v4;
		int v5;

		// When bonusAwarded is false, this returns true without building a code.
		if (!bonusAwarded) {
			return true;
		}

		if (!isTrialValid()) {
			return false;
		}

		// Days take two base-charSet.length digits, hours one, and minutes and seconds two each;
		// e.g. with a 36-character set, 40 days gives indices 1 and 4.
		codeChars[0] = charSet[elapsedTime[0] / charSet.length];
		codeChars[1] = charSet[elapsedTime[0] % charSet.length];
		codeChars[2] = '0';
		codeChars[3] = charSet[elapsedTime[1]];
		codeChars[4] = charSet[elapsedTime[2] / charSet.length];
		codeChars[5] = charSet[elapsedTime[2] % charSet.length];
		codeChars[6] = charSet[elapsedTime[3] / charSet.length];
		codeChars[7] = charSet[elapsedTime[3] % charSet.length];
		// Masking clears the sign bit so the modulo yields an index from 0 to codeKeys.length - 1.
		keyIndex = 0 + ((random.nextInt() & 0x7FFFFFFF) % (((codeKeys.length - 1) - (0)) + 1));

		// Packs carrier and key into one index, carrierId * keys + keyIndex, stored back in
		// carrierId; e.g. carrier 3, 4 keys and key 2 give 14.
		carrierId = carrierId * codeKeys.length;
		carrierId = carrierId + keyIndex;
		codeChars[2] = charSet[carrierId];

		for (int i = 0; i < (codeChars.length - 1); i++) {
			if (i == 2) {
				continue;
			}

			// Every position except 2 is XORed with its key character index plus one; key
			// positions after 2 shift down by one, so code position 3 uses key character 2. The
			// XOR result must stay below charSet.length.
			v4 = indexOfChar(codeChars[i]);
			v5 = indexOfChar(codeKeys[keyIndex].charAt(((i > 2) ? (i - 1) : i))) + 1;

			codeChars[i] = charSet[(v4 ^ v5)];
		}

		v3 = 0;

		// The checksum sums index + 1 over all characters before the last, position 2 included;
		// e.g. eight characters at index 5 give 48, and 48 % 36 = 12 with a 36-character set.
		for (int j = 0; j < (codeChars.length - 1); j++) {
			v3 += indexOfChar(codeChars[j]) + 1;
		}

		v3 %= charSet.length;

		codeChars[8] = charSet[v3];

		return true;
	}

}
