/*
 * Game state is kept as static fields on a Canvas, with one master entity list plus per-category
 * side lists that addEntity and removeEntity keep in step by checking each unit's kind.
 * loadSettings fills scores, menu position and flags from saved record 0. resetWorld must run
 * before any addEntity call, because it allocates every list, then fills them through loadObjects,
 * refreshItems and loadEntities. It then prunes units marked removed and recomputes round flags.
 * loadLevel picks a resource through indexMap and fontData, reads frame from it and expands the
 * map.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;

public final class GameApp extends Canvas implements Runnable {

    public static final int[] colorPalette;
    public static final int[] cosTable;
    public static final int[] angleTable;

    /**
     * Zeroed together with cameraTimer on every resetWorld.
     */
    public static long elapsedTicks;
    public static long cameraTimer;
    private static long lastTickTime;
    private static boolean cheatEnabled;
    private static long lastFrameTime;
    private static long deadline;
    public static long keyState;
    public static int killCount;
    public static int currentLevel2;
    public static int coinCount;
    public static int currentScore;
    public static int scoreC;
    private static int menuStage;
    public static int maxScore;
    public static int bestScore;
    private static int menuSubstate;
    public static int level;
    public static boolean messageActive;
    public static int menuSelection;
    public static int coinCount2;
    public static boolean facingLeft;
    public static long bossSpawned;
    public static int actionCounter2;
    private static boolean alternateFlag;
    private static boolean loading;
    public static boolean dirty;
    public static byte[] headerData;
    /**
     * Count of filled slots in entities (capacity 400). Entries are kept in ascending subState
     * order, and removals null the freed tail slot.
     */
    public static int entityCount;
    public static Unit[] entities;
    public static int itemSpriteCount;
    public static Unit[] itemSprites;
    public static int portalSpriteCount;
    public static Unit[] portalSprites;
    public static int coinSpriteCount;
    public static Unit[] coinSprites;
    public static int specialCount;
    public static Unit[] specials;
    public static int enemyCount;
    public static Unit[] enemies;
    public static int actionCounter;
    public static Unit[] missiles;
    public static int blockSpriteCount;
    public static Unit[] blockSprites;
    public static int maxCount;
    public static Unit[] platformSprites;
    public static int enemySpriteCount;
    public static Unit[] enemySprites;
    public static int bulletCount;
    public static Unit[] bullets;
    public static int pendingAction;
    public static int[] pickupIndices;
    public static int mapX;
    public static int mapWidth2;
    public static int mapY;
    public static byte[] mapData;
    public static byte[] tileData;
    public static short[] tileXs;
    public static short[] tileYs;
    public static byte[] depthKeys;
    /**
     * While true, addEntity puts units straight into fixedSprites, skipping sorting and category
     * lists. resetWorld clears it.
     */
    public static boolean bufferFull;
    public static int fixedCount;
    public static Unit[] fixedSprites;
    public static Unit player;
    public static int mapWidth;
    public static byte[] levelBytes;
    public static byte[] mapBuffer;
    public static int gameState;
    public static int actionType;
    /**
     * False only before the first resetWorld, so the first reset keeps Unit.healCount and later
     * resets zero it.
     */
    public static boolean initialized;
    public static final byte[] fontData;
    public static int bufferCols;
    public static boolean attrs;
    public static int[] indexMap;
    public static int cameraX2;
    public static int cameraY;
    public static int bufferOriginX;
    public static int frame;
    public static byte[] enabledFlags;
    public static boolean battleMode;
    public static boolean inMenu;
    public static boolean battleFlag;
    public static byte[] saveBuffer;
    public static int currentLevel;
    public static boolean levelReady;
    /**
     * Filled from the saved record as one digit character per byte read.
     */
    public static char[] cheatCode2;

	private static void loadSettings() {
        ByteArrayInputStream stream;
        
        // Fields are read in a fixed order, so the read sequence here defines the record layout. A
        // missing or empty record only sets levelReady and leaves every field as it was.
        if ((stream = TextAudio.readRecord(0)) == null || stream.available() == 0) {
            levelReady = true;
        } else {
            currentLevel = stream.read();
            // True only for a byte equal to 1. Any other value, including -1 from
            // ByteArrayInputStream at end of data, gives false.
            alternateFlag = (stream.read() == 1);
            for (int i = 0; i < cheatCode2.length; ++i) {
                // Each byte is offset from '0', so a stored 3 becomes '3'.
                cheatCode2[i] = (char) ('0' + stream.read());
            }
            menuStage = stream.read();
            menuSubstate = stream.read();
            Unit.savedMode = stream.read();
            maxScore = readInt(stream);
            coinCount = readInt(stream);
            // The running score starts equal to the saved coin count.
            currentScore = coinCount;
            bestScore = readInt(stream);
            // skipped value
            readInt(stream);
            scoreC = readInt(stream);
            facingLeft = (stream.read() == 1);
            // skipped value
            readInt(stream);
        }

        // Runs whether or not a record was found.
        updateFlipFlag();
        tickFrame();
    }

 /**
  * Splits each kind-116 entity whose state[6] is nonzero into a new unit at the same position and
  * subState. The copy gets state[1..4], and the original's state[6] moves into the copy's
  * state[5]. It then registers the shared roundLeader.
  */
 private static void refreshItems() {
     Unit unit;
     Unit unit2;
     for (int i = 0; i < entityCount; ++i) {
         // The loop bound rereads entityCount, so it sees units added during the loop. The copy
         // inserts before the first entry with equal subState, which pushes the original to i+1,
         // so the original is visited again. Zeroing state[6] before addEntity is what stops it
         // from splitting twice.
         if (entities[i].kind == 116 && (unit = entities[i]).state[6] != 0) {
             // split off a copy that carries the stored value
             (unit2 = new Unit(unit.kind, unit.posX, unit.posY, -1, unit.subState)).state[1] = unit.state[1];
             unit2.state[2] = unit.state[2];
             unit2.state[3] = unit.state[3];
             unit2.state[4] = unit.state[4];
             unit2.state[5] = unit.state[6];
             unit.state[6] = 0;
             addEntity(unit2);
         }
     }
     // Created once and reused across resets. It is re-added, and bit 256 is set, on every call.
     if (Unit.roundLeader == null) {
         Unit.roundLeader = new Unit(20, 0, 0, 43, 5, 0);
         Unit.roundLeader.setAnimationCode(0);
     }
     addEntity(Unit.roundLeader);
     Unit.roundLeader.flags |= 256L;
 }

    /**
     * Order matters: all lists are allocated first, so the later addEntity calls have somewhere to
     * write. Objects are loaded, then refreshItems and loadEntities run, then removed units are
     * pruned and flags derived from the final entity set.
     */
    private static void resetWorld() {
        Unit.skipEvent = false;
        Unit.inRound = false;
        Unit.fired = false;
        bufferFull = false;
        entities = new Unit[400];
        entityCount = 0;
        fixedSprites = new Unit[64];
        fixedCount = 0;
        itemSprites = new Unit[50];
        itemSpriteCount = 0;
        portalSprites = new Unit[3];
        portalSpriteCount = 0;
        coinSprites = new Unit[100];
        coinSpriteCount = 0;
        specials = new Unit[50];
        specialCount = 0;
        
        // Skipped on the very first reset because initialized is still false at that point.
        if (initialized) {
            Unit.healCount = 0;
        }
        
        initialized = true;
        // Zeroed before any load so that addSpecial counts specials afresh.
        Unit.reserve = 0;
    
        enemies = new Unit[100];
        enemyCount = 0;
        missiles = new Unit[30];
        actionCounter = 0;
        blockSprites = new Unit[30];
        blockSpriteCount = 0;
        platformSprites = new Unit[30];
        maxCount = 0;
        enemySprites = new Unit[10];
        enemySpriteCount = 0;
        bullets = new Unit[50];
        bulletCount = 0;
        pickupIndices = new int[10];
        pendingAction = 0;
        
        mapX = 0;
        mapWidth2 = 0;
        mapY = 0;
        mapData = new byte[400];
        tileData = new byte[400];
        tileXs = new short[400];
        tileYs = new short[400];
        depthKeys = new byte[400];
        gameState = 0;
        
        // Both loadObjects calls run before refreshItems, so the kind-116 units it splits are
        // already in entities.
        loadObjects(false);
        loadObjects(true);
        refreshItems();
        
		cameraTimer = 0;
        elapsedTicks = 0;
        if (mapBuffer != null) {
            loadEntities(mapBuffer);
        }
        
        // removeEntity shifts the next entry into slot i, so i is stepped back to look at that
        // slot again.
        int i = 0;
        while (i < entityCount) {
            if (entities[i] != null && entities[i].removed) {
                removeEntity(entities[i]);
                --i;
            }
            ++i;
        }
        
        attrs = false;
        Unit.swapped = false;
        // Finds the largest posX among kind-100 entities and sets swapped if it lies within 8192
        // ahead of the player. For example, player.posX 1000 and maxX 5000 give 5000 < 9192, so
        // swapped is set. With no kind-100 entity, maxX stays 0 and nothing changes.
        if (gameState == 1) {
            int maxX = 0;
            int b2 = 0;
            while (b2 < entityCount) {
                if (entities[b2] != null && entities[b2].kind == 100 && entities[b2].posX > maxX) {
                    maxX = entities[b2].posX;
                }
                ++b2;
            }
            if (maxX > 0 && maxX < player.posX + 8192) {
                Unit.swapped = true;
            }
        }
        Unit.actorCount = 1;
        Unit.obstacleCount = 0;
        if (messageActive) {
            menuSelection = 0;
            messageActive = false;
            coinCount2 = 0;
        }
        Unit.currentLevel = -1;
        Unit.lastEvent = -1;
        Unit.lastAction = -1;
        Unit.lastSpawner = null;
        // Both units are rebuilt on every reset rather than reused.
        Unit.pendingTarget = new Unit(20, 0, 0, 36, 4);
        Unit.linkedUnit = new Unit(20, 0, 0, 36, 4);
        Unit.linkedUnit.setAnimationCode(0);
        Unit.linkedUnit.flags |= 256L;
        i = 0;
        while (i < enemySpriteCount) {
            enemySprites[i].tryPickup();
            ++i;
        }
        i = 0;
        // Every entity except the player and kind 107 is made visible. Every entity, including
        // those two, gets its hitbox refreshed.
        while (i < entityCount) {
            if (entities[i] != null && entities[i] != player && entities[i].kind != 107) {
                entities[i].visible = true;
            }
            entities[i].updateHitbox();
            ++i;
        }
        dirty = false;
    }
    
    /**
     * Returns false and stores nothing for null, a full list of 400, or kind 22. Otherwise the
     * unit is inserted in subState order and registered in the side list for its kind.
     */
    public static boolean addEntity(Unit unit2) {
        if (unit2 == null) {
            return false;
        }
        if (entityCount == 400) {
            return false;
        }
        if (unit2.kind == 22) {
            return false;
        }
        if (bufferFull) {
            fixedSprites[fixedCount++] = unit2;
            return true;
        }
        unit2.updateHitbox();
        // entities are kept sorted by subState
        Unit[] arrUnit;
        int index;
        // Empty list and larger-than-last cases append directly. Otherwise a scan finds the first
        // entry whose subState is not smaller, and the tail shifts right. For example, subStates
        // [1,3,3,5] plus a new 3 gives insertion at index 1, ahead of the existing 3s.
        if (entityCount == 0) {
            arrUnit = entities;
            index = 0;
        } else if (entities[entityCount - 1].subState < unit2.subState) {
            arrUnit = entities;
            index = entityCount;
        } else {
            int i;
            for (i = 0; i < entityCount - 1 && entities[i].subState < unit2.subState; ++i) {
            }
            for (int j = entityCount; j >= i + 1; --j) {
                entities[j] = entities[j - 1];
            }
            arrUnit = entities;
            index = i;
        }
        arrUnit[index] = unit2;
        ++entityCount;
        // These kind checks must match removeEntity's, or side lists keep references to units that
        // are gone from entities.
        if (unit2.kind == 50 || unit2.kind == 250 || unit2.kind == 251 || unit2.kind == 252) {
            addTrail(unit2);
        }
        if (unit2.kind == 60) {
            addSlot(unit2);
        }
        if (unit2.kind >= 98 && unit2.kind <= 120) {
            addEnemy(unit2);
        }
        if (unit2.kind == 11 || unit2.kind == 31 || unit2.kind == 253) {
            addCoin(unit2);
        }
        if (unit2.kind == 12) {
            addSpecial(unit2);
        }
        return true;
    }
    
    /**
     * Removes by identity, shifting later entries down so the subState order holds.
     * Category-specific cleanup runs only if the unit was found.
     */
    public static boolean removeEntity(Unit unit2) {
        int i = 0;
        while (i < entityCount) {
            if (entities[i] == unit2) {
                int j = i + 1;
                while (j < entityCount) {
                    entities[j - 1] = entities[j];
                    ++j;
                }
                --entityCount;
                entities[entityCount] = null;
                if (unit2.kind == 50 || unit2.kind == 250 || unit2.kind == 251 || unit2.kind == 252) {
                    removeTrail(unit2);
                }
                if (unit2.kind == 60) {
                    removeSlot(unit2);
                }
                if (unit2.kind >= 98 && unit2.kind <= 120) {
                    removeEnemy(unit2);
                }
                // A kind-125 unit takes animation code 15 + state[2]. Outside level 101 it also
                // rewrites surrounding tiles, and state[2] == 8 gets a second spread with
                // different arguments.
                if (unit2.kind == 125) {
                    unit2.setAnimationCode(15 + unit2.state[2]);
                    if (level != 101) {
                        if (unit2.state[2] == 8) {
                            unit2.spreadAroundTiles(0, (byte) 7);
                            unit2.spreadAroundTiles(9, (byte) 0);
                        } else {
                            unit2.spreadAroundTiles(0, (byte) 0);
                        }
                    }
                }
                if (unit2.kind == 11 || unit2.kind == 31) {
                    removeCoin(unit2);
                }
                if (unit2.kind == 12) {
                    removeSpecial(unit2);
                }
				// The count is passed by value, so removeFromList cannot change it and the
				// decrement happens here.
				if (unit2.kind == 123) {
					removeFromList(unit2, missiles, actionCounter);
					--actionCounter;
				}
				if (unit2.kind == 122) {
					removeFromList(unit2, blockSprites, blockSpriteCount);
					--blockSpriteCount;
				}
				if (unit2.kind == 125) {
					removeFromList(unit2, platformSprites, maxCount);
					--maxCount;
				}
				if (unit2.kind == 126) {
					removeFromList(unit2, enemySprites, enemySpriteCount);
					--enemySpriteCount;
				}
				if (unit2.kind == 121) {
					removeFromList(unit2, bullets, bulletCount);
					--bulletCount;
				}
                return true;
            }
            ++i;
        }
        return false;
    }
    
    /**
     * Registers a trail-kind unit in itemSprites, up to 50. Once full, further units stay only in
     * entities.
     */
    private static boolean addTrail(Unit unit2) {
        if (unit2 == null) {
            return false;
        }
        if (itemSpriteCount == 50) {
            return false;
        }
        itemSprites[itemSpriteCount++] = unit2;
        return true;
    }
    
    /**
     * Clears Unit.targetUnit and any kind-116 enemy's ignoredUnit that point at this unit, so no
     * other unit keeps a reference to it after removal.
     */
    private static boolean removeTrail(Unit unit2) {
        if (Unit.targetUnit != null && Unit.targetUnit == unit2) {
            Unit.targetUnit = null;
        }
        int i = 0;
        while (i < enemyCount) {
            if (enemies[i].kind == 116 && unit2 == enemies[i].ignoredUnit) {
                enemies[i].ignoredUnit = null;
            }
            ++i;
        }
        for (i = 0; i < itemSpriteCount; ++i) {
            if (itemSprites[i] == unit2) {
                int j = i + 1;
                while (j < itemSpriteCount) {
                    itemSprites[j - 1] = itemSprites[j];
                    ++j;
                }
                --itemSpriteCount;
                itemSprites[itemSpriteCount] = null;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Holds at most three kind-60 units. A fourth is refused with false.
     */
    private static boolean addSlot(Unit unit2) {
        if (unit2 == null) {
            return false;
        }
        if (portalSpriteCount == 3) {
            return false;
        }
        portalSprites[portalSpriteCount++] = unit2;
        return true;
    }
    
    private static boolean removeSlot(Unit unit2) {
        int i = 0;
        while (i < portalSpriteCount) {
            if (portalSprites[i] == unit2) {
                int j = i + 1;
                while (j < portalSpriteCount) {
                    portalSprites[j - 1] = portalSprites[j];
                    ++j;
                }
                --portalSpriteCount;
                portalSprites[portalSpriteCount] = null;
                return true;
            }
            ++i;
        }
        return false;
    }
    
    private static boolean addEnemy(Unit unit2) {
        if (unit2 == null) {
            return false;
        }
        if (enemyCount == 100) {
            return false;
        }
        enemies[enemyCount++] = unit2;
        return true;
    }
    
    private static boolean removeEnemy(Unit unit2) {
        int i = 0;
        while (i < enemyCount) {
            if (enemies[i] == unit2) {
                int j = i + 1;
                while (j < enemyCount) {
                    enemies[j - 1] = enemies[j];
                    ++j;
                }
                --enemyCount;
                enemies[enemyCount] = null;
                return true;
            }
            ++i;
        }
        return false;
    }
    
    /**
     * Besides listing the unit, counts it in Unit.reserve. removeSpecial never decrements that
     * count, so it tracks specials added since the last reset.
     */
    private static boolean addSpecial(Unit unit2) {
        if (unit2 == null) {
            return false;
        }
        if (specialCount == 50) {
            return false;
        }
        specials[specialCount++] = unit2;
        ++Unit.reserve;
        return true;
    }
    
    private static boolean removeSpecial(Unit unit2) {
        int i = 0;
        while (i < specialCount) {
            if (specials[i] == unit2) {
                int j = i + 1;
                while (j < specialCount) {
                    specials[j - 1] = specials[j];
                    ++j;
                }
                --specialCount;
                specials[specialCount] = null;
                return true;
            }
            ++i;
        }
        return false;
    }
	
	// only compacts the array; the caller decrements its own count
	private static boolean removeFromList(Unit unit2, Unit[] arrUnit, int count) {
		int i = 0;
		while (i < count) {
			if (arrUnit[i] == unit2) {
				int j = i + 1;
				while (j < count) {
					arrUnit[j - 1] = arrUnit[j];
					++j;
				}
				// Only the local copy drops. It now indexes the vacated last slot, which is
				// nulled.
				--count;
				arrUnit[count] = null;
				return true;
			}
			++i;
		}
		return false;
	}
    
    private static boolean addCoin(Unit unit2) {
        if (unit2 == null) {
            return false;
        }
        if (coinSpriteCount == 100) {
            return false;
        }
        coinSprites[coinSpriteCount++] = unit2;
        return true;
    }
    
    /**
     * The ignoredUnit cleanup applies only to kind 31. Kind 11 goes straight to the list removal.
     */
    private static boolean removeCoin(Unit unit2) {
        int i = 0;
        while (i < enemyCount) {
            if (unit2.kind == 31 && enemies[i].kind == 116 && unit2 == enemies[i].ignoredUnit) {
                enemies[i].ignoredUnit = null;
            }
            ++i;
        }
        i = 0;
        while (i < coinSpriteCount) {
            if (coinSprites[i] == unit2) {
                int j = i + 1;
                while (j < coinSpriteCount) {
                    coinSprites[j - 1] = coinSprites[j];
                    ++j;
                }
                --coinSpriteCount;
                coinSprites[coinSpriteCount] = null;
                return true;
            }
            ++i;
        }
        return false;
    }

	/**
	 * The resource index comes from fontData at indexMap[bufferCols] * 3 + 2. For example,
	 * indexMap[bufferCols] = 4 reads fontData[14].
	 */
	private static void loadLevel() {
		loadText("l", 21, angleTable);
     	levelBytes = ResourceLoader.loadResource(fontData[(indexMap[bufferCols] * 3) + 2]);
		clearTextCache();
		// frame is read at offset 4 of the loaded bytes, before expandMap runs.
		frame = ByteReader.readInt(levelBytes, 4);
		expandMap();
	}
}
