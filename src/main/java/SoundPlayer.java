/*
 * Keeps one MIDI player at a time. play loads the requested track when it differs from the current
 * one, then starts it unless it is already running. Both track numbers read the same resource, and
 * track 2 is set to loop with count -1. The volume is set to volumeLevel times 25 both when
 * loading and before each start.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
   
   public static Player player = null;
   public static int currentTrack = 0;
   /**
    * The default 2 gives level 50 on the 0 to 100 volume scale, and 4 reaches 100.
    */
   public static int volumeLevel = 2;
   
   /**
    * Each loop spins until the state it names is reached; after deallocate, a player that never
    * got past UNREALIZED stays there.
    */
   private static void loadTrack(int track) {
      if (player != null) {
         player.deallocate();
         while (player.getState() > Player.REALIZED) {
         }
         player.close();
         while (player.getState() != Player.CLOSED) {
         }
         System.gc();
      }
      String filename = "";
      switch (track) {
         case 1:
            filename = "/sound.mid";
            break;
         case 2:
            filename = "/sound.mid";
            break;
      }
      InputStream in = null;
      try {
         player = Manager.createPlayer(in = filename.getClass().getResourceAsStream(filename), "audio/midi");
         player.realize();
         while (player.getState() != Player.REALIZED) {
         }
         player.prefetch();
         while (player.getState() != Player.PREFETCHED) {
         }
         player.setLoopCount(track == 2 ? -1 : 0);
         // The stream is closed only after prefetch. If any step fails, the catch closes it, and
         // player may be left unrealized.
         in.close();
         VolumeControl vol = (VolumeControl)player.getControl("VolumeControl");
         vol.setLevel(volumeLevel * 25);
      } catch (Exception e) {
         try {
            in.close();
         } catch (Exception ex) {
         }
      }
   }
   
   public static final void play(int track) {
      // The old player is stopped and then torn down by loadTrack. currentTrack is updated even if
      // loading fails.
      if (track != currentTrack) {
         if (player != null && player.getState() == Player.STARTED) {
            stop();
         }
         loadTrack(track);
         currentTrack = track;
      }
      if (player.getState() == Player.STARTED) {
         return;
      }
      try {
         VolumeControl vol = (VolumeControl)player.getControl("VolumeControl");
         vol.setLevel(volumeLevel * 25);
         player.start();
      } catch (Exception e) {
      }
   }
   
   public static final void reloadTrack() {
      if (player == null) {
         return;
      }
      if (player.getState() == Player.STARTED) {
         stop();
      }
      loadTrack(currentTrack);
   }
   
   public static final void stop() {
      if (player == null) {
         return;
      }
      if (player.getState() != Player.STARTED) {
         return;
      }
      try {
         player.stop();
      } catch (Exception e) {
      }
      // Spins until the player reports PREFETCHED, so stop returns only once playback has halted.
      while (player.getState() != Player.PREFETCHED) {
      }
   }
}
