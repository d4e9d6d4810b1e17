/*
 * Plays one running game for each job, checking play from the player's side down to HUD pixels and
 * saved records. The @Before step returns to the main menu whatever the last test left. Each test
 * then drives keys and reads or sets GameCanvas fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 3 to 12 and 18, each from the main menu of one running game.
 */
public class PlayTest extends GameHarness {
   /**
    * Plain RGB without alpha, as pixel returns it.
    */
   static final int WHITE = 0xdcdcdc, YELLOW = 0xfae63c, RED = 0xc82828, SKY = 0x1e3c5a;

   @BeforeClass
   public static void start() throws Exception {
      startAtMainMenu();
   }

   @Before
   public void atMainMenu() {
      backToMainMenu();
   }

   @Test
   public void job03NewGameShowsInstructionsThenLoadsStage0() {
      press(SELECT, "the instructions", () -> get("screenState") == 5);
      waitFor("the first page", () -> value("instructionLines") != null, 2000);
      // The pages are told apart by the first line of instructionLines.
      press(DOWN, "the second page", () -> ((String[])value("instructionLines"))[0].startsWith("1键/3键"));
      press(UP, "the first page", () -> ((String[])value("instructionLines"))[0].equals("[操作说明]"));
      press(LEFT_SOFT, "the loading bar", () -> get("screenState") == -2);
      // Progress above 20 shows that the bar moves before play starts.
      waitFor("the bar to fill", () -> get("loadingProgress") > 20, 5000);
      waitFor("play", () -> get("screenState") == 2, 5000);
      // A new game starts on stage 0 with score 0, two lives, health 100 and 10 grenades.
      assertEquals(0, get("stage"));
      assertEquals(0, get("score"));
      assertEquals(2, get("lives"));
      assertEquals(100, get("health"));
      assertEquals(10, get("bombs"));
      assertNotNull(value("stageBackground"));
   }

   @Test
   public void job04PlayControls() {
      newGame();
      // y 139 is where the player stands on stage 0's floor.
      waitFor("the player to land on the floor", () -> get("playerState") == 0 && get("playerY") == 139, 5000);
      // A bullet's column 1 is its owner, 0 the player, and column 2 its type.
      waitFor("automatic fire", () -> find("bullets", 1, 0) >= 0, 3000);
      // Walking right moves the player up to x 56, then the world scrolls.
      press(RIGHT, "the world to scroll", () -> get("scrollX") >= 8);
      assertEquals(60, get("playerX"));
      press(LEFT, "a walk left", () -> get("playerX") <= 50);
      waitFor("standing", () -> get("playerState") == 0, 2000);
      press(UP, "a jump", () -> get("playerY") < 100);
      waitFor("the landing", () -> get("playerState") == 0 && get("playerY") == 139, 5000);
      int x = get("playerX");
      // Digit 1 jumps left in state 8, and digit 3 jumps right in state 9.
      press(49, "a jump to the left", () -> get("playerState") == 8 && get("playerX") < x);
      waitFor("the landing", () -> get("playerState") == 0 && get("playerY") == 139, 5000);
      press(51, "a jump to the right", () -> get("playerState") == 9);
      waitFor("the landing", () -> get("playerState") == 0 && get("playerY") == 139, 5000);
      // Digit 8 crouches in state 4; digit 2 stands up again.
      press(56, "a crouch", () -> get("playerState") == 4);
      press(50, "standing up", () -> get("playerState") == 0);
      // Digit 5 aims up, giving state 3 and facing 3.
      press(53, "aiming up", () -> get("playerState") == 3 && get("facing") == 3);
      waitFor("standing", () -> get("playerState") == 0, 2000);
      // One grenade per press, however long the key is held.
      hold(48);
      waitFor("a grenade", () -> get("bombs") == 9, 3000);
      frames(5);
      release(48);
      assertEquals(9, get("bombs"));
      // The grenade shows either as a flying bullet of type 9 or, once it has gone off, as an
      // effect of kind 2.
      assertTrue(find("bullets", 2, 9) >= 0 || find("effects", 2) >= 0);
   }

