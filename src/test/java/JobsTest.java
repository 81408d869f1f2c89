import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * One test a job, each on a fresh game and fresh record stores, driven by keys as the host sends
 * them. The billing stand-in is set paid only by these tests' own calls (GameHost.toMenu).
 */
public class JobsTest extends GameHost {

   @Before
   public void fresh() throws Exception {
      start(true);
   }

   @After
   public void end() throws Exception {
      stop();
   }

   @Test
   public void startShowsLoadingThenTitle() throws Exception {
      awaitState(5);
      assertNotNull(item("GameAssets", "images", 22));
      assertTrue(display().getCurrent() instanceof javax.microedition.lcdui.Canvas);
   }

   @Test
   public void titleUnpaidReturnsFromSmsScreenAndPaidOpensMenuNextTimeToo() throws Exception {
      leaveTitle();
      await("the SMS screen and back", new Check() {
         public boolean ok() throws Exception {
            return get("GameLoop", "messageLines") != null && shown(5);
         }
      });
      assertTrue(new File(STORES, "rmsTSPatch.rs").exists());
      assertEquals(0, ((byte[]) get("GameLoop", "unlockFlags"))[3]);

      toMenu();
      assertEquals(1, ((byte[]) get("GameLoop", "unlockFlags"))[3]);
      stop();
      start(false);
      leaveTitle();
      awaitState(6);
      assertNull(get("GameLoop", "messageLines"));
   }

   @Test
   public void titleBackKeyEndsTheMidlet() throws Exception {
      awaitState(5);
      press(BACK);
      await("the MIDlet to end", new Check() {
         public boolean ok() {
            return ended();
         }
      });
   }

   @Test
   public void menuWrapsAndQuitEndsTheMidlet() throws Exception {
      toMenu();
      press(UP);
      assertEquals(5, getInt("GameLoop", "menuSelection"));
      press(DOWN);
      assertEquals(0, getInt("GameLoop", "menuSelection"));
      menu(5);
      await("the MIDlet to end", new Check() {
         public boolean ok() {
            return ended();
         }
      });
   }

   @Test
   public void newGameStartsLevelZeroAndTheCursorStaysWithoutUnlockedLevels() throws Exception {
      toMenu();
      menu(0);
      awaitState(14);
      press(DOWN);
      assertEquals(0, getInt("GameLoop", "optionCursor"));
      press(FIRE);
      awaitState(1);
      assertEquals(0, getInt("GameLoop", "levelIndex"));
      assertFalse(getBool("GameLoop", "gameRunning"));
   }

   @Test
   public void tutorialAdvancesOnlyInOrderThenPlayStarts() throws Exception {
      toMenu();
      choose(0, 0);
      await("the tutorial", new Check() {
         public boolean ok() throws Exception {
            return shown(1) && !getBool("GameLoop", "introPlaying");
         }
      });
      press(DOWN);
      assertFalse((Boolean) item("GameLoop", "achievedFlags", 4));
      int[] keys = { UP, DOWN, LEFT, RIGHT, FIRE };
      int[] flags = { 0, 4, 1, 3, 2 };
      for (int i = 0; i < keys.length; i++) {
         assertFalse(getBool("GameLoop", "gameRunning"));
         press(keys[i]);
         assertTrue("flag " + flags[i], (Boolean) item("GameLoop", "achievedFlags", flags[i]));
      }
      final int distance = getInt("GameLoop", "distanceLeft");
      await("the fall", new Check() {
         public boolean ok() throws Exception {
            return getInt("GameLoop", "distanceLeft") < distance;
         }
      });
   }

   @Test
   public void missingTheWindowGivesOver1AndOpeningInItLandsOnTheAreaUnderTheView() throws Exception {
      toMenu();
      selectLevel(2, 1);
      awaitPlay();
      set("GameLoop", "distanceLeft", new Integer(320));
      awaitState(8);
      assertEquals(-2, getInt("GameLoop", "stageType"));
      assertEquals(0, getInt("GameLoop", "clearBonus"));
      press(FIRE);
      awaitState(23);
      press(FIRE);
      awaitState(9);

      press(FIRE);
      awaitPlay();
      set("GameLoop", "distanceLeft", new Integer(520));
      await("the opening window", new Check() {
         public boolean ok() throws Exception {
            return getInt("GameLoop", "distanceLeft") <= 480;
         }
      });
      press(FIRE);
      awaitState(22);
      assertEquals(0, getInt("GameLoop", "stageType"));
      Object table = get("GameLoop", "hotspotData");
      assertEquals("正中目标，她很开心！", table.getClass().getMethod("getString", int.class, int.class).invoke(table, 4, 0));
   }
}
