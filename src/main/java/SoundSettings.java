/**
 * The music setting that the intro reads when it starts the music. It is on, as the game's own
 * setting starts.
 */
public final class SoundSettings {
   /**
    * Static, so one value serves every reader for the whole run.
    */
   static boolean soundOn = true;
}