   @Test
   public void job05EnemiesSpawnShootAndDie() {
      newGame();
      // The walker in map00's column 10, row 10 spawns on the first frame at its cell.
      waitFor("the walker", () -> find("enemies", 3) >= 0, 3000);
      // An enemy row holds the active flag, type, x, y and hit points in columns 0 to 4.
      short[] walker = table("enemies")[find("enemies", 3)];
      // Cells are 16 pixels. Row 10 gives y 160, and column 10 gives x 160, less however far the
      // walker has walked.
      assertEquals(160, walker[3]);
      assertTrue(walker[2] <= 160 && walker[2] > 140);
      // The walker's cell in spawnMap reads -1 once it has spawned.
      assertEquals(-1, ((byte[][])value("spawnMap"))[10][10]);
      waitFor("the walker to fall to the player's shots", () -> get("score") == 5, 10000);
      // The walker is worth 5 points and 10 coins.
      assertEquals(10, get("coins"));
      // The gunner in column 20 spawns as its column scrolls in.
      press(RIGHT, "the gunner", () -> find("enemies", 4) >= 0);
      short[] gunner = table("enemies")[find("enemies", 4)];
      // Column 20 times 16 is 320 in world x; the row's x is on screen, so the scroll is added
      // back.
      assertEquals(320, gunner[2] + get("scrollX"));
      assertEquals(160, gunner[3]);
      waitFor("an enemy shot", () -> find("bullets", 2, 3) >= 0, 5000);
      waitFor("the gunner's death and explosion", () -> find("enemies", 4) < 0 && find("effects", 4) >= 0, 15000);
      waitFor("a hit on the player", () -> get("health") < 100, 10000);
      // The gunner adds 15 to the walker's 5.
      assertEquals(20, get("score"));
   }

   @Test
   public void job06PickupsOnTheWay() {
      newGame();
      waitFor("the walker to fall", () -> get("score") == 5, 10000);
      set("health", 30);
      hold(RIGHT);
      // From 30, the pickup brings health to 80, a gain of 50.
      waitFor("the health pickup", () -> get("health") == 80, 10000);
      waitFor("the weapon pickup", () -> get("weapon") == 1, 15000);
      release(RIGHT);
   }

   @Test
   public void job07HudShowsLivesGrenadesCoinsScoreAndHealth() {
      newGame();
      // 12 health segments of 2 pixels end at x 47; health 60 leaves 7, so x 37 to 46 is black.
      // Digits of the score stand 8 pixels apart, 7 wide; the other numbers 8 apart, 8 wide.
      set("health", 60);
      set("score", 1234);
      set("coins", 150);
      waitFor("the HUD", () -> pixel(36, 6) == RED && pixel(37, 6) == 0 && pixel(46, 6) == 0 && pixel(47, 6) == RED
         && pixel(84, 15) == YELLOW && pixel(85, 15) == RED && pixel(42, 18) == WHITE && pixel(43, 18) == RED
         && pixel(86, 4) == WHITE && pixel(235, 5) == WHITE, 3000);
      set("health", 100);
      set("score", 12);
      set("lives", 10);
      set("bombs", 9);
      set("coins", 5);
      // At health 100 all 12 segments are red, so x 40 and x 46 turn red.
      waitFor("the new values", () -> pixel(40, 6) == RED && pixel(46, 6) == RED && pixel(68, 15) == YELLOW && pixel(69, 15) == RED
         && pixel(50, 18) == WHITE && pixel(78, 4) == WHITE && pixel(80, 4) != WHITE && pixel(220, 5) == SKY, 3000);
   }

