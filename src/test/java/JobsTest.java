/*
 * End-to-end tests of the packaged game: each starts from empty stores, walks to a screen with
 * GameHost's keys and navigation helpers, and checks states, fields and saved store files. Some
 * shorten play by writing the game's live fields, such as distanceLeft, mapTileRect or scores,
 * before awaiting the state that follows. The @Before start(true) and @After stop() bracket every
 * test; a test that restarts inside itself calls stop, then start, so the @After still finds a
 * running MIDlet to end.
 */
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
      // Empty stores mean no test sees another test's saves, unlocks or high scores.
      start(true);
   }

   @After
   public void end() throws Exception {
      stop();
   }

   @Test
   public void startShowsLoadingThenTitle() throws Exception {
      // The title shown with loadDone means loading has ended, and images element 22 must already
      // be loaded by then.
      awaitState(5);
      assertNotNull(item("GameAssets", "images", 22));
      assertTrue(display().getCurrent() instanceof javax.microedition.lcdui.Canvas);
   }

   @Test
   public void titleUnpaidReturnsFromSmsScreenAndPaidOpensMenuNextTimeToo() throws Exception {
      // Unpaid, leaving the title shows the SMS screen, which fills messageLines, and comes back
      // to the title; rmsTSPatch.rs is written while unlockFlags[3] stays 0, and only the paid
      // pass through toMenu sets it to 1.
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
      // start(false) keeps the stores; the title then leads to the menu, and messageLines staying
      // null shows no SMS screen came first.
      start(false);
      leaveTitle();
      awaitState(6);
      assertNull(get("GameLoop", "messageLines"));
   }

   @Test
   public void titleBackKeyEndsTheMidlet() throws Exception {
      awaitState(5);
      // BACK on the title ends the MIDlet; the @After stop then finds no context and does nothing.
      press(BACK);
      awaitEnd();
   }

   @Test
   public void menuWrapsAndQuitEndsTheMidlet() throws Exception {
      toMenu();
      // UP from entry 0 wraps to 5 and DOWN from 5 back to 0: six entries, and entry 5 ends the
      // MIDlet.
      press(UP);
      assertEquals(5, getInt("GameLoop", "menuSelection"));
      press(DOWN);
      assertEquals(0, getInt("GameLoop", "menuSelection"));
      menu(5);
      awaitEnd();
   }

   @Test
   public void newGameStartsLevelZeroAndTheCursorStaysWithoutUnlockedLevels() throws Exception {
      toMenu();
      menu(0);
      awaitState(14);
      // Fresh stores unlock no level, so DOWN leaves startCursor at 0; the new game then opens
      // level 0 in state 1 with gameRunning false while the tutorial waits.
      press(DOWN);
      assertEquals(0, getInt("GameLoop", "startCursor"));
      press(FIRE);
      awaitState(1);
      assertEquals(0, getInt("GameLoop", "levelIndex"));
      assertFalse(getBool("GameLoop", "gameRunning"));
   }

   @Test
   public void tutorialAdvancesOnlyInOrderThenPlayStarts() throws Exception {
      toMenu();
      choose(0, 0);
      awaitTutorial();
      // DOWN first is out of order and leaves its flag, index 4, false. In order, UP sets flag 0,
      // DOWN 4, LEFT 1, RIGHT 3 and FIRE 2; gameRunning stays false until all five are in, then
      // distanceLeft falls.
      press(DOWN);
      assertFalse((Boolean) item("GameLoop", "tutorialFlags", 4));
      int[] keys = { UP, DOWN, LEFT, RIGHT, FIRE };
      int[] flags = { 0, 4, 1, 3, 2 };
      for (int i = 0; i < keys.length; i++) {
         assertFalse(getBool("GameLoop", "gameRunning"));
         press(keys[i]);
         assertTrue("flag " + flags[i], (Boolean) item("GameLoop", "tutorialFlags", flags[i]));
      }
      fallsFrom(getInt("GameLoop", "distanceLeft"));
   }

   static void fallsFrom(final int distance) throws Exception {
      await("the fall", new Check() {
         public boolean ok() throws Exception {
            // A drop below the given distance shows that the fall is running.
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
      openInTheWindow();
      // Opening in the window gives state 22 with stageType 0; hotspotData row 4, column 0 holds
      // the same text that landing on spot 0 puts into helpLines.
      assertEquals(0, getInt("GameLoop", "stageType"));
      Object table = get("GameLoop", "hotspotData");
      assertEquals("正中目标，她很开心！", table.getClass().getMethod("getString", int.class, int.class).invoke(table, 4, 0));
   }

   static void openInTheWindow() throws Exception {
      awaitTheWindow();
      press(FIRE);
      awaitState(22);
   }

   static void awaitTheWindow() throws Exception {
      set("GameLoop", "distanceLeft", new Integer(520));
      await("the opening window", new Check() {
         public boolean ok() throws Exception {
            return getInt("GameLoop", "distanceLeft") <= 480;
         }
      });
   }

   @Test
   public void openingOverTheLionLandsWithItAndTheTurnedLionCatchesWhereItIsDrawn() throws Exception {
      toMenu();
      selectLevel(2, 1);
      awaitPlay();
      awaitTheWindow();
      // Lion row 1 of m1.stp is at (20, 20, 80, 80); its middle goes under the view centre.
      int[] rect = (int[]) get("GameLoop", "mapTileRect");
      int top = ((int[]) get("GameLoop", "topBarRect"))[3];
      rect[0] = getInt("GameCanvas", "centerX") - 60;
      // rect is the game's live array. As - binds tighter than >>, y is half the height under the
      // bar, plus the bar, minus 60: with screenHeight 320 and top 40, (280 >> 1) + 40 - 60 = 120,
      // putting the lion's middle at 180, halfway between 40 and 320.
      rect[1] = (getInt("GameCanvas", "screenHeight") - top >> 1) + top - 60;
      press(FIRE);
      awaitState(22);
      // Opening over the lion gives stageType 1.
      assertEquals(1, getInt("GameLoop", "stageType"));

      set("GameLoop", "distanceLeft", new Integer(60));
      awaitField("GameLoop", "mapTileIndex", new Integer(0));
      set("GameLoop", "facing", new Integer(4));
      set("GameLoop", "moveDirection", new Integer(0));
      // The 80x40 lion turned a quarter is drawn 40 wide and 80 tall, over the hitbox.
      set("GameLoop", "mapDirection", new Integer(1));
      int[] hitbox = (int[]) get("GameLoop", "playerHitbox");
      rect[0] = hitbox[0] - 16;
      rect[1] = hitbox[1] - 60;
      // Only a landing on the target goes on to the hotspot lookup, which gives -1 here.
      set("GameLoop", "pickedIndex", new Integer(9));
      set("GameLoop", "distanceLeft", new Integer(1));
      // pickedIndex is set to 9 first, so reading -1 after state 18 shows the lookup ran.
      awaitState(18);
      assertEquals(-1, getInt("GameLoop", "pickedIndex"));
   }

   /** Puts girl spot row 0 under the view centre just before touchdown, against a slow drift. */
   static void landOnSpotZero() throws Exception {
      set("GameLoop", "distanceLeft", new Integer(60));
      // The rect is moved only after mapTileIndex reads 0.
      awaitField("GameLoop", "mapTileIndex", new Integer(0));
      set("GameLoop", "facing", new Integer(4));
      set("GameLoop", "moveDirection", new Integer(0));
      int[] rect = (int[]) get("GameLoop", "mapTileRect");
      rect[0] = 0;
      rect[1] = 42;
      set("GameLoop", "distanceLeft", new Integer(1));
   }

   @Test
   public void landingTurnsOnHeldKeysAndSpotZeroScoresThenUnlocksTheNextLevel() throws Exception {
      toMenu();
      choose(0, 0);
      tutorial();
      openInTheWindow();
      assertFalse(getBool("GameLoop", "gameRunning"));
      // After opening, state 22 waits with gameRunning false. A 300 ms hold of LEFT leaves facing
      // at 0, 1500 ms turns it to 7, so facing wraps below 0, and 1500 ms of RIGHT brings it back;
      // FIRE then starts the descent.
      hold(LEFT, 300);
      assertEquals(0, getInt("GameLoop", "facing"));
      hold(LEFT, 1500);
      assertEquals(7, getInt("GameLoop", "facing"));
      hold(RIGHT, 1500);
      assertEquals(0, getInt("GameLoop", "facing"));
      hold(DOWN, 100);
      press(FIRE);
      assertTrue(getBool("GameLoop", "gameRunning"));

      landOnSpotZero();
      awaitState(8);
      // Spot 0 scores 200 by position; after the score screens level 1 starts, unlockedLevels is 2
      // and rmsTSLevel.rs is written.
      assertEquals(200, getInt("GameLoop", "positionScore"));
      assertEquals("正中目标，她很开心！", item("GameLoop", "helpLines", 0));
      press(FIRE);
      awaitState(23);
      press(FIRE);
      awaitState(1);
      assertEquals(1, getInt("GameLoop", "levelIndex"));
      assertEquals(2, getInt("GameLoop", "unlockedLevels"));
      assertTrue(new File(STORES, "rmsTSLevel.rs").exists());
   }

   @Test
   public void landingOffTheTargetOffersRetryOrMenu() throws Exception {
      toMenu();
      // Level 5 of six unlocked starts in state 22, not state 1.
      selectLevel(6, 5);
      awaitState(22);
      for (int i = 0; i < 2; i++) {
         await("play", new Check() {
            public boolean ok() throws Exception {
               return getInt("GameLoop", "levelCardTimer") >= 2000;
            }
         });
         ((int[]) get("GameLoop", "mapTileRect"))[0] = -2000;
         set("GameLoop", "distanceLeft", new Integer(1));
         awaitState(18);
         press(i == 0 ? FIRE : BACK);
         awaitState(i == 0 ? 22 : 6);
      }
   }

   @Test
   public void itemsScoreLightSlotsAndStartEffects() throws Exception {
      toMenu();
      selectLevel(1, 0);
      awaitPlay();
      set("GameLoop", "distanceLeft", new Integer(3500));
      // distanceLeft 3500 brings the fall to the items; once letterCount is 2, slot 1 is lit and
      // slot 0 is not, timeScore is 20 without scoreBoost, and an effect of type 1 follows.
      awaitField("GameLoop", "letterCount", new Integer(2));
      assertFalse((Boolean) item("GameLoop", "letterCollected", 0));
      assertTrue((Boolean) item("GameLoop", "letterCollected", 1));
      assertEquals(20, getInt("GameLoop", "timeScore"));
      assertFalse(getBool("GameLoop", "scoreBoost"));
      awaitField("GameLoop", "effectType", new Integer(1));
   }

   @Test
   public void levelTwoEndsAt2500OnTheScoreScreenAndItsLettersCount() throws Exception {
      toMenu();
      selectLevel(3, 2);
      awaitPlay();
      set("GameLoop", "timeScore", new Integer(40));
      set("GameLoop", "distanceLeft", new Integer(2600));
      // timeScore 40 and distanceLeft 2600 take level 2 past 2500 straight to state 23, where
      // totalScore equals timeScore and timeScore has not dropped below 40.
      awaitState(23);
      assertTrue(getInt("GameLoop", "timeScore") >= 40);
      assertEquals(getInt("GameLoop", "timeScore"), getInt("GameLoop", "totalScore"));
   }

   @Test
   public void levelSelectOffersOnlyUnlockedLevelsAndLevelFiveStartsLanding() throws Exception {
      toMenu();
      set("GameLoop", "unlockedLevels", new Integer(6));
      choose(0, 1);
      awaitState(9);
      for (int i = 0; i < 6; i++) {
         // Six DOWNs from 0 wrap back to 0 and UP from 0 gives 5, so only levels 0 to 5 are
         // offered.
         press(DOWN);
      }
      assertEquals(0, getInt("GameLoop", "levelCursor"));
      press(UP);
      assertEquals(5, getInt("GameLoop", "levelCursor"));
      press(FIRE);
      awaitState(22);
      // Level 5 opens straight into state 22 with stageType 0.
      assertEquals(5, getInt("GameLoop", "levelIndex"));
      assertEquals(0, getInt("GameLoop", "stageType"));
   }

   @Test
   public void pauseOpensTheMenuAndContinueResumesTheStage() throws Exception {
      toMenu();
      selectLevel(2, 1);
      awaitPlay();
      Object tiles = get("GameLoop", "mapTiles");
      press(BACK);
      awaitState(6);
      // BACK in play opens the menu on entry 1; FIRE returns to state 1 at once, and mapTiles
      // being the same object shows the stage was not rebuilt.
      assertEquals(1, getInt("GameLoop", "menuSelection"));
      int distance = getInt("GameLoop", "distanceLeft");
      press(FIRE);
      assertEquals(1, state());
      assertTrue(tiles == get("GameLoop", "mapTiles"));
      fallsFrom(distance);
   }

   @Test
   public void highScoreNameIsStoredAtItsRankAndSaved() throws Exception {
      runToNameForm();
      ((javax.microedition.lcdui.TextField) get("appMIDlet", "nameField")).setString("ABCD");
      command("确定");
      awaitState(6);
      assertEquals("ABCD", item("GameLoop", "highScoreNames", 0));
      stop();
      start(false);
      awaitState(5);
      assertEquals("ABCD", item("GameLoop", "highScoreNames", 0));
      assertEquals(new Integer(500), item("GameLoop", "highScores", 0));
   }

   @Test
   public void highScoreCancelShowsTheMenuAndKeepsTheDefaultName() throws Exception {
      runToNameForm();
      command("取消");
      awaitState(6);
      // The canvas is awaited on its own, apart from the state, and rank 0 keeps the default name
      // player.
      await("the canvas", new Check() {
         public boolean ok() {
            return display().getCurrent() instanceof javax.microedition.lcdui.Canvas;
         }
      });
      assertEquals("player", item("GameLoop", "highScoreNames", 0));
   }

   @Test
   public void rankingShowsTheTable() throws Exception {
      toMenu();
      menu(3);
      awaitState(12);
      // panelDrawn turns true once the ranking panel is drawn, and BACK then returns to the menu.
      awaitField("GameLoop", "panelDrawn", Boolean.TRUE);
      press(BACK);
      awaitState(6);
   }

   @Test
   public void helpPagingStopsAtFirstAndLastPage() throws Exception {
      toMenu();
      menu(4);
      awaitState(10);
      int pages = getInt("GameLoop", "helpPageCount");
      assertTrue(pages >= 2);
      press(UP);
      assertEquals(0, getInt("GameLoop", "helpPage"));
      for (int i = 0; i < pages; i++) {
         // One DOWN more than needed still ends on the last page, and UP on page 0 stays at 0, so
         // help paging stops rather than wraps.
         press(DOWN);
      }
      assertEquals(pages - 1, getInt("GameLoop", "helpPage"));
   }

   @Test
   public void hostPauseAndResumeKeepPlayAndTheNameForm() throws Exception {
      toMenu();
      selectLevel(2, 1);
      awaitPlay();
      org.microemu.MIDletBridge.getMIDletAccess(midlet).pauseApp();
      // pauseApp puts state 2 on top at once, and distanceLeft holds for 200 ms; startApp brings
      // back state 1 and the fall goes on.
      assertEquals(2, state());
      int distance = getInt("GameLoop", "distanceLeft");
      Thread.sleep(200);
      assertEquals(distance, getInt("GameLoop", "distanceLeft"));
      org.microemu.MIDletBridge.getMIDletAccess(midlet).startApp();
      assertEquals(1, state());
      fallsFrom(distance);
      stop();

      // The second half starts on fresh stores and checks that pause and resume on the name form
      // keep state 15 and the Form current.
      start(true);
      runToNameForm();
      org.microemu.MIDletBridge.getMIDletAccess(midlet).pauseApp();
      org.microemu.MIDletBridge.getMIDletAccess(midlet).startApp();
      Thread.sleep(300);
      assertEquals(15, state());
      assertTrue(display().getCurrent() instanceof Form);
   }
}
