/*
 * Boots the packaged game in MicroEmulator's headless runner and gives the tests static helpers
 * that read, write and call the game's static members by reflection, send key events and pick
 * screen commands. start must run first: it records the running MIDlet and its class loader, which
 * every other helper uses, and stop ends that run by writing the game's state array. The await
 * helpers poll a Check every 10 ms for up to 40 s, and the navigation helpers chain presses and
 * waits to walk from the title through the menu, level select and tutorial into play or the name
 * form.
 */
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the packaged MIDlet in MicroEmulator as the host does (headless, file record stores under
 * target/test-home) and reads and drives the running game through the MIDlet's own class loader.
 */
public class GameHost {

   /**
    * MIDP key codes for the number keys 2, 8, 4, 6, 5 and 3 (Canvas.KEY_NUM2 is 50), sent as raw
    * codes to the display.
    */
   public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, BACK = 51;
   static final File HOME = new File("target/test-home").getAbsoluteFile();
   /**
    * MicroEmulator's file record stores land here once user.home points at HOME; start(true)
    * empties this folder.
    */
   static final File STORES = new File(HOME, ".microemulator/suite-Skydive");

   static {
      // This runs when the class is first used, before any start, so the stores and the JDK's font
      // cache both go under HOME.
      System.setProperty("user.home", HOME.getPath());
      // The JVM that writes the JDK's font cache keeps about 1 MB more heap than one that reads
      // it, too much for the title's heap check, so another JVM writes it first.
      if (!new File(HOME, ".java/fonts").exists()) {
         try {
            // The child JVM gets the same class path and HOME as user.home; waitFor blocks until
            // it exits, so its cache is written before this JVM draws text.
            new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Duser.home=" + HOME,
                  "-cp", System.getProperty("java.class.path"), "GameHost$FontCache").inheritIO().start().waitFor();
         } catch (Exception e) {
            // A failed launch aborts class initialisation, so every test of the class fails with
            // ExceptionInInitializerError.
            throw new RuntimeException(e);
         }
      }
   }

   static class FontCache {
      public static void main(String[] args) {
         // Drawing one string on a 1x1 image (type 1 is BufferedImage.TYPE_INT_RGB) loads a font
         // and so writes the cache.
         new java.awt.image.BufferedImage(1, 1, 1).createGraphics().drawString("a", 0, 0);
      }
   }

   /**
    * Kept after the game ends, so ended() and stop() can still ask the bridge about it.
    */
   public static MIDlet midlet;
   /**
    * Game classes must be loaded through this loader to reach the statics the running game uses.
    */
   static ClassLoader loader;

   /** Starts a game; fresh removes the saved record stores first. Frames are made 20 ms. */
   public static void start(boolean fresh) throws Exception {
      if (fresh) {
         File[] files = STORES.listFiles();
         // Deletes only the files directly in STORES; listFiles gives null when the folder does
         // not exist yet, and the condition allows for that.
         for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
         }
      }
      // The bridge may still report the last run's MIDlet, so the wait below accepts only a
      // different instance.
      final MIDlet previous = MIDletBridge.getCurrentMIDlet();
      new Thread(new Runnable() {
         public void run() {
            // Runs on its own thread so this one can poll; file record stores are what let
            // start(false) keep saves between runs.
            org.microemu.app.Headless.main(new String[] { "--rms", "file", "target/skydive.jar" });
         }
      }).start();
      long end = System.currentTimeMillis() + 30000;
      // Polls every 20 ms for up to 30 s until the current MIDlet is new and of class appMIDlet.
      while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == previous
            || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("appMIDlet")) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the MIDlet did not start");
         }
         Thread.sleep(20);
      }
      midlet = MIDletBridge.getCurrentMIDlet();
      loader = midlet.getClass().getClassLoader();
      set("GameLoop", "frameMillis", new Long(20));
   }

   /** Ends the running game the way its own loop ends: state 3 on top. */
   public static void stop() throws Exception {
      // Does nothing before any start or once the game has ended, so a test that ended the MIDlet
      // itself still passes through its @After.
      if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) {
         // history() is the game's live array, so this write changes its current state without a
         // key.
         history()[0] = 3;
         awaitEnd();
      }
   }

   public static void awaitEnd() throws Exception {
      await("the MIDlet to end", new Check() {
         public boolean ok() {
            return ended();
         }
      });
   }

   public static boolean ended() {
      // A null context from the bridge is taken as the end of the MIDlet.
      return MIDletBridge.getMIDletContext(midlet) == null;
   }

   public static Field field(String cls, String name) throws Exception {
      // getDeclaredField finds fields declared on that class itself, private ones included, but
      // not inherited ones.
      Field f = loader.loadClass(cls).getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   public static Object get(String cls, String name) throws Exception {
      // Static fields only: with a null receiver Field.get throws NullPointerException for an
      // instance field.
      return field(cls, name).get(null);
   }

   public static int getInt(String cls, String name) throws Exception {
      return ((Number) get(cls, name)).intValue();
   }

   public static boolean getBool(String cls, String name) throws Exception {
      return ((Boolean) get(cls, name)).booleanValue();
   }

   public static Object item(String cls, String name, int index) throws Exception {
      // Array.get boxes primitive elements, so a boolean[] gives Boolean and an int[] Integer, as
      // the tests' casts expect.
      return Array.get(get(cls, name), index);
   }

   public static void set(String cls, String name, Object value) throws Exception {
      // Field.set unboxes and allows only widening, so an Integer fits an int or long field but a
      // Long never fits an int field.
      field(cls, name).set(null, value);
   }

   public static Object call(String cls, String name, Class[] types, Object[] args) throws Exception {
      // The types must match the declared parameters exactly, and the null receiver reaches static
      // methods only.
      Method m = loader.loadClass(cls).getDeclaredMethod(name, types);
      m.setAccessible(true);
      return m.invoke(null, args);
   }

   public static byte[] history() throws Exception {
      return (byte[]) get("GameCanvas", "stateHistory");
   }

   public static int state() throws Exception {
      return history()[0];
   }

   /** True once the state is on top and its loading bar has finished. */
   public static boolean shown(int state) throws Exception {
      return state() == state && getBool("GameLoop", "loadDone");
   }

   public static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
   }

   /** Presses a key for a few frames, then releases it. */
   public static void press(int code) throws Exception {
      // At 20 ms frames, 80 ms holds the key for about four frames.
      hold(code, 80);
   }

   public static void hold(int code, long millis) throws Exception {
      display().keyPressed(code);
      Thread.sleep(millis);
      // Skips the release when the press has ended the MIDlet, as BACK on the title does.
      if (!ended()) {
         display().keyReleased(code);
      }
      Thread.sleep(60);
   }

   public static void command(String label) throws Exception {
      Displayable screen = display().getCurrent();
      // getCommands is not public, so it is reached by reflection on Displayable; the first
      // command whose label matches is fired through the display as if chosen.
      Method m = Displayable.class.getDeclaredMethod("getCommands");
      m.setAccessible(true);
      java.util.Vector commands = (java.util.Vector) m.invoke(screen);
      for (int i = 0; i < commands.size(); i++) {
         Command cmd = (Command) commands.elementAt(i);
         if (cmd.getLabel().equals(label)) {
            display().commandAction(cmd, screen);
            return;
         }
      }
      throw new AssertionError("no command " + label);
   }

   public interface Check {
      boolean ok() throws Exception;
   }

   public static void await(String what, Check check) throws Exception {
      long end = System.currentTimeMillis() + 40000;
      // The check runs before the clock, so a condition already true returns at once; on timeout
      // the message gives the top two states and the heap to show where the game stopped.
      while (!check.ok()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + ", history " + history()[0] + "," + history()[1] + " heap " + Runtime.getRuntime().totalMemory() + " used " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
         }
         Thread.sleep(10);
      }
   }

   public static void awaitState(final int state) throws Exception {
      await("state " + state, new Check() {
         public boolean ok() throws Exception {
            return shown(state);
         }
      });
   }

   public static void awaitField(final String cls, final String name, final Object value) throws Exception {
      await(cls + "." + name + " = " + value, new Check() {
         public boolean ok() throws Exception {
            // The value must be the boxed type the field reads back: an int field reads as
            // Integer, so a Long would never match.
            return value.equals(get(cls, name));
         }
      });
   }

   /** Waits for the title, with the heap brought down to a phone's size, and presses 5. */
   public static void leaveTitle() throws Exception {
      awaitState(5);
      await("a phone-sized heap", new Check() {
         public boolean ok() {
            // System.gc runs on each poll so the total heap can fall below 6291456 bytes (6 MiB)
            // before FIRE.
            System.gc();
            return Runtime.getRuntime().totalMemory() < 6291456L;
         }
      });
      press(FIRE);
   }

   /** From a fresh start, paid by this call, to the menu. */
   public static void toMenu() throws Exception {
      set("SpriteImage", "paid", Boolean.TRUE);
      // Setting paid before leaving the title matters: unpaid, the title goes to the SMS screen
      // and back, and state 6 never comes.
      leaveTitle();
      awaitState(6);
   }

   /** From the menu: entry, then the choice screen's entry (0 new game, 1 level select). */
   public static void choose(int menuEntry, int choice) throws Exception {
      menu(menuEntry);
      awaitState(14);
      // Without unlocked levels DOWN leaves startCursor at 0, so choice 1 needs unlockedLevels set
      // first.
      while (getInt("GameLoop", "startCursor") != choice) {
         press(DOWN);
      }
      press(FIRE);
   }

   public static void menu(int entry) throws Exception {
      // The menu wraps, so DOWN alone reaches any entry from 0 to 5.
      while (getInt("GameLoop", "menuSelection") != entry) {
         press(DOWN);
      }
      press(FIRE);
   }

   /** Level select with the given number of unlocked levels, then the level at the cursor. */
   public static void selectLevel(int unlocked, int level) throws Exception {
      set("GameLoop", "unlockedLevels", new Integer(unlocked));
      choose(0, 1);
      awaitState(9);
      // The cursor visits only levels below unlockedLevels, so level must be smaller than
      // unlocked.
      while (getInt("GameLoop", "levelCursor") != level) {
         press(DOWN);
      }
      press(FIRE);
   }

   /** Waits until the level card and the intro are over and play runs. */
   public static void awaitPlay() throws Exception {
      await("play", new Check() {
         public boolean ok() throws Exception {
            // On level 0, gameRunning stays false after the intro until the five tutorial keys are
            // pressed.
            return shown(1) && !getBool("GameLoop", "introPlaying") && getBool("GameLoop", "gameRunning");
         }
      });
   }

   /** On level 0, after the intro: the five tutorial keys in their order start play. */
   public static void tutorial() throws Exception {
      awaitTutorial();
      press(UP);
      press(DOWN);
      press(LEFT);
      press(RIGHT);
      press(FIRE);
      awaitPlay();
   }

   public static void awaitTutorial() throws Exception {
      await("the tutorial", new Check() {
         public boolean ok() throws Exception {
            return shown(1) && !getBool("GameLoop", "introPlaying");
         }
      });
   }

   /** From the menu, plays level 0 until the opening window passes and the run ends. */
   public static void runToNameForm() throws Exception {
      toMenu();
      choose(0, 0);
      tutorial();
      set("GameLoop", "totalScore", new Integer(500));
      set("GameLoop", "distanceLeft", new Integer(320));
      // totalScore 500 becomes the run's score, and distanceLeft 320 takes the fall past the
      // opening window unopened, so the run ends in state 8.
      awaitState(8);
      press(FIRE);
      awaitState(23);
      press(FIRE);
      await("the name form", new Check() {
         public boolean ok() throws Exception {
            return state() == 15 && display().getCurrent() instanceof javax.microedition.lcdui.Form;
         }
      });
   }
}
