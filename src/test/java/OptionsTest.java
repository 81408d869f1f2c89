/*
 * Turns sound on from the options screen (menu entry 2, state 11) of a fresh game and checks
 * soundEnabled and a started music Player, then restarts with the stores kept and checks both
 * again.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * Sound on: saved, read on the next start, and the music player started. Its own JVM, since the
 * sound bank Java Sound loads stays in the heap.
 */
public class OptionsTest extends GameHost {

   @After
   public void end() throws Exception {
      stop();
   }

   static void awaitMusic() throws Exception {
      await("the music", new Check() {
         public boolean ok() throws Exception {
            Player player = (Player) get("SoundPlayer", "player");
            // The wait ends only when a Player exists and reports STARTED.
            return player != null && player.getState() == Player.STARTED;
         }
      });
   }

   @Test
   public void soundSettingIsSavedReadOnTheNextStartAndPlaysMusic() throws Exception {
      start(true);
      toMenu();
      assertFalse(getBool("GameLoop", "soundEnabled"));
      menu(2);
      awaitState(11);
      press(UP);
      press(FIRE);
      awaitState(6);
      assertTrue(getBool("GameLoop", "soundEnabled"));
      awaitMusic();
      stop();
      start(false);
      assertTrue(getBool("GameLoop", "soundEnabled"));
      awaitMusic();
   }
}
