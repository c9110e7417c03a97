/*
 * Runs one MIDlet from a copy of promo.jad whose PR-STARTDATE is rewritten to yesterday. It then
 * walks the promo text, save and continue, the story end, the cheats and a failed save through
 * JobDriver. Progress is written by nextMenuStage and saveGame into record 1 of the memory store
 * and read back with loadSettings or savedRecord. Each test acts on the state the previous one
 * left. z_ deletes that record and restarts run() on its own thread, so it must run last.
 */
import static org.junit.Assert.*;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 11 with the promo and cheat attributes set (src/test/resources/promo.jad, its start date
 * moved to yesterday so the 30-day promo runs): the promo text, save and continue, the one-off
 * code at the story's end, the cheats, and the save-error screen. The tests follow one another.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveJobsTest {
    static final int FIVE = '5';

    @BeforeClass
    public static void start() throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // Calendar.MONTH counts from 0, so the month is written zero-based, and the date goes in
        // as year-month-day followed by four zero fields.
        String jad = new String(Files.readAllBytes(Paths.get("src/test/resources/promo.jad")), "UTF-8")
                .replaceAll("PR-STARTDATE: .*", "PR-STARTDATE: " + day.get(Calendar.YEAR) + "-"
                        + day.get(Calendar.MONTH) + "-" + day.get(Calendar.DAY_OF_MONTH) + "-0-0-0-0");
        // The changed JAD goes to target/promo.jad, and the source file is left as it is.
        FileOutputStream out = new FileOutputStream("target/promo.jad");
        out.write(jad.getBytes("UTF-8"));
        out.close();
        JobDriver.start("Wolfman", "target/promo.jad");
    }

    static int mode() throws Exception {
        return (Integer) JobDriver.get("currentMode");
    }

    @Test
    public void a_promoTextShowsAfterTheTitle() throws Exception {
        // 5 picks the language on the empty store, and 95 frames pass the logos and title (32 + 32
        // + 31, as in MenuJobsTest). Then 5 on the title shows the promo text, mode 29.
        JobDriver.press(FIVE);
        JobDriver.frames(95);
        JobDriver.press(FIVE);
        assertEquals(29, mode());
        // Frames run until the text stops scrolling, and then 5 returns to the main menu.
        while (TextAudio.isScrolling()) {
            JobDriver.frame();
        }
        JobDriver.press(FIVE);
        assertEquals(3, mode());
    }

    @Test
    public void b_progressIsSavedAndContinueResumesIt() throws Exception {
        // nextMenuStage saves with stageIndex 2. After the fields are zeroed, loadSettings is
        // expected to read back menuStage 3 and the total of 1234, and Continue (UP, 5) starts
        // stageIndex 3.
        GameApp.stageIndex = 2;
        JobDriver.set("isActive", true);
        JobDriver.set("remainingItemsTotal", 1234);
        GameApp.nextMenuStage();
        for (String name : new String[] {"menuStage", "menuSubstate", "remainingItemsTotal", "currentLevel"}) {
            JobDriver.set(name, 0);
        }
        JobDriver.call("loadSettings");
        assertEquals(3, JobDriver.get("menuStage"));
        assertEquals(1234, JobDriver.get("remainingItemsTotal"));
        JobDriver.call("changeMode", 3, 2, true);
        JobDriver.press(JobDriver.UP, FIVE);
        assertEquals(100, GameApp.currentState);
        assertEquals(3, GameApp.stageIndex);
    }

    @Test
    public void c_promoCodeIsBuiltShownAndSavedAtTheStoryEnd() throws Exception {
        // Mode 16 is the ending, and 5 there shows the code screen, mode 30.
        JobDriver.call("changeMode", 16, 1, true);
        JobDriver.press(FIVE);
        assertEquals(30, mode());
        byte[] saved = JobDriver.savedRecord();
        // Byte 1 of the record is expected to be 0. From byte 2 on, each digit of cheatCode2 is
        // stored as its value 0-9.
        assertEquals(0, saved[1]);
        char[] code = (char[]) JobDriver.get("cheatCode2");
        assertNotEquals("000000000", new String(code));
        for (int i = 0; i < code.length; i++) {
            assertEquals(code[i] - '0', saved[2 + i]);
        }
        JobDriver.press(FIVE);
        assertEquals(3, mode());
    }

    @Test
    public void d_cheatsUnlockStagesAndWorkInPlay() throws Exception {
        // With the cheat attribute set, eight 1s and a 3 raise menuStage to 7.
        JobDriver.press('1', '1', '1', '1', '1', '1', '1', '1', '3');
        assertEquals(7, JobDriver.get("menuStage"));
        JobDriver.press(JobDriver.DOWN, JobDriver.DOWN, FIVE, FIVE);
        for (int i = 0; i < 200 && GameApp.currentState != 101; i++) {
            JobDriver.frame();
        }
        assertEquals(101, GameApp.currentState);
        // In play, key 1 refills health to 200, and key 3 ends the level, giving state 10 within
        // 50 frames.
        Unit.health = 1;
        GameApp.instance.keyPressed('1');
        JobDriver.frame();
        GameApp.instance.keyReleased('1');
        assertEquals(200, Unit.health);
        GameApp.instance.keyPressed('3');
        JobDriver.frame();
        GameApp.instance.keyReleased('3');
        for (int i = 0; i < 50 && GameApp.currentState == 101; i++) {
            JobDriver.frame();
        }
        assertEquals("the level ended at once", 10, GameApp.currentState);

        JobDriver.call("changeMode", 3, 2, true);
        // Eight 2s and then a 3 are not the cheat keys, so menuStage stays at 1.
        JobDriver.press('2', '2', '2', '2', '2', '2', '2', '2');
        JobDriver.set("menuStage", 1);
        JobDriver.press('3');
        assertEquals(1, JobDriver.get("menuStage"));
    }

    @Test
    public void z_failedWriteShowsTheSaveErrorScreen() throws Exception {
        // Deleting record 1 makes saveGame fail, which sets saveState to 1, the error screen.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("WRMS", false);
        store.deleteRecord(1);
        store.closeRecordStore();
        JobDriver.call("saveGame");
        assertEquals(1, TextAudio.saveState);
        // The loop was halted at start, so run() gets a new thread to handle the keys, and the
        // test polls with sleeps.
        new Thread(GameApp.instance).start();
        GameApp.instance.keyPressed(FIVE);
        for (int i = 0; i < 50 && TextAudio.saveState != 0; i++) {
            Thread.sleep(20);
        }
        assertEquals("'5' goes on", 0, TextAudio.saveState);
        // The error screen is brought back so that the right soft key can be tried, and that key
        // ends the loop with flags 0.
        TextAudio.saveState = 1;
        GameApp.instance.keyPressed(JobDriver.RIGHT_SOFT);
        for (int i = 0; i < 50 && (Integer) JobDriver.get("flags") != 0; i++) {
            Thread.sleep(20);
        }
        assertEquals("the right soft key exits", 0, JobDriver.get("flags"));
    }
}
