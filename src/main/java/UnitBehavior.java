public final class UnitBehavior {

    // Input masks resolved for the current facing, refreshed every frame in chooseDirection.
    public long leftMask, rightMask, downMask, upMask;
    public int tileType;

    /**
     * Per-frame update keyed on mode. It always ends by recomputing alive, including on the early
     * returns.
     */
    public static void updateState(Unit unit) {
        // Units flagged 0x200 only refresh alive, unless they are the focus unit.
        if ((unit.flags & 0x200) != 0 && unit != Unit.focusUnit) {
            unit.alive = unit.checkAlive();
            return;
        }
        // 0x400 stops the previous position from being saved. While it is set, prevX and prevY
        // keep older values that later rollbacks return to.
        if ((unit.flags & 0x400) == 0) {
            unit.prevX = unit.x;
            unit.prevY = unit.y;
            unit.resetPosition();
        }
        switch (unit.mode) {
            case 31:
                unit.stopMoving();
                break;
        }
        if (!Unit.paused) {
            if (unit.mode == 0 && Unit.pendingInput) {
                unit.processInput();
            }
            // While scrollDelay is zero or more, every mode except 107 skips its mode handling for
            // this frame.
            if (Unit.scrollDelay >= 0 && unit.mode != 107) {
                unit.alive = unit.checkAlive();
                return;
            }
        }
        switch (unit.mode) {
            default:
                break;
            case 0:
            {
                // The grabbed unit is captured before processInput, because processInput can clear
                // Unit.grabbedUnit. A unit released this frame still gets its timers updated.
                Unit savedUnit = Unit.grabbedUnit;
                unit.processInput();
                if (Unit.grabbedUnit != null) {
                    Unit.grabbedUnit.updateTimers();
                } else if (savedUnit != null) {
                    savedUnit.updateTimers();
                }
                break;
            }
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
                unit.updateAnimation();
                break;
            case 121:
                unit.handleSwing();
                break;
            case 122:
                unit.handleSlide();
                break;
            case 12:
                unit.handleDrop();
                break;
            case 125:
                unit.handleFall();
                break;
            case 126:
                unit.handleLand();
                break;
            case 128:
                if (unit.anim == 7 && unit.isOnGround()) {
                    unit.setAnim(6);
                }
                break;
            case 252:
                unit.handleCarry();
                break;
            case 253:
                unit.handleHurt();
                break;
            case 250:
                unit.handleBlade();
                break;
            case 25:
                unit.handleGrab();
                break;
            case 20:
                if (unit.team == 20) {
                    unit.remove();
                }
                if (Unit.hitUnit != null) {
                    Unit.hitUnit.resetPosition();
                }
                break;
            case 50:
                unit.handleFollow();
                break;
            case 201:
                unit.handleRush();
                break;
            case 15:
                if (unit.isOnGround()) {
                    unit.removed = true;
                }
                break;
            case 60:
                unit.handleRelease();
                break;
        }
        unit.alive = unit.checkAlive();
    }

    /**
     * Runs a unit's one-shot action by mode. Flag 0x800 marks it as already done.
     */
    public static void processPendingAction(Unit unit) {
        if ((unit.flags & 0x800) != 0) {
            return;
        }
        // Setting 0x800 before the switch makes the action run once per arming. Mode 107 clears
        // the bit again while the target is locked, so the action is tried again on a later call.
        // applyMovementStep also clears it for some modes once the player leaves the zone.
        unit.flags |= 0x800;
        switch (unit.mode) {
            case 100:
                unit.flags |= 0x100;
                GameApp.hitUnit = GameApp.getPlayerTile();
                Unit.lastCommand = Unit.command;
                GameApp.lastBlock = GameApp.doneCount;
                GameApp.blockB = GameApp.blockC;
                if (Unit.focusUnit != null) {
                    Unit.focusUnit.flags &= ~0x100;
                    Unit.focusUnit.x = Unit.player.x;
                    Unit.focusUnit.y = Unit.player.y;
                    Unit.focusUnit.setAnim(0);
                    Unit.focusUnit.startIdle();
                }
                break;
            case 102:
                // findUnitById is used with no null check. vars[3] must name an existing unit.
                Unit spring = Unit.findUnitById(unit.vars[3]);
                spring.setAnim(1);
                break;
            case 106:
                Unit.player.changeState(0);
                Unit.setPlayerFlag(unit.vars[3] == 1);
                break;
            case 107:
                if (!Unit.targetLocked) {
                    unit.finishMove();
                } else {
                    unit.flags &= ~0x800;
                }
                break;
            case 109:
            {
                // Only one target marker exists at a time. The previous one is flagged removed
                // before this unit takes its place.
                if (Unit.targetUnit != null) {
                    Unit.targetUnit.removed = true;
                }
                int[] bounds = unit.getBounds();
                Unit.targetUnit = unit;
                // Shifting binds looser than plus, so this is (left + right) / 2, the horizontal
                // centre of the bounds. The next line gives the vertical centre.
                Unit.cursor.x = bounds[0] + bounds[2] >> 1;
                Unit.cursor.y = bounds[1] + bounds[3] >> 1;
                Unit.cursor.setAnim((short) Unit.animTable[unit.vars[3]]);
                Unit.cursorTimer = 10;
                Unit.cursorPhase = 0;
                break;
            }
            case 115:
                Unit.pushedUnit = unit;
                GameApp.pushFlag = unit.vars[3] != 0;
                break;
            case 117:
                // vars[0] other than 1 goes to var step 1. Only vars[0] == 1 together with vars[8]
                // == 1 advances to step 2.
                if (unit.vars[0] != 1) {
                    unit.setVar(1);
                } else if (unit.vars[8] == 1) {
                    unit.setVar(2);
                }
                break;
        }
    }

    /**
     * Per-frame step. A pending step counts stepTimer down and finishes on the first call that
     * finds it negative. Then the unit finishes its step whenever the player stands inside its
     * bounds.
     */
    public static void applyMovementStep(Unit unit) {
        if (unit.hasPendingStep) {
            if (unit.stepTimer < 0) {
                unit.finishStep();
                unit.hasPendingStep = false;
                return;
            }
            unit.stepTimer--;
        }
        int[] bounds = unit.getBounds();
        // Bounds are inclusive and read as left, top, right, bottom.
        boolean insideZone = Unit.player.x >= bounds[0] && Unit.player.y >= bounds[1]
                && Unit.player.x <= bounds[2] && Unit.player.y <= bounds[3];
        switch (unit.mode) {
            default:
                break;
            case 100:
                if (Unit.focusUnit != null && (Unit.focusUnit.flags & 0x100) == 0
                        && Unit.focusUnit.isOnGround()) {
                    Unit.focusUnit.flags |= 0x100;
                }
                break;
            case 107:
                if (unit.vars[0] > 0) {
                    unit.stepAway();
                    return;
                }
                break;
            case 109:
                // While scrollDelay is zero or more, mode 109 returns before the zone handling at
                // the end.
                if (Unit.scrollDelay < 0) {
                    if (unit == Unit.targetUnit) {
                        if (Unit.cursorPhase == 0) {
                            if (!insideZone || (GameApp.leftMaskValue & GameApp.tileMask(Unit.tiles[unit.vars[3]][0],
                                    Unit.tiles[unit.vars[3]][1])) != 0L) {
                                Unit.cursorPhase = 1;
                            }
                        } else {
                            // After the phase switches to 1, the marker lives cursorTimer more
                            // frames. It then removes itself and clears targetUnit.
                            Unit.cursorTimer--;
                            if (Unit.cursorTimer == 0) {
                                unit.removed = true;
                                Unit.targetUnit = null;
                            }
                        }
                        Unit.cursor.resetPosition();
                        return;
                    }
                    break;
                }
                return;
            case 115:
                if (Unit.pushedUnit == unit) {
                    short pushId = unit.id;
                    for (int i = 0; i < GameApp.unitCount; i++) {
                        Unit other = GameApp.units[i];
                        // Skips units not in mode 116 and units whose vars[5] and vars[6] both
                        // differ from this unit's id.
                        if (!other.active || other.mode != 116 || other.vars[5] != pushId && other.vars[6] != pushId) {
                            continue;
                        }
                        // vars[4] holds the spawns left. At zero, the first inactive child ends
                        // the push and clears pushFlag.
                        if (other.vars[4] == 0) {
                            if (other.child == null) {
                                other.vars[4] = 1;
                                Unit.pushedUnit = null;
                                GameApp.pushFlag = false;
                            }
                        } else {
                            // No spawning while the spawner overlaps the player's target bounds.
                            // This return also skips the zone handling below.
                            if (GameApp.overlaps(other.getBounds(), Unit.player.targetBounds)) {
                                return;
                            }
                            // Only one child per spawner. A new unit is created only after the
                            // previous child reference is cleared.
                            if (other.child == null) {
                                other.vars[4]--;
                                int[] oBounds = other.getBounds();
                                // Integer division on the snapped X: with a pixel centre of 203
                                // and viewX>>2 equal to 40, (203 - 40) / 8 * 8 gives 160. That
                                // snap holds only while the difference is not negative, since Java
                                // division truncates toward zero.
                                int centerX = oBounds[0] + oBounds[2] >> 10 >> 1;
                                // spawnY is set to spawnX + 32, a lane 32 pixels wide. It is
                                // passed to spawnUnit as the right edge.
                                GameApp.spawnX = (centerX - (GameApp.viewX >> 2)) / 8 * 8;
                                GameApp.spawnY = GameApp.spawnX + 32;
                                int laneL = GameApp.spawnX;
                                int laneR = GameApp.spawnY;
                                int[] tBounds = other.getBounds();
                                Unit spawned = unit.spawnUnit(other.vars[3],
                                        tBounds[0] + tBounds[2] >> 1, other.y,
                                        laneL, laneR);
                                // vars[16] picks the entry side. 0 means no link back (vars[18] =
                                // -1). 2 enters from the left edge facing right, and 1 enters from
                                // the right edge facing left, dropping in through state 30.
                                if (other.vars[16] == 0) {
                                    spawned.vars[18] = -1;
                                } else {
                                    spawned.vars[18] = i;
                                    if (other.vars[16] == 2) {
                                        spawned.x = tBounds[0];
                                        spawned.flags &= ~1;
                                    } else if (other.vars[16] == 1) {
                                        spawned.x = tBounds[2];
                                        spawned.flags |= 1;
                                    }
                                    // This starts the unit 32 pixels below the spawner's top edge.
                                    spawned.y = tBounds[1] + 32768;
                                    spawned.setStateId(30);
                                }
                                GameApp.addUnit(spawned);
                                other.child = spawned;
                                if (other.vars[7] > 0) {
                                    Unit trigger = Unit.findUnitById(other.vars[7]);
                                    trigger.setAnim(7);
                                }
                            }
                        }
                    }
                }
                break;
            case 117:
                unit.handleTimedWait();
                if (!insideZone && unit.vars[8] == 1) {
                    return;
                }
                break;
        }
        if (insideZone) {
            unit.finishStep();
        } else {
            // These modes keep 0x800 set when the player is outside the zone, so their action does
            // not re-arm. All other modes re-arm on leaving.
            if (unit.mode != 115
                    && unit.mode != 114
                    && unit.mode != 100
                    && unit.mode != 120
                    && unit.mode != 107) {
                unit.flags &= ~0x800;
            }
        }
    }

    /**
     * Builds a unit by type. Types 1 to 4 are walkers, 5 is mode 252, and 6 and 7 are mode 250.
     * Any other type returns null, and callers use the result without checking.
     */
    public static Unit spawnUnit(Unit unit, int type, int x, int y, int laneL, int laneR) {
        Unit u = null;
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
                // vars[1] selects the shape and the speed table entry. vars[11] is the rank that
                // stepAction compares against 2 and 3 and uses to index tables.
                u = new Unit(50, x, y, 0, Unit.player.priority);
                switch (type) {
                    case 1:
                        u.vars[1] = 0;
                        u.vars[11] = 1;
                        break;
                    case 2:
                        u.vars[1] = 1;
                        u.vars[11] = 2;
                        break;
                    case 3:
                        u.vars[1] = 2;
                        u.vars[11] = 3;
                        break;
                    case 4:
                        u.vars[1] = 4;
                        u.vars[11] = 1;
                        break;
                }
                int animId = u.vars[1];
                u.resetFlags();
                u.shape = GameApp.shapes[animId];
                u.enterTarget(Unit.player);
                u.setSpeed(5);
                u.vars[2] = Unit.animSpeed[animId];
                u.vars[16] = u.vars[2];
                // Lane edges are stored in position units. vars[5] is the left edge and vars[6]
                // the right edge.
                u.vars[5] = laneL << 10;
                u.vars[6] = laneR << 10;
                u.vars[9] = y;
                u.snapToTile();
                // Lane edges are stored shifted left by 10. A lane narrower than 16 pixels
                // collapses to the spawn X, and the walk states treat equal edges as having no
                // patrol lane.
                if (u.vars[6] - u.vars[5] >> 10 < 16) {
                    u.vars[5] = u.x;
                    u.vars[6] = u.x;
                }
                u.initPosition();
                break;
            case 5:
                u = new Unit(252, x, y, 11, Unit.player.priority);
                u.vars[2] = 0;
                u.vars[3] = laneR;
                u.vars[4] = laneL;
                u.vars[5] = 0;
                u.vars[6] = 0;
                u.setLevel(0);
                u.enterTarget(Unit.player);
                break;
            case 6:
            case 7:
                u = new Unit(250, x, y, 27, Unit.player.priority);
                u.vars[1] = 10;
                u.vars[2] = y;
                // This end point lies vars[1] * 8 pixels, that is 80 pixels, to the right of the
                // start.
                u.vars[3] = x + (u.vars[1] * 8 << 10);
                u.vars[4] = x;
                u.setDelay(1);
                u.enterTarget(Unit.player);
                if (type == 6) {
                    unit.shape = 1;
                }
                break;
        }
        return u;
    }

    /**
     * Per-frame step for non-player units, keyed on vars[0]. Most cases return directly.
     */
    public static void stepAction(Unit unit) {
        // With no speedLimit left, a unit with positive vars[2] is sent to state 0, except in
        // states 50 and 22.
        if (Unit.speedLimit <= 0 && unit.vars[2] > 0 && unit.vars[0] != 50 && unit.vars[0] != 22) {
            unit.setStateId(0);
        }
        // Parentheses follow precedence: (21 and done) or (91, grounded and not busy) or 24. Each
        // of these counts toward doneCount and removes the unit.
        if (unit.vars[0] == 21 && unit.isDone()
                || unit.vars[0] == 91 && unit.isOnGround() && !Unit.isBusy()
                || unit.vars[0] == 24) {
            GameApp.doneCount++;
            unit.removed = true;
            return;
        }
        boolean result = unit.checkCollision();
        // Collision results build up in Unit.moved across units for this frame. handleTurning
        // clears it.
        Unit.moved |= result;
        if (unit.alive && unit.vars[0] != 21 && unit.vars[0] != 50) {
            unit.updateTimers();
            unit.checkHazards();
        }
        switch (unit.vars[0]) {
            case 0:
                if (unit.vars[2] > 0 || Unit.isBlocked(unit.x, unit.y)) {
                    if (unit.moveDown(false)) {
                        return;
                    }
                    unit.refreshAnim();
                } else {
                    unit.setStateId(21);
                }
                return;
            case 1:
                if (!unit.isReady() || unit.checkDamage()) {
                    return;
                }
                // Patrol walk. With distinct lane edges, the unit turns at each edge and waits
                // vars[8] frames at the right edge or vars[7] at the left. Equal edges go straight
                // to the wait state.
                if (unit.vars[6] != unit.vars[5]) {
                    if ((unit.flags & 1) == 0 && unit.x >= unit.vars[6]) {
                        unit.x = unit.vars[6];
                        unit.flags &= ~1;
                        unit.vars[3] = unit.vars[8];
                        unit.setStateId(2);
                        unit.handleFollow();
                    } else if ((unit.flags & 1) != 0 && unit.x <= unit.vars[5]) {
                        unit.x = unit.vars[5];
                        unit.flags |= 1;
                        unit.vars[3] = unit.vars[7];
                        unit.setStateId(2);
                        unit.handleFollow();
                    } else {
                        if (GameApp.getTile(unit.getLeadX(8), unit.y) == 1) {
                            unit.snapToTile();
                        }
                        unit.setAnim(4);
                    }
                } else {
                    unit.setStateId(2);
                    unit.handleFollow();
                }
                return;
            case 2:
                if (!unit.isReady() || unit.checkDamage()) {
                    return;
                }
                if (unit.vars[3] > 0) {
                    unit.vars[3]--;
                    return;
                }
                // A patrol with a lane flips facing and walks again once the wait ends. Without a
                // lane it alternates facing using the vars[7] and vars[8] waits.
                if (unit.vars[5] != unit.vars[6]) {
                    unit.flags ^= 1;
                    unit.setStateId(1);
                    return;
                }
                if ((unit.flags & 1) != 0) {
                    if (unit.vars[8] == 0) {
                        unit.vars[3] = unit.vars[7];
                    } else {
                        unit.flags ^= 1;
                        unit.vars[3] = unit.vars[8];
                    }
                    return;
                }
                if (unit.vars[7] == 0) {
                    unit.vars[3] = unit.vars[8];
                } else {
                    unit.flags ^= 1;
                    unit.vars[3] = unit.vars[7];
                }
                return;
            case 3:
                if (Unit.scrollDelay >= 0 || unit.isReady()) {
                    if (unit.vars[5] == unit.vars[6]) {
                        unit.setStateId(1);
                        return;
                    }
                    // If the tile 24 pixels ahead is not blocked, the unit returns to its previous
                    // position and turns around instead of stepping on.
                    if (!Unit.isBlocked(unit.getLeadX(24), unit.y)) {
                        unit.y = unit.prevY;
                        unit.x = unit.prevX;
                        if ((unit.flags & 1) != 0) {
                            unit.flags &= ~1;
                        } else {
                            unit.flags |= 1;
                        }
                        unit.setStateId(1);
                        return;
                    }
                    if (unit.checkDamage() || Unit.checkHit()) {
                        return;
                    }
                    // A 4096 unit (4 pixel) margin outside the lane. Left of it faces right, right
                    // of it faces left, and inside it resumes patrolling.
                    if (unit.x < unit.vars[5] - 4096) {
                        unit.flags &= ~1;
                    } else if (unit.x <= unit.vars[6] + 4096) {
                        unit.setStateId(1);
                        return;
                    } else {
                        unit.flags |= 1;
                    }
                    unit.setAnim(4);
                }
                return;
            case 4:
            {
                if (!unit.isReady()) {
                    return;
                }
                unit.enterTarget(Unit.player);
                if (unit.moveDown(false)) {
                    return;
                }
                int dist = unit.distance();
                if (Unit.player.team == 17
                        && (unit.vars[1] == 4 || unit.vars[1] == 1)
                        && unit.isNear(dist)
                        && Unit.hitUnitA == null) {
                    return;
                }
                if (unit.vars[3] > 0) {
                    unit.vars[3]--;
                    return;
                }
                // The distance window runs from 40 to 1024 pixels, both exclusive.
                if (unit.vars[1] == 0
                        && dist > 40960 && dist < 1048576
                        && unit.canSee()
                        && !Unit.isCrouchState(Unit.focusIndex)) {
                    unit.setStateId(92);
                    return;
                }
                if (unit.vars[11] >= 2 && dist > 40960) {
                    if (unit.canAttack()) {
                        if (unit.isFacingPlayer()) {
                            if (Unit.isCrouchState(Unit.focusIndex)
                                    && Math.abs(unit.y - Unit.player.y) < 16384) {
                                unit.setStateId(13);
                            } else {
                                unit.setStateId(12);
                            }
                        } else {
                            unit.setStateId(1);
                        }
                    } else {
                        unit.setStateId(3);
                    }
                    return;
                }
                unit.setStateId(5);
                return;
            }
            case 5:
            {
                // This stops the unit from passing through the player in one step. If the player
                // lies between the old and new X, the move is undone.
                if (unit.prevX < Unit.player.x
                        && Unit.player.x < unit.x) {
                    unit.x = unit.prevX;
                }
                if (unit.prevX > Unit.player.x
                        && Unit.player.x > unit.x) {
                    unit.x = unit.prevX;
                }
                int dist = unit.distance();
                if (Unit.player.team == 17
                        && (unit.vars[1] == 4 || unit.vars[1] == 1)
                        && unit.isNear(dist)
                        && Unit.hitUnitA == null) {
                    return;
                }
                if (!unit.isReady()) {
                    return;
                }
                if (unit.moveDown(false)) {
                    return;
                }
                if (unit.vars[3] > 0) {
                    unit.vars[3]--;
                    unit.refreshAnim();
                    return;
                }
                // 23552 units is 23 pixels, the attack reach.
                if (dist <= 23552) {
                    unit.enterTarget(Unit.player);
                    unit.setStateId(6);
                    unit.vars[3] = 5;
                    return;
                }
                // The chase and giving-up checks are skipped when a unit is its own child.
                if (unit != unit.child) {
                    // The threshold is in position units: 5 * 8 << 10 = 40960 (40 pixels) on
                    // difficulty 4, and 7 * 8 << 10 = 57344 (56 pixels) otherwise.
                    int threshold = (GameApp.difficulty == 4 ? 5 : 7) * 8 << 10;
                    if (dist > threshold
                            && unit.vars[11] >= 2
                            && !Unit.isCrouchState(Unit.focusIndex)) {
                        unit.setStateId(4);
                        return;
                    }
                    // rangeTable is indexed by rank. Past that range the unit goes to state 15 for
                    // 30 frames, except vars[1] == 5.
                    if (dist > Unit.rangeTable[unit.vars[11]]
                            && unit.vars[1] != 5) {
                        unit.setStateId(15);
                        unit.vars[3] = 30;
                        return;
                    }
                }
                if (unit.x < Unit.player.x) {
                    unit.flags &= ~1;
                } else {
                    unit.flags |= 1;
                }
                if (dist == 1048576
                        || unit.y > Unit.player.y
                        && GameApp.getTile(Unit.player.x, Unit.player.y + 1024) == 1
                        && (Unit.focusIndex < 30 || Unit.focusIndex > 32)
                        && (Unit.focusIndex < 40 || Unit.focusIndex > 42)) {
                    unit.setAnim(0);
                } else {
                    unit.setAnim(4);
                }
                if (result) {
                    unit.x = unit.prevX;
                    unit.y = unit.prevY;
                }
                return;
            }
            // The countdown falls into the shared handling below, on purpose.
            case 6:
                if (unit.vars[3] > 0) {
                    unit.vars[3]--;
                }
                // falls through
            case 41:
            case 64:
            case 97:
                unit.remove();
                if (!unit.isOnGround() && unit.vars[23] == 0) {
                    return;
                }
                unit.vars[3] = 5;
                if (unit.isOnGround()) {
                    unit.setStateId(4);
                }
                return;
            case 7:
                if (!unit.isReady()) {
                    return;
                }
                if (unit.isOnGround()) {
                    // targetUnit2 resumes at once. Others wait 10 frames.
                    unit.vars[3] = unit == Unit.targetUnit2 ? 0 : 10;
                    unit.setStateId(4);
                }
                return;
            case 8:
                return;
            case 12:
                if (!unit.isReady()) {
                    return;
                }
                if (unit.frame == 1) {
                    unit.fireShot(unit);
                }
                if (unit.isOnGround()) {
                    unit.vars[3] = Unit.delayTable[unit.vars[11]];
                    unit.setStateId(4);
                }
                return;
            case 13:
                if (!unit.isReady()) {
                    return;
                }
                if (unit.frame == 1) {
                    unit.fireShot(unit);
                }
                if (unit.isOnGround()) {
                    unit.vars[3] = Unit.delayTable[unit.vars[11]];
                    unit.setStateId(4);
                }
                return;
            case 14:
                if (!unit.isReady()) {
                    return;
                }
                if (unit.isOnGround()) {
                    // The recovery wait is a quarter of vars[10].
                    unit.vars[3] = unit.vars[10] >> 2;
                    unit.setStateId(4);
                }
                return;
            case 15:
                if (unit.checkDamage() || Unit.checkHit()) {
                    return;
                }
                if (unit.vars[3] <= 0) {
                    unit.setStateId(3);
                }
                // The counter keeps dropping after the state change, so it reaches -1 on the
                // switching frame.
                unit.vars[3]--;
                return;
            case 17:
                if (unit.isOnGround()) {
                    unit.takeDamage(10);
                    unit.vars[3] = unit.vars[10] >> 2;
                    unit.setStateId(4);
                }
                return;
            case 19:
            {
                int[] selfRect = unit.getBounds();
                int[] playerRect = Unit.player.getBounds();
                if (unit.vars[24] == 0 && GameApp.overlaps(selfRect, playerRect)) {
                    // Within 8 pixels, the player is first moved 16 pixels ahead of this unit.
                    // vars[24] then makes this hand-over happen once per state entry, because
                    // setState resets it.
                    if (unit.distance() < 8192) {
                        Unit.player.x = unit.getLeadX(16);
                    }
                    Unit.player.prevX = Unit.player.x;
                    Unit.moved = false;
                    Unit.player.enterTarget(unit);
                    Unit.player.changeState(48);
                    unit.vars[24] = 1;
                }
                if (unit.isOnGround()) {
                    unit.setStateId(5);
                    unit.vars[3] = 0;
                }
                return;
            }
            case 22:
                // Toggling 0x100 every frame alternates it while vars[3] counts down to removal.
                unit.flags ^= 0x100;
                unit.vars[3]--;
                if (unit.vars[3] <= 0) {
                    unit.removed = true;
                }
                return;
            case 23:
            case 99:
            case 100:
            case 105:
                if (unit.anim == 57 && unit.isOnGround()) {
                    unit.setAnim(1);
                }
                if (!unit.isReady()) {
                    return;
                }
                if (unit.vars[3] <= 0) {
                    // In state 99 with anim 0, the unit adds a 30 frame pause with anim 56 before
                    // returning to state 4.
                    if (unit.vars[0] == 99 && unit.anim == 0) {
                        unit.vars[3] = 30;
                        unit.setAnim(56);
                        return;
                    }
                    unit.vars[3] = unit.vars[10] >> 2;
                    unit.enterTarget(Unit.player);
                    unit.setStateId(4);
                    if (unit.vars[22] != 0) {
                        unit.takeDamage(100);
                    }
                    if (unit.vars[0] == 100) {
                        unit.vars[3] = 10;
                    }
                }
                unit.vars[3]--;
                return;
            case 30:
                // A falling entrant drops 3 pixels a frame while nudging forward, and lands when
                // tile type 1 is 3 pixels below.
                if (GameApp.getTile(unit.x, unit.y + 3072) == 1) {
                    unit.flags &= ~0x4000;
                    unit.resetFlags();
                    unit.vars[18] = -1;
                    unit.setSpeed(5);
                } else {
                    unit.x = unit.getLeadX(3);
                    unit.y += 3072;
                }
                return;
            case 50:
                if (GameApp.getTile(unit.x, unit.y) != 1 && unit.alive) {
                    // This drops 8 pixels a frame until a tile of type 1 or death, then finishes
                    // dying.
                    unit.y += 8192;
                    return;
                }
                unit.finishDeath();
                return;
            case 51:
                unit.vars[2] = 1;
                if (unit.isOnGround()) {
                    unit.finishDeath();
                }
                return;
            case 53:
                if (unit.isOnGround()) {
                    unit.setStateId(4);
                }
                return;
            case 60:
                if (unit.isOnGround()) {
                    // vars[21] counts grounded frames before switching to the queued vars[20].
                    // vars[20] is then cleared to -1.
                    if (unit.vars[21] <= 0) {
                        unit.setStateId(unit.vars[20]);
                        unit.vars[20] = -1;
                    } else {
                        unit.vars[21]--;
                    }
                }
                return;
            case 61:
                unit.setAnim(6);
                return;
            case 62:
                if (unit.isOnGround()) {
                    unit.setStateId(0);
                }
                return;
            case 63:
                Unit.throwFrames++;
                if (unit.isOnGround()) {
                    Unit.hitUnit.flags |= 0x100;
                    unit.refreshAnim();
                    unit.setSpeed(4);
                }
                return;
            case 91:
                if (unit.isOnGround()) {
                    unit.refreshAnim();
                    unit.setSpeed(4);
                }
                return;
            case 92:
                if (unit.isOnGround()) {
                    unit.vars[3] = 20;
                    unit.refreshAnim();
                    unit.setSpeed(4);
                    unit.throwAt(unit, false);
                }
                return;
            case 93:
                if (unit.isOnGround()) {
                    unit.setStateId(94);
                }
                return;
            case 94:
                // A zero vars[3] runs the shot animation, which reloads the delay on landing.
                // Nonzero values only count down.
                if (unit.vars[3] == 0) {
                    unit.setAnim(119);
                    if (unit.frame == 1) {
                        unit.fireShot(unit);
                    }
                    if (unit.isOnGround()) {
                        unit.setAnim(85);
                        unit.vars[3] = Unit.delayTable[unit.vars[11]];
                    }
                } else {
                    unit.vars[3]--;
                }
                return;
            case 95:
                if (GameApp.overlaps(unit.targetBounds, Unit.player.getBounds())) {
                    unit.x = unit.prevX;
                    unit.y = unit.prevY;
                }
                unit.vars[2] = 0;
                if (unit.isOnGround()) {
                    unit.resetFlags();
                    unit.setStateId(21);
                }
                return;
            case 101:
                if (unit.isOnGround()) {
                    unit.setStateId(5);
                    Unit.player.changeState(26);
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
    public final void chooseDirection(Unit unit) {
        Unit.leftMaskValue = GameApp.leftMaskValue;
        Unit.rightMaskValue = GameApp.rightMaskValue;
        // The main path runs unless focusIndex is 100 or the first difficulty gate fails.
        // Otherwise only the timer advances.
        if (Unit.focusIndex != 100
                && (GameApp.difficulty != 1
                || GameApp.stage == 20
                || Unit.hasInfo
                || GameApp.replayTimer > 0)) {
            if (Unit.isTimerDone(true)) {
                unit.changeState(0);
                return;
            }

            if (Unit.speedLimit == 0
                    && Unit.focusIndex != 99
                    && Unit.queuedState != 100
                    && Unit.focusIndex != 6) {
                unit.takeDamage(1);
                return;
            }

            // After a collision, X is rolled back. Y is rolled back too unless a type 1 cell is
            // found in the three rows from the current cell, in which case the unit resets to
            // idle. Hang states 20 to 24 and 110 to 114 are exempt.
            if (Unit.moved
                    && (Unit.focusIndex < 20 || Unit.focusIndex > 24)
                    && (Unit.prevIndex < 20 || Unit.prevIndex > 24)
                    && (Unit.focusIndex < 110 || Unit.focusIndex > 114)
                    && (Unit.prevIndex < 110 || Unit.prevIndex > 114)
                    && Unit.focusIndex != 99) {
                unit.x = unit.prevX;
                if (unit.y != unit.prevY) {
                    int cell = GameApp.getCell(unit.x, unit.y);

                    for (int row = 0; row < 3; row++) {
                        if (GameApp.getCellType(cell + row * GameApp.cellStride) == 1) {
                            unit.changeState(0);
                            unit.resetFlags();
                            return;
                        }
                    }

                    unit.y = unit.prevY;
                }
            }

            if (Unit.hold >= 0) {
                Unit.hold--;
            }

            if (Unit.moveCooldown > 0) {
                Unit.moveCooldown--;
            }

            if (Unit.climbCooldown > 0) {
                Unit.climbCooldown--;
            }

            // Bit 1 of flags picks the facing. The left and right input masks, and the up and down
            // masks, swap with it. Handlers that test leftMask therefore react to input toward the
            // front, whichever way the unit faces.
            if ((unit.flags & 1) == 0) {
                this.leftMask = GameApp.tileMask(65600L, 65792L);
                this.rightMask = GameApp.tileMask(32784L, 32772L);
                this.upMask = GameApp.tileMask(8L, 8L);
                this.downMask = GameApp.tileMask(2L, 2L);
            } else {
                this.leftMask = GameApp.tileMask(32784L, 32772L);
                this.rightMask = GameApp.tileMask(65600L, 65792L);
                this.upMask = GameApp.tileMask(2L, 2L);
                this.downMask = GameApp.tileMask(8L, 8L);
            }

            this.tileType = GameApp.getTile(unit.x, unit.y);
            // This gate uses replayTimer >= 0, while the outer test uses > 0, so the results
            // differ when replayTimer is 0.
            if ((GameApp.difficulty != 1 || GameApp.stage == 20 || Unit.hasInfo || GameApp.replayTimer >= 0)
                    && Unit.speedLimit > 0 && unit.isLocked(0)) {
                return;
            }

            unit.updateCooldowns();
            // state is taken before any handler runs. Each later handler runs only while
            // focusIndex is unchanged, so at most one handler group changes state in a frame.
            // Handlers that change state themselves stop the chain.
            int state = Unit.focusIndex;
            handleTimedActions(unit);
            if (state == Unit.focusIndex) {
                handleWalking(unit);
            }

            if (state == Unit.focusIndex) {
                handleJumping(unit);
            }

            if (state == Unit.focusIndex) {
                handleDigging(unit);
            }

            if (state == Unit.focusIndex) {
                handleFalling(unit);
            }

            if (state == Unit.focusIndex) {
                handleFloatingStates(unit);
            }

            if (state == Unit.focusIndex) {
                handleWaiting(unit);
            }

            if (state == Unit.focusIndex) {
                handleBuilding(unit);
            }

            if (state == Unit.focusIndex) {
                handleClimbing(unit);
            }

            if (state == Unit.focusIndex) {
                handleBashing(unit);
            }

            if (state == Unit.focusIndex) {
                handleExiting(unit);
            }

            if (state == Unit.focusIndex) {
                handleStairs(unit);
            }

            if (state == Unit.focusIndex) {
                handleTurning(unit);
            }
        } else {
            Unit.isTimerDone(false);
            if (Unit.exitTimer < 0) {
                Unit.setPlayerFlag(false);
            }
        }
    }

    private static void handleTimedActions(Unit unit) {
        switch (Unit.focusIndex) {
            case 50:
                unit.setTimer(20);
                if (unit.isOnGround()) {
                    unit.changeState(0);
                }
                break;
            default:
                break;
            case 55:
                if (unit.isOnGround()) {
                    unit.changeState(79);
                }
                break;
            case 69:
                if (Unit.lastUnit != null) {
                    Unit.lastUnit.resetPosition();
                }

                // At the end of the sequence the team is restored. The current animation is kept
                // across the change to idle.
                if (Unit.sequenceIndex == Unit.sequence.length) {
                    unit.team = (short) (Unit.altTeam ? 0 : 17);
                    unit.flags &= ~0x400;
                    short savedAnim = unit.anim;
                    unit.changeState(0);
                    unit.setAnim(savedAnim);
                    Unit.pendingInput = false;
                    Unit.chainCount = 0;
                    return;
                }

                if (Unit.lastUnit != null) {
                    Unit.lastUnit.x = unit.x;
                    Unit.lastUnit.y = unit.y;
                }

                // Each step sets the team from the sequence value, swapped when altTeam is set.
                // Values 0 and 1 use animation A, and 2 and 3 use animation B.
                switch (Unit.sequence[Unit.sequenceIndex]) {
                    case 0:
                        unit.team = (short) (Unit.altTeam ? 17 : 0);
                        unit.setAnim(Unit.sequenceAnimA);
                        break;
                    case 1:
                        unit.team = (short) (Unit.altTeam ? 17 : 0);
                        unit.setAnim(Unit.sequenceAnimA);
                        break;
                    case 2:
                        unit.team = (short) (Unit.altTeam ? 0 : 17);
                        unit.setAnim(Unit.sequenceAnimB);
                        break;
                    case 3:
                        unit.team = (short) (Unit.altTeam ? 0 : 17);
                        unit.setAnim(Unit.sequenceAnimB);
                }

                unit.flags |= 0x400;
                unit.sticky = true;
                Unit.sequenceIndex++;
                break;
            case 99:
                if (unit.isOnGround()) {
                    if (Unit.queueDelay <= 0) {
                        unit.changeState(Unit.queuedState);
                        Unit.queuedState = -1;
                    } else {
                        Unit.queueDelay--;
                    }
                }
                break;
            case 180:
                if (Unit.hitUnitA != null && (Unit.hitUnitA.vars[0] < 93 || Unit.hitUnitA.vars[0] > 95)) {
                    unit.changeState(0);
                    Unit.hitUnitA = null;
                }
        }
    }

    private void handleWalking(Unit unit) {
        switch (Unit.focusIndex) {
            case 0:
                if (!unit.checkSupport(0)) {
                    if (unit.startFalling()) {
                        return;
                    }
                }

                if (Unit.idleTimer > 0) {
                    Unit.idleTimer--;
                }

                if (Unit.idleCooldown > 0) {
                    Unit.idleCooldown--;
                }

                if (unit.isOnGround()) {
                    if (unit.anim == 122 && GameApp.specialMode == 1) {
                        return;
                    }

                    if (Unit.idleTimer == 0) {
                        unit.setAnim(2);
                        // The mask makes nextInt non-negative before the modulo, so the idle delay
                        // falls between 50 and 100 frames inclusive.
                        Unit.idleTimer = 50 + (GameApp.random.nextInt() & 2147483647) % 51;
                    } else {
                        unit.setAnim(0);
                    }
                }

                if (unit.checkHazards()) {
                    return;
                }

                if (Unit.player.team == 0) {
                    if (Unit.handleLadderInput() || unit.updateTimers()) {
                        break;
                    }
                    if (unit.checkPickup()) {
                        return;
                    }
                }

                if (unit.checkInteract()) {
                    return;
                }

                if (Unit.checkAction()) {
                    return;
                }

                // The first mask tested is the up input. Holding neither up nor the
                // facing-dependent upMask leads to the crouch, forward and back checks.
                if ((Unit.leftMaskValue & GameApp.tileMask(131076L, 131136L)) == 0L && (Unit.leftMaskValue & this.upMask) == 0L) {
                    if ((Unit.leftMaskValue & GameApp.tileMask(262400L, 262160L)) != 0L) {
                        boolean dropped = false;

                        // This probes the tile 9 pixels below at the lead X offsets -8, 0 and +8
                        // pixels. The first match of type 5 snaps X there and drops.
                        for (int offset = -1; offset <= 1; offset++) {
                            int probeX = unit.getLeadX(8 * offset);
                            if (GameApp.getTile(probeX, unit.y + 9216) == 5 && !GameApp.pushFlag) {
                                unit.x = probeX;
                                unit.changeStateWithAnim(24, 106);
                                dropped = true;
                                break;
                            }
                        }

                        if (dropped) {
                            return;
                        }

                        int below = GameApp.getTile(unit.x, unit.y + 9216);
                        if (below == 5 && !GameApp.pushFlag) {
                            unit.snapX();
                            unit.changeStateWithAnim(24, 106);
                            return;
                        }

                        if (Unit.player.team != 0 && below == 2) {
                            unit.snapX();
                            unit.changeStateWithAnim(158, 68);
                            return;
                        }
                    } else if ((Unit.leftMaskValue & this.leftMask) != 0L) {
                        if (unit.tryAttack(true)) {
                            return;
                        }
                    } else if ((Unit.leftMaskValue & this.downMask) != 0L) {
                        unit.setAnchorX(unit.getBackX(8));
                        unit.changeState(3);
                        return;
                    }
                } else {
                    if (unit.checkBlock()) {
                        return;
                    }

                    if (unit.tryAttack(false)) {
                        return;
                    }

                    if ((Unit.rightMaskValue & this.upMask) != 0L && !Unit.moved) {
                        unit.changeState(3);
                        return;
                    }
                }

                unit.applyInputStates(3, 15, 1, 8, -1, -1);
                // After input states have run, the unit falls if it is unsupported and no vertical
                // input is held.
                if ((Unit.leftMaskValue & GameApp.tileMask(131076L, 131136L)) == 0L
                        && (Unit.leftMaskValue & GameApp.tileMask(262400L, 262160L)) == 0L
                        && !unit.checkSupport(0)) {
                    unit.startFalling();
                }
                break;
            case 26:
                if (unit.startFalling()) {
                    return;
                }

                unit.setAnim(72);
                if (Unit.isTimerTick()) {
                    Unit.waitCounter--;
                }

                // waitCounter goes down on timer ticks. Below zero, the held unit is removed and
                // the player returns to idle.
                if (Unit.waitCounter < 0) {
                    GameApp.removeUnit(Unit.heldUnit);
                    Unit.heldUnit = null;
                    unit.changeStateWithAnim(0, 102);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void handleJumping(Unit unit) {
        switch (Unit.focusIndex) {
            case 1:
                if ((Unit.leftMaskValue & this.rightMask) != 0L) {
                    Unit.walkFrames = 0;
                    unit.setAnchorX(unit.getBackX(8));
                    unit.changeState(8);
                    return;
                }

                // walkFrames counts consecutive frames with forward input. Reaching runThreshold
                // switches to running.
                if ((Unit.leftMaskValue & this.leftMask) == 0L) {
                    Unit.walkFrames = 0;
                } else {
                    Unit.walkFrames++;
                    Unit.hold = 2;
                }

                if (Unit.player.team != 0 && this.tileType == 2) {
                    unit.changeStateWithAnim(158, 69);
                    return;
                }

                if (Unit.walkFrames >= Unit.runThreshold) {
                    unit.changeState(2);
                    if (!unit.checkSupport(0)) {
                        unit.startFalling();
                    }
                    break;
                }

                if ((Unit.leftMaskValue & this.upMask) != 0L && !Unit.moved) {
                    unit.changeState(3);
                    return;
                }

                if ((Unit.leftMaskValue & this.downMask) != 0L) {
                    unit.setAnchorX(unit.getBackX(8));
                    unit.changeState(3);
                    return;
                }

                if ((Unit.leftMaskValue & GameApp.tileMask(131076L, 131136L)) != 0L && !Unit.moved) {
                    unit.changeState(3);
                    return;
                }

                // hold reaches 0 two frames after forward input stops. The walk then ends in a
                // fall or in idle.
                if (Unit.hold == 0) {
                    if (!unit.startFalling()) {
                        unit.changeState(0);
                        return;
                    }
                    break;
                }

                unit.applyInputStates(3, -1, 1, 1, -1, 0);
                if (!unit.checkSupport(0)) {
                    unit.startFalling();
                    return;
                }
                break;
            case 2:
                if (unit.checkHazards()) {
                    return;
                }

                if (Unit.player.team == 0) {
                    unit.updateTimers();
                }

                if (!unit.checkSupport(0)) {
                    if (unit.startFalling()) {
                        return;
                    }
                }

                if ((Unit.leftMaskValue & this.leftMask) != 0L) {
                    Unit.hold = 2;
                }

                if ((Unit.leftMaskValue & this.rightMask) != 0L || (Unit.leftMaskValue & this.downMask) != 0L) {
                    Unit.hold = 0;
                    unit.setAnchorX(unit.getBackX(8));
                    unit.changeState(8);
                    return;
                }

                if (Unit.hold == 0) {
                    if (!unit.startFalling()) {
                        unit.changeState(0);
                        return;
                    }
                    break;
                }

                if ((Unit.leftMaskValue & GameApp.tileMask(131076L, 131136L)) != 0L || (Unit.leftMaskValue & this.upMask) != 0L) {
                    unit.changeState(3);
                    return;
                }

                if (Unit.player.team != 0 && this.tileType == 2) {
                    unit.changeStateWithAnim(158, 69);
                    return;
                }

                unit.applyInputStates(3, -1, 2, 1, -1, 0);
                if (!unit.checkSupport(0)) {
                    unit.startFalling();
                }
                break;
            default:
                break;
        }
    }

    private void handleDigging(Unit unit) {
        switch (Unit.focusIndex) {
            case 7:
            {
                if (GameApp.getTile(unit.x, unit.y) == 7) {
                    Unit.climbSpeed = 0;
                    Unit.climbStopped = false;
                    unit.snapX();
                    unit.snapY();
                    Unit.climbStartY = unit.y;
                    unit.changeState(119);
                    return;
                }

                if (!unit.checkHazards()) {
                    if (Unit.player.team == 0) {
                        unit.updateTimers();
                    }

                    if (!unit.isOnGround()) {
                        if (!unit.checkSupport(15)) {
                            unit.startFalling();
                        }
                        break;
                    }

                    unit.changeState(15);
                }
                break;
            }
            case 8:
                if (unit.isOnGround()) {
                    unit.changeState(0);
                    return;
                }
                break;
            case 9:
                if (this.tileType == 5 && !GameApp.pushFlag) {
                    unit.changeState(24);
                    return;
                }

                if (Unit.player.team != 0 && this.tileType == 2 && !GameApp.pushFlag) {
                    unit.changeStateWithAnim(158, 101);
                    return;
                }

                if (this.tileType == 7) {
                    Unit.climbSpeed = 0;
                    Unit.climbStopped = false;
                    unit.snapX();
                    Unit.climbStartY = unit.y;
                    unit.changeState(119);
                    return;
                }

                // The ceiling probe is one player height above the feet: 32 pixels for team 0, 40
                // otherwise.
                if (unit.checkCeiling(unit.y - ((Unit.player.team == 0 ? 4 : 5) * 8 << 10))) {
                    return;
                }

                if (unit.isOnGround()) {
                    unit.changeState(0);
                    unit.startFalling();
                }

                if (GameApp.getTile(unit.x, unit.y - 8192) == 5 && !GameApp.pushFlag) {
                    unit.y -= 8192;
                    unit.changeState(24);
                    return;
                }

                if (Unit.player.team != 0 && GameApp.getTile(unit.x, unit.y - 8192) == 2 && !GameApp.pushFlag) {
                    unit.y -= 8192;
                    unit.changeStateWithAnim(158, 101);
                    return;
                }

                if (unit.tryGrabLedge()) {
                    return;
                }

                unit.checkSupport(6);
                break;
            default:
                break;
        }
    }

    private static void handleFalling(Unit unit) {
        switch (Unit.focusIndex) {
            case 71:
                if (unit.startFalling()) {
                    // Falling out of the struggle releases the holder into state 2.
                    Unit.hitUnitA.setStateId(2);
                    Unit.hitUnitA = null;
                    return;
                }

                if (Unit.isTimerTick()) {
                    Unit.struggleCount--;
                }

                // struggleCount starts at 4 on entering state 71. It goes down on timer ticks, and
                // at zero the player breaks free.
                if (Unit.struggleCount == 0) {
                    Unit.player.changeState(72);
                    Unit.hitUnitA.setStateId(95);
                }
                break;
            case 72:
                unit.setTimer(30);
                if (unit.isOnGround()) {
                    unit.changeState(0);
                }
                break;
            default:
                break;
        }
    }

    private static void handleFloatingStates(Unit unit) {
        switch (Unit.focusIndex) {
            case 64:
                if (Unit.player.team == 0) {
                    unit.updateTimers();
                }

                unit.setTimer(15);
                if (unit.isOnGround()) {
                    unit.changeState(0);
                    Unit.specialCount--;
                }
                break;
            case 65:
                unit.setTimer(30);
                if ((Unit.rightMaskValue & GameApp.tileMask(16416L, 16416L)) != 0L) {
                    unit.changeState(66);
                    return;
                }

                if (unit.isOnGround()) {
                    unit.changeState(Unit.isCrouchState(Unit.prevIndex) ? 15 : 0);
                }
                break;
            case 66:
                unit.setTimer(60);
                if (unit.isOnGround()) {
                    unit.changeState(0);
                    return;
                }
                break;
            default:
                break;
            case 119:
            {
                if (Unit.speedLimit == 0) {
                    unit.takeDamage(1);
                    return;
                }

                Unit.climbSpeed = 1024;
                // Damage is taken every third frame while climbing.
                if (GameApp.frameCount % 3L == 0L) {
                    unit.takeDamage(1);
                }

                if (GameApp.isKeyPressed(32784L, 32772L)) {
                    unit.flags |= 1;
                    unit.flags &= ~0x400;
                    unit.changeState(120);
                    Unit.climbSpeed = -1024;
                    return;
                }

                if (GameApp.isKeyPressed(65600L, 65792L)) {
                    unit.flags &= ~1;
                    unit.flags &= ~0x400;
                    unit.changeState(120);
                    Unit.climbSpeed = -1024;
                    return;
                }

                if (!Unit.climbStopped) {
                    unit.y += Unit.climbSpeed;
                    // The climb offset is in pixels. Damage applies beyond 24 pixels for team 0 (4
                    // * 8 - 8) and beyond 32 pixels otherwise.
                    if (unit.y - Unit.climbStartY >> 10 > (Unit.player.team == 0 ? 4 : 5) * 8 - 8) {
                        unit.takeDamage(Unit.speedLimit);
                    }
                }
                break;
            }
            case 120:
            {
                if (GameApp.frameCount % 3L == 0L) {
                    unit.takeDamage(1);
                }

                int tile = GameApp.getTile(unit.x, unit.y);
                int cell = GameApp.getCell(unit.x, unit.y);
                int savedY = unit.y;
                // The wall is probed at the climb start height, and Y is restored on both
                // branches.
                unit.y = Unit.climbStartY;
                if (unit.probeWall(8) <= 1) {
                    unit.y = savedY;
                    if (GameApp.getCellType(cell) != 1 && unit.ladderOffset(8) < 0) {
                        if (tile == 7) {
                            if ((Unit.rightMaskValue & GameApp.tileMask(32784L, 32772L)) != 0L) {
                                unit.flags |= 1;
                            } else if ((Unit.rightMaskValue & GameApp.tileMask(65600L, 65792L)) != 0L) {
                                unit.flags &= ~1;
                            } else {
                                unit.changeState(119);
                            }
                        } else {
                            unit.changeState(119);
                        }

                        if (!Unit.climbStopped) {
                            // Past 12 pixels below the start, the climb moves by +climbSpeed.
                            // Above that it moves by -climbSpeed.
                            if (unit.y - Unit.climbStartY >> 10 > 12) {
                                unit.y += Unit.climbSpeed;
                            } else {
                                unit.y -= Unit.climbSpeed;
                            }

                            if (unit.y - Unit.climbStartY >> 10 > (Unit.player.team == 0 ? 4 : 5) * 8 - 8) {
                                unit.takeDamage(Unit.speedLimit);
                            }
                        }
                        return;
                    }

                    unit.changeState(123);
                } else {
                    unit.x = unit.prevX;
                    unit.y = savedY;
                    unit.changeState(119);
                }
                break;
            }
            case 123:
                if (unit.isOnGround()) {
                    // ladderOffset is in tiles, so each unit lifts the player by 8 pixels.
                    unit.y -= unit.ladderOffset(0) * 8 << 10;
                    unit.resetFlags();
                    unit.changeState(0);
                    Unit.climbing = false;
                    return;
                }
        }
    }

    private static void handleWaiting(Unit unit) {
        switch (Unit.focusIndex) {
            case 56:
                if (unit.checkCeiling(unit.y - ((Unit.player.team == 0 ? 4 : 5) * 8 << 10))) {
                    return;
                }

                if (unit.isOnGround()) {
                    unit.changeState(0);
                }
                break;
            case 63:
                unit.setTimer(10);
                if (unit.isOnGround()) {
                    unit.changeState(0);
                }
                break;
            case 166:
                unit.setTimer(20);
                if (unit.isOnGround()) {
                    unit.changeState(15);
                }

                unit.startFalling();
                break;
            case 167:
                if ((Unit.rightMaskValue & GameApp.tileMask(1L, 1L)) != 0L) {
                    unit.startSpecial(true);
                    return;
                }

                if (unit.isOnGround()) {
                    unit.changeState(0);
                }
                break;
            case 168:
            case 354:
            {
                UnitShape shape = GameApp.attackTable[unit.team];
                // The hit points come from the current animation frame. Bit 1 mirrors X and bit 2
                // mirrors Y.
                short box = shape.entries[unit.anim][unit.frame];
                if (shape.hitX[box] != null) {
                    for (int point = 0; point < shape.hitX[box].length; point++) {
                        int hitX = (unit.flags & 1) == 0
                                ? unit.x + (shape.hitX[box][point] << 10)
                                : unit.x - (shape.hitX[box][point] << 10);
                        int hitY = (unit.flags & 2) == 0
                                ? unit.y + (shape.hitY[box][point] << 10)
                                : unit.y - (shape.hitY[box][point] << 10);
                        int index = 0;

                        while (index < GameApp.unitTotal) {
                            Unit other = GameApp.activeUnits[index];
                            if (other == null
                                    || other == Unit.player
                                    || other.mode == 252
                                    || !other.alive
                                    || !other.isHittable(true)
                                    || !other.containsPoint(hitX, hitY)) {
                                index++;
                                continue;
                            }

                            // Only state 168 makes the victim target the player. State 354 deals
                            // damage without that.
                            if (Unit.focusIndex == 168) {
                                other.enterTarget(unit);
                            }

                            other.takeDamage(220);
                            // Stop after the first unit hit.
                            point = shape.hitX[box].length;
                            break;
                        }
                    }
                }
                if (unit.isOnGround()) {
                    unit.changeState(0);
                }
                break;
            }
            case 169:
                unit.setTimer(20);
                if (unit.isOnGround()) {
                    unit.changeState(0);
                }
        }
    }

    private void handleBuilding(Unit unit) {
        switch (Unit.focusIndex) {
            case 3:
                unit.checkSupport(3);
                if (Unit.player.team == 0) {
                    unit.updateTimers();
                }

                // If a wall is found ahead during a jump, the unit tries to grab a ledge.
                // Otherwise it rolls back to its previous position and falls.
                if (unit.probeWall(4) > -1) {
                    if (unit.tryGrabLedge()) {
                        return;
                    }

                    unit.x = unit.prevX;
                    unit.y = unit.prevY;
                    unit.changeState(6);
                    unit.setAnim(19);
                    return;
                }

                if (this.tileType == 5) {
                    unit.changeState(24);
                    return;
                }

                if (Unit.player.team != 0 && this.tileType == 2) {
                    unit.changeStateWithAnim(158, 101);
                    return;
                }

                if (unit.checkCeiling(unit.y - ((Unit.player.team == 0 ? 4 : 5) * 8 << 10))) {
                    return;
                }

                if (unit.isOnGround()) {
                    unit.changeState(
                            Unit.isSolid(unit.getLeadX(Unit.probeOffsetX), unit.y + (Unit.probeOffsetY + 1 << 10))
                                    ? 5 : 10);
                    unit.updateJump(this.tileType);
                }
                break;
            case 5:
                if ((Unit.leftMaskValue & this.leftMask) == 0L) {
                    Unit.runQueued = false;
                }

                if (!unit.isOnGround()) {
                    unit.updateJump(this.tileType);
                    return;
                }

                if (Unit.runQueued) {
                    unit.changeState(2);
                    Unit.runQueued = false;
                    return;
                }

                unit.changeState(0);
                break;
            case 10:
                if (unit.updateJump(this.tileType)) {
                    return;
                }

                if (unit.isOnGround()) {
                    unit.changeState(6);
                    // 0x400 is set only around setAnim, and the previous position is then saved as
                    // usual.
                    unit.flags |= 0x2000;
                    unit.setAnim(unit.probeWall(4) > -1 ? 19 : 18);
                    unit.flags &= ~0x2000;
                }
        }
    }

    private void handleClimbing(Unit unit) {
        switch (Unit.focusIndex) {
            case 15:
                unit.checkHazards();
                if (Unit.player.team == 0) {
                    if ((Unit.leftMaskValue & GameApp.tileMask(16416L, 16416L)) != 0L) {
                        if (Unit.checkGrab()) {
                            return;
                        }

                        if (Unit.checkHit()) {
                            // Priority is changed by removing and re-adding the unit, which places
                            // it in the draw order again.
                            unit.priority = 2;
                            GameApp.removeUnit(unit);
                            GameApp.addUnit(unit);
                            unit.changeState(64);
                            return;
                        }
                    }

                    if (unit.updateTimers()) {
                        break;
                    }

                    if (unit.checkPickup()) {
                        return;
                    }

                    if ((Unit.leftMaskValue & GameApp.tileMask(262400L, 262160L)) != 0L && !Unit.checkHit()) {
                        boolean dropped = false;

                        for (int offset = -1; offset <= 1; offset++) {
                            int probeX = unit.getLeadX(8 * offset);
                            if (GameApp.getTile(probeX, unit.y + 9216) == 5 && !GameApp.pushFlag) {
                                unit.x = probeX;
                                unit.changeStateWithAnim(24, 106);
                                dropped = true;
                                break;
                            }
                        }

                        if (dropped) {
                            return;
                        }
                    }

                    if ((Unit.leftMaskValue & GameApp.tileMask(131076L, 131136L)) != 0L && Unit.checkHit()) {
                        unit.changeState(186);
                        return;
                    }
                } else if (GameApp.getTile(unit.x, unit.y + 9216) == 2) {
                    unit.snapX();
                    unit.changeStateWithAnim(158, 68);
                    return;
                }

                if (Unit.handleLadderInput()) {
                    return;
                }

                if ((Unit.leftMaskValue & GameApp.tileMask(16416L, 16416L)) != 0L) {
                    unit.startSpecial(true);
                    return;
                }

                if (Unit.checkAction()) {
                    return;
                }

                // When checkHit succeeds, -1 is passed, and enterState ignores negative states.
                int nextState = !Unit.checkHit() ? 17 : -1;
                unit.applyInputStates(nextState, -1, 16, 15, -1, -1);
                if ((Unit.leftMaskValue & GameApp.tileMask(131076L, 131136L)) == 0L && !unit.checkSupport(15)) {
                    unit.startFalling();
                }
                return;
            case 16:
                if (Unit.handleLadderInput()) {
                    return;
                }

                unit.checkHazards();
                if (Unit.player.team == 0) {
                    unit.updateTimers();
                }

                if ((Unit.leftMaskValue & this.leftMask) != 0L) {
                    Unit.hold = 2;
                }

                if (Unit.hold == 0) {
                    unit.changeState(15);
                    return;
                }

                if (unit.isOnGround()) {
                    unit.changeState(7);
                }

                if (!unit.checkSupport(15)) {
                    unit.startFalling();
                }
                break;
            case 17:
                if (unit.isOnGround() || unit.loopCount >= 3) {
                    unit.changeState(0);
                }
        }
    }

    private static void handleBashing(Unit unit) {
        switch (Unit.focusIndex) {
            case 6:
            {
                if (unit.tryAttack(false)) {
                    return;
                }

                unit.snapToLedge(false);
                // Looks one tile (8 pixels) below. The offset is undone on the landing and ledge
                // paths that return to idle.
                unit.y += 8192;
                int tile = GameApp.getTile(unit.x, unit.y);
                byte frontCell = GameApp.getCellType(GameApp.getCell(unit.getLeadX(8) + 1024, unit.y));
                byte backCell = GameApp.getCellType(GameApp.getCell(unit.getBackX(8), unit.y));
                // Solid cells in front and behind with an empty tile ahead end the fall one tile
                // up.
                if (frontCell == 1 && backCell == 1 && tile == 0) {
                    unit.y -= 8192;
                    unit.changeState(0);
                    return;
                }

                if (unit.checkCeiling(unit.y - ((Unit.player.team == 0 ? 4 : 5) * 8 << 10))) {
                    return;
                }

                if (unit.checkLanding(unit.y - 8192)) {
                    return;
                }

                if (tile == 7) {
                    Unit.climbSpeed = 0;
                    Unit.climbStopped = false;
                    unit.snapX();
                    unit.snapY();
                    Unit.climbStartY = unit.y;
                    unit.changeState(119);
                    return;
                }

                if (unit.checkHeadroom(3) || tile == 1) {
                    if (tile == 1) {
                        // Fall height is measured in pixels from fallStartY. For team 0, a fall
                        // under 80 pixels lands. Anything past 40 pixels costs (height - 40) / 8 *
                        // 20. For example, 56 pixels gives 16 / 8 * 20 = 40 damage. The thresholds
                        // for other teams are 120 and 88.
                        int fallHeight = unit.y - Unit.fallStartY >> 10;
                        if (fallHeight < (Unit.player.team == 0 ? 80 : 120) && Unit.speedLimit > 0) {
                            if (fallHeight > (Unit.player.team == 0 ? 40 : 88)) {
                                unit.takeDamage((fallHeight - (Unit.player.team == 0 ? 40 : 88)) / 8 * 20);
                            }

                            unit.y -= 8192;
                            unit.resetFlags();
                            unit.changeStateWithAnim(0, 7);
                            return;
                        }

                        // This is reached when the fall is too long or speedLimit is not above
                        // zero. The damage equals the full speedLimit.
                        unit.resetFlags();
                        unit.takeDamage(Unit.speedLimit);
                    } else {
                        unit.setAnim(19);
                        unit.tryGrabLedge();
                    }
                } else {
                    unit.tryGrabLedge();
                }
                break;
            }
            case 20:
            {
                if (unit.checkExit()) {
                    return;
                }

                unit.updateHang();
                if (Unit.focusIndex != 20) {
                    unit.flags &= ~0x400;
                }
                break;
            }
            case 21:
            {
                if (GameApp.getTile(unit.x,
                        unit.y - ((Unit.player.team == 0 ? 4 : 5) * 8 << 10)) == 0) {
                    unit.y -= (Unit.player.team == 0 ? 4 : 5) * 8 << 10;
                    unit.resetFlags();
                    unit.changeStateWithAnim(17, 104);
                    return;
                }

                unit.updateHang();
                break;
            }
            case 22:
            {
                if (unit.checkExit()) {
                    return;
                }

                boolean keepHanging = true;

                // Scans rows upward from the feet at 8 pixel steps over the player height. Solid
                // ground in any row ends the hang.
                for (int row = 0; row < (Unit.player.team == 0 ? 4 : 5); row++) {
                    if (GameApp.getTile(unit.x, unit.y + 8192 * -row) == 1) {
                        unit.resetFlags();
                        unit.changeStateWithAnim(0, 101);
                        keepHanging = false;
                        break;
                    }
                }

                if (keepHanging) {
                    unit.updateHang();
                }
                break;
            }
            case 23:
                // With no input, the hang goes on. With input, the unit slides down 4 pixels a
                // frame until it reaches a tile of type 1.
                if (Unit.leftMaskValue == 0L) {
                    unit.updateHang();
                    return;
                }

                unit.y += 4096;
                if (GameApp.getTile(unit.x, unit.y) == 1) {
                    unit.snapY();
                    unit.flags &= ~0x400;
                    unit.changeStateWithAnim(0, 105);
                }
                break;
            case 24:
                unit.changeState(20);
                break;
            case 44:
                if (unit.isOnGround()) {
                    unit.changeState(0);
                }
                break;
            case 151:
                if (unit.isOnGround()) {
                    unit.setAnim(35);
                    unit.changeState(152);
                }
                break;
            case 152:
                unit.updateHangMove();
                if (Unit.focusIndex != 152 && Unit.focusIndex != 153) {
                    unit.flags &= ~0x400;
                }
                break;
            case 153:
            {
                int above = GameApp.getTile(unit.x,
                        unit.y - ((Unit.player.team == 0 ? 4 : 5) * 8 << 10));
                if (above != 0 && above != 1) {
                    unit.updateHangMove();
                } else {
                    unit.changeState(152);
                }
                break;
            }
            case 154:
                if (GameApp.getTile(unit.x, unit.y + 8192) == 1) {
                    unit.y += 8192;
                    unit.resetFlags();
                    unit.changeStateWithAnim(0, 67);
                } else {
                    unit.updateHangMove();
                }
                break;
            case 155:
                if (GameApp.getTile(unit.x - 8192, unit.y) == 0) {
                    unit.changeState(152);
                } else {
                    unit.updateHangMove();
                }
                break;
            case 156:
                if (GameApp.getTile(unit.x + 8192, unit.y) == 0) {
                    unit.changeState(152);
                } else {
                    unit.updateHangMove();
                }
                break;
            case 158:
                unit.changeState(152);
        }
    }

    private static void handleExiting(Unit unit) {
        switch (Unit.focusIndex) {
            case 159:
                if (Unit.player.team == 0) {
                    unit.updateTimers();
                }

                if ((Unit.leftMaskValue & GameApp.tileMask(65600L, 65792L)) != 0L) {
                    unit.changeState((unit.flags & 1) == 0 ? 161 : 160);
                    return;
                }

                if ((Unit.leftMaskValue & GameApp.tileMask(32784L, 32772L)) != 0L) {
                    unit.changeState((unit.flags & 1) == 0 ? 160 : 161);
                    return;
                }

                if ((Unit.rightMaskValue & GameApp.tileMask(16416L, 16416L)) != 0L) {
                    unit.changeState(162);
                    return;
                }
                break;
            case 160:
                if (unit.isOnGround()) {
                    unit.changeState(159);
                    if ((unit.flags & 1) == 0) {
                        // vars[7] tracks the grabbed unit's offset. State 160 moves it by -1
                        // facing right and by +1 facing left, and state 161 does the opposite.
                        // This keeps the offset consistent with the bounds checked in enterState.
                        Unit.grabbedUnit.vars[7]--;
                    } else {
                        Unit.grabbedUnit.vars[7]++;
                    }
                }
                break;
            case 161:
                if (unit.isOnGround()) {
                    unit.changeState(159);
                    if ((unit.flags & 1) == 0) {
                        Unit.grabbedUnit.vars[7]++;
                    } else {
                        Unit.grabbedUnit.vars[7]--;
                    }
                }
                break;
            case 162:
                if (unit.isOnGround()) {
                    unit.changeState(0);
                }
                break;
            case 164:
                if (Unit.targetUnit2 == null) {
                    unit.changeState(0);
                }
                break;
            default:
                break;
            case 350:
                if (unit.isOnGround()) {
                    unit.setAnim(44);
                }

                if (Unit.heldUnit != null) {
                    if (Unit.heldUnit.vars[13] > 0) {
                        if (Unit.isTimerTick()) {
                            Unit.heldUnit.vars[13]--;
                        }
                    } else if (Unit.heldUnit.vars[13] == 0) {
                        Unit.heldUnit.vars[13] = -1;
                        unit.changeState(351);
                        Unit.heldUnit = null;
                    }
                }
                break;
            case 351:
                if (Unit.heldUnit == null && unit.isOnGround()) {
                    unit.changeState(0);
                }
                break;
            case 352:
                if (Unit.heldUnit != null) {
                    if (Unit.heldUnit.vars[1] > 0) {
                        if (Unit.isTimerTick()) {
                            unit.setAnim(48);
                            Unit.heldUnit.vars[1]--;
                        }
                    } else if (Unit.heldUnit.vars[1] == 0) {
                        Unit.heldUnit.vars[1] = -1;
                        unit.changeState(353);
                    }
                }
                break;
            case 353:
                if (Unit.heldUnit == null) {
                    unit.changeStateWithAnim(0, 49);
                }
        }
    }

    private static void handleStairs(Unit unit) {
        switch (Unit.focusIndex) {
            case 54:
                if (unit.anim == 104) {
                    if (unit.isOnGround()) {
                        unit.changeState(6);
                        unit.setAnim(19);
                    }
                    return;
                }

                int cell;
                // Assignment inside the condition: cell is set only when checkSupport fails, and
                // it is used only in that branch.
                if (!unit.checkSupport(54)
                        && GameApp.getCellType(cell = GameApp.getCell(unit.x, unit.y + 1024)) == 0) {
                    boolean clear = true;

                    // Checks the rows above the foot cell for a clear stepping column. The row
                    // count is 4 for team 0 and 3 otherwise.
                    for (int row = 1; row < (Unit.player.team == 0 ? 5 : 4); row++) {
                        if (GameApp.getCellType(cell + row * GameApp.cellStride) != 0) {
                            clear = false;
                            break;
                        }
                    }

                    int aheadX = unit.getLeadX(8);
                    if (!clear || GameApp.getTile(aheadX, unit.y + 1024) != 1) {
                        unit.x = unit.getLeadX(-4);
                        unit.changeState(6);
                        unit.setAnim(19);
                        return;
                    }

                    unit.x = aheadX;
                    unit.snapX();
                    unit.changeState(32);
                    break;
                }

                if (Unit.focusIndex == 54
                        && unit.checkInteract()) {
                    return;
                }

                if (unit.isOnGround()) {
                    if (!unit.startFalling()) {
                        if (Unit.isCrouchState(Unit.prevIndex)) {
                            unit.changeState(15);
                        } else {
                            unit.changeState(Unit.prevIndex >= 20 && Unit.prevIndex <= 24 ? 24 : 0);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void handleTurning(Unit unit) {
        switch (Unit.focusIndex) {
            case 30:
                unit.y -= 8192;
                // The climb rises 8 pixels a frame until ledgeY, then steps one tile forward onto
                // the ledge.
                if (unit.y <= Unit.ledgeY) {
                    unit.snapX();
                    if ((unit.flags & 1) == 0) {
                        unit.x += 8192;
                    } else {
                        unit.x -= 8192;
                    }

                    unit.y = Unit.ledgeY;
                    unit.changeState(32);
                }
                break;
            case 31:
                if (unit.isOnGround()) {
                    unit.changeState(32);
                }
                break;
            case 32:
                if ((Unit.leftMaskValue & (GameApp.tileMask(262400L, 262160L) | this.rightMask)) != 0L
                        || unit.startFalling()) {
                    if ((unit.flags & 1) == 0) {
                        // 12288 units is 12 pixels, the backing-off distance before a vault.
                        unit.x -= 12288;
                    } else {
                        unit.x += 12288;
                    }

                    if ((Unit.leftMaskValue & this.rightMask) == 0L || !unit.checkCeiling(unit.y + 8192)) {
                        unit.startVault();
                    }
                    break;
                }

                if ((Unit.leftMaskValue & (GameApp.tileMask(131076L, 131136L) | this.leftMask)) != 0L) {
                    unit.changeStateWithAnim(0, 17);
                }
                break;
            case 40:
                unit.applyInputStates(-1, 6, 41, 41, 19, -1);
                if ((Unit.leftMaskValue & GameApp.tileMask(131076L, 131136L)) != 0L && Unit.climbCooldown == 0) {
                    unit.changeStateWithAnim(42, 96);
                }

                if (Unit.focusIndex == 6) {
                    // Dropping from the climb moves the unit down one player height and restarts
                    // fall tracking from there.
                    unit.y += (Unit.player.team == 0 ? 4 : 5) * 8 << 10;
                    Unit.fallStartY = unit.y;
                    unit.setAnim(19);
                }
                break;
            case 41:
                if (this.tileType == 3) {
                    if ((Unit.leftMaskValue & this.leftMask) == 0L) {
                        unit.changeState(40);
                    } else if (unit.isOnGround()) {
                        unit.applyInputStates(-1, 6, 41, 41, 19, -1);
                        if (Unit.focusIndex == 6) {
                            unit.y += (Unit.player.team == 0 ? 4 : 5) * 8 << 10;
                            Unit.fallStartY = unit.y;
                        }
                    }
                } else if (this.tileType == 1) {
                    if (GameApp.getTile(unit.x, unit.y - 8192) == 1
                            && GameApp.getTile(unit.x, unit.y) == 1) {
                        unit.x = unit.getLeadX(-8);
                        unit.snapX();
                        unit.changeState(40);
                    } else {
                        unit.snapX();
                        unit.y -= 8192;
                        unit.resetMotion();
                        unit.changeState(32);
                    }
                } else {
                    unit.y += (Unit.player.team == 0 ? 4 : 5) * 8 << 10;
                    unit.changeState(6);
                    unit.setAnim(19);
                }
                break;
            case 42:
                if ((Unit.leftMaskValue & GameApp.tileMask(131076L, 131136L)) == 0L) {
                    unit.changeStateWithAnim(40, 98);
                }
                break;
            case 48:
                if (unit.isOnGround()) {
                    unit.changeState(0);
                }

                if (!unit.checkSupport(0)) {
                    unit.startFalling();
                }
                break;
            case 60:
                if (!unit.checkSupport(60)) {
                    unit.startFalling();
                }

                if (unit.isOnGround() && !unit.startFalling()) {
                    unit.changeState(0);
                }
                break;
            default:
                break;
            case 62:
                if (unit.checkInteract() || !unit.isOnGround()) {
                    break;
                }
                unit.changeState(0);
                break;
            case 110:
                unit.updateStance();
                break;
            case 111:
                unit.updateSlash();
                break;
            case 112:
                unit.updateGuard();
                break;
            case 113:
                unit.updateTurn();
                break;
            case 114:
                unit.updateRecover();
        }
        // moved is cleared at the end of every dispatch. This is the only place in this class that
        // clears it.
        Unit.moved = false;
    }

    /**
     * Sets a non-player state. vars[19] is reset even when the state is unchanged. A state change
     * resets vars[15] and vars[24] and runs the entry action.
     */
    public static void setState(Unit unit, int state) {
        unit.vars[19] = -1;
        if (state == unit.vars[0]) {
            return;
        }

        unit.vars[0] = state;
        unit.vars[15] = 0;
        unit.vars[24] = 0;
        switch (state) {
            case 0:
            case 2:
                unit.refreshAnim();
                break;
            case 4:
                // With player priority 0, walkers in states 4, 5 and 15 go back to patrol state 1.
                if (Unit.player.priority == 0) {
                    unit.setStateId(1);
                } else {
                    unit.refreshAnim();
                }
                break;
            case 5:
                if (Unit.player.priority == 0) {
                    unit.setStateId(1);
                } else {
                    unit.initPosition();
                }
                break;
            case 6:
                if (unit.vars[1] == 0) {
                    if (Unit.isCrouchState(Unit.focusIndex) && unit.distance() <= Unit.closeRange) {
                        unit.startAttack(100);
                        return;
                    }
                    unit.startAttack(0 + (GameApp.random.nextInt() & 2147483647) % 2 == 0 ? 36 : 37);
                    return;
                }
                if (unit.vars[1] == 1) {
                    unit.startAttack(75);
                    return;
                }
                if (unit.vars[1] == 4) {
                    unit.startAttack(75);
                    return;
                }
                if (unit.vars[1] == 2) {
                    unit.startAttack(75);
                    return;
                }
                if (unit.vars[1] == 4) {
                    unit.startAttack(75);
                    return;
                }
                break;
            case 7:
                unit.flags |= 0x400;
                unit.setAnim(38);
                unit.flags &= ~0x400;
                break;
            case 8:
                if (!unit.isStunned()) {
                    unit.setAnim(67);
                }
                break;
            case 12:
                if (unit.vars[11] == 3) {
                    unit.setAnim(62);
                } else {
                    unit.setAnim(61);
                }
                break;
            case 13:
                if (unit.vars[11] == 3) {
                    unit.setAnim(66);
                } else {
                    unit.setAnim(65);
                }
                break;
            case 14:
                unit.setAnim(29);
                break;
            case 15:
                if (Unit.player.priority == 0) {
                    unit.setStateId(1);
                } else {
                    unit.refreshAnim();
                }
                break;
            case 17:
                unit.setAnim(38);
                break;
            case 19:
            case 22:
                break;
            case 21:
                unit.flags &= ~0x400;
                unit.setAnim(126);
                GameApp.removeUnit(unit);
                unit.priority = 8;
                GameApp.addUnit(unit);
                break;
            case 23:
            case 99:
            case 100:
                unit.vars[3] = 30;
                // States 23, 99 and 100 all wait 30 frames and differ only in the starting
                // animation.
                if (state == 99) {
                    unit.setAnim(0);
                } else if (state == 100) {
                    unit.setAnim(57);
                } else {
                    unit.setAnim(1);
                }
                break;
            case 30:
                unit.flags |= 0x4000;
                unit.setAnim(4);
                break;
            case 41:
                if (0 + (GameApp.random.nextInt() & 2147483647) % 2 == 0) {
                    unit.startAttack(36);
                } else {
                    unit.startAttack(37);
                }
                break;
            case 50:
                unit.flags |= 0x4000;
                unit.setAnim(28);
                unit.flags &= ~0x4000;
                break;
            case 51:
                // If the tile behind and one tile up is empty, a living unit steps back and
                // resumes chasing instead of dying.
                if (GameApp.getTile(unit.getBackX(8), unit.y - 8192) == 0 && unit.alive) {
                    unit.x = unit.getBackX(8);
                    unit.setStateId(4);
                    return;
                }

                unit.setAnim(21);
                break;
            case 53:
                unit.setAnim(17);
                break;
            case 61:
                unit.setAnim(6);
                break;
            case 62:
                unit.setAnim(10);
                break;
            case 63:
                unit.setAnim(74);
                break;
            case 64:
                unit.startAttack(78);
                break;
            case 90:
                unit.refreshAnim();
                break;
            case 91:
                unit.setAnim(78);
                break;
            case 92:
                unit.setAnim(81);
                break;
            case 93:
                Unit.hitUnitA = unit;
                Unit.player.setAnim(0);
                Unit.player.enterTarget(Unit.hitUnitA);
                Unit.player.changeState(180);
                unit.setAnim(84);
                break;
            case 94:
                Unit.player.changeState(71);
                unit.setAnim(85);
                unit.vars[3] = 0;
                break;
            case 95:
                unit.vars[2] = 0;
                unit.setAnim(87);
                break;
            case 97:
                break;
            case 101:
            case 102:
                unit.setAnim(71);
                Unit.player.setAnim(0);
                Unit.waitCounter = 2;
                // vars[0] already equals state here, so state 102 waits 80 ticks and state 101
                // waits 2.
                if (unit.vars[0] == 102) {
                    Unit.waitCounter = 80;
                }

                Unit.player.changeState(180);
                break;
        }
    }

    /**
     * Sets the player state. Negative values and the current state are ignored. prevIndex keeps
     * the old state, and hold is reset to -1 on every change.
     */
    public static void enterState(Unit unit, int state) {
        if (state < 0) {
            return;
        }

        if (state == Unit.focusIndex) {
            return;
        }

        Unit.prevIndex = Unit.focusIndex;
        Unit.hold = -1;
        Unit.focusIndex = state;
        switch (state) {
            case 0:
                Unit.idleStartFrame = (int) GameApp.frameCount;
                // Same non-negative modulo: a new idle delay of 50 to 100 frames on entering state
                // 0.
                Unit.idleTimer = 50 + (GameApp.random.nextInt() & 2147483647) % 51;
                unit.resetMotion();
                unit.setAnim(0);
                unit.flags &= ~0x400;
                break;
            case 1:
                Unit.walkFrames = 0;
                Unit.hold = 2;
                // If there is no headroom, the state is set but the walk animation is skipped.
                if (unit.checkHeadroom(Unit.player.team == 0 ? 4 : 5)) {
                    return;
                }

                unit.setAnim(4);
                break;
            case 2:
                if (unit.checkHeadroom(Unit.player.team == 0 ? 4 : 5)) {
                    return;
                }

                unit.setAnim(5);
                break;
            case 3:
                Unit.fallStartY = unit.y;
                unit.setAnim(13);
                if (unit.checkHeadroom(Unit.player.team == 0 ? 4 : 5)) {
                    if (!unit.tryGrabLedge()) {
                        unit.changeState(0);
                    }
                    return;
                }
                break;
            default:
                break;
            case 5:
                unit.setAnim(14);
                break;
            case 6:
            {
                Unit.fallStartY = unit.y;
                int wallBack = unit.probeWall(0);
                // A wall 0 to 2 tiles behind snaps the unit one tile back. Otherwise a near wall
                // in front only snaps.
                if (wallBack > -1 && wallBack < 3) {
                    unit.snapX();
                    unit.x = unit.getBackX(8);
                } else {
                    int wallFront = unit.probeWall(8);
                    if (wallFront > -1 && wallFront < 3) {
                        unit.snapX();
                    }
                }
                break;
            }
            case 7:
                if (unit.checkHeadroom(3)) {
                    return;
                }

                unit.setAnim(9);
                break;
            case 8:
                unit.setAnim(3);
                break;
            case 9:
                unit.setAnim(39);
                break;
            case 10:
                unit.setAnim(15);
                break;
            case 15:
                unit.setAnim(6);
                break;
            case 16:
                if (unit.checkHeadroom(3)) {
                    unit.changeState(15);
                    return;
                }

                Unit.hold = 2;
                unit.setAnim(8);
                break;
            case 17:
                unit.setAnim(0);
                if (GameApp.getTile(unit.x,
                        unit.y - ((Unit.player.team == 0 ? 4 : 5) * 8 - 1 << 10)) == 1) {
                    unit.changeState(15);
                }
                break;
            case 20:
                unit.flags |= 0x400;
                break;
            case 21:
            {
                short frameBox = GameApp.attackTable[unit.team].entries[unit.anim][unit.frame];
                unit.setAnim(102);

                // Keep the same hit box by advancing to the matching frame.
                while (GameApp.attackTable[unit.team].entries[unit.anim][unit.frame] != frameBox) {
                    unit.frame++;
                }
                break;
            }
            case 22:
            {
                short frameBox = GameApp.attackTable[unit.team].entries[unit.anim][unit.frame];
                unit.setAnim(103);

                while (GameApp.attackTable[unit.team].entries[unit.anim][unit.frame] != frameBox) {
                    unit.frame++;
                }
                break;
            }
            case 23:
                unit.setAnim(101);
                break;
            case 24:
                unit.snapX();
                unit.setAnim(102);
                unit.flags |= 0x400;
                break;
            case 25:
                unit.setAnim(0);
                break;
            case 26:
                unit.setAnim(72);
                break;
            case 31:
                unit.setAnim(11);
                break;
            case 32:
                unit.setAnim(12);
                break;
            case 40:
                unit.setAnim(35);
                break;
            case 41:
            {
                int aheadX = unit.getLeadX(8);
                // A solid tile ahead at foot and at one tile up cancels the animation, but
                // focusIndex is already 41.
                if (GameApp.getTile(aheadX, unit.y) == 1 && GameApp.getTile(aheadX, unit.y - 8192) == 1) {
                    return;
                }

                unit.flags |= 0x400;
                unit.setAnim(99);
                unit.flags &= ~0x400;
                break;
            }
            case 42:
                unit.setAnim(97);
                break;
            case 44:
                unit.setAnim(77);
                break;
            case 48:
                unit.flags &= ~0x400;
                unit.setAnim(29);
                break;
            case 50:
                unit.setAnim(100);
                break;
            case 54:
            case 55:
            case 59:
            case 75:
            case 77:
            case 79:
                // A pinned unit in state 8 is pushed one tile out in the facing direction, turned
                // to face away and stunned.
                if (Unit.pinnedUnit != null && Unit.pinnedUnit.vars[0] == 8) {
                    if ((unit.flags & 1) == 0) {
                        Unit.pinnedUnit.x += 8192;
                        Unit.pinnedUnit.flags |= 1;
                    } else {
                        Unit.pinnedUnit.x -= 8192;
                        Unit.pinnedUnit.flags &= ~1;
                    }

                    Unit.pinnedUnit.setStateId(14);
                    Unit.pinnedUnit = null;
                }

                unit.flags &= ~0x400;
                // States 59, 75, 77 and 79 are stored as 54. Only their animation shows which one
                // was requested.
                if (Unit.focusIndex == 59) {
                    Unit.focusIndex = 54;
                    unit.setAnim(38);
                } else if (Unit.focusIndex == 75) {
                    Unit.focusIndex = 54;
                    unit.setAnim(54);
                } else if (Unit.focusIndex == 77) {
                    Unit.focusIndex = 54;
                    if (Unit.isCrouchState(Unit.prevIndex)) {
                        unit.setAnim(34);
                    } else if (Unit.prevIndex >= 40 && Unit.prevIndex <= 42) {
                        unit.setAnim(59);
                    } else if (Unit.prevIndex >= 151 && Unit.prevIndex <= 158) {
                        unit.setAnim(104);
                    } else if (Unit.prevIndex >= 30 && Unit.prevIndex <= 32) {
                        if ((unit.flags & 1) == 0) {
                            if (!unit.snapToLedge(true)) {
                                unit.x -= 12288;
                            }
                        } else if (!unit.snapToLedge(true)) {
                            unit.x += 12288;
                        }

                        Unit.player.startVault();
                    } else {
                        unit.setAnim(32);
                    }
                } else if (Unit.focusIndex == 55) {
                    unit.resetFlags();
                    unit.setAnim(22);
                } else if (Unit.focusIndex == 79) {
                    Unit.focusIndex = 54;
                    unit.setAnim(111);
                } else if (Unit.isCrouchState(Unit.prevIndex)) {
                    unit.setAnim(31);
                } else {
                    if (Unit.player.team == 0) {
                        unit.setAnim(29);
                    } else {
                        unit.setAnim(38);
                    }
                }
                break;
            case 56:
                Unit.fallStartY = unit.y;
                unit.setAnim(10);
                break;
            case 60:
                if (Unit.pinnedUnit != null && Unit.pinnedUnit.vars[0] == 8) {
                    if ((unit.flags & 1) == 0) {
                        Unit.pinnedUnit.x += 8192;
                        Unit.pinnedUnit.flags |= 1;
                    } else {
                        Unit.pinnedUnit.x -= 8192;
                        Unit.pinnedUnit.flags &= ~1;
                    }

                    Unit.pinnedUnit.setStateId(14);
                    Unit.pinnedUnit = null;
                }

                unit.flags &= ~0x400;
                if (Unit.isCrouchState(Unit.prevIndex)) {
                    unit.setAnim(31);
                } else {
                    unit.setAnim(30);
                }
                break;
            case 62:
                if (!unit.startFalling()) {
                    unit.setAnim(74);
                }
                break;
            case 63:
                GameApp.vibrate(1000);
                if (0 + (GameApp.random.nextInt() & 2147483647) % 2 == 0) {
                    unit.setAnim(36);
                } else {
                    unit.setAnim(37);
                }
                break;
            case 64:
                unit.setAnim(75);
                break;
            case 65:
            {
                Unit.comboStage = 1;
                int pick = 0 + (GameApp.random.nextInt() & 2147483647) % 4;
                unit.setAnim(Unit.tauntAnims[pick]);
                break;
            }
            case 66:
            {
                Unit.comboStage = 1;
                int pick = 0 + (GameApp.random.nextInt() & 2147483647) % 4;
                unit.setAnim(Unit.tauntAnims[pick]);
                break;
            }
            case 69:
                Unit.sequenceIndex = 0;
                Unit.altTeam = unit.team == 17;
                break;
            case 71:
                unit.setAnim(72);
                Unit.struggleCount = 4;
                break;
            case 72:
                unit.setAnim(73);
                break;
            case 76:
                unit.setAnim(56);
                break;
            case 100:
                unit.flags |= 0x400;
                Unit.chainCount = 0;
                if (Unit.heldUnit != null) {
                    Unit.heldUnit = null;
                }

                if (unit.anim != 73 && unit.anim != 52) {
                    unit.resetFlags();
                }

                Unit.exitTimer = -1;
                break;
            case 110:
                unit.setAnim(58);
                break;
            case 111:
                Unit.slashTimer = 10;
                unit.setAnim(59);
                break;
            case 112:
                unit.setAnim(60);
                break;
            case 113:
                Unit.turnX = unit.x;
                if ((unit.flags & 1) == 0) {
                    unit.flags |= 1;
                } else {
                    unit.flags &= ~1;
                }

                unit.setAnim(62);
                break;
            case 119:
                Unit.climbing = true;
                unit.flags |= 0x400;
                if (unit.anim != 42) {
                    unit.setAnim(42);
                }
                break;
            case 120:
                if (unit.anim != 42) {
                    unit.setAnim(42);
                }
                break;
            case 123:
                unit.flags &= ~0x400;
                unit.setAnim(41);
                break;
            case 151:
                unit.flags &= ~0x400;
                break;
            case 152:
                unit.flags |= 0x400;
                break;
            case 153:
            {
                int above = GameApp.getTile(unit.x,
                        unit.y - ((Unit.player.team == 0 ? 4 : 5) * 8 << 10));
                // A solid tile one player height up cancels into 152. An empty one undoes the
                // move.
                if (above == 1) {
                    unit.changeState(152);
                } else if (above == 0) {
                    unit.y = unit.prevY;
                    unit.x = unit.prevX;
                } else {
                    unit.flags &= ~0x400;
                    unit.setAnim(64);
                }
                break;
            }
            case 154:
                unit.flags &= ~0x400;
                unit.setAnim(65);
                break;
            case 155:
                unit.flags &= ~0x400;
                unit.flags |= 1;
                unit.setAnim(70);
                unit.resetMotion();
                break;
            case 156:
                unit.flags &= ~0x400;
                unit.flags &= ~1;
                unit.setAnim(70);
                unit.resetMotion();
                break;
            case 158:
                unit.snapX();
                break;
            case 159:
                unit.setAnim(88);
                // attachSide 2 puts the player 32 pixels right of the grabbed unit facing left.
                // attachSide 1 puts the player 8 pixels left facing right.
                if (Unit.attachSide == 2) {
                    if (Unit.grabbedUnit != null) {
                        unit.x = Unit.grabbedUnit.x + 32768;
                    }

                    unit.flags |= 1;
                }

                if (Unit.attachSide == 1) {
                    if (Unit.grabbedUnit != null) {
                        unit.x = Unit.grabbedUnit.x - 8192;
                    }

                    unit.flags &= ~1;
                }

                if (Unit.grabbedUnit != null) {
                    Unit.grabbedUnit.setPose(0);
                }
                break;
            case 160:
                if ((unit.flags & 1) == 0) {
                    // vars[7] of the grabbed unit must stay within [-vars[2], vars[3]]. A step
                    // that would leave that range falls back to state 159.
                    if (Unit.grabbedUnit.vars[7] - 1 < -1 * Unit.grabbedUnit.vars[2]) {
                        unit.changeState(159);
                        return;
                    }
                } else if (Unit.grabbedUnit.vars[7] + 1 > Unit.grabbedUnit.vars[3]) {
                    unit.changeState(159);
                    return;
                }

                if (unit.isBlockedAhead(3, 8) || unit.probeTile(24) == 2) {
                    unit.changeState(159);
                    return;
                }

                unit.setAnim(89);
                Unit.grabbedUnit.setPose(2);
                break;
            case 161:
                if ((unit.flags & 1) != 0) {
                    // This mirrors state 160 with the facing test reversed, so both directions
                    // share the same vars[7] limits.
                    if (Unit.grabbedUnit.vars[7] - 1 < -1 * Unit.grabbedUnit.vars[2]) {
                        unit.changeState(159);
                        return;
                    }
                } else if (Unit.grabbedUnit.vars[7] + 1 > Unit.grabbedUnit.vars[3]) {
                    unit.changeState(159);
                    return;
                }

                if (unit.isBlockedBehind(3, 24) || unit.probeTile(56) == 1) {
                    unit.changeState(159);
                    return;
                }

                unit.setAnim(90);
                Unit.grabbedUnit.setPose(3);
                break;
            case 162:
                unit.setAnim(88);
                Unit.grabbedUnit.release();
                Unit.grabbedUnit.setPose(0);
                Unit.grabbedUnit = null;
                Unit.attachSide = 0;
                break;
            case 163:
                unit.setAnim(88);
                break;
            case 164:
                unit.setAnim(57);
                unit.resetFlags();
                break;
            case 166:
                unit.setAnim(53);
                break;
            case 167:
                unit.setAnim(76);
                break;
            case 168:
                unit.setAnim(77);
                break;
            case 169:
                unit.setAnim(79);
                break;
            case 350:
                if (Unit.prevIndex != 350) {
                    unit.setAnim(43);
                }
                unit.resetFlags();
                break;
            case 351:
                unit.setAnim(45);
                if (Unit.heldUnit != null) {
                    Unit.heldUnit.setLevel(9);
                }
                break;
            case 352:
                unit.setAnim(47);
                break;
            case 353:
                unit.setAnim(49);
                if (Unit.heldUnit != null) {
                    Unit.heldUnit.setPhase(2);
                }
                break;
            case 354:
                if (Unit.player.team == 0) {
                    unit.setAnim(82);
                } else {
                    unit.setAnim(110);
                }
        }
    }

    /**
     * Rope input. Off a rope tile the unit falls. On a rope, up and down climb, and sideways moves
     * one tile, or stops if a solid cell lies above in the side column.
     */
    public static void handleRopeInput(Unit unit) {
        if (GameApp.getTile(unit.x, unit.y) != 2) {
            unit.changeState(6);
            unit.setAnim(19);
        } else {
            unit.snapToLedge(false);
            if ((Unit.leftMaskValue & GameApp.tileMask(131076L, 131136L)) != 0L) {
                unit.changeState(153);
            } else if ((Unit.leftMaskValue & GameApp.tileMask(262400L, 262160L)) != 0L) {
                unit.changeState(154);
            } else if ((Unit.leftMaskValue & GameApp.tileMask(32784L, 32772L)) != 0L) {
                int cell = GameApp.getCell(unit.x - 8192, unit.y);

                for (int row = 1; row < (Unit.player.team == 0 ? 4 : 5); row++) {
                    if (GameApp.getCellType(cell - row * GameApp.cellStride) == 1) {
                        unit.changeState(152);
                        return;
                    }
                }

                if (GameApp.getCellType(cell) == 2) {
                    // A rope cell to the side continues the rope traverse instead of dropping off.
                    unit.changeState(155);
                    return;
                }

                unit.flags |= 1;
                unit.x -= 8192;
                if (GameApp.getTile(unit.x, unit.y) == 1) {
                    unit.resetFlags();
                    unit.changeState(0);
                    return;
                }

                Unit.moveCooldown = 4;
                unit.changeState(6);
                unit.setAnim(18);
            } else if ((Unit.leftMaskValue & GameApp.tileMask(65600L, 65792L)) != 0L) {
                int cell = GameApp.getCell(unit.x + 8192, unit.y);

                for (int row = 1; row < (Unit.player.team == 0 ? 4 : 5); row++) {
                    if (GameApp.getCellType(cell - row * GameApp.cellStride) == 1) {
                        unit.changeState(152);
                        return;
                    }
                }

                if (GameApp.getCellType(cell) == 2) {
                    unit.changeState(156);
                    return;
                }

                unit.flags &= ~1;
                unit.x += 8192;
                if (GameApp.getTile(unit.x, unit.y) == 1) {
                    unit.resetFlags();
                    unit.changeState(0);
                    return;
                }

                unit.changeState(6);
                unit.setAnim(18);
            } else {
                unit.changeState(152);
            }
        }
    }

    /**
     * Enemy attack. The first hit point inside the player damages the player. Otherwise the first
     * hittable unit at that point is hit, and each call lands at most one hit.
     */
    public static void applyAttackHits(Unit unit) {
        UnitShape shape = GameApp.attackTable[unit.team];
        short box = shape.entries[unit.anim][unit.frame];
        if (shape.hitX[box] == null) {
            return;
        }

        for (int point = 0; point < shape.hitX[box].length; point++) {
            int hitX = (unit.flags & 1) == 0
                    ? unit.x + (shape.hitX[box][point] << 10)
                    : unit.x - (shape.hitX[box][point] << 10);
            int hitY = (unit.flags & 2) == 0
                    ? unit.y + (shape.hitY[box][point] << 10)
                    : unit.y - (shape.hitY[box][point] << 10);
            // Players in state 54 are not hit here.
            if (Unit.player.containsPoint(hitX, hitY) && Unit.focusIndex != 54) {
                Unit.player.takeDamage(10);
                // Units hit in the first half of the animation frames have facing bit 1 cleared.
                // Units hit in the second half have it set. With 8 frames, frames 0 to 3 clear the
                // bit.
                if (unit.frame < shape.entries[unit.anim].length >> 1) {
                    Unit.player.flags &= ~1;
                } else {
                    Unit.player.flags |= 1;
                }

                if (Unit.speedLimit > 0) {
                    Unit.player.changeState(75);
                }
                return;
            }

            if (!unit.alive) {
                return;
            }

            for (int index = 0; index < GameApp.unitTotal; index++) {
                Unit other = GameApp.activeUnits[index];
                if (other != null
                        && other.alive
                        && other.isHittable(false)
                        && other.containsPoint(hitX, hitY)) {
                    if (other.mode == 250) {
                        other.takeDamage(10);
                        return;
                    }
                    other.enterTarget(unit);
                    other.takeDamage(10);
                    if (unit.frame < shape.entries[unit.anim].length >> 1) {
                        other.flags &= ~1;
                    } else {
                        other.flags |= 1;
                    }

                    other.setAnim(38);
                    other.setStateId(7);
                    return;
                }
            }
        }
    }

    /**
     * Picks the horizontally nearest visible unit in front and behind. The one in front is
     * preferred. Mode 50 units with vars[2] at zero or below are dropped.
     */
    public static boolean reactToNearby(Unit unit) {
        Unit facing = null;
        Unit other = null;

        for (int index = 0; index < GameApp.unitTotal; index++) {
            Unit candidate = GameApp.activeUnits[index];
            if (candidate != null && !candidate.removed && candidate.alive) {
                int dx = Math.abs(unit.x - candidate.x);
                int dy = Math.abs(unit.y - candidate.y);
                // Mode 50 candidates count only within 8 pixels vertically and when hittable.
                if ((candidate.mode != 50 || dy <= 8192 && candidate.isHittable(true))
                        && unit.hasLineOfSight(unit.x, unit.y, candidate.x, candidate.y, (Unit.player.team == 0 ? 4 : 5) * 8, false)) {
                    if (unit.isFacing(candidate)) {
                        if (facing != null) {
                            if (Math.abs(unit.x - facing.x) > dx) {
                                facing = candidate;
                            }
                        } else {
                            facing = candidate;
                        }
                    } else if (other != null) {
                        if (Math.abs(unit.x - other.x) > dx) {
                            other = candidate;
                        }
                    } else {
                        other = candidate;
                    }
                }
            }
        }

        if (facing != null && facing.mode == 50 && facing.vars[2] <= 0) {
            facing = null;
        }

        if (other != null && other.mode == 50 && other.vars[2] <= 0) {
            other = null;
        }

        Unit nearest = facing;
        if (facing == null) {
            nearest = other;
        }
        if (Unit.player.team == 0) {
            if (Unit.grabEnabled == 1) {
                if ((Unit.rightMaskValue & GameApp.tileMask(1L, 1L)) != 0L) {
                    if (Unit.isCrouchState(Unit.focusIndex)) {
                        return false;
                    }

                    if (nearest != null && nearest.mode == 50 && nearest.distance() < Unit.grabRange
                            && Unit.player.isFacing(nearest)) {
                        int maxHp = Unit.animSpeed[nearest.vars[1]];
                        if (nearest.vars[1] == 5) {
                            maxHp = Unit.specialHp;
                        }

                        // The grab succeeds when the target is already in state 63 or 64, or is
                        // below 70 percent of its maximum. With a maximum of 100, vars[2] must be
                        // 69 or less.
                        if (nearest.vars[0] == 63 || nearest.vars[0] == 64 || nearest.vars[2] < 70 * maxHp / 100) {
                            Unit.hitUnit.flags |= 0x100;
                            unit.changeState(168);
                            nearest.priority = 3;
                            GameApp.removeUnit(nearest);
                            GameApp.addUnit(nearest);
                            nearest.vars[2] = 0;
                            nearest.setStateId(91);
                            return true;
                        }
                    }
                }

                if ((Unit.rightMaskValue & GameApp.tileMask(16416L, 16416L)) != 0L) {
                    if (facing != null
                            && facing.mode == 50
                            && facing.team != 17
                            && facing.distance() < Unit.grabRange
                            && !facing.isFacing(Unit.player)
                            && !Unit.isCrouchState(Unit.focusIndex)
                            && facing.vars[1] != 5) {
                        unit.changeState(354);
                        facing.priority = 3;
                        GameApp.removeUnit(facing);
                        GameApp.addUnit(facing);
                        facing.vars[2] = 0;
                        facing.setStateId(91);
                        facing.setAnim(118);
                        Unit.hitUnit.flags |= 0x100;
                        return true;
                    }

                    if (facing != null
                            && other != null
                            && !Unit.isCrouchState(Unit.focusIndex)
                            && facing.mode == 50
                            && other.mode == 50
                            && facing.distance() < Unit.pairRange
                            && other.distance() < Unit.pairRange
                            && other.isFacing(Unit.player)
                            && facing.isFacing(Unit.player)) {
                        unit.changeState(169);
                        return true;
                    }

                    int chance = 30;
                    if (nearest != null && nearest.mode == 50 && nearest.vars[1] == 5) {
                        chance = Unit.specialChance;
                    }

                    // The throw chance is a percentage, 30 by default, out of a uniform 0 to 99
                    // roll.
                    if (nearest != null
                            && nearest.mode == 50
                            && nearest.distance() < Unit.throwRange
                            && nearest.isFacing(Unit.player)
                            && unit.isFacing(nearest)
                            && 0 + (GameApp.random.nextInt() & 2147483647) % 100 < chance
                            && !Unit.isCrouchState(Unit.focusIndex)
                            && !Unit.isCrouchState(Unit.prevIndex)) {
                        Unit.hitUnit.flags &= ~0x100;
                        Unit.hitUnit.x = unit.x;
                        Unit.hitUnit.y = unit.y - ((Unit.player.team == 0 ? 4 : 5) * 8 + 16 << 10);
                        // frameHeight is in pixels. Shifting left by 10 and then right by 1 gives
                        // half the height in position units.
                        int halfHeight = GameApp.attackTable[36].frameHeight(0, 0) << 10 >> 1;
                        // This keeps the lifted unit from rising above the top. If its upper half
                        // would reach above 2048 units (2 pixels), its centre is set to
                        // halfHeight, which puts its top edge at 0.
                        if (Unit.hitUnit.y - halfHeight < 2048) {
                            Unit.hitUnit.y = halfHeight;
                        }

                        nearest.setStateId(63);
                        // If a solid tile is 16 pixels ahead at 16 pixels up and a backstep works,
                        // the action is cancelled and false is returned.
                        if (GameApp.getTile(unit.getLeadX(16), unit.y - 16384) == 1 && unit.tryBackstep(16)) {
                            return false;
                        }

                        if (Unit.focusIndex == 54) {
                            unit.changeState(167);
                        }
                    } else {
                        if (GameApp.getTile(unit.getLeadX(16), unit.y - 16384) == 1 && unit.tryBackstep(16)) {
                            return false;
                        }

                        if (unit.moveDown(true)) {
                            return true;
                        }

                        if (!Unit.isCrouchState(Unit.prevIndex) && !Unit.isCrouchState(Unit.focusIndex)) {
                            unit.changeState(64);
                            if (facing != null) {
                                long dist = facing.distance();
                                if (0 + (GameApp.random.nextInt() & 2147483647) % 100 < 75
                                        && facing.mode == 50
                                        && dist < Unit.swingRange) {
                                    if (0 + (GameApp.random.nextInt() & 2147483647) % 100 < 50) {
                                        unit.setAnim(36);
                                    } else {
                                        unit.setAnim(37);
                                    }
                                }

                                // dist <= closeRange and dist < closeRange together act as dist <
                                // closeRange. A target in state 63 always switches to animation
                                // 100.
                                if (facing.mode != 250 && dist <= Unit.closeRange && dist < Unit.closeRange
                                        && 0 + (GameApp.random.nextInt() & 2147483647) % 100 < 50
                                        || facing.vars[0] == 63) {
                                    unit.setAnim(100);
                                }
                            }
                        } else {
                            unit.changeState(166);
                        }
                    }
                    return true;
                }
            }
        } else if ((Unit.rightMaskValue & GameApp.tileMask(16416L, 16416L)) != 0L) {
            if (facing != null
                    && facing.mode == 50
                    && facing.team != 17
                    && facing.distance() < Unit.grabRange
                    && !facing.isFacing(Unit.player)
                    && nearest.vars[1] != 5) {
                unit.changeState(354);
                facing.priority = 3;
                facing.vars[2] = 0;
                GameApp.removeUnit(facing);
                GameApp.addUnit(facing);
                facing.setStateAnim(24, 118, 0);
                Unit.hitUnit.flags |= 0x100;
                return true;
            }

            if (nearest != null
                    && nearest.mode == 50
                    && nearest.distance() < 40960
                    && nearest.vars[1] == 5
                    && 0 + (GameApp.random.nextInt() & 2147483647) % 100 < Unit.specialChance) {
                nearest.setStateId(63);
            } else {
                if (nearest != null && nearest.mode == 50 && (nearest.vars[0] == 63 || nearest.vars[0] == 64)) {
                    return false;
                }

                if (GameApp.getTile(unit.getLeadX(16), unit.y - 16384) == 1 && unit.tryBackstep(16)) {
                    return false;
                }

                unit.changeState(!Unit.isCrouchState(Unit.focusIndex) && !Unit.isCrouchState(Unit.prevIndex) ? 65 : 166);
            }

            return true;
        }

        return false;
    }

    /**
     * Checks this unit's hit points against the player's hit area and applies damage and knockback
     * by attacker mode and player state. Returns true on the first hit point that counts.
     */
    public static boolean handleNearbyHit(Unit unit) {
        boolean vulnerable;
        // A player who is not vulnerable can still be hit by the held unit while in state 350.
        if (!(vulnerable = Unit.player.isVulnerable()) && Unit.focusIndex == 350 && unit == Unit.heldUnit) {
            vulnerable = true;
        }

        UnitShape shape = GameApp.attackTable[unit.team];
        short box = shape.entries[unit.anim][unit.frame];
        if (shape.hitX[box] == null) {
            return false;
        }

        for (int point = 0; point < shape.hitX[box].length; point++) {
            int hitX = (unit.flags & 1) == 0
                    ? unit.x + (shape.hitX[box][point] << 10)
                    : unit.x - (shape.hitX[box][point] << 10);
            int hitY = (unit.flags & 2) == 0
                    ? unit.y + (shape.hitY[box][point] << 10)
                    : unit.y - (shape.hitY[box][point] << 10);
            if (!vulnerable || !GameApp.hitTest.containsPoint(hitX, hitY) || Unit.focusIndex == 62) {
                continue;
            }

            if (Unit.focusIndex == 159
                    || Unit.focusIndex == 160
                    || Unit.focusIndex == 161
                    || Unit.focusIndex == 162
                    || Unit.focusIndex == 163) {
                Unit.player.takeDamage(10);
                return true;
            }

            if (unit.mode == 20 && unit.team == 20) {
                Unit.player.takeDamage(20);
                Unit.player.enterTarget(unit);
                if (Unit.speedLimit > 0) {
                    Unit.tryKnockback(77);
                }
                return true;
            }

            if (unit.mode == 250) {
                unit.vars[13] = 0;
                Unit.player.takeDamage(5);
                if (Unit.speedLimit > 0
                        && !Unit.inGuardState()
                        && !Unit.inEvadeState()
                        && !Unit.inLockedState()
                        && (Unit.focusIndex < 352 || Unit.focusIndex > 353)
                        && Unit.focusIndex != 99
                        && (Unit.focusIndex < 71 || Unit.focusIndex > 72)
                        && (Unit.focusIndex < 25 || Unit.focusIndex > 26)
                        && (Unit.focusIndex < 30 || Unit.focusIndex > 32)
                        && !Unit.tryKnockback(54)
                        && Unit.player.team != 0) {
                    Unit.player.setAnim(30);
                }
                return true;
            }

            if (unit.mode == 252) {
                Unit.player.takeDamage(10);
                if (Unit.speedLimit <= 0 && Unit.heldUnit != null) {
                    Unit.heldUnit.setLevel(11);
                    Unit.heldUnit.setAnim(10);
                }

                // A mode 252 hit stops after damage when speedLimit has run out or during states
                // 352 and 353. Listed states also block the knockback.
                if (Unit.speedLimit <= 0 || Unit.focusIndex >= 352 && Unit.focusIndex <= 353) {
                    return true;
                }

                if (unit.isShielding()
                        || Unit.focusIndex == 25
                        || Unit.focusIndex == 26
                        || Unit.focusIndex >= 30 && Unit.focusIndex <= 32
                        || Unit.focusIndex >= 20 && Unit.focusIndex <= 24
                        || Unit.focusIndex == 99) {
                    return true;
                }

                Unit.tryKnockback(54);
            }

            if (unit.mode == 201) {
                Unit.player.takeDamage(1000);
                if (Unit.speedLimit > 0) {
                    Unit.tryKnockback(54);
                }
                return true;
            }

            if (Unit.focusIndex >= 352 && Unit.focusIndex <= 353) {
                return true;
            }

            // Damage per attack animation comes from damageTable[vars[1]]. Column 0 is for anim
            // 100, column 1 for anims 36 and 37, and column 2 for anim 75.
            if (unit.vars[0] == 41) {
                Unit.player.takeDamage(10);
            } else if (unit.anim == 100) {
                Unit.player.takeDamage(Unit.damageTable[unit.vars[1]][0]);
            } else if (unit.anim == 36 || unit.anim == 37) {
                Unit.player.takeDamage(Unit.damageTable[unit.vars[1]][1]);
            } else if (unit.anim == 75) {
                Unit.player.takeDamage(Unit.damageTable[unit.vars[1]][2]);
            }

            if (Unit.speedLimit <= 0) {
                return true;
            }

            if (Unit.focusIndex == 3
                    || Unit.focusIndex == 5
                    || Unit.focusIndex == 10
                    || Unit.focusIndex == 56) {
                return true;
            }

            if (Unit.focusIndex == 99) {
                return true;
            }

            if (Unit.inLockedState()) {
                return true;
            }

            if (Unit.focusIndex >= 20 && Unit.focusIndex <= 24) {
                return true;
            }

            if (Unit.focusIndex >= 30 && Unit.focusIndex <= 32) {
                return true;
            }

            // A hit while hanging drops the player one body height and into the fall state.
            if (Unit.focusIndex >= 40 && Unit.focusIndex <= 42) {
                Unit.player.y += (Unit.player.team == 0 ? 4 : 5) * 8 << 10;
                Unit.player.changeState(6);
                Unit.player.setAnim(19);
                return true;
            }

            if (Unit.focusIndex >= 25 && Unit.focusIndex <= 26) {
                return true;
            }

            if (Unit.focusIndex < 71 || Unit.focusIndex > 72) {
                if (unit.vars[0] == 41) {
                    Unit.tryKnockback(59);
                } else {
                    Unit.tryKnockback(54);
                }
            }
            return true;
        }

        return false;
    }
}
