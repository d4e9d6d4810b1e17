/*
 * Reaches the closing screen through the exit prompt and takes its left soft key. That key ends
 * the game loop and asks the host to open the portal address, as the printed output shows.
 */
import org.junit.Test;

/**
 * Job 17's closing screen, left soft: in a game of its own, since it ends the MIDlet.
 */
public class ClosingScreenTest extends GameHarness {
   @Test
   public void closingScreenLeftSoftOpensTheAddressAndEnds() throws Exception {
      startAtMainMenu();
      // Up from the first entry wraps to entry 6, the exit entry.
      press(UP, "the exit entry", () -> get("menuIndex") == 6);
      press(SELECT, "the exit prompt", () -> get("screenState") == -4);
      press(RIGHT_SOFT, "the closing screen", () -> get("screenState") == -3);
      press(LEFT_SOFT, "the loop to end", () -> get("running") == 0);
      waitFor("the MIDlet to end", GameHarness::ended, 10000);
      assertPrinted("MIDlet requests that the device handle the following URL: http://portal.example/more");
   }
}
