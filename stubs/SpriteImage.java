/*
 * Stand-in for the phone's SMS billing helper, which is not rebuilt here. It sends no message and
 * answers unpaid, so the unlock screen (state 13) goes back to the title. Only a test's own call
 * sets paid; no start, setting or file does.
 */
import javax.microedition.midlet.MIDlet;

public final class SpriteImage {
   
   public static boolean paid = false;
   
   public SpriteImage(MIDlet midlet, String path) {
   }
   
   public boolean send(int step, boolean confirm) {
      return paid;
   }
}
