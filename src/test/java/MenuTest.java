/*
 * Runs one game from its first frame through the menu jobs in name order. Each test starts where
 * the one before left the cursor and the screen, so one failure can break every test after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1, 2, 13, 14, 15 and 16, in their order: the last one ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
   @BeforeClass
   public static void start() throws Exception {
      // Only startGame, not startAtMainMenu, since job 1 watches the intro itself.
      startGame();
   }

   @Test
   public void job01IntroRunsToTheMainMenu() {
      assertEquals(0, get("screenState"));
      waitFor("the cg slide", () -> get("cgFrame") > 10, 10000);
      waitFor("the title", () -> get("subState") == 2 && get("introFrame") > 0, 10000);
      waitFor("the prompt", () -> get("subState") == 3, 10000);
      // The play images are not loaded during the intro.
      assertNull(value("heroSprite"));
      // Key 56, the digit 8, is enough to leave the prompt.
      press(56, "the main menu", () -> get("screenState") == 1);
      assertEquals(0, get("menuIndex"));
      // The key loaded the play images, the last of them included.
      assertNotNull(value("heroSprite"));
      assertNotNull(value("shopMarker"));
   }

   @Test
   public void job02MenuCursorWrapsAndSelects() {
      // Up from the first entry lands on entry 6, so the menu has seven entries and wraps.
      press(UP, "the cursor to wrap to the last entry", () -> get("menuIndex") == 6);
      press(DOWN, "the cursor to wrap to the first entry", () -> get("menuIndex") == 0);
      // Digit 8 moves the cursor down and digit 2 moves it up, like the joystick.
      press(56, "the cursor to move down", () -> get("menuIndex") == 1);
      press(56, "the cursor to move down", () -> get("menuIndex") == 2);
      press(50, "the cursor to move up", () -> get("menuIndex") == 1);
      press(DOWN, "the cursor to move down", () -> get("menuIndex") == 2);
      // Left soft and digit 5 open the entry under the cursor, entry 2, help, just as select does.
      press(LEFT_SOFT, "help to open", () -> get("subState") == 3);
      press(RIGHT_SOFT, "the menu", () -> get("subState") == 0);
      press(53, "help to open", () -> get("subState") == 3);
      press(RIGHT_SOFT, "the menu", () -> get("subState") == 0);
   }

   @Test
   public void job13HelpPagesForwardAndBack() {
      // Job 2 left the cursor on entry 2.
      assertEquals(2, get("menuIndex"));
      press(SELECT, "help to open", () -> get("subState") == 3);
      assertEquals(0, get("textPage"));
      press(DOWN, "the next page", () -> get("textPage") == 1);
      press(UP, "the page before", () -> get("textPage") == 0);
      press(53, "the next page", () -> get("textPage") == 1);
      press(RIGHT_SOFT, "the menu", () -> get("subState") == 0 && get("screenState") == 1);
      // Leaving help lets go of its images and clears the page flag.
      assertNull(value("titleBackground"));
      assertNull(value("buttonImage"));
      assertEquals(0, get("hasMorePages"));
   }

   @Test
   public void job13bHelpStopsAtItsLastPage() {
      set("textPage", 0);
      press(SELECT, "help to open", () -> get("subState") == 3);
      press(DOWN, "the last page", () -> get("textPage") == 1);
      // A page past the text's end is stepped back on the next frame, so the last page stays.
      press(DOWN, "a page past the end", () -> get("textPage") == 2);
      waitFor("the last page again", () -> get("textPage") == 1, 2000);
      frames(3);
      assertEquals(1, get("textPage"));
      press(RIGHT_SOFT, "the menu", () -> get("subState") == 0);
   }

   @Test
   public void job14SoundTurnsOffAndOn() {
      // The cursor is still on entry 2 from the jobs before.
      press(DOWN, "the settings entry", () -> get("menuIndex") == 3);
      press(SELECT, "sound settings", () -> get("subState") == 4);
      assertEquals(1, get("soundOn"));
      // Down switches the music off, and up toggles it either way, as the next two presses show.
      press(DOWN, "music off", () -> get("soundOn") == 0);
      press(UP, "music on", () -> get("soundOn") == 1);
      press(UP, "music off", () -> get("soundOn") == 0);
      press(RIGHT_SOFT, "the menu", () -> get("subState") == 0);
      assertEquals(1, get("screenState"));
      // The setting stays off after leaving the settings screen.
      assertEquals(0, get("soundOn"));
   }

   @Test
   public void job15AboutShowsAndReturns() {
      press(DOWN, "the about entry", () -> get("menuIndex") == 4);
      press(SELECT, "about", () -> get("subState") == 5);
      // Two frames give the about screen time to load its background.
      frames(2);
      assertNotNull(value("titleBackground"));
      press(RIGHT_SOFT, "the menu", () -> get("subState") == 0);
      assertNull(value("titleBackground"));
   }

   @Test
   public void job16MoreGamesReturnsOrOpensTheAddressAndEnds() {
      press(DOWN, "the more games entry", () -> get("menuIndex") == 5);
      press(SELECT, "the prompt", () -> get("screenState") == -4);
      // exitConfirm is 1 for this prompt and 0 for the exit prompt, and the soft keys swap between
      // them: here right soft goes back and left soft ends the game.
      assertEquals(1, get("exitConfirm"));
      press(RIGHT_SOFT, "the menu", () -> get("screenState") == 1);
      press(SELECT, "the prompt", () -> get("screenState") == -4);
      assertFalse(ended());
      press(LEFT_SOFT, "the loop to end", () -> get("running") == 0);
      waitFor("the MIDlet to end", GameHarness::ended, 10000);
      assertPrinted("MIDlet requests that the device handle the following URL: http://portal.example/more");
   }
}