   @Test
   public void job08DeathCostsALifeThenEndsTheGame() {
      newGame();
      set("weapon", 2);
      set("bombs", 3);
      set("coins", 40);
      set("health", 0);
      // Health 0 with lives left costs one life and resets health, weapon and grenades. The player
      // then drops in again at x 20, above the floor.
      waitFor("a life lost", () -> get("lives") == 1, 3000);
      assertEquals(100, get("health"));
      assertEquals(0, get("weapon"));
      assertEquals(10, get("bombs"));
      assertEquals(20, get("playerX"));
      assertTrue(get("playerY") < 139);
      set("lives", 0);
      set("health", 0);
      // With no lives left, the game-over screen, 4, frees the stage background. It then returns
      // to the menu with coins and health reset.
      waitFor("game over", () -> get("screenState") == 4, 3000);
      assertNull(value("stageBackground"));
      waitFor("the main menu", () -> get("screenState") == 1, 8000);
      assertEquals(0, get("coins"));
      assertEquals(100, get("health"));
   }

   @Test
   public void job09EachBossClearsItsStage() {
      newGame();
      // Boss types for stages 0, 1 and 2.
      int[] bosses = {21, 22, 23};
      for(int stage = 0; stage < 3; ++stage) {
         int boss = bosses[stage];
         assertEquals(stage, get("stage"));
         // The boss stands in the map's last column, where the scroll ends, so walking on
         // cannot push it off the left edge.
         set("scrollX", 1100);
         hold(RIGHT);
         waitFor("boss " + boss, () -> find("enemies", boss) >= 0, 10000);
         release(RIGHT);
         // Holding right has carried the scroll to its end, at least 1152.
         assertTrue(get("scrollX") >= 1152);
         // Column 4 below 0 kills the boss.
         table("enemies")[find("enemies", boss)][4] = -1;
         waitFor("the win screen", () -> get("screenState") == 6, 15000);
         // Stages 0 and 1 go on to the shop, screen 7; after stage 2 the game returns to the menu.
         if(stage < 2) {
            waitFor("the shop", () -> get("screenState") == 7, 8000);
            press(RIGHT_SOFT, "the next stage to load", () -> get("screenState") == -2);
            waitFor("play", () -> get("screenState") == 2, 5000);
         }
      }

      assertTrue(get("score") >= 1300);
      waitFor("the main menu", () -> get("screenState") == 1, 8000);
   }

   @Test
   public void job10ShopBuysWithCoinsThenLoadsTheStage() {
      press(SELECT, "the instructions", () -> get("screenState") == 5);
      press(RIGHT_SOFT, "the shop", () -> get("subState") == 2);
      // shopCursor is 3 times shopRow plus shopCol, so row 0, column 1 is slot 1, and row 1,
      // column 1 is slot 4.
      press(RIGHT, "the second slot", () -> get("shopCol") == 1 && get("shopCursor") == 1);
      press(LEFT_SOFT, "the low balance message", () -> get("notEnoughCoins") == 1);
      assertEquals(0, get("coins"));
      set("coins", 200);
      press(DOWN, "the second row", () -> get("shopRow") == 1 && get("shopCursor") == 4 && get("notEnoughCoins") == 0);
      press(LEFT_SOFT, "weapon 3", () -> get("weapon") == 3);
      // Weapon 3 costs 180, so 200 coins leave 20.
      assertEquals(20, get("coins"));
      press(RIGHT_SOFT, "the stage to load", () -> get("screenState") == -2);
      waitFor("play", () -> get("screenState") == 2, 5000);
      // The shop reached from the instructions loads stage 0 with the weapon just bought.
      assertEquals(0, get("stage"));
      assertEquals(3, get("weapon"));
   }

