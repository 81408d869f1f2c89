/*
 * Calls game helpers directly by reflection on one MIDlet started at the title for the whole
 * class: randomInt, rectsOverlap, wrapText, the record helpers, SetupTable cells and
 * insertHighScore. The tests share that game, so the high-score test writes the live array and
 * leaves it changed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called in the running MIDlet: GameAssets, SetupTable and the
 * high-score order.
 */
public class RulesTest extends GameHost {

   static final Class[] INTS = { int.class, int.class };

   @BeforeClass
   public static void game() throws Exception {
      start(true);
      awaitState(5);
   }

   @AfterClass
   public static void end() throws Exception {
      stop();
   }

   static int random(int min, int max) throws Exception {
      return ((Integer) call("GameAssets", "randomInt", INTS, new Object[] { min, max })).intValue();
   }

   @Test
   public void randomIntStaysInItsRangeAndEqualBoundsGiveTheBound() throws Exception {
      boolean low = false, high = false;
      for (int i = 0; i < 400; i++) {
         // Results stay within 3 to 6, with 7 excluded, and 400 draws must hit both ends; equal
         // bounds give the bound itself.
         int r = random(3, 7);
         assertTrue(r >= 3 && r < 7);
         low |= r == 3;
         high |= r == 6;
      }
      assertTrue(low && high);
      assertEquals(5, random(5, 5));
   }

   static boolean overlap(int x1, int w1, int x2, int w2) throws Exception {
      Class[] types = new Class[8];
      java.util.Arrays.fill(types, int.class);
      // Both rectangles have y 0 and height 10, so only the x spans decide.
      return ((Boolean) call("GameAssets", "rectsOverlap", types, new Object[] { x1, 0, w1, 10, x2, 0, w2, 10 })).booleanValue();
   }

   @Test
   public void rectsOverlapCountsTouchingEdges() throws Exception {
      // 0..10 and 10..20 share only the edge at x 10 and still count as overlapping; a gap of 2
      // does not.
      assertTrue(overlap(0, 10, 10, 10));
      assertFalse(overlap(0, 10, 12, 10));
   }

   static String[] wrap(String text, int width) throws Exception {
      Object font = get("GameCanvas", "smallFont");
      // getDeclaredMethod matches exactly, so font.getClass() must be the very type wrapText
      // declares.
      return (String[]) call("GameAssets", "wrapText", new Class[] { font.getClass(), String.class, int.class }, new Object[] { font, text, width });
   }

   @Test
   public void wrapTextBreaksAtBarsAndAtTheWidth() throws Exception {
      // A leading bar gives an empty first line; a width of two a's puts at most two on a line.
      assertArrayEquals(new String[] { "", "ab", "cd" }, wrap("|ab|cd", 200));
      javax.microedition.lcdui.Font font = (javax.microedition.lcdui.Font) get("GameCanvas", "smallFont");
      assertArrayEquals(new String[] { "aa", "aa", "a" }, wrap("aaaaa", font.stringWidth("aa")));
   }

   @Test
   public void recordsRoundTripKeepTheOldRecordWhenAWriteFailsAndAnUnknownKeyGivesNull() throws Exception {
      Class[] types = { String.class, byte[].class };
      call("GameAssets", "saveRecord", types, new Object[] { "rulesKey", new byte[] { 1, 2, 3 } });
      Class[] key = { String.class };
      assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) call("GameAssets", "loadRecord", key, new Object[] { "rulesKey" }));
      // More than the store's 1 MiB: the write fails and the saved record stays.
      call("GameAssets", "saveRecord", types, new Object[] { "rulesKey", new byte[1048577] });
      assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) call("GameAssets", "loadRecord", key, new Object[] { "rulesKey" }));
      assertNull(call("GameAssets", "loadRecord", key, new Object[] { "noSuchKey" }));
   }

   @Test
   public void setupTableReadsCellsAndGivesZeroOrNullOutOfRangeOrWrongType() throws Exception {
      Object table = loader.loadClass("SetupTable").getConstructor(String.class).newInstance("/map/m0.stp");
      Method getInt = table.getClass().getMethod("getInt", INTS);
      Method getString = table.getClass().getMethod("getString", INTS);
      // In m0.stp, row 0 column 0 is the number 140 and row 4 column 1 is text; reading a cell as
      // the wrong type gives 0 or null, as does row 5 or column 3 or -1 outside the table.
      assertEquals(140, getInt.invoke(table, 0, 0));
      assertEquals("狮子", getString.invoke(table, 4, 1));
      assertEquals(0, getInt.invoke(table, 4, 0));
      assertNull(getString.invoke(table, 0, 0));
      assertEquals(0, getInt.invoke(table, 5, 0));
      assertEquals(0, getInt.invoke(table, 0, 3));
      assertNull(getString.invoke(table, 4, -1));
   }

   @Test
   public void highScoresInsertInOrderAndTiesDoNotDisplace() throws Exception {
      int[] scores = (int[]) get("GameLoop", "highScores");
      System.arraycopy(new int[] { 500, 300, 200, 100, 50 }, 0, scores, 0, 5);
      Class[] one = { int.class };
      // 250 goes in at index 2, pushing 200 and 100 down and 50 out; 300 ties with index 1 and
      // lands after it at index 2; 200, equal to the last score, is not placed, so newHighScore is
      // false.
      call("GameLoop", "insertHighScore", one, new Object[] { 250 });
      assertArrayEquals(new int[] { 500, 300, 250, 200, 100 }, scores);
      call("GameLoop", "insertHighScore", one, new Object[] { 300 });
      assertArrayEquals(new int[] { 500, 300, 300, 250, 200 }, scores);
      assertEquals(2, getInt("GameLoop", "newScoreIndex"));
      call("GameLoop", "insertHighScore", one, new Object[] { 200 });
      assertFalse(getBool("GameLoop", "newHighScore"));
   }
}
