/*
 * Plays background music through one lazily created Player and short sounds through players that
 * loadSounds makes up front. Every start goes through startPlayer, which does nothing while
 * enabled is false. Calling enable or disable and then refreshMusic applies the setting to the
 * current track. Players are realized and prefetched when they are created.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundManager
{
  private static Player[] players;
  private static Player bgmPlayer;
  private static String[] musicFiles = { "zhandou.mid", "1.mid", "2.mid", "piantou.mid", "3.mid", "win.mid", "fail.mid" };
  private static String[] soundFiles = { "quantou.mp3", "jian.wav" };
  
  public static boolean enabled;
  
  public static void loadSounds()
  {
    players = new Player[soundFiles.length];
    for (int i = 0; i < soundFiles.length; ++i)
      players[i] = createPlayer(soundFiles[i]);
  }
  
  public static void playMusic(int index, boolean stop) {
    // An existing player is reused whatever the index, so switching tracks needs stopMusic first,
    // which closes the player and clears the field.
    if (bgmPlayer == null)
      bgmPlayer = createPlayer(musicFiles[index]);
    // A loop count of -1 repeats the track until it is stopped.
    startPlayer(bgmPlayer, -1);
  }
  
  public static void stopMusic() {
    stopPlayer(bgmPlayer);
    if (bgmPlayer != null)
      bgmPlayer.close();
    bgmPlayer = null;
  }
  
  public static void pauseMusic() {
    if (bgmPlayer == null)
      return;
    try {
      if (bgmPlayer.getState() == Player.STARTED) {
        // Stopping returns the player to PREFETCHED, the state resumeMusic needs to start it
        // again.
        bgmPlayer.stop();
      }
    } catch (MediaException e) {
      e.printStackTrace();
    } 
  }
  
  public static void resumeMusic() {
    startPlayer(bgmPlayer, -1);
  }
  
  public static void playSound(int id) {
    startPlayer(players[1], 1);
  }
  
  public static void enable() {
    enabled = true;
  }
  
  public static void disable() {
    enabled = false;
  }
  
  public static boolean isEnabled() {
    return enabled;
  }
  
  public static void refreshMusic() {
    if (enabled) {
      startPlayer(bgmPlayer, -1);
    } else {
      stopPlayer(bgmPlayer);
    }
  }
  
  private static void startPlayer(Player player, int loop) {
    if ((!enabled) || (player == null)) {
      return;
    }
    try {
      // Starts only from PREFETCHED, so an already playing player is left alone.
      if (player.getState() == Player.PREFETCHED) {
        player.setLoopCount(loop);
        player.start();
      }
    } catch (MediaException e) {
      e.printStackTrace();
    } 
  }
  
  private static void stopPlayer(Player player) {
    if (player == null) {
      return;
    }
    try {
      if (bgmPlayer.getState() == Player.STARTED) {
        player.stop();
      }
    } catch (MediaException e) {
      e.printStackTrace();
    } 
  }
  
  private final static Player createPlayer(String filePath) {
    Player p = null;
    // The leading slash looks the name up from the root of the application's resources.
    InputStream is = SoundManager.class.getResourceAsStream("/" + filePath);
    try {
      // The content type is picked from the file suffix. On any failure the exception is printed
      // and the returned player may be null or not prefetched, and startPlayer then leaves it
      // alone.
      p = Manager.createPlayer(
        is, 
        filePath.endsWith("amr") ? 
        "audio/amr" : 
        filePath.endsWith("mid") ? 
        "audio/midi" : 
        filePath.endsWith("wav") ? 
        "audio/x-wav" : 
        filePath.endsWith("aac") ? 
        "audio/3gp" : "");
      // Realizing and prefetching here lets startPlayer see PREFETCHED straight away.
      p.realize();
      p.prefetch();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return p;
  }
}
