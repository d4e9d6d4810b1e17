/*
 * Walks the exit prompt both ways. Left soft backs out to the menu, and right soft moves on to the
 * closing screen, where a second right soft ends the loop without asking for the address.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 17 in a game of its own, since its end ends the MIDlet.
 */
public class ExitTest extends GameHarness {
   @Test
   public void job17ExitPromptReturnsOrClosesTheGame() throws Exception {
      startAtMainMenu();
      press(UP, "the exit entry", () -> get("menuIndex") == 6);
      press(SELECT, "the exit prompt", () -> get("screenState") == -4);
      assertEquals(0, get("exitConfirm"));
      press(LEFT_SOFT, "the menu", () -> get("screenState") == 1);
      press(SELECT, "the exit prompt", () -> get("screenState") == -4);
      press(RIGHT_SOFT, "the closing screen", () -> get("screenState") == -3);
      // Reaching the closing screen does not by itself end the MIDlet.
      assertFalse(ended());
      press(RIGHT_SOFT, "the loop to end", () -> get("running") == 0);
      waitFor("the MIDlet to end", GameHarness::ended, 10000);
      assertTrue(printed.indexOf("http://portal.example/more") < 0);
   }
}
