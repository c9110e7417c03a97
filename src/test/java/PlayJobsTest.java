/*
 * Plays the game with JobDriver after one launch with Wolfman.jad. Helpers start a new game, wait
 * for state 101, hold keys across frames, and start stage 2 with a rewritten cutscene and skip it.
 * Each test picks up the game as the previous one left it, so b_ starts inside a_'s level and e_
 * starts on d_'s time-up screen. Positions are fixed point with 10 fraction bits, so 408 << 10 is
 * pixel 408.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 10: a level played, paused, lost and retried, completed, and the ending, then stage 3's
 * grab, climb and hang, keyed as a player would through GameApp's state machine (states 100, 101
 * and 20); then stage 2's cutscene skipped during a form swap, and the unit lists (issue 15). The
 * tests follow one another.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {
    /**
     * These are key codes as the device sends them: -3 is left and -4 is right.
     */
    static final int FIVE = '5', LEFT = -3, RIGHT = -4;

    @BeforeClass
    public static void start() throws Exception {
        JobDriver.start("Wolfman", "Wolfman.jad");
    }

    static int mode() throws Exception {
        return (Integer) JobDriver.get("currentMode");
    }

    /** New game from the main menu, then frames until the level plays. */
    static void newGame() throws Exception {
        JobDriver.call("changeMode", 3, 2, true);
        JobDriver.press(FIVE);
        untilPlaying();
    }

    static void untilPlaying() throws Exception {
        // Runs up to 300 frames for the load to reach state 101, play.
        for (int i = 0; i < 300 && GameApp.currentState != 101; i++) {
            JobDriver.frame();
        }
        assertEquals(101, GameApp.currentState);
    }

    /** Holds a key down for some frames, or until the menu mode is untilMode. */
    static void hold(int keyCode, int frames, int untilMode) throws Exception {
        // The key stays down across all frames and is released once afterwards. Callers pass 0 as
        // untilMode to run every frame, and hold stops early only if the mode becomes that value.
        GameApp.instance.keyPressed(keyCode);
        for (int i = 0; i < frames; i++) {
            JobDriver.frame();
            if (mode() == untilMode) {
                break;
            }
        }
        GameApp.instance.keyReleased(keyCode);
    }

    @Test
    public void a_playWalksPicksUpJumpsCrouchesAndTheEnemyHurts() throws Exception {
        newGame();
        // A new game starts with 200 health.
        assertEquals(200, Unit.health);
        int x = GameApp.player.posX, cameraX = GameApp.cameraX;
        hold(RIGHT, 12, 0);
        // Twelve frames of RIGHT must move the player more than 40 pixels.
        assertTrue("walks right", GameApp.player.posX > x + (40 << 10));
        assertTrue("the camera follows", GameApp.cameraX > cameraX);
        assertEquals("the item is collected", 1, Unit.collectedCount);
        JobDriver.frames(3);
        // -1 is UP, pressed for a jump (action 3). Later DOWN (-2), held for one frame, gives a
        // crouch (action 15).
        JobDriver.press(-1);
        assertEquals("jumps", 3, Unit.currentAction);
        JobDriver.frames(10);
        hold(-2, 1, 0);
        assertEquals("crouches", 15, Unit.currentAction);
        // Waits up to 200 frames for an enemy to reach the player and cost health.
        for (int i = 0; i < 200 && Unit.health == 200; i++) {
            JobDriver.frame();
        }
        assertTrue("the enemy comes and hurts", Unit.health < 200);
    }

    @Test
    public void b_pauseMenuResumesAndQuitsAndSystemPauseResumesOnFive() throws Exception {
        // -7 is the right soft key: it opens pause (mode 12), and 5 resumes.
        JobDriver.press(-7);
        assertEquals(12, mode());
        JobDriver.press(FIVE);
        assertEquals(101, GameApp.currentState);
        // hideNotify sets bit 2 of flags, the system pause, and pressing 5 clears it before any
        // frame runs.
        GameApp.instance.hideNotify();
        assertEquals(2, GameApp.flags & 2);
        GameApp.instance.keyPressed(FIVE);
        assertEquals(0, GameApp.flags & 2);
        JobDriver.frame();
        hold(-7, 1, 12);
        // From pause, DOWN and 5 reach mode 18, and DOWN and 5 there restart the level, which
        // bestScore counts as one attempt.
        JobDriver.press(JobDriver.DOWN, FIVE);
        assertEquals(18, mode());
        JobDriver.press(JobDriver.DOWN, FIVE);
        untilPlaying();
        assertEquals("attempts", 1, GameApp.bestScore);
        hold(-7, 1, 12);
        // Four DOWNs and 5 open the quit confirm (mode 17), and UP and 5 return to the main menu.
        JobDriver.press(JobDriver.DOWN, JobDriver.DOWN, JobDriver.DOWN, JobDriver.DOWN, FIVE);
        assertEquals(17, mode());
        JobDriver.press(JobDriver.UP, FIVE);
        assertEquals(3, mode());
    }

    @Test
    public void c_fallingToDeathOpensGameOverAndRetryReloadsTheLevel() throws Exception {
        newGame();
        // Holds LEFT until the fall ends in game over (mode 15), for at most 300 frames.
        hold(LEFT, 300, 15);
        assertEquals(15, mode());
        JobDriver.press(FIVE);
        untilPlaying();
        assertEquals("attempts", 1, GameApp.bestScore);
        assertEquals(200, Unit.health);
        // A retry restores 200 health and puts the player back at x 120.
        assertEquals(120 << 10, GameApp.player.posX);
    }

    @Test
    public void d_reachingTheExitShowsStatsSavesAndLoadsTheTimedStageTwo() throws Exception {
        // Teleports the player to x 408, the exit, on the level c_ restarted. Within 50 frames the
        // stats screen (mode 14) shows, and menuStage 1 records the unlock.
        GameApp.player.posX = 408 << 10;
        for (int i = 0; i < 50 && mode() != 14; i++) {
            JobDriver.frame();
        }
        assertEquals(14, mode());
        assertEquals(1, JobDriver.get("menuStage"));
        JobDriver.press(FIVE);
        untilPlaying();
        assertEquals(1, GameApp.stageIndex);
        // Stage 2 opens a dialog (state 20) within 20 frames, and 5 closes it after five more
        // frames.
        for (int i = 0; i < 20 && GameApp.currentState != 20; i++) {
            JobDriver.frame();
        }
        assertEquals("the dialog opens", 20, GameApp.currentState);
        JobDriver.frames(5);
        JobDriver.press(FIVE);
        untilPlaying();
        int timeLeft = GameApp.countdownTicks, x = GameApp.player.posX;
        hold(RIGHT, 20, 0);
        assertTrue("walks on a timed stage", GameApp.player.posX > x);
        assertTrue("the time counts down", GameApp.countdownTicks < timeLeft);
        // With one tick left, the time runs out into game over (mode 15) within 30 frames.
        GameApp.countdownTicks = 1;
        JobDriver.frames(30);
        assertEquals("time up", 15, mode());
    }

    @Test
    public void e_theLastStageLeadsToTheEnding() throws Exception {
        // On that game-over screen, stageIndex 6 makes the retry load the last stage. Its stats
        // screen leads on to the ending (mode 16) and then to the main menu.
        JobDriver.set("stageIndex", 6);
        JobDriver.press(FIVE);
        untilPlaying();
        GameApp.player.posX = 408 << 10;
        for (int i = 0; i < 50 && mode() != 14; i++) {
            JobDriver.frame();
        }
        JobDriver.press(FIVE);
        assertEquals(16, mode());
        JobDriver.press(FIVE);
        assertEquals(3, mode());
    }

    @Test
    public void f_stageThreeGrabsAndPullsTheBlockClimbsTheStepHangsFromTheRopeAndClimbsTheLadder() throws Exception {
        // menuSubstate chooses what action 4 starts: 2 here for stage 3, and 1 in
        // stageTwoWithASwapAt for stage 2.
        JobDriver.set("menuSubstate", 2);
        JobDriver.call("runMenuAction", 4);
        untilPlaying();
        // followerSprites[0] is the block the player grabs.
        Unit block = GameApp.followerSprites[0];
        hold(LEFT, 6, 0);
        // Six frames of LEFT reach the block. Then 5 grabs it (action 159), and three frames of
        // RIGHT drag it to x 96.
        JobDriver.press(FIVE);
        assertEquals("grabs", 159, Unit.currentAction);
        hold(RIGHT, 3, 0);
        assertEquals("pulls the block", 96 << 10, block.posX);
        // 5 lets go, and walking right and then UP climbs onto the step at y 191.
        JobDriver.press(FIVE);
        hold(RIGHT, 8, 0);
        hold(JobDriver.UP, 3, 0);
        assertEquals("climbs onto the step", 191 << 10, GameApp.player.posY);
        GameApp.instance.keyPressed(RIGHT);
        // Walks right until x 290, for at most 40 frames, and then three frames settle before UP
        // hangs from the rope.
        for (int i = 0; i < 40 && GameApp.player.posX < 290 << 10; i++) {
            JobDriver.frame();
        }
        GameApp.instance.keyReleased(RIGHT);
        JobDriver.frames(3);
        hold(JobDriver.UP, 3, 0);
        assertEquals("hangs from the rope", 40, Unit.currentAction);
        hold(JobDriver.DOWN, 1, 0);
        JobDriver.frames(10);
        // After the drop from the rope, the player is placed at the ladder's x 352. Then 20 frames
        // of UP climb to y 127, and 30 of DOWN go back to 207.
        GameApp.player.posX = 352 << 10;
        hold(JobDriver.UP, 20, 0);
        assertEquals("climbs the ladder onto the platform", 127 << 10, GameApp.player.posY);
        hold(JobDriver.DOWN, 30, 0);
        assertEquals("climbs down the ladder", 207 << 10, GameApp.player.posY);
    }

    /** Stage 2 with its cutscene's events replaced by one form swap at the given frame, in form 17. */
    static void stageTwoWithASwapAt(int frame) throws Exception {
        JobDriver.set("menuSubstate", 1);
        JobDriver.call("runMenuAction", 4);
        // Waits, for at most 100 frames, until play runs and a cutscene is active (activeCutscene
        // >= 0), because that index is used just below.
        for (int i = 0; i < 100 && (GameApp.currentState != 101 || Unit.activeCutscene < 0); i++) {
            JobDriver.frame();
        }
        // Replaces that cutscene's event list with the single swap event. The player is put in
        // form 17 so that the switch to form 0 shows in actorType.
        Unit.cutsceneEvents[Unit.activeCutscene] = new int[][] {{20, frame, -1, 0, 0}};
        GameApp.player.actorType = 17;
    }

    /** The right soft key held: run() gathers it into the frame's input before the update. */
    static void skipCutscene() throws Exception {
        // updateInput gathers the held key into the frame's input as run() does, frame() applies
        // it, and releaseAllKeys clears the input again.
        GameApp.instance.keyPressed(-7);
        JobDriver.call("updateInput");
        JobDriver.frame();
        JobDriver.call("releaseAllKeys");
        GameApp.instance.keyReleased(-7);
        assertTrue(Unit.cutsceneSkipped);
    }

    @Test
    public void g_skippingACutsceneEndsItsFormSwapInTheOtherForm() throws Exception {
        // Quits the stage-3 level through pause: four DOWNs and 5, then UP and 5 on the confirm.
        hold(-7, 1, 12);
        JobDriver.press(JobDriver.DOWN, JobDriver.DOWN, JobDriver.DOWN, JobDriver.DOWN, FIVE, JobDriver.UP, FIVE);
        assertEquals(3, mode());
        // With the swap at frame 0, two frames later it is running (action 69) when the skip
        // comes.
        stageTwoWithASwapAt(0);
        JobDriver.frames(2);
        assertEquals("the swap is under way", 69, Unit.currentAction);
        skipCutscene();
        assertEquals("a swap under way", 0, GameApp.player.actorType);
        // With the swap at frame 5, the skip comes before the swap starts, and the player still
        // ends in form 0.
        stageTwoWithASwapAt(5);
        skipCutscene();
        assertEquals("a swap still to come", 0, GameApp.player.actorType);
    }

    @Test
    public void h_aTrapLeavesItsListAndAShotLinksOnlyItsShooter() throws Exception {
        int coins = GameApp.coinSpriteCount;
        // Adding and then removing this trap must leave coinSpriteCount as it was.
        Unit trap = new Unit(253, 100 << 10, 200 << 10, 36, 4);
        GameApp.addEntity(trap);
        GameApp.removeEntity(trap);
        assertEquals(coins, GameApp.coinSpriteCount);

        // spawnChild is expected to give the child variant 1 while the player keeps variant 0.
        Unit flyer = GameApp.player.spawnChild(6, 100 << 10, 200 << 10, 80, 160);
        assertEquals(1, flyer.variant);
        assertEquals("the spawner keeps its variant", 0, GameApp.player.variant);

        // walker is never added. isUnlinked is checked against the shot's state[1], which is set
        // to a shooter's uid.
        Unit walker = new Unit(50, 200 << 10, 204 << 10, 1, 4);
        Unit shot = new Unit(60, 120 << 10, 190 << 10, 0, 2, 0);
        shot.state[1] = GameApp.player.uid;
        GameApp.addEntity(shot);
        assertTrue("another's shot", walker.isUnlinked());
        shot.state[1] = walker.uid;
        assertFalse("its own shot", walker.isUnlinked());
        GameApp.removeEntity(shot);
    }
}
