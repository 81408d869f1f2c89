/*
 * A full-screen canvas that keeps a fixed 240x304 off-screen buffer, turns key events into a bit
 * mask, and keeps a three-slot history of screen states. Other code draws into bufferGraphics, and
 * paint only copies the buffer to the screen. The constructor stores the mode that picks the
 * key-code table, pushes states 5 then 4, runs GameAssets.initStorage, and starts a thread running
 * a GameLoop given this canvas. The key handlers only set and clear bits in keyState, which other
 * code reads through isKeyDown and consumeKey.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
   
   // ---------------------------------------------------------------
   // STATE
   // ---------------------------------------------------------------
   public static int screenWidth = 240;
   public static int screenHeight = 304;
   /**
    * Computed once from the initial sizes; a later change to screenWidth or screenHeight updates
    * neither these nor the buffer.
    */
   public static int centerX = screenWidth / 2;
   public static int centerY = screenHeight / 2;
   /**
    * Set in the constructor from the canvas's real size; the buffer and fillBackground still use
    * screenWidth and screenHeight.
    */
   public static int canvasWidth = 0;
   public static int canvasHeight = 0;
   
   /**
    * Static, so the buffer is created when the class loads, before any GameCanvas exists, at the
    * initial 240x304 size.
    */
   public static Image buffer = Image.createImage(screenWidth, screenHeight);
   public static Graphics bufferGraphics = buffer.getGraphics();
   public static Font bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
   public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static SpriteImage gameImage;
   
   /**
    * Slot 0 is the current state and slot 1 the previous one. Only pushState(2) writes slot 2.
    */
   public static byte[] stateHistory = new byte[3];
   /**
    * Selects the key table in keyPressed and keyReleased: 0 uses the first table, and any other
    * value uses the second.
    */
   public static int gameMode = 0;
   
   /**
    * Bits 1, 2, 4, 8 and 16 match the UP, DOWN, LEFT, RIGHT and FIRE game actions in the fallback
    * lookup. Bits 32 and 64 come only from specific raw codes.
    */
   public static int keyState = 0;
   
   // ---------------------------------------------------------------
   // CONSTRUCTOR
   // ---------------------------------------------------------------
   public GameCanvas(int mode) {
      gameMode = mode;
      gameImage = new SpriteImage(appMIDlet.midlet, "/game.png");
      // Starting from all zeros, this leaves the history as {4,5,0}, with 4 current and 5 beneath
      // it.
      pushStates((byte)5, (byte)4);
      GameAssets.initStorage();
      setFullScreenMode(true);
      bufferGraphics.setFont(smallFont);
      canvasWidth = getWidth();
      canvasHeight = getHeight();
      // The loop thread starts last, once the image, the state history and storage are ready.
      new Thread(new GameLoop(this)).start();
   }
   
   // ---------------------------------------------------------------
   // DRAWING
   // ---------------------------------------------------------------
   public static void fillBackground(Graphics g, int color) {
      // Passing null draws into the off-screen buffer.
      if (g == null) {
         g = bufferGraphics;
      }
      // The clip is reset first because digit drawing leaves a one-glyph clip on the shared
      // graphics.
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(color);
      g.fillRect(0, 0, screenWidth, screenHeight);
   }
   
   public final void paint(Graphics g) {
      // Copies the buffer with its top-left at the canvas origin. On a canvas larger than 240x304,
      // this method leaves the rest unpainted.
      g.drawImage(buffer, 0, 0, 0);
   }
   
   // ---------------------------------------------------------------
   // KEY INPUT
   // ---------------------------------------------------------------
   public final void keyPressed(int code) {
      // In mode 0, codes -1 to -5 map to bits 1, 2, 4, 8 and 16, code -6 to 32 and code -7 to 64,
      // and the number keys 2, 8, 4, 6, 5 and 3 set the same bits. Star, pound, 0 and 1 are
      // ignored. Any other code falls back to its game action, and a code that matches neither
      // leaves keyState unchanged.
      if (gameMode == 0) {
         switch (code) {
            case -7:
            case KEY_NUM3:
               keyState |= 64;
               break;
            case -6:
               keyState |= 32;
               break;
            case -5:
            case KEY_NUM5:
               keyState |= 16;
               break;
            case -4:
            case KEY_NUM6:
               keyState |= 8;
               break;
            case -3:
            case KEY_NUM4:
               keyState |= 4;
               break;
            case -2:
            case KEY_NUM8:
               keyState |= 2;
               break;
            case -1:
            case KEY_NUM2:
               keyState |= 1;
               break;
            case KEY_STAR:
               return;
            case KEY_POUND:
               return;
            case KEY_NUM0:
               return;
            case KEY_NUM1:
               return;
            default:
               switch (getGameAction(code)) {
                  case UP:
                     keyState |= 1;
                     break;
                  case DOWN:
                     keyState |= 2;
                     break;
                  case LEFT:
                     keyState |= 4;
                     break;
                  case RIGHT:
                     keyState |= 8;
                     break;
                  case FIRE:
                     keyState |= 16;
                     break;
               }
               return;
         }
      } else {
         // The other mode accepts both signs of each code: 1 for up, 6 for down, 2 for left, 5 for
         // right, 20 for fire, 21 for bit 32 and 22 for bit 64. The number keys set the same bits
         // as in mode 0.
         switch (code) {
            case -22:
            case 22:
            case KEY_NUM3:
               keyState |= 64;
               break;
            case -21:
            case 21:
               keyState |= 32;
               break;
            case -20:
            case 20:
            case KEY_NUM5:
               keyState |= 16;
               break;
            case -6:
            case 6:
            case KEY_NUM8:
               keyState |= 2;
               break;
            case -2:
            case 2:
            case KEY_NUM4:
               keyState |= 4;
               break;
            case -5:
            case 5:
            case KEY_NUM6:
               keyState |= 8;
               break;
            case -1:
            case 1:
            case KEY_NUM2:
               keyState |= 1;
               break;
            case KEY_STAR:
               return;
            case KEY_POUND:
               return;
            case KEY_NUM0:
               return;
            case KEY_NUM1:
               return;
            default:
               switch (getGameAction(code)) {
                  case UP:
                     keyState |= 1;
                     break;
                  case DOWN:
                     keyState |= 2;
                     break;
                  case LEFT:
                     keyState |= 4;
                     break;
                  case RIGHT:
                     keyState |= 8;
                     break;
                  case FIRE:
                     keyState |= 16;
                     break;
               }
               return;
         }
      }
   }
   
   public final void keyReleased(int code) {
      // Clears the bit that keyPressed set for each listed code, so the press and release tables
      // must be edited together. Star, pound, 0 and 1 have no case here, so they reach the
      // game-action lookup instead of returning early.
      if (gameMode == 0) {
         switch (code) {
            case -7:
            case KEY_NUM3:
               keyState &= ~64;
               break;
            case -6:
               keyState &= ~32;
               break;
            case -5:
            case KEY_NUM5:
               keyState &= ~16;
               break;
            case -4:
            case KEY_NUM6:
               keyState &= ~8;
               break;
            case -3:
            case KEY_NUM4:
               keyState &= ~4;
               break;
            case -2:
            case KEY_NUM8:
               keyState &= ~2;
               break;
            case -1:
            case KEY_NUM2:
               keyState &= ~1;
               break;
            default:
               switch (getGameAction(code)) {
                  case UP:
                     keyState &= ~1;
                     break;
                  case DOWN:
                     keyState &= ~2;
                     break;
                  case LEFT:
                     keyState &= ~4;
                     break;
                  case RIGHT:
                     keyState &= ~8;
                     break;
                  case FIRE:
                     keyState &= ~16;
                     break;
               }
               return;
         }
      } else {
         switch (code) {
            case -22:
            case 22:
            case KEY_NUM3:
               keyState &= ~64;
               break;
            case -21:
            case 21:
               keyState &= ~32;
               break;
            case -20:
            case 20:
            case KEY_NUM5:
               keyState &= ~16;
               break;
            case -6:
            case 6:
            case KEY_NUM8:
               keyState &= ~2;
               break;
            case -2:
            case 2:
            case KEY_NUM4:
               keyState &= ~4;
               break;
            case -5:
            case 5:
            case KEY_NUM6:
               keyState &= ~8;
               break;
            case -1:
            case 1:
            case KEY_NUM2:
               keyState &= ~1;
               break;
            default:
               switch (getGameAction(code)) {
                  case UP:
                     keyState &= ~1;
                     break;
                  case DOWN:
                     keyState &= ~2;
                     break;
                  case LEFT:
                     keyState &= ~4;
                     break;
                  case RIGHT:
                     keyState &= ~8;
                     break;
                  case FIRE:
                     keyState &= ~16;
                     break;
               }
               return;
         }
      }
   }

   // ---------------------------------------------------------------
   public static boolean isKeyDown(int mask) {
      // True only when every bit of the mask is held, so isKeyDown(1 | 16) needs both UP and FIRE.
      return (keyState & mask) == mask;
   }
   
   /**
    * Check if key is pressed, consume it if so.
    * @param mask       the key mask to check
    * @param consume    if true, reset all key states after detection
    */
   public static boolean consumeKey(int mask, boolean consume) {
      if (isKeyDown(mask)) {
         if (consume) {
            // Consuming clears every bit, not just the mask, so a key still held stays
            // unregistered until it is pressed again.
            clearKeys();
         }
         return true;
      }
      return false;
   }
   
   public static void clearKeys() {
      keyState = 0;
   }
   
   // ---------------------------------------------------------------
   // STATE HISTORY
   // ---------------------------------------------------------------
   public static void pushState(byte state) {
      // Only state 2 saves slot 1 into slot 2, and popState undoes exactly that. For example,
      // {4,5,x} push 2 gives {2,4,5}, and pop gives {4,5,5}.
      if (state == 2) {
         stateHistory[2] = stateHistory[1];
      }
      stateHistory[1] = stateHistory[0];
      stateHistory[0] = state;
   }
   
   public static void pushStates(byte first, byte second) {
      // The order matters: second becomes current and first sits beneath it.
      pushState(first);
      pushState(second);
   }
   
   /**
    * @param deep   if true, returns history[1]; if false, returns history[0]
    */
   public static byte peekState(boolean deep) {
      // Reads the history without changing it.
      return deep ? stateHistory[1] : stateHistory[0];
   }
   
   public static void popState() {
      // Popping state 2 also restores slot 1 from slot 2, undoing pushState(2). Any other pop
      // shifts only one slot and leaves slot 1 as it was, so {4,5,0} popped twice gives {5,5,0}
      // both times.
      if (stateHistory[0] == 2) {
         stateHistory[0] = stateHistory[1];
         stateHistory[1] = stateHistory[2];
      } else {
         stateHistory[0] = stateHistory[1];
      }
   }
}
