/*
 * Runs the game through its menus with JobDriver. start launches the MIDlet once with
 * src/test/resources/menu.jad and halts its loop. Each test then presses keys, runs frames and
 * checks GameApp's state, currentMode, cursorIndex and the saved record. All tests share that one
 * MIDlet and its memory record store, so each begins where the previous one stopped, and the
 * name-ascending sort keeps the a_ to z_ order. toMainMenuRow puts the cursor on a given main-menu
 * row before the later tests act.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 9: a first run (empty record store) from the language choice through the title, the main
 * menu, options and help to the exit, keyed as a player would. The tests follow one another.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * The 5 key's code is its character '5' (53), and the tests use it to confirm.
     */
    static final int FIVE = '5';

    @BeforeClass
    public static void start() throws Exception {
        JobDriver.start("Wolfman", "src/test/resources/menu.jad");
    }

    static void toMainMenuRow(int row) throws Exception {
        // Mode 3 is the main menu. At most nine DOWN presses move the cursor, so an unreachable
        // row ends at the assertion instead of looping forever.
        JobDriver.call("changeMode", 3, 2, true);
        for (int i = 0; i < 9 && (Integer) JobDriver.get("cursorIndex") != row; i++) {
            JobDriver.press(JobDriver.DOWN);
        }
        assertEquals(row, JobDriver.get("cursorIndex"));
    }

    static int mode() throws Exception {
        return (Integer) JobDriver.get("currentMode");
    }

    @Test
    public void a_firstRunLanguageChoiceLoadsSavesAndShowsLogos() throws Exception {
        // An empty record store starts in mode 2, the language choice.
        assertEquals(2, mode());
        JobDriver.press(JobDriver.DOWN, FIVE);
        assertEquals(40, GameApp.currentState);
        // The second language was chosen, and byte 0 of save record 1 is expected to hold its
        // index, 1.
        assertEquals(TextAudio.packRequests[TextAudio.batchRequests[1]], TextAudio.language);
        assertEquals(1, JobDriver.savedRecord()[0]);
    }

    @Test
    public void b_logosAndTitleOpenTheMainMenu() throws Exception {
        // After 32 frames the state moves from 40 to 41, and after 32 more it reaches the title,
        // 50.
        JobDriver.frames(32);
        assertEquals(41, GameApp.currentState);
        JobDriver.frames(32);
        assertEquals(50, GameApp.currentState);
        JobDriver.frames(31);
        JobDriver.press(FIVE);
        assertEquals(3, mode());
        JobDriver.press(JobDriver.UP);
        assertEquals("no Continue without a saved stage", 7, JobDriver.get("cursorIndex"));
        // The right soft key leaves the main menu for the title.
        JobDriver.press(JobDriver.RIGHT_SOFT);
        assertEquals(50, GameApp.currentState);
    }

    @Test
    public void c_mainMenuItems() throws Exception {
        toMainMenuRow(3);
        JobDriver.press('1', '1', '1', '1', '1', '1', '1', '1', '3');
        assertEquals("no cheats without Ingame-Cheats", 0, JobDriver.get("menuStage"));
        // With menuStage set to 2, the stage list (mode 6) rejects the third row with state 10,
        // while the second row starts stageIndex 1.
        JobDriver.set("menuStage", 2);
        JobDriver.press(FIVE, JobDriver.DOWN, JobDriver.DOWN);
        assertEquals(6, mode());
        JobDriver.press(FIVE);
        assertEquals("stage 3 is not reached", 10, GameApp.currentState);
        JobDriver.press(JobDriver.UP, FIVE);
        assertEquals(100, GameApp.currentState);
        assertEquals(1, GameApp.stageIndex);

        toMainMenuRow(2);
        // 5 opens the confirm, whose first 5 picks No. Then UP and 5 pick Yes, which starts stage
        // 0 and resets menuStage to 0.
        JobDriver.press(FIVE, FIVE);
        assertEquals("the confirm's No", 3, mode());
        JobDriver.press(FIVE, JobDriver.UP, FIVE);
        assertEquals(100, GameApp.currentState);
        assertEquals(0, GameApp.stageIndex);
        assertEquals(0, JobDriver.get("menuStage"));

        toMainMenuRow(5);
        JobDriver.press(FIVE, FIVE);
        assertEquals(22, mode());
        JobDriver.press(JobDriver.RIGHT_SOFT, JobDriver.UP, JobDriver.LEFT_SOFT);
        assertEquals(28, mode());
        JobDriver.press(JobDriver.RIGHT_SOFT, JobDriver.RIGHT_SOFT);
        assertEquals(3, mode());
    }

    @Test
    public void d_optionsToggleHintsAndSwitchLanguage() throws Exception {
        toMainMenuRow(4);
        JobDriver.press(FIVE);
        assertEquals(7, mode());
        boolean hints = (Boolean) JobDriver.get("showHints");
        JobDriver.press(FIVE);
        assertEquals(!hints, JobDriver.get("showHints"));
        // The record's last byte follows the hints toggle at once: 1 when hints are on, 0 when
        // they are off.
        byte[] saved = JobDriver.savedRecord();
        assertEquals(hints ? 0 : 1, saved[saved.length - 1]);

        // DOWN and 5 open the language list. UP and 5 choose the first language, which returns to
        // options and stores 0 in byte 0.
        JobDriver.press(JobDriver.DOWN, FIVE, JobDriver.UP, FIVE);
        assertEquals(7, mode());
        assertEquals(TextAudio.packRequests[TextAudio.batchRequests[0]], TextAudio.language);
        assertEquals(0, JobDriver.savedRecord()[0]);
    }

    @Test
    public void e_versionInfoFillsItsTextSlots() throws Exception {
        // definedStrings is private, so it is read through reflection, and slots 0 and 10 are
        // compared in the game's own text encoding.
        byte[][] slots = (byte[][]) JobDriver.field(TextAudio.class, "definedStrings").get(null);
        assertArrayEquals(TextAudio.encodeText("1.0.0"), slots[0]);
        assertArrayEquals(TextAudio.encodeText(", 1"), slots[10]);
    }

    @Test
    public void y_infoUrlOpensThroughThePlatform() throws Exception {
        toMainMenuRow(6);
        JobDriver.press(FIVE);
        // Row 6 only queues the URL, and openPendingUrl then opens it.
        TextAudio.openPendingUrl();
        assertTrue(TextAudio.isUrlOpened());
    }

    @Test
    public void z_exitConfirmEndsTheMidlet() throws Exception {
        toMainMenuRow(7);
        // Yes on the exit confirm gives state 102. The next frame is expected to clear flags, the
        // same value JobDriver.stopLoop sets to end run()'s loop.
        JobDriver.press(FIVE, JobDriver.UP, FIVE);
        assertEquals(102, GameApp.currentState);
        JobDriver.frame();
        assertEquals(0, JobDriver.get("flags"));
    }
}
