/**
 * Runs the per-frame logic of the game's units and of the player. refresh dispatches a unit by
 * kind, while update and runZoneAction drive zone units that fire a one-shot action, guarded by
 * flag 0x800, when the player stands inside their bounds. Walkers built by spawnChild run a state
 * machine on state[0] in updateEnemy, and setEnemyState holds the entry action for each of those
 * states. The player's state machine is runBehavior: it copies the input masks, resolves
 * facing-relative masks into this object's fields, then runs a chain of handler groups over
 * Unit.currentAction, with entry actions in setAction. Shared state lives in static fields of Unit
 * and GameApp, such as Unit.playerDetected, which updateEnemy sets and handleTurning clears;
 * positions are in 1/1024 pixel units, so one tile step is 8192.
 */
public final class UnitLogic {

    // Input masks resolved for the current facing, refreshed every frame in runBehavior.
    public long forwardMask, backMask, upBackMask, upForwardMask;
    /**
     * Tile flag under the unit's position, read once per runBehavior before the handler chain.
     * Handlers compare it with 1, 2, 3, 5 and 7 instead of probing again, so it reflects where the
     * unit stood at the start of the frame, not where a handler has moved it since.
     */
    public int tileType;

    /**
     * Per-frame update keyed on kind. It always ends by recomputing alive, including on the early
     * returns.
     */
    public static void refresh(Unit unit) {
        // Units flagged 0x200 only refresh alive, unless they are protectedUnit.
        if ((unit.flags & 0x200) != 0 && unit != Unit.protectedUnit) {
            // Because this return comes before the prevX and prevY save, a unit flagged 0x200
            // keeps the previous position it had when it was flagged. advanceFrame and both kind
            // switches are skipped for it as well.
            unit.alive = unit.isOnScreen();
            return;
        }
        // 0x400 stops the previous position from being saved. While it is set, prevX and prevY
        // keep older values that later rollbacks return to.
        if ((unit.flags & 0x400) == 0) {
            // prevX and prevY are taken before any handler moves the unit. The rollbacks in
            // updateEnemy state 5, the collision rollback in runBehavior and the jump rollback in
            // handleJumping therefore return to this frame's starting position.
            unit.prevX = unit.posX;
            unit.prevY = unit.posY;
            // advanceFrame sits under the same 0x400 test. setAction sets that flag for states 20,
            // 24, 100, 119 and 152, and state 69 sets it on each swap step, so those states also
            // skip this call.
            unit.advanceFrame();
        }
        // Kind 31 is handled before the cutscene gate below, so updateBreakable still runs on
        // frames when a cutscene blocks all the other kind handlers.
        switch (unit.kind) {
            case 31:
                unit.updateBreakable();
                break;
        }
        // With cutsceneSkipped true, both checks inside are bypassed and every kind reaches the
        // main switch whatever activeCutscene holds.
        if (!Unit.cutsceneSkipped) {
            // With a form swap pending, the kind 0 unit gets a runBehavior call here. If no
            // cutscene blocks it, case 0 below calls runBehavior again, so that unit runs the
            // player logic twice in one frame.
            if (unit.kind == 0 && Unit.formSwapPending) {
                unit.runBehavior();
            }
            // While activeCutscene is zero or more, every kind except 107 skips its kind handling for
            // this frame.
            if (Unit.activeCutscene >= 0 && unit.kind != 107) {
                unit.alive = unit.isOnScreen();
                return;
            }
        }
        // Kinds without a case do nothing more here. They still get the prevX and prevY save,
        // advanceFrame and the alive recompute at the end.
        switch (unit.kind) {
            default:
                break;
            case 0:
            {
                // The grabbed unit is captured before runBehavior, because runBehavior can clear
                // Unit.grabbedUnit. A unit released this frame still gets its timers updated.
                Unit savedUnit = Unit.grabbedUnit;
                unit.runBehavior();
                if (Unit.grabbedUnit != null) {
                    Unit.grabbedUnit.checkSwitchContact();
                } else if (savedUnit != null) {
                    savedUnit.checkSwitchContact();
                }
                break;
            }
            // These twelve kinds share one handler. They cover every kind that update and
            // runZoneAction switch on, but this switch itself never calls those two methods.
            case 100:
            case 102:
            case 106:
            case 107:
            case 108:
            case 109:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 120:
                unit.updateLogic();
                break;
            case 121:
                unit.updateHazard();
                break;
            case 122:
                unit.updateBlock();
                break;
            case 12:
                unit.removeWhenFaded();
                break;
            case 125:
                unit.updateDoor();
                break;
            case 126:
                unit.updateFollower();
                break;
            case 128:
                // Kind 128 keeps no state of its own here. It only swaps animation 7 for 6 once 7
                // has played out, which pairs with update setting animation 7 on a unit linked
                // through a spawner's state[7].
                if (unit.animCode == 7 && unit.isAnimationFinished()) {
                    unit.setAnimationCode(6);
                }
                break;
            case 252:
                unit.updateGuard();
                break;
            case 253:
                unit.updateTrap();
                break;
            case 250:
                unit.updateJumper();
                break;
            case 25:
                unit.updateHealthPickup();
                break;
            case 20:
                // Only kind 20 units whose actorType is also 20 try to hit the player. The shared
                // hitIndicator advances on behalf of every kind 20 unit, once per such unit per
                // frame.
                if (unit.actorType == 20) {
                    unit.tryHitPlayer();
                }
                if (Unit.hitIndicator != null) {
                    Unit.hitIndicator.advanceFrame();
                }
                break;
            case 50:
                unit.updateEnemy();
                break;
            case 201:
                unit.applyFrameAttack();
                break;
            case 15:
                // Kind 15 is a one-shot animation: it is flagged removed on the first frame
                // isAnimationFinished reports true.
                if (unit.isAnimationFinished()) {
                    unit.removed = true;
                }
                break;
            case 60:
                unit.updateProjectile();
                break;
        }
        // alive is recomputed from isOnScreen on every path out of refresh. Handlers running
        // earlier in this call, such as updateEnemy's contact checks, therefore read the value
        // from the previous frame.
        unit.alive = unit.isOnScreen();
    }

    /**
     * Runs a unit's one-shot action by kind. Flag 0x800 marks it as already done.
     */
    public static void runZoneAction(Unit unit) {
        // A unit that has already fired returns at once. The bit is cleared again only by update
        // when the player leaves the zone, for kinds outside its keep list, or by kind 107 below.
        if ((unit.flags & 0x800) != 0) {
            return;
        }
        // Setting 0x800 before the switch makes the action run once per arming. Kind 107 clears
        // the bit again while the target is locked, so the action is tried again on a later call.
        // update also clears it for some kinds once the player leaves the zone.
        unit.flags |= 0x800;
        switch (unit.kind) {
            case 100:
                // Kind 100 records a checkpoint. It sets 0x100 on itself, stores
                // GameApp.saveEntities in mapBuffer and copies the collected, kill and coin counts
                // into their saved counterparts, all in the same call.
                unit.flags |= 0x100;
                GameApp.mapBuffer = GameApp.saveEntities();
                Unit.lastCollectedCount = Unit.collectedCount;
                GameApp.savedKillCount = GameApp.killCount;
                GameApp.savedCoinCount = GameApp.coinCount;
                if (Unit.protectedUnit != null) {
                    // The protected unit is moved onto the player with 0x100 cleared and its
                    // animation restarted from code 0. update's case 100 sets 0x100 again once
                    // that animation has finished.
                    Unit.protectedUnit.flags &= ~0x100;
                    Unit.protectedUnit.posX = Unit.player.posX;
                    Unit.protectedUnit.posY = Unit.player.posY;
                    Unit.protectedUnit.setAnimationCode(0);
                    Unit.protectedUnit.restartAnimation();
                }
                break;
            case 102:
                // findUnitById is used with no null check. state[3] must name an existing unit.
                Unit spring = Unit.findUnitById(unit.state[3]);
                spring.setAnimationCode(1);
                break;
            case 106:
                Unit.player.setAction(0);
                // The player is put in state 0 first. beginLevelExit is then told whether state[3]
                // equals 1.
                Unit.beginLevelExit(unit.state[3] == 1);
                break;
            case 107:
                if (!Unit.cutscenePlaying) {
                    unit.startCutscene();
                } else {
                    unit.flags &= ~0x800;
                }
                break;
            case 109:
            {
                // Only one target marker exists at a time. The previous one is flagged removed
                // before this unit takes its place.
                if (Unit.activeHintZone != null) {
                    Unit.activeHintZone.removed = true;
                }
                int[] bounds = unit.getBounds();
                Unit.activeHintZone = unit;
                // Shifting binds looser than plus, so this is (left + right) / 2, the horizontal
                // centre of the bounds. The next line gives the vertical centre.
                Unit.cursor.posX = bounds[0] + bounds[2] >> 1;
                Unit.cursor.posY = bounds[1] + bounds[3] >> 1;
                // The marker animation comes from indexTable at state[3]. update uses the same
                // state[3] to pick a pair from actionMasks, whose input ends the hint.
                Unit.cursor.setAnimationCode((short) Unit.indexTable[unit.state[3]]);
                // cursorTimer is the number of frames the marker lives after cursorPhase turns 1
                // in update, and cursorPhase 0 waits for that. With 10 here, update removes the
                // marker on the tenth decrement.
                Unit.cursorTimer = 10;
                Unit.cursorPhase = 0;
                break;
            }
            case 115:
                Unit.activeSpawnZone = unit;
                // Any nonzero state[3] locks scrolling. The player handlers test scrollLocked
                // before the tile 5 and tile 2 drop and climb transitions, so those are blocked
                // while a push runs.
                GameApp.scrollLocked = unit.state[3] != 0;
                break;
            case 117:
                // state[0] other than 1 goes to step 1. Only state[0] == 1 together with state[8]
                // == 1 advances to step 2.
                if (unit.state[0] != 1) {
                    // setTriggerState is called on every firing, so a re-armed kind 117 unit that
                    // has reached step 2 is not sent back unless state[0] changes from 1.
                    unit.setTriggerState(1);
                } else if (unit.state[8] == 1) {
                    unit.setTriggerState(2);
                }
                break;
        }
    }

    /**
     * Per-frame step. A pending step counts zoneActionDelay down and finishes on the first call that
     * finds it negative. Then the unit finishes its step whenever the player stands inside its
     * bounds.
     */
    public static void update(Unit unit) {
        // A scheduled action counts down before the zone test. With zoneActionDelay at 2 the calls
        // bring it to 1, 0 and -1, and the fourth call runs the action and returns. The first
        // three calls still go on to the normal handling below.
        if (unit.zoneActionScheduled) {
            if (unit.zoneActionDelay < 0) {
                // runZoneAction still checks 0x800, so a scheduled action on a unit that has
                // already fired does nothing. The schedule is cleared either way.
                unit.runZoneAction();
                unit.zoneActionScheduled = false;
                return;
            }
            unit.zoneActionDelay--;
        }
        int[] bounds = unit.getBounds();
        // Bounds are inclusive and read as left, top, right, bottom.
        boolean insideZone = Unit.player.posX >= bounds[0] && Unit.player.posY >= bounds[1]
                && Unit.player.posX <= bounds[2] && Unit.player.posY <= bounds[3];
        switch (unit.kind) {
            default:
                break;
            case 100:
                // This undoes the clear made by runZoneAction's case 100. Once the protected
                // unit's restarted animation has finished, 0x100 is set on it again, one time,
                // since the test needs the bit clear.
                if (Unit.protectedUnit != null && (Unit.protectedUnit.flags & 0x100) == 0
                        && Unit.protectedUnit.isAnimationFinished()) {
                    Unit.protectedUnit.flags |= 0x100;
                }
                break;
            case 107:
                // While a cutscene runs, with state[0] above 0, the whole step goes to
                // updateCutscene, and the zone test below is skipped for those frames.
                if (unit.state[0] > 0) {
                    unit.updateCutscene();
                    return;
                }
                break;
            case 109:
                // While activeCutscene is zero or more, kind 109 returns before the zone handling at
                // the end.
                if (Unit.activeCutscene < 0) {
                    if (unit == Unit.activeHintZone) {
                        if (Unit.cursorPhase == 0) {
                            // The hint ends when the player leaves the zone, or when
                            // GameApp.repeatKeys holds the input chosen by state[3] from
                            // actionMasks, resolved through selectByMode.
                            if (!insideZone || (GameApp.repeatKeys & GameApp.selectByMode(Unit.actionMasks[unit.state[3]][0],
                                    Unit.actionMasks[unit.state[3]][1])) != 0L) {
                                Unit.cursorPhase = 1;
                            }
                        } else {
                            // After the phase switches to 1, the marker lives cursorTimer more
                            // frames. It then removes itself and clears activeHintZone.
                            Unit.cursorTimer--;
                            if (Unit.cursorTimer == 0) {
                                unit.removed = true;
                                Unit.activeHintZone = null;
                            }
                        }
                        // The active marker animates and returns here, so it never reaches the
                        // zone test below. A kind 109 unit that is not the active one falls
                        // through, and entering its zone lets runZoneAction make it the active
                        // marker.
                        Unit.cursor.advanceFrame();
                        return;
                    }
                    break;
                }
                return;
            case 115:
                if (Unit.activeSpawnZone == unit) {
                    // Only spawners linked to this zone through state[5] or state[6] are handled.
                    // The loop walks GameApp.enemies up to enemyCount and skips units that are not
                    // in view.
                    short pushId = unit.uid;
                    for (int i = 0; i < GameApp.enemyCount; i++) {
                        Unit other = GameApp.enemies[i];
                        // Skips units not of kind 116 and units whose state[5] and state[6] both
                        // differ from this unit's id.
                        if (!other.inView || other.kind != 116 || other.state[5] != pushId && other.state[6] != pushId) {
                            continue;
                        }
                        // state[4] holds the spawns left. At zero, the first inactive child ends
                        // the push and clears scrollLocked.
                        if (other.state[4] == 0) {
                            if (other.spawnedChild == null) {
                                // Setting state[4] to 1 leaves the spawner one spawn in hand
                                // should a zone make it active again. Clearing activeSpawnZone
                                // stops this loop on later frames.
                                other.state[4] = 1;
                                Unit.activeSpawnZone = null;
                                GameApp.scrollLocked = false;
                            }
                        } else {
                            // No spawning while the spawner overlaps the player's target bounds.
                            // This return also skips the zone handling below.
                            if (GameApp.rectsOverlap(other.getBounds(), Unit.player.hitBox)) {
                                return;
                            }
                            // Only one child per spawner. A new unit is created only after the
                            // previous child reference is cleared.
                            if (other.spawnedChild == null) {
                                other.state[4]--;
                                int[] oBounds = other.getBounds();
                                // Integer division on the snapped X: with a pixel centre of 203
                                // and screenWidth>>2 equal to 40, (203 - 40) / 8 * 8 gives 160. That
                                // snap holds only while the difference is not negative, since Java
                                // division truncates toward zero.
                                int centerX = oBounds[0] + oBounds[2] >> 10 >> 1;
                                // clampMaxX is set to clampMinX + 32, a lane 32 pixels wide. It is
                                // passed to spawnChild as the right edge.
                                GameApp.clampMinX = (centerX - (GameApp.screenWidth >> 2)) / 8 * 8;
                                GameApp.clampMaxX = GameApp.clampMinX + 32;
                                int laneL = GameApp.clampMinX;
                                int laneR = GameApp.clampMaxX;
                                int[] tBounds = other.getBounds();
                                // The child starts at the horizontal centre of the spawner's
                                // bounds, at the spawner's Y. The lane just written to clampMinX
                                // and clampMaxX is passed as its patrol range, and state[3] of the
                                // spawner picks the type.
                                Unit spawned = unit.spawnChild(other.state[3],
                                        tBounds[0] + tBounds[2] >> 1, other.posY,
                                        laneL, laneR);
                                // state[16] picks the entry side. 0 means no link back (state[18] =
                                // -1). 2 enters from the left edge facing right, and 1 enters from
                                // the right edge facing left, dropping in through state 30.
                                if (other.state[16] == 0) {
                                    spawned.state[18] = -1;
                                } else {
                                    // state[18] records the spawner's index in GameApp.enemies.
                                    // State 30 in updateEnemy sets it back to -1 when the child
                                    // lands.
                                    spawned.state[18] = i;
                                    if (other.state[16] == 2) {
                                        spawned.posX = tBounds[0];
                                        spawned.flags &= ~1;
                                    } else if (other.state[16] == 1) {
                                        spawned.posX = tBounds[2];
                                        spawned.flags |= 1;
                                    }
                                    // This starts the unit 32 pixels below the spawner's top edge.
                                    spawned.posY = tBounds[1] + 32768;
                                    // setEnemyState(30) sets 0x4000 and animation 4. updateEnemy's
                                    // state 30 then drops the child 3 pixels a frame until tile
                                    // flag 1 lies 3 pixels below.
                                    spawned.setEnemyState(30);
                                }
                                GameApp.addEntity(spawned);
                                // spawnedChild is not cleared in this method. The state[4] zero
                                // branch above waits for it to become null before it ends the
                                // push.
                                other.spawnedChild = spawned;
                                if (other.state[7] > 0) {
                                    // state[7] names a linked unit by id, with no null check on
                                    // the result. If that unit is of kind 128, refresh turns its
                                    // animation 7 into 6 once 7 has finished.
                                    Unit trigger = Unit.findUnitById(other.state[7]);
                                    trigger.setAnimationCode(7);
                                }
                            }
                        }
                    }
                }
                break;
            case 117:
                // updateTimer runs every frame. Outside the zone with state[8] at 1, the return
                // skips the re-arm below, so 0x800 stays set and the action cannot fire again on
                // re-entry.
                unit.updateTimer();
                if (!insideZone && unit.state[8] == 1) {
                    return;
                }
                break;
        }
        if (insideZone) {
            // This runs every frame the player is inside, but 0x800 lets the action fire only on
            // the first such frame until the bit is cleared.
            unit.runZoneAction();
        } else {
            // These kinds keep 0x800 set when the player is outside the zone, so their action does
            // not re-arm. All other kinds re-arm on leaving.
            if (unit.kind != 115
                    && unit.kind != 114
                    && unit.kind != 100
                    && unit.kind != 120
                    && unit.kind != 107) {
                unit.flags &= ~0x800;
            }
        }
    }

