/*
 * Static helpers shared by the game: an id-indexed image cache with reference counts, random
 * integers, a center-distance overlap test, drawing numbers from a digit strip, record-store save
 * and load, and wrapping text by font width. Images load lazily from a fixed path table filled in
 * the static initializer. Each loadImage should be paired with a releaseImage, because a slot is
 * cleared only when its count falls to zero or below. Saved data uses one store per key holding a
 * single record. initStorage separately opens, checks and closes a fixed store once at startup.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameAssets {
   
   // ---------------------------------------------------------------
   // CONSTANTS
   // ---------------------------------------------------------------
   public static final byte IMG_back     = 0;
   public static final byte IMG_load     = 1;
   public static final byte IMG_loading  = 2;
   public static final byte IMG_menu     = 3;
   public static final byte IMG_bar      = 4;
   public static final byte IMG_hight    = 5;
   public static final byte IMG_number   = 6;
   public static final byte IMG_word     = 7;
   public static final byte IMG_over1    = 8;
   public static final byte IMG_over2    = 9;
   public static final byte IMG_over3    = 10;
   public static final byte IMG_over4    = 11;
   public static final byte IMG_command  = 12;
   public static final byte IMG_menutitle = 13;
   public static final byte IMG_helpbox  = 14;
   public static final byte IMG_opening  = 15;
   public static final byte IMG_button   = 16;
   /**
    * Sizes the images, imageRefCounts and imagePaths arrays. Ids 17 to 27 appear in the path table
    * only as plain numbers, with no named constants.
    */
   public static final byte TOTAL_IMAGES = 33;
   
   // ---------------------------------------------------------------
   // STATE
   // ---------------------------------------------------------------
   public static final Image[] images = new Image[TOTAL_IMAGES];
   /**
    * Holds loadImage calls minus releaseImage calls for each id. As a byte, each count ranges from
    * -128 to 127.
    */
   public static final byte[] imageRefCounts = new byte[TOTAL_IMAGES];
   
   /**
    * Resource paths read by loadImage. A slot the static initializer never sets stays null.
    */
   public static final String[] imagePaths = new String[TOTAL_IMAGES];
   public static final Random random = new Random();
   
   /**
    * Used only by the open, verify and close sequence in initStorage; saveRecord and loadRecord
    * open their own stores instead.
    */
   public static RecordStore recordStore = null;
   
   // ---------------------------------------------------------------
   // STATIC INITIALIZER
   // ---------------------------------------------------------------
   static {
      // Runs once when the class loads, so loadImage works for these ids without any other setup.
      imagePaths[IMG_back]     = "/back.png";
      imagePaths[IMG_load]     = "/load.png";
      imagePaths[IMG_loading]  = "/loading.png";
      imagePaths[IMG_menu]     = "/menu.png";
      imagePaths[IMG_bar]      = "/bar.png";
      imagePaths[IMG_hight]    = "/hight.png";
      imagePaths[IMG_number]   = "/number.png";
      imagePaths[IMG_word]     = "/word.png";
      imagePaths[IMG_over1]    = "/over1.png";
      imagePaths[IMG_over2]    = "/over2.png";
      imagePaths[IMG_over3]    = "/over3.png";
      imagePaths[IMG_over4]    = "/over4.png";
      imagePaths[IMG_command]  = "/command.png";
      imagePaths[IMG_menutitle]= "/menutitle.png";
      imagePaths[IMG_helpbox]  = "/helpbox.png";
      imagePaths[IMG_opening]  = "/opening.png";
      imagePaths[IMG_button]   = "/button.png";
      imagePaths[17] = "/down1.png";
      imagePaths[18] = "/down2.png";
      imagePaths[19] = "/open.png";
      imagePaths[20] = "/money0.png";
      imagePaths[21] = "/money1.png";
      imagePaths[22] = "/msg.png";
      imagePaths[23] = "/startbox.png";
      imagePaths[24] = "/startmenu.png";
      imagePaths[25] = "/girlup0.png";
      imagePaths[26] = "/girlup1.png";
      imagePaths[27] = "/number2.png";
   }
   
   // ---------------------------------------------------------------
   // IMAGE MANAGEMENT
   // ---------------------------------------------------------------
   /**
    * Get a previously loaded image by id.
    */
   public static Image getImage(byte id) {
      // Returns null if the id was never loaded or has since been released down to zero.
      return images[id];
   }
   
   /**
    * Load an image by id using the built-in path table.
    * Reference-counted: only actually loads on first reference.
    */
   public static final void loadImage(int id) {
      try {
         // Only the first reference creates the image; later calls reuse the cached one.
         if (images[id] == null) {
            images[id] = Image.createImage(imagePaths[id]);
         }
      } catch (Exception e) {
         // A failed load is printed and swallowed, and the count below is still raised, so the
         // matching releaseImage keeps the count balanced.
         e.printStackTrace();
      }
      imageRefCounts[id]++;
   }
   
   /**
    * Load an image from an arbitrary path. Returns null on failure.
    */
   public static final Image loadImageFile(String path) {
      Image img = null;
      try {
         // Bypasses the cache and the reference counts, so the caller holds the only reference to
         // the result.
         img = Image.createImage(path);
      } catch (Exception e) {
      }
      return img;
   }
   
   /**
    * Release an image by id. When reference count drops to 0
    * the image is nulled and GC is requested.
    */
   public static final void releaseImage(int id) {
      imageRefCounts[id]--;
      // The test uses <= 0 rather than == 0, so a count pushed below zero by an unmatched release
      // still clears the slot. Dropping the array's reference lets the image be collected, and the
      // next loadImage reads it from its path again.
      if (imageRefCounts[id] <= 0) {
         images[id] = null;
         System.gc();
      }
   }
   
   public static int getImageWidth(byte id) {
      // Reports 0 for an image that isn't loaded, so callers get no exception.
      return images[id] != null ? images[id].getWidth() : 0;
   }
   
   public static int getImageHeight(byte id) {
      return images[id] != null ? images[id].getHeight() : 0;
   }
   
   public static void drawImageAt(int id, Graphics g, int x, int y) {
      if (images[id] != null) {
         // Anchor 0 is treated as TOP | LEFT, so (x, y) is the image's top-left corner.
         g.drawImage(images[id], x, y, 0);
      }
   }
   
   // ---------------------------------------------------------------
   // RANDOM NUMBER GENERATION
   // ---------------------------------------------------------------
   private static int nextRandom() {
      return random.nextInt();
   }
   
   /**
    * Returns a random integer in [min, max).
    */
   public static final int randomInt(int min, int max) {
      // Equal bounds return min at once, which also avoids a modulo by zero below.
      if (min == max) {
         return min;
      }
      int r = Math.abs(nextRandom());
      // Results run from min to max - 1. For min 3 and max 7, a raw value of -10 becomes 10, 10 %
      // 4 is 2, and the result is 5.
      return r % (max - min) + min;
   }
   
   // ---------------------------------------------------------------
   // COLLISION / GEOMETRY
   // ---------------------------------------------------------------
   /**
    * Check overlap using center-of-rect distance.
    */
   public static final boolean rectsOverlap(int x1, int y1, int w1, int h1,
                                            int x2, int y2, int w2, int h2) {
      // Each rectangle is reduced to a center and half-sizes by integer division, so odd sizes
      // lose half a pixel. Rectangles overlap when the gap between centers on both axes is at most
      // the summed half-sizes, so rectangles that only touch count as overlapping. For two 10x10
      // rectangles at (0,0) and (10,0), the centers are 5 and 15, the gap is 10 and the half-sizes
      // sum to 10, so the result is true.
      int halfW1 = w1 / 2;
      int halfH1 = h1 / 2;
      int cx1 = x1 + halfW1;
      int cy1 = y1 + halfH1;
      int halfW2 = w2 / 2;
      int halfH2 = h2 / 2;
      int cx2 = x2 + halfW2;
      int cy2 = y2 + halfH2;
      return Math.abs(cx1 - cx2) <= halfW1 + halfW2 &&
             Math.abs(cy1 - cy2) <= halfH1 + halfH2;
   }
   
   // ---------------------------------------------------------------
   // NUMBER DIGIT DRAWING
   // ---------------------------------------------------------------
   private static byte[] toDigits(int number) {
      // Digits are collected least significant first into a six-slot buffer, then copied in
      // reverse into an array sized to the digit count. Zero and negative numbers give an empty
      // array. Only the lowest six digits of a larger number are kept: 1234567 yields 2,3,4,5,6,7.
      byte[] temp = new byte[6];
      int count = 0;
      int val = number;
      while (val > 0 && count < 6) {
         temp[count++] = (byte)(val % 10);
         // For 407 the loop stores 7, 0 and 4 and leaves val at 0. The copy below then reverses
         // them to 4, 0, 7.
         val -= temp[count - 1];
         val /= 10;
      }
      byte[] result = new byte[count];
      for (int i = 0; i < result.length; i++) {
         result[i] = temp[--count];
      }
      return result;
   }
   
   /**
    * Draw a number using a sprite-sheet.
    * Each digit glyph is charWidth pixels wide stored in a single image strip.
    */
   public static final void drawDigits(Image img, Graphics g, int number,
                                       int x, int y, int charWidth, int charHeight) {
      byte[] digits;
      // Zero is handled here because toDigits returns an empty array for it, which would draw
      // nothing.
      if (number == 0) {
         digits = new byte[1];
         digits[0] = 0;
      } else {
         digits = toDigits(number);
      }
      int startX = x;
      for (int i = 0; i < digits.length; i++) {
         g.setClip(startX, y, charWidth, charHeight);
         // The clip limits drawing to one glyph cell, and the strip is shifted left by digit times
         // charWidth so that digit's glyph lands in the cell. For digit 3 at width 8, the strip is
         // drawn at startX - 24. The clip stays set after the method returns.
         g.drawImage(img, startX - digits[i] * charWidth, y, 0);
         startX += charWidth;
      }
   }
   
   /**
    * Draw a number right-justified into a space of totalWidth digit slots.
    * Leading slots get the zero glyph if drawBlank is set.
    */
   public static final void drawPaddedDigits(Image img, Graphics g, int number,
                                             int x, int y, int charWidth, int charHeight,
                                             int totalWidth, boolean drawBlank) {
      // Unlike drawDigits, zero gives no digits here, so 0 with totalWidth 4 draws four padding
      // glyphs, or nothing when drawBlank is false.
      byte[] digits = toDigits(number);
      int startX = x;
      // If the number has at least totalWidth digits, this loop doesn't run and the digits start
      // at x.
      for (int i = 0; i < totalWidth - digits.length; i++) {
         if (drawBlank) {
            g.setClip(startX, y, charWidth, charHeight);
            // The strip is drawn unshifted, which shows its first glyph, the same one drawDigits
            // uses for digit 0.
            g.drawImage(img, startX, y, 0);
         }
         startX += charWidth;
      }
      for (int i = 0; i < digits.length; i++) {
         g.setClip(startX, y, charWidth, charHeight);
         g.drawImage(img, startX - digits[i] * charWidth, y, 0);
         startX += charWidth;
      }
   }
   
   // ---------------------------------------------------------------
   // RECORD STORE (SAVE / LOAD)
   // ---------------------------------------------------------------
   
   /**
    * Initialize the record store at startup.
    */
   public static void initStorage() {
      // The three calls must stay in this order, because verifyRecords and closeRecordStore both
      // use the recordStore field set by the open.
      openRecordStore();
      verifyRecords();
      closeRecordStore();
   }
   
   private static void openRecordStore() {
      try {
         recordStore = RecordStore.openRecordStore("rwuTiaoSan", true);
      } catch (Exception e) {
         // A failed open only logs, and recordStore keeps its earlier value.
         System.out.println("openRMS: " + e);
      }
   }
   
   private static void closeRecordStore() {
      try {
         recordStore.closeRecordStore();
      } catch (Exception e) {
         System.out.println("closeRMS: " + e);
      }
   }
   
   private static void verifyRecords() {
      byte[] defaults = new byte[7];
      try {
         for (int i = 0; i < defaults.length; i++) {
            defaults[i] = 0;
         }
         // On a store that already has records, the only effect is a collection request. Any
         // exception is logged, not thrown.
         if (recordStore.getNumRecords() > 0) {
            System.gc();
         }
      } catch (Exception e) {
         System.out.println("readRMS: " + e);
      }
   }
   
   /**
    * Save a byte-array record to the named store with the given key.
    */
   public static void saveRecord(String key, byte[] data) {
      // Each key is its own store holding one record, id 1, the id loadRecord reads. It is
      // overwritten in place, so a failed write leaves the saved data as it was.
      RecordStore rs = openStore(key);
      // If the store can't be opened, nothing is written and the caller isn't told.
      if (rs == null) {
         return;
      }
      try {
         if (rs.getNumRecords() > 0) {
            rs.setRecord(1, data, 0, data.length);
         } else {
            rs.addRecord(data, 0, data.length);
         }
      } catch (Exception e) {
         System.out.println("saveRMS: " + key + e);
      }
      // Reached after both a successful write and a logged failure, so the store is closed either
      // way.
      closeStore(rs);
   }
   
   /**
    * Load a byte-array record from the named store.
    * Returns null on failure.
    */
   public static byte[] loadRecord(String key) {
      RecordStore rs = openStore(key);
      if (rs != null) {
         try {
            // Reads id 1, the record saveRecord writes. For a key never saved, openStore has just
            // created an empty store, so getRecord throws and the method returns null.
            byte[] data = rs.getRecord(1);
            closeStore(rs);
            return data;
         } catch (Exception e) {
            closeStore(rs);
         }
      }
      closeStore(rs);
      return null;
   }
   
   private static RecordStore openStore(String key) {
      try {
         // createIfNecessary is true, so opening an unknown key creates an empty store under that
         // name.
         return RecordStore.openRecordStore(key, true);
      } catch (Exception e) {
         System.out.println("openRMS: " + key + e);
         return null;
      }
   }
   
   private static void closeStore(RecordStore rs) {
      try {
         rs.closeRecordStore();
      } catch (Exception e) {
         System.out.println("closeRMS: " + e);
      }
   }
   
   // ---------------------------------------------------------------
   // TEXT WRAPPING
   // ---------------------------------------------------------------
   /**
    * Wraps a string into lines where the text width does not exceed lineWidth.
    * A '|' character forces a line break.
    */
   public static String[] wrapText(Font font, String text, int lineWidth) {
      // Characters are added one at a time while the buffer plus that character still fits
      // lineWidth, as measured by font.stringWidth. When it wouldn't fit, or the character is '|',
      // the buffer becomes a line and is cleared. An overflowing character starts the new line; a
      // '|' is dropped. Breaks can fall between any two characters, not just at spaces. With
      // lineWidth 20 and 6-pixel characters, "abcd|e" gives "abc", "d", "e". Empty text gives one
      // empty line.
      String lastText = null;
      Vector lines = new Vector();
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < text.length(); i++) {
         if (font.stringWidth(buffer.toString() + text.charAt(i)) <= lineWidth
             && text.charAt(i) != '|') {
            buffer.append(text.charAt(i));
         } else {
            lastText = buffer.toString();
            lines.addElement(lastText);
            buffer.delete(0, lastText.length());
            if (text.charAt(i) != '|') {
               buffer.append(text.charAt(i));
            }
         }
      }
      // The final buffer is always added, even when empty, so a trailing '|' ends the result with
      // an empty line.
      lines.addElement(buffer.toString());
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }
}