   @Test
   public void job11InGameMenu() {
      newGame();
      press(RIGHT_SOFT, "the in-game menu", () -> get("screenState") == 8);
      // Entry 0 resumes play.
      press(SELECT, "play again", () -> get("screenState") == 2);
      press(RIGHT_SOFT, "the in-game menu", () -> get("screenState") == 8);
      press(DOWN, "battle help", () -> get("gameMenuIndex") == 1);
      press(SELECT, "the help", () -> get("gameSubState") == 2);
      press(RIGHT_SOFT, "the menu", () -> get("gameSubState") == 0 && get("screenState") == 8);
      // Back from a sub-screen the cursor is on entry 0, so up wraps to entry 3, the last of four.
      press(UP, "the last entry", () -> get("gameMenuIndex") == 3);
      press(UP, "sound", () -> get("gameMenuIndex") == 2);
      press(SELECT, "the sound settings", () -> get("gameSubState") == 3);
      press(DOWN, "music off", () -> get("soundOn") == 0);
      press(RIGHT_SOFT, "the menu", () -> get("gameSubState") == 0);
      press(UP, "the last entry", () -> get("gameMenuIndex") == 3);
      press(SELECT, "the save confirmation", () -> get("gameSubState") == 4);
      // The save confirmation closes by itself.
      waitFor("the menu", () -> get("gameSubState") == 0, 5000);
      press(RIGHT_SOFT, "the question", () -> get("screenState") == -6);
      // On the question, right soft is no and returns to the in-game menu; left soft is yes and
      // goes to the main menu.
      press(RIGHT_SOFT, "no", () -> get("screenState") == 8);
      press(RIGHT_SOFT, "the question", () -> get("screenState") == -6);
      press(LEFT_SOFT, "yes", () -> get("screenState") == 1);
      assertNull(value("stageBackground"));
   }

   @Test
   public void job12ContinueLoadsTheSavedRecord() {
      newGame();
      set("score", 345);
      set("coins", 67);
      set("stage", 1);
      set("lives", 1);
      set("health", 55);
      set("weapon", 2);
      // These values go into the record through the in-game menu's save.
      press(RIGHT_SOFT, "the in-game menu", () -> get("screenState") == 8);
      press(UP, "save", () -> get("gameMenuIndex") == 3);
      press(SELECT, "the save", () -> get("gameSubState") == 4);
      waitFor("the menu", () -> get("gameSubState") == 0, 5000);
      press(RIGHT_SOFT, "the question", () -> get("screenState") == -6);
      press(LEFT_SOFT, "the main menu", () -> get("screenState") == 1);
      // A new game resets every saved value before Continue reads them back.
      newGame();
      quitToMainMenu();
      press(DOWN, "continue", () -> get("menuIndex") == 1);
      press(SELECT, "the saved stage to load", () -> get("screenState") == -2);
      waitFor("play", () -> get("screenState") == 2, 5000);
      assertEquals(345, get("score"));
      assertEquals(67, get("coins"));
      assertEquals(1, get("stage"));
      assertEquals(1, get("lives"));
      assertEquals(55, get("health"));
      assertEquals(2, get("weapon"));
      // Continue loads the saved stage's boss image, which is stage 1's.
      assertNotNull(((Image[])value("bossImages"))[1]);
      // map01's walker stands in column 8.
      waitFor("stage 1's walker", () -> find("enemies", 3) >= 0, 3000);
      // Column 8 times 16 is 128, so the walker starts no further right than that.
      assertTrue(table("enemies")[find("enemies", 3)][2] <= 128);
   }

   @Test
   public void job18PauseWhenHiddenUntilAKey() {
      newGame();
      // Showing any other screen hides the canvas. That pauses play at screenState -1 and keeps 2,
      // play, in stateBeforePause.
      Display.getDisplay(MetalPanic.instance).setCurrent(new Form("call"));
      waitFor("the pause screen", () -> get("screenState") == -1, 3000);
      assertEquals(2, get("stateBeforePause"));
      Display.getDisplay(MetalPanic.instance).setCurrent(canvas);
      // Shown again, the canvas stays paused until a key is pressed.
      frames(3);
      assertEquals(-1, get("screenState"));
      // Digit 5 resumes play.
      press(53, "play again", () -> get("screenState") == 2);
      assertEquals(-5, get("stateBeforePause"));
   }
}