    /**
     * Builds a unit by type. Types 1 to 4 are walkers, 5 is kind 252, and 6 and 7 are kind 250.
     * Any other type returns null, and callers use the result without checking.
     */
    public static Unit spawnChild(Unit unit, int type, int x, int y, int laneL, int laneR) {
        // u stays null for any type outside 1 to 7.
        Unit u = null;
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
                // state[1] selects the shape and the maxHealthTable entry. state[11] is the rank that
                // updateEnemy compares against 2 and 3 and uses to index tables.
                u = new Unit(50, x, y, 0, Unit.player.drawLayer);
                switch (type) {
                    case 1:
                        u.state[1] = 0;
                        u.state[11] = 1;
                        break;
                    case 2:
                        u.state[1] = 1;
                        u.state[11] = 2;
                        break;
                    case 3:
                        u.state[1] = 2;
                        u.state[11] = 3;
                        break;
                    case 4:
                        u.state[1] = 4;
                        u.state[11] = 1;
                        break;
                }
                // enemyType indexes GameApp.shapes and maxHealthTable. Types 1 to 4 map to 0, 1, 2
                // and 4, so index 3 is never produced here.
                int enemyType = u.state[1];
                u.snapToGround();
                u.variant = GameApp.shapes[enemyType];
                u.faceTowards(Unit.player);
                u.setPhase(5);
                // state[2] starts at the maxHealthTable entry that handleSpecialInput later
                // compares it with, and state[16] keeps a copy of that starting value.
                u.state[2] = Unit.maxHealthTable[enemyType];
                u.state[16] = u.state[2];
                // Lane edges are stored in position units. state[5] is the left edge and state[6]
                // the right edge.
                u.state[5] = laneL << 10;
                u.state[6] = laneR << 10;
                // state[9] keeps the spawn Y.
                u.state[9] = y;
                u.computePatrolBounds();
                // Lane edges are stored shifted left by 10. A lane narrower than 16 pixels
                // collapses to the spawn X, and the walk states treat equal edges as having no
                // patrol lane.
                if (u.state[6] - u.state[5] >> 10 < 16) {
                    // Precedence reads the test as (state[6] - state[5]) >> 10. A 12 pixel lane
                    // gives 12288 >> 10 = 12, under 16, so both edges are set to posX. The 32
                    // pixel lane from update gives 32 and is kept, unless computePatrolBounds has
                    // changed the edges.
                    u.state[5] = u.posX;
                    u.state[6] = u.posX;
                }
                u.clearTimer();
                break;
            case 5:
                // Kind 252 stores the lane reversed, with the right edge in state[3] and the left
                // in state[4], as plain pixel values rather than shifted ones.
                u = new Unit(252, x, y, 11, Unit.player.drawLayer);
                u.state[2] = 0;
                u.state[3] = laneR;
                u.state[4] = laneL;
                u.state[5] = 0;
                u.state[6] = 0;
                u.setGuardState(0);
                u.faceTowards(Unit.player);
                break;
            case 6:
            case 7:
                // For kind 250, state[2] and state[4] keep the start Y and X, and state[3] holds
                // the far X.
                u = new Unit(250, x, y, 27, Unit.player.drawLayer);
                u.state[1] = 10;
                u.state[2] = y;
                // This end point lies state[1] * 8 pixels, that is 80 pixels, to the right of the
                // start.
                u.state[3] = x + (u.state[1] * 8 << 10);
                u.state[4] = x;
                u.setMode(1);
                u.faceTowards(Unit.player);
                // Type 6 selects variant 1. Type 7 leaves variant as the constructor set it.
                if (type == 6) {
                    u.variant = 1;
                }
                break;
        }
        // The unit is returned without being added to any list. update adds it through
        // GameApp.addEntity.
        return u;
    }

    /**
     * Per-frame step for non-player units, keyed on state[0]. Most cases return directly.
     */
    public static void updateEnemy(Unit unit) {
        // With no health left, a unit with positive state[2] is sent to state 0, except in
        // states 50 and 22.
        if (Unit.health <= 0 && unit.state[2] > 0 && unit.state[0] != 50 && unit.state[0] != 22) {
            // Repeating this every frame is harmless: once state[0] is 0, setEnemyState only
            // resets state[19] and returns.
            unit.setEnemyState(0);
        }
        // Parentheses follow precedence: (21 and done) or (91, grounded and not busy) or 24. Each
        // of these counts toward killCount and removes the unit.
        if (unit.state[0] == 21 && unit.updateEffectAnim()
                || unit.state[0] == 91 && unit.isAnimationFinished() && !Unit.isBusy()
                || unit.state[0] == 24) {
            // Each case counts one kill and returns before anything else runs. State 24 is counted
            // as soon as it is seen, without waiting for an animation.
            GameApp.killCount++;
            unit.removed = true;
            return;
        }
        // result is kept so that state 5 can roll the unit back when canAttackPlayer reported
        // contact this frame.
        boolean result = unit.canAttackPlayer();
        // Collision results build up in Unit.playerDetected across units for this frame. handleTurning
        // clears it.
        Unit.playerDetected |= result;
        if (unit.alive && unit.state[0] != 21 && unit.state[0] != 50) {
            // alive here still holds the value from the previous refresh, so a unit that has just
            // left the screen gets one more round of contact checks.
            unit.checkSwitchContact();
            unit.checkTriggerContact();
        }
        switch (unit.state[0]) {
            case 0:
                // A unit with health left, or standing on standable ground, idles or attacks a
                // breakable. Otherwise it goes to state 21, whose finished effect removes it
                // through the check at the top and counts the kill.
                if (unit.state[2] > 0 || Unit.isStandable(unit.posX, unit.posY)) {
                    if (unit.tryAttackBreakable(false)) {
                        return;
                    }
                    unit.resetVariantAnim();
                } else {
                    unit.setEnemyState(21);
                }
                return;
            case 1:
                // A false checkPatrolGround, or a started attack, ends the frame for the walker
                // before any patrol movement.
                if (!unit.checkPatrolGround() || unit.tryStartAttack()) {
                    return;
                }
                // Patrol walk. With distinct lane edges, the unit turns at each edge and waits
                // state[8] frames at the right edge or state[7] at the left. Equal edges go straight
                // to the wait state.
                if (unit.state[6] != unit.state[5]) {
                    // With facing bit 0 clear the right edge state[6] is tested, and with it set
                    // the left edge state[5]. On reaching an edge the unit is clamped to it, given
                    // the wait for that side and put in state 2.
                    if ((unit.flags & 1) == 0 && unit.posX >= unit.state[6]) {
                        unit.posX = unit.state[6];
                        unit.flags &= ~1;
                        unit.state[3] = unit.state[8];
                        unit.setEnemyState(2);
                        // Calling updateEnemy again at once runs state 2 in the same frame. The
                        // first wait frame is therefore spent on the frame the edge is reached.
                        unit.updateEnemy();
                    } else if ((unit.flags & 1) != 0 && unit.posX <= unit.state[5]) {
                        unit.posX = unit.state[5];
                        unit.flags |= 1;
                        unit.state[3] = unit.state[7];
                        unit.setEnemyState(2);
                        unit.updateEnemy();
                    } else {
                        // Tile flag 1 eight pixels ahead makes the unit recompute its patrol
                        // bounds before it walks on with animation 4.
                        if (GameApp.getTileFlag(unit.getForwardX(8), unit.posY) == 1) {
                            unit.computePatrolBounds();
                        }
                        unit.setAnimationCode(4);
                    }
                } else {
                    unit.setEnemyState(2);
                    unit.updateEnemy();
                }
                return;
            case 2:
                if (!unit.checkPatrolGround() || unit.tryStartAttack()) {
                    return;
                }
                // state[3] counts wait frames. A value of 3 idles for three calls, each returning
                // early, and the fourth call ends the wait.
                if (unit.state[3] > 0) {
                    unit.state[3]--;
                    return;
                }
                // A patrol with a lane flips facing and walks again once the wait ends. Without a
                // lane it alternates facing using the state[7] and state[8] waits.
                if (unit.state[5] != unit.state[6]) {
                    unit.flags ^= 1;
                    unit.setEnemyState(1);
                    return;
                }
                // Without a lane the unit stands in place and turns between waits. With facing bit
                // 0 set, a zero state[8] keeps the facing and waits state[7]; otherwise it turns
                // and waits state[8]. The clear branch below mirrors this with the two waits
                // swapped.
                if ((unit.flags & 1) != 0) {
                    if (unit.state[8] == 0) {
                        unit.state[3] = unit.state[7];
                    } else {
                        unit.flags ^= 1;
                        unit.state[3] = unit.state[8];
                    }
                    return;
                }
                if (unit.state[7] == 0) {
                    unit.state[3] = unit.state[8];
                } else {
                    unit.flags ^= 1;
                    unit.state[3] = unit.state[7];
                }
                return;
            case 3:
                // State 3 also runs during a cutscene, even when checkPatrolGround would fail.
                if (Unit.activeCutscene >= 0 || unit.checkPatrolGround()) {
                    // A unit with no lane has nowhere to return to, so it resumes state 1, which
                    // sends it straight to waiting.
                    if (unit.state[5] == unit.state[6]) {
                        unit.setEnemyState(1);
                        return;
                    }
                    // If the tile 24 pixels ahead is not blocked, the unit returns to its previous
                    // position and turns around instead of stepping on.
                    if (!Unit.isStandable(unit.getForwardX(24), unit.posY)) {
                        unit.posY = unit.prevY;
                        unit.posX = unit.prevX;
                        if ((unit.flags & 1) != 0) {
                            unit.flags &= ~1;
                        } else {
                            unit.flags |= 1;
                        }
                        unit.setEnemyState(1);
                        return;
                    }
                    // Both tests stop the return walk for this frame only. The unit stays in state
                    // 3 unless tryStartAttack changed it.
                    if (unit.tryStartAttack() || Unit.isPlayerHidden()) {
                        return;
                    }
                    // A 4096 unit (4 pixel) margin outside the lane. Left of it faces right, right
                    // of it faces left, and inside it resumes patrolling.
                    if (unit.posX < unit.state[5] - 4096) {
                        unit.flags &= ~1;
                    } else if (unit.posX <= unit.state[6] + 4096) {
                        unit.setEnemyState(1);
                        return;
                    } else {
                        unit.flags |= 1;
                    }
                    // Outside the margin the unit walks back toward its lane with animation 4.
                    unit.setAnimationCode(4);
                }
                return;
            case 4:
            {
                if (!unit.checkPatrolGround()) {
                    return;
                }
                // State 4 is the decision state: the unit first faces the player, then tries, in
                // order, a breakable, a close attack, its wait, a shot, a ranged approach and
                // finally the chase.
                unit.faceTowards(Unit.player);
                if (unit.tryAttackBreakable(false)) {
                    return;
                }
                // dist is in position units. The window below and the equality test in state 5
                // both use 1048576.
                int dist = unit.distanceToPlayer();
                // Shapes 1 and 4 try a close attack against a player whose actorType is 17.
                // tryCloseAttack is called before holdingEnemy is checked, so it runs even on
                // frames when the return is not taken.
                if (Unit.player.actorType == 17
                        && (unit.state[1] == 4 || unit.state[1] == 1)
                        && unit.tryCloseAttack(dist)
                        && Unit.holdingEnemy == null) {
                    return;
                }
                if (unit.state[3] > 0) {
                    unit.state[3]--;
                    return;
                }
                // The distance window runs from 40 to 1024 pixels, both exclusive.
                if (unit.state[1] == 0
                        && dist > 40960 && dist < 1048576
                        && unit.isUnlinked()
                        && !Unit.isCrouchingAction(Unit.currentAction)) {
                    // Shape 0 with no link, within the window and facing a player who is not
                    // crouching, moves to state 92. That state's finished animation fires a
                    // projectile and leaves a 20 frame wait.
                    unit.setEnemyState(92);
                    return;
                }
                // Ranks 2 and up choose by position beyond 40 pixels. Level and on screen gives a
                // shot, state 13 against a crouching player within 16 pixels vertically and state
                // 12 otherwise. Level but off screen returns to patrol, and not level goes to
                // state 3.
                if (unit.state[11] >= 2 && dist > 40960) {
                    if (unit.isLevelWithPlayer()) {
                        if (unit.isCenterOnScreen()) {
                            if (Unit.isCrouchingAction(Unit.currentAction)
                                    && Math.abs(unit.posY - Unit.player.posY) < 16384) {
                                unit.setEnemyState(13);
                            } else {
                                unit.setEnemyState(12);
                            }
                        } else {
                            unit.setEnemyState(1);
                        }
                    } else {
                        unit.setEnemyState(3);
                    }
                    return;
                }
                // Every other case ends in the chase, state 5.
                unit.setEnemyState(5);
                return;
            }
            case 5:
            {
                // This stops the unit from passing through the player in one step. If the player
                // lies between the old and new X, the move is undone.
                if (unit.prevX < Unit.player.posX
                        && Unit.player.posX < unit.posX) {
                    unit.posX = unit.prevX;
                }
                if (unit.prevX > Unit.player.posX
                        && Unit.player.posX > unit.posX) {
                    unit.posX = unit.prevX;
                }
                // dist is measured after the pass-through rollback above, so the attack reach and
                // ranges use the corrected position.
                int dist = unit.distanceToPlayer();
                if (Unit.player.actorType == 17
                        && (unit.state[1] == 4 || unit.state[1] == 1)
                        && unit.tryCloseAttack(dist)
                        && Unit.holdingEnemy == null) {
                    return;
                }
                if (!unit.checkPatrolGround()) {
                    return;
                }
                if (unit.tryAttackBreakable(false)) {
                    return;
                }
                if (unit.state[3] > 0) {
                    unit.state[3]--;
                    unit.resetVariantAnim();
                    return;
                }
                // 23552 units is 23 pixels, the attack reach.
                if (dist <= 23552) {
                    unit.faceTowards(Unit.player);
                    unit.setEnemyState(6);
                    // state[3] is set after setEnemyState(6). State 6 counts it down while the
                    // attack plays, and the shared handler sets it back to 5.
                    unit.state[3] = 5;
                    return;
                }
                // The chase and giving-up checks are skipped when a unit is its own child.
                if (unit != unit.spawnedChild) {
                    // The threshold is in position units: 5 * 8 << 10 = 40960 (40 pixels) on
                    // difficulty 4, and 7 * 8 << 10 = 57344 (56 pixels) otherwise.
                    int threshold = (GameApp.gameState == 4 ? 5 : 7) * 8 << 10;
                    if (dist > threshold
                            && unit.state[11] >= 2
                            && !Unit.isCrouchingAction(Unit.currentAction)) {
                        unit.setEnemyState(4);
                        return;
                    }
                    // chaseRangeTable is indexed by rank. Past that range the unit goes to state 15 for
                    // 30 frames, except state[1] == 5.
                    if (dist > Unit.chaseRangeTable[unit.state[11]]
                            && unit.state[1] != 5) {
                        unit.setEnemyState(15);
                        unit.state[3] = 30;
                        return;
                    }
                }
                // The unit faces the player by X every chase frame. At equal X the bit is set.
                if (unit.posX < Unit.player.posX) {
                    unit.flags &= ~1;
                } else {
                    unit.flags |= 1;
                }
                // Precedence reads this as dist == 1048576, or all four following tests together.
                // Animation 0 is chosen then, and walk animation 4 otherwise.
                if (dist == 1048576
                        || unit.posY > Unit.player.posY
                        && GameApp.getTileFlag(Unit.player.posX, Unit.player.posY + 1024) == 1
                        && (Unit.currentAction < 30 || Unit.currentAction > 32)
                        && (Unit.currentAction < 40 || Unit.currentAction > 42)) {
                    unit.setAnimationCode(0);
                } else {
                    unit.setAnimationCode(4);
                }
                // When canAttackPlayer reported contact this frame, the whole step is undone, X
                // and Y, after the animation choice.
                if (result) {
                    unit.posX = unit.prevX;
                    unit.posY = unit.prevY;
                }
                return;
            }
            // The countdown falls into the shared handling below, on purpose.
            case 6:
                if (unit.state[3] > 0) {
                    unit.state[3]--;
                }
                // falls through
            case 41:
            case 64:
            case 97:
                // States 6, 41, 64 and 97 test the current frame's hit points against the player
                // on every call. While the animation runs and state[23] is zero, nothing else
                // happens.
                unit.tryHitPlayer();
                if (!unit.isAnimationFinished() && unit.state[23] == 0) {
                    return;
                }
                // Every call past that point reloads the wait to 5. Only a finished animation
                // returns the unit to state 4, which then counts that wait.
                unit.state[3] = 5;
                if (unit.isAnimationFinished()) {
                    unit.setEnemyState(4);
                }
                return;
            case 7:
                if (!unit.checkPatrolGround()) {
                    return;
                }
                if (unit.isAnimationFinished()) {
                    // targetUnit2 resumes at once. Others wait 10 frames.
                    unit.state[3] = unit == Unit.targetUnit2 ? 0 : 10;
                    unit.setEnemyState(4);
                }
                return;
            case 8:
                return;
            case 12:
                if (!unit.checkPatrolGround()) {
                    return;
                }
                // The projectile is fired on each call made while frame equals 1.
                if (unit.frame == 1) {
                    unit.spawnProjectile(unit);
                }
                if (unit.isAnimationFinished()) {
                    // attackDelayTable is indexed by the rank in state[11], the same index that
                    // chaseRangeTable uses.
                    unit.state[3] = Unit.attackDelayTable[unit.state[11]];
                    unit.setEnemyState(4);
                }
                return;
            case 13:
                if (!unit.checkPatrolGround()) {
                    return;
                }
                if (unit.frame == 1) {
                    unit.spawnProjectile(unit);
                }
                if (unit.isAnimationFinished()) {
                    unit.state[3] = Unit.attackDelayTable[unit.state[11]];
                    unit.setEnemyState(4);
                }
                return;
            case 14:
                if (!unit.checkPatrolGround()) {
                    return;
                }
                if (unit.isAnimationFinished()) {
                    // The recovery wait is a quarter of state[10].
                    unit.state[3] = unit.state[10] >> 2;
                    unit.setEnemyState(4);
                }
                return;
            case 15:
                if (unit.tryStartAttack() || Unit.isPlayerHidden()) {
                    return;
                }
                if (unit.state[3] <= 0) {
                    unit.setEnemyState(3);
                }
                // The counter keeps dropping after the state change, so it reaches -1 on the
                // switching frame.
                unit.state[3]--;
                return;
            case 17:
                if (unit.isAnimationFinished()) {
                    // State 17 costs the unit 10 damage when its animation ends, then waits a
                    // quarter of state[10] in state 4.
                    unit.takeDamage(10);
                    unit.state[3] = unit.state[10] >> 2;
                    unit.setEnemyState(4);
                }
                return;
            case 19:
            {
                int[] selfRect = unit.getBounds();
                int[] playerRect = Unit.player.getBounds();
                if (unit.state[24] == 0 && GameApp.rectsOverlap(selfRect, playerRect)) {
                    // Within 8 pixels, the player is first moved 16 pixels ahead of this unit.
                    // state[24] then makes this hand-over happen once per state entry, because
                    // setEnemyState resets it.
                    if (unit.distanceToPlayer() < 8192) {
                        Unit.player.posX = unit.getForwardX(16);
                    }
                    Unit.player.prevX = Unit.player.posX;
                    Unit.playerDetected = false;
                    Unit.player.faceTowards(unit);
                    Unit.player.setAction(48);
                    unit.state[24] = 1;
                }
                // State 19 ends into the chase with no wait, whether or not the player was
                // grabbed.
                if (unit.isAnimationFinished()) {
                    unit.setEnemyState(5);
                    unit.state[3] = 0;
                }
                return;
            }
            case 22:
                // Toggling 0x100 every frame alternates it while state[3] counts down to removal.
                unit.flags ^= 0x100;
                unit.state[3]--;
                if (unit.state[3] <= 0) {
                    unit.removed = true;
                }
                return;
            case 23:
            case 99:
            case 100:
            case 105:
                // Animation 57, set on entering state 100, is replaced by 1 once it has finished.
                if (unit.animCode == 57 && unit.isAnimationFinished()) {
                    unit.setAnimationCode(1);
                }
                if (!unit.checkPatrolGround()) {
                    return;
                }
                // When the wait has run out, the unit faces the player and goes to state 4 with a
                // quarter of state[10] as its wait. state[22] other than zero adds 100 damage.
                if (unit.state[3] <= 0) {
                    // In state 99 with anim 0, the unit adds a 30 frame pause with anim 56 before
                    // returning to state 4.
                    if (unit.state[0] == 99 && unit.animCode == 0) {
                        unit.state[3] = 30;
                        unit.setAnimationCode(56);
                        return;
                    }
                    unit.state[3] = unit.state[10] >> 2;
                    unit.faceTowards(Unit.player);
                    unit.setEnemyState(4);
                    if (unit.state[22] != 0) {
                        unit.takeDamage(100);
                    }
                    if (unit.state[0] == 100) {
                        unit.state[3] = 10;
                    }
                }
                // On the path that switches to state 4, this decrement still runs, so the loaded
                // wait starts one lower. With state[10] at 40 the unit enters state 4 with 9.
                unit.state[3]--;
                return;
            case 30:
                // A falling entrant drops 3 pixels a frame while nudging forward, and lands when
                // tile type 1 is 3 pixels below.
                if (GameApp.getTileFlag(unit.posX, unit.posY + 3072) == 1) {
                    unit.flags &= ~0x4000;
                    unit.snapToGround();
                    unit.state[18] = -1;
                    // setPhase(5) hands the landed entrant on. The 0x4000 flag set on entering
                    // state 30 is cleared first.
                    unit.setPhase(5);
                } else {
                    unit.posX = unit.getForwardX(3);
                    unit.posY += 3072;
                }
                return;
            case 50:
                if (GameApp.getTileFlag(unit.posX, unit.posY) != 1 && unit.alive) {
                    // This drops 8 pixels a frame until a tile of type 1 or death, then finishes
                    // dying.
                    unit.posY += 8192;
                    return;
                }
                // Both a landing and a death while falling end in enterStunned.
                unit.enterStunned();
                return;
            case 51:
                // state[2] is held at 1 every frame of state 51, which keeps the health test at
                // the top able to reset the unit to state 0.
                unit.state[2] = 1;
                if (unit.isAnimationFinished()) {
                    unit.enterStunned();
                }
                return;
            case 53:
                if (unit.isAnimationFinished()) {
                    unit.setEnemyState(4);
                }
                return;
            case 60:
                if (unit.isAnimationFinished()) {
                    // state[21] counts grounded frames before switching to the queued state[20].
                    // state[20] is then cleared to -1.
                    if (unit.state[21] <= 0) {
                        // With state[21] at 2, two finished-animation calls decrement it and the
                        // third switches to the queued state.
                        unit.setEnemyState(unit.state[20]);
                        unit.state[20] = -1;
                    } else {
                        unit.state[21]--;
                    }
                }
                return;
            case 61:
                unit.setAnimationCode(6);
                return;
            case 62:
                if (unit.isAnimationFinished()) {
                    unit.setEnemyState(0);
                }
                return;
            case 63:
                // throwFrames counts the calls spent in state 63.
                Unit.throwFrames++;
                if (unit.isAnimationFinished()) {
                    // handleSpecialInput cleared 0x100 on hitIndicator when the throw began. It is
                    // set again here when the thrown unit's animation ends, and the unit resumes
                    // through setPhase(4).
                    Unit.hitIndicator.flags |= 0x100;
                    unit.resetVariantAnim();
                    unit.setPhase(4);
                }
                return;
            case 91:
                if (unit.isAnimationFinished()) {
                    unit.resetVariantAnim();
                    unit.setPhase(4);
                }
                return;
            case 92:
                if (unit.isAnimationFinished()) {
                    // After the state 92 animation, the unit gets a 20 frame wait and fires one
                    // projectile, and spawnProjectile is passed false here.
                    unit.state[3] = 20;
                    unit.resetVariantAnim();
                    unit.setPhase(4);
                    unit.spawnProjectile(unit, false);
                }
                return;
            case 93:
                if (unit.isAnimationFinished()) {
                    unit.setEnemyState(94);
                }
                return;
            case 94:
                // A zero state[3] runs the shot animation, which reloads the delay on landing.
                // Nonzero values only count down.
                if (unit.state[3] == 0) {
                    // Animation 119 is set on every zero-wait call, and setAnimationCode is given
                    // the same code while the shot plays. Animation 85, the one used on entering
                    // state 94, comes back with the reloaded delay.
                    unit.setAnimationCode(119);
                    if (unit.frame == 1) {
                        unit.spawnProjectile(unit);
                    }
                    if (unit.isAnimationFinished()) {
                        unit.setAnimationCode(85);
                        unit.state[3] = Unit.attackDelayTable[unit.state[11]];
                    }
                } else {
                    unit.state[3]--;
                }
                return;
            case 95:
                // While the unit's hit box overlaps the player it is held at its previous
                // position. state[2] is forced to zero, and when the animation ends it goes to
                // state 21 and is removed.
                if (GameApp.rectsOverlap(unit.hitBox, Unit.player.getBounds())) {
                    unit.posX = unit.prevX;
                    unit.posY = unit.prevY;
                }
                unit.state[2] = 0;
                if (unit.isAnimationFinished()) {
                    unit.snapToGround();
                    unit.setEnemyState(21);
                }
                return;
            case 101:
                if (unit.isAnimationFinished()) {
                    // State 101 ends by chasing again and putting the player in state 26, where
                    // handleIdleAndShakeOff uses up shakeOffCount.
                    unit.setEnemyState(5);
                    Unit.player.setAction(26);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Input dispatcher for the focused unit. It copies the input masks, runs shared checks, then
     * hands over to one state handler group.
     */
    public final void runBehavior(Unit unit) {
        // Both snapshots are taken once here and read by every handler this frame, so input that
        // changes during the frame is not seen until the next call.
        Unit.inputMask = GameApp.keysDown;
        Unit.pressedMask = GameApp.keyState;
        // The main path runs unless currentAction is 100 or the first difficulty gate fails.
        // Otherwise only the timer advances.
        if (Unit.currentAction != 100
                && (GameApp.gameState != 1
                || GameApp.resumeState == 20
                || Unit.forceRespawn
                || GameApp.countdownTicks > 0)) {
            // updateLevelExit(true) returning true ends the frame with the player set to idle.
            if (Unit.updateLevelExit(true)) {
                unit.setAction(0);
                return;
            }

            // Health at exactly 0 starts the death path through takeDamage(1), unless the player
            // is already in state 99 or 6, or has 100 pending.
            if (Unit.health == 0
                    && Unit.currentAction != 99
                    && Unit.pendingAction != 100
                    && Unit.currentAction != 6) {
                unit.takeDamage(1);
                return;
            }

            // After a collision, X is rolled back. Y is rolled back too unless a type 1 cell is
            // found in the three rows from the current cell, in which case the unit resets to
            // idle. Ladder states 20 to 24 and 110 to 114 are exempt.
            if (Unit.playerDetected
                    && (Unit.currentAction < 20 || Unit.currentAction > 24)
                    && (Unit.prevAction < 20 || Unit.prevAction > 24)
                    && (Unit.currentAction < 110 || Unit.currentAction > 114)
                    && (Unit.prevAction < 110 || Unit.prevAction > 114)
                    && Unit.currentAction != 99) {
                unit.posX = unit.prevX;
                if (unit.posY != unit.prevY) {
                    // cell is the index of the cell at the current position, and adding row *
                    // mapCols moves one map row per step.
                    int cell = GameApp.getTileIndex(unit.posX, unit.posY);

                    for (int row = 0; row < 3; row++) {
                        if (GameApp.getTileType(cell + row * GameApp.mapCols) == 1) {
                            unit.setAction(0);
                            unit.snapToGround();
                            return;
                        }
                    }

                    unit.posY = unit.prevY;
                }
            }

            // dropDelay counts down to -1 and stops there. Set to 2 by a handler, it reads 1 on
            // the next frame and 0 on the one after, the frame on which the walk, run and
            // crouch-walk handlers act.
            if (Unit.dropDelay >= 0) {
                Unit.dropDelay--;
            }

            // recoveryTimer and hangTimer only count down to 0. hangTimer must reach 0 before up
            // can pull the player up in state 40.
            if (Unit.recoveryTimer > 0) {
                Unit.recoveryTimer--;
            }

            if (Unit.hangTimer > 0) {
                Unit.hangTimer--;
            }

            // Bit 1 of flags picks the facing. The left and right keys, and the up-left and up-right
            // keys, swap masks with it. Handlers that test forwardMask therefore react to input toward the
            // front, whichever way the unit faces.
            if ((unit.flags & 1) == 0) {
                // With facing bit 0 clear, the 65600/65792 pair is forward and 32784/32772 is
                // back. A set bit swaps both these and the 8 and 2 pair, so forwardMask always
                // names the side the unit faces.
                this.forwardMask = GameApp.selectByMode(65600L, 65792L);
                this.backMask = GameApp.selectByMode(32784L, 32772L);
                this.upForwardMask = GameApp.selectByMode(8L, 8L);
                this.upBackMask = GameApp.selectByMode(2L, 2L);
            } else {
                this.forwardMask = GameApp.selectByMode(32784L, 32772L);
                this.backMask = GameApp.selectByMode(65600L, 65792L);
                this.upForwardMask = GameApp.selectByMode(2L, 2L);
                this.upBackMask = GameApp.selectByMode(8L, 8L);
            }

            // tileType is read before the death-tile check and all handlers, so it keeps the
            // start-of-frame tile even after a handler moves the unit.
            this.tileType = GameApp.getTileFlag(unit.posX, unit.posY);
            // This gate uses countdownTicks >= 0, while the outer test uses > 0, so the results
            // differ when countdownTicks is 0.
            if ((GameApp.gameState != 1 || GameApp.resumeState == 20 || Unit.forceRespawn || GameApp.countdownTicks >= 0)
                    && Unit.health > 0 && unit.checkDeathTile(0)) {
                return;
            }

            unit.collectItems();
            // state is taken before any handler runs. Each later handler runs only while
            // currentAction is unchanged, so at most one handler group changes state in a frame.
            // Handlers that change state themselves stop the chain.
            int state = Unit.currentAction;
            // The chain compares against state, not against a return value. A handler that leaves
            // currentAction equal to state lets the following groups run in the same frame.
            handleTimedActions(unit);
            if (state == Unit.currentAction) {
                handleIdleAndShakeOff(unit);
            }

            if (state == Unit.currentAction) {
                handleWalkingAndRunning(unit);
            }

            if (state == Unit.currentAction) {
                handleDigging(unit);
            }

            if (state == Unit.currentAction) {
                handleStruggle(unit);
            }

            if (state == Unit.currentAction) {
                handleFloatingStates(unit);
            }

            if (state == Unit.currentAction) {
                handleWaiting(unit);
            }

            if (state == Unit.currentAction) {
                handleJumping(unit);
            }

            if (state == Unit.currentAction) {
                handleCrouching(unit);
            }

            if (state == Unit.currentAction) {
                handleBashing(unit);
            }

            if (state == Unit.currentAction) {
                handleExiting(unit);
            }

            if (state == Unit.currentAction) {
                handleHurt(unit);
            }

            if (state == Unit.currentAction) {
                // handleTurning runs last and also clears playerDetected. When an earlier group
                // changes state it is skipped, and the flag carries into the next frame.
                handleTurning(unit);
            }
        } else {
            // Outside the main path only the exit timer runs. setAction(100) sets transitionTimer
            // to -1, so while that state holds, each frame with a negative timer calls
            // beginLevelExit(false).
            Unit.updateLevelExit(false);
            if (Unit.transitionTimer < 0) {
                Unit.beginLevelExit(false);
            }
        }
    }

    private static void handleTimedActions(Unit unit) {
        switch (Unit.currentAction) {
            case 50:
                // State 50 deals frame damage of 20 on every frame and returns to idle when its
                // animation ends.
                unit.dealFrameDamage(20);
                if (unit.isAnimationFinished()) {
                    unit.setAction(0);
                }
                break;
            default:
                break;
            case 55:
                if (unit.isAnimationFinished()) {
                    // State 55 hands over to 79 when its animation ends, and setAction records
                    // that request as state 54 with animation 111.
                    unit.setAction(79);
                }
                break;
            case 69:
                if (Unit.formSwapEffect != null) {
                    Unit.formSwapEffect.advanceFrame();
                }

                // At the end of the sequence actorType is restored. The current animation is kept
                // across the change to idle.
                if (Unit.sequenceIndex == Unit.sequenceTable.length) {
                    // Past the last entry actorType is set to the form being swapped to: 0 when
                    // the swap started from 17, and 17 otherwise.
                    unit.actorType = (short) (Unit.swapFromForm17 ? 0 : 17);
                    unit.flags &= ~0x400;
                    short savedAnim = unit.animCode;
                    unit.setAction(0);
                    unit.setAnimationCode(savedAnim);
                    Unit.formSwapPending = false;
                    Unit.chainCount = 0;
                    return;
                }

                if (Unit.formSwapEffect != null) {
                    Unit.formSwapEffect.posX = unit.posX;
                    Unit.formSwapEffect.posY = unit.posY;
                }

                // Each step sets actorType from the sequence value, swapped when swapFromForm17 is set.
                // Values 0 and 1 use animation A, and 2 and 3 use animation B.
                switch (Unit.sequenceTable[Unit.sequenceIndex]) {
                    case 0:
                        unit.actorType = (short) (Unit.swapFromForm17 ? 17 : 0);
                        unit.setAnimationCode(Unit.oldFormAnim);
                        break;
                    case 1:
                        unit.actorType = (short) (Unit.swapFromForm17 ? 17 : 0);
                        unit.setAnimationCode(Unit.oldFormAnim);
                        break;
                    case 2:
                        unit.actorType = (short) (Unit.swapFromForm17 ? 0 : 17);
                        unit.setAnimationCode(Unit.newFormAnim);
                        break;
                    case 3:
                        unit.actorType = (short) (Unit.swapFromForm17 ? 0 : 17);
                        unit.setAnimationCode(Unit.newFormAnim);
                }

                // Setting 0x400 stops refresh from saving the previous position and calling
                // advanceFrame while the swap runs. boundsDirty marks the bounds after actorType
                // has changed.
                unit.flags |= 0x400;
                unit.boundsDirty = true;
                // One sequence entry is applied per frame, so the swap lasts sequenceTable.length
                // frames plus the frame that restores actorType.
                Unit.sequenceIndex++;
                break;
            case 99:
                if (unit.isAnimationFinished()) {
                    // pendingParam counts extra finished-animation checks before pendingAction is
                    // applied. With 2, the third check applies it and sets pendingAction back to
                    // -1.
                    if (Unit.pendingParam <= 0) {
                        unit.setAction(Unit.pendingAction);
                        Unit.pendingAction = -1;
                    } else {
                        Unit.pendingParam--;
                    }
                }
                break;
            case 180:
                // State 180 ends only while holdingEnemy is set and has left states 93 to 95. The
                // player then idles and the holder reference is dropped.
                if (Unit.holdingEnemy != null && (Unit.holdingEnemy.state[0] < 93 || Unit.holdingEnemy.state[0] > 95)) {
                    unit.setAction(0);
                    Unit.holdingEnemy = null;
                }
        }
    }

    private void handleIdleAndShakeOff(Unit unit) {
        switch (Unit.currentAction) {
            case 0:
                // The frame ends when resolveWallCollision(0) reports false and checkGround
                // reports true, before any idle timer counts down.
                if (!unit.resolveWallCollision(0)) {
                    if (unit.checkGround()) {
                        return;
                    }
                }

                if (Unit.idleTimer > 0) {
                    Unit.idleTimer--;
                }

                if (Unit.idleCooldown > 0) {
                    Unit.idleCooldown--;
                }

                if (unit.isAnimationFinished()) {
                    // Animation 122 is held on its last frame while specialMode is 1, skipping the
                    // idle animation choice.
                    if (unit.animCode == 122 && GameApp.specialMode == 1) {
                        return;
                    }

                    // idleTimer counts down only while positive, so once it has reached 0 the next
                    // finished idle animation plays animation 2 and reloads the timer.
                    if (Unit.idleTimer == 0) {
                        unit.setAnimationCode(2);
                        // The mask makes nextInt non-negative before the modulo, so the idle delay
                        // falls between 50 and 100 frames inclusive.
                        Unit.idleTimer = 50 + (GameApp.random.nextInt() & 2147483647) % 51;
                    } else {
                        unit.setAnimationCode(0);
                    }
                }

                if (unit.checkTriggerContact()) {
                    return;
                }

                if (Unit.player.actorType == 0) {
                    // A true result breaks out of the switch, which also skips
                    // handleDirectionalInput and the fall check at the end of this case.
                    if (Unit.handleLadderInput() || unit.checkSwitchContact()) {
                        break;
                    }
                    if (unit.tryGrabEnemy()) {
                        return;
                    }
                }

                if (unit.tryInteract()) {
                    return;
                }

                if (Unit.checkAction()) {
                    return;
                }

                // The first mask tested is the up input. Holding neither up nor the
                // facing-dependent upForwardMask leads to the crouch, forward and back checks.
                if ((Unit.inputMask & GameApp.selectByMode(131076L, 131136L)) == 0L && (Unit.inputMask & this.upForwardMask) == 0L) {
                    if ((Unit.inputMask & GameApp.selectByMode(262400L, 262160L)) != 0L) {
                        boolean dropped = false;

                        // This probes the tile 9 pixels below at the lead X offsets -8, 0 and +8
                        // pixels. The first match of type 5 snaps X there and drops.
                        for (int offset = -1; offset <= 1; offset++) {
                            // getForwardX takes a pixel offset relative to facing, so offset -1
                            // probes 8 pixels behind the unit and +1 probes 8 pixels ahead, each 9
                            // pixels below the feet.
                            int probeX = unit.getForwardX(8 * offset);
                            if (GameApp.getTileFlag(probeX, unit.posY + 9216) == 5 && !GameApp.scrollLocked) {
                                unit.posX = probeX;
                                unit.playTransition(24, 106);
                                dropped = true;
                                break;
                            }
                        }

                        if (dropped) {
                            return;
                        }

                        int below = GameApp.getTileFlag(unit.posX, unit.posY + 9216);
                        if (below == 5 && !GameApp.scrollLocked) {
                            unit.snapToCenterX();
                            unit.playTransition(24, 106);
                            return;
                        }

                        // Only forms other than actorType 0 go down through tile 2, and the scroll
                        // lock is not tested on this path.
                        if (Unit.player.actorType != 0 && below == 2) {
                            unit.snapToCenterX();
                            unit.playTransition(158, 68);
                            return;
                        }
                    } else if ((Unit.inputMask & this.forwardMask) != 0L) {
                        if (unit.tryClimb(true)) {
                            return;
                        }
                    } else if ((Unit.inputMask & this.upBackMask) != 0L) {
                        // Up-back turns the unit toward the point 8 pixels behind it before the
                        // jump, so the jump goes the other way.
                        unit.faceTowardsX(unit.getBackwardX(8));
                        unit.setAction(3);
                        return;
                    }
                } else {
                    if (unit.tryClimbUp()) {
                        return;
                    }

                    if (unit.tryClimb(false)) {
                        return;
                    }

                    // pressedMask, copied from GameApp.keyState, is tested here instead of
                    // inputMask, and the jump is refused while playerDetected is set.
                    if ((Unit.pressedMask & this.upForwardMask) != 0L && !Unit.playerDetected) {
                        unit.setAction(3);
                        return;
                    }
                }

                unit.handleDirectionalInput(3, 15, 1, 8, -1, -1);
                // After input states have run, the unit falls if it is unsupported and no vertical
                // input is held.
                if ((Unit.inputMask & GameApp.selectByMode(131076L, 131136L)) == 0L
                        && (Unit.inputMask & GameApp.selectByMode(262400L, 262160L)) == 0L
                        && !unit.resolveWallCollision(0)) {
                    unit.checkGround();
                }
                break;
            case 26:
                if (unit.checkGround()) {
                    return;
                }

                unit.setAnimationCode(72);
                // Each frame with any input lowers shakeOffCount by one. setEnemyState 101 and 102
                // set it to 2 or 80, so from 2 three input frames reach -1.
                if (Unit.hasAnyInput()) {
                    Unit.shakeOffCount--;
                }

                // shakeOffCount goes down on each key press. Below zero, the held unit is removed and
                // the player returns to idle.
                if (Unit.shakeOffCount < 0) {
                    // The grabber is removed from the entity list and the reference cleared before
                    // the transition back to idle.
                    GameApp.removeEntity(Unit.grabber);
                    Unit.grabber = null;
                    unit.playTransition(0, 102);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void handleWalkingAndRunning(Unit unit) {
        switch (Unit.currentAction) {
            case 1:
                // Back input resets the walk count, turns the unit around and goes to state 8,
                // whose finished animation returns to idle in handleDigging.
                if ((Unit.inputMask & this.backMask) != 0L) {
                    Unit.walkFrames = 0;
                    unit.faceTowardsX(unit.getBackwardX(8));
                    unit.setAction(8);
                    return;
                }

                // walkFrames counts consecutive frames with forward input. Reaching runThreshold
                // switches to running.
                if ((Unit.inputMask & this.forwardMask) == 0L) {
                    Unit.walkFrames = 0;
                } else {
                    Unit.walkFrames++;
                    // Forward input also reloads dropDelay to 2 every frame, which keeps the walk
                    // from timing out.
                    Unit.dropDelay = 2;
                }

                if (Unit.player.actorType != 0 && this.tileType == 2) {
                    unit.playTransition(158, 69);
                    return;
                }

                // walkFrames is reset to 0 by setAction(1), so with runThreshold at 10 the tenth
                // consecutive forward frame starts the run.
                if (Unit.walkFrames >= Unit.runThreshold) {
                    unit.setAction(2);
                    if (!unit.resolveWallCollision(0)) {
                        unit.checkGround();
                    }
                    break;
                }

                if ((Unit.inputMask & this.upForwardMask) != 0L && !Unit.playerDetected) {
                    unit.setAction(3);
                    return;
                }

                if ((Unit.inputMask & this.upBackMask) != 0L) {
                    unit.faceTowardsX(unit.getBackwardX(8));
                    unit.setAction(3);
                    return;
                }

                if ((Unit.inputMask & GameApp.selectByMode(131076L, 131136L)) != 0L && !Unit.playerDetected) {
                    unit.setAction(3);
                    return;
                }

                // dropDelay reaches 0 two frames after forward input stops. The walk then ends in a
                // fall or in idle.
                if (Unit.dropDelay == 0) {
                    // Once forward has not been held for two frames, a false checkGround returns
                    // to idle.
                    if (!unit.checkGround()) {
                        unit.setAction(0);
                        return;
                    }
                    break;
                }

                unit.handleDirectionalInput(3, -1, 1, 1, -1, 0);
                if (!unit.resolveWallCollision(0)) {
                    unit.checkGround();
                    return;
                }
                break;
            case 2:
                if (unit.checkTriggerContact()) {
                    return;
                }

                if (Unit.player.actorType == 0) {
                    unit.checkSwitchContact();
                }

                if (!unit.resolveWallCollision(0)) {
                    if (unit.checkGround()) {
                        return;
                    }
                }

                if ((Unit.inputMask & this.forwardMask) != 0L) {
                    Unit.dropDelay = 2;
                }

                // Back or up-back while running turns the unit into state 8. The dropDelay set
                // here is replaced by -1 inside setAction.
                if ((Unit.inputMask & this.backMask) != 0L || (Unit.inputMask & this.upBackMask) != 0L) {
                    Unit.dropDelay = 0;
                    unit.faceTowardsX(unit.getBackwardX(8));
                    unit.setAction(8);
                    return;
                }

                if (Unit.dropDelay == 0) {
                    if (!unit.checkGround()) {
                        unit.setAction(0);
                        return;
                    }
                    break;
                }

                if ((Unit.inputMask & GameApp.selectByMode(131076L, 131136L)) != 0L || (Unit.inputMask & this.upForwardMask) != 0L) {
                    unit.setAction(3);
                    return;
                }

                if (Unit.player.actorType != 0 && this.tileType == 2) {
                    unit.playTransition(158, 69);
                    return;
                }

                unit.handleDirectionalInput(3, -1, 2, 1, -1, 0);
                if (!unit.resolveWallCollision(0)) {
                    unit.checkGround();
                }
                break;
            default:
                break;
        }
    }

    private void handleDigging(Unit unit) {
        switch (Unit.currentAction) {
            case 7:
            {
                // Tile flag 7 under the unit starts state 119 with slide speed 0 and slideStartY
                // taken after the snap. handleFloatingStates measures the climb against that Y.
                if (GameApp.getTileFlag(unit.posX, unit.posY) == 7) {
                    Unit.slideSpeed = 0;
                    Unit.slideActive = false;
                    unit.snapToCenterX();
                    unit.snapAboveTile();
                    Unit.slideStartY = unit.posY;
                    unit.setAction(119);
                    return;
                }

                if (!unit.checkTriggerContact()) {
                    if (Unit.player.actorType == 0) {
                        unit.checkSwitchContact();
                    }

                    // Until the animation ends the unit keeps wall and ground checks with 15 as
                    // the fallback state. At the end it goes to state 15.
                    if (!unit.isAnimationFinished()) {
                        if (!unit.resolveWallCollision(15)) {
                            unit.checkGround();
                        }
                        break;
                    }

                    unit.setAction(15);
                }
                break;
            }
            case 8:
                if (unit.isAnimationFinished()) {
                    unit.setAction(0);
                    return;
                }
                break;
            case 9:
                // State 9 checks the tile 5 and tile 2 transitions before the rope and vault
                // checks, and scrollLocked disables both.
                if (this.tileType == 5 && !GameApp.scrollLocked) {
                    unit.setAction(24);
                    return;
                }

                if (Unit.player.actorType != 0 && this.tileType == 2 && !GameApp.scrollLocked) {
                    unit.playTransition(158, 101);
                    return;
                }

                if (this.tileType == 7) {
                    Unit.slideSpeed = 0;
                    Unit.slideActive = false;
                    unit.snapToCenterX();
                    Unit.slideStartY = unit.posY;
                    unit.setAction(119);
                    return;
                }

                // The ceiling probe is one player height above the feet: 32 pixels for actorType 0, 40
                // otherwise.
                if (unit.tryGrabRope(unit.posY - ((Unit.player.actorType == 0 ? 4 : 5) * 8 << 10))) {
                    return;
                }

                // Finishing the animation sets idle and calls checkGround, but the probes below
                // still run this frame and can replace idle with state 24 or a transition.
                if (unit.isAnimationFinished()) {
                    unit.setAction(0);
                    unit.checkGround();
                }

                // 8192 is one tile up. A tile 5 there moves the unit up by that tile before
                // entering state 24.
                if (GameApp.getTileFlag(unit.posX, unit.posY - 8192) == 5 && !GameApp.scrollLocked) {
                    unit.posY -= 8192;
                    unit.setAction(24);
                    return;
                }

                if (Unit.player.actorType != 0 && GameApp.getTileFlag(unit.posX, unit.posY - 8192) == 2 && !GameApp.scrollLocked) {
                    unit.posY -= 8192;
                    unit.playTransition(158, 101);
                    return;
                }

                if (unit.tryVault()) {
                    return;
                }

                unit.resolveWallCollision(6);
                break;
            default:
                break;
        }
    }

    private static void handleStruggle(Unit unit) {
        switch (Unit.currentAction) {
            case 71:
                if (unit.checkGround()) {
                    // Falling out of the struggle releases the holder into state 2.
                    Unit.holdingEnemy.setEnemyState(2);
                    Unit.holdingEnemy = null;
                    return;
                }

                if (Unit.hasAnyInput()) {
                    // Only frames with input count. Once the count reaches 0, setAction(72)
                    // changes the state, so state 71 does not run again.
                    Unit.struggleCount--;
                }

                // struggleCount starts at 4 on entering state 71. It goes down on each key press, and
                // at zero the player breaks free.
                if (Unit.struggleCount == 0) {
                    Unit.player.setAction(72);
                    // The holder goes to state 95, which zeroes its state[2] and sends it to state
                    // 21 when its animation ends.
                    Unit.holdingEnemy.setEnemyState(95);
                }
                break;
            case 72:
                // State 72 deals frame damage of 30 on every frame until its animation ends.
                unit.dealFrameDamage(30);
                if (unit.isAnimationFinished()) {
                    unit.setAction(0);
                }
                break;
            default:
                break;
        }
    }

    private static void handleFloatingStates(Unit unit) {
        switch (Unit.currentAction) {
            case 64:
                if (Unit.player.actorType == 0) {
                    unit.checkSwitchContact();
                }

                // specialCount drops once for each state 64 that plays to its end.
                unit.dealFrameDamage(15);
                if (unit.isAnimationFinished()) {
                    unit.setAction(0);
                    Unit.specialCount--;
                }
                break;
            case 65:
                unit.dealFrameDamage(30);
                // A press of the 16416 pair during state 65 chains into 66. Otherwise the end
                // returns to crouch state 15 when the previous state was a crouch, and to idle
                // when it was not.
                if ((Unit.pressedMask & GameApp.selectByMode(16416L, 16416L)) != 0L) {
                    unit.setAction(66);
                    return;
                }

                if (unit.isAnimationFinished()) {
                    unit.setAction(Unit.isCrouchingAction(Unit.prevAction) ? 15 : 0);
                }
                break;
            case 66:
                unit.dealFrameDamage(60);
                if (unit.isAnimationFinished()) {
                    unit.setAction(0);
                    return;
                }
                break;
            default:
                break;
            case 119:
            {
                if (Unit.health == 0) {
                    unit.takeDamage(1);
                    return;
                }

                // slideSpeed is set to 1024, one pixel a frame, on every frame of state 119, and
                // undoes any -1024 left by state 120.
                Unit.slideSpeed = 1024;
                // Damage is taken every third frame while climbing.
                if (GameApp.frameTick % 3L == 0L) {
                    unit.takeDamage(1);
                }

                // Either side key leaves into state 120 with slideSpeed -1024: the 32784 pair sets
                // facing bit 0 and the 65600 pair clears it. 0x400 is cleared so refresh tracks
                // positions again.
                if (GameApp.isKeyPressed(32784L, 32772L)) {
                    unit.flags |= 1;
                    unit.flags &= ~0x400;
                    unit.setAction(120);
                    Unit.slideSpeed = -1024;
                    return;
                }

                if (GameApp.isKeyPressed(65600L, 65792L)) {
                    unit.flags &= ~1;
                    unit.flags &= ~0x400;
                    unit.setAction(120);
                    Unit.slideSpeed = -1024;
                    return;
                }

                if (!Unit.slideActive) {
                    // Precedence reads the test as (posY - slideStartY) >> 10. At 1024 a frame the
                    // difference reaches 25 pixels on the 25th frame, which for actorType 0 is
                    // past the 24 pixel limit and drains all health.
                    unit.posY += Unit.slideSpeed;
                    // The climb offset is in pixels. Damage applies beyond 24 pixels for actorType 0 (4
                    // * 8 - 8) and beyond 32 pixels otherwise.
                    if (unit.posY - Unit.slideStartY >> 10 > (Unit.player.actorType == 0 ? 4 : 5) * 8 - 8) {
                        unit.takeDamage(Unit.health);
                    }
                }
                break;
            }
            case 120:
            {
                if (GameApp.frameTick % 3L == 0L) {
                    unit.takeDamage(1);
                }

                // tile and cell are taken before posY is moved to slideStartY, so they describe
                // the current position while the wall probe uses the start height.
                int tile = GameApp.getTileFlag(unit.posX, unit.posY);
                int cell = GameApp.getTileIndex(unit.posX, unit.posY);
                int savedY = unit.posY;
                // The wall is probed at the climb start height, and Y is restored on both
                // branches.
                unit.posY = Unit.slideStartY;
                // A result of 1 or less keeps the climb. A higher one undoes the X step and
                // returns to state 119.
                if (unit.measureObstacle(8) <= 1) {
                    unit.posY = savedY;
                    // The climb goes on only while the current cell type is not 1 and
                    // measureWallHeight(8) is negative. Otherwise state 123 starts the pull-up.
                    if (GameApp.getTileType(cell) != 1 && unit.measureWallHeight(8) < 0) {
                        // On tile 7 a pressed side key sets the facing and stays in 120, and no
                        // side key goes back to 119. The movement below still runs on both paths.
                        if (tile == 7) {
                            if ((Unit.pressedMask & GameApp.selectByMode(32784L, 32772L)) != 0L) {
                                unit.flags |= 1;
                            } else if ((Unit.pressedMask & GameApp.selectByMode(65600L, 65792L)) != 0L) {
                                unit.flags &= ~1;
                            } else {
                                unit.setAction(119);
                            }
                        } else {
                            unit.setAction(119);
                        }

                        if (!Unit.slideActive) {
                            // Past 12 pixels below the start, the climb moves by +slideSpeed.
                            // Above that it moves by -slideSpeed.
                            if (unit.posY - Unit.slideStartY >> 10 > 12) {
                                unit.posY += Unit.slideSpeed;
                            } else {
                                unit.posY -= Unit.slideSpeed;
                            }

                            if (unit.posY - Unit.slideStartY >> 10 > (Unit.player.actorType == 0 ? 4 : 5) * 8 - 8) {
                                unit.takeDamage(Unit.health);
                            }
                        }
                        return;
                    }

                    unit.setAction(123);
                } else {
                    unit.posX = unit.prevX;
                    unit.posY = savedY;
                    unit.setAction(119);
                }
                break;
            }
            case 123:
                if (unit.isAnimationFinished()) {
                    // measureWallHeight is in tiles, so each unit lifts the player by 8 pixels.
                    unit.posY -= unit.measureWallHeight(0) * 8 << 10;
                    unit.snapToGround();
                    unit.setAction(0);
                    // swapped was set by setAction(119) and is cleared only once the pull-up
                    // completes.
                    Unit.swapped = false;
                    return;
                }
        }
    }

    private static void handleWaiting(Unit unit) {
        switch (Unit.currentAction) {
            case 56:
                // State 56 probes for a rope one player height above the feet, 32 pixels for
                // actorType 0 and 40 for other forms, and idles once the animation ends.
                if (unit.tryGrabRope(unit.posY - ((Unit.player.actorType == 0 ? 4 : 5) * 8 << 10))) {
                    return;
                }

                if (unit.isAnimationFinished()) {
                    unit.setAction(0);
                }
                break;
            case 63:
                unit.dealFrameDamage(10);
                if (unit.isAnimationFinished()) {
                    unit.setAction(0);
                }
                break;
            case 166:
                unit.dealFrameDamage(20);
                if (unit.isAnimationFinished()) {
                    unit.setAction(15);
                }

                unit.checkGround();
                break;
            case 167:
                // A press of the 1/1 pair hands control to checkSpecialInput(true) and skips the
                // animation check for this frame.
                if ((Unit.pressedMask & GameApp.selectByMode(1L, 1L)) != 0L) {
                    unit.checkSpecialInput(true);
                    return;
                }

                if (unit.isAnimationFinished()) {
                    unit.setAction(0);
                }
                break;
            case 168:
            case 354:
            {
                Entity shape = GameApp.spriteSheets[unit.actorType];
                // The hit points come from the current animation frame. Bit 1 mirrors X and bit 2
                // mirrors Y.
                short box = shape.frameIndex[unit.animCode][unit.frame];
                if (shape.hitPointsX[box] != null) {
                    for (int point = 0; point < shape.hitPointsX[box].length; point++) {
                        // Offsets are pixels, shifted into position units and mirrored by facing.
                        // A point at +12 pixels lands at posX + 12288 with bit value 1 clear and
                        // at posX - 12288 with it set.
                        int hitX = (unit.flags & 1) == 0
                                ? unit.posX + (shape.hitPointsX[box][point] << 10)
                                : unit.posX - (shape.hitPointsX[box][point] << 10);
                        int hitY = (unit.flags & 2) == 0
                                ? unit.posY + (shape.hitPointsY[box][point] << 10)
                                : unit.posY - (shape.hitPointsY[box][point] << 10);
                        int index = 0;

                        while (index < GameApp.itemSpriteCount) {
                            Unit other = GameApp.itemSprites[index];
                            // Skipped are empty slots, the player, kind 252, dead units, units
                            // canBeHit(true) rejects and units whose hit box misses the point.
                            if (other == null
                                    || other == Unit.player
                                    || other.kind == 252
                                    || !other.alive
                                    || !other.canBeHit(true)
                                    || !other.hitBoxContains(hitX, hitY)) {
                                index++;
                                continue;
                            }

                            // Only state 168 makes the victim target the player. State 354 deals
                            // damage without that.
                            if (Unit.currentAction == 168) {
                                other.faceTowards(unit);
                            }

                            // Each grab hit costs the victim 220. Setting point past the end also
                            // exits the outer loop, so one unit at most is hit per frame.
                            other.takeDamage(220);
                            // Stop after the first unit hit.
                            point = shape.hitPointsX[box].length;
                            break;
                        }
                    }
                }
                // The hit scan runs on every frame of the state, so a unit can be hit on several
                // frames until the animation ends.
                if (unit.isAnimationFinished()) {
                    unit.setAction(0);
                }
                break;
            }
            case 169:
                unit.dealFrameDamage(20);
                if (unit.isAnimationFinished()) {
                    unit.setAction(0);
                }
        }
    }

    private void handleJumping(Unit unit) {
        switch (Unit.currentAction) {
            case 3:
                unit.resolveWallCollision(3);
                if (Unit.player.actorType == 0) {
                    unit.checkSwitchContact();
                }

                // If a wall is found ahead during a jump, the unit tries to grab a ledge.
                // Otherwise it rolls back to its previous position and falls.
                if (unit.measureObstacle(4) > -1) {
                    if (unit.tryVault()) {
                        return;
                    }

                    unit.posX = unit.prevX;
                    unit.posY = unit.prevY;
                    unit.setAction(6);
                    unit.setAnimationCode(19);
                    return;
                }

                // Tile 5 during a jump goes to state 24, which setAction centres and flags 0x400.
                // handleBashing then moves state 24 on to state 20.
                if (this.tileType == 5) {
                    unit.setAction(24);
                    return;
                }

                if (Unit.player.actorType != 0 && this.tileType == 2) {
                    unit.playTransition(158, 101);
                    return;
                }

                if (unit.tryGrabRope(unit.posY - ((Unit.player.actorType == 0 ? 4 : 5) * 8 << 10))) {
                    return;
                }

                if (unit.isAnimationFinished()) {
                    // By precedence the ledge probe is minX pixels ahead and maxX + 1 pixels
                    // below. A ledge there picks landing state 5, and no ledge picks state 10.
                    unit.setAction(
                            Unit.isLedgeAt(unit.getForwardX(Unit.minX), unit.posY + (Unit.maxX + 1 << 10))
                                    ? 5 : 10);
                    unit.handleTileBelow(this.tileType);
                }
                break;
            case 5:
                // Releasing forward during state 5 cancels a queued run, so a run resumes only if
                // forward is held through the whole landing.
                if ((Unit.inputMask & this.forwardMask) == 0L) {
                    Unit.runQueued = false;
                }

                if (!unit.isAnimationFinished()) {
                    unit.handleTileBelow(this.tileType);
                    return;
                }

                // A run queued and still held at the end of the landing goes straight to running,
                // state 2, and clears the queue.
                if (Unit.runQueued) {
                    unit.setAction(2);
                    Unit.runQueued = false;
                    return;
                }

                unit.setAction(0);
                break;
            case 10:
                // handleTileBelow returning true ends the frame. It is also called on every frame
                // of state 5 and at the end of state 3.
                if (unit.handleTileBelow(this.tileType)) {
                    return;
                }

                if (unit.isAnimationFinished()) {
                    unit.setAction(6);
                    // 0x2000 is set only around setAnimationCode, so the fall animation starts without
                    // moving the unit by its first frame's offset.
                    unit.flags |= 0x2000;
                    // Animation 19 is chosen when an obstacle lies ahead, and 18 otherwise.
                    unit.setAnimationCode(unit.measureObstacle(4) > -1 ? 19 : 18);
                    unit.flags &= ~0x2000;
                }
        }
    }

    private void handleCrouching(Unit unit) {
        switch (Unit.currentAction) {
            case 15:
                unit.checkTriggerContact();
                if (Unit.player.actorType == 0) {
                    if ((Unit.inputMask & GameApp.selectByMode(16416L, 16416L)) != 0L) {
                        if (Unit.checkGrab()) {
                            return;
                        }

                        // A hidden player pressing the 16416 pair moves to draw layer 2 and starts
                        // state 64, which handleFloatingStates ends with idle and a lower
                        // specialCount.
                        if (Unit.isPlayerHidden()) {
                            // Priority is changed by removing and re-adding the unit, which places
                            // it in the draw order again.
                            unit.drawLayer = 2;
                            GameApp.removeEntity(unit);
                            GameApp.addEntity(unit);
                            unit.setAction(64);
                            return;
                        }
                    }

                    if (unit.checkSwitchContact()) {
                        break;
                    }

                    if (unit.tryGrabEnemy()) {
                        return;
                    }

                    // The down drop probes the same three offsets as idle does, but only when the
                    // player is not hidden.
                    if ((Unit.inputMask & GameApp.selectByMode(262400L, 262160L)) != 0L && !Unit.isPlayerHidden()) {
                        boolean dropped = false;

                        for (int offset = -1; offset <= 1; offset++) {
                            int probeX = unit.getForwardX(8 * offset);
                            if (GameApp.getTileFlag(probeX, unit.posY + 9216) == 5 && !GameApp.scrollLocked) {
                                unit.posX = probeX;
                                unit.playTransition(24, 106);
                                dropped = true;
                                break;
                            }
                        }

                        if (dropped) {
                            return;
                        }
                    }

                    // Up while hidden goes to state 186, which no handler in this class handles.
                    if ((Unit.inputMask & GameApp.selectByMode(131076L, 131136L)) != 0L && Unit.isPlayerHidden()) {
                        unit.setAction(186);
                        return;
                    }
                } else if (GameApp.getTileFlag(unit.posX, unit.posY + 9216) == 2) {
                    unit.snapToCenterX();
                    unit.playTransition(158, 68);
                    return;
                }

                if (Unit.handleLadderInput()) {
                    return;
                }

                if ((Unit.inputMask & GameApp.selectByMode(16416L, 16416L)) != 0L) {
                    unit.checkSpecialInput(true);
                    return;
                }

                if (Unit.checkAction()) {
                    return;
                }

                // When isPlayerHidden succeeds, -1 is passed, and setAction ignores negative states.
                int nextState = !Unit.isPlayerHidden() ? 17 : -1;
                unit.handleDirectionalInput(nextState, -1, 16, 15, -1, -1);
                if ((Unit.inputMask & GameApp.selectByMode(131076L, 131136L)) == 0L && !unit.resolveWallCollision(15)) {
                    unit.checkGround();
                }
                return;
            case 16:
                if (Unit.handleLadderInput()) {
                    return;
                }

                unit.checkTriggerContact();
                if (Unit.player.actorType == 0) {
                    unit.checkSwitchContact();
                }

                // Without forward input dropDelay reaches 0 two frames later and returns to
                // crouch, state 15.
                if ((Unit.inputMask & this.forwardMask) != 0L) {
                    Unit.dropDelay = 2;
                }

                if (Unit.dropDelay == 0) {
                    unit.setAction(15);
                    return;
                }

                // A finished crawl animation moves on to state 7, and the wall and ground checks
                // still run this frame.
                if (unit.isAnimationFinished()) {
                    unit.setAction(7);
                }

                if (!unit.resolveWallCollision(15)) {
                    unit.checkGround();
                }
                break;
            case 17:
                // State 17 ends on whichever comes first, the finished animation or frameTick
                // reaching 3.
                if (unit.isAnimationFinished() || unit.frameTick >= 3) {
                    unit.setAction(0);
                }
        }
    }

    private static void handleBashing(Unit unit) {
        switch (Unit.currentAction) {
            case 6:
            {
                if (unit.tryClimb(false)) {
                    return;
                }

                unit.checkBlockingUnits(false);
                // Looks one tile (8 pixels) below. The offset is undone on the landing and ledge
                // paths that return to idle.
                unit.posY += 8192;
                int tile = GameApp.getTileFlag(unit.posX, unit.posY);
                // frontCell is read 8 pixels ahead, shifted one pixel to the right, and backCell 8
                // pixels behind, both at the lowered Y.
                byte frontCell = GameApp.getTileType(GameApp.getTileIndex(unit.getForwardX(8) + 1024, unit.posY));
                byte backCell = GameApp.getTileType(GameApp.getTileIndex(unit.getBackwardX(8), unit.posY));
                // Solid cells in front and behind with an empty tile ahead end the fall one tile
                // up.
                if (frontCell == 1 && backCell == 1 && tile == 0) {
                    unit.posY -= 8192;
                    unit.setAction(0);
                    return;
                }

                // posY is still one tile lower here, so the rope probe is one player height above
                // the lowered position.
                if (unit.tryGrabRope(unit.posY - ((Unit.player.actorType == 0 ? 4 : 5) * 8 << 10))) {
                    return;
                }

                // tryEnterSpecialTile is given the original height by taking the added tile back
                // off.
                if (unit.tryEnterSpecialTile(unit.posY - 8192)) {
                    return;
                }

                // The tile 7 path keeps the lowered Y and then snaps above the tile before
                // starting the climb.
                if (tile == 7) {
                    Unit.slideSpeed = 0;
                    Unit.slideActive = false;
                    unit.snapToCenterX();
                    unit.snapAboveTile();
                    Unit.slideStartY = unit.posY;
                    unit.setAction(119);
                    return;
                }

                if (unit.isWallAhead(3) || tile == 1) {
                    if (tile == 1) {
                        // Fall height is measured in pixels from referenceY. For actorType 0, a fall
                        // under 80 pixels lands. Anything past 40 pixels costs (height - 40) / 8 *
                        // 20. For example, 56 pixels gives 16 / 8 * 20 = 40 damage. The thresholds
                        // for other forms are 120 and 88.
                        int fallHeight = unit.posY - Unit.referenceY >> 10;
                        if (fallHeight < (Unit.player.actorType == 0 ? 80 : 120) && Unit.health > 0) {
                            if (fallHeight > (Unit.player.actorType == 0 ? 40 : 88)) {
                                unit.takeDamage((fallHeight - (Unit.player.actorType == 0 ? 40 : 88)) / 8 * 20);
                            }

                            unit.posY -= 8192;
                            unit.snapToGround();
                            unit.playTransition(0, 7);
                            return;
                        }

                        // This is reached when the fall is too long or health is not above
                        // zero. The damage equals the full health.
                        unit.snapToGround();
                        // A fall too long, or one with no health left, snaps to the ground and
                        // then drains all remaining health.
                        unit.takeDamage(Unit.health);
                    } else {
                        // A wall ahead with no ground below shows animation 19 and tries a vault.
                        // On the vault paths the added tile is kept, so each frame in state 6
                        // without a landing drops the unit 8 pixels.
                        unit.setAnimationCode(19);
                        unit.tryVault();
                    }
                } else {
                    unit.tryVault();
                }
                break;
            }
            case 20:
            {
                if (unit.checkDropDown()) {
                    return;
                }

                // updateLadder may leave state 20. In that case 0x400, set on entering 20, is
                // cleared.
                unit.updateLadder();
                if (Unit.currentAction != 20) {
                    unit.flags &= ~0x400;
                }
                break;
            }
            case 21:
            {
                // An empty tile one player height up lets the unit move up by that height, snap to
                // the ground and finish with transition 17/104.
                if (GameApp.getTileFlag(unit.posX,
                        unit.posY - ((Unit.player.actorType == 0 ? 4 : 5) * 8 << 10)) == 0) {
                    unit.posY -= (Unit.player.actorType == 0 ? 4 : 5) * 8 << 10;
                    unit.snapToGround();
                    unit.playTransition(17, 104);
                    return;
                }

                unit.updateLadder();
                break;
            }
            case 22:
            {
                if (unit.checkDropDown()) {
                    return;
                }

                boolean keepClimbing = true;

                // Scans rows upward from the feet at 8 pixel steps over the player height. Solid
                // ground in any row ends the climb.
                for (int row = 0; row < (Unit.player.actorType == 0 ? 4 : 5); row++) {
                    // 8192 * -row steps up 8 pixels per row. For actorType 0, rows 0 to 3 cover 0
                    // to 24 pixels above the feet.
                    if (GameApp.getTileFlag(unit.posX, unit.posY + 8192 * -row) == 1) {
                        unit.snapToGround();
                        unit.playTransition(0, 101);
                        keepClimbing = false;
                        break;
                    }
                }

                if (keepClimbing) {
                    unit.updateLadder();
                }
                break;
            }
            case 23:
                // With no input, the climb goes on. With input, the unit slides down 4 pixels a
                // frame until it reaches a tile of type 1.
                if (Unit.inputMask == 0L) {
                    unit.updateLadder();
                    return;
                }

                // 4096 is half a tile.
                unit.posY += 4096;
                if (GameApp.getTileFlag(unit.posX, unit.posY) == 1) {
                    unit.snapAboveTile();
                    unit.flags &= ~0x400;
                    unit.playTransition(0, 105);
                }
                break;
            case 24:
                // State 24 lasts one frame: it only hands over to the ladder state 20.
                unit.setAction(20);
                break;
            case 44:
                if (unit.isAnimationFinished()) {
                    unit.setAction(0);
                }
                break;
            case 151:
                if (unit.isAnimationFinished()) {
                    // Animation 35 is set before setAction(152), which does not set an animation
                    // of its own.
                    unit.setAnimationCode(35);
                    unit.setAction(152);
                }
                break;
            case 152:
                // updateMovement handles the rope input. Leaving the 152 and 153 pair clears
                // 0x400, set by setAction(152).
                unit.updateMovement();
                if (Unit.currentAction != 152 && Unit.currentAction != 153) {
                    unit.flags &= ~0x400;
                }
                break;
            case 153:
            {
                // In state 153 the tile one player height up decides. Any flag other than 0 and 1
                // continues the movement, and 0 or 1 returns to state 152.
                int above = GameApp.getTileFlag(unit.posX,
                        unit.posY - ((Unit.player.actorType == 0 ? 4 : 5) * 8 << 10));
                if (above != 0 && above != 1) {
                    unit.updateMovement();
                } else {
                    unit.setAction(152);
                }
                break;
            }
            case 154:
                if (GameApp.getTileFlag(unit.posX, unit.posY + 8192) == 1) {
                    unit.posY += 8192;
                    unit.snapToGround();
                    unit.playTransition(0, 67);
                } else {
                    unit.updateMovement();
                }
                break;
            case 155:
                // State 155 continues while the tile 8 pixels to the left is not 0, and state 156
                // mirrors this to the right.
                if (GameApp.getTileFlag(unit.posX - 8192, unit.posY) == 0) {
                    unit.setAction(152);
                } else {
                    unit.updateMovement();
                }
                break;
            case 156:
                if (GameApp.getTileFlag(unit.posX + 8192, unit.posY) == 0) {
                    unit.setAction(152);
                } else {
                    unit.updateMovement();
                }
                break;
            case 158:
                // State 158 lasts one frame and hands over to state 152.
                unit.setAction(152);
        }
    }

    private static void handleExiting(Unit unit) {
        switch (Unit.currentAction) {
            case 159:
                if (Unit.player.actorType == 0) {
                    unit.checkSwitchContact();
                }

                // The key is read against facing. The 65600 pair gives 161 with facing bit 0 clear
                // and 160 with it set, and the 32784 pair gives the reverse.
                if ((Unit.inputMask & GameApp.selectByMode(65600L, 65792L)) != 0L) {
                    unit.setAction((unit.flags & 1) == 0 ? 161 : 160);
                    return;
                }

                if ((Unit.inputMask & GameApp.selectByMode(32784L, 32772L)) != 0L) {
                    unit.setAction((unit.flags & 1) == 0 ? 160 : 161);
                    return;
                }

                // A press of the 16416 pair lets go through state 162, whose entry action releases
                // the grabbed unit.
                if ((Unit.pressedMask & GameApp.selectByMode(16416L, 16416L)) != 0L) {
                    unit.setAction(162);
                    return;
                }
                break;
            case 160:
                if (unit.isAnimationFinished()) {
                    unit.setAction(159);
                    if ((unit.flags & 1) == 0) {
                        // state[7] tracks the grabbed unit's offset. State 160 moves it by -1
                        // facing right and by +1 facing left, and state 161 does the opposite.
                        // This keeps the offset consistent with the bounds checked in setAction.
                        Unit.grabbedUnit.state[7]--;
                    } else {
                        Unit.grabbedUnit.state[7]++;
                    }
                }
                break;
            case 161:
                if (unit.isAnimationFinished()) {
                    unit.setAction(159);
                    if ((unit.flags & 1) == 0) {
                        Unit.grabbedUnit.state[7]++;
                    } else {
                        Unit.grabbedUnit.state[7]--;
                    }
                }
                break;
            case 162:
                if (unit.isAnimationFinished()) {
                    unit.setAction(0);
                }
                break;
            case 164:
                // State 164 lasts as long as targetUnit2 is set.
                if (Unit.targetUnit2 == null) {
                    unit.setAction(0);
                }
                break;
            default:
                break;
            case 350:
                if (unit.isAnimationFinished()) {
                    unit.setAnimationCode(44);
                }

                // The grabber's state[13] counts the input frames still needed. At 0 it becomes
                // -1, and setAction(351) runs before grabber is cleared, so 351's entry action can
                // still set the grabber's guard state 9.
                if (Unit.grabber != null) {
                    if (Unit.grabber.state[13] > 0) {
                        if (Unit.hasAnyInput()) {
                            Unit.grabber.state[13]--;
                        }
                    } else if (Unit.grabber.state[13] == 0) {
                        Unit.grabber.state[13] = -1;
                        unit.setAction(351);
                        Unit.grabber = null;
                    }
                }
                break;
            case 351:
                // State 351 returns to idle once the grabber reference has been cleared and its
                // animation has finished.
                if (Unit.grabber == null && unit.isAnimationFinished()) {
                    unit.setAction(0);
                }
                break;
            case 352:
                if (Unit.grabber != null) {
                    // The grabber's state[1] counts the input frames still needed, and each
                    // replays animation 48. At 0 it becomes -1 and state 353 starts, whose entry
                    // action sets the grabber's trap state 2.
                    if (Unit.grabber.state[1] > 0) {
                        if (Unit.hasAnyInput()) {
                            unit.setAnimationCode(48);
                            Unit.grabber.state[1]--;
                        }
                    } else if (Unit.grabber.state[1] == 0) {
                        Unit.grabber.state[1] = -1;
                        unit.setAction(353);
                    }
                }
                break;
            case 353:
                if (Unit.grabber == null) {
                    // State 353 waits until grabber has been cleared, then returns to idle through
                    // transition 0/49.
                    unit.playTransition(0, 49);
                }
        }
    }

    private static void handleHurt(Unit unit) {
        switch (Unit.currentAction) {
            case 54:
                // Animation 104 is what setAction gives state 77 after states 151 to 158. It turns
                // into a fall with animation 19 once it ends.
                if (unit.animCode == 104) {
                    if (unit.isAnimationFinished()) {
                        unit.setAction(6);
                        unit.setAnimationCode(19);
                    }
                    return;
                }

                int cell;
                // Assignment inside the condition: cell is set only when resolveWallCollision fails, and
                // it is used only in that branch.
                if (!unit.resolveWallCollision(54)
                        && GameApp.getTileType(cell = GameApp.getTileIndex(unit.posX, unit.posY + 1024)) == 0) {
                    boolean clear = true;

                    // Checks the rows above the foot cell for a clear stepping column. The row
                    // count is 4 for actorType 0 and 3 otherwise.
                    for (int row = 1; row < (Unit.player.actorType == 0 ? 5 : 4); row++) {
                        if (GameApp.getTileType(cell + row * GameApp.mapCols) != 0) {
                            clear = false;
                            break;
                        }
                    }

                    int aheadX = unit.getForwardX(8);
                    // Stepping onto the ledge needs both the clear column and flag 1 one tile
                    // ahead, one pixel below the feet. Otherwise the unit backs 4 pixels and falls
                    // with animation 19.
                    if (!clear || GameApp.getTileFlag(aheadX, unit.posY + 1024) != 1) {
                        unit.posX = unit.getForwardX(-4);
                        unit.setAction(6);
                        unit.setAnimationCode(19);
                        return;
                    }

                    // The unit moves to the probed X, centres on the tile and goes to state 32.
                    unit.posX = aheadX;
                    unit.snapToCenterX();
                    unit.setAction(32);
                    break;
                }

                if (Unit.currentAction == 54
                        && unit.tryInteract()) {
                    return;
                }

                if (unit.isAnimationFinished()) {
                    // When checkGround reports false at the end: crouch if the previous state was
                    // a crouch, state 24 if it was 20 to 24, and idle otherwise.
                    if (!unit.checkGround()) {
                        if (Unit.isCrouchingAction(Unit.prevAction)) {
                            unit.setAction(15);
                        } else {
                            unit.setAction(Unit.prevAction >= 20 && Unit.prevAction <= 24 ? 24 : 0);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void handleTurning(Unit unit) {
        switch (Unit.currentAction) {
            case 30:
                // State 30 rises one tile a frame. With a target 24 pixels above, the third frame
                // reaches it and steps one tile forward by facing.
                unit.posY -= 8192;
                // The climb rises 8 pixels a frame until climbTargetY, then steps one tile forward onto
                // the ledge.
                if (unit.posY <= Unit.climbTargetY) {
                    unit.snapToCenterX();
                    if ((unit.flags & 1) == 0) {
                        unit.posX += 8192;
                    } else {
                        unit.posX -= 8192;
                    }

                    unit.posY = Unit.climbTargetY;
                    unit.setAction(32);
                }
                break;
            case 31:
                if (unit.isAnimationFinished()) {
                    unit.setAction(32);
                }
                break;
            case 32:
                // Down or back input, or a true checkGround, drops off the ledge. The unit first
                // moves 12 pixels away from the facing, then grabs a rope one tile lower only when
                // back is held, and otherwise calls dropFromLedge.
                if ((Unit.inputMask & (GameApp.selectByMode(262400L, 262160L) | this.backMask)) != 0L
                        || unit.checkGround()) {
                    if ((unit.flags & 1) == 0) {
                        // 12288 units is 12 pixels, the backing-off distance before a vault.
                        unit.posX -= 12288;
                    } else {
                        unit.posX += 12288;
                    }

                    if ((Unit.inputMask & this.backMask) == 0L || !unit.tryGrabRope(unit.posY + 8192)) {
                        unit.dropFromLedge();
                    }
                    break;
                }

                // Up or forward climbs onto the ledge through transition 0/17.
                if ((Unit.inputMask & (GameApp.selectByMode(131076L, 131136L) | this.forwardMask)) != 0L) {
                    unit.playTransition(0, 17);
                }
                break;
            case 40:
                unit.handleDirectionalInput(-1, 6, 41, 41, 19, -1);
                // runBehavior counts hangTimer down each frame, so up pulls up only after it has
                // reached 0.
                if ((Unit.inputMask & GameApp.selectByMode(131076L, 131136L)) != 0L && Unit.hangTimer == 0) {
                    unit.playTransition(42, 96);
                }

                if (Unit.currentAction == 6) {
                    // Dropping from the climb moves the unit down one player height and restarts
                    // fall tracking from there.
                    unit.posY += (Unit.player.actorType == 0 ? 4 : 5) * 8 << 10;
                    Unit.referenceY = unit.posY;
                    unit.setAnimationCode(19);
                }
                break;
            case 41:
                // In state 41 the tile type read at the start of the frame decides. Type 3
                // continues, type 1 stands up or backs off, and any other type falls one player
                // height.
                if (this.tileType == 3) {
                    if ((Unit.inputMask & this.forwardMask) == 0L) {
                        unit.setAction(40);
                    } else if (unit.isAnimationFinished()) {
                        unit.handleDirectionalInput(-1, 6, 41, 41, 19, -1);
                        if (Unit.currentAction == 6) {
                            unit.posY += (Unit.player.actorType == 0 ? 4 : 5) * 8 << 10;
                            Unit.referenceY = unit.posY;
                        }
                    }
                } else if (this.tileType == 1) {
                    // Solid at foot and one tile up means a wall: the unit backs 8 pixels and
                    // hangs again in state 40. Otherwise it climbs onto the top of the tile in
                    // state 32.
                    if (GameApp.getTileFlag(unit.posX, unit.posY - 8192) == 1
                            && GameApp.getTileFlag(unit.posX, unit.posY) == 1) {
                        unit.posX = unit.getForwardX(-8);
                        unit.snapToCenterX();
                        unit.setAction(40);
                    } else {
                        unit.snapToCenterX();
                        unit.posY -= 8192;
                        unit.snapToTileBottom();
                        unit.setAction(32);
                    }
                } else {
                    // Any other tile drops the unit one player height into a fall. referenceY is
                    // not reset on this path.
                    unit.posY += (Unit.player.actorType == 0 ? 4 : 5) * 8 << 10;
                    unit.setAction(6);
                    unit.setAnimationCode(19);
                }
                break;
            case 42:
                // Releasing up during the pull-up returns to hanging through transition 40/98.
                if ((Unit.inputMask & GameApp.selectByMode(131076L, 131136L)) == 0L) {
                    unit.playTransition(40, 98);
                }
                break;
            case 48:
                if (unit.isAnimationFinished()) {
                    unit.setAction(0);
                }

                if (!unit.resolveWallCollision(0)) {
                    unit.checkGround();
                }
                break;
            case 60:
                // The wall check uses 60 as its fallback state. The idle test below calls
                // checkGround a second time.
                if (!unit.resolveWallCollision(60)) {
                    unit.checkGround();
                }

                if (unit.isAnimationFinished() && !unit.checkGround()) {
                    unit.setAction(0);
                }
                break;
            default:
                break;
            case 62:
                // A true tryInteract keeps state 62 running. Only the finished animation returns
                // to idle.
                if (unit.tryInteract() || !unit.isAnimationFinished()) {
                    break;
                }
                unit.setAction(0);
                break;
            case 110:
                // States 110 to 114 are delegated to single-purpose methods.
                unit.finishLedgeGrab();
                break;
            case 111:
                unit.updateHang();
                break;
            case 112:
                unit.returnToIdleWhenDone();
                break;
            case 113:
                unit.updateLedgeMove();
                break;
            case 114:
                unit.finishLedgePull();
        }
        // playerDetected is cleared at the end of every dispatch. This is the only place in this class that
        // clears it.
        Unit.playerDetected = false;
    }

    /**
     * Sets a non-player state. state[19] is reset even when the state is unchanged. A state change
     * resets state[15] and state[24] and runs the entry action.
     */
    public static void setEnemyState(Unit unit, int state) {
        unit.state[19] = -1;
        if (state == unit.state[0]) {
            return;
        }

        unit.state[0] = state;
        // state[15] and state[24] are cleared on every real change, before the entry action, so an
        // entry action that sets them keeps its value.
        unit.state[15] = 0;
        unit.state[24] = 0;
        switch (state) {
            case 0:
            case 2:
                unit.resetVariantAnim();
                break;
            case 4:
                // With player drawLayer 0, walkers in states 4, 5 and 15 go back to patrol state 1.
                if (Unit.player.drawLayer == 0) {
                    // The redirect recurses into setEnemyState(1), which has no case. Only
                    // state[0], state[15], state[24] and state[19] change, and the animation is
                    // left as it was.
                    unit.setEnemyState(1);
                } else {
                    unit.resetVariantAnim();
                }
                break;
            case 5:
                if (Unit.player.drawLayer == 0) {
                    unit.setEnemyState(1);
                } else {
                    unit.clearTimer();
                }
                break;
            case 6:
                if (unit.state[1] == 0) {
                    // Shape 0 picks its attack animation: 100 against a crouching player within
                    // closeRange, and otherwise 36 or 37 at even odds.
                    if (Unit.isCrouchingAction(Unit.currentAction) && unit.distanceToPlayer() <= Unit.closeRange) {
                        unit.setAnimIfPlayerBusy(100);
                        return;
                    }
                    unit.setAnimIfPlayerBusy(0 + (GameApp.random.nextInt() & 2147483647) % 2 == 0 ? 36 : 37);
                    return;
                }
                // Shapes 1, 2 and 4 use animation 75. Any other shape leaves the animation as it
                // was.
                if (unit.state[1] == 1) {
                    unit.setAnimIfPlayerBusy(75);
                    return;
                }
                if (unit.state[1] == 4) {
                    unit.setAnimIfPlayerBusy(75);
                    return;
                }
                if (unit.state[1] == 2) {
                    unit.setAnimIfPlayerBusy(75);
                    return;
                }
                if (unit.state[1] == 4) {
                    unit.setAnimIfPlayerBusy(75);
                    return;
                }
                break;
            case 7:
                unit.flags |= 0x400;
                unit.setAnimationCode(38);
                unit.flags &= ~0x400;
                break;
            case 8:
                // State 8 sets animation 67 only when the unit is not stunned.
                if (!unit.isStunned()) {
                    unit.setAnimationCode(67);
                }
                break;
            case 12:
                // Rank 3 uses animations 62 and 66 for the two shot states, and other ranks use 61
                // and 65.
                if (unit.state[11] == 3) {
                    unit.setAnimationCode(62);
                } else {
                    unit.setAnimationCode(61);
                }
                break;
            case 13:
                if (unit.state[11] == 3) {
                    unit.setAnimationCode(66);
                } else {
                    unit.setAnimationCode(65);
                }
                break;
            case 14:
                unit.setAnimationCode(29);
                break;
            case 15:
                if (Unit.player.drawLayer == 0) {
                    unit.setEnemyState(1);
                } else {
                    unit.resetVariantAnim();
                }
                break;
            case 17:
                unit.setAnimationCode(38);
                break;
            case 19:
            case 22:
                break;
            case 21:
                unit.flags &= ~0x400;
                unit.setAnimationCode(126);
                // Removing and re-adding with drawLayer 8 moves the dying unit in draw order.
                // updateEnemy removes it once updateEffectAnim reports done and counts the kill.
                GameApp.removeEntity(unit);
                unit.drawLayer = 8;
                GameApp.addEntity(unit);
                break;
            case 23:
            case 99:
            case 100:
                unit.state[3] = 30;
                // States 23, 99 and 100 all wait 30 frames and differ only in the starting
                // animation.
                if (state == 99) {
                    unit.setAnimationCode(0);
                } else if (state == 100) {
                    unit.setAnimationCode(57);
                } else {
                    unit.setAnimationCode(1);
                }
                break;
            case 30:
                unit.flags |= 0x4000;
                unit.setAnimationCode(4);
                break;
            case 41:
                if (0 + (GameApp.random.nextInt() & 2147483647) % 2 == 0) {
                    unit.setAnimIfPlayerBusy(36);
                } else {
                    unit.setAnimIfPlayerBusy(37);
                }
                break;
            case 50:
                unit.flags |= 0x4000;
                unit.setAnimationCode(28);
                unit.flags &= ~0x4000;
                break;
            case 51:
                // If the tile behind and one tile up is empty, a living unit steps back and
                // resumes chasing instead of dying.
                if (GameApp.getTileFlag(unit.getBackwardX(8), unit.posY - 8192) == 0 && unit.alive) {
                    unit.posX = unit.getBackwardX(8);
                    unit.setEnemyState(4);
                    return;
                }

                // A unit that is dead or has a wall behind plays animation 21. State 51 then stuns
                // it when that animation ends.
                unit.setAnimationCode(21);
                break;
            case 53:
                unit.setAnimationCode(17);
                break;
            case 61:
                unit.setAnimationCode(6);
                break;
            case 62:
                unit.setAnimationCode(10);
                break;
            case 63:
                unit.setAnimationCode(74);
                break;
            case 64:
                unit.setAnimIfPlayerBusy(78);
                break;
            case 90:
                unit.resetVariantAnim();
                break;
            case 91:
                unit.setAnimationCode(78);
                break;
            case 92:
                unit.setAnimationCode(81);
                break;
            case 93:
                // Entering state 93 makes this unit the holdingEnemy and puts the player in state
                // 180, which handleTimedActions ends once the holder leaves states 93 to 95.
                Unit.holdingEnemy = unit;
                Unit.player.setAnimationCode(0);
                Unit.player.faceTowards(Unit.holdingEnemy);
                Unit.player.setAction(180);
                unit.setAnimationCode(84);
                break;
            case 94:
                // State 94 puts the player in the struggle, state 71, whose entry sets
                // struggleCount to 4. state[3] at 0 makes the shot run on the first state 94
                // frame.
                Unit.player.setAction(71);
                unit.setAnimationCode(85);
                unit.state[3] = 0;
                break;
            case 95:
                // State 95 drops state[2] to zero, so the check at the top of updateEnemy no
                // longer resets the unit to state 0.
                unit.state[2] = 0;
                unit.setAnimationCode(87);
                break;
            case 97:
                break;
            case 101:
            case 102:
                // Both states put the player in state 180 with animation 0. updateEnemy's state
                // 101 later moves the player to state 26, where shakeOffCount is used up.
                unit.setAnimationCode(71);
                Unit.player.setAnimationCode(0);
                Unit.shakeOffCount = 2;
                // state[0] already equals state here, so state 102 waits 80 ticks and state 101
                // waits 2.
                if (unit.state[0] == 102) {
                    Unit.shakeOffCount = 80;
                }

                Unit.player.setAction(180);
                break;
        }
    }

    /**
     * Sets the player state. Negative values and the current state are ignored. prevAction keeps
     * the old state, and dropDelay is reset to -1 on every change.
     */
    public static void setAction(Unit unit, int state) {
        if (state < 0) {
            return;
        }

        if (state == Unit.currentAction) {
            return;
        }

        Unit.prevAction = Unit.currentAction;
        // dropDelay is reset before the entry action, so states 1 and 16 can set it to 2
        // afterwards.
        Unit.dropDelay = -1;
        Unit.currentAction = state;
        switch (state) {
            case 0:
                // The frame counter is cut to int when idle starts.
                Unit.idleStartFrame = (int) GameApp.frameTick;
                // Same non-negative modulo: a new idle delay of 50 to 100 frames on entering state
                // 0.
                Unit.idleTimer = 50 + (GameApp.random.nextInt() & 2147483647) % 51;
                // Entering idle snaps to the tile bottom and clears 0x400, so refresh tracks the
                // previous position again.
                unit.snapToTileBottom();
                unit.setAnimationCode(0);
                unit.flags &= ~0x400;
                break;
            case 1:
                Unit.walkFrames = 0;
                Unit.dropDelay = 2;
                // If there is no headroom, the state is set but the walk animation is skipped.
                if (unit.isWallAhead(Unit.player.actorType == 0 ? 4 : 5)) {
                    return;
                }

                unit.setAnimationCode(4);
                break;
            case 2:
                if (unit.isWallAhead(Unit.player.actorType == 0 ? 4 : 5)) {
                    return;
                }

                unit.setAnimationCode(5);
                break;
            case 3:
                // referenceY marks the jump's start height for fall damage in state 6 and for the
                // other height checks.
                Unit.referenceY = unit.posY;
                unit.setAnimationCode(13);
                // With no headroom the jump tries a vault and falls back to idle. currentAction is
                // already 3 during that nested call.
                if (unit.isWallAhead(Unit.player.actorType == 0 ? 4 : 5)) {
                    if (!unit.tryVault()) {
                        unit.setAction(0);
                    }
                    return;
                }
                break;
            default:
                break;
            case 5:
                unit.setAnimationCode(14);
                break;
            case 6:
            {
                // Entering a fall resets referenceY, so the fall height in handleBashing counts
                // from here.
                Unit.referenceY = unit.posY;
                int wallBack = unit.measureObstacle(0);
                // A wall 0 to 2 tiles behind snaps the unit one tile back. Otherwise a near wall
                // in front only snaps.
                if (wallBack > -1 && wallBack < 3) {
                    unit.snapToCenterX();
                    unit.posX = unit.getBackwardX(8);
                } else {
                    int wallFront = unit.measureObstacle(8);
                    if (wallFront > -1 && wallFront < 3) {
                        unit.snapToCenterX();
                    }
                }
                break;
            }
            case 7:
                // State 7 is set even when a wall is ahead, but then its animation is not changed.
                if (unit.isWallAhead(3)) {
                    return;
                }

                unit.setAnimationCode(9);
                break;
            case 8:
                unit.setAnimationCode(3);
                break;
            case 9:
                unit.setAnimationCode(39);
                break;
            case 10:
                unit.setAnimationCode(15);
                break;
            case 15:
                unit.setAnimationCode(6);
                break;
            case 16:
                if (unit.isWallAhead(3)) {
                    // State 16 without room falls back to crouch, and dropDelay 2 is set only when
                    // the crawl really starts.
                    unit.setAction(15);
                    return;
                }

                Unit.dropDelay = 2;
                unit.setAnimationCode(8);
                break;
            case 17:
                unit.setAnimationCode(0);
                // By precedence the probe is ((h * 8) - 1) << 10 above the feet: 31 pixels for
                // actorType 0 and 39 otherwise. Flag 1 there forces a crouch.
                if (GameApp.getTileFlag(unit.posX,
                        unit.posY - ((Unit.player.actorType == 0 ? 4 : 5) * 8 - 1 << 10)) == 1) {
                    unit.setAction(15);
                }
                break;
            case 20:
                // Ladder state 20 flags 0x400 without an animation change. handleBashing clears
                // the flag when updateLadder leaves the state.
                unit.flags |= 0x400;
                break;
            case 21:
            {
                // frameBox is read before the animation change, so the loop can advance to the
                // frame showing the same box in the new animation.
                short frameBox = GameApp.spriteSheets[unit.actorType].frameIndex[unit.animCode][unit.frame];
                unit.setAnimationCode(102);

                // Keep the same hit box by advancing to the matching frame.
                while (GameApp.spriteSheets[unit.actorType].frameIndex[unit.animCode][unit.frame] != frameBox) {
                    unit.frame++;
                }
                break;
            }
            case 22:
            {
                short frameBox = GameApp.spriteSheets[unit.actorType].frameIndex[unit.animCode][unit.frame];
                unit.setAnimationCode(103);

                while (GameApp.spriteSheets[unit.actorType].frameIndex[unit.animCode][unit.frame] != frameBox) {
                    unit.frame++;
                }
                break;
            }
            case 23:
                unit.setAnimationCode(101);
                break;
            case 24:
                // State 24 centres the unit, sets animation 102 and flags 0x400 before the ladder
                // takes over in state 20.
                unit.snapToCenterX();
                unit.setAnimationCode(102);
                unit.flags |= 0x400;
                break;
            case 25:
                unit.setAnimationCode(0);
                break;
            case 26:
                unit.setAnimationCode(72);
                break;
            case 31:
                unit.setAnimationCode(11);
                break;
            case 32:
                unit.setAnimationCode(12);
                break;
            case 40:
                unit.setAnimationCode(35);
                break;
            case 41:
            {
                int aheadX = unit.getForwardX(8);
                // A solid tile ahead at foot and at one tile up cancels the animation, but
                // currentAction is already 41.
                if (GameApp.getTileFlag(aheadX, unit.posY) == 1 && GameApp.getTileFlag(aheadX, unit.posY - 8192) == 1) {
                    return;
                }

                unit.flags |= 0x400;
                unit.setAnimationCode(99);
                unit.flags &= ~0x400;
                break;
            }
            case 42:
                unit.setAnimationCode(97);
                break;
            case 44:
                unit.setAnimationCode(77);
                break;
            case 48:
                unit.flags &= ~0x400;
                unit.setAnimationCode(29);
                break;
            case 50:
                unit.setAnimationCode(100);
                break;
            case 54:
            case 55:
            case 59:
            case 75:
            case 77:
            case 79:
                // A pinned unit in state 8 is pushed one tile out in the facing direction, turned
                // to face away and stunned.
                if (Unit.pinnedUnit != null && Unit.pinnedUnit.state[0] == 8) {
                    if ((unit.flags & 1) == 0) {
                        Unit.pinnedUnit.posX += 8192;
                        Unit.pinnedUnit.flags |= 1;
                    } else {
                        Unit.pinnedUnit.posX -= 8192;
                        Unit.pinnedUnit.flags &= ~1;
                    }

                    // State 14 plays animation 29, and updateEnemy returns the unit to state 4
                    // when that ends.
                    Unit.pinnedUnit.setEnemyState(14);
                    Unit.pinnedUnit = null;
                }

                unit.flags &= ~0x400;
                // States 59, 75, 77 and 79 are stored as 54. Only their animation shows which one
                // was requested.
                if (Unit.currentAction == 59) {
                    Unit.currentAction = 54;
                    unit.setAnimationCode(38);
                } else if (Unit.currentAction == 75) {
                    Unit.currentAction = 54;
                    unit.setAnimationCode(54);
                } else if (Unit.currentAction == 77) {
                    Unit.currentAction = 54;
                    if (Unit.isCrouchingAction(Unit.prevAction)) {
                        unit.setAnimationCode(34);
                    } else if (Unit.prevAction >= 40 && Unit.prevAction <= 42) {
                        unit.setAnimationCode(59);
                    } else if (Unit.prevAction >= 151 && Unit.prevAction <= 158) {
                        unit.setAnimationCode(104);
                    } else if (Unit.prevAction >= 30 && Unit.prevAction <= 32) {
                        // From the ledge states 30 to 32 the player backs 12 pixels from the
                        // facing unless checkBlockingUnits(true) reports a block, then drops from
                        // the ledge.
                        if ((unit.flags & 1) == 0) {
                            if (!unit.checkBlockingUnits(true)) {
                                unit.posX -= 12288;
                            }
                        } else if (!unit.checkBlockingUnits(true)) {
                            unit.posX += 12288;
                        }

                        Unit.player.dropFromLedge();
                    } else {
                        unit.setAnimationCode(32);
                    }
                } else if (Unit.currentAction == 55) {
                    unit.snapToGround();
                    unit.setAnimationCode(22);
                } else if (Unit.currentAction == 79) {
                    Unit.currentAction = 54;
                    unit.setAnimationCode(111);
                } else if (Unit.isCrouchingAction(Unit.prevAction)) {
                    unit.setAnimationCode(31);
                } else {
                    if (Unit.player.actorType == 0) {
                        unit.setAnimationCode(29);
                    } else {
                        unit.setAnimationCode(38);
                    }
                }
                break;
            case 56:
                Unit.referenceY = unit.posY;
                unit.setAnimationCode(10);
                break;
            case 60:
                // State 60 pushes the pinned unit out the same way, then plays 31 after a crouch
                // and 30 otherwise.
                if (Unit.pinnedUnit != null && Unit.pinnedUnit.state[0] == 8) {
                    if ((unit.flags & 1) == 0) {
                        Unit.pinnedUnit.posX += 8192;
                        Unit.pinnedUnit.flags |= 1;
                    } else {
                        Unit.pinnedUnit.posX -= 8192;
                        Unit.pinnedUnit.flags &= ~1;
                    }

                    Unit.pinnedUnit.setEnemyState(14);
                    Unit.pinnedUnit = null;
                }

                unit.flags &= ~0x400;
                if (Unit.isCrouchingAction(Unit.prevAction)) {
                    unit.setAnimationCode(31);
                } else {
                    unit.setAnimationCode(30);
                }
                break;
            case 62:
                if (!unit.checkGround()) {
                    unit.setAnimationCode(74);
                }
                break;
            case 63:
                // State 63 vibrates for 1000 and picks animation 36 or 37 at even odds.
                GameApp.vibrate(1000);
                if (0 + (GameApp.random.nextInt() & 2147483647) % 2 == 0) {
                    unit.setAnimationCode(36);
                } else {
                    unit.setAnimationCode(37);
                }
                break;
            case 64:
                unit.setAnimationCode(75);
                break;
            case 65:
            {
                // Both combo states set comboStage to 1 and pick one of frameIds 0 to 3 at random.
                Unit.comboStage = 1;
                int pick = 0 + (GameApp.random.nextInt() & 2147483647) % 4;
                unit.setAnimationCode(Unit.frameIds[pick]);
                break;
            }
            case 66:
            {
                Unit.comboStage = 1;
                int pick = 0 + (GameApp.random.nextInt() & 2147483647) % 4;
                unit.setAnimationCode(Unit.frameIds[pick]);
                break;
            }
            case 69:
                // swapFromForm17 is fixed at the start of the swap, so handleTimedActions knows
                // which form to return to however the sequence changes actorType.
                Unit.sequenceIndex = 0;
                Unit.swapFromForm17 = unit.actorType == 17;
                break;
            case 71:
                unit.setAnimationCode(72);
                Unit.struggleCount = 4;
                break;
            case 72:
                unit.setAnimationCode(73);
                break;
            case 76:
                unit.setAnimationCode(56);
                break;
            case 100:
                // State 100 freezes the unit with 0x400, resets chainCount and drops any grabber.
                unit.flags |= 0x400;
                Unit.chainCount = 0;
                if (Unit.grabber != null) {
                    Unit.grabber = null;
                }

                if (unit.animCode != 73 && unit.animCode != 52) {
                    unit.snapToGround();
                }

                // This makes runBehavior take its else branch from the next frame on and call
                // beginLevelExit(false).
                Unit.transitionTimer = -1;
                break;
            case 110:
                unit.setAnimationCode(58);
                break;
            case 111:
                // climbCounter starts at 10 for the hang state.
                Unit.climbCounter = 10;
                unit.setAnimationCode(59);
                break;
            case 112:
                unit.setAnimationCode(60);
                break;
            case 113:
                // anchorX keeps the X where the ledge move started, and the facing is flipped.
                Unit.anchorX = unit.posX;
                if ((unit.flags & 1) == 0) {
                    unit.flags |= 1;
                } else {
                    unit.flags &= ~1;
                }

                unit.setAnimationCode(62);
                break;
            case 119:
                // swapped stays true until the pull-up in state 123 finishes. State 120 shares
                // animation 42 and does not restart it.
                Unit.swapped = true;
                unit.flags |= 0x400;
                if (unit.animCode != 42) {
                    unit.setAnimationCode(42);
                }
                break;
            case 120:
                if (unit.animCode != 42) {
                    unit.setAnimationCode(42);
                }
                break;
            case 123:
                unit.flags &= ~0x400;
                unit.setAnimationCode(41);
                break;
            case 151:
                unit.flags &= ~0x400;
                break;
            case 152:
                unit.flags |= 0x400;
                break;
            case 153:
            {
                int above = GameApp.getTileFlag(unit.posX,
                        unit.posY - ((Unit.player.actorType == 0 ? 4 : 5) * 8 << 10));
                // A solid tile one player height up cancels into 152. An empty one undoes the
                // move.
                if (above == 1) {
                    unit.setAction(152);
                } else if (above == 0) {
                    unit.posY = unit.prevY;
                    unit.posX = unit.prevX;
                } else {
                    unit.flags &= ~0x400;
                    unit.setAnimationCode(64);
                }
                break;
            }
            case 154:
                unit.flags &= ~0x400;
                unit.setAnimationCode(65);
                break;
            case 155:
                // States 155 and 156 differ only in facing: 155 sets bit 0 and 156 clears it.
                unit.flags &= ~0x400;
                unit.flags |= 1;
                unit.setAnimationCode(70);
                unit.snapToTileBottom();
                break;
            case 156:
                unit.flags &= ~0x400;
                unit.flags &= ~1;
                unit.setAnimationCode(70);
                unit.snapToTileBottom();
                break;
            case 158:
                unit.snapToCenterX();
                break;
            case 159:
                unit.setAnimationCode(88);
                // grabSide 2 puts the player 32 pixels right of the grabbed unit facing left.
                // grabSide 1 puts the player 8 pixels left facing right.
                if (Unit.grabSide == 2) {
                    if (Unit.grabbedUnit != null) {
                        unit.posX = Unit.grabbedUnit.posX + 32768;
                    }

                    unit.flags |= 1;
                }

                if (Unit.grabSide == 1) {
                    if (Unit.grabbedUnit != null) {
                        unit.posX = Unit.grabbedUnit.posX - 8192;
                    }

                    unit.flags &= ~1;
                }

                if (Unit.grabbedUnit != null) {
                    // Each stance resets the grabbed unit's follower state to 0 after the side
                    // offset has been placed.
                    Unit.grabbedUnit.setFollowerState(0);
                }
                break;
            case 160:
                if ((unit.flags & 1) == 0) {
                    // state[7] of the grabbed unit must stay within [-state[2], state[3]]. A step
                    // that would leave that range falls back to state 159.
                    if (Unit.grabbedUnit.state[7] - 1 < -1 * Unit.grabbedUnit.state[2]) {
                        unit.setAction(159);
                        return;
                    }
                } else if (Unit.grabbedUnit.state[7] + 1 > Unit.grabbedUnit.state[3]) {
                    unit.setAction(159);
                    return;
                }

                // A wall 8 pixels behind, or findNearbyEnemy(24) returning 2, cancels the step
                // back into state 159.
                if (unit.isWallBehindAt(3, 8) || unit.findNearbyEnemy(24) == 2) {
                    unit.setAction(159);
                    return;
                }

                unit.setAnimationCode(89);
                Unit.grabbedUnit.setFollowerState(2);
                break;
            case 161:
                if ((unit.flags & 1) != 0) {
                    // This mirrors state 160 with the facing test reversed, so both directions
                    // share the same state[7] limits.
                    if (Unit.grabbedUnit.state[7] - 1 < -1 * Unit.grabbedUnit.state[2]) {
                        unit.setAction(159);
                        return;
                    }
                } else if (Unit.grabbedUnit.state[7] + 1 > Unit.grabbedUnit.state[3]) {
                    unit.setAction(159);
                    return;
                }

                // The mirror step is cancelled by a wall 24 pixels ahead, or by
                // findNearbyEnemy(56) returning 1.
                if (unit.isWallAheadAt(3, 24) || unit.findNearbyEnemy(56) == 1) {
                    unit.setAction(159);
                    return;
                }

                unit.setAnimationCode(90);
                Unit.grabbedUnit.setFollowerState(3);
                break;
            case 162:
                unit.setAnimationCode(88);
                // Letting go releases the grabbed unit, resets its follower state, and clears both
                // the reference and grabSide.
                Unit.grabbedUnit.release();
                Unit.grabbedUnit.setFollowerState(0);
                Unit.grabbedUnit = null;
                Unit.grabSide = 0;
                break;
            case 163:
                unit.setAnimationCode(88);
                break;
            case 164:
                unit.setAnimationCode(57);
                unit.snapToGround();
                break;
            case 166:
                unit.setAnimationCode(53);
                break;
            case 167:
                unit.setAnimationCode(76);
                break;
            case 168:
                unit.setAnimationCode(77);
                break;
            case 169:
                unit.setAnimationCode(79);
                break;
            case 350:
                if (Unit.prevAction != 350) {
                    unit.setAnimationCode(43);
                }
                unit.snapToGround();
                break;
            case 351:
                unit.setAnimationCode(45);
                if (Unit.grabber != null) {
                    // The grabber's guard state 9 is set while grabber is still set, which the
                    // caller in state 350 relies on.
                    Unit.grabber.setGuardState(9);
                }
                break;
            case 352:
                unit.setAnimationCode(47);
                break;
            case 353:
                unit.setAnimationCode(49);
                if (Unit.grabber != null) {
                    // Entering state 353 sets the grabber's trap state 2, and handleExiting waits
                    // there until grabber is cleared.
                    Unit.grabber.setTrapState(2);
                }
                break;
            case 354:
                // State 354 uses animation 82 for actorType 0 and 110 for other forms.
                if (Unit.player.actorType == 0) {
                    unit.setAnimationCode(82);
                } else {
                    unit.setAnimationCode(110);
                }
        }
    }

    /**
     * Rope input. Off a rope tile the unit falls. On a rope, up and down climb, and sideways moves
     * one tile, or stops if a solid cell lies above in the side column.
     */
    public static void updateMovement(Unit unit) {
        // Off a rope tile the unit falls with animation 19.
        if (GameApp.getTileFlag(unit.posX, unit.posY) != 2) {
            unit.setAction(6);
            unit.setAnimationCode(19);
        } else {
            // Rope input is read in order: the 131076 pair first, then 262400, then the two sides,
            // and with none of them the unit rests in state 152.
            unit.checkBlockingUnits(false);
            if ((Unit.inputMask & GameApp.selectByMode(131076L, 131136L)) != 0L) {
                unit.setAction(153);
            } else if ((Unit.inputMask & GameApp.selectByMode(262400L, 262160L)) != 0L) {
                unit.setAction(154);
            } else if ((Unit.inputMask & GameApp.selectByMode(32784L, 32772L)) != 0L) {
                // For a side move, rows 1 to 3 above the cell one tile to the side (1 to 4 for
                // other forms) are checked, and flag 1 there keeps the unit on the rope.
                int cell = GameApp.getTileIndex(unit.posX - 8192, unit.posY);

                for (int row = 1; row < (Unit.player.actorType == 0 ? 4 : 5); row++) {
                    if (GameApp.getTileType(cell - row * GameApp.mapCols) == 1) {
                        unit.setAction(152);
                        return;
                    }
                }

                if (GameApp.getTileType(cell) == 2) {
                    // A rope cell to the side continues the rope traverse instead of dropping off.
                    unit.setAction(155);
                    return;
                }

                // With no rope to the side, the unit faces left and steps a full tile. Flag 1
                // there lands it in idle, and otherwise it falls.
                unit.flags |= 1;
                unit.posX -= 8192;
                if (GameApp.getTileFlag(unit.posX, unit.posY) == 1) {
                    unit.snapToGround();
                    unit.setAction(0);
                    return;
                }

                // A fall off the left side sets recoveryTimer to 4, which runBehavior counts down.
                Unit.recoveryTimer = 4;
                unit.setAction(6);
                unit.setAnimationCode(18);
            } else if ((Unit.inputMask & GameApp.selectByMode(65600L, 65792L)) != 0L) {
                // The right-hand move mirrors the left one, using the cell one tile to the right.
                int cell = GameApp.getTileIndex(unit.posX + 8192, unit.posY);

                for (int row = 1; row < (Unit.player.actorType == 0 ? 4 : 5); row++) {
                    if (GameApp.getTileType(cell - row * GameApp.mapCols) == 1) {
                        unit.setAction(152);
                        return;
                    }
                }

                if (GameApp.getTileType(cell) == 2) {
                    unit.setAction(156);
                    return;
                }

                unit.flags &= ~1;
                unit.posX += 8192;
                if (GameApp.getTileFlag(unit.posX, unit.posY) == 1) {
                    unit.snapToGround();
                    unit.setAction(0);
                    return;
                }

                unit.setAction(6);
                unit.setAnimationCode(18);
            } else {
                // No rope input rests in state 152.
                unit.setAction(152);
            }
        }
    }

    /**
     * Enemy attack. The first hit point inside the player damages the player. Otherwise the first
     * hittable unit at that point is hit, and each call lands at most one hit.
     */
    public static void applyFrameAttack(Unit unit) {
        // The hit points come from the current frame's box in the actor's sprite sheet. A box with
        // no points means no attack this frame.
        Entity shape = GameApp.spriteSheets[unit.actorType];
        short box = shape.frameIndex[unit.animCode][unit.frame];
        if (shape.hitPointsX[box] == null) {
            return;
        }

        for (int point = 0; point < shape.hitPointsX[box].length; point++) {
            int hitX = (unit.flags & 1) == 0
                    ? unit.posX + (shape.hitPointsX[box][point] << 10)
                    : unit.posX - (shape.hitPointsX[box][point] << 10);
            int hitY = (unit.flags & 2) == 0
                    ? unit.posY + (shape.hitPointsY[box][point] << 10)
                    : unit.posY - (shape.hitPointsY[box][point] << 10);
            // Players in state 54 are not hit here.
            if (Unit.player.hitBoxContains(hitX, hitY) && Unit.currentAction != 54) {
                Unit.player.takeDamage(10);
                // Units hit in the first half of the animation frames have facing bit 1 cleared.
                // Units hit in the second half have it set. With 8 frames, frames 0 to 3 clear the
                // bit.
                if (unit.frame < shape.frameIndex[unit.animCode].length >> 1) {
                    Unit.player.flags &= ~1;
                } else {
                    Unit.player.flags |= 1;
                }

                // A player still alive is knocked into state 75, which setAction stores as 54 with
                // animation 54.
                if (Unit.health > 0) {
                    Unit.player.setAction(75);
                }
                return;
            }

            // An attacker that is no longer alive can still hit the player but skips other units.
            if (!unit.alive) {
                return;
            }

            for (int index = 0; index < GameApp.itemSpriteCount; index++) {
                Unit other = GameApp.itemSprites[index];
                if (other != null
                        && other.alive
                        && other.canBeHit(false)
                        && other.hitBoxContains(hitX, hitY)) {
                    // Kind 250 only takes the damage. Other units are turned toward the attacker,
                    // pushed into a facing by frame half, given animation 38 and put in state 7.
                    if (other.kind == 250) {
                        other.takeDamage(10);
                        return;
                    }
                    other.faceTowards(unit);
                    other.takeDamage(10);
                    if (unit.frame < shape.frameIndex[unit.animCode].length >> 1) {
                        other.flags &= ~1;
                    } else {
                        other.flags |= 1;
                    }

                    other.setAnimationCode(38);
                    // State 7 waits for the animation, then returns to state 4 with a 10 frame
                    // wait, or none for targetUnit2.
                    other.setEnemyState(7);
                    return;
                }
            }
        }
    }

    /**
     * Picks the horizontally nearest visible unit in front and behind. The one in front is
     * preferred. Kind 50 units with state[2] at zero or below are dropped.
     */
    public static boolean handleSpecialInput(Unit unit) {
        Unit facing = null;
        Unit other = null;

        // Every live, unremoved item sprite is considered, split into the nearest by horizontal
        // distance in front and the nearest behind.
        for (int index = 0; index < GameApp.itemSpriteCount; index++) {
            Unit candidate = GameApp.itemSprites[index];
            if (candidate != null && !candidate.removed && candidate.alive) {
                int dx = Math.abs(unit.posX - candidate.posX);
                int dy = Math.abs(unit.posY - candidate.posY);
                // Kind 50 candidates count only within 8 pixels vertically and when hittable.
                if ((candidate.kind != 50 || dy <= 8192 && candidate.canBeHit(true))
                        && unit.traceLine(unit.posX, unit.posY, candidate.posX, candidate.posY, (Unit.player.actorType == 0 ? 4 : 5) * 8, false)) {
                    if (unit.isFacing(candidate)) {
                        // A strictly smaller dx is needed to replace the current pick, so on a tie
                        // the earlier candidate in the list wins.
                        if (facing != null) {
                            if (Math.abs(unit.posX - facing.posX) > dx) {
                                facing = candidate;
                            }
                        } else {
                            facing = candidate;
                        }
                    } else if (other != null) {
                        if (Math.abs(unit.posX - other.posX) > dx) {
                            other = candidate;
                        }
                    } else {
                        other = candidate;
                    }
                }
            }
        }

        // The health filter runs after the search, so a spent kind 50 unit can take a slot that a
        // farther valid candidate would otherwise have filled.
        if (facing != null && facing.kind == 50 && facing.state[2] <= 0) {
            facing = null;
        }

        if (other != null && other.kind == 50 && other.state[2] <= 0) {
            other = null;
        }

        // nearest prefers the unit in front and uses the one behind only when no unit in front is
        // left.
        Unit nearest = facing;
        if (facing == null) {
            nearest = other;
        }
        if (Unit.player.actorType == 0) {
            // grabEnabled gates the whole actorType 0 branch, so with it off this method returns
            // false for actorType 0.
            if (Unit.grabEnabled == 1) {
                if ((Unit.pressedMask & GameApp.selectByMode(1L, 1L)) != 0L) {
                    if (Unit.isCrouchingAction(Unit.currentAction)) {
                        return false;
                    }

                    if (nearest != null && nearest.kind == 50 && nearest.distanceToPlayer() < Unit.grabRange
                            && Unit.player.isFacing(nearest)) {
                        int maxHp = Unit.maxHealthTable[nearest.state[1]];
                        if (nearest.state[1] == 5) {
                            maxHp = Unit.specialHp;
                        }

                        // The grab succeeds when the target is already in state 63 or 64, or is
                        // below 70 percent of its maximum. With a maximum of 100, state[2] must be
                        // 69 or less.
                        if (nearest.state[0] == 63 || nearest.state[0] == 64 || nearest.state[2] < 70 * maxHp / 100) {
                            Unit.hitIndicator.flags |= 0x100;
                            unit.setAction(168);
                            // The victim moves to draw layer 3 through a remove and re-add, has
                            // state[2] zeroed and goes to state 91. updateEnemy removes it and
                            // counts the kill once the player is not busy.
                            nearest.drawLayer = 3;
                            GameApp.removeEntity(nearest);
                            GameApp.addEntity(nearest);
                            nearest.state[2] = 0;
                            nearest.setEnemyState(91);
                            return true;
                        }
                    }
                }

                if ((Unit.pressedMask & GameApp.selectByMode(16416L, 16416L)) != 0L) {
                    // A back attack needs a kind 50 unit in front, not of actorType 17, within
                    // grabRange and looking away, while the player is not crouching and the
                    // target's shape is not 5.
                    if (facing != null
                            && facing.kind == 50
                            && facing.actorType != 17
                            && facing.distanceToPlayer() < Unit.grabRange
                            && !facing.isFacing(Unit.player)
                            && !Unit.isCrouchingAction(Unit.currentAction)
                            && facing.state[1] != 5) {
                        unit.setAction(354);
                        facing.drawLayer = 3;
                        GameApp.removeEntity(facing);
                        GameApp.addEntity(facing);
                        facing.state[2] = 0;
                        facing.setEnemyState(91);
                        facing.setAnimationCode(118);
                        Unit.hitIndicator.flags |= 0x100;
                        return true;
                    }

                    // Two kind 50 units, one in front and one behind, both within pairRange and
                    // both facing the player, start state 169.
                    if (facing != null
                            && other != null
                            && !Unit.isCrouchingAction(Unit.currentAction)
                            && facing.kind == 50
                            && other.kind == 50
                            && facing.distanceToPlayer() < Unit.pairRange
                            && other.distanceToPlayer() < Unit.pairRange
                            && other.isFacing(Unit.player)
                            && facing.isFacing(Unit.player)) {
                        unit.setAction(169);
                        return true;
                    }

                    // Shape 5 uses specialChance instead of the default 30.
                    int chance = 30;
                    if (nearest != null && nearest.kind == 50 && nearest.state[1] == 5) {
                        chance = Unit.specialChance;
                    }

                    // The throw chance is a percentage, 30 by default, out of a uniform 0 to 99
                    // roll.
                    if (nearest != null
                            && nearest.kind == 50
                            && nearest.distanceToPlayer() < Unit.throwRange
                            && nearest.isFacing(Unit.player)
                            && unit.isFacing(nearest)
                            && 0 + (GameApp.random.nextInt() & 2147483647) % 100 < chance
                            && !Unit.isCrouchingAction(Unit.currentAction)
                            && !Unit.isCrouchingAction(Unit.prevAction)) {
                        Unit.hitIndicator.flags &= ~0x100;
                        Unit.hitIndicator.posX = unit.posX;
                        // hitIndicator is placed (h * 8 + 16) pixels above the player, 48 for
                        // actorType 0 and 56 otherwise.
                        Unit.hitIndicator.posY = unit.posY - ((Unit.player.actorType == 0 ? 4 : 5) * 8 + 16 << 10);
                        // frameHeight is in pixels. Shifting left by 10 and then right by 1 gives
                        // half the height in position units.
                        int halfHeight = GameApp.spriteSheets[36].frameHeight(0, 0) << 10 >> 1;
                        // This keeps the lifted unit from rising above the top. If its upper half
                        // would reach above 2048 units (2 pixels), its centre is set to
                        // halfHeight, which puts its top edge at 0.
                        if (Unit.hitIndicator.posY - halfHeight < 2048) {
                            Unit.hitIndicator.posY = halfHeight;
                        }

                        // The target enters state 63 before the wall test below, so a cancelled
                        // throw still leaves the target in state 63.
                        nearest.setEnemyState(63);
                        // If a solid tile is 16 pixels ahead at 16 pixels up and a backstep works,
                        // the action is cancelled and false is returned.
                        if (GameApp.getTileFlag(unit.getForwardX(16), unit.posY - 16384) == 1 && unit.isPathClear(16)) {
                            return false;
                        }

                        // Only from state 54 does the throw switch the player to state 167.
                        if (Unit.currentAction == 54) {
                            unit.setAction(167);
                        }
                    } else {
                        if (GameApp.getTileFlag(unit.getForwardX(16), unit.posY - 16384) == 1 && unit.isPathClear(16)) {
                            return false;
                        }

                        // A hit on a breakable takes priority over the swing.
                        if (unit.tryAttackBreakable(true)) {
                            return true;
                        }

                        if (!Unit.isCrouchingAction(Unit.prevAction) && !Unit.isCrouchingAction(Unit.currentAction)) {
                            // The swing is state 64. Its animation is then chosen from the unit in
                            // front by chance and distance.
                            unit.setAction(64);
                            if (facing != null) {
                                long dist = facing.distanceToPlayer();
                                // Three rolls in four give animation 36 or 37 for a kind 50 target
                                // within swingRange.
                                if (0 + (GameApp.random.nextInt() & 2147483647) % 100 < 75
                                        && facing.kind == 50
                                        && dist < Unit.swingRange) {
                                    if (0 + (GameApp.random.nextInt() & 2147483647) % 100 < 50) {
                                        unit.setAnimationCode(36);
                                    } else {
                                        unit.setAnimationCode(37);
                                    }
                                }

                                // dist <= closeRange and dist < closeRange together act as dist <
                                // closeRange. A target in state 63 always switches to animation
                                // 100.
                                if (facing.kind != 250 && dist <= Unit.closeRange && dist < Unit.closeRange
                                        && 0 + (GameApp.random.nextInt() & 2147483647) % 100 < 50
                                        || facing.state[0] == 63) {
                                    unit.setAnimationCode(100);
                                }
                            }
                        } else {
                            unit.setAction(166);
                        }
                    }
                    return true;
                }
            }
        } else if ((Unit.pressedMask & GameApp.selectByMode(16416L, 16416L)) != 0L) {
            // Other forms use the same back-attack test. The target starts a scripted move instead
            // of a state change and is marked with state[2] at zero.
            if (facing != null
                    && facing.kind == 50
                    && facing.actorType != 17
                    && facing.distanceToPlayer() < Unit.grabRange
                    && !facing.isFacing(Unit.player)
                    && nearest.state[1] != 5) {
                unit.setAction(354);
                facing.drawLayer = 3;
                facing.state[2] = 0;
                GameApp.removeEntity(facing);
                GameApp.addEntity(facing);
                facing.startScriptedMove(24, 118, 0);
                Unit.hitIndicator.flags |= 0x100;
                return true;
            }

            // A shape 5 unit within 40 pixels can be thrown by chance with specialChance.
            if (nearest != null
                    && nearest.kind == 50
                    && nearest.distanceToPlayer() < 40960
                    && nearest.state[1] == 5
                    && 0 + (GameApp.random.nextInt() & 2147483647) % 100 < Unit.specialChance) {
                nearest.setEnemyState(63);
            } else {
                // A target already in state 63 or 64 blocks the attack, and the method returns
                // false.
                if (nearest != null && nearest.kind == 50 && (nearest.state[0] == 63 || nearest.state[0] == 64)) {
                    return false;
                }

                if (GameApp.getTileFlag(unit.getForwardX(16), unit.posY - 16384) == 1 && unit.isPathClear(16)) {
                    return false;
                }

                // Standing attacks use state 65 and crouched ones state 166.
                unit.setAction(!Unit.isCrouchingAction(Unit.currentAction) && !Unit.isCrouchingAction(Unit.prevAction) ? 65 : 166);
            }

            return true;
        }

        // Reached only when neither button pair was pressed, or when the grab press found no valid
        // target and the attack button was not pressed.
        return false;
    }

    /**
     * Checks this unit's hit points against the player's hit area and applies damage and knockback
     * by attacker kind and player state. Returns true on the first hit point that counts.
     */
    public static boolean tryHitPlayer(Unit unit) {
        boolean vulnerable;
        // A player who is not vulnerable can still be hit by the held unit while in state 350.
        if (!(vulnerable = Unit.player.isVulnerable()) && Unit.currentAction == 350 && unit == Unit.grabber) {
            vulnerable = true;
        }

        // The hit points are read from the attacker's current frame box, the same way as in
        // applyFrameAttack.
        Entity shape = GameApp.spriteSheets[unit.actorType];
        short box = shape.frameIndex[unit.animCode][unit.frame];
        if (shape.hitPointsX[box] == null) {
            return false;
        }

        for (int point = 0; point < shape.hitPointsX[box].length; point++) {
            int hitX = (unit.flags & 1) == 0
                    ? unit.posX + (shape.hitPointsX[box][point] << 10)
                    : unit.posX - (shape.hitPointsX[box][point] << 10);
            int hitY = (unit.flags & 2) == 0
                    ? unit.posY + (shape.hitPointsY[box][point] << 10)
                    : unit.posY - (shape.hitPointsY[box][point] << 10);
            // Points that miss are skipped, as are all points when the player is not vulnerable or
            // is in state 62. The loop then ends with false.
            if (!vulnerable || !GameApp.player.hitBoxContains(hitX, hitY) || Unit.currentAction == 62) {
                continue;
            }

            // While in states 159 to 163 the player takes 10 and has no knockback.
            if (Unit.currentAction == 159
                    || Unit.currentAction == 160
                    || Unit.currentAction == 161
                    || Unit.currentAction == 162
                    || Unit.currentAction == 163) {
                Unit.player.takeDamage(10);
                return true;
            }

            // Kind 20 of actorType 20 deals 20, turns the player toward it and tries state 77.
            if (unit.kind == 20 && unit.actorType == 20) {
                Unit.player.takeDamage(20);
                Unit.player.faceTowards(unit);
                if (Unit.health > 0) {
                    Unit.trySetPlayerAction(77);
                }
                return true;
            }

            // Kind 250 resets its own state[13] and deals 5.
            if (unit.kind == 250) {
                unit.state[13] = 0;
                Unit.player.takeDamage(5);
                // The && chain calls cancelHang, cancelSwim and trySetPlayerAction(54) in order
                // and stops at the first test that fails, so animation 30 is set only when none of
                // those took effect and the form is not actorType 0.
                if (Unit.health > 0
                        && !Unit.cancelHang()
                        && !Unit.isLadderAction()
                        && !Unit.cancelSwim()
                        && (Unit.currentAction < 352 || Unit.currentAction > 353)
                        && Unit.currentAction != 99
                        && (Unit.currentAction < 71 || Unit.currentAction > 72)
                        && (Unit.currentAction < 25 || Unit.currentAction > 26)
                        && (Unit.currentAction < 30 || Unit.currentAction > 32)
                        && !Unit.trySetPlayerAction(54)
                        && Unit.player.actorType != 0) {
                    Unit.player.setAnimationCode(30);
                }
                return true;
            }

            if (unit.kind == 252) {
                Unit.player.takeDamage(10);
                // When the hit empties health while a grabber holds the player, the grabber goes
                // to guard state 11 with animation 10.
                if (Unit.health <= 0 && Unit.grabber != null) {
                    Unit.grabber.setGuardState(11);
                    Unit.grabber.setAnimationCode(10);
                }

                // A kind 252 hit stops after damage when health has run out or during states
                // 352 and 353. Listed states also block the knockback.
                if (Unit.health <= 0 || Unit.currentAction >= 352 && Unit.currentAction <= 353) {
                    return true;
                }

                if (unit.isGrabbing()
                        || Unit.currentAction == 25
                        || Unit.currentAction == 26
                        || Unit.currentAction >= 30 && Unit.currentAction <= 32
                        || Unit.currentAction >= 20 && Unit.currentAction <= 24
                        || Unit.currentAction == 99) {
                    return true;
                }

                Unit.trySetPlayerAction(54);
                return true;
            }

            // Kind 201 deals 1000 and knocks the player into state 54 only when some health is
            // left.
            if (unit.kind == 201) {
                Unit.player.takeDamage(1000);
                if (Unit.health > 0) {
                    Unit.trySetPlayerAction(54);
                }
                return true;
            }

            // States 352 and 353 take no damage from the remaining attackers.
            if (Unit.currentAction >= 352 && Unit.currentAction <= 353) {
                return true;
            }

            // Damage per attack animation comes from hitDamageTable[state[1]]. Column 0 is for anim
            // 100, column 1 for anims 36 and 37, and column 2 for anim 75.
            if (unit.state[0] == 41) {
                Unit.player.takeDamage(10);
            } else if (unit.animCode == 100) {
                Unit.player.takeDamage(Unit.hitDamageTable[unit.state[1]][0]);
            } else if (unit.animCode == 36 || unit.animCode == 37) {
                Unit.player.takeDamage(Unit.hitDamageTable[unit.state[1]][1]);
            } else if (unit.animCode == 75) {
                Unit.player.takeDamage(Unit.hitDamageTable[unit.state[1]][2]);
            }

            // The knockback tests below run only while the player has health left.
            if (Unit.health <= 0) {
                return true;
            }

            // Jumping, landing and state 56 keep their state when hit.
            if (Unit.currentAction == 3
                    || Unit.currentAction == 5
                    || Unit.currentAction == 10
                    || Unit.currentAction == 56) {
                return true;
            }

            if (Unit.currentAction == 99) {
                return true;
            }

            if (Unit.cancelSwim()) {
                return true;
            }

            if (Unit.currentAction >= 20 && Unit.currentAction <= 24) {
                return true;
            }

            if (Unit.currentAction >= 30 && Unit.currentAction <= 32) {
                return true;
            }

            // A hit while hanging drops the player one body height and into the fall state.
            if (Unit.currentAction >= 40 && Unit.currentAction <= 42) {
                // A hit while hanging drops the player one body height and into a fall with
                // animation 19.
                Unit.player.posY += (Unit.player.actorType == 0 ? 4 : 5) * 8 << 10;
                Unit.player.setAction(6);
                Unit.player.setAnimationCode(19);
                return true;
            }

            if (Unit.currentAction >= 25 && Unit.currentAction <= 26) {
                return true;
            }

            // Outside the struggle states 71 and 72, state 41 knocks back with 59, stored as 54
            // with animation 38, and other attacks with 54.
            if (Unit.currentAction < 71 || Unit.currentAction > 72) {
                if (unit.state[0] == 41) {
                    Unit.trySetPlayerAction(59);
                } else {
                    Unit.trySetPlayerAction(54);
                }
            }
            return true;
        }

        // No hit point of the current frame counted, so the caller gets false.
        return false;
    }
}
